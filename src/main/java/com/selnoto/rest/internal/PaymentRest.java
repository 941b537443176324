/*
 * Defines a payment payload of card data, source card data, a string config map, a list of refs
 * and a signature, converted to and from a map. On read, nested objects are built through
 * factory.create; on write, they are emitted through their own write with the same deep flag. The
 * two collections are copied in both directions, so the payload and the map never share them.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.Signature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentRest {
    public static class Data extends MappableAdapter {
        protected PaymentCardData cardData;
        protected PaymentCardData cardDataFrom;
        protected Map<String, String> config;        
        protected ArrayList<String> refs;
        protected Signature signature;

        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);            
            // An absent nested object is skipped, leaving the current field value, which is null
            // on a fresh instance.
            if(data.get("signature") != null) {
                setSignature(factory.create(Signature.class, (Map)data.get("signature")));
            }        
            // Unlike the nested objects, config and refs are never left null after read: a missing
            // key yields an empty collection.
            if(data.get("config") != null) {
                setConfig(new HashMap<String, String>((Map)data.get("config")));
            } else {
                setConfig(new HashMap());
            }
            if(data.get("cardData") != null) {
                setCardData(factory.create(PaymentCardData.class, (Map)data.get("cardData")));
            }        
            if(data.get("cardDataFrom") != null) {
                setCardDataFrom(factory.create(PaymentCardData.class, (Map)data.get("cardDataFrom")));
            }        
            if(data.get("refs") != null) {
                // The stored value must be an ArrayList of strings for this cast; its contents are
                // copied into a new list.
                setRefs(new ArrayList<String>((ArrayList<String>)data.get("refs")));
            } else {
                setRefs(new ArrayList<String>());
            }                    
        }

        @Override
        public Map write(MappingFactory factory, boolean deep) {
            Map data = super.write(factory, deep);
            if(signature != null) {
                data.put("signature", signature.write(factory, deep));
            }
            // Null or empty collections are left out of the map, and read turns them back into
            // empty ones, so an empty config survives a round trip.
            if(config != null && !config.isEmpty()) {
                data.put("config", new HashMap(config));
            }
            if(cardData != null) {
                data.put("cardData", cardData.write(factory, deep));
            }
            if(cardDataFrom != null) {
                data.put("cardDataFrom", cardDataFrom.write(factory, deep));
            }
            if(refs != null && !refs.isEmpty()) {
                data.put("refs", new ArrayList(refs));
            }
            return data;
        }

        public Signature getSignature() {
            return signature;
        }

        public void setSignature(Signature signature) {
            this.signature = signature;
        }

        public Map<String, String> getConfig() {
            return config;
        }

        public void setConfig(Map<String, String> config) {
            this.config = config;
        }

        public PaymentCardData getCardData() {
            return cardData;
        }

        public void setCardData(PaymentCardData cardData) {
            this.cardData = cardData;
        }

        public PaymentCardData getCardDataFrom() {
            return cardDataFrom;
        }

        public void setCardDataFrom(PaymentCardData cardDataFrom) {
            this.cardDataFrom = cardDataFrom;
        }

        public ArrayList<String> getRefs() {
            return refs;
        }

        public void setRefs(ArrayList<String> refs) {
            this.refs = refs;
        }        
    }
}
