/*
 * Limits action-menu admin queries in the MSP setup. Search criteria go through
 * excludeUnimplementedMenus before the parent applies them. Template details are fetched while the
 * thread-local account map is swapped for one mapping "1" to "0". The single instance is created
 * eagerly when the class loads.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.HashMap;

import org.json.JSONObject;

public class MSPAPIActionMenusUtil extends SDPAPIActionMenusUtil {

	private static MSPAPIActionMenusUtil mspReqUtil = new MSPAPIActionMenusUtil();

	public static MSPAPIActionMenusUtil getInstance() {
		return mspReqUtil;
	}

	protected void setSearchCriteria(SelectQueryImpl sq, Criteria searchFieldCriteria) {
		Criteria exclude = MSPDCCommonUtil.excludeUnimplementedMenus(searchFieldCriteria);
		super.setSearchCriteria(sq, exclude);
	}

	@Override
	public JSONObject getAllTemplateDetails() {
		// Kept in a local so the finally block can put back the caller's map, even if it is null
		// or the parent call throws.
		HashMap resources = MSPThreadLocal.get();
		try{
			//temporarily replace the thread-local account map while fetching template details,
			//the previous map is restored afterwards
			HashMap accMap = new HashMap();
			accMap.put("1", "0");
			MSPThreadLocal.set(accMap);
			return super.getAllTemplateDetails();
		}
		finally{
			MSPThreadLocal.set(resources);
		}
	}
}
