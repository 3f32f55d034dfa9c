package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

public class WorkOrderUtil
{
    private HdServiceDeskUtil sdUtil = null;
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(WorkOrderUtil.class.getName());
    
    /**
     * Returns false when a mandatory CloseRequest field that the request's template uses is empty,
     * or when a required task or time-spent condition fails. Each unfilled field is added to
     * fields, so fields must not be null. If an exception is thrown, it is logged and the value
     * reached so far is returned.
     */
    public Boolean checkClosability(String requestID, ArrayList fields,
			DataObject woDO, Boolean forBusinessRulesScript,
			WorkOrderForm wof, Boolean skipFieldValidation) {
		logger.log(Level.FINE, "Entering WorkOrderUtil.checkClosability");
		Boolean closability = true;
		boolean reqChargePresent = false;
		// Maps each form field name to {column, table}. For group and resolution the column is the
		// key column, so the field counts as filled once a row of that table is present.
		HashMap field_table = new HashMap();
		field_table.put("mode", new String[] { "MODEID", "WorkOrder" });
		field_table.put("site", new String[] { "SITEID", "WorkOrder" });
		field_table.put("level", new String[] { "LEVELID", "WorkOrderStates" });
		field_table.put("technician", new String[] { "OWNERID",
				"WorkOrderStates" });
		field_table.put("group", new String[] { "WORKORDERID",
				"WorkOrder_Queue" });
		field_table.put("category", new String[] { "CATEGORYID",
				"WorkOrderStates" });
		field_table.put("subcategory", new String[] { "SUBCATEGORYID",
				"WorkOrderStates" });
		field_table.put("item", new String[] { "ITEMID", "WorkOrderStates" });
		field_table
				.put("priority", new String[] { "PRIORITYID", "WorkOrderStates" });
		field_table.put("description", new String[] { "FULLDESCRIPTION",
				"WorkOrderToDescription" });
		field_table.put("resolution", new String[] { "REQUESTID",
				"RequestResolution" });
		field_table
				.put("urgency", new String[] { "URGENCYID", "WorkOrderStates" });
		field_table.put("impact", new String[] { "IMPACTID", "WorkOrderStates" });
		field_table.put("requestType", new String[] { "REQUESTTYPEID",
				"WorkOrderStates" });
		field_table.put("service", new String[] { "SERVICEID", "WorkOrder" });

		HashMap udfs = getUDFAliasesMap(true);
		logger.log(Level.FINE, "udf hashmap {0}", udfs);
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			java.util.Locale locale = ResourcesUtil.getInstance()
					.getLocale(userId);
			SDResourceBundle bnd = new SDResourceBundle(locale);
			if (woDO == null || woDO.isEmpty()) {
				if (requestID != null) {
					woDO = this.getWorkOrderPersonality(new Long(requestID));
					logger.log(Level.FINE, "data object forPersonality WorkOrder {0}", woDO);
				}
			}
			// This is reached when no data object was passed and requestID is null or loads
			// nothing; the request is then treated as not closable.
			if (woDO == null) {
				return false;
			}
			// Check if there is charge associated with the request
			// If yes then no need to handle timespent
			if (requestID != null
					&& requestID.matches("\\d+")) {
				DataObject reqChargeDO = (DataObject) DataAccessUtil
						.getInstance().get(
								"WorkOrderToCharge",
								new Criteria(Column.getColumn(
										"WorkOrderToCharge", "WORKORDERID"),
										requestID, 0));

				// A request-level charge is checked first. Task-level charges are queried only
				// when the request has none. Any charge found is appended to woDO.
				if (reqChargeDO != null && !reqChargeDO.isEmpty()
						&& reqChargeDO.containsTable("WorkOrderToCharge")) {
					reqChargePresent = true;
					woDO.append(reqChargeDO);
				} else {

					SelectQuery sq = new SelectQueryImpl(Table
							.getTable("WorkOrder"));
					sq.addSelectColumn(Column.getColumn(
							"WorkOrderToTaskDetails", "*"));
					sq.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
					String[] base = { "WORKORDERID" };
					String[] derived = { "WORKORDERID" };
					String[] base1 = { "TASKID" };
					String[] derived1 = { "TASKID" };
					Join j1 = new Join("WorkOrder", "WorkOrderToTaskDetails",
							base, derived, 2);
					Join j2 = new Join("WorkOrderToTaskDetails",
							"TaskToCharge", base1, derived1, 2);
					sq.addJoin(j1);
					sq.addJoin(j2);
					sq.setCriteria(new Criteria(Column.getColumn("WorkOrder",
							"WORKORDERID"), requestID, 0));
					DataObject taskChargeDO = DataAccessUtil.getInstance().get(
							sq);

					if (taskChargeDO != null && !taskChargeDO.isEmpty()
							&& taskChargeDO.containsTable("TaskToCharge")) {
						reqChargePresent = true;
						woDO.append(taskChargeDO);
					}
				}
			}

			ArrayList associateFields = new ArrayList();
			Row woRow = woDO.getRow("WorkOrder");
			Long reqTemplateID = (Long) woRow.get("TEMPLATEID");
			String reqTemplateName = WOTemplateUtil.getInstance()
					.getTemplateName(reqTemplateID);
			Set templateFieldSet = WOTemplateUtil.getInstance()
					.getTemplateFieldSet(reqTemplateName);
			// Resolution is checked whenever it is mandatory, even if the template does not list
			// it.
			templateFieldSet.add("resolution");

			logger.log(Level.FINE, "templateFieldSet " + templateFieldSet);
			Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),
                     "CloseRequest", 0);
			Criteria c4 = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"),
                     Boolean.valueOf(true), 0);
			closeReqCrit = closeReqCrit.and(c4);

			DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit);
			Iterator fcIter = crDO.getRows("Form_Customizer");

			while (fcIter.hasNext()) {
				String fieldName = null;
				String tableName = null;
				Row testRow = null;
				Object value = null;
				Row frow = (Row) fcIter.next();
				String fName = (String) frow.get("FIELD_NAME");
				String tempStr[] = (String[]) field_table.get(fName);
				logger.log(Level.FINE, "tempStr : " + tempStr);
				logger.log(Level.FINE, "fname for check is  : " + fName);

				if (tempStr != null) {
					fieldName = tempStr[0];
					tableName = tempStr[1];

					logger.log(Level.FINE, "checking default field "
							+ fieldName);
					// Both the exact name and its lower-case form are accepted, since template
					// sets may hold either.
					if (templateFieldSet.contains(fName)
							|| templateFieldSet.contains(fName.toLowerCase())) {
						if (woDO.containsTable(tableName)) {
							testRow = woDO.getRow(tableName);
							logger.log(Level.FINE, "FIELDNAME : " + fieldName
									+ " TABLENAME : " + tableName
									+ " FIELDVALUE : {0}", testRow
									.get(fieldName));
							value = testRow.get(fieldName);
							// the value from req desc can either contain
							// spaces/newline characters
							// or &nbsp; we need to handle both cases
							if ("description".equals(fName)) {
								logger.log(Level.FINE,
										"description value is " + value);
								String desc = (String) value;
								if (desc != null) {
									// Non-breaking spaces are removed before trimming, so a
									// description made only of them or of empty HTML counts as
									// empty.
									desc = desc.replaceAll("\u00A0", "").trim();
								}
								if ("".equals(desc) || desc == null
										|| StringUtil.getInstance()
												.isHtmlAreaEmpty(desc)) {
									fields.add(fName);
									closability = false;
								}
							} else if (value == null || "".equals(value)) {
								// Business rules use request_type and service_category for these
								// two fields, and lower-case names for all others.
								if (forBusinessRulesScript) {
									// business rules use their own names for these fields
									if ("requestType"
											.equalsIgnoreCase(fName)) {
										fName = "request_type";
									} else if ("service"
											.equalsIgnoreCase(fName)) {
										fName = "service_category";
									}
									fields.add(fName.toLowerCase());
								} else {
									fields.add(fName);
								}
								closability = false;
							}
						} else {
							logger.log(Level.FINE, "Table {0} not present",
									tableName);
							if (forBusinessRulesScript) {
								// business rules use their own names for these fields
								if ("requestType".equalsIgnoreCase(fName)) {
									fName = "request_type";
								} else if ("service".equalsIgnoreCase(fName)) {
									fName = "service_category";
								}
								fields.add(fName.toLowerCase());
							} else {
								fields.add(fName);
							}
							closability = false;

						}
					} else {

						logger.log(Level.FINE, "Skipping field. " + fieldName
								+ " does not exists in template "
								+ reqTemplateName);
					}
				} else if (fName.equals("tasks") && requestID != null) {
					associateFields.add("tasks");

				} else if (fName.equals("timespent")) {
					associateFields.add("timespent");
				}

				else {
					// User-defined fields are not checked for requests where IS_CATALOG_TEMPLATE
					// is true.
					Boolean isServiceReq = (Boolean) woDO.getFirstValue(
							"WorkOrder", "IS_CATALOG_TEMPLATE");
					if (!isServiceReq) {

						String temp = (String) udfs.get(fName);
						logger.log(Level.FINE, "Checking UDF field " + temp + " "
								+ fName);
						if (temp != null) {
							fieldName = temp;
							tableName = getIncidentUDFTableName(fieldName);
							if (templateFieldSet.contains(fName)
									|| templateFieldSet.contains(fName
											.toLowerCase())) {
								if (woDO.containsTable(tableName)) {
									testRow = woDO.getRow(tableName);
									logger.log(Level.FINE, "FIELDNAME : "
											+ fieldName + " TABLENAME : "
											+ tableName + " FIELDVALUE : {0}",
											testRow.get(fieldName));
									value = testRow.get(fieldName);
									// A lone "-" counts as empty, the same as null or blank.
									if (value == null
											|| value.toString().trim().equals("")
											|| value.toString().equals("-")) {
										if (forBusinessRulesScript) {
											Long columnAliasId = WOTemplateUtil
													.getInstance()
													.getColumnAliasId(tableName,
															fieldName);
											// Business rules refer to user-defined fields as
											// udf_fields.udf_<column alias id>.
											fields.add("udf_fields.udf_"
													+ columnAliasId);
										} else {
											fields.add(fName);
										}
										closability = false;
									}
								} else {
									logger.log(Level.FINE, "Table {0} not present",
											tableName);
									if (forBusinessRulesScript) {
										Long columnAliasId = WOTemplateUtil
												.getInstance()
												.getColumnAliasId(tableName,
														fieldName);
										fields.add("udf_fields.udf_"
												+ columnAliasId);
									} else {
										fields.add(fName);
									}
									closability = false;
								}
							} else {
								logger
										.log(Level.FINE, "Skipping field. "
												+ fName
												+ " does not exists in template "
												+ reqTemplateName);
							}
						} else {
							logger.log(Level.FINE, fName.toString()
									+ "  Not a UDF field or obsolete one. "
									+ "Unknown aliasName");
						}
					}
				}

			}
			// skipFieldValidation bypasses only the tasks and timespent checks. The mandatory
			// field checks above still apply.
			if (!skipFieldValidation) {
				for (Iterator fieldsIter = associateFields.iterator(); fieldsIter
						.hasNext();) {
					String FieldName = (String) fieldsIter.next();

					if (FieldName.equals("tasks")) {
						if (requestID != null && requestID.matches("\\d+")) {
							ArrayList associatedTaskIds = new ArrayList();
							if (!checkClosureForAssociatedTasks(requestID,
									associatedTaskIds)) {
								// For business rules the method returns at the first failed check,
								// and the message lists the pending task IDs.
								if (forBusinessRulesScript) {
									fields
											.add(bnd
													.getString(
															"api.admin.request.close.rule.completetasks.taskid",
															new String[] { associatedTaskIds
																	.toString() }));
									return false;
								} else {
									fields
											.add(bnd
													.getString("sdp.admin.request.close.rule.completetasks"));
								}
								closability = false;
							}
						}
					} else if (FieldName.equals("timespent")) {
						logger.log(Level.FINE, "Inside time spent");
						logger.log(Level.FINE, "requestID is " + requestID);
						// Checking whether time spent value is mandatory
						if (!reqChargePresent) {
							if (forBusinessRulesScript) {
								fields
										.add(bnd
												.getString("sdp.requests.common.worklog")
												.toLowerCase());
								return false;
							} else {
								fields
										.add(bnd
												.getString("sdp.requests.common.worklog"));
							}
							closability = false;
						}
					}
				}
			}
		} catch (Exception cce) {
			logger.log(java.util.logging.Level.SEVERE,
					"exception while checking closability ", cce);
		}
	
        logger.log(Level.FINE,"notFilled : "+fields);
        logger.log(Level.FINE,"WorkOrder closability = "+closability);
        return closability;
    }

	/**
	 * Returns false when the request has tasks matching the pending-tasks criteria, and adds their
	 * TASKIDs to taskIdArray. taskIdArray is only added to in that case.
	 */
	public boolean checkClosureForAssociatedTasks(String requestID,
			ArrayList taskIdArray) throws Exception {
		boolean closability = true;

		String taskTableName = "WorkOrderToTaskDetails";
		SelectQueryImpl tsql = new SelectQueryImpl(
				Table.getTable("TaskDetails"));
		tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));

		Join jn = new Join("TaskDetails", taskTableName, new String[] {
				"TASKID"}, new String[] { "TASKID" }, 2);

		tsql.addJoin(jn);
		Criteria crit1 = new Criteria(Column.getColumn(taskTableName,
				"WORKORDERID"), requestID, 0);
		
		sdUtil.getStatusID("Closed");
		Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
		tsql.setCriteria(crit1.and(crit2));
		DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
		if (tasksDO.containsTable("TaskDetails")) {
			Iterator tasksIter = tasksDO.getRows("TaskDetails");
			while (tasksIter.hasNext()) {
				Row taskRow = (Row) tasksIter.next();
				taskIdArray.add((Long) taskRow.get("TASKID"));
			}
			closability = false;

		}
		return closability;
	}
    
    /**
     * A missing parameter means not mandatory. Otherwise only the value "true", in any case, makes
     * it mandatory.
     */
    public Boolean isStatusChangeCommentMandatory() throws Exception
    {
    	
        java.util.logging.Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.FINE, "in isStatusChangeCommentMandatory method");
        Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("StatusChangeReason", "mandatory");
        if (val == null) {
            return false;
        }
        return "true".equalsIgnoreCase(val.toString());
    }
    
    /**
     * Aging counts as disabled when AgingDays is missing, "0" or empty.
     */
    public Boolean isAgingEnabled() throws Exception
    {
        java.util.logging.Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.FINE, "in isAgingEnabled ");
        Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequestAgingConfiguration", "AgingDays");
        if (val == null || val.toString().equals("0") || val.toString().equals("")) {
            return false;
        }
        return true;
    }
    
    /**
     * Deleting the AgingDays row makes isAgingEnabled return false. If no row matches, nothing is
     * deleted.
     */
    public void disableAging() throws Exception
    {
        java.util.logging.Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.FINE, "in disableAging");
        Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2);
        cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2));
        DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", cr);
        if (dob.containsTable("GlobalConfig")) {
            Row ragRow = dob.getRow("GlobalConfig");
            ResourcesUtil.getInstance().delete(ragRow);
            java.util.logging.Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.FINE, "Request Aging Disabled");
        }
    }
    
    /**
     * Selects parent requests whose AUTOCLOSETIME passes the check against the current time, and
     * auto-closes each one. CloseResolvedRequests also requires Resolved status and no closure by
     * denial. CloseDeniedRequests requires closure by denial, a Denied approval and a completed
     * status other than Resolved. Any other operation applies only the time and ISPARENT
     * conditions.
     */
    public void checkAgedRequests(String operation) throws Exception
    {
        java.util.logging.Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.FINE, "in checkAgedRequests ...");
        final Long resolvedID = sdUtil.getStatusID("Resolved");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        final Join woStates = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 2);
        Criteria aged = new Criteria(Column.getColumn("WorkOrder", "AUTOCLOSETIME"), System.currentTimeMillis(), 7);
        if ("CloseResolvedRequests".equals(operation)) {
            aged = aged.and(new Criteria(Column.getColumn("WorkOrder", "CLOSEDBYDENIAL"), (Object)false, 0));
            aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), (Object)resolvedID, 0));
        }
        else if ("CloseDeniedRequests".equals(operation)) {
            aged = aged.and(new Criteria(Column.getColumn("WorkOrder", "CLOSEDBYDENIAL"), (Object)true, 0));
            ApprovalUtil.getInstance();
            final Long deniedID = ApprovalUtil.getApprStatusId("Denied");
            final ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
            // resolvedID is a Long, so this calls remove(Object) and drops the matching status,
            // not an index. Denied requests still in Resolved status are therefore not picked up
            // by this pass.
            completedStatusIds.remove(resolvedID);
            aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), (Object)deniedID, 0));
            aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), (Object)completedStatusIds.toArray(), 9));
        }
        // Only rows with ISPARENT true are selected.
        final Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), (Object)Boolean.TRUE, 0);
        aged = aged.and(trashCriteria);
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "AUTOCLOSETIME"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        sql.addJoin(woStates);
        sql.setCriteria(aged);
        java.util.logging.Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.FINE, "select query is :\n" + sql);
        final DataObject agedRequests = DataAccessUtil.getInstance().get(sql);
        java.util.logging.Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.FINE, "aged requests are:" + agedRequests);
        final Iterator iter = agedRequests.getRows("WorkOrder");
        while (iter.hasNext()) {
            final Row cRow = (Row) iter.next();
            final Long woID = (Long)cRow.get("WORKORDERID");
            // A failure on one request is logged and does not stop the remaining requests.
            try {
                this.handleAutoClose(woID, operation);
            }
            catch (Exception clExp) {
                java.util.logging.Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.SEVERE, "Exception while closing requestID:" + woID, (Throwable)clExp);
            }
        }
        java.util.logging.Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.FINE, "Exiting checkAgedRequests...");
    }
}
