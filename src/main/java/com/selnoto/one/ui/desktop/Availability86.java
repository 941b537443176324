/*
 * Shows a two-column desktop panel: the left column lists items marked "86" (not available), and
 * the right lists available items with their counts beside a print button. Both columns read from
 * FormManager.getAvailability(), and updateAvailability() rebuilds them while keeping their scroll
 * positions. A user with edit rights can tap either title to open EditAvailability, or tap an item
 * that has a recipe to edit its count. While the panel is initialized it listens for StoreChange
 * messages, and the static instance lets update() refresh the live panel from outside.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.AvailabilityItem;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.util.Formatter;

import java.util.ArrayList;

public class Availability86 extends Container implements EventMessageListener {
    private final int margin = Utilities.getMargin();    
    private final Font font = Utilities.font(Configuration.getMessageFontSize());
    private final SelnotoScrollable availableContent = new SelnotoScrollable();
    private final SelnotoScrollable notAvailableContent = new SelnotoScrollable();
    /**
     * Computed once in the constructor, so later changes to the user or mode take effect only in a
     * newly built panel.
     */
    private final boolean canEditAvailability;
    /**
     * Set in initComponent and cleared by deinitialize or update() once the panel is off the form,
     * so update() only rebuilds a panel that is still shown.
     */
    private static Availability86 instance;
    
    public Availability86() {
        // One row with two equal columns; the order of addAll below decides which list is on the
        // left.
        super(new GridLayout(1, 2));
        // Editing needs a logged-in user granted MODIFY_AVAILABILITY, and is never allowed in
        // MOBILE mode.
        canEditAvailability = FormManager.getMode() != FormManager.MOBILE && Manager.getUser() != null && 
                Manager.getUser().isGranted("MODIFY_AVAILABILITY");
        Container color =  new Container(new BorderLayout());
        Container mono =  new Container(new BorderLayout());
        Container actions =  new Container(new BorderLayout());
        
        // Each pair of scroll buttons is handed to its scrollable below, which drives them;
        // margins are (top, bottom, left, right), giving a half-margin gap under the up button.
        SelnotoButton notAvailableScrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, margin/2, margin, 0).build();
        SelnotoButton notAvailableScrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(margin/2, 0, margin, 0).build();
        SelnotoButton availableScrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, margin/2, margin, 0).build();
        SelnotoButton availableScrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(margin/2, 0, margin, 0).build();
        SelnotoButton printButton = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, margin, 0).setIcon("print").addActionListener(e -> print()).build();
    
        PlainButton availableTitle = new PlainButton(Selnoto.getResourceBundle().getString("AVAILABLE").toUpperCase());
        // The not-available title is the literal "86", not a resource-bundle string like the
        // available title.
        PlainButton notAvailableTitle = new PlainButton("86");
        
        availableContent.setUIID("WhiteBox");
        availableContent.getAllStyles().setPadding(margin, margin, margin, margin);
        availableContent.setScrollUp(availableScrollUp);
        availableContent.setScrollDown(availableScrollDown);
        availableTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        availableTitle.getAllStyles().setFont(Utilities.font(Configuration.getMessageHeaderFontSize()));
        availableTitle.getAllStyles().setAlignment(Component.LEFT);
        color.getAllStyles().setPadding(margin, margin, margin, margin);
        
        notAvailableContent.setUIID("WhiteBox");
        notAvailableContent.getAllStyles().setPadding(margin, margin, margin, margin);
        notAvailableContent.setScrollUp(notAvailableScrollUp);
        notAvailableContent.setScrollDown(notAvailableScrollDown);
        notAvailableTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        notAvailableTitle.getAllStyles().setFont(Utilities.font(Configuration.getMessageHeaderFontSize()));
        notAvailableTitle.getAllStyles().setAlignment(Component.LEFT);
        mono.getAllStyles().setPadding(margin, margin, margin, margin);
        
        printButton.setName("AVAILABILITY_PRINT");

        actions.add(BorderLayout.CENTER, BoxLayout.encloseY(availableScrollUp, availableScrollDown));
        actions.add(BorderLayout.SOUTH, printButton);
        
        color.add(BorderLayout.NORTH, availableTitle);
        color.add(BorderLayout.CENTER, availableContent);
        color.add(BorderLayout.EAST, actions);
        
        mono.add(BorderLayout.NORTH, notAvailableTitle);
        mono.add(BorderLayout.CENTER, notAvailableContent);
        mono.add(BorderLayout.EAST, BoxLayout.encloseY(notAvailableScrollUp, notAvailableScrollDown));
        
        // mono goes first, so the not-available list fills the left cell and the available list
        // with its action buttons fills the right.
        addAll(mono, color);
        
        if(canEditAvailability) {
            availableTitle.addActionListener(e -> EditAvailability.show());
            notAvailableTitle.addActionListener(e -> EditAvailability.show());
        }
        // The lists are refreshed before the first build, as update() and editAvailability also do
        // before a full rebuild.
        FormManager.refreshAvailability();
        updateAvailability();
    }
    
    private void updateAvailability() {
        Availability availability = FormManager.getAvailability();
        // One table row per available item, with the count in the first column and the name in the
        // second.
        TableLayout tableLayout = new TableLayout(availability.availability.size(), 2);
        // Scroll offsets are read before removeAll and put back after revalidate, so a rebuild
        // does not jump the user back to the top.
        int scrollY = availableContent.getScrollY();
        int s86y = notAvailableContent.getScrollY();
        availableContent.removeAll();
        availableContent.setLayout(tableLayout);
        
        notAvailableContent.removeAll();
        
        tableLayout.setGrowHorizontally(true);
        for(AvailabilityItem item : availability.availability) {
            PlainButton qty = new PlainButton(Integer.toString(item.getAvailable()));
            PlainButton name = new PlainButton(item.getName());
            // Only items with a recipe get listeners, since the edit dialog is passed
            // item.getRecipe().
            if(canEditAvailability && item.getRecipe() != null) {
                // The qty label is passed so a plain count change can be shown without rebuilding
                // the lists.
                name.addActionListener(e -> editAvailability(item, qty));
                qty.addActionListener(e -> editAvailability(item, qty));
            }
                
            qty.getAllStyles().setFont(font);
            qty.getAllStyles().setFgColor(0xd5305a);
            qty.getAllStyles().setAlignment(Component.RIGHT);
            qty.getAllStyles().setPadding(0, 0, 0, 0);
            qty.getAllStyles().setMargin(0, 0, 0, 0);
            
            name.getAllStyles().setAlignment(Component.LEFT);
            name.getAllStyles().setFont(font);
            name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            name.getAllStyles().setPadding(0, 0, 0, 0);
            // The left margin, in pixels, makes the gap between the count column and the name.
            name.getAllStyles().setMargin(0, 0, margin, 0);
            name.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            
            availableContent.add(new TableLayout.Constraint().ha(Component.RIGHT).va(Component.TOP), qty);
            availableContent.add(new TableLayout.Constraint().va(Component.TOP), name);
        }
        for(AvailabilityItem item : availability.notAvailable) {
            PlainButton b = new PlainButton(item.getName());
            if(canEditAvailability && item.getRecipe() != null) {
                // No count label exists for these items, so null is passed and editAvailability
                // never updates text in place for them.
                b.addActionListener(e -> editAvailability(item, null));
            }
            b.getAllStyles().setAlignment(Component.LEFT);
            b.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            b.getAllStyles().setFont(font);
            b.getAllStyles().setPadding(0, 0, 0, 0);
            b.getAllStyles().setMargin(0, 0, 0, 0);
            
            notAvailableContent.add(b);
        }
        
        revalidate();
        availableContent.setScrollY(scrollY);
        notAvailableContent.setScrollY(s86y);
    }

    /**
     * A null result from the dialog means nothing changed and is ignored. A result of -1, or a
     * count that crosses zero, moves the item between the two lists, so the data is refreshed and
     * both lists are rebuilt. Any other result only updates this item and its label. Example: 5 to
     * 3 relabels in place; 5 to 0 or 0 to 4 rebuilds.
     */
    private void editAvailability(AvailabilityItem item, Label qty) {
        int original = item.getAvailable();
        Long result = FormManager.editAvailability(item.getName(), item.getRecipe(), item.getAvailable());
        if(result != null) {
            if(result == -1 || (original == 0 && result > 0) || (original > 0 && result == 0)) {
                FormManager.refreshAvailability();
                updateAvailability();
            } else {
                // The item is updated as well as the label, so print() and later edits see the new
                // count without a refresh.
                item.setAvailable(result.intValue());
                if(qty != null) {
                    qty.setText(Long.toString(result));
                    revalidate();
                }
            }
        }
    }
    
    /**
     * Builds receipt lines sized to the printer's characters per line: a starred banner, then the
     * 86 names, then the available counts with names, skipping any empty section. The lines go to
     * Report.showReportAuto as a single group.
     */
    private void print() {
        int chars = Configuration.getReceiptPrinterCharsPerLine();
        ArrayList<String> strings = new ArrayList<>();
        ArrayList<ArrayList<String>> all = new ArrayList<>();
        Availability availability = FormManager.getAvailability();
        strings.add(Formatter.lpad("", '*', chars));
        strings.add(Formatter.center(" AVAILABILITY ", '*', chars));
        strings.add(Formatter.lpad("", '*', chars));
        strings.add("");

        if(!availability.notAvailable.isEmpty()) {
            strings.add(Formatter.rpad("86: ", ' ', chars));
            strings.add("");        
            for(AvailabilityItem item : availability.notAvailable) {
                strings.add(Formatter.rpad(item.getName(), ' ', chars));
            }
            strings.add("");        
        }
        if(!availability.availability.isEmpty()) {
            // The width starts at 1 and grows to the longest count, so with counts 3 and 105 every
            // count is padded to 3 characters and the " - " separators line up.
            int max = 1;
            for(AvailabilityItem item : availability.availability) {
                max = Math.max(max, Integer.toString(item.getAvailable()).length());
            }
            strings.add(Formatter.rpad("Available: ", ' ', chars));
            strings.add("");        
            for(AvailabilityItem item : availability.availability) {
                strings.add(Formatter.rpad(Formatter.rpad(Integer.toString(item.getAvailable()), ' ', max) + " - " + item.getName(), ' ', chars));
            }
            strings.add("");        
        }

        all.add(strings);

        Report.showReportAuto(Selnoto.getResourceBundle().getString("AVAILABLE"), all);
    }

    @Override
    public void fireEvent(EventMessage eventMessage) {
        Object object = eventMessage.getMappable();
        if (object instanceof StoreChange) {
            Display.getInstance().callSerially(() -> updateAvailability());
        }
    }    

    @Override
    protected void initComponent() {
        super.initComponent();
        // Listening starts only while the panel is initialized and stops in deinitialize, so a
        // panel that has left the screen is not rebuilt on store changes.
        FormManager.WSSERVICE.addEventMessageListener(this);
        instance = this;
    }
    
    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
        // instance is kept if the panel is still on the current form, so a deinitialize that
        // leaves it shown does not stop update() from reaching it.
        if(!FormManager.isOnCurrentForm(this)) {
            instance = null;
        }
    }

    /**
     * Refreshes and rebuilds the live panel from outside; if the remembered panel is no longer on
     * any form, it is dropped instead of rebuilt.
     */
    public static void update() {
        if(instance != null) {
            if(instance.getComponentForm() != null) {
                FormManager.refreshAvailability();
                instance.updateAvailability();
            } else {
                instance = null;
            }
        } 
    }

}
