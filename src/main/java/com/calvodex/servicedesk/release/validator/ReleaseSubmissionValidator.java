/*
 * Checks a release create or edit request before it is saved, using one shared instance whose
 * constructor stores the auth, release and helpdesk helpers in static fields. validate runs the
 * null-site check, the CSI and support-group checks, and the date checks in that order; any of
 * them can reject the request by throwing SDPAPIException. It then re-filters role technicians
 * when site or group changed without roles, and rejects asset changes for users who may not
 * configure assets. A null diff takes the checks that only apply when no diff exists, while a
 * non-null diff is treated as an edit.
 */
package com.calvodex.servicedesk.release.validator;

import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ReleaseSubmissionValidator extends ReleaseBaseValidator {
    private static Logger logger = Logger.getLogger(ReleaseSubmissionValidator.class.getName());
    /**
     * Shared instance, built on the first getInstance call and returned unchanged afterwards.
     */
    private static ReleaseSubmissionValidator releSubmissionValidator = null;
    private static ReleaseAuthUtil releaseAuthUtil = null;
    private static ReleaseUtil releaseUtil = null;
    private static HdServiceDeskUtil hdutil = null;
    /**
     * Fills the static helper fields that validate and the private checks read, so those methods
     * rely on this constructor having run through getInstance first.
     */
    ReleaseSubmissionValidator() throws Exception {
        releaseAuthUtil = ReleaseAuthUtil.getInstance();
        releaseUtil = ReleaseUtil.getInstance();
        hdutil = HdServiceDeskUtil.getInstance();
    }
    public static ReleaseSubmissionValidator getInstance() throws Exception {
        if(releSubmissionValidator == null) {
            releSubmissionValidator = new ReleaseSubmissionValidator();
        }
        return releSubmissionValidator;
    }

    @Override
    public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
        EntityOperation operation=apiRequest.operation;
        // Checks run in this order and the first one to throw stops the rest, so a site error is
        // reported before any CSI, support-group or date error.
        validateNullSite(diff, currentBean, apiRequest.userId);
        CSIUtil.getInstance().validateCSI(diff, oldBean, currentBean, operation);
        QueueUtil.getInstance().validateSG(diff, currentBean, operation);
        validateDateFields(diff, currentBean);
        // Role technicians are re-filtered only when site or group changed and the caller sent no
        // roles, so roles given explicitly in the same request are left as sent.
        if(diff != null && (diff.containsKey("site") || diff.containsKey("group")) && !diff.containsKey("roles")) {//site validation
            	releaseUtil.filterRoleTechsBySite(currentBean);
        }
        // Asset changes are refused with error 4021 for users without asset configuration rights;
        // a null diff never reaches this check.
        if (diff != null && (diff.containsKey("assets")) && !releaseAuthUtil.isAssetConfigurableForUser()) {
            throw new SDPAPIException(4021, "assets");
        }
    }

    /**
     * Throws 4001 for a missing site only when the user is a technician other than the system
     * user, has a site restriction and lacks the ViewRequestsNotInAnySite role. On an edit whose
     * diff does not touch site, an already-null site is accepted.
     */
    private void validateNullSite(Map<String, FieldDiff> diff, EntityBeanObject currentBean, Long userID) throws Exception {
        if (currentBean.isNull("site") && !hdutil.getSystemUser().equals(userID) && hdutil.isTechnician()) {
            if(diff != null && !diff.containsKey("site")){//for edit api
                return;
            }
            if(HdServiceDeskUtil.getInstance().doesUserHaveSiteRestriction()&&!hdutil.isUserContainsRole("ViewRequestsNotInAnySite",userID)){
           		throw new SDPAPIException(4001, "site");
            }
        }
    }

    private void validateDateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception{
        // With a null diff, created_time and completed_time may not be supplied at all; sending
        // either one throws 4001 for that field.
        if(diff == null && currentBean.getTrackedJSONKeys().contains("created_time")){
            throw new SDPAPIException(4001, "created_time");
        }
        if(diff == null && currentBean.getTrackedJSONKeys().contains("completed_time")){
            throw new SDPAPIException(4001, "completed_time");
        }
        // Each call passes the later field first and the earlier field second with its message
        // key; the first call has no later field, and its key ties created_time to the current
        // time.
        releaseUtil.validateGreaterEqualDate(null, "created_time", "api.validation.createdtime.currenttime", currentBean);
        releaseUtil.validateGreaterEqualDate("completed_time", "created_time", "api.validation.completedtime.createdtime", currentBean);
        releaseUtil.validateGreaterEqualDate("scheduled_end_time", "scheduled_start_time", "api.validation.scheduledstart.scheduledend", currentBean);
    }
}
