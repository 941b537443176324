/*
 * Identifies a push recipient by a Subject.Type (device, topic, group, all or none) and an
 * optional id. It is parsed from a client id string or built by the static factories, and printed
 * by Identity.toString.
 */
package com.selnoto.one.push.id;

import java.util.StringTokenizer;

public class Subject extends Identity {
    protected Subject(Type type, String id) {
        super(type, id);
    }
    
    /**
     * A leading "*" wins before any splitting: "*_5" becomes ALL with a null id. An empty string
     * becomes NONE. Anything else is split on "_" as in Instance, so "dv_42" gives DEVICE and
     * "42". A null clientId throws NullPointerException from startsWith.
     */
    public Subject(String clientId) {
        if (clientId.startsWith(Type.ALL.suffix)) {
            type = Subject.Type.ALL;
        } else if (clientId.equals("")) {
            type = Subject.Type.NONE;
        } else {
            StringTokenizer tokens = new StringTokenizer(clientId, "_");
            if (tokens.hasMoreTokens()) {
                String topic = tokens.nextToken();
                type = Type.fromString(topic);
                if (type == null) {
                    type = Type.fromString(topic);
                }
            }
            if (tokens.hasMoreTokens()) {
                id = tokens.nextToken();
            }
        }
    }
    
    /**
     * The int overloads format the id with Integer.toString; the String overloads store it
     * unchanged.
     */
    public static Subject Group(int oktaGroupId) {
        return new Subject(Subject.Type.GROUP, Integer.toString(oktaGroupId));
    }
    
    public static Subject Group(String oktaGroupId) {
        return new Subject(Subject.Type.GROUP, oktaGroupId);
    }

    public static Subject Topic(int familyId) {
        return new Subject(Subject.Type.TOPIC, Integer.toString(familyId));
    }
    
    public static Subject Topic(String familyId) {
        return new Subject(Subject.Type.TOPIC, familyId);
    }

    public static Subject Device(int familyId) {
        return new Subject(Subject.Type.DEVICE, Integer.toString(familyId));
    }
    
    public static Subject Device(String familyId) {
        return new Subject(Subject.Type.DEVICE, familyId);
    }

    /**
     * The id is null, so this prints as "*", which the constructor parses back to ALL.
     */
    public static Subject All() {
        return new Subject(Subject.Type.ALL, null);
    }

    /**
     * A null id or type on this object matches any value on the other. So new Subject("dv") equals
     * Device(5), but Device(5) does not equal new Subject("dv").
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Subject)) {
            return false;
        }
        Subject subject = (Subject)o;
        if(id != null && !id.equals(subject.id)) return false;
        if(type != null && !type.equals(subject.type)) return false;
        return true;
    }    
    
    /**
     * NONE has an empty suffix, so a NONE subject with a null id prints as "".
     */
    public static enum Type implements IdentityType {
        DEVICE("dv"),
        TOPIC("to"),
        GROUP("gr"),
        ALL("*"),
        NONE("");
        
        private final String suffix;

        private Type(String suffix) {
            this.suffix = suffix;
        }
        @Override
        public String getSuffix() {
            return suffix;
        }
        
        @Override
        public String getLabel() {
            return name();
        }
        public static Type fromString(String suffix) {
            for(Type t: values()) {
                if(t.suffix.equalsIgnoreCase(suffix)) {
                    return t;
                }
            }
            return null;
        }
        
    }
}
