/*
 * Prepares the account and site of a managed-service work order before the parent work order
 * validator runs. Outside the SCP license, a null account is rejected. The account is then filled
 * from its name or from the site, and the site from its name within that account. Two overridden
 * methods let requester lookup and new-requester creation use the work order's account and site.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorkOrderValidator extends WorkOrderValidator {

    private static final Logger LOGGER = Logger.getLogger(MSPWorkOrderValidator.class.getName());

    public MSPWorkOrderValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
        // Order matters: the account must be settled before setSiteIDBasedOnName, because the site
        // name is looked up within the account.
        restrictSettingAccountIDToNull(newBean);
        setAccountIDBasedOnName(newBean);
        setSiteIDBasedOnName(newBean);
        super.validateAndPreProcess(oldBean,newBean);
    }
    private void restrictSettingAccountIDToNull(EntityBeanObject newBean) throws Exception {
        if(ServiceDeskUtil.isSCPLicense()){
            return;
        }
        // Only an account explicitly sent as null or JSON null is rejected. Leaving the field out
        // is allowed.
        if(newBean.isUserGivenField("account")){
            MSPWorkOrder mspWONewBean = (MSPWorkOrder) newBean;
            JSONObject accountJSON = (JSONObject) newBean.get("account");
            if(accountJSON == null || JSONObject.NULL.equals(accountJSON)){
                LOGGER.log(Level.SEVERE, "Setting Account to null is restricted");
                throw new SDPAPIException("Setting Account to null is restricted", 4001, "account");
            }
        }
    }

    /**
     * The requester name is looked up within the work order's site and account, either of which
     * may be null.
     */
    protected Long searchForUserWithName(JSONObject requesterJSON, EntityBeanObject newBean) throws Exception {
        MSPWorkOrder woNewBean = (MSPWorkOrder) newBean;
        String userName = requesterJSON.getString("name");
        Long accountID = woNewBean.getAccountID();
        Long siteID = woNewBean.getSiteID();
        Long userID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, userName, siteID, accountID);
        return userID;
    }

    /**
     * Applies only when the requester object has a name. It gives the new requester the site's
     * unassigned department and the work order's account, whichever of site and account are known.
     */
    protected JSONObject updatePropsForNewUserFromRequest (JSONObject requesterJSON,EntityBeanObject newBean)throws Exception {
        MSPWorkOrder woNewBean = (MSPWorkOrder) newBean;
        if(requesterJSON.has("name")) {
            Long siteID = woNewBean.getSiteID();
            Long accountID = woNewBean.getAccountID();
            if(siteID != null){
                Long deptID = MSPWorkOrderUtil.getInstance().getUnassignedDepartmentForSite(siteID);
                requesterJSON.put("department", EntityBeanUtil.getTempObject("department", deptID));
            }
            if(accountID != null){
                EntityBeanObject accountObj = Entity.getByName("account").getNewBeanObject();
                accountObj.setId(accountID);
                requesterJSON.put("account", accountObj);
            }
        }
        return requesterJSON;
    }
    
    private void setAccountIDBasedOnName(EntityBeanObject newBean) throws Exception{
        MSPWorkOrder woNewBean = (MSPWorkOrder) newBean;
    	String accountName = woNewBean.getAccountName();
		// A name is used only when no account ID is set. An unknown name leaves the account ID
		// unset.
		if(accountName!=null && woNewBean.getAccountID() == null) {
			Long accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
			if(accountId!=null) {
				woNewBean.setAccountID(accountId);
			}
		}
		Long siteId = woNewBean.getSiteID();
		// The site's account wins when there is no account, or when the user sent a site without
		// an account. With account 3 on the bean and only site 8 sent, the account becomes site
		// 8's account.
		if(siteId!=null && (woNewBean.getAccountID() == null || (newBean.isUserGivenField("site") && !newBean.isUserGivenField("account")))) {//No I18N
			Long siteAccount = AccountUtil.getInstance().getAccountForSite(siteId);
			woNewBean.setAccountID(siteAccount);
		}
	}
	
	private void setSiteIDBasedOnName(EntityBeanObject newBean) throws Exception {
        MSPWorkOrder woNewBean = (MSPWorkOrder) newBean;
        String siteName = woNewBean.getSiteName();
		// A site name is resolved only when no site ID is set and an account ID is known, since
		// the lookup is scoped to that account.
		if(siteName!=null && woNewBean.getSiteID() == null) {
			Long accountId = woNewBean.getAccountID();
			if(accountId!=null) {
				Long siteId = AccountUtil.getInstance().getSiteId(accountId, siteName);
				if(siteId!=null) {
					woNewBean.setSiteID(siteId);
				}
			}
		}
    }
    
}
