/*
 * Opens a PAX cash drawer through POSLink and tells whether the terminal's architecture names a
 * model that can have one.
 */
package com.selnoto.one.pax;

import com.codename1.impl.android.AndroidNativeUtil;
import com.selnoto.touchscreen.Manager;
import com.pax.poslink.peripheries.POSLinkCashDrawer;

public class CashDrawerImpl {

    public boolean openDrawer() {
        POSLinkCashDrawer drawer = POSLinkCashDrawer.getInstance(AndroidNativeUtil.getContext());
        // True only when the open result's code is exactly "000000"; any other code gives false.
        return drawer.open().getCode().equals("000000");
    }

    public boolean isSupported() {
        String terminal = Manager.getTerminal().getArchitecture();
        // The match is case-sensitive and needs "PAX" plus one of four models. For example, "PAX
        // E600" passes, while "PAX A920" fails.
        return terminal.indexOf("PAX") != -1 && 
                (terminal.indexOf("E500") != -1 || 
                 terminal.indexOf("E600") != -1 || 
                 terminal.indexOf("E700") != -1 ||
                 terminal.indexOf("E800") != -1);
    }
    
}
