/*
 * Struts ActionForm that carries six change configuration switches as boolean properties named in
 * JavaBean style (isX/setX), so Struts can fill them from request parameters of the same names and
 * form code can read them back.
 */
package com.calvodex.servicedesk.change.form;

import org.apache.struts.action.ActionForm;

public class ChangeConfigurationForm extends ActionForm {
    /**
     * Each flag is false until a setter runs, and no validation or derived logic applies. The
     * getters return exactly what was last stored.
     */
    private boolean globalEditOnAllStages;
    private boolean cabAutoAttachments;
    private boolean allowUserAsApprover;
    private boolean restrictResetLevel;
    private boolean deleteWFApprovalLevels;
    private boolean autoSendRecommendMail;

    public boolean isGlobalEditOnAllStages() {
        return globalEditOnAllStages;
    }

    public void setGlobalEditOnAllStages(boolean globalEditOnAllStages) {
        this.globalEditOnAllStages = globalEditOnAllStages;
    }

    public boolean isCabAutoAttachments() {
        return cabAutoAttachments;
    }

    public void setCabAutoAttachments(boolean cabAutoAttachments) {
        this.cabAutoAttachments = cabAutoAttachments;
    }

    public boolean isAllowUserAsApprover() {
        return allowUserAsApprover;
    }

    public void setAllowUserAsApprover(boolean allowUserAsApprover) {
        this.allowUserAsApprover = allowUserAsApprover;
    }

    public boolean isRestrictResetLevel() {
        return restrictResetLevel;
    }

    public void setRestrictResetLevel(boolean restrictResetLevel) {
        this.restrictResetLevel = restrictResetLevel;
    }

    public boolean isDeleteWFApprovalLevels() {
        return deleteWFApprovalLevels;
    }

    public void setDeleteWFApprovalLevels(boolean deleteWFApprovalLevels) {
        this.deleteWFApprovalLevels = deleteWFApprovalLevels;
    }

    public boolean isAutoSendRecommendMail() {
        return autoSendRecommendMail;
    }

    public void setAutoSendRecommendMail(boolean autoSendRecommendMail) {
        this.autoSendRecommendMail = autoSendRecommendMail;
    }
}
