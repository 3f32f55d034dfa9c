// Stand-in for the analytics service client's sharing details (com.adventnet.zoho.client.report.ShareInfo).
package com.adventnet.zoho.client.report;

import java.util.List;
import java.util.Map;

public class ShareInfo {
    private List sharedUsers;
    private List groupMembers;
    private Map groupPermissions;
    private List databaseOwners;

    public List getSharedUsers() {
        return sharedUsers;
    }

    public List getGroupMembers() {
        return groupMembers;
    }

    public Map getGroupPermissions() {
        return groupPermissions;
    }

    public List getDatabaseOwners() {
        return databaseOwners;
    }
}
