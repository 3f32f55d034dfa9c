/*
 * Guards adding a checklist to a template. Before the base validation runs, it counts the
 * checklists already associated with the parent template and checks the tuple limit against that
 * count plus one.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;

import java.util.ArrayList;

public class ChecklistTemplateAssociationValidator extends DefaultEntityValidator {

    public ChecklistTemplateAssociationValidator(Entity e) {
        super(e);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            Long parentId = apiRequest.navigationInfo.getParentId();
            Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
            ArrayList<Long> ids = ChecklistUtil.getAssociatedChecklistIdsFromTemplateDetails(parentId, false);
            // The +1 counts the association being added, so a template already at its limit is
            // rejected.
            ChecklistUtil.checkTupleLimitForChecklist(parentEntity,ids.size()+1);
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

}
