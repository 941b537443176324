/*
 * Records an order placed with a vendor: its dates, vendor, shipping and additional charges, and a
 * list of PurchaseOrderItem lines. Each setter raises the inherited updated flag. add checks an
 * ingredient against the order size type and existing lines before creating an item, while remove
 * moves an item into a separate deleted list. That list is cleared when a written event for this
 * order arrives, and a deleted event for this order unregisters the order from each item's
 * ingredient serializer and empties both lists. getTotalAmount adds both charges to the sum of the
 * item charges.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.Measurement;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Purchase Order class.
 */
public class PurchaseOrder extends SerializableAdapter implements DeleteVetoListener {

    protected Vendor vendor = null;
    protected long shippingCharge = 0;
    protected long additionalCharge = 0;
    protected User createdBy = null;
    protected Date dateOrdered = null;
    protected Date datePromised = null;
    protected Date dateReceived = null;

    /**
     * Live line items; every element is a PurchaseOrderItem, which getItemCharges and contains
     * rely on when casting.
     */
    protected Vector items = new Vector();
    /**
     * Items taken out through remove, kept here until a written event for this order clears them,
     * so getDeletedItems lists only removals since the last write.
     */
    protected Vector deleted = new Vector();

    public void setDateOrdered(Date dateOrdered) {
        this.dateOrdered = dateOrdered;
        // Raising the inherited updated flag is what marks the order as changed; every setter here
        // does it, even when the value is the same.
        updated = true;
    }

    public Date getDateOrdered() {
        return(dateOrdered);
    }

    public void setDatePromised(Date datePromised) {
        this.datePromised = datePromised;
        updated = true;
    }

    public Date getDatePromised() {
        return(datePromised);
    }
    
    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
        updated = true;
    }

    public Date getDateReceived() {
        return(dateReceived);
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
        updated = true;
    }

    public Vendor getVendor() {
        return(vendor);
    }

    public void setShippingCharge(long shippingCharge) {
        this.shippingCharge = shippingCharge;
        updated = true;
    }
    
    public long getShippingCharge() {
        return(shippingCharge);
    }

    public void setAdditionalCharge(long additionalCharge) {
        this.additionalCharge = additionalCharge;
        updated = true;
    }

    public long getAdditionalCharge() {
        return(additionalCharge);
    }

    /**
     * Walks the items and adds each line's quantity times unit price, e.g. lines of 3 × 250 and 1
     * × 100 give 850; an empty order gives 0.
     */
    public long getItemCharges() {
        long total = 0;
        Enumeration e = items.elements();
        while(e.hasMoreElements())
            total +=((PurchaseOrderItem)e.nextElement()).getCharge();
        return(total);
    }

    /**
     * With shipping 500, additional 0 and items totalling 850, the result is 1350.
     */
    public long getTotalAmount() {
        return(shippingCharge + additionalCharge + getItemCharges());
    }

    /**
     * A null ingredient adds nothing and returns null. Otherwise orderSize must be non-null, its
     * type must equal the ingredient's measurement type, and the ingredient must not already be on
     * a line, or an Exception is thrown and the list is unchanged.
     */
    public synchronized PurchaseOrderItem add(Ingredient ingredient, String description, Measurement orderSize, int quantity, long unitPrice, int yield) throws Exception {
        PurchaseOrderItem item = null;
        if(ingredient != null) {
            if(ingredient.getMeasurementType() != orderSize.getType()) {
                throw new Exception("The order size measurement type does not match the ingredient measurement type");
            } else if(contains(ingredient)) {
                throw new Exception("Ingredient already part of this PO.");
            } else {
                item = new PurchaseOrderItem(ingredient, description, orderSize, quantity, unitPrice, yield);
                items.addElement(item);
                updated = true;
            }
        }
        return(item);
    }
    
    /**
     * Scans the lines in order and stops at the first whose ingredient equals the argument; an
     * empty order gives false.
     */
    public synchronized boolean contains(Ingredient ingredient) {
        Enumeration e = items.elements();
        boolean found = false;
        while(e.hasMoreElements() && !found) {
            PurchaseOrderItem item = (PurchaseOrderItem)e.nextElement();
            found = item.getIngredient().equals(ingredient);
        }
        return(found);
    }

    /**
     * Only an item actually found and removed from the live list is moved to the deleted list;
     * null or foreign items change nothing.
     */
    public synchronized void remove(PurchaseOrderItem item) {
        if(item != null && items.removeElement(item)) {
            deleted.addElement(item);
            updated = true;
        }
    }

    /**
     * Returns the first line whose id matches, or null when none does; unlike add and remove it is
     * not synchronized.
     */
    public PurchaseOrderItem getItem(long id) {
        Enumeration e = items.elements();
        PurchaseOrderItem item;
        while(e.hasMoreElements()) {
            item =(PurchaseOrderItem)e.nextElement();
            if(item.getId() == id)
                return(item);
        }
        return(null);
    }
    
    public Enumeration getDeletedItems() {
        return(deleted.elements());
    }
    
    public Enumeration getItems() {
        return(items.elements());
    }
    
    /**
     * The inherited handling runs first; only an event whose source equals this order clears the
     * pending deletions.
     */
    public void written(EventObject event) {
        super.written(event);
        Object source = event.getSource();
        if(source.equals(this))
            deleted.removeAllElements();
    }

    /**
     * Only when this exact order is the source does it unregister from each line's ingredient
     * serializer and drop both lists; the inherited handling runs for every event afterwards.
     */
    public void deleted(EventObject event) {
        Object source = event.getSource();
        if(source == this) {
            Enumeration e = items.elements();
            while(e.hasMoreElements())
                 ((PurchaseOrderItem)e.nextElement()).ingredient.getSerializer().removeDeleteVetoListener(this);
            items.removeAllElements();
            deleted.removeAllElements();
        }
        super.deleted(event);
    }

    /**
     * Returns normally for every event, so this order never vetoes a deletion.
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        event.getSource();
    }
}
