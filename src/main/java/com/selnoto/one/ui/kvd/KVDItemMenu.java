/*
 * Builds a three-button modal menu for one selected item: RECIPE fetches the item's recipe rows
 * and shows them as a report, 86 looks up the item's recipe and sends its availability request
 * ending in 0, and CLOSE dismisses the menu. The same buttons can be driven from a bump bar.
 * keyCodePressed maps key codes to setSelected, up, down, enter or close, following the
 * TS_KVD_BUMP_BAR_TYPE setting read in the constructor. The navigation methods share the buttons
 * list and the selected index. The key listener is attached only between initComponent and
 * deinitialize. Callers open the menu through show.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;

public class KVDItemMenu extends Container implements KeyEventListener {
    /**
     * Kept in the same order as the VButtonBar (recipe, 86, close), so indices 0 to 2 used by
     * setSelected and the numeric keys map to those buttons.
     */
    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    /**
     * Index into buttons of the highlighted button, or null until a key first selects one; enter
     * treats null as a request to close.
     */
    private Integer selected;
    /**
     * Overwritten in the constructor from configuration; this initializer only covers the value
     * before that read.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    
    private KVDItemMenu(Selection selection) {
        super(new BorderLayout());
        
        SelnotoButton recipeButton = new SelnotoButton.Builder().addActionListener((e) -> {
            recipe(selection);
        }).setText("RECIPE").setIcon("meal-course").setBgColor(0x48c0b9).build();
        SelnotoButton availability86Button = new SelnotoButton.Builder().addActionListener((e) -> {
            availability86(selection);
        }).setIcon("86").setText("86").build();
        SelnotoButton modalCancelButton = new SelnotoButton.Builder().setBgColor(0xd5305a).setIcon("cancel").addActionListener((e) -> {
            Utilities.close(this);
        }).setText(Selnoto.getResourceBundle().getString("CLOSE").toUpperCase()).build();

        // The second argument names the logic-controls layout as the default; a value other than
        // the three constants makes keyCodePressed ignore every key.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        buttons.add(recipeButton);
        buttons.add(availability86Button);
        buttons.add(modalCancelButton);

        
        add(BorderLayout.CENTER, new VButtonBar(recipeButton, availability86Button, modalCancelButton));
    }

    private void recipe(Selection selection) {
        try {
            // Asks the web service for the item's recipe data; a response that is not a
            // MappableList shows nothing, and any exception is only logged.
            com.selnoto.db.Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/system/com.selnoto.Item/" + selection.getItem()).getMappable();
            if(mappable instanceof MappableList) {
                MappableList list = (MappableList)mappable;

                // The response list itself becomes the single report row, with the item name
                // inserted as its first cell, so [a, b] becomes the row [name, a, b].
                ArrayList<String> data = (ArrayList<String>)list.getList();
                ArrayList<ArrayList<String>> recipe = new ArrayList<>();
                data.add(0, selection.getName());
                recipe.add(data);
                Report.showReportAuto(selection.getName(), recipe);
            }
        } catch(Exception err) {
            Log.e(err);
        }            
    }
    
    private void availability86(Selection selection) {
        try {
            // Two requests: the first loads the Item to learn its recipe id, the second calls that
            // recipe's availability path ending in 0; if the first response is not an Item, no
            // second request is made.
            com.selnoto.db.Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/item/" + selection.getItem()).getMappable();
            if(mappable instanceof Item) {
                Item item = (Item)mappable;
                FormManager.WSSERVICE.getRequest("/ui/recipe/" + item.getRecipe() + "/availability/0");
            }
        } catch(Exception err) {
            Log.e(err);
        }
        // Sits after the try, so the menu closes whether the requests succeeded, were skipped or
        // threw.
        Utilities.close(this);
    }
    
    /**
     * Left unset, so it is 0, the value bumpBarType is compared against first in keyCodePressed.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS;
    
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    
    private static int BUMP_BAR_TYPE_QSR = 2;

    private void setSelected(int index) {
        // Clears the previous highlight first so only one button shows as selected.
        if (selected != null) {
            buttons.get(selected).setSelected(false);
        }
        buttons.get(index).setSelected(true);
        selected = index;
        repaint();
    }

    /**
     * Moves the highlight up with wraparound: from no selection or the first button it jumps to
     * the last, so with three buttons null or 0 becomes 2.
     */
    private void up() {
        if(selected == null || selected == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1);
        }
    }
    
    /**
     * Moves down with wraparound: from no selection or the last button it goes to 0, so with three
     * buttons 2 becomes 0.
     */
    private void down() {
        if(selected == null || selected + 1 == buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected + 1);
        }
    }

    /**
     * Presses the highlighted button as if tapped; with no highlight the key closes the menu
     * instead.
     */
    private void enter() {
        if (selected != null) {
            buttons.get(selected).press(true);
        } else {
            Utilities.close(this);
        }        
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // The listener is attached only while the component is initialized, so once deinitialize
        // runs the menu stops reacting to bump bar keys.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    // Key codes differ per configured bump bar model
    @Override
    public void keyCodePressed(final int keyCode) {
        // Key handling is queued onto the EDT with callSerially so selection changes and repaints
        // happen on the UI thread; keys not listed for the active layout do nothing.
        Display.getInstance().callSerially(() -> {
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch(keyCode) {
                    case VK_1:
                        setSelected(0);
                        break;
                    case VK_2:
                        setSelected(1);
                        break;
                    case VK_3:
                        setSelected(2);
                        break;
                    case VK_UP:
                        up();
                        break;
                    case VK_DOWN:
                        down();
                        break;
                    case VK_ENTER:
                        enter();
                        break;
                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;
                }        
            } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch(keyCode) {
                    case VK_E:
                        Utilities.close(this);
                        break;
                    case VK_7:
                        down();
                        break;
                    case VK_9:
                        up();
                        break;
                    case VK_5:
                        enter();
                        break;
                    case VK_H:
                        setSelected(0);
                        break;
                    case VK_F:
                        setSelected(1);
                        break;
                    case VK_D:
                        setSelected(2);
                        break;
                }        
            } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch(keyCode) {
                    case VK_C:
                        Utilities.close(this);
                        break;
                    case VK_G:
                        down();
                        break;
                    case VK_F:
                        up();
                        break;
                    case VK_H:
                        enter();
                        break;
                    case VK_1:
                        setSelected(0);
                        break;
                    case VK_2:
                        setSelected(1);
                        break;
                    case VK_3:
                        setSelected(2);
                        break;
                }        
            }
        });
    }

    @Override
    public void keyReleased(int keyCode) {
    }

    @Override
    public void keyCharPressed(char keyChar) {
    }
    
    public static void show(Selection selection) {
        // The modal is titled with the item name and wraps the menu; every close path calls
        // Utilities.close on the menu itself.
        Modal modal = new Modal(selection.getName(), new KVDItemMenu(selection));
        modal.show();
    }
}
