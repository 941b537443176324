/*
 * prepareStatement throws a RuntimeException on every call, so no PreparedStatement is ever
 * returned.
 */
package com.selnoto.ordyximpl;

public class Connection {

    public PreparedStatement prepareStatement(String string) throws SQLException {
        throw new RuntimeException("Not yet supported");        
    }
    
}
