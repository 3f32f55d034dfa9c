/*
 * Reads and saves a site's operational hours, meaning a start and end time plus a working flag for
 * each weekday. In "getValue" mode, execute resolves the chosen site to the site it refers to and
 * loads that site's settings with getOperData. It then writes a script that hands a result object
 * to the parent frame's setOperValue. In "addValue" mode, or when addAndNextButton is sent, it
 * calls the save methods in a fixed order. updateOperHoursDef finds or creates the definition and
 * sets the static update field, updateOperHours stores the times, and updateDaysOfOper reads
 * update to decide between inserting and updating day rows. The save methods also append audit
 * text to ophrBuf, which execute writes to the system log at the end.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.sql.Time;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OperHoursDefAction extends Action{
	private static Logger logger = Logger.getLogger(OperHoursDefAction.class.getName());
	

	/**
	 * updateOperHoursDef sets this to "add" when it creates a new definition and to "edit" when
	 * one already exists. Because it is static, every request and every instance shares the same
	 * value.
	 */
	public static String update=null;
	
	/**
	 * Collects audit text for one save from execute, updateOperHours and updateDaysOfOper. execute
	 * logs it and then replaces it with an empty buffer.
	 */
	private StringBuffer ophrBuf = new StringBuffer();
	
	/**
	 * Returns null after writing a script straight to the response. Otherwise it returns the
	 * "nextPage" forward after a save sent with addAndNextButton, or "operHoursPage" in every
	 * other case.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{	
		
		logger.log(Level.INFO,"Inside OperHoursDefAction ......... ");
		
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		request.getParameterMap();
		String mode = request.getParameter("mode");
		
		String strSiteID = request.getParameter("SITEID");
		if (strSiteID == null) {
		    strSiteID = (String) request.getAttribute("siteID");
		}
		Long siteID = null;
		// A "-1" or unparseable SITEID leaves siteID null, and null selects the default settings
		// rather than a particular site.
		if (strSiteID != null && !strSiteID.equals("-1")) {
		    try {
		        siteID = new Long(strSiteID);
		    } catch (NumberFormatException ne) {
		    }
        }
        // The value is stored as a string, so a null siteID becomes the text "null".
        request.setAttribute("siteID", siteID + "");
		String viewPage = "operHoursPage";
		if(mode != null && mode.equals("getValue"))
		{
		    // The preference records the site the user chose, before any referral is resolved.
		    ServiceDeskUtil.getInstance().setUserPreference(request, "ADMIN_SITEPREFERENCE", siteID);
            Long choosenSiteID = siteID;
            boolean isReferredSite = false;
            // getReferedSiteID maps the chosen site to the site whose settings it uses. For
            // example, if chosen site 5 refers to site 3, siteID becomes 3 and isReferredSite
            // becomes true.
            if (siteID != null && siteID != -1) {
                siteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 1);
                if (!choosenSiteID.equals(siteID)) {
                    isReferredSite = true;
                }
            }
			logger.log (Level.FINE,"check operHoursData - choosenSite: {0} siteID:{1} isReferredSite:{2}", new Object[]{choosenSiteID, siteID, isReferredSite});
			HashMap operHoursData = getOperData(siteID);
			logger.log(Level.FINE,"check operHoursData"+operHoursData);
			String siteName=null;
			String choosenSiteName = null;
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			pout.print("<script>var result = new Object();");
			// getOperData as shown never puts an ERROR key, so Failure in practice means an empty
			// map: no hours row and no day rows.
			if (operHoursData.get("ERROR")==null && !operHoursData.isEmpty()) {
				pout.print("result['Status'] = 'Success';");
                if (isReferredSite) {
                    if(siteID!=null){
                        siteName = ServiceDeskUtil.getInstance().getSiteName(siteID);
                        choosenSiteName = ServiceDeskUtil.getInstance().getSiteName(choosenSiteID);
                    }
                    else{
                        // When the referred site is null, it is reported as null under an MSP
                        // license and as -1 otherwise. Its name then comes from the resource
                        // bundle.
                        siteID = ServiceDeskUtil.getInstance().isMSPLicense()?null:-1L;
                        siteName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.defaultsetting");
                        choosenSiteName = ServiceDeskUtil.getInstance().getSiteName(choosenSiteID);
                    }
                    logger.log (Level.FINE,"check operHoursData - isReferredSite - choosenSite: {0} CHOOSENSITENAME:{1} siteID:{2} siteName:{3}", new Object[]{choosenSiteID, choosenSiteName, siteID, siteName});
                    pout.print("result['CHOOSENSITEID'] = '"+choosenSiteID+"';");
                    pout.print("result['SITEREFERID'] = '"+siteID+"';");
                    // Site names are JavaScript-encoded because they are placed inside quoted
                    // script strings.
                    pout.print("result['CHOOSENSITENAME'] = '"+XSSEncoder.getInstance().encodeJS(choosenSiteName)+"';");
                    pout.print("result['SITEREFERNAME'] = '"+XSSEncoder.getInstance().encodeJS(siteName)+"';");
                }
				// A round-the-clock save stores 00:00 to 23:59, so an end time of "23:59:00"
				// prints '24*7' as 'off' with zeroed times. Any other stored end time prints 'on'
				// with the real times.
				if((operHoursData.get("STARTTIME")!=null) && !"23:59:00".equals(operHoursData.get("ENDTIME"))){
					pout.print("result['24*7'] = 'on';");
					pout.print("result['ST'] = '"+operHoursData.get("STARTTIME") + "';");
					pout.print("result['ET'] = '" + operHoursData.get("ENDTIME") + "';");
				}
				else{
					pout.print("result['24*7'] = 'off';");
					pout.print("result['ST'] = '00:00:00';");
					pout.print("result['ET']= '00:00:00';");					
				}
				// Only MONDAY is checked, and all seven keys are then assumed to be present. The
				// Boolean values print without quotes, so they become JavaScript true or false.
				if(operHoursData.get("MONDAY")!=null)
				{
					pout.print("result['MONDAY'] = "+operHoursData.get("MONDAY")+";");
					pout.print("result['TUESDAY'] = "+operHoursData.get("TUESDAY")+";");
					pout.print("result['WEDNESDAY'] = "+operHoursData.get("WEDNESDAY")+";");				
					pout.print("result['THURSDAY'] = "+operHoursData.get("THURSDAY")+";");
					pout.print("result['FRIDAY'] = "+operHoursData.get("FRIDAY")+";");
					pout.print("result['SATURDAY'] = "+operHoursData.get("SATURDAY")+";");
					pout.print("result['SUNDAY'] = "+operHoursData.get("SUNDAY")+";");
				}
			}		
			else
			{
				pout.print("result['Status'] = 'Failure';");
			}			
			pout.print("parent.setOperValue(result);</script>");
			pout.close();
			return null;
		}
		else if((mode != null && mode.equals("addValue")) || (request.getParameter("addAndNextButton") != null)) 
		{
		// The class-level lock runs saves one at a time. This keeps the shared update field and
		// ophrBuf tied to the request that filled them.
		synchronized (OperHoursDefAction.class) {
            DataObject operHoursBefUpdateDO = null;
            // A snapshot is taken only for the default settings. It is passed later to
            // updateReferredSitesSettings under the "OperationalHours" key.
            if (siteID == null) {
                operHoursBefUpdateDO = AdminOperationalUtil.getInstance().getOperationalHoursDO(null);
            }
			String is24X7 = request.getParameter("is24X7");
			getOperData(siteID);
			String mess = null;
			// Returns the definition's ID, or creates a definition, and sets update before the day
			// rows are handled below.
			Long operHoursID =updateOperHoursDef(siteID);
			ophrBuf.append("Site Id:"+siteID+",");
			ophrBuf.append(" Working Time Details - ");
			// Only startHours and endHours are checked for null. A missing or non-numeric minute
			// field makes parseInt throw, which is caught and reported as "Failure".
			if(is24X7.equals("off") && (operHoursID!=null)){
			    ophrBuf.append(" Operational Hours ,");
				String startHours = request.getParameter("startHours");
				String startMinutes =request.getParameter("startMinutes"); 
				String endHours = request.getParameter("endHours"); 
				String endMinutes =request.getParameter("endMinutes");
				try
				{	
				if(startHours!=null && endHours!=null)
				{	
					updateOperHours((Integer.parseInt(startHours)),(Integer.parseInt(startMinutes)), (Integer.parseInt(endHours)),(Integer.parseInt(endMinutes)),operHoursID);
					mess = "Successfully updated.";
				}
				else
				{
					mess = "Either StartTime or EndTime is null";
				}
				}
				catch(Exception e)
				{
					mess = "Failure";
					e.printStackTrace();
				}
				
			}
			else if(is24X7.equals("on")&& (operHoursID!=null))
			{
			 ophrBuf.append("Round the clock 24 hours");
			 // Round-the-clock hours are stored as 00:00 to 23:59, which is the end time the
			 // getValue branch tests for.
			 updateOperHours(0,0,23,59,operHoursID);
			 mess = "Succes";
			}
			 
			if(operHoursID!=null){
			
			try{
				// The two arrays run in parallel: each lowercase request parameter name matches
				// the uppercase WEEKDAY value at the same index.
				String daysName[] ={"monday","tuesday","wednesday","thursday","friday","saturday","sunday"};
				String daysofOperation[] = {"MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY","SUNDAY"};	
				HashMap days = new HashMap();
				for(int i=0;i<daysName.length;i++){
					// A day counts as working if its parameter is present at all. For example,
					// sending only "monday" and "friday" gives MONDAY and FRIDAY "true" and the
					// other five days "false".
					if(request.getParameter(daysName[i])!=null){
						days.put(daysofOperation[i],"true");
					}
					else{
						days.put(daysofOperation[i],"false");
					}
				 }
				 logger.log(Level.INFO,"HashMap----"+days);
				 ophrBuf.append(" Working Days Details - ");
				 // After a new definition was created, "add" inserts seven day rows. Otherwise the
				 // existing rows are updated.
				 if((update!=null)&&"add".equals(update)){
				   updateDaysOfOper(daysofOperation,operHoursID,days,"add");
				 }else{
					updateDaysOfOper(daysofOperation,operHoursID,days,"update");	
				 }

				 if (siteID == null) {
				        AdminOperationalUtil.getInstance().updateReferredSitesSettings(operHoursBefUpdateDO, "OperationalHours", null, null, null);
				 }
				 mess  = "Succes";
				 ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Operational Hours", ophrBuf.toString(), "", 2, 2);
			 }catch(Exception e){
				 mess ="Failure while adding days";
				 e.printStackTrace();
				 ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Operational Hours", "Failure while adding days", "", 1, 2);
			 }
			// The buffer is reset only when a definition ID was obtained.
			ophrBuf.setLength(0);
			ophrBuf = new StringBuffer();
			}
			// Without addAndNextButton, the response is a script that calls parent.addOperValue.
			// With it, control falls through to the "nextPage" forward.
			if(request.getParameter("addAndNextButton") == null)
		    {
			PrintWriter pout = response.getWriter();
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			pout.print("<script>parent.addOperValue();</script>");
			pout.close();
			return null;
		    }
			else
			{
			    viewPage = "nextPage";
			}
		}
		}
        String siteIDStr = request.getAttribute("siteID") + "";
        return mapping.findForward(viewPage);
	}
	/**
	 * In "add" mode, builds one DaysOfOperation row per name in value and inserts them all in a
	 * single add. Boolean.valueOf turns "true" into true and anything else, including a missing
	 * key, into false. In "update" mode, fetches each day's row by definition ID and weekday and
	 * updates it one day at a time. A map value that is neither "true" nor "false" leaves
	 * ISWORKING as it was, but the row is still written back. Any other mode only appends to
	 * ophrBuf.
	 */
	public void updateDaysOfOper(String[] value,Long operHoursID,HashMap daysMap,String mode) throws Exception{	
		ophrBuf.append("Mode:"+mode+",");
		if("add".equals(mode)){
			DataObject daysOfOperDO =ResourcesUtil.getInstance().constructDataObject();
			for(int i=0;i<value.length;i++){
				Row daysOfOperRow =new Row("DaysOfOperation");
				daysOfOperRow.set("OPERATIONALHOURSDEFID",operHoursID);
				daysOfOperRow.set("WEEKDAY",value[i]);
				Boolean isworking=Boolean.valueOf((String)daysMap.get(value[i]));
				daysOfOperRow.set("ISWORKING",isworking);
				daysOfOperDO.addRow(daysOfOperRow);
				ophrBuf.append(value[i]+":"+isworking+",");
			}
			ResourcesUtil.getInstance().add(daysOfOperDO);
			logger.log(Level.FINE,"added days sucessfully");
		}else if("update".equals(mode)){
			Criteria ctr =new Criteria(Column.getColumn("DaysOfOperation","OPERATIONALHOURSDEFID"),operHoursID,QueryConstants.EQUAL);
			DataObject daysOfOperDO =ResourcesUtil.getInstance().constructDataObject();
			for(int i=0;i<value.length;i++){
				Criteria ctr1 =new Criteria(Column.getColumn("DaysOfOperation","WEEKDAY"),value[i],QueryConstants.EQUAL);
				ctr1 = ctr1.and(ctr);
				daysOfOperDO = DataAccessUtil.getInstance().get("DaysOfOperation",ctr1);
				if("true".equals((String)daysMap.get(value[i]))){
					daysOfOperDO.set("DaysOfOperation","ISWORKING",true);	
					ophrBuf.append(value[i]+":"+true+",");
				}else if("false".equals((String)daysMap.get(value[i]))){
					daysOfOperDO.set("DaysOfOperation","ISWORKING",false);	
					ophrBuf.append(value[i]+":"+false+",");
				}
				ResourcesUtil.getInstance().update(daysOfOperDO);
			}
			logger.log(Level.FINE,"days updated sucessfully");
		}
	}
	/**
	 * Builds java.sql.Time values with seconds set to 0 and stores them as "HH:mm:ss" strings. For
	 * example, 9, 30, 17, 0 gives "09:30:00" and "17:00:00". If the definition already has a
	 * HoursOfOperation row, that row is updated; otherwise a new row is inserted.
	 */
	public void updateOperHours(int startHours,int startminutes,int endHours,int endMinutes,Long operHoursID) throws Exception
	{
		
        Time startTime = new Time(startHours,startminutes,0);
        Time endTime = new Time(endHours,endMinutes,0);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HoursOfOperation"));
        sql.addSelectColumn(Column.getColumn("HoursOfOperation","*"));
        sql.setCriteria(new Criteria(Column.getColumn("HoursOfOperation","OPERATIONALHOURSDEFID"),operHoursID,QueryConstants.EQUAL));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        
        Iterator iter = daob.getRows("HoursOfOperation");
        if(iter.hasNext())
        {
        	logger.log(Level.FINE,"setting time in update");
        	daob.set("HoursOfOperation","OPERATIONALHOURSDEFID", operHoursID);
        	daob.set("HoursOfOperation", "STARTTIME", startTime.toString());
        	daob.set("HoursOfOperation", "ENDTIME", endTime.toString());
        	ResourcesUtil.getInstance().update(daob);
        }
        else
        {
        	logger.log(Level.FINE,"setting time in add");
        	DataObject daob1 =ResourcesUtil.getInstance().constructDataObject();
            Row hoursOfOperRow =new Row("HoursOfOperation");
            hoursOfOperRow.set("STARTTIME",startTime.toString());
            hoursOfOperRow.set("ENDTIME",endTime.toString());
            hoursOfOperRow.set("OPERATIONALHOURSDEFID",operHoursID);
            daob1.addRow(hoursOfOperRow);
            ResourcesUtil.getInstance().add(daob1); 
        }
        ophrBuf.append("StartTime:"+startTime.toString()+", EndTime:"+endTime.toString());
        
	}
	/**
	 * Looks up the definition whose SITEID equals siteID. If one exists, it returns that ID and
	 * sets update to "edit". Otherwise it inserts a new row, setting SITEID only when siteID is
	 * not null. It then reads the new ID from the DataObject that add returns and sets update to
	 * "add".
	 */
	public static synchronized Long updateOperHoursDef(Long siteID)throws Exception{
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
        sql.addSelectColumn(Column.getColumn("OperationalHoursDef","*"));
        sql.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef","SITEID"), siteID, QueryConstants.EQUAL));
        DataObject operHoursDO = DataAccessUtil.getInstance().get(sql);
        
        Iterator iter = operHoursDO.getRows("OperationalHoursDef");
        if(iter.hasNext()){
        	Row operHoursRow = (Row)iter.next();
        	Long operHoursID = (Long)operHoursRow.get("OPERATIONALHOURSDEFID");
        	logger.log(Level.FINE,"operHoursID....."+operHoursID);
        	update = "edit";
			return operHoursID;
        }
        else
        {
        	DataObject operHoursDO1 = ResourcesUtil.getInstance().constructDataObject();
        	Row operHoursDefRow = new Row("OperationalHoursDef");
            
            if(siteID != null){
            	operHoursDefRow.set("SITEID",siteID);
            }
            operHoursDO1.addRow(operHoursDefRow);
            operHoursDO1 = ResourcesUtil.getInstance().add(operHoursDO1);
            
            Long operHoursID = (Long)operHoursDO1.getFirstValue("OperationalHoursDef","OPERATIONALHOURSDEFID");
			update = "add";
			logger.log(Level.FINE,"operHoursID....."+operHoursID);
			return operHoursID;
        }		

	}
	/**
	 * Returns STARTTIME and ENDTIME as strings from the first hours row. It also maps each day
	 * row's WEEKDAY to its Boolean ISWORKING. The map is empty when neither kind of row exists.
	 */
	public static HashMap getOperData(Long siteID) throws Exception{
		HashMap hMap = new HashMap();
        // An inactive site without its own definition falls back to the default settings
        if (siteID != null && !ServiceDeskUtil.getInstance().isActiveSite(siteID) && DataAccessUtil.getInstance().get("OperationalHoursDef", new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), siteID, QueryConstants.EQUAL)).isEmpty()) {
            siteID = null;
        }
        DataObject daob = ServiceDeskUtil.getInstance().getOperationalHoursDO(siteID);
		Iterator operIter = daob.getRows("HoursOfOperation");
		if(operIter.hasNext()){
		Row operRow = (Row)operIter.next();
		hMap.put("STARTTIME",operRow.get("STARTTIME").toString());
		hMap.put("ENDTIME",operRow.get("ENDTIME").toString());
		}
        DataObject daob1 = ServiceDeskUtil.getInstance().getOperationalDaysDO(siteID);
		Iterator daysIter = daob1.getRows("DaysOfOperation");
		while(daysIter.hasNext()){
		Row daysRow = (Row)daysIter.next();
		hMap.put((String)daysRow.get("WEEKDAY"),(Boolean)daysRow.get("ISWORKING"));
		}
		logger.log(Level.FINE,"getOperData :"+hMap);
		return hMap;
	}	
	
}
