/*
 * Talks to a scale over a POSLink serial port with 8 data bits and parity setting 0, sending
 * one-character commands ended by CR and parsing line-based replies. connect must run first. Each
 * request method then pairs one write with one read, and read logs every line, stores bytes 94 and
 * 95 as '0', and stops at 0x03 or a two-second silence. Parsed values are cached in unit,
 * multiplier and lastStatus for the getLast methods, and the is* methods test flag bits in status
 * text. main runs a single command from the command line for testing.
 */
package com.selnoto.one.device;

import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.io.Log;
import com.pax.poslink.peripheries.POSLinkSerialPort;
import com.pax.poslink.peripheries.SerialPortParameters;

import java.io.IOException;
import java.util.Vector;

public class ScaleNativeNCI {

    /**
     * args[0] is the connect config, and the first character of args[1] picks the command, with
     * lowercase aliases for W, S and Z. Exceptions, such as a "?" reply, are logged rather than
     * thrown.
     */
    public static void main(String[] args) {
        try {
            if (args == null || args.length == 0 || args[0] == null) {
                throw new Exception("Missing configuration, please specify port");
            }
            if (args == null || args.length < 2 || args[1] == null) {
                throw new Exception("Missing configuration, please specify command (S, W, U)");
            }
            ScaleNativeNCI scale = new ScaleNativeNCI();
            char cmd = args[1].charAt(0);
            Log.p("NCI Scale tester connecting to COM" + args[0] + ", command:" + args[1]);
            scale.connect(args[0]);
            switch (cmd) {
                case COMMAND_GET_WEIGHT:
                case 'w': {
                    long value = scale.getWeight();
                    int unit = scale.getLastUnit();
                    Log.p("Status:" + scale.getLastStatus());
                    Log.p("Weight:" + value + " " + scale.getAbbreviation(unit));
                    break;
                }
                case COMMAND_SET_UNIT:
                    Log.p("Set unit currently not supported");
                    break;
                case COMMAND_GET_STATUS:
                case 's': 
                    String status = scale.getStatus();
                    Log.p("Status:" + status);
                    if (scale.isAtZero(status)) {
                        Log.p("Scale currently at zero and ready!");
                    }
                    if (scale.isUnderCapacity(status)) {
                        Log.p("Scale under capacity, make sure scale is not sitting on anything");
                    }
                    break;
                case COMMAND_ZERO_SCALE:
                case 'z': 
                    // The status returned after zeroing goes through the same at-zero bit test as
                    // a plain status request.
                    status = scale.zeroScale();
                    Log.p("Status after zeroed:" + status);
                    if (scale.isAtZero(status)) {
                        Log.p("Scale currently at zero and ready!");
                    }
                    break;
                // 'u' is COMMAND_GET_UNIT; uppercase 'U' would be the set-unit command, which main
                // does not run.
                case 'u': 
                    Log.p("Unit:" + scale.getAbbreviation(scale.getUnit()));
                    break;
                default:
                    Log.p("Unknown command");
            }
            scale.disconnect();
        } catch (Exception ex) {
            Log.e(ex);
        }                
    }
    
    /**
     * Command bytes sent by write() with a trailing CR. Only S, W, U, u and Z are used by methods
     * in this class.
     */
    public static final char COMMAND_GET_STATUS = 'S';
    public static final char COMMAND_GET_WEIGHT = 'W';
    public static final char COMMAND_SET_UNIT = 'U';
    public static final char COMMAND_GET_UNIT = 'u';
    public static final char COMMAND_ZERO_SCALE = 'Z';
    public static final char COMMAND_GET_RAW_COUNTS = 'M';
    public static final char COMMAND_GET_MAX_WEIGHT = 'm';
    public static final char COMMAND_GET_CAPABILITY = 'A';
    

    /**
     * Unit codes; getUnit(String) maps suffixes to these and getAbbreviation maps them back.
     */
    public static final int UNIT_GRAM = 1;
    public static final int UNIT_KILO = 2;
    public static final int UNIT_OUNCE = 3;
    public static final int UNIT_POUND = 4;

    public static final String UNIT_ABBREV_GRAM = "GM";
    public static final String UNIT_ABBREV_KILO = "KL";
    public static final String UNIT_ABBREV_OUNCE = "OZ";
    public static final String UNIT_ABBREV_POUND = "LB";


    /**
     * Cached results of the latest replies. lastStatus keeps the whole status line as received and
     * is reset to "" when a status, zero or set-unit request fails. unit stays -1 and multiplier
     * stays 1 until a reply sets them.
     */
    int unit = -1;
    int multiplier = 1;
    String lastStatus = "";

    /**
     * Assigned by connect and cleared by disconnect; write and read refuse to run while it is
     * null.
     */
    POSLinkSerialPort posLinkSerialPort = null;
    SerialPortParameters serialPortParameters = null;    
    
    /**
     * Config is "port:baud", so "1:4800" opens COM index 0 at 4800 baud. Text without a colon
     * opens port "1" at 9600. Any open port is closed first, a port other than "1" or "2" leaves
     * setComPort uncalled, and a non-numeric baud throws NumberFormatException.
     */
    public void connect(String config) throws Exception {
        int baudRate = 9600;
        String port = "1";
        
        int colonPos = config.indexOf(":");
        disconnect();
        if (colonPos == -1) {
            port = "1";
            baudRate = 9600;
        } else {
            port = config.substring(0, colonPos);
            baudRate = Integer.parseInt(config.substring(colonPos + 1));
        }        

        serialPortParameters = new SerialPortParameters();
        serialPortParameters.setBaudRate(baudRate);
        // Config ports count from one and the parameters count from zero.
        switch(port) {
            case "1":
                serialPortParameters.setComPort(0);
                break;
            case "2":
                serialPortParameters.setComPort(1);
                break;
        }
        // Serial framing for this scale: 8 data bits, parity setting 0 and 1 stop bit.
        serialPortParameters.setDataBits(8);
        serialPortParameters.setParityCheck(0);
        serialPortParameters.setStopBits(1);

        // Create POSLinkSerialPort object
        posLinkSerialPort = new POSLinkSerialPort(AndroidNativeUtil.getContext(), serialPortParameters);
        // Connect COM
        posLinkSerialPort.connect();
        
    }



    /**
     * Does nothing when nothing is open; otherwise it closes the port and nulls both fields.
     */
    public void disconnect() throws IOException {
        if (posLinkSerialPort != null) {
            // Disconnect COM
            posLinkSerialPort.disconnect();
            posLinkSerialPort = null;
            serialPortParameters = null;
        }            
    }
    
    /**
     * Sends the character as one byte followed by CR (13); 'S', for example, goes out as 0x53
     * 0x0D. The port is reset just before the send.
     */
    protected void write(char b) throws IOException {
        if (posLinkSerialPort == null) {
            throw new IOException("Port disconnected");
        }

        byte[] data = new byte[2];
        data[0] = (byte)b;
        data[1] = 13;
        posLinkSerialPort.reset();
        posLinkSerialPort.send(data);
    }

    /**
     * One byte from the port, polled every 100 ms for up to 2 seconds while none arrives; empty
     * (or null) when none came.
     */
    private byte[] recvWaiting() {
        // Polls once straight away and then every 100 ms, up to 20 more times, while nothing has
        // arrived. A sleep interrupted by an exception is logged and polling continues.
        byte[] result = posLinkSerialPort.recvBlocking(1, 0);
        for (int i = 0; i < 20 && (result == null || result.length == 0); i++) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                Log.e(ex);
            }
            result = posLinkSerialPort.recvBlocking(1, 0);
        }
        return result;
    }

    /**
     * Returns the reply as CR-separated lines, each also logged. LF is dropped, and reading stops
     * at 0x03 or when no further byte arrives within 2 seconds. Text after the last CR is
     * discarded, and the result can be empty.
     */
    public Vector read() throws IOException {
        if (posLinkSerialPort == null) {
            throw new IOException("Port disconnected");
        }

        // This first byte only shows that a reply has started; it is never added to a line.
        // Wait up to 2 seconds for the scale to start responding
        byte[] result = recvWaiting();
        // No first byte within the wait is reported with the same message as a closed port.
        if (result.length == 0) {
            throw new IOException("Port disconnected");
        }

        StringBuffer buf = new StringBuffer();
        Vector lines = new Vector(1);
        while (true) {
            // Wait up to 2 seconds for the next byte, as the reply arrives at serial speed
            result = recvWaiting();
            if (result == null || result.length != 1) {
                return lines;
            }
            // Bytes 94 and 95 are both stored as the character '0', so they read as digits when a
            // line is parsed as a number. CR ends a line and logs it, and LF is dropped so CR LF
            // yields a single line.
            switch(result[0]){
                case 94:
                    buf.append("0");
                    break;
                case 95:
                    buf.append("0");
                    break;
                case 0x03:
                    // END
                    return lines;
                case 0x0D:
                    Log.p("Line:" + buf.toString());
                    lines.addElement(buf.toString());
                    buf = new StringBuffer();
                    break;
                case 0x0A:
                    break;
                default:
                    buf.append((char) result[0]);
            }
        }
    }
    
    /**
     * Case-insensitive suffix to unit code, so "kl" gives UNIT_KILO (2); unknown text gives -1.
     */
    protected int getUnit(String abbrev) {
        if (abbrev.equalsIgnoreCase(UNIT_ABBREV_GRAM)) {
            return UNIT_GRAM;
        } else if (abbrev.equalsIgnoreCase(UNIT_ABBREV_KILO)) {
            return UNIT_KILO;
        } else if (abbrev.equalsIgnoreCase(UNIT_ABBREV_OUNCE)) {
            return UNIT_OUNCE;
        } else if (abbrev.equalsIgnoreCase(UNIT_ABBREV_POUND)) {
            return UNIT_POUND;
        }
        return -1;
    }
    
    /**
     * Cached unit from the last getWeight or getUnit, with no I/O; -1 before either has set it.
     */
    public int getLastUnit() {
        return unit;
    }
    
    /**
     * Power of ten to divide the last weight by; it is 1 for a weight without a decimal point.
     */
    public int getLastMultiplier() {
        return multiplier;
    }
       
    /**
     * Sends 'u' and parses the first line as a number, caching it in unit. An empty or "?" reply
     * throws IOException, and non-numeric text throws NumberFormatException.
     */
    public int getUnit() throws IOException {
        write(COMMAND_GET_UNIT);
        Vector results = read();
        if (results.isEmpty() || ((String) results.elementAt(0)).equals("?")) {
            throw new IOException("Unable to read unit used by scale");
        }  
        unit = Integer.parseInt(((String) results.elementAt(0)));
        return unit;
    }

    /**
     * Sends 'Z' and keeps the whole first reply line as lastStatus.
     */
    public String zeroScale() throws IOException {
        write(COMMAND_ZERO_SCALE);
        Vector results = read();
        if (results.isEmpty() || ((String) results.elementAt(0)).equals("?")) {
            lastStatus = "";
            throw new IOException("Unable to zero scale");
        }
        lastStatus = ((String) results.elementAt(0));
        return lastStatus;
    }

    /**
     * Sends 'U' up to four times until the first reply line equals abbrev ignoring case, returning
     * false after four misses. Every reply is expected to have a second line, which is stored
     * whole in lastStatus.
     */
    public boolean setUnit(String abbrev) throws IOException {
        boolean set = false;
        for (int i = 0; i < 4 ; i++) {
            write(COMMAND_SET_UNIT);
            Vector results = read();
            if (results.isEmpty() || ((String) results.elementAt(0)).equals("?")) {
                lastStatus = "";
                throw new IOException("Unable to read unit from scale");
            }            
            String scaleAbbrev = (String) results.elementAt(0);
            lastStatus = ((String) results.elementAt(1));
            if (scaleAbbrev.equalsIgnoreCase(abbrev)) {
                set = true;
                break;
            }            
        }      
        return set;
    }
    
    public String getLastStatus() {
        return lastStatus;
    }

    /**
     * Sends 'S' and returns the first reply line unchanged, also kept in lastStatus.
     */
    public String getStatus() throws IOException {
        write(COMMAND_GET_STATUS);
        Vector results = read();
        if (results.isEmpty() || ((String) results.elementAt(0)).equals("?")) {
            lastStatus = "";
            throw new IOException("Unable to read status of scale");
        }
        lastStatus = ((String) results.elementAt(0));
        return lastStatus;
    }

    /**
     * Masks for the first status character.
     */
    protected static final int SCALE_IN_MOTION = 0x01;
    protected static final int SCALE_AT_ZERO = 0x02;
    
    /**
     * Masks for the second status character; methods here test only the capacity and calibration
     * ones.
     */
    protected static final int UNDER_CAPACITY = 0x01;
    protected static final int OVER_CAPACITY = 0x02;
    protected static final int ROM_ERROR = 0x04;
    protected static final int RAM_ERROR = 0x04;
    protected static final int EEPROM_ERROR =  0x08;
    protected static final int FAULT_CALIBRATION = 0x08;
    
    
    /**
     * Sends 'W' and expects the weight on the first reply line and the status on the second, which
     * is always stored in lastStatus. If the first line has no known unit suffix, 0 is returned
     * and unit and multiplier keep their earlier values. Otherwise the value has its decimal point
     * removed and is meant to be divided by getLastMultiplier.
     */
    public long getWeight() throws IOException {
        write(COMMAND_GET_WEIGHT);
        Vector results = read();
        if (results.isEmpty() || ((String) results.elementAt(0)).equals("?")) {
            throw new IOException("Unable to read weight");
        }
        long val = 0;
        String str = (String) results.elementAt(0);
        lastStatus = ((String) results.elementAt(1));
        if (str.toUpperCase().endsWith(UNIT_ABBREV_OUNCE) ||
                str.toUpperCase().endsWith(UNIT_ABBREV_POUND) ||
                str.toUpperCase().endsWith(UNIT_ABBREV_GRAM) ||
                str.toUpperCase().endsWith(UNIT_ABBREV_KILO)) {                  
            // For "12.5KL", a length of 6 and the point at index 2 give multiplier 10^(6-2-3) =
            // 10. The text becomes "125KL", so unit is UNIT_KILO and the value is 125, meaning
            // 12.5 kg.
            int decimalIndex = str.indexOf(".");

            if (decimalIndex == -1) {
                multiplier = 1;
            } else {
                multiplier = (int)Math.pow(10, str.length() - decimalIndex - 3);
            }
            if (decimalIndex != -1) {
                str = str.substring(0, decimalIndex) + str.substring(decimalIndex + 1);
            }
            unit = getUnit(str.substring(str.length() - 2).toUpperCase());
            // trim removes padding such as the space in "125 KL" before parsing; any other
            // non-digit text throws NumberFormatException.
            val = Long.parseLong(str.substring(0, str.length() - 2).trim());                
        }
        return val;
    }
    
    
    /**
     * Motion and zero are bits 0x01 and 0x02 of the first character, and null or empty text gives
     * false. Because lastStatus is kept whole here, the first character is the first byte of the
     * status line.
     */
    public boolean isInMotion(String status) {
        return status != null && status.length() > 0 && ((status.charAt(0) & SCALE_IN_MOTION) == SCALE_IN_MOTION);
    }

    public boolean isAtZero(String status) {
        return status != null && status.length() > 0 && ((status.charAt(0) & SCALE_AT_ZERO) == SCALE_AT_ZERO);
    }
        
    /**
     * Capacity and calibration flags come from the second character, so a string shorter than two
     * characters gives false.
     */
    public boolean isUnderCapacity(String status)  {
        return status != null && status.length() > 1 && ((status.charAt(1) & UNDER_CAPACITY) == UNDER_CAPACITY);
    }
    
    public boolean isOverCapacity(String status)  {
        return status != null && status.length() > 1 && ((status.charAt(1) & OVER_CAPACITY) == OVER_CAPACITY);
    }
    
    public boolean isFaultCalibration(String status)  {
        return status != null && status.length() > 1 && ((status.charAt(1) & FAULT_CALIBRATION) == FAULT_CALIBRATION);
    }    
    
    /**
     * Maps a unit code back to its suffix; codes outside 1 to 4 give "".
     */
    public String getAbbreviation(int unit) {
        switch (unit) {
            case UNIT_GRAM:
                return UNIT_ABBREV_GRAM;
            case UNIT_KILO:
                return UNIT_ABBREV_KILO;
            case UNIT_OUNCE:
                return UNIT_ABBREV_OUNCE;
            case UNIT_POUND:
                return UNIT_ABBREV_POUND;
        }
        return "";
    }    
    
}
