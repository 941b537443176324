/*
 * Builds a modal menu for a kitchen display with buttons to switch views, move the order grid
 * between screens, check health, disable the terminal, show dependencies, close or exit. Each
 * button runs its action through a listener, and most actions close the menu before or after their
 * effect. The same buttons are kept in a list so that a bump bar can drive the menu: the
 * configured bump bar type decides which key codes move the highlighted index up or down, press
 * the highlighted button or close the menu. Key handling only runs while the component is
 * initialized, because the listener is registered in initComponent and removed in deinitialize.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Health;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;

public class KvdMenu extends Container implements KeyEventListener {
    
    /**
     * Holds every button in the same order as the button bar, with left and right in between, so
     * the bump bar index walks the visible buttons top to bottom; with nine buttons the valid
     * indexes are 0 to 8.
     */
    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    
    private final int margin = Utilities.getMargin();
    private final OrderGrid orderGrid;
    /**
     * Index into buttons of the highlighted button, or null until the bump bar first moves the
     * highlight.
     */
    private Integer selected;
    
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    
    private KvdMenu(OrderGrid orderGrid) {
        super(new BorderLayout());
        SelnotoButton view = new SelnotoButton.Builder().addActionListener(e->view()).
            setText(Selnoto.getResourceBundle().getString("VIEW").toUpperCase())
           .setIcon("view").build();     

        SelnotoButton orders = new SelnotoButton.Builder().addActionListener(e->orders()).
            setText(Selnoto.getResourceBundle().getString("ORDERS").toUpperCase())
           .setIcon("orders").build();     

        SelnotoButton left = new SelnotoButton.Builder().addActionListener(e->left())
            .setMargin(0, 0, 0, margin/2).setText("LEFT").build();     

        SelnotoButton right = new SelnotoButton.Builder().addActionListener(e->right()).
            setMargin(0, 0, margin/2, 0).setText("RIGHT").build();     

        SelnotoButton health = new SelnotoButton.Builder().addActionListener(e->health()).
            setText(Selnoto.getResourceBundle().getString("HEALTH").toUpperCase())
           .setIcon("system-status").build();     

        SelnotoButton disableTerminal = new SelnotoButton.Builder().addActionListener(e->disableTerminal()).
            setText(Selnoto.getResourceBundle().getString("TERMINAL_DISABLE").toUpperCase())
           .setIcon("disabled-terminal").build();     

        SelnotoButton dependencies = new SelnotoButton.Builder().addActionListener(e->showDependencies()).
            setText(Selnoto.getResourceBundle().getString("FILLED_CIRCLE")+ Selnoto.getResourceBundle().getString("CIRCLE")).build();     

        SelnotoButton close = SelnotoButton.Builder.cancel().addActionListener(e->Utilities.close(this)).
            setText(Selnoto.getResourceBundle().getString("CLOSE").toUpperCase())
           .build();     

        SelnotoButton exit = new SelnotoButton.Builder().addActionListener(e->FormManager.exit()).
            setText(Selnoto.getResourceBundle().getString("EXIT").toUpperCase())
           .setIcon("logout").setBgColor(0xd5305a).build();     
            
        // Any configured value other than the three known types leaves every bump bar key without
        // effect in keyCodePressed.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        buttons.add(view);
        buttons.add(orders);
        buttons.add(left);
        buttons.add(right);
        buttons.add(health);
        buttons.add(disableTerminal);
        buttons.add(dependencies);
        buttons.add(close);
        buttons.add(exit);
    
        add(BorderLayout.CENTER, new VButtonBar(view, orders,
                GridLayout.encloseIn(2, left, right),
                health,
                disableTerminal,
                dependencies,
                close,
                exit));
        this.orderGrid = orderGrid;
    }
    
    private void view() {
        Utilities.close(this);
        KVDView.show();
    }
    
    private void orders() {
        Utilities.close(this);
        KVDOrdersMenu.show(orderGrid);
    }
    
    /**
     * Moves the order grid first and then closes the menu, whereas view, orders and health close
     * the menu before showing the next screen.
     */
    private void left() {
        orderGrid.screenLeft();
        Utilities.close(this);
    }
    
    private void right() {
        orderGrid.screenRight();
        Utilities.close(this);
    }

    private void health() {
        Utilities.close(this);
        Health.show();
    }

    /**
     * The processing indicator is disposed in finally, so it goes away even when the request
     * throws; the error is only logged and the menu stays open.
     */
    private void disableTerminal() {
        AsyncModal.showProcessing();
        try {
            FormManager.WSSERVICE.getRequest("/ui/terminal/enable/false");
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    private void showDependencies() {
        Dependencies.show();
    }
    
    /**
     * Clears the previous highlight before setting the new one, so at most one button is shown as
     * selected.
     */
    private void setSelected(int i) { 
        if(selected != null) {
            buttons.get(selected).setSelected(false);
        }
        buttons.get(i).setSelected(true);
        selected = i;
        repaint();
    }
    
    /**
     * Wraps around: with nothing selected, or at index 0, the highlight jumps to the last button,
     * index 8 with nine buttons.
     */
    private void up() { 
        if(selected == null || selected == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1); 
        }
    }

    /**
     * Wraps around the other way: with nothing selected, or at the last index, the highlight goes
     * to index 0, so the first press of down selects the first button.
     */
    private void down() { 
        if(selected == null ||  (selected + 1) == buttons.size()) {
            setSelected(0); 
        } else {
            setSelected(selected + 1);
        }
    }
    
    /**
     * Pressing enter before any button is highlighted closes the menu instead of triggering a
     * button.
     */
    private void enter() { 
        if(selected != null) {
            buttons.get(selected).press(true);
        } else {
            Utilities.close(this);
        }
    }
    
    @Override   
    protected void initComponent() {
        super.initComponent();
        // Registering here and removing in deinitialize limits bump bar handling to the time the
        // menu is on screen; a listener left registered would keep reacting to keys after the menu
        // closed.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }
   
    @Override   
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyReleased(int keyCode) {
        
    }
    
    @Override
    public void keyCharPressed(char c) {
        
    }        
    
    @Override
    public void keyCodePressed(int keyCode) {
        // The key handling is queued with callSerially, so the selection changes, repaints and
        // button presses run on the UI thread.
        Display.getInstance().callSerially(()-> {
            // Logic Controls bars use the standard arrow, enter and escape keys, with left acting
            // as up and right acting as down.
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode) {
                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;
                    case VK_ENTER:
                        enter();
                        break;
                    case VK_LEFT:
                    case VK_UP: 
                        up();
                        break;
                    case VK_RIGHT:
                    case VK_DOWN: 
                        down();
                        break;    
                }       
            } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20) {    
                // On this layout two keys move up and two move down, 5 presses the highlighted
                // button and E closes the menu.
                switch (keyCode) {
                    case VK_9:
                        up();
                        break;
                    case VK_5:
                        enter();
                        break;
                    case VK_7:
                        down();
                        break;
                    case VK_A:
                        down();
                        break;
                    case VK_C:
                        up();
                        break;
                    case VK_E:
                        Utilities.close(this);
                        break;
                }       
            } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                // Here D and F move up, E and G move down, H presses the highlighted button and C
                // closes the menu.
                switch (keyCode) {
                    case VK_D:
                        up();
                        break;
                    case VK_E:
                        down();
                        break;
                    case VK_C:
                        Utilities.close(this);
                        break;
                    case VK_F:
                        up();
                        break;
                    case VK_G:
                        down();
                        break;
                    case VK_H:
                        enter();
                        break;
                }
            }     
        });
        
    }
    
    /**
     * Creates a fresh menu on each call and shows it inside a modal whose title comes from the
     * resource bundle.
     */
    public static void show(OrderGrid orderGrid) {
        new Modal(Selnoto.getResourceBundle().getString("ORDER_MENU_CHANGE_MENU"), 
            new KvdMenu(orderGrid)).show();
    }
}
