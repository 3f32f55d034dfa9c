/*
 * Tracks who is viewing one module item. It holds a map from user id to the list of WebSocket
 * session ids that user has open on it. Adding the first session for a user, or removing a user's
 * last session, triggers NotificationUtil.updateActiveChannels(), so the active-channel state
 * follows membership. Read methods expose the user ids, the sessions of a user and a name list of
 * the other viewers.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channel implements Serializable
{
    private String             channelId;
    //map of user id to its session ids
    private Map<String, ArrayList> pageListeners;

    private static Logger      logger = Logger.getLogger(Channel.class.getName());

    public Channel(String module, String id)
    {
        // Module "request" and id "42" give the channel id "request##42".
        this.channelId = module + "##" + id;
        pageListeners = new HashMap<String, ArrayList>();
    }

    /**
     * A session id already in the user's list is ignored, so the active-channel update fires only
     * when a new session is added.
     */
    public void addListener(String userid, String sessionId)
    {
        ArrayList sessionsList = pageListeners.get(userid);
        if(sessionsList == null) {
            sessionsList = new ArrayList();
        }
        if(!sessionsList.contains(sessionId)) {
            sessionsList.add(sessionId);
            pageListeners.put(userid, sessionsList);
            NotificationUtil.getInstance().updateActiveChannels();
        }
    }
    
    /**
     * Returns how many sessions the user still has here. At zero the user entry is dropped and
     * active channels are updated. The user is expected to already be listening on this channel.
     */
    public int removeListener(String userid, String sessionId){
        ArrayList sessionsList = pageListeners.get(userid);
        sessionsList.remove(sessionId);
        int size = sessionsList.size();
        if(size == 0) {
            pageListeners.remove(userid);
            NotificationUtil.getInstance().updateActiveChannels();
        }
        return size;
        
    }

    /**
     * Drops every session of the user at once and always triggers the active-channel update, even
     * if the user was not listed.
     */
    public void removeListener(String userid)
    {
        pageListeners.remove(userid);
        NotificationUtil.getInstance().updateActiveChannels();

    }

    /**
     * Lists every viewer except userId as id and name, looking up each name by parsing the id as a
     * long. If any step throws, the array built so far is returned.
     */
    public JSONArray getUsersArray(String userId)
    {
        JSONArray usersJson = new JSONArray();
        try
        {
        	ServiceDeskUtil util = ServiceDeskUtil.getInstance();
            Object[] usersString = pageListeners.keySet().toArray();
            for (Object userString : usersString)
            {
                    String techId = (String) userString;
                    if(!techId.equals(userId)){
                    	usersJson = usersJson.put((new JSONObject()).put("id", techId).put("name", util.getUserName(Long.parseLong(techId))));
                    }
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        return usersJson;
    }

    /**
     * The returned map is new, but its values are the same session lists held by this channel.
     */
    public HashMap getPageUsersMap()
    {
        HashMap usersMap = new HashMap();
        try
        {
            Object[] usersString = pageListeners.keySet().toArray();
            for (Object userString : usersString) {
                String user = (String)userString;
                usersMap.put(user,pageListeners.get(user));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return usersMap;
    }

    public Object[] getUsers(){
        return pageListeners.keySet().toArray();
    }
            
    /**
     * Returns the live session list of the user, or null when the user is not on this channel.
     */
    public ArrayList getUsersList(String userid){
        return pageListeners.get(userid);
    }

    public int getChannelUsersCount()
    {
        return pageListeners.size();
    }

}
