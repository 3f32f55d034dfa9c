/*
 * Guards and records problem–change associations. Authorization needs the parent's approval and a
 * change view or modify role. Writes also need the user to be associated with the change, whose id
 * is kept in request transient values along with the problem id. The history step later reads
 * those ids and writes a matching entry into both problem and change history on attach and detach.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.MtoNJSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAssociationUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemChangeAssociationHandler extends MtoNRelationshipHandlerImpl
{

    public ProblemChangeAssociationHandler(ManyToManyRelationship relationship)
    {
        super(relationship);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
        Long parentEntityId = apiRequest.navigationInfo.getParentId();
        EntityOperation operation = info.originalEntityOperation;
        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // GET needs the ViewChanges role and every other operation needs ModifyChanges. Without
        // the role the result is false, unless the request policy skips authorization.
        isAuthorized &= ServiceDeskUtil.getInstance().isUserContainsRole(operation.equals(EntityOperation.GET) ? "ViewChanges" : "ModifyChanges");

        if(isAuthorized && !operation.equals(EntityOperation.GET))
        {
            if("problem".equals(parentEntity))
            {
                // Under a problem parent, the problem id comes from the navigation path and the
                // change id from the "change" object in the input. Both are saved for the history
                // step.
                Long childEntityId = eob.getEntityBeanObject("change").getId();
                apiRequest.setTransientValue("problemID",parentEntityId);
                apiRequest.setTransientValue("changeID",childEntityId);
            }
            // For writes this replaces the earlier result. changeID is read from transient values,
            // which this method sets only under a problem parent.
            isAuthorized = AccessTheChange.getInstance().isUserAssociatedToChange(  Long.valueOf(apiRequest.getTransientValue("changeID").toString()), apiRequest.userId, null);
        }
        // A request policy that skips authorization passes whatever the checks above decided.
        return isAuthorized || apiRequest.requestPolicy.skipAuthorization;
    }

    protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation) throws Exception
    {
        if(isAssociation)
        {
            handleHistoryOperation(apiRequest,true,"ATTACH","attach_change");
        }
        else
        {
            handleHistoryOperation(apiRequest,false,"DETACH","detach_change");
        }
    }

    public DataObject getRelationshipDO(APIRequest apiRequest) throws Exception
    {
        return MtoNJSONDOConverter.getRelationshipDO(apiRequest);
    }


    private void handleHistoryOperation(APIRequest apiRequest,boolean hasProblem,String changeHistoryOperationName,String probHistoryOperationName)throws Exception{
        // Both ids are the transient values stored during authorization, so isAuthorized must run
        // first on the same request.
        Long problemID = (Long)apiRequest.getTransientValue("problemID");
        Long changeID = (Long)apiRequest.getTransientValue("changeID");
        DefaultEntityHandler handler = (DefaultEntityHandler)Entity.getByName("change").getHandlerInstance();
        handler.getPartialData(changeID);
        List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
        historyDiffValues.add(new FieldDiff("CHANGEID",null,changeID));        //NO I18N
        JSONObject additionalInfo = new JSONObject();
        additionalInfo.put("PROBLEMID",problemID); //NO I18N
        String historyTable = "ProblemHistory", historyDiffTable = "ProblemHistoryDiff";
        // The problem's history gets a diff from null to the change id, with the problem id as
        // extra info. The list is then cleared and reused for the change's entry, which gets a
        // diff from null to the problem id, with the change id as extra info.
        ProblemAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues,probHistoryOperationName,additionalInfo,historyTable,historyDiffTable);

        historyDiffValues.clear();
        additionalInfo = new JSONObject();
        additionalInfo.put("CHANGEID",changeID); //NO I18N
        historyDiffValues.add(new FieldDiff("Problem",null,problemID));        //NO I18N
        historyTable = "ChangeHistory"; historyDiffTable = "ChangeHistoryDiff";
        ProblemAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues,changeHistoryOperationName,additionalInfo,historyTable,historyDiffTable);
    }
}
