/*
 * Runs the base announcement transform, then rewrites each user group's name with its account name
 * as a prefix. For example, account "North" and group "Ops" give "North » Ops". The groups are
 * collected into a new array that replaces user_groups.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONArray;

public class MSPAnnouncementTransformer extends AnnouncementTransformer {
	public MSPAnnouncementTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,
			ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if (entityJSON.has("user_groups")) {
			JSONArray ug_array = entityJSON.getJSONArray("user_groups");
			JSONArray new_ug_Array = new JSONArray();
			int len = ug_array.length();
			for (int i = 0; i < len; i++) {
				EntityBeanObject ug_json = (EntityBeanObject) ug_array
						.getJSONObject(i);
				// optLong gives 0 when the group has no account, and that 0 is what the
				// account-name lookup receives.
				Long accountId = ug_json.optLong("account");
				String accountName = AccountUtil.getInstance().getAccountName(
						accountId);
				String ug_name = ug_json.optString("name");
				ug_name = accountName + " " + '\u00bb' + " "
						+ ug_name;
				ug_json.put("name", ug_name);
				new_ug_Array.put(ug_json);
			}
			entityJSON.put("user_groups", new_ug_Array);
		}
	}
}
