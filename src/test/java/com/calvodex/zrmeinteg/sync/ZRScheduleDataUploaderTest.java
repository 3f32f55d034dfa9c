package com.calvodex.zrmeinteg.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.TestDatabase;
import com.adventnet.taskengine.Scheduler;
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
}
