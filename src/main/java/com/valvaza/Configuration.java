/*
 * Collects the string names of configuration settings and static helpers that look them up for a
 * terminal and store. getParam does the lookup: it asks the terminal when one is given, handing it
 * the store as well, otherwise it asks the store, and it returns null when neither is given. The
 * typed getters and the socket-timeout helpers build on getParam, parsing the string and falling
 * back to a caller-supplied default. getParamKeySet merges key names from both sources into one
 * sorted set. The class holds no mutable state, so call order does not matter.
 */
package com.valvaza;

import com.torberix.util.ResourceBundle;

import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The guts of the configuration information for the system - All Configuration Info Goes Here
 *
 */
public class Configuration {

  // names of Configuration variables
  public static final String FONT_NAME = "TS_FONT_NAME";
  /**
   * Font-size keys like these are plain strings to getParam; if a caller reads one with
   * getIntegerParam, an empty stored value falls back to the caller's default, while text such as
   * "12pt" makes Integer.parseInt throw.
   */
  public static final String FONT_SIZE = "TS_FONT_SIZE";
  public static final String LARGE_FONT_SIZE = "TS_LARGE_FONT_SIZE";
  public static final String MENU_BAR_FONT_SIZE = "TS_MENU_BAR_FONT_SIZE";
  public static final String MENU_FONT_SIZE = "TS_MENU_FONT_SIZE";
  public static final String MESSAGE_FONT_SIZE = "TS_MESSAGE_FONT_SIZE";
  public static final String MAIN_MENU_FONT_SIZE = "TS_MAIN_MENU_FONT_SIZE";
  public static final String CONTROL_INFO_FONT_SIZE = "TS_CONTROL_INFO_FONT_SIZE";
  public static final String MENU_ITEM_COLS = "TS_MENU_ITEM_COLS";
  public static final String ZONE_BUTTONS_COLS = "TS_ZONE_BUTTONS_COLS";
  public static final String KEYBOARD_FONT_SIZE = "TS_KEYBOARD_FONT_SIZE";
  public static final String KEYBOARD_SMALL_FONT_SIZE = "TS_KEYBOARD_SMALL_FONT_SIZE";
  public static final String NUMPAD_FONT_SIZE = "TS_NUMPAD_FONT_SIZE";
  public static final String SECONDARY_ORDER_DETAIL_FONT_SIZE = "TS_SECONDARY_ORDER_DETAIL_FONT_SIZE";
  public static final String DISPLAY_GREETING_LINE_1 = "TS_DISPLAY_GREETING_LINE_1";
  public static final String DISPLAY_GREETING_LINE_2 = "TS_DISPLAY_GREETING_LINE_2";

  /**
   * The SEQ_NO_XML_HANDLER keys carry no TS_ prefix, so the stored name is exactly the constant
   * name; searching for a TS_SEQ_NO_ form would find nothing.
   */
  public static final String SEQ_NO_XML_HANDLER_URL = "SEQ_NO_XML_HANDLER_URL";
  public static final String SEQ_NO_XML_HANDLER_REPLICATOR_PORT = "SEQ_NO_XML_HANDLER_REPLICATOR_PORT";
  public static final String SEQ_NO_XML_HANDLER_PREFIX = "SEQ_NO_XML_HANDLER_PREFIX";
  public static final String SEQ_NO_XML_HANDLER_POSTFIX = "SEQ_NO_XML_HANDLER_POSTFIX";
  public static final String SEQ_NO_XML_HANDLER_MIN_VALUE = "SEQ_NO_XML_HANDLER_MIN_VALUE";
  public static final String SEQ_NO_XML_HANDLER_MAX_VALUE = "SEQ_NO_XML_HANDLER_MAX_VALUE";
  public static final String SEQ_NO_XML_HANDLER_RESET_AFTER_MAX = "SEQ_NO_XML_HANDLER_RESET_AFTER_MAX";
  public static final String SEQ_NO_XML_HANDLER_DIGITS = "SEQ_NO_XML_HANDLER_DIGITS";
  public static final String SEQ_NO_XML_HANDLER_FILEPATH = "SEQ_NO_XML_HANDLER_FILEPATH";
  public static final String CACHE_PRINTER_CONNECTION = "TS_CACHE_PRINTER_CONNECTION";
  /**
   * If a flag like this is read with getBooleanParam, only a case-insensitive "true" turns it on;
   * "yes", "1" or a missing value all read as false.
   */
  public static final String CASH_IN_OUT_DO_NOT_VERIFY_SYNCH = "TS_CASH_IN_OUT_DO_NOT_VERIFY_SYNCH";
  public static final String CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS = "TS_CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS";

  // name of Demo Mode indicator
  public static final String DEMO_MODE = "DEMO_MODE";

  /**
   * This string has the TS_ prefix, while DEMO_MODE just above does not, so the two follow
   * different naming even though both are single switches.
   */
  public static final String HANDHELD = "TS_HANDHELD";

  public static final String SPLIT_PANE_POS = "TS_SPLIT_PANE_POS";
  public static final String MAIN_SPLIT_PANE_POS = "TS_MAIN_SPLIT_PANE_POS";
  public static final String PAYMENT_DETAIL_SPLIT_PANE_POS = "TS_PAYMENT_DETAIL_SPLIT_PANE_POS";
  public static final String MENU_BAR_ROWS = "TS_MENU_BAR_ROWS";
  public static final String MENU_BAR_COLS = "TS_MENU_BAR_COLS";
  public static final String QS_BAR_ROWS = "TS_QS_BAR_ROWS";
  public static final String MENU_ITEMS_FILL_HEIGHT = "TS_MENU_ITEMS_FILL_HEIGHT";
  public static final String ORDER_LIMIT = "TS_ORDER_LIMIT";
  public static final String MODAL_ORDER_LIMIT = "TS_MODAL_ORDER_LIMIT";
  public static final String NO_SALE_MANAGER_SLEEP_INTERVAL = "TS_NO_SALE_MANAGER_SLEEP_INTERVAL";
  /**
   * If read with getBooleanParam, an unset SECONDARY_ORDER_DETAIL_ENABLED resolves to false,
   * because parseBoolean returns false for null.
   */
  public static final String SECONDARY_ORDER_DETAIL_ENABLED = "TS_SECONDARY_ORDER_DETAIL_ENABLED";
  public static final String SECONDARY_ORDER_DETAIL_WIDTH = "TS_SECONDARY_ORDER_DETAIL_WIDTH";
  public static final String SECONDARY_ORDER_DETAIL_HEIGHT = "TS_SECONDARY_ORDER_DETAIL_HEIGHT";
  public static final String FLOATING_ORDER_WIDTH = "TS_FLOATING_ORDER_WIDTH";
  public static final String FLOATING_ORDER_HEIGHT = "TS_FLOATING_ORDER_HEIGHT";

  public static final String BAR_CODE_READER_TYPE = "TS_BAR_CODE_READER_TYPE";
  public static final String CARD_READER_TYPE = "TS_CARD_READER_TYPE";
  public static final String CARD_READER_CONNECTION_TYPE = "TS_CARD_READER_CONNECTION_TYPE";

  /**
   * Unlike its neighbours, this string is not the constant name with a TS_ prefix; it is the bare
   * word NAME.
   */
  public static final String DEFAULT_ORDER_LIST_SORT = "NAME";

  // print specifications
  public static final String RECEIPT_PRINTER_CHARS_PER_LINE = "TS_RECEIPT_PRINTER_CHARS_PER_LINE";
  /**
   * The receipt printer line widths are stored as text; a caller using getIntegerParam gets its
   * own default when the value is empty and an exception when it is not a plain integer.
   */
  public static final String RECEIPT_PRINTER_CHARS_PER_LINE_SMALL = "TS_RECEIPT_PRINTER_CHARS_PER_LINE_SMALL";
  public static final String RECEIPT_PRINTER_TRAILING_BLANK_LINES = "TS_RECEIPT_PRINTER_TRAILING_BLANK_LINES";
  public static final String RECEIPT_PRINTER_BOLD_DOUBLE_WIDTH_SUPPORT_ONLY = "TS_RECEIPT_PRINTER_BOLD_DOUBLE_WIDTH_SUPPORT_ONLY";

  // printer type and protocol types
  public static final String PRINTER_CONNECTION_TYPE ="TS_PRINTER_CONNECTION_TYPE";

  public static final String MONITOR_LAST_CHANGE_EVENT = "TS_MONITOR_LAST_CHANGE_EVENT";
  public static final String STARTUP_EMAIL = "TS_STARTUP_EMAIL";

  // manager sleep times
  public static final String MENU_MANAGER_SLEEP_INTERVAL  = "TS_MENU_MANAGER_SLEEP_INTERVAL";
  /**
   * The sleep-interval keys could be read as int or long; getLongParam accepts values beyond the
   * int range that getIntegerParam would reject with a NumberFormatException.
   */
  public static final String STORE_MANAGER_SLEEP_INTERVAL = "TS_STORE_MANAGER_SLEEP_INTERVAL";
  public static final String ORDER_MANAGER_SLEEP_INTERVAL = "TS_ORDER_MANAGER_SLEEP_INTERVAL";
  public static final String PAYMENT_MANAGER_SLEEP_INTERVAL = "TS_PAYMENT_MANAGER_SLEEP_INTERVAL";
  public static final String PRINTER_MANAGER_SLEEP_INTERVAL = "TS_PRINTER_MANAGER_SLEEP_INTERVAL";
  public static final String EMAIL_MANAGER_SLEEP_INTERVAL = "TS_EMAIL_MANAGER_SLEEP_INTERVAL";

  public static final String TIME_FORMAT  = "TS_TIME_FORMAT";
  public static final String DATE_FORMAT  = "TS_DATE_FORMAT";
  public static final String SHORT_DATE_FORMAT  = "TS_SHORT_DATE_FORMAT";

  /**
   * These three email keys have no TS_ prefix, so their stored names match the constant names
   * exactly.
   */
  public static final String SUPPORT_EMAIL = "SUPPORT_EMAIL";
  public static final String SYSTEM_EMAIL = "SYSTEM_EMAIL";
  public static final String TERMINAL_EMAIL = "TERMINAL_EMAIL";

  public static final String ORDERS_AUTO_REFRESH = "TS_ORDERS_AUTO_REFRESH";

  // table layout parameters
  public static final String TABLE_LAYOUT_FONT_SIZE = "TS_TABLE_LAYOUT_FONT_SIZE";
  /**
   * The two scale keys lack the TS_ prefix that TABLE_LAYOUT_FONT_SIZE on the line above has;
   * anyone adding a sibling key must copy the exact spelling.
   */
  public static final String TABLE_LAYOUT_SCALE_X = "TABLE_LAYOUT_SCALE_X";
  public static final String TABLE_LAYOUT_SCALE_Y = "TABLE_LAYOUT_SCALE_Y";

  // other list parameters
  public static final String TOTALS_FONT_SIZE = "TS_TOTALS_FONT_SIZE";
  /**
   * Another group of font-size names; like all keys here they are resolved terminal first, then
   * store, by getParam.
   */
  public static final String SYSTEM_BUTTON_FONT_SIZE = "TS_SYSTEM_BUTTON_FONT_SIZE";
  public static final String STATUS_BAR_FONT_SIZE = "TS_STATUS_BAR_FONT_SIZE";

  // font selections
  public static final String MESSAGE_HEADER_FONT_SIZE = "TS_MESSAGE_HEADER_FONT_SIZE";
  public static final String PAYMENT_MODAL_FONT_SIZE = "TS_PAYMENT_MODAL_FONT_SIZE";
  public static final String PROCESS_DIALOG_FONT_SIZE = "TS_PROCESS_DIALOG_FONT_SIZE";

  // display controller support
  public static final String DISPLAY_CONNECTION_TYPE = "TS_DISPLAY_CONNECTION_TYPE"; 
  /**
   * The display keys pair a connection type, a protocol type and a URL under the TS_DISPLAY_
   * prefix, the same three-part pattern the scale keys use further down.
   */
  public static final String DISPLAY_PROTOCOL_TYPE = "TS_DISPLAY_PROTOCOL_TYPE"; 
  public static final String DISPLAY_URL = "TS_DISPLAY_URL";
  public static final String DISPLAY_NUM_COLUMNS = "TS_DISPLAY_NUM_COLUMNS";

  public static final String MIN_BUTTON_HEIGHT = "TS_MIN_BUTTON_HEIGHT";
  public static final String ORDER_DETAIL_MIN_BUTTON_HEIGHT = "TS_ORDER_DETAIL_MIN_BUTTON_HEIGHT";

  /**
   * The FONT_BOLD keys here hold text; if read through getBooleanParam, "TRUE" and "true" both
   * give bold and anything else gives normal weight.
   */
  public static final String ORDER_DETAIL_FONT_SIZE = "TS_ORDER_DETAIL_FONT_SIZE";
  public static final String ORDER_DETAIL_FONT_BOLD = "TS_ORDER_DETAIL_FONT_BOLD";
  public static final String ORDER_LIST_FONT_SIZE = "TS_ORDER_LIST_FONT_SIZE";
  public static final String ORDER_LIST_FONT_BOLD = "TS_ORDER_LIST_FONT_BOLD";
  public static final String PAYMENT_DETAIL_FONT_SIZE = "TS_PAYMENT_DETAIL_FONT_SIZE";
  public static final String PAYMENT_DETAIL_FONT_BOLD = "TS_PAYMENT_DETAIL_FONT_BOLD";
  public static final String SECONDARY_ORDER_DETAIL_FONT_BOLD = "TS_SECONDARY_ORDER_DETAIL_FONT_BOLD";
  public static final String SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE = "TS_SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE";
  public static final String SECONDARY_ORDER_DETAIL_AMOUNT_DUE_FONT_SIZE = "TS_SECONDARY_ORDER_DETAIL_AMOUNT_DUE_FONT_SIZE";

  // KVD font parameters
  public static final String KVD_FONT_SIZE = "TS_KVD_FONT_SIZE";
  /**
   * The KVD keys follow the same SIZE and BOLD pairing as the order detail keys above, each under
   * its own TS_KVD_ name.
   */
  public static final String KVD_FONT_BOLD = "TS_KVD_FONT_BOLD";
  public static final String KVD_ORDER_FONT_SIZE = "TS_KVD_ORDER_FONT_SIZE";
  public static final String KVD_ORDER_FONT_BOLD = "TS_KVD_ORDER_FONT_BOLD";
  public static final String KVD_ORDER_HEADER_FONT_SIZE = "TS_KVD_ORDER_HEADER_FONT_SIZE";
  public static final String KVD_ORDER_HEADER_FONT_BOLD = "TS_KVD_ORDER_HEADER_FONT_BOLD";
  public static final String KVD_STATUS_FONT_SIZE = "TS_KVD_STATUS_FONT_SIZE";
  public static final String KVD_STATUS_FONT_BOLD = "TS_KVD_STATUS_FONT_BOLD";

  /**
   * This key has no TS_ prefix, unlike the background colour key on the next line.
   */
  public static final String GROUP_BACKGROUND_COLOR = "GROUP_BACKGROUND_COLOR";

  public static final String SECONDARY_ORDER_DETAIL_BACKGROUND_COLOR = "TS_SECONDARY_ORDER_DETAIL_BACKGROUND_COLOR";
  public static final String SECONDARY_ORDER_DETAIL_TOP_LEFT_URL = "TS_SECONDARY_ORDER_DETAIL_TOP_LEFT_URL";
  public static final String SECONDARY_ORDER_DETAIL_TOP_RIGHT_URL = "TS_SECONDARY_ORDER_DETAIL_TOP_RIGHT_URL";
  public static final String SECONDARY_ORDER_DETAIL_BOTTOM_URL = "TS_SECONDARY_ORDER_DETAIL_BOTTOM_URL";

  // scale parameters
  public static final String SCALE_CONNECTION_TYPE = "TS_SCALE_CONNECTION_TYPE";
  /**
   * These scale keys mirror the display group: connection type, protocol type and URL, plus
   * decimal points, unit and a manual switch.
   */
  public static final String SCALE_PROTOCOL_TYPE = "TS_SCALE_PROTOCOL_TYPE";
  public static final String SCALE_URL = "TS_SCALE_URL";
  public static final String SCALE_DECIMAL_POINTS = "TS_SCALE_DECIMAL_POINTS";
  public static final String SCALE_UNIT = "TS_SCALE_UNIT";
  public static final String SCALE_MANUAL = "TS_SCALE_MANUAL";
  
  /**
   * If read with getBooleanParam, both SCALE_MANUAL and this key count as set only when the stored
   * text is "true", ignoring case.
   */
  public static final String SET_WEIGHT_MANUALLY = "TS_SET_WEIGHT_MANUALLY";

  // flags to debug pane items
  public static final String OM_DBG = "TS_OM_DBG";
  /**
   * The debug flags share the TS_ prefix and _DBG suffix; with getBooleanParam an absent flag
   * resolves to false.
   */
  public static final String EVENT_MULTI_CASTER_DBG = "TS_EVENT_MULTI_CASTER_DBG";
  public static final String EVENT_RECEIVER_DBG = "TS_EVENT_RECEIVER_DBG";
  public static final String WS_DBG = "TS_WS_DBG";
  public static final String DYN_MS_DBG = "TS_DYN_MS_DBG";

  public static final String SESSION_TIMEOUT = "TS_SESSION_TIMEOUT";

  // parameters to connect to IP printer
  public static final String PRINTER_URL = "TS_PRINTER_URL";
  /**
   * The printer has its own read and connect timeout keys; none of the getSocket helpers below
   * read them, so they fall back to no general timeout unless another caller applies one.
   */
  public static final String PRINTER_SOCKET_READ_TIMEOUT = "TS_PRINTER_SOCKET_READ_TIMEOUT";
  public static final String PRINTER_SOCKET_CONNECT_TIMEOUT = "TS_PRINTER_SOCKET_CONNECT_TIMEOUT";

  // parameters to connect to payment terminal
  public static final String PAYMENT_SOCKET_CONNECT_TIMEOUT = "TS_PAYMENT_SOCKET_CONNECT_TIMEOUT";

  // general connect and read timeouts
  public static final String SOCKET_CONNECT_TIMEOUT = "TS_SOCKET_CONNECT_TIMEOUT";
  /**
   * Together with SOCKET_CONNECT_TIMEOUT just above, these are read by the getSocket helpers below
   * at store level only, since those helpers pass a null terminal.
   */
  public static final String SOCKET_READ_TIMEOUT = "TS_SOCKET_READ_TIMEOUT";
  public static final String SOCKET_LONG_READ_TIMEOUT = "TS_SOCKET_LONG_READ_TIMEOUT";

  // socket handler specific read timeouts
  public static final String SOCKET_STORE_HANDLER_READ_TIMEOUT = "TS_SOCKET_STORE_HANDLER_READ_TIMEOUT";
  /**
   * Each handler key, when unset or empty, falls back to SOCKET_READ_TIMEOUT through the helper of
   * the same name below.
   */
  public static final String SOCKET_MENU_HANDLER_READ_TIMEOUT = "TS_SOCKET_MENU_HANDLER_READ_TIMEOUT";
  public static final String SOCKET_ORDER_HANDLER_READ_TIMEOUT = "TS_SOCKET_ORDER_HANDLER_READ_TIMEOUT";

  /**
   * EXCEPTION_EMAIL and the two keys on the following lines have no TS_ prefix.
   */
  public static final String EXCEPTION_EMAIL = "EXCEPTION_EMAIL";

  public static final String SHOW_QUANTITY_BUTTONS = "SHOW_QUANTITY_BUTTONS";
  public static final String USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE = "USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE";

  // K I O S K   C O N F I G U R A T I O N   P A R A M E T E R S

  public static final String KIOSK = "TS_KIOSK";
  /**
   * Kiosk keys all begin with TS_KIOSK_, keeping them apart from the general font and layout keys
   * of the same shape.
   */
  public static final String KIOSK_USER_ID = "TS_KIOSK_USER_ID";
  public static final String KIOSK_CUSTOMER_LOGIN_ENABLED = "TS_KIOSK_CUSTOMER_LOGIN_ENABLED";
  public static final String KIOSK_DO_NOT_PROMPT_FOR_NUMBER = "TS_KIOSK_DO_NOT_PROMPT_FOR_NUMBER";
  public static final String KIOSK_PROMPT_FOR_NUMBER_MAX = "TS_KIOSK_PROMPT_FOR_NUMBER_MAX";
  public static final String KIOSK_PAY_TIMEOUT = "TS_KIOSK_PAY_TIMEOUT";
  public static final String KIOSK_COMMENT_CHAR_LIMIT = "TS_KIOSK_COMMENT_CHAR_LIMIT";
  public static final String KIOSK_DONE_TIMEOUT = "TS_KIOSK_DONE_TIMEOUT";
  public static final String KIOSK_ADDL_TIMEOUT = "TS_KIOSK_ADDL_TIMEOUT";
  public static final String KIOSK_STORE_LOGO_HEIGHT = "TS_KIOSK_STORE_LOGO_HEIGHT";
  public static final String KIOSK_MENU_PAY_FONT_SIZE = "TS_KIOSK_MENU_PAY_FONT_SIZE";

  /**
   * Kiosk font sizes repeat many general font names, for example TS_KIOSK_MENU_FONT_SIZE beside
   * TS_MENU_FONT_SIZE; the two are separate keys and resolve independently.
   */
  public static final String KIOSK_START_SCREEN_FONT_SIZE = "TS_KIOSK_START_SCREEN_FONT_SIZE";
  public static final String KIOSK_MENU_FONT_SIZE = "TS_KIOSK_MENU_FONT_SIZE";
  public static final String KIOSK_MENU_LARGE_FONT_SIZE = "TS_KIOSK_MENU_LARGE_FONT_SIZE";
  public static final String KIOSK_PAYMENT_TYPE_BUTTON_FONT_SIZE = "TS_KIOSK_PAYMENT_TYPE_BUTTON_FONT_SIZE";
  public static final String KIOSK_SELECT_A_NUMBER_FONT_SIZE = "TS_KIOSK_SELECT_A_NUMBER_FONT_SIZE";
  public static final String KIOSK_TIMEOUT_LABEL_FONT_SIZE = "TS_KIOSK_TIMEOUT_LABEL_FONT_SIZE";
  public static final String KIOSK_START_OVER_FONT_SIZE = "TS_KIOSK_START_OVER_FONT_SIZE";
  public static final String KIOSK_REVIEW_SCREEN_BUTTON_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_BUTTON_FONT_SIZE";
  public static final String KIOSK_TIMEOUT_COUNTDOWN_FONT_SIZE = "TS_KIOSK_TIMEOUT_COUNTDOWN_FONT_SIZE";
  public static final String KIOSK_YOUR_ORDER_BUTTONS_FONT_SIZE = "TS_KIOSK_YOUR_ORDER_BUTTONS_FONT_SIZE";
  public static final String KIOSK_CHOOSE_PAYMENT_METHOD_FONT_SIZE = "TS_KIOSK_CHOOSE_PAYMENT_METHOD_FONT_SIZE";
  public static final String KIOSK_MENU_ICON = "TS_KIOSK_MENU_ICON";

  // kiosk menu layout parameters
  public static final String KIOSK_MENU_COLS = "TS_KIOSK_MENU_COLS";
  /**
   * Kiosk column counts are stored as text like every other key; a value such as "3" parses
   * through getIntegerParam, while "three" throws.
   */
  public static final String KIOSK_MENU_ITEMS_COLS = "TS_KIOSK_MENU_ITEMS_COLS";
  public static final String KIOSK_SECTION_FONT_SIZE = "TS_KIOSK_SECTION_FONT_SIZE";
  public static final String KIOSK_SUBSECTION_FONT_SIZE = "TS_KIOSK_SUBSECTION_FONT_SIZE";
  public static final String KIOSK_ITEM_NAME_FONT_SIZE = "TS_KIOSK_ITEM_NAME_FONT_SIZE";
  public static final String KIOSK_ITEM_DESC_FONT_SIZE = "TS_KIOSK_ITEM_DESC_FONT_SIZE";
  public static final String KIOSK_ITEM_PRICE_FONT_SIZE = "TS_KIOSK_ITEM_PRICE_FONT_SIZE";
  public static final String KIOSK_MENU_BAR_LABEL_FONT_SIZE = "TS_KIOSK_MENU_BAR_LABEL_FONT_SIZE";
  public static final String KIOSK_MENU_BAR_ICON_SIZE = "TS_KIOSK_MENU_BAR_ICON_SIZE";
  public static final String KIOSK_MENU_BAR_SCROLL_BUTTON_FONT_SIZE = "TS_KIOSK_MENU_BAR_SCROLL_BUTTON_FONT_SIZE";

  // names of customer interface screen parms
  public static final String KIOSK_SELECTION_SCREEN_BUTTON_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_BUTTON_FONT_SIZE";
  /**
   * The selection, review and done screen font keys follow the
   * TS_KIOSK_<screen>_<element>_FONT_SIZE form.
   */
  public static final String KIOSK_SELECTION_SCREEN_CATEGORY_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_CATEGORY_FONT_SIZE";
  public static final String KIOSK_SELECTION_SCREEN_REQUIRED_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_REQUIRED_FONT_SIZE";
  public static final String KIOSK_SELECTION_SCREEN_SEL_DESC_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_SEL_DESC_FONT_SIZE";
  public static final String KIOSK_SELECTION_SCREEN_QUANTITY_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_QUANTITY_FONT_SIZE";
  public static final String KIOSK_DONE_ORDER_NUMBER_FONT_SIZE = "TS_KIOSK_DONE_ORDER_NUMBER_FONT_SIZE";
  public static final String KIOSK_DONE_ORDER_NUMBER_LABEL_FONT_SIZE = "TS_KIOSK_DONE_ORDER_NUMBER_LABEL_FONT_SIZE";
  public static final String KIOSK_REVIEW_SCREEN_NAME_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_NAME_FONT_SIZE";
  public static final String KIOSK_REVIEW_SCREEN_DESCRIPTION_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_DESCRIPTION_FONT_SIZE";
  public static final String KIOSK_REVIEW_SCREEN_PRICE_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_PRICE_FONT_SIZE";
  public static final String KIOSK_SPECIAL_INSTRUCTIONS_FONT_SIZE = "TS_KIOSK_SPECIAL_INSTRUCTIONS_FONT_SIZE";
  public static final String KIOSK_YOUR_ORDER_LABEL_FONT_SIZE = "TS_KIOSK_YOUR_ORDER_LABEL_FONT_SIZE";
  public static final String KIOSK_GIFT_BUTTONS_FONT_SIZE = "TS_KIOSK_GIFT_BUTTONS_FONT_SIZE";
  public static final String KIOSK_GIFT_SUMMARY_FONT_SIZE = "TS_KIOSK_GIFT_SUMMARY_FONT_SIZE";
  public static final String KIOSK_GIFT_OR_FONT_SIZE = "TS_KIOSK_GIFT_OR_FONT_SIZE";
  public static final String KIOSK_DONE_PAYMENT_SUCCESS_FONT_SIZE = "TS_KIOSK_DONE_PAYMENT_SUCCESS_FONT_SIZE";
  public static final String KIOSK_DONE_CHECKMARK_SIZE = "TS_KIOSK_DONE_CHECKMARK_SIZE";
  public static final String KIOSK_TAX_LABEL_FONT_SIZE = "TS_KIOSK_TAX_LABEL_FONT_SIZE";
  public static final String KIOSK_TOTAL_FONT_SIZE = "TS_KIOSK_TOTAL_FONT_SIZE";
  public static final String KIOSK_TOTAL_PAYMENT_LABEL_FONT_SIZE = "TS_KIOSK_TOTAL_PAYMENT_LABEL_FONT_SIZE";
  public static final String KIOSK_ORDER_TYPE_LABEL_FONT_SIZE = "TS_KIOSK_ORDER_TYPE_LABEL_FONT_SIZE";

  /**
   * GRATUITY_LABEL is read by getGratuityLabel below at store level only; QS_ORDER_TYPE on the
   * next line, like it, has no TS_ prefix.
   */
  public static final String GRATUITY_LABEL = "GRATUITY_LABEL";
  public static final String QS_ORDER_TYPE = "QS_ORDER_TYPE";

  /**
   * These two kiosk switches sit after the non-kiosk keys but keep the TS_KIOSK_ prefix; with
   * getBooleanParam only "true" disables the feature.
   */
  public static final String KIOSK_BARCODE_SCANNING_DISABLED = "TS_KIOSK_BARCODE_SCANNING_DISABLED";
  public static final String KIOSK_GIFT_CARD_SWIPING_DISABLED = "TS_KIOSK_GIFT_CARD_SWIPING_DISABLED";

  /**
   * A non-null terminal takes the whole lookup and gets the store passed in, so the store is not
   * queried here directly; only when the terminal is null is store.getParam called. With both null
   * the result is null, for example getParam(null, null, FONT_NAME) returns null.
   */
  public static String getParam(Terminal terminal, Store store, String key) {
    return (terminal == null ? (store == null ? null : store.getParam(key)) : terminal.getParam(store, key));
  }

  /**
   * The default replaces only a null result; an empty string found in the terminal or store is
   * returned as is, unlike the integer and long getters, which treat empty as missing.
   */
  public static String getParam(Terminal terminal, Store store, String key, String defaultValue) {
    String value = getParam(terminal, store, key);
    return (value != null ? value : defaultValue);
  }

  /**
   * Copies the sorted key set into a Vector so callers get an Enumeration that yields keys in the
   * TreeSet's natural order.
   */
  public static Enumeration getParamKeys(Terminal terminal, Store store, String key) {
    Set set = getParamKeySet(terminal, store, key);
    Vector vect = new Vector(set);
    Enumeration keys = vect.elements();
    return keys;
  }

  /**
   * A TreeSet gives sorted output and collapses a key that both terminal and store report into one
   * entry, for example {A, C} and {B, C} merge to [A, B, C]. Each source is skipped when null, so
   * both null yields an empty set. A new set is built on every call, so callers may change it
   * freely; mixed element types that cannot be compared would make TreeSet throw
   * ClassCastException.
   */
  public static Set getParamKeySet(Terminal terminal, Store store, String key) {
    TreeSet set = new TreeSet();
    if (terminal != null) {
      set.addAll(terminal.getParamKeySet(key));
    }
    if (store != null) {
      set.addAll(store.getParamKeySet(key));
    }
    return set;
  }

  /**
   * Null or empty text gives defaultValue; anything else goes straight to Integer.parseInt, so
   * "250" gives 250 while " 250", "2.5" or a value past the int range throws
   * NumberFormatException, which is not caught here.
   */
  public static int getIntegerParam(Terminal terminal, Store store, String key, int defaultValue) {
    int value = defaultValue;

    String str = getParam(terminal, store, key);
    if (str != null && str.length() != 0) {
      value = Integer.parseInt(str);
    }

    return value;
  }

  /**
   * Same flow as getIntegerParam but with Long.parseLong, so "5000000000" parses here where the
   * int getter would throw.
   */
  public static long getLongParam(Terminal terminal, Store store, String key, long defaultValue) {
    long value = defaultValue;

    String str = getParam(terminal, store, key);
    if (str != null && str.length() != 0) {
      value = Long.parseLong(str);
    }

    return value;
  }

  /**
   * Boolean.parseBoolean returns true only for "true" in any letter case and false for null, so a
   * missing key, "yes" and "1" all give false; the initial false is always overwritten. There is
   * no default parameter, so absence always means false.
   */
  public static boolean getBooleanParam(Terminal terminal, Store store, String key) {
    boolean value = false;
    String str = getParam(terminal, store, key);
    value = Boolean.parseBoolean(str);
    return value;
  }

  /**
   * A null terminal limits the lookup to the store; an unset or empty value gives 500, and a null
   * store also gives 500 because getParam returns null.
   */
  public static int getSocketConnectTimeout(Store store) {
    return getIntegerParam(null, store, SOCKET_CONNECT_TIMEOUT, 500);
  }

  /**
   * Falls back to 0 when the store has no usable value; the three handler timeouts below use this
   * result as their default.
   */
  public static int getSocketReadTimeout(Store store) {
    return getIntegerParam(null, store, SOCKET_READ_TIMEOUT, 0);
  }

  /**
   * Store-level only, with 0 as the fallback when the key is unset or empty.
   */
  public static int getSocketLongReadTimeout(Store store) {
    return getIntegerParam(null, store, SOCKET_LONG_READ_TIMEOUT, 0);
  }

  /**
   * The fallback getSocketReadTimeout(store) is evaluated before the handler key is read, on every
   * call; so a malformed SOCKET_READ_TIMEOUT throws even when this handler key holds a valid
   * number. With the handler key unset and SOCKET_READ_TIMEOUT "3000", the result is 3000; with
   * both unset it is 0.
   */
  public static int getSocketStoreHandlerReadTimeout(Store store) {
    return getIntegerParam(null, store, SOCKET_STORE_HANDLER_READ_TIMEOUT, getSocketReadTimeout(store));
  }

  /**
   * Same two-level fallback as the store handler: menu handler key, then SOCKET_READ_TIMEOUT, then
   * 0.
   */
  public static int getSocketMenuHandlerReadTimeout(Store store) {
    return getIntegerParam(null, store, SOCKET_MENU_HANDLER_READ_TIMEOUT, getSocketReadTimeout(store));
  }

  /**
   * Same two-level fallback for the order handler, with the general read timeout computed first as
   * the default.
   */
  public static int getSocketOrderHandlerReadTimeout(Store store) {
    return getIntegerParam(null, store, SOCKET_ORDER_HANDLER_READ_TIMEOUT, getSocketReadTimeout(store));
  }

 /**
  * The resource bundle is asked for "GRATUITY" before the store is consulted, so that lookup runs
  * on every call even when the store supplies a label; an empty stored label is returned as is,
  * because only null triggers the default.
  */
 public static String getGratuityLabel(Store store, ResourceBundle explRes) {
  return getParam(null, store, GRATUITY_LABEL, explRes.getString("GRATUITY"));
  }

  /**
   * These are int codes rather than key names, with the three values 0, 1 and 2 distinct, so they
   * compare against a parsed integer, not a stored string.
   */
  public static final int CASH_HANDLING_NO_RESTRICTIONS = 0;
  public static final int CASH_HANDLING_ENFORCE_CASH_IN_ON_CASH_DRAWER = 1;
  public static final int CASH_HANDLING_ON_CASH_DRAWER_ONLY = 2;

  /**
   * Plain int defaults rather than key names; they are not fed through getParam here.
   */
  public static final int DEFAULT_XML_RPC_PORT = 9090;
  public static final int DEFAULT_REST_API_PORT = 4442;

}
