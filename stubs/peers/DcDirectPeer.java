// Stand-in for a Datacap dcDirect payment terminal (HTTP POST /ProcessEMVTransaction, TStream XML in, RStream XML out) on 127.0.0.1.
package peers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Approves every sale with an auth code derived from the request and keeps it in its open batch;
 * voids, adjusts and captures work on the records it approved, and a batch closes only with the
 * totals it holds.
 */
public class DcDirectPeer {
    private final HttpServer http;
    private final Map<String, Record> batch = new LinkedHashMap<>();
    private int batchNo = 1;
    private int recordNo = 0;

    static class Record {
        String tranCode;
        BigDecimal purchase;
        BigDecimal gratuity;
        boolean voided;
    }

    public DcDirectPeer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ProcessEMVTransaction", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("dcDirect peer on port " + new DcDirectPeer(Integer.parseInt(args[0])).getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
            reply = process(request);
        } catch (Exception e) {
            reply = status("Error", "INVALID REQUEST: " + e.getMessage(), 1);
        }
        byte[] bytes = ("<RStream>" + reply + "</RStream>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String process(Document request) {
        String tranCode = value(request, "TranCode");
        String sequenceNo = tag("SequenceNo", value(request, "SequenceNo"));
        BigDecimal purchase = amount(request, "Purchase");
        BigDecimal gratuity = amount(request, "Gratuity");
        Record record = batch.get(String.valueOf(value(request, "RecordNo")));
        switch (String.valueOf(tranCode)) {
            case "EMVPadReset":
            case "EMVParamDownload":
            case "GetSignature":
                return status("Success", "SUCCESS", 0) + sequenceNo;
            case "EMVSale":
            case "EMVPreAuth":
            case "EMVReturn":
            case "PreAuthByRecordNo":
                // Every sale, pre-auth and return is approved here whatever the card or amount,
                // while a real terminal and its processor can decline.
                record = new Record();
                record.tranCode = tranCode;
                record.purchase = purchase;
                record.gratuity = gratuity;
                String no = "R" + (++recordNo);
                batch.put(no, record);
                return approved(request, no, record) + sequenceNo;
            case "AdjustByRecordNo":
            case "PreAuthCaptureByRecordNo":
            case "VoidSaleByRecordNo":
            case "VoidReturnByRecordNo":
                if (record == null || record.voided) {
                    return status("Declined", "RECORD NOT FOUND", 100202) + sequenceNo;
                }
                if (tranCode.startsWith("Void")) {
                    record.voided = true;
                } else {
                    record.purchase = purchase;
                    record.gratuity = gratuity;
                }
                return approved(request, value(request, "RecordNo"), record) + sequenceNo;
            case "BatchSummary":
                return status("Success", "BATCH SUMMARY", 0) + totals() + sequenceNo;
            case "BatchClose":
                String held = totals();
                if (!held.equals(totals(value(request, "BatchNo"), value(request, "BatchItemCount"), amount(request, "NetBatchTotal")))) {
                    return status("Error", "BATCH TOTALS DO NOT MATCH", 100301) + held + sequenceNo;
                }
                batch.clear();
                batchNo++;
                return status("Success", "BATCH CLOSED", 0) + held + sequenceNo;
            default:
                return status("Error", "INVALID TRANSACTION " + tranCode, 100100) + sequenceNo;
        }
    }

    /**
     * The auth code is the last six digits of a hash of the invoice, amounts and record, so the
     * same request always gets the same code.
     */
    private String approved(Document request, String no, Record record) {
        String authCode = String.format("%06d", Math.abs((value(request, "InvoiceNo") + "/" + record.purchase + "/" + record.gratuity + "/" + no).hashCode()) % 1000000);
        // The card fields are fixed (a chip-read VISA ending 1111 for a test cardholder), while a
        // real dcDirect reply describes the card that was actually presented.
        return status("Approved", "AP", 0)
                + tag("TranCode", record.tranCode)
                + tag("AuthCode", authCode)
                + tag("RefNo", value(request, "RefNo"))
                + tag("RecordNo", no)
                + tag("AcqRefData", "K" + no)
                + tag("ProcessData", "P" + no)
                + tag("AcctNo", "XXXXXXXXXXXX1111")
                + tag("CardType", "VISA")
                + tag("EntryMethod", "CHIP")
                + tag("CardholderName", "TEST/CARD")
                + tag("Purchase", record.purchase.toPlainString())
                + tag("Authorize", record.purchase.add(record.gratuity).toPlainString());
    }

    private String totals() {
        BigDecimal net = BigDecimal.ZERO.setScale(2);
        for (Record record : batch.values()) {
            if (!record.voided) {
                BigDecimal total = record.purchase.add(record.gratuity);
                net = record.tranCode.equals("EMVReturn") ? net.subtract(total) : net.add(total);
            }
        }
        return totals(Integer.toString(batchNo), Integer.toString(batch.size()), net);
    }

    private static String totals(String batchNo, String count, BigDecimal net) {
        return tag("BatchNo", batchNo) + tag("BatchItemCount", count) + tag("NetBatchTotal", net == null ? null : net.setScale(2).toPlainString());
    }

    private static String status(String cmdStatus, String text, int code) {
        return tag("ResponseOrigin", "Processor") + tag("DSIXReturnCode", Integer.toString(code)) + tag("CmdStatus", cmdStatus) + tag("TextResponse", text);
    }

    private static String tag(String name, String value) {
        return value == null ? "" : "<" + name + ">" + value + "</" + name + ">";
    }

    private static String value(Document document, String name) {
        Node node = document.getElementsByTagName(name).item(0);
        return node == null ? null : node.getTextContent();
    }

    private static BigDecimal amount(Document document, String name) {
        String value = value(document, name);
        return value == null ? BigDecimal.ZERO.setScale(2) : new BigDecimal(value.replace(",", ""));
    }
}
