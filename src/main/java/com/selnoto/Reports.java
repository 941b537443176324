/*
 * Static helpers that append fixed-width text lines to a list of strings for printed reports. Each
 * helper has an overload that fixes the preferred width at 42. The print width is the regular
 * width when it reaches the preferred width and the inverted width otherwise. getReportFooter
 * returns a fresh closing block.
 */
package com.selnoto;

import com.selnoto.util.Formatter;

import java.util.ArrayList;

/**
 * Base class for printing reports
 *
 */
public abstract class Reports {

    /**
     * Formats the amount with Formatter.formatAmount and then lays it out like a text value.
     */
    public static void addLine(ArrayList<String> buffer, String label, long value, int indent, int printerRegularWidth, int printerInvertedWidth) {
        addLine(buffer, label, value, indent, 42, printerRegularWidth, printerInvertedWidth);
    }
    
    public static void addLine(ArrayList<String> buffer, String label, long value, int indent, int printerPreferredWidth, int printerRegularWidth, int printerInvertedWidth) {
        addLine(buffer, label, Formatter.formatAmount(value), indent, printerPreferredWidth, printerRegularWidth, printerInvertedWidth);
    }

    public static void addLine(ArrayList<String> buffer, String label, String value, int indent, int printerRegularWidth, int printerInvertedWidth) {
        addLine(buffer, label, value, indent, 42, printerRegularWidth, printerInvertedWidth);
    }

    /**
     * A positive indent pads the value with spaces on its right, pulling it in from the right
     * edge. If either width reaches the preferred width, one line is built with the value
     * right-aligned in the space left after the label. For example, regular width 48 with
     * preferred 42 and the label "Sales" pads the value to 43, making 48 in all. Otherwise the
     * label and the value go on two separate lines, each padded to the inverted width.
     */
    public static void addLine(ArrayList<String> buffer, String label, String value, int indent, int printerPreferredWidth, int printerRegularWidth, int printerInvertedWidth) {
        if(indent > 0) {
            value = Formatter.rpad(value, ' ', value.length() + indent);
        }
        if(printerRegularWidth >= printerPreferredWidth || printerInvertedWidth >= printerPreferredWidth) {
            buffer.add(label + Formatter.lpad(value, ' ', 
                    (printerRegularWidth >= printerPreferredWidth ? printerRegularWidth : printerInvertedWidth) 
                        - label.length()));
        } else {
            buffer.add(Formatter.rpad(label, ' ', printerInvertedWidth));
            buffer.add(Formatter.lpad(value, ' ', printerInvertedWidth));
        }        
    }

    public static void addLabel(ArrayList<String> buffer, String label, int printerRegularWidth, int printerInvertedWidth) {
        addLabel(buffer, label, 42, printerRegularWidth, printerInvertedWidth);
    }    
    
    /**
     * Pads the label on the right to the chosen print width.
     */
    public static void addLabel(ArrayList<String> buffer, String label, int printerPreferredWidth, int printerRegularWidth, int printerInvertedWidth) {
        buffer.add(
            Formatter.rpad(
                label, 
                ' ', 
                printerRegularWidth >= printerPreferredWidth ? printerRegularWidth : printerInvertedWidth
            )
        );
    }    
    
    public static void addTitle(ArrayList<String> buffer, String text, char padding, int printerRegularWidth, int printerInvertedWidth) {
        addTitle(buffer, text, padding, 42, printerRegularWidth, printerInvertedWidth);
    }    
    
    /**
     * Centres the text in the chosen width, filling both sides with the given padding character.
     */
    public static void addTitle(ArrayList<String> buffer, String text, char padding, int printerPreferredWidth, int printerRegularWidth, int printerInvertedWidth) {
        buffer.add(
            Formatter.center(
                text, 
                padding, 
                printerRegularWidth >= printerPreferredWidth ? printerRegularWidth : printerInvertedWidth
            )
        );
    }
    
    public static void addTotalLine(ArrayList<String> buffer, int printerRegularWidth, int printerInvertedWidth) {
        addTotalLine(buffer, 42, printerRegularWidth, printerInvertedWidth);
    }    
    
    /**
     * Right-aligns a rule of ten underscores to the chosen width, to sit under a column of
     * amounts.
     */
    public static void addTotalLine(ArrayList<String> buffer, int printerPreferredWidth, int printerRegularWidth, int printerInvertedWidth) {
        buffer.add(
            Formatter.lpad(
                "__________",
                ' ',
                printerRegularWidth >= printerPreferredWidth ? printerRegularWidth : printerInvertedWidth
            )
        );
    }        

    /**
     * Builds a new list on each call: a blank line and then the end marker.
     */
    public static ArrayList<String> getReportFooter() {
        ArrayList<String> lines = new ArrayList<String>();
        lines.add(""); 
        lines.add("------ END OF REPORT ------");
        return(lines);
    }
}
