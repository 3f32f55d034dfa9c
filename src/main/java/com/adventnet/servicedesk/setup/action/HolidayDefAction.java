/*
 * Handles the admin holiday page as a Struts action. The mode request parameter picks add, update,
 * edit or delete, and the action then forwards to holidaysPage; a delete over a non-POST request
 * forwards to AuthError instead. Add and update turn the form's date, description, site and
 * recurring flag into a HolidayDefinition row. Before writing, they check for a same-date row with
 * no site, and when no site was given they hand the change to AdminOperationalUtil's
 * referring-site helpers. Edit reads one row back into an HTML fragment for the form, and delete
 * removes each selected id through deleteHoliday. Outcomes reach the page as request attributes,
 * success or failure messages and system log entries.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HolidayDefAction extends CommonAction {

	private static Logger logger = Logger.getLogger(  HolidayDefAction.class.getName() );
	/**
	 * Instance-level buffer. execute declares a local of the same name, so the appends below go to
	 * the local, and this field is only replaced at the end of execute.
	 */
	private StringBuffer holidBuf = new StringBuffer();

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		StringBuffer holidBuf=new StringBuffer();
		DataObject hdDO =null;
		Row hdRow=null;
		try{
			// Failures in the shared setup are printed and otherwise ignored, so the request is
			// still handled.
			super.execute(mapping, form, request, response);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		String viewPage = "holidaysPage";
        
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin") );
		// The date arrives as text in dd MMM yyyy form, the pattern that add and update parse and
		// that edit produces.
		String date1 = request.getParameter("date");
        logger.log(Level.FINE, "date : {0}", date1);
        String description = request.getParameter("description");
        logger.log(Level.FINE, "description : {0}", description);
        String siteID = request.getParameter("siteID");
        boolean isRecurring = false;
        // Presence of the parameter with any value, even an empty one, means recurring.
        if(request.getParameter("isRecurring") != null){
        	isRecurring = true;
        }

        String message = null;
        String status = null;

        // itemID names the HolidayDefinition row for update and edit; delete reads holidayID
        // values instead.
        String dateID = request.getParameter("itemID");

        String mode = request.getParameter("mode");
        if(mode != null){
        	//Add Mode
        	if("add".equals(mode)){
        		SimpleDateFormat format = new SimpleDateFormat( "dd MMM yyyy" );
    			// Parsing runs before the try, so a ParseException here leaves execute instead of
    			// reaching the failure handling below.
    			Date date = format.parse( date1 );
        		
        		try{
        			DataObject dob = null;
        			Criteria crit1 = null;
        			hdDO = ResourcesUtil.getInstance().constructDataObject();
        			hdRow= new Row("HolidayDefinition");
        			hdRow.set("HOLIDAYDATE",new java.sql.Date(date.getTime()));
        			hdRow.set("DESCRIPTION",description);
        			// The literal text null counts as no site, and the row then takes the default
        			// site id. A non-numeric siteID makes new Long throw NumberFormatException,
        			// which the generic catch handles.
        			if(siteID != null && !siteID.equals("null")){
        				hdRow.set("SITEID", new Long(siteID));
        			}else{
        				hdRow.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
        			}
        			hdRow.set("ISRECURRING", new Boolean(isRecurring));
        			hdDO.addRow(hdRow);

        			// The audit text records the raw siteID parameter, so it reads null when the
        			// default site was used.
        			holidBuf.append("Holiday Date: "+new java.sql.Date(date.getTime())+",");
            		holidBuf.append("Description:"+description+",");
            		holidBuf.append("IsRecurring"+isRecurring+",");
            		holidBuf.append("SiteID:"+siteID);

            		// Runs only when the row's SITEID ended up null. It looks for another row with
            		// no site on the same date and throws DataAccessException, so the catch below
            		// reports failure and nothing is written.
            		if(hdDO.getValue("HolidayDefinition", "SITEID", (Criteria) null) == null)
            		{
            			Criteria nullDup = new Criteria(Column.getColumn("HolidayDefinition","SITEID"),null,QueryConstants.EQUAL);
            			nullDup =  nullDup.and(new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDATE"),hdDO.getValue("HolidayDefinition", "HOLIDAYDATE", (Criteria) null),QueryConstants.EQUAL));
            			if(DataAccessUtil.getInstance().get("HolidayDefinition",nullDup).containsTable("HolidayDefinition")){
            				throw new DataAccessException("Duplicate entry for key");
            			}
            		}

            		// add returns the stored object, and its first HOLIDAYDATE value feeds the
            		// criteria below.
            		DataObject holidayAdded = ResourcesUtil.getInstance().add(hdDO);
            		// With no site chosen, holiday definitions matching this date are fetched and
            		// passed with the Holidays category to addConfigToReferedSites.
            		if(siteID == null || "null".equals(siteID)){
            			crit1 = new Criteria (Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), holidayAdded.getFirstValue("HolidayDefinition", "HOLIDAYDATE"), QueryConstants.EQUAL);
            			dob = AdminOperationalUtil.getInstance().getHolidayDefDO(null,crit1);
            			AdminOperationalUtil.getInstance().addConfigToReferedSites(dob, "Holidays", crit1);
            		}

                    logger.log(Level.FINEST, "Holiday DO added successfully : {0}", holidayAdded);

                    HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.addholiday.success"));
            		request.setAttribute("result", "Success");
            		// The trailing 2, 1 pair goes with a successful add. Failures pass 1 as the
            		// first of the pair, and update and delete pass 2 and 3 as the second.
            		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays",holidBuf.toString(),"",2, 1);
        		}
        		catch(DataAccessException dae){
        			// Every data error marks the result "Failure", but only code -9999 sets the
        			// duplicate message. This path adds no system log entry.
        			if(dae.getErrorCode() == -9999)
        			{
        				message = "Exception Duplicate enrty for the Holiday";
        			}
        			status = "400";
        			request.setAttribute("result", "Failure");
        			logger.log(Level.SEVERE, "Exception while adding the Holiday :", dae);
        			HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.addholiday.failure"), false);
        		}
        		catch(Exception e){
        			request.setAttribute("result", "Failure");
        			logger.log(Level.SEVERE, "Exception while adding the Holiday :", e);
            		HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.addholiday.failure"), false);
            		// Unlike the data error path above, other failures are also written to the
            		// system log, with the exception text as detail.
            		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Exception while adding the Holiday :"+dateID,e.toString(),1, 1);
        		}
        		logger.log(Level.FINE, "going out add operation1 ");
        	}
        	//Update mode
        	else if ("update".equals(mode)){
        		DataObject holidayDO = null;
        		DataObject holidayBefUpdateDO = null;
        		SelectQueryImpl sqImpl = null;
        		DataObject updt = null;
        		Criteria crit1 = null;
        		Criteria crit2 = null;

        		SimpleDateFormat format = new SimpleDateFormat( "dd MMM yyyy" );
    			Date date = format.parse( date1 );

    			// Loads the row by id; the criteria compares HOLIDAYDEFINITIONID with the raw
    			// itemID string.
    			sqImpl = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
    			sqImpl.addSelectColumn(Column.getColumn(null, "*"));
    			sqImpl.setCriteria(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), dateID ,QueryConstants.EQUAL));
    			holidayDO = DataAccessUtil.getInstance().get(sqImpl);

    			// With no site in the request, the stored row is also read before it changes. Its
    			// old SITEID and date decide below whether referring sites are updated, and crit1
    			// is reused for that.
    			if(siteID == null || "null".equals(siteID)){
    				crit1 = new Criteria (Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), dateID, QueryConstants.EQUAL);
    				holidayBefUpdateDO = AdminOperationalUtil.getInstance().getHolidayDefDO(null,crit1);
    			}

    			try{
    				logger.log(Level.FINEST, "Holiday DO before modification : {0}", holidayDO);
            		// Fields are only written when the id matched a row.
            		if(holidayDO.containsTable("HolidayDefinition")){
            			holidayDO.set("HolidayDefinition", "HOLIDAYDATE", new java.sql.Date(date.getTime()));
            			holidayDO.set("HolidayDefinition", "DESCRIPTION", description);
            			if(siteID != null && !siteID.equals("null")){
            				holidayDO.set("HolidayDefinition", "SITEID", new Long(siteID));
            			}else{
            				holidayDO.set("HolidayDefinition","SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
            			}
            			holidayDO.set("HolidayDefinition", "ISRECURRING", new Boolean(isRecurring));
            		}

            		// Same no-site duplicate check as in add, except that the NOT_EQUAL criteria
            		// on HOLIDAYDEFINITIONID keeps the row being edited from counting as its own
            		// duplicate.
            		if(holidayDO.getValue("HolidayDefinition", "SITEID", (Criteria) null) == null){
                		Criteria nullDup = new Criteria(Column.getColumn("HolidayDefinition","SITEID"),null,QueryConstants.EQUAL);
            			nullDup =  nullDup.and(new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDATE"),holidayDO.getValue("HolidayDefinition", "HOLIDAYDATE", (Criteria) null),QueryConstants.EQUAL));
            			nullDup =  nullDup.and(new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDEFINITIONID"),holidayDO.getValue("HolidayDefinition", "HOLIDAYDEFINITIONID", (Criteria) null),QueryConstants.NOT_EQUAL));
                		if(DataAccessUtil.getInstance().get("HolidayDefinition",nullDup).containsTable("HolidayDefinition")){
                			throw new DataAccessException("Duplicate entry for key");
                		}
                	}

            		updt = ResourcesUtil.getInstance().update(holidayDO);
            		// Only a row that had no site before the edit goes to
            		// updateReferredSitesSettings. crit1 finds it by id, and crit2 matches the
            		// date it had before the update.
            		if(holidayBefUpdateDO != null && holidayBefUpdateDO.getValue("HolidayDefinition", "SITEID", (Criteria) null) == null)
            		{
            			crit2 = new Criteria (Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), holidayBefUpdateDO.getFirstValue("HolidayDefinition", "HOLIDAYDATE"), QueryConstants.EQUAL);
            			AdminOperationalUtil.getInstance().updateReferredSitesSettings(holidayBefUpdateDO, "Holidays", crit1, crit2, (SelectQueryImpl) null);
            		}
            		logger.log(Level.FINEST, "Holiday DO after modification : {0}", updt);
            		// Update audit text puts the id in front of the same fields used for add.
            		holidBuf.append("Holiday Id:"+dateID+",");
            		holidBuf.append("Holiday Date: "+new java.sql.Date(date.getTime())+",");
            		holidBuf.append("Description:"+description+",");
            		holidBuf.append("IsRecurring"+isRecurring+",");
            		holidBuf.append("SiteID:"+siteID);

            		HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.saveholiday.success"));
	                request.setAttribute("result", "Success");
            		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays",holidBuf.toString(),"",2, 2);
        		}
        		catch(Exception e){
        			// Every exception in update, including the duplicate check's
        			// DataAccessException, lands here and is written to the system log.
        			request.setAttribute("result", "Failure");
        			logger.log(Level.SEVERE, "Exception while updating Holiday details :", e);
            		HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.saveholiday.failure"), false);
            		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Exception while adding the Holiday Id:"+dateID,e.toString(),1, 2);
        		}
        	}
        	//Edit Mode
        	else if ("edit".equals(mode)){
        		SelectQueryImpl sqImpl = null;
        		DataObject holidayDO = null;
        		StringBuffer buffer = new StringBuffer();
        		// The fragment is a set of divs with ids HID, HDATE, HDESC, HSITE and HISR. The id
        		// and description are HTML-encoded; the date, site and flag are written as they
        		// are.
        		buffer.append("<div id='HID'>"+XSSEncoder.getInstance().encodeHTML(dateID)+"</div>");

        		sqImpl = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
    			sqImpl.addSelectColumn(Column.getColumn(null, "*"));
    			sqImpl.setCriteria(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), dateID ,QueryConstants.EQUAL));
    			holidayDO = DataAccessUtil.getInstance().get(sqImpl);
    			try{
					logger.log(Level.FINE, "The holidayDO is {0}", holidayDO);

            		if(holidayDO.containsTable("HolidayDefinition")){
            			Row hRow = holidayDO.getRow("HolidayDefinition");
                		SimpleDateFormat format1 = new SimpleDateFormat( "dd MMM yyyy" );
                		// Uses the same dd MMM yyyy pattern that add and update parse, so a saved
                		// date round-trips: the fifth of January renders as 05 Jan followed by the
                		// four-digit year.
                		String dateS =  format1.format((java.sql.Date)hRow.get("HOLIDAYDATE"));
                		buffer.append("<div id='HDATE'>" + dateS + "</div>");
                		buffer.append("<div id='HDESC'>"+XSSEncoder.getInstance().encodeHTML((String)hRow.get("DESCRIPTION"))+"</div>");
                		buffer.append("<div id='HSITE'>" + (Long)hRow.get("SITEID") + "</div>");
                		buffer.append("<div id='HISR'>" + (Boolean)hRow.get("ISRECURRING") + "</div>");
            		}
            		// When no row matched, the fragment holds only the HID div.
            		request.setAttribute("HolidayDetails", buffer);
    			}
    			catch(Exception e){
    				logger.log(Level.SEVERE,"Exception while fetching the Holiday details :",e);
            		HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure"), false);
            		status = "400";
            		message = "Fail=" + e;
    			}
        	}


//          Delete Mode
        	else if(mode.equals("delete")){

        		// Deletion is refused for any method other than POST, before any id is read.
        		if(!"POST".equals(request.getMethod())){
        			return mapping.findForward("AuthError");
        		}

        		// Several ids may be selected and each is deleted on its own, so one failure does
        		// not stop the rest. message keeps only the last result.
        		String[] holidays = request.getParameterValues("holidayID");
        		for(int i=0;holidays != null && i<holidays.length;i++){

        			message = deleteHoliday(request,holidays[i]);
        		}
        	}

		}
		holidBuf = new StringBuffer();
		return mapping.findForward(viewPage);
	}

	/**
	 * Deletes one holiday by id and returns Success or a Fail text, leaving a success or failure
	 * message on the request. A non-numeric id makes new Long throw NumberFormatException, which
	 * the generic catch handles.
	 */
	private String deleteHoliday(HttpServletRequest request,String id) throws Exception{
		String message = null;
		Criteria crit = null;
		DataObject dob = null;
		try{
			crit = new Criteria (Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), new Long(id), QueryConstants.EQUAL);
			// The row is read before it is deleted, so its SITEID and date are still available
			// afterwards.
			dob = AdminOperationalUtil.getInstance().getHolidayDefDO(null,crit);
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), new Long(id) ,QueryConstants.EQUAL));
			// For a row with no site, Holidays configurations at referring sites are deleted by
			// matching its date.
			if(dob.getFirstValue("HolidayDefinition", "SITEID") == null)
			{
				crit = new Criteria (Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), dob.getFirstValue("HolidayDefinition", "HOLIDAYDATE"), QueryConstants.EQUAL);
				AdminOperationalUtil.getInstance().deleteReferingSiteConfigs(crit, "Holidays");
			}
            HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.deleteholiday.success"));
            message = "Success";
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Deleted the Holiday :"+id,"",2, 3);
		}
		catch(DataAccessException dae){
			logger.log(Level.SEVERE,"Exception occurred while deleting Holiday : ",dae);
			// handleException receives the error code together with this table of localized texts,
			// keyed by error name, plus a Default_Message entry.
			Hashtable ht = new Hashtable();
			ht.put( "ER_NO_DATA_EXISTS" , ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.nodata") );
			ht.put( "ER_ROW_IS_REFERENCED" , ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.referenced") );
			ht.put( "Default_Message"  , ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.defaulterror") );
			HdServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
			message = "Fail :"+dae;
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occurred while deleting Holiday : ",e);
			HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.defaulterror"), true);
			message = "Fail :"+e;
			// Only non-data failures add a system log entry here; the 1, 3 pair goes with a failed
			// delete.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Exception while adding the Holiday Id:"+id,e.toString(),1, 3);
		}
		return message;

	}


}
