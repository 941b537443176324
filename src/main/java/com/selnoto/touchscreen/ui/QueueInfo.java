/*
 * Holds a per-server queue summary of table and seat counts and net sales, and maps each value to
 * and from a map under a key named after its field.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class QueueInfo extends MappableAdapter {
    protected String server;
    protected int tables;
    protected int seats;
    /**
     * Kept as a whole long and written as is, with no currency or scale stored alongside it.
     */
    protected long netSales;

    /**
     * The only constructor takes all four values, so there is no empty instance; read can then
     * overwrite each of them.
     */
    public QueueInfo(String server, int tables, int seats, long netSales) {
        this.server = server;
        this.tables = tables;
        this.seats = seats;
        this.netSales = netSales;
    }

    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setServer(factory.getString(o, "server"));
        setTables(factory.getInteger(o, "tables"));
        setSeats(factory.getInteger(o, "seats"));
        setNetSales(factory.getLong(o, "netSales"));
    }

    @Override
    public Map write(MappingFactory factory, boolean full) {
        Map o = super.write(factory, full);
        factory.put(o, "server", getServer());
        factory.put(o, "tables", getTables());
        factory.put(o, "seats", getSeats());
        factory.put(o, "netSales", getNetSales());
        return o;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getTables() {
        return tables;
    }

    public void setTables(int tables) {
        this.tables = tables;
    }

    public int getSeats() {
        return seats;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public long getNetSales() {
        return netSales;
    }

    public void setNetSales(long netSales) {
        this.netSales = netSales;
    }
}
