/*
 * Supplies fixed system properties for on-premise Deluge execution: empty admin and login mail
 * IDs, logging turned on, and a product number of 100. The one OnPremiseUserExecutionDetails
 * created with this object is returned on every call.
 */
package com.calvodex.deluge.onpremise.execute;

import com.zoho.deluge.limitation.UserExecutionDetails;
import com.zoho.deluge.livedata.SystemPropertiesImpl;

import java.util.HashMap;

public class OnPremiseSystemPropertiesImpl extends SystemPropertiesImpl {
	
	/**
	 * Created once for each properties instance, so its limit counters and start time are shared
	 * by every caller of getUserExecutionDetails.
	 */
	OnPremiseUserExecutionDetails onpermis=new OnPremiseUserExecutionDetails();
	@Override
	public String getAdminMailID() {
		return "";
	}

	@Override
	public String getLoginMailID() {
		return "";
	}

	@Override
	public boolean isLoggerEnabled() {
		return true;
	}

	@Override
	public HashMap<String, Object> getDelugeExecutionDetails() {
		HashMap<String, Object> delugeExecutionDetails = new HashMap<String, Object>();
		delugeExecutionDetails.put("CURRENT_PRODUCTNUMBER", 100 );
		return delugeExecutionDetails;
	}

	@Override
	public UserExecutionDetails getUserExecutionDetails() {
		return onpermis;
	}

}
