/*
 * Every method, close included, throws a RuntimeException rather than the declared SQLException,
 * so a while (next()) loop fails on its first call and catch (SQLException e) does not catch it.
 */
package com.selnoto.ordyximpl;

public class ResultSet implements AutoCloseable {

    public boolean next() throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    public int getInt(String string) throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    public long getLong(String string) throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    public Timestamp getTimestamp(String string) throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    public String getString(String string) throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }
    
    @Override
    public void close() {
        throw new RuntimeException("Not supported yet."); 
    }
    
}
