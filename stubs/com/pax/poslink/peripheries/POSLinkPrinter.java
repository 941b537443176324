// Stand-in for the PAX POSLink SDK's POSLinkPrinter (com.pax.poslink.peripheries.POSLinkPrinter); no PAX printer is attached here.
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

public class POSLinkPrinter {
    private static final POSLinkPrinter instance = new POSLinkPrinter();

    private Typeface typeface;
    private int printWidth;

    public static POSLinkPrinter getInstance(Context context) {
        return instance;
    }

    public void setTypeFace(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setPrintWidth(int printWidth) {
        this.printWidth = printWidth;
    }

    public void print(String data, int cutMode, PrintListener listener, boolean... flags) {
        // The listener always gets onError with code -1; onSuccess is never called.
        listener.onError(new ProcessResult("-1", "No PAX printer"));
    }

    public void print(Bitmap bitmap, int cutMode, PrintListener listener, int gray, boolean flag) {
        listener.onError(new ProcessResult("-1", "No PAX printer"));
    }

    public interface PrintListener {
        void onSuccess();

        void onError(ProcessResult processResult);
    }

    /**
     * Builds the text sent to print(String, ...).
     */
    public static class PrintDataFormatter {
        private final StringBuilder data = new StringBuilder();

        public void addLineSeparator() {
            data.append("\n");
        }

        public String build() {
            return data.toString();
        }
    }
}
