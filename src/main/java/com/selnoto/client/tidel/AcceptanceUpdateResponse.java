/*
 * Parses an incremental acceptance update into a currency-to-amount map holding one CashAccepted
 * entry, or no entries when the root is null.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

import java.util.TreeMap;

public class AcceptanceUpdateResponse extends Response {
    protected TreeMap<String, Long> cashAccepted;

    public AcceptanceUpdateResponse(Element root) {
        super(root);
        cashAccepted = new TreeMap<String, Long>();
        if (root != null) {
            Element el = XmlUtils.getElement(root, "CashAccepted");
            // The attribute name is lowercase currencyCode here, unlike
            // AcceptanceCompleteResponse.
            cashAccepted.put(el.getAttribute("currencyCode"), Long.parseLong(XmlUtils.getValue(el).trim()));
        }
    }

    public TreeMap<String, Long> getCashAccepted() {
        return cashAccepted;
    }
}
