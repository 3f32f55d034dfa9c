package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil
{
	private HdServiceDeskUtil sdUtil = null;
	private ResourcesUtil rUtil = null;
	private static Logger logger = Logger.getLogger( WorkOrderUtil.class.getName( ) );

	/**
	 * toString returns the stored string, which equals the constant's name for every value.
	 */
	public static enum WOAction {
		TECH_EDIT("TECH_EDIT"),
		TECH_MERGE("TECH_MERGE"),
		TECH_REPLY("TECH_REPLY"),
		TECH_NOTES("TECH_NOTES")
		;
	
		private String gcActionStr = null;
		WOAction(String actionStrArg){
			this.gcActionStr = actionStrArg;
		}
		
		public String toString(){
			return this.gcActionStr;
		}
	}

    /**
	 * Updates the text, date, owner and visibility of an existing note
	 * and records the change in the request history.
	 **/

	public void updateNote( Long noteID, String notesText, Boolean isPublic, Long userID , Long woID ) throws Exception
	{
	    // The note is looked up together with its request, so a note id from another request finds
	    // no row and throws at line 65.
	    DataObject dataObject = getNote( noteID, woID );
		Row rr= dataObject.getRow( "Notes" );
		if( rr == null ){
			throw new Exception( "Note " + noteID + " does not exist for request " + woID );
		}
		// The old text is read before the row is changed, because it becomes the previous value in
		// the history diff.
		String prevValue = (String)rr.get( "NOTESTEXT" );
	    rr.set("NOTESTEXT", notesText );
	    rr.set("NOTESDATE", Long.valueOf( System.currentTimeMillis()) );
	    rr.set("USERID", userID );
	    rr.set( "ISPUBLIC", isPublic );
		Row historyRow = createHistoryRow( woID, userID, "UPDATE" );
		dataObject.addRow( historyRow );
		// The diff row takes its HISTORYID from the history row built just above, so both are
		// saved linked in one update.
		dataObject.addRow( createHistoryDiffRow( historyRow.get("HISTORYID"), "NOTE", prevValue, notesText ) );
		dataObject.updateRow(rr);
		ResourcesUtil.getInstance().update( dataObject );

		// Only technicians' edits move the TECH_NOTES last-update time.
		boolean isTechnician = UserAdminUtil.getInstance().isTechnician(userID);
		if(isTechnician){
			setLastUpdateTimeInDB(woID, WOAction.TECH_NOTES);
		}
	}

	/**
	 * Fetches the note with the given id.
	 * @Param notesId
	 * @return DataObject
	 **/
	public DataObject getNote( Long notesId ) throws Exception
	{
		Criteria crit = new Criteria( Column.getColumn("Notes", "NOTESID"), notesId, 0 );

		DataAccessUtil Dao =	DataAccessUtil.getInstance();

		return Dao.get("Notes" , crit);
	}

	/**
	 * Fetches the note with the given id that belongs to the given request.
	 * @Param notesId, requestID
	 * @return DataObject
	 **/
	public DataObject getNote( Long notesId, Long requestID ) throws Exception
	{
		Criteria crit = new Criteria( Column.getColumn("Notes", "NOTESID"), notesId, 0 );
		crit = crit.and( new Criteria( Column.getColumn("Notes", "WORKORDERID"), requestID, 0 ) );

		DataAccessUtil Dao =	DataAccessUtil.getInstance();
		return Dao.get("Notes" , crit);
	}

	/**
	 * Deprecated; does nothing.
	 **/
	@Deprecated
	public void deleteNote( Long notesId , Long workOrderID , HttpServletRequest request )
	{
	}

	public void deleteNote( Long notesId, Long workOrderID )
	{
		try{
			DataObject noteDO = getNote ( notesId, workOrderID );
			// A missing note is only logged. Nothing is deleted and no history is written.
			if( !noteDO.containsTable( "Notes" ) ){
				logger.log( Level.WARNING, "Note {0} does not exist for request {1}", new Object[]{ notesId, workOrderID } );
				return;
			}
			// The note text is read before deletion and stored as the diff's current value, with
			// an empty previous value.
			String currValue = (String)noteDO.getFirstValue( "Notes", "NOTESTEXT" );
			// The delete and its history rows share one user transaction. Any exception rolls it
			// back in the catch.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			WritableDataObject dataObject = new WritableDataObject();
			Row row = new Row("Notes");
			row.set( "NOTESID", notesId );
			ResourcesUtil.getInstance().getPersistenceRemote().delete(row);
			Row historyRow = createHistoryRow( workOrderID, HdServiceDeskUtil.getInstance().getUserId(), "DELETE" );
			dataObject.addRow( historyRow );
			dataObject.addRow( createHistoryDiffRow( historyRow.get("HISTORYID"), "NOTE", "", currValue ) );
			ResourcesUtil.getInstance().add( dataObject );
			ResourcesUtil.getInstance().getUserTransaction().commit();
			// This runs after the commit. When no notes remain for the request, the notes icon
			// flag is turned off.
			TreeMap notes = getWONotes( workOrderID, true );
			if( notes.size() == 0 ){
				doNotShowNotesIcon( workOrderID );
			}
		}
		catch( Exception e ){
			HdServiceDeskUtil.rollback( "Exception while rolling back transaction, deleting notes." );
			logger.log( Level.SEVERE, "Exception while deleting notes with notesId : "+notesId, e );
		}
	}

	private void doNotShowNotesIcon( Long woID ) throws Exception
	{
		DataObject woDO = getWorkOrderPersonality( woID );
		// The flag is set only if the request has a WorkOrderStates row. update still runs either
		// way.
		if( woDO.containsTable( "WorkOrderStates" ) ){
			woDO.set( "WorkOrderStates", "SHOWNOTESTOTECH", new Boolean( false ) );
		}
		update( woDO );
	}
	
	public void notifyNotes( Long workorderID, Long userID )
	{
		try
		{
			String delim		= sdUtil.getRequestTitleDelimiter();
			String title		= ResourcesUtil.getInstance().getResourceBundle( ResourcesUtil.getInstance().getLocale(userID) ).getString("sdp.requests.notes.email.subject")+" : "+delim+workorderID.toString()+delim;
			String content 		= null;
			SelectQuery sql 	= NotificationFactory.getInstance().getSelectQuery("Request", workorderID );
			String []joinCol1	= {"WORKORDERID"};
			String []joinCol2	= {"WORKORDERID"};
			String []joinCol3	= {"USERID"};
			String []joinCol4	= {"USER_ID"};
			Join join1 = new Join("WorkOrder", "Notes", joinCol1, joinCol2, 1);
			new Join("Notes", "AaaUser", joinCol3, joinCol4, 1);
			sql.addJoin(join1);
			sql.setCriteria(new Criteria(Column.getColumn("Notes", "WORKORDERID"), workorderID, 0));
			sql.addSelectColumn(Column.getColumn("Notes", "*"));
			// Notes are sorted by NOTESDATE descending, so the first Notes values read at line 201
			// belong to the most recent note.
			SortColumn sc = new SortColumn(Column.getColumn("Notes", "NOTESDATE"), false);
			sql.addSortColumn(sc);
			DataObject notesDO  = DataAccessUtil.getInstance().get(sql);
			if(notesDO.containsTable("WorkOrderToDescription"))
			{
				// When the description lives in an attachment, its text replaces FULLDESCRIPTION
				// in notesDO. This lets the template placeholders use the full text. An empty
				// attachment text leaves the row unchanged.
				Iterator tmpItr=notesDO.getRows("WorkOrderToDescription");
				Row tmpRow=(Row)tmpItr.next();
				Long attachID=(Long)tmpRow.get("ATTACHMENTID");

				if(attachID!=null)
				{
					String desccontent	=  AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
					if(desccontent.length()>0)
					{
					tmpRow.set("FULLDESCRIPTION",desccontent);
					notesDO.updateRow(tmpRow);
					}
				}

			}
			String noteMadeBy="";
			String noteTime="";
			String noteDesc="";
			// If the request has no notes, the three note placeholders are replaced with empty
			// strings.
			if( !notesDO.isEmpty() && notesDO.containsTable( "Notes" ) )
			{
				noteDesc=(String)notesDO.getFirstValue("Notes","NOTESTEXT");
				noteTime=ServiceDeskUtil.getInstance().getTimeAsString(new Long(1),(Long)notesDO.getFirstValue("Notes","NOTESDATE"),"MMM d, yyyy hh:mm a");
				noteMadeBy=HdServiceDeskUtil.getInstance().getUserName((Long)notesDO.getFirstValue("Notes","USERID"));	

			}
			title			= NotificationStringParser.getInstance().getSubjectConfiguration("AddedNotes_E-Mail");
			title			= NotificationStringParser.getInstance().getNotificationString( notesDO, title);
			content 		= NotificationStringParser.getInstance().getContentConfiguration( "AddedNotes_E-Mail");
			content			= NotificationStringParser.getInstance().getNotificationString( notesDO, content );
			content			= content.replaceAll("\\$NoteMadeBy",noteMadeBy);
			content			= content.replaceAll("\\$NoteTime",noteTime);
			content			= content.replaceAll("\\$NoteDesc",noteDesc);
			
			String toAddress	= NotificationFactory.getInstance().getNotifyToAddress( userID, "E-Mail" );
			logger.log(Level.FINE," toAddress :: "+toAddress+"\n content :: "+content+"\n title :: "+title);
			String messageID	= null;
			if( sdUtil.isHtmlEnabledForNotification() )
			{
				// CRLF is replaced before LF so that "\r\n" becomes a single <br> rather than <br>
				// plus a stray "\r".
				content		= content.replaceAll("\r\n","<br>");
				content		= content.replaceAll("\n","<br>");
				messageID	= NotificationFactory.getInstance().sendMailNotificationAsHtml( toAddress,title,content,null );			
			}
			else
			{
				messageID	= NotificationFactory.getInstance().sendMailNotification( toAddress,title,content );
			} 
			logger.log(Level.FINE," messageID :: {0}",messageID);
    		// The notification is recorded against the request only when the mail send returned a
    		// message id.
    		if( messageID != null )
    		{
     			Long notificationID	= NotificationFactory.getInstance().populateNotificationTable( userID, null, title, content, "REQTECH", messageID, toAddress, null, null, null, "Request" );
    			sdUtil.populateNotifyWO( notificationID, workorderID, "REQTECH", false );
    		}
		}
		catch( Exception e )
		{
			logger.log( Level.SEVERE, "Exception while trying to notify for request addition. {0}",e);
			e.printStackTrace();
		}
	}


	/**
	 * This method is to add resolution to the workorder
	 **/

public DataObject appendResolution( Long requestID, String resolution, Long userID ) throws Exception
{
	if( resolution != null )
		{
			resolution=StringUtil.getInstance().removeMSHtmlComment(resolution);
		}

	Criteria cr	= new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), requestID, 0);	
	
	String resol		=	null;	
	DataObject resDO	= DataAccessUtil.getInstance().get("RequestResolution", cr);
	logger.log(Level.FINE,"appendResolution pre DO "+resDO);
	if( resDO.containsTable("RequestResolution") )
	{
		resol = (String)resDO.getFirstValue("RequestResolution", "RESOLUTION");
		// The new text is appended after the stored one with a break, e.g. "Step 1" and "Step 2"
		// give "Step 1 <br/> Step 2".
		String appendedResol=resol+" <br/> "+resolution;
		return enterResolution( requestID, appendedResol, userID );
	}
	else
	{
		return enterResolution( requestID, resolution, userID );
	}
					
}

public DataObject enterResolution( Long requestID, String resolution, HttpServletRequest request ) throws Exception
{
	Long userID=HdServiceDeskUtil.getInstance().getUserId();
	return enterResolution(requestID , resolution,  userID);
}

public DataObject enterResolution(Long requestID , String resolution,  Long userID) throws Exception {

		if(resolution != null){
			resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);
		}
		if(resolution != null){
			// Empty paragraph tags are removed before the emptiness check. Text made only of "<p
			// />" therefore counts as empty and nothing is saved.
			resolution=resolution.replaceAll("<p />","");
		}
		logger.log(Level.FINE,"enterResolution >>> requestID : {0} \tresolution : {1}",new Object[]{requestID,resolution});
		
		if( (resolution == null) ||  (resolution.equals("")) ) {
			logger.log(Level.WARNING,"Empty Resolution Cannot be added");
			new ServiceDeskException("Cannot add Empty or NULL Resolution");
			return null;
		}
				
		DataObject resolutionDO = getWorkOrderPersonality(requestID); 
		// Permission to edit a closed request is checked before anything is written.
		if(!isEditableIfClosed(resolutionDO)){
			logger.log(Level.WARNING, "User does not have permission to edit closed request.");
			throw new Exception("User does not have permission to edit closed request.");
		}
		
		Long time = Long.valueOf(System.currentTimeMillis());
		Boolean sameResolution = false;
		String resolutionFromDO = null;
		
		if( resolutionDO.containsTable( "RequestResolution" ) ){
			 resolutionFromDO = (String)resolutionDO.getFirstValue( "RequestResolution", "RESOLUTION" );
		}
		
		// Identical text causes no write and no history entry.
		if( (resolutionFromDO != null ) && (resolutionFromDO.equals(resolution)) ) {
			sameResolution = true;
		}
				
		if(resolutionDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException("Request does not exist.");
			sde.setErrorCode(sdUtil.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		
		// These columns carry HTML text and are passed as the list given to add and update.
		ArrayList escapeList = new ArrayList();
		escapeList.add("RequestResolution.RESOLUTION");
		escapeList.add("WorkOrderHistoryDiff.PREV_VALUE");
		escapeList.add("WorkOrderHistoryDiff.CURRENT_VALUE");
		escapeList.add("WorkOrder.DESCRIPTION");
		escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
		
		if( resolutionDO.containsTable( "RequestResolution" ) ){
			//Update Resolution
			
			DataObject  updatedResolution = null;
			
			if( ! sameResolution ) {
				logger.log(Level.FINE,"Going to update the Resolution.");
				resolutionDO.set("RequestResolution","RESOLUTION",resolution);
				resolutionDO.set("RequestResolution","LASTUPDATEDTIME",time);

				// The resolver becomes whoever last changed the resolution.
				resolutionDO.set("RequestResolver", "TECHNICIANID",userID);

				DataObject historyDO = getInstance().addWOHistoryWithDiff( userID, resolutionDO, requestID, "RESOLUTION UPDATE" );
	
				ResourcesUtil.getInstance().add(historyDO,escapeList);
							
				update(resolutionDO,escapeList);
			}
			
			return updatedResolution;
		}else{
			//Add Resolution
			logger.log(Level.FINE,"Going to add the Resolution.");
			DataObject resolDO = DataAccessUtil.getInstance().constructDataObject();
					
			Row resolRow = new Row("RequestResolution");
			resolRow.set("REQUESTID",requestID);
			resolRow.set("RESOLUTION",resolution);
			resolRow.set("LASTUPDATEDTIME",time);
			resolDO.addRow(resolRow);
			
			Row resolverRow = new Row("RequestResolver");
			resolverRow.set("REQUESTID",requestID);
			resolverRow.set("TECHNICIANID",userID);
			
			resolDO.addRow(resolverRow);
		
			DataObject addResolution = ResourcesUtil.getInstance().add(resolDO,escapeList);
			
			// On first add, the history diff records only the new resolution, with no previous
			// value.
			DataObject history = getInstance().addWOHistory(userID, requestID, "RESOLUTION ADD");
		
			getInstance().addWOHistoryDiff((Long)history.getFirstValue("WorkOrderHistory", "HISTORYID"),
											"RESOLUTION",
											resolution);
		
			return addResolution;
		}
}
  
private boolean checkIsThreadedReq( Long woID ) throws Exception
{
    SelectQueryImpl sqi =  new SelectQueryImpl( Table.getTable( "WorkOrder_Threaded" ) );
    String []col11 = {"THD_WOID"};
    String []col12 = {"WORKORDERID"};
    Join join1 = new Join( "WorkOrder_Threaded", "WorkOrder", col11, col12, 1 );
    sqi.addJoin( join1 );
    sqi.setCriteria( new Criteria( Column.getColumn( "WorkOrder_Threaded", "WORKORDERID" ), woID, 0 ) );
    sqi.addSelectColumn( Column.getColumn( "WorkOrder", "*" ) );
    sqi.addSelectColumn( Column.getColumn( "WorkOrder_Threaded", "*" ) );
    DataObject thdDO = DataAccessUtil.getInstance().get( sqi );
    // The method returns true only when more than one WorkOrder_Threaded row matches this request.
    // A single row gives false.
    if( thdDO.size("WorkOrder_Threaded") > 1 ){
        return true;
    }
    return false;
}

	public void setOwnerForRequest( Long ownerID, String [] checkbox, HttpServletRequest request, String operationName ) throws Exception{
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Locale locale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		logger.log(Level.FINE, "inside setOwnerForRequest");
		if( checkbox != null && checkbox.length > 0 ){
			DataObject dob = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), ownerID , 0));
			Iterator itr = dob.get("UserSiteMapping","SITEID");
			ArrayList assocSites = new ArrayList(50);
			while(itr.hasNext()){
				Object siteIdObj = itr.next();
				// A null SITEID becomes 0 so that contains() can match it. Line 419 does the same
				// for requests with no site, so an owner mapped to a null site can take requests
				// that have no site.
				if(siteIdObj == null){
					siteIdObj = Long.valueOf(0L);
				}
				assocSites.add(siteIdObj);
				
			}
			String notAssignedWOids = null;
			String onLeaveAssignedWOids = null;
			// The id lists are comma separated, e.g. "12,15". A checkbox value that is not numeric
			// throws at line 413 and ends the method, leaving the requests already processed
			// updated.
			for (int i =0; i< checkbox.length; i++ ){
				Long qID = null;
				Row qrow = null;
				Boolean queueChanged = Boolean.valueOf(false);
				Long woID = new Long(checkbox[i]);
			  	logger.log(Level.FINE,"The selected request id is "+woID);
				if( request != null )
					request.setAttribute( "operationName", operationName );
				DataObject woDO = getWorkOrderPersonality( woID );
				Long siteId = (Long)woDO.getFirstValue("WorkOrder","SITEID");
				if(siteId == null){
					siteId = Long.valueOf(0L);
				}
				logger.log(Level.FINE,"sites >"+siteId+" conatins: "+assocSites.contains(siteId));
				// viewAll stays true only when the owner has none of the four scoped view roles,
				// or has SDAdmin. Without an MSP license it stays true, but line 431 reads it only
				// together with the license check.
				boolean viewAll = true;
				if(ServiceDeskUtil.getInstance().isMSPLicense()){
					String[] viewScope = {"ViewScopedReq","ViewQueueReq","ViewAssociatedAccountData","ViewAssociatedSiteData"}; 
					for (int j =0; j< viewScope.length; j++){
						viewAll &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[j],ownerID);
					}
					viewAll |= ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",ownerID);
				}
				// A request is skipped when it has no WorkOrderStates row or its site is not among
				// the owner's sites. The exception is an MSP license where the request has no site
				// (0) and the owner can view all requests.
				if((!woDO.containsTable("WorkOrderStates") || 
						!assocSites.contains(siteId)) &&
						!(ServiceDeskUtil.getInstance().isMSPLicense() && siteId == 0L && viewAll)){
					logger.log(Level.WARNING,"workorder ["+woID +"] of site ["+siteId+":] could not be assigned to owner "+ownerID+ ". Since the tech has no scope over this site");
					if(notAssignedWOids != null){
						notAssignedWOids = notAssignedWOids + "," + woID.toString();
					}else{
						notAssignedWOids = woID.toString();
					}
				} else if(!isEditableIfClosed(woDO)){
					logger.log(Level.INFO, "Request {0} is closed. User does not have permission to edit closed request.", woID);
					if(notAssignedWOids != null){
						notAssignedWOids = notAssignedWOids + "," + woID.toString();
					}else{
						notAssignedWOids = woID.toString();
					}
					continue;
				} else {
					logger.log(Level.FINE, "workorder of site "+siteId+" can be assigned to owner " +ownerID);
			        Row row				= woDO.getRow("WorkOrderStates");
					Long techIDOld  	= ( Long )row.get( "OWNERID" );
					// A null old owner counts as a change. Line 507 repeats this test so that
					// notifications go out only when the owner actually changed. A null ownerID
					// clears an existing owner.
					if(techIDOld == null || (techIDOld != null && !techIDOld.equals(ownerID)))
					{
						row.set( "OWNERID",ownerID );
						row.set( "ASSIGNEDTIME", Long.valueOf( System.currentTimeMillis() ) );						
						row.set( "ISREAD",  Boolean.FALSE );					
						woDO.updateRow( row );
						if(ownerID!=null && TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){
							TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
						}
						if(ownerID != null){
							// qID is read before checkGroupOnTechChange runs. It is then passed to
							// getUpdatedData when the history is built.
							qrow = woDO.getRow("WorkOrder_Queue");
							if(qrow != null){
								qID = (Long)qrow.get("QUEUEID");
							}
							queueChanged = checkGroupOnTechChange( woDO, ownerID.toString() );
						}
					}
					Row worow = woDO.getFirstRow("WorkOrder");
					Long duebytime = (Long)worow.get("DUEBYTIME");
					if(isTechOnLeave(ownerID,duebytime)){
						if(onLeaveAssignedWOids != null){
							onLeaveAssignedWOids = onLeaveAssignedWOids + "," + woID.toString();
						}else{
							onLeaveAssignedWOids = woID.toString();
						}
					}

					DataObject historyDO = null;
					logger.log(Level.FINE,"---->>>>> queuChanged = {0}",queueChanged);
					// If the queue did not change, createHistory records an ASSIGN. Otherwise an
					// UPDATE history row is built here and getUpdatedData fills the diff rows.
					// HISTORYID is copied to both tables so the diff rows point at this history
					// row. If this block throws, line 502 logs the problem and adds no history.
					if(!queueChanged) {
						historyDO  = getInstance().createHistory( woDO, HdServiceDeskUtil.getInstance().getUserId(), "ASSIGN", ownerID );
					} else {
						try{
							historyDO = DataAccessUtil.getInstance().constructDataObject();
							Row historyRow = new Row("WorkOrderHistory");
							historyRow.set("WORKORDERID",woID);		
							historyRow.set("OPERATIONOWNERID",HdServiceDeskUtil.getInstance().getUserId());
							historyRow.set("OPERATIONTIME",Long.valueOf(System.currentTimeMillis()) );
							historyRow.set("OPERATION","UPDATE");
							historyDO.addRow(historyRow);
							getInstance().getUpdatedData(woDO,historyDO,qID);
							historyDO.set("WorkOrderHistory","HISTORYID",historyRow.get("HISTORYID"));		
							historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));		
						}catch(Exception histExp){
							logger.log(Level.SEVERE,"---->>>>> Exception occured while updating history {0}",histExp);
						}
					}
					// The last-update time is set on woDO before update(), so it is stored in the
					// same write as the owner change.
					setLastUpdateTimeInDO(woDO, WOAction.TECH_EDIT);
					update( woDO );
					
					if(historyDO != null && historyDO.containsTable("WorkOrderHistory")){
						rUtil.add(historyDO);
					} else {
						logger.log(Level.INFO,"ERROR: History data object is null or does not contains history table. No history addded");
					}					
		    		if( techIDOld == null || (techIDOld != null && !techIDOld.equals(ownerID)) )
	    			{		
	    				ServiceDeskUtil.getInstance().getUserId();
		    			notifyOnRequest( woID, ownerID, "Technician", woDO );		
		    			notifyOnRequest(woID , (Long)worow.get("REQUESTERID"),"RequestAssignReqrNotify", woDO);
	    			}		    
				}
			    	String TechnicianName	= ServiceDeskUtil.getInstance().getUserName( ownerID );
				String operationDetail = "";
				if("assignTech".equalsIgnoreCase(operationName)){
					operationDetail = bnd.getString("sdp.notification.request.assigntech",new Object[]{woID, TechnicianName});
				}else if("pickUp".equalsIgnoreCase(operationName)){
					operationDetail = bnd.getString("sdp.notification.request.pickup",new Object[]{woID, TechnicianName});
				}
				QueueUtil.getInstance().checkAndSendQEditNotification(woID, operationDetail);
			}
			if( request != null ){
				request.setAttribute( "operationState", "success" );
				if(notAssignedWOids != null){
					request.setAttribute( "notAssignedWOids", notAssignedWOids );
				}
			}	
			if(onLeaveAssignedWOids != null && request != null){
				request.setAttribute( "onLeaveAssignedWOids", onLeaveAssignedWOids );
				request.setAttribute( "ownerID", SDUtil.getInstance().getUserName(ownerID, ""));
			}
	    }
	} 
}
