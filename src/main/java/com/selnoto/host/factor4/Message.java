/*
 * Represents one outgoing host message as string field values keyed by the names in Fields, and
 * turns them into a UTF-8 JSON document. The inherited metaData decides which keys are visited,
 * while the switch in write decides where each non-empty value lands: in a standardHeader,
 * account, amount or search section, or at the top level for activating. Sections that end up
 * empty are left out, and keys outside the switch are silently dropped.
 */
package com.selnoto.host.factor4;

import com.codename1.io.Log;
import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class Message extends MessageAdapter {
    /**
     * Used by clone to build the copy without requiring a MetaData argument.
     */
    protected Message() {
    }
    
    public Message(final MetaData metaData) throws ProtocolException {
        this.metaData = metaData;
    }
    
    @Override
    public Object clone() {
        // The copy shares the same metaData but gets its own Hashtable of fields, so putting or
        // removing a field on the clone leaves the original unchanged; the values themselves are
        // not copied.
        Message message = new Message();
        message.metaData = this.metaData;
        message.fields = new Hashtable<String,Object>(this.fields);
        return message;
    }

    @Override
    public int write(OutputStream os) throws IOException, ProtocolException, ValidationException {
        Map<String,Object> jsonObject = new HashMap<String,Object>();
        Map<String,String> standardHeader = new HashMap<String,String>();
        Map<String,String> account = new HashMap<String,String>();
        Map<String,String> amount = new HashMap<String,String>();
        Map<String,String> search = new HashMap<String,String>();
        
        // Group the non-empty fields into the nested JSON sections
        Enumeration en = metaData.getFields();
        while (en.hasMoreElements()) {
            String key = en.nextElement().toString();
            // Values are cast to String, so any field stored as another type makes this throw
            // ClassCastException.
            String value = (String)fields.get(key);
            // Null and empty strings are skipped entirely, which is what lets a section disappear
            // when all its fields are blank.
            if (value != null && !value.isEmpty()) {
                switch (key) {
                    case Fields.TERMINAL_ID:
                    case Fields.SYSTEM_ID:
                    case Fields.CLIENT_ID:
                    case Fields.LOCATION_ID:
                        standardHeader.put(key, value);
                        break;
                        
                    case Fields.ACCOUNT_ID:
                    case Fields.ENTRY_TYPE:
                        account.put(key, value);
                        break;

                    case Fields.ACTIVATING:
                        jsonObject.put(Fields.ACTIVATING, value);
                        break;

                    case Fields.TRANSACTION_ID:
                        search.put(key, value);
                        break;
                        
                    case Fields.VALUE_CODE:
                    case Fields.ENTERED_AMOUNT:
                        amount.put(key, value);
                        break;
                }
            }
        }
        
        // Example: with terminalId T1 and accountId 123 set and everything else blank, the output
        // is {"standardHeader":{"terminalId":"T1"},"account":{"accountId":"123"}}.
        if (!standardHeader.isEmpty()) {
            jsonObject.put(Fields.STANDARD_HEADER, standardHeader);
        }
        if (!account.isEmpty()) {
            jsonObject.put(Fields.ACCOUNT, account);
        }
        if (!amount.isEmpty()) {
            jsonObject.put(Fields.AMOUNT, amount);
        }
        if (!search.isEmpty()) {
            jsonObject.put(Fields.SEARCH, search);
        }
        
        String json = ObjectMapperProvider.getDefaultMapper().writeValueAsString(jsonObject);

        try {
            // Encoding is fixed to UTF-8 regardless of the platform default, and a successful
            // write returns 0.
            os.write(json.getBytes("UTF-8"));
            return 0;
        } catch (Exception ex) {
            Log.e(ex);
            throw new IOException("Failed to write message to output stream", ex);
        }
    }         
}
