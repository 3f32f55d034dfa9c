package com.calvodex.servicedesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The attachments' keys (FileAttachmentKeyTemplate, on FileAttachmentKeySchedule): an attachment is downloaded by
 * its key (SDeskAttachment.ATTACHMENTKEY, FileUploader), so each attachment that has none yet is given one.
 */
public class FileAttachmentKeyTask implements Task {

	private static Logger logger = Logger.getLogger(FileAttachmentKeyTask.class.getName());

	public void executeTask(TaskContext context) {
		try {
			DataObject attachmentDO = ResourcesUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"), null, QueryConstants.EQUAL));
			if (!attachmentDO.containsTable("SDeskAttachment")) {
				return;
			}
			int count = 0;
			Iterator rows = attachmentDO.getRows("SDeskAttachment");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				row.set("ATTACHMENTKEY", AttachmentUtil.getInstance().getAttachmentKey());
				attachmentDO.updateRow(row);
				count++;
			}
			ResourcesUtil.getInstance().update(attachmentDO);
			logger.log(Level.INFO, "Keys given to {0} attachments", count);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while giving the attachments their keys", ex);
		}
	}

	public void stopTask() {
		logger.log(Level.INFO, "FileAttachmentKeyTask ---> stopTask() called ... ");
	}
}
