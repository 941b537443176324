/*
 * Builds a StartCoinAcceptor command that carries a single HideDoneButton flag.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class StartCoinAcceptorRequest extends Request {
    protected boolean hideDoneButton;
    
    public StartCoinAcceptorRequest(boolean hideDoneButton) {
        this.hideDoneButton = hideDoneButton;
    }

    @Override
    protected Element getRoot() {
        Element root = new Element("ROOT");
        Element startCoinAcceptor = new Element("StartCoinAcceptor");
        root.addChild(startCoinAcceptor);
        // The flag is sent upper-case, as TRUE or FALSE, matching StartAcceptorRequest.
        startCoinAcceptor.addChild(XmlUtils.createElement("HideDoneButton", Boolean.valueOf(hideDoneButton).toString().toUpperCase()));
        return root;
    }
}
