/*
 * Declares the operations a terminal implementation provides: session control, payment operations,
 * batch handling, line-item display, receipt reprint, stored-value balance operations, scanning,
 * card reads and drawer control. Most operations take the Store and Terminal they act on and
 * return a boolean, while batch closing, scanning, card reads and the drawer return a Status
 * instead. The operation methods declare Exception, so callers handle a thrown exception
 * separately from a false or Status result. A family of supports queries returns plain booleans
 * without throwing.
 */
package com.selnoto.terminal;

import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.PaymentCardData;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * <p>An interface that abstracts communication with a physical terminal.</p>
 */
public interface TerminalClient {

          boolean reset(Store store, Terminal terminal) throws Exception;
          
          boolean abort(Store store, Terminal terminal) throws Exception;
          
          boolean endSession(Store store, Terminal terminal) throws Exception;
          
          boolean startSession(Store store, Terminal terminal) throws Exception;
          
          /**
           * Unlike startSession and endSession, this takes no Store or Terminal, so an
           * implementation has to keep session state itself between those calls.
           */
          boolean isSessionInProgress();
          
          boolean isRegistered(Store store, Terminal terminal) throws Exception;
          
          /**
           * This register overload takes the Payment and Contact, while the next takes only an
           * authorization string, the same string form that unregister accepts.
           */
          boolean register(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          boolean register(Store store, Terminal terminal, String authorization) throws Exception;
          
          boolean unregister(Store store, Terminal terminal, String authorization) throws Exception;
          
          /**
           * Needs no authorization string, only the Store and Terminal.
           */
          boolean unregisterAll(Store store, Terminal terminal) throws Exception;
          
          boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          /**
           * Sub-total, surcharge, change, gratuity and tip are passed as separate longs. Keep the
           * argument order exactly as declared, since all five share one type and a swap still
           * compiles.
           */
          boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception;
          
          boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          boolean displayReset(Store store, Terminal terminal) throws Exception;
          
          /**
           * displayLineItem is overloaded: this form takes the order alone, and the later form
           * also names one MainSelection.
           */
          boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order) throws Exception;
          
          /**
           * Takes neither order nor selection, unlike removeLineItem, which needs the same order
           * and MainSelection pair as the second displayLineItem.
           */
          boolean removeLineItems(Store store, Terminal terminal) throws Exception;
          
          boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection mainSelection) throws Exception;
          
          boolean removeLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection mainSelection) throws Exception;
                    
          /**
           * Receives both a logo string and raw bitmap bytes in one call.
           */
          boolean displayBitmap(Store store, Terminal terminal, String logo, byte[] bitmap) throws Exception;
          
          /**
           * reprint and reprintLast take the same two booleans, customer then merchant; they share
           * a type, so a swapped pair still compiles.
           */
          boolean reprint(Store store, Terminal terminal, Payment payment, boolean customer, boolean merchant) throws Exception;
          
          boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          boolean openBatch(Store store, Terminal terminal) throws Exception;
          
          /**
           * closeBatch and forceCloseBatch both receive payments in a TreeMap keyed by String,
           * which iterates in ascending key order, and report a Status rather than a boolean.
           */
          Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> batchPayments) throws Exception;
          
          Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception;
          
          /**
           * Takes only a batch number and a sequence number, with no Store or Terminal, and
           * returns a list of strings.
           */
          ArrayList<String> logBatch(int batch, int sequence) throws Exception;
          
          PaymentCardData getPaymentCardData() throws Exception;
          
          boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          /**
           * The only balance operation here without a Contact parameter.
           */
          boolean transferBalance(Store store, Terminal terminal, Payment payment) throws Exception;
          
          boolean cashOutBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
          
          boolean reprintLast(Store store, Terminal terminal, boolean customer, boolean merchant) throws Exception;
          
          /**
           * Takes a Payment but, like reprintLast, no Contact.
           */
          boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception;
          
          Status scanFront() throws Exception;
          
          Status scanRear() throws Exception;
          
          Status scanLaser() throws Exception;
          
          /**
           * Takes a block number, while the start and stop variants below take no arguments.
           */
          Status readMifareClassic(int blockNumber) throws Exception;
          
          Status startReadMifareClassic() throws Exception;;
          
          Status stopReadMifareClassic() throws Exception;;
          
          Status openDrawer() throws Exception;
          
          boolean ping(Store store, Terminal terminal) throws Exception;
          
          boolean supportsAbort();
          
          boolean supportsSignatureCapture();
          
          boolean supportsSale();
          
          /**
           * Unlike most supports queries, this one takes the Store and Terminal, so its answer can
           * differ per store and terminal and callers need both before asking.
           */
          boolean supportsAuthorize(Store store, Terminal terminal);
          
          boolean supportsRefund();
          
          /**
           * Also takes the Store and Terminal, matching the parameters that adjust itself
           * receives.
           */
          boolean supportsAdjust(Store store, Terminal terminal);
                    
          boolean supportsCancel();
          
          /**
           * Takes the Store and Terminal, while the displayLineItem calls it names also take a
           * CustomerOrder.
           */
          boolean supportsDisplayLineItem(Store store, Terminal terminal);
          
          boolean supportsPrint();
          
          boolean supportsGetPaymentCardData();
          
          boolean supportsReprint();
          
          boolean supportsForce();
          
          boolean supportsAuthorizedManualEntry();
          
          boolean supportsRegister();
          
          boolean supportsUnregister();
          
          boolean supportsUnregisterAll();
          
          boolean supportsLogBatch();
          
          boolean supportsCloseBatch();
          
          boolean supportsOpenBatch();
          
          boolean supportsReprintLast();
          
          boolean supportsReset();
          
          boolean supportsOpenDrawer();
          
          boolean supportsMifareClassic();
          
          boolean supportsScanFront();
          
          boolean supportsScanRear();
          
          boolean supportsScanLaser();
          
          /**
           * Returns the PaymentTerminal without any Store or Terminal argument and declares no
           * checked exception.
           */
          PaymentTerminal getPaymentTerminal();
}
