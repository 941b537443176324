/*
 * Answers the PrinterBluetooth native interface by handing every call to the one
 * PrinterBluetoothImpl created with the stub. The monospace flag and MAC address set through it
 * therefore persist between calls.
 */
package com.selnoto.one.pax;

public class PrinterBluetoothStub implements PrinterBluetooth {
    
    private final PrinterBluetoothImpl impl = new PrinterBluetoothImpl();
    
    @Override
    public void setMacAddress(String macAddress)  {        
        impl.setMacAddress(macAddress);
    }    

    @Override
    public String printBitmap(byte[] bitmap)  {  
        return impl.printBitmap(bitmap);
    }

    /**
     * The parameter named lineOffset is passed on unchanged as the cut mode.
     */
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
