/*
 * Pulls a product id, a price and a weight out of a fixed-layout bar code by matching it against a
 * format string of the same length, in which runs of N, $ and # mark where each field sits. All
 * parsing happens once, in the two-argument constructor. read and write copy the parsed fields to
 * and from a map through a MappingFactory.
 */
package com.selnoto.device;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**

The following characters are recognized:
        # - Weight
        $ - Price
        N - Product ID
        X - Check digit - not used
        
The number of # or $ define the length of the field. The first #
sequence found defines the weight field, etc.
   
 */
public class BarCodeFormatter extends MappableAdapter {
    protected String format = null;              //bar code format, i.e. N$$$$N#####10XX
    protected String barCode = null;             //full bar code, i.e. 2000988002620+01600000291025
    protected Long price = null;                 //price extracted from bar code
    protected Long weight = null;                //weight extracted from bar code
    protected String productId = null;           //product Id extracted from bar code
    protected String prefix = null;              //format prefix, i.e. 2 N#####10XX
    
    public BarCodeFormatter() {
    }
    
    public BarCodeFormatter(String barCode) {
        this.barCode = barCode;
    }
    
    public BarCodeFormatter(String barCode, String format) {
        this.barCode = barCode;
        this.format = format;
        // Parsing runs only when both strings are present and the same length. Otherwise price,
        // weight, productId and prefix stay null.
        if (barCode != null && format != null && barCode.length() == format.length()) {
            int s0 = format.indexOf('N');
            // getEnd gives the index just past the first run. For the format N$$$$N#####10XX this
            // gives N at 0..1, $ at 1..5 and # at 6..11, so only the first N run is used as the
            // product id.
            int e0 = s0 == -1 ? -1 : getEnd(format, s0, 'N');
            
            int s1 = format.indexOf('$');
            int e1 = s1 == -1 ? -1 : getEnd(format, s1, '$');

            int s2 = format.indexOf('#');
            int e2 = s2 == -1 ? -1 : getEnd(format, s2, '#');

            // The prefix is the text before the earliest field, where the N run counts only if it
            // is found. If N is missing, s is -1 and no prefix is set. In the example above, s is
            // 0, so there is no prefix.
            int s = Math.min(s0, s1 == -1 ? s2 : s1);
            if (s > 0) {
                prefix = format.substring(0, s);
            }
            
            // When the bar code does not begin with the prefix, all three fields stay null.
            if (prefix == null || barCode.startsWith(prefix)) {
                if (s0 != -1 && e0 != -1) {
                    productId = barCode.substring(s0, e0);
                } 
                if (s1 != -1 && e1 != -1) {
                    // A non-digit inside a $ or # field makes Long.parseLong throw
                    // NumberFormatException out of the constructor.
                    price = Long.parseLong(barCode.substring(s1, e1));
                } 
                if (s2 != -1 && e2 != -1) {
                    weight = Long.parseLong(barCode.substring(s2, e2));
                }
            }
        }
    }
    
    /**
     * Scans forward from s while the character equals ch. It returns the first index that holds a
     * different character, or str.length() if the run reaches the end.
     */
    private int getEnd(String str, int s, char ch) {
        while (s < str.length()) {
            char c = str.charAt(s); 
            if (c == ch) {
                s++;
            } else {
                break;
            }
        }
        return s;
    }

    @Override
    public void read(MappingFactory mb, Map map) throws Exception {
        super.read(mb, map);
        this.format = mb.getString(map, "format");
        this.barCode = mb.getString(map, "barCode");
        this.price = mb.getLong(map, "price");
        this.weight = mb.getLong(map, "weight");
        this.productId = mb.getString(map, "productId");
        this.prefix = mb.getString(map, "prefix");
    }

    @Override
    public Map write(MappingFactory mb, boolean shallow) {
        Map map = super.write(mb, shallow);
        mb.put(map, "format", getFormat());
        mb.put(map, "barCode", getBarCode());
        mb.put(map, "price", getPrice());
        mb.put(map, "weight", getWeight());
        // Because getProductId falls back to barCode, a record with no parsed id writes the full
        // bar code under productId, and read then stores it as the id.
        mb.put(map, "productId", getProductId());
        mb.put(map, "prefix", prefix);
        return map;
    }

    public String getFormat() {
        return format;
    }

    public String getBarCode() {
        return barCode;
    }

    public Long getPrice() {
        return price;
    }

    public Long getWeight() {
        return weight;
    }

    public String getProductId() {
        return productId == null ? barCode : productId;
    }
}
