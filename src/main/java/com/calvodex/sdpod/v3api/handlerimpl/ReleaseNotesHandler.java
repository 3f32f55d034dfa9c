/*
 * Specialises note handling for notes attached to a release. It adds release checks to
 * authorization, defaults list sorting to the last update time, and shapes what goes into the
 * parent release's history. isAuthorized resolves the parent release bean and stores it on the
 * parent info, where later steps in the same request can find it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReleaseNotesHandler extends NotesHandler {

    private static Logger logger = Logger.getLogger(ReleaseNotesHandler.class.getName());

    public ReleaseNotesHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
            return false;
        }
        EntityOperation oper = info.originalEntityOperation;
        // The parent release is taken from the navigation info or, failing that, from the
        // PARENT_RELEASE_JSON transient value on the request. It is written back only when the
        // navigation info had none.
        EntityBeanObject releaseObj = info.parentInfo.getParentBean() != null ? info.parentInfo.getParentBean() : (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
        if (null == info.parentInfo.getParentBean()) {
            info.parentInfo.setParentBean(releaseObj);
        }
        // Any write to a trashed release is refused, while reads go on to the checks below.
        if (!EntityOperation.GET.equals(oper) && ReleaseUtil.getInstance().isTrashed(releaseObj)) {
            return false;
        }
        // Only the user recorded in added_by may update or delete an existing note. added_by is
        // read from the old bean when there is one, and otherwise from the incoming bean.
        if (eob != null && (oper.equals(EntityOperation.UPDATE) || oper.equals(EntityOperation.DELETE))) {
            Long noteUserId = info.oldBean != null ? ((EntityBeanObject) info.oldBean.opt("added_by")).getId() : eob.getEntityBeanObject("added_by").getId();
            return noteUserId.equals(apiRequest.userId);
        } else if (!EntityOperation.GET.equals(oper)) {
            // Other writes, such as adds, check the note's stage. Without a stage, the user only
            // needs view rights on the release; with a stage, they need edit rights on it. When
            // there is no bean to check, the request is allowed.
            EntityBeanObject entityBeanToCheck = oper != EntityOperation.UPDATE ? eob : info.oldBean;
            if (null != entityBeanToCheck) {
                return null == entityBeanToCheck.optJSONObject("stage") ? ReleaseAuthUtil.getInstance().canView(releaseObj, apiRequest.userId) : ReleaseAuthUtil.getInstance().canEditRelease(releaseObj, apiRequest.userId);
            }
        }
        return true;
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        if (input.getSortField() == null) {
            // Notes are listed by last_updated_time unless the request names a sort field.
            input.setSortField("last_updated_time");
        }
        super.handleSortField(input, query);
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO) throws Exception {
        EntityBeanObject ebo = super.getPartialFieldsForParentHistory(newDO);
        String desc = (String) newDO.getFirstValue("ReleaseNotes", "NOTESTEXT");
        APIRequest req = APIContext.getAPIRequest();
        // The description submitted in the current request takes priority over the stored
        // NOTESTEXT. If that input has no description, the stored NOTESTEXT is kept.
        if (req != null && req.inputData != null && req.inputData.getCurrentBeanObject() != null) {
            desc = req.inputData.getCurrentBeanObject().optString("description", desc);
        }
        // The stage id is added only when the stored note has one; the description is set in every
        // case.
        Long stageId = (Long) newDO.getFirstRow("ReleaseNotes").get("STAGEID");
        if (stageId != null) {
            ebo.put("stage", stageId);
        }
        ebo.put("description", desc);
        return ebo;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        // Diffs that only touch last_updated_by or last_updated_time are dropped. They are
        // gathered first and removed afterwards, because removing items inside the for-each loop
        // can throw ConcurrentModificationException.
        List<FieldDiff> toRemove = new ArrayList();
        for (FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            if (fieldName.endsWith("last_updated_by") || fieldName.endsWith("last_updated_time")) {
                toRemove.add(diff);
            }
        }
        diffs.removeAll(toRemove);
        return diffs;
    }

}
