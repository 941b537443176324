package com.selnoto;

/**
 * Commands supported by terminals
 *
 */
public abstract class TerminalCommand {
  
    /**
     * Command identifier strings only. The class is abstract, so it is never instantiated.
     */
    public static String TOUCH_ORDERS = "touchOrders";
    /**
     * Deletes the orders.
     */
    public static String DELETE_ORDERS = "deleteOrders";
    /**
     * Deletes the orders and synched store.
     */
    public static String DELETE_ORDERS_AND_STORE = "deleteOrdersAndStore";
    /**
     * Deletes the store.
     */
    public static String DELETE_STORE = "deleteStore";
    /**
     * Emails the list of files in either log or config directory.
     */
    public static String EMAIL_FILE_LIST = "emailFileList";
    /**
     * Emails payment files
     */
    public static String EMAIL_PAYMENT_FILES = "emailPaymentFiles";
    /**
     * Upload zipped file.
     */
    public static String UPLOAD_ZIPPED_FILE = "uploadZippedFile";
    /**
     * Removes the file.
     */
    public static String REMOVE_FILE = "removeFile";
    /**
     * REMOVE payment file and clear paths
     */
    public static String REMOVE_PAYMENT_FILE = "removePaymentFile";
    /**
     * Exits the application.
     */
    public static String EXIT = "exit";
    /**
     * Restart the application.
     */
    public static String RESTART = "restart";
    /**
     * Initiates an upgrade of the application.
     */
    public static String UPGRADE = "upgrade";
    /**
     * Emails the time clock file.
     */
    public static String EMAIL_ATTENDANCE_LIST = "emailAttendanceList";

}
