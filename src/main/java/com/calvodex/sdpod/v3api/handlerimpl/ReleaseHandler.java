package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.ReleaseListener;
import com.calvodex.servicedesk.release.handler.ReleaseCommonHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The release entity's handler: before an add or an edit it sets what the release's validator and
 * listeners read (the properties of the release's template, RELEASE_TEMPLATE_PROPERTIES, and the
 * stages the call touches, USER_GIVEN_STAGES), and hands the release's own operations
 * (_get_permissions, _get_properties, _notification_templates, _conversations) to
 * ReleaseCommonHandler.
 */
public class ReleaseHandler extends DefaultEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseHandler.class.getName());

	private static final JSONArray OWN_OPERATIONS = new JSONArray(Arrays.asList("get_permissions", "get_properties", "notification_templates", "conversations"));

	public ReleaseHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest))
		{
			return false;
		}
		EntityOperation operation = apiRequest.operation;
		if ("release".equals(apiRequest.entity.getName()) && eob != null && (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE))
		{
			EntityBeanObject oldBean = info.oldBean;
			JSONObject template = eob.optJSONObject("template");
			if (template == null && oldBean != null)
			{
				template = oldBean.optJSONObject("template");
			}
			if (template == null || !template.has("id"))
			{
				// The template is mandatory: the validator refuses the release without it.
				return true;
			}
			apiRequest.setTransientValue("RELEASE_TEMPLATE_PROPERTIES", ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(template.optLong("id")));
			// A new release is in its submission stage; an edit touches the stages it is in.
			ArrayList<String> userGivenStages = new ArrayList<String>(Arrays.asList(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName()));
			apiRequest.setTransientValue("USER_GIVEN_STAGES", operation == EntityOperation.ADD ? userGivenStages : new ArrayList<String>(Arrays.asList(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName())));
		}
		else if ("release_to_release_role".equals(apiRequest.entity.getName()) && (operation == EntityOperation.ADD || operation == EntityOperation.DELETE))
		{
			// A role given to a user of the release (or taken back) is checked and told as the release's own common stage.
			EntityBeanObject release = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
			apiRequest.setTransientValue("RELEASE_TEMPLATE_PROPERTIES", ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(release.getJSONObject("template").optLong("id")));
			apiRequest.setTransientValue("USER_GIVEN_STAGES", new ArrayList<String>(Arrays.asList(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName())));
		}
		return true;
	}

	/**
	 * The release's (and its roles') rows, as ReleaseListener sees them before they are written: the
	 * prominent users of the roles given go into ReleaseDetails.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		ReleaseListener.beforeDBEvent(apiRequest, dobj);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		super.updateDOForEdit(apiRequest, dobj);
		// The stored roles stand in the edited bean too: only roles the edit gives set the prominent users.
		if (apiRequest.inputData.getCurrentBeanObject().getTrackedJSONKeys().contains("roles"))
		{
			ReleaseListener.beforeDBEvent(apiRequest, dobj);
		}
	}

	/**
	 * A role taken back from a user of the release: ReleaseListener clears the prominent user it held in
	 * ReleaseDetails, written before the role's row goes.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
	{
		if ("release_to_release_role".equals(apiRequest.entity.getName()))
		{
			ReleaseListener.beforeDBEvent(apiRequest, entityDO);
			DataAccess.update(entityDO);
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		if (apiRequest.convenienceOperationName != null && OWN_OPERATIONS.toList().contains(apiRequest.convenienceOperationName))
		{
			return ReleaseCommonHandler.getInstance().handleconvenienceOperation(apiRequest, apiRequest.convenienceOperationName);
		}
		return super.handleOperation(apiRequest);
	}
}
