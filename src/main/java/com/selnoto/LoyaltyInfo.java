/*
 * An Info whose text form is the localized LOYALTY_REDEMPTION string from the bundle passed to the
 * constructor. The three-argument constructor passes a null announcer.
 */
package com.selnoto;

import com.selnoto.db.Serializable;
import com.selnoto.util.ResourceBundle;

public class LoyaltyInfo extends Info {
    private ResourceBundle resource;

    public LoyaltyInfo(ResourceBundle resource, Serializable serializable, Selection selection) {
        this(resource, serializable, null, selection);
    }

    public LoyaltyInfo(ResourceBundle resource, Serializable serializable, Announcer announcer, Selection selection) {
        super(serializable, announcer, selection);
        this.resource = resource;
    }

    @Override
    public String toString() {
        return resource.getString("LOYALTY_REDEMPTION");
    }
}
