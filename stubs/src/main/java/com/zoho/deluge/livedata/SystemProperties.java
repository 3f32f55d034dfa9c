// Stand-in for the script engine's host properties (com.zoho.deluge.livedata.SystemProperties).
package com.zoho.deluge.livedata;

public interface SystemProperties {
}
