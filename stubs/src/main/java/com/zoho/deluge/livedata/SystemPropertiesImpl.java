// Stand-in for the script engine's host properties base (com.zoho.deluge.livedata.SystemPropertiesImpl): what the
// product tells the engine about the running user and its limits.
package com.zoho.deluge.livedata;

import com.zoho.deluge.limitation.UserExecutionDetails;

import java.util.HashMap;

public abstract class SystemPropertiesImpl implements SystemProperties {
    public abstract String getAdminMailID();

    public abstract String getLoginMailID();

    public abstract Long getLoginZUID();

    public abstract HashMap<String, Object> getDelugeExecutionDetails();

    public abstract UserExecutionDetails getUserExecutionDetails();
}
