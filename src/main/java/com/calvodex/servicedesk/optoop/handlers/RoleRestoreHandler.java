/*
 * Adjusts role data while copying instances between helpdesks, using the current helpdesk from
 * MDHThreadLocal and its name from MDHSettings. On import, canAddExistingEntityDObj refuses AI
 * agent default roles and any object without SDRoles, and admits helpdesk-bound roles after
 * suffixing their name with the helpdesk name. On backup, speicalHandlingBackupDataObject renames
 * the exact AI agent default roles per helpdesk when the setup is multi-helpdesk and not the IT
 * helpdesk.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RoleRestoreHandler extends ImportInstanceAPIHandler {
    @Override
    protected boolean canAddExistingEntityDObj(String entityName, Long sourceInstancePKId, Long targetInstancePKId, DataObject dataObject) throws DataAccessException {
    	List<String> portalSpecificRoles = new ArrayList<>();
    	portalSpecificRoles.add("SDSiteAdmin");
    	portalSpecificRoles.add("AERemoteControl");
    	portalSpecificRoles.add("DCAdmin");
    	portalSpecificRoles.add("DCGuest");
    	portalSpecificRoles.add("MDMPAdmin");
    	portalSpecificRoles.add("MDMPGuest");
    	portalSpecificRoles.add("SDSpaceAdmin");

    	Set<String> aiAgentDefaultRoles = Set.of("RequestResolutionAgent", "L1SupportAgent", "IncidentReviewSummariser");

		// Objects without an SDRoles table are never added.
		if (dataObject.containsTable("SDRoles")) {
			Row sdRoleRow = dataObject.getFirstRow("SDRoles");
			String roleName = dataObject.getFirstRow("AaaRole").getString("NAME");
			// Uses a prefix match, so names already suffixed at backup, such as "L1SupportAgent
			// HR", are refused too.
			for(String aiAgentRole : aiAgentDefaultRoles) {
				if(roleName.startsWith(aiAgentRole)) {
					return Boolean.FALSE;
				}
			}
            // Example: role "Technician" with a HELPDESKID under helpdesk "HR" is renamed
            // "Technician_HR" and added.
            if (sdRoleRow.getLong("HELPDESKID") != null && !portalSpecificRoles.contains(roleName)) {
            	Row aaaRoleRow = dataObject.getFirstRow("AaaRole");
            	aaaRoleRow.set("NAME", aaaRoleRow.getString("NAME")+"_"+MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal
						.getHelpdesk()));
            	return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    
	@Override
	protected void speicalHandlingBackupDataObject(DataObject dObject) throws Exception {
		Set<String> aiAgentDefaultRoles = Set.of("RequestResolutionAgent", "L1SupportAgent", "IncidentReviewSummariser");
		String roleName = dObject.getFirstRow("AaaRole").getString("NAME");
		String helpdeskName = MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk());
		// Exact match here, unlike the prefix check during import.
		if(aiAgentDefaultRoles.contains(roleName) && MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isITHelpdesk()) {
			String newRoleName = roleName+" "+helpdeskName;
			// Over 250 characters, the helpdesk value itself replaces its name.
			if(newRoleName.length() > 250) {
				newRoleName = roleName+" "+MDHThreadLocal.getHelpdesk();
			}
			dObject.getFirstRow("AaaRole").set("NAME", newRoleName);
		}
	}
}
