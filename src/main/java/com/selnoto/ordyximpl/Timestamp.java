/*
 * Only the no-argument constructor completes; the long constructor and getTime both throw a
 * RuntimeException.
 */
package com.selnoto.ordyximpl;

public class Timestamp {

    public Timestamp() {
    }
    
    public Timestamp(long time) {
        throw new RuntimeException("Not yet supported");        
    }
    
    public long getTime(){
        throw new RuntimeException("Not yet supported");        
    }
    
}
