/*
 * Exposes terminal-client operations as calls that take and return plain text, chiefly JSON. Each
 * public method looks up an adapter through the abstract getTerminalClient(name). Where a payment
 * or contact is needed, it parses the JSON text with the shared parser and builds Payment or
 * Contact objects with the shared factory. It then passes these, together with the store and
 * terminal read from Manager at call time, to the adapter, and turns the outcome into a serialized
 * Status. Failures in the string-returning methods are logged and returned as an error Status. The
 * boolean capability queries answer false on any exception.
 */
package com.selnoto.one;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.util.regex.StringReader;
import com.selnoto.Contact;
import com.selnoto.Payment;
import com.selnoto.db.MappableList;
import com.selnoto.host.PaymentCardData;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public abstract class TerminalClientWrapper {
    
    /**
     * Built over the store three times. It creates Payment and Contact objects from parsed maps
     * and is also passed to Status.write when each reply is serialized.
     */
    private MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
    /**
     * Serializes the maps written by Status, and the wrapped log list, into the JSON text that the
     * public methods return.
     */
    private ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    /**
     * Parses the incoming payment and contact text into maps for the factory. It is shared by
     * every call on this instance.
     */
    private JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
    
    /**
     * Payment is parsed before contact. If either parse or creation throws, the client is never
     * called. The reply attaches the same Payment object that was passed to the client, so it
     * carries that object's state after the call.
     */
    public String register(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            // The client's result goes to getStatus(boolean, Payment): true becomes a Status with
            // the error flag off, false turns it on.
            return getStatus(getTerminalClient(name).register(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            // Any Exception is caught here, whether from JSON parsing, the factory, the client
            // lookup or the operation itself, and becomes a logged error Status. Errors that are
            // not Exceptions still propagate.
            return getStatus(err);
        }
    }
    
    /**
     * No payment is attached to this reply. The result is serialized through whichever
     * single-argument getStatus overload matches the client's return type.
     */
    public String isRegistered(String name) {
        try {
            return getStatus(getTerminalClient(name).isRegistered(Manager.getStore(), Manager.getTerminal()));
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String reset(String name) {
        try {
            return getStatus(getTerminalClient(name).reset(Manager.getStore(), Manager.getTerminal()));
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    /**
     * Same parse, call and reply sequence as register, but routed to the client's force operation.
     */
    public String force(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(name).force(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String cancel(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(name).cancel(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String deactivate(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(name).deactivate(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String activate(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(name).activate(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String ping(String name) {
        try {
            return getStatus(getTerminalClient(name).ping(Manager.getStore(), Manager.getTerminal()));
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String abort(String name) {
        try {
            return getStatus(getTerminalClient(name).abort(Manager.getStore(), Manager.getTerminal()));
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    /**
     * The sub-total, surcharge, change, gratuity and tip values go to the client unchanged, with no
     * range or sign check here.
     */
    public String adjust(String name, String payment, String contact, long subTotal, long surcharge, long change, long gratuity, long tip) {
        // Both JSON strings are parsed before any amount is used, so malformed text fails the call
        // even when the amounts are valid.
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            // The five amounts are passed positionally in the order subTotal, surcharge, change,
            // gratuity, tip. Reordering the parameters here would silently swap amounts at the
            // client.
            return getStatus(getTerminalClient(name).adjust(Manager.getStore(), Manager.getTerminal(), p, c, subTotal, surcharge, change, gratuity, tip), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String startSession(String name) {
        try {
            return getStatus(getTerminalClient(name).startSession(Manager.getStore(), Manager.getTerminal()));
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String unregisterAll(String name) {
        try {
            return getStatus(getTerminalClient(name).unregisterAll(Manager.getStore(), Manager.getTerminal()));
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String authorize(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(name).authorize(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    /**
     * The lookup is inside the try, so an unknown or failing name reads as "not supported" rather
     * than raising an error.
     */
    public boolean supportsSignatureCapture(String name) {
        try {
            return getTerminalClient(name).supportsSignatureCapture();
        } catch (Exception err) {
            return false;
        }
    }
    
    public boolean supportsReprintLast(String name) {
        try {
            return getTerminalClient(name).supportsReprintLast();
        } catch (Exception err) {
            return false;
        }
    }
    
    public boolean supportsAuthorizedManualEntry(String name) {
        try {
            return getTerminalClient(name).supportsAuthorizedManualEntry();
        } catch (Exception err) {
            return false;
        }
    }    

    public boolean isSessionInProgress(String name) {
        try {
            return getTerminalClient(name).isSessionInProgress();
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * Unlike most capability checks, this one passes the current store and terminal, so its answer
     * can differ between them.
     */
    public boolean supportsAuthorize(String name) {
        try {
            return getTerminalClient(name).supportsAuthorize(Manager.getStore(), Manager.getTerminal());
        } catch (Exception err) {
            return false;
        }
    }
    
    public boolean supportsUnregisterAll(String name) {
        try {
            return getTerminalClient(name).supportsUnregisterAll();
        } catch (Exception err) {
            return false;
        }
    }
    
    public boolean supportsDisplayLineItem(String name) {
        try {
            return getTerminalClient(name).supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal());
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsUnregister(String name) {
        try {
            return getTerminalClient(name).supportsUnregister();
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * Uses the client's register overload that takes a code instead of a payment and contact, so
     * the reply carries no payment.
     */
    public String registerCode(String name, String code) {
        try {
            return getStatus(getTerminalClient(name).register(Manager.getStore(), Manager.getTerminal(), code));
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    public String openBatch(String name) {
        try {
            return getStatus(getTerminalClient(name).openBatch(Manager.getStore(), Manager.getTerminal()));
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    /**
     * The payment text must be a JSON object whose values are themselves payment objects, keyed by
     * a string. The TreeMap orders entries by key in string order, so "10" comes before "9". An
     * empty object sends an empty map to the client.
     */
    public String closeBatch(String name, String payment) {
        try {
            Map<String, Object> json = jsonParser.parseJSON(new StringReader(payment));
            TreeMap<String, Payment> map = new TreeMap<>();
            for(Map.Entry<String, Object> e: json.entrySet()) {
                // The raw cast is unchecked. A value that is not a JSON object makes this throw,
                // and the whole batch call becomes an error Status.
                Payment p = factory.create(Payment.class, (Map)e.getValue());
                map.put(e.getKey(), p);
            }
            return getStatus(getTerminalClient(name).closeBatch(Manager.getStore(), Manager.getTerminal(), map));
        } catch (Exception err) {
            return getStatus(err);
        }        
    }
    
    public String endSession(String name) {
        try {
            return getStatus(getTerminalClient(name).endSession(Manager.getStore(), Manager.getTerminal()));
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    /**
     * Builds the keyed payment map exactly as closeBatch does, then calls the client's forced
     * close instead.
     */
    public String forceCloseBatch(String name, String payment) {
        try {
            Map<String, Object> json = jsonParser.parseJSON(new StringReader(payment));
            TreeMap<String, Payment> map = new TreeMap<>();
            for(Map.Entry<String, Object> e: json.entrySet()) {
                Payment p = factory.create(Payment.class, (Map)e.getValue());
                map.put(e.getKey(), p);
            }
            return getStatus(getTerminalClient(name).forceCloseBatch(Manager.getStore(), Manager.getTerminal(), map));
        } catch (Exception err) {
            return getStatus(err);
        }    
    }   

    /**
     * On success the reply is a serialized MappableList of log lines rather than a Status, while
     * failures still return a Status. Callers must tell the two apart by their shape. Both numbers
     * reach the client unchecked.
     */
    public String logBatch(String name, int lineNumber, int batchNumber) {
        try {
            ArrayList<String> log = getTerminalClient(name).logBatch(lineNumber, batchNumber);
            return mapper.writeValueAsString(new MappableList(log));
        } catch (Exception err) {
            return getStatus(err);
        }        
    }
    
    public String unregisterCode(String name, String code) {
        try {
            return getStatus(getTerminalClient(name).unregister(Manager.getStore(), Manager.getTerminal(), code));
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    /**
     * Same payment-and-contact path as sale, with the reply carrying the Payment object after the
     * client's balance query.
     */
    public String getBalance(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(name).getBalance(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    /**
     * Only a payment is parsed here; no contact is sent to the client.
     */
    public String transferBalance(String name, String payment) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            return getStatus(getTerminalClient(name).transferBalance(Manager.getStore(), Manager.getTerminal(), p), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String refund(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(name).refund(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public String sale(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(name).sale(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    /**
     * Takes a payment but no contact, and attaches that payment to the reply.
     */
    public String recallLast(String name, String payment) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            return getStatus(getTerminalClient(name).recallLast(Manager.getStore(), Manager.getTerminal(), p), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }    
    
    public String addBalance(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(name).addBalance(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
    
    public boolean supportsSale(String name) {
        try {
            return getTerminalClient(name).supportsSale();
        } catch (Exception err) {
            return false;
        }
    }
    
    public boolean supportsCancel(String name) {
        try {
            return getTerminalClient(name).supportsCancel();
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * The two flags choose which receipt copies the client is asked to reprint. No payment is
     * parsed or attached.
     */
    public String reprintLast(String name, boolean customer, boolean merchant) {
        try {
            return getStatus(getTerminalClient(name).reprintLast(Manager.getStore(), Manager.getTerminal(), customer, merchant));
        } catch (Exception err) {
            return getStatus(err);
        }
    }    

    public boolean supportsAdjust(String name) {
        try {
            return getTerminalClient(name).supportsAdjust(Manager.getStore(), Manager.getTerminal());
        } catch (Exception err) {
            return false;
        }
    }
    
    public boolean supportsForce(String name) {
        try {
            return getTerminalClient(name).supportsForce();
        } catch (Exception err) {
            return false;
        }
    }
    
    public boolean supportsPrint(String name) {
        try {
            return getTerminalClient(name).supportsPrint();
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsRefund(String name) {
        try {
            return getTerminalClient(name).supportsRefund();
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsAbort(String name) {
        try {
            return getTerminalClient(name).supportsAbort();
        } catch (Exception err) {
            return false;
        }
    }    

    public String cashOutBalance(String name, String payment, String contact) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(name).cashOutBalance(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    /**
     * Like reprintLast, but it targets the parsed payment and returns it in the reply.
     */
    public String reprint(String name, String payment, boolean customer, boolean merchant) {
        try {
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            return getStatus(getTerminalClient(name).reprint(Manager.getStore(), Manager.getTerminal(), p, customer, merchant), p);
        } catch (Exception err) {
            return getStatus(err);
        }
    }
        
    /**
     * The store and terminal are not passed for this operation.
     */
    public String openDrawer(String name) {
        try {
            return getStatus(getTerminalClient(name).openDrawer());
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    /**
     * A successful read goes through getPaymentCardDataStatus instead of the boolean or Status
     * overloads.
     */
    public String getPaymentCardData(String name) {
        try {
            return getPaymentCardDataStatus(getTerminalClient(name).getPaymentCardData());
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    public String scanRear(String name) {
        try {
            return getStatus(getTerminalClient(name).scanRear());
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    public String scanFront(String name) {
        try {
            return getStatus(getTerminalClient(name).scanFront());
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    public String scanLaser(String name) {
        try {
            return getStatus(getTerminalClient(name).scanLaser());
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    /**
     * The block number is passed to the client without a range check.
     */
    public String readMifareClassic(String name, int block) {
        try {
            return getStatus(getTerminalClient(name).readMifareClassic(block));
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    public String startReadMifareClassic(String name) {
        try {
            return getStatus(getTerminalClient(name).startReadMifareClassic());
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    public String stopReadMifareClassic(String name) {
        try {
            return getStatus(getTerminalClient(name).stopReadMifareClassic());
        } catch (Exception err) {
            return getStatus(err);
        }
    }

    public boolean supportsRegister(String name) {
        try {
            return getTerminalClient(name).supportsRegister();
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsCloseBatch(String name) {
        try {
            return getTerminalClient(name).supportsCloseBatch();
        } catch (Exception err) {
            return false;
        }
    }
    
    public boolean supportsReset(String name) {
        try {
            return getTerminalClient(name).supportsReset();
        } catch (Exception err) {
            return false;
        }
    }
    
    public boolean supportsLogBatch(String name) {
        try {
            return getTerminalClient(name).supportsLogBatch();
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsOpenDrawer(String name) {
        try {
            return getTerminalClient(name).supportsOpenDrawer();
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsGetPaymentCardData(String name) {
        try {
            return getTerminalClient(name).supportsGetPaymentCardData();
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsScanRear(String name) {
        try {
            return getTerminalClient(name).supportsScanRear();
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsScanFront(String name) {
        try {
            return getTerminalClient(name).supportsScanFront();
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsScanLaser(String name) {
        try {
            return getTerminalClient(name).supportsScanLaser();
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsReprint(String name) {
        try {
            return getTerminalClient(name).supportsReprint();
        } catch (Exception err) {
            return false;
        }
    }

    public boolean supportsMifareClassic(String name) {
        try {
            return getTerminalClient(name).supportsMifareClassic();
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * Logs the exception before building the reply. The reply has its error flag on and the
     * exception attached, and carries no payment.
     */
    protected String getStatus(Exception err) {
        Log.e(err);
        Status s = new Status();
        s.setError(true);
        s.setException(err);
        return mapper.writeValueAsString(s.write(factory, false));        
    }
    
    /**
     * Shortcut for replies with no payment attached.
     */
    protected String getStatus(boolean status) {
        return getStatus(status, null);
    }
    
    /**
     * The error flag is the inverse of status. When payment is null the Status is left without a
     * status value.
     */
    protected String getStatus(boolean status, Payment payment) {
        Status s = new Status();
        s.setError(!status);
        if (payment != null) {
            s.setStatus(payment);
        }
        return mapper.writeValueAsString(s.write(factory, false));
    }    
    
    /**
     * A Status already built by the client is serialized as is, without changing its error flag.
     */
    protected String getStatus(Status s) {
        return mapper.writeValueAsString(s.write(factory, false));
    }

    /**
     * Sets no error flag, so the Status keeps its default. Null card data gives a Status with no
     * status value attached.
     */
    private String getPaymentCardDataStatus(PaymentCardData data) {
        Status s = new Status();
        if (data != null) {
            s.setStatus(data);
        }
        return mapper.writeValueAsString(s.write(factory, false));
    }

    /**
     * Subclasses resolve the adapter by name here. Anything it throws is caught by the calling
     * method and turned into an error Status or false.
     */
    protected abstract TerminalClientAdapter getTerminalClient(String name) throws Exception;
    
    /**
     * Always true here.
     */
    public boolean isSupported() {
        return true;
    }
    
}
