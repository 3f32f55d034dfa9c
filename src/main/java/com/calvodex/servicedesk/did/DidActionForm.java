package com.calvodex.servicedesk.did;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of DidAction: the DID value submitted, which the action writes back.
 */
public class DidActionForm extends ActionForm {
    private String didval = null;

    public String getDidval() {
        return didval;
    }

    public void setDidval(String didval) {
        this.didval = didval;
    }
}
