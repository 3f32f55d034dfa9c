/*
 * Supplies fixed on-premise values for Deluge system properties. Admin and login mail IDs are
 * empty strings, the login ZUID is 0 and logging is on. Each instance owns one
 * OnPremiseUserExecutionDetails, created with it, which counts task limits for as long as the
 * properties object lives. Every call to getDelugeExecutionDetails builds a new map holding
 * product number 100 and a header filler that adds a User-Agent of "Deluge".
 */
package com.calvodex.deluge.onpremise.execute;

import com.zoho.deluge.limitation.UserExecutionDetails;
import com.zoho.deluge.livedata.SystemPropertiesImpl;
import com.zoho.deluge.util.DelugeHeaderInterface;

import java.util.HashMap;
import java.util.Map;

public class OnPremiseSystemPropertiesImpl extends SystemPropertiesImpl {

    /**
     * Created once per properties instance, which also fixes that tracker's execution start time.
     */
    OnPremiseUserExecutionDetails onpermis = new OnPremiseUserExecutionDetails();
    @Override
    public String getAdminMailID() {
        return "";
    }

    @Override
    public String getLoginMailID() {
        return "";
    }

    @Override
    public Long getLoginZUID() {
        return 0L;
    }
    
    public boolean isLoggerEnabled(){
        return true;
    }

    @Override
    public HashMap<String, Object> getDelugeExecutionDetails() {
        // A new map on each call, so callers may change it without affecting later calls.
        HashMap<String,Object> delugeExecutionDetails = new HashMap<>();
        delugeExecutionDetails.put("CURRENT_PRODUCTNUMBER",100);
        delugeExecutionDetails.put("customHeaders",new OnpremiseDelugeHeaders());
        return delugeExecutionDetails;
    }

    @Override
    public UserExecutionDetails getUserExecutionDetails() {
        return onpermis;
    }

    public class OnpremiseDelugeHeaders implements DelugeHeaderInterface {

        @Override
        public void fillHeaders(Map<String, String> headerMap) {
            // Map.put replaces any User-Agent already in headerMap.
            headerMap.put(USER_AGENT, "Deluge");
        }
        
       public static final String USER_AGENT = "User-Agent";
    }
}
