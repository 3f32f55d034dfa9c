/*
 * Helpers for request attachments, reached through one lazily created shared instance.
 * moveContentToFiles turns content into a temporary file, registers it as an attachment through
 * AttachmentAPIUtil, writes the new attachment id into a row of the caller's mapping table and
 * flags the attachment as associated with an entity. The two readers load a request's attachment
 * rows and return them either as attachment beans holding only their ids or as a map from stored
 * file path to authentication id.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAttachmentUtil {
	
	private static WorkOrderAttachmentUtil woAttachmentUtil = null;
	
	private static Logger logger = Logger.getLogger(WorkOrderAttachmentUtil.class.getName());
	
	/**
	 * These three names are the JSON key and id field read from the attachment API result, and the
	 * mapping-row column that receives the new id.
	 */
	private static String attachment = "attachment";

	private static String id = "id";
	
	private static String attachmentid = "ATTACHMENTID";
	
	public static WorkOrderAttachmentUtil getInstance() throws Exception {
		
		if ( woAttachmentUtil == null ) {
			woAttachmentUtil = new WorkOrderAttachmentUtil();
		}
		
		return woAttachmentUtil;
	}
	
	private void setIsEntityAssociatedManually(Long attID) throws Exception {
		
		// Marks the attachment as associated with an entity.
		
		UpdateQuery uquery = new UpdateQueryImpl("SDeskAttachment");
		// Only the attachment with this id is flagged; the flag is set to true here and never
		// cleared.
		uquery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"), attID, QueryConstants.EQUAL));
		uquery.setUpdateColumn("IS_ENTITY_ASSOCIATED", Boolean.TRUE);
		
		ResourcesUtil.getInstance().update(uquery);
	}
	
	public void moveContentToFiles(Object content, String fileName, Entity entity, Long userID, String attachmentFieldName, DataObject mappingTableDObj, String mappingTableName) throws Exception {
		
		File descTempFile = AttachmentUtil.getInstance().createTempFile(content, fileName);

		// When no regular file was created, nothing is registered and no error is raised.
		if(descTempFile.isFile()) {
			try {
				Map<File, Long> fileMap = new HashMap<File, Long>();
				fileMap.put (descTempFile, null);

				APIResult descFile = new APIResult(AttachmentAPIUtil.getInstance().handleAttachments(descTempFile, null, null, entity, null, null, userID, null));
				// Nothing is written to the mapping table unless the API reports SUCCESS and its
				// ADD result holds an attachment object.
				if (descFile.er.getFinalStatus() == MessageType.SUCCESS) {
					JSONObject descResultJson = descFile.er.getResultJSON(EntityOperation.ADD);
					JSONObject attachJson = descResultJson.optJSONObject(attachment);

					if (attachJson != null) {
						Long attachID = attachJson.optLong(id);
						if(attachID !=null) {
							Iterator tmpItr = mappingTableDObj.getRows(mappingTableName);
							// Only the first row of mappingTableName receives the id, and only in
							// the caller's DataObject; the attachment is flagged only when such a
							// row exists.
							if (tmpItr.hasNext()) {
								Row tmpRow = (Row) tmpItr.next();
								tmpRow.set(attachmentid, attachID);
								mappingTableDObj.updateRow(tmpRow);

								setIsEntityAssociatedManually(attachID);
							}
						}
					}
				}

			} catch (Exception e) {
				throw e;
			}finally {
				// Deletes the temporary file whether registration succeeded, failed or threw.
				descTempFile.delete();
			}
		}
	}
	
	public JSONArray getAttachmentsForWoID(Long woId) throws Exception {
		
		JSONArray attachArray = new JSONArray();
		
		DataObject attachDO = AttachmentUtil.getInstance().getAttachmentDO("Request", woId);
		// A request without attachments gives an empty array; each element is a new attachment
		// bean with only its id set.
		if (attachDO.containsTable("SDeskAttachment")) {
			Iterator it = attachDO.getRows("SDeskAttachment");
			while (it.hasNext()) {
				
				Row attRow = (Row)(it.next());
				Long attachId = attRow.getLong("ATTACHMENTID");
				EntityBeanObject attachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
				attachBean.setId(attachId);
				
				attachArray.put(attachBean);
			}
		}
		return attachArray;
	}
	
	public Map<File, Long> getAttachmentDetailsMap(Long oldWoID) throws Exception {
		
		Map<File, Long> attDetailsMap = new HashMap<File, Long>();
		DataObject attDO = AttachmentUtil.getInstance().getAttachmentDO("Request", oldWoID);
		if (attDO.containsTable("SDeskAttachment")) {
			Iterator it = attDO.getRows("SDeskAttachment");
			while (it.hasNext()) {
				Row attRow = (Row)(it.next());
				// Keys are File objects built from the stored path; two rows with the same path
				// leave one entry, holding the later row's authentication id.
				attDetailsMap.put(new File(attRow.getString("ATTACHMENTPATH")), attRow.getLong("AUTHENTICATIONID"));					
			}
		}
		return attDetailsMap;
	}

}
