/*
 * Names the XML tags used in requests to and responses from the MAGPIE service: the request and
 * response envelopes, the auth credentials, the room-charge post and void bodies, and the room
 * lookup. Responses are parsed case-sensitively, so these spellings must match the service's tags
 * exactly.
 */
package com.selnoto.host.magpie;

public interface Fields {

    /**
     * Response status tags; the handlers look for success first, then error, then warning.
     */
    String SUCCESS = "success";
    String ERROR = "error";
    String WARNING = "warning";

    String ROOM_CHARGE = "roomCharge";
    
    String AUTH = "auth";
    String MAGPIE_REQUEST = "magpieRequest";
    String MAGPIE_RESPONSE = "magpieResponse";
    String PING = "ping";

    String USERNAME = "username";
    String PASSWORD = "password";
    String PROPERTY_ID = "propertyId";
    String TERMINAL_ID = "terminalId";

    String FOLIO_ID = "folioId";
    String ROOM_NUMBER = "roomNumber";
    String CUSTOMER_NAME = "customerName";

    String SUB_TOTAL = "subTotal";
    String TAX = "tax";
    String TIP = "tip";
    String GRATUITY = "gratuity";
    String APPROVAL_CODE = "approvalCode";

    String GET_ROOM_INFO = "getRoomInfo";
    String ROOM_INFO = "roomInfo";
    String FOLIO_INFO = "folioInfo";
    
    String POST_ROOM_CHARGE = "postRoomCharge";
    String VOID_ROOM_CHARGE = "voidRoomCharge";
}
