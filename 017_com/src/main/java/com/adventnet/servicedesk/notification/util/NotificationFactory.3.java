package com.adventnet.servicedesk.notification.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.SMTPAuthenticator;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.util.MailConnectException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.PreencodedMimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

public class NotificationFactory
{

	private Logger logger = Logger.getLogger(NotificationFactory.class.getName());
	/**
	 * Optional images to embed, keyed by Content-ID with the file path as value. sendMail consumes
	 * them and resets the field to null.
	 */
	private HashMap inlineAttachments = null;
	/**
	 * Used to write the system log entry for rejected recipient addresses. It must be assigned
	 * before a partial send reports them.
	 */
	public static ServiceDeskUtil serviceDeskUtil = null;



        /**
         * Sends one OutgoingMail through SMTP or EWS, depending on the selected outgoing server,
         * and returns the message ID. It returns null when there is no recipient, or on EWS
         * without a sender. Every ServiceDeskException is logged as a sending error before it is
         * rethrown.
         */
        public String sendMail(OutgoingMail mail) throws ServiceDeskException
                {
                try {

                String toAddress = mail.toAddress;
                String ccAddress = mail.ccAddress;
                String title = mail.title;
                String sender = mail.sender;
                String description = mail.description;
                String module = mail.module;
                Long moduleId = mail.moduleId;
                String contentType = mail.contentType;
                Long queueId = mail.queueId;
                Long userId = mail.userId;
                String[] fileAttachments = mail.fileAttachments;
                boolean sendPartial = mail.sendPartial;
                String inReplyTo = mail.inReplyTo;
                String reportTitle = mail.reportTitle;
                boolean systemNotification = mail.systemNotification;
                ByteArrayOutputStream attachmentDataSource = mail.attachmentDataSource;
                String attachmentDataSourceType = mail.attachmentDataSourceType;

                // The helpdesk bound to this thread is saved here and restored in the outer
                // finally block. This holds on every exit, including the early return for an empty
                // recipient and every thrown exception. A null saved value is restored as null.
                Long currentHelpDeskID =  MDHThreadLocal.getHelpdesk();
                String messageID = null;
                try{
                        // Only the String "true" switches to the common-notification mode, because
                        // the check uses equals against a String. The default helpdesk is then
                        // bound to the thread and the mail is marked as a system notification.
                        // That adds the "sdp-system-mail" and "sdp-instance-id" headers further
                        // down.
                        Object commonNotification= MDHThreadLocal.getAdditionalInfo("isCommonNotification");
                        if(currentHelpDeskID == null || (commonNotification != null && commonNotification.equals("true"))){
                                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                                systemNotification=true;
                        }
                        // The retired/expired check runs after the possible switch, so it always
                        // tests the helpdesk that will actually send. The exception thrown here
                        // passes through the ServiceDeskException handler at the end of the
                        // method.
                        if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())){
                                ServiceDeskException sde = new ServiceDeskException("Mail sending failed as the current portal ::"+MDHSettings.getInstance().getAllHelpdeskNames().get(MDHThreadLocal.getHelpdesk())+":: is retired/expired.");
                                sde.setErrorCode(18013);
                                MailUtilities.getInstance().logSendingError(mail, sde);
                                throw sde;
                        }
                        logger.log(Level.FINE, "sender >>> " + sender);
                        logger.log(Level.FINE, "toAddress >>> " + toAddress);
                        logger.log(Level.FINE, "title >>> " + title);
                        logger.log(Level.FINE, "description >>> " + description);
                        logger.log(Level.FINE, "ccAddress >>> " + ccAddress);
                        String fromAddress = sender;
                        String fromName = null;
                        // "javamail" is only a starting value, because the selected server
                        // replaces it. The SMTP branch is taken for any value other than "ews"
                        // (case-insensitive). The alias lookup and the inline-image handling, by
                        // contrast, treat every value other than "javamail" as EWS.
                        String mailServer = "javamail";
                        Boolean isDebuggerEnabled = false;
                        try {
                                mailServer = MailUtilities.getInstance().getSelectedOutgoingServer();
                                isDebuggerEnabled = (Boolean) MailUtilities.getInstance().getCommonMailProperties().get("maildebug");
                        }catch(Exception e) {
                                logger.log(Level.INFO, "Error while fetching current mailserver");
                                ServiceDeskException sde = new ServiceDeskException("Exception while trying to fetch current mail server.", e);
                                sde.setErrorCode(18009);
                                throw sde;
                        }
                        ArrayList parts = new ArrayList();
                        ArrayList ewsAttMap=new ArrayList();
                        String senderAddress = null;
                        String fromAddress1 = null;
                        String fromName1 = null;
                        // CR LF pairs are removed first and then bare LF, so a subject cannot
                        // continue onto a second header line. For example, "Disk full\r\non
                        // server" becomes "Disk fullon server".
                        title = title.replaceAll("\r\n", "");
                        title = title.replaceAll("\n", "");
                        // The module delimiter is added for every module except "change" and
                        // "changes". If adding it fails, this is only logged and the subject
                        // without the delimiter is used.
                        if(module!=null && moduleId!=null && !module.equalsIgnoreCase("change") && !module.equalsIgnoreCase("changes")){
                                try{
                                        title = getSubjectWithModuleDelim(title, module, moduleId);
                                }
                                catch(Exception e){
                                        logger.log(Level.WARNING,"exception when appending delimeter to subject");
                                        e.printStackTrace();
                                }
                        }
                        // An empty content type is treated like a missing one, and both mean plain
                        // text further down.
                        if("".equals(contentType)){
                                contentType = null;
                        }
                        // With no recipient nothing is built or sent and null is returned. The
                        // helpdesk is still restored by the finally block.
                        if(toAddress == null || toAddress.equals("")){
                                return messageID;
                        }
                        else{
                                try{
                                        // A queue sender takes precedence over the user's address.
                                        // With a queue id, the queue's SENDERNAME and REPLYADDRESS
                                        // replace the sender values whenever details are returned,
                                        // even if those values are null. The user's contact e-mail
                                        // is only consulted when there is no queue id.
                                        if(queueId != null) {
                                                logger.log(Level.INFO,"F_ADD : queueId : {0}", queueId);
                                                Vector vtr = ServiceDeskUtil.getInstance().getSenderDetails(queueId);
                                                if(vtr != null){
                                                        // Only the first entry of the sender details is
                                                        // used. If the lookup returns an empty Vector,
                                                        // elementAt throws and the mail fails with error
                                                        // code 18009.
                                                        Hashtable ht = (Hashtable) vtr.elementAt(0);
                                                        fromName = (String)ht.get("SENDERNAME");
                                                        fromAddress = (String)ht.get("REPLYADDRESS");
                                                }
                                                logger.log(Level.FINE,"F_NAME : fromName : {0}", fromName);
                                                logger.log(Level.FINE,"F_ADD : fromAddres : {0}", fromAddress);
                                        }
                                        else if(userId != null){
                                                DataObject aaaConInfoDo = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);

                                                // The user's EMAILID replaces the sender only when
                                                // the cached DataObject contains an AaaContactInfo
                                                // table.
                                                if(aaaConInfoDo.containsTable("AaaContactInfo")){

                                                        fromAddress = (String) aaaConInfoDo.getFirstValue("AaaContactInfo", "EMAILID");

                                                }

                                        }
                                        // fromAddress1 and fromName1 hold the alias of the enabled
                                        // outgoing server, taken from the SMTP alias table or the
                                        // EWS server table. They serve as the fallback sender when
                                        // no other address is found. Under isMSPLicense they also
                                        // become the envelope sender.
                                        if(mailServer.equalsIgnoreCase("javamail")){
                                                Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingMailServer","ISENABLED"), true, 0);
                                                Row mailRow = MailUtilities.getInstance().getOutgoingMailServerDetails().getDataObject("OutgoingMailServer",isEnabledCriteria).getRow("OutgoingMailServer");

                                                Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailAliases","SERVERID"), mailRow.get("SERVERID"), 0);
                                                DataObject aliasesDO = MailUtilities.getInstance().getOutgoingMailAliases().getDataObject("OutgoingMailAliases",serverIdCriteria);

                                                fromAddress1  = (String)aliasesDO.getFirstValue("OutgoingMailAliases","FROMEMAILID");
                                                fromName1 = (String)aliasesDO.getFirstValue("OutgoingMailAliases","SENDERNAME");

                                        }else{
                                                Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingEWSServer","ISENABLED"), true, 0);
                                                DataObject aliasesDO = MailUtilities.getInstance().getOutgoingEWSServerDetails().getDataObject("OutgoingEWSServer",isEnabledCriteria);
                                                fromAddress1  = (String)aliasesDO.getFirstValue("OutgoingEWSServer","FROMEMAILID");
                                                fromName1 = (String)aliasesDO.getFirstValue("OutgoingEWSServer","SENDERNAME");
                                        }

                                        // Under isMSPLicense, a requester user always gets the MSP
                                        // sender. For other cases the MSP sender is looked up by
                                        // the to/cc addresses only when no sender is known yet,
                                        // and then by userId. senderAddress is set only when MSP
                                        // sender details were found.
                                        if (ServiceDeskUtil.getInstance().isMSPLicense()){
                                                if ("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                                                        HashMap senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(ServiceDeskUtil.getInstance().getUserId());
                                                        if (senderInfo != null) {
                                                                // The MSP sender map is read as address to display
                                                                // name. Only its first key is used, which is a
                                                                // single well-defined entry only when the map holds
                                                                // one.
                                                                fromAddress = (String)senderInfo.keySet().toArray()[0];
                                                                fromName = (String)senderInfo.get(fromAddress);
                                                                senderAddress = fromAddress1;
                                                        }
                                                }
                                                if (fromAddress == null || fromAddress.equals("")) {
                                                        HashMap senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(toAddress, ccAddress);
                                                        if(senderInfo == null){
                                                                senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(userId);
                                                        }
                                                        if (senderInfo != null) {
                                                                fromAddress = (String)senderInfo.keySet().toArray()[0];
                                                                fromName = (String)senderInfo.get(fromAddress);
                                                                senderAddress = fromAddress1;
                                                        }
                                                }
                                        }

                                        // This is the last fallback: an empty sender takes the
                                        // server alias address and name together. If the alias is
                                        // empty too, the SMTP branch stops with error code 18011.
                                        if(fromAddress == null || fromAddress.equals("")){
                                                fromAddress = fromAddress1;
                                                fromName = fromName1;
                                        }
                                        logger.log(Level.FINE, " fromAddress ---------> " + fromAddress);
                                        logger.log(Level.FINE, " fromName ---------> " + fromName);
                                }
                                catch(Exception e){
                                        ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the from address for the notification to be sent.",e);
                                        sde.setErrorCode(18009);
                                        throw sde;
                                }
                                // Plain text and missing content types get the HTML stripped from
                                // the body. If stripping fails, the original description is sent
                                // unchanged.
                                if(contentType == null || "text/plain".equals(contentType)){
                                        try {
                                                description = ServiceDeskUtil.getInstance().getHTMLStrippedValue(description);
                                        }
                                        catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                }
                                else{
                                        try{
                                                String content = description;
                                                // Sending inline images as attachment
                                                content =  HtmlParser.getInstance().fixImageUrls(content);
                                                ArrayList imageUrls = HtmlParser.getInstance().getInlineImageUrls(content);

                                                if(mailServer.equalsIgnoreCase("javamail")){
                                                        for (int i=0; i<imageUrls.size(); i++){
                                                                String imageUrl = (String) imageUrls.get(i);
                                                                // Local image paths are relative to the parent
                                                                // directory. For example, "images/a.png" becomes
                                                                // "../images/a.png", while any URL containing
                                                                // "inline/" is looked up under webapps/ROOT, as in
                                                                // "inline/5/b.png" becoming
                                                                // "../webapps/ROOT/inline/5/b.png".
                                                                String fileName  = ".." + File.separator + imageUrl;
                                                                if(imageUrl.indexOf("inline/") > -1){
                                                                        fileName  = ".." + File.separator + "webapps" + File.separator + "ROOT" + File.separator + imageUrl;
                                                                }
                                                                File file = new File(fileName);
                                                                logger.log(Level.FINE, "debug :: Going to add file name::{0}", file);
                                                                // An image that is missing, or whose path resolves
                                                                // outside its folder, is not attached. Its URL is
                                                                // then left in the body as it was.
                                                                if (file.exists() && isWithinImageFolder(imageUrl, file)){
                                                                        FileDataSource fds = new FileDataSource(file);
                                                                        DataHandler dh = new DataHandler(fds);
                                                                        MimeBodyPart mbp = new MimeBodyPart();
                                                                        mbp.setDataHandler(dh);
                                                                        long currentTime = System.currentTimeMillis();
                                                                        // Content-IDs are built from the current time in
                                                                        // milliseconds followed by the loop index. For
                                                                        // example, time 1700000000000 and index 2 give
                                                                        // "<Image17000000000002>", which the body refers to
                                                                        // as "cid:Image17000000000002".
                                                                        mbp.setHeader("Content-ID", "<Image" + currentTime + i + ">");
                                                                        // The MIME subtype is taken from the file extension,
                                                                        // so "../images/logo.png" is sent as "image/png".
                                                                        mbp.setHeader("Content-Type", "image/" + fileName.substring(fileName.lastIndexOf('.') + 1));
                                                                        mbp.setFileName(fileName.substring(fileName.lastIndexOf(File.separator) + 1));
                                                                        mbp.setDisposition("inline");
                                                                        String partId = "cid:Image"+currentTime + i;
                                                                        parts.add(mbp);
                                                                        // Only the first occurrence of this URL in the body
                                                                        // is switched to the cid reference, and the URL is
                                                                        // treated as a regular expression.
                                                                        content = content.replaceFirst((String) imageUrls.get(i), partId);
                                                                }
                                                                else{
                                                                        logger.log(Level.INFO, "debug : The mentioned inline image does not exist in respective directory :: {0}", fileName);
                                                                }
                                                        }
                                                        //Trying to send inline images as base64
                                                        if(mail.hasBase64Inline){
                                                                StringBuilder sb = new StringBuilder(content);
                                                                HashMap<String,String> imagesBase64Encoded = getBase64EncodedInlineImages(sb);
                                                                content=sb.toString();
                                                                for(String key:imagesBase64Encoded.keySet())
                                                                {
                                                                        String []keyArray=key.split(":");
                                                                        String partId = "cid:Image" + keyArray[1];
                                                                        // PreencodedMimeBodyPart declares the data as
                                                                        // already Base64-encoded, so the Base64 text goes
                                                                        // into the message as is without being encoded a
                                                                        // second time.
                                                                        PreencodedMimeBodyPart pmbp=new PreencodedMimeBodyPart("base64");
                                                                        pmbp.setHeader("Content-ID", "<"+"Image" + keyArray[1] +">");
                                                                        pmbp.setHeader("Content-Type", keyArray[0]);
                                                                        pmbp.setDisposition("inline");
                                                                        pmbp.setContent(imagesBase64Encoded.get(key),keyArray[0]);
                                                                        parts.add(pmbp);
                                                                        content=content.replace(key, partId);
                                                                }
                                                        }
                                                }
                                                else{
                                                        // EWS does not use MimeBodyPart. Each image is
                                                        // recorded as a map holding an image name, a file
                                                        // path and a content id, and the map is turned into
                                                        // an inline FileAttachment when the EmailMessage is
                                                        // built.
                                                        for (int i=0; i<imageUrls.size(); i++){
                                                                String imageUrl = (String) imageUrls.get(i);
                                                                String fileName  = ".." + File.separator + imageUrl;
                                                                if(imageUrl.indexOf("inline/") > -1){
                                                                        fileName  = ".." + File.separator + "webapps" + File.separator + "ROOT" + File.separator + imageUrl;
                                                                }
                                                                File file = new File(fileName);
                                                                String imageName = file.getName();
                                                                logger.log(Level.FINE, "debug :: Going to add file name::{0}", file);
                                                                if (file.exists() && isWithinImageFolder(imageUrl, file)){
                                                                        long currentTime = System.currentTimeMillis();
                                                                        String contentId = "Image"+currentTime+i;
                                                                        String partId = "cid:Image"+currentTime + i;
                                                                        // Unlike the SMTP branch, every occurrence of the
                                                                        // URL is replaced, again with the URL treated as a
                                                                        // regular expression.
                                                                        content = content.replaceAll((String) imageUrls.get(i), partId);
                                                                        HashMap attMap=new HashMap();
                                                                        attMap.put("imagename", imageName);
                                                                        attMap.put("filename", fileName);
                                                                        attMap.put("contentid", contentId);
                                                                        ewsAttMap.add(attMap);

                                                                }
                                                                else{
                                                                        logger.log(Level.INFO, "debug : The mentioned inline image does not exist in respective directory :: {0}", fileName);
                                                                }
                                                        }
                                                        //Trying to send inline images as base64
                                                        if(mail.hasBase64Inline){
                                                                StringBuilder sb = new StringBuilder(content);
                                                                HashMap<String,String> imagesBase64Encoded = getBase64EncodedInlineImages(sb);
                                                                content=sb.toString();
                                                                for(String key:imagesBase64Encoded.keySet())
                                                                {
                                                                        String []keyArray=key.split(":"); // keyArray[0]=imagetype, keyArray[1]=random
                                                                        String imageType=keyArray[0];
                                                                        String random=keyArray[1];
                                                                        String partId = "cid:Image"+ random;
                                                                        HashMap attMap=new HashMap();
                                                                        // The attachment name is the current time plus the
                                                                        // MIME subtype. For example, "image/jpeg" gives a
                                                                        // name such as "1700000000000.jpeg".
                                                                        attMap.put("imagename", System.currentTimeMillis()+"." + imageType.substring(imageType.indexOf("/")+1));
                                                                        attMap.put("contentid", "Image"+ random);
                                                                        attMap.put("contenttype",imageType);
                                                                        // The map entry is built from the Base64 text so
                                                                        // that it can be passed to addFileAttachment as a
                                                                        // byte array. Maps with a "stream" entry are
                                                                        // attached from bytes, the others from their file
                                                                        // path.
                                                                        attMap.put("stream",Base64Coder.decode(imagesBase64Encoded.get(key)));
                                                                        ewsAttMap.add(attMap);
                                                                        content=content.replace(key, partId);
                                                                }
                                                        }
                                                }
                                                // The style prefix is applied only when the
                                                // inline-image processing finished. After an
                                                // exception the description keeps its original HTML
                                                // without the style. Any parts collected before the
                                                // failure are still attached.
                                                description = content;
                                                description = "<style>p { margin-top:0px; margin-bottom:0px;font-family: Arial, Helvetica, sans-serif;font-size:13px;}</style>" + description;
                                        }
                                        catch(Exception exp) {
                                                exp.printStackTrace();
                                                logger.log(Level.INFO, "Error while adding inline images to mail content");
                                        }
                                }

                                /*
                                 * Checking whether the subject and description is empty or null.If both are null or empty,
                                 * then the mail is not sent.
                                 */
                                if(MailUtilities.isNullOrEmptyString(title) && MailUtilities.isNullOrEmptyString(description)){
                                        logger.log(Level.INFO, "Subject and description is empty or null. Hence, this mail is not sent.");
                                        logger.log(Level.INFO, "Mail details are : \n");
                                        logger.log(Level.FINE, "From Address : "+fromAddress+"\tToAddress : "+toAddress+"\tccAddress : "+ccAddress+"\t");
                                        Thread.dumpStack();
                                        throw new ServiceDeskException("Subject and description are either null or empty string. Hence, the mail is not sent.");
                                }

                                if(!mailServer.equalsIgnoreCase("ews")){
                                        //Get the Session object.
                                        String host = null;
                                        String alternateHost = null;
                                        Long port = null;
                                        Properties props=new Properties();
                                        logger.log(Level.FINE, "Sys props : {0}", props);
                                        String emailType = null;
                                        boolean tlsEnabled= false;
                                        boolean isAuthRequired =false;
                                        Long proxyId=null;
                                        Criteria criteria = null;
                                        try{
                                                Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingMailServer","ISENABLED"), true, 0);
                                                DataObject outgoingDO = MailUtilities.getInstance().getOutgoingMailServerDetails();
                                                Row outgoingRow = outgoingDO.getRow("OutgoingMailServer", isEnabledCriteria);
                                                host = (String) outgoingRow.get("HOSTNAME");
                                                // An alternate host is used in two places: while an
                                                // ALTERNATE_MAIL_SERVER cache entry exists, and as
                                                // the target of failover after a connect failure.
                                                alternateHost = String.valueOf(outgoingRow.get("ALTERNATEHOSTNAME"));
                                                Long portId = (Long) outgoingRow.get("PORTID");
                                                proxyId= (Long) outgoingRow.get("PROXYID");
                                                logger.log(Level.FINE, "host -----> {0} port id ---------> {1}", new Object[]{host, portId});

                                                // Without a port id, port, emailType and tlsEnabled
                                                // keep their defaults. No mail.smtp.port is set, and
                                                // JavaMail's own default port applies.
                                                if (portId != null){
                                                        DataObject portDO = MailUtilities.getInstance().getMailPortDetails();
                                                        Criteria criteria1 = new Criteria(Column.getColumn("MailPortDetails","PORTID"), portId, 0); // getting the port criteria
                                                        logger.log(Level.FINEST, "Port criteria : {0}", criteria1);
                                                        Row portRow = portDO.getRow("MailPortDetails", criteria1);
                                                        port = (Long) portRow.get("PORT");
                                                        emailType = (String) portRow.get("EMAILTYPE");
                                                        // TLSENABLED is unboxed, so a null column value
                                                        // throws here. The mail then fails with error code
                                                        // 18009.
                                                        tlsEnabled = (Boolean) portRow.get("TLSENABLED");
                                                        logger.log(Level.FINE, " emailType ---------> " + emailType + " tlsEnabled ---------> " + tlsEnabled);
                                                }

                                        }
                                        catch(Exception e){
                                                ServiceDeskException sde = new ServiceDeskException("Exception while trying to trying to get the outgoing mail sever DNS Name/IP Address.", e);
                                                sde.setErrorCode(18009);
                                                throw sde;
                                        }

                                        if(host != null && !host.equals("")){
                                                if(fromAddress != null && !fromAddress.equals("")){

                                                        // Once a failover has cached ALTERNATE_MAIL_SERVER,
                                                        // every send goes to the alternate host until the
                                                        // cache entry is removed.
                                                        if(CacheUtil.getFromCache("ALTERNATE_MAIL_SERVER")!=null){
                                                                props.put("mail.host",alternateHost);
                                                                props.put("mail.smtp.host",alternateHost);
                                                        }else{
                                                                props.put("mail.host",host);
                                                                props.put("mail.smtp.host",host);
                                                        }
                                                        // With mail.smtp.sendpartial, the message is still
                                                        // delivered to the accepted recipients when some
                                                        // addresses are rejected. The rejections are handled
                                                        // after the send.
                                                        if(sendPartial){
                                                                props.put("mail.smtp.sendpartial","true");
                                                        }
                                                        if(port!=null){
                                                                props.put("mail.smtp.port",port.toString());
                                                        }

                                                        try {
                                                                // Under isMSPLicense the envelope sender becomes
                                                                // senderAddress. When no MSP sender was found it is
                                                                // null, and Properties refuses null values. That
                                                                // case ends in the catch below, and no envelope
                                                                // sender is set.
                                                                if (ServiceDeskUtil.getInstance().isMSPLicense()){
                                                                        props.put("mail.smtp.from",senderAddress);
                                                                }
                                                        } catch (Exception x) {
                                                                logger.log(Level.FINE, "Error while putting senderAddress in from");
                                                        }

                                                        if(tlsEnabled){
                                                                props.put("mail.smtp.starttls.enable","true");
                                                        }else if(props.getProperty("mail.smtp.starttls.enable")!=null){
                                                                props.remove("mail.smtp.starttls.enable");
                                                        }
                                                        // For "smtps" the connection is SSL from the first
                                                        // byte through an SSLSocketFactory on the configured
                                                        // port. Disabling the fallback stops the connection
                                                        // from continuing over a plain socket if SSL fails.
                                                        if("smtps".equals(emailType)){
                                                                props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                                                                props.setProperty("mail.smtp.socketFactory.port", port.toString());
                                                                props.setProperty("mail.smtp.socketFactory.fallback", "false");
                                                        }
                                                        // This fixed name is sent in the SMTP greeting
                                                        // instead of the local host name.
                                                        props.setProperty("mail.smtp.localhost", "sdp-localhost");
                                                        //Proxy properties set here.
                                                        if(proxyId!=null){
                                                                HashMap<String,String> proxyDetails = HttpClientUtil.fetchProxyDetails();
                                                                if (proxyDetails != null) {
                                                                        String proxyHost = proxyDetails.get("proxyHost");
                                                                        String proxyPort = proxyDetails.get("proxyPort");
                                                                        String proxyUsername = proxyDetails.get("proxyUsername");
                                                                        String proxyPassword = proxyDetails.get("proxyPassword");
                                                                        if (!"".equals(proxyHost) && !"".equals(proxyPort)) {
                                                                                props.setProperty("mail.smtp.proxy.host", proxyHost);
                                                                                props.setProperty("mail.smtp.proxy.port", proxyPort);
                                                                                if(!"".equals(proxyUsername)){
                                                                                        props.setProperty("mail.smtp.proxy.user",proxyUsername);
                                                                                        props.setProperty("mail.smtp.proxy.password",proxyPassword);
                                                                                }
                                                                                logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from JAVAMAIL through the proxy server");
                                                                        }
                                                                }
                                                        }
                                                        Session session ;
                                                        try{
                                                                // Adding mail properties if exists
                                                                logger.log(Level.INFO,"Going to check any additional property for mail sending in MailProperties table");
                                                                // Extra properties from the MailProperties table are
                                                                // added after all the built-in ones. The
                                                                // authenticator is then built from the finished
                                                                // props, so any property must be set before this
                                                                // point.
                                                                MailUtilities.getInstance().checkAndAddMailProperties(emailType,props);

                                                                SMTPAuthenticator authenticator = MailUtilities.getInstance().getSMTPAuthenticator(props);
                                                                // Session is created with the properties set
                                                                session = Session.getInstance(props,authenticator);
                                                        } catch (Exception e) {
                                                                ServiceDeskException sde = new ServiceDeskException("Exception while trying to trying to get the SMTP Authenticator info.", e);
                                                                sde.setErrorCode(18009);
                                                                throw sde;
                                                        }

                                                        session.setDebug(isDebuggerEnabled);
                                                        MimeMessage message = new MimeMessage(session);
                                                        InternetAddress ia;
                                                        try {
                                                                // The sender address is parsed when the
                                                                // InternetAddress is built. A malformed value is
                                                                // reported with code 18012. A display name, when
                                                                // present, is encoded as UTF-8.
                                                                ia = new InternetAddress(fromAddress);

                                                                if(fromName != null && !fromName.equals("")){
                                                                        ia.setPersonal(fromName,"UTF-8");
                                                                }
                                                        } catch (AddressException ae){
                                                                ServiceDeskException sde = new ServiceDeskException("Wrongly formatted from address. Check for correct format.",ae);
                                                                sde.setErrorCode(18012);
                                                                throw sde;
                                                        } catch (UnsupportedEncodingException ue) {
                                                                ServiceDeskException sde = new ServiceDeskException("Unsupported Encoding of personal name. Check for correct format.",ue);
                                                                throw sde;
                                                        }


                                                        try{
                                                                if(ia!=null){ // From name is added
                                                                        message.setFrom(ia);

                                                                        if(toAddress != null){
                                                                                // The recipient string is parsed as a
                                                                                // comma-separated address list. Each display name is
                                                                                // set again with the UTF-8 charset so that non-ASCII
                                                                                // names are encoded in the headers.
                                                                                InternetAddress[] tos = InternetAddress.parse(toAddress);
                                                                                int tolen = tos.length;
                                                                                for (int loop=0; loop < tolen; loop++){
                                                                                        InternetAddress too = tos[loop];
                                                                                        too.setPersonal(too.getPersonal(),"UTF-8");
                                                                                }
                                                                                message.addRecipients(Message.RecipientType.TO,tos);
                                                                        }
                                                                        if(ccAddress!=null){
                                                                                InternetAddress[] tos = InternetAddress.parse(ccAddress);
                                                                                int tolen = tos.length;
                                                                                for (int loop=0; loop < tolen; loop++){
                                                                                        InternetAddress too = tos[loop];
                                                                                        too.setPersonal(too.getPersonal(),"UTF-8");
                                                                                }
                                                                                message.addRecipients(Message.RecipientType.CC,tos);
                                                                        }
                                                                        message.setSubject(title,"UTF-8");
                                                                        MimeBodyPart mbp1 = new MimeBodyPart();


                                                                        // The charset is appended to the given content type.
                                                                        // For example, "text/html" becomes
                                                                        // text/html;charset="UTF-8".
                                                                        if(contentType!=null){
                                                                                mbp1.setContent(description,contentType+";charset=\"UTF-8\"");
                                                                        }
                                                                        else{
                                                                                mbp1.setContent(description,"text/plain;charset=\"UTF-8\"");
                                                                        }

                                                                        // The multipart subtype comes from the global config
                                                                        // and defaults to "mixed", including when the lookup
                                                                        // fails. The body is always the first part, followed
                                                                        // by the inline images and then the attachments.
                                                                        String subTypeValue="mixed";
                                                                        try {
                                                                                subTypeValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SubType", "MimeMultipart", "mixed");
                                                                        } catch (Exception ex) {
                                                                                logger.log(Level.SEVERE, "Exception is getting while fetching GlobalConfig table MimeMultipart row {0}", ex);
                                                                        }
                                                                        Multipart mp = new MimeMultipart(subTypeValue);

                                                                        mp.addBodyPart(mbp1);
                                                                        for (int j = 0; j < parts.size(); j++) {
                                                                                mp.addBodyPart((MimeBodyPart) parts.get(j));
                                                                        }

                                                                        //Adding inline attachments for the mail body
                                                                        if(inlineAttachments!=null && inlineAttachments.size()>0){
                                                                                logger.log(Level.FINE, "InlineAttachments received: {0}",inlineAttachments);

                                                                                // Each key is used as the Content-ID, wrapped in
                                                                                // angle brackets, and its value is the path of the
                                                                                // file to embed. The map is cleared after use, so a
                                                                                // later call on the same instance does not embed the
                                                                                // images again.
                                                                                Iterator it = inlineAttachments.keySet().iterator();
                                                                                MimeBodyPart embedImage;
                                                                                FileDataSource fds;
                                                                                while(it.hasNext()){
                                                                                        String content_id = (String) it.next();
                                                                                        embedImage = new MimeBodyPart();
                                                                                        fds = new FileDataSource(new File((String) inlineAttachments.get(content_id)));
                                                                                        embedImage.setDataHandler(new DataHandler(fds));
                                                                                        embedImage.setHeader("Content-ID","<"+content_id+">");
                                                                                        mp.addBodyPart(embedImage);
                                                                                }
                                                                                inlineAttachments = null; // Cleaning up
                                                                        }

                                                                        try{
                                                                                if(fileAttachments != null){
                                                                                        for (int i = 0; i < fileAttachments.length; i++) {
                                                                                                String att= fileAttachments[i];
                                                                                                File file = new File(att);
                                                                                                if (AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(att)){
                                                                                                        file = new File(AttachmentUtil.getInstance().getPasswordProtectedFileName(att));
                                                                                                }
                                                                                                logger.log(Level.INFO, "file.exists() : {0} file.isFile() : {1}", new String[]{Boolean.valueOf(file.exists()).toString(),Boolean.valueOf(file.isFile()).toString()});
                                                                                                // A path is attached only if it is non-empty and
                                                                                                // names an existing regular file. Other entries are
                                                                                                // skipped without an error.
                                                                                                if (att != null && !att.equals("") && file.exists() && file.isFile()) {
                                                                                                        MimeBodyPart mbp2 = new MimeBodyPart();
                                                                                                        FileDataSource fds = new FileDataSource(att);
                                                                                                        mbp2.setDataHandler(new DataHandler(fds));

                                                                                                        //--- Changing the file name of report attachments
                                                                                                        if (reportTitle != null){
                                                                                                                reportTitle = reportTitle.replaceAll("/", "-");
                                                                                                                String tempFileName = fds.getName();
                                                                                                                reportTitle = reportTitle+tempFileName.substring(tempFileName.lastIndexOf("."));
                                                                                                                mbp2.setFileName(MimeUtility.encodeText(reportTitle));
                                                                                                        } else {
                                                                                                                mbp2.setFileName(MimeUtility.encodeText(fds.getName()));
                                                                                                        }

                                                                                                        mp.addBodyPart(mbp2);
                                                                                                }
                                                                                        }
                                                                                }
                                                                                else if (attachmentDataSource != null) {
                                                                                        MimeBodyPart attachment = new MimeBodyPart();

                                                                                        ByteArrayDataSource ds = new ByteArrayDataSource(attachmentDataSource.toByteArray(), ReportUtil.getInstance().getAttachmentType(attachmentDataSourceType));
                                                                                        attachment.setDataHandler(new DataHandler(ds));
                                                                                        if (reportTitle != null) {
                                                                                                reportTitle = reportTitle.replaceAll("/", "-");
                                                                                        } else {
                                                                                                reportTitle = UUID.randomUUID().toString();
                                                                                        }
                                                                                        attachment.setFileName(MimeUtility.encodeText(reportTitle + '.' + attachmentDataSourceType));
                                                                                        mp.addBodyPart(attachment);
                                                                                }
                                                                        }
                                                                        catch(Exception e){
                                                                                logger.log(Level.INFO, "Exception while creating multipart in mail : {0}",e);
                                                                                e.printStackTrace();
                                                                        }
                                                                        message.setContent(mp);
                                                                        logger.log(Level.INFO, "The contenttype has been set in the message");
                                                                        Date currentDate = new Date();
                                                                        message.setSentDate(currentDate);

                                                                        if(inReplyTo!=null){
                                                                                logger.log(Level.FINE, "IRT is not null so setting it to mess obj");
                                                                                message.setHeader("In-Reply-To",inReplyTo);
                                                                        }
                                                                        // System notifications carry two custom headers. One
                                                                        // marks the mail as system mail and the other
                                                                        // carries mail.instanceId.
                                                                        if (systemNotification) {
                                                                                logger.log(Level.INFO,"System Header is set and Instance id is set as : "+mail.instanceId+".");
                                                                                message.setHeader("sdp-system-mail", "yes");
                                                                                message.setHeader("sdp-instance-id", mail.instanceId);
                                                                        }
                                                                        // Password-protected zip attachments are extracted
                                                                        // before Transport.send. The attachment parts use
                                                                        // FileDataSource and DataHandler, so their file
                                                                        // content is read when the message is written during
                                                                        // send, not when the part was built. Each extracted
                                                                        // path is recorded so it can be deleted once sending
                                                                        // returns.
                                                                        try {
                                                                                List<String> files = new ArrayList<String>();
                                                                                if(fileAttachments != null){
                                                                                        for (int i=0;i<fileAttachments.length;i++) {
                                                                                                String filePath = fileAttachments[i];
                                                                                                if(!(new File(filePath)).isDirectory()) {
                                                                                                        if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(filePath)){
                                                                                                                // Swaps the attachment root prefix of filePath for
                                                                                                                // "..", so filePath must start with
                                                                                                                // getAttachmentPath(). For example, root "/data/att"
                                                                                                                // and file "/data/att/req/7/a.zip" give
                                                                                                                // "../req/7/a.zip", which is the key used to look up
                                                                                                                // the authentication id.
                                                                                                                String path = ".."+filePath.substring(ServiceDeskUtil.getInstance().getAttachmentPath().length());
                                                                                                                Long authID=AttachmentUtil.getInstance().getAuthenticationIDForMailAttachments(path);
                                                                                                                if(AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath,authID)){
                                                                                                                        files.add(filePath);
                                                                                                                }
                                                                                                        }
                                                                                                }
                                                                                        }
                                                                                }
                                                                                try {
                                                                                        Transport.send(message);
                                                                                }catch (Exception ex){
                                                                                        // Any exception from the send goes to checkForRetry.
                                                                                        // Only what checkForRetry throws reaches the
                                                                                        // handlers below, and in that case the extracted zip
                                                                                        // files are not deleted.
                                                                                        checkForRetry(message,ex);
                                                                                }
                                                                                if(files.size()>0){
                                                                                        for(String f:files){
                                                                                                AttachmentUtil.getInstance().deleteAttachmentFile(f);
                                                                                        }
                                                                                }
                                                                        } catch (final Exception ex){
                                                                                // A connect failure on the primary host triggers one
                                                                                // attempt through the alternate host, using the same
                                                                                // session and message.
                                                                                if (ex instanceof MailConnectException){
                                                                                        MailConnectException mce = (MailConnectException)ex;
                                                                                        Transport tr = null;
                                                                                        try {
                                                                                                //Some problem with the primary mail server. Hence, trying through secondary server
                                                                                                String currentHost = props.getProperty("mail.smtp.host");
                                                                                                // Fails over only while no alternate is cached, an
                                                                                                // alternate is configured, and it differs from the
                                                                                                // host that just failed. Otherwise the connect
                                                                                                // failure becomes a ServiceDeskException for the
                                                                                                // current host.
                                                                                                if(CacheUtil.getFromCache("ALTERNATE_MAIL_SERVER")==null && alternateHost != null  && !"".equals(alternateHost) && !currentHost.equals(alternateHost)){
                                                                                                        logger.log(Level.INFO, "Connectivity problem while sending mails through mail server - "+currentHost);
                                                                                                        mce.printStackTrace();
                                                                                                        logger.log(Level.INFO, "Going to send mails through secondary mail server - "+alternateHost);
                                                                                                        props.setProperty("mail.host", alternateHost);
                                                                                                        props.setProperty("mail.smtp.host",alternateHost);
                                                                                                        tr = session.getTransport("smtp");

                                                                                                        ArrayList tableNames = new ArrayList();
                                                                                                        tableNames.add("OutgoingMailServer");
                                                                                                        try{
                                                                                                                // The alternate host is cached before the connect
                                                                                                                // attempt below. Later sends therefore go straight
                                                                                                                // to the alternate even if this attempt also fails.
                                                                                                                // The cache entry is registered against the
                                                                                                                // OutgoingMailServer table name.
                                                                                                                CacheUtil.addToCache("ALTERNATE_MAIL_SERVER",alternateHost,tableNames);
                                                                                                        }
                                                                                                        catch (Exception e){
                                                                                                                logger.log(Level.INFO, "Exception while storing the cache value or sending error notification");
                                                                                                                e.printStackTrace();
                                                                                                        }
                                                                                                        // A Transport is taken from the same session and
                                                                                                        // connected explicitly, so the host properties
                                                                                                        // changed just above are the ones used. The finally
                                                                                                        // block closes it on every outcome.
                                                                                                        tr.connect();
                                                                                                        tr.sendMessage(message, message.getAllRecipients());

                                                                                                        // The system error notification is only attempted
                                                                                                        // after the message went out through the secondary
                                                                                                        // server. A failure here is logged and does not undo
                                                                                                        // the send.
                                                                                                        try{
                                                                                                                ((AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance()).notifySystemError("ERROR : Connectivity problem with primary mail server","Couldn't connect the primary mail server - "+currentHost+". Hence, mails will be sent through the secondary mail server - "+alternateHost);
                                                                                                        }
                                                                                                        catch (final Exception e){
                                                                                                                logger.log(Level.INFO, "Exception while storing the cache value or sending error notification");
                                                                                                                e.printStackTrace();
                                                                                                        }
                                                                                                }
                                                                                                //No usable secondary mail server, so the exception is thrown.
                                                                                                else {
                                                                                                        mce.printStackTrace();
                                                                                                        ServiceDeskException sde = new ServiceDeskException("Connectivity problem while sending mails through "+currentHost, mce);
                                                                                                        sde.setErrorCode(18013);
                                                                                                        throw sde;
                                                                                                }
                                                                                        } catch (MailConnectException mc){
                                                                                                // Reached when the secondary server also refuses the
                                                                                                // connection. Both hosts are then considered down
                                                                                                // and error code 18013 is raised.
                                                                                                logger.log(Level.SEVERE, "Both mail servers are failed to connect.");
                                                                                                mc.printStackTrace();
                                                                                                ServiceDeskException sde = new ServiceDeskException("Both mail servers are failed to connect.", mc);
                                                                                                sde.setErrorCode(18013);
                                                                                                throw sde;
                                                                                        } catch (MessagingException me){
                                                                                                logger.log(Level.INFO, "Exception while connecting through alternate mail server");
                                                                                                me.printStackTrace();
                                                                                                ServiceDeskException sde = new ServiceDeskException("Exception while sending mails through secondary mail server",me);
                                                                                                sde.setErrorCode(18013);
                                                                                                throw sde;
                                                                                        } finally{
                                                                                                if (tr != null)
                                                                                                        tr.close();
                                                                                        }

                                                                                }else if (ex instanceof MessagingException){
                                                                                        MessagingException messagingEx = (MessagingException) ex;
                                                                                        boolean invalidAddress = false;
                                                                                        String failedAddresses = "";
                                                                                        // Only with sendPartial does JavaMail deliver to the
                                                                                        // accepted recipients and report the rejected ones.
                                                                                        // It reports them as a chain of
                                                                                        // SMTPAddressFailedException. The loop walks that
                                                                                        // chain one link at a time and stops at the first
                                                                                        // link of another type.
                                                                                        while (sendPartial && messagingEx.getNextException() != null && messagingEx.getNextException() instanceof SMTPAddressFailedException) {
                                                                                                invalidAddress = true;
                                                                                                SMTPAddressFailedException x = (SMTPAddressFailedException) messagingEx.getNextException();
                                                                                                InternetAddress address = x.getAddress();
                                                                                                if (address!=null)
                                                                                                {
                                                                                                        failedAddresses += failedAddresses.equals("")? address.toString(): ("," + address);
                                                                                                }
                                                                                                messagingEx = x;
                                                                                        }

                                                                                        if (!"".equals(failedAddresses)) {
                                                                                                String logTitle = "Error while Sending mail(Subject-"+title+")";
                                                                                                if(module!=null && moduleId!=null){
                                                                                                        logTitle+=" in "+module+" id-"+moduleId;
                                                                                                }
                                                                                                // This uses the static serviceDeskUtil field rather
                                                                                                // than ServiceDeskUtil.getInstance(), so the field
                                                                                                // must already be assigned when a partial send
                                                                                                // reports bad addresses.
                                                                                                serviceDeskUtil.populateSystemLog("Notification", "mail", logTitle, "Invalid Email Id(s)-"+failedAddresses, 1, 2);
                                                                                        }

                                                                                        // If at least one address was rejected under
                                                                                        // sendPartial, the other recipients were served. The
                                                                                        // exception is then swallowed and the message ID is
                                                                                        // still returned. Without rejected addresses it is
                                                                                        // rethrown and ends as "Mail sending failed" with
                                                                                        // code 18013.
                                                                                        if (!invalidAddress){
                                                                                                throw messagingEx;
                                                                                        }
                                                                                }
                                                                                else
                                                                                {
                                                                                        logger.log(Level.INFO, "Exception while sending notification : {0}", ex);
                                                                                        ex.printStackTrace();
                                                                                }
                                                                        }
                                                                        // Transport.send calls saveChanges, which generates
                                                                        // the Message-ID header. On every path that gets
                                                                        // here the value therefore comes from the message as
                                                                        // it was sent.
                                                                        messageID = message.getMessageID();
                                                                        logger.log(Level.INFO, " message {0}", messageID);
                                                                        return messageID;

                                                                }
                                                                else
                                                                {
                                                                        ServiceDeskException sde = new ServiceDeskException("Wrongly formatted from address. Check for correct format.");
                                                                        sde.setErrorCode(18012);
                                                                        throw sde;
                                                                }
                                                        } catch (MessagingException me){
                                                                me.printStackTrace();
                                                                ServiceDeskException sde = new ServiceDeskException("Mail sending failed.",me);
                                                                sde.setErrorCode(18013);
                                                                throw sde;
                                                        }catch (UnsupportedEncodingException e) {
                                                                e.printStackTrace();
                                                                ServiceDeskException sde = new ServiceDeskException("Mail sending failed due to UnsupportedEncodingException.",e);
                                                                sde.setErrorCode(18013);
                                                                throw sde;
                                                        }
                                                }
                                                else
                                                {
                                                        ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the from address for the notification to be sent.");
                                                        sde.setErrorCode(18011);
                                                        throw sde;
                                                }
                                        }
                                        else{
                                                ServiceDeskException sde = new ServiceDeskException("Outgoing mail server name is not configured properly. It could be null or empty.");
                                                sde.setErrorCode(18010);
                                                throw sde;
                                        }
                                }else{ // EWS code goes here
                                        try {
                                                // The EWS branch uses the first enabled
                                                // OutgoingEWSServer row for the URL, the credentials
                                                // and the proxy id. Any failure in this branch is
                                                // reported as "Mail sending failed by EWS" with code
                                                // 18013.
                                                Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingEWSServer","ISENABLED"), true, 0);
                                                DataObject ewsDO = MailUtilities.getInstance().getOutgoingEWSServerDetails().getDataObject("OutgoingEWSServer",isEnabledCriteria);
                                                Row incomingRow = ewsDO.getRow("OutgoingEWSServer");
                                                String ewsURL = (String) incomingRow.get("SERVERURL");
                                                String ewsUsername = (String) incomingRow.get("USERNAME");
                                                String ewsPassword = (String) incomingRow.get("USERPWD");
                                                Long proxyId = (Long) incomingRow.get("PROXYID");

                                                String domain = "";
                                                ExchangeService service = new ExchangeService();
                                                URI uri = new URI(ewsURL);
                                                service.setUrl(uri);

                                                //EWS PROXY preparation starts here.
                                                if(proxyId!=null){
                                                        HashMap<String,String> proxyDetails = HttpClientUtil.fetchProxyDetails();
                                                        if(proxyDetails != null){
                                                                String netBiosDomain=null;
                                                                String proxyHost = proxyDetails.get("proxyHost");
                                                                String proxyPort = proxyDetails.get("proxyPort");
                                                                String proxyUsername = proxyDetails.get("proxyUsername");
                                                                String proxyPassword = proxyDetails.get("proxyPassword");
                                                                WebProxyCredentials webProxyCredentials = null;
                                                                if(!"".equals(proxyUsername)){
                                                                        webProxyCredentials = new WebProxyCredentials(proxyUsername,proxyPassword, netBiosDomain);
                                                                }
                                                                if(!"".equals(proxyHost) && !"".equals(proxyPort)){
                                                                        // A proxy port that is not numeric makes parseInt
                                                                        // throw, and the EWS send fails.
                                                                        int proxyPortInt = Integer.parseInt(proxyPort);
                                                                        WebProxy webProxy = webProxyCredentials==null ?  new WebProxy(proxyHost,proxyPortInt) :  new WebProxy(proxyHost,proxyPortInt,webProxyCredentials);
                                                                        service.setWebProxy(webProxy);
                                                                        logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from EWS through the proxy server");
                                                                }
                                                        }
                                                }
                                                //EWS PROXY preparation ends here

                                                if (MailAuthType.oauthId().equals(incomingRow.getLong("AUTHTYPEID"))) {
                                                        OauthMailUtil.getInstance().setHeader(service, incomingRow.getLong("OAUTHCREDENTIALID"), false, "ews");
                                                }else {
                                                        int domainIndex = ewsUsername.indexOf("\\");
                                                        ExchangeCredentials credentials ;
                                                        if(domainIndex != -1){
                                                                domain = ewsUsername.substring(0, domainIndex);
                                                                ewsUsername = ewsUsername.substring(domainIndex+1);
                                                                credentials = new WebCredentials(ewsUsername, ewsPassword, domain);
                                                        }
                                                        else{
                                                                credentials = new WebCredentials(ewsUsername, ewsPassword);
                                                        }
                                                        service.setCredentials(credentials);
                                                }
                                                // With mail debugging on, every EWS trace type is
                                                // logged at INFO.
                                                if(isDebuggerEnabled){
                                                        service.setTraceEnabled(true);
                                                        service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
                                                        service.setTraceListener(new ITraceListener() {
                                                                @Override
                                                                public void trace(String traceType, String traceMessage) {
                                                                        logger.log(Level.INFO,"Type:"+traceType+" Message:"+traceMessage);
                                                                }
                                                        });
                                                }
                                                EmailMessage emailMessage = new EmailMessage(service);
                                                // If fromAddress is null, no EmailMessage is saved
                                                // or sent and the method returns null.
                                                if(fromAddress != null){
                                                        EmailAddress fromEmailAddress = new EmailAddress(fromAddress);
                                                        emailMessage.setFrom(fromEmailAddress);
                                                        if(toAddress != null && !"".equals(toAddress)){
                                                                String addresses[] = toAddress.split(",");
                                                                for (String address : addresses) {
                                                                        address = address.trim();
                                                                        if(address !=null && !address.equals("")){
                                                                                emailMessage.getToRecipients().add(address);
                                                                        }
                                                                }
                                                        }
                                                        if(ccAddress != null && !"".equals(ccAddress)){
                                                                String addresses[] = ccAddress.split(",");
                                                                for (String address : addresses) {
                                                                        address = address.trim();
                                                                        if(address !=null && !address.equals("")){
                                                                                emailMessage.getCcRecipients().add(address);
                                                                        }
                                                                }
                                                        }
                                                        emailMessage.setSubject(title);

                                                        //Add inline objects
                                                        MimeBodyPart mbp1 = new MimeBodyPart();
                                                        logger.log(Level.INFO, "contenttype::" + contentType);
                                                        if(contentType != null || !"text/plain".equals(contentType)){
                                                                for(int i=0;i<ewsAttMap.size();i++) {
                                                                        HashMap attMap=(HashMap)ewsAttMap.get(i);

                                                                        byte[] imagebytes = (byte[]) attMap.get("stream");
                                                                        if(imagebytes != null){
                                                                                FileAttachment fileAttachment = emailMessage.getAttachments().addFileAttachment((String)attMap.get("imagename"),imagebytes);
                                                                                fileAttachment.setIsInline(true);
                                                                                fileAttachment.setContentId((String)attMap.get("contentid"));
                                                                                fileAttachment.setContentType((String)attMap.get("contenttype"));
                                                                        }
                                                                        else{
                                                                                FileAttachment fileAttachment = emailMessage.getAttachments().addFileAttachment((String)attMap.get("imagename"), (String)attMap.get("filename"));
                                                                                fileAttachment.setIsInline(true);
                                                                                fileAttachment.setContentId((String)attMap.get("contentid"));
                                                                        }

                                                                }
                                                        }
                                                        // The body is sent as HTML only for a non-null
                                                        // content type other than "text/plain". Everything
                                                        // else goes as text.
                                                        if(contentType != null && !"text/plain".equals(contentType))
                                                                emailMessage.setBody( new MessageBody(BodyType.HTML, description));
                                                        else
                                                                emailMessage.setBody( new MessageBody(BodyType.Text, description));

                                                        //end of adding inline objects

                                                        //Adding attachments
                                                        List<String> files = null;
                                                        if(fileAttachments != null) {
                                                                files = new ArrayList<String>();
                                                                for (int i = 0; i < fileAttachments.length; i++) {
                                                                        String attPath = fileAttachments[i];
                                                                        File file = new File(attPath);

                                                                        // The password-protected zip is extracted before it
                                                                        // is attached, and the extracted file is deleted
                                                                        // after sendAndSaveCopy succeeds.
                                                                        if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(attPath)){
                                                                                String path = ".."+attPath.substring(ServiceDeskUtil.getInstance().getAttachmentPath().length());
                                                                                Long authID=AttachmentUtil.getInstance().getAuthenticationIDForMailAttachments(path);
                                                                                if(AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(attPath,authID)){
                                                                                        files.add(attPath);
                                                                                }
                                                                        }
                                                                        logger.log(Level.INFO, "file.exists() : {0} file.isFile() : {1}", new String[]{String.valueOf(file.exists()),String.valueOf(file.isFile())});
                                                                        if (attPath != null && !attPath.equals("") && file.exists() && file.isFile()) {
                                                                                String fileName = file.getName();
                                                                                // This uses the same naming as the SMTP path: the
                                                                                // report title with "/" turned into "-", plus the
                                                                                // file's extension.
                                                                                if (reportTitle != null) {
                                                                                        reportTitle = reportTitle.replaceAll("/", "-");
                                                                                        reportTitle = reportTitle + fileName.substring(fileName.lastIndexOf("."));
                                                                                        fileName = reportTitle;
                                                                                }
                                                                                emailMessage.getAttachments().addFileAttachment(fileName, attPath);
                                                                        }
                                                                }
                                                        } else if (attachmentDataSource != null) {
                                                                if (reportTitle != null) {
                                                                        reportTitle = reportTitle.replaceAll("/", "-");
                                                                } else {
                                                                        reportTitle = UUID.randomUUID().toString();
                                                                }
                                                                emailMessage.getAttachments().addFileAttachment(reportTitle + '.' + attachmentDataSourceType, attachmentDataSource.toByteArray());
                                                        }
                                                        //End of adding attachments

                                                        if(inReplyTo!=null){
                                                                logger.log(Level.FINE, "IRT is not null so setting it to mess obj");
                                                                emailMessage.setInReplyTo(inReplyTo);
                                                        }
                                                        if (systemNotification) {
                                                                logger.log(Level.INFO,"System Header is set and instance id is set as : "+mail.instanceId+".");
                                                                emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-system-mail", MapiPropertyType.String), "yes");
                                                                emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-instance-id", MapiPropertyType.String), mail.instanceId);
                                                        }
                                                        // save() creates the item on the server before
                                                        // anything is read back. load() then fetches the
                                                        // InternetMessageId assigned there, so the id is
                                                        // known before sendAndSaveCopy sends the item.
                                                        // Reading the id without the save and load would
                                                        // leave messageID empty.
                                                        emailMessage.save();
                                                        emailMessage.load();
                                                        messageID = emailMessage.getInternetMessageId();
                                                        emailMessage.sendAndSaveCopy();
                                                        logger.log(Level.INFO, " message {0}", messageID);
                                                        if(files != null && files.size()>0){
                                                                for(String f:files){
                                                                        AttachmentUtil.getInstance().deleteAttachmentFile(f);
                                                                }
                                                        }
                                                }
                                        }
                                        catch(Exception e) {
                                                e.printStackTrace();
                                                ServiceDeskException sde = new ServiceDeskException("Mail sending failed by EWS.", e);
                                                sde.setErrorCode(18013);
                                                throw sde;
                                        }
                                }
                                // Only the EWS branch gets here, because the SMTP branch either
                                // returns the message ID or throws.
                                logger.log(Level.INFO, "### Notification sent by EWS ###");
                                return messageID;
                        }
                }catch(ServiceDeskException sde){
                        MailUtilities.getInstance().logSendingError(mail,sde);
                        throw sde;
                }
                finally{
                        MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
                }
                } catch (Throwable undeclared$) {
                        // Rethrows checked exceptions not declared by this method
                        throw rethrow$(undeclared$);
                }
        }

        /**
         * Accepts a resolved inline image file only if its canonical path lies inside the folder
         * that its URL maps to. That folder is "../webapps/ROOT" for URLs containing "inline/" and
         * ".." otherwise. Because canonical paths are compared, "../" segments and symbolic links
         * are resolved before the check. An IOException while resolving is treated as outside and
         * returns false.
         */
        private boolean isWithinImageFolder(String imageUrl, File file) {
                File baseDir = new File("..");
                if(imageUrl.indexOf("inline/") > -1){
                        baseDir = new File(".." + File.separator + "webapps" + File.separator + "ROOT");
                }
                try {
                        String basePath = baseDir.getCanonicalPath();
                        String filePath = file.getCanonicalPath();
                        // The separator is appended so that only real children match. For example,
                        // base "/srv/app" gives prefix "/srv/app/", so "/srv/app/x.png" passes and
                        // "/srv/app2/x.png" does not. A base that already ends with the separator,
                        // such as a filesystem root, is used as is.
                        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                        return filePath.startsWith(prefix);
                } catch (IOException e) {
                        logger.log(Level.INFO, "Unable to resolve inline image path :: {0}", file);
                        return false;
                }
        }

}
