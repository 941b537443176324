/*
 * Parses a finished acceptance reply from an XML element. It reads a name and a register number, a
 * status per acceptor index, an accepted total per currency, and a denomination-to-note-count
 * table per currency. All parsing runs once, in the constructor, and the getters hand back the
 * live maps, which callers therefore share. With a null root the maps stay empty, name stays null
 * and register stays -1.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

public class AcceptanceCompleteResponse extends Response {

    protected String name = null;
    protected int register = -1;
    /**
     * Acceptor index mapped to its Status text, kept in ascending index order.
     */
    protected TreeMap<Integer, String> billAcceptorStatus;
    protected TreeMap<String, Long> cashAccepted;
    /**
     * Currency code mapped to an inner map of denomination to NoteCount.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> stack;
    
    public AcceptanceCompleteResponse(Element root) {
        super(root);
        billAcceptorStatus = new TreeMap<Integer, String>();
        cashAccepted = new TreeMap<String, Long>();
        stack = new TreeMap<String, TreeMap<Long, Integer>>();
        if (root != null) {
            Vector<Element> billAcceptorStatusElements = XmlUtils.getChildElements(root, "BillAcceptorStatus");
            Vector<Element> cashAcceptedElements = XmlUtils.getChildElements(root, "CashAccepted");
            Vector<Element> stackElements = XmlUtils.getChildElements(root, "Stack");
            
            // These values are trimmed with no null guard, unlike ExtendedStatus in
            // CommandResponse, and a non-numeric Register makes parseInt throw
            // NumberFormatException.
            name = XmlUtils.getValue(root, "Name").trim();
            register = Integer.parseInt(XmlUtils.getValue(root, "Register").trim());
            
            Enumeration<Element> enm = billAcceptorStatusElements.elements();
            while (enm.hasMoreElements()) {
                Element el = enm.nextElement();
                // A repeated Index overwrites the earlier status.
                billAcceptorStatus.put(Integer.parseInt(XmlUtils.getValue(el, "Index").trim()), XmlUtils.getValue(el, "Status").trim());
            }
            
            enm = cashAcceptedElements.elements();
            while (enm.hasMoreElements()) {
                Element el = enm.nextElement();
                // The currency comes from the CurrencyCode attribute, with a capital C here but
                // lowercase in the other replies, and the amount is the element's own text; a
                // repeated code keeps only the last amount.
                cashAccepted.put(el.getAttribute("CurrencyCode"), Long.parseLong(XmlUtils.getValue(el).trim()));
            }

            enm = stackElements.elements();
            while (enm.hasMoreElements()) {
                Element el = enm.nextElement();
                String currencyCode = XmlUtils.getValue(el, "CurrencyCode").trim();
                // The local stack shadows the field, so the field is reached through this.stack;
                // two Stack entries for the same code with denominations 100 and 500 end up in one
                // inner map {100=n1, 500=n2}.
                TreeMap<Long, Integer> stack = this.stack.get(currencyCode);
                if (stack == null) {
                    stack = new TreeMap<Long, Integer>();
                    this.stack.put(currencyCode, stack);
                }
                // A repeated denomination within one currency replaces the earlier NoteCount
                // rather than adding to it.
                stack.put(Long.parseLong(XmlUtils.getValue(el, "Denomination").trim()), Integer.parseInt(XmlUtils.getValue(el, "NoteCount").trim()));
            }
        }
    }

    public String getName() {
        return name;
    }

    public int getRegister() {
        return register;
    }

    public TreeMap<Integer, String> getBillAcceptorStatus() {
        return billAcceptorStatus;
    }

    public TreeMap<String, Long> getCashAccepted() {
        return cashAccepted;
    }

    public TreeMap<String, TreeMap<Long, Integer>> getStack() {
        return stack;
    }    
}
