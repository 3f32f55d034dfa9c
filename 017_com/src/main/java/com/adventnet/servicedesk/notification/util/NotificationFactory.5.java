package com.adventnet.servicedesk.notification.util;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFactory
{
	private Logger logger = Logger.getLogger(NotificationFactory.class.getName());

	/**
	 * Splits fileNames on commas and resolves each piece under the user's attachment directory. An
	 * empty piece, as in "a,,b", resolves to the directory itself and passes the path check. A
	 * null fileNames throws at indexOf.
	 */
	public String[] getAttachmentArray(HttpServletRequest request, String fileNames) throws Exception
    {
        String str;
        int i = 0, j = 0;
        String ss[];
        Vector vec = new Vector();
        String ss1;
        i = fileNames.indexOf(",");

        String module="Notifications";
        String mod = (String) request.getAttribute("notifymodule");
        if(mod!=null && mod!="" && mod.equals("PONotifications"))
        {
            module="PONotifications";
        }
        // Layout is <serverHome>/bin/Attachments/<module>/<userId>. The module is PONotifications
        // only when the notifymodule request attribute says so.
        String baseDir = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments"+ File.separator + module + File.separator+ ServiceDeskUtil.getInstance().getUserId().toString();
        if(i == -1)
        {
            vec.addElement(getAttachmentPath(baseDir, fileNames));
            ss = (String[])vec.toArray(new String[0]);
        } else
        {
            str = fileNames.substring(0, i);
            vec.addElement(getAttachmentPath(baseDir, str));
            while((j = fileNames.indexOf(",", i + 1)) != -1) 
            {
                str = fileNames.substring(i + 1, j);
                vec.addElement(getAttachmentPath(baseDir, str));
                i = j;
            }
            ss1 = fileNames.substring(i + 1, fileNames.length());
            vec.addElement(getAttachmentPath(baseDir, ss1));
            ss = (String[])vec.toArray(new String[0]);
        }
        return ss;
    }

    /**
     * Canonicalizes the base and the joined path, and throws when a name such as "../x" resolves
     * outside the user's directory. The returned path is the plain joined string, not the
     * canonical one.
     */
    private String getAttachmentPath(String baseDir, String fileName) throws Exception
    {
        File base = new File(baseDir);
        String basePath = base.getCanonicalPath();
        String filePath = new File(base, fileName).getCanonicalPath();
        // The separator is appended so a sibling directory sharing the prefix is rejected: with
        // base ".../Attachments/Notifications/12", the path ".../Notifications/123/a.txt" does not
        // match ".../Notifications/12/".
        if(!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator))
        {
            throw new Exception("Invalid attachment name: " + fileName);
        }
        return baseDir + File.separator + fileName;
    }


    /***
     * Encodes the message as upper-case hex of its UTF-16BE bytes.
     */
    private String unicode(String message) throws Exception{
        // Each UTF-16BE byte becomes two hex digits: "A" gives "0041" and "é" gives "00E9".
        String uniString = "";
        byte[] bytesData = message.getBytes("UTF-16BE");
        StringBuffer uniDataBuffer = new StringBuffer(bytesData.length * 2);

        for (int i = 0; i < bytesData.length; i++) {
            String hexByteStr = Integer.toHexString(bytesData[i] & 0xFF).toUpperCase();

            // Pads single-digit bytes so that 0x05 is written "05", keeping every byte exactly two
            // characters wide.
            if(hexByteStr.length() == 1){
                uniDataBuffer.append("0");
            }
            uniDataBuffer.append(hexByteStr);
        }
        uniString = uniDataBuffer.toString();
        return uniString;
    }


	/**
	 * With a gateway configured, this sends through the configured action and returns a JSON
	 * string, null, or "". Without one, it mails the text when smsMail is "true" and returns the
	 * message ID. Otherwise it returns "".
	 */
	public String sendSMSNotification(String module, Long moduleId, String toAddress, String title, String description, 
			Long loggedInUserID) throws ServiceDeskException, Exception
	{
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();

		Long serviceID = null;
		String messageID = "";
        String is_uncode = null;
		//SMS configuration details
		HashMap hmp = sdpBridge.checkSmsConfigDetails();
		try
        {
            description = ServiceDeskUtil.getInstance().getHTMLStrippedValue(description);
            description=description.replaceAll("&quot;","\\\"");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

		if(sdpBridge.isSMSGatewayConfigured())
        {
        	// Service lookups run under the default helpdesk. The caller's helpdesk is restored in
        	// finally, including after the return.
        	Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        	try{
        		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
	        	serviceID = sdpBridge.getServiceID((Long)hmp.get("actionId"));

	        	JSONObject service = sdpBridge.getServiceDetails(serviceID);
	            String servicename = service.getString("name");
      
            if(hmp.get("unicode_type")!=null){
                is_uncode = hmp.get("unicode_type").toString();
            }

            // Clickatell_Platform and twilio keep '+', '-' and '_'. Other services strip them, so
            // "+1 (555) 123-4567" becomes "1 555 1234567". Spaces are kept in both cases.
            if(servicename.equals("Clickatell_Platform") || servicename.equals("twilio")){
                toAddress = toAddress.replaceAll("[()]","");
            }
            else{                
                toAddress =  toAddress.replaceAll("[()+_-]","");
            }
		// No trimming is done, so "a, b" sends to " b".
		String [] recipientlist = toAddress.split(",");
                String message = "";
                String connector = "";
                logger.log(Level.INFO,"Unicode is set to"+is_uncode);
                // A newline separates title and description only when the title is non-empty.
                if(title.length()!=0){					
					connector = "\n";
				}
				message = title+connector+description;
                message = message.replaceAll("\t","   ");
                message = message.replaceAll("\r","");
                message = message.replace("&amp;", "&");
		
			   // Hex encoding applies only when unicode_type is set, is not the text "null", and
			   // the service is neither Site24x7 nor Clickatell_Platform. Otherwise the text is
			   // JS-escaped.
			   if(is_uncode != null && !is_uncode.equals("null") && !servicename.equals("Site24x7") && !servicename.equals("Clickatell_Platform")){
                       // Literal backslash-t and backslash-n sequences are turned into a space and
                       // a real newline before hex encoding.
                       message = message.replaceAll("\\\\t"," ");
                       message = message.replaceAll("\\\\n","\n");
                        message = unicode(message);
                    }else{
                       message = JSUtil.getEscapedString(message);
                    }
        String return_result = null;

		for(int i=0;i<recipientlist.length;i++)
            {
                //recipient and message passed to the action
                JSONObject fieldValues=new JSONObject();
                fieldValues.put("recipients", recipientlist[i]);
                fieldValues.put("message", message);

                //executing the configured action with these values
                JSONObject sendSmsResults = sdpBridge.executeAction(new Long(hmp.get("actionId").toString()),fieldValues, module, moduleId, loggedInUserID);
				String moduleName;
                if(!module.equals("Send_SMS_API")) {
                    moduleName = new String(module + "_SMS_Notification");
                }
                else{
                    moduleName = module;
                }
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Response obtained while sending sms: " + sendSmsResults.get("data"), "", 2, 2);
            
            // Index 0 is taken as the send action and index 1, if present, as the credit check.
            // The credit check runs once per recipient.
            ArrayList actionIDs = sdpBridge.getAllActionIDsInAService(serviceID);
            
            JSONObject creditResults = null;
            Long creditActionID = null;
           
            if(actionIDs.size() > 1) {
            	creditActionID = (Long) actionIDs.get(1);
            	 creditResults = sdpBridge.executeAction(creditActionID, fieldValues, module, moduleId, loggedInUserID);
            }
             Boolean is_sms_sent =false;
             String availableCredits = "";
             String result = "";JSONObject params = null;
             JSONObject sms_response_format = null;
		try{
           
            if(creditActionID != null) {
                params = sdpBridge.getServiceActionReqConfigDetails(creditActionID);	
                if(params.get("response_format")!=null)
            	{
                        // Backslashes are removed from the stored format text before it is parsed
                        // as JSON.
                        String strjson = params.getJSONObject("response_format").getString("response").replace("\\","");
            		JSONObject credits_response_format= new JSONObject(strjson);
            		if(credits_response_format.getString("format").equals("json"))
            		{
            		result = findJSONResponseByPath(creditResults.getJSONObject("data"), credits_response_format.getString("field"));
            		}
            		else {
                            // For a non-json format, the format string is a delimiter and "field"
                            // is a zero-based index into the pieces. The backslash makes a
                            // single-character delimiter literal, so "OK|120" with format "|" and
                            // field "1" gives "120".
                            String[] temp = creditResults.getString("data").split("\\"+credits_response_format.getString("format"));
                            result = temp[Integer.parseInt(credits_response_format.getString("field"))];
            			} 
            
                        if(!result.equals("")){
                            availableCredits = result;
                        }
                    // An empty credit value makes parseDouble throw. The catch below then marks
                    // the SMS as not sent.
                    Double Credits = Double.parseDouble(availableCredits);
                    notifyOnLessCredits(Credits,servicename);
                    logger.log(Level.INFO,"Get Credits Response: "+ creditResults.get("data"));
                }
            }
            result = "";
       		params = sdpBridge.getServiceActionReqConfigDetails((Long) actionIDs.get(0));	
     
       		if(params.get("response_format")!=null)
        	{
                   
       			String strjson  = params.getJSONObject("response_format").getString("response").replace("\\","");
                   sms_response_format= new JSONObject(strjson);
        		
        	}
       									 
          
			if(sms_response_format!=null){
				
			if(sms_response_format.getString("format").equals("json")){
                                //CHECK WHETHER THE FIELD PATH HAS AN [N] INDEX
                                Pattern p=Pattern.compile("\\[(.*?)\\]");
                                Matcher m=p.matcher(sms_response_format.getString("field"));
                                int value=-1;
                                while(m.find())
                                {
                                    if(m.group(1).toString().equals("N"))
                                    {
                                        value=1;
                                    }
                                }
                                  //PLAIN PATH WITHOUT [N]
                                if(value==-1)
                                {
                                   result =  findJSONResponseByPath(sendSmsResults.getJSONObject("data"), sms_response_format.getString("field"));
                                }
                                //JSONARRAY SEARCHED AGAINST THE EXPECTED VALUE
                                else
                                {
                                    result =  findJSONResponseByPath(sendSmsResults.getJSONObject("data"), sms_response_format.getString("field"), sms_response_format.getString("value"));
                                    if(sms_response_format.has("error_field"))
                                    {
                                         // The literal "[N]" in error_field is replaced with the
                                         // index found above, so the error text is read from the
                                         // same array element.
                                         sms_response_format.put("error_field", sms_response_format.getString("error_field").replaceAll("\\[N\\]", "["+result+"]"));
                                    }
                                }
			}
			else if(sms_response_format.getString("format").equals("contains"))
			{
				is_sms_sent = (sendSmsResults.getString("data")).contains(sms_response_format.getString("value"));
			}
			else{
			String[] temp = sendSmsResults.getString("data").split("\\"+sms_response_format.getString("format")); 
			result = temp[Integer.parseInt(sms_response_format.getString("field"))];
			}
			// The send counts as failed only when the extracted value differs from the expected
			// value and a "contains" match did not already succeed. An empty error text falls back
			// to the resource key.
			if(!result.equals(sms_response_format.getString("value")) && !is_sms_sent ){
				is_sms_sent = false;
				if(sms_response_format.has("error_field") && sms_response_format.getString("format").equals("json"))
				{	
					result = findJSONResponseByPath(sendSmsResults.getJSONObject("data"), sms_response_format.getString("error_field"));
                                      
				}
				else if(sms_response_format.getString("format").equals("contains"))
				{	
					result = "";
				}
				else{
					String[] temp1 = sendSmsResults.getString("data").split("\\"+sms_response_format.getString("format")); 
					result = temp1[Integer.parseInt(sms_response_format.getString("error_field"))];
				}
				if(result.equals(""))
	       		{
	      		 result = "admin.sms_conf.sendsms.errorsmsg";
	       		}
     			}
			else
			{
				is_sms_sent = true;
			}
			
		}
     		}
                catch(Exception e)
                {
					e.printStackTrace();
                    is_sms_sent=false;
		}
                logger.log( Level.FINE,"Send SMS Response: "+ sendSmsResults.get("data") );
               
                	if(is_sms_sent)
                	{
				if(module.equals("Send_SMS_API"))
				{		
					sendSmsResults.put("is_sms_sent",true);
				}	
				sendSmsResults.put("credits", availableCredits);
				sendSmsResults.put("description", "admin.sms_conf.sendsms.successmsg");
				return_result = sendSmsResults.toString();
                	}
		
			else if(!is_sms_sent)
			{
				if(module.equals("Send_SMS_API"))
				{	
					JSONObject sendsmsObj = new JSONObject();
					sendsmsObj.put("is_sms_sent",false);
					sendSmsResults.put("description",result);
					sendSmsResults.put("credits", availableCredits);
					sendsmsObj.put("response",sendSmsResults.toString());	
					return_result = sendsmsObj.toString();
				}
				else{
					return_result = null;
				}
			}
            }
        	return return_result;
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}finally{
                MDHThreadLocal.setHelpdeskId(oldHelpDesk);
            }
        }
		//if no SMS gateway is configured and SMS via mail is enabled
		else if((hmp.get("smsMail")).toString().equals("true"))
		{
			OutgoingMailBuilder builder = new OutgoingMailBuilder();
	        OutgoingMail outgoingMail = builder.setToAddress(toAddress)
	                .setTitle(title)
	                .setDescription(description)
	                .build();
			
			messageID = sendMail(outgoingMail);
		}
		return messageID;
		
	}
/**
 * Walks a dot-separated path such as "messages[0].status". For {"messages":[{"status":"0"}]} it
 * returns "0". A missing leaf or a JSONException gives "". A "[N]" segment with val given returns
 * the index of the first array element whose value differs from val[0], or val[0] itself when all
 * of them match.
 */
private String findJSONResponseByPath(JSONObject jObj, String k, String... val) {
        String path[] = k.split("\\.");
        JSONObject temp = jObj;
        String svalue="";

        try {
            for (int i = 0; i < path.length; i++) {

                if (i == path.length - 1) {
                    if (temp.has(path[i])) {
                        return temp.get(path[i]).toString();
                    }
                } else {
                    if (path[i].endsWith("]")) {
                      Pattern p=Pattern.compile("\\[(.*?)\\]");
            				Matcher m=p.matcher(path[i]);
            				int value=-1;
            				while(m.find())
            				{
            					if(!m.group(1).toString().equals("N"))
            					{
            						value = Integer.parseInt(m.group(1));
            					}
            				}
                        // JSONArray
                        String te[] = path[i].split("\\[");
                        if(value!=-1)
                        {
                            // When the named value is not a JSONArray, temp is left unchanged and
                            // the walk continues from the same object.
                            if (temp.get(te[0]) instanceof JSONArray) {
                        		JSONArray jar = (JSONArray) temp.get(te[0]);
                        		temp = jar.getJSONObject(value);
                    		}
                        }
                        
                        else{
                        	JSONArray jar = (JSONArray) temp.get(te[0]);
                        	String remainpath = "";

                        	// This loop moves i to the last index, so the outer loop ends after
                        	// this segment, and remainpath becomes the final segment plus a dot.
                        	// The dot vanishes when the recursive call splits on dots, because
                        	// trailing empty strings are dropped.
                        	for(;i<path.length-1;i++)
                        	{
                        		remainpath = path[i+1]+".";
                        	}
                        	if(val.length>0)
                        	{
		                    // returns the index of the first element not matching the value
		                    for(int t=0;t<jar.length();t++)
		                    {
		                    	JSONObject j = jar.getJSONObject(t);
		                    	String result = findJSONResponseByPath(j,remainpath);
		                    	svalue = val[0].toString();
		                    	if(!result.equals(svalue))
		                    	{
		                    		return t+"";
		                    	}
		                    }
		                    return svalue;
                        }
                        }
                    } else {
                        temp = temp.getJSONObject(path[i]);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public void notifyOnLessCredits(Double sms_credits, String servicename)
    {
        // Below 10 credits, escalation users are emailed, but only when SystemErrorNotification is
        // "on".
        if(sms_credits < 10)
        {
                Hashtable<Long, String> userlist = new Hashtable<Long, String>();
        	try {
        		String notifyenable = GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailSystemError","SystemErrorNotification");
        		if ( notifyenable!=null && notifyenable.equals("on") )
        		{
        			{
        			// A missing or non-numeric ESCALATETOID throws here. The catch below prints it
        			// and no mail is sent.
        			Long escToID = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("ESCALATETOID","SystemErrorNotification"));
        			userlist = NotificationFactory.getInstance().getUsersToNofity( escToID, "E-Mail" );
        			}	
        			Iterator itr = userlist.entrySet().iterator();
        			while(itr.hasNext()) {
        				Map.Entry<Long, String> m = (Map.Entry<Long, String>)itr.next();
        				String emailID = m.getValue();  
                                        String title = "Warning :  SMS Notification Credits -"+sms_credits;
                                        String desc = servicename + "Credits is "+sms_credits+". Please Buy "+servicename+" Credits as soon as possible";
                                        NotificationFactory.getInstance().sendMailNotification(emailID,title,
                                        desc,"","text/html",null, ServiceDeskUtil.getInstance().getUserId());
                        }
        		}
        		}catch (Exception e) {
        			e.printStackTrace();
			}
        }
    }

    // builds and caches the notification content
	public HashMap<String, HashMap> updateNotificationCache() throws Exception
	{
		ArrayList list = new ArrayList(3); // it will get the (AaaUser and EscalateToN table) join in this DO
		list.add("NotificationContent");
		list.add("AaaUser");
		list.add("EscalateToN");
		HashMap<String, HashMap> notificationMap = null;
		// Synchronized so concurrent callers on this instance do not build the cache at the same
		// time.
		synchronized(this){
			 notificationMap = (HashMap<String, HashMap>) CacheUtil.getFromCache("NOTIFICATION_CONTENT_CACHE", list, false);
			if(notificationMap == null)
			{
				notificationMap = new HashMap<String, HashMap>();
			if (CacheUtil.getFromCache("NOTIFICATION_CONTENT_CACHE") == null)
			{
				HashMap<String, DataObject> notificationDetails = new HashMap<String, DataObject>();
				HashMap<String, Boolean> notificationStatus = new HashMap<String, Boolean>();
				HashMap<Long, DataObject> notificationIDVsDetails = new HashMap<Long, DataObject>();
				
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
				sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
				Criteria BRcrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "BusinessRule_EMail_*", 3);
			    Criteria BRcrit1 = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "BusinessRule_SMS_*", 3);
			    BRcrit = BRcrit.and(BRcrit1);
			    sql.setCriteria(BRcrit);
				sql.addSortColumn(new SortColumn(Column.getColumn("NotificationContent","NOTIFICATIONCONTENTID"), false));
				DataObject notificationDO = DataAccessUtil.getInstance().get(sql);
				Iterator iter = notificationDO.getRows("NotificationContent");
				while(iter.hasNext()){
					Row curRow = (Row) iter.next();
					Boolean isEnabled = (Boolean) curRow.get("ISENABLED");
					Long escId = (Long)curRow.get("ESCALATETOID");
					String notName = (String) curRow.get("NOTIFICATIONTYPE");
					Long notID = (Long) curRow.get("NOTIFICATIONCONTENTID");
					// Rows sharing a NOTIFICATIONTYPE overwrite each other in the name-keyed maps,
					// while the ID-keyed map keeps each row.
					notificationStatus.put(notName, isEnabled);
					DataObject daob = notificationDO.getDataObject(list, curRow); //according to the mapper names, adding in the DO rows
					// Escalation users are merged into the row's DataObject only when ESCALATETOID
					// is set.
					if(escId != null){
						SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
						sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
						Join escJoin = new Join("AaaUser", "EscalateToN",  new String[] { "USER_ID"  }, new String[] { "USERID"  }, 2);
						sqlImpl.addJoin(escJoin);
						sqlImpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
						Criteria crit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), new Long(escId.longValue()), 0);
						sqlImpl.setCriteria(crit);
						DataObject usersDO = DataAccessUtil.getInstance().get(sqlImpl);
						daob.merge(usersDO); //adding the additional Do
					}
					logger.log(Level.FINEST, "NotificationContent to be cached daob:{0}", daob);
					notificationDetails.put(notName, daob);
					notificationIDVsDetails.put(notID, daob);
					// With no matching rows, none of these keys are set, so readers of
					// "notificationStatus" get null.
					notificationMap.put("notificationStatus", notificationStatus);
					notificationMap.put("notificationDetails", notificationDetails);
					notificationMap.put("notificationIDVsDetails", notificationIDVsDetails);		
				}
				CacheUtil.addToCache("NOTIFICATION_CONTENT_CACHE", notificationMap, list);
				}
			}
			else{
				return notificationMap;
			}
		}
		return notificationMap;
	}
    /*
    * Returns whether the given notification is enabled, using the notification cache.
    */
	public boolean isNotificationEnabled(String notificationName) throws Exception
	{
		HashMap<String, HashMap> notificationMap = updateNotificationCache();
		// An unknown name yields null, and unboxing null to boolean throws NullPointerException.
		Boolean result = ((HashMap<String, Boolean>)notificationMap.get("notificationStatus")).get(notificationName);
		return result;
	}
	
	/**
	 * Only the table is updated here. NOTIFICATION_CONTENT_CACHE is not touched by this method.
	 */
	public void setNotificationStatus(String notificationType, Boolean isEnabled) throws Exception
	{
		UpdateQuery update = new UpdateQueryImpl("NotificationContent");
		update.setUpdateColumn("ISENABLED", isEnabled);
		update.setCriteria(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"), notificationType, 0));
		ResourcesUtil.getInstance().update(update);
	}
}
