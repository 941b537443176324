/*
 * Base for typed identifiers that hold a type and an id string, shared by Instance and Subject.
 * toString joins the type's suffix and the id with an underscore.
 */
package com.selnoto.one.push.id;

public abstract class Identity {
    protected String id;
    protected IdentityType type;
    
    public Identity() {
    }
    
    public Identity(IdentityType type, String id) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }
    
    public IdentityType getType() {
        return type;
    }

    @Override
    public String toString() {
        // The underscore appears only when both parts exist. A type with suffix "dv" and id "7"
        // gives "dv_7", a null id gives "dv", a null type gives just the id, and both null give
        // "".
        StringBuilder sb = new StringBuilder();
        if(type != null) {
            sb.append(type.getSuffix());
            if(id != null) {
                sb.append("_");
            }
        }
        if(id != null) {
            sb.append(id);
        }
        return sb.toString();
    }    
}
