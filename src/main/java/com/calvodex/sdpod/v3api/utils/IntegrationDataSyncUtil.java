package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What an application integration (OpManager, Applications Manager) syncs into the help desk: the module its items go
 * to (its sync_to variable) and the data it keeps about the product's records (ServiceFieldsData).
 */
public class IntegrationDataSyncUtil {

	private static final Logger LOGGER = Logger.getLogger(IntegrationDataSyncUtil.class.getName());

	private static IntegrationDataSyncUtil instance = null;

	public static synchronized IntegrationDataSyncUtil getInstance() {
		if (instance == null) {
			instance = new IntegrationDataSyncUtil();
		}
		return instance;
	}

	/**
	 * The service's items go to the CMDB (the CMDB module) or to the assets (the asset module); a target of neither, or
	 * of a module the help desk has not enabled, is refused (4001 on sync_to).
	 */
	public void validateSyncTo(String syncTo, String serviceName) throws Exception {
		String module = "cmdb".equalsIgnoreCase(syncTo) ? "CMDBModule" : ("asset".equalsIgnoreCase(syncTo) || "assets".equalsIgnoreCase(syncTo)) ? "Assets" : null;
		if (module == null || !ServiceDeskUtil.getInstance().isModuleEnabled(module)) {
			throw new SDPAPIException(4001, "sync_to");
		}
	}

	/** Once the service's variables are deleted nothing is synced any more: the data it kept is dropped. */
	public void postDeleteAction(String serviceName) {
		try {
			Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID(serviceName);
			if (serviceID != null) {
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ServiceFieldsData", "SERVICEID"), serviceID, QueryConstants.EQUAL));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The synced data of the service " + serviceName + " could not be dropped", e);
		}
	}
}
