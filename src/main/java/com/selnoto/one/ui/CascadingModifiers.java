/*
 * Builds a horizontal panel with a paged vertical bar of modifier buttons on the left and a side
 * column (modifierBox) that shows the choices for whichever button is selected. Buttons marked
 * with the filled-circle glyph open modals through processRequiredModifier, additional-ingredient
 * and combo-group actions go straight to the adapter, and every other button joins a deselectable
 * group whose selectChanged fills the side column with ingredient choices or preparation toggles.
 * Static fields keep the panel size, selection id, selected button url and both bar pages, so a
 * new panel of the same size and selection restores that state. Preparation toggles build up in
 * pendingPreparations until the group's minimum is met, and only then are they sent to the
 * adapter.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.Selection;

import java.util.ArrayList;
import java.util.List;

public class CascadingModifiers extends Container implements SelnotoButton.Group.Listener, VerticalBar.PageListener  {

    /**
     * Static, so they are shared by every instance; the constructor restores saved state only when
     * these match the new panel's size and selection.
     */
    private static Integer savedHeight;
    private static Integer savedWidth;

    /**
     * modifierGroupPage is written by paged(); modifierPage is written by the side bar's page
     * listener and reset to 0 whenever a new button is selected.
     */
    private static Integer modifierGroupPage;
    private static Integer modifierPage;

    /**
     * selectedButtonUrl is compared with the request url of each grouped button to find the one to
     * reselect.
     */
    private static String selectionRemoteId;
    private static String selectedButtonUrl;

    private final int defaultMargin = Utilities.getMargin();

    /**
     * Holds only the buttons that fall through to the last branch of the constructor loop;
     * selectChanged receives null when the selection is cleared.
     */
    private final SelnotoButton.Group buttonGroup = new SelnotoButton.Group();

    /**
     * Side column that is emptied and rebuilt on every selection change.
     */
    private final Container modifierBox = new Container(new BoxLayout(BoxLayout.Y_AXIS));

    private final Selection selection;

    private final ModifySelectionAdapter modifySelectionAdapter;

    private final VerticalBar modifierGroupBar;
    /**
     * Panel size less this container's own margins; the toggle methods measure every offset
     * against these.
     */
    private final int height;
    private final int width;

    /**
     * Bar currently shown in modifierBox, or null when nothing is selected.
     */
    private VerticalBar modifierBar;
    /**
     * Working preparation list kept while a group's pick count is above zero but below its
     * minimum; null means start again from the selection's own preparations.
     */
    private List<Preparation> pendingPreparations;
    
    public CascadingModifiers(
            int parentHeight, 
            int parentWidth, 
            int modifierWidth, 
            ModifySelectionAdapter modifySelectionAdapter, 
            List<Button> buttons) {

        super(new BoxLayout(BoxLayout.X_AXIS));

        List<Component> containers = new ArrayList<>();
        double fontSize = Configuration.getSystemButtonFontSize();
        // Marker font is 1.25 times the system button size, so a size of 16 gives 20.
        Font font = Utilities.font((int)Math.round(fontSize * 1.25));

        // Width of the filled-circle glyph in that font; it is added to both paddings so the
        // overlaid marker never covers the caption.
        int pad = font.stringWidth(Selnoto.getResourceBundle().getString("FILLED_CIRCLE"));
        
        buttonGroup.setDeselectable(true);
        buttonGroup.setListener(this);
        
        for(Button button : buttons) {
            
            // Layered, so the marker label can be drawn on top of the button.
            Container container = new Container(new LayeredLayout());
            SelnotoButton selnotoButton = new SelnotoButton(button, Configuration.getSystemButtonFontSize());
            selnotoButton.setPaddingLeft(defaultMargin * 3 + pad);
            selnotoButton.setPaddingRight(defaultMargin * 3 + pad);
            selnotoButton.setMargin(0, 0, 0, 0);
            
            container.add(selnotoButton);
            
            // A button whose icon url is the filled-circle glyph is treated as required; it gets
            // the marker and opens a modal instead of joining the group.
            if (button.getIconUrl().equals(Selnoto.getResourceBundle().getString("FILLED_CIRCLE"))) {

                Label label = new Label(button.getIconUrl());
                label.getAllStyles().setFont(font);
                label.getAllStyles().setFgColor(13971546);
                label.getAllStyles().setMarginLeft(defaultMargin * 2);
                // Bottom padding is a sixth of the glyph width, so a 24-pixel glyph gets 4.
                label.getAllStyles().setPaddingBottom(pad / 6);

                container.add(FlowLayout.encloseMiddle(label));
                
                selnotoButton.addActionListener(e -> processRequiredModifier(button));
                
            } else if (button.getAction().equals("com.selnoto.touchscreen.AdditionalIngredient") ||
                    button.getAction().equals("com.valvaza.touchscreen.AdditionalIngredient")) {
                selnotoButton.addActionListener(e -> modifySelectionAdapter.handleSelectionMenuRequest(button.getRequestEventMessage()));
            } else if (button.getAction().equals("com.selnoto.touchscreen.ComboGroup") ||
                    button.getAction().equals("com.valvaza.touchscreen.ComboGroup")) {
                selnotoButton.addActionListener(e -> modifySelectionAdapter.openComboGroupModal(button));
            } else  {
                // Only these buttons take part in selection and drive selectChanged.
                buttonGroup.add(selnotoButton);
            }
            
            containers.add(container);
        }
        getAllStyles().setMargin(0,0,0,0);

        modifierBox.getAllStyles().setMarginLeft(defaultMargin * 2);
        
        int h = parentHeight - getStyle().getVerticalMargins();
        int w = parentWidth- getStyle().getHorizontalMargins();

        // The group bar receives the height and width left over after this container's margins.
        VerticalBar modifierGroupBar = new VerticalBar(h, w, modifierWidth, null, true,  false, false, containers);
        modifierGroupBar.setPageListener(this);
        addAll(modifierGroupBar, modifierBox);
        
        // Selection is read once here; togglePreparationGroup uses this copy, while
        // togglePreparation reads it from the adapter again on each toggle.
        selection = modifySelectionAdapter.getSelection();
        this.modifySelectionAdapter = modifySelectionAdapter;
        this.modifierGroupBar = modifierGroupBar;
        height = h;
        width = w;
        
        // State is restored only when the saved size matches exactly and the selection has the
        // same remote id; anything else starts fresh in the else branch.
        if (savedHeight != null && savedHeight == height && savedWidth != null && savedWidth == width && 
                selectionRemoteId != null && selection.getRemoteId().equals(selectionRemoteId)) {
            if (modifierGroupPage != null) {
                modifierGroupBar.setPage(modifierGroupPage);
            }
            if (selectedButtonUrl != null) {
                SelnotoButton matchButton = null;
                for(SelnotoButton selnotoButton : buttonGroup.getButtons()) {
                    // The match is made on the button's request url, since new button objects are
                    // built for every panel.
                    if (((Button) selnotoButton.getSource()).getRequestEventMessage().getUrl().equals(selectedButtonUrl)) {
                        matchButton = selnotoButton;
                        break;
                    }
                }

                if (matchButton != null) {
                    
                    // Selecting the button resets modifierPage, so keep the saved page first
                    final Integer pg = modifierPage;

                    // Lays the panel out first, so the absolute positions that the toggle methods
                    // read reflect the restored page.
                    revalidate();
                    // Selecting the button runs selectChanged through the listener, which builds
                    // modifierBar.
                    buttonGroup.setSelected(matchButton);
                    if (modifierBar != null && pg != null) {
                        modifierBar.setPage(pg);
                    }
                } else {
                    // The saved button is no longer shown, so its url and page are forgotten.
                    selectedButtonUrl = null;
                    modifierPage = null;
                }
            }
            
        } else {
            // New size or selection: record it and clear every saved page and button.
            savedWidth = width;
            savedHeight = height;
            selectionRemoteId = selection.getRemoteId();
            selectedButtonUrl = null;
            modifierGroupPage = null;
            modifierPage = null;
        }
    }

    /**
     * Clears any group selection before opening the matching modal; an action outside the three
     * listed only clears the selection.
     */
    private void processRequiredModifier(Button button) {
        
        buttonGroup.clearSelected(true);
        
        switch (button.getAction()) {
            case "com.selnoto.touchscreen.Ingredient": case "com.valvaza.touchscreen.Ingredient":
                modifySelectionAdapter.openIngredientModal(button);
                break;
            case "com.selnoto.touchscreen.PreparationGroup": case "com.valvaza.touchscreen.PreparationGroup":
                modifySelectionAdapter.openPreparationModal(button);
                break;
            case "com.selnoto.touchscreen.ComboGroup": case "com.valvaza.touchscreen.ComboGroup":
                modifySelectionAdapter.openComboGroupModal(button);
                break;
        }
        
    }
    
    /**
     * Fills the side column with one toggle button per preparation in the group, plus a caption
     * giving the pick limits, and places the bar level with the selected group button where space
     * allows.
     */
    private void togglePreparationGroup(PreparationGroup preparationGroup, SelnotoButton button) {
        
        // No group found for the button, so the selection is cleared and nothing is shown.
        if (preparationGroup == null) {
            buttonGroup.clearSelected(true);
            return;
        }

        List<Preparation> preps;

        // Copied, so later edits to preps do not reach the selection's list.
        if (selection.getPreparations() != null) {
            preps = new ArrayList(selection.getPreparations());
        } else {
            preps = new ArrayList<>();
        }

        List<Component> containers = new ArrayList<>();

        Label caption = new Label();
        int minAllowed = preparationGroup.getMinAllowed();
        int maxAllowed = preparationGroup.getMaxAllowed();

        caption.getAllStyles().setFgColor(16777215);
        caption.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        caption.getAllStyles().setPadding(0, 0, defaultMargin / 2, defaultMargin / 2);
        caption.getAllStyles().setAlignment(Component.CENTER);

        // Examples: min 0, max 3 gives PICK_UP_TO_X with 3; min 2, max 2 gives PICK_X with 2; min
        // 2, max 4 gives PICK_AT_LEAST_X_UP_TO_Y. When min is above max the caption stays empty.
        if (minAllowed <= maxAllowed) {
            if (minAllowed == 0 || minAllowed == 1) { 
                caption.setText(Selnoto.getResourceBundle().getString(maxAllowed == 1 ? "PICK_X" : "PICK_UP_TO_X", new String[] {Integer.toString(maxAllowed)}));
            } else if (minAllowed == maxAllowed) {
                caption.setText(Selnoto.getResourceBundle().getString("PICK_X", new String[] {Integer.toString(minAllowed)}));
            } else {
                caption.setText(Selnoto.getResourceBundle().getString("PICK_AT_LEAST_X_UP_TO_Y", new String[] {Integer.toString(minAllowed), Integer.toString(maxAllowed)}));
            }
        }

        // An empty caption measures 0, so no space is reserved for it.
        int captionHeight = caption.getPreferredH() > 0 ? caption.getPreferredH() + defaultMargin : 0;
        
        // Offset of the selected button within this panel; the first layout tries to start the bar
        // level with it, with the caption just above.
        int y = button.getAbsoluteY() - getAbsoluteY();
        int topMargin = y >= captionHeight ? y - captionHeight : 0;
        int h = height - y;
        int w = width - (modifierGroupBar.getPreferredW() + modifierBox.getStyle().getHorizontalMargins());
        int toggledCount = 0;
        
        // Counts how many of this group's preparations the selection already holds, so the limit
        // can be applied to the buttons that follow.
        for(Preparation match : preparationGroup.getPreparations()) {
            for(Preparation pref : preps) {
                if (pref.getId() == match.getId()) {
                    toggledCount++;
                    break;
                }
            }
        }
        
        for(Preparation preparation : preparationGroup.getPreparations()) {
            SelnotoButton ob = new SelnotoButton(preparation);
            ob.addActionListener(e -> togglePreparation(ob, caption, preparationGroup, preparation.getId()));
            ob.setToggle();
            ob.setMinWidth(caption.getPreferredW());
            for(Preparation pref : preps) {
                if (pref.getId() == preparation.getId()) {
                    ob.setSelected(true);
                    break;
                }
            }
            // Once the maximum is reached, only buttons that are already selected stay enabled.
            if (toggledCount >= maxAllowed && !ob.isSelected()) {
                ob.setEnabled(false);
            }
            containers.add(ob);
        }
        
        modifierBar = new VerticalBar(h, w, null, modifierGroupBar.getCmpHeight(), true,  false, false, containers);
        boolean bottomAligned = false;
        
        // The bar did not fit below the button, so it is rebuilt ending at the button's bottom
        // edge: with a height of 600, the button at 400 and a row height of 60, y is 140 and h is
        // 460.
        if (modifierBar.isPaging()) {
        
            y = height - (button.getAbsoluteY() - getAbsoluteY() + modifierGroupBar.getCmpHeight());
            topMargin = y >= captionHeight ? y - captionHeight : 0;
            h = height - y;

            // The rejected bar's components are removed before the same containers are put into a
            // new bar.
            modifierBar.removeCmps();
            modifierBar = new VerticalBar(h, w, null, modifierGroupBar.getCmpHeight(), true,  false, false, containers);
            
            // It still does not fit, so the bar starts at the top, below whole rows kept for the
            // caption: a caption of 50 with a row of 60 and a margin of 10 gives 1 row, y of 70, h
            // of 530 and a top margin of 20.
            if (modifierBar.isPaging()) {

                // Reserve whole rows of the group bar for the caption
                int rows = (int)Math.ceil((double)captionHeight/(double)(modifierGroupBar.getCmpHeight() + defaultMargin));
                y = rows * (modifierGroupBar.getCmpHeight() + defaultMargin);
                h = height - y;
                
                modifierBar.removeCmps();
                modifierBar = new VerticalBar(h, w, null, modifierGroupBar.getCmpHeight(), true,  false, false, containers);
                
                topMargin = y - captionHeight;
                
            } else {
                bottomAligned = true;
            }
            
        } 

        // Records the page so that a later panel can restore it.
        modifierBar.setPageListener(i -> modifierPage = i);

        // When bottom aligned, the caption sits below the bar and the bottom margin lifts both off
        // the panel edge.
        if (bottomAligned) {
            modifierBox.getAllStyles().setMarginTop(0);
            modifierBox.getAllStyles().setMarginBottom(topMargin);
            modifierBox.setLayout(new BoxLayout(BoxLayout.Y_AXIS_BOTTOM_LAST));
        } else{
            modifierBox.getAllStyles().setMarginTop(topMargin);
            modifierBox.getAllStyles().setMarginBottom(0);
            modifierBox.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        }
        
        // The caption goes above the bar only when there is room above it and the bar is not
        // bottom aligned.
        if (y >= captionHeight && !bottomAligned) {
            caption.getAllStyles().setMargin(0, defaultMargin, 0, 0);
            modifierBox.addAll(caption, modifierBar);
        } else{
            caption.getAllStyles().setMargin(defaultMargin, 0, 0, 0);
            modifierBox.addAll(modifierBar, caption);
        }
    }
    
    /**
     * Adds or removes one preparation id in the working list and sends the list to the adapter
     * unless the group's minimum is not yet met.
     */
    private void togglePreparation(SelnotoButton ob, Label label, PreparationGroup preparationGroup, long preparationId) {

        Selection selection = modifySelectionAdapter.getSelection();
        
        List<Preparation> preps = pendingPreparations;
        Preparation defaultPrep = null;
        Preparation candidate = null;
        boolean changed = false;
        int toggledCount = 0;

        if (preps == null) {
            if (selection.getPreparations() != null) {
                preps = new ArrayList<>(selection.getPreparations());
            } else {
                preps = new ArrayList<>();
            }
        }

        // toggledCount counts entries that are this preparation or any other preparation of the
        // same group.
        for(Preparation pref : preps) {
            if (pref.getId() == preparationId) {
                defaultPrep = pref;
                toggledCount += 1;
            } else {
                for(Preparation match : preparationGroup.getPreparations()) {
                    if (pref.getId() == match.getId()) {
                        toggledCount += 1;
                        break;
                    }
                }
            }
        }

        if (defaultPrep != null && ob.isSelected()) {
            preps.remove(defaultPrep);
            toggledCount--;
            changed = true;
        } else if (defaultPrep == null && !ob.isSelected()) {
            // The new entry carries only the id.
            candidate = new Preparation();
            candidate.setId(preparationId);
            preps.add(candidate);
            toggledCount += 1;
            changed = true;
        }
        
        // With at least one pick but fewer than the minimum, the caption is highlighted in the
        // same colour as the required marker and the list is kept pending rather than sent; with a
        // minimum of 2, the first pick waits and the second is sent.
        if (changed && toggledCount > 0 && toggledCount < preparationGroup.getMinAllowed()) {
            label.getAllStyles().setFgColor(13971546);
            label.repaint();
            if (toggledCount < preparationGroup.getMaxAllowed()) {
                for (Component cmp : modifierBar.getCmps()) {
                    ((SelnotoButton) cmp).setEnabled(true);
                }
            }
            pendingPreparations = preps;
            changed = false;
        }

        if (changed) {
            // Below the maximum every button is re-enabled; at the maximum every unselected button
            // other than the one just toggled is disabled.
            boolean filtered = toggledCount < preparationGroup.getMaxAllowed();
            if (filtered) {
                for (Component cmp : modifierBar.getCmps()) {
                    ((SelnotoButton) cmp).setEnabled(true);
                }
            } else {
                for(Component cmp : modifierBar.getCmps()) {
                    SelnotoButton b = (SelnotoButton)cmp;
                    if (!b.isSelected() && b != ob) {
                        b.setEnabled(false);
                    }
                }
            }
            label.getAllStyles().setFgColor(16777215);
            label.repaint();
            // Pending list cleared and the full list sent along with the selection's remote id.
            pendingPreparations = null;
            modifySelectionAdapter.updatePreparations(preps, selection.getRemoteId());
        }
    }

    /**
     * Fetches the replacement ingredient buttons with a blocking request on the button's url and
     * shows them in a bar level with the selected button; if the request fails the error is logged
     * and an empty bar is shown.
     */
    private void toggleIngredient(Button button, SelnotoButton ob) {
        
        List<Component> containers = new ArrayList<>();

        int y = ob.getAbsoluteY() - getAbsoluteY();
        int h = height - y;
        int w = width - (modifierGroupBar.getPreferredW() + modifierBox.getStyle().getHorizontalMargins());

        try {
            
            ResponseEventMessage rem = FormManager.WSSERVICE.getRequest(button.getRequestEventMessage().getUrl());
            
            // Buttons are built only when the response's first mappable is a Button.
            if (rem.getMappable() instanceof Button) {
                ArrayList<Button> buttons = new ArrayList(rem.getMappables());
                int fontSize = Configuration.getSystemButtonFontSize();
                for(Button b : buttons) {
                    SelnotoButton selnotoButton = new SelnotoButton(b, fontSize);
                    selnotoButton.addActionListener(e -> changeIngredient(b));
                    containers.add(selnotoButton);
                }
            }
            
        } catch (Exception ex) {
            Log.e(ex);
        }

        modifierBar = new VerticalBar(h, w, null, modifierGroupBar.getCmpHeight(), true,  false, false, containers);
        // No caption here, so the whole offset becomes the top margin.
        modifierBox.getAllStyles().setMarginTop(y);
        modifierBox.getAllStyles().setMarginBottom(0);
        modifierBox.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        modifierBox.add(modifierBar);
    }
    
    /**
     * Sends the chosen button as a request and, when the reply is an Order, makes it the current
     * order.
     */
    private void changeIngredient(Button button) {
        try {
            Mappable mappable = FormManager.WSSERVICE.request(button).getMappable();
            if (mappable instanceof Order) {
                FormManager.setOrder((Order)mappable);        
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Tears down the previous side bar and its pending picks before building the one for the new
     * selection.
     */
    @Override
    public void selectChanged(SelnotoButton selected) {
        
        if (modifierBar != null) {
            modifierBox.removeAll();
            modifierBar = null;
            pendingPreparations = null;
        }

        if (selected != null) {
            
            Button button = (Button)selected.getSource();
            PreparationGroup preparationGroup;

            selectedButtonUrl = button.getRequestEventMessage().getUrl();
            // A new selection starts on the first page of its side bar.
            modifierPage = 0;

            switch (button.getAction()) {
                case "com.selnoto.touchscreen.Ingredient": case "com.valvaza.touchscreen.Ingredient":
                    toggleIngredient(button, selected);
                    break;
                case "com.selnoto.touchscreen.PreparationGroup": case "com.valvaza.touchscreen.PreparationGroup":
                    preparationGroup = modifySelectionAdapter.getPreparationGroup(button);
                    togglePreparationGroup(preparationGroup, selected);
                    break;
            }
            
        } else {
            selectedButtonUrl = null;
            modifierPage = null;
        }
        
        revalidate();
    }

    /**
     * Stores the group bar's page for restoring in a later panel.
     */
    @Override
    public void paged(int page) {
        modifierGroupPage = page;
        // Changing the group page drops the current selection
        buttonGroup.clearSelected(true);
    }
    
}
