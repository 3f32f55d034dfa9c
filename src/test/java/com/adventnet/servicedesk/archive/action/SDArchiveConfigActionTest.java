package com.adventnet.servicedesk.archive.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.archive.util.SDArchiveConfigUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class SDArchiveConfigActionTest {

    @Test
    void theSettingsSavedFromThePageAreWhatTheArchiveReads() throws Exception {
        TestDatabase.open();
        Object closed = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Closed",
                QueryConstants.EQUAL)).getFirstValue("StatusDefinition", "STATUSID");
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        try {
            String shown = admin.send("POST", "/SDArchiveConfig.do", "sdpcsrfparam=t0k3n&save=Save&enableArchiveSchedule=on&archiveStatus="
                    + closed + "&archiveDuration=90&allowException=true&ruleString=WorkOrder.TITLE&conditionString=CONTAIN&value=Payroll");
            assertTrue(shown.startsWith("200 ") && shown.contains("Save success msg") && shown.contains("Payroll"), shown);

            Hashtable rule = SDArchiveConfigUtil.getInstance().getArchiveRuleCriteriaTable();
            Criteria statuses = (Criteria) rule.get(SDArchiveConfigUtil.statusParameter);
            assertEquals(Arrays.asList(closed), Arrays.asList((Object[]) statuses.getValue()));
            assertTrue(rule.containsKey(SDArchiveConfigUtil.durationParameter), rule.toString());
            String exceptions = RelationalAPI.getInstance().getSelectSQL(SDArchiveQueryUtil.getInstance().getExceptionRuleSelectQuery());
            assertTrue(exceptions.contains("TITLE") && exceptions.contains("payroll"), exceptions);
        } finally {
            admin.send("POST", "/SDArchiveConfig.do", "sdpcsrfparam=t0k3n&save=Save");
            DataAccess.delete(new Criteria(Column.getColumn("Archive_Exceptions", "VALUE"), "Payroll", QueryConstants.EQUAL));
        }
        assertEquals(null, SDArchiveConfigUtil.getInstance().getArchiveRuleCriteriaTable(), "a page saved empty leaves no rule");
    }
}
