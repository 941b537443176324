/*
 * Decodes the payload of an S1 status reply by slicing fixed byte ranges into strings. Most fields
 * sit one byte apart (5–21, 23–30, 32–36 and so on), so every getter relies on the reply keeping
 * exactly this layout. The payload must be at least 144 bytes long, or the last getters throw
 * IndexOutOfBoundsException.
 */
package com.selnoto.device.fiscal.panama;

import java.io.IOException;

public class S1StatusResponse extends Response {
    public S1StatusResponse(byte[] bytes) throws IOException {
        super(bytes);
    }

    public String getAssignedCasherNumber(){
        return new String(getResponse(), 0, 2);
    }

    public String getDailySalesTotal(){
        return new String(getResponse(), 5, 17);
    }

    public String getLastInvoiceNumber(){
        // Joins the 13-byte serial at offset 117 and the 8-byte number at offset 23 as
        // serial-number; the NoSerial variant returns only the second part.
        return new String(getResponse(), 117, 13) + "-" + new String(getResponse(), 23, 8);
    }

    public String getLastInvoiceNumberNoSerial(){
        return new String(getResponse(), 23, 8);
    }

    public String getQuantityOfInvoicesForToday(){
        return new String(getResponse(), 32, 5);
    }

    public String getLastCreditNoteNumber(){
        return new String(getResponse(), 117, 13) + "-" + new String(getResponse(), 38, 8);
    }

    public String getLastCreditNoteNumberNoSerial(){
        return new String(getResponse(), 38, 8);
    }

    public String getQuantityOfCreditNotesForToday(){
        return new String(getResponse(), 47, 5);
    }

    public String getLastDebitNoteNumber(){
        return new String(getResponse(), 53, 8);
    }

    public String getQuantityOfDebitNotesForToday(){
        return new String(getResponse(), 62, 5);
    }

    public String getLastNonFiscalDocumentNumber(){
        return new String(getResponse(), 68, 8);
    }

    public String getQuantityOfNonFiscalDocumentsForToday(){
        return new String(getResponse(), 77, 5);
    }

    public String getDailyClosureCounter(){
        return new String(getResponse(), 83, 4);
    }

    public String getFiscalMemoryReportsCounter(){
        return new String(getResponse(), 88, 4);
    }

    public String getRUC(){
        return new String(getResponse(), 93, 20);
    }

    public String getDV(){
        return new String(getResponse(), 114, 2);
    }

    public String getSerialNumber(){
        return new String(getResponse(), 117, 13);
    }

    public String getPrinterTime(){
        // Time and date are each returned as six raw characters; nothing here parses them into a
        // Date.
        return new String(getResponse(), 131, 6);
    }

    public String getPrinterDate(){
        return new String(getResponse(), 138, 6);
    }
}
