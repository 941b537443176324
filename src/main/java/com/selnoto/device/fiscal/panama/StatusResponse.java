/*
 * Turns the first two payload bytes of a status reply into one readable line. The first byte is a
 * set of flags, each tested against an STS1 mask; the second is a single code, looked up exactly
 * in STS2, with unknown codes shown in hex. Both maps are filled once, when the class loads.
 */
package com.selnoto.device.fiscal.panama;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StatusResponse extends Response {
    /**
     * Keys are bit masks rather than exclusive values, so 96 (0x60) and 65 (0x41) can both match
     * the same byte.
     */
    private static Map<Integer, String> STS1Messages = new HashMap<Integer, String>();
    private static Map<Integer, String> STS2Messages = new HashMap<Integer, String>();

    /**
     * The STS1 and STS2 constants share numbers (65, 66, 80, 96), but they live in separate maps,
     * so a value means different things in each byte.
     */
    public static int IN_FISCAL_TRANSACTION = 65;
    public static int IN_NON_FISCAL_TRANSACTION = 66;

    public static int BUFFER_FULL = 68;
    public static int MEMORY_FULL = 72;
    public static int FISCAL_MEMORY_NEAR_FULL = 80;
    public static int FISCAL_MODE = 96;

    public static int CASH_DRAWER_ERROR = 8;
    public static int NO_ERROR = 64;
    public static int PAPER_ERROR = 65;
    public static int PRINTER_DISPLAY_ERROR = 66;
    public static int PRINTER_DISPLAY_ERROR_END_PAPER = 67;
    public static int INVALID_VALUE = 80;
    public static int FISCAL_ERROR = 96;
    public static int FISCAL_MEMORY_ERROR = 100;
    public static int FISCAL_MEMORY_FULL = 108;

    static {
        STS1Messages.put(FISCAL_MODE, "Fiscal Mode");
        STS1Messages.put(FISCAL_MEMORY_NEAR_FULL, "Fiscal Memory Near Full");
        STS1Messages.put(MEMORY_FULL, "Memory Full");
        STS1Messages.put(BUFFER_FULL, "Buffer Full");
        STS1Messages.put(IN_NON_FISCAL_TRANSACTION, "In Non Fiscal Transaction");
        STS1Messages.put(IN_FISCAL_TRANSACTION, "In Fiscal Transaction");

        STS2Messages.put(CASH_DRAWER_ERROR, "Cash Drawer Error");
        STS2Messages.put(NO_ERROR, "No Error");
        STS2Messages.put(FISCAL_MEMORY_FULL, "Fiscal Memory Full");
        STS2Messages.put(FISCAL_MEMORY_ERROR, "Fiscal Memory Error");
        STS2Messages.put(FISCAL_ERROR, "Fiscal Error");
        STS2Messages.put(INVALID_VALUE, "Invalid Value");
        STS2Messages.put(PRINTER_DISPLAY_ERROR, "Printer/Display Error");
        STS2Messages.put(PRINTER_DISPLAY_ERROR_END_PAPER, "Printer/Display Error and End of Paper");
        STS2Messages.put(PAPER_ERROR, "Paper Error");
    }

    public StatusResponse(byte[] bytes) throws IOException {
        super(bytes);
    }

    /**
     * Needs at least two payload bytes. Example: data[0] = 0x61 matches 96 and 65 but not 66 (0x61
     * | 0x42 = 0x63), so two labels are listed; if nothing matches, the status part stays empty
     * and the result starts with " \n".
     */
    public String getStatus(){
        StringBuilder status = new StringBuilder();
        StringBuilder error = new StringBuilder();
        byte[] data = getResponse();
        // HashMap iteration order, not the order of the put calls, decides the order in which the
        // labels appear.
        Set<Integer> keys = STS1Messages.keySet();
        for ( Integer key : keys ){
            // status bits of the key are all set in the first status byte
            if ( (data[0] | key) == data[0] ){
                if ( status.length() == 0 ){
                    status.append("Status: ");
                    status.append(STS1Messages.get(key));
                } else {
                    status.append(", ");
                    status.append(STS1Messages.get(key));
                }
            }
        }
        error.append("Error: ");
        // The cast sign-extends, so a byte above 0x7F becomes a negative key that is never found;
        // it is printed by the & 0xFF branch, so 0x90 appears as "0x90".
        if ( STS2Messages.get((int)data[1]) == null ){
            error.append("0x");
            error.append(Integer.toHexString(data[1] & 0xFF));
        } else {
            error.append(STS2Messages.get((int)data[1]));
        }


        return status.toString() + " \n" + error.toString();
    }
}
