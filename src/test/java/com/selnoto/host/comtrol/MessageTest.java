package com.selnoto.host.comtrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selnoto.TestSupport;
import com.selnoto.host.ProtocolException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The Comtrol frame after STX: header, fields as id + 3-digit length + value, ETX, then the LRC
 * (XOR of everything after STX, ETX included), as the handler sends it and reads the PMS's replies.
 */
public class MessageTest {

    private static byte[] frame(Message message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int lrc = message.write(out, 0);
        out.write(3);
        out.write(lrc ^ 3);
        return out.toByteArray();
    }

    @Test
    public void folioInquiryReadsBackAndAnAlteredLrcIsRefused() throws Exception {
        TestSupport.display();
        Message message = new Message(new RequestFolioInformation());
        message.setString("H_DMM", "D01");
        message.setString("H_TRANS_ID", "42");
        message.setInt("H_SEQ_NUM", 9999);
        message.setString("174", "1");
        message.setString("175", "101");
        byte[] frame = frame(message);
        // type, DMM, "00", transaction, sequence, then 174 (length 001) and 175 (length 003), ETX
        assertEquals("37" + "D01" + "00" + "0042" + "9999" + "174" + "001" + "1" + "175" + "003" + "101" + "\u0003",
                new String(frame, 0, frame.length - 1, "ISO-8859-1"));

        Response response = new Response();
        response.read(new ByteArrayInputStream(frame));
        assertEquals("37", response.getString("H_MSG_TYPE"));
        assertEquals("0042", response.getString("H_TRANS_ID"));
        assertEquals("101", response.getString("175"));

        frame[frame.length - 1] ^= 1;
        try {
            new Response().read(new ByteArrayInputStream(frame));
            fail("LRC mismatch not seen");
        } catch (ProtocolException e) {
            assertEquals("LRC mismatch", e.getMessage());
        }
    }
}
