/*
 * Signals a denied permission and can carry a list of users. write sends those users as their ids
 * after the base fields, while read restores only the base fields.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.User;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionDenied extends MappableAdapter {
    protected List<User> promptAuthRequest;

    @Override
    public void read(MappingFactory factory, Map in) throws Exception {
        super.read(factory, in);
    }

    @Override
    public Map write(MappingFactory factory, boolean small) {
        Map out = super.write(factory, small);
        // With no list the key is left out. Otherwise ids are added in list order, so users with
        // ids 4 and 9 give [4, 9], and an empty list gives [].
        if (promptAuthRequest != null) {
            List<Long> list = new ArrayList<>();
            out.put("promptAuthRequest", list);
            for (User u : promptAuthRequest) {
                list.add(u.getId());
            }
        }
        return out;
    }

    public List<User> getPromptAuthRequest() {
        return promptAuthRequest;
    }

    public void setPromptAuthRequest(List<User> promptAuthRequest) {
        this.promptAuthRequest = promptAuthRequest;
    }
}
