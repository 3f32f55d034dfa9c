package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.handler.ReleaseCommonHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;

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
		return true;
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
