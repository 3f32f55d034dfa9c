/*
 * Builds the database query behind the approval list views for one request, whose ID comes from
 * the woID request parameter. The view name selects a stage number from 1 to 5. A stage view lists
 * only that stage's approvals. Any other view lists approvals from stages before the request's
 * current stage, plus approvals at any stage that have already been decided. Each approval row is
 * joined to its stage, to its request mapping and, where one exists, to the approver's user
 * record. The selected column aliases are the names that the approval list transformers read back
 * for each row.
 */
package com.calvodex.servicedesk.helpdesk.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to construct the select query for the list view
 */
public class ApprovalListController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(ApprovalListController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.FINE," in fetchAndCacheSelectQuery ");
		// The view name alone decides the filter. For example, "ApprovalListForStageTwo" gives
		// stageId 2. Any name outside the five listed leaves stageId null, which selects the
		// current-stage branch below.
		String viewName = viewCtx.toString();
		Long stageId = null;
		if(viewName.equals("ApprovalListForStageOne")){
			stageId = 1L;
		}else if(viewName.equals("ApprovalListForStageTwo")){
			stageId = 2L;
		}else if(viewName.equals("ApprovalListForStageThree")){
			stageId = 3L;
		}else if(viewName.equals("ApprovalListForStageFour")){
			stageId = 4L;
		}else if(viewName.equals("ApprovalListForStageFive")){
			stageId = 5L;
		}
		
        // woID is read as a string. It is compared directly against WORKORDERID, and the non-stage
        // branch parses it as a Long, so a missing or non-numeric value makes that parse throw.
        String woId = (String) viewCtx.getRequest().getParameter("woID");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        String[] stageLeft = {"APPROVAL_STAGEID"};
        String[] stageRight= {"APPROVAL_STAGEID"};
        // The inner joins drop any approval that lacks a matching ApprovalStage or
        // ApprovalStageMapping row.
        Join join = new Join("ApprovalDetails","ApprovalStage", stageLeft,stageRight,Join.INNER_JOIN);
        sqImpl.addJoin(join);
        String[] mappingLeft = {"APPROVAL_STAGEID"};
        String[] mappingRight= {"APPROVAL_STAGEID"};
        Join join1 = new Join("ApprovalDetails","ApprovalStageMapping", mappingLeft,mappingRight,Join.INNER_JOIN);
        sqImpl.addJoin(join1);
        
        String[] approverLeft = {"APPROVERID"};
        String[] userRight= {"USER_ID"};
        // A left join keeps approvals whose APPROVERID has no AaaUser row; for those rows USER_ID
        // and FIRST_NAME come back null.
        Join join2 = new Join("ApprovalDetails","AaaUser", approverLeft,userRight,Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        
        
        Criteria woCr = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"),woId, QueryConstants.EQUAL);
        Criteria notDeletedCr = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"),Boolean.FALSE, QueryConstants.EQUAL);

		// For a stage view the filter is: same request, ISDELETED false, and STAGEID equal to the
		// view's stage.
		if(stageId != null){
	        Criteria stageCr = new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"),stageId, QueryConstants.EQUAL);
	        woCr = woCr.and(notDeletedCr.and(stageCr));
		}else{
			// Without a stage view: earlier stages plus any approval that has already been decided
			Long currStageId =  ApprovalUtil.getInstance().getCurrentStage(new Long(woId));
	        // With a current stage of 3, this keeps rows at stages 1 and 2. Because of the OR with
	        // the decided criterion, it also keeps rows at stage 3 or later whose status is
	        // neither Pending Approval nor To Be Sent.
	        Criteria stageCr = new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"),currStageId, QueryConstants.LESS_THAN);
	        Long[] notDecided = {ApprovalUtil.getInstance().getApprStatusId("Pending Approval"), ApprovalUtil.getInstance().getApprStatusId("To Be Sent")};
	        Criteria decided = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),notDecided, QueryConstants.NOT_IN);
	        stageCr = stageCr.or(decided);
	        
	        // The request and not-deleted conditions apply to both halves of the OR, because the
	        // OR is nested inside the AND.
	        woCr = woCr.and(notDeletedCr.and(stageCr));
		}

        sqImpl.setCriteria(woCr);
        
        // Each alias matches its column name, and ApprovalListTransformer looks up APPROVALID,
        // APPROVAL_KEY, WORKORDERID, EMAIL, FIRST_NAME, STATUSID, APPROVERID and STAGEID by these
        // exact names.
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID", "APPROVALID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID", "APPROVAL_STAGEID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL", "EMAIL"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID", "APPROVERID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalStage", "SENT_DATE", "SENT_DATE"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "STATUSID", "STATUSID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "ACTION_DATE", "ACTION_DATE"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "COMMENTS", "COMMENTS"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "STAGEID", "STAGEID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY", "APPROVAL_KEY"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID", "WORKORDERID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "FIRST_NAME"));

        sqImpl.setRange(new Range(1, 0));
        logger.log(Level.FINE,"select query for services is: " + sqImpl);
        return sqImpl;
    }
    
    /**
     * The title is the product name for every approval view, whatever the ViewContext.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

}
