/*
 * Decides which project-module custom filter operations a user may perform and offers one dynamic
 * "all projects" filter. A lazily built shared instance is tied to the "project" entity. Creating
 * public filters needs the ViewAllProjects right, and adding or general viewing needs the projects
 * tab right. Editing or deleting needs ownership, or a public filter plus ViewAllProjects. Any
 * exception in a check leaves the answer false.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ProjectModuleCustomFilter extends DefaultFilterImpl {

	private static ProjectModuleCustomFilter projectModuleCustomFilter = null;

	/** The module's filters, as CustomFilterUtil makes them for the project entity. */
	public ProjectModuleCustomFilter(Entity entity) {
		super(entity);
	}

	/**
	 * Synchronized so concurrent first calls build a single shared instance.
	 */
	public static synchronized ProjectModuleCustomFilter getInstance() {
		if (projectModuleCustomFilter == null) {
			projectModuleCustomFilter = new ProjectModuleCustomFilter(Entity.getByName("project"));
		}
		return projectModuleCustomFilter;
	}

	@Override
	public LinkedHashMap<String, String> getDynamicFilters(Long userID) {
		LinkedHashMap<String, String> allprojects = new LinkedHashMap<String, String>();
		// The key "0" maps to a message key, not to display text.
		allprojects.put("0", "sdp.admin.projectroles.allowallprojects");
		return allprojects;

	}

	@Override
	public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
		// Starts false, so an exception or an unlisted operation denies access.
		Boolean isAuthorized = false;
		try {
			switch (operation) {
				case CREATE_PUBLIC_FILTER: {
					isAuthorized = canCreatePublicFilter();
					break;
				}
				case ADD_FILTER: {
					isAuthorized = ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
					break;
				}
				case VIEW_FILTER: {
					// Without filter details, viewing falls back to the general projects tab
					// check.
					if (filterDetails != null) {
						isAuthorized = isOwnFilter(userID, filterDetails)
								|| filterDetails.getBoolean("is_public");
					} else {
						isAuthorized = ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
					}
					break;
				}
				case DELETE_FILTER:
				case UPDATE_FILTER: {
					// Null details or a missing is_public makes getBoolean throw, which is caught
					// and gives false.
					isAuthorized = isOwnFilter(userID, filterDetails) ||
							(filterDetails.getBoolean("is_public") && canCreatePublicFilter());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAuthorized;
	}

	protected boolean isOwnFilter(Long userId, JSONObject filterDetails) {
		boolean isOwn = false;
		try {
			// optLong yields 0 when created_by has no id, so such a filter matches no real user.
			Long createdBy = filterDetails.optJSONObject("created_by") != null
					? filterDetails.optJSONObject("created_by").optLong("id")
					: null;
			Long updatedBy = filterDetails.optJSONObject("updated_by") != null
					? filterDetails.optJSONObject("updated_by").optLong("id")
					: null;

			// Either the creator or the last updater counts as owner, and a null userId throws and
			// gives false.
			isOwn = userId.equals(updatedBy) || userId.equals(createdBy);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isOwn;
	}

	private boolean canCreatePublicFilter() {
		try {
			// The right is checked with null arguments, so the caller's userID plays no part here.
			if (!ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAllProjects", null, null, null)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
