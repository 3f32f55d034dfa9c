/*
 * Checks channel add and update requests and fills in defaults on add, returning true at once when
 * authorization or basic validation is skipped. An add rejects requesters and blank names,
 * defaults type to "team", is_public to true, status to the "Running" id and permissions to the
 * default set, and allows "org" channels only for SD admins. An update requires a running channel
 * unless the operation is "restore", and rejects blank names, type changes and channel_users.
 * Criteria are accepted only on add and only for listed fields, after which the base validation
 * decides.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ChannelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelValidator extends DefaultEntityValidator
{
	public ChannelValidator(Entity entity) {
		super(entity);
	}
	
	/**
	 * Reassigned on every validate call.
	 */
	private ServiceDeskUtil sdUtil = null;
	
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception
	{
		if (req.requestPolicy.skipAuthorization || req.requestPolicy.skipBasicValidation){
			return true;
		}
		EntityOperation operation = req.operation;
		Long userId = req.userId;
		ChannelUtil channelUtil = ChannelUtil.getInstance();
		sdUtil = ServiceDeskUtil.getInstance();
		String userType = sdUtil.getUserType(userId);
		JSONObject inputdata = req.inputData.getInputJSON();
		Long channelId = null;
		String channelStatus = null;
		if(EntityOperation.ADD.equals(operation))
		{
			JSONObject inputDataObject = currentBean;
			if("Requester".equals(userType))
			{
				throw new SDPAPIException("api.channel.creation.denied", 4020);
			}
			else
			{
				// A missing name, or one made only of whitespace, gives 4012.
				if(!inputDataObject.has("name") || (currentBean.getString("name").trim().length() == 0) )
				{
					throw new SDPAPIException(4012, "name");
				}		
				if(!inputDataObject.has("type"))
				{
					currentBean.put("type", "team");
				}
				if(!inputDataObject.has("is_public"))
				{
					currentBean.put("is_public", true);
				}
				if(!inputDataObject.has("status"))
				{
					currentBean.put("status", channelUtil.getChannelStatusId("Running"));
				}
				if(!inputDataObject.has("permissions"))
				{
					currentBean.put("permissions", channelUtil.getDefaultChannelPermissionsEntity());
				}
				// Checked after the defaults are filled, so a channel with no type counts as
				// "team" and skips the admin check.
				if("org".equals(currentBean.getString("type")))
				{
					if(!HdServiceDeskUtil.getInstance().isSDAdmin()){
						throw new SDPAPIException("channel.create.sdadmin", 4002);
					}
				}
			}
		}
		if(operation.equals(EntityOperation.UPDATE))
		{
			channelId = req.entityId;
			channelStatus =	channelUtil.getChannelStatus(channelId);
			// Operations other than "restore" on a channel whose status is not "Running" give
			// 4002.
			if(!channelStatus.equals("Running") && !"restore".equals(req.convenienceOperationName))
			{
				throw new SDPAPIException("channel.operations.status.error", 4002);
			}
			if(inputdata!=null && inputdata.has("channel"))
			{
				if(inputdata.getJSONObject("channel").has("name") && req.inputData.getInputJSON().getJSONObject("channel").getString("name").trim().isEmpty())
				{
					throw new SDPAPIException("channel.name.error", 4002);
				}
				// The input type is compared with the stored type, and any difference gives 4002.
				if(inputdata.getJSONObject("channel").has("type") && req.inputData.getInputJSON().getJSONObject("channel").has("type")){
					String inputdataType = req.inputData.getInputJSON().getJSONObject("channel").getString("type");
					String currentbeanType = currentBean.getString("type");
					if(!inputdataType.equals(currentbeanType)){
						throw new SDPAPIException("channel.type.change.error", 4002);
					}
				}
				if(inputdata.getJSONObject("channel").has("channel_users"))
				{
					throw new SDPAPIException(4001);
				}
			}
		}
		// Presence is checked on the raw input, but the criteria read are those on the bean.
		if(inputdata!=null && inputdata.has("channel") && inputdata.getJSONObject("channel").has("criteria"))
		{
			if(!EntityOperation.ADD.equals(operation))
			{
				throw new SDPAPIException(4001, "criteria");
			}
			ArrayList<String> list = new ArrayList<String>();
			// Org channels accept criteria on jobtitle, department and site, and other channels
			// also accept support_group; any other criterion field gives 4001.
			if("org".equals(currentBean.getString("type")))
			{
				list = new ArrayList<>(Arrays.asList("jobtitle", "department", "site"));
			}
			else
			{
				list = new ArrayList<>(Arrays.asList("support_group", "jobtitle", "department", "site"));
			}
			JSONArray jArray = currentBean.getJSONArray("criteria");
			for(int index=0; index<jArray.length(); index++)
			{
				JSONObject jObj = jArray.getJSONObject(index);
				if(!list.contains(jObj.get("field")))
				{
					throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001, "criteria");
				}
			}
		}
		return super.validate(diff, currentBean, req);
	}
}
