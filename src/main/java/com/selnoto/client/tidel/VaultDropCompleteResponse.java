/*
 * Reads a vault-drop completion reply, taking the name, the register number and whether the chute
 * opened.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class VaultDropCompleteResponse extends Response {

    protected String name = null;
    protected int register = -1;
    protected boolean chuteOpened = false;
    
    public VaultDropCompleteResponse(Element root) {
        super(root);
        if (root != null) {

            name = XmlUtils.getValue(root, "Name").trim();
            // A non-numeric Register makes parseInt throw NumberFormatException.
            register = Integer.parseInt(XmlUtils.getValue(root, "Register").trim());
            // ChuteOpened is true only for the text true, in any case; anything else reads as
            // false.
            chuteOpened = Boolean.parseBoolean(XmlUtils.getValue(root, "ChuteOpened").trim());        
        }
    }

    public String getName() {
        return name;
    }

    public int getRegister() {
        return register;
    }

    public boolean chuteOpened() {
        return chuteOpened;
    }

}
