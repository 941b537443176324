/*
 * Builds and shows a modal form that records an interim deposit from a cash drawer. show fetches a
 * menu map from the web service, lets the user pick a safe when the menu asks for one, and fetches
 * the menu again for that safe before opening the form. The form collects an amount, a currency
 * and a note. Depending on the menu, the amount is either typed in or produced by a denomination
 * breakdown dialog. The breakdown and its currency are shared between the amount listener and
 * submit, and the form closes only when the service returns a successful Status.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class InterimDeposit extends Container {

    /**
     * Breakdown returned by the last submitted breakdown dialog; it stays null when the amount is
     * typed directly.
     */
    private TreeMap<Long, Integer> cashBreakDown;
    /**
     * Currency that cashBreakDown was captured in, compared with the dropdown so a breakdown is
     * not posted under a different currency.
     */
    private String cashBreakDownCurrency;

    private final int margin = Utilities.getMargin();
    private final CashDrawer cashDrawer;
    private final SelnotoButton okButton;

    /**
     * Both rows share these constraints so the label column (20%) and input column (80%) line up.
     */
    private final TableLayout.Constraint leftConstraint = new TableLayout.Constraint().wp(20);
    private final TableLayout.Constraint rightConstraint = new TableLayout.Constraint().wp(80);
    private final SelnotoInput amountInput = new SelnotoInput();
    private final Dropdown dropdown = new Dropdown(
            Selnoto.getResourceBundle().getString("CASH"),
            Selnoto.getResourceBundle().getString("CODE"),
            new ArrayList());
    private final Long safeId;

    /**
     * Expects map to hold a currencyCodes TreeSet and optionally currencyCode and
     * promptForBreakDown; safeId is null when no safe was chosen.
     */
    private InterimDeposit(final CashDrawer cashDrawer, Map map, Long safeId) {
        super(new BorderLayout());

        Font font = com.selnoto.one.ui.Utilities.font(Configuration.getFontSize());
        Label amountLabel = new Label(Selnoto.getResourceBundle().getString("AMOUNT") + ": ");
        Label noteLabel = new Label(Selnoto.getResourceBundle().getString("NOTE") + ": ");
        SelnotoInput noteInput = new SelnotoInput(0, "", Selnoto.getResourceBundle().getString("NOTE"), 0, 50);
        Container center = new Container(new TableLayout(1, 2));
        center.add(leftConstraint, amountLabel);
        center.add(rightConstraint, BorderLayout.centerEastWest(amountInput, dropdown, null));

        Container north = new Container(new TableLayout(1, 2));
        north.add(leftConstraint, noteLabel);
        north.add(rightConstraint, noteInput);

        Container south = new Container(BoxLayout.xCenter());
        // The TreeSet gives the dropdown its currency codes in sorted order.
        ArrayList currencyCodes = new ArrayList<>((TreeSet)map.get("currencyCodes"));
        okButton = SelnotoButton.Builder.ok().addActionListener(e -> submit(noteInput.getText())).build();
        SelnotoButton cancelButton = SelnotoButton.Builder.cancel().addActionListener(e -> com.selnoto.one.ui.Utilities.close(InterimDeposit.this)).build();

        amountLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        noteLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFont(font);
        noteLabel.getAllStyles().setFont(font);
        south.getAllStyles().setMarginTop(margin/2);
        dropdown.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);

        noteInput.setShiftFirstLetter();
        // Stays disabled until a positive amount exists, in either input mode.
        okButton.setEnabled(false);
        dropdown.setItems(currencyCodes, null);
        dropdown.setSelected(map.get("currencyCode"));
        // Only the presence of the key matters, not its value; it switches the amount field from
        // typing to the breakdown dialog.
        if (map.get("promptForBreakDown") != null) {
            amountInput.setFocusable(true);
            amountInput.setGrabsPointerEvents(true);
            amountInput.addPointerReleasedListener(ev-> {
                String currencyCode = dropdown.getSelectedString();
                CurrencyDenominations currencyDenominations = Utilities.getCurrencyDenominations(currencyCode);
                String description = Selnoto.getResourceBundle().getString("CASH") + " (" + dropdown.getSelectedString() + ")";
                CashInOut cashInOut = new CashInOut(currencyDenominations, null, true, false);
                // The previous breakdown is passed in, so reopening the entry starts from what was
                // last submitted for the same currency.
                cashInOut.setBreakdown(breakdownMatches(currencyCode) ? cashBreakDown : null);
                Modal modal = new Modal(description, cashInOut);
                modal.show(50, true);
                // The result is read right after show returns; a cancelled dialog leaves the
                // amount and breakdown as they were.
                if (cashInOut.isSubmitted() && cashInOut.getCashInOutInfo() != null) {
                    CashInOut.CashInOutInfo info = cashInOut.getCashInOutInfo();
                    cashBreakDown = info.getBreakdown();
                    cashBreakDownCurrency = currencyCode;
                    amountInput.setAmount(info.getTotal());
                    // A breakdown totalling zero keeps OK disabled.
                    okButton.setEnabled(info.getTotal() > 0L);
                }
            });
        } else {
            amountInput.setInputConstraint(TextArea.DECIMAL);
            amountInput.setName(Selnoto.getResourceBundle().getString("CASH"));
            // Re-checks on every edit, so clearing the field to zero disables OK again.
            amountInput.addDataChangedListener((type, index) -> {
                okButton.setEnabled(amountInput.getAmount() > 0L);
            });
        }
        setSameSize(okButton, cancelButton);

        south.addAll(cancelButton, okButton);
        add(BorderLayout.CENTER, center);
        add(BorderLayout.SOUTH, BoxLayout.encloseY(north, south));

        // Starting at zero matches the disabled OK button.
        amountInput.setAmount(0L);
        this.cashDrawer = cashDrawer;
        this.safeId = safeId;
    }

    /**
     * Accepts the map either directly or wrapped in a Status; any other response or an exception
     * gives null, which show treats as nothing to display.
     */
    private static Map getInterimDepositMenu(String wsPath) {
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest(wsPath).getMappable();
            if (mappable instanceof MappableMap) {
                return ((MappableMap) mappable).getMap();
            } else if (mappable instanceof Status) {
                mappable = ((Status) mappable).getStatus();
                if (mappable instanceof MappableMap) {
                    return ((MappableMap) mappable).getMap();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return null;
    }

    private boolean breakdownMatches(String code) {
        // Null-safe comparison in which a null code matches only a null stored currency.
        return code == null ? cashBreakDownCurrency == null : code.equals(cashBreakDownCurrency);
    }

    /**
     * If the currency was changed after a breakdown was captured, the amount is reset and nothing
     * is posted. For example, a breakdown taken in one currency followed by switching the dropdown
     * to another makes OK clear the amount to 0 and disable itself, so the breakdown must be
     * entered again.
     */
    private void submit(String note) {
        if (cashBreakDown != null && !breakdownMatches(dropdown.getSelectedString())) {
            cashBreakDown = null;
            amountInput.setAmount(0L);
            okButton.setEnabled(false);
            return;
        }
        interimDeposit(amountInput.getAmount(), note, cashBreakDown);
    }

    private void interimDeposit(Long amount, String note, TreeMap<Long, Integer> cashBreakDown) {
        try {
            com.selnoto.touchscreen.ui.PettyCash pettyCash = new com.selnoto.touchscreen.ui.PettyCash();
            pettyCash.setCashDrawer(cashDrawer.getId());
            // The deposit is posted as a negative petty cash amount, so entering 2500 sends -2500.
            pettyCash.setAmount(-amount);
            pettyCash.setNote(note);
            pettyCash.setInterimDeposit(true);
            pettyCash.setCashBreakDown(cashBreakDown);
            pettyCash.setCurrencyCode(dropdown.getSelectedString());
            String wsPath = "/ui/cashInOut/pettyCash";
            // With a chosen safe, its id is appended, for example /ui/cashInOut/pettyCash/7.
            if (safeId != null) {
                wsPath += "/" + safeId;
            }

            Mappable mappable = FormManager.WSSERVICE.postRequest(wsPath, new Mappable[]{pettyCash}).getMappable();
            // A non-Status reply or a failed Status leaves the form open, and exceptions are only
            // logged.
            if (mappable instanceof Status) {
                if (((Status) mappable).isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }

    }

    /**
     * When the menu offers safes, the user picks one and the menu is fetched again for that safe.
     * The form opens only if that second menu no longer asks for a safe. Cancelling the pick or
     * getting a null menu opens nothing.
     */
    public static void show(CashDrawer cashDrawer) {
        Map menu = getInterimDepositMenu( "/ui/cashInOut/interimDepositMenu");
        if (menu != null) {
            if (menu.get("promptForSafe") != null) {
                ArrayList safes = (ArrayList)menu.get("promptForSafe");
                SerializableAdapter safe = Dropdown.pickOne(Selnoto.getResourceBundle().getString("SAFES"), safes);
                if (safe != null) {
                    menu = getInterimDepositMenu("/ui/cashInOut/interimDepositMenu/" + safe.getId());
                    if (menu != null && menu.get("promptForSafe") == null) {
                        new Modal(Selnoto.getResourceBundle().getString("INTERIM_DEPOSIT") + ": " + safe.getName(), new InterimDeposit(cashDrawer, menu, safe.getId())).show();
                    }
                }
            } else {
                new Modal(Selnoto.getResourceBundle().getString("INTERIM_DEPOSIT"), new InterimDeposit(cashDrawer, menu, null)).show();
            }
        }

    }

}
