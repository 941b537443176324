/*
 * Shows tip pools in a one-column sortable table loaded from the web service, with buttons to add,
 * edit and cash out a pool. Rows come from a map of pool id to pool name, and selecting rows
 * enables edit and cash out, which act on the first selected row. Add and edit collect users with
 * weights, post the pool and reload the table. Cash out posts a request and, while the server
 * answers with a status asking for more input, fills that input into the same request object and
 * posts again, reloading the table on success.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Safe;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashOutTipPool;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CashManagementTipPooling extends Container implements Table.SelectListener {
    /**
     * One entry each, matching the single header column passed to the Table.
     */
    private final int[] aligment = new int[]{1};
    private final int[] widths = new int[]{100};

    private final int margin = Utilities.getMargin();
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());

    /**
     * The three buttons are fields so selectChanged can toggle edit and cashOut; each listener
     * calls the matching private method below.
     */
    private final SelnotoButton add = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("TIP_POOLING_ADD_POOL").toUpperCase()).setIcon("add").setBgColor(4767929).setMargin(0, 0, 0, margin / 2).addActionListener(e -> add()).build();
    private final SelnotoButton edit = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("TIP_POOLING_EDIT_POOL").toUpperCase()).setIcon("edit").setBgColor(561351).setMargin(0, 0, margin / 2, margin / 2).addActionListener(e -> edit()).build();
    private final SelnotoButton cashOut = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("CASH_OUT").toUpperCase()).setIcon("cash-mxn").setBgColor(4767929).setMargin(0, 0, margin / 2, 0).addActionListener(e -> cashOut()).build();

    /**
     * Holds the request URL that fillTable reads on every reload.
     */
    private final Button button;
    private final com.selnoto.one.ui.Table table;

    private CashManagementTipPooling(Button button, int width) {
        super(new BorderLayout());

        Container buttonPanel = new Container(BoxLayout.xCenter());
        Label name = new Label(Selnoto.getResourceBundle().getString("TIP_POOL"));

        name.getAllStyles().setFont(font);
        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        Label[] headers = new Label[] {name};

        table = new Table(headers, widths, aligment, width, 0);

        table.setDefaultSort(0,true);
        table.setSortingEnabled(true);

        // selectChanged below receives each selection change from the table.
        table.setSelectListener(this);

        // Edit and cash out start disabled; selectChanged enables them for a selected pool.
        edit.setEnabled(false);
        cashOut.setEnabled(false);

        buttonPanel.getAllStyles().setMarginTop(margin);

        // Gives the three buttons equal size in the centered row.
        setSameSize(add, edit, cashOut);

        buttonPanel.addAll(add, edit, cashOut);

        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttonPanel);

        // Assigned before fillTable because fillTable reads this button's URL.
        this.button = button;
        fillTable();
    }

    @SuppressWarnings("unchecked")
    private void fillTable() {
        try {
            // The response must be a MappableMap of pool id to pool name; any other type leaves
            // the table as it was, and an exception is logged with the same result.
            Mappable mappable = FormManager.WSSERVICE.getRequest(button.getRequestEventMessage().getUrl()).getMappable();
            if (mappable instanceof MappableMap) {
                Map<String, String> map = (Map<String, String>) ((MappableMap) mappable).getMap();
                final ArrayList<Table.RowInfo> rows = new ArrayList<>();
                for (Map.Entry<String, String> user : map.entrySet()) {
                    Label name = new Label(user.getValue());

                    Label[] cols = new Label[] {name};

                    // The map key becomes the row id, which edit and cashOut later send to the
                    // server to name the pool.
                    Table.RowInfo row = new Table.RowInfo(cols, user.getKey());

                    name.getAllStyles().setFont(font);
                    name.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                    rows.add(row);
                }

                table.fillTable(rows);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void add() {
        // A null or empty name from the keyboard creates no pool.
        String name = Keyboard.show(Selnoto.getResourceBundle().getString("TIP_POOL"), true);
        if (name != null && !name.isEmpty()) {
            addUsers(null, name);
        }
    }

    private void edit() {
        // selectChanged enables this button only for a non-empty selection, so there is a first
        // row; only that row is used.
        Table.RowInfo row = table.getSelectedRows().get(0);
        // Passes the existing id and the name shown in the row, so the post updates that pool
        // under its current name.
        addUsers(row.getId(), ((Label) row.getData()[0]).getText());
    }

    /**
     * Asks for users not in a pool, each with a weight, until the pick is cancelled, then adds them
     * to the pool (a new one for a null id) and reloads the table.
     */
    private void addUsers(String id, String name) {
        // Candidates are users that are not disabled and not already cashed in a tip pool.
        ArrayList<User> users = new ArrayList<>();
        for (com.selnoto.User user : Manager.getStore().getUsers()) {
            if (!user.isDisabled() && !Manager.getStore().isCashedInTipPool((User) user)) {
                users.add((User) user);
            }
        }
        HashMap<Long, Integer> weights = new HashMap<>();
        User user;
        // Loops until every candidate has a weight or the pick returns null. Example: pick A with
        // weight 2, pick B and get a null weight, then end the pick; weights holds only A's id
        // with 2 and B stays a candidate.
        while (!users.isEmpty() && (user = (User) Dropdown.pickOne(Selnoto.getResourceBundle().getString("USER"), users, true)) != null) {
            Long weight = Numpad.getNumber(Selnoto.getResourceBundle().getString("WEIGHT"), 1L, null, null);
            if (weight != null) {
                // Keyed by user id, and a picked user is removed from the candidates, so each user
                // gets one weight.
                weights.put(user.getId(), weight.intValue());
                users.remove(user);
            }
        }
        // Nothing is posted when no user got a weight, so a pick cancelled at once changes no
        // pool.
        if (!weights.isEmpty()) {
            HashMap<String, Object> pool = new HashMap<>();
            // A null id asks the server for a new pool; a row id updates that pool.
            pool.put("tipPoolRemoteId", id);
            pool.put("tipPoolName", name);
            pool.put("users", weights);
            AsyncModal.showProcessing();
            try {
                // The table reloads only after a post that did not throw; the indicator is removed
                // in finally either way.
                FormManager.WSSERVICE.postRequest("/ui/cashInOut/tipPool", new MappableMap(pool));
                fillTable();
                revalidate();
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    private void cashOut() {
        Table.RowInfo row = table.getSelectedRows().get(0);
        // One request object per click; the overload below adds each prompted answer to it, so
        // every repost carries all earlier answers.
        CashOutTipPool cashOutTipPoolRequest = new CashOutTipPool();
        AsyncModal.showProcessing();
        try {
            cashOut(cashOutTipPoolRequest, row.getId());
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Posts the request and handles the Status reply. Success, or an error with no details,
     * reloads the table. Otherwise the details map is checked for prompt keys in a fixed order,
     * and only the first one present is handled.
     */
    @SuppressWarnings("unchecked")
    private void cashOut(CashOutTipPool cashOutTipPoolRequest, String id) throws Exception {
        Mappable mappable = FormManager.WSSERVICE.postRequest("/ui/cashInOut/cashOutTipPool/" + id, new Mappable[]{cashOutTipPoolRequest}).getMappable();
        if (mappable instanceof Status) {
            Status status = (Status) mappable;
            if (status.isSuccess() || (status.isError() && status.getStatus() == null)) {
                fillTable();
                revalidate();
            } else {
                Mappable details = status.getStatus();
                if (details instanceof MappableMap) {
                    Map<String, Object> map = (Map<String, Object>) ((MappableMap) details).getMap();
                    // Attendance is handled by showing a notice and the attendance table; the cash
                    // out is not reposted.
                    if (map.get("promptForAttendance") != null) {
                        String msg = Selnoto.getResourceBundle().getString("CASH_OUT_TIME_BASED_POOL_CLOCK_OUT_USERS");
                        Notification notification = new Notification(Selnoto.getResourceBundle().getString("CASH_OUT"), msg);
                        notification.show();
                        AttendanceTable.show(true);
                    } else if (map.get("promptForCashTipTotal") != null) {
                        // The amount prompt is titled with the status message and starts at 0;
                        // null ends the cash out.
                        Long value = Numpad.getAmount(status.getMessage(), 0L);
                        if (value != null) {
                            cashOutTipPoolRequest.setCashTipTotal(value);
                            // Reposting recurses until the server stops prompting or the user
                            // cancels a prompt.
                            cashOut(cashOutTipPoolRequest, id);
                        }
                    } else if (map.get("promptForSafe") != null) {
                        // The offered safes arrive as objects; only a pick that is a Safe is sent
                        // back by its id.
                        ArrayList<SerializableAdapter> m = (ArrayList<SerializableAdapter>) map.get("promptForSafe");
                        SerializableAdapter sa = Dropdown.pickOne(Selnoto.getResourceBundle().getString("SAFE"), m, true);
                        if (sa instanceof Safe) {
                            cashOutTipPoolRequest.setSafe(((Safe)sa).getId());
                            cashOut(cashOutTipPoolRequest, id);
                        }
                    } else if (map.get("promptForCashDrawer") != null) {
                        // Cash drawers arrive as raw maps and are rebuilt as CashDrawer objects
                        // through a factory backed by the store.
                        MappingFactoryAdapter mfa = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        ArrayList<Map<String, Object>> m = (ArrayList<Map<String, Object>>) map.get("promptForCashDrawer");
                        ArrayList<SerializableAdapter> sa = new ArrayList<>();
                        for (Map<String, Object> mm : m) {
                            sa.add((SerializableAdapter) mfa.create(CashDrawer.class, mm));
                        }
                        SerializableAdapter serializableAdapter = Dropdown.pickOne(Selnoto.getResourceBundle().getString("CASH_DRAWER"), sa, true);
                        if (serializableAdapter instanceof CashDrawer) {
                            cashOutTipPoolRequest.setCashDrawer(((CashDrawer)serializableAdapter).getId());
                            cashOut(cashOutTipPoolRequest, id);
                        }
                    } else if (map.get("promptForBreakDown") != null) {
                        String requestBreakDown = (String) map.get("promptForBreakDown");
                        if (requestBreakDown != null) {
                            // The value names a denomination set. The title takes the set's
                            // display name before setName overwrites it with the requested value,
                            // so these two lines must stay in this order.
                            CurrencyDenominations currencyDenominations = Utilities.getCurrencyDenominations(requestBreakDown);
                            String title = Selnoto.getResourceBundle().getString("TIP_POOLING") + " (" + currencyDenominations.getName() + ")";
                            currencyDenominations.setName(requestBreakDown);
                            CashInOut.CashInOutInfo cashInOutInfo = CashInOut.show(title, currencyDenominations, null, true);
                            if (cashInOutInfo != null) {
                                // Only the breakdown from the dialog is sent; a null result from
                                // the dialog ends the cash out.
                                cashOutTipPoolRequest.setCashTipTotalBreakDown(cashInOutInfo.getBreakdown());
                                cashOut(cashOutTipPoolRequest, id);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        // Edit and cash out work on the first selected row, so both are enabled only while at
        // least one row is selected.
        if (rows.isEmpty()) {
            edit.setEnabled(false);
            cashOut.setEnabled(false);
        } else {
            edit.setEnabled(true);
            cashOut.setEnabled(true);
        }
    }

    public static void show(Button button) {
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            // Same pattern as CashManagementSafes: the indicator goes up first, then the screen is
            // built on the UI thread with 95% of the modal content width, matching show(95, 95).
            Modal modal = new Modal(button.getLabel(), new CashManagementTipPooling(button, Modal.getContentWidthFromPercentage(0.95f)));
            modal.show(95, 95);
            AsyncModal.disposeProcessing();
        });
    }
}
