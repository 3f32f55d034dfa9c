package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.Test;

/**
 * A bot user's chat on an integrated service (SDPBotUtil.getIntegrationChatID): the ongoing chat
 * the service's messages go into.
 */
class SDPBotUtilTest {

    @Test
    void aUserIsNotGivenAnotherUsersOngoingChatOnTheService() throws Exception {
        TestDatabase.open();
        String name = "Bot " + System.nanoTime();
        DataObject service = DataAccess.constructDataObject();
        Row serviceRow = new Row("Services");
        serviceRow.set("SERVICENAME", name);
        service.addRow(serviceRow);
        Long serviceID = (Long) DataAccess.add(service).getFirstRow("Services").get("SERVICEID");
        DataObject chat = DataAccess.constructDataObject();
        Row chatRow = new Row("Chat");
        chatRow.set("SERVICEID", serviceID);
        chatRow.set("STATUS", ChatUtil.getInstance().getChatStatusID("ongoing"));
        chatRow.set("SENDERID", 2L);
        chat.addRow(chatRow);
        DataAccess.add(chat);
        try {
            assertNull(SDPBotUtil.getInstance().getIntegrationChatID(3L, name));
        } finally {
            SDPBotUtil.getInstance().removeBotChat(3L, name);
            DataAccess.delete("Chat", new Criteria(Column.getColumn("Chat", "SERVICEID"), serviceID, QueryConstants.EQUAL));
            DataAccess.delete("Services", new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL));
        }
    }

    @Test
    void eachUserIsGivenHisOwnOngoingChatAfterAnotherUsersLookup() throws Exception {
        TestDatabase.open();
        String name = "Bot " + System.nanoTime();
        DataObject service = DataAccess.constructDataObject();
        Row serviceRow = new Row("Services");
        serviceRow.set("SERVICENAME", name);
        service.addRow(serviceRow);
        Long serviceID = (Long) DataAccess.add(service).getFirstRow("Services").get("SERVICEID");
        DataObject chats = DataAccess.constructDataObject();
        for (long sender = 2L; sender <= 3L; sender++) {
            Row chatRow = new Row("Chat");
            chatRow.set("SERVICEID", serviceID);
            chatRow.set("STATUS", ChatUtil.getInstance().getChatStatusID("ongoing"));
            chatRow.set("SENDERID", sender);
            chats.addRow(chatRow);
        }
        DataAccess.add(chats);
        try {
            Long chatOfThree = (Long) DataAccess.get("Chat", new Criteria(Column.getColumn("Chat", "SERVICEID"), serviceID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Chat", "SENDERID"), 3L, QueryConstants.EQUAL))).getFirstRow("Chat").get("ID");
            SDPBotUtil.getInstance().getIntegrationChatID(2L, name);
            assertEquals(chatOfThree, SDPBotUtil.getInstance().getIntegrationChatID(3L, name));
        } finally {
            SDPBotUtil.getInstance().removeBotChat(2L, name);
            SDPBotUtil.getInstance().removeBotChat(3L, name);
            DataAccess.delete("Chat", new Criteria(Column.getColumn("Chat", "SERVICEID"), serviceID, QueryConstants.EQUAL));
            DataAccess.delete("Services", new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL));
        }
    }
}
