/*
 * Reads the attachments of one parent record straight from the database and returns them as a JSON
 * array under "attachment". Table and column names come from the "table:column" primary and
 * foreign key definitions in entityDetails. The query joins to SDeskAttachment, filters by parent
 * id and by file size, and stops once the running total reaches the same limit. Each row becomes
 * an object with source and target paths, uploader details, time and optional module and
 * description. Metadata holds only entity and URL, and the transform step returns its input
 * unchanged.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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

public class AttachmentMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(AttachmentMigrationHandler.class.getName());

	public AttachmentMigrationHandler() {
		logger.log(Level.INFO, "AttachmentMigrationHandler instantiated");
	}

	public String getPluralName() throws Exception {
		return "";
	}

	public String getEntityJsonName() throws Exception {
		return "attachment";
	}

	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject returnJSON = new JSONObject();
		Long parentEntityId = parentEntityDetails.getPrimaryKeyValue();
		String parentEntity = parentEntityDetails.getEntityName();
		JSONArray attachmentArray = new JSONArray();
		// For a definition "Table:Column", the text before the colon becomes entityTableName and
		// the rest entityColumnName; these inherited fields are overwritten on every call.
		String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
		int index = primaryKeyDefinition.indexOf(":");
		entityTableName = primaryKeyDefinition.substring(0, index);
		entityColumnName = primaryKeyDefinition.substring(index + 1);
		String foreignKeyDefinition = entityDetails.getForeignKeyDefinition();
		int fIndex = foreignKeyDefinition.indexOf(":");
		// Only the column part of the foreign key is used, and it is looked up on the primary
		// key's table.
		String foreignColumnName = foreignKeyDefinition.substring(fIndex + 1);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
		sql.addSelectColumn(Column.getColumn(entityTableName, "*"));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
		sql.addJoin(new Join(entityTableName, "SDeskAttachment", new String[] { entityColumnName }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn(entityTableName, foreignColumnName), parentEntityId, QueryConstants.EQUAL);
		// Any single file of 48000000 bytes or more is left out by the query itself.
		criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"), 48000000L, QueryConstants.LESS_THAN));
		sql.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if (dob.containsTable(entityTableName)) {
			Iterator attachmentsItr = dob.getRows("SDeskAttachment");
			Long size = 0L;
			while (attachmentsItr.hasNext()) {
				Row row = (Row) attachmentsItr.next();
				Long attachmentSize = (Long) row.get("ATTACHMENTSIZE");
				size += attachmentSize;
				// Stop once the total size of collected attachments reaches the limit
				if(size >= 48000000L) {
					break;
				}
				JSONObject attachmentJSON = new JSONObject();
				String attachmentName = (String) row.get("ATTACHMENTNAME");
				attachmentJSON.put("name", attachmentName);
				// The regex matches the first dot followed by any character, so "../files/a.txt"
				// becomes the configured attachment base path followed by "/files/a.txt".
				// quoteReplacement makes backslashes or dollar signs in that base path literal.
				attachmentJSON.put("file_path_op", ((String)row.get("ATTACHMENTPATH")).replaceFirst("\\..", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath())));
				// The target path is parent entity, parent id, attachment id and file name, joined
				// by slashes.
				attachmentJSON.put("file_path", parentEntity + "/" + parentEntityId + "/" + row.getLong("ATTACHMENTID") + "/" + attachmentName);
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
				// The email key is added only when the uploader has one.
				if (email != null) {
					attachedByJson.put("email_id", email);
				}
				attachedByJson.put("name", ServiceDeskUtil.getInstance().getUserName(attachedBy));
				attachmentJSON.put("attached_by", attachedByJson);
				// A module of "undefined" or an empty description is left out of the attachment
				// object.
				if (!"undefined".equals(row.get("MODULE"))) {
					attachmentJSON.put("module", row.get("MODULE"));
				}
				if (!"".equals(row.get("DESCRIPTION"))) {
					attachmentJSON.put("description", row.get("DESCRIPTION"));

				}
				attachmentJSON.put("id", row.getLong("ATTACHMENTID"));
				attachmentJSON.put("entity", parentEntity);
				attachmentArray.put(attachmentJSON);
			}
		}
		returnJSON.put("attachment", attachmentArray);
		// The array goes through the overridable transform hook, which in this class returns its
		// input unchanged.
		return getTransformedEntityData(returnJSON);
	}

	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = new JSONObject();
		meta.put("entity", entityName);
		meta.put("url", url);
		return meta;
	}
	
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		return entityData;
	}
}
