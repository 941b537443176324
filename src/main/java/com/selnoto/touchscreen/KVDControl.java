/*
 * Holds mode, bump-bar type and bumping constants together with slot and selection fields, and
 * provides the static getColor lookup that turns an announcer status code into one of the
 * CustomerOrder colors.
 */
package com.selnoto.touchscreen;

import com.selnoto.AnnouncerStatus;

import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public class KVDControl {
    private static int ORDER_MODE = 0;
    private static int SELECTION_MODE = 1;

    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;
    
    private static int ORDER_BUMPING = 0;
    private static int SELECTION_BUMPING = 1;
    
    private static boolean blink = true; 
    
    private Store store = null;
    private KVDManager kvdManager = null;
    private int rows = 2; 
    private int cols = 5;
    private int maxTableWidth = 0;
    private int maxTableHeight = 0;
    private Vector<Integer> blockedSlots = new Vector<Integer>();
    private Hashtable<KVDManager.ManagedOrder, Integer> displayedByManagedOrder = new Hashtable<KVDManager.ManagedOrder, Integer>();
    private TreeMap<Integer, KVDManager.ManagedOrder> displayedBySlot = new TreeMap<Integer, KVDManager.ManagedOrder>();
    
    private KVDManager.ManagedOrder selected = null;
    private int selectedTableIndex = -1;
    private int selectedRowIndex = -1;
    
    private int mode = KVDControl.ORDER_MODE;
    private int bumpMode = KVDControl.ORDER_BUMPING;

    public KVDControl(Store store, KVDManager kvdManager, int maxTableWidth, int maxTableHeight) {
    }
    
    /**
     * Delegates using the status's integer code; a null status throws NullPointerException.
     */
    public static Integer getColor(AnnouncerStatus status) {
        return getColor(status.getStatus());
    }
    
    /**
     * Codes 2 and 3 give the preparing and ready colors, 4 and 5 both give the bumped color, and
     * any other code, such as 0 or 1, returns null, so callers must handle a missing color.
     */
    public static Integer getColor(int status) {
        Integer answer = null;
        switch (status) {
            case 2:
                answer = CustomerOrder.COLOR_PREPARING;
                break;
            case 3:
                answer = CustomerOrder.COLOR_READY;
                break;
            case 4:
            case 5:
                answer = CustomerOrder.COLOR_BUMPED;
                break;
        }
        return answer;
    }
}
