package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The personal data (PII) that the data protection compliance removes: the fields of each module
 * that hold it, the value that replaces it, and, when a user is deleted under a compliance, the
 * removal of the user's data by each module's handler, recorded in UserDeletionProperties.
 */
public class PIIUtil
{
	private static Logger logger = Logger.getLogger(PIIUtil.class.getName());
	private static PIIUtil piiUtil = null;

	/** The text that stands where removed personal data was. */
	private static final String PII_REPLACEMENT = "***";

	/** The module whose fields each table holds. */
	private static final Map<String, String> TABLE_MODULES = new HashMap<String, String>();
	static
	{
		TABLE_MODULES.put("WorkOrder", "INCIDENT");
		TABLE_MODULES.put("WorkOrder_Fields", "INCIDENT");
		TABLE_MODULES.put("Questions", "SERVICE CATALOG");
		TABLE_MODULES.put("ResourcesQAMapping", "SERVICE CATALOG");
	}

	public static synchronized PIIUtil getInstance()
	{
		if (piiUtil == null)
		{
			piiUtil = new PIIUtil();
		}
		return piiUtil;
	}

	/**
	 * The module whose fields the table holds; null for a table without personal data fields.
	 */
	public String getModuleForTableName(String tableName)
	{
		return TABLE_MODULES.get(tableName);
	}

	/**
	 * The column's data type (CHAR, BIGINT ...); null when the table or column is not known.
	 */
	public String getDataTypeForTableColumn(String tableName, String columnName) throws Exception
	{
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
		return cd == null ? null : cd.getDataType();
	}

	/**
	 * A field holding personal data, as the compliance jobs read it.
	 */
	public JSONObject constructPIIFieldJSON(Long fieldId, String fieldName, String tableName, String columnName, String fieldType, String fieldDataType, String module, String displayName, boolean isEncrypted, boolean toDelete) throws Exception
	{
		JSONObject field = constructPIIFieldJSON(fieldId, fieldName, tableName, columnName, fieldDataType, module, displayName, isEncrypted, toDelete);
		field.put("FIELD_TYPE", fieldType);
		return field;
	}

	/**
	 * A field holding personal data, as the settings page shows it.
	 */
	public JSONObject constructPIIFieldJSON(Long fieldId, String fieldName, String tableName, String columnName, String fieldDataType, String module, String displayName, boolean isEncrypted, boolean toDelete) throws Exception
	{
		JSONObject field = new JSONObject();
		field.put("FIELD_ID", fieldId);
		field.put("FIELD_NAME", fieldName);
		field.put("DISPLAY_NAME", displayName != null ? displayName : fieldName);
		field.put("TABLE_NAME", tableName);
		field.put("COLUMN_NAME", columnName);
		field.put("FIELD_DATA_TYPE", fieldDataType);
		field.put("MODULE", module);
		field.put("IS_ENCRYPTED", isEncrypted);
		field.put("TO_DELETE", toDelete);
		return field;
	}

	/**
	 * A module's fields for the settings page: {module: {DISPLAY_NAME, FIELDS}}.
	 */
	public JSONObject constructJSONObjectForModule(String module, JSONArray fields, String displayName) throws Exception
	{
		return new JSONObject().put(module, new JSONObject().put("DISPLAY_NAME", displayName).put("FIELDS", fields));
	}

	/**
	 * The module's name as the settings page shows it.
	 */
	public String getDisplayNameForModule(String module, SDResourceBundle bnd) throws Exception
	{
		return module;
	}

	/**
	 * Every module's fields holding personal data: PII_FIELDS, [{module: {table: [fields]}}].
	 */
	public JSONObject getPIIFieldsInfoAsJSON() throws Exception
	{
		JSONArray modules = new JSONArray();
		HashMap fieldsInfo = PIIServiceDeskUtil.getInstance().getPIIFieldsInfo();
		for (Object entry : fieldsInfo.entrySet())
		{
			String baseTable = (String) ((Map.Entry) entry).getKey();
			DataObject fields = (DataObject) ((Map.Entry) entry).getValue();
			if (fields == null || fields.isEmpty())
			{
				continue;
			}
			JSONArray moduleFields = PIIServiceDeskUtil.getInstance().getPIIFieldsJSONArray(baseTable, fields, null, "System");
			for (int i = 0; moduleFields != null && i < moduleFields.length(); i++)
			{
				modules.put(moduleFields.get(i));
			}
		}
		return new JSONObject().put("PII_FIELDS", modules);
	}

	/**
	 * The text that stands where removed personal data was.
	 */
	/**
	 * "true" when the files exported from the program (reports, lists) must be password-protected,
	 * as GlobalConfig PII FILE_PROTECTION_REQUIRED says; "false" when it is not set.
	 */
	public String isFileProtectionRequired() throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("FILE_PROTECTION_REQUIRED", "PII", "false");
	}

	public String getPIIValueReplacement()
	{
		return PII_REPLACEMENT;
	}

	/**
	 * What replaces personal data in a column of the type: the text for text columns, nothing
	 * (null) for the others.
	 */
	public Object getPIIValueReplacement(String dataType)
	{
		if (dataType == null)
		{
			return null;
		}
		String type = dataType.toUpperCase();
		return type.contains("CHAR") || type.contains("TEXT") || type.contains("SCHAR") ? PII_REPLACEMENT : null;
	}

	/**
	 * Under a compliance (complianceType given), removes the personal data of the users of the CIs
	 * from every module and records the deletion of each whose data all modules removed (and the anonymous name that stands for each,
	 * anonymousUserNames: user id to name); nothing without one.
	 */
	public void handleComplianceIfApplicable(String complianceType, String[] userCiIds, JSONObject anonymousUserNames) throws Exception
	{
		if (complianceType == null || complianceType.trim().isEmpty() || userCiIds == null)
		{
			return;
		}
		JSONArray piiFields = getPIIFieldsInfoAsJSON().getJSONArray("PII_FIELDS");
		for (String ciId : userCiIds)
		{
			DataObject userDO = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "CIID"), Long.valueOf(ciId), QueryConstants.EQUAL));
			if (!userDO.containsTable("SDUser"))
			{
				continue;
			}
			Long userId = (Long) userDO.getFirstValue("SDUser", "USERID");
			ArrayList emailIds = getUserEmailIds(userId);
			boolean removed = true;
			for (int i = 0; i < piiFields.length(); i++)
			{
				JSONObject moduleFields = piiFields.getJSONObject(i);
				String module = moduleFields.keys().next();
				DefaultPIIHandler handler = getHandler(module);
				if (handler != null && !handler.handlePIIDeletion(userId, moduleFields.getJSONObject(module), emailIds))
				{
					logger.log(Level.WARNING, "The personal data of user {0} in {1} was not removed", new Object[] {userId, module});
					removed = false;
				}
			}
			if (!removed)
			{
				continue;
			}
			Row deletion = new Row("UserDeletionProperties");
			deletion.set("USERID", userId);
			deletion.set("COMPLIANCE_TYPE", complianceType);
			deletion.set("ANONYMOUS_NAME", anonymousUserNames == null ? null : anonymousUserNames.optString(userId.toString(), null));
			deletion.set("DELETED_TIME", System.currentTimeMillis());
			DataObject deletionDO = ResourcesUtil.getInstance().constructDataObject();
			deletionDO.addRow(deletion);
			ResourcesUtil.getInstance().add(deletionDO);
		}
	}

	/**
	 * The record of the user's deletion under a compliance; empty for a user not so deleted.
	 */
	public DataObject getUserDeletionPropertiesDOForUser(Long userId) throws Exception
	{
		return DataAccessUtil.getInstance().get("UserDeletionProperties", new Criteria(Column.getColumn("UserDeletionProperties", "USERID"), userId, QueryConstants.EQUAL));
	}

	private DefaultPIIHandler getHandler(String module)
	{
		if ("INCIDENT".equals(module))
		{
			return RequestPIIHandler.getInstance();
		}
		if ("SERVICE CATALOG".equals(module))
		{
			return new ServiceCatalogResourcePIIHandler();
		}
		return null;
	}

	private ArrayList getUserEmailIds(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
		ArrayList emailIds = new ArrayList();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("AaaContactInfo");
		while (rows.hasNext())
		{
			Object email = ((Row) rows.next()).get("EMAILID");
			if (email != null)
			{
				emailIds.add(email);
			}
		}
		return emailIds;
	}
}
