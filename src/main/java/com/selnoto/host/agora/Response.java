/*
 * Turns a JSON reply into fields. The text is parsed to a map, the scalar fields come from
 * capitalized keys through a MappingFactoryAdapter, and the nested "Status" map and each
 * "FolioList" entry go to Status.read and Folio.read. There are no setters, so a new Response
 * returns null from every getter until read has run.
 */
package com.selnoto.host.agora;

import com.codename1.util.regex.StringReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reply to a folio lookup: the room, its guest and folio number, the folios found and the host
 * status. Like Folio it reads capitalized keys.
 */
public class Response {

    protected String roomNumber;
    protected String guestName;
    protected String folioNumber;
    protected List<Folio> folioList;
    protected Status status;

    public Response() {
    }

    /**
     * Parses the JSON text. A missing "Status" or "FolioList" leaves that field null. Parse errors
     * reach the caller.
     */
    public void read(String query) throws Exception {
        Map m = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(query));
        MappingFactoryAdapter factory = new MappingFactoryAdapter();
        this.roomNumber = factory.getString(m, "RoomNumber");
        this.guestName = factory.getString(m, "GuestName");
        this.folioNumber = factory.getString(m, "FolioNumber");
        // The instanceof test also rejects a "Status" that is present but not a JSON object, so
        // that case too leaves status null.
        if (m.get("Status") instanceof Map) {
            this.status = new Status();
            this.status.read(factory, (Map) m.get("Status"));
        }
        if (m.get("FolioList") instanceof List) {
            this.folioList = new ArrayList<>();
            // Every entry is cast to Map, so a non-object item in "FolioList" throws
            // ClassCastException out of read after the earlier fields are already set. An empty
            // list yields an empty, non-null folioList.
            for (Object o : (List) m.get("FolioList")) {
                Folio folio = new Folio();
                folio.read((Map) o);
                this.folioList.add(folio);
            }
        }
    }

    /**
     * @return the roomNumber
     */
    public String getRoomNumber() {
        return roomNumber;
    }

    /**
     * @return the guestName
     */
    public String getGuestName() {
        return guestName;
    }

    /**
     * @return the folioNumber
     */
    public String getFolioNumber() {
        return folioNumber;
    }

    /**
     * @return the folioList
     */
    public List<Folio> getFolioList() {
        return folioList;
    }

    /**
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

}
