package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.Map;

/**
 * The transformer of a module's notifications: the module's types shown by their API names
 * (replaceNotificationTypes) and the recipients added from the module's recipients table
 * (appendRecipientDetails).
 */
public class NotificationTransformer extends DefaultEntityTransformer {

	public NotificationTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		if (entityJson instanceof NotificationBean) {
			replaceNotificationTypes((NotificationBean) entityJson);
			appendRecipientDetails(entityJson);
		}
	}

	/**
	 * Shows the module's internal notification types by their API names; by default an
	 * *_INCOMING type as "incoming" and an *_OUTGOING one as "outgoing".
	 */
	protected void replaceNotificationTypes(NotificationBean notifyBean) {
		String type = notifyBean.getNotificationType();
		if (type != null && type.toUpperCase().endsWith("_INCOMING")) {
			notifyBean.setNotificationType("incoming");
		} else if (type != null && type.toUpperCase().endsWith("_OUTGOING")) {
			notifyBean.setNotificationType("outgoing");
		}
	}

	/**
	 * Adds the notification's to and cc from its module's recipients table (<Table>_Recipients
	 * of the entity's main table).
	 */
	protected void appendRecipientDetails(EntityBeanObject entityJson) throws Exception {
		Field identifier = entity.getIdentifierField();
		if (identifier == null || identifier.getTableName() == null || !(entityJson instanceof NotificationBean)) {
			return;
		}
		String table = identifier.getTableName();
		NotificationV3APIUtil.getInstance().appendRecipientDetails(table, table + "_Recipients", (NotificationBean) entityJson);
	}
}
