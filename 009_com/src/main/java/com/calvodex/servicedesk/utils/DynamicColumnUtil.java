/*
 * Manages user-defined request fields that are stored in physical "UDF_" columns. addUDFColumn
 * receives a request, and getUDFColumnName with checkForAddNewColumn picks a free column name
 * within the configured limits. For the requests module, they also alter the live, S-prefixed and
 * archive tables. Then a ColumnAliases row, pick list values and form and list view entries are
 * written inside a user transaction. deleteUDFColumn undoes this from a ColumnAliases ID: it drops
 * the column from each copy and removes the alias, pick list, report, list view, form and template
 * rule entries. The static previousColumn is shared by every caller so that consecutive
 * allocations do not hand out the same name, and getReqAdditionalFieldCount and
 * getReqAdditionalFieldDetails read ColumnAliases back, grouped by the kind encoded in each admin
 * label.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DynamicColumnUtil {

	private static Logger logger = Logger.getLogger(DynamicColumnUtil.class.getName());
	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static DynamicColumnUtil dynamicColumnUtil = null;
	/**
	 * Maps module keys to table names; a key with the "Multi" suffix gives the multi-select
	 * counterpart of the same table.
	 */
	private static Properties modNameVsTables = null;
	/**
	 * Last column name handed out by checkForAddNewColumn, static and so shared by all callers;
	 * deleteUDFColumn clears it when that same column is deleted.
	 */
	private static String previousColumn = null;

	static {
		// Filled once at class load with six entries: requests, srequests and arcrequests, each
		// with a Multi variant.
		modNameVsTables = new Properties();
		modNameVsTables.setProperty("requests", "WorkOrder_Fields");
		modNameVsTables.setProperty("srequests", "SWorkOrder_Fields");
		modNameVsTables.setProperty("arcrequests", "Arc_WorkOrder_Fields");
		modNameVsTables.setProperty("requestsMulti", "WorkOrder_Multi_Fields");
		modNameVsTables.setProperty("srequestsMulti", "SWorkOrder_Multi_Fields");
		modNameVsTables.setProperty("arcrequestsMulti", "Arc_WorkOrder_Multi_Fields");
	}

	/**
	 * Field type label for single-choice pick lists; addUDFColumn compares it exactly,
	 * getReqAdditionalFieldDetails ignoring case.
	 */
	private static final String PICK_LIST = "Pick List";

	/**
	 * Lazily creates the shared instance on the first call and returns that same instance
	 * afterwards.
	 */
	public static DynamicColumnUtil getInstance() throws Exception {
		if (dynamicColumnUtil == null) {
			dynamicColumnUtil = new DynamicColumnUtil();
		}
		return dynamicColumnUtil;
	}

	/**
	 * Returns the physical column to use for a new field, reading module, dataType, type and
	 * encryptField from request parameters rather than from the caller's field map. The result is
	 * a new "UDF_" name after the column has been added, the marker "CanNotBeAdded" when the limit
	 * is reached, or null when any step throws. A missing type or encryptField parameter also
	 * throws and so yields null. For modules other than requests the name is chosen but no table
	 * is altered.
	 */
	public String getUDFColumnName(HttpServletRequest request) throws Exception {
		String columnName = null;
		try {
			String module = request.getParameter("module");
			String tableName = (String) modNameVsTables.get(module);
			String dataType = (String) request.getParameter("dataType");
			String fieldType = (String) request.getParameter("type");
			String encryptField = (String) request.getParameter("encryptField");
			// Multi-select fields go to WorkOrder_Multi_Fields whatever the module is, so the
			// table chosen from the module is replaced here.
			if (fieldType.equals("MultiSelect")) {
				tableName = modNameVsTables.get("requestsMulti").toString();
			}

			// The returned map holds columnType, either "New" or "CanNotBeAdded", and, when a free
			// name was found, columnName.
			HashMap addNewColumnMap = checkForAddNewColumn(module, tableName, dataType, fieldType);
			logger.log(Level.INFO, "addNewColumnMap :::::::: {0}", addNewColumnMap);
			String columnType = (String) addNewColumnMap.get("columnType");

			if ("New".equals(columnType)) {
				addNewColumnMap.put("dataType", dataType);
				addNewColumnMap.put("tableName", tableName);
				columnName = (String) addNewColumnMap.get("columnName");

				// Size comes from the requested type before it is mapped: CHAR gets 3500, LONG,
				// DATE and DOUBLE get 19, and any other type stays 0.
				int maxSize = 0;
				if (dataType.equalsIgnoreCase("CHAR")) {
					maxSize = 3500;
				} else if (dataType.equalsIgnoreCase("LONG") || dataType.equalsIgnoreCase("DATE") || (dataType.equalsIgnoreCase("DOUBLE"))) {
					maxSize = 19;
				}

				// The mapping runs after maxSize is set, so an encrypted DATE field is created as
				// SCHAR with size 19.
				dataType = getMickeyDataType(dataType);
				if (encryptField.equalsIgnoreCase("true")) {
					dataType = "SCHAR";
				}

				// The same name goes into the live, S and archive copies so the three tables keep
				// matching columns; a null name, meaning no free slot was found, skips all of
				// them.
				if ("requests".equals(module) && columnName != null) {
					if (fieldType.equals("MultiSelect")) {
						// Multi-select columns are created through addMultiSelectColumn with
						// unlimited length instead of through CMDBUtil with maxSize.
						addMultiSelectColumn(tableName, columnName, dataType);
						addMultiSelectColumn(modNameVsTables.get("srequestsMulti").toString(), columnName, dataType);
						addMultiSelectColumn(modNameVsTables.get("arcrequestsMulti").toString(), columnName, dataType);
					} else {
						CMDBUtil.getInstance().addColumn(tableName, columnName, dataType, maxSize);
						CMDBUtil.getInstance().addColumn(modNameVsTables.get("srequests").toString(), columnName, dataType, maxSize);
						CMDBUtil.getInstance().addColumn(modNameVsTables.get("arcrequests").toString(), columnName, dataType, maxSize);
					}
				}
			} else {
				// Passes the "CanNotBeAdded" marker through as the column name; addUDFColumn
				// checks for that exact string.
				columnName = columnType;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding custom field  : {0}", e);
			e.printStackTrace();
			columnName = null;
		}
		return columnName;
	}

	/**
	 * Decides whether another field fits and, if so, finds a free name of the form "UDF_" plus the
	 * raw data type plus a number, such as UDF_CHAR4 or UDF_LONG1. Names are checked against both
	 * WorkOrder_Fields and WorkOrder_Multi_Fields, so one name is never in use in both. The limits
	 * come from MAX_ALLOWED_FIELDS in global config. When a limit entry is missing it stays 0, and
	 * any table with at least one column is then reported as full.
	 */
	public HashMap checkForAddNewColumn(String module, String tableName, String dataType, String fieldType) throws Exception {
		HashMap addNewColumnMap = new HashMap();

		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		List cfColList = tableDef.getColumnNames();
		List columnList = null;
		// All columns of the target table but one count as used slots.
		int columnCount = cfColList.size() - 1;
		int otherTableColCount = 0;

		// columnList is the other table of the pair: WorkOrder_Fields for a multi-select field,
		// WorkOrder_Multi_Fields otherwise.
		if (fieldType.equals("MultiSelect")) {
			TableDefinition udfTable = MetaDataUtil.getTableDefinitionByName("WorkOrder_Fields");
			columnList = udfTable.getColumnNames();
			otherTableColCount = udfTable.getColumnNames().size() - 1;
		} else {
			TableDefinition udfTable = MetaDataUtil.getTableDefinitionByName("WorkOrder_Multi_Fields");
			columnList = udfTable.getColumnNames();
			otherTableColCount = udfTable.getColumnNames().size() - 1;
		}

		boolean addable = true;
		int count = 0;
		int multiCount = 0;

		String countStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Additional_Fields_Count");
		if (countStr != null) {
			count = Integer.parseInt(countStr);
		}
		String multiCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Multi_Select_Additional_Field_Count");
		if (multiCountStr != null) {
			multiCount = Integer.parseInt(multiCountStr);
		}

		// Example: with Additional_Fields_Count 100 and a 101-column WorkOrder_Fields, columnCount
		// is 100, which reaches the limit, so the field cannot be added.
		if (fieldType.equals("MultiSelect")) {
			if (columnCount >= multiCount) {
				addable = false;
			}
		} else {
			if (columnCount >= count) {
				addable = false;
			}
		}

		if (!addable) {
			addNewColumnMap.put("columnType", "CanNotBeAdded");
			logger.log(Level.INFO, "new column cannot be added ");
		} else {
			logger.log(Level.INFO, "Going for new column ");
			logger.log(Level.INFO, "Previous returned column " + previousColumn);
			addNewColumnMap.put("columnType", "New");

			// Candidates run from 1 up to the sum of both limits. Example: when WorkOrder_Fields
			// has UDF_CHAR1 and UDF_CHAR2, the multi table has UDF_CHAR3 and previousColumn is
			// null, a CHAR request gets UDF_CHAR4. If every candidate is taken, the map keeps
			// "New" with no columnName.
			for (int iterate = 1; iterate <= (count + multiCount); iterate++) {
				if (!(columnList.contains("UDF_" + dataType + iterate) || cfColList.contains("UDF_" + dataType + iterate))) {
					String column = "UDF_" + dataType + iterate;
					// A free name equal to previousColumn is passed over. Two successive calls
					// therefore get different names even if the first name has not yet shown up in
					// the table definitions.
					if ((previousColumn == null) || ((previousColumn != null) && (!previousColumn.equals(column)))) {
						previousColumn = column;
						addNewColumnMap.put("columnName", column);
						return addNewColumnMap;
					}
				}
			}
		}
		return addNewColumnMap;
	}

	/**
	 * Deletes a field by its ColumnAliases ID. The alias row's TABLENAME replaces the table
	 * derived from the module, and when no row exists the column name stays null and nothing is
	 * deleted. Any exception is logged and rethrown to the caller.
	 */
	public void deleteUDFColumn(String module, Long columnAliasID) throws Exception {
		logger.log(Level.INFO, "Inside deleteUDFColumn ");
		try {
			String tableName = (String) modNameVsTables.get(module);
			String columnName = null;
			String aliasName = null;
			Boolean isCommon = false;
			String fieldType = null;

			DataObject columnAliasDO = getColumnAliasesDO(columnAliasID.toString());
			if (!columnAliasDO.isEmpty()) {
				Row columnAliasRow = columnAliasDO.getRow("ColumnAliases");
				logger.log(Level.INFO, " row r :::::::; " + columnAliasRow);
				if (columnAliasRow != null) {
					columnName = (String) columnAliasRow.get("COLUMNNAME");
					aliasName = (String) columnAliasRow.get("ALIASNAME");
					isCommon = (Boolean) columnAliasRow.get("IS_COMMON");
					tableName = (String) columnAliasRow.get("TABLENAME");
					fieldType = (String) columnAliasRow.get("FIELD_TYPE");
				}
			}
			logger.log(Level.INFO, "columnName :::::::; " + columnName);
			logger.log(Level.INFO, "tableName :::::::; " + tableName);

			if ((columnName != null) && (tableName != null)) {
				// Both criteria match on table and column together, because the same column name
				// can exist in more than one table.
				Criteria columnAliasDeleteCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, Criteria.EQUAL);
				columnAliasDeleteCriteria = columnAliasDeleteCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, Criteria.EQUAL));

				Criteria UDFPickListDeleteCriteria = new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnName, Criteria.EQUAL);
				UDFPickListDeleteCriteria = UDFPickListDeleteCriteria.and(new Criteria(new Column("UDF_PickListValues", "TABLENAME"), tableName, Criteria.EQUAL));

				CMDBUtil.getInstance().deleteColumn(tableName, columnName);
				// Clearing the marker lets the freed name be handed out again by the next
				// checkForAddNewColumn call.
				if ((previousColumn != null) && (previousColumn.equals(columnName))) {
					previousColumn = null;
				}

				ResourcesUtil.getInstance().delete(columnAliasDeleteCriteria);
				ResourcesUtil.getInstance().delete(UDFPickListDeleteCriteria);

				// Non-multi fields of the requests module are dropped from the S and archive
				// copies and from the list views. Every other case, including other modules, drops
				// the column from the multi-select S and archive tables; report columns are
				// removed in both branches.
				if ("requests".equals(module) && (!fieldType.equals("MultiSelect"))) {
					CMDBUtil.getInstance().deleteColumn(modNameVsTables.get("srequests").toString(), columnName);
					CMDBUtil.getInstance().deleteColumn(modNameVsTables.get("arcrequests").toString(), columnName);
					deleteListviewCustomizerEntries(columnName);
					deleteRportColumn(columnName, tableName);
				}else {
					CMDBUtil.getInstance().deleteColumn(modNameVsTables.get("srequestsMulti").toString(), columnName);
					CMDBUtil.getInstance().deleteColumn(modNameVsTables.get("arcrequestsMulti").toString(), columnName);
					deleteRportColumn(columnName, tableName);
				}
				
				// Form entries are removed by the field's alias name; template rules are cleared
				// for INCIDENT and, for fields marked common, for SERVICE as well.
				WOTemplateUtil.getInstance().deleteFormCustomizerEntries(aliasName, true, isCommon, null);
				ArrayList fieldList = new ArrayList();
				fieldList.add(columnName);
				WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("INCIDENT",null, fieldList, tableName);
				if (isCommon) {
					WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("SERVICE",null, fieldList, tableName);
				}

			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception during delete custom Field: ", e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Turns a requested data type into the one used for the column. Any case of CHAR becomes
	 * "CHAR", LONG and DATE become "BIGINT", and anything else passes through unchanged, so
	 * "DOUBLE" stays "DOUBLE".
	 */
	private String getMickeyDataType(String userDataType) {
		if (userDataType.equalsIgnoreCase("CHAR")) {
			userDataType = "CHAR";
		} else if (userDataType.equalsIgnoreCase("LONG") || userDataType.equalsIgnoreCase("DATE")) {
			userDataType = "BIGINT";
		}
		return userDataType;
	}

	/**
	 * Makes sure the lower-cased field name has one Form_Customizer row for the WorkOrder form and
	 * one for CloseRequest, adding only the rows that are missing. The WorkOrder row is viewable
	 * but neither mandatory nor editable. Exceptions are printed and rethrown unchecked, so the
	 * caller's transaction rolls back.
	 */
	public void insertFormCustomizerEntries(String columnName) {
		try {
			// Fetches this field's rows for every form at once; the WorkOrder and CloseRequest
			// rows are then looked up within the fetched object.
			Criteria reqFieldPerCrit1 = new Criteria(new Column("Form_Customizer", "FIELD_NAME"), columnName.toLowerCase(), Criteria.EQUAL);
			DataObject formCustomizerDO = DataAccessUtil.getInstance().get("Form_Customizer", reqFieldPerCrit1);
			if (!formCustomizerDO.isEmpty()) {

				// A row for only one of the two forms leads to adding just the other one.
				Row formFieldRow = formCustomizerDO.getRow("Form_Customizer", new Criteria(new Column("Form_Customizer", "FORM_NAME"), "WorkOrder", Criteria.EQUAL));
				if (formFieldRow == null) {
					Row field_row = new Row("Form_Customizer");
					field_row.set("FORM_NAME", "WorkOrder");
					field_row.set("FIELD_NAME", columnName.toLowerCase());
					field_row.set("MANDATORY", false);
					field_row.set("EDIT", false);
					field_row.set("VIEWABLE", true);

					formCustomizerDO.addRow(field_row);
				}
				formFieldRow = formCustomizerDO.getRow("Form_Customizer", new Criteria(new Column("Form_Customizer", "FORM_NAME"), "CloseRequest", Criteria.EQUAL));
				if (formFieldRow == null) {
					Row field_row = new Row("Form_Customizer");
					field_row.set("FORM_NAME", "CloseRequest");
					field_row.set("FIELD_NAME", columnName.toLowerCase());
					formCustomizerDO.addRow(field_row);
				}
				// The update writes only the rows added to this data object; rows that already
				// existed are left as they were.
				ResourcesUtil.getInstance().update(formCustomizerDO);
			} else {// add two rows for create & close request
				Row field_row = new Row("Form_Customizer");
				field_row.set("FORM_NAME", "WorkOrder");
				field_row.set("FIELD_NAME", columnName.toLowerCase());
				field_row.set("MANDATORY", false);
				field_row.set("EDIT", false);
				field_row.set("VIEWABLE", true);
				formCustomizerDO.addRow(field_row);

				field_row = new Row("Form_Customizer");
				field_row.set("FORM_NAME", "CloseRequest");
				field_row.set("FIELD_NAME", columnName.toLowerCase());
				formCustomizerDO.addRow(field_row);

				ResourcesUtil.getInstance().update(formCustomizerDO);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds the column to the six request views that getViewNamesForRequestModule also lists, using
	 * the column name as its display name. Only an exact, case-sensitive "DATE" marks the column
	 * as date-time.
	 */
	public void insertListviewCustomizerEntries(String columnName, String module, String dataType) throws Exception {
		String dateFormat = null;
		boolean searchEnabled = true;
		boolean isDateTime = false;

		if ("DATE".equals(dataType)) {
			dateFormat = "MMM d, yyyy hh:mm a";
			searchEnabled = false;
			isDateTime = true;
		}

		CMDBUtil.getInstance().addColumnToViewConfig("RequestsView", columnName, columnName, true, isDateTime, false);
		CMDBUtil.getInstance().addColumnToViewConfig("RequesterReqView", columnName, columnName, true, isDateTime, false);
		CMDBUtil.getInstance().addColumnToViewConfig("ArchiveRequestsView", columnName, columnName, true, isDateTime, false);
		CMDBUtil.getInstance().addColumnToViewConfig("AssociatedProjectRequests", columnName, columnName, true, isDateTime, false);
		CMDBUtil.getInstance().addColumnToViewConfig("AssociatedChangeIncidents", columnName, columnName, true, isDateTime, false);
		CMDBUtil.getInstance().addColumnToViewConfig("AssociatedIncidents", columnName, columnName, true, isDateTime, false);
	}

	/**
	 * Deletes Form_Customizer rows whose field name matches the lower-cased column name or, when
	 * given, the lower-cased alias.
	 */
	private void deleteFormCustomizerEntries(String columnName, String aliasName) throws Exception {
		Criteria FieldDeleteCriteria = new Criteria(new Column("Form_Customizer", "FIELD_NAME"), columnName.toLowerCase(), Criteria.EQUAL);
		if (aliasName != null) {
			FieldDeleteCriteria = FieldDeleteCriteria.or(new Criteria(new Column("Form_Customizer", "FIELD_NAME"), aliasName.toLowerCase(), Criteria.EQUAL));
		}
		logger.log(Level.INFO, "delete criteria FieldDeleteCriteria " + FieldDeleteCriteria);
		ResourcesUtil.getInstance().delete(FieldDeleteCriteria);
	}

	/**
	 * Removes the column from every view related to each of the six request views. Any exception
	 * is logged at INFO and swallowed, so a list view failure does not stop deleteUDFColumn.
	 */
	private void deleteListviewCustomizerEntries(String columnName) throws Exception {
		try {
			List viewNames = getViewNamesForRequestModule();
			for (int i = 0; i < viewNames.size(); i++) {
				String view = (String) viewNames.get(i);
				List relatedViews = CMDBUtil.getRelatedViews(view);
				logger.log(Level.INFO, "related Views : {0}", relatedViews);
				Iterator viewsIterator = relatedViews.iterator();
				while (viewsIterator.hasNext()) {
					String viewName = (String) viewsIterator.next();
					logger.log(Level.INFO, "viewName : {0}", viewName);
					CMDBUtil.getInstance().deleteColumnInMCView(viewName, columnName);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in deleting related list views : {0}", ex);
		}
	}

	/**
	 * Collects the COLUMN_ID of each report column with this name whose submodule is on the given
	 * table, joining ReportSubModules on SUBMODULE_ID. It then deletes those rows in one IN
	 * delete; when nothing matches, no delete is issued.
	 */
	private void deleteRportColumn(String columnName, String tableName) throws Exception {
		SelectQueryImpl ReportColumnSelectQuery = new SelectQueryImpl(new Table("ReportColumnDetails"));
		ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
		ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
		ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));

		ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
		ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));

		Join join1 = new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 2);
		ReportColumnSelectQuery.addJoin(join1);

		Criteria ReportColumnCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, Criteria.EQUAL);
		Criteria ReportTableCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, Criteria.EQUAL);
		ReportColumnCriteria = ReportColumnCriteria.and(ReportTableCriteria);

		ReportColumnSelectQuery.setCriteria(ReportColumnCriteria);
		logger.log(Level.INFO, " criteria sql " + ReportColumnSelectQuery);

		DataObject ReportDataObject = DataAccessUtil.getInstance().get(ReportColumnSelectQuery);

		List idList = new ArrayList();

		if (ReportDataObject.containsTable("ReportColumnDetails")) {
			Iterator ReportRowIterator = ReportDataObject.getRows("ReportColumnDetails");
			Row userRow = null;
			while (ReportRowIterator.hasNext()) {
				userRow = (Row) ReportRowIterator.next();
				idList.add((Long) userRow.get("COLUMN_ID"));
			}

			if (idList.size() > 0) {
				Criteria ReportDeleteCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), idList.toArray(), Criteria.IN);
				logger.log(Level.INFO, "delete report criteria ReportDeleteCriteria " + ReportDeleteCriteria);
				ResourcesUtil.getInstance().delete(ReportDeleteCriteria);
			}
		}
	}

	/**
	 * Builds a new list of the six request list views on every call.
	 */
	private List getViewNamesForRequestModule() {
		List viewName = new ArrayList();
		viewName.add("RequestsView");
		viewName.add("RequesterReqView");
		viewName.add("ArchiveRequestsView");
		viewName.add("AssociatedProjectRequests");
		viewName.add("AssociatedChangeIncidents");
		viewName.add("AssociatedIncidents");

		return viewName;
	}

	/**
	 * Adds a field described by fieldDetails and reports the outcome through request messages and
	 * errMsgMap. errMsgMap holds name, typeOfInfo (2, or 1 when the limit is reached) and
	 * probCause for the limit warning. The column itself comes from getUDFColumnName, which reads
	 * the request parameters, so those parameters must describe the same field as fieldDetails.
	 */
	public void addUDFColumn(String module, HashMap fieldDetails, HttpServletRequest request, HashMap<String, Object> errMsgMap) throws Exception {
		String errorType = "Success";
		StringBuffer errMsg = new StringBuffer();
		try {
			String aliasname = (String) fieldDetails.get("aliasName");
			errMsgMap.put("name", aliasname);
			errMsgMap.put("typeOfInfo", 2);

			if ((aliasname != null) && (!"".equals(aliasname.trim()))) {

				String tableName = modNameVsTables.getProperty(module);
				String fieldType = (String) fieldDetails.get("fieldType");
				if (fieldType.equals("MultiSelect")) {
					tableName = modNameVsTables.getProperty("requestsMulti");
				}
				String dataType = (String) fieldDetails.get("dataType");
				String defaultValue = (String) fieldDetails.get("defaultValue");
				String only_numbers = (String) fieldDetails.get("only_numbers");
				String isCommon = (String) fieldDetails.get("isCommon");
				String cause = "Not Defined";
				String isPII = (String) fieldDetails.get("isPII");
				String encryptField = (String) fieldDetails.get("encryptField");
				int length = 0;
				// A length entry must be an Integer; 0 or no entry leaves FIXED_LENGTH unset.
				if (fieldDetails.containsKey("length")) {
					length = (Integer) fieldDetails.get("length");
				}
				logger.log(Level.INFO, "fieldType :::::::  " + fieldType);
				logger.log(Level.INFO, "dataType :::::::  " + dataType);
				logger.log(Level.INFO, "defaultValue :::::::  " + defaultValue);

				// Table columns are created here, before the user transaction begins, so they are
				// outside it.
				String columnName = getUDFColumnName(request);
				logger.log(Level.INFO, "columnName :::::::  " + columnName);
				request.setAttribute("colName", columnName);

				if ((columnName != null) && ("CanNotBeAdded".equals(columnName))) {
					errMsgMap.put("typeOfInfo", 1);
					errorType = "Warning";
					int count = 0;
					ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield");
					// The warning quotes the limit for this field type. Example: a limit of 100 is
					// formatted into the countrestrict message as "100".
					String charCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", fieldType.equals("MultiSelect") ? "Multi_Select_Additional_Field_Count" : "Additional_Fields_Count");
					if (charCountStr != null) {
						count = Integer.parseInt(charCountStr);
					}
					cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.additionalfield.add.countrestrict.msg"), Integer.toString(count));
					ServiceDeskUtil.addWarningMessage(request, cause);
					errMsgMap.put("probCause", cause);
				} else {
					// Also rejects a null name, which getUDFColumnName returns when it fails.
					if ((columnName != null) && (columnName.indexOf("UDF_") >= 0)) {
						// Turns a name such as UDF_DATE3 into "Date/Time Field 3";
						// getReqAdditionalFieldCount and getReqAdditionalFieldDetails later
						// classify fields by the start of this label.
						String adminLabel = getAdminLabel(columnName);
						
						//update in Column Aliases Table

						DataObject columnAliasesDO = ResourcesUtil.getInstance().constructDataObject();
						Row columnAliasRow = new Row("ColumnAliases");

						columnAliasRow.set("TABLENAME", tableName.trim());
						columnAliasRow.set("COLUMNNAME", columnName.trim());
						columnAliasRow.set("ALIASNAME", aliasname.trim());
						columnAliasRow.set("ADMINLABEL", adminLabel.trim());

						String desc = (String) fieldDetails.get("desc");
						if (desc != null) {
							columnAliasRow.set("COLUMNDESC", desc.trim());
						}
						columnAliasRow.set("FIELD_TYPE", fieldType);

						if (defaultValue != null) {
							columnAliasRow.set("DEFAULT_VALUE", defaultValue.trim());
						}
						if (length != 0) {
							columnAliasRow.set("FIXED_LENGTH", length);
						}
						columnAliasRow.set("ONLY_NUMERIC", Boolean.valueOf(only_numbers));
						columnAliasRow.set("IS_COMMON", Boolean.valueOf(isCommon));
						columnAliasRow.set("IS_PII", Boolean.valueOf(isPII));
						columnAliasRow.set("IS_ENCRYPTED", Boolean.valueOf(encryptField));

						ResourcesUtil.getInstance().getUserTransaction().begin();
						//insert pick list values
						if (fieldType.equals(PICK_LIST) || fieldType.equals("MultiSelect")) {
							Vector pickListValues = (Vector) ((List) fieldDetails.get("listValues"));
							// The option limit is read for plain pick lists too, so a missing or
							// non-numeric entry throws here for both types and reaches the outer
							// catch.
							int maxAllowedOptions4MultiSelect = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_ALLOWED", "Multi_Select_Additional_Field"));
							// Plain pick lists always try to store values; multi-select fields
							// store them only when values were sent and their count is within the
							// limit. Example: with a limit of 50, a multi-select field with 60
							// options is still added, but with no stored values.
							if (fieldType.equals(PICK_LIST) || ((pickListValues != null) && (pickListValues.size() <= maxAllowedOptions4MultiSelect))) {
								// A pick list sent without values stores none, as before.
								if (!"Success".equals(insertPickListRecord(pickListValues, tableName, columnName)) && pickListValues != null) {
									// This exception is outside the inner try, so it reaches the
									// outer catch, which uses ServiceDeskUtil.rollback and adds
									// the generic failure message.
									throw new Exception("Pick list values could not be stored");
								}
							}
						}

						try {
							columnAliasesDO.addRow(columnAliasRow);
							logger.log(Level.INFO, "columnALiasesDO : {0}", columnAliasesDO);
							ResourcesUtil.getInstance().add(columnAliasesDO);

							logger.log(Level.INFO, "Going to insert related entries");
							// Form and list view entries exist only for single-value request
							// fields; multi-select fields get neither.
							if (("requests".equals(module)) && (columnName != null) && (!fieldType.equals("MultiSelect"))) {
								insertFormCustomizerEntries(columnName);
								insertListviewCustomizerEntries(columnName, module, dataType);
							}
							ResourcesUtil.getInstance().getUserTransaction().commit();
							
							//START Adding additional field entry in system audit
							errMsg.append("field name - ").append(aliasname);
							errMsg.append("\n field type - ").append(fieldType);
							errMsg.append("\n description - ").append(desc);
							errMsg.append("\n default Value - ").append(defaultValue);
							// The PII line is written for these five field types only, so a
							// MultiSelect audit entry has none.
							if (fieldType.equals("Multi Line") || fieldType.equals("Single Line") || fieldType.equals("Pick List") || fieldType.equals("Date/Time") || fieldType.equals("Numeric")) {
								errMsg.append("\n PII - " + (Boolean.valueOf(isPII).booleanValue() ? "Enabled" : "Disabled"));
							}
							errMsg.append("\n added");
							// The audit entry is written after the commit, so a field whose audit
							// write fails is still stored, and the inner catch then tries a
							// rollback.
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", " Incident - Additional Fileds" , errMsg.toString(), cause, 2, 1);
							//END Adding additional field entry in system audit
							
						} catch (Exception ex) {
							// The failure is logged, the transaction rolled back and a failure
							// message added to the request.
							ResourcesUtil.getInstance().getUserTransaction().rollback();
							logger.log(Level.WARNING, "Exception in adding UDF : {0}", ex);
							errorType = "Exception";
							ServiceDeskUtil.addFailureMessage(request,  MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")), true);
						}
					} else {
						errorType = "Exception";
						ServiceDeskUtil.addFailureMessage(request, "ColumnName is null, and hence acannot be added", false);
					}
				}
			} else {
				errorType = "Exception";
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.jserror.name"), false);
			}
		} catch (DataAccessException dae) {
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
			errorType = "Exception";
			logger.log(Level.INFO, "Exception in adding UDF column " + dae);
		} catch (Exception e) {
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
			logger.log(Level.SEVERE, "Exception in adding UDF column : {0}", e);
			ServiceDeskUtil.addFailureMessage(request,  MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")), true);
			errorType = "Exception";
		}
	}

	/**
	 * Returns "Exception" when storing the values fails, including a null list reaching
	 * Collections.sort, and "Success" otherwise. The failure is logged.
	 */
	public String insertPickListRecord(Vector pickListValues, String tableName, String columnName) {
		String errorType = "Success";
		try {
			// it should be sorted in ignore case order
			int size = 0;
			// A null list leaves size at 0 but still reaches Collections.sort, which throws and
			// makes the result "Exception".
			if (pickListValues != null) {
				size = pickListValues.size();
			}

			// Sorting reorders the caller's Vector in place; nulls sort first and other values
			// compare by lower-cased string.
			Collections.sort(pickListValues, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					if ((o1 == null) && (o2 == null)) {
						return 0;
					}
					if ((o1 == null) && (o2 != null)) {
						return -1;
					}
					if ((o1 != null) && (o2 == null)) {
						return 1;
					}

					return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
				}
			});

			DataObject pickListDO = ResourcesUtil.getInstance().constructDataObject();

			for (int iterator = 0; iterator < size; iterator++) {
				// A null element passes the sort but fails on replaceAll, and the whole insert
				// then returns "Exception".
				String value = (String) pickListValues.get(iterator);
				// Angle brackets become spaces, as does a semicolon for the multi-select table.
				// Example: "A<b>;c" is stored as "A b  c" for WorkOrder_Multi_Fields.
				value = value.replaceAll("<", " ");
				value = value.replaceAll(">", " ");
				if (tableName.equals("WorkOrder_Multi_Fields")) {
					value = value.replaceAll(";", " ");
				}

				// A value of exactly "-" is not stored.
				if (!value.equals("-")) {
					Row pickListRow = new Row("UDF_PickListValues");
					pickListRow.set("TABLENAME", tableName);
					pickListRow.set("COLUMNNAME", columnName);
					pickListRow.set("VALUE", value);
					pickListDO.addRow(pickListRow);
				}
			}

			// All values are added in a single add call, so they are stored or fail together.
			ResourcesUtil.getInstance().add(pickListDO);

		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception thrown while adding pick list values : {0}" ,ex);
			errorType = "Exception";
		}
		return errorType;
	}

	/**
	 * Builds the label from the name layout "UDF_" plus type plus number. substring(8) drops the 8
	 * characters of UDF_CHAR, UDF_LONG or UDF_DATE, and substring(10) drops UDF_DOUBLE. Example:
	 * UDF_LONG12 gives "Numeric Field 12". A name with none of these types gives null.
	 */
	private String getAdminLabel(String columnName) {
		String adminLabel = null;
		if (columnName.indexOf("CHAR") > 0) {
			adminLabel = "Text Field " + columnName.substring(8);
		} else if (columnName.indexOf("LONG") > 0) {
			adminLabel = "Numeric Field " + columnName.substring(8);
		} else if (columnName.indexOf("DATE") > 0) {
			adminLabel = "Date/Time Field " + columnName.substring(8);
		} else if (columnName.indexOf("DOUBLE") > 0) {
			adminLabel = "Decimal Field " + columnName.substring(10);
		}

		return adminLabel;
	}

	/**
	 * Counts the fields on WorkOrder_Fields and WorkOrder_Multi_Fields by kind. A multi-select
	 * field is counted both in MultiSelect and in its label's kind. Example: a common Text field
	 * and a multi-select Numeric field give Total 2, Text 1, Numeric 1, Common 1 and MultiSelect
	 * 1. Counts are put only after the loop, so an exception inside it returns an empty object.
	 */
	public JSONObject getReqAdditionalFieldCount() throws Exception {
		int count = 0;
		int textCount = 0;
		int numericCount = 0;
		int decimalCount = 0;
		int dateCount = 0;
		int commonCount = 0;
		int multiSelectCount = 0;
		JSONObject FieldCount = new JSONObject();
		try {
			SelectQueryImpl columnAliasSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			columnAliasSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));

			ArrayList tableList = new ArrayList(2);
			tableList.add("WorkOrder_Fields");
			tableList.add("WorkOrder_Multi_Fields");
			Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableList.toArray(), Criteria.IN);
			columnAliasSelectQuery.setCriteria(columnAliasCriteria);

			DataObject columnAliasDO = DataAccessUtil.getInstance().get(columnAliasSelectQuery);

			if (columnAliasDO != null) {
				Iterator columnAliasRowIterator = columnAliasDO.getRows("ColumnAliases");
				while (columnAliasRowIterator.hasNext()) {
					Row columnAliasRow = (Row) columnAliasRowIterator.next();
					count++;
					String admin_label = (String) columnAliasRow.get("ADMINLABEL");
					Boolean isCommon = (Boolean) columnAliasRow.get("IS_COMMON");
					String fieldType = (String) columnAliasRow.get("FIELD_TYPE");

					// A null IS_COMMON, ADMINLABEL or FIELD_TYPE throws here and ends in the catch
					// below.
					if (isCommon) {
						commonCount++;
					}
					if (admin_label.startsWith("Text")) {
						textCount++;
					} else if (admin_label.startsWith("Numeric")) {
						numericCount++;
					} else if (admin_label.startsWith("Decimal")) {
						decimalCount++;
					} else if (admin_label.startsWith("Date")) {
						dateCount++;
					}

					if (fieldType.equals("MultiSelect")) {
						multiSelectCount++;
					}
				}
				FieldCount.put("Total", count);
				FieldCount.put("Text", textCount);
				FieldCount.put("Numeric", numericCount);
				FieldCount.put("Decimal", decimalCount);
				FieldCount.put("Date", dateCount);
				FieldCount.put("Common", commonCount);
				FieldCount.put("MultiSelect", multiSelectCount);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return FieldCount;
	}
	
	public DataObject getColumnAliasesDO(String columnAliasesID) throws Exception {
		
		// The ID string must parse as a long; otherwise a NumberFormatException reaches the
		// caller.
		Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), new Long(columnAliasesID), Criteria.EQUAL);
		DataObject columnAliasDO = DataAccessUtil.getInstance().get("ColumnAliases", columnAliasCriteria);
		
		return columnAliasDO;
	}
	
	/**
	 * Adds a column of unlimited length whose display name is the column name itself; a failure is
	 * logged at FINE and rethrown.
	 */
	public static void addMultiSelectColumn(String tableName, String columnName, String dataType) throws Exception {
		try {
			ColumnDefinition columnDef = new ColumnDefinition();
			columnDef.setColumnName(columnName);
			columnDef.setDataType(dataType);
			columnDef.setDisplayName(columnName);
			columnDef.setMaxLength(-1);
			
			AlterTableQueryImpl alterTable = new AlterTableQueryImpl(tableName);
			alterTable.addColumn(columnDef);
			DataAccessUtil.getInstance().alterTable(alterTable);
			
		} catch (Exception e) {
			logger.log(Level.FINE, "Error occured while creating column=" + e);
			throw e;
		}
	}
	
	/**
	 * Returns field IDs grouped by kind, taken from the cache under "UDF_FIELDS_JSON" or built
	 * from ColumnAliases on a miss. The tables read are WorkOrder_Fields, WorkOrder_Multi_Fields,
	 * ServiceCatalog_Fields and any table matching "ServiceReq_*". The cache is checked again
	 * under a lock on this instance, so only one caller at a time builds the map. When building
	 * fails, the exception is printed and the map built so far is returned without being cached.
	 */
	public LinkedHashMap getReqAdditionalFieldDetails() throws Exception {
	        ArrayList multiSelectfields = new ArrayList();
	        ArrayList textUDFfields = new ArrayList();
	        ArrayList onlyNumberUDFfields = new ArrayList();
	        ArrayList numericUDFfields = new ArrayList();
	        ArrayList decimalUDFfields = new ArrayList();
	        ArrayList dateUDFfields = new ArrayList();
	        ArrayList pickListFields = new ArrayList();
	        HashMap lengthSetFields = new LinkedHashMap();

	        String cacheKey = "UDF_FIELDS_JSON";
	        LinkedHashMap woUDFFieldDetails = (LinkedHashMap) CacheUtil.getFromCache(cacheKey);
	        try {
	            if (woUDFFieldDetails == null) {
	                synchronized (this) {
	                    woUDFFieldDetails = (LinkedHashMap) CacheUtil.getFromCache(cacheKey);
	                    if (woUDFFieldDetails == null) {
	                        woUDFFieldDetails = new LinkedHashMap();

	                        List tableNames = new ArrayList();
	                        tableNames.add("ColumnAliases");

	                        String[] critTableNames = new String[]{"WorkOrder_Fields", "WorkOrder_Multi_Fields", "ServiceCatalog_Fields"};

	                        SelectQueryImpl columnAliasSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
	                        columnAliasSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
	                        Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), critTableNames, Criteria.IN);
	                        columnAliasCriteria = columnAliasCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", Criteria.LIKE));
	                        columnAliasSelectQuery.setCriteria(columnAliasCriteria);

	                        DataObject columnAliasDO = DataAccessUtil.getInstance().get(columnAliasSelectQuery);                       
	                        if (columnAliasDO != null) {
	                        	Iterator columnAliasRowIterator = columnAliasDO.getRows("ColumnAliases");
	                            while (columnAliasRowIterator.hasNext()) {
	                                Row columnAliasRow = (Row) columnAliasRowIterator.next();
	                                String admin_label = (String) columnAliasRow.get("ADMINLABEL");
	                                Long column_aliasId = (Long) columnAliasRow.get("COLUMNALIASESID");
	                                // FIXED_LENGTH is unboxed to int, so a row with a null length
	                                // throws and stops the build.
	                                int fields_length = (Integer) columnAliasRow.get("FIXED_LENGTH");
	                                String column_fieldType = (String) columnAliasRow.get("FIELD_TYPE");
	                                Boolean isNumeric = (Boolean) columnAliasRow.get("ONLY_NUMERIC");

	                                // Classification stops at the first match. Multi-select comes
	                                // first, then a Numeric label, then the ONLY_NUMERIC flag,
	                                // then the Text, Decimal and Date labels, so a Text field
	                                // flagged numeric lands in onlynumbertext_fields and not in
	                                // text_fields.
	                                if (column_fieldType.equals("MultiSelect")) {
	                                    multiSelectfields.add(column_aliasId);
	                                } else {
	                                    if (admin_label.startsWith("Numeric")) {
	                                        numericUDFfields.add(column_aliasId);
	                                    } else {
	                                        if (isNumeric) {
	                                            onlyNumberUDFfields.add(column_aliasId);
	                                        } else {
	                                            if (admin_label.startsWith("Text")) {
	                                                textUDFfields.add(column_aliasId);
	                                            } else {
	                                                if (admin_label.startsWith("Decimal")) {
	                                                    decimalUDFfields.add(column_aliasId);
	                                                } else if (admin_label.startsWith("Date")) {
	                                                    dateUDFfields.add(column_aliasId);
	                                                }
	                                            }
	                                        }
	                                    }
	                                }

	                                // Pick list membership and fixed length are recorded
	                                // independently of the kind chosen above.
	                                if (column_fieldType.equalsIgnoreCase(PICK_LIST)) {
	                                    pickListFields.add(column_aliasId);
	                                }

	                                if (fields_length > 0) {
	                                    lengthSetFields.put(column_aliasId, fields_length);
	                                }
	                            }
	                            woUDFFieldDetails.put("multiselect_fields", multiSelectfields);
	                            woUDFFieldDetails.put("text_fields", textUDFfields);
	                            woUDFFieldDetails.put("onlynumbertext_fields", onlyNumberUDFfields);
	                            woUDFFieldDetails.put("numeric_fields", numericUDFfields);
	                            woUDFFieldDetails.put("decimal_fields", decimalUDFfields);
	                            woUDFFieldDetails.put("date_fields", dateUDFfields);
	                            woUDFFieldDetails.put("length_set_fields", lengthSetFields);
	                            woUDFFieldDetails.put("picklist_fields", pickListFields);
	                        }
	                        // The entry is cached with ColumnAliases as its table list; an empty
	                        // result is cached too.
	                        CacheUtil.addToCache(cacheKey, woUDFFieldDetails, tableNames);
	                    }
	                }
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        return woUDFFieldDetails;
	    }
}
