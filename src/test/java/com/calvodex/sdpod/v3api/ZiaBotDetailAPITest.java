package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A help desk's Zia bot through /api/v3/zia_bot_details: turned from Ask Zia back to the classic bot, its listener
 * (ZiaBotListener) reloads the bot, so that what the program reads of it (ZiaBotUtil) is the new type.
 */
class ZiaBotDetailAPITest extends APIServletTestBase {

    private Long helpdesk;

    private void setBotType(String type) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("ZiaBot_Details");
        uq.setCriteria(new Criteria(Column.getColumn("ZiaBot_Details", "HELPDESKID"), helpdesk, QueryConstants.EQUAL));
        uq.setUpdateColumn("BOT_TYPE", type);
        DataAccess.update(uq);
    }

    @AfterEach
    void cleanUp() throws Exception {
        setBotType("classic_bot");
        ZiaBotUtil.clearBotAndBotType();
    }

    @Test
    void askZiaTurnedBackToTheClassicBotIsReloaded() throws Exception {
        helpdesk = MDHSettings.getInstance().getDefaultHelpdeskId();
        setBotType("ask_zia");
        Long previous = MDHThreadLocal.getHelpdesk();
        MDHThreadLocal.setHelpdeskId(helpdesk);
        try {
            ZiaBotUtil.clearBotAndBotType();
            assertEquals("ask_zia", ZiaBotUtil.getBotType());
            Long bot = ZiaBotUtil.getBotId();

            Response updated = call("PUT", "/zia_bot_details/" + bot, new JSONObject().put("zia_bot_detail", new JSONObject().put("bot_type", "classic_bot")).toString());
            assertEquals(200, updated.code, updated.body);
            assertEquals("classic_bot", ZiaBotUtil.getBotType());
        } finally {
            MDHThreadLocal.setHelpdeskId(previous);
        }
    }

    @Test
    void askZiaUpdatedWithoutItsTypeStaysAskZia() throws Exception {
        helpdesk = MDHSettings.getInstance().getDefaultHelpdeskId();
        setBotType("ask_zia");
        Long previous = MDHThreadLocal.getHelpdesk();
        MDHThreadLocal.setHelpdeskId(helpdesk);
        try {
            ZiaBotUtil.clearBotAndBotType();
            Long bot = ZiaBotUtil.getBotId();

            Response updated = call("PUT", "/zia_bot_details/" + bot, new JSONObject().put("zia_bot_detail", new JSONObject().put("is_enabled", false)).toString());
            assertEquals(200, updated.code, updated.body);
            assertEquals("ask_zia", ZiaBotUtil.getBotType());
        } finally {
            MDHThreadLocal.setHelpdeskId(previous);
        }
    }
}
