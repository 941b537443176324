/*
 * Tag names for the XML that PaymentHandler exchanges with WebRezPro. A request is a
 * webRezProRequest root holding an auth block and one action element. A reply is a
 * webRezProResponse root whose success, error or warning child decides the result. Replies are
 * parsed case sensitively, so each string must match the server's tags exactly.
 */
package com.selnoto.host.webrezpro;

public interface Fields {

	public static final String PING = "ping";
	
	public static final String WEBREZPRO_REQUEST = "webRezProRequest";
	public static final String WEBREZPRO_RESPONSE = "webRezProResponse";

	public static final String AUTH = "auth";

	public static final String PROPERTY_ID = "propertyId";
	public static final String USERNAME = "username";
	/**
	 * buildRequestBody looks for this exact tag to mask its content in debug logs, so renaming it
	 * would leave the password visible there.
	 */
	public static final String PASSWORD = "password";

	public static final String ERROR = "error";
	public static final String WARNING = "warning";
	public static final String SUCCESS = "success";

	// Request get room info
	public static final String ROOM_NUMBER = "roomNumber";
	
	// Response get room info
	public static final String FOLIO_INFO = "folioInfo";
	public static final String CUSTOMER_NAME = "customerName";

	// Request post room charge
	public static final String FOLIO_ID = "folioId";
	public static final String AREA = "area";
	public static final String ORDER_TYPE = "orderType";
	public static final String ORDER_NAME = "orderName";
	public static final String ORDER_ID = "orderId";
	public static final String ORDER_REMOTE_ID = "orderRemoteId";
	public static final String SUB_TOTAL = "subTotal";
	public static final String TAX = "tax";
	public static final String TIP = "tip";
	/**
	 * Sent next to tip, which then carries the tip minus this gratuity.
	 */
	public static final String GRATUITY = "gratuity";
	
	public static final String ROOM_INFO = "roomInfo";
	public static final String ROOM_CHARGE = "roomCharge";
	public static final String APPROVAL_CODE = "approvalCode";
	public static final String POST_ROOM_CHARGE = "postRoomCharge";
	public static final String VOID_ROOM_CHARGE = "voidRoomCharge";
	public static final String GET_ROOM_INFO = "getRoomInfo";
	public static final String ITEM = "item";
	public static final String NAME = "name";
	
}
