package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The request modes through /api/v3/modes (ModeDefinition, ModeValidator over AdminEntityValidator):
 * a mode's internal name follows its name, except for the product's own modes, whose internal names
 * stay, and a mode whose internal name another holds is refused as not unique.
 */
class ModeAPITest extends APIServletTestBase {

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("ModeDefinition", new Criteria(Column.getColumn("ModeDefinition", "MODENAME"), "Mode test *", QueryConstants.LIKE));
        UpdateQuery chat = new UpdateQueryImpl("ModeDefinition");
        chat.setUpdateColumn("MODENAME", "Chat");
        chat.setCriteria(new Criteria(Column.getColumn("ModeDefinition", "INTERNALNAME"), "Chat", QueryConstants.EQUAL));
        DataAccess.update(chat);
        DataAccess.delete("ModeDefinition", new Criteria(Column.getColumn("ModeDefinition", "MODENAME"), "Chat", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ModeDefinition", "INTERNALNAME"), "Chat", QueryConstants.NOT_EQUAL)));
    }

    @Test
    void aModesInternalNameFollowsItsNameUnlessItIsTheProductsOwn() throws Exception {
        Response added = call("POST", "/modes", "{\"mode\":{\"name\":\"Mode test walk-in\"}}");
        assertEquals(201, added.code, added.body);
        JSONObject mode = added.json().getJSONObject("mode");
        assertEquals("Mode test walk-in", mode.getString("internal_name"));

        Response renamed = call("PUT", "/modes/" + mode.getString("id"), "{\"mode\":{\"name\":\"Mode test counter\"}}");
        assertEquals(200, renamed.code, renamed.body);
        assertEquals("Mode test counter", renamed.json().getJSONObject("mode").getString("internal_name"));

        Object chatId = DataAccess.get("ModeDefinition", new Criteria(Column.getColumn("ModeDefinition", "INTERNALNAME"), "Chat", QueryConstants.EQUAL))
                .getFirstValue("ModeDefinition", "MODEID");
        Response chat = call("PUT", "/modes/" + chatId, "{\"mode\":{\"name\":\"Mode test chat window\"}}");
        assertEquals(200, chat.code, chat.body);
        assertEquals("Chat", chat.json().getJSONObject("mode").getString("internal_name"));

        Response sameInternalName = call("POST", "/modes", "{\"mode\":{\"name\":\"Chat\"}}");
        assertEquals(400, sameInternalName.code, sameInternalName.body);
        JSONObject message = firstMessage(sameInternalName);
        assertEquals(4009, message.getInt("status_code"));
        assertEquals("internal_name", message.getString("field"), message.toString());
    }
}
