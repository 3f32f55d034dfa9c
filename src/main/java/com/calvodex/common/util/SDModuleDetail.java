/*
 * Wraps one module definition row in an object. The constructor copies the entity columns into
 * fields, and the getters return those fields or values derived on each call, such as the category
 * name, the custom-module test, the icon path and the entity type. A JSON summary is built on the
 * first request and cached in detailJSON. Permissions are read from the CustomPermission table
 * only when getModulePermission is called, and only for custom modules.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDModuleDetail {
	private Long id = null;
	private String name = null;
	private String displaySingularName = null;
	private String displayPluralName = null;
	private String apiSingularName = null;
	private String apiPluralName = null;
	private Long categoryId = null;
	private Long createdBy = null;
	private Long icon = null;
	private String entityType = null;
	private boolean inactive = false;
	private boolean isTaskSupported = false;
	private boolean isCommentSupported = false;
	private boolean isAttachmentSupported = false;
	private boolean isDraft = false;
	private boolean isReportSupported = false;
	private boolean canBeReferred = false;
	
	private JSONObject detailJSON = null;
	
	public SDModuleDetail(Row entityRow){
		// Both name and apiSingularName come from API_NAME. The Boolean columns are unboxed into
		// primitives, so a null in any of them throws NullPointerException here.
		id = (Long) entityRow.get("ENTITY_ID");
		name = (String) entityRow.get("API_NAME");
		displaySingularName = (String) entityRow.get("DISPLAY_NAME");
		displayPluralName = (String) entityRow.get("DISPLAY_PLURAL_NAME");
		apiSingularName = (String) entityRow.get("API_NAME");
		apiPluralName = (String) entityRow.get("API_PLURAL_NAME");
		categoryId = (Long) entityRow.get("CATEGORY_ID");
		createdBy = (Long) entityRow.get("CREATED_BY");
		icon = (Long) entityRow.get("ICON");
		entityType = (String) entityRow.get("ENTITY_TYPE");
		inactive = (Boolean) entityRow.get("INACTIVE");
		isTaskSupported = (Boolean) entityRow.get("IS_TASK_SUPPORTED");
		isCommentSupported = (Boolean) entityRow.get("IS_COMMENT_SUPPORTED");
		isAttachmentSupported = (Boolean) entityRow.get("IS_ATTACHMENT_SUPPORTED");
		isReportSupported = (Boolean) entityRow.get("IS_REPORT_SUPPORTED");
		isDraft = (Boolean) entityRow.get("IS_DRAFT");
		canBeReferred = (Boolean) entityRow.get("CAN_BE_REFERRED");
	}
	
	public Long getId() {
		return this.id;
	}
	
	/**
	 * A new id changes what getIcon builds, but not a JSON summary already cached by
	 * getModuleDetailAsJSON.
	 */
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getDisplaySingularName() {
		return this.displaySingularName;
	}
	
	public String getDisplayPluralName() {
		return this.displayPluralName;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getApiSingularName() {
		return this.apiSingularName;
	}
	
	public Long getCategoryId() {
		return this.categoryId;
	}
	
	public Long getCreatedBy() {
		return this.createdBy;
	}

	public String getCategoryName() {
		// The category name is looked up through CustomModuleUtil on every call rather than
		// stored, and isCustomModule repeats this lookup each time it runs.
		return CustomModuleUtil.getCategoryName(this.categoryId);
	}

	public boolean isCustomModule() {
		// The literal comes first, so a null category name gives false rather than an exception.
		return "custom_module".equals(getCategoryName());
	}
	
	public String getIcon() {
		// For module 5 with icon 12, the path ends in 5/images/12; with no icon, the result is
		// null.
		return this.icon == null ? null : "/api/v3/custom_modules/" + id + "/images/" + this.icon;
	}

	public String getApiPluralName() {
		return this.apiPluralName;
	}
	
	public boolean isActive() {
		return !this.inactive;
	}

	public boolean isTaskSupported() {
		return this.isTaskSupported;
	}

	public boolean isCommentSupported() {
		return this.isCommentSupported;
	}
	
	public boolean isAttachmentSupported() {
		return this.isAttachmentSupported;
	}

	public boolean canBeReferred() {
		// Configuration modules count as referable even when CAN_BE_REFERRED is false.
		return this.canBeReferred || (this.getCustomEntityType() == CustomEntityType.CONFIGURATION);
	}
	
	public String getEntityType() {
		return this.entityType;
	}

	public CustomEntityType getCustomEntityType() {
		String entityType = getEntityType();
		CustomEntityType toRet = CustomEntityType.DEFAULT;
		if (entityType != null)
		{
			// A stored value such as configuration becomes CONFIGURATION. A value that names no
			// constant throws IllegalArgumentException, which canBeReferred also passes on.
			toRet = CustomEntityType.valueOf(entityType.toUpperCase());
		}
		return toRet;
	}
	
	public boolean isReportSupported() {
		return this.isReportSupported;
	}
	
	public boolean isDraft() {
		return this.isDraft;
	}
	
	public JSONObject getModuleDetailAsJSON() {
		// The summary is built once and then reused, so every caller shares one mutable instance
		// and later changes such as setId are not reflected. The icon key holds the raw icon id,
		// not the path from getIcon.
		if ( this.detailJSON == null ) {
			JSONObject moduleObj = new JSONObject();
			moduleObj.put("id", this.id);
			moduleObj.put("name", this.apiSingularName);
			moduleObj.put("api_plural_name", this.apiPluralName);
			moduleObj.put("display_name", this.displaySingularName);
			moduleObj.put("display_plural_name", this.displayPluralName);
			moduleObj.put("icon", this.icon);
			moduleObj.put("is_attachment_supported", isAttachmentSupported);
			moduleObj.put("is_comment_supported", isCommentSupported);
			this.detailJSON = moduleObj;
		}
		return this.detailJSON;
	}
	
	public CustomPermission getModulePermission() throws Exception {
		// Non-custom modules return null without touching the database, and so does a custom
		// module with no matching permission row.
		if ( !this.isCustomModule() ) {
			return null;
		}

		// 0 is the equality comparator
		Criteria criteria = new Criteria(Column.getColumn("CustomPermission", "CUSTOM_MODULE_ID"), this.id, QueryConstants.EQUAL);
		DataObject dObj = DataAccessUtil.getInstance().get("CustomPermission", criteria);
		if ( dObj.isEmpty() ) {
			return null;
		}

		Row row = dObj.getRow("CustomPermission");
		// Each permission column holds JSON array text. A null column is stored as JSONObject.NULL
		// so the key is still present, and malformed text makes the JSONArray constructor throw
		// JSONException.
		JSONObject permissionJSON = new JSONObject();
		permissionJSON.put("id", row.getLong("ID"));
		permissionJSON.put("allowed_users", row.getString("ASSOCIATION"));
		permissionJSON.put("all", row.get("ALL_PERMISSION") == null ? JSONObject.NULL : new JSONArray(row.getString("ALL_PERMISSION")));
		permissionJSON.put("add", row.get("ADD_PERMISSION") == null ? JSONObject.NULL : new JSONArray(row.getString("ADD_PERMISSION")));
		permissionJSON.put("edit", row.get("EDIT_PERMISSION") == null ? JSONObject.NULL : new JSONArray(row.getString("EDIT_PERMISSION")));
		permissionJSON.put("delete", row.get("DELETE_PERMISSION") == null ? JSONObject.NULL : new JSONArray(row.getString("DELETE_PERMISSION")));
		permissionJSON.put("view", row.get("VIEW_PERMISSION") == null ? JSONObject.NULL : new JSONArray(row.getString("VIEW_PERMISSION")));
		permissionJSON.put("module_id", row.getLong("CUSTOM_MODULE_ID"));
		permissionJSON.put("helpdesk_id", row.getLong("HELPDESKID"));
		CustomPermission customPermission = CustomPermission.parse(permissionJSON);
		
		return customPermission;
	}
}
