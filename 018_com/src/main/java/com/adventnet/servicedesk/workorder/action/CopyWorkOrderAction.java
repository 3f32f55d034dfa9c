/*
 * Duplicates an existing request (work order) as many times as the form asks. Access is checked at
 * two levels: first the ModifyRequests permission, then access to the specific record. For each
 * copy, a new data object is assembled from the source's WorkOrder, WorkOrderStates, description,
 * CI, queue and field rows, with fresh creation and SLA due times. Each copy is persisted, then
 * gets its description attachment, the source's attachments and a COPY history entry. The outcome
 * goes to the "operationRes" request attribute, and an exception inside the copy loop is reported
 * as Failed rather than thrown.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.CopyWorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The only field is the logger, so no request data is kept between calls to execute.
 */
public class CopyWorkOrderAction extends Action
{
	private Logger logger = Logger.getLogger(CopyWorkOrderAction.class.getName());
    /**
     * This method is responsible for copying the Work Order
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
    {
        // Users without the ModifyRequests permission get the AuthError forward before the form is
        // even read.
        if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyRequests")){ 
        
	        CopyWorkOrderForm f = (CopyWorkOrderForm)form;
	        String workOrderID = f.getWorkOrderID();
	   
	      
	        // Without the submitCopy parameter no copy is made and the action goes straight to the
	        // success forward.
	        if(request.getParameter("submitCopy")!=null)
	        {
	        	String noOfCopies = f.getNoOfCopies();					 //No I18N	        
	        	// Parsed outside the try block, so a non-numeric or missing count throws out of
	        	// execute instead of setting Failed; a count of zero or less runs the loop no
	        	// times yet still reports Success.
	        	Integer noc = new Integer(noOfCopies);	       
	        	
	        	Long slaID = null;
	        	Long reqID=null;
	    		Long mainTechID=null;        	
	        	boolean isServiceTemplate = false;
	        	try
	        	{
	        		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(workOrderID));
	        		// If either table is absent nothing is copied and operationRes is left unset,
	        		// though the success forward is still returned.
	        		if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))						//No I18N
	        		{
	        			// Record-level check on top of the permission check, using the already
	        			// loaded personality so it is not fetched twice.
	        			if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(workOrderID), woDO))
	        			{
	        				return mapping.findForward("AuthError");
	        			}
	        			reqID = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");					//No I18N
	        			Long siteId = null;
	        			if(woDO.getFirstValue("WorkOrder","SITEID") != null)				//No I18N
	        			{
	        				siteId =  (Long) woDO.getFirstValue("WorkOrder","SITEID"); //No I18N
	        			}
	        			
	        			slaID = (Long)woDO.getFirstValue("WorkOrder","SLAID");							//No I18N
	        			// The value is unboxed, so a null IS_CATALOG_TEMPLATE throws here and ends
	        			// up in the Failed branch.
	        			isServiceTemplate = (Boolean)woDO.getFirstValue("WorkOrder","IS_CATALOG_TEMPLATE");												//No I18N
	        			mainTechID = (Long) woDO.getFirstValue("WorkOrderStates",					  	//No I18N
											                		"OWNERID");										//No I18N
	        			// Each iteration builds and persists one independent copy with its own
	        			// creation time, e.g. three copies get three successive timestamps.
	        			for(int i=0;i<noc.intValue();i++)
	        			{
	        				long createdTime = System.currentTimeMillis();												//No I18N
	        				long dueByTime = 0;	        	    												//No I18N
	        	    		long frDueByTime = 0;      			            				
	        				// Due times are computed from the copy's creation time with the
	        				// source's SLA, site and ID; without an SLA both stay 0.
	        				if(slaID != null)
	        				{	        					
	        					dueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(slaID,new Long(createdTime),siteId,new Long(workOrderID),"SLA",null, isServiceTemplate);	//No I18N
	            				frDueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(slaID,new Long(createdTime),siteId,new Long(workOrderID),"FR_SLA",null, isServiceTemplate);	//No I18N
	        				}
	        				
	        				DataObject woDONew = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();	        				
							Row woRow = new Row("WorkOrder");															//No I18N
							woRow.set("REQUESTERID",reqID);																//No I18N 
							woRow.set("CREATEDTIME",new Long(createdTime));												//No I18N
							woRow.set("DUEBYTIME",new Long(dueByTime));													//No I18N
							woRow.set("FR_DUETIME",new Long(frDueByTime));
							Long statusId = (Long)woDO.getFirstValue("WorkOrderStates",					//No I18N
									"STATUSID");																		//No I18N
							// A Closed source makes the copy resolved and completed at its
							// creation time with zero time spent; a Resolved source sets only the
							// resolved time.
							if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))	//No I18N
							{
								woRow.set("RESOLVEDTIME",new Long(createdTime));									//No I18N
								woRow.set("COMPLETEDTIME",new Long(createdTime));									//No I18N
								woRow.set("TIMESPENTONREQ",new Long(0));											//No I18N
							}
							if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")))		//No I18N
							{
								woRow.set("RESOLVEDTIME",new Long(createdTime));									//No I18N								
							}
			    		
							woRow.set("TITLE",woDO.getFirstValue("WorkOrder","TITLE"));									//No I18N
							woRow.set("DESCRIPTION",woDO.getFirstValue("WorkOrder","DESCRIPTION"));						//No I18N
							woRow.set("MODEID",woDO.getFirstValue("WorkOrder","MODEID"));										//No I18N
							woRow.set("SLAID",slaID);																	//No I18N
							woRow.set("CIID",woDO.getFirstValue("WorkOrder","CIID"));									//No I18N							
							if(woDO.containsTable("WorkOrderToCI")){
								// Every child row takes the WORKORDERID value held by the new
								// WorkOrder row, so all rows in woDONew refer to the same new
								// request.
								for (Iterator itr = woDO.getRows("WorkOrderToCI"); itr.hasNext();) {
									Row orgRow = (Row)itr.next();
									Row newRow = new Row("WorkOrderToCI");
									newRow.set("WORKORDERID", woRow.get("WORKORDERID"));
									newRow.set("CIID", orgRow.get("CIID"));									
									newRow.set("CINAME", orgRow.get("CINAME"));
									woDONew.addRow(newRow);
								}
							}
							woRow.set("DEPTID",woDO.getFirstValue("WorkOrder","DEPTID"));								//No I18N
							woRow.set("SITEID",woDO.getFirstValue("WorkOrder","SITEID"));								//No I18N							
							woRow.set("ISPARENT",woDO.getFirstValue("WorkOrder","ISPARENT"));							//No I18N
							woRow.set("TEMPLATEID",woDO.getFirstValue("WorkOrder","TEMPLATEID"));						//No I18N
							woRow.set("SERVICEID",woDO.getFirstValue("WorkOrder","SERVICEID"));						//No I18N
							Long createdById = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);							//No I18N
							// The creator is the logged-in user, falling back to the system user
							// when none is found.
							if(createdById != null)
							{
								woRow.set("CREATEDBYID", createdById);	//No I18N
							}
							else
							{
								woRow.set("CREATEDBYID",HdServiceDeskUtil.getInstance().getSystemUser());	//No I18N
							}
							woDONew.addRow(woRow);
													
							// The source's own WorkOrderStates row is altered and added, so
							// columns not reset here, such as STATUSID, carry over; the same row
							// object is reused and overwritten on every iteration.
							Row wosRow = woDO.getFirstRow("WorkOrderStates");											//No I18N
							wosRow.set("WORKORDERID",woRow.get("WORKORDERID"));											//No I18N
							wosRow.set("ISOVERDUE",new Boolean(false));													//No I18N
							wosRow.set("ISESCALATED",new Boolean(false));												//No I18N
							wosRow.set("ISREAD",new Boolean(false));													//No I18N
							wosRow.set("NOTIFICATIONSTATUS","NO_REPLY");												//No I18N No L10N
							wosRow.set("UNREPLIEDCOUNT",null);															//No I18N							
							wosRow.set("SHOWNOTESTOTECH",new Boolean(false));											//No I18N
							wosRow.set("APPR_STATUSID",null);															//No I18N
		            		wosRow.set("OWNERID",mainTechID); 											//No I18N

							wosRow.set("IS_FR_OVERDUE",Boolean.FALSE);														//No I18N
		            		wosRow.set("HASLINKEDREQUEST",Boolean.FALSE);														//No I18N		            		
		            		wosRow.set("LINKEDWORKORDERID",null);							//No I18N
		            				
		            		wosRow.set("LAST_TECH_UPDATE",new Long(0));		//No I18N
		            		
		            		
							woDONew.addRow(wosRow);
							
							// Like the states row, the source's description row is reused with
							// only its WORKORDERID replaced.
							Row descRow = woDO.getFirstRow("WorkOrderToDescription");									//No I18N
							descRow.set("WORKORDERID",woRow.get("WORKORDERID"));										//No I18N
							woDONew.addRow(descRow);
							
							// The new request is made the head of its own thread by pointing
							// THD_WOID at itself.
							Row woThdRow = new Row("WorkOrder_Threaded");				//No I18N
							woThdRow.set("THD_WOID",woRow.get("WORKORDERID"));			//No I18N
							woThdRow.set("WORKORDERID",woRow.get("WORKORDERID"));		//No I18N
							woDONew.addRow(woThdRow);
							
							// When the copied status stops the SLA clock, an on-hold period is
							// opened for the copy starting now.
							if(HdServiceDeskUtil.getInstance().getStatusStopClock((Long) wosRow.get("STATUSID"))){
		    		        Row reqHoldRow = new Row("RequestOnHold");
		    		      
		    		        reqHoldRow.set("WORKORDERID", woRow.get("WORKORDERID"));
		    		        reqHoldRow.set("STARTTIME", new Long(System.currentTimeMillis()));
		    		        woDONew.addRow(reqHoldRow);
		    		}
							
	        				// The queue assignment is copied with escalation cleared and a fresh
	        				// creation time.
	        				if(woDO.containsTable("WorkOrder_Queue")) {
				        		Long copiedQVal = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
				        		Row woQRow = new Row("WorkOrder_Queue");
				        		woQRow.set("WORKORDERID", woRow.get("WORKORDERID"));
				        		woQRow.set("QUEUEID", copiedQVal);
				        		woQRow.set("ISESCALATED", new Boolean(false));
				        		woQRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
				        		woDONew.addRow(woQRow);
				        	}
							
			        		
			        		if(woDO.containsTable("WorkOrder_Fields")) {
			        			Row wofRow = woDO.getFirstRow("WorkOrder_Fields");
			        			wofRow.set("WORKORDERID",woRow.get("WORKORDERID"));			        			
			        			woDONew.addRow(wofRow);
			        		}
			        		
							boolean isTechAssignedByTAA = false;
							// Run before the add so any technician it assigns is saved with the
							// copy; the returned flag decides whether a TECHAUTOASSIGN history
							// diff is written below.
							isTechAssignedByTAA = WorkOrderUtil.getInstance().applyTechAutoAssign(woDONew,"ADD");//No I18N
		    			
			        		// The same two description columns are passed to both the add and the
			        		// later update.
			        		ArrayList escapeList = new ArrayList();
			        		escapeList.add("WorkOrder.DESCRIPTION");						   					//No I18N
			    			escapeList.add("WorkOrderToDescription.FULLDESCRIPTION"); 							//No I18N
			        		// The object returned by add replaces woDONew, and the new WORKORDERID
			        		// is read from it.
			        		woDONew = ResourcesUtil.getInstance().add(woDONew, escapeList);					
		        			
		        			WorkOrderUtil.getInstance().updateCMDB("CopyRequest",woDONew);
		    				Long woIDNew = (Long)woDONew.getFirstValue("WorkOrder","WORKORDERID");
		    				
		    				Iterator tmpItr = woDONew.getRows("WorkOrderToDescription");
		    				// A description row always exists at this point because one was added
		    				// to woDONew above.
		    				Row tmpRow = (Row) tmpItr.next();
		    				Long attachID = (Long)tmpRow.get("ATTACHMENTID");
		    				int descsize = (int) ServiceDeskUtil.getInstance().getDescriptionSize();           //No I18N         
		    				// When the description is kept as an attachment, its text is trimmed
		    				// to the configured size into FULLDESCRIPTION and the full content is
		    				// then moved to the new request, even when it is empty.
		    				if(attachID != null){
		    	    			String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
		    	    			if(content.length()>0){
		    	                    tmpRow.set("FULLDESCRIPTION",StringUtil.getInstance().getUnHTMLTrimmedString(content,descsize));      //No I18N
		    	                    woDONew.updateRow(tmpRow);
		    	    			}
			                    WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(content, woDONew);
		    				   }
			                   // Persists the description changes made above to the new request.
			                   ResourcesUtil.getInstance().update(woDONew, escapeList);
			                   
							// Maps each source attachment ID to a list whose first two entries are
							// name and size.
							Hashtable attDetails=AttachmentUtil.getInstance().getAttachments("Request",new Long(workOrderID));            
							logger.log(Level.FINE,"attDetails >> {0}", attDetails);
							Enumeration enum1= attDetails.keys();
							String attachments="";
							String attSize="";
							ArrayList list=null;
		                    ArrayList attachList= new ArrayList();
		                    
							// Names and sizes are joined with a leading comma, e.g. a.txt of 10
							// and b.png of 20 give ",a.txt,b.png" and ",10,20".
							for(int j=0;j<attDetails.size();j++) {
								Long attID=(Long)enum1.nextElement(); 
		                        list=(ArrayList)attDetails.get(attID);
		                        attachList.add(list);
		                        String attachName=(String)list.get(0);
		                        attachments=attachments+","+attachName;
								logger.log(Level.FINE," attachments >> {0} attachName {1}",new Object[]{attachments,attachName});
		                        Long attachSize=(Long)list.get(1);
		                        attSize=attSize+","+attachSize.toString();
							}	                    

		                    Long userID= HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
		                    // The copies' attachment records are created from the joined strings;
		                    // the files themselves are copied only when any exist, and a copy
		                    // failure is logged at FINE and ignored.
		                    AttachmentUtil.getInstance().addAttachments(attachments,attSize,"Request",userID,woIDNew,new Long(createdTime).longValue());
		                    if (attachList.size() > 0) {
		                        try{
		                            AttachmentUtil.getInstance().copyAttachments(attachList, createdTime,"Request",woIDNew);
								}catch(Exception e){
		                            logger.log(Level.FINE,"Exception while copying files"+e);
		                        }
							}
		                    
			        		// One history entry per copy, recorded as a COPY by the logged-in
			        		// user, which may be null here unlike CREATEDBYID.
			        		Row historyRow = new Row("WorkOrderHistory");												//No I18N
			        		historyRow.set("WORKORDERID",woRow.get("WORKORDERID"));										//No I18N
			        		historyRow.set("OPERATIONOWNERID",userID);													//No I18N							
			        		historyRow.set("OPERATION","COPY");															//No I18N
			        		historyRow.set("OPERATIONTIME",new Long(createdTime));										//No I18N
			        		DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			        		historyDO.addRow(historyRow);	
			        		
			        		// The diff row is given the history row's HISTORYID so the
			        		// TECHAUTOASSIGN change is tied to this COPY entry.
			        		if(isTechAssignedByTAA) {
			        			Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
			        			
			        			woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");  //No I18N
			        			woHistoryDiffRow.set("CURRENT_VALUE", "YES");  //No I18N
			        			historyDO.addRow(woHistoryDiffRow);
			        			historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));  //No I18N
			        			historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));  //No I18N
			        		}
			        		
			        		ResourcesUtil.getInstance().add(historyDO);
			    		}
	        			// Success is set only after every copy has been processed.
	        			request.setAttribute("operationName","CopyWO");									//No I18N
	        			request.setAttribute("operationRes","Success");									//No I18N
	        		
	        		
	        		}
	        	}
	        	catch(Exception e)
	        	{
	        		// Any exception stops the remaining copies and the result is reported as
	        		// Failed, while the success forward is still returned.
	        		request.setAttribute("operationRes","Failed");								//No I18N						
	        		e.printStackTrace();
					logger.log(Level.INFO," Exception while trying to copy WorkOrder"+workOrderID);
	        	}
	        	
	        	  
	        }
	     
	        return mapping.findForward("success"); 
        }
        else{
        	return mapping.findForward("AuthError");
        }
    }
    
    
}
