/*
 * Builds the query behind the approval list views for one request. fetchAndCacheSelectQuery maps
 * the view name to a stage number and reads the request's "woID" parameter. It joins approval
 * details to their stage, the stage-to-work-order mapping, the approver's user row and the
 * request's state. A stage view selects the non-deleted approvals of that stage; any other view
 * selects non-deleted approvals from earlier stages plus those already decided. The selected
 * aliases, such as APPROVAL_KEY and Request_Status, are the row values that
 * ApprovalListTransformer reads.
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

public class ApprovalListController extends SDTableRetrieverAction {
    private static Logger logger = Logger.getLogger(ApprovalListController.class.getName());
    public ApprovalListController() {
    }

    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
	logger.log(Level.FINE," in fetchAndCacheSelectQuery ");
        String viewName = viewCtx.toString();
        Long stageId = null;
        // Unlike the transformers' startsWith, indexOf matches the stage name anywhere in the view
        // name; "ApprovalListForStageTwo" gives 2. A name matching none leaves stageId null and
        // selects the combined view below.
        if (viewName.indexOf("ApprovalListForStageOne") >= 0) {
            stageId = new Long(1);
        }
        else if (viewName.indexOf("ApprovalListForStageTwo") >= 0) {
            stageId = new Long(2);
        }
        else if (viewName.indexOf("ApprovalListForStageThree") >= 0) {
            stageId = new Long(3);
        }
        else if (viewName.indexOf("ApprovalListForStageFour") >= 0) {
            stageId = new Long(4);
        }
        else if (viewName.indexOf("ApprovalListForStageFive") >= 0) {
            stageId = new Long(5);
        }
        // The same woID string filters the stage mapping and, in the combined view, is parsed as a
        // Long to look up the current stage.
        String woId = viewCtx.getRequest().getParameter("woID");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        String[] j1 = {"APPROVAL_STAGEID"};
        String[] j2 = {"APPROVAL_STAGEID"};
        // The inner joins drop approvals that lack a stage or mapping row. The later left joins
        // keep approvals with no AaaUser row and requests with no WorkOrderStates row, leaving
        // those columns null.
        Join join = new Join("ApprovalDetails", "ApprovalStage", j1, j2, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        String[] j3 = {"APPROVAL_STAGEID"};
        String[] j4 = {"APPROVAL_STAGEID"};
        Join join1 = new Join("ApprovalDetails", "ApprovalStageMapping", j3, j4, Join.INNER_JOIN);
        sqImpl.addJoin(join1);
        String[] j5 = {"APPROVERID"};
        String[] j6 = {"USER_ID"};
        Join join2 = new Join("ApprovalDetails", "AaaUser", j5, j6, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        
        String[] j7 = {"WORKORDERID"};
        String[] j8 = {"WORKORDERID"};
        Join join3 = new Join("ApprovalStageMapping", "WorkOrderStates", j7, j8, Join.LEFT_JOIN);//For Request status
        sqImpl.addJoin(join3);
        Criteria woCr = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), woId, QueryConstants.EQUAL);
        Criteria notDeletedCr = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), new Boolean(false), QueryConstants.EQUAL);
        if (stageId != null) {
            Criteria stageCr = new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), stageId, QueryConstants.EQUAL);
            woCr = woCr.and(notDeletedCr.and(stageCr));
        } else {
            // With a current stage of 3, this keeps rows from stages 1 and 2, plus rows from any
            // stage whose status is neither Pending Approval nor To Be Sent. Every row is still
            // limited to this work order and to ISDELETED false.
            Long currStageId = ApprovalUtil.getInstance().getCurrentStage(new Long(woId));
            Criteria stageCr = new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), currStageId, QueryConstants.LESS_THAN);
            Long[] notDecided = new Long[2];
            notDecided[0] = ApprovalUtil.getInstance().getApprStatusId("Pending Approval");
            notDecided[1] = ApprovalUtil.getInstance().getApprStatusId("To Be Sent");
            Criteria decided = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), notDecided, QueryConstants.NOT_IN);
            stageCr = stageCr.or(decided);
            woCr = woCr.and(notDeletedCr.and(stageCr));
        }
        sqImpl.setCriteria(woCr);
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID", "APPROVALID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID", "APPROVAL_STAGEID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL", "EMAIL"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID", "APPROVERID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "ORG_ROLEID", "ORG_ROLEID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalStage", "SENT_DATE", "SENT_DATE"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "STATUSID", "STATUSID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "ACTION_DATE", "ACTION_DATE"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "COMMENTS", "COMMENTS"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "STAGEID", "STAGEID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY", "APPROVAL_KEY"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "OBO_APPROVERID", "OBO_APPROVERID"));
        sqImpl.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID", "WORKORDERID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "FIRST_NAME"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID", "WORKORDERID"));
        // The request's status is aliased as Request_Status so it stays apart from the approval's
        // own STATUSID. The transformer uses it to hide deletion on cancelled requests.
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates","STATUSID", "Request_Status"));
        sqImpl.setRange(new Range(1, -1));
        logger.log(Level.FINE,"select query for services is: " + sqImpl);
        return sqImpl;
        }
    /**
     * The page title is the product name for every approval list view, whatever the stage.
     */
    public String getTitle(ViewContext vc){
	return SDDataManager.getInstance().getProductName();
    }
    }
