/*
 * Collects optional transaction amounts and writes them as an Amount XML element, formatting each
 * number through Formatter.formatAmount. Callers fill it with the setters and then call
 * writeElement.
 */
package com.selnoto.terminal.datacap.dcdirect;

import com.codename1.xml.Element;
import com.selnoto.util.Formatter;
import com.selnoto.util.XmlUtils;

public class Amount {
    private Long purchase;
    private Long tax;
    private Long cashBack;
    private Long gratuity;
    private String gratuitySuggestions;

    /**
     * A child is added only for each field that is set, so with every field null the result is an
     * empty Amount element. Children appear in the order of the if blocks: Purchase, Tax,
     * CashBack, then the gratuity children.
     */
    public Element writeElement() {
        Element element = new Element("Amount");
        if(purchase != null) {
            XmlUtils.addChildElement(element, "Purchase", Formatter.formatAmount(purchase, false));
        }
        if(tax != null) {
            XmlUtils.addChildElement(element, "Tax", Formatter.formatAmount(tax, false));
        }
        if(cashBack != null) {
            XmlUtils.addChildElement(element, "CashBack", Formatter.formatAmount(cashBack, false));
        }
        // An explicit gratuity wins. Suggestions are written only when no gratuity is set, and
        // then Gratuity carries the literal SuggestivePrompt next to a GratuitySuggestions child.
        if(gratuity != null) {
            XmlUtils.addChildElement(element, "Gratuity", Formatter.formatAmount(gratuity, false));
        } else if(gratuitySuggestions != null) {
            XmlUtils.addChildElement(element, "Gratuity", "SuggestivePrompt");
            XmlUtils.addChildElement(element, "GratuitySuggestions", getGratuitySuggestions());
        }
        return element;
    }

    public Long getPurchase() {
        return purchase;
    }

    public void setPurchase(Long purchase) {
        this.purchase = purchase;
    }

    public Long getTax() {
        return tax;
    }

    public void setTax(Long tax) {
        this.tax = tax;
    }

    public Long getCashBack() {
        return cashBack;
    }

    public void setCashBack(Long cashBack) {
        this.cashBack = cashBack;
    }

    public Long getGratuity() {
        return gratuity;
    }

    public void setGratuity(Long gratuity) {
        this.gratuity = gratuity;
    }

    public String getGratuitySuggestions() {
        return gratuitySuggestions;
    }

    public void setGratuitySuggestions(String gratuitySuggestions) {
        this.gratuitySuggestions = gratuitySuggestions;
    }
}
