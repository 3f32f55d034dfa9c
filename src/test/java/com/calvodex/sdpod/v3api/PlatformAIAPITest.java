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
 * case with no vendor is refused, one with its vendor configured is asked of the vendor; a vendor is read with its
 * key masked and its privacy notice, and a vendor hidden by the LLM integrations' setting is not found.
 */
class PlatformAIAPITest extends APIServletTestBase {

    private static Long chatGPT() throws Exception {
        return (Long) DataAccess.get("PlatformAI_Vendor", new Criteria(Column.getColumn("PlatformAI_Vendor", "NAME"), "Chat GPT", QueryConstants.EQUAL))
                .getFirstValue("PlatformAI_Vendor", "ID");
    }

    @AfterEach
    void cleanUp() throws Exception {
        Object model = DataAccess.get("PlatformAI_Models", MODEL).getFirstValue("PlatformAI_Models", "ID");
        if (model != null) {
            DataAccess.delete("PlatformAI_Model_Usecase_Mapping", new Criteria(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "MODEL_ID"), model, QueryConstants.EQUAL));
        }
        DataAccess.delete("PlatformAI_Usecases", new Criteria(Column.getColumn("PlatformAI_Usecases", "INTERNAL_NAME"), "ask_ai", QueryConstants.EQUAL));
        DataAccess.delete("PlatformAI_Models", MODEL);
        DataAccess.delete("PlatformAI_Configuration", new Criteria(Column.getColumn("PlatformAI_Configuration", "API_KEY"), "sk-test-123456", QueryConstants.EQUAL));
        DataAccess.delete("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Hide_LLM_Integrations", QueryConstants.EQUAL));
    }

    private static final Criteria MODEL = new Criteria(Column.getColumn("PlatformAI_Models", "MODEL_NAME"), "test-model", QueryConstants.EQUAL);

    /**
     * A use case with its vendor configured is asked of the vendor's service (the AI client's stand-in, which no
     * service answers): the vendor's error comes back as the call's failure.
     */
    @Test
    void aConfiguredUseCaseAsksItsVendor() throws Exception {
        Long vendor = chatGPT();
        DataObject rows = DataAccess.constructDataObject();
        Row configuration = new Row("PlatformAI_Configuration");
        configuration.set("VENDOR_ID", vendor);
        configuration.set("API_KEY", "sk-test-123456");
        configuration.set("ORGANIZATION_ID", "org-1");
        rows.addRow(configuration);
        Row model = new Row("PlatformAI_Models");
        model.set("VENDOR_ID", vendor);
        model.set("MODEL_NAME", "test-model");
        model.set("API_NAME", "test-model");
        rows.addRow(model);
        Row useCase = new Row("PlatformAI_Usecases");
        useCase.set("INTERNAL_NAME", "ask_ai");
        useCase.set("DISPLAY_NAME", "zia.bot.platformai.usecase1");
        useCase.set("SCOPE", "All");
        useCase.set("IS_ENABLED", true);
        useCase.set("VENDOR_ID", vendor);
        rows.addRow(useCase);
        DataAccess.add(rows);
        DataObject mapping = DataAccess.constructDataObject();
        Row map = new Row("PlatformAI_Model_Usecase_Mapping");
        map.set("MODEL_ID", model.get("ID"));
        map.set("USECASE_ID", useCase.get("ID"));
        mapping.addRow(map);
        DataAccess.add(mapping);

        Response asked = call("POST", "/platform_ai/_ask_ai", new JSONObject().put("platform_ai", new JSONObject().put("query", "How do I reset my password?")).toString());
        assertEquals(4004, firstMessage(asked).getInt("status_code"), asked.body);
        assertEquals("The openai service is not reachable", firstMessage(asked).getString("message"), asked.body);
    }

    /**
     * A vendor's key, sent encrypted as the web client sends it, is checked with the vendor's service before it is
     * kept: the service that does not answer refuses it (4001 on api_key), and no configuration is stored.
     */
    @Test
    void aVendorsKeyIsCheckedWithItsServiceBeforeItIsKept() throws Exception {
        Long vendor = chatGPT();
        String key = com.calvodex.servicedesk.authentication.util.RSAUtil.encrypt("sk-test-123456");
        Response configured = call("PUT", "/platform_ai_vendors/" + vendor, new JSONObject().put("platform_ai_vendor", new JSONObject()
                .put("platform_ai_configuration", new JSONObject().put("api_key", key).put("organization_id", "org-1"))).toString());
        assertEquals(4001, firstMessage(configured).getInt("status_code"), configured.body);
        assertEquals("api_key", firstMessage(configured).getString("field"), configured.body);
        assertEquals(null, DataAccess.get("PlatformAI_Configuration", new Criteria(Column.getColumn("PlatformAI_Configuration", "VENDOR_ID"), vendor, QueryConstants.EQUAL))
                .getFirstValue("PlatformAI_Configuration", "ID"));
    }

    /**
     * A vendor with no stored configuration, sent an organization without a key, is refused on the configuration.
     */
    @Test
    void aNewConfigurationWithoutItsKeyIsRefused() throws Exception {
        Long vendor = chatGPT();
        Response configured = call("PUT", "/platform_ai_vendors/" + vendor, new JSONObject().put("platform_ai_vendor", new JSONObject()
                .put("platform_ai_configuration", new JSONObject().put("organization_id", "org-1"))).toString());
        assertEquals(4001, firstMessage(configured).getInt("status_code"), configured.body);
        assertEquals("platform_ai_configuration", firstMessage(configured).getString("field"), configured.body);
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
