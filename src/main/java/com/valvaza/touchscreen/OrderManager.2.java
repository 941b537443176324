/*
 * Extends the shared order manager with terminal-side creation, change tracking and reordering of
 * customer orders. Its factory methods build orders, selections, discounts and payments, give them
 * remote ids that are unique within their scope, and register this manager on each serializer as a
 * write and delete listener; child objects also register their owning order as a write listener.
 * isUpdated scans the inherited change collections under collectionsLock, optionally filtered by
 * user or excluding master orders. reOrder holds orderLock while it copies an old order's active
 * selections into the current order field, rebuilding each one against the current store through
 * the private reOrder helpers and collecting the names of anything that can no longer be carried
 * over.
 */
package com.valvaza.touchscreen;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.torberix.event.EventMessageListener;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Item;
import com.valvaza.Selection;
import com.valvaza.ordyximpl.locks.ReentrantLock;
import com.valvaza.rule.Rule;
import com.valvaza.touchscreen.rest.internal.ui.OrderRest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;

public class OrderManager extends com.valvaza.OrderManager implements EventMessageListener
{
  /**
   * Created through NativeLookup, so the lock implementation comes from the platform's native
   * layer; reOrder holds it while it changes the current order.
   */
  protected final ReentrantLock orderLock = NativeLookup.create(ReentrantLock.class);
  /**
   * Target order for reOrder; when it is null, reOrder changes nothing and leaves status
   * untouched.
   */
  protected CustomerOrder order = null;
  /**
   * Source of the menus, items, preparations, rules and parameters used by newOrder and the
   * reOrder helpers, which use it without a null check.
   */
  protected Store store = null;
  protected StoreManager storeManager = null;

  /**
   * Stops at the first match, checking in this order: updated orders, deleted orders, deleted and
   * updated selections, deleted and updated discounts, then payments. A null user with
   * excludeMaster false goes to the inherited isUpdated, and a null user with excludeMaster true
   * matches any non-master order. For example, if the only change is an updated selection on a
   * master order and excludeMaster is true, every loop skips it and false is returned.
   */
  public boolean isUpdated(User user, boolean excludeMaster)
  {
    if (user == null && !excludeMaster) return isUpdated();
    // All seven collections are read under collectionsLock, so they cannot change between the
    // checks.
    synchronized (collectionsLock)
    {
      boolean updated = false;
      for (Enumeration e = updatedOrders.elements(); e.hasMoreElements();)
      {
        CustomerOrder order = (CustomerOrder)e.nextElement();
        if (excludeMaster && order.isMaster()) continue;
        if (user != null && !this.isAssociated(order, user)) continue;
        updated = true;
        break;
      }
      if (!updated)
      {
        for (Enumeration e = deletedOrders.elements(); e.hasMoreElements();)
        {
          CustomerOrder order = (CustomerOrder)e.nextElement();
          if (excludeMaster && order.isMaster()) continue;
          if (user != null && !this.isAssociated(order, user)) continue;
          updated = true;
          break;
        }
      }
      if (!updated)
      {
        // The selection, discount and payment collections are keyed by order, so their keys are
        // enumerated here rather than their values.
        for (Enumeration e = this.deletedSelections.keys(); e.hasMoreElements();)
        {
          CustomerOrder order = (CustomerOrder)e.nextElement();
          if (excludeMaster && order.isMaster()) continue;
          if (user != null && !this.isAssociated(order, user)) continue;
          updated = true;
          break;
        }
      }
      if (!updated)
      {
        for (Enumeration e = updatedSelections.keys(); e.hasMoreElements();)
        {
          CustomerOrder order = (CustomerOrder)e.nextElement();
          if (excludeMaster && order.isMaster()) continue;
          if (user != null && !this.isAssociated(order, user)) continue;
          updated = true;
          break;
        }
      }
      if (!updated)
      {
        for (Enumeration e = this.deletedDiscounts.keys(); e.hasMoreElements();)
        {
          CustomerOrder order = (CustomerOrder)e.nextElement();
          if (excludeMaster && order.isMaster()) continue;
          if (user != null && !this.isAssociated(order, user)) continue;
          updated = true;
          break;
        }
      }
      if (!updated)
      {
        for (Enumeration e = updatedDiscounts.keys(); e.hasMoreElements();)
        {
          CustomerOrder order = (CustomerOrder)e.nextElement();
          if (excludeMaster && order.isMaster()) continue;
          if (user != null && !this.isAssociated(order, user)) continue;
          updated = true;
          break;
        }
      }
      if (!updated)
      {
        for (Enumeration e = payments.keys(); e.hasMoreElements();)
        {
          CustomerOrder order = (CustomerOrder)e.nextElement();
          if (excludeMaster && order.isMaster()) continue;
          if (user != null && !this.isAssociated(order, user)) continue;
          updated = true;
          break;
        }
      }
      return updated;
    }
  }
  
  /**
   * A user is associated with an order when they own it or created any of its payments; an order
   * with no owner and no payments is associated with nobody.
   */
  private boolean isAssociated(CustomerOrder order, User user)
  {
    if (order.getOwner() != null && order.getOwner().equals(user)) return true;
    for (Iterator<com.valvaza.Payment> i = order.getPayments().iterator(); i.hasNext();)
    {
      if (i.next().getCreatedBy().equals(user)) return true;
    }
    return false;
  }
  
  public void setStoreManager(StoreManager storeManager)
  {
    this.storeManager = storeManager;
  }
  
  public StoreManager getStoreManager()
  {
    return storeManager;
  }

  /**
   * Builds a master order for this terminal's store with a fresh remote id, the store's batch id
   * and its tip, gratuity and tax settings.
   */
  public CustomerOrder newOrder()
  {
    CustomerOrder order = new CustomerOrder(store);
    order.setLocalCreated();
    order.setRemoteId(generateOrderRemoteId(Manager.getTerminal()));
    order.setBatchId(store.getBatchId());
    // Boolean.parseBoolean returns false for a null parameter, so a store setting that is absent
    // turns the matching flag off.
    order.setTipAndGratuityAfterTax(
      Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_AFTER_TAX")));
    order.setTipAndGratuityBeforeCompAndDisc(
        Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_BEFORE_COMP_AND_DISC")));
    order.setMaster();
    // The update date is set to one millisecond past the epoch rather than to the current time.
    order.setDateUpdated(new Date(1));
    order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));

    if (Boolean.parseBoolean(store.getParam("MODULE_GRATUITY")))
    {
      // Gratuity values are parsed only when the gratuity module is on. A missing value becomes 0,
      // while a non-numeric one makes Integer.parseInt throw. For example, GRATUITY of "18" with
      // GRATUITY_MIN_SEATS unset gives 18 percent and a minimum of 0 seats.
      order.setGratuityPercentage(store.getParam("GRATUITY") == null ? 0 :
        Integer.parseInt(store.getParam("GRATUITY")));
      order.setGratuityMinSeats(store.getParam("GRATUITY_MIN_SEATS") == null ? 0 :
        Integer.parseInt(store.getParam("GRATUITY_MIN_SEATS")));
    }
    
    // Registering this manager on the serializer routes later writes and deletes of the order into
    // the tracked change collections.
    order.getSerializer(Factory.getInstance()).addDeleteListener(this);
    order.getSerializer(Factory.getInstance()).addWriteListener(this);

    return order;
  }

  /**
   * Rebuilds one old top-level selection as a new selection of the current order. It returns null
   * when a combo no longer verifies against the store. A combo is recreated with each child
   * rebuilt in turn; a child whose item has disappeared is skipped and its name is recorded.
   */
  private com.valvaza.MainSelection reOrderSelection(User user, com.valvaza.MainItem mainItem,
    CustomerOrder order, com.valvaza.MainSelection oldSelection, TreeSet<String> removedItemNames)
  {
    com.valvaza.MainSelection newSelection;
    Menu menu = (Menu)store.getMenu(mainItem);
    if (mainItem instanceof ComboItem)
    {
      ComboSelection oldCombo = (ComboSelection)oldSelection;
      if (oldCombo.verifyComboItem(store, true, false))
      {
        // The combo itself is created for Manager.getUser(), while its children and all non-combo
        // selections use the user passed in.
        newSelection = (ComboSelection)order.newSelection(mainItem, store, menu,
          Manager.getUser(), oldSelection.getSeat(), oldSelection.getCourse(),
          oldSelection.getQuantity());
        this.reOrderSelection(user, oldSelection, mainItem, newSelection,
          order, menu, removedItemNames);
        // Each active child is looked up again, so it takes the item and menu that are currently
        // in the store.
        for (com.valvaza.MainSelection oldComboItem : oldCombo.getActiveSelections())
        {
          Item item = oldComboItem.getItem(store, false);
          if (item != null)
          {
            Menu itemMenu = (Menu)store.getMenu(item);
            com.valvaza.MainSelection newSel = order.newSelection(item, store, itemMenu, user,
              oldComboItem.getSeat(), oldComboItem.getCourse(), oldComboItem.getQuantity());
            this.reOrderSelection(user, oldComboItem, item, newSel, order, itemMenu, removedItemNames);
            ((ComboSelection)newSelection).add(newSel);
          }
          else removedItemNames.add(oldComboItem.getName());
        }
      }
      else
      {
        newSelection = null;
        removedItemNames.add(oldSelection.getName());
      }
    }
    else
    {
      newSelection = order.newSelection(mainItem, store, menu,
        user, oldSelection.getSeat(), oldSelection.getCourse(), oldSelection.getQuantity());
      this.reOrderSelection(user, oldSelection, mainItem, newSelection, order, menu,
        removedItemNames);
    }
    // When the store defines a selection charge rule for the item, a clone of it is attached to
    // the new selection instead of the store's own rule object.
    Rule selectionChargeRule = null;
    if (mainItem instanceof com.valvaza.MainItem)
    {
      selectionChargeRule = store.getSelectionChargeRule(mainItem);
    }
    if (selectionChargeRule != null && newSelection != null)
    {
      order.add(selectionChargeRule.cloneRule(), newSelection);
    }
    return newSelection;
  }
  
  /**
   * Matches each preparation on the selection against the store, first by id and then by name. A
   * preparation is dropped and its name recorded when no match is found or when the match is
   * unavailable for the item; otherwise it is repriced. Callers pass in the same set that holds
   * removed item names.
   */
  private void reOrderPreparations(Selection oldSelection, CustomerOrder order, TreeSet<String> removedPreparationNames)
  {
    if (oldSelection.getPreparations().iterator().hasNext())
    {
      for (Iterator<com.valvaza.Preparation> j = oldSelection.getPreparations().iterator(); j.hasNext();)
      {
        com.valvaza.Preparation oldPreparation = j.next();
        Preparation newPreparation = (Preparation)store.getPreparation(oldPreparation.getId());
        // The name lookup keeps a preparation that the store now holds under a different id.
        if (newPreparation == null) newPreparation = (Preparation)store.getPreparation(oldPreparation.getName());
        if (newPreparation != null)
        {
          Menu menu = (Menu)store.getMenu(oldSelection.getMenuId());
          Item item = (menu == null) ? null : menu.getItem(oldSelection.getRecipe());
          Section section = (menu == null || item == null) ? null : (Section)menu.getSection(item);
          if (item == null || !item.isAvailable(store, newPreparation))
          {
            oldSelection.remove(oldPreparation);
            removedPreparationNames.add(oldPreparation.getName());
          }
          else
          {
            Selection.PreparationCharge preparationCharge = oldSelection.getPreparationCharge(oldPreparation);
            // Differing ids mean the match came by name, so the old preparation is swapped for the
            // store's one; the existing charge carries over until it is recomputed below.
            if (preparationCharge.getPreparation().getId() != newPreparation.getId())
            {
              oldSelection.remove(oldPreparation);
              oldSelection.add(newPreparation, preparationCharge.getCharge());
              preparationCharge = oldSelection.getPreparationCharge(newPreparation);
              oldPreparation = newPreparation;
            }
            com.valvaza.Preparation.PreparationCharge newPreparationCharge =
              newPreparation.getPreparationCharge(item, section, menu);
            // The charge is reset from the current price for this item, section and menu, or to 0
            // when no price applies.
            preparationCharge.setCharge(newPreparationCharge == null ? 0L : newPreparationCharge.getPrice());
            // Old tax amounts are cleared first, so only the taxes of the current charge remain.
            preparationCharge.removeAllTaxAmounts();
            if (newPreparationCharge != null)
            {
              for (com.valvaza.Tax tax : newPreparationCharge.getTaxAmounts())
              {
                // Taxes that the order does not carry are skipped; for the others, a null amount
                // removes any amount already held for that tax.
                CustomerOrderTax orderTax = (CustomerOrderTax)order.getTax(tax.getName());
                if (orderTax != null)
                {
                  Long amount = newPreparationCharge.getTaxAmount(tax);
                  if (amount != null) oldSelection.addTaxAmount(oldPreparation, orderTax, amount);
                  else oldSelection.removeTaxAmount(oldPreparation, orderTax);
                }
              }
            }
          }
        }
        else removedPreparationNames.add(oldPreparation.getName());
      }
    }
  }

  /**
   * Checks ingredient changes against the menu. An additional ingredient stays but takes its
   * recipe's current price. Any other change stays only if its recipe still contains the changed
   * ingredient. A change whose recipe is gone is dropped, and its recipe name is recorded.
   */
  private void reOrderChanges(com.valvaza.MainSelection newSelection, Menu menu, TreeSet<String> removedChangeNames)
  {
    // Removals are collected first and applied after the loop, so the change collection is not
    // altered while it is being iterated.
    ArrayList<Selection.Change> removeChanges = new ArrayList<Selection.Change>();
    for (Iterator<Selection.Change> j = newSelection.getChanges().iterator(); j.hasNext();)
    {
      Selection.Change change = j.next();
      Item recipe = menu.getItem(change.getRecipe());
      if (recipe != null)
      {
        if (recipe instanceof AdditionalIngredient)
        {
          change.setCharge(recipe.getPrice());
        }
        else
        {
          if (!recipe.getRecipe().contains(change.getIngredient())) removeChanges.add(change);
        }
      }
      else
      {
        removeChanges.add(change);
      }
    }
    for (Iterator<Selection.Change> j = removeChanges.iterator(); j.hasNext();)
    {
      Selection.Change change = j.next();
      removedChangeNames.add(change.getRecipe().getName());
      newSelection.remove(change.getIngredient());
    }
  }

  /**
   * Re-adds the old selection's sides to the new one against current menus. A side whose menu is
   * missing is dropped without being recorded. A side whose item is gone, whose menu is disabled
   * or invalid, or whose stock is short is recorded by name.
   */
  private void reOrderSides(User user, com.valvaza.MainSelection oldSelection, com.valvaza.MainSelection newSelection,
    CustomerOrder order, TreeSet<String> removedItemNames)
  {
    if (oldSelection.getSides().iterator().hasNext())
    {
      for (Iterator i = oldSelection.getSides().iterator(); i.hasNext();)
      {
        com.valvaza.MainSelection.Side side = (com.valvaza.MainSelection.Side)i.next();
        Menu menu = (Menu)this.store.getMenu(side.getSelection().getMenuId());
        if (menu != null)
        {
          SideItem newSide = (SideItem)menu.getSideItem(side.getSelection().getRecipe());
          // Available stock is kept in hundredths of a unit
          if ((newSide == null) || menu.isDisabled() || !menu.isValid() ||
            (side.getSelection().getAvailable() != null &&
            side.getSelection().getAvailable().intValue() < side.getSelection().getQuantity() * 100))
          {
            // For example, a side with quantity 3 needs an available value of at least 300, so a
            // value of 250 ends up here.
            removedItemNames.add(side.getSelection().getName());
          }
          else
          {
            // The new side is created from the current side item, then takes the old side's
            // properties and has its preparations matched before it is attached.
            SideSelection newSideSelection = order.newSideSelection(newSelection, newSide, menu, user);
            newSideSelection.copySelectionProperties(side.getSelection());
            this.reOrderPreparations(newSideSelection, order, removedItemNames);
            newSelection.add(newSideSelection);
          }
        }
      }
    }
  }
  
  /**
   * Fills a freshly created selection from the old one and then re-derives its sides,
   * preparations, changes and price from the current recipe and menu.
   */
  private void reOrderSelection(User user, com.valvaza.MainSelection oldSelection, Item recipe,
    com.valvaza.MainSelection newSelection, CustomerOrder order, Menu menu, TreeSet<String> removedItemNames)
  {
    newSelection.copySelectionProperties(oldSelection);
    // Any sides already on the new selection are released and cleared, so reOrderSides can rebuild
    // them from the old selection against current menus.
    Iterator<com.valvaza.MainSelection.Side> i = newSelection.getSides().iterator();
    while (i.hasNext())
    {
      com.valvaza.MainSelection.Side side = i.next();
      side.getSelection().release();
    }
    newSelection.removeAllSides();
    
    this.reOrderPreparations(newSelection, order, removedItemNames);
    
    // The side count comes from the current recipe and is set before the sides are re-added.
    newSelection.setSideCount(recipe.getSideCount());
    this.reOrderSides(user, oldSelection, newSelection, order, removedItemNames);
    this.reOrderChanges(newSelection, menu, removedItemNames);
    
    // A combo takes the recipe's price and addition price and sets its ref id to the recipe id. A
    // child of a combo takes the addition price that its combo group lists for this item; it keeps
    // the copied price when the ref id is -1 or when the group or the item is not found. Any other
    // selection takes the recipe's prices.
    if (recipe instanceof ComboItem)
    {
      newSelection.setPrice(recipe.getPrice());
      newSelection.setAdditionPrice(recipe.getAdditionPrice());
      ((ComboSelection)newSelection).setRefId(recipe.getId());
    }
    else if (oldSelection.getParent() instanceof ComboSelection)
    {
      if (newSelection.getRefId() != -1L)
      {
        com.valvaza.ComboGroup.ComboGroupMainItem mainItem = (store.getComboGroup(newSelection.getRefId()) == null) ?
          null : store.getComboGroup(newSelection.getRefId()).getComboGroupMainItem(recipe.getId());
        if (mainItem != null) newSelection.setPrice(mainItem.getAdditionPrice());
      }
    }
    else
    {
      newSelection.setPrice(recipe.getPrice());
      newSelection.setAdditionPrice(recipe.getAdditionPrice());
    }
  }

  /**
   * Copies the active selections, rules and customer of oldOrder into the current order. It
   * returns the sorted, de-duplicated names of items, preparations and changes that could not be
   * carried over. An old order with no active selections sets an error with the ORDER_NO_ITEMS
   * message instead.
   */
  public TreeSet<String> reOrder(User user, CustomerOrder oldOrder, Status status)
  {
    ResourceBundle bundle = ValvaZa.getResourceBundle();
    TreeSet<String> removedItemNames = new TreeSet<String>();
    if ((oldOrder != null) && oldOrder.getActiveSelections().iterator().hasNext())
    {
      orderLock.lock();
      try
      {
        // Any exception below is logged and put into status as an error. Selections added before
        // the failure stay on the order.
        if (order != null)
        {
          for (Iterator<com.valvaza.MainSelection> i = oldOrder.getActiveSelections().iterator(); i.hasNext();)
          {
            com.valvaza.MainSelection selection = i.next();
            // System selections and the WineEmotionSelection, EBeerSelection and SacoaSelection
            // types are not copied, and they are not recorded as removed either.
            if (selection.isSystemSelection() 
              || selection instanceof WineEmotionSelection
              || selection instanceof EBeerSelection
              || selection instanceof SacoaSelection)
              continue;
            // A null available value means no stock limit applies; otherwise a quantity of 2 needs
            // at least 200 available before it can be reordered.
            if (selection.getAvailable() == null || selection.getAvailable().intValue() >=
              selection.getQuantity() * 100)
            {
              com.valvaza.MainItem mainItem = (com.valvaza.MainItem)selection.getItem(store);
              if (mainItem == null)
              {
                removedItemNames.add(selection.getName());
              }
              else
              {
                com.valvaza.MainSelection newSelection = this.reOrderSelection(user, mainItem, order,
                  selection, removedItemNames);
                // A null result means the combo no longer verified, and its name has already been
                // recorded.
                if (newSelection == null) continue;
                // Each rebuilt selection is logged as an add activity and then added to the order
                // through OrderRest.addSelection, which receives the same status object.
                Manager.fireAddItemActivity(newSelection, newSelection.getQuantity(),
                  store, Manager.getTerminal(), user, true);
                OrderRest.addSelection(store, order, newSelection, true, true, status);

              }
            }
            else
            {
              removedItemNames.add(selection.getName());
            }
          }
          // Rules are merged by name. If the current order already has a rule with that name, the
          // old rule's parameters are added to it; otherwise the old rule is cloned. Either way,
          // the rule is then added to the order.
          for (Rule rule : oldOrder.getRules())
          {
            Rule newRule = order.getRule(rule.getName());
            if (newRule == null) newRule = rule.cloneRule();
            else
            {
              for (String paramKey : rule.getParamKeys())
              {
                newRule.addParam(paramKey, rule.getParam(paramKey));
              }
            }
            order.add(newRule);
          }
          order.setCustomer(oldOrder.getCustomer());
        }
      }
      catch (Exception e)
      {
        Log.e(e);
        status.setError(true);
        status.setMessage(e.getMessage());
      }
      finally
      {
        // Unlocking in finally releases orderLock even when rebuilding a selection throws.
        orderLock.unlock();
      }
    }
    else
    {
      status.setError(true);
      status.setMessage(bundle.getString("ORDER_NO_ITEMS"));
    }
    return removedItemNames;
  }

  /**
   * Creates an empty order with no store, remote id or master flag, to be filled from server data,
   * and registers the same serializer listeners as newOrder.
   */
  public CustomerOrder newOrderFromServer()
  {
    CustomerOrder order = new CustomerOrder();
    order.setDateUpdated(new Date(1));
    
    order.getSerializer(Factory.getInstance()).addDeleteListener(this);
    order.getSerializer(Factory.getInstance()).addWriteListener(this);
    
    return order;
  }

  /**
   * Marks the selection as locally created and, when asked, gives it a remote id that no selection
   * of its order already uses. Its order is registered for write events, and this manager for
   * write and delete events.
   */
  public void initSelection(com.valvaza.MainSelection selection, boolean requiresNewId)
  {
    selection.setLocalCreated();
    if (requiresNewId)
    {
      String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
      while (selection.getOrder().getSelection(remoteId, true) != null)
      {
        remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
      }
      selection.setRemoteId(remoteId);
    }
    selection.getSerializer(Factory.getInstance()).addWriteListener(selection.getOrder());
    selection.getSerializer(Factory.getInstance()).addDeleteListener(this);
    selection.getSerializer(Factory.getInstance()).addWriteListener(this);
  }
  
  public CustomerOrderDiscount newDiscount(CustomerOrder order)
  {
    return this.newDiscount(order, true);
  }
  
  public CustomerOrderDiscount newDiscount(CustomerOrder order, boolean requiresNewId)
  {
    return this.newDiscount(new CustomerOrderDiscount(order), requiresNewId);
  }
  
  public CustomerOrderDiscount newDiscount(CustomerOrderDiscount discount)
  {
    return this.newDiscount(discount, true);
  }
  
  /**
   * A new discount id is generated again until no discount of the same order has it; then the
   * order and this manager are registered on the serializer, as for selections.
   */
  public CustomerOrderDiscount newDiscount(CustomerOrderDiscount discount, boolean requiresNewId)
  {
    if (requiresNewId)
    {
      String discountRemoteId = StoreManager.generateRemoteId(Manager.getTerminal());
      while (discount.getOrder().getDiscount(discountRemoteId) != null)
      {
        discountRemoteId = StoreManager.generateRemoteId(Manager.getTerminal());
      }
      discount.setRemoteId(discountRemoteId);
    }
    discount.getSerializer(Factory.getInstance()).addWriteListener(discount.getOrder());
    discount.getSerializer(Factory.getInstance()).addDeleteListener(this);
    discount.getSerializer(Factory.getInstance()).addWriteListener(this);

    return discount;
  }

  public Payment newPayment(CustomerOrder order)
  {
    return this.newPayment(order, true);
  }
  
  /**
   * A payment id is checked against orderRemoteIdsByPaymentRemoteId instead of the order, so it is
   * unique among all payments this manager maps, not only within one order.
   */
  public Payment newPayment(CustomerOrder order, boolean requiresNewId)
  {
    Payment payment = new Payment(order);
    if (requiresNewId)
    {
      String paymentRemoteId = StoreManager.generateRemoteId(Manager.getTerminal());
      while (this.orderRemoteIdsByPaymentRemoteId.containsKey(paymentRemoteId))
      {
        paymentRemoteId = StoreManager.generateRemoteId(Manager.getTerminal());
      }
      payment.setRemoteId(paymentRemoteId);
    }
    payment.getSerializer(Factory.getInstance()).addWriteListener(order);
    payment.getSerializer(Factory.getInstance()).addDeleteListener(this);
    payment.getSerializer(Factory.getInstance()).addWriteListener(this);

    return payment;
  }

  /**
   * A lookup that throws is logged and, like a missing order, is reported as not updated.
   */
  public boolean isUpdated(long orderId)
  {
    CustomerOrder order;
    try
    {
      order = (CustomerOrder)super.getOrder(orderId);
    }
    catch (Exception e)
    {
      Log.e(e);
      order = null;
    }
    return order == null ? false : super.isUpdated(order);
  }

  /**
   * Works the same way as the id variant but looks the order up by remote id.
   */
  public boolean isUpdated(String remoteId)
  {
    CustomerOrder order;
    try
    {
      order = (CustomerOrder)super.getOrder(remoteId);
    }
    catch (Exception e)
    {
      Log.e(e);
      order = null;
    }
    return order == null ? false : super.isUpdated(order);
  }

  /**
   * Delegates with allowSaveCana set to true.
   */
  public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager backupManager, User user,
    boolean multiStore, boolean scheduleOrderSend) throws Exception
  {
    return this.writeOrder(order, backupManager, user, multiStore, scheduleOrderSend, true);
  }

  /**
   * Delegates to the seven-argument overload with its last flag set to true.
   */
  public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager backupManager, User user,
    boolean multiStore, boolean scheduleOrderSend, boolean allowSaveCana) throws Exception
  {
    return this.writeOrder(order, backupManager, user, multiStore, scheduleOrderSend,
        allowSaveCana, true);
  }

}
