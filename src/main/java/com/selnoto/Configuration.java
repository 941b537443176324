/*
 * Defines the string names of configuration parameters, plus a few numeric constants, and static
 * getters that resolve those names to typed values. Every getter reads one raw string. When a
 * Terminal or Announcer is passed, the lookup is delegated to it together with the Store.
 * Otherwise the Store is asked directly, and with neither the value is null. The raw string is
 * then returned as is, replaced by a default, or parsed to int, long or boolean. Key listings
 * merge the names reported by both sources into one sorted set. The socket, gratuity and file URL
 * helpers fix the parameter name and default for callers that only hold a Store.
 */
package com.selnoto;

import com.selnoto.util.ResourceBundle;

import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The following is a list of configuration parameters
 */
public class Configuration {
    
    /**
     * Each constant's value, not its Java name, is the key handed to the getters below. Most
     * values carry a TS_ prefix that the constant name drops, so a renamed constant keeps working
     * only if its string is left unchanged.
     */
    public final static String CONTROL_INFO_FONT_SIZE = "TS_CONTROL_INFO_FONT_SIZE";
    public final static String MESSAGE_FONT_SIZE = "TS_MESSAGE_FONT_SIZE";
    public final static String MESSAGE_HEADER_FONT_SIZE = "TS_MESSAGE_HEADER_FONT_SIZE";
    public final static String PROCESS_DIALOG_FONT_SIZE = "TS_PROCESS_DIALOG_FONT_SIZE";
    public final static String HANDHELD = "TS_HANDHELD";
    public final static String MENU_BAR_COLS = "TS_MENU_BAR_COLS";
    public final static String MENU_ITEM_COLS = "TS_MENU_ITEM_COLS";
    public final static String ZONE_BUTTONS_COLS = "TS_ZONE_BUTTONS_COLS";
    /**
     * The secondary order detail group shares one name stem. The enabled, bold, colour, URL, size,
     * height and width entries are still plain strings here; which parser reads each is up to the
     * caller.
     */
    public final static String SECONDARY_ORDER_DETAIL_ENABLED = "TS_SECONDARY_ORDER_DETAIL_ENABLED";
    public final static String SECONDARY_ORDER_DETAIL_TOP_LEFT_URL = "TS_SECONDARY_ORDER_DETAIL_TOP_LEFT_URL";
    public final static String SECONDARY_ORDER_DETAIL_TOP_RIGHT_URL = "TS_SECONDARY_ORDER_DETAIL_TOP_RIGHT_URL";
    public final static String SECONDARY_ORDER_DETAIL_BOTTOM_URL = "TS_SECONDARY_ORDER_DETAIL_BOTTOM_URL";
    public final static String SECONDARY_ORDER_DETAIL_BACKGROUND_COLOR = "TS_SECONDARY_ORDER_DETAIL_BACKGROUND_COLOR";
    public final static String SECONDARY_ORDER_DETAIL_FONT_SIZE = "TS_SECONDARY_ORDER_DETAIL_FONT_SIZE";
    public final static String SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE = "TS_SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE";
    public final static String SECONDARY_ORDER_DETAIL_FONT_BOLD = "TS_SECONDARY_ORDER_DETAIL_FONT_BOLD";
    public final static String SECONDARY_ORDER_DETAIL_AMOUNT_DUE_FONT_SIZE = "TS_SECONDARY_ORDER_DETAIL_AMOUNT_DUE_FONT_SIZE";
    public final static String SECONDARY_ORDER_DETAIL_HEIGHT = "TS_SECONDARY_ORDER_DETAIL_HEIGHT";
    public final static String SECONDARY_ORDER_DETAIL_WIDTH = "TS_SECONDARY_ORDER_DETAIL_WIDTH";

    // Flag indicating if quantities should be entered by displaying a numpad or by using buttons instead.
    public final static String SHOW_QUANTITY_BUTTONS = "SHOW_QUANTITY_BUTTONS";
    
    /**
     * The value matches the constant name with no TS_ prefix, unlike most keys in this class, so
     * stored settings must use this exact spelling.
     */
    public final static String USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE = "USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE";    
    
    /**
     * The email keys are mixed. STARTUP_EMAIL's value has the TS_ prefix, while the system,
     * terminal, support and exception keys do not.
     */
    public final static String SYSTEM_EMAIL = "SYSTEM_EMAIL";
    public final static String TERMINAL_EMAIL = "TERMINAL_EMAIL";
    public final static String STARTUP_EMAIL = "TS_STARTUP_EMAIL";
    public final static String SUPPORT_EMAIL = "SUPPORT_EMAIL";
    public final static String EXCEPTION_EMAIL = "EXCEPTION_EMAIL";
    /**
     * The value keeps the TS_ prefix that the constant name drops, like most keys in this class.
     */
    public final static String ORDER_LIMIT = "TS_ORDER_LIMIT";
    public final static String MODAL_ORDER_LIMIT = "TS_MODAL_ORDER_LIMIT";
    public final static String MAIN_SPLIT_PANE_POS = "TS_MAIN_SPLIT_PANE_POS";
    public final static String PAYMENT_DETAIL_SPLIT_PANE_POS = "TS_PAYMENT_DETAIL_SPLIT_PANE_POS";
    public final static String SPLIT_PANE_POS = "TS_SPLIT_PANE_POS";
    /**
     * The value has no TS_ prefix, so stored settings must use the bare name.
     */
    public final static String DEMO_MODE = "DEMO_MODE";
    public final static String TOTALS_FONT_SIZE = "TS_TOTALS_FONT_SIZE";
    public final static String ORDER_LIST_FONT_SIZE = "TS_ORDER_LIST_FONT_SIZE";
    public final static String ORDER_LIST_FONT_BOLD = "TS_ORDER_LIST_FONT_BOLD";
    public final static String ORDER_DETAIL_FONT_SIZE = "TS_ORDER_DETAIL_FONT_SIZE";
    public final static String ORDER_DETAIL_FONT_BOLD = "TS_ORDER_DETAIL_FONT_BOLD";
    public final static String PAYMENT_DETAIL_FONT_SIZE = "TS_PAYMENT_DETAIL_FONT_SIZE";
    public final static String PAYMENT_DETAIL_FONT_BOLD = "TS_PAYMENT_DETAIL_FONT_BOLD";
    public final static String MENU_FONT_SIZE = "TS_MENU_FONT_SIZE";
    public final static String MENU_BAR_FONT_SIZE = "TS_MENU_BAR_FONT_SIZE";
    public final static String NUMPAD_FONT_SIZE = "TS_NUMPAD_FONT_SIZE";
    public final static String FLOATING_ORDER_WIDTH = "TS_FLOATING_ORDER_WIDTH";
    public final static String FLOATING_ORDER_HEIGHT = "TS_FLOATING_ORDER_HEIGHT";
    public final static String ORDER_DETAIL_MIN_BUTTON_HEIGHT = "TS_ORDER_DETAIL_MIN_BUTTON_HEIGHT";
    public final static String MIN_BUTTON_HEIGHT = "TS_MIN_BUTTON_HEIGHT";
    public final static String STATUS_BAR_FONT_SIZE = "TS_STATUS_BAR_FONT_SIZE";
    public final static String PAYMENT_MODAL_FONT_SIZE = "TS_PAYMENT_MODAL_FONT_SIZE";
    public final static String KEYBOARD_FONT_SIZE = "TS_KEYBOARD_FONT_SIZE";
    public final static String KEYBOARD_SMALL_FONT_SIZE = "TS_KEYBOARD_SMALL_FONT_SIZE";
    public final static String TABLE_LAYOUT_FONT_SIZE = "TS_TABLE_LAYOUT_FONT_SIZE";
    public final static String SYSTEM_BUTTON_FONT_SIZE = "TS_SYSTEM_BUTTON_FONT_SIZE";
    public final static String LARGE_FONT_SIZE = "TS_LARGE_FONT_SIZE";
    public final static String FONT_SIZE = "TS_FONT_SIZE";
    public final static String FONT_NAME = "TS_FONT_NAME";
    public final static String MAIN_MENU_FONT_SIZE = "TS_MAIN_MENU_FONT_SIZE";
    /**
     * Both table layout scale keys are stored without the TS_ prefix, unlike the font keys around
     * them.
     */
    public final static String TABLE_LAYOUT_SCALE_Y = "TABLE_LAYOUT_SCALE_Y";
    public final static String TABLE_LAYOUT_SCALE_X = "TABLE_LAYOUT_SCALE_X";
    /**
     * The debug switches suit getBooleanParam, which returns true only for a case-insensitive
     * "true", so a missing or misspelt value leaves them off.
     */
    public final static String DYN_MS_DBG = "TS_DYN_MS_DBG";
    public final static String OM_DBG = "TS_OM_DBG";
    public final static String WS_DBG = "TS_WS_DBG";
    public final static String KVD_DEBUG = "TS_KVD_DEBUG";
    public final static String KVD_FONT_SIZE = "TS_KVD_FONT_SIZE";
    public final static String KVD_FONT_BOLD = "TS_KVD_FONT_BOLD";
    public final static String KVD_ORDER_FONT_SIZE = "TS_KVD_ORDER_FONT_SIZE";
    public final static String KVD_ORDER_FONT_BOLD = "TS_KVD_ORDER_FONT_BOLD";
    public final static String KVD_ORDER_HEADER_FONT_SIZE = "TS_KVD_ORDER_HEADER_FONT_SIZE";
    public final static String KVD_ORDER_HEADER_FONT_BOLD = "TS_KVD_ORDER_HEADER_FONT_BOLD";
    public final static String KVD_STATUS_FONT_SIZE = "TS_KVD_STATUS_FONT_SIZE";
    public final static String KVD_STATUS_FONT_BOLD = "TS_KVD_STATUS_FONT_BOLD";
    public final static String EVENT_RECEIVER_DBG = "TS_EVENT_RECEIVER_DBG";
    public final static String EVENT_MULTI_CASTER_DBG = "TS_EVENT_MULTI_CASTER_DBG";
    public final static String SESSION_TIMEOUT = "TS_SESSION_TIMEOUT";
    public final static String PAYMENT_SOCKET_CONNECT_TIMEOUT = "TS_PAYMENT_SOCKET_CONNECT_TIMEOUT";
    public final static String PRINTER_SOCKET_CONNECT_TIMEOUT = "TS_PRINTER_SOCKET_CONNECT_TIMEOUT";
    public final static String PRINTER_SOCKET_READ_TIMEOUT = "TS_PRINTER_SOCKET_READ_TIMEOUT";
    public final static String SOCKET_CONNECT_TIMEOUT = "TS_SOCKET_CONNECT_TIMEOUT";
    public final static String SOCKET_READ_TIMEOUT = "TS_SOCKET_READ_TIMEOUT";
    public final static String SOCKET_LONG_READ_TIMEOUT = "TS_SOCKET_LONG_READ_TIMEOUT";
    public final static String SOCKET_STORE_HANDLER_READ_TIMEOUT = "TS_SOCKET_STORE_HANDLER_READ_TIMEOUT";
    public final static String SOCKET_MENU_HANDLER_READ_TIMEOUT = "TS_SOCKET_MENU_HANDLER_READ_TIMEOUT";
    public final static String SOCKET_ORDER_HANDLER_READ_TIMEOUT = "TS_SOCKET_ORDER_HANDLER_READ_TIMEOUT";
    public final static String MONITOR_LAST_CHANGE_EVENT = "TS_MONITOR_LAST_CHANGE_EVENT";
    /**
     * The sleep interval keys name one value per manager. Reading them with getLongParam or
     * getIntegerParam makes an empty value yield the default rather than throw.
     */
    public final static String PRINTER_MANAGER_SLEEP_INTERVAL = "TS_PRINTER_MANAGER_SLEEP_INTERVAL";
    public final static String NO_SALE_MANAGER_SLEEP_INTERVAL = "TS_NO_SALE_MANAGER_SLEEP_INTERVAL";
    public final static String ORDER_MANAGER_SLEEP_INTERVAL = "TS_ORDER_MANAGER_SLEEP_INTERVAL";
    public final static String PAYMENT_MANAGER_SLEEP_INTERVAL = "TS_PAYMENT_MANAGER_SLEEP_INTERVAL";
    public final static String MENU_MANAGER_SLEEP_INTERVAL = "TS_MENU_MANAGER_SLEEP_INTERVAL";
    public final static String STORE_MANAGER_SLEEP_INTERVAL = "TS_STORE_MANAGER_SLEEP_INTERVAL";
    public final static String EMAIL_MANAGER_SLEEP_INTERVAL = "TS_EMAIL_MANAGER_SLEEP_INTERVAL"; 
    public final static String ORDERS_AUTO_REFRESH = "TS_ORDERS_AUTO_REFRESH";
    /**
     * The printer keys cover connection type, URL, connection caching and receipt layout. Values
     * such as the chars per line keys need the integer getters, which throw NumberFormatException
     * on non-numeric text.
     */
    public final static String PRINTER_CONNECTION_TYPE = "TS_PRINTER_CONNECTION_TYPE";
    public final static String PRINTER_URL = "TS_PRINTER_URL";
    public final static String CACHE_PRINTER_CONNECTION = "TS_CACHE_PRINTER_CONNECTION";
    public final static String CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS = "TS_CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS";
    public final static String RECEIPT_PRINTER_TRAILING_BLANK_LINES = "TS_RECEIPT_PRINTER_TRAILING_BLANK_LINES";
    public final static String RECEIPT_PRINTER_BOLD_DOUBLE_WIDTH_SUPPORT_ONLY = "TS_RECEIPT_PRINTER_BOLD_DOUBLE_WIDTH_SUPPORT_ONLY";
    public final static String RECEIPT_PRINTER_CHARS_PER_LINE = "TS_RECEIPT_PRINTER_CHARS_PER_LINE";
    public final static String RECEIPT_PRINTER_CHARS_PER_LINE_SMALL = "TS_RECEIPT_PRINTER_CHARS_PER_LINE_SMALL";

    /**
     * The value keeps the TS_ prefix.
     */
    public final static String ICON_PRELOADING_DISABLED = "TS_ICON_PRELOADING_DISABLED";
    
    // Kiosk Parameters
    public final static String KIOSK = "TS_KIOSK";
    public final static String KIOSK_USER_ID = "TS_KIOSK_USER_ID";
    public final static String KIOSK_CUSTOMER_LOGIN_ENABLED = "TS_KIOSK_CUSTOMER_LOGIN_ENABLED";
    public final static String KIOSK_ADDL_TIMEOUT = "TS_KIOSK_ADDL_TIMEOUT";
    public final static String KIOSK_PAY_TIMEOUT = "TS_KIOSK_PAY_TIMEOUT";
    public final static String KIOSK_DONE_TIMEOUT = "TS_KIOSK_DONE_TIMEOUT";
    public final static String KIOSK_MENU_COLS = "TS_KIOSK_MENU_COLS";
    public final static String KIOSK_MENU_ITEMS_COLS = "TS_KIOSK_MENU_ITEMS_COLS";
    public final static String KIOSK_START_SCREEN_FONT_SIZE = "TS_KIOSK_START_SCREEN_FONT_SIZE";
    public final static String KIOSK_REVIEW_SCREEN_BUTTON_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_BUTTON_FONT_SIZE";
    public final static String KIOSK_REVIEW_SCREEN_NAME_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_NAME_FONT_SIZE";
    public final static String KIOSK_REVIEW_SCREEN_DESCRIPTION_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_DESCRIPTION_FONT_SIZE";
    public final static String KIOSK_REVIEW_SCREEN_PRICE_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_PRICE_FONT_SIZE";
    public final static String KIOSK_TOTAL_PAYMENT_LABEL_FONT_SIZE = "TS_KIOSK_TOTAL_PAYMENT_LABEL_FONT_SIZE";
    public final static String KIOSK_PAYMENT_TYPE_BUTTON_FONT_SIZE = "TS_KIOSK_PAYMENT_TYPE_BUTTON_FONT_SIZE";
    public final static String KIOSK_START_OVER_FONT_SIZE = "TS_KIOSK_START_OVER_FONT_SIZE";
    public final static String KIOSK_CHOOSE_PAYMENT_METHOD_FONT_SIZE = "TS_KIOSK_CHOOSE_PAYMENT_METHOD_FONT_SIZE";
    public final static String KIOSK_YOUR_ORDER_LABEL_FONT_SIZE = "TS_KIOSK_YOUR_ORDER_LABEL_FONT_SIZE";
    public final static String KIOSK_YOUR_ORDER_BUTTONS_FONT_SIZE = "TS_KIOSK_YOUR_ORDER_BUTTONS_FONT_SIZE";
    public final static String KIOSK_ORDER_TYPE_LABEL_FONT_SIZE = "TS_KIOSK_ORDER_TYPE_LABEL_FONT_SIZE";
    public final static String KIOSK_DONE_ORDER_NUMBER_FONT_SIZE = "TS_KIOSK_DONE_ORDER_NUMBER_FONT_SIZE";
    public final static String KIOSK_DONE_ORDER_NUMBER_LABEL_FONT_SIZE = "TS_KIOSK_DONE_ORDER_NUMBER_LABEL_FONT_SIZE";
    public final static String KIOSK_DONE_PAYMENT_SUCCESS_FONT_SIZE = "TS_KIOSK_DONE_PAYMENT_SUCCESS_FONT_SIZE";
    public final static String KIOSK_TIMEOUT_COUNTDOWN_FONT_SIZE = "TS_KIOSK_TIMEOUT_COUNTDOWN_FONT_SIZE";
    public final static String KIOSK_TIMEOUT_LABEL_FONT_SIZE = "TS_KIOSK_TIMEOUT_LABEL_FONT_SIZE";
    public final static String KIOSK_ITEM_NAME_FONT_SIZE = "TS_KIOSK_ITEM_NAME_FONT_SIZE";
    public final static String KIOSK_ITEM_DESC_FONT_SIZE = "TS_KIOSK_ITEM_DESC_FONT_SIZE";
    public final static String KIOSK_ITEM_PRICE_FONT_SIZE = "TS_KIOSK_ITEM_PRICE_FONT_SIZE";
    public final static String KIOSK_SPECIAL_INSTRUCTIONS_FONT_SIZE = "TS_KIOSK_SPECIAL_INSTRUCTIONS_FONT_SIZE";
    public final static String KIOSK_TAX_LABEL_FONT_SIZE = "TS_KIOSK_TAX_LABEL_FONT_SIZE";
    public final static String KIOSK_TOTAL_FONT_SIZE = "TS_KIOSK_TOTAL_FONT_SIZE";
    /**
     * The value is a character limit. Read through getIntegerParam, an empty string gives the
     * caller's default, while text like "abc" throws NumberFormatException.
     */
    public final static String KIOSK_COMMENT_CHAR_LIMIT = "TS_KIOSK_COMMENT_CHAR_LIMIT";
    public final static String KIOSK_GIFT_OR_FONT_SIZE = "TS_KIOSK_GIFT_OR_FONT_SIZE";
    public final static String KIOSK_GIFT_BUTTONS_FONT_SIZE = "TS_KIOSK_GIFT_BUTTONS_FONT_SIZE";
    public final static String KIOSK_GIFT_SUMMARY_FONT_SIZE = "TS_KIOSK_GIFT_SUMMARY_FONT_SIZE";
    public final static String KIOSK_MENU_ICON = "TS_KIOSK_MENU_ICON";
    public final static String KIOSK_MENU_FONT_SIZE = "TS_KIOSK_MENU_FONT_SIZE";
    public final static String KIOSK_MENU_BAR_ICON_SIZE = "TS_KIOSK_MENU_BAR_ICON_SIZE";
    public final static String KIOSK_MENU_BAR_LABEL_FONT_SIZE = "TS_KIOSK_MENU_BAR_LABEL_FONT_SIZE";
    public final static String KIOSK_MENU_BAR_SCROLL_BUTTON_FONT_SIZE = "TS_KIOSK_MENU_BAR_SCROLL_BUTTON_FONT_SIZE";
    public final static String KIOSK_SECTION_FONT_SIZE = "TS_KIOSK_SECTION_FONT_SIZE";
    public final static String KIOSK_SUBSECTION_FONT_SIZE = "TS_KIOSK_SUBSECTION_FONT_SIZE";
    public final static String KIOSK_MENU_LARGE_FONT_SIZE = "TS_KIOSK_MENU_LARGE_FONT_SIZE";
    public final static String KIOSK_MENU_PAY_FONT_SIZE = "TS_KIOSK_MENU_PAY_FONT_SIZE";
    public final static String KIOSK_SELECTION_SCREEN_REQUIRED_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_REQUIRED_FONT_SIZE";
    public final static String KIOSK_SELECTION_SCREEN_QUANTITY_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_QUANTITY_FONT_SIZE";
    public final static String KIOSK_SELECTION_SCREEN_CATEGORY_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_CATEGORY_FONT_SIZE";
    public final static String KIOSK_SELECTION_SCREEN_SEL_DESC_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_SEL_DESC_FONT_SIZE";
    public final static String KIOSK_SELECTION_SCREEN_BUTTON_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_BUTTON_FONT_SIZE";
    public final static String KIOSK_STORE_LOGO_HEIGHT = "TS_KIOSK_STORE_LOGO_HEIGHT";
    public final static String KIOSK_SELECT_A_NUMBER_FONT_SIZE = "TS_KIOSK_SELECT_A_NUMBER_FONT_SIZE";
    public final static String KIOSK_PROMPT_FOR_NUMBER_MAX = "TS_KIOSK_PROMPT_FOR_NUMBER_MAX";
    /**
     * This is a negative flag. Through getBooleanParam an absent value reads as false, so
     * prompting stays on unless the value is literally true in any letter case.
     */
    public final static String KIOSK_DO_NOT_PROMPT_FOR_NUMBER = "TS_KIOSK_DO_NOT_PROMPT_FOR_NUMBER";
    public final static String KIOSK_BARCODE_SCANNING_DISABLED = "TS_KIOSK_BARCODE_SCANNING_DISABLED";
    public final static String KIOSK_GIFT_CARD_SWIPING_DISABLED = "TS_KIOSK_GIFT_CARD_SWIPING_DISABLED";
    public final static String KIOSK_DONE_CHECKMARK_SIZE = "TS_KIOSK_DONE_CHECKMARK_SIZE";

    /**
     * The file transfer keys have no TS_ prefix. When the key is unset, getDownloadFileUrl and
     * getUploadFileUrl supply a built-in default.
     */
    public final static String DOWNLOAD_FILE_URL = "DOWNLOAD_FILE_URL";
    public final static String UPLOAD_FILE_URL = "UPLOAD_FILE_URL";
    
    /**
     * The sequence number handler keys have no TS_ prefix. Min, max, digits and port are numeric
     * and need the integer or long getters to be parsed.
     */
    public static final String SEQ_NO_XML_HANDLER_URL = "SEQ_NO_XML_HANDLER_URL";
    public static final String SEQ_NO_XML_HANDLER_RESET_AFTER_MAX = "SEQ_NO_XML_HANDLER_RESET_AFTER_MAX";
    public static final String SEQ_NO_XML_HANDLER_PREFIX = "SEQ_NO_XML_HANDLER_PREFIX";
    public static final String SEQ_NO_XML_HANDLER_POSTFIX = "SEQ_NO_XML_HANDLER_POSTFIX";
    public static final String SEQ_NO_XML_HANDLER_MAX_VALUE = "SEQ_NO_XML_HANDLER_MAX_VALUE";
    public static final String SEQ_NO_XML_HANDLER_MIN_VALUE= "SEQ_NO_XML_HANDLER_MIN_VALUE";
    public static final String SEQ_NO_XML_HANDLER_FILEPATH = "SEQ_NO_XML_HANDLER_FILEPATH";
    public static final String SEQ_NO_XML_HANDLER_REPLICATOR_PORT = "SEQ_NO_XML_HANDLER_REPLICATOR_PORT";
    public static final String SEQ_NO_XML_HANDLER_DIGITS = "SEQ_NO_XML_HANDLER_DIGITS";
    
    // Customer display parameters
    public static final String DISPLAY_CONNECTION_TYPE = "TS_DISPLAY_CONNECTION_TYPE";
    /**
     * The customer display keys, unlike the SEQ_NO keys above, keep the TS_ prefix.
     */
    public static final String DISPLAY_NUM_COLUMNS = "TS_DISPLAY_NUM_COLUMNS";
    public static final String DISPLAY_GREETING_LINE_1 = "TS_DISPLAY_GREETING_LINE_1";
    public static final String DISPLAY_GREETING_LINE_2 = "TS_DISPLAY_GREETING_LINE_2";
    public static final String DISPLAY_PROTOCOL_TYPE = "TS_DISPLAY_PROTOCOL_TYPE";
    public static final String DISPLAY_URL = "TS_DISPLAY_URL";
    
    /**
     * These two are int values, not parameter names, and are never passed to the getters in this
     * class.
     */
    public static final int DEFAULT_REST_API_PORT = 4442;
    public static final int DEFAULT_XML_RPC_PORT = 9090;
    
    /**
     * Both row count keys keep the TS_ prefix.
     */
    public static final String MENU_BAR_ROWS = "TS_MENU_BAR_ROWS";
    public static final String QS_BAR_ROWS = "TS_QS_BAR_ROWS";
    
    // Scale...
    public final static String SCALE_CONNECTION_TYPE = "TS_SCALE_CONNECTION_TYPE";
    /**
     * The scale keys share the TS_SCALE_ prefix, except SET_WEIGHT_MANUALLY, whose value is
     * TS_SET_WEIGHT_MANUALLY.
     */
    public final static String SCALE_PROTOCOL_TYPE = "TS_SCALE_PROTOCOL_TYPE";
    public final static String SCALE_DECIMAL_POINTS = "TS_SCALE_DECIMAL_POINTS";
    public final static String SCALE_UNIT = "TS_SCALE_UNIT";
    public final static String SCALE_URL = "TS_SCALE_URL";
    public final static String SCALE_MANUAL = "TS_SCALE_MANUAL";
    public final static String SET_WEIGHT_MANUALLY = "TS_SET_WEIGHT_MANUALLY";
    
    // Bar code scanner
    public final static String BAR_CODE_READER_TYPE = "TS_BAR_CODE_READER_TYPE";
	
    // Credit card reader...
    public final static String CARD_READER_CONNECTION_TYPE = "TS_CARD_READER_CONNECTION_TYPE";
    /**
     * Both card reader keys have the TS_CARD_READER_ stem.
     */
    public final static String CARD_READER_TYPE = "TS_CARD_READER_TYPE";
    
    // RFID reader...
    public final static String RFID_READER_CONNECTION_TYPE = "TS_RFID_READER_CONNECTION_TYPE";
    /**
     * Both RFID keys have the TS_RFID_READER_ stem.
     */
    public final static String RFID_READER_URL = "TS_RFID_READER_URL";

    /**
     * The value keeps the TS_ prefix and the spelling SYNCH, which stored settings must match.
     */
    public final static String CASH_IN_OUT_DO_NOT_VERIFY_SYNCH = "TS_CASH_IN_OUT_DO_NOT_VERIFY_SYNCH";
    
    /**
     * Unlike its neighbours, this value is not a prefixed key spelling but the plain word NAME.
     */
    public final static String DEFAULT_ORDER_LIST_SORT = "NAME";
    /**
     * The QS order type, gratuity label and group colour keys have no TS_ prefix; the date, time
     * and fill height keys keep it.
     */
    public final static String QS_ORDER_TYPE = "QS_ORDER_TYPE";
    public final static String GRATUITY_LABEL = "GRATUITY_LABEL";
    public final static String DATE_FORMAT = "TS_DATE_FORMAT";
    public final static String SHORT_DATE_FORMAT = "TS_SHORT_DATE_FORMAT";
    public final static String TIME_FORMAT = "TS_TIME_FORMAT";
    public final static String MENU_ITEMS_FILL_HEIGHT = "TS_MENU_ITEMS_FILL_HEIGHT";
    public final static String GROUP_BACKGROUND_COLOR = "GROUP_BACKGROUND_COLOR";
    
    /**
     * These three ints are distinct codes, 0 to 2, not parameter names. Callers compare a parsed
     * value against them.
     */
    public static final int CASH_HANDLING_NO_RESTRICTIONS = 0;
    public static final int CASH_HANDLING_ENFORCE_CASH_IN_ON_CASH_DRAWER = 1;
    public static final int CASH_HANDLING_ON_CASH_DRAWER_ONLY = 2;

    /**
     * The null is cast to Terminal because the Announcer overloads also accept a null first
     * argument. Without the cast the call would be ambiguous and not compile.
     */
    public static String getParam(Store store, String name) {
        return getParam((Terminal)null, store, name);
    }
    
    /**
     * Resolves a raw value. With a terminal, the store is passed into terminal.getParam and is not
     * queried here. With only a store, store.getParam is used. With neither, the result is null.
     * An empty string is returned as is.
     */
    public static String getParam(Terminal terminal, Store store, String name) {
        return terminal == null ? (store == null ? null : store.getParam(name)) : terminal.getParam(store, name);
    }

    /**
     * Same Terminal cast as above, to pick the four-argument Terminal overload over the Announcer
     * one.
     */
    public static String getParam(Store store, String name, String defaultValue) {
        return getParam((Terminal)null, store, name, defaultValue);
    }
    
    /**
     * The default replaces only null. A value stored as "" is returned unchanged, unlike the
     * integer and long getters, which treat "" as missing.
     */
    public static String getParam(Terminal terminal, Store store, String name, String defaultValue) {
        String value = terminal == null ? (store == null ? null : store.getParam(name)) : terminal.getParam(store, name);
        return value != null ? value : defaultValue;
    }
    
    /**
     * Builds the sorted key set, then copies it into a Vector and enumerates that copy. The
     * Enumeration therefore follows the set's sorted order and is not affected by later changes to
     * either source.
     */
    public static Enumeration getParamKeys(Terminal terminal, Store store, String name) {
        return new Vector(getParamKeySet(terminal, store, name)).elements();
    }
    
    /**
     * The TreeSet sorts keys naturally and drops duplicates, so a key reported by both terminal
     * and store appears once. Its elements must be mutually Comparable, or addAll throws
     * ClassCastException. With both sources null, the result is an empty set.
     */
    public static Set getParamKeySet(Terminal terminal, Store store, String name) {
        Set set = new TreeSet();
        if(terminal != null) {
            set.addAll(terminal.getParamKeySet(name));
        }
        if(store != null) {
            set.addAll(store.getParamKeySet(name));
        }
        return set;
    }
    
    /**
     * A Store-only shortcut. The null Terminal cast again selects the Terminal overload.
     */
    public static int getIntegerParam(Store store, String name, int defaultValue) {
        return getIntegerParam((Terminal)null, store, name, defaultValue);
    }
    
    /**
     * Null and "" both yield defaultValue. Any other text goes to Integer.parseInt without
     * trimming, so " 5" or "5.0" throws NumberFormatException. For example, "250" gives 250 and an
     * unset key gives the default.
     */
    public static int getIntegerParam(Terminal terminal, Store store, String name, int defaultValue) {
        String value = terminal == null ? (store == null ? null : store.getParam(name)) : terminal.getParam(store, name);
        return value != null && value.length() != 0 ? Integer.parseInt(value) : defaultValue;
    }
    
    /**
     * The default is declared int here and widens to long when forwarded. The four-argument
     * overload is the one that accepts a long default.
     */
    public static long getLongParam(Store store, String name, int defaultValue) {
        return getLongParam((Terminal)null, store, name, defaultValue);
    }
    
    /**
     * Mirrors getIntegerParam but parses with Long.parseLong. Null or "" gives the default, and
     * other non-numeric text throws NumberFormatException.
     */
    public static long getLongParam(Terminal terminal, Store store, String name, long defaultValue) {
        String value = terminal == null ? (store == null ? null : store.getParam(name)) : terminal.getParam(store, name);
        return value != null && value.length() != 0 ? Long.parseLong(value) : defaultValue;
    }
    
    /**
     * A Store-only shortcut with no default. Absence can only show up as false.
     */
    public static boolean getBooleanParam(Store store, String name) {
        return getBooleanParam((Terminal)null, store, name);
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. Null, "", "yes" and
     * "1" all give false, and nothing here throws.
     */
    public static boolean getBooleanParam(Terminal terminal, Store store, String name) {
        String value = terminal == null ? (store == null ? null : store.getParam(name)) : terminal.getParam(store, name);
        return Boolean.parseBoolean(value);
    }
    
    /**
     * Same resolution as the Terminal version, with the Announcer given precedence. When it is
     * non-null, its getParam receives the store and the store is not queried here.
     */
    public static String getParam(Announcer announcer, Store store, String name) {
        return announcer == null ? (store == null ? null : store.getParam(name)) : announcer.getParam(store, name);
    }
    
    /**
     * Only null is replaced by defaultValue. An empty stored value passes through.
     */
    public static String getParam(Announcer announcer, Store store, String name, String defaultValue) {
        String value = announcer == null ? (store == null ? null : store.getParam(name)) : announcer.getParam(store, name);
        return value != null ? value : defaultValue;
    }
    
    /**
     * Enumerates a Vector copy of the sorted, de-duplicated set built from the Announcer and Store
     * key names.
     */
    public static Enumeration getParamKeys(Announcer announcer, Store store, String name) {
        return new Vector(getParamKeySet(announcer, store, name)).elements();
    }
    
    /**
     * Merges announcer and store keys into one naturally ordered set. A key present in both
     * appears once, and with both sources null the set is empty.
     */
    public static Set getParamKeySet(Announcer announcer, Store store, String name) {
        Set set = new TreeSet();
        if(announcer != null) {
            set.addAll(announcer.getParamKeySet(name));
        }
        if(store != null) {
            set.addAll(store.getParamKeySet(name));
        }
        return set;
    }
    
    /**
     * Null or "" gives the default. Any other untrimmed text must parse as an int, or
     * NumberFormatException propagates.
     */
    public static int getIntegerParam(Announcer announcer, Store store, String name, int defaultValue) {
        String value = announcer == null ? (store == null ? null : store.getParam(name)) : announcer.getParam(store, name);
        return value != null && value.length() != 0 ? Integer.parseInt(value) : defaultValue;
    }
    
    /**
     * The same contract as the int version, using Long.parseLong with a long default.
     */
    public static long getLongParam(Announcer announcer, Store store, String name, long defaultValue) {
        String value = announcer == null ? (store == null ? null : store.getParam(name)) : announcer.getParam(store, name);
        return value != null && value.length() != 0 ? Long.parseLong(value) : defaultValue;
    }
    
    /**
     * True only for a case-insensitive "true"; a missing, empty or other value gives false.
     */
    public static boolean getBooleanParam(Announcer announcer, Store store, String name) {
        String value = announcer == null ? (store == null ? null : store.getParam(name)) : announcer.getParam(store, name);
        return Boolean.parseBoolean(value);
    }
    
    /**
     * Store-only lookup with a default of 500 when the key is unset or empty. Non-numeric text
     * throws.
     */
    public static int getSocketConnectTimeout(Store store) {
        return getIntegerParam(store, Configuration.SOCKET_CONNECT_TIMEOUT, 500);
    }

    /**
     * Defaults to 0 when unset. This result is also the fallback for the three handler-specific
     * read timeouts below.
     */
    public static int getSocketReadTimeout(Store store) {
        return getIntegerParam(store, Configuration.SOCKET_READ_TIMEOUT, 0);
    }
    
    /**
     * Defaults to 0 when the key is unset or empty, as the general read timeout does.
     */
    public static int getSocketLongReadTimeout(Store store) {
        return getIntegerParam(store, Configuration.SOCKET_LONG_READ_TIMEOUT, 0);
    }
    
    /**
     * The fallback is computed before the lookup on every call. A non-numeric SOCKET_READ_TIMEOUT
     * therefore throws even when this handler's own key is set. For example, with only the general
     * key at "3000" this returns 3000, and with neither key set it returns 0.
     */
    public static int getSocketStoreHandlerReadTimeout(Store store) {
        return getIntegerParam(store, Configuration.SOCKET_STORE_HANDLER_READ_TIMEOUT, getSocketReadTimeout(store));
    }
    
    /**
     * Uses the same two-level fallback, handler key first and then the general read timeout, which
     * is evaluated eagerly.
     */
    public static int getSocketMenuHandlerReadTimeout(Store store) {
        return getIntegerParam(store, Configuration.SOCKET_MENU_HANDLER_READ_TIMEOUT, getSocketReadTimeout(store));
    }

    /**
     * The order handler value falls back to the general read timeout, which is parsed on every
     * call even when the handler key is present.
     */
    public static int getSocketOrderHandlerReadTimeout(Store store) {
        return getIntegerParam(store, Configuration.SOCKET_ORDER_HANDLER_READ_TIMEOUT, getSocketReadTimeout(store));
    }

    /**
     * The resource bundle lookup for "GRATUITY" runs before the store is checked, so rb must be
     * non-null even when GRATUITY_LABEL is configured. A stored empty label is returned as ""
     * rather than replaced.
     */
    public static String getGratuityLabel(Store store, ResourceBundle rb) {
        return getParam(store, Configuration.GRATUITY_LABEL, rb.getString("GRATUITY"));
    }
    
    /**
     * Store-only lookup with no terminal involved. An unset key gives the built-in default
     * address; a stored empty string is returned as is.
     */
    public static String getDownloadFileUrl(Store store) {
        return getParam(store, DOWNLOAD_FILE_URL, "https://secure.pos-vendor.example/DownloadFile.jsp");
    }

    /**
     * Resolves the same way as the download URL, with its own key and built-in default.
     */
    public static String getUploadFileUrl(Store store) {
        return getParam(store, UPLOAD_FILE_URL, "https://secure.pos-vendor.example/UploadFile.jsp");
    }
    
}
