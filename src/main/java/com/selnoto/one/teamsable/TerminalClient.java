/*
 * Drives card payments through a separate Android payment app and a local HTTPS service on the
 * same device, as a TerminalClientAdapter subclass. A sale launches the app's EMV input screen
 * with the amounts and blocks until the app's activity result arrives. It then asks the local
 * service for the status of the returned reference and copies the outcome into the Payment. Void
 * and tip adjustment skip the app and post JSON requests straight to the local service, keyed by
 * the TransactionID that a passed sale stored on the Payment, so a sale must come first. Batch,
 * authorize, refund and line-item display operations throw, and session and ping calls succeed
 * without doing anything.
 */
package com.selnoto.one.teamsable;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.net.Security;
import com.selnoto.one.IntentListener;
import com.selnoto.one.SelnotoActivity;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TerminalClient extends TerminalClientAdapter {
    /**
     * names goes to the adapter along with the terminal; getResponse later reads that terminal's
     * port and timeouts through the inherited paymentTerminal field.
     */
    public TerminalClient(Security.TrustedHostNames names, PaymentTerminal paymentTerminal) {
        super(names, paymentTerminal);
    }


    /**
     * The same code both registers the intent listener and tags the startActivityForResult call,
     * so the activity can hand the result of this launch to that listener.
     */
    private static final int SALE_REQUEST_CODE = 254;
    
    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception  {
        throw new UnsupportedOperationException("Not supported."); 
    }
    
    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> batch) throws Exception  {
        throw new UnsupportedOperationException("Not supported."); 
    }

    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> batch) throws Exception  {
        throw new UnsupportedOperationException("Not supported."); 
    }
    
    @Override
    public boolean sale(final Store store, Terminal terminal, final Payment payment, Contact contactlessBuyerInfo) throws Exception  {
        Intent intent = new Intent();
        SelnotoActivity activity = (SelnotoActivity)AndroidNativeUtil.getActivity();
        boolean result = false;
        try {
            // Targets the app's activity explicitly by package and class name rather than by an
            // action, so only that activity can receive this intent.
            intent.setComponent(new ComponentName("com.teamsable.olapay", "com.teamsable.olapay.ui.activity.EmvInputActivity"));
            // resolveActivity returns null when the app is not installed, which leads to the
            // message in the else branch instead of an ActivityNotFoundException from
            // startActivityForResult.
            if(activity.getPackageManager().resolveActivity(intent,0)!=null) { //if package Exist get the response from the app
                IntentListener listener = new IntentListener();
                intent.putExtra("price_num", Formatter.formatCurrency(payment.getTotal()));
                // The app gets a single tip figure made of tip plus gratuity: a payment with tip
                // 150 and gratuity 200 is sent as the formatted value of 350.
                intent.putExtra("tip",Formatter.formatCurrency(payment.getTip()+payment.getGratuity()));
                intent.putExtra("trans_type","Sale");

                intent.putExtra("return_result",true);
                // The listener is registered before the launch so that a result coming back
                // quickly still finds it.
                activity.addIntentListener(SALE_REQUEST_CODE, listener);
                activity.startActivityForResult(intent, SALE_REQUEST_CODE);
                // Blocks the calling thread until the listener reports done. Because isDone is
                // checked while holding the listener's lock, the wait is skipped if the result has
                // already arrived.
                synchronized (listener) {
                    if(!listener.isDone()){
                        listener.wait();
                    }
                }
                // resultCode can be null, so it is checked before unboxing; any code other than
                // RESULT_OK, such as a cancel, leaves result false without touching the payment.
                Integer resultCode = listener.getResultCode();
                if(resultCode!=null && resultCode == Activity.RESULT_OK){
                    Intent data  = listener.getData();
                    // A missing ref extra reads as 0, and the status lookup is still made for 0.
                    int ref = data.getIntExtra("ref",0);
                    Response response = getStatus(ref);
                    if(response!=null) {
                        // Response code "0" is set whenever the status call returns a response,
                        // even when the status is not PASS; success is reported by the return
                        // value, not by this code.
                        payment.setResponseCode("0");
                        payment.setResponseMsg(response.getResponseMessage());
                        if(response.getStatus().equals("PASS")){
                            // The reference, approval and TransactionID are stored only on PASS;
                            // cancel and adjust later read TransactionID back from the payment.
                            payment.setReferenceNumber(Integer.toString(ref));
                            payment.setApproval(response.getAuthCode());
                            payment.setValue("TransactionID", response.getTransactionID());
                            // The amount reported by the service, not the requested total, is
                            // handed to Payment.applyApprovedAmount together with the store.
                            Payment.applyApprovedAmount(store, payment, response.getAmount());
                            result = true;
                        } 
                    }
                }
            }
            else {
                payment.setResponseMsg("OLAPay is not installed.");
            }
        } catch (Exception ex) {
            // Logs the exception, records its message on the payment and then rethrows, so the
            // caller sees both the failure and the message.
            Log.e(ex);
            payment.setResponseMsg(ex.getMessage());
            throw ex;
        }
        return result;
    }
    
    /**
     * Posts request as JSON to localhost on the terminal's port at uri, reads the whole reply body
     * and parses it into a Response created with name. getStatus, cancel and adjust each pass
     * their own path and name. The finally block disconnects the connection on every exit path.
     */
    private Response getResponse(String uri, String name, Request request) throws Exception {
        URL url = new URL("https://localhost:" + paymentTerminal.getPort() + uri);
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        SSLContext sc = SSLContext.getInstance("SSL");
        Integer connectTimeout = paymentTerminal.getConnectTimeout();
        Integer readTimeout = paymentTerminal.getReadTimeout();
        sc.init(null, new TrustManager[] { new AlwaysTrustManager() }, null);
        conn.setSSLSocketFactory(sc.getSocketFactory());
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        // A null or non-positive timeout leaves the connection's default in place; for example, a
        // readTimeout of 0 is not applied.
        if (connectTimeout != null && connectTimeout > 0) {
            conn.setConnectTimeout(connectTimeout);
        }
        if (readTimeout != null && readTimeout > 0) {
            conn.setReadTimeout(readTimeout);
        }   
        conn.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String string, SSLSession ssls) {
                return true;
            }
        });
        
        try {
            // Send the request as JSON
            OutputStream out = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            // One factory, built from the store in all three roles, both serializes the request
            // and later reads the reply.
            MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
            TreeMap<String, Object> treeMap = request.write(factory, false);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

            String json = mapper.writeValueAsString(treeMap);
            writer.write(json);
            writer.flush();
            // Closing the writer finishes the request body before getInputStream is called for the
            // reply.
            writer.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined with no separator, which drops the newlines; JSON parsing is
            // unaffected because outside strings they are only whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }


            Response response = new Response(name);
            JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
            response.read(factory, jsonParser.parseJSON(new StringReader(sb.toString())));
            return response;
        } finally {
            conn.disconnect();
        }
    }
    
    /**
     * Wraps the numeric ref from the app as a string in a Request and posts it to the status
     * endpoint.
     */
    private Response getStatus(int id) throws Exception {
        Request request = new Request("Request");
        request.setRef(Integer.toString(id));
        return getResponse("/api/status", "response", request);        
    }
    
    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contactlessBuyerInfo) throws Exception  {
        // supportsAuthorize returns false for any store and terminal, matching this.
        throw new UnsupportedOperationException("Not supported."); 
    }
    
    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contactlessBuyerInfo) throws Exception  {
        // Unlike the other unsupported operations here, the message comes from the resource bundle
        // key REFUND_UNSUPPORTED_BY_EMV rather than a fixed text.
        throw new UnsupportedOperationException(Selnoto.getResourceBundle().getString("REFUND_UNSUPPORTED_BY_EMV")); 
    }

    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contactlessBuyerInfo) throws Exception  {
        // A forced payment runs the same app-driven sale flow, with the same return value and the
        // same changes to the payment.
        return sale(store, terminal, payment, contactlessBuyerInfo);
    }

    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contactlessBuyerInfo) throws Exception  {
        Request request = new Request("Void");
        request.setAmount(payment.getTotal());
        request.setTransactionID(payment.getValue("TransactionID"));
        Response response = getResponse("/api/void", "voidResponse", request);
        if(response!=null) {
            payment.setResponseCode("0");
            payment.setResponseMsg(response.getErrorMsg());
            if (response.getErrorMsg().equals("Success")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contactlessBuyerInfo, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        Request request = new Request("TipAdjust");
        request.setTip(tip+gratuity);
        request.setTransactionID(payment.getValue("TransactionID"));
        Response response = getResponse("/api/tipadjust", "tipAdjustResponse", request);
        if(response!=null) {
            payment.setResponseCode("0");
            payment.setResponseMsg(response.getErrorMsg());
            if(response.getErrorMsg().equals("Success")){
                payment.setSubTotal(subTotal);
                payment.setSurcharge(surcharge);
                payment.setChange(change);
                payment.setGratuity(gratuity);
                payment.setTip(tip);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception  {
        throw new UnsupportedOperationException("Not supported."); 
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder) throws Exception  {
        throw new UnsupportedOperationException("Not supported."); 
    }

    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String line2, byte[] bytes) throws Exception {
        // Throws RuntimeException rather than UnsupportedOperationException, so a caller that
        // catches only UnsupportedOperationException will not catch this one.
        throw new RuntimeException("Not supported."); 
    }
    
    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception {
        // Same as displayBitmap: a plain RuntimeException, not UnsupportedOperationException.
        throw new RuntimeException("Not supported."); 
    }

    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception  {
        throw new UnsupportedOperationException("Not supported."); 
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception  {
        throw new UnsupportedOperationException("Not supported."); 
    }    

    @Override
    public ArrayList<String> logBatch(int page, int id) throws Exception  {
        throw new UnsupportedOperationException("Not supported."); 
    }
    
    /**
     * Not an override; this String-based form throws like the other line-item display calls.
     */
    public Status displayLineItem(String side, boolean negative, String description, String data, String selectedPrice, String quantity) {
        throw new UnsupportedOperationException("Not supported."); 
    }
    
    public Status removeLineItem(String side, String description, String data, String selectedPrice, String quantity) {
        throw new UnsupportedOperationException("Not supported."); 
    }
        
    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception  {
        return true;
    }

    @Override
    public boolean ping(Store store, Terminal terminal) throws Exception  {
        return true;
    }

    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception  {
        return true;
    }
    
    @Override
    public boolean supportsAuthorize(Store store, Terminal terminal) {
        return false;
    }

    @Override
    public boolean supportsCloseBatch() {
        return false;
    }

    @Override
    public boolean supportsOpenBatch() {
        return false;
    }

    @Override
    public boolean supportsRefund() {
        return false;
    }
    

    private class AlwaysTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] xc, String string) {
        }
        @Override
        public void checkServerTrusted(X509Certificate[] xc, String string) {
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
    
}
