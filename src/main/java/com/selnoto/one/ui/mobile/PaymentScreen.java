/*
 * Mobile payment screen: the constructor styles the card and amount fields inherited from
 * PaymentAdapter and lays them out in a six-column table. Above the table sits a two-row bar of
 * payment-type buttons, and below it sit two rows of action buttons. The fields are read-only, so
 * each tap opens a Numpad prompt whose callback passes the entered value to adapter setters such
 * as setExpDate, setTendered and modifyAmount. The selected button in the bar's group is what
 * getSelectedPaymentType reads back. paymentTypesMap lets selectPaymentTypeButton find a button
 * from its integer type. The adapter toggles the swipe, split and split-by-seats buttons, which
 * are inserted into or removed from the top button row.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.selnoto.Payment;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PaymentAdapter;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The labels, fields, add and tip buttons, newPaymentInfo and the tip percentages used below are
 * inherited; this class only builds, styles and places them and answers the adapter's selection
 * and button-visibility callbacks.
 */
public class PaymentScreen extends PaymentAdapter {
    
    private final static int disabledColor = Utilities.manipulateColor(0xffffff, 0.8f);
    /**
     * Right-aligned, so labels sit flush against their fields.
     */
    private final TableLayout.Constraint col1 = new TableLayout.Constraint().wp(-1).ha(Component.RIGHT);
    /**
     * Width percentages in the TableLayout: the value column takes 30 percent, and each col3 cell
     * takes 10 percent, so the four trailing columns share 40 percent.
     */
    private final TableLayout.Constraint col2 = new TableLayout.Constraint().wp(30);
    private final TableLayout.Constraint col3 = new TableLayout.Constraint().wp(10);
    /**
     * Key is the button's action parsed as an integer. Non-numeric actions get no entry, and if
     * two buttons share an action, the later one replaces the earlier.
     */
    private final HashMap<Integer, SelnotoButton> paymentTypesMap = new HashMap<Integer, SelnotoButton>();
    private final ButtonBar paymentTypeBar = new ButtonBar();
    /**
     * Starts empty; updateButtonMargins replaces this 1x3 grid with one column per button each
     * time split or split-by-seats is toggled. bottomButtons always holds cancel, force and
     * process.
     */
    private final Container topButtons = new Container(new GridLayout(1, 3));
    private final Container bottomButtons = new Container(new GridLayout(1, 3));
    private final Font font = Utilities.font(Configuration.getFontSize());    
    private final int margin = Utilities.getMargin();
    /**
     * Kept as a single instance so showSwipe can test whether it is already in topButtons before
     * adding or removing it.
     */
    private final SelnotoButton swipe = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("SWIPE_CARD").toUpperCase()).setIcon("credit").setMargin(0, 0, 0, margin).setIconScalar(2).setTextPosition(Component.BOTTOM).addActionListener(e -> {
        swipe();
    }).build();
	/**
	 * Force and Process both call process; only Force passes true. setForceEnabled enables or
	 * disables this button.
	 */
	private SelnotoButton force = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("FORCE").toUpperCase()).setIcon("force").setMargin(0, 0, margin / 2, margin / 2).setTextPosition(Component.BOTTOM).setIconScalar(2).addActionListener(e -> {
        process(true);
    }).build();
    private SelnotoButton process = new SelnotoButton.Builder().setBgColor(0x48c0b9).setText(Selnoto.getResourceBundle().getString("PROCESS").toUpperCase()).setIcon("pay").setMargin(0, 0, margin / 2, 0).setIconScalar(2).setTextPosition(Component.BOTTOM).addActionListener(e -> {
        process(false);
    }).build();
    /**
     * Both split buttons live outside any container until setSplitEnabled or
     * setSplitBySeatsEnabled inserts them into topButtons.
     */
    private SelnotoButton split = new SelnotoButton.Builder().setIcon("split").setMargin(0, 0, 0, 0).setIconScalar(2).setText(Selnoto.getResourceBundle().getString("SPLIT").toUpperCase()).setTextPosition(Component.BOTTOM).addActionListener(e -> {
        split();
    }).build();
    private SelnotoButton splitBySeats = new SelnotoButton.Builder().setIcon("seat").setMargin(0, 0, 0, 0).setIconScalar(2).setText(Selnoto.getResourceBundle().getString("SPLIT_BY_SEATS").toUpperCase()).setTextPosition(Component.BOTTOM).addActionListener(e -> {
        splitBySeats();
    }).build();    
    private SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(e -> {
        cancel();    
    }).setMargin(0, 0, 0, margin / 2).setIconScalar(2).setTextPosition(Component.BOTTOM).build();

    public PaymentScreen() {
        super(new BorderLayout());
        
        // Nesting: centerAll holds the payment-type bar (north), the tinted centerContainer
        // wrapping the field table (center), and both button rows (south).
        Container centerAll = new Container(new BorderLayout());
        Container centerContainer = new Container(new BorderLayout());
        // Every row added below fills exactly six columns once horizontal spans are counted, such
        // as label 1 + field 3 + balance 2, or label 1 + field 1 + two add buttons of span 2.
        Container centerData = new Container(new TableLayout(8, 6));

        setSafeArea(true);
        
        centerContainer.getAllStyles().setBgColor(0xf7f8fa);
        centerContainer.getAllStyles().setBgTransparency(0xff);

        // The table scrolls vertically when the fields do not fit, with the scrollbar hidden.
        centerData.setScrollableY(true);
        centerData.setScrollVisible(false);
        
        // parseBoolean returns false for a missing (null) parameter, so gratuity is hidden unless
        // the store parameter reads "true". Only the visible fields are passed to setSameHeight,
        // so a hidden gratuity field takes no part in the shared height.
        if(!Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"))) {
            gratuityLabel.setHidden(true);
            gratuityField.setHidden(true);
            
            Component.setSameHeight(numberField, expDateField, securityCodeField, tenderedField, amountField, tipField);
        } else {
            Component.setSameHeight(numberField, expDateField, securityCodeField, tenderedField, amountField, gratuityField, tipField);
        }
        
        // Left to right: cancel, force, process.
        bottomButtons.addAll(cancel, force, process);

        tip1.setText("" + tipPercentage1);
        tip2.setText("" + tipPercentage2);
        tip3.setText("" + tipPercentage3);
        
        // Focus and grabbed pointer events let these read-only fields receive the taps that open
        // the Numpad prompts below.
        numberField.setFocusable(true);
        numberField.setGrabsPointerEvents(true);
        numberField.addPointerReleasedListener(numberListener);
        
        expDateField.setFocusable(true);
        expDateField.setGrabsPointerEvents(true);
        expDateField.addPointerReleasedListener(e -> {
            // The stored expiry string is parsed to prefill the pad, with null or empty giving no
            // prefill. Parsing drops leading zeros, so a stored "0125" prefills as 125.
            Long value = (newPaymentInfo.getExpDate() != null && !newPaymentInfo.getExpDate().isEmpty()) ? Long.parseLong(newPaymentInfo.getExpDate()) : null;
            Numpad.getNumber(Selnoto.getResourceBundle().getString("EXP_DATE"), value, 4, 4, (number) -> {
                // Entering a new expiry first clears the card data held by the adapter; the
                // security-code callback below does not.
                clearPaymentCardData();
                setExpDate(number);
            });
        });        
        
        securityCodeField.setFocusable(true);
        securityCodeField.setGrabsPointerEvents(true);
        securityCodeField.addPointerReleasedListener(e -> {
            Long value = (newPaymentInfo.getSecurityCode() != null && !newPaymentInfo.getSecurityCode().isEmpty()) ? Long.parseLong(newPaymentInfo.getSecurityCode()) : null;
            // Same prefill rule as the expiry, but with bounds 0 and 4 instead of 4 and 4.
            Numpad.getNumber(Selnoto.getResourceBundle().getString("SECURITY_CODE"), value, 0, 4, (number) -> {
                setSecurityCode(number);
            });
        });
        
        tenderedField.setFocusable(true);
        tenderedField.setGrabsPointerEvents(true);
        tenderedField.addPointerReleasedListener(e -> {
            Numpad.getAmount(Selnoto.getResourceBundle().getString("TENDERED"), newPaymentInfo.getTendered(), (amount) -> {
                // The Numpad hands back the amount as a string, which is parsed to a long before
                // it reaches the adapter.
                setTendered(Long.parseLong(amount));
            });
        });

        amountField.setFocusable(true);
        amountField.setGrabsPointerEvents(true);
        amountField.addPointerReleasedListener(e -> {
            Numpad.getAmount(Selnoto.getResourceBundle().getString("AMOUNT"), newPaymentInfo.getSubTotal(), (amount) -> {
                // Amount, gratuity and tip all go through modifyAmount, with the field passed
                // along so the adapter can tell which of the three changed.
                modifyAmount(amountField, Long.parseLong(amount));
            });
        });

        gratuityField.setFocusable(true);
        gratuityField.setGrabsPointerEvents(true);
        gratuityField.addPointerReleasedListener(e -> {
            Numpad.getAmount(Selnoto.getResourceBundle().getString("GRATUITY"), newPaymentInfo.getGratuity(), (amount) -> {
                modifyAmount(gratuityField, Long.parseLong(amount));
            });
        });
         
        tipField.setFocusable(true);
        tipField.setGrabsPointerEvents(true);
        tipField.addPointerReleasedListener(e -> {
            Numpad.getAmount(Selnoto.getResourceBundle().getString("TIP"), newPaymentInfo.getTip(), (amount) -> {
                modifyAmount(tipField, Long.parseLong(amount));
            });
        });
        
        // These four entries appear in the security-code dropdown in this order, so an index into
        // the dropdown maps to this list.
        List l = Arrays.asList(
            Selnoto.getResourceBundle().getString("CARD_CONF_VALUE_NOT_PROVIDED"),
            Selnoto.getResourceBundle().getString("CARD_CONF_VALUE_PRESENT"),
            Selnoto.getResourceBundle().getString("CARD_CONF_VALUE_ILLEGIBLE"),
            Selnoto.getResourceBundle().getString("CARD_CONF_VALUE_NOT_ON_CARD")
        );
        
        securityCodeDropdown.setItems(l, null);
        
        // Non-editable, so no on-screen keyboard opens; values arrive only through the Numpad
        // listeners above.
        numberField.setEditable(false);
        expDateField.setEditable(false);
        securityCodeField.setEditable(false);
        tenderedField.setEditable(false);
        amountField.setEditable(false);
        gratuityField.setEditable(false);
        tipField.setEditable(false);
        
        // Disabled labels and fields all get the same opacity, so a disabled row dims as a whole.
        numberLabel.getDisabledStyle().setOpacity(100);
        expDateLabel.getDisabledStyle().setOpacity(100);
        securityCodeLabel.getDisabledStyle().setOpacity(100);
        tenderedLabel.getDisabledStyle().setOpacity(100);
        amountLabel.getDisabledStyle().setOpacity(100);
        gratuityLabel.getDisabledStyle().setOpacity(100);
        tipLabel.getDisabledStyle().setOpacity(100);

        numberField.getDisabledStyle().setOpacity(100);
        expDateField.getDisabledStyle().setOpacity(100);
        securityCodeField.getDisabledStyle().setOpacity(100);
        tenderedField.getDisabledStyle().setOpacity(100);
        amountField.getDisabledStyle().setOpacity(100);
        gratuityField.getDisabledStyle().setOpacity(100);
        tipField.getDisabledStyle().setOpacity(100);
        
        nameLabel.getAllStyles().setFont(font);
        balanceLabel.getAllStyles().setFont(font);
        surchargeLabel.getAllStyles().setFont(font);
        numberLabel.getAllStyles().setFont(font);
        expDateLabel.getAllStyles().setFont(font);
        securityCodeLabel.getAllStyles().setFont(font);
        tenderedLabel.getAllStyles().setFont(font);
        amountLabel.getAllStyles().setFont(font);
        gratuityLabel.getAllStyles().setFont(font);
        tipLabel.getAllStyles().setFont(font);
        
        numberField.setFont(font);
        expDateField.setFont(font);
        securityCodeField.setFont(font);
        tenderedField.setFont(font);
        amountField.setFont(font);
        gratuityField.setFont(font);
        tipField.setFont(font);
        
        // The split notice spans the full last table row, centred, in bold with its own colour.
        splitLabel.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize(), "MainBold"));
        splitLabel.getTextAllStyles().setFgColor(0xd5305a);
        splitLabel.setTextBlockAlign(Component.CENTER);
        
        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        balanceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        numberLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        expDateLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        securityCodeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tenderedLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        numberField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        expDateField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        securityCodeField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tenderedField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        // White field backgrounds stand out against the tinted centerContainer.
        numberField.getAllStyles().setBgColor(0xffffff);
        expDateField.getAllStyles().setBgColor(0xffffff);
        securityCodeField.getAllStyles().setBgColor(0xffffff);
        tenderedField.getAllStyles().setBgColor(0xffffff);
        amountField.getAllStyles().setBgColor(0xffffff);
        gratuityField.getAllStyles().setBgColor(0xffffff);
        tipField.getAllStyles().setBgColor(0xffffff);
        
        // Pixel units make the padding and margins below use the raw pixel value returned by
        // Utilities.getMargin.
        numberField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        expDateField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        securityCodeField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        tenderedField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        amountField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        gratuityField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        tipField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        
        numberField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        expDateField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        securityCodeField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        tenderedField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        amountField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        gratuityField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        tipField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        
        numberField.getAllStyles().setPaddingLeft(margin);
        expDateField.getAllStyles().setPaddingLeft(margin);
        securityCodeField.getAllStyles().setPaddingLeft(margin);
        tenderedField.getAllStyles().setPaddingLeft(margin);
        amountField.getAllStyles().setPaddingLeft(margin);
        gratuityField.getAllStyles().setPaddingLeft(margin);
        tipField.getAllStyles().setPaddingLeft(margin);
        
        // Half a margin on the label's right plus half a margin on each side of the field gives
        // one full margin between a label and its field.
        numberLabel.getAllStyles().setMarginRight(margin / 2);
        expDateLabel.getAllStyles().setMarginRight(margin / 2);
        securityCodeLabel.getAllStyles().setMarginRight(margin / 2);
        tenderedLabel.getAllStyles().setMarginRight(margin / 2);
        amountLabel.getAllStyles().setMarginRight(margin / 2);
        gratuityLabel.getAllStyles().setMarginRight(margin / 2);
        tipLabel.getAllStyles().setMarginRight(margin / 2);
        
        numberField.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        expDateField.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        securityCodeField.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        tenderedField.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        amountField.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        gratuityField.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        tipField.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        
        add1.setFont(font);
        add5.setFont(font);
        add10.setFont(font);
        add20.setFont(font);
        add100.setFont(font);
        nextUp.setFont(font);
        tip1.setFont(font);
        tip2.setFont(font);
        tip3.setFont(font);
        tipOpen.setFont(font);
        
        // Header row of six empty cells fixes the column widths (col1, col2, then four col3);
        // later rows mostly span columns instead of setting widths.
        centerData
            .add(col1, "")
            .add(col2, "")
            .add(col3, "")
            .add(col3, "")
            .add(col3, "")
            .add(col3, "")

            .add(col1, numberLabel)
            .add(new TableLayout.Constraint().hs(3), numberField)
            .add(new TableLayout.Constraint().hs(2), balanceLabel)
            .add(col1, "")
            .add(col2, nameLabel)
            .add(new TableLayout.Constraint().hs(4), surchargeLabel)

            .add(col1, expDateLabel)
            .add(col2, expDateField)
            .add(new TableLayout.Constraint().hs(4), "")
            .add(col1, tenderedLabel)
            .add(col2, tenderedField)
            .add(new TableLayout.Constraint().wp(15).hs(2), add1)
            .add(new TableLayout.Constraint().wp(15).hs(2), add5)

            .add(col1, amountLabel)
            .add(col2, amountField)
            .add(new TableLayout.Constraint().wp(15).hs(2), add10)
            .add(new TableLayout.Constraint().wp(15).hs(2), add20)

            .add(col1, gratuityLabel)
            .add(col2, gratuityField)
            .add(new TableLayout.Constraint().wp(15).hs(2), add100)
            .add(new TableLayout.Constraint().wp(15).hs(2), nextUp)

            .add(col1, tipLabel)
            .add(col2, tipField)
            .add(col3, tip1)
            .add(col3, tip2)
            .add(col3, tip3)
            .add(col3, tipOpen)
            
            .add(col1, securityCodeLabel)
            .add(col2, securityCodeField)
            .add(new TableLayout.Constraint().hs(4), securityCodeDropdown)            
            .add(new TableLayout.Constraint().hs(6),splitLabel);

        // The table keeps two margins of space from the tinted background on every side.
        centerData.getAllStyles().setMargin(margin * 2, margin * 2, margin * 2, margin * 2);
        
        // Each payment type becomes one button in the group. The button's action string is passed
        // to selectPaymentType on click and is also parsed into paymentTypesMap.
        ArrayList<Button> paymentTypes = getPaymentTypes();
        ArrayList<SelnotoButton> groupButtons = new ArrayList<>();
        
        String defaultPaymentType = Manager.getStore().getParam("DEFAULT_PAYMENT_TYPE");
        int fontSize = Configuration.getSystemButtonFontSize();
		SelnotoButton preSelectedButton = null;
        for(Button paymentType : paymentTypes) {
            SelnotoButton paymentTypeButton = new SelnotoButton(fontSize);
            paymentTypeButton.setIconScalar(2);
            paymentTypeButton.setButton(paymentType);
            
            // The lambda captures this loop's paymentType, so each button reports its own action.
            paymentTypeButton.addActionListener( e -> selectPaymentType(paymentType.getAction()));
            paymentTypeButton.setTextPosition(Component.BOTTOM);
            
            groupButtons.add(paymentTypeButton);
            
            try {
                paymentTypesMap.put(Integer.parseInt(paymentType.getAction()), paymentTypeButton);
            } catch (NumberFormatException e) {
                // non-numeric actions are not mapped
            }
            
			// Preselect the configured default only if it is enabled. PAYMENT_CREDIT_AUTH_ONLY is
			// further limited to a zero balance due or an order with no payments yet. The loop does
			// not break, so if two buttons share the default action, the later one wins.
			if(defaultPaymentType != null && defaultPaymentType.equals(paymentType.getAction()) && 
                    !paymentType.isDisabled() && (
                        !defaultPaymentType.equals(Integer.toString(Payment.PAYMENT_CREDIT_AUTH_ONLY)) || 
                        FormManager.getCheckedOutOrder().getBalanceDue() == 0 ||
                        FormManager.getCheckedOutOrder().getPaymentCount() == 0
                    )) {
				
                // Replaced on every match, which is why a later matching button wins.
                preSelectedButton = paymentTypeButton;
            }            
        }
        
        paymentTypeBar.getAllStyles().setMarginBottom(margin);
        
		// Buttons must be set before setGroup so that they join the group and the group's
		// selection calls below have buttons to work on.
		paymentTypeBar.setButtons(groupButtons);
        paymentTypeBar.setGroup();
        // Display width minus the left and right margins of centerAll, so the bar exactly fills
        // that container.
        paymentTypeBar.setFixedWidth(Display.getInstance().getDisplayWidth() - margin * 2);
        paymentTypeBar.setRows(2);

        // Requires at least one payment type: with no preselection, get(0) throws on an empty
        // list. selectPaymentType runs before the group selection, matching the order in
        // selectPaymentTypeButton, so adapter state and the highlighted button agree.
        selectPaymentType(preSelectedButton == null ? paymentTypes.get(0).getAction() : ((Button)preSelectedButton.getSource()).getAction());
        if(preSelectedButton != null) {
			paymentTypeBar.getGroup().setSelected(preSelectedButton);            
        } else {
			paymentTypeBar.getGroup().setSelected(0);            
        }
		// openToComponent is passed whichever button was just selected, the preselected one or the
		// first.
		paymentTypeBar.openToComponent(paymentTypeBar.getGroup().getSelected());
        
        centerContainer.add(BorderLayout.CENTER, centerData);

        centerAll.add(BorderLayout.NORTH, paymentTypeBar);
        centerAll.add(BorderLayout.CENTER, centerContainer);
        centerAll.add(BorderLayout.SOUTH, BoxLayout.encloseY(topButtons, bottomButtons));
        
        // One margin around the whole screen content.
        centerAll.getAllStyles().setMargin(margin, margin, margin, margin);
        
        bottomButtons.getAllStyles().setMarginTop(margin);
        
        add(BorderLayout.CENTER, centerAll);
    }

    @Override
    protected Integer getSelectedPaymentType() {
        SelnotoButton selected = paymentTypeBar.getGroup().getSelected();
        Integer paymentType = null;
        if(selected != null) {
            try {
                paymentType = Integer.parseInt(((Button)selected.getSource()).getAction());
            } catch (NumberFormatException e) {
                // non-numeric action: no payment type
            }
        }
        return paymentType;
    }
    
    @Override
    protected void selectPaymentTypeButton(Integer paymentType) {
        // Precondition: paymentType must be a key in paymentTypesMap, which holds only numeric
        // actions; a missing key gives a null button and getSource then throws.
        SelnotoButton button = paymentTypesMap.get(paymentType);
        
        selectPaymentType(((Button)button.getSource()).getAction());
        paymentTypeBar.getGroup().setSelected(button);
        paymentTypeBar.openToComponent(paymentTypeBar.getGroup().getSelected());
    }
    
	@Override
	protected void setForceEnabled(boolean forceEnabled) {
		// Only enables or disables the button; it stays in bottomButtons either way.
		force.setEnabled(forceEnabled);
	}
    
	@Override
	protected void setSplitEnabled(boolean splitEnabled) {        
        // Checking containment first makes repeated calls with the same flag do nothing to the
        // row.
        boolean added = topButtons.contains(split);
        
        if(splitEnabled && !added) {
            // Index is capped at the current count. With [swipe] present, split goes to index 1,
            // after it; in an empty row it goes to index 0.
            topButtons.addComponent(Math.min(1, topButtons.getComponentCount()), split);
        } else if(!splitEnabled && added) {
            split.remove();
        }
        
        updateButtonMargins();
	}
    
	@Override
	protected void setSplitBySeatsEnabled(boolean splitBySeatsEnabled) {
        boolean added = topButtons.contains(splitBySeats);
        
        if(splitBySeatsEnabled && !added) {
            // Index 2 is capped at the count. [swipe, split] places it at the end, [split] places
            // it at index 1, and an empty row places it at index 0.
            topButtons.addComponent(Math.min(2, topButtons.getComponentCount()), splitBySeats);
        } else if(!splitBySeatsEnabled && added) {
            splitBySeats.remove();
        }
        
        updateButtonMargins();
	}
    
    /**
     * Rebuilds the top row after it changes. The grid gets one column per button so the buttons
     * fill the width, and only a non-empty row gets a top margin, so an empty row adds no gap.
     */
    private void updateButtonMargins() {
        if(topButtons.getComponentCount() > 0) {
            topButtons.getAllStyles().setMarginTop(margin);
            
            topButtons.setLayout(new GridLayout(1, topButtons.getComponentCount()));

            for(int i = 0; i < topButtons.getComponentCount(); i++) {
                Component component = topButtons.getComponentAt(i);

                // Inner edges get half a margin each, so neighbours sit one full margin apart
                // while the outer edges stay flush. With three buttons: first (left 0, right m/2),
                // middle (m/2, m/2), last (m/2, 0).
                if(i < topButtons.getComponentCount() - 1) {
                    component.getAllStyles().setMarginRight(margin / 2);        
                } else {
                    component.getAllStyles().setMarginRight(0);        
                }
                
                if(i == 0) {
                    component.getAllStyles().setMarginLeft(0);                
                } else {
                    component.getAllStyles().setMarginLeft(margin / 2);
                }
            }
        } else {
            topButtons.getAllStyles().setMarginTop(0);
        }
        
        // Re-lays out the row so the new grid and margins take effect at once.
        topButtons.revalidate();
    }

	@Override
	protected void showSwipe(boolean show) {
        boolean added = topButtons.contains(swipe);
        
        if(show && !added) {
            // Math.min(0, count) is 0 for any non-negative count, so swipe is always inserted as
            // the first button in the row.
            topButtons.addComponent(Math.min(0, topButtons.getComponentCount()), swipe);
        } else if(!show && added) {
            swipe.remove();
        }
	}
    
    @Override
    protected void updateOrder(Order order) {
    }
}
