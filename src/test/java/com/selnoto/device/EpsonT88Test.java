package com.selnoto.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnoto.TestSupport;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Status;

import org.junit.Test;

import peers.EscPosPeer;

/**
 * Receipts and the drawer kick as ESC/POS bytes on a network receipt printer.
 */
public class EpsonT88Test {

    @Test
    public void cashReceiptPrintsAndKicksTheDrawer() throws Exception {
        EscPosPeer printer = new EscPosPeer(0);
        String[] previous = TestSupport.storeParams("TS_CASH_DRAWER", "true", "TS_CASH_DRAWER_OPEN_FOR_EACH_PAYMENT", "true");
        try {
            Store store = Manager.getStore();
            Payment payment = new Payment(new CustomerOrder());
            payment.setType(1);
            payment.setSubTotal(1000);
            // The merchant copy, as the order screen asks for it (merchant, customer, drawer).
            Status status = payment.print(store, Manager.getTerminal(), store.getUser(301), true, false, true, false, "TCP/IP", "127.0.0.1:" + printer.getPort());
            assertFalse(status.getMessage(), status.isError());
            String job = new String(printer.nextJob(10000), "ISO-8859-1");
            // Printer reset twice, then the kick on drawer pin '0' before the receipt.
            assertTrue(job, job.startsWith("\u001b@\u001b@\u001bp0\u0019\u00fa"));
            assertTrue(job, job.contains("Corner Bistro\n"));
            assertTrue(job, job.contains("*** MERCHANT COPY ***\n"));
            // Feed and cut end the receipt.
            assertTrue(job, job.endsWith("\u001bd\u0000\u001dVB\u0000\n"));
        } finally {
            TestSupport.storeParams(previous);
            printer.stop();
        }
    }
}
