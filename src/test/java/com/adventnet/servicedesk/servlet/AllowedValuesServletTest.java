package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.testutil.Webapp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /servlet/AllowedValuesServlet (web.xml): the values that a request template's fields may take. */
class AllowedValuesServletTest {

    @Test
    void theDefaultTemplatesPrioritiesAreAllowed() throws Exception {
        TestDatabase.open();
        Object template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", QueryConstants.EQUAL))
                .getFirstValue("RequestTemplate_List", "TEMPLATEID");
        String page = Webapp.get("/servlet/AllowedValuesServlet?template_id=" + template);
        assertTrue(page.startsWith("200 "), page);
        JSONArray priorities = new JSONObject(page.substring(4)).getJSONObject("allowed_values").getJSONArray("priority");
        int high = 0;
        for (int i = 0; i < priorities.length(); i++) {
            high += "High".equals(priorities.getJSONObject(i).getString("name")) ? 1 : 0;
        }
        assertEquals(1, high, page);
    }
}
