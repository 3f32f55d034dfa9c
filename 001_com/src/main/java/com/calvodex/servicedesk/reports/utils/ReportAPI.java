/*
 * Maintains report-module metadata in the database: modules, their submodules, column details and
 * the mappings from report types to modules. It also provides lookups and deletions over these.
 * Most writers first call readModule, which selects a module by name or id together with its
 * ReportSubModule_Mapping rows, and then branch on whether the returned DataObject holds a
 * Report_Modules row. Report types and data types are resolved by name against whole tables held
 * in the cache, so the database is queried only on a cache miss. Failures surface as
 * ServiceDeskException with a numeric code raised by handleReportModuleException. Many public
 * writers print unexpected exceptions and rethrow them as code 21000.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * All logic goes through the one instance from getInstance and keeps no per-call state; every
 * method works only from its arguments, the database and the cache.
 */
public class ReportAPI {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ReportAPI reportAPI = null;
	/**
	 * Cache key for the CustomReportTypes table loaded by getALLReportType.
	 */
	private static final String REPORT_TYPE = "REPORT_TYPE";
	/**
	 * Cache key for the RDTDefinition table loaded by getAllDataTypes.
	 */
	private static final String REPORT_DATA_TYPE = "REPORT_DATA_TYPE";
	/**
	 * Type names looked up in CustomReportTypes; addReportModuleEntries maps each new API module
	 * to both of them.
	 */
	public static final String TABULAR_REPORTS = "Tabular Reports";
	public static final String MATRIX_REPORTS = "Matrix Reports";
	public static final String LEFT_JOIN = "LEFT";
    public static final String NIL = "NIL";

	/**
	 * Private so that instances come only from getInstance.
	 */
	private ReportAPI() {

	}

	public static ReportAPI getInstance() {
		if (reportAPI == null) {
			reportAPI = new ReportAPI();
		}
		return reportAPI;
	}

	/**
	 * Creates a module together with its first submodule and its base-submodule mapping in a
	 * single add, then links the module to the named report type, and returns the new MODULE_ID.
	 * An unknown report type is rejected with 60016 and an existing module name with 60013, both
	 * before anything is written.
	 */
	public Long addReportModule(String moduleName, Long parentId,
			String subModuleName, String tableName, String tableAlias,
			String criteria, String joinType, String reportType)
			throws ServiceDeskException {

		DataObject dObj = readModule(moduleName);
		Long moduleId = null;
		try {

			// getReportType returns 0 when no CustomReportTypes row matches, so 0 here means the
			// type name is unknown.
			long reportTypeid = getReportType(reportType);
			if (reportTypeid == 0l) {
				handleReportModuleException("Given Report Type Not Exists",
						60016);
			}

			// readModule returns a DataObject with no Report_Modules table when no module has this
			// name, which is the only case that proceeds to create one.
			if (!dObj.containsTable("Report_Modules")) {

				Row reportModule = new Row("Report_Modules");
				reportModule.set("MODULE_NAME", moduleName);
				reportModule.set("PARENT_ID", parentId);

				Row reportSubModule = new Row("ReportSubModules");
				// The submodule and mapping rows take MODULE_ID and SUBMODULE_ID from the rows
				// built just above, before any of them is persisted, so all three rows are added
				// together in one DataObject.
				reportSubModule.set("MODULE_ID", reportModule.get("MODULE_ID"));
				reportSubModule.set("SUBMODULE_NAME", subModuleName);
				reportSubModule.set("TABLE_NAME", tableName);
				reportSubModule.set("TABLE_ALIAS", tableAlias);
				reportSubModule.set("CRITERIA", criteria);
				reportSubModule.set("JOIN_TYPE", joinType);

				Row repSubModuleRow = new Row("ReportSubModule_Mapping");
				repSubModuleRow.set("MODULE_ID", reportModule.get("MODULE_ID"));
				repSubModuleRow.set("BASE_SMID",
						reportSubModule.get("SUBMODULE_ID"));

				DataObject daob = ResourcesUtil.getInstance()
						.constructDataObject();
				daob.addRow(repSubModuleRow);
				daob.addRow(reportSubModule);
				daob.addRow(reportModule);
				daob = ResourcesUtil.getInstance().add(daob);
				// The module id is read from the DataObject returned by add rather than from the
				// unsaved row.
				Row reportModuleMapping = daob.getRow("Report_Modules");
				moduleId = (Long) reportModuleMapping.get("MODULE_ID");
				// The type mapping is added in a separate call, once the stored module id is
				// known.
				addReportModuleMapping(reportTypeid, moduleId);
			} else {
				handleReportModuleException("Module Already Exists", 60013);
			}

		} catch (ServiceDeskException sdeException) {
			// Rethrown unchanged so that codes 60016 and 60013 reach the caller; any other
			// exception is printed and replaced by code 21000.
			throw (sdeException);
		} catch (Exception expun) {
			expun.printStackTrace();
			handleReportModuleException(
					"Exception in adding report module data", 21000);
		}
		return moduleId;
	}

	/**
	 * Registers an API-backed module named displayName, links it to the entity, and maps it to
	 * both the tabular and matrix report types. Every row is collected in one DataObject and saved
	 * by a single update call. Returns the new MODULE_ID; a duplicate name as described below
	 * raises 60013 before any row is built.
	 */
	public Long addReportModuleEntries(String apiName, String displayName, Long entityId, Long parentReportModuleId) throws Exception {

		DataObject dObj = readModule(displayName);

		if (dObj.containsTable("Report_Modules")) {

			Iterator itr = dObj.getRows("Report_Modules");
			while (itr.hasNext()) {

				Row row = (Row) itr.next();

				// A same-named module is a duplicate when both are top-level or both share the
				// parent. For example, with parentReportModuleId 5, an existing row with PARENT_ID
				// 5 is rejected, while one with PARENT_ID 8 or null is allowed.
				if (parentReportModuleId == null && row.getLong("PARENT_ID") == null) {
					handleReportModuleException("Given module already exist", 60013);
				}

				if (parentReportModuleId != null && (parentReportModuleId.equals(row.getLong("PARENT_ID")))) {
					handleReportModuleException("Given module already exist", 60013);
				}
			}
		}
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();

		Row reportModuleRow = new Row("Report_Modules");
		reportModuleRow.set("ENTITY_NAME", apiName);
		reportModuleRow.set("PARENT_ID", parentReportModuleId);
		reportModuleRow.set("MODULE_NAME", displayName);
		reportModuleRow.set("IS_API", true);
		dataObject.addRow(reportModuleRow);

		// Fills generated values before saving so that MODULE_ID can be read just below and placed
		// on the mapping rows.
		DataAccessUtil.getInstance().fillGeneratedValues(dataObject);

		reportModuleRow = dataObject.getFirstRow("Report_Modules");

		Long moduleId = (Long) reportModuleRow.getLong("MODULE_ID");

		// Adding base moduleId to be mapped in entityReportModule table
		Row entityReportModuleRow = new Row("EntityReportModule");
		entityReportModuleRow.set("ENTITY_ID", entityId);
		entityReportModuleRow.set("REPORT_ID", moduleId);
		dataObject.addRow(entityReportModuleRow);

		// Adding report module mappings for tabular and matrix reports
		long tabularTypeId = getInstance().getReportType(TABULAR_REPORTS);
		// The mapping rows reuse moduleId from the filled row, so they are saved in the same
		// update as the module.
		Row reportModuleMapping = new Row("ReportModuleMapping");
		reportModuleMapping.set("TYPE_ID", tabularTypeId);
		reportModuleMapping.set("MODULE_ID", moduleId);
		dataObject.addRow(reportModuleMapping);

		long matrixTypeId = getInstance().getReportType(MATRIX_REPORTS);
		reportModuleMapping = new Row("ReportModuleMapping");
		reportModuleMapping.set("TYPE_ID", matrixTypeId);
		reportModuleMapping.set("MODULE_ID", moduleId);
		dataObject.addRow(reportModuleMapping);

		ResourcesUtil.getInstance().update(dataObject);

		return moduleId;

	}

	/**
	 * Marks the report module as an API module named after the API name of
	 * its mapped entity.
	 *
	 * @param moduleId
	 * @throws Exception
	 */
	public void configureAPIReportEntity(Long moduleId) throws Exception {
		
		// The module is resolved to its entity through the first EntityReportModule row, and the
		// entity to its API_NAME through the first EntityDefinition row. If either row is missing,
		// nothing is changed and no error is raised.
		Criteria criteria = new Criteria(Column.getColumn("EntityReportModule", "REPORT_ID"), moduleId, 0);
		DataObject entityReportModuleDObj=DataAccessUtil.getInstance().get("EntityReportModule", criteria);
		if(entityReportModuleDObj.containsTable("EntityReportModule")) {
			Row row= entityReportModuleDObj.getFirstRow("EntityReportModule");
			Long entityId=(Long)row.getLong("ENTITY_ID");
			Criteria entityCriteria = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityId, 0);
			DataObject entityDefinitionDObj=DataAccessUtil.getInstance().get("EntityDefinition", entityCriteria);
			if(entityDefinitionDObj.containsTable("EntityDefinition")) {
				Row entityDefinitionRow= entityDefinitionDObj.getFirstRow("EntityDefinition");
				String entityName=(String)entityDefinitionRow.getString("API_NAME");
				// Writes ENTITY_NAME and IS_API with a direct update on the matching module id
				// instead of reading and rewriting the row.
				UpdateQuery reportModuleUpdateQuery=new UpdateQueryImpl("Report_Modules");
				reportModuleUpdateQuery.setCriteria(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, 0));
				reportModuleUpdateQuery.setUpdateColumn("ENTITY_NAME", entityName);
				reportModuleUpdateQuery.setUpdateColumn("IS_API", Boolean.TRUE);
				ResourcesUtil.getInstance().update(reportModuleUpdateQuery);
			}
		}
	}
	
	/**
	 * Renames a module found by id; an unknown id leaves the database unchanged and raises
	 * nothing.
	 */
	public void updateReportModuleName(Long moduleId, String moduleName) throws Exception {
		
		DataObject dobj = readModule(moduleId);
		if (dobj.containsTable("Report_Modules")) {
			dobj.set("Report_Modules", "MODULE_NAME", moduleName);
			ResourcesUtil.getInstance().update(dobj);
		}
	}

	/**
	 * Resolves the module name to its id, raising 60014 when there is none, and then delegates to
	 * the id overload.
	 */
	public long addSubModule(String moduleName, String subModuleName,
			String tableName, String tableAlias, String criteria,
			String joinType) throws ServiceDeskException, Exception {

		Long moduleId = getModuleID(moduleName);
		if (moduleId == null) {
			handleReportModuleException("Given module does not exist", 60014);
		}
		return addSubModule(moduleId, subModuleName, tableName, tableAlias,
				criteria, joinType);

	}

	/**
	 * Adds a submodule under the module id and returns its generated SUBMODULE_ID. A name that
	 * already exists under the module raises 60014, and other exceptions are printed and reported
	 * as 21000.
	 */
	public long addSubModule(Long moduleId, String subModuleName,
			String tableName, String tableAlias, String criteria,
			String joinType) throws ServiceDeskException, Exception {

		Long submoduleid = null;
		try {

			submoduleid = getSubModuleID(moduleId, subModuleName);
			if (submoduleid == null) {

				Row reportSubModule = new Row("ReportSubModules");
				reportSubModule.set("MODULE_ID", moduleId);
				reportSubModule.set("SUBMODULE_NAME", subModuleName);
				reportSubModule.set("TABLE_NAME", tableName);
				reportSubModule.set("TABLE_ALIAS", tableAlias);
				reportSubModule.set("CRITERIA", criteria);
				reportSubModule.set("JOIN_TYPE", joinType);

				DataObject daob = ResourcesUtil.getInstance()
						.constructDataObject();
				daob.addRow(reportSubModule);
				ResourcesUtil.getInstance().add(daob);
				// The generated SUBMODULE_ID is read back from daob after the add.
				submoduleid = (Long) daob.getRow("ReportSubModules").get(
						"SUBMODULE_ID");
			} else {
				handleReportModuleException(
						"submodule for the given module exists", 60014);
			}
		} catch (ServiceDeskException sdeException) {
			throw (sdeException);
		} catch (Exception exp) {
			exp.printStackTrace();
			handleReportModuleException(
					"Exception in adding report sub module", 21000);
		}
		return submoduleid;

	}

	/**
	 * Returns the first SUBMODULE_ID found for the module, or null when nothing matches. With a
	 * name, rows are filtered by SUBMODULE_NAME. With a null name, ReportSubModule_Mapping joins
	 * the query on the same module id, so a result is found only when the module also has a
	 * mapping row.
	 */
	public Long getSubModuleID(Long moduleId, String subModuleName) throws Exception {

		Long subModuleId = null;
		Criteria crit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
		List<String> tableList = new ArrayList<String>();
		tableList.add("ReportSubModules");
		if (subModuleName == null) {
			crit = crit.and(new Criteria(Column.getColumn("ReportSubModule_Mapping", "MODULE_ID"), moduleId,
					0));
			tableList.add("ReportSubModule_Mapping");
		} else {
			crit = crit.and(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"), subModuleName,
					2));
		}
		DataObject dob = DataAccessUtil.getInstance().get(tableList, crit);
		if (dob.containsTable("ReportSubModules")) {
			subModuleId = (Long) dob.getFirstValue("ReportSubModules", "SUBMODULE_ID");
		}
		return subModuleId;
	}

	/**
	 * Resolves the submodule through readReportSubmodule, where a null submoduleName selects the
	 * module's base submodule, and then adds the column under that id.
	 */
	public void addReportColumnDetails(String moduleName,
			String submoduleName, String columnName, String columnAlias,
			String displayName, String apiName, Boolean apiStatus,
			Boolean displayStatus, Long map2submodule, String dataType,
			Long orderid, Boolean pickStatus, Long hrefid)
			throws ServiceDeskException, Exception {

		Long subModuleId = getSubModuleID(moduleName, submoduleName);
		addReportColumnDetails(subModuleId, columnName, columnAlias,
				displayName, apiName, apiStatus, displayStatus, map2submodule,
				dataType, orderid, pickStatus, hrefid);
	}

	/**
	 * Validates the data type name against RDTDefinition, raising 60015 if it is unknown, and
	 * stores one ReportColumnDetails row with the resolved TYPE_ID. HREFID is written only when
	 * one is given and is otherwise left unset.
	 */
	public void addReportColumnDetails(Long subModuleId, String columnName,
			String columnAlias, String displayName, String apiName,
			Boolean apiStatus, Boolean displayStatus, Long map2submodule,
			String dataType, Long orderid, Boolean pickStatus, Long hrefid)
			throws Exception {

		try {

			long longdataType = getDataType(dataType);
			if (longdataType == 0l) {
				handleReportModuleException("Given data type " + dataType
						+ " does not exists", 60015);
			}
			Row reportColumnDetails = new Row("ReportColumnDetails");
			reportColumnDetails.set("SUBMODULE_ID", subModuleId);
			reportColumnDetails.set("COLUMN_NAME", columnName);
			reportColumnDetails.set("COLUMN_ALIAS", columnAlias);
			reportColumnDetails.set("DISPLAY_NAME", displayName);
			reportColumnDetails.set("APIDISPLAY_NAME", apiName);
			reportColumnDetails.set("APIDISPLAY_STATUS", apiStatus);
			reportColumnDetails.set("DISPLAY_STATUS", displayStatus);
			reportColumnDetails.set("MAP2SUBMODULE", map2submodule);
			reportColumnDetails.set("DATA_TYPE", longdataType);
			reportColumnDetails.set("ORDERID", orderid);
			reportColumnDetails.set("PICKSTATUS", pickStatus);

			if (hrefid != null) {
				reportColumnDetails.set("HREFID", hrefid);
			}

			DataObject daob = ResourcesUtil.getInstance().constructDataObject();
			daob.addRow(reportColumnDetails);
			ResourcesUtil.getInstance().add(daob);

		} catch (ServiceDeskException sdeException) {
			throw (sdeException);
		} catch (Exception exp) {
			exp.printStackTrace();
			handleReportModuleException(
					"Exception in adding report column details data", 21000);
		}
	}

	/**
	 * Links one report type to one module with a single ReportModuleMapping row in its own add.
	 */
	public void addReportModuleMapping(Long typeId, Long moduleId)
			throws Exception {

		Row reportModuleMapping = new Row("ReportModuleMapping");
		reportModuleMapping.set("TYPE_ID", typeId);
		reportModuleMapping.set("MODULE_ID", moduleId);
		DataObject daob = ResourcesUtil.getInstance().constructDataObject();
		daob.addRow(reportModuleMapping);
		ResourcesUtil.getInstance().add(daob);
	}

	/**
	 * Clears the schedules of every custom report built on the module, then deletes by the
	 * Report_Modules MODULE_ID criteria. This method has a single catch, so any exception,
	 * including a ServiceDeskException, ends as code 21000.
	 */
	public void deleteReportModule(Long moduleId) throws Exception {

		try {
			Column column1 = Column.getColumn("Report_Modules", "MODULE_ID");
			Criteria cri = new Criteria(column1, moduleId, 0);

			Criteria crit1 = new Criteria(Column.getColumn(
					"CustomReport_Details", "MODULE_ID"), moduleId,
					0);
			// Report ids are collected from CustomReport_Details before the module delete runs.
			Vector<Long> reportIds = DBUtilities.getInstance().getResultVector(
					"CustomReport_Details", crit1, "REPORTID");

			for (Long reportId : reportIds) {
				deleteScheduledTasks(reportId);
			}

			ResourcesUtil.getInstance().delete(cri);
		} catch (Exception exp) {
			exp.printStackTrace();
			handleReportModuleException(
					"Exception in deleting report module data", 21000);
		}
	}

	/**
	 * For each task mapped to the report, removes the report's schedule mappings, reads the
	 * mappings again, and deletes the ReportScheduleTask only if nothing still maps to that task.
	 * For example, if task 7 serves reports 1 and 2, deleting report 1 keeps task 7; a later
	 * delete of report 2 removes it.
	 */
	private void deleteScheduledTasks(Long reportId) throws Exception {

		DataObject reportScheduleMappingDO = ReportUtil.getInstance()
				.getReportScheduleMappingDO(reportId);
		Iterator itr = reportScheduleMappingDO
				.getRows("ReportScheduleMapping");
		while (itr.hasNext()) {

			Long taskId = ((Row) itr.next()).getLong("TASKID");

			Criteria criteria = new Criteria(Column.getColumn(
					"ReportScheduleMapping", "REPORTID"), reportId,
					0);
			// The criteria match all mappings of the report, not only this task's; on later
			// iterations it finds no rows left.
			ResourcesUtil.getInstance().delete(criteria);

			// Fetched after the delete above; the check below looks for any remaining mapping of
			// this task.
			DataObject scheduleTaskObject = ReportUtil.getInstance()
					.getReportScheduleMapping();
			Iterator taskItr = scheduleTaskObject.getRows(
					"ReportScheduleMapping", new Criteria(Column.getColumn(
							"ReportScheduleMapping", "TASKID"), taskId,
							0));

			// Delete the task only when no other report is still mapped to it
			if (!(taskItr.hasNext())) {

				Criteria criteria1 = new Criteria(Column.getColumn(
						"ReportScheduleTask", "TASKID"), taskId,
						0);
				ResourcesUtil.getInstance().delete(criteria1);
			}
		}

	}

	/**
	 * Looks up the module by id and hands it to the shared private delete.
	 */
	public void deleteSubmodule(Long moduleId, String subModuleName)
			throws ServiceDeskException {

		DataObject moduleDo = readModule(moduleId);
		deleteSubmodule(moduleDo, subModuleName);

	}

	/**
	 * Looks up the module by name and hands it to the shared private delete.
	 */
	public void deleteSubmodule(String moduleName, String subModuleName)
			throws ServiceDeskException {

		DataObject moduleDo = readModule(moduleName);
		deleteSubmodule(moduleDo, subModuleName);

	}

	/**
	 * Deletes the ReportSubModules rows that match both the submodule name and the id of the
	 * module found in moduleDo. If moduleDo has no module row, 60014 is raised.
	 */
	private void deleteSubmodule(DataObject moduleDo, String subModuleName)
			throws ServiceDeskException {

		try {
			if (moduleDo.containsTable("Report_Modules")) {

				Row moduleRow = moduleDo.getRow("Report_Modules");
				Long moduleId = (Long) moduleRow.get("MODULE_ID");
				Column column1 = Column.getColumn("ReportSubModules",
						"SUBMODULE_NAME");
				Column column2 = Column
						.getColumn("ReportSubModules", "MODULE_ID");
				Criteria criteria = new Criteria(column1, subModuleName,
						0);
				criteria = criteria.and(new Criteria(column2, moduleId,
						0));
				ResourcesUtil.getInstance().delete(criteria);
			} else {
				handleReportModuleException(
						"submodule for the given module exists", 60014);
			}
		} catch (ServiceDeskException sdeException) {
			throw (sdeException);
		} catch (Exception exp) {
			exp.printStackTrace();
			handleReportModuleException(
					"Exception in deleting submodule module data", 21000);
		}
	}

	/**
	 * Sets BASE_SMID on the module's submodule mapping. The module is read again with the same
	 * join as readModule so that the mapping row can be changed and saved. A missing module raises
	 * 60014; a module without a mapping row is left unchanged.
	 */
	public void updateBaseSmidForModule(String moduleName, Long baseSmid)
			throws ServiceDeskException, Exception {

		DataObject moduleDo = readModule(moduleName);

		try {
			if (moduleDo.containsTable("Report_Modules")) {

				SelectQueryImpl sql = new SelectQueryImpl(
						Table.getTable("Report_Modules"));
				sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
				sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping",
						"*"));
				sql.addJoin(new Join("Report_Modules",
						"ReportSubModule_Mapping", new String[] { "MODULE_ID" },
						new String[] { "MODULE_ID" }, 1));

				Column column1 = Column.getColumn("Report_Modules",
						"MODULE_NAME");
				Criteria cri = new Criteria(column1, moduleName,
						0);

				sql.setCriteria(cri);
				DataObject dObject = DataAccessUtil.getInstance().get(sql);

				if (dObject.containsTable("ReportSubModule_Mapping")) {
					Iterator it = dObject.getRows("ReportSubModule_Mapping");
					// Only the first mapping row is updated.
					if (it.hasNext()) {
						Row userRow = (Row) it.next();
						userRow.set("BASE_SMID", baseSmid);
						dObject.updateRow(userRow);
						ResourcesUtil.getInstance().update(dObject);
					}
				}
			} else {
				handleReportModuleException("Given module does not exist",
						60014);
			}
		} catch (ServiceDeskException sdeException) {
			throw (sdeException);
		} catch (Exception exp) {
			exp.printStackTrace();
			handleReportModuleException(
					"Exception in updating base simid for module data", 21000);
		}
	}

	/**
	 * Selects the module with this name together with its ReportSubModule_Mapping rows. An empty
	 * result comes back as a DataObject without the Report_Modules table, so callers test
	 * containsTable. A failed query raises 21000, so the method never returns null.
	 */
	public DataObject readModule(String moduleName) throws ServiceDeskException {

		DataObject dObject = null;
		SelectQueryImpl sql = new SelectQueryImpl(
				Table.getTable("Report_Modules"));
		sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping",
				new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" },
				1));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
		sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
		Column column1 = Column.getColumn("Report_Modules", "MODULE_NAME");
		Criteria cri = new Criteria(column1, moduleName, 0);
		sql.setCriteria(cri);

		try {

			dObject = DataAccessUtil.getInstance().get(sql);

		} catch (Exception exp) {
			exp.printStackTrace();
			handleReportModuleException(
					"Exception in reading module entity data", 21000);
		}

		return dObject;
	}

	/**
	 * Same query as the name overload, but filtered on MODULE_ID, with the same empty-result and
	 * failure rules.
	 */
	public DataObject readModule(Long moduleId) throws ServiceDeskException {

		DataObject dObject = null;
		SelectQueryImpl sql = new SelectQueryImpl(
				Table.getTable("Report_Modules"));
		sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping",
				new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" },
				1));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
		sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
		Column column1 = Column.getColumn("Report_Modules", "MODULE_ID");
		Criteria cri = new Criteria(column1, moduleId, 0);
		sql.setCriteria(cri);

		try {
			dObject = DataAccessUtil.getInstance().get(sql);

		} catch (Exception exp) {
			exp.printStackTrace();
			handleReportModuleException(
					"Exception in reading module entity data", 21000);
		}

		return dObject;
	}

	/**
	 * Returns the matching ReportSubModules rows, always restricted to the module's id, possibly
	 * as an empty DataObject. Both the module row and its mapping row must exist, or 60014 is
	 * raised. A null submoduleName matches the SUBMODULE_ID equal to the mapping's BASE_SMID;
	 * otherwise the name is matched.
	 */
	public DataObject readReportSubmodule(String moduleName,
			String submoduleName) throws ServiceDeskException, Exception {

		DataObject dObject = readModule(moduleName);
		DataObject subDo = null;
		try {
			if (dObject.containsTable("Report_Modules")
					&& dObject.containsTable("ReportSubModule_Mapping")) {

				Row row = dObject.getRow("Report_Modules");
				Long moduleId = (Long) row.get("MODULE_ID");
				Row subRow = dObject.getRow("ReportSubModule_Mapping");

				SelectQueryImpl sql = new SelectQueryImpl(
						Table.getTable("ReportSubModules"));
				sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
				Column column1 = Column.getColumn("ReportSubModules",
						"SUBMODULE_NAME");
				Column column2 = Column
						.getColumn("ReportSubModules", "MODULE_ID");
				Criteria crit = null;
				// Without a submodule name, fall back to the module's base submodule
				if (submoduleName == null) {
					crit = new Criteria(Column.getColumn("ReportSubModules",
							"SUBMODULE_ID"), subRow.get("BASE_SMID"),
							0);
				} else {
					crit = new Criteria(column1, submoduleName,
							0);
				}
				crit = crit.and(new Criteria(column2, moduleId,
						0));
				sql.setCriteria(crit);
				subDo = DataAccessUtil.getInstance().get(sql);

			} else {
				handleReportModuleException("Given module does not exist",
						60014);
			}
		} catch (ServiceDeskException sdeException) {
			throw (sdeException);
		} catch (Exception exp) {
			exp.printStackTrace();
			handleReportModuleException(
					"Exception in reading report sub module data", 21000);
		}

		return subDo;
	}

	/**
	 * Always throws, so every caller stops at the call. For example, the report-type check in
	 * addReportModule never reaches the insert.
	 */
	void handleReportModuleException(String message, int errorCode)
			throws ServiceDeskException {

		ServiceDeskException sde = new ServiceDeskException(message);
		sde.setErrorCode(errorCode);
		throw (sde);
	}

	/**
	 * Filters the cached RDTDefinition DataObject in memory by TYPE_NAME and returns its TYPE_ID,
	 * or 0 when no row matches.
	 */
	public long getDataType(String datatype) throws Exception {

		DataObject dObject = getAllDataTypes();
		Long typeId = (Long) dObject.getValue("RDTDefinition", "TYPE_ID",
				new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"),
						datatype, 2));

		return typeId != null ? typeId : 0l;
	}

	/**
	 * Cache-first: on a miss the whole RDTDefinition table is loaded, stored under
	 * REPORT_DATA_TYPE with its table name, and returned.
	 */
	public DataObject getAllDataTypes() throws Exception {

		DataObject dObject = (DataObject) CacheUtil.getFromCache(REPORT_DATA_TYPE);
		if (dObject == null) {
			dObject = DataAccessUtil.getInstance().get("RDTDefinition",(Criteria) null);
			CacheUtil.addToCache(REPORT_DATA_TYPE, dObject,Arrays.asList("RDTDefinition"));
		}

		return dObject;
	}
	
	/**
	 * Finds the CustomReportTypes row by NAME in the cached table and returns its TYPE_ID, or 0
	 * when no row matches.
	 */
	public long getReportType(String reportType) throws Exception {

		DataObject dObject = getALLReportType();
		Row row = dObject.getRow("CustomReportTypes",
				new Criteria(Column.getColumn("CustomReportTypes", "NAME"),
						reportType, 2));
		if (row != null) {
			return (Long) row.get("TYPE_ID");
		}
		return 0l;
	}

	/**
	 * Cache-first: on a miss the whole CustomReportTypes table is loaded and stored under
	 * REPORT_TYPE with its table name.
	 */
	public DataObject getALLReportType() throws Exception {

		DataObject dObject = (DataObject) CacheUtil.getFromCache(REPORT_TYPE);
		if (dObject == null) {

			dObject = DataAccessUtil.getInstance().get("CustomReportTypes",
					(Criteria) null);
			CacheUtil.addToCache(REPORT_TYPE, dObject,Arrays.asList("CustomReportTypes"));
		}

		return dObject;
	}

	/**
	 * Returns the first MODULE_ID for the name, or null when no module has that name.
	 */
	public Long getModuleID(String moduleName) throws Exception {

		DataObject dob = readModule(moduleName);
		if (dob.containsTable("Report_Modules")) {
			return (Long)dob.getFirstValue("Report_Modules", "MODULE_ID");
		}
		return null;
	}

	/**
	 * readReportSubmodule raises 60014 when the module or its mapping row is missing, so null here
	 * means the module exists but no submodule matched.
	 */
	public Long getSubModuleID(String moduleName, String submoduleName) throws Exception {

		DataObject dob = readReportSubmodule(moduleName, submoduleName);
		if (dob.containsTable("ReportSubModules")) {
			return (Long) dob.getFirstValue("ReportSubModules", "SUBMODULE_ID");
		}
		return null;
	}

	 /**
	  * Resolves the module name and passes the resulting id, null included, to the id overload.
	  */
	 public Long getMaximumOrderIdForModule(String moduleName) throws Exception {
        Long moduleId = getModuleID(moduleName);
        return getMaximumOrderIdForModule(moduleId);
    }

    /**
     * Computes the largest ORDERID among the columns of every submodule of the module, joined
     * through SUBMODULE_ID, with a second ORDERID condition on 999. The single aggregate value is
     * read through executeAndGetCountFromDB.
     */
    public Long getMaximumOrderIdForModule(Long moduleId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
        Column col = Column.getColumn("ReportColumnDetails", "ORDERID").maximum();
        query.addSelectColumn(col);
        Join reportSubModuleJoin = new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1);
        query.addJoin(reportSubModuleJoin);
        Criteria moduleCriteria = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
        moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "ORDERID"), Long.valueOf(999L), 1));
        query.setCriteria(moduleCriteria);
        return DButilities.getInstance().executeAndGetCountFromDB(query,1);
    }
    
		/**
		 * Resolves the submodule by name, where a null subModuleName means the base submodule, and
		 * deletes by its id.
		 */
		public void deleteColumnDetails(String moduleName, String subModuleName, String columnName) throws Exception {

	        Long subModuleId = getSubModuleID(moduleName, subModuleName);
	        deleteColumnDetails(subModuleId, columnName);
	    }

	    /**
	     * Deletes the column rows owned by the submodule whose COLUMN_NAME matches columnName.
	     */
	    public void deleteColumnDetails(Long subModuleId, String columnName) throws Exception {

	        Criteria condition = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId, 0);
	        condition = condition.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 2));
	        ResourcesUtil.getInstance().delete(condition);
	    }

	    /**
	     * Deletes column rows by the submodule they map to through MAP2SUBMODULE rather than by
	     * their owning submodule, so matching rows under any submodule are removed.
	     */
	    public void deleteColDetailsMap2Sub(Long map2SubModuleId, String columnName) throws Exception {

	        Criteria condition = new Criteria(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"), map2SubModuleId, 0);
	        condition = condition.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 2));
	        ResourcesUtil.getInstance().delete(condition);
	    }

}
