package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.testutil.Webapp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The administrator, signed in through the web form, makes his own API key from his page (/APIKeyGenerate.do,
 * module generateAPIKeyFromPersonalize, which asks that he be the organisation's administrator); the key is stored and
 * opens the v3 API.
 */
class APIKeyGenerateActionTest {

    @Test
    void theAdministratorStoresHisOwnKeyAndItOpensTheApi() throws Exception {
        TestDatabase.open();
        Long loginId = (Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "LOGIN_ID");
        Criteria hisKey = new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=apikey");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        try {
            String made = admin.send("POST", "/APIKeyGenerate.do", "sdpcsrfparam=apikey&module=generateAPIKeyFromPersonalize&loginName=administrator");
            Matcher key = Pattern.compile("<STATUS>200</STATUS><MESSAGE>([0-9A-F-]{36})</MESSAGE>").matcher(made);
            assertTrue(made.startsWith("200 ") && key.find(), made);
            String answer = Webapp.call("GET", "/api/v3/worklog_types", "TECHNICIAN_KEY", key.group(1));
            assertTrue(answer.startsWith("200 ") && answer.contains("\"worklog_types\""), answer);
        }
        finally {
            DataAccess.delete(hisKey);
        }
    }
}
