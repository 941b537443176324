package com.valvaza.touchscreen.alert;

import com.codename1.io.Log;
import com.valvaza.Selection;
import com.valvaza.alert.Alert;
import com.valvaza.touchscreen.Attendance;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.MainItem;
import com.valvaza.touchscreen.Payment;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.User;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class sends off the different types of alerts.
 * Instantiation of this class is not necessary, and all the methods are static.
 */
public class AlertManager {

    /**
     * Activates any alert in relation with a store opening (email or sms)
     *
     * @param store  Store that has been opened
     * @param user   opening user
     * @param terminal Terminal
     * @param date   open time
     */
    public static void sendStoreOpened(Store store, User user, Terminal terminal, Date date) {
        // The try wraps the whole loop, so an exception from one alert skips the remaining alerts
        // of this type. It is logged and not rethrown, so the store opening itself goes on.
        try {
            // Alerts are looked up by fully qualified class name; this string must match the name
            // the store registers them under, so renaming or moving the class means this lookup
            // has to change too.
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertStoreOpened");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                // Every element under this name is assumed to be this class; any other type throws
                // ClassCastException, which the catch below logs.
                AlertStoreOpened alert = (AlertStoreOpened) e.nextElement();
                // Alerts with no user always fire; alerts whose user is disabled are skipped.
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    alert.send(store, user, terminal, date);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with a store closing (email or sms)
     *
     * @param store        Store that has been closed
     * @param openUser     opening user
     * @param openTerminal opening terminal
     * @param openDate     open time
     * @param closeUser    user that has closed the store
     * @param closeTerminal terminal
     * @param closeDate    close time
     * @param printOutput  the print output
     */
    public static void sendStoreClosed(Store store,
                                       User openUser,
                                       Terminal openTerminal,
                                       Date openDate,
                                       User closeUser,
                                       Terminal closeTerminal,
                                       Date closeDate,
                                       Vector<String> printOutput) {
        try {
            // The same lookup, cast and skip rules as in sendStoreOpened apply to every sender
            // below.
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertStoreClosed");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertStoreClosed alert = (AlertStoreClosed) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    // Only the closing user, terminal and date are passed on; the opening values
                    // are not forwarded.
                    alert.send(store, closeUser, closeTerminal, closeDate, printOutput);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with an order comped for more than X% or $ amount
     * (email or sms)
     *
     * @param store Store
     * @param order comped order
     */
    public static void sendOrderCompedMoreThan(Store store, CustomerOrder order) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertOrderCompedMoreThan");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertOrderCompedMoreThan alert = (AlertOrderCompedMoreThan) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    // Each alert checks its own conditions, so this loop does no filtering beyond
                    // the disabled user.
                    alert.send(store, order);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with an order completely comped
     * (email or sms)
     *
     * @param store Store
     * @param order comped order
     */
    public static void sendOrderFullyComped(Store store, CustomerOrder order) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertOrderFullyComped");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertOrderFullyComped alert = (AlertOrderFullyComped) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    alert.send(store, order);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with an order with zero charges (email or sms)
     *
     * @param store Store
     * @param order zero order
     */
    public static void sendOrderZeroed(Store store, CustomerOrder order) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertOrderZeroed");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertOrderZeroed alert = (AlertOrderZeroed) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    alert.send(store, order);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with orders over a certain amount (email or sms)
     *
     * @param store Store
     * @param order the order
     */
    public static void sendOrderTotalMoreThan(Store store, CustomerOrder order) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertOrderTotalMoreThan");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertOrderTotalMoreThan alert = (AlertOrderTotalMoreThan) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    alert.send(store, order);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with orders being assigned to drivers
     *
     * @param store Store
     * @param order the order
     */
    public static void sendAssignedDriver(Store store, CustomerOrder order) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertAssignedDriver");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertAssignedDriver alert = (AlertAssignedDriver) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    // Every assigned-driver alert is called; each one sends only if its user is
                    // the order's driver.
                    alert.send(store, order);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with an item being removed
     * (email or sms)
     *
     * @param store Store
     * @param user     user
     */
    public static void sendSelectionRemoved(Store store, Terminal terminal, User user, User otherUser, Selection orderSelection, int quantity, int removeReason, long amount, long beforeDiscount, String justification) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertSelectionRemoved");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertSelectionRemoved alert = (AlertSelectionRemoved) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    // All arguments are forwarded unchanged to each alert.
                    alert.send(store, terminal, user, otherUser, orderSelection, quantity, removeReason, amount, beforeDiscount, justification);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with an item availability being triggered
     * (email or sms)
     *
     * @param store Store
     * @param user   user
     */
    public static void sendMainItemAvailabilityChange(Store store, MainItem mainItem, User user, int oldAvailability) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertMainItemAvailabilityChange");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertMainItemAvailabilityChange alert = (AlertMainItemAvailabilityChange) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    // The old availability is passed through; the alert reads the new value from
                    // mainItem.
                    alert.send(store, mainItem, user, oldAvailability);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with an item price being triggered
     * (email or sms)
     *
     * @param store Store
     * @param user   user
     */
    public static void sendMainItemPriceChange(Store store, MainItem mainItem, User user, long oldPrice) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertMainItemPriceChange");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertMainItemPriceChange alert = (AlertMainItemPriceChange) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    // The old price is passed through; the alert reads the new price from
                    // mainItem.
                    alert.send(store, mainItem, user, oldPrice);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with user shifts that are over many hours
     * (email or sms)
     *
     * @param store      Store
     * @param attendance the attendance record
     */
    public static void sendShiftLongerThan(Store store, Attendance attendance) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertShiftLongerThan");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertShiftLongerThan alert = (AlertShiftLongerThan) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    alert.send(store, attendance);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with reported tips being under a way too low amount
     * (email or sms)
     *
     * @param store      Store
     * @param attendance the attendance record
     */
    public static void sendReportedTipsLowerThan(Store store, Attendance attendance) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertReportedTipsLowerThan");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertReportedTipsLowerThan alert = (AlertReportedTipsLowerThan) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    alert.send(store, attendance);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with an item being sold
     * (email or sms)
     *
     * @param store Store
     * @param user  user
     */
    public static void sendItemSold(Store store, Terminal terminal, User user, Selection orderSelection, int quantity, long effectivePrice) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertItemSold");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertItemSold alert = (AlertItemSold) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    // Each alert sends only if it tracks the sold item through its ITEM_ID_ keys.
                    alert.send(store, terminal, user, orderSelection, quantity, effectivePrice);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Activates any alert in relation with voiding a payment
     * (email or sms)
     * @param store   Store
     * @param payment payment that is being voided
     */
    public static void sendPaymentVoided(Store store, Payment payment) {
        try {
            Vector<Alert> v = store.getAlerts("com.valvaza.touchscreen.alert.AlertPaymentVoided");
            Enumeration<Alert> e = v.elements();
            while (e.hasMoreElements()) {
                AlertPaymentVoided alert = (AlertPaymentVoided) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {
                    alert.send(store, payment);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Calls all of the alerts that apply when an order has been closed
     *
     * @param store Store
     * @param order closed order
     */
    public static void sendOrderClosed(Store store, CustomerOrder order) {
        // Each sender has its own try, so a failure in one alert type never blocks the others.
        // Alerts are queued in the order of these calls.
        sendOrderCompedMoreThan(store, order);
        sendOrderFullyComped(store, order);
        sendOrderZeroed(store, order);
        sendOrderTotalMoreThan(store, order);
    }

    /**
     * Calls all of the alerts that apply when an employee has clocked out
     *
     * @param store      Store
     * @param attendance the attendance record
     */
    public static void sendAttendanceClockOut(Store store, Attendance attendance) {
        // As in sendOrderClosed, the two senders fail independently and run in this order.
        sendShiftLongerThan(store, attendance);
        sendReportedTipsLowerThan(store, attendance);
    }
}
