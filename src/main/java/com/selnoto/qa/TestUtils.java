/*
 * Test helpers that find labels and buttons in the current Codename One UI by text or component
 * name and simulate taps on them, built on the framework's testing TestUtils. Pointer clicks send
 * a press and then a release to the current form at a point 30% into the target's width and
 * height, with a 100 ms pause after each. Button clicks call the button's pressed and released
 * methods directly. Label waits poll until the label appears, using invokeAndBlock when called on
 * the EDT. AREA_LAYOUT is the component name that the area-layout click looks up.
 */
package com.selnoto.qa;

import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.selnoto.layout.AreaLocation;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoForm;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.desktop.AreaLayout;

import java.util.ArrayList;

public class TestUtils {
    
    public static final String PAYMENT_AMOUNT = "PAYMENT_AMOUNT";
    public static final String PAYMENT_TENDERED = "PAYMENT_TENDERED";
    public static final String PAYMENT_MANUAL_ENTRY = "PAYMENT_MANUAL_ENTRY";
    public static final String PAYMENT_GRATUITY = "PAYMENT_GRATUITY";
    public static final String PAYMENT_TIP = "PAYMENT_TIP";
    public static final String PAYMENT_NUMBER = "PAYMENT_NUMBER";
    public static final String PAYMENT_EXP_DATE = "PAYMENT_EXP_DATE";
    public static final String PAYMENT_SECURITY_CODE = "PAYMENT_SECURITY_CODE";
    public static final String ORDER = "ORDER";
    public static final String MESSAGE = "MESSAGE";
    public static final String ITEM = "ITEM";
    public static final String QUANTITY_SELECTOR = "QUANTITY_SELECTOR";
    public static final String SEAT_SELECTOR = "SEAT_SELECTOR";
    public static final String COURSE_SELECTOR = "COURSE_SELECTOR";
    public static final String SWITCH_PRICING = "SWITCH_PRICING";
    public static final String MENU = "MENU";
    public static final String VIEW = "VIEW";
    public static final String FIRE = "FIRE";
    public static final String HOLD = "HOLD";
    public static final String CANCEL = "CANCEL";
    public static final String BACK = "BACK";
    
    public static final String AVAILABILITY_TABS = "AVAILABILITY_TABS";
    public static final String ATTENDANCE_TABS = "ATTENDANCE_TABS";
    public static final String AVAILABILITY_PRINT = "AVAILABILITY_PRINT";
    /**
     * This holds the same value as SWITCH_PRICING, so either constant finds the same component.
     */
    public static final String ORDER_SWITCH_PRICING = "SWITCH_PRICING";
    
    public static final String AREA_LAYOUT = "AREA_LAYOUT";
    
    public static final String CASH_IN_OUT_FIELD = "FIELD_";
    public static final String CASH_IN_OUT_ADD = "ADD_";
    public static final String CASH_IN_OUT_SUBTRACT = "SUBTRACT_";
    
    public static final String ORDER_LIST_AREA_TABS = "AREA_TABS";

    public static final String ASYNC_MODAL_CANCEL = "ASYNC_MODAL_CANCEL";
    
    public static final String ORDER_PROPERTIES_BAR = "ORDER_PROPERTIES_BAR";
    public static final String NEW_ORDER_BAR = "NEW_ORDER_BAR";
    public static final String ORDER_LIST_ORDER_TYPE_BAR = "ORDER_TYPE_BUTTON_BAR";
    public static final String ORDER_SIDE_MENU = "ORDER_SIDE_MENU";
    public static final String MAIN_BAR = "MAIN_BAR";
    public static final String SETUP_BAR = "SETUP_BAR";
    public static final String TOOLS_BAR = "TOOLS_BAR";
    public static final String REPORTS_BAR = "REPORTS_BAR";
    public static final String BATCH_BAR = "BATCH_BAR";
    
    
    /**
     * Finds the label by text, falling back to a lookup by name.
     * @param name label text or component name
     * @return the label, or null if none was found
     */
    public static Label findLabel(String name) {
        Label l = com.codename1.testing.TestUtils.findLabelText(name);
        if(l == null) {
            // The cast assumes that the named component is a Label; a component of any other type
            // throws ClassCastException instead of returning null.
            return (Label)com.codename1.testing.TestUtils.findByName(name);
        }
        return l;
    }
    
    /**
     * Searches only inside the component named buttonBarName and returns null when that name is
     * missing or does not belong to a Container.
     */
    public static Label findLabel(String buttonBarName, String name) {
        Component c= com.codename1.testing.TestUtils.findByName(buttonBarName);
        Log.p("findLabel Component: "+c);
        if(c != null && c instanceof Container) {
            return findLabelText((Container)c, name);
        }
        return null;
    }
    
    /**
     * A depth-first search in child order that returns the first match. It recurses into nested
     * containers but does not search inside a Label.
     */
    private static Label findLabelText(Container c, String name) {
        int l = c.getComponentCount();
        for(int iter = 0 ; iter < l ; iter++) {
            Component i = c.getComponentAt(iter);
            if(i instanceof Label) {
                Label l1 = (Label)i;
                String text = l1.getText();
                if(text != null && text.equals(name)) {
                    return l1;
                }
                // A second test lets a label match on the text stored in its cn1$origText client
                // property when its displayed text differs from name.
                text = (String)i.getClientProperty("cn1$origText");
                if(text != null && text.equals(name)) {
                    return l1;
                }
            } else {
                if(i instanceof Container) {
                    Label r = findLabelText((Container)i, name);
                    if(r != null) {
                        return r;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * For an SelnotoButton the inner Button is returned. Returns null for an unknown name or any
     * other component type.
     */
    public static Button findButton(String name) {
        Component c = com.codename1.testing.TestUtils.findByName(name);
        if(c != null) {
            // This check comes first so that a SelnotoButton yields the inner Button from
            // getButton instead of the wrapper.
            if(c instanceof SelnotoButton) {
                return ((SelnotoButton)c).getButton();
            }
            if(c instanceof PlainButton) {
                return (PlainButton)c;
            }
            if(c instanceof Button) {
                return (Button)c;
            }
        }
        return null;        
    }
    
    public static void clickLabel(String text) {
        // This looks up by text only, without the name fallback that findLabel uses.
        clickComponent(com.codename1.testing.TestUtils.findLabelText(text));
    }
    
    public static void clickLabel(String ofButtonBar, String text) {
        clickComponent(findLabel(ofButtonBar, text));
    }
    
    public static void clickByName(String text) {
        clickComponent(com.codename1.testing.TestUtils.findByName(text));
    }
    
    /**
     * l must not be null. The helpers that pass in a lookup result throw a NullPointerException
     * here when nothing matched.
     */
    public static void clickComponent(Component l) {
        // Absolute coordinates are needed because the event goes to the current form. A component
        // at x 200 with width 100 gets x = 200 + (int)(100 * 0.3f) = 230.
        int x = l.getAbsoluteX() + (int)((float)l.getWidth() * 0.3f);
        int y = l.getAbsoluteY() + (int)((float)l.getHeight() * 0.3f);
        // The form routes the press to whatever component lies under the point, so an overlapping
        // component would receive the tap instead of l.
        Display.getInstance().getCurrent().pointerPressed(x, y);
        com.codename1.testing.TestUtils.waitFor(100);
        Display.getInstance().getCurrent().pointerReleased(x, y);
        com.codename1.testing.TestUtils.waitFor(100);        
    }
    
    public static void clickButton(Button b) {
        // Calling the button's own handlers skips hit-testing, so the button receives the events
        // wherever it sits on the form.
        b.pressed();
        com.codename1.testing.TestUtils.waitFor(100);
        b.released();
        com.codename1.testing.TestUtils.waitFor(100);        
    }
    
    public static void clickButtonByName(String text) {
        // An unknown name makes findButton return null, and clickButton then throws a
        // NullPointerException.
        clickButton(findButton(text));
    }
    
    /**
     * Index path from the topmost recorded container down to c. For example, c at index 2 in a
     * child at index 0 gives {0, 2}. The walk stops below the container whose parent is an
     * SelnotoForm. Null c gives an empty array.
     */
    private static int[] getComponentPath(Component c) {
        ArrayList t = new ArrayList();
        if(c != null) {
            Container parent = c.getParent();
            // The walk also ends when it reaches a container without a parent, and then keeps
            // every index gathered so far.
            while (parent != null && !(parent.getParent() instanceof SelnotoForm)) {
                int ix = parent.getComponentIndex(c);    
                // getComponentIndex returns -1 when c is not among the parent's children; the path
                // then ends at the last found level.
                if(ix != -1) {
                    t.add(ix);
                    c = parent;
                    parent = parent.getParent();
                } else {
                    parent = null;
                }

            }
        }
        int[] r = new int[t.size()];
        // indexes were collected from the component upwards; store them top-down
        for(int iter = t.size() - 1 ; iter >= 0 ; iter--) {
            // With t = [2, 0], iteration 1 writes r[0] = 0 and iteration 0 writes r[1] = 2.
            r[t.size() - iter - 1] = (int)t.get(iter);
        }
        return r;
    }

    private static void waitForLabelImpl(final String labelName, final long timeout) {
        long end = System.currentTimeMillis() + timeout;
        // findLabel matches by text first and then by name. A label that is already present
        // returns at once, even when timeout is 0.
        while(findLabel(labelName) == null) {
            try {
                Thread.sleep(50);
                // The deadline is checked only after each 50 ms sleep, so a timeout of 1000 allows
                // about 20 polls before the failed assertion.
                if(System.currentTimeMillis() > end) {
                    com.codename1.testing.TestUtils.assertBool(false, "Waiting for label " + labelName + " timed out!");
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    public static void waitForLabelName(final String name, final long timeout) {
        if(Display.getInstance().isEdt()) {
            // On the EDT, invokeAndBlock runs the polling while the EDT keeps handling events.
            // Sleeping on the EDT itself would freeze the UI, and the label could never appear.
            Display.getInstance().invokeAndBlock(new Runnable() {

                @Override
                public void run() {
                    waitForLabelImpl(name, timeout);
                }
            });
        } else {
            waitForLabelImpl(name, timeout);
        }
        // This pause runs after the label is found, on both paths.
        com.codename1.testing.TestUtils.waitFor(50);
    }

    public static void clickAreaLayoutTable(String name) {
        Log.p("clickAreaLayoutTable: "+name);
        // The cast assumes that the component named AREA_LAYOUT is an AreaLayout. If that name or
        // the table location is missing, the method logs the lookups and clicks nothing.
        AreaLayout al = (AreaLayout)com.codename1.testing.TestUtils.findByName(AREA_LAYOUT);
        Log.p("AreaLayout: "+al);
        if(al != null) {
            AreaLocation l = al.getLocation(name);
            Log.p("AreaLocation: "+l);
            if(l != null) {
                // The point uses the layout's getX and getY for the location plus 30% of the
                // location's own width and height. It is then pressed and released like
                // clickComponent does.
                int x = al.getX(l) + (int)((float)l.getWidth() * 0.3f);
                int y = al.getY(l) + (int)((float)l.getHeight() * 0.3f);
                Display.getInstance().getCurrent().pointerPressed(x, y);
                com.codename1.testing.TestUtils.waitFor(100);
                Display.getInstance().getCurrent().pointerReleased(x, y);
                com.codename1.testing.TestUtils.waitFor(100);  
            }
        }        
    }
    
}
