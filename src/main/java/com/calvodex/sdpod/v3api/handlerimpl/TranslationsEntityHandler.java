/*
 * Admin handler for translations that records no audit history for deletes and, in an MDH setup,
 * limits the audit history it reads to the current help desk.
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

public class TranslationsEntityHandler extends AdminEntityHandler
{
	public TranslationsEntityHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}

	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
		if(MDHSettings.getInstance().isMDHSetup()) {
			// In an ESM directory the help desk value is null, so only history rows without a help
			// desk match; outside MDH, the parent's criteria are used unchanged.
			return APIFrameworkUtil.mergeCriteria(crit, new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), MDHThreadLocal.isESMDirectory()? null:MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		}
		return super.getHistoryScopeCriteria(navigationInfo);
	}
}
