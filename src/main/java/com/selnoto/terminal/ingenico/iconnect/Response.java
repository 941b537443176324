/*
 * Holds a terminal reply as a table of three-character field codes mapped to values, and parses
 * that reply from a byte stream. read(InputStream) splits the stream into fields at 0x1C, 0x1B or
 * 0x11 bytes. It pulls each byte through read(InputStream, int), which runs the blocking read on a
 * shared background thread so the caller can stop waiting after a timeout. A reply holding several
 * transactions becomes a chain of nested tables under "MULTI_TRAN_NEXT", and the typed getters
 * record in wasNull whether their key was absent.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.codename1.io.Log;
import com.codename1.util.EasyThread;
import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class Response implements com.selnoto.host.Response {

    protected static final int MAX_RESPONSE_DELAY = 30000;
    protected static final int RESPONSE_DELAY = 2000;
    /**
     * One background thread and one lock serve every Response, so byte reads from all instances go
     * through the same thread and wait on the same monitor.
     */
    protected static final EasyThread easyThread = EasyThread.start("Ingenico Response");
    protected static final Object lock = new Object();

    private boolean wasNull = false;
    private final Hashtable<String, Object> fields = new Hashtable<String, Object>(20);
    /**
     * Set by the background read: the byte read (or -1 if none has arrived) and any IOException
     * the read threw.
     */
    private IOException exception = null;
    private int read = -1;

    public Response() {
    }

    public Response(Hashtable values) {
        this();
        fields.putAll(values);
    }

    public Enumeration getFields() {
        return fields.keys();
    }

    public String getString(String key) {
        Object o = fields.get(key);
        wasNull = (o == null);
        // A missing key gives the empty string here. getInt, getLong and getByte give 0 instead,
        // and they parse present values, throwing NumberFormatException on non-numeric text.
        return (o == null)?"":o.toString();
    }

    public byte getByte(String key) {
        Object o = fields.get(key);
        wasNull = o == null;
        return (o != null)?Byte.parseByte(o.toString()):0;
    }

    public long getLong(String key) {
        Object o = fields.get(key);
        wasNull = (o == null);
        return (o == null)?0L:Long.parseLong(o.toString());
    }

    public int getInt(String key) {
        Object o = fields.get(key);
        wasNull = o == null;
        return (o != null)?Integer.parseInt(o.toString()):0;
    }

    public String getString(int index) {
        // The index becomes a plain decimal key, so getString(1) looks up "1", not "001".
        Object o = fields.get(Integer.toString(index));
        wasNull = (o == null);
        return (o == null)?"":o.toString();
    }

    public byte getByte(int index) {
        Object o = fields.get(Integer.toString(index));
        wasNull = o == null;
        return (o != null)?Byte.parseByte(o.toString()):0;
    }

    public long getLong(int index) {
        Object o = fields.get(Integer.toString(index));
        wasNull = (o == null);
        return (o == null)?0L:Long.parseLong(o.toString());
    }

    public int getInt(int index) {
        Object o = fields.get(Integer.toString(index));
        wasNull = o == null;
        return (o != null)?Integer.parseInt(o.toString()):0;
    }

    public boolean wasNull() {
        return wasNull;
    }

    public void read(InputStream stream) throws ProtocolException, IOException, NAKException, EOTException {
        // Writes start in this response's own table and move to a nested table when a further
        // transaction begins.
        Hashtable fields = this.fields;
        String lastKey = null;

        int c = 0;
        boolean multiTran = false;
        boolean first = true;
        while (c != -1) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // the first byte waits without limit, later bytes time out after 100 ms
            while (true) {
                c = read(stream, first?-1:100);
                if (c == 0x1c || c == 0x1b || c == 0x11 || c == -1) {
                    break;
                }
                buffer.write(c);
                first = false;
            }
            
            String field = new String(buffer.toByteArray());
            // A three-byte field is the status header. For example, "001" stores status "00" and
            // flag "1", and flag "1" marks that more transactions follow.
            if(field.length() == 3) {
                String status = field.substring(0, 2);
                String flag = field.substring(2);
                multiTran = flag.equals("1");
                fields.put("TRANSACTION_STATUS", status);
                fields.put("MULTI_TRAN_FLAG", flag);
            } else if(field.length() > 3) {
                // the status and flag of the next transaction trail the previous field's value
                if(multiTran && field.startsWith("100") && fields.containsKey("100")) {
                    Hashtable next = new Hashtable();
                    String previous = (String)fields.get(lastKey);
                    // For a previous value "XYZ001", the trailing "001" yields status "00" and
                    // flag "1", and "XYZ" is stored back under the previous key.
                    String prevStatus = previous.substring(previous.length() - 3).substring(0, 2);
                    String prevFlag = previous.substring(previous.length() - 3).substring(2);
                    fields.put(lastKey, previous.substring(0, previous.length() - 3));
                    fields.put("MULTI_TRAN_NEXT", next);
                    multiTran = prevFlag.equals("1");
                    next.put("TRANSACTION_STATUS", prevStatus);
                    next.put("MULTI_TRAN_FLAG", prevFlag);
                    // Later fields, this "100" included, land in the nested table, whose own "100"
                    // entry lets the next repeat start a further level.
                    fields = next;
                } 
                // Longer fields split after the code, so "100ABC" stores "ABC" under "100". Fields
                // of one or two bytes are dropped.
                fields.put(field.substring(0, 3), field.substring(3));
                lastKey = field.substring(0, 3);
            }   
        }
    }
    
    public Map<String, Object> getMultiTranNext() {
        return (Map<String, Object>)fields.get("MULTI_TRAN_NEXT");
    }
    
    public int read(final InputStream stream, final int timeout) throws IOException {
        synchronized(lock) {
            // Reset so that a timeout with no byte returns -1, which also ends the field loop in
            // read(InputStream).
            read = -1;
            // Only this call's own read ends the wait: a read left over from an earlier reply
            // that ends later wakes the waiters too.
            final boolean[] done = new boolean[1];
            easyThread.run(() ->{
                try {
                    read = stream.read();
                } catch (IOException e) {
                    exception = e;
                }
                synchronized(lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            });

            try {
                long end = System.currentTimeMillis() + timeout;
                while(!done[0]) {
                    long left = end - System.currentTimeMillis();
                    if(timeout == -1) {
                        // A timeout of -1 waits until the byte arrives. wait releases the lock, so
                        // the background task can enter its synchronized block.
                        lock.wait();
                    } else if(left > 0) {
                        lock.wait(left);
                    } else {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the method then returns whatever read holds,
                // which is -1 if no byte arrived.
                Log.e(e);
            }
            if(exception != null) {
                throw exception;
            }
            return read;
        }        
    }

    @Override
    public MetaData getMetaData() {
        return null;
    }
    
}
