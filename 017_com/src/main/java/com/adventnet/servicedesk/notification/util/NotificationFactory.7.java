package com.adventnet.servicedesk.notification.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NotificationFactory 
{
	private Logger logger = Logger.getLogger(NotificationFactory.class.getName());
	
	public DataObject getSingleNotificationnDO(String module , Long moduleId , Long notificationId) throws Exception
	{
		String moduleTable = null;
		String moduleIdColoumn = null;
		String moduleNotificationId = null;
		if(module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("Changes"))
		{
			moduleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("Request") || module.equalsIgnoreCase("Requests"))
		{
			moduleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("Problem") || module.equalsIgnoreCase("Problems"))
		{
			moduleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		String[] coloumn1 = {"NOTIFICATIONID"};
		String[] coloumn2 = {moduleNotificationId};
		String[] coloumn3 = {"NOTIFICATIONID"};
		String[] coloumn4 = {"NOTIFICATIONID"};
		String[] coloumn5 = {"ATTACHMENTID"};
		String[] coloumn6 = {"ATTACHMENTID"};
		String[] coloumn7 = {"NOTIFICATIONID"};

		SelectQueryImpl selectQueryImpl = new SelectQueryImpl(new Table("Notification"));
		selectQueryImpl.addSelectColumn(new Column("Notification","*"));
		selectQueryImpl.addSelectColumn(new Column("NotificationToDesc","*"));
		selectQueryImpl.addSelectColumn(new Column("Notification_Recipients","*"));
		selectQueryImpl.addSelectColumn(new Column("SDeskAttachment","*"));
		selectQueryImpl.addSelectColumn(new Column("Notify_Attachments","*"));
		
		selectQueryImpl.addJoin(new Join("Notification",moduleTable,coloumn1,coloumn2,2) );
		selectQueryImpl.addJoin(new Join("Notification","NotificationToDesc",coloumn1,coloumn3,2) );
		selectQueryImpl.addJoin(new Join("Notification","Notification_Recipients",coloumn1,coloumn4,2) );
		selectQueryImpl.addJoin(new Join("Notification","Notify_Attachments",coloumn1,coloumn7,1 ) );
		selectQueryImpl.addJoin(new Join("Notify_Attachments","SDeskAttachment",coloumn5,coloumn6,1 ) );
		
		selectQueryImpl.setCriteria(new Criteria(new Column("Notification","NOTIFICATIONID"), notificationId, 0));
		DataObject notificationDataObject = null;
		try 
		{
			notificationDataObject = DataAccessUtil.getInstance().get(selectQueryImpl);
			return notificationDataObject;
		} 
		catch (Exception e) 
		{
			logger.log(Level.WARNING,"Execption while executing get(query) for single notification");
			e.printStackTrace();
			throw e;
		}

	}
	
	
	
	
	public DataObject getGivenRangeOfConversationDO(String module , Long moduleId, Long startIndex,Long count,boolean needSystemNotification, boolean isAscending) throws Exception
	{
		if(startIndex == null)
		{
			return getDefaultSetOfConversationDO(module, moduleId, needSystemNotification, isAscending);
		}
		String moduleTable = null;
		String moduleIdColoumn = null;
		String moduleNotificationId = null;
		if(module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("Changes"))
		{
			moduleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("Request") || module.equalsIgnoreCase("Requests"))
		{
			moduleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("Problem") || module.equalsIgnoreCase("Problems"))
		{
			moduleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		String[] coloumn1 = {"NOTIFICATIONID"};
		String[] coloumn2 = {moduleNotificationId};
		SelectQueryImpl selectQueryImpl = new SelectQueryImpl(new Table("Notification"));
		selectQueryImpl.addSelectColumn(new Column("Notification","NOTIFICATIONID"));
		selectQueryImpl.addSelectColumn(new Column("Notification","NOTIFICATIONDATE"));
		selectQueryImpl.addSelectColumn(new Column("Notification","SENDERID"));
		selectQueryImpl.addSelectColumn(new Column("Notification","NOTIFICATIONTYPE"));
		selectQueryImpl.addSelectColumn(new Column("Notification","HASATTACHMENT"));
		selectQueryImpl.addJoin(new Join("Notification",moduleTable,coloumn1,coloumn2,2) );
		
		Criteria criteria = new Criteria(new Column(moduleTable,moduleIdColoumn), moduleId, 0);
		if(!needSystemNotification)
		{
			Criteria notSystemNotification = new Criteria(new Column("Notification","SENDERID"), (String)"1", 1);
			criteria = criteria.and(notSystemNotification);
		}
		SortColumn sortColumn = new SortColumn("Notification","NOTIFICATIONDATE", isAscending);
		selectQueryImpl.addSortColumn(sortColumn);
		if(startIndex >= 0)
		{
			Range range = new Range(startIndex.intValue(),count.intValue());
			selectQueryImpl.setRange(range);
		}
		DataObject conversationDataObject = null;
		selectQueryImpl.setCriteria(criteria);
		try 
		{
			conversationDataObject = DataAccessUtil.getInstance().get(selectQueryImpl);
			return conversationDataObject;
		} 
		catch (Exception e) 
		{
			logger.log(Level.WARNING,"Execption while executing get(query) for notifications");
			e.printStackTrace();
			throw e;
		}

	}

	private void linkNotificationToModule(Long notificationId, String module, Long moduleId) throws Exception 
	{
		String moduleTable = null;
		String notifyModuleTable = null;
		String moduleIdColoumn = null;
		String moduleNotificationId = null;
		if(module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("changes"))
		{
			moduleTable = "ChangeDetails";
			notifyModuleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("request") || module.equalsIgnoreCase("requests"))
		{
			moduleTable = "workorder";
			notifyModuleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("problem") || module.equalsIgnoreCase("problems"))
		{
			moduleTable = "Problem";
			notifyModuleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("release") || module.equalsIgnoreCase("releases"))
		{
			moduleTable = "ReleaseDetails";
			notifyModuleTable = "Notify_Release";
			moduleIdColoumn = "RELEASEID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("purchase_order") || module.equalsIgnoreCase("purchase_orders"))
		{
			moduleTable = "PurchaseOrder";
			notifyModuleTable = "Notify_PO";
			moduleIdColoumn = "PURCHASEORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		DataObject notifyDO = null;
		Row notifyModuleRow = null;
		try 
		{
			notifyDO = ResourcesUtil.getInstance().constructDataObject();
			notifyModuleRow = new Row(notifyModuleTable);
			notifyModuleRow.set(moduleIdColoumn, moduleId);
			notifyModuleRow.set("NOTIFICATIONID", notificationId);
			
			notifyDO.addRow(notifyModuleRow);
			ResourcesUtil.getInstance().add(notifyDO);
			logger.log(Level.INFO,"Notification with Id : "+ notificationId+ " has been mapped to "+ module+ " with "+ module+ "Id :" + moduleId);
		}
		catch (RemoteException e) 
		{
			logger.log(Level.SEVERE,"Could not link notification with Id: "+ notificationId+ "to "+ module+ " with "+ module+ "Id :" + moduleId);
			e.printStackTrace();
			throw e;
		} 
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE,"Could not link notification with Id: "+ notificationId+ "to "+ module+ " with "+ module+ "Id :" + moduleId);
			e.printStackTrace();
			throw e;
		}
		
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Could not link notification with Id: "+ notificationId+ "to "+ module+ " with "+ module+ "Id :" + moduleId);
			logger.log(Level.SEVERE,"Could not get PersistenceRemote");
			e.printStackTrace();			
			throw e;
		}
	}
	
	public HashMap<String, Object> persistNotificationJSON(JSONObject inputJsonObject,String module,Long moduleId) throws Exception
	{
		HashMap <String,Object> ids= new HashMap<String,Object>();
		Long notificationId=null;
		String messageId = null;
		ResourcesUtil rUtil = null;
		HashMap<String,Integer> fileSizeMap = new HashMap<String, Integer>();
		try
		{
			JSONObject jsonObject = inputJsonObject.getJSONObject("notification");
			JSONArray toArray = jsonObject.getJSONArray("to");
			JSONArray attachments=null;
			String attachmentNames = null;
			String attachmentSize = null;
			String[] attachmentPathArray = null;
			ArrayList<String>  attachmentNameArrayList = null;
			ArrayList<Long> forwardedAttachmentIdList = null;
			String ccAddress = "";
			List<HashMap> forwardedAttachmentDetails = null;

			Long fromUserID = null;
			try
			{
				fromUserID = inputJsonObject.getLong("fromID");	
			}
			catch(JSONException jsonException)
			{
				fromUserID = ServiceDeskUtil.getInstance().getUserId();		
				logger.log(Level.INFO, "formID not available.");
			}

			if (jsonObject.has("cc"))
			{
				JSONArray ccArray = jsonObject.getJSONArray("cc");
				ccAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(ccArray);
			}


			//Converting to address in the JSONArray to comma separated string
			String toAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(toArray);
			//checking if "attachments" is present
			if(jsonObject.has("attachments"))
			{
				forwardedAttachmentIdList = new ArrayList<Long>();
				ArrayList<JSONObject>  forwardedAttachmentList = new ArrayList<JSONObject>();
				attachmentNameArrayList = new ArrayList<String>();	
				//creating JSON Array
				attachments = jsonObject.getJSONArray("attachments");
				for (int i =0; i< attachments.length(); i++) 
				{
					JSONObject attachment=(JSONObject)attachments.get(i);
					if(attachment.has("id"))
					{
						forwardedAttachmentIdList.add(attachment.getLong("id"));
						forwardedAttachmentList.add(attachment);
					}
					else
					{
						String name = URLDecoder.decode(attachment.getString("name"),"UTF-8");
						name =StringUtil.getInstance().replaceSpecialCharactersInFileName(name);
						attachmentNameArrayList.add(name);
					}
				}
				String baseAddress = ServiceDeskUtil.getInstance().getAttachmentPath();
				forwardedAttachmentDetails = AttachmentUtil.getInstance().getAttachmentDetailsForId(forwardedAttachmentIdList);
				for (JSONObject attachment : forwardedAttachmentList) {
					for (HashMap forwardedAttachment : forwardedAttachmentDetails) {
						if(((String)forwardedAttachment.get("id")).equalsIgnoreCase(attachment.get("id").toString())){
							if(((String)forwardedAttachment.get("key")).equalsIgnoreCase(attachment.getString("key"))){
								BufferedInputStream attchBufferedInputStream= null;
								try
								{
									String filePath = (String) forwardedAttachment.get("path");
									filePath = filePath.replaceFirst("\\..", Matcher.quoteReplacement(baseAddress));
									File file = new File(filePath);
									InputStream fileInputStream = new FileInputStream(file);
									attchBufferedInputStream = new BufferedInputStream(fileInputStream);
									String fileName = (String)forwardedAttachment.get("name");
									AttachmentUtil.getInstance().storeAttachmentInTemp(fileName,fromUserID,attchBufferedInputStream,"Notifications");
									attchBufferedInputStream.close();
									attachmentNameArrayList.add((String)forwardedAttachment.get("name"));
								} 
								finally 
								{
									if(attchBufferedInputStream != null)
									{
										attchBufferedInputStream.close();
									}
								}
								break;
							}
						}
					}
				}
				attachmentPathArray = attachmentNameArrayList.toArray(new String[]{});		
				for (int i = 0; i < attachmentPathArray.length; i++)
				{
					attachmentPathArray[i] = ResourcesUtil.getUserDir()+File.separator+"Attachments"+File.separator+"Notifications"+File.separator+fromUserID.toString()+File.separator+attachmentPathArray[i];
					File file = new File(attachmentPathArray[i]);
					if(file.exists())
					{
						if(attachmentNames == null)
						{
							attachmentSize = ""+file.length();
							attachmentNames = ""+attachmentNameArrayList.get(i);
						}
						else
						{
							attachmentSize = attachmentSize+","+file.length();
							attachmentNames = attachmentNames+","+attachmentNameArrayList.get(i);
						}
						fileSizeMap.put(attachmentNameArrayList.get(i), (int)file.length());
					}
					else
					{
						logger.log(Level.WARNING,"Wrong attachmentName :: "+attachmentPathArray[i]);
					}
				}
			}

			if(attachmentNameArrayList != null && attachmentNameArrayList.size()!=fileSizeMap.size()){
				ServiceDeskException sde = new ServiceDeskException("Upload failed");
				sde.setErrorCode(4018);
				throw sde;
				
			}
			String desc =URLDecoder.decode(jsonObject.get("description").toString(),"UTF-8");
			String subject = URLDecoder.decode(jsonObject.getString("title"),"UTF-8");

			String notificationType = jsonObject.getString("type");
			if (notificationType.equalsIgnoreCase("change_forward")) 
			{
				notificationType = "CHG_FORWARD";
			}
			else if (notificationType.equalsIgnoreCase("change_reply")) 
			{
				notificationType = "CHG_REPLY";
			}
			//send notification
			try
			{
				messageId = sendMailNotification(null, toAddress, subject, desc, ccAddress, "text/html",attachmentPathArray, null, null, null, null, module,moduleId,false);	
			}
			catch (ServiceDeskException e) 
			{
				if(!fileSizeMap.isEmpty()){
					for(String fileName : fileSizeMap.keySet())
					{	
						AttachmentUtil.getInstance().deleteFromTemp(fileName,"Notifications",fromUserID);
					}
				}
				logger.log(Level.FINE, "Could not send mail.");
				throw e;
			}
			//populating the notification in DB
			try 
			{
				Object dbDescObj = jsonObject.opt("db_description");
				if( dbDescObj != null){
					String dbDesc =URLDecoder.decode(dbDescObj.toString(),"UTF-8");
					desc = dbDesc;
				}
				notificationId = populateNotificationWithModule(fromUserID, getSubjectWithModuleDelim(subject, module, moduleId), desc, notificationType, messageId, toAddress, ccAddress, attachmentNames, attachmentSize, module, moduleId, jsonObject);
			}	
			catch (Exception e)
			{
				if(!fileSizeMap.isEmpty()){
					for(String fileName : fileSizeMap.keySet())
					{	
						AttachmentUtil.getInstance().deleteFromTemp(fileName,"Notifications",fromUserID);
					}
				}
				e.printStackTrace();
				logger.log(Level.SEVERE,"Could not populate notificationWithModule.");
				throw e;
			}
		}
		catch(JSONException e)
		{
			logger.log(Level.SEVERE,"Could not parse JSON, as input JSON doesn't comply with SDP API Specification: "+"-->"+inputJsonObject.keys().toString());			
			e.printStackTrace();
			throw e;
		}
		ids.put("messageId",messageId);
		ids.put("notificationId",notificationId);
		return ids;
	} 

	public Long populateNotificationWithModule(Long fromId,String subject,String content,String notificationType,String messageID,String toAddress,String ccAddress, String attachmentNames,String attachmentSize,String module,Long moduleId, JSONObject notificationJson) throws Exception{
		ResourcesUtil rUtil = null;
		Long notificationID=null;
		boolean started = false;

		try {

			rUtil = ResourcesUtil.getInstance();

			logger.log(Level.INFO, "transaction status : "+rUtil.getUserTransaction().getStatus());
			boolean active = (rUtil.getUserTransaction().getStatus() == 0);
			if(!active){
				rUtil.getUserTransaction().begin();
				started = true;
				logger.log(Level.INFO, "New transaction begun");
			}
			if("Release".equalsIgnoreCase(module)){
				notificationID = populateNotificationTable(null, fromId, subject, content, notificationType, messageID, toAddress, ccAddress, attachmentNames, attachmentSize, "Release",true,null, notificationJson);
			}
			else{
				notificationID = populateNotificationTable(null, fromId, subject, content, notificationType, messageID, toAddress, ccAddress, attachmentNames, attachmentSize, "Notifications",true,null, notificationJson);
			}
			linkNotificationToModule(notificationID, module, moduleId);

			if(started){
				logger.log(Level.INFO, "New transaction committed");
				rUtil.getUserTransaction().commit();
			}
		} catch (Exception e) {
			if(started){
				logger.log(Level.INFO, "New transaction rolled back");
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
			e.printStackTrace();
			throw e;
		}
		return notificationID;

	}

	//Prefixes the subject with the module delimiter and id unless it already carries them
	public String getSubjectWithModuleDelim(String subject,String module,Long moduleId) throws Exception{
		String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
		if(module.equalsIgnoreCase("change") || module.equalsIgnoreCase("changes")){
			module ="Change";
		}else if(module.equalsIgnoreCase("request") || module.equalsIgnoreCase("requests")){
			module ="Request";
		}else if(module.equalsIgnoreCase("problem") || module.equalsIgnoreCase("problems")){
			module ="Problem";
		}else if(module.equalsIgnoreCase("release") || module.equalsIgnoreCase("releases")){
			module ="Release";
		}
		String moduleDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter(module);

		String baseDelimiterTemp = baseDelimiter.replace("$", "\\$");
		baseDelimiterTemp = baseDelimiterTemp.replace("^", "\\^");
		String pattern = ".*"+baseDelimiterTemp+"\\s*"+moduleDelimiter+"\\s*-\\s*"+moduleId+"\\s*"+baseDelimiterTemp+".*";

		if(!subject.matches(pattern)){
			if(moduleDelimiter != null)
				subject = baseDelimiter+moduleDelimiter+"-"+moduleId+baseDelimiter+subject;
		}
		
		return subject;
	}

	// This will find inline images specified in html and extract the base64 encoded content
    // The base64 encoded content will be returned with imageType:content from the html as key
    private HashMap<String, String> getBase64EncodedInlineImages(StringBuilder sb) {
		String content=sb.toString();
		Document htmlDoc = Jsoup.parse(content);
        HashMap<String, String> imgSrcVsBase64String = new HashMap<>();
        Elements imageElements = htmlDoc.getElementsByTag("img");
        for (Element img : imageElements) {
            String imageSrc = img.attr("src");
            if (imageSrc.startsWith("data:image/")) {
                String[] dataContent = imageSrc.split(";");
                String imageType = dataContent[0].split(":")[1];
                String byteArr = dataContent[1].split(",")[1];
                String random = UUID.randomUUID().toString().substring(0, 10);
                content = content.replace(imageSrc, imageType + ":" + random);
                imgSrcVsBase64String.put(imageType + ":" + random, byteArr);
            }
        }
		sb.setLength(0);
		sb.append(content);
        return imgSrcVsBase64String;
    }
}
