/*
 * Builds text commands for a fiscal printer and exchanges each one as a framed request over an
 * output/input stream pair passed in by the caller. Every public command method puts a fixed
 * command code in front of its arguments, wraps the result in a Request and passes it through
 * send, which writes the frame and then reads the printer's acknowledgement. Status queries
 * instead ask send to wait for a reply frame and hand the raw bytes to a Response subclass that
 * checks and decodes it. No stream is kept between calls, and each call blocks until its reply or
 * acknowledgement has been read.
 */
package com.selnoto.device.fiscal.panama;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class Printer extends com.selnoto.device.Printer {
    /**
     * Prefix characters for registerProduct, chosen by the numeric tax index: "0" gives a space
     * and "3" gives '#'. An index outside 0–3 throws ArrayIndexOutOfBoundsException, and a
     * non-numeric one throws NumberFormatException.
     */
    private static final String[] invoiceTaxValues = new String[]{" ", "!", "\"", "#"};
    private static int seqNo = 0;
    /**
     * Two-digit slot number that setCashier sends; it stays 0 unless a subclass or caller sets it,
     * so by default setCashier addresses slot 00.
     */
    protected int numberOfCashiers = 0;
    protected String connectionType;
    protected String url;

    /**
     * Only stores the connection type and address; no stream is opened here, because every command
     * takes its streams as arguments.
     */
    public Printer(String type, String url) {
        this.connectionType = type;
        this.url = url;
    }

    /**
     * XOR-folds the bytes into startLRC, the same longitudinal check that Request uses for
     * outgoing frames; for example, byte 0x37 with start 0x03 gives 0x34.
     */
    protected int checksum(byte[] bytes, int startLRC) {
        int result = startLRC;
        for (int i = 0; i < bytes.length; i++) {
            result = checksum(bytes[i], result);
        }
        return result;
    }

    protected int checksum(byte aByte, int startLRC) {
        return aByte ^ startLRC;
    }

    protected Hashtable parseResponse(byte[] byteuRsponse, char cTS1) {
        Hashtable resHT = new Hashtable();

        for (int i = 0; i < byteuRsponse.length; i++) {
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            for (; i != 28 && i < byteuRsponse.length; i++)
                cmd.write(byteuRsponse[i]);

        }
        return resHT;

    }

    /**
     * Acknowledgement-only form: it returns once an ACK arrives, throws on NAK and ignores any
     * reply frame.
     */
    private void send(OutputStream out, InputStream in, Request request) throws IOException {
        send(out, in, request, false);
    }

    /**
     * Writes the request, then consumes the leading ACK/NAK bytes. Without waitResponse the first
     * ACK ends the call and an empty array is returned; with it, ACKs are skipped until a
     * different byte arrives. Only an STX then starts the frame capture; any other byte, or the
     * end of the stream, yields an empty array, which Response's constructor cannot parse.
     */
    private byte[] send(OutputStream out, InputStream in, Request request, boolean waitResponse) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        request.write(out);
        int aByte;
        // skip ACK (6) / NAK (21) bytes preceding the response frame
        while (((aByte = in.read()) != -1) && (((aByte == 6) || (aByte == 21)))) {
            Log.p("" + aByte);
            // An ACK on its own completes a command that expects no reply frame.
            if ((aByte == 6) && !waitResponse) {
                break;
            }
            if (aByte == 21) {
                throw new IOException("NAK");
            }
        }
        
        // The STX read by the loop above is the first frame byte, so it is stored before the rest;
        // the returned array is STX, payload, ETX and the LRC byte, the layout Response checks.
        if ( waitResponse && (aByte == 2)){
            response.write(aByte);
            while (((aByte = in.read()) != -1) && (aByte != 3)) {
                Log.p("***** Read: " + aByte);
                response.write(aByte);
            }
            if ( aByte == -1 ){
                throw new IOException("No ETX found.");
            } else {
                response.write(aByte);
                // The LRC is the single byte after ETX; it is only stored here and is verified
                // later by Response.
                aByte = in.read();
                if (aByte == -1) {
                    throw new IOException("No LRC found.");
                } else {
                    response.write(aByte);
                }
            }
        }
        return response.toByteArray();
    }

    private void send(OutputStream out, InputStream in, String data) throws IOException {
        send(out, in, new Request(data));
    }

    public void clientSocialReason(OutputStream out, InputStream in, String socialReason) throws IOException {
        send(out, in, "jS" + socialReason);
    }

    public void cancel(OutputStream out, InputStream in) throws IOException {
        send(out, in, "7");
    }

    public void discountAmount(OutputStream out, InputStream in, String amount) throws IOException {
        // The two discount commands differ only in the letter: 'q' takes an amount and 'p' a
        // percentage, both followed by '-'.
        send(out, in, "q-" + amount);
    }

    public void discountPercent(OutputStream out, InputStream in, String percent) throws IOException {
        send(out, in, "p-" + percent);
    }

    public void correction(OutputStream out, InputStream in) throws IOException {
        send(out, in, "k");
    }

    public void directPayment(OutputStream out, InputStream in, String meansOfPayment) throws IOException {
        send(out, in, "1" + meansOfPayment);
    }

    public void partialPayment(OutputStream out, InputStream in, String meansOfPayment, String amount) throws IOException {
        // The means-of-payment code and the amount are joined directly, so their lengths alone
        // mark where one ends and the other begins.
        send(out, in, "2" + meansOfPayment + amount);
    }

    public void registerProduct(OutputStream out, InputStream in, String taxIndex, String quantity, String price, String description) throws IOException {
        // Fields are concatenated with no separators, so quantity and price must already have the
        // widths the printer expects; for example, taxIndex "1" puts '!' in front of the quantity.
        send(out, in, invoiceTaxValues[Integer.parseInt(taxIndex)] + quantity + price + description);
    }
    public void registerCreditNoteProduct(OutputStream out, InputStream in, String taxIndex, String quantity, String price, String description) throws IOException {
        // Unlike registerProduct, the tax index is sent as given after "d" and does not go through
        // invoiceTaxValues.
        send(out, in, "d"+ taxIndex + quantity + price + description);
    }
    public void comment(OutputStream out, InputStream in, String comment) throws IOException {
        send(out, in, "@" + comment);
    }
    public void creditNoteComment(OutputStream out, InputStream in, String comment) throws IOException {
        send(out, in, "A" + comment);
    }

    public void additionalCustomerInformation(OutputStream out, InputStream in, String cFCustomer, String cFInfo) throws IOException {
        // All customer-data commands start with 'j'; the next character (S, R or F in the methods
        // below, or whatever cFCustomer holds here) selects the field.
        send(out, in, "j" + cFCustomer + cFInfo);
    }

    public void registerClient(OutputStream out, InputStream in, String id) throws IOException {
        send(out, in, "jR" + id);
    }

    public void relatedInvoice(OutputStream out, InputStream in, String invoiceNumber) throws IOException {
        send(out, in, "jF" + invoiceNumber);
    }

    public void setCashier(OutputStream out, InputStream in, String alfaCode, String cashierName) throws IOException {
        // The cashier slot is padded to two digits: 3 gives "PC03" and 12 gives "PC12".
        send(out, in, "PC" + (numberOfCashiers < 10 ? "0" + numberOfCashiers : numberOfCashiers) + alfaCode + cashierName);
    }

    public void printZReport(OutputStream out, InputStream in) throws IOException {
        // The Z and X reports share the "I0" code and differ only in the last letter.
        send(out, in, "I0Z");
    }

    public void printXReport(OutputStream out, InputStream in) throws IOException {
        send(out, in, "I0X");
    }

    public void printNonFiscalDocument(OutputStream out, InputStream in, String doc) throws IOException {
        // Two frames in a fixed order: "00" carries the text, and "10" goes out only after the
        // first frame was acknowledged, because each send waits for an ACK.
        send(out, in, "00" + doc);
        send(out, in, "10");
    }

    public void loginCashier(OutputStream out, InputStream in, String alfaCode) throws IOException {
        send(out, in, "5" + alfaCode);
    }

    public void logoutCashier(OutputStream out, InputStream in) throws IOException {
        send(out, in, "6");
    }


    public boolean setMeansOfPayment(OutputStream out, InputStream in, List<String> meansOfPayment) throws IOException {
        for (String mop : meansOfPayment) {
            // Each entry is sent as PE plus the position indexOf finds, which is the first match,
            // so a string listed twice is sent twice with the same index. The method returns true
            // whenever no exception is thrown.
            send(out, in, "PE" + meansOfPayment.indexOf(mop) + mop);
        }
        return true;
    }

    public void setTime(OutputStream out, InputStream in, Date time) throws IOException {
        SimpleDateFormat hour = new SimpleDateFormat("HH");
        SimpleDateFormat minute = new SimpleDateFormat("mm");
        SimpleDateFormat second = new SimpleDateFormat("ss");
        // Sends HHmmss after "PF": 14:05:09 is sent as "PF140509".
        send(out, in, "PF" + hour.format(time) + minute.format(time) + second.format(time));
    }

    public void setDate(OutputStream out, InputStream in, Date date) throws IOException {
        SimpleDateFormat month = new SimpleDateFormat("MM");
        SimpleDateFormat day = new SimpleDateFormat("dd");
        SimpleDateFormat year = new SimpleDateFormat("yy");
        // Sends two digits each, in month, day, year order after "PG", so the day is not first.
        send(out, in, "PG" + month.format(date) + day.format(date) + year.format(date));
    }

    public void setHeader(OutputStream out, InputStream in, String header) throws IOException {
        send(out, in, "PH01" + header);
    }

    public void setFooter(OutputStream out, InputStream in, String footer) throws IOException {
        send(out, in, "PH91" + footer);
    }

    public void showSubtotal(OutputStream out, InputStream in) throws IOException {
        send(out, in, "3");
    }

    /**
     * Solicitud de Estado S1.
     * Solicita un estado de la impresora fiscal.
     */
    public S1StatusResponse getStatusS1(OutputStream out, InputStream in) throws IOException {
        // Waits for a reply frame; the S1StatusResponse constructor throws IOException if its STX,
        // ETX or LRC check fails.
        return new S1StatusResponse(send(out, in, new Request("S1"), true));
    }


    /**
     * Solicitar Acumuladores
     */
    public S2StatusResponse getStatusS2(OutputStream out, InputStream in) throws IOException {
        return new S2StatusResponse(send(out, in, new Request("S2"), true));
    }

    /**
     * Solicitar Acumuladores 2
     */
    public void getStatusS3(OutputStream out, InputStream in) throws IOException {
        // The reply frame is read so that it leaves the stream, but it is neither parsed nor
        // checked.
        send(out, in, new Request("S3"), true);
    }

    public StatusResponse readStatus(OutputStream out, InputStream in) throws IOException {
        // StatusRequest writes a bare ENQ byte; the reply is read and checked the same way as for
        // S1.
        return new StatusResponse(send(out, in, new StatusRequest(), true));
    }

    public void reprintInvoice(OutputStream out, InputStream in, String number) throws IOException {
        // The same padded number is sent twice in a row after the two-letter code; lpad is called
        // with '0' and a width of 7.
        String docNum = Formatter.lpad(number, '0', 7);
        send(out, in, "RF" + docNum + docNum);
    }

    public void reprintCreditNote(OutputStream out, InputStream in, String number) throws IOException {
        String docNum = Formatter.lpad(number, '0', 7);
        send(out, in, "RC" + docNum + docNum);
    }

    public void reprintZReport(OutputStream out, InputStream in, String number) throws IOException {
        String docNum = Formatter.lpad(number, '0', 7);
        send(out, in, "RZ" + docNum + docNum);
    }
}
