/*
 * Builds the request URL for one stored-value call by adding an endpoint name and a query string
 * to a base address. Values sit in the inherited fields table. The MetaData passed in picks the
 * endpoint and sets the order and requiredness of parameters, so getURL needs it set.
 */
package com.selnoto.host.valutec;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;

import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends MessageAdapter {

	protected Message() {
	}
	
	public Message(MetaData metaData) throws ProtocolException {
		super();
		this.metaData = metaData;
	}

	@Override
	public Object clone() {
		Message Message = new Message();
		Message.metaData = this.metaData;
		// The copy gets its own table, so puts on it leave this message unchanged, while metaData
		// stays shared between the two.
		Message.fields = new Hashtable(fields);
		return Message;
	}

	public String getURL(String url) throws ProtocolException {
		StringBuilder s = new StringBuilder(url);
		if(metaData instanceof ReportingRequest) {
			s.append("Reporting_ByTID");
		} else {
			s.append("Transaction_Generic");
		}
		s.append("?");
		// count puts '&' only between pairs: ClientKey then TerminalID gives
		// ClientKey=a&TerminalID=b.
		int count = 0;
		Enumeration e = metaData.getFields();
		while (e.hasMoreElements()) {
			String field = e.nextElement().toString();
			Object value = fields.get(field);
			if(value != null) {
				if(count > 0) {
					s.append("&");
				}
				s.append(field).append("=").append((String) getValue(field));
				count++;
			} else {
				if(metaData.isRequired(field)) {
					throw new ProtocolException("Missing required field " + field);
				} 
			}
		}
		return s.toString();
	}	
	
}
