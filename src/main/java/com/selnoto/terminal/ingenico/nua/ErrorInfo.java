/*
 * Carries a code and a text string and maps them to and from a Map under the keys code and text.
 * Resource builds one from its error_info entry.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class ErrorInfo extends MappableAdapter {
    
    protected String code;
    protected String text;

    public void read(MappingFactory mf, Map data) throws Exception {
        setCode(mf.getString(data, "code"));
        setText(mf.getString(data, "text"));
    }

    /**
     * Uses the same keys as read, so a written map read back gives the same two values; the
     * shallow flag is not used here.
     */
    public Map write(MappingFactory mf, boolean shallow) {
        Map m = new HashMap();
        mf.put(m, "code", getCode());
        mf.put(m, "text", getText());
        return m;
    }
    
    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }


}
