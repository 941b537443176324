/*
 * Connects point-of-sale payments to a property-management host over a raw socket, posting room
 * charges and reconciling them per station batch. A station must first obtain a batch id through
 * openBatch. sale, authorize, cancel and folioInfo then look that id up in the inherited batches
 * map and hold a lock on it while they work. Postings go through capture, which draws a reference
 * number and calls PMS.send, and each accepted request is archived. closeBatch checks those
 * archived requests against the references the terminal reports before the station's batch is
 * removed. Connections are cached per address and port in connections and reused across calls.
 */
package com.selnoto.host.epi;

import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.util.Base64;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Batch bookkeeping, archiving, reference numbers and key validation come from
 * PaymentHandlerAdapter; this subclass adds the host wire protocol and the station-specific
 * configuration keys.
 */
public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler { 
    
    /**
     * Start of archived request file names, which are built as prefix + station + "_" + batchId +
     * "_req_" + reference + ".phn".
     */
    private static String BATCH_PREFIX = "epi_batch_";

    /**
     * Maps "address:port" to an open PMS connection, so each handler instance keeps at most one
     * connection per host endpoint.
     */
    private Hashtable connections = new Hashtable();
    
    public PaymentHandler() {
        setParams();
    }
    
    public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
    
    /**
     * Sets the inherited settings file name, serial parameter key and host name; both constructors
     * call it so that every instance uses the same values.
     */
    public void setParams() {
        settings = "EPIPaymentHandler.phn";        
        serialParam = "HOST_EPI_REVENUE_CENTER";
        hostName = "epi";
    }

    /**
     * synchronized stops two callers for the same station from both missing the batch and each
     * creating a new id. Returns the station's open batch id, or creates, saves and registers a
     * new one. Any failure other than a missing batch is only logged, and null is then returned.
     */
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String stationNum = config.get("HOST_EPI_STATION_NUM");
        String batchId = null;
        
        if (debug) {
            Log.p("Opening EPI batch");
        }
        
        try {
            batchId = getBatchId(stationNum);
        } catch (BatchNotFoundException ex) {
            // Saving the batch before putting it in batches means a failed save leaves the station
            // with no open batch and raises IOException.
            try {
                batchId = newBatchId(settings, stationNum);
                saveBatch(hostName, batchId, stationNum, config);
                batches.put(stationNum, batchId);
            } catch (Exception e) {
                Log.e(e);
                throw new IOException(e.getMessage());
            }
        } catch (Exception ex) {
            Log.e(ex);
        } 
                   
        if (debug) {
            Log.p("Batch ID:" + batchId);
        }        
        return batchId;
    }

    /**
     * Reconciles the station's archived postings with the terminal's list of references, then
     * closes the batch. On success the station's entry is removed, so later postings fail until
     * openBatch is called again. A station with no open batch still counts as processed; its code
     * is "0" only when the archived references match the list.
     */
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> list) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String stationNum = config.get("HOST_EPI_STATION_NUM");
        
        if (debug) {
            Log.p("Closing EPI batch");
        }

        try {
            validate(signature, config);
            String batchId = getBatchId(stationNum);
            // The id comes out of the shared batches map, so every call for the same station locks
            // the same String object, and those calls run one at a time.
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                } 
                String nonCritical = "";
                // A NonCriticalException from reconciling or closing still counts as a successful
                // close, and its message is passed back as the non-critical error. A
                // ProtocolException from verifyTransactions instead falls through to the general
                // failure branch.
                try {
                    Vector missingVector = new Vector();
                    verifyTransactions(batchId, stationNum, list, missingVector);
                    // The flag passed in is true only when every reported reference had a matching
                    // archived request file.
                    closeBatch(hostName, batchId, stationNum, missingVector.isEmpty());
                } catch (NonCriticalException ex) {
                    nonCritical = ex.getMessage();
                } 
                batches.remove(stationNum);
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Batch will auto settle on PMS");
                response.setRefNumber("");                
                response.setNonCriticalErrorMessage(nonCritical);                
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (BatchNotFoundException ex) {
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, stationNum, list) ? "0" : "1");
            response.setMessage(ex.getMessage());
        } catch (Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to close batch (" + ex.getMessage() +")");
        }
        return response;
    }
    
    /**
     * Each archived request file for the batch must appear in the terminal's list, unless it was
     * voided. Each listed reference without a request file must be among the archive references,
     * and it is added to missingVector. Any other mismatch raises ProtocolException, so the batch
     * is not closed.
     */
    private void verifyTransactions(String batchId, String stationNum, ArrayList<String> list, Vector missingVector) throws Exception { 
        String prefix = BATCH_PREFIX + stationNum + "_" + batchId + "_req_";
        String[] batchArray = new File(archive).list(new RequestFilter(prefix));
        ArrayList stringList = new ArrayList(list);
        StringBuffer error = new StringBuffer();
                
        if (batchArray != null) {
            for (int cnt = 0; cnt < batchArray.length; cnt++) {
                // Removes the prefix and the four-character ".phn" ending. With station 12 and
                // batch 5, "epi_batch_12_5_req_42.phn" gives "42".
                String ref = batchArray[cnt].substring(prefix.length(), batchArray[cnt].length() - 4);
                if (stringList.contains(ref)) {
                    stringList.remove(ref);
                } else {
                    
                    Message req = new Message(new Post());                    
                    load(req, this.archive + batchArray[cnt], true);
                    // Voided requests are left out of the unaccounted-for list, because cancel
                    // rewrites them with SELNOTO_VOIDED set to true.
                    boolean voided = Boolean.valueOf((String) req.getValue("SELNOTO_VOIDED"));
                    
                    if (!voided) {
                        String total = (String) req.getValue("TOTAL_AMOUNT");

                        if (error.length() == 0) {
                            error.append("Following payments were not accounted for: ");
                        }
                        error.append(total + " (Ref:" + ref + ") ");
                    }
                }
            }
        } 
        if (error.length() > 0) {
            throw new ProtocolException(error.append("Refresh all terminals and try again. If the problem persists, contact support personnel.").toString());
        } 
        // After the loop, stringList holds only the references that had no request file.
        if (!stringList.isEmpty()) {
            ArrayList references = getArchiveReferences(hostName, batchId, stationNum);
            for (String ref : (ArrayList<String>) stringList) {
                if (references.contains(ref)) {
                    // Removing the match means a reference listed twice is found only once, and
                    // its second copy raises ProtocolException.
                    references.remove(ref);
                    missingVector.addElement(ref);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + ref);
                }
            }
        }
    }
    
    /**
     * Refunds are always declined here with code "1", without touching the batch or the host.
     */
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData paymentCardData) {
        PaymentCardDataResponse paymentCardDataResponse = new PaymentCardDataResponse();
        paymentCardDataResponse.setProcessed(false);
        paymentCardDataResponse.setCode("1");
        paymentCardDataResponse.setMessage("Transaction is not supported, request refund at epi");
        return paymentCardDataResponse;
    }

    /**
     * Voids an earlier posting by resending its archived request with negated amounts under the
     * same reference. A request that is already marked voided is reported as success without
     * contacting the host.
     */
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        Message req;
        Message res;
        String amount;
        String tips;
        String taxes;
        PaymentCardDataResponse paymentCardDataResponse = new PaymentCardDataResponse();
        try {            
            validate(signature, config);            
            String stationNum = config.get("HOST_EPI_STATION_NUM");
            String batchId = getBatchId(stationNum);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                } 

                // The reference is required because it names the archived file to load, and
                // because capture reuses a non-empty reference instead of drawing a new one.
                if (paymentCardData.getRefNumber().isEmpty()) {
                    throw new Exception("Reference number not specified");
                }
                String ref = paymentCardData.getRefNumber();
                
                req = new Message(new Post());
                load(req, this.archive + BATCH_PREFIX + stationNum + "_" + batchId + "_req_" + ref + ".phn", true);
                boolean voided = Boolean.valueOf((String) req.getValue("SELNOTO_VOIDED"));

                if (voided) {
                    paymentCardDataResponse.setProcessed(true);
                    paymentCardDataResponse.setCode("0");
                    paymentCardDataResponse.setMessage("Transaction was previously voided.");
                    paymentCardDataResponse.setRefNumber(ref);  
                    
                } else {
                    // The inquiry is loaded from the same archived file as the request, so the
                    // host is asked about the same room as the original posting.
                    res = new Message(new Inquiry());
                    amount = (String) req.getValue("TOTAL_AMOUNT");
                    tips = (String) req.getValue("TIP");
                    taxes = (String) req.getValue("TAX_1");
                    
                    this.load(res, this.archive + BATCH_PREFIX + stationNum + "_" + batchId + "_req_" + ref + ".phn", true);
                    // Amounts are negated by prefixing "-" to their stored text, so "12.50"
                    // becomes "-12.50". TIP and TAX_1 are changed only when they were present in
                    // the archived request.
                    req.setString("TOTAL_AMOUNT", "-" + amount);
                    
                    if (tips != null) {
                        req.setString("TIP", "-" + tips);
                    }
                    if (taxes != null) {
                        req.setString("TAX_1", "-" + taxes);
                    }
                    
                    // The voided mark is set before capture, so if capture archives the request
                    // again under the same reference, a later reconciliation skips it.
                    req.setString("SELNOTO_VOIDED", "true");                    
                    paymentCardDataResponse = capture(config, paymentCardData, req, res, batchId);
                }
            }                
        } catch(PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(ex);
            paymentCardDataResponse.setProcessed(false);
            paymentCardDataResponse.setCode("1");
            paymentCardDataResponse.setMessage("Unable to process void (" + ex.getMessage() +")");
            paymentCardDataResponse.setRefNumber("0");
        }
        return paymentCardDataResponse;
    }

    /**
     * Builds a matching posting request and inquiry from the card data and the configuration, then
     * hands both to capture inside the batch lock. The card number field carries the room number,
     * encrypted and Base64-encoded.
     */
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        Message req;
        Message res;
        PaymentCardDataResponse paymentCardDataResponse = new PaymentCardDataResponse();
        try {            
            validate(signature, config);            
            String stationNum = config.get("HOST_EPI_STATION_NUM");
            String batchId = getBatchId(stationNum);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                } 

                req = new Message(new Post());
                res = new Message(new Inquiry());
                this.load(req, config, paymentCardData);
                this.load(res, config, paymentCardData);
                req.setString("MESSAGE_TYPE", " 2");
                res.setString("MESSAGE_TYPE", " 2");
                paymentCardDataResponse = capture(config, paymentCardData, req, res, batchId);
            }                
        } catch(PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(ex);
            paymentCardDataResponse.setProcessed(false);
            paymentCardDataResponse.setCode("1");
            paymentCardDataResponse.setMessage("" + ex.getMessage());
        }
        return paymentCardDataResponse;
    }

    /**
     * Authorization is handled as a full sale, so the charge is posted at once.
     */
    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return sale(signature, config, paymentCardData);
    }

    /**
     * Adjustments are always declined; the caller has to void the posting and enter it again.
     */
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData paymentCardData) {
        PaymentCardDataResponse paymentCardDataResponse = new PaymentCardDataResponse();
        paymentCardDataResponse.setProcessed(false);
        paymentCardDataResponse.setCode("1");
        paymentCardDataResponse.setMessage("Transaction is not adjustable, void and reenter");
        return paymentCardDataResponse;
    }

    /**
     * Sends only the room inquiry (send is called with a null request), so nothing is posted or
     * archived. It still draws a reference number, which is returned when the host rejects the
     * inquiry.
     */
    @Override
    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> config, PaymentCardData paymentCardData) throws PublicKeyMismatchException {     
        PaymentCardDataResponse paymentCardDataResponse = new PaymentCardDataResponse();
        try {            
            validate(signature, config);            
            String stationNum = config.get("HOST_EPI_STATION_NUM");
            String batchId = getBatchId(stationNum);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                } 

                Message res = new Message(new Inquiry());
                load(res, config, paymentCardData);
                res.setString("MESSAGE_TYPE", " 2");

                // getReferenceNumber comes from the superclass, so whether drawing a number here
                // advances a counter depends on code in PaymentHandlerAdapter.
                int ref = getReferenceNumber(settings, hostName, batchId, stationNum);
                PMS pms = getConnection(config);
                Response response = pms.send(null, res);

                String retrn = response.getString("RETRANSMIT_FLAG");
                String answer = response.getString("ANSWER");

                paymentCardDataResponse.setProcessed(true);                
                // A RETRANSMIT_FLAG of "/" marks a rejected inquiry. In that case send normally
                // throws a ProtocolException first, so the message comes back through the catch
                // below.
                if (retrn.equalsIgnoreCase("/")) {
                    paymentCardDataResponse.setCode("1");
                    paymentCardDataResponse.setMessage(answer);
                    paymentCardDataResponse.setRefNumber(Integer.toString(ref));
                    
                } else {
                    response.getString("ROOM_NUMBER");
                    String folios = "Folios:";
                    
                    // Checks FOLIO_1 through FOLIO_8 and joins the ones present. FOLIO_1 "100" and
                    // FOLIO_2 "200" give "Folios:100, 200".
                    for (int cnt = 1; cnt < 9; cnt++) {
                        String folio = response.getString("FOLIO_" + cnt);
                        if (folio != null) {
                            if (cnt > 1) {
                                folios += ", ";
                            }
                            folios += folio;
                        }
                    }
                    paymentCardDataResponse.setCode("0");
                    paymentCardDataResponse.setMessage(answer);
                    paymentCardDataResponse.setApproval("FOUND");
                    paymentCardDataResponse.setRefNumber(Integer.toString(ref));           
                    // This replaces the number set just above, so the caller gets the folio list
                    // in the reference-number field.
                    paymentCardDataResponse.setRefNumber(folios);
                }
            }                
        } catch(PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(ex);
            paymentCardDataResponse.setProcessed(false);
            paymentCardDataResponse.setCode("1");
            paymentCardDataResponse.setMessage("" + ex.getMessage());
        }
        return paymentCardDataResponse;
    }

    /**
     * Shared by sale and cancel, and called while the batch lock is held. It stamps the reference
     * number into the request, sends the inquiry and the posting, and archives the request only
     * when the host accepts it. Any failure, including a non-numeric reference given by the
     * caller, comes back as code "1" rather than as an exception.
     */
    private PaymentCardDataResponse capture(Map<String, String> config, PaymentCardData paymentCardData, Message req, Message res, String batchId) {
        PaymentCardDataResponse paymentCardDataResponse = new PaymentCardDataResponse();
        String stationNum = config.get("HOST_EPI_STATION_NUM");
        try {            
            PMS pms = getConnection(config);            
                        
            // Reuse the given reference number (e.g. for voids), otherwise take the next one
            int ref = paymentCardData.getRefNumber() != null && !paymentCardData.getRefNumber().isEmpty()
                    ? Integer.parseInt(paymentCardData.getRefNumber())
                    : PaymentHandler.this.getReferenceNumber(settings, hostName, batchId, stationNum);
            // The same padded value fills both CHECK_NUMBER and TRANS_NUMBER, so the host sees one
            // number that ties the posting to its archived file.
            String check = Formatter.lpad(Integer.toString(ref), '0', 4);
            req.setString("CHECK_NUMBER", check);
            req.setString("TRANS_NUMBER", check);
            Response response = pms.send(req, res);
            
            String retrn = response.getString("RETRANSMIT_FLAG");
            String answer = response.getString("ANSWER");
            paymentCardDataResponse.setProcessed(true);
            
            if (retrn.equalsIgnoreCase("/")) {                
                paymentCardDataResponse.setCode("1");
                paymentCardDataResponse.setMessage(answer);
                paymentCardDataResponse.setApproval("0");                
            } else {               
                // The host's answer and flag are stored in the request before it is archived, so a
                // later void resends them along with the original fields.
                req.setString("ANSWER", answer);
                req.setString("RETRANSMIT_FLAG", retrn);
                saveMessage(hostName, batchId, stationNum, req, ref, this.useEncryption());
                paymentCardDataResponse.setCode("0");
                paymentCardDataResponse.setMessage(answer);
                paymentCardDataResponse.setApproval("0");             
            }
            paymentCardDataResponse.setRefNumber(Integer.toString(ref)); 
            
        } catch (Exception e) {
            Log.e(e);     
            paymentCardDataResponse.setProcessed(false);  
            paymentCardDataResponse.setCode("1");   
            paymentCardDataResponse.setMessage("Unable to process payment (" + e.getMessage() +")");
        }
        return paymentCardDataResponse;
    }
    
    /**
     * Adds this host's required keys to the superclass checks. HOST_EPI_DEFAULT_FOLIO is optional,
     * and send falls back to folio 1 when it is missing.
     */
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        if (config.get("HOST_EPI_REVENUE_CENTER") == null || config.get("HOST_EPI_STATION_NUM") == null || config.get("HOST_EPI_STORE_NAME") == null || 
                config.get("HOST_EPI_ADDRESS") == null || config.get("HOST_EPI_PORT") == null || config.get("HOST_EPI_TAX") == null) {
            throw new Exception("Configuration for EPI missing params, contact support");
        } 
    }

    /**
     * Fills a message from the card data and configuration. Any failure other than
     * ProtocolException, such as a revenue center shorter than three characters or a non-numeric
     * tax rate, is logged and rethrown as IOException.
     */
    private void load(Message msg, Map<String, String> config, PaymentCardData paymentCardData) throws IOException, ProtocolException {
        try {
            SimpleDateFormat sfAMPM = new SimpleDateFormat("HH:mm:ss");
            
            msg.setString("ROOM_NUMBER", (paymentCardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(paymentCardData.getNumber().getBytes()))));
            // Only the first three characters of the configured revenue center are sent.
            msg.setString("REVENUE_CENTER", config.get("HOST_EPI_REVENUE_CENTER").substring(0, 3));
            msg.setString("SELNOTO_TIME", sfAMPM.format(new Date()));            
            
            // Tax is worked out of the tax-inclusive subtotal. With subtotal 1100 and rate 1000,
            // tax = 1100 - 11000000 / 11000 = 100. Long division truncates, so any remainder goes
            // into the tax. The posted total is subtotal plus tip.
            long total = paymentCardData.getSubTotal();
            long tip = paymentCardData.getTip();                
            // Tax is included in the subtotal; the rate is given in hundredths of a percent
            long tax = total - (10000 * total) / (Integer.parseInt(config.get("HOST_EPI_TAX")) + 10000);
            
            msg.setString("TOTAL_AMOUNT", Formatter.formatAmount(total + tip, false));
            msg.setString("TIP", Formatter.formatAmount(tip, false));
            msg.setString("TAX_1", Formatter.formatAmount(tax, false));
            
        } catch (ProtocolException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.e(ex);
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * batches is keyed by station number. A missing station means no batch was opened or it has
     * since been closed.
     */
    private String getBatchId(String stationNum) throws BatchNotFoundException {
        if (batches.containsKey(stationNum)) {
            return (String) batches.get(stationNum);
        } else {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
    }

    /**
     * True once the id is no longer a value in batches, for example after closeBatch removed the
     * station while another call was waiting on the same lock.
     */
    private boolean isClosed(String batchId) {
        return !batches.contains(batchId);
    }
    
    /**
     * A new connection is created and connected only on first use of an address and port. Later
     * calls reuse it, along with the configuration map it was first given.
     */
    protected PMS getConnection(Map<String, String> config) throws Exception {        
        String address = config.get("HOST_EPI_ADDRESS");
        int port = Integer.parseInt(config.get("HOST_EPI_PORT"));
        String id = address + ":" + Integer.toString(port);
        PMS pms = (PMS) this.connections.get(id);
        if (pms == null) {
            pms = new PMS(address, port, config);
            pms.connect();
            this.connections.put(id, pms);
        }
        return pms;
    }
    
    /**
     * Archived messages are encrypted only when the code is not running on Android or iOS.
     */
    private boolean useEncryption() {
        return !Configuration.isAndroid() && !Configuration.isIOS();
    }

    /**
     * Always reports the host as reachable without opening a connection.
     */
    @Override
    public boolean ping() {
        return true;
    }    
               
    /**
     * Adapts the library's callback-style SocketConnection to blocking use: each callback stores
     * or clears the streams and wakes the thread waiting in PMS.connect.
     */
    class Socket extends SocketConnection {
        
        protected InputStream in = null;
        
        protected OutputStream out = null;
        
        public Socket(int timeout) {
            super(timeout);
        }
        
        /**
         * On failure both streams are cleared before the waiting thread is woken, so send cannot
         * use a stream left over from an earlier connection.
         */
        @Override
        public synchronized void connectionError(int errorCode, String message) {
            this.in = null;
            this.out = null;
            this.notify();
        }
        
        public InputStream getInputStream() {
            return this.in;
        }
        
        public OutputStream getOutputStream() {
            return this.out;
        }

        @Override
        public synchronized void connectionEstablished(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
            this.notify();
        }
    
        /**
         * Closes only the input stream, and only when the library reports the connection as open.
         */
        public synchronized void close() {
            if (isConnected()) {
                try {
                    this.in.close();
                } catch (IOException e) {
                    Log.e(e);
                }
                this.in = null;
                this.out = null;
            }
        }
    };
    
    /**
     * One socket session to a single host endpoint. send is synchronized, so exchanges on one
     * connection never interleave their bytes.
     */
    class PMS {
        
        protected Socket socket = null;

        /**
         * Neither timeout field is read in this class. Only connectTimeout is passed on, to the
         * Socket constructor.
         */
        protected int readTimeout = 5000;

        protected int connectTimeout = 2000;

        protected Map<String, String> config = null;

        protected String address = null;

        protected int port;
        
        public PMS(String address, int port, Map<String, String> config) {
            super();
            this.config = config;
            this.address = address;
            this.port = port;
        }

        public boolean isConnected() {
            return this.socket != null && this.socket.isConnected();
        }

        /**
         * Returns the current socket if it is connected; otherwise it retries until a connect
         * succeeds. Each failed attempt raises the counter, so the loop stops after eight failures
         * and the method then throws.
         */
        public Socket connect() throws Exception {          
            if (this.socket == null || !this.socket.isConnected()) {                
                int counter = 1;
                while (this.socket == null && counter < 9) {
                    try {
                        String roomMaster = this.address;
                        if (roomMaster != null) {
                            this.socket = new Socket(connectTimeout);
                            // Holding the lock across the connect call means a callback running on
                            // another thread can only enter its synchronized method once wait()
                            // releases the lock, so its notify is not missed.
                            synchronized (this.socket) {
                                com.codename1.io.Socket.connect(roomMaster, this.port, this.socket);
                                // Woken up by connectionEstablished or connectionError
                                this.socket.wait();
                            }
                            // The woken thread cannot tell which callback ran, so it checks the
                            // connection state to find out.
                            if (!this.socket.isConnected()) {
                                this.socket = null;
                                throw new Exception("Connection timeout to: " + roomMaster + ":" + this.port);
                            }
                        }
                    } catch (Exception e) {
                        counter++;
                        this.socket = null;
                        Log.e(e);
                    }
                }
            }
            if (this.socket != null && this.socket.isConnected()) {
                return this.socket;
            }
            this.socket = null;
            throw new Exception("Cannot connect to EPI");
        }

        /**
         * Discards the socket even when closing it fails, so the next connect opens a fresh one.
         */
        public void disconnect() throws IOException {  
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (Exception ex) {
                    Log.e(ex);
                }
                this.socket = null;
            }
        }
        
        /**
         * One exchange: ENQ and ACK, then the inquiry, then the posting when reqMessage is not
         * null. The host's rejection flag or a missing folio raises ProtocolException. One
         * IOException is answered by reconnecting and repeating the whole exchange from ENQ; a
         * second one is rethrown.
         */
        public synchronized Response send(Message reqMessage, Message resMessage) throws Exception {
            if (!isConnected()) {
                connect();
                if (!isConnected()) {
                    throw new Exception("Unable to connect to EPI, verify roomMaster is running");
                }
            }
            int retries = 1;
            Response response = null;
            while (true) {
                try {
                    OutputStream out = this.socket.getOutputStream();
                    InputStream in = this.socket.getInputStream();
                                        
                    // ENQ, expecting ACK
                    out.write(0x05);
                    out.flush();
                    if (in.read() != 6) {
                        throw new IOException("EPI not responding (missing ACK)");
                    }
                    if (debug) {
                        Log.p("Received ACK!");
                        Log.p("Sending inquiry");
                    }
                    // The inquiry always goes first. A posting is sent only after the inquiry
                    // reply gives the folio to charge.
                    response = sendMessage(in, out, resMessage);
                    
                    String retrn = response.getString("RETRANSMIT_FLAG");
                    if (retrn.equalsIgnoreCase("/")) {
                        String answer = response.getString("ANSWER");
                        throw new ProtocolException(answer == null ? "" : answer);
                    } else {
                        if (reqMessage != null) {
                            String rn = null;
                            int num;
                            // The configured folio picks FOLIO_2, FOLIO_3 or FOLIO_4, and any
                            // other value picks FOLIO_1. With setting "3" and no FOLIO_3, FOLIO_1
                            // is used, but POSTING_ENTRY still says "3".
                            if (config.get("HOST_EPI_DEFAULT_FOLIO") == null) {
                                num = 1;
                            } else {
                                num = Integer.parseInt(config.get("HOST_EPI_DEFAULT_FOLIO"));
                            }
                            switch (num) {
                                case 2: {
                                    rn = response.getString("FOLIO_2");
                                    break;
                                }
                                case 3: {
                                    rn = response.getString("FOLIO_3");
                                    break;
                                }
                                case 4: {
                                    rn = response.getString("FOLIO_4");
                                    break;
                                }
                                default: {
                                    rn = response.getString("FOLIO_1");
                                }
                            }
                            if (rn == null && num != 1) {
                                rn = response.getString("FOLIO_1");
                            }
                            if (rn == null || rn.length() == 0) {
                                throw new ProtocolException("Unable to find folio for room specified");
                            }
                            reqMessage.setString("POSTING_ENTRY", Integer.toString(num));
                            reqMessage.setString("POSTING_SUB_FOLIO", rn);
                            response = sendMessage(in, out, reqMessage);
                        }
                    }
                    break;
                } catch (IOException e) {
                    if (debug) {
                        Log.p("Exception while sending or receiving:" + e);
                    }
                    if (retries <= 0) {
                        throw e;
                    }
                    // The retry count drops to zero here, so a second IOException on the
                    // reconnected socket ends the loop.
                    --retries;
                    this.disconnect();
                    this.connect();
                }
            }
            if (debug) {
                Log.p("Done sending!");
            }
            return response;
        }

        /**
         * Sends one framed message and reads the host's one-byte reply. ACK (6) leads straight to
         * the response. NAK (21) throws IOException, so send can retry. For 'E' (69), two further
         * bytes are skipped before the response is read.
         */
        private Response sendMessage(InputStream in, OutputStream out, Message msg) throws Exception {
            Response recvRes = null;
            if (debug) {
                Log.p("Sending: " + msg.getMetaData().getName());
            }
            sendOut(out, msg);
            if (debug) {
                Log.p("Do we hear an ACK?");
            }
            int rc = in.read();
            if (rc == -1) {
                throw new IOException("No data to read");
            }
            switch (rc) {
                case 6:
                    if (debug) {
                        Log.p("Received ACK!");
                    }
                    recvRes = receiveResponse(in, out);
                    break;
                case 21:
                    throw new IOException("Received NAK!");
                case 69:
                    if (debug) {
                        Log.p("Received E!");
                    }
                    in.skip(2L);
                    recvRes = receiveResponse(in, out);
                    break;
            }
            // Any reply other than ACK or 'E' logs and discards bytes until an ACK (then reads the
            // response) or the end of the stream. If no response was read, it fails with the first
            // byte's value.
            if (recvRes == null) {
                // Drain the remaining data until an ACK or the end of the stream
                Log.p("Unexpected data: ");
                int next = rc;
                do {
                    Log.p("" + (char) next);
                    next = in.read();
                    if (next == 6) {
                        if (debug) {
                            Log.p("Received ACK!");
                        }
                        recvRes = receiveResponse(in, out);
                        next = -1;
                    }
                } while (next != -1);
                if (recvRes == null) {
                    Log.p("");
                    throw new IOException("Received unexpected data (" + Integer.toString(rc) +")");
                }
            }
            return recvRes;
        }
        
        /**
         * Frames a message as SOH, a four-character station field, a fourteen-character store
         * field, the message body, an XOR checksum byte and EOT. The checksum covers the header
         * fields and the body, but not SOH.
         */
        private void sendOut(OutputStream out, Message msg) throws Exception {                     
            String terminal = config.get("HOST_EPI_STATION_NUM");
            String store = config.get("HOST_EPI_STORE_NAME");
            // A station longer than four characters is cut to its first three characters before
            // padding; a store name longer than fourteen is cut to thirteen.
            String sTerminal = Formatter.lpad(terminal.length() > 4 ? terminal.substring(0, 3) : terminal, '0', 4);
            String sStore = Formatter.rpad(store.length() > 14 ? store.substring(0, 13) : store, ' ', 14);
            if (debug) {
                ByteArrayOutputStream sos = new ByteArrayOutputStream();
                Log.p("Header: station: " + sTerminal + ", store: " + sStore);
                Log.p("Data: ");
                msg.write(sos, 0);
                Log.p(sos.toString());
            }
            // SOH, header and data, checksum, EOT
            out.write(0x01);
            int cs = this.writeBytes(out, sTerminal.getBytes(), 0);
            cs = this.writeBytes(out, sStore.getBytes(), cs);
            // msg.write is given the running checksum, and the value it returns is taken as the
            // checksum after the body.
            cs = msg.write(out, cs);
            // OutputStream.write(int) sends only the low eight bits, so the checksum goes out as a
            // single byte.
            out.write(cs);
            out.write(0x04);
            out.flush();
        }

        // Writes the bytes and returns the running XOR checksum
        private int writeBytes(OutputStream out, byte[] bytes, int cs) throws IOException {
            for (int cnt = 0; cnt < bytes.length; ++cnt) {
                cs ^= bytes[cnt];
            }
            out.write(bytes);
            return cs;
        }

        /**
         * Acknowledges a received response with ACK, or answers a failed read with NAK before
         * rethrowing. After an ACK it discards any bytes already waiting, so the next exchange
         * does not start in the middle of old data.
         */
        private Response receiveResponse(InputStream in, OutputStream out) throws Exception {
            Response response = null;
            try {
                if (debug) {
                    Log.p("Reading response ...");
                }
                response = receive(in);
                if (debug) {
                    Log.p("Received response");
                    Log.p(response.toString());
                }
            } catch (Exception e) {
                if (debug) {
                    Log.p("Exception while reading response:" + e);
                }
                if (debug) {
                    Log.p("Sending NAK");
                }
                out.write(21);
                out.flush();
                throw e;
            }
            if (debug) {
                Log.p("Sending ACK");
            }
            out.write(6);
            out.flush();
            if (in.available() > 0) {
                if (debug) {
                    Log.p("Skipping lingering data from input string (" + in.available() + ")");
                }
                long skipped = in.skip(in.available());
                if (debug) {
                    Log.p("Skipped " + skipped);
                }
            }
            return response;
        }

        /**
         * Discards up to ten bytes while looking for SOH (1) and throws on the eleventh. A -1 at
         * the end of the stream counts as one of those bytes. Response.read then parses the rest
         * of the frame.
         */
        private Response receive(InputStream in) throws Exception {
            Response response = new Response();
            
            int counter = 0;
            while (true) {
                int read = in.read();
                if (read == 1) {
                    break;
                }
                Log.p("Unexpected data: " + read);
                if (++counter > 10) {
                    throw new IOException("Unable to read SOH from EPI");
                }
            }
            Log.p("Read SOH!");
            response.read(in);
            return response;
        }
    };
}
