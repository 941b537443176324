/*
 * Keeps an in-memory registry of customer orders and records the pending changes to orders, their
 * selections, discounts and payments, driven by database write and delete events. written() adds
 * an order to the list and the remote-id index and records updated children. deleted() moves
 * objects from the updated records into the deleted records. deleting() vetoes the delete of any
 * object still recorded. The shared collections are guarded by collectionsLock. Registering this
 * manager as delete-veto listener on each recorded object's serializer is what lets deleting()
 * block a delete, and removeOrder drops every trace of an order and unregisters it again.
 */
package com.selnoto;

import com.selnoto.db.DeleteListener;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.Serializable;
import com.selnoto.db.WriteListener;
import com.selnoto.layout.AreaLocation;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.EventObject;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Acts as listener for the objects it tracks, so the same instance receives their write, delete
 * and pre-delete events.
 */
public abstract class OrderManager extends TaskManager implements DeleteListener,WriteListener,DeleteVetoListener{
   /**
    * Exposed through getCollectionsLock so callers can hold it across several calls, for example
    * while reading the live vectors returned by getDeletedSelection.
    */
   protected final Object collectionsLock = new Object ();
   protected Vector<CustomerOrder> orders = new Vector<CustomerOrder>();
   /**
    * Kept in step with orders: written() adds the entry, while removeOrder and deleted() drop it
    * only when it still points at the same order object.
    */
   protected HashMap<String, CustomerOrder> ordersByRemoteId = new HashMap<String, CustomerOrder>();
   /**
    * Maps a payment's remote id to its order's remote id; entries come from addPayment and
    * written(), and are dropped for each of an order's payments when the order leaves the index.
    */
   protected HashMap<String, String> orderRemoteIdsByPaymentRemoteId = new HashMap<String, String>();
   /**
    * Orders deleted after having been persisted; orders still flagged new are not recorded here
    * when deleted.
    */
   protected Vector<CustomerOrder> deletedOrders = new Vector<CustomerOrder>();
   /**
    * Orders written since they were tracked, each at most once.
    */
   protected Vector<CustomerOrder> updatedOrders = new Vector<CustomerOrder>();
   /**
    * Per-order vectors of pending child records, created on first use; a key's presence alone
    * makes isUpdated(order) true, even if its vector is empty.
    */
   protected Hashtable<CustomerOrder,Vector<MainSelection>> deletedSelections = new Hashtable<CustomerOrder,Vector<MainSelection>>();
   protected Hashtable<CustomerOrder,Vector<MainSelection>> updatedSelections = new Hashtable<CustomerOrder,Vector<MainSelection>>();
   protected Hashtable<CustomerOrder,Vector<CustomerOrderDiscount>> deletedDiscounts = new Hashtable<CustomerOrder,Vector<CustomerOrderDiscount>>();
   protected Hashtable<CustomerOrder,Vector<CustomerOrderDiscount>> updatedDiscounts = new Hashtable<CustomerOrder,Vector<CustomerOrderDiscount>>();
   /**
    * Pending payments per order; deleted() keeps these when the order itself is deleted.
    */
   protected Hashtable<CustomerOrder,Vector<Payment>> payments = new Hashtable<CustomerOrder,Vector<Payment>>();

   public Object getCollectionsLock() {
      return collectionsLock;
   }

   public Enumeration getOrders () {
      // Enumerates a copy, so callers can iterate outside the lock while written() or deleted()
      // change the list.
      synchronized (collectionsLock) {return new Vector(orders).elements();}
   }

   public Enumeration getOrders (User owner) {
      synchronized (collectionsLock) {
         Vector results = new Vector();
         Enumeration elements = orders.elements();
         while (elements.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) elements.nextElement();
            // Orders without an owner are skipped rather than causing a null dereference.
            if (order.getOwner() != null && order.getOwner ().equals (owner)) {results.addElement(order);}
         }
         return results.elements();
      }
   }

   public Enumeration getOrders (User user, Area area) {
      synchronized (collectionsLock) {
         Vector results = new Vector();
         Enumeration elements = orders.elements();
         while (elements.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) elements.nextElement();
            // Since && binds tighter than ||, an order matches when it belongs to the user or sits
            // in an area with the same id; area must be non-null whenever some order has an area.
            if (order.getOwner() != null && order.getOwner ().equals (user) || order.getArea() != null && order.getArea().getId() == area.getId()) {results.addElement(order);}
         }
         return results.elements();
      }
   }

   public boolean containsNewOrder (String name) {
      synchronized (collectionsLock) {
         Enumeration elements = orders.elements();
         CustomerOrder customerOrder = null;
         while (elements.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) elements.nextElement();
            // Only orders still flagged new are checked, and the name match is exact and
            // case-sensitive.
            if (order.isNew() && order.getName ().equals (name)) {
               customerOrder = order;
               break;
            }
         }
         return customerOrder != null;
      }
   }

   public boolean containsOrder (long id) {
      return findOrder(id) != null;
   }

   public boolean containsOrder (String remoteId) {
      return ordersByRemoteId.containsKey(remoteId);
   }

   public boolean contains (CustomerOrder order) {
      // Membership is by remote id, so a different object carrying the same remote id also counts
      // as contained.
      synchronized (collectionsLock) {return ordersByRemoteId.containsKey(order.getRemoteId());}
   }

   public boolean contains (String remoteId) {
      return containsOrder(remoteId);
   }

   public CustomerOrder findOrder(long id) {
      CustomerOrder customerOrder = null;
      // An id of -1 is treated as no id and returns null without scanning.
      if (id != -1) {
         synchronized (collectionsLock) {
            Enumeration elements = orders.elements();
            while (elements.hasMoreElements()) {
               CustomerOrder order = (CustomerOrder) elements.nextElement();
               if (order.getId() == id) {
                  customerOrder = order;
                  break;
               }
            }
         }
      }
      // The cache is cleared on every hit, after the lock is released.
      if (customerOrder != null) {customerOrder.clearCache();}
      return customerOrder;
   }

   public CustomerOrder getOrder (AreaLocation areaLocation) {
      CustomerOrder customerOrder = null;
      if (areaLocation != null) {
         synchronized (collectionsLock) {
            Enumeration elements = orders.elements();
            while (elements.hasMoreElements()) {
               CustomerOrder order = (CustomerOrder) elements.nextElement();
               // Matches on area location id; the first match in list order wins.
               if (order.getAreaLocation() != null && order.getAreaLocation().getId() == areaLocation.getId()) {
                  customerOrder = order;
                  break;
               }
            }
         }

      }
      if (customerOrder != null) {customerOrder.clearCache(); }
      return customerOrder;
   }

   public CustomerOrder getOrder (long id) {
      return findOrder(id);
   }

   public CustomerOrder getOrder (String remoteId) {
      CustomerOrder customerOrder = null;
      // A null or empty remote id returns null without touching the index.
      if (remoteId != null && remoteId.length() > 0) {
         synchronized (collectionsLock) {customerOrder = ordersByRemoteId.get(remoteId);}
      }
      if (customerOrder != null) {customerOrder.clearCache(); }
      return customerOrder;
   }

   public Vector<CustomerOrder> getOpenOrdersByCustomerTrackData (Store store, byte[] track1, byte[] track2, byte[] track3) {
      Vector<CustomerOrder> matches = new Vector<CustomerOrder>();
      if (track1 != null || track2 != null || track3 != null) {
         synchronized (collectionsLock) {
            for (CustomerOrder order : orders) {
               Customer customer = order.getCustomer();
               // Each track must agree: a null argument requires the customer's track to be null
               // too, a non-null one requires equal bytes. Example: track1 given, track2 and
               // track3 null matches only customers whose track1 bytes are equal and who have no
               // track2 or track3.
               if (!order.isClosed() && customer != null && ((track1 == null && customer.getTrack1(store) == null) || track1 != null && ByteUtils.equals(track1, customer.getTrack1(store))) && ((track2 == null && customer.getTrack2(store) == null) || track2 != null && ByteUtils.equals(track2, customer.getTrack2(store))) && ((track3 == null && customer.getTrack3(store) == null) || track3 != null && ByteUtils.equals(track3, customer.getTrack3(store)))) {
                  matches.addElement (order);
               }
            }
         }
      }
      return matches;
   }

   public Vector<CustomerOrder> getOpenOrdersByCustomerCardNumber (Store store, String cardNumber) {
      Vector<CustomerOrder> matches = new Vector<CustomerOrder>();
      if (cardNumber != null && cardNumber.length() > 0) {
         synchronized (collectionsLock) {
            for (CustomerOrder order : orders) {
               Customer customer = order.getCustomer();
               // Exact card-number match, looked up per store; closed orders and orders without a
               // customer are skipped.
               if (!order.isClosed() && customer != null && customer.getCardNumber(store) != null && customer.getCardNumber(store).equals (cardNumber)) { matches.addElement(order); }
            }
         }
      }
      return matches;
   }

   public Vector<CustomerOrder> getOpenOrdersByLast4 (Store store, String last4) {
      Vector<CustomerOrder> matches = new Vector<CustomerOrder>();
      if (last4 != null && last4.length() > 0) {
         synchronized (collectionsLock) {
            for (CustomerOrder order : orders) {
               // Matching of the digits is left to the order's own containsLast4.
               if (!order.isClosed() && order.containsLast4(last4)) { matches.addElement(order); }
            }
         }
      }
      return matches;
   }

   public Vector<CustomerOrder> getOpenOrdersByName (Store store, String name) {
      Vector<CustomerOrder> matches = new Vector<CustomerOrder>();
      if (name != null && name.length() > 0) {
         synchronized (collectionsLock) {
            for (CustomerOrder order : orders) {
               // Case-insensitive substring match: searching "ann" finds an order named "Joanna".
               if (!order.isClosed() && order.getName().toUpperCase().contains (name.toUpperCase())) { matches.addElement(order); }
            }
         }
      }
      return matches;
   }

   public boolean isManaged (long id) throws Exception {
      return findOrder(id) != null;
   }

   /**
    * Filters on the order's type code with ==.
    */
   public Enumeration getOrders (int type) {
      synchronized (collectionsLock) {
         Vector results = new Vector();
         Enumeration elements = orders.elements();
         while (elements.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) elements.nextElement();
            if (order.getType() == type) {
               results.addElement(order);
            }
         }
         return results.elements();
      }
   }

   protected void removeOrder(long id) {
      synchronized (collectionsLock) {
         // Iterates a copy because removeOrder(order) removes from orders during the loop; every
         // order carrying this id is removed, not only the first.
         Enumeration elements = new Vector(orders).elements();
         while (elements.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) elements.nextElement();
            if (order.getId() == id) {
               removeOrder(order);
            }
         }
      }
   }

   protected void removeOrder(String remoteId) {
      synchronized (collectionsLock) {
         // Only the order indexed under this remote id is removed; a null result leaves everything
         // unchanged.
         CustomerOrder customerOrder = ordersByRemoteId.get(remoteId);
         if (customerOrder != null) {
            removeOrder(customerOrder);
         }

      }
   }

   protected void removeOrder(CustomerOrder order) {
      synchronized (collectionsLock) {
         // The index entry and its payment mappings are dropped only when the order was in the
         // list and the index still maps its remote id to this same order, so an entry now held by
         // another order with that remote id survives.
         if (orders.remove(order) && ordersByRemoteId.containsKey(order.getRemoteId()) && order.equals(ordersByRemoteId.get(order.getRemoteId()))) {
            ordersByRemoteId.remove(order.getRemoteId());
            for (Payment payment : order.getPayments()) {
               orderRemoteIdsByPaymentRemoteId.remove(payment.getRemoteId());
            }
         }
         // Pending change records are discarded whether or not the order was in the list.
         deletedOrders.remove(order);
         updatedOrders.remove(order);
         deletedSelections.remove(order);
         updatedSelections.remove(order);
         deletedDiscounts.remove(order);
         updatedDiscounts.remove(order);
         payments.remove(order);
      }
      // Release and unregistering happen outside the lock; after this, deleting the order is no
      // longer vetoed by this manager.
      order.release();
      order.getSerializer().removeDeleteVetoListener(this);
   }

   public boolean isUpdated (CustomerOrder order) {
      // True when any pending record of any kind exists for the order.
      synchronized (collectionsLock) {return updatedOrders.contains(order) || deletedOrders.contains(order) || deletedSelections.containsKey(order) || updatedSelections.containsKey(order) || deletedDiscounts.containsKey(order) || updatedDiscounts.containsKey(order) || payments.containsKey(order);}
   }

   public boolean isUpdated (MainSelection selection) {
      synchronized (collectionsLock) {
         CustomerOrder order = selection.getOrder();
         Vector<MainSelection> orderSelections = updatedSelections.get(order);
         // Only updated selections count; a selection recorded as deleted returns false.
         return orderSelections != null && orderSelections.contains (selection);
      }
   }

   public boolean isUpdated (CustomerOrderDiscount discount) {
      synchronized (collectionsLock) {
         CustomerOrder order = discount.getOrder();
         Vector<CustomerOrderDiscount> orderDiscounts = updatedDiscounts.get(order);
         return orderDiscounts != null && orderDiscounts.contains (discount);
      }
   }

   public boolean isUpdated (Payment payment) {
      synchronized (collectionsLock) {
         CustomerOrder order = payment.getOrder(); 
         Vector<Payment> orderPayments = payments.get(order);     
         return orderPayments != null && orderPayments.contains (payment);
      }
   }

   public boolean isUpdated () {
      // True when anything at all is pending, including empty per-order vectors left behind.
      synchronized (collectionsLock) {return updatedOrders.size() > 0 || deletedOrders.size() > 0 || deletedSelections.size() > 0 || updatedSelections.size() > 0 || deletedDiscounts.size() > 0 || updatedDiscounts.size() > 0 || payments.size() > 0;}
   }

   public boolean containsNewOrders () {
      synchronized (collectionsLock) {
         Enumeration elements = orders.elements();
         boolean newOrders = false;
         while (elements.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) elements.nextElement();
            if (order.isNew()) {
               newOrders = true;
               break;
            }
         }
         // Stops at the first order still flagged new.
         return newOrders;
      }
   }

   public Vector<MainSelection> getDeletedSelection (CustomerOrder order) {
      // Returns the live vector, not a copy, or null when none was recorded; it is read without
      // taking the lock.
      return deletedSelections.get(order);
   }

   public Vector<CustomerOrderDiscount> getDeletedDiscount (CustomerOrder order) {
      return deletedDiscounts.get(order);
   }

   public void addPayment (Payment payment) {
      synchronized (collectionsLock) {
         CustomerOrder order = payment.getOrder();
         Vector<Payment> orderPayments = payments.get (order);
         // The vector is created on the first payment; a payment already recorded is not added
         // twice.
         if (orderPayments == null) {
            orderPayments = new Vector<Payment>();
            orderPayments.addElement (payment);
            payments.put (order, orderPayments);
         }
         else if (!orderPayments.contains (payment)) {
            orderPayments.addElement(payment);
         }
         // The payment index is refreshed on every call, even for a duplicate.
         orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), order.getRemoteId());
      }
      // Registered after the lock is released, so the payment's delete is vetoed while it is
      // pending.
      payment.getSerializer().addDeleteVetoListener(this);
   }

   /**
    * Moves the deleted object into the deleted records and lets go of pending updates that no
    * longer apply.
    */
   public void deleted (EventObject event) {
      Serializable serializable = (Serializable) event.getSource();
      if (serializable instanceof CustomerOrder) {
         CustomerOrder order = (CustomerOrder) serializable;
         boolean remove = false;
         synchronized (collectionsLock) {
            if (orders.contains(order)) {
               // Same guarded index cleanup as in removeOrder.
               if (orders.remove(order) && ordersByRemoteId.containsKey(order.getRemoteId()) && order.equals(ordersByRemoteId.get(order.getRemoteId()))) {
                  ordersByRemoteId.remove(order.getRemoteId());
                  for (Payment payment : order.getPayments()) {
                     orderRemoteIdsByPaymentRemoteId.remove(payment.getRemoteId());
                  }
               }
               // An order never persisted is simply dropped from the list, with no deleted record.
               if (!order.isNew()) {deletedOrders.addElement (order);}
            }
            // A written order becomes a deleted one, so its update record gives way to a delete
            // record; this happens even for an order flagged new.
            if (updatedOrders.contains(order)) {
               updatedOrders.remove(order);
               if (!deletedOrders.contains(order)) {
                  deletedOrders.addElement (order);
               }
            }
            // Pending selection and discount records of the deleted order are discarded; its
            // pending payments are kept.
            deletedSelections.remove(order);
            updatedSelections.remove(order);
            deletedDiscounts.remove(order);
            updatedDiscounts.remove(order);
            // The listener is removed only when no record at all remains. Pending payments, or a
            // deleted record for a persisted order, keep the order registered, so deleting() keeps
            // vetoing it.
            remove = !orders.contains(order) && !deletedOrders.contains(order) && !updatedOrders.contains(order) && !deletedSelections.containsKey(order) && !updatedSelections.containsKey(order) && !deletedDiscounts.containsKey(order) && !updatedDiscounts.containsKey(order) && !payments.containsKey(order);
         }
         if (remove) {
            order.getSerializer().removeDeleteVetoListener(this);
         }
      }
      else if (serializable instanceof MainSelection) {
         MainSelection selection = (MainSelection) serializable;
         synchronized (collectionsLock) {
            CustomerOrder order = selection.getOrder();
            // The selection leaves the updated vector, and a deleted vector is created on first
            // use.
            Vector<MainSelection> orderSelections = updatedSelections.get(order);
            if (orderSelections != null) {
               orderSelections.remove(selection);
            }
            orderSelections = this.deletedSelections.get(order);
            if (orderSelections != null) {
               orderSelections.addElement (selection);
            }
            else {
               orderSelections = new Vector<MainSelection>();
               orderSelections.addElement (selection);
               deletedSelections.put (order, orderSelections);
            }
         }
         // This selection's deletion is no longer vetoed by this manager once recorded.
         selection.getSerializer().removeDeleteVetoListener(this);
      }
      else if (serializable instanceof CustomerOrderDiscount) {
         CustomerOrderDiscount discount = (CustomerOrderDiscount) serializable;
         synchronized (collectionsLock) {
            CustomerOrder order = discount.getOrder();
            Vector<CustomerOrderDiscount> orderDiscounts = updatedDiscounts.get(order);
            if (orderDiscounts != null) {
               orderDiscounts.remove(discount);
            }
            orderDiscounts = deletedDiscounts.get(order);
            if (orderDiscounts != null) {
               orderDiscounts.addElement(discount);
            }
            else {
               orderDiscounts = new Vector<CustomerOrderDiscount>();
               orderDiscounts.addElement(discount);
               deletedDiscounts.put(order, orderDiscounts);
            }

         }
         // Same handling for discounts as for selections above.
         discount.getSerializer().removeDeleteVetoListener(this);
      }
   }

   /**
    * Records the written object as pending and registers for veto on it and, for children, on its
    * order.
    */
   public void written (EventObject event) {
      Serializable serializable = (Serializable) event.getSource();
      if (serializable instanceof CustomerOrder) {
         CustomerOrder order = (CustomerOrder) serializable;
         synchronized (collectionsLock) {
            // Only the first write adds the order to the list and the index; later writes only
            // make sure the update record exists.
            if (!orders.contains(order)) {
               orders.addElement (order);
               ordersByRemoteId.put(order.getRemoteId(), order);
               for (Payment payment : order.getPayments()) {
                  orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), order.getRemoteId());
               }
            }
            if (!updatedOrders.contains(order)) {
               updatedOrders.addElement (order);
            }
         }
         // Registered outside the lock; later calls with the same listener are made on every
         // write.
         order.getSerializer().addDeleteVetoListener(this);
      }
      else if (serializable instanceof MainSelection) {
         MainSelection selection = (MainSelection) serializable;
         CustomerOrder order = selection.getOrder();
         synchronized (collectionsLock) {
            // Per-order vector created on first use, and a selection is recorded only once.
            Vector<MainSelection> orderSelections = updatedSelections.get(order);
            if (orderSelections == null) {
               orderSelections = new Vector<MainSelection>();
               orderSelections.addElement(selection);
               updatedSelections.put(order, orderSelections);
            }
            else if (!orderSelections.contains(selection)) {
               orderSelections.addElement(selection);
            }
         }
         selection.getSerializer().addDeleteVetoListener(this);
         // Registering on the parent order too means that order's delete is vetoed while it owns a
         // pending selection, since deleting() checks the keys of updatedSelections.
         order.getSerializer().addDeleteVetoListener(this);
      }
      else if (serializable instanceof CustomerOrderDiscount) {
         CustomerOrderDiscount discount = (CustomerOrderDiscount) serializable;
         CustomerOrder order = discount.getOrder();
         synchronized (collectionsLock) {
            Vector<CustomerOrderDiscount> orderDiscounts = updatedDiscounts.get(order);
            if (orderDiscounts == null) {
               orderDiscounts = new Vector<CustomerOrderDiscount>();
               orderDiscounts.addElement(discount);
               updatedDiscounts.put(order, orderDiscounts);
            }
            else if (!orderDiscounts.contains(discount)) {
               orderDiscounts.addElement(discount);
            }
         }
         discount.getSerializer().addDeleteVetoListener(this);
         order.getSerializer().addDeleteVetoListener(this);
      }
      else if (serializable instanceof Payment) {
         Payment payment = (Payment) serializable;
         CustomerOrder order = payment.getOrder();
         synchronized (collectionsLock) {
            Vector<Payment> orderPayments = payments.get (order);
            if (orderPayments == null) {
               orderPayments = new Vector<Payment>();
               orderPayments.addElement(payment);
               payments.put(order, orderPayments);
            }
            else if (!orderPayments.contains(payment)) {
               orderPayments.addElement(payment);
            }
            // The payment index follows the payment's current order remote id on each write.
            orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), order.getRemoteId());
         }
         payment.getSerializer().addDeleteVetoListener(this);
         order.getSerializer().addDeleteVetoListener(this);
      }
   }

   /**
    * Throws DeleteVetoException with a localized message naming the object when it is still
    * recorded here; otherwise returns normally and the delete proceeds.
    */
   public void deleting (EventObject event) throws DeleteVetoException {
      synchronized (collectionsLock) {
         Object source = event.getSource();
         // An order is vetoed while it appears in any of the eight collections, either as an
         // element or as a key.
         if (source instanceof CustomerOrder && (orders.contains((CustomerOrder)source) || deletedOrders.contains((CustomerOrder)source) || updatedOrders.contains((CustomerOrder)source) || deletedSelections.containsKey((CustomerOrder)source) || updatedSelections.containsKey((CustomerOrder)source) || deletedDiscounts.containsKey((CustomerOrder)source) || updatedDiscounts.containsKey((CustomerOrder)source) || payments.containsKey((CustomerOrder)source))) {
            CustomerOrder order = (CustomerOrder) source;
            String msg[] = {order.getName()};
            throw new DeleteVetoException (order, Selnoto.getResourceBundle().getString("ORDERMANAGER_ORDER_X_IS_PART_OF_ORDERMANAGER", msg));
         }
         else if (source instanceof MainSelection) {
            MainSelection selection = (MainSelection) source;
            boolean vetoed = false;
            // A selection is vetoed if any order's updated or deleted vector contains it; each
            // vector is scanned until a hit is found.
            Collection<Vector<MainSelection>> collection = updatedSelections.values();
            Iterator<Vector<MainSelection>> iterator = collection.iterator();
            while (iterator.hasNext()) {
               if (iterator.next().contains (selection)) {
                  vetoed = true;
                  break;
               }
            }
            if (!vetoed) {
               collection = deletedSelections.values();
               iterator = collection.iterator();
               while (iterator.hasNext()) {
                  if (iterator.next().contains (selection)) {
                     vetoed = true;
                     break;
                  }
               }
            }
            if (vetoed) {
               String msg[] = {selection.getName()};
               throw new DeleteVetoException (selection, Selnoto.getResourceBundle().getString("ORDERMANAGER_SELECTION_X_IS_PART_OF_ORDERMANAGER", msg));
            }
         }
         else if (source instanceof CustomerOrderDiscount) {
            CustomerOrderDiscount discount = (CustomerOrderDiscount) source;
            boolean vetoed = false;
            // Same two-pass scan as for selections, over discount vectors.
            Collection<Vector<CustomerOrderDiscount>> collection = updatedDiscounts.values();
            Iterator<Vector<CustomerOrderDiscount>> iterator = collection.iterator();
            while (iterator.hasNext()) {
               if (iterator.next().contains (discount)) {
                  vetoed = true;
                  break;
               }
            }
            if (!vetoed) {
               collection = deletedDiscounts.values();
               iterator = collection.iterator();
               while (iterator.hasNext()) {
                  if (iterator.next().contains (discount)) {
                     vetoed = true;
                     break;
                  }
               }
            }
            if (vetoed) {
               String msg[] = {discount.getName()};
               throw new DeleteVetoException (discount, Selnoto.getResourceBundle().getString("ORDERMANAGER_DISCOUNT_X_IS_PART_OF_ORDERMANAGER", msg));
            }
         }
         else if (source instanceof Payment) {
            Payment payment = (Payment) source;
            boolean vetoed = false;
            // Only pending payment vectors are checked, since no deleted-payment record exists.
            Collection<Vector<Payment>> collection = payments.values();
            Iterator<Vector<Payment>> iterator = collection.iterator();
            while (iterator.hasNext()) {
               if (iterator.next().contains (payment)) {
                  vetoed = true;
                  break;
               }
            }
            if (vetoed) {
               String msg[] = {payment.getName()};
               throw new DeleteVetoException (payment, Selnoto.getResourceBundle().getString("ORDERMANAGER_PAYMENT_X_IS_PART_OF_ORDERMANAGER", msg));
            }
         }
      }
   }
   
   /**
    * Counts over a snapshot, so the lock is not held; only open, non-future orders whose location
    * equals the given one via equals are counted.
    */
   public int getOrderCount (AreaLocation location){
      Enumeration enumeration = getOrders ();
      int count = 0;
      while (enumeration.hasMoreElements ()) {
         CustomerOrder order = (CustomerOrder) enumeration.nextElement ();
         if (!order.isClosed () && !order.isFutureOrder() && order.getAreaLocation() != null && order.getAreaLocation().equals(location)) {
            count++;
         }
      }
      return count;
   }   
   
   /**
    * Sums the user's comp and discount amounts over all managed orders, replacing the stored copy
    * of pendingOrder with pendingOrder itself. Example: managed A (remote r1, 300) and B (remote
    * r2, 200), with pendingOrder r2 at 500, gives 300 + 500 = 800.
    */
   public long getCompAndDiscountTotal(User user, CustomerOrder pendingOrder) {
      Enumeration enumeration = getOrders();
      long total = 0;
      while (enumeration.hasMoreElements()) {
         CustomerOrder order = (CustomerOrder) enumeration.nextElement();
         // When pendingOrder is given, every managed order must have a non-null remote id.
         if (pendingOrder == null || !order.getRemoteId().equals (pendingOrder.getRemoteId())) {
            total += getCompAndDiscountTotal(order, user);
         }
      }
      if (pendingOrder != null) {
         total += getCompAndDiscountTotal(pendingOrder, user);
      }
      return total;
   }

   /**
    * Adds the comp amount of each active selection comped by the user and the amount of each
    * discount the user applied or authorised; a discount both applied and authorised by the user
    * is counted once.
    */
   private long getCompAndDiscountTotal(CustomerOrder order, User user) {
      long amount = 0;
      
      for (MainSelection selection : order.getActiveSelections()) {
         if (selection.getComplimentaryBy() != null && selection.getComplimentaryBy().equals(user)) {
            amount += selection.getComplimentaryAmount();
         }
      }
      for (CustomerOrderDiscount discount : order.getDiscounts()) {
         // && binds tighter than ||, so either a matching discounter or a matching authoriser
         // qualifies.
         if (discount.getDiscBy() != null && discount.getDiscBy().equals(user)
                 || discount.getAuthBy() != null && discount.getAuthBy().equals(user)) {
            amount += discount.getAmount();
         }
      }
      return amount;
    }
}
