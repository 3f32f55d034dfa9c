package com.calvodex.mspdesk.integ.qb.util;

import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.util.Map;

/**
 * The settings of the MSP edition's QuickBooks integration: the worklog types, into which its items
 * are synced, id to name.
 */
public class QBModuleConfigUtil {

	private static QBModuleConfigUtil instance = null;

	public static synchronized QBModuleConfigUtil getInstance() {
		if (instance == null) {
			instance = new QBModuleConfigUtil();
		}
		return instance;
	}

	public Map getWorklogTypes() throws Exception {
		return WorkLogUtil.getInstance().getAllWorkLogTypes();
	}
}
