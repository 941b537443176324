/*
 * Reads a lock reply, taking SuccessCode always and Text only when the code is Failed.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class LockResponse extends Response {

    protected String successCode = null;
    protected String text = null;

    public LockResponse(Element root) {
        super(root);
        if (root != null) {
            successCode = XmlUtils.getValue(root, "SuccessCode").trim();
            // For any other code, text stays null.
            if (successCode.equals("Failed")) {
                text = XmlUtils.getValue(root, "Text").trim();
            }
        }
    }

    public String getSuccessCode() {
        return successCode;
    }

    public String getText() {
        return text;
    }

    /**
     * Success means exactly Locked; a null root or any other code, Failed included, yields false.
     */
    public boolean isSuccess() {
        return successCode != null && successCode.equals("Locked");
    }
    
}
