/*
 * Names the XML tags exchanged with the front desk service: PaymentHandler builds request
 * documents from them and finds reply elements by them. Replies are parsed case-sensitively, so
 * each value must match the service's tag text exactly.
 */
package com.selnoto.host.frontdeskanywhere;

public interface Fields {
    String PING = "ping";
    String FRONTDESK_ANYWHERE_REQUEST = "frontdeskAnywhereRequest";
    String FRONTDESK_ANYWHERE_RESPONSE = "frontdeskAnywhereResponse";
    String AUTH = "auth";
    String ERROR = "error";
    String WARNING = "warning";
    String SUCCESS = "success";
    String GET_ROOM_INFO = "getRoomInfo";
    String PROPERTY_ID = "propertyId";
    String USERNAME = "username";
    String PASSWORD = "password";
    String ROOM_NUMBER = "roomNumber";
    String ROOM_INFO = "roomInfo";
    String FOLIO_INFO = "folioInfo";
    String FOLIO_ID = "folioId";
    String CUSTOMER_NAME = "customerName";
    String POST_ROOM_CHARGE = "postRoomCharge";
    String ORDER_ID = "orderId";
    String ORDER_NAME = "orderName";
    String ORDER_REMOTE_ID = "orderRemoteId";
    String SUB_TOTAL = "subTotal";
    String TIP = "tip";
    String GRATUITY = "gratuity";
    String APPROVAL_CODE = "approvalCode";
    /**
     * Reply element whose approvalCode child becomes the approval of a successful sale.
     */
    String ROOM_CHARGE = "roomCharge";
    String VOID_ROOM_CHARGE = "voidRoomCharge";
}
