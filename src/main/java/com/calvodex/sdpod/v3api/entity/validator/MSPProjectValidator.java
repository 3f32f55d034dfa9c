/*
 * Validates a project create or update against its managed-service account before the parent
 * project validator runs. It first settles one account ID, then records it as the thread's
 * account. The account comes from the request, from the existing project on update, or from the
 * site on create. It then checks that the template, site, requester and department in the request
 * belong to that account. Requester and department names are turned into IDs within that account.
 * The account field is removed from the bean before the parent validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.List;

import org.json.JSONObject;

public class MSPProjectValidator extends ProjectValidator {
    public static final String EMAIL_ID = "email_id";
    /**
     * Set per call by validateAndGetProjectAccountID and read in validateAndPreProcess; it is true
     * only when a create took its account from the site.
     */
    boolean skipProjectAccountSiteValidation;
    public MSPProjectValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The flag is an instance field, so it must be cleared here or a value left from an
        // earlier create on the same instance would skip the site check.
        skipProjectAccountSiteValidation = false;
        EntityOperation operationName = APIContext.getAPIRequest().operation;
        boolean isUpdateCall = operationName.equals(EntityOperation.UPDATE);
        Long accountID                                         = this.validateAndGetProjectAccountID(oldBean, newBean, isUpdateCall);
        // The account is stored for the thread before any of the account checks or the parent
        // validation run.
        AccountUtil.getInstance().setThreadLocalAccount(accountID);
		this.validateAccountAndProjectTemplate(accountID, newBean);
        // When the account was derived from the site, the pair cannot disagree, so the
        // site-account check is skipped.
        if (!skipProjectAccountSiteValidation) {
            this.validateProjectAccountAndSite(accountID, newBean);
        }
        this.validateAccountAndRequester(accountID, newBean);
        this.validateAccountAndDepartment(accountID,newBean);
        // Runs only after every account check has read the field, so the parent validator receives
        // the bean without it.
        this.removeAccountFromBean(newBean);
        super.validateAndPreProcess(oldBean, newBean);
    }

    /**
     * Four cases: create with an account (it must be among the user's accounts), update with an
     * account (it must equal the stored one), update without one (the stored one is reused), and
     * create without one (it is read from the site and the site check is switched off).
     */
    protected Long validateAndGetProjectAccountID(EntityBeanObject oldBean, EntityBeanObject newBean, boolean isUpdateCall) throws  Exception{
        Long accountID = null, oldAccountID = null;
        if(isUpdateCall){
            oldAccountID = oldBean.optJSONObject("account").getLong("id");
        }
        if(newBean.isUserGivenField("account")) {
            accountID = MSPProjectAndChangeAPIValidationUtil.getInstance().validateAndGetAccountID(newBean);
            if (!isUpdateCall) {
                if (!AccountUtil.getInstance().getUserAccounts().contains(accountID)) {
                    throw new SDPAPIException("common.calendar.invalidinputvalue", 4001,"account");
                }
            }else if(!oldAccountID.equals(accountID)){
                throw new SDPAPIException("sdp.api.v3.validation.project.account.update.invalid", 4001,"account");
            }
        }else{
            if(isUpdateCall){
                accountID = oldAccountID;
            }else{
                accountID = MSPProjectAndChangeAPIValidationUtil.getInstance().getAccountFromSite(newBean);
                skipProjectAccountSiteValidation = true;
            }
        }
        return accountID;
    }

    /**
     * An empty account list for the template means it is open to every account. A template limited
     * to accounts 5 and 7 is rejected for account 9.
     */
    protected void validateAccountAndProjectTemplate(Long accountID, EntityBeanObject newBean) throws Exception {
        if(newBean.isUserGivenField("template")) {
            JSONObject templateJSON = newBean.optJSONObject("template");
            if(templateJSON != null && !(JSONObject.NULL.equals(templateJSON))) {
                if (templateJSON.has("id")) {
                    Long templateID = templateJSON.getLong("id");
                    List<Long> tempAccsList = MSPProjectTemplateUtil.getInstance().getAccountsForProjectTemplate(templateID);
                    if (tempAccsList.size() > 0 && !tempAccsList.contains(accountID)) {
                        throw new SDPAPIException("sdp.api.v3.validation.project.account.template.invalid", 4001, "template");
                    }

                }
            }
        }
    }

    protected void validateProjectAccountAndSite(Long accountID, EntityBeanObject newBean) throws Exception {
        if(newBean.isUserGivenField("site")){
            MSPProjectAndChangeAPIValidationUtil.getInstance().validateAccountAndSite(newBean,accountID);
        }
    }

    /**
     * An ID in the requester object takes priority over name or email. A name or email is looked
     * up within the account and written back as the ID.
     */
    protected void validateAccountAndRequester(Long accountID, EntityBeanObject newBean) throws Exception {
        Long requesterID = null;
        if(newBean.isUserGivenField("requester")) {
            JSONObject requesterJSON = newBean.optJSONObject("requester");
            if(requesterJSON != null && !(JSONObject.NULL.equals(requesterJSON))) {
                if(requesterJSON.has("id")) {
                    requesterID = requesterJSON.getLong("id");
                }else if(requesterJSON.has("name") || requesterJSON.has(EMAIL_ID)) {
                    String requesterName = requesterJSON.has("name") ? requesterJSON.optString("name") : null;
                    String requesterMail = requesterJSON.has(EMAIL_ID) ? requesterJSON.optString(EMAIL_ID) : null;
                    requesterID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, requesterName,null, accountID, requesterMail);
                    requesterJSON.put("id", requesterID);
                    newBean.put("requester", requesterJSON);
                }
                // Reached when the requester object has none of id, name or email, or when the
                // name or email lookup found no user.
                if(requesterID == null){
                    throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "requester");
                }
                // Runs even for IDs just resolved through the account, so every requester ends up
                // checked against the account.
                if (!MSPProjectUtil.getInstance().validateRequesterAndAccount(requesterID, accountID)) {
                    throw new SDPAPIException("sdp.api.v3.validation.requester.account.invalid", 4001, "requester");
                }
            }
        }
    }

    /**
     * A given ID is checked against the account. A name is resolved within the account and written
     * back as the ID. A department object with neither field fails the null check below.
     */
    protected void validateAccountAndDepartment(Long accountID, EntityBeanObject newBean) throws Exception {
       Long departmentID = null;
       if(newBean.isUserGivenField("department")) {
           JSONObject departmentJSON = newBean.optJSONObject("department");
           if(departmentJSON != null && !(JSONObject.NULL.equals(departmentJSON))) {
               if (departmentJSON.has("id")){
                   departmentID = departmentJSON.getLong("id");
                   if (!MSPProjectUtil.getInstance().validateAccountAndDepartment(departmentID, accountID)) {
                       throw new SDPAPIException("sdp.api.v3.validation.account.department.invalid", 4001, "department");
                   }
               } else if (departmentJSON.has("name")) {
                   departmentID = MSPProjectUtil.getInstance().getDeptIDWithAccountIDandDeptName(accountID, departmentJSON.getString("name"));
                   departmentJSON.put("id", departmentID);
                   newBean.put("department", departmentJSON);
               }
               if (departmentID == null){
                   throw new SDPAPIException("sdp.api.v3.validation.account.department.invalid", 4001, "department");
               }
           }

       }
    }

    protected void removeAccountFromBean(EntityBeanObject newBean) throws Exception {
        newBean.remove("account");
    }

}
