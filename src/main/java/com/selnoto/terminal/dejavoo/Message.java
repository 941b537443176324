/*
 * Turns the values set on a message into a flat XML request string. getRequestXml walks the field
 * names of the MetaData given to the constructor in their listed order. It writes each present
 * value as an element named after its field inside a request root, passing the value through
 * escapeXml. A required field with no value aborts the build with ProtocolException.
 */
package com.selnoto.terminal.dejavoo;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;

import java.util.Enumeration;

public class Message extends MessageAdapter {
    
    public Message(MetaData md) throws ProtocolException {
        super(md);
    }
    
    /**
     * Builds the request XML from the fields set on this message, in the order given by the meta data.
     * 
     * @return the request XML
     * @throws ProtocolException if a required field is missing
     */
    public String getRequestXml() throws ProtocolException {
        StringBuilder xml = new StringBuilder();
        xml.append("<request>");
        // Element order follows this enumeration, so a Settlement message yields RegisterId,
        // AuthKey, TransType, Param in that order.
        Enumeration fields = metaData.getFields();
        while(fields.hasMoreElements()) {
            String tag = fields.nextElement().toString();
            // Values are cast to String, so a value of another type fails here with
            // ClassCastException.
            String value = (String) this.fields.get(tag);
            // An unset optional field is left out rather than written as an empty element.
            if(value != null) {
                xml.append("<").append(tag).append(">");
                xml.append(escapeXml(value));
                xml.append("</").append(tag).append(">");
            } else if(metaData.isRequired(tag)) {
                throw new ProtocolException("Missing required field " + tag);
            }
        }
        xml.append("</request>");
        return xml.toString();
    }

    /**
     * Replaces the five XML special characters with entities, so A&B<C becomes A&amp;B&lt;C; tag
     * names are written unescaped.
     */
    private static String escapeXml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
