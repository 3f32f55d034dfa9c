package com.adventnet.servicedesk.query.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the SelectQuery behind a request list view. The view name picks the filter criteria; the
 * query then gets fixed joins and display columns, site, MSP, role and support-group restrictions,
 * and a descending sort by WORKORDERID limited to 25 rows.
 */
public class HdSelectQueryUtil extends SelectQueryUtil{
    private static Logger logger= Logger.getLogger(HdSelectQueryUtil.class.getName());
    
    @SuppressWarnings("unchecked")
    public SelectQuery getSelectQuery(String globalViewName,String viewName, String fromModule, HashMap values, HttpServletRequest request ) throws Exception {
        logger.log(Level.INFO,"view Name is : {0}", viewName);
        Criteria theCrit = null;
        List joins = new ArrayList();
        List selectCols = new ArrayList();
        boolean isEditorView = false;
        if (viewName.equals("All_Requests")) {
            if(fromModule != null && "Dashboard".equals(fromModule)){
                Criteria crr_timefactor = getDayCriteria(request,values,"CREATEDTIME");
                theCrit = getSiteDashBoradSC(request,crr_timefactor,theCrit);
            }else{
                theCrit = null;
            }

        } else if (viewName.equals("TRASH")) {
            logger.log(Level.FINE,"TRASH CODE");
            if(fromModule != null && "Dashboard".equals(fromModule)){
            // TRASH on the dashboard uses CREATEDTIME within CURRENTTIME..ENDTIME with both ends
            // inclusive. The due-today views below use strict bounds on DUEBYTIME instead.
            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "CREATEDTIME"), (java.lang.Object)values.get("ENDTIME"), QueryConstants.LESS_EQUAL);
            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "CREATEDTIME"), (java.lang.Object)values.get("CURRENTTIME"), QueryConstants.GREATER_EQUAL);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            // The "isOD" attribute narrows to overdue ("true") or not overdue ("false"). Any other
            // value, or none, applies no overdue filter.
            String isOD = (String) request.getAttribute("isOD");
            if(isOD != null && "true".equals(isOD))
                crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"),new Boolean(true),QueryConstants.EQUAL));       
            else if(isOD != null && "false".equals(isOD))
                crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"),new Boolean(false),QueryConstants.EQUAL));       
            Criteria siteCrit = HdDashBoardQueryUtil.getInstance().getDashBoardSiteCriteria("wo","SITEID",request);
            theCrit = crr_timefactor.and(siteCrit);
            }else{
                theCrit = null;
            }

        } else if (viewName.equals("All_Completed")) {
            // On the dashboard, completed requests are also limited by the day window on
            // COMPLETEDTIME and by the dashboard site criteria.
            theCrit = getStatusCriteria("closed");
            if(fromModule != null && "Dashboard".equals(fromModule)){
                    Criteria crr_timefactor = getDayCriteria(request,values,"COMPLETEDTIME");
                    Criteria cri  = getSiteDashBoradSC(request,crr_timefactor,theCrit);
                    theCrit = theCrit.and(cri);
            }
            
            
        } else if (viewName.equals("All_Pending")) {
            theCrit = getStatusCriteria("pending");

        } else if (viewName.equals("Overdue_System_Today")) {
            Criteria crit_open = getStatusCriteria("pending");

            // Due today means DUEBYTIME strictly after CURRENTTIME and strictly before ENDTIME.
            // Both values are taken from the values map unchanged.
            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("ENDTIME"), QueryConstants.LESS_THAN);
            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);

            Criteria crit_due_today_system = crit_open.and(crr_timefactor);


            if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getSiteDashBoradSC(request,crit_due_today_system,theCrit);
                    // The dashboard may pass a drill-down filter through request attributes
                    // "column", "table" and "value". A missing table skips the filter. A missing
                    // value compares the column with null. A present value must parse as a long,
                    // or new Long throws NumberFormatException.
                    String crit_col = (String)request.getAttribute("column");
				if(crit_col!=null){
                    String crit_val = (String)request.getAttribute("value");
                    String crit_table = (String)request.getAttribute("table");
					if(crit_table!=null){
					Criteria colCri = null;
					if(crit_val !=null){
						colCri = new Criteria(Column.getColumn(crit_table,crit_col),new Long(crit_val),QueryConstants.EQUAL);
					}else{
						colCri = new Criteria(Column.getColumn(crit_table,crit_col),null,QueryConstants.EQUAL);
					}   
					theCrit = theCrit.and(colCri);
					}
				}
					// On the dashboard, the pending-with-timer-running status criterion on "wos"
					// is ANDed when one exists.
					Criteria openCustomCriteria = getStatusCriteria("pending_timer_running", "wos");
					if(openCustomCriteria != null){
						theCrit = theCrit.and(openCustomCriteria);
					}     		
            }
             else {
                theCrit = crit_due_today_system;
             }

        } else if (viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System")) {

            Criteria crit_open = getStatusCriteria("pending");

            Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);


            if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getSiteDashBoradSC(request,crit_overdue_open,theCrit);
                    String crit_col = (String)request.getAttribute("column");
				if(crit_col!=null){
                    String crit_val = (String)request.getAttribute("value");
                    String crit_table = (String)request.getAttribute("table");
					if(crit_table!=null){
					// The current account's "DASHBOARD-SITE" preference decides whether queue
					// matching works by id or by name.
					Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
					String dashBoardSite = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "DASHBOARD-SITE");
					// Outside a specific dashboard site (preference missing or "0"), picking a
					// queue matches every queue sharing that queue's name, not just the chosen id.
					// crit_val must parse as a long.
					if(crit_table.equals("wo_queue") && crit_val != null && (dashBoardSite == null || dashBoardSite.equals("0")) && crit_col.equals("QUEUEID")){
						// match every queue that has the selected queue's name
						Hashtable allQueuestable = QueueUtil.getInstance().getAllQueues();
						String queueName = (String) allQueuestable.get(Long.parseLong(crit_val));
						ArrayList queueIds = QueueUtil.getInstance().getQueuesOfName(queueName);
						// When no queue of that name is found, no queue filter is added at all,
						// rather than one that matches nothing.
						if(queueIds.size() > 0){
							theCrit = theCrit.and(new Criteria(Column.getColumn(crit_table,crit_col), queueIds.toArray(), QueryConstants.IN));
						}
					}else{
					Criteria colCri = null;
					if(crit_val !=null){
						colCri = new Criteria(Column.getColumn(crit_table,crit_col),new Long(crit_val),QueryConstants.EQUAL);
					}else{
						colCri = new Criteria(Column.getColumn(crit_table,crit_col),null,QueryConstants.EQUAL);
					}   
					theCrit = theCrit.and(colCri);
					}
					}
				}
				else if(viewName.equals("OverdueOpen_System")){
					Long opid = getStatusID("Open");
					Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
					if(open_c!=null){
						theCrit = theCrit.and(open_c);
					}                            
				}else{
					Criteria open_c = getStatusCriteria("pending");
					if(open_c!= null){
						theCrit = theCrit.and(open_c);
					} 
				}                                 
            }
            else {
                theCrit = crit_overdue_open;
            }


        } else if (viewName.equals("Open_System")) {
            Long opid = getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
            if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getCriteriaForDashboard(request,open_c,theCrit);
                }
                else {
                    theCrit = open_c;
                }
        } else if (viewName.equals("Onhold_System")) {
            Long opid = getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);

                theCrit = onhold_c;



        } else if (viewName.equals("Closed_System")) {
            Long clid = getStatusID("Closed");
                Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);

                theCrit = cl_c;



        } else if (viewName.equals("Unassigned_System")) {


            Criteria crit_open = getStatusCriteria("pending");

            // A null value compared with EQUAL selects work orders whose OWNERID is null, i.e.
            // with no owner. NOT_EQUAL null in the Assigned views selects the opposite.
            Criteria crit_unassigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, QueryConstants.EQUAL);
            Criteria crit_unassigned_system = null;
            if(fromModule != null && "Dashboard".equals(fromModule)){
                    crit_unassigned_system = crit_open.and(crit_unassigned);
                    theCrit = getSiteDashBoradSC(request,crit_unassigned_system,theCrit);
                }
                else {

                    crit_unassigned_system = crit_open.and(crit_unassigned);

                    theCrit = crit_unassigned_system;
                }

        } else if (viewName.equalsIgnoreCase("Unassigned_Overdue_System")) {
                Criteria crit_open = getStatusCriteria("pending");
                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                Criteria crit_unassigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, QueryConstants.EQUAL);
                Criteria crit_unassigned_system = crit_overdue_open.and(crit_unassigned);
                theCrit =crit_unassigned_system;
                logger.log(Level.FINE,"The final crit is:{0}", theCrit);
        } else if (viewName.equals("Assigned_System")) {

            Criteria crit_assigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, QueryConstants.NOT_EQUAL);
            theCrit = crit_assigned;



        } else if (viewName.equals("Assigned_Overdue_System")) {

                //assigned, overdue and not resolved
                Criteria crit_assigned = new Criteria(Column.getColumn("wos", "OWNERID"), null,QueryConstants.NOT_EQUAL);
                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE, QueryConstants.EQUAL);
                // Assigned_Overdue_System excludes only the Resolved status. Other closed statuses
                // are still included.
                Long opid = getStatusID("Resolved");
                Criteria crit_resolved = new Criteria(Column.getColumn("wos", "STATUSID"), opid,QueryConstants.NOT_EQUAL);
                Criteria crit_assigned_overdue_system = crit_assigned.and(crit_overdue).and(crit_resolved);
                theCrit = crit_assigned_overdue_system;



        } else if (viewName.equals("MyOpen_Or_Unassigned")) {

            Criteria crit_owner = new Criteria(Column.getColumn("wos", "OWNERID"), values.get("USER_ID"),QueryConstants.EQUAL);

            Long opid = getStatusID("Open");
            Criteria crit_open = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
            crit_owner = crit_owner.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, QueryConstants.EQUAL);
            //unassigned and pending
            Criteria crit_allPending = getStatusCriteria("pending");
            Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
            // (owned by the user and Open) OR (no owner and any pending status). The unassigned
            // part ignores USER_ID.
            Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
            theCrit = my_open_unassigned;



        } else if (viewName.endsWith("_User")) {

            Criteria crit_owner = new Criteria(Column.getColumn("wos", "OWNERID"), values.get("USER_ID"), QueryConstants.EQUAL);
            if (viewName.equals("All_Completed_User")) {

                Criteria crit_closed = getStatusCriteria("closed");
                Criteria crit_All_com_user = crit_closed.and(crit_owner);
                theCrit = crit_All_com_user;



            } else if (viewName.equals("Due_Today_User")) {


                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
                Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("ENDTIME"), QueryConstants.LESS_THAN);
                Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);

                Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);
                theCrit = crit_due_today_user;



            } else if (viewName.equals("All_Pending_User")) {


                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_All_pe_user = crit_open.and(crit_owner);

                theCrit = crit_All_pe_user;


            } else if (viewName.equals("All_Pending_Requests_Tasks_User")) {


                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_All_pe_user = crit_open.and(crit_owner);
		// Besides the user's own pending requests, this also returns requests that have a task
		// owned by the user in a pending status. The subquery selects those WORKORDERIDs from
		// WorkOrderToTaskDetails joined to TaskDetails.
		Vector pendingStatus = getStatusIdVec("pending");
		SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
		sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","WORKORDERID"));
		String[] str1 = new String[] { "TASKID"};
                String[] str2 = new String[] { "TASKID"};
		Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails",str1 , str2, Join.INNER_JOIN);
		sq2.addJoin(wotd);
		Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails","STATUSID"), pendingStatus.toArray(), QueryConstants.IN);
		Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails","OWNERID"), values.get("USER_ID"), QueryConstants.EQUAL);
		Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
		sq2.setCriteria(pendingTaskOwnerCriteria);
		DerivedColumn column = new DerivedColumn("WORKORDERID", sq2);
		Criteria taskCriteria = new Criteria(Column.getColumn("wo","WORKORDERID"), column, QueryConstants.IN);
		// OR, not AND: owning either the request or a pending task is enough.
		crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                theCrit = crit_All_pe_user;


            } else if (viewName.equals("Overdue_User")) {


                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
                theCrit = crit_overdue_open_user;


            } else if (viewName.equals("Onhold_User")) {


                Long ohid = getStatusID("Onhold");

                Criteria onhold_c = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                Criteria crit_onhold_user = onhold_c.and(crit_owner);
                theCrit = crit_onhold_user;



            } else if (viewName.equals("Closed_User")) {


                Long clid = getStatusID("Closed");

                Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
                Criteria crit_cl_user = cl_c.and(crit_owner);


                theCrit = crit_cl_user;



            } else if (viewName.equals("Open_User")) {


                Long opid = getStatusID("Open");

                Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                Criteria crit_open_user = open_c.and(crit_owner);

                theCrit = crit_open_user;



            } else if (viewName.equals("All_User")) {


                theCrit = new Criteria(Column.getColumn("wos", "OWNERID"), values.get("USER_ID"), QueryConstants.EQUAL);


            }
        } else if (viewName.endsWith("_Requester")) {

            // Requester views match requests raised by the user or raised on their behalf (OBOID).
            Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), values.get("USER_ID"), QueryConstants.EQUAL);
            Criteria crit_oboUser = new Criteria(Column.getColumn("wo", "OBOID"), values.get("USER_ID"), QueryConstants.EQUAL);
            if(crit_oboUser != null){
                crit_requester  = crit_requester.or(crit_oboUser);
            }

            // Requester view names are compared ignoring case, except "OverdueOpen_Requester",
            // which must match exactly to set isOverdueOpen.
            if (viewName.equalsIgnoreCase("Open_Requester")) {
                Long opid = getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);

                Criteria crit_open_req = open_c.and(crit_requester);
                theCrit = crit_open_req;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getCriteriaForDashboard(request,crit_open_req,theCrit);
                    theCrit = addFilterCriteriaBasedOnRequest(request,theCrit,false,true);
                }
            } else if (viewName.equalsIgnoreCase("Onhold_Requester")) {
                Long ohid = getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                Criteria crit_onhold_req = onhold_c.and(crit_requester);
                theCrit = crit_onhold_req;


                if(fromModule != null && "Dashboard".equals(fromModule)){
                     theCrit = addFilterCriteriaBasedOnRequest(request,theCrit,false,false);                 
                }
            } else if (viewName.equalsIgnoreCase("All_Pending_Requester")) {


                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_All_pe_requester = crit_open.and(crit_requester);
                theCrit = crit_All_pe_requester;
		// Only this view guards against a null request. Pending_Department, Pending_Site and
		// Pending_All read the attribute directly, so they need a non-null request.
		if (request != null) {
			Object overdueToday = request.getAttribute("overdueToday");
		    	// The "overdueToday" attribute must be a Boolean, or the cast throws
		    	// ClassCastException. When it is true, the pending list is limited to requests due
		    	// strictly between CURRENTTIME and ENDTIME.
		    	if (overdueToday != null && (boolean)overdueToday) {
		            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("ENDTIME"), QueryConstants.LESS_THAN);
                            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
                            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                            theCrit = theCrit.and(crr_timefactor);
		    	}
		}
            } else if (viewName.equalsIgnoreCase("All_Completed_Requester")) {

                Criteria crit_closed = getStatusCriteria("closed");
                Criteria crit_All_com_requester = crit_closed.and(crit_requester);
                theCrit = crit_All_com_requester;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"COMPLETEDTIME"));
                }
            } else if (viewName.equalsIgnoreCase("Closed_Requester")) {

                Long clid = getStatusID("Closed");

                Criteria close_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);

                Criteria crit_closed_req = close_c.and(crit_requester);


                theCrit = crit_closed_req;



            } else if (viewName.equalsIgnoreCase("All_Requester")) {

                theCrit = crit_requester;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"CREATEDTIME"));
                }


            } else if (viewName.equalsIgnoreCase("Overdue_Requester") || viewName.equals("OverdueOpen_Requester")) {

                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);

                theCrit = crit_overdue_open.and(crit_requester);
                 if (fromModule != null && "Dashboard".equals(fromModule)) {
					// isOverdueOpen is true only for the OverdueOpen_ variant and is passed on to
					// the dashboard filter.
					boolean isOverdueOpen = viewName.equals("OverdueOpen_Requester");
                    theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true, isOverdueOpen);
                }

            }

        }
        else if(viewName.equals("Waiting_Update"))
        {
        	Criteria waitingForUpdate = new Criteria(Column.getColumn("wos", "EDITING_STATUS"), 1,QueryConstants.EQUAL);
        	Criteria waitingForMe = new Criteria(Column.getColumn("wos", "EDITORID"), values.get("USER_ID"), QueryConstants.EQUAL);
        	theCrit = waitingForUpdate.and(waitingForMe);
        	// Editor views are exempt from the role restriction applied near the end.
        	isEditorView = true;
        }  
        else if(viewName.equals("Updated_By_Me"))
        {
        	Criteria waitingForUpdate = new Criteria(Column.getColumn("wos", "EDITING_STATUS"),2,QueryConstants.EQUAL);
        	Criteria waitingForMe = new Criteria(Column.getColumn("wos", "EDITORID"), values.get("USER_ID"), QueryConstants.EQUAL);
        	theCrit = waitingForUpdate.and(waitingForMe);
        	isEditorView = true;
        }
        else if (viewName.endsWith("_Department")) {
           // DEPT_ID must be a Long, or null. Any other type throws ClassCastException.
           Long deptID = ((Long) values.get("DEPT_ID"));
           Criteria deptCr = new Criteria(Column.getColumn("wo", "DEPTID"), (java.lang.Object)deptID, QueryConstants.EQUAL);
           Criteria statusCr = null;

            if (viewName.equals("Open_Department")) {
                Long opid = getStatusID("Open");

                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                Criteria status_dept_cr = statusCr.and(deptCr);
                theCrit = status_dept_cr;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getCriteriaForDashboard(request,status_dept_cr,theCrit);
                    theCrit = addFilterCriteriaBasedOnRequest(request,theCrit,false,true);
                }
            } else if (viewName.equals("Onhold_Department")) {
                Long ohid = getStatusID("Onhold");

                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                theCrit = statusCr.and(deptCr);
                if(fromModule != null && "Dashboard".equals(fromModule)){
                     theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false,false);
                }
            } else if (viewName.equals("Closed_Department")) {

                Long clid = getStatusID("Closed");

                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Pending_Department")) {

                statusCr  = getStatusCriteria("pending");
                theCrit = statusCr.and(deptCr);
			Object overdueToday = request.getAttribute("overdueToday");
	    		if (overdueToday != null && (boolean)overdueToday) {
	        	   	Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("ENDTIME"), QueryConstants.LESS_THAN);
	        	    	Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
	        	    	Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
	        	    	theCrit = theCrit.and(crr_timefactor);
			}
            } else if (viewName.equals("Completed_Department")) {

                statusCr  = getStatusCriteria("closed");
                theCrit = statusCr.and(deptCr);
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"COMPLETEDTIME"));
                }
            } else if (viewName.equals("All_Department")) {
                theCrit = deptCr;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"CREATEDTIME"));
                }
            } else if (viewName.equals("Overdue_Department") || viewName.equals("OverdueOpen_Department")) {
                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(deptCr);
				 if (fromModule != null && "Dashboard".equals(fromModule)) {
					boolean isOverdueOpen = viewName.equals("OverdueOpen_Department");
					theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true, isOverdueOpen);
				}
            }

        } else if (viewName.endsWith("_Site")) {            
           Long siteID = ((Long) values.get("SITE_ID"));
           Criteria siteCr = new Criteria(Column.getColumn("wo", "SITEID"), (java.lang.Object)siteID, QueryConstants.EQUAL);
           Criteria statusCr = null;
            if (viewName.equals("Open_Site")) {
                Long opid = getStatusID("Open");                
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                Criteria status_site_cr = statusCr.and(siteCr);
                theCrit = status_site_cr;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getCriteriaForDashboard(request,status_site_cr,theCrit);
                    theCrit = addFilterCriteriaBasedOnRequest(request,theCrit,false,true);
                }
            } else if (viewName.equals("Onhold_Site")) {
                Long ohid = getStatusID("Onhold");
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
                if(fromModule != null && "Dashboard".equals(fromModule)){
                     theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false,false);
                }
            } else if (viewName.equals("Closed_Site")) {

                Long clid = getStatusID("Closed");                
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Pending_Site")) {
                statusCr  = getStatusCriteria("pending");
                theCrit = statusCr.and(siteCr);
					Object overdueToday = request.getAttribute("overdueToday");
			    		if (overdueToday != null && (boolean)overdueToday) {
			        	   	Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("ENDTIME"), QueryConstants.LESS_THAN);
			        	    	Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
			        	    	Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
			        	    	theCrit = theCrit.and(crr_timefactor);
					}
            } else if (viewName.equals("Completed_Site")) {

                statusCr  = getStatusCriteria("closed");
                theCrit = statusCr.and(siteCr);
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"COMPLETEDTIME"));
                }
            } else if (viewName.equals("All_Site")) {
                theCrit = siteCr;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"CREATEDTIME"));
                }
            } else if (viewName.equals("Overdue_Site") || viewName.equals("OverdueOpen_Site")) {
                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(siteCr);
                if (fromModule != null && "Dashboard".equals(fromModule)) {
                    boolean isOverdueOpen = viewName.equals("OverdueOpen_Site");
                    theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true, isOverdueOpen);
                }
            }

        } else if (viewName.endsWith("_All")) {

                if (viewName.equals("Open_All")) {
                    Long opid = getStatusID("Open");
                    Criteria statusCr = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                    theCrit = statusCr;
                    if(fromModule != null && "Dashboard".equals(fromModule)){
                        theCrit = getCriteriaForDashboard(request,statusCr,theCrit);
                        theCrit = addFilterCriteriaBasedOnRequest(request,theCrit,false,true);
                    }
                } else if (viewName.equals("Onhold_All")) {
                    Long ohid = getStatusID("Onhold");
                    theCrit  = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                     if(fromModule != null && "Dashboard".equals(fromModule)){
                         theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false,false);
                    }
                } else if (viewName.equals("Closed_All")) {
                    Long clid = getStatusID("Closed");
                    theCrit  = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
                } else if (viewName.equals("Pending_All")) {
                    theCrit  = getStatusCriteria("pending");
			Object overdueToday = request.getAttribute("overdueToday");
		    	if (overdueToday != null && (boolean)overdueToday) {
		            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("ENDTIME"), QueryConstants.LESS_THAN);
		            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), (java.lang.Object)values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
		            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
		            theCrit = theCrit.and(crr_timefactor);
		    	}
                } else if (viewName.equals("Completed_All")) {
                    theCrit  = getStatusCriteria("closed");
                    if(fromModule != null && "Dashboard".equals(fromModule)){
                        Criteria crr_timefactor = getDayCriteria(request,values,"COMPLETEDTIME");
                        theCrit = theCrit.and(crr_timefactor);
                    }
                } else if (viewName.equals("Requests_All")) {
                    if(fromModule != null && "Dashboard".equals(fromModule)){
                        theCrit = getDayCriteria(request,values,"CREATEDTIME");
                    }else{
                        theCrit = null;
                    }
                } else if (viewName.equals("Overdue_All") || viewName.equals("OverdueOpen_All")) {
                    Criteria crit_open = getStatusCriteria("pending");

                    Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
                    theCrit = crit_overdue.and(crit_open);
                     if(fromModule != null && "Dashboard".equals(fromModule)){
                        boolean isOverdueOpen = viewName.equals("OverdueOpen_All");
                        theCrit =  addFilterCriteriaBasedOnRequest(request,theCrit,true,true,isOverdueOpen);
                    }
                }
        }else if(viewName.endsWith("_Account")){

            
            // The account's site keys are copied into a Long[] for the IN list. A non-Long key
            // makes System.arraycopy throw ArrayStoreException. An account with no sites yields an
            // empty IN list.
            Long accountID = (Long)values.get("ACCOUNT_ID");
            Object[] oSiteIds = MSPFactory.getAccountUtil().getSitesForAccount(accountID).keySet().toArray();
            Long[] siteIDs = new Long[oSiteIds.length];
            System.arraycopy(oSiteIds,0,siteIDs,0,oSiteIds.length);
            Criteria siteCr = new Criteria(Column.getColumn("wo", "SITEID"), (java.lang.Object)siteIDs, QueryConstants.IN);
            Criteria statusCr = null;
            
            if (viewName.equals("Open_Account")) {
                Long opid = getStatusID("Open");                
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
            }else if (viewName.equals("Onhold_Account")) {
                Long ohid = getStatusID("Onhold");
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
            }else if (viewName.equals("Closed_Account")) {
                Long clid = getStatusID("Closed");                
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
            }else if (viewName.equals("Pending_Account")) {
                statusCr  = getStatusCriteria("pending");
                theCrit = statusCr.and(siteCr);
            }else if (viewName.equals("Completed_Account")) {
                statusCr  = getStatusCriteria("closed");
                theCrit = statusCr.and(siteCr);
            }else if (viewName.equals("All_Account")) {
                theCrit = siteCr;
            }
            
        } else if (viewName.endsWith("_QUEUE")) {

            Criteria crit_q = null;
            // ALL_QUEUE covers every queue of the user in USER_ID. Any other _QUEUE view is
            // resolved from the QUEUENAME value. Both are limited to pending requests.
            if (!viewName.equals("ALL_QUEUE")) {
                crit_q = getQueueCriteriaFromName((String) values.get("QUEUENAME"), "wo_queue");
            } else {
                crit_q = getQueueCriteria((Long) values.get("USER_ID"), "wo_queue", "QUEUEID");
            }
            Criteria crit_open = getStatusCriteria("pending");
            crit_q = crit_open.and(crit_q);
            theCrit = crit_q;

        } else if(viewName.equals("SearchNWorkOrder")) {
            String subSearchStr = (String) values.get("subModName");
            Long moduleID = LuceneIndexUtil.getInstance().getSearchModuleID("Request");
            String srchStr = (String) values.get("SearchStr");
			boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
            // Lucene is used only when it is enabled, the module id and search string exist, and
            // no sub-search module is given. The matching ids then become an IN list. Otherwise
            // getSearchCriteria builds the criteria.
            if (moduleID != null && srchStr != null && isEnableLucene && subSearchStr == null) {
                ArrayList<Long> woID = LuceneIndexUtil.getInstance().search(moduleID,srchStr);
                Criteria search_criteria =  new Criteria(new Column("wo", "WORKORDERID"), woID.toArray(), QueryConstants.IN);
                theCrit = search_criteria;
            } else {
                Criteria search_criteria = getSearchCriteria(srchStr);
                theCrit = search_criteria;
            }
        } else if (viewName.endsWith("_MyView")) {

            // The text before "_MyView" must be a numeric filter id, e.g. "42_MyView" gives 42.
            // Otherwise Long.parseLong throws NumberFormatException.
            Long filterId = Long.parseLong(viewName.substring(0, viewName.indexOf("_MyView")));
            DataObject dObj = (DataObject) SDCacheUtil.getFromCache("CUSTOM_FILTERS_DO");
            // On a cache miss, the custom-filter DataObject is loaded directly.
            if (dObj == null) {
                dObj = getCustomFilterDO();
            }
            if (!dObj.isEmpty()) {

                Row queryRow = dObj.getRow("CustomFilter_SQL", (new Criteria(Column.getColumn("CustomFilter_SQL", "FILTERID"), filterId, QueryConstants.EQUAL)));
                // When no saved SQL row matches the filter id, theCrit stays null and joins stays
                // empty.
                if (queryRow != null) {

                Long queryID = (Long) queryRow.get("QUERYID");
                SelectQuery sql = QueryUtil.getSelectQuery(queryID);
                theCrit = sql.getCriteria();
                joins = sql.getJoins();
                selectCols = sql.getSelectColumns();
                }
            }
        }
        else if(viewName.equals("Pending_Approval")){
            theCrit = getStatusCriteria("pending");
			theCrit = theCrit.and(new Criteria(Column.getColumn("wos","APPR_STATUSID"),new Long(1), QueryConstants.EQUAL));
        } else if (viewName.equals("My_Pending_Request_Awaiting_approval")) {
            // This view uses the logged-in user rather than USER_ID from the map, and checks only
            // REQUESTERID, not OBOID.
            Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
            theCrit = crit_requester.and(getStatusCriteria("pending"));
            theCrit = theCrit.and(new Criteria(Column.getColumn("wos","APPR_STATUSID"),ApprovalUtil.getInstance().getApprStatusId("Pending Approval"), QueryConstants.EQUAL));
        } else if(viewName.equals("My_Pending_Approval")){
            // The approvals visible to this technician are resolved up front with a separate
            // query. A stage counts as theirs when APPROVERID is their user id or the approval
            // EMAIL matches their mail; the trailing false makes the email comparison
            // case-insensitive.
            Long loggedTechID = ServiceDeskUtil.getInstance().getUserId();
            String userMail = getUserEmailId(loggedTechID);
            SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
            pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));
            pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "wos", Join.INNER_JOIN));
            pendingSql.addJoin(new Join("WorkOrder", "ApprovalStageMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "ApprovalStageMapping", Join.INNER_JOIN));
            pendingSql.addJoin(new Join("ApprovalStageMapping", "ApprovalDetails",new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN));
            Criteria selCrit = getStatusCriteria("pending");
            selCrit = selCrit.and(new Criteria(Column.getColumn("wos","APPR_STATUSID"),new Long(1), QueryConstants.EQUAL));
            Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), loggedTechID, QueryConstants.EQUAL);
            userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), userMail, QueryConstants.EQUAL,false));
            selCrit = selCrit.and(userIdCrit);
            pendingSql.setCriteria(selCrit);
	    DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
	    ArrayList woList = new ArrayList();
	    for(Iterator iter = associatedWO.getRows("wo");iter.hasNext();){
	    	Row row = (Row)iter.next();
	    	woList.add(row.get("WORKORDERID"));
	    }
            // The pre-fetched ids become an IN list. When no approvals match, the array is empty.
            theCrit = new Criteria(Column.getColumn("wo","WORKORDERID"), woList.toArray(), QueryConstants.IN);
        	} else if(viewName.equals("Service_Requests") || viewName.equals("Incident_Requests")) {
            //Setting value to globalViewName
            globalViewName=viewName;
        } else if (viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")) {
            // setting shareRequest criteria
            theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria((Long) values.get("USER_ID"), "wo");
            if (viewName.equals("Share_Pending")) {
                theCrit = theCrit.and(getStatusCriteria("pending"));
            }
        } else if(viewName.equals("missed_chat_requests")){
            theCrit = new Criteria(Column.getColumn("wos", "REQ_CHAT_TYPE"), new Long(1), QueryConstants.EQUAL);
            // Requester-type users see only chat requests they raised or that were raised on their
            // behalf. Other user types see them all.
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), userId, QueryConstants.EQUAL);
					Criteria crit_oboUser = new Criteria(Column.getColumn("wo", "OBOID"), userId, QueryConstants.EQUAL);
					if(crit_oboUser != null){
                    crit_requester  = crit_requester.or(crit_oboUser);}
            			theCrit=theCrit.and(crit_requester);
                    }
		}
        else if(viewName.equals("closed_chat_requests")){
            theCrit = new Criteria(Column.getColumn("wos", "REQ_CHAT_TYPE"), new Long(2), QueryConstants.EQUAL);
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), userId, QueryConstants.EQUAL);
					Criteria crit_oboUser = new Criteria(Column.getColumn("wo", "OBOID"), userId, QueryConstants.EQUAL);
					if(crit_oboUser != null){
                    crit_requester  = crit_requester.or(crit_oboUser);}
					theCrit=theCrit.and(crit_requester);
                	}
        }
        // Service_Requests keeps rows with IS_CATALOG_TEMPLATE true; Incident_Requests keeps rows
        // with it false. The filter is ANDed onto any view criteria, or used alone when there is
        // none.
        if(globalViewName != null && globalViewName.equals("Service_Requests")){
            if(theCrit==null){
                theCrit=new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.TRUE,QueryConstants.EQUAL);
            }
            else{
             theCrit=theCrit.and(new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.TRUE,QueryConstants.EQUAL));
            }
        }
        else if(globalViewName != null && globalViewName.equals("Incident_Requests")){
           if(theCrit==null){
                theCrit=new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.FALSE,QueryConstants.EQUAL);
            }
            else{
                theCrit=theCrit.and(new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.FALSE,QueryConstants.EQUAL));
            }
        }
        // "wo" is the root alias for every criterion and join below. The third argument of each
        // getColumn is the result column alias.
        Table tb = Table.getTable("WorkOrder", "wo");
        SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);
        String[] baseTableColumns10 = {"WORKORDERID"};
        String[] referencedTableColumns10 = {"WORKORDERID"};

            String[] base3 = {"WORKORDERID"};
            String[] derived3 = {"WORKORDERID"};
        Join j3 = new Join("WorkOrder", "WorkOrder_Fields", base3, derived3, "wo","wof", Join.LEFT_JOIN);
        woSqImpl.addJoin(j3);

         //For fetching common fields of service catalog and request
               String[] serviceCat={"WORKORDERID"};
               // Service catalog fields are joined on WORKORDERID, like "wof", for every view.
               Join servCatCommonField =new Join("WorkOrder","ServiceCatalog_Fields",base3,serviceCat,"wo","scf",Join.LEFT_JOIN);
               woSqImpl.addJoin(servCatCommonField);

	String[] wotoproj = {"WORKORDERID"};
        Join projJoin = new Join("WorkOrder", "WOToProjects", base3, wotoproj, "wo","wtp", Join.LEFT_JOIN);
        woSqImpl.addJoin(projJoin);
        woSqImpl.addSelectColumn(Column.getColumn("wtp", "PROJECTID"));

        woSqImpl.addSelectColumn(Column.getColumn("wos", "NOTIFICATIONSTATUS"));
        woSqImpl.addSelectColumn(Column.getColumn("wos", "UNREPLIEDCOUNT"));
        woSqImpl.addSelectColumn(Column.getColumn("wos", "SHOWNOTESTOTECH"));
        woSqImpl.addSelectColumn(Column.getColumn("wos", "OWNERID"));
	woSqImpl.addSelectColumn(Column.getColumn("wos", "ISFCR"));

        woSqImpl.addSelectColumn(Column.getColumn("aau", "USER_ID"));
	// WORKORDERID is selected under the aliases WOID, and RequestID further down, in addition to
	// the sort column.
	woSqImpl.addSelectColumn(Column.getColumn("wo","WORKORDERID","WOID"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","IS_CATALOG_TEMPLATE","TemplateType"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","TITLE","Title"));
	woSqImpl.addSelectColumn(Column.getColumn("wo","IS_CATALOG_TEMPLATE","IS_CATALOG_TEMPLATE"));
        woSqImpl.addSelectColumn(Column.getColumn("aau","FIRST_NAME","Requester"));

	
	woSqImpl.addSelectColumn(Column.getColumn("cd","CATEGORYID"));
        woSqImpl.addSelectColumn(Column.getColumn("cd","CATEGORYNAME","Category"));

	woSqImpl.addSelectColumn(Column.getColumn("scd","SUBCATEGORYID"));
        woSqImpl.addSelectColumn(Column.getColumn("scd","NAME","Sub Category"));

	woSqImpl.addSelectColumn(Column.getColumn("icd","ITEMID"));
        woSqImpl.addSelectColumn(Column.getColumn("icd","NAME","Item"));


	woSqImpl.addSelectColumn(Column.getColumn("ti","FIRST_NAME","Owner"));
	woSqImpl.addSelectColumn(Column.getColumn("cbau","FIRST_NAME","Created By"));
	woSqImpl.addSelectColumn(Column.getColumn("oboaau","FIRST_NAME","OnBehalfOf"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","DUEBYTIME","DueBy"));
		woSqImpl.addSelectColumn(Column.getColumn("wo","FR_DUETIME","FR_DUETIME"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","COMPLETEDTIME","CompletedTime"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","RESPONDEDTIME","RespondedTime"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","RESOLVEDTIME","ResolvedTime"));
	woSqImpl.addSelectColumn(Column.getColumn("qd","QUEUENAME","Group"));
        woSqImpl.addSelectColumn(Column.getColumn("std","STATUSNAME","Status"));
	woSqImpl.addSelectColumn(Column.getColumn("wo", "CREATEDTIME","CreatedDate"));

        woSqImpl.addSelectColumn(Column.getColumn("wos","ISREAD"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","DESCRIPTION"));
        woSqImpl.addSelectColumn(Column.getColumn("wos","HASATTACHMENT"));

        //Approval
        woSqImpl.addSelectColumn(Column.getColumn("wos","APPR_STATUSID"));


        woSqImpl.addSelectColumn(Column.getColumn("wos","PRIORITYID"));
		woSqImpl.addSelectColumn(Column.getColumn("wo","TEMPLATEID","TemplateId"));
        woSqImpl.addSelectColumn(Column.getColumn("pd","PRIORITYID"));
        woSqImpl.addSelectColumn(Column.getColumn("pd","PRIORITYNAME","Priority"));
        woSqImpl.addSelectColumn(Column.getColumn("pd","PRIORITYCOLOR","PriorityColor"));


        woSqImpl.addSelectColumn(Column.getColumn("urgdef","URGENCYID"));
        woSqImpl.addSelectColumn(Column.getColumn("urgdef","NAME","Urgency"));

	woSqImpl.addSelectColumn(Column.getColumn("impdef","IMPACTID"));
        woSqImpl.addSelectColumn(Column.getColumn("impdef","NAME","Impact"));

        woSqImpl.addSelectColumn(Column.getColumn("rtdef","REQUESTTYPEID"));
        woSqImpl.addSelectColumn(Column.getColumn("rtdef","NAME","RequestType"));


	woSqImpl.addSelectColumn(Column.getColumn("wos","LEVELID"));
	woSqImpl.addSelectColumn(Column.getColumn("lvd","LEVELID"));
        woSqImpl.addSelectColumn(Column.getColumn("lvd","LEVELNAME","Level"));

	woSqImpl.addSelectColumn(Column.getColumn("wo","MODEID"));
	woSqImpl.addSelectColumn(Column.getColumn("mdd","MODEID"));
        woSqImpl.addSelectColumn(Column.getColumn("mdd","MODENAME","Mode"));

	woSqImpl.addSelectColumn(Column.getColumn("wos","ISOVERDUE"));
	woSqImpl.addSelectColumn(Column.getColumn("wos","IS_FR_OVERDUE"));
	woSqImpl.addSelectColumn(Column.getColumn("wo","DEPTID"));
	woSqImpl.addSelectColumn(Column.getColumn("dpt","DEPTID"));
	woSqImpl.addSelectColumn(Column.getColumn("dpt","DEPTNAME","Department"));

        woSqImpl.addSelectColumn(Column.getColumn("wos","HASLINKEDREQUEST"));
        woSqImpl.addSelectColumn(Column.getColumn("wos","LINKEDWORKORDERID"));
        woSqImpl.addSelectColumn(Column.getColumn("serdef","SERVICEID"));
        woSqImpl.addSelectColumn(Column.getColumn("serdef","NAME","Service"));
        
        
	woSqImpl.addSelectColumn(Column.getColumn("wos","EDITING_STATUS"));
	woSqImpl.addSelectColumn(Column.getColumn("wos","EDITORID"));
        woSqImpl.addSelectColumn(Column.getColumn("wos","LAST_TECH_UPDATE"));
        woSqImpl.addSelectColumn(Column.getColumn("SDUser","ISVIPUSER","ISVIPUSER"));
        woSqImpl.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF","ISVIPUSER","ONBEHALFOFVIP"));
	woSqImpl.addSelectColumn(Column.getColumn("wo", "ISPARENT"));
        // added to fetch the workorderStates status ID
        woSqImpl.addSelectColumn(Column.getColumn("wos", "STATUSID"));
        // Read again here because the earlier copies are scoped to the search branch. Both are
        // needed for the sub-search step at the end.
        String subSearchStr = (String) values.get("subModName");
        String srchStr = (String) values.get("SearchStr");

	// getSelectQueryForSite may hand back a different query, so the result is reassigned before
	// any further joins are added.
	woSqImpl = getSelectQueryForSite(woSqImpl);
	if (!viewName.endsWith("_MyView")) {	
		String[] baseTableColumns1 = {"WORKORDERID"};
		String[] referencedTableColumns1 = {"WORKORDERID"};
		// The INNER join to WorkOrderStates drops work orders that have no states row. Almost
		// every view criterion refers to the "wos" alias created here. Custom views get "wos" only
		// if their saved joins define it.
		Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1, referencedTableColumns1, "wo","wos", Join.INNER_JOIN);
		woSqImpl.addJoin(join_wo1_wos1);
        
		String[] baseTableColumns2 = {"CATEGORYID"};
		String[] referencedTableColumns2 = {"CATEGORYID"};
		Join join_wos2_cat2 = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2, referencedTableColumns2, "wos","cd", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_wos2_cat2);

		String[] baseTableColumns4 = {"OWNERID"};
		String[] referencedTableColumns4 = {"USER_ID"};
		Join join_wos4_aaauser4 = new Join("WorkOrderStates", "AaaUser", baseTableColumns4, referencedTableColumns4, "wos","ti", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_wos4_aaauser4);

		String[] baseTableColumns3 = {"REQUESTERID"};
		String[] referencedTableColumns3 = {"USER_ID"};
		Join join_wo3_aaauser3 = new Join("WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, "wo","aau", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_wo3_aaauser3);

		String[]base2={"PRIORITYID"};
		String[]derived2={"PRIORITYID"};
		Join j2=new Join("WorkOrder","PriorityDefinition",base2,derived2,"wos","pd",Join.LEFT_JOIN);
		woSqImpl.addJoin(j2);

		String[] baseTableColumns5 = {"STATUSID"};
		String[] referencedTableColumns5 = {"STATUSID"};
		Join join_wos5_cat5 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns5, referencedTableColumns5, "wos","std", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_wos5_cat5);

		// Queue views join WorkOrder_Queue with INNER joins, so requests without a queue drop out.
		// Every other view uses LEFT joins so no request is lost. In both cases the "wo_queue"
		// alias exists for the role criteria.
		if (viewName.endsWith("_QUEUE")) {
		    String[] baseTableColumns12 = {"WORKORDERID"};
		    String[] referencedTableColumns12 = {"WORKORDERID"};
		    Join join12 = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns12, referencedTableColumns12, "wo","wo_queue", Join.INNER_JOIN);
		    woSqImpl.addJoin(join12);

		    String[] baseTableColumns13 = {"QUEUEID"};
		    String[] referencedTableColumns13 = {"QUEUEID"};
		    Join join13 = new Join("WorkOrder_Queue", "QueueDefinition", baseTableColumns13, referencedTableColumns13, "wo_queue","qd", Join.INNER_JOIN);
		    woSqImpl.addJoin(join13);
		} else {
		    String[] baseTableColumns12 = {"WORKORDERID"};
		    String[] referencedTableColumns12 = {"WORKORDERID"};
		    Join join12 = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns12, referencedTableColumns12, "wo","wo_queue", Join.LEFT_JOIN);
		    woSqImpl.addJoin(join12);                    
		    String[] baseTableColumns13 = {"QUEUEID"};
		    String[] referencedTableColumns13 = {"QUEUEID"};
		    Join join13 = new Join("WorkOrder_Queue", "QueueDefinition", baseTableColumns13, referencedTableColumns13, "wo_queue","qd", Join.LEFT_JOIN);
		    woSqImpl.addJoin(join13);  
		}

		String[] baseTableColumns9 = {"DEPTID"};
		String[] referencedTableColumns9 = {"DEPTID"};
		Join join_wo4_dept1 = new Join("WorkOrder", "DepartmentDefinition", baseTableColumns9, referencedTableColumns9, "wo","dpt", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_wo4_dept1);

		String[]base1={"LEVELID"};
		String[]derived1={"LEVELID"};
		Join j1=new Join("WorkOrder","LevelDefinition",base1,derived1,"wos","lvd",Join.LEFT_JOIN);
		woSqImpl.addJoin(j1);
        
		String[]base4={"MODEID"};
		String[]derived4={"MODEID"};
		Join j4=new Join("WorkOrder","ModeDefinition",base4,derived4,"wo","mdd",Join.LEFT_JOIN);
		woSqImpl.addJoin(j4);
        

		
		// The "AUCI1" and "ACI1" contact-info aliases are added only for SearchNWorkOrder. Other
		// views must not reference them.
		if(viewName.equals("SearchNWorkOrder")){
			String[]base5={"USER_ID"};
			String[]derived5={"USER_ID"};
			Join j5=new Join("AaaUser", "AaaUserContactInfo", base5, derived5, "aau", "AUCI1", Join.LEFT_JOIN);
			woSqImpl.addJoin(j5);

			String[]base6={"CONTACTINFO_ID"};
			String[]derived6={"CONTACTINFO_ID"};
			Join j6=new Join("AaaUserContactInfo", "AaaContactInfo", base6, derived6, "AUCI1", "ACI1", Join.LEFT_JOIN);
			woSqImpl.addJoin(j6);
		
		}
		String[]base7={"URGENCYID"};
		String[]derived7={"URGENCYID"};
		Join j7=new Join("WorkOrder","UrgencyDefinition",base7,derived7,"wos","urgdef",Join.LEFT_JOIN);
		woSqImpl.addJoin(j7);
        
		String[]base8={"IMPACTID"};
		String[]derived8={"IMPACTID"};
		Join j8=new Join("WorkOrder","ImpactDefinition",base8,derived8,"wos","impdef",Join.LEFT_JOIN);
		woSqImpl.addJoin(j8);
        
		String[]base9={"REQUESTTYPEID"};
		String[]derived9={"REQUESTTYPEID"};
		Join j9=new Join("WorkOrder","RequestTypeDefinition",base9,derived9,"wos","rtdef",Join.LEFT_JOIN);
		woSqImpl.addJoin(j9);
        
		 String[] baseTableColumns14 = {"SUBCATEGORYID"};
		 Join join_wos2_subcat = new Join("WorkOrderStates", "SubCategoryDefinition", baseTableColumns14, baseTableColumns14, "wos","scd", Join.LEFT_JOIN);
		 woSqImpl.addJoin(join_wos2_subcat);

		 String[] baseTableColumns15 = {"ITEMID"};
		 Join join_wos2_item = new Join("WorkOrderStates", "ItemDefinition", baseTableColumns15, baseTableColumns15, "wos","icd", Join.LEFT_JOIN);
		 woSqImpl.addJoin(join_wos2_item);
              	 String[]base22={"SERVICEID"};
			String[]derived22={"SERVICEID"};
                Join j22=new Join("WorkOrder","ServiceDefinition",base22,derived22,"wo","serdef",Join.LEFT_JOIN);
                woSqImpl.addJoin(j22);
	} else if (viewName.endsWith("_MyView")) {
		// A saved custom view brings its own joins. The standard definition joins below are added
		// only for the tables in leftOutList that none of the saved joins references. When the
		// saved query has no joins, nothing at all is added in this branch.
		if (!joins.isEmpty()) {
			ArrayList leftOutList = new ArrayList();
			leftOutList.add("SubCategoryDefinition");
			leftOutList.add("ItemDefinition");
			leftOutList.add("DepartmentDefinition");
			leftOutList.add("UrgencyDefinition");
			leftOutList.add("ImpactDefinition");
			leftOutList.add("RequestTypeDefinition");
			leftOutList.add("ServiceDefinition");
			for (int i = 0; i < joins.size(); i++) {
				Join j = (Join) joins.get(i);
				Join ignoreThisJoin = new Join("WorkOrder_Threaded", "WorkOrder", referencedTableColumns10, baseTableColumns10, "wot","wo", Join.INNER_JOIN);
				Join ignoreThisJoin1 = new Join("WorkOrder", "WorkOrder_Fields", base3, derived3, "wo", "wof",Join.LEFT_JOIN);
				Join ignoreThisJoin2 = new Join("WorkOrder", "ServiceCatalog_Fields", base3, serviceCat, "wo", "scf",Join.LEFT_JOIN);

				String s1 = j.getBaseTableName();
				String s2 = j.getReferencedTableName();
				// Only the referenced table name is checked, so a saved join whose base table is
				// one of these definitions leaves it in the list and adds it a second time.
				if (leftOutList.contains(s2))
					leftOutList.remove(s2);
				// Queue joins are rebuilt under the alias "wo_queue", because the role restriction
				// below refers to that alias. Only column 0 of the saved join is carried over, so
				// a multi-column queue join loses its other columns.
				if (s1.equals("WorkOrder_Queue")) {
					String[] s3 = {j.getBaseTableColumn(0)};
					String[] s4 = {j.getReferencedTableColumn(0)};
					Join j1 = new Join(s1, s2, s3, s4, "wo_queue",j.getReferencedTableAlias(), j.getJoinType());
					woSqImpl.addJoin(j1);
				} else if (s2.equals("WorkOrder_Queue")) {
					String[] s3 = {j.getBaseTableColumn(0)};
					String[] s4 = {j.getReferencedTableColumn(0)};
					Join j1 = new Join(s1, s2, s3, s4, j.getBaseTableAlias(), "wo_queue", j.getJoinType());
					woSqImpl.addJoin(j1);
				} else if (!j.equals(ignoreThisJoin) && !j.equals(ignoreThisJoin1) && !j.equals(ignoreThisJoin2)) {
					logger.log(Level.FINE,"added join to list {0}", j);
					woSqImpl.addJoin(j);
				}
			}
			for (int t = 0; t < leftOutList.size(); t++) {
				String tbName = (String) leftOutList.get(t);
				if (tbName.equals("SubCategoryDefinition")) {
					String[] baseTableColumns14 = {"SUBCATEGORYID"};
					Join join_wos2_subcat = new Join("WorkOrderStates", "SubCategoryDefinition", baseTableColumns14,baseTableColumns14, "wos", "scd", Join.LEFT_JOIN);
					woSqImpl.addJoin(join_wos2_subcat);
				} else if (tbName.equals("ItemDefinition")) {
					String[] baseTableColumns15 = {"ITEMID"};
					Join join_wos2_item = new Join("WorkOrderStates", "ItemDefinition", baseTableColumns15,baseTableColumns15, "wos", "icd", Join.LEFT_JOIN);
					woSqImpl.addJoin(join_wos2_item);
				} else if (tbName.equals("UrgencyDefinition")) {
					String[] base7 = {"URGENCYID"};
					String[] derived7 = {"URGENCYID"};
					Join j7 = new Join("WorkOrder", "UrgencyDefinition",base7, derived7, "wos", "urgdef", Join.LEFT_JOIN);
					woSqImpl.addJoin(j7);
				} else if (tbName.equals("ImpactDefinition")) {
					String[] base8 = {"IMPACTID"};
					String[] derived8 = {"IMPACTID"};
					Join j8 = new Join("WorkOrder", "ImpactDefinition",base8, derived8, "wos", "impdef", Join.LEFT_JOIN);
					woSqImpl.addJoin(j8);
				} else if (tbName.equals("RequestTypeDefinition")) {
					String[] base9 = {"REQUESTTYPEID"};
					String[] derived9 = {"REQUESTTYPEID"};
					Join j9 = new Join("WorkOrder", "RequestTypeDefinition",base9, derived9, "wos", "rtdef", Join.LEFT_JOIN);
					woSqImpl.addJoin(j9);
				} else if (tbName.equals("DepartmentDefinition")) {
					String[] baseTableColumns9 = {"DEPTID"};
					String[] referencedTableColumns9 = {"DEPTID"};
					Join join_wo4_dept1 = new Join("WorkOrder", "DepartmentDefinition",baseTableColumns9, referencedTableColumns9,"wo", "dpt", Join.LEFT_JOIN);
					woSqImpl.addJoin(join_wo4_dept1);
				} else if (tbName.equals("ServiceDefinition")) {
					String[] base12 = {"SERVICEID"};
					String[] derived12 = {"SERVICEID"};
					Join j12 = new Join("WorkOrder", "ServiceDefinition",base12, derived12, "wo", "serdef", Join.LEFT_JOIN);
					woSqImpl.addJoin(j12);
				}
			}
		}
	}

        // Created-by, on-behalf-of and the two SDUser joins are added for every view, including
        // custom views. They back the "Created By", "OnBehalfOf", ISVIPUSER and ONBEHALFOFVIP
        // columns.
        Join join_woCreatedBY_aauserName = new Join("WorkOrder", "AaaUser", new String[] { "CREATEDBYID" }, new String[] { "USER_ID" }, "wo","cbau", Join.LEFT_JOIN);
	woSqImpl.addJoin(join_woCreatedBY_aauserName);

        Join join_OnBehalfOf_aauserName = new Join("WorkOrder", "AaaUser", new String[] { "OBOID" }, new String[] { "USER_ID" }, "wo","oboaau", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_OnBehalfOf_aauserName);
        
	String[] woColumn = new String[] { "REQUESTERID" };
	String[] sdColumn = new String[] { "USERID" };
        Join join = new Join("WorkOrder", "SDUser",woColumn,sdColumn, "wo", "SDUser",Join.LEFT_JOIN);
	woSqImpl.addJoin(join);
	
	String[]wo_OnBehalfOf_Column = new String[] { "OBOID" };
	String[]sd_OnBehalfOf_Column = new String[] { "USERID" };
	Join sd_OnBehalfOf_Column_join = new Join("WorkOrder", "SDUser", wo_OnBehalfOf_Column, sd_OnBehalfOf_Column,"wo", "SDUSER_ONBEHALFOF", Join.LEFT_JOIN);
	woSqImpl.addJoin(sd_OnBehalfOf_Column_join);

	// Description search runs only when the GlobalConfig row CATEGORY "SearchDescription" /
	// PARAMETER "Status" holds "true", matched case-insensitively. The search term is wrapped in
	// wildcards, e.g. "printer" becomes "*printer*", and ORed with the existing search criteria.
	if (viewName.equals("SearchNWorkOrder")) {
	        DataObject daob = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        	Criteria crt1=new Criteria(new Column("GlobalConfig", "CATEGORY"),"SearchDescription",QueryConstants.EQUAL,false);
        	Criteria crt2=new Criteria(new Column("GlobalConfig", "PARAMETER"),"Status",QueryConstants.EQUAL,false);
        	crt1=crt1.and(crt2);
        	Row r1=daob.getRow("GlobalConfig",crt1);
        	if (r1 != null) {
        		String value = (String) r1.get("PARAMVALUE");
            	if ("true".equalsIgnoreCase(value)) {
            		String searchStr = (String) values.get("SearchStr");
            		searchStr = "*"+searchStr+"*";
            		Join join_desc = new Join("WorkOrder", "WorkOrderToDescription",
            				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "wo", "wod", Join.LEFT_JOIN);
		            woSqImpl.addJoin(join_desc);

            		Criteria descCrit = new Criteria(Column.getColumn("wod", "FULLDESCRIPTION"), searchStr, QueryConstants.LIKE,false);
            		theCrit = theCrit.or(descCrit);
            	}
        	}
	}
        
        // Site and then MSP restrictions are ANDed after the view criteria, so they apply to every
        // view. In an MSP build the query object itself may also be replaced.
        theCrit = getCriteriaForSite(theCrit,values,viewName);
		if (ServiceDeskUtil.getInstance().isMSPBuild()) {
		    theCrit = getCriteria4MSP(theCrit,values,viewName);
			woSqImpl = getSelectQuery4MSP(woSqImpl);
		}
        // Every view except TRASH keeps only rows with ISPARENT true. TRASH inverts this to
        // ISPARENT false.
        Criteria crit = new Criteria(Column.getColumn("wo", "ISPARENT"),Boolean.TRUE,QueryConstants.EQUAL);       
		if(viewName.equals("TRASH")){
            crit = new Criteria(Column.getColumn("wo", "ISPARENT"),Boolean.FALSE,QueryConstants.EQUAL);
		}
        // The role restriction is skipped for the editor views (Waiting_Update, Updated_By_Me) and
        // for any view whose name starts with "Share_". indexOf(...) != 0 means the name does not
        // begin with that prefix.
        if (!isEditorView && viewName.indexOf("Share_") != 0) 
	{
		Criteria roleCriteria = getRestrictionRoleCriteria("wo", "wos", "wo_queue");
		if (roleCriteria != null) 
		{
	    	// Custom views widen the role restriction with an OR. Requests shared with the
	    	// logged-in user stay visible even when the role criteria would exclude them.
	    	if (viewName.endsWith("_MyView")) 
	    	{     // also include requests shared with the logged-in user
	        	roleCriteria = roleCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserId(), "wo"));
	    	}
	    	crit = crit.and(roleCriteria);
		}
	}

        // The result is always the first page: rows 1 through 25, sorted by WORKORDERID with the
        // ascending flag false, so the highest id comes first.
        Range range = new Range(1, 25);
        Column woIdColumn = Column.getColumn("wo", "WORKORDERID", "RequestID");
        SortColumn sc = new SortColumn(woIdColumn, false);
		woSqImpl.addSelectColumn(woIdColumn);
		// A view that produced no criteria (for example All_Requests outside the dashboard, or an
		// unrecognized name) is filtered only by ISPARENT and the role criteria.
		if(theCrit != null){
			theCrit = theCrit.and(crit);			
		}else{
			theCrit = crit;
		}
		woSqImpl.setCriteria(theCrit);        				
        // A "Notes" or "WorkLog" sub-search replaces the whole criteria built so far. The view,
        // search, site and MSP filters are dropped, and only the ISPARENT/role criterion "crit",
        // ANDed with the returned WORKORDERID list, is kept.
        if(subSearchStr!=null){
        	if (subSearchStr.equals("Notes")) {
        		ArrayList woNotesList=new ArrayList();
        		// The list returned by the call replaces the empty list created on the previous
        		// line.
        		woNotesList=doAppropriateAdditionsToSQuery(subSearchStr,srchStr);
        		theCrit =crit.and( new Criteria(Column.getColumn("wo", "WORKORDERID"), woNotesList.toArray(),QueryConstants.IN));
        		woSqImpl.setCriteria(theCrit);
			}
			else if(subSearchStr.equals("WorkLog")){
				ArrayList woLogList=new ArrayList();
				woLogList=doAppropriateAdditionsToSQuery(subSearchStr,srchStr);
				theCrit =crit.and( new Criteria(Column.getColumn("wo", "WORKORDERID"), woLogList.toArray(),QueryConstants.IN));
				woSqImpl.setCriteria(theCrit);
			}
			else{
				// Any other sub-search module hands the full criteria to the callee. "crit" is
				// then ANDed onto whatever criteria the query holds afterwards.
				doAppropriateAdditionsToSQuery(woSqImpl,subSearchStr,theCrit,srchStr);
				woSqImpl.setCriteria(woSqImpl.getCriteria().and(crit));
			}
		}        			       
        woSqImpl.addSortColumn(sc);
	    woSqImpl.setRange(range);
        logger.log(Level.FINE,"Select query for Request : {0}", woSqImpl);
        // Support-group restriction is applied last, to the finished query, with a flag telling
        // whether the call came from the dashboard.
        HdDashBoardQueryUtil.getInstance().applySupportGroupCriteria(woSqImpl,request,"Dashboard".equals(fromModule),true);
        return woSqImpl;
    }
}
