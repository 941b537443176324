package com.valvaza.touchscreen;

import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.system.NativeLookup;
import com.codename1.util.StringUtil;
import com.codename1.util.regex.RE;
import com.torberix.db.Serializable;
import com.torberix.device.EpsonT88;
import com.torberix.device.Printer;
import com.torberix.util.DateUtils;
import com.torberix.util.Formatter;
import com.torberix.util.ResourceBundle;
import com.selnoto.one.util.Barcode;
import com.valvaza.CashInOutPettyCash;
import com.valvaza.ChangeInfo;
import com.valvaza.CompInfo;
import com.valvaza.LoyaltyInfo;
import com.valvaza.MainSelection;
import com.valvaza.PreparationInfo;
import com.valvaza.RuleInfo;
import com.valvaza.Selection;
import com.valvaza.rule.Rule;
import com.valvaza.rule.SelectionChargeRule;
import com.valvaza.rule.XForY;
import com.valvaza.touchscreen.rule.Donation;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Receipt printing routines.
 *
 */
public class Receipt {
    /**
     * Writes the store block that opens most printouts: optional logo, store name, address, a
     * city/state/postal line, a contact line, website, the current time when noSVC is true, the
     * three custom header lines and a demo banner. The city line joins only the non-empty parts,
     * e.g. city, state and postal code give "City, ST 12345", while state and postal code alone
     * give "ST 12345". Labels such as FAX and DEMO come from the ResourceBundle for the store's
     * receipt locale.
     */
    public static void printHeader(Printer p, OutputStream out, Store store, boolean noSVC, boolean printLogo) throws IOException {
        StringBuilder bldr = new StringBuilder();
        ResourceBundle res = ResourceBundle.getInstance(store.getReceiptLocale());

        // The '@' escapes open every printHeader call, and the report print overload skips this
        // whole method when its initPrinter flag is false; alignment 'a' 1 is the centred setting
        // that printCustomLines also uses for its centred lines.
        p.escape(out, '@');
        p.escape(out, '@');
        p.escape(out, 'a', 1);

        // A logo is attempted only when printLogo is true and the store names a non-empty logo
        // file; any exception while loading or printing the image is swallowed, so an unreadable
        // logo never stops the rest of the header.
        if (printLogo) {
            if (store.getReceiptLogoFilename() != null && !store.getReceiptLogoFilename().isEmpty()) {
                try {
                    File logo = new File(store.getReceiptLogoFullPath());
                    p.printImage(out, logo);
                } catch (Exception dontCare) {
                }
            }
        }

        // The same reset and centring are sent again after the logo step, so the text below starts
        // from one printer state whether or not an image was written.
        p.escape(out, '@');
        p.escape(out, '@');
        p.escape(out, 'a', 1);

        // Configuration.getDateFormat may hold a pattern the formatter rejects; on any exception
        // the default SimpleDateFormat is used instead, and every method here that prints dates
        // repeats this fallback.
        SimpleDateFormat dateFormat; 
        try {
            dateFormat = new SimpleDateFormat(Configuration.getDateFormat());
        } catch (Exception err) {
            dateFormat = new SimpleDateFormat();
        }
        
        p.escape(out, 'M', 0);
        // Emphasis 'E' is sent as 0 when configuration reports bold/double-width-only support and
        // as 1 otherwise; the same test recurs wherever a heading is emphasised.
        p.escape(out, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);

        p.writeLine(out, store.getName());
        if (store.getAddress() != null && store.getAddress().length() > 0) {
            p.writeLine(out, store.getAddress());
        }

        if (store.getCity() != null && store.getCity().length() > 0) {
            bldr.append(store.getCity());
        }
        if (store.getState() != null && store.getState().length() > 0) {
            if (bldr.length() > 0) {
                bldr.append(", ");
            }
            bldr.append(store.getState());
        }
        if (store.getPostalCode() != null && store.getPostalCode().length() > 0) {
            if (bldr.length() > 0) {
                bldr.append(" ");
            }
            bldr.append(store.getPostalCode());
        }
        if (bldr.length() > 0) {
            p.writeLine(out, bldr.toString());
        }
        // Telephone and fax share one line: with both present it reads like "555-0100 (FAX:
        // 555-0101)", with only a fax it reads "FAX: 555-0101", and with neither nothing is
        // printed; the FAX label comes from the bundle.
        String contactInfo = null;
        if (store.getTelNumber() != null && store.getTelNumber().length() > 0) {
            contactInfo = store.getTelNumber();
        }
        if (store.getFaxNumber() != null && store.getFaxNumber().length() > 0) {
            if (contactInfo == null) {
                contactInfo = res.getString("FAX") + ": " + store.getFaxNumber();
            } else {
                contactInfo += " (" + res.getString("FAX") + ": " + store.getFaxNumber() + ")";
            }
        }
        if (contactInfo != null) {
            p.writeLine(out, contactInfo);
        }
        if (store.getWebsite() != null && store.getWebsite().length() > 0) {
            p.writeLine(out, store.getWebsite());
        }
        // Only noSVC true puts the current time under the address; order, payment, customer card,
        // petty cash and report printouts pass true, while the clock-in, clock-out and break slips
        // pass false.
        if (noSVC) {
            p.writeLine(out, dateFormat.format(new Date()));
        }

        printCustomHeader(p, out, store);

        p.writeLine(out);

        // In demo mode a centred banner is printed in print mode 0x30, and the mode is set back to
        // 0 straight afterwards so no later line inherits it.
        if (ValvaZa.isDemoMode()) {
            p.escape(out, '!', 0x30);
            p.writeLine(out, "**** " + res.getString("DEMO").toUpperCase() + " ****");
            p.escape(out, '!', 0);
            p.writeLine(out);
        }
    }

    /**
     * Prints the custom header lines (if any).
     *
     * @param p
     * @param out
     * @param store
     * @throws IOException
     */
    public static void printCustomHeader(Printer p, OutputStream out, Store store) throws IOException {
        // The RECEIPT_HEADER_LINE_1..3 store parameters are passed as they are; printCustomLines
        // treats null and empty alike.
        printCustomLines(p, out, store,
                store.getParam("RECEIPT_HEADER_LINE_1"), store.getParam("RECEIPT_HEADER_LINE_2"), store.getParam("RECEIPT_HEADER_LINE_3"));
    }

    /**
     * Prints the custom footer lines (if any).
     *
     * @param p
     * @param out
     * @param store
     * @throws IOException
     */
    public static void printCustomFooter(Printer p, OutputStream out, Store store) throws IOException {
        // Applies the same rules as the header lines to the RECEIPT_FOOTER_LINE_1..3 parameters.
        printCustomLines(p, out, store,
                store.getParam("RECEIPT_FOOTER_LINE_1"), store.getParam("RECEIPT_FOOTER_LINE_2"), store.getParam("RECEIPT_FOOTER_LINE_3"));
    }

    /**
     * Prints up to three centered custom lines; nothing is printed when all of them are empty.
     *
     * @param p
     * @param out
     * @param store
     * @param line1
     * @param line2
     * @param line3
     * @throws IOException
     */
    public static void printCustomLines(Printer p, OutputStream out, Store store,
                                        String line1, String line2, String line3) throws IOException {
        //Print custom lines
        boolean line1IsEmpty = line1 == null || line1.length() == 0;
        boolean line2IsEmpty = line2 == null || line2.length() == 0;
        boolean line3IsEmpty = line3 == null || line3.length() == 0;

        //If all three of the line(s) are empty skip printing custom lines
        if (!line1IsEmpty || !line2IsEmpty || !line3IsEmpty) {
            // Alignment, font and emphasis are set afresh because these lines can follow any
            // content; the caller's state is not restored afterwards.
            p.escape(out, 'a', 1);
            p.escape(out, 'M', 0);
            p.escape(out, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);

            // Earlier lines are written, blank if needed, whenever a later one has text, so
            // positions are kept: with only line3 set, two blank lines come before it; with only
            // line1 set, a single line is printed.
            p.writeLine(out, line1 == null ? "" : line1);
            if (!line2IsEmpty || !line3IsEmpty) {
                p.writeLine(out, line2 == null ? "" : line2);
            }
            if (!line3IsEmpty) {
                p.writeLine(out, line3 == null ? "" : line3);
            }
        }
    }

    /**
     * Prints a customer card slip: store header with time and logo, the customer name if any, a
     * Code 128 bar code of the card number when MODULE_BAR_CODE is true, the number as centred
     * text, and the custom footer. An IOException is logged rather than thrown; the finally block
     * feeds paper and flushes even after a failure, while the 'd' escape with paperFeed is sent
     * only when everything before it succeeded.
     */
    public static void printCustomerCard(Printer p, OutputStream out, Store store, Customer cust, int charsPerLine, int paperFeed) {
        try {
            printHeader(p, out, store, true, true);
            p.escape(out, 'a', 1);
            p.escape(out, 'M', 0);
            p.escape(out, 'E', 0);
            if (cust.getName() != null && !cust.getName().isEmpty()) {
                p.writeLine(out, cust.getName());
            }

            if (Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE"))) {
                // The card number is printed both as a bar code and as text, so the slip still
                // shows the number when the bar code module is off.
                p.printCode128BarCode(out, cust.getCardNumber(store), 50);
            }
            p.escape(out, 'a', 1);
            p.writeLine(out, cust.getCardNumber(store));
            p.escape(out, '!', 0);
            p.writeLine(out);

            printCustomFooter(p, out, store);

            p.writeLine(out);

            p.escape(out, 'd', paperFeed);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Prints the customer's name, address, city/state/postal line, home and cell numbers (both
     * under the TEL label) and description, then a blank line; when the order has no customer
     * nothing at all is written. Driving directions are added only when printDirections is true
     * and the order type is -2.
     */
    public static void printCustomerInfo(Printer p, OutputStream out, Store store, CustomerOrder order, boolean printDirections) throws IOException {
        if (order.getCustomer() != null) {
            StringBuilder bldr = new StringBuilder();
            ResourceBundle res = ResourceBundle.getInstance(store.getReceiptLocale());

            Customer cust = (Customer) order.getCustomer();
            p.writeLine(out, cust.getName());

            if (cust.getAddress() != null && cust.getAddress().length() > 0) {
                p.writeLine(out, cust.getAddress());
            }

            if (cust.getCity() != null && cust.getCity().length() > 0) {
                bldr.append(cust.getCity());
            }
            if (cust.getState() != null && cust.getState().length() > 0) {
                if (bldr.length() > 0) {
                    bldr.append(", ");
                }
                bldr.append(cust.getState());
            }
            if (cust.getPostalCode() != null && cust.getPostalCode().length() > 0) {
                if (bldr.length() > 0) {
                    bldr.append(" ");
                }
                bldr.append(cust.getPostalCode());
            }
            if (bldr.length() > 0) {
                p.writeLine(out, bldr.toString());
            }

            if (cust.getHomeNumber() != null && cust.getHomeNumber().length() > 0) {
                p.writeLine(out, res.getString("TEL") + ": " + cust.getHomeNumber());
            }

            if (cust.getCellNumber() != null && cust.getCellNumber().length() > 0) {
                p.writeLine(out, res.getString("TEL") + ": " + cust.getCellNumber());
            }

            if (cust.getDescription() != null && cust.getDescription().length() > 0) {
                p.writeLine(out);
                p.writeLine(out, cust.getDescription());
            }

            if (printDirections && order.getType() == -2) {
                if (cust.getDrivingDirections(store) != null && cust.getDrivingDirections(store).length() > 0) {
                    String directions = cust.getDrivingDirections(store);
                    directions = StringUtil.replaceAll(directions, "<BR>", "\n");
                    directions = StringUtil.replaceAll(directions, "&nbsp;", " ");
                    directions = new RE("\\<.*?\\>").subst(directions, "");
                    directions = StringUtil.replaceAll(directions, "\u00a9", "(c)");

                    // Forces a line break before the first occurrence of "Destination" when it
                    // does not already start a line, e.g. "Turn right.Destination is on the left"
                    // becomes two lines; an index of 0 or 1, or no match (-1), leaves the text as
                    // it is.
                    int i = directions.indexOf("Destination");
                    if (i > 1 && directions.charAt(i - 1) != '\n') {
                        directions = directions.substring(0, i) + "\n" + directions.substring(i);
                    }

                    p.writeLine(out);
                    // Directions are written with font escape 'M' 1 and the font is set back to 0
                    // afterwards; the report line printer switches to the same setting for
                    // over-long lines.
                    p.escape(out, 'M', 1);
                    p.writeLine(out, directions);
                    p.escape(out, 'M', 0);
                }
            }

            p.writeLine(out);
        }
    }

    /**
     * Prints every active item line of the order grouped by seat, then order-level discounts, then
     * recipe-group totals per seat and for the whole order when asked. Store parameters decide
     * aggregation, which parts of an item print, how comps appear and whether item amounts include
     * tax. With aggregation on, item lines come from a merged clone, while charge rules are still
     * looked up in the original order.
     */
    public static void printOrderDetails(Printer p, OutputStream out, Store store, CustomerOrder order, boolean printGroupTotals, int charsPerLine)
            throws IOException {
        // Each flag is a store parameter read with Boolean.parseBoolean, so a missing (null) or
        // unrecognised value counts as false.
        boolean printAggregateItems = Boolean.parseBoolean(store.getParam("PRINT_ORDER_AGGREGATE_ITEMS"));
        boolean printPricedItemsOnly = Boolean.parseBoolean(store.getParam("PRINT_PRICED_ITEMS_ONLY"));
        boolean printMainItemsOnly = Boolean.parseBoolean(store.getParam("PRINT_MAIN_ITEMS_ONLY"));
        boolean printCompTotalOnly = Boolean.parseBoolean(store.getParam("PRINT_COMP_TOTAL_ONLY"));
        boolean printCompPercentageOnly = Boolean.parseBoolean(store.getParam("PRINT_COMP_PERCENTAGE_ONLY"));
        boolean printOrderTaxInclusive = Boolean.parseBoolean(store.getParam("PRINT_ORDER_TAX_INCLUSIVE"));

        int quantity;
        CustomerOrder printOrder = order;

        // aggregateItems returns a cloned order with equivalent lines merged; the clone is
        // released at the end of this method once every line has printed.
        if (printAggregateItems) {
            //Clone order
            printOrder = aggregateItems(order, printPricedItemsOnly, printMainItemsOnly, printCompTotalOnly);
        }

        // The result of getTotal is discarded; the call runs before any charge, tax or discount is
        // read from the order being printed.
        printOrder.getTotal();

        ResourceBundle res = ResourceBundle.getInstance(store.getReceiptLocale());

        // Seat headers depend on SEAT_VIEW and per-seat totals on GROUP_TOTALS_SEAT_VIEW, and
        // IGNORE_SEATS_ON_CUSTOMER_RECEIPT turns both off.
        boolean useSeats = Boolean.parseBoolean(store.getParam("SEAT_VIEW")) && !Boolean.parseBoolean(store.getParam("IGNORE_SEATS_ON_CUSTOMER_RECEIPT"));
        boolean groupTotalsBySeat = Boolean.parseBoolean(store.getParam("GROUP_TOTALS_SEAT_VIEW")) && !Boolean.parseBoolean(store.getParam("IGNORE_SEATS_ON_CUSTOMER_RECEIPT"));

        // getSelectionsBySeat yields one Vector of main selections per seat; the outer loop walks
        // the seats and the inner loop walks that seat's items.
        Iterable<Vector<MainSelection>> selectionsBySeat = CustomerOrder.getSelectionsBySeat(printOrder.getActiveSelections());
        // chargeSubtotals and taxSubtotals hold the current seat's totals per recipe group name
        // and are replaced by empty maps at each new seat, while the ForGroups maps keep adding up
        // over the whole order. TreeMap keys keep the group names sorted when they are printed.
        TreeMap chargeSubtotals          = new TreeMap();
        TreeMap taxSubtotals             = new TreeMap();
        TreeMap chargeSubtotalsForGroups = new TreeMap();
        TreeMap taxSubtotalsForGroups    = new TreeMap();
        boolean firstSelectionInSeat;
        MainSelection selection;
        // groupIds collects each selection group remote id already printed, so only the first
        // selection of a group prints, carrying the group's combined quantity and charge, and
        // later members are skipped entirely.
        Vector groupIds = new Vector();
        boolean printMainAndSides;

        for (Iterator i = selectionsBySeat.iterator(); i.hasNext(); ) {
            firstSelectionInSeat = true;
            Vector selections = (Vector) i.next();
            for (Iterator j = selections.iterator(); j.hasNext(); ) {
                selection = (MainSelection) j.next();
                // The selection is looked up again in the original order by remote id, so that the
                // rule lookup below uses the original order's selection even when selection comes
                // from the aggregated clone.
                MainSelection mainSelection = (MainSelection) order.getSelection(selection.getRemoteId());

                printMainAndSides = true;
                if (selection.hasSelectionGroupRemoteId() && groupIds.contains(selection.getSelectionGroupRemoteId())) {
                    printMainAndSides = false;
                } else if (selection.hasSelectionGroupRemoteId()) {
                    groupIds.addElement(selection.getSelectionGroupRemoteId());
                }

                if (printMainAndSides) {
                    Rule rule = order.getSelectionChargeRule(mainSelection);
                    // Selections without a recipe group fall under the NON_GROUPED label, but the
                    // subtotal maps are only updated when a group was found, so such selections
                    // never show up in any group total.
                    RecipeGroup grp = (RecipeGroup) (selection.getRecipe() == null ? null : store.getRecipeGroup(selection.getRecipe()));
                    String rgName   = grp == null ? res.getString("NON_GROUPED") : grp.getName();
                    Long rgSubtotal = chargeSubtotals.get(rgName) == null ? new Long(0) : (Long)chargeSubtotals.get(rgName);
                    Long rgTaxs     = taxSubtotals.get(rgName) == null ? new Long(0) : (Long)taxSubtotals.get(rgName);
                    Long grpSubtotal = chargeSubtotalsForGroups.get(rgName) == null ? new Long(0) : (Long)chargeSubtotalsForGroups.get(rgName);
                    Long grpTaxs     = taxSubtotalsForGroups.get(rgName) == null ? new Long(0) : (Long)taxSubtotalsForGroups.get(rgName);

                    // The charge rule is kept for printing only if it is an XForY rule that groups
                    // items or it reports itself applied to this selection; otherwise no rule text
                    // is printed for the item.
                    if (rule != null && ((rule instanceof XForY && ((XForY)rule).isGroupItems()) || ((SelectionChargeRule)rule).isApplied(mainSelection))) {
                        //Keep rule
                    } else {
                        //Clear rule
                        rule = null;
                    }

                    // At the first item of each seat, the previous seat's group totals are printed
                    // (positive ones only, and only with GROUP_TOTALS_SEAT_VIEW active), then a
                    // blank line and the seat label, and the per-seat maps restart empty. For the
                    // first seat the maps are still empty, so only the blank line and label
                    // appear.
                    if (useSeats && firstSelectionInSeat) {
                        for (Iterator k = chargeSubtotals.keySet().iterator(); k.hasNext(); ) {
                            String key = (String) k.next();
                            long val = ((Long) chargeSubtotals.get(key)).longValue();
                            long tax = ((Long) taxSubtotals.get(key)).longValue();

                            if (groupTotalsBySeat && val > 0) {
                                p.writeLine(out, key + " " + res.getString("TOTAL") + ": " +
                                        Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : val) + " (" +
                                        res.getString("TAX") + ": " +
                                        Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : tax) + ")");
                            }
                        }
                        p.writeLine(out);
                        p.writeLine(out, res.getString("SEAT") + ": " + selection.getSeat());
                        chargeSubtotals = new TreeMap();
                        taxSubtotals    = new TreeMap();
                        // rgSubtotal and rgTaxs were read from the maps just replaced, so they are
                        // zeroed as well; otherwise the new seat would start from the previous
                        // seat's running total.
                        rgSubtotal = new Long(0);
                        rgTaxs = new Long(0);
                        firstSelectionInSeat = false;
                    }

                    long comp = 0;
                    long disc = 0;
                    // A group's subtotal adds charge minus comp minus discount plus tax, e.g.
                    // charge 1200, comp 200, discount 100 and tax 90 add 990 to the subtotal and
                    // 90 to the tax map.
                    if (grp != null) {
                        long tax    = selection.getTax();
                        long charge = selection.getCharge();
                        comp   = selection.getComplimentaryAmount();
                        disc   = printOrder.getSelectionDiscount(selection);

                        chargeSubtotals.put(rgName, rgSubtotal + charge - comp - disc + tax);
                        taxSubtotals.put(rgName, rgTaxs + tax);

                        chargeSubtotalsForGroups.put(rgName, grpSubtotal + charge - comp - disc + tax);
                        taxSubtotalsForGroups.put(rgName, grpTaxs + tax);
                    }
    
                    // A member of a selection group prints with the group's quantity and charge
                    // taken from the selection's order, while an ordinary selection prints its
                    // own. Tax is added to the printed amount only with PRINT_ORDER_TAX_INCLUSIVE,
                    // e.g. charge 1000 and tax 80 format 1080.
                    if (selection.hasSelectionGroupRemoteId()) {
                        quantity = selection.getOrder().getSelectionGroupQuantity(selection.getSelectionGroupRemoteId());
                        long charge = selection.getOrder().getSelectionGroupCharge(selection.getSelectionGroupRemoteId());
                        long tax = printOrderTaxInclusive ? selection.getOrder().getSelectionGroupTax(selection.getSelectionGroupRemoteId()) : 0L;
                        print(p, out, store, printOrder, selection, quantity, charge + tax, useSeats, printPricedItemsOnly, printMainItemsOnly, printCompTotalOnly, printCompPercentageOnly, rule, charsPerLine);
                    } else {
                        quantity = selection.getQuantity();
                        long charge = selection.getCharge();
                        long tax = printOrderTaxInclusive ? selection.getTax() : 0L;
                        print(p, out, store, printOrder, selection, quantity, charge + tax, useSeats, printPricedItemsOnly, printMainItemsOnly, printCompTotalOnly, printCompPercentageOnly, rule, charsPerLine);
                    }
                }
            }
        }

        // Order-level discounts follow all item lines, one line each, truncated to charsPerLine.
        for (Iterator i = printOrder.getDiscounts().iterator(); i.hasNext(); ) {
            CustomerOrderDiscount discount = (CustomerOrderDiscount) i.next();
            print(p, out, store, discount, charsPerLine);
        }

        // Prints the last seat's group totals, which the seat loop never reaches; when seats are
        // not in use the maps were never reset, so this lists totals for the whole order.
        if (groupTotalsBySeat) {
            for (Iterator k = chargeSubtotals.keySet().iterator(); k.hasNext(); ) {
                String key = (String) k.next();
                long val = ((Long) chargeSubtotals.get(key)).longValue();
                long tax = ((Long) taxSubtotals.get(key)).longValue();

                if (val > 0) {
                    p.writeLine(out, key + " " + res.getString("TOTAL") + ": " +
                            Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : val) + " (" +
                            res.getString("TAX") + ": " +
                            Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : tax) + ")");
                }
            }
        }

        // With printGroupTotals, the order-wide totals per group follow a blank line; groups whose
        // total is 0 or negative are left out, as in the per-seat listing.
        if (printGroupTotals) {
            p.writeLine(out);
            for (Iterator k = chargeSubtotalsForGroups.keySet().iterator(); k.hasNext(); ) {
                String key = (String) k.next();
                long val = ((Long) chargeSubtotalsForGroups.get(key)).longValue();
                long tax = ((Long) taxSubtotalsForGroups.get(key)).longValue();

                if (val > 0) {
                    p.writeLine(out, key + " " + res.getString("TOTAL") + ": " +
                            Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : val) + " (" +
                            res.getString("TAX") + ": " +
                            Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : tax) + ")");
                }
            }
        }

        if (printAggregateItems) {
            //Release order
            printOrder.release();
        }
    }

    /**
     * Prints the totals block: subtotal, comp and discount total, taxes, suggested gratuity, an
     * underline, the total including suggested gratuity, the pre-discount original, then amount
     * paid, surcharge and amount due. Taxes come before the gratuity line when
     * isTipAndGratuityAfterTax is true and after it otherwise, or at the very end when
     * PRINT_ORDER_TAX_INCLUSIVE is true. A non-null payment, as passed by printPayment, shifts the
     * paid and due figures as worked out below.
     */
    public static void printOrderTotals(Printer p, OutputStream out, Store store, CustomerOrder order, int charsPerLine, Payment payment) throws IOException {
        order.getTotal();
        ResourceBundle res = ResourceBundle.getInstance(store.getReceiptLocale());
        long discount = order.getCompTotal() + order.getDiscountTotal();
        long tendered = order.getAmountPaid();
        long surcharge = order.getSurcharge();
        long balance = order.getBalanceDue();
        long gratuity = order.getGratuity();
        long suggestedGratuity = order.getGratuitySuggested();

        boolean sumTaxes = Configuration.getBooleanParam("PRINT_ORDER_SUM_TAXES");
        boolean hideTaxRate = Configuration.getBooleanParam("PRINT_ORDER_HIDE_TAX_RATE");
        boolean printOrderTaxInclusive = Boolean.parseBoolean(store.getParam("PRINT_ORDER_TAX_INCLUSIVE"));
        String gratuityLabel = Configuration.getGratuityLabel(store, res);
        int popDistance;
        String printed = "";
        
        // On printers with 42 or more characters per line, print mode 0x20 is set and amounts are
        // right-aligned within half the width, e.g. 48 characters give a popDistance of 24;
        // narrower printers use mode 0 and the full width. The mode is left set when this method
        // returns.
        if (charsPerLine >= 42) {
            p.escape(out, '!', 0x20);
            popDistance = charsPerLine / 2;
        } else {
            p.escape(out, '!', 0);
            popDistance = charsPerLine;
        }
        
        // The subtotal is printed unless totals are tax-inclusive with no comp, discount or
        // suggested gratuity, in which case only the total line appears; the underline further
        // down uses the same condition.
        if (!printOrderTaxInclusive || discount != 0 || suggestedGratuity != 0) {
            printed = res.getString("SUB_TOTAL") + ": ";
            p.writeLine(out, printed + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : order.getSubTotal()), ' ', popDistance - printed.length()));
        }

        if (discount != 0) {
            printed = res.getString("COMP_DISC_TOTAL") + ": ";
            p.writeLine(out, printed + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : discount), ' ', popDistance - printed.length()));
        }

        if (!printOrderTaxInclusive && order.isTipAndGratuityAfterTax()) {
            printOrderTaxes(p, out, store, order, popDistance);
        }

        if (suggestedGratuity != 0) {
            String gratuityAmount = Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : suggestedGratuity);
            String percentage = Formatter.formatPercentage(order.getGratuityPercentage());
            // Trims a whole-number percentage: when the formatted text ends in "00", its last
            // three characters are cut, e.g. "18.00" becomes "18", while "17.50" is kept.
            if (percentage.endsWith("00")) {
                percentage = percentage.substring(0, percentage.length() - 3);
            }

            // The percentage appears in the label only for a percentage-based gratuity with
            // PRINT_GRATUITY_PERCENTAGE true; if label and amount overflow popDistance, the amount
            // moves to its own right-aligned line.
            printed = gratuityLabel + (order.isGratuityPercentage() && Boolean.parseBoolean(store.getParam("PRINT_GRATUITY_PERCENTAGE")) ? " (" + percentage + "%)" : "") + ": ";
            if (printed.length() + gratuityAmount.length() > popDistance) {
                // Label and amount don't fit on one line
                p.writeLine(out, printed);
                gratuityAmount = Formatter.lpad(gratuityAmount, ' ', popDistance);
            } else {
                gratuityAmount = printed + Formatter.lpad(gratuityAmount, ' ', popDistance - printed.length());
            }
            p.writeLine(out, gratuityAmount);
        }

        if (!printOrderTaxInclusive && !order.isTipAndGratuityAfterTax()) {
            printOrderTaxes(p, out, store, order, popDistance);
        }

        if (!printOrderTaxInclusive || discount != 0 || suggestedGratuity != 0) {
            p.writeLine(out, Formatter.lpad("_______", ' ', popDistance));
        }

        printed = res.getString("TOTAL") + ": ";
        // The total adds the suggested gratuity to order.getTotal(), e.g. 2000 and 360 print 2360.
        p.writeLine(out, printed + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : (order.getTotal() + suggestedGratuity)), ' ', popDistance - printed.length()));

        // With a comp or discount, the original amount is subtotal plus order.getTax(false) plus
        // suggested gratuity, indented two spaces in mode 0; on wide printers mode 0x20 is
        // restored afterwards so the lines after it keep the same mode.
        if (discount != 0) {
            printed = "  " + res.getString("ORIGINAL") + ": ";
            String s = printed + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : (order.getSubTotal() + order.getTax(false) + suggestedGratuity));
            p.escape(out, '!', 0);
            p.writeLine(out, s);
            if (charsPerLine >= 42) {
                p.escape(out, '!', 0x20);
            }
        }
        //Tendered amount and balance due are not printed for these order types
        if (order.getType() != -9 && order.getType() != -8) {
            // Suggested gratuity not yet covered by paid gratuity is treated as tip still owed and
            // added to the balance, e.g. suggested 500 with 200 paid adds 300; a difference of 0
            // or less adds nothing.
            long tip = suggestedGratuity - gratuity;
            tip = tip <= 0 ? 0 : tip;
            balance += tip;

            // For a payment receipt, leave this payment out of the amount paid and add it back to the balance
            if(payment != null){
                // The share moved besides this payment's subtotal depends on whether a tip is
                // still owed: if so, it is this payment's own gratuity; if not, it is the part of
                // the suggested gratuity that other payments leave uncovered. E.g. suggested 500,
                // total gratuity 500 all from this payment gives other 0, so 500 plus its subtotal
                // is moved.
                long otherGratuity = gratuity - payment.getGratuity();

                tendered -= payment.getSubTotal() + (tip > 0 ? payment.getGratuity() : (otherGratuity < suggestedGratuity ? (suggestedGratuity - otherGratuity) : 0L));
                balance += payment.getSubTotal() + (tip > 0 ? payment.getGratuity() : (otherGratuity < suggestedGratuity ? (suggestedGratuity - otherGratuity) : 0L));
            }

            // Paid and due lines appear only if something was tendered or there is gratuity; the
            // amount paid shown includes all gratuity, e.g. tendered 2000 and gratuity 300 print
            // 2300.
            if (tendered != 0 || gratuity != 0) {
                p.writeLine(out);
                printed = res.getString("AMOUNT_PAID_SHORT") + ": ";
                p.writeLine(out, printed + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : (tendered + gratuity)), ' ', popDistance - printed.length()));

                if (surcharge != 0) {
                    printed = Payment.getSurchargeLabel(store, res) + ": ";
                    p.writeLine(out, printed + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : surcharge), ' ', popDistance - printed.length()));
                }

                printed = res.getString("AMOUNT_DUE_SHORT") + ": ";
                p.writeLine(out, printed + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : balance), ' ', popDistance - printed.length()));
            }
        }
        
        // With tax-inclusive totals, the taxes are listed last after a blank line instead of
        // before the total.
        if (printOrderTaxInclusive) {
            p.writeLine(out);
            printOrderTaxes(p, out, store, order, popDistance);
        }
    }

    /**
     * Prints either one summed TAX line, with PRINT_ORDER_SUM_TAXES, or one line per order tax
     * with its rate unless PRINT_ORDER_HIDE_TAX_RATE is set, each amount right-aligned to
     * popDistance. When name, rate and amount together exceed popDistance, the entry is split over
     * two lines.
     */
    public static void printOrderTaxes(Printer p, OutputStream out, Store store, CustomerOrder order, int popDistance) throws IOException {
        String printed;
        ResourceBundle res = ResourceBundle.getInstance(store.getReceiptLocale());
        boolean sumTaxes = Configuration.getBooleanParam("PRINT_ORDER_SUM_TAXES");
        boolean hideTaxRate = Configuration.getBooleanParam("PRINT_ORDER_HIDE_TAX_RATE");

        if (sumTaxes) {
            printed = res.getString("TAX") + ":";
            p.writeLine(out, printed + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : order.getTax()), ' ', popDistance - printed.length()));
        } else {
            for (Iterator j = order.getTaxes().iterator(); j.hasNext(); ) {
                com.valvaza.CustomerOrderTax tax = (com.valvaza.CustomerOrderTax) j.next();
                // This unpadded string only tests whether label and amount fit; the line actually
                // printed is rebuilt below with padding.
                String output = tax.getName() +
                        (hideTaxRate ? ":" : " (" + Formatter.formatPercentage(tax.getPercentage()) + "%):") +
                        Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : order.getTax(tax));

                // Too long for one line: with the rate hidden, the name plus ":" is written and
                // the amount follows alone on the next line; with the rate shown, the bare name is
                // written and "(rate%):" starts the amount line.
                if (output.length() > popDistance) {
                    output = tax.getName();
                    if (hideTaxRate) {
                        output += ":";
                        p.writeLine(out, output);
                        output = "";
                    } else {
                        p.writeLine(out, output);
                        output = "(" + Formatter.formatPercentage(tax.getPercentage()) + "%):";
                    }
                } else {
                    output = tax.getName() +
                            (hideTaxRate ? ":" : " (" + Formatter.formatPercentage(tax.getPercentage()) + "%):");
                }
                p.writeLine(out, output + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : order.getTax(tax)), ' ', popDistance - output.length()));
            }
        }
    }

    /**
     * Prints a donation heading, from STORE_DONATION_TITLE or else the store name, and one line
     * per Donation rule of the order with its charity and amount. popDistance arrives as the
     * printer's characters per line and is halved under mode 0x20 at 42 or more, matching
     * printOrderTotals; donation amounts are printed as stored, even in demo mode.
     */
    public static void printOrderDonations(Printer p, OutputStream out, Store store, CustomerOrder order, int popDistance) throws IOException {
        String printed;

        if (popDistance >= 42) {
            p.escape(out, '!', 0x20);
            popDistance = popDistance / 2;
        } else {
            p.escape(out, '!', 0);
        }

        p.writeLine(out);
        p.writeLine(out, (store.getParam("STORE_DONATION_TITLE") == null ? store.getName() : store.getParam("STORE_DONATION_TITLE")) + ": ");

        for (Rule rule : order.getRules(Donation.class.getName())) {
            Donation don = (Donation) rule;
            printed = don.getCharity() + ": ";
            p.writeLine(out, printed + Formatter.lpad(Formatter.formatAmount(don.getAmount()), ' ', popDistance - printed.length()));
        }
    }

    /**
     * Prints points earned on this order, points redeemed (only when nonzero) and the customer's
     * point balance, then resets the print mode. With PRINT_RECEIPT_LOYALTY_PROMOTIONS true it
     * also asks StoreClient for a promotion report and prints its lines centred; any exception in
     * that request or its printing is swallowed, so a failure only leaves the report out.
     */
    public static void printCustomerLoyalty(Printer p, OutputStream out, Store store, CustomerOrder order, Customer cust, int charsPerLine) throws IOException {
        String s;
        int popDistance;
        ResourceBundle res = ResourceBundle.getInstance(store.getReceiptLocale());

        if (charsPerLine >= 42) {
            p.escape(out, '!', 0x20);
            popDistance = charsPerLine / 2;
        } else {
            p.escape(out, '!', 0);
            popDistance = charsPerLine;
        }

        s = res.getString("LOYALTY_POINTS_EARNED") + ": ";
        p.writeLine(out, s + Formatter.lpad(Integer.toString(store.getLoyalty().getPoints(order)), ' ', popDistance - s.length()));

        int points = store.getLoyalty().getPointsRedeemed(order);
        if (points != 0) {
            s = res.getString("LOYALTY_POINTS_REDEEMED") + ": ";
            p.writeLine(out, s + Formatter.lpad(Integer.toString(points), ' ', popDistance - s.length()));
        }

        s = res.getString("LOYALTY_POINTS_BALANCE") + ": ";
        p.writeLine(out, s + Formatter.lpad(Integer.toString(cust.getLoyaltyPoints(store)), ' ', popDistance - s.length()));

        p.escape(out, '!', 0);

        if (Boolean.parseBoolean(store.getParam("PRINT_RECEIPT_LOYALTY_PROMOTIONS"))) {
            try {
                StoreClient client = new StoreClient();
                // The report width requested comes from
                // Configuration.getReceiptPrinterCharsPerLine, while the line printer below
                // compares each line with the charsPerLine argument.
                ArrayList<String> reportLines = client.getLoyaltyPromotionReport(store, cust.getId(),
                        Configuration.getReceiptPrinterCharsPerLine());

                if (reportLines != null) {
                    p.escape(out, 'a', 1);

                    p.writeLine(out);
                    Receipt.print(p, out, reportLines, charsPerLine);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Prints a full order receipt in a fixed order: header, reprint and closed banners, order
     * name, server, driver, order number and time, sequence number, type and seats, bar code,
     * requested time, customer, items, totals, donations, loyalty, payments, tip and split guides,
     * write-in blanks, pay QR code and footer. The boolean flags switch optional sections; an
     * IOException is logged and the finally block feeds paper and flushes.
     */
    public static void print(Printer p, OutputStream out, Store store, CustomerOrder order, boolean printPayments,
                             boolean printTipGuide, TreeSet<Integer> splits, boolean printCustomFooter, boolean printGroupTotals, int charsPerLine, int paperFeed, boolean printDirections) {

        String s;
        String printed;

        ResourceBundle res = ResourceBundle.getInstance(store.getReceiptLocale());

        boolean paperSaver = Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly();
        String nosherpayUrl = order.getNosherPayUrl();
        SimpleDateFormat dateFormat;

        try {
            dateFormat = new SimpleDateFormat(Configuration.getDateFormat());
        } catch (Exception err) {
            dateFormat = new SimpleDateFormat();
        }

        try {
            printHeader(p, out, store, true, true);

            // When the order is already marked printed, a RECEIPT_REPRINT banner heads the
            // receipt.
            if (order.isPrinted()) {
                p.escape(out, 'a', 1);
                p.escape(out, 'M', 0);
                p.escape(out, 'E', paperSaver ? 0 : 1);
                p.writeLine(out, res.getString("RECEIPT_REPRINT").toUpperCase());
                p.writeLine(out);
            }

            if (order.isClosed()) {
                p.escape(out, 'a', 1);
                p.escape(out, 'M', 0);
                p.escape(out, 'E', paperSaver ? 0 : 1);
                p.writeLine(out, "******" + res.getString("CLOSED").toUpperCase() + "******");
            }

            // After the banners, text returns to left alignment, default font and no emphasis for
            // the order lines.
            p.escape(out, 'a', 0);
            p.escape(out, 'M', 0);
            p.escape(out, 'E', 0);

            if (order.getName() != null && !order.getName().equals("")) {
                // With PRINT_ORDER_NAME_LARGE the name block is centred in print mode 0x18 and
                // reversed, with one space added on each side of the name; alignment, mode and
                // reversal are all reset afterwards.
                boolean receiptPrintOrderNameLargeAndReverse = Boolean.parseBoolean(store.getParam("PRINT_ORDER_NAME_LARGE"));

                if (receiptPrintOrderNameLargeAndReverse) {
                    p.escape(out, 'a', 1);
                    p.escape(out, '!', 0x18);
                    p.printReversed(out, true);
                }

                if (order.isFutureOrder()) {
                    p.writeLine(out, " " + Formatter.trunc(res.getString("FUTURE_ORDER") + " ", charsPerLine));
                }

                p.writeLine(out, (receiptPrintOrderNameLargeAndReverse ? " " : "") +
                        Formatter.trunc(res.getString("ORDER_NAME") + ": " + order.getName(), charsPerLine) +
                        (receiptPrintOrderNameLargeAndReverse ? " " : ""));

                if (receiptPrintOrderNameLargeAndReverse) {
                    p.escape(out, 'a', 0);
                    p.escape(out, '!', 0);
                    p.printReversed(out, false);
                }
            }

            // Server and driver are cast to User and only their first names are printed, truncated
            // to the line width.
            if (order.getServer() != null) {
                p.writeLine(out, Formatter.trunc(res.getString("SERVER") + ": " + ((User) order.getServer()).getFirstName(), charsPerLine));
            }

            if (order.getDriver() != null) {
                p.writeLine(out, Formatter.trunc(res.getString("DRIVER") + ": " + ((User) order.getDriver()).getFirstName(), charsPerLine));
            }

            if (!order.isNew()) {
                s = Formatter.trunc(res.getString("ORDER") + ": " + order.getId(), charsPerLine);
                // Saved orders put the id on the left and the creation time right-aligned in
                // charsPerLine - s.length() - 1, so id, one space and time fill the line, e.g. 42
                // columns and a 12-character left part leave 29; a new order prints only the time.
                p.writeLine(out, s + " " + Formatter.lpad(dateFormat.format(new Date(order.getLocalCreated())), ' ', charsPerLine - s.length() - 1));
            } else {
                s = dateFormat.format(new Date(order.getLocalCreated()));
                p.writeLine(out, s);
            }

            // The type line is built here but written after the sequence number line; when the
            // order has seats, the seat count is right-aligned on it.
            s = Formatter.trunc(res.getString("ORDER_TYPE") + ": " + CustomerOrder.getLabel(order.getType(), store.getReceiptLocale()), charsPerLine);

            if (order.getSeats() > 0) {
                s = s + " " + Formatter.lpad(res.getString("SEATS") + ": " + Integer.toString(order.getSeats()), ' ', charsPerLine - s.length() - 1);
            }

            if (order.getExtOrderId() != null && order.getExtOrderId().length() > 0) {
                // RECEIPT_SEQ_NO_LABEL, when set, prefixes the external order id with a label and
                // ": "; when unset, the id prints alone.
                printed = (store.getParam("RECEIPT_SEQ_NO_LABEL") == null ? "" : store.getParam("RECEIPT_SEQ_NO_LABEL") + ": ") + order.getExtOrderId();
                p.writeLine(out, printed);
            }

            p.writeLine(out, s);

            if (Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE"))) {
                if (!Boolean.parseBoolean(store.getParam("CUSTOMER_RECEIPT_DO_NOT_PRINT_BAR_CODE"))) {
                    // The bar code data is the batch id left-padded with zeros to five characters
                    // followed by the remote id, e.g. batch 42 and remote id 1001 give 000421001;
                    // printPayment encodes the same value.
                    p.printCode128BarCode(out, Formatter.lpad(Long.toString(order.getBatchId()), '0', 5) + order.getRemoteId(), 50);
                }
            }

            // Future orders show their close date as the requested time; other orders show
            // getRequestedDate only when it is set.
            if (order.isFutureOrder()) {
                p.writeLine(out);
                p.writeLine(out, res.getString("REQUESTED") + ": " + dateFormat.format(order.getCloseDate()));
            } else {
                Date requestedDate = order.getRequestedDate();
                if (requestedDate != null) {
                    p.writeLine(out);
                    p.writeLine(out, res.getString("REQUESTED") + ": " + dateFormat.format(requestedDate));
                }
            }

            p.writeLine(out);

            printCustomerInfo(p, out, store, order, printDirections);

            printOrderDetails(p, out, store, order, printGroupTotals, charsPerLine);

            p.writeLine(out);

            printOrderTotals(p, out, store, order, charsPerLine, null);

            // Donations print only when the order has at least one Donation rule, and charsPerLine
            // is passed as printOrderDonations' popDistance.
            if (!order.getRules(Donation.class.getName()).isEmpty()) {
                printOrderDonations(p, out, store, order, charsPerLine);
            }

            if (order.getCustomer() != null) {
                if (Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"))) {
                    p.writeLine(out);
                    printCustomerLoyalty(p, out, store, order, (Customer) order.getCustomer(), charsPerLine);
                    p.writeLine(out);
                }
            }

            // printOrderTotals leaves mode 0x20 set on wide printers, so the print mode is reset
            // before the payment and guide sections.
            p.escape(out, '!', 0);

            if (printPayments) {
                p.writeLine(out);
                printPayments(p, out, store, order, charsPerLine);
            }

            if (printTipGuide) {
                // With no payment passed, the tip guide base comes from the order totals; the
                // split guide that follows is always called and prints nothing when splits is null
                // or empty or nothing is due.
                printTipGuide(p, out, store, order, null, charsPerLine);
            }

            // Print splits
            printSplitGuide(p, out, store, order, splits, charsPerLine);

            // For open orders at stores supporting payment type 12, write-in blanks for tip,
            // total, room number, name and signature are printed, each filled with underscores to
            // charsPerLine; otherwise PRINT_TIP_LINE_ON_ORDER_RECEIPT gives only tip and total
            // blanks. Closed orders get neither.
            if (!order.isClosed() && store.isPaymentTypeSupported(12)) {
                p.writeLine(out);
                p.writeLine(out);
                p.writeLine(out, Formatter.rpad(res.getString("TIP") + ": ", '_', charsPerLine));
                p.writeLine(out);
                p.writeLine(out);
                p.writeLine(out, Formatter.rpad(res.getString("TOTAL") + ": ", '_', charsPerLine));
                p.writeLine(out);
                p.writeLine(out);
                p.writeLine(out, Formatter.rpad(res.getString("ROOM_NUMBER") + ": ", '_', charsPerLine));
                p.writeLine(out);
                p.writeLine(out);
                p.writeLine(out, Formatter.rpad(res.getString("NAME") + ": ", '_', charsPerLine));
                p.writeLine(out);
                p.writeLine(out);
                p.writeLine(out, Formatter.rpad(res.getString("SIGNATURE") + ": ", '_', charsPerLine));
            } else if (!order.isClosed() && Boolean.parseBoolean(store.getParam("PRINT_TIP_LINE_ON_ORDER_RECEIPT"))) {
                p.writeLine(out);
                p.writeLine(out);
                p.writeLine(out, Formatter.rpad(res.getString("TIP") + ": ", '_', charsPerLine));
                p.writeLine(out);
                p.writeLine(out);
                p.writeLine(out, Formatter.rpad(res.getString("TOTAL") + ": ", '_', charsPerLine));
            }

            // print a QR code with the pay URL when the order has one
            if (nosherpayUrl != null) {
                // NativeLookup yields the platform's Barcode implementation or null; the 250 by
                // 250 QR block is skipped when there is none or it reports itself unsupported, and
                // the rest of the receipt still prints.
                Barcode bc = NativeLookup.create(Barcode.class);
                if (bc != null && bc.isSupported()) {
                    byte[] barcodeImg = bc.generate(nosherpayUrl, "QR_CODE", 250, 250);
                    p.writeLine(out);
                    p.escape(out, 'a', 1);
                    p.writeLine(out, res.getString("SCAN_TO_PAY"));
                    p.printImage(out, barcodeImg, null);
                }
            }

            if (printCustomFooter) {
                p.writeLine(out);
                printCustomFooter(p, out, store);
            }

            p.writeLine(out);

            // The 'd' feed runs only when everything above succeeded; the finally block feeds and
            // flushes in both cases.
            p.escape(out, 'd', paperFeed);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Prints one item line and its details, then recurses into its sides and, for a combo, into
     * its items. context is the order for top-level items and the combo for combo items: any
     * context other than a CustomerOrder indents every line by five spaces, and a ComboSelection
     * context prints main items without amounts. charge is the amount to show, already including
     * tax when the caller chose tax-inclusive printing.
     */
    protected static void print(Printer p,
                                OutputStream out,
                                Store store,
                                Serializable context,
                                Selection sel,
                                int quantity,
                                long charge,
                                boolean showSeats,
                                boolean pricedItemsOnly,
                                boolean mainItemsOnly,
                                boolean compTotalOnly,
                                boolean compPercentageOnly,
                                Rule selectionChargeRule,
                                int charsPerLine)
            throws IOException {

        // The amount text reserves space on the line: the name is truncated to charsPerLine minus
        // the amount length minus one, then the amount is right-aligned to fill the line, e.g. 32
        // columns and "12.50" leave 26 characters for the name.
        String amount = Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : charge);
        String s;
        boolean isSide = false;
        boolean isCombo = context instanceof ComboSelection;
        String prefix = context instanceof CustomerOrder ? "" : "     ";

        // The branches are tried in order and the first match wins, so a type handled by an
        // earlier branch never reaches the generic MainSelection branch.
        if (sel instanceof GiftCardSelection) {
            s = quantity + " - " + ((GiftCardSelection)sel).getNameIncludingMultiplierAndPrefix();
            if (!isCombo) {
                s = Formatter.trunc(prefix + s, charsPerLine - amount.length() - 1);
                s = s + Formatter.lpad(amount, ' ', charsPerLine - s.length());
            } else {
                // Inside a combo the gift card line carries no amount and may use the full width
                // less one.
                s = Formatter.trunc(prefix + s, charsPerLine - 1);
            }
            p.writeLine(out, s);
        } else if (sel instanceof DepositSelection ||
                sel instanceof ComboSelection ||
                sel instanceof OverageSelection ||
                sel instanceof RoundingSelection ||
                sel instanceof TimeBasedSelection ||
                sel instanceof SacoaSelection ||
                sel instanceof PercentageSelection) {

            s = quantity + " - " + sel.getNameIncludingMultiplierAndPrefix();
            s = Formatter.trunc(prefix + s, charsPerLine - amount.length() - 1);
            s = s + Formatter.lpad(amount, ' ', charsPerLine - s.length());
            p.writeLine(out, s);
        } else if (sel instanceof DeliveryChargeSelection) {
            // Delivery charges with a price of 0 print no line at all.
            if (sel.getPrice() != 0) {
                s = quantity + " - " + sel.getNameIncludingMultiplierAndPrefix();
                s = Formatter.trunc(prefix + s, charsPerLine - amount.length() - 1);
                s = s + Formatter.lpad(amount, ' ', charsPerLine - s.length());
                p.writeLine(out, s);
            }
        } else if (sel instanceof MainSelection && !(sel instanceof TaxAdjustmentSelection)) {
            if (!isCombo) {
                s = quantity + " - " + ((MainSelection)sel).getNameIncludingMultiplierAndPrefix();
                s = Formatter.trunc(prefix + s, charsPerLine - amount.length() - 1);
                s = s + Formatter.lpad(amount, ' ', charsPerLine - s.length());
            } else {
                // Combo items omit a quantity of 1 and any amount, e.g. "2 - Fries" but just
                // "Burger".
                s = (sel.getQuantity() == 1 ? "" : (sel.getQuantity() + " - ")) + sel.getNameIncludingMultiplierAndPrefix();
                s = Formatter.trunc(prefix + s, charsPerLine - 1);
            }
            p.writeLine(out, s);
        } else if (sel instanceof SideSelection && !mainItemsOnly){
            // Side lines are indented four more spaces; a priced side shows its amount in
            // parentheses, an unpriced one prints only when pricedItemsOnly is false, and with
            // mainItemsOnly no side line is printed.
            s = prefix + "    " + quantity + " - " + ((SideSelection)sel).getNameIncludingMultiplierAndPrefix();

            if (charge != 0) {
                p.writeLine(out, s + " (" + amount + ")");
            } else if (!pricedItemsOnly) {
                p.writeLine(out, s);
            }
            isSide = true;
        }

        // Rule, comp, loyalty, tax exemption and weigh-only notes follow main items, each
        // truncated to the line width; sides and combo items are printed with a null rule, so rule
        // text appears only on the top-level item.
        if (sel instanceof MainSelection) {
            if (selectionChargeRule != null) {
                s = new RuleInfo(context, (MainSelection)sel, selectionChargeRule).toString();
                p.writeLine(out, Formatter.trunc(prefix + "    " + s, charsPerLine));
            }

            // Comps are itemised unless compTotalOnly is set; compPercentageOnly prints
            // "-<percentage>% (-<amount>)" from the comp percentage and amount instead of
            // CompInfo's text.
            if (sel.isComplimentary() && !compTotalOnly) {
                if (compPercentageOnly) {
                    s = "-" + Formatter.formatPercentage(sel.getComplimentaryPercentage()) + "% " + "(-" + Formatter.formatAmount(sel.getComplimentaryAmount()) + ")";
                } else {
                    s = new CompInfo(context, (MainSelection)sel).toString();
                }
                p.writeLine(out, Formatter.trunc(prefix + "    " + s, charsPerLine));
            }
            // Loyalty redemption notes are skipped for items whose parent is a ComboSelection.
            if (sel.isLoyaltyRedemption() && !(sel.getParent() instanceof ComboSelection)) {
                s = new LoyaltyInfo(ResourceBundle.getInstance(), context, (MainSelection)sel).toString();
                p.writeLine(out, Formatter.trunc(prefix + "    " + s, charsPerLine));
            }
            if (!(sel instanceof GiftCardSelection||sel instanceof DepositSelection)) {
                for (Enumeration e = ((MainSelection) sel).getExemptions(); e.hasMoreElements(); ) {
                    CustomerOrderTax tax = (CustomerOrderTax) e.nextElement();
                    p.writeLine(out, Formatter.trunc(prefix + "    " + tax.toString(), charsPerLine));
                }
            }
            if (((MainSelection) sel).isWeighOnly(store)) {
                p.writeLine(out, Formatter.trunc(prefix + "    WEIGH ONLY", charsPerLine));
            }
        }

        // Descriptions print unless pricedItemsOnly is set, but gift card and deposit descriptions
        // always print; side details are indented two spaces more than item details.
        if (!pricedItemsOnly || sel instanceof GiftCardSelection || sel instanceof DepositSelection) {
            if (sel.getDescription() != null && sel.getDescription().length() > 0) {
                p.writeLine(out, Formatter.trunc(prefix + (isSide ? "      " : "    ") + sel.getDescription(), charsPerLine));
            }
        }

        // With mainItemsOnly no preparations or ingredient changes print. Prefix preparations are
        // skipped, and with pricedItemsOnly so are preparations and changes without a positive
        // charge; changes of type 0 never print, and ChangeInfo lines are not truncated.
        if (!mainItemsOnly) {
            com.valvaza.Preparation preparation;
            for (Iterator i = sel.getPreparations().iterator(); i.hasNext(); ) {
                preparation = (com.valvaza.Preparation) i.next();
                if (!preparation.isPrefix()) {
                    PreparationInfo pi = new PreparationInfo(context, sel, preparation);

                    if (pricedItemsOnly && sel.getCharge(preparation) <= 0) {
                        continue;
                    }

                    p.writeLine(out, Formatter.trunc(prefix + (isSide ? "      " : "    ") + pi.toString(), charsPerLine));
                }
            }

            for (Iterator i = sel.getChangedIngredients().iterator(); i.hasNext(); ) {
                com.valvaza.Ingredient ing = (com.valvaza.Ingredient) i.next();
                if (sel.getChangeType(ing) != 0 && (!pricedItemsOnly || sel.getCharge(ing) > 0)) {
                    ChangeInfo ci = new ChangeInfo(ValvaZa.getResourceBundle(), context, sel, (Ingredient) ing, (Recipe) sel.getRecipe(ing));

                    p.writeLine(out, prefix + (isSide ? "      " : "    ") + ci.toString());
                }
            }
        }

        // Each active side is printed recursively with its own quantity and the side's charge,
        // carrying the same flags so priced-only and main-only filtering apply to sides too.
        if (sel instanceof MainSelection) {
            MainSelection main = (MainSelection) sel;
            for (Iterator i = main.getActiveSides().iterator(); i.hasNext(); ) {
                MainSelection.Side side = (MainSelection.Side)i.next();
                SideSelection sideSel = (SideSelection)side.getSelection();
                print(p, out, store, context, sideSel, sideSel.getQuantity(), side.getCharge(), showSeats, pricedItemsOnly, mainItemsOnly, compTotalOnly, compPercentageOnly, null, charsPerLine);
            }
        }

        // Combo items print with the combo as context and charge 0, so they are indented and show
        // no amount; PRINT_ORDER_DO_NOT_PRINT_COMBO_ITEMS suppresses them.
        if (sel instanceof ComboSelection) {
            if (!Boolean.parseBoolean(store.getParam("PRINT_ORDER_DO_NOT_PRINT_COMBO_ITEMS"))) {
                ComboSelection combo = (ComboSelection) sel;
                for (Iterator i = combo.getActiveSelections().iterator(); i.hasNext(); ) {
                    MainSelection main = (MainSelection) i.next();
                    print(p, out, store, combo, main, main.getQuantity(), 0L, showSeats, pricedItemsOnly, mainItemsOnly, compTotalOnly, compPercentageOnly, null, charsPerLine);
                }
            }
        }

        // A calorie line follows main items whose recipe has calories other than -1, labelled from
        // the default ResourceBundle rather than the receipt locale.
        if (sel instanceof MainSelection) {
            if (sel.getRecipe() != null && sel.getRecipe().getCalories() != -1) {
                p.writeLine(out, Formatter.trunc(prefix + "  " + ResourceBundle.getInstance().getString("CALORIES") + ": " + sel.getRecipe().getCalories(), charsPerLine));
            }
        } 
    }

    protected static void print(Printer p, OutputStream out, Store store, CustomerOrderDiscount discount, int charsPerLine) throws IOException {
        String s;

        s = discount.toString();
        p.writeLine(out, Formatter.trunc(s, charsPerLine));
    }

    /**
     * Lists each payment with name, amount, surcharge, gratuity and, when a tip line applies, tip
     * and total, then grand totals when there is more than one payment. Voided payments are listed
     * with a VOIDED marker, and for order type -9 every printed and summed amount is negated.
     * Nothing is printed when the order has no payments.
     */
    protected static void printPayments(Printer p, OutputStream out, Store store, CustomerOrder order, int charsPerLine) throws IOException {
        String s;
        int popDistance;
        Payment py;

        if (order.getPaymentCount() > 0) {
            String locale = store.getReceiptLocale();
            ResourceBundle res = ResourceBundle.getInstance(locale);
            String gratuityLabel = Configuration.getGratuityLabel(store, res);
            popDistance = charsPerLine;
            boolean hideTipLine = Boolean.parseBoolean(store.getParam("HIDE_TIP_LINE"));

            p.escape(out, 'a', 1);
            p.writeLine(out, res.getString("PAYMENTS"));

            p.writeLine(out);

            p.escape(out, 'a', 0);

            long totalAmount = 0;
            long totalSurcharge = 0;
            long totalGratuity = 0;
            long totalTip = 0;
            boolean tipColumnPrinted = false;
            long grandTotal = 0;

            for (Iterator i = order.getPayments().iterator(); i.hasNext(); ) {
                py = (Payment) i.next();
                // Payments of type 1 with a foreign currency code also show the foreign amount
                // tendered and its code.
                s = py.getPaymentName(locale) + (py.getType() == 1 && py.getForeignCurrencyCode() != null ? " - " + res.getString("TENDERED") + " (" + py.getForeignCurrencyCode() + "): " + Formatter.formatAmount(py.getForeignCurrencyTendered()) : "") + (py.isVoid() ? " (" + res.getString("VOIDED").toUpperCase() + ")" : "");
                p.writeLine(out, s);

                s = res.getString("AMOUNT") + ": ";
                p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : (order.getType() == -9 ? -py.getSubTotal() : py.getSubTotal())), ' ', popDistance - s.length()));
                if (py.getSurcharge() != 0) {
                    s = Payment.getSurchargeLabel(store, res) + ": ";
                    p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : (order.getType() == -9 ? -py.getSurcharge() : py.getSurcharge())), ' ', popDistance - s.length()));
                }
                if (py.getGratuity() != 0) {
                    s = gratuityLabel + ": ";
                    p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : (order.getType() == -9 ? -py.getGratuity() : py.getGratuity())), ' ', popDistance - s.length()));
                }

                // Tip and total lines print when a tip was entered, or when HIDE_TIP_LINE is off,
                // the store allows a tip line for this type, and the balance is unknown or
                // nonzero. Printing them once sets tipColumnPrinted so the grand totals show tip
                // and total as well.
                if ((!hideTipLine && !store.noTipLine(py.getType()) &&
                        (py.getBalance() == null || py.getBalance().longValue() != 0)) || py.getTip() != 0) {
                    s = res.getString("TIP") + ": ";
                    p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : (order.getType() == -9 ? -py.getTip() : py.getTip())), ' ', popDistance - s.length()));

                    s = res.getString("TOTAL") + ": ";
                    p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : (order.getType() == -9 ? -py.getTotal() : py.getTotal())), ' ', popDistance - s.length()));

                    p.writeLine(out);

                    tipColumnPrinted = true;
                }

                // Voided payments appear in the list above but add nothing to the totals.
                if (!py.isVoid()) {
                    if (order.getType() == -9) {
                        totalAmount -= py.getSubTotal();
                        totalSurcharge -= py.getSurcharge();
                        totalGratuity -= py.getGratuity();
                        totalTip -= py.getTip();
                        grandTotal -= py.getTotal();
                    } else {
                        totalAmount += py.getSubTotal();
                        totalSurcharge += py.getSurcharge();
                        totalGratuity += py.getGratuity();
                        totalTip += py.getTip();
                        grandTotal += py.getTotal();
                    }
                }
            }

            // Grand totals appear only with two or more payments, tip and total only when some
            // payment printed them or the summed tip is nonzero.
            if (order.getPaymentCount() > 1) {
                p.escape(out, 'a', 1);
                p.writeLine(out, res.getString("GRAND_TOTALS").toUpperCase());

                p.writeLine(out);

                p.escape(out, 'a', 0);

                s = res.getString("AMOUNT") + ": ";
                p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : totalAmount), ' ', popDistance - s.length()));
                if (totalSurcharge != 0) {
                    s = Payment.getSurchargeLabel(store, res) + ": ";
                    p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : totalSurcharge), ' ', popDistance - s.length()));
                }
                if (totalGratuity != 0) {
                    s = gratuityLabel + ": ";
                    p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : totalGratuity), ' ', popDistance - s.length()));
                }

                if (tipColumnPrinted || totalTip != 0) {
                    s = res.getString("TIP") + ": ";
                    p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : totalTip), ' ', popDistance - s.length()));

                    s = res.getString("TOTAL") + ": ";
                    p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : grandTotal), ' ', popDistance - s.length()));

                    p.writeLine(out);
                }
            }
        }
    }

    /**
     * Prints a receipt for one payment: header, reprint and void banners, order and card data, EMV
     * values, then either the full order with tendered, applied and change for type 1, or the
     * payment's amount block with tip and total lines for other types. Signature, balance,
     * disclaimer, loyalty, copy label, tip guide, footer and a gift host message may follow; an
     * IOException is logged and the finally block feeds and flushes.
     */
    public static void printPayment(Printer p, OutputStream out, Store store, Payment payment, int charsPerLine, int paperFeed, boolean printStoreCopy, boolean printWipSafe) {
        int popDistance;
        String s;
        CustomerOrder order = (CustomerOrder) payment.getOrder();
        SimpleDateFormat dateFormat;
        String locale = store.getReceiptLocale();
        ResourceBundle res = ResourceBundle.getInstance(locale);
        boolean kioskTerminal = Manager.getTerminal().isKiosk();
        // No tip line is printed when the store disables tips for this payment type, HIDE_TIP_LINE
        // is set, the terminal is a kiosk, or the payment's balance is known and 0.
        boolean noTipLine = store.noTipLine(payment.getType()) || Boolean.parseBoolean(store.getParam("HIDE_TIP_LINE")) || kioskTerminal || (payment.getBalance() != null && payment.getBalance().longValue() == 0);
        // isGiftCard means payment type 4 with a non-empty PAYMENT_GIFT_TERMINAL_ID; it selects
        // card-number printing and suppresses the name and disclaimer lines.
        boolean isGiftCard = payment.getType() == 4 && (store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0);
        boolean needsSignatureLine = Boolean.parseBoolean(store.getParam("PRINT_CUSTOMER_COPY_SIGNATURE_LINE")) && !kioskTerminal;
        boolean printOrderDetails = Boolean.parseBoolean(store.getParam("PRINT_CUSTOMER_COPY_ORDER_DETAILS")) && !kioskTerminal;
        boolean paperSaver = Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly();

        try {
            dateFormat = new SimpleDateFormat(Configuration.getDateFormat());
        } catch (Exception err) {
            dateFormat = new SimpleDateFormat();
        }

        try {
            // printStoreCopy true suppresses the logo, so only the customer copy carries it.
            printHeader(p, out, store, true, !printStoreCopy);

            if (printWipSafe) {
                p.escape(out, 'a', 1);
                p.escape(out, 'M', 0);
                p.escape(out, 'E', paperSaver ? 0 : 1);
                p.writeLine(out, res.getString("RECEIPT_REPRINT"));
                p.writeLine(out);
            }

            if (payment.isVoid()) {
                p.escape(out, 'a', 1);
                p.escape(out, 'M', 0);
                p.escape(out, 'E', paperSaver ? 0 : 1);
                p.writeLine(out, res.getString("RECEIPT_VOID"));
            }

            p.escape(out, 'E', 0);
            p.escape(out, 'a', 0);

            if (order.getServer() != null) {
                // When the order's batch differs from the store's current batch, the order's
                // creation time is right-aligned on the server line.
                if (order.getBatchId() != store.getBatchId()) {
                    s = res.getString("SERVER") + ": " + ((User) order.getServer()).getFirstName();
                    p.writeLine(out, s + " " + Formatter.lpad(dateFormat.format(Long.valueOf(payment.getOrder().getLocalCreated())), ' ', charsPerLine - s.length() - 1));
                } else {
                    p.writeLine(out, res.getString("SERVER") + ": " + ((User) order.getServer()).getFirstName());
                }
            }

            if (order.getDriver() != null) {
                p.writeLine(out, res.getString("DRIVER") + ": " + ((User) order.getDriver()).getFirstName());
            }

            if (order.getName() != null && !order.getName().equals("")) {
                p.writeLine(out, res.getString("ORDER_NAME") + ": " + order.getName());
            }

            if (!order.isNew()) {
                s = Formatter.trunc(res.getString("ORDER") + ": " + order.getId(), charsPerLine);
                p.writeLine(out, s + " " + Formatter.lpad(res.getString("ORDER_TYPE") + ": " + CustomerOrder.getLabel(order.getType(), locale).toUpperCase(), ' ', charsPerLine - s.length() - 1));
            } else {
                p.writeLine(out, res.getString("ORDER_TYPE") + ": " + CustomerOrder.getLabel(order.getType(), locale).toUpperCase());
            }

            if (order.getExtOrderId() != null && order.getExtOrderId().length() > 0) {
                p.writeLine(out, (store.getParam("RECEIPT_SEQ_NO_LABEL") == null ? "" : store.getParam("RECEIPT_SEQ_NO_LABEL") + ": ") + order.getExtOrderId());
            }

            if (payment.getApproval() != null && !payment.getApproval().equals("")) {
                s = res.getString("APPROVAL") + ": " + payment.getApproval();
                if (payment.getReferenceNumber() != null && !payment.getReferenceNumber().equals("")) {
                    s = s + " " + Formatter.lpad(res.getString("REF_NUM") + ": " + payment.getReferenceNumber(), ' ', charsPerLine - s.length() - 1);
                }
                p.writeLine(out, s);
            } else {
                if (payment.getReferenceNumber() != null && !payment.getReferenceNumber().equals("")) {
                    p.writeLine(out, res.getString("REF_NUM") + ": " + payment.getReferenceNumber());
                }
            }

            // Types 2 and 8, and gift cards through a terminal, print a masked number when it
            // contains '*', else the last four digits, each with the entry mode label; type 7
            // prints the payment name as the customer.
            if (payment.getType() == 2 || payment.getType() == 8 || isGiftCard) {
                if (payment.getNumber() != null && payment.getNumber().contains("*")) {
                    p.writeLine(out, res.getString("NUMBER") + ": " + payment.getNumber() +
                            " (" + Payment.getCardEntryModeLabel(payment.getCardEntryMode()) + ")");
                } else if (payment.getLast4Digits() != null && !payment.getLast4Digits().equals("")) {
                    p.writeLine(out, res.getString("LAST_4_DIGITS") + ": " + payment.getLast4Digits() +
                            " (" + Payment.getCardEntryModeLabel(payment.getCardEntryMode()) + ")");
                }
            } else if (payment.getType() == 7 && payment.getName() != null && !payment.getName().equals("")) {
                p.writeLine(out, res.getString("CUSTOMER") + ": " + payment.getName());
            }

            // EMV values are read from the payment under the keys emvApplab, emvAid and emvTc, and
            // each line prints only when its value is present.
            String emvApplabelVal = payment.getValue("emvApplab");
            String emvAidVal = payment.getValue("emvAid");
            String emvTcVal = payment.getValue("emvTc");
            if(emvApplabelVal != null){
                p.writeLine(out, "APP LABEL: " + emvApplabelVal);
            }
            if(emvAidVal != null){
                p.writeLine(out, "AID: " + emvAidVal);
            }
            if(emvTcVal != null){
                p.writeLine(out, "TC: " + emvTcVal);
            }

            // For types 2, 8 and 14 the label comes from the card type when one is recorded
            // (non-zero), else from the payment type; the currency shown is the payment's foreign
            // currency code or else the store's.
            if (payment.getType() == 2 || payment.getType() == 8 || payment.getType() == 14) {
                String ptype;
                if (payment.getCardType() == 0) {
                    ptype = Payment.getLabel(store, payment.getType(), locale);
                } else {
                    int cardType = payment.getCardType();

                    if (payment.getType() == 2 && store.getParam("PAYMENT_CREDIT_CLASSNAME") != null &&
                            store.getParam("PAYMENT_CREDIT_CLASSNAME").equals("com.torberix.host.paymentech.PaymentHandler")) {

                        if (cardType == 6) {      // printed with the label of card type 5 for this host
                            cardType = 5;
                        }

                        // With this host class the card label gets a "SALE: " prefix, except for
                        // order type -9.
                        ptype = (order.getType() == -9 ? "" : "SALE: ") + Payment.getCardTypeLabel(cardType);
                    } else {
                        ptype = Payment.getCardTypeLabel(cardType);
                    }
                }
                p.writeLine(out, res.getString("PAYMENT_TYPE") + ": " + ptype.toUpperCase() + " (" + (payment.getForeignCurrencyCode() == null ? store.getCurrencyCode() : payment.getForeignCurrencyCode()) + ")");
            } else {
                p.writeLine(out, res.getString("PAYMENT_TYPE") + ": " + Payment.getLabel(store, payment.getType(), locale).toUpperCase() + " (" + (payment.getForeignCurrencyCode() == null ? store.getCurrencyCode() : payment.getForeignCurrencyCode()) + ")");
            }

            // The payment's tax is printed only for non-void payments of types 2, 8 and 14.
            if (!payment.isVoid() && (payment.getType() == 2 || payment.getType() == 8 || payment.getType() == 14)) {
                p.writeLine(out, res.getString("TAX") + ": " + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getTax()));
            }

            // This bar code needs both MODULE_BAR_CODE and PAYMENT_PRINT_BAR_CODE and prints only
            // when the printer is an EpsonT88; it carries the same batch and remote id value as
            // the order receipt.
            if ((Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")) && Boolean.parseBoolean(store.getParam("PAYMENT_PRINT_BAR_CODE"))) && (p instanceof EpsonT88)) {
                p.printCode128BarCode(out, Formatter.lpad(Long.toString(order.getBatchId()), '0', 5) + order.getRemoteId(), 50);
            }

            p.writeLine(out);

            // Non-void type 1 payments print the whole order and totals, passing this payment so
            // paid and due exclude it, then tendered, applied and change.
            if (payment.getType() == 1 && !payment.isVoid()) {

                printOrderDetails(p, out, store, order, false, charsPerLine);

                p.writeLine(out);

                printOrderTotals(p, out, store, order, charsPerLine, payment);

                p.writeLine(out);

                if (charsPerLine >= 42) {
                    p.escape(out, '!', 0x20);
                    popDistance = charsPerLine / 2;
                } else {
                    popDistance = charsPerLine;
                }

                // Without a foreign currency, tendered is total plus change, e.g. 1850 applied
                // with 150 change shows 2000.
                if (payment.getForeignCurrencyCode() == null) {
                    s = res.getString("TENDERED") + ": ";
                    p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : (payment.getForeignCurrencyCode() == null ? (payment.getTotal() + payment.getChange()) : payment.getForeignCurrencyTendered())), ' ', popDistance - s.length()));
                } else {
                    String left;
                    String right;

                    left = Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : (payment.getForeignCurrencyCode() == null ? (payment.getTotal() + payment.getChange()) : payment.getForeignCurrencyTendered()));
                    // For a foreign currency the label ends in "(CODE):"; if label and amount
                    // exceed popDistance, TENDERED gets its own line and "(CODE): " starts the
                    // amount line.
                    right = res.getString("TENDERED") + (payment.getForeignCurrencyCode() == null ? ":" : (" (" + payment.getForeignCurrencyCode() + ")")) + ":";

                    if ((left.length() + right.length()) > popDistance) {
                        p.writeLine(out, Formatter.rpad(res.getString("TENDERED"), ' ', popDistance));
                        s = "(" + payment.getForeignCurrencyCode() + "): ";
                        p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getForeignCurrencyTendered()), ' ', popDistance - s.length()));
                    } else {
                        p.writeLine(out, right + Formatter.lpad(left, ' ', popDistance - right.length()));
                    }
                }

                s = res.getString("APPLIED") + ": ";
                p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getTotal()), ' ', popDistance - s.length()));

                s = res.getString("CHANGE_DUE") + ": ";
                p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getChange()), ' ', popDistance - s.length()));

            } else {

                // Other types show the order only on a customer copy with
                // PRINT_CUSTOMER_COPY_ORDER_DETAILS on a non-kiosk terminal, ending with a PAYMENT
                // heading that names the seat stored in the payment's "seat" value, if any.
                if (!printStoreCopy && printOrderDetails) {
                    if (!payment.isVoid()) {
                        String seat = payment.getValue("seat");
                        printOrderDetails(p, out, store, order, false, charsPerLine);

                        p.writeLine(out);

                        printOrderTotals(p, out, store, order, charsPerLine, payment);

                        p.writeLine(out);

                        p.writeLine(out, res.getString("PAYMENT") + (seat == null || seat.isEmpty() ? "" : " (" + res.getString("SEAT") + ": " + seat + ")") + ": ");
                    }
                }

                if (charsPerLine >= 42) {
                    p.escape(out, '!', 0x20);
                    popDistance = charsPerLine / 2;
                } else {
                    popDistance = charsPerLine;
                }

                boolean amount = false;
                // The AMOUNT line prints whenever there is a surcharge, gratuity, tip or tip line;
                // amount records whether it did, which later decides whether an underline goes
                // above TOTAL.
                if (payment.getSurcharge() != 0 || payment.getGratuity() != 0 || payment.getTip() != 0 || !noTipLine) {
                    s = res.getString("AMOUNT") + ": ";
                    p.writeLine(out, s + Formatter.lpad((order.getType() == -9 ? "-" : "") + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getSubTotal()), ' ', popDistance - s.length()));
                    amount = true;
                }
                // A surcharge without gratuity closes with an underline and a SUB_TOTAL of amount
                // plus surcharge; with gratuity, the subtotal below covers all three, e.g. 2000,
                // 100 and 300 give 2400.
                if (payment.getSurcharge() != 0) {
                    s = Payment.getSurchargeLabel(store, res) + ": ";
                    p.writeLine(out, s + Formatter.lpad((order.getType() == -9 ? "-" : "") + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getSurcharge()), ' ', popDistance - s.length()));
                    if (payment.getGratuity() == 0) {
                        p.writeLine(out, Formatter.lpad("_______", ' ', popDistance));
                        s = res.getString("SUB_TOTAL") + ": ";
                        p.writeLine(out, s + Formatter.lpad((order.getType() == -9 ? "-" : "") + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getSubTotal() + payment.getSurcharge()), ' ', popDistance - s.length()));
                    }
                }

                if (payment.getGratuity() != 0) {
                    s = Configuration.getGratuityLabel(store, res) + ": ";
                    p.writeLine(out, s + Formatter.lpad((order.getType() == -9 ? "-" : "") + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getGratuity()), ' ', popDistance - s.length()));
                    p.writeLine(out, Formatter.lpad("_______", ' ', popDistance));
                    s = res.getString("SUB_TOTAL") + ": ";
                    p.writeLine(out, s + Formatter.lpad((order.getType() == -9 ? "-" : "") + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity()), ' ', popDistance - s.length()));
                }

                // With a tip entered or a tip line due, an adjusted tip prints its amount;
                // otherwise a blank underline is left for writing it in, except for order type -9.
                if (payment.getTip() != 0 || !noTipLine) {
                    // if gratuity is not-zero then print Additional Tip Label for tip
                    String tipLabel = payment.getGratuity() != 0 && Boolean.parseBoolean(store.getParam("PRINT_ADDL_TIP_FOR_TIP_WHEN_GRATUITY")) ? (res.getString("ADDL_TIP") + ": ") : (res.getString("TIP") + ": ");
                    if (payment.isTipAdjusted(store)) {
                        s = Formatter.lpad((order.getType() == -9 ? "-" : "") + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getTip()), ' ', popDistance - tipLabel.length());
                        p.writeLine(out, tipLabel + s);
                    } else {
                        if (order.getType() != -9) {
                            p.writeLine(out);
                            p.writeLine(out, tipLabel + Formatter.lpad("__________", ' ', popDistance - tipLabel.length()));
                        }
                    }
                }

                // Types allowing cash back with nonzero change print tendered (total plus change),
                // applied and change due. Otherwise a printed TOTAL appears when no tip can still
                // be added, and a blank TOTAL underline when one can.
                if (store.allowCashBack(payment.getType()) && payment.getChange() != 0) {
                    p.writeLine(out);
                    s = res.getString("TENDERED") + ": ";
                    p.writeLine(out, s + Formatter.lpad((order.getType() == -9 ? "-" : "") + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getTotal() + payment.getChange()), ' ', popDistance - s.length()));

                    s = res.getString("APPLIED") + ": ";
                    p.writeLine(out, s + Formatter.lpad((order.getType() == -9 ? "-" : "") + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getTotal()), ' ', popDistance - s.length()));

                    s = res.getString("CHANGE_DUE") + ": ";
                    p.writeLine(out, s + Formatter.lpad((order.getType() == -9 ? "-" : "") + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getChange()), ' ', popDistance - s.length()));
                } else if (noTipLine || payment.isTipAdjusted(store) || order.getType() == -9) {
                    if (amount) {
                        p.writeLine(out, Formatter.lpad("_______", ' ', popDistance));
                    }
                    s = res.getString("TOTAL") + ": ";
                    p.writeLine(out, s + Formatter.lpad((order.getType() == -9 ? "-" : "") + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getTotal()), ' ', popDistance - s.length()));
                } else {
                    p.writeLine(out);
                    s = res.getString("TOTAL") + ": ";
                    p.writeLine(out, s + Formatter.lpad("__________", ' ', popDistance - s.length()));
                }
            }

            p.escape(out, '!', 0);

            // Signature handling applies to the merchant copy, or to the customer copy when
            // PRINT_CUSTOMER_COPY_SIGNATURE_LINE is set on a non-kiosk terminal, and only for
            // types requiresSignature accepts; a captured signature image prints centred if
            // present, otherwise a SIGNATURE underline is left.
            if ((printStoreCopy || needsSignatureLine) && requiresSignature(store, payment.getType())) {
                if (payment.getCaptured() != null && payment.getCaptured().length > 0) {
                    p.escape(out, 'a', 1);
                    p.printImage(out, payment.getCaptured(), payment.getMimeType());
                    p.escape(out, 'a', 0);
                } else {
                    p.writeLine(out);
                    p.writeLine(out);
                    p.writeLine(out, Formatter.rpad(res.getString("SIGNATURE") + ": ", '_', charsPerLine));
                }

                // The name is not printed for gift card payments made through a gift terminal
                if (payment.getName() != null && payment.getName().length() > 0 &&
                        !isGiftCard) {
                    p.writeLine(out);
                    p.writeLine(out, "            " + (payment.getName() == null ? "" : payment.getName()));
                }
                p.writeLine(out);
                // A known balance is printed except for type 7 with
                // PRINT_ORDER_HIDE_CUSTOMER_ACCOUNT_BALANCE set; the branch without a signature
                // applies the same rule.
                if (payment.getBalance() != null && (payment.getType() != 7 || !Boolean.parseBoolean(store.getParam("PRINT_ORDER_HIDE_CUSTOMER_ACCOUNT_BALANCE")))) {
                    p.writeLine(out, res.getString("BALANCE") + ": " + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getBalance().longValue()));
                    p.writeLine(out);
                }
                // getDisclaimerLines returns an empty vector, not null, for types without a
                // disclaimer, so only types 2, 8 and 14 print the three centred lines.
                Vector disclaimerLines = getDisclaimerLines(store, payment.getType());
                if (disclaimerLines != null && !disclaimerLines.isEmpty() && !isGiftCard /* - Gift Card does not need disclaimer for receipt */) {
                    p.writeLine(out);
                    p.escape(out, 'a', 1);
                    for (int i = 0, l = disclaimerLines.size(); i < l; ++i) {
                        s = (String) disclaimerLines.elementAt(i);
                        p.writeLine(out, s);
                    }
                }
            } else {
                if (payment.getBalance() != null && (payment.getType() != 7 || !Boolean.parseBoolean(store.getParam("PRINT_ORDER_HIDE_CUSTOMER_ACCOUNT_BALANCE")))) {
                    p.writeLine(out);
                    p.writeLine(out, res.getString("BALANCE") + ": " + Formatter.formatAmount(ValvaZa.isDemoMode() ? 0 : payment.getBalance().longValue()));
                }
            }

            // Loyalty points appear on the customer copy only.
            if (!printStoreCopy && order.getCustomer() != null) {
                if (Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"))) {
                    p.writeLine(out);
                    printCustomerLoyalty(p, out, store, order, (Customer) order.getCustomer(), charsPerLine);
                    p.writeLine(out);
                }
            }

            p.escape(out, '!', 0);

            p.writeLine(out);
            p.escape(out, 'a', 1);
            p.writeLine(out, (printStoreCopy ? res.getString("RECEIPT_MERCHANT_COPY") : res.getString("RECEIPT_CUSTOMER_COPY")));

            // A tip guide is offered only when a tip line applies, the tip is not yet adjusted and
            // the order type is not -9; its base comes from this payment's amounts.
            if (!noTipLine && !payment.isTipAdjusted(store) && order.getType() != -9) {
                printTipGuide(p, out, store, order, payment, charsPerLine);
            }

            // Type 1 payments always get the custom footer; other types only with
            // PRINT_RECEIPT_FOOTER_ON_PAYMENT.
            if (payment.getType() == 1 || (Boolean.parseBoolean(store.getParam("PRINT_RECEIPT_FOOTER_ON_PAYMENT")))) {
                p.writeLine(out);
                printCustomFooter(p, out, store);
            }

            if (payment.getType() == 4) {
                String host = store.getParam("PAYMENT_GIFT_HOST");
                // Type 4 payments add the payment's response message only when PAYMENT_GIFT_HOST
                // is MYSINGLELINK and the message is non-empty.
                if (payment.getResponseMsg() != null && payment.getResponseMsg().length() > 0 && host != null && host.equals("MYSINGLELINK")) {
                    p.writeLine(out);
                    p.writeLine(out, payment.getResponseMsg());
                }
            }

            p.writeLine(out);

            p.escape(out, 'd', paperFeed);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Prints a label for a Selection on the given printer.
     *
     * @param store
     * @param printerSettings
     * @param sel
     */
    public static void printLabel(Store store, com.valvaza.touchscreen.Printer printerSettings, final MainSelection sel) {
        // Prints a label for one main selection on the printer described by printerSettings: the
        // order name with its type at the right edge, the item name with its charge, the unit
        // price after "@", and the current time. It opens its own PrinterConnection and always
        // drives it with EpsonT88 commands; any exception is logged and not rethrown.
        String locale = store.getReceiptLocale();

        try {
            EpsonT88 p = new EpsonT88();
            SimpleDateFormat dateFormat;
    
            try {
                dateFormat = new SimpleDateFormat(Configuration.getDateFormat());
            } catch (Exception err) {
                dateFormat = new SimpleDateFormat();
            }
    
            OutputStream out = null;
            PrinterConnection connection = null;
            try {
                connection = new PrinterConnection();
                connection.connect(printerSettings.getConnType(), printerSettings.getConnURL());
                out = connection.getOutputStream();

                p.escape(out, '@');
                p.escape(out, '@');
                p.escape(out, 'a', 0);

                CustomerOrder order = (CustomerOrder) sel.getOrder();
                String orderType = " " + CustomerOrder.getLabel(order.getType(), locale);
                // The order name is right-padded so the type label ends at the line end, e.g. 32
                // columns and " Delivery" (9 characters) pad the name to 23.
                String s = Formatter.rpad(order.getName(), ' ', printerSettings.getCharsPerLine() - orderType.length()) + orderType;

                p.escape(out, 'M', 0);
                // Print mode 128 applies to the heading line only and is reset to 0 after it.
                p.escape(out, '!', 128);
                p.writeLine(out, s);

                p.escape(out, '!', 0);

                p.writeLine(out);

                s = " " + sel.getNameIncludingMultiplierAndPrefix();

                p.writeLine(out, s + Formatter.lpad(Formatter.formatAmount(sel.getCharge()), ' ', printerSettings.getCharsPerLine() - s.length()));
                p.writeLine(out, " @" + Formatter.formatAmount(sel.getPrice()));

                p.writeLine(out);

                p.writeLine(out, Formatter.rpad(" " + dateFormat.format(new Date()), ' ', printerSettings.getCharsPerLine()));
            } finally {
                // Feed and close run even when writing failed; connection is checked for null
                // because its creation can itself fail.
                p.paperFeedToNextStartingPosition(out);
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (Exception err) {
            Log.e(err);
        }
    }

    /**
     * Prints a petty cash or interim deposit slip with user, cash drawer, amount, optional type
     * and note, labelled from the application's ResourceBundle rather than the receipt locale.
     */
    public static void printPettyCash(Printer p, OutputStream out, Store store, CashInOutPettyCash pettyCash, int charsPerLine, int paperFeed) {
        ResourceBundle res = ValvaZa.getResourceBundle();

        try {
            printHeader(p, out, store, true, false);

            p.escape(out, 'E', 0);
            p.escape(out, 'a', 1);
            p.writeLine(out, "***** " + res.getString(pettyCash.isInterimDeposit() ? "INTERIM_DEPOSIT" : "PETTY_CASH") + " *****");

            p.writeLine(out);

            p.escape(out, 'a', 0);

            p.writeLine(out);

            if (pettyCash.getUser() != null) {
                p.writeLine(out, res.getString("SERVER") + ": " + pettyCash.getUser().getName());
            }

            if (pettyCash.getCashDrawer() != null) {
                p.writeLine(out, res.getString("CASH_DRAWER") + ": " + pettyCash.getCashDrawer().getName());
            }

            p.writeLine(out, res.getString("AMOUNT") + ": " + Formatter.formatAmount(pettyCash.getAmount()));

            if (pettyCash.getType() != null && pettyCash.getType().length() != 0) {
                p.writeLine(out, res.getString("TYPE") + ": " + pettyCash.getType());
            }

            String s = res.getString("NOTE") + ": ";
            // The note shares the label's line when both fit in charsPerLine, e.g. a 6-character
            // label and a 30-character note fit in 42; otherwise the note goes on the next line
            // untruncated.
            if ((s.length() + pettyCash.getNote().length()) <= charsPerLine) {
                p.writeLine(out, s + pettyCash.getNote());
            } else {
                p.writeLine(out, s);
                p.writeLine(out, pettyCash.getNote());
            }

            p.writeLine(out);

            p.escape(out, 'd', paperFeed);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Always sends the store header first by passing initPrinter true.
     */
    public static void print(Printer p, OutputStream out, Store store, ArrayList<String> reportLines, int charsPerLine, int paperFeed) throws IOException {
        print(p, out, store, reportLines, charsPerLine, paperFeed, true);
    }

    /**
     *
     * @param p
     * @param out
     * @param store
     * @param reportLines
     * @param charsPerLine
     * @param paperFeed
     * @param initPrinter can be used to prevent sending initialize commands to the printer
     * @throws IOException
     */
    public static void print(Printer p, OutputStream out, Store store, ArrayList<String> reportLines, int charsPerLine, int paperFeed, boolean initPrinter) throws IOException {
        // Unlike the other printouts, an IOException from the header or lines reaches the caller;
        // only the feed and flush in finally log their own errors.
        try {
            if (initPrinter) {
                printHeader(p, out, store, true, false);
            }

            print(p, out, reportLines, charsPerLine);
            p.escape(out, 'd', paperFeed);
        } finally {
            try {
                p.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Writes report lines as given. A line longer than charsPerLine switches font escape 'M' to 1,
     * and the next line that fits switches back to 0, sending the escape only on a change, e.g.
     * lengths 30, 50, 60, 20 at 42 columns send one switch before the second line and one back
     * before the fourth. If the last line was long, 'M' 1 stays set on return.
     */
    public static void print(Printer p, OutputStream out, ArrayList<String> reportLines, int charsPerLine) throws IOException {
        boolean hasBox = false;
        for (int i = 0, l = reportLines.size(); i < l; ++i) {
            String line = reportLines.get(i);
            if (line.length() > charsPerLine) {
                if (!hasBox) {
                    p.escape(out, 'M', 1);
                    hasBox = true;
                }
            } else {
                if (hasBox) {
                    p.escape(out, 'M', 0);
                    hasBox = false;
                }
            }
            p.writeLine(out, line);
        }
    }

    /**
     * Prints up to three suggested tips from PAYMENT_TIP_PERCENTAGE_1..3 when PRINT_TIP_GUIDE is
     * true, no gratuity is suggested and the base amount is positive. PRINT_TIP_GUIDE_MODE is sent
     * as the print mode and PRINT_TIP_GUIDE_BOLD adds emphasis; both are reset at the end.
     */
    protected static void printTipGuide(Printer p, OutputStream out, Store store, CustomerOrder order, Payment payment, int charsPerLine) throws IOException {

        ResourceBundle res = ResourceBundle.getInstance(store.getReceiptLocale());
        boolean printTipGuide = Boolean.parseBoolean(store.getParam("PRINT_TIP_GUIDE"));
        long amount = 0;

        // For the whole order, the base is the subtotal, plus comp and discount totals when
        // isTipAndGratuityBeforeCompAndDisc is false, plus tax when isTipAndGratuityAfterTax is
        // true. For a payment it is its subtotal, less its comp and discount amount when
        // isTipAndGratuityBeforeCompAndDisc is true, less its tax when isTipAndGratuityAfterTax is
        // false.
        if (payment == null) {
            amount = order.getSubTotal() + (order.isTipAndGratuityBeforeCompAndDisc() ? 0 : (order.getCompTotal() + order.getDiscountTotal())) + (order.isTipAndGratuityAfterTax() ? order.getTax() : 0);
        } else {
            amount = payment.getSubTotal() - (order.isTipAndGratuityBeforeCompAndDisc() ? payment.getCompAndDiscountAmount() : 0) - (order.isTipAndGratuityAfterTax() ? 0 : payment.getTax());
        }

        if (printTipGuide && (order.getGratuitySuggested() == 0 && amount > 0)) {
            String tmp1 = store.getParam("PAYMENT_TIP_PERCENTAGE_1");
            String tmp2 = store.getParam("PAYMENT_TIP_PERCENTAGE_2");
            String tmp3 = store.getParam("PAYMENT_TIP_PERCENTAGE_3");
            String title = store.getParam("PRINT_TIP_GUIDE_TITLE") == null || store.getParam("PRINT_TIP_GUIDE_TITLE").length() == 0 ? res.getString("TIP_GUIDE") : store.getParam("PRINT_TIP_GUIDE_TITLE");
            // Integer.parseInt and the Long.parseLong calls below require these parameters to hold
            // whole numbers when set; anything else throws NumberFormatException.
            int printMode = store.getParam("PRINT_TIP_GUIDE_MODE") == null ? 0 : Integer.parseInt(store.getParam("PRINT_TIP_GUIDE_MODE"));
            boolean bold = Boolean.parseBoolean(store.getParam("PRINT_TIP_GUIDE_BOLD"));
            long percentage1 = 0;
            long percentage2 = 0;
            long percentage3 = 0;
            long tip = 0;
            String s = "";

            if (tmp1 != null && tmp1.length() != 0) {
                percentage1 = Long.parseLong(tmp1);
            }
            if (tmp2 != null && tmp2.length() != 0) {
                percentage2 = Long.parseLong(tmp2);
            }
            if (tmp3 != null && tmp3.length() != 0) {
                percentage3 = Long.parseLong(tmp3);
            }

            p.writeLine(out);

            p.escape(out, '!', printMode);
            if (bold) {
                p.escape(out, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);
            }

            p.escape(out, 'a', 1);
            p.writeLine(out, title);

            p.writeLine(out);

            p.escape(out, 'a', 0);

            // With print mode bit 0x20 set, each percentage is printed on its own line
            if (percentage1 > 0) {
                s += percentage1 + "%: ";
                // Each tip is percentage times base over 100, rounded, e.g. 18% of 2550 gives 459;
                // demo mode prints 0.
                tip = ValvaZa.isDemoMode() ? 0 : (long) Math.round((((double) (percentage1 * amount)) / 100D));
                s += Formatter.formatAmount(tip) + "   ";
                if ((printMode & 0x20) != 0) {
                    p.writeLine(out, s);
                    s = "";
                }
            }

            if (percentage2 > 0) {
                s += percentage2 + "%: ";
                tip = ValvaZa.isDemoMode() ? 0 : (long) Math.round((((double) (percentage2 * amount)) / 100D));
                s += Formatter.formatAmount(tip) + "   ";
                if ((printMode & 0x20) != 0) {
                    p.writeLine(out, s);
                    s = "";
                }
            }

            if (percentage3 > 0) {
                s += percentage3 + "%: ";
                tip = ValvaZa.isDemoMode() ? 0 : (long) Math.round((((double) (percentage3 * amount)) / 100D));
                s += Formatter.formatAmount(tip) + "   ";
                if ((printMode & 0x20) != 0) {
                    p.writeLine(out, s);
                    s = "";
                }
            }

            // Without bit 0x20 the tips accumulate on one line, each followed by three spaces, and
            // that line is written here.
            if ((printMode & 0x20) == 0) {
                p.writeLine(out, s);
            }

            p.writeLine(out);
            p.escape(out, '!', 0);

            if (bold) {
                p.escape(out, 'E', 0);
            }
        }
    }

    /**
     * For each requested number of payments in splits, prints one line showing how the balance due
     * divides, under a title from PRINT_SPLIT_GUIDE_TITLE or else the SPLIT_GUIDE string. Nothing
     * prints when splits is null or empty or the balance due is not positive; the TreeSet lists
     * the smallest count first.
     */
    protected static void printSplitGuide(Printer p, OutputStream out, Store store, CustomerOrder order, TreeSet<Integer> splits, int charsPerLine) throws IOException {
        if (splits != null && !splits.isEmpty()) {
            ResourceBundle res = ResourceBundle.getInstance(store.getReceiptLocale());
            long amount = 0;
            amount = order.getBalanceDue();
            if (amount > 0) {
                String title = store.getParam("PRINT_SPLIT_GUIDE_TITLE") == null || store.getParam("PRINT_SPLIT_GUIDE_TITLE").length() == 0 ? res.getString("SPLIT_GUIDE") : store.getParam("PRINT_SPLIT_GUIDE_TITLE");
                int printMode = store.getParam("PRINT_SPLIT_GUIDE_MODE") == null ? 0 : Integer.parseInt(store.getParam("PRINT_SPLIT_GUIDE_MODE"));
                boolean bold = Boolean.parseBoolean(store.getParam("PRINT_SPLIT_GUIDE_BOLD"));

                p.writeLine(out);

                // The configured mode and emphasis apply to the title; the mode is reset to 0
                // before the split lines, and emphasis is reset at the end.
                p.escape(out, '!', printMode);
                if (bold) {
                    p.escape(out, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);
                }

                p.escape(out, 'a', 1);
                p.writeLine(out, title);

                p.writeLine(out);

                p.escape(out, 'a', 0);

                p.escape(out, '!', 0);

                for (Iterator<Integer> i = splits.iterator(); i.hasNext(); ) {
                    int payments = i.next().intValue();
                    p.writeLine(out, getSplits(res, amount, payments));
                }

                p.writeLine(out);
                p.escape(out, '!', 0);

                if (bold) {
                    p.escape(out, 'E', 0);
                }
            }
        }
    }

    /**
     * Divides balance into payments whole-unit parts that sum exactly to it, then groups equal
     * parts. Each step takes the remaining balance divided by the parts still left, so remainders
     * move to later parts: 1000 in 3 gives 333, 333 and 334, printed as "3 ", the PAYMENTS string,
     * ": ", then "2 x " with 333 and "1 x " with 334, each formatted. The TreeMap sorts parts
     * ascending, and a comma follows every entry but the last; payments of 0 or less lists no
     * parts.
     */
    public static String getSplits(ResourceBundle res, long balance, int payments) {
        StringBuilder bldr = new StringBuilder();
        long split;
        TreeMap options = new TreeMap();

        for (int i = payments; i > 0; --i) {
            split = balance / i;
            Integer amt = (Integer) options.get(new Long(split));
            options.put(new Long(split), new Integer(amt == null? 1 : amt.intValue() + 1));
            balance -= split;
        }

        bldr.append(payments);
        bldr.append(" ");
        bldr.append(res.getString("PAYMENTS"));
        bldr.append(": ");

        for (Iterator i = options.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry)i.next();
            bldr.append(entry.getValue());
            bldr.append(" x ");
            bldr.append(Formatter.formatAmount(((Long)entry.getKey()).longValue()));
            if (options.lastKey() != entry.getKey()) {
                bldr.append(", ");
            }
        }

        return bldr.toString();
    }

    /**
     * Prints a clock-in slip with the user's name, the job title when a role is set, and the
     * clock-in time; labels are padded to a common width so both values start in the same column.
     */
    public static void printClockIn(Printer p, OutputStream out, Store store, Attendance att, final Date start, int paperFeed) {
        ResourceBundle res = ValvaZa.getResourceBundle();
        String s1 = res.getString("JOB_TITLE") + ": ";
        String s2 = res.getString("CLOCK_IN") + ": ";
        int leftLength = Math.max(s1.length(), s2.length());
        SimpleDateFormat dateFormat;

        try {
            dateFormat = new SimpleDateFormat(Configuration.getDateFormat());
        } catch (Exception err) {
            dateFormat = new SimpleDateFormat();
        }

        try {
            printHeader(p, out, store, false, false);
            p.writeLine(out, res.getString("CLOCK_IN"));
            p.writeLine(out, att.getUser().getName());

            if (att.getRole() != null) {
                leftLength = Math.max(leftLength, s1.length());
                s1 = Formatter.rpad(s1, ' ', leftLength) + att.getRole().getName();
            }

            // The time is appended after the padded label; leftLength then grows to the longest
            // line so both lines are right-padded to one width.
            s2 = Formatter.rpad(s2, ' ', leftLength) + dateFormat.format(start);

            leftLength = (att.getRole() != null) ? Math.max(s1.length(), s2.length()) : Math.max(leftLength, s2.length());
            if (att.getRole() != null)
                p.writeLine(out, Formatter.rpad(s1, ' ', leftLength));
            p.writeLine(out, Formatter.rpad(s2, ' ', leftLength));
            
            p.writeLine(out);

            p.escape(out, 'd', paperFeed);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Prints a clock-out slip: role, in and out times, hours for this shift split into regular,
     * overtime and extra overtime, optional net sales with warnings, tip figures, and totals since
     * the pay period start. Hours are integers in hundredths of an hour formatted through
     * DateUtils.formatHours with HOUR_FORMAT, and a getRegularHours of -1 prints N/A in place of
     * overtime and total hours.
     */
    public static void printClockOut(Printer p, OutputStream out, Store store, Attendance att, long netSales, int paperFeed) {
        ResourceBundle res = ValvaZa.getResourceBundle();
        boolean ignoreBreaks = Boolean.parseBoolean(store.getParam("CLOCK_IN_OUT_IGNORE_BREAKS"));
        String s1 = res.getString("JOB_TITLE") + ": ";
        String s2 = res.getString("CLOCK_IN") + ": ";
        String s3 = res.getString("CLOCK_OUT") + ": ";
        int leftLength = Math.max(s2.length(), s3.length());
        int breaksTotal = att.getBreaksTotal();
        // hundredths of an hour
        int periodTotal = (int) Math.round((att.getFinalEnd().getTime() - att.getFinalStart().getTime()) / 36000D) - (ignoreBreaks ? 0 : breaksTotal);
        // periodTotal is the shift length, e.g. 8 hours is 28,800,000 ms / 36000 = 800, less
        // breaksTotal unless CLOCK_IN_OUT_IGNORE_BREAKS; getHours and getOvertimeHours split it
        // against the running totals, and whatever remains counts as extra overtime.
        int thisRegular = att.getHours(att.getRunningTotalHours(), att.getRunningTotalHours2(), periodTotal);
        int thisOvertime = att.getOvertimeHours(att.getRunningTotalHours(), att.getRunningTotalHours2(), periodTotal);
        int thisExtraOvertime = periodTotal - thisRegular - thisOvertime;
        // Pay-period regular hours add this shift to the running total capped at getRegularHours,
        // and overtime adds any excess over it, e.g. running 3900 with a limit of 4000 adds 3900
        // regular and 0 overtime. Extra overtime likewise adds the second running total's excess
        // over getRegularHours2 unless that limit is -1.
        int totalRegular = thisRegular + (att.getRunningTotalHours() <= att.getRegularHours() ? att.getRunningTotalHours() : att.getRegularHours());
        int totalOvertime = thisOvertime + (att.getRunningTotalHours() > att.getRegularHours() ? (att.getRunningTotalHours() - att.getRegularHours()) : 0);
        int totalExtraOvertime = thisExtraOvertime + (((att.getRegularHours2() != -1) && (att.getRunningTotalHours2() > att.getRegularHours2())) ? att.getRunningTotalHours2() - att.getRegularHours2() : 0);
        SimpleDateFormat dateFormat;
        String hourFormat = store.getParam("HOUR_FORMAT") == null ? "" : store.getParam("HOUR_FORMAT");

        try {
            dateFormat = new SimpleDateFormat(Configuration.getDateFormat());
        } catch (Exception err) {
            dateFormat = new SimpleDateFormat();
        }

        try {
            printHeader(p, out, store, false, false);
            p.writeLine(out, res.getString("CLOCK_OUT"));
            p.writeLine(out, att.getUser().getName());

            if (att.getRole() != null) {
                leftLength = Math.max(leftLength, s1.length());
                s1 = Formatter.rpad(s1, ' ', leftLength) + att.getRole().getName();
            }

            s2 = Formatter.rpad(s2, ' ', leftLength) + dateFormat.format(att.getFinalStart());
            s3 = Formatter.rpad(s3, ' ', leftLength) + dateFormat.format(att.getFinalEnd());

            leftLength = (att.getRole() != null) ? Math.max(s1.length(), Math.max(s2.length(), s3.length())) : Math.max(s2.length(), s3.length());
            if (att.getRole() != null)
                p.writeLine(out, Formatter.rpad(s1, ' ', leftLength));
            s2 = Formatter.rpad(s2, ' ', leftLength);
            s3 = Formatter.rpad(s3, ' ', leftLength);

            p.writeLine(out, s2);
            p.writeLine(out, s3);
            p.writeLine(out);

            // Each hours row pads the label to 30 and right-aligns the value in 8, giving a
            // 38-character table; overtime prints only when nonzero, extra overtime only when
            // nonzero and getRegularHours is not -1.
            p.writeLine(out, Formatter.rpad(res.getString("HOURS") + ": ", ' ', 30) + Formatter.lpad(DateUtils.formatHours(hourFormat, thisRegular), ' ', 8));
            if (thisOvertime != 0)
                p.writeLine(out, Formatter.rpad(res.getString("OVERTIME_HOURS") + ": ", ' ', 30) + Formatter.lpad((att.getRegularHours() == -1) ? "N/A" : DateUtils.formatHours(hourFormat, thisOvertime), ' ', 8));
            if ((thisExtraOvertime != 0) && (att.getRegularHours() != -1))
                p.writeLine(out, Formatter.rpad(res.getString("EXTRA_OVERTIME_HOURS") + ": ", ' ', 30) + Formatter.lpad(DateUtils.formatHours(hourFormat, thisExtraOvertime), ' ', 8));

            if (Boolean.parseBoolean(store.getParam("NET_SALES_ON_CLOCK_OUT_RECEIPT"))) {
                p.writeLine(out, Formatter.rpad("NET SALES: ", ' ', 20) + Formatter.formatAmount(netSales));

                // When the store is closed, or the user clocked in before the store's current
                // opening time, a boxed warning says the net sales may be incomplete.
                if (!store.isOpen()) {
                    p.writeLine(out);
                    p.writeLine(out, "****************************************");
                    p.writeLine(out, "* NET SALES OF PREVIOUS OPEN/CLOSE ARE *");
                    p.writeLine(out, "************* NOT INCLUDE **************");
                    p.writeLine(out, "****************************************");
                    p.writeLine(out);
                } else if (att.getFinalStart().getTime() < store.getOpenedOn().getTime()) {
                    p.writeLine(out);
                    p.writeLine(out, "****************************************");
                    p.writeLine(out, "* NET SALES MAY NOT INCLUDE ALL ORDERS *");
                    p.writeLine(out, "**** USER CLOCKED IN BEFORE CURRENT ****");
                    p.writeLine(out, "************* STORE OPEN ***************");
                    p.writeLine(out, "****************************************");
                    p.writeLine(out);
                }
            }

            // Cash tips, non-cash tips and tip-out come from the attendance record and print
            // unless CLOCK_OUT_RECEIPT_HIDE_TIP_INFO is set.
            if (!Boolean.parseBoolean(store.getParam("CLOCK_OUT_RECEIPT_HIDE_TIP_INFO"))) {
                p.writeLine(out);
                p.writeLine(out, Formatter.rpad(res.getString("CASH_TIPS") + ": ", ' ', 30) + Formatter.lpad(Formatter.formatAmount(att.getCashTips()), ' ', 8));
                p.writeLine(out, Formatter.rpad(res.getString("NON_CASH_TIPS") + ": ", ' ', 30) + Formatter.lpad(Formatter.formatAmount(att.getNonCashTips()), ' ', 8));
                p.writeLine(out, Formatter.rpad(res.getString("TIP_OUT") + ": ", ' ', 30) + Formatter.lpad(Formatter.formatAmount(att.getTipOut()), ' ', 8));
            }

            // Pay-period totals print only when a pay period start is known, and the overtime rows
            // only when positive.
            if (att.getPayPeriodStart() != null) {
                p.writeLine(out);
                p.writeLine(out, res.getString("SINCE") + " " + dateFormat.format(att.getPayPeriodStart()));
                p.writeLine(out);
                p.writeLine(out, Formatter.rpad(res.getString("TOTAL_HOURS") + ": ", ' ', 30) + Formatter.lpad((att.getRegularHours() == -1) ? "N/A" : DateUtils.formatHours(hourFormat, totalRegular), ' ', 8));
                if (totalOvertime > 0)
                    p.writeLine(out, Formatter.rpad(res.getString("TOTAL_OVERTIME_HOURS") + ": ", ' ', 30) + Formatter.lpad((att.getRegularHours() == -1) ? "N/A" : DateUtils.formatHours(hourFormat, totalOvertime), ' ', 8));
                if (totalExtraOvertime > 0)
                    p.writeLine(out, Formatter.rpad(res.getString("TOTAL_EXTRA_OVERTIME_HOURS") + ": ", ' ', 30) + Formatter.lpad((att.getRegularHours() == -1) ? "N/A" : DateUtils.formatHours(hourFormat, totalExtraOvertime), ' ', 8));
            }

            p.writeLine(out);

            p.escape(out, 'd', paperFeed);

        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Prints a break slip with the start time and, once the break has ended, the end time and its
     * length in whole minutes; the start and end labels are padded to equal length so the times
     * line up.
     */
    public static void printBreak(Printer p, OutputStream out, Store store, User user, Attendance att, com.valvaza.Attendance.Break activeBreak, int paperFeed) {
        ResourceBundle res = ValvaZa.getResourceBundle();
        String s1 = res.getString("BREAK_START") + ": ";
        String s2 = res.getString("BREAK_END") + ": ";
        // Minutes are rounded from milliseconds, e.g. 1,350,000 ms is 22.5 and rounds to 23; an
        // open break counts 0 and prints no minutes line.
        long minutes = activeBreak.getEnd() == null ? 0 : Math.round(((activeBreak.getEnd().getTime() - activeBreak.getStart().getTime()) / 60000D));
        SimpleDateFormat dateFormat;

        try {
            dateFormat = new SimpleDateFormat(Configuration.getDateFormat());
        } catch (Exception err) {
            dateFormat = new SimpleDateFormat();
        }

        try {
            printHeader(p, out, store, false, false);
            p.writeLine(out, res.getString("BREAK"));
            p.writeLine(out, user.getName());

            if (s1.length() > s2.length()) {
                s2 = Formatter.rpad(s2, ' ', s1.length());
            } else if (s2.length() > s1.length()) {
                s1 = Formatter.rpad(s1, ' ', s2.length());
            }

            p.writeLine(out, s1 + dateFormat.format(activeBreak.getStart()));
            if (activeBreak.getEnd() != null) {
                p.writeLine(out, s2 + dateFormat.format(activeBreak.getEnd()));
                p.writeLine(out);
                p.writeLine(out, Formatter.rpad(res.getString("MINUTES") + ": ", ' ', 20) + minutes);
            }

            p.escape(out, 'd', paperFeed);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Returns false for payment types 1, 5 and 6 and for type 4 without a
     * PAYMENT_GIFT_TERMINAL_ID; every other type, including gift cards through a terminal, asks
     * for a signature.
     */
    private static boolean requiresSignature(Store store, int paymentType) {
        boolean isGiftCardWithoutTerminal = paymentType == 4 && !(store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0);
        return !(paymentType == 1 || isGiftCardWithoutTerminal || paymentType == 6 || paymentType == 5);
    }

    /**
     * Returns a new vector holding the three RECEIPT_DISCLAIMER lines for types 2, 8 and 14, and
     * an empty vector for any other type.
     */
    private static Vector getDisclaimerLines(Store store, int paymentType) {
        Vector lines = new Vector();

        ResourceBundle res = ResourceBundle.getInstance(store.getReceiptLocale());
        if (paymentType == 2 || paymentType == 8 || paymentType == 14) {
            lines.addElement(res.getString("RECEIPT_DISCLAIMER_1"));
            lines.addElement(res.getString("RECEIPT_DISCLAIMER_2"));
            lines.addElement(res.getString("RECEIPT_DISCLAIMER_3"));
        }
        return lines;
    }

    /**
     * Builds a clone of the order in which selections that would print alike are merged into one
     * line with their summed quantity. All rules are removed from the clone, and selections with
     * an applied charge rule lose their pricing there. The caller owns the clone and must release
     * it.
     */
    private static CustomerOrder aggregateItems(CustomerOrder order, boolean pricedItemsOnly, boolean mainItemsOnly, boolean compTotalOnly) {
        //Clone order
        CustomerOrder copy = Manager.getOrderManager().cloneOrder(order);

        final Vector vector = new Vector();
        copy.removeAllRules();

        MainSelection a, b, clone;

        //Copy items of the original order
        Iterator i = order.getActiveSelections().iterator();
        // The original active selections are copied to a vector so merged ones can be dropped from
        // the work list while the clone is updated through matching remote ids.
        while (i.hasNext()) {
            vector.addElement((MainSelection) i.next());
        }

        //Aggregate
        for (int x = 0; x < vector.size(); ++x) {
            a = (MainSelection) vector.elementAt(x);
            clone = (MainSelection) copy.getSelection(a.getRemoteId());

            //Remove item prices which break the aggregation, so they don't print
            if (a.isSelectionChargeRuleApplied()) {
                clone.clearPricing();
            }

            if ((x + 1) < vector.size()) {
                // Scanning from the end down to x + 1 means removeElementAt(y) shifts only
                // elements already checked; e.g. with A, B, A' and A'' all matching A except B,
                // both later copies are removed and B stays at index 1 for the next pass.
                for (int y = vector.size() - 1; y > x; --y) {
                    b = (MainSelection) vector.elementAt(y);
                    if (printsEquivalent(a, b, pricedItemsOnly, mainItemsOnly, compTotalOnly)) {
                        MainSelection cloneB = (MainSelection) copy.getSelection(b.getRemoteId());
                        // The first matching line keeps its place and takes the sum of quantities,
                        // e.g. 2 and 3 make 5.
                        clone.setQuantity(clone.getQuantity() + cloneB.getQuantity());

                        //Remove item
                        vector.removeElementAt(y);
                        copy.remove(cloneB);
                    }
                }
            }
        }

        return copy;
    }

    /**
     * Decides whether two selections would print as one line. A match from isEquivalent (with
     * !compTotalOnly as its first flag) is enough; otherwise, only with pricedItemsOnly and for
     * ordinary item types, seat, name and per-unit charge must agree, plus positive preparation
     * and ingredient charges when those print, comp amounts when comps are itemised, and sides or
     * combo items compared recursively. Both must also agree on whether a charge rule is applied.
     */
    private static boolean printsEquivalent(Selection a, Selection b, boolean pricedItemsOnly, boolean mainItemsOnly,
            boolean compTotalOnly) {
        //Must be the same item
        boolean equivalent = a.isEquivalent(b, !compTotalOnly, false, true, false, false, true, true, true, false);
        boolean printsSame = true;

        // The side and combo comparisons below run only on this looser path; a match from
        // isEquivalent skips them.
        if (!equivalent) {
            // Per-unit charge uses integer division, e.g. 1000 for 2 and 500 for 1 both give 500
            // and match.
            if (!(a instanceof GiftCardSelection) && !(a instanceof DepositSelection) && !(a instanceof DeliveryChargeSelection) &&
                    !(a instanceof OverageSelection) && !(a instanceof RoundingSelection) &&
                    pricedItemsOnly && a.getSeat() == b.getSeat() && a.getName().equals(b.getName()) &&
                    a.getCharge() / a.getQuantity() == b.getCharge() / b.getQuantity()) {
                //Test prep & ingredient changes if not hiding
                if (!mainItemsOnly) {
                    //Must have the same prep charges
                    for (com.valvaza.Preparation prep : a.getPreparations()) {
                        // Only a's preparations with a positive charge are compared; preparations
                        // found only on b are not checked.
                        long charge = a.getCharge(prep);
                        if (charge > 0 && charge != b.getCharge(prep)) {
                            printsSame = false;
                            break;
                        }
                    }

                    //Must have the same ingredient change charges
                    for (com.valvaza.Ingredient ing : a.getChangedIngredients()) {
                        long charge = a.getCharge(ing);
                        if (charge > 0 && charge != b.getCharge(ing)) {
                            printsSame = false;
                            break;
                        }
                    }
                }

                //Must pay the same comp amount
                if (!compTotalOnly && a.getComplimentaryAmount() != b.getComplimentaryAmount()) {
                    printsSame = false;
                }
            } else {
                printsSame = false;
            }

            //Compare sides if not hiding
            if (printsSame && a instanceof MainSelection && b instanceof MainSelection) {
                // Sides must match in count, and each side of a with a recipe must find b's side
                // for the same recipe and print the same; sides without a recipe are not compared.
                if (((MainSelection)a).getSideCount() == ((MainSelection)b).getSideCount()) {
                    MainSelection.Side side;
                    for (Iterator i = ((MainSelection)a).getActiveSides().iterator(); i.hasNext(); ) {
                        side = (MainSelection.Side)i.next();
                        if (((SideSelection) side.getSelection()).getRecipe() != null) {
                            MainSelection.Side sideToCompare = ((MainSelection)b).getSide(((SideSelection)side.getSelection()).getRecipe());
                            if (sideToCompare != null) {
                                if (!printsEquivalent(side.getSelection(), sideToCompare.getSelection(), pricedItemsOnly, mainItemsOnly, compTotalOnly)) {
                                    printsSame = false;
                                }
                            } else {
                                printsSame = false;
                            }
                        }
                    }
                } else {
                    printsSame = false;
                }
            }

            //Compare combo items if not hiding
            if (printsSame && a instanceof ComboSelection && b instanceof ComboSelection) {
                // Each combo item of a with a recipe needs an item in b for that recipe that
                // prints the same; the first mismatch ends the check.
                for (MainSelection main : ((ComboSelection) a).getActiveSelections()) {
                    if (main.getRecipe() != null) {
                        MainSelection mainToCompare = ((ComboSelection)b).getMainSelection(main.getRecipe());
                        if (mainToCompare == null || !printsEquivalent(main, mainToCompare, pricedItemsOnly, mainItemsOnly, compTotalOnly)) {
                            printsSame = false;
                            break;
                        }
                    }
                }
            }
        }
        // The charge-rule test applies even after an isEquivalent match, because aggregateItems
        // clears pricing on lines with an applied rule, and such a line merged with one that kept
        // its pricing would print a wrong quantity against a single price.
        return printsSame && (a.isSelectionChargeRuleApplied() == b.isSelectionChargeRuleApplied());
    }
}
