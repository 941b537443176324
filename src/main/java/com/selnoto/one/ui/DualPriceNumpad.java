/*
 * Numpad for entering a price in either cash or card mode, starting in the mode of the checked-out
 * order. A label below the input shows the matching price for the other mode, recomputed through
 * Utilities.calcDualPrice on each input change. The swap button in the modal built by the static
 * getPrice exchanges the two prices, flips the mode and retitles the modal. Callers read either
 * price back through getPrice.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;

public class DualPriceNumpad extends Numpad {
    private final int margin = Utilities.getMargin();
    private final Label otherPriceLabel;
    private final String dpLabelCash;
    private final String dpLabelCard;

    /**
     * True while the input holds the card price, false while it holds the cash price.
     */
    private boolean credit;
    /**
     * Price for the mode not being edited; onChange recomputes it from the input, and swapPrice
     * replaces it with the typed value.
     */
    private long otherPrice;


    public DualPriceNumpad(long currentPrice, long cashPrice, long creditPrice) {
        credit = false;
        otherPriceLabel = new Label();
        dpLabelCash = Configuration.getParam("DP_LABEL_CASH");
        dpLabelCard = Configuration.getParam("DP_LABEL_CARD");

        otherPriceLabel.getAllStyles().setFont(Utilities.font(Configuration.getNumpadFontSize() / 3, "MainBold"));
        otherPriceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        otherPriceLabel.getAllStyles().setMarginTop(margin);
        otherPriceLabel.getAllStyles().setMarginBottom(margin * 2);

        add(KeyLayout.MIDDLE, otherPriceLabel);

        // Enter only closes the enclosing dialog; the values stay on the numpad for getPrice.
        addSubmitAction(Selnoto.getResourceBundle().getString("ENTER").toUpperCase(), "ok", input -> {
            if (getComponentForm() instanceof Dialog) {
                ((Dialog) getComponentForm()).dispose();
            }
        });

        setMin(0);
        setMax(8);
        setFilter(CURRENCY);

        // The hint shows the current mode's stored price, and otherPrice starts as the other
        // mode's. For example, a card order starts with the card price as hint and the cash price
        // below.
        credit = FormManager.getCheckedOutOrder().isPaidCredit();
        otherPrice = (credit ? cashPrice : creditPrice);
        setHint(String.valueOf(credit ? creditPrice : cashPrice));
        updateLabel();
    }

    /**
     * The typed value becomes otherPrice, and the old otherPrice becomes the hint of the cleared
     * input. Example: cash mode with 500 typed and 515 below turns into card mode with hint 515
     * and 500 below.
     */
    private void swapPrice(Modal modal) {
        long temp = getPrice(credit);
        clearAndShowHint(String.valueOf(otherPrice));
        otherPrice = temp;
        credit = !credit;
        updateLabel();
        modal.setText(getTitle());
        revalidate();
    }

    /**
     * Uses the current mode's configured label when set, giving ENTER_PRICE followed by that label
     * in parentheses; otherwise uses the plain cash or card prompt.
     */
    private String getTitle() {
        if ((dpLabelCard != null && !dpLabelCard.isEmpty()) && (credit)
                || (dpLabelCash != null && !dpLabelCash.isEmpty()) && (!credit)){
                return Selnoto.getResourceBundle().getString("ENTER_PRICE") + " (" + (credit ? dpLabelCard : dpLabelCash) + ")";
        }else{
            return Selnoto.getResourceBundle().getString(credit ? "ENTER_CARD_PRICE" : "ENTER_CASH_PRICE");
        }
    }

    /**
     * Describes the other mode: if that mode has a configured label, the MODIFY_PRICE form names
     * it; otherwise the CASH_PRICE or CARD_PRICE resource is used.
     */
    private void updateLabel() {
        if ((dpLabelCard != null && !dpLabelCard.isEmpty() && !credit) || (dpLabelCash != null && !dpLabelCash.isEmpty() && credit)){
            String otherLabel = credit ? dpLabelCash : dpLabelCard;
            otherPriceLabel.setText("(" + Selnoto.getResourceBundle().getString("MODIFY_PRICE") + " (" + otherLabel + "): " + Utilities.formatCurrency(otherPrice) + ")");
        }else{
            otherPriceLabel.setText("(" + Selnoto.getResourceBundle().getString(credit ? "CASH_PRICE" : "CARD_PRICE") + ": " + Utilities.formatCurrency(otherPrice) + ")");
        }
    }

    /**
     * Picks the mode from the checked-out order at call time, not from the numpad's current mode,
     * so after a swap it may return otherPrice.
     */
    public long getPrice() {
        return getPrice(FormManager.getCheckedOutOrder().isPaidCredit());
    }

    /**
     * The current mode's price is the parsed input, or 0 when parsing gives null; the other mode's
     * price is otherPrice.
     */
    public long getPrice(boolean credit) {
        long result = 0l;
        if (credit == this.credit) {
            Long temp = Utilities.parseLong(getInput());
            if (temp != null) {
                result = temp;
            }
        } else {
            result = otherPrice;
        }
        return result;
    }

    /**
     * A null or empty value counts as 0, so clearing the input sets the other price to whatever
     * calcDualPrice gives for 0.
     */
    @Override
    public void onChange(String value) {
        Long currentPrice;
        if (value != null && !value.isEmpty()) {
            currentPrice = Utilities.parseLong(value).longValue();
        }else{
            currentPrice = 0l;
        }
        if (currentPrice != null) {
            otherPrice = Utilities.calcDualPrice(currentPrice, !credit);
        }
        updateLabel();
        revalidate();

    }

    /**
     * The refresh button passes the modal to swapPrice so the title follows the mode; the numpad
     * is returned so prices can be read from it.
     */
    public static DualPriceNumpad getPrice(long currentPrice, long cashPrice, long creditPrice) {
        DualPriceNumpad numpad = new DualPriceNumpad(currentPrice, cashPrice, creditPrice);
        Container contents = BoxLayout.encloseXCenter(numpad);
        Modal modal = new Modal(numpad.getTitle(), contents);
        SelnotoButton swapPrice = new SelnotoButton.Builder().setBgColor(0xffffff)
                .setFontColor(Utilities.FONT_COLOR).setBorderColor(Utilities.FONT_COLOR).setBorderThickness(1)
                .setFont(Utilities.font(Configuration.getLargeFontSize() / 2, "MainBold"))
                .setIcon("refresh").setSquare()
                .addActionListener(evt -> numpad.swapPrice(modal)).build();
        swapPrice.setActiveBgColor(Utilities.FONT_COLOR);
        swapPrice.setActiveFontColor(0xffffff);
        modal.addTopRight(swapPrice);
        modal.show();

        return numpad;
    }

}
