/*
 * Reads a generic command reply, taking CommandStatus, Text and an optional ExtendedStatus from
 * the root element.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class CommandResponse extends Response {

    protected String commandStatus = null;
    protected String text = null;
    protected String extendedStatus = null;
    
    public CommandResponse(Element root) {
        super(root);
        if (root != null) {
            commandStatus = XmlUtils.getValue(root, "CommandStatus").trim();
            text = XmlUtils.getValue(root, "Text").trim();
            // Only ExtendedStatus is null-checked, so it may be absent and then stays null; the
            // other two are trimmed directly.
            String v = XmlUtils.getValue(root, "ExtendedStatus");
            extendedStatus = v != null ? v.trim() : v;
        }
    }

    public String getCommandStatus() {
        return commandStatus;
    }

    public String getText() {
        return text;
    }

    public String getExtendedStatus() {
        return extendedStatus;
    }
    
}
