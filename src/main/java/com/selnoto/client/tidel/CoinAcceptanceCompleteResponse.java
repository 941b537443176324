/*
 * Parses a finished coin-acceptance reply. It reads a name, a register number, Status,
 * ExtendedStatus, an accepted total per currency, and a denomination-to-coin-count table per
 * currency. It mirrors AcceptanceCompleteResponse, except that it reads the two status fields and
 * builds its tables from CashQuantity elements. Parsing happens once, in the constructor; with a
 * null root the maps stay empty and the scalars keep their defaults of null and -1.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

public class CoinAcceptanceCompleteResponse extends Response {

    protected String name = null;
    protected int register = -1;
    protected String status = null;
    protected String extendedStatus = null;
    protected TreeMap<String, Long> cashAccepted;
    /**
     * Currency code mapped to an inner map of denomination to CoinCount.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> cashQuantity;
    
    public CoinAcceptanceCompleteResponse(Element root) {
        super(root);
        cashAccepted = new TreeMap<String, Long>();
        cashQuantity = new TreeMap<String, TreeMap<Long, Integer>>();
        if (root != null) {
            Vector<Element> cashAcceptedElements = XmlUtils.getChildElements(root, "CashAccepted");
            Vector<Element> CashQuantityElements = XmlUtils.getChildElements(root, "CashQuantity");
            
            name = XmlUtils.getValue(root, "Name").trim();
            register = Integer.parseInt(XmlUtils.getValue(root, "Register").trim());
            // Both status fields are trimmed without a null check, so the reply has to contain
            // them.
            status = XmlUtils.getValue(root, "Status").trim();
            extendedStatus = XmlUtils.getValue(root, "ExtendedStatus").trim();
            
            Enumeration<Element> enm = cashAcceptedElements.elements();
            while (enm.hasMoreElements()) {
                Element el = enm.nextElement();
                // The currency comes from the lowercase currencyCode attribute and the amount from
                // the element's text; a duplicate code keeps the last value.
                cashAccepted.put(el.getAttribute("currencyCode"), Long.parseLong(XmlUtils.getValue(el).trim()));
            }
            
            enm = CashQuantityElements.elements();
            while (enm.hasMoreElements()) {
                Element el = enm.nextElement();
                // Here currencyCode is a child element, not an attribute as it is for CashAccepted
                // above.
                String currencyCode = XmlUtils.getValue(el, "currencyCode").trim();
                // The local is named stack but fills cashQuantity; entries for one code with
                // denominations 25 and 100 become one inner map {25=c1, 100=c2} in ascending
                // order.
                TreeMap<Long, Integer> stack = this.cashQuantity.get(currencyCode);
                if (stack == null) {
                    stack = new TreeMap<Long, Integer>();
                    this.cashQuantity.put(currencyCode, stack);
                }
                // A repeated denomination overwrites the earlier CoinCount.
                stack.put(Long.parseLong(XmlUtils.getValue(el, "Denomination").trim()), Integer.parseInt(XmlUtils.getValue(el, "CoinCount").trim()));
            }
        }
    }

    public String getName() {
        return name;
    }

    public int getRegister() {
        return register;
    }

    public String getStatus() {
        return status;
    }

    public String getExtendedStatus() {
        return extendedStatus;
    }

    public TreeMap<String, Long> getCashAccepted() {
        return cashAccepted;
    }

    public TreeMap<String, TreeMap<Long, Integer>> getCashQuantity() {
        return cashQuantity;
    }

}
