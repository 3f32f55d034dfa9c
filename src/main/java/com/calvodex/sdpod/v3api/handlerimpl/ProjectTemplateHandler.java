/*
 * Chooses the audit-history name for changes to a project template's child records, based on the
 * entity that the current navigation refers to.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;

public class ProjectTemplateHandler extends AdminAuditHistoryHandler {
	public ProjectTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		if (navigationInfo != null) {
			Entity refEntity = navigationInfo.getRefField().getRefEntity();
			String refEntityName = refEntity.getName();
			// The first diff that matches the referenced entity decides the name: a milestone's
			// new title, a task-template descendant's new name, or a member's user name. With no
			// match, or no navigation info, the parent class supplies the name.
			for (FieldDiff diff : historyDiffValues) {
				if (refEntityName.equals("milestone_template") && diff.getFieldOrColName().equals("title")) {
					return String.valueOf(diff.getNewValue());
				} else if (refEntity.isDescendantOf(Entity.getByName("task_template")) && diff.getFieldOrColName().equals("name")) {
					return String.valueOf(diff.getNewValue());
				} else if (refEntityName.equals("project_template_member") && diff.getFieldOrColName().equals("user")) {
					// A member diff whose new user is null is skipped, and the loop moves on to
					// the next diff.
					if (diff.getNewValue() != null) {
						return String.valueOf(ServiceDeskUtil.getInstance().getUserName((Long) diff.getNewValue()));
					}
				}
			}
		}
		return super.getNameFieldValueForEntity(entity, dataObject, historyDiffValues);
	}
}
