/*
 * Shows a cash-drawer counting screen with one row per currency denomination, where the user sets
 * a count through a numpad or add and subtract buttons. Each change to a row's count recomputes
 * that row's line total and the grand total from the totals map. The static show method opens the
 * screen in a modal. After modal.show returns, it builds a result only if OK or postpone was
 * pressed. setBreakdown and getCashInOutInfo match textFields to
 * cashDenomination.getDenominations() by index, so both lists must stay in the same order.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.TextField;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class CashInOut extends Container {
    /**
     * Upper limit applied by the numpad, add and subtract handlers; it fits within the five digits
     * those numpads allow.
     */
    private static final int MAX_COUNT = 32767;

    private final int margin = Utilities.getMargin();
    private Resources res = Resources.getGlobalResources();
    private Container table = new Container(new BoxLayout(BoxLayout.Y_AXIS), "WhiteBox");
    /**
     * One shared 20% width constraint is used for the five columns of every row, the legend and
     * the total line, so their columns line up.
     */
    private TableLayout.Constraint constraint = new TableLayout.Constraint().wp(20);
    private ArrayList<TextField> textFields = new ArrayList<>();
    private long totalAmount = 0;
    private boolean submitted = false;
    private boolean postpone = false;

    /**
     * Maps a denomination amount to its current line total; two denominations with the same amount
     * would share one entry.
     */
    private HashMap<Long, Long> totals = new HashMap<>();
    private ResourceBundle resource = ResourceBundle.getInstance();
    private SelnotoLabel totalLabel = new SelnotoLabel(com.selnoto.util.Formatter.formatCurrency(totalAmount));
    private SelnotoButton clearButton;
    private CurrencyDenominations cashDenomination;
    /**
     * Starting value handed in by the caller, where null means none yet; getCashInOutInfo advances
     * it.
     */
    private Integer count;
    private SelnotoButton cancelButton;

    /**
     * cashIn picks the title of the clear confirmation and, like noPostpone, hides the postpone
     * button.
     */
    public CashInOut(CurrencyDenominations cashDenomination, Integer count, boolean cashIn, boolean noPostpone) {
        this.cashDenomination = cashDenomination;
        this.count = count;
        setLayout(new BorderLayout());
        table.setScrollableY(true);
        table.getAllStyles().setPadding(margin, margin, margin, margin);
        cancelButton = new SelnotoButton.Builder().cancel().build();
        cancelButton.addActionListener(e -> Utilities.close(CashInOut.this));
        clearButton = new SelnotoButton.Builder().setText(resource.getString("CLEAR").toUpperCase()).build();

        // Starts disabled because every field starts at "0"; enableClear re-evaluates it after
        // each count change, and setBreakdown enables it.
        clearButton.setEnabled(false);
        clearButton.addActionListener(e -> {
            if(Options.yesNo(resource.getString(cashIn ? "CASH_IN" : "CASH_OUT"), resource.getString("CASH_IN_OUT_DIALOG_CLEAR_CONFIRM"))){
                clear();
            }
        });

        SelnotoButton postpone = new SelnotoButton.Builder().setText(resource.getString("POSTPONE").toUpperCase()).build();

        postpone.addActionListener(e -> ok(true));

        SelnotoButton ok = new SelnotoButton.Builder().ok().build();
        ok.addActionListener(e -> ok(false));
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancelButton, clearButton, postpone, ok));
        setSameSize(ok, clearButton, postpone, cancelButton);

        // The postpone button stays only for cash out, when the caller allows it and the current
        // user holds the postpone permission.
        if(noPostpone || cashIn || !Manager.getUser().isGranted("CASH_OUT_CASH_DRAWER_POSTPONE")){
            postpone.remove();
        }

        // Rows are added in denomination order, which fixes the index pairing with textFields.
        for (CurrencyDenominations.Denomination currencyDenomination : cashDenomination.getDenominations()) {
            addRow(currencyDenomination.getAmount(), cashDenomination.getName() + "_" + currencyDenomination.getIcon());
        }

        // The legend puts a dark strip in the fifth column, above the line totals.
        Container legend = new Container(new TableLayout(1, 5));
        Container img = new Container(new BorderLayout());
        img.getAllStyles().setBgColor(0x425065);
        img.getAllStyles().setBgTransparency(255);
        img.getAllStyles().setPadding(margin / 4, margin / 4, 0, 0);
        img.getAllStyles().setMargin(margin, margin, 50, 0);

        legend.add(constraint, new Label())
                .add(constraint, new Label())
                .add(constraint, new Label())
                .add(constraint, new Label())
                .add(constraint, img);
        table.add(legend);

        totalLabel.getAllStyles().setAlignment(Component.RIGHT);
        Container totalAmounts = new Container(new TableLayout(1, 5));
        totalAmounts.getAllStyles().setPadding(margin * 2, 0, 0, 0);

        totalAmounts.add(constraint, new SelnotoLabel(Selnoto.getResourceBundle().getString("TOTAL")))
                .add(constraint, new Label())
                .add(constraint, new Label())
                .add(constraint, new Label())
                .add(constraint, totalLabel);

        table.add(totalAmounts);
    }

    /**
     * Resets each count text to "0"; it does not update totals or totalLabel itself.
     */
    public void clear(){
        for(TextField tf : textFields){
            tf.setText("0");
        }
    }

    /**
     * Builds one five-column row: count field, add/subtract buttons, unit price, icon and line
     * total. Any exception is logged and the row is not added, since textFields.add runs last.
     */
    private void addRow(long amount, String icon) {
        try{
            Container amounts = new Container(new TableLayout(1, 5));
            SelnotoLabel price = new SelnotoLabel(com.selnoto.util.Formatter.formatCurrency(amount));
            // The image key is the denomination set name, an underscore and the denomination's
            // icon, scaled to twice the configured font size.
            Label img = new Label("", res.getImage(icon).scaledHeight(Utilities.ptToPixel(Configuration.getFontSize() * 2f)));
            amounts.getAllStyles().setPadding(margin / 2, margin / 2, 0, 0);
            amounts.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            price.getAllStyles().setAlignment(Component.RIGHT);
            img.getAllStyles().setAlignment(Component.RIGHT);
            SelnotoLabel lineTotal = new SelnotoLabel(com.selnoto.util.Formatter.formatCurrency(0));
            lineTotal.getAllStyles().setAlignment(Component.RIGHT);
            // Seeds this amount with zero so the grand total covers every row from the start.
            totals.put(amount, new Long(0));
            SelnotoInput input = new SelnotoInput();
            input.setName("FIELD_" + amount);
            // The field cannot be typed into; a pointer release opens a numpad instead, prefilled
            // with the current count as a hint.
            input.setEditable(false);
            input.setFocusable(true);
            input.setGrabsPointerEvents(true);
            input.addPointerReleasedListener(e -> {
                Numpad numpad = new Numpad();
                numpad.setHint(input.getText());
                numpad.setMax(5);
                String value = Numpad.getNumberStr("", numpad);
                if (value != null && !value.isEmpty()) {
                    // A null or empty numpad result leaves the count unchanged; an entry of 99999
                    // is stored as 32767.
                    input.setText(Long.parseLong(value) > MAX_COUNT ? Long.toString(MAX_COUNT) : value);
                }
            });
            input.setText("0");
            input.addDataChangedListener((type, i) -> {
                try {
                    // Empty text counts as zero; for example, a count of "3" on an amount of 500
                    // gives a line total of 1500. A parse failure is caught and logged below.
                    long p = Integer.parseInt(input.getText().equals("") ? "0" : input.getText()) * amount;
                    lineTotal.setText(com.selnoto.util.Formatter.formatCurrency(p));
                    totals.put(amount, p);

                    long sum = 0;
                    // The grand total is recomputed from every row's stored line total rather than
                    // adjusted by a difference.
                    for (Iterator<Long> it = totals.values().iterator(); it.hasNext(); ) {
                        sum += it.next();
                    }

                    totalLabel.setText(com.selnoto.util.Formatter.formatCurrency(sum));
                    enableClear();
                }catch (Exception ex){
                    Log.e(ex);
                }
            });

            SelnotoButton add = new SelnotoButton.Builder().setIcon("add").setBgColor(0x48C0B9).build();
            add.setName("ADD_" + amount);
            add.addActionListener(e -> {
                // Adds the entered quantity to the current count: 10 plus 5 gives 15, capped at
                // MAX_COUNT.
                Numpad.getNumber(" + ", null, null, 5, val -> {
                    int qtd = Integer.parseInt(val.equals("") ? "0" : val);
                    int total = Integer.parseInt(!input.getText().equals("") ? input.getText() : "0") + qtd;
                    input.setText(String.valueOf(total > MAX_COUNT ? MAX_COUNT : total));
                });
            });
            SelnotoButton sub = new SelnotoButton.Builder().setIcon("subtract").setBgColor(0xD5305A).build();
            sub.setName("SUBTRACT_" + amount);
            sub.addActionListener(e -> {
                Numpad.getNumber(" - ", null, null, 5, val -> {
                    int qtd = Integer.parseInt(val.equals("") ? "0" : val);
                    int total = Integer.parseInt(!input.getText().equals("") ? input.getText() : "0") - qtd;
                    // Subtraction floors at zero, so 3 minus 5 stores 0.
                    total = Math.max(total, 0);
                    input.setText(String.valueOf(total > MAX_COUNT ? MAX_COUNT : total));
                });
            });

            Container inputs = BoxLayout.encloseX(add, sub);

            amounts.add(constraint, input)
                    .add(constraint, inputs)
                    .add(constraint, price)
                    .add(constraint, img)
                    .add(constraint, lineTotal);
            table.add(amounts);
            textFields.add(input);
        }catch (Exception e){
            Log.e(e);
        }

    }

    /**
     * Enables clear as soon as any field holds a nonzero count, stopping at the first one found.
     */
    private void enableClear(){
        boolean enable = false;
        for(TextField tf : textFields){
            int value = Integer.parseInt(tf.getText());
            if(value != 0){
                enable = true;
                break;
            }
        }
        clearButton.setEnabled(enable);
    }

    /**
     * Records that the screen was submitted and in which mode before closing, so show and
     * isPostponed can read them afterwards.
     */
    private void ok(boolean postpone){
        submitted = true;
        this.postpone = postpone;
        Utilities.close(CashInOut.this);
    }

    public boolean isPostponed(){
        return postpone;
    }

    /**
     * Copies counts from a breakdown keyed by denomination amount into the matching fields and
     * rebuilds the grand total. Denominations absent from the map keep their current text. A null
     * or empty map changes nothing.
     */
    public void setBreakdown(TreeMap<Long, Integer> breakdown) {
        if(breakdown != null && !breakdown.isEmpty()) {
            long sum = 0;
            for (int i = 0; i < cashDenomination.getDenominations().size(); i++) {
                CurrencyDenominations.Denomination currencyDenomination = cashDenomination.getDenominations().get(i);
                TextField tf = textFields.get(i);
                Integer qtd = breakdown.get(currencyDenomination.getAmount());
                if(qtd != null) {
                    tf.setText(Integer.toString(qtd));
                    totals.put(currencyDenomination.getAmount(), currencyDenomination.getAmount() * qtd.longValue());
                    sum += currencyDenomination.getAmount() * qtd;
                }
            }

            totalLabel.setText(com.selnoto.util.Formatter.formatCurrency(sum));
            clearButton.setEnabled(true);
        }
    }

    /**
     * Collects only nonzero counts into a breakdown sorted by amount and sums them. For example, 2
     * of 500 and 0 of 100 give {500=2} and a total of 1000.
     */
    public CashInOutInfo getCashInOutInfo(){
        TreeMap<Long, Integer> breakdown = new TreeMap<>();
        long sum = 0;
        for (int i = 0; i < cashDenomination.getDenominations().size(); i++) {
            CurrencyDenominations.Denomination currencyDenomination = cashDenomination.getDenominations().get(i);
            if(Integer.parseInt(textFields.get(i).getText()) != 0) {
                breakdown.put(currencyDenomination.getAmount(), Integer.parseInt(textFields.get(i).getText()));
                sum += currencyDenomination.getAmount() * Integer.parseInt(textFields.get(i).getText());
            }
        }

        // A postponed result always carries -1. Otherwise the count starts at 1 or goes up by one,
        // as 3 becomes 4. The field itself changes, so every call advances it again.
        if(postpone){
            count = -1;
        }else if(count == null){
            count = 1;
        }else{
            count++;
        }
        return new CashInOutInfo(breakdown, sum, count);
    }

    /**
     * Clears both result flags so the same screen can be shown and submitted again.
     */
    public void reset(){
        submitted = false;
        postpone = false;
    }

    public boolean isSubmitted(){
        return submitted;
    }

    /**
     * Immutable result holder; the breakdown map is kept as passed, not copied.
     */
    public static class CashInOutInfo{
        private final TreeMap<Long, Integer> breakdown;
        private final long total;
        private final int count;

        public CashInOutInfo(TreeMap<Long, Integer> breakdown, long total, int count) {
            this.breakdown = breakdown;
            this.total = total;
            this.count = count;
        }

        public TreeMap<Long, Integer> getBreakdown() {
            return breakdown;
        }

        public long getTotal() {
            return total;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Always allows postponing, within the permission and cash-out checks. Returns null when the
     * modal closed without OK or postpone, for example through cancel.
     */
    public static CashInOutInfo show(String title, CurrencyDenominations cashDenomination, Integer count, boolean cashIn){
        CashInOut cio = new CashInOut(cashDenomination, count, cashIn, false);
        Modal modal = new Modal(title, cio);
        modal.show(50, true);
        return cio.isSubmitted() ? cio.getCashInOutInfo() : null;
    }

}
