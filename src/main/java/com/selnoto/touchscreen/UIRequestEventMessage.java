/*
 * Request message that can check permissions and raise authorization requests on behalf of the UI.
 * A request counts as permitted when the current Manager user holds the permission, or when the
 * user it was forced by holds it. A failed check writes a permission-denied result into the
 * caller's Status through Application.generatePermissionDenied. The store-aware isGranted goes
 * further: it first reuses a pending AuthRequest with matching creator and params. For four
 * specific permissions it then builds a new AuthRequest, sending it to authRequestUsers when some
 * are listed, or otherwise offering the authorized managers in the PermissionDenied prompt.
 */
package com.selnoto.touchscreen;

import com.selnoto.UserManager;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class UIRequestEventMessage extends com.selnoto.event.UIRequestEventMessage {

    /**
     * Users to whom a new AuthRequest is sent. They are serialized as decimal id strings and
     * resolved back through Manager.getStore() when read.
     */
    protected ArrayList<com.selnoto.User> authRequestUsers;
    protected String authRequestNote;

    public UIRequestEventMessage() {
    }

    public UIRequestEventMessage(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public UIRequestEventMessage(long id, int originatingTerminalId, String method, String url, Mappable mappable) {
        super(id, originatingTerminalId, method, url, mappable);
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // When the key is absent, the existing field is left unchanged rather than cleared.
        if(map.get("authRequestUsers") != null) {
            ArrayList<com.selnoto.User> authRequestUsers = new ArrayList<>();
            setAuthRequestUsers(authRequestUsers);
            // Each entry must parse as a long. For example, "42" resolves to getUser(42), while a
            // non-numeric entry throws NumberFormatException out of read.
            for(String id : (ArrayList<String>)map.get("authRequestUsers")) {
                authRequestUsers.add(Manager.getStore().getUser(Long.parseLong(id)));
            }
        }
        setAuthRequestNote(factory.getString(map, "authRequestNote"));
    }

    @Override
    public Map write(MappingFactory factory, boolean includeMetadata) {
        Map map = super.write(factory, includeMetadata);
        // A null or empty list writes no key at all, so a reader of this map keeps whatever list
        // it already had.
        if(authRequestUsers != null && !authRequestUsers.isEmpty()) {
            ArrayList<String> authRequestUsers = new ArrayList<>();
            map.put("authRequestUsers", authRequestUsers);
            for(com.selnoto.User user : this.authRequestUsers) {
                authRequestUsers.add(Long.toString(user.getId()));
            }
        }
        factory.put(map, "authRequestNote", getAuthRequestNote());
        return map;
    }

    /**
     * Returns the current user if they hold the permission, leaving status untouched. Otherwise it
     * returns the forced-by user (found by id or employee number) if they hold it. Failing both,
     * it returns null after the three-argument isGranted has recorded the denial in status.
     */
    public User isGrantedReturnUser(UserManager userManager, String permission, Status status) throws Exception {
        User user = null;
        if(Manager.getUser() != null && Manager.getUser().isGranted(permission)) {
            user = Manager.getUser();
        } else if(getForcedBy() != null || getForcedByEmployeeNumber() != null) {
            user = getForcedByUser(userManager);
            if(user.isGranted(permission)) {
                return user;
            } else {
                user = null;
                isGranted(userManager, permission, status);
            }
        } else {
            isGranted(userManager, permission, status);
        }
        return user;
    }

    public boolean isGranted(Store store, UserManager userManager, String permission, Map<String, String> params, Status status) throws Exception {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(permission);
        return isGranted(store, userManager, permissions, params, status);
    }

    /**
     * Steps run in order: a plain user check, then reuse of a pending cached request, then
     * creation of a new request. Each later step runs only while access is still not granted.
     */
    public boolean isGranted(Store store, UserManager userManager, ArrayList<String> permissions, Map<String, String> params, Status status) throws Exception {
        // On failure, this call has already put a permission-denied result into status, which the
        // later steps may extend.
        boolean granted = isGranted(userManager, permissions, status);
        if(!granted) {
            // 1. Check for a cached response
            Enumeration authRequests = store.getAuthRequests();
            while(authRequests.hasMoreElements()) {
                AuthRequest authRequest = (AuthRequest)authRequests.nextElement();
                // A cached request matches only if its status is -1, it was created by the current
                // user, and its params equal the requested ones.
                if (authRequest.getStatus() == -1 &&
                        authRequest.getCreator().getId() == Manager.getUser().getId() &&
                        authRequest.equalsParams(new HashMap(params))) {
                    for(String authRequestPermission : authRequest.getPermissions()) {
                        if(permissions.contains(authRequestPermission)) {
                            // Sets forcedBy to the request's decision maker, so later checks on
                            // this message treat that user as having authorized it. The request is
                            // then stamped as applied, announced and saved.
                            forcedBy = ((User)authRequest.getDecisionMaker()).getId();
                            authRequest.setAppliedOn(new Date());
                            Manager.getStoreManager().fireEvent(authRequest);
                            Manager.getStoreManager().saveStoreLater(authRequest);
                            granted = true;
                            break;
                        }
                    }
                }
            }
        }
        // Only these four permissions lead to a new AuthRequest. Any other permission that is
        // still denied simply returns false.
        if(!granted && (permissions != null && (permissions.contains("REMOVE_ITEM") ||
                                                permissions.contains("COMPLIMENTARY") ||
                                                permissions.contains("APPLY_PETTY_CASH") ||
                                                permissions.contains("CLOSE_STORE")))) {
            AuthRequest authRequest = new AuthRequest();
            authRequest.setRemoteId(StoreManager.generateRemoteId(Manager.getTerminal()));
            authRequest.setLocalCreated();
            authRequest.setCreator(Manager.getUser());
            authRequest.setNote("");
            authRequest.addPermissions(permissions);
            if (params != null) {
                for (String key : params.keySet()) {
                    authRequest.addParam(key, params.get(key));
                }
            }
            // With recipients listed, the request is stored, sent and saved, and the order named
            // by its ORDER_REMOTE_ID param is refreshed in the UI.
            if(authRequestUsers != null && !authRequestUsers.isEmpty()) {
                authRequest.setNote(authRequestNote);
                authRequest.addRecipients(authRequestUsers);
                store.add(authRequest);
                authRequest.send(store);
                Manager.getUIManager().fireOrderChange(authRequest.getParam("ORDER_REMOTE_ID"));
                Manager.getStoreManager().fireEvent(authRequest);
                Manager.getStoreManager().saveStoreLater(authRequest);
            } else {
                // Without recipients, the request is never stored. It is used only to look up
                // which users could authorize it, and those users are offered in the
                // PermissionDenied prompt.
                if(status.getStatus() instanceof PermissionDenied) {
                    TreeSet managers = AuthRequest.getAuthorizedUsers(store, authRequest, Manager.getUser());
                    ((PermissionDenied) status.getStatus()).setPromptAuthRequest(new ArrayList<>(managers));
                }
            }
        }
        return granted;
    }

    /**
     * First tries a silent check. Only when that fails does the collection variant run, which
     * checks again and records the denial in status.
     */
    public boolean isGranted(UserManager userManager, String permission, Status status) throws Exception {
        boolean granted = isGranted(userManager, permission);
        if(!granted) {
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(permission);
            granted = isGranted(userManager, permissions, status);
        }
        return granted;
    }

    /**
     * Grants if any one entry passes. Entries may be String, Permission or Role; any other type is
     * skipped. An empty collection returns false and still records a denial.
     */
    public boolean isGranted(UserManager userManager, Collection<? extends Object> permissions, Status status) throws Exception {
        boolean granted = false;
        for(Object permission : permissions) {
            if(permission instanceof String) {
                granted = isGranted(userManager, (String)permission);
            } else if(permission instanceof Permission) {
                granted = isGranted(userManager, (Permission)permission);
            } else if(permission instanceof Role) {
                granted = isGranted(userManager, (Role)permission);
            }
            if(granted) {
                break;
            }
        }
        if(!granted) {
            Application.generatePermissionDenied(status);
        }
        return granted;
    }

    /**
     * Considers the current user, then the user found by forcedBy id. Here an employee number
     * alone does not count.
     */
    private boolean isGranted(UserManager userManager, String permission) throws Exception {
        return (Manager.getUser() != null && Manager.getUser().isGranted(permission)) ||
                (getForcedBy() != null && getForcedByUser(userManager).isGranted(permission));
    }
    private boolean isGranted(UserManager userManager, Permission permission) throws Exception {
        return (Manager.getUser() != null && Manager.getUser().isGranted(permission)) ||
                (getForcedBy() != null && getForcedByUser(userManager).isGranted(permission));
    }
    private boolean isGranted(UserManager userManager, Role role) throws Exception {
        return (Manager.getUser() != null && Manager.getUser().isGranted(role)) ||
                (getForcedBy() != null && getForcedByUser(userManager).isGranted(role));
    }

    /**
     * A forcedBy id takes precedence over an employee number, and null is returned when neither is
     * set. The employee-number lookup casts the UserManager to Store.
     */
    public User getForcedByUser(UserManager userManager) throws Exception {
        return (User) (getForcedBy() == null ? (getForcedByEmployeeNumber() == null ? null : userManager.getUser((Store) userManager, getForcedByEmployeeNumber())) : userManager.getUser(getForcedBy().longValue()));
    }

    public ArrayList<com.selnoto.User> getAuthRequestUsers() {
        return authRequestUsers;
    }

    public void setAuthRequestUsers(ArrayList<com.selnoto.User> authRequestUsers) {
        this.authRequestUsers = authRequestUsers;
    }

    public String getAuthRequestNote() {
        return authRequestNote;
    }

    public void setAuthRequestNote(String authRequestNote) {
        this.authRequestNote = authRequestNote;
    }
}
