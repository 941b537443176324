/*
 * Builds a modal list of comp buttons for the checked-out order and turns the chosen one into a
 * request message that show returns. The buttons come from a GET to the order's comp endpoint,
 * followed by an open-comp entry unless the store disables it, and then a NONE entry that removes
 * the comp. Every choice ends in submit(UIRequestEventMessage), which stores the message and
 * closes the container; show then returns that message, or null if the dialog closes without a
 * choice. The two-colour constructor recolours the buttons that the no-argument constructor built.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Complimentary extends Container {

    /**
     * Stays null until a choice is submitted; getMessage returns it as it is.
     */
    private UIRequestEventMessage msg;

    public Complimentary(String bgColor, String fontColor) {
        this();

        // Relies on child 0 being the VerticalBar built by the no-argument constructor and holding
        // only SelnotoButtons. A null colour keeps the store colour.
        for (Component cmp : ((VerticalBar) getComponentAt(0)).getCmps() ) {
            SelnotoButton o = ((SelnotoButton) cmp);

            if (bgColor != null) {
                o.setBgColor(bgColor);
            }

            if (fontColor != null) {
                o.setFontColor(fontColor);
            }
        }
    }

    public Complimentary() {
        super(new BorderLayout());

        ArrayList<Component> buttons = new ArrayList<>();
        // The store colours apply to every button, including those that come from the server.
        String fontColor = Manager.getStore().getParam("COMP_FONT_COLOR");
        String bgColor = Manager.getStore().getParam("COMP_BUTTON_COLOR");

        SelnotoButton open = new SelnotoButton.Builder()
                .setBgColor(bgColor)
                .setFontColor(fontColor)
                .setText(Selnoto.getResourceBundle().getString("OPEN_COMP").toUpperCase())
                .addActionListener(e->openComp())
                .build();

        SelnotoButton remove = new SelnotoButton.Builder()
                .setBgColor(bgColor)
                .setFontColor(fontColor)
                .setText(Selnoto.getResourceBundle().getString("NONE").toUpperCase())
                .addActionListener(e->removeComp())
                .build();

        // A failed request is only logged, which leaves just the open-comp and NONE buttons.
        try {

            ResponseEventMessage result = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/comp");

            List arr = result.getMappables();

            // The list is read as Buttons only when the response's single mappable is a Button;
            // otherwise no server buttons are added.
            if(result.getMappable() instanceof Button){

                List<Button> data = new ArrayList(arr);
                int size = Configuration.getSystemButtonFontSize();

                for(Button pos : data){
                    SelnotoButton button = new SelnotoButton(pos, size);
                    button.setBgColor(bgColor);
                    button.setFontColor(fontColor);
                    // Each listener captures its own Button, so a press submits that entry through
                    // submit(Button).
                    button.addActionListener(e -> submit(pos));
                    buttons.add(button);
                }
            }
        } catch (Exception e){
            Log.e(e);
        }

        // Boolean.parseBoolean returns false for a missing value or any value other than "true",
        // so open comp is shown unless the parameter is "true" in any letter case.
        if (!Boolean.parseBoolean(Manager.getStore().getParam("DISABLE_OPEN_COMP"))) {
            buttons.add(open);
        }

        // NONE always comes last in the list.
        buttons.add(remove);

        add(BorderLayout.CENTER, new VerticalBar(Modal.getContentHeightFromPercentage(.95F) ,Modal.getContentWidthFromPercentage(.95F) ,null , null , false , true , false , buttons));
    }

    public void openComp(){
        Long number = Numpad.getNumber(Selnoto.getResourceBundle().getString("COMPLIMENTARY"), null, 1, 3);
        if (number != null) {
            // Entries above 100 are refused with a notification; a null from the numpad means
            // nothing was entered, and nothing happens.
            if (number.intValue() <= 100) {
                try {

                    UIRequestEventMessage msg = new UIRequestEventMessage();

                    // The entered number is multiplied by 100 in the path, so 15 gives
                    // .../comp/open/1500.
                    String path = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/comp/open/" + (number.intValue() * 100);
                    String url = RestClient.getUrl(Manager.getTerminal().getNetworkName()) + path;

                    msg.setHostAddress(Manager.getTerminal().getNetworkName());
                    msg.setUrl(url);
                    msg.setMethod("PUT");
                    msg.setTimeout(5000);

                    submit(msg);
                } catch (Exception e) {
                    Log.e(e);
                }
            } else {
                new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("COMP_GREATER_THAN_100")).show();
            }
        }
    }

    public void removeComp(){
        try {

            UIRequestEventMessage msg = new UIRequestEventMessage();

            String path = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/comp";
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName()) + path;

            msg.setHostAddress(Manager.getTerminal().getNetworkName());
            msg.setUrl(url);
            msg.setMethod("DELETE");
            msg.setTimeout(5000);

            // The DELETE carries an empty map as its body.
            MappableMap mappable = new MappableMap(new HashMap());
            msg.setMappable(mappable);

            submit(msg);
        } catch (Exception e){
            Log.e(e);
        }
    }

    private void submit(Button button) {
        UIRequestEventMessage msg = button.getRequestEventMessage();

        // An action that is missing, empty or any number other than 0 submits the button's own
        // message unchanged; only action "0" asks for a percentage first.
        if (button.getAction() == null || button.getAction().isEmpty() || Integer.parseInt(button.getAction()) != 0) {
            submit(msg);
        } else {
            Long number = Numpad.getNumber(Selnoto.getResourceBundle().getString("COMPLIMENTARY"), null, 1, 3);
            if (number != null) {
                if (number.intValue() <= 100) {
                    Map props = new HashMap();
                    MappableMap mappable = new MappableMap(props);
                    // Unlike openComp, this sends the number unscaled in the body, so 15 goes as
                    // percentage 15.
                    props.put("percentage", number);
                    msg.setMappable(mappable);
                    submit(msg);
                } else {
                    new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("COMP_GREATER_THAN_100")).show();
                }
            }
        }
    }

    public void submit(UIRequestEventMessage msg) {
        this.msg = msg;
        // Closing right after storing msg is what gives show a result to read.
        Utilities.close(this);
    }

    public UIRequestEventMessage getMessage() {
        return msg;
    }

    private static UIRequestEventMessage show(Complimentary complimentary) {
        new Modal(Selnoto.getResourceBundle().getString("COMPLIMENTARY"), complimentary).show();
        return complimentary.getMessage();
    }

    public static UIRequestEventMessage show() {
        return show(new Complimentary());
    }

    public static UIRequestEventMessage show(String bgColor, String fontColor) {
        return show(new Complimentary(bgColor, fontColor));
    }

}
