/*
 * Copies order data from one set of model objects onto another and defines map-serializable
 * carriers for order sync requests and replies. The static helpers each take a target and a source
 * named parent; setOrder copies scalar fields and then calls setOrderTaxes and setOrderRules,
 * while setSelection, setCustomer and setPayment each handle one kind of child object. The removal
 * helpers detach children from a selection, write the selection, and only then delete each
 * detached child through its serializer. PaymentData and OrderData build their nested objects from
 * a Map through a MappingFactory and remember that they did so, so release frees only objects
 * created in read. GetOrdersInput and GetNewOrdersInput carry the client's known orders, terminal,
 * type and limit, and the static debug flag controls extra payment logging.
 */
package com.selnoto.rest.internal;

import com.codename1.io.Log;
import com.selnoto.ComboItem;
import com.selnoto.ComboSelection;
import com.selnoto.Customer;
import com.selnoto.CustomerOrder;
import com.selnoto.CustomerOrderDiscount;
import com.selnoto.CustomerOrderTax;
import com.selnoto.Ingredient;
import com.selnoto.MainSelection;
import com.selnoto.MappingFactoryAdapter;
import com.selnoto.OrderActivityLog;
import com.selnoto.Payment;
import com.selnoto.Preparation;
import com.selnoto.Selection;
import com.selnoto.Store;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.Connection;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.rule.Rule;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class CustomerOrderRest {
    /**
     * These three values are the allowed settings of the type field in GetOrdersInput and
     * GetNewOrdersInput, and both default to regular orders. No code in this class branches on
     * them, so their meaning is applied wherever the type is read.
     */
    public static final int ORDERS_BY_REMOTE_ID_REGULAR_ORDERS = 1;
    public static final int ORDERS_BY_REMOTE_ID_ONLINE_ORDERS = 2;
    public static final int ORDERS_BY_REMOTE_ID_OPEN_ORDERS = 3;
    /**
     * This is a single static flag, shared by every caller in the process. setPayment reads it
     * through isDebug to decide whether to dump payment fields to the log.
     */
    protected static boolean debug = false;

    public static void setDebug(boolean debug) {
        CustomerOrderRest.debug = debug;
    }
    
    public static boolean isDebug() {
        return debug;
    }
    
    /**
     * Overwrites every field of selection with the values from parent, including ingredient
     * changes, preparations and all tax amounts. The selection must already be attached to an
     * order, because each tax is resolved by name through selection.getOrder().getTax. That lookup
     * maps a tax object of the parent's order onto the tax of the same name in the target order.
     */
    protected static void setSelection(Selection selection, Store store, Selection parent) {
        selection.setRemoteId(parent.getRemoteId());
        selection.setDescription(parent.getDescription());
        selection.setRefId(parent.getRefId());
        // A refId of -1 means there is no referenced item. Only a ComboSelection gets its combo
        // item looked up from the store, and the cast requires store.getItem to return a ComboItem
        // for that id.
        if (selection.getRefId() != -1 && selection instanceof ComboSelection) {
            ((ComboSelection)selection).setComboItem((ComboItem)store.getItem(selection.getRefId()));
        }
        selection.setMenuId(parent.getMenuId());
        selection.setName(parent.getName());
        selection.setPrice(parent.getPrice());
        selection.setPriceCash(parent.getPriceCash());
        selection.setPriceCredit(parent.getPriceCredit());
        selection.setAdditionPrice(parent.getAdditionPrice());
        selection.setAdditionPriceCash(parent.getAdditionPriceCash());
        selection.setAdditionPriceCredit(parent.getAdditionPriceCredit());
        selection.setSideCount(parent.getSideCount());
        selection.setSeat(parent.getSeat());
        selection.setCourse(parent.getCourse());
        selection.setQuantity(parent.getQuantity());
        selection.setOrderedBy(parent.getOrderedBy());
        selection.setLastUpdated(parent.getLastUpdated());
        selection.setLocalCreated(parent.getLocalCreated());
        selection.setReferenceNumber(parent.getReferenceNumber());
        selection.setMultiplier(parent.getMultiplier());
        selection.setComplimentaryId(parent.getComplimentaryId());
        selection.setComplimentaryName(parent.getComplimentaryName());
        selection.setComplimentaryPercentage(parent.getComplimentaryPercentage());
        selection.setComplimentaryBy(parent.getComplimentaryBy());
        selection.setComplimentaryDescription(parent.getComplimentaryDescription());
        selection.setSetCharge(parent.getSetCharge());
        selection.setSetChargeCash(parent.getSetChargeCash());
        selection.setSetChargeCredit(parent.getSetChargeCredit());
        // All changes are cleared before the parent's changes are replayed, so calling this twice
        // does not double them. Preparations and tax amounts follow the same clear-then-copy
        // pattern further down.
        selection.removeAllChanges();
        for (Ingredient ingredient : parent.getChangedIngredients()) {
            Selection.Change change = parent.getChange(ingredient);
            // CHANGE_NONE removes the ingredient outright (second argument false), and
            // CHANGE_LIGHT removes it with the flag set to true.
            switch (change.getType()) {
                case Selection.CHANGE_NONE:
                    selection.remove(ingredient, false);
                    break;
                    
                case Selection.CHANGE_LIGHT:
                    selection.remove(ingredient, true);
                    break;
                
                case Selection.CHANGE_EXTRA:
                case Selection.CHANGE_ON_THE_SIDE:
                    // Each unit of quantity adds the ingredient once. For example, an extra change
                    // with quantity 3 makes three add calls, and a quantity of 0 makes none.
                    for (int i = 0; i < change.getQuantity(); i++) {
                        // If the change's recipe is the selection's own recipe, the ingredient is
                        // added directly, and on the side passes true. Otherwise the change's recipe
                        // is added with its charges. Change types other than 1 to 4 fall through
                        // with no effect.
                        if (selection.getRecipe() != null && selection.getRecipe().equals(change.getRecipe())) {
                            selection.add(ingredient, change.getType() == Selection.CHANGE_ON_THE_SIDE);
                        } else {
                            selection.add(change.getRecipe(), change.getCharge(), change.getChargeCash(), change.getChargeCredit(), change.getPaidCredit());
                        }
                    }
                    break;
            }
            // The per-ingredient tax copies run for every changed ingredient, whatever the switch
            // did. A null regular amount removes that tax from the target ingredient. The cash and
            // credit amounts are passed on as they are, without a null check.
            for (CustomerOrderTax tax : parent.getTaxAmounts(ingredient)) {
                Long taxAmount = parent.getTaxAmount(ingredient, tax);
                if (taxAmount != null) {
                    selection.addTaxAmount(ingredient, selection.getOrder().getTax(tax.getName()), taxAmount);
                } else {
                    selection.removeTaxAmount(ingredient, selection.getOrder().getTax(tax.getName()));
                }
            }            
            for (CustomerOrderTax tax : parent.getTaxAmountsCash(ingredient)) {
                selection.addTaxAmountCash(ingredient, selection.getOrder().getTax(tax.getName()), parent.getTaxAmountCash(ingredient, tax));
            }            
            for (CustomerOrderTax tax : parent.getTaxAmountsCredit(ingredient)) {
                selection.addTaxAmountCredit(ingredient, selection.getOrder().getTax(tax.getName()), parent.getTaxAmountCredit(ingredient, tax));
            }            
        }
        selection.removeAllPreparations();
        // Each preparation is re-added with the charge, cash charge and credit charge from the
        // parent's preparation charge. Its regular, cash and credit tax amounts are then copied,
        // with each tax mapped by name onto the target order.
        for (Preparation preparation : parent.getPreparations()) {
            selection.add(preparation, parent.getPreparationCharge(preparation).getCharge(), parent.getPreparationCharge(preparation).getChargeCash(), parent.getPreparationCharge(preparation).getChargeCredit());
            for (CustomerOrderTax tax : parent.getTaxAmounts(preparation)) {
                selection.addTaxAmount(preparation, selection.getOrder().getTax(tax.getName()), parent.getTaxAmount(preparation, tax));
            }            
            for (CustomerOrderTax tax : parent.getTaxAmountsCash(preparation)) {
                selection.addTaxAmountCash(preparation, selection.getOrder().getTax(tax.getName()), parent.getTaxAmountCash(preparation, tax));
            }            
            for (CustomerOrderTax tax : parent.getTaxAmountsCredit(preparation)) {
                selection.addTaxAmountCredit(preparation, selection.getOrder().getTax(tax.getName()), parent.getTaxAmountCredit(preparation, tax));
            }            
        }
        selection.setLoyaltyBy(parent.getLoyaltyBy());
        selection.setSelectionGroupRemoteId(parent.getSelectionGroupRemoteId());
        selection.setCombineSides(parent.getCombineSides());
        selection.setHold(parent.getHold());
        // Whole-selection taxes and addition taxes are cleared separately, because each set has
        // its own remove method. Each of the six loops below then copies one variant (regular,
        // cash or credit) of one set.
        selection.removeAllTaxAmounts();
        selection.removeAllAdditionTaxAmounts();
        for (CustomerOrderTax tax : parent.getTaxAmounts()) {
            selection.addTaxAmount(selection.getOrder().getTax(tax.getName()), parent.getTaxAmount(tax));
        }
        for (CustomerOrderTax tax : parent.getTaxAmountsCash()) {
            selection.addTaxAmountCash(selection.getOrder().getTax(tax.getName()), parent.getTaxAmountCash(tax));
        }
        for (CustomerOrderTax tax : parent.getTaxAmountsCredit()) {
            selection.addTaxAmountCredit(selection.getOrder().getTax(tax.getName()), parent.getTaxAmountCredit(tax));
        }
        for (CustomerOrderTax tax : parent.getAdditionTaxAmounts()) {
            selection.addAdditionTaxAmount(selection.getOrder().getTax(tax.getName()), parent.getAdditionTaxAmount(tax));
        }
        for (CustomerOrderTax tax : parent.getAdditionTaxAmountsCash()) {
            selection.addAdditionTaxAmountCash(selection.getOrder().getTax(tax.getName()), parent.getAdditionTaxAmountCash(tax));
        }
        for (CustomerOrderTax tax : parent.getAdditionTaxAmountsCredit()) {
            selection.addAdditionTaxAmountCredit(selection.getOrder().getTax(tax.getName()), parent.getAdditionTaxAmountCredit(tax));
        }
    }

    /**
     * Copies the customer by writing parent to a map with inner set to false and reading that map
     * into customer. Any exception is logged and swallowed, so customer may be left partly updated
     * and the caller is not told. A null description is replaced by an empty string after the
     * read.
     */
    protected static void setCustomer(MappingFactoryAdapter factory, Customer customer, Store store, Customer parent, boolean balances) {
        try {
            customer.read(factory, parent.write(factory, false), false);
            if (customer.getDescription() == null) {
                customer.setDescription("");
            }
        } catch (Exception e) {                        
            Log.e(e);
        }                
    }

    /**
     * Copies the order's scalar fields from parent, but the customer comes from the argument
     * rather than from parent. Taxes and rules are merged only after the scalar fields have been
     * set.
     */
    protected static void setOrder(CustomerOrder order, Store store, Customer customer, CustomerOrder parent) {
        order.setRemoteId(parent.getRemoteId());
        order.setServer(parent.getServer());
        order.setDriver(parent.getDriver());
        order.setDriverAssignedDate(parent.getDriverAssignedDate());
        order.setArea(parent.getArea());
        order.setCustomer(customer);
        order.setType(parent.getType());
        // The name is passed through Formatter.trunc with a limit of 250.
        order.setName(Formatter.trunc(parent.getName(), 250));
        order.setSeats(parent.getSeats());
        order.setAddress(parent.getAddress());
        order.setCity(parent.getCity());
        order.setState(parent.getState());
        order.setPostalCode(parent.getPostalCode());
        order.setPhoneNumber(parent.getPhoneNumber());
        order.setTerminal(parent.getTerminal());
        order.setGratuityPercentage(parent.getGratuityPercentage());
        order.setGratuityMinSeats(parent.getGratuityMinSeats());
        order.setAreaLocation(parent.getAreaLocation());
        order.setFloatingLocationX(parent.getFloatingLocationX());
        order.setFloatingLocationY(parent.getFloatingLocationY());
        order.setMaster(parent.getMaster());
        order.setLastUpdated(parent.getLastUpdated());
        order.setVersion(parent.getVersion());
        order.setBatchId(parent.getBatchId());
        order.setLocalCreated(parent.getLocalCreated());
        order.setQuickSale(parent.isQuickSale());        
        order.setTaxOverride(parent.isTaxOverride());        
        order.setClearedDate(parent.getClearedDate());
        order.setLastPrinted(parent.getLastPrinted());
        order.setTipAndGratuityAfterTax(parent.isTipAndGratuityAfterTax());
        order.setTipAndGratuityBeforeCompAndDisc(parent.isTipAndGratuityBeforeCompAndDisc());
        order.setExtOrderId(parent.getExtOrderId());
        order.setDescription(parent.getDescription());
        
        setOrderTaxes(order, parent);
        setOrderRules(order, parent);
    }
    
    /**
     * Clones the parent's taxes only when the order is new and has no taxes yet. An existing order
     * keeps its own tax set, and a second call on the same new order adds nothing because the
     * count is no longer zero. Each clone is a reflective no-arg instance of the tax's runtime
     * class with its description blanked. A tax that fails to clone is logged and skipped, and the
     * loop continues with the next one.
     */
    protected static void setOrderTaxes(CustomerOrder order, CustomerOrder parent) {
        if (order.isNew() && order.getTaxCount() == 0) {
            for (CustomerOrderTax tax : parent.getTaxes()) {
                try {
                    CustomerOrderTax clone = tax.getClass().newInstance();
                    clone.setName(tax.getName());
                    clone.setDescription("");
                    clone.setType(tax.getType());
                    clone.setPercentage(tax.getPercentage());
                    clone.setRoundingMethod(tax.getRoundingMethod());
                    clone.setBeforeLoyalty(tax.isBeforeLoyalty());
                    clone.setTaxGratuity(tax.isTaxGratuity());
                    clone.setAutoExemptTaxGratuity(tax.isAutoExemptTaxGratuity());
                    order.add(clone);
                } catch (Exception e) {                        
                    Log.e(e);
                }                
            }            
        }        
    }
    
    /**
     * For each parent rule, reuses the order's rule with the same name, or creates a new instance
     * of the parent rule's class. The clone then gets the parent's name and params and is passed
     * to order.add in both cases. If instantiation fails, clone stays null, the next call throws,
     * and the outer catch logs the exception and skips that rule.
     */
    protected static void setOrderRules(CustomerOrder order, CustomerOrder parent) {
        for (Rule rule : parent.getRules()) {
            try {
                Rule clone = order.getRule(rule.getName());
                if (clone == null) {
                    try {
                        clone = (Rule)rule.getClass().newInstance();
                    } catch (Exception e) {                        
                        Log.e(e);
                    }                    
                }
                clone.setName(rule.getName());
                clone.setParams(rule.getParams());
                order.add(clone);
            } catch (Exception e) {                        
                Log.e(e);
            }                
        }        
    }

    /**
     * Copies parent into payment only when parent's lastUpdated is strictly greater. For example,
     * 1001 against 1000 copies, while equal values of 1000 leave payment untouched. The copy is a
     * write-then-read map round trip, and unlike setCustomer any exception propagates to the
     * caller.
     */
    protected static void setPayment(MappingFactoryAdapter factory, Payment payment, Store store, CustomerOrder order, Payment parent) throws Exception {
        if (parent.getLastUpdated() > payment.getLastUpdated()) {
            payment.read(factory, parent.write(factory, false));
            
            if (isDebug()) {
                Log.p("TYPE:        " + payment.getType());
                Log.p("VOID_BY:     " + payment.getVoidBy());
                Log.p("CREATED_BY:  " + payment.getCreatedBy());
                Log.p("NUMBER:      " + payment.getNumber());                
                Log.p("REF NUMBER:  " + payment.getReferenceNumber());            
                Log.p("TOTAL:       " + payment.getTotal());
                Log.p("SURCHARGE:   " + payment.getSurcharge());
                Log.p("GRATUITY:    " + payment.getGratuity());
                Log.p("TIP:         " + payment.getTip());
                Log.p("CHANGE:      " + payment.getChange());
                Log.p("BALANCE:     " + (payment.getBalance() == null ? "" : payment.getBalance().toString()));
                Log.p("APPROVAL:    " + payment.getApproval());
                Log.p("RESP_CODE:   " + payment.getResponseCode());
                Log.p("RESP_MSG:    " + payment.getResponseMsg());
                Log.p("PAYROLL_TIP: " + payment.isPayrollTip());
                Log.p("HOST_DATA:   " + payment.getHostData());
                Log.p("JSON_DATA:   " + payment.getJsonData());
                // The response message is also dumped byte by byte, using String.getBytes with the
                // platform default charset. Each byte is logged twice, once bare and once in
                // parentheses, and a blank line ends the dump.
                if (payment.getResponseMsg() != null) {
                    Log.p("RESP_MSG LENGTH:  " + payment.getResponseMsg().length());
                    Log.p("RESP_MSG BYTES: ");
                    if (payment.getResponseMsg().length() > 0) {
                        byte[] bytes = payment.getResponseMsg().getBytes();
                        for (int i = 0; i < bytes.length; i++) {
                            Log.p(bytes[i] + "");
                            Log.p("(" + bytes[i] + ")");
                        }
                    }
                    Log.p("");
                }
            }
        }        
    }    

    /**
     * Sides are removed first. A ComboSelection then also has its nested main selections removed.
     */
    protected static void removeAll(Connection conn, Store store, MainSelection selection) throws SQLException, DeleteVetoException {
        removeAllSides(conn, store, selection);
        if (selection instanceof ComboSelection) {
            removeAllMainSelections(conn, store, (ComboSelection)selection);
        }
    }
    
    /**
     * The sides are snapshotted into a Vector first, because after removeAllSides the selection no
     * longer lists them. The parent is written before any delete, so it stops referencing the
     * sides before their rows go. If a delete throws SQLException or DeleteVetoException partway
     * through, the parent is already written and earlier deletes have already happened.
     */
    protected static void removeAllSides(Connection conn, Store store, MainSelection selection) throws SQLException, DeleteVetoException {
        Vector<MainSelection.Side> sides = new Vector<MainSelection.Side>();
        for (MainSelection.Side side : selection.getSides()) {
            sides.addElement(side);
        }
        selection.removeAllSides();
        selection.getSerializer(store).write(conn);
        for (Enumeration<MainSelection.Side> e = sides.elements();e.hasMoreElements();) {
            e.nextElement().getSelection().getSerializer(store).delete(conn);
        }        
    }

    /**
     * Uses the same snapshot, write-parent, then delete-children order as removeAllSides, applied
     * to the nested main selections of a combo.
     */
    protected static void removeAllMainSelections(Connection conn, Store store, ComboSelection selection) throws SQLException, DeleteVetoException {
        Vector<MainSelection> selections = new Vector<MainSelection>();
        for (MainSelection selection2 : selection.getSelections()) {
            selections.addElement(selection2);
        }
        selection.removeAllMainSelections();
        selection.getSerializer(store).write(conn);
        for (Enumeration<MainSelection> e = selections.elements();e.hasMoreElements();) {
            e.nextElement().getSerializer(store).delete(conn);
        }        
    }
    
    /**
     * Holds an order and a payment in one mappable message. The read flag records whether this
     * object created them from a map.
     */
    public static class PaymentData extends MappableAdapter {
        protected CustomerOrder order;
        protected Payment payment;
        
        private boolean read = false;

        /**
         * Releases the order and payment only when read has run. Objects set through the setters
         * on an object that was never read stay owned by the caller.
         */
        public void release() {
            if (read) {
                if (order != null) {
                    order.release();
                }
                if (payment != null) {
                    payment.release();
                }
            }
        }

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            
            read = true;
            if (map.get("order") != null) {
                setOrder(factory.create(CustomerOrder.class, (Map)map.get("order")));
            }
            if (map.get("payment") != null) {
                setPayment(factory.create(Payment.class, (Map)map.get("payment")));
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean inner) {
            Object child;
            Map map = super.write(factory, inner);

            if (getOrder() != null) {
                child = getOrder().write(factory, inner);
                map.remove("selections");
                map.remove("payments");
                map.put("order", child);
            }
            if (getPayment() != null) {
                child = getPayment().write(factory, inner);
                map.put("payment", child);
            }
            return map;
        }

        public CustomerOrder getOrder() {
            return order;
        }

        public void setOrder(CustomerOrder order) {
            this.order = order;
        }

        public Payment getPayment() {
            return payment;
        }

        public void setPayment(Payment payment) {
            this.payment = payment;
        }
    }

    /**
     * Holds an order together with its current and removed selections, current and removed
     * discounts, and activity logs in one mappable message.
     */
    public static class OrderData extends MappableAdapter {
        protected CustomerOrder order;
        protected ArrayList<MainSelection> selections;
        protected ArrayList<MainSelection> removedSelections;
        protected ArrayList<CustomerOrderDiscount> discounts;
        protected ArrayList<CustomerOrderDiscount> removedDiscounts;
        protected ArrayList<OrderActivityLog> logs;
        
        private boolean read = false;

        /**
         * Only the order and the two selection lists are released here. Discounts and logs are
         * left as they are even when this object created them in read.
         */
        public void release() {
            if (read) {
                if (order != null) {
                    order.release();
                }
                if (selections != null) {
                    for (MainSelection selection : selections) {
                        selection.release();
                    }
                }
                if (removedSelections != null) {
                    for (MainSelection selection : removedSelections) {
                        selection.release();
                    }
                }
            }
        }

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            
            read = true;            
            // The order must be read before the selections, because each selection map gets
            // "customerOrder" set to getOrder() before it is created. If "order" is absent, the
            // selections get whatever order was already set, possibly null. The incoming selection
            // maps are modified in place.
            if (map.get("order") != null) {
                setOrder(factory.create(CustomerOrder.class, (Map)map.get("order")));
            }
            if (map.get("selections") != null) {
                ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
                for (Map selectionMap : (ArrayList<Map>)map.get("selections")) {
                    selectionMap.put("customerOrder", getOrder());
                    selections.add(factory.create(MainSelection.class, selectionMap));
                }
                setSelections(selections);
            }
            if (map.get("removedSelections") != null) {
                ArrayList<MainSelection> removedSelections = new ArrayList<MainSelection>();
                for (Map selectionMap : (ArrayList<Map>)map.get("removedSelections")) {
                    selectionMap.put("customerOrder", getOrder());
                    removedSelections.add(factory.create(MainSelection.class, selectionMap));
                }
                setRemovedSelections(removedSelections);
            }
            // Discounts and logs are built without the order being injected into their maps,
            // unlike selections.
            if (map.get("discounts") != null) {
                ArrayList<CustomerOrderDiscount> discounts = new ArrayList<CustomerOrderDiscount>();
                for (Map discountMap : (ArrayList<Map>)map.get("discounts")) {
                    discounts.add(factory.create(CustomerOrderDiscount.class, discountMap));
                }
                setDiscounts(discounts);
            }
            if (map.get("removedDiscounts") != null) {
                ArrayList<CustomerOrderDiscount> removedDiscounts = new ArrayList<CustomerOrderDiscount>();
                for (Map discountMap : (ArrayList<Map>)map.get("removedDiscounts")) {
                    removedDiscounts.add(factory.create(CustomerOrderDiscount.class, discountMap));
                }
                setRemovedDiscounts(removedDiscounts);
            }
            if (map.get("logs") != null) {
                ArrayList<OrderActivityLog> logs = new ArrayList<OrderActivityLog>();
                for (Map logMap : (ArrayList<Map>)map.get("logs")) {
                    logs.add(factory.create(OrderActivityLog.class, logMap));
                }
                setLogs(logs);
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean inner) {
            Object child;
            Map map = super.write(factory, inner);

            if (getOrder() != null) {
                child = getOrder().write(factory, inner);
                map.remove("selections");
                map.remove("payments");
                map.put("order", child);
            }
            if (getSelections() != null) {
                child = new ArrayList<Map>();
                map.put("selections", child);
                for (MainSelection selection : getSelections()) {
                    ((ArrayList<Map>)child).add(selection.write(factory, inner));
                }
            }
            if (getRemovedSelections() != null) {
                child = new ArrayList<Map>();
                map.put("removedSelections", child);
                for (MainSelection selection : getRemovedSelections()) {
                    ((ArrayList<Map>)child).add(selection.write(factory, inner));
                }
            }
            if (getDiscounts() != null) {
                child = new ArrayList<Map>();
                map.put("discounts", child);
                for (CustomerOrderDiscount discount : getDiscounts()) {
                    ((ArrayList<Map>)child).add(discount.write(factory, inner));
                }
            }
            if (getRemovedDiscounts() != null) {
                child = new ArrayList<Map>();
                map.put("removedDiscounts", child);
                for (CustomerOrderDiscount discount : getRemovedDiscounts()) {
                    ((ArrayList<Map>)child).add(discount.write(factory, inner));
                }
            }
            if (getLogs() != null) {
                child = new ArrayList<Map>();
                map.put("logs", child);
                for (OrderActivityLog log : getLogs()) {
                    ((ArrayList<Map>)child).add(log.write(factory, inner));
                }
            }
            return map;
        }

        public CustomerOrder getOrder() {
            return order;
        }

        public void setOrder(CustomerOrder order) {
            this.order = order;
        }

        public ArrayList<MainSelection> getSelections() {
            return selections;
        }

        public void setSelections(ArrayList<MainSelection> selections) {
            this.selections = selections;
        }

        public ArrayList<MainSelection> getRemovedSelections() {
            return removedSelections;
        }

        public void setRemovedSelections(ArrayList<MainSelection> removedSelections) {
            this.removedSelections = removedSelections;
        }

        public ArrayList<CustomerOrderDiscount> getDiscounts() {
            return discounts;
        }

        public void setDiscounts(ArrayList<CustomerOrderDiscount> discounts) {
            this.discounts = discounts;
        }

        public ArrayList<CustomerOrderDiscount> getRemovedDiscounts() {
            return removedDiscounts;
        }

        public void setRemovedDiscounts(ArrayList<CustomerOrderDiscount> removedDiscounts) {
            this.removedDiscounts = removedDiscounts;
        }

        public ArrayList<OrderActivityLog> getLogs() {
            return logs;
        }

        public void setLogs(ArrayList<OrderActivityLog> logs) {
            this.logs = logs;
        }
    }    

    /**
     * Mutable result holder that pairs a selection with a flag. The instance initializer sets the
     * same values Java already uses as defaults.
     */
    public static class RetSelection {
        public Selection selection;
        public boolean applyChanges;
        
        {
            selection = null;
            applyChanges = false;
        }
    }
    
    /**
     * Same holder shape as RetSelection, but for a discount.
     */
    public static class RetDiscount {
        public CustomerOrderDiscount discount;
        public boolean applyChanges;
        
        {
            discount = null;
            applyChanges = false;
        }
    }

    /**
     * Request listing the orders the caller already has, keyed by remote id. An entry whose remote
     * id repeats replaces the earlier one, so the last entry read wins.
     */
    public static class GetOrdersInput extends MappableAdapter {
        protected Map<String, GetOrderInput> ordersByRemoteId = new HashMap<String, GetOrderInput>();
        protected Long terminal = null;
        protected int type = ORDERS_BY_REMOTE_ID_REGULAR_ORDERS;
        protected Integer maxOrders = null;
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            
            // Entries are cleared first, so reading into a reused instance does not merge stale
            // orders. If both "list" and "orders" are present, only "list" is used.
            ordersByRemoteId.clear();
            if (map.get("list") != null) {
                // Each entry is "remoteId;dateUpdated;latestElapsed;version"
                for (String objOrder : (ArrayList<String>)map.get("list")) {
                    Map order = new HashMap();
                    // With returnDelims false, StringTokenizer treats consecutive semicolons as
                    // one, so an empty field shifts the later fields left. Tokens past the fourth
                    // are ignored. For example, "A12;1000;30;7" gives remoteId "A12", dateUpdated
                    // new Date(1000), latestElapsed "30" and version "7". A non-numeric second
                    // token makes Long.parseLong throw out of read.
                    StringTokenizer st = new StringTokenizer(objOrder, ";", false);
                    int index = 0;
                    while (st.hasMoreTokens()) {
                        String value = st.nextToken();
                        switch (index++) {
                            case 0: factory.put(order, "remoteId", value); break;
                            case 1: factory.put(order, "dateUpdated", new Date(Long.parseLong(value))); break;
                            case 2: factory.put(order, "latestElapsed", value); break;
                            case 3: factory.put(order, "version", value); break;
                        }
                    }
                    // The @class entry tells the factory which type to build. latestElapsed is
                    // stored as a string, so turning it into a Long is left to factory.getLong
                    // inside GetOrderInput.read.
                    order.put("@class", "com.selnoto.rest.internal.CustomerOrderRest$GetOrderInput");  
                    GetOrderInput go = factory.create(GetOrderInput.class, order);
                    ordersByRemoteId.put(go.getRemoteId(), go);
                }
            } else if (map.get("orders") != null) {
                for (Map orderMap : (ArrayList<Map>)map.get("orders")) {
                    GetOrderInput order = factory.create(GetOrderInput.class, orderMap);
                    ordersByRemoteId.put(order.getRemoteId(), order);
                }
            }
            // The type result is unboxed into setType's int parameter, so a null from getInteger
            // would throw here.
            setTerminal(factory.getLong(map, "terminal"));
            setType(factory.getInteger(map, "type"));
            setMaxOrders(factory.getInteger(map, "maxOrders"));
        }
        
        @Override
        public Map write(MappingFactory factory, boolean inner) {
            Object child;
            Map map = super.write(factory, inner);
            if (!ordersByRemoteId.isEmpty()) {
                child = new ArrayList<String>();
                map.put("list", child);
                for (GetOrderInput order2 : ordersByRemoteId.values()) {
                    ((ArrayList<String>)child).add(order2.getRemoteId() + ";" + Long.toString(order2.getDateUpdated().getTime()) + ";" + 
                            Long.toString(order2.getLatestElapsed()) + ";" + order2.getVersion());
                }
            }
            factory.put(map, "terminal", getTerminal()); 
            factory.put(map, "type", getType());  
            factory.put(map, "maxOrders", getMaxOrders()); 
            return map;
        }

        public Long getTerminal() {
            return terminal;
        }

        public void setTerminal(Long terminal) {
            this.terminal = terminal;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
        
        /**
         * Looks the id up in the map, so the check is an exact string match on remote id.
         */
        public boolean contains(String remoteId) {
            return ordersByRemoteId.containsKey(remoteId);
        }
        
        public void add(GetOrderInput order) {
            ordersByRemoteId.put(order.getRemoteId(), order);
        }

        /**
         * Returns the map's live values view, not a copy.
         */
        public Collection<GetOrderInput> getOrders() {
            return ordersByRemoteId.values();
        }

        public Integer getMaxOrders() {
            return maxOrders;
        }

        public void setMaxOrders(Integer maxOrders) {
            this.maxOrders = maxOrders;
        }
    }
    
    /**
     * Sync key for one order: its remote id, last update time, latest elapsed value and version.
     * Both forms of GetOrdersInput.read build these through the factory.
     */
    public static class GetOrderInput extends MappableAdapter {
        protected String remoteId = null;
        protected Date dateUpdated = null;
        protected Long latestElapsed = null;
        protected String version = null;
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setRemoteId(factory.getString(map, "remoteId")); 
            setDateUpdated(factory.getDate(map, "dateUpdated")); 
            setLatestElapsed(factory.getLong(map, "latestElapsed")); 
            setVersion(factory.getString(map, "version")); 
        }
        
        @Override
        public Map write(MappingFactory factory, boolean inner) {
            Map map = super.write(factory, inner);
            factory.put(map, "remoteId", getRemoteId());  
            factory.put(map, "dateUpdated", getDateUpdated());  
            factory.put(map, "latestElapsed", getLatestElapsed());  
            factory.put(map, "version", getVersion());  
            return map;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }

        public Date getDateUpdated() {
            return dateUpdated;
        }

        public void setDateUpdated(Date dateUpdated) {
            this.dateUpdated = dateUpdated;
        }

        public Long getLatestElapsed() {
            return latestElapsed;
        }

        public void setLatestElapsed(Long latestElapsed) {
            this.latestElapsed = latestElapsed;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
    
    /**
     * Request listing the remote ids of orders the caller already holds. The list keeps
     * duplicates, and contains does a linear scan.
     */
    public static class GetNewOrdersInput extends MappableAdapter {
        protected ArrayList<String> existingOrders = new ArrayList<String>();
        protected Long terminal = null;
        protected int type = ORDERS_BY_REMOTE_ID_REGULAR_ORDERS;
        protected Integer maxOrders = null;
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            
            // The list is cleared before reading, so a reused instance holds only the ids from
            // this map.
            existingOrders.clear();
            if (map.get("existingOrders") != null) {
                for (String orderId : (ArrayList<String>)map.get("existingOrders")) {
                    existingOrders.add(orderId);
                }
            }
            setTerminal(factory.getLong(map, "terminal")); 
            setType(factory.getInteger(map, "type"));  
            setMaxOrders(factory.getInteger(map, "maxOrders"));  
        }
        
        @Override
        public Map write(MappingFactory factory, boolean inner) {
            Object child;
            Map map = super.write(factory, inner);
            // The field's own list, not a copy, is placed in the map, so ids added later through
            // add also appear in a map that was already written.
            if (!existingOrders.isEmpty()) {
                child = new ArrayList<String>();
                map.put("existingOrders", existingOrders);
            }
            factory.put(map, "terminal", getTerminal());  
            factory.put(map, "type", getType());  
            factory.put(map, "maxOrders", getMaxOrders());  
            return map;
        }

        public Long getTerminal() {
            return terminal;
        }

        public void setTerminal(Long terminal) {
            this.terminal = terminal;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Uses ArrayList.contains, so the cost grows with the number of ids and the match is by
         * equals.
         */
        public boolean contains(String remoteId) {
            return existingOrders.contains(remoteId);
        }
        
        /**
         * Returns the live list, so changes made through it affect this request.
         */
        public Collection<String> getOrders() {
            return existingOrders;
        }
        
        public void add(String orderId) {
            existingOrders.add(orderId);
        }

        public Integer getMaxOrders() {
            return maxOrders;
        }

        public void setMaxOrders(Integer maxOrders) {
            this.maxOrders = maxOrders;
        }
    }    
}
