/*
 * Holds a discount: an amount, a loyalty-points threshold, a set of integer type codes and a set
 * of linked Role records. Both sets are kept in step with a serialized map by read and are
 * flattened back to string lists by write. Each add or remove also records the change in an added
 * or removed list; those lists are emptied once a written event arrives for this discount. While a
 * role is linked, the discount listens for that role's deletion and vetoes it.
 */
package com.valvaza;

import com.torberix.db.DeleteVetoException;
import com.torberix.db.DeleteVetoListener;
import com.torberix.db.MappingFactory;
import com.torberix.util.EventObject;
import com.torberix.util.ResourceBundle;
import com.valvaza.security.Role;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Discount extends com.torberix.db.SerializableAdapter implements DeleteVetoListener {
	/**
	 * Change-tracking for amount is unconditional: setAmount flags updated even when the value is
	 * unchanged.
	 */
	protected long amount = 0L;
	protected Vector types = new Vector();
	protected Vector roles = new Vector();
	protected int loyaltyPointsNeeded = -1;
	
	/**
	 * Pending changes since the last write. An element appears in at most one of each
	 * added/removed pair, because adding cancels a pending removal and removing cancels a pending
	 * addition.
	 */
	protected Vector addedRoles = new Vector();
	protected Vector removedRoles = new Vector();
	protected Vector addedTypes = new Vector();
	protected Vector removedTypes = new Vector();
	
	/**
	 * Replaces this discount's sets with those in the map. A missing "types" or "roles" key counts
	 * as an empty list, so every current entry gets removed; this matches write, which leaves out
	 * empty sets.
	 */
	public void read(MappingFactory mappingFactory, java.util.Map map) throws Exception {
		super.read(mappingFactory, map);
		setAmount(mappingFactory.getLong(map, "amount"));
		setLoyaltyPointsNeeded(mappingFactory.getInteger(map, "loyaltyPointsNeeded"));
		List list = null;
		if (map.get("types") == null) {
			list = new ArrayList();
		} else {
			list = (List) map.get("types");  
		}
		ArrayList toBeDeleted = new ArrayList();
		for (Iterator iterator = types.iterator(); iterator.hasNext();) {
			Integer value = (Integer) iterator.next();
			// The map holds codes as strings, so each current Integer is compared in string form.
			// For types {1,2} and map list ["2","3"], 1 is removed, adding 2 does nothing, and 3
			// is added.
			if (!list.contains(Integer.toString(value.intValue()))) {
				toBeDeleted.add(value);
			}
		}
		// Removals are collected first and applied afterwards so that types is not changed while
		// it is being iterated.
		for (Iterator iterator = toBeDeleted.iterator(); iterator.hasNext();) {
			Integer value = (Integer) iterator.next();
			remove(value.intValue());  
		}
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			String value = (String) iterator.next();
			add(Integer.parseInt(value));
		}       
		List list1 = null;
		if (map.get("roles") == null) {
			list1 = new ArrayList();
		} else {
			list1 = (List) map.get("roles");  
		}
		ArrayList toBeDeleteds = new ArrayList();
		for (Iterator iterator = roles.iterator(); iterator.hasNext();) {
			Role role = (Role) iterator.next();
			if (!list1.contains(Long.toString(role.getId()))) {
				toBeDeleteds.add(role);
			}
		}
		// Roles dropped from the map are only unlinked: a role is a store record that users and
		// other discounts share.
		for (Iterator iterator = toBeDeleteds.iterator(); iterator.hasNext();) {
			Role role = (Role) iterator.next();
			remove(role);  
		}
		for (Iterator iterator = list1.iterator(); iterator.hasNext();) {
			String value = (String) iterator.next();
			// The role is looked up by its numeric id together with the map's "@url" value. If the
			// lookup returns null, add ignores it.
			add((Role) mappingFactory.get(Role.class, Long.parseLong(value), mappingFactory.getString(map, "@url")));
		}       
	}
	
	/**
	 * Type and role keys are written only when their set is non-empty, as lists of decimal
	 * strings.
	 */
	public Map write(MappingFactory mappingFactory, boolean full) {
		Map map = super.write(mappingFactory, full);
		mappingFactory.put(map, "amount", getAmount());
		mappingFactory.put(map, "loyaltyPointsNeeded", getLoyaltyPointsNeeded());
		if (!types.isEmpty()) {
			List list = new ArrayList();
			map.put("types", list);
			for (Iterator i = types.iterator(); i.hasNext();) {
				Integer value = (Integer) i.next();
				list.add(value.toString());
			}
		}
		if (!roles.isEmpty()) {
			List list = new ArrayList();
			map.put("roles", list);
			for (Iterator i = roles.iterator(); i.hasNext();) {
				Role value = (Role) i.next();
				list.add(Long.toString(value.getId()));
			}
		}
		return map;
	}
			
    public void setAmount(long amount)
    {
    	this.amount = amount;
    	updated = true;
    }
    
    public long getAmount()
    {
    	return amount;
    }
	
    public Enumeration getRemovedRoles()
    {
    	return removedRoles.elements();
    }
    
    public boolean isNew(Role role)
    {
    	return addedRoles.contains(role);
    }
    
    /**
     * Adding registers this discount as a delete-veto listener on the role. If the role had a
     * pending removal, that removal is cancelled instead of the role being recorded as newly
     * added.
     */
    public synchronized void add(Role role)
    {
    	if (role != null) {
			if (!roles.contains(role)) {   
				roles.addElement(role);  
				if(!removedRoles.remove(role)){
					addedRoles.addElement(role);
				}
				role.getSerializer().addDeleteVetoListener(this);  
				updated = true;
			}
    	}
    }

    public synchronized void remove(Role role)
    {
    	if (roles.remove(role)) {
    		role.getSerializer().removeDeleteVetoListener(this);
    		removedRoles.addElement(role);
    		addedRoles.remove(role);
			updated = true;
    	}
    }
    
    /**
     * Flags updated even when there were no roles.
     */
    public synchronized void removeAllRoles()
    {
		Enumeration e = roles.elements();
		while(e.hasMoreElements()){
			Role role = (Role) e.nextElement();
    		role.getSerializer().removeDeleteVetoListener(this);
    		removedRoles.addElement(role);
    		addedRoles.remove(role);
		}
    	roles.removeAllElements();
		updated = true;
    }
	
    public boolean contains(Role role)
    {
    	return roles.contains(role);
    }
	
    public Enumeration getRoles()
    {
    	return roles.elements();
    }
    /**
	 * return all Roles
	 * as the backing Vector itself, for direct access
	 */
	public Vector getRolesVector() {
		return roles;
	}    
	
    public Enumeration getRemovedTypes()
    {
    	return removedTypes.elements();
    }
    
    public boolean isNew(int type)
    {
    	Integer value = new Integer(type);
    	return addedTypes.contains(value);
    }
    
    /**
     * For example, remove(5) followed by add(5) takes 5 out of removedTypes and leaves addedTypes
     * unchanged.
     */
    public synchronized void add(int type)
    {
    	Integer value = new Integer(type);
    	if(!types.contains(value)) {   
    		types.addElement(value);
    		if(!removedTypes.remove(value)){
    			addedTypes.addElement(value);
    		}
    		updated = true;
    	}
    }

    public synchronized void remove(int type)
    {
    	Integer value = new Integer(type);
    	if (types.remove(value)) {
    		removedTypes.addElement(value);
    		addedTypes.remove(value);
    		updated = true;
    	}
    }
    
    public synchronized void removeAllTypes()
    {
    	Enumeration e = types.elements();
		while(e.hasMoreElements()){
			Integer type = (Integer) e.nextElement();
    		removedTypes.addElement(type);
    		addedTypes.remove(type);
    	}
    	types.removeAllElements();
		updated = true;
    }
    
    public boolean contains(int type)
    {
    	Integer value = new Integer(type);
    	return types.contains(value);
    }
    
    public Enumeration getTypes()
    {
    	return types.elements();
    }
    
	public int getLoyaltyPointsNeeded() {
		return loyaltyPointsNeeded;
	}
	
	public void setLoyaltyPointsNeeded(int loyaltyPointsNeeded) {
		// Unlike setAmount, this only flags updated when the value actually changes.
		if (this.loyaltyPointsNeeded != loyaltyPointsNeeded) {
			this.loyaltyPointsNeeded = loyaltyPointsNeeded;
			updated = true;
		}
	}

	/**
	 * The superclass sees the event first. Pending change lists are cleared only when the event
	 * comes from this discount, so written events from other objects leave them intact.
	 */
	public void written(EventObject evt) 
	{
		Object source = evt.getSource();
		super.written(evt);
		if (source.equals(this)) {
			addedRoles.removeAllElements();
			removedRoles.removeAllElements();
			addedTypes.removeAllElements();
			removedTypes.removeAllElements();
		}
	}
	
	/**
	 * When this discount itself is deleted, it stops listening to every linked role and empties
	 * all sets before the superclass handles the event.
	 */
	public void deleted(EventObject evt)
	{
		if (evt.getSource() == this) {
			Enumeration e = roles.elements();
			while(e.hasMoreElements()){
				((Role)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
			}
			roles.removeAllElements();
			addedRoles.removeAllElements();
			removedRoles.removeAllElements();
			types.removeAllElements();
			addedTypes.removeAllElements();
			removedTypes.removeAllElements();
		}
		super.deleted(evt);
	}  

	/**
	 * Blocks deletion of any role still linked here. The localized message is given the role's
	 * name and this discount's name.
	 */
	public void deleting(EventObject evt) throws DeleteVetoException 
	{
		Object source = evt.getSource();
		if (source instanceof Role && roles.contains(source)) {
			String[] args = new String[] { ((Role) source).getName(), getName() };
			throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("DISCOUNT_ROLE_X_IS_PART_OF_DISCOUNT_Y", args));
		}
	}
}
