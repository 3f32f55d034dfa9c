/*
 * Lists the current user's reminders, which are rows of TaskTable, after first applying the bulk
 * actions submitted in the form. Each checked task id is verified to belong to the current user,
 * then access to the given work order and problem is checked. Next the checked tasks may be
 * deleted or have their status changed. Finally a query limited to the user's rows, and narrowed
 * by whichever of woId, PROBLEMID, CHANGEID or RELEASEID are present, loads the rows into the
 * "remVec" request attribute. Because deletion and status change run before the query, the list
 * shown already reflects them.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.AllRemindersForm;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AllRemindersAction extends Action
{
    private static Logger logger = Logger.getLogger(AllRemindersAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception
    {
        AllRemindersForm arf = (AllRemindersForm)form;

        // The checked ids are strings; each must parse as a long, or new Long throws
        // NumberFormatException.
        String [] ch = arf.getCheckbox();
        if(ch!=null)
            {
                // Every checked id is verified before any delete or update runs, so a single id
                // owned by another user aborts the whole batch with AuthError and nothing is
                // changed.
                for(int i=0;i<ch.length;i++)
                {
                    Criteria cr1=new Criteria(Column.getColumn("TaskTable","TASKID"),new Long(ch[i]),QueryConstants.EQUAL);
                    boolean canAccess=checkAuth(cr1);
                    if(!canAccess)
                    {
                          logger.log(Level.INFO,"REMINDER ID NOT ACCESS BY THE USER");
                          return mapping.findForward("AuthError");
                     }
                  logger.log(Level.FINE,"Criteria {0}"+cr1);
                }
            }

        String delTask = arf.getDelTask();

        String taskState = arf.getTaskState();
        String changeState = arf.getChangeState();

        String woId = request.getParameter("woId");
        // A work order the user cannot access stops the action before anything is deleted or
        // updated.
        if((woId!=null) && !WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woId)) )
        {
            request.setAttribute("Auth-Error",true);
            return mapping.findForward("AuthError");
        }
        String probId=request.getParameter("PROBLEMID");
        if(probId!=null){
            // Problem access is refused only when both the site-restriction check and the
            // ViewProblems permission come back false; either one passing allows access.
            if((ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem",Long.valueOf(Long.parseLong(probId))) == false ) && (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ViewProblems")==false))
            {
                return mapping.findForward("AuthError");
            }
        }
        String chnId=request.getParameter("CHANGEID");
        String releaseID=request.getParameter("RELEASEID");
        // Deletion needs both the delTask flag and checked ids; each id is deleted with its own
        // criteria in a separate call.
        if(delTask!=null)
        {
            if(ch!=null)
            {
                for(int i=0;i<ch.length;i++)
                {
                    Criteria cr1=new Criteria(Column.getColumn("TaskTable","TASKID"),new Long(ch[i]),QueryConstants.EQUAL);
                    logger.log(Level.FINE,"Delete criteria = "+cr1);
                    DBUtilities.getInstance().deleteRecord(cr1);
                }
            }
        }

        // The status change runs only when changeState is set and taskState holds a value other
        // than "select". The status name is turned into a STATUSID once, and that one-column table
        // is then applied to each checked task.
        if(changeState!=null && taskState!=null && !taskState.equals("select"))
        {
            Hashtable ht = new Hashtable();
            ht.put("STATUSID",ReminderAPIUtil.getInstance().getStatusId(taskState));
            if(ch!=null)
            {
                for(int i=0;i<ch.length;i++)
                {
                    Criteria cr1=new Criteria(Column.getColumn("TaskTable","TASKID"),new Long(ch[i]),QueryConstants.EQUAL);
                    logger.log(Level.FINE,"Delete criteria = "+cr1);
                    DBUtilities.getInstance().updateColumnStatus("TaskTable",ht,cr1);
                }
            }
        }
        SelectQueryImpl taskTableQuery = new SelectQueryImpl(Table.getTable("TaskTable"));
        taskTableQuery.addSelectColumn(Column.getColumn("TaskTable", "*"));
        // The work-order link table is joined only when filtering by woId, because the criteria
        // added below refers to its WORKORDERID column.
        if(woId != null) {
            Join workOrderToTaskTableJoin = new Join("TaskTable","WorkOrderToTaskTable",new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN);
            taskTableQuery.addJoin(workOrderToTaskTableJoin);
        } 

        // The base filter keeps only the current user's reminders, and every later filter is ANDed
        // onto it.
        Criteria cr = new Criteria(Column.getColumn("TaskTable","USERID"),HdServiceDeskUtil.getInstance().getUserId(),QueryConstants.EQUAL);
        
        // When the change module is disabled, the change and release reminders are left out (a reminder of
        // no module stays). Both checks read the same "ChangeModule" flag.
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
        {
             // The OR with a null MODULEID is needed because a not-equal test alone does not match
             // a null column in SQL.
             cr = cr.and(new Criteria(Column.getColumn("TaskTable","MODULEID"), SDModuleUtil.getEntityID("change"), QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("TaskTable","MODULEID"), null, QueryConstants.EQUAL)));//No I18N
        }
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
        {
               cr = cr.and(new Criteria(Column.getColumn("TaskTable","MODULEID"), SDModuleUtil.getEntityID("release"), QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("TaskTable","MODULEID"), null, QueryConstants.EQUAL)));//No I18N
        }
        // A LEFT join combined with an equality on the joined column acts like an inner join, so
        // tasks not linked to the given work order, problem, change or release drop out.
        if(woId != null) {
            Criteria cr1 =new Criteria(Column.getColumn("WorkOrderToTaskTable","WORKORDERID"),new Long(woId),QueryConstants.EQUAL);
            cr = cr1.and(cr);
          }
        if(probId!=null)
        {
            Join problemToTaskTableJoin = new Join("TaskTable","ProblemToTaskTable",new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN);
            taskTableQuery.addJoin(problemToTaskTableJoin);
            Criteria cr1 = new Criteria(Column.getColumn("ProblemToTaskTable","PROBLEMID"),new Long(probId),QueryConstants.EQUAL);
            cr = cr1.and(cr);
        }
        if(chnId!=null)
        {
            // Filtering by a change or a release throws when the change module is disabled, rather
            // than returning an empty list.
            if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                    throw new Exception("License Error : Change module is not enabled");
            }
            Join changeDetailsToTaskTableJoin = new Join("TaskTable","ChangeDetailsToTaskTable",new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN);
            taskTableQuery.addJoin(changeDetailsToTaskTableJoin);
            Criteria cr1 = new Criteria(Column.getColumn("ChangeDetailsToTaskTable","CHANGEID"),new Long(chnId),QueryConstants.EQUAL);
            cr = cr1.and(cr);
        }
        
        if(releaseID !=null){
            if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                    throw new Exception("License Error : Release module is not enabled");
            }
            Join releaseToTaskTableJoin = new Join("TaskTable","ReleaseToTasksTable",new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN);
            taskTableQuery.addJoin(releaseToTaskTableJoin);
            Criteria cr1 = new Criteria(Column.getColumn("ReleaseToTasksTable","RELEASEID"),new Long(releaseID),QueryConstants.EQUAL);
            cr = cr1.and(cr);
        }
        // The status is the primary sort key (Open first), and TASKDATE orders rows within one status.
        taskTableQuery.addSortColumn(new SortColumn(Column.getColumn("TaskTable","STATUSID"),new Boolean(true).booleanValue()));
        taskTableQuery.addSortColumn(new SortColumn(Column.getColumn("TaskTable","TASKDATE"),new Boolean(true).booleanValue()));
        taskTableQuery.setCriteria(cr);
        DataObject daob = DataAccessUtil.getInstance().get(taskTableQuery);
        Vector vv = null;
        try 
        {
            // If the rows cannot be converted, the error is logged and null is returned, so no
            // forward happens and remVec is never set.
            vv = DBUtilities.getInstance().createRowHash(daob,"TaskTable");
        }
        catch(Exception eecp)
        {
            logger.log(Level.INFO,"Error in getting vector.");
            eecp.printStackTrace();
            return null;
        }
        request.setAttribute("remVec",vv);
        return mapping.findForward("success");
    }
    /**
     * Reads the USERID of the reminder matched by the criteria and returns true only when it
     * equals the current user's id. Any exception during the lookup or comparison is printed and
     * counts as denied.
     */
    private boolean checkAuth(Criteria remainderIdCrit)
    {
        boolean canAccess=false;
        try
        {
            Long reaminderUserId=(Long)DBUtilities.getInstance().getResultObject("TaskTable",remainderIdCrit,"USERID");
            if(reaminderUserId.equals(ServiceDeskUtil.getInstance().getUserId()))
            {
                 canAccess=true;
            }
         }catch(Exception e)
             {
                 e.printStackTrace();
             }
           return canAccess;
    }
}
