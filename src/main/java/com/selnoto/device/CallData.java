/*
 * Holds one telephone call record and a tree of child records keyed by id. New ids are clock-based
 * values drawn through the static lastId, so every instance built with the no-argument constructor
 * shares one rising sequence. read and write turn the record, including its children, into a map
 * and back. add links a child by setting its parentId. compareTo orders records by line number,
 * then phone, name, call date and finally hash code.
 */
package com.selnoto.device;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ObjectMapper;
import com.selnoto.util.StringUtils;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CallData extends MappableAdapter implements Comparable {
    public static final String INBOUND_CALL = "I"; // inbound/outbound indicator
    public static final String OUTBOUND_CALL = "O"; 
    
    public static final String START_OF_CALL = "S";  // Ring Start/End indicator
    public static final String END_OF_CALL = "E";
    
    public static final String CHECK_GOOD = "G"; // Check sum
    public static final String CHECK_BAD = "B"; 
    
    /**
     * Stays at -1 until a line number is set.
     */
    protected int lineNum = -1;
    protected String inboundOutbound; // inbound/outbound indicator
    protected String startEnd; // Ring Start/End indicator
    protected int duration;
    protected String checkSum; // Check sum
    protected String ringType;
    protected Date callDate;
    protected String phone;
    protected String name;
    protected boolean nameMatch;
    protected boolean processed;
    protected String parentId;
    protected String id;
    protected String extension;
    
    /**
     * A TreeMap keyed by child id, so getChildren returns children in ascending string order of
     * their ids.
     */
    protected final TreeMap<String, CallData> children = new TreeMap<String, CallData>();
    
    public CallData() {
        this.id = Long.toString(getNextId());
    }
    
    /**
     * Takes the given id as is and does not advance lastId.
     */
    public CallData(String id) {
        this.id = id;
    }
    
    /**
     * The last id handed out by getNextId, shared by every instance.
     */
    public static long lastId;
    
    /**
     * Returns either the current milliseconds or lastId plus one, whichever is greater, and
     * records it. This keeps ids from this method strictly increasing even when the clock stalls
     * or steps back.
     */
    private synchronized long getNextId() {
        long ret = System.currentTimeMillis();
        // When the clock reads no later than the last id, the id is one past the last id. Two calls
        // at 1000 ms give 1000, then 1001.
        if(ret <= lastId) {
            ret = lastId + 1;
        }
        lastId = ret;
        return ret;
    }
    
    @Override
    public void read(MappingFactory mb, Map map) throws Exception {
        super.read(mb, map);
        // setInboundOutbound, setStartEnd, setRingType and setName call trim, and setPhone trims
        // after its replace; a null value for any of those keys leaves the field null.
        this.setId(mb.getString(map, "id"));
        this.setParentId(mb.getString(map, "parentId"));
        this.setExtension(mb.getString(map, "extension"));
        this.setLineNum(mb.getInteger(map, "lineNum"));
        this.setInboundOutbound(mb.getString(map, "inboundOutbound"));
        this.setStartEnd(mb.getString(map, "startEnd"));
        this.setDuration(mb.getInteger(map, "duration"));
        // The checksum is stored directly, with no trimming, under the lowercase key checksum,
        // which is the same key write uses.
        this.checkSum = mb.getString(map, "checksum");
        this.setRingType(mb.getString(map, "ringType"));
        this.setCallDate(mb.getDate(map, "callDate"));
        this.setPhone(mb.getString(map, "phone"));
        this.setName(mb.getString(map, "name"));
        this.setNameMatch(mb.getBoolean(map, "nameMatch"));
        this.setProcessed(mb.getBoolean(map, "processed"));
        
        // Clearing first means read replaces any existing children instead of merging with them.
        this.children.clear();
        Map childMap = (Map)map.get("children");
        if (childMap != null) {            
            for (Map.Entry entry : (Set<Map.Entry>)childMap.entrySet()) {
                ((TreeMap)this.children).put(entry.getKey(), mb.create(CallData.class, (Map)entry.getValue()));
            }
        }
    }

    @Override
    public Map write(MappingFactory mb, boolean shallow) {
        Map map =  super.write(mb, shallow);
        mb.put(map, "id", getId());
        mb.put(map, "parentId", getParentId());
        mb.put(map, "extension", getExtension());
        mb.put(map, "lineNum", getLineNum());
        mb.put(map, "inboundOutbound", getInboundOutbound());
        mb.put(map, "startEnd", getStartEnd());
        mb.put(map, "duration", getDuration());
        mb.put(map, "checksum", this.checkSum);
        mb.put(map, "ringType", getRingType());
        mb.put(map, "callDate", getCallDate());
        mb.put(map, "phone", getPhone());
        mb.put(map, "name", getName());
        mb.put(map, "nameMatch", isNameMatch());
        mb.put(map, "processed", isProcessed());
        // The children key is written only when there are children. read treats a missing key as
        // none, so an empty tree survives a round trip.
        if (!children.isEmpty()) {
            map.put("children", ObjectMapper.generate(mb, children));
        }

        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public String getParentId() {
        return parentId;
    }
    
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getExtension() {
        return extension;
    }
    
    public void setExtension(String extension) {
        this.extension = extension;
    }
    
    public int getLineNum() {
        return lineNum;
    }
    
    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }
    
    public String getInboundOutbound() {
        return this.inboundOutbound;
    }
    
    public void setInboundOutbound(String inboundOutbound) {
        this.inboundOutbound = inboundOutbound == null ? null : inboundOutbound.trim();
    }
    
    public String getStartEnd() {
        return this.startEnd;
    }
    
    public void setStartEnd(String startEnd) {
        this.startEnd = startEnd == null ? null : startEnd.trim();
    }
    
    public int getDuration() {
        return duration;
    }
    
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getRingType() {
        return this.ringType;
    }
    
    public void setRingType(String ringType) {
        this.ringType = ringType == null ? null : ringType.trim();
    }
    
    public Date getCallDate() {
        return this.callDate;
    }
    
    public void setCallDate(Date callDate) {
        this.callDate = callDate;
    }
    
    public String getPhone() {
        return this.phone;
    }
    
    public void setPhone(String phone) {
        // Every hyphen is replaced with an empty string, then the result is trimmed.
        this.phone = phone == null ? null : StringUtils.replace(phone, "-", "").trim();
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name == null ? null : name.trim();
    }
    
    public boolean isNameMatch() {
        return nameMatch;
    }
    
    public void setNameMatch(boolean nameMatch) {
        this.nameMatch = nameMatch;
    }
    
    public boolean isProcessed() {
        return this.processed;
    }
    
    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
    
    /**
     * A view of the map's values, so it reflects later add and remove calls.
     */
    public Iterable<CallData> getChildren() {
        return children.values();
    }
    
    public int getChildCount() {
        return children.size();
    }
    
    public CallData getCallData(String id) {
        return children.get(id);
    }
    
    /**
     * Sets the child's parentId before storing it. A child with an id already present replaces the
     * old one, and the replaced child is returned (null if there was none).
     */
    public CallData add(CallData child) {
        child.setParentId(this.id);
        return children.put(child.getId(), child);
    }

    /**
     * Removes by the child's id and returns the removed entry, or null if no child had that id.
     */
    public CallData remove(CallData child) {
        return children.remove(child.getId());
    }

    @Override
    public String toString() {
        return "lineNum=" + lineNum + " inboundOutbound=" + inboundOutbound + " startEnd=" + startEnd + " duration=" + duration +
               " checkSum=" + checkSum + " ringType=" + ringType + " callDate=" + callDate + " phone=" + phone + " name=" + name +
               " nameMatch=" + nameMatch + " processed=" + processed + " id=" + id + " parentId=" + parentId;
    }

    @Override
    public int compareTo(Object obj) {
        if (this.equals(obj)) {
            return 0;
        } else if (!(obj instanceof CallData)) {
            throw new java.lang.ClassCastException();
        }
        int ret = this.lineNum < ((CallData)obj).getLineNum() ? -1 : this.lineNum == ((CallData)obj).getLineNum() ? 0 : 1;
        if (ret == 0) {
            ret = this.phone.compareTo(((CallData)obj).getPhone());
            if (ret == 0) {
                ret = this.name.compareTo(((CallData)obj).getName());
                if (ret == 0) {
                    ret = callDate.getTime() > ((CallData)obj).getCallDate().getTime() ? 1 : 
                          callDate.getTime() < ((CallData)obj).getCallDate().getTime() ? -1 : 0;
                    if (ret == 0) {
                        // The last tie-break uses hash codes, so two distinct records that match
                        // on every field and share a hash code compare as 0.
                        ret = hashCode() < obj.hashCode() ? -1 : hashCode() == obj.hashCode() ? 0 : 1;
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Milliseconds since callDate. A callDate in the future gives 0 rather than a negative value.
     * callDate must be set before this is called.
     */
    public long getElapsed() {
        long elapsed = (java.lang.System.currentTimeMillis() - this.callDate.getTime());
        return elapsed <= 0 ? 0 : elapsed;
    }    
}
