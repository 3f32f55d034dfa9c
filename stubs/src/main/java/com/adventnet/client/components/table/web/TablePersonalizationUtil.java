// Stand-in for the web client's table personalization (com.adventnet.client.components.table.web.TablePersonalizationUtil):
// a user's column widths, kept as user preferences.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.UserPersonalizationAPI;

public class TablePersonalizationUtil {

    public static void updateColumnWidthForUser(String viewName, Long accountId, String columnName, String width) throws Exception {
        UserPersonalizationAPI.setUserPreference(viewName + "." + columnName + ".WIDTH", accountId, width);
    }
}
