/*
 * Keeps track of which order selections count toward a tracking-only loyalty promotion for each
 * customer, using two tables. The item table holds a quantity and an applied count per selection.
 * The enrollment table holds points earned, times fulfilled and the redeemed points level. The
 * static methods read and write these rows through the caller's connection, and add and remove
 * insert or delete item rows as selections enter or leave orders. applyPoints loads the
 * still-unapplied rows into an instance and works out how many whole fulfillments they cover. It
 * then marks that much as applied, logs it, credits points and, when needed, calls endPromotion to
 * close the leftover rows.
 */
package com.selnoto;

import com.selnoto.ordyximpl.Connection;
import com.selnoto.ordyximpl.PreparedStatement;
import com.selnoto.ordyximpl.ResultSet;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.ordyximpl.Timestamp;

import java.util.Date;
import java.util.TreeMap;
import java.util.TreeSet;

public class LoyaltyPromotionEnrolled {
    /**
     * The applied column is left out, so new rows take the table's default; date_created and
     * date_updated get the same instant.
     */
    protected static final String SQL_WRITE_ITEM = "insert into store_loyalty_promotion_enrolled_item "
            + "(store_loyalty_promotion_id, customer_id, selection_id, store_id, name, quantity, date_created, date_updated) "
            + "values (?,?,?,?,?,?,?,?)";
    protected static final String SQL_CUSTOMER_ENROLLED = "select slpe.store_loyalty_promotion_id "
            + "from store_loyalty_promotion_enrolled slpe "
            + "join store_loyalty_promotion slp on slpe.store_loyalty_promotion_id = slp.store_loyalty_promotion_id "
            + "where (slp.repeatable=1 or slpe.fulfilled=0) and slpe.store_loyalty_promotion_id=? and slpe.customer_id=?";
    protected static final String SQL_DELETE_ITEM = "delete from store_loyalty_promotion_enrolled_item where "
            + "store_loyalty_promotion_id=? and customer_id=? and selection_id=?";
    protected static final String SQL_READ = "select * from store_loyalty_promotion_enrolled_item where "
            + "store_loyalty_promotion_id=? and customer_id=? and selection_id=?";
    /**
     * A row qualifies while applied differs from quantity, so a row drops out once markApplied or
     * markEnd makes the two equal.
     */
    protected static final String SQL_READ_UNAPPLIED_ITEMS = "select * from store_loyalty_promotion_enrolled_item where "
            + "store_loyalty_promotion_id=? and customer_id=? and applied<>quantity";
    protected static final String SQL_GET_POINTS_EARNED = "select points_earned "
            + "from store_loyalty_promotion_enrolled where store_loyalty_promotion_id=? and customer_id=?";
    protected static final String SQL_GET_FULFILLED = "select fulfilled " 
            + "from store_loyalty_promotion_enrolled where store_loyalty_promotion_id=? and customer_id=?";
    protected static final String SQL_GET_POINTS_LEVEL_REDEEMED = "select points_level_redeemed " 
            + "from store_loyalty_promotion_enrolled where store_loyalty_promotion_id=? and customer_id=?";
    protected static final String SQL_SET_POINTS_LEVEL_REDEEMED = "update store_loyalty_promotion_enrolled set points_level_redeemed=? "
            + "where store_loyalty_promotion_id=? and customer_id=?";
    protected static final String SQL_SET_APPLIED = "update store_loyalty_promotion_enrolled_item set applied=? "
            + "where store_loyalty_promotion_id=? and customer_id=? and selection_id=?";
    protected static final String SQL_SET_QUANTTY_AND_APPLIED = "update store_loyalty_promotion_enrolled_item set quantity=?, applied=? "
            + "where store_loyalty_promotion_id=? and customer_id=? and selection_id=?";
    /**
     * The first call for a key inserts the given points and fulfilled count; when the key already
     * exists the same two values are added to the running totals, which is why parameters 8 and 9
     * repeat 4 and 5.
     */
    protected static final String SQL_ADD_POINTS_EARNED = "insert into store_loyalty_promotion_enrolled "
            + "(store_loyalty_promotion_id, customer_id, store_id, points_earned, fulfilled, date_created, date_updated) "
            + "values (?,?,?,?,?,?,?) on duplicate key update points_earned=points_earned+?, fulfilled=fulfilled+?";
    /**
     * Returns each promotion and customer pair at one store that still has unapplied item
     * quantity; getCustomersEnrolled groups the pairs by customer.
     */
    protected static final String SQL_CUSTOMERS_ENROLLED = "select distinct store_loyalty_promotion_id, customer_id "
            + "from store_loyalty_promotion_enrolled_item where applied<>quantity and store_id=?";
    /**
     * All five maps are filled together by add(long,...) and emptied together by remove(long);
     * both methods lock on this map.
     */
    protected final TreeMap<Long, String> itemsBySelectionId = new TreeMap<Long, String>();
    protected final TreeMap<Long, Integer> itemQuantitiesBySelectionId = new TreeMap<Long, Integer>();
    protected final TreeMap<Long, Integer> itemAppliedBySelectionId = new TreeMap<Long, Integer>();
    /**
     * Holds, per item name, the sum over its selections of quantity minus applied, e.g. selections
     * with (3 quantity, 1 applied) and (2, 0) of one name give 4.
     */
    protected final TreeMap<String, Integer> itemQuantities = new TreeMap<String, Integer>();
    /**
     * Each TreeSet iterates ids in ascending order, so applyPoints and endPromotion visit a name's
     * lower selection ids first.
     */
    protected final TreeMap<String, TreeSet<Long>> selectionIdsByItem = new TreeMap<String, TreeSet<Long>>();
    protected final LoyaltyPromotion loyaltyPromotion;

    /**
     * Instances come only from getUnappliedItems, which fills them from the unapplied item rows.
     */
    private LoyaltyPromotionEnrolled(LoyaltyPromotion loyaltyPromotion) {
        this.loyaltyPromotion = loyaltyPromotion;
    }

    public TreeMap<String, Integer> getItemQuantities() {
        return itemQuantities;
    }
    
    /**
     * Unboxing the map value throws NullPointerException if selectionId was never added.
     */
    public int getItemQuantity(long selectionId) {
        return itemQuantitiesBySelectionId.get(selectionId);
    }

    public int getItemApplied(long selectionId) {
        return itemAppliedBySelectionId.get(selectionId);
    }
    
    public TreeSet<Long> getSelectionIds(String name) {
        return selectionIdsByItem.get(name);
    }


    /**
     * A selection added this way starts with nothing applied and counts its absolute quantity.
     */
    protected void add(Selection selection) {
        add(selection.getId(), selection.getName(), selection.getAbsoluteQuantity(), 0);
    }

    protected boolean remove(Selection selection) {
        return remove(selection.getId());
    }
    
    /**
     * Adding an id that is already held overwrites the per-id maps but adds its available count to
     * itemQuantities a second time.
     */
    protected void add(long id, String name, int quantity, int applied) {
        synchronized (itemsBySelectionId) {
            Integer q = itemQuantities.get(name);
            TreeSet<Long> s = selectionIdsByItem.get(name);
            
            itemsBySelectionId.put(id, name);
            itemQuantitiesBySelectionId.put(id, quantity);
            itemAppliedBySelectionId.put(id, applied);
            
            // Adds this selection's unspent units to the name's total, e.g. quantity 3, applied 1,
            // existing total 2 gives 4.
            itemQuantities.put(name, quantity - applied + (q == null ? 0 : q));
            if(s == null) {
                s = new TreeSet<Long>();
                selectionIdsByItem.put(name, s);
            }
            s.add(id);
        }
    }
    
    /**
     * Returns true only when the id was held; an unknown id leaves every map unchanged.
     */
    protected boolean remove(long id) {
        synchronized (itemsBySelectionId) {
            String name = itemsBySelectionId.remove(id);
            Integer quantity = itemQuantitiesBySelectionId.remove(id);
            Integer applied = itemAppliedBySelectionId.remove(id);
            if(name != null && quantity != null) {
                Integer q = itemQuantities.get(name);
                selectionIdsByItem.get(name).remove(id);
                // Subtracts the removed selection's unspent units, undoing what add contributed
                // for it.
                itemQuantities.put(name, (q == null ? 0 : q) - (quantity - applied));
            }
            return name != null;
        }
    }
    
    /**
     * Unspent units for one selection; throws NullPointerException for an id that was never added.
     */
    protected int getAvailable(long selectionId) {
        return itemQuantitiesBySelectionId.get(selectionId) - itemAppliedBySelectionId.get(selectionId);
    }


    /* Statics */
    public static boolean add(Connection connection, Store store, Customer customer, LoyaltyPromotion lp, Selection selection) throws SQLException {
        // A refund counts the quantity negatively
        return add(connection, store, customer, lp, selection.getId(), selection.getName(), selection.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -selection.getAbsoluteQuantity() : selection.getAbsoluteQuantity());
    }

    /**
     * The selection's id and name are its key; the refund sign in add plays no part because
     * removal deletes the row.
     */
    public static boolean remove(Connection connection, Store store, Customer customer, LoyaltyPromotion lp, Selection selection) throws SQLException {
        return remove(connection, store, customer, lp, selection.getId(), selection.getName());
    }

    /**
     * Returns false without writing when the promotion isn't running at the store, doesn't list
     * the name, or checkEligible fails; an insert that reports zero rows raises SQLException
     * instead.
     */
    public static boolean add(Connection connection, Store store, Customer customer, LoyaltyPromotion lp, long id, String name, int quantity) throws SQLException {
        boolean ret = false;
        // The eligibility check queries the database, so it runs only after both in-memory checks
        // pass.
        if (lp.isRunning(store) && lp.contains(name) && checkEligible(connection, customer, lp)) {
            try (PreparedStatement ps = connection.prepareStatement(SQL_WRITE_ITEM)) {
                Date d = new Date();

                ps.setLong(1, lp.getId());
                ps.setLong(2, customer.getId());
                ps.setLong(3, id);
                ps.setLong(4, store.getId());
                ps.setString(5, name);
                ps.setInt(6, quantity);
                ps.setTimestamp(7, new Timestamp(d.getTime()));
                ps.setTimestamp(8, new Timestamp(d.getTime()));
                if (ps.executeUpdate() == 0) {
                    throw new SQLException("Unable to write Loyalty Promotion Enrolled Item:" + name + " (quantity: " + quantity + ", id: " + id + ")");
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * With no enrollment row, only auto-enroll promotions accept items; with a row, the customer
     * qualifies if never fulfilled or if the promotion repeats, e.g. fulfilled 2 on a
     * non-repeatable promotion gives false.
     */
    public static boolean checkEligible(Connection connection, Customer customer, LoyaltyPromotion lp) throws SQLException {
        Integer fulfilled = getFulfilled(connection, customer, lp);
        return fulfilled != null ? fulfilled == 0 || lp.isRepeatable() : lp.isAutoEnroll();
    }

    public static Integer getPointsEarned(Connection connection, Customer customer, LoyaltyPromotion lp) throws SQLException {
        return getPointsEarned(connection, customer.getId(), lp.getId());
    }
    
    /**
     * Returns null when the customer has no enrollment row, keeping that case apart from a row
     * with 0 points.
     */
    public static Integer getPointsEarned(Connection connection, long customerId, long promotionId) throws SQLException {
        Integer ret = null;
        try (PreparedStatement ps = connection.prepareStatement(SQL_GET_POINTS_EARNED)) {
            ps.setLong(1, promotionId);
            ps.setLong(2, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    ret = rs.getInt("points_earned");
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when no enrollment row exists; checkEligible depends on that null to fall back
     * to the auto-enroll flag.
     */
    public static Integer getFulfilled(Connection connection, Customer customer, LoyaltyPromotion lp) throws SQLException {
        Integer ret = null;
        try (PreparedStatement ps = connection.prepareStatement(SQL_GET_FULFILLED)) {
            ps.setLong(1, lp.getId());
            ps.setLong(2, customer.getId());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    ret = rs.getInt("fulfilled");
                }
            }
        }
        return ret;
    }

    public static Integer getPointsLevelRedeemed(Connection connection, Customer customer, LoyaltyPromotion lp) throws SQLException {
        Integer ret = null;
        try (PreparedStatement ps = connection.prepareStatement(SQL_GET_POINTS_LEVEL_REDEEMED)) {
            ps.setLong(1, lp.getId());
            ps.setLong(2, customer.getId());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    ret = rs.getInt("points_level_redeemed");
                }
            }
        }
        return ret;
    }

    public static boolean setPointsLevelRedeemed(Connection connection, Store store, Customer customer, LoyaltyPromotion lp, int level) throws SQLException {
        return setPointsLevelRedeemed(connection, customer.getId(), lp.getId(), level);
    }
        
    /**
     * Writes only when an enrollment row exists and its earned points reach the level, e.g. 40
     * earned and level 50 returns false with no update; otherwise returns whether the update
     * touched a row.
     */
    public static boolean setPointsLevelRedeemed(Connection connection, long customerId, long promotionId, int level) throws SQLException {
        boolean ret = false;
        Integer earned = getPointsEarned(connection, customerId, promotionId);
        if(earned != null && earned >= level) {
            try (PreparedStatement ps = connection.prepareStatement(SQL_SET_POINTS_LEVEL_REDEEMED)) {
                ps.setInt(1, level);
                ps.setLong(2, promotionId);
                ps.setLong(3, customerId);
                ret = ps.executeUpdate() > 0;
            }
        }        
        return ret;
    }

    /**
     * Unlike add, eligibility isn't checked; the result is true once the delete runs, even if no
     * row matched.
     */
    public static boolean remove(Connection connection, Store store, Customer customer, LoyaltyPromotion lp, long id, String name) throws SQLException {
        boolean ret = false;
        if (lp.isRunning(store) && lp.contains(name)) {
            try (PreparedStatement ps = connection.prepareStatement(SQL_DELETE_ITEM)) {
                ps.setLong(1, lp.getId());
                ps.setLong(2, customer.getId());
                ps.setLong(3, id);
                ps.executeUpdate();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Stores applied as an absolute value, so callers pass the previous applied count plus the
     * newly used units.
     */
    public static void markApplied(Connection connection, Store store, Customer customer, LoyaltyPromotion lp, long id, int applied) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(SQL_SET_APPLIED)) {
            ps.setInt(1, applied);
            ps.setLong(2, lp.getId());
            ps.setLong(3, customer.getId());
            ps.setLong(4, id);
            ps.executeUpdate();
        }
    }

    /**
     * A row with nothing applied is deleted; otherwise quantity is cut down to applied, e.g. 5 and
     * 2 become 2 and 2, so the row stops matching the unapplied queries.
     */
    public static void markEnd(Connection connection, Store store, Customer customer, LoyaltyPromotion lp, long id, int applied) throws SQLException {
        if(applied == 0) {
            try (PreparedStatement ps = connection.prepareStatement(SQL_DELETE_ITEM)) {
                ps.setLong(1, lp.getId());
                ps.setLong(2, customer.getId());
                ps.setLong(3, id);
                ps.executeUpdate();
            }
        } else {
            try (PreparedStatement ps = connection.prepareStatement(SQL_SET_QUANTTY_AND_APPLIED)) {
                ps.setInt(1, applied);
                ps.setInt(2, applied);
                ps.setLong(3, lp.getId());
                ps.setLong(4, customer.getId());
                ps.setLong(5, id);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Points and fulfilled are bound twice: once as the inserted values and once as the increments
     * for an existing row.
     */
    public static void addPointsEarned(Connection connection, Store store, Customer customer, LoyaltyPromotion lp, int points, int fulfilled) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(SQL_ADD_POINTS_EARNED)) {
            Date d = new Date();
            ps.setLong(1, lp.getId());
            ps.setLong(2, customer.getId());
            ps.setLong(3, store.getId());
            ps.setLong(4, points);
            ps.setLong(5, fulfilled);
            ps.setTimestamp(6, new Timestamp(d.getTime()));
            ps.setTimestamp(7, new Timestamp(d.getTime()));
            ps.setLong(8, points);
            ps.setLong(9, fulfilled);
            ps.executeUpdate();
        }
    }

    /**
     * The instance holds only rows where applied differs from quantity, with the partial applied
     * counts they already carry.
     */
    public static LoyaltyPromotionEnrolled getUnappliedItems(Connection connection, Store store, Customer customer, LoyaltyPromotion lp) throws SQLException {
        LoyaltyPromotionEnrolled ret = new LoyaltyPromotionEnrolled(lp);
        try (PreparedStatement ps = connection.prepareStatement(SQL_READ_UNAPPLIED_ITEMS)) {
            ps.setLong(1, lp.getId());
            ps.setLong(2, customer.getId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ret.add(rs.getLong("selection_id"), rs.getString("name"), rs.getInt("quantity"), rs.getInt("applied"));
                }
            }
        }
        return ret;
    }

    /**
     * Only tracking-only promotions are processed; the result is true when at least one full
     * fulfillment was credited.
     */
    public static boolean applyPoints(Connection connection, Store store, Customer customer, LoyaltyPromotion lp) throws SQLException {
        boolean ret = false;
        if(lp.isTrackingOnly()) {
            LoyaltyPromotionEnrolled items = getUnappliedItems(connection, store, customer, lp);

            // -1 marks that no name has matched yet; promoTimes ends as the smallest whole number
            // of times any matched name's unspent units cover its required quantity.
            int promoTimes = -1;
            int matched = 0;
            for(String item : items.getItemQuantities().keySet()) {
                Integer q = lp.getItemQuantity(item); // Quantity of item in promotion
                if(q != null) {
                    matched++;
                    if(promoTimes == -1) {
                        // E.g. the promotion needs 2 of one item and 1 of another, and 5 and 1 are
                        // unspent: 5/2 gives 2, then 1/1 lowers it to 1.
                        promoTimes = items.getItemQuantities().get(item) / q; // Times promotion
                    } else {
                        promoTimes = Math.min(promoTimes, items.getItemQuantities().get(item) / q);
                    }
                }
            }
            
            // If the number of promotion names found among the unapplied items differs from
            // lp.getItemCount(), nothing is credited.
            if(matched != lp.getItemCount()) {
                promoTimes = 0;
            }
            
            if(promoTimes > 0) {
                boolean endPromo = false;
                // A non-repeatable promotion is credited once at most and is then ended for this
                // customer.
                if(!lp.isRepeatable()) {
                    if(promoTimes > 1) {
                        promoTimes = 1;
                    }
                    endPromo = true;
                }

                // Uses up each name's required units across its selections in id order, e.g.
                // needing 4 with 3 and 2 unspent: the first is fully applied, 1 remains, the
                // second gets applied plus 1 and the loop breaks.
                for(String item : lp.getItems()) {
                    int promoQuantity = lp.getItemQuantity(item) * promoTimes;
                    TreeSet<Long> selectionIds = items.getSelectionIds(item);
                    for(Long selectionId : selectionIds) {
                        int quantity = items.getItemQuantity(selectionId);
                        int applied = items.getItemApplied(selectionId);
                        int avail = quantity - applied;

                        if(avail >= promoQuantity) {
                            markApplied(connection, store, customer, lp, selectionId, applied+promoQuantity);
                            break;
                        } else {
                            markApplied(connection, store, customer, lp, selectionId, applied+avail);
                            promoQuantity -= avail;
                        }
                    }
                }

                // Writes one activity entry per fulfillment; each records the same before and
                // after balance, because the customer's points change only after this loop.
                for(int i = 0; i < promoTimes; i++) {
                    new CustomerActivityLog("", store.getId(), customer.getId(), lp.getId(), lp.getName(), 8,
                            customer.getLoyaltyPoints(store), customer.getLoyaltyPoints(store) + lp.getPoints(),
                            "", "").getSerializer(store).write(connection);
                }
                        
                // Enrollment totals are raised first, then the customer's current and lifetime
                // points, and the customer is written back through its serializer.
                LoyaltyPromotionEnrolled.addPointsEarned(connection, store, customer, lp, promoTimes * lp.getPoints(), promoTimes);
                customer.setLoyaltyPoints(store, customer.getLoyaltyPoints(store) + lp.getPoints() * promoTimes);
                customer.setLifetimeLoyaltyPoints(store, customer.getLifetimeLoyaltyPoints(store) + lp.getPoints() * promoTimes);
                customer.getSerializer(store).write(connection);
                // Leftover rows are closed when a non-repeatable promotion was just fulfilled or
                // the promotion is no longer running at this store.
                if(endPromo || !lp.isRunning(store)) {
                    endPromotion(connection, store, customer, lp);
                }
            }
            ret = promoTimes > 0;
        } 
        return ret;
    }
    
    /**
     * Reloads the unapplied rows and passes each to markEnd, which deletes untouched rows and
     * trims partly applied ones; promotion names with no rows are skipped.
     */
    public static void endPromotion(Connection connection, Store store, Customer customer, LoyaltyPromotion lp) throws SQLException {
        LoyaltyPromotionEnrolled items = getUnappliedItems(connection, store, customer, lp);
        for(String item : lp.getItems()) {
            TreeSet<Long> selectionIds = items.getSelectionIds(item);
            if(selectionIds != null) {
                for(Long selectionId : selectionIds) {
                    int applied = items.getItemApplied(selectionId);
                    markEnd(connection, store, customer, lp, selectionId, applied);
                }
            }
        }
    }
    
    /**
     * Maps each customer id to the ids of promotions that still have unapplied items for that
     * customer at the given store.
     */
    public static TreeMap<Long, TreeSet<Long>> getCustomersEnrolled(Connection connection, Store store) throws SQLException {
        TreeMap<Long, TreeSet<Long>> ret = new TreeMap<Long, TreeSet<Long>>();
        try (PreparedStatement ps = connection.prepareStatement(SQL_CUSTOMERS_ENROLLED)) {
            ps.setLong(1, store.getId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long promotionId = rs.getLong("store_loyalty_promotion_id");
                    long customerId = rs.getLong("customer_id");
                    TreeSet<Long> promotions = ret.get(customerId);
                    if(promotions == null) {
                        promotions = new TreeSet<Long>();
                        ret.put(customerId, promotions);
                    }
                    promotions.add(promotionId);
                }
            }
        }
        return ret;
    }

    public static LoyaltyPromotionEnrolled get(Customer customer, LoyaltyPromotion lp) throws SQLException {
        return null;
    }


}
