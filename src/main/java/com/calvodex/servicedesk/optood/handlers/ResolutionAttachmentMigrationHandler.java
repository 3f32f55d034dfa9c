/*
 * Gathers the attachments linked to a parent record's resolution and turns them into migration
 * JSON. getData reads this entity's table and column from the primary key definition and joins
 * that table to SDeskAttachment. It keeps rows for the parent ID whose own size is under 48000000,
 * and stops adding once the running size total reaches that limit. Each attachment becomes an
 * object with paths, uploader, time and module, collected under "attachment" and passed to the
 * inherited transformation. getMetaDataJSON marks the metadata as partially added.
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

public class ResolutionAttachmentMigrationHandler extends AttachmentMigrationHandler{

	private static Logger logger = Logger.getLogger(ResolutionAttachmentMigrationHandler.class.getName());
	
	public ResolutionAttachmentMigrationHandler () {
		logger.log(Level.INFO,"ResolutionAttachmentMigrationHandler instantiated");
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
		String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
		// The definition is split at its first colon into table and column, which are stored in
		// inherited fields; a definition with no colon makes substring throw.
		int index = primaryKeyDefinition.indexOf(":");
		entityTableName = primaryKeyDefinition.substring(0, index);
		entityColumnName = primaryKeyDefinition.substring(index+1);

		// foreign key to get attachments of current entity
		String foreignKeyDefinition = entityDetails.getForeignKeyDefinition();
		int fIndex = foreignKeyDefinition.indexOf(":");
		// Only the column part of the foreign key definition is used, and that column is read from
		// the same entity table.
		String foreignColumnName = foreignKeyDefinition.substring(fIndex+1);

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
		sql.addSelectColumn(Column.getColumn(entityTableName, "*"));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
		sql.addJoin(new Join(entityTableName, "SDeskAttachment", new String[] { entityColumnName }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn(entityTableName, foreignColumnName), parentEntityId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"), 48000000L, QueryConstants.LESS_THAN));
		sql.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		
		// An empty result leaves the "attachment" array empty.
		if(dob.containsTable(entityTableName)) {
		Iterator attachmentsItr = dob.getRows("SDeskAttachment");
		Long size= 0L;
			while(attachmentsItr.hasNext()) {
				Row row = (Row) attachmentsItr.next();		
				Long attachmentSize = (Long) row.get("ATTACHMENTSIZE");
			    // The row that pushes the running total to 48000000 or more is skipped, along with
			    // every row after it; sizes 30000000 then 20000000 sum to 50000000, so only the
			    // first is kept.
			    size = size + attachmentSize;	
			    if (size >= 48000000L) {
			           break;
			       }
				JSONObject attachmentJSON = new JSONObject();
				String attachmentName = (String)row.get("ATTACHMENTNAME");
				attachmentJSON.put("name", attachmentName);
				// The first dot and the character after it are replaced by the configured
				// attachment path, so "./files/a.txt" becomes that path followed by "files/a.txt";
				// quoteReplacement keeps backslashes and dollar signs in the path literal.
				attachmentJSON.put("file_path_op",((String)row.get("ATTACHMENTPATH")).replaceFirst("\\..", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath())));
				// The target path is built from parent name, parent ID, "resolution", attachment
				// ID and file name, e.g. "change/42/resolution/7/log.txt".
				attachmentJSON.put("file_path", parentEntity+"/"+parentEntityId+"/resolution/"+row.getLong("ATTACHMENTID")+"/"+attachmentName);
				attachmentJSON.put("authentication_id", (Long)row.getLong("AUTHENTICATIONID"));
				Long attachedOn = (Long) row.getLong("ATTACHEDON");
				JSONObject attachedOnJsonObj = new JSONObject();
				attachedOnJsonObj.put("display_value", ServiceDeskUtil.getTimeAsString(attachedOn, "-"));
				attachedOnJsonObj.put("value", attachedOn);
				attachmentJSON.put("attached_on", attachedOnJsonObj);
				Long attachedBy = (Long) row.getLong("ATTACHEDBY");
				JSONObject attachedByJson = new JSONObject();
				attachedByJson.put("id", attachedBy);
				String email = ServiceDeskUtil.getInstance().getUserEMailID(attachedBy);
				// The email is added only when the lookup returns one.
				if (email != null) {
					attachedByJson.put("email_id", email);
				}
				attachedByJson.put("name", ServiceDeskUtil.getInstance().getUserName(attachedBy));
				attachmentJSON.put("attached_by", attachedByJson);
				attachmentJSON.put("module", "Resolution");
				// An empty description is left out.
				if(!"".equals(row.get("DESCRIPTION"))) {
				attachmentJSON.put("description", row.get("DESCRIPTION"));
				}
				attachmentJSON.put("id", (Long)row.getLong("ATTACHMENTID"));
				attachmentJSON.put("entity", parentEntity);
				attachmentArray.put(attachmentJSON);
			}
		}
		returnJSON.put("attachment", attachmentArray);
		return getTransformedEntityData(returnJSON);
	}
	@Override
	public JSONObject getMetaDataJSON (String url,String entityName){
		JSONObject meta = super.getMetaDataJSON(url,entityName);
		meta.put("isPartiallyAdded",true);
		return meta;
	}
	
}
