package com.calvodex.zrmeinteg.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.testutil.Webapp;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ZRScheduleDataUploaderTest {

    /**
     * The upload task of the task templates: the analytics service's licence check refuses the
     * upload, and the task stops the sync, which then reads as failed.
     */
    @Test
    void uploadRefusedByTheLicenceStopsTheSync() throws Exception {
        TestDatabase.open();
        Properties templates = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/task-templates.properties"))) {
            templates.load(in);
        }
        HashMap<String, Object> userObject = new HashMap<>();
        userObject.put("Current_Helpdesk", 1L);
        Scheduler.getInstance().executeAsynchronously(templates.getProperty("ZRScheduleDataUploaderTemplate"), 0, null, null, null,
                userObject, null);
        ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().loadMDHDetails(1L);
        String status = null;
        for (int i = 0; i < 100 && !"Failed".equals(status); i++) {
            Thread.sleep(100);
            status = DataSyncer.getInstance().getUploadStatus();
        }
        assertEquals("Failed", status);
    }

    /** An upload-now that meets the running upload is answered so, and records no system error. */
    @Test
    void uploadNowWhileTheUploadRunsRecordsNoSystemError() throws Exception {
        long before = System.currentTimeMillis();
        TestDatabase.open();
        ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().loadMDHDetails(1L);
        DataSyncer.getInstance().setZRToolRunningStatus("Running");
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=uploadnow");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String answer = admin.send("POST", "/servlet/ZRAJaxServlet", "action=zrUploadNow&sdpcsrfparam=uploadnow");
            assertTrue(answer.startsWith("200 ") && !answer.startsWith("200 Running"), answer);
        } finally {
            DataSyncer.getInstance().setZRToolRunningStatus(null);
        }
        Criteria error = new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "ZAnalytics", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), before, QueryConstants.GREATER_EQUAL));
        assertTrue(DataAccess.get("ErrorLog", error).isEmpty(), "a system error was recorded");
    }
}
