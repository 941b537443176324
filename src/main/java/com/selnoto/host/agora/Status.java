/*
 * Holds the error flag, message and time of a host reply. read(String) parses raw JSON to a map
 * and delegates to the map-based read, which Response also calls directly with its nested "Status"
 * map.
 */
package com.selnoto.host.agora;

import com.codename1.util.regex.StringReader;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

/**
 * The status part of a host reply. Like Folio it reads capitalized keys. It carries no "@class",
 * so read does not check the map class.
 */
public class Status extends MappableAdapter {

    protected boolean errorThrown;
    protected String message;
    protected Date timestamp;

    public Status() {
    }

    /**
     * Parses the JSON text and fills the fields through read(MappingFactory, Map). Parse errors
     * reach the caller.
     */
    public void read(String query) throws Exception {
        read(new MappingFactoryAdapter(), ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(query)));
    }

    @Override
    public void read(MappingFactory factory, Map m) throws Exception {
        // Each call overwrites all three fields, so a Status reused for another reply keeps
        // nothing from the previous one. How a missing key is converted is left to the factory.
        this.errorThrown = factory.getBoolean(m, "ErrorThrown");
        this.message = factory.getString(m, "Message");
        this.timestamp = factory.getDate(m, "Timestamp");
    }

    /**
     * @return the errorThrown
     */
    public boolean isErrorThrown() {
        return errorThrown;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the timestamp
     */
    public Date getTimestamp() {
        return timestamp;
    }

}
