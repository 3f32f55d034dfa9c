/*
 * Builds the filter that scopes admin audit history for security settings by help desk, and turns
 * off history capture for deletes. The help desk column is filtered only when the multi-help-desk
 * setup is on. Otherwise no criteria are added.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class SecuritySettingsHandler extends AdminEntityHandler {

	public SecuritySettingsHandler(Entity entity){
		super(entity);
	}

	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		// Stays null outside the multi-help-desk setup, so no help desk filter is returned.
		Criteria cri=null;
		if(MDHSettings.getInstance().isMDHSetup()) {		
			if(!MDHThreadLocal.isOrgAdminOperationEnabled()) {		
				// Ordinary operations see only audit rows whose HELPDESKID equals the current
				// thread's help desk.
				cri=new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
			}
			else
			{
				// Org-admin operations compare HELPDESKID with null instead of with a specific
				// help desk.
				cri=new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, QueryConstants.EQUAL);				
			}
		}
		return cri;
	}

	@Override
	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}	
}
