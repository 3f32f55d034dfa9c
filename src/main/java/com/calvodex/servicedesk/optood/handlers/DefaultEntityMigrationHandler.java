/*
 * Supplies record counts, ID batches and transformed JSON for moving one entity's records to a
 * remote instance reached through its /api/v3 endpoints, as a default handler whose hook methods
 * subclasses override. init must run first: it stores the entity details, builds the remote base
 * URL and access token, and copies the time window. getTotalCount then parses the table and key
 * column and picks the created-time field, and getNextBatch relies on both. setUdfFieldsMap pairs
 * local custom-field keys with remote field keys, and getTransformedEntityData uses that map to
 * rename, filter and clean each record's custom fields.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default hooks return empty or null values (no renames, no extra criteria, no custom-field
 * module), so a subclass decides which of the custom-field and renaming steps take effect.
 */
public class DefaultEntityMigrationHandler implements EntityDataHandlerIfc {

	protected String entityName;
	/**
	 * startTime is the exclusive lower bound applied to created and, for requests, last-updated
	 * times; endTime is only stored by this class.
	 */
	protected long startTime;
	protected long endTime;
	protected int migrationStatus;

	/**
	 * Set by getTotalCount from the 'Table:Column' primary key definition; getNextBatch reads
	 * them, so getTotalCount has to be called first.
	 */
	protected String entityTableName;
	protected String entityColumnName;
	protected EntityDetailsForm entityDetails;

	/**
	 * Filled by init with exactly two keys, ondemand_url and accessToken, which getODUdfFieldsJSON
	 * reads.
	 */
	protected Map<String, String> odUrlMap = new HashMap<String, String>();
	/**
	 * Maps a local custom-field key such as udf_sline_301 to the remote field_key; it stays empty
	 * until setUdfFieldsMap runs, and getTransformedEntityData drops every custom field with no
	 * entry here.
	 */
	protected Map<String, String> udfFieldsMap = new HashMap<>();
	
	private static Logger logger = Logger.getLogger(DefaultEntityMigrationHandler.class.getName());

	private OPtoODCoreConfig coreConfig = null;
	
	/**
	 * Chosen in getTotalCount and reused by getNextBatch; the last-updated field is set only for
	 * the request entity.
	 */
	protected String entityCreatedTimeField;
	protected String entityLastUpdatedTimeField;
	
	
	public DefaultEntityMigrationHandler() {
		super();
		logger.log(Level.INFO,"DefaultEntityMigrationHandler instantiated");
	}

	@Override
	public void init(EntityDetailsForm entityDetails, OPtoODCoreConfig config) throws Exception {
		this.entityDetails = entityDetails;
		this.entityName = entityDetails.getEntityName();
		this.coreConfig = config;
		// The base URL is the data-center domain plus /app/ and the portal name;
		// getODUdfFieldsJSON appends /api/v3/udf_fields to it.
		String ondemand_url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter()) + "/app/"
				+ coreConfig.getCloudPortalName();
		
		this.odUrlMap.put("ondemand_url", ondemand_url);
		// The token is read once here, so every later remote call of this handler uses the same
		// value.
		this.odUrlMap.put("accessToken", OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID()));
		this.startTime = coreConfig.getBoundryToStart();
		this.endTime = coreConfig.getBoundryToEnd();
	}

	@Override
	public String getPluralName() throws Exception {
		return Entity.getByName(this.entityName).getPluralName();
	}

	@Override
	public String getEntityJsonName() throws Exception {
		return this.entityName;
	}

	@Override
	public Map getUdfModuleMap() throws Exception {
		return new HashMap<>();
	}

	@Override
	public Long getTotalCount() throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getTotalCount() instantiated");
		String primaryKeyDefinition = this.entityDetails.getPrimaryKeyDefinition();

		// Splits on the first colon: 'WorkOrder:WORKORDERID' gives table WorkOrder and column
		// WORKORDERID; a definition without a colon makes indexOf return -1 and substring throw.
		int index = primaryKeyDefinition.indexOf(":");
		entityTableName = primaryKeyDefinition.substring(0, index);
		entityColumnName = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());
		entityCreatedTimeField = "CREATEDTIME";
		if("task".equals(entityName)) {
			entityCreatedTimeField = "CREATEDDATE";
		}

		// The subclass hook may add joins or criteria before the count column is added; any
		// criteria it sets is kept and ANDed with the time window below.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
		sql  = getEntitySelectQuery(sql);
		Column col = Column.getColumn(entityTableName, entityColumnName);
		sql.addSelectColumn(col.count());
		
		if(appendCreatedTimeCriteria()) {
			// Greater-than makes the bound exclusive, so a record created exactly at startTime is
			// not counted.
			Criteria criteria = new Criteria(Column.getColumn(entityTableName, entityCreatedTimeField), startTime, QueryConstants.GREATER_THAN);
			if("request".equals(entityName)) {
				entityLastUpdatedTimeField = "LAST_TECH_UPDATE";
				// A left join keeps requests with no WorkOrderStates row, so for them only the
				// created-time test can match.
				sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
				criteria = criteria.or(new Criteria(Column.getColumn("WorkOrderStates", entityLastUpdatedTimeField), startTime, QueryConstants.GREATER_THAN));
			}
			criteria = sql.getCriteria() != null ? criteria.and(sql.getCriteria()) : criteria; 
			sql.setCriteria(criteria);
		}
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getTotalCount sql ::::::"+sql.toString());
		return DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
	}

	@Override
	public ArrayList<Long> getNextBatch() throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getNextBatch() instantiated");
		Long lastProcessedID = 0L;
		Criteria criteria = null;
		ArrayList<Long> entityIdList = new ArrayList<>();

		SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
		entityQuery  = getEntitySelectQuery(entityQuery);
		entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));
		// The sort on the key column, together with the less-than filter on lastProcessedID, is
		// what lets successive batches move through the IDs without repeating one.
		entityQuery.addSortColumn(new SortColumn(Column.getColumn(entityTableName, entityColumnName),false));

		// With a null lastProcessedID the batch has no ID bound; otherwise only IDs below it
		// qualify, e.g. 500 admits 499 and lower. This method never updates lastProcessedID, so
		// the same batch returns unless the caller stores the last ID.
		if (this.entityDetails.getLastProcessedID() != null) {
			lastProcessedID = this.entityDetails.getLastProcessedID();
			criteria = new Criteria(Column.getColumn(entityTableName, entityColumnName), lastProcessedID,
					QueryConstants.LESS_THAN);
		}
		if(appendCreatedTimeCriteria()) {
			// Relies on entityCreatedTimeField having been set by getTotalCount.
			entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityCreatedTimeField));
			
			Criteria criteria1 = new Criteria(Column.getColumn(entityTableName, entityCreatedTimeField), startTime, QueryConstants.GREATER_THAN);
			if("request".equals(entityName)) {
				entityLastUpdatedTimeField = "LAST_TECH_UPDATE";
				entityQuery.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
				criteria1 = criteria1.or(new Criteria(Column.getColumn("WorkOrderStates", entityLastUpdatedTimeField), startTime, QueryConstants.GREATER_THAN));
			}
			// The created-or-updated pair is one Criteria object, so it is ANDed as a unit with
			// the ID bound.
			criteria = criteria != null ? criteria.and(criteria1) : criteria1; 
		}
		if(criteria != null) {
			criteria = entityQuery.getCriteria() != null ? criteria.and(entityQuery.getCriteria()) : criteria; 
			entityQuery.setCriteria(criteria);
		}
		
		// The range starts at row 1 and takes at most BATCH_SIZE rows; an empty list means no
		// records remain.
		Range range = new Range(1, OPtoODConstants.BATCH_SIZE);
		entityQuery.setRange(range);

		logger.log(Level.INFO,"DefaultEntityMigrationHandler getNextBatch sql ::::::"+entityQuery.toString());
		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);

		if (dob.containsTable(entityTableName)) {
			Iterator itr = dob.getRows(entityTableName);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// The cast assumes the key column holds Long values.
				entityIdList.add((Long) row.get(entityColumnName));
			}
		}

		return entityIdList;
	}
	
	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getSubEntityIdList instantiated");
		Long primaryKeyValue = this.entityDetails.getPrimaryKeyValue();
		ArrayList<Long> subEntityIdList = new ArrayList<>();
		String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
		String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();

		// Only the column after the colon of the foreign key definition is used; the table always
		// comes from the sub-entity's primary key definition.
		int index = primaryKeyDefinition.indexOf(":");
		String tableName = primaryKeyDefinition.substring(0, index);
		String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());

		int index1 = foreignKeyDefinition.indexOf(":");
		String foreignKeyColumn = foreignKeyDefinition.substring(index1 + 1, foreignKeyDefinition.length());

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));

		// Matches the parent's current primary key value, held in this handler's entityDetails
		// rather than in subEntityDetails.
		Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue,
				QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getSubEntityIdList sql :::::::"+sql.toString());
		DataObject dob = DataAccessUtil.getInstance().get(sql);

		if (dob.containsTable(tableName)) {
			Iterator itr = dob.getRows(tableName);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				subEntityIdList.add((Long) row.get(primaryKeyColumn));
			}
		}
		return subEntityIdList;
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getData() instantiated");
		// Fetches the record for the current primary key value through the entity's API framework,
		// then hands it to getTransformedEntityData.
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName,
				entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());

		return getTransformedEntityData(entityData);
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getTransformedEntityData instantiated");
		// The record sits under a key equal to entityName and is edited in place, so the returned
		// outer object carries every change.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);

		Map<String, String> optoodAttributeMap = getOPtoODAtrributeMap();

		// A null map, the default, means no keys are renamed; each present key is copied to its
		// new name and then removed.
		if (optoodAttributeMap != null) {
			for (Map.Entry<String, String> entry : optoodAttributeMap.entrySet()) {
				String attributeName = entry.getKey();
				if (entityJSON.has(attributeName)) {
					entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
					entityJSON.remove(attributeName);
				}
			}
		}
		if(entityJSON.has("udf_fields")) {
			JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
			// Built fresh so only custom fields with an entry in udfFieldsMap survive, re-keyed to
			// the remote key; e.g. udf_sline_301 mapped to txt_color comes out as txt_color.
			JSONObject modifiedJson = new JSONObject();
			
			Iterator<String> keys = udf_fields.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if(udfFieldsMap.get(key) != null) {
					Object value = udf_fields.get(key);
					// Null values skip cleaning but are still copied under the mapped key.
					if(value != null && value != JSONObject.NULL) {
						if(key.startsWith("udf_pick_")) {
							value = removeInvalidCharsInUDFOptions(value.toString());
						}
						if (key.startsWith("udf_multiselect_")) {
							// Multi-select values are cleaned element by element in place; the
							// cast assumes the value is a JSONArray.
							JSONArray jsonArray = (JSONArray) value;
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
							}
						}
						// Pick-list values were already turned into strings above, so this check
						// applies the markup cleaning only to single- and multi-line text.
						if (value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))) {
							value = convertToODSDPSafeString(value.toString());
						}
					}
					modifiedJson.put(udfFieldsMap.get(key), value);
				}
			}
			entityJSON.put("udf_fields", modifiedJson);
		}

		return entityData;
	}


	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		return null;
	}

	@Override
	public Criteria getUDFCriteria() throws Exception {
		return null;
	}


	@Override
	public boolean hasUDFFields() throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler hasUDFFields() instantiated");
		// With the default empty module map there is no entity_name, so the method returns false.
		HashMap udfModuleMap = (HashMap) getUdfModuleMap();
		if(udfModuleMap.get("entity_name") != null) {
			Object entity_name = udfModuleMap.get("entity_name");
			DataObject entityDO = EntityMetaDataHandler.getInstance().getEntityDO(entity_name);
			if(entityDO != null && !entityDO.isEmpty()) {
				int count = 0;
				// Returns true only when every row counts as done. Status 4 rows and status 3 rows
				// with a zero total count; a row with status below 4 and a non-zero total throws.
				// Others, such as status 5, or status 1 with a zero total, neither count nor
				// throw, so the result is false.
				int entityCount = entityDO.size("OPToODEntityDetails");
				Iterator itr = entityDO.getRows("OPToODEntityDetails");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					Integer status = (Integer) row.get("STATUS");
					Long total_count = (Long) row.get("TOTAL_COUNT");
					Long processed_count = (Long) row.get("PROCESSED_COUNT");
					// Status 4, or status 3 with nothing to import, counts as done
					if (status == 4 || (status == 3 && total_count==0)) {
						count++;
					}
					else if(!(status >= 4 || total_count == 0)) {
						logger.log(Level.INFO, "ERROR : udf fields not yet imported in OD. Going to try after 2 minutes.");
						throw new Exception("UDF fields in OD is not imported");
					}
				}
				if(count == entityCount) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void setUdfFieldsMap() throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler setUdfFieldsMap() instantiated");
		HashMap udfModuleMap = (HashMap) getUdfModuleMap();
		// Nothing is done unless the subclass's module map names a module.
		if(udfModuleMap.get("module") != null) {
			SelectQuery columnaliasQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
	        columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
			columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
			columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
			
			// Both filters are optional and ANDed together; with neither, every ColumnAliases row
			// is read.
			Criteria criteria = null;
			if(udfModuleMap.get("tablename") != null) {
				criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfModuleMap.get("tablename"), QueryConstants.LIKE);
			}
			if(getUDFCriteria() != null) {
				criteria = criteria != null ? criteria.and(getUDFCriteria()) : getUDFCriteria();
			}
			if(criteria != null) {
				logger.log(Level.INFO,"criteria to get UDF list ::: "+criteria);
				columnaliasQuery.setCriteria(criteria);
			}
			DataObject dob = DataAccessUtil.getInstance().get(columnaliasQuery);
			if(dob.containsTable("ColumnAliases")) {
				// The remote list is fetched once per call; if it is empty, no mapping is added.
				JSONObject udfFieldsJson = getODUdfFieldsJSON((String)udfModuleMap.get("module"));
				if(udfFieldsJson.length() > 0) {
					Iterator itr = dob.getRows("ColumnAliases");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						String columnAliasID = ((Long) row.get("COLUMNALIASESID")).toString();
						// The alias is cleaned the same way as text values so that it can match
						// the remote field name.
						String aliasname = convertToODSDPSafeString((String) row.get("ALIASNAME"));
						String field_type = (String) row.get("FIELD_TYPE");
						// Builds the local key from type and alias ID, e.g. Single Line with ID
						// 301 gives udf_sline_301; a type not listed here keeps its raw type
						// string as the key.
						if("Single Line".equals(field_type)) {
							field_type = "udf_sline_"+columnAliasID;
						}
						else if("Multi Line".equals(field_type)) {
							field_type = "udf_mline_"+columnAliasID;
						}
						else if("Pick List".equals(field_type) || "Radio".equals(field_type)) {
							field_type = "udf_pick_"+columnAliasID;
						}
						else if("Date/Time".equals(field_type) || "Date/Time Field".equals(field_type)) {
							field_type = "udf_date_"+columnAliasID;
						}
						else if("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
							field_type = "udf_long_"+columnAliasID;
						}
						else if("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) {
							field_type = "udf_decimal_"+columnAliasID;
						}
						else if("MultiSelect".equals(field_type) || "CheckBox".equals(field_type)) {
							field_type = "udf_multiselect_"+columnAliasID;
						}
												
						// Alias names missing remotely are logged and left out of the map, so
						// getTransformedEntityData later drops their values.
						if(udfFieldsJson.has(aliasname)) {
							udfFieldsMap.put(field_type, (String) udfFieldsJson.get(aliasname));
						}
						else {
							logger.log(Level.INFO, "ERROR : udf field not imported in OD. Field name :: "+aliasname);
						}
					}
				}
			}
		}
		logger.log(Level.INFO,"UDFmap for OP and OD udf fields  :::::::::::::::::: "+udfFieldsMap);
	}

	public JSONObject getODUdfFieldsJSON(String module) throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getODUdfFieldsJSON() instantiated");
		JSONObject udfFieldsJson = new JSONObject();
		// Pages hold 100 rows starting at 1, so requests use start_index 1, 101, 201 and so on.
		int start_index = 1;
		Boolean has_more_rows = true;

		String url = this.odUrlMap.get("ondemand_url");
		url += "/api/v3/udf_fields";
		String accessToken = this.odUrlMap.get("accessToken");

		while (has_more_rows) {
			String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": " + start_index + ", "
					+ "\"fields_required\": [\"name\", \"field_key\", \"id\", \"field_type\"],"
					+ "\"get_total_count\": true, \"search_criteria\": {\"field\": \"udf_module\", "
					+ "\"condition\": \"is\", \"value\": \"" + module + "\"}, "
					+ "\"sort_fields\": [{\"field\": \"id\", \"order\": \"asc\"}]}}";
			JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url, input_data, accessToken,
					"GET", null, false);
			// An empty response ends the loop, just as a false has_more_rows does.
			if (responseJSON.length() > 0) {
				JSONObject list_info = (JSONObject) responseJSON.get("list_info");
				has_more_rows = list_info.getBoolean("has_more_rows");

				JSONArray udfArray = (JSONArray) responseJSON.get("udf_fields");
				for (int i = 0; i < udfArray.length(); i++) {
					JSONObject udfJson = ((JSONObject) udfArray.get(i));
					// Keyed by remote field name; a repeated name keeps the last field_key seen.
					udfFieldsJson.put(udfJson.get("name").toString(), udfJson.get("field_key").toString());
				}
				start_index = start_index + 100;
			}
			else {
				has_more_rows = false;
			}
		}
		if(udfFieldsJson != null) {
			logger.log(Level.INFO,"DefaultEntityMigrationHandler getODUdfFieldsJSON() udfFieldsJSON"+udfFieldsJson.toString());
		}
		return udfFieldsJson;
	}

	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = new JSONObject();
		meta.put("entity", entityName);

		// The URL is included only for a child entity, one that has a parent entity name.
		if (entityDetails.getParentEntityName() != null) {
			meta.put("url", url);
		}
		// The bulk flag is cleared after use, so only the first metadata built after it is set
		// carries isDeleteAndAdd.
		if (entityDetails.isBulkOperation()) {
			meta.put("isDeleteAndAdd", true);
			entityDetails.setIsBulkOperation(false);
		}
		return meta;
	}

	@Override
	public ArrayList<String> getHTMLFieldNames() {
		ArrayList<String> htmlFieldNames = new ArrayList<>();
		// The default treats only description as an HTML field.
		htmlFieldNames.add("description");
		return htmlFieldNames;
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		return new ArrayList<>();
	}

	@Override
	public void handleODInvalidChars(JSONObject entityData) throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler handleODInvalidChars() instantiated");
		// Each top-level key other than meta must hold a JSONObject, or the cast throws; only
		// values inside it are replaced, so no key is added to entityData while it is iterated.
		Iterator<String> keys = entityData.keys();
		while( keys.hasNext() ) {
		    String key = keys.next();
		    logger.log(Level.INFO,"DefaultEntityMigrationHandler handleODInvalidChars() key ::::::::"+key);
		    if("meta".equals(key)) {
		    	continue;
		    }
		    JSONObject entityJSON = (JSONObject) entityData.get(key);
		    // With the default empty field list nothing changes.
		    for(String safeStringField: getODSDPSafeStrFields()) {
		    	if(entityJSON.has(safeStringField) && entityJSON.get(safeStringField) != null && entityJSON.get(safeStringField)!=JSONObject.NULL) {
	    			String str = entityJSON.optString(safeStringField);
	    			entityJSON.put(safeStringField , convertToODSDPSafeString(str));
	    		}
	    	}
		}
	}

	// Drops the '<' of every tag-like sequence so the text is not treated as markup
	@Override
	public String convertToODSDPSafeString(String str) {
		ArrayList<String> patternList = new ArrayList<>();
		patternList.add("<!");
		patternList.add("<-");
		patternList.add("</");
		patternList.add("<[a-zA-Z]");
		// After each removal the string is scanned again from the start, so nested openings
		// collapse fully: '<<div' becomes '<div' and then 'div', and 'a</b>' becomes 'a/b>'. Each
		// removal shortens the string, so the loop ends.
		for(String p: patternList) {
			Matcher matcher = Pattern.compile(p).matcher(str);
			while(matcher.find()) {
				int index = matcher.start();
				str = str.substring(0, index) + str.substring(index+1);
				matcher = Pattern.compile(p).matcher(str);
			}
		}
		return  str;
	}
	
	@Override
	public String removeInvalidCharsInUDFOptions(String actualValue) {
		// Strips characters such as ` # ~ % ^ & * ( ) = + ? | [ ] { } ; " < > and then trims and
		// collapses whitespace, so 'Red & Blue (dark)' becomes 'Red Blue dark'.
		return StringUtils.normalizeSpace(actualValue.replaceAll("[`#~%^&*(=+?|\\[\\]\\{}\\;\"<>\")]", ""));
	}
	
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// The default hook returns the query unchanged; callers AND any criteria an override sets
		// with their own.
		return sql;
	}

	/**
	 * The entities whose records this entity's records name (an association names both of its sides).
	 */
	public List<String> getDependentsList() throws Exception {
		return new ArrayList<String>();
	}

	/**
	 * Whether the migration's window on the created time bounds the records (not for an admin entity).
	 */
	public Boolean appendCreatedTimeCriteria() {
		// Read by both getTotalCount and getNextBatch, so the count and the batches use the same
		// window; admin entities are read without any time bound.
		return !entityDetails.isAdminEntity();
	}
}
