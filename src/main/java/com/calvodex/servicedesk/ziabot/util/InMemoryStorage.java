package com.calvodex.servicedesk.ziabot.util;

import com.zlabs.ziabb.BotMemory;

import java.util.HashMap;
import java.util.Map;

/**
 * The implementation for BotMemory that stores the data only in memory
 */
public class InMemoryStorage implements BotMemory {

    /**
     * Keyed by user id; each value is that user's variable-to-value map.
     */
    private Map<String, Map<String, String>> userdata;
    
    public InMemoryStorage()
    {
        userdata = new HashMap<>();
    }
    
    @Override
    public Map<String, String> load(String userid) {
        return userdata.get(userid);
    }

    @Override
    public String load(String userid, String variable) {
        // Returns null for a user with nothing saved.
        Map<String, String> mapdata = userdata.get(userid);
        return mapdata == null ? null : mapdata.get(variable);
    }

    // save a map in one go
    public void save(String userid, Map<String, String> data)
    {
        // The caller's map itself is stored, so later edits to it show here, and the per-variable
        // save writes into it.
        userdata.put(userid, data); // this will insert userid to map if not exist and overwrite it if exist
    }
    
    @Override
    public void save(String userid, String variable, String data) {
        // For a new user this is a fresh map that only gets stored by the put below.
        Map<String, String> mapdata = userdata.getOrDefault(userid, new HashMap<>());

        mapdata.put(variable, data);

        userdata.put(userid, mapdata); // in case of new user
    }

    public void clear(String userid)
    {
        // Empties the user's variables but keeps the key; an unknown user is left alone.
        Map<String, String> mapdata = userdata.get(userid);
        if (mapdata != null) {
            mapdata.clear();
        }
    }
    
}
