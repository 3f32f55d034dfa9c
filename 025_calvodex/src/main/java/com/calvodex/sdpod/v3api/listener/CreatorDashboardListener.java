/*
 * Keeps creator dashboard pages consistent around their database events. Before an add, it seeds
 * last_updated_time from created_time. After a delete, it pulls every htmlViewId from the old page
 * structure and removes the widget entry for each id that no remaining page still references.
 * After an add or update, a page that becomes selected clears the selection on another page
 * through unselectOtherPages, which also updates global config and records an admin audit entry.
 * Last, an outdated preview image file is removed when a page is deleted or its preview changes,
 * unless the request is a convenience operation.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.handlerimpl.CreatorDashboardHandler;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class CreatorDashboardListener implements EntityListener {
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (event.request.operation.equals(EntityOperation.ADD)) {
			// Setting last updated time as created time
			event.new_beanobj.put("last_updated_time", event.new_beanobj.get("created_time"));
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		final boolean isAddOper = EventType.ADD.equals(event.getType());
		final boolean isDelOper = EventType.DELETE.equals(event.getType());

		// On add the id is taken from the input bean, otherwise from the request path
		Long entityId = isAddOper ? event.request.inputData.getBeanObjectInInput().optLong("id") : event.request.entityId;

		if (isDelOper) {
			String content = event.old_ro_beanobj.optString("structure");
			ArrayList<String> snippets = new ArrayList();
			// Splitting on the marker puts the text before the first marker at index 0, which is
			// removed. For example, `x htmlViewId="w1" y` splits into ["x ", `w1" y`], and the
			// next step cuts at the quote to leave "w1".
			snippets = new ArrayList(Arrays.asList(content.split("htmlViewId=\"")));
			snippets.remove(0);
			Iterator ite = snippets.iterator();
			while (ite.hasNext()) {
				String snippet = ite.next().toString();
				snippet = snippet.substring(0, snippet.indexOf("\""));
				// The query looks for CreatorDashboard rows whose STRUCTURE matches the same
				// marker text with this id. It runs after the database event, so the row of the
				// page just deleted is not expected to be among the results.
				Criteria snippetSelectedCri = new Criteria(Column.getColumn("CreatorDashboard", "STRUCTURE"), "htmlViewId=\"" + snippet + "\"", 12, false);
				DataObject dobj = DataAccessUtil.getInstance().get("CreatorDashboard", snippetSelectedCri);
				// When no page row comes back, no page refers to this widget any more, so its
				// widget entry is deleted.
				if (!dobj.containsTable(("CreatorDashboard"))) {
					SelfServiceUtil.getInstance().deleteWidgetEntryZC(snippet);
				}
			}
		} else {
			boolean inputSelected = event.new_beanobj.optBoolean("is_selected");
			// An add has no old bean, so it counts as not already selected.
			boolean alreadySelected = !isAddOper && event.old_ro_beanobj.optBoolean("is_selected");
			// Only a change from unselected to selected triggers unselecting other pages; saving a
			// page that is already selected does nothing.
			boolean changeSelected = inputSelected ? !alreadySelected : false;

			if (changeSelected) {
				// Unselecting other pages if user marks a page as selected page
				unselectOtherPages(entityId, event.request.userId);
			}
		}

		// deleting the old preview file
		String oldPreview = isAddOper ? null : event.old_ro_beanobj.optString("preview_file");
		if (event.request.convenienceOperationName == null && !isAddOper
				&& (isDelOper || !oldPreview.equals(event.new_beanobj.optString("preview_file", oldPreview)))) {
			String fileToDelete = event.old_ro_beanobj.optString("preview_file");
			// The stored file name is stripped of directory traversal characters before it is
			// joined to the preview images folder.
			fileToDelete = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileToDelete);
			if ((fileToDelete != null) && (!fileToDelete.equals(""))) {
				String filePath = CreatorDashboardHandler.getPreviewImagesPath();
				File oldFile = new File(filePath + File.separator + fileToDelete);
				if (oldFile.exists()) {
					oldFile.delete();
				}
			}
		}
	}

	/**
	 * The global config cache is read before and after the change, so the difference between the
	 * two snapshots can be written to the admin audit history. The cached requester homepage for
	 * the current helpdesk is removed. The page rows are loaded with one query that matches rows
	 * that are selected or have the target id. The target row and another selected row are then
	 * taken from that single result.
	 */
	void unselectOtherPages(Long pageToPreserve, Long updateBy) throws Exception {
		DataObject oldDo = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "true");
		final String helpdeskId = String.valueOf(MDHThreadLocal.getHelpdesk());
		ServiceDeskUtil.zcRequesterHompage.remove(helpdeskId);

		String tableName = "CreatorDashboard";
		Criteria selectedCri = new Criteria(Column.getColumn(tableName, "ISSELECTED"), true,
				0, false);
		Criteria toSelectCri = new Criteria(Column.getColumn(tableName, "ID"), pageToPreserve,
				0, false);

		Criteria allCri = selectedCri.or(toSelectCri);
		Criteria unselectCri = new Criteria(Column.getColumn(tableName, "ID"), pageToPreserve,
				1, false);
		unselectCri = unselectCri.and(new Criteria(Column.getColumn(tableName, "ISSELECTED"),
				true, 0, false));
		DataObject dobj = DataAccessUtil.getInstance().get(tableName, allCri);

		Row toSelectPage = dobj.getRow(tableName, toSelectCri);
		// The row matching unselectCri, which pairs an ID comparison against pageToPreserve with
		// ISSELECTED true. getRow returns one row, so at most one other page is cleared per call.
		Row toUnselectPage = dobj.getRow(tableName, unselectCri);

		Long updateTime = System.currentTimeMillis();

		if (toUnselectPage != null) {
			toUnselectPage.set("ISSELECTED", false);
			toUnselectPage.set("LASTUPDATEDTIME", updateTime);
			toUnselectPage.set("LASTUPDATEDBY", updateBy);
		}

		toSelectPage.set("ISSELECTED", true);
		// Adding 1 gives the newly selected page a later LASTUPDATEDTIME than the page unselected
		// in the same call.
		toSelectPage.set("LASTUPDATEDTIME", updateTime + 1);
		toSelectPage.set("LASTUPDATEDBY", updateBy);

		ResourcesUtil.getInstance().update(dobj);

		DataObject newDo = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		JSONObject portalGcFields = new JSONObject();
		portalGcFields.put("ssp_customization", Arrays.asList("HOMEPAGE_CONFIG","ZC_BUILDER_ENABLED"));
		ArrayList<FieldDiff> portalFieldDiffs = AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldDo, newDo, AdminAuditHistoryUtil.getJsonForGlobalConfig(portalGcFields));
		// The audit entry is written only when the two config snapshots differ in the listed
		// portal fields.
		if (portalFieldDiffs.size() > 0) {
			AdminAuditHistoryUtil.removeOldValuesForBooleanData(portalFieldDiffs);
			HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit","application_setting",1l,null);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(portalFieldDiffs,null,paramMap);
		}
	}
}
