/*
 * Shows a modal summary of the terminal's status: the terminal itself, any unreachable terminals,
 * the store, the signed-in user and, while the store is open, cash drawers and users still to cash
 * out. show() wraps a new instance in a Modal, and the constructor builds the first content from
 * FormManager's current TerminalStatus, with OK and Health buttons below it. While attached to a
 * form, the window listens on FormManager.WSSERVICE, and each TerminalStatus message rebuilds the
 * centre content on the EDT. The container field is the one piece of state shared by the
 * constructor and those rebuilds.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Health;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.TerminalStatus;

public class StatusWindow extends Container implements EventMessageListener {

    /**
     * Read once per instance; dividers use margin / 4 with integer division, so a margin of 10
     * gives 2 and any margin below 4 gives 0.
     */
    private final int margin = Utilities.getMargin();

    /**
     * Current centre content, kept so fireEvent can detach it and put a rebuilt one in its place.
     */
    private Container container;

    /**
     * Private so that windows are only created and shown through show().
     */
    private StatusWindow() {
        super(new BorderLayout());
        // Starts from the status FormManager holds now; later changes arrive through fireEvent.
        container = getContainer(FormManager.getTerminalStatus());
        SelnotoButton ok = SelnotoButton.Builder
                .ok()
                .addActionListener(evt -> Utilities.close(this))
                .build();
        SelnotoButton health = new SelnotoButton.Builder()
                .addActionListener(evt -> Health.show())
                .setText(Selnoto.getResourceBundle().getString("HEALTH").toUpperCase())
                .setIcon("system-status")
                .build();
        // Gives both buttons the same size so the bottom row looks even.
        setSameSize(ok, health);
        add(BorderLayout.CENTER, container);
        Container south = BoxLayout.encloseXCenter(ok, health);
        add(BorderLayout.SOUTH, south);
    }

    /**
     * Builds a new scrollable column on every call, with sections in a fixed order: terminal,
     * unreachable terminals, store, user, cash drawers, then users not cashed out. Each section is
     * a centred title, a divider and a body. The terminal and store sections always appear, and
     * the others only when they have data.
     */
    private Container getContainer(TerminalStatus ts) {
        // A terminal with a valid IP gets the "system-status" icon, otherwise "disable"; icons are
        // drawn at twice the status bar font size.
        Image image = Utilities.getIcon(ts.isHasValidIP() ? "system-status" : "disable", Utilities.BLUE, Configuration.getStatusBarFontSize() * 2.0f);
        Container container = new Container(BoxLayout.y());
        // The master terminal gets a suffix, so a terminal named "T1" reads "T1 (MASTER)".
        Label terminal = new Label(ts.getTerminalName() + (ts.isMaster() ? " (MASTER)" : ""), image);
        // An open store shows just its name; a closed one gets the localized STORE_CLOSED text,
        // upper-cased, in parentheses.
        Label store = new Label(ts.getStoreName() + (ts.isOpen() ? "" : " (" + Selnoto.getResourceBundle().getString("STORE_CLOSED").toUpperCase() + ")"));
        Font font = Utilities.font(Configuration.getStatusBarFontSize());

        Label terminalTitle = new Label(Selnoto.getResourceBundle().getString("TERMINAL").toUpperCase());
        Label storeTitle = new Label("STORE");
        Divider terminalSeparator = new Divider(margin / 4);
        Divider storeSeparator = new Divider(margin / 4);
        Font summaryTitle = Utilities.font(Configuration.getLargeFontSize(), "MainBold");
        // Scrolls vertically so long lists still fit inside the modal; the scrollbar itself stays
        // hidden.
        container.setScrollableY(true);
        container.setScrollVisible(false);

        terminalTitle.getAllStyles().setFont(summaryTitle);
        terminalTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        terminalTitle.getAllStyles().setAlignment(Component.CENTER);

        storeTitle.getAllStyles().setFont(summaryTitle);
        storeTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        storeTitle.getAllStyles().setAlignment(Component.CENTER);
        // Top margin separates this section from the one above; the terminal title has none
        // because it comes first.
        storeTitle.getAllStyles().setMarginTop(margin);

        terminalSeparator.getAllStyles().setBgColor(Utilities.FONT_COLOR);
        storeSeparator.getAllStyles().setBgColor(Utilities.FONT_COLOR);

        // Puts the text to the right of the icon.
        terminal.setTextPosition(Component.RIGHT);
        terminal.getAllStyles().setFont(font);
        terminal.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        terminal.getAllStyles().setMarginBottom(margin);

        store.getAllStyles().setFont(font);
        store.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        store.getAllStyles().setMarginBottom(margin);

        container.addAll(terminalTitle, terminalSeparator, FlowLayout.encloseCenter(terminal));

        if(!ts.getTerminalsNotReachable().isEmpty()) {
            Label terminalsNotReachableTitle = new Label(Selnoto.getResourceBundle().getString("NOT_REACHABLE").toUpperCase());
            Divider terminalsNotReachableSeparator = new Divider(margin / 4);

            GridLayout grid = new GridLayout(1);
            Container terminalsNotReachableContainer = new Container(grid);

            terminalsNotReachableTitle.getAllStyles().setFont(summaryTitle);
            terminalsNotReachableTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            terminalsNotReachableTitle.getAllStyles().setAlignment(Component.CENTER);
            terminalsNotReachableTitle.getAllStyles().setMarginTop(margin);

            terminalsNotReachableSeparator.getAllStyles().setBgColor(Utilities.FONT_COLOR);

            // Auto-fit lets the grid work out its column count from the available width, so many
            // names spread over several columns.
            grid.setAutoFit(true);
            for(String terminalName : ts.getTerminalsNotReachable()) {
                Label terminalLabel = new Label(terminalName, Utilities.getIcon("disable", Utilities.BLUE, Configuration.getStatusBarFontSize() * 2.0f));
                terminalLabel.setTextPosition(Component.RIGHT);
                terminalLabel.getAllStyles().setFont(font);
                terminalLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                terminalsNotReachableContainer.add(terminalLabel);
            }

            container.addAll(terminalsNotReachableTitle, terminalsNotReachableSeparator, terminalsNotReachableContainer);
        }

        container.addAll(storeTitle, storeSeparator, FlowLayout.encloseCenter(store));

        // The user section is left out entirely when no user name is set.
        if(ts.getUserName() != null) {
            Label userTitle = new Label(Selnoto.getResourceBundle().getString("USER").toUpperCase());
            Divider userSeparator = new Divider(margin / 4);
            // Joins the name and job title as "name | title"; without a job title only the name is
            // shown.
            Label user = new Label(ts.getUserName() + (ts.getJobTitle() != null ? " | " + ts.getJobTitle() : "").toUpperCase());

            userTitle.getAllStyles().setFont(summaryTitle);
            userTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            userTitle.getAllStyles().setAlignment(Component.CENTER);
            userTitle.getAllStyles().setMarginTop(margin);

            userSeparator.getAllStyles().setBgColor(Utilities.FONT_COLOR);

            user.getAllStyles().setFont(font);
            user.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            user.getAllStyles().setMarginBottom(margin);

            container.addAll(userTitle, userSeparator, FlowLayout.encloseCenter(user));
        }

        // Both cash-out sections apply only while the store is open; a closed store shows neither.
        if(ts.isOpen()) {

            if(!ts.getCashedInCashDrawers().isEmpty()) {
                GridLayout grid = new GridLayout(1);
                Container cashDrawersContainer = new Container(grid);

                Divider cashDrawersSeparator = new Divider(margin / 4);

                // Joins two localized strings and upper-cases the whole title, in the form
                // "CASH_OUT: CASH_DRAWERS".
                Label cashDrawersTitle = new Label((Selnoto.getResourceBundle().getString("CASH_OUT") + ": " + Selnoto.getResourceBundle().getString("CASH_DRAWERS")).toUpperCase());
                cashDrawersTitle.getAllStyles().setFont(summaryTitle);
                cashDrawersTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                cashDrawersTitle.getAllStyles().setAlignment(Component.CENTER);
                cashDrawersTitle.getAllStyles().setMarginTop(margin);

                cashDrawersSeparator.getAllStyles().setBgColor(Utilities.FONT_COLOR);

                grid.setAutoFit(true);
                for(String cashDrawerName : ts.getCashedInCashDrawers()) {
                    Label drawerLabel = new Label(cashDrawerName, Utilities.getIcon("cash-mgt", Utilities.BLUE, Configuration.getStatusBarFontSize() * 2.0f));
                    drawerLabel.setTextPosition(Component.RIGHT);
                    drawerLabel.getAllStyles().setFont(font);
                    drawerLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    cashDrawersContainer.add(drawerLabel);
                }

                container.addAll(cashDrawersTitle, cashDrawersSeparator, cashDrawersContainer);
            }

            if(!ts.getUsersNotCashedOut().isEmpty()) {
                GridLayout grid = new GridLayout(1);
                Container usersNotCashedOutContainer = new Container(grid);

                Divider usersNotCashedOutSeparator = new Divider(margin / 4);

                Label usersNotCashedOutTitle = new Label((Selnoto.getResourceBundle().getString("CASH_OUT") + ": " + Selnoto.getResourceBundle().getString("USERS")).toUpperCase());
                usersNotCashedOutTitle.getAllStyles().setFont(summaryTitle);
                usersNotCashedOutTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                usersNotCashedOutTitle.getAllStyles().setAlignment(Component.CENTER);
                usersNotCashedOutTitle.getAllStyles().setMarginTop(margin);

                usersNotCashedOutSeparator.getAllStyles().setBgColor(Utilities.FONT_COLOR);

                grid.setAutoFit(true);
                for(String usernameNotCashedOut : ts.getUsersNotCashedOut()) {
                    Label userNotCashedOutLabel = new Label(usernameNotCashedOut, Utilities.getIcon("admin", Utilities.BLUE, Configuration.getStatusBarFontSize() * 2.0f));
                    userNotCashedOutLabel.setTextPosition(Component.RIGHT);
                    userNotCashedOutLabel.getAllStyles().setFont(font);
                    userNotCashedOutLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    usersNotCashedOutContainer.add(userNotCashedOutLabel);
                }

                container.addAll(usersNotCashedOutTitle, usersNotCashedOutSeparator, usersNotCashedOutContainer);
            }
        }

        // Margin on all four sides keeps the content away from the modal's edges.
        container.getAllStyles().setMargin(margin, margin, margin, margin);
        return container;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Registers when the window is initialized, paired with the removal in deinitialize, so a
        // closed window stops getting updates.
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        // Unregisters before the superclass tears the window down.
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage eventMessage) {
        // Only TerminalStatus messages rebuild the view; all other messages are ignored.
        if(eventMessage.getMappable() instanceof TerminalStatus) {
            TerminalStatus ts = (TerminalStatus)eventMessage.getMappable();
            // Rebuild the status view on the EDT with the new terminal status
            Display.getInstance().callSerially(() -> {
                // Detaches the old column so only the new one takes the CENTER slot.
                container.remove();
                container = getContainer(ts);
                add(BorderLayout.CENTER, container);
                // Lays the container out again so the new content shows at once.
                revalidate();
            });
        }
    }

    public static void show() {
        // Each call builds a new window, so it shows the status current at the moment it opens.
        new Modal(new StatusWindow()).show(95, 95);
    }
}
