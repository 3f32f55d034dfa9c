package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.release.ReleaseConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who may see, edit and approve a release and its stages. A super user of a release (one who
 * holds SDReleaseManager or SDAdmin, or the release's release manager) sees, edits and approves
 * every stage; its release engineer sees and edits every stage; its requester sees it and edits
 * the submission stage while the release is in it; anyone else holding one of its roles, or
 * the ViewReleases permission, sees it.
 */
public class ReleaseAuthUtil
{
	private static ReleaseAuthUtil instance = null;

	private static final String RELEASE_MANAGER_ROLE = "SDReleaseManager";

	public static synchronized ReleaseAuthUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ReleaseAuthUtil();
		}
		return instance;
	}

	private EntityBeanObject getRelease(Long releaseId) throws Exception
	{
		return SDPAPIUtil.getEntityBeanObject(ReleaseConstants.RELEASE, releaseId);
	}

	/**
	 * The internal names of the roles the user holds in the release: those of its roles whose
	 * user is he, and the prominent ones (release_manager, release_engineer, release_requester)
	 * set to him.
	 */
	public Set<String> getUserRolesInRelease(JSONObject release, Long userId)
	{
		Set<String> roles = new HashSet<String>();
		if (release == null || userId == null)
		{
			return roles;
		}
		for (String prominent : new String[] {ReleaseConstants.RELEASE_MANAGER, ReleaseConstants.RELEASE_ENGINEER, ReleaseConstants.RELEASE_REQUESTER})
		{
			JSONObject user = release.optJSONObject(prominent);
			if (user != null && userId.equals(user.optLong("id")))
			{
				roles.add(prominent);
			}
		}
		JSONArray roleArray = release.optJSONArray(ReleaseConstants.ROLE_FIELD);
		for (int i = 0; roleArray != null && i < roleArray.length(); i++)
		{
			JSONObject entry = roleArray.optJSONObject(i);
			JSONObject user = entry == null ? null : entry.optJSONObject("user");
			if (user != null && userId.equals(user.optLong("id")))
			{
				JSONObject role = entry.optJSONObject("role");
				roles.add(role == null ? "" : role.optString("internal_name", role.optString("id")));
			}
		}
		return roles;
	}

	/** The release's super user: SDReleaseManager or SDAdmin, or its release manager. */
	public boolean isSuperUser(EntityBeanObject release, Long userId) throws Exception
	{
		if (userId == null)
		{
			return false;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isUserContainsRole(RELEASE_MANAGER_ROLE, userId) || sdUtil.isUserContainsRole("SDAdmin", userId) || getUserRolesInRelease(release, userId).contains(ReleaseConstants.RELEASE_MANAGER);
	}

	public boolean canView(EntityBeanObject release, Long userId) throws Exception
	{
		if (release == null)
		{
			return false;
		}
		return isSuperUser(release, userId) || !getUserRolesInRelease(release, userId).isEmpty() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases", userId);
	}

	public boolean canView(Long releaseId, Long userId) throws Exception
	{
		return canView(getRelease(releaseId), userId);
	}

	/** The reminders and other pages of a release: as canView. */
	public boolean canAccessRelease(Long releaseId, Long userId) throws Exception
	{
		return canView(releaseId, userId);
	}

	/** The release as a whole (its reminders, notes): its super user and its release engineer. */
	public boolean canEditRelease(EntityBeanObject release, Long userId) throws Exception
	{
		if (release == null)
		{
			return false;
		}
		return isSuperUser(release, userId) || getUserRolesInRelease(release, userId).contains(ReleaseConstants.RELEASE_ENGINEER);
	}

	public boolean canEditRelease(Long releaseId, Long userId) throws Exception
	{
		return canEditRelease(getRelease(releaseId), userId);
	}

	/**
	 * A stage (by its internal name): the super user and the release engineer edit any; the
	 * requester edits the submission stage while the release is in it; the user who adds a release
	 * (none yet) fills its submission stage.
	 */
	public boolean canEditStage(EntityBeanObject release, String stageInternalName, Long userId) throws Exception
	{
		if (release == null)
		{
			return ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName().equalsIgnoreCase(stageInternalName);
		}
		if (canEditRelease(release, userId))
		{
			return true;
		}
		JSONObject currentStage = release.optJSONObject(ReleaseConstants.STAGE_FIELD);
		boolean inSubmission = currentStage == null || ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName().equals(currentStage.optString("internal_name", ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()));
		return ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName().equalsIgnoreCase(stageInternalName) && inSubmission && getUserRolesInRelease(release, userId).contains(ReleaseConstants.RELEASE_REQUESTER);
	}

	public boolean canEditStage(EntityBeanObject release, Long stageId, Long userId) throws Exception
	{
		return canEditStage(release, ReleaseAdminUtil.getInstance().getAllStageIDWithName().get(stageId), userId);
	}

	public boolean canEditStage(EntityBeanObject release, long stageId, Long userId) throws Exception
	{
		return canEditStage(release, Long.valueOf(stageId), userId);
	}

	/** A stage given as its bean (by internal name, else by id). */
	public boolean canEditStage(EntityBeanObject release, JSONObject stage, Long userId) throws Exception
	{
		if (stage == null)
		{
			return canEditRelease(release, userId);
		}
		if (stage.has("internal_name"))
		{
			return canEditStage(release, stage.optString("internal_name"), userId);
		}
		return canEditStage(release, Long.valueOf(stage.optLong("id")), userId);
	}

	public boolean canEditStage(EntityBeanObject release, EntityBeanObject stage, Long userId) throws Exception
	{
		return canEditStage(release, (JSONObject) stage, userId);
	}

	/** A stage's approval (its status to an approved or rejected one): the release's super user. */
	public boolean canApprove(EntityBeanObject release, Long userId, Long stageId) throws Exception
	{
		return release != null && isSuperUser(release, userId);
	}

	public boolean canApprove(EntityBeanObject release, Long userId, long stageId) throws Exception
	{
		return canApprove(release, userId, Long.valueOf(stageId));
	}

	/** The user's rights on the stage, under MAIN: view, edit and approve. */
	public Hashtable getPermissionsForRelease(EntityBeanObject release, Long userId, Long stageId) throws Exception
	{
		Hashtable<String, Boolean> main = new Hashtable<String, Boolean>();
		main.put("view", canView(release, userId));
		main.put("edit", canEditStage(release, stageId, userId));
		main.put("approve", canApprove(release, userId, stageId));
		Hashtable permissions = new Hashtable();
		permissions.put("MAIN", main);
		return permissions;
	}

	/** The user's rights on every stage: &lt;stage&gt;_edit and &lt;stage&gt;_approve, and view. */
	public JSONObject getReleasePermissionsForAllStages(EntityBeanObject release, Long userId) throws Exception
	{
		JSONObject permissions = new JSONObject();
		permissions.put("view", canView(release, userId));
		boolean canApprove = canApprove(release, userId, (Long) null);
		for (Map.Entry<Long, String> stage : ReleaseAdminUtil.getInstance().getAllStageIDWithName().entrySet())
		{
			permissions.put(stage.getValue() + "_edit", canEditStage(release, stage.getValue(), userId));
			permissions.put(stage.getValue() + "_approve", canApprove);
		}
		return permissions;
	}

	/** The Releases tab: the module is on and the logged-in user may see releases. */
	public boolean canAccessReleaseTab() throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = APIContext.getLoggedInUserId();
		if (userId == null)
		{
			userId = sdUtil.getUserId();
		}
		return sdUtil.isModuleEnabled(ReleaseConstants.RELEASE_MODULE) && (sdUtil.isUserContainsRole("ViewReleases", userId) || sdUtil.isUserContainsRole(RELEASE_MANAGER_ROLE, userId) || sdUtil.isUserContainsRole("SDAdmin", userId));
	}

	/** Assets of a release are set only by those who may configure assets. */
	public boolean isAssetConfigurableForUser() throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isModuleEnabled("Assets") && sdUtil.isUserContainsRole("CreateInventoryWS");
	}

	/**
	 * Limits a query over ReleaseDetails to the releases the user sees: all of them for a release
	 * manager, an administrator or a holder of ViewReleases; else those he manages, requested or
	 * works on.
	 */
	public void applyScopingRulesForSelectQuery(SelectQueryImpl query, Long userId) throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (sdUtil.isUserContainsRole(RELEASE_MANAGER_ROLE, userId) || sdUtil.isUserContainsRole("SDAdmin", userId) || sdUtil.isUserContainsRole("ViewReleases", userId))
		{
			return;
		}
		Criteria own = new Criteria(Column.getColumn("ReleaseDetails", "TECHNICIANID"), userId, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEMANAGERID"), userId, QueryConstants.EQUAL))
				.or(new Criteria(Column.getColumn("ReleaseDetails", "INITIATORID"), userId, QueryConstants.EQUAL));
		query.setCriteria(query.getCriteria() == null ? own : query.getCriteria().and(own));
	}
}
