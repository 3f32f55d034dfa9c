/*
 * Answers the ProductDataProvider hooks with fixed values: no admin users, every domain an
 * application domain, and domain ids used for mapping AD sync tables.
 */
package com.calvodex.adsf.utils;

import com.calvodex.ads.fw.util.ProductDataProvider;

public class SDProductDataProviderUtil extends ProductDataProvider {
  @Override
  public boolean isAdminUser(String loginName, String domain) {
    return false;
  }

  @Override
  public boolean isApplicationDomain(String domain) {
    return true;
  }

  @Override
  public boolean useDomainIdForMappingADSyncTables() {
    return true;
  }

}
