/*
 * Adds an account check to change-approval validation. After the inherited checks pass, a newly
 * added approver must be eligible for the CAB of the account that owns the change. The approver ID
 * comes from the bean's approver object, and the change ID comes from the request's transient
 * value approval_module_id. One lazily built instance is handed out by getInstance.
 */
package com.calvodex.servicedesk.changes.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.common.MSPProblemAndChangeUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

public class MSPChangeApprovalValidator extends ChangeApprovalValidator {

    private static MSPChangeApprovalValidator mspChangeApprovalValidator = null;
    private MSPChangeApprovalValidator() {
    }
    public static MSPChangeApprovalValidator getInstance() {
        if (mspChangeApprovalValidator == null) {
            mspChangeApprovalValidator = new MSPChangeApprovalValidator();
        }
        return mspChangeApprovalValidator;
    }

    @Override
    public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        super.validateApproval(diff, currentBean, apiRequest);
        // Only additions get the account check; other operations rely on the parent validation
        // alone.
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            Long userId = currentBean.getJSONObject("approver").getLong("id");
            Long changeId = (Long) apiRequest.getTransientValue("approval_module_id");
            Long changeAccountID = AccountUtil.getInstance().getAccountForChange(changeId);
            // An ineligible approver is rejected with code 4001, naming the approver field.
            if (!MSPProblemAndChangeUtil.getInstance().isEligibleUserForAccountCAB(userId, changeAccountID)) {
					throw new SDPAPIException("common.calendar.invalidinputvalue", 4001,"approver");
			}
        }
    }
}
