/*
 * Builds the argument-free RequestParameters query under ROOT for the base Request to send.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;

public class ParametersRequest extends Request {
    @Override
    protected Element getRoot() {
        Element root = new Element("ROOT");
        root.addChild(new Element("RequestParameters"));
        return root;
    }
}
