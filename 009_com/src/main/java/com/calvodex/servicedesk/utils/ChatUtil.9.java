package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

    private ServiceDeskUtil sdUtil = null;
    private TechnicianAvailabilityUtil techUtil = null;

    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

    private void updateChatNotificationCount(Long userId, Long chatId) throws Exception {
        try{
            HashMap chatNotifUserMap = (HashMap) CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
            if(chatNotifUserMap != null){
                JSONObject chatNotifJSON = (JSONObject) chatNotifUserMap.get(userId);
                if(chatNotifJSON != null && chatNotifJSON.has("count") && chatNotifJSON.has("chat_array")){
                    JSONArray chatArray = (JSONArray) chatNotifJSON.get("chat_array");
                    int len = chatArray.length();
                    for(int i=0;i<len;i++){
                        // Ids are matched by their decimal strings, so a Long 42 matches chatId 42
                        // whatever Long instance holds it.
                        Long arrayChatId = (Long) chatArray.get(i);
                        if(chatId.toString().equals(arrayChatId.toString())){
                            // The loop breaks right after this removal, so the shifted indices are
                            // never read. Only the first matching entry is removed, and the count
                            // drops only once.
                            chatArray.remove(i);

                            Integer chatCount  = (Integer) chatNotifJSON.get("count");
                            // The count never goes below zero, even if it is already out of step
                            // with the array.
                            if(chatCount > 0){
                                chatCount = chatCount -1;
                            }
                            chatNotifJSON.put("count",chatCount);
                            chatNotifJSON.put("chat_array",chatArray);

                            // The updated map is put back into the cache so that other readers see
                            // the removal.
                            chatNotifUserMap.put(userId, chatNotifJSON);
                            CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT",chatNotifUserMap, null);

                            // Database rows are deleted only when the chat was found in the cached
                            // entry. If there is no cache, no entry or no match, the rows are left
                            // alone.
                            deleteChatNotifRows(chatId,userId);
                            break;
                        }
                    }
                }
            }

        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception when updating user chat notification count"+userId,e);
        }
    }

    private void deleteChatNotifRows(Long chatId,Long toUserId) throws Exception{
        try{
            Criteria del_crit = new Criteria(Column.getColumn("Chat_Notifications", "CHATID"),chatId,0);
            // Both conditions are ANDed, so only this user's rows for this chat are deleted.
            del_crit = del_crit.and(new Criteria(Column.getColumn("Chat_Notifications", "TO_USER"),toUserId,0));

            DataAccess.delete(del_crit);
        }catch(Exception e){
            // The failure is logged and not rethrown, so callers carry on.
            logger.log(Level.SEVERE, "Exception while deleting chatNotifications Rows");
        }
    }

    private void addTechChatsIntoSession(SDPAPIForm apiForm,Long chatId) throws Exception{
        HttpSession session = apiForm.getHttpWrapper().getSession();
        ArrayList techList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
        if(techList == null){
            techList = new ArrayList();
            techList.add(chatId);
        }
        else{
            // Each chat id is kept in the session list at most once.
            if(!techList.contains(chatId)){
                techList.add(chatId);
            }
        }
        // The attribute is always set, so a newly created list is stored in the session.
        session.setAttribute("USER_TECH_CHATS", techList);
    }

    /***
     *
     * Consider tech chat operations only for all the chat related actions and not for chat configurations
     */
    public boolean isChatOperationEnabled(Long userId,String userType,String action) throws Exception{
        // Technicians can send messages and remove chats without the isChatEnabled check. All
        // other actions and user types go through it.
        if("Technician".equals(userType) && ("new_message".equals(action) || "remove_chat".equals(action))){
            return true;
        }
        else{
            return isChatEnabled(userId,userType);
        }
    }

    /**
     * Entries are String ids. A new list is returned and the input is left unchanged. If an error
     * occurs, the technicians collected so far are returned.
     */
    private ArrayList filterOfflineTechs(ArrayList techList) throws Exception{
        ArrayList newTechList = new ArrayList();
        try{
            int len = techList.size();
            for(int j = 0;j < len;j++){
                String techId = (String) techList.get(j);
                if(techUtil.isTechnicianOnline(new Long(techId),"Technician")){
                    newTechList.add(techId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return newTechList;
    }

    public JSONObject getChatRequestInfo(Long chatId,Long userId) throws Exception{
        JSONObject returnObj = new JSONObject();
        
        String chatStatus = getChatStatus(chatId);

        JSONObject chatObj = getChatInformation(0,0,chatId.toString(),"A",null,null);
        JSONArray messages = chatObj.getJSONArray("messages");

        // The first message's time is taken as the creation time. An empty message list throws
        // JSONException.
        Long created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");

        String chat_requesterId = getChatRequesterID(chatId);

        String woDesc = getWODescriptionContent(messages,true,userId);

        String userName = "";
        if(chat_requesterId != null){
            userName = sdUtil.getUserName(new Long(chat_requesterId));
        }

        // If there is no requester id, the name stays empty, giving "Chat #12 from ".
        String subject = "Chat #"+chatId+" from "+userName;

        returnObj.put("requester", userName);
        returnObj.put("requester_id", chat_requesterId);
        returnObj.put("subject", subject);
        returnObj.put("description", woDesc);
        returnObj.put("chat_type", chatStatus);
        
        if(created_time != null){
            returnObj.put("createddate", DateTime.longdateToString(created_time, "dd MMM yyyy, HH:mm:ss"));
        }
        return returnObj;
    }

    // Active chats read the time from the message transcript, closed chats from the stored chat information.
    public Long getChatCreatedTime(Long chatId) throws Exception{
        Long created_time = null;
        JSONArray messages = new JSONArray();
        String chatStatus = getChatStatus(chatId);
        // Any status other than Completed or Dropped counts as active. The transcript stores time
        // as a plain long, while stored chat information wraps it in an object under "value".
        if(!"Completed".equals(chatStatus) && !"Dropped".equals(chatStatus)){
           messages = getMesgTransJSON(chatId);
           created_time = messages.getJSONObject(0).getLong("time");
        }
        else{
            JSONObject chatObj = getChatInformation(0,0,chatId.toString(),"A",null,null);
            messages = chatObj.getJSONArray("messages");
            created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
        }
        return created_time;
    }

    private boolean isUserInExcludeGroupList(Long techId)throws Exception{
        // Returns true if the technician belongs to any excluded group.
        boolean value = false;
        ArrayList exclude_groupslist = getExcludeGroupsList();
        ArrayList techGroupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(techId);
        int group_len = exclude_groupslist.size();
        for(int i=0;i<group_len;i++){
            Long groupId =  (Long) exclude_groupslist.get(i);
            if(techGroupList.contains(groupId)){
                value = true;
                break;
            }
        }
        return value;
    }

    private ArrayList filterExcludeGroupTechs(ArrayList techList,Long groupId)throws Exception{
        try{
            ArrayList exclude_groupslist = getExcludeGroupsList();
            // Technicians are filtered only when the chat's own group is excluded. The given list
            // is changed in place and also returned.
            if(exclude_groupslist.contains(groupId)){
                int len = techList.size();
                // Walking backwards keeps the entries not yet visited at their indices while items
                // are removed. remove(techId) removes by value, not by index.
                for(int j = len - 1;j >= 0;j--){
                    String techId = (String) techList.get(j);
                    ArrayList techGroupList = sdUtil.getGroupsForTechnician(new Long(techId));
                    if(techGroupList.contains(groupId)){
                        techList.remove(techId);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return techList;
    }


    private void intimateRemoveChat(Long chatId,Long userId) throws Exception {
        try{
            Message remove_chat_mesg = new Message("", 5000L, userId.toString(), "chat", "my_chat_closed", chatId.toString());
            NotificationServlet.sendUserMessage(new String(userId.toString()), remove_chat_mesg);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A user counts as converted if they no longer have a login name, or if their type no longer
     * matches the chat side. For example, a requester in a tech chat or a technician in a
     * requester chat. If the lookup fails, the user counts as not converted and is kept.
     */
    private boolean isUserConverted(boolean is_tech_chat,Long userId) throws Exception{
        boolean isConverted = false;
        try{
            String loginName = (String) sdUtil.getLoginNameFor(userId);
            if(loginName == null){
                isConverted = true;
            }
            else{
                String user_type = sdUtil.getUserType(userId);
                if(is_tech_chat && "Requester".equals(user_type)){
                    isConverted = true;
                }else if(!is_tech_chat && "Technician".equals(user_type)){
                    isConverted = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isConverted;
    }

    private ArrayList filterConvertedUsers(boolean is_tech_chat,ArrayList usersList) throws Exception{
        try{
            int len = usersList.size();
            // This walks backwards because remove(i) removes by index and shifts the later entries
            // down.
            for(int i=len-1;i>=0;i--){
                String userId = (String) usersList.get(i);
                boolean is_user_converted = isUserConverted(is_tech_chat,new Long(userId));
                if(is_user_converted){
                    usersList.remove(i);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return usersList;
    }

    private ArrayList filterReqTechChatConvertedUsers(Long chatId, ArrayList usersList) throws Exception{
        try{
            String chat_requesterId = getChatRequesterID(chatId);
            if(chat_requesterId != null){
                // The chat requester is checked as a requester-side user, and the chat technician
                // below as a tech-side user.
                boolean chat_requester_converted = isUserConverted(false, new Long(chat_requesterId));
                if(chat_requester_converted){
                    usersList.remove(chat_requesterId);
                }
            }

            String chat_techId = getChatTechnicianID(chatId);
            if(chat_techId != null){
                boolean chat_tech_converted = isUserConverted(true, new Long(chat_techId));
                if(chat_tech_converted){
                    usersList.remove(chat_techId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return usersList;
    }

    private String getExternalChatSnippet() throws Exception{
        // The script tag loads initialize-external-sdpchat.js from this server's scheme and web
        // URL. It is deferred and inserted before the page's first script.
        String sdp_source = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/scripts/initialize-external-sdpchat.js";
        StringBuilder snippetBuilder = new StringBuilder();
        snippetBuilder.append("<script type='text/javascript'> \n var d=document;");
        snippetBuilder.append("s=d.createElement('script');" +"s.type='text/javascript';\n");
        snippetBuilder.append("s.defer=true;" +"s.src='"+sdp_source+"';\n");
        snippetBuilder.append("t=d.getElementsByTagName('script')[0];" +"t.parentNode.insertBefore(s,t);\n</script>");
        String snippet =  snippetBuilder.toString();
        return snippet;
    }

}
