package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A chat's members through ChatUserHandler and ChatUserValidator: a participant of an ongoing technician chat
 * adds another technician, who is then listed as an active member; a completed chat takes no one.
 */
class ChatUserAPITest extends APIServletTestBase {

    private static long technician;
    private static long ongoing;
    private static long completed;
    private static boolean settingAdded;

    private static long insert(Statement s, String sql) throws Exception {
        try (ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static long chat(Statement s, String state) throws Exception {
        long chat = insert(s, "INSERT INTO Chat (TITLE, CHAT_ENTITY, STATUS, START) SELECT 'Chat i14b', 1, ID, 0 FROM ChatStates"
                + " WHERE STATUS = '" + state + "' RETURNING ID");
        s.executeUpdate("INSERT INTO ChatUsers (CHATID, USERID, STATUS, TIME) VALUES (" + chat + ", " + administrator + ", 'active', 0)");
        // The chat is opened as the chat API opens it before its members are changed.
        ChatUtil.getInstance().isChatExists(chat);
        return chat;
    }

    @BeforeAll
    static void chats() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            technician = insert(s, "INSERT INTO AaaUser (FIRST_NAME) VALUES ('Chat member i14b') RETURNING USER_ID");
            s.executeUpdate("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (" + technician + ", 'chatmember-i14b', '-')");
            s.executeUpdate("INSERT INTO HelpDeskCrew (TECHNICIANID) VALUES (" + technician + ")");
            settingAdded = s.executeUpdate("INSERT INTO Chat_Settings (PARAMETER, VALUE) SELECT 'IS_CHAT_ENABLED', 'true'"
                    + " WHERE NOT EXISTS (SELECT 1 FROM Chat_Settings WHERE PARAMETER = 'IS_CHAT_ENABLED')") == 1;
            CacheManager.getCacheRepository().removeCachedData(Arrays.asList("Chat_Settings"));
            ongoing = chat(s, "Running");
            completed = chat(s, "Completed");
        }
    }

    @AfterAll
    static void removeChats() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("DELETE FROM ChatUsers WHERE CHATID IN (" + ongoing + ", " + completed + ")");
            s.executeUpdate("DELETE FROM Chat WHERE ID IN (" + ongoing + ", " + completed + ")");
            s.executeUpdate("DELETE FROM HelpDeskCrew WHERE TECHNICIANID = " + technician);
            s.executeUpdate("DELETE FROM AaaLogin WHERE USER_ID = " + technician);
            s.executeUpdate("DELETE FROM AaaUser WHERE USER_ID = " + technician);
            if (settingAdded) {
                s.executeUpdate("DELETE FROM Chat_Settings WHERE PARAMETER = 'IS_CHAT_ENABLED'");
            }
        }
        CacheManager.getCacheRepository().removeCachedData(Arrays.asList("Chat_Settings"));
    }

    @Test
    void aParticipantAddsATechnicianToAnOngoingChatOnly() throws Exception {
        String member = "{\"chat_user\":{\"member\":{\"id\":\"" + technician + "\"}}}";
        Response added = call("POST", "/chats/" + ongoing + "/chat_users", member);
        assertEquals(201, added.code, added.body);
        assertEquals("active", added.json().getJSONObject("chat_user").getString("status"), added.body);

        Response listed = call("GET", "/chats/" + ongoing + "/chat_users", null);
        assertEquals(200, listed.code, listed.body);
        JSONArray users = listed.json().getJSONArray("chat_users");
        boolean found = false;
        for (int i = 0; i < users.length(); i++) {
            found |= users.getJSONObject(i).getJSONObject("member").get("id").toString().equals(Long.toString(technician));
        }
        assertTrue(found, listed.body);

        Response refused = call("POST", "/chats/" + completed + "/chat_users", member);
        assertEquals(400, refused.code, refused.body);
        assertEquals(4020, firstMessage(refused).getInt("status_code"), refused.body);
    }
}
