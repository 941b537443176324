/*
 * Builds a panel that lists every enabled store user in a sortable table and ties a staff card's
 * track1 data, a fingerprint or a wineemotion card to the selected user. Column 0 holds the name;
 * columns 1 to 3 hold labels whose icon is present only when that user has a fingerprint, track1
 * data or a WINE_EMOTION_CARD_ID stored, and handlers read those labels back by index. A card read
 * arrives either as a CardData event in fireEvent or through swipe() on a terminal client. Either
 * path stores the decoded bytes in track and turns the swipe button into an associate button, and
 * associateCard then posts them to the selected user. Card events from the chip reader set card,
 * enable the wineemotion button and highlight the owner's row. initComponent registers the
 * listener and enables the readers, deinitialize undoes both, and show() wraps the panel in a
 * Modal.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.util.Base64;
import com.selnoto.IntegrationManager;
import com.selnoto.User;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.ui.desktop.AssociateFingerprint;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StaffCard extends Container implements EventMessageListener, Table.SelectListener {
    /**
     * Last Card received in fireEvent whose kind was not empty, or null. associateWineemotion
     * refuses to run while it is null.
     */
    private Card card;
    /**
     * Row whose icons currently use the white variants; selectChanged turns them back to the
     * FONT_COLOR variants when another row is chosen.
     */
    private Table.RowInfo prevSelectedRow;
    /**
     * Decoded track1 bytes from the last read, set by fireEvent or swipe. associateCard clears it
     * after every attempt, whatever the result, and disables the button again.
     */
    private byte[] track;
    /**
     * Each icon comes in a FONT_COLOR variant for unselected rows and a white 0xffffff variant for
     * the selected row, all 1.4 times the order detail font size. Code elsewhere checks only
     * whether a label has an icon, so a null icon means no data stored and is never replaced.
     */
    private final Image unselectedPrintIcon = Utilities.getIcon("force", Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final Image selectedPrintIcon = Utilities.getIcon("force", 0xffffff, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final Image unselectedCardIcon = Utilities.getIcon("staff-card", Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final Image selectedCardIcon = Utilities.getIcon("staff-card", 0xffffff, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final Image unselectedChipIcon = Utilities.getIcon("chip-card", Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final Image selectedChipIcon = Utilities.getIcon("chip-card", 0xffffff, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));

    private final int margin = Utilities.getMargin();
    /**
     * One entry per column (name, fingerprint, card, wineemotion), summing to 100. Data indexes 1,
     * 2 and 3 are cast back to these labels throughout the class.
     */
    private int[] widthPercentages = {64, 12, 12, 12};
    private int[] alignments = {Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT};

    private final SelnotoButton associateCard;
    private final SelnotoButton associatePrint;
    private final SelnotoButton associateWineemotion;
    private final Table table;

    public StaffCard() {
        super(new BorderLayout());

        // Starts disabled with the SWIPE_CARD text; a track read enables it and relabels it
        // ASSOCIATE_USER.
        associateCard = new SelnotoButton.Builder()
                .setBgColor(0x48c0b9)
                .setText(Selnoto.getResourceBundle().getString("SWIPE_CARD").toUpperCase())
                .setMargin(0, 0, margin / 2, margin / 2)
                .addActionListener(e -> associateCard())
                .build();

        associatePrint = new SelnotoButton.Builder()
                .setBgColor(0x0890c7)
                .setIcon("force")
                .setSquare()
                .setMargin(0, 0, margin / 2, margin / 2)
                .addActionListener(e -> associateFingerprint())
                .build();

        // Enabled only while card is non-null, and placed in the button bar only when
        // IntegrationManager.useWineEmotionRest is true for the store.
        associateWineemotion = new SelnotoButton.Builder()
                .setSquare()
                .setIcon("name")
                .setMargin(0, 0, margin / 2, margin / 2)
                .addActionListener(e -> associateWineemotion())
                .build();

        Font headerFont = Utilities.font(Configuration.getOrderDetailFontSize(), "MainBold");
        Font rowFont = Utilities.font(Configuration.getOrderDetailFontSize());

        Label nameHeader = new Label(Selnoto.getResourceBundle().getString("USER"));
        Label empty1 = new Label();
        Label empty2 = new Label();
        Label empty3 = new Label();

        // Columns 1 to 3 get empty header labels, so only the name column has a title.
        Component[] headerLabels = new Component[] {nameHeader, empty1, empty2, empty3};

        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .addActionListener(e -> Utilities.close(this))
                .setMargin(0, 0, 0, margin / 2)
                .build();

        SelnotoButton upArrow = SelnotoButton.Builder.scrollButton(true)
                .setMargin(0, 0, margin / 2, margin / 2)
                .build();
        SelnotoButton downArrow = SelnotoButton.Builder.scrollButton(false)
                .setMargin(0, 0, margin / 2, 0)
                .build();

        Container buttonContainer = new Container(BoxLayout.xCenter());
        // The minimum width is measured from the ASSOCIATE_USER text the button shows after a
        // read, plus padding, so switching labels keeps the layout stable.
        int swipeWidth = associateCard.getFont().stringWidth(Selnoto.getResourceBundle().getString("ASSOCIATE_USER").toUpperCase());
        ArrayList<Table.RowInfo> rows = new ArrayList<>();

        associateCard.setEnabled(false);
        associateWineemotion.setEnabled(false);
        associateCard.setMinWidth(swipeWidth + associateCard.getHorizontalPadding());

        nameHeader.getAllStyles().setFont(headerFont);
        nameHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        // The table takes half the display width; the name column is the sort column.
        table = new Table(headerLabels, widthPercentages, alignments, Math.round(Display.getInstance().getDisplayWidth() * 0.5f), 0);
        table.getSelnotoScrollable().setScrollUp(upArrow);
        table.getSelnotoScrollable().setScrollDown(downArrow);
        table.getAllStyles().setMarginBottom(margin);
        table.setColumnsToShowWhenEmpty(0, 1, 2);
        table.setSortingEnabled(true);
        table.setSort(0, true);
        table.setSelectListener(this);

        // Disabled users get no row. Each row is keyed by the user id as a string and carries the
        // User object, which every handler casts back from getObject().
        for (User user : Manager.getStore().getUsers()) {
            if (!user.isDisabled()) {
                Label nameLabel = new Label(user.getName());
                Label printLabel = new Label();
                Label cardLabel = new Label();
                Label wineemotionLabel = new Label();
                Component[] components = new Component[] {nameLabel, printLabel, cardLabel, wineemotionLabel};

                nameLabel.getAllStyles().setFont(rowFont);
                nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                // A marker icon is set only for non-empty fingerprint or track1 arrays, or a
                // non-null WINE_EMOTION_CARD_ID param.
                if (user.getFmd() != null && user.getFmd().length > 0) {
                    printLabel.setIcon(unselectedPrintIcon);
                }

                if (user.getTrack1() != null && user.getTrack1().length > 0) {
                    cardLabel.setIcon(unselectedCardIcon);
                }

                if (user.getParam("WINE_EMOTION_CARD_ID") != null) {
                    wineemotionLabel.setIcon(unselectedChipIcon);
                }

                rows.add(new Table.RowInfo(components, String.valueOf(user.getId()), user));
            }
        }

        table.fillTable(rows);

        // The handlers take getSelectedRows().get(0), so the first row is selected whenever there
        // is one.
        if (!rows.isEmpty()) {
            table.selectRow(rows.get(0), true);
        }

        setSameWidth(associateCard, cancel);

        buttonContainer.addAll(cancel, associateCard, associatePrint);

        if (IntegrationManager.useWineEmotionRest(Manager.getStore())) {
            buttonContainer.add(associateWineemotion);
        }

        buttonContainer.addAll(upArrow, downArrow);

        // Without a biometric reader the fingerprint button is hidden, although it stays in the
        // container.
        if (!Manager.isBiometricReaderSupported()) {
           associatePrint.setHidden(true);
        }

        add("Center", table);
        add("South", buttonContainer);
    }

    private void associateCard() {
        // Uses the first selected row and the track from the last read. existingUser is whoever
        // already stores this track, or null.
        ArrayList<Table.RowInfo> rows = table.getSelectedRows();
        Table.RowInfo row = rows.get(0);
        User selectedUser = (User) row.getObject();
        User existingUser = Manager.getStore().getUser(track);
        boolean success = false;

        AsyncModal.showProcessing();

        try {
            boolean delete = false;

            // A confirmation is needed only when another user owns the card. For example, if user
            // A owns it and user B is selected and the prompt is declined, delete and post both
            // stay false, so no request is sent, but the track is still discarded below.
            if (existingUser != null) {
                if (selectedUser != existingUser) {
                    if (Options.yesNo(Selnoto.getResourceBundle().getString("ASSOCIATE_USER"), Selnoto.getResourceBundle().getString("CARD_ALREADY_ASSOCIATED", new String[] {existingUser.getName(), selectedUser.getName()}))) {
                        delete = true;
                    }
                }
            }

            boolean post = existingUser == null || selectedUser == existingUser || delete;

            // The card is only moved to the selected user once it has been removed from its current owner
            if (delete) {
                post = false;

                try {
                    // The DELETE must return a successful Status before post is re-enabled. On
                    // failure or an exception post stays false, so the card is never left on two
                    // users.
                    Mappable mappable = FormManager.WSSERVICE.deleteRequest("/ui/user/" + existingUser.getId() + "/track1").getMappable();

                    if (mappable instanceof Status) {
                        Status status = (Status) mappable;

                        if (status.isSuccess()) {
                            post = true;
                            existingUser.setTrack1(null);

                            // Rows are matched by id rather than by reference; index 2 of the
                            // owner's row is the card label, and its icon is removed.
                            for (Table.RowInfo r : table.getRows()) {
                                User user = (User) r.getObject();

                                if (user.getId() == existingUser.getId()) {
                                    Label cardLabel = (Label) r.getData()[2];
                                    cardLabel.setIcon(null);
                                    success = true;

                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }

            if (post) {
                try {
                    Map map = new HashMap();
                    // The raw bytes are sent Base64-encoded under the key track1 in a single
                    // MappableMap.
                    map.put("track1", Base64.encode(track));

                    Mappable mappable = FormManager.WSSERVICE.postRequest("/ui/user/" + selectedUser.getId() + "/track1", new Mappable[] {new MappableMap(map)}).getMappable();

                    if (mappable instanceof Status) {
                        Status status = (Status) mappable;

                        if (status.isSuccess()) {
                            selectedUser.setTrack1(track);

                            // The selected-variant icon is used because this row is the selected
                            // one.
                            Label cardLabel = (Label) row.getData()[2];
                            cardLabel.setIcon(selectedCardIcon);
                            success = true;

                            new Notification(Selnoto.getResourceBundle().getString("ASSOCIATE_USER"), Selnoto.getResourceBundle().getString("USER_ASSOCIATED")).show();
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }

            // Reset regardless of outcome, so a new read is required before the next association.
            track = null;

            associateCard.setEnabled(false);
            associateCard.setText(Selnoto.getResourceBundle().getString("SWIPE_CARD").toUpperCase());

            if (success) {
                // The table is rebuilt only when some label actually changed.
                table.fillTable();
                table.revalidate();
            }
        } finally {
            // Runs even when the prompt or a request throws, so the processing overlay never stays
            // on screen.
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * AssociateFingerprint.show handles the capture and reports whether it associated, and which
     * user held the print before. This method only updates icons: it sets the selected print icon
     * on the chosen row, and clears column 1 of the previous holder's row when that is a different
     * user.
     */
    private void associateFingerprint() {
        ArrayList<Table.RowInfo> rows = table.getSelectedRows();
        Table.RowInfo row = rows.get(0);
        User user = (User) row.getObject();
        AssociateFingerprint.FingerprintInfo fingerprintInfo = AssociateFingerprint.show(user);

        if (fingerprintInfo.isAssociated()) {
            Label printLabel = (Label) row.getData()[1];
            printLabel.setIcon(selectedPrintIcon);

            if (fingerprintInfo.getPreviousUser() != null) {
                User previousUser = fingerprintInfo.getPreviousUser();

                if (previousUser.getId() != user.getId()) {
                    for (Table.RowInfo r : table.getRows()) {
                        // The user variable is reused for the scan; from here on it no longer
                        // refers to the selected user.
                        user = (User) r.getObject();

                        if (user.getId() == previousUser.getId()) {
                            printLabel = (Label) r.getData()[1];
                            printLabel.setIcon(null);

                            break;
                        }
                    }
                }
            }

            table.fillTable();
            table.revalidate();
        }
    }

    /**
     * With no card present only an error notification is shown. If the selected user's
     * WINE_EMOTION_OWNER_ID equals the card's owner id, the user is offered termination instead.
     * Otherwise the row currently owning the card is found first, so its icon can be cleared once
     * the server accepts the new association.
     */
    private void associateWineemotion() {
        if (card != null) {
            ArrayList<Table.RowInfo> rows = table.getSelectedRows();
            Table.RowInfo row = rows.get(0);
            User user = (User) row.getObject();
            String ownerId = user.getParam("WINE_EMOTION_OWNER_ID");

            if (ownerId != null && ownerId.equals(card.getOwnerId())) {
                if (Options.yesNo(Selnoto.getResourceBundle().getString("WINE_EMOTION_TERMINATE"), Selnoto.getResourceBundle().getString("WINE_EMOTION_TERMINATE") + "?")) {
                    terminate(row);
                }
            } else {
                Table.RowInfo previoisRow = null;

                if (ownerId == null || !ownerId.equals(card.getOwnerId())) {
                    // Matching is by WINE_EMOTION_OWNER_ID, so at most the first matching row is
                    // remembered.
                    for (Table.RowInfo r : table.getRows()) {
                        User u = (User) r.getObject();
                        String uOwnerId = u.getParam("WINE_EMOTION_OWNER_ID");

                        if (uOwnerId != null && uOwnerId.equals(card.getOwnerId())) {
                            previoisRow = r;
                            break;
                        }
                    }
                }

                AsyncModal.showProcessing();
                // The chip reader stays off for the duration of the request and is switched back
                // on in finally, along with closing the overlay.
                Manager.setChipReaderEnabled(false);

                try {
                    // The body is an empty map; only the user id goes in the path.
                    Mappable mappable = FormManager.WSSERVICE.postRequest("/ui/wineemotion/card/associateUser/" + user.getId(), new Mappable[] {new MappableMap(new HashMap())}).getMappable();

                    if (mappable instanceof Status) {
                        Status status = (Status) mappable;

                        if (status.isSuccess()) {
                            Label wineemotionLabel = (Label) row.getData()[3];
                            wineemotionLabel.setIcon(selectedChipIcon);

                            if (previoisRow != null) {
                                wineemotionLabel = (Label) previoisRow.getData()[3];
                                wineemotionLabel.setIcon(null);
                            }

                            // This colour pair marks the row owning the present card; fireEvent
                            // compares against the same two values to find and reset highlights.
                            row.setUnselectedBgColor(0x90ee90);
                            row.setSelectedBgColor(0x01c056);

                            table.fillTable(table.getRows());
                            // After the refill, the table scrolls so the newly associated row is
                            // visible.
                            table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(row));
                            table.revalidate();
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                } finally {
                    Manager.setChipReaderEnabled(true);
                    AsyncModal.disposeProcessing();
                }
            }
        } else {
            new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL")).show();
        }
    }

    /**
     * Issues a GET to terminate. On success, clears the column-3 icon and restores the default
     * colours 0xffffff and FONT_COLOR, the same reset fireEvent applies to rows that lose a
     * highlight.
     */
    private void terminate(Table.RowInfo row) {
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/wineemotion/card/terminate").getMappable();

            if (mappable instanceof Status) {
                Status status = (Status) mappable;

                if (status.isSuccess()) {
                    Label printLabel = (Label) row.getData()[3];
                    printLabel.setIcon(null);
                    row.setUnselectedBgColor(0xffffff);
                    row.setSelectedBgColor(Utilities.FONT_COLOR);

                    table.fillTable(table.getRows());
                    table.revalidate();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Only registered by show() when a swipe terminal client exists, and it does nothing if that
     * client is null now. The result reaches this method only through the track field and the
     * button state.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();

        if (terminalClient != null) {
            AsyncModal modal = AsyncModal.swipe(terminalClient);

            try {
                ResponseEventMessage responseEventMessage = new ResponseEventMessage();

                // invokeAndBlock runs the blocking read off the event thread while the UI keeps
                // repainting. The result is passed out through a holder object because the lambda
                // cannot assign a local. An exception is logged and leaves the mappable null,
                // which skips the update below.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        responseEventMessage.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });

                PaymentCardData cardData = (PaymentCardData) responseEventMessage.getMappable();

                if (cardData != null) {
                    String track1 = cardData.getTrack1();

                    // A null or empty track1 leaves the button untouched, so a failed read does
                    // not enable association.
                    if (track1 != null && !track1.isEmpty()) {
                        track = Base64.decode(track1.getBytes());
                        associateCard.setEnabled(true);
                        associateCard.setText(Selnoto.getResourceBundle().getString("ASSOCIATE_USER").toUpperCase());
                        revalidate();
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                // The swipe modal is closed on every path, including exceptions.
                if (modal != null) {
                    modal.dispose();
                }
            }
        }
    }

    /**
     * Compares the first selected row with prevSelectedRow. For example, moving from row A to row
     * B turns A's present icons into the FONT_COLOR variants and B's into the white ones;
     * selecting A again while it is current changes nothing. Icons are swapped only where one
     * exists, so the presence of an icon still shows whether data is stored.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selectedRows) {
        Table.RowInfo selectedRow = selectedRows.get(0);

        if (prevSelectedRow != null && prevSelectedRow != selectedRow) {
            Label printLabel = (Label) prevSelectedRow.getData()[1];
            Label cardLabel = (Label) prevSelectedRow.getData()[2];
            Label wineemotionLabel = (Label) prevSelectedRow.getData()[3];

            if (printLabel.getIcon() != null) {
                printLabel.setIcon(unselectedPrintIcon);
            }

            if (cardLabel.getIcon() != null) {
                cardLabel.setIcon(unselectedCardIcon);
            }

            if (wineemotionLabel.getIcon() != null) {
                wineemotionLabel.setIcon(unselectedChipIcon);
            }
        }

        if (prevSelectedRow == null || prevSelectedRow != selectedRow) {
            Label printLabel = (Label) selectedRow.getData()[1];
            Label cardLabel = (Label) selectedRow.getData()[2];
            Label wineemotionLabel = (Label) selectedRow.getData()[3];

            if (printLabel.getIcon() != null) {
                printLabel.setIcon(selectedPrintIcon);
            }

            if (cardLabel.getIcon() != null) {
                cardLabel.setIcon(selectedCardIcon);
            }

            if (wineemotionLabel.getIcon() != null) {
                wineemotionLabel.setIcon(selectedChipIcon);
            }
        }

        prevSelectedRow = selectedRow;
    }

    /**
     * Registers for web-service events and switches the card reader to plain mode with the chip
     * reader on, so reads reach fireEvent only while the panel is shown.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.WSSERVICE.addEventMessageListener(this);

        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);
        Manager.setChipReaderEnabled(true);
    }

    @Override
    protected void deinitialize() {
        // Removes the listener before disabling the chip reader, so no further events reach a
        // panel that is gone.
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.setChipReaderEnabled(false);
        super.deinitialize();
    }

    /**
     * track is stored on the calling thread. Button and table changes are queued with callSerially
     * so they run on the event thread.
     */
    @Override
    public void fireEvent(EventMessage eventMessage) {
        if (eventMessage.getMappable() instanceof CardData) {
            CardData cardData = (CardData) eventMessage.getMappable();

            if (cardData.getTrack1() != null) {
                track = Base64.decode(cardData.getTrack1().getBytes());

                Display.getInstance().callSerially(() -> {
                    associateCard.setEnabled(true);
                    associateCard.setText(Selnoto.getResourceBundle().getString("ASSOCIATE_USER").toUpperCase());
                    revalidate();
                });
            }
        } else if (eventMessage.getMappable() instanceof Card) {
            Card newCard = (Card) eventMessage.getMappable();
            // Both flags are computed before the queued code runs. A card counts as owned when its
            // owner id is non-empty and its kind is not "1".
            boolean ownerWasWinemotionCard = card != null && card.getOwnerId() != null && !card.getOwnerId().isEmpty() && !card.getKind().equals("1");
            boolean ownerIsWineemotionCard = newCard.getOwnerId() != null && !newCard.getOwnerId().isEmpty() && !newCard.getKind().equals("1");

            Display.getInstance().callSerially(() -> {
                if (ownerWasWinemotionCard || ownerIsWineemotionCard) {
                    // No row work is done when both cards are owned by the same owner id. If
                    // either the old or the new card is unowned, or the owners differ, the
                    // highlights are recomputed.
                    if (!ownerIsWineemotionCard || !ownerWasWinemotionCard || !card.getOwnerId().equals(newCard.getOwnerId())) {
                        User previousUser = null;
                        Table.RowInfo previoisRow = null;
                        boolean updated = false;

                        if (ownerIsWineemotionCard) {
                            try {
                                // If the lookup throws, the exception is logged and previousUser
                                // stays null, so the loop below only clears existing highlights.
                                previousUser = Manager.getStore().getUserByParam("WINE_EMOTION_OWNER_ID", newCard.getOwnerId());
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }

                        // Highlight the card owner's row and reset any other highlighted row
                        for (Table.RowInfo r : table.getRows()) {
                            User user = (User) r.getObject();

                            if (previousUser != null && user.getId() == previousUser.getId()) {
                                // Colours are written only when they differ, and updated records
                                // whether any row changed so the table is rebuilt only when
                                // needed.
                                if (r.getUnselectedBgColor() != 0x90ee90 || r.getSelectedBgColor() != 0x01c056) {
                                    updated = true;
                                    r.setUnselectedBgColor(0x90ee90);
                                    r.setSelectedBgColor(0x01c056);
                                    previoisRow = r;
                                }
                            } else if (r.getUnselectedBgColor() == 0x90ee90 || r.getSelectedBgColor() == 0x01c056) {
                                updated = true;
                                r.setUnselectedBgColor(0xffffff);
                                r.setSelectedBgColor(Utilities.FONT_COLOR);
                            }
                        }

                        if (updated) {
                            table.fillTable(table.getRows());
                            table.revalidate();

                            if (previoisRow != null) {
                                table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(previoisRow));
                            }
                        }
                    }
                }

                // An empty kind clears card and disables the wineemotion button; any other kind
                // keeps the card for associateWineemotion.
                if (newCard.getKind().isEmpty()) {
                    card = null;
                    associateWineemotion.setEnabled(false);
                } else {
                    card = newCard;
                    associateWineemotion.setEnabled(true);
                }
            });
        }
    }

    /**
     * The swipe action is attached only when a terminal client exists, which is the same condition
     * swipe() checks again before reading.
     */
    public static void show() {
        StaffCard staffCard = new StaffCard();
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("ASSOCIATE_USER"), staffCard);

        if (Utilities.getSwipeButtonTerminalClient() != null) {
            modal.setSwipe(e -> staffCard.swipe());
        }

        modal.show();
    }

}
