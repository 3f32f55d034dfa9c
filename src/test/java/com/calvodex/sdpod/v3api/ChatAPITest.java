package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A chat through ChatHandler, ChatListener and ChatTransformer: a technician starts the chat of a request (its
 * requester joins it; started again it is the same chat), a message is added and listed (ChatMessageTransformer, with
 * its mentions), and a member added to a technicians' chat (ChatUserListener) makes it a group chat and is recorded as
 * an action of the chat.
 */
class ChatAPITest extends APIServletTestBase {

    private static long requester;
    private static long member;
    private static long request;
    private static boolean settingAdded;
    private static final List<Long> chats = new ArrayList<>();

    private static long insert(Statement s, String sql) throws Exception {
        try (ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @BeforeAll
    static void request() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            requester = insert(s, "INSERT INTO AaaUser (FIRST_NAME) VALUES ('Chat requester') RETURNING USER_ID");
            member = insert(s, "INSERT INTO AaaUser (FIRST_NAME) VALUES ('Chat technician') RETURNING USER_ID");
            s.executeUpdate("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (" + member + ", 'chattech', '-')");
            s.executeUpdate("INSERT INTO HelpDeskCrew (TECHNICIANID) VALUES (" + member + ")");
            request = insert(s, "INSERT INTO WorkOrder (TITLE, REQUESTERID, CREATEDTIME, TEMPLATEID, IS_CATALOG_TEMPLATE) SELECT 'Chat', "
                    + requester + ", 0, TEMPLATEID, false FROM RequestTemplate_List WHERE TEMPLATENAME = 'Default Request' RETURNING WORKORDERID");
            settingAdded = s.executeUpdate("INSERT INTO Chat_Settings (PARAMETER, VALUE) SELECT 'IS_CHAT_ENABLED', 'true'"
                    + " WHERE NOT EXISTS (SELECT 1 FROM Chat_Settings WHERE PARAMETER = 'IS_CHAT_ENABLED')") == 1;
        }
        CacheManager.getCacheRepository().removeCachedData(Arrays.asList("Chat_Settings"));
    }

    @AfterAll
    static void remove() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            String ids = chats.toString().replace('[', '(').replace(']', ')');
            if (!chats.isEmpty()) {
                s.executeUpdate("DELETE FROM Chat_Info WHERE CHATID IN " + ids);
                s.executeUpdate("DELETE FROM ChatUsers WHERE CHATID IN " + ids);
                s.executeUpdate("DELETE FROM Chat WHERE ID IN " + ids);
            }
            s.executeUpdate("DELETE FROM WorkOrder WHERE WORKORDERID = " + request);
            s.executeUpdate("DELETE FROM HelpDeskCrew WHERE TECHNICIANID = " + member);
            s.executeUpdate("DELETE FROM AaaLogin WHERE USER_ID = " + member);
            s.executeUpdate("DELETE FROM AaaUser WHERE USER_ID IN (" + requester + ", " + member + ")");
            if (settingAdded) {
                s.executeUpdate("DELETE FROM Chat_Settings WHERE PARAMETER = 'IS_CHAT_ENABLED'");
            }
        }
        CacheManager.getCacheRepository().removeCachedData(Arrays.asList("Chat_Settings"));
    }

    private static boolean hasMember(JSONArray members, long user) {
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getJSONObject("member").getLong("id") == user) {
                return true;
            }
        }
        return false;
    }

    @Test
    void aRequestsChatTakesItsRequesterAndItsMessages() throws Exception {
        String start = "{\"chat\":{\"entity\":7,\"entity_id\":" + request + ",\"request_chat_association\":{\"request\":{\"id\":" + request + "}}}}";
        Response started = call("POST", "/chats", start);
        assertEquals(201, started.code, started.body);
        long chatId = started.json().getJSONObject("chat").getLong("id");
        chats.add(chatId);
        Response read = call("GET", "/chats/" + chatId, null);
        assertEquals(200, read.code, read.body);
        JSONArray members = read.json().getJSONObject("chat").getJSONArray("members");
        assertTrue(hasMember(members, administrator) && hasMember(members, requester), read.body);

        // The request's chat is open, so starting it again gives the same chat.
        Response again = call("POST", "/chats", start);
        assertEquals(chatId, again.json().getJSONObject("chat").getLong("id"), again.body);

        Response added = call("POST", "/chats/" + chatId + "/messages", "{\"chat_info\":{\"text\":\"Is it fixed, @[user:" + requester + "]?\"}}");
        assertEquals(201, added.code, added.body);
        JSONArray mentions = added.json().getJSONObject("chat_info").getJSONArray("mentions");
        assertEquals(requester, mentions.getJSONObject(0).getLong("id"), added.body);

        Response listed = call("GET", "/chats/" + chatId + "/messages", null);
        assertEquals(200, listed.code, listed.body);
        assertTrue(listed.body.contains("Is it fixed"), listed.body);
    }

    @Test
    void aMemberAddedToATechniciansChatMakesItAGroupChatAndIsRecorded() throws Exception {
        Response started = call("POST", "/chats", "{\"chat\":{\"entity\":1,\"title\":\"Chat technicians\"}}");
        assertEquals(201, started.code, started.body);
        long chatId = started.json().getJSONObject("chat").getLong("id");
        chats.add(chatId);

        Response joined = call("POST", "/chats/" + chatId + "/chat_users", "{\"chat_user\":{\"member\":{\"id\":\"" + member + "\"}}}");
        assertEquals(201, joined.code, joined.body);

        JSONObject chat = call("GET", "/chats/" + chatId, null).json().getJSONObject("chat");
        assertEquals(5, chat.getInt("entity"), chat.toString());
        assertTrue(hasMember(chat.getJSONArray("members"), member), chat.toString());
        Response listed = call("GET", "/chats/" + chatId + "/messages", null);
        JSONObject action = listed.json().getJSONArray("messages").getJSONObject(0);
        assertEquals("action", action.getString("type"), listed.body);
        assertEquals("Added by", action.getString("text"), listed.body);
    }
}
