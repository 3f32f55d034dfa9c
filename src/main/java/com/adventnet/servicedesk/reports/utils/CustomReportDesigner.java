/*
 * Narrows and reshapes report queries for one user. The stored owner id keys that user's saved
 * report properties. alterCustomReportSQL reads the report's module name and then mutates the
 * given SelectQuery. It adds joins that each module needs and limits rows by role (owner,
 * requester, queue, share) or by the user's sites. alterFinalReportSQL adds grouping and, for
 * restricted software reports, rebuilds the query on the per-site compliance table with
 * aggregates. Static helpers add site criteria and read filter metadata from the report tables,
 * and getColumnData runs plain JDBC queries to list the distinct values a filter column can take.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Report designer whose per-user state lives in ReportUtil user report properties keyed by
 * ownerId. Its query hooks add to the SelectQueryImpl they receive and hand back the same object,
 * except when the software rewrite in alterFinalReportSQL builds a new one.
 */
public class CustomReportDesigner extends CoreReportDesigner {

	/**
	 * Key prefix for this designer's stored properties, for example ownerId + "_criteriaDetails".
	 * It stays null after the no-arg constructor until setUserID runs, so the key would then begin
	 * with "null".
	 */
	private Long ownerId = null;
	/**
	 * Set at the start of alterCustomReportSQL from getSelectedModuleName. alterFinalReportSQL
	 * only logs it and reads the module name afresh for its own decision.
	 */
	private String moduleName = null;
	private static Logger logger = Logger.getLogger(CustomReportDesigner.class
			.getName());

	/**
	 * Leaves ownerId null, so setUserID must be called before criteria details are stored or read.
	 */
	public CustomReportDesigner() {

	}

	/**
	 * Passes the id to the parent and keeps its own copy, so this class's property keys name the
	 * same user as the parent.
	 */
	public CustomReportDesigner(Long userId) {
		super(userId);
		ownerId = userId;

	}

	/**
	 * Keeps ownerId in step with the parent's user whenever the user changes after construction.
	 */
	@Override
	public void setUserID(Long userID) {
		super.setUserID(userID);
		ownerId = userID;
	}

	/**
	 * Stores the list under ownerId + "_criteriaDetails"; getCriteriaDetails reads the same key,
	 * so both must run with the same ownerId to see each other's data.
	 */
	@Override
	public void setCriteriaDetails(ArrayList criteriaDetails) throws Exception {
		ReportUtil.getObject().setUserReportProperties(
				ownerId + "_criteriaDetails", criteriaDetails);
	}

	/**
	 * Casts whatever is stored under the owner's criteria key to ArrayList, so a value of another
	 * type under that key fails with ClassCastException.
	 */
	@Override
	public ArrayList getCriteriaDetails() {
		ArrayList criteria = (ArrayList) ReportUtil.getObject()
				.getUserReportProperties(ownerId + "_criteriaDetails");
		return criteria;
	}

	/**
	 * Adds joins and criteria to the custom report query in a fixed order. First come task joins,
	 * then, for restricted users, role-based or site-based scoping chosen by module name, then
	 * tabular grouping. After that come the canceled purchase order exclusion and the project
	 * membership filter. Later steps AND onto criteria set by earlier ones, so moving a step
	 * changes which rows survive.
	 */
	@Override
	public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql,
			Long userId) throws Exception {

		// A null name matches none of the module branches below, because every comparison is
		// written constant.equals(moduleName).
		moduleName = getSelectedModuleName();
		// The report id is saved per user under userId + "_reportId"; only the purchase order step
		// at the end uses it.
		Long reportId = (Long) ReportUtil.getInstance()
				.getUserReportProperties(userId + "_reportId");
		logger.log(Level.INFO, "*** moduleName is " + moduleName);
		boolean isRequestReport = false;
		boolean isArchivedReport = false;
		Criteria shareCriteria = null;
		// True when the user has the "Restrict site access" role or a nonempty site map, but
		// always false for an SDAdmin in a service desk build.
		boolean applySiteRestriction = isRestrctionApplicable(userId);

		AeSdpBridgeInterface sdpBridge = null;
		// The bridge is loaded by class name only in service desk builds and stays null otherwise.
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			sdpBridge = (AeSdpBridgeInterface) Class.forName(
					"com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
					.newInstance();
		}

		boolean includeShare = false;
		// Only the exact string "true" for the includeShare setting turns on sharing; any other
		// value leaves shareCriteria null.
		if (ReportUtil.getInstance().getReportSettingVariables().get("includeShare").equals("true")) {
			includeShare = true;
		}

		if (includeShare) {
			// Share criteria built on the "wo" alias are later ORed into request visibility, so
			// requests shared with the user stay visible beside those they own or raised.
			shareCriteria = sdpBridge.getShareRequestCriteria(userId, "wo");
		}

		if ("request.tasks".equals(moduleName)) {

			try {
				// Joins TaskDetails to its work order link and then to WorkOrder under alias
				// wotask, which later scoping uses as the task report's work order alias. The
				// second join refers to alias wototaskdet, so it must follow the first. A join
				// that throws is skipped and the query keeps the joins it already has.
				String[] taskbase = { "TASKID" };
				sql.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails",
						taskbase, taskbase, "taskdet", "wototaskdet",
						Join.LEFT_JOIN));

			} catch (Exception ex) {
				ex.getMessage();
			}

			try {
				String[] wobase = { "WORKORDERID" };
				sql.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder",
						wobase, wobase, "wototaskdet", "wotask",
						Join.LEFT_JOIN));

			} catch (Exception ex) {
				ex.getMessage();
			}

		}

		// Restricted path: a role-scoped request view is used when the user has one, otherwise
		// site criteria are added per module.
		if (applySiteRestriction) {

			logger.log(Level.INFO, "*** YES ITS RESTRICTED");
			String baseTable = null;
			String refTable = null;
			Criteria restrictionCriteria = null;

			Criteria ownerCrit = null;
			Criteria requesterCrit = null;

			// Modules treated as live request reports. The list includes survey and tasks, which
			// need different aliases below.
			if ("sdp.header.survey".equals(moduleName)
					|| "sdp.home.summary.allRequestsTitle".equals(moduleName)
					|| "sdp.header.requests".equals(moduleName)
					|| "sdp.header.timespent".equals(moduleName)
					|| "sdp.requests.viewrequest.servicerequests"
							.equals(moduleName)
					|| "sdp.report.title.incidentrequest".equals(moduleName)
					|| "request.metrics.report".equals(moduleName)
					|| "request.tasks".equals(moduleName)
					|| "sdp.folder.timeAnalysis.status".equals(moduleName)
					|| "sdp.folder.timeAnalysis.technician".equals(moduleName)
					|| "sdp.folder.timeAnalysis.group".equals(moduleName)) {

				isRequestReport = true;
			}
			if ("sdp.archive.arcRequests".equals(moduleName)) {
				isArchivedReport = true;
			}

			// Users with ViewScopedReq or ViewQueueReq on request or archive reports see rows by
			// ownership, requester, queue or share rather than by site; everyone else takes the
			// site-based else branch.
			if ((isRequestReport || isArchivedReport)
					&& (ServiceDeskUtil.getInstance().isUserContainsRole(
							"ViewScopedReq", userId) || ServiceDeskUtil
							.getInstance().isUserContainsRole("ViewQueueReq",
									userId))) {

				// scoped or queue based request view
				if ("sdp.home.summary.allRequestsTitle"
						.equals(moduleName)
						|| "sdp.header.requests".equals(moduleName)
						|| "sdp.header.timespent".equals(moduleName)
						|| "sdp.report.title.incidentrequest"
								.equals(moduleName)
						|| "sdp.requests.viewrequest.servicerequests"
								.equals(moduleName)
						|| "request.metrics.report".equals(moduleName)
						|| "sdp.folder.timeAnalysis.status".equals(moduleName)
						|| "sdp.folder.timeAnalysis.technician"
								.equals(moduleName)
						|| "sdp.folder.timeAnalysis.group".equals(moduleName)) {
					// baseTable and refTable name the aliases a join must link. When they are
					// equal, the report's own table already has the request columns and no join is
					// searched for.
					baseTable = "wo";
					refTable = "wo";
				} else if ("request.tasks".equals(moduleName)) {
					baseTable = "wotask";
					refTable = "wotask";
				} else if ("sdp.header.survey".equals(moduleName)) {
					// Survey reports start from alias srrm and need WorkOrder under alias wo,
					// which the join below supplies when it is missing.
					baseTable = "srrm";
					refTable = "wo";
				} else if ("sdp.archive.arcRequests".equals(moduleName)) {
					baseTable = "arcwo";
					refTable = "arcwo";
				} else {
					return sql;
				}

				List joins = sql.getJoins();
				int size = (joins != null) ? joins.size() : 0;
				Join join = null;
				boolean isRSLTableJoined = false;

				// Setting size to -1 skips the search loop entirely; equal aliases count as
				// already joined.
				if (baseTable.equals(refTable)) {
					size = -1;
					isRSLTableJoined = true;
				}

				// Looks for an existing join with the same base and referenced aliases, so the
				// survey mapping join is not added a second time.
				for (int i = 0; i < size; i++) {
					join = (Join) joins.get(i);
					if (baseTable.equals(join.getBaseTableAlias())
							&& refTable.equals(join.getReferencedTableAlias())) {
						isRSLTableJoined = true;
						break;
					}
				}

				// LEFT JOIN keeps survey responses even without a matching work order row.
				if (!isRSLTableJoined && "sdp.header.survey".equals(moduleName)) {
					String[] base = { "WORKORDERID" };
					sql.addJoin(new Join("SurveyResponseRequestMapping",
							"WorkOrder", base, base, "srrm", "wo",
							Join.LEFT_JOIN));
				}

				if (isRequestReport) {
					try {
						String[] base = { "WORKORDERID" };
						sql.addJoin(new Join("WorkOrder", "WorkOrderStates",
								base, base, baseTable, "wos",
								Join.INNER_JOIN));

					} catch (Exception ex) {
						ex.getMessage();
					}
				}

				// The finally block builds the owner and requester criteria even when the join
				// throws, so the criteria below are never left null for request reports. Owner is
				// read from WorkOrderStates (wos) and requester from the report's work order
				// alias.
				if (isRequestReport) {
					try {
						String[] base = { "WORKORDERID" };
						sql.addJoin(new Join("WorkOrder", "WorkOrderStates",
								base, base, baseTable, "wos",
								Join.INNER_JOIN));

					} catch (Exception ex) {
						ex.getMessage();
					} finally {
						ownerCrit = new Criteria(Column.getColumn("wos",
								"OWNERID"), userId, QueryConstants.EQUAL);
						String baseTableName = baseTable;
						logger.log(Level.INFO, "Base Table Name - 1"
								+ baseTableName);
						// For surveys the requester column is taken from the joined wo alias
						// rather than the srrm base alias.
						if ("sdp.header.survey".equals(moduleName)) {
							baseTableName = "wo";
							logger.log(Level.INFO, "Base Table Name - 2"
									+ baseTableName);
						}
						requesterCrit = new Criteria(Column.getColumn(
								baseTableName, "REQUESTERID"), userId, QueryConstants.EQUAL);
					}
				} else if (isArchivedReport) {
					// Archived requests carry owner and requester on the archive row itself, so no
					// join is needed.
					ownerCrit = new Criteria(Column.getColumn("arcwo",
							"OWNERID"), userId, QueryConstants.EQUAL);
					requesterCrit = new Criteria(Column.getColumn("arcwo",
							"REQUESTERID"), userId, QueryConstants.EQUAL);
				}

				Criteria queueCrit = null;
				Criteria finalCrit = sql.getCriteria();
				// ViewScopedReq is checked first and wins over ViewQueueReq. The user then sees
				// rows they own or requested, plus shared rows for request reports, ANDed onto any
				// existing criteria.
				if (ServiceDeskUtil.getInstance().isUserContainsRole(
						"ViewScopedReq", userId)) {
					if (finalCrit != null) {
						if (isRequestReport && shareCriteria != null) {
							finalCrit = finalCrit.and(ownerCrit.or(
									requesterCrit).or(shareCriteria));
						} else {
							finalCrit = finalCrit.and(ownerCrit
									.or(requesterCrit));
						}
					} else if (isRequestReport && shareCriteria != null) {
						finalCrit = ownerCrit.or(requesterCrit).or(
								shareCriteria);
					} else {
						finalCrit = ownerCrit.or(requesterCrit);
					}
					sql.setCriteria(finalCrit);
				} else if (ServiceDeskUtil.getInstance().isUserContainsRole(
						"ViewQueueReq", userId)) {
					// Queue view needs the alias under which WorkOrder is joined; when none is
					// found, live request reports fall back to owner and requester only.
					String woAlias = workOrderTableAliasName(sql);
					if (isRequestReport && woAlias != null) {
						// Group ids come from the ownerId field while the other criteria use the
						// userId parameter; they only agree when both name the same user.
						ArrayList groupList = ServiceDeskUtil.getInstance()
								.getGroupsForTechnician(ownerId);
						Object[] groupIds = null;
						// For a technician in groups 3 and 7 the criterion becomes woq.QUEUEID IN
						// (3, 7). A technician with no groups gets IN (-1).
						if (!groupList.isEmpty()) {
							groupIds = groupList.toArray();
						} else {
							// no groups, so no queue matches
							groupIds = new Long[] { Long.valueOf(-1L) };
						}
						try {
							String[] base = { "WORKORDERID" };
							// LEFT JOIN to WorkOrder_Queue under alias woq keeps requests without
							// a queue, so they can still pass on owner or requester.
							sql.addJoin(new Join("WorkOrder",
									"WorkOrder_Queue", base, base, woAlias,
									"woq", Join.LEFT_JOIN));
						} catch (Exception ex) {
							ex.getMessage();
						}
						queueCrit = new Criteria(Column.getColumn("woq",
								"QUEUEID"), groupIds, QueryConstants.IN);
					} else if (isArchivedReport) {
						// For archives each queue of the technician becomes (QUEUENAME = name AND
						// SITENAME = site name). With two queues the result is (q1 AND s1) OR (q2
						// AND s2). An empty queue set leaves queueCrit null.
						DataObject techQueueDataObject = ServiceDeskUtil
								.getInstance().getTechnicianQueueDO(ownerId);
						if (!techQueueDataObject.isEmpty()) {
							Iterator queNameItr = techQueueDataObject
									.getRows("QueueDefinition");
							while (queNameItr.hasNext()) {
								Row queueRow = (Row) queNameItr.next();
								String queueName = (String) queueRow
										.get("QUEUENAME");
								Long queueSiteId = (Long) queueRow
										.get("SITEID");
								// archived requests keep queue and site by name
								Criteria queueSiteCrit = new Criteria(Column
										.getColumn("arcwo", "QUEUENAME"),
										queueName, QueryConstants.EQUAL);
								queueSiteCrit = queueSiteCrit.and(new Criteria(
										Column.getColumn("arcwo", "SITENAME"),
										ServiceDeskUtil.getInstance()
												.getSiteName(queueSiteId), QueryConstants.EQUAL));
								if (queueCrit == null) {
									queueCrit = queueSiteCrit;
								} else {
									queueCrit = queueCrit.or(queueSiteCrit);
								}
							}
						}
					}
					// Queue matches, ownership, requester and share are ORed into one visibility
					// test, then ANDed with the report's own criteria.
					if (queueCrit != null) {
						queueCrit = queueCrit.or(ownerCrit.or(requesterCrit));
					} else {
						queueCrit = ownerCrit.or(requesterCrit);
					}
					if (isRequestReport && shareCriteria != null) {
						queueCrit = queueCrit.or(shareCriteria);
					}
					if (finalCrit != null) {
						finalCrit = finalCrit.and(queueCrit);
						sql.setCriteria(finalCrit);
					} else {
						sql.setCriteria(queueCrit);
					}
				}

				if (isRequestReport) {
					// site chosen on the dashboard widget; -1 selects requests not in any site
					Long siteId = (Long) ReportUtil.getInstance()
							.getUserReportProperties(
									"WIDGET_" + userId + "_SITEID");
					// A widget site id of -2 adds no site filter. Any other id narrows
					// baseTable.SITEID and is ANDed onto the criteria set by whichever role branch
					// ran above.
					if (siteId != null && !siteId.equals(-2L)) {
						if (siteId.equals(-1L)) {
							siteId = null;
						}
						Criteria sqlCriteria = sql.getCriteria();
						Criteria siteCriteria = new Criteria(new Column(
								baseTable, "SITEID"), siteId, QueryConstants.EQUAL);
						sql.setCriteria(sqlCriteria.and(siteCriteria));
					}
				}

			} else {
				// Site-based restriction: pick aliases per module, add any join that supplies
				// them, then add site criteria suited to the module.
				logger.log(Level.INFO, "*** ELSE BLOCK YES ITS RESTRICTED");

				if ("sdp.reports.newreport.module.wsalone".equals(moduleName)
						|| "sdp.reports.newreport.module.serveralone"
								.equals(moduleName)) {

					// Asset-style modules are filtered on ResourceLocation.SITEID, so alias
					// resLocation must be present.
					baseTable = "resource";
					refTable = "resLocation";

				}

				else if ("sdp.folder.allcomputers".equals(moduleName)
						|| "sdp.inventory.assets.all".equals(moduleName)) {

					baseTable = "resource";
					refTable = "resLocation";
				}

				else if ("sdp.home.summary.allRequestsTitle"
						.equals(moduleName)
						|| "sdp.header.requests".equals(moduleName)
						|| "sdp.header.timespent".equals(moduleName)
						|| "sdp.report.title.incidentrequest"
								.equals(moduleName)
						|| "sdp.requests.viewrequest.servicerequests"
								.equals(moduleName)
						|| "request.metrics.report".equals(moduleName)
						|| "sdp.folder.timeAnalysis.status".equals(moduleName)
						|| "sdp.folder.timeAnalysis.technician"
								.equals(moduleName)
						|| "sdp.folder.timeAnalysis.group".equals(moduleName)) {
					baseTable = "wo";
					refTable = "wo";
				} else if ("request.tasks".equals(moduleName)) {
					baseTable = "wotask";
					refTable = "wotask";
				} else if ("ae.report.module.softwareby.site"
						.equals(moduleName)) {
					// Software-by-site reports filter on the scd alias directly.
					baseTable = "scd";
					refTable = "scd";
				} else if ("sdp.header.survey".equals(moduleName)) {
					baseTable = "srrm";
					refTable = "wo";
				} else if ("sdp.header.changes".equals(moduleName)) {
					baseTable = "chdt";
					refTable = "chdt";
				} else if ("sdp.header.problems".equals(moduleName)) {
					baseTable = "prob";
					refTable = "prob";
				} else if ("sdp.archive.arcRequests".equals(moduleName)) {
					baseTable = "arcwo";
					refTable = "arcwo";
				} else {
					// table alias name be added here for CI relationship.
					String ciTable = "CI";
					// Modules not listed above only get site criteria when the CI table is in the
					// query. Requesters are exempt, and the method returns before any other step
					// in this block.
					String siteTable = "SDOrganization";
					boolean isCITableJoined = false;
					for (Object tableObj : sql.getTableList()) {
						Table table = (Table) tableObj;
						if (ciTable.equals(table.getTableName())) {

							isCITableJoined = true;
							if ("Requester"
									.equals(ServiceDeskUtil.getInstance()
											.getUserType())) {
								applySiteRestriction = false;
							}
							break;
						}
					}
					if (isCITableJoined && applySiteRestriction) {
						// OR mode adds one SITEID equality per site on alias "ci".
						addSiteCriteria(sql, null, userId, "ci", true);
					}
					return sql;
				}

				// Guards against a module branch that leaves an alias unset.
				if (baseTable == null || refTable == null) {
					return sql;
				}

				List joins = sql.getJoins();
				int size = (joins != null) ? joins.size() : 0;
				Join join = null;
				boolean isRSLTableJoined = false;

				if (baseTable.equals(refTable)) {
					size = -1;
					isRSLTableJoined = true;
				}

				// Same alias search as in the scoped branch, so an existing ResourceLocation or
				// WorkOrder join is not duplicated.
				for (int i = 0; i < size; i++) {
					join = (Join) joins.get(i);
					if (baseTable.equals(join.getBaseTableAlias())
							&& refTable.equals(join.getReferencedTableAlias())) {
						isRSLTableJoined = true;
						break;
					}
				}

				if (!isRSLTableJoined) {
					if ("sdp.reports.newreport.module.wsalone"
							.equals(moduleName)
							|| "sdp.reports.newreport.module.serveralone"
									.equals(moduleName)
							|| "sdp.folder.allcomputers".equals(moduleName)) {

						// SystemInfo.WORKSTATIONID is linked to ResourceLocation.RESOURCEID under
						// alias resLocation for workstation and server modules.
						String[] base = { "WORKSTATIONID" };
						String[] ref = { "RESOURCEID" };

						sql.addJoin(new Join("SystemInfo", "ResourceLocation",
								base, ref, "workstation", "resLocation",
								Join.LEFT_JOIN));
					} else if ("sdp.inventory.assets.all".equals(moduleName)
							|| "sdp.header.resources".equals(moduleName)) {

						// Asset and resource modules link Resources to ResourceLocation by
						// RESOURCEID under alias resLocation.
						String[] bs1 = { "RESOURCEID" };
						Join join1 = new Join("Resources", "ResourceLocation",
								bs1, bs1, "resource", "resLocation",
								Join.LEFT_JOIN);
						sql.addJoin(join1);
					} else if ("sdp.header.survey".equals(moduleName)) {
						String[] base = { "WORKORDERID" };
						sql.addJoin(new Join("SurveyResponseRequestMapping",
								"WorkOrder", base, base, "srrm", "wo",
								Join.LEFT_JOIN));
					}
				}

				// Trying to get data with join to work Order
				if (isRequestReport) {
					try {
						String[] base = { "WORKORDERID" };
						// The INNER JOIN to WorkOrderStates provides alias wos, whose OWNERID
						// addSiteCriteriaForRequestReport reads for its owner criterion.
						sql.addJoin(new Join("WorkOrder", "WorkOrderStates",
								base, base, baseTable, "wos",
								Join.INNER_JOIN));

					} catch (Exception ex) {
						ex.getMessage();
					}
				}

				if (applySiteRestriction) {
					if ("sdp.reports.newreport.module.wsalone".equals(moduleName)
							|| "sdp.reports.newreport.module.serveralone".equals(moduleName)
							|| "sdp.folder.allcomputers".equals(moduleName)
							|| "sdp.inventory.assets.all".equals(moduleName)
							|| "sdp.header.resources".equals(moduleName)
							|| "sdp.header.software".equals(moduleName) // Site specific
					) {
						
						// IN mode: the user's sites become one SITEID IN (...) test on
						// resLocation.
						addSiteCriteria(sql, null, userId, "resLocation", false);
					} else if ("sdp.header.changes".equals(moduleName)) {

						// Change reports get a combined site and group restriction from the bridge
						// for alias chdt, with the report's existing criteria ANDed in.
						Criteria SGRCrit = sdpBridge
								.getSiteAndGroupRestrictionCriteriaForChange(
										"-2", "chdt");
						Criteria existingCrit = sql.getCriteria();
						if (existingCrit != null && SGRCrit != null) {
							SGRCrit = SGRCrit.and(existingCrit);
						}
						sql.setCriteria(SGRCrit);

					} else if ("sdp.header.problems".equals(moduleName)) {

						// Problem reports get per-site OR criteria on prob, then the bridge's
						// group criteria. Those need table ProblemToQueue, which is joined only
						// when the query does not already list it.
						addSiteCriteria(sql, null, userId, "prob", true);
						Criteria grpCrit = sdpBridge
								.getGroupRestrictionCriteria("prob");
						if (grpCrit != null) {

							boolean isQueuePresent = false;
							ArrayList queueTable = new ArrayList();
							queueTable.add("ProblemToQueue");
							for (Object tableObj : sql.getTableList()) {
								Table table = (Table) tableObj;
								if (queueTable.contains(table.getTableName())) {
									isQueuePresent = true;
									break;
								}
							}
							if (!isQueuePresent) {
								sql.addJoin(new Join("Problem",
										"ProblemToQueue", 
										new String[] { "PROBLEMID" },
										new String[] { "PROBLEMID" },
										"prob", "ProblemToQueue",
										Join.LEFT_JOIN));
							}
							sql.setCriteria(sql.getCriteria().and(grpCrit));
						}
					} else if ("ae.report.module.softwareby.site"
							.equals(moduleName)) {

						addSiteCriteria(sql, null, userId, "scd", true);

					} else if (isRequestReport) {
						// Live request reports use a subquery over UserSiteMapping instead of a
						// fixed site list, ORed with ownership and share.
						addSiteCriteriaForRequestReport(sql, userId,
								shareCriteria);
					}

					else if (isArchivedReport) {
						// Archived reports match sites by name because archive rows store site
						// names.
						addSiteCriteriaForArchive(sql, userId);
					}
				}
			}

			// Tabular reports with selected columns get grouping here as well; alterFinalReportSQL
			// calls updateGroupColumn again later.
			if (sql.getSelectColumns().size() > 0
					&& getReportType().equals("Tabular Reports")) {
				updateGroupColumn(sql);
			}

		}
		// exclude canceled purchase orders from the vendor and date based purchase reports
		if (moduleName != null && "sdp.header.purchase".equals(moduleName)) {
			Long vendorReportId = (Long) DBUtilities.getInstance()
					.getResultObject(
							"UVHValues",
							new Criteria(Column.getColumn("UVHValues",
									"PATTERN"),
									"CustomReport_Details:reportid:UVH@24450551",
									QueryConstants.EQUAL), "GENVALUES");
			Long orderDateReportId = (Long) DBUtilities.getInstance()
					.getResultObject(
							"UVHValues",
							new Criteria(Column.getColumn("UVHValues",
									"PATTERN"), 
									"CustomReport_Details:reportid:UVH@15993943",
									QueryConstants.EQUAL),
							"GENVALUES");
			Long requireDateReportId = (Long) DBUtilities.getInstance()
					.getResultObject(
							"UVHValues",
							new Criteria(Column.getColumn("UVHValues",
									"PATTERN"), 
									"CustomReport_Details:reportid:UVH@31843177",
									QueryConstants.EQUAL),
							"GENVALUES");
			if (reportId != null
					&& (reportId.equals(vendorReportId)
							|| reportId.equals(orderDateReportId) || reportId
								.equals(requireDateReportId))) {
				// The canceled status id is looked up by its STATUSNAME, then po.STATUSID != that
				// id is ANDed onto existing criteria, or used alone when there are none.
				Long statusId = (Long) DBUtilities.getInstance()
						.getResultObject(
								"POStatus",
								new Criteria(Column.getColumn("POStatus",
										"STATUSNAME"), "Canceled",
										QueryConstants.EQUAL), "STATUSID");
				Criteria cri = null;
				if (sql.getCriteria() == null) {
					cri = new Criteria(Column.getColumn("po", "STATUSID"), statusId, QueryConstants.NOT_EQUAL);
				} else {
					cri = sql.getCriteria();
					cri = cri.and(new Criteria(
							Column.getColumn("po", "STATUSID"), statusId,
							QueryConstants.NOT_EQUAL));
				}
				sql.setCriteria(cri);
			}
		}
		// without ViewAllProjects only the projects the user is a member of
		if ("sdp.reports.projects".equals(moduleName)
				&& !sdpBridge.isUserPermittedTo("ViewAllProjects")) {
			// Without ViewAllProjects, ProjectMembers is LEFT JOINed as pm. The criteria are set
			// to pm.USERID = userId alone, replacing any criteria built earlier in this method.
			String[] bs1 = { "PROJECTID" };
			Join join1 = new Join("ProjectDetails", "ProjectMembers", bs1, bs1,
					"projectdet", "pm", Join.LEFT_JOIN);
			sql.addJoin(join1);
			Criteria crit = new Criteria(Column.getColumn("pm", "USERID"),
					userId, QueryConstants.EQUAL);
			sql.setCriteria(crit);
		}

		return sql;
	}

	/**
	 * Builds a new query on SWComplianceBySite (alias scd) that mirrors the given one. Every
	 * SWComplianceDetails reference is swapped for the per-site table, and PURCHASED is read from
	 * TOTALSITELICENSES. Criteria and range are copied unchanged; grouping is not copied, and
	 * updateAggregateFunction adds its own later.
	 */
	private SelectQuery modifySoftwareModuleQuery(SelectQuery query)
			throws Exception {
		SelectQuery siteQuery = new SelectQueryImpl(Table.getTable(
				"SWComplianceBySite", "scd"));

		List<Join> joins = query.getJoins();

		String baseTable = null, baseTableAlias = null, referenceTable = null, referenceTableAlias = null;
		for (Join join : joins) {
			baseTable = join.getBaseTableName();
			baseTableAlias = join.getBaseTableAlias();
			// A join without an alias is addressed by its table name, so the rebuilt join keeps
			// the same reference.
			if (baseTableAlias == null) {
				baseTableAlias = baseTable;
			}

			if ("SWComplianceDetails".equals(baseTable)) {
				baseTable = "SWComplianceBySite";
				baseTableAlias = "scd";
			}

			referenceTable = join.getReferencedTableName();
			referenceTableAlias = join.getReferencedTableAlias();
			if (referenceTableAlias == null) {
				referenceTableAlias = referenceTable;
			}

			if ("SWComplianceDetails".equals(referenceTable)) {
				referenceTable = "SWComplianceBySite";
				referenceTableAlias = "scd";
			}

			// Every join is rebuilt as a LEFT JOIN using only its first column pair, whatever its
			// original type.
			siteQuery.addJoin(new Join(baseTable, referenceTable,
					new String[] { join.getBaseTableColumn(0) },
					new String[] { join.getReferencedTableColumn(0) },
					baseTableAlias, referenceTableAlias, Join.LEFT_JOIN));
		}

		List<Column> selectColumns = query.getSelectColumns();
		Column columnObj = null;
		for (Column selectColumn : selectColumns) {
			if ("PURCHASED".equals(selectColumn.getColumnName())) {
				// PURCHASED becomes scd.TOTALSITELICENSES but keeps the column alias PURCHASED, so
				// the report's column headings do not change.
				columnObj = new Column("scd", "TOTALSITELICENSES", "PURCHASED");

				siteQuery.addSelectColumn(columnObj);
			} else if (selectColumn.getTableAlias().equals(
					"SWComplianceDetails")) {
				siteQuery.addSelectColumn(Column.getColumn("scd", selectColumn
						.getColumnName()));
			} else {
				siteQuery.addSelectColumn(selectColumn);
			}
		}

		List<SortColumn> sortColumns = query.getSortColumns();
		for (SortColumn sortColumn : sortColumns) {
			columnObj = sortColumn.getColumn();

			// Sort columns are rewritten on table name SWComplianceBySite, and any
			// SWComplianceDetails sort column is sorted by TOTALSITELICENSES.
			if ("PURCHASED".equals(columnObj.getColumnName())) {
				columnObj = new Column("SWComplianceBySite",
						"TOTALSITELICENSES", "PURCHASED");
			} else if ("SWComplianceDetails".equals(columnObj.getTableAlias())) {
				columnObj = Column.getColumn("SWComplianceBySite",
						"TOTALSITELICENSES");
			}

			siteQuery.addSortColumn(new SortColumn(columnObj,
					sortColumn.isAscending()));
		}

		siteQuery.setCriteria(query.getCriteria());
		siteQuery.setRange(query.getRange());

		return siteQuery;
	}

	/**
	 * Only tabular reports are changed. For restricted users on the software module the query is
	 * rebuilt per site, then aggregated, then site-filtered. Aggregation must follow the rebuild
	 * because it reads scd data types and groups by scd.SOFTWAREID.
	 */
	@Override
	public SelectQueryImpl alterFinalReportSQL(SelectQueryImpl sql, Long userId)
			throws Exception {
		if (getReportType().equals("Tabular Reports")) {
			updateGroupColumn(sql);

			if (isRestrictedAccess(userId)
					&& "sdp.header.software".equals(getSelectedModuleName())) {
				logger.log(Level.INFO, "YEEAH moduleName is " + moduleName);
				sql = (SelectQueryImpl) modifySoftwareModuleQuery(sql);
				updateAggregateFunction(sql);
				// OR mode: one scd.SITEID equality per permitted site.
				addSiteCriteria(sql, null, userId, "scd", true);
				logger.log(Level.INFO, "YEEAH sql " + sql);
			}
		}

		return sql;
	}

	/**
	 * Maps query aliases back to table names so MetaDataUtil can find the column definition. Any
	 * scd column is looked up as TOTALSITELICENSES, so all scd columns report that column's type.
	 * An unmapped alias must itself be a table name.
	 */
	private String getDataType(Column columnObj) throws Exception {
		String tableAlias = columnObj.getTableAlias();
		String columnName = columnObj.getColumnName();
		if ("scd".equals(tableAlias)) {
			tableAlias = "SWComplianceBySite";
			columnName = "TOTALSITELICENSES";
		} else if ("softl".equals(tableAlias)) {
			tableAlias = "SoftwareList";
		} else if ("softcomp".equals(tableAlias)) {
			tableAlias = "SWComplianceType";
		} else if ("softcat".equals(tableAlias)) {
			tableAlias = "SoftwareCategory";
		} else if ("softtype".equals(tableAlias)) {
			tableAlias = "SoftwareType";
		} else if ("swmfg".equals(tableAlias)) {
			tableAlias = "SoftwareManufacturer";
		}

		return MetaDataUtil.getTableDefinitionByName(tableAlias)
				.getColumnDefinitionByName(columnName).getDataType();
	}

	/**
	 * Rewraps every select column as SUM when it is BIGINT and not SOFTWAREID, or as MAX
	 * otherwise, keeping the name and aliases. Sort columns become MAX, and the query is grouped
	 * by scd.SOFTWAREID. For example, PURCHASED summed across sites gives one total per software
	 * row.
	 */
	private void updateAggregateFunction(SelectQueryImpl query)
			throws Exception {
		List<Column> selectColumns = query.getSelectColumns();
		Column tmpColumn = null;
		
		//remove all select columns
		for (Column columnObj : selectColumns) {
			query.removeSelectColumn(columnObj);
		}

		// add the aggregate columns starts
		for (Column columnObj : selectColumns) {
			// SOFTWAREID is excluded from summing because it is the grouping key.
			if ("BIGINT".equals(getDataType(columnObj))
					&& !columnObj.getColumnName().equals("SOFTWAREID")) {
				tmpColumn = columnObj.summation();
				tmpColumn.setColumnName(columnObj.getColumnName());
				tmpColumn.setColumnAlias(columnObj.getColumnAlias());
				tmpColumn.setTableAlias(columnObj.getTableAlias());

				query.addSelectColumn(tmpColumn);
			} else {
				tmpColumn = columnObj.maximum();
				tmpColumn.setColumnName(columnObj.getColumnName());
				tmpColumn.setColumnAlias(columnObj.getColumnAlias());
				tmpColumn.setTableAlias(columnObj.getTableAlias());

				query.addSelectColumn(tmpColumn);
			}
		}
		// add aggregate columns ends

		List<SortColumn> sortColumns = query.getSortColumns();

		if (sortColumns != null) {
			//remove all sort columns
			for (SortColumn sortColumn : sortColumns) {
				query.removeSortColumn(sortColumn);
			}

			Column columnObj = null;
			//add aggregate sort columns starts
			for (SortColumn sortColumn : sortColumns) {
				columnObj = sortColumn.getColumn();
				
				// Sort columns become MAX so they are valid against the SOFTWAREID grouping.
				tmpColumn = columnObj.maximum();
				tmpColumn.setColumnName(columnObj.getColumnName());
				tmpColumn.setColumnAlias(columnObj.getColumnAlias());
				tmpColumn.setTableAlias(columnObj.getTableAlias());

				query.addSortColumn(new SortColumn(tmpColumn,
						sortColumn.isAscending()));
			}
			//add aggregate sort columns ends
		}

		// Grouping on scd.SOFTWAREID collapses the per-site rows into one row per software.
		ArrayList group = new ArrayList(2);
		group.add(Column.getColumn("scd", "SOFTWAREID"));

		GroupByClause gbc = new GroupByClause(group);
		query.setGroupByClause(gbc);

	}

	/**
	 * When a table listed below is in the query, each base record can appear many times. Every
	 * select column is then wrapped in MAX and grouped by the first key column of the first listed
	 * table, giving one row per base record. On mssql and postgres, sort columns of a grouped
	 * query are also wrapped in MAX, since those servers reject ORDER BY items that are neither
	 * grouped nor aggregated.
	 */
	private void updateGroupColumn(SelectQueryImpl sql) throws Exception {

		ArrayList multiValuedTables = new ArrayList();
		multiValuedTables.add("NetworkInfo");
		multiValuedTables.add("ProcessorInfo");
		multiValuedTables.add("ResourceLease");
		multiValuedTables.add("ResourceAssociation");
		multiValuedTables.add("MonitorInfo");
		boolean isMultiValueTablePresent = false;
		for (Object tableObj : sql.getTableList()) {
			Table table = (Table) tableObj;
			if (multiValuedTables.contains(table.getTableName())) {
				isMultiValueTablePresent = true;
				break;
			}
		}

		if (isMultiValueTablePresent) {

			// The first entry of the table list is treated as the report's base table.
			Table baseTable = (Table) sql.getTableList().get(0);
			Column column = null;
			for (Object columnObj : sql.getSelectColumns()) {
				column = (Column) columnObj;
				sql.removeSelectColumn(column);
				sql.addSelectColumn(ServiceDeskUtil.getInstance()
						.addMaxAggregateFunction(column));
			}

			// Only the first primary key column is used for grouping, even when the key has more
			// columns.
			PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(
					baseTable.getTableName()).getPrimaryKey();
			sql.addGroupByColumn(Column.getColumn(baseTable.getTableAlias(),
					(String) pkd.getColumnList().get(0)));

		}

		String dbserver = ReportUtil.getInstance().getActiveDBServer();
		if (("mssql".equals(dbserver) || "postgres".equals(dbserver))
				&& (sql.getGroupByColumns() != null && !sql
						.getGroupByColumns().isEmpty())) {
			List list = sql.getSortColumns();
			int size = list.size();
			if (size > 0) {
				SortColumn sortColumn = null;
				SortColumn newSortColumn = null;
				Column column = null;
				String tableAlias = null;
				String columnName = null;
				String columnAlias = null;
				for (int i = 0; i < size; i++) {
					sortColumn = (SortColumn) list.get(i);
					column = sortColumn.getColumn();
					sql.removeSortColumn(sortColumn);

					// clone the column struture except for the AggrFunction
					tableAlias = column.getTableAlias();
					columnName = column.getColumnName();
					columnAlias = column.getColumnAlias();
					// maximum() produces a new aggregate column; the table, name and alias are
					// copied back so the sort still refers to the same output column.
					column = column.maximum();
					column.setTableAlias(tableAlias);
					column.setColumnName(columnName);
					column.setColumnAlias(columnAlias);

					newSortColumn = new SortColumn(column, sortColumn
							.isAscending());
					sql.addSortColumn(newSortColumn);
				}
			}
		}
	}

	/**
	 * Looks up Report_Modules by getModuleID() and returns MODULE_NAME from the first row, or null
	 * when no row matches.
	 */
	@Override
	protected String getSelectedModuleName() throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("Report_Modules"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));

		Column column = Column.getColumn("Report_Modules", "MODULE_ID");
		Criteria cri = new Criteria(column, getModuleID(),
				QueryConstants.EQUAL);

		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		String parent_id = null;
		if (dObject.containsTable("Report_Modules")) {
			Iterator it = dObject.getRows("Report_Modules");
			if (it.hasNext()) {
				Row userRow = (Row) it.next();

				return (String) userRow.get("MODULE_NAME");
			}
		}
		return null;
	}

	/**
	 * Role check with the fixed role name "Restrict site access".
	 */
	static public boolean isRestrictedAccess(Long userID) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole(
				"Restrict site access", userID);
	}

	/**
	 * Takes the user first and the role second, the reverse of the ServiceDeskUtil call it
	 * forwards to.
	 */
	static public boolean isUserContainsRole(Long userID, String roleName)
			throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole(roleName,
				userID);
	}

	/**
	 * Builds a site filter on tableName.SITEID and ANDs it onto the query. With sites {3, 5},
	 * not-in-any-site allowed and OR mode, the filter is SITEID = null OR SITEID = 3 OR SITEID =
	 * 5. In IN mode the sites become SITEID IN (3, 5). customcriteria is ORed in as an extra way
	 * to pass. When there are no sites and no null allowance, the query is left unchanged.
	 */
	static public void addSiteCriteria(SelectQueryImpl sql,
			Criteria customcriteria, Long userId, String tableName,
			boolean joinWithORoperator) throws Exception {
		if (tableName == null) {
			tableName = "ResourceLocation";
		}
		Map siteDetails = getSiteIdsForRestrictedAccess(userId);
		// Key -1 is dropped before any criterion is built.
		siteDetails.remove(new Long(-1)); // filtering assets n&A site to user
		Criteria site = null;
		// When not-in-any-site is allowed the filter starts with SITEID = null, and the -1 key is
		// removed again so it is not also listed as a site.
		if (canAddNotInAnySiteCriteria(userId)) {
			site = new Criteria(Column.getColumn(tableName, "SITEID"), null,
					QueryConstants.EQUAL);
			removeNotInAnySiteKeyinMap(siteDetails);
		}

		if (siteDetails != null && siteDetails.size() > 0) {

			if (site == null) {
				if (joinWithORoperator) {
					Object[] tmp = siteDetails.keySet().toArray();
					for (Object siteId : tmp) {
						if (site == null) {
							site = new Criteria(Column.getColumn(tableName,
									"SITEID"), siteId, QueryConstants.EQUAL);
						} else {
							site = site.or(Column.getColumn(tableName, "SITEID"),siteId, QueryConstants.EQUAL);
						}
					}
				} else {
					if (site == null) {
						site = new Criteria(Column.getColumn(tableName,"SITEID"), siteDetails.keySet().toArray(), QueryConstants.IN);
					} else {
						site = site.or(Column.getColumn(tableName, "SITEID"), siteDetails.keySet().toArray(), QueryConstants.IN);
					}
				}
			} else {

				if (joinWithORoperator) {
					Object[] tmp = siteDetails.keySet().toArray();
					for (Object siteId : tmp) {

						if (site == null) {
							site = new Criteria(Column.getColumn(tableName,
									"SITEID"), siteId, QueryConstants.EQUAL);
						} else {
							site = site.or(Column.getColumn(tableName, "SITEID"),siteId, QueryConstants.EQUAL);
						}
					}
				} else {
					site = site.or(new Criteria(Column
							.getColumn(tableName, "SITEID"), siteDetails
							.keySet().toArray(), QueryConstants.IN));
				}
			}
		}
		if (site != null) {

			if (customcriteria != null) {
				site = site.or(customcriteria);
			}

			Criteria cri = sql.getCriteria();
			if (cri != null) {
				cri = cri.and(site);
			} else {
				cri = site;
			}

			sql.setCriteria(cri);
		}
	}

	/**
	 * Single-site form: SITEID = siteID, optionally ORed with customcriteria and ANDed onto
	 * existing criteria. A null siteID leaves the query untouched.
	 */
	static public void addSiteCriteria(SelectQueryImpl sql,
			Criteria customcriteria, String tableName,
			boolean joinWithORoperator, Long siteID) throws Exception {
		if (tableName == null) {
			tableName = "ResourceLocation";
		}

		Criteria site = null;

		if (siteID != null) {
			site = new Criteria(Column.getColumn(tableName, "SITEID"), siteID,
					QueryConstants.EQUAL);
		}

		if (site != null) {

			if (customcriteria != null) {
				site = site.or(customcriteria);
			}

			Criteria cri = sql.getCriteria();
			if (cri != null) {
				cri = cri.and(site);
			} else {
				cri = site;
			}

			sql.setCriteria(cri);
		}
	}

	/**
	 * Returns displayable columns of a module's submodules, ordered by ORDERID. It skips
	 * one-to-many submodules and keeps only MAP2SUBMODULE "-1". When filters are given,
	 * RDTDefinition is joined and only columns whose TYPE_NAME is in filters are kept.
	 */
	public static DataObject getAvailableColumnForFilter(Integer mid,
			String[] filters, Locale locale) throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("ReportSubModules"));

		String[] bs1 = { "SUBMODULE_ID" };
		String[] rf1 = { "SUBMODULE_ID" };
		Join join1 = new Join("ReportSubModules", "ReportColumnDetails", bs1,
				rf1, Join.INNER_JOIN);
		sql.addJoin(join1);

		sql
				.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		sql.addSortColumn(new SortColumn("ReportColumnDetails", "ORDERID",
				true));

		Column column1 = Column.getColumn("ReportSubModules", "MODULE_ID");
		Criteria cri = new Criteria(column1, mid,
				QueryConstants.EQUAL);

		Column column11 = Column.getColumn("ReportSubModules",
				"ONE2MANYRELATION");
		cri = cri.and(column11, Boolean.FALSE, QueryConstants.EQUAL);

		if (filters != null) {
			String[] bs2 = { "DATA_TYPE" };
			String[] rf2 = { "TYPE_ID" };
			Join join2 = new Join("ReportColumnDetails", "RDTDefinition", bs2,
					rf2, Join.INNER_JOIN);
			sql.addJoin(join2);

			Column column2 = Column.getColumn("RDTDefinition", "TYPE_NAME");
			cri = cri.and(column2, filters, QueryConstants.IN);

			sql
					.addSelectColumn(Column
							.getColumn("RDTDefinition", "*"));

		}

		Column column3 = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
		cri = cri.and(column3, Boolean.TRUE, QueryConstants.EQUAL);
		Column column4 = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
		cri = cri.and(column4, "-1", QueryConstants.EQUAL);
		// With the Assets module disabled, submodules whose TABLE_NAME matches SystemInfo or
		// ServiceDefinition are left out.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			Criteria excludeCriteria = new Criteria(Column.getColumn(
					"ReportSubModules", "TABLE_NAME"), "SystemInfo",
					QueryConstants.NOT_LIKE, false);
			Criteria excludeCriteria1 = new Criteria(Column.getColumn(
					"ReportSubModules", "TABLE_NAME"), "ServiceDefinition",
					QueryConstants.NOT_LIKE, false);
			if (cri == null) {
				cri = excludeCriteria.and(excludeCriteria1);
			} else {
				cri = cri.and(excludeCriteria.and(excludeCriteria1));
			}
		}
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		return dObject;

	}

	/**
	 * Maps a column's Java type name to an operator category and returns criteria ids to names in
	 * query order. For example, java.lang.Integer falls to "Number". "javax.lang.Text" counts as
	 * String but drops the "is" and "is not" operators.
	 */
	public static HashMap getCriteriasForFilter(String columnid)
			throws Exception {

		String dt = getColumnType(columnid);
		boolean text = false;
		if ("java.lang.String".equals(dt)) {
			dt = "String";
		} else if ("javax.lang.Text".equals(dt)) {
			dt = "String";
			text = true;
		} else if ("java.lang.Boolean".equals(dt)) {
			dt = "Boolean";
		} else if ("java.util.Date".equals(dt)) {
			dt = "Date";
		} else {
			dt = "Number";
		}

		// LinkedHashMap keeps the rows in the order the query returns them.
		HashMap hash = new LinkedHashMap();

		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("ReportCriteria"));

		String[] bs = { "CRITERIA_TYPEID" };
		String[] rf = { "CRITERIA_TYPEID" };
		Join join1 = new Join("ReportCriteria", "ReportCriteriaType", bs, rf,
				Join.INNER_JOIN);
		sql.addJoin(join1);

		sql.addSelectColumn(Column.getColumn("ReportCriteria",
				"CRITERIA_ID"));
		sql.addSelectColumn(Column.getColumn("ReportCriteria",
				"CRITERIA_TYPEID"));
		sql.addSelectColumn(Column.getColumn("ReportCriteria",
				"CRITERIA_NAME"));

		Column column1 = Column.getColumn("ReportCriteriaType",
				"CRITERIA_TYPE");
		Criteria cri = new Criteria(column1, dt, QueryConstants.LIKE);
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if (dObject.containsTable("ReportCriteria")) {
			Iterator it = dObject.getRows("ReportCriteria");
			Row userRow = null;

			while (it.hasNext()) {
				userRow = (Row) it.next();
				if (text) {
					if (!userRow.get("CRITERIA_NAME").toString().equals("is")
							&& !userRow.get("CRITERIA_NAME").toString()
									.equals("is not")) {
						hash.put(userRow.get("CRITERIA_ID"), userRow
								.get("CRITERIA_NAME"));
					}
				} else {
					hash.put(userRow.get("CRITERIA_ID"), userRow
							.get("CRITERIA_NAME"));
				}

			}
		}

		return hash;

	}

	/**
	 * Returns TYPE_NAME from the first RDTDefinition row joined to the column id, and throws when
	 * there is no such row.
	 */
	public static String getColumnType(String columnid) throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("ReportColumnDetails"));

		String[] bs = { "DATA_TYPE" };
		String[] rf = { "TYPE_ID" };
		Join join1 = new Join("ReportColumnDetails", "RDTDefinition", bs, rf,
				Join.INNER_JOIN);
		sql.addJoin(join1);

		sql.addSelectColumn(Column.getColumn("RDTDefinition", "TYPE_ID"));
		sql.addSelectColumn(Column
				.getColumn("RDTDefinition", "TYPE_NAME"));

		Column column1 = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
		Criteria cri = new Criteria(column1, columnid,
				QueryConstants.EQUAL);
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		String dt = null;
		if (dObject.containsTable("RDTDefinition")) {
			Row row = dObject.getFirstRow("RDTDefinition");
			dt = row.get("TYPE_NAME").toString();
			return dt;
		}

		else {
			throw new Exception("Column type not found!!!");
		}

	}

	/**
	 * Lists the distinct non-null values a filter column can take. The column id resolves to a
	 * table, column name and submodule id, which then select one of five query shapes. Each shape
	 * passes through MDHSettings.updateHelpdeskCriteria, is turned into SQL text and run over a
	 * fresh connection that is closed in finally. Exceptions are printed and whatever was
	 * collected so far is returned.
	 */
	public Vector getColumnData(String colid, Long userId) throws Exception {

		Vector col_data = new Vector();
		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("ReportColumnDetails"));

		String[] bs1 = { "SUBMODULE_ID" };
		String[] rf1 = { "SUBMODULE_ID" };
		Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs1,
				rf1, Join.INNER_JOIN);
		sql.addJoin(join1);

		sql.addSelectColumn(Column.getColumn("ReportColumnDetails",
				"COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails",
				"COLUMN_NAME"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails",
				"SUBMODULE_ID"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules",
				"SUBMODULE_ID"));

		Column column1 = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
		Criteria cri = new Criteria(column1, colid,
				QueryConstants.EQUAL);
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String table = null;
		String column_name = null;
		String subModId = null;

		if (dObject.containsTable("ReportSubModules")) {
			Iterator it = dObject.getRows("ReportSubModules");
			Row userRow = null;

			if (it.hasNext()) {
				userRow = (Row) it.next();
				table = userRow.get("TABLE_NAME").toString();

			}
		}

		if (dObject.containsTable("ReportColumnDetails")) {
			Iterator it = dObject.getRows("ReportColumnDetails");
			Row userRow = null;

			if (it.hasNext()) {
				userRow = (Row) it.next();
				column_name = userRow.get("COLUMN_NAME").toString();
				subModId = userRow.get("SUBMODULE_ID").toString();
			}
		}

		// An unknown column id yields an empty list without touching the database.
		if (table == null || column_name == null) {
			return col_data;
		}

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			// User-name columns of these submodules list active users who also have an active
			// PortalUsers row. Submodule 46 qualifies only under an MSP license.
			if (("FIRST_NAME".equals(column_name) && "13".equals(subModId))
					|| ("FIRST_NAME".equals(column_name) && "113"
							.equals(subModId))
					|| ("FIRST_NAME".equals(column_name) && "618"
							.equals(subModId))
					|| ("FIRST_NAME".equals(column_name) && "46"
							.equals(subModId) && ServiceDeskUtil.getInstance()
							.isMSPLicense())) {

				// active users, limited to the user's sites when site access is restricted

				sql = new SelectQueryImpl(Table.getTable("SDUser"));
				Column col = Column.getColumn("SDUser", "STATUS");
				cri = new Criteria(col, "ACTIVE", QueryConstants.EQUAL);

				String[] bs2 = { "USERID" };
				String[] rf2 = { "USER_ID" };
				Join join2 = new Join("SDUser", "AaaUser", bs2, rf2,
						Join.INNER_JOIN);
				sql.addJoin(join2);

				String[] bs2f = { "USERID" };
				sql.addJoin(new Join("SDUser", "PortalUsers", bs2f, bs2f, Join.INNER_JOIN));
				cri = cri.and(new Criteria(Column.getColumn("PortalUsers",
						"STATUS"), "ACTIVE", QueryConstants.EQUAL));

				if ("FIRST_NAME".equals(column_name)
						&& ("13".equals(subModId) || ("46".equals(subModId) && ServiceDeskUtil
								.getInstance().isMSPLicense()))) {
					// For submodules 13 and 46, the RequesterFeatures/RequesterSearch global
					// setting can limit the list to non-technicians.
					Criteria criteria = new Criteria(Column.getColumn(
							"GlobalConfig", "CATEGORY"), "RequesterFeatures", QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn(
							"GlobalConfig", "PARAMETER"), "RequesterSearch", QueryConstants.EQUAL));
					String userSearchFltr = (String) DBUtilities.getInstance()
							.getResultObject("GlobalConfig", criteria,
									"PARAMVALUE");
					// requester search limited to requesters: leave technicians out
					if (userSearchFltr != null
							&& userSearchFltr.equals("RequesterOnly")) {
						// LEFT JOIN plus PortalTechnicians.ID = null keeps only users with no
						// technician row.
						sql.addJoin(new Join("PortalUsers", "PortalTechnicians",
								new String[] { "ID" }, new String[] { "ID" }, Join.LEFT_JOIN));
						cri = cri.and(new Criteria(Column.getColumn(
								"PortalTechnicians", "ID"), null, QueryConstants.EQUAL));
					}
				}
				sql.setCriteria(cri);

				// Restricted users see users of their sites through UserDepartment and
				// DepartmentDefinition. The filter is an IN over those sites, ORed with the
				// associated technician list so those technicians appear regardless of site.
				if (isRestrictedAccess(userId)) {
					String[] bs3 = { "USER_ID" };
					String[] rf3 = { "USERID" };
					Join join3 = new Join("AaaUser", "UserDepartment", bs3,
							rf3, Join.LEFT_JOIN);
					sql.addJoin(join3);

					String[] bs4 = { "DEPTID" };
					String[] rf4 = { "DEPTID" };
					Join join4 = new Join("UserDepartment",
							"DepartmentDefinition", bs4, rf4, Join.LEFT_JOIN);
					sql.addJoin(join4);

					ArrayList techList = ServiceDeskUtil.getInstance()
							.getAllAssociatedTechnicians(userId,
									"RequesterList");

					Criteria viewCrit = null;
					if (techList.size() != 0) {
						viewCrit = new Criteria(Column.getColumn("SDUser",
								"USERID"), techList.toArray(), QueryConstants.IN);
					}
					addSiteCriteria(sql, viewCrit, userId, "DepartmentDefinition", false);
				}
				sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
				sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME",
						column_name).distinct());

				MDHSettings.getInstance().updateHelpdeskCriteria(sql);

				// The query is run as plain SQL text and only its first column is read.
				String query = RelationalAPI.getInstance().getSelectSQL(sql);
				try {
					conn=DBUtilities.getInstance().getConnection("Get report column data");
					stmt = conn.createStatement();
					rs = stmt.executeQuery(query);

					String tmp = null;
					while (rs.next()) {
						tmp = rs.getString(1);

						if (tmp != null) {
							col_data.add(tmp);
						}

					}
				} finally {
					DBUtilities.closeQuietly(rs);
					DBUtilities.closeQuietly(stmt);
					DBUtilities.closeQuietly(conn);
				}

			} else if (("FIRST_NAME".equals(column_name) && "6".equals(subModId))
					|| ("FIRST_NAME".equals(column_name) && "144"
							.equals(subModId))
					|| ("FIRST_NAME".equals(column_name) && "611"
							.equals(subModId))
					|| ("FIRST_NAME".equals(column_name) && "706"
							.equals(subModId))
					|| ("FIRST_NAME".equals(column_name) && "805"
							.equals(subModId))) {

				// Having query to get first_name from ao users separately for
				// the request filter

				sql = new SelectQueryImpl(Table.getTable("SDUser"));
				// Technician-name submodules: the INNER JOIN to PortalTechnicians keeps only users
				// with a technician row.
				Column col = Column.getColumn("SDUser", "STATUS");
				cri = new Criteria(col, "ACTIVE", QueryConstants.EQUAL);

				sql.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, Join.INNER_JOIN));

				sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, Join.INNER_JOIN));

				String[] bs2 = { "USERID" };
				String[] rf3 = { "USER_ID" };
				Join join3 = new Join("SDUser", "AaaUser", bs2, rf3,
						Join.INNER_JOIN);
				sql.addJoin(join3);
				sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
				sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME",
						column_name).distinct());

				// Outside asset builds, restricted request access limits names to the associated
				// technicians, looked up here with a null user.
				if (!ServiceDeskUtil.getInstance().isAssetBuild()
						&& ServiceDeskUtil.getInstance()
								.isRestrictedAccess("SDP_REQUEST", userId)) {

					ArrayList techList = ServiceDeskUtil.getInstance()
							.getAllAssociatedTechnicians((Long) null,
									"RequesterList");

					Criteria viewCrit = null;
					if (techList.size() != 0) {
						viewCrit = new Criteria(Column.getColumn("SDUser",
								"USERID"), techList.toArray(), QueryConstants.IN);
					}
					cri = cri.and(viewCrit);
				}
				sql.setCriteria(cri);

				MDHSettings.getInstance().updateHelpdeskCriteria(sql);

				String query = RelationalAPI.getInstance().getSelectSQL(sql);
				stmt = null;
				rs = null;
				try {
					conn=DBUtilities.getInstance().getConnection("Get report column data");
					stmt = conn.createStatement();
					rs = stmt.executeQuery(query);

					String tmp = null;
					while (rs.next()) {
						tmp = rs.getString(1);

						if (tmp != null) {
							col_data.add(tmp);
						}

					}
				} finally {
					DBUtilities.closeQuietly(rs);
					DBUtilities.closeQuietly(stmt);
					DBUtilities.closeQuietly(conn);
				}

			} else if ("NAME".equals(column_name) && "52".equals(subModId)) {

				// site names come from SDOrganization

				sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));

				// Site names come from SDOrganization rows whose ORG_ID equals a SiteDefinition
				// SITEID; only NAME, the first column, is collected.
				String[] bs2 = { "SITEID" };
				String[] rf2 = { "ORG_ID" };
				Join join2 = new Join("SiteDefinition", "SDOrganization", bs2,
						rf2, Join.INNER_JOIN);
				sql.addJoin(join2);
				sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				sql.addSelectColumn(Column
						.getColumn("SDOrganization", "ORG_ID"));

				if (isRestrictedAccess(userId)) {
					// IN mode limits restricted users to their own sites.
					addSiteCriteria(sql, null, userId, "SiteDefinition", false);
				}
				sql.addSortColumn(new SortColumn("SDOrganization", "NAME", true));

				MDHSettings.getInstance().updateHelpdeskCriteria(sql);

				String query = RelationalAPI.getInstance().getSelectSQL(sql);
				stmt = null;
				rs = null;
				try {
					conn=DBUtilities.getInstance().getConnection("Get report column data");
					stmt = conn.createStatement();
					rs = stmt.executeQuery(query);

					String tmp = null;
					while (rs.next()) {
						tmp = rs.getString(1);

						if (tmp != null) {
							col_data.add(tmp);
						}

					}
				} finally {
					DBUtilities.closeQuietly(rs);
					DBUtilities.closeQuietly(stmt);
					DBUtilities.closeQuietly(conn);
				}

			}  else if(ReportUtil.getInstance().getSubModulesIdArr(dObject,"WorkOrder_Fields").contains(new Long(subModId)) ||
    				ReportUtil.getInstance().getSubModulesIdArr(dObject,"ServiceCatalog_Fields").contains(new Long(subModId))){
    			   
    			   // Pick-list fields gather their values in two passes on the same statement. The
    			   // first pass reads undeleted pick-list values; the second reads distinct values
    			   // actually stored in the field's table. Running the second query on the
    			   // statement replaces the first result set, as JDBC statements keep one open
    			   // result set. For pick list {High, Low} and stored {Low, Medium}, the TreeSet
    			   // below gives [High, Low, Medium] in natural order, not VALUE_INDEX order.
    			   sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
    			   sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
    			   Criteria criteria1 = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), table,
    			       QueryConstants.EQUAL, false);
    			   criteria1 = criteria1.and(new Criteria(Column.getColumn("UDF_PickListValues",
    			      "COLUMNNAME"), column_name, QueryConstants.EQUAL, false));
    			   criteria1 = criteria1.and(new Criteria(new Column("UDF_PickListValues","IS_DELETED"),Boolean.valueOf(false),QueryConstants.EQUAL));
    			   sql.setCriteria(criteria1);
    			   sql.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
    			   MDHSettings.getInstance().updateHelpdeskCriteria(sql);

    			   String query = RelationalAPI.getInstance().getSelectSQL(sql);

    			   stmt = null;
    			   rs = null;
    			   
    			   try
    			   {
    			   conn=DBUtilities.getInstance().getConnection("Get report column data");
    			   stmt=conn.createStatement();
    			   rs=stmt.executeQuery(query);
    			    
    			    String tmp=null;
    			    while(rs.next()){
    			     tmp=rs.getString(1);
    			     if(tmp!=null)
    			    	 col_data.add(tmp);
    			    }
    			    
    			   sql = new SelectQueryImpl(Table.getTable(table));
    			   sql.addSelectColumn(Column.getColumn(table, column_name, column_name).distinct());
    			   sql.addSortColumn(new SortColumn(table, column_name, true));
    			   MDHSettings.getInstance().updateHelpdeskCriteria(sql);
    			   query = RelationalAPI.getInstance().getSelectSQL(sql);
    			   rs=stmt.executeQuery(query);
    			   tmp=null;
    			   while(rs.next()){
    			    tmp=rs.getString(1);
    			    
    			    if(tmp!=null){
    			        col_data.add(tmp);
    			       }
    			   }
    			   }
    			   finally
    			   {
    			    DBUtilities.closeQuietly(rs);
    				DBUtilities.closeQuietly(stmt);
    				DBUtilities.closeQuietly(conn);
    			   }
    			   // Deleting the duplicate entries obtained from both tables.
    			   Collection deleteDuplicates=new TreeSet(col_data);
    			   col_data.clear();
    			   col_data.addAll(deleteDuplicates);
    			  }else {

				// All other columns use ReportUtil.constructSQL. Department (18) and queue (42)
				// names are filtered by the user's sites on the column's own table.
				sql = ReportUtil.getInstance().constructSQL(table, column_name);

				if (("DEPTNAME".equals(column_name) && "18".equals(subModId))
						|| ("QUEUENAME".equals(column_name) && "42"
								.equals(subModId))) {

					if (isRestrictedAccess(userId)) {

						addSiteCriteria(sql, null, userId, table, false);
					}

				} else if (("CINAME".equals(column_name) && "17"
						.equals(subModId))) {
					// CI names (17) are limited to CIs whose type has a MAPTO value. Restricted
					// users reach site through Resources and ResourceLocation.
					String[] bs5 = { "CITYPEID" };
					String[] rf5 = { "TYPEID" };
					Join join5 = new Join("CI", "CIType", bs5, rf5,
							Join.LEFT_JOIN);
					sql.addJoin(join5);

					sql.setCriteria(new Criteria(Column.getColumn("CIType",
							"MAPTO"), null, QueryConstants.NOT_EQUAL));

					if (isRestrictedAccess(userId)) {
						String[] bs3 = { "CIID" };
						String[] rf3 = { "CIID" };
						Join join3 = new Join("CI", "Resources", bs3, rf3,
								Join.LEFT_JOIN);
						sql.addJoin(join3);

						String[] bs4 = { "RESOURCEID" };
						String[] rf4 = { "RESOURCEID" };
						Join join4 = new Join("Resources", "ResourceLocation",
								bs4, rf4, Join.LEFT_JOIN);
						sql.addJoin(join4);

						addSiteCriteria(sql, null, userId,
								"ResourceLocation", false);
					}
				}

				MDHSettings.getInstance().updateHelpdeskCriteria(sql);

				String query = RelationalAPI.getInstance().getSelectSQL(sql);
				try{
				conn=DBUtilities.getInstance().getConnection("Get report column data");
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);

				String tmp = null;
				while (rs.next()) {
					tmp = rs.getString(1);
					if (tmp != null) {
						col_data.add(tmp);
					}
				}
				}finally{
					DBUtilities.closeQuietly(rs);
					DBUtilities.closeQuietly(stmt);
					DBUtilities.closeQuietly(conn);
				}

                return col_data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return col_data;

	}

	/**
	 * Returns PICKSTATUS from the first matching column row, and throws when the column id is
	 * unknown.
	 */
	public static String getPickStatus(String columnid) throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("ReportColumnDetails"));

		sql.addSelectColumn(Column
				.getColumn("ReportColumnDetails", "*"));

		Column column1 = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
		Criteria cri = new Criteria(column1, columnid,
				QueryConstants.EQUAL);
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		String dt = null;
		if (dObject.containsTable("ReportColumnDetails")) {
			Row row = dObject.getFirstRow("ReportColumnDetails");
			dt = row.get("PICKSTATUS").toString();
			return dt;
		}

		else {
			throw new Exception("Column type not found!!!");
		}
	}

	/**
	 * Returns the alias of the first join that has WorkOrder on either side, checking the base
	 * side first, or null when no join involves WorkOrder.
	 */
	private static String workOrderTableAliasName(SelectQueryImpl sql) {
		String woAlias = null;
		List joins = sql.getJoins();
		int size = (joins != null) ? joins.size() : 0;
		if (size > 0) {
			Join join = null;
			for (int i = 0; i < size; i++) {
				join = (Join) joins.get(i);
				String baseTableName = join.getBaseTableName();
				String baseTableAlias = join.getBaseTableAlias();

				String referenceTableName = join.getReferencedTableName();
				String referenceTableAlias = join.getReferencedTableAlias();
				if (baseTableName.equals("WorkOrder")) {
					woAlias = baseTableAlias;
					break;
				} else if (referenceTableName.equals("WorkOrder")) {
					woAlias = referenceTableAlias;
					break;
				}
			}

		}
		return woAlias;
	}

	/**
	 * Adds a live request site filter: the work order SITEID must be IN a subquery of the user's
	 * UserSiteMapping sites. It also passes when the site is null (with ViewRequestsNotInAnySite),
	 * or when the user owns, requested or shares the request. Nothing is added without a WorkOrder
	 * join. The owner test reads alias wos, which the caller joins beforehand.
	 */
	protected static void addSiteCriteriaForRequestReport(
			SelectQueryImpl sql, Long userId, Criteria shareCriteria)
			throws Exception {
		logger.log(Level.INFO,
				"Inside addSiteCriteriaForRequestReport and userId is: "
						+ userId);
		String woAlias = workOrderTableAliasName(sql);
		if (woAlias != null) {
			SelectQuery siteRestrictionQuery = new SelectQueryImpl(Table
					.getTable("UserSiteMapping"));
			siteRestrictionQuery.addSelectColumn(Column.getColumn(
					"UserSiteMapping", "SITEID"));
			siteRestrictionQuery.setCriteria(new Criteria(Column.getColumn(
					"UserSiteMapping", "USERID"), userId,
					QueryConstants.EQUAL));

			DerivedColumn siteDC = new DerivedColumn(woAlias,
					siteRestrictionQuery);
			Criteria siteCriteria = null; 
			    siteCriteria = new Criteria(
					Column.getColumn(woAlias, "SITEID"), siteDC,
					QueryConstants.IN);
			
			// This role check takes no user id, unlike the other role checks in this class.
			if (ServiceDeskUtil.getInstance().isUserContainsRole(
					"ViewRequestsNotInAnySite")) {
				Criteria notAssocCritera = new Criteria(Column.getColumn(
						woAlias, "SITEID"), null, QueryConstants.EQUAL);
				if (siteCriteria != null) {
					siteCriteria = siteCriteria.or(notAssocCritera);
				} else {
					siteCriteria = notAssocCritera;
				}
			}

			Criteria ownerCrit = null;
			Criteria requesterCrit = null;

			Criteria finalCrit = sql.getCriteria();

			ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"),
					userId, QueryConstants.EQUAL);
			requesterCrit = new Criteria(Column
					.getColumn(woAlias, "REQUESTERID"), userId,
					QueryConstants.EQUAL);

			if (siteCriteria != null) {
				siteCriteria = siteCriteria.or(ownerCrit.or(requesterCrit));
			} else {
				siteCriteria = (ownerCrit.or(requesterCrit));

			}
			
			if (shareCriteria != null) {
				siteCriteria = siteCriteria.or(shareCriteria);
			}

			if (finalCrit != null) {
				finalCrit = finalCrit.and(siteCriteria);
			} else {
				finalCrit = siteCriteria;
			}

			sql.setCriteria(finalCrit);
		}

	}

	/**
	 * Archive rows hold site names, so the filter uses the names, not the ids, of the user's site
	 * map. It is ORed with archive owner and requester and ANDed onto existing criteria.
	 */
	private void addSiteCriteriaForArchive(SelectQueryImpl sql, Long userId)
			throws Exception {
		Criteria ownerCrit = null;
		Criteria requesterCrit = null;

		Criteria finalCrit = sql.getCriteria();

		Criteria userSiteCriteria = null;

		ownerCrit = new Criteria(Column.getColumn("arcwo", "OWNERID"), userId,
				QueryConstants.EQUAL);
		requesterCrit = new Criteria(Column.getColumn("arcwo", "REQUESTERID"),
				userId, QueryConstants.EQUAL);

		Map userSitesMap = getSiteIdsForRestrictedAccess(userId);
		if (canAddNotInAnySiteCriteria(userId)) {
			// SITENAME = null stands for requests archived without a site when the not-in-any-site
			// rule allows them.
			userSiteCriteria = new Criteria(
					Column.getColumn("arcwo", "SITENAME"), null,
					QueryConstants.EQUAL, false);
			removeNotInAnySiteKeyinMap(userSitesMap);
		}

		if (userSitesMap != null && userSitesMap.size() > 0) {
			Object[] siteNames = userSitesMap.values().toArray();
			if (userSiteCriteria == null) {
				userSiteCriteria = new Criteria(Column.getColumn("arcwo",
						"SITENAME"), siteNames, QueryConstants.IN, false);
			} else {
				userSiteCriteria = userSiteCriteria.or(new Criteria(Column
						.getColumn("arcwo", "SITENAME"), siteNames,
						QueryConstants.IN, false));
			}
		}

		Logger.getLogger(CustomReportDesigner.class.getName()).log(
				Level.INFO,
				"Inside alterCustomReportSQL and userSiteCriteria is "
						+ userSiteCriteria);

		if (userSiteCriteria != null) {
			userSiteCriteria = userSiteCriteria.or(ownerCrit.or(requesterCrit));
		}

		else {
			userSiteCriteria = (ownerCrit.or(requesterCrit));
		}

		if (finalCrit != null) {
			finalCrit = finalCrit.and(userSiteCriteria);
		} else {
			finalCrit = (userSiteCriteria);
		}

		sql.setCriteria(finalCrit);

	}

	/**
	 * A dashboard widget site other than -2 wins: the result is a one-entry map of that id to the
	 * user's name for it. Otherwise restricted users on Assets or SDP_REQUEST get their full site
	 * map, and everyone else gets an empty map. For example, widget site 4 gives {4: name}.
	 */
	private static Map getSiteIdsForRestrictedAccess(Long userId)
			throws Exception {
		HashMap sitePreferenceMap = new HashMap();
		Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
		Long siteId = (Long) ReportUtil.getInstance().getUserReportProperties(
				"WIDGET_" + userId + "_SITEID");
		logger.log(Level.INFO,
				"Inside getSiteIdsForRestrictedAccess and siteId is " + siteId);

		if (siteId != null && !siteId.equals(-2L)) {
			sitePreferenceMap.put(siteId, siteDetails.get(siteId));

		} else {
			if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets",
					userId) || ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",
							userId)) {
				return siteDetails;
			}
		}

		logger.log(Level.INFO,
				"Inside getSiteIdsForRestrictedAccess and siteDetails is "
						+ sitePreferenceMap);
		return sitePreferenceMap;
	}

	/**
	 * The SDAdmin exemption in service desk builds is checked before any site lookup.
	 */
	private boolean isRestrctionApplicable(Long userId) throws Exception {
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && isUserContainsRole(userId, "SDAdmin")) {
			return false;
		}
		boolean applySiteRestriction = false;
		Map restrictedSitesMap = getSiteIdsForRestrictedAccess(userId);
		if (isRestrictedAccess(userId)) {
			applySiteRestriction = true;
		} else if (restrictedSitesMap != null && restrictedSitesMap.size() > 0) {
			applySiteRestriction = true;
		}
		return applySiteRestriction;
	}

	/**
	 * -1L autoboxes to a Long equal to Long.valueOf(-1), so the check and the removal address the
	 * same key.
	 */
	private static void removeNotInAnySiteKeyinMap(Map siteMap) {
		if (siteMap.containsKey(-1L)) {
			siteMap.remove(Long.valueOf(-1));
		}
	}

	/**
	 * Decides whether "site is null" rows may pass. An SDAdmin in a service desk build is never
	 * allowed. Widget -1 allows it. Widget -2 allows it only with the "Resources not in any site"
	 * role. Any other widget site disallows it. Without a widget value the role alone decides.
	 */
	private static boolean canAddNotInAnySiteCriteria(Long userId)
			throws Exception {
		
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && isUserContainsRole(userId, "SDAdmin")){
			return false;
		}
		
		boolean canAddNAS = false;
		boolean isFromDashboard = false;
		Long siteId = (Long) ReportUtil.getInstance().getUserReportProperties(
				"WIDGET_" + userId + "_SITEID");

		if (siteId != null) {
			isFromDashboard = true;
		}

		if (isFromDashboard) {
			if (siteId.equals(-2L)
					&& isUserContainsRole(userId, "Resources not in any site")) {
				canAddNAS = true;
			} else if (siteId.equals(-1L)) {
				canAddNAS = true;
			}
		} else if (isUserContainsRole(userId, "Resources not in any site")) {
			canAddNAS = true;
		}
		return canAddNAS;
	}

}
