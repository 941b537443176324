/*
 * Exposes the touchscreen client's settings as typed static accessors layered on
 * com.selnoto.Configuration. Most methods pass a parameter name, together with the current
 * terminal and store from Manager, to the inherited lookup overloads, and supply a built-in
 * default. Many defaults are themselves other accessors, so one unset key falls back through a
 * chain, such as menu bar font, then menu font, then system button font, then 24. A separate group
 * of supports* methods works out payment capabilities by asking TerminalClient objects, using
 * either the terminal's own payment terminal or any of the store's. The rest covers platform
 * checks on a platform name cached once, a natively created Cmd instance, and starting and
 * stopping the UI through FormManager.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.one.Cmd;
import com.selnoto.one.ui.FormManager;
import com.selnoto.terminal.TerminalClient;

import java.util.Enumeration;
import java.util.Set;

public class Configuration extends com.selnoto.Configuration {

    /**
     * Read from Codename One's Display once, when the class loads. Each is* platform check
     * compares against this cached string, so none of them queries the display again.
     */
    private static final String OS = com.codename1.ui.Display.getInstance().getPlatformName();

    /**
     * Created once in the static initializer through NativeLookup, and shared by every caller of
     * getCmd for the life of the class.
     */
    private static final Cmd cmd;
    
    static {
        cmd = NativeLookup.create(Cmd.class);
    }

    /**
     * Returns the single instance built at class load. It is not created again on later calls.
     */
    public static Cmd getCmd() {
        return cmd;
    }

    /**
     * Each platform check uses String.equals on the cached name, so a match must be exact and
     * case-sensitive. For example, "and" matches, but "AND" or "android" does not.
     */
    public static boolean isAndroid() {
        return OS.equals("and");
    }

    public static boolean isIOS() {
        return OS.equals("ios");
    }

    public static boolean isWindows() {
        return OS.equals("win");
    }

    /**
     * Only reaches the terminal after isWindows() is true. It then requires a non-null
     * operating-system string that contains "Windows XP". Manager.getTerminal() must be non-null
     * on Windows, because its result is dereferenced without a check.
     */
    public static boolean isWindowsXP() {
        return isWindows() && Manager.getTerminal().getOperatingSystem() != null && Manager.getTerminal().getOperatingSystem().indexOf("Windows XP") != -1;
    }

    public static boolean isMacOS() {
        return OS.equals("mac");
    }

    public static boolean isJavascript() {
        return OS.equals("js");
    }

    /**
     * True on Windows XP or macOS. The XP check needs the terminal, but the macOS check needs only
     * the cached platform name.
     */
    public static boolean disableBrowser() {
        return isWindowsXP() || isMacOS();
    }

    /**
     * Every single-name lookup in this class funnels through here. It binds the current Manager
     * terminal and store and leaves it to the inherited three-argument overload to decide how
     * their values are combined.
     */
    public static String getParam(String name) {
        return getParam(Manager.getTerminal(), Manager.getStore(), name);
    }

    /**
     * Same as the one-argument form, but hands a caller default to the inherited overload. That
     * overload decides when the default is used.
     */
    public static String getParam(String name, String defaultValue) {
        return getParam(Manager.getTerminal(), Manager.getStore(), name, defaultValue);
    }

    /**
     * Delegates the suffix-based key enumeration to the inherited overload, scoped to the current
     * terminal and store.
     */
    public static Enumeration getParamKeys(String suffix) {
        return getParamKeys(Manager.getTerminal(), Manager.getStore(), suffix);
    }

    public static Set getParamKeySet(String suffix) {
        return getParamKeySet(Manager.getTerminal(), Manager.getStore(), suffix);
    }

    /**
     * The int and long variants are the base of nearly every numeric accessor below. A change to
     * how they handle missing or malformed values affects all of those accessors.
     */
    public static int getIntegerParam(String name, int defaultValue) {
        return getIntegerParam(Manager.getTerminal(), Manager.getStore(), name, defaultValue);
    }

    public static long getLongParam(String name, long defaultValue) {
        return getLongParam(Manager.getTerminal(), Manager.getStore(), name, defaultValue);
    }

    public static boolean getBooleanParam(String name) {
        return getBooleanParam(Manager.getTerminal(), Manager.getStore(), name);
    }

    /**
     * These four addresses come from the application's resource bundle, not from terminal or store
     * parameters. Per-terminal or per-store settings therefore cannot override them.
     */
    public static String getTerminalEmail() {
        return Selnoto.getResourceBundle().getString("TERMINAL_EMAIL");
    }

    public static String getSupportEmail() {
        return Selnoto.getResourceBundle().getString("SUPPORT_EMAIL");
    }

    public static String getExceptionEmail() {
        return Selnoto.getResourceBundle().getString("EXCEPTION_EMAIL");
    }

    public static String getSystemEmail() {
        return Selnoto.getResourceBundle().getString("SYSTEM_EMAIL");
    }

    /**
     * Falls back to CustomerOrder.TYPE_TAKE_OUT when QS_ORDER_TYPE is not set.
     */
    public static int getQSOrderType() {
        return getIntegerParam("QS_ORDER_TYPE", CustomerOrder.TYPE_TAKE_OUT);
    }
    
    public static int getFontSize() {
        return getIntegerParam("TS_FONT_SIZE", 12);
    }

    public static int getLargeFontSize() {
        return getIntegerParam("TS_LARGE_FONT_SIZE", 24);
    }

    public static int getProcessDialogFontSize() {
        return getIntegerParam("TS_PROCESS_DIALOG_FONT_SIZE", 24);
    }

    public static int getSystemButtonFontSize() {
        return getIntegerParam("TS_SYSTEM_BUTTON_FONT_SIZE", 24);
    }

    /**
     * When TS_MAIN_MENU_FONT_SIZE is unset, uses the system button size. If that is unset too, the
     * result is 24.
     */
    public static int getMainMenuFontSize() {
        return getIntegerParam("TS_MAIN_MENU_FONT_SIZE", getSystemButtonFontSize());
    }

    public static int getStatusBarFontSize() {
        return getIntegerParam("TS_STATUS_BAR_FONT_SIZE", 15);
    }

    public static int getKeyboardFontSize() {
        return getIntegerParam("TS_KEYBOARD_FONT_SIZE", 20);
    }

    public static int getSmallKeyboardFontSize() {
        return getIntegerParam("TS_KEYBOARD_SMALL_FONT_SIZE", 20);
    }

    /**
     * Reads SHIFT_FIRST_LETTER straight from the store and bypasses the terminal-aware lookup. A
     * null store gives false. A missing value also gives false, because Boolean.parseBoolean(null)
     * returns false. Only a case-insensitive "true" turns it on.
     */
    public static boolean setShiftFirstLetter() {
        return Manager.getStore() != null && Boolean.parseBoolean(Manager.getStore().getParam("SHIFT_FIRST_LETTER"));
    }

    public static int getNumpadFontSize() {
        return getIntegerParam("TS_NUMPAD_FONT_SIZE", 16);
    }

    public static int getOrderListFontSize() {
        return getIntegerParam("TS_ORDER_LIST_FONT_SIZE", 20);
    }

    public static boolean getOrderListFontBold() {
        return getBooleanParam("TS_ORDER_LIST_FONT_BOLD");
    }

    public static int getOrderDetailFontSize() {
        return getIntegerParam("TS_ORDER_DETAIL_FONT_SIZE", 24);
    }

    public static boolean getOrderDetailFontBold() {
        return getBooleanParam("TS_ORDER_DETAIL_FONT_BOLD");
    }

    /**
     * Defaults to -1. The kiosk pay, done and additional timeouts fall back to this value, so they
     * also become -1 when none of their keys is set.
     */
    public static int getSessionTimeout() {
        return getIntegerParam("TS_SESSION_TIMEOUT", -1);
    }

    public static boolean isSecondaryOrderDetailEnabled() {
        return getBooleanParam("TS_SECONDARY_ORDER_DETAIL_ENABLED");
    }

    public static int getSecondaryOrderDetailWidth() {
        return getIntegerParam("TS_SECONDARY_ORDER_DETAIL_WIDTH", 800);
    }

    public static int getSecondaryOrderDetailHeight() {
        return getIntegerParam("TS_SECONDARY_ORDER_DETAIL_HEIGHT", 600);
    }

    /**
     * The secondary detail font, totals and amount-due sizes each fall back to the primary order
     * detail size. With nothing configured, all three are 24.
     */
    public static int getSecondaryOrderDetailFontSize() {
        return getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE", getOrderDetailFontSize());
    }

    public static boolean getSecondaryOrderDetailFontBold() {
        return getBooleanParam("TS_SECONDARY_ORDER_DETAIL_FONT_BOLD");
    }

    public static int getSecondaryOrderDetailTotalsFontSize() {
        return getIntegerParam("TS_SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE", getOrderDetailFontSize());
    }

    public static int getSecondaryOrderDetailAmountDueFontSize() {
        return getIntegerParam("TS_SECONDARY_ORDER_DETAIL_AMOUNT_DUE_FONT_SIZE", getOrderDetailFontSize());
    }

    /**
     * The three secondary-detail URL accessors pass no default, so the inherited single-name
     * lookup alone decides what an unset key returns.
     */
    public static String getSecondaryOrderDetailTopLeftURL() {
        return getParam("TS_SECONDARY_ORDER_DETAIL_TOP_LEFT_URL");
    }

    public static String getSecondaryOrderDetailTopRightURL() {
        return getParam("TS_SECONDARY_ORDER_DETAIL_TOP_RIGHT_URL");
    }

    public static String getSecondaryOrderDetailBottomURL() {
        return getParam("TS_SECONDARY_ORDER_DETAIL_BOTTOM_URL");
    }

    public static int getKVDFontSize() {
        return getIntegerParam("TS_KVD_FONT_SIZE", 20);
    }

    public static boolean getKVDFontBold() {
        return getBooleanParam("TS_KVD_FONT_BOLD");
    }

    public static int getKVDStatusFontSize() {
        return getIntegerParam("TS_KVD_STATUS_FONT_SIZE", 20);
    }

    public static boolean getKVDStatusFontBold() {
        return getBooleanParam("TS_KVD_STATUS_FONT_BOLD");
    }

    public static int getKVDOrderHeaderFontSize() {
        return getIntegerParam("TS_KVD_ORDER_HEADER_FONT_SIZE", 20);
    }

    public static boolean getKVDOrderHeaderFontBold() {
        return getBooleanParam("TS_KVD_ORDER_HEADER_FONT_BOLD");
    }

    public static int getKVDOrderFontSize() {
        return getIntegerParam("TS_KVD_ORDER_FONT_SIZE", 20);
    }

    public static boolean getKVDOrderFontBold() {
        return getBooleanParam("TS_KVD_ORDER_FONT_BOLD");
    }

    public static boolean isKVDDebug() {
        return getBooleanParam("TS_KVD_DEBUG");
    }

    public static int getPaymentDetailFontSize() {
        return getIntegerParam("TS_PAYMENT_DETAIL_FONT_SIZE", 12);
    }

    public static boolean getPaymentDetailFontBold() {
        return getBooleanParam("TS_PAYMENT_DETAIL_FONT_BOLD");
    }

    public static int getTotalsFontSize() {
        return getIntegerParam("TS_TOTALS_FONT_SIZE", 12);
    }

    public static int getControlInfoFontSize() {
        return getIntegerParam("TS_CONTROL_INFO_FONT_SIZE", 12);
    }

    public static int getMessageFontSize() {
        return getIntegerParam("TS_MESSAGE_FONT_SIZE", 12);
    }

    /**
     * The default is derived from the message font size. With TS_MESSAGE_FONT_SIZE unset,
     * Math.round(12 * 1.5f) gives 18. If the message size is 15, 22.5 rounds up to 23.
     */
    public static int getMessageHeaderFontSize() {
        return getIntegerParam("TS_MESSAGE_HEADER_FONT_SIZE", Math.round(getMessageFontSize() * 1.5f));
    }

    /**
     * Because Java evaluates arguments first, the fallback getMenuFontSize() call, and the system
     * button lookup inside it, runs on every call, even when TS_MENU_BAR_FONT_SIZE is set. With
     * all three keys unset the result is 24.
     */
    public static int getMenuBarFontSize() {
        return getIntegerParam("TS_MENU_BAR_FONT_SIZE", getMenuFontSize());
    }

    public static int getMenuBarRows() {
        return getIntegerParam("TS_MENU_BAR_ROWS", 2);
    }

    /**
     * Returns null when the key is missing or empty, so callers can tell "not configured" apart
     * from a number. A non-numeric value makes Integer.parseInt throw NumberFormatException to the
     * caller.
     */
    public static Integer getMenuBarCols() {
        String s = getParam("TS_MENU_BAR_COLS");
        return s != null && !s.isEmpty() ? Integer.parseInt(s) : null;
    }

    /**
     * Same null-or-parse rule as getMenuBarCols. Callers must handle a null Integer before
     * unboxing.
     */
    public static Integer getMenuItemCols() {
        String s = getParam("TS_MENU_ITEM_COLS");
        return s != null && !s.isEmpty() ? Integer.parseInt(s) : null;
    }

    public static boolean isMenuItemsFillHeight() {
        return getBooleanParam("TS_MENU_ITEMS_FILL_HEIGHT");
    }

    public static int getMenuFontSize() {
        return getIntegerParam("TS_MENU_FONT_SIZE", getSystemButtonFontSize());
    }

    public static int getTableLayoutFontSize() {
        return getIntegerParam("TS_TABLE_LAYOUT_FONT_SIZE", getFontSize());
    }

    /**
     * Twice the base font size. With TS_FONT_SIZE unset, 12 * 2 gives 24.
     */
    public static int getPaymentModalFontSize() {
        return getIntegerParam("TS_PAYMENT_MODAL_FONT_SIZE", getFontSize() * 2);
    }

    public static int getQSBarRows() {
        return getIntegerParam("TS_QS_BAR_ROWS", 1);
    }

    public static int getZoneButtonsCols() {
        return getIntegerParam("TS_ZONE_BUTTONS_COLS", 8);
    }

    public static String getDateFormat() {
        return getParam("TS_DATE_FORMAT", "MMM d yyyy h:mm:ss a");
    }

    public static String getShortDateFormat() {
        return getParam("TS_SHORT_DATE_FORMAT", "MM/dd/yyyy");
    }

    public static String getTimeFormat() {
        return getParam("TS_TIME_FORMAT", "h:mm a");
    }

    public static int getMinButtonHeight() {
        return getIntegerParam("TS_MIN_BUTTON_HEIGHT", 40);
    }

    public static int getOrderDetailMinButtonHeight() {
        return getIntegerParam("TS_ORDER_DETAIL_MIN_BUTTON_HEIGHT",  40);
    }

    /**
     * Chains to TS_SPLIT_PANE_POS and then to 45. Setting only the general split pane key
     * therefore also moves the main pane, unless the main key is set.
     */
    public static int getMainSplitPanePos() {
        return getIntegerParam("TS_MAIN_SPLIT_PANE_POS", getSplitPanePos());
    }

    public static int getSplitPanePos() {
        return getIntegerParam("TS_SPLIT_PANE_POS", 45);
    }

    public static int getPaymentDetailSplitPanePos() {
        return getIntegerParam("TS_PAYMENT_DETAIL_SPLIT_PANE_POS", 30);
    }

    public static int getModalOrderLimit() {
        return getIntegerParam("TS_MODAL_ORDER_LIMIT", 1000);
    }

    public static int getOrderLimit() {
        return getIntegerParam("TS_ORDER_LIMIT", 1000);
    }

    public static boolean isShowQuantityButtons() {
        return getBooleanParam("SHOW_QUANTITY_BUTTONS");
    }

    public static boolean isIconPreloadingDisabled() {
        return getBooleanParam("TS_ICON_PRELOADING_DISABLED");
    }

    public static long getKioskUserId() {
        return getLongParam("TS_KIOSK_USER_ID", -1);
    }

    /**
     * All three kiosk timeouts fall back to the session timeout, so setting TS_SESSION_TIMEOUT
     * alone changes the pay, done and additional timeouts together.
     */
    public static int getKioskPayScreenTimeout() {
        return getIntegerParam("TS_KIOSK_PAY_TIMEOUT", getSessionTimeout());
    }

    public static int getKioskDoneScreenTimeout() {
        return getIntegerParam("TS_KIOSK_DONE_TIMEOUT", getSessionTimeout());
    }

    public static int getKioskAdditionalTimeout() {
        return getIntegerParam("TS_KIOSK_ADDL_TIMEOUT", getSessionTimeout());
    }

    /**
     * The key is built by appending the id. For example, id 7 looks up "TS_KIOSK_MENU_ICON_7". The
     * lookup passes no default.
     */
    public static String getKioskMenuIcon(long id) {
        return getParam("TS_KIOSK_MENU_ICON_" + id);
    }

    public static int getKioskMenuCols() {
        return getIntegerParam("TS_KIOSK_MENU_COLS", 3);
    }

    public static int getKioskMenuItemsCols() {
        return getIntegerParam("TS_KIOSK_MENU_ITEMS_COLS", 2);
    }

    public static boolean isKioskDoNotPromptForNumber() {
        return getBooleanParam("TS_KIOSK_DO_NOT_PROMPT_FOR_NUMBER");
    }

    public static int getKioskPromptForNumberMax() {
        return getIntegerParam("TS_KIOSK_PROMPT_FOR_NUMBER_MAX", 99);
    }

    public static boolean isKioskCustomerLoginEnabled() {
        return getBooleanParam("TS_KIOSK_CUSTOMER_LOGIN_ENABLED");
    }

    /**
     * The default is 1.5 times the large font size. With nothing set, Math.round(24 * 1.5f) gives
     * 36.
     */
    public static int getKioskStartScreenFontSize() {
        return getIntegerParam("TS_KIOSK_START_SCREEN_FONT_SIZE", Math.round(getLargeFontSize() * 1.5f));
    }

    public static int getKioskStartOverFontSize() {
        return getIntegerParam("TS_KIOSK_START_OVER_FONT_SIZE", getSystemButtonFontSize());
    }

    /**
     * Scales the menu font, which itself falls back to the system button size. Unset, this gives
     * round(24 * 1.5) = 36.
     */
    public static int getKioskMenuLargeFontSize() {
        return getIntegerParam("TS_KIOSK_MENU_LARGE_FONT_SIZE", Math.round(getMenuFontSize() * 1.5f));
    }

    public static int getKioskMenuFontSize() {
        return getIntegerParam("TS_KIOSK_MENU_FONT_SIZE", getMenuFontSize());
    }

    public static int getKioskYourOrderButtonsFontSize() {
        return getIntegerParam("TS_KIOSK_YOUR_ORDER_BUTTONS_FONT_SIZE", getFontSize());
    }

    /**
     * The default is the system button size times 3.2. For 24, 76.8 rounds to 77.
     */
    public static int getKioskMenuBarIconSize() {
        return getIntegerParam("TS_KIOSK_MENU_BAR_ICON_SIZE", Math.round(getSystemButtonFontSize() * 3.2f));
    }

    public static int getKioskMenuBarLabelFontSize() {
        return getIntegerParam("TS_KIOSK_MENU_BAR_LABEL_FONT_SIZE", getSystemButtonFontSize());
    }

    /**
     * The default is the system button size times 2.4. For 24, 57.6 rounds to 58.
     */
    public static int getKioskMenuBarScrollButtonSize() {
        return getIntegerParam("TS_KIOSK_MENU_BAR_SCROLL_BUTTON_FONT_SIZE", Math.round(getSystemButtonFontSize() * 2.4f));
    }

    public static int getKioskStoreLogoHeight() {
        return getIntegerParam("TS_KIOSK_STORE_LOGO_HEIGHT", getLargeFontSize());
    }

    public static int getKioskMenuPayFontSize() {
        return getIntegerParam("TS_KIOSK_MENU_PAY_FONT_SIZE", getSystemButtonFontSize());
    }

    public static int getKioskSectionFontSize() {
        return getIntegerParam("TS_KIOSK_SECTION_FONT_SIZE", getMenuFontSize());
    }

    /**
     * A two-level derivation: the section size defaults to the menu size, which defaults to 24,
     * and 24 * 0.8 = 19.2 rounds to 19. Changing TS_KIOSK_SECTION_FONT_SIZE alone also moves this
     * default.
     */
    public static int getKioskSubsectionFontSize() {
        return getIntegerParam("TS_KIOSK_SUBSECTION_FONT_SIZE", Math.round(getKioskSectionFontSize() * 0.8f));
    }

    public static int getKioskYourOrderLabelFontSize() {
        return getIntegerParam("TS_KIOSK_YOUR_ORDER_LABEL_FONT_SIZE", Math.round(getFontSize() * 1.5f));
    }

    public static int getKioskOrderTypeLabelFontSize() {
        return getIntegerParam("TS_KIOSK_ORDER_TYPE_LABEL_FONT_SIZE", getFontSize());
    }

    public static int getKioskTotalPaymentLabelFontSize() {
        return getIntegerParam("TS_KIOSK_TOTAL_PAYMENT_LABEL_FONT_SIZE", getFontSize());
    }

    public static int getKioskTotalFontSize() {
        return getIntegerParam("TS_KIOSK_TOTAL_FONT_SIZE", getLargeFontSize());
    }

    /**
     * Three quarters of the totals size. With TS_TOTALS_FONT_SIZE unset, 12 * 0.75 gives exactly
     * 9.
     */
    public static int getKioskTaxLabelFontSize() {
        return getIntegerParam("TS_KIOSK_TAX_LABEL_FONT_SIZE", Math.round(getTotalsFontSize() * 0.75f));
    }

    public static int getKioskSelectionScreenQuantityFontSize() {
        return getIntegerParam("TS_KIOSK_SELECTION_SCREEN_QUANTITY_FONT_SIZE", getLargeFontSize());
    }

    public static int getKioskItemNameFontSize() {
        return getIntegerParam("TS_KIOSK_ITEM_NAME_FONT_SIZE", getLargeFontSize());
    }

    /**
     * The default is 0.6 times the large font size. For 24, 14.4 rounds down to 14.
     */
    public static int getKioskItemDescFontSize() {
        return getIntegerParam("TS_KIOSK_ITEM_DESC_FONT_SIZE", Math.round(getLargeFontSize() * 0.6f));
    }

    /**
     * The default is 0.7 times the large font size. For 24, 16.8 rounds up to 17. The
     * required-label size below uses the same factor.
     */
    public static int getKioskItemPriceFontSize() {
        return getIntegerParam("TS_KIOSK_ITEM_PRICE_FONT_SIZE", Math.round(getLargeFontSize() * 0.7f));
    }

    public static int getKioskSelectionScreenButtonFontSize() {
        return getIntegerParam("TS_KIOSK_SELECTION_SCREEN_BUTTON_FONT_SIZE", getSystemButtonFontSize());
    }

    public static int getKioskSelectionScreenRequiredFontSize() {
        return getIntegerParam("TS_KIOSK_SELECTION_SCREEN_REQUIRED_FONT_SIZE", Math.round(getLargeFontSize() * 0.7f));
    }
    
    public static int getKioskSelectionScreenCategoryFontSize() {
        return getIntegerParam("TS_KIOSK_SELECTION_SCREEN_CATEGORY_FONT_SIZE", getLargeFontSize());
    }

    /**
     * Half the system button size. For the default 24 that is 12, and an odd size such as 25 gives
     * 12.5, which rounds to 13.
     */
    public static int getKioskSelectionScreenSelDescFontSize() {
        return getIntegerParam("TS_KIOSK_SELECTION_SCREEN_SEL_DESC_FONT_SIZE", Math.round(getSystemButtonFontSize() * 0.5f));
    }

    public static int getKioskSpecialInstructionsFontSize() {
        return getIntegerParam("TS_KIOSK_SPECIAL_INSTRUCTIONS_FONT_SIZE", getFontSize());
    }
    
    /**
     * The review screen sizes derive from the order detail size, which defaults to 24. The name is
     * 1.5 times that, so 36.
     */
    public static int getKioskReviewScreenNameFontSize() {
        return getIntegerParam("TS_KIOSK_REVIEW_SCREEN_NAME_FONT_SIZE", Math.round(getOrderDetailFontSize() * 1.5f));
    }
    
    public static int getKioskReviewScreenDescriptionFontSize() {
        return getIntegerParam("TS_KIOSK_REVIEW_SCREEN_DESCRIPTION_FONT_SIZE", getOrderDetailFontSize());
    }
    
    public static int getKioskReviewScreenButtonFontSize() {
        return getIntegerParam("TS_KIOSK_REVIEW_SCREEN_BUTTON_FONT_SIZE", getOrderDetailFontSize());
    }
    
    /**
     * The int product is widened to float for Math.round, so the result is simply double the
     * detail size, 48 by default.
     */
    public static int getKioskReviewScreenPriceFontSize() {
        return getIntegerParam("TS_KIOSK_REVIEW_SCREEN_PRICE_FONT_SIZE", Math.round(getOrderDetailFontSize() * 2));
    }

    public static int getKioskSelectANumberFontSize() {
        return getIntegerParam("TS_KIOSK_SELECT_A_NUMBER_FONT_SIZE", getFontSize());
    }

    public static int getKioskChoosePaymentMethodFontSize() {
        return getIntegerParam("TS_KIOSK_CHOOSE_PAYMENT_METHOD_FONT_SIZE", getLargeFontSize());
    }

    public static int getKioskPaymentTypeButtonFontSize() {
        return getIntegerParam("TS_KIOSK_PAYMENT_TYPE_BUTTON_FONT_SIZE", getLargeFontSize());
    }

    public static int getKioskGiftOrFontSize() {
        return getIntegerParam("TS_KIOSK_GIFT_OR_FONT_SIZE", getLargeFontSize());
    }

    public static int getKioskGiftButtonsFontSize() {
        return getIntegerParam("TS_KIOSK_GIFT_BUTTONS_FONT_SIZE", getSystemButtonFontSize());
    }

    public static int getKioskGiftSummaryFontSize() {
        return getIntegerParam("TS_KIOSK_GIFT_SUMMARY_FONT_SIZE", getTotalsFontSize());
    }

    public static int getKioskDoneCheckmarkSize() {
        return getIntegerParam("TS_KIOSK_DONE_CHECKMARK_SIZE", getLargeFontSize());
    }

    /**
     * The done-screen defaults scale the large font. Here 24 * 0.9 = 21.6 rounds to 22. The
     * order-number label is 24 * 0.75 = 18.
     */
    public static int getKioskDonePaymentSuccessFontSize() {
        return getIntegerParam("TS_KIOSK_DONE_PAYMENT_SUCCESS_FONT_SIZE", Math.round(getLargeFontSize() * 0.9f));
    }

    public static int getKioskDoneOrderNumberLabelFontSize() {
        return getIntegerParam("TS_KIOSK_DONE_ORDER_NUMBER_LABEL_FONT_SIZE", Math.round(getLargeFontSize() * 0.75f));
    }

    /**
     * The order number is 2.5 times the large font, so 60 by default.
     */
    public static int getKioskDoneOrderNumberFontSize() {
        return getIntegerParam("TS_KIOSK_DONE_ORDER_NUMBER_FONT_SIZE", Math.round(getLargeFontSize() * 2.5f));
    }

    public static int getKioskTimeoutLabelFontSize() {
        return getIntegerParam("TS_KIOSK_TIMEOUT_LABEL_FONT_SIZE", getFontSize());
    }

    /**
     * Three times the large font, so 72 when TS_LARGE_FONT_SIZE is unset.
     */
    public static int getKioskTimeoutCountdownFontSize() {
        return getIntegerParam("TS_KIOSK_TIMEOUT_COUNTDOWN_FONT_SIZE", Math.round(getLargeFontSize() * 3f));
    }

    public static int getKioskCommentCharLimit() {
        return getIntegerParam("TS_KIOSK_COMMENT_CHAR_LIMIT", 100);
    }

    public static boolean isKioskGiftCardSwipingDisabled() {
        return getBooleanParam("TS_KIOSK_GIFT_CARD_SWIPING_DISABLED");
    }

    public static boolean isKioskBarcodeScanningDisabled() {
        return getBooleanParam("TS_KIOSK_BARCODE_SCANNING_DISABLED");
    }

    /**
     * The connect timeout defaults to 1000 and the read timeout to 25000. The payment and printer
     * connects have their own, smaller defaults of 500.
     */
    public static int getSocketConnectTimeout() {
        return getIntegerParam("TS_SOCKET_CONNECT_TIMEOUT", 1000);
    }

    public static int getSocketReadTimeout() {
        return getIntegerParam("TS_SOCKET_READ_TIMEOUT", 25000);
    }

    public static int getSocketLongReadTimeout() {
        return getIntegerParam("TS_SOCKET_LONG_READ_TIMEOUT", 120000);
    }

    /**
     * The store, menu and order handler read timeouts each fall back to the long read timeout.
     * Setting TS_SOCKET_LONG_READ_TIMEOUT therefore changes all three unless they are set
     * individually.
     */
    public static int getSocketStoreHandlerReadTimeout() {
        return getIntegerParam("TS_SOCKET_STORE_HANDLER_READ_TIMEOUT", getSocketLongReadTimeout());
    }

    public static int getSocketMenuHandlerReadTimeout() {
        return getIntegerParam("TS_SOCKET_MENU_HANDLER_READ_TIMEOUT", getSocketLongReadTimeout());
    }

    public static int getSocketOrderHandlerReadTimeout() {
        return getIntegerParam("TS_SOCKET_ORDER_HANDLER_READ_TIMEOUT", getSocketLongReadTimeout());
    }

    public static int getPaymentSocketConnectTimeout() {
        return getIntegerParam("TS_PAYMENT_SOCKET_CONNECT_TIMEOUT", 500);
    }

    public static int getPrinterSocketConnectTimeout() {
        return getIntegerParam("TS_PRINTER_SOCKET_CONNECT_TIMEOUT", 500);
    }

    public static int getPrinterSocketReadTimeout() {
        return getIntegerParam("TS_PRINTER_SOCKET_READ_TIMEOUT", 5000);
    }

    public static String getPrinterConnectionType() {
        return getParam("TS_PRINTER_CONNECTION_TYPE");
    }

    public static String getPrinterUrl() {
        return getParam("TS_PRINTER_URL");
    }

    public static boolean isCachePrinterConnection() {
        return getBooleanParam("TS_CACHE_PRINTER_CONNECTION");
    }

    /**
     * The display accessors pass "" as the default, unlike the printer URL and connection type
     * above, which pass none.
     */
    public static String getDisplayProtocolType() {
        return getParam("TS_DISPLAY_PROTOCOL_TYPE", "");
    }

    public static String getDisplayConnectionType() {
        return getParam("TS_DISPLAY_CONNECTION_TYPE", "");
    }

    public static int getDisplayNumColumns() {
        return getIntegerParam("TS_DISPLAY_NUM_COLUMNS", 20);
    }

    public static String getDisplayUrl() {
        return getParam("TS_DISPLAY_URL", "");
    }

    public static String getDisplayGreetingLine1() {
        return getParam("TS_DISPLAY_GREETING_LINE_1", "");
    }

    public static String getDisplayGreetingLine2() {
        return getParam("TS_DISPLAY_GREETING_LINE_2", "");
    }

    public static int getFloatingOrderWidth() {
        return getIntegerParam("TS_FLOATING_ORDER_WIDTH", 20);
    }

    public static int getFloatingOrderHeight() {
        return getIntegerParam("TS_FLOATING_ORDER_HEIGHT", 20);
    }

    /**
     * The receipt width defaults are 42 characters per line and 56 for the small setting. Zero
     * trailing blank lines is the default.
     */
    public static int getReceiptPrinterCharsPerLine() {
        return getIntegerParam("TS_RECEIPT_PRINTER_CHARS_PER_LINE", 42);
    }

    public static int getReceiptPrinterCharsPerLineSmall() {
        return getIntegerParam("TS_RECEIPT_PRINTER_CHARS_PER_LINE_SMALL", 56);
    }

    public static int getReceiptPrinterTrailingBlankLines() {
        return getIntegerParam("TS_RECEIPT_PRINTER_TRAILING_BLANK_LINES", 0);
    }

    public static boolean isReceiptPrinterBoldDoubleWidthSupportOnly() {
        return getBooleanParam("TS_RECEIPT_PRINTER_BOLD_DOUBLE_WIDTH_SUPPORT_ONLY");
    }

    /**
     * These keys, like CASH_HANDLING_MODE, TIDEL_*, SEQ_NO_* and the sides settings, have no TS_
     * prefix. They are still resolved through the same terminal-and-store lookup.
     */
    public static int getTableLayoutScaleX() {
        return getIntegerParam("TABLE_LAYOUT_SCALE_X", 100);
    }

    public static int getTableLayoutScaleY() {
        return getIntegerParam("TABLE_LAYOUT_SCALE_Y", 100);
    }

    public static int getCashHandlingMode() {
        return getIntegerParam("CASH_HANDLING_MODE", 1);
    }

    public static String getTidelHost() {
        return getParam("TIDEL_HOST");
    }

    public static int getTidelPort() {
        return getIntegerParam("TIDEL_PORT", -1);
    }

    /**
     * Takes an explicit store and reads TIDEL_ENABLED from it directly, without the terminal-aware
     * lookup. A null store throws NullPointerException, and a missing value gives false.
     */
    public static boolean useTidel(Store store) {
        return Boolean.parseBoolean(store.getParam("TIDEL_ENABLED"));
    }

    /**
     * True only for the two credit types when the store does not set EXTERNAL_CREDIT_PROCESSING.
     * For example, PAYMENT_CREDIT with that flag "true" is not real credit here, but it is treated
     * as external credit by isExtCredit.
     */
    public static boolean isRealCredit(Store store, int paymentType) {
        return (paymentType == Payment.PAYMENT_CREDIT || paymentType == Payment.PAYMENT_CREDIT_AUTH_ONLY) && !Boolean.parseBoolean(store.getParam("EXTERNAL_CREDIT_PROCESSING"));
    }
    
    /**
     * PAYMENT_EXT_CREDIT counts as external regardless of the store flag, while PAYMENT_CREDIT
     * counts only when EXTERNAL_CREDIT_PROCESSING is true. PAYMENT_CREDIT_AUTH_ONLY is never
     * external here, even with the flag set.
     */
    public static boolean isExtCredit(Store store, int paymentType) {
        return (paymentType == Payment.PAYMENT_CREDIT && Boolean.parseBoolean(store.getParam("EXTERNAL_CREDIT_PROCESSING"))) || paymentType == Payment.PAYMENT_EXT_CREDIT;
    }
    
    /**
     * Unlike the credit checks, this depends only on the payment type and consults no store
     * setting.
     */
    public static boolean isExtDebit(int paymentType) {
        return paymentType == Payment.PAYMENT_EXT_DEBIT;
    }

    public static String getSeqNoXmlHandlerUrl() {
        return getParam("SEQ_NO_XML_HANDLER_URL");
    }

    public static String getSeqNoXmlHandlerFilepath() {
        return getParam("SEQ_NO_XML_HANDLER_FILEPATH");
    }

    /**
     * The sequence-number settings default to 4460 for the replicator port and to -1 for the
     * minimum, maximum and digit count. The prefix, postfix, URL and file path pass no default.
     */
    public static int getSeqNoXmlHandlerReplicatorPort() {
        return getIntegerParam("SEQ_NO_XML_HANDLER_REPLICATOR_PORT", 4460);
    }

    public static long getSeqNoXmlHandlerMinValue() {
        return getLongParam("SEQ_NO_XML_HANDLER_MIN_VALUE", -1);
    }

    public static long getSeqNoXmlHandlerMaxValue() {
        return getLongParam("SEQ_NO_XML_HANDLER_MAX_VALUE", -1);
    }

    public static boolean getSeqNoXmlHandlerResetAfterMax() {
        return getBooleanParam("SEQ_NO_XML_HANDLER_RESET_AFTER_MAX");
    }

    public static int getSeqNoXmlHandlerDigits() {
        return getIntegerParam("SEQ_NO_XML_HANDLER_DIGITS", -1);
    }

    public static String getSeqNoXmlHandlerPrefix() {
        return getParam("SEQ_NO_XML_HANDLER_PREFIX");
    }

    public static String getSeqNoXmlHandlerPostfix() {
        return getParam("SEQ_NO_XML_HANDLER_POSTFIX");
    }
    
    public static String getGroupBackgroundColor() {
        return getParam("GROUP_BACKGROUND_COLOR", "ADD8E6");
    }

    /**
     * True when Manager holds a credit payment handler. Otherwise the terminal is asked whether
     * the store's payment terminal supports the value 2. Manager.getTerminal() is only touched
     * when no handler exists.
     */
    public static boolean handleCredit() {
        return Manager.getCreditPaymentHandler() != null || Manager.getTerminal().isSupportedByPaymentTerminal(Manager.getStore(), 2);
    }

    public static boolean isSidesAutoApply() {
        return getBooleanParam("SIDES_AUTO_APPLY");
    }

    public static boolean isSidesAutoApplyAfterEachSelection() {
        return getBooleanParam("SIDES_AUTO_APPLY_AFTER_EACH_SELECTION");
    }

    public static boolean isClosePaymentTerminalIgnoreOpenOrders() {
        return getBooleanParam("TS_CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS");
    }

    /**
     * The store's MODULE_CASH_IN_OUT is read first and short-circuits.
     * TS_CASH_IN_OUT_DO_NOT_VERIFY_SYNCH is consulted only when that module flag is true, so both
     * must hold. Manager.getStore() must be non-null.
     */
    public static boolean skipSynchronizeAllOrdersToCloseTerminal() {
        return Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CASH_IN_OUT")) && isCashInOutDoNotVerifySynch();
    }

    public static boolean isCashInOutDoNotVerifySynch() {
        return getBooleanParam("TS_CASH_IN_OUT_DO_NOT_VERIFY_SYNCH");
    }

    /**
     * A case-sensitive exact match against "KeyboardWedge". A missing key or any other value, such
     * as "keyboardwedge", gives false. The bar code reader check below follows the same rule.
     */
    public static boolean isCardReaderKeyboardWedge() {
        String value = getParam("TS_CARD_READER_TYPE");
        return value != null && value.equals("KeyboardWedge");
    }

    public static boolean isBarcodeReaderKeyboardWedge() {
        String value = getParam("TS_BAR_CODE_READER_TYPE");
        return value != null && value.equals("KeyboardWedge");
    }

    /**
     * Uses the two-argument BarCodeFormatter constructor only when BAR_CODE_FORMAT is non-null and
     * non-empty. Otherwise the barcode is wrapped with the one-argument constructor.
     */
    public static BarCodeFormatter getBarCodeFormatter(String barcode) {
        String format = Configuration.getParam("BAR_CODE_FORMAT");
        return format != null && format.length() > 0 ? new BarCodeFormatter(barcode, format) : new BarCodeFormatter(barcode);
    }

    /**
     * Seats are calculated when seat view is on, or when the store has a seat-count recipe group,
     * but never when SEAT_VIEW_SET_SEATS is true. For example, SEAT_VIEW "false" with the recipe
     * group present and the set-seats flag unset gives true.
     */
    public static boolean calculateSeats(Store store) {
        boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
        boolean seatViewSetSeats = Boolean.parseBoolean(store.getParam("SEAT_VIEW_SET_SEATS"));
        return (seatView || store.hasUseForSeatCountRecipeGroup()) && !seatViewSetSeats;
    }

    /**
     * A payment terminal on the terminal is enough. Otherwise the loop returns true as soon as
     * store.getPaymentTerminals(true, true) yields any element, so an empty collection gives
     * false. The element itself is not examined.
     */
    public static boolean supportsPaymentTerminal(Store store, Terminal terminal) {
        boolean supported = terminal.getPaymentTerminal() != null;
        if (!supported) {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * Needs a payment terminal that supports line-item display, and an architecture string
     * containing "PAX" and one of "E500", "E600" or "E700". The architecture is read before the
     * short-circuit, so it must be non-null whenever the first two checks pass.
     */
    public static boolean hasQ20L() {
        String architecture = Manager.getTerminal().getArchitecture();
        return Manager.getTerminal().getPaymentTerminal() != null && Manager.getTerminal().getPaymentTerminal().supportsDisplayLineItem()
                && architecture.indexOf("PAX") != -1 && (architecture.indexOf("E500") != -1 || architecture.indexOf("E600") != -1 || architecture.indexOf("E700") != -1);
    }

    /**
     * The supports* methods share one shape. If the terminal has its own payment terminal, only
     * that client's answer counts, and a null client means false. Otherwise the answer is true if
     * any of the store's payment terminals yields a client that supports the operation, and false
     * when none does or the list is empty.
     */
    public static boolean supportsCloseBatch(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            // When the terminal has an assigned payment terminal, the store's other terminals are
            // never considered, even if this client returns false.
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsCloseBatch();
        } else {
            // Returns on the first supporting client, so later payment terminals are not asked.
            // Null clients are skipped, not treated as failures.
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsCloseBatch()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supportsRegister(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsRegister();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsRegister()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supportsUnregister(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsUnregister();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsUnregister()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supportsReset(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsReset();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsReset()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike its siblings, this takes no Terminal. It tests Manager's current terminal client with
     * no arguments, and falls back to scanning the store only when that client is null.
     */
    public static boolean supportsSale(Store store) {
        if (Manager.getTerminalClient() != null) {
            return Manager.getTerminalClient().supportsSale();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsSale()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Authorize, adjust and line-item display pass the store and terminal on to the client, so the
     * answer can vary per terminal even for the same client.
     */
    public static boolean supportsAuthorize(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsAuthorize(store, terminal);
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsAuthorize(store, terminal)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supportsRefund(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsRefund();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsRefund()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supportsForce(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsForce();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsForce()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supportsCancel(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsCancel();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsCancel()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * In the fallback loop, each candidate client is asked about the caller's terminal, not about
     * the payment terminal it was built from.
     */
    public static boolean supportsAdjust(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsAdjust(store, terminal);
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsAdjust(store, terminal)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same shape as supportsAuthorize. hasQ20L instead asks the payment terminal object directly
     * and does not go through TerminalClient.
     */
    public static boolean supportsDisplayLineItem(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsDisplayLineItem(store, terminal);
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsDisplayLineItem(store, terminal)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supportsAuthorizedManualEntry(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsAuthorizedManualEntry();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsAuthorizedManualEntry()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Print, reprint and reprint-last build their fallback candidates from
     * store.getPaymentTerminals(true), the one-argument form, instead of the two-argument call the
     * other capability checks use.
     */
    public static boolean supportsPrint(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsPrint();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsPrint()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The candidate list and short-circuit behave as in supportsPrint, and only the tested
     * capability differs.
     */
    public static boolean supportsReprint(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsReprint();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsReprint()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supportsReprintLast(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsReprintLast();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsReprintLast()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The fallback candidates come from store.getPaymentTerminals(false, true), so the first flag
     * differs from the other two-argument calls.
     */
    public static boolean supportsLogBatch(Store store, Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            return tc != null && tc.supportsLogBatch();
        } else {
            for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals(false, true)) {
                TerminalClient tc = Manager.getTerminalClient(store, paymentTerminal);
                if (tc != null && tc.supportsLogBatch()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs first and then hands UI start-up entirely to FormManager.startUI(), so the log line
     * appears even if start-up throws.
     */
    public static void startUI() {
        Log.p("startUI");
        FormManager.startUI();
    }

    /**
     * Tears down through FormManager's singleton instance, whereas startUI calls a static method.
     */
    public static void stopUI() {
        Log.p("stopUI");
        FormManager.getInstance().deinitialize();
    }

    /**
     * True with no store, for any store whose id is below 1471, or when SHOW_SUPPORT_NUMBER is
     * true. The null check comes first so getId() is never called on a null store. For example,
     * store id 1500 with the flag unset gives false.
     */
    public static boolean showSupportNumber() {
        return  Manager.getStore() == null || Manager.getStore().getId() < 1471 || getBooleanParam("SHOW_SUPPORT_NUMBER");
    }

    /**
     * Returns false whatever the store, terminal or parameters hold.
     */
    public static boolean handleCreditThroughExternalTerminal() {
        return false;
    }

    private static FormManager formManager = null;

}
