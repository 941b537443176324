/*
 * Lets the user choose one or more users and send them an authorization request with an optional
 * note. The constructor fills a single-column, multiselect table with one row per User, keeping
 * each User as the row's object. Table selection callbacks enable Send only while at least one row
 * is selected. Send closes the panel, copies the selected users and the note into the
 * UIRequestEventMessage given at construction, and sends it through the web service, logging any
 * failure.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.User;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.List;

public class RemoteAuth extends Container implements Table.SelectListener {
    /**
     * A single column taking the whole width of 100.
     */
    private final int[] widths = { 100 };
    private final int[] alignments = { Component.LEFT };
    private final int margin = Utilities.getMargin();

    private Label header = new Label(Selnoto.getResourceBundle().getString("USER"));
    private Label noteLabel = new Label(Selnoto.getResourceBundle().getString("NOTE")+ ": ");
    private SelnotoInput noteField = new SelnotoInput(0);
    /**
     * Starts disabled in the constructor, so send() is reachable only after a row is selected.
     */
    private SelnotoButton send = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("AUTH_REQUEST").toUpperCase())
            .setBgColor(0x48c0b9)
            .setIcon("remote")
            .addActionListener((event)->send()).build();
    private Table table;
    /**
     * Assigned at the end of the constructor and read only by send().
     */
    private UIRequestEventMessage request;

    public RemoteAuth(int width, UIRequestEventMessage request, List<User> users) {
        super(new BorderLayout());

        Font font = Utilities.font(Configuration.getFontSize());
        Container entryType = new Container(BoxLayout.xCenter());
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).build();

        header.getAllStyles().setFont(font);
        header.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        noteLabel.getAllStyles().setFont(font);
        noteLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        entryType.getAllStyles().setMarginTop(margin);

        noteField.setColumns(30);
        noteField.setShiftFirstLetter();

        send.setEnabled(false);

        table = new Table(new Component[]{header}, widths, alignments, width, 0);
        table.setAlternateColors();
        // Rows can only be multiselected, and every selection change calls selectChanged on this
        // panel.
        table.setMultiselectOnly(true);
        table.setSelectListener(this);

        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);

        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        for (User user : users) {
            Label name = new Label(user.getName());

            // The row's key is the user id as a string, and the User itself is the row object that
            // getUsers casts back.
            Table.RowInfo row = new Table.RowInfo(new Component[]{name}, String.valueOf(user.getId()), user);

            name.getAllStyles().setFont(font);
            name.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            rows.add(row);
        }
        table.fillTable(rows);

        // In MOBILE mode, the note and the Send button are stacked. The scroll buttons are wired
        // to the table but not placed in this layout.
        if (FormManager.getMode() == FormManager.MOBILE) {
            Container container = new Container(BoxLayout.y());
            entryType.addAll(noteLabel, noteField);
            container.addAll(entryType, FlowLayout.encloseCenter(send));
            add(BorderLayout.SOUTH, container);
        } else {
            entryType.addAll(noteLabel, noteField, send, scrollUp, scrollDown);
            add(BorderLayout.SOUTH, entryType);
        }

        add(BorderLayout.CENTER, table);

        this.request = request;
    }

    private void updateSend() {
        // Re-reads the table so that clearing the last selection disables Send again.
        send.setEnabled(!table.getSelectedRows().isEmpty());
    }

    private ArrayList<User> getUsers() {
        ArrayList<User> users = new ArrayList<>();
        // Users come back in the order the table reports its selected rows.
        for (Table.RowInfo row : table.getSelectedRows()) {
            users.add((User)row.getObject());
        }
        return users;
    }

    /**
     * The panel closes before the blocking send, so a failed send is only logged and the user sees
     * no message.
     */
    private void send() {
        Utilities.close(this);

        request.setAuthRequestUsers(getUsers());
        request.setAuthRequestNote(noteField.getText());

        try {
            FormManager.WSSERVICE.sendMessageAndWait(request, false);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        updateSend();
    }

    public static void show(UIRequestEventMessage request, List<User> users) {
        // Content width is 95% of the available modal width.
        new Modal(Selnoto.getResourceBundle().getString("AUTH_REQUEST"), new RemoteAuth(Modal.getContentWidthFromPercentage(0.95f), request, users)).show(95, true);
    }
}
