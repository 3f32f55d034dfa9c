package com.calvodex.fileupload.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The link of a purchase order's approval mail: the order's attachment is given to its approver without a sign-in
 * (from the attachment folder of the settings), and refused to anyone else.
 */
class FileUploaderTest {

    @Test
    void anOrdersAttachmentGoesToItsApproverOnly(@TempDir Path folder) throws Exception {
        TestDatabase.open();
        long order = 9903001L;
        long level = 9903002L;
        Files.createDirectories(folder.resolve("po"));
        Files.writeString(folder.resolve("po/quote.txt"), "the vendor's quote");
        DataObject rows = new WritableDataObject();
        Row path = new Row("GlobalConfig");
        path.set("CATEGORY", "AttachmentConfig");
        path.set("PARAMETER", "AttachmentPath");
        path.set("PARAMVALUE", folder.toString());
        rows.addRow(path);
        Row attachment = new Row("SDeskAttachment");
        attachment.set("ATTACHMENTNAME", "quote.txt");
        attachment.set("ATTACHMENTPATH", "../po/quote.txt");
        attachment.set("ATTACHMENTKEY", "fileuploader-test-key");
        rows.addRow(attachment);
        Row ofOrder = new Row("PurchaseOrderAttachment");
        ofOrder.set("POID", order);
        ofOrder.set("ATTACHMENTID", attachment.get("ATTACHMENTID"));
        rows.addRow(ofOrder);
        Row orderLevel = new Row("Purchase_ApprovalLevel");
        orderLevel.set("ENTITYID", order);
        orderLevel.set("LEVELID", level);
        rows.addRow(orderLevel);
        Row approval = new Row("ApprovalDetails");
        approval.set("APPROVAL_LEVEL_ID", level);
        approval.set("APPROVERID", 77L);
        rows.addRow(approval);
        DataAccess.add(rows);
        try {
            String link = "/servlet/FileUploader?task=fileDownloader&module=PurchaseOrder&poId=" + order + "&attachKey=fileuploader-test-key&id=";
            assertEquals("200 the vendor's quote", Webapp.call("GET", link + "77"));
            String other = Webapp.call("GET", link + "78");
            assertTrue(!other.contains("the vendor's quote") && other.contains("authorised"), other);
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AttachmentPath", QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"), "fileuploader-test-key", QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("PurchaseOrderAttachment", "POID"), order, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("Purchase_ApprovalLevel", "ENTITYID"), order, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), level, QueryConstants.EQUAL));
        }
    }
}
