package com.calvodex.servicedesk.approval.util;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The custom modules' approvals: which modules have them (every active custom module, its records' approval levels
 * under /api/v3/<module's plural name>/<id>/approval_levels) and the table that maps a record to its levels.
 */
public class ApprovalSDModuleUtil {

	/** The levels of the custom modules' records: EntityID (the record), LevelID, StageID and the level's ACTIONID. */
	public static final String CM_APPROVAL_MAPPING_TABLE = "CustomModuleInstance_ApprovalLevel";

	/** The history of the custom modules' records' approvals (added, sent, approved, rejected, deleted) and its differences. */
	public static final String CM_APPROVAL_HISTORY_TABLE = "CustomModuleInstanceHistory";
	public static final String CM_APPROVAL_HISTORY_DIFF_TABLE = "CustomModuleInstanceHistoryDiff";

	public static List<SDModule> getModulesWithApprovals() {
		return SDModuleUtil.getAllModuleListByPredicate(module -> module.isCustomModule() && module.isActive());
	}

	public static String getApprovalMappingTable(String module) {
		return CM_APPROVAL_MAPPING_TABLE;
	}

	public static String getApprovalMappingTable(Long moduleId) {
		return CM_APPROVAL_MAPPING_TABLE;
	}

	/** The custom modules with tabs of their own whose records the user may see. */
	public static List<SDModule> getWebTabCustomModulesForUser(Long userId) {
		return SDModuleUtil.getWebTabCustomModules(false).stream()
				.filter(module -> CustomPermissionUtil.isUserAllowed(module.getName(), EntityOperation.GET, null, userId))
				.collect(Collectors.toList());
	}
}
