/*
 * Shows a web map for a customer and, for delivery or catering orders, reads the computed route
 * back out of the page. The constructor loads the URL on FormManager.THREAD and adds the browser
 * on the EDT. Once the page loads, a poll copies the directions and coordinates into the customer
 * and builds a bar of zone buttons from the page's KML. A zone button or an amount entered through
 * other() goes to submit, which stores zone and charge and closes the container. show() wraps it
 * in a modal and afterwards passes charge, zone and customer to FormManager.updateOrder in an
 * UpdateOrder.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.selnoto.CustomerOrder;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Formatter;
import com.selnoto.util.StringUtils;
import com.selnoto.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;

public class GetMap extends Container {
 
    /**
     * Assigned inside the FormManager.THREAD task rather than directly in the constructor.
     */
    private Browser browser;
    private String  zone;
    private Long charge;
    /**
     * Set once the container is first initialized, so polling can stop when it later leaves its
     * form.
     */
    private boolean init;
    private Customer customer;

    private GetMap() {
        this(FormManager.getCheckedOutOrder().getCustomer());
    }
    private GetMap(Customer customer) {
        // With a null customer no URL is built, so an empty browser is still shown.
        this(customer, customer != null ? OrderRest.getMapUrl(Manager.getStore(), customer, true) : null);
    }

    private GetMap(String url) {
        this(FormManager.getCheckedOutOrder().getCustomer(), url);
    }

    private GetMap(Customer customer, String url) {
        
        super(new BorderLayout());
        
        FormManager.THREAD.run(()->{
        
            browser = new Browser();
            this.customer = customer;

            if (url != null) {
            
                browser.setURL(url);

                // Only delivery-type orders need the route, so other orders just display the page.
                if (FormManager.getCheckedOutOrder() != null && isDelivery(FormManager.getCheckedOutOrder())) {

                    // Poll the loaded page until the route is computed, then copy its results
                    browser.addWebEventListener("onLoad", event -> FormManager.THREAD.run(() -> {

                        boolean done = false;
                        // 30 attempts at 500 ms each caps polling at about 15 seconds; failed
                        // script calls use up attempts too.
                        int c = 30;

                        // Before the first init, polling continues even without a form; after it,
                        // detaching the container ends the loop.
                        while (c > 0 && !done && (!init || getComponentForm() != null)) {

                            try {

                                // The guard yields a falsy result while the page's script is not
                                // ready, and parseBoolean treats anything but "true" as not done.
                                done = Boolean.parseBoolean(browser.executeAndReturnString("window.isDone && isDone()"));

                                if (done) {

                                    String directions = browser.executeAndReturnString("getDirections()");

                                    // An empty result keeps the customer's existing directions.
                                    if (directions != null && !directions.isEmpty()) {
                                        customer.setDrivingDirections(Manager.getStore(), directions);
                                    }

                                    customer.setLongitude(browser.executeAndReturnString("getLongitude()"));
                                    customer.setLatitude(browser.executeAndReturnString("getLatitude()"));

                                    // Runs exactly once, when the page first reports it is done.
                                    processKml(browser.executeAndReturnString("getKml()"));

                                } else {

                                    c--;
                                    Util.sleep(500);

                                }

                            } catch (Exception ex) {

                                c--;
                                Util.sleep(500);

                            }

                        }

                    }));

                }

            }

            // Components are added on the EDT because this code runs on FormManager.THREAD.
            Display.getInstance().callSerially(() -> add(BorderLayout.CENTER, browser));

        });

    }

    /**
     * For each Folder the Placemark is read; only polygon placemarks whose description is numeric
     * become buttons labelled "NAME: description" that submit that zone with the parsed amount.
     */
    private void processKml(String kml) {

        ByteArrayInputStream stream = new ByteArrayInputStream(kml.getBytes());
        ArrayList<SelnotoButton> buttons = new ArrayList<>();
        ButtonBar buttonBar = new ButtonBar();
        XMLParser parser = new XMLParser();
        parser.setCaseSensitive(true);

        // All parsing and UI building happen on the EDT, including the page script calls used for
        // the check icons.
        Display.getInstance().callSerially(() -> {

            try {

                Element document = XmlUtils.getChildElement(parser.parse(new InputStreamReader(stream, "UTF-8")), "Document");
                Enumeration<Element> folders = XmlUtils.getChildElements(document, "Folder").elements();

                while (folders.hasMoreElements()) {

                    Element placemark = XmlUtils.getChildElement(folders.nextElement(), "Placemark");
                    String name = XmlUtils.getValue(placemark, "name");

                    if (XmlUtils.getChildElement(placemark, "Polygon") != null) {

                        String description = XmlUtils.getValue(placemark, "description");

                        // A zone whose description is not numeric gets no button.
                        if (StringUtils.isNumeric(description)) {

                            SelnotoButton b = new SelnotoButton.Builder()
                                    .setText(name.toUpperCase() + ": " + description)
                                    .setTextPosition(Component.RIGHT)
                                    .addActionListener(e -> submit(name, Formatter.parseAmount(description)))
                                    .build();

                            // The zone name is inserted into a script string; a "true" result
                            // marks that zone with the ok icon as the one containing the location.
                            if (Boolean.parseBoolean(browser.executeAndReturnString("polygonContainsLocation(\"" + name + "\")"))) {
                                b.setIcon("ok");
                            }

                            buttons.add(b);

                        }

                    }

                }

            } catch (Exception e) {

                // A parse failure is only logged; buttons built so far are still shown.
                Log.e(e);

            }

            // The OTHER button is always appended, so the bar is never empty even when the KML
            // yields no zones.
            buttons.add(new SelnotoButton.Builder()
                    .setText(Selnoto.getResourceBundle().getString("OTHER").toUpperCase())
                    .addActionListener(l -> other())
                    .build());

            buttonBar.setButtons(buttons);
            buttonBar.getAllStyles().setMarginTop(Utilities.getMargin());
            Log.p("Placing Button Bar: " + buttonBar.getChildrenAsList(true).size());

            add(BorderLayout.SOUTH, buttonBar);

            // Needed so the newly added south bar is laid out.
            revalidate();

        });

    }

    /**
     * True for both delivery and catering, the two types that carry a delivery charge.
     */
    public static boolean isDelivery(com.selnoto.touchscreen.ui.Order order) {
        return order.getType() == CustomerOrder.TYPE_DELIVERY || order.getType() == CustomerOrder.TYPE_CATERING;
    }

    /**
     * Delivery orders are asked for a charge, prefilled from DELIVERY_CHARGE when numeric (e.g.
     * "350" gives 350, "abc" gives 0), and submitted with a null zone; other orders close without
     * setting zone or charge.
     */
    private void other() {

        if (FormManager.getCheckedOutOrder() != null && isDelivery(FormManager.getCheckedOutOrder())) {

            String deliveryCharge = Manager.getStore().getParam("DELIVERY_CHARGE");

            Numpad.getAmount(Selnoto.getResourceBundle().getString("OTHER"),
                    deliveryCharge != null && !deliveryCharge.isEmpty() && StringUtils.isNumeric(deliveryCharge)
                            ? Long.parseLong(deliveryCharge)
                            : 0L,
                    text -> submit(null, Long.parseLong(text)));

        } else {

            Utilities.close(this);

        }

    }

    public Customer getCustomer() {
        return customer;
    }

    public String getZone() {
        return zone;
    }

    public Long getCharge() {
        return charge;
    }

    /**
     * show() reads these fields once the modal has closed.
     */
    private void submit(String zone, long charge) {

        this.zone   = zone;
        this.charge = charge;

        Utilities.close(this);

    }

    @Override
    protected void initComponent() {
        super.initComponent();
        init = true;
    }

    /**
     * Nothing is shown or updated unless GOOGLE_API_KEY is set and the browser is enabled. If the
     * modal closes without a submit, null charge and zone are still passed to the UpdateOrder.
     */
    public static void show(String title, Customer customer) {

        AsyncModal.showProcessing();

        try {

            if (Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {

                GetMap mg = new GetMap(customer);
                Modal modal = new Modal(title, mg);

                // Closing with X runs other(), so delivery orders are still asked for an amount.
                modal.setXListener(l -> mg.other());
                modal.show(95, 95);

                UpdateOrder uo = new UpdateOrder();

                uo.setType(FormManager.getCheckedOutOrder().getType());
                uo.setDeliveryCharge(mg.getCharge());
                uo.setDeliveryZone(mg.getZone());
                uo.setCustomer(mg.getCustomer());

                FormManager.updateOrder(uo);

            }

        } finally {

            // The processing indicator is removed even when an exception escapes.
            AsyncModal.disposeProcessing();

        }

    }

    public static void show(String title) {

        show(title, FormManager.getCheckedOutOrder().getCustomer());

    }

}
