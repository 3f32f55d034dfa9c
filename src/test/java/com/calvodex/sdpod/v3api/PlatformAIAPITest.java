package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The AI vendors and the AI use cases through /api/v3 (PlatformAIHandler, its transformer, PlatformAIUtil): a use
 * case with no vendor is refused; a vendor is read with its key masked and its privacy notice, and a vendor hidden
 * by the LLM integrations' setting is not found.
 */
class PlatformAIAPITest extends APIServletTestBase {

    private static Long chatGPT() throws Exception {
        return (Long) DataAccess.get("PlatformAI_Vendor", new Criteria(Column.getColumn("PlatformAI_Vendor", "NAME"), "Chat GPT", QueryConstants.EQUAL))
                .getFirstValue("PlatformAI_Vendor", "ID");
    }

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("PlatformAI_Configuration", new Criteria(Column.getColumn("PlatformAI_Configuration", "API_KEY"), "sk-test-123456", QueryConstants.EQUAL));
        DataAccess.delete("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Hide_LLM_Integrations", QueryConstants.EQUAL));
    }

    @Test
    void aUseCaseWithNoVendorIsRefused() throws Exception {
        Response asked = call("POST", "/platform_ai/_summarization", new JSONObject().put("platform_ai", new JSONObject().put("query", "the printer is down")).toString());
        assertEquals(4020, firstMessage(asked).getInt("status_code"), asked.body);
    }

    @Test
    void aVendorIsReadWithItsKeyMaskedUnlessHidden() throws Exception {
        Long vendor = chatGPT();
        DataObject rows = DataAccess.constructDataObject();
        Row configuration = new Row("PlatformAI_Configuration");
        configuration.set("VENDOR_ID", vendor);
        configuration.set("API_KEY", "sk-test-123456");
        configuration.set("ORGANIZATION_ID", "org-1");
        rows.addRow(configuration);
        DataAccess.add(rows);

        Response read = call("GET", "/platform_ai_vendors/" + vendor, null);
        assertEquals(200, read.code, read.body);
        JSONObject got = read.json().getJSONObject("platform_ai_vendor");
        assertEquals("**********3456", got.getJSONObject("platform_ai_configuration").getString("api_key"));
        assertEquals("chatgpt", got.getJSONObject("vendor_privacy_notice").getString("vendor_prefix"));

        DataObject hide = DataAccess.constructDataObject();
        Row setting = new Row("GlobalConfig");
        setting.set("CATEGORY", "Integrations");
        setting.set("PARAMETER", "Hide_LLM_Integrations");
        setting.set("PARAMVALUE", "chatgpt");
        hide.addRow(setting);
        DataAccess.add(hide);
        Response hidden = call("GET", "/platform_ai_vendors/" + vendor, null);
        assertEquals(4007, firstMessage(hidden).getInt("status_code"), hidden.body);
    }
}
