/*
 * Adds MSP actions to the request links built by the parent class. They are added only for
 * technicians who hold the ModifyRequests role. Each of "associate_contract", "set_billablility",
 * "change_account" and "print_jobsheet" is added as a post entry depending on its own condition.
 * The conditions are the billing settings, the contract's plan type, the account mapping in the
 * work-order data object, and whether the status is pending. One instance is built when the class
 * loads, from a class configured under "LINKS_API_UTIL" if that works, otherwise directly.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPLinksAPIUtil extends LinksAPIUtil {
	private static final Logger LOGGER = Logger.getLogger(MSPLinksAPIUtil.class.getName());
	
	private static MSPLinksAPIUtil util = null;
	static {
		try {
			ServiceDeskUtil.getInstance();
			util = (MSPLinksAPIUtil)(ServiceDeskUtil.getUtilClassInstance("LINKS_API_UTIL",null));
		}
		 catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while trying to get the instance of MSPLinksAPIUtil", e);
		}
		if(util == null){
			util = new MSPLinksAPIUtil();
		}
	}
	
	public static synchronized MSPLinksAPIUtil getInstance()
	{
		return util;
	}
	
	protected MSPLinksAPIUtil(){
		
	}
	
	public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO) throws Exception{
		
		JSONArray requestLinks = super.getRequestLinksDetails(woId, isTech, userId, woDO);
		
		// A null result from the parent is returned unchanged, with no MSP links.
		if(requestLinks != null){
			if(ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")){
				
				if(MSPBillingUtil.getInstance().allowBillingContractChangeInRequest() && MSPBillingUtil.getInstance().canAssociateBillingContractWithRoleCheck(woId)){
					addEntryForJSONObject("associate_contract", "post", requestLinks);
				}
				
				if(MSPBillingUtil.getInstance().isRequestInContract(woId)) {
					Long contractId = MSPBillingUtil.getInstance().getContractId(woId);
					String planType = MSPBillingUtil.getInstance().getPlanType(contractId);
					// Only requests inside a contract are considered. "Fixed Charge" plans get no
					// billability link; any other plan type, including null, gets one.
					if(!"Fixed Charge".equals(planType)){
						addEntryForJSONObject("set_billablility", "post", requestLinks);
					}
				}
				
				// The change-account link needs an account already mapped to the work order,
				// unless the SCP license is active.
				if( (woDO.containsTable("WorkOrderAccountMapping") && 
								(woDO.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID")!= null)
							) || ServiceDeskUtil.isSCPLicense()
				){
					addEntryForJSONObject("change_account", "post", requestLinks);
				}
				
				Long reqStatusId = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
				boolean isOnPendingStatus = HdServiceDeskUtil.getInstance().getIsPending(reqStatusId);
				
				// A non-pending status always allows jobsheet printing. A pending status allows it
				// only when the jobsheet "allow_anystatus" setting is true.
				if(!isOnPendingStatus || ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("jobsheet", "allow_anystatus")){
					addEntryForJSONObject("print_jobsheet", "post", requestLinks);
				}
				
			}
		}
		
		return requestLinks;
	}
}
