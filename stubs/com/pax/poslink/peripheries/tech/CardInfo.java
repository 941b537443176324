// Stand-in for the PAX POSLink SDK's CardInfo (com.pax.poslink.peripheries.tech.CardInfo).
package com.pax.poslink.peripheries.tech;

public class CardInfo {
    private int techs;

    public boolean hasTech(int tech) {
        return (techs & tech) != 0;
    }
}
