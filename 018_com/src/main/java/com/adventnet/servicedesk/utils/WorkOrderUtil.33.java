package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {
	
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	
	private static String encodeHtml(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for(char ch : value.toCharArray())
		{
			switch(ch)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	/*
	 * Builds the request history entry shown to the user: for a history row it
	 * picks the display label, background colour, description and operation text
	 * according to the operation type, using the user's type and the history diff
	 * rows, and stores them as request attributes.
	 */
	public boolean populateRequestHistory(HttpServletRequest request,DataObject dObject,Row row,HashMap tempNameToDBName, Long serviceTempId, Object requestTemplate, Long requestTempId) throws Exception
	{
		try {
		SDResourceBundle bnd = new SDResourceBundle(request);
		Long userID = ServiceDeskUtil.getInstance().getUserId();
        String sdUserType = ServiceDeskUtil.getInstance().getUserType();
		Boolean displayHistory = true;
		String bgColName = "#E6F5E2";
		String operationStr = "-";
		String operationDesc = null;
		String operationDescTemp = null;
		
		String owner = HdServiceDeskUtil.getInstance().getUserName((Long)row.get("OPERATIONOWNERID"));
		String operationTime =  SDUtil.getTimeAsString(userID,(Long)row.get("OPERATIONTIME"),"N/A");
		String operation =  (String)row.get("OPERATION");
		if(operation == null)
		{
			return false;
		}
		String dispOpn = bnd.getString("sdp.requests.history.updated");
		
		if(operation.equals("CREATE"))
		{
			bgColName = "#E6F5E2";
			dispOpn = bnd.getString("sdp.requests.history.created");
		}
		else if(operation.equals("UPDATE"))
		{
			bgColName = "#F9F7D5";
			dispOpn = bnd.getString("sdp.requests.history.updated");
		}
		else if(operation.equals("CLOSE"))
		{
			bgColName = "#BBDFE0";
			dispOpn = bnd.getString("sdp.requests.history.closed");
		}
		else if(operation.equals("RESOLVED"))
		{
			bgColName = "#BBDFE0";
			dispOpn = bnd.getString("sdp.requests.common.resolved");

		}
		else if(operation.equals("COMPLETED"))
		{
			bgColName = "#BBDFE0";
			dispOpn = bnd.getString("sdp.requests.history.completed");
		}
		else if(operation.equals("ASSIGN"))
		{
			bgColName = "#FFDFE0";
			dispOpn = bnd.getString("sdp.requests.history.updated");
		}
		else if(operation.equals("DISSOCIATED"))
		{
			bgColName = "#FFDFE0";
			dispOpn = bnd.getString("sdp.requests.history.updated");
		}
		else if(operation.equals("COPY"))
		{
			bgColName = "#HHDFE0";
			dispOpn = bnd.getString("sdp.requests.history.copied");
		}
		else if(operation.equals("ACTION"))
		{
		        if(!sdUserType.equals("Technician")){
                    return false;
                }
			bgColName = "#HHDFE0";
			dispOpn = "Action";
			operationStr = (String)row.get("DESCRIPTION");
			operationStr = bnd.getString("sdp.request.history.action", new Object[]{operationStr});
			
		}
		else if(operation.equals("ACTION RESULT"))
		{
                        if(!sdUserType.equals("Technician")){
                            return false;
                        }
			bgColName = "#HHDFE0";
			dispOpn = "Action";
			operationStr = (String)row.get("DESCRIPTION");
			String[] values = operationStr.split("@@@");
			if(values.length == 2){
				operationStr = bnd.getString("sdp.request.history.action.result", new Object[]{values[0], values[1]});
			}
		}
		else if(operation.equals("RESOLUTION ADD"))
		{
			dispOpn = bnd.getString("sdp.requests.history.resolutionadded");
		}
		else if(operation.equals("RESOLUTION UPDATE"))
		{
			dispOpn = bnd.getString("sdp.requests.history.resolutionupdated");
		}
		else if(operation.equals("REQAPPROVAL"))
		{
			if(!sdUserType.equals("Technician") && !("true").equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.request.approval.submission");
			operationStr = (String)row.get("DESCRIPTION");
			operationStr = bnd.getString("sdp.request.approval.submittedto", new Object[]{operationStr});
		}
                else if(operation.equals("Approve"))
		{
			if(!sdUserType.equals("Technician") && !("true").equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.approve.apprstatus");
			operationStr = bnd.getString("sdp.purchase.printpreview.approvedby")+" "+(String)row.get("DESCRIPTION");
		}
                else if(operation.equals("Reject"))
		{
			if(!sdUserType.equals("Technician") && !("true").equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.approve.apprstatus");
			operationStr = bnd.getString("sdp.puchase.POStatusChange.title6")+" "+(String)row.get("DESCRIPTION");
		}
                else if(operation.equals("RESENDAPPROVAL"))
		{
			if(!sdUserType.equals("Technician") && !("true").equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.request.approval.resendapproval");
			operationStr = (String)row.get("DESCRIPTION");
			operationStr = bnd.getString("sdp.request.approval.resendapprovalto", new Object[]{operationStr});
		}
		else if(operation.equals("DELETEAPPROVAL"))
		{
			if(!sdUserType.equals("Technician") && !("true").equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.request.approval.deleteapproval");
			operationStr = (String)row.get("DESCRIPTION");
			operationStr = bnd.getString("sdp.request.approval.deleteapprovalmsg", new Object[]{operationStr});
		}
		else if(operation.equals("STOPTIMER"))
		{
                    if(!sdUserType.equals("Technician"))
                        {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.request.approval.stoptimer");
			operationStr = (String)row.get("DESCRIPTION");
			String[] values = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(operationStr, ","));
			operationStr = bnd.getString("sdp.request.approval.timer.stop", values);
		}
		else if(operation.equals("STARTTIMER"))
		{
                    if(!sdUserType.equals("Technician"))
                        {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.request.approval.starttimer");
			operationStr = (String)row.get("DESCRIPTION");
			String[] values = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(operationStr, ","));
			operationStr = bnd.getString("sdp.request.approval.timer.start", values);
                }
		else if(operation.equals("REQHOLD"))
		{
			bgColName = "#AADFE0";
			dispOpn = bnd.getString("sdp.requests.common.timerstopped");
			operationDesc = encodeHtml((String)row.get("DESCRIPTION"));
			if(operationDesc == null){
				operationDesc = "-";
			}
		}
		else if(operation.equals("REQUNHOLD"))
		{
			bgColName = "#AADFE0";
			dispOpn = bnd.getString("sdp.requests.common.timerstarted");
			operationDesc = encodeHtml((String)row.get("DESCRIPTION"));
			if(operationDesc == null){
				operationDesc = "-";
			}
		}		
		else if(operation.equals("SPLIT"))
		{
			bgColName = "#FFFFCC";
			dispOpn = bnd.getString("sdp.requests.history.split");
			operationDesc = (String)row.get("DESCRIPTION");
			if(operationDesc == null){
			operationDesc = "-";
			}
			else{
				operationDescTemp = "This request was split as a New request from Request ID";
				String reqId = operationDesc.substring(operationDescTemp.length());
				operationDesc = bnd.getString("sdp.workorder.history.split")+reqId;
				}
		}

		else if(operation.equals("SPLITTEDFROM") )
		{
			bgColName = "#FFFFCC";
			dispOpn = bnd.getString("sdp.requests.history.split");
			operationDesc = (String)row.get("DESCRIPTION");
			if(operationDesc == null){
			operationDesc = "-";
			}
			else{
					operationDescTemp = "New request created from this request, with Request ID";
					String reqId = operationDesc.substring(operationDescTemp.length());
					operationDesc = bnd.getString("sdp.workorder.history.splittedfrom")+reqId;
				}
		}

		else if(operation.equals("MERGEWITH"))
		{
			bgColName = "#FFFFCC";
			dispOpn = bnd.getString("sdp.requests.history.merged");
			  Long parentWoID =(Long) row.get("WORKORDERID");
			  operationDesc = (String)row.get("DESCRIPTION");
			  if(operationDesc == null){
			  operationDesc = "-";
			  }
			  else{
			  	operationDescTemp = "merged with this request";
			  	String conversationOpDescTemp = "is added as conversation for the request.";
			  	if(operationDesc.indexOf(conversationOpDescTemp)!=-1){//condition to check if description of history has "is added as conversation for the request."
			  		 String reqId = operationDesc.substring(("Request ID").length(),(operationDesc.length()-conversationOpDescTemp.length()));
					 operationDesc = bnd.getString("sdp.workorder.history.conversation.mergewith",new Object[]{reqId});
			  	}
			  	else{

					 String reqId = operationDesc.substring(("Request ID").length(),(operationDesc.length()-operationDescTemp.length()));
					 if(!sdUserType.equals("Technician"))
				 	 {
						 reqId = ConversationUtil.getInstance().getPublicConvID(reqId,parentWoID);
						 if(reqId.equals("")){
						 	displayHistory= false;
						 	return false;
						 }
			 		}
					 operationDesc = bnd.getString("sdp.workorder.history.mergewith",new Object[]{reqId});
				 }
			  }
		}
		else if(operation.equals("MERGE"))
                {
                        bgColName = "#FFFFCC";
                        dispOpn = bnd.getString("sdp.requests.history.merged");
                          operationDesc = (String)row.get("DESCRIPTION");
                          if(operationDesc == null){
                              operationDesc = "-";
                          }
                          else{
                                operationDescTemp = "This request was merged with Request ID";
                                String reqId = operationDesc.substring(operationDescTemp.length());
                                operationDesc = bnd.getString("sdp.workorder.history.merge")+reqId;
                            }
                }
		else if(operation.equals("DELETE"))
		{
			bgColName = "#FFCCCC";
			dispOpn = bnd.getString("sdp.requests.history.notedeleted");
		}
		else if(operation.equals("RESTORE") )
		{
			bgColName = "#E6F5E2";
			dispOpn = bnd.getString("sdp.requests.history.restored");
		}
		else if(operation.equals("ONHOLDSCHEDULE"))
		{
			bgColName = "#E6F5E2";
			dispOpn = bnd.getString("sdp.workorder.onholdschedule.display");
			operationStr = "";
			if(row.get("DESCRIPTION")!=null)
			{
				String descriptionFromHistory = (String)row.get("DESCRIPTION");
				org.json.JSONObject description = new org.json.JSONObject(descriptionFromHistory);
				String viewDescription= null;
				if(description!=null)
				{
					if(description.isNull("SCHEDULECANCEL")==false){
						bgColName = "#AADFE0";
						viewDescription = bnd.getString((String)description.get("SCHEDULECANCEL"));
					}
					if(description.isNull("NOSCHEDULE")==false){
						viewDescription = (String)description.get("NOSCHEDULE");
						bgColName = "#AADFE0";
					}
					else{
						if(description.isNull("STATUS")==false && description.isNull("USER")==false && description.isNull("SCHEDULEDTIME")==false ){
							String statusName = (String)description.get("STATUS");
							String userName = (String)description.get("USER");
							String scheduledTime =  SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)description.get("SCHEDULEDTIME"),"N/A");
							viewDescription = bnd.getString("sdp.workorder.onholdschedule.operation",new Object[] {statusName,scheduledTime,userName});
						}
					}
					if(description.isNull("REASON")==false)
					{	operationDesc = encodeHtml((String)description.get("REASON"));
					}
				}
				if(viewDescription!=null)
				{	operationStr = viewDescription;
				}
				
			}

		}
		else if(operation.equalsIgnoreCase("LINKREQUEST") || operation.equalsIgnoreCase("LINKREQUESTTO") || operation.equalsIgnoreCase("LINKREQUESTFROM"))//from link Request
		{
			if(!sdUserType.equals("Technician")) { 
					return false;
	        }
		bgColName = "#E6F5E2";
		dispOpn = bnd.getString("sdp.requests.view.linked.history");
		}
		else if(operation.equalsIgnoreCase("DELINKREQUEST")|| operation.equalsIgnoreCase("DELINKREQUESTFROM") || operation.equalsIgnoreCase("DELINKREQUESTTO"))
		{
			if(!sdUserType.equals("Technician")) {
					return false;
	        }
			bgColName = "#E6F5E2";
		dispOpn = bnd.getString("sdp.requests.view.delinked.history");
		}
		else if(operation.equals("ADD RESOURCES"))
		{
			dispOpn = "Resource Added";
			bgColName = "#E6F5E2";
			operationDesc = (String)row.get("DESCRIPTION");
			operationStr = "Operation : ADD RESOURCES, Performed by "+owner;
		}
		else if(operation.equals("UPDATE RESOURCES"))
		{
			dispOpn = "Resources Updated";
			bgColName = "#E6F5E2";
			operationStr = "Operation : UPDATE RESOURCES, Performed by "+owner;
			operationDesc = (String)row.get("DESCRIPTION");
		}
		else if(operation.equals("REQ_CONVER"))
		{
				bgColName = "#FFFFCC";
			dispOpn = bnd.getString("sdp.requests.history.merged");
			operationDesc = (String)row.get("DESCRIPTION");
			
			boolean isPublic = ConversationUtil.getInstance().getConversationType(new Long(operationDesc));                
			operationStr = bnd.getString("sdp.requests.history.operation")+" :"+bnd.getString("sdp.request.history.conversation")+" ,"+ bnd.getString("sdp.requests.history.performedby")+" :"+owner;
			operationDesc = bnd.getString("sdp.request.conversation.history.message", new Object[]{operationDesc});
			if(!sdUserType.equals("Technician") && !isPublic){
				displayHistory= false;
			}
		
		}
		else if(operation.equals("EDITORCHANGED"))
		{
                    if(!sdUserType.equals("Technician")) {
                        return false;
                    }
		dispOpn = bnd.getString("sdp.requests.history.updated");
		operationStr = (String)row.get("DESCRIPTION");
		
		}
		else if(operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE"))
		{
			if(!sdUserType.equals("Technician")) {
					return false;
			}
			bgColName = "#FFFFCC";
		dispOpn = bnd.getString("sdp.requests.history.updated");
		operationDesc = (String)row.get("DESCRIPTION");
		
		Long historyId = (Long) row.get("HISTORYID");
		String isPublic = ConversationUtil.getInstance().getRequestHistoryPreviousValue(historyId);
		
		if(operation.equals("UPDATE_CONVTYPE") && isPublic.equals("0")){
			operationDesc = bnd.getString("sdp.request.conversation.typechange.privatetopublic", new Object[]{operationDesc});
		}else if(operation.equals("UPDATE_CONVTYPE") && isPublic.equals("1")){
			operationDesc = bnd.getString("sdp.request.conversation.typechange.publictoprivate", new Object[]{operationDesc});	
		}else if(operation.equals("UPDATE_NOTIFYTYPE") && isPublic.equals("0")){
			operationDesc = bnd.getString("sdp.request.notification.typechange.privatetopublic", new Object[]{operationDesc});	
		}else{
			operationDesc = bnd.getString("sdp.request.notification.typechange.publictoprivate", new Object[]{operationDesc});	
		}
				
		operationStr = bnd.getString("sdp.request.conversation.typeChanged",
				new Object[] {owner});
		}
		else if("ONBEHALFOF".equals(operation)) {
			bgColName="#E6F5E2";
			dispOpn = bnd.getString("sdp.requests.history.createdonbehalfof");
		}
		else if("ADDREQUESTDEPENDENCY".equals(operation)) {
			if(!sdUserType.equals("Technician")) {
					return false;
			}
			bgColName="#E6F5E2";
			dispOpn = bnd.getString("sdp.requests.history.adddependency");
		}
		else if("DELETEREQUESTDEPENDENCY".equals(operation)) {
			if(!sdUserType.equals("Technician")) {
					return false;
			}
			bgColName="#E6F5E2";
			dispOpn = bnd.getString("sdp.requests.history.removedependency");
		}
		StringUtil stringUtil = new StringUtil(); 
		if(operation.equals("CREATE") || operation.equals("RESTORE") || operation.equals("CLOSE") || operation.equals("RESOLVED") || operation.equals("COPY") || operation.equals("DELETE") || operation.equals("COMPLETED") || operation.equals("LINKREQUEST") || operation.equals("DELINKREQUEST"))
		{
			StringBuffer sb = new StringBuffer();
			if(!operation.equals("LINKREQUEST") && !operation.equals("DELINKREQUEST")){
				sb.append(bnd.getString("sdp.requests.history.operation"));
				sb.append(" : ");
				sb.append(operation);
				sb.append(" , ");sb.append(bnd.getString("sdp.requests.history.performedby"));sb.append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			}
			
			if(operation.equals("CLOSE") || operation.equals("COMPLETED") || operation.equals("RESOLVED") || operation.equals("LINKREQUEST") || operation.equals("DELINKREQUEST")){
				String comment = (String)row.get("DESCRIPTION");
				if((comment != null) && (!(comment.equals("")))){
                                        try{
					comment  = bnd.getString(comment);
                                        }
                                        catch(MissingResourceException e)
                                        {
                                            logger.log(Level.FINE,"cannot find resource key in closure comment");
                                        }
					sb.append(", ");
					sb.append(bnd.getString("sdp.project.projectattribute.comment")).append(" : ");
                                        sb.append(encodeHtml(comment));
				}									
			}
			operationStr = sb.toString();
			if(operation.equals("CREATE") || operation.equals("DELETE") || operation.equals("COPY")){
											
						Long historyId =  (Long)row.get("HISTORYID");
			    		Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			    		Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff",c);
						String currentNote= null;
			    		while(diffIterator.hasNext()){
			    				Row diffRow = (Row)diffIterator.next();
								String columnName = (String)diffRow.get("COLUMNNAME");
								if(columnName.equals("NOTE")){
									if(operation.equals("CREATE")){
									dispOpn = bnd.getString("sdp.requests.history.notecreated");
									}
									currentNote = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
									sb.append("<BR>"+columnName+"  "+currentNote);
									if(!sdUserType.equals("Technician")){//check for user permission
										displayHistory = false;
									}
								}else if("RESPONDEDTIME".equalsIgnoreCase(columnName)){
									String respondedDateStr =getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
									sb.append("<BR> ").append(bnd.getString("sdp.request.history.respondeddate",new Object[] {respondedDateStr}));
								}
								if("ATTACHMENT".equals(columnName)){
									if(operation.equals("CREATE")){
										dispOpn = bnd.getString("sdp.requests.history.attachmentcreated");
									}
									currentNote = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
									sb.append("<BR>"+columnName+"  "+currentNote);
								}
								if(columnName.equals("TECHAUTOASSIGN")) {
			    					sb.append("<br>");
			    					sb.append(bnd.getString("sdp.requests.taa.assignedthrutaa"));
								}
						}
			}
			operationStr = sb.toString();
		}
		else if(operation.equalsIgnoreCase("LINKREQUESTFROM") || operation.equalsIgnoreCase("LINKREQUESTTO") || operation.equalsIgnoreCase("DELINKREQUESTFROM") || operation.equalsIgnoreCase("DELINKREQUESTTO"))
		{
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Row diffRow = dObject.getRow("WorkOrderHistoryDiff",c);
			if(diffRow != null){
				Object hId = row.get("WORKORDERID");
				if(hId != null){
					hId = hId.toString();
				}
				if(operation.equalsIgnoreCase("LINKREQUESTFROM")){
					String reqId = (String)diffRow.get("CURRENT_VALUE");
					String descript = row.get("DESCRIPTION").toString();
					if(descript.contains("COMMENTS")){
						operationStr = bnd.getString("sdp.requests.history.linkrequestfrom",new Object[]{reqId,hId,encodeHtml(descript.substring(descript.indexOf("COMMENTS")))})+" ";
					}
					else{
						operationStr = bnd.getString("sdp.requests.history.linkrequestfrom",new Object[]{reqId,hId,""})+" ";
					}
				}
				else if(operation.equalsIgnoreCase("LINKREQUESTTO")){
					String descript = row.get("DESCRIPTION").toString();
					String reqId = (String)diffRow.get("CURRENT_VALUE");
					if(descript.contains("COMMENTS")){
						operationStr = bnd.getString("sdp.requests.history.linkrequestto",new Object[]{hId,reqId,encodeHtml(descript.substring(descript.indexOf("COMMENTS")))})+" ";
					}
					else{
						operationStr = bnd.getString("sdp.requests.history.linkrequestto",new Object[]{hId,reqId,""})+" ";
					}
				}
				else if(operation.equalsIgnoreCase("DELINKREQUESTFROM")){
					String reqId = (String)diffRow.get("PREV_VALUE");
					operationStr = bnd.getString("sdp.requests.history.delinkrequestfrom",new Object[]{reqId,hId});
				}
				else if(operation.equalsIgnoreCase("DELINKREQUESTTO")){
					String reqId = (String)diffRow.get("PREV_VALUE");
					operationStr = bnd.getString("sdp.requests.history.delinkrequestto",new Object[]{hId,reqId});
				}
			}
		}
		else if(operation.equals("ASSIGN")){
			Long historyId =  (Long)row.get("HISTORYID");
		    Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
		    Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff",c);
		    String ownerStr =null;
		    String prevOwnerStr = null;
					boolean byTechAutoAssign = false;
		    if(diffIterator.hasNext()){
		    		Row diffRow = (Row)diffIterator.next();
					String columnName = (String)diffRow.get("COLUMNNAME");
					ownerStr = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
					prevOwnerStr = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("PREV_VALUE"),request);
                                        if(diffIterator.hasNext())
                                        {
                                            diffRow = (Row)diffIterator.next();
                                            String colName = (String)diffRow.get("COLUMNNAME");
                                            if("TECHAUTOASSIGN".equals(colName))
                                            {
                                                byTechAutoAssign = true;
                                            }
                                        }
		    }
                    if(sdUserType.equals("Technician") || WOTemplateUtil.getInstance().templateColRenderable(requestTempId.toString(), "Technician")){
			StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.requestassigned"));sb.append(" : ");sb.append(ownerStr); 
			if(prevOwnerStr != null){
				sb.append(" ").append(bnd.getString("sdp.requests.history.from")).append(" : ");sb.append(prevOwnerStr);
			}
			sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			if(byTechAutoAssign)
                        {
                            sb.append("<br>");
                            sb.append(bnd.getString("sdp.requests.taa.assignedthrutaa"));
                        }
			operationStr = sb.toString();
			}
		}

		else if(operation.equals("REQHOLD")){
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.operation")).append(" : ");sb.append(bnd.getString("sdp.requests.common.timerstopped")); 
			
			sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}

		else if(operation.equals("REQUNHOLD")){
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.operation")).append(" : ");sb.append(bnd.getString("sdp.requests.common.timerstarted")); 
			
			sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}
		else if(operation.equals("SPLIT"))
		{
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.requestsplit"));sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}
		else if(operation.equals("SPLITTEDFROM"))
		{
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.requestsplit"));sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}
		else if(operation.equals("MERGE"))
		{
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.requestmerged"));sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : "); sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}
		else if(operation.equals("MERGEWITH"))
		{
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.requestmerged"));sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}
		else if(operation.equals("UPDATE"))
		{
			StringBuffer sb = new StringBuffer();
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff",c);
			String currentValue=null,prevValue=null;
			boolean isFirst = true;
			if(diffIterator.hasNext()==false){
				sb.append(bnd.getString("sdp.requests.history.updatedby",new Object[] {getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request)}));
				sb.append("<br>");
				String reason = encodeHtml((String)row.get("DESCRIPTION"));
				if(reason != null && !reason.equals("")){
					sb.append(bnd.getString("sdp.request.edit.reason")).append(" : ");sb.append(reason);sb.append("<br>");
				}
			}
			else{
				String str = null;
                                while(diffIterator.hasNext())
                                {
                                    Row diffRow = (Row)diffIterator.next();
                                    String colName = (String)diffRow.get("COLUMNNAME");
                                    String current_value = (String)diffRow.get("CURRENT_VALUE");
                                    String prev_value = (String)diffRow.get("PREV_VALUE");
				   	String toBeChecked = colName;
						if(colName.equals("CLOSURECODEID") || colName.equals("CLOSURECOMMENTS")){
							logger.log(Level.FINE,"checking the sduser type");
							if(!sdUserType.equals("Technician")){//check for user permission
								continue;
							}
						}
                                                if(tempNameToDBName.containsKey(colName))
						{
                                                    toBeChecked = (String)tempNameToDBName.get(colName);
						}
                                                if((!sdUserType.equals("Requester") || requestTempId == null || WOTemplateUtil.getInstance().templateColRenderable(requestTempId.toString(), toBeChecked)) 
                                                        && !("ASSIGNEDTIME".equals(colName) && (current_value == null || current_value.equals("0") || prev_value == null || prev_value.equals("0")))){
                                                    currentValue = getInstance().resolveColumnValue(bnd,colName,current_value,request);
                                                    prevValue = getInstance().resolveColumnValue(bnd,colName,prev_value,request);
                                    
                                                    if("TECHAUTOASSIGN".equals(colName)) {
                                                            sb.append(bnd.getString("sdp.requests.taa.assignedthrutaa"));
                                                    } else {
                                                        if(!"NOTE".equals(colName)) {
                                                            if(isFirst) {
                                                                    sb.append(bnd.getString("sdp.requests.history.updatedby",new Object[] {getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request)}));
                                                                    sb.append("<br>");
                                                                    isFirst = false;
                                                                    String reason = encodeHtml((String)row.get("DESCRIPTION"));
                                                                    if(reason != null && !reason.equals("")){
                                                                            sb.append(bnd.getString("sdp.request.edit.reason")).append(" : ");sb.append(reason);sb.append("<br>");
                                                                    }
                                                            }
                                                            if((colName.indexOf("UDF_DOUBLE") >= 0) 
                                                                            && (currentValue != null && prevValue != null)) {	
                                                                            //Numeric UDF values are shown in decimal format
                                                              			if(!"None".equalsIgnoreCase(currentValue)) {
                                                                            	String fieldValueStr = currentValue.toString();
                                                                                double fieldValueDoub = Double.valueOf(fieldValueStr);
                                                                                currentValue = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(fieldValueDoub);
                                                                        }
                                                              			if(!"None".equalsIgnoreCase(prevValue)) {
                                                                            	String fieldValueStr = prevValue.toString();
                                                                                double fieldValueDoub = Double.valueOf(fieldValueStr);
                                                                                prevValue = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(fieldValueDoub);
                                                                        }
                                                            }
                                                            
                                                        }
                                                        else{
                                                                dispOpn = bnd.getString("sdp.requests.history.noteupdated");
                                                                if(!sdUserType.equals("Technician")){//check for user permission
                                                                        displayHistory = false;
                                                                        continue;
                                                                }
                                                                prevValue = "<BR>"+prevValue+"<BR><BR>&nbsp;";
                                                                currentValue = "<BR><BR>"+"<span class='curvalspn'>"+currentValue+"</span>";
                                                        }
                                                        if((prevValue != null) && (prevValue.equals(""))){
                                                            prevValue = bnd.getString("sdp.admin.requesterDef.none");
                                                        }
                                                        if((currentValue != null) && (currentValue.equals(""))){
                                                            currentValue = bnd.getString("sdp.admin.requesterDef.none");
                                                        }
                                                        str = bnd.getString("sdp.requests.history.modified",new Object[] {getInstance().resolveColumnName(bnd,colName,serviceTempId),prevValue,currentValue});
                                                        sb.append(str);sb.append("<br>");
                                                    }
				}

			 }
                         if(str==null)
                         {
                             return false;
                         }
		  }
		  operationStr = sb.toString();
		}
		else if(operation.equals("RESOLUTION ADD") || operation.equals("RESOLUTION UPDATE"))
		{
			StringBuffer sb = new StringBuffer();
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff",c);
			String trimmedOwnerStr =null,ownerStr=null;
			String trimmedPrevOwnerStr,prevOwnerStr = null;
			Long diffID = null;
			while(diffIterator.hasNext())
			{
				Row diffRow = (Row)diffIterator.next();
				String columnName = (String)diffRow.get("COLUMNNAME");
				diffID = (Long)diffRow.get("HISTORYDIFFID");
				if(columnName.equals("RESOLUTION"))
				{	
					ownerStr = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
					trimmedOwnerStr= stringUtil.getTrimmedString(ownerStr,35);
					prevOwnerStr = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("PREV_VALUE"),request);
					trimmedPrevOwnerStr = stringUtil.getTrimmedString(prevOwnerStr,35);	
					if(trimmedPrevOwnerStr!=null)
					{
						sb.append(bnd.getString("sdp.requests.history.compareresol", new Object[]{
								"javascript:NewWindow('ViewResolutionDiff.do?diffID="+diffID+"','resolutionDiff','700','500','yes','center')"
								}));
                  	}
					else
					{
						sb.append(bnd.getString("sdp.requests.history.showresol", new Object[]{
								"javascript:NewWindow('ViewResolutionDiff.do?diffID="+diffID+"','resolutionDiff','700','500','yes','center')"}));
					}
				}
			}
			operationStr = sb.toString();
		}
		else if(operation.equals("DISSOCIATED"))
		{
				Long historyId =  (Long)row.get("HISTORYID");
				boolean byTechAutoAssign = false;
			    Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			    Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff",c);
			    String ownerStr =null;
			    String prevOwnerStr = null;
			    if(diffIterator.hasNext()){
			    		Row diffRow = (Row)diffIterator.next();
						String columnName = (String)diffRow.get("COLUMNNAME");
						ownerStr= getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
						prevOwnerStr = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("PREV_VALUE"),request);
			    }
				StringBuffer sb = new StringBuffer();
				sb.append(bnd.getString("sdp.request.history.tech", new Object[]{prevOwnerStr,ownerStr,owner}));
				operationStr = sb.toString();
		}

		else if(operation.contains("requestworklog")||operation.contains("requesttask"))
		{
			if(!sdUserType.equals("Technician")) {
				displayHistory = false;
				return false;
			}
			String key="sdp.project.history.taskadded";
			dispOpn = bnd.getString("sdp.itil.propview.added");
			if(operation.contains("DELETE")){
				dispOpn = bnd.getString("sdp.itil.propview.deleted");
				if(operation.contains("worklog")) {
					key = "sdp.project.history.taskworklogdelete";
				} else {
					key = "sdp.project.history.taskdelete";
				}
			}
			else if(operation.equals("UPDATE_requestworklog")){
				dispOpn = bnd.getString("sdp.requests.history.updated");
				key = "sdp.project.history.taskworklogupdated";
			}
			else if(operation.contains("worklog")) {
				key = "sdp.project.history.taskworklogadded";
			}
			operationDesc = "";
			operationStr = bnd.getString(key);
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Iterator iter = dObject.getRows("WorkOrderHistoryDiff",c);
			String columnName = "";
			while(iter.hasNext()){
				Row taskDiffRow = (Row)iter.next();
				columnName = taskDiffRow.get("COLUMNNAME").toString();
				if(operation.equals("UPDATE_requestworklog")  && !com.calvodex.servicedesk.common.util.CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
					if("Total_charge".equals(columnName) || "Tech_charge".equals(columnName)) {
						continue;
					}
				}
				operationDesc = operationDesc + com.calvodex.servicedesk.project.util.ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(operation,columnName,null,bnd);
				if(operationDesc.contains("Ts_")) {
					operationDesc = operationDesc.replace("Ts", "Timespent");
				}
				if(operation.contains("UPDATE") && (taskDiffRow.get("PREV_VALUE")!=null && !"-".equals(taskDiffRow.get("PREV_VALUE")))){
					operationDesc = operationDesc+"  "+bnd.getString("sdp.project.history.changedfrom")+" ";
					if(operation.contains("worklog") && Arrays.asList(com.calvodex.servicedesk.common.form.WorkLogForm.dateTimeAttributes).contains(columnName)) {
						operationDesc = operationDesc + com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(taskDiffRow.get("PREV_VALUE")+""));
					} else {
						operationDesc = operationDesc + encodeHtml(String.valueOf(taskDiffRow.get("PREV_VALUE")));
					}
					operationDesc = operationDesc+" "+bnd.getString("sdp.project.history.to");
				}
				if(operation.contains("worklog") && Arrays.asList(com.calvodex.servicedesk.common.form.WorkLogForm.dateTimeAttributes).contains(columnName)) {
					operationDesc = operationDesc +"  "+ com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(taskDiffRow.get("CURRENT_VALUE")+""))+"<br/>";
				} else {
					operationDesc = operationDesc +"  "+encodeHtml(String.valueOf(taskDiffRow.get("CURRENT_VALUE")))+"<br/>";
				}
			}
		}
		else if (operation.equals("ADD_requestResponse"))
		{
			if(!sdUserType.equals("Technician")) {
				displayHistory = false;
				return false;
			}
			operationStr = bnd.getString("sdp.requests.respondedtime.worklog");
			operationDesc = "";
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Iterator iter = dObject.getRows("WorkOrderHistoryDiff",c);
			String columnName = "";
			while(iter.hasNext()){
					Row taskDiffRow = (Row)iter.next();
					columnName = taskDiffRow.get("COLUMNNAME").toString();
					if("Chargeid".equals(columnName) && taskDiffRow.get("CURRENT_VALUE") != null) {
						operationDesc = operationDesc + bnd.getString("sdp.requests.respondedtime.worklog.worklogid")+" : ";
						operationDesc = operationDesc +taskDiffRow.get("CURRENT_VALUE")+"<br/>";
					} else if("RequestRespondedTime".equals(columnName) && taskDiffRow.get("CURRENT_VALUE") != null) {
						operationDesc = operationDesc + bnd.getString("sdp.requests.newrequest.respondeddate") + " : ";
						operationDesc = operationDesc + com.adventnet.servicedesk.helpdesk.util.SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String)taskDiffRow.get("CURRENT_VALUE")),"")+"<br/>";
					}
			}
		}else if("ONBEHALFOF".equals(operation)){
			StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.reqcreatedonbehalfof"));
			sb.append(" ");
			sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}else if("ADDREQUESTDEPENDENCY".equals(operation)){
			StringBuilder sb = new StringBuilder();
			sb.append(" ");
			sb.append(row.get("DESCRIPTION").toString());
			operationStr = sb.toString();
		}else if("DELETEREQUESTDEPENDENCY".equals(operation)){
			StringBuffer sb = new StringBuffer();
			sb.append(" ");
			sb.append(row.get("DESCRIPTION").toString());
			operationStr = sb.toString();
		}else if("ASSOCIATE_PO".equals(operation) || "DETACH_PO".equals(operation) || "ASSOCIATED_TO_PO".equals(operation) || "DETACHED_FROM_PO".equals(operation) || "DELETE_PO".equals(operation)){
			Long historyId =  (Long) row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Row diffRow = dObject.getRow("WorkOrderHistoryDiff",c);
			String poId = (String)diffRow.get("CURRENT_VALUE");
			if("ASSOCIATE_PO".equals(operation)) {
				operationStr = bnd.getString("sdp.workorder.history.associated.fromreq.text",new Object[]{poId});
			} else if("DETACH_PO".equals(operation)) {
				operationStr = bnd.getString("sdp.workorder.history.detached.fromreq.text", new Object[]{poId});
			} else if("ASSOCIATED_TO_PO".equals(operation)) {
				operationStr = bnd.getString("sdp.workorder.history.associated.frompo.text")+poId;
			} else if("DETACHED_FROM_PO".equals(operation)) {
				operationStr = bnd.getString("sdp.workorder.history.detached.frompo.text")+poId;
			} else if("DELETE_PO".equals(operation)) {
				operationStr = bnd.getString("sdp.workorder.history.delete.frompo.text", new Object[]{poId});
			}
		} else if("CI_ASSOCIATED".equals(operation) || "CI_DETACHED".equals(operation) || "CI_SET_TO_NULL".equals(operation))
		{
			bgColName = "#F9F2D5";
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria crta = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Row diffRow = dObject.getRow("WorkOrderHistoryDiff",crta);
			dispOpn =  bnd.getString("sdp.helpdesk.common.ci.association.changed");
			if("CI_ASSOCIATED".equals(operation)) {
				String dispValue= getInstance().resolveColumnValue(bnd,diffRow.get("COLUMNNAME").toString(),(String)diffRow.get("CURRENT_VALUE"),request);
				operationStr = bnd.getString("sdp.helpdesk.common.ci.associated",new Object[]{dispValue});
			}
			if("CI_DETACHED".equals(operation)) {
				String dispValue= getInstance().resolveColumnValue(bnd,diffRow.get("COLUMNNAME").toString(),(String)diffRow.get("CURRENT_VALUE"),request);
				operationStr = bnd.getString("sdp.helpdesk.common.ci.detached",new Object[]{dispValue});
			}
			if("CI_SET_TO_NULL".equals(operation)) {
				operationStr = bnd.getString("sdp.helpdesk.common.ci.settonone");
			}
		}
		request.setAttribute("displayHistory",displayHistory);
		request.setAttribute("bgColName",bgColName);
		request.setAttribute("dispOpn",dispOpn);
		request.setAttribute("owner",owner);
		request.setAttribute("operationTime",operationTime);
		 request.setAttribute("operationStr",operationStr);
		 request.setAttribute("operationDesc",operationDesc);
		
		 return true;
		 }
		 catch(Exception e)
		 {
                     e.printStackTrace();
                     return true;
                 }
                    
	}
	
}
