/*
 * Adjusts comment JSON after the default entity transformation. During list rendering, for the
 * "comment" entity, it keeps the listed comment ids on the request as the transient value
 * "commentsList". For each entity it attaches replies passed in additionalInfo, or else adds a
 * reply count. On clarification request paths it also adds a content URL to the creator's profile
 * picture.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.comment.CommentUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentTransformer extends DefaultEntityTransformer{

	public CommentTransformer(Entity entity) {
		super(entity);
	}

	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
		//For comment cases
		if("comment".equals(apiRequest.entity.getName())) {
			// The map keys are the listed comment ids, so the stored value is an Object[] of Long
			// ids in the map's key order.
			apiRequest.setTransientValue("commentsList", resultObj.keySet().toArray());
		}
	}

	public void transformEntityJSON( EntityBeanObject entityJSON, ListInfo listInfo , Map additionalInfo , NavigationInfo navigationInfo) throws Exception {

		super.transformEntityJSON(entityJSON, listInfo, additionalInfo,navigationInfo);

		if (additionalInfo != null) {
			JSONArray replies = additionalInfo.get("replies") != null? (JSONArray) additionalInfo.get("replies") : null;
			// Replies are attached only when the array is non-empty, so an empty array leaves no
			// "replies" key.
			if(replies != null && replies.length()>0 ) {
				entityJSON.put("replies",replies);
			}
		} else if (APIContext.getAPIRequest().reqPath != null && !APIContext.getAPIRequest().reqPath.contains("replies")) {
			// Reached only when additionalInfo is null and the path does not mention replies. Each
			// entity costs one reply-count lookup.
			entityJSON.put("reply_count",CommentUtil.getInstance().getReplyCount(entityJSON.getId()));
		}
		// The URL is added only when the request path contains "clarification". "created_by" must
		// be present, since getJSONObject throws when the key is missing.
		if (APIContext.getAPIRequest().reqPath != null && (APIContext.getAPIRequest().reqPath.contains("clarification") || APIContext.getAPIRequest().reqPath.contains("approval_clarification"))) {
			JSONObject created_by = entityJSON.getJSONObject("created_by");
			if (created_by.has("profile_pic") && !JSONObject.NULL.equals(created_by.get("profile_pic"))) {
				JSONObject profile_pic =  created_by.getJSONObject("profile_pic");
				if(profile_pic.has("id")) {
					// Example: comment 5, creator 7 and picture 9 give
					// "/api/v3/approval_clarifications/5/created_by/7/images/9".
					String content_url = "/api/v3/approval_clarifications/"+entityJSON.getId()+"/"+"created_by"+"/"+created_by.getLong("id")+"/"+"images"+"/"+profile_pic.getLong("id");
					created_by.getJSONObject("profile_pic").put("content-url", content_url);
				}
			}
		}
	}
}
