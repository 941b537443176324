/*
 * Builds a StartAcceptor command from four flags fixed at construction, each sent as its own child
 * element. The base Request calls getRoot while rendering, so changing a protected flag before
 * write changes what is sent.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class StartAcceptorRequest extends Request {
    protected boolean incremental;
    protected boolean showStack;
    protected boolean hideDoneButton;
    protected boolean enforceIdleTimeout;
    
    /**
     * The flags are stored exactly as given; nothing is validated here.
     */
    public StartAcceptorRequest(boolean incremental, boolean showStack, boolean hideDoneButton, boolean enforceIdleTimeout) {
        this.incremental = incremental;
        this.showStack = showStack;
        this.hideDoneButton = hideDoneButton;
        this.enforceIdleTimeout = enforceIdleTimeout;
    }

    @Override
    protected Element getRoot() {
        Element root = new Element("ROOT");
        Element startAcceptor = new Element("StartAcceptor");
        root.addChild(startAcceptor);
        // Each flag is written as upper-case text, so true becomes TRUE and false becomes FALSE.
        startAcceptor.addChild(XmlUtils.createElement("Incremental", Boolean.valueOf(incremental).toString().toUpperCase()));
        startAcceptor.addChild(XmlUtils.createElement("ShowStack", Boolean.valueOf(showStack).toString().toUpperCase()));
        startAcceptor.addChild(XmlUtils.createElement("HideDoneButton", Boolean.valueOf(hideDoneButton).toString().toUpperCase()));
        startAcceptor.addChild(XmlUtils.createElement("EnforceIdleTimeout", Boolean.valueOf(enforceIdleTimeout).toString().toUpperCase()));
        return root;
    }
}
