/*
 * Loyalty promotion picker for one customer. show fetches the customer's available promotions and
 * opens a modal with one enroll button per promotion, plus cancel and report buttons. When the
 * fetch fails or nothing is available, it goes straight to the promotion report. Enrolling and the
 * report both call the web service with the customer id.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.LoyaltyPromotion;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.rest.internal.ui.CustomerRest;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;

public class Loyalty extends Container {

    private final long customerId;
    /**
     * One-column grid with a row per promotion and two more for cancel and report, e.g. three
     * promotions give a 5 x 1 grid; promotions are added first, so cancel and report sit at the
     * bottom.
     */
    private Loyalty(long customerId, List<LoyaltyPromotion> replay) {
        SelnotoButton report = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("REPORT").toUpperCase()).setTextPosition(Label.BOTTOM).setIcon("report").addActionListener(e -> report()).build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().setTextPosition(Label.BOTTOM).addActionListener(e -> Utilities.close(this)).build();
       
        for(LoyaltyPromotion promotion : replay) {
            add(new SelnotoButton.Builder().setTextPosition(Label.BOTTOM).setBgColor(4767929).setText(promotion.getName().toUpperCase()).addActionListener(e -> enroll(promotion.getId())).build());
        }
        addAll(cancel, report);
        setLayout(new GridLayout(replay.size() + 2, 1));    
        this.customerId = customerId;
    }
    
    private void enroll(long promotionId) {
        try {
            // A non-success reply leaves the modal open; if no response comes back, the call on it
            // throws and is logged like any other failure.
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/customer/" + customerId + "/enroll/" + promotionId).getMappable();
            if(mappable instanceof Status && ((Status) mappable).isSuccess()) {
                Utilities.close(this);
            }                
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    private void report() {
        // The picker is closed before the report request, so it is gone even if the report fails.
        Utilities.close(this);
        showReport(customerId);
    }
    
    private static void showReport(long customerId) {
        try {
            // The report is requested already formatted for the receipt printer's line width.
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/customer/" + customerId + "/promoReport/" + Configuration.getReceiptPrinterCharsPerLine()).getMappable();
            if (mappable instanceof MappableList) {
                MappableList mappableList = (MappableList)mappable;
                ArrayList list = (ArrayList)mappableList.getList();
                ArrayList<ArrayList<String>> data = new ArrayList<>();
                // The server's single list becomes the only inner list that Report receives; any
                // other reply type shows nothing.
                data.add(list);
                Report.showReportAuto(Selnoto.getResourceBundle().getString("LOYALTY"), data);                
            }
        } catch (Exception e) {
            Log.e(e);
        }        
    }
    
    public static void show(long customerId) {
        CustomerRest.Promotions promotions = null;
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/customer/" + customerId + "/promotions").getMappable();
            if(mappable instanceof CustomerRest.Promotions) {
                promotions = (CustomerRest.Promotions) mappable;
            }                
        } catch (Exception e) {
            Log.e(e);
        }
        // A failed fetch, a missing list or an empty one all fall back to the report, so the
        // customer never sees an empty picker.
        if(promotions == null || promotions.available == null || promotions.available.isEmpty()) {
            showReport(customerId);
        } else {
            new Modal(Selnoto.getResourceBundle().getString("LOYALTY"), new Loyalty(customerId, promotions.available)).show();
        }
    }
}
