/*
 * Runs a deposit session with a cash device over a TCP connection, exchanging framed XML requests
 * and responses. deposit opens a connection, locks the device and reads its parameters. It then
 * runs the bill acceptor, the coin acceptor or a vault drop, depending on what the parameters
 * report, and unlocks in its finally block; getParameters only reads parameters, on its own
 * connection. Each exchange writes one request, then loops over read, which unframes and parses
 * one message, and getResponse, which maps the root's first child tag to a response type. Outcomes
 * reach the caller through its Status, and failures are also queued as emails through
 * Manager.getEmailManager().
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.selnoto.client.tidel.AcceptanceCompleteResponse;
import com.selnoto.client.tidel.AcceptanceUpdateResponse;
import com.selnoto.client.tidel.CoinAcceptanceCompleteResponse;
import com.selnoto.client.tidel.CommandResponse;
import com.selnoto.client.tidel.LockRequest;
import com.selnoto.client.tidel.LockResponse;
import com.selnoto.client.tidel.ParametersRequest;
import com.selnoto.client.tidel.ParametersResponse;
import com.selnoto.client.tidel.Response;
import com.selnoto.client.tidel.StartAcceptorRequest;
import com.selnoto.client.tidel.StartCoinAcceptorRequest;
import com.selnoto.client.tidel.UnlockRequest;
import com.selnoto.client.tidel.UnlockResponse;
import com.selnoto.client.tidel.VaultDropCompleteResponse;
import com.selnoto.client.tidel.VaultDropRequest;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The Tidel Manager: Provides access to the bill acceptor.
 */
public class TidelManager {
    public static final int DEFAULT_PORT = 4243;
    protected Object lock = new Object();
    protected String host = null;
    protected int port = -1;
    protected Store store; 
    protected Terminal terminal;
    
    /**
     * host and port go through the setters; nothing connects until deposit or getParameters is
     * called.
     */
    public TidelManager(Store store, Terminal terminal, String host, int port) {
        this.store = store;
        this.terminal = terminal;
        setHost(host);
        setPort(port);
    }
    
    public String getHost() {
        return host;
    }

    /**
     * Read through getHost on each connect, so a change applies to the next call of deposit or
     * getParameters.
     */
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
     * Returns denomination stacks keyed by the string keys the device responses use, or null when
     * nothing was validated; every error also sets the error flag and a message on status. The
     * lock must succeed before anything else is sent, and the unlock in finally is sent only after
     * a successful lock.
     */
    public TreeMap<String, TreeMap<Long, Integer>> deposit(long dropAmount, boolean allCash, Status status) {
        boolean hasError = false;
        TreeMap<String, TreeMap<Long, Integer>> validated = null;
        // The timeout goes to SocketConnection; the inner Socket turns the asynchronous connect
        // callback into the blocking wait below.
        Socket socket = new Socket(5000);  
        LockRequest lockRequest = new LockRequest("CONTROL", terminal.getNumber());
        UnlockRequest unlockRequest = new UnlockRequest();
        LockResponse lockResponse = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // connect is called while holding the socket's monitor, and both callbacks are
            // synchronized on it, so a callback from another thread can only notify after wait has
            // released the monitor.
            synchronized(socket) {
                com.codename1.io.Socket.connect(getHost(), getPort(), socket);
                socket.wait();
            }
            // After connectionError the streams are null, so this check decides between the
            // protocol exchange and the connection-failure branch.
            if(socket.isConnected()) {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                
                Log.p("********** LockRequest **********");
                // Exactly one reply is read for the lock. A CommandResponse here leaves
                // lockResponse null, so no error is flagged, nothing further is sent, no unlock
                // follows, and deposit returns null with the device's text in status.
                lockRequest.write(out);
                out.flush();                            
                Element document = read(in);
                if(document != null) {
                    Response response = getResponse(document);
                    if(response != null) {

                        if(response instanceof LockResponse) {
                            Log.p("********** LockResponse **********");
                            lockResponse = (LockResponse)response;
                        } else if(response instanceof CommandResponse) {
                            CommandResponse commandResponse = (CommandResponse)response;
                            Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                            Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                            Log.p("Text: " + commandResponse.getText());
                            status.setMessage(commandResponse.getText());
                        }
                    } else {
                        hasError = true;
                    }
                } else {
                    hasError = true;
                }

                // hasError here only covers a missing reply or an unrecognised tag; the lock
                // outcome itself is checked in the next branch.
                if(hasError) {
                    status.setError(true);
                    status.setMessage("Communication error with the Sentinel.");
                } else if(lockResponse != null) {
                    Log.p("SuccessCode: " + lockResponse.getSuccessCode());
                    Log.p("Text: " + lockResponse.getText());
                    if(!lockResponse.isSuccess()) {
                        status.setError(true);
                        status.setMessage(lockResponse.getText());
                    } else {
                        // A bill acceptor solenoid runs the bill acceptor first; then the coin
                        // acceptor runs if present, otherwise a vault drop when a drop chute
                        // exists and dropAmount is non-zero. A null result means
                        // processParametersRequest already set status, so only the unlock follows.
                        ParametersResponse parametersResponse = processParametersRequest(in, out, status);
                        if(parametersResponse != null) {
                            if(parametersResponse.hasBillAcceptorSolenoid()) {
                                // processAcceptorRequest fills accepted as AcceptanceUpdate
                                // messages arrive, so its running totals survive if the exchange
                                // throws before AcceptanceComplete.
                                TreeMap<String, Long> accepted = new TreeMap<String, Long>();
                                try {
                                    AcceptanceCompleteResponse acceptanceCompleteResponse = processAcceptorRequest(in, out, accepted, status);
                                    if(acceptanceCompleteResponse != null) {
                                        validated = new TreeMap<String, TreeMap<Long, Integer>>();
                                        // The stack from AcceptanceComplete is what the caller
                                        // receives; the running totals in accepted are not used on
                                        // this path.
                                        validated.putAll(acceptanceCompleteResponse.getStack());                            
                                    } else {
                                        // A null completion means the loop stopped on a non-OK
                                        // command or an ended stream; hasError then skips the coin
                                        // and drop steps and flags status below.
                                        hasError = true;
                                    }
                                } catch (Exception e) {
                                    // Keep what was accepted before the failure, split into hundreds and ones
                                    if(!accepted.isEmpty()) {
                                        for (Iterator<String> it = accepted.keySet().iterator(); it.hasNext();) {
                                            String country = it.next();
                                            TreeMap<Long, Integer> stack = new TreeMap<Long, Integer>();
                                            // Example: a total of 1234 gives ones = 34 and 100 ->
                                            // (1234 - 34) / 100 = 12, so the stack is {1=34,
                                            // 100=12}, which sums back to 1234; a total of 50
                                            // gives only {1=50}.
                                            int ones = (int)(accepted.get(country).longValue() % 100);
                                            if(accepted.get(country) >= 100) {
                                                stack.put(100l, (int)(accepted.get(country) - ones) / 100);
                                            }
                                            stack.put(1l, ones);
                                            if(validated == null) {
                                                validated = new TreeMap<String, TreeMap<Long, Integer>>();
                                            }
                                            validated.put(country, stack);
                                        }
                                        // With partial totals kept, the exception is only reported
                                        // by email and deposit carries on; with nothing accepted
                                        // it is rethrown to the outer catch, which flags status.
                                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error (IGNORED): " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "Accepted: " + accepted, e);
                                    } else {
                                        throw e;
                                    }
                                }
                            }
                            // Coin acceptance and vault drop exclude each other: the drop is only
                            // tried when the device reports no coin acceptor.
                            if(!hasError) {
                                if(parametersResponse.hasCoinAcceptor()) { 
                                    try {
                                        CoinAcceptanceCompleteResponse coinAcceptanceCompleteResponse = processCoinAcceptorRequest(in, out, status);
                                        if(coinAcceptanceCompleteResponse != null) {
                                            if(validated == null) {
                                                validated = new TreeMap<String, TreeMap<Long, Integer>>();
                                            }
                                            // putAll replaces any bill entry under the same key
                                            // with the coin quantities rather than adding to it.
                                            validated.putAll(coinAcceptanceCompleteResponse.getCashQuantity());                            
                                        } else {
                                            hasError = true;
                                        }
                                    } catch (Exception e) {
                                        Log.e(e);
                                        if(validated == null) {
                                            // Rethrowing when nothing was validated lets the outer
                                            // catch flag status; otherwise the bills already
                                            // validated are kept and returned and the error is
                                            // only emailed.
                                            throw e;
                                        }
                                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error (IGNORED): " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                    }
                                } else if(parametersResponse.hasDropChute() && dropAmount != 0) {
                                    try {
                                        VaultDropCompleteResponse vaultDropCompleteResponse = processVaultDropRequest(in, out, dropAmount, status);
                                        // A completed drop whose chute did not open counts as a
                                        // communication error, and no entry is added.
                                        if(vaultDropCompleteResponse != null && vaultDropCompleteResponse.chuteOpened()) {
                                            if(validated == null) {
                                                validated = new TreeMap<String, TreeMap<Long, Integer>>();
                                            }
                                            TreeMap<Long, Integer> stack = new TreeMap<Long, Integer>();
                                            stack.put(dropAmount, 1);
                                            // The drop is recorded as one item of dropAmount under
                                            // the key coinDrop, e.g. a drop of 500 gives {500=1}.
                                            validated.put("coinDrop", stack);
                                        } else {
                                            hasError = true;
                                        }
                                    } catch (Exception e) {
                                        Log.e(e);
                                        if(validated == null) {
                                            throw e;
                                        }
                                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error (IGNORED): " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                    }
                                }                              
                            }
                            // Covers a bill, coin or drop step that failed without throwing; the
                            // generic message replaces whatever text the device sent.
                            if(hasError) {
                                status.setError(true);
                                status.setMessage("Communication error with the Sentinel.");
                            }
                        }
                    }
                }
            } else {
                // A failed connect is reported by email when an email manager exists and always
                // through status; validated stays null.
                if(Manager.getEmailManager() != null) {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "Unable to connection to: " + getHost() + ":" + getPort());
                }
                status.setError(true);
                status.setMessage("Unable to connection to: " + getHost() + ":" + getPort());
            }
        } catch (Exception e) {
            // Any exception not handled inside a step ends here, including rethrown ones;
            // validated keeps whatever was set before the throw and is still returned.
            Log.e(e);
            if(Manager.getEmailManager() != null) {
                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
            }
            status.setError(true);
            status.setMessage(e.getMessage());
        } finally {

            // The unlock is sent whenever a lock succeeded, whether or not the deposit steps did;
            // its reply is only logged, and any failure is caught so socket.close still runs.
            if(out != null && in != null && lockResponse != null) {        
                try {
                    if(lockResponse.isSuccess()) {
                        Log.p("********** UnlockRequest **********");
                        unlockRequest.write(out);
                        out.flush();
                        Element document = read(in);
                        if(document != null) {
                            Response response = getResponse(document);
                            if(response != null) {
                                if(response instanceof UnlockResponse) {
                                    Log.p("********** UnlockResponse **********");
                                    UnlockResponse unlockResponse = (UnlockResponse)response;
                                    Log.p("isSuccess: " + unlockResponse.isSuccess());
                                } else if(response instanceof CommandResponse) {
                                    CommandResponse commandResponse = (CommandResponse)response;
                                    Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                                    Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                                    Log.p("Text: " + commandResponse.getText());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            // Socket.close checks isConnected itself, so it runs on every path, including a failed
            // connect.
            socket.close();
        }
        return validated;
    }

    /**
     * Opens its own connection and asks for parameters without locking the device first; returns
     * null with status flagged on any failure.
     */
    public ParametersResponse getParameters(Status status) {
        ParametersResponse parametersResponse = null;
        Socket socket = new Socket(5000);  
        try {
            synchronized(socket) {
                com.codename1.io.Socket.connect(getHost(), getPort(), socket);
                socket.wait();
            }
            if(socket.isConnected()) {
                try {
                    // The inner finally closes the socket whether or not the exchange throws.
                    parametersResponse = processParametersRequest(socket.getInputStream(), socket.getOutputStream(), status);
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                } finally {
                    socket.close();
                }
            } else {
                if(Manager.getEmailManager() != null) {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "Unable to connection to: " + getHost() + ":" + getPort());
                }
                status.setError(true);
                status.setMessage("Unable to connect to: " + getHost() + ":" + getPort());
            }
        } catch (Exception e) {
            // Exceptions from connecting or waiting land here, and the exception itself is also
            // kept on status.
            status.setError(true);
            status.setMessage("Unable to connect to: " + getHost() + ":" + getPort());
            status.setException(e);
        }
        return parametersResponse;
    }
    
    /**
     * Reads one framed message and parses its body as XML; returns null only when the stream is
     * already at its end before the header. If the first byte is not 0x02, length stays 0 and an
     * empty body is parsed.
     */
    public Element read(InputStream is) throws IOException {
        Element document = null;
        byte[] buf = new byte[4];
        int stream = 0;
        int total = 0;
        int length = 0;
        if((stream = is.read(buf, 0, buf.length)) != -1) {
            XMLParser parser = new XMLParser();
            // Tag names are matched exactly, so the comparisons in getResponse depend on case.
            parser.setCaseSensitive(true);        

            // Header: 0x02 followed by a 3 byte little-endian message length
            if(buf[0] == 0x02) {
                // Each byte is masked with 0xFF because Java bytes are signed: header bytes 02 2C
                // 01 00 give 0x2C + (0x01 << 8) = 44 + 256 = 300, and a byte 0xC8 counts as 200
                // rather than -56.
                length = (0x000000FF & buf[1]) + ((0x000000FF & buf[2]) << 8) + ((0x000000FF & buf[3]) << 16);

                Log.p("");
                Log.p("Size: " + length);
            }
            buf = new byte[length];
            total = 0;
            // read may return fewer bytes than asked, so the loop keeps reading at offset total
            // until length bytes have arrived; if the stream ends first the loop stops and the
            // rest of buf stays zero.
            while(total < length) {        
                stream = is.read(buf, total, length - total);
                if(stream == -1) {
                    break;
                }
                total += stream;
            }
            Log.p("********** START TIDEL RESPONSE **********");
            Log.p(new String(buf));
            Log.p("********** END TIDEL RESPONSE **********");
            // new String and InputStreamReader decode the body with the platform default charset.
            document = parser.parse(new InputStreamReader(new ByteArrayInputStream(buf)));            
        }

        return document;
    }
    
    /**
     * Maps the first child of the parsed root to a response object by exact tag name; any other
     * tag gives null, which the process methods and the lock step report as an error and the
     * unlock step ignores.
     */
    private Response getResponse(Element document) {
        Response response = null;
        Element child = document.getChildAt(0); 
        if(child.getTagName().equals("AcceptanceUpdate")) {
            response = new AcceptanceUpdateResponse(child);
        } else if(child.getTagName().equals("AcceptanceComplete")) {
            response = new AcceptanceCompleteResponse(child);           
        } else if(child.getTagName().equals("CommandResponse")) {
            response = new CommandResponse(child);           
        } else if(child.getTagName().equals("CoinAcceptanceComplete")) {
            response = new CoinAcceptanceCompleteResponse(child);           
        } else if(child.getTagName().equals("Parameters")) {
            response = new ParametersResponse(child);           
        } else if(child.getTagName().equals("VaultDropComplete")) {
            response = new VaultDropCompleteResponse(child);           
        } else if(child.getTagName().equals("LockResponse")) {
            response = new LockResponse(child);           
        } else if(child.getTagName().equals("UnlockResponse")) {
            response = new UnlockResponse(child);
        }
        return response;
    }
    
    /**
     * Sends one ParametersRequest and reads replies until Parameters arrives, a CommandResponse
     * with a status other than OK arrives, or read returns null. OK command responses and
     * unrecognised messages do not end the loop, though an unrecognised one still leaves status
     * flagged as an error. Returns null unless Parameters arrived.
     */
    private ParametersResponse processParametersRequest(InputStream in, OutputStream out, Status status) throws IOException {
        ParametersResponse parametersResponse = null;
        ParametersRequest parametersRequest = new ParametersRequest();

        boolean done = false, hasError = false;
        boolean hasParametersResponse = false;
        ResourceBundle.getInstance();
        Log.p("********** parametersRequest.write(out) **********");
        parametersRequest.write(out);
        out.flush();
        do {
            Element document = read(in);
            if(document != null) {
                Log.p("********** getResponse(document) **********");
                Response response = getResponse(document);
                if(response != null) {
                    if(response instanceof CommandResponse) {
                        Log.p("********** CommandResponse **********");
                        CommandResponse commandResponse = (CommandResponse)response;
                        Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                        Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                        Log.p("Text: " + commandResponse.getText());
                        if(!commandResponse.getCommandStatus().equals("OK")) {
                            hasError = true;
                            status.setError(true);
                            status.setMessage(commandResponse.getText());
                        }
                    } else if(response instanceof ParametersResponse) {
                        Log.p("********** ParametersResponse **********");
                        hasParametersResponse = true;
                        parametersResponse = (ParametersResponse)response;
                    }
                } else {
                    // Unknown response: flag it and keep reading
                    status.setError(true);
                    status.setMessage("Communication error with the Sentinel.");
                }
                
            } else {
                hasError = true;
                status.setError(true);
                status.setMessage("Communication error with the Sentinel.");
            }
            done = hasError || hasParametersResponse;
        } while(!done);
        return parametersResponse;
    }
    
    /**
     * Starts the bill acceptor and reads replies until AcceptanceComplete, a non-OK
     * CommandResponse, or the end of the stream. The caller owns accepted, and each
     * AcceptanceUpdate updates it in place, so deposit still sees the totals if this method
     * throws. Every CommandResponse text, OK ones included, becomes the status message.
     */
    private AcceptanceCompleteResponse processAcceptorRequest(InputStream in, OutputStream out, TreeMap<String, Long> accepted, Status status) throws IOException {
        AcceptanceCompleteResponse acceptanceCompleteResponse = null;
        boolean hasAcceptanceCompleteResponse = false;
        StartAcceptorRequest startAcceptorRequest = new StartAcceptorRequest(true, true, false, false);

        boolean done = false, hasError = false;
        ResourceBundle.getInstance();
        Log.p("********** startAcceptorRequest.write(out) **********");
        startAcceptorRequest.write(out);
        out.flush();
        do {
            Element document = read(in);
            if(document != null) {
                Log.p("********** getResponse(document) **********");
                Response response = getResponse(document);
                if(response != null) {
                    if(response instanceof CommandResponse) {
                        Log.p("********** CommandResponse **********");
                        CommandResponse commandResponse = (CommandResponse)response;
                        Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                        Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                        Log.p("Text: " + commandResponse.getText());

                        status.setMessage(commandResponse.getText());
                        if(!commandResponse.getCommandStatus().equals("OK")) {
                            hasError = true;
                            status.setError(true);
                        }
                    } else if(response instanceof AcceptanceUpdateResponse) {
                        Log.p("********** AcceptanceUpdateResponse **********");
                        AcceptanceUpdateResponse acceptanceUpdateResponse = (AcceptanceUpdateResponse)response;
                        Log.p("CashAccepted: " + acceptanceUpdateResponse.getCashAccepted());
                        // Running total of the cash accepted so far
                        for (Iterator<String> it = acceptanceUpdateResponse.getCashAccepted().keySet().iterator(); it.hasNext();) {
                            String key = it.next();
                            // Totals are summed per key: updates of {K=20} and then {K=5} leave
                            // accepted at {K=25}; a key seen for the first time is stored as
                            // received.
                            accepted.put(key, accepted.get(key) == null ? acceptanceUpdateResponse.getCashAccepted().get(key) : acceptanceUpdateResponse.getCashAccepted().get(key) + accepted.get(key));
                        }
                    } else if(response instanceof AcceptanceCompleteResponse) {
                        Log.p("********** AcceptanceCompleteResponse **********");
                        hasAcceptanceCompleteResponse = true;
                        acceptanceCompleteResponse = (AcceptanceCompleteResponse)response;
                        Log.p("Name: " + acceptanceCompleteResponse.getName());
                        Log.p("Register: " + acceptanceCompleteResponse.getRegister());
                        Log.p("BillAcceptorStatus: " + acceptanceCompleteResponse.getBillAcceptorStatus());
                        Log.p("CashAccepted: " + acceptanceCompleteResponse.getCashAccepted());
                        Log.p("Stack: " + acceptanceCompleteResponse.getStack());
                    }
                } else {
                    // Unknown response: flag it and keep reading
                    status.setError(true);
                    status.setMessage("Communication error with the Sentinel.");
                }
                
            } else {
                hasError = true;
                status.setError(true);
                status.setMessage("Communication error with the Sentinel.");
            }
            // Only an error or AcceptanceComplete ends the loop; acceptance updates and OK command
            // responses keep it reading.
            done = hasError || hasAcceptanceCompleteResponse;
        } while(!done);
        return acceptanceCompleteResponse;
    }

    /**
     * Starts the coin acceptor and reads messages until CoinAcceptanceComplete arrives, a non-OK
     * CommandResponse comes, or the stream ends.
     */
    private CoinAcceptanceCompleteResponse processCoinAcceptorRequest(InputStream in, OutputStream out, Status status) throws IOException {
        CoinAcceptanceCompleteResponse coinAcceptanceCompleteResponse = null;
        StartCoinAcceptorRequest startCoinAcceptorRequest = new StartCoinAcceptorRequest(false);

        boolean hasError = false;
        ResourceBundle.getInstance();
        startCoinAcceptorRequest.write(out);
        out.flush();
        do {
        Element document = read(in);
        if(document != null) {
            Log.p("********** getResponse(document) **********");
            Response response = getResponse(document);
            if(response != null) {
                if(response instanceof CommandResponse) {
                    Log.p("********** CommandResponse **********");
                    CommandResponse commandResponse = (CommandResponse)response;
                    Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                    Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                    Log.p("Text: " + commandResponse.getText());

                    // The device text becomes the status message even for OK replies; only a
                    // non-OK status stops the loop.
                    status.setMessage(commandResponse.getText());
                    if(!commandResponse.getCommandStatus().equals("OK")) {
                        hasError = true;
                        status.setError(true);
                    }
                } else if(response instanceof CoinAcceptanceCompleteResponse) {
                    Log.p("********** CoinAcceptanceCompleteResponse **********");
                    coinAcceptanceCompleteResponse = (CoinAcceptanceCompleteResponse)response;
                    Log.p("Name: " + coinAcceptanceCompleteResponse.getName());
                    Log.p("Register: " + coinAcceptanceCompleteResponse.getRegister());
                    Log.p("Status: " + coinAcceptanceCompleteResponse.getStatus());
                    Log.p("ExtendedStatus: " + coinAcceptanceCompleteResponse.getExtendedStatus());
                    Log.p("CashAccepted: " + coinAcceptanceCompleteResponse.getCashAccepted());
                    Log.p("CashQuantity: " + coinAcceptanceCompleteResponse.getCashQuantity());
                }
            } else {
                // An unrecognised message flags status but, unlike a null document, does not stop
                // the loop.
                status.setError(true);
                status.setMessage("Communication error with the Sentinel.");
            }
        } else {
            hasError = true;
            status.setError(true);
            status.setMessage("Communication error with the Sentinel.");
        }
        } while(!hasError && coinAcceptanceCompleteResponse == null);
        return coinAcceptanceCompleteResponse;
    }


    /**
     * Sends a vault drop request for dropAmount and reads replies until VaultDropComplete, a
     * non-OK CommandResponse, or the end of the stream. Returns null unless VaultDropComplete
     * arrived; deposit then checks chuteOpened itself.
     */
    private VaultDropCompleteResponse processVaultDropRequest(InputStream in, OutputStream out, long dropAmount, Status status) throws IOException {
        VaultDropCompleteResponse vaultDropCompleteResponse = null;
        boolean hasVaultDropCompleteResponse = false;
        VaultDropRequest vaultDropRequest = new VaultDropRequest("Cash", 1, dropAmount);

        boolean done = false, hasError = false;
        ResourceBundle.getInstance();
        vaultDropRequest.write(out);
        out.flush();
        do {
            Element document = read(in);
            if(document != null) {
                Log.p("********** getResponse(document) **********");
                Response response = getResponse(document);
                if(response != null) {
                    if(response instanceof CommandResponse) {
                        Log.p("********** CommandResponse **********");
                        CommandResponse commandResponse = (CommandResponse)response;
                        Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                        Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                        Log.p("Text: " + commandResponse.getText());

                        status.setMessage(commandResponse.getText());
                        if(!commandResponse.getCommandStatus().equals("OK")) {
                            hasError = true;
                            status.setError(true);
                        }
                    } else if(response instanceof VaultDropCompleteResponse) {
                        Log.p("********** VaultDropCompleteResponse **********");
                        hasVaultDropCompleteResponse = true;
                        vaultDropCompleteResponse = (VaultDropCompleteResponse)response;
                        Log.p("Name: " + vaultDropCompleteResponse.getName());
                        Log.p("Register: " + vaultDropCompleteResponse.getRegister());
                        Log.p("ChuteOpened: " + vaultDropCompleteResponse.chuteOpened());
                    }
                } else {
                    // Unknown response: flag it and keep reading
                    status.setError(true);
                    status.setMessage("Communication error with the Sentinel.");
                }
                
            } else {
                hasError = true;
                status.setError(true);
                status.setMessage("Communication error with the Sentinel.");
            }
            done = hasError || hasVaultDropCompleteResponse;
        } while(!done);
        return vaultDropCompleteResponse;
    }

    /**
     * Adapts SocketConnection's callbacks to the blocking wait used by deposit and getParameters:
     * each callback stores the streams, or clears them on error, and wakes the thread waiting on
     * this object's monitor. The streams are only usable between connectionEstablished and close.
     */
    class Socket extends SocketConnection {
        private InputStream in;
        private OutputStream out;

        public Socket(int timeout) {
            super(timeout);
        }
        
        /**
         * errorCode and message are dropped; only the null streams and the wake-up reach the
         * waiting thread.
         */
        public synchronized void connectionError(int errorCode, String message) {
            in = null;
            out = null;
            notify();
        }

        /**
         * The streams are stored before notify, so they are set when the waiting thread resumes on
         * the same monitor.
         */
        public synchronized void connectionEstablished(InputStream is, OutputStream os) {
            in = is;
            out = os;
            notify();
        }
        
        public InputStream getInputStream() {
            return in;
        }
        
        public OutputStream getOutputStream() {
            return out;
        }

        /**
         * Only the input stream is closed explicitly; both references are then cleared, so the
         * getters return null afterwards. When isConnected is false nothing is done.
         */
        public synchronized void close() {
            if(isConnected()) {
                try { 
                    in.close();
                } catch (IOException e) {
                    Log.e(e);
                }
                in = null;
                out = null;
            }
        }        
    }
}
