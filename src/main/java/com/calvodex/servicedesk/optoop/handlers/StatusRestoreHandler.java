/*
 * Before statuses are restored, deletes through ResourcesUtil the StatusDefinition rows whose
 * HELPDESKID is the current thread's helpdesk.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;

public class StatusRestoreHandler extends ImportInstanceAPIHandler {

    public StatusRestoreHandler()
    {
    }
    
    @Override
    protected void beforeEntityRestore() throws Exception {
        try {
            final Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(criteria);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrowing after printing passes the failure to the caller instead of swallowing it.
            throw ex;
        }

    }
}
