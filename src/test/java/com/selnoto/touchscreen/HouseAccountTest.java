/*
 * Creates two customers through the UI customer request and then moves money between their house
 * accounts on the store server. A 5000 deposit for Dana goes through CustomerClient.addDeposit. A
 * transfer of 2000 to Eli then goes through Customer.transfer, and the balances are read back with
 * Customer.getBalance. A 9000 transfer out of Eli's 2000 must come back as an error with the
 * server's message and leave the balance unchanged.
 */
package com.selnoto.touchscreen;

import com.selnoto.TestSupport;
import com.selnoto.one.ui.FormManager;
import com.selnoto.util.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Customers' house accounts on the store server, through CustomerClient as the deposit, transfer
 * and balance jobs call it: a deposit credits the account, a transfer moves money between two
 * accounts, and a transfer the server declines comes back as an error with its message.
 */
public class HouseAccountTest {

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    /** A customer as the customer screen writes it. */
    private static long customer(String first, String last) throws Exception {
        Customer customer = new Customer();
        customer.setFirstName(first);
        customer.setLastName(last);
        customer.setName(first + " " + last);
        // PUTs the customer as the customer screen would, and returns the id the server assigned
        // from the mapped reply.
        return ((com.selnoto.Customer) FormManager.WSSERVICE.request("/ui/customer", 0, false, "PUT", Collections.singletonList(customer), null).getMappable()).getId();
    }

    @Test
    public void depositThenTransferMoveTheBalancesAndAnOverdrawIsDeclined() throws Exception {
        Store store = Manager.getStore();
        User ann = store.getUserByEmployeeNumber("1111");
        long dana = customer("Dana", "Cole");
        long eli = customer("Eli", "Park");

        // The deposit payment has type -1 and a subtotal of 5000, and is created by Ann on this
        // terminal.
        Payment deposit = new Payment();
        deposit.setType(-1);
        deposit.setSubTotal(5000);
        deposit.setCreatedBy(ann);
        deposit.setTerminal(Manager.getTerminal());
        // The request params repeat the store, customer, creator and type that the deposit
        // carries.
        Map<String, String> params = new HashMap<String, String>();
        params.put("STORE_ID", Long.toString(store.getId()));
        params.put("CUSTOMER_ID", Long.toString(dana));
        params.put("CREATED_BY", Long.toString(ann.getId()));
        params.put("TYPE", "-1");
        assertTrue(new CustomerClient().addDeposit(PaymentClient.getPaymentTypeUrl(store, 7), params, store, deposit).isSuccess());
        // Besides the call succeeding, the payment itself must be marked approved.
        assertTrue(deposit.isApproved());
        assertEquals(Long.valueOf(5000), Customer.getBalance(store, dana));

        Status moved = new Status();
        // Moves 2000 from Dana to Eli, leaving 5000 - 2000 = 3000 with Dana and 2000 with Eli.
        Customer.transfer(store, Manager.getTerminal(), ann, dana, eli, 2000, "share", moved);
        assertTrue(moved.isSuccess());
        assertEquals(Long.valueOf(3000), Customer.getBalance(store, dana));
        assertEquals(Long.valueOf(2000), Customer.getBalance(store, eli));

        Status declined = new Status();
        // 9000 is more than Eli's 2000, so the server declines the transfer with "Insufficient
        // funds." and Eli still has 2000.
        Customer.transfer(store, Manager.getTerminal(), ann, eli, dana, 9000, "too much", declined);
        assertTrue(declined.isError());
        assertEquals("Insufficient funds.", declined.getMessage());
        assertEquals(Long.valueOf(2000), Customer.getBalance(store, eli));
    }
}
