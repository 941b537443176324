/*
 * Builds a modal menu of order-grid actions: TOP and LAST move the given OrderGrid, RECALL LAST
 * and RECALL LIST recall orders through the web service, and CLOSE dismisses the menu. The recall
 * buttons appear only when the recall list fetched in the constructor has entries. Bump bar keys,
 * read according to the TS_KVD_BUMP_BAR_TYPE setting, move a wrapping highlight over the buttons
 * list and press the highlighted button. The key listener is attached only between initComponent
 * and deinitialize. Callers open the menu through show.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class KVDOrdersMenu extends Container implements KeyEventListener {
    /**
     * Built in display order; its size varies, so up and down wrap by buttons.size() and this menu
     * has no direct-select keys.
     */
    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    private Integer selected;
    private final OrderGrid orderGrid;
    /**
     * Starts empty so a failed or non-list recall response simply hides the recall buttons.
     */
    private ArrayList<OrderInfo> recallOrderList = new ArrayList();
    
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;

    private KVDOrdersMenu(OrderGrid orderGrid) {
        super(new BorderLayout());
        try {
            // Fetched before the buttons are built because its size decides which recall buttons
            // exist; errors are logged and leave the list empty.
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/kvd/recallList").getMappable();
            if(mappable instanceof MappableList) {
                MappableList orders = (MappableList)mappable;
                recallOrderList = new ArrayList(orders.getList());
            }
        } catch (Exception e) {
            Log.e(e);
        }
        
        this.bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        SelnotoButton top = new SelnotoButton.Builder().addActionListener((e) -> {
            top();
        }).setText("TOP").build();
        SelnotoButton last = new SelnotoButton.Builder().addActionListener((e) -> {
            last();
        }).setText(Selnoto.getResourceBundle().getString("LAST").toUpperCase()).build();
        SelnotoButton modalCancel = SelnotoButton.Builder.cancel().addActionListener((e) -> {
            Utilities.close(this);
        }).setText(Selnoto.getResourceBundle().getString("CLOSE").toUpperCase()).build();
        
        buttons.add(top);
        buttons.add(last);
        // One recall order adds only RECALL LAST, and two or more also add RECALL LIST, so list
        // sizes 0, 1 and 3 give 3, 4 and 5 buttons.
        if (!recallOrderList.isEmpty()) {
            buttons.add(new SelnotoButton.Builder().addActionListener((e) -> {
                recallLast();
            }).setText("RECALL LAST").build());
            if (recallOrderList.size() > 1) {
                buttons.add(new SelnotoButton.Builder().addActionListener((e) -> {
                    recallList();
                }).setText("RECALL LIST").build());
            }
        }
        buttons.add(modalCancel);
        
        add(BorderLayout.CENTER, new VButtonBar(buttons.toArray(new Component[buttons.size()])));
        // The button lambdas read orderGrid only when pressed, after construction has finished.
        this.orderGrid = orderGrid;
    }

    private void top() {
        // Closes the menu first, then scrolls the grid; last follows the same order.
        Utilities.close(this);
        orderGrid.top();
    }
    
    private void last() {
        Utilities.close(this);
        orderGrid.last();
    }
    
    private void recallLast() {
        try {
            // Only a Status reporting success closes the menu and shows a fresh OrderGrid; a
            // failed Status or other response leaves the menu open, and exceptions are only
            // logged.
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/kvd/recallLast").getMappable();
            if(mappable instanceof Status && ((Status)mappable).isSuccess()) {
                Utilities.close(this);
                FormManager.show(new OrderGrid());
            }
        } catch(Exception err) {
            Log.e(err);
        }            
    }
    
    private void recallList() {
        // Opens the recall picker on the list fetched at construction; after show returns, a
        // submitted dialog closes this menu and shows a new OrderGrid, otherwise the menu stays
        // open.
        RecallList dlg = new RecallList(recallOrderList);
        dlg.show();
        if (dlg.isSubmitted()) {
            Utilities.close(this);
            FormManager.show(new OrderGrid());
        }
    }
    
    /**
     * Left unset, so it is 0, the value bumpBarType is compared against first in keyCodePressed.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS;
    
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    
    private static int BUMP_BAR_TYPE_QSR = 2;

    private void setSelected(int index) {
        if (selected != null) {
            buttons.get(selected).setSelected(false);
        }
        buttons.get(index).setSelected(true);
        selected = index;
        repaint();
    }

    /**
     * Wraps like down: with five buttons, null or 0 becomes 4.
     */
    private void up() {
        if(selected == null || selected == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1);
        }
    }
    
    /**
     * With five buttons, null or 4 becomes 0; otherwise the index grows by one.
     */
    private void down() {
        if(selected == null || selected + 1 == buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected + 1);
        }
    }

    /**
     * With no highlight, enter closes the menu rather than pressing a button.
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
        // Attached only while initialized; deinitialize removes it so a closed menu no longer
        // handles keys.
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
        // Runs on the EDT via callSerially; only navigation, press and close keys are mapped,
        // since button positions depend on the recall list.
        Display.getInstance().callSerially(() -> {
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch(keyCode) {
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
    
    public static void show(OrderGrid orderGrid) {
        // The title is the localized ORDERS string in upper case; the grid is passed through for
        // TOP and LAST.
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("ORDERS").toUpperCase(), new KVDOrdersMenu(orderGrid));
        modal.show();
    }
}
