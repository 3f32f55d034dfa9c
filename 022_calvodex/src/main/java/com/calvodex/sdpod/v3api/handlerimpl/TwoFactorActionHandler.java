/*
 * Scopes the admin audit history this handler reads and turns off history capture on delete. When
 * the MDH setup is active, history rows are matched on HELPDESKID: the current thread's helpdesk
 * normally, or null during org-admin operations.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class TwoFactorActionHandler extends AdminEntityHandler {
    public TwoFactorActionHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {

        // Stays null when MDH is not set up, so no helpdesk scope is added.
        Criteria cri = null;

        if(MDHSettings.getInstance().isMDHSetup())
        {
            if (!MDHThreadLocal.isOrgAdminOperationEnabled()) {
                cri = new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"),MDHThreadLocal.getHelpdesk() , 0);
            }
            else{
                cri = new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"),null , 0);
            }
        }

        return cri;
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete() {
        return false;
    }
}
