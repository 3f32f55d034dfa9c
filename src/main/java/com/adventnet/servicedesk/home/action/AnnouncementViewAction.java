/*
 * Shows one announcement and works out whether the page should offer previous and next links.
 * execute first gets every announcement ID the current user may see, in the order set by
 * updateAnnounceItemSQ. It walks that list to find the viewed ID's neighbours and the list's first
 * and last IDs. It then loads one announcement through getAnnounceViewSelectQuery into a
 * Hashtable, stored as request attribute "set". The "previous" and "next" parameters load a
 * neighbour instead of the viewed ID. The hasprevious and hasnext attributes tell the page which
 * links to show.
 */
package com.adventnet.servicedesk.home.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.home.form.AnnouncementViewForm;
import com.adventnet.servicedesk.home.util.AnnounceUtilSelectQuery;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Date;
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

public class AnnouncementViewAction extends Action{
	private static Logger logger = Logger.getLogger(AnnouncementViewAction.class.getName());
	/**
	 * The "id" parameter must parse as a Long. That parsing happens before the try block, so a
	 * missing or non-numeric id throws NumberFormatException out of execute instead of producing
	 * the failure message.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form , HttpServletRequest request , HttpServletResponse res) throws Exception
	{
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.home"));
	AnnouncementViewForm avf = (AnnouncementViewForm)form;
	String viewID = request.getParameter("id");//id of the viewed one
	Long viewid = new Long(viewID);
	String previous = request.getParameter("previous");
	String next = request.getParameter("next");
	String select = request.getParameter("select");
	String froms = request.getParameter("from");
	// This is read as a request attribute, not a parameter. "add" or "edit" makes the loop treat
	// the viewed ID as found even when no listed ID matches it.
	String Oper = (String)request.getAttribute("process");
	// Only Requesters are checked against announcement availability, and a failed check forwards
	// to AuthError. Other user types go straight on.
	if("Requester".equals(HdServiceDeskUtil.getInstance().getUserType())) {
		boolean checkAnnon = AnnounceUtilSelectQuery.getInstance().checkAnnouncementAvailability4User(viewid);
		if(!checkAnnon) {
			return mapping.findForward("AuthError");
		}
	}
	if(Oper != null){
	request.setAttribute("process", Oper);	
	}
	try{
	DataObject prenext = getAnnounceItemsSelectQuery(select, request);		
	Iterator iterator = prenext.getRows("Announcement");
	// firstValue and lastValue are the ends of the sorted list, and previousValue and nextValue
	// are the viewed ID's neighbours. Each stays null if the walk never reaches it.
	Long firstValue= null, lastValue= null,preOne= null, previousValue= null , nextValue= null;
	Row taken1=null;
	Row nextValue1=null;
	  Hashtable ht=null;
	  boolean firstTime = true;
	  boolean idTest = false;
	  while(iterator.hasNext())
	  {
		 
		taken1 = (Row)iterator.next();
		Long taken = (Long) taken1.get("ANNOUNCEID");
		if(firstTime){
			firstValue = taken;
			firstTime = false;
		}
		// pre still holds the ID from the previous pass, so on a match it is the predecessor. It
		// is null when the viewed ID is first in the list.
		Long pre = preOne;
		logger.log(Level.FINEST, "Taken id : {0}",taken);
		logger.log(Level.FINEST, "View id : {0}",viewid);
		if(taken.equals(viewid))
		{
			idTest = true;
	    	
		    previousValue=pre;
		    logger.log(Level.FINEST, "previousValue id : {0}",previousValue);
		    // Taking the successor row here means the loop never sees that row itself. If it was
		    // the final row, it must be recorded as lastValue now. Example: list [9,7,5] with id 7
		    // gives firstValue 9, previousValue 7's predecessor 9, nextValue 5 and lastValue 5.
		    if(iterator.hasNext())
			{
		    	nextValue1=(Row)iterator.next();
		    	nextValue =(Long) nextValue1.get("ANNOUNCEID");
		    	logger.log(Level.FINEST, "Taken nextValue : {0}",nextValue);
		    	if(!iterator.hasNext()){
		    		lastValue = nextValue;
		    		logger.log(Level.FINEST, "Taken lastValue : {0}",lastValue);
		    	}
			}
		    else if(!iterator.hasNext())
		    {
		    		lastValue = taken;
		    		logger.log(Level.FINEST, "Taken lastValue : {0}",lastValue);
		   	 }		
		}
		else if(Oper != null && (Oper.equals("add") || Oper.equals("edit"))){
			idTest = true;
		}
		else if(!iterator.hasNext())
	    {
			lastValue = taken;
			logger.log(Level.FINEST, "Taken lastValue : {0}",lastValue);
	   	}	
		preOne=taken;
	}
	  // "previous" shows the predecessor. hasprevious is set unless that predecessor is the list's
	  // first item. hasnext is set here when the viewed ID was last, because nextValue is null
	  // then and the block at 154 won't set it. Example: [9,7,5] with id 5 shows 7, with both
	  // links.
	  if(previous != null && previousValue != null)
	  {
			
		  ht = getAnnounceViewSelectQuery(previousValue);
		  request.setAttribute("process", "previous");
		  if(!previousValue.equals(firstValue)){
			  request.setAttribute("hasprevious", "yes");
				logger.log(Level.FINEST, "It is first value : {0}",previousValue);
		  }
		   if(viewid.equals(lastValue))
		  {
		    request.setAttribute("hasnext", "yes");
			logger.log(Level.FINEST, "It is lastValue : {0}",nextValue);
		  }
		  logger.log(Level.FINEST, "It is hasprevious value , : {0} ",previousValue);
		  
	  }
	  else if(next != null && nextValue != null)
	  {
		
		  ht = getAnnounceViewSelectQuery(nextValue);
		  request.setAttribute("process", "next");

		  if(!nextValue.equals(lastValue))
		  {
			    request.setAttribute("hasnext", "yes");
				logger.log(Level.FINEST, "It is lastValue : {0}",nextValue);
		  }		
		  if(viewid.equals(firstValue)){
				 request.setAttribute("hasprevious", "yes");
				 logger.log(Level.FINEST, "It is first value : {0}",previousValue);
		  }
		  
		  logger.log(Level.FINEST, "It is hasnext value , : {0} ",previousValue);
	  }
	
	  // These set the link for the direction that was not requested, whenever the viewed ID has a
	  // neighbour that way.
	  if(previous == null && previousValue != null)
	  {
		 	 request.setAttribute("hasprevious", "yes");
			logger.log(Level.FINEST, "Taken previousValue : {0}",previousValue);
	  }
	  if(next == null && nextValue != null)
	  {
 	  request.setAttribute("hasnext", "yes");
	  logger.log(Level.FINEST, "Taken nextValue : {0}",nextValue);
	  }
	  
	  // A plain view loads the viewed ID only if it was found in the list or the operation is add
	  // or edit. Requesting previous on the first item or next on the last one also leaves ht
	  // null.
	  if(previous == null && next == null && idTest)
	  {
		  ht = getAnnounceViewSelectQuery(viewid);
		  logger.log(Level.FINEST, "It is previous value , : {0} ",previousValue);

	  }
	  request.setAttribute("from",froms );
	  request.setAttribute("select",select);
	  // A null ht means nothing was loaded, so the page gets the no-data failure message and no
	  // "set" attribute.
	  if(ht==null){
		  String Emessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceViewAction.noDataErr");
		  logger.log(Level.SEVERE, Emessage);
		  HdServiceDeskUtil.addFailureMessage(request, Emessage, false);				
	  }
	  else if(ht !=null){
	  request.setAttribute("set", ht);
	  }
	 
	}
	 	
	catch(Exception e)
	{			
	// Any query failure gives the same no-data message as a null ht, and the code still forwards
	// to viewPage.
	logger.log(Level.INFO,"Exception in View: {0}",e);
	HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceViewAction.noDataErr"), false);
	}
	return mapping.findForward("viewPage");
}
	/**
	 * Only non-Technician users get a filter. It keeps public announcements that have no user
	 * group, OR-ed with the IDs the user's groups may see. Technicians pass null criteria and so
	 * get every announcement.
	 */
	private DataObject getAnnounceItemsSelectQuery(String select,HttpServletRequest request) throws Exception
	{
		Date date = new Date();
		Long dateinLong = date.getTime();
		Long userID = new Long(0);
		Criteria criteria = null;
			if(!"Technician".equals(HdServiceDeskUtil.getInstance().getUserType())) {		
				Criteria cc = new Criteria( Column.getColumn("Announcement", "ISPUBLIC"), new Boolean(true), QueryConstants.EQUAL);
				cc = cc.and(new Criteria( Column.getColumn("Announcement", "HAS_USER_GROUP"), Boolean.FALSE, QueryConstants.EQUAL));
				ArrayList usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
				// The IN condition on permitted IDs is added only when the logged-in user belongs
				// to at least one user group.
				if(!usergp.isEmpty()) {
					ArrayList annList = AnnounceUtilSelectQuery.getInstance().getUserPermittedAnnouncements(usergp);
					cc = cc.or(new Criteria( Column.getColumn("Announcement", "ANNOUNCEID"), annList.toArray(), QueryConstants.IN));
				}
				if (criteria != null) {
					criteria = criteria.and(cc);
				} else {
					criteria = cc;
				}
			}		
	logger.log(Level.FINEST, "criteria ain here  : {0}", criteria);	
	SelectQueryImpl sqImpl = updateAnnounceItemSQ(criteria);
	DataObject idsDO = DataAccessUtil.getInstance().get(sqImpl);
	logger.log(Level.FINEST, "Taken query value : {0}",idsDO);
	return idsDO;
	}
	/**
	 * Left joins keep the announcement row when it has no matching author or group mapping. The
	 * group joins can bring back several UserGroups rows for the one announcement.
	 */
	protected SelectQuery announcementSelectQuery(Long viewid){
		String tableName = "Announcement";
		Table tb = Table.getTable(tableName);
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Criteria criteria = null;
		criteria = new Criteria(Column.getColumn(tableName, "ANNOUNCEID"), viewid, QueryConstants.EQUAL);			
		logger.log(Level.FINEST, "criteria view : {0}", criteria);	
		String[] baseTableColumns = new String[] { "USERID" };
		String[] referencedTableColumns = new String[] { "USER_ID" };
		Join join1 = new Join(tableName, "AaaUser", baseTableColumns,referencedTableColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);

		Join annjoin=new Join("Announcement","AnnouncementUGMapping",new String[] {"ANNOUNCEID"},new String[] {"ANNOUNCEID"},Join.LEFT_JOIN);
		sqImpl.addJoin(annjoin);

		Join ugjoin=new Join("AnnouncementUGMapping","UserGroups",new String[] {"USERGROUPID"},new String[] {"ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(ugjoin);
		sqImpl.addSelectColumn(Column.getColumn(tableName, "ANNOUNCEID"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "TITLE"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "MESSAGE"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "ISPUBLIC"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "DATE_FROM"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "DATE_TO"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "CREATEDDATE"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "USERID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sqImpl.addSelectColumn(Column.getColumn("AnnouncementUGMapping", "*"));	
		sqImpl.addSelectColumn(Column.getColumn("UserGroups", "*"));
		sqImpl.setCriteria(criteria);
		logger.log(Level.FINEST, "sqImpl   view : {0}", sqImpl);	
		return (SelectQuery)sqImpl;
	}
	
	/**
	 * Every field is read with getFirstValue from the single matched announcement. The three dates
	 * are stored as raw long values. "usergroups" holds a comma-joined list of group names, or
	 * "-".
	 */
	private Hashtable getAnnounceViewSelectQuery(Long viewid) throws Exception
	{
		SelectQuery sqImpl = announcementSelectQuery(viewid);
		DataObject viewDO = DataAccessUtil.getInstance().get(sqImpl);
		logger.log(Level.FINEST, "sqImpl   view after try : {0}",viewDO);
		logger.log(Level.FINEST, "view after try the selected id  : {0}",viewid);
	
		
		Hashtable ht = new Hashtable();
		String format = "dd MMM yyyy HH:mm:ss";
		
		String message = (String)viewDO.getFirstValue("Announcement","MESSAGE");
		String title = (String)viewDO.getFirstValue("Announcement","TITLE");
		String name = (String)viewDO.getFirstValue("AaaUser","FIRST_NAME");
		Long createddate=(Long)viewDO.getFirstValue("Announcement","CREATEDDATE");
			DateTime.longdateToString(createddate, format);
		Long datefrom=(Long)viewDO.getFirstValue("Announcement","DATE_FROM");
			DateTime.longdateToString(datefrom, format);
		Long dateto=(Long)viewDO.getFirstValue("Announcement","DATE_TO");
			DateTime.longdateToString(dateto, format);
		Long announceid=(Long) viewDO.getFirstValue("Announcement","ANNOUNCEID");
		Long userid =(Long) viewDO.getFirstValue("AaaUser","USER_ID");
		ht.put("message", message);
		ht.put("title",title);
		ht.put("createddate", createddate);
		ht.put("datefrom",datefrom);
		ht.put("dateto",dateto);
		ht.put("name",name);
		ht.put("userid",userid);
		ht.put("announceid",announceid);
		
		// The group names are joined only when the result holds mapping rows. Otherwise "-" marks
		// an announcement with no group restriction.
		if(viewDO.containsTable("AnnouncementUGMapping")){
			ht.put("usergroups",getValueForDO(viewDO,viewid));
		}
		else{
			ht.put("usergroups","-");
		}
		
		return ht;
	}
	

	/**
	 * Joins each UserGroups NAME with ", ". The first name seeds the builder, so names "IT" and
	 * "HR" give "IT, HR".
	 */
	protected String getValueForDO(DataObject viewDO,Long viewid) throws Exception{
		StringBuilder usergps = null;
		boolean isFirst = true;
		Iterator ugItr = viewDO.getRows("UserGroups");
		while(ugItr.hasNext()) {
			Row ugRow = (Row)ugItr.next();
			String ugp = (String)ugRow.get("NAME"); 
			if(!isFirst) {
				usergps.append(", ");
				usergps.append(ugp);
			} else {
				usergps =  new StringBuilder(ugp);
			}
			isFirst = false;
		}
		return usergps.toString();
	}

	/**
	 * Selects only ANNOUNCEID and sorts by DATE_FROM with the ascending flag false. The newest
	 * start date therefore comes first, and this order defines what previous and next mean.
	 */
	protected SelectQueryImpl updateAnnounceItemSQ(Criteria criteria){
		String tableName = "Announcement";
		Table tb = Table.getTable(tableName);
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		sqImpl.addSelectColumn(Column.getColumn(tableName, "ANNOUNCEID"));
		sqImpl.setCriteria(criteria);		
		SortColumn sc = new SortColumn(Column.getColumn("Announcement","DATE_FROM"),false);
		sqImpl.addSortColumn(sc);
		return sqImpl;
	}
	}
