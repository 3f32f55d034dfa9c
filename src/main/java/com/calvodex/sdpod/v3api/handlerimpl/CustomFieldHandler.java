/*
 * Handles custom field records through the v3 API and keeps report metadata in step with them. On
 * create, convertToDO resolves the owning module or CMDB template name, registers a sub-module for
 * reference-entity fields, and adds a report column for each entry of the module-to-sub-module
 * map; handleDelete removes the matching report entries. Query builders drop the TemplateFields
 * join when the parent is custom_module and add a TEMPLATEID filter when the parent is
 * custom_template. handleOperation implements associate and dissociate under a custom_template
 * parent by checking field ids against the template's entity and then writing or deleting
 * TemplateFields rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFieldHandler extends DefaultEntityHandler
{
	private static final String ASSOCIATE = "associate";
	private static final String DISSOCIATE = "dissociate";
	/**
	 * Joins module name and column name into a sub-module name in handleDelete; convertToDO builds
	 * the same name with a literal space, so the two must stay equal or deletes will miss the
	 * entries.
	 */
	private static final String SEP = " ";
	
	public CustomFieldHandler(Entity entity)
	{
		super(entity);
	}
	/**
	 * Builds the DataObject through the parent class first, then writes report metadata as a side
	 * effect; the DataObject is returned unchanged.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// convert the Json to DO
		DataObject dob = super.convertToDO(apiRequest);

		// get the JSON of the bean object
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();

		// The field type drives the reference-entity branch and supplies the report data type and
		// the selectable flag for every column added below.
		String fieldTypeStr = bean.getString("field_type");
		CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);

		boolean isCMDB = CustomModuleUtil.isCMDB(apiRequest);
		JSONObject parentBean;
		String moduleName;

		// CMDB fields hang off a "template" object in the request, all others off a "module"
		// object.
		if(isCMDB)
		{
			parentBean = bean.getJSONObject("template");
		}
		else
		{
			parentBean = bean.getJSONObject("module");
		}

		// Uses the display name sent in the request when present, so the database lookup in
		// getModuleName runs only when just an id is given.
		if(parentBean.has("display_name"))
		{
			moduleName = parentBean.getString("display_name");
		}
		else
		{
			moduleName = getModuleName(Long.valueOf(parentBean.getLong("id")), isCMDB);
		}

		// Keeps the name from before the CMDB remapping below; the User check inside the loop
		// compares against this original name.
		String templateName = moduleName;
		// relational_mapping must have the form TABLE.COLUMN; for example "CustomTable.COL1" gives
		// tableName CustomTable and columnName COL1, and a value with no dot makes relMap[1]
		// throw.
		String[] relMap = bean.getString("relational_mapping").split("\\.");
		String tableName = relMap[0];
		String columnName = relMap[1];
		String displayName = bean.getString("display_name");
		boolean displayStatus = true;
		// -1 means the column belongs to no sub-module; reference fields replace it with the id of
		// the sub-module they create.
		Long map2submodule = Long.valueOf(-1L);
		// New columns go after the module's current highest order id, so a maximum of 12 gives 13.
		Long orderid = Long.valueOf(ReportAPI.getInstance().getMaximumOrderIdForModule(moduleName).longValue() + 1L);

		// For reference-entity fields outside the Technician module, joins the referred entity's
		// table so reports can show its name column next to the raw id.
		if((!"Technician".equals(moduleName)) && fieldType == CustomModuleConstants.CustomFieldType.REF_ENTITY)
		{
			Entity refEnt = Entity.getByName(bean.getString("refer_entity"));
			String refTable = refEnt.getIdentifierField().getTableName();

			String refIdColumn = refEnt.getIdentifierField().getColumnName();

			String refColumn = refEnt.getFieldByName("name").getColumnName();
			// The join condition reads tableName.columnName=refTable.refIdColumn and is added as a
			// LEFT join, so records with no reference stay in the report.
			String criteria = tableName + "." + columnName + "=" + refTable + "." + refIdColumn;

			// The sub-module is named module name, a space, then the column; handleDelete rebuilds
			// exactly this name to remove it.
			map2submodule = ReportAPI.getInstance().addSubModule(moduleName, moduleName + " " + columnName, refTable, refTable, criteria, "LEFT");

			ReportAPI.getInstance().addReportColumnDetails(moduleName, moduleName + " " + columnName, refColumn, refColumn, displayName, null, Boolean.valueOf(false), Boolean.valueOf(displayStatus), Long.valueOf(-1L), "java.lang.String", orderid, Boolean.valueOf(false), null);
			// Once the name column is visible, the raw id columns below are hidden and placed one
			// slot later; with orderid 13 the name column gets 13 and the id columns get 14.
			displayStatus = false;
			orderid = Long.valueOf(orderid.longValue() + 1L);
		}

		if(isCMDB)
		{
			// For CMDB, swaps the internal CI type name for its report module name when one
			// exists; a null or empty result keeps the original name.
			String exactCITypeName = ReportUtil.getReportModuleNameFromInternalCiType(moduleName);

			if((exactCITypeName != null) && (!"".equals(exactCITypeName)))
			{
				moduleName = exactCITypeName;
			}
		}

		HashMap<String, String> moduleSubModuleMap;

		// Keys are module names and values are sub-module names; one report column is added per
		// entry.
		moduleSubModuleMap = CustomModuleUtil.getModuleSubModuleMap(moduleName);

		Set<String> keysSet = moduleSubModuleMap.keySet();
		Iterator iterator = keysSet.iterator();

		while(iterator.hasNext())
		{
			// Sets the is_user_submodule thread-local flag when MDH is set up and the user has the
			// SDOrgAdmin role, or when MDH is not set up and the original module is User; it is
			// set before the column for that entry is added.
			Boolean isESMDirectory = Boolean.valueOf((MDHSettings.getInstance().isMDHSetup()) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")));

			if((isESMDirectory.booleanValue()) || ((!MDHSettings.getInstance().isMDHSetup()) && (templateName.equals("User"))))
			{
				MDHThreadLocal.setAdditionalInfo("is_user_submodule", "true");
			}

			String moduleNameTemp = (String)iterator.next();
			String displayNameTemp = "";
			String subModuleNameTemp = moduleSubModuleMap.get(moduleNameTemp);

			// Prefixes the label so the same field shown through a technician or user sub-module
			// gets a distinct name, for example Tech_Cost or User_Cost.
			if(subModuleNameTemp.equals("Technician Additional Fields"))
			{
				displayNameTemp = "Tech_" + displayName;
			}
			else
			{
				// For a user sub-module keyed by a different module, the key's last two characters
				// are cut off to get the module name, so a key of length 9 becomes its first 7
				// characters.
				if((subModuleNameTemp.equals("User Additional Fields")) && (!moduleName.equals(moduleNameTemp)))
				{
					moduleNameTemp = moduleNameTemp.substring(0, moduleNameTemp.length() - 2);
					displayNameTemp = "User_" + displayName;
				}
				else
				{
					displayNameTemp = displayName;
				}

			}

			// Adds the raw column under each sub-module, hidden when a name column was added
			// above, linked to map2submodule, with type and selectability taken from the field
			// type.
			ReportAPI.getInstance().addReportColumnDetails(moduleNameTemp, subModuleNameTemp, columnName, columnName, displayNameTemp, null, Boolean.valueOf(false), Boolean.valueOf(displayStatus), map2submodule, fieldType.getReportDataType(), orderid, Boolean.valueOf(fieldType.isSelectable()), null);
		}

		return dob;
	}

	/**
	 * Reads DISPLAY_NAME for the id from TemplateDefinition for CMDB, or from EntityDefinition
	 * otherwise.
	 */
	private String getModuleName(Long id, boolean isCMDB) throws Exception {
		String tableName = isCMDB ? "TemplateDefinition" : "EntityDefinition";
		String idColumn = isCMDB ? "TEMPLATEID" : "ENTITYID";
		Criteria crit = new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL);
		DataObject dob1 = DataAccessUtil.getInstance().get(tableName, crit);
		return (String)dob1.getFirstValue(tableName, "DISPLAY_NAME");
	}

	/**
	 * Deletes through the parent class first, then removes the report metadata that convertToDO
	 * added, resolving the module name the same way as on create.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject bean) throws DataAccessException, Exception
	{

		super.handleDelete(entityDO, apiRequest, bean);

		CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(bean.getString("field_type"));

		boolean isCMDB = CustomModuleUtil.isCMDB(apiRequest);
		JSONObject parentBean = isCMDB ? bean.getJSONObject("template") : bean.getJSONObject("module");

		String moduleName = parentBean.has("display_name") ? parentBean.getString("display_name") : getModuleName(Long.valueOf(parentBean.getLong("id")), isCMDB);

		// Only the column part of relational_mapping is needed, since the report entries are keyed
		// by column name.
		String columnName = bean.getString("relational_mapping").split("\\.")[1];

		// Mirrors the create path: removes the reference sub-module and its name column, both
		// keyed by moduleName + SEP + columnName.
		if((!"Technician".equals(moduleName)) && fieldType == CustomModuleConstants.CustomFieldType.REF_ENTITY)
		{
			ReportAPI.getInstance().deleteSubmodule(moduleName, moduleName + SEP + columnName);
			ReportAPI.getInstance().deleteColumnDetails(moduleName, moduleName + SEP + columnName, columnName);
		}


		// Per-sub-module column entries are removed only for CMDB here; for non-CMDB fields only
		// the reference entries above are removed.
		if(isCMDB)
		{
			// internalName keeps the template name for the Technician check, because moduleName
			// may be replaced just below.
			String internalName = moduleName;
			Criteria internalCITypeCrit = new Criteria(Column.getColumn("InternalCIType","TYPENAME"), internalName, QueryConstants.EQUAL);
			DataObject internalDataObject = DataAccessUtil.getInstance().get("InternalCIType", internalCITypeCrit);

			// When the name matches an InternalCIType row, its TYPEID is turned into the CI type
			// name used by the sub-module map; otherwise the template name is used as it is.
			if (!(internalDataObject.isEmpty()))
			{
				Row internalRow = internalDataObject.getFirstRow("InternalCIType");
				Long ciTypeId = (Long) internalRow.get("TYPEID");
				moduleName = CustomModuleUtil.getCITypeName(ciTypeId);
			}

			HashMap<String, String> moduleSubModuleMap = CustomModuleUtil.getModuleSubModuleMap(moduleName);
			Set<String> keysSet = moduleSubModuleMap.keySet();
			Iterator iterator = keysSet.iterator();

			while (iterator.hasNext())
			{
				String moduleNameTemp = (String) iterator.next();
				String subModuleNameTemp = moduleSubModuleMap.get(moduleNameTemp);

				// for user sub-modules drop the two-character suffix from the module name
				if (("User Additional Fields".equalsIgnoreCase(subModuleNameTemp)) && (!moduleName.equals(moduleNameTemp)))
				{
					// A key of length n becomes its first n-2 characters, the same trimming
					// convertToDO applies when adding the column.
					moduleNameTemp = moduleNameTemp.substring(0, moduleNameTemp.length() - 2);
				}
				else if (("Technician Additional Fields".equalsIgnoreCase(subModuleNameTemp)) && ("Technician".equalsIgnoreCase(internalName)))
				{
					subModuleNameTemp = moduleSubModuleMap.get(moduleNameTemp);
				}

				// Removes this field's column from each sub-module entry found in the map.
				ReportAPI.getInstance().deleteColumnDetails(moduleNameTemp, subModuleNameTemp, columnName);
			}
		}
	}
	/**
	 * Lets queries built elsewhere get the same custom_template TEMPLATEID filter used by this
	 * handler's own queries.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) {
		applyTemplateCriteria(query, apiRequest);
	}


	/**
	 * Under a custom_module parent, builds the query from the entity's tables without
	 * TemplateFields and filters on FIELDID, so a field read at module level is not tied to any
	 * template row; other parents use the parent class query, and both then get the template
	 * filter.
	 */
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery query=null;
		APIRequest apiRequest = APIContext.getAPIRequest();
		NavigationInfo navInfo = apiRequest.navigationInfo;
		String parent = navInfo.getParentEntity().getName();
		if("custom_module".equals(parent))
		{
		List<String> allTables = entity.getAllTables();
		List<String> allTables1 = new ArrayList<String>();
		allTables1.addAll(allTables);
		allTables1.remove("TemplateFields");
		// One join flag per remaining table; setting all of them to true makes every join a left
		// join, so a field still comes back when a joined table has no row for it.
		boolean[] isLeftJoins = new boolean[allTables1.size()]; 
		Arrays.fill(isLeftJoins, true); 
		Criteria crit = new Criteria(Column.getColumn("CustomFieldDefinition", "FIELDID"), id, QueryConstants.EQUAL);
		query = QueryConstructor.get(allTables1, isLeftJoins, crit);
		}
		else
		{
		query = super.getSelectQueryForEntityGet(id);
		}
		applyTemplateCriteria(query, apiRequest);
		return query;
	}
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity,
														 Field referringField,
														 Long referringEntityId,
														 JSONObject params,
														 APIRequest apiRequest) throws Exception {
		// Lists allowed values through the parent class, then narrows them to the current template
		// when the request is under custom_template.
		SelectQuery query = super.getSelectQueryForAllowedValues(referringEntity,
				referringField, referringEntityId, params, apiRequest);
		applyTemplateCriteria(query, apiRequest);
		return query;
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		return super.getFieldsForAllowedValues();
	}
	/**
	 * Builds a TemplateFields.TEMPLATEID equal to parent id criterion only when the request is
	 * under custom_template with a parent id, and ANDs it onto any existing criteria; with no
	 * existing criteria and no template, the query is left untouched.
	 */
	private void applyTemplateCriteria(SelectQuery query, APIRequest apiRequest) {
		Criteria crit = null;
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if(navInfo != null && navInfo.getParentEntity().getName().equals("custom_template") && navInfo.getParentId() != null) {
			crit = new Criteria(Column.getColumn("TemplateFields", "TEMPLATEID"), navInfo.getParentId(), QueryConstants.EQUAL);
		}
		Criteria oldCrit = query.getCriteria();
		if(oldCrit != null) {
			crit = oldCrit.and(crit);
		}
		if(crit != null) {
			query.setCriteria(crit);
		}
	}
	/**
	 * Lists from the list-view tables, dropping TemplateFields under a custom_module parent to
	 * match getSelectQueryForEntityGet; the removal works on a copy of the returned list.
	 */
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		List listViewTables = entity.getAllTablesForListView();
		NavigationInfo navInfo = APIContext.getNavigationInfo();
		String parent = navInfo.getParentEntity().getName();
		List<String> listViewTables1 = new ArrayList<String>();
		listViewTables1.addAll(listViewTables);
		if("custom_module".equals(parent))
		{
			listViewTables1.remove("TemplateFields");
		}
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables1);
		return query;
	}
	/**
	 * Under a custom_module parent, template-only fields are not selected, since TemplateFields is
	 * left out of the query there.
	 */
	@Override
	protected void addColumnInSelectQuery(SelectQuery query, Field field)
            throws Exception {
		NavigationInfo navInfo = APIContext.getNavigationInfo();
		String parent = navInfo.getParentEntity().getName();
		List<String> skipFields = Arrays.asList("template", "index", "mandatory", "readonly", "template_default_value");
		if("custom_module".equals(parent) && skipFields.contains(field.getName()))
		{
			return;
		}
		else
		{
		super.addColumnInSelectQuery(query, field);
		}
	}
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		// Authorization is checked first, so a denied request throws error 4002 before any input
		// is read.
		AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName,false);

		if (!(isAuthorized(authInfo, null, null, apiRequest)))
		{
			throw new SDPAPIException(4002);
		}

		String parent = apiRequest.navigationInfo.getParentEntity().getName();
		List<String> supOper = Arrays.asList(ASSOCIATE,DISSOCIATE);

		// associate and dissociate are accepted only under a custom_template parent and throw
		// error 4007 elsewhere; other operations fall through to the parent class.
		if(supOper.contains(apiRequest.convenienceOperationName) && !parent.equals("custom_template")) {
			throw new SDPAPIException(4007);
		}
		if(supOper.contains(apiRequest.convenienceOperationName))
		{
			JSONObject inputJson = apiRequest.inputData.getInputJSON();
			// The array of field objects is read from the payload's first key, whatever that key
			// is named.
			JSONArray inputArray = inputJson.getJSONArray(inputJson.keys().next());
			int len = inputArray.length();
			List<Long> failedIds = new ArrayList<Long>();
			List<Long> validatedIds = new ArrayList<Long>();
			for(int i =0; i < len; i++)
			{
				JSONObject json = inputArray.getJSONObject(i);
				// For associate, entries without index fail at once because FIELD_INDEX is set
				// from it; dissociate needs only id.
				if(apiRequest.convenienceOperationName.equals(ASSOCIATE) && !json.has("index"))
				{
					failedIds.add(json.getLong("id"));
				}
				else
				{
					validatedIds.add(json.getLong("id"));
				}
			}
			Long templateId = apiRequest.navigationInfo.getParentId();
			// Splits the remaining ids into fields that belong to the template's entity and fields
			// that do not; both lists end up in the response.
			HashMap<String, List<Long>> validatedJson = validateInputIDs(validatedIds, templateId);
			EntityOrRelationshipResponse er=null;
			validatedIds = validatedJson.get("validatedIds");
			failedIds.addAll(validatedJson.get("failedIds"));
			// Loads TemplateFields rows for the validated fields across all templates; the match
			// on this template happens per row below.
			SelectQuery sql = new SelectQueryImpl(Table.getTable("TemplateFields"));
			sql.addSelectColumn(Column.getColumn("TemplateFields", "*"));
			Criteria crit = new Criteria(Column.getColumn("TemplateFields", "FIELDID"), validatedIds.toArray(), QueryConstants.IN);
			sql.setCriteria(crit);

			EntityMessages messages = null;
			if(apiRequest.convenienceOperationName.equals(ASSOCIATE))
			{
				er = new EntityOrRelationshipResponse("associations");
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				// Walks the input in its original order so response messages follow the request;
				// failed entries are skipped here.
				for(int i = 0;i < len; i++)
				{
					JSONObject json = inputArray.getJSONObject(i);
					Long id =json.getLong("id");
					messages = new EntityMessages();
					if(validatedIds.contains(id))
					{
						Criteria crit1 = new Criteria(Column.getColumn("TemplateFields", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
						crit1 = crit1.and(new Criteria(Column.getColumn("TemplateFields", "FIELDID"), id, QueryConstants.EQUAL));
						// An existing link for this template is updated in place, so associating
						// the same field twice changes its index and flags instead of adding a
						// second row.
						Row row = dob.getRow("TemplateFields", crit1);
						if(row == null)
						{
							row = new Row("TemplateFields");
							row.set("FIELDID", id);
							row.set("TEMPLATEID", templateId);
							row.set("FIELD_INDEX", json.getLong("index"));
							// mandatory and readonly are written only when sent; otherwise new
							// rows leave them unset and existing rows keep their values.
							if(json.has("mandatory"))
								row.set("MANDATORY", json.getBoolean("mandatory"));
							if(json.has("readonly"))
								row.set("READONLY", json.getBoolean("readonly"));
							dob.addRow(row);
						}
						else
						{
							row.set("FIELD_INDEX", json.getLong("index"));
							if(json.has("mandatory"))
								row.set("MANDATORY", json.getBoolean("mandatory"));
							if(json.has("readonly"))
								row.set("READONLY", json.getBoolean("readonly"));
							dob.updateRow(row);
						}
						messages.setEntityID(id);
						er.addMessages(messages);
					}
				}
				// All adds and updates are saved together in one update call after the loop.
				DataAccessUtil.getInstance().update(dob);
				// Ids that failed either check are reported together in one failure message with
				// error code 4001.
				if(failedIds.size() > 0)
				{
					messages = new EntityMessages();
					JSONObject msgObj = new JSONObject();
					msgObj.put("failed_ids", failedIds);
					messages.addFailure(new SDPAPIException(4001,msgObj));
					er.addMessages(messages);
				}

			
				return new APIResult(er);
			}
			else if(apiRequest.convenienceOperationName.equals(DISSOCIATE))
			{
				er = new EntityOrRelationshipResponse("dissociations");
				// remove the fields only from the current template
				DataAccessUtil.getInstance().delete(crit.and(new Criteria(Column.getColumn("TemplateFields", "TEMPLATEID"), templateId, QueryConstants.EQUAL)));
				messages = new EntityMessages();
				if(failedIds.size() > 0)
				{
					JSONObject msgObj = new JSONObject();
					msgObj.put("failed_ids", failedIds);
					messages.addFailure(new SDPAPIException(4001,msgObj));
				}
				er.addMessages(messages);
				return new APIResult(er);
			}
		}
		
		
		return super.handleOperation(apiRequest);
	}
	/**
	 * Returns validatedIds and failedIds: an id passes when it exists in CustomFieldDefinition and
	 * its ENTITYID equals the template's ENTITYID, found by a subquery; for ids [5, 9] where only
	 * 5 belongs to that entity, the result is validatedIds [5] and failedIds [9].
	 */
	private HashMap<String, List<Long>> validateInputIDs(List<Long> idArray, Long templateId) throws Exception
	{
		List<Long> validatedIds = new ArrayList<Long>();
		// Starts with every id marked as failed and removes each one the query finds, so an empty
		// result leaves all of them failed.
		List<Long> failedIds = new ArrayList(idArray);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CustomFieldDefinition"));
        sql.addSelectColumn(Column.getColumn("CustomFieldDefinition", "FIELDID"));
		Criteria crit = new Criteria(Column.getColumn("CustomFieldDefinition", "FIELDID"), idArray.toArray(), QueryConstants.IN);
		SelectQuery derivedSql = new SelectQueryImpl(Table.getTable("TemplateDefinition"));
		derivedSql.addSelectColumn(Column.getColumn("TemplateDefinition", "ENTITYID"));
		derivedSql.setCriteria(new Criteria(Column.getColumn("TemplateDefinition", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		DerivedColumn derCol = new DerivedColumn("ENTITYID", derivedSql);
		crit = crit.and(new Criteria(Column.getColumn("CustomFieldDefinition","ENTITYID"), derCol, QueryConstants.IN));
        sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
        if(dob.containsTable("CustomFieldDefinition"))
        {
            Iterator<Row> rowIter = dob.getRows("CustomFieldDefinition");
            while(rowIter.hasNext())
            {
                Row row = rowIter.next();
                Long id = (Long) row.get("FIELDID");
                validatedIds.add(id);
				// id is a Long, so this calls remove(Object) and removes the value rather than an
				// index.
				failedIds.remove(id);
            }
        }
		HashMap<String, List<Long>> returnMap = new HashMap();
		returnMap.put("validatedIds", validatedIds);
		returnMap.put("failedIds", failedIds);
        return returnMap;
	}
}
