/*
 * Describes a category of cash movement whose creditDebit value marks it as DEBIT (-1), CREDIT (1)
 * or UNSPECIFIED (0), carried through the inherited map read and write under the key
 * "creditDebit". Equality and toString rest on the inherited name alone.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;

import java.util.Date;
import java.util.Map;

public class CashInOutPettyCashType extends SerializableAdapter {

    public static final int DEBIT = -1;
    public static final int CREDIT = 1;
    public static final int UNSPECIFIED = 0;
    
    protected int creditDebit = UNSPECIFIED;
    
    /**
     * Flags updated only on an actual change; the value is not checked against the three
     * constants.
     */
    public void setCreditDebit(int creditDebit){
        if (this.creditDebit != creditDebit){
            this.creditDebit = creditDebit;
            updated = true;
        }
    }
    
    public int getCreditDebit(){
        return creditDebit;
    }

    public void read(MappingFactory factory, Map data) throws Exception{
        super.read(factory, data);
        setCreditDebit(factory.getInteger(data, "creditDebit"));
    }
    
    public Map write(MappingFactory factory, boolean deep) {
        Map data = super.write(factory, deep);                 
        factory.put(data, "creditDebit", getCreditDebit());
        return data;
    }

    /**
     * Acts only when this object is the event source: a Date payload becomes both the disabled and
     * the update time, while any other payload resets both timestamps to now and sets id to -1;
     * either way updated is cleared.
     */
    public void deleted(EventObject event) {
        if(event.getSource() == this) {
            if (event.getData() != null && event.getData() instanceof Date) {
                this.disabled = (Date)event.getData();
                this.dateUpdated = (Date)event.getData();
            } else {
                this.dateUpdated = this.dateCreated = new Date();
                this.id = -1;
            }
            this.updated = false;
        }
    }
    
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Either class may be a subclass of the other; after that only the name is compared, and
        // two null names count as equal.
        if (o == null || (!getClass().isInstance(o) && !o.getClass().isInstance(this))) {
            return false;
        }
        if(this.name == null && ((SerializableAdapter)o).getName() != null || (this.name != null && !this.name.equals(((SerializableAdapter)o).getName()))){
            return false;
        }
        
        return true;
    }

    public String toString(){
        return getName();
    }
}
