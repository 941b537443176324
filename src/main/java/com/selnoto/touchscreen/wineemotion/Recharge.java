/*
 * Token request that also carries a recharge amount, read from and written to the "recharge" map
 * key after the token fields handled by the parent.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Recharge extends Token {
    /**
     * Amount as text; RestClient.recharge stores a long here, so 2500 becomes "2500".
     */
    protected String recharge;
    
    /**
     * @inheritDoc
     */
    @Override
    public void read(MappingFactory mf, Map m) throws Exception {
        super.read(mf, m);
        setRecharge(mf.getString(m, "recharge"));
    }
   
    /**
     * @inheritDoc
     */
    @Override
    public Map write(MappingFactory mf, boolean ref) {
        Map m = super.write(mf, ref);
        mf.put(m, "recharge", getRecharge());
        return m;
    }

    /**
     * @return the recharge
     */
    public String getRecharge() {
        return recharge;
    }

    /**
     * @param recharge the recharge to set
     */
    public void setRecharge(String recharge) {
        this.recharge = recharge;
    }
}
