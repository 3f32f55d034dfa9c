package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil
{
	private static DBUtilities dbUtils = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	/**
	 * Maps a WorkOrder column name to a display label. Fixed columns use the bundle key listed
	 * below. Any other name is treated as a user-defined field and resolved through an alias map.
	 * A null name gives null.
	 */
	public String resolveColumnName(SDResourceBundle bundle ,String columnName,Long serviceTemplateId) throws Exception{
        if(columnName == null){
            return null;
        }
         String resultStr = "";
         if(columnName.equals("OWNERID")){
             resultStr = bundle.getString("sdp.common.technician");
         }else if(columnName.equals("CATEGORYID")){
             resultStr = bundle.getString("sdp.requests.common.category");
         }else if(columnName.equals("SUBCATEGORYID")){
             resultStr = bundle.getString("sdp.common.subcategory");
         }else if(columnName.equals("ITEMID")){
             resultStr = bundle.getString("sdp.common.item");
         }else if(columnName.equals("LEVELID")){
             resultStr = bundle.getString("sdp.requests.common.level");
         }else if(columnName.equals("STATUSID")){
             resultStr = bundle.getString("sdp.requests.common.status");
         }else if(columnName.equals("PRIORITYID")){
             resultStr = bundle.getString("sdp.requests.common.priority");
         }else if(columnName.equals("URGENCYID")){
             resultStr = bundle.getString("sdp.itil.common.urgency");
         }else if(columnName.equals("REQUESTTYPEID")){
             resultStr = bundle.getString("sdp.requests.common.requesttype");
         }else if(columnName.equals("CLOSURECODEID")){
             resultStr = bundle.getString("sdp.request.closurecode");
         }else if(columnName.equals("CLOSURECOMMENTS")){
             resultStr = bundle.getString("sdp.request.closurecomments");
         }else if(columnName.equals("IMPACTID")){
             resultStr =bundle.getString("sdp.problem.impact");
         }else if(columnName.equals("IMPACTDETAILS")){
             resultStr = bundle.getString("sdp.problem.impactdetails");
         }else if(columnName.equals("QUEUEID")){
             resultStr = bundle.getString("sdp.requests.common.queue");
         }else if(columnName.equals("CIID")){
             resultStr = bundle.getString("sdp.admin.sla.addsla.criteria.ciname");
         }else if(columnName.equals("MODEID")){
             resultStr = bundle.getString("sdp.requests.common.mode");
         }else if(columnName.equals("SITEID")){
             resultStr = bundle.getString("sdp.requests.common.site");
         }else if(columnName.equals("DUEBYTIME")){
            resultStr = bundle.getString("sdp.requests.newrequest.duebydate");
         }else if(columnName.equals("LAST_TECH_UPDATE")){
            resultStr = bundle.getString("sdp.requests.common.lastUpdateTime");
         }
         else if(columnName.equals("FR_DUETIME")){
            resultStr = bundle.getString("sdp.request.details.responsetime");
         }
         else if(columnName.equals("OPERATIONOWNERID")){
            resultStr = bundle.getString("sdp.requests.history.performedby");
        }
        else if(columnName.equals("OPERATIONTIME")){
           resultStr = bundle.getString("sdp.requests.history.performedat");
        }
        else if(columnName.equals("DESCRIPTION")){
           resultStr = bundle.getString("sdp.common.desc");
        }
        else if(columnName.equals("TITLE")){
           resultStr = bundle.getString("sdp.requests.common.title");
        }
        else if(columnName.equals("ASSIGNEDTIME")){
           resultStr = bundle.getString("sdp.requests.history.assigntechtime");
        }
        else if(columnName.equals("WORKORDERID")){
           resultStr = bundle.getString("sdp.requests.common.requestid");
        }
        else if(columnName.equals("STARTTIME")){
           resultStr = bundle.getString("sdp.requests.history.stoptime");
        }
        else if(columnName.equals("TEMPLATEID")){
           resultStr = bundle.getString("sdp.admin.requesttemplate1");
        }
        else if(columnName.equals("COMPLETEDTIME")){
           resultStr = bundle.getString("sdp.change.completedtime");
        }
        else if(columnName.equals("RESOLVEDTIME")){
           resultStr = bundle.getString("sdp.requests.viewrequest.resolvedtime");
        }
        else if(columnName.equals("TIMESPENTONREQ")){
           resultStr = bundle.getString("sdp.requests.viewrequest.timespent");
        }
        else if(columnName.equals("SLAID")){
           resultStr = bundle.getString("sdp.admin.sla.title");
        }
        else if(columnName.equals("IS_FR_OVERDUE")){
           resultStr = bundle.getString("sdp.reportcols.mod1.froverduestatus");
        }
        else if(columnName.equals("SERVICEID")){
           resultStr = bundle.getString("sdp.request.serviceaffected");
        }
        else if(serviceTemplateId != null){
        	HashMap sudfmap = getServiceUDFAliasesMap(serviceTemplateId);
        	if(sudfmap != null){
        		// If there is no map or no alias, the raw column name is returned. So the result
        		// is never empty for an unknown column.
        		String saliasName = (String)sudfmap.get(columnName);
        		if(saliasName != null){
        			resultStr = saliasName;
        		}
        		else{
        			 resultStr = columnName;
        		}
        	}
        	else{
        		resultStr = columnName;
        	}
        }
         else
         {
        	// Used only when no service template id is given.
        	HashMap udfmap = getUDFAliasesMap(false);
            if(udfmap != null){
                String aliasName = (String)udfmap.get(columnName);
                if(aliasName != null){
                    resultStr = aliasName;
                }
                else{
                     resultStr = columnName;
                }
            }
            else{
                 resultStr = columnName;
            }
         }
         return resultStr;
    }
    
	// Looks up the original request of a threaded child request, from the given DataObject when it holds the table, else from the database.
	private Long checkThreadedChildReq(Long woID,DataObject woDO) throws Exception{
    	Long orgThdID = null;
    	Criteria c = new Criteria(Column.getColumn("WorkOrder_Threaded","THD_WOID"),woID,0);
    	if(woDO != null && woDO.containsTable("WorkOrder_Threaded")){
    		Row row = woDO.getRow("WorkOrder_Threaded", c);
    		orgThdID =  (Long)row.get("WORKORDERID");
    	}else{
    		orgThdID = (Long) dbUtils.getResultObject("WorkOrder_Threaded",c,"WORKORDERID");
    	}
    	return orgThdID;
    }
    
	public void notifyOnRequest(Long woID,Long userId,String notify) {
		notifyOnRequest(woID, userId, notify, null);
	}
	
    public void notifyOnRequest(Long woID,Long userId,String notify, DataObject woDO) 
    {
    	logger.log(Level.FINE,"Inside notifyOnRequest(long,long,string) WorkOrderID : "+woID+" UserID "+userId+"Notify"+notify );
		ArrayList alist = new ArrayList();
		alist.add(woID);
		notifyOnRequest(alist,userId,notify, woDO);
    }
    

	public void notifyOnRequest(ArrayList woID, Long userID, String notify) {
		notifyOnRequest(woID, userID, notify, null);
	}

    public void notifyOnRequest(ArrayList woID,Long userID,String notify, DataObject woDO) {
		notifyOnRequest(woID, userID, notify, woDO, null);
	}

	/**
	 * All overloads end here. Each caller's request ids, the single user id and the notification
	 * type are passed to the workflow through the object store.
	 */
	public void notifyOnRequest(ArrayList woID,Long userID,String notify, DataObject woDO, DataObject conversationDO)
    {
    	logger.log(Level.FINE,"in notifyOnRequest for woid "+woID+ " notType: "+notify);
		// The user id is wrapped in a one-element Vector. The SEVERE log below reads element 0 of
		// it.
		ArrayList woID_final = woID;
		Vector userID_Vector    = new Vector();
		userID_Vector.addElement(userID);
		String notify_final = notify;
		System.out.println("woID_final "+woID_final+" userID "+userID_Vector+" notify_final "+notify_final);
        try 
		{
		    WorkFlowMessage wfm = new WorkFlowMessage();
		    ObjectStore os = wfm.getObjectStore();
		    if(os == null)
			{
		    	os = new ObjectStore();
		    	wfm.setObjectStore(os);
			}			
		    // These store keys are what the RequestNotificationTemplate workflow reads. Renaming
		    // them breaks delivery.
		    os.addObject("WOIDFINAL",woID_final);
		    os.addObject("USERIDFINAL", userID_Vector);
		    os.addObject("NOTIFYFINAL", notify_final);
		    // The optional DataObjects are stored only when present, so the workflow must handle
		    // the WO_DATA and CONV_DATA keys being absent.
		    if(woDO != null) {
		    	os.addObject("WO_DATA",woDO);
		    }
		    if(conversationDO != null) {
		    	os.addObject("CONV_DATA",conversationDO);
		    }
		    WorkEngine we = ResourcesUtil.getInstance().getWorkEngine("Helpdesk");
			we.initWorkFlowMessage("RequestNotificationTemplate", wfm);
			// Runs without a transaction of its own.
			we.executeWorkFlowWithoutTransaction(wfm);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception occured while sending notification ["+notify_final+"] to user ["+userID_Vector.elementAt(0)+"] for WorkOrder ["+woID_final+"]",e);
			e.printStackTrace();
		}
    }
    
    public DataObject getRequestNotificationDO(Long woID,Long userID,String notify) throws Exception{
    	
    	// Loads the notification DataObject for the request. Only the woID argument affects the
    	// query.
    	SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Request",woID);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		
		if(dObject.containsTable("WorkOrderToDescription")) {
			// Only the first WorkOrderToDescription row is examined.
			Iterator tmpItr = dObject.getRows("WorkOrderToDescription");
			Row tmpRow = (Row)tmpItr.next();
			Long attachID = (Long)tmpRow.get("ATTACHMENTID");
			if(attachID != null) {
				String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
				// FULLDESCRIPTION is replaced only when the attachment text is non-empty. An empty
				// attachment keeps the stored description.
				if(content.length() > 0) {
					tmpRow.set("FULLDESCRIPTION", content);
					dObject.updateRow(tmpRow);
				}
			}	
		}
		
		return dObject;
    	
    }
    
	/**
	 * Same as the five-argument synchronous variant, with no conversation DataObject.
	 */
	public void notifyOnRequestSynchronous(Long woID,Long userID,String notify, DataObject woDO) {
		notifyOnRequestSynchronous(woID, userID, notify, woDO, null);
	}
    
    
}
