/*
 * Fills an IncomingMail from the raw message held by the schedule bean in two loader passes, basic
 * properties first and the rest second, with propertyType set on the mail before each pass. It
 * then fills empty fields with a placeholder, moves inline images that the HTML body never
 * references into attachments, sets inline, attachment and bounce flags, and marks Bcc mail.
 * isBccMail must run after setDefaultValues because it compares against the placeholder written
 * there. A single eagerly created instance is shared through getInstance.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.mail.Message;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ProcessMessageHandler {

    private static Logger logger = Logger.getLogger(ProcessMessageHandler.class.getName());

    private static ProcessMessageHandler msgHandler = new ProcessMessageHandler();

    private ProcessMessageHandler() {
    }

    public static ProcessMessageHandler getInstance() {
        return msgHandler;
    }

    /**
     * propertyType is cleared only after both passes succeed; if a pass throws, it keeps its last
     * value and the FetcherException propagates once printDebugProperties has run in the finally
     * block.
     */
    public void loadProperties(MailScheduleBean scheduleBean) throws FetcherException {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        try {
        	incomingMail.propertyType = MailConstants.PropertyType.BASIC_PROPERTIES;
        	loadPropertiesIntoBean(scheduleBean); //Load basic properties
        	
        	incomingMail.propertyType = MailConstants.PropertyType.OTHER_PROPERTIES;
        	loadPropertiesIntoBean(scheduleBean); //Load remaining properties
	        incomingMail.propertyType = null;

            setDefaultValues(incomingMail);     // Here it will check for null values and set default values if needed
            fixInlineImages(incomingMail);      // before the flags, so they count the parts it moves to attachments
            setAdditionalProperties(incomingMail);
            isBccMail(incomingMail);
        } 
        finally {
        	incomingMail.printDebugProperties();
		}
    }
    
	/**
	 * Only ever sets isBccMail to true, for any Bcc value other than the placeholder; a null Bcc
	 * would also differ from it, which is why setDefaultValues must replace null and empty values
	 * first.
	 */
	void isBccMail(IncomingMail incomingMail) {
		if(!"Not Provided".equals(incomingMail.getBccAddress())) {
			incomingMail.isBccMail = true;
		}
	}

    /**
     * Chooses the loader from the message class: jakarta.mail, EWS or Graph. Any other type loads
     * nothing.
     */
    public void loadPropertiesIntoBean(MailScheduleBean scheduleBean) throws FetcherException{
        // Called twice per mail by loadProperties, once for each propertyType value.
        Object message = scheduleBean.getIncomingMail().getMessage();
        if (message instanceof Message) {
            ProcessMailMessage.getInstance().loadProperties(scheduleBean);
        } else if (message instanceof EmailMessage) {
            ProcessEWSMessage.getInstance().loadProperties(scheduleBean);
        }else if(message instanceof com.microsoft.graph.models.Message){
            ProcessGraphMessage.getInstance().loadProperties(scheduleBean);
        }

    }

    /**
     * Each of the eight fields that is null or empty gets the literal "Not Provided"; non-empty
     * values are kept as they are.
     */
    private void setDefaultValues(IncomingMail incomingMail) {
        logger.log(Level.INFO, "Going to set default values");
        if (MailUtilities.isNullOrEmptyString(incomingMail.getFromAddress())) {
            incomingMail.setFromAddress("Not Provided");
            logger.log(Level.INFO, "         fromAddress is marked as \"Not Provided\"");
        }
        if (MailUtilities.isNullOrEmptyString(incomingMail.getSenderName())) {
            incomingMail.setSenderName("Not Provided");
            logger.log(Level.INFO, "         senderName is marked as \"Not Provided\"");
        }
        if (MailUtilities.isNullOrEmptyString(incomingMail.getToAddress())) {
            incomingMail.setToAddress("Not Provided");
            logger.log(Level.INFO, "         toAddress is marked as \"Not Provided\"");
        }
        if (MailUtilities.isNullOrEmptyString(incomingMail.getCcAddress())) {
            incomingMail.setCcAddress("Not Provided");
            logger.log(Level.INFO, "         ccAddress is marked as \"Not Provided\"");
        }
        if (MailUtilities.isNullOrEmptyString(incomingMail.getBccAddress())) {
            incomingMail.setBccAddress("Not Provided");
            logger.log(Level.INFO, "         bccAddress is marked as \"Not Provided\"");
        }
        if (MailUtilities.isNullOrEmptyString(incomingMail.subject)) {
            incomingMail.subject = "Not Provided";
            logger.log(Level.INFO, "         subject is marked as \"Not Provided\"");
        }
        if (MailUtilities.isNullOrEmptyString(incomingMail.getReplyAddress())) {
            incomingMail.setReplyAddress("Not Provided");
            logger.log(Level.INFO, "         replyAddress is marked as \"Not Provided\"");
        }
        if (MailUtilities.isNullOrEmptyString(incomingMail.xPriority)) {
            incomingMail.xPriority = "Not Provided";
            logger.log(Level.INFO, "         xPriority is marked as \"Not Provided\"");
        }
    }

    /**
     * The flags are only ever set to TRUE here, never reset; the bounce check runs only when
     * bounced-mail handling is enabled in MailAPI.
     */
    private void setAdditionalProperties(IncomingMail incomingMail) {
        if (incomingMail.inlineCidVsFileNameMap != null && !incomingMail.inlineCidVsFileNameMap.isEmpty()) {
            incomingMail.hasInline = Boolean.TRUE;
        }
        if (incomingMail.attachmentList != null && !incomingMail.attachmentList.isEmpty()) {
            incomingMail.hasAttachments = Boolean.TRUE;
        }
        if (MailAPI.getInstance().isBouncedMailEnabled()) {
            incomingMail.isBouncedMail = MailAPI.getInstance().isBouncedMail(incomingMail);
        }
    }


    /**
     * Image sources are collected from every img tag in htmlContent. Each map entry whose key
     * starts with "cid:" and matches no src exactly is removed from copies of both maps, and its
     * stream is attached under the file name; keys without that prefix always stay inline. The
     * copies are edited so that the map forEach walks is not changed during the walk.
     */
    private void fixInlineImages(IncomingMail incomingMail) {
        StringBuilder sb = new StringBuilder();
        boolean addedAsAttachment = false;
        try {
            sb.append("__debug__: inlineCidVsFileNameMap::").append(incomingMail.inlineCidVsFileNameMap).append("\n");
            if (incomingMail.inlineCidVsFileNameMap.size() > 0) {
                Document htmlDoc = Jsoup.parse(incomingMail.htmlContent);
                ArrayList<String> sources = new ArrayList<>();
                for (Element img : htmlDoc.getElementsByTag("img")) {
                    sources.add(img.attr("src"));
                }
                sb.append("__debug__: Sources from description::").append(sources).append("\n");
                LinkedHashMap<String, String> cidVsFileName = new LinkedHashMap<>(incomingMail.inlineCidVsFileNameMap);
                LinkedHashMap<String, BufferedInputStream> fileNameVsStream = new LinkedHashMap<>(incomingMail.inlineFileNameVsStreamMap);
                incomingMail.inlineCidVsFileNameMap.forEach((key, value) -> {
                    if (key.startsWith("cid:") && !sources.contains(key)) {
                        cidVsFileName.remove(key);
                        BufferedInputStream bis = fileNameVsStream.remove(value);
                        sb.append("__debug__: Adding as attachment since content-id not found in description::").append(value).append("\n");
                        incomingMail.addAttachment(value, bis, false);
                    }
                });
                // Example: a map {cid:a → a.png, cid:b → b.png} and HTML with only src="cid:a"
                // leaves one entry, so sizes 2 and 1 differ, b.png becomes an attachment, and the
                // debug text is logged.
                addedAsAttachment = incomingMail.inlineCidVsFileNameMap.size() == cidVsFileName.size() ? false : true;
                incomingMail.inlineCidVsFileNameMap = cidVsFileName;
                incomingMail.inlineFileNameVsStreamMap = fileNameVsStream;
                sb.append("__debug__: Final inlinecid::").append(incomingMail.inlineCidVsFileNameMap).append("\n");
            }
            if (addedAsAttachment) {
                logger.log(Level.INFO, "{0}", sb.toString());
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in checking the inline images in map");
        }
    }
}
