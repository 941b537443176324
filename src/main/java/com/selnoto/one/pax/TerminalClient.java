/*
 * Drives a PAX payment terminal through the POSLink library on behalf of the app's Payment
 * objects. It handles sales, authorizations, refunds, voids, tip adjustments, gift-card style
 * operations, batch close with reconciliation, store-and-forward (SAF) upload, customer-display
 * images and line items, card-data input, scanners, a cash drawer and Mifare Classic reads. Most
 * operations follow one pattern: create a PosLink, give it getCommSettings and the log folder in
 * path, attach a request, call ProcessTrans, then map a transport failure or a non-approved result
 * code onto the Payment's response code and message or onto a Status. Most payment operations
 * first call checkSAFMode, whose static cache skips the request when the terminal is already in
 * the wanted mode. LOCALDETAILREPORT is paged record by record to confirm approvals, find existing
 * voids and reconcile a batch before closing it.
 */
package com.selnoto.one.pax;

import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.util.Resources;
import com.codename1.util.Base64;
import com.codename1.util.EasyThread;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.db.MappableList;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.one.ui.FormManager;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.Reports;
import com.selnoto.touchscreen.Storage;
import com.selnoto.touchscreen.UIManager;
import com.selnoto.touchscreen.ui.RFID;
import com.selnoto.touchscreen.ui.Scan;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;
import com.selnoto.util.XmlUtils;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.BatchResponse;
import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ReportRequest;
import com.pax.poslink.ReportResponse;
import com.pax.poslink.broadpos.BroadPOSCommunicator;
import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.peripheries.POSLinkScanner;
import com.pax.poslink.peripheries.PiccManager;
import com.pax.poslink.peripheries.ProcessResult;
import com.pax.poslink.peripheries.tech.CardInfo;
import com.pax.poslink.peripheries.tech.MifareClassic;
import com.pax.poslink.poslink.POSLinkCreator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.zipme.ZipEntry;
import net.sf.zipme.ZipOutputStream;

import org.xml.sax.SAXParseException;

/**
 * Extends TerminalClientAdapter, which supplies the paymentTerminal field read throughout for the
 * connection address, debug flag, id, name and string parameters such as SAF, SHIFT4, RETAIL and
 * FIX_BATCH.
 */
public class TerminalClient extends TerminalClientAdapter {
    public static final int TRANSACTION_SUCCESSED = 100;
    public static final int TRANSACTION_FAILURE = 101;
    public static final int TRANSACTION_TIMEOOUT = 102;
    public static final int TRANSACTION_STATUS = 103;
    
    /**
     * Static, so one monitor is shared by every TerminalClient instance, even though the
     * readMifareClassicRunning flag it guards belongs to each instance.
     */
    private final static Object lock = new Object();
    /**
     * Started once when the class loads and shared by all instances, so Mifare polling tasks
     * queued by different clients run one after another on this single thread.
     */
    private final static EasyThread easyThread = EasyThread.start("TerminalClient (PAX)");
    /**
     * Maps a terminal id to the last SAF mode that setSAFMode sent successfully. Because it is
     * static, a new TerminalClient for the same terminal still skips a redundant SETSAFPARAMETERS
     * request.
     */
    private final static Map<Long, String> safMode = new HashMap<>();
    
    /**
     * Chooses which mode string the payment and batch methods pass to checkSAFMode; it starts true
     * and changes only through setOnline.
     */
    private boolean online = true;
    /**
     * True from the moment startReadMifareClassic claims the poller until the polling task's
     * finally block runs. Read and written only inside synchronized (lock); stopReadMifareClassic
     * clears it to ask the loop to end.
     */
    private boolean readMifareClassicRunning = false;
    
    /**
     * Native form of the app home path. It is handed to LogSetting and, as appDataFolder, to every
     * PosLink, and zipBitmap concatenates it directly with image names to build the zip file path.
     */
    private String path;

    /**
     * Sets up logging before any request is made, and starts the BroadPOS listening service when
     * the terminal address is a loopback one, the same case in which getCommSettings selects the
     * AIDL channel.
     */
    public TerminalClient(Security.TrustedHostNames trustedHosts, PaymentTerminal paymentTerminal) {
        super(trustedHosts, paymentTerminal);

        FileSystemStorage fileSystem = FileSystemStorage.getInstance();
        // Must run before any PosLink is created so the first request already logs at the level
        // matching the terminal's debug flag.
        setLogLevel();

        path = Storage.getNativePath(fileSystem.getAppHomePath());
        Log.p("LogSetting.setOutputPath: " + path);
        // All POSLink log output goes under the app home folder, the same folder later given to
        // each PosLink as appDataFolder.
        LogSetting.setOutputPath(path);

        // Any address starting with 127.0.0. counts, not just one fixed address; this prefix test
        // must stay in step with the identical test in getCommSettings.
        if (paymentTerminal.getIp().startsWith("127.0.0.")) {
            // Both callbacks are empty, so a failure to start the listening service is not
            // reported from the constructor.
            BroadPOSCommunicator.getInstance(AndroidNativeUtil.getContext()).startListeningService(new BroadPOSCommunicator.StartListenerCallBack() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFail(String message) {
                }

            });
        }
    }

    /**
     * Re-read before many requests, so a change to paymentTerminal's debug flag takes effect on
     * the next request without building a new client.
     */
    private void setLogLevel() {
        if (paymentTerminal.isDebug()) {
            LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
        } else {
            LogSetting.setLevel(LogSetting.LOGLEVEL.ERROR);
        }
    }

    /**
     * Built fresh for each request from the terminal's current address. The exact text USB is
     * tested before the loopback prefix, and only the TCP branch uses the IP and port, so getPort
     * must be non-null for any other address.
     */
    private CommSetting getCommSettings(PaymentTerminal paymentTerminal) {
        CommSetting commSetting = new CommSetting();
        // The timeout value is passed to POSLink as given; the per-request TimeOut on
        // ManageRequest in getPaymentCardData is set separately.
        commSetting.setTimeOut("-1");

        if (paymentTerminal.getIp().equals("USB")) {
            commSetting.setType("USB");
        } else if (paymentTerminal.getIp().startsWith("127.0.0.")) {
            commSetting.setType("AIDL");
        } else {
            commSetting.setType("TCP");
            commSetting.setDestIP(paymentTerminal.getIp());
            commSetting.setDestPort(paymentTerminal.getPort().toString());
        }

        return commSetting;
    }

    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        // Throws on every call, so callers must not rely on opening a batch through this client.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Adds one LOCALDETAILREPORT record to the reconciliation indexes closeBatch uses: ECRRefNum
     * to RefNum, the reverse, approved amount, tip, card type and the set of void records. The
     * maps are keyed by the terminal RefNum, except paymentIndex, which is keyed by ECRRefNum.
     */
    private void getPaymentDetails(ReportResponse reportResponse, TreeMap<String, String> paymentIndex, TreeMap<String, String> reversePaymentIndex, TreeMap<String, Long> totalIndex, TreeMap<String, Long> gratuityIndex, TreeMap<String, String> cardTypeIndex, TreeSet<String> voidIndex) throws Exception {
        String cardType = reportResponse.EDCType;
        // A later record with the same ECRRefNum replaces this entry, so paymentIndex ends up
        // holding only the last RefNum seen for each ECRRefNum.
        paymentIndex.put(reportResponse.ECRRefNum, reportResponse.RefNum);
        reversePaymentIndex.put(reportResponse.RefNum, reportResponse.ECRRefNum);
        // ApprovedAmount must parse as a long; a non-numeric value throws and aborts the whole
        // closeBatch.
        totalIndex.put(reportResponse.RefNum, Long.parseLong(reportResponse.ApprovedAmount));
        if (reportResponse.ExtData != null && reportResponse.ExtData.isEmpty() == false) {
            XMLParser parser = new XMLParser();
            // ExtData is an XML fragment without a root, so it is wrapped in a PAX element to make
            // it parse as a document.
            Element root = parser.parse(new InputStreamReader(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><PAX>" + reportResponse.ExtData + "</PAX>").getBytes("UTF-8"))));
            String tip = XmlUtils.getValue(root, "TipAmount");
            if (tip != null && tip.isEmpty() == false) {
                // Tip is recorded only when the tag is present and non-empty, so closeBatch can
                // tell a missing tip (null) from a zero tip.
                gratuityIndex.put(reportResponse.RefNum, Long.parseLong(tip));
            }
            // When the record's own EDCType is missing or is the query value ALL, the EDCType tag
            // inside ExtData is used instead; it becomes the tender type closeBatch passes to
            // cancel and adjust.
            if (cardType == null || cardType.equals("ALL")) {
                cardType = XmlUtils.getValue(root, "EDCType");
            }
        }

        if (cardType != null && cardType.isEmpty() == false) {
            cardTypeIndex.put(reportResponse.RefNum, cardType);
        }

        if (paymentTerminal.isDebug()) {
            Log.p(paymentTerminal.getName() + " PAX DETAIL: ");
            Log.p(paymentTerminal.getName() + " RefNum:          " + reportResponse.RefNum);
            Log.p(paymentTerminal.getName() + " ECRRefNum:       " + reportResponse.ECRRefNum);
            Log.p(paymentTerminal.getName() + " PaymentType:     " + reportResponse.PaymentType);
            Log.p(paymentTerminal.getName() + " OrigPaymentType: " + reportResponse.OrigPaymentType);
            Log.p(paymentTerminal.getName() + " AuthCode:        " + reportResponse.AuthCode);
            Log.p(paymentTerminal.getName() + " ApprovedAmount:  " + reportResponse.ApprovedAmount);
            Log.p(paymentTerminal.getName() + " TipAmount:       " + gratuityIndex.get(reportResponse.RefNum));
            Log.p(paymentTerminal.getName() + " ExtData:         " + reportResponse.ExtData);
            Log.p(paymentTerminal.getName() + " EDCType:         " + cardTypeIndex.get(reportResponse.RefNum));
        }

        // Uses contains, so any PaymentType with VOID anywhere in it marks this RefNum as already
        // voided and keeps closeBatch from voiding it again.
        if (reportResponse.PaymentType.contains("VOID")) {
            voidIndex.add(reportResponse.RefNum);
        }

    }

    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> paymentIndex) throws Exception {
        // Each later step runs only when the previous one succeeded; recheck carries that success
        // flag through the whole method.
        Status result = checkSAFMode(online ? "3" : "1");
        boolean recheck = result.isSuccess();
        int count = 0;
        int voids = 0;
        int adjustCount = 0;
        if (recheck == true) {
            // checkSAF also fills in RefNum and approval for SAF payments that were uploaded, so
            // the totals compared next already include them.
            Status safResult = checkSAF(paymentIndex);
            result = safResult;
            recheck = result.isSuccess();
            if (recheck == true) {
                ReportRequest reportRequest = new ReportRequest();
                setLogLevel();

                // Fast path: when per-tender counts and amounts agree, no detail report is read
                // and no void or adjust is sent.
                if (checkTotals(paymentIndex) == true) {
                    result = closeBatch(false);
                } else {
                    // Only true or TRUE-like text enables voiding; a missing parameter parses as
                    // false, and unmatched terminal records are then only dropped from the
                    // comparison.
                    boolean fixBatch = Boolean.parseBoolean(paymentTerminal.getParam("FIX_BATCH"));
                    // Shallow clone: entries are removed as they are matched, so whatever remains
                    // at the end is a local payment with no matching terminal record, and the
                    // Payment objects themselves stay shared with the caller's map.
                    TreeMap<String, Payment> paxIndex = (TreeMap<String, Payment>) paymentIndex.clone();
                    TreeMap<String, String> paymentIndex1 = new TreeMap<>();
                    TreeMap<String, String> reversePaymentIndex = new TreeMap<>();
                    TreeMap<String, Long> totalIndex = new TreeMap<>();
                    TreeMap<String, Long> gratuityIndex = new TreeMap<>();
                    TreeMap<String, String> cardTypeIndex = new TreeMap<>();
                    TreeSet<String> voidIndex = new TreeSet<>();

                    PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
                    posLink.SetCommSetting(getCommSettings(paymentTerminal));
                    posLink.appDataFolder = path;
                    posLink.ReportRequest = reportRequest;

                    // An unfiltered detail report over all EDC types; the first ProcessTrans
                    // returns the first record together with TotalRecord.
                    reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
                    reportRequest.EDCType = reportRequest.ParseEDCType("ALL");

                    ProcessTransResult ptr = posLink.ProcessTrans();
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                        ReportResponse reportResponse = posLink.ReportResponse;
                        if (reportResponse.ResultCode.equals("000000")) {

                            // TotalRecord must parse as an int. The first record is already in
                            // hand, so i starts at 1; with TotalRecord 3 the loop below fetches
                            // two more records, i reaching 2 and then 3.
                            int total = Integer.parseInt(reportResponse.TotalRecord);
                            int i = 1;

                            // read first record
                            getPaymentDetails(reportResponse, paymentIndex1, reversePaymentIndex, totalIndex, gratuityIndex, cardTypeIndex, voidIndex);

                            // read the rest
                            while ((recheck == true) && (i < total)) {

                                // The same ReportRequest is reused, and each fetch asks for the
                                // record after the one just returned, so the walk follows the
                                // terminal's RecordNumber sequence rather than the counter i.
                                reportRequest.RecordNum = Integer.toString(Integer.parseInt(reportResponse.RecordNumber) + 1);

                                ptr = posLink.ProcessTrans();
                                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                                    i++;
                                    reportResponse = posLink.ReportResponse;
                                    getPaymentDetails(reportResponse, paymentIndex1, reversePaymentIndex, totalIndex, gratuityIndex, cardTypeIndex, voidIndex);

                                } else {
                                    // A transport failure mid-walk abandons reconciliation; the
                                    // partly filled indexes are not used because recheck is now
                                    // false.
                                    recheck = false;

                                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                                        Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                                        Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                                    } else {
                                        Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                                        Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);

                                    }

                                    result.setError(true);
                                    result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
                                }
                            }

                            if (recheck == true) {
                                // Counters are reset here, so reportIssues only counts voids and
                                // adjusts attempted in this reconciliation pass.
                                voids = count = adjustCount = 0;
                                Payment paxPayment;
                                // Iterates the RefNums in ECRRefNum order; because paymentIndex1
                                // keeps one RefNum per ECRRefNum, an earlier record sharing an
                                // ECRRefNum with a later one is not visited.
                                for (String refNum : paymentIndex1.values()) {
                                    paxPayment = paxIndex.get(refNum);
                                    if (paymentTerminal.isDebug()) {
                                        Log.p(paymentTerminal.getName() + " Total: " + totalIndex.get(refNum) + " (RefNum: " + refNum + ")");
                                    }

                                    // A terminal record with no local payment: with FIX_BATCH it
                                    // is voided unless it is already a void record; otherwise it
                                    // is dropped from the comparison.
                                    if (paxPayment == null) {
                                        if (fixBatch && (voidIndex.contains(refNum) == false)) {
                                            Status r = cancel(cardTypeIndex.get(refNum), refNum, reversePaymentIndex.get(refNum));
                                            // count is raised before the outcome is known, so it
                                            // counts attempts, and a failed void still shows up in
                                            // the issues report.
                                            count++;
                                            if (r.isSuccess() == false) {
                                                recheck = false;
                                                // Only the first failure's message is kept; later
                                                // failures do not overwrite it because result is no
                                                // longer successful.
                                                if (result.isSuccess()) {
                                                    result.setError(true);
                                                    result.setMessage(r.getMessage());
                                                }
                                            } else {
                                                paxIndex.remove(refNum);
                                                voids++;
                                            }
                                        } else {
                                            // remove is keyed by a terminal RefNum that is absent
                                            // from paxIndex in this branch, so this call leaves
                                            // paxIndex unchanged.
                                            paxIndex.remove(refNum);
                                        }
                                    } else {
                                        // Confirms the local payment's ECRRefNum points back to
                                        // this same RefNum in the terminal report; if the report's
                                        // last record for that ECRRefNum is another RefNum,
                                        // reconciliation stops because the pairing is ambiguous.
                                        if (refNum.equals(paymentIndex1.get(getECRRefNum(paxPayment))) == false) {
                                            recheck = false;
                                            if (result.isSuccess()) {
                                                result.setError(true);
                                                result.setMessage("Payment not found (ECR Num: " + getECRRefNum(paxPayment) + " mismatch). Unable to recover.");
                                            }
                                        } else if (paxPayment.isVoid() == false) {
                                            // Compares the absolute local amount with the
                                            // terminal's approved amount. Example: total 1000 and
                                            // change 0 against ApprovedAmount 1000 match, and the
                                            // payment is removed as reconciled.
                                            if (Math.abs(paxPayment.getTotal() + paxPayment.getChange()) == totalIndex.get(refNum)) {
                                                paxIndex.remove(refNum);
                                            } else {
                                                // Takes the tip-only repair only when the terminal
                                                // reported a tip, the tips differ, and the local
                                                // amount without its tip plus the terminal tip
                                                // equals the terminal total. Example: local total
                                                // 1200 with tip 200, terminal 1100 with tip 100:
                                                // 1200 - 200 + 100 = 1100, so an ADJUST to 200 is
                                                // sent.
                                                if ((gratuityIndex.get(refNum) != null) && (Math.abs(paxPayment.getTip() + paxPayment.getGratuity()) != gratuityIndex.get(refNum)) && (Math.abs(paxPayment.getTotal() + paxPayment.getChange() - paxPayment.getTip() - paxPayment.getGratuity()) + gratuityIndex.get(refNum) == totalIndex.get(refNum))) {
                                                    Status r = adjust(cardTypeIndex.get(refNum), refNum, reversePaymentIndex.get(refNum), paxPayment.getTip() + paxPayment.getGratuity());
                                                    count++;
                                                    if (r.isSuccess() == false) {
                                                        recheck = false;
                                                        if (result.isSuccess()) {
                                                            result.setError(true);
                                                            result.setMessage(r.getMessage());
                                                        }
                                                    } else {
                                                        paxIndex.remove(refNum);
                                                        adjustCount++;
                                                    }
                                                } else {
                                                    if (paymentTerminal.isDebug()) {
                                                        Log.p(paymentTerminal.getName() + " PAX Total: " + totalIndex.get(refNum));
                                                    }
                                                    // Any other amount difference cannot be repaired
                                                    // here, so the close is refused rather than closing
                                                    // a batch that disagrees with the local records.
                                                    recheck = false;
                                                    if (result.isSuccess()) {
                                                        result.setError(true);
                                                        result.setMessage("Totals do not match. Unable to recover.");
                                                    }
                                                }
                                            }
                                        } else {
                                            // A local payment marked void whose terminal record is
                                            // not a void is voided on the terminal when FIX_BATCH
                                            // is set; without FIX_BATCH it is dropped from the
                                            // comparison.
                                            if (fixBatch && (voidIndex.contains(refNum) == false)) {
                                                Status r = cancel(cardTypeIndex.get(refNum), refNum, reversePaymentIndex.get(refNum));
                                                count++;
                                                if (r.isSuccess() == false) {
                                                    recheck = false;
                                                    if (result.isSuccess()) {
                                                        result.setError(true);
                                                        result.setMessage(r.getMessage());
                                                    }
                                                } else {
                                                    paxIndex.remove(refNum);
                                                    voids++;
                                                }
                                            } else {
                                                paxIndex.remove(refNum);
                                            }
                                        }
                                    }
                                }

                                // After repairs, the batch closes only if every local payment
                                // found its terminal record and a fresh totals check now agrees;
                                // an empty first branch keeps the error already recorded.
                                if (recheck == false) {
                                } else if (paxIndex.isEmpty() && (checkTotals(paymentIndex) == true)) {
                                    result = closeBatch(false);
                                } else {
                                    recheck = false;
                                    result.setError(true);
                                    result.setMessage("Totals do not match. Unable to recover.");
                                }
                            }
                        } else if (!reportResponse.ResultCode.equals("100023") || !reportResponse.ResultTxt.equals("NOT FOUND")) {
                            result.setError(true);
                            result.setMessage(reportResponse.ResultTxt + " (Code: " + reportResponse.ResultCode + ")");
                        }
                    } else {
                        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                        } else {
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
                        }

                        result.setError(true);
                        result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
                    }
                }
            }

            // Copies checkSAF's payment list onto whatever Status ends up returned, including one
            // replaced by closeBatch(false).
            result.setStatus(safResult.getStatus());
        }

        // Appends the void and adjust counts to the message whenever any repair was attempted,
        // whether or not the close succeeded.
        if (count != 0) {
            reportIssues(result, count, voids, adjustCount);
        }

        return result;
    }

    /**
     * Appends a block of counts to result's message, after any existing message and a blank line.
     * Example: count 3, voids 2, adjustCount 1 adds lines reporting 3 issues, 2 voided, 1 adjusted
     * and 3 fixed. The adjusted and fixed lines appear when either voids or adjusts are non-zero.
     */
    private void reportIssues(Status result, int count, int voids, int adjustCount) {
        if (count != 0) {
            StringBuilder sb = new StringBuilder();

            if (result.getMessage() != null && result.getMessage().isEmpty() == false) {
                sb.append(result.getMessage());
                sb.append("\n\n");
            }

            sb.append("PAX Transaction Issues:            ");
            sb.append(count);
            sb.append("\n");

            if (voids != 0) {
                sb.append("Transactions Voided By Selnoto:      ");
                sb.append(voids);
                sb.append("\n");
            }

            if (voids != 0 || adjustCount != 0) {
                sb.append("Transactions Adjusted By Selnoto:    ");
                sb.append(adjustCount);
                sb.append("\n");
            }

            if (voids != 0 || adjustCount != 0) {
                sb.append("Total Transactions Fixed By Selnoto: ");
                sb.append(voids + adjustCount);
                sb.append("\n");
            }

            result.setMessage(sb.toString());
        }
    }

    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> paymentIndex) throws Exception {
        Status result = checkSAFMode(online ? "3" : "1");
        if (result.isSuccess() == true) {
            result = checkSAF(paymentIndex);
            // Starts as a fresh Status so the close runs when checkSAF reported no error; it is
            // replaced only when deleting the SAF file is needed.
            Status r = new Status();
            if (result.isError() == true) {
                r = deleteSAFFailedTransactions();
            }
            // If deleting the SAF file fails, no close is attempted and that deletion error is
            // what the caller receives.
            if (r.isSuccess() == true) {
                r = closeBatch(true);

                if (r.isError() == true) {
                    // The normal close replaces the forced close's result, so only the last
                    // attempt's error is reported.
                    r = closeBatch(false);
                }
            }

            // Carries checkSAF's payment list onto the returned Status, just as closeBatch does.
            r.setStatus(result.getStatus());
            result = r;
        }
        return result;
    }

    /**
     * Sends BATCHCLOSE or, with force, FORCEBATCHCLOSE. A transport failure and any non-approved
     * result become an error, except result 100023 with NOT FOUND, which counts as success.
     */
    public Status closeBatch(boolean force) throws Exception {
        Status result = new Status();
        BatchRequest batchRequest = new BatchRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        setLogLevel();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.BatchRequest = batchRequest;

        batchRequest.TransType = batchRequest.ParseTransType(force ? "FORCEBATCHCLOSE" : "BATCHCLOSE");

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            BatchResponse batchResponse = posLink.BatchResponse;

            if (paymentTerminal.isDebug()) {
                Log.p(paymentTerminal.getName() + " PAX " + (force ? "FORCEBATCHCLOSE" : "BATCHCLOSE") + ": ");
                Log.p(paymentTerminal.getName() + " ResultCode: " + batchResponse.ResultCode);
                Log.p(paymentTerminal.getName() + " ResultTxt:  " + batchResponse.ResultTxt);
            }

            // isApproved for batches also accepts 000300, so that code closes without an error.
            if (isApproved(batchResponse) == false
                    && (!batchResponse.ResultCode.equals("100023")
                    || !batchResponse.ResultTxt.equals("NOT FOUND"))) {
                if (paymentTerminal.isDebug()) {
                    Log.p(paymentTerminal.getName() + " PAX " + (force ? "FORCEBATCHCLOSE" : "BATCHCLOSE") + " ERROR.");
                }

                result.setError(true);
                result.setMessage(batchResponse.ResultTxt);
            }
        } else {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }

            result.setError(true);
            result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        return result;
    }

    /**
     * Asks the terminal to delete its SAF file; does nothing and returns success when the SAF
     * parameter is not true. Only result 000000 counts as success here.
     */
    public Status deleteSAFFailedTransactions() throws Exception {
        Status result = new Status();

        if (Boolean.parseBoolean(paymentTerminal.getParam("SAF"))) {
            BatchRequest batchRequest = new BatchRequest();

            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
            setLogLevel();

            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.BatchRequest = batchRequest;

            batchRequest.TransType = batchRequest.ParseTransType("DELETESAFFILE");
            // The SAFIndicator value is passed through as given; uploadSAF uses a different value
            // for its upload.
            batchRequest.SAFIndicator = "1";

            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                BatchResponse batchResponse = posLink.BatchResponse;

                if (paymentTerminal.isDebug()) {
                    Log.p(paymentTerminal.getName() + " PAX DELETESAFFILE: ");
                    Log.p(paymentTerminal.getName() + " ResultCode: " + batchResponse.ResultCode);
                    Log.p(paymentTerminal.getName() + " ResultTxt:  " + batchResponse.ResultTxt);
                }

                if (!batchResponse.ResultCode.equals("000000")) {
                    if (paymentTerminal.isDebug()) {
                        Log.p(paymentTerminal.getName() + " PAX DELETESAFFILE ERROR.");
                    }

                    result.setError(true);
                    result.setMessage(batchResponse.ResultTxt);
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                    Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                    Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
                }

                result.setError(true);
                result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
            }
        }

        return result;
    }

    /**
     * Compares the terminal's LOCALTOTALREPORT with the local payments, tender by tender. Credit
     * is compared with PAYMENT_CREDIT and PAYMENT_CREDIT_AUTH_ONLY, debit with PAYMENT_DEBIT and
     * gift with PAYMENT_GIFT. It returns false on a transport failure or a non-success result, and
     * it never throws for those cases.
     */
    private boolean checkTotals(TreeMap<String, Payment> paymentIndex) throws Exception {
        boolean result = false;

        ReportRequest reportRequest = new ReportRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ReportRequest = reportRequest;

        reportRequest.TransType = reportRequest.ParseTransType("LOCALTOTALREPORT");
        reportRequest.EDCType = reportRequest.ParseEDCType("ALL");

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            ReportResponse reportResponse = posLink.ReportResponse;

            if (reportResponse.ResultCode.equals("000000")) {
                XMLParser parser = new XMLParser();
                // TransTotal is a rootless XML fragment, wrapped in a PAX element so XmlUtils can
                // read the per-tender tags from it.
                Element root = parser.parse(new InputStreamReader(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><PAX>" + reportResponse.TransTotal + "</PAX>").getBytes("UTF-8"))));

                String creditSaleCount = XmlUtils.getValue(root, "CreditSaleCount");
                String creditSaleAmount = XmlUtils.getValue(root, "CreditSaleAmount");
                String creditPostAuthCount = XmlUtils.getValue(root, "CreditPostAuthCount");
                String creditPostAuthAmount = XmlUtils.getValue(root, "CreditPostAuthAmount");
                String creditForcedCount = XmlUtils.getValue(root, "CreditForcedCount");
                String creditForcedAmount = XmlUtils.getValue(root, "CreditForcedAmount");
                String creditReturnCount = XmlUtils.getValue(root, "CreditReturnCount");
                String creditReturnAmount = XmlUtils.getValue(root, "CreditReturnAmount");
                String debitSaleCount = XmlUtils.getValue(root, "DebitSaleCount");
                String debitSaleAmount = XmlUtils.getValue(root, "DebitSaleAmount");
                String debitReturnCount = XmlUtils.getValue(root, "DebitReturnCount");
                String debitReturnAmount = XmlUtils.getValue(root, "DebitReturnAmount");
                String giftSaleCount = XmlUtils.getValue(root, "GiftSaleCount");
                String giftSaleAmount = XmlUtils.getValue(root, "GiftSaleAmount");
                String giftPostAuthCount = XmlUtils.getValue(root, "GiftPostAuthCount");
                String giftPostAuthAmount = XmlUtils.getValue(root, "GiftPostAuthAmount");
                String giftForcedCount = XmlUtils.getValue(root, "GiftForcedCount");
                String giftForcedAmount = XmlUtils.getValue(root, "GiftForcedAmount");
                String giftReturnCount = XmlUtils.getValue(root, "GiftReturnCount");
                String giftReturnAmount = XmlUtils.getValue(root, "GiftReturnAmount");

                if (paymentTerminal.isDebug()) {
                    Log.p("creditSaleCount:      " + creditSaleCount);
                    Log.p("creditSaleAmount:     " + creditSaleAmount);
                    Log.p("creditPostAuthCount:  " + creditPostAuthCount);
                    Log.p("creditPostAuthAmount: " + creditPostAuthAmount);
                    Log.p("creditForcedCount:    " + creditForcedCount);
                    Log.p("creditForcedAmount:   " + creditForcedAmount);
                    Log.p("creditReturnCount:    " + creditReturnCount);
                    Log.p("creditReturnAmount:   " + creditReturnAmount);
                    Log.p("debitSaleCount:       " + debitSaleCount);
                    Log.p("debitSaleAmount:      " + debitSaleAmount);
                    Log.p("debitReturnCount:     " + debitReturnCount);
                    Log.p("debitReturnAmount:    " + debitReturnAmount);
                    Log.p("giftSaleCount:        " + giftSaleCount);
                    Log.p("giftSaleAmount:       " + giftSaleAmount);
                    Log.p("giftPostAuthCount:    " + giftPostAuthCount);
                    Log.p("giftPostAuthAmount:   " + giftPostAuthAmount);
                    Log.p("giftForcedCount:      " + giftForcedCount);
                    Log.p("giftForcedAmount:     " + giftForcedAmount);
                    Log.p("giftReturnCount:      " + giftReturnCount);
                    Log.p("giftReturnAmount:     " + giftReturnAmount);
                }

                // Missing tags count as zero. Return counts are added to the count, while return
                // amounts are subtracted from the amount. Example: 3 credit sales for 3000 and 1
                // credit return for 500 give count 4 and amount 2500.
                int count = 0;
                if (creditSaleCount != null) {
                    count += Integer.parseInt(creditSaleCount);
                }

                if (creditPostAuthCount != null) {
                    count += Integer.parseInt(creditPostAuthCount);
                }

                if (creditForcedCount != null) {
                    count += Integer.parseInt(creditForcedCount);
                }

                if (creditReturnCount != null) {
                    count += Integer.parseInt(creditReturnCount);
                }

                long amount = 0;
                if (creditSaleAmount != null) {
                    amount += Long.parseLong(creditSaleAmount);
                }

                if (creditPostAuthAmount != null) {
                    amount += Long.parseLong(creditPostAuthAmount);
                }

                if (creditForcedAmount != null) {
                    amount += Long.parseLong(creditForcedAmount);
                }

                if (creditReturnAmount != null) {
                    amount -= Long.parseLong(creditReturnAmount);
                }

                // Debit has no post-auth or forced totals in this sum, only sales and returns.
                int count1 = 0;
                if (debitSaleCount != null) {
                    count1 += Integer.parseInt(debitSaleCount);
                }

                if (debitReturnCount != null) {
                    count1 += Integer.parseInt(debitReturnCount);
                }

                long amount1 = 0;
                if (debitSaleAmount != null) {
                    amount1 += Long.parseLong(debitSaleAmount);
                }

                if (debitReturnAmount != null) {
                    amount1 -= Long.parseLong(debitReturnAmount);
                }

                // Gift follows the same rule as credit: all four counts are added, and only the
                // return amount is subtracted.
                int count2 = 0;
                if (giftSaleCount != null) {
                    count2 += Integer.parseInt(giftSaleCount);
                }

                if (giftPostAuthCount != null) {
                    count2 += Integer.parseInt(giftPostAuthCount);
                }

                if (giftForcedCount != null) {
                    count2 += Integer.parseInt(giftForcedCount);
                }

                if (giftReturnCount != null) {
                    count2 += Integer.parseInt(giftReturnCount);
                }

                long amount2 = 0;
                if (giftSaleAmount != null) {
                    amount2 += Long.parseLong(giftSaleAmount);
                }

                if (giftPostAuthAmount != null) {
                    amount2 += Long.parseLong(giftPostAuthAmount);
                }

                if (giftForcedAmount != null) {
                    amount2 += Long.parseLong(giftForcedAmount);
                }

                if (giftReturnAmount != null) {
                    amount2 -= Long.parseLong(giftReturnAmount);
                }

                // Credit, debit and gift payments are counted. PAYMENT_CREDIT_AUTH_ONLY is sent as
                // CREDIT as well, so it is counted together with PAYMENT_CREDIT.
                result = isCountAmountMatch(paymentIndex, Payment.PAYMENT_CREDIT, count, amount);
                result = result && isCountAmountMatch(paymentIndex, Payment.PAYMENT_DEBIT, count1, amount1);
                result = result && isCountAmountMatch(paymentIndex, Payment.PAYMENT_GIFT, count2, amount2);
            }
        } else if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
            Log.p("Transaction TimeOut! " + ptr.Code);
            Log.p("Transaction TimeOut! " + ptr.Msg);
        } else {
            Log.p("Transaction Error! " + ptr.Code);
            Log.p("Transaction Error! " + ptr.Msg);
        }

        return result;
    }

    /**
     * Counts the non-void local payments of the given type, treating PAYMENT_CREDIT_AUTH_ONLY as
     * credit, and sums their total plus change. It returns true only when both the count and the
     * amount equal the terminal's figures.
     */
    private boolean isCountAmountMatch(TreeMap<String, Payment> paymentIndex, int type, int expectedCount, long expectedAmount) {
        boolean result = false;

        int count = 0;
        long amount = 0;

        for (Payment payment : paymentIndex.values()) {
            if ((payment.getType() == type || (type == Payment.PAYMENT_CREDIT && payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY)) && payment.isVoid() == false) {
                count++;
                // Signed sum with no abs, unlike the per-record comparison in closeBatch, so it
                // matches the terminal figure where returns were subtracted.
                amount += payment.getTotal() + payment.getChange();
            }
        }

        if (paymentTerminal.isDebug()) {
            Log.p("type:         " + type);
            Log.p("count:        " + expectedCount);
            Log.p("calc. count:  " + count);
            Log.p("amount:       " + expectedAmount);
            Log.p("calc. amount: " + amount);
            Log.p("MATCH:        " + (expectedCount == count && expectedAmount == amount));
        }

        if (expectedCount == count && expectedAmount == amount) {
            result = true;
        }

        return result;
    }

    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact guest) throws Exception {
        Status r = checkSAFMode(online ? "3" : "1");
        boolean result = false;
        if (r.isSuccess() == true) {
            PaymentRequest paymentRequest = new PaymentRequest();

            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.PaymentRequest = paymentRequest;

            String paymentType = getPaymentType(payment.getType());

            paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
            paymentRequest.TransType = paymentRequest.ParseTransType("ACTIVATE");
            // Amounts are passed as the plain long from the Payment, with no formatting or decimal
            // point.
            paymentRequest.Amount = Long.toString(payment.getSubTotal());
            paymentRequest.ECRRefNum = getECRRefNum(payment);

            // With SHIFT4 set, the invoice number is the same 16-character ECR reference.
            if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                paymentRequest.InvNum = paymentRequest.ECRRefNum;
            }

            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                PaymentResponse paymentResponse = posLink.PaymentResponse;
                if (isApproved(paymentResponse)) {
                    payment.setResponseCode("0");
                    result = true;
                } else {
                    // A failure never records response code 0, which is reserved for approval; a
                    // literal 0 from the terminal is replaced by 1.
                    payment.setResponseCode(!paymentResponse.ResultCode.equals("0") ? paymentResponse.ResultCode : "1");
                    payment.setResponseMsg(getReponseMessage(paymentResponse));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + ptr.Code);
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + ptr.Code);
                    Log.p("Transaction Error! " + ptr.Msg);
                }

                // Same rule for transport failures: the enum's text becomes the response code, and
                // 1 is used if that text is 0.
                payment.setResponseCode(!String.valueOf(ptr.Code).equals("0") ? String.valueOf(ptr.Code) : "1");
                payment.setResponseMsg(ptr.Msg);
            }
        } else {
            // When the SAF mode could not be set, only the message is set and the response code is
            // left as it was.
            payment.setResponseMsg(r.getMessage());
        }

        return result;
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact guest) throws Exception {
        Status r = checkSAFMode(online ? "3" : "1");
        boolean result = false;
        if (r.isSuccess() == true) {
            PaymentRequest paymentRequest = new PaymentRequest();

            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.PaymentRequest = paymentRequest;

            String paymentType = getPaymentType(payment.getType());

            paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
            paymentRequest.TransType = paymentRequest.ParseTransType("RELOAD");
            paymentRequest.Amount = Long.toString(payment.getSubTotal());
            paymentRequest.ECRRefNum = getECRRefNum(payment);

            if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                paymentRequest.InvNum = paymentRequest.ECRRefNum;
            }

            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                PaymentResponse paymentResponse = posLink.PaymentResponse;
                if (isApproved(paymentResponse)) {
                    payment.setResponseCode("0");
                    payment.setBalance(paymentResponse.RemainingBalance == null ? payment.getSubTotal() : Long.parseLong(paymentResponse.RemainingBalance));
                    result = true;
                } else {
                    payment.setResponseCode(!paymentResponse.ResultCode.equals("0") ? paymentResponse.ResultCode : "1");
                    payment.setResponseMsg(getReponseMessage(paymentResponse));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + ptr.Code);
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + ptr.Code);
                    Log.p("Transaction Error! " + ptr.Msg);
                }
                payment.setResponseCode(!String.valueOf(ptr.Code).equals("0") ? String.valueOf(ptr.Code) : "1");
                payment.setResponseMsg(ptr.Msg);
            }
        } else {
            payment.setResponseMsg(r.getMessage());
        }

        return result;
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact guest) throws Exception {
        Status r = checkSAFMode(online ? "3" : "1");
        boolean result = false;
        if (r.isSuccess() == true) {
            PaymentRequest paymentRequest = new PaymentRequest();

            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.PaymentRequest = paymentRequest;

            String paymentType = getPaymentType(payment.getType());

            paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
            paymentRequest.TransType = paymentRequest.ParseTransType("DEACTIVATE");

            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                PaymentResponse paymentResponse = posLink.PaymentResponse;
                if (isApproved(paymentResponse)) {
                    payment.setResponseCode("0");
                    result = true;
                } else {
                    payment.setResponseCode(!paymentResponse.ResultCode.equals("0") ? paymentResponse.ResultCode : "1");
                    payment.setResponseMsg(getReponseMessage(paymentResponse));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + ptr.Code);
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + ptr.Code);
                    Log.p("Transaction Error! " + ptr.Msg);
                }
                payment.setResponseCode(!String.valueOf(ptr.Code).equals("0") ? String.valueOf(ptr.Code) : "1");
                payment.setResponseMsg(ptr.Msg);
            }
        } else {
            payment.setResponseMsg(r.getMessage());
        }

        return result;
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact guest) throws Exception {
        Status r = checkSAFMode(online ? "3" : "1");
        boolean result = false;
        if (r.isSuccess() == true) {
            PaymentRequest paymentRequest = new PaymentRequest();

            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.PaymentRequest = paymentRequest;

            String paymentType = getPaymentType(payment.getType());

            paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
            paymentRequest.TransType = paymentRequest.ParseTransType("INQUIRY");
            // Uses a fixed ECR reference instead of getECRRefNum, so the inquiry does not depend
            // on the payment's remote id.
            paymentRequest.ECRRefNum = "1";

            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                PaymentResponse paymentResponse = posLink.PaymentResponse;
                if (isApproved(paymentResponse)) {
                    payment.setResponseCode("0");
                    payment.setBalance(Long.parseLong(paymentResponse.RemainingBalance));
                    result = true;
                } else {
                    payment.setResponseCode(!paymentResponse.ResultCode.equals("0") ? paymentResponse.ResultCode : "1");
                    payment.setResponseMsg(getReponseMessage(paymentResponse));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + ptr.Code);
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + ptr.Code);
                    Log.p("Transaction Error! " + ptr.Msg);
                }
                payment.setResponseCode(!String.valueOf(ptr.Code).equals("0") ? String.valueOf(ptr.Code) : "1");
                payment.setResponseMsg(ptr.Msg);
            }
        } else {
            payment.setResponseMsg(r.getMessage());
        }

        return result;
    }

    @Override
    public boolean transferBalance(Store store, Terminal terminal, Payment payment) throws Exception {
        Status r = checkSAFMode(online ? "3" : "1");
        boolean result = false;
        if (r.isSuccess() == true) {
            PaymentRequest paymentRequest = new PaymentRequest();

            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.PaymentRequest = paymentRequest;

            String paymentType = getPaymentType(payment.getType());

            paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
            paymentRequest.TransType = paymentRequest.ParseTransType("REPLACE");

            paymentRequest.ECRRefNum = getECRRefNum(payment);

            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                PaymentResponse paymentResponse = posLink.PaymentResponse;
                if (isApproved(paymentResponse)) {
                    payment.setResponseCode("0");
                    payment.setBalance(Long.parseLong(paymentResponse.RemainingBalance));
                    result = true;
                } else {
                    payment.setResponseCode(!paymentResponse.ResultCode.equals("0") ? paymentResponse.ResultCode : "1");
                    payment.setResponseMsg(getReponseMessage(paymentResponse));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + ptr.Code);
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + ptr.Code);
                    Log.p("Transaction Error! " + ptr.Msg);
                }
                payment.setResponseCode(!String.valueOf(ptr.Code).equals("0") ? String.valueOf(ptr.Code) : "1");
                payment.setResponseMsg(ptr.Msg);
            }
        } else {
            payment.setResponseMsg(r.getMessage());
        }

        return result;
    }

    /**
     * Shared by sale, authorize and force. It builds a SALE, AUTH or FORCEAUTH request, optionally
     * confirms the approval against the terminal report, then copies reference, approval, masked
     * number, card type, balance, signature, name, cash back, entry mode and EMV values onto the
     * payment before applying the approved amount.
     */
    public boolean authorizeCapture(Store store, Terminal terminal, Payment payment, Contact guest, boolean sale, boolean force) throws Exception {
        Status r = checkSAFMode(online ? "3" : "1");
        boolean result = false;
        if (r.isSuccess() == true) {
            // Tip prompting is never requested for gift payments.
            boolean prompt = Boolean.parseBoolean(paymentTerminal.getParam("PROMPT_FOR_TIP")) && payment.getType() != Payment.PAYMENT_GIFT;
            boolean retail = Boolean.parseBoolean(paymentTerminal.getParam("RETAIL"));
            PaymentRequest paymentRequest = new PaymentRequest();

            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
            setLogLevel();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.PaymentRequest = paymentRequest;

            String paymentType = getPaymentType(payment.getType());

            paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
            // force takes priority over sale, so force() passing both true sends FORCEAUTH.
            paymentRequest.TransType = paymentRequest.ParseTransType(force ? "FORCEAUTH" : sale ? "SALE" : "AUTH");
            // The requested amount includes surcharge and change. Example: subtotal 1000,
            // surcharge 30 and change 0 send 1030; the tip travels separately in TipAmt.
            paymentRequest.Amount = Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange());

            if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                if (payment.getValue("TAX") != null) {
                    paymentRequest.TaxAmt = payment.getValue("TAX");
                }
            }

            // A tip is sent only for SALE and FORCEAUTH outside retail mode; a plain AUTH never
            // carries one.
            if (retail == false && (force || sale)) {
                paymentRequest.TipAmt = Long.toString(payment.getTip() + payment.getGratuity());
            }

            paymentRequest.ECRRefNum = getECRRefNum(payment);

            // ExtData always starts as a string here, possibly empty, so the += appends below
            // never meet a null.
            paymentRequest.ExtData = prompt && retail == false && (force || sale) ? "<TipRequest>1</TipRequest>" : "";

            // With FORCE_DUPLICATES set, a Force tag is added to ExtData for the terminal.
            if (Boolean.parseBoolean(paymentTerminal.getParam("FORCE_DUPLICATES"))) {
                paymentRequest.ExtData += "<Force>T</Force>";
            }

            if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                paymentRequest.InvNum = paymentRequest.ECRRefNum;
                paymentRequest.ClerkID = Long.toString(paymentTerminal.getId());
            }

            // Signature capture is not requested for debit or gift payments.
            if (supportsSignatureCapture() && payment.getType() != Payment.PAYMENT_DEBIT && payment.getType() != Payment.PAYMENT_GIFT) {
                paymentRequest.ExtData += "<SignatureCapture>1</SignatureCapture>";
                paymentRequest.ExtData += "<GetSign>1</GetSign>";
            }

            if (paymentTerminal.isDebug()) {
                Log.p("**** PAX REQUEST (authorizeCapture): ");
                Log.p("TenderType: " + paymentRequest.TenderType + " (" + getPaymentType(payment.getType()) + ")");
                Log.p("TransType:  " + paymentRequest.TransType + " (" + (force ? "FORCEAUTH" : sale ? "SALE" : "AUTH") + ")");
                Log.p("Amount:     " + paymentRequest.Amount);
                Log.p("TaxAmt:     " + paymentRequest.TaxAmt);
                Log.p("TipAmt:     " + paymentRequest.TipAmt);
                Log.p("ECRRefNum:  " + paymentRequest.ECRRefNum);
                Log.p("ExtData:    " + paymentRequest.ExtData);
            }

            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                PaymentResponse paymentResponse = posLink.PaymentResponse;
                if (isApproved(paymentResponse)) {

                    // checkTransaction only queries the terminal when CHECK_TRANSACTIONS is set;
                    // otherwise it returns success at once.
                    Status check = checkTransaction(paymentResponse.RefNum, getECRRefNum(payment));

                    // If the confirmation fails, the payment is marked with response code 1 and
                    // the check's message even though the terminal approved it, and nothing from
                    // the response is copied.
                    if (check.isSuccess() == true) {
                        long approvedAmount = Long.parseLong(paymentResponse.ApprovedAmount);

                        if (paymentTerminal.isDebug()) {
                            Log.p("**** PAX RESPONSE (authorizeCapture): ");
                            Log.p("RefNum:            " + paymentResponse.RefNum);
                            Log.p("AuthCode:          " + paymentResponse.AuthCode);
                            Log.p("BogusAccountNum:   " + paymentResponse.BogusAccountNum);
                            Log.p("CardType:          " + paymentResponse.CardType + " (" + getCardType(paymentResponse.CardType) + ")");
                            Log.p("ApprovedAmount:    " + paymentResponse.ApprovedAmount);
                            Log.p("RemainingBalance:  " + paymentResponse.RemainingBalance);
                            Log.p("ExtData:           " + paymentResponse.ExtData);
                        }

                        payment.setResponseCode("0");
                        payment.setReferenceNumber(paymentResponse.RefNum);
                        payment.setApproval(paymentResponse.AuthCode);
                        payment.setNumber(paymentResponse.BogusAccountNum);

                        // getCardType upper-cases its argument, so the null guard is needed before
                        // the call.
                        if (paymentResponse.CardType != null) {
                            payment.setCardType(getCardType(paymentResponse.CardType));
                        }

                        if (paymentResponse.RemainingBalance != null && paymentResponse.RemainingBalance.isEmpty() == false) {
                            payment.setBalance(Long.parseLong(paymentResponse.RemainingBalance));
                        }

                        // A signature embedded in the response is converted and stored as PNG
                        // data; a conversion failure is logged and does not undo the approval.
                        if (paymentResponse.SignData != null && paymentResponse.SignData.isEmpty() == false) {
                            try {
                                payment.setCaptured(getSignature(paymentResponse.SignData));
                                payment.setMimeType("image/png");
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }

                        if (paymentResponse.ExtData != null && paymentResponse.ExtData.isEmpty() == false) {
                            XMLParser parser = new XMLParser();
                            Element root = parser.parse(new InputStreamReader(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><PAX>" + paymentResponse.ExtData + "</PAX>").getBytes("UTF-8"))));

                            String nameOnCard = XmlUtils.getValue(root, "PLNameOnCard");
                            // The tag name is read exactly as written here, and any cash-back
                            // amount is added to the payment's change.
                            String cashBackAmount = XmlUtils.getValue(root, "CashBackAmout");
                            String plEntryMode = XmlUtils.getValue(root, "PLEntryMode");
                            String signStatusNum = XmlUtils.getValue(root, "SignStatusNum");
                            String aid = XmlUtils.getValue(root, "AID");
                            String tc = XmlUtils.getValue(root, "TC");
                            String applab = XmlUtils.getValue(root, "APPLAB");

                            if (nameOnCard != null && nameOnCard.isEmpty() == false) {
                                payment.setName(nameOnCard);
                            }

                            if (cashBackAmount != null && cashBackAmount.isEmpty() == false) {
                                payment.setChange(payment.getChange() + Long.parseLong(cashBackAmount));
                            }

                            if (plEntryMode != null && plEntryMode.isEmpty() == false) {
                                payment.setCardEntryMode(getCardEntryMode(plEntryMode));
                            }

                            // When no signature data came back but SignStatusNum is one of the
                            // listed values, the signature is fetched separately through
                            // GETSIGNATURE.
                            if ((paymentResponse.SignData == null || paymentResponse.SignData.isEmpty() == true) && signStatusNum != null && (signStatusNum.equals("1") || signStatusNum.equals("5") || signStatusNum.equals("6"))) {
                                getSignature(payment);
                            }

                            if (aid != null && aid.isEmpty() == false) {
                                payment.setValue("emvAid", aid);
                            }

                            if (tc != null && tc.isEmpty() == false) {
                                payment.setValue("emvTc", tc);
                            }
                            if (applab != null && applab.isEmpty() == false) {
                                payment.setValue("emvApplab", applab);
                            }
                        }

                        // Runs last, after every field above is set, so it sees the final change,
                        // card type and balance.
                        Payment.applyApprovedAmount(store, payment, approvedAmount);
                        result = true;
                    } else {
                        // Response code 1 marks the failed confirmation; 0 stays reserved for
                        // success.
                        payment.setResponseCode("1");
                        payment.setResponseMsg(check.getMessage());
                    }
                } else {
                    payment.setResponseCode(!paymentResponse.ResultCode.equals("0") ? paymentResponse.ResultCode : "1");
                    payment.setResponseMsg(getReponseMessage(paymentResponse));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + ptr.Code);
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + ptr.Code);
                    Log.p("Transaction Error! " + ptr.Msg);
                }

                payment.setResponseCode(!String.valueOf(ptr.Code).equals("0") ? String.valueOf(ptr.Code) : "1");
                payment.setResponseMsg(ptr.Msg);
            }
        } else {
            payment.setResponseMsg(r.getMessage());
        }

        return result;
    }

    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact guest) throws Exception {
        return authorizeCapture(store, terminal, payment, guest, true, false);
    }

    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact guest) throws Exception {
        return authorizeCapture(store, terminal, payment, guest, false, false);
    }

    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact guest) throws Exception {
        Status r = checkSAFMode(online ? "3" : "1");
        boolean result = false;
        if (r.isSuccess() == true) {
            PaymentRequest paymentRequest = new PaymentRequest();

            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
            setLogLevel();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.PaymentRequest = paymentRequest;

            String paymentType = getPaymentType(payment.getType());

            paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
            paymentRequest.TransType = paymentRequest.ParseTransType("RETURN");
            // Uses getTotal rather than subtotal plus surcharge, and no TipAmt is set for a
            // return.
            paymentRequest.Amount = Long.toString(payment.getTotal() + payment.getChange());
            paymentRequest.ECRRefNum = getECRRefNum(payment);

            // ExtData stays null when FORCE_DUPLICATES is off, hence the null check before the
            // signature tags are appended.
            if (Boolean.parseBoolean(paymentTerminal.getParam("FORCE_DUPLICATES"))) {
                paymentRequest.ExtData = "<Force>T</Force>";
            }

            if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                paymentRequest.InvNum = paymentRequest.ECRRefNum;
                paymentRequest.ClerkID = Long.toString(paymentTerminal.getId());
            }

            if (supportsSignatureCapture() && payment.getType() != Payment.PAYMENT_DEBIT && payment.getType() != Payment.PAYMENT_GIFT) {
                if (paymentRequest.ExtData == null) {
                    paymentRequest.ExtData = "";
                }
                paymentRequest.ExtData += "<SignatureCapture>1</SignatureCapture>";
                paymentRequest.ExtData += "<GetSign>1</GetSign>";
            }

            if (paymentTerminal.isDebug()) {
                Log.p("**** PAX REQUEST (refund): ");
                Log.p("TenderType: " + paymentRequest.TenderType + " (" + getPaymentType(payment.getType()) + ")");
                Log.p("TransType:  " + paymentRequest.TransType);
                Log.p("Amount:     " + paymentRequest.Amount);
                Log.p("TipAmt:     " + paymentRequest.TipAmt);
                Log.p("ECRRefNum:  " + paymentRequest.ECRRefNum);
                Log.p("ExtData:    " + paymentRequest.ExtData);
            }

            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                PaymentResponse paymentResponse = posLink.PaymentResponse;

                if (isApproved(paymentResponse)) {
                    Status check = checkTransaction(paymentResponse.RefNum, getECRRefNum(payment));

                    if (check.isSuccess() == true) {
                        long approvedAmount = Long.parseLong(paymentResponse.ApprovedAmount);

                        if (paymentTerminal.isDebug()) {
                            Log.p("**** PAX RESPONSE (refund): ");
                            Log.p("RefNum:            " + paymentResponse.RefNum);
                            Log.p("AuthCode:          " + paymentResponse.AuthCode);
                            Log.p("BogusAccountNum:   " + paymentResponse.BogusAccountNum);
                            Log.p("CardType:          " + paymentResponse.CardType + " (" + getCardType(paymentResponse.CardType) + ")");
                            Log.p("ApprovedAmount:    " + paymentResponse.ApprovedAmount);
                            Log.p("RemainingBalance:  " + paymentResponse.RemainingBalance);
                            Log.p("ExtData:           " + paymentResponse.ExtData);
                        }

                        payment.setResponseCode("0");
                        payment.setReferenceNumber(paymentResponse.RefNum);
                        payment.setApproval(paymentResponse.AuthCode);
                        payment.setNumber(paymentResponse.BogusAccountNum);

                        if (paymentResponse.CardType != null) {
                            payment.setCardType(getCardType(paymentResponse.CardType));
                        }

                        if (paymentResponse.RemainingBalance != null && paymentResponse.RemainingBalance.isEmpty() == false) {
                            payment.setBalance(Long.parseLong(paymentResponse.RemainingBalance));
                        }

                        if (paymentResponse.SignData != null && paymentResponse.SignData.isEmpty() == false) {
                            try {
                                payment.setCaptured(getSignature(paymentResponse.SignData));
                                payment.setMimeType("image/png");
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }

                        if (paymentResponse.ExtData != null && paymentResponse.ExtData.isEmpty() == false) {
                            XMLParser parser = new XMLParser();
                            Element root = parser.parse(new InputStreamReader(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><PAX>" + paymentResponse.ExtData + "</PAX>").getBytes("UTF-8"))));

                            String nameOnCard = XmlUtils.getValue(root, "PLNameOnCard");
                            String cashBackAmount = XmlUtils.getValue(root, "CashBackAmout");
                            String plEntryMode = XmlUtils.getValue(root, "PLEntryMode");
                            String signStatusNum = XmlUtils.getValue(root, "SignStatusNum");

                            if (nameOnCard != null && nameOnCard.isEmpty() == false) {
                                payment.setName(nameOnCard);
                            }

                            if (cashBackAmount != null && cashBackAmount.isEmpty() == false) {
                                payment.setChange(payment.getChange() + Long.parseLong(cashBackAmount));
                            }

                            if (plEntryMode != null && plEntryMode.isEmpty() == false) {
                                payment.setCardEntryMode(getCardEntryMode(plEntryMode));
                            }

                            if ((paymentResponse.SignData == null || paymentResponse.SignData.isEmpty() == true) && signStatusNum != null && (signStatusNum.equals("1") || signStatusNum.equals("5") || signStatusNum.equals("6"))) {
                                getSignature(payment);
                            }
                        }

                        Payment.applyApprovedAmount(store, payment, approvedAmount);
                        result = true;
                    } else {
                        payment.setResponseCode("1");
                        payment.setResponseMsg(check.getMessage());
                    }
                } else {

                    payment.setResponseCode(!paymentResponse.ResultCode.equals("0") ? paymentResponse.ResultCode : "1");
                    payment.setResponseMsg(getReponseMessage(paymentResponse));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + ptr.Code);
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + ptr.Code);
                    Log.p("Transaction Error! " + ptr.Msg);
                }

                payment.setResponseCode(!String.valueOf(ptr.Code).equals("0") ? String.valueOf(ptr.Code) : "1");
                payment.setResponseMsg(ptr.Msg);
            }
        } else {
            payment.setResponseMsg(r.getMessage());
        }

        return result;
    }

    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact guest) throws Exception {
        return authorizeCapture(store, terminal, payment, guest, true, true);
    }

    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact customer) throws Exception {
        Status r = checkSAFMode(online ? "3" : "1");
        boolean result = false;
        if (r.isSuccess() == true) {
            // getRecord throws on a transport failure, so a lost connection ends the call with an
            // exception rather than a response code.
            ReportResponse record = getRecord(payment.getReferenceNumber(), getECRRefNum(payment));
            if (record != null) {
                PaymentRequest paymentRequest = new PaymentRequest();

                PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
                setLogLevel();
                posLink.SetCommSetting(getCommSettings(paymentTerminal));
                posLink.appDataFolder = path;
                posLink.PaymentRequest = paymentRequest;

                String paymentType = getPaymentType(payment.getType());

                paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
                paymentRequest.TransType = paymentRequest.ParseTransType("VOID");
                // OrigRefNum identifies the transaction being voided, while ECRRefNum repeats the
                // payment's own reference.
                paymentRequest.OrigRefNum = payment.getReferenceNumber();
                paymentRequest.ECRRefNum = getECRRefNum(payment);

                if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                    paymentRequest.InvNum = paymentRequest.ECRRefNum;
                }

                if (paymentTerminal.isDebug()) {
                    Log.p("**** PAX REQUEST (cancel): ");
                    Log.p("TenderType: " + paymentRequest.TenderType + " (" + getPaymentType(payment.getType()) + ")");
                    Log.p("TransType:  " + paymentRequest.TransType);
                    Log.p("OrigRefNum: " + paymentRequest.OrigRefNum);
                    Log.p("ECRRefNum:  " + paymentRequest.ECRRefNum);
                }

                ProcessTransResult ptr = posLink.ProcessTrans();
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    PaymentResponse paymentResponse = posLink.PaymentResponse;
                    if (isApproved(paymentResponse)) {
                        long approvedAmount = Long.parseLong(paymentResponse.ApprovedAmount);

                        if (paymentTerminal.isDebug()) {
                            Log.p("**** PAX RESPONSE (cancel): ");
                            Log.p("RefNum:            " + paymentResponse.RefNum);
                            Log.p("AuthCode:          " + paymentResponse.AuthCode);
                            Log.p("BogusAccountNum:   " + paymentResponse.BogusAccountNum);
                            Log.p("CardType:          " + paymentResponse.CardType + " (" + getCardType(paymentResponse.CardType) + ")");
                            Log.p("ApprovedAmount:    " + paymentResponse.ApprovedAmount);
                            Log.p("RemainingBalance:  " + paymentResponse.RemainingBalance);
                            Log.p("ExtData:           " + paymentResponse.ExtData);
                        }

                        payment.setResponseCode("0");
                        // The payment's reference number is replaced by the void's RefNum, so
                        // later lookups find the void record rather than the original sale.
                        payment.setReferenceNumber(paymentResponse.RefNum);

                        if (paymentResponse.AuthCode != null && paymentResponse.AuthCode.isEmpty() == false) {
                            payment.setApproval(paymentResponse.AuthCode);
                        }

                        Payment.applyApprovedAmount(store, payment, approvedAmount);
                        result = true;
                    } else {
                        payment.setResponseCode(!paymentResponse.ResultCode.equals("0") ? paymentResponse.ResultCode : "1");
                        payment.setResponseMsg(getReponseMessage(paymentResponse));
                    }
                } else {
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                        Log.p("Transaction TimeOut! " + ptr.Code);
                        Log.p("Transaction TimeOut! " + ptr.Msg);
                    } else {
                        Log.p("Transaction Error! " + ptr.Code);
                        Log.p("Transaction Error! " + ptr.Msg);
                    }

                    payment.setResponseCode(!String.valueOf(ptr.Code).equals("0") ? String.valueOf(ptr.Code) : "1");
                    payment.setResponseMsg(ptr.Msg);
                }

                // A failed or lost VOID response is double-checked: any record for this ECR
                // reference whose PaymentType starts with VOID is taken as proof the void went
                // through, and the payment is marked approved.
                if (result == false) {
                    record = getRecord(getECRRefNum(payment), "VOID", true);
                    if (record != null) {
                        result = true;
                        payment.setResponseCode("0");
                        payment.setResponseMsg("");
                    }
                }
            } else {
                // NOT FOUND covers both a missing record and a record whose ECR reference differs
                // from the payment's.
                payment.setResponseCode("1");
                payment.setResponseMsg("NOT FOUND");
            }
        } else {
            payment.setResponseMsg(r.getMessage());
        }

        return result;
    }

    /**
     * Voids by raw values, as closeBatch does for records it repairs. paymentType is the
     * terminal's EDC type text rather than a Payment type, so it is parsed directly without
     * getPaymentType.
     */
    public Status cancel(String paymentType, String referenceNumber, String invoiceNumber) throws Exception {
        Status result = new Status();

        PaymentRequest paymentRequest = new PaymentRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        setLogLevel();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.PaymentRequest = paymentRequest;

        paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
        paymentRequest.TransType = paymentRequest.ParseTransType("VOID");
        paymentRequest.OrigRefNum = referenceNumber;
        paymentRequest.ECRRefNum = invoiceNumber;

        if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
            paymentRequest.InvNum = paymentRequest.ECRRefNum;
        }

        if (paymentTerminal.isDebug()) {
            Log.p("**** PAX REQUEST (cancel(String tenderType, String refNum, String ECRRefNum)): ");
            Log.p("TenderType: " + paymentRequest.TenderType);
            Log.p("TransType:  " + paymentRequest.TransType);
            Log.p("OrigRefNum: " + paymentRequest.OrigRefNum);
            Log.p("ECRRefNum:  " + paymentRequest.ECRRefNum);
        }

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            PaymentResponse paymentResponse = posLink.PaymentResponse;

            if (paymentTerminal.isDebug()) {
                Log.p("**** PAX RESPONSE (cancel(String tenderType, String refNum, String ECRRefNum)): ");
                Log.p("RefNum:            " + paymentResponse.RefNum);
                Log.p("AuthCode:          " + paymentResponse.AuthCode);
                Log.p("BogusAccountNum:   " + paymentResponse.BogusAccountNum);
                Log.p("CardType:          " + paymentResponse.CardType + " (" + getCardType(paymentResponse.CardType) + ")");
                Log.p("ApprovedAmount:    " + paymentResponse.ApprovedAmount);
                Log.p("RemainingBalance:  " + paymentResponse.RemainingBalance);
                Log.p("ExtData:           " + paymentResponse.ExtData);
            }

            if (!isApproved(paymentResponse)) {
                result.setError(true);
                result.setMessage(getReponseMessage(paymentResponse));
            }

        } else {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p("Transaction TimeOut! " + ptr.Code);
                Log.p("Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p("Transaction Error! " + ptr.Code);
                Log.p("Transaction Error! " + ptr.Msg);
            }

            result.setError(true);
            result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");

        }

        // As in the Payment-based cancel, an existing record whose PaymentType starts with VOID
        // for this ECR reference turns an error into success and clears the message.
        if (result.isError() == true) {
            ReportResponse record = getRecord(invoiceNumber, "VOID", true);
            if (record != null) {
                result.setError(false);
                result.setMessage(null);
            }
        }

        return result;
    }

    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact guest, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        boolean result = false;
        Status r = checkSAFMode(online ? "3" : "1");
        if (r.isSuccess() == true) {
            // The same existence check as cancel: a record that is missing, or whose ECR reference
            // differs, ends in NOT FOUND without sending a request.
            ReportResponse record = getRecord(payment.getReferenceNumber(), getECRRefNum(payment));
            if (record != null) {
                PaymentRequest paymentRequest = new PaymentRequest();

                PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
                setLogLevel();
                posLink.SetCommSetting(getCommSettings(paymentTerminal));
                posLink.appDataFolder = path;
                posLink.PaymentRequest = paymentRequest;

                String paymentType = getPaymentType(payment.getType());

                paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
                // PAYMENT_CREDIT_AUTH_ONLY is sent as CREDIT, just like PAYMENT_CREDIT. Only the
                // transaction type differs.
                if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4")) && Boolean.parseBoolean(payment.getValue("INCREMENTAL_AUTH"))) {
                        paymentRequest.TransType = paymentRequest.ParseTransType("INCREMENTALAUTH");
                        // Only the increase is sent. Example: subTotal 1500, surcharge 0 and
                        // change 0 on a payment whose total is 1000 send 500.
                        paymentRequest.Amount = Long.toString(subTotal + surcharge + change - payment.getTotal());
                    } else {
                        paymentRequest.TransType = paymentRequest.ParseTransType("POSTAUTH");
                        // POSTAUTH sends the full new amount; the tip goes in TipAmt outside
                        // retail mode, just as in authorizeCapture.
                        paymentRequest.Amount = Long.toString(subTotal + surcharge + change);
                        if (Boolean.parseBoolean(paymentTerminal.getParam("RETAIL")) == false) {
                            paymentRequest.TipAmt = Long.toString(tip + gratuity);
                        }
                        if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                            paymentRequest.ClerkID = Long.toString(paymentTerminal.getId());
                        }
                    }
                } else {
                    paymentRequest.TransType = paymentRequest.ParseTransType("ADJUST");
                    // ADJUST carries only the tip plus gratuity. Example: tip 150 and gratuity 50
                    // send 200, and subTotal, surcharge and change are not sent.
                    paymentRequest.Amount = Long.toString(tip + gratuity);
                }

                paymentRequest.OrigRefNum = payment.getReferenceNumber();
                paymentRequest.ECRRefNum = getECRRefNum(payment);

                if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                    paymentRequest.InvNum = paymentRequest.ECRRefNum;
                }

                if (paymentTerminal.isDebug()) {
                    Log.p("**** PAX REQUEST (adjust): ");

                    if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4")) && Boolean.parseBoolean(payment.getValue("INCREMENTAL_AUTH"))) {
                        Log.p("Inc Auth:   true");
                    }
                    Log.p("TenderType: " + paymentRequest.TenderType + " (" + getPaymentType(payment.getType()) + ")");
                    Log.p("TransType:  " + paymentRequest.TransType);
                    Log.p("Amount:     " + paymentRequest.Amount);
                    Log.p("TipAmt:     " + paymentRequest.TipAmt);
                    Log.p("OrigRefNum: " + paymentRequest.OrigRefNum);
                    Log.p("ECRRefNum:  " + paymentRequest.ECRRefNum);
                    Log.p("ExtData:    " + paymentRequest.ExtData);
                }

                ProcessTransResult ptr = posLink.ProcessTrans();
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    PaymentResponse paymentResponse = posLink.PaymentResponse;
                    if (isApproved(paymentResponse)) {
                        long approvedAmount = Long.parseLong(paymentResponse.ApprovedAmount);

                        if (paymentTerminal.isDebug()) {
                            Log.p("**** PAX RESPONSE (adjust): ");
                            Log.p("RefNum:            " + paymentResponse.RefNum);
                            Log.p("AuthCode:          " + paymentResponse.AuthCode);
                            Log.p("BogusAccountNum:   " + paymentResponse.BogusAccountNum);
                            Log.p("CardType:          " + paymentResponse.CardType + " (" + getCardType(paymentResponse.CardType) + ")");
                            Log.p("ApprovedAmount:    " + paymentResponse.ApprovedAmount);
                            Log.p("RemainingBalance:  " + paymentResponse.RemainingBalance);
                            Log.p("ExtData:           " + paymentResponse.ExtData);
                        }

                        payment.setResponseCode("0");

                        // An incremental auth keeps the payment's existing reference number; every
                        // other approved adjust adopts the RefNum in the response.
                        if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4")) == false || Boolean.parseBoolean(payment.getValue("INCREMENTAL_AUTH")) == false) {
                            payment.setReferenceNumber(paymentResponse.RefNum);
                        }

                        if (paymentResponse.AuthCode != null && paymentResponse.AuthCode.isEmpty() == false) {
                            payment.setApproval(paymentResponse.AuthCode);
                        }

                        // Local amounts are updated only after approval, so a declined adjust
                        // leaves the payment as it was.
                        payment.setSubTotal(subTotal);
                        payment.setSurcharge(surcharge);
                        payment.setChange(change);
                        payment.setGratuity(gratuity);
                        payment.setTip(tip);

                        com.selnoto.touchscreen.Payment.applyApprovedAmount(store, payment, approvedAmount);
                        result = true;
                    } else {
                        payment.setResponseCode(paymentResponse.ResultCode.equals("0") ? "1" : paymentResponse.ResultCode);
                        payment.setResponseMsg(getReponseMessage(paymentResponse));
                    }
                } else {
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                        Log.p("Transaction TimeOut! " + ptr.Code);
                        Log.p("Transaction TimeOut! " + ptr.Msg);
                    } else {
                        Log.p("Transaction Error! " + ptr.Code);
                        Log.p("Transaction Error! " + ptr.Msg);
                    }

                    payment.setResponseCode(String.valueOf(ptr.Code).equals("0") ? "1" : String.valueOf(ptr.Code));
                    payment.setResponseMsg(ptr.Msg);
                }

                // For PAYMENT_CREDIT_AUTH_ONLY, a failed or lost response is checked against the
                // report. An exact POSTAUTH record with the same ECRRefNum is then taken as the
                // approval, and its RefNum, AuthCode and amount are adopted.
                if (result == false && payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    record = getRecord(getECRRefNum(payment), "POSTAUTH", false);
                    if (record != null) {
                        payment.setResponseCode("0");
                        payment.setResponseMsg("");
                        payment.setReferenceNumber(record.RefNum);
                        payment.setApproval(record.AuthCode);
                        Payment.applyApprovedAmount(store, payment, Long.parseLong(record.ApprovedAmount));
                        result = true;
                    }
                }
            } else {
                payment.setResponseCode("1");
                payment.setResponseMsg("NOT FOUND");
            }
        } else {
            payment.setResponseMsg(r.getMessage());
        }

        return result;
    }

    /**
     * Sends an ADJUST whose amount is the full new tip, for closeBatch's tip repair. Unlike the
     * Payment-based adjust there is no existence check and no report fallback, and the returned
     * Status only reports approval or the failure text.
     */
    public Status adjust(String paymentType, String referenceNumber, String invoiceNumber, long tipAmount) throws Exception {
        Status result = new Status();

        PaymentRequest paymentRequest = new PaymentRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        setLogLevel();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.PaymentRequest = paymentRequest;

        paymentRequest.TenderType = paymentRequest.ParseTenderType(paymentType);
        paymentRequest.TransType = paymentRequest.ParseTransType("ADJUST");
        paymentRequest.Amount = Long.toString(tipAmount);
        paymentRequest.OrigRefNum = referenceNumber;
        paymentRequest.ECRRefNum = invoiceNumber;

        if (Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
            paymentRequest.InvNum = paymentRequest.ECRRefNum;
        }

        if (paymentTerminal.isDebug()) {
            Log.p("**** PAX REQUEST (adjust(String tenderType, String refNum, String ECRRefNum, long tip)): ");
            Log.p("TenderType: " + paymentRequest.TenderType);
            Log.p("TransType:  " + paymentRequest.TransType);
            Log.p("OrigRefNum: " + paymentRequest.OrigRefNum);
            Log.p("ECRRefNum:  " + paymentRequest.ECRRefNum);
            Log.p("Amount:     " + paymentRequest.Amount);
        }

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            PaymentResponse paymentResponse = posLink.PaymentResponse;
            if (isApproved(paymentResponse) == true) {
                if (paymentTerminal.isDebug()) {
                    Log.p("**** PAX RESPONSE (adjust(String tenderType, String refNum, String ECRRefNum, long tip)): ");
                    Log.p("RefNum:            " + paymentResponse.RefNum);
                    Log.p("AuthCode:          " + paymentResponse.AuthCode);
                    Log.p("BogusAccountNum:   " + paymentResponse.BogusAccountNum);
                    Log.p("CardType:          " + paymentResponse.CardType + " (" + getCardType(paymentResponse.CardType) + ")");
                    Log.p("ApprovedAmount:    " + paymentResponse.ApprovedAmount);
                    Log.p("RemainingBalance:  " + paymentResponse.RemainingBalance);
                    Log.p("ExtData:           " + paymentResponse.ExtData);
                }
            } else {
                result.setError(true);
                result.setMessage(getReponseMessage(paymentResponse));
            }
        } else {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p("Transaction TimeOut! " + ptr.Code);
                Log.p("Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p("Transaction Error! " + ptr.Code);
                Log.p("Transaction Error! " + ptr.Msg);
            }

            result.setError(true);
            result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        return result;
    }

    @Override
    public boolean reset(Store store, Terminal terminal) throws Exception {
        boolean result = false;

        ManageRequest manageRequest = new ManageRequest();
        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());

        manageRequest.TransType = manageRequest.ParseTransType("REBOOT");
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            result = true;
        }

        return result;
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
     @Override
    public boolean displayBitmap(Store store, Terminal terminal, String description, byte[] bitmap) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }
    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception {
    throw new RuntimeException("Not supported yet.");
    }

    /**
     * Writes bitmap as the only entry, named after imageName, into a zip at path plus imageName
     * plus .zip, which uploadBitmap then hands to the terminal.
     */
    private void zipBitmap(byte[] bitmap, String imageName) {
        try (OutputStream os = FileSystemStorage.getInstance().openOutputStream(path + imageName + ".zip");
                ZipOutputStream zos = new ZipOutputStream(os);) {

            ZipEntry ze = new ZipEntry(imageName + ".r");
            zos.putNextEntry(ze);
            zos.write(bitmap);
            zos.finish();
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Zips the image and sends UPDATERESOURCE with the zip's path and the given title. The
     * returned Status reflects only transport success; the manage response's result code is not
     * checked.
     */
    public Status uploadBitmap(byte[] bitmap, String title, String imageName) throws Exception {
        Status result = new Status();
        ManageRequest manageRequest = new ManageRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        zipBitmap(bitmap, imageName);
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;

        manageRequest.TransType = manageRequest.ParseTransType("UPDATERESOURCE");
        manageRequest.Title = title;
        manageRequest.FilePath = path + imageName + ".zip";

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
        } else {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }

            result.setError(true);
            result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        return result;
    }

    /**
     * Sends DELETEIMAGE for imageName; as with uploadBitmap, only a transport failure becomes an
     * error.
     */
    public Status removeBitmap(String imageName) throws Exception {
        Status result = new Status();
        ManageRequest manageRequest = new ManageRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;

        manageRequest.TransType = manageRequest.ParseTransType("DELETEIMAGE");
        manageRequest.ImageName = imageName;

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
        } else {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }

            result.setError(true);
            result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        return result;
    }

    /**
     * With a null bitmap, removes the three ad images and uploads the bundled logo as the first
     * one. Otherwise it resets the display, uploads the bitmap under the third ad name, shows it
     * with SHOWMESSAGE, then deletes it. The return is the last recorded step's success.
     */
    public boolean displayBitmap(String title, byte[] bitmap) throws Exception {
        Status result;

        if (bitmap == null) {
            // The logo comes from the app's global resources and is re-encoded without alpha
            // before zipping.
            byte[] defaultLogo = EncodedImage.createFromImage(Resources.getGlobalResources().getImage("logo_480_272.bmp"), false).getImageData();
            // removeBitmap results are ignored, so deleting an image that does not exist does not
            // stop the logo upload.
            removeBitmap("mt30_ad0");
            removeBitmap("mt30_ad1");
            removeBitmap("mt30_ad2");
            result = uploadBitmap(defaultLogo, title, "mt30_ad0");
        } else {
            // Each step runs only if the previous one succeeded, so a failed reset skips the
            // upload and the show.
            result = displayReset();
            if (result.isSuccess()) {
                result = uploadBitmap(bitmap, title, "mt30_ad2");
                if (result.isSuccess()) {
                    ManageRequest manageRequest = new ManageRequest();

                    PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
                    posLink.SetCommSetting(getCommSettings(paymentTerminal));
                    posLink.appDataFolder = path;
                    posLink.ManageRequest = manageRequest;

                    manageRequest.TransType = manageRequest.ParseTransType("SHOWMESSAGE");
                    manageRequest.Title = title;
                    manageRequest.ImageName = "mt30_ad2";

                    ProcessTransResult ptr = posLink.ProcessTrans();
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    } else {
                        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                        } else {
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
                        }

                        result.setError(true);
                        result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
                    }

                    // Runs whether or not SHOWMESSAGE succeeded, and its result is ignored, so the
                    // returned value reflects the show step.
                    removeBitmap("mt30_ad2");
                }
            }
        }

        return result.isSuccess();
    }

    /**
     * Sends a RESET manage request; only a transport failure makes the Status an error.
     * removeLineItems also uses this.
     */
    public Status displayReset() {
        Status result = new Status();

        ManageRequest manageRequest = new ManageRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;

        manageRequest.TransType = manageRequest.ParseTransType("RESET");

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
        } else {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }

            result.setError(true);
            result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        return result;
    }

    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Status readMifareClassic(int timeout) throws Exception {
        Status result = new Status();

        com.pax.poslink.peripheries.tech.MifareClassic.RemoteParam remoteParam = new com.pax.poslink.peripheries.tech.MifareClassic.RemoteParam();
        remoteParam.setCommSetting(getCommSettings(paymentTerminal));
        remoteParam.setPassword("FFFFFFFFFFFF");
        remoteParam.setTimeout(timeout);
        remoteParam.setPasswordType(0);

        MifareClassic mifare = MifareClassic.get(AndroidNativeUtil.getContext(), remoteParam);
        try {
            // Only PiccException is caught and turned into an error Status; other exceptions leave
            // this method.
            byte[] blockData = mifare.readBlock(4);
            String rfid = ByteUtils.decodeHex(bcdToStr(blockData));
            result.setMessage(rfid);

            Log.p("readMifareClassic: " + result.getMessage());
        } catch (PiccException ex) {
            Log.e(ex);

            result.setError(true);
            result.setMessage(ex.getMessage());
            result.setException(ex);
        }

        return result;
    }

    @Override
    public Status startReadMifareClassic() throws Exception {
        Status status = new Status();

        boolean start = false;

        // The check and the set happen inside one synchronized block, so two concurrent callers
        // cannot both start a poll.
        synchronized (lock) {
            if (readMifareClassicRunning == false) {
                start = true;
                readMifareClassicRunning = true;
            }
        }

        if (start) {
            // The task runs on the static EasyThread, so it may wait behind polls started by other
            // clients.
            easyThread.run(() -> {
                try {
                    PiccManager instance = PiccManager.getInstance(AndroidNativeUtil.getContext());

                    instance.open();
                    // The running flag is checked at the top of each pass, so
                    // stopReadMifareClassic takes effect at the next pass, which comes about every
                    // 300 ms while no card is present.
                    while (true) {
                        synchronized (lock) {
                            if (readMifareClassicRunning == false) {
                                break;
                            }
                        }

                        // With no card, the loop sleeps 300 ms and polls again; if the sleep is
                        // interrupted, the interrupt flag is restored and the loop falls through
                        // to the break.
                        CardInfo info = instance.detect(PiccManager.DetectMode.ONLY_M);
                        if (info == null) {
                            try {
                                Thread.sleep(300);
                                continue;
                            } catch (Exception ex) {
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            // A detected card without the tech the code tests for is skipped and
                            // polled again at once, without the 300 ms pause.
                            if (info.hasTech(8) == false) {
                                continue;
                            }

                            MifareClassic mifare = MifareClassic.get(info);

                            // The card's value is published as an RFID UI event only when
                            // authentication succeeds; either way the loop then ends.
                            if (authenticate(mifare)) {
                                byte[] blockData = mifare.readBlock(4);
                                String rfid = ByteUtils.decodeHex(bcdToStr(blockData));
                                FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new RFID(rfid)));
                            }
                        }

                        // reading stops after a Mifare card was detected or the wait was interrupted
                        break;
                    }
                    // Reached only when the loop ends normally; a PiccException skips it and goes
                    // straight to the catch.
                    instance.close();
                } catch (PiccException ex) {
                    Log.e(ex);
                } finally {
                    // Always clears the flag, even after an exception, so a later
                    // startReadMifareClassic can start again.
                    synchronized (lock) {
                        readMifareClassicRunning = false;
                    }
                }
            });
        } else {
            status.setMessage("readMifareClassic already started");
        }

        return status;
    }

    @Override
    public Status stopReadMifareClassic() throws Exception {
        Status status = new Status();

        synchronized (lock) {
            if (readMifareClassicRunning == true) {
                readMifareClassicRunning = false;
            } else {
                status.setMessage("readMifareClassic not started");
            }
        }

        return status;
    }

    /**
     * Authenticates the sector that holds block 4 with key A built from the fixed hex key string;
     * returns false for a null card or a refused key.
     */
    private boolean authenticate(MifareClassic mifare) {
        boolean result = false;

        if (mifare != null) {
            boolean isAuth = mifare.authenticateSectorWithKeyA(mifare.blockToSector(4), hexStrToByteArray("FFFFFFFFFFFF"));
            if (isAuth == true) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Maps the terminal's card brand text, matched case-insensitively, to the app's numeric card
     * type; any unlisted brand gets the same value as the explicit catch-all brands.
     */
    private int getCardType(String cardType) {
        int result;

        if (cardType.toUpperCase().equals("VISA")) {
            result = 3;
        } else if (cardType.toUpperCase().equals("MASTERCARD")) {
            result = 4;
        } else if (cardType.toUpperCase().equals("AMEX")) {
            result = 2;
        } else if (cardType.toUpperCase().equals("DISCOVER")) {
            result = 5;
        } else if (cardType.toUpperCase().equals("DINERCLUB")) {
            result = 6;
        } else if (cardType.toUpperCase().equals("JCB")) {
            result = 8;
        } else if (cardType.toUpperCase().equals("ENROUTE") || cardType.toUpperCase().equals("REVOLUTIONCARD") || cardType.toUpperCase().equals("OTHER")) {
            result = 1;
        } else {
            result = 1;
        }

        return result;
    }

    /**
     * Maps the terminal's entry-mode code to the app's numeric entry mode; unlisted codes get the
     * same value as 0.
     */
    private int getCardEntryMode(String cardEntryMode) {
        int result;

        if (cardEntryMode.equals("0")) {
            result = 1;
        } else if (cardEntryMode.equals("1") || cardEntryMode.equals("3")) {
            result = 0;
        } else if (cardEntryMode.equals("2")) {
            result = 3;
        } else if (cardEntryMode.equals("4")) {
            result = 2;
        } else if (cardEntryMode.equals("5")) {
            result = 5;
        } else {
            result = 1;
        }

        return result;
    }

    /**
     * Reads the signature file the terminal produced, joining its lines without separators,
     * deletes the file, then passes the text to getSignature.
     */
    private byte[] convertSigToPic(String fileName) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        String encoded = "";
        File file = new File(fileName);
        InputStream is = null;
        BufferedReader reader = null;

        try {
            is = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();

            while (line != null) {
                encoded += line;
                line = reader.readLine();

            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (is != null) {
                is.close();
            }
            // Runs in finally, so the signature file is removed even when reading it failed.
            file.delete();
        }

        // On a read failure the text may be partial or empty, and it is still passed on.
        return getSignature(encoded);
    }

    /**
     * The ECR reference is the last 16 characters of the payment's remote id; an id shorter than
     * 16 characters makes substring throw.
     */
    private String getECRRefNum(Payment payment) {
        return payment.getRemoteId().substring(payment.getRemoteId().length() - 16);
    }

    /**
     * Fetches the last signature through GETSIGNATURE and stores it on the payment as PNG. All
     * exceptions are logged and swallowed, so a missing signature never fails the transaction that
     * asked for it.
     */
    private void getSignature(Payment payment) {
        try {
            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
            ManageRequest manageRequest = new ManageRequest();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.ManageRequest = manageRequest;

            manageRequest.TransType = manageRequest.ParseTransType("GETSIGNATURE");

            boolean retry = true;
            int retryCount = 0;
            // Up to four attempts, retrying only transport failures; the first OK response ends
            // the loop even when its result code is not 000000.
            while (retry && retryCount++ < 4) {
                ProcessTransResult ptr = posLink.ProcessTrans();
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    retry = false;

                    ManageResponse manageResponse = posLink.ManageResponse;
                    if (manageResponse.ResultCode.equals("000000")) {
                        payment.setCaptured(convertSigToPic(manageResponse.SigFileName));
                        payment.setMimeType("image/png");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Uses the CHECK_TRANSACTIONS parameter to decide whether to query at all.
     */
    public Status checkTransaction(String referenceNumber, String invoiceNumber) throws Exception {
        return checkTransaction(referenceNumber, invoiceNumber, false);
    }

    /**
     * Confirms that the terminal's detail report holds a record with both the given RefNum and ECR
     * reference. With force false and CHECK_TRANSACTIONS not true, it returns success without
     * querying.
     */
    public Status checkTransaction(String referenceNumber, String ecrRefNum, boolean force) throws Exception {

        Status result = new Status();
        if (force || Boolean.parseBoolean(paymentTerminal.getParam("CHECK_TRANSACTIONS"))) {

            ReportRequest reportRequest = new ReportRequest();

            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());

            // Starts as an error, so only an exact match below clears it, and every other outcome
            // leaves an error Status.
            result.setError(true);
            result.setMessage("Communication Error with PAX Terminal.");

            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.ReportRequest = reportRequest;

            reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
            reportRequest.EDCType = reportRequest.ParseEDCType("ALL");
            reportRequest.RefNum = referenceNumber;
            reportRequest.ECRRefNum = ecrRefNum;
            boolean retry = true;
            int retryCount = 0;

            // Up to four attempts, retrying only transport failures; a result code or a mismatch
            // ends the loop after one response.
            while (retry && retryCount++ < 4) {

                ProcessTransResult ptr = posLink.ProcessTrans();
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    retry = false;

                    ReportResponse reportResponse = posLink.ReportResponse;
                    if (reportResponse.ResultCode.equals("000000")) {
                        // Only the first record returned for the RefNum filter is compared; there
                        // is no paging as in getRecord.
                        if (reportResponse.RefNum.equals(referenceNumber) && reportResponse.ECRRefNum.equals(ecrRefNum)) {
                            result.setError(false);
                            result.setMessage("");
                        } else {
                            result.setMessage("ECRRefNum mismatch.");
                        }
                    } else {
                        result.setMessage(reportResponse.ResultTxt + " (Code: " + reportResponse.ResultCode + ")");
                    }
                } else {

                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                        Log.p("Transaction TimeOut! " + ptr.Code);
                        Log.p("Transaction TimeOut! " + ptr.Msg);
                    } else {
                        Log.p("Transaction Error! " + ptr.Code);
                        Log.p("Transaction Error! " + ptr.Msg);
                    }

                    result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");

                }
            }
        }
        return result;
    }

    /**
     * Finds any record for the ECR reference, whatever its PaymentType.
     */
    public ReportResponse getRecord(String invoiceNumber) throws Exception {
        return getRecord(invoiceNumber, null, false);
    }

    /**
     * Pages through the detail report filtered by ECR reference and returns the first record whose
     * ECR reference equals invoiceNumber and whose PaymentType passes the filter: any type when
     * transactionType is null, an exact match, or a prefix match when matchStartTransactionType is
     * true.
     */
    public ReportResponse getRecord(String invoiceNumber, String transactionType, boolean matchStartTransactionType) throws Exception {
        ReportResponse result = null;

        ReportRequest reportRequest = new ReportRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ReportRequest = reportRequest;

        reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
        reportRequest.EDCType = reportRequest.ParseEDCType("ALL");
        reportRequest.ECRRefNum = invoiceNumber;

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            ReportResponse reportResponse = posLink.ReportResponse;
            // A non-success result code, including an empty report, returns null rather than
            // throwing.
            if (reportResponse.ResultCode.equals("000000")) {
                int total = Integer.parseInt(reportResponse.TotalRecord);
                int i = 1;

                // The match check repeats the ECR reference comparison on the returned record
                // instead of relying on the request filter alone.
                if (reportResponse.ECRRefNum.equals(invoiceNumber) && (transactionType == null || (matchStartTransactionType == false && reportResponse.PaymentType.equals(transactionType)) || (matchStartTransactionType == true && reportResponse.PaymentType.startsWith(transactionType)))) {
                    result = reportResponse;
                }

                // Stops at the first match or after TotalRecord records; each fetch asks for the
                // record after the last RecordNumber, as in closeBatch.
                while ((i < total) && result == null) {

                    reportRequest.RecordNum = Integer.toString(Integer.parseInt(reportResponse.RecordNumber) + 1);

                    ptr = posLink.ProcessTrans();
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                        i++;
                        reportResponse = posLink.ReportResponse;
                        if (reportResponse.ECRRefNum.equals(invoiceNumber) && (transactionType == null || (matchStartTransactionType == false && reportResponse.PaymentType.equals(transactionType)) || (matchStartTransactionType == true && reportResponse.PaymentType.startsWith(transactionType)))) {
                            result = reportResponse;
                        }
                    } else {

                        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                        } else {
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);

                        }
                        // A transport failure part-way through throws, unlike a non-success result
                        // code, which gives null; callers such as cancel and adjust let the
                        // exception propagate.
                        throw new Exception(ptr.Msg);
                    }
                }
            }
        } else {
            // A transport failure on the first query also throws.
            throw new Exception(ptr.Msg);
        }

        return result;
    }

    /**
     * Finds a record by terminal RefNum whose ECR reference also matches, of any PaymentType.
     */
    public ReportResponse getRecord(String referenceNumber, String invoiceNumber) throws Exception {
        return getRecord(referenceNumber, invoiceNumber, null, false);
    }

    /**
     * Same paging and matching as the ECR-reference getRecord, but the report is filtered by
     * RefNum, and a record is accepted only if its ECR reference equals invoiceNumber, so the
     * right RefNum with another ECR reference yields null.
     */
    public ReportResponse getRecord(String referenceNumber, String invoiceNumber, String transactionType, boolean matchStartTransactionType) throws Exception {
        ReportResponse result = null;

        ReportRequest reportRequest = new ReportRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ReportRequest = reportRequest;

        reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
        reportRequest.EDCType = reportRequest.ParseEDCType("ALL");
        reportRequest.RefNum = referenceNumber;

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            ReportResponse reportResponse = posLink.ReportResponse;
            if (reportResponse.ResultCode.equals("000000")) {
                int total = Integer.parseInt(reportResponse.TotalRecord);
                int i = 1;

                if (reportResponse.ECRRefNum.equals(invoiceNumber) && (transactionType == null || (matchStartTransactionType == false && reportResponse.PaymentType.equals(transactionType)) || (matchStartTransactionType == true && reportResponse.PaymentType.startsWith(transactionType)))) {
                    result = reportResponse;
                }

                while ((i < total) && result == null) {

                    reportRequest.RecordNum = Integer.toString(Integer.parseInt(reportResponse.RecordNumber) + 1);
                    ptr = posLink.ProcessTrans();
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                        i++;
                        reportResponse = posLink.ReportResponse;
                        if (reportResponse.ECRRefNum.equals(invoiceNumber) && (transactionType == null || (matchStartTransactionType == false && reportResponse.PaymentType.equals(transactionType)) || (matchStartTransactionType == true && reportResponse.PaymentType.startsWith(transactionType)))) {
                            result = reportResponse;
                        }
                    } else {

                        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                        } else {
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);

                        }
                        throw new Exception(ptr.Msg);
                    }
                }
            }
        } else {
            throw new Exception(ptr.Msg);
        }

        return result;
    }

    @Override
    public ArrayList<String> logBatch(int page, int lineWidth) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> result = new ArrayList<>();
        String title = " PAX BATCH REPORT (" + paymentTerminal.getName() + ") ";
        Reports.addTitle(result, title, '-', title.length() + 2, page, lineWidth);
        result.add("");
        result.add("DATE: " + sdf.format(new Date()));
        result.add("");
        result.add(Formatter.rpad("", '-', lineWidth));
        // Narrow layouts below 56 columns use a shorter header and a 7-character amount column;
        // wider ones use a fixed header and a 10-character amount column.
        if (lineWidth < 56) {
            result.add(Formatter.rpad("REFNUM APPROVAL   TOTAL TYPE", ' ', lineWidth));
        } else {
            result.add("REFNUM APPROVAL      TOTAL TYPE                         ");
        }
        result.add(Formatter.rpad("", '-', lineWidth));

        ReportRequest reportRequest = new ReportRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        setLogLevel();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ReportRequest = reportRequest;

        reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
        reportRequest.EDCType = reportRequest.ParseEDCType("ALL");

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            ReportResponse reportResponse = posLink.ReportResponse;
            if (reportResponse.ResultCode.equals("000000")) {
                int total = Integer.parseInt(reportResponse.TotalRecord);
                int i = 1;

                logDetails(reportResponse, result, page, lineWidth);

                // Unlike getRecord, every record is read, and each one is also written to the log
                // whatever the debug flag.
                while (i < total) {
                    reportRequest.RecordNum = Integer.toString(Integer.parseInt(reportResponse.RecordNumber) + 1);

                    ptr = posLink.ProcessTrans();
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                        i++;
                        reportResponse = posLink.ReportResponse;
                        logDetails(reportResponse, result, page, lineWidth);
                    } else {
                        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                        } else {
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);

                        }

                        throw new Exception(ptr.Msg);
                    }
                }
            }
        } else {
            throw new Exception(ptr.Msg);
        }

        // The same request object is reused, so the RecordNum set while paging is still on it when
        // the SAF summary is requested.
        if (Boolean.parseBoolean(paymentTerminal.getParam("SAF"))) {
            reportRequest.TransType = reportRequest.ParseTransType("SAFSUMMARYREPORT");
            reportRequest.SAFIndicator = "2";

            ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                ReportResponse reportResponse = posLink.ReportResponse;

                if (reportResponse.ResultCode.equals("000000")) {
                    // Remembers where the SAF section begins so its heading can be inserted above
                    // the per-brand lines once the total is known.
                    int index = result.size();
                    // TotalRecord and TransTotal are reset to 0 and reused as running sums; each
                    // brand's logDetails call adds its count and amount to them.
                    reportResponse.TotalRecord = "0";
                    reportResponse.TransTotal = "0";
                    logDetails(result, reportResponse, reportResponse.AMEXCount, reportResponse.AMEXAmount, "AMEX");
                    logDetails(result, reportResponse, reportResponse.DinersCount, reportResponse.DinersAmount, "Diners");
                    logDetails(result, reportResponse, reportResponse.DiscoverCount, reportResponse.DiscoverAmount, "Discover");
                    logDetails(result, reportResponse, reportResponse.JCBCount, reportResponse.JCBAmount, "JCB");
                    logDetails(result, reportResponse, reportResponse.MasterCardCount, reportResponse.MasterCardAmount, "MC");
                    logDetails(result, reportResponse, reportResponse.VisaCount, reportResponse.VisaAmount, "Visa");

                    // The six brand lines stay in the report in every case; only the heading above
                    // them and the total line below depend on a non-zero total count. Example:
                    // AMEX 2 for 500 and Visa 3 for 1000 give a total of 5 for 1500.
                    if (Integer.parseInt(reportResponse.TotalRecord) != 0) {
                        result.add(index++, "");
                        result.add(index++, "");
                        result.add(index++, Formatter.rpad("", '-', lineWidth));
                        result.add(index++, "SAF Totals");
                        result.add(index++, Formatter.rpad("", '-', lineWidth));
                        result.add(index++, "TYPE        COUNT      TOTAL");
                        result.add(index++, Formatter.rpad("", '-', lineWidth));
                        // Appended after the brand lines, not inserted at index, so the separator
                        // and total line follow the last brand.
                        result.add(Formatter.rpad("", '-', lineWidth));
                        logDetails(result, reportResponse, reportResponse.TotalRecord, reportResponse.TransTotal, "Total");
                        result.add(Formatter.rpad("", '-', lineWidth));
                    }
                }
            }
        }

        result.add("");
        result.add("------ END OF REPORT ------");

        return result;
    }

    /**
     * Appends one padded brand, count and amount line, then adds the count and amount into
     * reportResponse's running TotalRecord and TransTotal. Both strings must parse as numbers, or
     * parsing throws out of logBatch.
     */
    private void logDetails(ArrayList<String> result, ReportResponse reportResponse, String ccount, String camount, String type) {
        int count = Integer.parseInt(ccount);
        long amount = Long.parseLong(camount);
        result.add(Formatter.rpad(type, ' ', 11) + " " + Formatter.lpad(ccount, ' ', 5) + " " + Formatter.lpad(Formatter.formatAmount(amount), ' ', 10));
        // Reads the running total back from the response, adds this brand and stores it again as
        // text.
        reportResponse.TotalRecord = Integer.valueOf(count + Integer.parseInt(reportResponse.TotalRecord)).toString();
        reportResponse.TransTotal = Long.valueOf(amount + Long.parseLong(reportResponse.TransTotal)).toString();
    }

    /**
     * Formats one detail record as reference, approval code, formatted approved amount and
     * PaymentType, with the amount column 7 or 10 wide depending on lineWidth, and logs the
     * record's fields.
     */
    private void logDetails(ReportResponse reportResponse, ArrayList<String> result, int page, int lineWidth) {

        if (lineWidth < 56) {
            result.add(Formatter.rpad(Formatter.lpad(reportResponse.RefNum, ' ', 6) + " " + Formatter.rpad(reportResponse.AuthCode, ' ', 8) + " " + Formatter.lpad(Formatter.formatAmount(Long.parseLong(reportResponse.ApprovedAmount)), ' ', 7) + " " + reportResponse.PaymentType, ' ', lineWidth));
        } else {
            result.add(Formatter.rpad(Formatter.lpad(reportResponse.RefNum, ' ', 6) + " " + Formatter.rpad(reportResponse.AuthCode, ' ', 8) + " " + Formatter.lpad(Formatter.formatAmount(Long.parseLong(reportResponse.ApprovedAmount)), ' ', 10) + " " + reportResponse.PaymentType, ' ', lineWidth));
        }

        // Logged on every call, unlike getPaymentDetails, which logs only in debug mode.
        Log.p(paymentTerminal.getName() + " PAX DETAIL: ");
        Log.p(paymentTerminal.getName() + " RefNum:          " + reportResponse.RefNum);
        Log.p(paymentTerminal.getName() + " ECRRefNum:       " + reportResponse.ECRRefNum);
        Log.p(paymentTerminal.getName() + " PaymentType:     " + reportResponse.PaymentType);
        Log.p(paymentTerminal.getName() + " OrigPaymentType: " + reportResponse.OrigPaymentType);
        Log.p(paymentTerminal.getName() + " AuthCode:        " + reportResponse.AuthCode);
        Log.p(paymentTerminal.getName() + " ApprovedAmount:  " + reportResponse.ApprovedAmount);
        Log.p(paymentTerminal.getName() + " ExtData:         " + reportResponse.ExtData);
    }

    /**
     * Shows or updates one line item on the terminal display with SHOWITEM, passing the title,
     * total and tax lines. The selected flag picks the LineItemAction value; removeLineItem sends
     * the same request with another action value.
     */
    public Status displayLineItem(String lineNumber, boolean selected, String description, String title, String totalLine, String taxLine) {
        Status result = new Status();
        ManageRequest manageRequest = new ManageRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;

        manageRequest.TransType = manageRequest.ParseTransType("SHOWITEM");
        manageRequest.TopDown = "N";
        manageRequest.ItemData = description;
        manageRequest.ItemIndex = lineNumber;
        manageRequest.LineItemAction = selected ? "1" : "0";
        manageRequest.Title = title;
        manageRequest.TotalLine = totalLine;
        manageRequest.TaxLine = taxLine;

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
        } else {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }

            result.setError(true);
            result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        return result;
    }

    /**
     * Sends the same SHOWITEM request as displayLineItem but with the removal action value; only
     * transport failures become errors.
     */
    public Status removeLineItem(String lineNumber, String description, String title, String totalLine, String taxLine) {
        Status result = new Status();
        ManageRequest manageRequest = new ManageRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;

        manageRequest.TransType = manageRequest.ParseTransType("SHOWITEM");
        manageRequest.TopDown = "N";
        manageRequest.ItemData = description;
        manageRequest.ItemIndex = lineNumber;
        manageRequest.LineItemAction = "2";
        manageRequest.Title = title;
        manageRequest.TotalLine = totalLine;
        manageRequest.TaxLine = taxLine;

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
        } else {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }

            result.setError(true);
            result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        return result;
    }

    /**
     * Clears all line items by resetting the whole display.
     */
    public Status removeLineItems() {
        return displayReset();
    }

    @Override
    public Status openDrawer() throws Exception {
        Status result = new Status();

        POSLinkCashDrawer pos = POSLinkCashDrawer.getInstance(AndroidNativeUtil.getContext());
        ProcessResult processResult = pos.open();

        result.setError(!processResult.getCode().equals("000000"));
        result.setMessage(processResult.getMessage() + " (Code: " + processResult.getCode() + ")");

        return result;
    }

    @Override
    public boolean supportsScanRear() {
        return paymentTerminal.getBooleanParam("SCAN_REAR");
    }

    @Override
    public boolean supportsScanFront() {
        return paymentTerminal.getBooleanParam("SCAN_FRONT");
    }

    @Override
    public boolean supportsScanLaser() {
        return paymentTerminal.getBooleanParam("SCAN_LASER");
    }

    @Override
    public boolean supportsMifareClassic() {
        return paymentTerminal.getBooleanParam("MIFARE_CLASSIC");
    }

    @Override
    public PaymentCardData getPaymentCardData() throws Exception {
        PaymentCardData pcd = null;

        try {
            PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
            ManageRequest manageRequest = new ManageRequest();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));
            posLink.appDataFolder = path;
            posLink.ManageRequest = manageRequest;

            manageRequest.TransType = manageRequest.ParseTransType("INPUTACCOUNT");
            manageRequest.ManualEntryFlag = "1";
            manageRequest.MagneticSwipeEntryFlag = "1";
            manageRequest.TimeOut = "600";
            manageRequest.EDCType = manageRequest.ParseEDCType("LOYALTY");

            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                ManageResponse manageResponse = posLink.ManageResponse;
                pcd = new PaymentCardData();
                pcd.setExpDate(Base64.encode(manageResponse.ExpiryDate.getBytes()));
                if (manageResponse.Track1Data != null && manageResponse.Track1Data.isEmpty() == false) {
                    // Track 1 is wrapped in percent and question-mark sentinels and track 2 in
                    // semicolon and question-mark, while track 3 is encoded as received.
                    pcd.setTrack1(Base64.encode(("%" + manageResponse.Track1Data + "?").getBytes()));
                }
                if (manageResponse.Track2Data != null && manageResponse.Track2Data.isEmpty() == false) {
                    pcd.setTrack2(Base64.encode((";" + manageResponse.Track2Data + "?").getBytes()));
                }
                if (manageResponse.Track3Data != null && manageResponse.Track3Data.isEmpty() == false) {
                    pcd.setTrack3(Base64.encode(manageResponse.Track3Data.getBytes()));
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }

        return pcd;
    }

    /**
     * With SAF on, collects the payments that have no approval code yet, uploads the terminal's
     * SAF queue if there are any, and returns them as the Status list. With SAF off, it returns a
     * fresh Status without querying.
     */
    public Status checkSAF(TreeMap<String, Payment> paymentIndex) throws Exception {
        Status result = new Status();
        if (Boolean.parseBoolean(paymentTerminal.getParam("SAF"))) {
            ArrayList<Payment> payments = new ArrayList<>();
            for (Payment payment : paymentIndex.values()) {
                // A payment without an approval code is taken as one still waiting in SAF;
                // uploadSAF fills in its approval when the upload succeeds.
                if (payment.getApproval() == null || payment.getApproval().isEmpty() == true) {
                    payments.add(payment);
                }
            }

            if (payments.isEmpty() == false) {
                Status r = uploadSAF(payments);
                if (r.isError() == true) {
                    result = r;
                }
            }

            // Set after the upload, so the list reflects the reference numbers and approvals
            // uploadSAF copied onto those same Payment objects.
            result.setStatus(new MappableList(ObjectMapper.generate(payments)));
        }
        return result;
    }

    /**
     * Uploads the terminal's SAF queue, then refreshes each given payment's RefNum and approval
     * from the detail report. A non-zero SAFFailedCount or a non-success result is an error,
     * except 100023 with NOT FOUND.
     */
    public Status uploadSAF(ArrayList<Payment> payments) throws Exception {
        Status result = new Status();

        BatchRequest batchRequest = new BatchRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        setLogLevel();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.BatchRequest = batchRequest;

        batchRequest.TransType = batchRequest.ParseTransType("SAFUPLOAD");
        batchRequest.SAFIndicator = "2";

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            BatchResponse batchResponse = posLink.BatchResponse;

            if (paymentTerminal.isDebug()) {
                Log.p(paymentTerminal.getName() + " PAX SAFUPLOAD: ");
                Log.p(paymentTerminal.getName() + " ResultCode: " + batchResponse.ResultCode);
                Log.p(paymentTerminal.getName() + " ResultTxt:  " + batchResponse.ResultTxt);
            }

            if (batchResponse.ResultCode.equals("000000")) {
                // A missing SAFFailedCount is read as zero failures.
                int VpaySAFFailedCount = batchResponse.SAFFailedCount == null ? 0 : Integer.parseInt(batchResponse.SAFFailedCount);

                if (VpaySAFFailedCount > 0) {
                    result.setError(true);
                    result.setMessage("PAX failed to upload all SAF transactions (Failed Count: " + VpaySAFFailedCount + ").");
                }

            } else if (!batchResponse.ResultCode.equals("100023") || !batchResponse.ResultTxt.equals("NOT FOUND")) {

                if (paymentTerminal.isDebug()) {
                    Log.p(paymentTerminal.getName() + " PAX SAFUPLOAD ERROR.");
                }

                result.setError(true);
                result.setMessage(batchResponse.ResultTxt);
            }

            // Runs even when the upload reported an error, so payments that did go through still
            // get their references; a transport failure in getRecord throws out of this method.
            for (Payment payment : payments) {
                ReportResponse record = getRecord(getECRRefNum(payment));
                if (record != null) {
                    payment.setReferenceNumber(record.RefNum);
                    payment.setApproval(record.AuthCode);
                }
            }

        } else {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }

            result.setError(true);
            result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        return result;
    }

    /**
     * Sends the SAF mode only when SAF is enabled and the cached mode for this terminal differs or
     * is unknown; otherwise it returns a fresh Status without a request.
     */
    public Status checkSAFMode(String mode) {
        Status result = new Status();
        if (Boolean.parseBoolean(paymentTerminal.getParam("SAF"))) {
            String lastMode = safMode.get(paymentTerminal.getId());
            if (lastMode == null || lastMode.equals(mode) == false) {
                result = setSAFMode(mode);
            }
        }
        return result;
    }

    /**
     * Sends SETSAFPARAMETERS with the given mode. Only a transport OK updates the static cache,
     * and the manage response's result code is not examined.
     */
    public Status setSAFMode(String mode) {
        Log.p("setSAFMode: " + mode);
        Status result = new Status();

        ManageRequest manageRequest = new ManageRequest();

        PosLink posLink = POSLinkCreator.createPoslink(AndroidNativeUtil.getContext());
        posLink.SetCommSetting(getCommSettings(paymentTerminal));
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;

        manageRequest.TransType = manageRequest.ParseTransType("SETSAFPARAMETERS");
        manageRequest.SAFMode = mode;

        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            // Caching only after success means a failed attempt is retried by the next
            // checkSAFMode call.
            safMode.put(paymentTerminal.getId(), mode);
        } else {
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Code);
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }

            result.setError(true);
            result.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        Log.p("setSAFMode finished");
        return result;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Affects only the mode chosen by the next checkSAFMode call; nothing is sent to the terminal
     * here.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public Status scanRear() throws Exception {
        return scan("REAR");
    }

    @Override
    public Status scanFront() throws Exception {
        return scan("FRONT");
    }

    @Override
    public Status scanLaser() throws Exception {
        return scan("LASER");
    }

    /**
     * Opens the scanner of the given type and starts it asynchronously, returning before any code
     * is read. Each read is published as a Scan UI event, and the scanner closes when it reports
     * finishing.
     */
    private Status scan(String type) throws Exception {
        Status result = new Status();
        POSLinkScanner scanner = POSLinkScanner.getPOSLinkScanner(AndroidNativeUtil.getContext(), type);
        ProcessResult processResult = scanner.open();
        if (processResult.getCode().equals("000000")) {
            // The returned Status reflects only whether the scanner opened; reads and their errors
            // arrive later through the listener.
            scanner.start(new POSLinkScanner.IScanListener() {
                @Override
                public void onRead(ScanResult status) {
                    FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new Scan(status.getContent(), status.getFormat())));
                }

                @Override
                public void onFinish() {
                    scanner.close();
                }

            });

        } else {
            result.setError(true);
            result.setMessage(processResult.getMessage() + " (Code: " + processResult.getCode() + ")");
        }
        return result;
    }

    /**
     * Joins the non-empty result text, host code, host response, host detail and message into one
     * string. Because the result text adds its own newline and each later part adds another, a
     * blank line separates the result text from the host details.
     */
    private String getReponseMessage(PaymentResponse paymentResponse) {
        StringBuilder result = new StringBuilder();

        if (paymentTerminal.isDebug()) {
            Log.p("**** PAX RESPONSE: ");
            Log.p("ResultTxt:           " + paymentResponse.ResultTxt);
            Log.p("HostCode:            " + paymentResponse.HostCode);
            Log.p("HostResponse:        " + paymentResponse.HostResponse);
            Log.p("HostDetailedMessage: " + paymentResponse.HostDetailedMessage);
            Log.p("Message:             " + paymentResponse.Message);
        }

        if (paymentResponse.ResultTxt != null && paymentResponse.ResultTxt.isEmpty() == false) {
            result.append(paymentResponse.ResultTxt);
            result.append("\n");
        }
        if (paymentResponse.HostCode != null && paymentResponse.HostCode.isEmpty() == false) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append("HostCode:            " + paymentResponse.HostCode);
        }
        if (paymentResponse.HostResponse != null && paymentResponse.HostResponse.isEmpty() == false) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append("HostResponse:        " + paymentResponse.HostResponse);
        }
        if (paymentResponse.HostDetailedMessage != null && paymentResponse.HostDetailedMessage.isEmpty() == false) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append("HostDetailedMessage: " + paymentResponse.HostDetailedMessage);
        }
        if (paymentResponse.Message != null && paymentResponse.Message.isEmpty() == false) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append("Message:             " + paymentResponse.Message);
        }

        return result.toString();
    }

    /**
     * Turns each byte into two characters taken from the table, the high nibble first, then the
     * low nibble; a three-byte input gives six characters. A null input throws
     * IllegalArgumentException.
     */
    private String bcdToStr(byte[] bytes) throws IllegalArgumentException {

        if (bytes == null) {
            throw new IllegalArgumentException("bcdToStr input arg is null");
        }

        char temp[] = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            // The mask and unsigned shift keep the high nibble in the range 0 to 15 even for
            // negative bytes, so the table index never goes out of range.
            sb.append(temp[(bytes[i] & 0xf0) >>> 4]);
            sb.append(temp[bytes[i] & 0x0f]);
        }

        return sb.toString();
    }

    /**
     * Parses two hex digits per byte; null or empty input gives an empty array, an odd trailing
     * character is ignored, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] hexStrToByteArray(String hexStr) {
        if (hexStr == null) {
            return new byte[]{};
        }

        if (hexStr.length() == 0) {
            return new byte[]{};
        }

        byte[] result = new byte[hexStr.length() / 2];

        for (int i = 0; i < result.length; i++) {
            int index = i * 2;
            result[i] = (byte) Integer.parseInt(hexStr.substring(index, index + 2), 16);
        }

        return result;
    }

    /**
     * Payment responses count as approved for three result codes, and every caller treats all
     * three alike.
     */
    private boolean isApproved(PaymentResponse paymentResponse) {
        boolean result = false;

        if (paymentResponse.ResultCode.equals("000000") || paymentResponse.ResultCode.equals("000001") || paymentResponse.ResultCode.equals("000002")) {
            result = true;
        }

        return result;
    }

    /**
     * Batch responses accept two result codes; closeBatch(boolean) uses this together with the NOT
     * FOUND exception.
     */
    private boolean isApproved(BatchResponse batchResponse) {
        boolean result = false;

        if (batchResponse.ResultCode.equals("000000") || batchResponse.ResultCode.equals("000300")) {
            result = true;
        }

        return result;
    }

    /**
     * Converts a Payment type to the tender name that ParseTenderType expects.
     */
    private String getPaymentType(int type) {
        String result;

        switch (type) {
            // PAYMENT_CREDIT and PAYMENT_CREDIT_AUTH_ONLY both map to CREDIT. Unlisted types return
            // null, which is passed straight to ParseTenderType.
            case Payment.PAYMENT_CREDIT:
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                result = "CREDIT";
                break;
            case Payment.PAYMENT_DEBIT:
                result = "DEBIT";
                break;
            case Payment.PAYMENT_GIFT:
                result = "GIFT";
                break;
            case Payment.PAYMENT_CHECK:
                result = "CHECK";
                break;
            default:
                result = null;
                break;
        }

        return result;
    }
    
    /**
     * A SAX error handler that keeps the message of the latest error or fatal error and ignores
     * warnings, so a caller can check hasError after parsing instead of catching exceptions.
     */
    public static class ErrorHandler implements org.xml.sax.ErrorHandler {

        boolean error = false;
        String msg = "";

        public void warning(SAXParseException exception) {

        }

        public void error(SAXParseException exception) {
            this.error = true;
            this.msg = exception.getMessage();
        }

        public void fatalError(SAXParseException exception) {
            this.error = true;
            this.msg = exception.getMessage();
        }

        public boolean hasError() {
            return this.error;
        }

        public String getMessage() {
            return this.msg;
        }

    }

    @Override
    public boolean supportsGetPaymentCardData() {
        return true;
    }

    @Override
    public boolean supportsLogBatch() {
        return true;
    }

    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

}
