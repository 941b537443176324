/*
 * Holds up to three magnetic-stripe tracks as Base64 strings and copies them to and from a map. A
 * MagneticReader source is only encoded. A MagneticCard source is encrypted with Security.encrypt
 * before encoding when an RSA key is given. A track that is null in the source stays null here.
 */
package com.selnoto.device;

import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.net.Security;

import java.util.Map;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public class CardData extends MappableAdapter {
    protected String track1; //encrypted/base 64
    protected String track2; //encrypted/base 64
    protected String track3; //encrypted/base 64

    public CardData() {  
    }
   
    /**
     * Passes a null key, so the card's tracks are Base64-encoded without encryption.
     */
    public CardData(MagneticCard card) throws Exception {
        this(null, card);
    }
    
    public CardData(MagneticReader reader) throws Exception {
        if (reader.getTrack1() != null) {
            // getBytes uses the platform default charset, so the encoded bytes depend on it.
            setTrack1(Base64.encode(reader.getTrack1().getBytes()));
        }
        if (reader.getTrack2() != null) {
            setTrack2(Base64.encode(reader.getTrack2().getBytes()));
        }
        if (reader.getTrack3() != null) {
            setTrack3(Base64.encode(reader.getTrack3().getBytes()));
        }
    }
    
    /**
     * With a non-null key, each track's bytes are encrypted before encoding. Any exception from
     * encryption propagates out of the constructor.
     */
    public CardData(RSAKeyParameters key, MagneticCard card) throws Exception {
        if (card.getTrackOneData() != null) {
            byte[] bytes1 = card.getTrackOneData().getBytes();
            setTrack1(Base64.encode(key == null ? bytes1 : Security.encrypt(key, bytes1)));
        }
        if (card.getTrackTwoData() != null) {
            byte[] bytes2 = card.getTrackTwoData().getBytes();
            setTrack2(Base64.encode(key == null ? bytes2 : Security.encrypt(key, bytes2)));
        }
        if (card.getTrackThreeData() != null) {
            setTrack3(Base64.encode(key == null ? card.getTrackThreeData().getBytes() : Security.encrypt(key, card.getTrackThreeData().getBytes())));
        }
    }

    @Override
    public void read(MappingFactory mb, Map map) throws Exception {
        super.read(mb, map);
        // Map values are stored as they are, already encoded, with no decoding or decryption.
        setTrack1(mb.getString(map, "track1"));
        setTrack2(mb.getString(map, "track2"));
        setTrack3(mb.getString(map, "track3"));
    }

    @Override
    public Map write(MappingFactory mb, boolean shallow) {
        Map map = super.write(mb, shallow);
        mb.put(map, "track1", getTrack1());
        mb.put(map, "track2", getTrack2());
        mb.put(map, "track3", getTrack3());
        return map;
    }
    
    public String getTrack1() {
        return track1;
    }

    /**
     * Because this setter is final, a subclass cannot change what the constructors do when they
     * call it.
     */
    public final void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public final void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public final void setTrack3(String track3) {
        this.track3 = track3;
    }
}
