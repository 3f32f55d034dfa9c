/*
 * Controls access to notes under a parent record and filters note listings. Client requests must
 * first pass the default check, with GET as the parent operation. They then face role rules:
 * requesters may not update or delete, and may fetch a single note only if it is marked for
 * requesters; technicians need one role for their own notes and another for notes by others.
 * Listings for non-technicians are limited to public notes. The edit and add paths leave
 * DataObjects on the request as the transient values "updatedDO" and "addedDO".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestNotesHandler extends DefaultEntityHandler {
    public RequestNotesHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Requests that are not from the client skip every check below and are authorized.
        if (apiRequest.requestPolicy.fromClient) {
            EntityOperation oper = apiRequest.operation;
            // The parent is checked for GET whatever the requested operation is, so read access to
            // the parent is enough to pass that part of the default check.
            info.parentOpertionToCheck = EntityOperation.GET;
            Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
            if (isAuthorized) {
                //Requesters can view only public notes
                //Requesters can't update and delete notes
                try {
                    Boolean isRequester = !(ServiceDeskUtil.getInstance().isTechnician());
                    EntityBeanObject notesBean = eob;
                    // For updates the stored bean is used when present, so ownership is judged by
                    // the saved note's creator, not the incoming payload.
                    if (oper == EntityOperation.UPDATE && info.oldBean != null) {
                        notesBean = info.oldBean;
                    }
                    if (oper == EntityOperation.UPDATE || oper == EntityOperation.DELETE) {
                        if (isRequester) {
                            return false;
                        }
                        // If created_by is missing, opt gives null and optLong throws, which the
                        // catch below turns into a denial; if created_by has no id, optLong gives
                        // 0.
                        Long notesOwner = ((JSONObject) notesBean.opt("created_by")).optLong("id");
                        Boolean isOwnNotes = notesOwner.equals(ServiceDeskUtil.getInstance().getUserId());
                        // A technician editing their own note needs EditDeleteOwnNotes, and one
                        // editing someone else's note needs DeletingOthersNotes; otherwise control
                        // falls through and the default result is returned.
                        if (isOwnNotes && !(ServiceDeskUtil.getInstance().isUserContainsRole("EditDeleteOwnNotes"))) {
                            return false;
                        }
                        if (!isOwnNotes && !(ServiceDeskUtil.getInstance().isUserContainsRole("DeletingOthersNotes"))) {
                            return false;
                        }
                    } else if (oper.equals(EntityOperation.GET) && apiRequest.inputData.getEntityId() != null && isRequester && !notesBean.optBoolean("show_to_requester")) {
                        return false;
                    }
                } catch (Exception e) {
                    // Any exception during the role checks denies access.
                    return false;
                }
            }
            return isAuthorized;
        }
        return true;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        // The clone is taken after the parent has applied the edit.
        apiRequest.setTransientValue("updatedDO", dobj.clone());
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Only the add operation stores the child DataObject, on the current request from
        // APIContext, before history is passed to the parent.
        if("add".equals(operation)) {
            APIContext.getAPIRequest().setTransientValue("addedDO", childDO);
        }
        super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria c = super.getFilterCriteria(sq, input, navigationInfo);
        try{
            // Technicians get the inherited filter unchanged.
            if (ServiceDeskUtil.getInstance().isTechnician()) {
                return c;
            }
            // ISPUBLIC must be true, ANDed with any inherited criteria; if the technician check
            // throws, the error is logged and the inherited criteria are returned without this
            // filter.
            Criteria filterCriteria = new Criteria(Column.getColumn("Notes", "ISPUBLIC"), true, QueryConstants.EQUAL);
            if (c != null) {
                filterCriteria = filterCriteria.and(c);
            }
            return filterCriteria;
        } catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return c;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }
}
