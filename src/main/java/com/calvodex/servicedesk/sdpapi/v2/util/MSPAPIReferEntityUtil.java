/*
 * Supplies the allowed-value lists for reference-entity fields. It answers account, site,
 * work-log-type, billing and account types itself and passes every other type to the parent class.
 * Every list it builds itself goes through restructureAllowedValuesJson. One shared instance is
 * created on first use: a class configured under "REFERENTITY_UTIL" is preferred, and this class
 * is the fallback. That setup also points the parent's apiDeclUtil at the MSP declarations helper.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPAPIReferEntityUtil extends SDPAPIReferEntityUtil
{
	
	private static Logger logger = Logger.getLogger(MSPAPIReferEntityUtil.class.getName());
	
	/**
	 * The static block runs once, on the first call to getInstance. JVM class initialisation sets
	 * the instance and apiDeclUtil together before any caller can see them.
	 */
	private static class ObjectHolder{
		public static MSPAPIReferEntityUtil instance = null;
		static {
			try {
				// A failed lookup or a failed cast is caught and logged here. The null check below
				// then falls back to a plain instance.
				instance = (MSPAPIReferEntityUtil) ServiceDeskUtil.getUtilClassInstance("REFERENTITY_UTIL", null);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPAPIReferEntityUtil:",e);
			}
			if(instance == null){
				instance = new MSPAPIReferEntityUtil();
			}
			// Runs whether the configured class or the fallback was used.
			APIReferEntityUtil.apiDeclUtil = MSPAPIDeclarationsUtil.getInstance();
		}
    }
	
	public static MSPAPIReferEntityUtil getInstance(){ return ObjectHolder.instance; }
	
	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception {
		// Both account types return the same read-only account list, built for the current user's
		// id.
		if("ReferEntity_Available_Accs".equals(referEntityType) || "ReferEntity_Associated_Accs".equals(referEntityType)) {
			return restructureAllowedValuesJson(AccountUtil.getInstance().getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
		} else if("ReferEntity_Site".equals(referEntityType) && apiForm != null) {
			String submitAction =((SDPAPIForm)apiForm).getModuleExecutor().getSubmitAction();
			if("ViewProjectTemplate".equals(submitAction)) {
				Long entityID =((SDPAPIForm)apiForm).getEntityID();
				if(entityID != null) {
					List<Long> accList = MSPProjectTemplateUtil.getInstance().getAccountsForProjectTemplate(entityID);
					// Sites are listed only when the template maps to exactly one account. For
					// example, accounts [7] give the sites of account 7, while [] or [7, 9] give
					// restructureAllowedValuesJson(null).
					if(accList.size()==1){
						Long accId = accList.get(0);
						return restructureAllowedValuesJson(AccountUtil.getInstance().getSitesForAccount(accId));
					}else if(accList.size()>1 || accList.size()==0){
						return restructureAllowedValuesJson(null);
					}
				}
			} else if ("ProjectTemplateNewForm".equals(submitAction)) {
				return restructureAllowedValuesJson(null);
			}
		} else if("ReferEntity_Work_Log_Type".equals(referEntityType)) {
			return restructureAllowedValuesJson(WorkLogUtil.getInstance().getAllWorkLogTypes());
		} else if("ReferEntity_ServicePlan".equals(referEntityType)) {
			return restructureAllowedValuesJson(MSPBillingUtil.getInstance().getServicePlanNames());
		} else if("ReferEntity_BillingMode".equals(referEntityType)) {
			return restructureAllowedValuesJson(MSPBillingUtil.getInstance().getBillingModes());
		} else if("ReferEntity_BillCycle".equals(referEntityType)) {
			return restructureAllowedValuesJson(MSPBillingUtil.getInstance().getBillcycles());
		} else if("ReferEntity_ServicePlanType".equals(referEntityType)) {
			return restructureAllowedValuesJson(MSPBillingUtil.getInstance().getSPTypes());
		} else if("ReferEntity_Account".equals(referEntityType)) {
			return restructureAllowedValuesJson(AccountUtil.getInstance().getAllAccounts());
		}
		// Reached for any type not handled above, and for site requests that match none of the
		// inner cases.
		return super.getReferEntityAllowedValues(referEntityType, apiForm);
	}

}
