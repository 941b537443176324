/*
 * Constant parameter names for the stored-value host. Message uses them as keys in its field
 * table, and Request and ReportingRequest list some of them in the order getURL writes them. A
 * name missing from the active order list never reaches a URL, whatever value is stored for it.
 * The class is abstract and holds only constants, so it is used only through static references.
 */
package com.selnoto.host.valutec;

public abstract class Fields {

	public final static String CLIENT_KEY = "ClientKey";
	
	public final static String TERMINAL_ID = "TerminalID";
	public final static String PROGRAM_TYPE = "ProgramType";
	public final static String CARD_PROGRAM = "CardProgram";
	
	public static final String AMOUNT = "Amount";
	public static final String CARD_NUMBER = "CardNumber";
	
	public static final String TRANSACTION_RECORD = "TransactionRecord";
	public static final String TRANSACTION_RECORDS = "TransactionRecords";
	
	public static final String TRANSACTION_DATE_TIME = "dateTime";
	public static final String AUTHORIZATION_CODE = "AuthorizationCode";
	
	// Request Params
	public final static String SELNOTO_TRANSACTION_TYPE = "selnotoTransactionType";
	public final static String IDENTIFIER = "Identifier";
	/**
	 * Both order classes list this name, first for transactions and last for reporting, so its
	 * place in the URL depends on the endpoint.
	 */
	public final static String TRANSACTION_TYPE = "TransactionType";
	public final static String OLD_CARD = "OldCard";
	public final static String SERVER_ID = "ServerID";
	public final static String TIP_AMOUNT = "TipAmount";
	public final static String REQUEST_AUTH_CODE = "RequestAuthCode";

	// Reporting Request Params
	public final static String START_DATE = "StartDate";
	public final static String END_DATE = "EndDate";

	// Transaction Response
	public final static String TRAN_TYPE = "TranType";
	public final static String TRAN_DATE = "TranDate";
	public final static String TRAN_AMOUNT = "TranAmount";
	public final static String REFUND = "Refund";
	public final static String BALANCE = "Balance";
	public final static String CARD_AMOUNT_USED = "CardAmountUsed";

	// Error Response
	public final static String ERROR_MSG = "ErrorMsg";

	public final static String AUTHORIZED = "Authorized";
}
