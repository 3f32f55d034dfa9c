/*
 * Scopes admin audit history for translations by help desk and turns off history capture for
 * deletes. The help desk filter is built only in the multi-help-desk setup. Otherwise scoping
 * falls back to the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class TranslationsEntityHandler extends AdminEntityHandler{

	public TranslationsEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}

	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		if(MDHSettings.getInstance().isMDHSetup()) {
			// In the ESM directory context the help desk value is null. Otherwise it is the
			// current thread's help desk.
			return new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), (MDHThreadLocal.isESMDirectory()) ? null:MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
		}
		// Without the multi-help-desk setup, the inherited scoping rule applies unchanged.
		return super.getHistoryScopeCriteria(navigationInfo);
	}

}
