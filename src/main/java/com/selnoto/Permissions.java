/*
 * Defines a flat catalogue of permission keys as string constants, one per line, with no methods
 * and no state beyond them. Each field sits in an interface, so it is implicitly public, static
 * and final. Callers read it as Permissions.NAME, or by its bare name from a class that implements
 * the interface. Every value but one spells its own field name, and the one exception matches no
 * other name or value, so all values are distinct and can serve as map or set keys without
 * colliding. Entries are sorted by field name in character-code order, in which the underscore
 * comes after every capital letter.
 */
package com.selnoto;

/**
 * Only constant fields live here, so the type carries no behaviour of its own. Adding an abstract
 * method would oblige every implementing class to define one.
 */
public interface Permissions {
    /**
     * The explicit final changes nothing, because interface fields are final already. Each value
     * is a compile-time constant, so any class that reads one has the string copied into it when
     * it is compiled. If a value here changes, those classes must be recompiled to see the new
     * text.
     */
    final String ACTIVATE_DEPOSIT_MANUAL                     = "ACTIVATE_DEPOSIT_MANUAL";
    /**
     * Keys are plain strings compared by content. A key built at run time, for example read from
     * storage, should be matched with equals, because == is not reliable for strings that were not
     * interned.
     */
    final String ADD_ADDL_INGREDIENT                         = "ADD_ADDL_INGREDIENT";
    final String ADD_ALERT                                   = "ADD_ALERT";
    final String ADD_AREA                                    = "ADD_AREA";
    /**
     * ADD_BALANCE_DEPOSITS and ADD_BALANCE_GIFT_CARD have no REMOVE_ counterpart in this list,
     * unlike most ADD_ keys.
     */
    final String ADD_BALANCE_DEPOSITS                        = "ADD_BALANCE_DEPOSITS";
    final String ADD_BALANCE_GIFT_CARD                       = "ADD_BALANCE_GIFT_CARD";
    final String ADD_BROADCAST_MESSAGE                       = "ADD_BROADCAST_MESSAGE";
    final String ADD_CASH_DRAWER                             = "ADD_CASH_DRAWER";
    final String ADD_CHARITY                                 = "ADD_CHARITY";
    final String ADD_COMBO                                   = "ADD_COMBO";
    final String ADD_COMBO_GROUP                             = "ADD_COMBO_GROUP";
    final String ADD_COMP                                    = "ADD_COMP";
    /**
     * ADD_CUSTOMER sorts before ADD_CUSTOM_MEASUREMENT_UNIT. The first differing characters are
     * 'E' (code 69) and '_' (code 95), and the lower code comes first. New ADD_ keys should be
     * placed by the same character-code comparison.
     */
    final String ADD_CUSTOMER                                = "ADD_CUSTOMER";
    final String ADD_CUSTOM_MEASUREMENT_UNIT                 = "ADD_CUSTOM_MEASUREMENT_UNIT";
    final String ADD_CUSTOM_PAYMENT_TYPE                     = "ADD_CUSTOM_PAYMENT_TYPE";
    final String ADD_DISCOUNT                                = "ADD_DISCOUNT";
    final String ADD_EMV                                     = "ADD_EMV";
    final String ADD_INGREDIENT                              = "ADD_INGREDIENT";
    final String ADD_INVENTORY_CATEGORY                      = "ADD_INVENTORY_CATEGORY";
    final String ADD_ITEM                                    = "ADD_ITEM";
    /**
     * This is a separate string from ADD_ITEM. An equality check against ADD_ITEM does not match
     * it, but a startsWith test on ADD_ITEM would match both keys.
     */
    final String ADD_ITEM_TO_SPLIT_ORDER                     = "ADD_ITEM_TO_SPLIT_ORDER";
    final String ADD_KITCHEN_DISPLAY                         = "ADD_KITCHEN_DISPLAY";
    final String ADD_LOYALTY_PROMOTION                       = "ADD_LOYALTY_PROMOTION";
    final String ADD_MAIN_ITEM                               = "ADD_MAIN_ITEM";
    final String ADD_MENU                                    = "ADD_MENU";
    final String ADD_MESSAGE                                 = "ADD_MESSAGE";
    /**
     * ADD_ORDERS has no REMOVE_ORDERS partner in this list. Grants that concern orders are spread
     * over other keys such as DELETE_ORDERS, EDIT_ORDERS and CANCEL_ORDER, each tested on its own.
     */
    final String ADD_ORDERS                                  = "ADD_ORDERS";
    final String ADD_PERMISSION                              = "ADD_PERMISSION";
    final String ADD_PETTY_CASH_TYPE                         = "ADD_PETTY_CASH_TYPE";
    final String ADD_PREPARATION                             = "ADD_PREPARATION";
    final String ADD_PREPARATION_CHARGE                      = "ADD_PREPARATION_CHARGE";
    final String ADD_PREPARATION_GROUP                       = "ADD_PREPARATION_GROUP";
    final String ADD_PRINTER                                 = "ADD_PRINTER";
    final String ADD_PURCHASE_ORDER                          = "ADD_PURCHASE_ORDER";
    final String ADD_RECIPE                                  = "ADD_RECIPE";
    final String ADD_RECIPE_GROUP                            = "ADD_RECIPE_GROUP";
    final String ADD_ROLE                                    = "ADD_ROLE";
    final String ADD_RULE                                    = "ADD_RULE";
    final String ADD_SAFE                                    = "ADD_SAFE";
    final String ADD_SECTION                                 = "ADD_SECTION";
    final String ADD_SIDE_ITEM                               = "ADD_SIDE_ITEM";
    final String ADD_SPECIAL                                 = "ADD_SPECIAL";
    final String ADD_STAFF                                   = "ADD_STAFF";
    final String ADD_TAX                                     = "ADD_TAX";
    final String ADD_TERMINAL                                = "ADD_TERMINAL";
    /**
     * ADD_TIP_POOL is another ADD_ key with no REMOVE_ partner here.
     */
    final String ADD_TIP_POOL                                = "ADD_TIP_POOL";
    final String ADD_VENDOR                                  = "ADD_VENDOR";
    /**
     * ALLOW_LOGIN_WITHOUT_CLOCKIN sorts before ALL_AREA_ORDERS because, at the fourth character,
     * 'O' (79) precedes '_' (95).
     */
    final String ALLOW_LOGIN_WITHOUT_CLOCKIN                 = "ALLOW_LOGIN_WITHOUT_CLOCKIN";
    final String ALL_AREA_ORDERS                             = "ALL_AREA_ORDERS";
    final String ALL_ORDERS                                  = "ALL_ORDERS";
    final String APPLY_PETTY_CASH                            = "APPLY_PETTY_CASH";
    final String ASSIGN_CASH_DRAWER                          = "ASSIGN_CASH_DRAWER";
    final String ASSIGN_DRIVER                               = "ASSIGN_DRIVER";
    /**
     * ASSIGN_CASH_DRAWER and ASSIGN_OTHERS_CASH_DRAWER are two independent keys. The same holds
     * for the DEASSIGN_ pair further down, so granting one of a pair does not grant the other
     * through anything defined here.
     */
    final String ASSIGN_OTHERS_CASH_DRAWER                   = "ASSIGN_OTHERS_CASH_DRAWER";
    final String CANCEL_ORDER                                = "CANCEL_ORDER";
    final String CASH_IN_CASH_DRAWER                         = "CASH_IN_CASH_DRAWER";
    final String CASH_OUT_CASH_DRAWER                        = "CASH_OUT_CASH_DRAWER";
    /**
     * The values CASH_OUT_CASH_DRAWER_POSTPONE and CASH_OUT_CASH_DRAWER_POSTPONED differ only by a
     * trailing D. A startsWith test on the shorter one matches both, so checks must compare whole
     * strings.
     */
    final String CASH_OUT_CASH_DRAWER_POSTPONE               = "CASH_OUT_CASH_DRAWER_POSTPONE";
    final String CASH_OUT_CASH_DRAWER_POSTPONED              = "CASH_OUT_CASH_DRAWER_POSTPONED";
    final String CASH_OUT_CASH_DRAWER_VIEW                   = "CASH_OUT_CASH_DRAWER_VIEW";
    final String CASH_OUT_OTHERS                             = "CASH_OUT_OTHERS";
    final String CASH_OUT_TIP_POOL                           = "CASH_OUT_TIP_POOL";
    final String CASH_OUT_TIP_POOL_NO_OPEN_ORDERS            = "CASH_OUT_TIP_POOL_NO_OPEN_ORDERS";
    /**
     * CASH_OUT_USER, CASH_OUT_USER_NO_OPEN_ORDERS, CASH_OUT_USER_VIEW and
     * CASH_OUT_USER_VIEW_NO_OPEN_ORDERS are four distinct keys. Nothing here ties them together,
     * so code that accepts any of them must list each one it means.
     */
    final String CASH_OUT_USER                               = "CASH_OUT_USER";
    final String CASH_OUT_USER_NO_OPEN_ORDERS                = "CASH_OUT_USER_NO_OPEN_ORDERS";
    final String CASH_OUT_USER_VIEW                          = "CASH_OUT_USER_VIEW";
    final String CASH_OUT_USER_VIEW_NO_OPEN_ORDERS           = "CASH_OUT_USER_VIEW_NO_OPEN_ORDERS"; 
    final String CLEAR_ORDER                                 = "CLEAR_ORDER";
    final String CLOCK_IN_IGNORE_SCHEDULE                    = "CLOCK_IN_IGNORE_SCHEDULE";
    final String CLOSE_ORDER                                 = "CLOSE_ORDER";
    final String CLOSE_STORE                                 = "CLOSE_STORE";
    final String CLOSE_WITH_OVERAGE                          = "CLOSE_WITH_OVERAGE";
    final String COMMENTS                                    = "COMMENTS";
    /**
     * COMPLIMENTARY sorts ahead of COMP_DELIVERY_CHARGE because 'L' (76) precedes '_' (95) at the
     * fifth character.
     */
    final String COMPLIMENTARY                               = "COMPLIMENTARY";
    final String COMP_DELIVERY_CHARGE                        = "COMP_DELIVERY_CHARGE";
    final String COMP_DEPOSIT                                = "COMP_DEPOSIT";
    final String COMP_GIFT_CARD                              = "COMP_GIFT_CARD";
    final String COMP_SACOA_SELECTION                        = "COMP_SACOA_SELECTION";
    final String CUSTOMER_SETUP                              = "CUSTOMER_SETUP";
    final String DEASSIGN_CASH_DRAWER                        = "DEASSIGN_CASH_DRAWER";
    final String DEASSIGN_OTHERS_CASH_DRAWER                 = "DEASSIGN_OTHERS_CASH_DRAWER";
    final String DELETE_ORDERS                               = "DELETE_ORDERS";
    final String DELIVERY_DRIVER                             = "DELIVERY_DRIVER";
    final String DUPLICATE                                   = "DUPLICATE";
    final String EDIT_ORDERS                                 = "EDIT_ORDERS";
    final String ENABLE_DISABLE_TERMINAL                     = "ENABLE_DISABLE_TERMINAL";
    final String ENTERPRISE_SYNCH                            = "ENTERPRISE_SYNCH";
    final String EXCEED_TAB_FUNDS_THRESHOLD                  = "EXCEED_TAB_FUNDS_THRESHOLD";
    final String EXCEED_TIP_OUT_PERCENTAGE                   = "EXCEED_TIP_OUT_PERCENTAGE";
    final String EXCEED_USER_MAX_COMP                        = "EXCEED_USER_MAX_COMP";
    final String EXIT_APPLICATION                            = "EXIT_APPLICATION";
    /**
     * E_BEER_USER follows EXIT_APPLICATION because 'X' (88) precedes '_' (95) at the second
     * character.
     */
    final String E_BEER_USER                                 = "E_BEER_USER";
    final String FORCE_CLOCK_IN                              = "FORCE_CLOCK_IN";
    final String HANDLE_AUTH_REQUEST                         = "HANDLE_AUTH_REQUEST";
    final String INCREMENT_AUTH_ONLY                         = "INCREMENT_AUTH_ONLY";
    final String INC_GRATUITY                                = "INC_GRATUITY";
    final String LOGIN_AUTO_QS                               = "LOGIN_AUTO_QS";
    final String LOGIN_INIT_TABLE_LAYOUT                     = "LOGIN_INIT_TABLE_LAYOUT";
    final String LOGOUT_AFTER_SEND                           = "LOGOUT_AFTER_SEND";
    final String MAKE_INTERIM_DEPOSIT                        = "MAKE_INTERIM_DEPOSIT";
    final String MERGE                                       = "MERGE";
    final String MODIFY                                      = "MODIFY";
    final String MODIFY_AVAILABILITY                         = "MODIFY_AVAILABILITY";
    final String MODIFY_BAR_CODE                             = "MODIFY_BAR_CODE";
    final String MODIFY_COLORS                               = "MODIFY_COLORS";
    final String MODIFY_CUSTOMER                             = "MODIFY_CUSTOMER";
    final String MODIFY_CUSTOMER_LOYALTY                     = "MODIFY_CUSTOMER_LOYALTY";
    final String MODIFY_ITEM_PRICE                           = "MODIFY_ITEM_PRICE";
    final String MODIFY_LOYALTY                              = "MODIFY_LOYALTY";
    final String MODIFY_PRICING                              = "MODIFY_PRICING";
    final String MODIFY_RECIPE_GROUP                         = "MODIFY_RECIPE_GROUP";
    final String MODIFY_ROLE                                 = "MODIFY_ROLE";
    final String MODIFY_SCHEDULE                             = "MODIFY_SCHEDULE";
    final String MODIFY_SETTINGS                             = "MODIFY_SETTINGS";
    final String MODIFY_STORE                                = "MODIFY_STORE";
    final String MOVE_ITEM                                   = "MOVE_ITEM";
    final String MOVE_ORDER                                  = "MOVE_ORDER";
    final String NEW_ORDER                                   = "NEW_ORDER";
    final String NEW_ORDER_FOR_OTHERS                        = "NEW_ORDER_FOR_OTHERS";
    /**
     * NEW_PAYMENT_TIP_ADJUST, ORDER_TIP_ADJUST and TIP_ADJUST are three separate keys. TIP_ADJUST
     * is a suffix of the other two, so an endsWith or contains test would match all three where
     * equals matches one.
     */
    final String NEW_PAYMENT_TIP_ADJUST                      = "NEW_PAYMENT_TIP_ADJUST";
    final String NO_SALE                                     = "NO_SALE";
    /**
     * NO_SALE is a prefix of NO_SALE_WHEN_ASSIGNED. The two are distinct, and only an exact
     * comparison keeps them apart.
     */
    final String NO_SALE_WHEN_ASSIGNED                       = "NO_SALE_WHEN_ASSIGNED";
    final String OLO_INTEGRATOR                              = "OLO_INTEGRATOR";
    final String ONE_TOUCH_LOGIN                             = "ONE_TOUCH_LOGIN";
    final String ONLINE_ORDER_USER                           = "ONLINE_ORDER_USER";
    final String OPEN_ALL_DRAWERS                            = "OPEN_ALL_DRAWERS";
    final String ORDER_LIST_PAY_CASH                         = "ORDER_LIST_PAY_CASH";
    final String ORDER_TIP_ADJUST                            = "ORDER_TIP_ADJUST";
    final String OVERRIDE_NON_COMPABLE                       = "OVERRIDE_NON_COMPABLE";
    final String OVERRIDE_NON_DISCOUNTABLE                   = "OVERRIDE_NON_DISCOUNTABLE";
    final String OVERRIDE_TIP_PERCENTAGE_THRESHOLD           = "OVERRIDE_TIP_PERCENTAGE_THRESHOLD";
    final String PARTNER_MANAGER                             = "PARTNER_MANAGER";
    final String PARTNER_READ_ONLY                           = "PARTNER_READ_ONLY";
    final String PARTNER_STAFF                               = "PARTNER_STAFF";
    /**
     * PAY is a prefix of every PAY_ key that follows. For example, "PAY_CASH".startsWith(PAY) is
     * true, while PAY.equals("PAY_CASH") is false. Whole-string comparison keeps PAY from standing
     * in for any specific payment key.
     */
    final String PAY                                         = "PAY";
    final String PAY_BILL                                    = "PAY_BILL";
    /**
     * PAY_BILL_FORCE and PAY_CREDIT_FORCE are keys of their own. Holding PAY_BILL or PAY_CREDIT
     * does not make a caller match the _FORCE variant.
     */
    final String PAY_BILL_FORCE                              = "PAY_BILL_FORCE";
    final String PAY_BILL_WITHOUT_CARD                       = "PAY_BILL_WITHOUT_CARD";
    final String PAY_CASH                                    = "PAY_CASH";
    final String PAY_CHECK                                   = "PAY_CHECK";
    final String PAY_COUPON                                  = "PAY_COUPON";
    final String PAY_CREDIT                                  = "PAY_CREDIT";
    final String PAY_CREDIT_FORCE                            = "PAY_CREDIT_FORCE";
    final String PAY_CREDIT_MANUAL                           = "PAY_CREDIT_MANUAL";
    final String PAY_DEBIT                                   = "PAY_DEBIT";
    final String PAY_EXT_CREDIT                              = "PAY_EXT_CREDIT";
    final String PAY_EXT_DEBIT                               = "PAY_EXT_DEBIT";
    final String PAY_EXT_GIFT                                = "PAY_EXT_GIFT";
    final String PAY_GIFT                                    = "PAY_GIFT";
    final String PAY_NOSHER                                  = "PAY_NOSHER";
    final String PAY_ONLINE_CREDIT                           = "PAY_ONLINE_CREDIT";
    final String PAY_OTHER                                   = "PAY_OTHER";
    /**
     * PAY_OVERRIDE_BEFORE_TAX_ONLY comes after PAY_OTHER because 'T' precedes 'V' at the sixth
     * character.
     */
    final String PAY_OVERRIDE_BEFORE_TAX_ONLY                = "PAY_OVERRIDE_BEFORE_TAX_ONLY";
    final String PAY_PLAY_CARD                               = "PAY_PLAY_CARD";
    final String PAY_ROOM_CHARGE                             = "PAY_ROOM_CHARGE";
    final String PORTAL_ADMIN                                = "PORTAL_ADMIN";
    final String PORTAL_LOGIN                                = "PORTAL_LOGIN";
    /**
     * Unlike every other entry, the value is not the field name: it carries a trailing S. Text
     * such as "PREPARATION" does not equal this constant; only "PREPARATIONS" does. Changing
     * either the stored keys or this value alone changes what matches. No other constant uses
     * "PREPARATIONS", so the value stays unique.
     */
    final String PREPARATION                                 = "PREPARATIONS";
    final String PRINT_DAILY_REPORT                          = "PRINT_DAILY_REPORT";
    final String PRINT_ORDER                                 = "PRINT_ORDER";
    final String PRINT_PAYMENTS_REPORT                       = "PRINT_PAYMENTS_REPORT";
    final String PRINT_SALES_BY_SERVER_REPORT                = "PRINT_SALES_BY_SERVER_REPORT";
    final String PRINT_SALES_STATUS_REPORT                   = "PRINT_SALES_STATUS_REPORT";
    final String PRINT_SERVER_DETAIL_REPORT                  = "PRINT_SERVER_DETAIL_REPORT";
    final String QS_ADD_TO_ORDER                             = "QS_ADD_TO_ORDER";
    final String QUICK_BOOKS_EXPORT                          = "QUICK_BOOKS_EXPORT";
    final String QUICK_SALE                                  = "QUICK_SALE";
    final String RECONCILE_CUSTOMER                          = "RECONCILE_CUSTOMER";
    final String RECONCILE_INVENTORY                         = "RECONCILE_INVENTORY";
    final String RECONCILE_SCHEDULE                          = "RECONCILE_SCHEDULE";
    final String REDEEM_LOYALTY_POINTS                       = "REDEEM_LOYALTY_POINTS";
    /**
     * The REMOVE_ block that follows mirrors most ADD_ keys, but each pair is two independent
     * strings. REMOVE_ORDER_LOGS and REMOVE_WEIGH_ONLY have no ADD_ counterpart.
     */
    final String REFUND                                      = "REFUND";
    final String REMOVE_ADDL_INGREDIENT                      = "REMOVE_ADDL_INGREDIENT";
    final String REMOVE_ALERT                                = "REMOVE_ALERT";
    final String REMOVE_AREA                                 = "REMOVE_AREA";
    final String REMOVE_BROADCAST_MESSAGE                    = "REMOVE_BROADCAST_MESSAGE";
    final String REMOVE_CASH_DRAWER                          = "REMOVE_CASH_DRAWER";
    final String REMOVE_CHARITY                              = "REMOVE_CHARITY";
    final String REMOVE_COMBO                                = "REMOVE_COMBO";
    final String REMOVE_COMBO_GROUP                          = "REMOVE_COMBO_GROUP";
    final String REMOVE_COMP                                 = "REMOVE_COMP";
    final String REMOVE_CUSTOMER                             = "REMOVE_CUSTOMER";
    final String REMOVE_CUSTOM_MEASUREMENT_UNIT              = "REMOVE_CUSTOM_MEASUREMENT_UNIT";
    final String REMOVE_CUSTOM_PAYMENT_TYPE                  = "REMOVE_CUSTOM_PAYMENT_TYPE";
    final String REMOVE_DISCOUNT                             = "REMOVE_DISCOUNT";
    final String REMOVE_EMV                                  = "REMOVE_EMV";
    final String REMOVE_INGREDIENT                           = "REMOVE_INGREDIENT";
    final String REMOVE_INVENTORY_CATEGORY                   = "REMOVE_INVENTORY_CATEGORY";
    final String REMOVE_ITEM                                 = "REMOVE_ITEM";
    final String REMOVE_KITCHEN_DISPLAY                      = "REMOVE_KITCHEN_DISPLAY";
    final String REMOVE_LOYALTY_PROMOTION                    = "REMOVE_LOYALTY_PROMOTION";
    final String REMOVE_MAIN_ITEM                            = "REMOVE_MAIN_ITEM";
    final String REMOVE_MENU                                 = "REMOVE_MENU";
    final String REMOVE_MESSAGE                              = "REMOVE_MESSAGE";
    /**
     * REMOVE_ORDER_LOGS is one of the two REMOVE_ keys with no ADD_ partner in this list.
     */
    final String REMOVE_ORDER_LOGS                           = "REMOVE_ORDER_LOGS";
    final String REMOVE_PERMISSION                           = "REMOVE_PERMISSION";
    final String REMOVE_PETTY_CASH_TYPE                      = "REMOVE_PETTY_CASH_TYPE";
    final String REMOVE_PREPARATION                          = "REMOVE_PREPARATION";
    final String REMOVE_PREPARATION_CHARGE                   = "REMOVE_PREPARATION_CHARGE";
    final String REMOVE_PREPARATION_GROUP                    = "REMOVE_PREPARATION_GROUP";
    final String REMOVE_PRINTER                              = "REMOVE_PRINTER";
    final String REMOVE_PURCHASE_ORDER                       = "REMOVE_PURCHASE_ORDER";
    final String REMOVE_RECIPE                               = "REMOVE_RECIPE";
    final String REMOVE_RECIPE_GROUP                         = "REMOVE_RECIPE_GROUP";
    final String REMOVE_ROLE                                 = "REMOVE_ROLE";
    final String REMOVE_RULE                                 = "REMOVE_RULE";
    final String REMOVE_SAFE                                 = "REMOVE_SAFE";
    final String REMOVE_SECTION                              = "REMOVE_SECTION";
    final String REMOVE_SIDE_ITEM                            = "REMOVE_SIDE_ITEM";
    final String REMOVE_SPECIAL                              = "REMOVE_SPECIAL";
    final String REMOVE_STAFF                                = "REMOVE_STAFF";
    final String REMOVE_TAX                                  = "REMOVE_TAX";
    final String REMOVE_TERMINAL                             = "REMOVE_TERMINAL";
    final String REMOVE_VENDOR                               = "REMOVE_VENDOR";
    final String REMOVE_WEIGH_ONLY                           = "REMOVE_WEIGH_ONLY";
    final String RENAME_ORDER                                = "RENAME_ORDER";
    final String REPORT_ON_ANY_START_TIME                    = "REPORT_ON_ANY_START_TIME";
    final String REPORT_TIPS                                 = "REPORT_TIPS";
    /**
     * RE_OPEN_ORDER and RE_PRINT_ORDER follow REPORT_TIPS because 'P' (80) precedes '_' (95) at
     * the third character.
     */
    final String RE_OPEN_ORDER                               = "RE_OPEN_ORDER";
    final String RE_PRINT_ORDER                              = "RE_PRINT_ORDER";
    /**
     * ROOT is a string like any other here. The interface gives no key priority over another, so
     * whatever precedence ROOT or SUPER_USER has must come from the code that reads them.
     */
    final String ROOT                                        = "ROOT";    
    /**
     * The six SACOA_LEVEL_ keys carry their digit as text, so nothing here orders them
     * numerically. Under character-code sorting, a key SACOA_LEVEL_10 would land between
     * SACOA_LEVEL_1 and SACOA_LEVEL_2, because '1' precedes '2'.
     */
    final String SACOA_LEVEL_1                               = "SACOA_LEVEL_1";
    final String SACOA_LEVEL_2                               = "SACOA_LEVEL_2";
    final String SACOA_LEVEL_3                               = "SACOA_LEVEL_3";
    final String SACOA_LEVEL_4                               = "SACOA_LEVEL_4";
    final String SACOA_LEVEL_5                               = "SACOA_LEVEL_5";
    final String SACOA_LEVEL_6                               = "SACOA_LEVEL_6";
    final String SAFE_ACCESS                                 = "SAFE_ACCESS";
    final String SAFE_VIEW                                   = "SAFE_VIEW";
    final String SETUP                                       = "SETUP";
    /**
     * SET_BILLABLE comes after SETUP because 'U' (85) precedes '_' (95) at the fourth character.
     */
    final String SET_BILLABLE                                = "SET_BILLABLE";
    final String SET_CUSTOMER_TRACK_INFO                     = "SET_CUSTOMER_TRACK_INFO";
    final String SNOOZE_MESSAGE                              = "SNOOZE_MESSAGE";
    final String SPLIT                                       = "SPLIT";
    final String STORE_ADMIN_CONTACT                         = "STORE_ADMIN_CONTACT";
    final String STORE_LOGIN                                 = "STORE_LOGIN";
    final String SUPER_USER                                  = "SUPER_USER";
    /**
     * SUPPORT_MANAGER, SUPPORT_READ_ONLY and SUPPORT_STAFF have the same shape as the PARTNER_
     * keys above, but the two groups share no value. A check written for one group does not match
     * the other.
     */
    final String SUPPORT_MANAGER                             = "SUPPORT_MANAGER";
    final String SUPPORT_READ_ONLY                           = "SUPPORT_READ_ONLY";
    final String SUPPORT_STAFF                               = "SUPPORT_STAFF";
    final String SWITCH_DEMO_MODE                            = "SWITCH_DEMO_MODE";
    final String TAX_EXEMPTION                               = "TAX_EXEMPTION";
    final String TIP_ADJUST                                  = "TIP_ADJUST";
    final String TRANSFER_ORDER                              = "TRANSFER_ORDER";
    /**
     * TRANSFER_ORDER is a prefix of TRANSFER_ORDER_BY_ATTENDANCE but not of TRANSFER_OWN_ORDER. A
     * startsWith test would therefore match two of these three keys, while equals matches exactly
     * one.
     */
    final String TRANSFER_ORDER_BY_ATTENDANCE                = "TRANSFER_ORDER_BY_ATTENDANCE";
    final String TRANSFER_OWN_ORDER                          = "TRANSFER_OWN_ORDER";
    final String VAR_SWITCH                                  = "VAR_SWITCH";
    final String VIEW_ATTENDANCE                             = "VIEW_ATTENDANCE";
    final String VIEW_CUSTOMERS                              = "VIEW_CUSTOMERS";
    final String VIEW_HOSTESS_GUIDE                          = "VIEW_HOSTESS_GUIDE";
    final String VIEW_INVENTORY                              = "VIEW_INVENTORY";
    final String VIEW_MENU                                   = "VIEW_MENU";
    final String VIEW_OPEN_ORDERS                            = "VIEW_OPEN_ORDERS";
    final String VIEW_PHONEBOOK                              = "VIEW_PHONEBOOK";
    /**
     * VIEW_REPORTS is a prefix of the ten VIEW_REPORTS_ keys that follow. Since these are just
     * strings, holding VIEW_REPORTS is not equal to holding any of them unless the checking code
     * says so.
     */
    final String VIEW_REPORTS                                = "VIEW_REPORTS";
    final String VIEW_REPORTS_ATTENDANCE                     = "VIEW_REPORTS_ATTENDANCE";
    final String VIEW_REPORTS_CASH_MANAGEMENT                = "VIEW_REPORTS_CASH_MANAGEMENT";
    final String VIEW_REPORTS_CUSTOMERS                      = "VIEW_REPORTS_CUSTOMERS";
    final String VIEW_REPORTS_DEPOSITS                       = "VIEW_REPORTS_DEPOSITS";
    final String VIEW_REPORTS_ENTERPRISE                     = "VIEW_REPORTS_ENTERPRISE";
    final String VIEW_REPORTS_GENERAL                        = "VIEW_REPORTS_GENERAL";
    final String VIEW_REPORTS_INVENTORY                      = "VIEW_REPORTS_INVENTORY";
    final String VIEW_REPORTS_SALES                          = "VIEW_REPORTS_SALES";
    final String VIEW_REPORTS_SECURITY                       = "VIEW_REPORTS_SECURITY";
    final String VIEW_REPORTS_STATISTICS                     = "VIEW_REPORTS_STATISTICS";
    final String VIEW_SETUP                                  = "VIEW_SETUP";
    final String VIEW_SWAGGER                                = "VIEW_SWAGGER";
    final String VIEW_TIME                                   = "VIEW_TIME";
    /**
     * VOID is a prefix of every VOID_ key below. For instance, "VOID_CASH".startsWith(VOID) is
     * true, so only whole-string comparison keeps VOID separate from each specific key.
     */
    final String VOID                                        = "VOID";
    final String VOID_BILL                                   = "VOID_BILL";
    final String VOID_CASH                                   = "VOID_CASH";
    final String VOID_CHECK                                  = "VOID_CHECK";
    final String VOID_COUPON                                 = "VOID_COUPON";
    final String VOID_CREDIT                                 = "VOID_CREDIT";
    final String VOID_CREDIT_AUTH_ONLY                       = "VOID_CREDIT_AUTH_ONLY";
    final String VOID_DEBIT                                  = "VOID_DEBIT";
    final String VOID_DELIVERY_CHARGE                        = "VOID_DELIVERY_CHARGE";
    /**
     * VOID_DEPOSIT is a prefix of VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE. These are two keys, and
     * a prefix match would treat them as one.
     */
    final String VOID_DEPOSIT                                = "VOID_DEPOSIT";
    final String VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE     = "VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE";
    final String VOID_DONATION_SELECTION                     = "VOID_DONATION_SELECTION";
    final String VOID_EXT_CREDIT                             = "VOID_EXT_CREDIT";
    final String VOID_EXT_DEBIT                              = "VOID_EXT_DEBIT";
    /**
     * VOID_EXT_GIFT sorts before VOID_GIFT because 'E' precedes 'G' at the sixth character.
     * VOID_GIFT is in turn a prefix of VOID_GIFT_CARD, and the two stay distinct only under
     * equals.
     */
    final String VOID_EXT_GIFT                               = "VOID_EXT_GIFT";    
    final String VOID_GIFT                                   = "VOID_GIFT";
    final String VOID_GIFT_CARD                              = "VOID_GIFT_CARD";
    final String VOID_NOSHER                                 = "VOID_NOSHER";
    final String VOID_ONLINE_CREDIT                          = "VOID_ONLINE_CREDIT";
    final String VOID_OTHER                                  = "VOID_OTHER";
    final String VOID_OVERAGE_SELECTION                      = "VOID_OVERAGE_SELECTION";
    final String VOID_PERCENTAGE_SELECTION                   = "VOID_PERCENTAGE_SELECTION";
    final String VOID_PLAY_CARD                              = "VOID_PLAY_CARD";
    final String VOID_ROOM_CHARGE                            = "VOID_ROOM_CHARGE";
    final String VOID_ROUNDING_SELECTION                     = "VOID_ROUNDING_SELECTION";
    final String VOID_SACOA_SELECTION                        = "VOID_SACOA_SELECTION";
    /**
     * WEBSITE_LOGIN, STORE_LOGIN and PORTAL_LOGIN are three distinct keys. No constant here groups
     * them, so code that accepts any of these logins has to test each one.
     */
    final String WEBSITE_LOGIN                               = "WEBSITE_LOGIN";
    final String WINE_EMOTION_USER                           = "WINE_EMOTION_USER";
}
