/*
 * Guards and records stage data on a release. isAuthorized lets through reads made through
 * navigation, metadata-style convenience calls, sub-requests and requests that skip authorization.
 * Any other request needs a resolved stage and edit rights on that stage of the parent release.
 * getDiff and getPartialFieldsForParentHistory trim what history receives by dropping fields
 * ending in updated_on or updated_by and any field whose value is null.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseStageDataHandler extends DefaultEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(ReleaseStageDataHandler.class.getName());

    public ReleaseStageDataHandler(Entity entity) throws Exception {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (!super.isAuthorized(authInfo, definedRoles, eob, apiRequest)) {
            return false;
        }

        EntityOperation oper = authInfo.originalEntityOperation;
        NavigationInfo navInfo = apiRequest.navigationInfo;

        // The stage checks run only when authorization is not skipped and this is not a
        // sub-request. The call must also be neither a GET with navigation info nor one of the
        // metainfo, _links or images convenience operations.
        if (!(apiRequest.requestPolicy.skipAuthorization || apiRequest.isSubRequest())&&
                !((EntityOperation.GET.equals(oper) && navInfo != null) || "metainfo".equals(apiRequest.convenienceOperationName) || "_links".equals(apiRequest.convenienceOperationName) || "images".equals(apiRequest.convenienceOperationName))) {
            // An add must name a stage. A missing key, a JSON null or an empty object such as
            // {"stage": {}} is rejected with SDPAPIException 4012.
            if (oper.equals(EntityOperation.ADD) && eob != null && (!eob.has("stage") || eob.has("stage") && (eob.opt("stage") == JSONObject.NULL || eob.optJSONObject("stage").length() == 0))) {
                throw new SDPAPIException(4012, "stage");
            }
            Long releaseId = authInfo.parentInfo.getEntityIdInPath("release");
            // The release bean comes from the parent info, then from the PARENT_RELEASE_JSON
            // transient value. It is loaded by the release id in the path only when both are
            // absent.
            EntityBeanObject releaseBean = authInfo.parentInfo.getParentBean() != null ? authInfo.parentInfo.getParentBean() : (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
            if (releaseBean == null) {
                releaseBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(releaseId);
            }
            // Updates check the stage stored on the old bean; other operations use the incoming
            // bean unless it is null, in which case the old bean is used.
            EntityBeanObject entityBeanToCheck = oper != EntityOperation.UPDATE && eob != null ? eob : authInfo.oldBean;
            EntityBeanObject stageBean = entityBeanToCheck != null ? entityBeanToCheck.getEntityBeanObject("stage") : null;
            if ((oper == EntityOperation.ADD && stageBean != null)) {
                // On add, the given stage is looked up by id or, when it has no id, by its unique
                // value. It is then replaced by the full stage details before the edit check.
                Long stageId = stageBean.has("id") ? stageBean.getId() : APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("release_stage"), stageBean);
                stageBean = ReleaseAdminUtil.getInstance().getStageDetails(stageId, true);
            }
            if (stageBean == null) {
                throw new SDPAPIException(4001, "stage");
            }
            return ReleaseAuthUtil.getInstance().canEditStage(releaseBean, stageBean, apiRequest.userId);
        }
        return true;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList();
        for (FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            if (fieldName.endsWith("updated_on") || fieldName.endsWith("updated_by")) {
                toRemove.add(diff);
            }
        }
        diffs.removeAll(toRemove);
        return diffs;
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject dataObj) throws Exception {
        EntityBeanObject partialFields = super.getPartialFieldsForParentHistory(dataObj);
        // The keys are copied into a new set so that null-valued fields can be removed from
        // partialFields while the loop runs.
        Set<String> fields = new HashSet<>(partialFields.keySet());
        for (String field : fields) {
            if (partialFields.isNull(field)) {
                partialFields.remove(field);
            }
        }
        return partialFields;

    }
}
