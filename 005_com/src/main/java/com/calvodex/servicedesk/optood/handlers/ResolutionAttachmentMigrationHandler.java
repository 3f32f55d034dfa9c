/*
 * Gathers the resolution attachments of one parent record and turns them into migration JSON,
 * along with a flag recording whether the parent's request has attachments of its own. getData
 * reads the entity's key definitions and queries the linked SDeskAttachment rows. It builds one
 * JSON object per attachment until a running size limit is reached, then stores
 * "has_request_attachments" on entityDetails as a transient value. getMetaDataJSON reads that
 * value back, so it reflects a parent only after getData has run for it.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResolutionAttachmentMigrationHandler extends AttachmentMigrationHandler {

	private static Logger logger = Logger.getLogger(ResolutionAttachmentMigrationHandler.class.getName());

	public ResolutionAttachmentMigrationHandler() {
		logger.log(Level.INFO, "ResolutionAttachmentMigrationHandler instantiated");
	}

	@Override
	public String getEntityJsonName() throws Exception {
		return "attachment_resolution";
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {

		JSONObject returnJSON = new JSONObject();
		Long parentEntityId = parentEntityDetails.getPrimaryKeyValue();
		String parentEntity = parentEntityDetails.getEntityName();
		JSONArray attachmentArray = new JSONArray();
		// Key definitions are "table:column" strings split at the first colon, and the shared
		// entityTableName and entityColumnName fields are overwritten on each call. A primary key
		// definition without a colon makes substring(0, -1) throw, while a foreign key definition
		// without one is used whole as the column name.
		String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
		int index = primaryKeyDefinition.indexOf(":");

		entityTableName = primaryKeyDefinition.substring(0, index);
		entityColumnName = primaryKeyDefinition.substring((index + 1));
		String foreignKeyDefinition = entityDetails.getForeignKeyDefinition();
		int fIndex = foreignKeyDefinition.indexOf(":");
		String foreignColumnName = foreignKeyDefinition.substring(fIndex + 1);

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
		sql.addSelectColumn(Column.getColumn(entityTableName, "*"));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
		// Each entity table row is joined to its SDeskAttachment row by matching the entity's key
		// column to ATTACHMENTID.
		sql.addJoin(new Join(entityTableName, "SDeskAttachment", new String[] { entityColumnName }, new String[] { "ATTACHMENTID" }, 2));
		// Rows are limited to this parent through the foreign key column, and single attachments
		// are filtered by ATTACHMENTSIZE against the same 48000000 limit the loop applies to the
		// running total.
		Criteria criteria = new Criteria(Column.getColumn(entityTableName, foreignColumnName), parentEntityId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"), 48000000L, 7));
		sql.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(sql);

		if (dob.containsTable(entityTableName)) {

			Iterator attachmentsItr = dob.getRows("SDeskAttachment");
			// size is a running total across rows. The attachment that brings it to 48000000 or
			// more is left out and the loop ends, so later small rows are skipped too. For sizes
			// 30000000 then 20000000, the total reaches 50000000 on the second row, so only the
			// first is added.
			Long size = 0L;
			while (attachmentsItr.hasNext()) {

				Row row = (Row) attachmentsItr.next();

				Long attachmentSize = (Long) row.get("ATTACHMENTSIZE");
                
				size += attachmentSize;
				if (size >= 48000000L) {
					break;
				}

				JSONObject attachmentJSON = new JSONObject();
				String attachmentName = (String) row.get("ATTACHMENTNAME");
                
				attachmentJSON.put("name", attachmentName);
				// The regex "\\.." matches the first dot plus the character after it, which is
				// replaced by the server's attachment path. quoteReplacement keeps any backslash
				// or dollar sign in that path literal.
				attachmentJSON.put("file_path_op", ((String) row.get("ATTACHMENTPATH")).replaceFirst("\\..", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath())));
                
                // Built as parentEntity/parentEntityId/resolution/ATTACHMENTID/name, for example
                // "request/5/resolution/12/log.txt".
                attachmentJSON.put("file_path",
                    parentEntity + "/" + parentEntityId + "/resolution/" + row.getLong("ATTACHMENTID") + "/" + attachmentName);
				attachmentJSON.put("authentication_id", row.getLong("AUTHENTICATIONID"));
				Long attachedOn = row.getLong("ATTACHEDON");
				JSONObject attachedOnJsonObj = new JSONObject();
				attachedOnJsonObj.put("display_value", ServiceDeskUtil.getTimeAsString(attachedOn, "-"));
				attachedOnJsonObj.put("value", attachedOn);
				attachmentJSON.put("attached_on", attachedOnJsonObj);
				Long attachedBy = row.getLong("ATTACHEDBY");
				JSONObject attachedByJson = new JSONObject();
				attachedByJson.put("id", attachedBy);
				String email = ServiceDeskUtil.getInstance().getUserEMailID(attachedBy);
				
				// email_id is left out when no email is found for the user.
				if (email != null) {
					attachedByJson.put("email_id", email);
				}
				attachedByJson.put("name", ServiceDeskUtil.getInstance().getUserName(attachedBy));
				attachmentJSON.put("attached_by", attachedByJson);
				attachmentJSON.put("module", "Resolution");
				
				// Only an exact empty-string description is skipped.
				if (!("").equals(row.get("DESCRIPTION"))) {
					attachmentJSON.put("description", row.get("DESCRIPTION"));
				}
				
				attachmentJSON.put("id", row.getLong("ATTACHMENTID"));
                attachmentJSON.put("entity", parentEntity);
				attachmentArray.put(attachmentJSON);
			}
		}
		
		// With no matching rows, the "attachment" key still holds an empty array.
		returnJSON.put("attachment", attachmentArray);
		
		String requestAttchmentTable = "WorkOrderAttachment";
		String woColumn = "WORKORDERID";
		// Archived requests keep their attachments in Arc_WorkOrderAttachment, so the lookup table
		// is switched for the "archive_request" parent.
		if("archive_request".equals(parentEntityDetails.getEntityName())){
			requestAttchmentTable = "Arc_WorkOrderAttachment";
			woColumn = "WORKORDERID";
		}
		
		SelectQueryImpl hasAttachmentSQL = new SelectQueryImpl(Table.getTable(requestAttchmentTable));
		hasAttachmentSQL.addSelectColumn(new Column(requestAttchmentTable, "*"));
		hasAttachmentSQL.setCriteria(new Criteria(Column.getColumn(requestAttchmentTable, woColumn), parentEntityId, 0));
		DataObject hasAttachmentDO = DataAccessUtil.getInstance().get(hasAttachmentSQL);
		// Any row for this parent's WORKORDERID sets the flag to "true". It is stored as a string
		// and compared as one in getMetaDataJSON.
		if(hasAttachmentDO.containsTable(requestAttchmentTable)){
			entityDetails.setTransientValue("has_request_attachments", "true");
		}
		else{
			entityDetails.setTransientValue("has_request_attachments", "false");
		}
		
		return getTransformedEntityData(returnJSON);
	}
	
	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = super.getMetaDataJSON(url, entityName);
		// The null check covers the case where getData has not set the flag; the metadata is then
		// returned unchanged.
		if(entityDetails.getTransientValue("has_request_attachments") != null && "true".equals(entityDetails.getTransientValue("has_request_attachments").toString()) ) {
			meta.put("isPartiallyAdded", true); 
		}
		return meta;
	}

}
