package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * /servlet/HdFileDownloadServlet of web.xml: an attachment by its id and key, for the signed-in user.
 */
class HdFileDownloadServletTest {

    @Test
    void aChangesAttachmentAskedForWithoutItsModuleIsCheckedAsTheChangesOwn() throws Exception {
        TestDatabase.open();
        long changeId = System.nanoTime() % 1000000000L + 9300000000L;
        String path = ".." + File.separator + "fileAttachments" + File.separator + "Change" + File.separator + changeId + File.separator + "plan.txt";
        File file = new File(ServiceDeskUtil.getInstance().getAttachmentPath(), path.substring(3));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "the rollout plan");
        DataObject rows = DataAccess.constructDataObject();
        Row attachment = new Row("SDeskAttachment");
        attachment.set("ATTACHMENTNAME", "plan.txt");
        attachment.set("ATTACHMENTPATH", path);
        attachment.set("ATTACHMENTKEY", "k" + changeId);
        rows.addRow(attachment);
        rows = DataAccess.add(rows);
        Object id = rows.getFirstValue("SDeskAttachment", "ATTACHMENTID");
        Row ofChange = new Row("ChangeFileAttachment");
        ofChange.set("ATTACHMENTID", id);
        ofChange.set("CHANGEID", changeId);
        ofChange.set("MODULE", "Change");
        DataObject link = DataAccess.constructDataObject();
        link.addRow(ofChange);
        DataAccess.add(link);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=download");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String asChange = admin.send("GET", "/servlet/HdFileDownloadServlet?module=change&ID=" + id + "&KEY=k" + changeId, null);
            assertEquals(asChange, admin.send("GET", "/servlet/HdFileDownloadServlet?ID=" + id + "&KEY=k" + changeId, null));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("ChangeFileAttachment", "ATTACHMENTID"), id, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), id, QueryConstants.EQUAL));
            file.delete();
        }
    }
}
