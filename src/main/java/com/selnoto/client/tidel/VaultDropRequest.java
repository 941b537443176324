/*
 * Builds a VaultDrop command that describes the media type, item count and value in cents, with an
 * optional envelope number.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class VaultDropRequest extends Request {

    /**
     * Media-type values for the constructor; mediaType itself is a plain string and is sent as
     * given.
     */
    public static final String CASH = "Cash";
    public static final String CHECK = "Check";
    public static final String FOOD_STAMPS = "FoodStamps";

    protected String mediaType;
    protected int mediaCount;
    protected long valueInCents;
    /**
     * -1 marks that there is no envelope, and it is the default for the three-argument
     * constructor.
     */
    protected int envelopeNumber = -1;
    
    public VaultDropRequest(String mediaType, int mediaCount, long valueInCents) {
        this.mediaType = mediaType;
        this.mediaCount = mediaCount;
        this.valueInCents = valueInCents;
    }
    
    public VaultDropRequest(String mediaType, int mediaCount, long valueInCents, int envelopeNumber) {
        this(mediaType, mediaCount, valueInCents);
        this.envelopeNumber = envelopeNumber;
    }

    @Override
    protected Element getRoot() {
        Element root = new Element("ROOT");
        Element vaultDrop = new Element("VaultDrop");
        root.addChild(vaultDrop);
        vaultDrop.addChild(XmlUtils.createElement("MediaType", mediaType));
        vaultDrop.addChild(XmlUtils.createElement("MediaCount", Integer.toString(mediaCount)));
        vaultDrop.addChild(XmlUtils.createElement("ValueInCents", Long.toString(valueInCents)));
        // Because -1 is the marker, an envelope number of -1 is never sent; VaultDropRequest(CASH,
        // 3, 2500) yields MediaType Cash, MediaCount 3, ValueInCents 2500 and no EnvelopeNumber.
        if (envelopeNumber != -1) {
            vaultDrop.addChild(XmlUtils.createElement("EnvelopeNumber", Integer.toString(envelopeNumber)));
        }
        return root;
    }
    
}
