package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil
{
    private static XSSEncoder xssEncoder = XSSEncoder.getInstance(); 
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	public boolean populateRequestHistory(HttpServletRequest request,DataObject dObject,Row row, HashMap tempNameToDBName ,Long serviceTempId,Object requestTemplate,Long requestTempId) throws Exception
	{
		try
		{
			SDResourceBundle bnd = new SDResourceBundle(request);
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			String sdUserType = ServiceDeskUtil.getInstance().getUserType();
			Boolean displayHistory =  true;
			String bgColName = "#E6F5E2";
			String operationStr = "-";
			String operationDesc = null;
			String operationDescTemp = null;
			String owner = HdServiceDeskUtil.getInstance().getUserName((Long)row.get("OPERATIONOWNERID"));
			String operationTime = SDUtil.getTimeAsString(userID, (Long)row.get("OPERATIONTIME"),"N/A");
			String operation=(String)row.get("OPERATION");
			if(operation == null ||operation.equals("TECHNICIANMARKING") && !HdServiceDeskUtil.getInstance().isTechnician()){
				return false;
			}
			String dispOpn = bnd.getString("sdp.requests.history.updated");
			if ( operation.equals("CREATE")  )
			{
				bgColName = "#E6F5E2";
				dispOpn = bnd.getString("sdp.requests.history.created");
				operationDesc = (String)row.get("DESCRIPTION");
			}
			else if ( operation.equals("REOPEN")  )
			{
				bgColName = "#FFFFCC";
				dispOpn = bnd.getString("sdp.reports.request.reopenstatus");
			}
			else if ( operation.equals("UPDATE") )
			{
				bgColName = "#F9F7D5";
				dispOpn = bnd.getString("sdp.requests.history.updated");
			}
			else if ( operation.equals("INTERMEDIATE_UPDATE") )
			{
				bgColName = "#F9F7D5";
				dispOpn = bnd.getString("sdp.requests.history.updated.intermediate");
			}
			else if ( operation.equals("CLOSE")  )
			{
				bgColName = "#BBDFE0";
				dispOpn = bnd.getString("sdp.requests.history.closed");
			}
			else if ( operation.equals("RESOLVED")  )
			{
				bgColName = "#BBDFE0";
				dispOpn = bnd.getString("sdp.requests.common.resolved");
			}
			else if ( operation.equals("COMPLETED")  )
			{
				bgColName = "#BBDFE0";
				dispOpn = bnd.getString("sdp.requests.history.completed");
			}
			else if ( operation.equals("ASSIGN") )
			{
				bgColName = "#FFDFE0";
				dispOpn = bnd.getString("sdp.requests.history.updated");
			}
			else if ( operation.equals("DISSOCIATED") )
			{
				bgColName = "#FFDFE0";
				dispOpn = bnd.getString("sdp.requests.history.updated");
			}
			else if ( operation.equals("COPY")  )
			{
				bgColName = "#HHDFE0";
				dispOpn = bnd.getString("sdp.requests.history.copied");
				operationDesc = (String)row.get("DESCRIPTION");
			}
			else if(operation.equals("ACTION"))
			{
				if ( !sdUserType.equals("Technician") )
				{
					return false;
				}
				bgColName = "#HHDFE0";
				dispOpn = "Action";
				operationStr = xssEncoder.encodeHTML(((String)row.get("DESCRIPTION")));
				operationStr = bnd.getString("sdp.request.history.action", new Object[] {operationStr});
			}
			else if(operation.equals("FCR"))
			{
				if ( !sdUserType.equals("Technician") )
				{
					return false;
				}
				bgColName = "#e6e6fa";
				dispOpn = "FCR";
				String operationValue = (String)row.get("DESCRIPTION");
				operationStr = "Operation :" + operationValue + ", Performed by "+xssEncoder.encodeHTML(owner);
			}
			else if(operation.equals("ACTION RESULT"))
			{
				if ( !sdUserType.equals("Technician") )
				{
					return false;
				}
				bgColName = "#HHDFE0";
				dispOpn = "Action";
				operationStr = xssEncoder.encodeHTML(((String)row.get("DESCRIPTION")));
				String[] values = operationStr.split("@@@");
				if(values.length == 2)
				{
					operationStr = bnd.getString("sdp.request.history.action.result", new Object[] {values[0], values[1]});
				}
			}
			else if(operation.equals("SCRIPT"))
			{
				if ( !sdUserType.equals("Technician") )
				{
					return false;
				}
				bgColName = "#E5E0F3";
				dispOpn = bnd.getString("sdp.admin.scriptaction");
				JSONObject historyDescription= new JSONObject((String)row.get("DESCRIPTION"));
				operationStr=bnd.getString("sdp.admin.scriptaction.executed.businessruleid",new Object[]{historyDescription.optString("ID")});
				operationStr+="<BR>"+bnd.getString("sdp.requests.history.scriptaction.info",new Object[]{xssEncoder.encodeHTML(historyDescription.optString("RESULT")),xssEncoder.encodeHTML(historyDescription.optString("MESSAGE"))});
			}
			else if ( operation.equals("RESOLUTION ADD") )
			{
				dispOpn = bnd.getString("sdp.requests.history.resolutionadded");
			}
			else if ( operation.equals("RESOLUTION UPDATE") )
			{
				dispOpn = bnd.getString("sdp.requests.history.resolutionupdated");
			}
			else if(operation.equals("REPLY"))
			{
				bgColName = "#F9F7D5";
				dispOpn = bnd.getString("sdp.requests.common.reply");
			}
			else if (operation.equals("REQAPPROVAL"))
			{
				if (!sdUserType.equals("Technician") && !"true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
					return false;
				}
				dispOpn = bnd.getString("sdp.request.approval.submission");
				operationStr = (String) row.get("DESCRIPTION");
				operationStr = bnd.getString("sdp.request.approval.submittedto", new Object[]{operationStr});
			}
			else if (operation.equals("REQAPPROVALERROR")) 
			{
				if (!sdUserType.equals("Technician") && !"true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
					return false;
				}
				dispOpn = bnd.getString("sdp.request.approval.submission");
				operationStr = bnd.getString("sdp.approvalRestriction.invalidEmail")+" "+(String) row.get("DESCRIPTION");
			}
			else if (operation.equals("ApprovalReminder")) 
			{
				if (!sdUserType.equals("Technician") && !"true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
					return false;
				}
				dispOpn = bnd.getString("sdp.approval.reminder.request.history");
				operationStr = bnd.getString("sdp.approval.reminder.request.history.sent")+" "+(String) row.get("DESCRIPTION");
			}
			else if (operation.equals("Approve")) 
			{
				if (!sdUserType.equals("Technician") && !"true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
					return false;
				}
				dispOpn = bnd.getString("sdp.approve.apprstatus");
				operationStr = bnd.getString("sdp.purchase.printpreview.approvedby")+" "+(String) row.get("DESCRIPTION");
			}
			else if (operation.equals("Reject")) 
			{
				if (!sdUserType.equals("Technician") && !"true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
					return false;
				}
				dispOpn = bnd.getString("sdp.approve.apprstatus");
				operationStr = bnd.getString("sdp.puchase.POStatusChange.title6")+" "+(String) row.get("DESCRIPTION");
			}
			else if (operation.equals("RESENDAPPROVAL")) 
			{
				if (!sdUserType.equals("Technician") && !"true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
					return false;
				} 
				dispOpn = bnd.getString("sdp.request.approval.resendapproval");
				operationStr = (String) row.get("DESCRIPTION");
				operationStr = bnd.getString("sdp.request.approval.resendapprovalto", new Object[]{operationStr});
			} 
			else if (operation.equals("DELETEAPPROVAL")) 
			{
				if (!sdUserType.equals("Technician") && !"true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
					return false;
				} 
				dispOpn = bnd.getString("sdp.request.approval.deleteapproval");
				operationStr = (String) row.get("DESCRIPTION");
				operationStr = bnd.getString("sdp.request.approval.deleteapprovalmsg", new Object[]{operationStr});
			}
			else if (operation.equals("STOPTIMER")) 
			{
				if (!sdUserType.equals("Technician")) {
					return false;
				} 
				dispOpn = bnd.getString("sdp.request.approval.stoptimer");
				operationStr = (String) row.get("DESCRIPTION");
				String values[] = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(operationStr, ","));
				operationStr = bnd.getString("sdp.request.approval.timer.stop", values);
			}
			else if (operation.equals("STARTTIMER")) 
			{
				if (!sdUserType.equals("Technician")) {
					return false;
				} 
				dispOpn = bnd.getString("sdp.request.approval.starttimer");
				operationStr = (String) row.get("DESCRIPTION");
				String values[] = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(operationStr, ","));
				operationStr = bnd.getString("sdp.request.approval.timer.start", values);
			}
			else if(operation.equals("REQHOLD"))
			{
				bgColName = "#AADFE0";
				dispOpn = bnd.getString("sdp.requests.common.timerstopped");
				operationDesc = xssEncoder.encodeHTML((String)row.get("DESCRIPTION"));
				if(operationDesc == null)
				{
					operationDesc = "-";
				}
			}
			else if(operation.equals("REQUNHOLD"))
			{
				bgColName = "#AADFE0";
				dispOpn = bnd.getString("sdp.requests.common.timerstarted");
				operationDesc = xssEncoder.encodeHTML((String)row.get("DESCRIPTION"));
				if(operationDesc == null)
				{
					operationDesc = "-";
				}
			}
			else if(operation.equals("SPLIT"))
			{
				bgColName = "#FFFFCC";
				dispOpn = bnd.getString("sdp.requests.history.split");
				operationDesc = (String)row.get("DESCRIPTION");
				if(operationDesc == null)
				{
					operationDesc = "-";
				}
				else
				{
					operationDescTemp = "This request was split as a New request from Request ID";
					String reqId = operationDesc.substring(operationDescTemp.length());
					operationDesc = bnd.getString("sdp.workorder.history.split")+reqId;
				}
			}
			else if(operation.equals("SPLITTEDFROM"))
			{
				bgColName = "#FFFFCC";
				dispOpn = bnd.getString("sdp.requests.history.split");
				operationDesc = (String)row.get("DESCRIPTION");
				if(operationDesc == null)
				{
					operationDesc = "-";
				}
				else
				{
					operationDescTemp = "New request created from this request, with Request ID";
					String reqId = operationDesc.substring(operationDescTemp.length());
					operationDesc = bnd.getString("sdp.workorder.history.splittedfrom")+reqId;
				}
			}
			else if(operation.equals("MERGEWITH"))
			{
				bgColName = "#FFFFCC";
				dispOpn = bnd.getString("sdp.requests.history.merged");
				Long parentWoID= (Long) row.get("WORKORDERID");
				operationDesc = (String)row.get("DESCRIPTION");
				if(operationDesc == null)
				{
					operationDesc = "-";
				}
				else
				{
					operationDescTemp = "merged with this request";
					String conversationOpDescTemp = "is added as conversation for the request.";
					if( operationDesc.indexOf(conversationOpDescTemp) != -1){
						String reqId = operationDesc.substring("Request ID".length(),operationDesc.length() - conversationOpDescTemp.length());
						operationDesc = bnd.getString("sdp.workorder.history.conversation.mergewith",new Object[]{reqId});
					}					
					else{
						int pos = (operationDesc.indexOf(operationDescTemp))+ operationDescTemp.length();
						operationDesc.substring(pos).split(",");
						operationDesc = operationDesc.substring(0,pos);
						String reqId = operationDesc.substring("Request ID".length(),operationDesc.length() - operationDescTemp.length());
						if( !sdUserType.equals("Technician") ){
							reqId = ConversationUtil.getInstance().getPublicConvID(reqId,parentWoID);
							if(reqId.equals("")){ 
								displayHistory = false;
								return false;	
							}
						}
						operationDesc = bnd.getString("sdp.workorder.history.mergewith",new Object[]{reqId});
						Long historyId = (Long)row.get("HISTORYID");
						Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
						Iterator diffRows = dObject.getRows("WorkOrderHistoryDiff",c);
						while(diffRows.hasNext())
						{
							Row diffRow = (Row) diffRows.next();
							String id = (String)diffRow.get("CURRENT_VALUE");
							String colName = (String) diffRow.get("COLUMNNAME");
							if( "POID".equals(colName))
							{
								operationDesc +="<br>"+bnd.getString("sdp.workorder.history.associated.fromreq.text",new Object[]{id});
							}else if("PRID".equals(colName))
							{
								operationDesc +="<br>"+bnd.getString("sdp.purchase.request.history.associated.fromreq.text",new Object[]{id});
							}else if ("PROBLEMID".equals(colName)) {
								operationDesc += "<br>"
										+ bnd.getString("sdp.problem.problemId")
										+ " "
										+ bnd
												.getString("sdp.purchase.history.changedfrom")
										+ " " + bnd.getString("common.none")
										+ " "
										+ bnd.getString("sdp.purchase.history.to")
										+ " " + id;
										}
							else if ("CHANGEID".equals(colName)) {
								operationDesc += "<br>"
										+ bnd.getString("sdp.change.changeId")
										+ " "
										+ bnd
												.getString("sdp.purchase.history.changedfrom")
										+ " " + bnd.getString("common.none")
										+ " "
										+ bnd.getString("sdp.purchase.history.to")
										+ " " + id;
							} else if ("PROJECTID".equals(colName)) {
							operationDesc += "<br>" + bnd.getString("sdp.requests.projectdialog.projectid") + " " + bnd.getString("sdp.purchase.history.changedfrom") + " " + bnd.getString("common.none") + " " + bnd.getString("sdp.purchase.history.to") + " " + id;
							}
						}
					}					
				}
			}
			else if(operation.equals("MERGE"))
			{
				bgColName = "#FFFFCC";
				dispOpn = bnd.getString("sdp.requests.history.merged");
				operationDesc = (String)row.get("DESCRIPTION");
				if(operationDesc == null)
				{
					operationDesc = "-";
				}
				else
				{
					operationDescTemp = "This request was merged with Request ID";
					String reqId = operationDesc.substring(operationDescTemp.length());
					operationDesc = bnd.getString("sdp.workorder.history.merge")+reqId;
				}
			}
			else if(operation.equals("TECHNICIANMARKING"))
			{
				bgColName = "#F9F7D5";
				if(row.get("DESCRIPTION") != null )
				{
					String descriptionTemp = ((String)row.get("DESCRIPTION"));
					JSONObject descriptionJson = new JSONObject(descriptionTemp);
					if(descriptionJson != null)
					{
						if(descriptionJson.has("message"))
						{
							dispOpn = xssEncoder.encodeHTML(descriptionJson.getString("message"));
							if(dispOpn.equalsIgnoreCase("REQ_WORKTIMER_STARTED")){
								dispOpn = bnd.getString("sdp.request.view.technician.timer.worktimerstarted");
							}else if(dispOpn.equalsIgnoreCase("REQ_WORKTIMER_STOPPED")){
								dispOpn = bnd.getString("sdp.request.view.technician.timer.worktimerstopped");
							}
						}
						if(descriptionJson.has("content"))
						{
							operationStr = xssEncoder.encodeHTML(descriptionJson.getString("content"));
						}else
						{
							operationStr = bnd.getString("sdp.request.view.technician.timer.nostatus");
						}
						if(descriptionJson.has("data"))
						{
							String bndString = "";
							Object dataObject = descriptionJson.get("data");
							if(dataObject instanceof JSONObject)
							{
								JSONObject dataArray = descriptionJson.getJSONObject("data");
								bndString = bnd.getString("sdp.request.view.technician.timer.description", new Object[]{xssEncoder.encodeHTML(String.valueOf(dataArray.get("USER"))),SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),Long.valueOf((Long)dataArray.get("FROM")),"N/A"),SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),Long.valueOf((Long)dataArray.get("TO")),"N/A")});
							}else if(dataObject instanceof JSONArray)
							{
								JSONArray dataArray = descriptionJson.getJSONArray("data");
								for(int i=0; i < dataArray.length();i++)
								{
									JSONObject descObj = dataArray.getJSONObject(i);
									bndString += bnd.getString("sdp.request.view.technician.timer.description",new Object[]{xssEncoder.encodeHTML(String.valueOf(descObj.get("USER"))),SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),Long.valueOf((Long)descObj.get("FROM")),"N/A"),SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),Long.valueOf((Long)descObj.get("TO")),"N/A")});
									if(i < dataArray.length()-1)
									{
										bndString+= "<br>";
									}
								}
							}
							if(operationDesc==null)
							{
								operationDesc="";
							}
							operationDesc = operationDesc+bndString;
						}
					}
				}
			}
			else if(operation.equals("DELETE"))
			{
				Long historyId = (Long)row.get("HISTORYID");
				Criteria historyCrit = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
				Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff", historyCrit);
				bgColName = "#FFCCCC";
				if(diffIterator.hasNext()) //history corresponding to note
				{
					dispOpn = bnd.getString("sdp.requests.history.notedeleted");
				}
				else
				{
					dispOpn = bnd.getString("sdp.requests.history.requestdeleted");
				}
			}
			else if(operation.equals("RESTORE")  )
			{
				bgColName = "#E6F5E2";
				dispOpn = bnd.getString("sdp.requests.history.restored");
			}
			else if(operation.equals("ONHOLDSCHEDULE"))
			{
				bgColName = "#E6F5E2";
				dispOpn = bnd.getString("sdp.workorder.onholdschedule.display");
				operationStr = "";
				if(row.get("DESCRIPTION") != null)
				{
					String descriptionFromHistory = (String)row.get("DESCRIPTION");
					JSONObject description = new JSONObject(descriptionFromHistory);
					String viewDescription = null;
					if(description != null){
						if(!description.isNull("SCHEDULECANCEL")){
							bgColName = "#AADFE0";
							viewDescription = bnd.getString((String)description.get("SCHEDULECANCEL"));
						}
						if(description.isNull("NOSCHEDULE")){
							if(!description.isNull("STATUS") && !description.isNull("USER") && !description.isNull("SCHEDULEDTIME")){
								String statusName = (String)description.get("STATUS");
								String userName = (String)description.get("USER");
								String scheduledTime = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)description.get("SCHEDULEDTIME"),"N/A");
								viewDescription = bnd.getString("sdp.workorder.onholdschedule.operation",new Object[]{statusName, scheduledTime, userName});
						}
						}else{
							viewDescription = (String)description.get("NOSCHEDULE");
							bgColName = "#AADFE0";
						}
						if(!description.isNull("REASON")){
							operationDesc = xssEncoder.encodeHTML((String)description.get("REASON"));
						}
					}
					if(viewDescription!=null){
						operationStr=viewDescription;
					}
				}
			}
			else if ( operation.equalsIgnoreCase("LINKREQUEST") || operation.equalsIgnoreCase("LINKREQUESTTO") || operation.equalsIgnoreCase("LINKREQUESTFROM") )
			{
				if( !sdUserType.equals("Technician") )
				{
					return false;
				}
				bgColName = "#E6F5E2";
				dispOpn = bnd.getString("sdp.requests.view.linked.history");
			}
			else if ( operation.equalsIgnoreCase("DELINKREQUEST") || operation.equalsIgnoreCase("DELINKREQUESTFROM") || operation.equalsIgnoreCase("DELINKREQUESTTO") )
			{
				if( !sdUserType.equals("Technician") )
				{
					return false;
				}
				bgColName = "#E6F5E2";
				dispOpn = bnd.getString("sdp.requests.view.delinked.history");
			}
			else if ( operation.equals("ADD RESOURCES") )
			{
				dispOpn = "Resource Added";
				bgColName = "#E6F5E2";
				operationDesc = (String)row.get("DESCRIPTION");
				operationStr = "Operation : ADD RESOURCES, Performed by "+xssEncoder.encodeHTML(owner);
			}
			else if ( operation.equals("UPDATE RESOURCES") )
			{
				StringBuffer sb = new StringBuffer();
				dispOpn = "Resources Updated";
				bgColName = "#E6F5E2";
				sb.append("Operation : UPDATE RESOURCES, Performed by "+xssEncoder.encodeHTML(owner));
				sb.append("<br>");
				operationDesc = (String)row.get("DESCRIPTION");
				Long historyId = (Long)row.get("HISTORYID");
				Criteria historyDiffCrit =  new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
				Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff", historyDiffCrit);
				while(diffIterator.hasNext())
				{
					Row historyDiffRow = (Row)diffIterator.next();
					String columnName = (String)historyDiffRow.get("COLUMNNAME");
					String prevValue = (String)historyDiffRow.get("PREV_VALUE");
					String currentValue = (String)historyDiffRow.get("CURRENT_VALUE");
					if(prevValue!=null && (prevValue.equals("") || prevValue.equals("null")))
					{
						prevValue = bnd.getString("sdp.admin.requesterDef.none");
					}
					if(currentValue!=null && (currentValue.equals("") || currentValue.equals("null")))
					{
						currentValue = bnd.getString("sdp.admin.requesterDef.none");
					}
					sb.append(bnd.getString("sdp.requests.history.modified",new Object[] {xssEncoder.encodeHTML(columnName),prevValue,currentValue}));
					sb.append("<br>");
				}
				operationStr = sb.toString();
			}
			else if(operation.equals("REQ_CONVER"))
			{
				bgColName = "#FFFFCC" ;
				dispOpn = bnd.getString("sdp.requests.history.merged");
				operationDesc =  (String) row.get("DESCRIPTION");

				boolean isPublic = ConversationUtil.getInstance().getConversationType(new Long(operationDesc));

				operationStr = bnd.getString("sdp.requests.history.operation")+" :"+ bnd.getString("sdp.request.history.conversation")+" ," + bnd.getString("sdp.requests.history.performedby")+" :"+ xssEncoder.encodeHTML(owner) ;
				operationDesc = bnd.getString("sdp.request.conversation.history.message", new Object[]{operationDesc});

				if( !sdUserType.equals("Technician") && !isPublic){
					displayHistory = false;
				} 
			}
			else if (operation.equals("EDITORCHANGED"))
			{
				if (!sdUserType.equals("Technician"))
				{
					return false;
				}
				dispOpn = bnd.getString("sdp.requests.history.updated");
				operationStr = xssEncoder.encodeHTML(((String)row.get("DESCRIPTION")));
			}
			else if(operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE")) 
			{
				if( !sdUserType.equals("Technician") )
				{
					return false;
				}
				bgColName = "#FFFFCC" ;
				dispOpn = bnd.getString("sdp.requests.history.updated");
				operationDesc = (String) row.get("DESCRIPTION");
				Long historyId = (Long)row.get("HISTORYID");
				String isPublic = ConversationUtil.getInstance().getRequestHistoryPreviousValue(historyId);
				if(operation.equals("UPDATE_CONVTYPE") && isPublic.equals("0"))
				{
					operationDesc = bnd.getString("sdp.request.conversation.typechange.privatetopublic", new Object[]{operationDesc});
				}
				else if(operation.equals("UPDATE_CONVTYPE") && isPublic.equals("1"))
				{
					operationDesc = bnd.getString("sdp.request.conversation.typechange.publictoprivate", new Object[]{operationDesc});
				}
				else if((operation.equals("UPDATE_NOTIFYTYPE"))  && isPublic.equals("0"))
				{
					operationDesc = bnd.getString("sdp.request.notification.typechange.privatetopublic", new Object[]{operationDesc});
				}
				else
				{
					operationDesc = bnd.getString("sdp.request.notification.typechange.publictoprivate", new Object[]{operationDesc});
				}
				operationStr = bnd.getString("sdp.request.conversation.typeChanged", new Object[]{xssEncoder.encodeHTML(owner)});
			}
			else if("ONBEHALFOF".equals(operation)){
				bgColName = "#E6F5E2";
				dispOpn = bnd.getString("sdp.requests.history.createdonbehalfof");
			}
			else if("SIGNOFF".equals(operation)){
				bgColName = "#BBDFE0";
				dispOpn = bnd.getString("sdp.requests.history.signoff");
			}
			else if("ADDREQUESTDEPENDENCY".equals(operation)){
				if( !sdUserType.equals("Technician") )
				{
					return false;
				}
				bgColName = "#E6F5E2";
				dispOpn = bnd.getString("sdp.requests.history.adddependency");
			}
			else if("DELETEREQUESTDEPENDENCY".equals(operation)){
				if( !sdUserType.equals("Technician") )
				{
					return false;
				}
				bgColName = "#E6F5E2";
				dispOpn = bnd.getString("sdp.requests.history.removedependency");
			}
			
			new StringUtil();
			if (!operation.equals("CREATE") && !operation.equals("REOPEN") && !operation.equals("RESTORE") && !operation.equals("CLOSE") && !operation.equals("RESOLVED") && !operation.equals("COPY") && !operation.equals("DELETE") && 
			!operation.equals("COMPLETED") && !operation.equals("LINKREQUEST") && !operation.equals("DELINKREQUEST") && 
			!operation.equals("ATT_DELETE")) 
			{
				if (operation.equalsIgnoreCase("LINKREQUESTFROM") || operation.equalsIgnoreCase("LINKREQUESTTO") || operation.equalsIgnoreCase("DELINKREQUESTFROM") || operation.equalsIgnoreCase("DELINKREQUESTTO"))
				{
					Long historyId = (Long) row.get("HISTORYID");
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Row diffRow = dObject.getRow("WorkOrderHistoryDiff", c);
					if (diffRow != null)
					{
						Object hId = row.get("WORKORDERID");
						if (hId != null)
						{
							hId = hId.toString();
						}
						if (operation.equalsIgnoreCase("LINKREQUESTFROM"))
						{
							String reqId = (String) diffRow.get("CURRENT_VALUE");
							String descript = row.get("DESCRIPTION").toString();
							if (descript.contains("COMMENTS"))
							{
								operationStr = bnd.getString("sdp.requests.history.linkrequestfrom", new Object[]{reqId, hId, xssEncoder.encodeHTML(descript.substring(descript.indexOf("COMMENTS")))}) + " ";
							}
							else
							{
								operationStr = bnd.getString("sdp.requests.history.linkrequestfrom", new Object[]{reqId, hId, ""}) + " ";
							}
						}
						else if (operation.equalsIgnoreCase("LINKREQUESTTO"))
						{
							String descript = row.get("DESCRIPTION").toString();
							String reqId = (String) diffRow.get("CURRENT_VALUE");
							if (descript.contains("COMMENTS"))
							{
								operationStr = bnd.getString("sdp.requests.history.linkrequestto", new Object[]{hId, reqId, xssEncoder.encodeHTML(descript.substring(descript.indexOf("COMMENTS")))}) + " ";
							}
							else
							{
								operationStr = bnd.getString("sdp.requests.history.linkrequestto", new Object[]{hId, reqId, ""}) + " ";
							}
						}
						else if (operation.equalsIgnoreCase("DELINKREQUESTFROM"))
						{
							String reqId = (String) diffRow.get("PREV_VALUE");
							operationStr = bnd.getString("sdp.requests.history.delinkrequestfrom", new Object[]{reqId, hId});
						}
						else if (operation.equalsIgnoreCase("DELINKREQUESTTO"))
						{
							String reqId = (String) diffRow.get("PREV_VALUE");
							operationStr = bnd.getString("sdp.requests.history.delinkrequestto", new Object[]{hId, reqId});
						}
					}
				}
				else if ("ASSOCIATE_PO".equals(operation) || "DETACH_PO".equals(operation) || "ASSOCIATED_TO_PO".equals(operation) || "DETACHED_FROM_PO".equals(operation) || "DELETE_PO".equals(operation))
				{
					Long historyId = (Long) row.get("HISTORYID");
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Row diffRow = dObject.getRow("WorkOrderHistoryDiff", c);
					String poId = (String) diffRow.get("CURRENT_VALUE");
					if ("ASSOCIATE_PO".equals(operation)) {
						operationStr = bnd.getString("sdp.workorder.history.associated.fromreq.text", new Object[]{poId});
					} else if ("DETACH_PO".equals(operation)) {
						operationStr = bnd.getString("sdp.workorder.history.detached.fromreq.text", new Object[]{poId});
					} else if ("ASSOCIATED_TO_PO".equals(operation)) {
						operationStr = bnd.getString("sdp.workorder.history.associated.frompo.text") + poId;
					} else if ("DETACHED_FROM_PO".equals(operation)) {
						operationStr = bnd.getString("sdp.workorder.history.detached.frompo.text") + poId;
					} else if ("DELETE_PO".equals(operation)) {
						operationStr = bnd.getString("sdp.workorder.history.delete.frompo.text", new Object[]{poId});
					}
				}
				else if ("ASSOCIATE_PR".equals(operation) || "DETACH_PR".equals(operation) || "ASSOCIATE_SR".equals(operation) || "DELETE_PR".equals(operation))
				{
					Long historyId = (Long) row.get("HISTORYID");
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Row diffRow = dObject.getRow("WorkOrderHistoryDiff", c);
					String prId = (String) diffRow.get("CURRENT_VALUE");
					if ("ASSOCIATE_PR".equals(operation) || "ASSOCIATE_SR".equals(operation)) {
						operationStr = bnd.getString("sdp.purchase.request.history.associated.fromreq.text", new Object[]{prId});
					} else if ("DETACH_PR".equals(operation)) {
						operationStr = bnd.getString("sdp.purchase.request.history.detached.fromreq.text", new Object[]{prId});
					} else if ("DELETE_PR".equals(operation)) {
						operationStr = bnd.getString("sdp.purchase.request.history.delete.frompo.text", new Object[]{prId});
					}
				}
				else if ("CI_ASSOCIATED".equals(operation) || "CI_DETACHED".equals(operation) || "CI_SET_TO_NULL".equals(operation))
				{
					bgColName = "#F9F2D5";
					Long historyId = (Long) row.get("HISTORYID");
					Criteria crta = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Row diffRow = dObject.getRow("WorkOrderHistoryDiff", crta);
					dispOpn = bnd.getString("sdp.helpdesk.common.ci.association.changed");
					if ("CI_ASSOCIATED".equals(operation)) {
						String dispValue = getInstance().resolveColumnValue(bnd, diffRow.get("COLUMNNAME").toString(), (String) diffRow.get("CURRENT_VALUE"), request);
						operationStr = bnd.getString("sdp.helpdesk.common.ci.associated", new Object[]{xssEncoder.encodeHTML(dispValue)});
					}
					if ("CI_DETACHED".equals(operation)) {
						String dispValue = getInstance().resolveColumnValue(bnd, diffRow.get("COLUMNNAME").toString(), (String) diffRow.get("CURRENT_VALUE"), request);
						operationStr = bnd.getString("sdp.helpdesk.common.ci.detached", new Object[]{xssEncoder.encodeHTML(dispValue)});
					}
					if ("CI_SET_TO_NULL".equals(operation)) {
						operationStr = bnd.getString("sdp.helpdesk.common.ci.settonone");
					}
				}
				else if (operation.equals("ASSIGN")) {
					Long historyId = (Long) row.get("HISTORYID");
					boolean byTechAutoAssign = false;
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff", c);
					String ownerStr = null;
					String prevOwnerStr = null;
					if (diffIterator.hasNext()) {
						Row diffRow = (Row) diffIterator.next();
						String columnName = (String) diffRow.get("COLUMNNAME");
						ownerStr = xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,columnName, (String) diffRow.get("CURRENT_VALUE"),request));
						prevOwnerStr = xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,columnName, (String) diffRow.get("PREV_VALUE"), request));
						if(diffIterator.hasNext()){
							diffRow = (Row) diffIterator.next();
							String colName= (String) diffRow.get("COLUMNNAME");
							if("TECHAUTOASSIGN".equals(colName)){
								byTechAutoAssign = true;
							}
						}
					}
					if ((sdUserType.equals("Technician")) || (WOTemplateUtil.getInstance().templateColRenderable(requestTempId.toString(), "Technician"))) {
						StringBuffer sb = new StringBuffer();
						sb.append(bnd.getString("sdp.requests.history.requestassigned"));
						sb.append(" : ");
						sb.append(ownerStr);
						if (prevOwnerStr != null) {
							sb.append(" ").append(bnd.getString("sdp.requests.history.from")).append(" : ");
							sb.append(prevOwnerStr);
						}
						sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");
						sb.append(xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request)));
						if(byTechAutoAssign){
							sb.append("<br>");
							sb.append(bnd.getString("sdp.requests.taa.assignedthrutaa"));				
						}
						operationStr = sb.toString();
					}
						
				} else if (operation.equals("REQHOLD")) {
					StringBuffer sb = new StringBuffer();
					sb.append(bnd.getString("sdp.requests.history.operation")).append(" : ");
					sb.append(bnd.getString("sdp.requests.common.timerstopped"));
					sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");
					sb.append(xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request)));
					operationStr = sb.toString();
				} else if (operation.equals("REQUNHOLD")) {
					StringBuffer sb = new StringBuffer();
					sb.append(bnd.getString("sdp.requests.history.operation")).append(" : ");
					sb.append(bnd.getString("sdp.requests.common.timerstarted"));
					sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");
					sb.append(xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request)));
					operationStr = sb.toString();
				} else if(operation.equals("SPLIT")) {
					StringBuffer sb = new StringBuffer();
					sb.append(bnd.getString("sdp.requests.history.requestsplit"));
					sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");
					sb.append(xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request)));
					operationStr = sb.toString();
				} else if (operation.equals("SPLITTEDFROM")) {
					StringBuffer sb = new StringBuffer();
					sb.append(bnd.getString("sdp.requests.history.requestsplit"));
					sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");
					sb.append(xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request)));
					operationStr = sb.toString();
				} else if (operation.equals("MERGE")) {
					StringBuffer sb = new StringBuffer();
					sb.append(bnd.getString("sdp.requests.history.requestmerged"));
					sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");
					sb.append(xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request)));
					operationStr = sb.toString();
				} else if (operation.equals("MERGEWITH")) {
					StringBuffer sb = new StringBuffer();
					sb.append(bnd.getString("sdp.requests.history.requestmerged"));
					sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");
					sb.append(xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request)));
					operationStr = sb.toString();
				} else if (operation.equals("UPDATE") || operation.equals("INTERMEDIATE_UPDATE")) {
					StringBuffer sb = new StringBuffer();
					Long historyId = (Long) row.get("HISTORYID");
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff", c);
					String currentValue = null;
					String prevValue = null;
					boolean isFirst = true;
	
					if (!(diffIterator.hasNext())) {
						sb.append(bnd.getString("sdp.requests.history.updatedby", new Object[]{xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID", row.get("OPERATIONOWNERID").toString(), request))}));
						sb.append("<br>");
						String reason = (String) row.get("DESCRIPTION");
						if (reason != null && !reason.equals("")) {
							sb.append(bnd.getString("sdp.request.edit.reason")).append(" : ");
							sb.append(xssEncoder.encodeHTML(reason));
							sb.append("<br>");
						}
					} else {
						String str = null;
						while (diffIterator.hasNext()) {
							Row diffRow = (Row) diffIterator.next();
							String colName = (String) diffRow.get("COLUMNNAME");
							String current_value = (String) diffRow.get("CURRENT_VALUE");
							String prev_value = (String) diffRow.get("PREV_VALUE");
							if (colName.equals("ISAFTEROVERDUE")) {
								continue;
							}
							if (colName.equals("EDITING_STATUS")) {
								continue;
							}
							String toBeChecked = colName;
							if (colName.equals("CLOSURECODEID") || colName.equals("CLOSURECOMMENTS")) {
								logger.log(Level.FINE,"checking the sduser type");
								if (!sdUserType.equals("Technician")) {
									continue;
								}
							}
							if(colName.equals("RESOLUTION"))
							{
								sb.append(bnd.getString("sdp.requests.history.resolutionupdated"));
								sb.append(". ");
								getResolutionClickHereContent(sb,bnd,diffRow,request,colName);
								sb.append("<br>");
								str = "";
								continue;
							}
							if(tempNameToDBName.containsKey(colName))
							{
								toBeChecked = (String)tempNameToDBName.get(colName);
							}
							String udfName = getUDFInternalName(colName, serviceTempId);
							if (sdUserType.equals("Requester")) {
								Long templateID = requestTempId!=null?requestTempId:serviceTempId;
								String templateName = WOTemplateUtil.getInstance().getTemplateName(new Long(templateID));			
								Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(templateName, sdUserType);
								if(!(templateFieldSet.contains(toBeChecked.toLowerCase()))) {
									if(ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(toBeChecked.toLowerCase()) || udfName.indexOf("UDF") >= 0) {
										continue;
									}
								}
							}
							//Skip system generated updates where the stop-watch field value is 0
							if("ASSIGNEDTIME".equals(colName) && (current_value==null || current_value.equals("0") || prev_value==null || prev_value.equals("0"))){
								continue; // No Need to record history. 
							}
							if(udfName.indexOf("UDF_DATE") >= 0)
							{
								currentValue = resolveUDFDateValue(bnd,current_value);
								prevValue = resolveUDFDateValue(bnd,prev_value);
							}
							else
							{
								currentValue = xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,colName, current_value, request)); 
								prevValue = xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,colName, prev_value, request)); 
							}
							if("TECHAUTOASSIGN".equals(colName)){
								sb.append(bnd.getString("sdp.requests.taa.assignedthrutaa"));
								continue;
							}
							if(colName.equals("ISFCR")){
								logger.log(Level.FINE,"checking the sduser type");
								if (!sdUserType.equals("Technician")) {
									continue;
								}
							}
							
							//customize the history note text
							
							if(!("NOTE".equals(colName))) {
								if (isFirst) {
									sb.append(bnd.getString("sdp.requests.history.updatedby", new Object[]{xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID", row.get("OPERATIONOWNERID").toString(), request))}));
									sb.append("<br>");
									isFirst = false;
									String reason = (String) row.get("DESCRIPTION");
									if (reason != null && !reason.equals("")) {
										sb.append(bnd.getString("sdp.request.edit.reason")).append(" : ");
										sb.append(xssEncoder.encodeHTML(reason));
										sb.append("<br>");
									}
								}
								if(colName.indexOf("UDF_DOUBLE") >=0 && currentValue != null && prevValue != null) 
    	                        {
									if(!"None".equalsIgnoreCase(currentValue)){
										String fieldValueStr = currentValue.toString();
	    	                        	double fieldValueDoub = Double.valueOf(fieldValueStr);
	    	    	                    currentValue = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(fieldValueDoub);
									}
									if(!"None".equalsIgnoreCase(prevValue))
									{
								    	String fieldValueStr = prevValue.toString();
	    	                        	double fieldValueDoub = Double.valueOf(fieldValueStr);
		    		    	            prevValue = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(fieldValueDoub);
									}
								}
							}
							else
							{
								dispOpn = bnd.getString("sdp.requests.history.noteupdated");
								if( !sdUserType.equals("Technician") )
								{
									displayHistory = false;
									continue;
								}
								prevValue = "<BR>"+prevValue+"<BR><BR>&nbsp;";
								currentValue = "<BR><BR><span class='curvalspn'>"+currentValue+"</span>";
							}
							if(prevValue!=null && prevValue.equals(""))
							{
								prevValue = bnd.getString("sdp.admin.requesterDef.none");
							}
							if(currentValue!=null && currentValue.equals(""))
							{
								currentValue = bnd.getString("sdp.admin.requesterDef.none");
							}
							str = bnd.getString("sdp.requests.history.modified",new Object[] {getInstance().resolveColumnName(bnd,colName,serviceTempId),prevValue,currentValue});
							sb.append(str);
							sb.append("<br>");
						}
						if (str == null) {
							return false;
						}
					}
					operationStr = sb.toString();
				}
				else if(operation.equals("SERVICE_TO_INCIDENT")){
					bgColName = "#F9F7D5";
					dispOpn = bnd.getString("sdp.requests.history.updated");
					Long historyId = (Long) row.get("HISTORYID");
					String description = (String)row.get("DESCRIPTION");
					Criteria historyCrit = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Row diffRow = dObject.getRow("WorkOrderHistoryDiff", historyCrit);
					String columnName = (String) diffRow.get("COLUMNNAME");
					String currentTemp = getInstance().resolveColumnValue(bnd,columnName, (String) diffRow.get("CURRENT_VALUE"), request);
					String previousTemp = getInstance().resolveColumnValue(bnd,columnName, (String) diffRow.get("PREV_VALUE"), request);
					StringBuffer sb = new StringBuffer(description);
					sb.append("<br>");
					sb.append(bnd.getString("sdp.requests.history.modified", new Object[]{bnd.getString("sdp.admin.requesttemplate.template"),xssEncoder.encodeHTML(previousTemp) ,xssEncoder.encodeHTML(currentTemp)}));
					operationStr=sb.toString();
				}
				else if (operation.equals("RESOLUTION ADD") || operation.equals("RESOLUTION UPDATE"))
				{
					StringBuffer sb = new StringBuffer();
					Long historyId = (Long)row.get("HISTORYID");
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff", c);
					String trimmedOwnerStr = null;
					String ownerStr = null;
					String trimmedPrevOwnerStr = null;
					String prevOwnerStr = null;
					Long diffID=null;
					while(diffIterator.hasNext())
					{
						Row diffRow = (Row) diffIterator.next();
						String columnName = (String)diffRow.get("COLUMNNAME");
						diffID =(Long) diffRow.get("HISTORYDIFFID");
						if(columnName.equals("RESOLUTION")){
							getResolutionClickHereContent(sb,bnd,diffRow,request,columnName);
						}
					}
					operationStr = sb.toString();
				}
				else if (operation.equals("DISSOCIATED"))
				{
					Long historyId = (Long)row.get("HISTORYID");
					boolean byTechAutoAssign = false;
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff", c);
					String ownerStr = null;
					String prevOwnerStr = null;
					if( diffIterator.hasNext() )
					{
						Row diffRow = (Row) diffIterator.next();
						String columnName = (String) diffRow.get("COLUMNNAME");
						ownerStr = getInstance().resolveColumnValue(bnd,columnName, (String) diffRow.get("CURRENT_VALUE"),request);
						prevOwnerStr = getInstance().resolveColumnValue(bnd,columnName, (String) diffRow.get("PREV_VALUE"), request);
					}
					StringBuffer sb = new StringBuffer();
					sb.append(bnd.getString("sdp.request.history.tech", new Object[]{xssEncoder.encodeHTML(prevOwnerStr),xssEncoder.encodeHTML(ownerStr),xssEncoder.encodeHTML(owner)}));
					operationStr = sb.toString();
				}
				else if (operation.contains("requestworklog") || operation.contains("requesttask")) 
				{
					if(!sdUserType.equals("Technician") && !((operation.contains("worklog") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog")))){
						displayHistory = false;
						return false;
					}
					operationStr = bnd.getString("sdp.project.history.taskadded");
					dispOpn = bnd.getString("sdp.itil.propview.added");
					if(operation.contains("DELETE")){
						dispOpn = bnd.getString("sdp.itil.propview.deleted");
						if(operation.contains("worklog")){
							operationStr = bnd.getString("sdp.request.worklog.deleted",new Object[]{xssEncoder.encodeHTML((String)row.get("DESCRIPTION"))});
						}
						else{
							operationStr = bnd.getString("sdp.project.history.taskdelete");
					}
					}else if(operation.equals("UPDATE_requestworklog")){
						dispOpn = bnd.getString("sdp.requests.history.updated");
						operationStr = bnd.getString("sdp.request.worklog.updated",new Object[]{xssEncoder.encodeHTML((String)row.get("DESCRIPTION"))});
					}else if(operation.contains("worklog")){
						operationStr = bnd.getString("sdp.request.worklog.added",new Object[]{xssEncoder.encodeHTML((String)row.get("DESCRIPTION"))});
					}
					operationDesc = "";
					Long historyId = (Long)row.get("HISTORYID");
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Iterator iter = dObject.getRows("WorkOrderHistoryDiff", c);
					String columnName="";
					while(iter.hasNext())
					{
						Row taskDiffRow = (Row) iter.next();
						
						
						  columnName =  taskDiffRow.get("COLUMNNAME").toString();
						 
					  if(operation.equals("UPDATE_requestworklog") && !CommonUtil.getInstance().isAllowedToViewCostPerHour() && ("Total_charge".equals(columnName) || "Tech_charge".equals(columnName)))                    
					{
						  continue;
                      }
						  
						  
						operationDesc += ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(operation, columnName, null,bnd);
						if(operationDesc.contains("Ts_"))
						{
							operationDesc = operationDesc.replace("Ts", "Timespent");
						}
						if( operation.contains("UPDATE") && taskDiffRow.get("PREV_VALUE")!=null && !"-".equals(taskDiffRow.get("PREV_VALUE")) )
						{
							operationDesc = operationDesc+"  "+bnd.getString("sdp.project.history.changedfrom")+" ";
							if(operation.contains("worklog") && Arrays.asList(WorkLogForm.dateTimeAttributes).contains(columnName)){
								operationDesc = operationDesc+CommonUtil.getInstance().getDispTimeFromLong(new Long(taskDiffRow.get("PREV_VALUE")+""));
							}else{
								operationDesc = operationDesc+ xssEncoder.encodeHTML(String.valueOf(taskDiffRow.get("PREV_VALUE")));
							}
							operationDesc = operationDesc+" "+bnd.getString("sdp.project.history.to");
						}
						if(operation.contains("worklog") && Arrays.asList(WorkLogForm.dateTimeAttributes).contains(columnName)){
							operationDesc = operationDesc+"  "+CommonUtil.getInstance().getDispTimeFromLong(new Long(taskDiffRow.get("CURRENT_VALUE")+""))+"<br/>";
						}else{
							operationDesc = operationDesc+"  "+xssEncoder.encodeHTML(String.valueOf(taskDiffRow.get("CURRENT_VALUE")))+"<br/>";
						}
						
					  }
				}
				else if ("ADD_requestResponse".equals(operation)) {
					if( !sdUserType.equals("Technician") ){
						displayHistory =  false;
						return false;
					}
					operationStr = bnd.getString("sdp.requests.respondedtime.worklog");
					operationDesc = "";
					Long historyId = (Long)row.get("HISTORYID");
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Iterator iter = dObject.getRows("WorkOrderHistoryDiff", c);
					String columnName="";
					while(iter.hasNext())
					{
						Row taskDiffRow = (Row) iter.next();
						columnName = taskDiffRow.get("COLUMNNAME").toString();
						if("Chargeid".equals(columnName) && taskDiffRow.get("CURRENT_VALUE") != null)
						{
							operationDesc = operationDesc + bnd.getString("sdp.requests.respondedtime.worklog.worklogid") + " : ";
							operationDesc = operationDesc + xssEncoder.encodeHTML(String.valueOf(taskDiffRow.get("CURRENT_VALUE"))) + "<br/>";
						}
						else if("RequestRespondedTime".equals(columnName) && taskDiffRow.get("CURRENT_VALUE") != null)
						{
							operationDesc = operationDesc + bnd.getString("sdp.requests.newrequest.respondeddate") + " : ";
							operationDesc = operationDesc + SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String) taskDiffRow.get("CURRENT_VALUE")), "") + "<br/>";
						}
					}
				}
				else if ("ONBEHALFOF".equals(operation)) {
					StringBuffer sb = new StringBuffer();
					sb.append(bnd.getString("sdp.requests.history.reqcreatedonbehalfof"));
					sb.append(" ");
					sb.append(xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request)));
					operationStr = sb.toString();
				}
				else if ("SIGNOFF".equals(operation)) {
					StringBuilder sb = new StringBuilder();
					Long historyId = (Long)row.get("HISTORYID");
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
					Row historyDiffRow = dObject.getRow("WorkOrderHistoryDiff", c);
					sb.append(bnd.getString("sdp.request.history.signoff.by", new String[]{String.valueOf(historyDiffRow.get("CURRENT_VALUE"))}));
					String comment = (String) row.get("DESCRIPTION");
					if (comment != null && !comment.equals("")) {
						sb.append("<br>");
						sb.append(bnd.getString("sdp.common.comments")).append(": ");
						sb.append(xssEncoder.encodeHTML(comment));
					}
					operationStr = sb.toString();
				}
				else if (operation.equals("FR_SLA") ) {
					if( !sdUserType.equals("Technician") ){
						displayHistory =  false;
						return false;
					}
					bgColName = "#FFEDED";
					dispOpn = bnd.getString("sdp.request.firstresponseEscation");
					operationStr = "";
					String descriptionFromHistory = (String)row.get("DESCRIPTION");
					JSONObject description = new JSONObject(descriptionFromHistory);
					StringBuilder sb = new StringBuilder();
					String mailIds = (String)description.get("MAILUSER");
					Integer level = (Integer)description.get("LEVEL");
					sb.append(bnd.getString("sdp.request.firstresponseElapsed",new Object[]{level}));
					sb.append("<br>");
					sb.append(bnd.getString("sdp.request.escation.mailsentto", new Object[]{mailIds}));
					operationStr = sb.toString();
				}
				else if (operation.equals("SLA") ) {
					if( !sdUserType.equals("Technician") ) {
						displayHistory =  false;
						return false;
					}
					bgColName = "#FFEDED";
					dispOpn = bnd.getString("sdp.request.resolutionEscation");
					operationStr = "";
					if(row.get("DESCRIPTION") != null){
					String descriptionFromHistory = (String)row.get("DESCRIPTION");
					JSONObject description = new JSONObject(descriptionFromHistory);
					StringBuilder sb = new StringBuilder();
					String mailIds = (String)description.get("MAILUSER");
					Integer level = (Integer)description.get("LEVEL");
					sb.append(bnd.getString("sdp.request.resolutionElapsed",new Object[]{level}));
					sb.append("<br>");
					sb.append(bnd.getString("sdp.request.escation.mailsentto", new Object[]{mailIds}));
					operationStr = sb.toString();
				}
				}
				else if ((operation.equals("FR_SLA_VIOLATION")) || (operation.equals("SLA_VIOLATION"))) {
					bgColName = "#FFB9B9";
					dispOpn = bnd.getString("sdp.requests.history.updated");
					if (operation.equals("SLA_VIOLATION"))
						operationStr = bnd.getString("sdp.request.history.slaviolated");
					else operationStr = bnd.getString("sdp.request.history.froverdue");
				}
				else if("ADDREQUESTDEPENDENCY".equals(operation)){
                    StringBuilder sb = new StringBuilder();
                    sb.append(" ");
                    sb.append(xssEncoder.encodeHTML((row.get("DESCRIPTION")).toString()));
					operationStr = sb.toString();
                }
                else if("DELETEREQUESTDEPENDENCY".equals(operation)){
                    StringBuffer sb = new StringBuffer();
                    sb.append(" ");
                    sb.append(xssEncoder.encodeHTML((row.get("DESCRIPTION")).toString()));
					operationStr = sb.toString();
				}
				else if("REPLY".equals(operation)){
					StringBuffer sb = new StringBuffer();
					sb.append(bnd.getString("sdp.requests.history.operation") + " : " + operation + " , ");
					sb.append(bnd.getString("sdp.requests.history.request.reply",new Object[]{xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request))}));
					operationStr = sb.toString();
				}
				else if("ShareRequest".equals(operation)){
					if ( !sdUserType.equals("Technician") ){
						displayHistory =  false;
						return false;
					}
					StringBuffer sb = new StringBuffer();
					dispOpn = bnd.getString("sdp.requests.share.history.update");
					JSONObject shareHistoryJson = new JSONObject(row.get("DESCRIPTION").toString());
					if(shareHistoryJson.optJSONObject("Added") != null){
						JSONObject addedJson = shareHistoryJson.getJSONObject("Added");
						boolean allTech = false;
						boolean allUser = false;
						if(addedJson.has("user_scope")){
							JSONArray user_scope = addedJson.optJSONArray("user_scope");
							for(int i=0; i < user_scope.length(); i++){
								if(user_scope.get(i).equals("technician")){
									allTech =true;
								}else if(user_scope.get(i).equals("requester")){
									allUser =true;
								}
							}
						}
						for(Iterator addKeys=addedJson.keys(); addKeys.hasNext();){
							String key = (String) addKeys.next();
							if(key.equals("user_scope")){
								continue;
							}else if(key.equals("technicians")&&allTech){
								allTech = false;
								JSONArray techArray = addedJson.optJSONArray("technicians");
								String value = encodeShareRequestHistory(techArray);
								value += "$"+bnd.getString("sdp.request.share.alltechs");
								sb.append(bnd.getString("sdp.request.history.share.add", new Object[]{resolveColumnName(bnd,key, null),value}));
								sb.append("<br>");
								continue;
							}else if(key.equals("users")&&allUser){
								allUser = false;
								JSONArray userArray = addedJson.optJSONArray("users");
								String value = encodeShareRequestHistory(userArray);
								value += "$"+bnd.getString("sdp.request.share.allrequester");
								sb.append(bnd.getString("sdp.request.history.share.add", new Object[]{resolveColumnName(bnd,key, null),value}));
								sb.append("<br>");
								continue;
							}
							String value = encodeShareRequestHistory(addedJson.optJSONArray(key));
							sb.append(bnd.getString("sdp.request.history.share.add", new Object[]{resolveColumnName(bnd,key, null),value.substring(0, value.length()-2)}));
							sb.append("<br>");
						}
						if(allTech){
							String value = "\"$"+bnd.getString("sdp.request.share.alltechs")+"\"";
							sb.append(bnd.getString("sdp.request.history.share.add", new Object[]{resolveColumnName(bnd,"technicians", null),value}));
							sb.append("<br>");
						}
						if(allUser){
							String value = "\"$"+bnd.getString("sdp.request.share.allrequester")+"\"";
							sb.append(bnd.getString("sdp.request.history.share.add", new Object[]{resolveColumnName(bnd,"users", null),value}));
							sb.append("<br>");
						}
					}
					if(shareHistoryJson.optJSONObject("Removed") != null){
						JSONObject removedJson = shareHistoryJson.getJSONObject("Removed");
						boolean allTech = false;
						boolean allUser = false;
						if(removedJson.has("user_scope")){
							JSONArray user_scope = removedJson.optJSONArray("user_scope");
							for(int i=0; i < user_scope.length(); i++){
								if(user_scope.get(i).equals("technician")){
									allTech =true;
								}else if(user_scope.get(i).equals("requester")){
									allUser =true;
								}
							}
						}
						for(Iterator removeKeys=removedJson.keys(); removeKeys.hasNext();){
							String key = (String) removeKeys.next();
							if(key.equals("user_scope")){
								continue;
							}else if(key.equals("technicians")&&allTech){
								allTech = false;
								JSONArray techArray = removedJson.optJSONArray("technicians");
								String value = encodeShareRequestHistory(techArray);
								value += "$"+bnd.getString("sdp.request.share.alltechs");
								sb.append(bnd.getString("sdp.request.history.share.remove", new Object[]{resolveColumnName(bnd,key, null),value}));
								sb.append("<br>");
								continue;
							}else if(key.equals("users")&&allUser){
								allUser = false;
								JSONArray userArray = removedJson.optJSONArray("users");
								String value = encodeShareRequestHistory(userArray);
								value += "$"+bnd.getString("sdp.request.share.allrequester");
								sb.append(bnd.getString("sdp.request.history.share.remove", new Object[]{resolveColumnName(bnd,key, null),value}));
								sb.append("<br>");
								continue;
							}
							String value = encodeShareRequestHistory(removedJson.optJSONArray(key));
							sb.append(bnd.getString("sdp.request.history.share.remove", new Object[]{resolveColumnName(bnd,key, null),value.substring(0, value.length()-2)}));
							sb.append("<br>");
						}
						if(allTech){
							String value = "\"$"+bnd.getString("sdp.request.share.alltechs")+"\"";
							sb.append(bnd.getString("sdp.request.history.share.remove", new Object[]{resolveColumnName(bnd,"technicians", null),value}));
							sb.append("<br>");
						}
						if(allUser){
							String value = "\"$"+bnd.getString("sdp.request.share.allrequester")+"\"";
							sb.append(bnd.getString("sdp.request.history.share.remove", new Object[]{resolveColumnName(bnd,"users", null),value}));
							sb.append("<br>");
						}
					}
					if(shareHistoryJson.has("technician_comments")){
						JSONObject tech_comments = shareHistoryJson.getJSONObject("technician_comments");
						String oldComment = tech_comments.getString("oldComment");
						String newComment = tech_comments.getString("newComment");
						if(StringUtil.getInstance().EqualsNULL(oldComment)){
							oldComment = bnd.getString("sdp.admin.requesterDef.none");
						}
						if(StringUtil.getInstance().EqualsNULL(newComment)){
							newComment = bnd.getString("sdp.admin.requesterDef.none");
						}
						sb.append(bnd.getString("sdp.requests.history.modified", new Object[]{resolveColumnName(bnd,"technician_comments", null),xssEncoder.encodeHTML(oldComment),xssEncoder.encodeHTML(newComment)}));
						sb.append("<br>");
					}
					if(shareHistoryJson.has("user_comments")){
						JSONObject user_comments = shareHistoryJson.getJSONObject("user_comments");
						String oldComment = user_comments.getString("oldComment");
						String newComment = user_comments.getString("newComment");
						if(StringUtil.getInstance().EqualsNULL(oldComment)){
							oldComment = bnd.getString("sdp.admin.requesterDef.none");
						}
						if(StringUtil.getInstance().EqualsNULL(newComment)){
							newComment = bnd.getString("sdp.admin.requesterDef.none");
						}
						sb.append(bnd.getString("sdp.requests.history.modified", new Object[]{resolveColumnName(bnd,"user_comments", null),xssEncoder.encodeHTML(oldComment),xssEncoder.encodeHTML(newComment)}));
						sb.append("<br>");
					}
					operationStr = sb.toString();
				}
				else if("SOLUTIONASSOCIATION".equals(operation) || "SOLUTIONDISSOCIATION".equals(operation) || "UPDATE_SOLUTIONASSOCIATION".equals(operation)){
					if( !sdUserType.equals("Technician") ){
						displayHistory =  false;
						return false;
					}
					JSONObject solutionAssocJson = new JSONObject( ( String )row.get("DESCRIPTION"));
					Long solutionID = new Long(((Integer) solutionAssocJson.get("solutionID")).intValue());
					String solutionAssocMsg = (String)solutionAssocJson.get("message");
					StringBuffer sb = new StringBuffer();
					String solutionUrl = "#"+solutionID;
					try{
						SolutionUtil.getInstance().getSolutionDetails(solutionID);
						solutionUrl = "<a style=\"cursor:pointer;\" class=\"alinkclr\" onclick=\"showURLInDialog('/workorder/SolutionPopup.jsp?sln_id="+solutionID+"&showbtmfooter=false','modal=yes,closeButton=no,width=860,position=absmiddle');\">#"+solutionID+"</a>";
					}catch(Exception e){
						logger.log(Level.INFO,"Exception while associating solution to request. Message ---> "+e.getMessage());
						e.printStackTrace();
					}
					if("SOLUTIONTRIED_AND_COMMENTSADDED".equals(solutionAssocMsg)){
						dispOpn = bnd.getString("sdp.request.history.solutionassociated");
						sb.append(bnd.getString("sdp.requests.history.association.solutiontried",new Object[]{solutionUrl}));
						sb.append("<br>");
						sb.append(bnd.getString("sdp.requests.history.association.commentsadded"));
					}
					else if(  "SOLUTIONTRIED".equals(solutionAssocMsg) ){
						dispOpn = bnd.getString("sdp.request.history.solutionassociated");
						sb.append(bnd.getString("sdp.requests.history.association.solutiontried",new Object[]{solutionUrl}));
					}
					else if(  "SOLUTIONAPPLIED".equals(solutionAssocMsg) ){
						dispOpn = bnd.getString("sdp.request.history.solutionassociated");
						sb.append(bnd.getString("sdp.requests.history.association.solutionapplied",new Object[]{solutionUrl}));
					}
					else if(  "REMOVEAPPLIEDSOLUTION".equals(solutionAssocMsg) ){
						dispOpn = bnd.getString("sdp.request.history.solutiondissociated");
						sb.append(bnd.getString("sdp.requests.history.dissociation.solutionapplied",new Object[]{solutionUrl}));
					}
					else if (  "REMOVETRIEDSOLUTION".equals(solutionAssocMsg) )  {
						dispOpn = bnd.getString("sdp.request.history.solutiondissociated");
						sb.append(bnd.getString("sdp.requests.history.dissociation.solutiontried",new Object[]{solutionUrl}));
					}
					else if(  "UPDATECOMMENTS".equals(solutionAssocMsg) ){
						dispOpn = bnd.getString("sdp.request.history.updatecomments");
						sb.append(bnd.getString("sdp.requests.history.association.commentsupdated",new Object[]{solutionUrl}));
					}
					operationStr = sb.toString();
				}else if("NOTIF_FROM_CHAT".equals(operation) ) {
					bgColName = "#F9F7D5";
					dispOpn = bnd.getString("sdp.dc.dcmenu.tools.chat");
					StringBuffer sb = new StringBuffer();
					sb.append(bnd.getString("sdp.requests.history.operation")+" : " + operation +" , ");
					sb.append(bnd.getString("sdp.requests.history.request.reply",new Object[]{xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request))}));
					operationStr = sb.toString();
					operationDesc =  (String) row.get("DESCRIPTION");
				}				
			}
			else
			{
				StringBuffer sb = new StringBuffer();
				if( ! ( operation.equals("LINKREQUEST") || operation.equals("DELINKREQUEST") ) )
				{
					sb.append(bnd.getString("sdp.requests.history.operation"));
					sb.append(" : ");
					sb.append(operation);
					sb.append(" , ");
					sb.append(bnd.getString("sdp.requests.history.performedby"));
					sb.append(" : ");
					sb.append(xssEncoder.encodeHTML(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(), request)));
				}
				if(operation.equals("CLOSE") || operation.equals("REOPEN")|| operation.equals("COMPLETED") || operation.equals("RESOLVED") || operation.equals("LINKREQUEST") || operation.equals("DELINKREQUEST"))
				{
					String comment = (String) row.get("DESCRIPTION");
					if(comment!=null && !(comment.equals("")))
					{
						try{
							comment = bnd.getString(comment);
						}
						catch(MissingResourceException e)
						{
							logger.log(Level.FINE,"cannot find resource key in closure comment");
						}
						sb.append(", ");
						sb.append(bnd.getString("sdp.project.projectattribute.comment")).append(" : ");
						sb.append(xssEncoder.encodeHTML(comment));
					}
				}
				operationStr = sb.toString();
				if( operation.equals("CREATE") || operation.equals("DELETE") || operation.equals("COPY") || operation.equals("ATT_DELETE") )
				{
					Long historyId = (Long)row.get("HISTORYID");
					Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"),historyId, 0);
					Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff", c);
					String currentValue = null;
					while(diffIterator.hasNext())
					{
						Row diffRow = (Row) diffIterator.next();
						String columnName = (String)diffRow.get("COLUMNNAME");   
						if(columnName.equals("NOTE"))
						{
							if(operation.equals("CREATE"))
							{
								dispOpn = bnd.getString("sdp.requests.history.notecreated");
							}
							currentValue = getInstance().resolveColumnValue(bnd,columnName, (String)diffRow.get("CURRENT_VALUE"),request);
							sb.append("<BR>"+columnName+"  "+currentValue);
							if( !sdUserType.equals("Technician") )
							{
								displayHistory = false;
								continue;
							}
						}
						else if("RESPONDEDTIME".equalsIgnoreCase(columnName)){
							String respondedDateStr = getInstance().resolveColumnValue(bnd,columnName, (String)diffRow.get("CURRENT_VALUE"),request);
							sb.append("<BR> ").append(bnd.getString("sdp.request.history.respondeddate",new Object[]{respondedDateStr}));
						}
						
						if("ATTACHMENT".equals(columnName))
						{
							if(operation.equals("CREATE"))
							{
								dispOpn = bnd.getString("sdp.requests.history.attachmentcreated");
							}
							else if(operation.equals("ATT_DELETE"))
							{
								dispOpn = bnd.getString("sdp.requests.history.attachmentdeleted");
							}
							currentValue = getInstance().resolveColumnValue(bnd,columnName, (String)diffRow.get("CURRENT_VALUE"),request);
							sb.append("<BR>"+columnName+"  "+currentValue);
						}
						if("WORESOLUTIONATTACHMENT".equals(columnName))
						{
							if(operation.equals("CREATE"))
							{
								dispOpn = bnd.getString("sdp.requests.history.woresolutionattachmentcreated");
							}
							else if(operation.equals("ATT_DELETE"))
							{
								dispOpn = bnd.getString("sdp.requests.history.woresolutionattachmentdeleted");
							}
							currentValue = getInstance().resolveColumnValue(bnd,columnName, (String)diffRow.get("CURRENT_VALUE"),request);
							sb.append("<BR>"+columnName+"  "+currentValue);
						}
						if(columnName.equals("TECHAUTOASSIGN")){
							sb.append("<br>");
							sb.append(bnd.getString("sdp.requests.taa.assignedthrutaa"));				
						}
						if("IPADDRESS".equals(columnName)){
							String ipAddress = (String) diffRow.get("CURRENT_VALUE");
							sb.append("<br>").append(bnd.getString("sdp.request.history.ipaddress")).append(": ").append(ipAddress);
						}
					}
				}
				operationStr = sb.toString();
			}
			request.setAttribute("displayHistory",displayHistory) ;
			request.setAttribute("bgColName",bgColName);
			request.setAttribute("dispOpn",dispOpn);
			request.setAttribute("owner",xssEncoder.encodeHTML(owner));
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
