/*
 * Carries one outgoing mail's addresses, text, attachments and routing ids.
 * OutgoingMailBuilder.build creates it by passing itself to the protected constructor, which
 * copies the builder's fields.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.HashMap;

public class OutgoingMail {
    public String sender=null;
        public String toAddress=null;
        public String ccAddress=null;
        public String title=null;
        public String description=null;
        public String contentType=null;
        public String[] fileAttachments=null;
        public Long userId=null;
        public Long queueId=null;
        public String inReplyTo=null;
        public String reportTitle=null;
        public String module=null;
        public Long  moduleId=null;
        /**
         * sendPartial and systemNotification stay false when the builder leaves them unset.
         */
        public boolean sendPartial=false;
        public boolean systemNotification=false;
        /**
         * Stays empty unless the builder's setSystemNotification filled it.
         */
        public String instanceId="";
        public HashMap inlineAttachments=null;

        /**
         * Copies each builder field by assignment, so fileAttachments and inlineAttachments share
         * the builder's array and map. Setter calls made on the builder later do not change this
         * mail's fields.
         */
        protected OutgoingMail( OutgoingMailBuilder outgoingMailBuilder){
                sender = outgoingMailBuilder.sender;
                toAddress = outgoingMailBuilder.toAddress;
                ccAddress = outgoingMailBuilder.ccAddress;
                title = outgoingMailBuilder.title;
                description = outgoingMailBuilder.description;
                contentType = outgoingMailBuilder.contentType;
                fileAttachments = outgoingMailBuilder.fileAttachments;
                userId = outgoingMailBuilder.userId;
                queueId = outgoingMailBuilder.queueId;
                inReplyTo = outgoingMailBuilder.inReplyTo;
                reportTitle = outgoingMailBuilder.reportTitle;
                module = outgoingMailBuilder.module;
                moduleId = outgoingMailBuilder.moduleId;
                sendPartial = outgoingMailBuilder.sendPartial;
                systemNotification = outgoingMailBuilder.systemNotification;
                instanceId = outgoingMailBuilder.instanceId;
                inlineAttachments = outgoingMailBuilder.inlineAttachments;
        }
}
