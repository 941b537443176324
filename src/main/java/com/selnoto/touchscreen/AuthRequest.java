/*
 * Authorization request for the touchscreen that finds the order it refers to under the order
 * manager's locks, and passes it on to the inherited overloads that build text for voids, comps
 * and removals. Each description method takes an order remote id. When the current order has that
 * id, it is used under the global order lock alone. Otherwise the order is fetched by id while
 * that id's read lock from the order safe is also held. The class also mails requests to
 * recipients, picks the users who may approve them, and copies requests field by field.
 */
package com.selnoto.touchscreen;

import com.selnoto.Selection;
import com.selnoto.one.ui.Utilities;
import com.selnoto.ordyximpl.HttpServletResponse;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.ResourceBundle;

import java.util.Date;
import java.util.TreeSet;

public class AuthRequest extends com.selnoto.AuthRequest implements SettableId {
    
    /**
     * Formats the local creation time that goes into each email body; it is held per instance.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy hh:mm a");
    
    public AuthRequest() {
    }

    protected AuthRequest(long id) {
        this();
        this.id = id;
    }

    /**
     * An id of -1 is ignored, and the current id is kept.
     */
    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    /**
     * Clears the inherited change flag.
     */
    public void resetUpdated() {
        updated = false;
    }
    
    /**
     * Null and equal dates are ignored, and the change flag is not raised.
     */
    @Override
    public void setDateUpdated(Date dateUpdated) {
        if(dateUpdated != null && (this.dateUpdated == null || !this.dateUpdated.equals(dateUpdated))) {
            this.dateUpdated = dateUpdated;
        }
    }
    
    /**
     * Returns an empty string when orderRemoteId is null. The read lock for the id is taken inside
     * the global order lock. The nested finally blocks release the two locks in reverse order,
     * even when the description call throws. The four methods below follow the same pattern.
     */
    @Override
    public String getVoidOrderDescription(com.selnoto.Store store, String orderRemoteId, ResourceBundle rb, HttpServletResponse response) {
        String voidOrderDescription = "";
        if(orderRemoteId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if (order != null && order.getRemoteId().equals(orderRemoteId)) {
                    voidOrderDescription = getVoidOrderDescription(store, order, rb, response);
                } else {
                    // If the lookup by id yields null, that null order is passed on to the
                    // description overload unchanged.
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        voidOrderDescription = getVoidOrderDescription(store, order, rb, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }                    
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return voidOrderDescription;
    }

    @Override
    public String getCompOrderDescription(com.selnoto.Store store, String orderRemoteId, String compId, ResourceBundle rb, HttpServletResponse response) {
        // An empty string is returned when orderRemoteId is null, and no lock is taken.
        String compOrderDescription = "";
        if(orderRemoteId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // compId must parse as a long, or parseLong throws before any order lookup; the
                // finally block still releases the global lock. The comp is looked up once, before
                // the branch.
                Comp comp = (Comp)store.getComp(Long.parseLong(compId));
                if (order != null && order.getRemoteId().equals(orderRemoteId)) {
                    compOrderDescription = getCompOrderDescription(store, order, comp, rb, response);
                } else {
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        compOrderDescription = getCompOrderDescription(store, order, comp, rb, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }                    
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return compOrderDescription;
    }

    @Override
    public String getRemoveItemDescription(com.selnoto.Store store, String orderRemoteId, String selectionId, ResourceBundle rb, HttpServletResponse response) {
        String removeItemDescription = "";
        if(orderRemoteId != null && selectionId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Selection sel = null;
                if (order != null && order.getRemoteId().equals(orderRemoteId)) {
                    // The selection is looked up by id with true as the second argument, and a
                    // null order gives a null selection.
                    sel = order != null ? order.getSelection(selectionId, true) : null;
                    removeItemDescription = getRemoveItemDescription(store, order, sel, rb, response);
                } else {
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        sel = order != null ? order.getSelection(selectionId, true) : null;
                        removeItemDescription = getRemoveItemDescription(store, order, sel, rb, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }                    
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return removeItemDescription;
    }

    @Override
    public String getRemovePreparationDescription(com.selnoto.Store store, String orderRemoteId, String selectionId, String preparationId, ResourceBundle rb, HttpServletResponse response) {
        String removePreparationDescription = "";
        // Only orderRemoteId and selectionId are checked for null; preparationId must still parse
        // as a long. The preparation is looked up before the branch.
        if(orderRemoteId != null && selectionId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Preparation preparation = (Preparation)store.getPreparation(Long.parseLong(preparationId));
                if (order != null && order.getRemoteId().equals(orderRemoteId)) {
                    Selection sel = order != null ? order.getSelection(selectionId, true) : null;
                    removePreparationDescription = getRemovePreparationDescription(store, order, sel, preparation, rb, response);
                } else {
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        Selection sel = order != null ? order.getSelection(selectionId, true) : null;
                        removePreparationDescription = getRemovePreparationDescription(store, order, sel, preparation, rb, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }                    
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return removePreparationDescription;
    }

    @Override
    public String getRemoveIngredientDescription(com.selnoto.Store store, String orderRemoteId, String selectionId, String ingredientId, ResourceBundle rb, HttpServletResponse response) {
        String removeIngredientDescription = "";
        if(orderRemoteId != null && selectionId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // Like the preparation variant: ingredientId is parsed and its ingredient is
                // looked up before the branch.
                Ingredient ingredient = (Ingredient)store.getIngredient(Long.parseLong(ingredientId));
                if (order != null && order.getRemoteId().equals(orderRemoteId)) {
                    Selection sel = order != null ? order.getSelection(selectionId, true) : null;
                    removeIngredientDescription = getRemoveIngredientDescription(store, order, sel, ingredient, rb, response);
                } else {
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        Selection sel = order != null ? order.getSelection(selectionId, true) : null;
                        removeIngredientDescription = getRemoveIngredientDescription(store, order, sel, ingredient, rb, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }                    
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return removeIngredientDescription;
    }

    @Override
    public String getCompItemDescription(com.selnoto.Store store, String orderRemoteId, String selectionId, String compId, ResourceBundle rb, HttpServletResponse response) {
        String compItemDescription = "";
        if(orderRemoteId != null && selectionId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // Like the comp-order variant, but the comp applies to a single selection found by
                // selectionId.
                Comp comp = (Comp)store.getComp(Long.parseLong(compId));
                if (order != null && order.getRemoteId().equals(orderRemoteId)) {
                    Selection sel = order != null ? order.getSelection(selectionId, true) : null;
                    compItemDescription = getCompItemDescription(store, order, sel, comp, rb, response);
                } else {
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        Selection sel = order != null ? order.getSelection(selectionId, true) : null;
                        compItemDescription = getCompItemDescription(store, order, sel, comp, rb, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }                    
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return compItemDescription;
    }

    /**
     * Does nothing when no email manager is available. For each recipient it queues an email to
     * the email address with the creator, creation time, optional note, description and fixed
     * trailing text. When the SMS address is non-empty it queues a second, shorter message there.
     * Both use the same subject, built from the localized request label and the creator's name.
     */
    @Override
    public void send(com.selnoto.Store store) {
        EmailManager emailManager = Manager.getEmailManager();
        if(emailManager != null) {
            ResourceBundle rb = Selnoto.getResourceBundle();
            for (com.selnoto.User recipient : recipients.values()) {
                String desc = getDescription(store, Selnoto.getResourceBundleLocale());
                emailManager.addEmail(recipient.getEmailAddress(), null, null, rb.getString("AUTH_REQUEST") + ": " + creator.getName(), 
                        creator.getName() + "\n" +  dateFormat.format(new Date(localCreated)) +  "\n" + (note == null ? "" : (rb.getString("NOTE") + ": "  + note + "\n")) + desc + "\n\n" + "https://portal.example/Home.jsp", rb.getString("ALERT_EMAIL"));
                // The SMS message leaves out the creator line, time and note, and keeps only the
                // description and trailing text.
                if(recipient.getSms() != null && recipient.getSms().length() > 0) {
                    emailManager.addEmail(recipient.getSms(), null, null, rb.getString("AUTH_REQUEST") + ": " + creator.getName(), 
                            desc + "\n\n" + "https://portal.example/Home.jsp", rb.getString("ALERT_EMAIL"));
                }
            }
        }
    }

    /**
     * Displayable while the order manager still holds the order named by the ORDER_REMOTE_ID
     * parameter, checked under that order's read lock. A request without the parameter is always
     * displayable.
     */
    @Override
    public boolean isDisplayable(com.selnoto.Store store) {
        String orderRemoteId = getParam("ORDER_REMOTE_ID");
        if(orderRemoteId != null) {
            Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
            try {
                return Manager.getOrderManager().contains(orderRemoteId);
            } finally {
                Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
            }
        }
        return true;
    }

    /**
     * Collects users who meet all of these: they are enabled; they are not the given user,
     * compared by id and skipped when user is null; they hold HANDLE_AUTH_REQUEST; they hold at
     * least one of the request's permissions; and their email address or SMS address passes the
     * email check. The TreeSet sorts the result by natural order and drops duplicates.
     */
    public static TreeSet<User> getAuthorizedUsers(Store store, AuthRequest request, User user) {
        TreeSet<User> ret = new TreeSet<User>();
        for(com.selnoto.User u: store.getUsers()) {
            User authUser = (User)u;
            if(!authUser.isDisabled() && (user == null || authUser.getId() != user.getId())) {
                if(authUser.isGranted("HANDLE_AUTH_REQUEST")) {
                    for(String permission : request.getPermissions()) {
                        if(authUser.isGranted(permission) && 
                                ((authUser.getEmailAddress() != null && Utilities.isEmail(authUser.getEmailAddress())) ||
                                (u.getSms()!= null && Utilities.isEmail(u.getSms())))) {
                             ret.add(authUser);
                             // One matching permission is enough, so the loop stops at the first.
                             break;
                        }
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Copies the remote id, creator, note, status, recipients, permissions, params, decision
     * fields and local creation time into a new request. The local id is not set on the copy.
     */
    public static AuthRequest cloneAuthRequest(AuthRequest ar) {
        AuthRequest newAuth = new AuthRequest();
        newAuth.setRemoteId(ar.getRemoteId());
        newAuth.setCreator(ar.getCreator());
        newAuth.setNote(ar.getNote());
        newAuth.setStatus(ar.getStatus());
        newAuth.addRecipients(ar.getRecipients());
        newAuth.addPermissions(ar.getPermissions());
        for(String key : ar.getParamKeys()) {
            newAuth.addParam(key, ar.getParam(key));
        }
        newAuth.setDecisionMaker(ar.getDecisionMaker());
        newAuth.setDecisionReason(ar.getDecisionReason());
        newAuth.setDecidedOn(ar.getDecidedOn());
        newAuth.setAppliedOn(ar.getAppliedOn());
        newAuth.setLocalCreated(ar.getLocalCreated());
        return newAuth;
    }
    
}
