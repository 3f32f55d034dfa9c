/*
 * Overrides the inherited setting so useDomainIdForMappingADSyncTables always returns true.
 */
package com.calvodex.adsf.utils;

import com.calvodex.ads.fw.onpremise.product.OnpremProductImpl;

public class SDPOnpremProductImpl extends OnpremProductImpl {

	@Override
	public boolean useDomainIdForMappingADSyncTables() {
		return true;
	}

}
