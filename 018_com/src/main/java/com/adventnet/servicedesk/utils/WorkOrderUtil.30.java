package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {
    private ResourcesUtil rUtil = null;

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public static String woEdited = "2";

    /**
     * Builds the history data object for closing a workorder, recording the status change
     * and any change of closure code and closure comments.
     */
    public DataObject createClosureHistory(DataObject woDO, Long userID, String operation, Long ownerID, String desc,
            String closureCode, String closureComment) {
        try {
            logger.log(Level.FINE, "operation:" + operation + "  ownerID:" + ownerID);
            Boolean logHistory = true;
            Iterator it = woDO.getRows("WorkOrderStates");
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", row.get("WORKORDERID"));
                historyRow.set("OPERATIONOWNERID", userID);
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                historyRow.set("OPERATION", operation);
                historyRow.set("DESCRIPTION", desc == null ? null : desc);
                historyDO.addRow(historyRow);
                // STATUSID must have an original value; a null here throws and the whole method
                // returns null.
                Long statID = new Long(row.getOriginalValue("STATUSID").toString());
                Row closediffRow = new Row("WorkOrderHistoryDiff");
                // The diff is tied to its history row through HISTORYID, read from the unsaved
                // row, so the history row must be built first.
                closediffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                closediffRow.set("COLUMNNAME", "STATUSID");
                // ownerID is recorded as the new STATUSID value, so callers pass the target status
                // here.
                closediffRow.set("CURRENT_VALUE", ownerID.toString());
                closediffRow.set("PREV_VALUE", statID.toString());
                historyDO.addRow(closediffRow);
                boolean addClosurehis = true;
                Row historyclosRow = new Row("WorkOrderHistory");
                // An empty comment counts as no comment, so clearing the closure comment is never
                // recorded. The literal string "null" is treated the same way. These checks
                // overwrite the parameters, so later loop passes see the normalised values.
                if (closureComment != null && closureComment.equals("")) {
                    closureComment = null;
                } else if ("null".equals(closureComment)) {
                    closureComment = null;
                }
                if ("null".equals(closureCode)) {
                    closureCode = null;
                }
                // With neither code nor comment there is no UPDATE row. Both diff blocks below are
                // then skipped, so no diff can point at an unadded row.
                if (closureCode == null && closureComment == null) {
                    addClosurehis = false;
                }
                if (addClosurehis) {
                    historyclosRow.set("WORKORDERID", row.get("WORKORDERID"));
                    historyclosRow.set("OPERATIONOWNERID", userID);
                    historyclosRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                    historyclosRow.set("OPERATION", "UPDATE");
                    historyclosRow.set("DESCRIPTION", desc == null ? null : desc);
                    historyDO.addRow(historyclosRow);
                }
                // An empty code still counts as present at this point. The UPDATE row is added,
                // and the empty code is turned into null below. For example, previous "5" and new
                // "" record CURRENT_VALUE null and PREV_VALUE "5". Previous null and new "" record
                // no diff.
                if (closureCode != null) {
                    String prevCode = null;
                    boolean addhis = true;
                    if (row.getOriginalValue("CLOSURECODEID") != null) {
                        prevCode = row.getOriginalValue("CLOSURECODEID").toString();
                    }
                    if ("".equals(prevCode)) {
                        prevCode = null;
                    }
                    if ("".equals(closureCode)) {
                        closureCode = null;
                    }
                    if (prevCode == null && closureCode == null) {
                        addhis = false;
                    }
                    // A diff is written only when the value actually changed.
                    if (prevCode != null && closureCode != null && prevCode.equals(closureCode)) {
                        addhis = false;
                    }
                    if (addhis) {
                        Row closureCodeRow = new Row("WorkOrderHistoryDiff");
                        // Code and comment diffs share the single UPDATE history row.
                        closureCodeRow.set("HISTORYID", historyclosRow.get("HISTORYID"));
                        closureCodeRow.set("COLUMNNAME", "CLOSURECODEID");
                        closureCodeRow.set("CURRENT_VALUE", closureCode);
                        closureCodeRow.set("PREV_VALUE", prevCode);
                        historyDO.addRow(closureCodeRow);
                    }
                }
                if (closureComment != null) {
                    String prevComm = null;
                    boolean addhis = true;
                    if (row.getOriginalValue("CLOSURECOMMENTS") != null) {
                        prevComm = row.getOriginalValue("CLOSURECOMMENTS").toString();
                    }
                    if ("".equals(prevComm)) {
                        prevComm = null;
                    }
                    if (prevComm == null && closureComment == null) {
                        addhis = false;
                    }
                    if (prevComm != null && closureComment != null && prevComm.equals(closureComment)) {
                        addhis = false;
                    }
                    if (addhis) {
                        Row closureCommRow = new Row("WorkOrderHistoryDiff");
                        closureCommRow.set("HISTORYID", historyclosRow.get("HISTORYID"));
                        closureCommRow.set("COLUMNNAME", "CLOSURECOMMENTS");
                        closureCommRow.set("CURRENT_VALUE", closureComment);
                        closureCommRow.set("PREV_VALUE", prevComm);
                        historyDO.addRow(closureCommRow);
                    }
                }
            }
            if (logHistory) {
                logger.log(Level.FINE, "Closure Code History " + historyDO);
                return historyDO;
            }
            logger.log(Level.FINE, "not logging history. assigned to same user");
            return null;
        } catch (Exception ee) {
            logger.log(Level.SEVERE, " Exception while creating workorder history.", ee);
            return null;
        }
    }

    public boolean isConversationMigrationCompleted()
    throws Exception

	{
		return ConversationUtil.getInstance().isConversationMigrationCompleted();
	}

    public boolean updateApprovalDetails(HttpServletRequest request, String woID, String module)
			throws Exception {
		logger.log(Level.FINE, "Inside updateApprovalDetails...");
		// The approval is saved before anything else, and the result is returned whatever happens
		// with assignment.
		boolean isApproved = ApprovalUtil.getInstance().updateApprovalDetails(
				request, module);
		// The timer is restarted before the work order is reloaded, so the reloaded copy reflects
		// any unhold.
		startTimer(Long.parseLong(woID));
		DataObject woDO = getWorkOrderPersonality(new Long(woID));
		Row woRow = (Row) woDO.getRow("WorkOrder");
		Row wosRow = (Row) woDO.getFirstRow("WorkOrderStates");
		Long techId = null;
		Long newTechId = null;
		// Tech auto assign after approval
		Long templateId = (Long) woRow.get("TEMPLATEID");
		Long requesterId = (Long) woRow.get("REQUESTERID");
		boolean assignTechIfApproved = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, requesterId);
		logger.log(Level.FINE, "assignTechIfApproved::{0}", assignTechIfApproved);
		Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(new Long(woID));
		Long ApprovedStatus = ApprovalUtil.getApprStatusId("Approved");
		logger.log(Level.FINE, "finalStatus::{0}", finalStatus);
		// Auto assignment after approval needs all of these: the Request module, the option
		// enabled for this template and requester, and an overall status of Approved. It also
		// happens only when no technician is assigned yet.
		if("Request".equals(module) && assignTechIfApproved && finalStatus != null && (finalStatus.equals(ApprovedStatus))){
			techId = (Long) wosRow.get("OWNERID");
			if(techId == null){
				// Business rules are tried first. Tech Auto Assign runs only when the rules left
				// OWNERID empty.
				applyBusinessRule(woDO,woEdited);
				newTechId = (Long) wosRow.get("OWNERID");
				if(newTechId == null){
					boolean isTechAssignedByTAA = false;
					if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
						isTechAssignedByTAA = applyTechAutoAssign(woDO,"EDIT");
					}
					newTechId = (Long) woDO.getFirstValue("WorkOrderStates","OWNERID");
					if(newTechId != null && isTechAssignedByTAA){
						// A history entry is written only when Tech Auto Assign actually assigned
						// someone. The extra TECHAUTOASSIGN diff marks how the assignment
						// happened.
						DataObject historyDO =  getInstance().createHistory(woDO,(new Long(1)),"ASSIGN",newTechId,"Technician assigned after approval by Tech Auto Assign");
						Row historyRow = historyDO.getRow("WorkOrderHistory");
						Row woHistoryDiffRow =  new Row("WorkOrderHistoryDiff");
						woHistoryDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
						woHistoryDiffRow.set("COLUMNNAME","TECHAUTOASSIGN");
						woHistoryDiffRow.set("CURRENT_VALUE","YES");
						historyDO.addRow(woHistoryDiffRow);
						if (historyDO != null && historyDO.containsTable("WorkOrderHistory")) {
							rUtil.add(historyDO);
						} else {
							logger.log(Level.INFO,"ERROR: History data object is null or does not contains history table. No history addded");
						}
					}
				}
				// This update and the notifications run even when neither step assigned anyone, so
				// newTechId may still be null.
				update(woDO);
				notifyOnRequest(new Long(woID), newTechId, "Technician", woDO);
				notifyOnRequest(new Long(woID), (Long)woRow.get("REQUESTERID"), "RequestAssignReqrNotify", woDO);
			}
		}
		return isApproved;
	}

    /**
     * returns the SLA data object for a given SLA definition, giving the information about escalations.
     * @param slaId SLAID
     * @return DataObject with SLA DATA
     * @throws Exception
     */
    public com.adventnet.persistence.DataObject getSLADOForServiceTemplate(
            Long slaId)
    throws Exception {
        logger.log(Level.FINE, "inside getSLADO for slaID " + slaId);
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
        String[] joinCol11 = { "SLAID" };
        String[] joinCol12 = { "SLAID" };
        Join join1 = new Join("SLADefinition", "SLAEscalation",
                joinCol11, joinCol12,
                2);
        sqi.addJoin(join1);
        String[] joinCol41 = { "SLAID" };
        String[] joinCol42 = { "SLAID" };
        Join join4 = new Join("SLADefinition", "SLA_SelectQuery",
                joinCol41, joinCol42,
                2);
        sqi.addJoin(join4);

        String[] joinCol51 = { "ESCALATETOID" };
        String[] joinCol52 = { "ESCALATETOID" };
        Join join5 = new Join("SLAEscalation", "EscalateToMediator",
                joinCol51, joinCol52,
                2);
        sqi.addJoin(join5);

        String[] joinCol61 = { "ESCALATETOID" };
        String[] joinCol62 = { "ESCALATETOID" };
        Join join6 = new Join("EscalateToMediator", "EscalateToN",
                joinCol61, joinCol62,
                1);
        sqi.addJoin(join6);

        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        // Deleted SLA definitions are excluded, so a deleted slaId yields an empty data object.
        sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0));
        sqi.setCriteria(sqi.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, 0)));
        SortColumn sc = new SortColumn(Column.getColumn("SLADefinition",
                "ORDERID"), true);
        sqi.addSortColumn(sc); //order in which they were created.
        DataObject slaDO = DataAccessUtil.getInstance().get(sqi);
        logger.log(Level.FINE, "SLA data for slaId " + slaId + " : " + slaDO);
        return slaDO;
    }
	/**
     * returns the count of workorders for the given view with given userId ID signed in
     * @param viewName- view for which the workorders needs to be counted
     * @param userID- signed in User
     * @return count of requests
     * @throws Exception general
     */
    public Integer getCountForView(String viewName,Long userID) throws Exception {
    	return getCountForView(viewName,null,userID);
    }
    public Integer getCountForView(String viewName,String globalViewName,Long userID) throws Exception {

        // The view query is reused. Its select and sort columns are replaced by a single count of
        // wo.WORKORDERID, so it returns one row with one cell.
        SelectQuery sq = getInstance().getSelectQuery(globalViewName,viewName,userID,null);
        List selectColumns = sq.getSelectColumns();
        for(int i=0;i<selectColumns.size();i++){
            sq.removeSelectColumn((Column)selectColumns.get(i));
        }
        List srtCols = sq.getSortColumns();
        for (int i = 0; i < srtCols.size(); i++) {
			sq.removeSortColumn((SortColumn)srtCols.get(i));
		}
        sq.addSelectColumn(Column.getColumn("wo", "WORKORDERID").count());
        CVTableModelImpl cvt = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sq);
        // Cell (0,0) is the count from the single result row.
        Integer cnt = (Integer)cvt.getValueAt(0,0);
        return cnt;
    }
    
    /**
     * True only if a status with this internal name is both pending and stop-clock enabled.
     */
    private boolean isStopTimerStatusValid(String stopTimerStatus) throws Exception{
        //Validating if the status to set is a pending and stop clock enabled status
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.TRUE, 0);
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), stopTimerStatus, 0);
        statusCr = statusCr.and(stopClock);
        statusCr = statusCr.and(pending);
        Iterator it = stDO.getRows("StatusDefinition", statusCr);
        if(it.hasNext()){
            return true;
        }
        return false;
    }
    
    public void stopTimer(Long woID) throws Exception{
        String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();
        // The stop timer feature is turned off when the setting is the string "false". Any other
        // value, including null, lets it run.
        if("false".equals(stopTimerConfig)){
            return;
        }
        Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(woID);
        ApprovalUtil.getInstance();
        Long pendingApprovalId = ApprovalUtil.getApprStatusId("Pending Approval");
        // The clock is stopped only while the overall approval status is Pending Approval.
        if(finalStatus!= null && finalStatus.equals(pendingApprovalId) ){
            String stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimerStatus();
            // An invalid configured status is replaced with "Onhold" and saved back, so later
            // calls use the corrected value.
            if (!isStopTimerStatusValid(stopTimerStatus)) {
                stopTimerStatus = "Onhold";
                ServiceDeskUtil.getInstance().setStopTimerStatus(stopTimerStatus);
            }
            DataObject woDO = getInstance().getWorkOrderPersonality(woID, null);
            if(woDO.isEmpty()){
                return;
            }
            Row woStateRow = woDO.getRow("WorkOrderStates");
            Long currentStatusID = (Long)woStateRow.get("STATUSID");
            DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), currentStatusID, 0);
            statusCr = statusCr.and(pending);
            Iterator it = stDO.getRows("StatusDefinition",statusCr);
            // Only the current status has to be pending here. The target status is the one that
            // must also be stop-clock enabled.
            if(!it.hasNext()){//Do not stop timer for non-pending statuses
                return;
            }
            stopTimer(woDO, stopTimerStatus);
            return;
        }
    }
    
    /**
     * statusToBeSet must be the internal name of an existing status. The status id is read from
     * that row without a check.
     */
    public void stopTimer(DataObject woDO, String statusToBeSet) throws Exception{
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria statusNameCr = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), statusToBeSet, 0);
        Row statusRow = stDO.getRow("StatusDefinition", statusNameCr);
        Long statusIdToBeSet = (Long) statusRow.get("STATUSID");
        boolean result = getInstance().requestHoldOperation(woDO, "hold", null, statusIdToBeSet.toString());
        // The work order and the STOPTIMER history are written only when the hold operation
        // reports success. The history is owned by the System user.
        if(result){
            update(woDO);
            Long woID = (Long)woDO.getFirstRow("WorkOrder").get("WORKORDERID");
            Long systemId = ServiceDeskUtil.getInstance().getUserID("System", true);
            Long createdTime = new Long(System.currentTimeMillis());
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", woID);
            historyRow.set("OPERATIONOWNERID", systemId);
            historyRow.set("OPERATION", "STOPTIMER");
            historyRow.set("OPERATIONTIME", createdTime);
            historyRow.set("DESCRIPTION", "System, " + statusToBeSet);
            historyDO.addRow(historyRow);
            DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
            DataAccessUtil.getInstance().update(addedHistory);
        }
    }
    
    /**
     * Reverse of stopTimer(Long). It does nothing while the feature is off or approval is still
     * pending.
     */
    public void startTimer(Long woID) throws Exception{
        String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();
        if("false".equals(stopTimerConfig)){ 
            return;
        }
        Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(woID);
        ApprovalUtil.getInstance();
        Long pendingApprovalId = ApprovalUtil.getApprStatusId("Pending Approval");
        if(finalStatus!= null && finalStatus.equals(pendingApprovalId) ){
            return;
        }
        DataObject woDO = getInstance().getWorkOrderPersonality(woID, null);
        if(woDO.isEmpty()){
            return;
        }
        Row woStateRow = woDO.getRow("WorkOrderStates");
        Long currentStatusID = (Long)woStateRow.get("STATUSID");
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), currentStatusID, 0);
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.TRUE, 0);
        statusCr = statusCr.and(pending);
        statusCr = statusCr.and(stopClock);
        Iterator it = stDO.getRows("StatusDefinition",statusCr);
        // The clock is restarted only from a status that stopTimer could have set, meaning one
        // that is both pending and stop-clock enabled.
        if(!it.hasNext()){//Do not start timer for non-pending or non-stopclock enabled statuses
            return;
        }
        startTimer(woDO);
    }

    private void startRequestTimer(Long woID) throws Exception{
        ArrayList escapeList = new ArrayList();
        escapeList.add("WorkOrderToDescription");
        escapeList.add("WorkOrder_Fields");
        escapeList.add("WorkOrder_Threaded");
        escapeList.add("RequestResolution");
        escapeList.add("RequestResolver");
        escapeList.add("WorkOrder_Queue");
        escapeList.add("WORKORDER_CALLBACK");
        DataObject woDO = getInstance().getWorkOrderPersonality(woID, null);
        if(woDO.isEmpty()){
            return;
        }
        startTimer(woDO);
    }
    
    /**
     * Unholds the work order and always moves it to the "Open" status, whatever status it had
     * before the hold.
     */
    public void startTimer(DataObject woDO) throws Exception{
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria statusNameCr = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Open", 0);
        Row statusRow = stDO.getRow("StatusDefinition", statusNameCr);
        Long statusIdToBeSet = (Long) statusRow.get("STATUSID");
        boolean result = getInstance().requestHoldOperation(woDO, "unhold", null, statusIdToBeSet.toString());
        // As with stopTimer, the update and the STARTTIMER history depend on the unhold
        // succeeding.
        if(result){
            update(woDO);
            Long woID = (Long)woDO.getFirstRow("WorkOrder").get("WORKORDERID");
            Long systemId = ServiceDeskUtil.getInstance().getUserID("System", true);
            Long createdTime = new Long(System.currentTimeMillis());
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", woID);
            historyRow.set("OPERATIONOWNERID", systemId);
            historyRow.set("OPERATION", "STARTTIMER");
            historyRow.set("OPERATIONTIME", createdTime);
            historyRow.set("DESCRIPTION", "System, Open");
            historyDO.addRow(historyRow);
            DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
            DataAccessUtil.getInstance().update(addedHistory);
        }
    }
    
    /**
     * True when any WorkOrderStates row matches the EDITING_STATUS criteria, or when a non-default
     * "editor" entry exists in Form_Customizer. Any exception gives false.
     */
    public boolean showIMFiltersForRequesters() {
        try {
            Boolean wos = (Boolean) CacheUtil
                    .getFromCache("IM_WORKORDERSTATES");

            // The result is computed once and cached. It is stored with an empty table list, while
            // the Form_Customizer entry below is stored with its table name.
            if (wos == null) {
                Criteria wosC = new Criteria(Column.getColumn(
                        "WorkOrderStates", "EDITING_STATUS"), Integer.valueOf(0),
                        1);
                SelectQuery sq = new SelectQueryImpl(
                        Table.getTable("WorkOrderStates"));
                sq.addSelectColumn(Column.getColumn("WorkOrderStates",
                        "WORKORDERID"));
                sq.addSelectColumn(Column.getColumn("WorkOrderStates",
                        "EDITING_STATUS"));
                sq.setRange(new Range(1, 1));
                DataObject wosD = DataAccessUtil.getInstance().get(
                        "WorkOrderStates", wosC);
                if (wosD.isEmpty()) {
                    wos = Boolean.FALSE;
                } else {
                    wos = Boolean.TRUE;
                }

                ArrayList tables = new ArrayList();
                CacheUtil.addToCache("IM_WORKORDERSTATES", wos, tables);
            }

            // A true work order state result is enough, so the Form_Customizer lookup is skipped.
            if (wos)
                return true;

            DataObject dob = (DataObject) CacheUtil
                    .getFromCache("IM_FORM_CUSTOMIZER");
            if (dob == null) {
                Criteria formCust = new Criteria(Column.getColumn(
                        "Form_Customizer", "FIELD_NAME"), "editor",
                        0);
                formCust = formCust.and(new Criteria(Column.getColumn(
                        "Form_Customizer", "INDEX_REQ"), Integer.valueOf(-1),
                        1));
                dob = DataAccessUtil.getInstance().get("Form_Customizer",
                        formCust);
                
                ArrayList tables = new ArrayList();
                tables.add("Form_Customizer");

                CacheUtil.addToCache("IM_FORM_CUSTOMIZER", dob, tables);
            }
            // The cached data object is non-empty only if at least one matching editor row exists.
            if (dob.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
