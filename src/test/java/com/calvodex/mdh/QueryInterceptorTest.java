package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The help desks' scoping of the writes (QueryInterceptor, first in persistence-configurations.xml's chain): a user
 * added through /servlet/RequesterOperationServlet writes in the help desk he was added in, and is refused in another; a
 * request added through /api/v3/requests takes the signed-in help desk's HELPDESKID, and the help desk's list shows it.
 */
class QueryInterceptorTest {

    @Test
    void aUserAddedThroughTheProgramWritesInHisHelpDeskAndIsRefusedInAnother() throws Exception {
        TestDatabase.open();
        Webapp.Session browser = new Webapp.Session(null);
        browser.send("GET", "/Login.jsp", null);
        String answer = browser.send("GET", "/servlet/RequesterOperationServlet?username=administrator&password=administrator"
                + "&operation=AddRequester&name=Scoped+" + System.nanoTime(), null);
        Matcher matcher = Pattern.compile("<userid>(\\d+)</userid>").matcher(answer);
        assertTrue(matcher.find(), answer);
        Long userId = Long.valueOf(matcher.group(1));

        UpdateQueryImpl title = new UpdateQueryImpl("SDUser");
        title.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
        title.setUpdateColumn("JOBTITLE", "Clerk");
        DataObject helpdesk = DataAccess.constructDataObject();
        Row other = new Row("HelpDeskDetails");
        other.set("NAME", "Scoped " + userId);
        helpdesk.addRow(other);
        Object otherId = DataAccess.add(helpdesk).getFirstValue("HelpDeskDetails", "ID");
        try {
            MDHThreadLocal.setThreadLocal(MDHSettings.getInstance().getDefaultHelpdeskId(), userId); // as MDHFilter sets it
            assertEquals(1, DataAccess.update(title));
            MDHThreadLocal.setThreadLocal((Long) otherId, userId);
            assertEquals("UNAUTHORIZED_ACCESS", assertThrows(DataAccessException.class, () -> DataAccess.update(title)).getMessage());
        } finally {
            MDHThreadLocal.remove();
            DataAccess.delete(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), otherId, QueryConstants.EQUAL));
            MDHSettings.getInstance().reloadMultiPortalTablesForLB(); // one help desk again for the other tests
        }
    }

    @Test
    void aRequestAddedThroughV3TakesItsHelpDeskAndIsListed() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String subject = "Stamped " + System.nanoTime();
        String added = admin.send("POST", "/api/v3/requests", "sdpcsrfparam=t0k3n&input_data="
                + URLEncoder.encode("{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"name\":\"administrator\"}}}", StandardCharsets.UTF_8));
        assertTrue(added.startsWith("201 "), added);
        String id = new JSONObject(added.substring(4)).getJSONObject("request").getString("id");
        assertEquals(MDHSettings.getInstance().getDefaultHelpdeskId(), DataAccess.get("WorkOrder",
                new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(id), QueryConstants.EQUAL)).getFirstValue("WorkOrder", "HELPDESKID"));
        String listed = admin.send("GET", "/api/v3/requests?input_data=" + URLEncoder.encode("{\"list_info\":{\"search_fields\":{\"subject\":\"" + subject + "\"}}}",
                StandardCharsets.UTF_8), null);
        assertTrue(listed.contains(subject), listed);
    }
}
