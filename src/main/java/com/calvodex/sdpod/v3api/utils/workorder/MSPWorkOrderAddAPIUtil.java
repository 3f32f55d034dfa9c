/*
 * Customises adding a request for MSP accounts, sharing the same holder-based singleton pattern as
 * the general MSP utility. Before saving, a site name from non-requester users is resolved to a
 * site of the requester's account, and the account is derived from the site when none was
 * supplied. After saving, the general utility's status handling runs, so a request created as
 * Closed is billed. Site assignment for technician requesters prefers the account's default site.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPWorkOrderAddAPIUtil extends WorkOrderAddAPIUtil
{
    private static Logger logger = Logger.getLogger(MSPWorkOrderAddAPIUtil.class.getName());
    
    private static class ObjectHolder {
        public static MSPWorkOrderAddAPIUtil instance;
        static {
            try {
                instance = (MSPWorkOrderAddAPIUtil) HdServiceDeskUtil.getUtilClassInstance("WORKORDERADDAPI_UTIL", null);
                if (instance == null) {
                    instance = new MSPWorkOrderAddAPIUtil();
                }
            }
            catch (Exception e) {
                MSPWorkOrderAddAPIUtil.logger.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderAddAPIUtil:", e);
            }
        }
    }

    public MSPWorkOrderAddAPIUtil() throws Exception {
    }
    
    public static MSPWorkOrderAddAPIUtil getInstance() {
        return ObjectHolder.instance;
    }

	@Override
	public void setAddRequestPreDefaultValues(WorkOrder woBean) throws Exception
	{
		super.setAddRequestPreDefaultValues(woBean);
		
		MSPWorkOrder mspWoBean = (MSPWorkOrder) woBean;
		// Users of type "Requester" skip site-name validation; only other user types have the name
		// resolved.
		if (!(ServiceDeskUtil.getInstance().getUserType().equals("Requester"))) {
			// Site name is passed instead of ID and needs to be validated 
			this.validateSiteName(woBean);
		}
		if ((mspWoBean.has("site")) || mspWoBean.getSiteID() != null){
			// if site is there then account id is updated corresponding to the site id
			if (!(mspWoBean.has("account"))){
				// The site's account overwrites the account ID only when the request carries no
				// explicit account.
				Long siteAccount =  AccountUtil.getInstance().getAccountForSite(mspWoBean.getSiteID());
				mspWoBean.setAccountID(siteAccount);
			}
		}
		 
	}
	/**
	 * Resolution happens only for a non-technician requester and a non-null site name. A site ID
	 * already in the requester account's site map is kept. Otherwise the first map entry whose
	 * name matches case-insensitively sets the site ID, and no match throws SDPAPIException with
	 * code 20004.
	 */
	public void validateSiteName(WorkOrder woBean) throws Exception
	{
		MSPWorkOrder mspWoBean = (MSPWorkOrder) woBean;
		if (mspWoBean.getSiteName() != null) {
			HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
			if (woBean.getRequesterID() != null) {

				if (!(hdSdUtil.isTechnicianCheck(woBean.getRequesterID()))) {
					Long accId = AccountUtil.getInstance().getRequesterAccount(woBean.getRequesterID());
					Map<Long, String> siteMap = AccountUtil.getInstance().getSitesForAccount(accId);
					String siteName = mspWoBean.getSiteName();
					Long siteId = null;
					if (siteMap.containsKey(woBean.getSiteID())) {
						// site already belongs to the requester's account
					}
					else {
						for(Map.Entry<Long, String> entry : siteMap.entrySet())
						{
							if (siteName.equalsIgnoreCase(entry.getValue()))
							{
								siteId = entry.getKey();
								break;
							}
						}
						if (siteId != null) {
							woBean.setSiteID(siteId);
						}
						else {
							throw new SDPAPIException("sdp.api.v3.validation.account.site.name.invalid", 20004);
						}

					}

				}
			}
		}
	}
	
	@Override
	public void invokePostDBHandlingForAdd(WorkOrder woBean, DataObject woDO, EntityEvent event) throws Exception
	{
		super.invokePostDBHandlingForAdd(woBean, woDO, event);
		// The event operation is ADD here, so billing depends only on the new bean's status being
		// Closed.
		MSPWorkOrderAPIUtil.getInstance().invokeStatusChangeRelatedOperation(woBean, event);
	}

	@Override
	protected void assignRequesterSite(WorkOrder woBean) throws Exception {
		MSPWorkOrder mspWOBean = (MSPWorkOrder) woBean;
	    Long accountID = mspWOBean.getAccountID();
	    Long requesterID = mspWOBean.getRequesterID(); 
	    if(accountID!=null && ServiceDeskUtil.getInstance().isTechnicianCheck(requesterID)) {
	    	Long accountDefaultSite = AccountUtil.getInstance().getDefaultSiteForAccount(accountID);
	    	Map userSites = AccountUtil.getInstance().getSitesForAccount(accountID,requesterID);
	    	if(userSites.containsKey(accountDefaultSite)) {
	    		mspWOBean.setSiteID(accountDefaultSite);
	    	}else {	
	    		Iterator itr = userSites.keySet().iterator();
	    		if(itr.hasNext()) {
	    			Object key = itr.next();
	    			mspWOBean.setSiteID((Long)key);
	    		}
	    	}
	    }else {
	    	super.assignRequesterSite(woBean);
	    }
	}
}
