/*
 * Names over a thousand int constants, grouped by prefix, and declares two user lookups that take
 * a Store. In most groups the values count up from 0 with one name per value, which is the shape
 * of a positional record or result layout. The same small numbers recur from group to group, so a
 * value means something only together with the group it came from. Two pairs of groups number the
 * same items at different offsets: CASH_IN_OUT_ with WRITE_CASH_IN_OUT_, and
 * SAFE_DEPOSIT_WITHDRAWAL_ with WRITE_SAFE_DEPOSIT_WITHDRAWAL_. All behaviour lives in
 * implementations of the two methods; the constants carry none.
 */
package com.selnoto;

import java.util.List;

/**
 * As interface fields, every constant here is implicitly public, static and final, so the public
 * modifiers add nothing. Any class implementing StoreHandler can use the names without
 * qualification. Each one is initialised by a constant expression, which makes it a compile-time
 * constant that javac copies into every class that reads it. After a value changes, each class
 * that uses it must be recompiled, or it keeps the old number.
 */
public interface StoreHandler {
    /**
     * Status result slots run 0 through 3. The opened-by/on/from order here differs from the
     * STORE_OPENED_ names further down. There FROM is 19 and ON is 20, while here ON is 2 and FROM
     * is 3, so copying between the two layouts has to go name by name rather than by adding one
     * fixed offset.
     */
    public int RET_STATUS_BATCH_ID = 0;
    public int RET_STATUS_LOCAL_OPENED_BY = 1;
    public int RET_STATUS_LOCAL_OPENED_ON = 2;
    public int RET_STATUS_LOCAL_OPENED_FROM = 3;
    /**
     * Slot 0 for the processed flag and slot 1 for a group-specific value recurs across the RET_
     * names. RET_PAYMENT_REFS, RET_CUSTOMER_ID, RET_MESSAGE, RET_SALE_COUNT,
     * RET_USER_CLOCK_MESSAGE and RET_USER_TRACK1_USER_ID all use 1. RET_CUSTOMER_PROCESSED and
     * RET_USER_CLOCK_PROCESSED use 0. Nothing in a value tells which result shape it belongs to;
     * the caller has to know which call produced the result.
     */
    public int RET_PROCESSED = 0;
    public int RET_PAYMENT_REFS = 1;
    public int RET_CUSTOMER_PROCESSED = 0;
    public int RET_CUSTOMER_ID = 1;
    /**
     * RET_MESSAGE and RET_SALE_COUNT share 1, and the sale and refund figures continue at 2, 3 and
     * 4. Any result read with RET_REFUND_TOTAL therefore needs at least five positions, 0 to 4.
     */
    public int RET_MESSAGE = 1;
    public int RET_SALE_COUNT = 1;
    public int RET_SALE_TOTAL = 2;
    public int RET_REFUND_COUNT = 3;
    public int RET_REFUND_TOTAL = 4;
    /**
     * The user-clock slots run 0 to 3, with the message at 1 ahead of the attendance id at 2 and
     * the attendance at 3. RET_USER_CLOCK_MESSAGE has the same value as RET_MESSAGE, so a reader
     * that takes slot 1 as the message reaches the same position under either name.
     */
    public int RET_USER_CLOCK_PROCESSED = 0;
    public int RET_USER_CLOCK_MESSAGE = 1;
    public int RET_USER_CLOCK_ATTENDANCE_ID = 2;
    public int RET_USER_CLOCK_ATTENDANCE = 3;
    /**
     * Defined from RET_PROCESSED rather than as a literal, so it is 0 now and follows
     * RET_PROCESSED if that value changes. It still counts as a compile-time constant because its
     * right-hand side is one.
     */
    public int RET_USER_TRACK1_PROCESSED = RET_PROCESSED;
    public int RET_USER_TRACK1_USER_ID = 1;
    /**
     * Shares 0 with RET_PROCESSED, RET_CUSTOMER_PROCESSED, RET_USER_CLOCK_PROCESSED and
     * RET_USER_TRACK1_PROCESSED.
     */
    public int RET_ALL_ORDERS_CLOSED = 0;
    /**
     * Three positions, 0..2: the millisecond form of the update date at 1 sits between
     * DATE_UPDATED at 0 and the payload at DATA 2.
     */
    public int DATE_UPDATED = 0;
    public int DATE_UPDATED_MILLIS = 1;
    public int DATA = 2;
    /**
     * OBJ_DATA and DATA are both 2, so code that reaches the payload with either name lands on the
     * same position, even though the two slots before it mean different things in each group.
     */
    public int OBJ_TYPE = 0;
    public int OBJ_DISABLED = 1;
    public int OBJ_DATA = 2;
    /**
     * MESSAGE_READ_ positions 0..2 form their own user, terminal and date layout. They are
     * separate from MESSAGE_READ at 7 in the MESSAGE_ group below, which shares the word READ but
     * is a position in the message layout.
     */
    public int MESSAGE_READ_USER_ID = 0;
    public int MESSAGE_READ_TERMINAL_ID = 1;
    public int MESSAGE_READ_DATE = 2;
    /**
     * Loyalty settings take 0 through 11 with no gaps. The redemption settings sit at 3 and 4,
     * between points per visit at 2 and the threshold at 5. The visit minimum and the allowance
     * come after LOYALTY_PARAMS at 9, so the next new setting would take 12.
     */
    public int LOYALTY_PRICE_MULTIPLIER = 0;
    public int LOYALTY_PRICE_ROUNDING_METHOD = 1;
    public int LOYALTY_POINT_PER_VISIT = 2;
    public int LOYALTY_REDEMTPION_PRICE_MULTIPLIER = 3;
    public int LOYALTY_REDEMTPION_PRICE_ROUNDING_METHOD = 4;
    public int LOYALTY_POINTS_THRESHOLD = 5;
    public int LOYALTY_PARTIAL_LOYALTY_ON_COMP = 6;
    public int LOYALTY_PARTIAL_LOYALTY_ROUNDING_METHOD = 7;
    public int LOYALTY_LOYALTY_ON_DISCOUNTED_ORDERS = 8;
    public int LOYALTY_PARAMS = 9;
    public int LOYALTY_VISIT_MINIMUM_PURCHASE = 10;
    public int LOYALTY_ALLOWANCE = 11;
    /**
     * Message positions run 0..7. By name, slot 3 flags whether the expiry date at 4 is null, and
     * it comes before that date in the order, so a reader can test 3 before using 4.
     */
    public int MESSAGE_ID = 0;
    public int MESSAGE_DESCRIPTION = 1;
    public int MESSAGE_VALID_DATE = 2;
    public int MESSAGE_IS_EXPIRE_DATE_NULL = 3;
    public int MESSAGE_EXPIRE_DATE = 4;
    public int MESSAGE_TYPE = 5;
    public int MESSAGE_RECIPIENTS = 6;
    public int MESSAGE_READ = 7;
    /**
     * Broadcast message positions 0..3 put a name at 1, which the MESSAGE_ layout lacks. That
     * pushes description to 2 and type to 3, where the message layout has MESSAGE_DESCRIPTION at 1
     * and MESSAGE_TYPE at 5. Neither layout can be read with the other's names.
     */
    public int BROADCAST_MESSAGE_ID = 0;
    public int BROADCAST_MESSAGE_NAME = 1;
    public int BROADCAST_MESSAGE_DESCRIPTION = 2;
    public int BROADCAST_MESSAGE_TYPE = 3;
    /**
     * PERMISSION_ and PARAM_ are both two-slot pairs at 0 and 1, id/name and key/value. The same
     * 0/1 pattern appears later for REASON_, CASH_DRAWER_, CUSTOM_PAYMENT_TYPE_ and CHARITY_.
     */
    public int PERMISSION_ID = 0;
    public int PERMISSION_NAME = 1;
    public int PARAM_KEY = 0;
    public int PARAM_VALUE = 1;
    /**
     * Object type codes run from 0 to 32. No name here takes 11, so the codes do not form a dense
     * range, and a table indexed by them would have one unnamed entry. A new type code has to
     * avoid every value already listed; the highest is 32.
     */
    public int TYPE_COMP = 0;
    public int TYPE_MESSAGE = 1;
    public int TYPE_PERMISSION = 2;
    public int TYPE_PARAM = 3;
    public int TYPE_STORE = 4;
    public int TYPE_TAX = 5;
    public int TYPE_TERMINAL = 6;
    public int TYPE_USER = 7;
    public int TYPE_PREPARATION = 8;
    public int TYPE_PREPARATION_GROUP = 9;
    public int TYPE_AREA = 10;
    public int TYPE_AREA_SHAPE = 12;
    public int TYPE_AREA_LOCATION = 13;
    public int TYPE_ATTENDANCE = 14;
    public int TYPE_CASH_IN_OUT = 15;
    public int TYPE_CASH_DRAWER = 16;
    public int TYPE_CASH_IN_OUT_PETTY_CASH = 17;
    public int TYPE_ROLE = 18;
    public int TYPE_DISCOUNT = 19;
    public int TYPE_MAPPOINT = 20;
    public int TYPE_CASH_IN_OUT_PETTY_CASH_TYPES = 21;
    public int TYPE_ALERT = 22;
    public int TYPE_RULE = 23;
    public int TYPE_LOYALTY = 24;
    public int TYPE_AUTH_REQUEST = 25;
    public int TYPE_BROADCAST_MESSAGE = 26;
    public int TYPE_SCHEDULE = 27;
    public int TYPE_SAFE = 28;
    public int TYPE_PAYMENT_TERMINAL = 29;
    public int TYPE_CUSTOM_PAYMENT_TYPE = 30;
    public int TYPE_CHARITY = 31;
    public int TYPE_CUSTOM_MEASUREMENT_UNIT = 32;
    /**
     * A rule record uses 0..3 for id, type, params and name. The RULE_TYPE_ names that follow are
     * codes rather than positions, even though they fall in the same small range.
     * RULE_TYPE_X_FOR_Y and RULE_NAME are both 3 with unrelated meanings.
     */
    public int RULE_ID = 0;
    public int RULE_TYPE = 1;
    public int RULE_PARAMS = 2;
    public int RULE_NAME = 3;
    /**
     * Rule type codes run 0..7, each used once. RULE_TYPE_CUSTOMER_ORDER_DEFAULT_ITEM holds 0 and
     * is declared last, so reading the block from the top hides that 0 is already taken.
     */
    public int RULE_TYPE_NON_COMPABLE_RECIPE_GROUP = 1;
    public int RULE_TYPE_NON_DISCOUNTABLE_RECIPE_GROUP = 2;
    public int RULE_TYPE_X_FOR_Y = 3;
    public int RULE_TYPE_PERCENTAGE_DEFAULT_ITEM = 4;
    public int RULE_TYPE_CUSTOMER_ORDER_TAX_EXEMPT = 5;
    public int RULE_TYPE_CUSTOMER_ORDER_RECIPE_GROUPS = 6;
    public int RULE_TYPE_DONATION = 7;
    public int RULE_TYPE_CUSTOMER_ORDER_DEFAULT_ITEM = 0;
    /**
     * Alert record positions run 0..7: id and type first, then the three mail recipient fields at
     * 2..4 in to/cc/bcc order, SMS at 5, params at 6 and the user id at 7.
     */
    public int ALERT_ID = 0;
    public int ALERT_TYPE = 1;
    public int ALERT_TO = 2;
    public int ALERT_CC = 3;
    public int ALERT_BCC = 4;
    public int ALERT_SMS = 5;
    public int ALERT_PARAMS = 6;
    public int ALERT_USER_ID = 7;
    /**
     * Alert type codes cover 0 through 14 once each but are declared out of numeric order: 5..7
     * first, then 0..4, then 8, 9, 11, 10, 12, 13 and 14. The highest value is 14, so the next
     * free code is 15.
     */
    public int ALERT_TYPE_MAIN_ITEM_AVAILABILITY_CHANGE = 5;
    public int ALERT_TYPE_MAIN_ITEM_PRICE_CHANGE = 6;
    public int ALERT_TYPE_SHIFT_LONGER_THAN = 7;
    public int ALERT_TYPE_STORE_OPENED = 0;
    public int ALERT_TYPE_STORE_CLOSED = 1;
    public int ALERT_TYPE_ORDER_COMPED_MORE_THAN = 2;
    public int ALERT_TYPE_ORDER_FULLY_COMPED = 3;
    public int ALERT_TYPE_ORDER_TOTAL_MORE_THAN = 4;
    public int ALERT_TYPE_REPORTED_TIPS_LOWER_THAN = 8;
    public int ALERT_TYPE_ATTENDANCE = 9;
    public int ALERT_TYPE_ASSIGNED_DRIVER = 11;
    public int ALERT_TYPE_SELECTION_REMOVED = 10;
    public int ALERT_TYPE_ITEM_SOLD = 12;
    public int ALERT_TYPE_PAYMENT_VOIDED = 13;
    public int ALERT_TYPE_ORDER_ZEROED = 14;
    /**
     * STORE_ID opens the store layout at 0. The STORE_PASSWORD_ names reuse 0, 1 and 2 for a salt,
     * hash and creation-date triple of their own. STORE_PASSWORD_SALT equals STORE_ID and
     * STORE_PASSWORD_HASH equals STORE_NAME as numbers, so only where they are applied tells them
     * apart.
     */
    public int STORE_ID = 0;
    public int STORE_PASSWORD_SALT = 0;
    public int STORE_PASSWORD_HASH = 1;
    public int STORE_PASSWORD_DATE_CREATED = 2;
    /**
     * With the id, the store positions cover 0 through 55, each used once, for 56 positions in
     * all. The declarations are not in numeric order: STORE_FAX at 27 and STORE_CHARITIES at 55
     * sit among the teens. Any array read or written with these names needs length 56, and the
     * next new store position is 56, not one above the last line's value.
     */
    public int STORE_NAME = 1;
    public int STORE_ADDRESS = 2;
    public int STORE_CITY = 3;
    public int STORE_STATE = 4;
    public int STORE_ZIP = 5;
    public int STORE_TEL = 6;
    public int STORE_COMPS = 7;
    public int STORE_MENUS = 8;
    public int STORE_MESSAGES = 9;
    public int STORE_ORDER_TYPES = 10;
    public int STORE_PAYMENT_TYPES = 11;
    public int STORE_TAXES = 12;
    public int STORE_TERMINALS = 13;
    public int STORE_USERS = 14;
    public int STORE_PRINTERS = 15;
    public int STORE_PREPARATION_GROUPS = 16;
    public int STORE_FAX = 27;
    public int STORE_AREAS = 17;
    public int STORE_CHARITIES = 55;
    /**
     * The opened-by, opened-from and opened-on triple takes 18, 19 and 20, followed by the batch
     * id at 21. The matching RET_STATUS_ slots above use a different order for ON and FROM.
     */
    public int STORE_OPENED_BY = 18;
    public int STORE_OPENED_FROM = 19;
    public int STORE_OPENED_ON = 20;
    public int STORE_BATCH_ID = 21;
    /**
     * The STORE_PAYMENT_TYPES_ settings are scattered through the layout, all apart from the
     * payment type list at 11. Cash back is at 22, open drawer at 32, before tax only at 39, no
     * gratuity by default at 46, no tip line at 47, and the three receipt settings at 52..54.
     */
    public int STORE_PAYMENT_TYPES_ALLOW_CASH_BACK = 22;
    public int STORE_ROLES = 23;
    public int STORE_DISCOUNTS = 24;
    public int STORE_MAPPOINTS = 25;
    public int STORE_WEBSITE = 26;
    public int STORE_STORE_PASSWORDS = 28;
    public int STORE_KITCHEN_DISPLAYS = 29;
    public int STORE_ALERTS = 30;
    public int STORE_RULES = 31;
    public int STORE_PAYMENT_TYPES_OPEN_DRAWER = 32;
    public int STORE_AUTH_REQUESTS = 33;
    public int STORE_LOCALE = 34;
    /**
     * The four locales use 34..37 in the order locale 34, display 36, receipt 35 and announcer 37.
     * Assigning slots by declaration order would give display and receipt each other's positions.
     */
    public int STORE_DISPLAY_LOCALE = 36;
    public int STORE_RECEIPT_LOCALE = 35;
    public int STORE_ANNOUNCER_LOCALE = 37;
    public int STORE_BROADCAST_MESSAGES = 38;
    public int STORE_PAYMENT_TYPES_BEFORE_TAX_ONLY = 39;
    /**
     * The three card discount rates are store positions 40..42. The cash in/out layout carries its
     * own rate positions: CASH_IN_OUT_CREDIT_CARD_DISCOUNT_RATE at 203, ONLINE at 228 and DEBIT at
     * 229. The same rate therefore has unrelated numbers in the two layouts.
     */
    public int STORE_CREDIT_CARD_DISCOUNT_RATE = 40;
    public int STORE_ONLINE_CREDIT_CARD_DISCOUNT_RATE = 41;
    public int STORE_DEBIT_CARD_DISCOUNT_RATE = 42;
    public int STORE_CURRENCY_CODE = 43;
    public int STORE_FOREIGN_CURRENCY_CODES = 44;
    public int STORE_HISTORY_FOREIGN_CURRENCY_CODES = 45;
    public int STORE_PAYMENT_TYPES_NO_GRATUITY_BY_DEFAULT = 46;
    public int STORE_PAYMENT_TYPES_NO_TIP_LINE = 47;
    public int STORE_LOGO_PATH = 48;
    public int STORE_LOGO_LAST_MODIFIED = 49;
    public int STORE_RECEIPT_LOGO_PATH = 50;
    public int STORE_RECEIPT_LOGO_LAST_MODIFIED = 51;
    public int STORE_PAYMENT_TYPES_MERCHANT_RECEIPT = 52;
    public int STORE_PAYMENT_TYPES_CUSTOMER_RECEIPT = 53;
    public int STORE_PAYMENT_TYPES_PROMPT_FOR_RECEIPT = 54;
    /**
     * Safe positions 0..4 are SAFE_ID, SAFE_NAME, SAFE_USE_BREAK_DOWN,
     * SAFE_BREAK_DOWN_BY_CURRENCY_CODE and SAFE_DEPOSIT_WITHDRAWALS. SAFE_CURRENCY_CODE and
     * SAFE_BREAK_DOWN reuse 0 and 1 as a two-slot pair of their own, so SAFE_CURRENCY_CODE equals
     * SAFE_ID as a number.
     */
    public int SAFE_ID = 0;
    public int SAFE_NAME = 1;
    public int SAFE_USE_BREAK_DOWN = 2;
    public int SAFE_CURRENCY_CODE = 0;
    public int SAFE_BREAK_DOWN = 1;
    public int SAFE_BREAK_DOWN_BY_CURRENCY_CODE = 3;
    public int SAFE_DEPOSIT_WITHDRAWALS = 4;
    /**
     * User positions run 0..14, each used once. USER_TRACK1 at 5 and USER_FMD at 13 each have a
     * USER_TRACK1_ or USER_FMD_ group below that numbers its own fields from 0.
     */
    public int USER_ID = 0;
    public int USER_FIRST_NAME = 1;
    public int USER_LAST_NAME = 2;
    public int USER_EMAIL = 3;
    public int USER_PASSWORD = 4;
    public int USER_TRACK1 = 5;
    public int USER_EMPLOYEE_NUMBER = 6;
    public int USER_PERMISSIONS = 7;
    public int USER_ROLES = 8;
    public int USER_MAX_COMP = 9;
    public int USER_SMS = 10;
    public int USER_LOCALE = 11;
    public int USER_TIP_WEIGHT = 12;
    public int USER_FMD = 13;
    public int USER_PARAMS = 14;
    /**
     * FMD and track entries both put the store id at 0, the user id at 1 and the value itself at
     * 2.
     */
    public int USER_FMD_STORE_ID = 0;
    public int USER_FMD_USER_ID = 1;
    public int USER_FMD_FMD = 2;
    public int USER_TRACK1_STORE_ID = 0;
    public int USER_TRACK1_USER_ID = 1;
    /**
     * USER_TRACK1_FORCE is 3 and is declared before USER_TRACK1_TRACK1 at 2. The track entry
     * therefore has four positions, 0..3, whatever order these lines are in.
     */
    public int USER_TRACK1_FORCE = 3;
    public int USER_TRACK1_TRACK1 = 2;
    /**
     * Authorization request positions run 0..13, each used once. The ids and creator take 0..2 and
     * the note and status 3..4. Recipients, permissions and params take 5..7, then the decision
     * maker, reason, decided-on and applied-on take 8..11. The local-created and updated values
     * come last at 12 and 13.
     */
    public int AUTH_REQUEST_ID = 0;
    public int AUTH_REQUEST_REMOTE_ID = 1;
    public int AUTH_REQUEST_CREATOR_ID = 2;
    public int AUTH_REQUEST_NOTE = 3;
    public int AUTH_REQUEST_STATUS = 4;
    public int AUTH_REQUEST_RECIPIENTS = 5;
    public int AUTH_REQUEST_PERMISSIONS = 6;
    public int AUTH_REQUEST_PARAMS = 7;
    public int AUTH_REQUEST_DECISION_MAKER_ID = 8;
    public int AUTH_REQUEST_DECISION_REASON = 9;
    public int AUTH_REQUEST_DECIDED_ON = 10;
    public int AUTH_REQUEST_APPLIED_ON = 11;
    public int AUTH_REQUEST_LOCAL_CREATED = 12;
    public int AUTH_REQUEST_UPDATED = 13;
    /**
     * Terminal positions are split between this block and a later one. Here they are 0, 1, 2, 8
     * and 6; the later lines add 3 to 5, 10, 9, 7 and 11 to 13. Together they use 0 through 13
     * once each, so a terminal record has 14 positions and the next free one is 14.
     * TERMINAL_INFO_, TERMINAL_SETUP_ and TERMINAL_CASH_DRAWER_ restart at 0 and are outside that
     * count.
     */
    public int TERMINAL_ID = 0;
    public int TERMINAL_NAME = 1;
    public int TERMINAL_AREA_ID = 2;
    public int TERMINAL_CASH_DRAWERS = 8;
    public int TERMINAL_PARAMS = 6;
    /**
     * Payment terminal positions 0..2 are separate from TERMINAL_PAYMENT_TERMINAL_ID at 13, which
     * is a slot in the terminal record whose name refers to this id.
     */
    public int PAYMENT_TERMINAL_ID = 0;
    public int PAYMENT_TERMINAL_NAME = 1;
    public int PAYMENT_TERMINAL_PARAMS = 2;
    /**
     * TERMINAL_CASH_DRAWER_ pairs the id with a URL at 1, while the plain CASH_DRAWER_ pair puts a
     * name at 1. The two pairs share numbers but not meaning at position 1.
     */
    public int TERMINAL_CASH_DRAWER_ID = 0;
    public int TERMINAL_CASH_DRAWER_URL = 1;
    public int CASH_DRAWER_ID = 0;
    public int CASH_DRAWER_NAME = 1;
    /**
     * Area positions 0..4 end with the location list at 4. Shape and location entries have their
     * own layouts below, each restarting at 0.
     */
    public int AREA_ID = 0;
    public int AREA_NAME = 1;
    public int AREA_DESCRIPTION = 2;
    public int AREA_RGB_BACKGROUND_COLOR = 3;
    public int AREA_LOCATIONS = 4;
    /**
     * Shape positions run 0..8: id and type, then x, y, width and height at 2..5, stroke and fill
     * colours at 6 and 7, and the angle last at 8.
     */
    public int AREA_SHAPE_ID = 0;
    public int AREA_SHAPE_TYPE = 1;
    public int AREA_SHAPE_X = 2;
    public int AREA_SHAPE_Y = 3;
    public int AREA_SHAPE_WIDTH = 4;
    public int AREA_SHAPE_HEIGHT = 5;
    public int AREA_SHAPE_RGB_STROKE_COLOR = 6;
    public int AREA_SHAPE_RGB_FILL_COLOR = 7;
    public int AREA_SHAPE_ANGLE = 8;
    /**
     * Location positions run 0..7. AREA_LOCATION_AREA_SHAPE and AREA_LOCATION_AREA_SHAPE_ID are
     * both 7, so writing under either name writes the same slot. Whatever is stored there must
     * suit readers using either name.
     */
    public int AREA_LOCATION_ID = 0;
    public int AREA_LOCATION_NAME = 1;
    public int AREA_LOCATION_SHORT_NAME = 2;
    public int AREA_LOCATION_X = 3;
    public int AREA_LOCATION_Y = 4;
    public int AREA_LOCATION_SEATS = 5;
    public int AREA_LOCATION_RGB_TEXT_COLOR = 6;
    public int AREA_LOCATION_AREA_SHAPE = 7;
    public int AREA_LOCATION_AREA_SHAPE_ID = 7;
    /**
     * Attendance positions run 0 to 44, each used once, for 45 positions in all. ATTENDANCE_ID at
     * 0 is declared after 1..7, so the first line is not the first position. A new attendance
     * field starts at 45.
     */
    public int ATTENDANCE_USER_ID = 1;
    public int ATTENDANCE_START = 2;
    public int ATTENDANCE_END = 3;
    public int ATTENDANCE_START_FORCED_BY_ID = 4;
    public int ATTENDANCE_START_FORCED_REASON = 5;
    public int ATTENDANCE_CASH_TIPS = 6;
    public int ATTENDANCE_UPDATED = 7;
    public int ATTENDANCE_ID = 0;
    public int ATTENDANCE_REMOTE_ID = 8;
    public int ATTENDANCE_ELAPSED = 9;
    public int ATTENDANCE_END_RECONCILED = 10;
    public int ATTENDANCE_END_RECONCILED_BY = 11;
    public int ATTENDANCE_END_RECONCILED_NOTE = 12;
    /**
     * Wages, role, tip, gross sales and tax figures fill 13..18. The breaks list follows at 19;
     * its entries are numbered by the ATTENDANCE_BREAK_ names.
     */
    public int ATTENDANCE_HOURLY_WAGES = 13;
    public int ATTENDANCE_ROLE_ID = 14;
    public int ATTENDANCE_NON_CASH_TIPS = 15;
    public int ATTENDANCE_TIP_OUT = 16;
    public int ATTENDANCE_GROSS_SALES = 17;
    public int ATTENDANCE_TAX = 18;
    public int ATTENDANCE_BREAKS = 19;
    /**
     * Start reconciliation at 20..22 repeats end reconciliation at 10..12 in the same reconciled,
     * by, note order, exactly 10 higher.
     */
    public int ATTENDANCE_START_RECONCILED = 20;
    public int ATTENDANCE_START_RECONCILED_BY = 21;
    public int ATTENDANCE_START_RECONCILED_NOTE = 22;
    /**
     * Pay period and overtime settings take 23..42, each threshold, rate and running total in its
     * own slot. A second set of regular hours, overtime rate and running total hours sits at 30,
     * 32 and 33, matching 25, 26 and 27.
     */
    public int ATTENDANCE_PAY_PERIOD_START = 23;
    public int ATTENDANCE_PAY_PERIOD_END = 24;
    public int ATTENDANCE_REGULAR_HOURS = 25;
    public int ATTENDANCE_OVERTIME_RATE = 26;
    public int ATTENDANCE_RUNNING_TOTAL_HOURS = 27;
    public int ATTENDANCE_RUNNING_TOTAL_BREAKS = 28;
    public int ATTENDANCE_OVERTIME_MODE = 29;
    public int ATTENDANCE_REGULAR_HOURS_2 = 30;
    public int ATTENDANCE_EXTRA_OVERTIME_HOURS = 31;
    public int ATTENDANCE_OVERTIME_RATE_2 = 32;
    public int ATTENDANCE_RUNNING_TOTAL_HOURS_2 = 33;
    public int ATTENDANCE_EXTRA_OVERTIME_HOURS_THRESHOLD = 34;
    public int ATTENDANCE_EXTRA_OVERTIME_RATE = 35;
    public int ATTENDANCE_CONSECUTIVE_DAYS_OVERTIME = 36;
    public int ATTENDANCE_CONSECUTIVE_DAYS_OVERTIME_HOURS = 37;
    public int ATTENDANCE_CONSECUTIVE_DAYS_OVERTIME_RATE = 38;
    public int ATTENDANCE_CONSECUTIVE_DAYS_OVERTIME_RATE_2 = 39;
    public int ATTENDANCE_RUNNING_TOTAL_HOURS_TIMES_WAGES = 40;
    public int ATTENDANCE_RUNNING_CONSECUTIVE_DAYS = 41;
    public int ATTENDANCE_WEIGHTED_AVERAGE_HOURLY_WAGES = 42;
    public int ATTENDANCE_PREVIOUS_SHIFT_FINAL_START = 43;
    public int ATTENDANCE_DELIVERY_CHARGES = 44;
    /**
     * Break entries use 0..4: start and end, the reconciled start and end, and one reconciled-by
     * slot at 4 for both reconciled times.
     */
    public int ATTENDANCE_BREAK_START = 0;
    public int ATTENDANCE_BREAK_END = 1;
    public int ATTENDANCE_BREAK_START_RECONCILED = 2;
    public int ATTENDANCE_BREAK_END_RECONCILED = 3;
    public int ATTENDANCE_BREAK_RECONCILED_BY = 4;
    /**
     * Customer positions run 0..35, each used once, in declaration order. The four name fields
     * (full, first, middle initial, last) sit at 1..4, and the three card tracks at 15..17 come
     * ahead of the card number at 18. Latitude, longitude, params and allowance take 32..35, so
     * the next free position is 36.
     */
    public int CUSTOMER_ID = 0;
    public int CUSTOMER_NAME = 1;
    public int CUSTOMER_FIRST_NAME = 2;
    public int CUSTOMER_MIDDLE_INITIAL = 3;
    public int CUSTOMER_LAST_NAME = 4;
    public int CUSTOMER_DESCRIPTION = 5;
    public int CUSTOMER_EMAIL_ADDRESS = 6;
    public int CUSTOMER_HOME_NUMBER = 7;
    public int CUSTOMER_CELL_NUMBER = 8;
    public int CUSTOMER_ADDRESS = 9;
    public int CUSTOMER_CITY = 10;
    public int CUSTOMER_STATE = 11;
    public int CUSTOMER_ZIP = 12;
    public int CUSTOMER_NET_ON = 13;
    public int CUSTOMER_REMOTE_ID = 14;
    public int CUSTOMER_TRACK1 = 15;
    public int CUSTOMER_TRACK2 = 16;
    public int CUSTOMER_TRACK3 = 17;
    public int CUSTOMER_CARD_NUMBER = 18;
    public int CUSTOMER_DRIVING_DIRECTIONS = 19;
    public int CUSTOMER_COMP_PERCENTAGE = 20;
    public int CUSTOMER_ORDERS = 21;
    public int CUSTOMER_DATE_CREATED = 22;
    public int CUSTOMER_MESSAGE = 23;
    public int CUSTOMER_DATE_OF_BIRTH = 24;
    public int CUSTOMER_LOYALTY_POINTS = 25;
    public int CUSTOMER_COMPS = 26;
    public int CUSTOMER_FACEBOOK_USERNAME = 27;
    public int CUSTOMER_FACEBOOK_UID = 28;
    public int CUSTOMER_SUBSCRIBE = 29;
    public int CUSTOMER_UNSUBSCRIBE = 30;
    public int CUSTOMER_DATE_LAST_LOGIN = 31;
    public int CUSTOMER_LATITUDE = 32;
    public int CUSTOMER_LONGITUDE = 33;
    public int CUSTOMER_PARAMS = 34;
    public int CUSTOMER_ALLOWANCE = 35;
    /**
     * Comp positions 0..4 end with the schedule list at 4. SCHEDULE_ numbers its own fields 0..5,
     * with the start and end dates at 1 and 2 ahead of the daily times at 3 and 4 and the weekdays
     * at 5.
     */
    public int COMP_ID = 0;
    public int COMP_NAME = 1;
    public int COMP_PERCENTAGE = 2;
    public int COMP_PERMISSION = 3;
    public int COMP_SCHEDULES = 4;
    public int SCHEDULE_ID = 0;
    public int SCHEDULE_START_DATE = 1;
    public int SCHEDULE_END_DATE = 2;
    public int SCHEDULE_START_DAILY_TIME = 3;
    public int SCHEDULE_END_DAILY_TIME = 4;
    public int SCHEDULE_DAYS_OF_WEEK = 5;
    /**
     * Terminal setup positions 0..4 are independent of TERMINAL_PENDING_SETUPS, which is 5 in the
     * terminal record.
     */
    public int TERMINAL_SETUP_NAME = 0;
    public int TERMINAL_SETUP_INSTALL_DATE = 1;
    public int TERMINAL_SETUP_JAR_FILENAME = 2;
    public int TERMINAL_SETUP_RESTART = 3;
    public int TERMINAL_SETUP_CHECK_STORE_CLOSED = 4;
    public int REASON_ID = 0;
    public int REASON_NAME = 1;
    /**
     * Petty cash entry positions run 0..10, each used once. PETTY_CASH_TYPE at 8 is a position in
     * this entry, while the PETTY_CASH_TYPE_ pair below restarts at 0 with a name and a
     * credit/debit slot.
     */
    public int PETTY_CASH_USER_ID = 0;
    public int PETTY_CASH_TERMINAL_ID = 1;
    public int PETTY_CASH_CASH_DRAWER_ID = 2;
    public int PETTY_CASH_AMOUNT = 3;
    public int PETTY_CASH_NOTE = 4;
    public int PETTY_CASH_DATE = 5;
    public int PETTY_CASH_UPDATED = 6;
    public int PETTY_CASH_BATCH_ID = 7;
    public int PETTY_CASH_TYPE = 8;
    public int PETTY_CASH_INTERIM_DEPOSIT = 9;
    public int PETTY_CASH_CURRENCY_CODE = 10;
    public int PETTY_CASH_TYPE_NAME = 0;
    public int PETTY_CASH_TYPE_CREDIT_DEBIT = 1;
    /**
     * Role positions run 0..7, with permissions at 2 and the wage and tip weight at 5 and 6. Their
     * names echo USER_TIP_WEIGHT at 12 and ATTENDANCE_HOURLY_WAGES at 13, but the numbers differ.
     */
    public int ROLE_ID = 0;
    public int ROLE_NAME = 1;
    public int ROLE_PERMISSIONS = 2;
    public int ROLE_JOB_TITLE = 3;
    public int ROLE_WAIT_STAFF = 4;
    public int ROLE_HOURLY_WAGES = 5;
    public int ROLE_TIP_WEIGHT = 6;
    public int ROLE_GROUP = 7;
    /**
     * Discount positions run 0..5, with the role list at 3, the type list at 4 and the loyalty
     * points needed at 5.
     */
    public int DISCOUNT_ID = 0;
    public int DISCOUNT_NAME = 1;
    public int DISCOUNT_AMOUNT = 2;
    public int DISCOUNT_ROLES = 3;
    public int DISCOUNT_TYPES = 4;
    public int DISCOUNT_LOYALTY_POINTS_NEEDED = 5;
    /**
     * Customer search modes run 1..4, and none of them uses 0. SEARCH_BY_NAME, SEARCH_BY_PHONE and
     * SEARCH_BY_CARD_NUMBER have the same numbers as SEARCH_BY_TRACK_1, _2 and _3. A mode value is
     * therefore only meaningful together with the kind of search it is passed to.
     */
    public int SEARCH_BY_NAME = 1;
    public int SEARCH_BY_PHONE = 2;
    public int SEARCH_BY_CARD_NUMBER = 3;
    public int SEARCH_BY_EMAIL = 4;
    /**
     * The combined track modes write the tracks as decimal digits of the value: TRACK_12 is 12,
     * TRACK_13 is 13, TRACK_23 is 23 and TRACK_123 is 123. The single-track modes are just 1, 2
     * and 3.
     */
    public int SEARCH_BY_TRACK_1 = 1;
    public int SEARCH_BY_TRACK_12 = 12;
    public int SEARCH_BY_TRACK_123 = 123;
    public int SEARCH_BY_TRACK_23 = 23;
    public int SEARCH_BY_TRACK_13 = 13;
    public int SEARCH_BY_TRACK_2 = 2;
    public int SEARCH_BY_TRACK_3 = 3;
    /**
     * 0 is the any-track mode and the only track value that is not made of the digits 1, 2 and 3.
     */
    public int SEARCH_BY_TRACK_1_OR_2_OR_3 = 0;
    /**
     * This is the cash in/out read layout. The two PAYMENT names reuse 0 and 1, the same numbers
     * as CASH_IN_OUT_ID and CASH_IN_OUT_USER_ID, for a separate two-slot pair. Leaving that pair
     * aside, each value from 0 through 274 is used by exactly one name in this family, giving 275
     * positions, with CASH_IN_OUT_UPDATED at 29 and no store id.
     */
    public int CASH_IN_OUT_ID = 0;
    public int CASH_IN_OUT_PAYMENT_REMOTE_ID = 0;
    public int CASH_IN_OUT_USER_ID = 1;
    public int CASH_IN_OUT_PAYMENT_ORDER_REMOTE_ID = 1;
    /**
     * Positions 2..15 cover the batch and drawer first. The cash-in amount, date, terminal,
     * forcing user and break down follow at 4..8, then the calculated cash out at 9. The counted
     * cash out, amount, date, terminal, forcing user and break down take 10..15.
     */
    public int CASH_IN_OUT_BATCH_ID = 2;
    public int CASH_IN_OUT_CASH_DRAWER_ID = 3;
    public int CASH_IN_OUT_CASH_IN_AMOUNT = 4;
    public int CASH_IN_OUT_CASH_IN_DATE = 5;
    public int CASH_IN_OUT_CASH_IN_TERMINAL_ID = 6;
    public int CASH_IN_OUT_CASH_IN_FORCED_BY_ID = 7;
    public int CASH_IN_OUT_CASH_IN_BREAK_DOWN = 8;
    public int CASH_IN_OUT_CALCULATED_CASH_OUT_AMOUNT = 9;
    public int CASH_IN_OUT_CASH_OUT_COUNT = 10;
    public int CASH_IN_OUT_CASH_OUT_AMOUNT = 11;
    public int CASH_IN_OUT_CASH_OUT_DATE = 12;
    public int CASH_IN_OUT_CASH_OUT_TERMINAL_ID = 13;
    public int CASH_IN_OUT_CASH_OUT_FORCED_BY_ID = 14;
    public int CASH_IN_OUT_CASH_OUT_BREAK_DOWN = 15;
    /**
     * From 16 the totals come in sub total, gratuity, tip triples: cash at 16..18 and non-cash at
     * 19..21. Their adjustments take 22..27, each six above its plain entry, so the cash sub total
     * at 16 pairs with its adjustment at 22.
     */
    public int CASH_IN_OUT_CASH_SUB_TOTAL = 16;
    public int CASH_IN_OUT_CASH_GRATUITY = 17;
    public int CASH_IN_OUT_CASH_TIP = 18;
    public int CASH_IN_OUT_NON_CASH_SUB_TOTAL = 19;
    public int CASH_IN_OUT_NON_CASH_GRATUITY = 20;
    public int CASH_IN_OUT_NON_CASH_TIP = 21;
    public int CASH_IN_OUT_ADJUSTMENT_CASH_SUB_TOTAL = 22;
    public int CASH_IN_OUT_ADJUSTMENT_CASH_GRATUITY = 23;
    public int CASH_IN_OUT_ADJUSTMENT_CASH_TIP = 24;
    public int CASH_IN_OUT_ADJUSTMENT_NON_CASH_SUB_TOTAL = 25;
    public int CASH_IN_OUT_ADJUSTMENT_NON_CASH_GRATUITY = 26;
    public int CASH_IN_OUT_ADJUSTMENT_NON_CASH_TIP = 27;
    /**
     * The four in-drawer amounts take 33..36 but are declared before 28..32. The adjustment pair
     * at 35 and 36 sits two above the plain pair at 33 and 34.
     */
    public int CASH_IN_OUT_CASH_GRATUITY_IN_CASH_DRAWER = 33;
    public int CASH_IN_OUT_CASH_TIP_IN_CASH_DRAWER = 34;
    public int CASH_IN_OUT_ADJUSTMENT_CASH_GRATUITY_IN_CASH_DRAWER = 35;
    public int CASH_IN_OUT_ADJUSTMENT_CASH_TIP_IN_CASH_DRAWER = 36;
    /**
     * Order-creator payments sit at 28, the payments sub total and gratuity-and-tip at 30 and 31,
     * and petty cash at 32. That leaves 29 for CASH_IN_OUT_UPDATED, declared after them. The write
     * layout has no updated slot and uses 29 for the order-creator payments instead.
     */
    public int CASH_IN_OUT_PAYMENTS_BY_ORDER_CREATOR = 28;
    public int CASH_IN_OUT_PAYMENTS_SUB_TOTAL = 30;
    public int CASH_IN_OUT_PAYMENTS_GRATUITY_AND_TIP = 31;
    public int CASH_IN_OUT_PETTY_CASH = 32;
    public int CASH_IN_OUT_UPDATED = 29;
    /**
     * Tender triples run on from 37 in a fixed order: credit, ext credit, debit, ext debit,
     * coupon, check, gift and bill, ending at 60. Counting tenders from 0, tender n has its sub
     * total at 37 + 3n; bill is n = 7, which gives 58.
     */
    public int CASH_IN_OUT_CREDIT_SUB_TOTAL = 37;
    public int CASH_IN_OUT_CREDIT_GRATUITY = 38;
    public int CASH_IN_OUT_CREDIT_TIP = 39;
    public int CASH_IN_OUT_EXT_CREDIT_SUB_TOTAL = 40;
    public int CASH_IN_OUT_EXT_CREDIT_GRATUITY = 41;
    public int CASH_IN_OUT_EXT_CREDIT_TIP = 42;
    public int CASH_IN_OUT_DEBIT_SUB_TOTAL = 43;
    public int CASH_IN_OUT_DEBIT_GRATUITY = 44;
    public int CASH_IN_OUT_DEBIT_TIP = 45;
    public int CASH_IN_OUT_EXT_DEBIT_SUB_TOTAL = 46;
    public int CASH_IN_OUT_EXT_DEBIT_GRATUITY = 47;
    public int CASH_IN_OUT_EXT_DEBIT_TIP = 48;
    public int CASH_IN_OUT_COUPON_SUB_TOTAL = 49;
    public int CASH_IN_OUT_COUPON_GRATUITY = 50;
    public int CASH_IN_OUT_COUPON_TIP = 51;
    public int CASH_IN_OUT_CHECK_SUB_TOTAL = 52;
    public int CASH_IN_OUT_CHECK_GRATUITY = 53;
    public int CASH_IN_OUT_CHECK_TIP = 54;
    public int CASH_IN_OUT_GIFT_SUB_TOTAL = 55;
    public int CASH_IN_OUT_GIFT_GRATUITY = 56;
    public int CASH_IN_OUT_GIFT_TIP = 57;
    public int CASH_IN_OUT_BILL_SUB_TOTAL = 58;
    public int CASH_IN_OUT_BILL_GRATUITY = 59;
    public int CASH_IN_OUT_BILL_TIP = 60;
    /**
     * The adjustment triples at 61..84 repeat that tender order exactly 24 higher: the credit sub
     * total at 37 becomes 61, and the bill tip at 60 becomes 84.
     */
    public int CASH_IN_OUT_ADJUSTMENT_CREDIT_SUB_TOTAL = 61;
    public int CASH_IN_OUT_ADJUSTMENT_CREDIT_GRATUITY = 62;
    public int CASH_IN_OUT_ADJUSTMENT_CREDIT_TIP = 63;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_SUB_TOTAL = 64;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_GRATUITY = 65;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_TIP = 66;
    public int CASH_IN_OUT_ADJUSTMENT_DEBIT_SUB_TOTAL = 67;
    public int CASH_IN_OUT_ADJUSTMENT_DEBIT_GRATUITY = 68;
    public int CASH_IN_OUT_ADJUSTMENT_DEBIT_TIP = 69;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_SUB_TOTAL = 70;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_GRATUITY = 71;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_TIP = 72;
    public int CASH_IN_OUT_ADJUSTMENT_COUPON_SUB_TOTAL = 73;
    public int CASH_IN_OUT_ADJUSTMENT_COUPON_GRATUITY = 74;
    public int CASH_IN_OUT_ADJUSTMENT_COUPON_TIP = 75;
    public int CASH_IN_OUT_ADJUSTMENT_CHECK_SUB_TOTAL = 76;
    public int CASH_IN_OUT_ADJUSTMENT_CHECK_GRATUITY = 77;
    public int CASH_IN_OUT_ADJUSTMENT_CHECK_TIP = 78;
    public int CASH_IN_OUT_ADJUSTMENT_GIFT_SUB_TOTAL = 79;
    public int CASH_IN_OUT_ADJUSTMENT_GIFT_GRATUITY = 80;
    public int CASH_IN_OUT_ADJUSTMENT_GIFT_TIP = 81;
    public int CASH_IN_OUT_ADJUSTMENT_BILL_SUB_TOTAL = 82;
    public int CASH_IN_OUT_ADJUSTMENT_BILL_GRATUITY = 83;
    public int CASH_IN_OUT_ADJUSTMENT_BILL_TIP = 84;
    /**
     * Ext gift and room charge take triples at 85..90, with their adjustments at 91..96, six
     * higher. They fall outside the +24 pattern that links 37..60 to 61..84.
     */
    public int CASH_IN_OUT_EXT_GIFT_SUB_TOTAL = 85;
    public int CASH_IN_OUT_EXT_GIFT_GRATUITY = 86;
    public int CASH_IN_OUT_EXT_GIFT_TIP = 87;
    public int CASH_IN_OUT_ROOM_CHARGE_SUB_TOTAL = 88;
    public int CASH_IN_OUT_ROOM_CHARGE_GRATUITY = 89;
    public int CASH_IN_OUT_ROOM_CHARGE_TIP = 90;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_SUB_TOTAL = 91;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_GRATUITY = 92;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_TIP = 93;
    public int CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_SUB_TOTAL = 94;
    public int CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_GRATUITY = 95;
    public int CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_TIP = 96;
    /**
     * The other tender takes 98..100, with its adjustment at 101..103. The tip pool name, remote
     * id and cash tip total take 104..106; the pool weight at 107 is declared much further down.
     */
    public int CASH_IN_OUT_GRATUITY_AND_TIP_BY_SELECTION_CREATOR = 97;
    public int CASH_IN_OUT_OTHER_SUB_TOTAL = 98;
    public int CASH_IN_OUT_OTHER_GRATUITY = 99;
    public int CASH_IN_OUT_OTHER_TIP = 100;
    public int CASH_IN_OUT_ADJUSTMENT_OTHER_SUB_TOTAL = 101;
    public int CASH_IN_OUT_ADJUSTMENT_OTHER_GRATUITY = 102;
    public int CASH_IN_OUT_ADJUSTMENT_OTHER_TIP = 103;
    public int CASH_IN_OUT_TIP_POOL_NAME = 104;
    public int CASH_IN_OUT_TIP_POOL_REMOTE_ID = 105;
    public int CASH_IN_OUT_TIP_POOL_CASH_TIP_TOTAL = 106;
    public int TERMINAL_INFO_ID = 0;
    public int TERMINAL_INFO_OS = 1;
    public int TERMINAL_INFO_ARCHITECTURE = 2;
    public int TERMINAL_INFO_CPUS = 3;
    public int TERMINAL_INFO_RAM = 4;
    public int TERMINAL_INFO_SDK_VERSION = 5;
    public int TERMINAL_INFO_APP_VERSION = 6;
    public int TERMINAL_INFO_LIB_VERSION = 7;
    public int TERMINAL_INFO_IP = 8;
    public int TERMINAL_RETRIEVE_LOG = 3;
    public int TERMINAL_RETRIEVE_ALL_LOGS = 4;
    public int TERMINAL_PENDING_SETUPS = 5;
    public int TERMINAL_COMMAND = 10;
    public int TERMINAL_NUMBER = 9;
    public int TERMINAL_NETWORK_NAME = 7;
    public int TERMINAL_AREA_DISPLAYED_ID = 11;
    public int TERMINAL_DISABLED_BY_USER_ID = 12;
    public int TERMINAL_PAYMENT_TERMINAL_ID = 13;
    public int PREPARATION_GROUP_ID = 0;
    public int PREPARATION_GROUP_NAME = 1;
    public int PREPARATION_GROUP_MAX_ALLOWED = 2;
    public int PREPARATION_GROUP_MIN_ALLOWED = 3;
    public int PREPARATION_GROUP_STORE_WIDE = 4;
    public int PREPARATION_GROUP_PREPARATIONS = 5;
    public int PREPARATION_GROUP_BACKGROUND_COLOR = 6;
    public int PREPARATION_GROUP_FONT_COLOR = 7;
    public int PREPARATION_BACKGROUND_COLOR = 8;
    public int PREPARATION_FONT_COLOR = 9;
    public int PREPARATION_ID = 0;
    public int PREPARATION_NAME = 1;
    public int PREPARATION_PRICE = 2;
    public int PREPARATION_TAXES = 3;
    public int PREPARATION_MULTIPLIER = 5;
    public int PREPARATION_PREFIX = 6;
    public int PREPARATION_PREP_TIME = 7;
    public int PREPARATION_ANNOUNCER_NAME = 4;
    public int SINCE_LAST_OPEN = 0;
    public int SINCE_LAST_CLOCKIN = 1;
    public int SINCE_DATE_SPECIFIED = 2;
    public int TAX_ID = 0;
    public int TAX_NAME = 1;
    public int TAX_TYPE = 2;
    public int TAX_PERCENTAGE = 3;
    public int TAX_ROUNDING_METHOD = 4;
    public int TAX_BEFORE_LOYALTY = 5;
    public int TAX_TAX_GRATUITY = 6;
    public int CURRENT_TIME = 3;
    public int RET_SEARCH_CUSTOMER_ID = 0;
    public int RET_SEARCH_CUSTOMER_NAME = 1;
    public int RET_SEARCH_CUSTOMER_PHONE = 2;
    public int RET_SEARCH_CUSTOMER_ADDRESS = 3;
    public int RET_SEARCH_CUSTOMER_CITY = 4;
    public int RET_SEARCH_CUSTOMER_STATE = 5;
    public int RET_SEARCH_CUSTOMER_ZIP = 6;
    public int RET_SEARCH_CUSTOMER_EMAIL = 7;
    public int CUSTOM_PAYMENT_TYPE_ID = 0;
    public int CUSTOM_PAYMENT_TYPE_NAME = 1;
    public int CHARITY_ID = 0;
    public int CHARITY_NAME = 1;
    public int CUSTOM_MEASUREMENT_UNIT_ID = 0;
    public int CUSTOM_MEASUREMENT_UNIT_NAME = 1;
    public int CUSTOM_MEASUREMENT_UNIT_TYPE = 2;
    public int CUSTOM_MEASUREMENT_UNIT_UNIT = 3;
    public int CUSTOM_MEASUREMENT_UNIT_VALUE = 4;
    /**
     * Tip pool weight is 107, and the selection-creator block runs from 108 to 190. Its plain
     * entries at 108..148 and adjustment entries at 149..189 use one order: cash, non-cash, two
     * in-drawer singles, credit, ext credit, debit, ext debit, coupon, check, gift, ext gift,
     * bill, room charge and other. Each adjustment is exactly 41 above its plain entry, so the
     * credit sub total at 116 becomes 157.
     */
    public int CASH_IN_OUT_TIP_POOL_WEIGHT = 107;
    public int CASH_IN_OUT_SELECTION_CREATOR_CASH_SUB_TOTAL = 108;
    public int CASH_IN_OUT_SELECTION_CREATOR_CASH_GRATUITY = 109;
    public int CASH_IN_OUT_SELECTION_CREATOR_CASH_TIP = 110;
    public int CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_SUB_TOTAL = 111;
    public int CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_GRATUITY = 112;
    public int CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_TIP = 113;
    public int CASH_IN_OUT_SELECTION_CREATOR_CASH_GRATUITY_IN_CASH_DRAWER = 114;
    public int CASH_IN_OUT_SELECTION_CREATOR_CASH_TIP_IN_CASH_DRAWER = 115;
    public int CASH_IN_OUT_SELECTION_CREATOR_CREDIT_SUB_TOTAL = 116;
    public int CASH_IN_OUT_SELECTION_CREATOR_CREDIT_GRATUITY = 117;
    public int CASH_IN_OUT_SELECTION_CREATOR_CREDIT_TIP = 118;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_SUB_TOTAL = 119;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_GRATUITY = 120;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_TIP = 121;
    public int CASH_IN_OUT_SELECTION_CREATOR_DEBIT_SUB_TOTAL = 122;
    public int CASH_IN_OUT_SELECTION_CREATOR_DEBIT_GRATUITY = 123;
    public int CASH_IN_OUT_SELECTION_CREATOR_DEBIT_TIP = 124;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_SUB_TOTAL = 125;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_GRATUITY = 126;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_TIP = 127;
    public int CASH_IN_OUT_SELECTION_CREATOR_COUPON_SUB_TOTAL = 128;
    public int CASH_IN_OUT_SELECTION_CREATOR_COUPON_GRATUITY = 129;
    public int CASH_IN_OUT_SELECTION_CREATOR_COUPON_TIP = 130;
    public int CASH_IN_OUT_SELECTION_CREATOR_CHECK_SUB_TOTAL = 131;
    public int CASH_IN_OUT_SELECTION_CREATOR_CHECK_GRATUITY = 132;
    public int CASH_IN_OUT_SELECTION_CREATOR_CHECK_TIP = 133;
    public int CASH_IN_OUT_SELECTION_CREATOR_GIFT_SUB_TOTAL = 134;
    public int CASH_IN_OUT_SELECTION_CREATOR_GIFT_GRATUITY = 135;
    public int CASH_IN_OUT_SELECTION_CREATOR_GIFT_TIP = 136;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_SUB_TOTAL = 137;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_GRATUITY = 138;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_TIP = 139;
    public int CASH_IN_OUT_SELECTION_CREATOR_BILL_SUB_TOTAL = 140;
    public int CASH_IN_OUT_SELECTION_CREATOR_BILL_GRATUITY = 141;
    public int CASH_IN_OUT_SELECTION_CREATOR_BILL_TIP = 142;
    public int CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_SUB_TOTAL = 143;
    public int CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_GRATUITY = 144;
    public int CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_TIP = 145;
    public int CASH_IN_OUT_SELECTION_CREATOR_OTHER_SUB_TOTAL = 146;
    public int CASH_IN_OUT_SELECTION_CREATOR_OTHER_GRATUITY = 147;
    public int CASH_IN_OUT_SELECTION_CREATOR_OTHER_TIP = 148;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_SUB_TOTAL = 149;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_GRATUITY = 150;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_TIP = 151;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_SUB_TOTAL = 152;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_GRATUITY = 153;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_TIP = 154;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_GRATUITY_IN_CASH_DRAWER = 155;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_TIP_IN_CASH_DRAWER = 156;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_SUB_TOTAL = 157;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_GRATUITY = 158;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_TIP = 159;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_SUB_TOTAL = 160;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_GRATUITY = 161;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_TIP = 162;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_SUB_TOTAL = 163;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_GRATUITY = 164;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_TIP = 165;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_SUB_TOTAL = 166;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_GRATUITY = 167;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_TIP = 168;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_SUB_TOTAL = 169;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_GRATUITY = 170;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_TIP = 171;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_SUB_TOTAL = 172;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_GRATUITY = 173;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_TIP = 174;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_SUB_TOTAL = 175;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_GRATUITY = 176;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_TIP = 177;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_SUB_TOTAL = 178;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_GRATUITY = 179;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_TIP = 180;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_SUB_TOTAL = 181;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_GRATUITY = 182;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_TIP = 183;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_SUB_TOTAL = 184;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_GRATUITY = 185;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_TIP = 186;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_SUB_TOTAL = 187;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_GRATUITY = 188;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_TIP = 189;
    /**
     * The selection-creator calculated cash out closes the block at 190, as the counterpart of
     * CASH_IN_OUT_CALCULATED_CASH_OUT_AMOUNT at 9.
     */
    public int CASH_IN_OUT_SELECTION_CREATOR_CALCULATED_CASH_OUT_AMOUNT = 190;
    /**
     * Online credit has one triple per family: plain at 191..193, adjustment at 194..196,
     * selection creator at 197..199 and its adjustment at 200..202, each triple three above the
     * one before.
     */
    public int CASH_IN_OUT_ONLINE_CREDIT_SUB_TOTAL = 191;
    public int CASH_IN_OUT_ONLINE_CREDIT_GRATUITY = 192;
    public int CASH_IN_OUT_ONLINE_CREDIT_TIP = 193;
    public int CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_SUB_TOTAL = 194;
    public int CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_GRATUITY = 195;
    public int CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_TIP = 196;
    public int CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_SUB_TOTAL = 197;
    public int CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_GRATUITY = 198;
    public int CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_TIP = 199;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_SUB_TOTAL = 200;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_GRATUITY = 201;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_TIP = 202;
    /**
     * The credit card rate at 203 is followed by discount amounts for six tenders (non-cash,
     * credit, ext credit, debit, ext debit, online credit) in four runs of six. The runs are plain
     * 204..209, adjustment 210..215, selection creator 216..221 and selection-creator adjustment
     * 222..227. Each run sits 6 above the one before, so debit goes 207, 213, 219, 225.
     */
    public int CASH_IN_OUT_CREDIT_CARD_DISCOUNT_RATE = 203;
    public int CASH_IN_OUT_NON_CASH_DISCOUNT_AMOUNT = 204;
    public int CASH_IN_OUT_CREDIT_DISCOUNT_AMOUNT = 205;
    public int CASH_IN_OUT_EXT_CREDIT_DISCOUNT_AMOUNT = 206;
    public int CASH_IN_OUT_DEBIT_DISCOUNT_AMOUNT = 207;
    public int CASH_IN_OUT_EXT_DEBIT_DISCOUNT_AMOUNT = 208;
    public int CASH_IN_OUT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 209;
    public int CASH_IN_OUT_ADJUSTMENT_NON_CASH_DISCOUNT_AMOUNT = 210;
    public int CASH_IN_OUT_ADJUSTMENT_CREDIT_DISCOUNT_AMOUNT = 211;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_DISCOUNT_AMOUNT = 212;
    public int CASH_IN_OUT_ADJUSTMENT_DEBIT_DISCOUNT_AMOUNT = 213;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_DISCOUNT_AMOUNT = 214;
    public int CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 215;
    public int CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_DISCOUNT_AMOUNT = 216;
    public int CASH_IN_OUT_SELECTION_CREATOR_CREDIT_DISCOUNT_AMOUNT = 217;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_DISCOUNT_AMOUNT = 218;
    public int CASH_IN_OUT_SELECTION_CREATOR_DEBIT_DISCOUNT_AMOUNT = 219;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_DISCOUNT_AMOUNT = 220;
    public int CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_DISCOUNT_AMOUNT = 221;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_DISCOUNT_AMOUNT = 222;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_DISCOUNT_AMOUNT = 223;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_DISCOUNT_AMOUNT = 224;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_DISCOUNT_AMOUNT = 225;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_DISCOUNT_AMOUNT = 226;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 227;
    /**
     * The other two card rates come at 228 and 229, after the discount amounts rather than beside
     * the credit rate at 203.
     */
    public int CASH_IN_OUT_ONLINE_CREDIT_CARD_DISCOUNT_RATE = 228;
    public int CASH_IN_OUT_DEBIT_CARD_DISCOUNT_RATE = 229;
    /**
     * Play card repeats the four-family layout in triples: plain at 230..232, adjustment at
     * 233..235, selection creator at 236..238 and its adjustment at 239..241.
     */
    public int CASH_IN_OUT_PLAY_CARD_SUB_TOTAL = 230;
    public int CASH_IN_OUT_PLAY_CARD_GRATUITY = 231;
    public int CASH_IN_OUT_PLAY_CARD_TIP = 232;
    public int CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_SUB_TOTAL = 233;
    public int CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_GRATUITY = 234;
    public int CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_TIP = 235;
    public int CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_SUB_TOTAL = 236;
    public int CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_GRATUITY = 237;
    public int CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_TIP = 238;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_SUB_TOTAL = 239;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_GRATUITY = 240;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_TIP = 241;
    /**
     * The currency code is at 242, the foreign-currency cash out at 243 and its break down at 244.
     * The time-based tip pool settings take 245 and 246, and cash-due rounding takes 247.
     */
    public int CASH_IN_OUT_CURRENCY_CODE = 242;
    public int CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT = 243;
    public int CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT_BREAK_DOWN = 244;
    public int CASH_IN_OUT_TIP_POOL_TIME_BASED = 245;
    public int CASH_IN_OUT_TIP_POOL_TIME_BASED_GROUP = 246;
    public int CASH_IN_OUT_ROUND_CASH_DUE = 247;
    /**
     * The gratuity tax amounts occupy 248..251, but they are declared in the order 248, 250, 249,
     * 251. By value they run plain, adjustment, selection creator, selection-creator adjustment,
     * the same order the delivery charges use at 253..256.
     */
    public int CASH_IN_OUT_GRATUITY_TAX_AMOUNT = 248;
    public int CASH_IN_OUT_SELECTION_CREATOR_GRATUITY_TAX_AMOUNT = 250;
    public int CASH_IN_OUT_ADJUSTMENT_GRATUITY_TAX_AMOUNT = 249;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GRATUITY_TAX_AMOUNT = 251;
    public int CASH_IN_OUT_DELIVERY_CHARGES = 253;
    public int CASH_IN_OUT_ADJUSTMENT_DELIVERY_CHARGES = 254;
    public int CASH_IN_OUT_SELECTION_CREATOR_DELIVERY_CHARGES = 255;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DELIVERY_CHARGES = 256;
    /**
     * The shortage-recovery break downs for the local and the foreign currency take 257 and 258.
     */
    public int CASH_IN_OUT_CASH_OUT_RECOVER_SHORTAGE_BREAK_DOWN = 257;
    public int CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT_RECOVER_SHORTAGE_BREAK_DOWN = 258;
    /**
     * Surcharges cover four tenders (non-cash, credit, ext credit, online credit) in four runs of
     * four. The runs are plain 259..262, adjustment 263..266, selection creator 267..270 and its
     * adjustment 271..274, each four above the last; 274 is the highest position in the family.
     */
    public int CASH_IN_OUT_NON_CASH_SURCHARGE = 259;
    public int CASH_IN_OUT_CREDIT_SURCHARGE = 260;
    public int CASH_IN_OUT_EXT_CREDIT_SURCHARGE = 261;
    public int CASH_IN_OUT_ONLINE_CREDIT_SURCHARGE = 262;
    public int CASH_IN_OUT_ADJUSTMENT_NON_CASH_SURCHARGE = 263;
    public int CASH_IN_OUT_ADJUSTMENT_CREDIT_SURCHARGE = 264;
    public int CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_SURCHARGE = 265;
    public int CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_SURCHARGE = 266;
    public int CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_SURCHARGE = 267;
    public int CASH_IN_OUT_SELECTION_CREATOR_CREDIT_SURCHARGE = 268;
    public int CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_SURCHARGE = 269;
    public int CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_SURCHARGE = 270;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_SURCHARGE = 271;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_SURCHARGE = 272;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_SURCHARGE = 273;
    public int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_SURCHARGE = 274;
    /**
     * The attendance remote id takes 252, the value between the gratuity tax amounts and the
     * delivery charges, even though it is declared after 274. It is the value that completes
     * 0..274.
     */
    public int CASH_IN_OUT_ATTENDANCE_REMOTE_ID = 252;
    /**
     * Foreign-currency cash out entries use 0..5, with the adjusted cash tendered last at 5, after
     * the count and amount. The break-down pair below restarts at 0 with a currency code and a
     * break down.
     */
    public int FOREIGN_CURRENCY_CASH_OUT_CURRENCY_CODE = 0;
    public int FOREIGN_CURRENCY_CASH_OUT_CASH_TENDERED = 1;
    public int FOREIGN_CURRENCY_CASH_OUT_CALCULATED_CASH_OUT_AMOUNT = 2;
    public int FOREIGN_CURRENCY_CASH_OUT_CASH_OUT_COUNT = 3;
    public int FOREIGN_CURRENCY_CASH_OUT_CASH_OUT_AMOUNT = 4;
    public int FOREIGN_CURRENCY_CASH_OUT_ADJUSTMENT_CASH_TENDERED = 5;
    public int FOREIGN_CURRENCY_CASH_OUT_BREAK_DOWN_CURRENCY_CODE = 0;
    public int FOREIGN_CURRENCY_CASH_OUT_BREAK_DOWN = 1;
    /**
     * The write layout for cash in/out also has 275 positions, 0..274. It inserts the store id at
     * 1, which moves every read position from the user id through the adjusted non-cash tip up by
     * one, and it has no updated slot.
     */
    public int WRITE_CASH_IN_OUT_ID = 0;
    public int WRITE_CASH_IN_OUT_STORE_ID = 1;
    public int WRITE_CASH_IN_OUT_USER_ID = 2;
    public int WRITE_CASH_IN_OUT_BATCH_ID = 3;
    public int WRITE_CASH_IN_OUT_CASH_DRAWER_ID = 4;
    public int WRITE_CASH_IN_OUT_CASH_IN_AMOUNT = 5;
    public int WRITE_CASH_IN_OUT_CASH_IN_DATE = 6;
    public int WRITE_CASH_IN_OUT_CASH_IN_TERMINAL_ID = 7;
    public int WRITE_CASH_IN_OUT_CASH_IN_FORCED_BY_ID = 8;
    public int WRITE_CASH_IN_OUT_CASH_IN_BREAK_DOWN = 9;
    public int WRITE_CASH_IN_OUT_CALCULATED_CASH_OUT_AMOUNT = 10;
    public int WRITE_CASH_IN_OUT_CASH_OUT_COUNT = 11;
    public int WRITE_CASH_IN_OUT_CASH_OUT_AMOUNT = 12;
    public int WRITE_CASH_IN_OUT_CASH_OUT_DATE = 13;
    public int WRITE_CASH_IN_OUT_CASH_OUT_TERMINAL_ID = 14;
    public int WRITE_CASH_IN_OUT_CASH_OUT_FORCED_BY_ID = 15;
    public int WRITE_CASH_IN_OUT_CASH_OUT_BREAK_DOWN = 16;
    /**
     * The one-place shift in practice: the cash sub total is CASH_IN_OUT_CASH_SUB_TOTAL (16) when
     * read and WRITE_CASH_IN_OUT_CASH_SUB_TOTAL (17) when written. Copying a record from one
     * layout to the other needs a name-to-name mapping, not the same number.
     */
    public int WRITE_CASH_IN_OUT_CASH_SUB_TOTAL = 17;
    public int WRITE_CASH_IN_OUT_CASH_GRATUITY = 18;
    public int WRITE_CASH_IN_OUT_CASH_TIP = 19;
    public int WRITE_CASH_IN_OUT_NON_CASH_SUB_TOTAL = 20;
    public int WRITE_CASH_IN_OUT_NON_CASH_GRATUITY = 21;
    public int WRITE_CASH_IN_OUT_NON_CASH_TIP = 22;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CASH_SUB_TOTAL = 23;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CASH_GRATUITY = 24;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CASH_TIP = 25;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_NON_CASH_SUB_TOTAL = 26;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_NON_CASH_GRATUITY = 27;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_NON_CASH_TIP = 28;
    /**
     * The shift ends here: order-creator payments is 28 when read and 29 when written. From
     * WRITE_CASH_IN_OUT_PAYMENTS_SUB_TOTAL at 30 up to 274, each write name has the same value as
     * its read counterpart.
     */
    public int WRITE_CASH_IN_OUT_PAYMENTS_BY_ORDER_CREATOR = 29;
    public int WRITE_CASH_IN_OUT_PAYMENTS_SUB_TOTAL = 30;
    public int WRITE_CASH_IN_OUT_PAYMENTS_GRATUITY_AND_TIP = 31;
    public int WRITE_CASH_IN_OUT_PETTY_CASH = 32;
    public int WRITE_CASH_IN_OUT_CASH_GRATUITY_IN_CASH_DRAWER = 33;
    public int WRITE_CASH_IN_OUT_CASH_TIP_IN_CASH_DRAWER = 34;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CASH_GRATUITY_IN_CASH_DRAWER = 35;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CASH_TIP_IN_CASH_DRAWER = 36;
    public int WRITE_CASH_IN_OUT_CREDIT_SUB_TOTAL = 37;
    public int WRITE_CASH_IN_OUT_CREDIT_GRATUITY = 38;
    public int WRITE_CASH_IN_OUT_CREDIT_TIP = 39;
    public int WRITE_CASH_IN_OUT_EXT_CREDIT_SUB_TOTAL = 40;
    public int WRITE_CASH_IN_OUT_EXT_CREDIT_GRATUITY = 41;
    public int WRITE_CASH_IN_OUT_EXT_CREDIT_TIP = 42;
    public int WRITE_CASH_IN_OUT_DEBIT_SUB_TOTAL = 43;
    public int WRITE_CASH_IN_OUT_DEBIT_GRATUITY = 44;
    public int WRITE_CASH_IN_OUT_DEBIT_TIP = 45;
    public int WRITE_CASH_IN_OUT_EXT_DEBIT_SUB_TOTAL = 46;
    public int WRITE_CASH_IN_OUT_EXT_DEBIT_GRATUITY = 47;
    public int WRITE_CASH_IN_OUT_EXT_DEBIT_TIP = 48;
    public int WRITE_CASH_IN_OUT_COUPON_SUB_TOTAL = 49;
    public int WRITE_CASH_IN_OUT_COUPON_GRATUITY = 50;
    public int WRITE_CASH_IN_OUT_COUPON_TIP = 51;
    public int WRITE_CASH_IN_OUT_CHECK_SUB_TOTAL = 52;
    public int WRITE_CASH_IN_OUT_CHECK_GRATUITY = 53;
    public int WRITE_CASH_IN_OUT_CHECK_TIP = 54;
    public int WRITE_CASH_IN_OUT_GIFT_SUB_TOTAL = 55;
    public int WRITE_CASH_IN_OUT_GIFT_GRATUITY = 56;
    public int WRITE_CASH_IN_OUT_GIFT_TIP = 57;
    public int WRITE_CASH_IN_OUT_BILL_SUB_TOTAL = 58;
    public int WRITE_CASH_IN_OUT_BILL_GRATUITY = 59;
    public int WRITE_CASH_IN_OUT_BILL_TIP = 60;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CREDIT_SUB_TOTAL = 61;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CREDIT_GRATUITY = 62;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CREDIT_TIP = 63;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_SUB_TOTAL = 64;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_GRATUITY = 65;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_TIP = 66;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_DEBIT_SUB_TOTAL = 67;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_DEBIT_GRATUITY = 68;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_DEBIT_TIP = 69;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_SUB_TOTAL = 70;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_GRATUITY = 71;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_TIP = 72;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_COUPON_SUB_TOTAL = 73;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_COUPON_GRATUITY = 74;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_COUPON_TIP = 75;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CHECK_SUB_TOTAL = 76;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CHECK_GRATUITY = 77;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CHECK_TIP = 78;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_GIFT_SUB_TOTAL = 79;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_GIFT_GRATUITY = 80;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_GIFT_TIP = 81;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_BILL_SUB_TOTAL = 82;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_BILL_GRATUITY = 83;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_BILL_TIP = 84;
    public int WRITE_CASH_IN_OUT_EXT_GIFT_SUB_TOTAL = 85;
    public int WRITE_CASH_IN_OUT_EXT_GIFT_GRATUITY = 86;
    public int WRITE_CASH_IN_OUT_EXT_GIFT_TIP = 87;
    public int WRITE_CASH_IN_OUT_ROOM_CHARGE_SUB_TOTAL = 88;
    public int WRITE_CASH_IN_OUT_ROOM_CHARGE_GRATUITY = 89;
    public int WRITE_CASH_IN_OUT_ROOM_CHARGE_TIP = 90;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_SUB_TOTAL = 91;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_GRATUITY = 92;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_TIP = 93;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_SUB_TOTAL = 94;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_GRATUITY = 95;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_TIP = 96;
    public int WRITE_CASH_IN_OUT_GRATUITY_AND_TIP_BY_SELECTION_CREATOR = 97;
    public int WRITE_CASH_IN_OUT_OTHER_SUB_TOTAL = 98;
    public int WRITE_CASH_IN_OUT_OTHER_GRATUITY = 99;
    public int WRITE_CASH_IN_OUT_OTHER_TIP = 100;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_OTHER_SUB_TOTAL = 101;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_OTHER_GRATUITY = 102;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_OTHER_TIP = 103;
    public int WRITE_CASH_IN_OUT_TIP_POOL_NAME = 104;
    public int WRITE_CASH_IN_OUT_TIP_POOL_REMOTE_ID = 105;
    public int WRITE_CASH_IN_OUT_TIP_POOL_CASH_TIP_TOTAL = 106;
    public int WRITE_CASH_IN_OUT_TIP_POOL_WEIGHT = 107;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CASH_SUB_TOTAL = 108;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CASH_GRATUITY = 109;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CASH_TIP = 110;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_SUB_TOTAL = 111;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_GRATUITY = 112;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_TIP = 113;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CASH_GRATUITY_IN_CASH_DRAWER = 114;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CASH_TIP_IN_CASH_DRAWER = 115;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CREDIT_SUB_TOTAL = 116;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CREDIT_GRATUITY = 117;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CREDIT_TIP = 118;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_SUB_TOTAL = 119;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_GRATUITY = 120;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_TIP = 121;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_DEBIT_SUB_TOTAL = 122;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_DEBIT_GRATUITY = 123;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_DEBIT_TIP = 124;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_SUB_TOTAL = 125;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_GRATUITY = 126;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_TIP = 127;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_COUPON_SUB_TOTAL = 128;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_COUPON_GRATUITY = 129;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_COUPON_TIP = 130;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CHECK_SUB_TOTAL = 131;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CHECK_GRATUITY = 132;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CHECK_TIP = 133;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_GIFT_SUB_TOTAL = 134;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_GIFT_GRATUITY = 135;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_GIFT_TIP = 136;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_SUB_TOTAL = 137;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_GRATUITY = 138;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_TIP = 139;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_BILL_SUB_TOTAL = 140;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_BILL_GRATUITY = 141;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_BILL_TIP = 142;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_SUB_TOTAL = 143;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_GRATUITY = 144;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_TIP = 145;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_OTHER_SUB_TOTAL = 146;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_OTHER_GRATUITY = 147;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_OTHER_TIP = 148;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_SUB_TOTAL = 149;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_GRATUITY = 150;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_TIP = 151;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_SUB_TOTAL = 152;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_GRATUITY = 153;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_TIP = 154;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_GRATUITY_IN_CASH_DRAWER = 155;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_TIP_IN_CASH_DRAWER = 156;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_SUB_TOTAL = 157;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_GRATUITY = 158;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_TIP = 159;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_SUB_TOTAL = 160;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_GRATUITY = 161;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_TIP = 162;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_SUB_TOTAL = 163;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_GRATUITY = 164;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_TIP = 165;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_SUB_TOTAL = 166;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_GRATUITY = 167;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_TIP = 168;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_SUB_TOTAL = 169;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_GRATUITY = 170;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_TIP = 171;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_SUB_TOTAL = 172;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_GRATUITY = 173;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_TIP = 174;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_SUB_TOTAL = 175;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_GRATUITY = 176;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_TIP = 177;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_SUB_TOTAL = 178;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_GRATUITY = 179;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_TIP = 180;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_SUB_TOTAL = 181;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_GRATUITY = 182;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_TIP = 183;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_SUB_TOTAL = 184;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_GRATUITY = 185;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_TIP = 186;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_SUB_TOTAL = 187;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_GRATUITY = 188;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_TIP = 189;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CALCULATED_CASH_OUT_AMOUNT = 190;
    public int WRITE_CASH_IN_OUT_ONLINE_CREDIT_SUB_TOTAL = 191;
    public int WRITE_CASH_IN_OUT_ONLINE_CREDIT_GRATUITY = 192;
    public int WRITE_CASH_IN_OUT_ONLINE_CREDIT_TIP = 193;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_SUB_TOTAL = 194;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_GRATUITY = 195;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_TIP = 196;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_SUB_TOTAL = 197;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_GRATUITY = 198;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_TIP = 199;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_SUB_TOTAL = 200;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_GRATUITY = 201;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_TIP = 202;
    public int WRITE_CASH_IN_OUT_CREDIT_CARD_DISCOUNT_RATE = 203;
    public int WRITE_CASH_IN_OUT_NON_CASH_DISCOUNT_AMOUNT = 204;
    public int WRITE_CASH_IN_OUT_CREDIT_DISCOUNT_AMOUNT = 205;
    public int WRITE_CASH_IN_OUT_EXT_CREDIT_DISCOUNT_AMOUNT = 206;
    public int WRITE_CASH_IN_OUT_DEBIT_DISCOUNT_AMOUNT = 207;
    public int WRITE_CASH_IN_OUT_EXT_DEBIT_DISCOUNT_AMOUNT = 208;
    public int WRITE_CASH_IN_OUT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 209;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_NON_CASH_DISCOUNT_AMOUNT = 210;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CREDIT_DISCOUNT_AMOUNT = 211;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_DISCOUNT_AMOUNT = 212;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_DEBIT_DISCOUNT_AMOUNT = 213;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_DISCOUNT_AMOUNT = 214;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 215;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_DISCOUNT_AMOUNT = 216;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CREDIT_DISCOUNT_AMOUNT = 217;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_DISCOUNT_AMOUNT = 218;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_DEBIT_DISCOUNT_AMOUNT = 219;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_DISCOUNT_AMOUNT = 220;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_DISCOUNT_AMOUNT = 221;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_DISCOUNT_AMOUNT = 222;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_DISCOUNT_AMOUNT = 223;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_DISCOUNT_AMOUNT = 224;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_DISCOUNT_AMOUNT = 225;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_DISCOUNT_AMOUNT = 226;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 227;
    public int WRITE_CASH_IN_OUT_ONLINE_CREDIT_CARD_DISCOUNT_RATE = 228;
    public int WRITE_CASH_IN_OUT_DEBIT_CARD_DISCOUNT_RATE = 229;
    public int WRITE_CASH_IN_OUT_PLAY_CARD_SUB_TOTAL = 230;
    public int WRITE_CASH_IN_OUT_PLAY_CARD_GRATUITY = 231;
    public int WRITE_CASH_IN_OUT_PLAY_CARD_TIP = 232;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_SUB_TOTAL = 233;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_GRATUITY = 234;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_TIP = 235;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_SUB_TOTAL = 236;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_GRATUITY = 237;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_TIP = 238;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_SUB_TOTAL = 239;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_GRATUITY = 240;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_TIP = 241;
    public int WRITE_CASH_IN_OUT_CURRENCY_CODE = 242;
    public int WRITE_CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT = 243;
    public int WRITE_CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT_BREAK_DOWN = 244;
    public int WRITE_CASH_IN_OUT_TIP_POOL_TIME_BASED = 245;
    public int WRITE_CASH_IN_OUT_TIP_POOL_TIME_BASED_GROUP = 246;
    public int WRITE_CASH_IN_OUT_ROUND_CASH_DUE = 247;
    public int WRITE_CASH_IN_OUT_GRATUITY_TAX_AMOUNT = 248;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_GRATUITY_TAX_AMOUNT = 250;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_GRATUITY_TAX_AMOUNT = 249;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GRATUITY_TAX_AMOUNT = 251;
    public int WRITE_CASH_IN_OUT_DELIVERY_CHARGES = 253;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_DELIVERY_CHARGES = 254;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_DELIVERY_CHARGES = 255;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DELIVERY_CHARGES = 256;
    public int WRITE_CASH_IN_OUT_CASH_OUT_RECOVER_SHORTAGE_BREAK_DOWN = 257;
    public int WRITE_CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT_RECOVER_SHORTAGE_BREAK_DOWN = 258;
    public int WRITE_CASH_IN_OUT_NON_CASH_SURCHARGE = 259;
    public int WRITE_CASH_IN_OUT_CREDIT_SURCHARGE = 260;
    public int WRITE_CASH_IN_OUT_EXT_CREDIT_SURCHARGE = 261;
    public int WRITE_CASH_IN_OUT_ONLINE_CREDIT_SURCHARGE = 262;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_NON_CASH_SURCHARGE = 263;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_CREDIT_SURCHARGE = 264;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_SURCHARGE = 265;
    public int WRITE_CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_SURCHARGE = 266;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_SURCHARGE = 267;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CREDIT_SURCHARGE = 268;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_SURCHARGE = 269;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_SURCHARGE = 270;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_SURCHARGE = 271;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_SURCHARGE = 272;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_SURCHARGE = 273;
    public int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_SURCHARGE = 274;
    public int WRITE_CASH_IN_OUT_ATTENDANCE_REMOTE_ID = 252;
    /**
     * Safe deposit and withdrawal read positions run 0..6, with the currency code at 3 declared
     * after the reset flag at 4.
     */
    public int SAFE_DEPOSIT_WITHDRAWAL_TERMINAL_ID = 0;
    public int SAFE_DEPOSIT_WITHDRAWAL_USER_ID = 1;
    public int SAFE_DEPOSIT_WITHDRAWAL_FORCED_BY_ID = 2;
    public int SAFE_DEPOSIT_WITHDRAWAL_RESET = 4;
    public int SAFE_DEPOSIT_WITHDRAWAL_CURRENCY_CODE = 3;
    public int SAFE_DEPOSIT_WITHDRAWAL_DATE_CREATED = 5;
    public int SAFE_DEPOSIT_WITHDRAWAL_BREAK_DOWN = 6;
    /**
     * The write form puts the store id and safe id at 0 and 1, which moves every read field up by
     * two. Terminal 0 becomes 2, currency code 3 becomes 5, reset 4 becomes 6 and break down 6
     * becomes 8.
     */
    public int WRITE_SAFE_DEPOSIT_WITHDRAWAL_STORE_ID = 0;
    public int WRITE_SAFE_DEPOSIT_WITHDRAWAL_SAFE_ID = 1;
    public int WRITE_SAFE_DEPOSIT_WITHDRAWAL_TERMINAL_ID = 2;
    public int WRITE_SAFE_DEPOSIT_WITHDRAWAL_USER_ID = 3;
    public int WRITE_SAFE_DEPOSIT_WITHDRAWAL_FORCED_BY_ID = 4;
    public int WRITE_SAFE_DEPOSIT_WITHDRAWAL_CURRENCY_CODE = 5;
    public int WRITE_SAFE_DEPOSIT_WITHDRAWAL_RESET = 6;
    public int WRITE_SAFE_DEPOSIT_WITHDRAWAL_DATE_CREATED = 7;
    public int WRITE_SAFE_DEPOSIT_WITHDRAWAL_BREAK_DOWN = 8;
    
    /**
     * Looks up a single User for a store by a long id. The declaration lists no checked exception,
     * so an implementation cannot report a failed lookup through one. The final modifiers on the
     * parameters bind only this declaration, not implementing methods.
     */
    public User getUser(final Store pStore, final long userId);
    /**
     * Returns a java.util.List of User for the given store. This signature does not settle whether
     * the list may be null or empty, or whether the caller may change it, so a caller should check
     * what the implementation it uses returns.
     */
    public List<User> getStoreGroupDisabledUsers(final Store pStore);
    
}
