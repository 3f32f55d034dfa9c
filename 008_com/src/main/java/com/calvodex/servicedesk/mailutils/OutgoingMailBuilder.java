/*
 * Collects outgoing-mail settings through chained setters, each returning this builder, and hands
 * them to OutgoingMail through build. The fields are package-private so that the OutgoingMail
 * constructor in the same package reads them directly. Unset fields stay null or false, and
 * instanceId stays empty.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.common.MailUtilities;

import java.util.HashMap;

public class OutgoingMailBuilder {
        String sender=null;
        String toAddress=null;
        String ccAddress=null;
        String title=null;
        String description=null;
        String contentType=null;
        String[] fileAttachments=null;
        Long userId=null;
        Long queueId=null;
        String inReplyTo=null;
        String reportTitle=null;
        String module=null;
        Long  moduleId=null;
        boolean sendPartial=false;
        boolean systemNotification=false;
        /**
         * Filled only by setSystemNotification; no setter takes it directly.
         */
        String instanceId="";
        HashMap inlineAttachments=null;

        /**
         * The map is stored by reference and shared with each mail built afterwards.
         */
        public OutgoingMailBuilder setInlineAttachments(HashMap inlineAttachments) {
                this.inlineAttachments = inlineAttachments;
                return this;
        }

        /**
         * Fetches the instance id header value from MailUtilities on every call, whether the flag
         * is true or false. A call with false still fills instanceId.
         */
        public OutgoingMailBuilder setSystemNotification(boolean systemNotification) {
                this.systemNotification = systemNotification;
                this.instanceId= MailUtilities.getInstance().getInstanceIdHeaderValue();
                return this;
        }

        public OutgoingMailBuilder setToAddress(String toAddress) {
                this.toAddress = toAddress;
                return this;
        }

        public OutgoingMailBuilder setSender(String sender) {
                this.sender = sender;
                return this;
        }

        public OutgoingMailBuilder setCcAddress(String ccAddress) {
                this.ccAddress = ccAddress;
                return this;
        }

        public OutgoingMailBuilder setTitle(String title) {
                this.title = title;
                return this;
        }

        public OutgoingMailBuilder setDescription(String description) {
                this.description = description;
                return this;
        }

        public OutgoingMailBuilder setContentType(String contentType) {
                this.contentType = contentType;
                return this;
        }

        /**
         * The array is stored by reference and shared with each mail built afterwards.
         */
        public OutgoingMailBuilder setFileAttachments(String[] fileAttachments) {
                this.fileAttachments = fileAttachments;
                return this;
        }

        public OutgoingMailBuilder setUserId(Long userId){
                this.userId = userId;
                return this;
        }

        public OutgoingMailBuilder setQueueId(Long queueId){
                this.queueId=queueId;
                return this;
        }

        public OutgoingMailBuilder setInReplyTo(String inReplyTo) {
                this.inReplyTo = inReplyTo;
                return this;
        }

        public OutgoingMailBuilder setReportTitle(String reportTitle){
                this.reportTitle = reportTitle;

                return this;
        }

        public OutgoingMailBuilder setModule(String module){
                this.module=module;
                return this;
        }

        public OutgoingMailBuilder setModuleId(Long moduleId){
                this.moduleId=moduleId;
                return this;
        }

        public OutgoingMailBuilder setSendPartial(boolean sendPartial){
                this.sendPartial=sendPartial;
                return this;
        }

        /**
         * Each call makes a new OutgoingMail from the current values, so the builder can be
         * reused. Scalar fields are copied, while the array and map are shared.
         */
        public OutgoingMail build(){
                return new OutgoingMail(this);
        }
}
