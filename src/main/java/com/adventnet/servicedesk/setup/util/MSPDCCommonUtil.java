package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Desktop Central integration of the MSP edition: the action menus it does not serve.
 */
public class MSPDCCommonUtil extends DCCommonUtil
{
	private static final Logger LOGGER = Logger.getLogger(MSPDCCommonUtil.class.getName());

	/**
	 * The menus criteria without the associated applications' menus (MenuAction.APP_ID) while the
	 * Desktop Central server and plug-in that serve them are not enabled.
	 */
	public static Criteria excludeUnimplementedMenus(Criteria criteria)
	{
		try {
			if (DCCommonUtil.getInstance().isDCSeverAndPluginEnabled()) {
				return criteria;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Desktop Central's state could not be read", e);
		}
		Criteria noApplication = new Criteria(Column.getColumn("MenuAction", "APP_ID"), null, QueryConstants.EQUAL);
		return criteria == null ? noApplication : criteria.and(noApplication);
	}
}
