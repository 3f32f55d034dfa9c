package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The service catalog's layout, /api/v3/template_layout_settings (TemplateLayoutSettingsHandler):
 * one of its three views kept, any other refused.
 */
class TemplateLayoutSettingsAPITest extends APIServletTestBase {

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TemplateLayoutSettings", QueryConstants.EQUAL));
    }

    @Test
    void keepsACatalogViewAndRefusesAnUnknownOne() throws Exception {
        Response saved = call("PUT", "/template_layout_settings", "{\"template_layout_setting\":{\"view_type\":\"PanelView\"}}");
        assertEquals(200, saved.code, saved.body);
        assertEquals("PanelView", call("GET", "/template_layout_settings", null).json().getJSONObject("template_layout_setting").getString("view_type"));

        Response refused = call("PUT", "/template_layout_settings", "{\"template_layout_setting\":{\"view_type\":\"GridView\"}}");
        assertEquals(400, refused.code, refused.body);
        assertEquals(4001, firstMessage(refused).getInt("status_code"));
    }
}
