/*
 * Declares the single native call that opens the cash drawer.
 */
package com.selnoto.one.pax;

import com.codename1.system.NativeInterface;

public interface CashDrawer extends NativeInterface {
    boolean openDrawer();
}
