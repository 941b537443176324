package com.selnoto;

/**
 * <p>SideItem class.</p>
 *
 *
 */
public class SideItem extends Item {

    /**
     * <p>setAdditionPrice.</p>
     *
     * @param additionPrice a long.
     */
    public void setAdditionPrice(long additionPrice) {
        // Marks the item as changed so the new addition price is written out.
        this.additionPrice = additionPrice;
        updated = true;
    }

    /**
     * <p>setAdditionPriceCredit.</p>
     *
     * @param additionPriceCredit a {@link java.lang.Long} object.
     */
    public void setAdditionPriceCredit(Long additionPriceCredit) {
        this.additionPriceCredit = additionPriceCredit;
        updated = true;
    }

}
