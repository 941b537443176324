/*
 * Shows a panel of health-check buttons loaded from the server at "/ui/tools/health", with a
 * progress slider and OK/test buttons below them. The first time the panel is initialized, each
 * check runs on its own thread. A passing check recolors its button, and every finished check
 * advances the slider; the test button is re-enabled once all checks have reported. Tapping a
 * finished button re-checks it, and for some actions it prompts for a terminal setting and saves
 * it on the server. Bump-bar keys, interpreted according to the configured bar type, move the
 * selection between OK and test, press the selected one, or close the panel.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Slider;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.device.PeripheralManager;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.rest.internal.ui.ToolsRest;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Health extends Container implements KeyEventListener {

    /**
     * Left at the int default of 0. It is also the fallback bar type when the configuration
     * parameter is absent.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    private final ButtonBar buttonBar = new ButtonBar<>();
    private final Slider slider = new Slider();

    /**
     * Holds the result of each completed check. processButton uses the presence of a key, not its
     * value, to tell whether that button's check has finished.
     */
    private final HashMap<SelnotoButton, Boolean> finished = new HashMap<>();
    private final ArrayList<SelnotoButton> selnotoButtons = new ArrayList<>();

    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    
    /**
     * Makes sure checks start only on the first initComponent, even if the panel is initialized
     * again.
     */
    private boolean initialized = false;
    private SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(e -> {
        Utilities.close(this);
    }).build();

    private SelnotoButton test = new SelnotoButton.Builder()
            .setBgColor(0x0890C7)
            .setIcon("refresh")
            .setText(Selnoto.getResourceBundle().getString("TEST"))
            .addActionListener(event -> runTests()).build();
    
    public Health() {
        Container c = BoxLayout.encloseXCenter(ok, test);
        // Read once here, so a configuration change does not affect a panel that is already built.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
    
        setLayout(new BorderLayout());
        slider.setRenderValueOnTop(true);
        slider.setMinValue(0);
        slider.setMaxValue(1);
        slider.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        
        add(BorderLayout.CENTER, buttonBar);
        add(BorderLayout.SOUTH, BoxLayout.encloseY(slider, c));
        // Loads the buttons during construction, so the slider maximum is known before
        // initComponent starts the checks.
        getButtons();
    }
    
    private void getButtons() {
        try {
            // Runs synchronously on the calling thread. Any failure is logged and leaves the
            // button bar empty.
            List<Mappable> buttons = FormManager.WSSERVICE.getRequest("/ui/tools/health").getMappables();
            test.setEnabled(false);
            slider.setProgress(0);
            // The maximum equals the number of checks, so progress reaches it exactly when every
            // check has finished. For example, 4 buttons give a maximum of 4.
            slider.setMaxValue(buttons != null ? buttons.size() : 0);
            if(buttons != null) {
                for(Mappable mappable : buttons) {
                    Button button = (Button)mappable;
                    SelnotoButton ob = new SelnotoButton();
                    if(!Manager.getTerminal().isHandheld()) {
                        ob.setTextPosition(Component.BOTTOM);
                    }
                    ob.setBgColor(0xD5305A);
                    ob.setButton(button);
                    // The lambda captures this particular button, so each tap re-checks only its
                    // own entry.
                    ob.addActionListener(event -> processButton(ob));
                    ob.setSource(button);
                    selnotoButtons.add(ob);
                }
            }
            buttonBar.setButtons(selnotoButtons);
            revalidate();
        } catch(Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * With only two targets, any arrow key toggles between them. Test can be selected only while
     * it is enabled, and when nothing is selected OK gets the selection.
     */
    private void moveCursor() {
         if(ok.isSelected() && test.isEnabled()) {
            ok.setSelected(false);
            test.setSelected(true);
        
        } else if(test.isSelected()) {
            ok.setSelected(true);
            test.setSelected(false);
        
        } else {
            ok.setSelected(true);
        
        }
        repaint();
    }

    /**
     * Does nothing if neither button is selected.
     */
    private void enter() {
        if(ok.isSelected()) {
            ok.press(true);
        
        } else if(test.isSelected()) {
            test.press(true);
        
        }
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();  
        // Registration here is paired with removal in deinitialize, so the panel receives keys
        // only while it is displayed.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
         if(!initialized) {
             initialized = true;
             runTests();
         }   
    }
    
    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }
    
    @Override
    public void keyCharPressed(char keyChar) {
        
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // Runs the handling on the EDT, so the selection changes and close calls touch components
        // on that thread.
        Display.getInstance().callSerially(() -> {
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch(keyCode) {
                    case VK_ENTER:
                        enter();
                        break;
                        
                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;

                    case VK_LEFT:
                    case VK_UP:
                    case VK_RIGHT:
                    case VK_DOWN:
                        moveCursor();
                        break;
                }

            } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch(keyCode) {
                    // The same three actions (enter, close, move) mapped onto this bar type's own
                    // key codes.
                    case 53:
                        enter();
                        break;

                    case 69:
                        Utilities.close(this);
                        break;

                    case 55:
                    case 57:
                    case 65:
                    case 67:
                        moveCursor();
                        break;
                }

            } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch(keyCode) {
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                        moveCursor();
                        break;

                    case 67:
                        Utilities.close(this);
                        break;

                    case 72:
                        enter();
                        break;
                }
            }
        });
    }
    
    /**
     * Starts one thread per button without waiting for them. The test button is re-enabled by the
     * last runTest to report, not by this method.
     */
    private void runTests() {
        test.setEnabled(false);
        slider.setProgress(0);
        
        for(SelnotoButton button : selnotoButtons) {
            runTestLater(button);
        }    
    }
    
    /**
     * Runs on a worker thread. UI changes are posted to the EDT, and an exception only logs and
     * leaves success false.
     */
    private void runTest(SelnotoButton button) {
        boolean success = false;
        
        try {
            ResponseEventMessage message = FormManager.WSSERVICE.request((Button)button.getSource(), false);
            // A check passes when a response arrived and its payload is either not a Status or a
            // Status reporting success.
            if(message != null && (!(message.getMappable() instanceof Status) || (message.getMappable() instanceof Status && ((Status)message.getMappable()).isSuccess()))) {
                Display.getInstance().callSerially(() -> {
                    button.setBgColor(0x48C0B9);
                    button.repaint();
                });
                success = true;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        
        // The progress increment is queued to the EDT, where it runs serially. When the count
        // reaches the maximum (e.g. 4 of 4), test becomes enabled again. While it is still
        // disabled, the selection moves off it to OK.
        synchronized(slider) {
            Display.getInstance().callSerially(() -> {
                slider.setProgress(slider.getProgress() + 1);
                test.setEnabled(slider.getProgress() == slider.getMaxValue());
                if(!test.isEnabled() && test.isSelected()) {
                    ok.setSelected(true);
                    test.setSelected(false);
                }
            });           
            // Recording the result is what allows a tap on this button to be processed.
            finished.put(button, success);
        }
    } 
    
    /**
     * Uses a new thread per check, so one slow request does not hold up the others.
     */
    private void runTestLater(SelnotoButton button) {
        new Thread(() -> runTest(button), "Health").start();
    }
    
    private void processButton(SelnotoButton button) {
        processButton(button, true);
    }

    /**
     * When prompt is false, only the status re-check runs. The recursive calls below use this to
     * refresh the color after a setting changes without prompting again.
     */
    private void processButton(SelnotoButton button, boolean prompt) {
        if(finished.get(button) != null) {
            try {
                // Re-checks by calling the button's own request URL with "/test" appended.
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest(((Button)button.getSource()).getRequestEventMessage().getUrl() + "/test");
                // Any Status payload, whether or not it reports success, sets the initial color
                // here. Any other payload sets the success color.
                if(response != null && response.getMappable() instanceof Status) {
                    button.setBgColor(0xD5305A);
                    button.revalidate();
                    
                } else {
                    button.setBgColor(0x48C0B9);
                    button.revalidate();
                }
                
                if(!prompt) {
                    return;
                }
                
                // The action string selects which terminal setting, if any, is prompted for. Other
                // actions only get the re-check above.
                if(((Button)button.getSource()).getAction().equals("SELNOTO-DISPLAY")) {
                    String initialValue = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL");
                    String value = Utilities.getText(
                        Selnoto.getResourceBundle().getString("ENTER_URL"),
                        initialValue, 1, 20,
                        false, false
                    );
                    // A cancelled or unchanged entry makes no server call.
                    if(value != null && !value.equals(initialValue)) {
                        try {
                            // Saves the value as the terminal's TS_SECONDARY_ORDER_DETAIL_URL by
                            // encoding it into the request path. Only after a successful Status
                            // does it update the label, reset the event socket and re-check.
                            String url = "/ui/terminal/" + Manager.getTerminal().getId() + "/TS_SECONDARY_ORDER_DETAIL_URL/" + value;
                            response = FormManager.WSSERVICE.getRequest(url);
                            if(response.getMappable() instanceof Status && ((Status)response.getMappable()).isSuccess()) {
                                 button.setText(value);
                                 button.revalidate();
                                 com.selnoto.touchscreen.Display.resetEventSocket();
                                 processButton(button, false);
                            }
                        } catch(Exception ex) {
                            Log.e(ex);
                        }
                    }
                    
                } else if(((Button)button.getSource()).getAction().equals("NOSHER-DISPLAY")) {
                    String initialValue = Configuration.getParam("TS_NOSHER_DISPLAY_URL");
                    String value = Utilities.getText(
                        Selnoto.getResourceBundle().getString("ENTER_URL"), 
                        initialValue, 1, 20, 
                        false, false
                    );
                    if(value != null && !value.equals(initialValue)) {
                        try {
                            // Same flow as the secondary-display branch, applied to
                            // TS_NOSHER_DISPLAY_URL, with its own socket reset.
                            String url = "/ui/terminal/" + Manager.getTerminal().getId() + "/TS_NOSHER_DISPLAY_URL/" + value;
                            response = FormManager.WSSERVICE.getRequest(url);
                            if(response.getMappable() instanceof Status && ((Status)response.getMappable()).isSuccess()) {
                                 button.setText(value);
                                 button.revalidate();
                                 com.selnoto.touchscreen.Display.resetNosherEventSocket();
                                 processButton(button, false);
                            }
                        } catch(Exception ex) {
                            Log.e(ex);
                        }
                    }
                } else if(((Button)button.getSource()).getAction().equals("RECEIPT_PRINTER")) {
                    // The printer is offered only for a USB connection with no printer URL
                    // configured yet, and only when the native peripheral manager is supported.
                    if(ToolsRest.getConnType(Configuration.getPrinterConnectionType()) == Printer.TYPE_USB) {
                        if(!(Configuration.getPrinterUrl() != null && !Configuration.getPrinterUrl().isEmpty())) {
                            PeripheralManager peripheralManager = NativeLookup.create(PeripheralManager.class);
                            if(peripheralManager.isSupported()) {
                                try {
                                    // The native call returns JSON whose "root" entry is the list
                                    // of printer names shown in the dropdown. Parsing or picking
                                    // errors are ignored here.
                                    Map<String, Object> result = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(peripheralManager.getPrintServices()));
                                    String printer = Dropdown.pickOneString(
                                        Selnoto.getResourceBundle().getString("PRINTER"),
                                        (List)result.get("root")
                                    );
                                    if(printer != null) {
                                        try {
                                            // The chosen name is URL-encoded because it is placed
                                            // in the request path.
                                            FormManager.WSSERVICE.getRequest("/ui/terminal/" + Manager.getTerminal().getId() + "/TS_PRINTER_URL/" + Util.encodeUrl(printer));
                                            processButton(button, false);
                                        } catch(Exception ex) {
                                            Log.e(ex);
                                        }
                                    }
                                } catch(Exception ex) {}
                            }
                        }
                    }
                }
            } catch(Exception ex) {
                // A failure anywhere in the re-check or the prompt shows the initial color again.
                button.setBgColor(0xD5305A);
                button.revalidate();
                Log.e(ex);
            }
        }
    }

    /**
     * Shows the processing indicator while the panel is built, including its synchronous button
     * fetch, and removes it in finally even if construction throws.
     */
    public static void show() {
        AsyncModal.showProcessing();
        try {
            String title = Selnoto.getResourceBundle().getString("HEALTH");
            try { 
                String address = InetAddress.getLocalHost().getHostAddress();
                // The IP is appended only when one is returned. A lookup failure is logged and the
                // title stays plain.
                title += address == null ? "" : (" (IP: " + address + ")");
            }catch(Exception e) { Log.e(e); }
            new Modal(title, new Health()).show(90, 90);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
}
