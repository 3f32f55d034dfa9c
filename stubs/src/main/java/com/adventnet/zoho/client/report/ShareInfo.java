// Stand-in for the analytics service client's sharing details (com.adventnet.zoho.client.report.ShareInfo).
package com.adventnet.zoho.client.report;

import java.util.Set;
import java.util.Map;

public class ShareInfo {
    private Set sharedUsers;
    private Set groupMembers;
    private Map groupPermissions;
    private Set databaseOwners;

    public Set getSharedUsers() {
        return sharedUsers;
    }

    public Set getGroupMembers() {
        return groupMembers;
    }

    public Map getGroupPermissions() {
        return groupPermissions;
    }

    public Set getDatabaseOwners() {
        return databaseOwners;
    }
}
