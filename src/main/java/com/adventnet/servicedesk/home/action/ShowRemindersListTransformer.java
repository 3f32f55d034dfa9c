/*
 * Renders cells of the reminders list. The TASKTEXT column shows the task text, struck through
 * when the task is Closed, linked to a ReminderDisplay popup. Every other column rendered here
 * shows a label and link to the request, problem or change the reminder belongs to, chosen by its
 * module.
 */
package com.adventnet.servicedesk.home.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.HashMap;

public class ShowRemindersListTransformer extends SDDefaultTransformer{
		@Override
		public void renderCell (TransformerContext tableContext) throws Exception
		  {
		        HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();        
		        String propName = tableContext.getPropertyName();
		       
		 	if(propName != null && "TASKTEXT".equals(propName)){
				  String txt = (String)tableContext.getPropertyValue();
				  // TASKSTATUS is HTML-decoded before it is compared with "Closed".
				  String status = XSSEncoder.getInstance().decodeHTML((String)tableContext.getAssociatedPropertyValue("TASKSTATUS"));
				  if ("Closed".equals(status)) {
					  String strike = new String("<strike>" +txt + "</strike>");
					 
					  columnProperties.put("VALUE", strike);
				  } else {
					  columnProperties.put("VALUE", txt);
				  }
				  // TASKID must be a non-null Long here; its text goes into the popup URL.
				  String remId=((Long)tableContext.getAssociatedPropertyValue("TASKID")).toString();
					String urlText="javascript:NewWindow('ReminderDisplay.do?from=AllReminders&remId="+remId+"','RemDisplay','500','200','yes','center')";
					columnProperties.put("LINK", urlText);
			  } else {
				  // The entity name for MODULEID decides which ID column and which detail page are
				  // used. An unrecognised module gets an empty value and no link.
				  String mod = SDModuleUtil.getEntityName((Long)tableContext.getAssociatedPropertyValue("MODULEID"));
				  if("request".equals(mod)){
					  Long reqId = (Long)tableContext.getAssociatedPropertyValue("WORKORDERID");
					  String url = new String("/WorkOrder.do?woMode=viewWO&woID="+reqId);
					  columnProperties.put("VALUE", "Request Id : " + reqId);
					  columnProperties.put("LINK", url);
				  } else if("problem".equals(mod)){
					  Long probId = (Long)tableContext.getAssociatedPropertyValue("PROBLEMID");
					  String url = new String("/ProblemDetails.cc?PROBLEMID="+probId);
					  columnProperties.put("VALUE", "Problem Id : " + probId);
					  columnProperties.put("LINK", url);
				  } else if("change".equals(mod)){
					  Long chnId = (Long)tableContext.getAssociatedPropertyValue("CHANGEID");
					  String url = new String("/ChangeDetails.do?CHANGEID="+chnId);
					  columnProperties.put("VALUE", "Change Id : " + chnId);
					  columnProperties.put("LINK", url);
				  } else {
					  columnProperties.put("VALUE", "");
				  }
			  }
			  
		  }
		}
