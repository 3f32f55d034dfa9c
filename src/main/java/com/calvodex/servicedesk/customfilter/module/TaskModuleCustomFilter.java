/*
 * Decides which users may create, add, view, update or delete task custom filters, and supplies
 * one dynamic filter. One shared instance is built on the first getInstance call, under the class
 * lock. isUserPermitted looks up the user's type first, then applies a rule per operation.
 * Ownership comes from isOwnFilter, which compares the user with the filter's creator and last
 * updater, and making a filter public goes through canCreatePublicFilter. Any exception leaves the
 * answer false.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class TaskModuleCustomFilter extends DefaultFilterImpl {

	private static TaskModuleCustomFilter taskModuleCustomFilter = null;

	/** The module's filters, as CustomFilterUtil makes them for the task entity. */
	public TaskModuleCustomFilter(Entity entity) {
		super(entity);
	}

	public static synchronized TaskModuleCustomFilter getInstance() {
		if (taskModuleCustomFilter == null) {
			taskModuleCustomFilter = new TaskModuleCustomFilter(Entity.getByName("task"));
		}
		return taskModuleCustomFilter;
	}

	@Override
	public LinkedHashMap<String, String> getDynamicFilters(Long userID) {
		LinkedHashMap<String, String> alltasks = new LinkedHashMap<String, String>();
		// The only dynamic filter, keyed "0"; the user ID is not consulted.
		alltasks.put("0", "common.alltasks");
		return alltasks;
	}

	@Override
	public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
		boolean isAuthorized = false;
		try {
			// A null user type throws here, which denies every operation.
			String userType = ServiceDeskUtil.getInstance().getUserType(userID).toLowerCase();
			switch (operation) {
				case CREATE_PUBLIC_FILTER: {
					isAuthorized = canCreatePublicFilter(userID);
					break;
				}
				case ADD_FILTER: {
					// Technicians, users with projects-tab access, or users with change-module
					// access may add task filters.
					isAuthorized = "technician".equals(userType)
							|| ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()
							|| AccessTheChange.getInstance().toAccessChangeModule();
					break;
				}
				// A missing "is_public" reads as false, so a non-owner is denied without an
				// exception; a null filterDetails makes optBoolean throw, which is caught as a
				// denial.
				case UPDATE_FILTER:
				case DELETE_FILTER: {
					isAuthorized = isOwnFilter(userID, filterDetails) ||
							(filterDetails.optBoolean("is_public") && canCreatePublicFilter(userID));
					break;
				}
				case VIEW_FILTER: {
					if (filterDetails != null) {
						// A filter without "is_public" is visible only to its owner.
						isAuthorized = isOwnFilter(userID, filterDetails) || filterDetails.optBoolean("is_public");
					} else {
						// Without details, the same three-way check as ADD_FILTER decides.
						isAuthorized = "technician".equals(userType)
								|| ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()
								|| AccessTheChange.getInstance().toAccessChangeModule();
					}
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
			// optLong yields 0 when the object has no "id", so such a filter matches only user ID
			// 0; an absent object yields null and matches no user.
			Long createdBy = filterDetails.optJSONObject("created_by") != null
					? filterDetails.optJSONObject("created_by").optLong("id")
					: null;
			Long updatedBy = filterDetails.optJSONObject("updated_by") != null
					? filterDetails.optJSONObject("updated_by").optLong("id")
					: null;

			// A null userId throws here, and the catch returns false.
			isOwn = userId.equals(updatedBy) || userId.equals(createdBy);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isOwn;
	}

	protected boolean canCreatePublicFilter(Long userID) {
		boolean flag = false;
		try {
			// The ViewAllProjects check does not receive userID, while the role check does.
			final String[] rolesToCheck = { "SDAdmin", "SDSiteAdmin" };
			// Admins, site admins, or users with the ViewAllProjects permission may make filters
			// public.
			flag = ServiceDeskUtil.getInstance().isUserContainsRole(rolesToCheck, userID, false) || ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAllProjects", null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
}
