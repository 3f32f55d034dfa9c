/*
 * Supplies the data side of help-desk notifications: queries that load a request, change, leave or
 * conversation record with its lookup tables, SLA escalation recipients and their addresses,
 * request view and close links, template placeholder catalogues, notification enable flags and
 * escalation history. One shared instance comes from getInstance, and a static block hands the
 * link placeholders to NotificationStringParser when the class loads. Request queries start from
 * getBaseWorkOrderQuery, whose aliases such as SDOwner, AaaEditor and AaaUser_obo are the names
 * getColumnForOption4Call maps placeholders onto. The close link, status and history methods write
 * through ResourcesUtil; the rest only read or build objects.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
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
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import org.json.JSONObject;

public class HdNotificationUtil implements NotificationUtilInterface
{
    /**
     * Cached shared instance; it stays null until the first getInstance call fills it, and every
     * later call returns the same object.
     */
    private static HdNotificationUtil notificationUtil=null;
	 private ResourcesUtil rUtil=null;
	 private static Logger logger = Logger.getLogger( NotificationUtil.class.getName());
	 /**
	  * Holds every link placeholder in both its bare form and its HTML anchor form; it is filled
	  * once in the static block below and then passed to NotificationStringParser, so the parser
	  * knows each form a template may contain.
	  */
	 private static HashSet notificationURL=new HashSet();

	 // Link placeholders registered with the notification string parser
	 static
	 {
		// Each token is added twice, bare and wrapped in an anchor whose href is the token,
		// because getOptionsForType4Call offers the bare form for plain templates and an anchor
		// form when HTML notifications are on.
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
		// Runs after all the adds, so the parser receives the full set; the static block executes
		// once, when the class is first loaded, before any instance exists.
		NotificationStringParser.addNotificationURLs(notificationURL);
	 }
	
	 /**
	  * Only caches the ResourcesUtil instance; callers normally reach this through getInstance,
	  * which tries a configured class first.
	  */
	 public HdNotificationUtil() throws Exception
	 {

		logger.log(Level.FINE, "NotificationUtil");
		rUtil=ResourcesUtil.getInstance();
		
	 }


	/**
	 * Lazy accessor: on the first call it asks ServiceDeskUtil for the class registered under
	 * HDNOTIFICATION_UTIL and casts it to this type, so a registered class must be this class or a
	 * subclass; if the lookup gives null, a plain instance is built. The result is stored in the
	 * static field and returned unchanged afterwards.
	 */
	public static HdNotificationUtil getInstance() throws Exception 
	{
		if(notificationUtil==null)
		{
			// The returned instance is not kept; the call is made before the static
			// getUtilClassInstance lookup that follows.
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
		// Stays null for any module other than Request, Request_FR, Change or Leave, so callers
		// get null back for unknown modules; a null moduleName fails on the first equals call.
		SelectQueryImpl sq=null;
		if(moduleName.equals("Request") || moduleName.equals("Request_FR") )
		{
			// Both request flavours share the full base work order query, which sets no criteria
			// of its own; only the WORKORDERID filter is added here.
			sq=getBaseWorkOrderQuery();
			sq.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),id,QueryConstants.EQUAL));
			try
			{
				// Renders the SQL only for fine-level logging; a rendering failure is printed and
				// ignored, and the query is still returned.
				logger.log(Level.FINE,	"test query="+RelationalAPI.getInstance().getSelectSQL(sq));	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if("Change".equals(moduleName))
		{
			// Change record: every side table is left joined on the change id or on the workflow
			// status and stage ids, so a change missing a resolution, description, status, stage
			// or UDF row still returns its ChangeDetails row.
			sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        		sq.addSelectColumn(Column.getColumn("ChangeResolution", "*"));
        		sq.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
        		sq.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
        		sq.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
        		sq.addJoin(new Join("ChangeDetails", "ChangeResolution", new String[]
        			{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN));
        		sq.addJoin(new Join("ChangeDetails", "ChangeToDescription", new String[]
        			{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN));
        		sq.addJoin(new Join("ChangeDetails", "Change_StatusDefinition", new String[]
        			{"WFSTATUSID"}, new String[]{"WFSTATUSID"}, Join.LEFT_JOIN));
        		sq.addJoin(new Join("ChangeDetails", "Change_StageDefinition", new String[]
        			{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, Join.LEFT_JOIN));
			
			// Change_Fields supplies the change UDF columns whose labels getOptionsForType4Call
			// lists from getUserDefinedFields for Change_Fields.
			sq.addSelectColumn(Column.getColumn("Change_Fields", "*"));
			sq.addJoin(new Join("ChangeDetails", "Change_Fields", new String[]
				{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN));

            // Narrows all the joined rows to the one change whose CHANGEID equals id.
            sq.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),id,QueryConstants.EQUAL));                 						  
        }
        else if("Leave".equals(moduleName))
		{
			// Leave record: TechUnavailability joined to its leave type, its individual leave
			// dates, the technician, the creator and the technician's queues, all as left joins so
			// a missing lookup never drops the leave itself.
			sq = new SelectQueryImpl(Table.getTable("TechUnavailability"));
			String[] column11={"LEAVETYPEID"};
			String[] column12={"LEAVETYPEID"};
			Join join1 = new Join("TechUnavailability","LeaveTypeDefinition",column11,column12,Join.LEFT_JOIN);
			sq.addJoin(join1);
			String[] column21={"LEAVEID"};
			String[] column22={"LEAVEID"};
			Join join2 = new Join("TechUnavailability","DateUnAvailability",column21,column22,Join.LEFT_JOIN);
			sq.addJoin(join2);
			String[] column31={"TECHNICIANID"};
			String[] column32={"USER_ID"};
			// The unaliased AaaUser is the technician on leave; getColumnForOption4Call maps
			// AppliedFor and CancelledFor to AaaUser.FIRST_NAME from this join.
			Join join3 = new Join("TechUnavailability","AaaUser",column31,column32,Join.LEFT_JOIN);
			sq.addJoin(join3);
			String[] column41={"CREATEDBY"};
			String[] column42={"USER_ID"};
			// Second AaaUser join under the alias AaaUser_alias for whoever created the leave,
			// keeping the creator's columns apart from the technician's; AppliedBy maps to
			// AaaUser_alias.FIRST_NAME.
			Join join4 = new Join("TechUnavailability","AaaUser",column41,column42,"TechUnavailability","AaaUser_alias",Join.LEFT_JOIN);
			sq.addJoin(join4);
			//Included to filter out the leaves for the GroupMembers
			String[] column51={"TECHNICIANID"};
			String[] column52={"TECHNICIANID"};
			// The date and queue joins multiply rows: a technician in two queues with a leave of
			// three dates yields six joined rows, one per date and queue pair.
			Join join5 = new Join("TechUnavailability","Queue_Technician",column51,column52,Join.LEFT_JOIN);
			sq.addJoin(join5);
			
			String[] column61={"QUEUEID"};
			String[] column62={"QUEUEID"};
			Join join6 = new Join("Queue_Technician","QueueDefinition",column61,column62,Join.LEFT_JOIN);
			sq.addJoin(join6);
			sq.addSelectColumn(Column.getColumn("TechUnavailability","*"));
			sq.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
			sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
			sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser_alias", "*"));
			// Orders the joined rows by leave date so the dates of a multi-day leave are read in
			// sequence.
			sq.addSortColumn(new SortColumn(Column.getColumn("DateUnAvailability", "LEAVEDATE"), true));
		  	
			// Only rows of the requested LEAVEID remain; the joins above add columns and rows but
			// never widen this filter.
			sq.setCriteria(new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), 
										 id, QueryConstants.EQUAL));    
			
			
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
			// Picks which SLAEscalation row applies: FR_SLA for the Request_FR sub-module, SLA for
			// anything else including null. createHistoryForEscalationNotification applies the
			// same rule to its escType, so history and lookup agree.
			String escalationType = "SLA";
			if(subModule != null && subModule.equals("Request_FR"))
			{
				escalationType = "FR_SLA";
			}
			Vector users=new Vector();
			
			ServiceDeskUtil.getInstance();
			// With an MSP license the escalation targets come from HdServiceDeskUtil as strings
			// and are parsed to Long; a value that is not a number makes parseLong throw, which
			// ends in the ServiceDeskException below.
			if(ServiceDeskUtil.isMSPLicense())
			{
				Vector usersStr = HdServiceDeskUtil.getInstance().getNotifyUsers(escalateToID);
				Iterator itr = usersStr.iterator();
				while(itr.hasNext())
				{
					users.add(Long.parseLong(itr.next().toString()));
				}
				// -1 in the list is a marker for the account managers of the request's account:
				// they are appended and then the marker is removed by index. Example: [5, -1] with
				// managers 7 and 8 becomes [5, -1, 7, 8], then [5, 7, 8]. Only the first -1 is
				// removed.
				if(users.contains(new Long(-1)))
				{
					// woID is cast straight to Long, so on this path it must be a Long.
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
				users = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL),"USERID");
			Boolean escToTicOwner = false;
			// SLAEscalation rows come from HdServiceDeskUtil's data object and are filtered in
			// memory by both target and escalation type; the ESCTOTICKETOWNER flag of that row
			// decides whether the ticket owner is added.
			DataObject slaEscDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
			Criteria cr=new Criteria(Column.getColumn("SLAEscalation","ESCALATETOID"),escalateToID,QueryConstants.EQUAL);
			Criteria cr1=new Criteria(Column.getColumn("SLAEscalation","ESCALATION_TYPE"),escalationType,QueryConstants.EQUAL);
			cr1 = cr1.and(cr);
			Row row = slaEscDO.getRow("SLAEscalation", cr1);
			escToTicOwner = (Boolean)row.get("ESCTOTICKETOWNER");
			// A null flag fails on unboxing in this test; that failure, like any other here, is
			// reported through the wrapped exception below.
			if(escToTicOwner)
			{
				// Fetch the owner
				Criteria ticketOwnerCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL);
				DataObject ticketOwnerDO = DataAccessUtil.getInstance().get("WorkOrderStates", ticketOwnerCrit);
				// The owner is the OWNERID of the request's WorkOrderStates row and is appended
				// after the escalation targets, so an owner who is already a target appears twice
				// in the list but only once in the result.
				Long escalateToOwner = (Long)ticketOwnerDO.getFirstValue("WorkOrderStates", "OWNERID");
				users.add(escalateToOwner);
			}
			
			
			// Builds the result keyed by user ID, so duplicate users collapse into one entry. A
			// user contributes only when its cached data object holds an AaaUserContactInfo row
			// with a non-null CONTACTINFO_ID and the chosen address is non-empty; any type other
			// than E-Mail or SMS yields an empty table.
			for(int i=0;i<users.size();i++)
			{
				Long uID=(Long)users.get(i);
				DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
				logger.log(Level.FINE," userDO "+userDO);
				// Users whose cached object has no contact info table are skipped rather than
				// causing a failure.
				if(userDO.containsTable("AaaUserContactInfo"))
				{
					String temp;
					Long contID = (Long)userDO.getFirstValue( "AaaUserContactInfo","CONTACTINFO_ID");
					if(contID != null)
					{
 				  		if(type.equals("E-Mail"))
						{
 				  			// E-Mail takes the contact's EMAILID, while SMS takes SMSMAILID from
 				  			// the SDUser table of the same cached object.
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
			// Every failure in the lookup is rethrown as a single ServiceDeskException carrying
			// ER_GETTING_TO_ADDRESSES, with the original cause attached, so callers handle one
			// exception type.
			ServiceDeskException sde=new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.",e);
			sde.setErrorCode(ServiceDeskErrorCode.ER_GETTING_TO_ADDRESSES);
			throw sde;
		}
		
		logger.log(Level.FINE," hash getUsersToNofity "+hash);
		return hash;	
	}
	
   
  
	/**
	 * Satisfies the interface overload; the data object is not consulted, so every record gets the
	 * same base URL.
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
        	// Joins the configured scheme and web address with "://" and adds no trailing slash,
        	// so each caller appends a path that starts with "/".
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
		// Delegates with a null user, so a close link built this way never carries the oboID
		// parameter.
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
		
		// Builds one of two links from the request id; the data object must contain
		// WorkOrder_Threaded rows, as objects loaded from getBaseWorkOrderQuery do, and for the
		// close link also the request's WorkOrder row. Any other linkType yields an empty string.
		logger.log(Level.FINE,"in getURL4Module");
		// The id is read from the first WorkOrder_Threaded row rather than from the WorkOrder
		// table.
		Long woID =(Long)dObject.getFirstRow("WorkOrder_Threaded").get("WORKORDERID");
		String url=getWebURL(dObject);
		
		
		if("RequestLink".equals(linkType))
		{
			// View link, for request 42 the base URL followed by
			// /WorkOrder.do?woMode=viewWO&woID=42.
			url=url+"/WorkOrder.do?woMode=viewWO&woID="+woID;
		}
 		else if("RequestCloseLink".equals(linkType))
		{
				try
				{
					Long oboID =null;
					
					// The transaction is begun before reading so the read, the CLOSEAUTHKEY write
					// and the commit form one unit; every failure path below rolls it back.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					Row searchRow = new Row("WorkOrder");
					searchRow.set("WORKORDERID",woID);
					ArrayList tabname = new ArrayList();
					tabname.add("WorkOrder");
					// Narrows the caller's data object to the WorkOrder rows matching woID, so the
					// later reads and the update touch only this request's row.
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
					// Written back even when unchanged, so a key supplied by the caller is
					// persisted on first use and reused by every later close link.
					wrow.set("CLOSEAUTHKEY",passedKey);
					logger.log(Level.INFO, " passedKey {0}", passedKey);
                    // oboID is added to the link only when the request's OBOID is set and equals
                    // the userID passed in; otherwise the plain close link is built.
                    if(oboID!=null && userID!=null && oboID.equals(userID))
                    	url = url + "/workorder/CloseWorkOrder.jsp?woID="+woID+"&KEY="+passedKey+"" + "&oboID=" +oboID+ "";
                    else
                    	url=url+"/workorder/CloseWorkOrder.jsp?woID="+woID+"&KEY="+passedKey+"";
					
					// The row change must be applied to dobj before update sends it, and commit
					// comes last so that a failed update is rolled back below.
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
			// Only RequestLink and RequestCloseLink are built here; every other link type, such as
			// ProblemLink, returns an empty string.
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
		// Maps a placeholder name without its $ to the Table.COLUMN it is read from; the map is
		// rebuilt on every call. Names such as AaaEditor, AaaUser_obo and AaaUser_alias are table
		// aliases joined in getBaseWorkOrderQuery and the Leave query. A null optionType fails at
		// startsWith below.
		Hashtable workHash = new Hashtable();
		
		//added for workorder module
		workHash.put("RequestId","WorkOrder_Threaded.WORKORDERID");
		workHash.put("CreatedDate","WorkOrder.CREATEDTIME");
		workHash.put("DueByDate","WorkOrder.DUEBYTIME");
		workHash.put("DueResponseTime","WorkOrder.FR_DUETIME");
		workHash.put("Title","WorkOrder.TITLE");
		workHash.put("ResolvedDate","WorkOrder.RESOLVEDTIME");
		workHash.put("Description","WorkOrderToDescription.FULLDESCRIPTION");
		// Site name and description are read from SDOrganization, which getBaseWorkOrderQuery
		// reaches through SiteDefinition.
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
		// Leave placeholders resolve against the Leave query of getQuery4Notification: AppliedFor
		// and CancelledFor both name the technician's AaaUser row, AppliedBy the creator's
		// AaaUser_alias row.
		workHash.put("AppliedDate","TechUnavailability.CREATEDDATE");
		workHash.put("Comments","TechUnavailability.COMMENTS");
		workHash.put("AppliedFor","AaaUser.FIRST_NAME");
		workHash.put("CancelledFor","AaaUser.FIRST_NAME");
		workHash.put("AppliedBy","AaaUser_alias.FIRST_NAME");
		workHash.put("LeaveDuration","DateUnAvailability.LEAVEDATE");
		workHash.put("Queue","QueueDefinition.QUEUENAME");
		
		workHash.put("ITService","ServiceDefinition.NAME");
		// AaaUser_obo and AaaEditor exist only as aliased AaaUser joins in getBaseWorkOrderQuery,
		// so these entries work only against queries built from it.
		workHash.put("OBOUserName","AaaUser_obo.FIRST_NAME");
		workHash.put("IsCatalogTemplate","WorkOrder.IS_CATALOG_TEMPLATE");	
		workHash.put("OBOUserId","WorkOrder.OBOID");		
		// Conversation fields are present only in the query from getQueryForConversationThread;
		// ConversationRequesterName resolves to the raw REQUESTERID column.
		workHash.put("ConversationTitle","Conversation.TITLE");	
		workHash.put("ConversationDescription","ConversationDescription.DESCRIPTION");	
		workHash.put("ConversationCreatedDate","Conversation.CREATEDTIME");	
		workHash.put("ConversationRequesterName","Conversation.REQUESTERID");
		workHash.put("EditorName", "AaaEditor.FIRST_NAME");
		workHash.put("TechnicianShareComments", "WO_Share_Comments.TECHNICIAN_COMMENTS");
		workHash.put("UserShareComments", "WO_Share_Comments.USER_COMMENTS");
		
		// UDF names are checked before the map, so a UDF_ name always resolves through
		// WorkOrderUtil's table lookup, for example UDF_CHAR1 becomes that table name followed by
		// .UDF_CHAR1; if the lookup throws, the bare name is returned.
		if(optionType.startsWith("UDF_")){
			try{
				String tableName = WorkOrderUtil.getInstance().getIncidentUDFTableName(optionType);
				return tableName + "." + optionType;
			}catch(Exception ex){
				ex.printStackTrace();
				return optionType;
			}
		}
		// Unknown names fall back to themselves, so Foo comes back as Foo rather than null.
		if(workHash.get(optionType) != null)
		{
			return (String)workHash.get(optionType);
		}
		else 
		{
			return optionType;
		}
	}


	/**
	 * Defaults forSubject to false, the body variant, which for change types also lists link,
	 * downtime, role and signature placeholders.
	 */
	public ArrayList getOptionsForType4Call(HttpServletRequest request,String notifType){
		 return getOptionsForType4Call(request,notifType,false);
	}


    /**
     * Builds the template variable catalogue for one notification type: each entry pairs a
     * placeholder such as $Title with its localized label from the request's resource bundle.
     * Fixed placeholders come in parallel options and values arrays, or as direct map puts for
     * change types; UDFs are then added keyed $label with the column name as value, and
     * ServiceDeskUtil.getAsArrayList turns the map into the returned list. Unsupported types yield
     * an empty list.
     */
    @Override
    public ArrayList getOptionsForType4Call(HttpServletRequest request, String notifType, boolean forSubject)
    {
        ArrayList list = new ArrayList();
        // Shared by all branches: change types fill it directly, the rest are copied in from
        // options and values at the end; as a HashMap it keeps the last label put for a
        // placeholder.
        HashMap map = new HashMap();
        ResourceBundle bnd = null;
        try {
            // A bundle failure is only logged; bnd then stays null.
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getResourceBundle.", ex);
        }
        String options[] = null;
        String values[] = null;
        Object udf_Lables[] = null;
        Object udf_Columns[] = null;
        // Link placeholders start as bare tokens; the HTML check below may replace them with
        // anchors, and whichever form is chosen is the one the catalogue offers.
        String requestURL = "$RequestLink";
        String problemURL = "$ProblemLink";
        String changeURL = "$ChangeLink";
        String nonLoginChangeURL = "$NonLoginLink";
        String closeRequestURL = "$RequestCloseLink";
        String requestAge = "$RequestAge";
        String requesterMail = "$RequesterMail";
        String solutionURL = "$SolutionLink";
        String taskURL = "$TaskLink";
        String associatedModuleURL = "$AssociatedLink";
        String projectURL = "$ProjectLink";
        String milestoneURL = "$MileStoneLink";
        String changeApprovalLink="$ApprovalLink";
        try {
            // With HTML notifications on, each link becomes an anchor whose href and text are the
            // token, except the close link, whose text is the localized close-request label. A
            // failure here is logged, and links not yet switched stay bare.
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                requestURL = "<a href='$RequestLink'>$RequestLink</a>";
                problemURL = "<a href='$ProblemLink'>$ProblemLink</a>";
                changeURL = "<a href='$ChangeLink'>$ChangeLink</a>";
                nonLoginChangeURL = "<a href='$NonLoginLink'>$NonLoginLink</a>";
                changeApprovalLink="<a href='$ApprovalLink'>$ApprovalLink</a>";
                solutionURL = "<a href='$SolutionLink'>$SolutionLink</a>";
                closeRequestURL = "<a href='$RequestCloseLink'>" + bnd.getString("sdp.admin.notificationrules.customize.notify.closerequest") + "</a>";
                requesterMail = "<a href='$RequesterMail'>$RequesterMail</a>";
                taskURL = "<a href='$TaskLink'>$TaskLink</a>";
                associatedModuleURL = "<a href='$AssociatedLink'>$AssociatedLink</a>";
                projectURL = "<a href='$ProjectLink'>$ProjectLink</a>";
                milestoneURL = "<a href='$MileStoneLink'>$MileStoneLink</a>";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching HTML email configuration.", e);
        }

        // Every type in this list is a request notification and takes the general request
        // catalogue in the final else; Auto_IM_RequestUpdated_Technician is listed, so it gets
        // that catalogue rather than the Auto_IM_ branch. Other types are matched below by exact
        // name, prefix or substring.
        if (!notifType.equals("Auto_IM_RequestUpdated_Technician") && !notifType.equals("RequestCloseTechNotify_E-Mail") && !notifType.equals("RequestReOpened_E-Mail")
                && !notifType.equals("RequestResolved_E-Mail") && !notifType.equals("RequesterAck_E-Mail") && !notifType.equals("TechIntimation_E-Mail")
                && !notifType.equals("TechIntimation_SMS") && !notifType.equals("Technician_E-Mail") && !notifType.equals("Technician_SMS")
                && !notifType.equals("RequesterUpdate_E-Mail") && !notifType.equals("RequestAssignReqrNotify_E-Mail") && !notifType.equals("RequesterInfo_E-Mail")
                && !notifType.equals("RequesterAck_Thread_E-Mail") && !notifType.equals("Technician_Thread_E-Mail") && !notifType.equals("Technician_RequesterEdit_E-Mail")
                && !notifType.equals("RequestForward_E-Mail") && !notifType.equals("RequestReply_E-Mail") && !notifType.equals("ReqTechNotify_E-Mail")
                && !notifType.equals("QueueReqTechNotify_E-Mail") && !notifType.equals("UnpickedQueueReqTechNotify_E-Mail") && !notifType.equals("Approval_Request")
                && !notifType.equals("TechSLAEscalation_E-Mail") && !notifType.equals("TechFRSLAEscalation_E-Mail") && !notifType.equals("EmailCCUsers_NewRequest_E-Mail")
                && !notifType.equals("EmailCCUsers_ReqResolved_E-Mail") && !notifType.equals("EmailCCUsers_ReqClosed_E-Mail") && !notifType.equals("EditQueueReqTechNotify_E-Mail")
                && !notifType.equals("Notify_Req_On_Tech_Thread_E-Mail")) {
            // Share mails: the fixed list grows in step with valuesList, first the technician or
            // user share comment and then the module extras in the same order, so index i of both
            // lists stays the same placeholder and label.
            if (notifType.equals("Share_Tech_E-Mail") || notifType.equals("Share_User_E-Mail")) {
                try {
                    ArrayList<String> optionsList = new ArrayList<String>(Arrays.asList(new String[]
                    {
                        "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                        "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                        "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                        "$Technician", "$RequestType", "$DueResponseTime", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$OBOUserName"
                    }));

                    if (notifType.equals("Share_Tech_E-Mail")) {
                        optionsList.add("$TechnicianShareComments");
                    } else {
                        optionsList.add("$UserShareComments");
                    }
                    // The Problem module adds $Urgency, $Impact and $ImpactDetails; Assets adds
                    // $CIName, $CreatedBy and $ITService. The value list below adds their labels
                    // in exactly this order.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                        optionsList.add("$Urgency");
                        optionsList.add("$Impact");
                        optionsList.add("$ImpactDetails");
                    }
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        optionsList.add("$CIName");
                        optionsList.add("$CreatedBy");
                        optionsList.add("$ITService");
                    }

                    ArrayList<String> valuesList = new ArrayList<String>(Arrays.asList(new String[]
                    {
                        bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                        bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                        bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                        bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                        bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                        bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                        bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.request.details.responsetime"),
                        bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                        bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.common.obouser")
                    }));
                    if (notifType.equals("Share_Tech_E-Mail")) {
                        valuesList.add(bnd.getString("sdp.request.share.tech.comments"));
                    } else {
                        valuesList.add(bnd.getString("sdp.request.share.user.comments"));
                    }
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                        valuesList.add(bnd.getString("sdp.itil.common.urgency"));
                        valuesList.add(bnd.getString("sdp.problem.impact"));
                        valuesList.add(bnd.getString("sdp.problem.impactdetails"));
                    }
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        valuesList.add(bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"));
                        valuesList.add(bnd.getString("sdp.requests.viewrequest.createdby"));
                        valuesList.add(bnd.getString("sdp.request.serviceaffected"));
                    }

                    // Converted to arrays only after both lists are complete, so the merge loop at
                    // the end can pair them by index.
                    options = optionsList.toArray(new String[optionsList.size()]);
                    values = valuesList.toArray(new String[valuesList.size()]);

                    // Element 1 of each returned vector holds the UDF column names and element 3
                    // their labels. Multi-value fields are appended after the single-value ones:
                    // single columns [C1] with multi [M1] give udf_Columns [C1, M1] and matching
                    // labels; with no single fields, only the multi ones remain.
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields");
                    Vector udfMultiFields=HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields");
                    Vector columnNames = new Vector();
                    Vector lableNames = new Vector();
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0)
                    {
                        columnNames = (Vector) UDF_FIELDS.get(1);
                        lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();

                    }
                    if(udfMultiFields!= null && udfMultiFields.size()>0)
                    {
                        columnNames.addAll((Vector) udfMultiFields.get(1));
                        lableNames.addAll((Vector) udfMultiFields.get(3));
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Notification fields", ev);
                }
            } else if (notifType.equals("DCTaskUpdate")) {
                try {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                        options = new String[]
                        {
                            "$RequestId", "$DCProperties", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                            "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail, "$CIName",
                            "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                            "$Technician", closeRequestURL, "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$CreatedBy","$DueResponseTime","$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode","$ITService"
                        };

                        values = new String[]
                        {
                            bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.config.dcproperties"), bnd.getString("sdp.requests.common.createddate"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                            bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                            bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"),
                            bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"),
                            bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                            bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                            bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"),
                            bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.viewrequest.createdby"),
                            bnd.getString("sdp.request.details.responsetime"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"),
                            bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),
                            bnd.getString("sdp.request.serviceaffected")
                        };
                    } else {
                        options = new String[]
                        {
                            "$RequestId", "$DCProperties", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                            "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail, "$CIName",
                            "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                            "$Technician", closeRequestURL, "$RequestAge", "$RequestType", "$CreatedBy","$DueResponseTime","$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode","$ITService"
                        };

                        values = new String[]
                        {
                            bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.config.dcproperties"), bnd.getString("sdp.requests.common.createddate"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                            bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                            bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"),
                            bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"),
                            bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                            bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                            bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.viewrequest.createdby"),
                            bnd.getString("sdp.request.details.responsetime"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"),
                            bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),
                            bnd.getString("sdp.request.serviceaffected")
                        };
                    }
                    // Same request UDF gathering as for share mails, single-value fields first and
                    // multi-value ones appended.
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields");
                    Vector udfMultiFields=HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields");
                    Vector columnNames = new Vector();
                    Vector lableNames = new Vector();
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0)
                    {
                        columnNames = (Vector) UDF_FIELDS.get(1);
                        lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();

                    }
                    if(udfMultiFields!= null && udfMultiFields.size()>0)
                    {
                        columnNames.addAll((Vector) udfMultiFields.get(1));
                        lableNames.addAll((Vector) udfMultiFields.get(3));
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }  
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                }
            } else if (notifType.equals("AddedNotes_E-Mail")) {
                try {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                                "$Technician", closeRequestURL, "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$NoteMadeBy",
                                "$NoteTime", "$NoteDesc", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode","$ITService"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                                bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"),
                                bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.notemaker"),
                                bnd.getString("sdp.requests.common.notetime"), bnd.getString("sdp.requests.common.notedesc"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected")
                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                                "$Technician", closeRequestURL, "$RequestAge", "$RequestType", "$NoteMadeBy",
                                "$NoteTime", "$NoteDesc", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode","$ITService"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                                bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.requests.common.requesttype"),
                                bnd.getString("sdp.requests.common.notemaker"), bnd.getString("sdp.requests.common.notetime"), bnd.getString("sdp.requests.common.notedesc"),
                                bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected")
                            };
                        }
                    } else {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                                "$Technician", closeRequestURL, "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$NoteMadeBy",
                                "$NoteTime", "$NoteDesc", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                                bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"),
                                bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.notemaker"),
                                bnd.getString("sdp.requests.common.notetime"), bnd.getString("sdp.requests.common.notedesc"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")
                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                                "$Technician", closeRequestURL, "$RequestAge", "$RequestType", "$NoteMadeBy",
                                "$NoteTime", "$NoteDesc", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                                bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.requests.common.requesttype"),
                                bnd.getString("sdp.requests.common.notemaker"), bnd.getString("sdp.requests.common.notetime"), bnd.getString("sdp.requests.common.notedesc"),
                                bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")
                            };
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception .....", e);
                }
            } else if (notifType.startsWith("Auto_IM_")) {
                // AutoNotifs
                try {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", requestURL, "$ProductName",
                                "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$EditorName"

                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                                bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"),
                                bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"),
                                bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected"),bnd.getString("sdp.requests.newrequest.editor.name")

                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", requestURL, "$ProductName",
                                "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$EditorName"

                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                                bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"),
                                bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"),
                                bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected"),bnd.getString("sdp.requests.newrequest.editor.name")

                            };
                        }
                    } else {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", requestURL, "$ProductName",
                                "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$EditorName"

                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                                bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"),
                                bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"),
                                bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected"),bnd.getString("sdp.requests.newrequest.editor.name")

                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", requestURL, "$ProductName",
                                "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$EditorName"

                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                                bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"),
                                bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"),
                                bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected"),bnd.getString("sdp.requests.newrequest.editor.name")

                            };
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception .....", e);
                }
            } else if (notifType.equals("ApproveAction_Request")) {
                try {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$RequestApprovalStatus", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName",
                                "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                "$ApproveStatus", "$ActedOn", "$ApproveComments", "$ApprovalSentTo", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType"
                                ,"$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.approve.requeststatus"), bnd.getString("sdp.requests.common.queue"),
                                bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                                bnd.getString("sdp.approve.apprstatus"), bnd.getString("sdp.approve.appraction"), bnd.getString("sdp.approve.apprcomments"), bnd.getString("sdp.approve.approvalsentto"),
                                bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),bnd.getString("sdp.request.serviceaffected")

                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$RequestApprovalStatus", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName",
                                "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                "$ApproveStatus", "$ActedOn", "$ApproveComments", "$ApprovalSentTo","$RequestType","$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.approve.requeststatus"), bnd.getString("sdp.requests.common.queue"),
                                bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                                bnd.getString("sdp.approve.apprstatus"), bnd.getString("sdp.approve.appraction"), bnd.getString("sdp.approve.apprcomments"), bnd.getString("sdp.approve.approvalsentto"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected")
                            };
                        }
                    } else {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$RequestApprovalStatus", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName",
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                "$ApproveStatus", "$ActedOn", "$ApproveComments", "$ApprovalSentTo", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType"
                                , "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"
                            };
                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.approve.requeststatus"), bnd.getString("sdp.requests.common.queue"),
                                bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                                bnd.getString("sdp.approve.apprstatus"), bnd.getString("sdp.approve.appraction"), bnd.getString("sdp.approve.apprcomments"), bnd.getString("sdp.approve.approvalsentto"),
                                bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")
                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$RequestApprovalStatus", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName",
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                "$ApproveStatus", "$ActedOn", "$ApproveComments", "$ApprovalSentTo", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.approve.requeststatus"), bnd.getString("sdp.requests.common.queue"),
                                bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                                bnd.getString("sdp.approve.apprstatus"), bnd.getString("sdp.approve.appraction"), bnd.getString("sdp.approve.apprcomments"), bnd.getString("sdp.approve.approvalsentto"),
                                bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")

                            };
                        }

                    }
                    // Request UDF gathering as in the other request branches, single-value fields
                    // first and multi-value ones appended.
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields");
                    Vector udfMultiFields=HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields");
                    Vector columnNames = new Vector();
                    Vector lableNames = new Vector();
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0)
                    {
                        columnNames = (Vector) UDF_FIELDS.get(1);
                        lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();

                    }
                    if(udfMultiFields!= null && udfMultiFields.size()>0)
                    {
                        columnNames.addAll((Vector) udfMultiFields.get(1));
                        lableNames.addAll((Vector) udfMultiFields.get(3));
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                }
            } else if (notifType.equals("ProblemCreated") || notifType.equals("ProblemCreated_SMS") || notifType.equals("ProblemAssigned") || notifType.equals("ProblemAssigned_SMS")
                    || notifType.equals("IncidentAssociated") || notifType.equals("IncidentDetached") || notifType.equals("ProblemClosed")
                    || notifType.equals("PR_NOT_TECH") || notifType.equals("PR_NOT_REQ") || notifType.equals("PR_NOT_GNRL")) {
                options = new String[]
                {
                    "$ProblemID", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Urgency",
                    "$Category", "$SubCategory", "$Item", "$ReportedBy", "$Solution", "$WorkAround", "$Symptoms", "$RootCause",
                    "$Impact", "$ImpactDesc", problemURL, "$Technician", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"

                };

                values = new String[]
                {
                    bnd.getString("sdp.problem.problemId"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.requests.common.duedate"), bnd.getString("sdp.itil.common.title"),
                    bnd.getString("sdp.common.description"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.itil.common.urgency"),
                    bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.problem.details.requestedby"),
                    bnd.getString("sdp.problem.resolution"), bnd.getString("sdp.problem.workaround"), bnd.getString("sdp.problem.symptoms"), bnd.getString("sdp.problem.rootcause"),
                    bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.admin.notification.problem.link"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.requests.common.site"),
                    bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                    bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")
                };
                try {
                    // Read with the same layout as the request fields: column names at index 1,
                    // labels at index 3.
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFields("Problem_Fields");
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0) {
                        Vector columnNames = (Vector) UDF_FIELDS.get(1);
                        Vector lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                }

            } else if (notifType.equals("Change_Status") || notifType.equals("ChangeCreated") || notifType.equals("ChangeCreated_SMS") || notifType.equals("ChangeAssigned")
                    || notifType.equals("ChangeAssigned_SMS") || notifType.equals("ProblemAssociated") || notifType.equals("ProblemDetached")
                    || notifType.equals("ChangeClosed") || notifType.equals("Approval_Change") || notifType.equals("Notify_Change") || notifType.equals("ApproveAction_Change")
                    || notifType.equals("ChangeIncidentAssociated") || notifType.equals("ChangeIncidentDetached") || notifType.equals("Change_SLA")
                    || notifType.equals("ChangeRoleRemoval") ||notifType.equals("ProjectAssociated") ||notifType.equals("ProjectDetached") ||notifType.equals("Notify_Project_onChange_Closed_Cancelled_Rejected") || notifType.equals("Notify_Project_onChange_Deletion") || notifType.equals("Change_Edit")) {

                // Fields common to every change type, keyed by placeholder with the localized
                // label as value.
                map.put("$ChangeID", bnd.getString("sdp.change.changeId"));
                map.put("$CreatedTime", bnd.getString("sdp.change.createdtime"));
                map.put("$ScheduledStartTime", bnd.getString("sdp.common.scheduledstarttime"));
                map.put("$ScheduledEndTime", bnd.getString("sdp.tasks.ScheduledEndTime"));
                map.put("$CompletedTime", bnd.getString("sdp.change.completedtime"));
                map.put("$Title", bnd.getString("sdp.itil.common.title"));
                map.put("$Description", bnd.getString("sdp.common.description"));
                map.put("$Priority", bnd.getString("sdp.requests.common.priority"));
                map.put("$Urgency", bnd.getString("sdp.itil.common.urgency"));
                map.put("$ChangeType", bnd.getString("sdp.home.globalview.changetype"));
                map.put("$Category", bnd.getString("sdp.requests.common.category"));
                map.put("$SubCategory", bnd.getString("sdp.common.subcategory"));
                map.put("$Item", bnd.getString("sdp.common.item"));
                map.put("$BackOut", bnd.getString("sdp.change.backout"));
                map.put("$Impact", bnd.getString("sdp.change.impact"));
                map.put("$ImpactDesc", bnd.getString("sdp.problem.impactdetails"));
                map.put("$Site", bnd.getString("sdp.requests.common.site"));
                map.put("$siteDescription", bnd.getString("sdp.requests.common.sitedescription"));
                map.put("$siteAddress", bnd.getString("sdp.requests.common.siteaddress"));
                map.put("$siteCity", bnd.getString("sdp.requests.common.sitecity"));
                map.put("$sitePostalcode", bnd.getString("sdp.requests.common.sitepostalcode"));
                map.put("$Group", bnd.getString("sdp.common.queue"));
                map.put("$StageName", bnd.getString("sdp.admin.change.stage"));
                map.put("$StatusName", bnd.getString("sdp.admin.change.status"));
                map.put("$RollOut", bnd.getString("sdp.change.rollout"));
                map.put("$CheckList", bnd.getString("sdp.change.checklist"));
                map.put("$SLAName", bnd.getString("sdp.change.sla.slaName"));
                map.put("$Review", bnd.getString("sdp.change.review"));
                // Type-specific additions: approval action fields, status change comments and
                // setter, or SLA escalation level and time.
                if ("ApproveAction_Change".equals(notifType)) {
                    map.put("$ApproveStatus", bnd.getString("sdp.common.approvalstatus"));
                    map.put("$ActedOn", bnd.getString("sdp.admin.notification.actedon"));
                    map.put("$ApproveComments", bnd.getString("sdp.solution.approvals.approvecomments"));
                    map.put("$ApprovalSentTo", bnd.getString("sdp.approve.approvalsentto"));
                    map.put("$SentOn", bnd.getString("sdp.approve.approval.senton"));
                }
                if ("Change_Status".equals(notifType)) {
                    map.put("$StatusComments", bnd.getString("sdp.change.statuscomments"));
                    map.put("$StatusSetBy", bnd.getString("sdp.change.statussetby"));
                }
                if ("Change_SLA".equals(notifType)) {
                    map.put("$SLAEscLevel", bnd.getString("sdp.change.sla.slaEscLevel"));
                    map.put("$SLAEscTime", bnd.getString("sdp.change.sla.slaEscTime"));
                }
                try {
                    // Change UDFs come from Change_Fields, the table left joined in the Change
                    // query of getQuery4Notification.
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFields("Change_Fields");
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0) {
                        Vector columnNames = (Vector) UDF_FIELDS.get(1);
                        Vector lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev)
                {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                }

                // Subject lines get no link, downtime, role or signature placeholders; these are
                // added only for bodies.
                if (!forSubject) {
                    map.put(changeURL, bnd.getString("sdp.admin.notification.change.link"));
                    map.put("$Downtime", bnd.getString("sdp.change.downtime"));
                    map.put("$ChangeRoles",bnd.getString("sdp.admin.change.allchangeroles"));
                    try
                    {
                        // Each active change role name becomes its own placeholder whose label is
                        // the name itself, so a role named Reviewer adds $Reviewer with label
                        // Reviewer. A failure reading roles is logged and the other placeholders
                        // remain.
                        Map rolemap= CMQueryUtil.getInstance().getActiveChange_RolesMap(null);
                        Iterator roleItr = rolemap.entrySet().iterator();
                        while ( roleItr.hasNext()) 
                        {
                            Map.Entry<Long,String> rolePair = (Map.Entry) roleItr.next();
                            String value=rolePair.getValue();
                            map.put("$"+value,value);
                        }
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.SEVERE, "Exception while adding change roles into notification variables",e);
                    }
                    // The signature is offered for change notification and approval request
                    // bodies; approval requests also get the submitter and, further down, the
                    // approval link.
                    if ("Notify_Change".equals(notifType) || "Approval_Change".equals(notifType)) {
                        map.put("$EmailSignature", bnd.getString("sdp.msp.notification.mailSignature"));
                    }
                    if ("Approval_Change".equals(notifType)) {
                        map.put("$Submitter", bnd.getString("sdp.admin.notification.cabapprovalsubmitter"));
                    }
                    // Change_Edit bodies can list which fields were edited.
                    if("Change_Edit".equals(notifType))
                    {
                        map.put("$EditedFields", bnd.getString("sdp.change.notification.editedFieds"));
                    }
                    // The non-login change link is offered for every change body except approval
                    // actions, approval requests, Notify_Change and role removal.
                    if (!"ApproveAction_Change".equals(notifType) && !"Approval_Change".equals(notifType) && !"Notify_Change".equals(notifType) && !"ChangeRoleRemoval".equals(notifType)) {
                        map.put(nonLoginChangeURL, bnd.getString("sdp.admin.notification.change.nonlogin.link"));
                    }
                    if ("Approval_Change".equals(notifType)) {
                        map.put("$ApprovalLink", bnd.getString("sdp.admin.notification.approvallink"));
                    }
                }
                // Project association types also expose the associated project's id, title and
                // code.
                if(notifType.equals("ProjectAssociated") || notifType.equals("ProjectDetached") || notifType.equals("Notify_Project_onChange_Closed_Cancelled_Rejected"))
                {
                    map.put("$AssocProjectID", bnd.getString("sdp.admin.changenotification.projectid"));
                    map.put("$AssocProjectTitle", bnd.getString("sdp.admin.changenotification.projecttitle"));
                    map.put("$AssocProjectCode", bnd.getString("sdp.admin.changenotification.projectcode"));
                }
                // On project deletion the project fields are added and both change link entries
                // put above are removed; the removed keys are the same variables used when
                // putting, so bare and HTML forms both match, and for subjects the removal finds
                // nothing.
                if(notifType.equals("Notify_Project_onChange_Deletion"))
                {
                    map.put("$AssocProjectID", bnd.getString("sdp.admin.changenotification.projectid"));
                    map.put("$AssocProjectTitle", bnd.getString("sdp.admin.changenotification.projecttitle"));
                    map.put("$AssocProjectCode", bnd.getString("sdp.admin.changenotification.projectcode"));
                    map.remove(changeURL);
                    map.remove(nonLoginChangeURL);
                }
            } else if (notifType.equals("NotifyAssocEntity_AllTask_Close") || notifType.equals("NotifyAssocEntity_TasksOverdue") || notifType.equals("NotifyOwner_TasksOverdue") || notifType.equals("Task_Assign") || notifType.equals("Notify_Task_Reassign") || notifType.equals("Notify_Task_Rescheduled") || notifType.equals("Notify_Task_Worklog") || notifType.equals("Notify_DepTasks_Overdue") || notifType.equals("NotifyAssocEntity_TaskRescheduled") || notifType.equals("NotifyAssocEntity_Task_Close") || notifType.equals("TaskCloseDepNotify_E-Mail") || notifType.equals("TaskCloseDepGroupNotify") || notifType.equals("Task_GroupAssign")) {
                options = new String[]
                {
                    "$TaskId", "$TaskTitle", "$Owner", "$Group", "$Status", "$Priority", "$TaskType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$TaskDescription", "$TaskComments", taskURL, "$AssociatedModule", "$AssociatedID", "$AssociatedTitle", "$AssociatedOwner", associatedModuleURL,"$AdditionalCost","$PercentageOfComplition","$CreatedDate","$CreatedBy","$EstimatedEffort"
                };

                values = new String[]
                {
                    bnd.getString("sdp.task.taskid"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.common.owner"), bnd.getString("sdp.common.queue"), bnd.getString("sdp.tasks.Status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.project.taskattribute.tasktype"), bnd.getString("sdp.tasks.ScheduledStartTime"), bnd.getString("sdp.tasks.ScheduledEndTime"), bnd.getString("sdp.tasks.ActualStartTime"), bnd.getString("sdp.tasks.ActualEndTime"), bnd.getString("sdp.common.desc"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.common.tasklink"), bnd.getString("sdp.tasks.associatedmodule"), bnd.getString("sdp.tasks.associatedid"), bnd.getString("sdp.tasks.associatedtitle"), bnd.getString("sdp.tasks.associatedowner"), bnd.getString("sdp.tasks.associatedlink"),bnd.getString("sdp.project.taskattribute.addtionalcost"),bnd.getString("sdp.project.taskattribute.perofcompletion"),bnd.getString("sdp.requests.common.createddate"),bnd.getString("sdp.requests.viewrequest.createdby"),bnd.getString("sdp.project.taskattribute.estimatedeffort")
                };
            } else if (notifType.equals("Notify_ProjectAssign") || notifType.equals("Notify_ProjectReAssign") || notifType.equals("Notify_ProjectCommets")) {
                options = new String[]
                {
                    "$ProjectID", "$ProjectCode", "$Title", "$Description", "$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime","$Site","$Comment", projectURL
                };

                values = new String[]
                {
                    bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.projectattribute.description"), bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"),bnd.getString("sdp.requests.common.site"),bnd.getString("sdp.common.comments"), bnd.getString("sdp.project.projectattribute.projectlink")
                };
                try {
                    // Project UDFs are read with the same index layout, column names at 1 and
                    // labels at 3.
                    Vector udf_fields = HdServiceDeskUtil.getInstance().getUserDefinedFields("Project_Fields");
                    if (udf_fields != null && udf_fields.size()>0) {
                        Vector columnNames = (Vector) udf_fields.get(1);
                        Vector lableNames = (Vector) udf_fields.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ex);
                }
            } else if (notifType.equals("Notify_Change_ProjectClosed_Cancelled") || notifType.equals("Notify_Project_ChangeReject_Closed") || notifType.equals("Notify_Change_to_project_association") || notifType.equals("Notify_Change_to_project_dissociation") )
            {
                options = new String[]   //These are the project table info
                {
                    "$ProjectID", "$ProjectCode", "$Title", "$Description", "$AssocChangeID", "$AssocChangeTitle","$AssocChangeStatus","$AssocChangeStage","$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime","$Site","$Comment", projectURL
                };

                values = new String[]
                {
                    bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.projectattribute.description"),  bnd.getString("sdp.project.associatedchangeid"), bnd.getString("sdp.project.associatedchangetitle"),bnd.getString("sdp.project.associatedchangestatus"),bnd.getString("sdp.project.associatedchangestage"),bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"),bnd.getString("sdp.requests.common.site"),bnd.getString("sdp.common.comments"),bnd.getString("sdp.project.projectattribute.projectlink")
                };
                try {
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFields("Project_Fields");
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0) {
                        Vector columnNames = (Vector) UDF_FIELDS.get(1);
                        Vector lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                }    
            }else if (notifType.equals("Notify_Change_on_project_deletion")) 
            {
                options = new String[]
                {
                   "$ProjectID", "$ProjectCode", "$Title", "$Description", "$AssocChangeID", "$AssocChangeTitle","$AssocChangeStatus","$AssocChangeStage","$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime", "$Site", "$Comment" 
                };

                values = new String[]
                {
                    bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.projectattribute.description"),  bnd.getString("sdp.project.associatedchangeid"), bnd.getString("sdp.project.associatedchangetitle"),bnd.getString("sdp.project.associatedchangestatus"),bnd.getString("sdp.project.associatedchangestage"),bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"),bnd.getString("sdp.requests.common.site"),bnd.getString("sdp.common.comments") 
                };
                try {
                    Vector udf_fields = HdServiceDeskUtil.getInstance().getUserDefinedFields("Project_Fields");
                    if (udf_fields != null && udf_fields.size()>0) {
                        Vector columnNames = (Vector) udf_fields.get(1);
                        Vector lableNames = (Vector) udf_fields.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ex);
                } 
            }else if(notifType.contains("comment-mention") || notifType.contains("comment-reply"))
            {
                options = new String[]
                {
                    "$Username","$CommentId","$ParentCommentId","$ParentCommentOwner","$CreatedTime","$Entity","$EntityTitle","$ParentEntity","$ParentEntityTitle","$CommentOwner","$EntityLink","$EntityOwner","$Comment"
                };

                values = new String[]
                {
                    bnd.getString("com.me.admin.telephony.user.name"), bnd.getString("sdp.comment.comment.id"),bnd.getString("sdp.comment.parentcomment.id"),bnd.getString("sdp.comment.parentcomment.owner"), bnd.getString("sdp.project.taskattribute.createddate"),bnd.getString("sdp.comment.entity"),bnd.getString("sdp.comment.entity.title"),bnd.getString("sdp.comment.parententity"),bnd.getString("sdp.comment.parententity.title"), bnd.getString("sdp.comment.owner"),bnd.getString("sdp.comment.entity.link"),bnd.getString("sdp.comment.entity.owner"),bnd.getString("sdp.project.projectattribute.comment")
                };
            }
            else if (notifType.equals("Notify_MileStoneAssign") || notifType.equals("Notify_MileStoneReAssign") || notifType.equals("Notify_MileStoneClose") || notifType.equals("Notify_AllMileStoneClose") || notifType.equals("Notify_MileStoneOverDue") || notifType.equals("Notify_Project_MileStoneReScheduled") || notifType.equals("Notify_MileStoneReScheduled") || notifType.equals("Notify_Project_MileStoneProjectionChanged")) {
                options = new String[]
                {
                    "$MileStoneID", "$Title", "$Description", "$ProjectID", "$ProjectCode", "$ProjectTitle", "$ProjectOwner", "$ScheduleStart", "$ScheduleEnd", "$ProjectEnd", "$ActualStart", "$ActualEnd", "$Status", "$Owner", "$Priority", "$EstimatedHours", "$ActualHours", "$CreatedBy", "$CreatedTime", "$Comment",milestoneURL,projectURL
                };
                values = new String[]
                {
                    bnd.getString("sdp.project.milestoneattribute.milestoneid"), bnd.getString("sdp.project.milestoneattribute.title"), bnd.getString("sdp.project.milestoneattribute.description"), bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.milestone.assocprojecttitle"), bnd.getString("sdp.milestone.assocprojectowner"), bnd.getString("sdp.project.milestoneattribute.scheduledstarttime"), bnd.getString("sdp.project.milestoneattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.milestoneattribute.actualstarttime"), bnd.getString("sdp.project.milestoneattribute.actualendtime"), bnd.getString("sdp.project.milestoneattribute.statusid"), bnd.getString("sdp.project.milestoneattribute.ownerid"), bnd.getString("sdp.project.milestoneattribute.priorityid"), bnd.getString("sdp.project.milestoneattribute.estimatedhours"), bnd.getString("sdp.project.milestoneattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"), bnd.getString("sdp.common.comments"),bnd.getString("sdp.project.milestoneattribute.milestonelink"),bnd.getString("sdp.project.projectattribute.projectlink")
                };
            } else if (notifType.equals("Announcement_Notify")) {
                options = new String[]
                {
                    "$StartDate", "$EndDate", "$AnnouncementTitle", "$CreatedBy", "$AnnouncementDescription"
                };

                values = new String[]
                {
                    bnd.getString("sdp.common.startdate"), bnd.getString("sdp.common.enddate"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.reports.customReport.createdby"), bnd.getString("sdp.common.desc")
                };
            } else if (notifType.equals("Notify_ApproveSolution") || notifType.equals("NotifyAdd_UpdateSolution") || notifType.equals("Notify_NewApprovedSolution") || notifType.equals("AcknowledgeUserSolution")) {
                options = new String[]
                {
                    "$Created_By", "$LastUpdated_By", "$Title", "$TopicName", "$Public/Private", "$SolutionId", solutionURL, "$No_Of_Hits", "$CreatedTime", "$LastUpdatedTime", "$SolutionStatus", "$SolutionComments", "$Comments_By", "$Commented_On"
                };

                values = new String[]
                {
                    bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.solutions.newsolution.updatedby"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.solutions.newtopic.name"), bnd.getString("sdp.solution.notificationfeilds.public/private"), bnd.getString("sdp.solution.notificationfeilds.solutionid"), bnd.getString("sdp.solution.notificationfeilds.solutionlink"), bnd.getString("sdp.solution.notificationfeilds.noofhits"), bnd.getString("sdp.solutions.newsolution.createdon"), bnd.getString("sdp.solutions.newsolution.updatedon"), bnd.getString("sdp.solution.notificationfeilds.solutionstatus"), bnd.getString("sdp.solution.notificationfeilds.solstatuscomment"), bnd.getString("sdp.solution.notificationfeilds.commentedby"), bnd.getString("sdp.solution.notificationfeilds.commentson")
                };
            } else if (notifType.equals("ApplyLeaveNotification_E-mail")) {

                options = new String[]
                {
                    "$AppliedBy", "$AppliedFor", "$LeaveType", "$AppliedDate", "$LeaveDuration", "$Comments", "$Queue"
                };

                values = new String[]
                {
                    bnd.getString("sdp.leave.apply.appliedby"), bnd.getString("sdp.leave.apply.appliedfor"), bnd.getString("sdp.leave.leavetype"), bnd.getString("sdp.leave.apply.createddate"), bnd.getString("sdp.leave.leaveduration"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.leave.queue")
                };
            } else if (notifType.equals("CancelLeaveNotification_E-mail")) {
                options = new String[]
                {
                    "$CancelledBy", "$CancelledFor", "$LeaveType", "$CancelledDate", "$LeaveDuration", "$Comments", "$Queue"
                };

                values = new String[]
                {
                    bnd.getString("sdp.leave.cancel.cancelledby"), bnd.getString("sdp.leave.cancel.cancelledfor"), bnd.getString("sdp.leave.leavetype"), bnd.getString("sdp.leave.cancel.cancelleddate"), bnd.getString("sdp.leave.leaveduration"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.leave.queue")
                };
            } else if (notifType.startsWith(SDUtil.emailBusinessRuleStr)
                    || notifType.startsWith(SDUtil.smsBusinessRuleStr)) {
                options = new String[]
                {
                    "$BusinessRuleName", "$RequestId", "$Title", "$Priority", "$Level", "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                    "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", requestURL, "$ProductName",
                    "$Technician", closeRequestURL, "$RequestAge","$Urgency","$Impact","$ImpactDetails","$RequestType","$CreatedBy"
                };

                values = new String[]
                {
                    bnd.getString("sdp.admin.brule.name"), bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.level"),
                    bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"),bnd.getString("sdp.itil.common.urgency"),bnd.getString("sdp.problem.impact"),bnd.getString("sdp.problem.impactdetails"),bnd.getString("sdp.requests.common.requesttype"),bnd.getString("sdp.requests.viewrequest.createdby")

                };
            } else {
                logger.log(Level.SEVERE, "This notification type is not currently supported : {0}", notifType);
                return list;
            }
        } else {
            // Request notifications
            try {
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                        options = new String[]
                        {
                            "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                            "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                            "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                            "$Technician", closeRequestURL, "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$CreatedBy",
                            "$DueResponseTime", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$OBOUserName"
                        };

                        values = new String[]
                        {
                            bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                            bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                            bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                            bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                            bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"), bnd.getString("sdp.requests.viewrequest.resolution"),
                            bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"),
                            bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                            bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.request.details.responsetime"),
                            bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                            bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),
                            bnd.getString("sdp.request.serviceaffected"), bnd.getString("sdp.common.obouser")
                        };
                    } else {
                        options = new String[]
                        {
                            "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                            "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                            "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                            "$Technician", closeRequestURL, "$RequestAge", "$RequestType", "$CreatedBy", "$DueResponseTime", "$Site", "$siteDescription",
                            "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$OBOUserName"
                        };

                        values = new String[]
                        {
                            bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                            bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                            bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                            bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                            bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"), bnd.getString("sdp.requests.viewrequest.resolution"),
                            bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"),
                            bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.request.details.responsetime"),
                            bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                            bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),
                            bnd.getString("sdp.request.serviceaffected"), bnd.getString("sdp.common.obouser")
                        };
                    }
                } else if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                    options = new String[]
                    {
                        "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                        "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                        "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                        "$Technician", closeRequestURL, "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$DueResponseTime", "$Site",
                        "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$OBOUserName"
                    };

                    values = new String[]
                    {
                        bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                        bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                        bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                        bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                        bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                        bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                        bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"),
                        bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.request.details.responsetime"),
                        bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                        bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.common.obouser")
                    };
                } else {
                    options = new String[]
                    {
                        "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                        "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                        "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                        "$Technician", closeRequestURL, "$RequestAge", "$RequestType", "$DueResponseTime", "$Site", "$siteDescription", "$siteAddress", "$siteCity",
                        "$sitePostalcode", "$OBOUserName"
                    };

                    values = new String[]
                    {
                        bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                        bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                        bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                        bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                        bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                        bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                        bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.requests.common.requesttype"),
                        bnd.getString("sdp.request.details.responsetime"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"),
                        bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),
                        bnd.getString("sdp.common.obouser")
                    };
                }
                // Request UDF gathering, single-value fields first and multi-value ones appended.
                Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields");
                Vector udfMultiFields=HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields");
                Vector columnNames = new Vector();
                Vector lableNames = new Vector();
                if (UDF_FIELDS != null && UDF_FIELDS.size()>0)
                {
                    columnNames = (Vector) UDF_FIELDS.get(1);
                    lableNames = (Vector) UDF_FIELDS.get(3);
                    udf_Lables = lableNames.toArray();
                    udf_Columns = columnNames.toArray();
                }
                if(udfMultiFields!= null && udfMultiFields.size()>0)
                {
                    columnNames.addAll((Vector) udfMultiFields.get(1));
                    lableNames.addAll((Vector) udfMultiFields.get(3));
                    udf_Lables = lableNames.toArray();
                    udf_Columns = columnNames.toArray();
                }
            } catch (Exception ev) {
                logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
            }
        }

        // Reply, forward, request approval, general problem and solution approval bodies also get
        // $EmailSignature. The arrays are copied into ones a slot longer with the signature last:
        // 25 placeholders become 26, index 25 being $EmailSignature.
        if (notifType.equals("RequestReply_E-Mail") || notifType.equals("RequestForward_E-Mail") || notifType.equals("Approval_Request") || notifType.equals("PR_NOT_GNRL") || notifType.equals("Notify_ApproveSolution")) {
            // options is still null when the branch above failed before assigning it; the type is
            // then reported as unsupported and an empty list is returned.
            if (options == null) {
                logger.log(Level.SEVERE, "This notification type is not currently supported : {0}", notifType);
                return list;
            }
            if (!forSubject) {
                int len = options.length;
                String temp1[] = new String[len + 1];
                String temp2[] = new String[len + 1];
                for (int j = 0; j < len; j++) {
                    temp1[j] = options[j];
                    temp2[j] = values[j];
                }
                temp1[len] = "$EmailSignature";
                temp2[len] = bnd.getString("sdp.msp.notification.mailSignature");
                options = temp1;
                values = temp2;
            }
        }
        // Pairs options[i] with values[i]; every branch writes both arrays in the same order so
        // labels line up, and values must be at least as long as options.
        for (int i = 0; options != null && i < options.length; i++) {
            CommonListForm clf = new CommonListForm();
            clf.setId(options[i]);
            clf.setName(values[i]);
            map.put(options[i], values[i]);
        }
        try {
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {}
            // The list is built from the whole map, so change-type entries put directly and merged
            // array entries come out together.
            list = ServiceDeskUtil.getAsArrayList(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // UDF entries are keyed $ plus the label and valued with the column name, unlike the fixed
        // entries whose value is a label; label Asset Tag with column UDF_CHAR1 adds $Asset Tag
        // mapping to UDF_CHAR1. Both arrays come from the same vector pair, and the list is
        // rebuilt afterwards so these entries appear in it.
        if (udf_Lables != null) {
            for (int j = 0; j < udf_Lables.length; j++) {
                CommonListForm clf1 = new CommonListForm();
                clf1.setId("$" + udf_Lables[j].toString());
                clf1.setName(udf_Columns[j].toString());
                logger.log(Level.FINE, "Notification list Column  : {0}", clf1.getId());
                logger.log(Level.FINE, "Notification list Lable : {0}", clf1.getName());
                map.put("$" + udf_Lables[j].toString(), udf_Columns[j].toString());
            }
            try {
                list = ServiceDeskUtil.getAsArrayList(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

	/**
	 * Decides from a bare column name whether its value is a date: any name containing DATE
	 * matches, case-sensitively, then a fixed list is checked. LEAVEDATE matches on the substring,
	 * CREATEDTIME through the list, while createddate and WorkOrder.CREATEDTIME match neither. A
	 * null name fails at indexOf.
	 */
	public boolean isDateColumn(String columnName) {
		if (columnName.indexOf("DATE") >= 0) {
			return true;
		}
		// Covers time columns such as CREATEDTIME, DUEBYTIME and RESOLVEDTIME whose names lack
		// DATE; comparison is exact and case-sensitive.
		String[] dateColumns = { "CREATEDTIME", "DUEBYTIME", "FROMDATE",
				"TODATE", "FR_DUETIME", "LEAVEDATE", "CREATEDDATE",
				"SENT_DATE", "ACTION_DATE", "REPORTEDTIME",
				"SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "DATE_FROM",
				"DATE_TO", "TASKDATE", "COMPLETEDTIME", "RESOLVEDTIME" };
		for (int i = 0; i < dateColumns.length; i++) {
			if (dateColumns[i].equals(columnName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bulk toggle: statuses pair with types by index, extra statuses are ignored, and fewer
	 * statuses than types returns null without changes. All NotificationContent rows are loaded
	 * once and each change is applied in memory through the single-type overload with commit
	 * false, so nothing is saved until the optional update here.
	 */
	public DataObject updateNotificationStatus(String[] notifyType,
			Boolean[] status, Boolean commit) throws Exception {
		logger.log(Level.FINE, "in updateNotificationStatus ####");
		if (notifyType.length > status.length) {
			logger
					.log(
							Level.FINE,
							"Not sufficient Notification Status provided. Notifications:"
									+ notifyType.length + " Statuses:"
									+ status.length + "  Returning");
			return null;
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("NotificationContent"));
		sql.addSelectColumn(Column.getColumn("NotificationContent",
				"NOTIFICATIONCONTENTID"));
		sql.addSelectColumn(Column.getColumn("NotificationContent",
				"NOTIFICATIONTYPE"));
		sql.addSelectColumn(Column
				.getColumn("NotificationContent", "ISENABLED"));

		// No criteria is set, so the id, type name and enabled flag of every notification type are
		// read.
		DataObject daob = DataAccessUtil.getInstance().get(sql);
		if (daob.containsTable("NotificationContent")) {
			// A null status makes the single overload return early, leaving that type unchanged
			// while the others are still set.
			for (int i = 0; i < notifyType.length; i++) {
				updateNotificationStatus(notifyType[i], status[i],
						Boolean.valueOf(false), daob);
			}
			// A null commit counts as false; with commit true the result of ResourcesUtil.update
			// is returned, otherwise the modified but unsaved data object.
			if (commit != null && commit) {
				DataObject updatedDO = ResourcesUtil.getInstance()
						.update(daob);
				return updatedDO;
			} else {
				return daob;
			}
		} else {
			// With no NotificationContent rows the data object is returned untouched.
			logger
					.log(Level.INFO,
							"DataObject does not contain NOTIFICATIONCONTENT table");
		}
		return daob;
	}

	/**
	 * Sets ISENABLED for one notification type. When userDO already holds NotificationContent rows
	 * they are edited in place, so several calls can share one data object and be saved together;
	 * otherwise only that type's row is queried. A null status returns null before anything is
	 * read.
	 */
	public DataObject updateNotificationStatus(String notifyType,
			Boolean status, Boolean commit, DataObject userDO)
			throws Exception {
		logger.log(Level.FINE, "in updateNotificationStatus @@@");
		if (status == null) {
			logger.log(Level.INFO, "NULL status passed for update. returning");
			return null;
		}
		DataObject daob = null;
		Criteria cr = new Criteria(Column.getColumn("NotificationContent",
				"NOTIFICATIONTYPE"), notifyType, QueryConstants.EQUAL);
		if (userDO != null && userDO.containsTable("NotificationContent")) {
			daob = userDO;
		} else {
			SelectQueryImpl sql = new SelectQueryImpl(Table
					.getTable("NotificationContent"));
			sql.addSelectColumn(Column.getColumn("NotificationContent",
					"NOTIFICATIONCONTENTID"));
			sql.addSelectColumn(Column.getColumn("NotificationContent",
					"NOTIFICATIONTYPE"));
			sql.addSelectColumn(Column.getColumn("NotificationContent",
					"ISENABLED"));
			sql.setCriteria(cr);
			// Single-type query; the same criteria is reused for the in-memory row lookup below.
			daob = DataAccessUtil.getInstance().get(sql);
		}

		if (daob.containsTable("NotificationContent")) {
			// The same criteria selects the row in memory; an unknown type is logged and the data
			// object comes back unchanged.
			Row notRow = daob.getRow("NotificationContent", cr);
			if (notRow != null) {
				notRow.set("ISENABLED", status);
				daob.updateRow(notRow);
				// A null commit counts as false, returning the edited but unsaved data object.
				if (commit != null && commit) {
					DataObject updatedDO = ResourcesUtil.getInstance()
							.update(daob);
					return updatedDO;
				} else {
					return daob;
				}
			} else {
				logger.log(Level.INFO, "no such notification ["
						+ notifyType + "] found");
			}
		} else {
			logger
					.log(
							Level.INFO,
							"no such notification ["
									+ notifyType
									+ "] found or DataObject is empty");
		}
		return daob;
	}


	/**
	 * Loads a request together with one conversation: the base query in conversation mode inner
	 * joins Conversation and ConversationDescription, so if the conversation does not belong to
	 * the request or has no description, no row is returned.
	 */
	public SelectQueryImpl getQueryForConversationThread(Long woID,
			Long conversationID) {

		// Conversation mode joins SDUser, and through it AaaUser and the contact tables, from the
		// conversation's requester instead of the request's.
		SelectQueryImpl conversationSQL = getBaseWorkOrderQuery(true);		
		conversationSQL.addSelectColumn(Column
				.getColumn("Conversation", "*"));
		conversationSQL.addSelectColumn(Column
				.getColumn("ConversationDescription", "*"));

		Criteria workorderCriteria = new Criteria(Column.getColumn(
				"WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		Criteria conversationCriteria = new Criteria(Column.getColumn(
				"Conversation", "CONVERSATIONID"), conversationID,
				QueryConstants.EQUAL);

		// Both filters must hold: the request id and the conversation id.
		conversationSQL.setCriteria(workorderCriteria
				.and(conversationCriteria));
		return conversationSQL;

	}    

	/**
	 * The request with one message of its thread: a conversation ("CONVERSATION", as above) or a
	 * notification sent from it (its Notification and NotificationToDesc rows).
	 */
	public SelectQueryImpl getQueryForConversationThread(Long woID, Long id, String type) {
		// Only the exact string CONVERSATION takes the conversation path; every other type, null
		// included, treats id as a notification id.
		if ("CONVERSATION".equals(type)) {
			return getQueryForConversationThread(woID, id);
		}
		SelectQueryImpl notificationSQL = getBaseWorkOrderQuery();
		// Inner joins through Notify_WorkOrder keep the notification only if it is linked to this
		// request; NotificationToDesc is left joined so a notification without a description row
		// is still returned.
		notificationSQL.addJoin(new Join("WorkOrder", "Notify_WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN));
		notificationSQL.addJoin(new Join("Notify_WorkOrder", "Notification", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.INNER_JOIN));
		notificationSQL.addJoin(new Join("Notification", "NotificationToDesc", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.LEFT_JOIN));
		notificationSQL.addSelectColumn(Column.getColumn("Notification", "*"));
		notificationSQL.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
		notificationSQL.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), id, QueryConstants.EQUAL)));
		return notificationSQL;
	}

	/**
	 * Variant joining the request's own requester, used by getQuery4Notification and the
	 * notification thread query.
	 */
	public SelectQueryImpl getBaseWorkOrderQuery() {
		return getBaseWorkOrderQuery(false);
	}

	/**
	 * Builds the shared request query: WorkOrder with its threaded, state and description rows as
	 * inner joins, so all three must exist, plus left-joined lookups for the fields request
	 * placeholders read. Aliases keep the several AaaUser and SDUser roles apart. No criteria is
	 * set; callers add their own filter.
	 */
	public SelectQueryImpl getBaseWorkOrderQuery(boolean isConversation) {

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] baseTableColumns19 = new String[] { "WORKORDERID" };
		String[] referencedTableColumns19 = new String[] { "THD_WOID" };
		// Links WorkOrder.WORKORDERID to WorkOrder_Threaded.THD_WOID; getURL4Module reads the
		// request id from this table's WORKORDERID.
		Join join19 = new Join("WorkOrder", "WorkOrder_Threaded",
				baseTableColumns19, referencedTableColumns19, Join.INNER_JOIN);
		sq.addJoin(join19);

		String[] column1 = new String[] { "WORKORDERID" };
		// WorkOrderStates is reached through the threaded row's WORKORDERID, not straight from
		// WorkOrder.
		Join join1 = new Join("WorkOrder_Threaded", "WorkOrderStates", column1, column1,
				Join.INNER_JOIN);
		sq.addJoin(join1);

		String[] column111 = new String[] { "WORKORDERID" };
		Join join111 = new Join("WorkOrder", "WorkOrderToDescription",
				column111, column111, Join.INNER_JOIN);
		sq.addJoin(join111);

		Join join2 = new Join("WorkOrder", "WorkOrder_Fields", column1,
				column1, Join.LEFT_JOIN);
		sq.addJoin(join2);

		// Chooses whose SDUser row is joined: the conversation requester in conversation mode, the
		// request's requester otherwise. Exactly one unaliased SDUser join is added in either
		// case.
		if (isConversation) {
			String[] workorder_Column = { "WORKORDERID" };
			String[] conversation_Column = { "WORKORDERID" };

			Join join_Workorder_Conversation = new Join("WorkOrder",
					"Conversation", workorder_Column, conversation_Column,
					Join.INNER_JOIN);
			sq.addJoin(join_Workorder_Conversation);

			String[] column31 = new String[] { "REQUESTERID" };
			String[] column32 = new String[] { "USERID" };
			Join join3 = new Join("Conversation", "SDUser", column31, column32,
					Join.LEFT_JOIN);
			sq.addJoin(join3);

			String[] conversation_ConvColumn = { "CONVERSATIONID" };
			String[] conversationDesc_Column = { "CONVERSATIONID" };

			Join join_Conversation_ConversationDesc = new Join("Conversation",
					"ConversationDescription", conversation_ConvColumn,
					conversationDesc_Column, Join.INNER_JOIN);
			sq.addJoin(join_Conversation_ConversationDesc);

		} else {
			String[] column31 = new String[] { "REQUESTERID" };
			String[] column32 = new String[] { "USERID" };
			Join join3 = new Join("WorkOrder", "SDUser", column31, column32,
					Join.LEFT_JOIN);
			sq.addJoin(join3);
		}

		String[] column41 = new String[] { "USERID" };
		String[] column42 = new String[] { "USER_ID" };
		// The unaliased AaaUser, and so the contact tables joined from it, belong to that
		// requester; every other AaaUser join below carries an alias.
		Join join4 = new Join("SDUser", "AaaUser", column41, column42,
				Join.LEFT_JOIN);
		sq.addJoin(join4);

		String[] column5 = new String[] { "MODEID" };
		Join join5 = new Join("WorkOrder", "ModeDefinition", column5, column5,
				Join.LEFT_JOIN);
		sq.addJoin(join5);

		String[] column6 = new String[] { "SLAID" };
		Join join6 = new Join("WorkOrder", "SLADefinition", column6, column6,
				Join.LEFT_JOIN);
		sq.addJoin(join6);

		String[] column71 = new String[] { "SITEID" };
		String[] column72 = new String[] { "SITEID" };
		Join join71 = new Join("WorkOrder", "SiteDefinition", column71,
				column72, Join.LEFT_JOIN);
		sq.addJoin(join71);

		String[] column73 = new String[] { "SITEID" };
		String[] column74 = new String[] { "ORG_ID" };
		// SiteDefinition.SITEID is matched to SDOrganization.ORG_ID; the site name and description
		// placeholders read SDOrganization.
		Join join72 = new Join("SiteDefinition", "SDOrganization", column73,
				column74, Join.LEFT_JOIN);
		sq.addJoin(join72);

		String[] column8 = new String[] { "STATUSID" };
		Join join8 = new Join("WorkOrderStates", "StatusDefinition", column8,
				column8, Join.LEFT_JOIN);
		sq.addJoin(join8);

		String[] column9 = new String[] { "CATEGORYID" };
		Join join9 = new Join("WorkOrderStates", "CategoryDefinition", column9,
				column9, Join.LEFT_JOIN);
		sq.addJoin(join9);

		String[] column10 = new String[] { "PRIORITYID" };
		Join join10 = new Join("WorkOrderStates", "PriorityDefinition",
				column10, column10, Join.LEFT_JOIN);
		sq.addJoin(join10);

		String[] column11 = new String[] { "LEVELID" };
		Join join11 = new Join("WorkOrderStates", "LevelDefinition", column11,
				column11, Join.LEFT_JOIN);
		sq.addJoin(join11);

		String[] column12 = new String[] { "REQUESTID" };
		// Uses column1 (WORKORDERID) on the WorkOrder side against RequestResolution.REQUESTID.
		Join join12 = new Join("WorkOrder", "RequestResolution", column1,
				column12, Join.LEFT_JOIN);
		sq.addJoin(join12);

		String[] column131 = new String[] { "WORKORDERID" };
		String[] column132 = new String[] { "WORKORDERID" };
		// A request with several WorkOrderToCI rows yields one joined row per CI; only RESOURCEID
		// and RESOURCENAME of Resources are selected.
		Join join13 = new Join("WorkOrder", "WorkOrderToCI", column131,
				column132, Join.LEFT_JOIN);
		sq.addJoin(join13);

		String[] column1311 = new String[] { "CIID" };
		String[] column1321 = new String[] { "CIID" };
		Join join131 = new Join("WorkOrderToCI", "Resources", column1311,
				column1321, Join.LEFT_JOIN);
		sq.addJoin(join131);

		String[] column141 = new String[] { "DEPTID" };
		String[] column142 = new String[] { "DEPTID" };
		Join join14 = new Join("WorkOrder", "DepartmentDefinition", column141,
				column142, Join.LEFT_JOIN);
		sq.addJoin(join14);

		String[] baseTableColumns15 = new String[] { "USER_ID" };
		String[] referencedTableColumns15 = new String[] { "USER_ID" };
		// Contact info hangs off the unaliased AaaUser by USER_ID, so EMAILID and the other
		// contact columns are the requester's.
		Join join15 = new Join("AaaUser", "AaaUserContactInfo",
				baseTableColumns15, baseTableColumns15, Join.LEFT_JOIN);
		sq.addJoin(join15);

		String[] baseTableColumns16 = new String[] { "CONTACTINFO_ID" };
		String[] referencedTableColumns16 = new String[] { "CONTACTINFO_ID" };
		Join join16 = new Join("AaaUserContactInfo", "AaaContactInfo",
				baseTableColumns16, referencedTableColumns16,
				Join.LEFT_JOIN);
		sq.addJoin(join16);


		String[] baseTableColumns17 = new String[] { "WORKORDERID" };
		String[] referencedTableColumns17 = new String[] { "WORKORDERID" };
		Join join17 = new Join("WorkOrder", "WorkOrder_Queue",
				baseTableColumns17, referencedTableColumns17,
				Join.LEFT_JOIN);
		// Queue link; QueueDefinition supplies the $Group name.
		sq.addJoin(join17);

		String[] baseTableColumns18 = new String[] { "QUEUEID" };
		String[] referencedTableColumns18 = new String[] { "QUEUEID" };
		Join join18 = new Join("WorkOrder_Queue", "QueueDefinition",
				baseTableColumns18, referencedTableColumns18, Join.LEFT_JOIN);
		sq.addJoin(join18);


		String[] base20 = new String[] { "OWNERID" };
		String[] reference20 = new String[] { "USERID" };

		// Owner: SDUser aliased SDOwner from WorkOrderStates.OWNERID, then AaaUser aliased
		// AaaOwner; only their id columns and the owner's FIRST_NAME are selected.
		Join join20 = new Join("WorkOrderStates", "SDUser", base20, reference20,
				"WorkOrderStates", "SDOwner", Join.LEFT_JOIN);
		sq.addJoin(join20);

		String[] base21 = new String[] { "USERID" };
		String[] reference21 = new String[] { "USER_ID" };
		Join join21 = new Join("SDUser", "AaaUser", base21, reference21,
				"SDOwner", "AaaOwner", Join.LEFT_JOIN);
		sq.addJoin(join21);

		String[] base51 = new String[] { "CREATEDBYID" };
		String[] reference51 = new String[] { "USER_ID" };
		// Creator: AaaUser aliased CreatedBy from WorkOrder.CREATEDBYID, with all its columns
		// selected.
		Join join51 = new Join("WorkOrder", "AaaUser", base51, reference51,
				"WorkOrder", "CreatedBy", Join.LEFT_JOIN);
		sq.addJoin(join51);

		String[] column22 = new String[] { "STATUSID" };
		// Approval status is matched on WorkOrderStates.APPR_STATUSID, giving the
		// $RequestApprovalStatus name.
		Join join22 = new Join("WorkOrderStates", "ApprovalStatusDefinition",
				new String[] { "APPR_STATUSID" }, new String[] { "STATUSID" },
				Join.LEFT_JOIN);
		sq.addJoin(join22);

		String[] column23 = new String[] { "URGENCYID" };
		Join join23 = new Join("WorkOrderStates", "UrgencyDefinition", column23,
				column23, Join.LEFT_JOIN);
		sq.addJoin(join23);

		String[] column24 = new String[] { "IMPACTID" };
		Join join24 = new Join("WorkOrderStates", "ImpactDefinition", column24,
				column24, Join.LEFT_JOIN);
		sq.addJoin(join24);

		String[] column25 = new String[] { "REQUESTTYPEID" };
		Join join25 = new Join("WorkOrderStates", "RequestTypeDefinition",
				column25, column25, Join.LEFT_JOIN);
		sq.addJoin(join25);

		String[] column26 = new String[] { "SUBCATEGORYID" };
		Join join26 = new Join("WorkOrderStates", "SubCategoryDefinition",
				column26, column26, Join.LEFT_JOIN);
		sq.addJoin(join26);


		String[] column27 = new String[] { "ITEMID" };
		Join join27 = new Join("WorkOrderStates", "ItemDefinition", column27,
				column27, Join.LEFT_JOIN);
		sq.addJoin(join27);

		String[] column28 = new String[] { "SERVICEID" };
		Join join28 = new Join("WorkOrder", "ServiceDefinition", column28,
				column28, Join.LEFT_JOIN);
		sq.addJoin(join28);

		// Last editor under the alias AaaEditor from WorkOrderStates.EDITORID, read by
		// $EditorName.
		Join editorJoin = new Join("WorkOrderStates", "AaaUser",
				new String[] { "EDITORID" }, new String[] { "USER_ID" },
				"WorkOrderStates", "AaaEditor", Join.LEFT_JOIN);
		sq.addJoin(editorJoin);

		sq.addSelectColumn(Column.getColumn("AaaEditor", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaEditor", "USER_ID"));

		// User referenced by WorkOrder.OBOID under the alias AaaUser_obo, read by $OBOUserName and
		// compared with the recipient in getURL4Module's close link.
		Join oboJoin = new Join("WorkOrder", "AaaUser",
				new String[] { "OBOID" }, new String[] { "USER_ID" },
				"WorkOrder", "AaaUser_obo", Join.LEFT_JOIN);
		sq.addJoin(oboJoin);
		sq.addSelectColumn(Column.getColumn("AaaUser_obo", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser_obo", "USER_ID"));

		Join multiUDFJoin = new Join("WorkOrder", "WorkOrder_Multi_Fields",
				column1, column1, Join.LEFT_JOIN);
		// Multi-value UDF table, the source of the WorkOrder_Multi_Fields columns gathered in
		// getOptionsForType4Call.
		sq.addJoin(multiUDFJoin);
		
		Join shareJoin = new Join("WorkOrder", "WO_Share_Comments",
				column1, column1, Join.LEFT_JOIN);
		// Share comment table read by $TechnicianShareComments and $UserShareComments.
		sq.addJoin(shareJoin);
		
		// SiteDefinition, WorkOrderToCI and WorkOrder_Queue serve only as join links and
		// contribute no columns; SDUser and AaaUser here are the unaliased requester joins.
		sq.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
		sq.addSelectColumn(Column.getColumn("SDUser", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sq.addSelectColumn(Column.getColumn("ModeDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sq.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("ItemDefinition", "*"));	                
		sq.addSelectColumn(Column.getColumn("UrgencyDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("RequestTypeDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("LevelDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("RequestResolution", "*"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*"));
		sq.addSelectColumn(Column.getColumn("SDOwner", "USERID"));
		sq.addSelectColumn(Column.getColumn("AaaOwner", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("CreatedBy", "*"));
		sq.addSelectColumn(Column.getColumn("AaaOwner", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sq.addSelectColumn(Column.getColumn("WorkOrder_Multi_Fields", "*"));
		sq.addSelectColumn(Column.getColumn("WO_Share_Comments", "*"));
		return sq;
	}

   

	/**
	 * Records an escalation mail in WorkOrderHistory: one row per call, owned by the System user
	 * and stamped with the current time, with operation FR_SLA for Request_FR and SLA otherwise,
	 * matching the type getUsersToNofity1 looks up. The description is a JSON object holding
	 * MAILUSER, LEVEL and MAILUSERID.
	 */
	public void createHistoryForEscalationNotification(Long escLevel,String escType, Vector users, Object woId)
		throws Exception {
			String escalationType = "SLA";
			if(escType!=null && escType.equals("Request_FR")){
				escalationType = "FR_SLA";
			}
			Long systemId = HdServiceDeskUtil.getInstance().getUserID("System",true);
			DataObject historyDO = DataAccessUtil.getInstance()
				.constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", woId);
			historyRow.set("OPERATION",escalationType);
			historyRow .set("OPERATIONOWNERID", systemId);
			historyRow.set("OPERATIONTIME",System.currentTimeMillis());
			StringBuffer sb = new StringBuffer();
			// Names are joined with " ," between them and none after the last: users 5 and 7 named
			// A and B give "A ,B", and an empty vector gives an empty string. Each element must be
			// a Long.
			for(int i=0;i<users.size();i++){
				Long uID = (Long)users.get(i);
				sb.append(HdServiceDeskUtil.getInstance().getUserName(uID));
				if(i!=(users.size()-1)){
					sb.append(" ,");
				}
			}
			JSONObject descriptionJson = new JSONObject();
			descriptionJson.put("MAILUSER",sb.toString());
			descriptionJson.put("LEVEL",escLevel);
			// MAILUSERID stores the id vector itself beside LEVEL and the joined names, so the
			// history keeps both readable names and ids.
			descriptionJson.put("MAILUSERID",users);
			sb.toString();
			historyRow.set("DESCRIPTION",  descriptionJson.toString());
			historyDO.addRow(historyRow);
			// Inserts the row at once through ResourcesUtil.add; no transaction is begun here.
			ResourcesUtil.getInstance().add(historyDO);
		}
}
