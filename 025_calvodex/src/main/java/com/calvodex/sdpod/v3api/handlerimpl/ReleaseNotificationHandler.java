/*
 * Serves the API for notifications attached to a release, adapting the generic notification
 * handler at a few points. Authorization is checked against GET permission on the parent release
 * instead of the operation itself. Notification types are rewritten by the release utility, and
 * the system API user bypasses the allowed-values criteria for the sender. Parent history records
 * carry the notification type. Inside a post-save workflow, inline images may be copied only from
 * a fixed set of release-related parent entities.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReleaseNotificationHandler extends NotificationHandler{
	
	private static Logger logger = Logger.getLogger(ReleaseNotificationHandler.class.getName());

	public ReleaseNotificationHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest request) throws Exception{
		// Tells the base check to require GET permission on the parent, so anyone who may read the
		// release passes the parent-level check for its notifications.
		info.parentOpertionToCheck = EntityOperation.GET; //check GET permission on the parent
		return super.isAuthorized(info, definedRoles, eob, request);
	}
	
	/**
	 * Hands the bean to the release utility; the fixed true flag is passed on unchanged for every
	 * notification.
	 */
	protected void replaceNotificationTypes(NotificationBean notifyBean) {
		ReleaseAPIUtil.getInstance().replaceNotificationTypes(notifyBean, true);
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		// When the system user is calling the API, the sender field gets no extra allowed-values
		// criteria; for every other field or caller the base criteria apply.
		if("sender".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isSystemUserInAPI())
		{
			return null;
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}
	
	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
		EntityBeanObject eob = super.getPartialFieldsForParentHistory(newdo);
		// Reads NOTIFICATIONTYPE from the first ReleaseNotification row of the saved data, so the
		// parent release's history can show which kind of notification changed.
		String type = (String) newdo.getFirstValue("ReleaseNotification", "NOTIFICATIONTYPE");
		eob.put("type", type);
		return eob;
	}
	
	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		WorkFlowTransientObject woTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		logger.log(Level.INFO, "Inside canCopyInlineMedia method");
        // The whitelist applies only when a workflow running after the database write triggered
        // this call; otherwise the base rules decide.
        if( woTransObj != null && woTransObj.getInvokedFromPostDBWorkFlow())
        {
        	ArrayList<String> allowedEntitiesForInlineMedia = new ArrayList<String>(Arrays.asList(
        												"release",
														"release_descriptive_field",
														"release_stage_data",
														"notification_template"
														));
            // Lookup uses the parent entity's name as it stands, so only these four exact,
            // case-sensitive names allow the copy.
            if (!allowedEntitiesForInlineMedia.contains(mediaNavigationInfo.getParentEntity().getName())) {
                return false;
            }
            return true;
        }
        return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
    }
}
