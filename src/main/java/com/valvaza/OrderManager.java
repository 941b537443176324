/*
 * Keeps an in-memory set of customer orders, indexed by remote id and by payment remote id, and
 * records per-order pending changes to orders, selections, discounts and payments. The changes are
 * fed in through persistence callbacks: written adds or marks items as updated, deleted moves them
 * into deleted sets, and deleting throws DeleteVetoException for any object that is still tracked.
 * Every collection is guarded by collectionsLock. Most queries build a fresh Vector under that
 * lock and return it, so callers can iterate without holding it. removeOrder clears an order from
 * every collection and unregisters the veto listener, after which the order may be deleted.
 */
package com.valvaza;

import com.torberix.db.DeleteListener;
import com.torberix.db.DeleteVetoException;
import com.torberix.db.DeleteVetoListener;
import com.torberix.db.Serializable;
import com.torberix.db.WriteListener;
import com.torberix.util.ByteUtils;
import com.torberix.util.EventObject;
import com.torberix.util.ResourceBundle;
import com.valvaza.layout.AreaLocation;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The class attaches itself only as a delete-veto listener, object by object, in written and
 * addPayment; written and deleted run only if the class is registered as a write and delete
 * listener.
 */
public abstract class OrderManager extends TaskManager implements DeleteListener, WriteListener, DeleteVetoListener {
  /**
   * A single monitor for every collection below. getCollectionsLock returns it, so callers can
   * hold it across several calls and see one consistent state.
   */
  protected final Object collectionsLock = new Object();

  /**
   * Managed orders in insertion order. written appends an order once, the first time it is
   * written.
   */
  protected Vector<CustomerOrder> orders = new Vector<CustomerOrder>();
  /**
   * Kept in step with orders by written, removeOrder and deleted. An entry is removed only when it
   * maps to the very order being removed, so a different order registered under the same remote id
   * survives.
   */
  protected HashMap<String, CustomerOrder> ordersByRemoteId = new HashMap<String, CustomerOrder>();
  /**
   * Maps a payment's remote id to the remote id of its order. written and addPayment fill it, and
   * it is cleared per payment when the order leaves the index.
   */
  protected HashMap<String, String> orderRemoteIdsByPaymentRemoteId = new HashMap<String, String>();

  /**
   * Orders whose deletion is pending. deleted adds an order here only if the order is not new or
   * had already been written.
   */
  protected Vector<CustomerOrder> deletedOrders = new Vector<CustomerOrder>();
  /**
   * Orders reported by written, each held once; deleted moves entries from here to deletedOrders.
   */
  protected Vector<CustomerOrder> updatedOrders = new Vector<CustomerOrder>();

  /**
   * Per order, the selections whose deletion was reported. The list is appended without a
   * duplicate check.
   */
  protected Hashtable<CustomerOrder, Vector<MainSelection>> deletedSelections =
          new Hashtable<CustomerOrder, Vector<MainSelection>>();
  /**
   * Per order, the written selections, with no duplicates; deleted moves a selection from here to
   * deletedSelections.
   */
  protected Hashtable<CustomerOrder, Vector<MainSelection>> updatedSelections =
          new Hashtable<CustomerOrder, Vector<MainSelection>>();

  /**
   * The same pair of per-order change lists as the selection tables, here for discounts.
   */
  protected Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>> deletedDiscounts =
          new Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>>();
  protected Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>> updatedDiscounts =
          new Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>>();

  /**
   * Per order, the payments that were written or added through addPayment, with no duplicates. Any
   * entry makes isUpdated true, and deleting then vetoes removal of both the payment and its
   * order.
   */
  protected Hashtable<CustomerOrder, Vector<Payment>> payments =
          new Hashtable<CustomerOrder, Vector<Payment>>();

  public Object getCollectionsLock() {
    return collectionsLock;
  }

  /**
   * Copies the list under the lock, so the returned enumeration does not see later additions or
   * removals.
   */
  public Enumeration getOrders() {
    synchronized (collectionsLock) {
      return new Vector<CustomerOrder>(orders).elements();
    }
  }

  /**
   * Matches by owner equality; an order with no owner never matches.
   */
  public Enumeration getOrders(User user) {
    synchronized (collectionsLock) {
      Vector result = new Vector();
      CustomerOrder order;

      for (Enumeration iter = orders.elements(); iter.hasMoreElements();) {
        order = (CustomerOrder) iter.nextElement();

        if (order.getOwner() != null && order.getOwner().equals(user)) {
          result.addElement(order);
        }
      }

      return result.elements();
    }
  }

  /**
   * An order matches if the user owns it or its area id equals area's id. area is dereferenced
   * only for orders the user does not own that have an area.
   */
  public Enumeration getOrders(User user, Area area) {
    synchronized (collectionsLock) {
      Vector result = new Vector();
      CustomerOrder order;

      for (Enumeration iter = orders.elements(); iter.hasMoreElements();) {
        order = (CustomerOrder) iter.nextElement();

        if ((order.getOwner() != null && order.getOwner().equals(user))
                || (order.getArea() != null && order.getArea().getId() == area.getId())) {
          result.addElement(order);
        }
      }

      return result.elements();
    }
  }

  /**
   * Case-sensitive exact name match, limited to orders flagged new; it stops at the first hit.
   */
  public boolean containsNewOrder(String orderName) {
    synchronized (collectionsLock) {
      CustomerOrder order = null;
      for (Enumeration iter = orders.elements(); iter.hasMoreElements();) {
        CustomerOrder curOrder = (CustomerOrder) iter.nextElement();
        if (curOrder.isNew() && curOrder.getName().equals(orderName)) {
          order = curOrder;
          break;
        }
      }
      return order != null;
    }
  }

  /**
   * Goes through findOrder, so a hit also has clearCache called on it.
   */
  public boolean containsOrder(long id) {
    return findOrder(id) != null;
  }

  /**
   * Answers from the remote-id index alone.
   */
  public boolean containsOrder(String orderRemoteId) {
    return ordersByRemoteId.containsKey(orderRemoteId);
  }

  /**
   * Membership is decided by remote id, not identity, so another object with the same remote id
   * counts as contained.
   */
  public boolean contains(CustomerOrder order) {
    synchronized (collectionsLock) {
      return ordersByRemoteId.containsKey(order.getRemoteId());
    }
  }

  public boolean contains(String orderRemoteId) {
    return containsOrder(orderRemoteId);
  }

  /**
   * Linear scan by id; -1 returns null without scanning. clearCache is called on the hit after the
   * lock has been released.
   */
  public CustomerOrder findOrder(long id) {
    CustomerOrder order = null;

    if (id != -1L) {
      synchronized (collectionsLock) {
        for (Enumeration iter = orders.elements(); iter.hasMoreElements();) {
          CustomerOrder curOrder = (CustomerOrder) iter.nextElement();

          if (curOrder.getId() == id) {
            order = curOrder;
            break;
          }
        }
      }
    }

    if (order != null) {
      order.clearCache();
    }

    return order;
  }

  /**
   * Returns the first order whose area location has the same id as aLoc, comparing by id rather
   * than by equals; a null aLoc yields null.
   */
  public CustomerOrder getOrder(AreaLocation aLoc) {
    CustomerOrder order = null;

    if (aLoc != null) {
      synchronized (collectionsLock) {
        for (Enumeration iter = orders.elements(); iter.hasMoreElements();) {
          CustomerOrder curOrder = (CustomerOrder) iter.nextElement();

          if ((curOrder.getAreaLocation() != null)
                  && (curOrder.getAreaLocation().getId() == aLoc.getId())) {
            order = curOrder;
            break;
          }
        }
      }
    }

    if (order != null) {
      order.clearCache();
    }

    return order;
  }

  public CustomerOrder getOrder(long orderId) {
    return findOrder(orderId);
  }

  /**
   * A null or empty id returns null without a lookup; a hit has clearCache called on it, as in
   * findOrder.
   */
  public CustomerOrder getOrder(String orderRemoteId) {
    CustomerOrder order = null;

    if (orderRemoteId != null && orderRemoteId.length() > 0) {
      synchronized (collectionsLock) {
        order = ordersByRemoteId.get(orderRemoteId);
      }
    }

    if (order != null) {
      order.clearCache();
    }

    return order;
  }

  /**
   * Each track is compared byte-wise with the customer's track for this store, and a null argument
   * matches only a customer with no track in that slot. For example, track1 = X with the other two
   * null matches only open orders whose customer has track1 X and no track2 or track3. If all
   * three are null, the result is empty without a scan.
   */
  public Vector<CustomerOrder> getOpenOrdersByCustomerTrackData(Store store, byte[] track1, byte[] track2,
                                                                byte[] track3) {
    Vector<CustomerOrder> result = new Vector<CustomerOrder>();

    if (track1 != null || track2 != null || track3 != null) {
      synchronized (collectionsLock) {
        Customer customer;

        for (CustomerOrder order : orders) {
          customer = order.getCustomer();
          if (!order.isClosed() && customer != null
                  && ((track1 == null && customer.getTrack1(store) == null) || (track1 != null && ByteUtils
                  .equals(track1, customer.getTrack1(store))))
                  && ((track2 == null && customer.getTrack2(store) == null) || (track2 != null && ByteUtils
                  .equals(track2, customer.getTrack2(store))))
                  && ((track3 == null && customer.getTrack3(store) == null) || (track3 != null && ByteUtils
                  .equals(track3, customer.getTrack3(store))))) {
            result.addElement(order);
          }
        }
      }
    }

    return result;
  }

  /**
   * Exact, case-sensitive comparison with the customer's card number for this store; a null or
   * empty number yields an empty result.
   */
  public Vector<CustomerOrder> getOpenOrdersByCustomerCardNumber(Store store, String cardNumber) {
    Vector<CustomerOrder> result = new Vector<CustomerOrder>();

    if (cardNumber != null && cardNumber.length() > 0) {
      synchronized (collectionsLock) {
        Customer customer;

        for (CustomerOrder order : orders) {
          customer = order.getCustomer();
          if (!order.isClosed() && customer != null && customer.getCardNumber(store) != null
                  && customer.getCardNumber(store).equals(cardNumber)) {
            result.addElement(order);
          }
        }
      }
    }

    return result;
  }

  /**
   * The match itself is decided by order.containsLast4, applied to open orders only.
   */
  public Vector<CustomerOrder> getOpenOrdersByLast4(Store store, String last4) {
    Vector<CustomerOrder> result = new Vector<CustomerOrder>();

    if (last4 != null && last4.length() > 0) {
      synchronized (collectionsLock) {
        for (CustomerOrder order : orders) {
          if (!order.isClosed() && order.containsLast4(last4)) {
            result.addElement(order);
          }
        }
      }
    }

    return result;
  }

  /**
   * Case-insensitive substring match on the order name; for example, "smi" matches an open order
   * named "Smith".
   */
  public Vector<CustomerOrder> getOpenOrdersByName(Store store, String name) {
    Vector<CustomerOrder> result = new Vector<CustomerOrder>();

    if (name != null && name.length() > 0) {
      synchronized (collectionsLock) {
        for (CustomerOrder order : orders) {
          if (!order.isClosed() && order.getName().toUpperCase().contains(name.toUpperCase())) {
            result.addElement(order);
          }
        }
      }
    }

    return result;
  }

  /**
   * Same test as containsOrder(long), including the clearCache side effect of findOrder.
   */
  public boolean isManaged(long id) throws Exception {
    return findOrder(id) != null;
  }

  /**
   * Orders are kept when their getType equals type exactly.
   */
  public Enumeration getOrders(int type) {
    synchronized (collectionsLock) {
      Vector result = new Vector();
      CustomerOrder order;

      for (Enumeration iter = orders.elements(); iter.hasMoreElements();) {
        order = (CustomerOrder) iter.nextElement();

        if (order.getType() == type) {
          result.addElement(order);
        }
      }

      return result.elements();
    }
  }

  /**
   * Each order with this id is handed to removeOrder(CustomerOrder).
   */
  protected void removeOrder(long orderId) {
    synchronized (collectionsLock) {
      for (Enumeration iter = orders.elements(); iter.hasMoreElements();) {
        CustomerOrder order = (CustomerOrder) iter.nextElement();
        if (order.getId() == orderId) {
          removeOrder(order);
        }
      }
    }
  }

  /**
   * An unknown remote id does nothing.
   */
  protected void removeOrder(String orderRemoteId) {
    synchronized (collectionsLock) {
      CustomerOrder order = ordersByRemoteId.get(orderRemoteId);
      if (order != null) {
        removeOrder(order);
      }
    }
  }

  /**
   * Removes the order from every collection, discarding its pending changes, then releases it and
   * unregisters the veto listener outside the lock. release and the unregistering run even if the
   * order was not in orders.
   */
  protected void removeOrder(CustomerOrder order) {
    synchronized (collectionsLock) {
      // The index and payment lookups are cleared only when the order was in orders and the index
      // maps its remote id to this very order.
      if (orders.remove(order)) {
        if (ordersByRemoteId.containsKey(order.getRemoteId())
                && order.equals(ordersByRemoteId.get(order.getRemoteId()))) {
          ordersByRemoteId.remove(order.getRemoteId());

          // Drop the payment lookups of this order.
          for (Payment payment : order.getPayments()) {
            orderRemoteIdsByPaymentRemoteId.remove(payment.getRemoteId());
          }
        }
      }

      // The change sets are cleared whether or not the order was in orders.
      deletedOrders.remove(order);
      updatedOrders.remove(order);
      deletedSelections.remove(order);
      updatedSelections.remove(order);
      deletedDiscounts.remove(order);
      updatedDiscounts.remove(order);
      payments.remove(order);
    }

    // After this, deleting no longer vetoes this order through this manager.
    order.release();
    order.getSerializer().removeDeleteVetoListener(this);
  }

  /**
   * True if the order appears in any change set. This is the same test deleting applies to orders,
   * minus membership in orders.
   */
  public boolean isUpdated(CustomerOrder order) {
    boolean updated = false;

    synchronized (collectionsLock) {
      updated = updatedOrders.contains(order) ||
              deletedOrders.contains(order) ||
              deletedSelections.containsKey(order) ||
              updatedSelections.containsKey(order) ||
              deletedDiscounts.containsKey(order) ||
              updatedDiscounts.containsKey(order) ||
              payments.containsKey(order);
    }

    return updated;
  }

  /**
   * Looks only at updated selections; a deleted selection gives false.
   */
  public boolean isUpdated(MainSelection selection) {
    boolean updated = false;

    synchronized (collectionsLock) {
      CustomerOrder order = selection.getOrder();

      Vector<MainSelection> updatedSels = updatedSelections.get(order);
      updated = updatedSels != null && updatedSels.contains(selection);
    }

    return updated;
  }

  /**
   * Looks only at updated discounts of the discount's order.
   */
  public boolean isUpdated(CustomerOrderDiscount discount) {
    boolean updated = false;

    synchronized (collectionsLock) {
      CustomerOrder order = discount.getOrder();

      Vector<CustomerOrderDiscount> updatedDiscs = updatedDiscounts.get(order);
      updated = updatedDiscs != null && updatedDiscs.contains(discount);
    }

    return updated;
  }

  /**
   * True once the payment was recorded by written or addPayment for its order.
   */
  public boolean isUpdated(Payment payment) {
    boolean updated = false;

    synchronized (collectionsLock) {
      CustomerOrder order = payment.getOrder();

      Vector<Payment> updatedPayments = payments.get(order);
      updated = updatedPayments != null && updatedPayments.contains(payment);
    }

    return updated;
  }

  /**
   * True if any change set, for any order, holds an entry.
   */
  public boolean isUpdated() {
    boolean updated = false;

    synchronized (collectionsLock) {
      updated = updatedOrders.size() > 0 || deletedOrders.size() > 0 || deletedSelections.size() > 0 ||
              updatedSelections.size() > 0 || deletedDiscounts.size() > 0 || updatedDiscounts.size() > 0 ||
              payments.size() > 0;
    }

    return updated;
  }

  /**
   * Stops at the first order flagged new.
   */
  public boolean containsNewOrders() {
    synchronized (collectionsLock) {
      boolean containsNewOrders = false;

      for (Enumeration iter = orders.elements(); iter.hasMoreElements();) {
        if (((CustomerOrder) iter.nextElement()).isNew()) {
          containsNewOrders = true;
          break;
        }
      }

      return containsNewOrders;
    }
  }

  /**
   * Returns the stored list itself, not a copy, or null when the order has no deleted selections.
   */
  public Vector<MainSelection> getDeletedSelection(CustomerOrder order) {
    return deletedSelections.get(order);
  }

  public Vector<CustomerOrderDiscount> getDeletedDiscount(CustomerOrder order) {
    return deletedDiscounts.get(order);
  }

  /**
   * Records the payment as written does, but attaches the veto listener only to the payment, not
   * to its order. The payment lookup is set even if the order is not managed.
   */
  public void addPayment(Payment payment) {
    synchronized (collectionsLock) {
      CustomerOrder order = payment.getOrder();

      Vector<Payment> paymentsVector = payments.get(order);

      if (paymentsVector == null) {
        paymentsVector = new Vector<Payment>();
        paymentsVector.addElement(payment);
        payments.put(order, paymentsVector);
      } else if (!paymentsVector.contains(payment)) {
        paymentsVector.addElement(payment);
      }

      // Maps to the order's remote id whether or not that order is in ordersByRemoteId.
      orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), order.getRemoteId());
    }

    payment.getSerializer().addDeleteVetoListener(this);
  }

  /**
   * Dispatches on the type of the deleted object; any other type is ignored.
   */
  public void deleted(EventObject e) {
    Serializable obj = (Serializable) e.getSource();

    if (obj instanceof CustomerOrder) {
      CustomerOrder order = (CustomerOrder) obj;

      boolean removeVetoListener = false;

      synchronized (collectionsLock) {
        // A new order reaches deletedOrders only through the updatedOrders branch below. For
        // example, a new order that was written is in orders and updatedOrders; it is skipped here
        // because it is new, then moved to deletedOrders because it was updated.
        if (orders.contains(order)) {
          if (orders.remove(order)) {
            if (ordersByRemoteId.containsKey(order.getRemoteId())
                    && order.equals(ordersByRemoteId.get(order.getRemoteId()))) {
              ordersByRemoteId.remove(order.getRemoteId());

              // Drop the payment lookups of this order.
              for (Payment payment : order.getPayments()) {
                orderRemoteIdsByPaymentRemoteId.remove(payment.getRemoteId());
              }
            }
          }

          if (!order.isNew()) {
            deletedOrders.addElement(order);
          }
        }

        if (updatedOrders.contains(order)) {
          updatedOrders.remove(order);

          if (!deletedOrders.contains(order)) {
            deletedOrders.addElement(order);
          }
        }

        // Pending selection and discount changes of the deleted order are dropped, but its
        // payments entry is kept.
        deletedSelections.remove(order);
        updatedSelections.remove(order);

        deletedDiscounts.remove(order);
        updatedDiscounts.remove(order);

        // The veto listener is dropped only if the order is left in no collection. An order that
        // is in deletedOrders or has payments keeps the listener, so deleting still vetoes it.
        removeVetoListener = !orders.contains(order) && !deletedOrders.contains(order) &&
                !updatedOrders.contains(order) && !deletedSelections.containsKey(order) &&
                !updatedSelections.containsKey(order) && !deletedDiscounts.containsKey(order) &&
                !updatedDiscounts.containsKey(order) && !payments.containsKey(order);
      }

      if (removeVetoListener) {
        order.getSerializer().removeDeleteVetoListener(this);
      }
    } else if (obj instanceof MainSelection) {
      // The selection moves from its order's updated list to the deleted list; repeated events
      // append it again.
      MainSelection selection = (MainSelection) obj;

      synchronized (collectionsLock) {
        CustomerOrder order = selection.getOrder();

        Vector<MainSelection> vector = updatedSelections.get(order);
        if (vector != null) {
          vector.remove(selection);
        }

        vector = deletedSelections.get(order);
        if (vector != null) {
          vector.addElement(selection);
        } else {
          vector = new Vector<MainSelection>();
          vector.addElement(selection);
          deletedSelections.put(order, vector);
        }
      }

      selection.getSerializer().removeDeleteVetoListener(this);
    } else if (obj instanceof CustomerOrderDiscount) {
      // Handled exactly like a selection, using the discount tables.
      CustomerOrderDiscount discount = (CustomerOrderDiscount) obj;

      synchronized (collectionsLock) {
        CustomerOrder order = discount.getOrder();

        Vector<CustomerOrderDiscount> vector = updatedDiscounts.get(order);
        if (vector != null) {
          vector.remove(discount);
        }

        vector = deletedDiscounts.get(order);
        if (vector != null) {
          vector.addElement(discount);
        } else {
          vector = new Vector<CustomerOrderDiscount>();
          vector.addElement(discount);
          deletedDiscounts.put(order, vector);
        }
      }

      discount.getSerializer().removeDeleteVetoListener(this);
    }
  }

  /**
   * Dispatches on the type of the written object; any other type is ignored.
   */
  public void written(EventObject e) {
    Serializable obj = (Serializable) e.getSource();

    if (obj instanceof CustomerOrder) {
      CustomerOrder order = (CustomerOrder) obj;

      synchronized (collectionsLock) {
        // The first write of an unknown order adds it and indexes it and its payments; every
        // written order is then placed in updatedOrders once.
        if (!orders.contains(order)) {
          orders.addElement(order);
          ordersByRemoteId.put(order.getRemoteId(), order);

          // Register the order's payments in the lookup.
          for (Payment payment : order.getPayments()) {
            orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), order.getRemoteId());
          }
        }

        if (!updatedOrders.contains(order)) {
          updatedOrders.addElement(order);
        }
      }

      // From here on, deleting this order goes through deleting and is vetoed while the order
      // stays tracked.
      order.getSerializer().addDeleteVetoListener(this);
    } else if (obj instanceof MainSelection) {
      MainSelection selection = (MainSelection) obj;
      // The entry is keyed by the selection's order even if that order is not in orders.
      CustomerOrder order = selection.getOrder();

      synchronized (collectionsLock) {
        Vector<MainSelection> vector = updatedSelections.get(order);
        if (vector == null) {
          vector = new Vector<MainSelection>();
          vector.addElement(selection);
          updatedSelections.put(order, vector);
        } else if (!vector.contains(selection)) {
          vector.addElement(selection);
        }
      }

      selection.getSerializer().addDeleteVetoListener(this);
      // The owning order also gets the veto listener, so the order cannot be deleted while it has
      // pending selection changes.
      order.getSerializer().addDeleteVetoListener(this);
    } else if (obj instanceof CustomerOrderDiscount) {
      CustomerOrderDiscount discount = (CustomerOrderDiscount) obj;
      CustomerOrder order = discount.getOrder();

      synchronized (collectionsLock) {
        Vector<CustomerOrderDiscount> vector = updatedDiscounts.get(order);
        if (vector == null) {
          vector = new Vector<CustomerOrderDiscount>();
          vector.addElement(discount);
          updatedDiscounts.put(order, vector);
        } else if (!vector.contains(discount)) {
          vector.addElement(discount);
        }
      }

      discount.getSerializer().addDeleteVetoListener(this);
      // As with selections, the owning order is guarded as well.
      order.getSerializer().addDeleteVetoListener(this);
    } else if (obj instanceof Payment) {
      // Recorded as in addPayment, but here the owning order also gets the veto listener.
      Payment payment = (Payment) obj;
      CustomerOrder order = payment.getOrder();

      synchronized (collectionsLock) {
        Vector<Payment> paymentsVector = payments.get(order);

        if (paymentsVector == null) {
          paymentsVector = new Vector<Payment>();
          paymentsVector.addElement(payment);
          payments.put(order, paymentsVector);
        } else if (!paymentsVector.contains(payment)) {
          paymentsVector.addElement(payment);
        }

        orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), order.getRemoteId());
      }

      payment.getSerializer().addDeleteVetoListener(this);
      order.getSerializer().addDeleteVetoListener(this);
    }
  }

  /**
   * Runs before a deletion and throws DeleteVetoException to block it. Objects of other types, or
   * ones not tracked, pass.
   */
  public void deleting(EventObject e) throws DeleteVetoException {
    synchronized (collectionsLock) {
      Object source = e.getSource();

      // An order is vetoed if it is managed or appears in any change set.
      if (source instanceof CustomerOrder &&
              (orders.contains((CustomerOrder) source) ||
                      deletedOrders.contains((CustomerOrder) source) ||
                      updatedOrders.contains((CustomerOrder) source) ||
                      deletedSelections.containsKey((CustomerOrder) source) ||
                      updatedSelections.containsKey((CustomerOrder) source) ||
                      deletedDiscounts.containsKey((CustomerOrder) source) ||
                      updatedDiscounts.containsKey((CustomerOrder) source) ||
                      payments.containsKey((CustomerOrder) source))) {
        CustomerOrder order = (CustomerOrder) source;

        throw new DeleteVetoException(order, ResourceBundle.getInstance().getString(
                "ORDERMANAGER_ORDER_X_IS_PART_OF_ORDERMANAGER", new String[]{order.getName()}));
      } else if (source instanceof MainSelection) {
        MainSelection selection = (MainSelection) source;

        Vector<MainSelection> vector;
        boolean inUpdatedOrDeleted = false;

        for (Iterator iter = updatedSelections.values().iterator(); iter.hasNext();) {
          vector = (Vector<MainSelection>) iter.next();

          if (vector.contains(selection)) {
            inUpdatedOrDeleted = true;
            break;
          }
        }

        if (!inUpdatedOrDeleted) {
          for (Iterator iter = deletedSelections.values().iterator(); iter.hasNext();) {
            vector = (Vector<MainSelection>) iter.next();

            if (vector.contains(selection)) {
              inUpdatedOrDeleted = true;
              break;
            }
          }
        }

        if (inUpdatedOrDeleted) {
          throw new DeleteVetoException(selection, ResourceBundle.getInstance().getString(
                  "ORDERMANAGER_SELECTION_X_IS_PART_OF_ORDERMANAGER", new String[]{selection.getName()}));
        }
      } else if (source instanceof CustomerOrderDiscount) {
        CustomerOrderDiscount discount = (CustomerOrderDiscount) source;

        Vector<CustomerOrderDiscount> vector;
        boolean inUpdatedOrDeleted = false;

        for (Iterator iter = updatedDiscounts.values().iterator(); iter.hasNext();) {
          vector = (Vector<CustomerOrderDiscount>) iter.next();

          if (vector.contains(discount)) {
            inUpdatedOrDeleted = true;
            break;
          }
        }

        if (!inUpdatedOrDeleted) {
          for (Iterator iter = deletedDiscounts.values().iterator(); iter.hasNext();) {
            vector = (Vector<CustomerOrderDiscount>) iter.next();

            if (vector.contains(discount)) {
              inUpdatedOrDeleted = true;
              break;
            }
          }
        }

        if (inUpdatedOrDeleted) {
          throw new DeleteVetoException(discount, ResourceBundle.getInstance().getString(
                  "ORDERMANAGER_DISCOUNT_X_IS_PART_OF_ORDERMANAGER", new String[]{discount.getName()}));
        }
      } else if (source instanceof Payment) {
        Payment payment = (Payment) source;

        Vector<Payment> vector;
        boolean inPaymentsList = false;

        for (Iterator iter = payments.values().iterator(); iter.hasNext();) {
          vector = (Vector<Payment>) iter.next();

          if (vector.contains(payment)) {
            inPaymentsList = true;
            break;
          }
        }

        if (inPaymentsList) {
          throw new DeleteVetoException(payment, ResourceBundle.getInstance().getString(
                  "ORDERMANAGER_PAYMENT_X_IS_PART_OF_ORDERMANAGER", new String[]{payment.getName()}));
        }
      }
    }
  }

  /**
   * Counts open, non-future orders at the location. It works on a snapshot, so the lock is not
   * held during the scan, and it matches the location by equals, unlike getOrder(AreaLocation),
   * which matches by id.
   */
  public int getOrderCount(AreaLocation location) {
    Enumeration eOrders = getOrders();
    CustomerOrder order;
    int count = 0;

    while (eOrders.hasMoreElements()) {
      order = (CustomerOrder) eOrders.nextElement();
      if (!order.isClosed()
              && !order.isFutureOrder()
              && order.getAreaLocation() != null
              && order.getAreaLocation().equals(location)) {
        count++;
      }
    }

    return count;
  }

  /**
   * Sums the comp and discount amounts attributed to user. The given order replaces any managed
   * order with the same remote id. For example, with managed A (comp 100 by user) and B (discount
   * 50), passing an edited B with discount 80 gives 100 + 80 = 180. A null order sums the managed
   * orders only.
   */
  public long getCompAndDiscountTotal(User user, CustomerOrder order) {
    Enumeration eOrders = getOrders();
    CustomerOrder cOrder;
    long total = 0;

    while (eOrders.hasMoreElements()) {
      cOrder = (CustomerOrder) eOrders.nextElement();

      if (order == null || !cOrder.getRemoteId().equals(order.getRemoteId())) {
        total += getCompAndDiscountTotal(cOrder, user);
      }
    }

    // The given order is always counted, whether or not it is managed here.
    if (order != null) {
      total += getCompAndDiscountTotal(order, user);
    }

    return total;
  }

  /**
   * Adds the complimentary amounts of active selections comped by user, then the amounts of
   * discounts that user gave or authorized.
   */
  private long getCompAndDiscountTotal(CustomerOrder order, User user) {
    long total = 0;

    for (MainSelection sel : order.getActiveSelections()) {
      if (sel.getComplimentaryBy() != null && sel.getComplimentaryBy().equals(user)) {
        total += sel.getComplimentaryAmount();
      }
    }
    for (CustomerOrderDiscount discount : order.getDiscounts()) {
      // && binds tighter than ||, so a discount counts if either discBy or authBy equals user, and
      // only once if both do.
      if (discount.getDiscBy() != null && discount.getDiscBy().equals(user) ||
              discount.getAuthBy() != null && discount.getAuthBy().equals(user)) {
        total += discount.getAmount();
      }
    }

    return total;
  }
}
