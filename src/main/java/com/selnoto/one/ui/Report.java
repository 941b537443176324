/*
 * Shows a report inside a Modal, either as centered monospace text lines in a scrollable white
 * panel or as a web page in a Browser, with a row of buttons along the bottom. The static show
 * methods pick one of the private constructors and open the Modal. The no-argument constructor
 * builds the font, buttons and bottom row that both forms share. While the component is
 * initialized it receives key codes from the KeyEventDispatcher and maps them, by the configured
 * bump bar type, to button selection, pressing, scrolling or closing.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Report extends Container implements KeyEventListener {
    
    /**
     * Has no initializer, so its value is 0; it is also the fallback when the configuration
     * parameter is missing.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;
    /**
     * Index into buttons of the highlighted button; null until left or right is first used, and
     * enter treats null as a request to close.
     */
    private Integer selected;
    
    private final Font font;
    /**
     * Only cancel and print are added here, so left and right cycle between them and never reach
     * the scroll buttons; in URL mode print is removed, leaving just cancel.
     */
    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    private final Container buttonsBox = new Container(BoxLayout.xCenter());
    private final int margin;
    private int bumpBarType;

    private SelnotoButton cancel;
    private SelnotoButton print;
    private SelnotoButton scrollUp;
    private SelnotoButton scrollDown;
    private final SelnotoScrollable content;
    
    private ArrayList<ArrayList<String>> report;

    private Report() {
        super(new BorderLayout());
        // A configured font size of 7 or more gives medium monospace text; anything lower gives
        // small.
        font = Font.createSystemFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Configuration.getFontSize() >= 7 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        margin = Utilities.getMargin();
        bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
        
        cancel = new SelnotoButton.Builder().
                    cancel().
                    setMargin(0, 0, margin / 2, margin / 2).
                    addActionListener(event -> {
                        // Disposes only when the report is hosted in a Modal; in any other form
                        // the button does nothing.
                        if (getComponentForm() instanceof Modal) {
                            ((Modal)getComponentForm()).dispose();
                        }
                    }).
                    build();

        print = new SelnotoButton.Builder().
                    print().
                    setMargin(0, 0, margin / 2, margin / 2).
                    addActionListener(event -> {
                        print();
                    }).
                    build();
        
        scrollUp = SelnotoButton.Builder.
                    scrollButton(true).
                    setMargin(0, 0, margin / 2, margin / 2).
                    build();
        
        scrollDown = SelnotoButton.Builder.
                    scrollButton(false).
                    setMargin(0, 0, margin / 2, margin / 2).
                    build();
        
        content = new SelnotoScrollable();
        buttons.add(cancel);
        buttons.add(print);
        buttonsBox.addAll(cancel, print);
        buttonsBox.getAllStyles().setMargin(margin, 0, 0, 0);
        content.getAllStyles().setPadding(0, 0, margin * 2, margin * 2);
        // Overrides the default set above; a value other than 0, 1 or 2 makes keyCodePressed
        // ignore every key.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        add(BorderLayout.SOUTH, buttonsBox);
    }

    private Report(ArrayList<ArrayList<String>> report) {
        // Must run first so content, the buttons and the bottom row exist before they are
        // configured here.
        this();
        this.report = report;

        content.getAllStyles().setBgTransparency(255);
        content.getAllStyles().setBgColor(0xffffff);
        content.setScrollUp(scrollUp);
        content.setScrollDown(scrollDown);
        // Inserting at index 0 gives the row the order scroll up, cancel, print, scroll down.
        buttonsBox.addComponent(0, scrollUp);
        buttonsBox.add(scrollDown);
        populateLines();
        
        add(BorderLayout.CENTER, BoxLayout.encloseXCenter(content));
    }

    private Report(String url) {
        this();
        buttons.remove(print);
        buttonsBox.removeComponent(print);
        // The page is loaded on FormManager's thread, but the Browser is added back on the UI
        // thread through callSerially and the container is revalidated so the new center component
        // is laid out.
        FormManager.THREAD.run(() -> {
            Browser browser = new Browser();
            browser.setPage(url);
            Display.getInstance().callSerially(() -> {
                add(BorderLayout.CENTER, browser);
                revalidate();
            });
        });
    }

    /**
     * Skips a null report and null inner lists and adds one label per string; null or empty
     * strings become two spaces so a blank line keeps its height. For example
     * [["A",""],null,["B"]] yields the labels "A", "  " and "B".
     */
    private void populateLines() {
        if (report != null) {
            for (ArrayList<String> list : report) {
                if (list != null) {
                    for (String s : list) {
                        if (s == null || s.isEmpty()) {
                            s = "  ";
                        }
                        Label label = new Label(s);
                        label.getStyle().setFont(font);
                        label.getAllStyles().setAlignment(Component.CENTER);
                        content.add(label);
                    }
                }
            }
        }
    }

    /**
     * Sends the raw report under the key "lines" to the print endpoint; any exception is logged
     * and the dialog stays open.
     */
    private void print() {
        try {
            Map map = new HashMap();
            map.put("lines", report);
            FormManager.WSSERVICE.postRequest("/ui/tools/print", Configuration.getSocketReadTimeout(), new Mappable[] { new MappableMap(map) });
        } catch(Exception e) {
            Log.e(e);
        }
    }

    @Override
    protected void laidOut() {
        super.laidOut();
        // Stretches every label to the content's preferred width minus its left and right padding,
        // so the centered alignment applies across the whole column.
        for (Component component : content.getChildrenAsList(true)) {
            component.setWidth(content.getPreferredW() - content.getStyle().getPaddingLeftNoRTL() - content.getStyle().getPaddingRightNoRTL());
        }
    }

    /**
     * Clears the previous highlight before setting the new one so at most one button is shown
     * selected.
     */
    private void setSelected(final int index) {
        if(selected != null) {
            buttons.get(selected).setSelected(false);
        }
        
        buttons.get(index).setSelected(true);
        selected = index;
        
        repaint();
    }

    private void up() {
        content.scrollUp();
    }
    
    private void down() {
        content.scrollDown();
    }

    private void left() {
        // Wraps around: with no selection or the first button selected, moves to the last. With
        // two buttons, null goes to 1, 1 to 0, and 0 back to 1.
        if (selected == null || selected.intValue() == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1);
        }
    }

    private void right() {
        // Wraps around the other way: with no selection or the last button selected, moves to
        // index 0.
        if (selected == null || selected + 1 == buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected + 1);
        }
    }

    /**
     * Presses the highlighted button; with nothing highlighted, enter closes the report instead.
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
        // Registered only while the component is initialized and removed in deinitialize, so keys
        // are not handled after the report leaves the screen.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }
    
    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyCodePressed(final int keyCode) {
        
        // Queued with callSerially so all selection, scrolling and closing happen on the UI
        // thread.
        Display.getInstance().callSerially(() -> {
            
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                // enter, arrow keys and escape
                switch(keyCode) {
                    case VK_ENTER:
                        enter();
                        break;
                    case VK_LEFT:
                        left();
                        break;
                    case VK_RIGHT:
                        right();
                        break;
                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;
                    case VK_UP:
                        up();
                        break;
                    case VK_DOWN:
                        down();
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                // TG3 bump bar key codes
                switch(keyCode) {
                    // These numeric codes differ by bump bar type: 69 closes here but moves right
                    // for the QSR type, and 67 moves left here but closes for QSR.
                    case 53:
                        enter();
                        break;
                    case 67:
                        left();
                        break;
                    case 65:
                        right();
                        break;
                    case 69:
                        Utilities.close(this);
                        break;
                    case 57:
                        up();
                        break;
                    case 55:
                        down();
                        break;
                }
                
            } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                
                // QSR bump bar key codes
                switch(keyCode) {
                
                    case 72:
                        enter();
                        break;
                        
                    case 68:
                        left();
                        break;
                        
                    case 69:
                        right();
                        break;
                        
                    case 67:
                        Utilities.close(this);
                        break;
                        
                    case 70:
                        up();
                        break;
                        
                    case 71:
                        down();
                        break;
                }
            }
        });
    }

    @Override
    public void keyReleased(final int keyCode) {
    }

    @Override
    public void keyCharPressed(final char keyChar) {
    }
    
    /**
     * Uses the Modal's showSerially, unlike the sized overloads below that call show with explicit
     * percentages.
     */
    public static void showReportAuto(final String title, final ArrayList<ArrayList<String>> report) {
        new Modal(title, new Report(report)).showSerially();
    }
    
    /**
     * Without a size the list report is shown the same way as showReportAuto.
     */
    public static void showReport(final String title, final ArrayList<ArrayList<String>> report) {
        showReportAuto(title, report);
    }

    public static void showReport(final String title, final ArrayList<ArrayList<String>> report, final int percentageX, final int percentageY) {
        new Modal(title, new Report(report)).show(percentageX, percentageY);
    }

    public static void showReport(final String title, final String url) {
        // URL reports default to 95 percent in both directions.
        showReport(title, url, 95, 95);
    }

    public static void showReport(final String title, final String url, final int percentageX, final int percentageY) {
        new Modal(title, new Report(url)).show(percentageX, percentageY);
    }
    
}
