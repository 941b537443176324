/*
 * Shows a modal listing who is cashed in to one cash drawer, with their cash-in times, and lets
 * the current user assign or remove cashiers on it. The constructor builds the table and buttons,
 * loads the drawer's cashier list from the server and sets the button states from the user's
 * grants. Assign and deassign each send a GET request that names the drawer and a user id, then
 * rebuild the table from the cashier list in the reply. Table selection changes arrive through
 * selectChanged, which recomputes whether deassign is allowed for the selected row.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Cashier;

import java.util.ArrayList;
import java.util.TreeSet;

public class Cashiers extends Container implements Table.SelectListener {

    private final int[] widths = new int[]{60, 40};

    private final int[] alignments = new int[]{Component.LEFT, Component.LEFT};

    private final Table table;
    
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    
    /**
     * Evaluated once at construction for the user logged in at that moment; it is applied to the
     * assign button only in the constructor.
     */
    private final boolean canAssign = Manager.getUser().isGranted("ASSIGN_CASH_DRAWER");
    
    private final int margin = Utilities.getMargin();

    /**
     * No margins or colours are set here, unlike the report screens; setSameSize in the
     * constructor makes it match the other two buttons.
     */
    private final SelnotoButton assignButton = new SelnotoButton.Builder()
            .setText(Selnoto.getResourceBundle().getString("ASSIGN_CASH_DRAWER").toUpperCase())
            .addActionListener(e -> assign())
            .build();

    private final SelnotoButton deassignButton = new SelnotoButton.Builder()
            .setText(Selnoto.getResourceBundle().getString("DEASSIGN_CASH_DRAWER").toUpperCase())
            .addActionListener(e -> deassign())
            .build();
    
    /**
     * Assigned at the end of the constructor; the initial load uses the constructor parameter,
     * while assign, deassign and getAssignableUsers read this field.
     */
    private CashDrawer cashDrawer;

    @SuppressWarnings("LeakingThisInConstructor")
    public Cashiers(int contentWidth, CashDrawer cashDrawer)  {
        super(new BorderLayout());
        
        Container buttons = new Container(BoxLayout.xCenter());
        
        Label[] cols = new Label[]{
            new Label(Selnoto.getResourceBundle().getString("SERVER")), 
            new Label(Selnoto.getResourceBundle().getString("CASH_IN"))
        };
        
        // Closes this whole container through Utilities.close.
        SelnotoButton cancelButton = SelnotoButton.Builder.cancel()
                .addActionListener(e -> Utilities.close(this))
                .build();
        
        for (Label label : cols) {
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            label.getAllStyles().setFont(font);
            // Long names and dates are cut off with an ellipsis instead of widening the columns.
            label.setEndsWith3Points(true);
        }
        
        table = new Table(cols, widths, alignments, contentWidth, 0);

        table.setSortingEnabled(true);
        table.setAlternateColors();
        // Each cash-in label's name carries its epoch milliseconds, set in fillTable, alongside
        // this time sort for column 1.
        table.setColumnSort(1, Table.timeSort());
        table.setSelectListener(this);

        buttons.addAll(cancelButton, deassignButton, assignButton);
        buttons.getAllStyles().setPaddingTop(margin);
        setSameSize(assignButton, deassignButton, cancelButton);
        
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttons);

        try {
            Mappable mappable = 
                FormManager.WSSERVICE.getRequest(
                        "/ui/cashInOut/cashDrawer/" +
                        cashDrawer.getId() +
                        "/cashiers").
                            getMappable();

            // Any reply that is not a list leaves the table empty, which then disables deassign
            // below.
            if (mappable instanceof MappableList) {
                fillTable((ArrayList<Cashier>) ((MappableList)mappable).getList());
            } 
        } catch (Exception err) { 
            Log.e(err);
        }
        
        if(table.getRows().isEmpty()) {
            deassignButton.setEnabled(false);
        }
        assignButton.setEnabled(canAssign);
        // The nested conditionals reduce to: keep the button disabled if it is already disabled at
        // this point, as after an empty load, and otherwise follow the DEASSIGN_CASH_DRAWER grant.
        deassignButton.setEnabled(!deassignButton.isEnabled() ? false : Manager.getUser().isGranted("DEASSIGN_CASH_DRAWER") ? true : false);
        
        this.cashDrawer = cashDrawer;
    }

    /**
     * Replaces every row of the table with the given cashiers and selects the first row when
     * nothing is selected. It serves the initial load and both server replies.
     */
    private void fillTable(ArrayList<Cashier> cashiers) {
        ArrayList<Table.RowInfo> list = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        for (Cashier item : cashiers) { 
            Label[] cols = new Label[]{
                new Label(item.getUserName()),
                new Label(formatter.format(item.getCashInDate()))
            };
            for (Label label : cols) {
                label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                label.getAllStyles().setFont(font);
                label.setEndsWith3Points(true);
            }
            // The label name holds the cash-in time in milliseconds, e.g. "5000" for 5000 ms, and
            // the same string becomes the row key.
            cols[1].setName(Long.toString(item.getCashInDate().getTime()));
            list.add(new Table.RowInfo(cols, cols[1].getName(), item));
        }
        table.fillTable(list);
        table.revalidate();
        if (!table.getRows().isEmpty() && table.getSelectedRows().isEmpty()) {
            table.selectRow(table.getRows().get(0), true);
        }
    }

    /**
     * Candidates are enabled store users who are not yet cashed in to this drawer and lack
     * OPEN_ALL_DRAWERS. The TreeSet drops duplicates and orders them by User's natural ordering,
     * which requires User to be Comparable. Each store user is cast to the touchscreen User
     * subclass.
     */
    private ArrayList<User> getAssignableUsers() {
        TreeSet<User> set = new TreeSet<>();

        Store store = Manager.getStore();

        for (com.selnoto.User user : store.getUsers()) {
            if (!user.isDisabled() && !store.isCashedIn(user, this.cashDrawer)) {
                User u = (User)user;
                if (!u.isGranted("OPEN_ALL_DRAWERS")) {
                    set.add(u);
                }
            }
        }

        return new ArrayList<>(set);
    }
    
    /**
     * With ASSIGN_OTHERS_CASH_DRAWER the user picks a name from the candidate list; without it,
     * the user assigns themselves. A null selection, whether from an empty candidate list or from
     * the picker, skips the request entirely.
     */
    private void assign() {
        User selected;
        if(Manager.getUser().isGranted("ASSIGN_OTHERS_CASH_DRAWER")) {
            ArrayList<User> availableUsers = getAssignableUsers();
            selected = (availableUsers == null || availableUsers.isEmpty()) ? null : (User)Dropdown.pickOne(Selnoto.getResourceBundle().getString("USER"), availableUsers, true);
        } else {
            selected = Manager.getUser();
        }
        
        if(selected != null) {
                AsyncModal.showProcessing();
                try {
                    RequestEventMessage rem = (RequestEventMessage)FormManager.WSSERVICE.getRequest("/ui/cashInOut/cashDrawer/" +
                                                                                                                                                this.cashDrawer.getId() +
                                                                                                                                                "/assign/" +
                                                                                                                                                selected.getId());
                    if(rem != null && rem.getMappable() instanceof MappableList) {
                        fillTable((ArrayList<Cashier>) ((MappableList)rem.getMappable()).getList());
                        // The new rows can change the row count and the selection, so deassign is
                        // recomputed from the current selection.
                        updateDeassignButton(table.getSelectedRows());
                    }
                } catch(Exception err) {
                    Log.e(err);
                } finally {
                    AsyncModal.disposeProcessing();
                }
        }
    }
    
    /**
     * Deassign stays off with one row or fewer, so the last cashier on the drawer cannot be
     * removed here. Otherwise DEASSIGN_CASH_DRAWER is required, plus DEASSIGN_OTHERS_CASH_DRAWER
     * when the row belongs to someone else. For example, user 3 selecting user 5's row needs both
     * grants.
     */
    private void updateDeassignButton(ArrayList<Table.RowInfo> selectedRows) {
         if(table.getRows().size() <= 1 || selectedRows.isEmpty()) {
            deassignButton.setEnabled(false);
        } else {
            Cashier cashier = (Cashier) selectedRows.get(0).getObject();
            User u = Manager.getUser();

            boolean canDeassign = u.isGranted("DEASSIGN_CASH_DRAWER");
            boolean canDeassignOthers = u.isGranted("DEASSIGN_OTHERS_CASH_DRAWER");
            
            deassignButton.setEnabled(canDeassign && ((u.getId() == cashier.getUserId()) ? 
                                                                            true : canDeassignOthers) ? true : false);
        }
    }

    private void updateAssignButton() {
        if(Manager.getUser().isGranted("ASSIGN_OTHERS_CASH_DRAWER")) {
            ArrayList<User> availableUsers = getAssignableUsers();
            assignButton.setEnabled((availableUsers == null || availableUsers.isEmpty()) ? false : true);
        } else {
            assignButton.setEnabled(!Manager.getUser().isDisabled() && !Manager.getStore().isCashedIn(Manager.getUser(), this.cashDrawer) ? true : false);
        }
    }
    
    /**
     * Does nothing without a selection. It sends the selected cashier's user id, not the row key,
     * and rebuilds the table from the reply.
     */
    private void deassign(){
        if (!this.table.getSelectedRows().isEmpty()) {
            Cashier cashier = (Cashier)this.table.getSelectedRows().get(0).getObject();
            AsyncModal.showProcessing();
            try {
                RequestEventMessage rem = (RequestEventMessage)FormManager.WSSERVICE.getRequest("/ui/cashInOut/cashDrawer/" +
                                                                                                                                                this.cashDrawer.getId() +
                                                                                                                                                "/deassign/" +
                                                                                                                                                cashier.getUserId());
                if(rem != null && rem.getMappable() instanceof MappableList) {
                    fillTable((ArrayList<Cashier>) ((MappableList)rem.getMappable()).getList());
                }
            } catch(Exception err) {
                Log.e(err);
            } finally {
				AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * Invoked by the Table when the selection changes, because the constructor registers this
     * object as its select listener.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selectedRows) {
        updateDeassignButton(selectedRows);
    }
    
    /**
     * The table takes 40% of the modal content width, and the modal opens at 40 by 80.
     */
    public static void show(CashDrawer cashDrawer) {
        new Modal(Selnoto.getResourceBundle().getString("CASHIERS"),
                    new Cashiers(Modal.getContentWidthFromPercentage(0.4f), cashDrawer)).show(40, 80);

    }

}
