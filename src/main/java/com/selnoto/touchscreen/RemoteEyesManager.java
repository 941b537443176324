/*
 * Turns point-of-sale activity events into delimited text packets and streams them over a TCP
 * socket to the host and port given at construction. fireActivity is the entry point. It builds
 * the packet at once on the calling thread with generatePacket, then hands the bytes to a
 * single-thread executor whose task calls send, so packets leave one at a time in the order they
 * were fired. send opens the connection lazily through connect, which blocks until the inner
 * Socket's connection callbacks report success or failure. A failed send drops its packet and
 * closes and discards the socket so the next send reconnects; in debug mode it also queues an
 * exception email.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.CompInfo;
import com.selnoto.PreparationInfo;
import com.selnoto.Selection;
import com.selnoto.ordyximpl.ExecutorService;
import com.selnoto.ordyximpl.Executors;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Date;

/**
 * Receives ActivityEvent callbacks through fireActivity. The socket field is shared by connect and
 * send, and both are synchronized on this instance, so a reconnect and a write never overlap.
 */
public class RemoteEyesManager implements ActivityListener {
    
    /**
     * Port constant offered to callers. The constructor does not fall back to it, so the port in
     * use is always the one passed in or set with setPort.
     */
    public final static int DEFAULT_PORT = 5088;

    /**
     * Null until the first connect and again after any send failure. connect treats null as a
     * request to create a fresh connection.
     */
    protected Socket socket = null;
    protected Store store = null;
    protected Terminal terminal = null;
    protected String host = null;
    /**
     * -1 until the constructor runs setPort. Host and port are read only when a connection is
     * opened, so changing them affects the next reconnect, not a socket that is already open.
     */
    protected int port = -1;
    /**
     * Formats the first field of each non-empty packet: two-digit month and day, four-digit year,
     * then 24-hour time. The time is when generatePacket ran, not when send writes the bytes.
     */
    protected SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * One worker thread runs send tasks in submission order, so a slow or blocked connect delays
     * all later packets rather than running them in parallel.
     */
    protected ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * When true, send failures also queue an exception email; logging happens either way.
     */
    protected boolean debug = false;

    /**
     * Only stores its arguments; no socket is opened until the first send. The store and terminal
     * fields are used only to label debug failure emails.
     */
    public RemoteEyesManager(Store store, Terminal terminal, String host, int port) {
        this.store = store;
        this.terminal = terminal;
        setHost(host);
        setPort(port);
    }
    
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    public boolean isDebug() {
        return debug;
    }

    /**
     * Synchronized on the manager, so a concurrent send cannot see a half-built socket.
     */
    public synchronized void connect() throws Exception {
        if(socket == null) {
            // The inner Socket receives the connection callbacks and records the streams; the
            // timeout comes from configuration.
            socket = new RemoteEyesManager.Socket(Configuration.getSocketConnectTimeout());
            // The socket's monitor is taken before the connect starts. connectionEstablished and
            // connectionError are synchronized on the same object, so a callback from another
            // thread blocks until wait releases the monitor, and its notify cannot fire before
            // this thread is waiting.
            synchronized(socket) {
                com.codename1.io.Socket.connect(getHost(), getPort(), socket);
                // woken by connectionEstablished or connectionError
                socket.wait();
            }
            // isConnected is false after connectionError because that callback cleared the
            // streams. The unconnected socket stays in the field: send's catch closes and nulls
            // it, and a direct later connect would find it, close it and retry.
            if(socket.isConnected()) {
            } else {
                throw new Exception("Connect timeout (" + getHost() + ":" + getPort() + ").");
            }
        } else {
            // An existing socket that has lost its connection or its streams is closed and
            // replaced through one recursive call, which takes the null branch. A connected socket
            // is reused untouched.
            if(!socket.isConnected()) {
                socket.close();
                socket = null;
                connect();
            }
        }
    }
    
    /**
     * Synchronized so a write from the executor never interleaves with a reconnect. Every call
     * first runs connect, which does nothing when the socket is still connected and throws when it
     * cannot connect.
     */
    public synchronized void send(byte[] packet) {
        try {
            connect();
            if(socket.isConnected()) {
                OutputStream stream = socket.getOutputStream();
                // The whole packet is written in one call and flushed, so its bytes are not held
                // back waiting for a later packet.
                stream.write(packet);
                stream.flush();
            }
        } catch(Exception ex) {
            Log.e(ex);
            // The socket is closed and discarded so the next send starts a fresh connection
            // instead of reusing a broken one. A failing close is only logged, so the reset to
            // null still happens.
            if(socket != null) {
                try {
                    socket.close();
                } catch(Exception e) {
                    Log.e(e);
                }
                socket = null;
            }
            // The email subject names the store and terminal this manager was built with, not the
            // terminal carried by the event.
            if(debug) {
                sendExceptionEmail("RemoteEyesManager.send error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", ex);
            }
        }
    }
    
    // Each packet starts with STX (2), separates fields with FS (28) and ends with ETX (3).
	public byte[] generatePacket(ActivityEvent event) throws IOException {
        // Builds one frame per event, choosing the branch by the runtime type of
        // event.getSource(); the first matching instanceof wins. A source of any other type leaves
        // the buffer empty, so a zero-length array is returned and still handed to send. Each
        // branch writes the timestamp, an activity label picked by a switch, then terminal id and
        // name, user employee number and name, and branch-specific order, description and amount
        // fields, leaving positions empty where it has no value. An activity that matches no case
        // leaves only the label field empty.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // Order-level events. The acting user defaults to the order's owner, but the event's
        // second source replaces it when present.
        if(event.getSource() instanceof CustomerOrder) {
            CustomerOrder order = (CustomerOrder)event.getSource();
            User user = (User)order.getOwner();
            if(event.getSource2() != null) {
                user = (User)event.getSource2();
            }
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            switch(event.getActivity()) {
                case ActivityEvent.TOTAL_ORDER: 
                    payload.write("Total Order".getBytes()); 
                    break;
                case ActivityEvent.NEW_ORDER:    
                    payload.write("New Order".getBytes());    
                    break;
                case ActivityEvent.ACCESS_ORDER:    
                    payload.write("Access Order".getBytes());    
                    break;
                case ActivityEvent.TRANSFER_ORDER:    
                    payload.write("Transfer Order".getBytes());    
                    break;
                case ActivityEvent.SEND_ORDER:
                    payload.write("Send Order".getBytes());
                    break;
                case ActivityEvent.CANCEL_ORDER:
                    payload.write("Cancel Order".getBytes());
                    break;
                case ActivityEvent.ASSIGN_DRIVER:
                    payload.write("Assign Driver".getBytes());
                    break;
                case ActivityEvent.DEASSIGN_DRIVER:
                    payload.write("Deassign Driver".getBytes());
                    break;
                case ActivityEvent.CLOSE_ORDER:
                    payload.write("Close Order".getBytes());
                    break;
                case ActivityEvent.MERGE_ORDER:
                    payload.write("Merge Order".getBytes());
                    break;
                case ActivityEvent.SPLIT_ORDER:
                    payload.write("Split Order".getBytes());
                    break;
                case ActivityEvent.RE_OPEN_ORDER:
                    payload.write("Re-Open Order".getBytes());
                    break;
            }
            payload.write(28);
            payload.write(Long.toString(order.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(order.getTerminal().getName().getBytes());
            payload.write(28);
            // A missing user or employee number becomes an empty field rather than failing, so the
            // field positions stay the same.
            payload.write((user == null || user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write((user == null ? "" : user.getName()).getBytes());
            payload.write(28);
            payload.write(order.getRemoteId().getBytes());
            payload.write(28);
            // A null order name is skipped, leaving an empty field.
            if(order.getName() != null) payload.write(order.getName().getBytes());
            payload.write(28);
            // Two empty fields separate the order name from the order total formatted by
            // Formatter.formatAmount.
            payload.write(28);
            payload.write(28);
            payload.write(Formatter.formatAmount(order.getTotal()).getBytes());
            payload.write(3);
        } else if(event.getSource() instanceof Selection) {
            Selection selection = (Selection)event.getSource();
            int quantity = selection.getQuantity();
            CustomerOrder order = (CustomerOrder)selection.getOrder();
            User user = (User)selection.getOrderedBy();
            // For add and remove, a second source overrides the quantity as an Integer. Without
            // one, removal reports the selection's quantity negated: removing a selection of 3
            // writes -3, while adding it writes 3.
            if(event.getActivity() == ActivityEvent.REMOVE_ITEM || event.getActivity() == ActivityEvent.ADD_ITEM) {
                if(event.getSource2() == null) {
                    quantity = event.getActivity() == ActivityEvent.REMOVE_ITEM ? -selection.getQuantity() : selection.getQuantity();
                } else {
                    quantity = (Integer)event.getSource2();
                }
            } else if(event.getActivity() == ActivityEvent.ITEM_PRICE_CHANGE) {
                if(event.getSource2() != null) {
                    user = (User)event.getSource2();
                }
            }
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            // Extra text appended to the item name; only ADD_COMP sets it.
            String append = "";
            switch(event.getActivity()) {
                case ActivityEvent.ADD_ITEM: 
                    payload.write("Add Item".getBytes()); 
                    break;
                case ActivityEvent.REMOVE_ITEM:
                    payload.write("Remove Item".getBytes());
                    break;
                case ActivityEvent.ADD_COMP: 
                    payload.write("Add Comp".getBytes()); 
                    // Comp details come from CompInfo built on the order and selection. The cast
                    // requires the selection to be a MainSelection, otherwise a ClassCastException
                    // leaves generatePacket, and fireActivity catches only IOException.
                    append = " (" + new CompInfo(order, (com.selnoto.MainSelection)selection).toString() + ")";
                    break;
                case ActivityEvent.REMOVE_COMP: 
                    payload.write("Remove Comp".getBytes()); 
                    break;
                case ActivityEvent.ADD_SIDE: 
                    payload.write("Add Side".getBytes()); 
                    break;
                case ActivityEvent.REMOVE_SIDE: 
                    payload.write("Remove Side".getBytes()); 
                    break;
                case ActivityEvent.ITEM_PRICE_CHANGE: 
                    payload.write("Item Price Change".getBytes()); 
                    break;
            }
            payload.write(28);
            payload.write(Long.toString(order.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(order.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((user == null || user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write((user == null ? "" : user.getName()).getBytes());
            payload.write(28);
            payload.write(order.getRemoteId().getBytes());
            payload.write(28);
            payload.write(order.getName().getBytes());
            payload.write(28);
            // Field 9 is the item's display name from getNameIncludingMultiplierAndPrefix plus any
            // comp text.
            payload.write((selection.getNameIncludingMultiplierAndPrefix() + append).getBytes());
            payload.write(28);
            payload.write(selection.getRemoteId().getBytes());
            payload.write(28);
            // Field 11 is the signed quantity worked out above, which can differ from the
            // selection's own quantity.
            payload.write(Integer.toString(quantity).getBytes());
            payload.write(28);
            // Side events leave the price field empty. Other item events write the unit price as
            // the total charge divided by the selection's own quantity. For example, a charge of
            // 1500 over 3 gives 500 before formatting, even when the quantity field holds -3 or an
            // override.
            if(!(event.getActivity() == ActivityEvent.ADD_SIDE || event.getActivity() == ActivityEvent.REMOVE_SIDE)) {
                payload.write(Formatter.formatAmount(selection.getCharge() / selection.getQuantity()).getBytes());
            }
            payload.write(3);
        } else if(event.getSource() instanceof Selection.PreparationCharge) {
            Selection.PreparationCharge pc = (Selection.PreparationCharge)event.getSource();
            Selection selection = (Selection)event.getSource2();
            Preparation preparation = (Preparation)pc.getPreparation();
            CustomerOrder order = (CustomerOrder)selection.getOrder();  
            new PreparationInfo(order, selection, preparation);
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            // Only ADD_PREP gets a label here; any other activity with this source leaves the
            // label empty.
            if(event.getActivity() == ActivityEvent.ADD_PREP) {
                payload.write("Add Prep".getBytes());    
            }
            payload.write(28);
            payload.write(Long.toString(order.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(order.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((selection.getOrderedBy().getEmployeeNumber() == null ? "" : selection.getOrderedBy().getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write(selection.getOrderedBy().getName().getBytes());
            payload.write(28);
            payload.write(order.getRemoteId().getBytes());
            payload.write(28);
            payload.write(order.getName().getBytes());
            payload.write(28);
            // Field 9 is the preparation's toString, followed by two empty fields and then the
            // preparation charge.
            payload.write(preparation.toString().getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(Formatter.formatAmount(pc.getCharge()).getBytes());
            payload.write(3);
        } else if(event.getSource() instanceof Preparation) {
            Preparation preparation = (Preparation)event.getSource();
            Selection selection = (Selection)event.getSource2();
            CustomerOrder order = (CustomerOrder)selection.getOrder();  
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            if(event.getActivity() == ActivityEvent.REMOVE_PREP) {
                payload.write("Remove Prep".getBytes());    
            }
            payload.write(28);
            payload.write(Long.toString(order.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(order.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((selection.getOrderedBy().getEmployeeNumber() == null ? "" : selection.getOrderedBy().getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write(selection.getOrderedBy().getName().getBytes());
            payload.write(28);
            payload.write(order.getRemoteId().getBytes());
            payload.write(28);
            payload.write(order.getName().getBytes());
            payload.write(28);
            payload.write(preparation.toString().getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(3);
        } else if(event.getSource() instanceof Payment) {
            Payment payment = (Payment)event.getSource();
            CustomerOrder order = (CustomerOrder)payment.getOrder();
            User user = (User)payment.getCreatedBy();
            // Stays 0 for an unmatched activity, so the packet still carries a formatted zero
            // amount.
            long amount = 0;
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            switch(event.getActivity()) {
                case ActivityEvent.ADD_PAYMENT:
                    payload.write("Add Payment".getBytes());
                    amount = payment.getSubTotal();
                    break;
                case ActivityEvent.TIP_PAYMENT:
                    payload.write("Tip Payment".getBytes());
                    amount = payment.getTip();
                    break;
                case ActivityEvent.GRATUITY_PAYMENT:
                    payload.write("Gratuity Payment".getBytes());
                    amount = payment.getGratuity();
                    break;
                case ActivityEvent.CHANGE_DUE_PAYMENT:
                    payload.write("Change Due Payment".getBytes());
                    amount = payment.getChange();
                    break;
                case ActivityEvent.VOID_PAYMENT:
                    payload.write("Void Payment".getBytes());
                    amount = payment.getTotal();
                    // A void is attributed to whoever voided the payment. If getVoidBy returns
                    // null, the user fields are written empty.
                    user = (User)payment.getVoidBy();
                    break;
            }
            payload.write(28);
            payload.write(Long.toString(order.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(order.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((user == null || user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write((user == null ? "" : user.getName()).getBytes());
            payload.write(28);
            payload.write(order.getRemoteId().getBytes());
            payload.write(28);
            payload.write(order.getName().getBytes());
            payload.write(28);
            // Field 9 is the payment name, requested with the fixed argument US.
            payload.write(payment.getPaymentName("US").getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(Formatter.formatAmount(amount).getBytes());
            payload.write(3);
        } else if(event.getSource() instanceof CustomerOrderDiscount) {
            CustomerOrderDiscount customerOrderDiscount = (CustomerOrderDiscount)event.getSource();
            CustomerOrder order = (CustomerOrder)customerOrderDiscount.getOrder();
            User user = Manager.getUser();
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            switch(event.getActivity()) {
                case ActivityEvent.ADD_DISCOUNT:    
                    payload.write("Add Discount".getBytes());    
                    break;
                case ActivityEvent.REMOVE_DISCOUNT:
                    payload.write("Remove Discount".getBytes());
                    break;
            }
            payload.write(28);
            payload.write(Long.toString(order.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(order.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((user == null || user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write((user == null ? "" : user.getName()).getBytes());
            payload.write(28);
            payload.write(order.getRemoteId().getBytes());
            payload.write(28);
            payload.write(order.getName().getBytes());
            payload.write(28);
            payload.write(customerOrderDiscount.getName().getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(Formatter.formatAmount(customerOrderDiscount.getAmount()).getBytes());
            payload.write(3);
        } else if(event.getSource() instanceof CashInOut) {
            CashInOut cashInOut = (CashInOut)event.getSource();
            User user = (User)cashInOut.getUser();
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            String cdName = "";
            // Stays zero unless the activity supplies an amount, so assign, deassign and tip pool
            // events send a formatted zero.
            long amount = 0;
            switch(event.getActivity()) {
                case ActivityEvent.CASH_DRAWER_CASH_IN: 
                    payload.write("CD Cash In".getBytes()); 
                    amount = cashInOut.getCashInAmount();
                    cdName = cashInOut.getCashDrawer().getName();
                    break;
                case ActivityEvent.CASH_DRAWER_CASH_OUT:
                    payload.write("CD Cash Out".getBytes());
                    amount = cashInOut.getCashOutAmount();
                    cdName = cashInOut.getCashDrawer().getName();
                    break;
                case ActivityEvent.USER_CASH_OUT:
                    payload.write("User Cash Out".getBytes());
                    // User cash out writes no drawer name and sends the cash due, computed with
                    // the two configuration flags for non-cash tips and delivery charges.
                    amount = cashInOut.getCashDue(Configuration.getBooleanParam("PAY_OUT_NON_CASH_TIPS"), Configuration.getBooleanParam("PAY_OUT_DELIVERY_CHARGES"));
                    break;
                case ActivityEvent.ASSIGN_CASHIER:
                    payload.write("Assign Cashier".getBytes());
                    cdName = cashInOut.getCashDrawer().getName();
                    break;
                case ActivityEvent.DEASSIGN_CASHIER:
                    payload.write("Deassign Cashier".getBytes());
                    cdName = cashInOut.getCashDrawer().getName();
                    break;
                case ActivityEvent.CASH_DRAWER_RECOUNT:
                    payload.write("CD Recount".getBytes());
                    // A recount's amount arrives as a Long second source; without one it stays 0.
                    if(event.getSource2() != null) {
                        amount = (Long)event.getSource2();
                    }
                    cdName = cashInOut.getCashDrawer().getName();
                    break;
                case ActivityEvent.TIP_POOL_ADD_USER:
                    payload.write("Tip Pool Add User".getBytes());
                    cdName = cashInOut.getTipPoolName();
                    break;
                case ActivityEvent.RENAME_TIP_POOL:
                    payload.write("Rename Tip Pool".getBytes());
                    // String concatenation of the second source with the new pool name, e.g. Bar
                    // -> Patio. A null second source prints as null.
                    cdName = event.getSource2() + " -> " + cashInOut.getTipPoolName();
                    break;
            }
            payload.write(28);
            payload.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(Manager.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((user == null || user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write((user == null ? "" : user.getName()).getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(cdName.getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(Formatter.formatAmount(amount).getBytes());
            payload.write(3);
        } else if(event.getSource() instanceof CashInOutPettyCash) {
            CashInOutPettyCash cashInOutPettyCash = (CashInOutPettyCash)event.getSource();
            User user = (User)cashInOutPettyCash.getUser();
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            switch(event.getActivity()) {
                case ActivityEvent.PETTY_CASH: 
                    payload.write("Petty Cash".getBytes()); 
                    break;
                case ActivityEvent.INTERIM_DEPOSIT:
                    payload.write("Interim Deposit".getBytes());
                    break;
            }
            payload.write(28);
            payload.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(Manager.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((user == null || user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write((user == null ? "" : user.getName()).getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(cashInOutPettyCash.getCashDrawer().getName().getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(Formatter.formatAmount(cashInOutPettyCash.getAmount()).getBytes());
            payload.write(3);
        } else if(event.getSource() instanceof User) {
            User user = (User)event.getSource();
            CashDrawer cd = null;
            if(event.getSource2() != null) {
                cd = (CashDrawer)event.getSource2();
            }
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            String cdName = "";
            switch(event.getActivity()) {
                case ActivityEvent.USER_LOGIN:
                     payload.write("Login".getBytes());
                     break;
                 case ActivityEvent.USER_LOGOUT:
                     payload.write("Logout".getBytes());
                     break;
                 case ActivityEvent.NO_SALE:
                     payload.write("No Sale".getBytes());
                     if(cd != null) {
                         cdName = cd.getName();
                     }
                     break;
            }
            payload.write(28);
            payload.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(Manager.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write(user.getName().getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(cdName.getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            // No amount is written, so the packet ends with an empty last field before ETX.
            payload.write(3);
        } else if(event.getSource() instanceof Selnoto || event.getSource() instanceof Manager) {
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            switch(event.getActivity()) {
                case ActivityEvent.STARTUP_SELNOTO:
                     payload.write("Startup Selnoto".getBytes());
                     break;
                 case ActivityEvent.EXIT_SELNOTO:
                     payload.write("Exit Selnoto".getBytes());
                     break;
            }
            payload.write(28);
            payload.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(Manager.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(3);
        } else if(event.getSource() instanceof Store) {
            Store store = (Store)event.getSource();
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            User user = null;
            switch(event.getActivity()) {
                case ActivityEvent.OPEN_STORE:
                     payload.write("Open Store".getBytes());
                     user = (User)store.getOpenedBy();
                     break;
                 case ActivityEvent.CLOSE_STORE:
                     payload.write("Close Store".getBytes());
                     user = (User)store.getClosedBy();
                     break;
            }
            payload.write(28);
            payload.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(Manager.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((user == null || user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write((user == null ? "" : user.getName()).getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(3);
        } else if(event.getSource() instanceof MainItem) {
            // Menu price changes. A null second source casts to null and leaves the user fields
            // empty; the item name goes in field 9 and its price in field 12.
            MainItem item = (MainItem)event.getSource();
            User user = (User)event.getSource2();
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            switch(event.getActivity()) {
                case ActivityEvent.MENU_PRICE_CHANGE:
                     payload.write("Menu Price Change".getBytes());
                     break;
            }
            payload.write(28);
            payload.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(Manager.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((user == null || user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write((user == null ? "" : user.getName()).getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(item.getName().getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(Formatter.formatAmount(item.getPrice()).getBytes());
            payload.write(3);
        } else if(event.getSource() instanceof Attendance) {
            Attendance attendance = (Attendance)event.getSource();
            com.selnoto.Attendance.Break b = (com.selnoto.Attendance.Break)event.getSource2();
            User user = (User)attendance.getUser();
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            switch(event.getActivity()) {
                case ActivityEvent.CLOCK_IN:
                    payload.write("Clock In".getBytes());
                    break;
                case ActivityEvent.CLOCK_OUT:
                    payload.write("Clock Out".getBytes());
                    break;
                case ActivityEvent.BREAK_START:
                    payload.write("Break Start".getBytes());
                    break;
                case ActivityEvent.BREAK_END:
                    payload.write("Break End".getBytes());
                    break;
            }
            payload.write(28);
            payload.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(Manager.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((user == null || user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write((user == null ? "" : user.getName()).getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(3);
        } else if(event.getSource() instanceof Recipe) {
            Recipe recipe = (Recipe)event.getSource();
            User user = null;
            if(event.getSource2() != null) {
                user = (User)event.getSource2();
            }
            payload.write(2);
            payload.write(dateFormatter.format(new Date()).getBytes());
            payload.write(28);
            switch(event.getActivity()) {
                case ActivityEvent.AVAILABILITY:
                    payload.write("Availability".getBytes());
                    break;
            }
            payload.write(28);
            payload.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            payload.write(28);
            payload.write(Manager.getTerminal().getName().getBytes());
            payload.write(28);
            payload.write((user == null || user.getEmployeeNumber() == null ? "" : user.getEmployeeNumber()).getBytes());
            payload.write(28);
            payload.write((user == null ? "" : user.getName()).getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            payload.write(recipe.getName().getBytes());
            payload.write(28);
            payload.write(28);
            payload.write(28);
            if(recipe.getAvailability() != null) {
                payload.write(Formatter.formatAmount(recipe.getAvailability().intValue()).getBytes());
            }
            payload.write(3);
        }
        payload.flush();
        // toByteArray returns a new array holding everything written, which fireActivity then
        // hands to the executor.
        return payload.toByteArray();
    }
    
    /**
     * Logs the exception and queues an email to the configured exception address through Manager's
     * email manager. The body is the message, a blank line, then the writer's text.
     */
    private void sendExceptionEmail(String subject, String message, Exception ex) {
        StringWriter writer = new StringWriter();
        Log.e(ex);
        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", subject, message + "\n\n" + writer.toString());
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The packet is built synchronously on the thread that fires the event, so the timestamp and
     * object state reflect the moment of the event; only the network write is deferred to the
     * executor. An IOException from building is logged and nothing is queued; other exceptions
     * from generatePacket reach the caller.
     */
    @Override
    public void fireActivity(final ActivityEvent event) {
        try {
            final byte[] packet = generatePacket(event);
            executor.execute(
                new Runnable() {
                    // send catches Exception itself, so a failing write only logs and does not
                    // throw out of this task.
                    @Override
                    public void run() {
                        send(packet);
                    }
                }    
            );
        } catch(IOException ex) {
            Log.e(ex);
        }
    }

    /**
     * Codename One connection whose callbacks record the streams and wake the thread waiting in
     * connect. It also serves as the monitor for that wait.
     */
    class Socket extends SocketConnection {
        
        private InputStream inputStream;
        private OutputStream outputStream;

        public Socket(int connectTimeout) {
            super(connectTimeout);
        }
        
        /**
         * Counts as connected only when the base class says so and connectionEstablished has
         * supplied both streams. A socket whose error callback cleared the streams therefore
         * counts as disconnected.
         */
        @Override
        public boolean isConnected() {
            return super.isConnected() && inputStream != null && outputStream != null;
        }

        /**
         * Clears the streams so isConnected turns false, then wakes connect. connect then throws
         * its connect timeout; the error code and message are not passed on.
         */
        @Override
        public synchronized void connectionError(int errorCode, String message) {
            this.inputStream = null;
            this.outputStream = null;
            notify();
        }

        /**
         * Stores the streams before notify, so connect sees them when it wakes and checks
         * isConnected.
         */
        @Override
        public synchronized void connectionEstablished(InputStream inputStream, OutputStream outputStream) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            notify();
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }
        
        /**
         * Closes only the input stream, then drops both references, which makes isConnected false.
         * Calling it on an unconnected socket does nothing.
         */
        public synchronized void close() {
            if(isConnected()) {
                try {
                    inputStream.close();
                } catch(IOException e) {
                    Log.e(e);
                }
                inputStream = null;
                outputStream = null;
            }
        }

    }
    
}
