/*
 * Builds a Lock command carrying a name, a register number and the current local time, which the
 * base Request renders and frames.
 */
package com.selnoto.client.tidel;

import com.codename1.system.NativeLookup;
import com.codename1.xml.Element;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.XmlUtils;

public class LockRequest extends Request {
    /**
     * Shared by all instances; the static block sets its pattern once, before any getRoot call
     * formats a time.
     */
    private static final DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);
    static {
        nativeFormatter.setPattern("yyyy-MM-dd'T'HH:mm:ss");
    }
    protected String name;
    protected int register;
    
    public LockRequest(String name, int register) {
        this.name = name;
        this.register = register;
    }

    @Override
    protected Element getRoot() {
        Element root = new Element("ROOT");
        Element lock = new Element("Lock");
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
        root.addChild(lock);
        // Names longer than 12 characters are cut to their first 12, so a 15-character name sends
        // only 12.
        lock.addChild(XmlUtils.createElement("Name", name.length() > 12 ? name.substring(0, 12) : name));
        // Registers above 99 are sent as 99; smaller values, negatives included, pass through
        // unchanged.
        lock.addChild(XmlUtils.createElement("Register", Integer.toString(register > 99 ? 99 : register)));
        lock.addChild(XmlUtils.createElement("DateTime", nativeFormatter.format(System.currentTimeMillis())));
        return root;
    }
    
}
