package com.calvodex.servicedesk.sdpai.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The Zia agents of a help desk (ZiaAgentDefinition): an agent is on while its row is enabled, which
 * AIUtil.getAIAgentsCache reads.
 */
public class ZIAAgentUtil {

	private static final Logger LOGGER = Logger.getLogger(ZIAAgentUtil.class.getName());

	/**
	 * Turns the named agent on or off in the help desk (the current one when helpdeskId is null);
	 * source names what asked for it (the AI use cases' settings), for the log.
	 */
	public static void enableOrDisableZiaAgents(boolean enable, String agentName, String source, Long helpdeskId, Long userId) throws Exception {
		Long helpdesk = helpdeskId != null ? helpdeskId : MDHThreadLocal.getHelpdesk();
		UpdateQuery uq = new UpdateQueryImpl("ZiaAgentDefinition");
		Criteria criteria = new Criteria(Column.getColumn("ZiaAgentDefinition", "NAME"), agentName, QueryConstants.EQUAL);
		if (helpdesk != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ZiaAgentDefinition", "HELPDESKID"), helpdesk, QueryConstants.EQUAL));
		}
		uq.setCriteria(criteria);
		uq.setUpdateColumn("IS_ENABLED", enable);
		ResourcesUtil.getInstance().update(uq);
		LOGGER.log(Level.INFO, "Zia agent {0} {1} by {2}", new Object[] {agentName, enable ? "enabled" : "disabled", source});
	}
}
