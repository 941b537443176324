/*
 * Shows a modal menu of four deposit actions: activate, add balance, get balance and transfer.
 * Each button opens a DepositForm or a customer search, then sends the result to
 * FormManager.WSSERVICE between AsyncModal.showProcessing and disposeProcessing. Any exception is
 * logged rather than shown to the user. A deposit that succeeds replaces the current order, closes
 * this menu, and then either reopens the menu or moves to the order screen, with an optional
 * balance report.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.touchscreen.ui.Selection;

import java.util.ArrayList;

public class Deposits extends Container {
    public Deposits() {
        super(BoxLayout.y());
        
        // Shared template: each button copies it, so all four put their text below the icon before
        // setting their own label, icon and action.
        SelnotoButton.Builder builder = new SelnotoButton.Builder().setTextPosition(Component.BOTTOM);
        
        addAll(
            new SelnotoButton.Builder(builder).setText(Selnoto.getResourceBundle().getString("ACTIVATE").toUpperCase()).setIcon("open").addActionListener(evt ->  {
                activate();
            }).build(),
            new SelnotoButton.Builder(builder).setText(Selnoto.getResourceBundle().getString("ADD_BALANCE").toUpperCase()).setIcon("plus").addActionListener(evt ->  {
                addBalance();
            }).build(),
            new SelnotoButton.Builder(builder).setText(Selnoto.getResourceBundle().getString("GET_BALANCE").toUpperCase()).setIcon("ok").addActionListener(evt ->  {
                getBalance();
            }).build(),
            new SelnotoButton.Builder(builder).setText(Selnoto.getResourceBundle().getString("TRANSFER_BALANCE").toUpperCase()).setIcon("move").addActionListener(evt ->  {
                transfer();
            }).build() 
        );
    }
    
    private void activate() {
        // Activation passes a form built in ACTIVATE mode, while addBalance uses the default form.
        // Both feed the same posting path.
        addDeposit(DepositForm.show(Selnoto.getResourceBundle().getString("ACTIVATE"), new DepositForm(DepositForm.ACTIVATE)));
    }
    
    private void addBalance() {
        addDeposit(DepositForm.show(Selnoto.getResourceBundle().getString("ADD_BALANCE")));
    }
    
    /**
     * A null deposit means the form was cancelled, so nothing happens. The menu only changes when
     * the server answers with an Order.
     */
    private void addDeposit(Deposit deposit) {
        if (deposit != null) {
            AsyncModal.showProcessing();
            try {
                Mappable result = FormManager.WSSERVICE.postRequest("/ui/order/deposit", new Mappable[]{deposit}).getMappable();
                if (result instanceof com.selnoto.touchscreen.ui.Order) {
                    com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order)result;
                    // Read before setOrder replaces the order, so it records whether an order was
                    // already checked out when the deposit began.
                    boolean activeOrder = FormManager.getCheckedOutOrder() != null;
                    // The customer id is taken from the last selection, which is assumed to be the
                    // one this deposit added. The balance is shown only when that id exists and
                    // DEPOSIT_SHOW_BALANCE parses as true; parseBoolean treats a missing value as
                    // false.
                    Long id = order.getSelections().get(order.getSelections().size() - 1).getRefId();
                    boolean getBalance = id != null && Boolean.parseBoolean(Manager.getStore().getParam("DEPOSIT_SHOW_BALANCE"));
                    FormManager.setOrder(order);
                    Utilities.close(this);
                    // With an order already in progress, the user returns to a fresh deposit menu.
                    // Otherwise the order screen opens first, so the balance report appears over
                    // it.
                    if (activeOrder) {
                        if (getBalance) {
                            getBalance(id);
                        }
                        show();
                    } else {
                        FormManager.orderScreen();
                        if (getBalance) {
                            getBalance(id);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    private void getBalance(long customerId) {
        AsyncModal.showProcessing();
        try {
            Mappable result = FormManager.WSSERVICE.getRequest("http://localhost/rest/internal/ui/customer/balance/" + customerId).getMappable();
            if (result instanceof MappableList) {
                MappableList mappables = (MappableList)result;
                // Report.showReportAuto takes a list of reports, so the single returned list is
                // wrapped as its only entry.
                ArrayList report = (ArrayList)mappables.getList();
                ArrayList<ArrayList<String>> reports = new ArrayList<>();
                reports.add(report);
                Report.showReportAuto(Selnoto.getResourceBundle().getString("GET_BALANCE"), reports);
            }
        } catch (Exception ex) {
            Log.e(ex);         
        } finally {
            AsyncModal.disposeProcessing();
        }     
    }
    
    private void getBalance() {
        // Continues only if the search produced a customer, so cancelling the search sends no
        // request.
        SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
        if (customerInfo.getCustomer() != null) {
            AsyncModal.showProcessing();
            try {
                Mappable result = FormManager.WSSERVICE.getRequest("/ui/customer/" + customerInfo.getCustomer().getId() + "/balance").getMappable();
                if (result instanceof MappableList) {
                    MappableList mappables = (MappableList)result;
                    ArrayList report = (ArrayList)mappables.getList();
                    ArrayList<ArrayList<String>> reports = new ArrayList<>();
                    reports.add(report);
                    Report.showReportAuto(Selnoto.getResourceBundle().getString("GET_BALANCE"), reports);
                }
            } catch (Exception ex) {
                Log.e(ex);         
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    private void transfer() {
        // Two forms run in sequence: first the source deposit, then a TRANSFER_TO form naming the
        // receiving customer. Cancelling either form stops before any request is sent.
        Deposit fromDeposit = DepositForm.show(Selnoto.getResourceBundle().getString("TRANSFER_FROM"));
        if (fromDeposit != null) {
            Deposit toDeposit = DepositForm.show(Selnoto.getResourceBundle().getString("TRANSFER_TO"), new DepositForm(DepositForm.TRANSFER_TO));
            if (toDeposit != null) {
                AsyncModal.showProcessing();
                try {
                    // The receiving customer goes in the path and the source deposit in the body.
                    // The response is read but not used, so a successful transfer shows no result.
                    FormManager.WSSERVICE.postRequest("/ui/customer/" + toDeposit.getCustomerId() + "/transfer", new Mappable[]{fromDeposit}).getMappable();
                } catch (Exception ex) {
                    Log.e(ex);
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        }
    }
        
    /**
     * Each call builds a new Deposits menu, which lets addDeposit close this instance and open
     * another.
     */
    public static void show() {
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("MAIN_MENU_DEPOSITS"), new Deposits());
        modal.show();
    }
}
