// Stand-in for the PAX POSLink SDK's POSLinkCashDrawer (com.pax.poslink.peripheries.POSLinkCashDrawer); no PAX cash drawer is attached here.
package com.pax.poslink.peripheries;

import android.content.Context;

public class POSLinkCashDrawer {
    private static final POSLinkCashDrawer instance = new POSLinkCashDrawer();

    public static POSLinkCashDrawer getInstance(Context context) {
        return instance;
    }

    public ProcessResult open() {
        // Always code -1 here; no drawer is ever opened.
        return new ProcessResult("-1", "No PAX cash drawer");
    }
}
