/*
 * Runs the rules configured on a store against the current order. Each helper fetches the store's
 * rules listed under a rule class name, casts them to that touchscreen class and calls apply,
 * remove or isSendable on each in turn. Any exception is caught and logged, and it stops only the
 * group it came from. applyDefaults and removeDefaults run the three order-wide rule kinds in
 * opposite orders, apply handles a single new selection, and isSendable joins the recipe-group
 * check with the donation amount refresh.
 */
package com.valvaza.touchscreen.rule;

import com.codename1.io.Log;
import com.torberix.util.Status;
import com.valvaza.MainSelection;
import com.valvaza.rule.Rule;
import com.valvaza.touchscreen.Charity;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.Store;

import java.util.Enumeration;

public class RuleManager
{
   public static void applyDefaults(Store store)
   {
      // Default items and the percentage selection are added first, so the tax-exempt pass runs
      // over an order that already holds them.
      applyCustomerOrderDefaultItem(store);
      applyPercentageDefaultItem(store);
      applyCustomerOrderTaxExempt(store);
   }

   public static void removeDefaults(Store store)
   {
      // Removal runs in reverse order, so taxes are detached while the default selections are
      // still on the order.
      removeCustomerOrderTaxExempt(store);
      removePercentageDefaultItem(store);
      removeCustomerOrderDefaultItem(store);
   }

   public static void apply(Store store, MainSelection ms)
   {
      // Only the tax-exempt rule has a per-selection step here; donations go through
      // applyDonation.
      applyCustomerOrderTaxExempt(store, ms);
   }

   public static void applyCustomerOrderDefaultItem(Store store)
   {
      try
      {
         // If a cast or a rule throws, the loop ends, the remaining rules of this kind are skipped
         // and the error is only logged.
         for (Enumeration<Rule> e = store.getRules(CustomerOrderDefaultItem.class.getName()).elements(); e.hasMoreElements(); )
         {
            CustomerOrderDefaultItem r = (CustomerOrderDefaultItem)e.nextElement();
            r.apply(store);
         }
      }
      catch (Exception ex)
      {
         Log.e(ex);
      }
   }

   public static void applyPercentageDefaultItem(Store store)
   {
      try
      {
         for (Enumeration<Rule> e = store.getRules(PercentageDefaultItem.class.getName()).elements(); e.hasMoreElements(); )
         {
            PercentageDefaultItem r = (PercentageDefaultItem)e.nextElement();
            r.apply(store);
         }
      }
      catch (Exception ex)
      {
         Log.e(ex);
      }
   }

   public static void removePercentageDefaultItem(Store store)
   {
      try
      {
         for (Enumeration<Rule> e = store.getRules(PercentageDefaultItem.class.getName()).elements(); e.hasMoreElements(); )
         {
            PercentageDefaultItem r = (PercentageDefaultItem)e.nextElement();
            r.remove(store);
         }
      }
      catch (Exception ex)
      {
         Log.e(ex);
      }
   }

   public static void removeCustomerOrderDefaultItem(Store store)
   {
      try
      {
         for (Enumeration<Rule> e = store.getRules(CustomerOrderDefaultItem.class.getName()).elements(); e.hasMoreElements(); )
         {
            CustomerOrderDefaultItem r = (CustomerOrderDefaultItem)e.nextElement();
            r.remove(store);
         }
      }
      catch (Exception ex)
      {
         Log.e(ex);
      }
   }

   public static void applyCustomerOrderTaxExempt(Store store)
   {
      try
      {
         for (Enumeration<Rule> e = store.getRules(CustomerOrderTaxExempt.class.getName()).elements(); e.hasMoreElements(); )
         {
            CustomerOrderTaxExempt r = (CustomerOrderTaxExempt)e.nextElement();
            r.apply(store);
         }
      }
      catch (Exception ex)
      {
         Log.e(ex);
      }
   }

   public static void removeCustomerOrderTaxExempt(Store store)
   {
      try
      {
         for (Enumeration<Rule> e = store.getRules(CustomerOrderTaxExempt.class.getName()).elements(); e.hasMoreElements(); )
         {
            CustomerOrderTaxExempt r = (CustomerOrderTaxExempt)e.nextElement();
            r.remove(store);
         }
      }
      catch (Exception ex)
      {
         Log.e(ex);
      }
   }

   public static void applyCustomerOrderTaxExempt(Store store, MainSelection ms)
   {
      try
      {
         for (Enumeration<Rule> e = store.getRules(CustomerOrderTaxExempt.class.getName()).elements(); e.hasMoreElements(); )
         {
            CustomerOrderTaxExempt r = (CustomerOrderTaxExempt)e.nextElement();
            r.apply(store, ms);
         }
      }
      catch (Exception ex)
      {
         Log.e(ex);
      }
   }

   public static void applyDonation(Store store, MainSelection ms)
   {
      try
      {
         for (Enumeration<Rule> e = store.getRules(Donation.class.getName()).elements(); e.hasMoreElements(); )
         {
            Donation donation = (Donation)e.nextElement();
            // A donation rule is applied only while its charity exists in the store and is not
            // disabled.
            Charity charity = (Charity)store.getCharity(donation.getCharity());
            if (charity != null && !charity.isDisabled())
            {
               donation.apply(store, ms);
            }
         }
      }
      catch (Exception ex)
      {
         Log.e(ex);
      }
   }

   public static boolean isSendable(Store store, Status status)
   {
      // Because && stops at the first false, donation amounts are refreshed only when the
      // recipe-group check passes.
      return isSendableCustomerOrderGroupRule(store, status) && isSendableDonationRule(store, status);
   }

   public static boolean isSendableCustomerOrderGroupRule(Store store, Status status)
   {
      boolean result = true;
      try
      {
         for (Enumeration<Rule> e = store.getRules(CustomerOrderRecipeGroups.class.getName()).elements(); e.hasMoreElements(); )
         {
            CustomerOrderRecipeGroups r = (CustomerOrderRecipeGroups)e.nextElement();
            // The first failing rule ends the loop, so its message is the one left in the shared
            // Status.
            if (!r.isSendable(store, status))
            {
               result = false;
               break;
            }
         }
      }
      catch (Exception ex)
      {
         // The exception is logged and the result gathered so far is returned.
         Log.e(ex);
      }
      return result;
   }

   public static boolean isSendableDonationRule(Store store, Status status)
   {
      Manager.getOrderManager().getOrderLock().lock();
      boolean result = true;
      try
      {
         // Donation rules are read from the current order, where Donation.apply adds rules with
         // order.add, and not from the store. Each r.isSendable takes the order lock again while
         // this method already holds it.
         for (Enumeration<Rule> e = Manager.getOrderManager().getOrder().getRules(Donation.class.getName()).elements(); e.hasMoreElements(); )
         {
            Donation r = (Donation)e.nextElement();
            if (!r.isSendable(store, status))
            {
               result = false;
               break;
            }
         }
      }
      catch (Exception ex)
      {
         Log.e(ex);
      } finally
      {
         Manager.getOrderManager().getOrderLock().unlock();
      }
      return result;
   }

}
