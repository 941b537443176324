/*
 * Static routines that turn store, order, payment and staff-attendance data into receipt text and
 * printer control sequences, writing everything through a device Printer onto an OutputStream
 * supplied by the caller. The full order receipt (print with an order) and the payment slip
 * (printPayment) are built by calling smaller pieces in a fixed order: printHeader, the order
 * identity lines, printCustomerInfo, printOrderDetails and printOrderTotals, then loyalty,
 * payments, tip and split guides and the footer. Column layout is shared through formatLineItem
 * and formatLabelAndAmount, which either pad fixed-width columns or, for PAXPrinterAdapter, emit
 * an in-line right-align marker. Most amounts pass through a demo-mode check that prints zero
 * instead, and temporary order clones made for aggregation or dual pricing are released in finally
 * blocks. Most whole-slip entry points log IOExceptions instead of throwing them and finish with a
 * paper feed and flush.
 */
package com.selnoto.touchscreen;

import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.system.NativeLookup;
import com.codename1.util.StringUtil;
import com.codename1.util.regex.RE;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.ChangeInfo;
import com.selnoto.CompInfo;
import com.selnoto.LoyaltyInfo;
import com.selnoto.PreparationInfo;
import com.selnoto.RuleInfo;
import com.selnoto.Selection;
import com.selnoto.db.Serializable;
import com.selnoto.device.EpsonT88;
import com.selnoto.device.PAXPrinterAdapter;
import com.selnoto.one.util.Barcode;
import com.selnoto.rule.Rule;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.rule.XForY;
import com.selnoto.touchscreen.rule.Donation;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * All members are static and the class keeps no state of its own; each call works only on the
 * printer, stream and data passed in plus global configuration.
 */
public class Receipt {
    /**
     * Writes the centred store block at the top of a slip: optional logo, name, address, a
     * combined city/state/postal line, phone and fax, website, an optional dashed time line, the
     * custom header lines and, in demo mode, a large banner. Labels come from the store's receipt
     * locale, and width is only used to size the dashed line.
     */
    public static void printHeader(com.selnoto.device.Printer p, OutputStream os, Store store, boolean printDate, boolean printLogo, int width) throws IOException {
        StringBuilder sb = new StringBuilder();
        ResourceBundle bundle = ResourceBundle.getInstance(store.getReceiptLocale());
        // Resetting first means each slip starts from default modes whatever earlier output left
        // selected.
        p.escape(os, '@'); // Reset
        p.escape(os, '@'); // Reset
        p.escape(os, 'a', 1); // Center
        
        // The logo is attempted only when the caller asks for it and a file name is configured;
        // any exception while loading or printing it is swallowed, so a missing or unreadable
        // image never stops the receipt.
        if (printLogo && store.getReceiptLogoFilename() != null && !store.getReceiptLogoFilename().isEmpty()) {
            try {
                File logo = new File(store.getReceiptLogoFullPath());
                p.printImage(os, logo);
            } catch(Exception e) {
                // The logo is optional
            }
        }
        
        // Reset and centring are sent again after the logo step, so the text that follows starts
        // from the same state whether or not an image was written.
        p.escape(os, '@'); // Reset
        p.escape(os, '@'); // Reset
        p.escape(os, 'a', 1); // Center
        SimpleDateFormat format;
        // SimpleDateFormat may reject the configured pattern; the default-pattern formatter is
        // then used instead of failing the header.
        try {
            format = new SimpleDateFormat(Configuration.getDateFormat());
        } catch(Exception e) {
            format = new SimpleDateFormat();
        }

        p.escape(os, 'M', 0);
        // The 'E' escape is sent with 0 when isReceiptPrinterBoldDoubleWidthSupportOnly is set and
        // with 1 otherwise, and stays in effect for the whole address block.
        p.escape(os, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);
        p.writeLine(os, store.getName());
        
        if(store.getAddress() != null && store.getAddress().length() > 0) {
            p.writeLine(os, store.getAddress());
        }
        
        // City, state and postal code are joined on one line, each part only when non-empty, with
        // ", " before the state and a single space before the postal code; city and postal code
        // alone therefore print with one space and no comma.
        if(store.getCity() != null && store.getCity().length() > 0) {
            sb.append(store.getCity());
        }
        
        if(store.getState() != null && store.getState().length() > 0) {
            if(sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(store.getState());
        }

        if(store.getPostalCode() != null && store.getPostalCode().length() > 0) {
            if(sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(store.getPostalCode());
        }
        
        if(sb.length() > 0) {
            p.writeLine(os, sb.toString());
        }

        
        // Phone and fax share one line: phone alone prints as is, fax alone prints as the
        // localized FAX label, a colon and the number, and both give the phone followed by the fax
        // part in parentheses.
        String n = null;
        if(store.getTelNumber() != null && store.getTelNumber().length() > 0) {
            n = store.getTelNumber();
        }
        if(store.getFaxNumber() != null && store.getFaxNumber().length() > 0) {
            if(n == null) {
                n = bundle.getString("FAX") + ": " + store.getFaxNumber();
            } else {
                n = n + " (" + bundle.getString("FAX") + ": " + store.getFaxNumber() + ")";
            }
        }
        if(n != null) {
            p.writeLine(os, n);
        }
        
        if(store.getWebsite() != null && store.getWebsite().length() > 0) {
            p.writeLine(os, store.getWebsite());
        }
        
        // The current time, padded with one space on each side, is centred in a run of '-'
        // characters that fills the full width.
        if(printDate) {
            p.writeLine(os);
            p.writeLine(os, Formatter.center(" " + format.format(new Date()) + " ", '-', width));
        }

        // Custom header lines come after the time line and before the blank line that separates
        // the header from the body.
        printCustomHeader(p, os, store);

        p.writeLine(os);
        
        // The demo banner is printed here; the same demo mode makes the amount lines elsewhere in
        // this class print zero.
        if(Selnoto.isDemoMode()) {
            p.escape(os, '!', 48); // Double height and double width font
            p.writeLine(os, "**** " + bundle.getString("DEMO").toUpperCase() + " ****");
            p.escape(os, '!', 0); // Reset to standard font
            p.writeLine(os);
        }
        
    }
    
    /**
     * Passes the three RECEIPT_HEADER_LINE_n store parameters to printCustomLines, which prints
     * nothing when all three are empty.
     */
    public static void printCustomHeader(com.selnoto.device.Printer p, OutputStream os, Store store) throws IOException {
        printCustomLines(p, os, store, 
                store.getParam("RECEIPT_HEADER_LINE_1"), 
                store.getParam("RECEIPT_HEADER_LINE_2"),
                store.getParam("RECEIPT_HEADER_LINE_3"));
    }
    
    /**
     * Passes the three RECEIPT_FOOTER_LINE_n store parameters to printCustomLines, with the same
     * empty-line rules as the header.
     */
    public static void printCustomFooter(com.selnoto.device.Printer p, OutputStream os, Store store) throws IOException {
        printCustomLines(p, os, store, 
                store.getParam("RECEIPT_FOOTER_LINE_1"), 
                store.getParam("RECEIPT_FOOTER_LINE_2"),
                store.getParam("RECEIPT_FOOTER_LINE_3"));
    }
    
    /**
     * Prints up to three centred lines while keeping later lines in their slot: nothing when all
     * three are null or empty, line1 (as an empty line if missing) whenever anything prints, line2
     * when line2 or line3 has text, and line3 only when it has text. For example only line3 set
     * prints two empty lines and then line3.
     */
    public static void printCustomLines(com.selnoto.device.Printer p, OutputStream os, Store store, String line1, String line2, String line3) throws IOException {
        boolean empty1 = line1 == null || line1.length() == 0;
        boolean empty2 = line2 == null || line2.length() == 0;
        boolean empty3 = line3 == null || line3.length() == 0;
        if(empty1 && empty2 && empty3) {
            return;
        }
        // These alignment and style escapes are not undone here and stay in effect for whatever
        // the caller prints next.
        p.escape(os, 'a', 1); // Center
        p.escape(os, 'M', 0);
        p.escape(os, 'E',  Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);
        p.writeLine(os, line1 == null ? "" : line1);
        if(!empty2 || !empty3) {
           p.writeLine(os, line2 == null ? "" : line2);
        }
        
        if(!empty3) {
           p.writeLine(os, line3 == null ? "" : line3);
        }
    }
    
    /**
     * Prints a customer card slip: full header with time and logo, the customer name when present,
     * a Code 128 barcode of the card number when MODULE_BAR_CODE is on, the card number as text
     * and the custom footer. IOExceptions are logged rather than thrown, and the finally block
     * feeds paper and flushes even after a failure part way through.
     */
    public static void printCustomerCard(com.selnoto.device.Printer p, OutputStream os, Store store, Customer customer, int width, int printFooterFeedLines) {
        try {
            printHeader(p, os, store, true, true, width);
            p.escape(os, 'a', 1); // Center
            p.escape(os, 'M', 0);
            p.escape(os, 'E', 0);
            if (customer.getName() != null && !customer.getName().isEmpty()) {
                p.writeLine(os, customer.getName());
            }
            if(Configuration.getBooleanParam(store, "MODULE_BAR_CODE")) {
                // The barcode image is 400 wide on paper narrower than 42 characters and 500
                // otherwise, 50 high; order barcodes elsewhere use the same sizing rule.
                printCode128BarCode(p, os, customer.getCardNumber(store), width < 42 ? 400 : 500, 50);
            }
            p.escape(os, 'a', 1); // Center
            p.writeLine(os, customer.getCardNumber(store));
            p.escape(os, '!', 0); // Reset
            p.writeLine(os);
            printCustomFooter(p, os, store);
            p.writeLine(os);
            p.escape(os, 'd', printFooterFeedLines);
        } catch(IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(os);
                os.flush();
            } catch(IOException err) {
                Log.e(err);
            }
        }        
    }
    
    /**
     * Prints the customer's name, address block, phone numbers and description when the order has
     * a customer, and nothing otherwise. For delivery orders, and only when the caller asks, it
     * also prints the customer's driving directions converted from markup to plain text in the
     * alternate 'M' font.
     */
    public static void printCustomerInfo(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrder customerOrder, boolean printDrivingDirections) throws IOException {
        if(customerOrder.getCustomer() != null) {
            StringBuilder sb = new StringBuilder();
            ResourceBundle bundle = ResourceBundle.getInstance(store.getReceiptLocale());
            Customer customer = (Customer)customerOrder.getCustomer();
            p.writeLine(os, customer.getName());
            if(customer.getAddress() != null && customer.getAddress().length() > 0) {
                p.writeLine(os, customer.getAddress());
            }
        
            if(customer.getCity() != null && customer.getCity().length() > 0) {
                sb.append(customer.getCity());
            }
        
            if(customer.getState() != null && customer.getState().length() > 0) {
                if(sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(customer.getState());
            }
            
            if(customer.getPostalCode() != null && customer.getPostalCode().length() > 0) {
                if(sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(customer.getPostalCode());
            }
              
            if(sb.length() > 0) {
                p.writeLine(os, sb.toString());
            }
        
            // Home and cell numbers each get a line with the same TEL label, so a customer with
            // both numbers prints two TEL lines.
            if(customer.getHomeNumber() != null && customer.getHomeNumber().length() > 0) {
                p.writeLine(os, bundle.getString("TEL") + ": " + customer.getHomeNumber());
            }
            
            if(customer.getCellNumber() != null && customer.getCellNumber().length() > 0) {
                p.writeLine(os, bundle.getString("TEL") + ": " + customer.getCellNumber());
            }
            
            if(customer.getDescription() != null && customer.getDescription().length() > 0) {
                p.writeLine(os);
                p.writeLine(os, customer.getDescription());
            }
            
            if(printDrivingDirections && customerOrder.getType() == CustomerOrder.TYPE_DELIVERY 
                    && customer.getDrivingDirections(store) != null 
                    && customer.getDrivingDirections(store).length() > 0) {
                String s = StringUtil.replaceAll(new RE("\\<.*?\\>").subst(StringUtil.replaceAll(StringUtil.replaceAll(customer.getDrivingDirections(store), "<BR>", "\n"), "&nbsp;", " "), ""), "\u00a9", "(c)");
                
                //Reformat Text    
                int strt = s.indexOf("Destination");
                // When the word Destination is found past the first two characters and not already
                // at a line start, a newline is inserted before it so it begins its own line; an
                // index of -1, 0 or 1 leaves the text unchanged.
                if(strt > 1 && s.charAt(strt - 1)!='\n') {
                    s = s.substring(0, strt) + "\n" + s.substring(strt);
                }
                
                p.writeLine(os);
                // The directions are printed with 'M' 1 selected, and 'M' 0 restores the normal
                // font right after.
                p.escape(os, 'M', 1);
                p.writeLine(os, s);
                p.escape(os, 'M', 0);
            }
            p.writeLine(os);
        }
    }
    
    /**
     * Prints the QTY/ITEM/PRICE table for the order's active selections, grouped by seat, followed
     * by order-level discounts and optional per-recipe-group totals. Each row goes through the
     * protected print for selections, which recurses into sides and combo items. With
     * PRINT_ORDER_AGGREGATE_ITEMS the table is built from an aggregated clone made by
     * aggregateItems, which the finally block releases.
     */
    public static void printOrderDetails(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrder customerOrder, boolean printGroupTotals, int width) throws IOException {
        CustomerOrder out = customerOrder;
        boolean clear = Configuration.getBooleanParam(store, "PRINT_ORDER_AGGREGATE_ITEMS");
        boolean pricedItemsOnly = Configuration.getBooleanParam(store, "PRINT_PRICED_ITEMS_ONLY");
        boolean showMainOnly = Configuration.getBooleanParam(store, "PRINT_MAIN_ITEMS_ONLY");
        boolean showCompTotalsOnly = Configuration.getBooleanParam(store, "PRINT_COMP_TOTAL_ONLY");
        boolean showCompPercentageOnly = Configuration.getBooleanParam(store, "PRINT_COMP_PERCENTAGE_ONLY");
        boolean printTaxInclusive =  Configuration.getBooleanParam(store, "PRINT_ORDER_TAX_INCLUSIVE");
        // The price column is as wide as the formatted order total but never under 5 characters,
        // so the PRICE heading fits; every price in the table is padded into this width.
        int maxAmountOutputLength = Math.max(5, Formatter.formatAmount(customerOrder.getTotal()).length());
        
        // qtyLength first holds the largest quantity, then its digit count, at least 3 so the QTY
        // heading fits; a largest quantity of 1250 gives 4.
        int qtyLength = 0;
        for(com.selnoto.MainSelection s : customerOrder.getActiveSelections()) {
            qtyLength = Math.max(qtyLength, s.getQuantity());
        }
        qtyLength = Math.max(3, String.valueOf(qtyLength).length());
        
        
        // Columns: QTY [ qtyLength ], ITEM [ descLength ], PRICE [ maxAmountOutputLength ]
        int descLength = width - qtyLength - maxAmountOutputLength - 2;

        
        // Example: width 42, a 3-character quantity column and a 6-character price column leave 42
        // - 3 - 6 - 2 = 31 characters for ITEM, the 2 being the single spaces between the three
        // columns.
        p.writeLine(os, Formatter.lpad("", '_', width));

        p.writeLine(os);
        p.writeLine(os, Formatter.rpad("QTY", ' ', qtyLength) + " " + Formatter.rpad("ITEM", ' ', descLength) + " " + Formatter.lpad("PRICE", ' ', maxAmountOutputLength));
        // The aggregated clone replaces out for seat grouping and per-selection amounts, while
        // customerOrder is still used to look up each selection's charge rule by remote id.
        if(clear) {
            out = aggregateItems(customerOrder, pricedItemsOnly, showMainOnly, showCompTotalsOnly);
        }
        try {
            out.getTotal();
            ResourceBundle bundle = ResourceBundle.getInstance(store.getReceiptLocale());
            // Seat headings and seat subtotals appear only when SEAT_VIEW is on and
            // IGNORE_SEATS_ON_CUSTOMER_RECEIPT is off; GROUP_TOTALS_SEAT_VIEW adds
            // per-recipe-group totals under the same suppression.
            boolean seatView = Configuration.getBooleanParam(store, "SEAT_VIEW") && !Configuration.getBooleanParam(store, "IGNORE_SEATS_ON_CUSTOMER_RECEIPT");
            boolean groupTotalsSeatView = Configuration.getBooleanParam(store, "GROUP_TOTALS_SEAT_VIEW") && !Configuration.getBooleanParam(store, "IGNORE_SEATS_ON_CUSTOMER_RECEIPT");
            // Selections come back partitioned by seat, and the
            // PRINT_IGNORE_ZERO_PRICED_MAIN_ITEMS setting is passed through to that grouping.
            Collection<Vector<com.selnoto.MainSelection>> seats = CustomerOrder.getSelectionsBySeat(out.getActiveSelections(), true, Configuration.getBooleanParam(store, "PRINT_IGNORE_ZERO_PRICED_MAIN_ITEMS"));
            
            // Totals and taxes per recipe group
            TreeMap<String, Long> groupTotals = new TreeMap<>();
            // groupTotals and groupTaxes hold per-recipe-group amounts for the current seat and
            // are replaced with empty maps at each seat break, while groupTotalsFinal and
            // groupTaxesFinal keep adding across all seats for the printGroupTotals summary. Being
            // TreeMaps, both print their group names in sorted order.
            TreeMap<String, Long> groupTaxes = new TreeMap<>();
            TreeMap<String, Long> groupTotalsFinal = new TreeMap<>();
            TreeMap<String, Long> groupTaxesFinal = new TreeMap<>();
            // Selection group ids already printed: only the first selection of a group produces a
            // row, and that row carries the whole group's charge and quantity.
            Vector groups = new Vector();

            for(Vector<com.selnoto.MainSelection> seatGroup : seats) {
                Iterator<com.selnoto.MainSelection> iterator = seatGroup.iterator();
                // first stays true until the first printed selection of this seat, so a seat whose
                // leading selections are suppressed group members gets its heading at the next
                // printed one.
                boolean first = true; //Used to check for the 1st item in the group
                long seatSubTotal = 0;
                
                while(iterator.hasNext()) {
                    com.selnoto.MainSelection s = iterator.next();
                    // The selection of the caller's order with the same remote id is used for the
                    // charge rule lookup, because the aggregated clone has its rules removed.
                    com.selnoto.MainSelection orderSelection = (com.selnoto.MainSelection)customerOrder.getSelection(s.getRemoteId());
                    boolean print;
                    
                    if(s.hasSelectionGroupRemoteId() && groups.contains(s.getSelectionGroupRemoteId())) {
                        // Only the first item of a selection group is printed
                        print = false; 
                    } else {
                        print = true;
                        if(s.hasSelectionGroupRemoteId()) {
                            groups.addElement(s.getSelectionGroupRemoteId());
                        }
                    }
                    
                    if(print) {
                        Rule chargeRule = customerOrder.getSelectionChargeRule(orderSelection);
                        // Selections without a recipe, or whose recipe has no recipe group, are
                        // labelled with the localized NON_GROUPED name, but amounts are only added
                        // to the maps below when a group exists.
                        RecipeGroup g = (s.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(s.getRecipe()));
                        Rule rule = null;
                        String groupTotal;
                        
                        if(g == null) {
                            groupTotal = bundle.getString("NON_GROUPED");
                        } else {
                            groupTotal = g.getName();
                        }
                        
                        // A missing map entry counts as zero, so the first selection of each group
                        // starts from nothing.
                        Long total1 = groupTotals.get(groupTotal) == null ? 0 : groupTotals.get(groupTotal);
                        Long tax1  = groupTaxes.get(groupTotal) == null ? 0 : groupTaxes.get(groupTotal);
                        Long total2 = groupTotalsFinal.get(groupTotal) == null ? 0 : groupTotalsFinal.get(groupTotal);
                        Long tax2  = groupTaxesFinal.get(groupTotal) == null ? 0 : groupTaxesFinal.get(groupTotal);
                        
                        // A charge rule is shown under the item when it is an XForY rule that
                        // groups items, or otherwise when the rule reports itself applied to this
                        // selection; without a rule nothing is shown.
                        if(chargeRule != null && (chargeRule instanceof XForY && ((XForY)chargeRule).isGroupItems())) {
                            rule = chargeRule;
                        } else if(chargeRule != null && ((SelectionChargeRule)chargeRule).isApplied(orderSelection)) {
                            rule = chargeRule;
                        }

                        // At the first printed selection of each seat, the group totals gathered
                        // for the previous seat are printed when enabled and positive, then the
                        // centred seat heading, and the per-seat maps are reset. For the first
                        // seat the maps are still empty, so only the heading appears.
                        if(seatView && first) {
                            Set<String> s1 = groupTotals.keySet();
                            for(String s2 : s1) {
                                long t = groupTotals.get(s2);
                                long ti = groupTaxes.get(s2);
                                if(groupTotalsSeatView && t > 0) {
                                    p.writeLine(os, s2 + " " + bundle.getString("TOTAL") +  ": " + Formatter.formatAmount(!Selnoto.isDemoMode() ? t : 0L) + 
                                        " (" + bundle.getString("TAX") + ": " + Formatter.formatAmount(!Selnoto.isDemoMode() ? ti : 0L) + ")");
                                }
                            }
                            p.writeLine(os);
                            p.escape(os, 'a', 1);
                            p.writeLine(os, "--- " + bundle.getString("SEAT") + ": " +  s.getSeat() + " ---");
                            p.escape(os, 'a', 0);

                            groupTotals = new TreeMap<>();
                            groupTaxes = new TreeMap<>();
                            // total1 and tax1 were read from the old maps before the reset, so
                            // they are zeroed to match the new empty per-seat maps.
                            total1 = new Long(0);
                            tax1 = new Long(0);
                            
                            first = false;
                        }
                        // Each group adds charge plus tax minus the complimentary amount and the
                        // order's discount share for the selection: charge 1000, tax 80, comp 200
                        // and discount 100 add 1000 - 200 - 100 + 80 = 780.
                        if(g != null) {
                            long t1 = s.getTax();
                            long t5 = (s.getComplimentaryAmount());
                            long t6 = (out.getSelectionDiscount(s));
                            long t2 = s.getCharge();

                            groupTotals.put(groupTotal , total1 + t2 - t5 - t6 + t1);
                            groupTaxes.put(groupTotal , tax1 + t1);
                            groupTotalsFinal.put(groupTotal , total2 + t2 - t5 - t6 + t1);
                            groupTaxesFinal.put(groupTotal , tax2 + t1);
                        }
                        long t;
                        // For a selection group the printed amount and quantity are the group's
                        // combined values from the owning order; tax is added only in
                        // tax-inclusive mode, otherwise 0.
                        if(s.hasSelectionGroupRemoteId()) {
                            long charge = s.getOrder().getSelectionGroupCharge(s.getSelectionGroupRemoteId());
                            long tax = printTaxInclusive ? s.getOrder().getSelectionGroupTax(s.getSelectionGroupRemoteId()) : 0l;
                            t = charge + tax;
                            print(p, os, store, out, s, s.getOrder().getSelectionGroupQuantity(s.getSelectionGroupRemoteId()), t, seatView, pricedItemsOnly, showMainOnly, showCompTotalsOnly, showCompPercentageOnly, rule,  
                                qtyLength, descLength, maxAmountOutputLength, width);
                        } else {
                            long charge = s.getCharge();
                            long tax = printTaxInclusive ? s.getTax() : 0l;
                            t = charge + tax;

                            print(p, os, store, out, s, s.getQuantity(), t, seatView, pricedItemsOnly, showMainOnly, showCompTotalsOnly, showCompPercentageOnly, rule,  
                                qtyLength, descLength, maxAmountOutputLength, width);
                        }
                        // seatSubTotal sums the amounts shown in the price column for this seat,
                        // so it includes tax only in tax-inclusive mode.
                        seatSubTotal += t;
                    }
                }
                // The seat subtotal appears only in seat view, with more than one seat, and when
                // this seat holds more than one selection.
                if(seatView && seats.size() > 1 && seatGroup.size() > 1) {
                    // This is the small Subtotal for seating.
                    p.writeLine(os, Formatter.lpad(bundle.getString("SUB_TOTAL") + ": " + Formatter.formatAmount(seatSubTotal), ' ', width));
                }
            }

            // Order-level discounts print after all items, each truncated to the line width.
            for(com.selnoto.CustomerOrderDiscount d : out.getDiscounts()) {
                print(p, os, store, (CustomerOrderDiscount)d, width);
            }
            // With seat view this prints the last seat's group totals, which the seat-break code
            // above never reaches; without seat view the maps were never reset and cover the whole
            // order.
            if(groupTotalsSeatView) {
                Set<String> s1 = groupTotals.keySet();
                for(String s2 : s1) {
                    long t = groupTotals.get(s2);
                    long ti = groupTaxes.get(s2);
                    if(t > 0) {
                        p.writeLine(os, s2 + " " + bundle.getString("TOTAL") +  ": " + Formatter.formatAmount(!Selnoto.isDemoMode() ? t : 0L) + 
                            " (" + bundle.getString("TAX") + ": " + Formatter.formatAmount(!Selnoto.isDemoMode() ? ti : 0L) + ")");
                    }
                }
            }
            
            // The summary uses the all-seat maps and skips groups whose total is zero or negative.
            if(printGroupTotals) {
                p.writeLine(os);
                Set<String> s1 = groupTotalsFinal.keySet();
                for(String s2 : s1) {
                    long t = groupTotalsFinal.get(s2);
                    long ti = groupTaxesFinal.get(s2);
                    if(t > 0) {
                        p.writeLine(os, s2 + " " + bundle.getString("TOTAL") +  ": " + Formatter.formatAmount(!Selnoto.isDemoMode() ? t : 0L) + 
                            " (" + bundle.getString("TAX") + ": " + Formatter.formatAmount(!Selnoto.isDemoMode() ? ti : 0L) + ")");
                    }
                }
            }
            
        } finally {
            // If a new order had to be made, release its memory
            if(clear) {
                // Only the aggregated clone is released; when clear is false out is the caller's
                // order and must stay usable.
                out.release();
            }            
        }
    }
     
    public static String formatLabelAndAmount(com.selnoto.device.Printer p, String label, String amount, int maxAmountOutputLength, int width, boolean isBigText) throws IOException {
        StringBuilder sb = new StringBuilder();
        if(p instanceof PAXPrinterAdapter) {            
            sb.append(label);
            sb.append(":@PAX_RIGHT_ALIGN@");
            sb.append(amount);
        } else {
            sb.append(Formatter.lpad(label + ":", ' ', getMaxCharsPerLine(width, isBigText) - getColumnWidth(maxAmountOutputLength, isBigText)));
            sb.append(Formatter.lpad(amount, ' ', getColumnWidth(maxAmountOutputLength, isBigText)));
        }

        return sb.toString();
    }
    
    /**
     * Lays out one QTY/ITEM/PRICE row, truncating the description to descLength when it is longer.
     * With PAXPrinterAdapter the price follows the in-line right-align marker; other printers get
     * fixed columns: quantity padded to qtyLength, a space, description padded to descLength, a
     * space, price padded to priceLength. Callers pass empty quantity and price for annotation
     * rows such as preparations and rule text, which then line up under ITEM.
     */
    public static String formatLineItem(com.selnoto.device.Printer p, String qty, String desc, String price, 
            int qtyLength, int descLength,
            int priceLength) throws IOException {
        if(p instanceof PAXPrinterAdapter) {    
            StringBuilder sb = new StringBuilder();
            sb.append(Formatter.rpad(qty, ' ', qtyLength));
            sb.append(" ");
            sb.append(desc.length() > descLength ? Formatter.trunc(desc, descLength) : desc);
            sb.append("@PAX_RIGHT_ALIGN@");
            sb.append(price);
            return sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(Formatter.rpad(qty, ' ', qtyLength));
            sb.append(" ");
            sb.append(Formatter.rpad(desc.length() > descLength ? Formatter.trunc(desc, descLength) : desc, ' ', descLength));
            sb.append(" ");
            sb.append(Formatter.lpad(price, ' ', priceLength));
            return sb.toString();
        }
    }
    
    /**
     * Prints the totals section: subtotal, percentage selections, comp and discount total, taxes
     * and suggested gratuity in the configured order, the large TOTAL or a cash and non-cash pair,
     * the original price before comps, then amount paid and due and optional dual-price and
     * surcharge lines. When payment is given, that payment's own amounts are taken back out of the
     * paid figure and added to the due figure, so the slip shows the balance as it stood before
     * this payment.
     */
    public static void printOrderTotals(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrder customerOrder, int width, Payment payment) throws IOException {
        CustomerOrder original = null;
        boolean dualPrice = Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE");
        // With dual pricing on an order paid by credit, a full clone is made so the pricing
        // selected by switchPricing(store, false) can be read from it for the dual-price due line;
        // the finally block releases it.
        if(dualPrice && customerOrder.getPaidCredit() != null && customerOrder.getPaidCredit()) {
            original = Manager.getOrderManager().cloneOrder(customerOrder, true, true, true, true, true);
        }
        try {
            customerOrder.getTotal();
            ResourceBundle bundle = ResourceBundle.getInstance(store.getReceiptLocale());
            long totalCompAndDiscounts = customerOrder.getCompTotal();
            totalCompAndDiscounts += customerOrder.getDiscountTotal();
            long amountPaid = customerOrder.getAmountPaid();
            // prepaid sums the amounts paid under four specific payment type codes; the
            // cash-discount totals below work only with what was paid outside them.
            long prepaid = customerOrder.getAmountPaid(2) + customerOrder.getAmountPaid(8) + customerOrder.getAmountPaid(14)
                    + customerOrder.getAmountPaid(16);
            long surcharge = customerOrder.getSurcharge();
            long balance = customerOrder.getBalanceDue();
            long gratuity = customerOrder.getGratuity();
            long gratuitySuggested = customerOrder.getGratuitySuggested();
            boolean percentages = customerOrder.hasPercentageSelection();
            boolean printTaxInclusive =  Configuration.getBooleanParam(store, "PRINT_ORDER_TAX_INCLUSIVE");
            boolean cashDiscount = Configuration.getBooleanParam(store, "CASH_DISCOUNT_ENABLED");
            boolean supportsDoubleHeight = supportsDoubleHeight(p);
            String tipLabel = Configuration.getGratuityLabel(store, bundle);
            String totalOutput = Formatter.formatAmount(customerOrder.getTotal());
            // The formatted order total sets the amount column width for every line in this
            // section.
            int maxAmountOutputLength = totalOutput.length();

            if(dualPrice && original != null) {
                original.switchPricing(store, false);
            }
        
            p.escape(os, '!', 0);

            p.writeLine(os, Formatter.lpad("", '_', getMaxCharsPerLine(width, false)));
            p.writeLine(os);
            // The subtotal line is skipped only on a tax-inclusive receipt with no comps or
            // discounts, no suggested gratuity and no percentage selections. Percentage selection
            // charges are taken out of the subtotal because each gets its own line just below.
            if(!printTaxInclusive || totalCompAndDiscounts != 0  || gratuitySuggested != 0 || percentages) {
                String tpOutputLabel = bundle.getString("SUB_TOTAL");
                String amountOutputFinal = Formatter.formatAmount(!Selnoto.isDemoMode() ?  customerOrder.getSubTotal() - customerOrder.getPercentageSelectionCharge() : 0);
                p.writeLine(os, formatLabelAndAmount(p, tpOutputLabel, amountOutputFinal, maxAmountOutputLength, width, false));
            }
            if(percentages) {
                for(com.selnoto.MainSelection s : customerOrder.getActiveSelections()) {
                    if(s instanceof PercentageSelection) {
                        // A percentage selection's charge is negated on refunds, and its tax is
                        // added only when printing tax-inclusive.
                        p.writeLine(os, formatLabelAndAmount(p, s.getName(),
                                Formatter.formatAmount((customerOrder.getType() == CustomerOrder.TYPE_REFUND ? -s.getCharge() : s.getCharge()) + (printTaxInclusive ? s.getTax() : 0)),
                                maxAmountOutputLength, width, false));
                    }
                }
            }


            if(totalCompAndDiscounts != 0) {
                p.writeLine(os, formatLabelAndAmount(p, bundle.getString("COMP_DISC_TOTAL"), 
                    Formatter.formatAmount(!Selnoto.isDemoMode() ? totalCompAndDiscounts : 0),
                    maxAmountOutputLength, width, false));
            }

            // Taxes come before the gratuity line when the order applies tip and gratuity after
            // tax and after it otherwise; tax-inclusive receipts print taxes at the end of this
            // method instead.
            if(!printTaxInclusive && customerOrder.isTipAndGratuityAfterTax()) {
                printOrderTaxes(p, os, store, customerOrder, width);
            }
            
            if(gratuitySuggested != 0) {
                String amountOutput = Formatter.formatAmount(!Selnoto.isDemoMode() ? gratuitySuggested : 0);
                String percentageOutput = Formatter.formatPercentage(customerOrder.getGratuityPercentage());
                // A percentage ending in '00' loses its last three characters, so '18.00' becomes
                // '18' while '18.50' stays as is.
                if(percentageOutput.endsWith("00")) {
                    percentageOutput = percentageOutput.substring(0, percentageOutput.length() - 3);
                }
                String label = tipLabel + (customerOrder.isGratuityPercentage() && Configuration.getBooleanParam(store, "PRINT_GRATUITY_PERCENTAGE")  ? " (" + percentageOutput + "%)" : "") + ":";
                String finalLabel = Formatter.lpad(label, ' ', getMaxCharsPerLine(width, false) - getColumnWidth(totalOutput, false));
                // When the padded label and the amount together exceed the line, the label goes on
                // its own line and the amount follows on the next line with an empty label.
                if(getTextWidth(finalLabel, false) + amountOutput.length() > getMaxCharsPerLine(width, false)) {
                    p.writeLine(os, tipLabel + (customerOrder.isGratuityPercentage() && Configuration.getBooleanParam(store, "PRINT_GRATUITY_PERCENTAGE") ?  " (" + percentageOutput + "%)" : "") + ": ");
                    p.writeLine(os, formatLabelAndAmount(p, "", amountOutput, maxAmountOutputLength, width, false));
                } else {
                    p.writeLine(os, formatLabelAndAmount(p, tipLabel + (customerOrder.isGratuityPercentage() && Configuration.getBooleanParam(store, "PRINT_GRATUITY_PERCENTAGE") ? " (" + percentageOutput + "%)" : ""), amountOutput, maxAmountOutputLength, width, false));
                }
            }

            if(!printTaxInclusive && !customerOrder.isTipAndGratuityAfterTax()) {
                printOrderTaxes(p, os, store, customerOrder, width);
            }

            // The empty branch covers the tax-inclusive case with no comps and no suggested
            // gratuity; every other case gets a blank line before the totals.
            if(printTaxInclusive && totalCompAndDiscounts == 0 && gratuitySuggested == 0) {
                //No need to print the line.
            } else {
                p.writeLine(os);
            }

            // The totals use the '!' value 16 on printers for which supportsDoubleHeight returns
            // true and 8 on the others.
            p.escape(os, '!', supportsDoubleHeight ? 16 : 8); // Double height
            long cashPrice = 0;
            // With cash discounting, amt is what was paid outside the prepaid types and prepaidAmt
            // the rest of the total; when that rest is non-zero, the surcharge on it decides
            // whether separate cash and non-cash totals print. Example: total 5000 with nothing
            // paid gives amt 0 and a rest of 5000, and the non-cash total is 5000 plus the
            // surcharge calculated on 5000.
            if(cashDiscount) {
                long total1 = customerOrder.getTotal();
                long amt = (amountPaid - prepaid);
                long prepaidAmt = total1 - amt;
                if(prepaidAmt != 0) {
                    cashPrice = Payment.calculateSurcharge(store, customerOrder.getTotal() - amt);

                    if (cashPrice != 0) {
                        String tpAmt1 = bundle.getString("TOTAL").toUpperCase();
                        String endingAmt1Label = tpAmt1 + " (" + bundle.getString("CASH") + ")";
                        String endingAmt2Label = tpAmt1 + " (" + bundle.getString("NON_CASH") + ")";

                        p.writeLine(os, formatLabelAndAmount(p, endingAmt1Label, 
                            Formatter.formatAmount(!Selnoto.isDemoMode() ? customerOrder.getTotal() + gratuitySuggested : 0),
                            maxAmountOutputLength, width, false));

                        p.writeLine(os, formatLabelAndAmount(p, endingAmt2Label, 
                            Formatter.formatAmount(!Selnoto.isDemoMode() ? customerOrder.getTotal() + gratuitySuggested + cashPrice: 0),
                            maxAmountOutputLength, width, false));
                    }
                }
            }
            
            
            // A single TOTAL line prints whenever no cash and non-cash pair did, which includes
            // every receipt without cash discounting.
            if (cashPrice == 0) {
                String tpAmt1 = bundle.getString("TOTAL").toUpperCase();
                p.writeLine(os, formatLabelAndAmount(p, tpAmt1, 
                    Formatter.formatAmount(!Selnoto.isDemoMode() ? customerOrder.getTotal() + gratuitySuggested : 0),
                    maxAmountOutputLength, width, false));
            }

            
            //Original price
            if (totalCompAndDiscounts != 0) {
                // The original price is the subtotal plus getTax(false), plus suggested gratuity
                // and, under cash discounting, the surcharge on that sum; it prints in normal
                // size.
                long s = customerOrder.getSubTotal() + customerOrder.getTax(false);
                String endingAmtLabel = Formatter.lpad(bundle.getString("ORIGINAL") + ":" + 
                    Formatter.formatAmount(!Selnoto.isDemoMode() ? (s + gratuitySuggested + (cashDiscount ? Payment.calculateSurcharge(store, s) : 0)) : 0),
                    ' ', width);
                p.escape(os, '!', 0);
                p.writeLine(os, endingAmtLabel);
                // Double height is restored after the original-price line only on paper of 42 or
                // more characters.
                if(width >= 42) {
                   p.escape(os, '!', supportsDoubleHeight ? 16 : 8); // Double height
                }
            }

            // Paid and due lines are skipped for refund and petty-cash orders.
            if(customerOrder.getType() != CustomerOrder.TYPE_REFUND && customerOrder.getType() != CustomerOrder.TYPE_PETTY_CASH) {
                // _gratuity is the part of the suggested gratuity not yet covered by paid
                // gratuity, never negative, and it is added to the balance due: suggested 300 with
                // 100 paid gives 200 more due, while 400 paid gives 0.
                long _gratuity = gratuitySuggested - gratuity;
                _gratuity = _gratuity > 0 ? _gratuity : 0;

                long _balance = balance + (_gratuity);
                // The payment's subtotal plus its gratuity share moves from paid back to due. The
                // share is the payment's gratuity while suggested gratuity is still outstanding;
                // otherwise it is the part of the suggested gratuity that the other payments'
                // gratuity g1 does not cover.
                if (payment != null) {
                    long g1 = gratuity - payment.getGratuity();
                    amountPaid -= payment.getSubTotal()
                            + (_gratuity > 0 ? payment.getGratuity() : (g1 < gratuitySuggested ? gratuitySuggested - g1 : 0));
                    _balance += payment.getSubTotal()
                            + (_gratuity > 0 ? payment.getGratuity() : (g1 < gratuitySuggested ? gratuitySuggested - g1 : 0));
                }
                if(amountPaid != 0 || gratuity != 0) {
                    long _amountPaid = amountPaid + gratuity;
                    long _balanceNonCash = _balance;
                    // Under cash discounting the collected surcharge counts as paid, and the
                    // non-cash due adds the difference between the full surcharge and what was
                    // already collected.
                    if(cashDiscount) {
                        _amountPaid += surcharge;
                        _balanceNonCash = _balance + (cashPrice - surcharge);
                    }

                    p.escape(os, '!', 0);
                    p.writeLine(os);
                    p.writeLine(os, formatLabelAndAmount(p, bundle.getString("AMOUNT_PAID_SHORT"),
                                Formatter.formatAmount(!Selnoto.isDemoMode() ? _amountPaid : 0),
                                maxAmountOutputLength, width, false));

                    // A separate surcharge line appears only without cash discounting, since with
                    // it the surcharge is already inside the paid figure.
                    if (!cashDiscount && surcharge != 0) {
                        p.writeLine(os, formatLabelAndAmount(p, Payment.getSurchargeLabel(store, bundle),
                            Formatter.formatAmount(!Selnoto.isDemoMode() ? surcharge : 0),
                            maxAmountOutputLength, width, false));
                    }
                    
                    p.writeLine(os);
                    p.escape(os, '!', supportsDoubleHeight ? 16 : 8); // Double height
                    // Cash and non-cash due lines appear only when a cash price difference exists;
                    // otherwise AMOUNT_DUE shows _balanceNonCash, which equals _balance without
                    // cash discounting.
                    if (cashDiscount && cashPrice != 0)  {
                        String tpAmt1 = bundle.getString("DUE").toUpperCase();
                        String endingAmt1Label = tpAmt1 + " (" + bundle.getString("CASH") + ")";
                        String endingAmt2Label = tpAmt1 + " (" + bundle.getString("NON_CASH") + ")";
                        p.writeLine(os, formatLabelAndAmount(p, endingAmt1Label,
                                Formatter.formatAmount(!Selnoto.isDemoMode() ? _balance : 0),
                                maxAmountOutputLength, width, false));
                        p.writeLine(os, formatLabelAndAmount(p, endingAmt2Label,
                                Formatter.formatAmount(!Selnoto.isDemoMode() ? _balanceNonCash : 0),
                                maxAmountOutputLength, width, false));
                    } else {
                        p.writeLine(os, formatLabelAndAmount(p, bundle.getString("AMOUNT_DUE_SHORT"),
                                Formatter.formatAmount(!Selnoto.isDemoMode() ? _balanceNonCash : 0),
                                maxAmountOutputLength, width, false));
                    }
                }
                if(_balance != 0) {
                    p.escape(os, '!', 0);
                    
                    // For a dual-price order limited to cash, a second due line is computed from
                    // the clone with the same gratuity and payment adjustments as above.
                    if(dualPrice && original != null && customerOrder.isCashOnly()) {
                        long _balance2 = original.getBalanceDue();
                        long _gratuity2 = original.getGratuity();
                        long _gratuity3 = original.getGratuitySuggested() - _gratuity2;

                        String label = Configuration.getParam("DP_LABEL_CASH");

                        _balance2 += (_gratuity3 > 0 ? _gratuity3 : 0);
                        
                        if (payment != null) {
                            long g1 = _gratuity2 - payment.getGratuity();
                            _balance2 += payment.getSubTotal()
                                    + (_gratuity3 > 0 ? payment.getGratuity() : (g1 < gratuitySuggested ? gratuitySuggested - g1 : 0));
                        }                    
                        // Before any payment the label uses the TOTAL forms and afterwards the
                        // AMOUNT_DUE forms, with the DP_LABEL_CASH text in parentheses when set
                        // and the fixed cash bundle strings otherwise.
                        String label2 = customerOrder.getPaymentCount(false) == 0 ? (label == null || label.isEmpty() ? bundle.getString("TOTAL_CASH") : bundle.getString("TOTAL") + " (" + label + ")") : (label == null || label.isEmpty() ? bundle.getString("AMOUNT_DUE_CASH_SHORT") : bundle.getString("AMOUNT_DUE_SHORT") + " (" + label + ")");

                        p.writeLine(os);
                        p.writeLine(os, formatLabelAndAmount(p, label2,
                            Formatter.formatAmount(!Selnoto.isDemoMode() ? _balance2 : 0),
                            maxAmountOutputLength, width, false));
                        
                    }
                    
                    // CC_SURCHARGE_ON_ORDER_RECEIPT adds a rule and, when the surcharge computed
                    // on the outstanding balance is non-zero, a centred surcharge line; alignment
                    // returns to left afterwards.
                    if(Configuration.getBooleanParam(store, "CC_SURCHARGE_ON_ORDER_RECEIPT")) {
                        p.writeLine(os, Formatter.lpad("", '_', getMaxCharsPerLine(width, false)));
                        p.writeLine(os);
                        long surcharg1 = Payment.calculateSurcharge(store, _balance);
                        if (surcharg1 != 0) {
                            p.escape(os, 'a', 1);
                            String surchargeOutputLabel = Payment.getSurchargeLabel(store, bundle) + ": " + Formatter.formatAmount(!Selnoto.isDemoMode() ? surcharg1 : 0);
                            p.writeLine(os);
                            p.writeLine(os, surchargeOutputLabel);
                        }
                    }
                    p.escape(os, 'a', 0);
                }
            }
            // Tax-inclusive receipts list their taxes last, after a blank line.
            if(printTaxInclusive) {
                p.writeLine(os);
                printOrderTaxes(p, os, store, customerOrder, width);
            }
            
        } finally {
            // If a new order had to be made, release its memory
            if(original != null) {
                // The dual-price clone is released whether or not printing failed.
                original.release();
            }            
        }
    }
    
    /**
     * Big text fits half as many characters per line, using integer division: width 42 gives 21.
     */
    private static int getMaxCharsPerLine(int width, boolean isBigText) {
        return isBigText ? width / 2 : width;
    }
    
    private static int getColumnWidth(String text, boolean isBigText) {
        return getColumnWidth(text.length(), isBigText);
    }
    
    /**
     * Amount column width: text length plus one in big text and twice that in normal text, so a
     * 6-character amount takes 7 or 14 columns.
     */
    private static int getColumnWidth(int textLength, boolean isBigText) {
        return isBigText ? (textLength + 1) : ((textLength + 1) * 2);
    }
    
    /**
     * Measures text the same way getMaxCharsPerLine counts a line: half its length in big text,
     * using integer division.
     */
    private static int getTextWidth(String str, boolean isBigText) {
        return isBigText ? (str.length() / 2) : str.length();
    }
    
    /**
     * Prints either one summed TAX line or one line per order tax with its rate; both
     * PRINT_ORDER_SUM_TAXES and PRINT_ORDER_HIDE_TAX_RATE are read from global configuration
     * rather than the store. When a tax's name, rate and amount together exceed width, the name is
     * printed on its own line first and the rest becomes the label of the amount line.
     */
    public static void printOrderTaxes(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrder customerOrder, int width) throws IOException {
        ResourceBundle bundle = ResourceBundle.getInstance(store.getReceiptLocale());
        boolean printOrderSumTaxes = Configuration.getBooleanParam("PRINT_ORDER_SUM_TAXES");
        boolean hideTaxRate = Configuration.getBooleanParam("PRINT_ORDER_HIDE_TAX_RATE");
        int maxAmountOutputLength = Formatter.formatAmount(customerOrder.getTotal()).length();
        
        if(printOrderSumTaxes) { 
            p.writeLine(os, formatLabelAndAmount(p, bundle.getString("TAX"), 
                        Formatter.formatAmount(!Selnoto.isDemoMode() ? customerOrder.getTax() : 0),
                        maxAmountOutputLength, width, false));
        } else {
            for(com.selnoto.CustomerOrderTax t : customerOrder.getTaxes()) {
                // oPercentOutput first holds rate and amount only to measure the full line; it is
                // then replaced by the label actually printed.
                String oPercentOutput = (hideTaxRate ? ":" : " (" + Formatter.formatPercentage(t.getPercentage()) +   "%):") + Formatter.formatAmount(!Selnoto.isDemoMode() ? customerOrder.getTax(t) : 0);
                if((t.getName() + oPercentOutput).length() > width) {
                    String oLabelOutput = t.getName();
                    if(hideTaxRate) {
                        // With the rate hidden, the name line goes through formatLabelAndAmount
                        // with an empty amount, and the amount line below gets an empty label.
                        p.writeLine(os, formatLabelAndAmount(p, oLabelOutput, "", maxAmountOutputLength, width, false));    
                        oPercentOutput = "";
                    } else {
                        p.writeLine(os, oLabelOutput);
                        oPercentOutput = "(" + Formatter.formatPercentage(t.getPercentage()) + "%)";
                    }
                } else {
                    oPercentOutput = t.getName() + (hideTaxRate ? "" : " (" + Formatter.formatPercentage(t.getPercentage()) + "%)");
                }
                p.writeLine(os, formatLabelAndAmount(p, oPercentOutput, 
                        Formatter.formatAmount(!Selnoto.isDemoMode() ? customerOrder.getTax(t) : 0),
                        maxAmountOutputLength, width, false));
            }
        }
    }
    
    /**
     * Lists each Donation rule on the order as charity and amount under the STORE_DONATION_TITLE
     * parameter, or the store name when unset. On paper of 42 or more characters the '!' 32 mode
     * and big-text layout are used; the mode is not reset here, and the main print resets it with
     * '!' 0 after the loyalty block.
     */
    public static void printOrderDonations(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrder customerOrder, int width) throws IOException {
        int maxAmountOutputLength = Formatter.formatAmount(customerOrder.getTotal()).length();
        boolean largeFontSize;
        if(width >= 42) {
            p.escape(os, '!', 32);
            largeFontSize = true;
        } else {
            p.escape(os, '!', 0);
            largeFontSize = false;
        }              
        p.writeLine(os);                
        p.writeLine(os, (store.getParam("STORE_DONATION_TITLE") == null ? store.getName() : store.getParam("STORE_DONATION_TITLE")) + ":");
        
        for(Rule rule : customerOrder.getRules(Donation.class.getName())) {
            Donation donation = (Donation)rule;
            p.writeLine(os, formatLabelAndAmount(p, donation.getCharity(), Formatter.formatAmount(donation.getAmount()), maxAmountOutputLength, width, largeFontSize));
        }
    }
    
    /**
     * Prints the points earned on this order, points redeemed when non-zero and the customer's
     * balance, with the long labels on wide paper and the _SHORT variants below 42 characters.
     * With PRINT_RECEIPT_LOYALTY_PROMOTIONS a promotion report is fetched through StoreClient and
     * printed centred; any failure there is swallowed and the receipt continues.
     */
    public static void printCustomerLoyalty(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrder customerOrder, Customer customer, int width) throws IOException {
        ResourceBundle bundle = ResourceBundle.getInstance(store.getReceiptLocale());
        // The point column is as wide as the longer of the balance and the points earned, so a
        // balance of 1520 with 35 earned gives 4.
        int ptsOutputMaxLength = Math.max(Integer.toString(customer.getLoyaltyPoints(store)).length(), Integer.toString(store.getLoyalty().getPoints(customerOrder)).length());
        boolean largeFontSize;
        if(width >= 42) {
            p.escape(os, '!', 32);
            largeFontSize = true;
        } else {
            p.escape(os, '!', 0);
            largeFontSize = false;
        }                
        p.writeLine(os, formatLabelAndAmount(p, bundle.getString(width >= 42 ? "LOYALTY_POINTS_EARNED" : "LOYALTY_POINTS_EARNED_SHORT"),
                Integer.toString(store.getLoyalty().getPoints(customerOrder)), ptsOutputMaxLength, width, largeFontSize));
        int redeemedPts = store.getLoyalty().getPointsRedeemed(customerOrder);
        if(redeemedPts != 0) {
            p.writeLine(os, formatLabelAndAmount(p, bundle.getString(width >= 42 ? "LOYALTY_POINTS_REDEEMED" : "LOYALTY_POINTS_REDEEMED_SHORT"),
                Integer.toString(redeemedPts), ptsOutputMaxLength, width, largeFontSize));
        }            
        p.writeLine(os, formatLabelAndAmount(p, bundle.getString(width >= 42 ? "LOYALTY_POINTS_BALANCE" : "LOYALTY_POINTS_BALANCE_SHORT"),
                Integer.toString(customer.getLoyaltyPoints(store)), ptsOutputMaxLength, width, largeFontSize));
        p.escape(os, '!', 0);
        
        if(Configuration.getBooleanParam(store, "PRINT_RECEIPT_LOYALTY_PROMOTIONS")) {
            try {
                StoreClient client = new StoreClient();
                // The report is requested for Configuration.getReceiptPrinterCharsPerLine(), and
                // the report printer below switches to the smaller font for lines wider than
                // width.
                ArrayList<String> report = client.getLoyaltyPromotionReport(store, customer.getId(), Configuration.getReceiptPrinterCharsPerLine());
                if(report != null) {
                    p.escape(os, 'a', 1);  // Center
                    p.writeLine(os);
                    Receipt.print(p, os, report, width);
                } 
            } catch(Exception e) {
                // Promotions are optional on the receipt
            }
        }
    }
    
    /**
     * Prints the complete customer receipt for an order. Sections follow a fixed order: header,
     * reprint and closed flags, order name, id, server with order type, driver, external id,
     * arrival time with seats, barcode and requested time, then customer info, item details,
     * totals, donations, loyalty, payments, tip and split guides, room-charge or tip lines,
     * pay-by-phone QR code, footer and dual-price footer. IOExceptions are logged, and the finally
     * block feeds and flushes so a partial receipt is still ejected.
     */
    public static void print(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrder customerOrder, boolean printPayment, boolean printTipLine, TreeSet<Integer> splitPayments, boolean printFooter, boolean printGroupTotals, int width, int printFooterFeedLines, boolean printDrivingDirections) {
        boolean dualPrice = Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE");
        String locale = store.getReceiptLocale();
        ResourceBundle bundle = ResourceBundle.getInstance(locale);
        boolean bold = Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly();
        String payAtTableURL = customerOrder.getNosherPayUrl();
        // The arrival time uses a fixed 12-hour hour-minute pattern with AM/PM, independent of the
        // configured date format.
        String inTime = new SimpleDateFormat("hh:mm a").format(new Date(customerOrder.getLocalCreated()));
        SimpleDateFormat format = null;
        try {
            format = new SimpleDateFormat(Configuration.getDateFormat());
        } catch(Exception e) {
            format = new SimpleDateFormat();
        }
        try {
            printHeader(p, os, store, true, true, width);
            if(customerOrder.isPrinted()) {
                p.escape(os, 'a', 1); // Center
                p.escape(os, 'M', 0);
                p.escape(os, 'E',  bold ? 0 : 1);
                p.writeLine(os, bundle.getString("RECEIPT_REPRINT").toUpperCase());
                p.writeLine(os);
            }
            if (customerOrder.isClosed()) {
                p.escape(os, 'a', 1); // Center
                p.escape(os, 'M', 0);
                p.escape(os, 'E',  bold ? 0 : 1);
                p.writeLine(os, "******" + bundle.getString("CLOSED").toUpperCase() + "******");
            }            
            p.escape(os, 'a', 0); // Left Justify
            p.escape(os, 'M', 0);
            p.escape(os, 'E', 0);
            String temp = "";
            
            if(customerOrder.getName() != null && !customerOrder.getName().equals("")) {
                // With PRINT_ORDER_NAME_LARGE the future-order flag and the name are printed
                // centred, in the '!' 24 mode and reversed, the name padded by a space on each
                // side; all three settings are undone right after.
                boolean printOrderNameLarge = Configuration.getBooleanParam(store, "PRINT_ORDER_NAME_LARGE");
                if(printOrderNameLarge) {
                    p.escape(os, 'a', 1); // Center
                    p.escape(os, '!', 24); // Large Font Size 1
                    p.printReversed(os, true);
                }
                if(customerOrder.isFutureOrder()) {
                    p.writeLine(os, " " + Formatter.trunc(bundle.getString("FUTURE_ORDER") + " ", width));
                }
                p.writeLine(os, (printOrderNameLarge ? " " : "") + Formatter.trunc(bundle.getString("ORDER_NAME") + ": " + customerOrder.getName(), width) + (printOrderNameLarge ? " " : ""));
                if(printOrderNameLarge) {
                    p.escape(os, 'a', 0); // Left Justify
                    p.escape(os, '!', 0); // Reset to standard font
                    p.printReversed(os, false);
                }
            }
            // The ORDER_ID line is left out while the order reports isNew().
            if(!customerOrder.isNew()) {
                p.writeLine(os, Formatter.trunc(bundle.getString("ORDER_ID") + ": " + customerOrder.getId(), width));
            }
            if(customerOrder.getServer() != null) {
                temp = Formatter.trunc(bundle.getString("SERVER") + ": " + ((User)customerOrder.getServer()).getFirstName(), width);
                // The order type label is padded to the width left after the server text and a
                // space, so it ends at the right margin: width 42 with a 15-character server text
                // pads it to 26.
                p.writeLine(os, temp + " " + Formatter.lpad(CustomerOrder.getLabel(customerOrder.getType(), locale), ' ', width - temp.length() - 1));
            }            
            if(customerOrder.getDriver() != null) {
                temp = Formatter.trunc(bundle.getString("DRIVER") + ": " + ((User)customerOrder.getDriver()).getFirstName(), width);
                p.writeLine(os, temp);
            }
            // The seat count shares the arrival-time line and is right-aligned the same way; the
            // external order id line is printed before this line.
            temp = Formatter.trunc(bundle.getString("IN") + "@ " + inTime, width);
            if (customerOrder.getSeats() > 0) {
                temp += " " + Formatter.lpad(bundle.getString("SEATS") + ": " + customerOrder.getSeats(), ' ', width - temp.length() - 1);
            }
            if (customerOrder.getExtOrderId() != null && customerOrder.getExtOrderId().length() > 0) {
                p.writeLine(os, (store.getParam("RECEIPT_SEQ_NO_LABEL") != null ? store.getParam("RECEIPT_SEQ_NO_LABEL") + ": " : "") + customerOrder.getExtOrderId());
            }
            p.writeLine(os, temp);
            // The order barcode needs MODULE_BAR_CODE on and
            // CUSTOMER_RECEIPT_DO_NOT_PRINT_BAR_CODE off.
            if(Configuration.getBooleanParam(store, "MODULE_BAR_CODE") && !Configuration.getBooleanParam(store, "CUSTOMER_RECEIPT_DO_NOT_PRINT_BAR_CODE")) {
                printCode128BarCode(p, os, customerOrder.getBarCode(), width < 42 ? 400 : 500, 50);
            }
            // Future orders show their close date as the requested time; other orders show the
            // requested date only when one is set.
            if (customerOrder.isFutureOrder()) {
                p.writeLine(os);
                p.writeLine(os, bundle.getString("REQUESTED") + ": " + format.format(customerOrder.getCloseDate()));
            } else {
                Date d = customerOrder.getRequestedDate();
                if (d != null) {
                    p.writeLine(os);
                    p.writeLine(os, bundle.getString("REQUESTED") + ": " + format.format(d));
                }
            }
            p.writeLine(os);
            printCustomerInfo(p, os, store, customerOrder, printDrivingDirections);
            printOrderDetails(p, os, store, customerOrder, printGroupTotals, width);
            printOrderTotals(p, os, store, customerOrder, width, null);
            
            if(!customerOrder.getRules(Donation.class.getName()).isEmpty()) {
               printOrderDonations(p, os, store, customerOrder, width);
            }
            
            if(customerOrder.getCustomer() != null) {
                if(Configuration.getBooleanParam(store, "MODULE_LOYALTY")) {
                    p.writeLine(os);
                    printCustomerLoyalty(p, os, store, customerOrder, (Customer)customerOrder.getCustomer(), width);
                    p.writeLine(os);
                }
            }            
            p.escape(os, '!', 0);
            
            if(printPayment) {
                p.writeLine(os);   
                printPayments(p, os, store, customerOrder, width);
            }
            
            if(printTipLine) {
                printTipGuide(p, os, store, customerOrder, null, width);
            }
            // printSplitGuide prints nothing when splitPayments is null or empty or no positive
            // balance remains.
            printSplitGuide(p, os, store, customerOrder, splitPayments, width);            
            
            // Open orders in a store that accepts room charges get blank tip, total, room number,
            // name and signature lines; otherwise PRINT_TIP_LINE_ON_ORDER_RECEIPT gives blank tip
            // and total lines. Closed orders get neither.
            if (!customerOrder.isClosed() && store.isPaymentTypeSupported(Payment.PAYMENT_ROOM_CHARGE)) {
                p.writeLine(os);
                p.writeLine(os);
                p.writeLine(os, Formatter.rpad(bundle.getString("TIP") + ": ", '_', width));
                p.writeLine(os);
                p.writeLine(os);
                p.writeLine(os, Formatter.rpad(bundle.getString("TOTAL") + ": ", '_', width));
                p.writeLine(os);
                p.writeLine(os);
                p.writeLine(os, Formatter.rpad(bundle.getString("ROOM_NUMBER") + ": ", '_', width));
                p.writeLine(os);
                p.writeLine(os);
                p.writeLine(os, Formatter.rpad(bundle.getString("NAME") + ": ", '_', width));
                p.writeLine(os);
                p.writeLine(os);
                p.writeLine(os, Formatter.rpad(bundle.getString("SIGNATURE") + ": ", '_', width));
            } else if (!customerOrder.isClosed() && Configuration.getBooleanParam(store, "PRINT_TIP_LINE_ON_ORDER_RECEIPT")) {
                p.writeLine(os);
                p.writeLine(os);
                p.writeLine(os, Formatter.rpad(bundle.getString("TIP") + ": ", '_', width));
                p.writeLine(os);
                p.writeLine(os);
                p.writeLine(os, Formatter.rpad(bundle.getString("TOTAL") + ": ", '_', width));
            }

            // A pay-at-table URL is printed as a 250 by 250 QR image; when the native barcode
            // generator is missing or unsupported the section is silently left out.
            if (payAtTableURL != null) {
                Barcode barcode = NativeLookup.create(Barcode.class);
                if (barcode != null && barcode.isSupported()) {
                    byte[] data = barcode.generate(payAtTableURL, "QR_CODE", 250, 250);
                    p.writeLine(os);
                    p.escape(os, 'a', 1); // Center
                    p.writeLine(os, bundle.getString("SCAN_CODE_TO_PAY_BY_PHONE"));
                    p.printImage(os, data, null);
                }
            }            
            
            if(printFooter) {
                p.writeLine(os);
                printCustomFooter(p, os, store);
            }
            
            // Dual-price stores print the cash pricing footer only on orders not paid by credit,
            // unless DUAL_PRICE_HIDE_CASH_PRICING_FOOTER is set. Its text comes from the store
            // parameter or the CASH_PRICING string, and its integer print mode (0 when unset) is
            // passed straight to the '!' escape.
            if (dualPrice && (customerOrder.getPaidCredit() == null || !customerOrder.getPaidCredit()) && !Configuration.getBooleanParam("DUAL_PRICE_HIDE_CASH_PRICING_FOOTER")) {
                String cashPricing = store.getParam("DUAL_PRICE_CASH_PRICING_FOOTER");
                int receiptPrinterFooterMode = Configuration.getIntegerParam("DUAL_PRICE_CASH_PRICING_FOOTER_PRINT_MODE", 0);
                boolean newLineOff = Configuration.getBooleanParam("DUAL_PRICE_CASH_PRICING_FOOTER_NO_NEW_LINE");
                if(cashPricing == null || cashPricing.isEmpty()) {
                    cashPricing = bundle.getString("CASH_PRICING"); 
                }
                p.escape(os, '!',  receiptPrinterFooterMode);
                if(!newLineOff) {
                    p.writeLine(os);
                }
                p.escape(os, 'a', 1); // Center
                p.writeLine(os, cashPricing);
            }
            
            p.writeLine(os);
            p.escape(os, 'd', printFooterFeedLines);
        } catch(IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(os);
                os.flush();
            } catch(IOException err) {
                Log.e(err);
            }
        }        
    }
        
    /**
     * Prints one selection and everything under it. r is the container it is printed against: the
     * order for top-level items, or a ComboSelection for combo contents, which indents by two
     * spaces and leaves the price column empty for main items. The first branch picks the main row
     * by selection type; then come annotations, description lines, preparations and ingredient
     * changes, and finally sides and combo items by recursive calls without a rule. price is
     * already the amount to show, including tax only when the caller chose tax-inclusive.
     */
    protected static void print(com.selnoto.device.Printer p, OutputStream os, Store store, Serializable r, Selection s, int quantityToPrint, long price, boolean seatView, boolean pricedItemsOnly, boolean showMainOnly, boolean showCompTotalOnly, boolean showCompPercentageOnly, Rule appliedRule, 
            int qtyWidth, int descWidth, int priceWidth, int lineWidth) throws IOException {
        String locale = store.getReceiptLocale();
        // Demo mode shows a zero amount but the row itself still prints.
        String amount = Formatter.formatAmount(!Selnoto.isDemoMode() ? price : 0);
        boolean combo = r instanceof ComboSelection;
        boolean order = r instanceof CustomerOrder;
        String indent = order ? "" : "  ";
        ResourceBundle bundle = ResourceBundle.getInstance(locale);
            
        // Only side rows raise indentLevel, which moves their descriptions, preparations and
        // changes to three spaces instead of two.
        int indentLevel = 0;
        
        if(s instanceof GiftCardSelection) {
            GiftCardSelection gs = (GiftCardSelection)s;               
            String n = gs.getNameIncludingMultiplierAndPrefix();
            // Inside a combo a gift card row keeps its quantity but leaves the price empty.
            if(!combo) {
                p.writeLine(os, formatLineItem(p, String.valueOf(quantityToPrint), indent + n, amount, qtyWidth, descWidth, priceWidth));
            } else {
                p.writeLine(os, formatLineItem(p, String.valueOf(quantityToPrint), indent + n, "", qtyWidth, descWidth, priceWidth));
            }
        } else if (s instanceof DepositSelection) {
            p.writeLine(os, formatLineItem(p, String.valueOf(quantityToPrint), indent + s.getNameIncludingMultiplierAndPrefix(), amount, qtyWidth, descWidth, priceWidth));
        } else if(s instanceof ComboSelection || s instanceof OverageSelection || s instanceof RoundingSelection
                || s instanceof TimeBasedSelection || s instanceof SacoaSelection || s instanceof PercentageSelection) {
            // Use selection register charge
            p.writeLine(os, formatLineItem(p, String.valueOf(quantityToPrint), indent + s.getNameIncludingMultiplierAndPrefix(), amount, qtyWidth, descWidth, priceWidth));
            if(s instanceof SacoaSelection && s.getDescription() != null && !s.getDescription().isEmpty()) {
                p.writeLine(os, formatLineItem(p, "", indent + "  " + s.getDescription(), "", qtyWidth, descWidth, priceWidth));            
            }
        } else if (s instanceof DeliveryChargeSelection) {
            // Use selection register charge
            if(s.getPrice() != 0) {
                // Delivery charge rows are left out entirely when the selection's price is zero.
                p.writeLine(os, formatLineItem(p, String.valueOf(quantityToPrint), indent + s.getNameIncludingMultiplierAndPrefix(), amount, qtyWidth, descWidth, priceWidth));            
            }
        } else if(s instanceof com.selnoto.MainSelection && !(s instanceof TaxAdjustmentSelection)) {
            if(!combo) {
                // Items sold by scale print no quantity; elsewhere quantityToPrint fills the QTY
                // column.
                p.writeLine(os, formatLineItem(p, s.usesScale(store) ? "" : String.valueOf(quantityToPrint), indent + ((com.selnoto.MainSelection)s).getNameIncludingMultiplierAndPrefix(), amount, qtyWidth, descWidth, priceWidth));                
            } else {
                // Inside a combo the quantity moves into the description, padded to 4 characters
                // as '2' followed by three spaces and the name; it is omitted for scale items and
                // single quantities.
                p.writeLine(os, formatLineItem(p, "", indent + (s.usesScale(store) || s.getQuantity() == 1 ? "" : Formatter.rpad((quantityToPrint + " "), ' ', 4)) + s.getNameIncludingMultiplierAndPrefix(), "", qtyWidth, descWidth, priceWidth));
            }
        } else if(s instanceof SideSelection && !showMainOnly) {
            // Use selection register charge
            String outName = indent + "  " + String.valueOf(quantityToPrint) + " - " + ((SideSelection)s).getNameIncludingMultiplierAndPrefix();
            indentLevel++;
            // A priced side shows its amount in parentheses after its name, never in the price
            // column; an unpriced side is hidden when only priced items are wanted.
            if(price != 0) {
                outName += " (" + amount + ")";
                p.writeLine(os, formatLineItem(p, "", outName, "", qtyWidth, descWidth, priceWidth));
            } else {
                if(!pricedItemsOnly) {
                    p.writeLine(os, formatLineItem(p, "", outName, "", qtyWidth, descWidth, priceWidth));
                }
            }
        }
        if(s instanceof com.selnoto.MainSelection) {
            if(appliedRule != null) {
                // Each annotation below is written in the ITEM column with empty quantity and
                // price, indented two spaces under the item.
                String ruleInfo = (new RuleInfo(r, (com.selnoto.MainSelection)s, appliedRule)).toString();
                p.writeLine(os, formatLineItem(p, "", indent + "  " + ruleInfo, "", qtyWidth, descWidth, priceWidth));                
            }
            // Comp lines are suppressed when only comp totals are wanted; showCompPercentageOnly
            // prints the negative rate and negative amount instead of the CompInfo text.
            if (s.isComplimentary() && !showCompTotalOnly) {
                String compInfo;
                if (showCompPercentageOnly) {
                    compInfo = "-" + Formatter.formatPercentage(s.getComplimentaryPercentage()) + "% (-" + Formatter.formatAmount(s.getComplimentaryAmount()) + ")";
                    p.writeLine(os, formatLineItem(p, "", indent + "  " + compInfo, "", qtyWidth, descWidth, priceWidth));  
                } else {
                    compInfo = (new CompInfo(r, (com.selnoto.MainSelection) s)).toString();
                    p.writeLine(os, formatLineItem(p, "", indent + "  " + compInfo, "", qtyWidth, descWidth, priceWidth));  
                }
            }
            // Loyalty redemption notes are skipped for items whose parent is a combo.
            if(s.isLoyaltyRedemption() && !(s.getParent() instanceof ComboSelection)) {
                String loyaltyInfo = (new LoyaltyInfo(ResourceBundle.getInstance(), r, (com.selnoto.MainSelection)s)).toString();
                p.writeLine(os, formatLineItem(p, "", indent + "  " + loyaltyInfo, "", qtyWidth, descWidth, priceWidth));                  
            }
            // Each tax exemption prints the CustomerOrderTax text, except on gift card and deposit
            // selections.
            if(!(s instanceof GiftCardSelection) && !(s instanceof DepositSelection)) {
                Enumeration e = ((com.selnoto.MainSelection)s).getExemptions();
                while (e.hasMoreElements()) {
                    CustomerOrderTax t = (CustomerOrderTax)e.nextElement();
                    p.writeLine(os, formatLineItem(p, "", indent + "  " + t.toString(), "", qtyWidth, descWidth, priceWidth));                
                }
            }
            if (((com.selnoto.MainSelection)s).isWeighOnly(store)) {
                p.writeLine(os, formatLineItem(p, "", indent + "  WEIGH ONLY", "", qtyWidth, descWidth, priceWidth));  
            }
        }
        // The description prints one row per newline-separated part; with pricedItemsOnly it is
        // kept only for gift cards and deposits.
        if((!pricedItemsOnly || (s instanceof GiftCardSelection) || (s instanceof DepositSelection)) && s.getDescription() != null && s.getDescription().length() > 0) {
            ArrayList<String> descLines = StringUtils.split(s.getDescription(), "\n");
            for(String line : descLines) {
                p.writeLine(os, formatLineItem(p, "",  indent + (indentLevel != 0 ? "   " : "  ") + line, "", qtyWidth, descWidth, priceWidth));
            }
        }
        if(!showMainOnly) {
            for(com.selnoto.Preparation p1 : s.getPreparations()) {
                if (!p1.isPrefix()) {
                    PreparationInfo info = new PreparationInfo(r, s, p1);
                    // With pricedItemsOnly, preparations and ingredient changes are printed only
                    // when they carry a positive charge; prefix preparations are not listed here.
                    if(pricedItemsOnly && s.getCharge(p1) <= 0) {
                        continue;
                    }
                    p.writeLine(os, formatLineItem(p, "",  indent + (indentLevel != 0 ? "   " : "  ") + info.toString(), "", qtyWidth, descWidth, priceWidth));
                }
            }

            for(com.selnoto.Ingredient g : s.getChangedIngredients()) {
                // Only ingredients whose change type is non-zero are listed.
                if (s.getChangeType(g) != 0) {
                    if(pricedItemsOnly && s.getCharge(g) <= 0) {
                        continue;
                    }
                    ChangeInfo info = new ChangeInfo(Selnoto.getResourceBundle(), r, s, (Ingredient)g, (Recipe)s.getRecipe(g));
                    p.writeLine(os, formatLineItem(p, "",  indent + (indentLevel != 0 ? "   " : "  ") + info.toString(), "", qtyWidth, descWidth, priceWidth));
                }
            }
        }
        
        if(s instanceof com.selnoto.MainSelection) {            
            // Sides recurse with their own quantity and side charge and a null rule, so no rule
            // note is printed under them.
            for(com.selnoto.MainSelection.Side side : ((com.selnoto.MainSelection)s).getActiveSides()) {
                SideSelection ss = ((SideSelection)side.getSelection());
                int qty1 = ss.getQuantity();
                print(p, os, store, r, ss, qty1, side.getCharge(), seatView, pricedItemsOnly, showMainOnly, showCompTotalOnly, showCompPercentageOnly, null, qtyWidth, descWidth, priceWidth, lineWidth);
            }
        }
        // Combo contents recurse with the combo as container and a price of 0, so they print
        // indented without amounts; PRINT_ORDER_DO_NOT_PRINT_COMBO_ITEMS hides them.
        if(s instanceof ComboSelection && !Configuration.getBooleanParam(store, "PRINT_ORDER_DO_NOT_PRINT_COMBO_ITEMS")) {
            ComboSelection cs = (ComboSelection)s;
            for(com.selnoto.MainSelection m : cs.getActiveSelections()) {
                int qty1 = m.getQuantity();
                print(p, os, store, cs, m, qty1, 0, seatView, pricedItemsOnly, showMainOnly, showCompTotalOnly, showCompPercentageOnly, null, qtyWidth, descWidth, priceWidth, lineWidth);
            }
        }
        // A calorie value of -1 suppresses the calories line.
        if(s instanceof com.selnoto.MainSelection && s.getRecipe() != null && s.getRecipe().getCalories() != -1) {
            p.writeLine(os, formatLineItem(p, "",  indent + "  " + bundle.getString("CALORIES") + ": " + s.getRecipe().getCalories(), "", qtyWidth, descWidth, priceWidth));            
        }
    }
    
    /**
     * Discount lines are the discount's own text truncated to width, without column layout.
     */
    protected static void print(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrderDiscount d, int width) throws IOException {
        p.writeLine(os, Formatter.trunc(d.toString(), width));
    }
    
    
    /**
     * Lists each payment with its name, void flag, amount, surcharge, gratuity and tip lines, then
     * a GRAND TOTALS block when there is more than one payment. Voided payments are still listed
     * but left out of the totals, and refund orders show every amount negated. Nothing prints when
     * the order has no payments.
     */
    protected static void printPayments(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrder customerOrder, int width) throws IOException {
        if(customerOrder.getPaymentCount() > 0) {
            int amountLength = Formatter.formatAmount(customerOrder.getTotal()).length();
            String locale = store.getReceiptLocale();
            ResourceBundle bundle = ResourceBundle.getInstance(locale);
            long totalSubTotal = 0;
            long totalTip = 0;
            long totalAmount = 0;
            long totalGratuity = 0;
            long totalSurcharge = 0;
            String tipLabel = Configuration.getGratuityLabel(store, bundle);
            boolean isTipAdjusted = false;
            boolean hideTipOnReceipt = Configuration.getBooleanParam("HIDE_TIP_LINE");
            boolean cashDiscount = Configuration.getBooleanParam(store, "CASH_DISCOUNT_ENABLED");
            
            p.escape(os, 'a', 1); // Center
            p.writeLine(os, bundle.getString("PAYMENTS"));
            p.writeLine(os);
            p.escape(os, 'a', 0); // Back to Left Justify
            for(com.selnoto.Payment orderPayment : customerOrder.getPayments()) {
                Payment payment = (Payment)orderPayment;
                long subTotal = payment.getSubTotal();
                // With cash discounting the surcharge is folded into the amount line rather than
                // shown on its own.
                if(cashDiscount) {
                    subTotal += payment.getSurcharge();
                }
                // A cash payment in foreign currency also shows the amount tendered in that
                // currency; a voided payment gets the VOIDED tag on its name line.
                p.writeLine(os, payment.getPaymentName(locale) + (payment.getType() == Payment.PAYMENT_CASH && payment.getForeignCurrencyCode() != null ? " - " +
                    bundle.getString("TENDERED") + " (" + payment.getForeignCurrencyCode() + "): " + Formatter.formatAmount(payment.getForeignCurrencyTendered()) : "") + 
                    (payment.isVoid() ? " (" + bundle.getString("VOIDED").toUpperCase() + ")" : ""));
                p.writeLine(os, formatLabelAndAmount(p, bundle.getString("AMOUNT"), 
                    Formatter.formatAmount(!Selnoto.isDemoMode() ? (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? -subTotal : subTotal): 0),
                    amountLength, width, false));
                if (!cashDiscount && payment.getSurcharge() != 0) {
                    p.writeLine(os, formatLabelAndAmount(p, Payment.getSurchargeLabel(store, bundle),
                            Formatter.formatAmount(!Selnoto.isDemoMode() ? (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? -payment.getSurcharge() : payment.getSurcharge()) : 0),
                            amountLength, width, false));
                }
                if(payment.getGratuity() != 0) {
                    p.writeLine(os, formatLabelAndAmount(p, tipLabel,
                        Formatter.formatAmount(!Selnoto.isDemoMode() ? (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? -payment.getGratuity() : payment.getGratuity()) : 0),
                        amountLength, width, false));
                }
                // Because && binds tighter than ||, tip and total lines print either when the tip
                // line applies (not hidden globally, allowed for the payment type, and the payment
                // balance is absent or non-zero) or whenever the payment has a tip.
                if(!hideTipOnReceipt && !store.noTipLine(payment.getType()) && (payment.getBalance() == null || payment.getBalance() != 0) || payment.getTip() != 0) {

                    p.writeLine(os, formatLabelAndAmount(p, bundle.getString("TIP"),
                        Formatter.formatAmount(!Selnoto.isDemoMode() ? (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? -payment.getTip() : payment.getTip()) : 0),
                        amountLength, width, false));
                    
                    bundle.getString("TOTAL");
                    p.writeLine(os, formatLabelAndAmount(p, bundle.getString("TOTAL"),
                        Formatter.formatAmount(!Selnoto.isDemoMode() ? (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? -payment.getTotal() : payment.getTotal()) : 0),
                        amountLength, width, false));
                    p.writeLine(os);
                    // isTipAdjusted makes the summary below show TIP and TOTAL lines even when the
                    // tips add up to zero.
                    isTipAdjusted = true;                 
                } 
                
                // Refund totals are accumulated with negative signs so the summary matches the
                // negated lines above.
                if(!payment.isVoid()) {
                    if(customerOrder.getType() == CustomerOrder.TYPE_REFUND) {
                        totalSubTotal -= payment.getSubTotal();
                        totalSurcharge -= payment.getSurcharge();
                        totalGratuity -= payment.getGratuity();
                        totalTip -= payment.getTip();
                        totalAmount -= payment.getTotal();
                    } else {
                        totalSubTotal += payment.getSubTotal();
                        totalSurcharge += payment.getSurcharge();
                        totalGratuity += payment.getGratuity();
                        totalTip += payment.getTip();
                        totalAmount += payment.getTotal();
                    }
                }
            }
            
            //SUMMARY
            if(customerOrder.getPaymentCount() > 1) {
                // The summary appears only when there is more than one payment, since a single
                // payment's lines already show the same figures.
                p.escape(os, 'a', 1); // Center
                p.writeLine(os, bundle.getString("GRAND_TOTALS").toUpperCase());
                p.writeLine(os);
                p.escape(os, 'a', 0); // Back to Left Justify

                p.writeLine(os, formatLabelAndAmount(p, bundle.getString("AMOUNT"),
                    Formatter.formatAmount(!Selnoto.isDemoMode() ? (totalSubTotal + (cashDiscount ? totalSurcharge : 0)) : 0),
                    amountLength, width, false));

                if (!cashDiscount && totalSurcharge != 0) {
                    p.writeLine(os, formatLabelAndAmount(p, Payment.getSurchargeLabel(store, bundle),
                            Formatter.formatAmount(!Selnoto.isDemoMode() ? totalSurcharge : 0),
                            amountLength, width, false));
                }
                
                if(totalGratuity != 0) {
                    p.writeLine(os, formatLabelAndAmount(p, tipLabel,
                        Formatter.formatAmount(!Selnoto.isDemoMode() ? totalGratuity : 0),
                        amountLength, width, false));
                }
                    
                if(isTipAdjusted || totalTip != 0) {
                    p.writeLine(os, formatLabelAndAmount(p, bundle.getString("TIP"),
                        Formatter.formatAmount(!Selnoto.isDemoMode() ? totalTip : 0),
                        amountLength, width, false));

                    p.writeLine(os, formatLabelAndAmount(p, bundle.getString("TOTAL"),
                        Formatter.formatAmount(!Selnoto.isDemoMode() ? totalAmount : 0),
                        amountLength, width, false));  
                   p.writeLine(os);
                }
            }
        }
    }
    
    /**
     * Prints a slip for one payment, as merchant or customer copy. Cash payments get order details
     * and totals followed by tendered, applied and change; other payments get amount, surcharge,
     * gratuity and tip rows, with blank tip and total lines when a tip may still be added, then
     * signature, balance, disclaimers, loyalty and the copy label. Under dual pricing a cloned
     * order is made and switched, and the outer finally releases it after the inner finally has
     * fed and flushed the paper.
     */
    public static void printPayment(com.selnoto.device.Printer p, OutputStream os, Store store, Payment payment, int width, int printFooterFeedLines, boolean merchant, boolean printRePrint) {
        CustomerOrder customerOrder = null;
        CustomerOrder original = null;
        boolean dualPrice = Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE");
        customerOrder = (CustomerOrder)payment.getOrder();
           
        if(dualPrice) {
            original = Manager.getOrderManager().cloneOrder(customerOrder, true, true, true, true, true);
        }
        try {
            // The switched clone is printed in place of the order only when the order does not
            // allow closing; otherwise the clone is just released at the end.
            if(original != null && !customerOrder.allowClose(store)) {
                customerOrder = original;
            }
            String locale = store.getReceiptLocale();
            ResourceBundle bundle = ResourceBundle.getInstance(locale);
            boolean kiosk = Manager.getTerminal().isKiosk();
            // True when blank tip and total lines are printed
            boolean printTipLine = !store.noTipLine(payment.getType()) && !Configuration.getBooleanParam("HIDE_TIP_LINE") && !kiosk && (payment.getBalance() == null || payment.getBalance() != 0);
            // A gift payment with a PAYMENT_GIFT_TERMINAL_ID configured prints its card number or
            // last four digits like a credit card, while the signer's name and disclaimer lines
            // are left out.
            boolean printGiftCard = (payment.getType() == Payment.PAYMENT_GIFT) && store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0;
            boolean printSignatureCopy = Configuration.getBooleanParam(store, "PRINT_CUSTOMER_COPY_SIGNATURE_LINE") && !kiosk;
            boolean printPaymentCopy = Configuration.getBooleanParam(store, "PRINT_CUSTOMER_COPY_ORDER_DETAILS") && !kiosk;
            boolean bold = Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly();
            boolean cashDiscount = Configuration.getBooleanParam(store, "CASH_DISCOUNT_ENABLED");
            // The switch comes after the substitution above, but customerOrder refers to the same
            // clone object, so the printed amounts use the switched pricing.
            if(dualPrice && original != null) {
                original.switchPricing(store, true);
            }
            // The amount column width is taken after the pricing switch so it fits the total
            // actually printed.
            int amoutOfAmountLength = Formatter.formatAmount(customerOrder.getTotal()).length();
            try {
                // The logo prints only on the customer copy.
                printHeader(p, os, store, true, !merchant, width);
                if(printRePrint) {
                    p.escape(os, 'a', 1); // Center
                    p.escape(os, 'M', 0);
                    p.escape(os, 'E',  bold ? 0 : 1);
                    p.writeLine(os, bundle.getString("RECEIPT_REPRINT"));
                    p.writeLine(os);
                }
                if (payment.isVoid()) {
                    p.escape(os, 'a', 1); // Center
                    p.escape(os, 'M', 0);
                    p.escape(os, 'E',  bold ? 0 : 1);
                    p.writeLine(os, bundle.getString("RECEIPT_VOID"));
                }
                p.escape(os, 'E', 0);
                p.escape(os, 'a', 0); // Back to Left Justify

                if(customerOrder.getDriver() != null) {
                    p.writeLine(os, bundle.getString("DRIVER") + ": " +  ((User)customerOrder.getDriver()).getFirstName());
                }
                if(customerOrder.getName() != null && !customerOrder.getName().equals("")) {
                    p.writeLine(os, bundle.getString("ORDER_NAME") + ": " +  customerOrder.getName());
                }
                if(!customerOrder.isNew()) {
                    String temp = Formatter.trunc(bundle.getString("ORDER_ID") + ": " + customerOrder.getId(), width);
                    if(customerOrder.getServer() != null) {
                        // Order id and server share one line when both fit, the 4 extra characters
                        // covering the colon and separating spaces; otherwise the id line prints
                        // first and the server moves to its own line.
                        if(temp.length() + bundle.getString("SERVER").length() + customerOrder.getServer().getFirstName().length() + 4 > width) {
                            p.writeLine(os, temp);
                            temp = Formatter.trunc(bundle.getString("SERVER") + ": " + customerOrder.getServer().getFirstName(), width);
                        } else {
                            temp += " " + Formatter.lpad(bundle.getString("SERVER") + ": " + customerOrder.getServer().getFirstName(), ' ', width - temp.length() - 1);
                        }
                    }
                    p.writeLine(os, temp);
                } else if(customerOrder.getServer() != null) {
                    p.writeLine(os, bundle.getString("SERVER") + ": " + customerOrder.getServer().getFirstName());
                }
                if (customerOrder.getExtOrderId() != null && customerOrder.getExtOrderId().length() > 0) {
                    p.writeLine(os, (store.getParam("RECEIPT_SEQ_NO_LABEL") == null ? "" : store.getParam("RECEIPT_SEQ_NO_LABEL") + ": ") + customerOrder.getExtOrderId());
                }
                if (payment.getApproval() != null && !payment.getApproval().equals("")) {
                    String temp = bundle.getString("APPROVAL") + ": " + payment.getApproval();
                    p.writeLine(os, temp + " " + Formatter.lpad(com.selnoto.CustomerOrder.getLabel(customerOrder.getType(), locale), ' ', width - temp.length() - 1));
                }
                String cardLabel;
                // Non-credit payments, and credit payments without a card type, are labelled by
                // payment type; credit payments with a card type are labelled by card type.
                if(payment.getType() != Payment.PAYMENT_CREDIT && payment.getType() != Payment.PAYMENT_EXT_CREDIT && payment.getType() != Payment.PAYMENT_ONLINE_CREDIT) {
                    cardLabel = Payment.getLabel(store, payment.getType(), locale);
                } else if(payment.getCardType() == 0) {
                    cardLabel = Payment.getLabel(store, payment.getType(), locale);
                } else {
                    int payType = payment.getCardType();
                    if(payment.getType() == Payment.PAYMENT_CREDIT && store.getParam("PAYMENT_CREDIT_CLASSNAME") != null && (
                            store.getParam("PAYMENT_CREDIT_CLASSNAME").equals("com.selnoto.host.paymentech.PaymentHandler") || 
                            store.getParam("PAYMENT_CREDIT_CLASSNAME").equals("com.torberix.host.paymentech.PaymentHandler")
                            )) {
                        // For either of the two listed credit handler classes one card type code
                        // is printed with the label of another, and non-refund slips get the
                        // 'SALE: ' prefix.
                        if(payType == 6) {
                            payType = 5;
                        }
                        cardLabel = (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "" : "SALE: ") + Payment.getCardTypeLabel(payType);
                    } else {
                        cardLabel = Payment.getCardTypeLabel(payType);
                    }
                }
                // The card label always ends with a currency code in parentheses, the payment's
                // foreign currency when set and the store's otherwise; a reference number is
                // right-aligned on the same line when present.
                cardLabel = bundle.getString("CARD") + ": " + cardLabel.toUpperCase() + " (" +(payment.getForeignCurrencyCode() == null ? store.getCurrencyCode() : payment.getForeignCurrencyCode()) +  ")";
                p.writeLine(os, payment.getReferenceNumber() == null || payment.getReferenceNumber().equals("") ? cardLabel : cardLabel + 
                        " " + Formatter.lpad(bundle.getString("REF_HASHTAG") + ": " + payment.getReferenceNumber(), ' ', width - cardLabel.length() - 1));
                // Other payment types show only a bill payment's customer name; credit and
                // card-style gift payments print a masked number containing '*' in full, else the
                // last four digits, each followed by the entry mode label.
                if(payment.getType() != Payment.PAYMENT_CREDIT && payment.getType() != Payment.PAYMENT_EXT_CREDIT && !printGiftCard) {
                    if(payment.getType() == Payment.PAYMENT_BILL && payment.getName() != null && !payment.getName().equals("")) {
                        p.writeLine(os, bundle.getString("CUSTOMER") + ": " + payment.getName());
                    }
                } else if(payment.getNumber() != null && payment.getNumber().contains("*")) {
                    p.writeLine(os, bundle.getString("NUMBER") + ": " + payment.getNumber() + " (" + Payment.getCardEntryModeLabel(payment.getCardEntryMode()) + ")");
                } else if(payment.getLast4Digits() != null && !payment.getLast4Digits().equals("")) {
                    p.writeLine(os, bundle.getString("LAST_4_DIGITS") + ": " + payment.getLast4Digits() + " (" + Payment.getCardEntryModeLabel(payment.getCardEntryMode()) + ")");
                }
                String emvApplab = payment.getValue("emvApplab");
                String emvAid = payment.getValue("emvAid");
                String emvTc = payment.getValue("emvTc");
                
                if(emvApplab != null ) {
                    // 11 is the length of 'APP LABEL: ', so a label that would not fit beside it
                    // moves to the next line.
                    if(emvApplab.length() > width - 11) {
                        p.writeLine(os, "APP LABEL: ");
                        p.writeLine(os, emvApplab);
                    } else {
                        p.writeLine(os, "APP LABEL: " + emvApplab);
                    }
                }
                if(emvAid != null) {
                    p.writeLine(os, "AID: " + emvAid);
                }
                if(emvTc != null) {
                    p.writeLine(os, "TC: " + emvTc);
                }
                
                // The tax line appears only for credit-type payments that are not voided.
                if(!payment.isVoid() && (payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT || payment.getType() == Payment.PAYMENT_ONLINE_CREDIT)) {
                    p.writeLine(os, bundle.getString("TAX") + ": " + Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getTax() : 0));
                }
                // The payment barcode needs both MODULE_BAR_CODE and PAYMENT_PRINT_BAR_CODE and
                // prints only when the printer is an EpsonT88.
                if(Configuration.getBooleanParam(store, "MODULE_BAR_CODE") && Configuration.getBooleanParam(store, "PAYMENT_PRINT_BAR_CODE") && p instanceof EpsonT88) {
                    printCode128BarCode(p, os, customerOrder.getBarCode(), width < 42 ? 400 : 500, 50);
                }
                p.writeLine(os);
                // A non-voided cash payment prints the order details and totals, the totals
                // computed against this payment.
                if(payment.getType() == Payment.PAYMENT_CASH && !payment.isVoid()) {
                    printOrderDetails(p, os, store, customerOrder, false, width);
                    p.writeLine(os);                
                    printOrderTotals(p, os, store, customerOrder, width, payment);
                    p.writeLine(os);
                    boolean largeFontSize;
                    int descWidth = width;
                    // On paper of 42 or more characters this block uses the '!' 32 mode and
                    // big-text layout, and descWidth halves to match what fits on a line.
                    if(width >= 42) {
                        p.escape(os, '!', 32);
                        descWidth = width / 2;
                        largeFontSize = true;
                    } else {
                        largeFontSize = false;
                    }
                    // Tendered is the applied total plus change in local currency; with a foreign
                    // currency it is the foreign amount tendered, labelled with the currency code.
                    if(payment.getForeignCurrencyCode() == null) {
                        p.writeLine(os, formatLabelAndAmount(p, bundle.getString("TENDERED"), 
                            Formatter.formatAmount(!Selnoto.isDemoMode() ? (payment.getForeignCurrencyCode() == null ? (payment.getTotal() + payment.getChange()) : payment.getForeignCurrencyTendered()) : 0),
                            amoutOfAmountLength, width, largeFontSize));
                    } else {
                        String tempAmount =  Formatter.formatAmount(!Selnoto.isDemoMode() ? (payment.getForeignCurrencyCode() == null ? (payment.getTotal() + payment.getChange()) : payment.getForeignCurrencyTendered()) : 0);  
                        String tempDesc = bundle.getString("TENDERED") + (payment.getForeignCurrencyCode() == null ? ":" : " (" + payment.getForeignCurrencyCode() + ")");
                        
                        // When the foreign-currency label, a space and the amount exceed
                        // descWidth, TENDERED prints on one line and the currency label with the
                        // amount on the next.
                        if (tempAmount.length() + tempDesc.length() + 1 > descWidth) {
                            p.writeLine(os, formatLabelAndAmount(p, bundle.getString("TENDERED"), 
                            "",
                            amoutOfAmountLength, width, largeFontSize));
                            p.writeLine(os, formatLabelAndAmount(p, (payment.getForeignCurrencyCode() == null ? ":" : " (" + payment.getForeignCurrencyCode() + ")"), 
                            tempAmount,
                            amoutOfAmountLength, width, largeFontSize));
                        } else {
                            p.writeLine(os, formatLabelAndAmount(p, tempDesc , 
                            tempAmount,
                            amoutOfAmountLength, width, largeFontSize));
                        }
                    }
                    p.writeLine(os, formatLabelAndAmount(p, bundle.getString("APPLIED").toUpperCase(),
                            Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getTotal() : 0),
                            amoutOfAmountLength, width, largeFontSize));
                    
                    p.writeLine(os, formatLabelAndAmount(p, bundle.getString("CHANGE_DUE"),
                            Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getChange() : 0),
                            amoutOfAmountLength, width, largeFontSize));
                } else {
                    
                    // Customer copies may repeat the order details and totals before the payment
                    // block, with the seat stored on the payment shown in the PAYMENT label when
                    // present; voided payments skip this.
                    if(!merchant) {
                        if(printPaymentCopy && !payment.isVoid()) {
                            String seat = payment.getValue("seat");
                            printOrderDetails(p, os, store, customerOrder, false, width);
                            p.writeLine(os);                
                            printOrderTotals(p, os, store, customerOrder, width, payment);
                            p.writeLine(os);
                            p.writeLine(os, bundle.getString("PAYMENT") + (seat == null || seat.isEmpty() ? "" : " (" + bundle.getString("SEAT") + ": " + seat + ")") + ": ");
                        }
                    }
                    
                    boolean largeFontSize;
                    boolean drawn = false;
                    
                    if(width >= 42) {
                        p.escape(os, '!', 32);
                        largeFontSize = true;
                    } else {
                        largeFontSize = false;
                    }                    
                    
                    // drawn records that an AMOUNT line was printed, which later decides whether a
                    // rule is drawn above TOTAL; the line prints whenever a separate surcharge, a
                    // gratuity, a tip or a blank tip line follows.
                    if((!cashDiscount && payment.getSurcharge() != 0) || payment.getGratuity() != 0 || payment.getTip() != 0 || printTipLine) {
                        drawn = true;
                        p.writeLine(os, formatLabelAndAmount(p, bundle.getString("AMOUNT"),
                            (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "-" : "") + 
                            Formatter.formatAmount(!Selnoto.isDemoMode() ? (payment.getSubTotal() + (cashDiscount ? payment.getSurcharge() : 0)): 0),
                            amoutOfAmountLength, width, largeFontSize));
                    }
                    if(!cashDiscount) {
                        if(payment.getSurcharge() != 0) {
                            p.writeLine(os, formatLabelAndAmount(p, Payment.getSurchargeLabel(store, bundle),
                                (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "-" : "") + Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getSurcharge() : 0),
                                amoutOfAmountLength, width, largeFontSize));
                        }
                    }
                    if(payment.getGratuity() != 0) {
                        p.writeLine(os, formatLabelAndAmount(p, Configuration.getGratuityLabel(store, bundle),
                            (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "-" : "") + Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getGratuity() : 0),
                            amoutOfAmountLength, width, largeFontSize));
                    }
                    // A rule and SUB_TOTAL (amount plus surcharge plus gratuity) follow when a
                    // separate surcharge or a gratuity was listed and the tip is already adjusted,
                    // or a blank tip line will follow on a non-refund slip.
                    if(((!cashDiscount && payment.getSurcharge() != 0) || payment.getGratuity() != 0)
                            && (payment.isTipAdjusted(store) || (printTipLine && !payment.isTipAdjusted(store) && customerOrder.getType() != CustomerOrder.TYPE_REFUND) || !drawn)) {
                        p.writeLine(os, formatLabelAndAmount(p, "", Formatter.lpad("", '_', getColumnWidth(amoutOfAmountLength, largeFontSize)), amoutOfAmountLength, width, largeFontSize));
                        p.writeLine(os, formatLabelAndAmount(p, bundle.getString("SUB_TOTAL"),
                            (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "-" : "") + Formatter.formatAmount(!Selnoto.isDemoMode() ? (payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity()) : 0),
                            amoutOfAmountLength, width, largeFontSize));
                    }
                    if(payment.getTip() != 0 || printTipLine) {
                       // With a gratuity on the payment and PRINT_ADDL_TIP_FOR_TIP_WHEN_GRATUITY
                       // set, the tip row is labelled ADDL_TIP.
                       String tip = payment.getGratuity() != 0 && Configuration.getBooleanParam(store, "PRINT_ADDL_TIP_FOR_TIP_WHEN_GRATUITY") ? bundle.getString("ADDL_TIP") : bundle.getString("TIP");
                        
                        // An adjusted tip shows its amount; otherwise non-refund slips get two
                        // blank lines and an underscored blank as wide as the amount column for a
                        // handwritten tip.
                        if(payment.isTipAdjusted(store)){
                            p.writeLine(os, formatLabelAndAmount(p, tip,
                                (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "-" : "") + Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getTip() : 0),
                                amoutOfAmountLength, width, largeFontSize));
                        } else {
                            if(customerOrder.getType() != CustomerOrder.TYPE_REFUND) {
                                p.writeLine(os);
                                p.writeLine(os);
                                p.writeLine(os, formatLabelAndAmount(p, tip, "" + (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "-" : "") + 
                                    Formatter.lpad("", '_', getColumnWidth(amoutOfAmountLength, largeFontSize)),
                                    amoutOfAmountLength, width, largeFontSize));
                            }
                        }
                    }
                    // Payment types that allow cash back and have change show tendered, applied
                    // and change instead of the total line.
                    if(store.allowCashBack(payment.getType()) && payment.getChange() != 0) {
                        p.writeLine(os);
                        p.writeLine(os, formatLabelAndAmount(p, bundle.getString("TENDERED"), (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "-" : "") + 
                                Formatter.formatAmount(!Selnoto.isDemoMode() ? (payment.getTotal() + payment.getChange()) : 0),
                                amoutOfAmountLength, width, largeFontSize));
                        p.writeLine(os, formatLabelAndAmount(p, bundle.getString("APPLIED"), (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "-" : "") +
                                Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getTotal() : 0),
                                amoutOfAmountLength, width, largeFontSize));
                        p.writeLine(os, formatLabelAndAmount(p, bundle.getString("CHANGE_DUE"), (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "-" : "") + 
                                Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getChange() : 0),
                                amoutOfAmountLength, width, largeFontSize));
                    } else {
                        // When a handwritten tip is expected the total is also left blank;
                        // otherwise the paid total prints, with a rule above only when amount rows
                        // were listed.
                        if(printTipLine && !payment.isTipAdjusted(store) && customerOrder.getType() != CustomerOrder.TYPE_REFUND) {
                            p.writeLine(os);
                            p.writeLine(os);
                            p.writeLine(os, formatLabelAndAmount(p, bundle.getString("TOTAL"),
                                    Formatter.lpad("", '_', getColumnWidth(amoutOfAmountLength, largeFontSize)),
                                    amoutOfAmountLength, width, largeFontSize));
                        } else {
                            // Only draw the line if amounts were listed above
                            if(drawn) {
                                p.writeLine(os, formatLabelAndAmount(p, "", Formatter.lpad("", '_', getColumnWidth(amoutOfAmountLength, largeFontSize)), amoutOfAmountLength, width, largeFontSize));
                            }
                            p.writeLine(os, formatLabelAndAmount(p, bundle.getString("TOTAL"),
                                    (customerOrder.getType() == CustomerOrder.TYPE_REFUND ? "-" : "") + Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getTotal() : 0),
                                    amoutOfAmountLength, width, largeFontSize));
                        }
                    }

                }           
                p.escape(os, '!', 0);
                // The signature block appears on the merchant copy, or on the customer copy with
                // PRINT_CUSTOMER_COPY_SIGNATURE_LINE, for payment types that requiresSignature
                // accepts; a captured signature image prints centred, otherwise a blank signature
                // line.
                if((merchant || printSignatureCopy) && requiresSignature(store, payment.getType())) {
                    if(payment.getCaptured() != null && payment.getCaptured().length > 0) {
                        p.escape(os, 'a', 1); // Center
                        p.printImage(os, payment.getCaptured(), payment.getMimeType());
                        p.escape(os, 'a', 0); // Left Justify
                    } else {
                        p.writeLine(os);
                        p.writeLine(os);
                        p.writeLine(os, Formatter.rpad(bundle.getString("SIGNATURE") + ": ", '_', width));
                    }
                    if(payment.getName() != null && payment.getName().length() > 0 && !printGiftCard) {
                        p.writeLine(os);
                        // The payer's name is indented 12 spaces so it sits under the signature.
                        p.writeLine(os, "            " + (payment.getName() == null ? "" : payment.getName()));
                    }
                    p.writeLine(os);
                    // The balance prints whenever the payment carries one, except for bill
                    // payments with PRINT_ORDER_HIDE_CUSTOMER_ACCOUNT_BALANCE; the else branch
                    // below prints it the same way when there is no signature block.
                    if(payment.getBalance() != null && (payment.getType() != Payment.PAYMENT_BILL || !Configuration.getBooleanParam(store, "PRINT_ORDER_HIDE_CUSTOMER_ACCOUNT_BALANCE"))) {
                        p.writeLine(os, bundle.getString("BALANCE") + ": " + Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getBalance().longValue() : 0));
                        p.writeLine(os);
                    }
                    Vector disclaimerLines = getDisclaimerLines(store, payment.getType());
                    if(disclaimerLines != null && !disclaimerLines.isEmpty() && !printGiftCard) {
                        p.writeLine(os);
                        p.escape(os, 'a', 1); // Center
                        for(int i = 0, max = disclaimerLines.size(); i < max; i++) {
                            p.writeLine(os, (String)disclaimerLines.elementAt(i));
                        }
                    }
                } else if(payment.getBalance() != null && (payment.getType() != Payment.PAYMENT_BILL || !Configuration.getBooleanParam(store, "PRINT_ORDER_HIDE_CUSTOMER_ACCOUNT_BALANCE"))) {
                    p.writeLine(os);
                    p.writeLine(os, bundle.getString("BALANCE") + ": " + Formatter.formatAmount(!Selnoto.isDemoMode() ? payment.getBalance().longValue() : 0));
                }
                if(!merchant && customerOrder.getCustomer() != null) {
                    if(Configuration.getBooleanParam(store, "MODULE_LOYALTY")) {
                        p.writeLine(os);
                        printCustomerLoyalty(p, os, store, customerOrder, (Customer)customerOrder.getCustomer(), width);
                        p.writeLine(os);
                    }
                }                 
                
                p.escape(os, '!', 0);
                p.escape(os, 'a', 1); // Center
                p.writeLine(os);
                p.writeLine(os);
                p.writeLine(os, merchant ? bundle.getString("RECEIPT_MERCHANT_COPY") : bundle.getString("RECEIPT_CUSTOMER_COPY"));
                // The tip guide follows only when a blank tip line was printed for a non-refund
                // payment.
                if(printTipLine && !payment.isTipAdjusted(store) && customerOrder.getType() != CustomerOrder.TYPE_REFUND) {
                    printTipGuide(p, os, store, customerOrder, payment, width);
                }
                if(payment.getType() == Payment.PAYMENT_CASH || Configuration.getBooleanParam(store, "PRINT_RECEIPT_FOOTER_ON_PAYMENT")) {
                    p.writeLine(os);
                    printCustomFooter(p, os, store);
                }
                // Gift payments append the host's response message when present, but only for the
                // one gift host value tested here.
                if(payment.getType() == Payment.PAYMENT_GIFT) {
                    String giftCardHost = store.getParam("PAYMENT_GIFT_HOST");
                    if(payment.getResponseMsg() != null && payment.getResponseMsg().length() > 0 && giftCardHost != null && giftCardHost.equals("MYSINGLELINK")) {
                        p.writeLine(os);
                        p.writeLine(os, payment.getResponseMsg());
                    }
                }
                p.writeLine(os);
                p.escape(os, 'd', printFooterFeedLines);
            } catch(IOException e) {
                Log.e(e);
            } finally {
                try {
                    p.paperFeed(os);
                    os.flush();
                } catch(IOException err) {
                    Log.e(err);
                }
            }
        } finally {
            // The clone is released after the inner finally has fed and flushed, so it stays valid
            // for the whole slip.
            if(original != null) {
                original.release();
            }
        }
    }
    
    /**
     * Prints a small item label on a separately connected printer described by printerOutline:
     * order name with the order type on the right, the item name with its charge on the right, the
     * unit price after '@', and the current time. An EpsonT88 instance writes the commands, the
     * finally block feeds to the next starting position and closes the connection, and any
     * exception, including a failed connect, is logged rather than thrown.
     */
    public static void printLabel(Store store, Printer printerOutline, com.selnoto.MainSelection ms) {
        String locale = store.getReceiptLocale();
        try {
            EpsonT88 p = new EpsonT88();
            SimpleDateFormat format = null;
            try {
                format = new SimpleDateFormat(Configuration.getDateFormat());
            } catch(Exception e) {
                format = new SimpleDateFormat();
            }
            OutputStream os = null;
            PrinterConnection pc = null;
            try {
                pc = new PrinterConnection();
                pc.connect(printerOutline.getConnType(), printerOutline.getConnURL());
                os = pc.getOutputStream();
                p.escape(os, '@'); // Reset
                p.escape(os, '@'); // Reset
                p.escape(os, 'a', 0); // Left
                CustomerOrder o = (CustomerOrder)ms.getOrder();
                String type = " " + CustomerOrder.getLabel(o.getType(), locale);
                // The order name is padded so the type label ends at the printer's characters per
                // line: with 32 characters and the 9-character ' Delivery', the name is padded to
                // 23.
                String name = Formatter.rpad(o.getName(), ' ', printerOutline.getCharsPerLine() - type.length()) + type;
                p.escape(os, 'M', 0);
                p.escape(os, '!', 128);
                p.writeLine(os, name);
                p.escape(os, '!', 0); // Reset
                p.writeLine(os);
                type = " " + ms.getNameIncludingMultiplierAndPrefix();
                // The item charge is right-aligned in whatever space the name leaves, and the unit
                // price follows on its own line.
                type += Formatter.lpad(Formatter.formatAmount(ms.getCharge()), ' ', printerOutline.getCharsPerLine() - type.length());
                p.writeLine(os, type);
                p.writeLine(os, " @" + Formatter.formatAmount(ms.getPrice())); 
                p.writeLine(os);
                name = " " + format.format(new Date());
                p.writeLine(os, Formatter.rpad(name, ' ', printerOutline.getCharsPerLine()));
            } finally {
                p.paperFeedToNextStartingPosition(os);
                if(pc != null) {
                    pc.close();
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }    
    
   
    /**
     * Prints a petty cash or interim deposit slip: header without logo, a banner naming which of
     * the two it is, then user, cash drawer, amount, type and note. Labels come from the
     * application bundle, not the store's receipt locale; errors are logged and the paper is fed
     * and flushed in every case.
     */
    public static void printPettyCash(com.selnoto.device.Printer p, OutputStream os, Store store, CashInOutPettyCash cashInOut, int width, int printFooterFeedLines) {
        ResourceBundle bundle = Selnoto.getResourceBundle();
        try {
            printHeader(p, os, store, true, false, width);
            p.escape(os, 'E', 0);
            p.escape(os, 'a', 1);  // Center
            p.writeLine(os, "***** " + bundle.getString(cashInOut.isInterimDeposit() ? "INTERIM_DEPOSIT" : "PETTY_CASH") + " *****");
            p.writeLine(os);
            p.escape(os, 'a', 0);  // Left Align

            p.writeLine(os);
            if(cashInOut.getUser() != null) {
                p.writeLine(os, bundle.getString("SERVER") + ": " + cashInOut.getUser().getName());
            }
            if(cashInOut.getCashDrawer() != null) {
                p.writeLine(os, bundle.getString("CASH_DRAWER") + ": " + cashInOut.getCashDrawer().getName());
            }
            p.writeLine(os, bundle.getString("AMOUNT") + ": " + Formatter.formatAmount(cashInOut.getAmount()));
            
            if(cashInOut.getType() != null && cashInOut.getType().length() != 0) {
                p.writeLine(os, bundle.getString("TYPE") + ": " + cashInOut.getType()); 
            }
            String note = bundle.getString("NOTE") + ": ";
            // The note moves under its label when label and note together exceed width.
            if(note.length() + cashInOut.getNote().length() > width) {
                p.writeLine(os, note);
                p.writeLine(os, cashInOut.getNote());                
            } else {
                p.writeLine(os, note + cashInOut.getNote());
            }

            p.writeLine(os);
            p.escape(os, 'd', printFooterFeedLines);
        } catch(IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(os);
                os.flush();
            } catch(IOException err) {
                Log.e(err);
            }
        }        
    }

    /**
     * Prints a prepared report with the store header, exactly like the next overload with
     * printHeader true.
     */
    public static void print(com.selnoto.device.Printer p, OutputStream os, Store store, ArrayList<String> report, int width, int printFooterFeedLines) throws IOException {
        print(p, os, store, report, width, printFooterFeedLines, true);
    }

    /**
     * Unlike the order receipts, IOExceptions from writing the report reach the caller; only a
     * failure of the final feed and flush is logged.
     */
    public static void print(com.selnoto.device.Printer p, OutputStream os, Store store, ArrayList<String> report, int width, int printFooterFeedLines, boolean printHeader) throws IOException {
        try {
            if(printHeader) {
                printHeader(p, os, store, true, false, width);
            }
            print(p, os, report, width);
            p.escape(os, 'd', printFooterFeedLines);
        } finally {
            try {
                p.paperFeed(os);
                os.flush();
            } catch(IOException err) {
                Log.e(err);
            }
        }
    }

    /**
     * last tracks whether the smaller 'M' 1 font is selected, so the escape is sent only on a
     * switch. Lines short, long, long, short send 'M' 1 before the first long line and 'M' 0
     * before the last short one; a report ending on a long line leaves the smaller font selected.
     */
    public static void print(com.selnoto.device.Printer p, OutputStream os, ArrayList<String> report, int width) throws IOException {
        int last = 0;
        for(String line : report) {
            // Lines wider than the paper are printed in the smaller font
            if (line.length() > width) {
                if(last == 0) {
                    last = 1;
                    p.escape(os, 'M', 1);
                }
            } else if (last == 1) {
                last = 0;
                p.escape(os, 'M', 0);
            }
            p.writeLine(os, line);
        } 
    }
    
    /**
     * Prints suggested tips for up to three configured percentages. With no payment the base is
     * the order subtotal, plus comp and discount totals unless tips are figured before them, plus
     * tax when tips are after tax; with a payment it is the payment subtotal, minus its comp and
     * discount share when tips come before them, minus its tax unless tips come after tax. Nothing
     * prints when PRINT_TIP_GUIDE is off, a gratuity is suggested, or the base is zero or
     * negative.
     */
    protected static void printTipGuide(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrder customerOrder, Payment payment, int width) throws IOException {
        ResourceBundle bundle = ResourceBundle.getInstance(store.getReceiptLocale());
        boolean printTipGuide = Configuration.getBooleanParam(store, "PRINT_TIP_GUIDE");
        long amount;
        
        if(payment == null) {
            amount = customerOrder.getSubTotal() + 
                (customerOrder.isTipAndGratuityBeforeCompAndDisc() ? 0 : customerOrder.getCompTotal() + customerOrder.getDiscountTotal()) +
                (customerOrder.isTipAndGratuityAfterTax() ? customerOrder.getTax() : 0);
        } else {
            amount = payment.getSubTotal() - (customerOrder.isTipAndGratuityBeforeCompAndDisc() ? payment.getCompAndDiscountAmount() : 0) - (customerOrder.isTipAndGratuityAfterTax() ? 0 : payment.getTax());
        }

        if(!printTipGuide || customerOrder.getGratuitySuggested() != 0 || amount <= 0) {
            return;
        }
        
        String tip1 = store.getParam("PAYMENT_TIP_PERCENTAGE_1");
        String tip2 = store.getParam("PAYMENT_TIP_PERCENTAGE_2");
        String tip3 = store.getParam("PAYMENT_TIP_PERCENTAGE_3");
        String title = (store.getParam("PRINT_TIP_GUIDE_TITLE") == null || store.getParam("PRINT_TIP_GUIDE_TITLE").length() == 0 ? bundle.getString("TIP_GUIDE") : store.getParam("PRINT_TIP_GUIDE_TITLE")); 
        // PRINT_TIP_GUIDE_MODE is passed straight to the '!' escape and its 0x20 bit picks the
        // layout; it and the PAYMENT_TIP_PERCENTAGE_n values must be plain integers, since
        // parseInt and parseLong throw NumberFormatException out of the method otherwise. Empty or
        // missing percentages count as 0 and are skipped.
        int mode = (store.getParam("PRINT_TIP_GUIDE_MODE") == null ? 0 : Integer.parseInt(store.getParam("PRINT_TIP_GUIDE_MODE")));
        boolean bold = Configuration.getBooleanParam(store, "PRINT_TIP_GUIDE_BOLD");
        long p1 = tip1 == null || tip1.length() == 0 ? 0 : Long.parseLong(tip1);
        long p2 = tip2 == null || tip2.length() == 0 ? 0 : Long.parseLong(tip2);
        long p3 = tip3 == null || tip3.length() == 0 ? 0 : Long.parseLong(tip3);

        String temp = "";
        p.writeLine(os);
        p.escape(os, '!', mode);
        if(bold) {
            p.escape(os, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);
        }
        p.escape(os, 'a', 1);
        p.writeLine(os, title);
        p.writeLine(os);
        p.escape(os, 'a', 0);
        // In double width mode (0x20) each percentage gets its own line
        if(p1 > 0) {
            temp = p1 + "%: ";  
            long percentage1Amount;
            if(Selnoto.isDemoMode()) {
                percentage1Amount = 0;
            } else {
                // Each tip is percentage times base over 100, rounded: 18 percent of 2575 gives
                // 46350 / 100 = 463.5, which rounds to 464.
                double d = p1 * amount;
                percentage1Amount = Math.round(d / 100.0);
            }
            
            temp += Formatter.formatAmount(percentage1Amount) + "   ";
            if ((mode & 0x20) != 0) {
                p.writeLine(os, temp);
                temp = "";
            }
        }
        if(p2 > 0) {
            temp += p2 + "%: ";
            long percentage2Amount;
            if(Selnoto.isDemoMode()) {
                percentage2Amount = 0;
            } else {
                double d = amount * p2;
                percentage2Amount = Math.round(d / 100.0);
            }
            temp += Formatter.formatAmount(percentage2Amount) + "   ";
            if ((mode & 0x20) != 0) {
                p.writeLine(os, temp);
                temp = "";
            }
        }
        if(p3 > 0) {
            temp += p3 + "%: ";
            long percentage3Amount;
            if(Selnoto.isDemoMode()) {
                percentage3Amount = 0;
            } else {
                double d = amount * p3;
                percentage3Amount = Math.round(d / 100.0);
            }
            temp += Formatter.formatAmount(percentage3Amount) + "   ";
            if ((mode & 0x20) != 0) {
                p.writeLine(os, temp);
                temp = "";
            }
        }
        // Without the 0x20 bit the entries were gathered in temp and print together on one line,
        // each followed by three spaces.
        if ((mode & 0x20) == 0) {
            p.writeLine(os, temp);
        }
        
        p.writeLine(os);
        // Print mode and bold are set back so the rest of the slip prints normally.
        p.escape(os, '!', 0); // Normal text
        if(bold) {
            p.escape(os, 'E', 0);
        }
    }    
    
     /**
      * Prints how the remaining balance divides for each requested number of payments, one line
      * per count in ascending order because the set is a TreeSet. It prints nothing for a null or
      * empty set or when no positive balance is due. The configured mode and bold apply to the
      * title, but the mode is reset to 0 right after it, so the split lines print in normal size.
      */
     protected static void printSplitGuide(com.selnoto.device.Printer p, OutputStream os, Store store, CustomerOrder customerOrder, TreeSet<Integer> numberOfPayments, int width) throws IOException {
        ResourceBundle bundle = ResourceBundle.getInstance(store.getReceiptLocale());
        String temp = "";
        long amount;
        if(numberOfPayments == null || numberOfPayments.isEmpty()) {
            return;
        }
        
        amount = customerOrder.getBalanceDue();
        
        if (amount > 0) {
            String title = (store.getParam("PRINT_SPLIT_GUIDE_TITLE") == null || store.getParam("PRINT_SPLIT_GUIDE_TITLE").length() == 0 ? bundle.getString("SPLIT_GUIDE") : store.getParam("PRINT_SPLIT_GUIDE_TITLE"));
            String sss = store.getParam("PRINT_SPLIT_GUIDE_MODE");
            // A PRINT_SPLIT_GUIDE_MODE value that is not a plain integer throws
            // NumberFormatException out of the method.
            int mode = (sss == null ? 0 : Integer.parseInt(store.getParam("PRINT_SPLIT_GUIDE_MODE")));
            boolean bold = Configuration.getBooleanParam(store, "PRINT_SPLIT_GUIDE_BOLD");

            p.writeLine(os);
            p.escape(os, '!', mode);
            if(bold) {
                p.escape(os, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);
            }
            p.escape(os, 'a', 1);
            p.writeLine(os, title);
            p.writeLine(os);
            p.escape(os, 'a', 0);
            p.escape(os, '!', 0);

            for (Integer count : numberOfPayments) {
                temp = getSplits(bundle, amount, count);
                p.writeLine(os, temp);
            }

            p.writeLine(os);
            p.escape(os, '!', 0); // Normal text
            if(bold) {
                p.escape(os, 'E', 0);
            }
        }
    }    
    
    /**
     * Divides amount into split whole parts that differ by at most one unit and counts equal
     * parts: each step divides what remains by the number of parts left, so larger parts come
     * last. Example: 1000 into 3 gives 333, 333 and 334, printed as 3, the PAYMENTS label, then '2
     * x' and '1 x' before the formatted amounts, ascending. A split of 0 leaves the table empty
     * and prints only the prefix.
     */
    public static String getSplits(ResourceBundle bundle, long amount, int split) {
        long remain = amount;
        StringBuilder builder = new StringBuilder();
        TreeMap<Long, Integer> table = new TreeMap<>();

        for(int i = split; i > 0; i--) {
            long temp = remain / i;
            Integer count = table.get(temp);
            if(count == null) {
                count = 1;
            } else {
                count++;
            }

            table.put(temp, count);
            remain -= temp;
        }

        builder.append(split);
        builder.append(" ");
        builder.append(bundle.getString("PAYMENTS"));
        builder.append(": ");
        for(Map.Entry<Long, Integer> iter : table.entrySet()) {
            builder.append(iter.getValue());
            builder.append(" x ");
            builder.append(Formatter.formatAmount(iter.getKey()));            
            if(table.lastKey() != iter.getKey()) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    
    /**
     * Prints a clock-in slip: header without time line or logo, the CLOCK_IN title, the user's
     * name, the job title when a role is set, and the clock-in time, with labels padded to a
     * common width so the values line up.
     */
    public static void printClockIn(com.selnoto.device.Printer p, OutputStream os, Store store, Attendance attendance, 
            Date clockIn, int printFooterFeedLines, int width) {
        ResourceBundle bundle = Selnoto.getResourceBundle();
        String roleLabel = bundle.getString("JOB_TITLE") + ": ";
        String clockInLabel = bundle.getString("CLOCK_IN") + ": ";
        // labelWidth starts as the longer of the two labels, so the role name and the time begin
        // in the same column.
        int labelWidth = Math.max(roleLabel.length(), clockInLabel.length());
        SimpleDateFormat format;
        try {
            format = new SimpleDateFormat(Configuration.getDateFormat());
        } catch(Exception e) {
            format = new SimpleDateFormat();
        }
        try {
            printHeader(p, os, store, false, false, width);
            p.writeLine(os, bundle.getString("CLOCK_IN"));
            p.writeLine(os, attendance.getUser().getName());
            if(attendance.getRole() != null) {
                labelWidth = Math.max(labelWidth, roleLabel.length());
                roleLabel = Formatter.rpad(roleLabel, ' ', labelWidth);
                roleLabel += attendance.getRole().getName();
            }
            clockInLabel = Formatter.rpad(clockInLabel, ' ', labelWidth);
            clockInLabel += format.format(clockIn);
            int max;
            // max pads the printed lines to the same length; without a role only the clock-in line
            // prints.
            if(attendance.getRole() != null) {
                max = Math.max(roleLabel.length(), clockInLabel.length());
                p.writeLine(os, Formatter.rpad(roleLabel, ' ', max));
            } else {
                max = Math.max(labelWidth, clockInLabel.length());
            }
            p.writeLine(os, Formatter.rpad(clockInLabel, ' ', max));
            p.writeLine(os);
            p.escape(os, 'd', printFooterFeedLines);
        } catch(IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(os);
                os.flush();
            } catch(IOException err) {
                Log.e(err);
            }
        }        
    }   
    
    /**
     * Prints a clock-out slip with clock-in and clock-out times, regular, overtime and extra
     * overtime hours for the shift, optional net sales with warnings, tip figures and pay-period
     * running totals. Hours are kept as integers in hundredths and formatted with the HOUR_FORMAT
     * parameter; a regular-hours limit of -1 prints N/A for overtime and totals. Errors are logged
     * and the paper is fed and flushed in every case.
     */
    public static void printClockOut(com.selnoto.device.Printer p, OutputStream os, Store store, Attendance attendance, long sales,
            int printFooterFeedLines, int width) {
        ResourceBundle bundle = Selnoto.getResourceBundle();
        boolean ignoreBreaks = Configuration.getBooleanParam(store, "CLOCK_IN_OUT_IGNORE_BREAKS");
        String roleLabel = bundle.getString("JOB_TITLE") + ": ";
        String clockInLabel = bundle.getString("CLOCK_IN") + ": ";
        String clockOutLabel = bundle.getString("CLOCK_OUT") + ": ";
        int labelWidth = Math.max(clockInLabel.length(), clockOutLabel.length());
        int totalBreaks = attendance.getBreaksTotal();
        // Shift length in milliseconds divided by 36,000 gives hundredths of an hour, so an 8-hour
        // shift of 28,800,000 ms becomes 800; break totals are subtracted unless
        // CLOCK_IN_OUT_IGNORE_BREAKS is set.
        double d = attendance.getFinalEnd().getTime() - attendance.getFinalStart().getTime();
        // Hours in hundredths
        int hours = (int) Math.round(d / (3600 * 10.0)) - (ignoreBreaks ? 0 : totalBreaks);
        int regularHours = attendance.getHours(attendance.getRunningTotalHours(), 
                attendance.getRunningTotalHours2(), hours);
        int overtime = attendance.getOvertimeHours(attendance.getRunningTotalHours(), 
                attendance.getRunningTotalHours2(), hours);
        // regularOvertime is whatever part of the shift the Attendance methods count as neither
        // regular nor overtime, printed as extra overtime.
        int regularOvertime = hours - regularHours - overtime;
        // Pay-period totals add this shift to the earlier running total split at
        // getRegularHours(): an earlier 3500 under a 4000 limit adds 3500 to regular and nothing
        // to overtime, while an earlier 4200 adds 4000 and 200. The second limit is ignored when
        // it is -1.
        int runningTotalHours = regularHours +
                (attendance.getRunningTotalHours() <= attendance.getRegularHours() ? attendance.getRunningTotalHours() : attendance.getRegularHours());
        int runningTotalOvertime = overtime +
                (attendance.getRunningTotalHours() > attendance.getRegularHours() ? attendance.getRunningTotalHours() - attendance.getRegularHours() : 0);
        int runningTotalRegularOvertime = regularOvertime +
                (attendance.getRegularHours2() != -1  && attendance.getRunningTotalHours2() > attendance.getRegularHours2() ? attendance.getRunningTotalHours2() - attendance.getRegularHours2() : 0);
        // A missing HOUR_FORMAT becomes an empty string before it reaches DateUtils.formatHours.
        String hourFormat = store.getParam("HOUR_FORMAT") == null ? "" : store.getParam("HOUR_FORMAT");
        SimpleDateFormat format;
        try {
            format = new SimpleDateFormat(Configuration.getDateFormat());
        } catch(Exception e) {
            format = new SimpleDateFormat();
        }
        try {
            printHeader(p, os, store, false, false, width);
            p.writeLine(os, bundle.getString("CLOCK_OUT"));
            p.writeLine(os, attendance.getUser().getName());
            if(attendance.getRole() != null) {
                labelWidth = Math.max(labelWidth, roleLabel.length());
                roleLabel = Formatter.rpad(roleLabel, ' ', labelWidth);
                roleLabel += attendance.getRole().getName();
            }
            clockInLabel = Formatter.rpad(clockInLabel, ' ', labelWidth);
            clockInLabel += format.format(attendance.getFinalStart());
            clockOutLabel = Formatter.rpad(clockOutLabel, ' ', labelWidth);
            clockOutLabel += format.format(attendance.getFinalEnd());
            
            int max;
            
            if(attendance.getRole() != null) {
                max = Math.max(roleLabel.length(),
                        Math.max(clockInLabel.length(), clockOutLabel.length()));
                p.writeLine(os, Formatter.rpad(roleLabel, ' ', max));
            } else {
                max = Math.max(clockInLabel.length(), clockOutLabel.length());
            }
            clockInLabel = Formatter.rpad(clockInLabel, ' ', max);
            clockOutLabel = Formatter.rpad(clockOutLabel, ' ', max);
            p.writeLine(os, clockInLabel);
            p.writeLine(os, clockOutLabel);
            p.writeLine(os);
            String hoursLabel = bundle.getString("HOURS") + ": ";
            // Labels are padded to 30 characters and values to 8, giving a 38-character two-column
            // layout.
            p.writeLine(os, Formatter.rpad(hoursLabel, ' ', 30) + 
                    Formatter.lpad(DateUtils.formatHours(hourFormat, regularHours), ' ', 8));
            if(overtime != 0) {
                // Overtime prints only when non-zero, and as N/A when the regular-hours limit is
                // -1.
                p.writeLine(os, Formatter.rpad(bundle.getString("OVERTIME_HOURS") + ": ", ' ', 30) + 
                        Formatter.lpad(attendance.getRegularHours() == -1 ? "N/A" : DateUtils.formatHours(hourFormat, overtime), ' ', 8));
            }
            if(regularOvertime != 0 && attendance.getRegularHours() != -1) {
                p.writeLine(os, Formatter.rpad(bundle.getString("EXTRA_OVERTIME_HOURS") + ": ", ' ', 30) + 
                        Formatter.lpad(DateUtils.formatHours(hourFormat, regularOvertime), ' ', 8));
            }
            
            // Boolean.parseBoolean treats only 'true' in any letter case as on, so a missing
            // parameter turns the net sales line off. When the store is closed, or the user
            // clocked in before the current store opening, a boxed warning follows the figure.
            if(Boolean.parseBoolean(store.getParam("NET_SALES_ON_CLOCK_OUT_RECEIPT"))) {
                p.writeLine(os, Formatter.rpad("NET SALES: ", ' ', 20) + Formatter.formatAmount(sales));                
                if (!store.isOpen()) {
                    p.writeLine(os);
                    p.writeLine(os, "****************************************");
                    p.writeLine(os, "* NET SALES OF PREVIOUS OPEN/CLOSE ARE *");
                    p.writeLine(os, "************* NOT INCLUDE **************");
                    p.writeLine(os, "****************************************");
                    p.writeLine(os);
                } else if (attendance.getFinalStart().getTime() < store.getOpenedOn().getTime()) {
                    p.writeLine(os);
                    p.writeLine(os, "****************************************");
                    p.writeLine(os, "* NET SALES MAY NOT INCLUDE ALL ORDERS *");
                    p.writeLine(os, "**** USER CLOCKED IN BEFORE CURRENT ****");
                    p.writeLine(os, "************* STORE OPEN ***************");
                    p.writeLine(os, "****************************************");
                    p.writeLine(os);
                }
            }
            
            // Cash tips, non-cash tips and tip-out print unless CLOCK_OUT_RECEIPT_HIDE_TIP_INFO is
            // set.
            if(!Configuration.getBooleanParam(store, "CLOCK_OUT_RECEIPT_HIDE_TIP_INFO")) {
                p.writeLine(os);
                p.writeLine(os, Formatter.rpad(bundle.getString("CASH_TIPS") + ": ", ' ', 30) + 
                        Formatter.lpad(Formatter.formatAmount(attendance.getCashTips()), ' ', 8));            
                p.writeLine(os, Formatter.rpad(bundle.getString("NON_CASH_TIPS") + ": ", ' ', 30) + 
                        Formatter.lpad(Formatter.formatAmount(attendance.getNonCashTips()), ' ', 8));
                p.writeLine(os, Formatter.rpad(bundle.getString("TIP_OUT") + ": ", ' ', 30) + 
                        Formatter.lpad(Formatter.formatAmount(attendance.getTipOut()), ' ', 8));
            }
            
            // Running totals print only when the attendance has a pay period start, and overtime
            // totals only when positive.
            if (attendance.getPayPeriodStart() != null) {
                p.writeLine(os);
                p.writeLine(os, bundle.getString("SINCE") + " " + format.format(attendance.getPayPeriodStart()));
                p.writeLine(os);
                p.writeLine(os, Formatter.rpad(bundle.getString("TOTAL_HOURS") + ": ", ' ', 30) + 
                        Formatter.lpad(attendance.getRegularHours() == -1 ? "N/A" : DateUtils.formatHours(hourFormat, runningTotalHours), ' ', 8));
                if(runningTotalOvertime > 0) {
                    p.writeLine(os, Formatter.rpad(bundle.getString("TOTAL_OVERTIME_HOURS") + ": ", ' ', 30) + 
                            Formatter.lpad(attendance.getRegularHours() == -1 ? "N/A" : DateUtils.formatHours(hourFormat, runningTotalOvertime), ' ', 8));
                }
                if(runningTotalRegularOvertime > 0) {
                    p.writeLine(os, Formatter.rpad(bundle.getString("TOTAL_EXTRA_OVERTIME_HOURS") + ": ", ' ', 30) + 
                            Formatter.lpad(attendance.getRegularHours() == -1 ? "N/A" : DateUtils.formatHours(hourFormat, runningTotalRegularOvertime), ' ', 8));
                }
            }
            p.writeLine(os);
            p.escape(os, 'd', printFooterFeedLines);
        } catch(IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(os);
                os.flush();
            } catch(IOException err) {
                Log.e(err);
            }
        }        
    }
    
    /**
     * Prints a break slip with the start time and, once the break has ended, the end time and the
     * length in minutes rounded to the nearest minute, so 90 seconds gives 2. An open break prints
     * only its start; start and end labels are padded to the longer of the two.
     */
    public static void printBreak(com.selnoto.device.Printer p, OutputStream os, Store store, User user, Attendance attendance, 
            com.selnoto.Attendance.Break break_, int printFooterFeedLines, int width) {
        ResourceBundle bundle = Selnoto.getResourceBundle();
        String startLabel = bundle.getString("BREAK_START") + ": ";
        String endLabel = bundle.getString("BREAK_END") + ": ";
        long minutes = break_.getEnd() == null ? 0 : Math.round(((break_.getEnd().getTime() - break_.getStart().getTime()) / 60000.0));
        SimpleDateFormat format;
        try {
            format = new SimpleDateFormat(Configuration.getDateFormat());
        } catch(Exception e) {
            format = new SimpleDateFormat();
        }
        try {
            printHeader(p, os, store, false, false, width);
            p.writeLine(os, bundle.getString("BREAK"));
            p.writeLine(os, user.getName());
            if(startLabel.length() > endLabel.length()) {
                endLabel = Formatter.rpad(endLabel, ' ', startLabel.length());
            } else if(endLabel.length() > startLabel.length()) {
                startLabel = Formatter.rpad(startLabel, ' ', endLabel.length());
            }
            p.writeLine(os, startLabel + format.format(break_.getStart()));
            if(break_.getEnd() != null) {
                p.writeLine(os, endLabel + format.format(break_.getEnd()));
                p.writeLine(os);
                p.writeLine(os, Formatter.rpad(bundle.getString("MINUTES") + ": ", ' ', 20) + minutes);
            }
            p.escape(os, 'd', printFooterFeedLines);
        } catch(IOException e) {
            Log.e(e);
        } finally {
            try {
                p.paperFeed(os);
                os.flush();
            } catch(IOException err) {
                Log.e(err);
            }
        }
    }

    
    /**
     * Uses the printer's own Code 128 command with only the height when TS_PRINTER_NATIVE_BAR_CODE
     * is set; otherwise renders a w by h image with the native barcode generator and prints it,
     * printing nothing when generation is unsupported.
     */
    private static void printCode128BarCode(com.selnoto.device.Printer p, OutputStream os, String code, int w, int h) throws IOException {
        if(Configuration.getBooleanParam("TS_PRINTER_NATIVE_BAR_CODE")) {
            p.printCode128BarCode(os, code, h);
        } else {
            Barcode barcode = NativeLookup.create(Barcode.class);
            if(barcode.isSupported()) {            
                byte[] data = barcode.generate(code, "CODE_128", w, h);   
                p.printImage(os, data, null);
            }
        }
    }
    
    /**
     * Signatures are required for every payment type except cash, check and coupon, and for gift
     * payments only when a PAYMENT_GIFT_TERMINAL_ID is configured.
     */
    private static boolean requiresSignature(Store store, int paymentType) {
        return paymentType != Payment.PAYMENT_CASH && 
               (paymentType != Payment.PAYMENT_GIFT || store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) &&
               paymentType != Payment.PAYMENT_CHECK && paymentType != Payment.PAYMENT_COUPON;
    }
    
    /**
     * Returns the three disclaimer strings for the three credit-type payments and an empty vector
     * for every other type; callers test for empty rather than null.
     */
    private static Vector getDisclaimerLines(Store store, int paymentType) {
        Vector v = new Vector();
        ResourceBundle bundle = ResourceBundle.getInstance(store.getReceiptLocale());
        if(paymentType == Payment.PAYMENT_CREDIT || paymentType == Payment.PAYMENT_EXT_CREDIT || paymentType == Payment.PAYMENT_ONLINE_CREDIT) {
            v.addElement(bundle.getString("RECEIPT_DISCLAIMER_1"));
            v.addElement(bundle.getString("RECEIPT_DISCLAIMER_2"));
            v.addElement(bundle.getString("RECEIPT_DISCLAIMER_3"));
        }
        return v;
    }
    
    /**
     * Only an EpsonT88 in either of the two tested character sets, and PAXPrinterAdapter, report
     * false; any other printer is treated as supporting the double-height mode.
     */
    private static boolean supportsDoubleHeight(com.selnoto.device.Printer p) {
        if(p instanceof EpsonT88)
        {
            EpsonT88 temp = (EpsonT88)p;
            if(temp.isCharSet936()) {
                return false;
            } else if(temp.isCharSet950()) {
                return false;
            }
        } else if(p instanceof PAXPrinterAdapter) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns a clone of the order in which selections that would print alike are merged into one
     * row with summed quantity. Rules are removed from the clone, and clone copies of selections
     * with an applied charge rule have their pricing cleared. The caller owns the clone and must
     * release it.
     */
    private static CustomerOrder aggregateItems(CustomerOrder customerOrder, boolean pricedItemsOnly, boolean showMainOnly, boolean showCompTotalOnly) {
        CustomerOrder ret = Manager.getOrderManager().cloneOrder(customerOrder);
        Vector v = new Vector();
        
        ret.removeAllRules();
        // v is a working list of the original selections, each mapped to its clone copy by remote
        // id; only the clone's selections are changed.
        for(com.selnoto.MainSelection s : customerOrder.getActiveSelections()) {
            v.addElement(s);
        }
        
        for(int i = 0; i < v.size(); i++) {
            com.selnoto.MainSelection s = (com.selnoto.MainSelection)v.elementAt(i);
            com.selnoto.MainSelection sOut = (com.selnoto.MainSelection)ret.getSelection(s.getRemoteId());
            // Reset the pricing of selections with an applied charge rule
            if(s.isSelectionChargeRuleApplied()) {
                // Clearing is done on the clone copy, so the caller's order keeps its pricing.
                sOut.clearPricing();
            }
                
            if(i + 1 < v.size()) { // Not the last selection, check for others
                // The inner scan runs from the end down to i + 1, so removeElementAt(j) only
                // shifts elements already visited; a forward scan would skip the element after
                // each removal.
                for(int j = v.size() - 1; j > i; j--) {
                    com.selnoto.MainSelection t = (com.selnoto.MainSelection)v.elementAt(j);
                    com.selnoto.MainSelection tOut;
                    if(printsEquivalent(s, t, pricedItemsOnly, showMainOnly, showCompTotalOnly)) {
                        tOut = (com.selnoto.MainSelection)ret.getSelection(t.getRemoteId());
                        // Quantities are summed from the clone copies and the absorbed selection
                        // leaves both the working list and the clone: three alike rows of quantity
                        // 1, 2 and 1 end as one row of quantity 4.
                        sOut.setQuantity(sOut.getQuantity() + tOut.getQuantity());
                        v.removeElementAt(j);
                        ret.remove(tOut);
                    }
                }
            }            
        }

        return ret;
    }
    
    /**
     * Decides whether two selections can share an aggregated row. Selections that isEquivalent
     * accepts qualify at once; otherwise they qualify only with pricedItemsOnly, matching seat,
     * name and per-unit charge, no differing priced preparation or ingredient change, equal
     * complimentary amounts unless only comp totals show, and sides and combo contents matching
     * recursively. Gift card, deposit, delivery, overage and rounding selections never qualify
     * this second way, and both must agree on whether a charge rule is applied.
     */
    private static boolean printsEquivalent(Selection s, Selection t, boolean pricedItemsOnly, boolean showMainOnly, boolean showCompTotalOnly) {
        boolean ret = true;
        
        if(!s.isEquivalent(t, !showCompTotalOnly, false, true, false, false, true, true, true, false)) {
            // Per-unit charge compares by integer division, so charges 1000 and 999 over quantity
            // 3 both give 333 and count as equal; quantities reaching this division must be
            // non-zero.
            if(s instanceof GiftCardSelection || s instanceof DepositSelection ||
                    s instanceof DeliveryChargeSelection || s instanceof OverageSelection || s instanceof RoundingSelection ||
                    !pricedItemsOnly || s.getSeat() != t.getSeat() || !s.getName().equals(t.getName()) ||
                    s.getCharge() / s.getQuantity() != t.getCharge() / t.getQuantity()) {
                ret = false;
            } else {
                if(!showMainOnly) {
                    for(com.selnoto.Preparation p : s.getPreparations()) {
                        long c = s.getCharge(p);
                        // Only positive charges on s are compared, so a free preparation on s
                        // never blocks a merge, and items t has that s lacks are not checked.
                        if (c > 0 && c != t.getCharge(p)) {
                            ret = false;
                            break;
                        }
                    }

                    for(com.selnoto.Ingredient i : s.getChangedIngredients()) {
                        long c = s.getCharge(i);
                        if (c > 0 && c != t.getCharge(i)) {
                            ret = false;
                            break;
                        }
                    }
                }
                if(!showCompTotalOnly && s.getComplimentaryAmount() != t.getComplimentaryAmount()) {
                    ret = false;
                }
            }
            
            if(ret && s instanceof com.selnoto.MainSelection && t instanceof com.selnoto.MainSelection) {
                // Sides must match in count, and every side of s with a recipe needs a side on t
                // for that recipe that is itself printsEquivalent.
                if(((com.selnoto.MainSelection)s).getSideCount() == ((com.selnoto.MainSelection)t).getSideCount()) {
                    for(com.selnoto.MainSelection.Side g : ((com.selnoto.MainSelection)s).getActiveSides()) {
                        SideSelection ss = (SideSelection)g.getSelection();
                        if(ss.getRecipe() != null) {
                            com.selnoto.MainSelection.Side tg = ((com.selnoto.MainSelection)t).getSide(ss.getRecipe());
                            
                            if(tg != null) {
                                ret = printsEquivalent(ss, tg.getSelection(), pricedItemsOnly, showMainOnly, showCompTotalOnly);
                            } else {
                                ret = false;
                            }
                            if(!ret) {
                                break;
                            }
                        }
                    }
                } else {
                    ret = false;
                }
            }

            // Each combo item of s with a recipe needs a matching, printsEquivalent item in t's
            // combo.
            if(ret && s instanceof ComboSelection && t instanceof ComboSelection) {
                for(com.selnoto.MainSelection ms : ((ComboSelection)s).getActiveSelections()) {
                    if(ms.getRecipe() != null) {
                        com.selnoto.MainSelection tms = ((ComboSelection)t).getMainSelection(ms.getRecipe());
                        if(tms != null && printsEquivalent(ms, tms, pricedItemsOnly, showMainOnly, showCompTotalOnly)) {
                            continue;
                        }
                        ret = false;
                        break;
                    }
                }
            }
        }
        
        // Whatever the checks above decided, a selection with an applied charge rule never merges
        // with one without.
        return ret && (s.isSelectionChargeRuleApplied() == t.isSelectionChargeRuleApplied());
    }

}
