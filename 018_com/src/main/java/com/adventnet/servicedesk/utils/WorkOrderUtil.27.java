package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.setup.action.OperHoursDefAction;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil
{
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static Long startTimeHrs = new Long(0L);
    private static Long startTimeMins = new Long(0L);
    private static Long endTimeHrs = new Long(0L);
    private static Long endTimeMins = new Long(0L);
    private static boolean is24X7 = false;

    public Long getSubcategoryIDForSubCategoryName(String subcategoryName,Long categoryID)
    {
        // Returns -1 when nothing matches or the query fails. If several rows match, the last one
        // read wins.
        Long subcategoryID = -1L; // will contain the result or -1
        Row row = null;
        Iterator iter = null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));
        Criteria crit = new Criteria(Column.getColumn("SubCategoryDefinition","NAME"), subcategoryName, 0);
        sql.setCriteria(crit);
        // A null or -1 category means the name alone is matched.
        if(categoryID != null && categoryID.longValue() != -1)
        {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition","CATEGORYID"), categoryID, 0)));
        }
        try
          {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            iter=dataObject.getRows("SubCategoryDefinition");
            while(iter.hasNext())
            {
                  row = (Row)iter.next();
              subcategoryID = (Long)row.get("SUBCATEGORYID");
            }
         }
          catch(Exception e) {
                 System.err.println("Error when getting subcategory ID for subcategory name "+e);
                 e.printStackTrace();
         }
        return subcategoryID;
  }
  
  public Long getItemIDForItemName(String itemName,Long subCategoryID)
    {
        // Returns -1 when nothing matches or the query fails. If several rows match, the last one
        // read wins.
        Long itemID = -1L; // will contain the result or -1
        Row row = null;
        Iterator iter = null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
       sql.addSelectColumn(Column.getColumn("ItemDefinition","ITEMID"));
       Criteria crit = new Criteria(Column.getColumn("ItemDefinition","NAME"), itemName, 0);
        sql.setCriteria(crit);
        // A null or -1 subcategory means the name alone is matched.
        if(subCategoryID != null && subCategoryID.longValue() != -1)
        {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition","SUBCATEGORYID"), subCategoryID, 0)));
        }
        
        try
        {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
           iter=dataObject.getRows("ItemDefinition");
            while(iter.hasNext())
            {
                  row = (Row)iter.next();
                itemID = (Long)row.get("ITEMID");
            }
        }
         catch(Exception e) {
            logger.log(Level.SEVERE,"Error when getting subcategory ID for subcategory name "+e);
                e.printStackTrace();
        }
        return itemID;
   }
  
   public CVTableModelImpl getCSITree() throws Exception
{   
    SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CategoryDefinition"));
    sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYNAME"));
    // Only categories not marked deleted are listed; the joined subcategory and item names come
    // along with them.
    sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition","ISDELETED"), Boolean.FALSE ,0));

    Join join = new Join("CategoryDefinition","SubCategoryDefinition",
                                                new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},1);
    Join join1 = new Join("SubCategoryDefinition","ItemDefinition",
                                                new String[]{"SUBCATEGORYID"},new String[]{"SUBCATEGORYID"},1);
    sql.addJoin(join);
    sql.addJoin(join1);
    sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
    sql.addSelectColumn(Column.getColumn("ItemDefinition","NAME"));

    Range ran=new Range(1,0);
    sql.setRange(ran);
    CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sql);
    return model;
}
 
public CVTableModelImpl getGroupTechTree() throws Exception
{   
    SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("QueueDefinition"));
    sql.addSelectColumn(Column.getColumn("QueueDefinition","QUEUENAME"));

    Join join = new Join("QueueDefinition","Queue_Technician",
                                                new String[]{"QUEUEID"},new String[]{"QUEUEID"},1);
    Join join1 = new Join("Queue_Technician","AaaUser",
                                                new String[]{"TECHNICIANID"},new String[]{"USER_ID"},1);
    sql.addJoin(join);
    sql.addJoin(join1);
    sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));

    Range ran=new Range(1,0);
    sql.setRange(ran);
    CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sql);
    return model;
}

//This function returns the unpickedDueTime of the Workorder
public long getUnpickNotificationTime(DataObject escalateDO, Long longCreatedTime, Long siteId) throws Exception {
    logger.log(Level.FINE,"in getUnpickNotificationTime for group ");

    long createdTime = longCreatedTime.longValue();

    long unpickedDueTime = 0l; // This will contain the final unpicked due time
    long unpickByDelta = 0l;

    Long unpickByDays = new Long(0);
    Long unpickByHours = new Long(0);
    Long unpickByMinutes = new Long(0);

    HashMap operHours = new HashMap();
    operHours = OperHoursDefAction.getOperData(siteId);

    TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);

    if(operHours.get("STARTTIME") != null) {
        String operStartTime = (String) operHours.get("STARTTIME");
        String operStart[];
        operStart = operStartTime.split(":");
        // Only the hour and minute parts are used; seconds are dropped. These values go into
        // static fields shared by every caller, and the later steps of this call read them from
        // there.
        startTimeHrs = new Long(operStart[0]);
        startTimeMins = new Long(operStart[1]);

        String operEndTime = (String) operHours.get("ENDTIME");
        String operEnd[];
        operEnd = operEndTime.split(":");
        endTimeHrs = new Long(operEnd[0]);
        endTimeMins = new Long(operEnd[1]);

        operStartTime = (String) operHours.get("STARTTIME");
        operEndTime = (String) operHours.get("ENDTIME");

        // 24x7 is assumed only for these exact strings. Any other pair, even one covering the
        // whole day, uses the working-window arithmetic.
        if(operStartTime.equals("00:00:00") && operEndTime.equals("23:59:00")) {
            is24X7 = true;
        } else {
            is24X7 = false;
        }
    }
    else {
        //the hours are not defined. So the default hours should be considered as 24X7
        is24X7 = true;
    }

   // With no escalation row the method returns 0 and no calendar work is done.
   if(!escalateDO.isEmpty()) {

     Row queueRow = escalateDO.getFirstRow("QueueEscalation");
      unpickByDays = (Long) queueRow.get("ESCAFTERDAYS");
      unpickByHours = (Long) queueRow.get("ESCAFTERHOURS");
      unpickByMinutes = (Long) queueRow.get("ESCAFTERMINUTES");

    logger.log(Level.FINE," ******************************************************** ");
    logger.log(Level.FINE," unpickByDays " + unpickByDays + " **** " + unpickByDays.intValue()*24*60*60 );
    logger.log(Level.FINE," unpickByHours " + unpickByHours + " **** " + unpickByHours.intValue()*60*60 );
    logger.log(Level.FINE," unpickByMinutes " + unpickByMinutes + " **** " + unpickByMinutes.intValue()*60 );

      if(is24X7) {
          // The products are computed in int before widening to long, so they stay within int
          // range only up to about 24855 days.
          unpickByDelta = unpickByDays.intValue()*24*60*60 + unpickByHours.intValue()*60*60 + unpickByMinutes.intValue()*60;
          unpickByDelta = unpickByDelta * 1000;
          logger.log(Level.FINE," ####################################################### \n 24X7 24X7 24X7 \n ####################################################### ");
      }
      else {
          int operTime = ((60 * endTimeHrs.intValue()) + endTimeMins.intValue()) - ((60 * startTimeHrs.intValue()) + startTimeMins.intValue());
          int operHrs = operTime / 60;
          int operMins = operTime % 60;
          // In limited hours a "day" of delay is one working day, not 24 hours. Example: 09:00 to
          // 17:30 gives operTime 510 minutes, so 2 days add 2*510*60 = 61200 seconds. Hours and
          // minutes still count as clock time.
          unpickByDelta = unpickByDays.intValue()*operTime*60 + unpickByHours.intValue()*60*60 + unpickByMinutes.intValue()*60;
          unpickByDelta = unpickByDelta * 1000;
          logger.log(Level.FINE," operTime ------> " + operTime + " operHrs " + operHrs + " operMins " + operMins + " unpickByDelta " + unpickByDelta );
      } // else ends
          Calendar cl=null;
        // With no site time zone, the calendar uses the JVM default zone. The date strings below
        // are then parsed with that same null zone.
        if(timeZone!=null)
        {
            cl=Calendar.getInstance(timeZone,Locale.US);
        }
        else
        {
            cl=Calendar.getInstance(Locale.US);
        }
        cl.setTimeInMillis(createdTime);
        int year = cl.get(cl.YEAR);
        // MONTH is 0-based. It is shifted here so the date strings below match the yyyy-MM-dd
        // pattern.
        int month = cl.get(cl.MONTH);     // 0 - 11, 0 is JANUARY
        month+=1;                   // Make JANUARY as one, and DECEMBER as 12
        int day = cl.get(cl.DAY_OF_MONTH); //Get the date in this month 1-31
        boolean isWorkingDay = checkForWorkingDay(year, month, day, siteId);
        boolean createdDayHoliday = false;

        if(!isWorkingDay) {
            createdDayHoliday = true;
        }
        logger.log(Level.FINE," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ " +
                    "\n isWorkingDay " + isWorkingDay +
                    "\n createdDayHoliday " + createdDayHoliday +
                    "\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");
        while(!isWorkingDay) {
            day++;
            isWorkingDay = checkForWorkingDay(year, month, day, siteId);
        }

        String dayStart = year + "-" +
                                 checkForSize(new Integer(month).toString()) + "-" +
                                 checkForSize(new Integer(day).toString())+ " " + 
                                 checkForSize(startTimeHrs.toString()) + ":" +
                                 checkForSize(startTimeMins.toString()) + ":00";

        String dayEnd = null;

        if(is24X7) {
            dayEnd = year + "-" +
                     checkForSize(new Integer(month).toString()) + "-" +
                     checkForSize(new Integer(day).toString())+ " " +
                     checkForSize("23") + ":" +
                     checkForSize("59") + ":59";
        }
        else {
            dayEnd = year + "-" +
                     checkForSize(new Integer(month).toString()) + "-" +
                     checkForSize(new Integer(day).toString())+ " " +
                     checkForSize(endTimeHrs.toString()) + ":" +
                     checkForSize(endTimeMins.toString()) + ":00";
        }

        logger.log(Level.FINE," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ " +
                    "\n isWorkingDay " + isWorkingDay +
                    "\n dayStart " + dayStart +
                    "\n dayEnd " + dayEnd +
                    "\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");

        long resolutionTime = 0l;
        long deltaTime = 0l;
        long dayStartTime = DateTime.dateInLong(dayStart, "yyyy-MM-dd HH:mm:ss", timeZone);
        long dayClosureTime = DateTime.dateInLong(dayEnd,"yyyy-MM-dd HH:mm:ss", timeZone);

       // Holiday creation and creation before opening both count from the working day's start.
       // Creation inside the window counts from itself. Anything else counts from closing, and the
       // loop below pushes that into the next working day.
       if(createdDayHoliday) {
           resolutionTime = dayStartTime + unpickByDelta;
       }
       else if(createdTime <  dayStartTime) {
           resolutionTime = dayStartTime + unpickByDelta;
       }
       else if(createdTime > dayStartTime && createdTime < dayClosureTime) {
           resolutionTime = createdTime + unpickByDelta;
       }
       else {
           resolutionTime = dayClosureTime + unpickByDelta;
       }

        // A negative value means the due time falls after this day's closing and must spill into
        // later working days.
        deltaTime = dayClosureTime - resolutionTime;

        logger.log(Level.FINE," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ " +
                "\n dueByDays " + unpickByDays +
                "\n dueByHours " + unpickByHours +
                "\n dueByMinutes " + unpickByMinutes +
                "\n dueByDelta " + unpickByDelta +
                "\n createdTime " + createdTime +
                "\n DayStartTime " + dayStartTime +
                "\n DayClosureTime " + dayClosureTime +
                "\n ResolutionTime " + resolutionTime +
                "\n DeltaTime " + deltaTime +
                "\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");
        // Each pass carries the time that ran past closing into the next working day. Example with
        // hours 09:00 to 17:00: created 16:00 with a 2 hour delta gives 18:00, so deltaTime is -1
        // hour; the next working day then yields 09:00 + 1 hour = 10:00. The loop repeats while
        // the carried time still exceeds a whole working day.
        while(deltaTime < 0) {
            isWorkingDay = false;
            logger.log(Level.FINE," year " + year + "\n month " + month + "\n day " + day);
            while(!isWorkingDay) {
                day++;
                // The month-end check is only needed from day 28 on, since every month has at
                // least 28 days.
                if(day >= 28) {
                    if(checkDay(day, month, year)) { //If the given day is greater than the total number of days in that month
                        day = 1; // make the day as 1
                        month = month + 1;  // increment the month
                        logger.log(Level.FINE," -------> day " + day + " -------> next month " + month);
                    }
                }
                // Moving past December starts the next year on January 1.
                if(month > 12) {
                    day = 1;
                    month = 1;
                    year = year + 1;
                    logger.log(Level.FINE," -------> month " + month + " -------> next year " + year);
                }
                isWorkingDay = checkForWorkingDay(year, month, day, siteId);
                logger.log(Level.FINE," year " + year + "\n month " + month + "\n day " + day + "\n isWorkingDay " + isWorkingDay);
            }
            dayStart = year + "-" + month + "-" + day + " " + startTimeHrs  + ":" + startTimeMins + ":00";

            if(is24X7) {
                // In 24x7 mode a day ends at 23:59:59, so the whole calendar day counts.
                dayEnd = year + "-" + month + "-" + day + " " + 23  + ":" + 59 + ":59";
            }
            else {
                dayEnd = year + "-" + month + "-" + day + " " + endTimeHrs  + ":" + endTimeMins + ":00";
            }

            dayStartTime = DateTime.dateInLong(dayStart, "yyyy-MM-dd HH:mm:ss", timeZone);
            dayClosureTime = DateTime.dateInLong(dayEnd,"yyyy-MM-dd HH:mm:ss", timeZone);
            // deltaTime is negative here, so subtracting it adds the overflow to the new day's
            // start.
            resolutionTime = dayStartTime + -(deltaTime);
            deltaTime = dayClosureTime - resolutionTime;
            logger.log(Level.FINE," DayStartTime " + dayStartTime + "\n DayClosureTime " + dayClosureTime + "\n ResolutionTime " + resolutionTime + "\n DeltaTime " + deltaTime );
        }
        unpickedDueTime = resolutionTime;
        logger.log(Level.FINE," from if part \n unpickedDueTime " + unpickedDueTime + "\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ " +
                "\n createdTime " + new Date(createdTime) +
                "\n unpickedDueTime " + new Date(unpickedDueTime) +
                "\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ");
    }
      logger.log(Level.INFO, " unpickedDueTime********************************************************" + unpickedDueTime);
    return unpickedDueTime;
    }

    public boolean checkFGA(HttpServletRequest request, WorkOrderForm form, DataObject woDO)
    {
        String status = form.getStatus();
        Row wosRow = null;
        try
        {
            wosRow = woDO.getFirstRow("WorkOrderStates");
        }
        catch(DataAccessException de)
        {
            logger.log(Level.SEVERE,"checkFGA() --> Exception while getting WorkOrderState from DO "+woDO,de);
            return false;
        }
        Long statusID = (Long)wosRow.get("STATUSID");
        boolean fgaGranted = false;
        // Keeping the current status never grants access; only a change is checked.
        if(!status.equals(statusID.toString()))
        {
            Hashtable statusDef = new Hashtable();
            try
            {
                statusDef = this.statusDefinitionFGA(request);
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"checkFGA() --> Exception while getting available States",e);
                return false;
            }

            if(statusDef != null)
            {
                Enumeration en = statusDef.keys();
                while(en.hasMoreElements())
                {
                    Long key = (Long)en.nextElement();
                    // Access is granted only when the requested status id is a key of the table
                    // from statusDefinitionFGA. Any failure to read it returns false.
                    if (status.equals(key.toString()))
                    {
                        fgaGranted = true;
                        break;
                    }
                }
            }

        }
        return fgaGranted;
    }
    
    public String getParentRequest(String workOrderId) {
        logger.log(Level.FINE," Inside WorkOrderUtil >> getParentRequest() for {0}",workOrderId);
        String woID = null;
        try {
            if(workOrderId != null)
            {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder_Threaded"));
            sql.addSelectColumn(Column.getColumn("WorkOrder_Threaded","WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder_Threaded","THD_WOID"));
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrder_Threaded","THD_WOID"), workOrderId, 0));
            logger.log(Level.FINE," Inside WorkOrderUtil >> getParentRequest() and query is  {0}",RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject woThreadDo = DataAccessUtil.getInstance().get(sql);
            logger.log(Level.FINE," Inside WorkOrderUtil >> getParentRequest() and do is {0}",woThreadDo);
            // With no thread row, woID stays null and the given id is returned as its own parent.
            if(woThreadDo.containsTable("WorkOrder_Threaded"))
            {//No i18N
               woID = String.valueOf(woThreadDo.getFirstValue("WorkOrder_Threaded","WORKORDERID"));
            }
            }
        } catch(Exception ex) {
           ex.printStackTrace();
        }
         logger.log(Level.FINE," Inside WorkOrderUtil >> getParentRequest() and woID at end is {0}",woID);
        // Also reached on any query failure, and for a null argument, which returns null.
        if(woID == null) {
            return workOrderId;
        }
        return woID;
    }
    
     public String getUserAssociatedSite(Long userID,Object siteID)
     {
        Map userSiteMap = null;
        try {
           userSiteMap = HdServiceDeskUtil.getInstance().getUserSites(userID);
           logger.log(Level.FINE, "In getUserAssociatedSite and userSiteMap is {0},siteID is {1},val is {2}", new Object[]{userSiteMap, siteID, userSiteMap.containsKey(siteID)});
           // "0" is returned both when the user is not tied to the site and when the lookup fails.
           if(!userSiteMap.containsKey(siteID))
               return "0";
           return String.valueOf(siteID);
        } catch( Exception ex) {
            ex.printStackTrace();
            return "0";
        }        
     }

    public boolean canOverRidePriorityMatrix() {
      String canOverRide = "false";
      try {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"PriorityMatrix",0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"TechOverride",0));
            DataObject globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig",crit1);  //No i18N
            if(!globalConfigDO.isEmpty()) {
                     canOverRide = (String)globalConfigDO.getFirstValue("GlobalConfig","PARAMVALUE");  //No i18N
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

      // Boolean.valueOf is true only for "true" in any case. A missing row, a null value or an
      // error all give false.
      return Boolean.valueOf(canOverRide).booleanValue();
    }

    public boolean checkSGTCompliance(WorkOrderForm form) throws Exception
        {  boolean isCompatible = false;
            String siteId = form.getSiteID();
            if(siteId != null && !siteId.equals("")){
            Long siteID = AdminOperationalUtil.getInstance().getReferedSiteID(new Long(siteId),4);
            // An unresolved site is checked as site "0".
            if(siteID == null){
                siteId = "0";
            }
            }
            logger.log(Level.FINE,"checkSGTCompliance siteId  is "+siteId);
            Long groupId = null;
            String group = form.getGroup();
            if(group != null){
                // A non-numeric group id throws NumberFormatException out of this method.
                groupId = Long.parseLong(group);
            }
            String techId = form.getTechnician();
            int s = 0x00000000; // in case if site is obtained
            int g = 0x00000000; // in case if group is obtained
            int t = 0x00000000; // in case if technician is obtained
            s = 0x00000004;
            if(groupId != null)
                 g = 0x00000002;
            if((techId != null) && (!techId.equals("")))
                    t = 0x00000001;
            int result = s|g|t;
            switch(result){
                 // Bits: 4 = site, 2 = group, 1 = technician. The site bit is always set, so
                 // results run from 4 to 7. With site only (4) no case matches and the method
                 // returns false.
                 case 0x00000007 : // s,g,t
                                        isCompatible = checkSiteGroupTechMap(siteId,String.valueOf(groupId),techId,form);
                                        break;
                case 0x00000005: // s,t
                                        isCompatible = checkSiteTechMap(siteId,techId,form);
                                        break;
                case 0x00000006: // s,g
                                        isCompatible = checkSiteGroupMap(siteId,String.valueOf(groupId),form);
			break;
              }
            return isCompatible;
     }

    public boolean checkSiteTechMap(String siteId,String techId,WorkOrderForm form){
        boolean isSiteCompatible = false;
        boolean isTechCompatible = false;
        try{

          logger.log(Level.FINE,"Inside checkSiteTechMap and getsite model is{0}",this.getSiteTechModel());
          JSONObject allTechJSON = this.getSiteTechModel();
          if(allTechJSON != null)
          {
          for(Iterator i1=allTechJSON.keys();i1.hasNext();)
            {
              String siteName = (String)i1.next();
              if(siteName.equals(siteId)){
                  isSiteCompatible = true;
                  logger.log(Level.FINE,"Inside checkSiteTechMap"+" loop1 and siteName is{0}",siteName);
                  JSONArray arrSites = (JSONArray)allTechJSON.getJSONArray(siteName);
                  logger.log(Level.FINE,"Inside checkSiteTechMap"+" loop1 and arrSites is{0}",arrSites);

                  for(int i=0 ; i< arrSites.length() ; i++)
                  {
                      Long technicianId = (Long)arrSites.get(i);
                      // A non-numeric techId throws here; the catch below then falls through to
                      // the form-reset path.
                      if(technicianId.equals(new Long(techId)))
                      {
                         isTechCompatible = true;
                         logger.log(Level.FINE,"Inside checkSiteTechMap"+" loop2 and technicianId is{0}",technicianId);
                         // A match returns at once, so the form is left untouched.
                         return true;
                      }
                  }
              }
            }
          }
         }catch(Exception ex)
         {
             ex.printStackTrace();
         }

          // On a mismatch the form is changed as a side effect. An unknown site resets the site to
          // "0" and clears the technician. A known site with an unlisted technician clears only
          // the technician.
          if(isSiteCompatible == false)
          {
              form.setSiteID("0");
              form.setTechnician(null);
          }
          else if(isTechCompatible == false)
          {
              form.setTechnician(null);
          }

          logger.log(Level.FINE,"Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isTechCompatible, (isSiteCompatible &&  isTechCompatible)});
          return (isSiteCompatible &&  isTechCompatible);
    }
}
