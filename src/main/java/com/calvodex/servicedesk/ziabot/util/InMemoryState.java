/*
 * Keeps each user's current bot state as a string in a HashMap held by this object only; getState
 * answers "0" for a user who was never set or has been cleared.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.zlabs.ziabb.BotState;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * The implementation for BotState that stores the data only in memory
 */
public class InMemoryState implements BotState{

    private Map<String, String> state;
    
    public InMemoryState() {
        state = new HashMap<>();
    }
    
    @Override
    public String getState(String userid) {
        return state.getOrDefault(userid, "0");
    }

    @Override
    public void setState(String userid, String currentState) {
        state.put(userid, currentState);
    }

    public void clear(String userid)
    {
        // After removal the user reads as "0" again.
        state.remove(userid);
    }
    
}
