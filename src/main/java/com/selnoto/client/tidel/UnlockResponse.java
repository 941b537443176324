/*
 * Treats any received reply element as a successful unlock; only a null root counts as failure.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;

public class UnlockResponse extends Response {

    public UnlockResponse(Element root) {
        super(root);
    }

    public boolean isSuccess() {
        return root != null;
    }

}
