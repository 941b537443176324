/*
 * Every method, close included, throws an unchecked RuntimeException instead of the declared
 * SQLException, so catch (SQLException e) blocks do not catch it. Because close throws,
 * try-with-resources fails at the close step, and if the body already threw, close's exception is
 * added to it as suppressed.
 */
package com.selnoto.ordyximpl;

public class PreparedStatement implements AutoCloseable {

    public void setLong(int i, long l) throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    public void setString(int i, String string) throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    public void setInt(int i, int j) throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    public void setTimestamp(int i, Timestamp tmstmp) throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    public void setNull(int i, int type) throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    public int executeUpdate() throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    public ResultSet executeQuery() throws SQLException {
        throw new RuntimeException("Not supported yet."); 
    }

    @Override
    public void close() {
        throw new RuntimeException("Not supported yet."); 
    }
    
}
