/*
 * Guards and records the many-to-many link between problems and requests, reachable from either
 * side. Authorization combines the inherited check, the ModifyRequests role for any change to the
 * link, a refusal to link a trashed request from a problem, and a site restriction check on the
 * request. Along the way it stores problemID and requestID as transient values. The history step
 * reads them, sets the request's HASPROBLEM flag, adds a request history entry and writes a
 * problem history row whose diff names the request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.MtoNJSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAssociationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemRequestAssociationHandler extends MtoNRelationshipHandlerImpl {

    public ProblemRequestAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
        Long parentEntityId=apiRequest.navigationInfo.getParentId();
        EntityOperation operation=info.originalEntityOperation;
        Boolean isAuthorized=super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(!operation.equals(EntityOperation.GET))
        {
            // Reading relies on the inherited check alone, while any other operation also needs
            // the ModifyRequests role.
            isAuthorized &= ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests");
        }

        if(isAuthorized && !operation.equals(EntityOperation.GET))
        {
            if("problem".equals(parentEntity))
            {
                // From a problem, the request id comes from the request object in the submitted
                // link. A trashed request is refused outright, and that return bypasses the
                // skipAuthorization fallback at the end.
                Long childEntityId = eob.getEntityBeanObject("request").getId();
                apiRequest.setTransientValue("problemID", parentEntityId);
                apiRequest.setTransientValue("requestID", childEntityId);
                WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(childEntityId);
                if(woBean != null && woBean.getIsTrashed())
                {
                    return false;
                }
            }
            else
            {
                // From a request, only requestID is stored, taken from the parent id.
                apiRequest.setTransientValue("requestID", parentEntityId);
            }
            // This result replaces the earlier one. It reads requestID from the transient values,
            // which the branches above set for either parent.
            isAuthorized = ProblemAndChangeUtil.getInstance().checkSiteRestriction("WorkOrder", Long.valueOf(apiRequest.getTransientValue("requestID").toString()));
        }

        // skipAuthorization lets the request through even when the role or site check has failed.
        return isAuthorized || apiRequest.requestPolicy.skipAuthorization;
    }

    protected void appendAssociationHistory(APIRequest apiRequest,Boolean isAssociation)throws Exception{
         // Associating sets HASPROBLEM true and uses Associate_Problem and attach_incident.
         // Dissociating sets it false and uses Dissociate_Problem and detach_incident.
         if(isAssociation)
          {
              handleHistoryOperation(apiRequest, true, "Associate_Problem", "attach_incident");
          }
          else
          {
              handleHistoryOperation(apiRequest, false, "Dissociate_Problem", "detach_incident");
          }

    }

    @Override
    protected Criteria appendCriteriaForNavInfo(ListInfo input, NavigationInfo navInfo,Criteria orig) throws Exception
    {
        Criteria crit = super.appendCriteriaForNavInfo(input, navInfo,orig);
        if(navInfo.getParentEntity().getName().equals("problem"))
        {
            // Requests listed under a problem are limited to WorkOrder rows with ISPARENT true.
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL));
        }

        return crit;
    }

    public DataObject getRelationshipDO(APIRequest apiRequest) throws Exception
    {
        return MtoNJSONDOConverter.getRelationshipDO(apiRequest);
    }

    private void handleHistoryOperation(APIRequest apiRequest, boolean hasProblem, String workOrderHistoryOperationName, String probHistoryOperationName) throws Exception
    {
        // Both ids come from the transient values that isAuthorized stores for this request.
        Long problemID = (Long) apiRequest.getTransientValue("problemID");
        Long requestID = (Long) apiRequest.getTransientValue("requestID");

        DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName("request").getHandlerInstance();
        handler.getPartialData(requestID);
        // The request side is updated first: its HASPROBLEM flag is set to hasProblem, and an
        // entry is added to its own history.
        WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM", hasProblem, requestID.longValue());
        ProblemAssociationUtil.getInstance().addToWOHistory(workOrderHistoryOperationName, requestID, problemID);

        List<FieldDiff> historyDiffValues = new ArrayList<>();
        // The problem history row carries one diff, WORKORDERID with no old value and the request
        // id as new value, and PROBLEMID goes in the additional info.
        historyDiffValues.add(new FieldDiff("WORKORDERID", null, requestID));
        JSONObject additionalInfo = new JSONObject();
        additionalInfo.put("PROBLEMID", problemID);
        String historyTable = "ProblemHistory";
        String historyDiffTable = "ProblemHistoryDiff";
        ProblemAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues, probHistoryOperationName, additionalInfo, historyTable, historyDiffTable);
    }

}
