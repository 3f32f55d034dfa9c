// Stand-in for the sign-in framework's product data hooks (com.calvodex.ads.fw.util.ProductDataProvider): by default no
// user is the product's administrator, every domain is the application's, sync tables are mapped by domain name.
package com.calvodex.ads.fw.util;

public class ProductDataProvider {
    public boolean isAdminUser(String loginName, String domain) {
        return false;
    }

    public boolean isApplicationDomain(String domain) {
        return true;
    }

    public boolean useDomainIdForMappingADSyncTables() {
        return false;
    }
}
