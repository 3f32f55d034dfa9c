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

/**
 * Lookups and calculations for work orders. The operational-hour fields below are static, so every
 * instance and every call shares them.
 */
public class WorkOrderUtil 
{
    
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    /**
     * Set by getUnpickNotificationTime from the site's operational hours and read later in the
     * same call. They keep the last stored values between calls and start at 0.
     */
    private static Long startTimeHrs = new Long(0L);
    private static Long startTimeMins = new Long(0L);
    private static Long endTimeHrs = new Long(0L);
    private static Long endTimeMins = new Long(0L);
    private static boolean is24X7 = false;
    
    public boolean checkSGTCompliance(DataObject woDO) throws Exception
    {
        boolean isCompatible = false;
        
        Long siteID = (Long)woDO.getValue("WorkOrder", "SITEID", (Criteria)null);
        Long groupID = (Long)woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria)null);
        Long techID = (Long)woDO.getValue("WorkOrderStates", "OWNERID", (Criteria)null);
        Long woID = (Long)woDO.getValue("WorkOrder", "WORKORDERID", (Criteria)null);
        
        // Bit mask of the mappings present: site 4, group 2, technician 1
        int s = 4;
        int g = groupID != null ? 2 : 0;
        int t = techID != null ? 1 : 0;
        
        int result =  s | g | t ;
        
        logger.log(Level.FINE,"checkSGTCompliance DO test case is "+ result);
        
        // Case 7 has group and technician, 5 has technician only, 6 has group only.
        switch(result){
            
            case 7 :
                isCompatible = checkSiteGroupTechMap(woDO);
                break;
            
            case 5 :
                 isCompatible = checkSiteTechMap(woDO);
                 break;
            
            case 6 :    
                isCompatible = checkSiteGroupMap(woDO);
                 break;
                 
        }       
        return isCompatible;
    }
    
    public Long getCategoryIDForCategoryName(String categoryName) 
    {
        // Stays -1 when no row matches or the query fails. If several rows match, the last one
        // read wins.
        Long categoryID =   -1L;
        
        SelectQueryImpl sql = new SelectQueryImpl(new Table("CategoryDefinition"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
        sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), categoryName, 0));
        
        try {
            
            DataObject dataObject = (DataObject)DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("CategoryDefinition" );
            
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                categoryID = (Long) row.get("CATEGORYID");
            }
            
        }catch(Exception e ) {
            
            System.err.println("Error when getting category ID for category name "+e);
            e.printStackTrace();
        }
        
        return categoryID;
    }

    public Long getSubcategoryIDForSubCategoryName(String subcategoryName) 
    {
        return this.getSubcategoryIDForSubCategoryName(subcategoryName,null);
    }

    public Long getSubcategoryIDForSubCategoryName(String subcategoryName, Long categoryID) 
    {
        Long subcategoryID =   -1L;
        
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "NAME"), subcategoryName, 0,false));
        
        // A null or -1 category, such as the result of a failed category lookup, leaves the name
        // as the only filter.
        if(categoryID != null && categoryID != -1L)
        {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"),categoryID,0)));
        }
        
        try {
            
            DataObject dataObject = (DataObject)DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition" );
            
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                subcategoryID = (Long) row.get("SUBCATEGORYID");
            }
            
        }catch(Exception e ) {
            
            System.err.println("Error when getting subcategory ID for subcategory name "+e);
            e.printStackTrace();
        }
        
        return subcategoryID;
    }
    
    public Long getItemIDForItemName(String itemName, Long subCategoryID) 
    {
        Long itemID =   -1L;
        
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "NAME"), itemName, 0, false));
        
        // A null or -1 subcategory leaves the name as the only filter, as in the subcategory
        // lookup.
        if(subCategoryID != null && subCategoryID != -1L)
        {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"),subCategoryID,0)));
        }
        
        try {
            
            DataObject dataObject = (DataObject)DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition" );
            
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                itemID = (Long) row.get("ITEMID");
            }
            
        }catch(Exception e ) {
            
            // Failures are logged and the method returns -1.
            logger.log(Level.SEVERE,"Error when getting subcategory ID for subcategory name "+e);
            e.printStackTrace();
        }
        
        return itemID;
    }
    
    public CVTableModelImpl getCSITree() throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));  
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME")); 
        sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition","ISDELETED"),(Object)Boolean.FALSE,0));

        Join join = new Join("CategoryDefinition","SubCategoryDefinition",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},1);
        Join join1 = new Join("SubCategoryDefinition","ItemDefinition",new String[]{"SUBCATEGORYID"},new String[]{"SUBCATEGORYID"},1);
        
        sql.addJoin(join);
        sql.addJoin(join1);
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME")); 
        
        // The same range is used in getGroupTechTree.
        Range ran = new Range(1,0);
        sql.setRange(ran);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sql);

        return model;
    }
    
    public CVTableModelImpl getGroupTechTree() throws Exception 
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        // Gives one row per queue and technician pair, with the technician's first name.
        Join join = new Join("QueueDefinition","Queue_Technician",new String[]{"QUEUEID"},new String[]{"QUEUEID"},1);
        Join join1 = new Join("Queue_Technician","AaaUser",new String[]{"TECHNICIANID"},new String[]{"USER_ID"},1);
        sql.addJoin(join);
        sql.addJoin(join1);
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME")); 

        Range ran = new Range(1,0);
        sql.setRange(ran);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sql);

        return model;
    }

/**
 * Returns the time in epoch milliseconds when an unpicked request escalates. The escalation delay
 * is counted in the site's working time and working days from the creation time. Returns 0 when
 * escalateDO is empty.
 */
public long getUnpickNotificationTime(DataObject escalateDO, Long longCreatedTime, Long siteId) throws Exception
    {
       logger.log(Level.FINE, "in getUnpickNotificationTime for group " );
       long createdTime = longCreatedTime;
       long unpickedDueTime = 0L;
       long unpickByDelta = 0L;
       
    		
       Long unpickByDays = new Long(0);
       Long unpickByHours = new Long(0);
       Long unpickByMinutes = new Long(0);
      
       // Values of operational hours for site.
       
       HashMap operHours = new HashMap();
       
       // STARTTIME and ENDTIME are "HH:mm..." strings. Only the first two parts are used. If
       // STARTTIME is present, ENDTIME must be present too.
       operHours = OperHoursDefAction.getOperData(siteId);
       TimeZone timeZone ;
       timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
       
       if(operHours.get("STARTTIME")!= null )
       {
           String operStartTime[] = ((String)operHours.get("STARTTIME")).split (":");
           startTimeHrs =new Long(operStartTime[0]);
           startTimeMins = new Long(operStartTime[1]);
           String operEndTime[] = ((String)operHours.get("ENDTIME")).split (":");
           endTimeHrs = new Long(operEndTime[0]);
           endTimeMins = new Long( operEndTime[1]);
           String operStart =(String) operHours.get("STARTTIME");
           String operEnd = (String)operHours.get("ENDTIME");
           
          // Hours of 00:00:00 to 23:59:00 count as round-the-clock, so days are counted as full 24
          // hours.
          if( operStart.equals("00:00:00") && operEnd.equals("23:59:00") )
          {
              is24X7 = true;
          }
          else
          {
              is24X7 = false;
          }
       }
       else
       {
           
            // With no operational hours configured, the site is treated as 24x7.
            is24X7 = true;
       }
    	
     if (!escalateDO.isEmpty())
    	{
    		Row queueRow = escalateDO.getFirstRow("QueueEscalation");
        	unpickByDays = (Long)queueRow.get("ESCAFTERDAYS");
        	unpickByHours = (Long)queueRow.get("ESCAFTERHOURS");
        	unpickByMinutes = (Long)queueRow.get("ESCAFTERMINUTES");
        	
                logger.log(Level.FINE," ******************************************************** ");
                logger.log(Level.FINE," unpickByDays "+ unpickByDays +" **** "+ ((unpickByDays.intValue())*24*60*60) );
		logger.log(Level.FINE," unpickByHours "+ unpickByHours +" **** "+ ((unpickByHours.intValue())*60*60) );
		logger.log(Level.FINE," unpickByMinutes "+ unpickByMinutes +" **** "+ ((unpickByMinutes.intValue())*60) );
		
		if(is24X7){
		   // 24x7 uses full-length days. For example, 1 day 2 hours 30 minutes is 86400 + 7200 +
		   // 1800 = 95400 s, or 95,400,000 ms.
		   unpickByDelta = ( ( ((unpickByDays.intValue())*24*60*60) + ((unpickByHours.intValue())*60*60) + ((unpickByMinutes.intValue())*60) ) ) * 1000L;
	           logger.log(Level.FINE," ####################################################### \n 24X7 24X7 24X7 \n ####################################################### ");
		}
		else
		{
		   // Working minutes per day. For example, 09:00 to 18:00 gives 1080 - 540 = 540. One
		   // escalation day then counts as 540 * 60 = 32400 s of working time. Hours and minutes
		   // still count at full length, so 1 day 2 hours is 39600 s.
		   int operTime = ((endTimeHrs.intValue())*60+ (endTimeMins.intValue())) - ((startTimeHrs.intValue())*60+ (startTimeMins.intValue()));
		   int operHrs = operTime / 60;   
		   int operMins = operTime % 60;
		   unpickByDelta = ( (unpickByDays.intValue()*operTime*60)  + ((unpickByHours.intValue())*60*60) + ((unpickByMinutes.intValue())*60) ) * 1000L;
		   
		   logger.log(Level.FINE," operTime ------> "+ operTime +" operHrs " + operHrs +" operMins "+operMins+" unpickByDelta "+unpickByDelta);
		}
    		// Find at what day ESC is to be due
    		  Calendar cl=null;
    	          // With no site time zone, the JVM default zone is used.
    	          if(timeZone != null){
                          cl =Calendar.getInstance(timeZone,Locale.US) ;
                        }
                        else
                        {
                          cl =Calendar.getInstance(Locale.US) ;
                        }
                        
                        cl.setTimeInMillis(createdTime);
                        int year = cl.get(Calendar.YEAR);
    			// Calendar.MONTH is zero-based. Adding 1 gives the 1 to 12 month used by
    			// checkForWorkingDay and in the date strings.
    			int month = (cl.get(Calendar.MONTH)+1); 
    			int day = cl.get(Calendar.DAY_OF_MONTH);
    			boolean isWorkingDay = checkForWorkingDay(year,month,day,siteId);
    			boolean createdDayHoliday = false;
    			if(!isWorkingDay)
    			 createdDayHoliday = true;
    			 
    			logger.log(Level.FINE," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ \n isWorkingDay "+ isWorkingDay+"\n createdDayHoliday "+ createdDayHoliday+"\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");
    		
                        // To Find the Date of the first available working day.
    			while ( !isWorkingDay )
                        {
                                // Moves forward one day at a time until checkForWorkingDay accepts
                                // the date.
                                day++;
                                isWorkingDay = checkForWorkingDay(year,month,day,siteId);
                        }
    		
    		// From where to start ESC 
    			//from the start of working hours of that day.
    			
    			String dayStart = year+"-"+checkForSize(new Integer (month).toString())+"-"+checkForSize(new Integer (day).toString())+" "+checkForSize(startTimeHrs.toString())+":"+checkForSize(startTimeMins.toString())+":00";
    			//up to the end of working hours of that day.
    			
    			String dayEnd = null;
    			// A 24x7 day ends at 23:59:59. Otherwise it ends at the operational end time.
    			if(is24X7){
    			 dayEnd = year+"-"+checkForSize(new Integer (month).toString())+"-"+checkForSize(new
    			Integer (day).toString())+" "+checkForSize("23")+":"+checkForSize("59")+":59";    			
    			
    			}
    			else
    			{
    			 dayEnd = year+"-"+checkForSize(new Integer (month).toString())+"-"+checkForSize(new Integer (day).toString())+" "+checkForSize(endTimeHrs.toString())+":"+checkForSize(endTimeMins.toString())+":00";
    			}
    			logger.log(Level.FINE," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ \n isWorkingDay "+ isWorkingDay+"\n dayStart "+ dayStart+"\n dayEnd "+ dayEnd+"\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");
    			
    			long resolutionTime = 0L;
    			long deltaTime = 0L;
    			// Both bounds are parsed in the site's time zone, so they compare directly with
    			// createdTime.
    			long dayStartTime = DateTime.dateInLong(dayStart,"yyyy-MM-dd HH:mm:ss",timeZone);
    			long dayClosureTime = DateTime.dateInLong(dayEnd,"yyyy-MM-dd HH:mm:ss",timeZone);
    			
    			// check conditions to break DueDat into day and time
    				if(createdDayHoliday)
    				{
    				 // Created on a non-working day: the clock starts when the first working day
    				 // opens.
    				 resolutionTime = dayStartTime + unpickByDelta;
    				}
    				else if(createdTime < dayStartTime )
    				{
    					// Created before opening: the clock starts at opening.
    					resolutionTime = dayStartTime + unpickByDelta;	
    				}
    				else if (createdTime > dayStartTime && createdTime < dayClosureTime )
    				{
    						// Created within working hours: the clock starts at creation.
    						resolutionTime = createdTime + unpickByDelta;	
    				}
    				else	
    				{
    						// Created after closing: the clock starts at closing. A creation time
    						// exactly equal to dayStartTime or dayClosureTime also lands here.
    						resolutionTime =  dayClosureTime + unpickByDelta;
    				}
    				// A negative value is the time still owed after this day closes. The loop
    				// below carries it into the following working days.
    				deltaTime = dayClosureTime - resolutionTime;
    				logger.log(Level.FINE," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ \n dueByDays "+ unpickByDays+"\n dueByHours "+ unpickByHours+"\n dueByMinutes "+ unpickByMinutes+"\n dueByDelta "+ unpickByDelta+"\n createdTime "+ createdTime+"\n DayStartTime "+ dayStartTime+"\n DayClosureTime "+ dayClosureTime+"\n ResolutionTime "+ resolutionTime+"\n DeltaTime "+ deltaTime+"\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");
    				
    				
    				// check for due day and time
    				while(deltaTime < 0L){     // CurrentDay is not completed, check for next day
    					// Forces at least one step to the next day before the working-day check.
    					isWorkingDay = false;
    					logger.log(Level.FINE," year "+year+"\n month "+month+"\n day "+day);
    					while( !isWorkingDay)
                                        {
                                                day++;
                                                // Every month has at least 28 days, so rollover is
                                                // checked only from day 28 on.
                                                if( day >= 28){
                                                 if( checkDay(day,month,year) ) // Check calendar day and month existence
                                                 {
                                                  day = 1;
                                                  month++;
                                                  logger.log(Level.FINE," -------> day "+ day +" -------> next month "+ month);    
                                                 }
                                                }
                                                // Month 13 wraps to January of the next year.
                                                if(month > 12)
                                                 {
                                                 day = 1;
                                                 month = 1;
                                                 year++;
                                                 logger.log(Level.FINE," -------> month "+ month +" -------> next year "+ year);     
                                                }
                                                isWorkingDay = checkForWorkingDay(year,month,day,siteId);
                                                logger.log(Level.FINE," year "+year+"\n month "+month+"\n day "+day+"\n isWorkingDay "+ isWorkingDay);
                                        }    
    					
    				// Current Day
    					dayStart =  year+"-"+month+"-"+day+" "+startTimeHrs+":"+startTimeMins+":00";
    					if(is24X7){
    		    			 	 dayEnd = year+"-"+month+"-"+day+" "+23+":"+59+":59";    			
    		    			}
    		    			else
    		    			{
    					 	dayEnd = year+"-"+month+"-"+day+" "+endTimeHrs+":"+endTimeMins+":00";    	
    		       			}	
    		                	dayStartTime = DateTime.dateInLong(dayStart,"yyyy-MM-dd HH:mm:ss",timeZone);
    		                	dayClosureTime = DateTime.dateInLong(dayEnd,"yyyy-MM-dd HH:mm:ss",timeZone);
    				// Calculate Resolution Time
    					resolutionTime = dayStartTime + (-deltaTime);
    					deltaTime = dayClosureTime - resolutionTime;
    					logger.log(Level.FINE," DayStartTime "+ dayStartTime+"\n DayClosureTime "+ dayClosureTime+"\n ResolutionTime "+ resolutionTime+"\n DeltaTime "+ deltaTime);
    					
    				}
    				unpickedDueTime = resolutionTime;
    				logger.log(Level.FINE," from if part \n unpickedDueTime "+unpickedDueTime + "\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ "+
    											"\n createdTime " + (new Date(createdTime)) +
    											"\n unpickedDueTime " + (new Date(unpickedDueTime)) +
    											"\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ " );
	 }
    logger.log(Level.INFO," unpickedDueTime********************************************************"+ unpickedDueTime);
    	return (unpickedDueTime);

  }

       /**
        * Grants the change only when the form's status differs from the stored status and is one
        * of the states returned by statusDefinitionFGA. An unchanged status returns false.
        * form.getStatus() must not be null.
        */
       public boolean checkFGA(HttpServletRequest request, WorkOrderForm form,DataObject woDO)
       {

           boolean fgaGranted = false;
           String status = form.getStatus();
           Row wosRow = null;
           try{
                wosRow = woDO.getFirstRow("WorkOrderStates");
           }catch(DataAccessException de){
             logger.log(Level.SEVERE,"checkFGA() --> Exception while getting WorkOrderState from DO "+woDO,de);
             // Without a WorkOrderStates row, access is refused.
             return fgaGranted;
           }

           Long statusID = (Long)wosRow.get("STATUSID");
           if(!status.equals(statusID.toString())){//Check if status from DB table not equal to status from form
              Hashtable statusDef = new Hashtable();
              try
              {
                  statusDef = statusDefinitionFGA(request);
              }
              catch(Exception e){
                logger.log(Level.SEVERE,"checkFGA() --> Exception while getting available States",e);
                return fgaGranted;
              }
              if(statusDef!=null){//Iterate the available States and see if any matches the selected State
                  Enumeration en = statusDef.keys();
                  while(en.hasMoreElements()){
                     Long key = (Long)en.nextElement();
                     // The keys are Long, so they are compared to the form value through their
                     // string form.
                     if(status.equals(key.toString())){
                       fgaGranted = true;
                       break;
                     }
                  }
                }
            }

       return fgaGranted;
    }
  
    /**
     * Returns the WORKORDERID that the given request is threaded under. With no thread row, a null
     * id, or a query failure, the given id is returned unchanged.
     */
    public String getParentRequest(String workOrderId)
    {
        logger.log(Level.FINE, " Inside WorkOrderUtil >> getParentRequest() for {0}", workOrderId);
        String woID =null;
        if(workOrderId!=null)
        {
        try{          
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder_Threaded"));
            sql.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "THD_WOID"));   
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"),workOrderId, 0));            
            logger.log(Level.FINE, " Inside WorkOrderUtil >> getParentRequest() and query is  {0}", RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject woThreadDo = DataAccessUtil.getInstance().get(sql);	                                  
            logger.log(Level.FINE, " Inside WorkOrderUtil >> getParentRequest() and do is {0}",woThreadDo);
            if (woThreadDo.containsTable("WorkOrder_Threaded")) 
            {
                 woID=String.valueOf(woThreadDo.getFirstValue("WorkOrder_Threaded", "WORKORDERID"));                 
            }
       }catch(Exception ex){
          ex.printStackTrace();         
       }           
     }
     logger.log(Level.FINE, " Inside WorkOrderUtil >> getParentRequest() and woID at end is {0}", woID);
     if(woID==null)
       return workOrderId;
     return woID;     
    }
    
    /**
     * Returns siteID as a string when the user is mapped to that site. Otherwise, or on any
     * failure, it returns "0".
     */
    public String getUserAssociatedSite(Long userID, Object siteID)
    {
        try{
             Map userSiteMap = HdServiceDeskUtil.getInstance().getUserSites(userID); 
             logger.log(Level.FINE, "In getUserAssociatedSite and userSiteMap is {0},siteID is {1},val is {2}", new Object[]{userSiteMap,siteID,userSiteMap.containsKey(siteID)});
            
             if(!userSiteMap.containsKey(siteID))
             {
                 return "0";
             }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return "0";
        }
        return String.valueOf(siteID);
    }
    
    public boolean canOverRidePriorityMatrix()
    {
        String canOverRide = "false";
        try
        {
            // Reads the TechOverride parameter of the PriorityMatrix category from GlobalConfig.
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PriorityMatrix", 0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TechOverride", 0));
            DataObject globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
            if(!globalConfigDO.isEmpty()){
                canOverRide = (String)globalConfigDO.getFirstValue("GlobalConfig", "PARAMVALUE");
            }
            
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // Boolean.valueOf gives true only for "true" in any case. A null value, a missing row or a
        // failure gives false.
        return Boolean.valueOf(canOverRide);
    }

}
