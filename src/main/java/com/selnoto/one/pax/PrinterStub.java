/*
 * Answers the Printer native interface by passing every call to the one PrinterImpl built with the
 * stub, so the monospace flag persists between calls. Constructing the stub also reads the store's
 * receipt locale and the printer line widths.
 */
package com.selnoto.one.pax;

public class PrinterStub implements Printer {
    
    private final PrinterImpl impl = new PrinterImpl();

    @Override
    public String printBitmap(byte[] bitmap)  {      
        return impl.printBitmap(bitmap);
    }

    @Override
    public void cutPaper(int lineOffset)  {    
        impl.cutPaper(lineOffset);
    }

    @Override
    public void setMonospace(boolean monospace)  {    
        impl.setMonospace(monospace);
    }

    @Override
    public String print(String data)  {   
        return impl.print(data);
    }    
    
    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }     
    
}
