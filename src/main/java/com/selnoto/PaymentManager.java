/*
 * Keeps a list of payments and blocks deletion of those payments, and of the orders they belong
 * to, while they are held. Adding a payment registers this manager as a delete-veto listener on
 * both the payment's serializer and its order's serializer, and removing it unregisters both, so
 * the two calls must stay paired. The serializers then call deleting, which throws a veto for a
 * held payment or for an order that a held payment points to.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public abstract class PaymentManager extends com.selnoto.util.TaskManager implements DeleteVetoListener {

    protected Vector payments = new Vector();

    /**
     * Any held payment counts as an update, so the manager reads as updated until the list is
     * empty.
     */
    public boolean isUpdated() {
        return payments.size() > 0;
    }

    public Enumeration getPayments() {
        return payments.elements();
    }

    protected void removePayment(long id) {
        Enumeration e = payments.elements();
        while (e.hasMoreElements()) {
            Payment payment = (Payment)e.nextElement();
            // Ids are compared by value, and the match goes through the other overload so that its
            // listeners are detached too.
            if (payment.getId() == id) {
                removePayment(payment);
            }
        }
    }

    protected void removePayment(Payment payment) {
        payments.remove(payment);
        payment.getSerializer().removeDeleteVetoListener(this);
        payment.getOrder().getSerializer().removeDeleteVetoListener(this);
    }

    public void addPayment(Payment payment) {
        // The contains check keeps a payment from being listed or registered as a listener twice.
        if (!payments.contains(payment)) {
            payments.addElement(payment);
            payment.getSerializer().addDeleteVetoListener(this);            
            payment.getOrder().getSerializer().addDeleteVetoListener(this);                        
        }
    }

    public void deleting(EventObject event) throws DeleteVetoException {
        Object source = event.getSource();
        if ((source instanceof Payment) && payments.contains(source)) {
            Payment payment = (Payment)source;
            throw new DeleteVetoException(payment, Selnoto.getResourceBundle().getString("PAYMENTMANAGER_PAYMENT_X_IS_PART_OF_PAYMENTMANAGER", new String[] { payment.getName() }));            
        } else if (source instanceof CustomerOrder) {
            boolean found = false;
             Iterator i = payments.iterator();
             while(i.hasNext()) {
                 Payment test = (Payment)i.next();
                 // Orders are matched by identity, not by equals.
                 found = test.getOrder() == source;
                 if (found) {
                     break;
                 }
             }
             if (found) {
                CustomerOrder order = (CustomerOrder)source;
                throw new DeleteVetoException(order, Selnoto.getResourceBundle().getString("PAYMENTMANAGER_CUSTOMER_ORDER_X_IS_PART_OF_PAYMENTMANAGER", new String[] { order.getName() }));                             
             }
        }        
    }   
}
