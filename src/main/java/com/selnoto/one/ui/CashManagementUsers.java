/*
 * Shows a modal panel that lists users loaded from the URL carried by the triggering button's
 * request message, and lets the operator view one user's cash-out report or cash out several
 * users. The constructor builds a sortable, multiselect, one-column table and a
 * cancel/view/cash-out button bar, then fills the table through getUsers. Selection changes decide
 * which action buttons are enabled. Cash-out posts each selected user to the server. Depending on
 * the returned status map, it prompts for a confirmation, a cash drawer or a safe, reposts with
 * the answer, and reloads the user list.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CashManagementUsers extends Container implements Table.SelectListener {

    /**
     * One entry per table column, matching the single header label passed to the Table.
     */
    private final int[] widths = {100};
    private final int[] alignments = {LEFT};

    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    private final ButtonBar buttonBar = new ButtonBar();
    private final int margin = Utilities.getMargin();
    /**
     * Cancel closes this panel through Utilities.close without contacting the server.
     */
    private final SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(event -> Utilities.close(this)).build();
    private final SelnotoButton view;
    private final SelnotoButton cashOut;
    private final Table table;
    private final String url;

    private CashManagementUsers(int contentWidth, Button button) {

        super(new BorderLayout());

        view = new SelnotoButton.Builder()
                .setMargin(margin, margin, 0, 0).setBgColor(0x0890c7).setFontColor(0xffffff)
                .setText(Selnoto.getResourceBundle().getString("VIEW").toUpperCase()).setIcon("view")
                .addActionListener(event -> view()).build();
        cashOut = new SelnotoButton.Builder()
                .setMargin(margin, margin, 0, 0).setBgColor(0x48c0b9).setFontColor(0xffffff)
                .setText(Selnoto.getResourceBundle().getString("CASH_OUT").toUpperCase()).setIcon("cash-mxn")
                .addActionListener(event -> cashOut()).build();

        Label label = new Label(Selnoto.getResourceBundle().getString("USERS"));
        label.getAllStyles().setFont(font);
        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        table = new Table(new Component[] {label}, widths, alignments, contentWidth, 0);

        // The URL must be assigned before getUsers runs at the end of the constructor, because
        // getUsers reads it.
        url = button.getRequestEventMessage().getUrl();

        buttonBar.setButtons(cancel, view, cashOut);

        // Both actions start disabled; selectChanged enables them once rows are picked.
        view.setEnabled(false);
        cashOut.setEnabled(false);
        table.setSortingEnabled(true);
        table.setDefaultSort(0, true);
        table.setSelectListener(this);
        table.setMultiselectOnly(true);

        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttonBar);

        getUsers();

    }

    /**
     * Rebuilds every row from a GET on url, keying each row by the user id as a string and
     * attaching the User object. On a null response, a non-list payload or any exception,
     * fillTable receives whatever rows were built so far, which can be none and so clears the
     * table.
     */
    private void getUsers() {
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest(url);
            if (response != null && response.getMappables() instanceof List) {
                for (Mappable mappable : response.getMappables()) {
                    // A payload entry that is not a User throws here; the catch logs it and the
                    // loop stops at that entry.
                    User user = (User) mappable;
                    Label rowLabel = new Label(user.getName());
                    rowLabel.getAllStyles().setFont(font);
                    rowLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    rows.add(new Table.RowInfo(new Component[] { rowLabel }, String.valueOf(user.getId()), user));
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        table.fillTable(rows);
        table.revalidate();
    }

    /**
     * invokeAndBlock runs the posts off the UI thread while the UI keeps responding, and
     * callSeriallyAndWait returns to the UI thread to show each report. The loop covers every
     * selected row, although the button is enabled only for exactly one.
     */
    private void view() {
        AsyncModal.showProcessing();
        try {
            Display.getInstance().invokeAndBlock(() -> {
                try {
                    for (Table.RowInfo row : table.getSelectedRows()) {
                        User selectedUser = (User)row.getObject();
                        CashOutUser user = new CashOutUser();
                        user.setUser(selectedUser.getId());
                        ResponseEventMessage response = FormManager.WSSERVICE.postRequest(
                                "/ui/cashInOut/user/cashOutView", Configuration.getSocketReadTimeout(), new Mappable[]{user});
                        if (response != null && response.getMappable() instanceof MappableList) {
                            final MappableList mappableList = (MappableList) response.getMappable();
                            // Report.showReport takes a list of reports, so the single row list is
                            // wrapped in an outer list.
                            final ArrayList rows = (ArrayList) mappableList.getList();
                            final ArrayList reports = new ArrayList();
                            reports.add(rows);
                            Display.getInstance().callSeriallyAndWait(() -> Report.showReport(selectedUser.getName(), reports));
                        }
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                }
            });
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void cashOut() {
        // The selection is copied because each cashOut call reloads the table through getUsers,
        // which can replace the rows and selection during the loop.
        ArrayList<Table.RowInfo> list = new ArrayList<>(table.getSelectedRows());
        for (Table.RowInfo row : list) {
            User selectedUser = (User)row.getObject();
            CashOutUser user = new CashOutUser();
            user.setUser(selectedUser.getId());
            user.setCashBreakDown(new TreeMap<>());
            cashOut(user, selectedUser.getName());
        }
        // Closes the panel once the reloads leave no users to cash out.
        if (table.getRows().isEmpty()) {
            Utilities.close(this);
        }
    }

    /**
     * Each prompt answer sets a flag or a choice on the same CashOutUser and calls this method
     * again, so answers build up across rounds. For example, a reply with promptYesNo
     * "confirmedOpenOrders" answered yes sets confirmedOpenOrders and reposts. That next reply
     * might then ask for a cash drawer. Declining a yes/no prompt ends the chain.
     */
    private void cashOut(CashOutUser user, String userName) {
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest(
                    "/ui/cashInOut/user/cashOut", Configuration.getSocketReadTimeout(), new Mappable[]{ user });
            if (response != null && response.getMappable() instanceof Status) {
                Status status = (Status)response.getMappable();
                // A failed Status with no payload does nothing, not even a reload, while a
                // response that is not a Status at all still reloads the list.
                if (status.isSuccess() || status.getStatus() != null) {
                    if (status.getStatus() != null && status.getStatus() instanceof MappableMap) {
                        Map map = ((MappableMap) status.getStatus()).getMap();
                        String promptYesNo = (String) map.get("promptYesNo");
                        ArrayList cashDrawerList = (ArrayList) map.get("promptForCashDrawer");
                        ArrayList report = (ArrayList)((MappableMap) status.getStatus()).getMap().get("promptServerZeroedOrdersReport");
                        if (promptYesNo != null) {
                            if (promptYesNo.equals("confirmedOpenOrders")) {
                                if (Options.yesNo(Selnoto.getResourceBundle().getString("CASH_OUT") + ": " + userName, status.getMessage())) {
                                    user.setConfirmedOpenOrders(true);
                                    cashOut(user, userName);
                                }
                            } else if (promptYesNo.equals("ignoreUnadjustedTips")) {
                                if (Options.yesNo(Selnoto.getResourceBundle().getString("CASH_OUT") + ": " + userName, status.getMessage())) {
                                    user.setIgnoreUnadjustedTips(true);
                                    cashOut(user, userName);
                                }
                            }
                        }
                        if (cashDrawerList != null && !cashDrawerList.isEmpty()) {
                            Dropdown.pickOne(Selnoto.getResourceBundle().getString("CASH_OUT") + ": " + userName,
                                    Selnoto.getResourceBundle().getString("CASH_DRAWER"),
                                    (Dropdown.Listener) o -> {
                                        // The chosen drawer entry is a map whose "id" string is
                                        // parsed to a long; a non-numeric id throws inside the
                                        // listener.
                                        user.setCashDrawer(Long.parseLong((String) ((Map) o).get("id")));
                                        cashOut(user, userName);
                                    }, cashDrawerList);
                        }

                        if (map.get("promptForSafe") != null) {
                            ArrayList list = (ArrayList) map.get("promptForSafe");
                            // The selection is returned directly here, and null means no safe was
                            // chosen, so no repost happens.
                            SerializableAdapter safe = Dropdown.pickOne(Selnoto.getResourceBundle().getString("SAFES"), list);
                            if (safe != null) {
                                user.setSafe(safe.getId());
                                cashOut(user, userName);
                            }
                        }

                        // A zeroed-orders report from the server is wrapped in an outer list, the
                        // form showReport expects, and shown under the user's name.
                        if (report != null) {
                            ArrayList data = new ArrayList();
                            data.add(report);
                            Report.showReport(Selnoto.getResourceBundle().getString("CASH_OUT") + ": " + userName, data);
                        }
                    }
                    // Runs after every round, including nested reposts, so the list may be
                    // reloaded several times for one user.
                    getUsers();
                }
            } else {
                getUsers();
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            // Every call, nested ones included, shows its own processing indicator and disposes it
            // here.
            AsyncModal.disposeProcessing();
        }
    }

    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        // View needs exactly one row, while cash out works on one or more; for example, three
        // selected rows enable only cash out.
        view.setEnabled(rows.size() == 1);
        cashOut.setEnabled(rows.size() > 0);
    }

    /**
     * The processing indicator appears at once, while building the panel (which loads users) is
     * deferred to the UI thread and sized to 95% of the available content width; the indicator is
     * dropped after the modal is shown.
     */
    public static void show(Button button) {
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            Modal modal = new Modal(button.getLabel(), new CashManagementUsers(Modal.getContentWidthFromPercentage(0.95F), button));
            modal.show(50, true);
            AsyncModal.disposeProcessing();
        });
    }

}
