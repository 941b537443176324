/*
 * Dialog that assigns a driver to the order with a given remote id. The static show method checks
 * the ASSIGN_DRIVER grant, fetches the store's drivers and opens a modal holding a one-column
 * table of their names. Picking a row sends an UpdateOrder with that driver's id to the order
 * resource. When a driver is already assigned, its row is marked and cannot be picked, and a
 * deassign button sends an update that resets the driver instead. Both paths update the
 * checked-out order when it is the same order and close the dialog, or else show an error
 * notification.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.UpdateOrder;

import java.util.ArrayList;

public class AssignDriver extends Container implements Table.SelectListener {

    private final int margin = Utilities.getMargin();
    private final int widths[] = { 100 };
    private final int alignments[] = { Component.LEFT };

    private final Table table;
    /**
     * Row of the currently assigned driver; stays null when driverId is null or matches no listed
     * user.
     */
    private Table.RowInfo driverRow;
    /**
     * Target order of both update requests; it is assigned at the end of the constructor, before
     * any button or selection callback can run.
     */
    private final String remoteId;

    /**
     * A non-null driverId adds the deassign button and locks that driver's row.
     */
    private AssignDriver(ArrayList<User> drivers, String remoteId, Long driverId) {
        super(new BorderLayout());

        Container cancelContainer = new Container(BoxLayout.xCenter());

        Label heading = new Label(Selnoto.getResourceBundle().getString("DRIVER"));
        SelnotoButton cancelButton = SelnotoButton.Builder.cancel().setMargin(0, 0, 0, 0).addActionListener((ev) -> Utilities.close(this)).build();
        cancelContainer.add(cancelButton);

        int prefSize;
        if(driverId != null) {
            SelnotoButton deassignButton = new SelnotoButton.Builder().setMargin(0, 0, 0, margin / 2).setText(Selnoto.getResourceBundle().getString("DEASSIGN").toUpperCase()).setBgColor(0).addActionListener((ev) -> {
               deassign();
            }).build();

            // Both buttons get the same size and half a margin on their facing sides, so the row
            // width is the two preferred widths plus one margin.
            cancelButton.getAllStyles().setMarginLeft(margin / 2);

            setSameSize(cancelButton, deassignButton);
            cancelContainer.addComponent(0, deassignButton);
            prefSize = cancelButton.getPreferredW() + deassignButton.getPreferredW() + margin;
        } else {
            prefSize = cancelButton.getPreferredW();
        }

        // The table is at least 40% of the display width; for example, on a 1000-pixel display
        // with buttons totalling 350, prefSize becomes 400.
        prefSize = Math.max(prefSize, Math.round(Display.getInstance().getDisplayWidth() * .4f));


        heading.getAllStyles().setFont(Utilities.font(Configuration.getOrderListFontSize(), "MainBold"));
        heading.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        Component headingCells[] = { heading };
        table = new Table(headingCells, widths, alignments, prefSize, 0);

        ArrayList<Table.RowInfo> rowInfos = new ArrayList<Table.RowInfo>();
        Font labelFont =  Utilities.font(Configuration.getOrderDetailFontSize());
        for(User user : drivers) {
            Label label = new Label(user.getName());
            Component cells[] = { label };
            // The user id string is the row key, and the User itself is the row object that
            // selectChanged reads back.
            Table.RowInfo rowInfo = new Table.RowInfo(cells, Long.toString(user.getId()), user);
            label.getAllStyles().setFont(labelFont);
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            // The assigned driver's row cannot be selected, so picking the same driver again sends
            // no update.
            if(driverId != null && driverId.longValue() == user.getId()) {
                rowInfo.setSelectable(false);
                driverRow = rowInfo;
            }
            rowInfos.add(rowInfo);
        }

        table.setAlternateColors();
        table.setSortingEnabled(true);
        table.setDefaultSort(0, true);
        table.setSelectListener(this);
        table.fillTable(rowInfos);

        // Only the look of the current driver's row changes here; the row stays unselectable as
        // set above.
        if(driverRow != null) {
            table.getRowComponent(driverRow).setLookSelected();
        }

        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, cancelContainer);

        this.remoteId = remoteId;

    }

    /**
     * Sends an UpdateOrder with resetDriver set as a PUT to /ui/order/{remoteId}. A returned Order
     * replaces FormManager's order only when the checked-out order has this remote id, and then
     * the dialog closes. Any other response, or an exception, leaves the dialog open and shows the
     * NOT_ASSIGNED error.
     */
    private void deassign() {
        Order result;
        UpdateOrder update = new UpdateOrder();
        update.setResetDriver(true);
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.putRequest("/ui/order/" + remoteId, update);
            if (response.getMappable() instanceof Order) {
                result = (Order)response.getMappable();
                // The null check keeps the remote id comparison from running when no order is
                // checked out.
                if(FormManager.getCheckedOutOrder() != null) {
                    if(FormManager.getCheckedOutOrder().getRemoteId().equals(remoteId)) {
                        FormManager.setOrder(result);
                    }
                }
                Utilities.close(this);
            } else {
                Notification notification = new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("NOT_ASSIGNED"));
                notification.show();
            }
        } catch (Exception e) {
            Log.e(e);
            Notification notification = new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("NOT_ASSIGNED"));
            notification.show();
        }

    }
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selected) {
        if(!selected.isEmpty()) {
            User driver = (User)selected.get(0).getObject();
            UpdateOrder update = new UpdateOrder();
            update.setDriver(driver.getId());
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.putRequest("/ui/order/" + remoteId, update);
                Order result;
                if (response.getMappable() instanceof Order) {
                    result = (Order)response.getMappable();
                    if(FormManager.getCheckedOutOrder() != null) {
                        if(FormManager.getCheckedOutOrder().getRemoteId().equals(remoteId)) {
                            FormManager.setOrder(result);
                        }
                    }
                    Utilities.close(this);
                } else {
                    Notification notification = new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("NOT_ASSIGNED"));
                    notification.show();
                }
            } catch (Exception e) {
                Log.e(e);
                Notification notification = new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("NOT_ASSIGNED"));
                notification.show();
            }
        }
    }

    /**
     * Does nothing when isGranted returns null, when the driver request throws, or when the
     * response's mappable is not a User. The exception is only logged, and none of these cases
     * shows a notification.
     */
    public static void show(String remoteId, Long driverId) {
        if(FormManager.isGranted("ASSIGN_DRIVER") != null) {
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/store/driver");
                if (response.getMappable() instanceof User) {
                    // All mappables of the response are copied into the list the constructor
                    // receives as the drivers.
                    ArrayList drivers = new ArrayList<>(response.getMappables());
                    new Modal(Selnoto.getResourceBundle().getString("ASSIGN_DRIVER"), new AssignDriver(drivers, remoteId, driverId)).show();
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

}
