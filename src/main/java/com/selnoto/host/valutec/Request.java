package com.selnoto.host.valutec;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Field list for the Transaction_Generic endpoint. Parameters go out in this order,
 * TransactionType first.
 */
public class Request implements MetaData {
	
	private static Vector order = new Vector();
	
	static {
		order.addElement(Fields.TRANSACTION_TYPE);
		order.addElement(Fields.CLIENT_KEY);
		order.addElement(Fields.TERMINAL_ID);
		order.addElement(Fields.PROGRAM_TYPE);
		order.addElement(Fields.CARD_NUMBER);
		order.addElement(Fields.AMOUNT);
		order.addElement(Fields.SERVER_ID);
		order.addElement(Fields.TIP_AMOUNT);
		order.addElement(Fields.REQUEST_AUTH_CODE);
		order.addElement(Fields.OLD_CARD);
		order.addElement(Fields.IDENTIFIER);
		order.addElement(Fields.CARD_PROGRAM);
	}

	@Override
	public int getFieldCount() {
		return order.size();		
	}

	@Override
	public Enumeration getFields() {
		return order.elements();
	}

	/**
	 * Every listed field counts as required, so getURL throws unless all twelve are set,
	 * TipAmount, OldCard and Identifier included. Fields outside this list, such as
	 * selnotoTransactionType, are never sent.
	 */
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
