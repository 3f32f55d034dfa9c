// Stand-in for the sign-in framework's on-premise product hooks (com.calvodex.ads.fw.onpremise.product.OnpremProductImpl):
// by default the directory sync tables are mapped by domain name.
package com.calvodex.ads.fw.onpremise.product;

public class OnpremProductImpl {
    public boolean useDomainIdForMappingADSyncTables() {
        return false;
    }
}
