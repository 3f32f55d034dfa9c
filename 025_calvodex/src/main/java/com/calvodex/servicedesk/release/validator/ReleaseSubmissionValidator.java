/*
 * Checks release create and update requests in a fixed order: workflow stage and status when the
 * workflow drives stages, the site, CSI, support group and date fields, then technician roles and
 * permissions for assets and configuration items. Shared helper singletons are cached in static
 * fields by the constructor, so every check uses the same helpers.
 */
package com.calvodex.servicedesk.release.validator;

import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ReleaseSubmissionValidator extends ReleaseBaseValidator {

	private static final Logger LOGGER = Logger.getLogger(ReleaseSubmissionValidator.class.getName());
	private static ReleaseSubmissionValidator releSubmissionValidator = null;
	private static ReleaseAuthUtil releaseAuthUtil = null;
	private static ReleaseUtil releaseUtil = null;
	private static HdServiceDeskUtil hdutil = null;

	/**
	 * The constructor fills the static helper fields, and getInstance creates the one instance
	 * that later calls reuse.
	 */
	ReleaseSubmissionValidator() throws Exception {
		releaseAuthUtil = ReleaseAuthUtil.getInstance();
		releaseUtil = ReleaseUtil.getInstance();
		hdutil = HdServiceDeskUtil.getInstance();
	}

	public static ReleaseSubmissionValidator getInstance() throws Exception {
		if (releSubmissionValidator == null) {
			releSubmissionValidator = new ReleaseSubmissionValidator();
		}
		return releSubmissionValidator;
	}

	@Override
	public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {

		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		EntityOperation operation = apiRequest.operation;
		if (ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(currentBean)) {
			releaseUtil.validateStageInWorkFlow(currentBean);
			releaseUtil.validateStatusInWorkFlow(currentBean);
		}
		// The site check compares against the request's user id, while the role checks later in
		// validate use the current user context.
		validateNullSite(diff, currentBean, apiRequest.userId);
		CSIUtil.getInstance().validateCSI(diff, oldBean, currentBean, operation);
		QueueUtil.getInstance().validateSG(diff, currentBean, operation);
		validateDateFields(diff, currentBean);
		// filter tech if site or SG is updated and roles are not updated by users
		if (diff != null && (diff.containsKey("site") || diff.containsKey("group")) && !diff.containsKey("roles")) {
			this.releaseUtil.filterRoleTechsBySite(currentBean);
		}
		if(diff != null && diff.containsKey("assets") && !releaseAuthUtil.isAssetConfigurableForUser()){
			throw new SDPAPIException(4021, "assets");
		}
		String userType = ServiceDeskUtil.getInstance().getUserType();
		// CMDB access means a technician with the ViewCI role, or any user with the
		// SDChangeManager role.
		Boolean hasCMDBAccess = ("Technician".equalsIgnoreCase(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
		if(diff != null && diff.containsKey("configuration_items") && !hasCMDBAccess){
			throw new SDPAPIException(4021, "configuration_items");
		}
	}

	private void validateNullSite(Map<String, FieldDiff> diff, EntityBeanObject currentBean, Long userID) throws Exception {

		// The check applies only when the site is null, the caller is not the system user, the
		// current user is a technician, and either no diff was given or site is in it.
		if (currentBean.isNull("site") && !hdutil.getSystemUser().equals(userID) && hdutil.isTechnician()
				&& (diff == null || diff.containsKey("site"))) {

			// Even then it throws only for users under site restriction who lack the
			// ViewRequestsNotInAnySite role.
			if (HdServiceDeskUtil.getInstance().doesUserHaveSiteRestriction() && !hdutil.isUserContainsRole("ViewRequestsNotInAnySite", userID)) {
					throw new SDPAPIException(4001, "site");
			}
		}
	}

	private void validateDateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// With no diff, created_time and completed_time may not be supplied, which the tracked
		// JSON keys reveal.
		if (diff == null && currentBean.getTrackedJSONKeys().contains("created_time")) {
			throw new SDPAPIException(4001, "created_time");
		}

		if (diff == null && currentBean.getTrackedJSONKeys().contains("completed_time")) {
			throw new SDPAPIException(4001, "completed_time");
		}
		// Each call pairs the error key with the fields it compares: created_time is checked with
		// a null first field, completed_time against created_time, and scheduled_end_time against
		// scheduled_start_time.
		releaseUtil.validateGreaterEqualDate(null, "created_time", "api.validation.createdtime.currenttime", currentBean);
		releaseUtil.validateGreaterEqualDate("completed_time", "created_time", "api.validation.completedtime.createdtime", currentBean);
		releaseUtil.validateGreaterEqualDate("scheduled_end_time", "scheduled_start_time", "api.validation.scheduledstart.scheduledend", currentBean);
	}
}
