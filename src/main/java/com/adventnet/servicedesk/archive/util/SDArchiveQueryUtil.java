/*
 * Builds the query objects and filter criteria behind work-order archiving and the screens over
 * archived requests. One group reads live tables (WorkOrder, WorkOrder_Threaded, attachment,
 * notification and conversation tables) to choose what to archive and to gather related rows. The
 * other reads the Arc_ tables for list, detail, task and associated-request views. View queries
 * are narrowed by per-user scope criteria built from roles, manager role, site and department.
 * List views add a search or filter-view term first, then a global-view term, then scope. The only
 * shared state is the instance cached by getInstance and the logger.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances come from getInstance, which may hand back an object of a registered subclass; the
 * protected constructor limits direct construction to this package and subclasses.
 */
public class SDArchiveQueryUtil {

    /**
     * Holds the instance after the first getInstance call; later calls return it without another
     * lookup.
     */
    public static SDArchiveQueryUtil sdArchiveQueryUtilObj = null;

    /**
     * Every builder logs through this per-instance logger, mostly at FINE; the exception-rule
     * query, the contact-info joins and the base list query log at INFO.
     */
    public Logger logger = Logger.getLogger(SDArchiveQueryUtil.class.getName());

    protected SDArchiveQueryUtil() throws Exception {
    }

    /**
     * Resolves the instance once. ServiceDeskUtil is obtained first, then asked for the class
     * registered under SDARCHIVEQUERY_UTIL, and a plain SDArchiveQueryUtil is made only when that
     * lookup gives null. Methods such as getWsArcRequestSQ fetch their base query through this
     * method, so a registered subclass's overrides apply to them too.
     */
    public static SDArchiveQueryUtil getInstance() throws Exception {
        if (sdArchiveQueryUtilObj == null) {
            ServiceDeskUtil.getInstance();
            sdArchiveQueryUtilObj = (SDArchiveQueryUtil) ServiceDeskUtil.getUtilClassInstance("SDARCHIVEQUERY_UTIL", null);
            if (sdArchiveQueryUtilObj == null) {
                sdArchiveQueryUtilObj = new SDArchiveQueryUtil();
            }
        }
        return sdArchiveQueryUtilObj;
    }

    /**
     * Turns the caller's do-not-archive query into the archive-candidate query and returns that
     * same object, changed in place. The criteria always start with WorkOrder.ISPARENT true. The
     * configured status and date/duration rules are ANDed on when present, and the caller's own
     * criteria are ANDed last. Example: status rule S, no duration rule and caller criteria D give
     * ISPARENT = true AND S AND D, plus a WorkOrderStates join.
     */
    public SelectQuery getArchiveRuleSelectQuery(SelectQuery doNotArchiveQuery) throws Exception {
        Criteria archiveCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);
        boolean joinWorkOrderStatesTable = false;
        SDArchiveConfigUtil acUtil = SDArchiveConfigUtil.getInstance();
        // ruleTable maps rule parameter keys to prebuilt Criteria; a key with no entry adds no
        // condition.
        Hashtable ruleTable = acUtil.getArchiveRuleCriteriaTable();
        if (ruleTable != null) {
            String key = SDArchiveConfigUtil.statusParameter;
            Criteria statusCriteria = (Criteria) ruleTable.get(key);
            if (statusCriteria != null) {
                archiveCriteria = archiveCriteria.and(statusCriteria);
                // A status rule is the one case that needs WorkOrderStates, so only its presence
                // triggers the join added below.
                joinWorkOrderStatesTable = true;
            }
            key = SDArchiveConfigUtil.durationParameter;
            Criteria dateAndDurationCriteria = (Criteria) ruleTable.get(key);
            if (dateAndDurationCriteria != null) {
                archiveCriteria = archiveCriteria.and(dateAndDurationCriteria);
            }
        } else {
            // With no rule table, WORKORDERID = -1 is ANDed on, so the query matches only a work
            // order whose id is -1 rather than every parent work order.
            Criteria emptyCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long("-1"), QueryConstants.EQUAL);
            archiveCriteria = archiveCriteria.and(emptyCriteria);
        }
        if (joinWorkOrderStatesTable) {
            String[] baseColumns = { "WORKORDERID" };
            String[] referencedColumns = { "WORKORDERID" };
            Join join = new Join("WorkOrder", "WorkOrderStates", baseColumns, referencedColumns, Join.LEFT_JOIN);
            // The join is added only if an equal Join is not already on the query, so a query that
            // already joins WorkOrderStates does not get it twice; in that case the two select
            // columns are not added either.
            List joinsList = doNotArchiveQuery.getJoins();
            if (!joinsList.contains(join)) {
                doNotArchiveQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                doNotArchiveQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                doNotArchiveQuery.addJoin(join);
            }
        }
        logger.log(Level.FINE, " archiveCriteria @ getArchiveRuleSelectQuery : {0}", archiveCriteria);
        // The caller's criteria are read before setCriteria replaces them with the combined
        // criteria, so they are kept inside the new criteria rather than lost.
        Criteria doNotArchiveCriteria = doNotArchiveQuery.getCriteria();
        if (doNotArchiveCriteria != null) {
            archiveCriteria = archiveCriteria.and(doNotArchiveCriteria);
        }
        doNotArchiveQuery.setCriteria(archiveCriteria);
        return doNotArchiveQuery;
    }


	/**
	 * Builds a WorkOrder query that selects only WORKORDERID, with criteria taken from the stored
	 * archive exception rules. The rules apply only when the saved settings allow exceptions. In
	 * that case every Archive_Exceptions row whose RULE_STRING is neither TO_EMAIL nor CC_EMAIL
	 * becomes one Criteria, and all of them are ANDed. When exceptions are off or no row
	 * qualifies, the query is returned without criteria. Tables named by a rule are joined from
	 * WorkOrder through joinTableToSelectQuery.
	 */
	public SelectQuery getExceptionRuleSelectQuery() throws Exception {
		SelectQueryImpl sq = null;

		sq = new SelectQueryImpl(new Table("WorkOrder"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		SDArchiveConfigForm configForm = new SDArchiveConfigForm();
		// A fresh form is filled from the saved archive configuration only to read the
		// allow-exception flag; the form is not returned or kept.
		SDArchiveConfigUtil.getInstance().setArchiveRuleAndSettings(configForm);
		String allowExStr = configForm.getAllowException();
		// "true".equals also handles a null flag, which counts as exceptions not allowed.
		if ("true".equals(allowExStr)) {
			Criteria c1 = new Criteria(Column.getColumn("Archive_Exceptions", "RULE_STRING"), "TO_EMAIL",
					QueryConstants.NOT_EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("Archive_Exceptions", "RULE_STRING"), "CC_EMAIL",
					QueryConstants.NOT_EQUAL);
			Criteria c = c1.and(c2);
			DataObject dObj = DataAccessUtil.getInstance().get("Archive_Exceptions", c);
			if(!dObj.isEmpty()) {
				// tablesToJoin gathers the table names that the rules refer to across all rows.
				// tablesAlreadyJoined records which of them already have a join on sq, so no table
				// is joined twice.
				Hashtable tablesToJoin = new Hashtable();
				Hashtable tablesAlreadyJoined = new Hashtable();

				Criteria mainCriteria = null;

				// Row traversal
				Iterator itr = dObj.getRows("Archive_Exceptions");

				while (itr.hasNext()) {
					Row row = (Row) itr.next();

					String ruleCriteria = (String) row.get("RULE_STRING");
					String matchCriteria = (String) row.get("CONDITION_STRING");
					String selectData = (String) row.get("VALUE");

					logger.log(Level.FINE, "ruleCriteria Length @ getExceptionRuleSelectQuery : {0}", ruleCriteria);
					logger.log(Level.FINE, "matchCriteria Length @ getExceptionRuleSelectQuery : {0}", matchCriteria);
					logger.log(Level.FINE, "selectData Length @ getExceptionRuleSelectQuery : {0}", selectData);

					// This call is the only step in the loop that can add names to tablesToJoin,
					// which is read right after it.
					Criteria criteria = SDArchiveRuleUtil.getInstance().getCriteria(ruleCriteria, matchCriteria, selectData, tablesToJoin);
					logger.log(Level.INFO, "criteria  @ getExceptionRuleSelectQuery : {0}", criteria);
					// The first row's criteria start the chain and each later row is ANDed on, so
					// a work order must match every exception rule. Example: rows R1, R2 and R3
					// give R1 AND R2 AND R3.
					if (mainCriteria == null) {
						mainCriteria = criteria;
					} else {
						mainCriteria = mainCriteria.and(criteria);
					}
					logger.log(Level.FINE, "mainCriteria  @ getExceptionRuleSelectQuery : {0}", mainCriteria);
					logger.log(Level.FINE, "tablesToJoin.size()  @ getExceptionRuleSelectQuery : {0}", tablesToJoin.size());
					// The keys are walked after every row, over every name gathered so far, so
					// names from earlier rows come back each time; joinTableToSelectQuery skips
					// the ones already recorded.
					Enumeration keys = tablesToJoin.keys();
					String tableName;
					while (keys.hasMoreElements()) {
						tableName = (String) keys.nextElement();
						logger.log(Level.FINE, "tableName in tablesToJoin  @ getExceptionQuery : {0}", tableName);

						// A table name with no known join path makes this throw, which ends the
						// whole build and returns no query.
						joinTableToSelectQuery(tableName, tablesAlreadyJoined, sq);
					}
				}
				if (mainCriteria != null) {
					sq.setCriteria(mainCriteria);
				}
			}else{
					logger.log(Level.INFO,"dObj is EMPTY @ getExceptionRuleSelectQuery(...) ");
			}
		}
		// getSelectSQL renders the finished query as SQL text for the INFO log, and this happens
		// on every call.
		logger.log(Level.INFO, "sq  @ getExceptionRuleSelectQuery : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
		return sq;
	}

    /**
     * Selects every WorkOrderToDescription column together with the WorkOrder_Threaded row, if
     * any, whose THD_WOID equals the description's WORKORDERID. No criteria are set, so the caller
     * must add its own filter to limit the query to chosen work orders.
     */
    public SelectQuery getSelectQueryForDescriptionArchive() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrderToDescription"));
        sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
        String[] baseColumns = { "WORKORDERID" };
        String[] referencedColumns = { "THD_WOID" };
        // A left join keeps description rows that have no thread entry; the two WorkOrder_Threaded
        // columns come back null for them.
        Join j = new Join("WorkOrderToDescription", "WorkOrder_Threaded", baseColumns, referencedColumns, Join.LEFT_JOIN);
        sq.addJoin(j);
        sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "THD_WOID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"));
        logger.log(Level.FINE, " getSelectQueryForDescriptionArchive QUERY : {0}", sq);
        return sq;
    }

    /**
     * Walks from each thread entry to its notifications and on to their description rows.
     * WorkOrder_Threaded.THD_WOID joins Notify_WorkOrder.WORKORDERID, then NOTIFICATIONID joins
     * NotificationToDesc. Both are left joins, so thread entries with no notification still come
     * back, with null notification columns. Like the description query, it sets no criteria of its
     * own.
     */
    public SelectQuery getSelectQueryForNotificationArchive() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrder_Threaded"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "THD_WOID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"));
        String[] baseColumns0 = { "THD_WOID" };
        String[] referencedColumns0 = { "WORKORDERID" };
        Join j0 = new Join("WorkOrder_Threaded", "Notify_WorkOrder", baseColumns0, referencedColumns0, Join.LEFT_JOIN);
        sq.addJoin(j0);
        sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
        String[] baseColumns1 = { "NOTIFICATIONID" };
        String[] referencedColumns1 = { "NOTIFICATIONID" };
        Join j1 = new Join("Notify_WorkOrder", "NotificationToDesc", baseColumns1, referencedColumns1, Join.LEFT_JOIN);
        sq.addJoin(j1);
        sq.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
        logger.log(Level.FINE, " getSelectQueryForNotificationArchive QUERY : {0}", sq);
        return sq;
    }

    // MethodName : joinTableToSelectQuery
    private void joinTableToSelectQuery(String tableName, Hashtable tablesAlreadyJoined, SelectQuery sq) throws Exception {
        // Adds the fixed join path from WorkOrder for one table named by an exception rule and
        // records the name in tablesAlreadyJoined. Every path is a left join on WORKORDERID,
        // except AaaContactInfo, which needs two hops. Any other unrecorded name throws.
        logger.log(Level.FINE, "tableName  @ joinTableToSelectQuery : {0}", tableName);
        // The map stores each name as its own value, so a null get means the name has not been
        // joined yet.
        if (tablesAlreadyJoined.get(tableName) == null) {
            // WorkOrder is the query's base table, so it needs no join and is never recorded.
            if (!"WorkOrder".equals(tableName)) {
                if ("AaaContactInfo".equals(tableName)) {
                    // Contact details hang off the requester: WorkOrder.REQUESTERID joins
                    // AaaUserContactInfo.USER_ID, then CONTACTINFO_ID joins AaaContactInfo. Only
                    // AaaContactInfo is recorded, so the middle table is not tracked on its own.
                    String[] baseColumns = { "REQUESTERID" };
                    String[] refColumns = { "USER_ID" };
                    Join join1 = new Join("WorkOrder", "AaaUserContactInfo", baseColumns, refColumns, Join.LEFT_JOIN);
                    logger.log(Level.INFO, "join1  @ joinTableToSelectQuery(...) for AAACONTACTINFO.TABLE : {0}", join1);
                    sq.addJoin(join1);
                    baseColumns = new String[] { "CONTACTINFO_ID" };
                    refColumns = new String[] { "CONTACTINFO_ID" };
                    Join join2 = new Join("AaaUserContactInfo", "AaaContactInfo", baseColumns, refColumns, Join.LEFT_JOIN);
                    logger.log(Level.INFO, "join2  @ joinTableToSelectQuery(...) for AAACONTACTINFO.TABLE : {0}", join2);
                    sq.addJoin(join2);
                    tablesAlreadyJoined.put(tableName, tableName);

                } else if ("WorkOrder_Recipients".equals(tableName)) {
                    String[] baseColumns = { "WORKORDERID" };
                    String[] refColumns = { "WORKORDERID" };
                    Join join = new Join("WorkOrder", "WorkOrder_Recipients", baseColumns, refColumns, Join.LEFT_JOIN);
                    logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDER_RECIPIENTS.TABLE : {0}", join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);
                }

                else if ("WorkOrderToDescription".equals(tableName)) {
                    String[] baseColumns = { "WORKORDERID" };
                    String[] refColumns = { "WORKORDERID" };
                    Join join = new Join("WorkOrder", "WorkOrderToDescription", baseColumns, refColumns, Join.LEFT_JOIN);
                    logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDERTODESCRIPTION.TABLE : {0}", join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);
                } else if ("WorkOrderStates".equals(tableName)) {
                    String[] baseColumns = { "WORKORDERID" };
                    String[] refColumns = { "WORKORDERID" };
                    Join join = new Join("WorkOrder", "WorkOrderStates", baseColumns, refColumns, Join.LEFT_JOIN);
                    logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDERSTATES.TABLE : {0}", join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);
                } else if ("WorkOrder_Fields".equals(tableName)) {

                    String[] baseColumns = { "WORKORDERID" };
                    String[] refColumns = { "WORKORDERID" };
                    Join join = new Join("WorkOrder", "WorkOrder_Fields", baseColumns, refColumns, Join.LEFT_JOIN);
                    logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDER_FIELDS.TABLE : {0}", join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);

                } else if ("WorkOrder_Queue".equals(tableName)) {

                    String[] baseColumns = { "WORKORDERID" };
                    String[] refColumns = { "WORKORDERID" };
                    Join join = new Join("WorkOrder", "WorkOrder_Queue", baseColumns, refColumns, Join.LEFT_JOIN);
                    logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDER_FIELDS.TABLE : {0}", join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);

                } else {
                    // An unrecognised name is logged at SEVERE and raised as an Exception, so a
                    // new rule table needs its own branch here before rules can use it.
                    logger.log(Level.SEVERE, "No Tables Match  @ joinTableToSelectQuery(...) : {0}", tableName);
                    Exception e = new Exception("No Tables Match  @ joinTableToSelectQuery(...)");
                    throw e;

                }

            }
        } else {
            logger.log(Level.FINE, "{0} is already available in tablesAlreadyJoined @ joinTableToSelectQuery(...) ", tableName);
        }

        logger.log(Level.FINE, "sq  @ joinTableToSelectQuery(...) : {0}", sq);
    }

    // method to form the list view query

    private SelectQuery getListViewQuery() throws Exception {

    	
        // Base list query for archived requests, before any filter, search or scope. It selects
        // the Arc_WorkOrder display columns with WORKORDERID aliased WOID and joins the UDF,
        // project, service-catalog field, user, template, priority and VIP tables. It returns one
        // page of 25 rows sorted by WOID descending. It is private and called only by the
        // five-argument getListViewQuery, which adds the criteria.
        String tableName = "Arc_WorkOrder";

        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        
        // The WOID column is kept in woIdColumn because the same Column object is used again as
        // the sort column at the end.
        Column woIdColumn = Column.getColumn(tableName, "WORKORDERID", "WOID");
        sq.addSelectColumn(woIdColumn);
        sq.addSelectColumn(Column.getColumn(tableName, "RESPONDEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "RESOLVEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "COMPLETEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "TIMESPENTONREQ"));
        sq.addSelectColumn(Column.getColumn(tableName, "MODENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CINAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SITENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SUBCATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "ITEMNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "QUEUENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "STATUSNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "LEVELNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IMPACTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IMPACTDETAILS"));
        sq.addSelectColumn(Column.getColumn(tableName, "URGENCYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "REQUESTTYPE"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSEACCEPTED"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSE_COMMENTS"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASATTACHMENT"));
        sq.addSelectColumn(Column.getColumn(tableName, "SHOWNOTESTOTECH"));
        sq.addSelectColumn(Column.getColumn(tableName, "CREATEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "TITLE"));
        sq.addSelectColumn(Column.getColumn(tableName, "NOTIFICATIONSTATUS"));
        sq.addSelectColumn(Column.getColumn(tableName, "SERVICENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_CATALOG_TEMPLATE"));
        sq.addSelectColumn(Column.getColumn(tableName, "TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_FR_OVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "LAST_TECH_UPDATE"));
        
        sq.addSelectColumn(Column.getColumn(tableName, "ISFCR"));
        
     // Join WorkOrder fields and WOTOPROJECTS
        String[] baseTableColumns1 = { "WORKORDERID" };
        String[] referencedTableColumns1 = { "WORKORDERID" };
        // Every join in this query is a left join, so archived requests with no matching row in a
        // joined table are kept and their joined columns come back null.
        Join join1 = new Join(tableName, "Arc_WorkOrder_Fields", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sq.addJoin(join1);

        String[] wotoproj = { "WORKORDERID" };
        // baseTableColumns1 (WORKORDERID) is reused as the base side; wotoproj holds the same
        // single column on the Arc_WOToProjects side.
        Join projJoin = new Join("Arc_WorkOrder", "Arc_WOToProjects", baseTableColumns1, wotoproj, Join.LEFT_JOIN);
        sq.addJoin(projJoin);

        sq.addSelectColumn(Column.getColumn("Arc_WOToProjects", "PROJECTID"));

        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Fields", "*"));

        String[] arc_workorder = { "WORKORDERID" };
        String[] arc_servicecatalogUDF = { "WORKORDERID" };
        Join servicecatalogUDF_join = new Join(tableName, "Arc_ServiceCatalog_Fields", arc_workorder, arc_servicecatalogUDF, Join.LEFT_JOIN);
        sq.addJoin(servicecatalogUDF_join);
       	sq.addSelectColumn(Column.getColumn("Arc_ServiceCatalog_Fields", "*"));
       	
        // AaaUser is joined four times here (owner, requester, creator, on-behalf-of), so each
        // join gets its own alias and the select columns name that alias instead of AaaUser.
        String[] baseTableColumns2 = { "OWNERID" };
        String[] referencedTableColumns2 = { "USER_ID" };
        // Join Owner Table
        Join join2 = new Join(tableName, "AaaUser", baseTableColumns2, referencedTableColumns2, tableName, "OwnerTable", Join.LEFT_JOIN);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        // FIRST_NAME is aliased per role (OWNER_NAME, REQUESTER_NAME, CREATOR_NAME, OBOUSER_NAME),
        // so the four name columns stay distinct in the result.
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "OWNER_NAME"));

        String[] baseTableColumns3 = { "REQUESTERID" };
        String[] referencedTableColumns3 = { "USER_ID" };
        // Join Requester Table
        Join join3 = new Join(tableName, "AaaUser", baseTableColumns3, referencedTableColumns3, tableName,"RequesterTable", Join.LEFT_JOIN);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("RequesterTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("RequesterTable", "FIRST_NAME", "REQUESTER_NAME"));

        String[] baseTableColumns4 = { "CREATEDBYID" };
        String[] referencedTableColumns4 = { "USER_ID" };
        // Join Creator Table
        Join join4 = new Join(tableName, "AaaUser", baseTableColumns4, referencedTableColumns4, tableName, "CreatorTable", Join.LEFT_JOIN);
        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("CreatorTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("CreatorTable", "FIRST_NAME", "CREATOR_NAME"));

        String[] baseTableColumns5 = { "TEMPLATEID" };
        String[] referencedTableColumns5 = { "TEMPLATEID" };
        // Join RequestTemplate_List Table
        Join join5 = new Join(tableName, "RequestTemplate_List", baseTableColumns5, referencedTableColumns5, Join.LEFT_JOIN);
        sq.addJoin(join5);
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));

        // Priority is matched by name because the archived row holds PRIORITYNAME. A name with no
        // PriorityDefinition row leaves PRIORITYID and PriorityColor null.
        String[] baseTableColumns6 = { "PRIORITYNAME" };
        String[] referencedTableColumns6 = { "PRIORITYNAME" };
        // Join PriorityDefinition Table
        Join join6 = new Join(tableName, "PriorityDefinition", baseTableColumns6, referencedTableColumns6, Join.LEFT_JOIN);
        sq.addJoin(join6);
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR", "PriorityColor"));

        String[] baseTableColumns7 = { "OBOID" };
        String[] referencedTableColumns7= { "USER_ID" };
        // Join OBOUser Table
        Join join7 = new Join(tableName, "AaaUser", baseTableColumns7, referencedTableColumns7, tableName,"OBOUserTable", Join.LEFT_JOIN);
        sq.addJoin(join7);
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "FIRST_NAME", "OBOUSER_NAME"));
        
        /*Join the SDUser Table for the VIP User Icon For Requester Icon
       	 * Requester as on behalfuser scenario
       	 */
       		sq.addJoin(new Join("Arc_WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
      		// This first SDUser join follows REQUESTERID, so ISVIPUSER here is the requester's
      		// flag.
      		sq.addSelectColumn(Column.getColumn("SDUser", "USERID", "USERID"));
      		sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER","ISVIPUSER"));
      		
      		
      		// SDUser is joined a second time, for the on-behalf-of user, so it needs the separate
      		// alias SDUSER_ONBEHALFOF; its flag and id come back as ONBEHALFOFVIP and OBUSERID.
      		sq.addJoin(new Join("Arc_WorkOrder", "SDUser", new String[]{"OBOID"}, new String[]{"USERID"}, "Arc_WorkOrder","SDUSER_ONBEHALFOF", Join.LEFT_JOIN));
      	    sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "ISVIPUSER","ONBEHALFOFVIP"));
      		sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "USERID", "OBUSERID"));

       		
        // Range -- Limiting the view to 25 records
        Range range = new Range(1, 25);
        // With the descending WOID sort, the page holds the 25 highest work order ids that pass
        // whatever criteria the caller sets.
        sq.setRange(range);

        // Sort Column -- sorting by woid in descending order
        SortColumn sc = new SortColumn(woIdColumn, false);
        sq.addSortColumn(sc);

        logger.log(Level.INFO, " getArchiveRequestsViewQuery() QUERY : {0}", sq);

        return sq;
    }

    /**
     * Compact archived-request query. It selects display aliases (Title, Requester, Owner, Group,
     * DueBy, Status and so on) plus all Arc_WorkOrder_Fields columns, limited to 25 rows by WOID
     * descending. It sets no criteria. getWsArcRequestSQ, getServiceArcRequestSQ and
     * getWsCIArcRequestSQ take it through getInstance and add their own filter and joins.
     */
    public SelectQuery getAssociatedIndicentsSQ() throws Exception {
        String tableName = "Arc_WorkOrder";
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        Column woIdColumn = Column.getColumn(tableName, "WORKORDERID", "WOID");
        sq.addSelectColumn(woIdColumn);
        // WORKORDERID is selected twice: once as WOID, which is also used for sorting, and once
        // under its own name, so both labels are present in each row.
        sq.addSelectColumn(Column.getColumn(tableName, "WORKORDERID", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn(tableName, "TITLE", "Title"));

        String[] baseTableColumns3 = { "REQUESTERID" };
        String[] referencedTableColumns3 = { "USER_ID" };
        // Join Requester Table
        Join join3 = new Join(tableName, "AaaUser", baseTableColumns3, referencedTableColumns3, tableName,"RequesterTable", Join.LEFT_JOIN);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("RequesterTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("RequesterTable", "FIRST_NAME", "Requester"));

        String[] baseTableColumns2 = { "OWNERID" };
        String[] referencedTableColumns2 = { "USER_ID" };
        // Join Owner Table
        Join join2 = new Join(tableName, "AaaUser", baseTableColumns2, referencedTableColumns2, tableName, "OwnerTable", Join.LEFT_JOIN);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "Owner"));
        sq.addSelectColumn(Column.getColumn(tableName, "QUEUENAME", "Group"));
        sq.addSelectColumn(Column.getColumn(tableName, "DUEBYTIME", "DueBy"));

        sq.addSelectColumn(Column.getColumn(tableName, "STATUSNAME", "Status"));
        sq.addSelectColumn(Column.getColumn(tableName, "CREATEDTIME", "CreatedDate"));
        sq.addSelectColumn(Column.getColumn(tableName, "CATEGORYNAME", "Category"));
        sq.addSelectColumn(Column.getColumn(tableName, "PRIORITYNAME", "Priority"));
        sq.addSelectColumn(Column.getColumn(tableName, "LEVELNAME", "Level"));
        sq.addSelectColumn(Column.getColumn(tableName, "MODENAME", "Mode"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISFCR", "ISFCR"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_CATALOG_TEMPLATE", "IS_CATALOG_TEMPLATE"));

        // Join WOUDF
        String[] baseTableColumns1 = { "WORKORDERID" };
        String[] referencedTableColumns1 = { "WORKORDERID" };
        Join join1 = new Join(tableName, "Arc_WorkOrder_Fields", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sq.addJoin(join1);
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Fields", "*"));

        // Range -- Limiting the view to 25 records
        Range range = new Range(1, 25);
        sq.setRange(range);
        // Sort Column -- sorting by woid in descending order
        SortColumn sc = new SortColumn(woIdColumn, false);
        sq.addSortColumn(sc);
        logger.log(Level.FINE, " getArchiveRequestsViewQuery() QUERY : {0}", sq);

        return sq;
    }

    // method to form the detail view query
    public SelectQuery getDetailViewQuery(Long id,String serviceDynamicTable) throws Exception {

        // Detail query for one archived work order. It selects the Arc_WorkOrder columns plus UDF
        // and multi-value UDF rows, service-catalog fields, an optional per-service table, owner,
        // requester and on-behalf-of names, VIP flags, and linked and deleted CIs. The criteria
        // are WORKORDERID = id ANDed with the current user's scope, so a user outside that scope
        // gets no row. Where a joined table holds several rows for the work order, the order comes
        // back as several rows.
        String tableName = "Arc_WorkOrder";
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn(tableName, "RESPONDEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "RESOLVEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "COMPLETEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "TIMESPENTONREQ"));
        sq.addSelectColumn(Column.getColumn(tableName, "MODENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CINAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SITENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SUBCATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "ITEMNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "OWNERID"));
        sq.addSelectColumn(Column.getColumn(tableName, "QUEUENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "STATUSNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "LEVELNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IMPACTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IMPACTDETAILS"));
        sq.addSelectColumn(Column.getColumn(tableName, "URGENCYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "REQUESTTYPE"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSEACCEPTED"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSE_COMMENTS"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASATTACHMENT"));
        sq.addSelectColumn(Column.getColumn(tableName, "TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn(tableName, "FR_DUETIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SLANAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_FR_OVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "APPR_STATUSNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "REQUESTERID"));
        sq.addSelectColumn(Column.getColumn(tableName, "OBOID"));
        sq.addSelectColumn(Column.getColumn(tableName, "CREATEDBYID"));
        sq.addSelectColumn(Column.getColumn(tableName, "CREATEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "TITLE"));
        sq.addSelectColumn(Column.getColumn(tableName, "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSURECODENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSURECOMMENTS"));
        sq.addSelectColumn(Column.getColumn(tableName, "SERVICENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASCHANGE"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASPROBLEM"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASCAUSEDBYCHANGE"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASDEPENDENCY"));
        sq.addSelectColumn(new Column(tableName, "EMAIL_CC"));
        sq.addSelectColumn(new Column(tableName, "EDITORID"));
        sq.addSelectColumn(new Column(tableName, "LAST_TECH_UPDATE"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASPROJECT"));
        sq.addSelectColumn(new Column(tableName, "ISFCR"));
        
        String[] baseTableColumns1 = { "WORKORDERID" };
        String[] referencedTableColumns1 = { "WORKORDERID" };
        // join the workorder uder defined fields table
        Join join1 = new Join(tableName, "Arc_WorkOrder_Fields", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sq.addJoin(join1);
        
        //join Archived workorder_multi_fields table
        String[] referencedTableColumns1a = { "WORKORDERID" };
        // baseTableColumns1 is shared as the base side; referencedTableColumns1a holds the same
        // WORKORDERID column for the multi-fields table.
        Join join8 = new Join(tableName, "Arc_WorkOrder_Multi_Fields", baseTableColumns1, referencedTableColumns1a, Join.LEFT_JOIN);
        sq.addJoin(join8);
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Fields", "*"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Multi_Fields", "*"));
        
        String[] baseTableColumns11 = { "WORKORDERID" };
        String[] referencedTableColumns11 = { "WORKORDERID" };
        // join the service catalog uder defined fields table
        Join join11 = new Join(tableName, "Arc_ServiceCatalog_Fields",baseTableColumns1,referencedTableColumns1, Join.LEFT_JOIN);
        sq.addJoin(join11);
        sq.addSelectColumn(Column.getColumn("Arc_ServiceCatalog_Fields", "*"));
        
        //join the arc servicecatalog dynamic fields table of the current service category
        if(serviceDynamicTable!=null)
        {
        // serviceDynamicTable is used as a table name exactly as given, and all its columns are
        // selected. When it is null, this join is left out and only the fixed tables are read.
        String[] baseTableColumns22 = { "WORKORDERID" };
        String[] referencedTableColumns22 = { "WORKORDERID"};
        Join join22 = new Join(tableName, serviceDynamicTable, baseTableColumns22, referencedTableColumns22, Join.LEFT_JOIN);
        sq.addJoin(join22);
        sq.addSelectColumn(Column.getColumn(serviceDynamicTable,"*"));
        }
       
        String[] baseTableColumns2 = { "OWNERID" };
        String[] referencedTableColumns2 = { "USER_ID" };
        // Join Owner Table
        Join join2 = new Join(tableName, "AaaUser", baseTableColumns2, referencedTableColumns2, tableName, "OwnerTable", Join.LEFT_JOIN);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "OWNER_NAME"));

        String[] baseTableColumns3 = { "REQUESTERID" };
        String[] referencedTableColumns3 = { "USER_ID" };
        // Join RequesterName Table
        Join join3 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, "Arc_WorkOrder", "RequesterTable", Join.LEFT_JOIN);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("RequesterTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("RequesterTable", "FIRST_NAME", "REQUESTER_NAME"));

        String[] baseTableColumns4 = { "OBOID" };
        String[] referencedTableColumns4 = { "USER_ID" };
        // Join OBOUserName Table
        Join join4 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns4, referencedTableColumns4, "Arc_WorkOrder","OBOUserTable", Join.LEFT_JOIN);
        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "FIRST_NAME", "OBOUSER_NAME"));
        
       
        //Join the SDUser Table for the VIP User Icon For Requester Icon
      	String[] baseTableColumns5 = { "REQUESTERID" };
        String[] referencedTableColumns5 = { "USERID" };
        // The alias given is SDUser, the same as the table name, so the select columns below refer
        // to it by that name.
        Join join5 = new Join("Arc_WorkOrder", "SDUser", baseTableColumns5, referencedTableColumns5, "Arc_WorkOrder", "SDUser", Join.LEFT_JOIN);
        sq.addJoin(join5);
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER","ISVIPUSER"));
        
        //Join the SDUser Table for the onbehalf User
        String[] baseTableColumns6 = { "OBOID" };
        String[] referencedTableColumns6 = { "USERID" };
        // The second SDUser join follows OBOID under the alias SDUSER_ONBEHALFOF; its columns are
        // selected further down, after the CI joins.
        Join join6 = new Join("Arc_WorkOrder", "SDUser", baseTableColumns6, referencedTableColumns6, "Arc_WorkOrder", "SDUSER_ONBEHALFOF", Join.LEFT_JOIN);
        sq.addJoin(join6);

        
        // Join Arc Workorder to CI Table
        String[] baseTableColumns7= { "WORKORDERID" };
        String[] referencedTableColumns7= { "WORKORDERID" };
        Join join7 = new Join("Arc_WorkOrder", "Arc_WorkOrderToCI", baseTableColumns7, referencedTableColumns7, Join.LEFT_JOIN);
        sq.addJoin(join7);
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WOTOCIID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "CIID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "CINAME"));
        //Join Arc_WOToDeleted CI Table
        Join deletedCIJoin = new Join("Arc_WorkOrder", "Arc_WOToDeletedCI", baseTableColumns7, baseTableColumns7, Join.LEFT_JOIN);
        sq.addJoin(deletedCIJoin);
        sq.addSelectColumn(Column.getColumn("Arc_WOToDeletedCI", "*"));

        sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "USERID", "OBUSERID"));
        sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "ISVIPUSER","ONBEHALFOFVIP"));
        
        // The id filter is set before the scope step, which ANDs onto whatever getCriteria
        // returns, so getCriteria is non-null there.
        Criteria c = new Criteria(Column.getColumn(tableName, "WORKORDERID"), id, QueryConstants.EQUAL);
        sq.setCriteria(c);
        String userType = null;
        Criteria scopeCriteria = null;
        // Scope comes from the logged-in user, not from the work order: the type and id are read
        // through HdServiceDeskUtil and ServiceDeskUtil. userType must be non-null; any value
        // other than Technician or Requester adds no scope.
        userType = HdServiceDeskUtil.getInstance().getUserType();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        
        if (userType.equals("Technician")) {
            scopeCriteria = getTechnicianScopeCriteria(userId);
        } else if (userType.equals("Requester")) {
            scopeCriteria = getRequsterScopeCriteria(userId);
        }

        // A null scope, such as for an SDAdmin technician or a requester whose manager role is 4,
        // leaves only the id filter.
        if (scopeCriteria != null) {
            Criteria sqCriteria = sq.getCriteria();
            sqCriteria = sqCriteria.and(scopeCriteria);
            sq.setCriteria(sqCriteria);
        }
        logger.log(Level.FINE, " getDetailViewQuery() QUERY : {0}", sq);

        return sq;
    }

    // method to form the task view query
    public SelectQuery getTaskViewQuery(Long id) throws Exception {
        // Plain task list: the same query without the comment, attachment and history joins.
        return getTaskViewQuery(id, Boolean.FALSE);
    }
    
    /**
     * Lists the archived tasks of one work order: Arc_WO_ToTaskDetails rows filtered by
     * WORKORDERID, each with its Arc_TaskDetails columns and owner and creator names. With
     * isdetails true, it also joins comments, attachments with their SDeskAttachment rows, and
     * history with history diffs. Each of those joins multiplies the rows per task: a task with 2
     * comments and 3 attachments appears in 6 rows before history is counted.
     */
    public SelectQuery getTaskViewQuery(Long id, Boolean isdetails) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Arc_WO_ToTaskDetails"));
        sq.addSelectColumn(Column.getColumn("Arc_WO_ToTaskDetails", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WO_ToTaskDetails", "TASKID"));

        String[] baseTableColumns1 = { "TASKID" };
        String[] referencedTableColumns1 = { "TASKID" };
        Join join1 = new Join("Arc_WO_ToTaskDetails", "Arc_TaskDetails", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sq.addJoin(join1);
        // Aliased TASKID_1 so it does not clash with the TASKID already selected from
        // Arc_WO_ToTaskDetails.
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "TASKID", "TASKID_1"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "TITLE"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "SCHEDULEDSTARTTIME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "SCHEDULEDENDTIME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ACTUALSTARTTIME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ACTUALENDTIME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "STATUSNAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "TASKTYPENAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ADDTIONAL_COST"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "QUEUENAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "PER_OF_COMPLETION"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "TASKINDEX"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ESTIMATEDEFFORTDAYS"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ESTIMATEDEFFORTHOURS"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ESTIMATEDEFFORTMINUTES"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ESTIMATEDEFFORT"));

        String[] baseTableColumns2 = { "OWNERID" };
        String[] referencedTableColumns2 = { "USER_ID" };
        // Join Owner Table
        Join join2 = new Join("Arc_TaskDetails", "AaaUser", baseTableColumns2, referencedTableColumns2, "Arc_TaskDetails","OwnerTable", Join.LEFT_JOIN);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "OWNERNAME"));

        String[] baseTableColumns3 = { "CREATEDBY" };
        String[] referencedTableColumns3 = { "USER_ID" };
        // Join CreatedBy Table
        Join join3 = new Join("Arc_TaskDetails", "AaaUser", baseTableColumns3, referencedTableColumns3, "Arc_TaskDetails","CreatorTable", Join.LEFT_JOIN);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("CreatorTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("CreatorTable", "FIRST_NAME", "CREATEDBY"));
        
        // isdetails is unboxed here, so it must not be null; the one-argument overload passes
        // FALSE.
        if (isdetails) {
            String[] baseTableColumns4 = { "TASKID" };
            String[] referencedTableColumns4 = { "TASKID" };
            Join join4 = new Join("Arc_TaskDetails", "Arc_TaskComments", baseTableColumns4, referencedTableColumns4,"Arc_TaskDetails", "Arc_TaskComments", Join.LEFT_JOIN);
            sq.addJoin(join4);
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "COMMENTID"));
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "COMMENTOWNER"));
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "CREATEDTIME"));
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "COMMENT"));
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "PARENTID"));

            Join join5 = new Join("Arc_TaskDetails", "Arc_TaskAttachments", baseTableColumns4, referencedTableColumns4,"Arc_TaskDetails", "Arc_TaskAttachments", Join.LEFT_JOIN);
            sq.addJoin(join5);
            sq.addSelectColumn(Column.getColumn("Arc_TaskAttachments", "*"));

            String[] baseTableColumns6 = { "ATTACHMENTID" };
            String[] referencedTableColumns6 = { "ATTACHMENTID" };
            Join join6 = new Join("Arc_TaskAttachments", "SDeskAttachment", baseTableColumns6, referencedTableColumns6,"Arc_TaskAttachments", "SDeskAttachment", Join.LEFT_JOIN);
            sq.addJoin(join6);
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));

            Join join7 = new Join("Arc_TaskDetails", "Arc_TaskDetailsHistory", baseTableColumns4, referencedTableColumns4,"Arc_TaskDetails", "Arc_TaskDetailsHistory", Join.LEFT_JOIN);
            sq.addJoin(join7);
            sq.addSelectColumn(Column.getColumn("Arc_TaskDetailsHistory", "*"));

            String[] baseTableColumns8 = { "HISTORYID" };
            String[] referencedTableColumns8 = { "HISTORYID" };
            Join join8 = new Join("Arc_TaskDetailsHistory", "Arc_TaskDetailsHistoryDiff", baseTableColumns8, referencedTableColumns8,"Arc_TaskDetailsHistory", "Arc_TaskDetailsHistoryDiff", Join.LEFT_JOIN);
            sq.addJoin(join8);
            sq.addSelectColumn(Column.getColumn("Arc_TaskDetailsHistoryDiff", "*"));

        }
        // Only the link table is filtered, so tasks are found through the archived link rows of
        // that work order.
        Criteria c = new Criteria(Column.getColumn("Arc_WO_ToTaskDetails", "WORKORDERID"), id, QueryConstants.EQUAL);
        sq.setCriteria(c);
       
        return sq;
    }

    /**
     * Builds the query that finds a live work order's attachments for one archive module, chosen
     * by moduleName; an unrecognised name returns null. Every branch inner-joins SDeskAttachment
     * and selects its ATTACHMENTID, ATTACHMENTNAME and ATTACHMENTPATH, so link rows without an
     * attachment record are dropped. ArcRequest sits in its own if, apart from the else-if chain,
     * but one string can equal only one module name, so at most one branch runs.
     */
    public SelectQuery getAttachmentsQueryToArchive(String moduleName, Long id) throws Exception {
        SelectQueryImpl sq = null;
        if ("ArcRequest".equals(moduleName)) {
            sq = new SelectQueryImpl(new Table("WorkOrderAttachment"));
            sq.addSelectColumn(Column.getColumn("WorkOrderAttachment", "*"));
            Join j = new Join("WorkOrderAttachment", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));

            Criteria c = new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), id, QueryConstants.EQUAL);
            sq.setCriteria(c);
        }
        if ("ArcWoResolution".equals(moduleName)) {
            sq = new SelectQueryImpl(new Table("WoResolutionAttachment"));
            sq.addSelectColumn(Column.getColumn("WoResolutionAttachment", "*"));
            Join j = new Join("WoResolutionAttachment", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));

            Criteria c = new Criteria(Column.getColumn("WoResolutionAttachment", "WORKORDERID"), id, QueryConstants.EQUAL);
            sq.setCriteria(c);
        } else if ("ArcConversation".equals(moduleName)) {
            sq = new SelectQueryImpl(new Table("WorkOrder_Threaded"));
            sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "THD_WOID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"));
            // Thread entries are followed by THD_WOID into WorkOrderAttachment, so the attachments
            // of each reply in the thread are found.
            Join j0 = new Join("WorkOrder_Threaded", "WorkOrderAttachment", new String[] { "THD_WOID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
            sq.addJoin(j0);
            sq.addSelectColumn(Column.getColumn("WorkOrderAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("WorkOrderAttachment", "WORKORDERID"));
            Join j1 = new Join("WorkOrderAttachment", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
            Criteria c = new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), id, QueryConstants.EQUAL);
            // Excluding entries whose THD_WOID equals WORKORDERID drops the request's own entry,
            // so its attachments, which the ArcRequest branch reads, are not gathered again here.
            // Example: thread rows (100,100) and (101,100) leave only reply 101.
            Criteria c1 = new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), QueryConstants.NOT_EQUAL);
            c = c.and(c1);
            sq.setCriteria(c);
        } else if ("ArcNotification".equals(moduleName)) {
            sq = new SelectQueryImpl(new Table("WorkOrder_Threaded"));
            sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "THD_WOID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"));
            // Notifications hang off thread entries. Unlike the conversation branch, no THD_WOID
            // filter is applied, so the request's own thread entry is included.
            Join j0 = new Join("WorkOrder_Threaded", "Notify_WorkOrder", new String[] { "THD_WOID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
            sq.addJoin(j0);
            sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
            Join j1 = new Join("Notify_WorkOrder", "Notify_Attachments", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.LEFT_JOIN);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("Notify_Attachments", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("Notify_Attachments", "NOTIFICATIONID"));
            Join j2 = new Join("Notify_Attachments", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
            sq.addJoin(j2);
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
            Criteria c = new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), id, QueryConstants.EQUAL);
            sq.setCriteria(c);
        } else if ("ArcTask".equals(moduleName)) {
            // TaskAttachments and SDeskAttachment are both inner joins, so only tasks with at
            // least one attachment that has a record contribute rows.
            sq = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
            sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
            Join j0 = new Join("WorkOrderToTaskDetails", "TaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN);
            sq.addJoin(j0);
            sq.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            Join j1 = new Join("TaskDetails", "TaskAttachments", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.INNER_JOIN);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("TaskAttachments", "TASKID"));
            sq.addSelectColumn(Column.getColumn("TaskAttachments", "ATTACHMENTID"));
            Join j2 = new Join("TaskAttachments", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
            sq.addJoin(j2);
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
            Criteria c = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), id, QueryConstants.EQUAL);
            sq.setCriteria(c);
        }
        return sq;
    }

    /**
     * Finds associated archived requests for a CMDB workstation. The wsId is turned into a CI id
     * through CMDBUtil, Arc_WorkOrderToCI is left joined on WORKORDERID, and CIID must equal that
     * id. Because that equality is on the joined table, requests with no CI link drop out, so the
     * left join acts like an inner one here.
     */
    public SelectQuery getWsArcRequestSQ(String wsId) throws Exception {
        SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        Long ciid=CMDBUtil.getInstance().getConfigurationItemID(wsId);
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WOTOCIID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WORKORDERID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "CIID"));
        mappingSql.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderToCI", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
            // The base query built in this class sets no criteria; the AND branch covers an
            // instance whose version of getAssociatedIndicentsSQ does.
            Criteria existing = mappingSql.getCriteria();
            if (existing == null) {
                mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToCI", "CIID"), ciid, QueryConstants.EQUAL));
            } else {
                mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WorkOrderToCI", "CIID"), ciid, QueryConstants.EQUAL)));
            }
        
        return mappingSql;
    }

    /**
     * Same base query, filtered to archived requests whose SERVICENAME equals service exactly,
     * keeping any criteria the base query already has.
     */
    public SelectQuery getServiceArcRequestSQ(String service) throws Exception {
        SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        Criteria existing = mappingSql.getCriteria();
        if (existing == null) {
            mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "SERVICENAME"), service, QueryConstants.EQUAL));
        } else {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SERVICENAME"), service, QueryConstants.EQUAL)));
        }
        return mappingSql;
    }

    
    /**
     * Archived list view for a technician or requester; any other userType, including null, leaves
     * sq null. The filter is chosen in order: a non-null searchText wins and filterViewName is
     * then ignored, otherwise the filter view decides. Next, a Service_Requests or
     * Incident_Requests global view ANDs on the catalog flag, and finally the user's scope is
     * ANDed. Example: technician 5 with All_Pending_User and Incident_Requests gives OWNERID = 5
     * AND pending statuses AND IS_CATALOG_TEMPLATE false AND technician scope.
     */
    public SelectQuery getListViewQuery(Long userId, String userType, String filterViewName, String globalViewName, String searchText) throws Exception {

        SelectQuery sq = null;

        if ((userType != null) && (userType.equals("Technician") || userType.equals("Requester"))) {

            // form the select query
            sq = getListViewQuery();

            Criteria finalCriteria = null;

            if (searchText != null) {
                finalCriteria = getArcWOSearchCriteria(searchText);
            }

            else if (filterViewName != null) {

                if (userType.equals("Technician")) {

                    // View names containing _QUEUE select by queue name: Hardware_QUEUE matches
                    // QUEUENAME Hardware. ALL_QUEUE also takes this branch.
                    if (filterViewName.indexOf("_QUEUE") != -1) {
                        // For Tech's Group or All Group cases
                        Criteria filterViewQueueCriteria = getFilterViewQueueCriteria(userId, filterViewName);
                        if (filterViewQueueCriteria != null) {
                            finalCriteria = filterViewQueueCriteria;
                        }
                    } else {

                        // The status part comes from the view name: names containing Pending or
                        // Completed give an IN list of status names, and other names give null.
                        Criteria statusCriteria = getStatusCrieriaForFilterView(filterViewName);

                        // The _User views add OWNERID = userId; when the status part is null, only
                        // the owner term remains.
                        if (filterViewName.equals("All_Pending_User") || filterViewName.equals("All_Completed_User") || filterViewName.equals("All_User")) {

                            Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), userId, QueryConstants.EQUAL);

                            if (statusCriteria != null) {
                                ownerCrit = ownerCrit.and(statusCriteria);
                            }

                            finalCriteria = ownerCrit;

                        } else if (filterViewName.equals("All_Pending") || filterViewName.equals("All_Completed") || filterViewName.equals("All_Requests")) {

                            // These views use only the status part. All_Requests contains neither
                            // Pending nor Completed, so it adds no filter here.
                            if (statusCriteria != null) {
                                finalCriteria = statusCriteria;
                            }
                        } else {

                            // Any other technician view falls back to requests owned by the user,
                            // and the status part computed above is not used.
                            Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), userId, QueryConstants.EQUAL);
                            finalCriteria = ownerCrit;
                        }

                    }
                }

                else {

                    // requester Flow
                    Criteria statusCriteria = getStatusCrieriaForFilterView(filterViewName);
                    // Requester views are resolved by getFilterViewRequesterCriteria, which on
                    // every path ORs on the requests where the user is the on-behalf-of user.
                    finalCriteria = getFilterViewRequesterCriteria(userId, filterViewName, statusCriteria);

                }

            }

            if (globalViewName != null) {
                // Only these two global view names change the filter; any other name leaves
                // finalCriteria as it is.
                if (globalViewName.equals("Service_Requests")) {

                    if (finalCriteria != null) {
                        finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL));
                    } else {
                        finalCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL);
                    }
                }else if (globalViewName.equals("Incident_Requests")) {
                    if (finalCriteria != null) {
                        finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, QueryConstants.EQUAL));
                    } else {
                        finalCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, QueryConstants.EQUAL);
                    }
                }
            }

            // A null filter skips setCriteria, so the base query keeps no criteria and the scope
            // step below starts from null.
            if (finalCriteria != null) {
                sq.setCriteria(finalCriteria);
            }

            Criteria scopeCriteria = null;
            if (userType.equals("Technician")) {
                scopeCriteria = getTechnicianScopeCriteria(userId);
            } else if (userType.equals("Requester")) {
                // Updated_By_Me is the one requester view that gets no scope. It lists requests
                // whose EDITORID or OBOID is the user, even when the user is neither their
                // requester nor in a scoped department or site.
                if (!"Updated_By_Me".equals(filterViewName)) {
                    scopeCriteria = getRequsterScopeCriteria(userId);
                }
            }
            // Scope is ANDed onto the filter, so it can only narrow the list; a null scope, such
            // as for SDAdmin, leaves the filter as it is.
            if (scopeCriteria != null) {
                Criteria sqCriteria = sq.getCriteria();
                if (sqCriteria != null) {
                    sqCriteria = sqCriteria.and(scopeCriteria);
                } else {
                    sqCriteria = scopeCriteria;
                }
                sq.setCriteria(sqCriteria);
            }
        }

        logger.log(Level.FINE, "Archive List view query {0}::<-> ", RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

    /**
     * Returns only the user's scope criteria against Arc_WorkOrder, with no view filter; null
     * means no restriction. userType must be non-null, and any type other than the two named
     * yields null.
     */
    public Criteria getArchiveListViewCritForChange(Long userId, String userType) throws Exception {
        Criteria finalCriteria = null;
        Criteria scopeCriteria = null;
        if (userType.equals("Technician")) {
            scopeCriteria = getTechnicianScopeCriteria(userId);
        } else if (userType.equals("Requester")) {
            scopeCriteria = getRequsterScopeCriteria(userId);
        }
        finalCriteria = scopeCriteria;
        return finalCriteria;
    }

    /**
     * Turns a queue filter view name into a QUEUENAME condition. ALL_QUEUE compares QUEUENAME with
     * a null value using NOT_EQUAL. Any other name uses the text before its first _QUEUE, so
     * Network_QUEUE gives QUEUENAME = Network. filterKey must contain _QUEUE, as the list view
     * checks; otherwise indexOf gives -1 and substring throws.
     */
    private Criteria getFilterViewQueueCriteria(Long userID, String filterKey) throws Exception {

        Criteria filterViewQueueCriteria = null;

        if ("ALL_QUEUE".equals(filterKey)) {

            String queueStr = null;

            filterViewQueueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueStr, QueryConstants.NOT_EQUAL);
        }

        else {

            int idx = filterKey.indexOf("_QUEUE");

            String queueStr = filterKey.substring(0, idx);
            filterViewQueueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueStr, QueryConstants.EQUAL);
        }

        return filterViewQueueCriteria;
    }

    /**
     * Builds what a technician may see of the archive, reading roles from the current credential
     * rather than from technicianId. It returns null, meaning no restriction, for SDAdmin, for
     * anyone without Restrict site access, and for anyone with none of the three view roles.
     * Otherwise the first matching role wins: ViewScopedReq gives owner or requester; ViewQueueReq
     * adds queue and site pairs; ViewAssociatedSiteData adds the technician's sites.
     */
    public Criteria getTechnicianScopeCriteria(Long technicianId) throws Exception {

        Criteria technicianScopeCriteria = null;
        Credential cred = AuthUtil.getUserCredential();
        List roles = cred.getRoles();
        Criteria finalCrit = null;

        // Owner Criteria
        Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), technicianId, QueryConstants.EQUAL);
        // Requester Criteria
        Criteria requesterCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), technicianId, QueryConstants.EQUAL);
        // Owner-or-requester is the base that each of the three view roles starts from.
        technicianScopeCriteria = ownerCrit.or(requesterCrit);

        if (!roles.contains("SDAdmin")) {

            if (roles.contains("Restrict site access")) {

                if (roles.contains("ViewScopedReq")) {
                    finalCrit = technicianScopeCriteria;
                } else if (roles.contains("ViewQueueReq")) {
                    // Handling technician Group based Criteria

                    Criteria queueCriteria = null;
                    DataObject techQueueDataObject = QueueUtil.getInstance().getTechnicianQueueDO(technicianId);

                    // The technician's site names, the map values, become the SITENAME IN list
                    // that is paired with every queue below.
                    Map techSiteMap = HdServiceDeskUtil.getInstance().getTechnicianSites(technicianId);

                    int siteCnt = techSiteMap.size();

                    ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
                    // The localized label for the default organization is compared with the site
                    // names, so this check follows the current user's locale.
                    String siteStr = bundle.getString("sdp.admin.org.technician.organizationdefault");

                    Object[] siteNames = new String[siteCnt + 1];

                    // When one of the sites carries that default label, a null value is put under
                    // key 1 before the values are copied into siteNames.
                    if (techSiteMap.containsValue(siteStr)) {
                        techSiteMap.put(new Long(1L), (Long) null);
                    }

                    siteNames = techSiteMap.values().toArray();

                    // Queue names are collected without repeats, so each queue adds exactly one
                    // term.
                    ArrayList techQueue = new ArrayList();
                    if (!techQueueDataObject.isEmpty()) {
                        Iterator queNameItr = techQueueDataObject.get("QueueDefinition", "QUEUENAME");

                        while (queNameItr.hasNext()) {
                            String queueName = (String) queNameItr.next();
                            if (!techQueue.contains(queueName)) {
                                techQueue.add(queueName);
                            }

                        }
                    }

                    if (techQueue.size() > 0) {
                        Iterator queueIter = techQueue.iterator();
                        while (queueIter.hasNext()) {
                            String queueName = (String) queueIter.next();

                            // Queue Name part
                            if (queueCriteria == null) {

                                // Each queue gives (QUEUENAME = q AND SITENAME IN sites), and the
                                // terms are ORed. Example: queues A and B with sites S1 and S2
                                // give (A AND site in S1,S2) OR (B AND site in S1,S2).
                                queueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueName, QueryConstants.EQUAL);
                                queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
                            } else {
                                Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueName, QueryConstants.EQUAL);

                                c = c.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
                                queueCriteria = queueCriteria.or(c);

                            }
                        }
                    }
                    // With no queues, the scope stays owner-or-requester.
                    if (queueCriteria != null) {
                        technicianScopeCriteria = technicianScopeCriteria.or(queueCriteria);
                    }

                    finalCrit = technicianScopeCriteria;

                } else if (roles.contains("ViewAssociatedSiteData")) {

                    // A null site criteria, when the technician has no sites, leaves the scope as
                    // owner-or-requester.
                    Criteria siteCriteria = getSiteCriteria(technicianId, "Technician");
                    if (siteCriteria != null) {
                        technicianScopeCriteria = technicianScopeCriteria.or(siteCriteria);
                    }
                    finalCrit = technicianScopeCriteria;

                }

            }

        } else {
            finalCrit = null;
        }

        return finalCrit;
    }

    /**
     * Requester scope: REQUESTERID or OBOID equals the user, widened by the user's UserManager
     * MANAGERROLE. Role 1 adds department AND site, only when both resolve. Role 2 adds the site.
     * Role 4 returns null, meaning no restriction. Any other value, or no UserManager row, keeps
     * only the user's own requests. Example: requester 7 with role 2 at site S gives REQUESTERID =
     * 7 OR OBOID = 7 OR SITENAME = S.
     */
    protected Criteria getRequsterScopeCriteria(Long requesterId) throws Exception {

        Criteria oboUserScopeCriteria = null;
        Criteria requesterScopeCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), requesterId, QueryConstants.EQUAL);

        // Requester as a OBO user scenario
        oboUserScopeCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "OBOID"), requesterId, QueryConstants.EQUAL);
        if (oboUserScopeCriteria != null) {
            requesterScopeCriteria = requesterScopeCriteria.or(oboUserScopeCriteria);
        }

        // Requester's MANAGERROLE in UserManager Table.
        Criteria c = new Criteria(Column.getColumn("UserManager", "USERID"), requesterId, QueryConstants.EQUAL);
        // Only the first UserManager row's MANAGERROLE is read, and it is unboxed in the
        // comparisons below, so that value must be non-null.
        DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", c);

        // A requester who is not a Manager sees only his own requests
        if (!deptDO.isEmpty()) {
            // If the requester is a Manager...............
            Integer managerRole = (Integer) deptDO.getFirstValue("UserManager", "MANAGERROLE");
            // Handling Manager Role Criteria.
            if (managerRole == 1) {
                // Department requests, only within the site of the User.
                Criteria siteCriteria = getSiteCriteria(requesterId, "Requester");
                // Department and site are ANDed, so a role-1 manager sees the department's
                // requests only within the manager's own site; if either lookup gives null,
                // nothing is added.
                Criteria departmentCriteria = getDeptCriteria(requesterId, "Requester");

                if (departmentCriteria != null && siteCriteria != null) {
                    requesterScopeCriteria = requesterScopeCriteria.or(departmentCriteria.and(siteCriteria));
                }
            } else if (managerRole == 2) {
                // Fetching the User's Site Criteria.
                Criteria siteCriteria = getSiteCriteria(requesterId, "Requester");
                if (siteCriteria != null) {
                    requesterScopeCriteria = requesterScopeCriteria.or(siteCriteria);
                }

            } else if (managerRole == 4) {
                // Role 4 clears the scope, so callers apply no restriction for this requester.
                requesterScopeCriteria = null;
            }
        }
        return requesterScopeCriteria;

    }

    /**
     * Department term for a requester. The user's department id is looked up, its DEPTNAME is read
     * from DepartmentDefinition, and Arc_WorkOrder.DEPTNAME is compared with that name. Returns
     * null for a Technician, for a user with no department, or when no name is found.
     */
    private Criteria getDeptCriteria(Long userId, String userType) throws Exception {
        Criteria userDeptCriteria = null;
        if (userType.equals("Requester")) {
            Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(userId);
            if (userDeptID != null) {
                Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptID, QueryConstants.EQUAL);
                String deptName = (String) DBUtilities.getInstance().getResultObject("DepartmentDefinition", c, "DEPTNAME");
                if (deptName != null) {
                    userDeptCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
                }
            }
        }
        logger.log(Level.FINE, " userDeptCriteria @ getDeptCriteria >> {0}", userDeptCriteria);
        return userDeptCriteria;
    }

    /**
     * Site term against Arc_WorkOrder.SITENAME. A technician gets an IN list of site names from
     * getUserSites. A requester gets equality with the SDOrganization NAME of the requester's
     * site. Returns null when no site is found, and for any other userType.
     */
    private Criteria getSiteCriteria(Long userId, String userType) throws Exception {
        Criteria userSiteCriteria = null;

        if (userType.equals("Technician")) {
            Map userSitesMap = HdServiceDeskUtil.getInstance().getUserSites(userId);
            if ((userSitesMap != null) && (userSitesMap.size() > 0)) {

                Collection userSiteNames = userSitesMap.values();

                if ((userSiteNames != null) && (userSiteNames.size() > 0)) {
                    // Removing the placeholder through the values view also removes that entry
                    // from the map getUserSites returned. When the placeholder was present,
                    // requests with a null SITENAME are ORed in; if it was the only site, the IN
                    // list is built from an empty array.
                    boolean isNullSitePresent = userSiteNames.remove("Not associated to any site");
                    userSiteCriteria = new Criteria(new Column("Arc_WorkOrder", "SITENAME"), userSiteNames.toArray(), QueryConstants.IN, false);
                    if (isNullSitePresent) {
                        userSiteCriteria = userSiteCriteria.or(new Criteria(new Column("Arc_WorkOrder", "SITENAME"), null, QueryConstants.EQUAL, false));
                    }

                } else {
                    logger.log(Level.FINE, " siteNames is NULL/Empty @ getAssociatedSiteCriteriaForArcWO >> {0}", userSiteNames);
                }
            }
        }

        else if (userType.equals("Requester")) {
            // A requester has a single site id; its name is read from SDOrganization, because the
            // archived rows are matched by site name.
            Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(userId);
            if (userSiteID != null) {
                Criteria c = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), userSiteID, QueryConstants.EQUAL);
                String siteName = (String) DBUtilities.getInstance().getResultObject("SDOrganization", c, "NAME");
                if (siteName != null) {
                    userSiteCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteName, QueryConstants.EQUAL, false);
                }
            }
        }
        logger.log(Level.FINE, " getSiteCriteria @ getSiteCriteria >> {0}", userSiteCriteria);
        return userSiteCriteria;
    }

    
    /**
     * Quick-search term over archived requests; every term is ORed. The text is wrapped in * on
     * both sides and LIKE-matched against 18 Arc_WorkOrder text columns. It is then matched
     * against work-order and service-catalog UDF columns by type, and against WORKORDERID when the
     * text is all digits. Example: 12 matches the text columns, UDF_LONG, UDF_DOUBLE and UDF_CHAR
     * columns, and id 12; 1.5 skips the long and id terms.
     */
    private Criteria getArcWOSearchCriteria(String inputSearchText) throws Exception {
        String searchText = "*" + inputSearchText + "*";
        Long numericVal = null;
        Double decimalVal = null;
        // A parse failure only leaves its value null. Example: 12 gives 12 and 12.0; 1.5 gives
        // null and 1.5; abc gives null and null.
        try {
            numericVal = new Long(inputSearchText);
        } catch (Exception ex) {
            numericVal = null;
        }
        try {
            decimalVal = new Double(inputSearchText);
        } catch (Exception ex) {
            decimalVal = null;
        }
        Criteria searchCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "TITLE"), searchText, QueryConstants.LIKE, false);
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "DESCRIPTION"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "MODENAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "CINAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "CATEGORYNAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SUBCATEGORYNAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "ITEMNAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "PRIORITYNAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "LEVELNAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "IMPACTNAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "IMPACTDETAILS"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "URGENCYNAME"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTTYPE"), searchText, QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SERVICENAME"), searchText, QueryConstants.LIKE, false));
              
        // Work Order UDF CriteriaS
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("ColumnAliases");
        // Column aliases for WorkOrder_Fields come from the UDF cache. On a miss they are read
        // from ColumnAliases and stored, so later searches skip the database read.
        DataObject udfDO =  (DataObject) CacheUtil.getFromCache("UDF", "WorkOrder_Fields", tableNames, false);
        if(udfDO == null){
        	udfDO = DataAccessUtil.getInstance().get("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", QueryConstants.EQUAL));
        	CacheUtil.addToCache("UDF", "WorkOrder_Fields", udfDO, tableNames);
        }
        if (udfDO.containsTable("ColumnAliases")) {
            Iterator iter = udfDO.getRows("ColumnAliases");
            while (iter.hasNext()) {
                Criteria cDynUDF = null;
                Row caRow = (Row) iter.next();
                String colName = (String) caRow.get("COLUMNNAME");
                // Only the column name tells the type. UDF_LONG columns are searched with the
                // parsed long, so they get no term when the text is not a whole number.
                if (colName.indexOf("UDF_LONG") >= 0) {
                    if (numericVal != null) {
                        cDynUDF = new Criteria(Column.getColumn("Arc_WorkOrder_Fields", colName), numericVal, QueryConstants.LIKE);
                    }
                }
                // For UDF_DOUBLE, text with a dot is matched as typed, without the * wrap, when it
                // parses as a double; text without a dot uses the parsed long. So 2.50 searches
                // 2.50, and 3 searches 3.
                if (colName.indexOf("UDF_DOUBLE") >= 0) {
                    if (searchText.indexOf(".") >= 0) {
                        if (decimalVal != null) {
                            cDynUDF = new Criteria(Column.getColumn("Arc_WorkOrder_Fields", colName), inputSearchText, QueryConstants.LIKE);
                        }
                    } else {
                        if (numericVal != null) {
                            cDynUDF = new Criteria(Column.getColumn("Arc_WorkOrder_Fields", colName), numericVal, QueryConstants.LIKE);
                        }
                    }
                } else if (colName.indexOf("UDF_CHAR") >= 0) {
                    // UDF_CHAR columns always get a wrapped LIKE term, whatever the text.
                    cDynUDF = new Criteria(Column.getColumn("Arc_WorkOrder_Fields", colName), searchText, QueryConstants.LIKE);
                }
                if (cDynUDF != null) {
                    searchCriteria = searchCriteria.or(cDynUDF);
                }
            }
        }
        
        // Service Catalog UDF Criteria
         DataObject serviceCatalogUDFDO =  (DataObject) CacheUtil.getFromCache("UDF", "ServiceCatalog_Fields", tableNames, false);
         // The service-catalog aliases use the same cache region and tableNames list, under the
         // key ServiceCatalog_Fields.
         if(serviceCatalogUDFDO == null){
        	 serviceCatalogUDFDO = DataAccessUtil.getInstance().get("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields", QueryConstants.EQUAL));
        	 CacheUtil.addToCache("UDF", "ServiceCatalog_Fields", serviceCatalogUDFDO, tableNames);
         }
        if (serviceCatalogUDFDO.containsTable("ColumnAliases")) {
            Iterator iter = serviceCatalogUDFDO.getRows("ColumnAliases");
            while (iter.hasNext()) {
                Criteria cDynGUDF = null;
                Row caRow = (Row) iter.next();
                String colName = (String) caRow.get("COLUMNNAME");
                // Service-catalog columns follow the same rules, with GUDF_ names, against
                // Arc_ServiceCatalog_Fields; here the long test is part of the else-if chain, so a
                // column gets at most one term.
                if (colName.indexOf("GUDF_LONG") >= 0) {
                    if (numericVal != null) {
                        cDynGUDF = new Criteria(Column.getColumn("Arc_ServiceCatalog_Fields", colName), numericVal, QueryConstants.LIKE);
                    }
                } else if (colName.indexOf("GUDF_DOUBLE") >= 0) {
                    if (searchText.indexOf(".") >= 0) {
                        if (decimalVal != null) {
                            cDynGUDF = new Criteria(Column.getColumn("Arc_ServiceCatalog_Fields", colName), inputSearchText, QueryConstants.LIKE);
                        }
                    } else {
                        if (numericVal != null) {
                            cDynGUDF = new Criteria(Column.getColumn("Arc_ServiceCatalog_Fields", colName), numericVal, QueryConstants.LIKE);
                        }
                    }
                } else if (colName.indexOf("GUDF_CHAR") >= 0) {
                    cDynGUDF = new Criteria(Column.getColumn("Arc_ServiceCatalog_Fields", colName), searchText, QueryConstants.LIKE);
                }
                if (cDynGUDF != null) {
                    searchCriteria = searchCriteria.or(cDynGUDF);
                }
            }
        }
        
        // Only input made entirely of digits adds the WORKORDERID term, so "0042" also searches id
        // 42 while "42a" does not. A digit string beyond the Long range leaves numericVal null, so
        // no id term is added.
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(inputSearchText);
        if (matcher.matches() && numericVal != null) {
            searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), numericVal, QueryConstants.EQUAL));
        }

        return searchCriteria;

    }

    /**
     * Pending is tested before Completed, so a name containing both counts as pending. A name with
     * neither returns null, and the caller then adds no status term.
     */
    private Criteria getStatusCrieriaForFilterView(String filterViewName) throws Exception {
        Criteria resultCriteria = null;
        if (filterViewName.indexOf("Pending") > -1) {
            resultCriteria = getArcWOPendingCriteria();
        } else if (filterViewName.indexOf("Completed") > -1) {
            resultCriteria = getArcWOCompletedCriteria();
        }
        logger.log(Level.FINE, " resultCriteria @ getStatusCrieriaForFilterView >> {0}", resultCriteria);
        return resultCriteria;
    }

    
    /**
     * Reads every StatusDefinition marked ISPENDING and matches archived rows by STATUSNAME IN
     * those names. If there are no pending statuses, it returns null and the caller adds no status
     * filter.
     */
    private Criteria getArcWOPendingCriteria() throws Exception {

        Criteria pendingCriteria = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
        Criteria c = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);

        sql.setCriteria(c);
        DataObject statusDO = DataAccessUtil.getInstance().get(sql);

        // The array is sized from the row count, so the iterator fills it exactly, one name per
        // status row.
        if (!(statusDO.isEmpty()) && statusDO.containsTable("StatusDefinition") && statusDO.size("StatusDefinition") > 0) {
            int count = statusDO.size("StatusDefinition");
            String[] stausValues = new String[count];
            Iterator statusItr = statusDO.get("StatusDefinition", "STATUSNAME");
            int idx = 0;
            while (statusItr.hasNext()) {
                stausValues[idx++] = (String) statusItr.next();
            }
            pendingCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), stausValues, QueryConstants.IN);
        }
        logger.log(Level.FINE, " getArcWOPendingCriteria @ getArcWOPendingCriteria >> {0}", pendingCriteria);
        return pendingCriteria;
    }

    /**
     * Mirrors the pending criteria for statuses whose ISPENDING is false, returning null when
     * there are none.
     */
    private Criteria getArcWOCompletedCriteria() throws Exception {

        Criteria completedCriteria = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
        Criteria c = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL);

        sql.setCriteria(c);
        DataObject statusDO = DataAccessUtil.getInstance().get(sql);

        if (!(statusDO.isEmpty()) && statusDO.containsTable("StatusDefinition") && statusDO.size("StatusDefinition") > 0) {
            int count = statusDO.size("StatusDefinition");

            String[] stausValues = new String[count];
            Iterator statusItr = statusDO.get("StatusDefinition", "STATUSNAME");
            int idx = 0;
            while (statusItr.hasNext()) {
                stausValues[idx++] = (String) statusItr.next();
            }

            completedCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), stausValues, QueryConstants.IN);
        }
        logger.log(Level.FINE, " completedCriteria @ getArcWOCompletedCriteria >> {0}", completedCriteria);
        return completedCriteria;
    }

   
    /**
     * Walks thread entries to Conversation rows by THD_WOID and on to ConversationDescription by
     * CONVERSATIONID, selecting all columns of both. Left joins keep thread entries that have no
     * conversation. It sets no criteria, so the caller must add its filter.
     */
    public SelectQuery getSelectQueryForConversationArchive() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrder_Threaded"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "THD_WOID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"));
        String[] baseColumns0 = { "THD_WOID" };
        String[] referencedColumns0 = { "WORKORDERID" };
        Join j0 = new Join("WorkOrder_Threaded", "Conversation", baseColumns0, referencedColumns0, Join.LEFT_JOIN);
        sq.addJoin(j0);
        sq.addSelectColumn(Column.getColumn("Conversation", "*"));
        String[] baseColumns1 = { "CONVERSATIONID" };
        String[] referencedColumns1 = { "CONVERSATIONID" };
        Join j1 = new Join("Conversation", "ConversationDescription", baseColumns1, referencedColumns1, Join.LEFT_JOIN);
        sq.addJoin(j1);
        sq.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
        logger.log(Level.FINE, " getSelectQueryForNotificationArchive QUERY : {0}", sq);
        return sq;
    }

    /**
     * Like getWsArcRequestSQ, but takes the CI id directly as a string and compares it with CIID
     * without a CMDB lookup; CINAME is selected as well.
     */
    public SelectQuery getWsCIArcRequestSQ(String ciid) throws Exception {
        SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WOTOCIID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WORKORDERID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "CIID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "CINAME"));
        mappingSql.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderToCI", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
        Criteria existing = mappingSql.getCriteria();
        if (existing == null) {
            mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToCI", "CIID"), ciid, QueryConstants.EQUAL));
        } else {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WorkOrderToCI", "CIID"), ciid, QueryConstants.EQUAL)));
        }
        return mappingSql;
    }

    /**
     * Requester filter view. Names containing _Department give the department term; otherwise
     * names containing _Site give the site term; each is ANDed with the status part when both
     * exist. Updated_By_Me gives EDITORID = user, and any other name gives REQUESTERID = user AND
     * status. OBOID = user is then ORed on without the status part. Example: a _Site view with
     * site S and pending statuses gives (SITENAME = S AND pending) OR OBOID = user.
     */
    protected Criteria getFilterViewRequesterCriteria(Long userId, String filterViewName, Criteria statusCriteria) throws Exception {
        Criteria finalCriteria = null;
        if (filterViewName.indexOf("_Department") != -1) {
            Criteria requesterDeptCriteria = getDeptCriteria(userId, "Requester");
            if (requesterDeptCriteria != null && statusCriteria != null) {
                requesterDeptCriteria = requesterDeptCriteria.and(statusCriteria);
            }
            if (requesterDeptCriteria != null) {
                finalCriteria = requesterDeptCriteria;
            }
        } else if (filterViewName.indexOf("_Site") != -1) {
            Criteria requesterSiteCriteria = getSiteCriteria(userId, "Requester");
            if (requesterSiteCriteria != null && statusCriteria != null) {
                requesterSiteCriteria = requesterSiteCriteria.and(statusCriteria);
            }
            if (requesterSiteCriteria != null) {
                finalCriteria = requesterSiteCriteria;
            }
        } else if (filterViewName.equals("Updated_By_Me")) {
            finalCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "EDITORID"), userId, QueryConstants.EQUAL);
        } else {
            Criteria requesterCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL);
            if (statusCriteria != null) {
                requesterCriteria = requesterCriteria.and(statusCriteria);
            }
            finalCriteria = requesterCriteria;
        }
        Criteria oboUserCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "OBOID"), userId, QueryConstants.EQUAL);

        // When the department or site lookup gave null, the on-behalf-of term is the whole filter,
        // so the view still lists the requests raised on the user's behalf.
        if (finalCriteria == null) {
            finalCriteria = oboUserCriteria;
        } else if (oboUserCriteria != null) {
            finalCriteria = finalCriteria.or(oboUserCriteria);
        }
        return finalCriteria;
    }

}
