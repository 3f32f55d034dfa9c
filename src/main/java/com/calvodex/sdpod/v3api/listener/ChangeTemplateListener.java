/*
 * Keeps at most one other template marked default and cleans up rule data when a change template
 * is deleted. Before a delete, removing the default template is refused with CANNOT_DELETE; before
 * an update that touches is_default, a flag is set. After an add, or a flagged update that leaves
 * the template default, the first other default template is switched off; after a delete, CHANGE
 * rule data mapped to that template is removed. The oldBean and isUpdatedToDefault fields carry
 * state from beforeDBEvent to afterDBEvent on the same instance.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Iterator;
import java.util.logging.Logger;

public class ChangeTemplateListener implements EntityListener {

	private static Logger logger = Logger.getLogger(ChangeTemplateListener.class.getName());
	EntityBeanObject oldBean = new EntityBeanObject();
	Boolean isUpdatedToDefault = false;

	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (EventType.DELETE.equals(event.getType())) {
			oldBean = event.old_ro_beanobj;
			if (Boolean.TRUE.equals(oldBean.optBoolean("is_default"))) {
				throw new SDPAPIException(APICodes.CodeEnum.CANNOT_DELETE.getCode(), "is_default");
			}
		} else if (EventType.UPDATE.equals(event.getType()) && event.differingValues.containsKey("is_default")) {
			isUpdatedToDefault = true;
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityBeanObject newBean = event.new_beanobj;
		// getBoolean requires is_default to be true, so changing it to false never touches other
		// templates.
		if (newBean != null && newBean.getBoolean("is_default") && newBean.opt("id") != null && (isUpdatedToDefault || "ADD".equals(event.getType().toString()))) {
			disableExistingDefaultTemplate(newBean.getString("id"));
		}
		if (event.getType().equals(EventType.DELETE)) {
			// oldBean was stored in beforeDBEvent, which read the deleted template's id before the
			// row was removed.
			deleteRuleDataForChangeTemplate(oldBean.getLong("id"));
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	private void disableExistingDefaultTemplate(String tempID) throws Exception {
		Criteria defCri = new Criteria(new Column("ChangeTemplate", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
		DataObject defDO = ResourcesUtil.getInstance().get("ChangeTemplate", defCri);
		Iterator defaultRowIterator = defDO.getRows("ChangeTemplate");
		Row defaultRow = null;
		while (defaultRowIterator.hasNext()) {
			defaultRow = (Row) defaultRowIterator.next();
			// Only the first default row with a different id is switched off and saved, and then
			// the loop stops.
			if (!defaultRow.get("TEMPLATEID").toString().equals(tempID)) {
				defaultRow.set("ISDEFAULT", false);
				defDO.updateRow(defaultRow);
				DataAccessUtil.getInstance().update(defDO);
				break;
			}
		}
	}
	
	private void deleteRuleDataForChangeTemplate(Long templateId) throws Exception {
		String module = "CHANGE";
		Criteria ruleData = new Criteria(Column.getColumn("RuleData", "MODULE"), module, QueryConstants.EQUAL);
		// Rule data is matched on both the CHANGE module and a template mapping to this id.
		ruleData.and(new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().delete(ruleData);
	}
}
