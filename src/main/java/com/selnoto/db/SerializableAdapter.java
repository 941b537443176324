/*
 * Base implementation of Serializable holding an id, name, description, creation, update and
 * disabled dates, and a parent; an id of -1 marks an object not yet stored. read and write move
 * these fields to and from a map through a MappingFactory, and write leaves out unset values.
 * Setters set the updated flag only on a real change; written clears it and takes the id from the
 * event data for new objects, and deleted resets the id and the dates. getSerializer caches one
 * Serializer per object unless the provider is non-caching. Equality and hashing use the id once
 * stored, and the name or identity hash before that.
 */
package com.selnoto.db;

import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.ordyximpl.JsonTypeInfo;
import com.selnoto.util.EventObject;

import java.util.Date;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class SerializableAdapter extends MappableAdapter implements Comparable, Serializable, DeleteListener, WriteListener {
    
    /**
     * -1 means not yet stored; isNew, write and equals depend on this value.
     */
    protected long id = -1;
    protected String name = null;
    protected String description = null;
    protected Date dateCreated = new Date();
    protected Date dateUpdated = new Date();
    protected Date disabled = null;
    /**
     * Dirty flag, set by setters on change and cleared by written and deleted.
     */
    protected boolean updated = false;
    protected Serializable parent = null;
    protected Serializable root = null;

    /**
     * Cached serializer, filled lazily by getSerializer and cleared by resetSerializer.
     */
    protected Serializer serializer = null;

    @Override
    public void read(MappingFactory factory, Map p) throws Exception {
        // Without an "id" key the current id, for example -1, is kept.
        if (p.get("id") != null) {
        	id = factory.getLong(p, "id");
        }
        setName(factory.getString(p, "name"));
        setDescription(factory.getString(p, "description"));
        // setDateCreated and setDateUpdated ignore null, so a missing date keeps its value.
        // setDisabled accepts null and so clears the disabled date.
        setDateCreated(factory.getDate(p, "dateCreated"));
        setDateUpdated(factory.getDate(p, "dateUpdated"));
        setDisabled(factory.getDate(p, "disabled"));
    }
    
    @Override
    public Map write(MappingFactory factory, boolean key) {
		Map map = super.write(factory, key);
		// Default values are left out: an id of -1, a null name, a null or empty description and
		// null dates.
		if(getId() != -1) {
			factory.put(map, "id", getId());
		}
		if(getName() != null) {
			factory.put(map, "name", getName());
		}    	
		if(getDescription() != null && !getDescription().isEmpty()) {
			factory.put(map, "description", getDescription());
		}    	
		if(getDateCreated() != null) {
			factory.put(map, "dateCreated", getDateCreated());
		}    	
		if(getDateUpdated() != null) {
			factory.put(map, "dateUpdated", getDateUpdated());
		}    	
		if(getDisabled() != null) {
			factory.put(map, "disabled", getDisabled());
		}
		return map;
    }
    
    @Override
    public void written(EventObject e) {
        if(e.getSource() == this) {
            updated = false;
            // The id is parsed from the event data only while the object is new; non-numeric data
            // makes Long.parseLong throw.
            if(isNew() && e.getData() != null) {
                id = Long.parseLong(e.getData().toString());
            }
        }
    }
    
    @Override
    public void deleted(EventObject e) {
        if(e.getSource() == this) {
            // One Date instance is shared by both date fields, while name, description and
            // disabled are kept.
            Date date = new Date();
            updated = false;
            id = -1;
            dateCreated = date;
            dateUpdated = date;
        }
    }        
    
    @JsonProperty
    public void setName(String name) {
        // This is a null-safe change check, so setting an equal name leaves updated untouched.
        if((this.name == null && name != null) || (this.name != null && name == null) || 
                (this.name != null && name != null && !this.name.equals(name))) {
            this.name = name;
            this.updated = true;
        }
    }
        
    @JsonProperty
    public void setDescription(String description) {
        if((this.description == null && description != null) || (this.description != null && description == null) || 
                (this.description != null && description != null && !this.description.equals(description))) {
            this.description = description;
            this.updated = true;
        }
    }
        
    @Override
    @JsonProperty
    public void setDisabled(Date disabled) {
        if((this.disabled == null && disabled != null) || (this.disabled != null && disabled == null) || 
                (this.disabled != null && disabled != null && !this.disabled.equals(disabled))) {
            this.disabled = disabled;
            this.updated = true;
        }
    }
        
    @JsonProperty
    public void setDateCreated(Date dateCreated) { 
        // Null is ignored, so this setter cannot clear the date.
        if(dateCreated != null && (this.dateCreated == null || !this.dateCreated.equals(dateCreated))) {
            this.dateCreated = dateCreated;
            this.updated = true;
        }
    }
    
    @JsonIgnore
    public void setDateUpdated(Date dateUpdated) { 
        if(dateUpdated != null && (this.dateUpdated == null || !this.dateUpdated.equals(dateUpdated))) {
            this.dateUpdated = dateUpdated;
            this.updated = true;
        }
    }
    
    @JsonProperty
    public Date getDisabled() {
        return disabled;
    }
    
    @JsonProperty
    public String getName() {
        return name;
    }
        
    @JsonProperty
    public String getDescription() {
        return description;
    }
        
    @JsonProperty
    public Date getDateCreated() {
        return dateCreated;
    }
        
    @JsonProperty
    public Date getDateUpdated() {
        return dateUpdated;
    }
        
    @JsonProperty
    public long getId() {
        return id;
    }

    @JsonIgnore
    public synchronized Serializer getSerializer() {
        return getSerializer(null);
    }
    
    public synchronized Serializer getSerializer(Object provider) {
        // NonCachingSerializer providers and com.selnoto.User get a new serializer on every call,
        // which is never cached. SerializerAdapter is the fallback when the factory yields none.
        if(provider != null && provider instanceof NonCachingSerializer || "com.selnoto.User".equals(getClass().getName())) {
            final Factory factory = FactoryManager.getFactory(provider);
            Serializer serializer = factory != null? factory.getSerializer(this) : null;
            return serializer != null? serializer : new SerializerAdapter(this);
        }
        // The cache is built once, and later provider arguments are ignored until resetSerializer.
        if(this.serializer == null) {
            final Factory factory = FactoryManager.getFactory(provider);
            if(factory != null) {
                this.serializer = factory.getSerializer(this);
            }
        }
        if(this.serializer == null) {
            this.serializer = new SerializerAdapter(this);
        }
        return this.serializer;
    }
    
    @Override
    public synchronized Serializer getSerializer(Object provider, Serializable parent) {
        if(provider != null && provider instanceof NonCachingSerializer) {
            final Factory factory = FactoryManager.getFactory(provider);
            Serializer serializer = factory != null? factory.getSerializer(parent, this) : null;
            return serializer != null? serializer : new SerializerAdapter(this);
        }
        if(this.serializer == null) {
            final Factory factory = FactoryManager.getFactory(provider);
            if(factory != null) {
                this.serializer = factory.getSerializer(parent, this);
            }
        }
        if(this.serializer == null) {
            this.serializer = new SerializerAdapter(this);
        }
        return this.serializer;
    }

    @Override
    public void resetSerializer() {
        // The next getSerializer call asks the factory again.
        serializer = null;
    }
    
    @JsonIgnore
    public boolean isNew() {
        return id == -1;
    }

    @JsonIgnore
    public boolean isUpdated() {
        return updated;
    }
    
    @JsonIgnore
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
    @JsonIgnore
    public boolean isDisabled() {
        return disabled != null;
    }    
    
    /**
     * Two stored objects compare by id. Otherwise both names must be non-null and equal, so two
     * new objects with null names are unequal unless they are the same instance.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ((!getClass().isInstance(obj)) && (!obj.getClass().isInstance(this)))) {
            return false;
        }
        if (!isNew() && !((SerializableAdapter)obj).isNew()) {
            return getId() == ((SerializableAdapter)obj).getId();
        } else {
            return name != null && ((SerializableAdapter)obj).getName() != null && name.equals(((SerializableAdapter)obj).getName());
        }
    }

    /**
     * A persisted object hashes by its id, as equals compares persisted objects by id. A new
     * object keeps its identity hash.
     */
    public int hashCode() {
        return isNew() ? super.hashCode() : (int)(id ^ (id >>> 32));
    }

    public String toString() {
        return this.getClass().toString() + ":" + id;
    }
    
    public void release() {
        throw new RuntimeException("release() not implemented");
    }
    
    /**
     * Equal objects give 0. Other objects are ordered by uppercase name, ten spaces and id, with
     * ties broken by hashCode. The argument must be a SerializableAdapter or a ClassCastException
     * follows.
     */
    public int compareTo(Object obj) {
        if (this.equals(obj)) {
            return 0;
        } else {
            String leftSide = getName() + "          " + getId();
            String rightSide = ((SerializableAdapter)obj).getName() + "          " + ((SerializableAdapter)obj).getId();
            leftSide = leftSide.toUpperCase();
            rightSide = rightSide.toUpperCase();
            int comp = leftSide.compareTo(rightSide);
            if (comp == 0) {
                if (hashCode() < obj.hashCode()) {
                    comp = -1;
                } else if (hashCode() != obj.hashCode()) {
                    comp = 1;
                } else {
                    comp = 0;
                }
            }
            return comp;
        } 
    }    

    /**
     * com.selnoto.db.Serializable methods. 
     */
    @Override
    @JsonIgnore
    public void setParent(Serializable parent) {
        // Null is ignored, so the parent cannot be cleared; updated changes only when the parent
        // is not equal to the current one.
        if(parent != null && (this.parent == null || !this.parent.equals(parent))) {
            this.parent = parent;
            this.updated = true;
        }
    }

    @Override
    @JsonIgnore
    public Serializable getParent() {
        return parent;
    }
}
