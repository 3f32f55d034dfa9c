/*
 * Sends outgoing mail through an Exchange Web Services connection taken from the inherited
 * senderConnectionMap. send() turns the inherited message fields (addresses, title, description,
 * content type, attachments, reply and system-header settings) into an EWS EmailMessage. It saves
 * the message first to learn its Internet message id, then sends it with a saved copy and returns
 * that id. sendSampleMail() builds a shorter test message from an OutgoingMail and reports success
 * or failure as JSON instead of throwing. The sample content and subject methods render the
 * connection's host, port and protocol name from the resource bundle.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import jakarta.mail.internet.InternetAddress;

import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

import org.json.JSONObject;

public class EWSMailSender extends MailSender {

    private static Logger logger = Logger.getLogger(EWSMailSender.class.getName());

    /**
     * Package-private, so instances can only be created from code in this package.
     */
    EWSMailSender() {
        logger.log(Level.INFO,"Going to send mail using ews sender");
    }

    /**
     * Expects the inherited fields to be filled before the call. Any failure that is not already a
     * MailException is wrapped in one with code 413; this includes an address that InternetAddress
     * rejects.
     */
    @Override
    String send() throws MailException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            ExchangeService service = senderConnectionMap.getExchangeService();
            // For a mail flagged sensitive while debug is on, request tracing is switched off on
            // the service returned by the connection map, so the message content is not traced.
            if (debugEnabled && outgoingMail.isSensitiveEmail) {
                service.setTraceEnabled(false);
            }
            EmailMessage emailMessage = new EmailMessage(service);
            EmailAddress fromEmailAddress = new EmailAddress(fromAddress);
            emailMessage.setFrom(fromEmailAddress);
            String[] addresses = toAddress.split(",");
            for (String address: addresses) {
                address = address.trim();
                if (!address.isEmpty()) {
                    emailMessage.getToRecipients().add(new InternetAddress(address).getAddress());
                }
            }
            // Cc is skipped entirely when it is null or empty; otherwise it is split and parsed
            // the same way as To.
            if (ccAddress != null && !"".equals(ccAddress)) {
                addresses = ccAddress.split(",");
                for (String address : addresses) {
                    address = address.trim();
                    if (!address.isEmpty()) {
                        emailMessage.getCcRecipients().add(new InternetAddress(address).getAddress());
                    }
                }
            }
            // Bcc is only null-checked. An empty string splits into one empty piece, which the
            // isEmpty test then drops, so no recipient is added.
            if (bccAddress != null) {
                addresses = bccAddress.split(",");
                for (String address : addresses) {
                    address = address.trim();
                    if (!address.isEmpty()) {
                        emailMessage.getBccRecipients().add(new InternetAddress(address).getAddress());
                    }
                }
            }
            emailMessage.setSubject(title);
            // Only the exact value text/plain gives a text body; any other content type, including
            // null, sends the description as HTML.
            if("text/plain".equals(contentType)){
                emailMessage.setBody(new MessageBody(BodyType.Text, description));
            }
            else {
                emailMessage.setBody(new MessageBody(BodyType.HTML, description));
            }
            if (inReplyTo != null) {
                logger.log(Level.FINE, "IRT is not null so setting it to mess obj");
                emailMessage.setInReplyTo(inReplyTo);
            }
            // A system notification carries two custom internet headers, a fixed "yes" marker and
            // the instance id; sendSampleMail adds the same pair.
            if (systemNotification) {
                logger.log(Level.INFO, "System Header is set and instance id is set as : {0}.", instanceId);
                emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-system-mail", MapiPropertyType.String), "yes");
                emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-instance-id", MapiPropertyType.String), instanceId);
            }
            if (attachments.size() > 0) {
                for (MailAttachment attachment : attachments) {
                    // Inline attachments are dropped for plain-text mail. Otherwise they are read
                    // from decoded Base64 data or from a file path, and they keep their content id
                    // and content type.
                    if (attachment.isInline()) {
                        if (isPlainTextMail()){
                            continue;
                        }
                        FileAttachment fileAttachment;
                        if(attachment.isBase64EncodedInline()) {
                            fileAttachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), Base64Coder.decode(attachment.getBase64EncodedInlineString()));
                        }
                        else {
                            fileAttachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), attachment.getFilePath());
                        }
                        fileAttachment.setIsInline(true);
                        fileAttachment.setContentId(attachment.getContentId());
                        fileAttachment.setContentType(attachment.getContentType());
                    } else {
                        // Regular attachments come from an in-memory byte array or a file path,
                        // and their content type is set only when one is known.
                        FileAttachment fileAttachment;
                        if (attachment.isByteArrayAttachment()) {
                            fileAttachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), attachment.getContentBytes());
                        } else {
                            fileAttachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), attachment.getFilePath());
                        }
                        fileAttachment.setIsInline(false);
                        if (attachment.getContentType() != null) {
                            fileAttachment.setContentType(attachment.getContentType());
                        }
                    }
                }
            }
            // The message is saved before sending so the server assigns an Internet message id.
            // Loading just that property, plus the item id, reads the id back, and sendAndSaveCopy
            // then sends the saved item and keeps a sent copy.
            emailMessage.save();
            PropertySet emailMsgPropSet = new PropertySet(BasePropertySet.IdOnly, EmailMessageSchema.InternetMessageId);
            emailMessage.load(emailMsgPropSet);
            String messageID = emailMessage.getInternetMessageId();
            emailMessage.sendAndSaveCopy();
            logger.log(Level.INFO, "__DEBUG__: Notification sent by EWS ---> mail sent in {0} ms ---> messageId {1}", new Object[]{System.currentTimeMillis() - startTime,messageID});
            return messageID;
        }
        catch (MailException mse) {
            // Rethrown unchanged so a MailException raised above keeps its own code instead of
            // being rewrapped with 413.
            throw mse;
        }
        catch (Exception ex) {
            throw new MailException("Mail sending failed by EWS.", ex, 413);
        }
    }
    /**
     * Unlike send(), it uses the from address held by the connection map, adds the To value as one
     * unsplit recipient, always uses an HTML body and always sets the system headers, and sends
     * without saving a copy. It also copies the mail's instanceId into the inherited field.
     */
    @Override
    public JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException
    {
        JSONObject result = new JSONObject();
        // Records the protocol label first, so it is in the result for success and failure alike.
        result.put("protocol", bnd.getString("sdp.admin.testmail.protocol", new String[]{bnd.getString("sdp.admin.mailserver.option.ewsapi")}));
        // Read before the try so the catch can pick the error mapping: with a proxy configured it
        // uses the proxy-aware lookup, otherwise the EWS-specific one.
        Long proxyId =  senderConnectionMap.getProxyId();
        try {
            ExchangeService service = senderConnectionMap.getExchangeService();
            EmailMessage emailMessage = new EmailMessage(service);
            EmailAddress fromEmailAddress = new EmailAddress(senderConnectionMap.getFromAddress());
            emailMessage.setFrom(fromEmailAddress);
            emailMessage.getToRecipients().add(outgoingMail.toAddress);
            emailMessage.setSubject(outgoingMail.title);
            emailMessage.setBody(new MessageBody(BodyType.HTML, outgoingMail.description));
            instanceId = outgoingMail.instanceId;
            logger.log(Level.INFO, "System Header is set and instance id is set as : {0}.", instanceId);
            emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-system-mail", MapiPropertyType.String), "yes");
            emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-instance-id", MapiPropertyType.String), instanceId);
            // send() here does not save a copy, unlike the sendAndSaveCopy call in send().
            emailMessage.send();
            result.put("response_status", MailUtilities.constructResponseMessage("success", bnd.getString("sdp.admin.testmail.outgoing.success")));
        }
        catch (Exception ex) {
            // Failures are logged and returned as a failure status with a mapped error message;
            // nothing is thrown to the caller.
            logWithCause(Level.SEVERE, "Exception while sending sample mail", ex);
            int errorId;
            if(proxyId != null){
                errorId = MailUtilities.getInstance().getErrorIdForProxyException(ex, "ews");
            }
            else{
                errorId = MailUtilities.getInstance().getEWSErrorIdForException(ex);
            }
            result.put("response_status",
                    MailUtilities.constructResponseMessage("failure",
                            bnd.getString("sdp.admin.testmail.outgoing.failed"),
                            MailUtilities.getInstance().getMailErrorMessage(errorId)));
        }
        return result;
    }

    @Override
    public String getSampleMailContent() {
        // Builds an HTML table listing the EWS URL (the connection host), the port and the
        // protocol label.
        String content = "<html><body><div>" + bnd.getString("sdp.admin.samplemail.content") + "</div><br>";
            content += "<table><tr><td>" + bnd.getString("sdp.admin.mailserver.ewsurl") + "</td>" + "<td>:</td>" + "<td>" + senderConnectionMap.getHost() + "</td></tr>";
            content += "<tr><td>" + bnd.getString("common.server.port") + "</td><td>:</td>" + "<td>" + senderConnectionMap.getPortNumber() + "</td></tr>";
            content += "<tr><td>" + bnd.getString("common.protocol") + "</td><td>:</td>" + "<td>" + bnd.getString("sdp.admin.mailserver.option.ewsapi") + "</td></tr></table></body></html>";
        return content;
    }

    @Override
    public String getSampleSubject() {
        // The EWS protocol label fills the placeholder in the shared sample-subject text.
        return  bnd.getString("sdp.admin.samplemail.subject", new String[]{bnd.getString("sdp.admin.mailserver.option.ewsapi")});
    }
}
