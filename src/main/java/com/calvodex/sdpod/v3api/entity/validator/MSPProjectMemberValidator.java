/*
 * Checks that a project member being added belongs to the project's account before the base member
 * validation runs. The project id comes from the request path, and its account is compared with
 * the MSP organization's account. For customer projects, users of the MSP organization are also
 * accepted as members. A member given by name or email is resolved to an id, and the id is written
 * back into the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.Map;

import org.json.JSONObject;

public class MSPProjectMemberValidator extends ProjectMemberValidator {

	public static final String EMAIL_ID = "email_id";
	
	public MSPProjectMemberValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		validateProjectMember(newBean);
		super.validateAndPreProcess(oldBean, newBean);
	}

	protected void validateProjectMember(EntityBeanObject newBean) throws Exception {
		Long memberUserID = null;
		APIRequest apiRequest = APIContext.getAPIRequest();
		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
		Long projectID = entityIDMap.get("project");
		// Looks up the project's account from a map keyed by project id, built for a
		// single-element array.
		Long accountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[] { projectID }).get(projectID);
		Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
		boolean isMSPAccountProject = mspAccountID.equals(accountID);
		if (newBean.isUserGivenField("user")) {
			JSONObject userJSON = newBean.optJSONObject("user");
			if (!(userJSON == null || JSONObject.NULL.equals(userJSON))) {
				// An id, when present, takes precedence, and the name and email are then ignored.
				if (userJSON.has("id")) {
					memberUserID = userJSON.getLong("id");
					// Members may belong to the project's account or, for customer projects, to the MSP organization
					if (!MSPProjectUtil.getInstance().validateRequesterAndAccount(memberUserID, accountID) && (isMSPAccountProject || !MSPProjectUtil.getInstance().validateRequesterAndAccount(memberUserID, mspAccountID))) {
						throw new SDPAPIException("sdp.api.v3.validation.requester.account.invalid", 4001, "user");
					}
				}
				else if (userJSON.has("name") || userJSON.has(EMAIL_ID)) {
					String userName = userJSON.has("name") ? userJSON.optString("name") : null;
					String userMail = userJSON.has(EMAIL_ID) ? userJSON.optString(EMAIL_ID) : null;
					// The first lookup is scoped to the project's account and uses both name and
					// email.
					memberUserID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, userName, null, accountID, userMail);
					// Falls back to the MSP organization for customer projects, but by name only,
					// so a member given only by email is not found there.
					if(memberUserID == null && !isMSPAccountProject && userName != null){
						memberUserID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, userName, null, mspAccountID);
					}
					userJSON.put("id", memberUserID);
					newBean.put("user", userJSON);
				}
				// A null id here means the name or email matched no user, or the user object had
				// neither an id nor a name or email.
				if (memberUserID == null) {
					throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "user");
				}
			}
		}
	}
}
