/*
 * Reads three hardware capability flags from a parameters reply; each flag defaults to false when
 * the root is null.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class ParametersResponse extends Response {
    protected boolean hasBillAcceptorSolenoid = false;
    protected boolean hasCoinAcceptor = false;
    protected boolean hasDropChute = false;

    public ParametersResponse(Element root) {
        super(root);
        if (root != null) {
            // Boolean.parseBoolean ignores case and returns false for any text but true, so TRUE
            // counts as true while 1 or yes count as false; the values are trimmed with no null
            // guard.
            hasBillAcceptorSolenoid = Boolean.parseBoolean(XmlUtils.getValue(root, "HasBillAcceptorSolenoid").trim());
            hasCoinAcceptor = Boolean.parseBoolean(XmlUtils.getValue(root, "HasCoinAcceptor").trim());
            hasDropChute = Boolean.parseBoolean(XmlUtils.getValue(root, "HasDropChute").trim());
        }
    }

    public boolean hasBillAcceptorSolenoid() {
        return hasBillAcceptorSolenoid;
    }

    public boolean hasCoinAcceptor() {
        return hasCoinAcceptor;
    }

    public boolean hasDropChute() {
        return hasDropChute;
    }
}
