/*
 * Turns a Sacoa button definition (a map holding name, style, command and params) into a
 * touchscreen button. A press gathers card numbers and authorisation through prompts, then either
 * adds a SacoaSelection to the checked-out order or posts the command to the commitCart endpoint
 * and shows what comes back. The constructor applies the style and keeps params. Each press runs
 * processParams, which flattens params, fills their "value" entries and calls processCommand once,
 * or once per card number. processCommand builds selections through product and cardActivation,
 * and sends product-less commands to commitCart, whose results handleResult turns into reports or
 * notifications. Values written into the param maps stay there for later presses.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.regex.StringReader;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.rest.internal.ui.SacoaRest;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SacoaButton extends SelnotoButton {

    /**
     * Grid position parsed from the style's string values; stays null when the style or the key is
     * missing.
     */
    private Integer locationX;
    private Integer locationY;
    
    /**
     * Raw params list from the source map. The same list and its inner maps are reused on every
     * press, so "value" and "qty" entries written into them persist between presses.
     */
    private final ArrayList params;
    private final String command;

    /**
     * Style values are all expected as strings. locationX and locationY go through
     * Integer.parseInt, so a non-numeric string throws NumberFormatException here.
     */
    public SacoaButton(Map<String,Object> source) {
        String name = (String) source.get("name");
        Map style = (Map) source.get("style");
        String command = (String) source.get("command");
        ArrayList params = (ArrayList) source.get("params");
        setName(name);
        if(style != null) {
            String sLocationX = (String) style.get("locationX");
            String sLocationY = (String) style.get("locationY");
            String backGround = (String) style.get("backGround");
            String textColor = (String) style.get("textColor");
            String line1 = (String) style.get("line1");
            String line2 = (String) style.get("line2");

            if(sLocationX != null) {
                locationX = Integer.parseInt(sLocationX);
            }

            if(sLocationY != null) {
                locationY = Integer.parseInt(sLocationY);
            }

            if(backGround != null) {
                setBgColor(backGround);
            }

            if(textColor != null) {
                setFontColor(textColor);
            }

            // The label is line2 followed by a space and line1. For example, line2 "Play" and
            // line1 "Card" give "Play Card".
            if(line2 != null) {
                setText(line2);
            }

            if(line1 != null) {
                setText(getText() + " " + line1);
            }

        }
        
        // Wraps the whole definition as the button's source; getSource casts it back to
        // MappableMap.
        setSource(new MappableMap(source));
        // The listener reads the command and params fields at press time, not now, so assigning
        // them after registration still works.
        addActionListener(evt -> processParams());
        this.params = params;
        this.command = command;
    }
    
    private void processParams() {
        // A button with no command, or with no params, does nothing when pressed.
        if (command != null && params != null && !params.isEmpty()) {
            ArrayList<Map> mappables = new ArrayList();
            ArrayList<Map> cards = new ArrayList();
            boolean ok = true;
            boolean sell2 = command.equals("@SELL2");
            
            // Params may hold maps directly or lists of maps. Flattening goes one level deep, and
            // items that are not maps are dropped.
            for (Object o : params) {
                if (o instanceof ArrayList) {
                    for (Object i : (ArrayList) o) {
                        if (i instanceof Map) {
                            mappables.add((Map) i);
                        }
                    }
                } else if (o instanceof Map) {
                    mappables.add((Map) o);
                }
            }
                            
            Map product = null;
            Map authRequired = null;
            Map cardNumbers = null;
            
            // Only the last authRequired, cards and product entries are kept, but every cardNumber
            // entry is collected. Names not in the switch are ignored.
            for (Map o : mappables) {
                String name = (String) o.get("name");
                switch(name) {
                    case "authRequired": authRequired = o; break;
                    case "cardNumber": cards.add(o); break;
                    case "cards": cardNumbers = o; break;
                    
                    case "product": product = o; break;
                }
            }

            // Authorisation is only asked while the entry has no value yet. Because the value is
            // stored back into the shared map, later presses skip the prompt.
            if(authRequired != null && authRequired.get("value") == null) {
                String authNumber = getCardNumber(authRequired);
                if(authNumber != null) {
                    // The trustee number is turned into a whole-number string before the check, so
                    // 42.0 becomes "42".
                    String trustee = Long.toString(((Number)authRequired.get("trustee")).longValue());
                    ok = SacoaCardNumber.isAuthorized(authNumber, trustee);
                    if(ok) {
                        authRequired.put("value", authNumber);
                    }
                } else {
                    // A cancelled card prompt blocks the whole press, just like a refused
                    // authorisation.
                    ok = false;
                }
            }                

            if(ok && cardNumbers != null) {
                ArrayList<String> numbers = getCards(cardNumbers);
                if(numbers != null) {
                    cardNumbers.put("value", numbers);
                } else {
                    ok = false;
                }
            }

            // With no cardNumber params there is exactly one processCommand call, with or without
            // a product.
            if(ok && cards.isEmpty()) {
                processCommand(product);
            }

            if (ok && !cards.isEmpty()) {

                // A @SELL2 press with exactly one cardNumber param allows bulk or range entry.
                // Each number entered gets its own processCommand call, and so its own selection.
                if(sell2 && cards.size() == 1) {
                    ArrayList<String> numbers = getCardNumbers(cards.get(0));
                    if(numbers != null) {
                        for(String number : numbers) {
                            processCommand(product, cards.get(0), number);
                        }
                    }
                } else {
                    // Otherwise each cardNumber param is prompted in turn. The first cancel stops
                    // the loop and nothing is processed, though numbers already entered stay
                    // stored in their maps.
                    for (int i = 0; i < cards.size(); i++) {
                        Map m = cards.get(i);
                        String number = getCardNumber(m);
                        if (number == null) {
                            ok = false;
                            break;
                        }
                        m.put("value", number);
                    }

                    if(ok) {
                        processCommand(product);
                    }
                }
            }
        }        
    }
    
    private void processCommand(Map product) {
        processCommand(product, null, null);
    }

    /**
     * cardNumber and number are both null for plain commands. When both are given, the number is
     * written into the shared param map before options is serialised, so each per-number selection
     * captures its own number.
     */
    private void processCommand(Map product, Map cardNumber, String number) {

        Map<String, Object> options = new HashMap<>();
        boolean ok = true;

        String thisCommand = command;
        // When the checked-out order is a refund, the configured command is replaced. sell2 then
        // stays false, so no auto-activation happens.
        if(FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getType() == CustomerOrder.TYPE_REFUND) {
            thisCommand = "@RETURN_ITEM";
        }
        boolean sell2 = thisCommand != null && thisCommand.equals("@SELL2");

        // options holds a reference to the params list, not a copy, so the JSON written later
        // reflects every value filled in up to that moment.
        options.put("command", thisCommand);
        options.put("params", params);

        Selection autoActivation = null;
        if(cardNumber != null && number != null) {
            Number type = (Number) cardNumber.get("type");
            cardNumber.put("value", number);
            // Inactive cards sold with @SELL2 get an activation selection added first
            if (type != null && type.intValue() == 2 && sell2 && SacoaRest.getActivationButtonMap() != null && FormManager.getCheckedOutOrder() != null && !containsActivation(FormManager.getCheckedOutOrder(), number)) {
                // Asks for the card's balance and treats status "I" (any case) as inactive, which
                // triggers an activation selection.
                Map<String, Object> cardBalance = SacoaCardNumber.getCardBalance(number);
                if(cardBalance != null && cardBalance.get("status") != null && ((String)cardBalance.get("status")).equalsIgnoreCase("I")) {
                    autoActivation = cardActivation(number);
                }
            }
        }

        Selection selection = null;
        // A product that returns no selection, because the quantity prompt was cancelled, aborts
        // the command. With no product param at all, the command goes straight to commitCart
        // instead.
        if(product != null) {
            selection = product(product);
            if(selection != null) {
                if(number != null) {
                    // The card number becomes the selection's comment, which is what
                    // containsActivation later compares against.
                    selection.setComment(number);
                }
            } else {
                ok = false;
            }
        }
            
        if(ok) {
            if(selection == null) {
                commitCart(options);
            } else {
                if(autoActivation != null) {
                    // The activation selection is added before the sale selection, so it comes
                    // first in the order.
                    Utilities.newSelection(autoActivation);
                }
                selection.setType("com.selnoto.touchscreen.SacoaSelection");
                selection.setJsonData(ObjectMapperProvider.getDefaultMapper().writeValueAsString(options));
                Utilities.newSelection(selection);
            }
        }
    }

    /**
     * Sends a one-element list holding the options map to /ui/sacoa/commitCart and shows a
     * processing modal until the call returns or fails. Any exception, including a parse or cast
     * failure, is only logged, and the modal is always closed in finally.
     */
    private void commitCart(Map<String, Object> cart) {
        ArrayList<Map<String, Object>> commands = new ArrayList<>();
        commands.add(cart);
        AsyncModal.showProcessing();
        try {
            String json = FormManager.WSSERVICE.postRequest("/ui/sacoa/commitCart", new Mappable[]{new MappableList(commands)}).getRawMappables();
            if (json != null) {
                // The raw response is parsed as JSON. A map "body" carries errorCode, msg and
                // payLoad, while a string "body" is shown as is.
                Map m = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(json));
                if (m.get("body") instanceof Map) {
                    m = (Map) m.get("body");
                    String msg = (String) m.get("msg");
                    // Payload results are handled only when errorCode is 0, but a non-empty msg is
                    // shown either way.
                    if (((Number) m.get("errorCode")).intValue() == 0) {
                        for (Map r : (ArrayList<Map>) m.get("payLoad")) {
                            handleResult((String) r.get("command"), r.get("result"));
                        }
                    }
                    if (msg != null && !msg.isEmpty()) {
                        new Notification(getText(), msg).show();
                    }
                } else if (m.get("body") instanceof String) {
                    new Notification(getText(), (String) m.get("body")).show();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void handleResult(String command, Object result) {
        // The timestamp uses a two-digit year and separates the time fields with hyphens instead
        // of colons.
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH-mm-ss");
        if (command.equals("@CARD_CONSOLIDATION") || command.equals("@CARD_TRANSFER") || command.equals("@CARD_BALANCE")) {

            Map m = (Map) result;
            String dateStr;
            ArrayList<ArrayList<String>> reports = new ArrayList<>();
            ArrayList<String> report = new ArrayList<>();

            String header = getText();

            ArrayList<Map> hpList = (ArrayList<Map>) m.get("hpList");
            String lastBuy = (String) m.get("lastBuy");
            String lastPlay = (String) m.get("lastPlay");
            String ticketType = (String) m.get("ticketType");
            String status = (String) m.get("status");
            String card = (String) m.get("card");
            String totalCredPlayed = (String) m.get("totalCredPlayed");
            String totalCredBuy = (String) m.get("totalCredBuy");
            String childFlag = (String) m.get("childflag");
            String oldPassports = (String) m.get("oldPassports");
            String tickets = (String) m.get("tickets");
            String minutes = (String) m.get("minutes");
            String courtesy = (String) m.get("courtesy");
            String bonus = (String) m.get("bonus");
            String credits = (String) m.get("credits");

            // Body lines are padded to the small printer width, and the title gets both widths.
            int small = Configuration.getReceiptPrinterCharsPerLineSmall();
            int large = Configuration.getReceiptPrinterCharsPerLine();
            dateStr = sdf.format(new Date());
            com.selnoto.Reports.addTitle(report, header, '-', header.length() + 2, large, small);
            report.add("");
            report.add("DATE: " + dateStr);
            report.add("");

            report.add(Formatter.rpad("", '-', small));

            report.add(Formatter.rpad("CARD:" + card, ' ', small));
            report.add(Formatter.rpad("", '-', small));

            // Each field gets a line only when the result contains it. The labels are padded so
            // that the values line up in one column.
            if (totalCredPlayed != null) {
                report.add(Formatter.rpad("TOTAL CREDITS PLAYED: " + totalCredPlayed, ' ', small));
            }

            if (totalCredBuy != null) {
                report.add(Formatter.rpad("TOTAL CREDITS BOUGHT: " + totalCredBuy, ' ', small));
            }

            if (credits != null) {
                report.add(Formatter.rpad("CREDITS             : " + credits, ' ', small));
            }

            if (tickets != null) {
                report.add(Formatter.rpad("TICKETS             : " + tickets, ' ', small));
            }

            if (ticketType != null) {
                report.add(Formatter.rpad("TICKET TYPE         : " + ticketType, ' ', small));
            }

            if (minutes != null) {
                report.add(Formatter.rpad("MINUTES             : " + minutes, ' ', small));
            }

            if (courtesy != null) {
                report.add(Formatter.rpad("COURTESY            : " + courtesy, ' ', small));
            }

            if (bonus != null) {
                report.add(Formatter.rpad("BONUS               : " + bonus, ' ', small));
            }

            if (lastBuy != null) {
                report.add(Formatter.rpad("LAST BUY            : " + lastBuy, ' ', small));
            }

            if (lastPlay != null) {
                report.add(Formatter.rpad("LAST PLAY           : " + lastPlay, ' ', small));
            }

            if (hpList != null && !hpList.isEmpty()) {
                boolean firstLine = true;
                // The first entry carries the HP LIST label. Later entries are indented by the
                // width of the label so they line up under it, and each is shown as "qty - name",
                // or just the name when qty is missing.
                for (Map e : hpList) {
                    Object qty = e.get("qty");
                    String name = (String) e.get("name");
                    if (firstLine) {
                        report.add(Formatter.rpad("HP LIST             : " + ((qty == null) ? "" : qty + " - ") + name, ' ', small));
                        firstLine = false;
                    } else {
                        report.add(Formatter.rpad("                      " + ((qty == null) ? "" : qty + " - ") + name, ' ', small));
                    }
                }
            }

            if (childFlag != null) {
                report.add(Formatter.rpad("CHILD FLAG          : " + childFlag, ' ', small));
            }

            if (oldPassports != null) {
                report.add(Formatter.rpad("OLD PASSPORTS       : " + oldPassports, ' ', small));
            }

            if (status != null) {
                report.add(Formatter.rpad("STATUS              : " + status, ' ', small));
            }

            report.add(Formatter.rpad("", '-', small));

            report.add("");
            report.add("------ END OF REPORT ------");
            reports.add(report);
            Report.showReportAuto(getText(), reports);

        } else if (command.equals("@CARD_CLEAR")) {
            Map m = (Map) result;
            // success may arrive as a Boolean or as a string. A string counts as true only when it
            // reads "true", ignoring case.
            boolean success = m.get("success") instanceof Boolean ? (Boolean) m.get("success") : Boolean.parseBoolean((String) m.get("success"));
            if (success) {
                new Notification(getText(), "Card cleared successfully.").show();
            } else {
                new Notification(getText(), "Card clear failed.").show();
            }
        } else if (command.equals("@CARD_HISTORY")) {

            ArrayList<Map> history = (ArrayList<Map>) result;

            ArrayList<ArrayList<String>> reports = new ArrayList<>();
            ArrayList<String> report = new ArrayList<>();

            String header = getText();

            int small = Configuration.getReceiptPrinterCharsPerLineSmall();
            int large = Configuration.getReceiptPrinterCharsPerLine();
            String dateStr = sdf.format(new Date());
            com.selnoto.Reports.addTitle(report, header, '-', header.length() + 2, large, small);
            report.add("");
            report.add("DATE: " + dateStr);
            report.add("");

            // Each history entry becomes a block of lines after a dashed separator. The numeric
            // fields are read as Double, as the JSON parser delivers them.
            for (Map m : history) {
                String transdate = (String) m.get("transdate");
                String opname = (String) m.get("opname");
                String storeid = (String) m.get("storeid");
                String countername = (String) m.get("countername");
                String concept = (String) m.get("concept");
                Double optype = (Double) m.get("optype");
                Double transid = (Double) m.get("transid");
                Double amount = (Double) m.get("amount");
                Double quantity = (Double) m.get("quantity");

                report.add(Formatter.rpad("", '-', small));

                report.add(Formatter.rpad("OPERATION       : " + opname, ' ', small));
                report.add(Formatter.rpad("OPERATION TYPE  : " + optype, ' ', small));
                report.add(Formatter.rpad("COUNTER         : " + countername, ' ', small));
                report.add(Formatter.rpad("CONCEPT         : " + concept, ' ', small));
                report.add(Formatter.rpad("AMOUNT          : " + amount, ' ', small));
                // The quantity line is printed only for positive quantities.
                if (quantity > 0) {
                    report.add(Formatter.rpad("QUANTITY        : " + quantity, ' ', small));
                }
                report.add(Formatter.rpad("TRANSACTION DATE: " + transdate, ' ', small));
                report.add(Formatter.rpad("TRANSACTION ID  : " + transid, ' ', small));
                report.add(Formatter.rpad("STORE  ID       : " + storeid, ' ', small));
            }
            report.add(Formatter.rpad("", '-', small));
            report.add("");
            report.add("------ END OF REPORT ------");
            reports.add(report);
            Report.showReportAuto(getText(), reports);
        }
    }

    /**
     * Shows the card-number prompt with the param's label. It returns null when the prompt gives
     * no number, and callers treat that as a cancel.
     */
    private String getCardNumber(Map m) {
        String label = (String) m.get("label");
        return SacoaCardNumber.show(label);
    }
    
    /**
     * Like getCardNumber, but the prompt can return many numbers through bulk or range entry.
     */
    private ArrayList<String> getCardNumbers(Map m) {
        String label = (String) m.get("label");
        return SacoaCardNumber.showIncludeBulkAndRangeOption(label);
    }
    
    /**
     * Prompts for a set of cards for a "cards" param; null stops processParams.
     */
    private ArrayList<String> getCards(Map m) {
        String label = (String) m.get("label");
        return SacoaCards.show(label);
    }

    /**
     * Builds an order selection from a product param and writes the final quantity back into the
     * map, so the serialised params carry it. It returns null if the quantity prompt is cancelled.
     */
    private Selection product(Map m) {
        Selection s = new Selection();
        Map category = (Map) m.get("category");
        String id = (String) m.get("id");
        String multiplier = (String) m.get("multiplier");
        String label = (String) m.get("label");
        double price = ((Number) m.get("price")).doubleValue();
        // A missing, non-numeric or zero qty is treated as 1.
        double qty = m.get("qty") instanceof Number ? ((Number) m.get("qty")).doubleValue() : 0;
        boolean requestQuantity = m.get("requestQuantity") instanceof Boolean ? (Boolean) m.get("requestQuantity") : Boolean.parseBoolean((String) m.get("requestQuantity"));
        boolean payTax = m.get("payTax") instanceof Boolean ? (Boolean) m.get("payTax") : Boolean.parseBoolean((String) m.get("payTax"));

        if(qty == 0) {
            qty = 1;
        }

        if(requestQuantity) {
            // The current quantity is offered as the default on the numpad, and a cancel (null)
            // discards the selection.
            Long q = Numpad.getNumber(Selnoto.getResourceBundle().getString("QUANTITY"), Long.valueOf((long) qty), 1, 4);
            if(q != null) {
                qty = q;
            } else {
                s = null;
            }
        }

        if(s != null) {
            m.put("qty", qty);
            s.setName(label);
            // The quantity is rounded to a whole number and the price is stored in cents. For
            // example, qty 2.6 becomes 3 and price 2.50 becomes 250.
            s.setQuantity((int) Math.round(qty));
            s.setPrice(Math.round(price * 100));

            // A product that does not pay tax, sold while an order is checked out, asks the server
            // which tax exemptions the order offers.
            if(!payTax && FormManager.getCheckedOutOrder() != null) {
                ArrayList<String> taxExempt = new ArrayList<>();
                try {
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/taxExempt");
                    if (response.getMappable() instanceof Button) {
                        for (Mappable mappable : response.getMappables()) {
                            Button button = (Button) mappable;
                            // Only buttons whose request uses PUT count. The exemption is taken
                            // from the last path segment of the URL, so "/ui/order/7/taxExempt/3"
                            // yields "3".
                            if (button.getRequestEventMessage().getMethod().equals("PUT")) {
                                String url = button.getRequestEventMessage().getUrl();
                                int i = url.lastIndexOf('/');
                                taxExempt.add(url.substring(++i));
                            }
                        }
                    }
                } catch (Exception e) {
                    // On failure the list keeps whatever was collected before the error, possibly
                    // nothing, and is still set on the selection.
                    Log.e(e);
                }
                s.setTaxExempt(taxExempt);
            }
        }
        return s;
    }

    /**
     * Builds an activation selection from the activation button's definition for the given card
     * number. It returns null when that definition has no params or no product param.
     */
    private Selection cardActivation(String number) {
        Map<String, Object> activation = SacoaRest.getActivationButtonMap();
        Map<String, Object> options = new HashMap<>();

        ArrayList mParams = (ArrayList) activation.get("params");
        String cmd = (String) activation.get("command");

        options.put("command", cmd);
        if (mParams == null || mParams.isEmpty()) {
            return null;
        } else {
            Selection s = null;
            ArrayList<Map> params = new ArrayList<>();
            for (Object o : mParams) {
                if (o instanceof ArrayList) {
                    for (Object i : (ArrayList) o) {
                        if (i instanceof Map) {
                            params.add((Map) i);
                        }
                    }
                } else if (o instanceof Map) {
                    params.add((Map) o);
                }
            }

            // The cardNumber and product params may come in either order. Both branches set the
            // comment, so the selection always ends up with the number as its comment.
            for (int i = 0; i < params.size(); i++) {
                Map m = params.get(i);
                String name = (String) m.get("name");
                Number type = (Number) m.get("type");
                if (name.equals("cardNumber")) {
                    m.put("value", number);
                    if(s != null) {
                        s.setComment(number);
                    }
                } else if (name.equals("product")) {
                    s = product(m);
                    if(s != null) {
                        s.setComment(number);
                    }
                }
            }

            // The activation's own params list, now carrying the card number and quantity, is
            // serialised into the selection's JSON.
            options.put("params", mParams);
            if (s != null) {
                s.setType("com.selnoto.touchscreen.SacoaSelection");
                s.setJsonData(ObjectMapperProvider.getDefaultMapper().writeValueAsString(options));
            }
            return s;
        }
    }

    /**
     * Unboxes the stored position.
     */
    public int getLocationX() {
        return locationX;
    }

    public int getLocationY() {
        return locationY;
    }


    public ArrayList getParams() {
        return params;
    }

    @Override
    public MappableMap getSource() {
        return (MappableMap) super.getSource();
    }

    /**
     * Returns true if any SacoaSelection in the order has the card number as its comment. That
     * covers both activation and sale selections made by this class, so a card already sold in the
     * order is not activated again.
     */
    public boolean containsActivation(com.selnoto.touchscreen.ui.Order order, String cardNumber) {
        for(Selection s : order.getSelections()) {
            if(s.getType().equals("com.selnoto.touchscreen.SacoaSelection") && s.getComment() != null && s.getComment().equals(cardNumber)) {
                return true;
            }
        }
        return false;
    }
    
}
