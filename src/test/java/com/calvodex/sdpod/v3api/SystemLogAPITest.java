package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ErrorLogUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The system log (ErrorLog) read through /api/v3/system_logs (SystemLogHandler), as the administrator sees it. */
class SystemLogAPITest extends APIServletTestBase {

    private Long logId;

    @AfterEach
    void cleanUp() throws Exception {
        if (logId != null) {
            DataAccess.delete("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), logId, QueryConstants.EQUAL));
        }
    }

    @Test
    void anEntryOfTheSystemLogIsRead() throws Exception {
        logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Theme", "systemlogtest entry", "a cause", ErrorLogUtil.WARNING, ErrorLogUtil.UPDATE, administrator);
        Response read = call("GET", "/system_logs/" + logId, null);
        assertEquals(200, read.code, read.body);
        JSONObject entry = read.json().getJSONObject("system_log");
        assertEquals("systemlogtest entry", entry.getString("message"), read.body);
        assertEquals("Admin", entry.getString("module"), read.body);
        assertEquals("a cause", entry.getString("cause"), read.body);
    }
}
