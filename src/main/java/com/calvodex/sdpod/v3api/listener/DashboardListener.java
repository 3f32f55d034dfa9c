/*
 * Handles dashboard events around the database write. Before an add or update, it keeps the name
 * and view_type of a DEFAULT_HOME dashboard unchanged. It also takes the content of each Editor
 * widget out of the input and parks it in editorContents. After the write, it puts that content
 * back and, except for WIDGET_TAB dashboards, saves the dimension configuration through
 * SelfServiceUtil. It then updates the WidgetDimensionDetail row and the bean with the result.
 * Deleting a CUSTOM_HOME dashboard removes its ExternalWidgetDetail rows and its published widget
 * folder. The editor content passes between the two hooks only through the instance field.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;

import org.json.JSONObject;

public class DashboardListener implements EntityListener {
	/**
	 * The map is keyed as widget key plus underscore plus user id; widget "w3" for user 42 is
	 * stored as "w3_42". Entries are removed when they are restored after the write. Content
	 * therefore comes back only if the same listener instance handles both hooks.
	 */
	JSONObject editorContents = new JSONObject();

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (EventType.UPDATE.equals(event.getType())) {
			if (("DEFAULT_HOME").equals(event.old_ro_beanobj.getString("view_type"))) {
				event.new_beanobj.put("name", event.old_ro_beanobj.getString("name"));// Default dashboard name should not be changed
				event.new_beanobj.put("view_type", event.old_ro_beanobj.getString("view_type"));// Default dashboard view_type should not be changed
			}
		}

		// Storing the editor widget contents per user and removing them from the input,
		// they are put back post db
		EventType operation = event.getType();
		if (operation == EventType.ADD || operation == EventType.UPDATE) {
			JSONObject widget_info = event.new_beanobj.getJSONObject("widget_info");
			// Before the write, diminfo is read as a nested object. After the write, the same
			// field is read as a string and parsed.
			JSONObject dimInfo = widget_info.getJSONObject("diminfo");

			JSONObject urlInfo = dimInfo.optJSONObject("urlinfo");

			if (urlInfo != null) {
				JSONObject extUrlInfo = urlInfo.getJSONObject("ExtUrlInfo");

				for (String key : extUrlInfo.keySet()) {
					JSONObject item = extUrlInfo.getJSONObject(key);
					// getString throws when a widget item has no type, which stops the event.
					if (item.getString("type").equals("Editor") && item.has("content")) {
						editorContents.put(key + "_" + event.request.userId, item.optString("content"));
						item.remove("content");
					}
				}
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		EventType operation = event.getType();
		JSONObject updatedDimInfo = null;
		if (operation == EventType.ADD || operation == EventType.UPDATE) {
			JSONObject widget_info = event.new_beanobj.getJSONObject("widget_info");
			JSONObject dimInfo = new JSONObject(widget_info.getString("diminfo"));
			JSONObject urlInfo = dimInfo.optJSONObject("urlinfo");

			if (urlInfo != null) {
				JSONObject extUrlInfo = urlInfo.getJSONObject("ExtUrlInfo");

				for (String key : extUrlInfo.keySet()) {
					JSONObject item = extUrlInfo.getJSONObject(key);
					String keyUserId = key + "_" + event.request.userId;
					if (item.getString("type").equals("Editor") && editorContents.has(keyUserId)) {
						item.put("content", editorContents.optString(keyUserId));

						// Removing the stored content once it is put back
						editorContents.remove(keyUserId);

					}
				}
			}

			// Saving the dimension data for postdb
			Long dashboardId = event.new_beanobj.getLong("id");
			// WIDGET_TAB dashboards skip the configuration save, so updatedDimInfo stays null for
			// them.
			if (!"WIDGET_TAB".equals(event.new_beanobj.getString("view_type"))) {
				// An update reuses the view_name from widget_info. An add publishes under
				// "tech_published_" plus the id, so dashboard 7 uses "tech_published_7".
				String reqView = EventType.UPDATE.equals(operation) ? widget_info.optString("view_name")
						: "tech_published_" + dashboardId;
				updatedDimInfo = new JSONObject(SelfServiceUtil.getInstance().saveConfiguration(event.request.userId, reqView, dimInfo.toString(), reqView,
						event.request.reqPath, false, APIContext.getClientIP()));
				// The saved configuration loses its widget id mapping and diminfo props. It then
				// takes the properties from the submitted diminfo.
				updatedDimInfo.remove("externalWidgetsIDMapping");
				updatedDimInfo.getJSONObject("diminfo").remove("props");
				updatedDimInfo.put("properties", dimInfo.getJSONObject("properties"));
			}
			Criteria dimCri = new Criteria(new Column("WidgetDimensionDetail", "DASHBOARDID"), dashboardId, QueryConstants.EQUAL);
			DataObject dimDO = ResourcesUtil.getInstance().get("WidgetDimensionDetail", dimCri);
			// The first WidgetDimensionDetail row for this dashboard is used; the code expects
			// that row to exist.
			Row dimRow = dimDO.getRow("WidgetDimensionDetail");
			boolean isUpdated = false;

			if (operation == EventType.ADD && !("DefaultMyView").equals(event.new_beanobj.getString("name"))) {// Need to update the widget detail table with newly created viewname for custom dashboard
				// A new dashboard other than DefaultMyView gets its view name suffixed with its
				// id, so "MyBoard" for id 7 becomes "MyBoard_7".
				dimRow.set("VIEWNAME", String.valueOf(dimRow.get("VIEWNAME")) + "_" + dashboardId);
				isUpdated = true;
			}

			if (updatedDimInfo != null) {
				dimRow.set("DIMINFO", updatedDimInfo);
				widget_info.put("diminfo", updatedDimInfo);
				// The bean is updated too, so it carries the diminfo that was stored rather than
				// the submitted one.
				event.new_beanobj.put("widget_info", widget_info);
				isUpdated = true;// Need to update the widget detail table with updated diminfo
			}

			// The row is saved once, and only when the view name or diminfo changed.
			if (isUpdated) {
				dimDO.updateRow(dimRow);
				DataAccessUtil.getInstance().update(dimDO);
			}
		} else if (operation == EventType.DELETE && "CUSTOM_HOME".equals(event.old_ro_beanobj.getString("view_type"))) {
			Long dashboardId = event.old_ro_beanobj.getId();
			Criteria criteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), "tech_published_" + dashboardId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(criteria);
			String fileSep = File.separator;
			// The path is relative to the working directory and matches the "tech_published_" view
			// name used when the dashboard was added.
			String filePath = ".." + fileSep + "custom" + fileSep + "widgets" + fileSep + "HomePage" + fileSep + "tech_published_" + dashboardId;
			File folder = new File(filePath);
			if (folder.exists()) {
				String[] files = folder.list();
				for (String widget : files) {
					File currentFile = new File(filePath, widget);
					// The files are removed one by one before the folder itself is deleted.
					CommonUtil.getInstance().deleteFile(currentFile.getPath());
				}
				CommonUtil.getInstance().deleteFile(filePath);
			}
		}
	}
}
