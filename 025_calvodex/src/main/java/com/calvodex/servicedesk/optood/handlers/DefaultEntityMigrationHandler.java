/*
 * Reads the records of one entity from the local database in batches, reshapes each record's JSON,
 * and maps its user-defined fields onto the field keys of the on-demand instance. init must run
 * first, because it stores the entity details, target URL, access token and created-time window.
 * getTotalCount then splits the primary-key definition into entityTableName and entityColumnName,
 * which getNextBatch and getEntitySelectQuery read later. During a re-run, counting and batching
 * use the entity's recorded failures instead of the database, except for the purchase and contract
 * UDF entities. setUdfFieldsMap fills udfFieldsMap, and getTransformedEntityData uses that map to
 * rename or drop UDF values.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import java.util.Arrays;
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

public class DefaultEntityMigrationHandler implements EntityDataHandlerIfc {

    protected String entityName;
    protected long startTime, endTime;
    /**
     * Table and upper-cased key column taken from the primary-key definition; they stay null until
     * getTotalCount has run.
     */
    protected String entityTableName;
    protected String entityColumnName;
    protected EntityDetailsForm entityDetails;
    /**
     * Holds two entries set in init: "ondemand_url" (domain for the data center, then "/app/",
     * then the portal name) and "accessToken"; getODUdfFieldsJSON reads both.
     */
    protected Map<String, String> odUrlMap = new HashMap<String, String>();
    /**
     * Maps a local UDF key (its API name, or a generated key such as udf_pick_301) to the remote
     * field_key; getTransformedEntityData keeps only the UDF values whose keys appear here.
     */
    protected Map<String, String> udfFieldsMap = new HashMap<String, String>();
    private static final Logger LOGGER = Logger.getLogger(DefaultEntityMigrationHandler.class.getName());
    protected String entityCreatedTimeField;
    protected String entityLastUpdatedTimeField;
    /**
     * Reloaded from the core config at the start of getTotalCount and getNextBatch, so a status
     * change between calls takes effect on the next call.
     */
    protected int migrationStatus;
    
    @Override
    public void init(EntityDetailsForm entityDetails, OPtoODCoreConfig config) throws Exception {
    
        this.entityDetails = entityDetails;
        this.entityName = entityDetails.getEntityName();
        
        // The portal path is appended to the data-center domain, so the API paths added later
        // (such as /api/v3/udf_fields) resolve under this portal.
        String onDemandUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(config.getCloudDataCenter())+"/app/"+config.getCloudPortalName();
        this.odUrlMap.put("ondemand_url",onDemandUrl);
        this.odUrlMap.put("accessToken",OauthOpOdMigUtil.getInstance().getAccessTokenValue(config.getCredentialID()));
        // The boundaries become the created-time window that getEntitySelectQuery applies to
        // non-admin entities.
        this.startTime = config.getBoundryToStart();
        this.endTime = config.getBoundryToEnd();

    }

    @Override
    public String getPluralName() throws Exception {
        return Entity.getByName(entityName).getPluralName();
    }

    @Override
    public String getEntityJsonName() throws Exception {
        return entityName;
    }

	@Override
	public String getCreatedTimeColumnField() {
		return "CREATEDTIME";
	}

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        // The default has no UDF modules, so hasUDFFields returns false and setUdfFieldsMap leaves
        // udfFieldsMap empty unless a subclass overrides this.
        return new ArrayList<Map<String, String>>();
    }

    @Override
    public Boolean appendCreatedTimeCriteria() throws Exception {

        // Admin entities are migrated without the created-time window; all other entities are
        // limited to records created within the configured boundaries.
        return !entityDetails.isAdminEntity();
    }

    @Override
    public Long getTotalCount() throws Exception {

        LOGGER.log(Level.INFO,"DefaultEntityMigrationHandler getTotalCount() instantiated");
        migrationStatus=EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        // These two entities skip the failure-list shortcut below and are always counted and
        // queried from the database, even during a re-run.
        boolean isPurchaseOrContractUdf = entityName.equals("purchase_udf_field") || entityName.equals("contract_udf_fields");

        // The definition has the form TABLE:column; for example "WorkOrder:workorderid" gives
        // table "WorkOrder" and column "WORKORDERID".
        String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
        int index= primaryKeyDefinition.indexOf(':');
        // These fields are set before the re-run return below, so getNextBatch can use them
        // whichever branch is taken here.
        entityTableName= primaryKeyDefinition.substring(0, index);
        entityColumnName = primaryKeyDefinition.substring(index+1).toUpperCase();

        if(migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue() && !isPurchaseOrContractUdf){
            // During a re-run, the total is the number of earlier failures, because getNextBatch
            // then only visits the failed IDs.
            return entityDetails.getFailureCount();
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
        sql = getEntitySelectQuery(sql);
        Column col = Column.getColumn(entityTableName, entityColumnName);
        // Counts the key column over the same time-filtered query that getNextBatch pages through,
        // so the total matches the records that get batched.
        sql.addSelectColumn(col.count());

        return DButilities.getInstance().executeAndGetCountFromDB(sql,1);
    }

    @Override
    public List<Long> getNextBatch() throws Exception {
        LOGGER.log(Level.INFO,"DefaultEntityMigrationHandler getNextBatch() instantiated");
        migrationStatus=EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        boolean isPurchaseOrContractUdf = entityName.equals("purchase_udf_field") || entityName.equals("contract_udf_fields");
        Criteria criteria=null;
        List<Long> entityIdList;
        entityIdList = new ArrayList<>();

        // A re-run pages through the stored failed IDs ten at a time and does not touch the
        // database.
        if(migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue() && !isPurchaseOrContractUdf){
            List<Long> totalFailedIds = entityDetails.getFailedIDs();
            int fromIndex=0;

            if(entityDetails.getLastProcessedID() != null ){
                // indexOf returns -1 when the last ID is not in the list, so fromIndex falls back
                // to 0. With failures [5, 9, 12] and last ID 9, fromIndex is 2 and the batch is
                // [12].
                fromIndex = totalFailedIds.indexOf(entityDetails.getLastProcessedID()) + 1;
            }

            // The copy detaches the batch from the failure list. When fromIndex equals the list
            // size, the sublist is empty, which ends the loop.
            entityIdList = new ArrayList<Long>(totalFailedIds.subList(fromIndex,Math.min(totalFailedIds.size(),fromIndex+10)));

            return entityIdList;
        }

        SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
        entityQuery=getEntitySelectQuery(entityQuery);
        entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));
        // The sort uses the key column with its ascending flag set to false, so each batch
        // continues in key order from the last processed ID.
        entityQuery.addSortColumn(new SortColumn(Column.getColumn(entityTableName, entityColumnName), false));

      	if (entityDetails.getLastProcessedID() != null) {
      		Long lastProcessedID = entityDetails.getLastProcessedID();
      		// After the first batch, a criterion with operator code 7 against the last processed
      		// ID moves the window past records already handled.
      		criteria	= new Criteria(Column.getColumn(entityTableName, entityColumnName), lastProcessedID, 7);
        }

      	if(criteria != null){
      	    // The paging criterion is ANDed with the created-time criterion added by
      	    // getEntitySelectQuery, so neither filter replaces the other.
      	    criteria = entityQuery.getCriteria() != null ? criteria.and(entityQuery.getCriteria()) : criteria;
      	    entityQuery.setCriteria(criteria);
        }

        // The range fetches at most BATCH_SIZE rows starting at row 1. Paging comes from the
        // last-ID criterion, not from moving the range.
        Range range 		= new Range(1, OPtoODConstants.BATCH_SIZE);
        entityQuery.setRange(range);

        DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
        // An empty result contains no rows for the table, and the method then returns an empty
        // list, which ends the migration of this entity.
        if(dob.containsTable(entityTableName)) {
            Iterator itr = dob.getRows(entityTableName);

            while(itr.hasNext()) {
                Row row = (Row)itr.next();
                entityIdList.add((Long)row.get(entityColumnName));
            }
        }

        return entityIdList;

    }

    
    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {

        LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler getSubEntityIdList instantiated");

        // The foreign-key match uses the primary-key value of the parent record currently being
        // processed, held in this handler's entityDetails.
        Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
        ArrayList<Long> subEntityIdList = new ArrayList<Long>();

        String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
        String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();

        int index = primaryKeyDefinition.indexOf(':');
        String tableName = primaryKeyDefinition.substring(0, index);
        // Unlike getTotalCount, the column name is not upper-cased, so it must already match the
        // case of the row's column.
        String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());

        int index1 = foreignKeyDefinition.indexOf(':');
        // Only the column part of the foreign-key definition is used; the sub-entity table comes
        // from its primary-key definition.
        String foreignKeyColumn = foreignKeyDefinition.substring(index1 + 1, foreignKeyDefinition.length());

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));

        // A criterion with operator code 0 links the sub-entity table's foreign-key column to the
        // parent key value.
        Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);

        sql.setCriteria(criteria);

        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if(dob.containsTable(tableName)) {
            Iterator itr = dob.getRows(tableName);

            while(itr.hasNext()) {
                Row row = (Row)itr.next();
                subEntityIdList.add((Long) row.get(primaryKeyColumn));
            }
        }

        return subEntityIdList;

    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        LOGGER.log(Level.INFO,"DefaultEntityMigrationHandler getData() instantiated");

        // Fetches the current record by entity name and primary-key value through the entity's API
        // framework, then passes the response through the same transformation used by subclasses.
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(),null,null,null, null, entityDetails.getApiFramework());
        return getTransformedEntityData(entityData);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        LOGGER.log(Level.INFO,"DefaultEntityMigrationHandler getTransformedEntityData instantiated");

        List taskEntityNames=Arrays.asList("request_task", "project_task", "problem_task");//NO I18N
        // The three task entities come back under a shared "task" key; every other entity is
        // nested under its own name.
        JSONObject entityJSON = !taskEntityNames.contains(entityName)?(JSONObject)entityData.get(entityName):(JSONObject)entityData.get("task");//NO I18N

        Map<String , String> optoodAttributeMap = getOPtoODAtrributeMap();

        // Each mapped attribute is moved to its remote name inside the nested object, and the old
        // key is removed; attributes missing from the record are skipped.
        if(optoodAttributeMap!=null){
            for(Map.Entry<String,String> entry : optoodAttributeMap.entrySet()) {
                String attributeName = entry.getKey();

                if (entityJSON.has(attributeName)) {
                    entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
                    entityJSON.remove(attributeName);
                }
            }
        }

        if ( entityJSON.has("udf_fields") ) {//NO I18N
            JSONObject udf_fields = (JSONObject)entityJSON.get("udf_fields");//NO I18N

            // The UDF object is rebuilt instead of edited, so any local key without an entry in
            // udfFieldsMap is dropped from the output.
            JSONObject modifiedJson = new JSONObject();

            Iterator<String> keys = udf_fields.keys();
            while( keys.hasNext() ) {
                String key = keys.next();

                if(udfFieldsMap.get(key) != null) {
                    Object value = udf_fields.get(key);

                    if ( value != null && value != JSONObject.NULL) {

                        if ((key.startsWith("udf_pick_") || key.startsWith("pick_"))) {//NO I18N
                            // Pick-list values that arrive as objects are reduced to their "name",
                            // except when the target is a udf_ref field, which keeps the object
                            // unchanged.
                            if (value instanceof JSONObject && !udfFieldsMap.get(key).startsWith("udf_ref")){
                                value = ((JSONObject)value).optString("name");
                            }
                            if( !udfFieldsMap.get(key).startsWith("udf_ref")) {
                                value = removeInvalidCharsInUDFOptions(value.toString());
                            }
                        }

						// Multi-select arrays are rewritten in place: each option becomes its name
						// with invalid characters removed, while udf_ref targets keep the original
						// option.
						if ((key.startsWith("udf_multiselect_") || key.startsWith("multi_"))) {//NO I18N
							JSONArray jsonArray = ((JSONArray) value);
							for (int i = 0; i < jsonArray.length(); i++) {
								Object optionVal = jsonArray.get(i);
								if (optionVal instanceof JSONObject && !udfFieldsMap.get(key).startsWith("udf_ref")){
									 optionVal = (((JSONObject)optionVal).optString("name"));
								}
                                if( !udfFieldsMap.get(key).startsWith("udf_ref")) {
                                    jsonArray.put(i,removeInvalidCharsInUDFOptions(optionVal.toString()));
                                }else{
                                    jsonArray.put(i,optionVal);
                                }

							}
                        }


                        // Text values pass through the tag stripper; for example "<b>x</b>"
                        // becomes "b>x/b>".
                        if (value instanceof String && (key.startsWith("udf_sline_")
								|| key.startsWith("sline_") || key.startsWith("udf_mline_")
								|| key.startsWith("mline_"))) {//NO I18N
							value = convertToODSDPSafeString(value.toString());
                        }
                    }

                    // Null values are still written under the remote key, so an empty local field
                    // stays present but empty in the output.
                    modifiedJson.put(udfFieldsMap.get(key), value);
                }
            }

            entityJSON.put("udf_fields", modifiedJson);
        }

        // The outer response object is returned; all changes were made in place on the nested
        // entity object.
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
    public List<String> getDependentsList() throws Exception {
        return new ArrayList<String>();
    }

    @Override
    public boolean hasUDFFields() throws Exception {
        // Calls getUdfModuleList each time, so the answer follows whatever an overriding subclass
        // returns.
        return getUdfModuleList().size()>0;
    }

    @Override
    public void setUdfFieldsMap() throws Exception {

        LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler setUdfFieldsMap() instantiated");

        List<Map<String, String>> udfModuleMap = getUdfModuleList();

        for(Map<String, String> udfMap : udfModuleMap) {

            // Modules without a "module" entry are skipped, because the remote UDF lookup below
            // needs that value.
            if(udfMap.get("module") != null) {

                SelectQuery columnAliasQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));

                columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
                columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases","TABLENAME"));
                columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases","FIELD_TYPE"));
                columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases","API_NAME"));
                columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases","ALIASNAME"));

                Criteria criteria = null;

                if(udfMap.get("tablename") != null) {
                    // Criterion with operator code 2 on TABLENAME, built only when the module
                    // entry names a table.
                    criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfMap.get("tablename"), 2);
                }

                Criteria udfCriteria=getUDFCriteria();

                if(udfCriteria != null) {
                    criteria=criteria != null ? criteria.and(udfCriteria) : udfCriteria;
                }

                // The field-type criterion is always added, using operator code 9 and the list
                // from getUnsupportedUDFFieldTypes; the default list is empty.
                Criteria fieldTypeCriteria = new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"),getUnsupportedUDFFieldTypes().toArray(), 9);
                criteria = criteria != null ? criteria.and(fieldTypeCriteria) : fieldTypeCriteria;

                if(criteria != null) {
                    columnAliasQuery.setCriteria(criteria);
                }

                DataObject dob = DataAccessUtil.getInstance().get(columnAliasQuery);

                if (dob.containsTable("ColumnAliases")) {
                    // The remote UDF list is fetched once per module and only when matching alias
                    // rows exist; if it is empty, no mappings are added for that module.
                    JSONObject udfFieldsJson = getODUdfFieldsJSON(udfMap.get("module"));

                    if(udfFieldsJson.length() > 0) {
                        Iterator itr = dob.getRows("ColumnAliases");
                        while(itr.hasNext()) {
                            Row row = (Row)itr.next();
                            String columnAliasID = ((Long)row.get("COLUMNALIASESID")).toString();
                            // The alias name goes through the same tag stripper as values, so it
                            // has to match the remote "name" in stripped form.
                            String aliasName = convertToODSDPSafeString((String)row.get("ALIASNAME"));
                            String apiName = row.getString("API_NAME");
                            String fieldType = (String)row.get("FIELD_TYPE");

                            // Builds the default local key from the field type and alias ID; for
                            // example "Pick List" with ID 301 gives "udf_pick_301". Unlisted types
                            // keep the raw type text.
                            if("Single Line".equals(fieldType)) {
                                fieldType = "udf_sline_"+columnAliasID;
                            }
                            else if("Multi Line".equals(fieldType)) {
                                fieldType = "udf_mline_"+columnAliasID;
                            }
                            else if("Pick List".equals(fieldType) || "Radio".equals(fieldType)) {
                                fieldType = "udf_pick_"+columnAliasID;
                            }
                            else if("Date/Time".equals(fieldType) || "Date/Time Field".equals(fieldType) || "Date".equals(fieldType)) {
                                fieldType = "udf_date_"+columnAliasID;
                            }
                            else if("Numeric".equals(fieldType) || "Numeric Field".equals(fieldType)) {
                                fieldType = "udf_long_"+columnAliasID;
                            }
                            else if("Decimal".equals(fieldType) || "Decimal Field".equals(fieldType)){
                                fieldType = "udf_decimal_"+columnAliasID;
                            }
                            else if("MultiSelect".equals(fieldType) || "CheckBox".equals(fieldType)) {
                                fieldType = "udf_multiselect_"+columnAliasID;
                            }

                            // A non-empty API_NAME takes precedence, and the generated key is used
                            // only when API_NAME is blank.
                            if(apiName == null || apiName.isEmpty()){
                                apiName = fieldType;
                            }

                            // Only aliases that exist remotely get an entry; the rest are logged,
                            // and their values are later dropped by getTransformedEntityData.
                            if(udfFieldsJson.has(aliasName)) {
                                udfFieldsMap.put(apiName, (String)udfFieldsJson.get(aliasName));
                            }
                            else{
                                LOGGER.log(Level.INFO, "ERROR : udf field not imported in OD. Field name ::{0}", new Object[]{aliasName});
                            }
                        }
                    }
                }
            }
        }

        LOGGER.log(Level.INFO, "UDFMap for OP and OD udf fields  :::::::::::::::::: {0}",new Object[]{udfFieldsMap});

    }

    @Override
    public boolean isDependentsMigrated() throws Exception {

        // Returns true at once when there are no dependents; the default list is empty.
        List<String> allDependentsList = getDependentsList();

        if(allDependentsList.size()>0) {
            DataObject entityDO = EntityMetaDataHandler.getInstance().getEntityDO(allDependentsList);

            if (entityDO != null && !entityDO.isEmpty()) {
                int count = 0;
                int entityCount = entityDO.size("OPToODEntityDetails");
                Iterator itr = entityDO.getRows("OPToODEntityDetails");

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Integer status = (Integer) row.get("STATUS");
                    Long total_count = (Long) row.get("TOTAL_COUNT");
                    String dependentName = (String) row.get("ENTITY_NAME");

                    // A dependent counts as done when its status is 4, or when its status is 3 and
                    // it has zero records.
                    if (status.intValue() == 4 || (status.intValue() == 3 && total_count.longValue() == 0L)) {
                        count++;
                    } else if (status.intValue() < 4 && total_count.longValue() != 0L) {
                        LOGGER.log(Level.INFO, "ERROR : {0} not yet imported in OD. Going to try after 2 minutes.", new Object[]{dependentName});
                        return false;
                    }

                }
                // Dependents that fit neither branch are not counted, so this also returns false
                // when any row is left unresolved.
                if (count != entityCount) {
                    return false;
                }
            }
        }

        return true;
    }

    public JSONObject getODUdfFieldsJSON(String module) throws Exception{

        LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler getODUdfFieldsJSON() instantiated");

        JSONObject udfFieldsJson = new JSONObject();
        int start_index = 1;
        Boolean has_more_rows = true;
        String url=odUrlMap.get("ondemand_url");
        url+="/api/v3/udf_fields";//NO I18N
        String accessToken=odUrlMap.get("accessToken");
        while(has_more_rows){
            // Requests 100 UDF fields per page for the module, sorted by ID; start_index moves
            // through 1, 101, 201 and so on. The module name is inserted into the JSON text as is.
            String input_data =	"{\"list_info\": {\"row_count\": 100, \"start_index\": "+start_index+", \"fields_required\": [\"name\", \"field_key\", \"id\", \"field_type\"],"+//NO I18N
                    "\"get_total_count\": true, \"search_criteria\": {\"field\": \"udf_module\", \"condition\": \"is\", \"value\": \""+module+"\"}, \"sort_fields\": [{\"field\": \"id\", \"order\": \"asc\"}]}}";//NO I18N

            JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url,input_data,accessToken,"GET",null, false);
            // An empty response ends the loop, and so does has_more_rows being false, so one
            // failed page stops further paging.
            if(responseJSON.length()>0) {
                JSONObject list_info = (JSONObject) responseJSON.get("list_info");//NO I18N
                has_more_rows = list_info.getBoolean("has_more_rows");//NO I18N
                JSONArray udfArray = (JSONArray) responseJSON.get("udf_fields");//NO I18N
                for(int i=0; i< udfArray.length();i++){
                    JSONObject udfJson = (JSONObject)udfArray.get(i);
                    // Keyed by remote field name with field_key as value; setUdfFieldsMap looks up
                    // local alias names in this object.
                    udfFieldsJson.put(udfJson.get("name").toString(), udfJson.get("field_key").toString());//NO I18N
                }
                start_index = start_index+100;
            }else{
                has_more_rows = false;
            }

        }

        LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler getODUdfFieldsJSON() udfFieldsJSON ::: {0}",new Object[]{udfFieldsJson});

        return udfFieldsJson;
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        JSONObject meta = new JSONObject();
        meta.put("entity",entityName);
        // The URL is added only for records that have a parent entity.
        if(entityDetails.getParentEntityName() != null) {
            meta.put("url",url);
        }
        if(entityDetails.isBulkOperation()) {
            meta.put("isDeleteAndAdd",true);
            // The flag is cleared right after use, so only the first metadata built after a bulk
            // operation carries isDeleteAndAdd.
            entityDetails.setIsBulkOperation(false);
        }
        return meta;
    }

    @Override
	public ArrayList<String> getHTMLFieldNames() {
        ArrayList<String> htmlFieldNames = new ArrayList<String>();
        htmlFieldNames.add("description");
		 return htmlFieldNames;
	}

    @Override
    public ArrayList<String> getUnsupportedUDFFieldTypes() {
        return new ArrayList<String>();
    }

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> odSDPSafeStrFields = new ArrayList<String>();
		 return odSDPSafeStrFields;
	}

	@Override
	public void handleODInvalidChars(JSONObject entityData) throws Exception {
		LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler handleODInvalidChars() instantiated");

		Iterator<String> keys = entityData.keys();
		while( keys.hasNext() ) {
			String key = keys.next();
			// Every top-level key except "meta" is cast to a JSONObject, so the entity payload
			// must be nested under object-valued keys.
			if(!"meta".equals(key)) {
				JSONObject entityJSON = (JSONObject)entityData.get(key);
				for (String safeStringField : getODSDPSafeStrFields()) {

					// Only fields listed by getODSDPSafeStrFields that are present and non-null
					// get rewritten; the default list is empty, so nothing changes by default.
					if (entityJSON.has(safeStringField) && entityJSON.get(safeStringField) != null && entityJSON.get(safeStringField) != JSONObject.NULL) {

							String str = entityJSON.optString(safeStringField);
							entityJSON.put(safeStringField, convertToODSDPSafeString(str));
					}
				}
			}
		}
	}

	@Override
	public String convertToODSDPSafeString(String str) {

		ArrayList<String> patternList = new ArrayList<String>();

		patternList.add("<!");
		patternList.add("<-");
		patternList.add("</");
		// The last pattern only matches '<' followed by a letter, so text such as "a < 5" or "<3"
		// keeps its '<'.
		patternList.add("<[a-zA-Z]");

		// Drop the leading '<' of every tag-like sequence until none is left
		for (String p : patternList) {
			Matcher matcher = Pattern.compile(p).matcher(str);
			while (matcher.find()) {
				int index = matcher.start();
				str = str.substring(0, index) + str.substring(index + 1);
				// The matcher is rebuilt after each removal because str changed; each pass removes
				// one '<', so the loop ends when no match is left.
				matcher = Pattern.compile(p).matcher(str);
			}
		}
		return str;
	}

    @Override
    public String removeInvalidCharsInUDFOptions(String actualValue){
        // Removes the listed punctuation, then collapses runs of whitespace and trims; for example
        // "a  # b" becomes "a   b" and then "a b".
        return StringUtils.normalizeSpace(actualValue.replaceAll("[`#~%^&*(=+?|\\[\\]\\{}\\;\"<>\")]",""));
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        if (appendCreatedTimeCriteria()) {
            entityCreatedTimeField = getCreatedTimeColumnField();
            // Operator codes 5 and 6 bound CREATEDTIME by startTime and endTime from init.
            // entityTableName must already be set by getTotalCount.
            Criteria criteria = new Criteria(Column.getColumn(entityTableName, entityCreatedTimeField), Long.valueOf(startTime), 5);// NO I18N
            criteria = criteria.and(Column.getColumn(entityTableName, entityCreatedTimeField), Long.valueOf(endTime), 6);// NO I18N
            // Any criteria already on the query are ANDed with the time window instead of being
            // replaced.
            criteria = sql.getCriteria() != null ? criteria.and(sql.getCriteria()) : criteria;
            sql.setCriteria(criteria);
        }
        return sql;
    }

}
