package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.mailutils.MailException;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ProcessMessageHandler {
	
	private static Logger logger = Logger.getLogger(ProcessMessageHandler.class.getName());
	private static ProcessMessageHandler msgHandler = new ProcessMessageHandler();
	private static MailAPI mailAPI = MailAPI.getInstance();


	private ProcessMessageHandler() {
	}
	
	public static ProcessMessageHandler getInstance() {
		return msgHandler;
	}
	
	/**
	 * Fills the bean in a fixed order: both property passes, then placeholders, then inline-image
	 * cleanup, then flags derived from them. The finally block prints the debug properties even
	 * when a pass throws.
	 */
	public void loadProperties(IncomingMail incomingMail) throws MailException {
		try {
			//Load Basic Properties
			incomingMail.propertyType = MailConstants.PropertyType.BASIC_PROPERTIES;
			loadPropertiesIntoBean(incomingMail);
			
			//Load Other Properties
			incomingMail.propertyType = MailConstants.PropertyType.OTHER_PROPERTIES;
			loadPropertiesIntoBean(incomingMail);
			
			// Cleared so propertyType only has a value while a load pass runs.
			incomingMail.propertyType = null;

			//Updating default values and additional properties
			setDefaultValues(incomingMail);
			//Fixing inline images if any, before the flags, so they count the parts moved to attachments
			fixInlineImages(incomingMail);
			setAdditionalProperties(incomingMail);
			// Must follow setDefaultValues. By then a missing BCC has become "Not Provided" and
			// yields false. Run earlier, a null BCC would not equal the placeholder and would be
			// flagged as a BCC mail.
			isBccMail(incomingMail);
		}
		finally{
			incomingMail.printDebugProperties();
		}
	}

	void isBccMail(IncomingMail incomingMail){
		if(!"Not Provided".equals(incomingMail.getBccAddress())){
			incomingMail.isBccMail = true;
		}
	}
	
	/**
	 * A message that is neither a javax.mail Message nor an EWS EmailMessage loads nothing, so
	 * every field later gets the "Not Provided" placeholder.
	 */
	private void loadPropertiesIntoBean(IncomingMail incomingMail) throws MailException {
		if(incomingMail.getMessage() instanceof Message) {
			ProcessMailMessage.getInstance().loadProperties(incomingMail);
		}
		else if(incomingMail.getMessage() instanceof EmailMessage) {
			ProcessEWSMessage.getInstance().loadProperties(incomingMail);
		}
	}
	
	/**
	 * Null or empty values are replaced by the literal "Not Provided". isBccMail compares against
	 * this exact string.
	 */
	private void setDefaultValues(IncomingMail incomingMail) {
		logger.log(Level.INFO,"Going to set default values");
		
		if(MailUtilities.isNullOrEmptyString(incomingMail.getFromAddress())) {
			incomingMail.setFromAddress("Not Provided");
			logger.log(Level.INFO,"         fromAddress is marked as \"Not Provided\"");
		}
		if(MailUtilities.isNullOrEmptyString(incomingMail.getSenderName())) {
			incomingMail.setSenderName("Not Provided");
			logger.log(Level.INFO,"         senderName is marked as \"Not Provided\"");
		}
		if(MailUtilities.isNullOrEmptyString(incomingMail.getToAddress())) {
			incomingMail.setToAddress("Not Provided");
			logger.log(Level.INFO,"         toAddress is marked as \"Not Provided\"");
		}
		if(MailUtilities.isNullOrEmptyString(incomingMail.getCcAddress())) {
			incomingMail.setCcAddress("Not Provided");
			logger.log(Level.INFO,"         ccAddress is marked as \"Not Provided\"");
		}
		if(MailUtilities.isNullOrEmptyString(incomingMail.getBccAddress())) {
			incomingMail.setBccAddress("Not Provided");
			logger.log(Level.INFO,"         bccAddress is marked as \"Not Provided\"");
		}
		if(MailUtilities.isNullOrEmptyString(incomingMail.subject)) {
			incomingMail.subject = "Not Provided";
			logger.log(Level.INFO,"         subject is marked as \"Not Provided\"");
		}
		if(MailUtilities.isNullOrEmptyString(incomingMail.getReplyAddress())) {
			incomingMail.setReplyAddress("Not Provided");
			logger.log(Level.INFO,"         replyAddress is marked as \"Not Provided\"");
		}
		if(MailUtilities.isNullOrEmptyString(incomingMail.xPriority)) {
			incomingMail.xPriority = "Not Provided";
			logger.log(Level.INFO,"         xPriority is marked as \"Not Provided\"");
		}
	}
	
	/**
	 * These flags are only ever set to TRUE here, never to FALSE. This runs after
	 * fixInlineImages, so hasInline and hasAttachments reflect the maps after unused content IDs
	 * are moved to attachments.
	 */
	private void setAdditionalProperties(IncomingMail incomingMail) {
		if(incomingMail.inlineCidVsFileNameMap != null && !incomingMail.inlineCidVsFileNameMap.isEmpty()) {
			incomingMail.hasInline = Boolean.TRUE;
		}
		if(incomingMail.attachmentList != null && !incomingMail.attachmentList.isEmpty()) {
			incomingMail.hasAttachments = Boolean.TRUE;
		}
		
		if(MailAPI.getInstance().isBouncedMailEnabled()) {
			incomingMail.isBouncedMail = MailAPI.getInstance().isBouncedMail(incomingMail);
		}
	}
	
	/**
	 * Method to fix the inline images in the mail 
	 * Sometimes the content-ID of the attachment will be present even when the same image is not present in the description.
	 * List of extra content-ids will be identified and added as regular attachments. The content-id should be removed from the inline cid map and inline filename warehouse. 
	 * @param incomingMail
	 */
	private void fixInlineImages(IncomingMail incomingMail) {
		StringBuilder sb = new StringBuilder();
		boolean addedAsAttachment=false;
		try{
			sb.append("__debug__: inlineCidVsFileNameMap::").append(incomingMail.inlineCidVsFileNameMap).append("\n");
			if(incomingMail.inlineCidVsFileNameMap.size() > 0){
				//get the description content
				Document htmlDoc = Jsoup.parse(incomingMail.htmlContent);
				
				//collect the src values
				ArrayList<String> sources = new ArrayList<>();
				for (Element img : htmlDoc.getElementsByTag("img")) {
					sources.add(img.attr("src"));
				}
				sb.append("__debug__: Sources from description::").append(sources).append("\n");
				
				// The copies are edited while the original map is iterated, so the map is never
				// modified inside its own forEach.
				LinkedHashMap<String,String> cidVsFileName=new LinkedHashMap<>(incomingMail.inlineCidVsFileNameMap);
				LinkedHashMap<String,BufferedInputStream> fileNameVsStream =new LinkedHashMap<>(incomingMail.inlineFileNameVsStreamMap);
				
				// Matching is an exact string compare against img src values. Example: the map
				// {cid:a=a.png, cid:b=b.png} with only <img src="cid:a"> moves b.png to
				// attachments and leaves {cid:a=a.png}. Keys without the "cid:" prefix are always
				// kept.
				incomingMail.inlineCidVsFileNameMap.forEach((key,value)->{
					//if the src contains the cid: and that src value is not present in the description, treat that as extra content-id
					//add the cid: to list of invalid content ids
					if(key.startsWith("cid:") && !sources.contains(key)) {
						//remove the same from cidVsFileName
						//remove from inlineFileNameVsStreamMap and add it as attachment
						cidVsFileName.remove(key);
						BufferedInputStream bis = fileNameVsStream.remove(value);
						sb.append("__debug__: Adding as attachment since content-id not found in description::").append(value).append("\n");
						incomingMail.addAttachment(value, bis, false);
					}
				});
				// The original map is untouched until the next line, so a size difference means at
				// least one entry was moved.
				addedAsAttachment = (incomingMail.inlineCidVsFileNameMap.size() != cidVsFileName.size());
				incomingMail.inlineCidVsFileNameMap=cidVsFileName;
				incomingMail.inlineFileNameVsStreamMap=fileNameVsStream;
				sb.append("__debug__: Final inlinecid::").append(incomingMail.inlineCidVsFileNameMap).append("\n");
			}
			if(addedAsAttachment) {
				logger.log(Level.INFO,"{0}",sb.toString());
			}
		}
		catch(Exception ex){
			// Any exception, including a null inline map, is logged and swallowed. If it occurs
			// before the reassignment, the maps stay as loaded.
			logger.log(Level.INFO,"Exception in checking the inline images in map");
		}
	}
}
