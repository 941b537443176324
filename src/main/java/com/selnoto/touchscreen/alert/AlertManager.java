/*
 * Dispatches store events to every configured alert of the matching type. Each single-alert method
 * fetches the store's alerts filed under that alert class's fully qualified name and casts each
 * one to that type. It skips alerts whose user exists and is disabled, then calls the alert's own
 * send with the event data. sendOrderClosed and sendAttendanceClockOut group several such checks
 * for one event. Exceptions are logged through Codename One's Log and are not passed back to the
 * caller.
 */
package com.selnoto.touchscreen.alert;

import com.codename1.io.Log;
import com.selnoto.Selection;
import com.selnoto.alert.Alert;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.MainItem;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class AlertManager {        
    public static void sendStoreOpened(Store store, User user, Terminal terminal, Date businessDate) {
        // This try pattern repeats in every method: the whole loop sits inside one try/catch.
        try {   
            // The lookup key is the fully qualified name of the alert class, so moving or renaming
            // that class means updating this string, here and in each method below.
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertStoreOpened");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                // The cast assumes every entry under this key is of that type; a mismatch throws
                // ClassCastException, which the catch below logs.
                AlertStoreOpened alert = (AlertStoreOpened)e.nextElement();
                // Alerts with no user are still sent; only an attached user who is disabled
                // suppresses the alert.
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, user, terminal, businessDate);
            }                 
        } catch (Exception ex) {
            // Because the try covers the whole loop, an exception from one alert is logged, and
            // the remaining alerts of this type are not sent.
            Log.e(ex);
        }        
    }    
    public static void sendStoreClosed(Store store, User user, Terminal terminal, Date businessDate, 
            User terminalUser, Terminal closedTerminal, Date closedBusinessDate, Vector<String> errors) {
        try {   
            // Store-closed alerts are looked up under their own class name, with the same skip
            // rule for disabled users.
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertStoreClosed");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertStoreClosed alert = (AlertStoreClosed)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                // The alert receives the closed terminal, that terminal's user and its business
                // date, together with the errors list.
                alert.send(store, terminalUser, closedTerminal, closedBusinessDate, errors);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }     
    /**
     * Only the store and order are passed; any comp-amount comparison is left to the alert's own
     * send.
     */
    public static void sendOrderCompedMoreThan(Store store, CustomerOrder order) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertOrderCompedMoreThan");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertOrderCompedMoreThan alert = (AlertOrderCompedMoreThan)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, order);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }    
    /**
     * Fully-comped alerts get the same store and order arguments as the other order-closed checks.
     */
    public static void sendOrderFullyComped(Store store, CustomerOrder order) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertOrderFullyComped");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertOrderFullyComped alert = (AlertOrderFullyComped)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, order);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }   
    /**
     * Each zeroed-order alert is offered the order unchanged.
     */
    public static void sendOrderZeroed(Store store, CustomerOrder order) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertOrderZeroed");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertOrderZeroed alert = (AlertOrderZeroed)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, order);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }       
    /**
     * The order total is judged inside the alert, not here.
     */
    public static void sendOrderTotalMoreThan(Store store, CustomerOrder order) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertOrderTotalMoreThan");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertOrderTotalMoreThan alert = (AlertOrderTotalMoreThan)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, order);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    } 
    /**
     * Every assigned-driver alert is tried, and AlertAssignedDriver.send itself drops those whose
     * user is not the order's driver.
     */
    public static void sendAssignedDriver(Store store, CustomerOrder order) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertAssignedDriver");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertAssignedDriver alert = (AlertAssignedDriver)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, order);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }     
    /**
     * All removal details, including the remover, seat, amounts and reason, are passed through
     * unchanged to each alert.
     */
    public static void sendSelectionRemoved(Store store, Terminal terminal, User terminalUser, User remover, 
            Selection selection, int amount, int seat, long price, long total, String reason) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertSelectionRemoved");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertSelectionRemoved alert = (AlertSelectionRemoved)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, terminal, terminalUser, remover, selection, amount, seat, price, total, reason);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }     
    /**
     * previousAvailable is passed through as given; AlertMainItemAvailabilityChange shows -1 as
     * "N/A".
     */
    public static void sendMainItemAvailabilityChange(Store store, MainItem item, User user, int previousAvailable) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertMainItemAvailabilityChange");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertMainItemAvailabilityChange alert = (AlertMainItemAvailabilityChange)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, item, user, previousAvailable);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }         
    /**
     * Price changes take com.selnoto.MainItem, while availability changes take the touchscreen
     * MainItem.
     */
    public static void sendMainItemPriceChange(Store store, com.selnoto.MainItem item, User user, long previousPrice) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertMainItemPriceChange");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertMainItemPriceChange alert = (AlertMainItemPriceChange)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, item, user, previousPrice);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }   
    /**
     * The attendance record alone carries the shift data to each alert.
     */
    public static void sendShiftLongerThan(Store store, Attendance attendance) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertShiftLongerThan");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertShiftLongerThan alert = (AlertShiftLongerThan)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, attendance);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }   
    /**
     * Like the shift check, only the store and attendance are passed on.
     */
    public static void sendReportedTipsLowerThan(Store store, Attendance attendance) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertReportedTipsLowerThan");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertReportedTipsLowerThan alert = (AlertReportedTipsLowerThan)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, attendance);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }     
    
    /**
     * Every item-sold alert is tried; AlertItemSold.send queues only when its params list the sold
     * item's id.
     */
    public static void sendItemSold(Store store, Terminal terminal, User user, Selection selection, int quantity, long price) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertItemSold");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertItemSold alert = (AlertItemSold)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, terminal, user, selection, quantity, price);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }    
    
    /**
     * Each voided-payment alert receives the payment as given.
     */
    public static void sendPaymentVoided(Store store, Payment payment) {
        try {   
            Vector<Alert> alerts = store.getAlerts("com.selnoto.touchscreen.alert.AlertPaymentVoided");
            for (Enumeration<Alert> e = alerts.elements(); e.hasMoreElements();) {
                AlertPaymentVoided alert = (AlertPaymentVoided)e.nextElement();
                if (alert.getUser() != null && alert.getUser().isDisabled()) {
                    continue;
                }                
                alert.send(store, payment);
            }                 
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }        
    
    /**
     * The four order-closed checks run in this order. Each has its own try, so a failure in one
     * does not stop the next.
     */
    public static void sendOrderClosed(Store store, CustomerOrder order) {
        sendOrderCompedMoreThan(store, order);
        sendOrderFullyComped(store, order);
        sendOrderZeroed(store, order);
        sendOrderTotalMoreThan(store, order);
    }                
    
    /**
     * Both clock-out checks run in sequence, each guarded by its own try/catch.
     */
    public static void sendAttendanceClockOut(Store store, Attendance attendance) {
        sendShiftLongerThan(store, attendance);
        sendReportedTipsLowerThan(store, attendance);        
    }
}
