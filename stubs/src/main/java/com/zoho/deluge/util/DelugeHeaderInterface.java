// Stand-in for the script engine's request header hook (com.zoho.deluge.util.DelugeHeaderInterface).
package com.zoho.deluge.util;

import java.util.Map;

public interface DelugeHeaderInterface {
    void fillHeaders(Map<String, String> headerMap);
}
