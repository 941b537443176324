/*
 * Talks to a scale over a POSLink serial port by sending one-character commands and parsing the
 * text lines it sends back. connect opens the port from a "port:baud" string and must run first.
 * write sends a command byte followed by CR, and read collects reply lines until an end byte or a
 * two-second silence. getWeight, getStatus, zeroScale, getUnit and setUnit each pair one write
 * with one read, and cache what they parse in unit, multiplier and lastStatus for the getLast
 * methods. The is* methods test flag bits in status text, and main runs a single command as a
 * tester.
 */
package com.selnoto.one.device;

import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.io.Log;
import com.pax.poslink.peripheries.POSLinkSerialPort;
import com.pax.poslink.peripheries.SerialPortParameters;

import java.io.IOException;
import java.util.Vector;

public class ScaleNativeECR {

    /**
     * args[0] is passed to connect as the port config, and only the first character of args[1]
     * picks the command. Each uppercase command also has a lowercase alias, so "W" and "w" both
     * read the weight. Any exception, including a failed connect or a "?" reply, is logged instead
     * of thrown.
     */
    public static void main(String[] args) {
        try {
            if (args == null || args.length == 0 || args[0] == null) {
                throw new Exception("Missing configuration, please specify port");
            }
            if (args == null || args.length < 2 || args[1] == null) {
                throw new Exception("Missing configuration, please specify command (S, W, U)");
            }
            ScaleNativeECR scale = new ScaleNativeECR();
            char cmd = args[1].charAt(0);
            Log.p("Scale tester connecting to COM" + args[0] + ", command:" + args[1]);
            scale.connect(args[0]);
            switch (cmd) {
                case COMMAND_GET_WEIGHT:
                case 'w': {
                    long value = scale.getWeight();
                    int unit = scale.getLastUnit();
                    Log.p("Status:" + scale.getLastStatus());
                    // If no reply line carried a unit suffix, the value is 0 and the unit keeps
                    // its earlier value. On a fresh instance that value is -1, for which
                    // getAbbreviation prints nothing after the number.
                    Log.p("Weight:" + value + scale.getAbbreviation(unit));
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
                    status = scale.zeroScale();
                    Log.p("Status after zeroed:" + status);
                    break;
                // 'u' equals COMMAND_GET_UNIT and reads the unit, while uppercase 'U' is
                // COMMAND_SET_UNIT, which main does not run.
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
     * Commands that write() sends as one byte plus CR, and case matters: 'u' reads the unit while
     * 'U' sets it. Of these, only S, W, U, u and Z are sent by methods in this class.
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
     * Unit codes held in the unit field. getUnit(String) and getAbbreviation map them to and from
     * the two-letter suffixes below, using -1 and "" for anything else.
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
     * Cached results of the latest replies. unit stays -1 until a weight or unit reply sets it.
     * multiplier is the power of ten the last weight must be divided by. lastStatus is the status
     * text without its first character, and is reset to "" when a status, zero or set-unit request
     * fails.
     */
    int unit = -1;
    int multiplier = 1;
    String lastStatus = "";

    /**
     * Set by connect and cleared by disconnect; while it is null, write and read throw "Port
     * disconnected".
     */
    POSLinkSerialPort posLinkSerialPort = null;
    SerialPortParameters serialPortParameters = null;    
    
    /**
     * Expects "port:baud", so "2:19200" opens COM index 1 at 19200 baud. A config with no colon
     * always opens port "1" at 9600, whatever else it contains. A port other than "1" or "2" never
     * calls setComPort, and a non-numeric baud throws NumberFormatException.
     */
    public void connect(String config) throws Exception {
        int baudRate = 9600;
        String port = "1";
        
        int colonPos = config.indexOf(":");
        // Closing the old port here, before the baud is parsed, lets connect be called again to
        // switch ports. It also means a bad config still leaves the old port closed.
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
        // Ports are numbered from one in the config but from zero in the parameters, so "1" maps
        // to index 0.
        switch(port) {
            case "1":
                serialPortParameters.setComPort(0);
                break;
            case "2":
                serialPortParameters.setComPort(1);
                break;
        }
        // Serial framing for this scale: 7 data bits, parity setting 1 and 1 stop bit.
        serialPortParameters.setDataBits(7);
        serialPortParameters.setParityCheck(1);
        serialPortParameters.setStopBits(1);

        // Create POSLinkSerialPort object
        posLinkSerialPort = new POSLinkSerialPort(AndroidNativeUtil.getContext(), serialPortParameters);
        // Connect COM
        POSLinkSerialPort.ConnectResult connect = posLinkSerialPort.connect();
        // Any connect result other than "OK" becomes the message of the thrown exception.
        if(!connect.getResult().equals("OK")){
            // Connection denied
            throw new Exception(connect.getResult());
        }
        
    }



    /**
     * Does nothing when no port is open. Otherwise it closes the port and clears both port fields,
     * so later writes and reads report the disconnect.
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
     * Each command goes out as two bytes, the character cast to a byte and then CR (13); for
     * example, 'W' is sent as 0x57 0x0D. It throws before touching the port when not connected,
     * and reset is called on the port before every send.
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
        // The first poll runs at once and the loop sleeps only while nothing has arrived, so a
        // byte that is already waiting comes back without delay. 20 tries at 100 ms each give the
        // 2-second limit, and an interrupted sleep is logged and polling goes on.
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
     * Returns the reply as lines split on CR, with LF dropped. Reading stops at 0x03, when no
     * further byte arrives within 2 seconds, or when a poll does not return exactly one byte.
     * Text after the last CR is discarded, and the result can be empty.
     */
    public Vector read() throws IOException {
        if (posLinkSerialPort == null) {
            throw new IOException("Port disconnected");
        }

        // This first byte only shows that a reply has started; it is never added to a line.
        // Wait up to 2 seconds for the scale to start responding
        byte[] result = recvWaiting();
        // A reply that never starts is reported as "Port disconnected", the same message used when
        // the port is closed.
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
            // CR closes the current line and LF is skipped, so CR LF gives a single line. For
            // example, after the discarded first byte, the bytes "1.25LB\r\nS00\r" followed by
            // 0x03 yield ["1.25LB", "S00"].
            switch(result[0]){
                case 0x03:
                    // END
                    return lines;
                case 0x0D:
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
     * Compares ignoring case, so "lb" gives UNIT_POUND (4); any other text gives -1.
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
     * Returns the unit cached by the last getWeight or getUnit without talking to the scale, or -1
     * if neither has set it.
     */
    public int getLastUnit() {
        return unit;
    }
    
    /**
     * Divisor for the last getWeight value. It stays 1 until a weight containing a decimal point
     * is read.
     */
    public int getLastMultiplier() {
        return multiplier;
    }
       
    /**
     * Sends 'u' and parses the first reply line as a numeric unit code, which is cached in unit.
     * An empty or "?" reply throws IOException, and a non-numeric line throws
     * NumberFormatException.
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
     * Sends 'Z' and stores the first reply line, minus its first character, as lastStatus before
     * returning it.
     */
    public String zeroScale() throws IOException {
        write(COMMAND_ZERO_SCALE);
        Vector results = read();
        if (results.isEmpty() || ((String) results.elementAt(0)).equals("?")) {
            lastStatus = "";
            throw new IOException("Unable to zero scale");
        }
        lastStatus = ((String) results.elementAt(0)).substring(1);
        return lastStatus;
    }

    /**
     * Sends 'U' up to four times, stopping as soon as the first reply line equals abbrev ignoring
     * case; it returns false if none of the four replies matched. Each round stores the second
     * reply line, minus its first character, in lastStatus, so every reply is expected to have at
     * least two lines.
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
            lastStatus = ((String) results.elementAt(1)).substring(1);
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
     * Sends 'S' and returns the first reply line without its first character, also keeping it in
     * lastStatus for the flag tests below.
     */
    public String getStatus() throws IOException {
        write(COMMAND_GET_STATUS);
        Vector results = read();
        if (results.isEmpty() || ((String) results.elementAt(0)).equals("?")) {
            lastStatus = "";
            throw new IOException("Unable to read status of scale");
        }
        lastStatus = ((String) results.elementAt(0)).substring(1);
        return lastStatus;
    }

    /**
     * Bit masks tested against the first character of a status string.
     */
    protected static final int SCALE_IN_MOTION = 0x01;
    protected static final int SCALE_AT_ZERO = 0x02;
    
    /**
     * Bit masks for the second status character. Of these, only the capacity and calibration masks
     * are tested by methods here.
     */
    protected static final int UNDER_CAPACITY = 0x01;
    protected static final int OVER_CAPACITY = 0x02;
    protected static final int ROM_ERROR = 0x04;
    protected static final int RAM_ERROR = 0x04;
    protected static final int EEPROM_ERROR =  0x08;
    protected static final int FAULT_CALIBRATION = 0x08;
    
    
    /**
     * Sends 'W' and scans every reply line. A line starting with "S" becomes lastStatus without
     * the S, and a line ending in a known unit suffix is parsed as the weight; when several lines
     * match, the last one wins. The result is an integer with the decimal point removed, meant to
     * be divided by getLastMultiplier, and it is 0 when no line has a suffix.
     */
    public long getWeight() throws IOException {
        write(COMMAND_GET_WEIGHT);
        Vector results = read();
        if (results.isEmpty() || ((String) results.elementAt(0)).equals("?")) {
            throw new IOException("Unable to read weight");
        }
        long val = 0;
        for (int i = 0 ; i < results.size() ; i++) {
            String str = (String) results.elementAt(i);
            if (str.startsWith("S")) {
                lastStatus = str.substring(1);
            } else if (str.toUpperCase().endsWith(UNIT_ABBREV_OUNCE) ||
                    str.toUpperCase().endsWith(UNIT_ABBREV_POUND) ||
                    str.toUpperCase().endsWith(UNIT_ABBREV_GRAM) ||
                    str.toUpperCase().endsWith(UNIT_ABBREV_KILO)) {  
                // The multiplier is 10 raised to the number of digits between the point and the
                // two-letter suffix. For "1.25LB", a length of 6 and the point at index 1 give
                // 10^(6-1-3) = 100. The point is then dropped to make "125LB", so unit becomes
                // UNIT_POUND and the value 125, meaning 1.25 lb.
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
                // trim strips padding around the digits, so " 125 LB" parses as 125; anything else
                // that is not digits throws NumberFormatException.
                val = Long.parseLong(str.substring(0, str.length() - 2).trim());                
            }
        }
        return val;
    }
    
    
    /**
     * Takes a status string as returned by getStatus or getLastStatus, and gives false for null or
     * an empty string. Bit 0x01 of the first character means in motion and bit 0x02 means at zero;
     * for example, '2' (0x32) is at zero and not in motion.
     */
    public boolean isInMotion(String status) {
        return status != null && status.length() > 0 && ((status.charAt(0) & SCALE_IN_MOTION) == SCALE_IN_MOTION);
    }

    public boolean isAtZero(String status) {
        return status != null && status.length() > 0 && ((status.charAt(0) & SCALE_AT_ZERO) == SCALE_AT_ZERO);
    }
        
    /**
     * The capacity and calibration tests read the second character, so they need at least two
     * characters. For example, "01" has '1' (0x31) second, which means under capacity but not over
     * capacity.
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
     * Inverse of getUnit(String); unknown codes such as -1 give "".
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
