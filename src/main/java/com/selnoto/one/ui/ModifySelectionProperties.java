/*
 * Builds the panel for changing the properties of selected table rows, driven by the selection
 * menu held by the adapter superclass. Seat and course selectors go on the north and south edges,
 * but only when a selected row is its own selection root and the menu turns that view on. The
 * centre holds a bar of the menu's main buttons, then either cascading modifiers or a vertical bar
 * of modifier buttons, sized from the height left over. Presses are handed back to the superclass
 * handlers for seats, courses, holds, buttons and modifiers.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;

public class ModifySelectionProperties extends ModifySelectionAdapter {
    private ButtonBar buttonBar;
    private CascadingModifiers cascadingModifiers;

    /**
     * updateSelectionMenu must run first because everything below depends on selectionMenu; if it
     * stays null, the selectors are created and wired but nothing is added to the panel.
     */
    public ModifySelectionProperties(ArrayList<Table.RowInfo> selected, int width, int height) {
        super(new BorderLayout());
        updateSelectionMenu(selected);
        courseSelector = CourseSeatSelector.course(width);
        seatSelector = CourseSeatSelector.seat(width);
        courseSelector.setListener(source -> setCourse(source));
        seatSelector.setListener(source -> setSeat(source));
        if (selectionMenu != null) {
            ArrayList buttons = new ArrayList<>();
            Container mainContainer = new Container(BoxLayout.y());
            int fontSize = Configuration.getSystemButtonFontSize();
            if (FormManager.getMode() == FormManager.MOBILE) {
                mainContainer.setScrollableY(true);
                mainContainer.setScrollVisible(false);
            }

            // A row counts as a line when its selection root is the row itself, and one such row
            // is enough to show the seat and course selectors.
            boolean hasLineMenu = false;
            for(Table.RowInfo rowInfo : selected) {
                if (getSelectionRoot(rowInfo) == rowInfo) {
                    hasLineMenu = true;
                    break;
                }
            }

            if (hasLineMenu) {
                if (selectionMenu.isSeatView()) {
                    Container seatWrapper = BoxLayout.encloseY(seatSelector, new Divider());
                    add(BorderLayout.NORTH, seatWrapper);
                    Integer seat = getSeat();
                    if (seat != null) {
                        seatSelector.setSelected(seat);
                    } else {
                        seatSelector.setSelected(null);
                    }
                    // height tracks the vertical space still free for the modifier area, so each
                    // selector wrapper placed on a border edge is taken off it.
                    height -= seatWrapper.getPreferredH();
                }

                if (selectionMenu.isCourseView()) {
                    Container courseWrapper = BoxLayout.encloseY(new Divider(), courseSelector);
                    add(BorderLayout.SOUTH, courseWrapper);
                    Integer course = getCourse();
                    if (course != null) {
                        courseSelector.setSelected(course);
                    } else {
                        courseSelector.setSelected(null);
                    }
                    height -= courseWrapper.getPreferredH();
                }
            }

            for (Button button : selectionMenu.getMain()) {
                if (button.getAction().equals("HOLD")) {
                    // The label holds the hold-until time in milliseconds
                    long holdUntil = Long.parseLong(button.getLabel());
                    long difference = holdUntil - System.currentTimeMillis();
                    long durationInSeconds = 0L;
                    // A zero label, or a difference above the threshold, leaves the duration at 0;
                    // otherwise milliseconds become whole seconds, so a hold ending 90500 ms from
                    // now gives 90.
                    if (holdUntil != 0L && difference <= 1000000000000L) {
                        durationInSeconds = difference / 1000L;
                    } 

                    TimeButton timeButton = new TimeButton(button);
                    timeButton.setQuantity((int) durationInSeconds);
                    // Confirming sends the chosen quantity to setHold, while toggling is handled
                    // like any other menu button.
                    timeButton.addActionListener(e -> setHold(timeButton.getQuantity()));
                    timeButton.setToggleListener(() -> processButton(button));
                    buttons.add(timeButton);
                } else {
                    SelnotoButton pushButton = new SelnotoButton(button, fontSize);
                    pushButton.addActionListener(e -> processButton(button));
                    buttons.add(pushButton);
                }
            }

            buttonBar = new ButtonBar(buttons);
            buttonBar.setPaging(false);
            buttonBar.setFixedWidth(width);
            mainContainer.add(buttonBar);

            if (selectionMenu.getModifiers() != null && !selectionMenu.getModifiers().isEmpty()) {
                ArrayList<Button> others = new ArrayList(selectionMenu.getModifiers());
                // A positive TS_MODIFIER_BAR_COLS value selects the column-based cascading layout;
                // the default of -1, or any value up to 0, falls back to one vertical bar of push
                // buttons.
                int modifierBarColumns = Configuration.getIntegerParam("TS_MODIFIER_BAR_COLS", -1);
                if (modifierBarColumns > 0) {
                    mainContainer.add(new Divider());
                    // Measured after the divider is added, so the modifiers get only the height
                    // not already used by the selectors, the button bar and the divider.
                    cascadingModifiers = new CascadingModifiers(height - mainContainer.getPreferredH(), width, modifierBarColumns, ModifySelectionProperties.this, others);
                    mainContainer.add(cascadingModifiers);
                } else {
                    ArrayList<Component> cascadingButtons = new ArrayList();
                    for (Button button : others) {
                        SelnotoButton pushButton = new SelnotoButton(button, fontSize);
                        pushButton.addActionListener(e -> processModifier(button));
                        cascadingButtons.add(pushButton);
                    }
                    mainContainer.add(new Divider());
                    mainContainer.add(new VerticalBar(height - mainContainer.getPreferredH(), width, null, null, true, false, false, cascadingButtons));
                }
            }

            add(BorderLayout.CENTER, mainContainer);
        } 
    }
}
