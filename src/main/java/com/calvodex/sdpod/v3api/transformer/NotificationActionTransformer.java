/*
 * Fills in a workflow notification's output before it is returned. It converts the content to
 * plain text when HTML is disabled, then adds a notify_to object listing recipients. For change,
 * request and release modules, notify_to comes from an internal template API call. For other
 * modules it is built from one query joining EscalateToMediator to every recipient table the
 * module supports, with rows grouped per recipient type.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.NotificationActionHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowNotificationUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActionTransformer extends EntityTransformer {

	/**
	 * Resolved once per instance. The built recipient object is stored under this field rather
	 * than under a plain key.
	 */
	private Field notifyToField = EntityFields.getFieldByName(Entity.getByName("wfnotification"), "notify_to");
	
	public NotificationActionTransformer(Entity entity) {
		super(entity);
		
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		
		Entity entity = null;
		// With no navigation info, or when navigating under a workflow, the entity comes from the
		// bean's own entity or relation name. Otherwise the parent entity is used, and only
		// wfnotification is handled.
		if(navInfo == null || (navInfo.getParentEntity() != null &&  navInfo.getParentEntity().getName().equals("workflow"))) {
			entity = Entity.getByName(entityJSON.getEntityOrRelationName());
		}
		else {
			entity = navInfo.getParentEntity();
		}
		
		if(entity != null && "wfnotification".equals(entity.getName())) {
			// When HTML is disabled for notifications, the content is replaced by its extracted
			// text.
			if(!Boolean.valueOf(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification())) {
				String contentString = entityJSON.optString("content");
				entityJSON.put("content", ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(contentString));
			}
			
			String module = entityJSON.optString("module").toLowerCase();
			
			// For change, request and release, recipients come from a GET on
			// user_notification_template with this notification's id. notify_to is copied only on
			// success, and the method returns either way, skipping the escalation query.
			if ("change".equals(module) || "request".equals(module) || "release".equals(module)) {
				APIResult apiResult = WorkflowSDPODAPIUtil.getAPIResultFormJSON(entityJSON.getId(), EntityOperation.GET, "user_notification_template", null, "/user_notification_template");
				if(apiResult.er.getFinalStatus() == MessageType.SUCCESS) {
					JSONObject notificationDetails = apiResult.getResultJSON(EntityOperation.GET).getJSONObject("user_notification_template");
					entityJSON.put("notify_to", notificationDetails.optJSONObject("notify_to"));
				}
				
				return;
			}
			
			Long escalateToId = entityJSON.optLong("escalate_to_id");
			WorkflowNotificationUtil.getInstance();
			if(escalateToId != null && module != null) {
				// Left joins from EscalateToMediator to each supported recipient table on that
				// table's referring column, so a table with no match does not remove rows found in
				// the others. Each recipient type may also add its own extra joins or columns.
				SelectQuery sql = new SelectQueryImpl(Table.getTable("EscalateToMediator"));
				sql.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
				
				List<NotificationActionHandler.NotifyTo> notifyList = NotificationActionHandler.NotifyTo.getSupportedTypes(module);
				for(NotificationActionHandler.NotifyTo notifyTo : notifyList) {
					String escalateRefCol = SDPMetaDataUtil.getReferringColumnName("EscalateToMediator", notifyTo.table());
					Join join= new Join("EscalateToMediator",notifyTo.table(),new String[]{"ESCALATETOID"},new String[]{escalateRefCol},Join.LEFT_JOIN);
		        	sql.addJoin(join);
		        	sql.addSelectColumn(Column.getColumn(notifyTo.table(), "*"));
		        	notifyTo.addPreRowsForGet(sql);
				}
				
				
				// Restricts the query to this notification's escalate-to id.
				Criteria crit = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
				sql.setCriteria(crit);
				
				Persistence persistence = ResourcesUtil.getInstance().getPersistenceLite();
				DataObject dobj = persistence.get(sql);
				// Builds one array per recipient type that has rows, keyed by that type's JSON
				// key. Types without rows get no key, and when the query finds nothing, notify_to
				// is left as it was.
				if(!dobj.isEmpty()) {
					Iterator<NotificationActionHandler.NotifyTo> it = notifyList.iterator();
					JSONObject obj = new JSONObject();
					while(it.hasNext()) {
						NotificationActionHandler.NotifyTo notifyTo = it.next();
						Iterator<Row> rows = dobj.getRows(notifyTo.table());
						if(rows!= null && rows.hasNext()) {
							JSONArray values = new JSONArray();
							obj.put(notifyTo.JsonKey(), values);
							while(rows.hasNext()) {
								Row row = rows.next();
								Object value = row.get(notifyTo.column());
								// Rows with a null id column are skipped. name is added only when
								// the type resolves a display name, so {"id":"5"} alone is a valid
								// entry.
								if(value != null) {
									JSONObject jobj = new JSONObject();
									jobj.put("id", String.valueOf(value));
									String displayName;
									if((displayName = notifyTo.getDisplayNameColumn(dobj, row)) != null) {
										jobj.put("name", displayName);
									}
									values.put(jobj);
								}
							}
						}
					}
					entityJSON.put(this.notifyToField, obj);
				}
				
			}
		}
	}
}
