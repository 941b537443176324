/*
 * A message record holding a creator, an optional validity window, an integer type, a recipient
 * set and at most one read receipt per user, converted to and from a map by read and write. read
 * first applies the scalar fields, then brings the recipients and receipts into line with the
 * incoming lists, removing any entries the map leaves out. write emits the same keys but omits the
 * two lists when they are empty. Each mutator sets the inherited updated flag only when something
 * actually changes, and the recipient Vector and read Hashtable are each locked on the collection
 * itself.
 */
package com.selnoto;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Message extends SerializableAdapter {
    /**
     * TYPE_GENERAL is the default. The type is kept as a plain int, and setType accepts any value.
     */
    public static final int TYPE_RECIPIENTS = -1;
    public static final int TYPE_GENERAL = 0;
    
    protected User creator = null;
    protected Date validDate = null;
    protected Date expireDate = null;
    protected int type = TYPE_GENERAL;
    protected Vector<User> recipients = new Vector<User>();
    /**
     * Holds at most one receipt per user: adding a receipt for a user already present keeps the
     * earlier one.
     */
    protected Hashtable<User, Read> read = new Hashtable<User, Read>();
    
    @Override
    public void read(MappingFactory mapper, Map data) throws Exception {
        // The inherited read runs first. The creator is replaced only when the map has a creator
        // key, so an absent key keeps the current one, while the dates and type go to their
        // setters without such a check.
        super.read(mapper, data);
        if(data.get("creator") != null) {
            this.setCreator(mapper.get(User.class, mapper.getLong(data, "creator"),mapper.getString(data,"@url")));
        }
        setValidDate(mapper.getDate(data, "validDate"));
        setExpireDate(mapper.getDate(data, "expireDate"));
        setType(mapper.getInteger(data, "type"));

        // Recipient ids arrive as strings and are compared with Long.toString of each held user's
        // id, and each element is later cast to String. Stale users are gathered first and removed
        // afterwards so the Vector is not changed mid-iteration. Example: holding users 1 and 2
        // with incoming ["2","3"] removes 1 and adds 3; adding 2 again is skipped when the
        // looked-up User equals the one held.
        List recipents = (List)(data.get("recipients") == null ? new ArrayList() : data.get("recipients"));
        List<User> remove = new ArrayList<User>();
        for(User recipent : this.recipients) {
            if(!recipents.contains(Long.toString(recipent.getId()))) {
                remove.add(recipent);
            }
        }

        for(User removeMe : remove) {
            removeRecipient(removeMe);
        }        
        
        for(Object user : recipents) {
            addRecipient(mapper.get(User.class, (String)user,mapper.getString(data,"@url")));
        }
        
        List<Long> updated = new ArrayList<Long>();
        // Each incoming receipt gets the outer @url copied into it, so Read.read resolves its user
        // and terminal against the same source. Because addRead keeps an existing entry, a receipt
        // for a user already present does not replace that user's terminal or date.
        List reads = (List)(data.get("read") == null ? new ArrayList() : data.get("read"));
        remove = new ArrayList<User>();
        for(Object read : reads) {
            Read r = new Read();
            Map rData = (Map)read;
            mapper.put(rData, "@url", mapper.getString(data, "@url"));
            r.read(mapper, rData);
            addRead(r);
            updated.add(r.getUser().getId());
        }
        // Users whose id was not in the incoming receipts are removed, again through a separate
        // list so the key set is not modified while it is being iterated.
        for(User r : this.read.keySet()) {
            if(!updated.contains(r.getId())) {
                remove.add(r);
            }
        }
        for(User removeMe : remove) {
            removeRead(removeMe);
        }       
    }
    
    @Override
    public Map write(MappingFactory mapper, boolean includeDetails) {
        Map<Object, Object> map = super.write(mapper, includeDetails);
        // The creator and the receipts' users and terminals are written as ids, and recipients as
        // id strings: the same forms read parses back.
        if(getCreator() != null) {
            mapper.put(map, "creator", getCreator().getId());
        }
        mapper.put(map, "validDate", getValidDate());
        mapper.put(map, "expireDate", getExpireDate());
        mapper.put(map, "type", getType());
        
        // Empty collections are omitted rather than written as empty lists. read treats a missing
        // key as an empty list, so either form clears the collection when read back.
        if(!this.recipients.isEmpty()) {
            List<Object> recipients = new ArrayList<Object>();
            map.put("recipients", recipients);
            for(User user : this.recipients) {
                recipients.add(Long.toString(user.getId()));
            }
        }
        
        if(!this.read.isEmpty()) {
            List<Object> reads = new ArrayList<Object>();
            map.put("read", reads);
            for(Map.Entry<User, Read> entry : this.read.entrySet()) {
                reads.add(entry.getValue().write(mapper, includeDetails));
            }            
        }
        
        return map;
    }
    
    public void setExpireDate(Date expireDate) {
        // Null-aware change test: updated is set only for null to a date, a date to null, or two
        // unequal dates. Passing an equal date leaves the flag alone.
        if((this.expireDate == null && expireDate != null) ||
                (this.expireDate != null && expireDate == null) ||
                (this.expireDate != null && expireDate != null && !this.expireDate.equals(expireDate))) {
            this.expireDate = expireDate;
            this.updated = true;
        }
    }
    
    public void setValidDate(Date validDate) {
        if((this.validDate == null && validDate != null) ||
                (this.validDate != null && validDate == null) ||
                (this.validDate != null && validDate != null && !this.validDate.equals(validDate))) {
            this.validDate = validDate;
            this.updated = true;
        }        
    }
    public void setCreator(User creator) {
        // Same change test as the date setters, using User.equals.
        if((this.creator == null && creator != null) ||
                (this.creator != null && creator == null) ||
                (this.creator != null && creator != null && !this.creator.equals(creator))) {
            this.creator = creator;
            this.updated = true;
        }
    }

    public User getCreator() {
        return creator;
    }

    public Date getValidDate() {
        return validDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }
    
    public boolean isValid() {
        Date d = new Date();
        // The comparison is strict. With no valid date the message is valid immediately; otherwise
        // it becomes valid only after that millisecond, so at exactly validDate it is not yet
        // valid.
        return this.validDate == null || d.getTime() > this.validDate.getTime();
    }
    
    public boolean isExpired() {
        Date d = new Date();
        // A null expiry never expires. Otherwise the message counts as expired only strictly after
        // expireDate.
        return expireDate != null && d.getTime() > this.expireDate.getTime();
    }

    public void setType(int type) {
        if(this.type != type) {
            this.type = type;
            this.updated = true;
        }
    }

    public int getType() {
        return type;
    }
    
    public void addRecipient(User user) {
        synchronized(this.recipients) {
            // An equal user already in the set is ignored, and updated stays as it was.
            if(!this.recipients.contains(user)) {
                this.recipients.addElement(user);
                this.updated = true;
            }
        }
    }
    
    public boolean removeRecipient(User user) {
        synchronized(this.recipients) {
            boolean removed = this.recipients.remove(user);
            if(removed) {
                this.updated = true;
            }
            return removed;
        }
    }
    
    public boolean isRecipient(User user) {
        synchronized(this.recipients) {
            // no explicit recipients means the message is for everyone
            if(this.recipients.size() == 0) {
                return true;
            }
            return this.recipients.contains(user);
        }
    }
    
    public boolean isRecipient(long id) {
        synchronized(this.recipients) {
            // Same empty-means-everyone rule as the User overload. Otherwise users are matched by
            // id rather than equals, and the scan stops at the first hit.
            boolean found = this.recipients.size() == 0;
            if(!found) {                
                Enumeration e = this.recipients.elements();
                while(e.hasMoreElements() && !found) {
                    User user = (User)e.nextElement();
                    if(user.getId() == id) {
                        found = true;
                    }
                }
            }
            return found;
        }
    }
    
    public int getRecipientCount() {
        return this.recipients.size();
    }
    
    public Enumeration getRecipients() {
        synchronized(this.recipients) {
            // Enumerates a copy, so callers can iterate while recipients are added or removed.
            return new Vector<User>(this.recipients).elements();
        }
    }

    public void addRead(User user, Terminal terminal, Date date) {
        synchronized(this.read) {
            // A second read by the same user is ignored, so the first terminal and date are kept.
            if(!this.read.containsKey(user)) {
                this.read.put(user, new Read(user, terminal, date));
                this.updated = true;
            }
        }
    }
    
    public void addRead(Read read) {
        synchronized(this.read) {
            if(!this.read.containsKey(read.getUser())) {
                this.read.put(read.getUser(), read);
                this.updated = true;
            }
        }
    }
    
    public boolean removeRead(User user) {
        synchronized(this.read) {
            boolean removed = this.read.remove(user) != null;
            if(removed) {
                this.updated = true;
            }
            return removed;
        }
    }
    
    public boolean isRead(User user) {
        synchronized(this.read) {
            return this.read.containsKey(user);
        }
    }
    
    public boolean isRead(long id) {
        synchronized(this.read) {
            boolean found = false;
            // Matches receipts by user id rather than User.equals.
            Enumeration e = this.read.keys();
            while(e.hasMoreElements() && !found) {
                User user = (User)e.nextElement();
                if(user.getId() == id) {
                    found = true;
                }
            }
            return found;
        }
    }
    
    public int getReadCount() {
        return this.read.size();
    }
    
    public Enumeration getRead() {
        synchronized(this.read) {
            // Enumerates the users who have read, taken from a copy of the table. Their terminals
            // and dates are reached through getTerminalRead and getDateRead.
            return new Hashtable<User, Read>(this.read).keys();
        }
    }
    
    public Terminal getTerminalRead(User user) {
        synchronized(this.read) {
            Read read = this.read.get(user);
            // Returns null when the user has no receipt, the same result as a receipt whose
            // terminal is null.
            return (read != null) ? read.getTerminal() : null;
        }
    }
    
    public Date getDateRead(User user) {
        synchronized(this.read) {
            Read read = this.read.get(user);
            return (read != null) ? read.getDate() : null;
        }
    }
    
    /**
     * A non-static inner class, so each instance is tied to a Message. The no-argument constructor
     * is the one Message.read uses before filling the receipt from a map.
     */
    public class Read extends MappableAdapter {
        private User user;
        private Terminal terminal;
        private Date date;
        
        public Read() {
        }
        
        public Read(User user, Terminal terminal, Date date) {
            this.user = user;
            this.terminal = terminal;
            this.date = date;
        }
        
        @Override
        public void read(MappingFactory mapper, Map data) throws Exception {
            super.read(mapper, data);
            // The user and terminal are looked up by their stored ids against the @url that
            // Message.read copied into this map.
            user = mapper.get(User.class, mapper.getLong(data, "user"), mapper.getString(data,"@url"));
            terminal = mapper.get(Terminal.class, mapper.getLong(data, "terminal"), mapper.getString(data,"@url"));
            date = mapper.getDate(data, "date");            
        }
        
        @Override
        public Map write(MappingFactory mapper, boolean details) {
            Map<Object, Object> map = super.write(mapper, details);

            // Only ids are written, so both user and terminal must be set; if either is null, this
            // throws a NullPointerException.
            mapper.put(map, "user", this.getUser().getId());
            mapper.put(map, "terminal", this.getTerminal().getId());
            mapper.put(map, "date", this.getDate());

            return map;
        }
        
        public User getUser() {
            return user;
        }
        
        public Terminal getTerminal() {
            return terminal;
        }
        
        public Date getDate() {
            return date;
        }       
    }
}
