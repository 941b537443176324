/*
 * A person record with name, contact, address, coordinates, login and Facebook fields, read from
 * and written to a MappingFactory map. Setters normalize input (phone numbers through
 * Formatter.parseNumbersOnly, middle initial cut to one character, birth date reset to start of
 * day, blank coordinates to null) and set updated, most of them only when the value really
 * changes. Changing any address part clears latitude and longitude, and changing the Facebook
 * username clears the uid. fullName is cached and rebuilt by every name setter, and getName and
 * toString fall back to it. The password is not part of the map; authenticate compares against the
 * value held in memory.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Contact extends RemoteSerializableAdapter {

    protected String fullName = null;
    protected String title = null;
    protected String firstName = null;
    protected String middleInitial = null;
    protected String lastName = null;
    protected String emailAddress = null;
    protected String homeNumber = null;
    protected String cellNumber = null;
    protected String sms = null;
    protected Date dateOfBirth = null;
    protected String address = null;
    protected String city = null;
    protected String state = null;
    protected String postalCode = null;
    protected String latitude = null;
    protected String longitude = null;
    protected String password = null;
    /**
     * Starts true; the setter marks updated only on an actual change.
     */
    protected boolean changePassword = true;
    protected String facebookUsername = null;
    /**
     * 0 means no uid; setFacebookUsername resets it to 0 whenever the username changes.
     */
    protected long facebookUid = 0;
    protected Date dateLastLogin = null;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setTitle((String)map.get("title"));
        setFirstName((String)map.get("firstName"));
        setMiddleInitial((String)map.get("middleInitial"));
        setLastName((String)map.get("lastName"));
        setEmailAddress((String)map.get("emailAddress"));
        setHomeNumber((String)map.get("homeNumber"));
        setCellNumber((String)map.get("cellNumber"));
        setSms((String)map.get("sms"));
        setDateOfBirth(factory.getDate(map, "dateOfBirth"));
        setAddress((String)map.get("address"));
        setCity((String)map.get("city"));
        setState((String)map.get("state"));
        setPostalCode((String)map.get("postalCode"));
        // Coordinates are read after address, city, state and postal code because those setters
        // clear them on change; reading them earlier would wipe the stored values.
        setLatitude((String)map.get("latitude"));
        setLongitude((String)map.get("longitude"));
        setFacebookUsername((String)map.get("facebookUsername"));
        // Read after the username for the same reason: a username change zeroes the uid.
        setFacebookUid(factory.getLong(map, "facebookUid"));
        setDateLastLogin(factory.getDate(map, "dateLastLogin"));
    }

    @Override
    public Map write(MappingFactory factory, boolean recursive) {
        Map map = super.write(factory, recursive);
        factory.put(map, "title", getTitle());
        factory.put(map, "firstName", getFirstName());
        factory.put(map, "middleInitial", getMiddleInitial());
        factory.put(map, "lastName", getLastName());
        factory.put(map, "emailAddress", getEmailAddress());
        factory.put(map, "homeNumber", getHomeNumber());
        factory.put(map, "cellNumber", getCellNumber());
        factory.put(map, "sms", getSms());
        factory.put(map, "dateOfBirth", getDateOfBirth());
        factory.put(map, "address", getAddress());
        factory.put(map, "city", getCity());
        factory.put(map, "state", getState());
        factory.put(map, "postalCode", getPostalCode());
        factory.put(map, "latitude", getLatitude());
        factory.put(map, "longitude", getLongitude());
        factory.put(map, "facebookUsername", getFacebookUsername());
        factory.put(map, "facebookUid", getFacebookUid());
        factory.put(map, "dateLastLogin", getDateLastLogin());
        return map;
    }

    /**
     * Prefers the superclass name and uses the built full name when that is null.
     */
    public String getName() {
        String name = super.getName();
        return name == null ? getFullName() : name;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Joins first, middle and last, skipping null parts, then trims. E.g. "Ann", null, "Lee" gives
     * "Ann Lee"; all null gives "" rather than null, so after any name setter has run, toString no
     * longer falls back to the superclass.
     */
    protected void setFullName() {
        fullName = ((firstName == null ? "" : firstName) + " " + (middleInitial == null ? "" : middleInitial + " ") + (lastName == null ? "" : lastName)).trim();
    }

    public void setPassword(String password) {
        this.password = password;
        updated = true;
    }

    public String getPassword() {
        return password;
    }

    public void setChangePassword(boolean changePassword) {
        if (this.changePassword != changePassword) {
            this.changePassword = changePassword;
            updated = true;
        }
    }

    public boolean isChangePassword() {
        return changePassword;
    }

    public void setTitle(String title) {
        this.title = title;
        updated = true;
    }

    public String getTitle() {
        return title;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        updated = true;
        setFullName();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setMiddleInitial(String middleInitial) {
        // Longer input keeps only its first character, e.g. "Marie" becomes "M"; null and strings
        // of length 0 or 1 are stored as given.
        this.middleInitial = (middleInitial != null && middleInitial.length() > 1 ? Character.valueOf(middleInitial.charAt(0)).toString() : middleInitial);
        updated = true;
        setFullName();
    }

    public String getMiddleInitial() {
        return middleInitial;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        updated = true;
        setFullName();
    }

    public String getLastName() {
        return lastName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        updated = true;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setHomeNumber(String homeNumber) {
        // Null is stored as an empty string rather than null; anything else goes through
        // Formatter.parseNumbersOnly.
        this.homeNumber = (homeNumber == null ? "" : Formatter.parseNumbersOnly(homeNumber));
        updated = true;
    }

    public String getHomeNumber() {
        return homeNumber;
    }

    public void setCellNumber(String cellNumber) {
        this.cellNumber = (cellNumber == null ? "" : Formatter.parseNumbersOnly(cellNumber));
        updated = true;
    }

    public String getCellNumber() {
        return cellNumber;
    }

    /**
     * Stores and sets updated only when the value differs, with nulls handled: both null or equal
     * strings leave it untouched.
     */
    public void setSms(String sms) {
        if (sms != null || this.sms != null) {

            if ((this.sms != null || sms != null) && (this.sms == null || sms == null || !this.sms.equals(sms))) {

                this.sms = sms;
                updated = true;
            }
        }
    }

    public String getSms() {
        return sms;
    }

    /**
     * Null clears an existing date and does nothing when already null. A non-null date is put into
     * a Calendar and its time reset before comparing, so the same day at a different time is not a
     * change.
     */
    public void setDateOfBirth(Date dateOfBirth) {
        if (this.dateOfBirth != null && dateOfBirth == null) {
            this.dateOfBirth = null;
            updated = true;
        } else if (dateOfBirth != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateOfBirth);
            DateUtils.resetTime(calendar);
            if (this.dateOfBirth == null || !this.dateOfBirth.equals(calendar.getTime())) {
                this.dateOfBirth = calendar.getTime();
                updated = true;
            }
        }
    }

    private void setDOB(String dateOfBirth) {
        if (this.dateOfBirth != null && dateOfBirth == null) {
            this.dateOfBirth = null;
            setUpdated(true);
        } else if (dateOfBirth != null) {
            if (dateOfBirth.isEmpty()) {
                this.dateOfBirth = null;
                setUpdated(true);
            } else {
                try {
                    Date date = new SimpleDateFormat("yyyy-MM-dd").parse(dateOfBirth);
                    if (this.dateOfBirth == null || !this.dateOfBirth.equals(date)) {
                        this.dateOfBirth = date;
                        setUpdated(true);
                    }
                } catch (ParseException ex) {
                    Log.e(ex);
                }
            }
        }

    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    private String getDOB() {
        return (dateOfBirth != null ? new SimpleDateFormat("yyyy-MM-dd").format(dateOfBirth) : null);
    }

    /**
     * Null-aware change check; only a real change stores the value, clears the coordinates and
     * sets updated.
     */
    public void setAddress(String address) {
        if ((this.address == null && address != null) || (this.address != null && address == null)
                || (this.address != null && address != null && !this.address.equals(address))) {

            this.address = address;
            resetGeoLocationInfo();
            updated = true;
        }
    }

    public String getAddress() {
        return address;
    }

    public void setCity(String city) {
        if ((this.city == null && city != null) || (this.city != null && city == null)
                || (this.city != null && city != null && !this.city.equals(city))) {

            this.city = city;
            resetGeoLocationInfo();
            updated = true;
        }
    }

    public String getCity() {
        return city;
    }

    public void setState(String state) {
        if ((this.state == null && state != null) || (this.state != null && state == null)
                || (this.state != null && state != null && !this.state.equals(state))) {

            this.state = state;
            resetGeoLocationInfo();
            updated = true;
        }
    }

    public String getState() {
        return state;
    }

    public void setPostalCode(String postalCode) {
        if ((this.postalCode == null && postalCode != null) || (this.postalCode != null && postalCode == null)
                || (this.postalCode != null && postalCode != null && !this.postalCode.equals(postalCode))) {

            this.postalCode = postalCode;
            resetGeoLocationInfo();
            updated = true;
        }
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Sets updated only when there was a coordinate to clear.
     */
    public void resetGeoLocationInfo() {
        if (latitude != null || longitude != null) {
            this.latitude = null;
            this.longitude = null;
            updated = true;
        }
    }

    public void setLatitude(String latitude) {
        // An empty string is turned into null before comparing, so "" and null count as the same
        // value.
        if (latitude == null || latitude.length() == 0) {
            latitude = null;
        }
        if ((this.latitude == null && latitude != null) || (this.latitude != null && latitude == null)
                || (this.latitude != null && latitude != null && !this.latitude.equals(latitude))) {

            this.latitude = latitude;
            updated = true;
        }
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        if (longitude == null || longitude.length() == 0) {
            longitude = null;
        }
        if ((this.longitude == null && longitude != null) || (this.longitude != null && longitude == null)
                || (this.longitude != null && longitude != null && !this.longitude.equals(longitude))) {

            this.longitude = longitude;
            updated = true;
        }
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * Any real change of username resets the uid to 0.
     */
    public void setFacebookUsername(String facebookUsername) {
        if ((this.facebookUsername == null && facebookUsername != null)
                || (this.facebookUsername != null && facebookUsername == null)
                || (this.facebookUsername != null && facebookUsername != null && !this.facebookUsername.equals(facebookUsername))) {
            this.facebookUsername = facebookUsername;
            facebookUid = 0;
            updated = true;
        }
    }

    public String getFacebookUsername() {
        return facebookUsername;
    }

    public void setFacebookUid(long facebookUid) {
        if (this.facebookUid != facebookUid) {
            this.facebookUid = facebookUid;
            updated = true;
        }
    }

    public long getFacebookUid() {
        return facebookUid;
    }

    public Date getDateLastLogin() {
        return dateLastLogin;
    }

    /**
     * Unlike the other setters, this does not set updated.
     */
    public void setDateLastLogin(Date dateLastLogin) {
        this.dateLastLogin = dateLastLogin;
    }

    /**
     * getFullName is null only until a name setter first runs; until then the superclass text is
     * used.
     */
    public String toString() {
        String fullName = getFullName();
        return fullName == null ? super.toString() : fullName;
    }

    /**
     * False when either the stored password or the given value is null.
     */
    public boolean authenticate(String value) {
        return password != null && value != null && matches(password, value);
    }

    /**
     * diff starts as the XOR of the two lengths, and the loop ORs in the XOR of every character
     * pair over the longer length, using 0 past the end of the shorter string; the result is true
     * only when lengths and all characters match. The loop always runs to the end instead of
     * stopping at the first mismatch. Example: "abc" against "abd" leaves 'c'^'d' in diff, so
     * false.
     */
    private static boolean matches(String expected, String actual) {
        int diff = expected.length() ^ actual.length();
        int length = Math.max(expected.length(), actual.length());
        for (int i = 0; i < length; i++) {
            char e = i < expected.length() ? expected.charAt(i) : 0;
            char a = i < actual.length() ? actual.charAt(i) : 0;
            diff |= e ^ a;
        }
        return diff == 0;
    }
}
