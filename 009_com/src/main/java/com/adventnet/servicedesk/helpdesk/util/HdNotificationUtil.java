package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.SystemException;

/**
 * Provides the help desk's notification recipients, link URLs and option-to-column mappings.
 * Callers reach it through getInstance.
 */
public class HdNotificationUtil implements NotificationUtilInterface
{
    private static HdNotificationUtil notificationUtil=null;
	 private ResourcesUtil rUtil=null;
	 private static Logger logger = Logger.getLogger( NotificationUtil.class.getName());
	 /**
	  * Each placeholder is registered both bare and as an anchor wrapping it. The set is passed to
	  * NotificationStringParser once, when the class loads.
	  */
	 private static HashSet notificationURL=new HashSet();

	 // Link placeholders registered with the notification string parser
	 static
	 {
		notificationURL.add("$RequestLink");
		notificationURL.add("<a href='$RequestLink'>$RequestLink</a>");
		notificationURL.add("$ProblemLink");
		notificationURL.add("<a href='$ProblemLink'>$ProblemLink</a>");
		notificationURL.add("$ChangeLink");
		notificationURL.add("<a href='$ChangeLink'>$ChangeLink</a>");
		notificationURL.add("$RequestCloseLink");
		notificationURL.add("<a href='$RequestCloseLink'>Close Request</a>");
		notificationURL.add("$RequestAge");
		notificationURL.add("<a href='$RequestAge'>$RequestAge</a>");
		notificationURL.add("$RequesterMail");
		notificationURL.add("<a href='$RequesterMail'>$RequesterMail</a>");
		notificationURL.add("$SolutionLink");
		notificationURL.add("<a href='$SolutionLink'>$SolutionLink</a>");
		notificationURL.add("$TaskLink");
		notificationURL.add("<a href='$TaskLink'>$TaskLink</a>");
		notificationURL.add("$AssociatedModule");
		notificationURL.add("<a href='$AssociatedModule'>$AssociatedModule</a>");
		logger.log(Level.FINE, "NotificationUtil");
		NotificationStringParser.addNotificationURLs(notificationURL);
	 }
	
	 public HdNotificationUtil() throws Exception
	 {

		logger.log(Level.FINE, "NotificationUtil");
		rUtil=ResourcesUtil.getInstance();
		
	 }


	/**
	 * Creates the instance on first use. An implementation registered under "HDNOTIFICATION_UTIL"
	 * is used if present, and a plain HdNotificationUtil otherwise.
	 */
	public static HdNotificationUtil getInstance() throws Exception 
	{
		if(notificationUtil==null)
		{
			// ServiceDeskUtil is obtained first so the registered class lookup below runs against
			// it.
			ServiceDeskUtil.getInstance();
			notificationUtil=(HdNotificationUtil)ServiceDeskUtil.getUtilClassInstance("HDNOTIFICATION_UTIL",null);
			if(notificationUtil==null)
			{
                notificationUtil = new HdNotificationUtil();
			}
		} 
		return notificationUtil;
	}
	
  
	
	/**
	 *Gets the query that fetches the record of the given module for a notification.
	 * @param moduleName - Module name
	 * @param id -   id
	 * @return SelectQueryImpl query - returns SelectQueryImpl 
	 */
	public SelectQueryImpl getQuery4Notification(String moduleName,Object id)
	{
		SelectQueryImpl sq=null;
		// "Request_FR" uses the same work order query as "Request". A module name not handled here
		// returns null.
		if(moduleName.equals("Request") || moduleName.equals("Request_FR") )
		{
			sq=getBaseWorkOrderQuery();
			sq.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),id,0));
			try
			{
				logger.log(Level.FINE,	"test query="+RelationalAPI.getInstance().getSelectSQL(sq));	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if("Change".equals(moduleName))
		{
			sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        		sq.addSelectColumn(Column.getColumn("ChangeResolution", "*"));
        		sq.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
        		sq.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
        		sq.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
        		sq.addJoin(new Join("ChangeDetails", "ChangeResolution", new String[]
        			{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
        		sq.addJoin(new Join("ChangeDetails", "ChangeToDescription", new String[]
        			{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
        		sq.addJoin(new Join("ChangeDetails", "Change_StatusDefinition", new String[]
        			{"WFSTATUSID"}, new String[]{"WFSTATUSID"}, 1));
        		sq.addJoin(new Join("ChangeDetails", "Change_StageDefinition", new String[]
        			{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, 1));
			
			sq.addSelectColumn(Column.getColumn("Change_Fields", "*"));
			sq.addJoin(new Join("ChangeDetails", "Change_Fields", new String[]
				{"CHANGEID"}, new String[]{"CHANGEID"}, 1));

            sq.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),id,0));                 						  
        }
        else if("Leave".equals(moduleName))
		{
			sq = new SelectQueryImpl(Table.getTable("TechUnavailability"));
			String[] column11={"LEAVETYPEID"};
			String[] column12={"LEAVETYPEID"};
			Join join1 = new Join("TechUnavailability","LeaveTypeDefinition",column11,column12,1);
			sq.addJoin(join1);
			String[] column21={"LEAVEID"};
			String[] column22={"LEAVEID"};
			Join join2 = new Join("TechUnavailability","DateUnAvailability",column21,column22,1);
			sq.addJoin(join2);
			String[] column31={"TECHNICIANID"};
			String[] column32={"USER_ID"};
			Join join3 = new Join("TechUnavailability","AaaUser",column31,column32,1);
			sq.addJoin(join3);
			String[] column41={"CREATEDBY"};
			String[] column42={"USER_ID"};
			// The creator is joined through the alias AaaUser_alias so its columns stay apart from
			// the technician's AaaUser row. getColumnForOption4Call maps AppliedBy to the alias
			// and AppliedFor to AaaUser.
			Join join4 = new Join("TechUnavailability","AaaUser",column41,column42,"TechUnavailability","AaaUser_alias",1);
			sq.addJoin(join4);
			//Included to filter out the leaves for the GroupMembers
			String[] column51={"TECHNICIANID"};
			String[] column52={"TECHNICIANID"};
			// Joining Queue_Technician and QueueDefinition can return one row per leave date and
			// per group the technician belongs to.
			Join join5 = new Join("TechUnavailability","Queue_Technician",column51,column52,1);
			sq.addJoin(join5);
			
			String[] column61={"QUEUEID"};
			String[] column62={"QUEUEID"};
			Join join6 = new Join("Queue_Technician","QueueDefinition",column61,column62,1);
			sq.addJoin(join6);
			sq.addSelectColumn(Column.getColumn("TechUnavailability","*"));
			sq.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
			sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
			sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser_alias", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("DateUnAvailability", "LEAVEDATE"), true));
		  	
			sq.setCriteria(new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), 
										 id, 0));    
			
			
		}
		return sq;
			
	}
	
	/**
	 *Gets the users(ID) to be notified.
	 * @param escalateToID - escalation target id
	 * @param woID - work order id
	 * @param type - notification type
	 * @param subModule - sub module
	 * @return Hashtable hash - returns users Hashtable
	 */
	 
	public Hashtable getUsersToNofity1(Long escalateToID,Object woID,String type, String subModule) throws ServiceDeskException
	{
	
		logger.log(Level.FINE," inside getUsersToNofity1 ");
		Hashtable hash=new Hashtable();
		try
		{
			String escalationType = "SLA";
			if(subModule != null && subModule.equals("Request_FR"))
			{
				escalationType = "FR_SLA";
			}
			Vector users=new Vector();
			
			ServiceDeskUtil.getInstance();
			if(ServiceDeskUtil.isMSPLicense())
			{
				Vector usersStr = HdServiceDeskUtil.getInstance().getNotifyUsers(escalateToID);
				Iterator itr = usersStr.iterator();
				while(itr.hasNext())
				{
					users.add(Long.parseLong(itr.next().toString()));
				}
				// In the MSP case, -1 in the escalation list stands for the account managers of
				// the work order's account. They are appended and the -1 is removed, so it is
				// never looked up as a user. Only the first -1 is removed. This branch needs woID
				// to be a Long.
				if(users.contains(new Long(-1)))
				{
					Long accManagersAccId = MSPFactory.getMSPDeskUtil().getWOAccountId((Long)woID);
					Hashtable account_details = MSPFactory.getAccountUtil().getAccManagersForAccount(accManagersAccId);
					Enumeration keys = account_details.keys();
					while(keys.hasMoreElements())
					{
						users.add((Long)keys.nextElement());
					}
					users.removeElementAt(users.indexOf(new Long(-1)));
				}
			}
			else
				users = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0),"USERID");
			Boolean escToTicOwner = false;
			DataObject slaEscDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
			Criteria cr=new Criteria(Column.getColumn("SLAEscalation","ESCALATETOID"),escalateToID,0);
			Criteria cr1=new Criteria(Column.getColumn("SLAEscalation","ESCALATION_TYPE"),escalationType,0);
			cr1 = cr1.and(cr);
			// Picks the escalation row for this target and SLA kind. "Request_FR" selects the
			// FR_SLA rows and every other sub module selects SLA. If no row matches, the failure
			// is reported through the catch below.
			Row row = slaEscDO.getRow("SLAEscalation", cr1);
			escToTicOwner = (Boolean)row.get("ESCTOTICKETOWNER");
			if(escToTicOwner)
			{
				// Fetch the owner
				Criteria ticketOwnerCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0);
				DataObject ticketOwnerDO = DataAccessUtil.getInstance().get("WorkOrderStates", ticketOwnerCrit);
				Long escalateToOwner = (Long)ticketOwnerDO.getFirstValue("WorkOrderStates", "OWNERID");
				// The ticket owner may already be in the list. The result is keyed by user ID, so
				// a repeat collapses to one entry.
				users.add(escalateToOwner);
			}
			
			
			for(int i=0;i<users.size();i++)
			{
				Long uID=(Long)users.get(i);
				DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
				logger.log(Level.FINE," userDO "+userDO);
				// Users with no contact info, or with an empty address for the chosen channel, are
				// left out. A type other than "E-Mail" or "SMS" gives an empty table.
				if(userDO.containsTable("AaaUserContactInfo"))
				{
					String temp;
					Long contID = (Long)userDO.getFirstValue( "AaaUserContactInfo","CONTACTINFO_ID");
					if(contID != null)
					{
 				  		if(type.equals("E-Mail"))
						{
 				  			temp=(String)userDO.getFirstValue("AaaContactInfo","EMAILID");
	 						if((temp!=null)&& (!temp.equals("")))
							{
								hash.put(uID,temp);
							}
						}
	   					else if(type.equals("SMS"))
						{
							temp=(String)userDO.getFirstValue("SDUser","SMSMAILID");
							if((temp!=null)&& (!temp.equals("")))					
							{
								hash.put(uID,temp);
							}
						}
					}
				}	
			}
		}
		catch(Exception e)
		{
			// Every failure, including a missing user or escalation row, is rethrown as a
			// ServiceDeskException with error code 18020.
			ServiceDeskException sde=new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.",e);
			sde.setErrorCode(18020);
			throw sde;
		}
		
		logger.log(Level.FINE," hash getUsersToNofity "+hash);
		return hash;	
	}
	
   
  
	/**
	 * The data object is not used, and every module gets the same base URL.
	 */
	public String getWebURL(DataObject dObject) throws Exception
	{
		return getWebURL();
	}
	
	/**
	 * Gets the web url (protocol,host), to frame the urls , in the notifications.
	 * @return String url - returns url with protocol & host
	 */
	public String getWebURL() throws Exception
	{
        	String proto=HdServiceDeskUtil.getInstance().getScheme();
			String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
			String url=proto+"://"+webAddr;
	 		return url;
	}
	
	/**
	 * Get the request URL from the notification.
	 * @param dObject - receiving data object
	 * @param linkType - type of the link
	 * @param key - close key used when the request has none stored
	 * @return String url - returns url for a particular module's key
	 */
	public String getURL4Module(DataObject dObject,String linkType,long key)throws Exception
	{
		return getURL4Module(dObject,linkType,key,null);
	}
	
	/**
	 * Get the request URL from the notification.
	 * @param dObject - receiving data object
	 * @param linkType - type of the link
	 * @param key - close key used when the request has none stored
	 * @param userID - user ID
	 * @return String url - returns url for a particular module's key
	 */
	public String getURL4Module(DataObject dObject,String linkType,long key, Long userID)throws Exception
	{
		
		logger.log(Level.FINE,"in getURL4Module");
		// The work order ID always comes from the first WorkOrder_Threaded row of the data object.
		Long woID =(Long)dObject.getFirstRow("WorkOrder_Threaded").get("WORKORDERID");
		String url=getWebURL(dObject);
		
		
		if("RequestLink".equals(linkType))
		{
			url=url+"/WorkOrder.do?woMode=viewWO&woID="+woID;
		}
 		else if("RequestCloseLink".equals(linkType))
		{
				// The key lookup, the URL build and the write-back run in one user transaction. On
				// any failure the transaction is rolled back and an empty URL is returned, not a
				// link whose key was never saved.
				try
				{
					Long oboID =null;
					
					ResourcesUtil.getInstance().getUserTransaction().begin();
					Row searchRow = new Row("WorkOrder");
					searchRow.set("WORKORDERID",woID);
					ArrayList tabname = new ArrayList();
					tabname.add("WorkOrder");
					DataObject dobj= dObject.getDataObject(tabname,searchRow);
					logger.log(Level.FINE,"getURL4Module: >> data object is :"+ dobj);
					
					Row wrow = dobj.getRow("WorkOrder");
					long passedKey = key; 
					if (dobj.getValue("WorkOrder","CLOSEAUTHKEY",searchRow) != null)
					{
						passedKey= (Long)dobj.getValue("WorkOrder","CLOSEAUTHKEY",searchRow);
					}
					if(dobj.getValue("WorkOrder","OBOID",searchRow) != null)
					{
						oboID = (Long)dobj.getValue("WorkOrder","OBOID",searchRow);
					}
					// The link key is written back to the work order, so the stored key and the
					// key in the emailed close link always match. A key already stored on the
					// request wins over the key passed in, so links sent earlier stay valid.
					wrow.set("CLOSEAUTHKEY",passedKey);
					logger.log(Level.INFO, " passedKey {0}", passedKey);
                    if(oboID!=null && userID!=null && oboID.equals(userID))
                    	url = url + "/workorder/CloseWorkOrder.jsp?woID="+woID+"&KEY="+passedKey+"" + "&oboID=" +oboID+ "";
                    else
                    	url=url+"/workorder/CloseWorkOrder.jsp?woID="+woID+"&KEY="+passedKey+"";
					
					dobj.updateRow(wrow);
					ResourcesUtil.getInstance().update(dobj);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				}
				catch(Exception rcl)
				{
					try
					{
							ResourcesUtil.getInstance().getUserTransaction().rollback();
							url="";
					}
					catch(SystemException se)
					{
						logger.log(Level.SEVERE,"getURL4Module:  System Exception rolling back transaction",se);	
						url="";
					}
					catch(Exception ge)
					{
						logger.log(Level.SEVERE,"getURL4Module:  General Exception rolling back transaction",ge);
						url="";
					}
				}

		}
		else 
		{
			// Link types other than RequestLink and RequestCloseLink give an empty URL.
			url="";
		}
		logger.log(Level.INFO,"getURL4Module: >> URL is : "+ url);
		return url;	

	}
	
	/**
	 * Get the column mapped to a notification option 
	 * @param optionType
	 * @return String columnName - returns column name
	 */
	public String getColumnForOption4Call(String optionType)
	{
		// The table is rebuilt on each call. Some keys share a column: Group and Queue both map to
		// QueueDefinition.QUEUENAME.
		Hashtable workHash = new Hashtable();
		
		//added for workorder module
		workHash.put("RequestId","WorkOrder_Threaded.WORKORDERID");
		workHash.put("CreatedDate","WorkOrder.CREATEDTIME");
		workHash.put("DueByDate","WorkOrder.DUEBYTIME");
		workHash.put("DueResponseTime","WorkOrder.FR_DUETIME");
		workHash.put("Title","WorkOrder.TITLE");
		workHash.put("ResolvedDate","WorkOrder.RESOLVEDTIME");
		workHash.put("Description","WorkOrderToDescription.FULLDESCRIPTION");
		workHash.put("Site","SDOrganization.NAME");
		workHash.put("siteDescription","SDOrganization.DESCRIPTION");
		workHash.put("siteAddress","AaaPostalAddress.DOOR_NO");
		workHash.put("siteAddress2","AaaPostalAddress.STREET");
		workHash.put("siteAddress3","AaaPostalAddress.LANDMARK");
		workHash.put("siteCity","AaaPostalAddress.CITY");
		workHash.put("sitePostalcode","AaaPostalAddress.POSTALCODE");
		workHash.put("Status","StatusDefinition.STATUSNAME");
		workHash.put("Priority","PriorityDefinition.PRIORITYNAME");
		workHash.put("Mode","ModeDefinition.MODENAME");
		workHash.put("Level","LevelDefinition.LEVELNAME");
		workHash.put("Category","CategoryDefinition.CATEGORYNAME");
		workHash.put("SubCategory","SubCategoryDefinition.NAME");
		workHash.put("Item","ItemDefinition.NAME");
		workHash.put("Urgency","UrgencyDefinition.NAME");
		workHash.put("Impact","ImpactDefinition.NAME");
		workHash.put("RequestType","RequestTypeDefinition.NAME");
		workHash.put("ImpactDetails","WorkOrderStates.IMPACTDETAILS");
		workHash.put("Group","QueueDefinition.QUEUENAME");
		workHash.put("Resolution","RequestResolution.RESOLUTION");
		workHash.put("SLAName","SLADefinition.SLANAME");
		workHash.put("Resolution","RequestResolution.RESOLUTION");
		
		//added for request approval extension 
		workHash.put("RequestApprovalStatus","ApprovalStatusDefinition.STATUSNAME");
		
		//added for leave module
		workHash.put("LeaveType","LeaveTypeDefinition.NAME");
		workHash.put("AppliedDate","TechUnavailability.CREATEDDATE");
		workHash.put("Comments","TechUnavailability.COMMENTS");
		workHash.put("AppliedFor","AaaUser.FIRST_NAME");
		// Applied and cancelled leaves both show the technician's first name.
		workHash.put("CancelledFor","AaaUser.FIRST_NAME");
		workHash.put("AppliedBy","AaaUser_alias.FIRST_NAME");
		workHash.put("LeaveDuration","DateUnAvailability.LEAVEDATE");
		workHash.put("Queue","QueueDefinition.QUEUENAME");
		
		workHash.put("ITService","ServiceDefinition.NAME");
		workHash.put("OBOUserName","AaaUser_obo.FIRST_NAME");
		workHash.put("IsCatalogTemplate","WorkOrder.IS_CATALOG_TEMPLATE");	
		workHash.put("OBOUserId","WorkOrder.OBOID");		
		workHash.put("ConversationTitle","Conversation.TITLE");	
		workHash.put("ConversationDescription","ConversationDescription.DESCRIPTION");	
		workHash.put("ConversationCreatedDate","Conversation.CREATEDTIME");	
		workHash.put("ConversationRequesterName","Conversation.REQUESTERID");
		workHash.put("EditorName", "AaaEditor.FIRST_NAME");
		workHash.put("TechnicianShareComments", "WO_Share_Comments.TECHNICIAN_COMMENTS");
		workHash.put("UserShareComments", "WO_Share_Comments.USER_COMMENTS");
		
		// A "UDF_" option is qualified with the incident UDF table name. If that lookup fails, the
		// bare option name is returned.
		if(optionType.startsWith("UDF_")){
			try{
				String tableName = WorkOrderUtil.getInstance().getIncidentUDFTableName(optionType);
				return tableName + "." + optionType;
			}catch(Exception ex){
				ex.printStackTrace();
				return optionType;
			}
		}
		// An option with no mapping is returned unchanged, so the caller can pass column names
		// straight through.
		if(workHash.get(optionType) != null)
		{
			return (String)workHash.get(optionType);
		}
		else 
		{
			return optionType;
		}
	}


	public ArrayList getOptionsForType4Call(HttpServletRequest request,String notifType){
		 return getOptionsForType4Call(request,notifType,false);
	}

}
