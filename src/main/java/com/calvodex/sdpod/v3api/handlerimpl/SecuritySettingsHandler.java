/*
 * Scopes the admin audit history of security settings to helpdesks when multi-helpdesk setup is
 * active, merging that scope with the base handler's scope, and turns off history capture for
 * deletes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

public class SecuritySettingsHandler extends AdminEntityHandler {

    public SecuritySettingsHandler(Entity entity){
        super(entity);
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        Criteria cri = null;
        if(MDHSettings.getInstance().isMDHSetup()) {
            if(!MDHThreadLocal.isOrgAdminOperationEnabled()) {
                // Outside org-admin operations, history is limited to the current helpdesk.
                cri = new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
            }
            else {
                // Org-admin operations compare HELPDESKID with null.
                cri = new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, QueryConstants.EQUAL);
            }

        }
        // Without multi-helpdesk setup cri stays null, so only the base scope is merged.
        return APIFrameworkUtil.mergeCriteria(super.getHistoryScopeCriteria(navigationInfo), cri);
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete(){
        return false;
    }
}
