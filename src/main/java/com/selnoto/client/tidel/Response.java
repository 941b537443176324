/*
 * Holds the parsed XML root that each reply subclass reads its fields from; subclasses treat a
 * null root as an empty reply.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;

public class Response {
    protected Element root;
    
    public Response(Element root) {
        this.root = root;
    }

    public Element getRoot() {
        return root;
    }
}
