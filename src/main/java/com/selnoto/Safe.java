/*
 * Keeps the cash held in a safe, as counts of each denomination per currency code, together with a
 * log of the deposit and withdrawal entries that changed those counts. The addDepositWithdrawal
 * overloads build an entry, merge its counts into the per-currency breakdown and then append it to
 * the log. initBreakDown and initDepositWithdrawal set the breakdown or the log directly, without
 * merging. read and write convert both structures to and from plain maps through MappingFactory.
 * Log entries are matched by DepositWithdrawal.equals, which ignores id, so a stored copy can pass
 * its id on to an unsaved entry already held.
 */
package com.selnoto;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class Safe extends SerializableAdapter {
    protected boolean useBreakDown = true;
    /**
     * Currency code to (denomination to count); getTotal multiplies each denomination by its
     * count, so a denomination is a value in the same unit as the totals, and the merge in
     * addDepositWithdrawal drops any denomination whose count reaches zero.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> breakDown = new TreeMap<String, TreeMap<Long, Integer>>();
    /**
     * Through read and the add methods, no two entries here are equal by DepositWithdrawal.equals.
     */
    protected Vector<DepositWithdrawal> depositWithdrawals = new Vector<DepositWithdrawal>();

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        
        // Cleared first so the map fully replaces the breakdown; a map without the key leaves it
        // empty.
        breakDown.clear();
        if (map.get("breakDown") != null) {
            for (Object entry : ((Map)map.get("breakDown")).entrySet()) {
                TreeMap<Long, Integer> currencyBreakDown = new TreeMap<Long, Integer>();
                for (Object currencyEntry : ((Map)((Map.Entry)entry).getValue()).entrySet()) {
                    // Both denomination keys and counts arrive as strings, the form write
                    // produces, and are parsed here; a non-numeric string throws
                    // NumberFormatException out of read.
                    currencyBreakDown.put(Long.parseLong((String)((Map.Entry)currencyEntry).getKey()), Integer.parseInt((String)((Map.Entry)currencyEntry).getValue()));
                }
                breakDown.put((String)((Map.Entry)entry).getKey(), currencyBreakDown);
            }
        }
        // An entry equal to one already held is not added twice, and its counts are not merged
        // again into the breakdown read just above, which already includes them.
        if (map.get("depositWithdrawals") != null) {
            // The log is not cleared before this loop, so entries already held but missing from
            // the map stay in it.
            for (Object entry : (ArrayList)map.get("depositWithdrawals")) {
                DepositWithdrawal depositWithdrawal = new DepositWithdrawal();
                // Copies the safe's "@url" into each entry map, because DepositWithdrawal.read
                // uses that value when it looks up the terminal and users.
                mappingFactory.put((Map)entry, "@url", mappingFactory.getString(map, "@url"));
                depositWithdrawal.read(mappingFactory, (Map)entry);
                int index = depositWithdrawals.indexOf(depositWithdrawal);
                if (index < 0) {
                    depositWithdrawals.addElement(depositWithdrawal);
                } else if (depositWithdrawals.elementAt(index).isNew()) {
                    depositWithdrawals.elementAt(index).setId(depositWithdrawal.getId());
                }
            }
        } else {
            // Only a map with no log key clears the log; this pairs with write, which leaves the
            // key out when the log is empty.
            depositWithdrawals.clear();
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean context) {
        Map map = super.write(mappingFactory, context);
        
        // An empty breakdown writes no key, which read turns back into an empty breakdown.
        if (breakDown.isEmpty() == false) {
            Map breakDownMap = new HashMap();
            map.put("breakDown", breakDownMap);
            for (Map.Entry<String, TreeMap<Long, Integer>> entry : breakDown.entrySet()) {
                Map denominations = new HashMap();
                breakDownMap.put(entry.getKey(), denominations);
                for (Map.Entry<Long, Integer> currencyEntry : entry.getValue().entrySet()) {
                    // Keys and counts are written as strings so that read can parse them back.
                    denominations.put(currencyEntry.getKey().toString(), currencyEntry.getValue().toString());
                }
            }
        }

        if (depositWithdrawals.isEmpty() == false) {
            ArrayList list = new ArrayList();
            map.put("depositWithdrawals", list);
            for (DepositWithdrawal depositWithdrawal : depositWithdrawals) {
                list.add(depositWithdrawal.write(mappingFactory, context));
            }
        }
        
        return map;
    }

    public boolean useBreakDown() {
        return useBreakDown;
    }

    public void setUseBreakDown(boolean useBreakDown) {
        // The updated flag is set only on an actual change, so setting the same value again leaves
        // the object clean.
        if (this.useBreakDown != useBreakDown) {
            this.useBreakDown = useBreakDown;
            updated = true;
        }
    }
    
    public Set<String> getCurrencyCodes() {
        // The returned set is the map's live key view; a currency stays listed after empty() has
        // removed all of its denominations.
        return breakDown.keySet();
    }
    
    public TreeMap<Long, Integer> getBreakDown(String currencyCode) {
        // Returns a copy, so the caller cannot change the held counts; the currency must already
        // have a breakdown.
        return new TreeMap<Long, Integer>(breakDown.get(currencyCode));
    }

    public boolean isBreakDownEmpty() {
        return breakDown.isEmpty();
    }

    /**
     * Replaces the currency's breakdown as a whole and logs no entry; the map passed in is held as
     * is, so later changes by the caller show up here.
     */
    public void initBreakDown(String currencyCode, TreeMap<Long, Integer> breakDown) {
        this.breakDown.put(currencyCode, breakDown);
        updated = true;
    }

    /**
     * Unlike addDepositWithdrawal, this logs the entry without merging its counts into the
     * breakdown; if an equal entry is already held, nothing is changed and the new, unlogged
     * object is returned.
     */
    public DepositWithdrawal initDepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset, Date dateCreated, TreeMap<Long, Integer> denominationBreakDown) {
        DepositWithdrawal depositWithdrawal = new DepositWithdrawal(currencyCode, terminal, user, forcedBy, reset, dateCreated);
        depositWithdrawal.setBreakDown(denominationBreakDown);
        
        if (depositWithdrawals.contains(depositWithdrawal) == false) {
            depositWithdrawals.addElement(depositWithdrawal);
            updated = true;
        }
        
        return depositWithdrawal;
    }
    
    public DepositWithdrawal addDepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset, long total) {
        TreeMap<Long, Integer> breakDown;
        breakDown = new TreeMap<Long, Integer>();
        int buck = 100;
        // Splits a total into hundreds and units; for example, 1234 gives 12 of 100 and 34 of 1,
        // and -1234 gives -12 of 100 and -34 of 1, since Java's remainder keeps the sign.
        breakDown.put(100L, (int)((total - (total % buck)) / buck));
        breakDown.put(1L, (int)(total % buck));
        return addDepositWithdrawal(currencyCode, terminal, user, forcedBy, reset, new Date(), breakDown);
    }

    public DepositWithdrawal addDepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset, TreeMap<Long, Integer> breakDown) {
        return addDepositWithdrawal(currencyCode, terminal, user, forcedBy, reset, new Date(), breakDown);
    }

    public DepositWithdrawal addDepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset, Date dateCreated, TreeMap<Long, Integer> breakDown) {
        DepositWithdrawal depositWithdrawal = new DepositWithdrawal(currencyCode, terminal, user, forcedBy, reset, dateCreated);
        depositWithdrawal.setBreakDown(breakDown);
        
        return addDepositWithdrawal(depositWithdrawal);
    }

    /**
     * Merges an entry's counts into the currency's breakdown and logs the entry, unless an equal
     * entry is already logged, in which case the held entry is returned instead.
     */
    private DepositWithdrawal addDepositWithdrawal(DepositWithdrawal depositWithdrawal) {
        if (depositWithdrawals.contains(depositWithdrawal) == false) { 
            // Updating breakdown
           TreeMap<Long, Integer> currencyBreakDown = breakDown.get(depositWithdrawal.getCurrencyCode());
           if (currencyBreakDown == null) {
               currencyBreakDown = new TreeMap<Long, Integer>();
               breakDown.put(depositWithdrawal.getCurrencyCode(), currencyBreakDown);
           }
       
           // update the Safe
           for (Long denomination : depositWithdrawal.getBreakDown().keySet()) {
               int intval = depositWithdrawal.getBreakDown().get(denomination);
               Integer val = currencyBreakDown.get(denomination);
               // Adds the entry's count to the held one, treating a missing denomination as zero;
               // for example, held 5 of 100 plus -5 of 100 gives 0, and that denomination is then
               // removed.
               val = (val == null ? 0 : val) + intval;
               if (val != 0) {
                   currencyBreakDown.put(denomination, val);
               } else {
                   currencyBreakDown.remove(denomination);
               }
           }
            
            depositWithdrawals.addElement(depositWithdrawal);
            updated = true;
        } else {
           // Keeps the new entry's id, because the variable is about to point at the held entry.
           long id = depositWithdrawal.getId();
           depositWithdrawal = depositWithdrawals.elementAt(depositWithdrawals.indexOf(depositWithdrawal));
           if (depositWithdrawal.isNew()) {// set the new ID on obj
               // setId ignores -1, so an unsaved new entry never overwrites anything here.
               depositWithdrawal.setId(id);
           }
           // already there then just return ours.. 
        }
        
        return depositWithdrawal;
    }
    
    public boolean removeDepositWithdrawal(DepositWithdrawal depositWithdrawal) {
        boolean ret = false;
        // Removal matches by equals and does not take the entry's counts back out of the
        // breakdown.
        if (depositWithdrawals.remove(depositWithdrawal)) {
            ret = true;
            updated = true;
        }
        return ret;
    }

    public int getDepositWithdrawalCount() {
        return depositWithdrawals.size();
    }

    public Vector<DepositWithdrawal> getDepositWithdrawals() {
        // Returns the live vector, so changes made by the caller change the safe's log directly.
        return depositWithdrawals;
    }

    public void clearDepositWithdrawals() {
       // Only the log is cleared; the breakdown keeps its counts.
       depositWithdrawals.clear();
       updated = true;
    }

    public void clearDepositWithdrawals(Date dateOfLastReport) {
       for (Iterator<DepositWithdrawal> iterator = depositWithdrawals.iterator(); iterator.hasNext();) {
           // Removes only entries created strictly before the given time; an entry at exactly that
           // time is kept. The breakdown is not touched.
           if (iterator.next().getDateCreated().getTime() < dateOfLastReport.getTime()) {
               iterator.remove();
               updated = true;
           }
       }
    }

    // Always reports new entries, whatever the list holds
    public boolean hasNewDepositWithdrawals() {
       depositWithdrawals.elements().hasMoreElements();
       return true;
    }
    
    public long getTotal(String currencyCode) {
        long total = 0;
        TreeMap<Long, Integer> currencyBreakDown = breakDown.get(currencyCode);
        // The currency must have a breakdown. For example, {1: 34, 100: 12} gives 34*1 + 12*100 =
        // 1234.
        for (Long denomination : currencyBreakDown.keySet()) {
            int val = currencyBreakDown.get(denomination);
            total += (val * denomination);
        }
        
       return total;
    }
    
    /**
     * Builds a new map with each count times x, leaving the input untouched; empty() uses -1 to
     * negate a breakdown.
     */
    public TreeMap<Long, Integer> multiply(int x, TreeMap<Long, Integer> breakDown) {
        TreeMap<Long, Integer> newBreakDown = new TreeMap<Long, Integer>();
        for (Long denomination : breakDown.keySet()) {
            int val = breakDown.get(denomination);
            newBreakDown.put(denomination, val * x);
        }
        return newBreakDown;
    }
    
    public DepositWithdrawal empty(String currencyCode, Terminal terminal, User user, User forcedBy) {
        TreeMap<Long, Integer> currencyBreakDown = breakDown.get(currencyCode);
        // Negating every held count and adding the result as a reset entry brings each count to
        // zero, so the merge removes every denomination and leaves an empty breakdown for the
        // currency.
        TreeMap<Long, Integer> multiplied = multiply(-1, currencyBreakDown);
        return addDepositWithdrawal(currencyCode, terminal, user, forcedBy, true, multiplied);
    }
    
    public void empty(Terminal terminal, User user, User forcedBy) {
        // Iterating the key set while emptying is possible because the merge only changes an
        // existing currency's inner map and never adds or removes currency keys.
        for (String currencyCode : breakDown.keySet()) {
            empty(currencyCode, terminal, user, forcedBy);
        }
    }

    @Override
    public void deleted(EventObject eventObject) {
        // Reacts only to events about this safe. A Date payload is recorded as the disabled and
        // update time; any other payload resets both dates to now and marks the object unsaved
        // with id -1. In both cases the updated flag is cleared.
        if (eventObject.getSource() == this) {
            if (eventObject.getData() != null && eventObject.getData() instanceof Date) {
                disabled = (Date) eventObject.getData();
                dateUpdated = (Date) eventObject.getData();
            } else {
                dateUpdated = dateCreated = new Date();
                id = -1L;
            }
            updated = false;
        }
    }
   
    /**
     * One change to the safe in a single currency, as denomination counts, plus who made it, on
     * which terminal, who forced it, and whether it was a reset.
     */
    public static class DepositWithdrawal extends MappableAdapter {
        /**
         * -1 marks an entry that has not been stored yet; see isNew and setId.
         */
        protected long id = -1;
        protected TreeMap<Long, Integer> breakDown = new TreeMap<Long, Integer>();
        protected String currencyCode = "USD";
        protected Terminal terminal = null;
        protected User user = null;
        protected User forcedBy = null;
        protected boolean reset = false; 
        protected Date dateCreated = null;
        
        public DepositWithdrawal() {
        }

        public DepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset, Date dateCreated) {
           this.currencyCode = currencyCode;
           this.terminal = terminal;
           this.user = user;
           this.forcedBy = forcedBy;
           this.reset = reset;
           // Milliseconds are stripped, so entries made in the same second compare equal in
           // equals, which checks dateCreated.
           this.dateCreated = DateUtils.stripMillis(dateCreated);
         }

        public DepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset) {
           this(currencyCode, terminal, user, forcedBy, reset, new Date());
        }

        @Override
        public void read(MappingFactory mappingFactory, Map map) throws Exception {
            super.read(mappingFactory, map);
            // setId ignores -1, so a map whose id is -1 leaves the current id unchanged.
            setId(mappingFactory.getLong(map, "id"));
            breakDown.clear();
            if (map.get("breakDown") != null) {
                for (Object entry : ((Map)map.get("breakDown")).entrySet()) {
                    // Unlike the safe's own breakdown, counts here arrive as numbers, while keys
                    // are still parsed from strings.
                    breakDown.put(Long.parseLong((String)((Map.Entry)entry).getKey()), ((Number)((Map.Entry)entry).getValue()).intValue());
                }
            } else {
                breakDown.clear();
            }
            currencyCode = (String)map.get("currencyCode");
            terminal = mappingFactory.get(Terminal.class, mappingFactory.getLong(map, "terminal"), mappingFactory.getString(map, "@url"));
            user = mappingFactory.get(User.class, mappingFactory.getLong(map, "user"), mappingFactory.getString(map, "@url"));
            // forcedBy is looked up only when the key is present; write leaves the key out when
            // forcedBy is null.
            forcedBy = (map.get("forcedBy") == null ? null : mappingFactory.get(User.class, mappingFactory.getLong(map, "forcedBy"), mappingFactory.getString(map, "@url")));
            reset = mappingFactory.getBoolean(map, "reset");
            dateCreated = mappingFactory.getDate(map, "dateCreated");
        }

        @Override
        public Map write(MappingFactory mappingFactory, boolean context) {
            Map map = super.write(mappingFactory, context);
            
           mappingFactory.put(map, "id", getId());
           if (breakDown.isEmpty() == false) {
               map.put("breakDown", new HashMap(breakDown));
           }
           
           mappingFactory.put(map, "currencyCode", getCurrencyCode());
           // The terminal and the user must be set, since their ids are read without a null check.
           mappingFactory.put(map, "terminal", getTerminal().getId());
           mappingFactory.put(map, "user", getUser().getId());
           if (getForcedBy() != null) {
               mappingFactory.put(map, "forcedBy", getForcedBy().getId());
           }
           mappingFactory.put(map, "reset", isReset());
           mappingFactory.put(map, "dateCreated", getDateCreated());
           
           return map;
        }
        
       public boolean isNew() {
         return id == -1;
       }

      public long getId() {
         return id;
      }
      
      /**
       * -1 is ignored, so once an id is set it cannot be returned to the unsaved state through
       * this method.
       */
      public void setId(long id) {
         if (id == -1) {
            return;
         }
         this.id = id;
      }

       public String getCurrencyCode() {
         return currencyCode;
       }

       public Terminal getTerminal() {
         return terminal;
       }

       public TreeMap<Long, Integer> getBreakDown() {
          // Returns a copy, so callers such as the safe's merge cannot change the entry's counts.
          return new TreeMap<Long, Integer>(breakDown);
       }

       public User getUser() {
         return user;
       }

       public User getForcedBy() {
         return forcedBy;
       }

       public boolean isReset() {
         return reset;
       }

       public Date getDateCreated() {
         return dateCreated;
       }

       public long getTotal() {
         long total = 0;
         for(Long denomination : breakDown.keySet()) {
            int val = breakDown.get(denomination);
            total += denomination * val;
         }
         return total;
       }
       
       protected void setBreakDown(TreeMap<Long, Integer> breakDown) {
          // A null or empty breakdown is ignored, and the current counts are kept. A non-empty map
          // is held by reference, not copied.
          if (breakDown == null || breakDown.size() <= 0) {
              return;
          }
          if (this.breakDown == null || !this.breakDown.equals(breakDown)) {
            this.breakDown = breakDown; 
          }
       }
       
       public void addBreakDown(long denomination, int count) {
       // Replaces the count for that denomination instead of adding to it.
       breakDown.put(denomination, count);
       }
       
       public void clearBreakDown() {
       breakDown.clear();
       }

       @Override
        public boolean equals(Object o) {
           if (this == o) return true;
           if (o == null || !(getClass().isInstance(o) || o.getClass().isInstance(this))) return false;
           if (!breakDown.equals(((DepositWithdrawal)o).breakDown)) return false;
           if (!currencyCode.equals(((DepositWithdrawal)o).currencyCode)) return false;
           if (!terminal.equals(((DepositWithdrawal)o).terminal)) return false;
           if (!user.equals(((DepositWithdrawal)o).user)) return false;
           if (forcedBy != null || ((DepositWithdrawal)o).forcedBy != null) {
              if (forcedBy == null) return false;
           if (((DepositWithdrawal)o).forcedBy == null) return false;
           if (!forcedBy.equals(((DepositWithdrawal)o).forcedBy)) return false;
           }
           if (reset != ((DepositWithdrawal)o).reset) return false;
           if (!dateCreated.equals(((DepositWithdrawal)o).dateCreated)) return false;
           return true;
         }
   }
}
