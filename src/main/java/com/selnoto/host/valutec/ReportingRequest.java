/*
 * Describes the reporting call for Message.getURL, which picks the Reporting_ByTID endpoint for
 * this type. It lists six parameters in write order, and each is required because isRequired only
 * tests membership of the list, so a URL is built only when all six are set.
 */
package com.selnoto.host.valutec;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ReportingRequest implements MetaData {
	
	private static Vector order = new Vector();
	
	static {
		order.addElement(Fields.CLIENT_KEY);
		order.addElement(Fields.TERMINAL_ID);
		order.addElement(Fields.START_DATE);
		order.addElement(Fields.END_DATE);
		order.addElement(Fields.CARD_PROGRAM);
		order.addElement(Fields.TRANSACTION_TYPE);
	}

	@Override
	public int getFieldCount() {
		return order.size();		
	}

	@Override
	public Enumeration getFields() {
		return order.elements();
	}

	@Override
	public boolean isRequired(String field) {
		return order.contains(field);
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public int getPrecision(String field) {
		return 0;
	}

	@Override
	public boolean isSeparated(String field) {
		return true;
	}

	@Override
	public String getTransactionCode() {
		return "";
	}

	
}
