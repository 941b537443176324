/*
 * Runs the store's rules of each kind against the current order. Each helper fetches the rules
 * stored under the fully qualified touchscreen rule class name, casts them to that class, and
 * calls apply, remove or isSendable in turn. Any exception is logged and ends that kind's loop,
 * while the other kinds still run. applyDefaults adds default items, percentage items and tax
 * exemptions, removeDefaults takes them off in reverse order, and isSendable combines the
 * recipe-group and donation checks.
 */
package com.selnoto.touchscreen.rule;

import com.codename1.io.Log;
import com.selnoto.MainSelection;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.Charity;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Status;

import java.util.Enumeration;

public class RuleManager {
    /**
     * Apply all the defaults from the rules for an order
     * @param store The store rules
     */
    public static void applyDefaults(Store store) {
        applyCustomerOrderDefaultItem(store);
        applyPercentageDefaultItem(store);
        applyCustomerOrderTaxExempt(store);
    }

    public static void removeDefaults(Store store) {
        removeCustomerOrderTaxExempt(store);
        removePercentageDefaultItem(store);
        removeCustomerOrderDefaultItem(store);
    }

    /**
     * Apply all the defaults from the rules for a selection
     * @param store The store rules
     * @param selection The selection
     */
    public static void apply(Store store, MainSelection selection) {
        // Only tax exemptions are applied per selection here; donations go through applyDonation.
        applyCustomerOrderTaxExempt(store, selection);
    }

    /**
     * Apply the customer order default rules
     * @param store The store containing the rules
     */
    public static void applyCustomerOrderDefaultItem(Store store) {
        try {
            // The string must match the class name the rules are stored under; a rule of another
            // class under that name fails the cast, which is logged and stops this loop.
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderDefaultItem").elements();
                rules.hasMoreElements() ; ) {
                CustomerOrderDefaultItem rule = (CustomerOrderDefaultItem)rules.nextElement();
                rule.apply(store);
            }
        } catch(Exception err) {
            Log.e(err);
        }
    }

    /**
     * Unlike applyPercentageDefaultItem(Store), this overload is given the order and takes no
     * order lock.
     */
    public static void applyPercentageDefaultItem(Store store, CustomerOrder order) {
        try {
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.PercentageDefaultItem").elements();
                rules.hasMoreElements() ; ) {
                PercentageDefaultItem rule = (PercentageDefaultItem)rules.nextElement();
                rule.apply(store, order);
            }
        } catch(Exception err) {
            Log.e(err);
        }
    }

    public static void applyPercentageDefaultItem(Store store) {
        try {
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.PercentageDefaultItem").elements();
                rules.hasMoreElements() ; ) {
                PercentageDefaultItem rule = (PercentageDefaultItem)rules.nextElement();
                rule.apply(store);
            }
        } catch(Exception err) {
            Log.e(err);
        }
    }

    /**
     * Like the apply overload above, this takes the order as a parameter and no order lock.
     */
    public static void removePercentageDefaultItem(Store store, CustomerOrder order) {
        try {
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.PercentageDefaultItem").elements();
                rules.hasMoreElements() ; ) {
                PercentageDefaultItem rule = (PercentageDefaultItem)rules.nextElement();
                rule.remove(store, order);
            }
        } catch(Exception err) {
            Log.e(err);
        }        
    }

    public static void removePercentageDefaultItem(Store store) {
        try {
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.PercentageDefaultItem").elements();
                rules.hasMoreElements() ; ) {
                PercentageDefaultItem rule = (PercentageDefaultItem)rules.nextElement();
                rule.remove(store);
            }
        } catch(Exception err) {
            Log.e(err);
        }
    }

    public static void removeCustomerOrderDefaultItem(Store store) {
        try {
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderDefaultItem").elements();
                rules.hasMoreElements() ; ) {
                CustomerOrderDefaultItem rule = (CustomerOrderDefaultItem)rules.nextElement();
                rule.remove(store);
            }
        } catch(Exception err) {
            Log.e(err);
        }
    }

    /**
     * Apply the customer order tax exempt rules
     * @param store The store containing the rules
     */
    public static void applyCustomerOrderTaxExempt(Store store) {
        try {
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderTaxExempt").elements();
                rules.hasMoreElements() ; ) {
                CustomerOrderTaxExempt rule = (CustomerOrderTaxExempt)rules.nextElement();
                rule.apply(store);
            }
        } catch(Exception err) {
            Log.e(err);
        }
    }

    public static void removeCustomerOrderTaxExempt(Store store) {
        try {
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderTaxExempt").elements();
                rules.hasMoreElements() ; ) {
                CustomerOrderTaxExempt rule = (CustomerOrderTaxExempt)rules.nextElement();
                rule.remove(store);
            }
        } catch(Exception err) {
            Log.e(err);
        }
    }

    /**
     * Apply the customer order tax exempt rules
     * @param store The store containing the rules
     * @param selection The current selection
     */
    public static void applyCustomerOrderTaxExempt(Store store, MainSelection selection) {
        try {
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderTaxExempt").elements();
                rules.hasMoreElements() ; ) {
                CustomerOrderTaxExempt rule = (CustomerOrderTaxExempt)rules.nextElement();
                rule.apply(store, selection);
            }
        } catch(Exception err) {
            Log.e(err);
        }
    }

    /**
     * Apply the donation rules of enabled charities
     * @param store The store containing the rules
     * @param selection The current selection
     */
    public static void applyDonation(Store store, MainSelection selection) {
        try {
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.Donation").elements();
                rules.hasMoreElements() ; ) {
                Donation rule = (Donation)rules.nextElement();
                // Rules whose charity is missing from the store or is disabled are skipped.
                Charity charity = (Charity)store.getCharity(rule.getCharity());
                if(charity != null && !charity.isDisabled()) {
                    rule.apply(store, selection);
                }
            }

        } catch(Exception err) {
            Log.e(err);
        }
    }

    public static boolean isSendable(Store store, Status status) {
        // Short-circuits: donation rules are checked only when every recipe-group rule passes, and
        // both checks write to the same status.
        return isSendableCustomerOrderGroupRule(store, status) &&
                isSendableDonationRule(store, status);
    }

    public static boolean isSendableCustomerOrderGroupRule(Store store, Status status) {
        boolean ret = true;
        try {
            for(Enumeration<Rule> rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderRecipeGroups").elements();
                rules.hasMoreElements() ; ) {
                CustomerOrderRecipeGroups rule = (CustomerOrderRecipeGroups)rules.nextElement();
                // Stops at the first failing rule, so the status holds only that rule's message.
                if(!rule.isSendable(store, status)) {
                    ret = false;
                    break;
                }
            }

        } catch(Exception err) {
            Log.e(err);
        }
        // After a logged exception the result so far is returned, which is true unless a rule had
        // already failed.
        return ret;
    }

    public static boolean isSendableDonationRule(Store store, Status status) {
        boolean ret = true;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            // Donation rules come from the order, where Donation.apply registered them, not from
            // the store. A null order throws inside the try; the exception is logged and true is
            // returned.
            for(Enumeration<Rule> rules = Manager.getOrderManager().getOrder().getRules(
                    "com.selnoto.touchscreen.rule.Donation").elements();
                rules.hasMoreElements() ; ) {
                Donation rule = (Donation)rules.nextElement();
                // Donation.isSendable takes the order lock again on this thread, refreshes the
                // donation amount and returns true.
                if(!rule.isSendable(store, status)) {
                    ret = false;
                    break;
                }
            }

        } catch(Exception err) {
            Log.e(err);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }
}
