package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.Charity;
import com.selnoto.MainSelection;
import com.selnoto.Selection;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Comp;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RecipeGroup;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;

public class OrderRest extends CustomerOrderRest {
    /**
     * Applies one comp to each of the given selections that may be comped, in list order, under
     * the order lock. Replies with the selections menu, an error, or a prompt for comments.
     */
    private static UIResponseEventMessage addRemoveOrderSelectionsComp(UIRequestEventMessage event, Store store, String orderId, String compId, String percent, ArrayList<MainSelection> selections) throws Exception {

        Status status = new Status();
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        //If compId == null, an open comp is built from percent
        Comp comp = compId == null ? null : (Comp)store.getComp(Long.parseLong(compId));
        User enteredByUser = Manager.getUser();
        User forcedByUser = event.getForcedByUser(store);
        // Also checked with a throwaway Status. When true, it lets non-compable items and
        // recipe-group restrictions be overridden in the loop below.
        boolean exceptionRight = event.isGranted(store, "OVERRIDE_NON_COMPABLE", new Status());
        UIResponseEventMessage uiResponseEventMessage;

        // All reads and changes of the current order happen under this lock. It is released in
        // finally on every path.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    if (comp == null) {
                        comp = new Comp(-1L);
                        if (percent != null) {
                            comp.setName(resourceBundle.getString("OPEN_COMP"));
                            // Open comp percentage is used as sent, without the *100 scaling
                            // applied to a request-body percentage below.
                            comp.setPercentage(Integer.parseInt(percent));
                        } else {
                            // With neither compId nor percent, the comp has percentage 0, which
                            // skips the permission and max-comp checks.
                            comp.setName("");
                            comp.setPercentage(0);
                        }
                    } else {
                        if (comp.getPercentage() == 0) {
                            // When the store's comp has no percentage of its own, the request body
                            // may supply a "percentage", which is scaled by 100 (15 becomes 1500).
                            // The override goes on a new Comp built from the store's comp, so the
                            // store's instance is left unchanged.
                            Long $percentage = event.getMappable() == null ? null : (Long)((MappableMap)event.getMappable()).getMap().get("percentage");
                            if ($percentage != null) {
                                comp = new Comp(comp);
                                comp.setPercentage($percentage.intValue() * 100);
                            }
                        }
                    }
                    // Only a comp with a non-zero percentage needs the COMPLIMENTARY permission.
                    // This early return still releases the lock through the finally block.
                    if (comp.getPercentage() != 0 && comp.needsPermission()) {
                        if (!event.isGranted(store, store, "COMPLIMENTARY", AuthRequest.getAuthParams(Manager.getOrderManager().getOrder(), comp), status)) {
                            return Application.generateResponseMessage(event, status);
                        }
                    }
                    String comment = getComment(event);
                    boolean compComments = Boolean.parseBoolean(store.getParam("COMP_COMMENTS"));
                    boolean enforceComments = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                    // Goes ahead when comp comments are off, or a comment was sent and is either
                    // non-empty or not enforced. Otherwise the client is prompted for comments.
                    if (!compComments || comment != null && (!enforceComments || !comment.isEmpty())) {
                        User compUser = forcedByUser != null ? forcedByUser : enteredByUser;
                        long userMaxComp = compUser.getMaxComp();
                        // A max comp of -1 means no limit, and then the running total is never
                        // computed or checked.
                        long totalCompDiscount = userMaxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(compUser, Manager.getOrderManager().getOrder());
                        // Checked with a throwaway Status so that a refusal here does not set an
                        // error on any response.
                        boolean exceedUserMaxComp = userMaxComp == -1 || event.isGranted(store, "EXCEED_USER_MAX_COMP", new Status());

                        Status $status = new Status();
                        boolean ok = false;
                        uiResponseEventMessage = null;
                        for (MainSelection selection : selections) {
                            // Skip selections that may not be comped
                            if ((selection instanceof GiftCardSelection) && !event.isGranted(store, "COMP_GIFT_CARD", $status) || (selection instanceof DepositSelection) && !event.isGranted(store, "COMP_DEPOSIT", $status) ||
                                (selection instanceof DeliveryChargeSelection) && !event.isGranted(store, "COMP_DELIVERY_CHARGE", $status) || (selection instanceof OverageSelection) || (selection instanceof RoundingSelection) ||
                                (selection instanceof SacoaSelection) && !event.isGranted(store, "COMP_SACOA_SELECTION", $status) || selection.isLoyaltyRedemption() || !((selection.getRecipe() == null || comp.getRecipeGroupCount() == 0 || comp.contains(store.getRecipeGroup(selection.getRecipe()))) && (selection.getRecipe() == null || comp.getPercentage() == 0 || exceptionRight || ((Recipe) (selection.getRecipe())).isCompable(store)))) {
                                // The "not compable" message is only set when exactly one
                                // selection was sent. With several selections, ones that don't
                                // qualify are skipped silently.
                                if (selections.size() == 1 && !exceptionRight && selection.getRecipe() != null && !((Recipe) (selection.getRecipe())).isCompable(store)) {
                                    $status.setError(true);
                                    $status.setMessage(resourceBundle.getString("ITEM_NOT_COMPABLE"));
                                }
                            } else {
                                ok = true;
                                // A limit is in force, so the selection's current comp fields are
                                // saved so they can be put back if the new comp pushes the total
                                // past the limit.
                                if (userMaxComp != -1) {
                                    long id = selection.getComplimentaryId();
                                    String name = selection.getComplimentaryName();
                                    int percentage = selection.getComplimentaryPercentage();
                                    User by = (User) selection.getComplimentaryBy();
                                    long amount = selection.getComplimentaryAmount();
                                    String description = selection.getComplimentaryDescription();

                                    selection.setComplimentary(comp, compUser);
                                    selection.setComplimentaryDescription(comment);

                                    // If this same user had already comped the selection, its old
                                    // amount is already in the total, so it is taken out first.
                                    // For example, a total of 500 that holds an old 200 on this
                                    // selection, recomped at 300, becomes 500 - 200 + 300 = 600.
                                    if (by != null && by.equals(selection.getComplimentaryBy())) {
                                        totalCompDiscount -= amount;
                                    }
                                    totalCompDiscount += selection.getComplimentaryAmount();

                                    // Zero-percentage comps never hit the limit. The permission is
                                    // asked again here with the response status, and once granted
                                    // the flag stays set so later selections in this loop are not
                                    // asked again.
                                    if (comp.getPercentage() != 0 && totalCompDiscount > userMaxComp && !exceedUserMaxComp) {
                                        if (!event.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                                            String[] args = {Formatter.formatAmount(userMaxComp)};
                                            // Only this selection is put back to its saved comp
                                            // fields. Selections comped earlier in the loop keep
                                            // their new comp when the loop breaks.
                                            selection.setComplimentaryId(id);
                                            selection.setComplimentaryName(name);
                                            selection.setComplimentaryPercentage(percentage);
                                            selection.setComplimentaryBy(by);
                                            selection.setComplimentaryDescription(description);
                                            status.setError(true);
                                            status.setMessage(resourceBundle.getString("USER_MAX_COMP_OF_X_REACHED", args));
                                            uiResponseEventMessage = Application.generateResponseMessage(event, status);
                                            break;
                                        } else {
                                            // Activity type depends on whether the selection is
                                            // complimentary after the change.
                                            Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? 16 : 17, selection));
                                            exceedUserMaxComp = true;
                                        }
                                    } else {
                                        Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? 16 : 17, selection));
                                    }
                                } else {
                                    selection.setComplimentary(comp, compUser);
                                    selection.setComplimentaryDescription(comment);
                                    Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? 16 : 17, selection));
                                }
                            }
                        }

                        // No selection qualified, so the reply carries $status. It may hold the
                        // ITEM_NOT_COMPABLE error or a failed per-type permission.
                        if (!ok) {
                            uiResponseEventMessage = Application.generateResponseMessage(event, $status);
                        } else {
                            if (uiResponseEventMessage == null) {
                                uiResponseEventMessage = getSelectionsMenu(event, store, orderId, new Order(store, customerOrder, Manager.getOrderBackupManager()), null);
                            }
                        }
                        // Runs for every outcome in this branch, including a partial run that
                        // stopped at the max-comp limit.
                        Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
                    } else {
                        Application.generatePromptFor("promptForComments", true, status);
                        uiResponseEventMessage = Application.generateResponseMessage(event, status);
                    }
                } else {
                    uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderSelectionsComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return uiResponseEventMessage;
    }

    /**
     * Lists every valid comp with no recipe-group filter. It only answers for the order that is
     * currently checked out.
     */
    private static UIResponseEventMessage getOrderComps(UIRequestEventMessage event, Store store, String orderId) throws Exception {
        UIResponseEventMessage uiResponseEventMessage;

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    ArrayList<Button> menu = new ArrayList<>();
                    Enumeration comps = store.getComps();
                    while (comps.hasMoreElements()) {
                        Comp comp = (Comp)comps.nextElement();
                        if (comp.isValid()) {
                            String href = "http://localhost/rest/internal/ui/order/" + orderId+"/comp/" + comp.getId();
                            menu.add(new Button(Integer.toString(comp.getPercentage()), comp.toString(), "", "PUT", href));
                        }
                    }
                    uiResponseEventMessage = Application.generateResponseMessage(event, menu);
                } else {
                    uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderComps."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return uiResponseEventMessage;
    }

    private static UIResponseEventMessage getOrderSelectionsComps(UIRequestEventMessage event, Store store, String orderId) throws Exception {
        UIResponseEventMessage uiResponseEventMessage;

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    ArrayList<MainSelection> selections = getSelections(customerOrder, event);
                    // An empty selection list gives a null response.
                    uiResponseEventMessage = selections.size() > 1 ? getOrderComps(event, store, orderId, selections) : selections.size() == 1 ? getOrderComps(event, store, orderId, selections.get(0)) : null;
                } else {
                    uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderSelectionsComps."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return uiResponseEventMessage;
    }


    private static UIResponseEventMessage getOrderRecipeGroupComps(UIRequestEventMessage event, Store store, String orderId, String recipeGroupId) throws Exception {
        return getOrderComps(event, store, orderId, store.getRecipeGroup(recipeGroupId));
    }

    /**
     * Lists valid comps that fit the target. The target's recipe group comes from a selection, a
     * RecipeGroup, or a list of selections that all share one group. Comps with no recipe groups
     * always appear.
     */
    private static UIResponseEventMessage getOrderComps(UIRequestEventMessage event, Store store, String orderId, Object $object) throws Exception {
        ArrayList<Button> menu = new ArrayList<>();
        RecipeGroup recipeGroup = null;
        if ($object instanceof Selection && ((Selection)$object).getRecipe() != null) {
            recipeGroup = (RecipeGroup)store.getRecipeGroup(((Selection)$object).getRecipe());
        } else if ($object instanceof RecipeGroup) {
            recipeGroup = (RecipeGroup)$object;
        } else if ($object instanceof ArrayList) {
            for (MainSelection selection : (ArrayList<MainSelection>)$object) {
                if (selection.getRecipe() != null) {
                    RecipeGroup $recipeGroup = (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
                    if (recipeGroup == null) {
                        recipeGroup = $recipeGroup;
                    } else {
                        // Groups are compared by reference, not equals.
                        if (recipeGroup != $recipeGroup) {
                            //More than one recipe group, can't filter by it.
                            recipeGroup = null;
                            break;
                        }
                    }
                }
            }
        }

        Enumeration comps = store.getComps();
        while (comps.hasMoreElements()) {
            Comp comp = (Comp)comps.nextElement();
            // With no single recipe group, only unrestricted comps are offered.
            if (comp.isValid() && (comp.getRecipeGroupCount() == 0 || (recipeGroup != null && comp.contains(recipeGroup)))) {
                String href = "http://localhost/rest/internal/ui/order/" + orderId+"/comp/" + comp.getId();
                menu.add(new Button(Integer.toString(comp.getPercentage()), comp.toString(), "", "PUT", href));
            }
        }
        return Application.generateResponseMessage(event, menu);
    }

    /**
     * Reads only store data and takes no order lock. orderId is used only to build each button's
     * link.
     */
    private static UIResponseEventMessage getCharities(UIRequestEventMessage event, Store store, String orderId) throws Exception {
        ArrayList<Button> menu = new ArrayList<>();
        for (Charity charity : store.getCharities()) {
            if (!charity.isDisabled()) {
                String href = "http://localhost/rest/internal/ui/order/" + orderId+"/charity/" + charity.getId();
                menu.add(new Button("CHARITY_" + charity.getName(), charity.getName(), "", "GET", href));
            }
        }
        return Application.generateResponseMessage(event, menu);
    }

    private static UIResponseEventMessage addDonation(UIRequestEventMessage event, Store store, Terminal terminal, String orderId, String charityId, String amount) throws Exception {
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        Charity charity = charityId == null ? null : store.getCharity(Long.parseLong(charityId));
        User enteredByUser = Manager.getUser();
        UIResponseEventMessage uiResponseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    // Zero is accepted and negatives are rejected. A non-numeric amount throws
                    // NumberFormatException, and the lock is still released.
                    long donationAmount = Long.parseLong(amount);
                    if (donationAmount < 0) {
                        uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "Donation amount cannot be negative."));
                    } else {
                        DonationSelection donationSelection = new DonationSelection(customerOrder);
                        // Initialised before tax defaults and fields are set on the selection.
                        Manager.getOrderManager().initSelection(donationSelection, true);
                        // The donation picks up every tax currently on the order as a default.
                        for (com.selnoto.CustomerOrderTax customerOrderTax : customerOrder.getTaxes()) {
                            donationSelection.addDefault(customerOrderTax);
                        }
                        donationSelection.setName(charity.getName());
                        donationSelection.setPrice(donationAmount);
                        donationSelection.setPriceCash(donationAmount);
                        donationSelection.setOrderedBy(enteredByUser);
                        donationSelection.setSeat(0);
                        donationSelection.setCourse(0);
                        donationSelection.setRefId(charity.getId());

                        // The activity is fired before the selection is added to the order.
                        Display.displaySelectionLock(donationSelection, false);
                        Manager.fireAddItemActivity(donationSelection, donationSelection.getQuantity(), store, terminal, enteredByUser, false);
                        customerOrder.add(donationSelection);

                        uiResponseEventMessage = Application.generateResponseMessage(event, new Order(store, customerOrder, Manager.getOrderBackupManager()));
                    }
                } else {
                    uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "Use checkout endpoint to check out order before calling addDonation."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return uiResponseEventMessage;
    }

    /**
     * Same as the full overload, with false passed for its last argument.
     */
    private static UIResponseEventMessage orderList(UIRequestEventMessage event, Store store, Boolean closed, Boolean pay, boolean ignoreFliters, boolean ignoreIncompleteDelayedOrders, boolean whereSelectionsContain) throws Exception {
        return orderList(event, store, closed, pay, ignoreFliters, ignoreIncompleteDelayedOrders, whereSelectionsContain, false);
    }
}
