/*
 * Holds one authorization request: its creator, a note, a status, a set of recipient users, a set
 * of named permissions and a map of string parameters, plus the decision maker, reason and dates.
 * write flattens it into a map and read loads such a map back, reconciling recipients, permissions
 * and params so that afterwards only the entries present in the map remain. Setters and the add
 * and remove methods raise the inherited updated flag when a value actually changes.
 * getDescription turns each permission and its parameters into a localized sentence, as plain text
 * or, when a response is given, as HTML with links to the order page. The static getAuthParams
 * helpers build the parameter maps whose keys getDescription later reads.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.ordyximpl.HttpServletResponse;
import com.selnoto.util.Formatter;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serialized through the read and write map pair inherited from RemoteSerializableAdapter, and
 * fulfils Params by forwarding nearly every call to the params adapter field.
 */
public class AuthRequest extends RemoteSerializableAdapter implements Params {
    /**
     * Status codes: pending is 0, and the decided states are negative, approved -1 and declined
     * -2; a new request starts pending.
     */
    public final static int STATUS_PENDING  = 0;
    public final static int STATUS_APPROVED = -1;
    public final static int STATUS_DECLINED = -2;
    
    protected User creator;
    protected String note;
    /**
     * Holds the status code; setStatus stores any int, so only callers keep it among the STATUS_
     * constants.
     */
    protected int status; 
    /**
     * Recipients keyed by user id, so adding two User objects with the same id keeps a single
     * entry; the map itself is the lock for the recipient methods.
     */
    protected final HashMap<Long, User> recipients;
    /**
     * Permission names; getDescription recognizes REMOVE_ITEM, COMPLIMENTARY and APPLY_PETTY_CASH
     * and adds only a separator for any other name. The set itself is the lock for the permission
     * methods.
     */
    protected final HashSet<String> permissions;
    /**
     * Backs every Params method; addParam, removeParam and the transient variants also set the
     * updated flag, while most other param methods forward without touching it.
     */
    protected final ParamsAdapter params;
    
    /**
     * Decision fields stay null until set; write leaves each one out of the map while it is null.
     */
    protected User decisionMaker;
    protected String decisionReason;
    protected Date decidedOn;
    protected Date appliedOn;
    
    /**
     * The three collections are final and are only ever emptied or refilled, never replaced, so a
     * view returned by getRecipients stays tied to this object.
     */
    public AuthRequest() {
        super();
        creator           = null;
        note              = null;
        status            = STATUS_PENDING;
        recipients        = new HashMap<>();
        permissions       = new HashSet<>();
        params            = new ParamsAdapter();
        
        decisionMaker     = null;
        decisionReason    = null;
        decidedOn         = null;
        appliedOn         = null;
    }
    
    /**
     * Loads the state that write produced. Missing collection keys count as empty, so a map
     * without recipients, permissions or params clears them. Each collection is reconciled in two
     * passes: entries absent from the map are removed, then entries in the map are added.
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // Loaded before the setters below; any later setter that changes a value sets the flag
        // back to true, so after read the flag is true whenever the map differed from the object's
        // previous state.
        setUpdated(factory.getBoolean(map, "updated"));
        // An explicit lastUpdated wins; otherwise elapsed is turned into a timestamp by
        // getLastUpdatedFromElapsed; with neither key present the timestamp is left unchanged.
        if (map.get("lastUpdated") == null) {
            if (map.get("elapsed") != null) {
                setLastUpdated(getLastUpdatedFromElapsed(factory.getLong(map, "elapsed").longValue()));
            }
        } else {
            setLastUpdated(factory.getLong(map, "lastUpdated").longValue());
        }
       
        if (map.get("creator") == null) {
            setCreator(null);
        } else {
            // The creator is stored as a numeric user id and resolved through the factory, with
            // the map's @url passed along with the id.
            setCreator(factory.get(User.class, factory.getLong(map, "creator").longValue(), factory.getString(map, "@url")));
        }
        setNote((String)map.get("note"));
        // factory.getInteger returns an object that is unboxed into the int parameter of
        // setStatus.
        setStatus(factory.getInteger(map, "status"));
        if (map.get("decisionMaker") == null) {
            setDecisionMaker(null);
        } else {
            setDecisionMaker(factory.get(User.class, factory.getLong(map, "decisionMaker").longValue(), factory.getString(map, "@url")));
        }
        setDecisionReason((String)map.get("decisionReason"));
        setDecidedOn(factory.getDate(map, "decidedOn"));
        setAppliedOn(factory.getDate(map, "appliedOn"));
        
            // Update Recipients...
        List  _recipientIds    = null;
        // No recipients key means an empty list, so every current recipient fails the check below
        // and is removed.
        if (map.get("recipients") == null) {
            _recipientIds = new ArrayList<>();
        } else {
            _recipientIds = (List)map.get("recipients");
        }
                
            // Remove User's existing in the Recipients that are not included in the remoteId List...
        ArrayList recipientsToRemove = new ArrayList();
        for (User _recipient : getRecipients()) {
            // Ids are compared as decimal strings, matching the form write emits: user 42 survives
            // only if the list holds the String "42", not a Long 42.
            if (!_recipientIds.contains(Long.toString(_recipient.getId()))) {
                recipientsToRemove.add(_recipient);
            }
        }
        for (Object _recipient : recipientsToRemove) {
            removeRecipient((User)_recipient);
        }

            //Add new User's to the Recipients...
            for (Object _recipientId : _recipientIds) {
                // Each listed id is cast to String and resolved; ids the factory cannot resolve
                // return null and are skipped. Users already present produce no change, because
                // addRecipient flags only a new key.
                User _recipient = factory.get(User.class, (String)_recipientId, factory.getString(map, "@url"));
                if (_recipient != null) {
                    addRecipient(_recipient);
                }
            }        
        
        List  _permissions    = null;
        // The same reconciliation as for recipients; a missing permissions key clears the set.
        if (map.get("permissions") == null) {
            _permissions = new ArrayList<>();
        } else {
            _permissions = (List)map.get("permissions");
        }
                
            // Remove existing Permissions that are not included in the List...
        ArrayList permissionsToRemove = new ArrayList();
        // getPermissions returns a copy, and the removals are still gathered before any change is
        // made.
        for (String _permission : getPermissions()) {
            if (!_permissions.contains(_permission)) {
                permissionsToRemove.add(_permission);
            }
        }
        for (Object _permission : permissionsToRemove) {
            removePermission((String)_permission);
        }

            // Add new Permissions...
            for (Object _permission : _permissions) {
                // addPermission ignores names that are already held, so only new names set the
                // flag.
                addPermission((String)_permission);
            }

        Map  _params    = null;
        // A missing params key becomes an empty map, so the removal pass below deletes every
        // existing key.
        if (map.get("params") == null) {
            _params = new HashMap();
        } else {
            _params = (Map)map.get("params");
        }
                
        // Incoming entries are added or overwritten before stale keys are removed. Each key and
        // value is cast to String, so non-string entries throw ClassCastException.
        for (Object _keyObj : _params.entrySet())   {
            Map.Entry _entry = (Map.Entry) _keyObj;
            addParam((String)_entry.getKey(), (String)_entry.getValue());
        }

            // Cannot modify the Keys while iterating. Remove Keys to Remove from a new List...
        ArrayList keysToRemove = new ArrayList();
        for (Object _keyObj : getParamKeySet()) {
            String _key = (String)_keyObj;
            // For example, if the current keys are A and B and the incoming map holds only A, B is
            // collected here and removed below.
            if (!_params.containsKey(_key)) {
                keysToRemove.add(_key);
            }
        }
        
            // Now properly, remove the Keys necessary...
        for (Object _keyObj : keysToRemove) {
            String _key = (String)_keyObj;
            removeParam((String)_key);
        }
        
    }
    
    /**
     * Builds the map that read consumes. lastUpdated is added only on request, but elapsed is
     * always written so read has a fallback. Null fields and empty collections are left out, and
     * read treats those missing keys as null or empty.
     */
    public Map write(MappingFactory factory, boolean includeLastUpdated) {
        Map map = super.write(factory, includeLastUpdated);
        if (includeLastUpdated) {
            factory.put(map, "lastUpdated", getLastUpdated());
        }
        factory.put(map, "updated", isUpdated());
        factory.put(map, "elapsed", getElapsed());
        
        if (getCreator() != null) {
            // Only the creator's id is written; read resolves it back into a User through the
            // factory.
            factory.put(map, "creator", getCreator().getId());
        }
        
        if (getNote() != null) {
            factory.put(map, "note", getNote());
        }
        
        // The status is written even when pending, so read always finds a status key in maps
        // produced here.
        factory.put(map, "status", getStatus());
        
        if (getDecisionMaker() != null) {
            factory.put(map, "decisionMaker", getDecisionMaker().getId());
        }
        
        if (getDecisionReason() != null) {
            factory.put(map, "decisionReason", getDecisionReason());
        }
        
        if (getDecidedOn() != null) {
            factory.put(map, "decidedOn", getDecidedOn());
        }
        
        if (getAppliedOn() != null) {
            factory.put(map, "appliedOn", getAppliedOn());
        }
        
        if (!recipients.isEmpty()) {
            // Recipients go out as decimal id strings, the form read compares against; their order
            // follows HashMap iteration and is unspecified.
            ArrayList _recipients = new ArrayList();
            map.put("recipients", _recipients);
            Collection<User> users = recipients.values();
            for (Object _user : users) { 
                User user = (User)_user;
                _recipients.add(Long.toString(user.getId()));
            }
        }
        
        if (!permissions.isEmpty()) {
            ArrayList _permissions = new ArrayList();
            map.put("permissions", _permissions);
            for (String permission : permissions) {
                _permissions.add(permission);
            }
        }
        
        if (getParamCount() > 0) {
            // The params are copied into a new HashMap, so later changes to the returned map do
            // not reach the entries it was built from.
            map.put("params", new HashMap(getParams()));
        }
        
        return map;
    }
    
    /**
     * The three cases cover null to value, value to null, and two values that differ by equals;
     * when both are null or equal, neither the field nor the updated flag changes. The other
     * object and string setters follow the same pattern.
     */
    public void setCreator(User creator) {
        if ((this.creator == null && creator != null) || 
                (this.creator != null && creator == null) ||
                (this.creator != null && creator != null && !this.creator.equals(creator))){
            this.creator = creator;
            updated = true;
        }
    }

    public User getCreator() {
        return creator;
    }

    public void setNote(String note) {
        if ((this.note == null && note != null) || 
                (this.note != null && note == null) ||
                (this.note != null && note != null && !this.note.equals(note))){
            this.note = note;
            updated = true;
        }
    }

    public String getNote() {
        return note;
    }

    /**
     * A plain int comparison, so setting the current status again leaves the flag alone.
     */
    public void setStatus(int status) {
        if (this.status != status) {
            this.status = status;
            updated = true;
        }
    }

    public int getStatus() {
        return status;
    }
        
    public void setDecisionMaker(User decisionMaker) {
        if ((this.decisionMaker == null && decisionMaker != null) || 
                (this.decisionMaker != null && decisionMaker == null) ||
                (this.decisionMaker != null && decisionMaker != null && !this.decisionMaker.equals(decisionMaker))){
            this.decisionMaker = decisionMaker;
            updated = true;
        }
    }

    public User getDecisionMaker() {
        return decisionMaker;
    }

    public void setDecisionReason(String decisionReason) {
        if ((this.decisionReason == null && decisionReason != null) || 
                (this.decisionReason != null && decisionReason == null) ||
                (this.decisionReason != null && decisionReason != null && !this.decisionReason.equals(decisionReason))){
            this.decisionReason = decisionReason;
            updated = true;
        }
    }

    public String getDecisionReason() {
        return decisionReason;
    }

    public void setDecidedOn(Date decidedOn) {
        if ((this.decidedOn == null && decidedOn != null) || 
                (this.decidedOn != null && decidedOn == null) ||
                (this.decidedOn != null && decidedOn != null && !this.decidedOn.equals(decidedOn))){
            this.decidedOn = decidedOn;
            updated = true;
        }
    }

    public Date getDecidedOn() {
        return decidedOn;
    }

    public void setAppliedOn(Date appliedOn) {
        if ((this.appliedOn == null && appliedOn != null) || 
                (this.appliedOn != null && appliedOn == null) ||
                (this.appliedOn != null && appliedOn != null && !this.appliedOn.equals(appliedOn))){
            this.appliedOn = appliedOn;
            updated = true;
        }
    }

    public Date getAppliedOn() {
        return appliedOn;
    }
                
    /**
     * Keyed by the user's id. A second User with an id already present replaces the stored object,
     * but put returns the old non-null value, so the flag stays unchanged. A null argument throws
     * NullPointerException at getId.
     */
    public void addRecipient(User _recipient) {
        synchronized (recipients) {
            if (recipients.put(_recipient.getId(), _recipient) == null) {
                updated = true;
            }
        }
    }

    /**
     * Holds the lock for the whole batch; the nested lock taken in addRecipient is the same
     * monitor and re-enters it.
     */
    public void addRecipients(Collection<User> _recipients) {
        synchronized (recipients) {
            for (User _recipient : _recipients) {
                addRecipient(_recipient);
            }
        }
    }
    
    /**
     * Removal is by id, so any User carrying the same id removes the stored entry; returns true
     * and sets the flag only when an entry was actually removed.
     */
    public boolean removeRecipient(User _recipient) {
        boolean changed;
            synchronized (recipients) {
            changed = recipients.remove(_recipient.getId()) != null;
            if (changed) {
                updated = true;
            }
        }
        return changed;
    }
    
    public boolean isRecipient(User _recipient) {
        synchronized (recipients) {
            // The isEmpty check returns false for an empty map before getId is called; containsKey
            // alone gives the same answer.
            return !recipients.isEmpty() && recipients.containsKey(_recipient.getId());
        }
    }
    
    public boolean isRecipient(long _recipientId) {
        synchronized (recipients) {
            return recipients.containsKey(_recipientId);
        }
    }

    public int getRecipientCount() {
        // Reads the size without taking the recipients lock.
        return recipients.size();
    }
    
    /**
     * Returns the live values view of the HashMap, not a copy. The lock covers only this call, so
     * a caller's later iteration is unguarded and reflects later adds and removes.
     */
    public Collection<User> getRecipients() {
        synchronized (recipients) {
            return recipients.values();
        }
    }
    
    public void addPermission(String _permission) {
        synchronized (permissions) {
            if (permissions.add(_permission)) {
                updated = true;
            }
        }        
    }
    
    /**
     * Strips from the caller's collection every permission already held, so the argument is
     * modified and must support removeAll. Example: held {A}, argument {A, B}; the argument
     * becomes {B}, B is added and the flag is set. If nothing new remains, the flag is untouched.
     */
    public void addPermissions(Collection<String> permission) {
        synchronized (permissions) {
            permission.removeAll(permissions);
            if (!permission.isEmpty()) {
                permissions.addAll(permission);
                updated = true;
            }
        }        
    }
    
    /**
     * Returns whether the name was present; the flag is set only in that case.
     */
    public boolean removePermission(String permission) {
        synchronized (permissions) {
            boolean _removed = permissions.remove(permission);
            if (_removed) {
                updated = true;
            }
            return _removed;
        }     
    }

    public boolean contains(String permission) {
        synchronized (permissions) {
            return permissions.contains(permission);
        }
    }

    /**
     * Checks a parameter, not the permission set: true only when the parameter exists and equals
     * value, so an absent parameter gives false even when value is null.
     */
    public boolean contains(String param, String value) {
        synchronized (permissions) {
            String _value = getParam(param);
            return _value != null && _value.equals(value);
        }
    }
    
    public int getPermissionCount() {
        return permissions.size();
    }
    
    /**
     * Returns a copy, so callers can change it freely without affecting this request.
     */
    public HashSet<String> getPermissions() {
        synchronized (permissions) {
            return new HashSet<>(permissions);
        }
    }

    /**
     * Replaces the whole set, and sets the flag, only when the contents differ; set equality
     * ignores order, so the same names in a new HashSet change nothing.
     */
    public void setPermissions(HashSet<String> _permissions) {
        synchronized (permissions) {
            if (!permissions.equals(_permissions)) {
                permissions.clear();
                permissions.addAll(_permissions);
                updated = true;
            }
        }
    }
    
    /**
     * The flag is left alone only when the adapter returns a non-null string equal to the new
     * value; any other result marks the request updated.
     */
    public String addParam(String key, String value) {
        String returnValue = params.addParam(key, value);
        if (returnValue == null || !returnValue.equals(value)) {
            updated = true;
        }
        return returnValue;
    }
    
    @Override
    public String removeParam(String param) {
        // The flag is set only when the adapter returns a non-null value for the removed key.
        String returnValue = params.removeParam(param);
        if (returnValue != null) {
            updated = true;
        }
        return returnValue;
    }

    @Override
    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    @Override
    public String addTransientParam(String key, String value) {
        // Unlike addParam, the flag is set before the call and regardless of whether the value
        // changes.
        updated = true;
        return params.addTransientParam(key, value);
    }

    @Override
    public String removeTransientParam(String param) {
        String returnValue = params.removeTransientParam(param);
        if (returnValue != null) {
            updated = true;
        }
        return returnValue;
    }

    @Override
    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    @Override
    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    @Override
    public Set<String> getParamKeys(String value) {
        return params.getParamKeys(value);
    }
    
    @Override
    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    @Override
    public Set<String> getParamKeySet(String param) {
        return params.getParamKeySet(param);
    }

    @Override
    public String getParam(String param) {
        return params.getParam(param);
    }

    @Override
    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }

    @Override
    public Set<String> getTransientParamKeys(String value) {
        return params.getTransientParamKeys(value);
    }

    @Override
    public String getTransientParam(String param) {
        return params.getTransientParam(param);
    }
        
    /**
     * Compares the id-to-User maps, so both requests need the same ids mapped to equal User
     * objects.
     */
    public boolean equalsRecipients(AuthRequest pos) {
        return recipients.equals(pos.recipients);
    }

    public boolean equalsPermissions(AuthRequest pos) {
        return permissions.equals(pos.permissions);
    }
    
    public boolean equalsParams(ParamsAdapter _params) {
        // A null argument counts as equal only when this request has no params; otherwise the
        // result comes from the adapter's equals.
        return ((_params == null) && (params.isEmpty())) || params.equals(_params);
    }
    
    public boolean equalsParams(HashMap _params) {
        return ((_params == null) && (params.isEmpty())) || params.equalsParams(_params);
    }
    
    public boolean equalsParams(AuthRequest pos) {
        return equalsParams(pos.params);
    }
    
    /**
     * Uses the default resource bundle and a null response, which gives plain text without links.
     */
    public String getDescription(Store store) {
        return getDescription(store, ResourceBundle.getInstance(), null);
    }

    public String getDescription(Store store, HttpServletResponse response) {
        return getDescription(store, ResourceBundle.getInstance(), response);
    }
    
    /**
     * Picks the bundle for the given language; a non-null response switches the output to HTML.
     */
    public String getDescription(Store store, HttpServletResponse response, String _lang) {
        return getDescription(store, ResourceBundle.getInstance(_lang), response);
    }
    
    public String getDescription(Store store, String _lang) {
        return getDescription(store, ResourceBundle.getInstance(_lang), null);
    }
    
    /**
     * Appends one sentence for each permission and ends each with a full stop; i counts the
     * permissions still to go. Sentence order follows HashSet iteration and is unspecified. A
     * recognized permission whose required params are missing adds no text, but it still adds the
     * separator.
     */
    public String getDescription(Store store, ResourceBundle resources, HttpServletResponse response) {
        StringBuffer sb = new StringBuffer();
        int i = permissions.size();
        for (String _permission : permissions) {
            // i reaches 0 on the last permission, so that one ends with "." while the earlier ones
            // end with ". ".
            i--;
            // Chooses the most specific removal: with an order and a selection, a preparation wins
            // over an ingredient, which wins over the whole item; with an order but no selection,
            // the whole order is voided. Without an order id nothing is appended.
            if (_permission.equals("REMOVE_ITEM")) {
                String orderRemoteId = getParam("ORDER_REMOTE_ID");
                String selectionRemoteId = getParam("SELECTION_REMOTE_ID");
                String preparationId = getParam("PREPARATION_ID");
                String ingredienId = getParam("INGREDIENT_ID");
                if (orderRemoteId != null) {
                    if (selectionRemoteId != null) {
                        if (preparationId != null) {
                            sb.append(getRemovePreparationDescription(store, orderRemoteId, selectionRemoteId, preparationId, resources, response));
                        } else if (ingredienId != null) {
                            sb.append(getRemoveIngredientDescription(store, orderRemoteId, selectionRemoteId, ingredienId, resources, response));
                        } else {
                            sb.append(getRemoveItemDescription(store, orderRemoteId, selectionRemoteId, resources, response));
                        }
                    } else {
                        sb.append(getVoidOrderDescription(store, orderRemoteId, resources, response));
                    }
                }
            } else if (_permission.equals("COMPLIMENTARY")) {
                String orderRemoteId = getParam("ORDER_REMOTE_ID");
                String selectionRemoteId = getParam("SELECTION_REMOTE_ID");
                String compId = getParam("COMP_ID");
                if (orderRemoteId != null) {
                    // An item comp needs a selection and a comp id; with only a comp id the whole
                    // order is comped; with no comp id nothing is appended.
                    if (selectionRemoteId != null && compId != null) {
                        sb.append(getCompItemDescription(store, orderRemoteId, selectionRemoteId, compId, resources, response));
                    } else if (compId != null) {
                        sb.append(getCompOrderDescription(store, orderRemoteId, compId, resources, response));
                    }
                }
            } else if (_permission.equals("APPLY_PETTY_CASH")) {
                // A missing PETTY_CASH_TYPE makes getPettyCashDescription return an empty string.
                String pettyCashType = getParam("PETTY_CASH_TYPE");
                sb.append(getPettyCashDescription(store, pettyCashType, resources, response));
            } 
                        
            // With two permissions, X then Y, the result is "X. Y.".
            sb.append(i > 0 ? ". " : ".");
                
        }
        return sb.toString();
    }

    public String getVoidOrderDescription(Store store, String orderRemoteId, ResourceBundle resources, HttpServletResponse response) {
        // An order id that the store cannot find gives a null order, which the overload below
        // renders as the bare label.
        return ((orderRemoteId != null) ? getVoidOrderDescription(store, store.getOrder(orderRemoteId), resources, response) : "");
    }

    /**
     * With no response the order name is appended as plain text; with a response the name is
     * HTML-escaped and wrapped in a link whose target passes through response.encodeURL.
     */
    public String getVoidOrderDescription(Store store, CustomerOrder order, ResourceBundle resources, HttpServletResponse response) {
        StringBuffer sb = new StringBuffer();
        if (order != null) {
            if (response == null) {
                sb.append(resources.getString("VOID_ORDER") + ": " + order.getName());
            } else {
                sb.append(resources.getString("VOID_ORDER") + ": <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + escapeHtml(order.getName()) + "</a>");
            }
        } else {
            sb.append(resources.getString("VOID_ORDER"));
        }
        return sb.toString();
    }

    public String getCompOrderDescription(Store store, String orderRemoteId, String compId, ResourceBundle resources, HttpServletResponse response) {
        // compId must be a decimal long, or Long.parseLong throws NumberFormatException; if either
        // id is null the result is an empty string.
        return (orderRemoteId != null && compId != null) ? getCompOrderDescription(store, store.getOrder(orderRemoteId), store.getComp(Long.parseLong(compId)), resources, response) : "";
    }

    public String getCompOrderDescription(Store store, CustomerOrder order, Comp comp, ResourceBundle resources, HttpServletResponse response) {
        StringBuffer sb = new StringBuffer();
        if (order != null && comp != null) {
            if (response == null) {
                // Renders as label, " - ", the comp name, the formatted percentage as " (-...%)",
                // then ": " and the order name.
                sb.append(resources.getString("COMP_ORDER") + " - " + comp.getName() + " (-" + Formatter.formatPercentage(comp.getPercentage()) + "%): " + order.getName());
            } else {
                sb.append(resources.getString("COMP_ORDER") + " - " + escapeHtml(comp.getName()) + " (-" + Formatter.formatPercentage(comp.getPercentage()) + "%): <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + escapeHtml(order.getName()) + "</a>");
            }
        } else {
            sb.append(resources.getString("COMP_ORDER"));
        }
        return sb.toString();
    }
    
    /**
     * Both ids are required; a missing order passes a null selection, which the overload below
     * renders as the bare label.
     */
    public String getRemoveItemDescription(Store store, String orderRemoteId, String selectionRemoteId, ResourceBundle resources, HttpServletResponse response) {
        if (orderRemoteId != null && selectionRemoteId != null) {
            CustomerOrder order = store.getOrder(orderRemoteId);
            return getRemoveItemDescription(store, order, order == null ? null : order.getSelection(selectionRemoteId, true), resources, response);
        }
        return "";
    }

    /**
     * Three outcomes: order and selection give the quantity, the item name and the order; an order
     * without a found selection gives the ITEM_REMOVED text with the order name; no order gives
     * the bare REMOVE_ITEM label.
     */
    public String getRemoveItemDescription(Store store, CustomerOrder order, Selection selection, ResourceBundle resources, HttpServletResponse response) {
        StringBuffer sb = new StringBuffer();
        if (order != null) {
            if (selection != null) {
                if (response == null) {
                    sb.append(resources.getString("REMOVE_ITEM") + ": " + selection.getAbsoluteQuantity() + "-" + selection.getNameIncludingMultiplierAndPrefix() + " (" + order.getName() + ")");
                } else {
                    sb.append(resources.getString("REMOVE_ITEM") + ": <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + selection.getAbsoluteQuantity() + "-" + escapeHtml(selection.getNameIncludingMultiplierAndPrefix()) + " (" + escapeHtml(order.getName()) + ")</a>");
                }
            } else {
                if (response == null) {
                    sb.append(resources.getString("ITEM_REMOVED") + ": " + order.getName());
                } else {
                    sb.append(resources.getString("ITEM_REMOVED") + ": <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + escapeHtml(order.getName()) + "</a>");
                }
                
            }
        } else {
            sb.append(resources.getString("REMOVE_ITEM"));
        }
        return sb.toString();
    }
    /**
     * preparationId is parsed only when the order is found, and then it must be a decimal long or
     * Long.parseLong throws NumberFormatException.
     */
    public String getRemovePreparationDescription(Store store, String orderRemoteId, String selectionRemoteId, String preparationId, ResourceBundle resources, HttpServletResponse response) {
        if (orderRemoteId != null && selectionRemoteId != null) {
            CustomerOrder order = store.getOrder(orderRemoteId);
            return getRemovePreparationDescription(store, order, order == null ? null : order.getSelection(selectionRemoteId, true), order != null ? store.getPreparation(Long.parseLong(preparationId)) : null, resources, response);
        }
        return "";
    }

    /**
     * The REMOVE_PREPARATION_X text takes the preparation name as its single argument; with no
     * order it receives an empty string. A missing selection or preparation falls back to the
     * PREPARATION_REMOVED text.
     */
    public String getRemovePreparationDescription(Store store, CustomerOrder order, Selection selection, Preparation preparation, ResourceBundle resources, HttpServletResponse response) {
        StringBuffer sb = new StringBuffer();
        if (order != null) {
            if (selection != null && preparation != null) {
                String[] args = new String[]{preparation.getName()};
                if (response == null) {    
                    sb.append(resources.getString("REMOVE_PREPARATION_X", args) + " " + selection.getAbsoluteQuantity() + "-" + selection.getNameIncludingMultiplierAndPrefix() + " (" + order.getName() + ")");
                } else {
                    sb.append(resources.getString("REMOVE_PREPARATION_X", new String[]{escapeHtml(preparation.getName())}) + " <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + selection.getAbsoluteQuantity() + "-" + escapeHtml(selection.getNameIncludingMultiplierAndPrefix()) + " (" + escapeHtml(order.getName()) + ")</a>");
                }
            } else {
                if (response == null) {
                    sb.append(resources.getString("PREPARATION_REMOVED") + ": " + order.getName());
                } else {
                    sb.append(resources.getString("PREPARATION_REMOVED") + ": <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + escapeHtml(order.getName()) + "</a>");
                }
            }
        } else {
            sb.append(resources.getString("REMOVE_PREPARATION_X", new String[]{""}));
        }
        return sb.toString();
    }
    
    public String getRemoveIngredientDescription(Store store, String orderRemoteId, String selectionRemoteId, String ingredientId, ResourceBundle resources, HttpServletResponse response) {
        if (orderRemoteId != null && selectionRemoteId != null) {
            CustomerOrder order = store.getOrder(orderRemoteId);
            // Like the preparation case: ingredientId is parsed only when the order is found, and
            // then it must be a decimal long.
            return getRemoveIngredientDescription(store, order, order == null ? null : order.getSelection(selectionRemoteId, true), order != null ? store.getIngredient(Long.parseLong(ingredientId)) : null, resources, response);
        }
        return "";
    }

    /**
     * Follows the same three outcomes as the preparation description, using the
     * REMOVE_INGREDIENT_X and INGREDIENT_REMOVED texts.
     */
    public String getRemoveIngredientDescription(Store store, CustomerOrder order, Selection selection, Ingredient ingredient, ResourceBundle resources, HttpServletResponse response) {
        StringBuffer sb = new StringBuffer();
        if (order != null) {
            if (selection != null && ingredient != null) {
                String[] args = new String[]{ingredient.getName()};
                if (response == null) { 
                    sb.append(resources.getString("REMOVE_INGREDIENT_X", args) + " " + selection.getAbsoluteQuantity() + "-" + selection.getNameIncludingMultiplierAndPrefix() + " (" + order.getName() + ")");
                } else {
                    sb.append(resources.getString("REMOVE_INGREDIENT_X", new String[]{escapeHtml(ingredient.getName())}) + " <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + selection.getAbsoluteQuantity() + "-" + escapeHtml(selection.getNameIncludingMultiplierAndPrefix()) + " (" + escapeHtml(order.getName()) + ")</a>");
                }
            } else {
                if (response == null) {
                    sb.append(resources.getString("INGREDIENT_REMOVED") + ": " + order.getName());
                } else {
                    sb.append(resources.getString("INGREDIENT_REMOVED") + ": <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + escapeHtml(order.getName()) + "</a>");
                }
            } 
        } else
            sb.append(resources.getString("REMOVE_INGREDIENT_X", new String[]{""}));
        return sb.toString();
    }

    public String getCompItemDescription(Store store, String orderRemoteId, String selectionRemoteId, String compId, ResourceBundle resources, HttpServletResponse response) {
        if (orderRemoteId != null && selectionRemoteId != null) {
            CustomerOrder order = store.getOrder(orderRemoteId);
            // compId is parsed only when the order is found. A selection that is not found leaves
            // selection null, and the overload below then gives the bare COMP_ITEM label.
            return getCompItemDescription(store, order, order == null ? null : order.getSelection(selectionRemoteId, true), order != null ? store.getComp(Long.parseLong(compId)) : null, resources, response);
        }
        return "";
    }

    public String getCompItemDescription(Store store, CustomerOrder order, Selection selection, Comp comp, ResourceBundle resources, HttpServletResponse response) {
        StringBuffer sb = new StringBuffer();
        // All three objects are required for the detailed text; if any is missing, only the bare
        // label is appended.
        if (order != null && selection != null && comp != null) {
            if (response == null) { 
                sb.append(resources.getString("COMP_ITEM") + " - " + comp.getName() + " (-" + Formatter.formatPercentage(comp.getPercentage()) + "%): " + selection.getAbsoluteQuantity() + "-" + selection.getNameIncludingMultiplierAndPrefix() + " (" + order.getName() + ")");
            } else {
                sb.append(resources.getString("COMP_ITEM") + " - " + escapeHtml(comp.getName()) + " (-" + Formatter.formatPercentage(comp.getPercentage()) + "%): <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + selection.getAbsoluteQuantity() + "-" + escapeHtml(selection.getNameIncludingMultiplierAndPrefix()) + " (" + escapeHtml(order.getName()) + ")</a>");
            }
        } else {
            sb.append(resources.getString("COMP_ITEM"));
        }
        return sb.toString();
    }
    
    public String getPettyCashDescription(Store store, String pettyCashType, ResourceBundle resources, HttpServletResponse response) {
        // A null type gives an empty string; otherwise the type is shown verbatim in plain text
        // and escaped in HTML.
        return (pettyCashType != null) ? resources.getString("PETTY_CASH") + " - " + (response == null ? pettyCashType : escapeHtml(pettyCashType)) : "";
    }
    
    /**
     * Replaces the five HTML-significant characters and returns null for null input; for example
     * Fish & "Chips" becomes Fish &amp; &quot;Chips&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns 0 for equal objects. Otherwise requests are ordered by creator name plus remote id,
     * ignoring case, with a tie-break on hashCode; any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        int rc = 0;
        if (!equals(o)) {
            if (o instanceof AuthRequest) {
                AuthRequest pos = (AuthRequest)o;
                if (creator != null && pos.getCreator() != null) {
                    // Ten spaces sit between name and remote id. For example, creator "ann" with
                    // id 7 against "Bob" with id 3 compares "ANN          7" with "BOB          3"
                    // and gives a negative result. When either creator is null this step is
                    // skipped.
                    rc = (creator.getName() + "          " + getRemoteId()).toUpperCase().compareTo((pos.getCreator().getName() + "          " + ((AuthRequest)o).getRemoteId()).toUpperCase());
                }
                // When names and ids tie, or a creator is missing, hash codes decide; unequal
                // objects with equal hash codes still compare as 0.
                if (rc == 0) {
                    if (hashCode() < o.hashCode()) {
                        rc = -1;
                    } else if (hashCode() != o.hashCode()) {
                        rc = 1;
                    }
                }
            } else {
                throw new ClassCastException();
            }
        }
        return rc;
    }
    
    public void send(Store store) {
        // Always throws; a request cannot be sent through this class.
        throw new RuntimeException("AuthRequest.send not implemented.");
    }

    public boolean isExpired() {
        // 1000 * 60 * 60 is 3,600,000 ms, one hour, added to localCreated, which is treated here
        // as epoch milliseconds.
        return (new Date().getTime() > (localCreated + (1000 * 60 * 60))); // Expires immediately after 1 hour.
    }

    /**
     * A request that is not tied to an order is always displayable; one that is tied to an order
     * is displayable only while the store can still find that order.
     */
    public boolean isDisplayable(Store store) {
        String orderRemoteId = getParam("ORDER_REMOTE_ID");
        return orderRemoteId == null || store.getOrder(orderRemoteId) != null;
    }
    
    /**
     * The getAuthParams overloads build the parameter maps that getDescription reads; each key set
     * selects one branch there, such as order plus selection plus preparation for a preparation
     * removal.
     */
    public static HashMap<String,String> getAuthParams(CustomerOrder order) {
        HashMap<String,String> crM = new HashMap<String,String>();
        crM.put("ORDER_REMOTE_ID", order.getRemoteId());
        return crM;
    }

    public static HashMap<String,String> getAuthParams(CustomerOrder order, Selection selection) {
        HashMap<String,String> crM = new HashMap<String,String>();
        crM.put("ORDER_REMOTE_ID", order.getRemoteId());
        crM.put("SELECTION_REMOTE_ID", selection.getRemoteId());
        return crM;
    }

    public static HashMap<String,String> getAuthParams(CustomerOrder order, Selection selection, Preparation preparation) {
        HashMap<String,String> crM = new HashMap<String,String>();
        crM.put("ORDER_REMOTE_ID", order.getRemoteId());
        crM.put("SELECTION_REMOTE_ID", selection.getRemoteId());
        // Numeric ids are stored as decimal strings, the form getDescription passes to
        // Long.parseLong.
        crM.put("PREPARATION_ID", Long.toString(preparation.getId()));
        return crM;
    }

    public static HashMap<String,String> getAuthParams(CustomerOrder order, Selection selection, Ingredient ingredient) {
        HashMap<String,String> crM = new HashMap<String,String>();
        crM.put("ORDER_REMOTE_ID", order.getRemoteId());
        crM.put("SELECTION_REMOTE_ID", selection.getRemoteId());
        crM.put("INGREDIENT_ID", Long.toString(ingredient.getId()));
        return crM;
    }
    
    public static HashMap<String,String> getAuthParams(CustomerOrder order, Comp comp) {
        HashMap<String,String> crM = new HashMap<String,String>();
        crM.put("ORDER_REMOTE_ID", order.getRemoteId());
        crM.put("COMP_ID", Long.toString(comp.getId()));
        return crM;
    }

    public static HashMap<String,String> getAuthParams(CustomerOrder order, Selection selection, Comp comp) {
        HashMap<String,String> crM = new HashMap<String,String>();
        crM.put("ORDER_REMOTE_ID", order.getRemoteId());
        crM.put("SELECTION_REMOTE_ID", selection.getRemoteId());
        crM.put("COMP_ID", Long.toString(comp.getId()));
        return crM;
    }

    public static HashMap<String,String> getAuthParams(CashInOutPettyCashType pettyCashType) {
        HashMap<String,String> crM = new HashMap<String,String>();
        // The petty cash type is stored by name rather than id, and getPettyCashDescription shows
        // that name directly.
        crM.put("PETTY_CASH_TYPE", pettyCashType.getName());
        return crM;
    }

    public boolean containsKey(String key) {
        return params.containsKey(key);
    }

    public boolean containsTransientKey(String key) {
        return params.containsTransientKey(key);
    }

    public boolean containsTransientValue(String value) {
        return params.containsTransientValue(value);
    }

    public boolean containsValue(String value) {
        return params.containsValue(value);
    }

    public int getParamCount() {
        return params.getParamCount();
    }

    public int getParamCount(String value) {
        return params.getParamCount(value);
    }

    public HashMap<String, String> getParams() {
        return params.getParams();
    }

    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }

    public int getTransientParamCount(String value) {
        return params.getTransientParamCount(value);
    }

    /**
     * Forwards straight to the adapter and does not set the updated flag, unlike removeParam.
     */
    public boolean removeAllParams() {
        return params.removeAllParams();
    }

    public void setParamDateUpdated(Date paramDateUpdated) {
        params.setParamDateUpdated(paramDateUpdated);
    }

    /**
     * Replaces the params through the adapter without setting the updated flag.
     */
    public void setParams(HashMap<String, String> params) {
        this.params.setParams(params);
    }

    public void setTransientParamDateUpdated(Date transientParamDateUpdated) {
        params.setTransientParamDateUpdated(transientParamDateUpdated);
    }

    /**
     * True stores the string "true" and false removes the key, so a false value is never stored
     * and getBooleanParam reads an absent key as false.
     */
    public String addBooleanParam(String param, boolean value) {
        return value ? addParam(param, "true") : removeParam(param);
    }
    
    public boolean getBooleanParam(String param) {
        // Boolean.parseBoolean returns true only for "true" in any letter case, and false for null
        // or any other text.
        return Boolean.parseBoolean(getParam(param));
    }
    
}
