/*
 * Turns backslash-coded receipt text into POSLink printer formatting and hands it out in chunks
 * for a subclass to send. print(String) makes two passes over the same tokens. The first pass
 * rebuilds each line's plain text, so the second pass can judge a whole line (its length, whether
 * it is a rule line, which label it starts with) while rewriting each token's codes. Fragments
 * collect in one buffer, which goes to print(StringBuilder, String) whenever it would pass 4000
 * characters and once at the end. The base version of that method returns an empty string, and
 * subclasses override it. The monospace flag changes both the formatting here and the typeface
 * that subclasses pick.
 */
package com.selnoto.one.pax;

import com.codename1.io.Log;
import com.codename1.util.StringUtil;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.ProcessResult;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class PrinterAdapter {
    
    /**
     * The locale, the bundle and every rule and label string below are computed once, at
     * construction. An instance therefore keeps the receipt locale and line widths that were in
     * force when it was built.
     */
    protected final String locale = Manager.getStore().getReceiptLocale();    
    protected final ResourceBundle resource = ResourceBundle.getInstance(locale);    
    protected final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    
    /**
     * Full-width rule lines at the normal and small characters-per-line settings. print compares
     * whole lines and tokens against them to recognise rules.
     */
    protected final String underscores = Formatter.lpad("", '_', Configuration.getReceiptPrinterCharsPerLine());    
    protected final String underscoresSmall = Formatter.lpad("", '_', Configuration.getReceiptPrinterCharsPerLineSmall());
    protected final String dashes = Formatter.lpad("", '-', Configuration.getReceiptPrinterCharsPerLine());
    protected final String dashesSmall = Formatter.lpad("", '-', Configuration.getReceiptPrinterCharsPerLineSmall());
    protected final String doubleDashes = Formatter.lpad("", '=', Configuration.getReceiptPrinterCharsPerLine());
    protected final String doubleDashesSmall = Formatter.lpad("", '=', Configuration.getReceiptPrinterCharsPerLineSmall());
    
    
    /**
     * Localized label prefixes, each ending in ": ". A line starting with one of them gets a large
     * label in the ": _" branch of print.
     */
    protected final String tip = resource.getString("TIP") + ": ";
    protected final String total = resource.getString("TOTAL") + ": ";
    protected final String roomNumber = resource.getString("ROOM_NUMBER") + ": ";
    protected final String name = resource.getString("NAME") + ": ";
    protected final String signature = resource.getString("SIGNATURE") + ": ";    

    /**
     * Set by setMonospace. When true, every token is copied unsplit through the rule-line branch,
     * and subclasses choose the monospace typeface.
     */
    protected boolean monospace = false;

    /**
     * Tokens are split on backslashes, and each token's first character is a code: n starts a new
     * line, L/R/C sets the alignment and 1/2/3 sets the font height. For example, \Lhello\n\2world
     * gives the tokens "Lhello", "n" and "2world".
     */
    public String print(String data) {
        
        ArrayList<String> lines = new ArrayList();
        StringBuilder printData = new StringBuilder();

        StringBuilder outStr = new StringBuilder();

        StringTokenizer st = new StringTokenizer(data, "\\");
        // Reconstruct each line to print
        POSLinkPrinter.PrintDataFormatter printDataFormatter = new POSLinkPrinter.PrintDataFormatter();
        // Centred text is emitted as left-aligned when its line's plain text is at least this many
        // characters long, which is the small line width.
        int spaceLen = Configuration.getReceiptPrinterCharsPerLineSmall();
        printDataFormatter.addLineSeparator();
        // The formatter's line-separator text, written wherever an n token starts a new line.
        String separator = printDataFormatter.build();

        // First pass: collects each line's plain text, dropping every token's code character. For
        // the example above, lines becomes ["hello", "world"].
        while (st.hasMoreTokens()) {
            String temp = st.nextToken();
            if (temp.startsWith("n")) {
                lines.add(outStr.toString());
                outStr.setLength(0);
            }
            outStr.append(temp.substring(1));
        }
        // The last line has no n token after it, so it is added here. lines therefore holds one
        // more entry than there are n tokens.
        lines.add(outStr.toString());

        // Second pass over the same tokens. lineCount indexes lines, so originalStr is the plain
        // text of the line the token belongs to.
        st = new StringTokenizer(data, "\\");
        // The current alignment and font height carry across tokens so that a new line can restate
        // them. They start as left and height 2.
        String align = "L";
        String fontHeight = "2";
        int lineCount = 0;
        String str = null, originalStr = null;
        while (st.hasMoreTokens() && lineCount < lines.size()) {
            str = st.nextToken();
            StringBuilder sb = new StringBuilder();
            originalStr = lines.get(lineCount);
            // A newline writes the separator and moves to the next line's plain text before
            // choosing an alignment, so the width test judges the new line.
            if (str.startsWith("n")) {
                sb.append(separator);
                lineCount++;
                if (lineCount < lines.size()) {
                    originalStr = lines.get(lineCount);
                }

                // Update the font and alignment
                if (str.length() > 1) {
                    sb.append("\\");
                    if (align.equals("C") && originalStr.length() >= spaceLen) {
                        sb.append("L");
                    } else {
                        sb.append(align);
                    }
                    sb.append("\\");
                    sb.append(fontHeight);
                }
                str = str.substring(1);
            } else if (str.startsWith("L") || str.startsWith("R") || str.startsWith("C")) {
                align = str.substring(0, 1);
                sb.append("\\");
                if (align.equals("C") && originalStr.length() >= spaceLen) {
                    sb.append("L");
                } else {
                    sb.append(align);
                }
                str = str.substring(1);
            } else if (str.startsWith("1") || str.startsWith("2") || str.startsWith("3")) {
                fontHeight = str.substring(0, 1);
                sb.append("\\");
                sb.append(fontHeight);
                str = str.substring(1);
            } else {
                sb.append("\\");
            }
            
            boolean rightJustified = false;
            // The marker becomes a right-align code. rightJustified then stops the sub-total,
            // original and three-space branches from adding another one.
            if(str.contains("@PAX_RIGHT_ALIGN@")) { 
                str = StringUtil.replaceAll(str, "@PAX_RIGHT_ALIGN@", "\\R");                
                rightJustified = true;
            }

            
            // Rule lines and monospace output are copied without splitting. A rule at the normal
            // width is centred and shortened to the small width; for example, a full line of
            // dashes becomes dashesSmall.
            if(monospace || 
               originalStr.equals(underscores) || 
               originalStr.equals(underscoresSmall) ||
               originalStr.equals(dashes) || 
               originalStr.equals(dashesSmall) ||
               originalStr.equals(doubleDashes) ||
               originalStr.equals(doubleDashesSmall)) {                
                if(str.equals(underscores)) {
                    sb.append("\\C");
                    str = underscoresSmall;                    
                } else if(str.equals(dashes)) {
                    sb.append("\\C");
                    str = dashesSmall;                                        
                } else if(str.equals(doubleDashes)) {
                    sb.append("\\C");
                    str = doubleDashesSmall;                                        
                }            
                sb.append(str);
            } else if(str.indexOf(":  ") != -1) {
                int indexOf = str.indexOf(":  ");
                sb.append(str.substring(0, indexOf));                  
                sb.append(":\\R");                  
                sb.append(str.substring(indexOf + 3));                  
                if(sb.charAt(2) == 'C') {
                    sb.setCharAt(2, 'L');
                }                
            } else {
                // A label followed by ": _" is a blank to fill in, such as "Tip: ____".
                int indexOf = str.indexOf(": _");
                if(indexOf != -1) {
                    boolean large = false;
                    // Tip, total, room number, name and signature lines get their label in font
                    // height 3.
                    if(originalStr.startsWith(tip) || 
                            originalStr.startsWith(total) || 
                            originalStr.startsWith(roomNumber) ||
                            originalStr.startsWith(name) ||
                            originalStr.startsWith(signature)) {
                        sb.append("\\3");  
                        large = true;
                    }
                    // "Tip: ______" becomes "\3Tip:\R\2 ______": a large label, then the blank
                    // right-aligned in height 2. Taking the substring from indexOf + 2 keeps the
                    // space before the underscores.
                    sb.append(str.substring(0, indexOf));                                               
                    sb.append(":\\R");                                       
                    if(large && str.endsWith("___")) {
                        sb.append("\\2");                          
                    }
                    sb.append(str.substring(indexOf + 2));                                               
                    if(sb.charAt(2) == 'C') {
                        sb.setCharAt(2, 'L');
                    }
                } else if(str.indexOf(resource.getString("SUB_TOTAL") + ": ") != -1 && !str.endsWith("   ") && !rightJustified) {
                    sb.append("\\R");
                    sb.append(str);
                } else if(str.indexOf(resource.getString("ORIGINAL") + ":") != -1 && !str.endsWith("   ") && !rightJustified) {
                    sb.append("\\R");
                    sb.append(str);
                } else {
                    // A gap of three spaces splits a left part from a right-aligned part, unless
                    // the text ends in spaces or a digit. The digit check runs only after a gap is
                    // found, so str has at least three characters there. For example, "Card
                    // VISA" at height 2 becomes "Card\R\2VISA". A right part ending in "___" is
                    // forced to height 2.
                    indexOf = str.indexOf("   ");
                    if(indexOf != -1 && !str.endsWith("   ") && !Character.isDigit(str.charAt(str.length() - 1)) && !rightJustified) {
                        sb.append(str.substring(0, indexOf));     
                        sb.append("\\R");              
                        if(str.endsWith("___")) {
                            sb.append("\\2");                                    
                        } else {
                            sb.append("\\");
                            sb.append(fontHeight);
                        }
                        sb.append(str.substring(indexOf + 3));                            
                        if(sb.charAt(2) == 'C') {
                            sb.setCharAt(2, 'L');
                        }
                    } else {
                        sb.append(str);                                
                    }
                }                
            }
            
            // A fragment that would take the buffer past 4000 characters first causes the buffer
            // to be sent and cleared. A single longer fragment still goes out in one chunk.
            // Results of these earlier sends are dropped, so only the last chunk's result is
            // returned.
            if (printData.length() + sb.length() > 4000) {
                print(printData, separator);
                printData.setLength(0);
            }
            printData.append(sb);

        }
        
        //Print the remainder of the data
        return  print(printData, separator);
        
    }
    
    /**
     * Changes only the flag, which is read on the next print.
     */
    public void setMonospace(boolean m) {
        Log.p("Monospace: " + m);
        monospace = m;
    }
    
    /**
     * The base version sends nothing and returns an empty string. PrinterImpl and
     * PrinterBluetoothImpl override it to print each chunk.
     */
    public String print(StringBuilder sb, String separator) {   
        return "";
    }

    public boolean isSupported() {
        return true;
    }    
    
    /**
     * Callback for POSLink print jobs. An error sets the error flag and message on its Status, and
     * both callbacks wake a thread waiting on this listener's monitor.
     */
    class PrintListener implements POSLinkPrinter.PrintListener {

        Status status = new Status();

        @Override
        public synchronized void onError(ProcessResult processResult) {
            status.setError(true);
            status.setMessage(processResult.getMessage());
            notify();
        }

        @Override
        public synchronized void onSuccess() {
            notify();
        }

        /**
         * Returns the same Status object that the callbacks change.
         */
        public Status getStatus() {
            return status;
        }
    }       
    
}
