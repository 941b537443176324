/*
 * Holds the text keys used to build and read messages for an order feed, all as interface
 * constants that are implicitly public, static and final, so any class can reference them to share
 * one spelling of each key. The capitalised names near the top name request and response wrappers
 * and their status fields, such as fetching new orders and confirming one by OrderID. The
 * lower-case names that follow name the contents of an order ticket: its customer, delivery
 * address, totals, and items with their modifiers. Values are case-sensitive and must be matched
 * exactly.
 */
package com.selnoto.touchscreen.menudrive;

public interface Fields {
    String API = "API";
    String VERSION = "Version";
    String GET_NEW_ORDERS = "GetNewOrders";
    String GET_NEW_ORDERS_RESPONSE = "GetNewOrdersResponse";
    String QUEUED = "Queued";
    String COMFIRM_ORDER = "ConfirmOrder";
    String COMFIRM_ORDER_ORDER_ID = "OrderID";
    String COMFIRM_ORDER_RESPONSE = "ConfirmOrderResponse";
    String TYPE = "type";
    String STORE_TIME_GMT = "StoreTimeGMT";
    String RESULT_CODE = "ResultCode";
    String MESSAGE = "Message";
    String LOCATION_ID = "LocationID";
    String LOGIN_ID = "LoginID";

    /**
     * From ticket to modifier the keys are lower case, some with underscores; TotalRecords through
     * Confirmed switch back to the capitalised style, and size, quantity and size_override return
     * to lower case.
     */
    String TICKET = "ticket";
    String POS_ID = "pos_id";
    String POS_NAME = "pos_name";
    String REQUESTED_TIMESTAMP = "requested_timestamp";
    String CUSTOMER = "customer";
    String PHONE_ID = "phone_id";
    String FIRST_NAME = "firstname";
    String LAST_NAME = "lastname";
    String PHONE = "phone";
    String EMAIL = "email";
    String LOCATION_NAME = "location_name";
    String ORDER_ID = "order_id";
    String COUPON_NAME = "coupon_name";
    String COMPANY_NAME = "company_name";
    String CUSTOMER_ID = "customer_id";
    String DELIVERY_ADDRESS = "delivery_address";
    String LINE_1 = "line1";
    String LINE_2 = "line2";
    String CITY = "city";
    String STATE = "state";
    String ZIP = "zip";
    String SUB_TOTAL = "subtotal";
    String TAX = "tax";
    String DELIVERY_CHARGES = "deliverycharges";
    String TOTAL = "total";
    String GRATUITY = "gratuity";
    String DISCOUNT = "discount";
    String COMMENTS = "comments";
    String ITEMS = "items";
    String ITEM = "item";
    String NAME = "name";
    String PRICE = "price";
    String MODIFIERS = "modifiers";
    String MODIFIER = "modifier";
    String TOTAL_RECORDS = "TotalRecords";
    String TICKETS = "Tickets";
    String TRANSACTION_KEY = "TransactionKey";
    String PAYMENT_TYPE = "PaymentType";
    String PAYMENT_STATUS = "PaymentStatus";
    String CONFIRMED = "Confirmed";
    String SIZE = "size";
    String QUANTITY = "quantity";
    String SIZE_OVERRIDE = "size_override";
}
