/*
 * Limits workflow action handling to chat: after the parent's scope is applied, queries are
 * filtered to the chat module's id on WFAction.MODULEID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

public class ChatActionHandler extends WFActionHandler {

	public ChatActionHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		try {
			// 0 = equal comparator
			Criteria crit = new Criteria(new Column("WFAction","MODULEID"),SDModuleUtil.getEntityID("chat"),QueryConstants.EQUAL);
			query.setCriteria(crit);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * This handler never asks to skip field diff validation on update.
	 */
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
		return false;
	}
}
