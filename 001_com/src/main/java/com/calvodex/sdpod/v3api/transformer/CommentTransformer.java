/*
 * Shapes comment records for API responses. When the listed entity is "comment", list setup saves
 * the listed record ids on the request as the transient value "idsList". Each record then gets the
 * parent transformation. Unless the request is a delete, it gets either the supplied replies or a
 * computed reply count, loses "is_public" when that config is off, and, on request paths
 * containing "replies", gets a content URL on its creator's profile picture.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.comment.CommentUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentTransformer extends DefaultEntityTransformer
{
	public CommentTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception
	{
		// Only the "comment" entity saves ids; they are the keys of resultObj.
		if("comment".equals(apiRequest.entity.getName()))
		{
			apiRequest.setTransientValue("idsList", resultObj.keySet().toArray());
		}
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) throws Exception
	{
		// The parent transformation runs first, so the later steps read and edit fields it has
		// already produced, such as created_by.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo,navigationInfo);
		APIRequest apiReq = APIContext.getAPIRequest();
		
		// nothing more to transform for delete requests
		if(apiReq != null && apiReq.operation.equals(EntityOperation.DELETE)){
			return;
		}
		
		// Computed before the branches because it drives both the public-only reply count and the
		// removal of is_public.
		boolean isPublic = CommentUtil.getInstance().isConfigSupported("is_public",apiReq);
		if(additionalInfo != null)
		{
			// When additionalInfo is present, replies come only from it and reply_count is never
			// computed; an empty replies array is not added.
			JSONArray replies=additionalInfo.get("replies") != null ? (JSONArray) additionalInfo.get("replies") : null;
			if(replies != null && replies.length() > 0)
			{
				entityJSON.put("replies", replies);
			}
		}
		else if(apiReq != null && apiReq.getTransientValue("parentCommentBean") == null && CommentUtil.getInstance().isConfigSupported("replies",apiReq))  //reply_count is not set if fetched through replies entity
		{
			// The count covers only public replies when is_public is supported and the user cannot
			// comment privately.
			boolean isPublicComment = isPublic && !CommentUtil.getInstance().canUserCommentPrivate(apiReq);
			entityJSON.put("reply_count",CommentUtil.getInstance().getReplyCount(entityJSON.getId(),isPublicComment));
		}
		if(!isPublic)
		{
			entityJSON.remove("is_public");
		}
		if(apiReq != null && apiReq.reqPath != null && apiReq.reqPath.contains("replies"))
		{
			// Keeps the path up to the first "comments"; for example
			// "/requests/5/comments/9/replies" becomes "/requests/5/comments/", giving
			// "/api/v3/requests/5/comments/<comment id>/created_by/<user id>/images/<picture id>".
			String reqPath = apiReq.reqPath.split("comments")[0] + "comments/";
			JSONObject createdBy = entityJSON.getJSONObject("created_by");
			if(createdBy.get("profile_pic") instanceof JSONObject)
			{
				JSONObject profilePic = createdBy.getJSONObject("profile_pic");
				if(profilePic.has("id"))
				{
					createdBy.getJSONObject("profile_pic").put("content-url", "/api/v3"+reqPath+entityJSON.getId()+"/"+"created_by"+"/"+createdBy.getLong("id")+"/images/"+profilePic.getLong("id"));
				}
			}
		}
	}
}
