// Stand-in for the PAX POSLink SDK's POSLinkScanner (com.pax.poslink.peripheries.POSLinkScanner); no PAX scanner is attached here.
package com.pax.poslink.peripheries;

import android.content.Context;
import com.pax.poslink.entity.ScanResult;

public class POSLinkScanner {
    private final String type;

    private POSLinkScanner(String type) {
        this.type = type;
    }

    public static POSLinkScanner getPOSLinkScanner(Context context, String type) {
        return new POSLinkScanner(type);
    }

    public ProcessResult open() {
        // Always code -1 here, so the scanner never opens.
        return new ProcessResult("-1", "No PAX scanner (" + type + ")");
    }

    public void start(IScanListener listener) {
        // onFinish runs at once and onRead never does, so no scan result ever arrives.
        listener.onFinish();
    }

    public void close() {
    }

    public interface IScanListener {
        void onRead(ScanResult result);

        void onFinish();
    }
}
