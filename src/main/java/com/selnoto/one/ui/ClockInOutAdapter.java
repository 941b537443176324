/*
 * Shared clock-in and clock-out logic for attendance screens, talking to the server through
 * FormManager.WSSERVICE. Both flows show a processing indicator, lock the user on the server, send
 * a ClockIn or ClockOut, then unlock in a finally block and dispose the indicator. When the server
 * answers with a status map asking for more input, a role list or tip figures, the user is
 * prompted and the request is sent again by recursion. force lets a second authenticated user
 * holding the FORCE_CLOCK_IN grant authorize a clock-in for the user held by keypad.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.Layout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ClockInOutAdapter extends Container {

    /**
     * Read by force for the user being clocked in; nothing in this class assigns it, so it must be
     * set before force runs.
     */
    protected AuthKeypad keypad;

    public ClockInOutAdapter(Layout layout) {
        super(layout);
    }

    protected void clockIn(User user, String role, User authorizer) {
        // Paired with disposeProcessing in the outer finally, so the indicator closes even when
        // user is null or a call throws.
        AsyncModal.showProcessing();
        
        try {
            String url;
            // A null user skips every request, and unlike clockOut no error notification is shown.
            if(user != null) {
                try {
                    RequestEventMessage requestEventMessage = FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/lock");
                    try {
                        // Clock-in proceeds only when the lock call returns a successful Status;
                        // otherwise the finally still sends unlock.
                        if(requestEventMessage != null && requestEventMessage.getMappable() instanceof Status && ((Status)requestEventMessage.getMappable()).isSuccess()) {

                            ClockIn clockIn = new ClockIn();
                            url = "/ui/attendance/" + user.getId() + "/clockIn";
                            List<Mappable> mappables = new ArrayList<>();
                            clockIn.setDate(new Date());
                            mappables.add(clockIn);
                            if(role != null) {
                                // role must be a numeric id string; a non-number throws
                                // NumberFormatException, which the outer catch logs after unlock
                                // has run.
                                clockIn.setRole(Long.parseLong(role));
                            }
                            // authorizer travels with the request; it is null for a plain clock-in
                            // and the granting user when called from force.
                            requestEventMessage = FormManager.WSSERVICE.request(url, Configuration.getSocketReadTimeout(), true, "POST", mappables, authorizer);

                            if(requestEventMessage != null && requestEventMessage.getMappable() instanceof Status) {
                                Status status = (Status)requestEventMessage.getMappable();
                                if(status.isSuccess()) {                            
                                    if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                                        new Notification(Selnoto.getResourceBundle().getString("CLOCK_OUT"), status.getMessage()).show();
                                    } 
                                    FormManager.showLogin();
                                    MessageModal.checkMessages(user);
                                } else if(status.getStatus() instanceof MappableMap) {
                                    MappableMap mappableMap = (MappableMap)status.getStatus();
                                    ArrayList roles = (ArrayList)mappableMap.getMap().get("promptForRole");
                                    if(roles != null) {
                                        SerializableAdapter saveAdapter = Dropdown.pickOne(Selnoto.getResourceBundle().getString("CLOCK_IN"), roles);
                                        if(saveAdapter != null) {
                                            clockIn(user, String.valueOf(saveAdapter.getId()), authorizer);
                                        }
                                    }
                                }
                            } 

                        }
                    } finally {
                        // Runs after every path inside the lock try, including the recursive retry
                        // and exceptions.
                        FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/unlock");
                    }
                } catch(Exception error) {
                    Log.e(error);
                }
            }  
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    protected void force() {
        // Does nothing when the keypad holds no authenticated user.
        if(keypad.getAuthUser() != null) {
        
            AuthUser authUser = AuthKeypad.authenticate();
            // Cancelling authentication and lacking FORCE_CLOCK_IN both end in the same
            // unauthorized notification.
            if(authUser == null || !authUser.getUser().isGranted("FORCE_CLOCK_IN")) {
                new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("UNAUTHORIZED")).show();
            } else {
                // Role is null here, so a server reply with promptForRole still leads to the role
                // prompt.
                clockIn(keypad.getAuthUser().getUser(), null, authUser.getUser());
            }
        
        }
    }  
    
    protected void clockOut(User user, Long cashTips) {
    
        AsyncModal.showProcessing();

        try {

            if(user == null) {
                new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("UNAUTHORIZED")).show();
            } else {
                try {
                    RequestEventMessage requestEventMessage = FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/lock");
                
                    try {
                        if(requestEventMessage != null && requestEventMessage.getMappable() instanceof Status && ((Status)requestEventMessage.getMappable()).isSuccess()) {

                            ClockOut clockOut = new ClockOut();
                            clockOut.setDate(new Date());
                            // cashTips is optional; when null the field keeps whatever value a new
                            // ClockOut has.
                            if(cashTips != null) {
                                clockOut.setCashTips(cashTips);
                            }

                            // Runs while the user is still locked, so the unlock in the finally
                            // follows even if the tips prompt repeats several times.
                            clockOut(clockOut, user);

                        }
                    } finally {
                        FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/unlock");
                    }
                } catch(Exception error) {
                    Log.e(error);
                }
            }

        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Posts the ClockOut and reacts to the Status: an error whose payload map has promptForTips
     * fills delivery charges and non-cash tips from the server's values, lets the user review them
     * in ClockOutTips and reposts the returned ClockOut by calling itself; success shows any
     * message and returns to login.
     */
    private void clockOut(ClockOut clockOut, User user) {
        try {
            RequestEventMessage requestEventMessage = FormManager.WSSERVICE.postRequest("/ui/attendance/" + user.getId() + "/clockOut", Configuration.getSocketReadTimeout(), new Mappable[]{clockOut});
            Mappable mappable = requestEventMessage.getMappable(); 
            // A reply that is not a Status falls through with no feedback.
            if(mappable instanceof Status) {
                Status status = (Status)mappable;
                if(status.isError()){
                    mappable = status.getStatus(); 
                    if(mappable != null && mappable instanceof MappableMap) {
                        MappableMap mappableMap = (MappableMap)mappable;
                        Map map = mappableMap.getMap();
                        if(map.get("promptForTips") != null) {
                            HashMap tips = (HashMap)map.get("promptForTips");
                            // Both values arrive as strings and are parsed to long; a missing or
                            // non-numeric entry throws and is logged by the catch, ending the
                            // clock-out.
                            clockOut.setDeliveryCharges(Long.parseLong((String)tips.get("deliveryCharges")));
                            clockOut.setNonCashTips(Long.parseLong((String)tips.get("nonCashTips")));
                            ClockOut out = ClockOutTips.show(user.getName(), clockOut);
                            // A null result means the tips dialog was dismissed, so nothing is
                            // resent.
                            if(out != null) {
                                clockOut(out, user);
                            }
                        }
                    }
                } else {
                    if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                        new Notification(Selnoto.getResourceBundle().getString("CLOCK_OUT"), status.getMessage()).show();
                    } 
                    FormManager.showLogin();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }        
    }
    
}
