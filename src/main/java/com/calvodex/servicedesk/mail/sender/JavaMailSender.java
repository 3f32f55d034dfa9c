/*
 * Sends outgoing mail through JavaMail by building a MIME message from the sender state inherited
 * from MailSender and handing it to the SMTP transport. send() builds the message with
 * getMimeMessage(), which calls getFrom(), addInlineImagesPart() and addAttachments(), and then
 * sends it. A 432 4.3.2 SMTP reply leads to timed resends through checkForRetry() and
 * retrySubmission(). A connection failure can switch the shared session to a configured alternate
 * host, and partial recipient rejections are logged rather than thrown. sendSampleMail() sends a
 * test mail with the same session and reports the outcome as JSON text built from resource bundle
 * strings.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.PreencodedMimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.angus.mail.smtp.SMTPAddressFailedException;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;
import org.eclipse.angus.mail.util.MailConnectException;
import org.json.JSONObject;

public class JavaMailSender extends MailSender
{

    private static Logger logger = Logger.getLogger(JavaMailSender.class.getName());
    static final String ADDRESSTABLENAME = "OutgoingMailAliases";
    
    JavaMailSender()
    {
       logger.log(Level.INFO,"Going to send mail using javamail");
    }

    /**
     * Returns the Message-ID of the sent message. Every failure leaves as a MailException: a
     * MailException passes through unchanged, and any other exception is wrapped with code 413.
     * Exceptions that are neither a connect failure nor a MessagingException are only logged, so
     * the method still returns the ID.
     */
    @Override
    String send() throws MailException
    {
        long startTime = System.currentTimeMillis();
        
        // props is the session's own Properties object, so the host changes made below stay in
        // effect for later sends on this session.
        Session session = senderConnectionMap.getSession();
        Properties props = session.getProperties();
        // Turning session debug off keeps the JavaMail protocol trace, which would include the
        // message content, from being written for mails flagged as sensitive.
        if(debugEnabled && outgoingMail.isSensitiveEmail){
            session.setDebug(false);
        }
        
        try
        {
            try
            {
                // On an MSP license the sender address becomes mail.smtp.from, the SMTP envelope
                // sender, apart from the From header. A failing license check is logged at FINE
                // level and the send continues.
                if(ServiceDeskUtil.isMSPLicense()){ // No i18n
                    props.setProperty("mail.smtp.from",senderAddress); // No i18n
                }
            }
            catch(Exception x)
            {
                logger.log(Level.FINE,"Error while putting senderAddress in from"); // No i18n
            }
            
            // Passing true means inline images and attachments are included in the message.
            MimeMessage message = getMimeMessage(session,true);
            try
            {
                Transport.send(message);
            }
            catch(Exception sendException)
            {
                try
                {
                    // Rethrows the send exception unless it is the retryable 432 case; only what
                    // comes out of the retry handling reaches the branches below.
                    checkForRetry(message, sendException);
                }
                catch(Exception ex)
                {
                    if(ex instanceof MailConnectException) // Connection exception occured
                    {
                        Transport tr = null;
                        String alternateHost = senderConnectionMap.getAlternateHost();
                        try
                        {
                            String currentHost = props.getProperty("mail.smtp.host"); // No i18n
                            
                            MailConnectException mce = (MailConnectException) ex;
                            // The alternate host is not tried in three cases: a send through it is
                            // already recorded in MailUtilities, no alternate host is configured,
                            // or the session already points at it. Each case fails with error code
                            // 18013.
                            if(MailUtilities.getInstance().sendingUsingAlternateHost() || MailUtilities.isNullOrEmptyString(alternateHost) || currentHost.equals(alternateHost))
                            {
                                logWithCause(Level.SEVERE, "Exception while sending mails through primary host", mce); // No i18n
                                ServiceDeskException sde = new ServiceDeskException("Connectivity problem while sending mails through "+currentHost,mce);
                                sde.setErrorCode(18013);
                                throw sde;
                            }

                            logger.log(Level.INFO,"Connectivity problem while sending mails through mail server - {0}", currentHost); // No i18n
                            logWithCause(Level.INFO, "Connectivity exception trace - ", mce); // No i18n
                            logger.log(Level.INFO,"Going to send mails through secondary mail server - {0}", alternateHost); // No i18n
                            // Both mail.host and mail.smtp.host are overwritten, so the transport
                            // fetched next connects to the alternate host.
                            props.setProperty("mail.host", alternateHost); // No i18n
                            props.setProperty("mail.smtp.host", alternateHost); // No i18n

                            tr = session.getTransport("smtp"); // No i18n
                            try
                            {
                                // The alternate host is recorded before connecting, which makes
                                // the check above fail fast on the next connect error. A failure
                                // to record it is only logged.
                                MailUtilities.getInstance().setSendingUsingAlternateHost(alternateHost);
                            }
                            catch(Exception ae)
                            {
                                logger.log(Level.INFO,"Exception while storing the cache value or sending error notification", ae); // No i18n
                            }
                            // The explicit connect and sendMessage use the recipients already on
                            // the message; a connect failure here is caught below as both hosts
                            // failing.
                            tr.connect();
                            tr.sendMessage(message, message.getAllRecipients());
                            
                            try
                            {
                                // Loads the bridge implementation by class name and raises a
                                // system error notice that mail has moved to the secondary server.
                                // Any failure in this step is only logged, so a successful send is
                                // never undone by it.
                                AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); // No i18n
                                aeSdpBridgeInterface.notifySystemError("ERROR : Connectivity problem with primary mail server", "Couldn't connect the primary mail server - "+currentHost+". Hence, mails will be sent through the secondary mail server - "+alternateHost); // No i18n
                            }
                            catch(Exception ae)
                            {
                                logger.log(Level.INFO,"Exception while storing the cache value or sending error notification", ae); // No i18n
                            }
                        }
                        catch(MailConnectException mc)
                        {
                            // This catch must come before the MessagingException catch, because
                            // MailConnectException is the more specific type.
                            logWithCause(Level.SEVERE, "Both mail servers are failed to connect.", mc); // No i18n
                            ServiceDeskException sde = new ServiceDeskException("Both mail servers are failed to connect.",mc);
                            sde.setErrorCode(18013);
                            throw sde;
                        }
                        catch(MessagingException me)
                        {
                            logWithCause(Level.INFO, "Exception while connecting through alternate mail server", me); // No i18n
                            ServiceDeskException sde = new ServiceDeskException("Exception while sending mails through secondary mail server",me);
                            sde.setErrorCode(18013);
                            throw sde;
                        }
                        finally
                        {
                            if(tr != null)
                            {
                                tr.close();
                            }
                        }
                    }
                    else if(ex instanceof MessagingException) // Normal messaging exception occured
                    {
                        // Handles recipient rejections when partial sending is on, for example a
                        // MessagingException whose next exception is an
                        // SMTPAddressFailedException.
                        boolean invalidAddress = false;
                        MessagingException o = (MessagingException) ex;
                        StringBuilder addresses = new StringBuilder();
                        // Walks the chain of nested exceptions while each link is an
                        // SMTPAddressFailedException and collects every rejected address. When
                        // sendPartial is false the loop does not run and the exception is rethrown
                        // unchanged.
                        while(sendPartial)
                        {
                            if(o.getNextException() == null)
                            {
                                break;
                            }
                            if((o.getNextException()) instanceof SMTPAddressFailedException) // Invalid recipient address
                            {
                                invalidAddress = true;
                                SMTPAddressFailedException e = (SMTPAddressFailedException) o.getNextException();
                                InternetAddress address = e.getAddress();
                                if(address != null)
                                {
                                    addresses.append(",").append(address);
                                }
                                o =  (MessagingException) o.getNextException();
                            }
                            else
                            {
                                break;
                            }
                        }
                        // The collected list starts with a comma, for example ",a@x,b@x", so
                        // substring(1) strips that leading comma.
                        String failedAddresses=addresses.length() > 0 ? addresses.substring(1):""; // No i18n
                        // If every recipient was rejected, the send failed outright. For example,
                        // with three recipients, two rejections give 2 ≠ 3 and the send counts as
                        // partial, while three rejections clear the flag and the exception is
                        // rethrown.
                        if(failedAddresses.split(",").length == message.getAllRecipients().length){ // No i18n
                            invalidAddress = false;
                        }
                        // Every rejected address is written to the system log, tagged with the
                        // subject and, when both are set, the module and its id.
                        if(!"".equals(failedAddresses)){ // No i18n
                            String logTitle = "Error while Sending mail(Subject-"+title+")"; // No i18n
                            if(module!=null && moduleId!=null){
                                logTitle = logTitle+" in "+module+" id-"+moduleId; // No i18n
                            }
                            ServiceDeskUtil.getInstance().populateSystemLog("Notification", "mail",logTitle,"Invalid Email Id(s)-"+failedAddresses,1,2);  // No i18n
                        }
                        // o is the last exception reached in the chain, so the rethrown exception
                        // may be a nested one rather than the original.
                        if(!invalidAddress) // Rethrow unless only some of the recipients were rejected
                        {
                            throw o;
                        }
                    }
                    else
                    {
                        logWithCause(Level.INFO, "Exception while sending notification", ex); // No i18n
                    }
                }
            }
            
            // Transport.send saves changes before sending, which assigns the Message-ID read here.
            String messageID = message.getMessageID();
            logger.log(Level.INFO, "__DEBUG__: Notification sent by JavaMail ---> mail sent in {0} ms ---> messageId {1}", new Object[]{(System.currentTimeMillis()-startTime), messageID});
            return messageID;
        }
        catch (MailException mse)
        {
            throw mse;
        }
        catch (Exception sde)
        {
            throw new MailException(sde.getMessage(),sde,413);
        }
    }

    /**
     * Treats only an SMTPSendFailedException with return code 432 whose text contains "432 4.3.2"
     * as retryable and rethrows every other exception unchanged. The retry path calls back into
     * this method, so a resend is repeated for as long as the same reply comes back.
     */
    private void checkForRetry(MimeMessage message, Exception ex) throws Exception
    {
        if (ex instanceof SMTPSendFailedException)
        {
            if (((SMTPSendFailedException)ex).getReturnCode() == 432 && ex.getMessage().contains("432 4.3.2"))
            {
                logWithCause(Level.INFO, "SMTPSendFailedException trace", ex); // No i18n
                retrySubmission(message);
                return;
            }
        }
        throw ex;
    } 
    
    private void retrySubmission(MimeMessage message) throws Exception
    {
        logger.log(Level.INFO,"Going to retry sending"); // No i18n
        logger.log(Level.FINE,"toAddress :: {0}",Arrays.asList(message.getAllRecipients())); // No i18n
        logger.log(Level.FINE,"subject :: {0}",message.getSubject()); // No i18n
        try
        {
            logger.log(Level.INFO,"Thread is put to sleep for 1s"); // No i18n
            // Waits one second before each resend. An interrupted sleep is logged and the resend
            // still happens.
            Thread.sleep(1000);
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while making thread to sleep", ex); // No i18n
        }
        try
        {
            logger.log(Level.INFO,"Going to send mail after sleep"); // No i18n
            Transport.send(message);
        }
        catch(Exception ex)
        {
            // A failed resend goes back through checkForRetry, which either schedules another
            // resend after one second or rethrows.
            checkForRetry(message, ex);
        }
    }

    /**
     * Builds the full message: sender, recipients, subject, the HTML or text body as the first
     * part, then inline images and attachments when includeAttachments is true. Failures other
     * than MailException are wrapped as a MailException without an error code.
     */
    MimeMessage getMimeMessage(Session session,boolean includeAttachments) throws MailException
    {
        try
        {
            // This is written into the session properties and stays there for later messages. When
            // sendPartial is true, the property is set to true.
            if(!sendPartial){
                session.getProperties().put("mail.smtp.sendpartial","false");        
            } else {
                session.getProperties().put("mail.smtp.sendpartial","true");
            }
            MimeMessage message = new MimeMessage(session);
            // The multipart subtype comes from global configuration and defaults to "mixed"; a
            // lookup failure is logged and keeps "mixed".
            String subTypeValue = "mixed";
            try
            {
                subTypeValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SubType", "MimeMultipart", "mixed"); // No i18n
            }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE, "Exception is getting while fetching GlobalConfig table MimeMultipart row.", ex); // No i18n
            }
            message.setFrom(getFrom());
            if (toAddress != null)
            {
            	// Each address list may hold several comma-separated addresses. Setting each
            	// display name again with UTF-8 encodes non-ASCII names in the headers.
            	InternetAddress[] tos = InternetAddress.parse(toAddress);
                for (InternetAddress too : tos)
                {
                    too.setPersonal(too.getPersonal(), "UTF-8");
                }
                message.addRecipients(Message.RecipientType.TO,tos);
            }
            if (ccAddress != null)
            {
            	InternetAddress[] tos = InternetAddress.parse(ccAddress);
                for (InternetAddress too : tos)
                {
                    too.setPersonal(too.getPersonal(), "UTF-8");
                }
                message.addRecipients(Message.RecipientType.CC,tos);
            }
            if (bccAddress != null)
            {
            	InternetAddress[] tos = InternetAddress.parse(bccAddress);
                for (InternetAddress too : tos)
                {
                    too.setPersonal(too.getPersonal(), "UTF-8");
                }
                message.addRecipients(Message.RecipientType.BCC,tos);
            }
            message.setSubject(title,"UTF-8");
            
            // The body part is added before any image or attachment, so it is always the first
            // part.
            Multipart mp = new MimeMultipart(subTypeValue);
            MimeBodyPart contentPart = new MimeBodyPart();
            // contentType supplies the MIME type, such as text/html, and the UTF-8 charset is
            // always appended to it.
            contentPart.setContent(description,contentType+";charset=\"UTF-8\""); // No i18n
            
            mp.addBodyPart(contentPart);
            // The Multipart is attached to the message now; the inline images and attachments
            // added at the end go into this same object.
            message.setContent(mp);
            message.setSentDate(new Date());
            
            if(inReplyTo != null)
            {
                logger.log(Level.INFO,"Setting in-reply-to :: {0}",inReplyTo); // No i18n
                message.setHeader("In-Reply-To", inReplyTo); // No i18n
            }
            // System notifications carry the sdp-system-mail and sdp-instance-id headers, which
            // mark the mail as sent by this instance.
            if(systemNotification)
            {
                logger.log(Level.INFO,"System Header is set and Instance id is set as : {0}.",instanceId); // No i18n
                message.setHeader("sdp-system-mail", "yes");  // # No i18n
                message.setHeader("sdp-instance-id", instanceId);  // # No i18n
            }
            if(includeAttachments)
            {
                // Inline images are added only for mails that are not plain text, since they are
                // referenced from HTML content.
                if(!isPlainTextMail())
                {
                    addInlineImagesPart(mp);
                }
                addAttachments(mp);
            }
            return message;
        }
        catch (MailException me)
        {
            throw me;
        }
        catch (Exception ex)
        {
            throw new MailException("Exception in constructing the MimeMessage", ex);
        }
    }

    /**
     * Builds the From address with an optional UTF-8 display name, which is used only when
     * fromName is non-null and non-empty. A malformed address maps to error code 411 and an
     * unencodable name maps to code 412.
     */
    Address getFrom() throws MailException
    {
        InternetAddress ia = null;
        try
        {           
            ia = new InternetAddress(fromAddress);
            if((fromName!=null) && (!fromName.equals("")) ) // No i18n
            {
                ia.setPersonal(fromName,"UTF-8");
            }
            return ia;
        }
        catch(AddressException ae)
        {
            throw new MailException("Wrongly formatted from address. Check for correct format.",ae,411);
        }
        catch(UnsupportedEncodingException ue)
        {
            throw new MailException("Unsupported Encoding of personal name. Check for correct format.",ue,412);
        }
    }
    /**
     * Adds each inline attachment as a part whose Content-ID can be referenced from the HTML body.
     * A MessagingException is logged and stops the loop, so the remaining images are skipped while
     * the mail is still sent.
     */
    private void addInlineImagesPart(Multipart mp)
    {
    	try
        {
            for (MailAttachment attachment : attachments)
            {
                if (attachment.isInline())
                {
                    if (attachment.isBase64EncodedInline())
                    {
                        // Base64 inline data is given to PreencodedMimeBodyPart so the string is
                        // written as is with base64 transfer encoding instead of being encoded
                        // again.
                        PreencodedMimeBodyPart imagePart = new PreencodedMimeBodyPart("base64"); // No i18n
                        imagePart.setHeader("Content-ID", attachment.getContentId());
                        imagePart.setHeader("Content-Type", attachment.getContentType());
                        imagePart.setDisposition(MimeBodyPart.INLINE);                        
                        imagePart.setContent(attachment.getBase64EncodedInlineString(), attachment.getContentType());
                        mp.addBodyPart(imagePart);
                    }
                    else
                    {
                        // File-backed inline images are read from the file path when the message
                        // is written, so the file must still exist at send time.
                        FileDataSource source = new FileDataSource(new File(attachment.getFilePath()));
                        DataHandler handler = new DataHandler(source);
                        MimeBodyPart imagePart = new MimeBodyPart();
                        imagePart.setDataHandler(handler);
                        imagePart.setHeader("Content-ID", attachment.getContentId());
                        imagePart.setHeader("Content-Type", attachment.getContentType());
                        imagePart.setFileName(attachment.getName());
                        imagePart.setDisposition(MimeBodyPart.INLINE);
                        mp.addBodyPart(imagePart);
                    }
                }
            }
        }
        catch(MessagingException me)
        {
        	logger.log(Level.SEVERE,"Exception while adding inlineimages part",me); // No i18n
        }
    }
    
    /**
     * Adds every non-inline attachment, either from bytes held in memory or from a file path. A
     * failure is logged and ends the loop without failing the mail.
     */
    private void addAttachments(Multipart mp) throws MailException
    {
        try
        {
            for (MailAttachment attachment : attachments)
            {
                if (!attachment.isInline())
                {
                    DataSource ds;
                    if (attachment.isByteArrayAttachment())
                    {
                        ds =new ByteArrayDataSource(attachment.getContentBytes(), attachment.getContentType());
                    }
                    else
                    {
                        ds = new FileDataSource(attachment.getFilePath());
                    }
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    attachmentPart.setDataHandler(new DataHandler(ds));
                    // encodeText turns a non-ASCII file name into an RFC 2047 encoded word and
                    // leaves an ASCII name as it is.
                    attachmentPart.setFileName(MimeUtility.encodeText(attachment.getName()));
                    attachmentPart.setDisposition(MimeBodyPart.ATTACHMENT);
                    mp.addBodyPart(attachmentPart);
                }
            }
        }
        catch (MessagingException | UnsupportedEncodingException me)
        {
           logger.log(Level.SEVERE, "Failed to add attachment", me);
        }
    }
    
        /**
         * Sends a test mail to outgoingMail.toAddress and returns JSON with the protocol label and
         * a success or failure response_status. Only failures outside the send step become a
         * MailException.
         */
        @Override
        public JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException {
            String exception="";
            JSONObject result = new JSONObject();
            result.put("protocol",bnd.getString("sdp.admin.testmail.protocol",new String[]{senderConnectionMap.getProtocol().toUpperCase()}) + " "+ bnd.getString("sdp.admin.email.outgoing.emailtype"));
            try {
                Session session = senderConnectionMap.getSession();
                Properties props = session.getProperties();
                // Resets the session to the primary host first, which undoes any earlier switch to
                // the alternate host on this shared session.
                props.setProperty("mail.host", senderConnectionMap.getHost()); 
                props.setProperty("mail.smtp.host", senderConnectionMap.getHost()); 
                Transport tr = null;
                // When an alternate host exists, a trial connection to the primary host decides
                // which host is used. On failure the transport is closed and the properties point
                // to the alternate host, so the later Transport.send goes there.
                if(!MailUtilities.isNullOrEmptyString(senderConnectionMap.getAlternateHost())) {
                    try {
                        tr = session.getTransport("smtp"); 
                        tr.connect();
                    } catch (Exception mce) {
                        logWithCause(Level.INFO,"Failed to connect using normal host. Going to try with alternate host", mce);
                        sentUsingAlternateHost = true;
                        props.setProperty("mail.host", senderConnectionMap.getAlternateHost()); 
                        props.setProperty("mail.smtp.host", senderConnectionMap.getAlternateHost());
                        if (tr != null) {
                            tr.close();
                        }
                    }
                }
                try {
                    MimeMessage message = new MimeMessage(session);
                    message.setFrom(new InternetAddress(getFromAddress()));
                    message.setRecipient(Message.RecipientType.TO, new InternetAddress(outgoingMail.toAddress));
                    message.setSubject(outgoingMail.title,"UTF-8");
                    
                    instanceId = outgoingMail.instanceId;
                    logger.log(Level.INFO,"System Header is set and Instance id is set as : {0}.",instanceId); // No i18n
                    message.setHeader("sdp-system-mail", "yes");  // # No i18n
                    message.setHeader("sdp-instance-id", instanceId);  // # No i18n
                   
                    Multipart mp = new MimeMultipart();
                    MimeBodyPart mbp = new MimeBodyPart();
                    // When the alternate host was used, the body is replaced with generated
                    // content that names the server, port and protocol that actually worked.
                    mbp.setContent(sentUsingAlternateHost?getSampleMailContent():outgoingMail.description,"text/html;charset=\"UTF-8\"");  // # No i18n
                   
                    mp.addBodyPart(mbp);
                    message.setContent(mp);
                    logger.log(Level.FINE,"Going to send message");
                    // The transport opened by the trial connection is reused only if it is still
                    // connected; otherwise Transport.send opens its own connection from the
                    // properties.
                    if(tr != null && tr.isConnected()) {
                        // sendMessage does not save changes itself, unlike Transport.send, so
                        // headers such as the Message-ID are fixed here first.
                        message.saveChanges();
                        tr.sendMessage(message, message.getAllRecipients());
                        tr.close();
                    }
                    else{
                        Transport.send(message);
                    }
                    result.put("response_status", MailUtilities.constructResponseMessage("success",sentUsingAlternateHost?
                                                                bnd.getString("sdp.admin.alternatehost", new String[]{senderConnectionMap.getAlternateHost(),senderConnectionMap.getHost()}):
                                                                bnd.getString("sdp.admin.testmail.outgoing.success")));
                    return result;
                } catch(SendFailedException ex) {
                    logWithCause(Level.SEVERE,"Exception while sending sample mail", ex); // No i18n
                    exception = bnd.getString("sdp.admin.testmail.incoming.30")+" "+bnd.getString("common.referlogs");
                } catch (AuthenticationFailedException ex) {
                    logWithCause(Level.SEVERE,"Authentication Exception while sending sample mail",ex);
                    exception = bnd.getString("sdp.admin.testmail.incoming.31");
                } catch (MessagingException e) {
                    logWithCause(Level.SEVERE, "Messaging Exception while sending sample mail",e);
                    Exception ex = null;
                    if(e.getNextException() != null) {
                        ex = e.getNextException();
                    }
                    // The cause is read from the nested exception: an unknown host gets its own
                    // message, and so does a connect refusal when a proxy is configured.
                    if(ex instanceof UnknownHostException) {
                        exception = bnd.getString("sdp.admin.testmail.incoming.32");
                    } else if(senderConnectionMap.getProxyId() != null && ex instanceof ConnectException){
                       // Proxy error ids -36 and -37 each map to a specific message; any other id
                       // falls back to the generic failure text.
                       int errorId = MailUtilities.getInstance().getErrorIdForProxyException(e, "javamail");
                       if(errorId == -36) {
                           exception =  bnd.getString("admin.testmail.incoming.36");
                       } else if(errorId == -37) {
                           exception = bnd.getString("admin.testmail.incoming.37");
                       } else {
                           exception = bnd.getString("sdp.admin.testmail.incoming.30")+" "+bnd.getString("common.referlogs");
                       }
                    } else {
                        exception = bnd.getString("sdp.admin.testmail.incoming.30")+" "+bnd.getString("common.referlogs");
                    }
                } catch (Exception ex) {
                    logWithCause(Level.SEVERE,"Exception while sending sample mail", ex); // No i18n
                    exception = "Exception : "+ex.getMessage();
                } finally {
                    if (tr != null) {
                        tr.close();
                    }
                }
                // The failure text differs when the alternate host was in use, and the mapped
                // cause is appended as detail.
                result.put("response_status",MailUtilities.constructResponseMessage("failure",sentUsingAlternateHost ? 
                        bnd.getString("sdp.admin.testmail.outgoing.failed2") : bnd.getString("sdp.admin.testmail.outgoing.failed"), exception));
                return result;
            }  catch(Exception ex) {
                throw new MailException("Failed to send sample mail",ex);
            }
        }
    
        /**
         * Builds the HTML body of the sample mail, listing the host actually used, the port and
         * the upper-cased protocol.
         */
        @Override
        public String getSampleMailContent() {
            String content = "<html><body><div>"+bnd.getString("sdp.admin.samplemail.content")+"</div><br>"; // # No i18n
            content+="<table><tr><td>"+bnd.getString("sdp.admin.email.outgoing.servername")+"</td><td>:</td><td>"+(sentUsingAlternateHost?senderConnectionMap.getAlternateHost():senderConnectionMap.getHost())+"</td></tr>"; // # No i18n
            content+="<tr><td>"+bnd.getString("common.server.port")+"</td><td>:</td><td>"+senderConnectionMap.getPortNumber()+"</td></tr>"; // # No i18n
            content+="<tr><td>"+bnd.getString("common.protocol")+"</td><td>:</td><td>"+senderConnectionMap.getProtocol().toUpperCase()+"</td></tr></table></body></html>"; // # No i18n
            return content;
        }
   
        /**
         * The subject embeds the upper-cased protocol followed by the outgoing email type label.
         */
        @Override
        public String getSampleSubject() {
            return bnd.getString("sdp.admin.samplemail.subject",new String[]{senderConnectionMap.getProtocol().toUpperCase()+" "+ bnd.getString("sdp.admin.email.outgoing.emailtype")});
        }
}
