/*
 * Keeps a cloned snapshot of a customer order so that later edits can be found: changed
 * selections, discounts and payments, and selections or discounts removed since. setOrder clones
 * the live order and records its selections, sides, combo members and discounts by remote id. It
 * also builds two vectors of charged changes and preparation charges, one from the live order and
 * one from the clone, with the same traversal so that equal positions pair up. The isUpdated
 * methods match each live item to its snapshot counterpart by remote id or by that position. The
 * getDeleted methods walk the snapshot looking for items the live order lacks, while read and
 * write persist all of this state as maps.
 */
package com.selnoto.touchscreen;

import com.selnoto.Selection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class OrderBackupManager  extends MappableAdapter  {
    /**
     * Clone made in setOrder. When it is null, the lookups return null, the order and deletion
     * checks report nothing, and isEmpty is true.
     */
    private CustomerOrder             backupOrder 	       = null;
    /**
     * Objects from the live order as passed to setOrder, keyed by remote id, covering main
     * selections, their sides and combo members. Deletion reports return these objects.
     */
    private Hashtable<String, Selection>          orderSelections      = null;    
    private Hashtable<String, com.selnoto.CustomerOrderDiscount>  orderDiscounts       = null;
    /**
     * Charged changes and preparation charges of the live order. Index i pairs with index i of
     * backupOrderMapping.
     */
    private Vector<Mappable>                      orderMapping     	   = null;
    private Vector<Mappable>                      backupOrderMapping   = null;
    
    public OrderBackupManager() {
        super();
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        if(map.get("backupOrder") != null) {
            backupOrder = factory.create(CustomerOrder.class, (Map) map.get("backupOrder"));
        }
        if(map.get("orderSelections") != null) {
            Map orderSelectionsMap = (Map) map.get("orderSelections");
            orderSelections = new Hashtable<String, Selection>();
            for (Object entrySet : orderSelectionsMap.entrySet()) {
                Map.Entry entry = (Map.Entry) entrySet;
                ((Hashtable) orderSelections).put(entry.getKey(), (Selection) factory.create(com.selnoto.Selection.class, 
                        (Map)entry.getValue()));
            }
        }
        if(map.get("orderDiscounts") != null) {
            Map orderDiscountsMap = (Map) map.get("orderDiscounts");
            orderDiscounts = new Hashtable<String, com.selnoto.CustomerOrderDiscount>();
            for (Object entrySet : orderDiscountsMap.entrySet()) {
                Map.Entry entry = (Map.Entry) entrySet;
                ((Hashtable) orderDiscounts).put(entry.getKey(), (com.selnoto.CustomerOrderDiscount) factory.create(com.selnoto.CustomerOrderDiscount.class, 
                        (Map)entry.getValue()));
            }
        }
        if(map.get("orderMapping") != null) {
            // The list must be an ArrayList; any other List type fails this cast. Elements are
            // created with Mappable.class as the requested type.
            ArrayList orderMappingMap = (ArrayList) map.get("orderMapping");
            orderMapping = new Vector<Mappable>();
            for (Object entrySet : orderMappingMap) {
                Map entry = (Map) entrySet;
                orderMapping.add(factory.create(Mappable.class, entry));
            }
        }
        if(map.get("backupOrderMapping") != null) {
            ArrayList backupOrderMappingMap = (ArrayList) map.get("backupOrderMapping");
            backupOrderMapping = new Vector<Mappable>();
            for (Object entrySet : backupOrderMappingMap) {
                Map entry = (Map) entrySet;
                backupOrderMapping.add(factory.create(Mappable.class, entry));
            }
        }
    }
    
    @Override
    public Map write(MappingFactory factory, boolean full) {
        // Mirrors read. Each non-null field is written under the key read expects, and nested
        // objects are written with the same factory and full flag.
        Map map = super.write(factory, full);
        CustomerOrder defaultCustomerOrder = getBackupOrder();
        if (defaultCustomerOrder != null) {
            map.put("backupOrder", defaultCustomerOrder.write(factory, full));
        }
        if (orderSelections != null) {
            HashMap orderSelectionsMap = new HashMap();
            // The nested map is attached before it is filled; since it is the same reference, the
            // entries added later still appear in the result.
            map.put("orderSelections", orderSelectionsMap);
            for (Map.Entry entry : orderSelections.entrySet()) {
                orderSelectionsMap.put(entry.getKey(), ((Selection) entry.getValue()).write(factory, full));
            }
        }
        if (orderDiscounts != null) {
            HashMap orderDiscountsMap = new HashMap();
            map.put("orderDiscounts", orderDiscountsMap);
            for (Map.Entry entry : orderDiscounts.entrySet()) {
                orderDiscountsMap.put(entry.getKey(), ((com.selnoto.CustomerOrderDiscount) entry.getValue()).write(factory, full));
            }
        }
        if(orderMapping != null) {
            map.put("orderMapping", Mappable.write(factory, orderMapping));
        }
        if(backupOrderMapping != null) {
            map.put("backupOrderMapping", Mappable.write(factory, backupOrderMapping));
        }
        return map;
    }

    /**
     * Looks up the snapshot selection with the same remote id. Each main selection is checked
     * first, then for a combo its members and their sides, then the main selection's own sides.
     * The outer loop stops once a match is set. Remote ids are compared with equals, so they must
     * be non-null.
     */
    public Selection getBackupOrderSelection(Selection selection) {
        Selection result = null;
        if (backupOrder != null) {
            for (com.selnoto.MainSelection mainSelection : backupOrder.getSelections()) {
                if (mainSelection.getRemoteId().equals(selection.getRemoteId())) {
                    // A main selection found here is returned as a Selection, so it must be one.
                    result = (Selection) mainSelection;
                } else {
                    if (mainSelection instanceof ComboSelection) {
                        for (com.selnoto.MainSelection selection1 : ((ComboSelection) mainSelection).getSelections()) {
                            if (selection1.getRemoteId().equals(selection.getRemoteId())) {
                                result = (Selection) selection1;
                            } else {
                                for (com.selnoto.MainSelection.Side side : selection1.getSides()) {
                                    if (side.getSelection().getRemoteId().equals(selection.getRemoteId())) {
                                        result = side.getSelection();
                                        break;
                                    }
                                }
                            }
                            if (result != null) {
                                break;
                            }
                        }
                    }
                    for (com.selnoto.MainSelection.Side side : mainSelection.getSides()) {
                        if (side.getSelection().getRemoteId().equals(selection.getRemoteId())) {
                            result = side.getSelection();
                            break;
                        }
                    }
                }
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Linear search of the snapshot discounts by remote id. The result is null when there is no
     * snapshot or no match.
     */
    public CustomerOrderDiscount getBackupOrderDiscount(CustomerOrderDiscount discount) {
        CustomerOrderDiscount result = null;
        if (backupOrder != null) {
            for (com.selnoto.CustomerOrderDiscount backupDiscount : backupOrder.getDiscounts()) {
                if (backupDiscount.getRemoteId().equals(discount.getRemoteId())) {
                    result = (CustomerOrderDiscount) backupDiscount;
                    break;
                }
            }
        }
        return result;
    }    
    
        
    /**
     * Linear search of the snapshot payments by remote id. The result is null when there is no
     * snapshot or no match.
     */
    public Payment getBackupOrderPayment(Payment payment) {
        Payment result = null;
        if (backupOrder != null) {
            for (com.selnoto.Payment backupPayment : backupOrder.getPayments()) {
                if(backupPayment.getRemoteId().equals(payment.getRemoteId())) {
                    result = (Payment) backupPayment;
                    break;
                }
            }
        }
        return result;
    }
    
    public Selection.PreparationCharge getBackupOrderPreparationCharge(Selection.PreparationCharge preparationCharge) {
        return (Selection.PreparationCharge) getBackupOrderObjectFromMapping(preparationCharge);
    }    

    public Selection.Change getBackupOrderSelectionChange(Selection.Change selectionChange) {
        return (Selection.Change) getBackupOrderObjectFromMapping(selectionChange);
    }  
    
    /**
     * Matches by position rather than by id. indexOf finds the object in the live mapping using
     * equals, and the element at that index in the snapshot mapping is returned. For example, a
     * live change at index 1 yields the clone's entry at index 1. The result is null if either
     * vector is null or there is no match.
     */
    private Object getBackupOrderObjectFromMapping(Object object) {
        Object result = null;
        if (orderMapping != null && backupOrderMapping != null) {
            int idx = orderMapping.indexOf(object);
            if(idx != -1) {
                result = backupOrderMapping.elementAt(idx);
            }
        }
        return result;
    }
    
    public boolean isUpdated(CustomerOrder customerOrder, boolean checkSelections, boolean checkDiscounts, boolean compareTotals,
            boolean compareTaxes, boolean compareNotes) {
        // Turns on every selection detail check and the tip, fee, date, server, table, guest and
        // status comparisons. The caller chooses selections, discounts, totals, taxes and notes.
        return isUpdated(customerOrder, checkSelections, true, true, true, true, true, true, checkDiscounts, compareTotals, compareTaxes, true, true, true, compareNotes, true, true, true, true);
    }
    
    /**
     * Without a snapshot this returns false. Otherwise the order-level fields are compared first,
     * then each live main selection, then each live discount, stopping at the first difference.
     * compareDates reaches only the selection checks, and selection notes are always compared
     * whatever compareNotes says.
     */
    public boolean isUpdated(CustomerOrder customerOrder, boolean checkSelections, boolean checkSelectionIngredients, boolean checkSelectionPreparations, 
            boolean checkSelectionSides, boolean checkSelectionChanges, boolean checkSelectionCharges, boolean checkSelectionsQuantities, boolean checkDiscounts, 
            boolean compareTotals, boolean compareTaxes, boolean compareTips, boolean compareFees, boolean compareDates, boolean compareNotes, boolean compareServers, boolean compareTables, boolean compareGuests, boolean compareStatus) {
        boolean result = false;
        if (backupOrder != null) {
            //              totals, taxes, tips, fees, notes, servers, tables, guests, status
            result = !backupOrder.isEquivalent(customerOrder, compareTotals, compareTaxes, compareTips, compareFees, compareNotes, 
                    compareServers, compareTables, compareGuests, compareStatus);
            if (!result && checkSelections) {
                //check selections
                for(com.selnoto.MainSelection mainSelection : customerOrder.getSelections()) {
                    // A live selection that has no snapshot counterpart also counts as updated, so
                    // added items are detected here.
                    if(isUpdated(mainSelection, checkSelectionIngredients, checkSelectionPreparations, checkSelectionSides, checkSelectionChanges, 
                            checkSelectionCharges, checkSelectionsQuantities, compareFees, compareDates, true)) {
                        result = true;
                        break;
                    }
                }
            }
            if (!result && checkDiscounts) {
                //check discounts
                for(com.selnoto.CustomerOrderDiscount orderDiscount : customerOrder.getDiscounts()) {
                    if(isUpdated((CustomerOrderDiscount) orderDiscount)) {
                        result = true;
                        break;
                    }
                }    
            }
        }
        return result;
    }    
    
    public boolean isUpdated(Selection selection, boolean checkIngredients, boolean checkPreparations, boolean checkSides, boolean checkChanges, boolean checkCharges, 
                boolean checkQuantities, boolean compareFees, boolean compareDates, boolean compareNotes) {
        boolean result = false;
        // With no counterpart, including when no order is set, the selection is reported as
        // updated.
        Selection backupSelection = getBackupOrderSelection(selection);
        if (backupSelection != null) {
            result = !selection.isEquivalent(backupSelection, checkIngredients, checkPreparations, checkSides, checkChanges, checkCharges, 
                    checkQuantities, compareFees, compareDates, compareNotes);
        } else {
            result = true;
        }
        return result;
    }      
    
    public boolean isUpdated(CustomerOrderDiscount orderDiscount) {
        boolean result = false;
        // A discount missing from the snapshot, or present with no snapshot at all, counts as
        // updated.
        CustomerOrderDiscount backupDiscount = getBackupOrderDiscount(orderDiscount);
        if (backupDiscount != null) {
            result = !orderDiscount.isEquivalent(backupDiscount);
        } else {
            result = true;
        }
        return result;
    }    
    
    /**
     * There is no snapshot check here. With no order set, every payment counts as updated; an
     * order with no payments gives false.
     */
    public boolean hasUpdatedPayments(CustomerOrder customerOrder) {
        boolean result = false;
        for (com.selnoto.Payment payment : customerOrder.getPayments()) {
            if(isUpdated((Payment) payment)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    public boolean isUpdated(Payment payment) {
        boolean result = false;
        // Same rule as for discounts: no snapshot counterpart means updated.
        Payment backupPayment = getBackupOrderPayment(payment);
        if (backupPayment != null) {
            result = !payment.isEquivalent(backupPayment);
        } else {
            result = true;
        }
        return result;
    }    
    
   public Vector getDeletedSelectionsVector(CustomerOrder customerOrder) {
       Vector result = new Vector();
       // Needs both the snapshot and the recorded selections; otherwise the result is empty.
       if (this.backupOrder != null && orderSelections != null) {
           //get deleted selections
           for(com.selnoto.MainSelection mainSelection : backupOrder.getSelections()) {
               result.addAll(getDeletedSelectionsVector(customerOrder, mainSelection));
           }
       }
       return result;
   }
   
   /**
    * Works on one snapshot selection. If the live order has no selection with its id, the
    * selection and all its sides are reported. Otherwise only the sides that the live selection no
    * longer has are reported. Combo members are handled recursively. Only objects recorded in
    * orderSelections are added. For example, if snapshot A has sides S1 and S2 and live A has only
    * S1, the recorded S2 is returned.
    */
   private Vector getDeletedSelectionsVector(CustomerOrder customerOrder, com.selnoto.MainSelection mainSelection) {
       Vector result = new Vector();
       if (orderSelections != null) {
           com.selnoto.MainSelection newCustomerOrderSelection = (com.selnoto.MainSelection) customerOrder.getSelection(mainSelection.getRemoteId(), true);
           if (newCustomerOrderSelection == null) {
               Selection backupSelection = orderSelections.get(mainSelection.getRemoteId());
               if (backupSelection != null) {
                   result.addElement(backupSelection);
               }
           }
           //check sides
           for(com.selnoto.MainSelection.Side side : mainSelection.getSides()) {
               Selection backupSelection = orderSelections.get(side.getSelection().getRemoteId());
               if (newCustomerOrderSelection == null) {
                   if (backupSelection != null) {
                       result.addElement(backupSelection);
                   }
               } else {
                   boolean foundBackupSideSelection = false;
                   for(com.selnoto.MainSelection.Side newCustomerOrderSelectionSide : newCustomerOrderSelection.getSides()) {
                       if(newCustomerOrderSelectionSide.getSelection().getRemoteId().equals(side.getSelection().getRemoteId())) {
                           foundBackupSideSelection = true;
                           break;
                       }
                   }
                   if (!foundBackupSideSelection) {
                       if (backupSelection != null) {
                           result.addElement(backupSelection);
                       }
                   }
               }
           }                
           //check combo selections, if any
           if (mainSelection instanceof ComboSelection) {
               ComboSelection comboSelection = (ComboSelection) mainSelection;
               for(com.selnoto.MainSelection selection : comboSelection.getSelections()) {
                   result.addAll(getDeletedSelectionsVector(customerOrder, selection));
               }
           }
       }
       return result;
   }    
   
   public Enumeration getDeletedSelections(CustomerOrder customerOrder) {
       Vector result = getDeletedSelectionsVector(customerOrder);
       return result.elements();
    }  
   
   public Enumeration getDeletedMainSelections(CustomerOrder customerOrder) {
       Vector result = getDeletedMainSelectionsVector(customerOrder);
       return result.elements();
    }    
       
   public Vector<com.selnoto.MainSelection> getDeletedMainSelectionsVector(CustomerOrder customerOrder) {
       // Reuses the full deletion list and keeps only the entries that are MainSelection
       // instances, in the same order.
       Vector deletedSelections = getDeletedSelectionsVector(customerOrder);
       Vector result = new Vector();
       Enumeration enumeration = deletedSelections.elements();
       while(enumeration.hasMoreElements()) {
           Object selection = enumeration.nextElement();
           if (selection instanceof com.selnoto.MainSelection) {
               result.addElement(selection);
           }
       }
       return result;
    }    
       
   private Vector getDeletedDiscountsVector(CustomerOrder customerOrder) {
       Vector result = new Vector();
       // Reports snapshot discounts whose remote id the live order no longer has, returning the
       // recorded live objects.
       if (this.backupOrder != null && orderDiscounts != null) {
           //get deleted discounts
           for(com.selnoto.CustomerOrderDiscount discount : backupOrder.getDiscounts()) {
               CustomerOrderDiscount newCustomerOrderDiscount = (CustomerOrderDiscount)customerOrder.getDiscount(discount.getRemoteId());
               if (newCustomerOrderDiscount == null) {
                   CustomerOrderDiscount backupDiscount = (CustomerOrderDiscount) orderDiscounts.get(discount.getRemoteId());
                   if (backupDiscount != null) {
                       result.addElement(backupDiscount);
                   }
              }
           }     
       }
       return result;
   }     
       
   public Enumeration getDeletedDiscounts(CustomerOrder customerOrder) {
       Vector result = getDeletedDiscountsVector(customerOrder);
       return result.elements();
    }      
   
    /**
     * Clears the snapshot and both mappings but keeps the recorded selections and discounts. The
     * deletion methods then return empty results because they also require the snapshot.
     */
    public void release() {
        if(backupOrder != null) {
            backupOrder.release();
        }
        backupOrder = null;
        orderMapping = null;
        backupOrderMapping = null;
    }
          
    public void setOrder(CustomerOrder customerOrder) {
        // The previous clone is released before it is replaced. Passing null clears every field.
        if(backupOrder != null) {
            backupOrder.release();
        }
        backupOrder = (customerOrder == null) ? null : Manager.getOrderManager().cloneOrder(customerOrder, true, true, true, true, true);
        orderMapping = (customerOrder == null) ? null : createMapping(customerOrder);
        // This line must run after the clone is assigned. Both vectors come from the same
        // traversal, so their indexes pair up as long as the clone keeps the live order's layout.
        backupOrderMapping = (customerOrder == null) ? null : createMapping(backupOrder);
        if (customerOrder != null) {
            orderSelections = new Hashtable<String, Selection>();            
            for(com.selnoto.MainSelection mainSelection : customerOrder.getSelections()) {
                setMainSelection(mainSelection);
            }
            orderDiscounts = new Hashtable<String, com.selnoto.CustomerOrderDiscount>();
            for(com.selnoto.CustomerOrderDiscount orderDiscount : customerOrder.getDiscounts()) {
                orderDiscounts.put(orderDiscount.getRemoteId(), orderDiscount);
            }   
        } else {
            orderSelections = null;    
            orderDiscounts = null;
        }
    }   
    
    /**
     * Records a selection, its sides and, recursively, combo members by remote id; a repeated id
     * replaces the earlier entry. Each side must be a SideSelection, or the cast throws.
     */
    private void setMainSelection(com.selnoto.MainSelection mainSelection) {
        orderSelections.put(mainSelection.getRemoteId(), (Selection)mainSelection);
        for(com.selnoto.MainSelection.Side side : mainSelection.getSides()) {
            SideSelection selection = (SideSelection)side.getSelection();
            orderSelections.put(selection.getRemoteId(), (Selection)selection);
        }        
        if (mainSelection instanceof ComboSelection) {
            ComboSelection comboSelection = (ComboSelection) mainSelection;
            for(com.selnoto.MainSelection selection : comboSelection.getSelections()) {
                setMainSelection(selection);
            }
        }    
    }

    private synchronized void add(com.selnoto.MainSelection selection) {
        backupOrder.add(selection);
    }    
    
    private synchronized void remove(com.selnoto.MainSelection selection) {
        backupOrder.remove(selection);
    }
    
    private synchronized void add(CustomerOrderDiscount discount) {
        backupOrder.add(discount);
    }    
    
    private synchronized void remove(CustomerOrderDiscount discount) {
        backupOrder.remove(discount);
    }    
    
    /**
     * Traversal order: for each main selection, its own entries, then each side's, then for a
     * combo each member's entries followed by that member's sides. Combo members are descended
     * only one level here.
     */
    private Vector createMapping(CustomerOrder customerOrder) {
        Vector result = new Vector();
        for(com.selnoto.MainSelection mainSelection : customerOrder.getSelections()) {
            result.addAll(createMapping((Selection)mainSelection));
            for(com.selnoto.MainSelection.Side side : mainSelection.getSides()) {
                result.addAll(createMapping(side.getSelection()));
            }
            if(mainSelection instanceof ComboSelection) {
                for (com.selnoto.MainSelection selection : ((ComboSelection) mainSelection).getSelections()) {
                    result.addAll(createMapping((Selection) selection));
                    for(com.selnoto.MainSelection.Side side : selection.getSides()) {
                        result.addAll(createMapping(side.getSelection()));
                    }                    
                }
            }
        }
        return result;
    }  
    
    /**
     * Adds a change for each changed ingredient and a preparation charge for each preparation, but
     * only where the charge is nonzero. For example, ingredient X at 0.5, Y at 0 and preparation P
     * at 1 give [change(X), charge(P)], so Y takes no slot.
     */
    private Vector createMapping(Selection selection) {
        Vector result = new Vector();
        for(com.selnoto.Ingredient changedIngredient : selection.getChangedIngredients()) {
            if (selection.getCharge(changedIngredient) != 0) {
                result.addElement(selection.getChange(changedIngredient));
            }
        }

        for(com.selnoto.Preparation preparation : selection.getPreparations()) {
            if (selection.getCharge(preparation) != 0) {
                result.addElement(selection.getPreparationCharge(preparation));
            }
        }  
        return result;
    }            
    
    public boolean isEmpty() {
        // True with no snapshot, or when the snapshot's isEmpty holds and it has zero discounts.
        return backupOrder == null || (backupOrder.isEmpty() && backupOrder.getDiscountCount() == 0); 
    }
    
    public boolean isOrderSet() {
        return backupOrder != null;
    }

    public CustomerOrder getBackupOrder() {
        return backupOrder;
    }
    
}
