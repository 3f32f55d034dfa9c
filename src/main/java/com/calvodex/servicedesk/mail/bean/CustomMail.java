package com.calvodex.servicedesk.mail.bean;

import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * Holds the module detail passed at construction; the threading flag and reason are public fields
 * set directly.
 */
public class CustomMail {
    SDModule moduleDetail;
    public boolean isThreaded;
    public MailThreadedReason threadedReason;
    public CustomMail(SDModule moduleDetail) {
        this.moduleDetail = moduleDetail;
    }
    public SDModule getModuleDetails() {
        return this.moduleDetail;
    }
}
