/*
 * Builds an Unlock command, an empty element under ROOT, for the base Request to send.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;

public class UnlockRequest extends Request {

    @Override
    protected Element getRoot() {
        Element root = new Element("ROOT");
        root.addChild(new Element("Unlock"));
        return root;
    }
    
}
