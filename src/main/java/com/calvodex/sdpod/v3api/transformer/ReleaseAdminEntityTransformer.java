/*
 * Adds extras to release admin entities after the base transform. Release roles get an xpath
 * locating their user on a release. Release statuses drop the users field from their notification
 * template when notify_to is set.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Class ReleaseAdminEntityTransformer.
 */
public class ReleaseAdminEntityTransformer extends EntityTransformer {

	/**
	 * Instantiates a new release admin entity transformer.
	 *
	 * @param entity
	 *            the entity
	 */
	public ReleaseAdminEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		if ("release_role".equals(entity.getName())) {
			// Roles with a null or missing internal_name get no xpath.
			if (!entityJSON.isNull("internal_name")) {
				String roleName = entityJSON.getString("internal_name");
				// Built-in roles map to a direct path, so release_manager gives
				// release.release_manager. Any other role uses a filter on roles by id, so id 42
				// gives release.roles[?(@.role.id==42)].user.
				if (Arrays.asList("release_manager", "release_engineer", "release_requester").contains(roleName)) {
					entityJSON.put("xpath", "release." + roleName);
				} else {
					long roleId = entityJSON.getLong("id");
					entityJSON.put("xpath", "release.roles[?(@.role.id==" + roleId + ")].user");
				}
			}
		}
		if ("release_status".equals(entity.getName())) {
			EntityBeanObject notificationJSON = (EntityBeanObject) entityJSON.optJSONObject("notification_template");
			if(notificationJSON!=null){
				Entity notificationTemplate = Entity.getByName("user_notification_template");
				// users is removed through the user_notification_template field definition, and
				// only when notify_to is non-null.
				JSONObject notify_to = (JSONObject) notificationJSON.opt("notify_to");
				if(notify_to !=null){
					notificationJSON.remove(EntityFields.getFieldByName(notificationTemplate, "users"));
				}
			}
		}
	}

	

}
