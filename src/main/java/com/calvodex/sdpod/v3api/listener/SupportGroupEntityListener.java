/*
 * Keeps data linked to a support group in step with changes to it. Before an add, each of the
 * three notify fields in the input gets its escalation name, or a new escalation sub-request if
 * the field is absent. After an update, the old and new technician lists are compared to sync
 * group chat members, and the OLA entries and template-to-group mappings are renamed. After a hard
 * delete, the group's chat, OLA entries and template mappings are removed. A delete typed
 * MARKED_AS_DELETED leaves all of these in place.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;

import java.util.Hashtable;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityListener implements EntityListener
{
	/**
	 * Each request field name pairs with the NOTIFY_* escalation name below it, and beforeDBEvent
	 * passes them as pairs.
	 */
	public static final String REQUEST_ADD_NOTIFY = "request_add_notify";
	public static final String REQUEST_EDIT_NOTIFY = "request_edit_notify";
	public static final String REQUEST_UNPICK_NOTIFY = "request_unpick_notify";
	public static final String NOTIFY_REQ_ADD_IN_QUEUE = "NOTIFY_REQ_ADD_IN_QUEUE";
	public static final String NOTIFY_REQ_EDIT_IN_QUEUE = "NOTIFY_REQ_EDIT_IN_QUEUE";
	public static final String NOTIFY_UNPICK_REQ_IN_QUEUE = "NOTIFY_UNPICK_REQ_IN_QUEUE";
	private static Logger logger = Logger.getLogger(SupportGroupEntityListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		logger.info("afterDBEvent of Support Group started");
		EntityOperation operation = event.request.operation;
		String queueName = null;
		Long queueID = null;
		Long siteID = null;
		// With no new bean, the id and name come from the old read-only bean and siteID stays
		// null, so deleteFromOLA receives a null site.
		if(event.new_beanobj == null) {
			queueID = event.old_ro_beanobj.getLong("id");
			queueName = event.old_ro_beanobj.getString("name");
		}
		else {
			queueName = event.new_beanobj.getString("name");
			queueID = event.new_beanobj.getLong("id");
			siteID = null;
			// optJSONObject returns null when "site" is absent or not an object, so a group
			// without a site keeps siteID null instead of throwing.
			if (event.new_beanobj.optJSONObject("site") != null) {
				siteID = event.new_beanobj.getJSONObject("site").getLong("id");
			}
		}
		if (operation == EntityOperation.UPDATE)
		{
			// The UPDATE path reads old_ro_beanobj without a null check, so an update event must
			// carry the old bean with "name" and "technicians".
			String oldQueueName = event.old_ro_beanobj.getString("name");
			// Both tables map technician id to name, so a duplicate id in one list keeps only its
			// last name.
			Hashtable oldUsersTable = new Hashtable();
			Hashtable newUsersTable = new Hashtable();
			JSONArray oldTechs= event.old_ro_beanobj.getJSONArray("technicians");
			// Fall back to the old technicians when the update carries no technician list
			JSONArray newTechs = event.new_beanobj != null ? event.new_beanobj.optJSONArray("technicians") : null;
			if (newTechs == null) {
				// Both tables then hold the same entries.
				newTechs = oldTechs;
			}

			int oldTechsSize=oldTechs.length();
			for(int i=0;i<oldTechsSize;i++)
			{
				oldUsersTable.put(oldTechs.getJSONObject(i).get("id"), oldTechs.getJSONObject(i).get("name"));
			}
			int newTechsSize=newTechs.length();
			for(int i=0;i<newTechsSize;i++)
			{
				newUsersTable.put(newTechs.getJSONObject(i).get("id"), newTechs.getJSONObject(i).get("name"));
			}
			
			// The chat update receives the queue id, the acting user's id and both id-to-name
			// tables.
			ChatUtil.getInstance().updateUsersForGroupChat(queueID, MDHUsers.getInstance().getUserId(), oldUsersTable, newUsersTable);
			// Both renames run on every update, even when the name has not changed; for example
			// "L1" to "L2" passes old "L1" and new "L2", in opposite argument orders to the two
			// utilities.
			SLAUtil.getInstance().renameOLAName(oldQueueName, queueName, siteID);
			TemplateToGroupUtil.getInstance().renameTemplateToGroupMapping(queueName, oldQueueName);
		}
		else if (operation == EntityOperation.DELETE && !event.getType().toString().equals("MARKED_AS_DELETED")) {
			ChatUtil.getInstance().deleteChatEntity(queueID, "support_group_chat", MDHUsers.getInstance().getUserId());
			SLAUtil.getInstance().deleteFromOLA(queueName, siteID);
			WOTemplateUtil.getInstance().deleteFromTemplateGroupMapping(queueName);
		}
		logger.info("afterDBEvent of Support Group ended");
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		EventType eventType = event.getType();
		// Only adds are handled before the write; updates and deletes pass through unchanged.
		if (eventType == EventType.ADD)
		{
			APIRequest apiRequest = event.request;
			// eobj is the input bean that will be written, so changes made to it here go into the
			// add.
			JSONObject eobj = apiRequest.inputData.getCurrentBeanObject();
			handleAddQueueEscalation(apiRequest, eobj, REQUEST_ADD_NOTIFY, NOTIFY_REQ_ADD_IN_QUEUE);
			handleAddQueueEscalation(apiRequest, eobj, REQUEST_EDIT_NOTIFY, NOTIFY_REQ_EDIT_IN_QUEUE);
			handleAddQueueEscalation(apiRequest, eobj, REQUEST_UNPICK_NOTIFY, NOTIFY_UNPICK_REQ_IN_QUEUE);
		}
	}

	/**
	 * When the input lacks the field, a group_escalation input holding only the name is attached
	 * as an ADD sub-request on that field. For example, an input without request_add_notify gets a
	 * sub-request {"name":"NOTIFY_REQ_ADD_IN_QUEUE"}. When the field is present, its name is
	 * overwritten. A present value that is not a JSON object makes getJSONObject throw.
	 */
	private void handleAddQueueEscalation(APIRequest apiRequest, JSONObject eobj, String request_x_notify, String inputFieldName) throws Exception
	{
		if (!eobj.has(request_x_notify)) {
			JSONObject queueEscalationInput = new JSONObject();
			queueEscalationInput.put("name", inputFieldName);
			InputData notifyInputData = new InputData(queueEscalationInput, Entity.getByName("group_escalation"), null);
			apiRequest.addSubRequest(EntityFields.getFieldByName(apiRequest.entity, request_x_notify), notifyInputData, false).operation = EntityOperation.ADD;
		} else {
			eobj.getJSONObject(request_x_notify).put("name", inputFieldName);
		}
	}

}
