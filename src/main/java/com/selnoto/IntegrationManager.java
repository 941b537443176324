/*
 * Static checks that read store settings to decide which outside integrations are switched on.
 * Most pass a store parameter through Boolean.parseBoolean, so only a case-insensitive true
 * enables them and a missing parameter counts as off.
 */
package com.selnoto;

import com.selnoto.touchscreen.Manager;

public class IntegrationManager {    
    protected Store store;
    
    public IntegrationManager(final Store store) {
        this.store = store;
    }

    /**
     * On when either of the two online-ordering flags is true.
     */
    public static boolean useExternalOnlineOrdering(final Store store) {
        return Boolean.parseBoolean(store.getParam("MENU_DRIVE_ENABLED")) || 
               Boolean.parseBoolean(store.getParam("WOOCOMMERCE_ENABLED"));
    }
    
    /**
     * Returns false for every store.
     */
    public static boolean useExternalScheduling(Store store) {
        return false;
    }
    
    public static boolean useExternalCallerId(final Store store) {
        return Boolean.parseBoolean(store.getParam("KAZOO_ENABLED")) || 
               Boolean.parseBoolean(store.getParam("NEXTIVA_ENABLED"));
    }
    
    public static boolean useSacoa(final Store store) {
        return Boolean.parseBoolean(store.getParam("MODULE_SACOA"));
    }

    public static boolean useWineEmotion(final Store store) {
        return Boolean.parseBoolean(store.getParam("WINE_EMOTION_ENABLED"));
    }
    
    /**
     * Needs the Wine Emotion flag on the given store and a non-empty WINE_EMOTION_REST_PASSWORD
     * from Configuration for the terminal and store held by Manager.
     */
    public static boolean useWineEmotionRest(final Store store) {
        return useWineEmotion(store) && 
              (Configuration.getParam(Manager.getTerminal(), Manager.getStore(), "WINE_EMOTION_REST_PASSWORD") != null &&
              !Configuration.getParam(Manager.getTerminal(), Manager.getStore(), "WINE_EMOTION_REST_PASSWORD").isEmpty());
    }
    
    /**
     * Reads the store held by Manager rather than the argument; on when NOSHER_PUBLIC_ID is set
     * and non-empty.
     */
    public static boolean useNosher(final Store store) {
        return (Manager.getStore().getParam("NOSHER_PUBLIC_ID") != null && !Manager.getStore().getParam("NOSHER_PUBLIC_ID").isEmpty());
    }
    
    public static boolean useEBeer(final Store store) {
        return Boolean.parseBoolean(store.getParam("E_BEER_ENABLED"));
    }
    
    public static Runnable setWineEmotionLastTransactionId(final Store store) {
        return new Runnable() {
            public void run() {
            }
        };
    }
    
    public static Runnable setEBeerLastTransactionId(final Store store) {
        return new Runnable() {
            public void run() {
            }
        };
    }
}
