/*
 * Checks MSP work orders before they are saved, so that account, site, category and template agree
 * with each other, with the requester and with the acting user. invokePreDBInputValidations drives
 * the checks: outside an SCP license it runs restrictAccountChange on update, then the site,
 * category and template checks in that order, then the inherited validations. Operation and user
 * id come from the passed APIRequest, while the transient work-order object and the bulk flag come
 * from APIContext's current request. Failures throw SDPAPIException with a message key and codes
 * 20001 to 20005. Some mail-created adds instead get a default account and site written back into
 * the new bean.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclass of WorkOrderValidationUtil that adds account-scoped rules and widens the template
 * availability check to the work order's account.
 */
public class MSPWorkOrderValidationUtil extends WorkOrderValidationUtil {

    /**
     * Set once in the constructor and used to log a warning before each validation failure is
     * thrown.
     */
    private MSPWorkOrderAPIUtil woAPIUtil = null;
    private static java.util.logging.Logger logger = Logger.getLogger(WorkOrderValidationUtil.class.getName());

    // Use Holder pattern, so that new instance doesn't get created unnecessarily during class loading
    private static class ObjectHolder {

        static {
            // A registered implementation under the key WORKORDERVALIDATION_UTIL takes precedence
            // over a plain instance. If anything throws, the error is only logged, instance stays
            // null and getInstance returns null.
            try {
                ServiceDeskUtil.getInstance();
                instance = (MSPWorkOrderValidationUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERVALIDATION_UTIL", null);
                if (ObjectHolder.instance == null) {
                    instance = new MSPWorkOrderValidationUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderValidationUtil:", e);
            }
        }
        /**
         * Assigned only by the static block above, which runs on the first access to ObjectHolder.
         */
        public static MSPWorkOrderValidationUtil instance;
    }

    /**
     * Reading ObjectHolder.instance is what triggers the holder's class loading, so the instance
     * is built on the first call.
     */
    public static MSPWorkOrderValidationUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Can throw if MSPWorkOrderAPIUtil.getInstance() fails, which the holder's static block
     * catches and logs.
     */
    public MSPWorkOrderValidationUtil() throws Exception {
        woAPIUtil = MSPWorkOrderAPIUtil.getInstance();
    }

    /**
     * Order matters: the site check may reset the account on mail-created adds, and the category
     * and template checks then read the account left in the bean. An account change is rejected
     * before any of these run.
     */
    @Override
    public void invokePreDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> modifiedFields) throws SDPAPIException, Exception {
        EntityOperation operation = request.operation;
        if (!ServiceDeskUtil.isSCPLicense()) {
            if (EntityOperation.UPDATE.equals(operation)) {
                restrictAccountChange(request, woOldBean, woNewBean);
            }
            validateAndSetAccountSite(request, woOldBean, woNewBean);
            validateAndSetAccountCategory(request, woOldBean, woNewBean);
            validateAndSetAccountTemplate(request, woOldBean, woNewBean);
        }
        super.invokePreDBInputValidations(request, woOldBean, woNewBean, modifiedFields);
    }

    /**
     * Runs only when both requester and account are set. The requester-account check is optional,
     * but the site check runs whenever a site is given.
     */
    private void validateAndSetAccountSite(APIRequest request, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {
        logger.info("Inside validateAndSetAccountSite");
        HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) newBean;
        EntityOperation operation = request.operation;
        WorkOrderTransientObject woTransObj = MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        Long requesterId = mspWoNewBean.getRequesterID();
        if (requesterId != null) {
            // Unboxed below, so a null result would fail at the technician branch.
            Boolean isTechnician = hdSdUtil.isTechnicianCheck(requesterId);
            if ((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && mspWoNewBean.getAccountID() != null) {
                Long newAccountID = mspWoNewBean.getAccountID();
                logger.log(Level.FINE, "AccountID from new bean:" + newAccountID);
                // Returns false when the rules let the requester belong to another account, and
                // skips the mismatch handling.
                if (doRequesterAccountValidation(mspWoNewBean, (MSPWorkOrder) oldBean, operation, woTransObj)) {
                    if (isTechnician) {
                        // A technician passes if the account is the MSP organization or one of the
                        // technician's own accounts.
                        if (!(AccountUtil.getInstance().getMSPOrganization().equals(newAccountID))) {
                            ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(requesterId);
                            if (!userAccounts.contains(newAccountID)) {
                                handleRequesterAccountMismatch(mspWoNewBean, woTransObj, operation, requesterId, isTechnician);
                            }
                        }
                    } else {
                        // A non-technician has a single account, and the work order's account must
                        // equal it.
                        Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterId);
                        logger.log(Level.FINE, "Requester has been changed and belongs to Account:{0}", requesterAccount);
                        if (!newAccountID.equals(requesterAccount)) {
                            handleRequesterAccountMismatch(mspWoNewBean, woTransObj, operation, requesterId, isTechnician);
                        }
                    }
                }
                if (mspWoNewBean.getSiteID() != null) {
                    Long newSiteID = mspWoNewBean.getSiteID();
                    Long siteAccId = AccountUtil.getInstance().getAccountForSite(newSiteID);
                    // Falls back to deleted sites so that a work order still pointing at a removed
                    // site can be validated.
                    if (siteAccId == null) {
                        siteAccId = AccountUtil.getInstance().getAccountForDeletedSite(newSiteID);
                    }
                    // Example: site 12 belongs to account 3 while the work order says account 4,
                    // which gives error 20001 on field site.
                    if (!(siteAccId.equals(newAccountID))) {
                        woAPIUtil.logWarningMessage(this, "Account Site validation failed. Field : Account, Site");
                        throw new SDPAPIException("sdp.api.v3.validation.account.site.invalid", 20001, "site");
                    }
                    // The system user and MSP requesters from mail skip this check; any other
                    // acting user must have access to the account itself.
                    if (!ServiceDeskUtil.getInstance().getSystemUser().equals(request.userId) && !isMSPRequesterFromMail(request.userId, woTransObj)) {
                        ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(request.userId);
                        if (!userAccounts.contains(newAccountID)) {
                            woAPIUtil.logWarningMessage(this, "User does not have permission over this Site");
                            throw new SDPAPIException("sdp.api.v3.validation.account.site.invalid", 20001, "site");
                        }
                    }
                }
            }
        }
    }

    /**
     * Only mail-created adds are repaired, while every other mismatch fails with 20004. A
     * technician is moved to the MSP organization and a requester to their own account. The
     * account's default site is then set, or the site is cleared when no account is found.
     */
    private void handleRequesterAccountMismatch(MSPWorkOrder woBean, WorkOrderTransientObject woTrans, EntityOperation operation, Long requesterId, boolean isTechnician) throws SDPAPIException, Exception {
        if (EntityOperation.ADD.equals(operation) && woTrans.getIsFromMail()) {
            logger.log(Level.INFO, "Requester-Site Validation Failed. So setting default site and account.");
            Long accountID = null;
            if (isTechnician) {
                accountID = AccountUtil.getInstance().getMSPOrganization();
            } else {
                accountID = AccountUtil.getInstance().getRequesterAccount(requesterId);
            }
            woBean.setAccountID(accountID);
            if (accountID != null) {
                Long siteID = AccountUtil.getInstance().getDefaultSiteForAccount(accountID);
                woBean.setSiteID(siteID);
            } else {
                woBean.setSiteID(null);
            }
        } else {
            throw new SDPAPIException("sdp.api.v3.validation.account.site.name.invalid", 20004);
        }
    }

    /**
     * Runs only on add or update when both account and category are set; subcategory and item are
     * checked only in that they are cleared below.
     */
    private void validateAndSetAccountCategory(APIRequest request, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {
        logger.info("Inside validateAndSetAccountCategory");
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) newBean;
        EntityOperation operation = request.operation;
        if ((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && mspWoNewBean.getAccountID() != null && mspWoNewBean.getCategoryID() != null) {
            Long newAccountID = mspWoNewBean.getAccountID();
            Long newCategoryID = mspWoNewBean.getCategoryID();
            // The returned map is keyed by category id, so containsKey tells whether the category
            // is offered for the account.
            Map categoryMap = MSPDeskUtil.getInstance().getCategoryHash(newAccountID, true, false);
            if (!categoryMap.containsKey(newCategoryID)) {
                // In a bulk operation that moves the work order to another account, an invalid
                // category is cleared together with subcategory and item instead of failing the
                // batch.
                if (APIContext.getAPIRequest().isBulkOperation() && newAccountID != null && !newAccountID.equals(((MSPWorkOrder) oldBean).getAccountID())) {
                    mspWoNewBean.setCategoryID(null);
                    mspWoNewBean.setSubCategoryID(null);
                    mspWoNewBean.setItemID(null);
                } else {
                    // Lets an update keep a category that is no longer valid for the account, as
                    // long as the category was not changed.
                    if (EntityOperation.UPDATE.equals(operation) && newCategoryID.equals(((MSPWorkOrder) oldBean).getCategoryID())) {
                        // An unchanged category is accepted on update
                    } else {
                        woAPIUtil.logWarningMessage(this, "Account Category validation failed. Field : Account, Category");
                        throw new SDPAPIException("sdp.api.v3.validation.account.category.invalid", 20002, "category");
                    }
                }
            }
        }
    }

    /**
     * Accepts the account only if the acting user can see it and the template is not restricted to
     * other accounts.
     */
    private void validateAndSetAccountTemplate(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception {
        logger.info("Inside validateAndSetAccountTemplate");
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) woNewBean;
        EntityOperation operation = request.operation;
        Long newTemplateId = woNewBean.getTemplateID();
        // Evaluated before the operation check, so it runs even when the account check below is
        // skipped.
        Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateId);
        if ((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && mspWoNewBean.getAccountID() != null) {
            Long newAccountID = mspWoNewBean.getAccountID();
            LinkedHashMap allAccounts = new LinkedHashMap();
            WorkOrderTransientObject woTransObj = MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // The system user and MSP requesters from mail see every account; the read-only map is
            // copied so it is never altered here. Other users see only their own accounts.
            if (ServiceDeskUtil.getInstance().getSystemUser().equals(request.userId) || isMSPRequesterFromMail(request.userId, woTransObj)) {
                allAccounts = new LinkedHashMap(AccountUtil.getInstance().getAllAccounts_ReadOnly());
            } else {
                allAccounts = (LinkedHashMap) AccountUtil.getInstance().getAllAccounts(request.userId);
            }
            // Cloned because retainAll on keySet removes entries from the map itself, which must
            // not touch allAccounts.
            LinkedHashMap availableAccounts = (LinkedHashMap) allAccounts.clone();
            //Check whether the template is restricted to specific accounts
            Set selectedAccountsSet = MSPRequestTemplateAPIHandler.getInstance().getAssociatedAccountsSet(newTemplateId, isCatalogTemplate);
            //this set contains the accounts to which this template has been restricted
            if (!selectedAccountsSet.isEmpty()) {
                // An empty set means the template is unrestricted. Example: the user sees {A, B,
                // C} and the template allows {B, D}, so only B remains.
                availableAccounts.keySet().retainAll(selectedAccountsSet);
            }
            if (!availableAccounts.containsKey(newAccountID)) {
                // An update that keeps both account and template is accepted even if the pair no
                // longer qualifies.
                if (EntityOperation.UPDATE.equals(operation) && newAccountID.equals(((MSPWorkOrder) woOldBean).getAccountID())
                        && ((MSPWorkOrder) woNewBean).getTemplateID().equals(((MSPWorkOrder) woOldBean).getTemplateID())) {
                    // Unchanged account and template are accepted on update
                } else {
                    woAPIUtil.logWarningMessage(this, "Account Template validation failed. Field : Account, Template");
                    throw new SDPAPIException("sdp.api.v3.validation.account.template.invalid", 20003, "template");
                }
            }
        }
    }

    /**
     * Rejects only a real switch between two non-null accounts: old 5 to new 7 fails with 20005,
     * while old null to new 7 passes.
     */
    private void restrictAccountChange(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception {
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) woNewBean;
        if (allowAccountChange(mspWoNewBean)) {
            return;
        }
        MSPWorkOrder mspWoOldBean = (MSPWorkOrder) woOldBean;
        Long newAccountId = mspWoNewBean.getAccountID();
        Long oldAccountId = mspWoOldBean.getAccountID();
        logger.log(Level.FINE, "Changing account from {0} to {1}", new Object[]{newAccountId, oldAccountId});
        if (oldAccountId != null && newAccountId != null && !newAccountId.equals(oldAccountId)) {
            woAPIUtil.logWarningMessage(this, "Changing Account is restricted");
            throw new SDPAPIException("api.v3.validation.account.change.restricted", 20005);
        }
    }

    /**
     * Strips the four billing keys when there is no logged-in user or the user lacks
     * billing-contract view permission.
     */
    public void removeBillingDetailsIfNotAllowed(WorkOrder woBean) throws Exception {
        logger.log(Level.FINE, "Inside removeBillingDetailsIfNotAllowed");
        if (ServiceDeskUtil.getInstance().getLoggedInUserCredentials() == null || !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
            woBean.remove("accountcontract");
            woBean.remove("is_billable");
            woBean.remove("billing_status");
            woBean.remove("is_request_contract_applicable");
        }
    }

    /**
     * Public entry that first resolves the transient object from the given request, and returns
     * false when none is attached.
     */
    public boolean isMSPRequesterFromMail(Long requester, APIRequest apiRequest) {
        WorkOrderTransientObject woTransObj = MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        if (woTransObj != null) {
            return isMSPRequesterFromMail(requester, woTransObj);
        }
        return false;
    }

    /**
     * True only for mail-created work orders whose requester is an MSP requester. Lookup errors
     * are logged and treated as false.
     */
    private boolean isMSPRequesterFromMail(Long requester, WorkOrderTransientObject woTransObj) {
        try {
            return woTransObj.getIsFromMail() && MSPDeskUtil.getInstance().isMSPRequester(requester);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to check for MSP Requester:", e);
            return false;
        }
    }

    /**
     * Allowed for an explicit change-account action, or in a bulk operation when the requester's
     * site belongs to the MSP organization.
     */
    private boolean allowAccountChange(MSPWorkOrder woNewBean) throws Exception {
        if (woNewBean.isChangeAccountAction()) {
            return true;
        } else if (APIContext.getAPIRequest().isBulkOperation() && isUserFromMSPAccount(woNewBean)) {
            return true;
        }
        return false;
    }

    private boolean isUserFromMSPAccount(MSPWorkOrder woNewBean) throws Exception {
        Long requesterId = woNewBean.getRequesterID();
        // A requester with no site is never counted as an MSP-account user.
        Long userSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
        if (userSite != null && AccountUtil.getInstance().getMSPOrganization().equals(AccountUtil.getInstance().getAccountForSite(userSite))) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the requester must belong to the new account. An add skips the check if
     * requesters may span accounts or it is a mail MSP requester. Any other operation returns
     * true.
     */
    private boolean doRequesterAccountValidation(MSPWorkOrder newBean, MSPWorkOrder oldBean, EntityOperation operation, WorkOrderTransientObject woTransObj) throws Exception {
        Long requesterId = newBean.getRequesterID();
        if (EntityOperation.ADD.equals(operation)) {
            if (MSPDeskUtil.getInstance().allowRequesterAcrossAccount() || isMSPRequesterFromMail(requesterId, woTransObj)) {
                // Requesters allowed across accounts, or MSP requesters from mail, skip requester-account validation.
                return false;
            }
        } else if (EntityOperation.UPDATE.equals(operation)) {
            // Safe to call equals here because the only caller reaches this method with a non-null
            // requester.
            boolean isRequesterNotChanged = requesterId.equals(oldBean.getRequesterID());
            if (allowAccountChange(newBean)) {
                if (newBean.isChangeAccountAction()) {
                    if (MSPDeskUtil.getInstance().allowRequesterAcrossAccount() && isRequesterNotChanged) {
                        // Requesters allowed across accounts and requester is not changed, so skip account validation.
                        return false;
                    }
                } else if (APIContext.getAPIRequest().isBulkOperation() && MSPDeskUtil.getInstance().isMSPRequester(requesterId)) {
                    // Bulk update with an MSP requester, so skip account validation.
                    return false;
                }
            } else if (isRequesterNotChanged) {
                // A plain update that keeps the requester is not rechecked.
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the inherited check with the work order's account placed under key "1" of the
     * MSPThreadLocal map, so availability is judged for that account.
     */
    @Override
    public boolean isTemplateAvailable4User(WorkOrder woNewBean) throws Exception {
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) woNewBean;
        HashMap mspThreadLocalMap = MSPThreadLocal.get();
        // Kept so the caller's value can be restored; a previous null is put back as null.
        String persistentAccountId = (String) mspThreadLocalMap.get("1");
        String accountId = mspWoNewBean.getAccountID().toString();
        Boolean authorized = false;
        try {
            mspThreadLocalMap.put("1", accountId);
            MSPThreadLocal.set(mspThreadLocalMap);
            authorized = super.isTemplateAvailable4User(woNewBean);
        } finally {
            mspThreadLocalMap.put("1", persistentAccountId);
            MSPThreadLocal.set(mspThreadLocalMap);
        }
        return authorized;
    }

}
