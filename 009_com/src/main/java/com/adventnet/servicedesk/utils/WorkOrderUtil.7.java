package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private static DBUtilities dbUtils = null;
    private HdServiceDeskUtil sdUtil = null;
    private StringUtil strUtil = new StringUtil();
    private ResourcesUtil rUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Maps a notification key and a delivery mode to whether that notification is on. An unknown
     * key or mode leaves the result false. Any exception inside the try is logged and also gives
     * false. Only the cache load before the try can throw to the caller.
     */
    public boolean checkNotifyEnabled(String notify, String mode,Long woID) throws Exception {
        logger.log(Level.FINE, "in checkNotifyEnabled >>> notify="+notify+"  mode="+mode);
		// DefaultConfigValue is queried once and cached under DEFAULT_CONFIG. The cache entry is
		// registered with that table name, so later calls reuse it instead of querying again.
		DataObject defaultConfigDO = (DataObject) CacheUtil.getFromCache("DEFAULT_CONFIG");
		if(defaultConfigDO==null){
                SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("DefaultConfigValue"));
                sqlImpl.addSelectColumn(Column.getColumn("DefaultConfigValue", "*"));
                defaultConfigDO = DataAccessUtil.getInstance().get(sqlImpl);
                ArrayList tableNames = new ArrayList();
                tableNames.add("DefaultConfigValue");
                CacheUtil.addToCache("DEFAULT_CONFIG", defaultConfigDO, tableNames);
		 }
	         // Every DefaultConfigValue flag read below comes from this single row, the first one
	         // getRow returns.
	         Row defaultConfigRow = defaultConfigDO.getRow("DefaultConfigValue");
        boolean value = false;
        try {
            //This part goes with checking when work order is closed
            if(notify.equals("RequestCloseTechNotify")){
                if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestCloseTechNotify_E-Mail");
                }
            }
    	   //This part goes with checking when work order is resolved
            else if(notify.equals("RequestResolved")){
                if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestResolved_E-Mail");
                }
            }
    		//This part goes with checking when work order is reopened
    		else if(notify.equals("RequestReOpened")){
                if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestReOpened_E-Mail");
                }
            }
            //This part goes with checking when work order is closed
            else if(notify.equals("RequesterInfo")){
                if (mode.equals("E-Mail")) {
					// These columns are cast to Boolean and unboxed into value, so a null column
					// value throws inside the try and the method returns false.
					value = (Boolean)defaultConfigRow.get("EMAILREQONCLOSE");
                } else if (mode.equals("SMS")) {
					value = (Boolean)defaultConfigRow.get("SMSREQONCLOSE");
                }
            }
            //This part goes with checking when work order is Created
            else if(notify.equals("RequesterAck")){
                if (mode.equals("E-Mail")) {
					value = (Boolean)defaultConfigRow.get("EMAILREQONCREATE"); //NO I18N
                } else if (mode.equals("SMS")) {
					value = (Boolean)defaultConfigRow.get("SMSREQONCREATE"); //NO I18N
                }
            } else if(notify.equals("RequesterAck_Thread")){
			    Criteria criteria = null;
                if (mode.equals("E-Mail")) {
                    criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterAck_Thread_E-Mail", 0);
                } else if (mode.equals("SMS")) {
                    criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterAck_Thread_SMS", 0); 
                }
                criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 0));
                DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();                   
                // Thread settings are string PARAMVALUEs in the cached GlobalConfig. Only the
                // exact text "true" turns the flag on; a missing row, a null value or any other
                // text reads as off.
                Row row1 = globalConfigDO.getRow("GlobalConfig", criteria);
                String strValue=null; 
                if(row1 != null){
                    strValue = (String)row1.get("PARAMVALUE");
                }    
                if(strValue != null && strValue.equals("true")){
                    value = true;
                }else{
                    value = false;
                }
			} else if (notify.equals("RequesterUpdate")) {
                if (mode.equals("E-Mail")) {
					value = (Boolean)defaultConfigRow.get("EMAILREQONUPDATE"); //NO I18N
                } else if (mode.equals("SMS")) {
                    // SMS has no stored setting for this key and is always reported as off.
                    value = false;
                }
            }
            //This part goes with checking when work order is Assigned
            else if(notify.equals("Technician")){
                if (mode.equals("E-Mail")) {
					value = (Boolean)defaultConfigRow.get("EMAILTECHONASSIGN"); //NO I18N
                } else if (mode.equals("SMS")) {
					value = (Boolean)defaultConfigRow.get("SMSTECHONASSIGN"); //NO I18N
                }
            } else if(notify.equals("Technician_Thread")){
			    Criteria criteria = null;
                if (mode.equals("E-Mail")) {
                    criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Technician_Thread_E-Mail", 0);
                } else if (mode.equals("SMS")) {
                    criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Technician_Thread_SMS", 0); 
                }
                criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 0));
                DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();                   
                Row row1 = globalConfigDO.getRow("GlobalConfig", criteria);
                String strValue=null; 
                if(row1 != null){
                    strValue = (String)row1.get("PARAMVALUE");
                }    
                if(strValue != null && strValue.equals("true")){
                    value = true;
                }else{
                    value = false;
                }
			}
            //This part goes with checking when work order is Created or Assigned
            else if(notify.equals("TechIntimation")){
                if (mode.equals("E-Mail")) {
					value = (Boolean)defaultConfigRow.get("EMAILADMINFORNEWREQ"); //NO I18N
                } else if (mode.equals("SMS")) {
					value = (Boolean)defaultConfigRow.get("SMSADMINFORNEWREQ");//NO I18N
                }
            }
			//This part is for checking the email notification usercs configuration for new request creation
            else if(notify.equals("EmailCCUsers_NewRequest")){
                if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_NewRequest_E-Mail");
				}
			}
			//This part is for checking the email notification usercs configuration for request resolved
            else if(notify.equals("EmailCCUsers_ReqResolved")){
                if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqResolved_E-Mail");
				}
			}
			//This part is for checking the email notification usercs configuration for request closed
            else if(notify.equals("EmailCCUsers_ReqClosed")){
                if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqClosed_E-Mail");
				}
			}
            else if(notify.equals("RequestAssignReqrNotify")){
                if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestAssignReqrNotify_E-Mail");
                }else if (mode.equals("SMS")) {
                    value = false;
                }
            }
            else if(notify.equals("Notify_Req_On_Tech_Thread")){
                if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("Notify_Req_On_Tech_Thread_E-Mail");
				}
			}
            else if(notify.equals("Technician_RequesterEdit")){
                // This key is read through getGlobalConfigParamValueAsBooleanLiteral rather than
                // NotificationUtil. value is only ever set to true here, so it stays false when
                // the setting is off or the mode is not E-Mail.
                if (mode.equals("E-Mail") && HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EMailNotification","Technician_RequesterEdit_E-Mail")) {
					value = true;
				}
			}
            else if(notify.equals("Share_Tech")){
                if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("Share_Tech_E-Mail");
				}
             }
			else if(notify.equals("Share_User")){
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("Share_User_E-Mail");
				}
            }
        } catch (Exception e) {
            e.printStackTrace ();
            String msg = "Exception while trying to check whether to send notification for request closure to the requester." ;
            logger.log(Level.SEVERE,msg, e);
        }
        return value;
    }

    /**
     * Technicians get every note; any other user gets only notes whose ISPUBLIC is true.
     */
    public TreeMap getWONotes ( Long woID ) throws Exception
    {
        boolean getAll = UserAdminUtil.getInstance().isTechnician(ServiceDeskUtil.getInstance().getUserId()); //No I18N
        return getWONotes(woID,getAll);
    }

    /**
     * Returns one Properties per note, keyed by NOTESID. The TreeMap orders entries with
     * CompareImpl, so the NOTESDATE sort in the query does not decide the final order. No matching
     * notes gives an empty map.
     */
    public TreeMap getWONotes ( Long woID , boolean getAll) throws Exception
    {
      TreeMap treeMap = new TreeMap(new CompareImpl());
      SelectQueryImpl sq = new SelectQueryImpl(Table.getTable( "Notes" ));
      Criteria criteria = new Criteria(Column.getColumn("Notes","WORKORDERID"),woID,0);
      if(!getAll){
			Criteria publicCriteria = new Criteria(Column.getColumn("Notes","ISPUBLIC"),Boolean.TRUE,0);
			criteria = criteria.and(publicCriteria);
      }
      sq.setCriteria(criteria);
      SortColumn sc = new SortColumn(Column.getColumn("Notes","NOTESDATE"),false);
      sq.addSelectColumn(Column.getColumn("Notes","USERID"));
      sq.addSelectColumn(Column.getColumn("Notes","NOTESID"));
      sq.addSelectColumn(Column.getColumn("Notes","NOTESDATE"));
      sq.addSelectColumn(Column.getColumn("Notes","NOTESTEXT"));
      sq.addSelectColumn(Column.getColumn("Notes","ISPUBLIC"));
      sq.addSortColumn(sc);
      DataObject noteDO = DataAccessUtil.getInstance().get(sq);
      Iterator it = noteDO.getRows("Notes");
      while(it.hasNext()) {
        Row row = (Row)it.next();
        logger.log(Level.FINE, " row "+row );
        Properties prop = new Properties();
        // USERID, NOTESDATE and ISPUBLIC are dereferenced directly, so a note row with any of them
        // null throws out of the method.
        Long userID = (Long)row.get("USERID");
        Long time = (Long)row.get("NOTESDATE");
        String notesText = (String)row.get("NOTESTEXT");
        String isPublic = row.get("ISPUBLIC").toString();
        String userName = sdUtil.getUserName(userID);
        prop.put("NOTESUSERID",userID.toString());
        prop.put("USERNAME",userName);
        prop.put("NOTESDATE",time.longValue()+"");
        prop.put("NOTESTEXT",strUtil.replaceSomeString(notesText,"\n","<br>"));
        prop.put("ISPUBLIC",isPublic);
        treeMap.put(row.get("NOTESID"),prop);
      }
      logger.log(Level.FINE, " treeMap "+treeMap );
        return treeMap;
    }
    /* Method to check whether the given day is a working day or not. Returns
    true if it is a working day false or not.*/
    public boolean checkForWorkingDay(int year ,int month ,int day,Long siteId) throws Exception
    {
        String monthStr = null;
        switch (month)
        {
            case 1 :
                {
                    monthStr = "Jan"; //No I18N
                    break;
                }
            case 2 :
                {
                    monthStr = "Feb"; //No I18N
                    break;
                }
            case 3 :
                {
                    monthStr = "Mar"; //No I18N
                    break;
                }
            case 4 :
                {
                    monthStr = "Apr"; //No I18N
                    break;
                }
            case 5 :
                {
                    monthStr = "May"; //No I18N
                    break;
                }
            case 6 :
                {
                    monthStr = "Jun"; //No I18N
                    break;
                }
            case 7 :
                {
                    monthStr = "Jul"; //No I18N
                    break;
                }
            case 8 :
                {
                    monthStr = "Aug"; //No I18N
                    break;
                }
            case 9 :
                {
                    monthStr = "Sep"; //No I18N
                    break;
                }
            case 10 :
                {
                    monthStr = "Oct"; //No I18N
                    break;
                }
            case 11 :
                {
                    monthStr = "Nov"; //No I18N
                    break;
                }
            case 12 :
                {
                    monthStr = "Dec"; //No I18N
                    break;
                }

        }
        // nextDay is only used in the log line below. Days below 10 get a leading zero, so day 5
        // of month 3 gives "05 Mar " followed by the year.
        String nextDay = null;
        if (day < 10)
            nextDay = "0"+day+" "+monthStr+" "+year; //No I18N
        else
            nextDay = day+" "+monthStr+" "+year; //No I18N
        // GregorianCalendar months are 0-based, hence month-1. The calendar is midnight of that
        // day in the default time zone, and that instant becomes the java.sql.Date matched against
        // HOLIDAYDATE.
        GregorianCalendar gCalender = new GregorianCalendar(year ,month-1,day);
        long inLong = gCalender.getTimeInMillis();
         Criteria c3 = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"),
              new java.sql.Date(inLong),0 );
        DataObject holidayDO = HdServiceDeskUtil.getInstance().getHolidayDO(siteId);
        // A non-null DESCRIPTION means the date is a holiday for this site.
        String desc = (String)holidayDO.getValue("HolidayDefinition","DESCRIPTION",c3);
        String dayOfWeek = null;
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. The upper-case names must match
        // the keys of daysOfOperation.
        Calendar c = Calendar.getInstance(Locale.US);
        c.set(year, month-1, day);
        int dayOfWeekInt = c.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeekInt)
        {
            case 1 :
                {
                    dayOfWeek = "SUNDAY"; //No I18N
                    break;
                }
            case 2 :
                {
                    dayOfWeek = "MONDAY"; //No I18N
                    break;
                }
            case 3 :
                {
                    dayOfWeek = "TUESDAY"; //No I18N
                    break;
                }
            case 4 :
                {
                    dayOfWeek = "WEDNESDAY"; //No I18N
                    break;
                }
            case 5 :
                {
                    dayOfWeek = "THURSDAY"; //No I18N
                    break;
                }
            case 6 :
                {
                    dayOfWeek = "FRIDAY"; //No I18N
                    break;
                }
            case 7 :
                {
                    dayOfWeek = "SATURDAY"; //No I18N
                    break;
                }

        }
        Hashtable daysOfOperation = getDaysOfOperation(siteId);
		// With no days of operation configured, every day counts as working. This return also
		// skips the holiday check.
		if(daysOfOperation.size()<=0){
                return true;
            }
		logger.log(Level.FINE, " nextDay "+nextDay+" dayOfWeekInt "+dayOfWeekInt+" dayOfWeek "+dayOfWeek+" daysOfOperation "+daysOfOperation);
        boolean temp = false;
        // A weekday missing from the map counts as non-working.
        if(daysOfOperation.get(dayOfWeek) != null)
        {
             temp = ((Boolean)daysOfOperation.get(dayOfWeek)).booleanValue();
        }
        logger.log(Level.FINE,"Holiday desc: "+desc+"\n working day: "+temp); //No I18N
        if(desc == null && temp) {
            return true;
        }
        return false;
    }
    /**
     * Left-pads to two characters: "" becomes "00" and "7" becomes "07". Longer strings pass
     * through unchanged. A null str throws.
     */
    private String checkForSize(String str)
    {
        if(str.length() == 0)
        {
            str = "00";
        }
        else if(str.length() == 1)
        {
            str = "0"+str;
        }
        return str;

    }
     public DataObject addWOHistory(HttpServletRequest request,Long woID,String operation) throws Exception
     {
       Long userID = HdServiceDeskUtil.getInstance().getUserId();
	   return addWOHistory(userID,woID,operation);
     }
	 public DataObject addWOHistory(Long loggedUserID ,Long woID,String operation) throws Exception
     {
         return addWOHistory(loggedUserID,woID,operation,null);
     }

	/**
	 * Stores one WorkOrderHistory row stamped with the current time and returns the DataObject
	 * that add returns. DESCRIPTION is set only when desc is not null.
	 */
	public DataObject addWOHistory(Long loggedUserID ,Long woID,String operation,String desc) throws Exception
	  {
		Long createdTime = new Long(System.currentTimeMillis());
		Long userID =loggedUserID;
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID",woID);
		historyRow.set("OPERATIONOWNERID",userID);
		historyRow.set("OPERATION",operation);		//No I18N
		historyRow.set("OPERATIONTIME",createdTime);
		if(desc!=null){
			historyRow.set("DESCRIPTION",desc);		//No I18N
		}
		historyDO.addRow(historyRow);
		DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
		return addedHistory;
	  }
      public DataObject addWOHistoryWithDiff(HttpServletRequest request, DataObject toBeUpdatedDO, Long requestID,String operation) throws Exception
    {
       Long userID = HdServiceDeskUtil.getInstance().getUserId();
	   return addWOHistoryWithDiff(userID, toBeUpdatedDO, requestID, operation);
    }

    /**
     * Unlike addWOHistory, this builds the history row and its diff data but does not store them.
     * The caller has to add the returned DataObject itself.
     */
    public DataObject addWOHistoryWithDiff(Long userID, DataObject toBeUpdatedDO, Long requestID,String operation) throws Exception
      {
        Long createdTime = new Long(System.currentTimeMillis());
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID",requestID);
        historyRow.set("OPERATIONOWNERID",userID);
        historyRow.set("OPERATIONTIME",createdTime);
        historyRow.set("OPERATION",operation);
        historyDO.addRow(historyRow);
        getUpdatedData(toBeUpdatedDO,historyDO);
        // HISTORYID is read from the history row before it is stored and copied into
        // WorkOrderHistoryDiff within historyDO. That ties the diff data to this history row when
        // both are added together.
        historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
        logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);
        return historyDO;
    }

    public DataObject addWOHistoryDiff(Long historyID, String columnName, String currentValue) throws Exception
    {
        DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
        historyDiffRow.set("HISTORYID", historyID);
        historyDiffRow.set("COLUMNNAME", columnName);
        historyDiffRow.set("CURRENT_VALUE", currentValue);
        historyDiffDO.addRow(historyDiffRow);
        DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);
        return addedHistory;
    }

    public void addWOHistoryAndDiffForAttachment(Long userID ,Long workorderID ,String operation,String attachmentName) throws Exception
    {
        addWOHistoryAndDiffForAttachment(userID,workorderID,operation,"",attachmentName);
    }
    /**
     * The history row and its ATTACHMENT diff row go into one DataObject and a single add call.
     * The diff row takes HISTORYID from the unsaved history row. The shorter overload passes "" as
     * prevName.
     */
    public void addWOHistoryAndDiffForAttachment(Long userID ,Long workorderID ,String operation,String prevName,String attachmentName) throws Exception
      {
        new Long(System.currentTimeMillis());
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row historyRow = createHistoryRow(workorderID,userID,operation);
        historyDO.addRow(historyRow);
		historyDO.addRow( createHistoryDiffRow(historyRow.get("HISTORYID"), "ATTACHMENT", prevName, attachmentName));	//No I18N
        ResourcesUtil.getInstance().add(historyDO);
      }

    /* Check whether day is greater than the number of
    * days present in the month
    * @param day
    * @param month
    * @param year    */
	public static boolean checkDay(int day, int month, int year){
	        GregorianCalendar grC = new GregorianCalendar(day, month - 1, year);

	        if (month == 1 && day == 32) return true;
	        if (month == 2 && day == 29 &&!grC.isLeapYear(year)) return true;
	        if (month == 2 && day == 30 &&grC.isLeapYear(year)) return true;
	        if (month ==3 && day == 32) return true;
	        if (month == 4 && day == 31) return true;
	        if (month == 5 && day == 32) return true;
	        if (month == 6 && day == 31) return true;
	        if (month == 7 && day == 32) return true;
	        if (month == 8 && day == 32) return true;
	        if (month == 9 && day == 31) return true;
	        if (month == 10 && day == 32) return true;
	        if (month == 11 && day == 31) return true;
	        if (month == 12 && day == 32) return true;
	        return false;
	}
    /**
     * Stores a SurveyPerRequest row for woID and returns the SURVEYID read back from that row. On
     * any failure the exception is logged and null is returned.
     */
    public Long createSurveyForRequest(Long woID){
		Long surID = null;
        try{
            DataObject surDO = DataAccessUtil.getInstance().constructDataObject();
            Row surRow = new Row("SurveyPerRequest");
            	surRow.set("WORKORDERID",woID);
                surDO.addRow(surRow);
                rUtil.add(surDO);
                surID = (Long)surRow.get("SURVEYID");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE,"Exception while trying to create a survey for the request : {0} ",woID.toString());//No I18N
        }
        logger.log(Level.FINE," surID :: {0} ",surID);
        return surID;
	}

    /**
     * Returns true when a SURVEYID already exists for woID, and also writes an error-log entry.
     * Returns false when none exists or when the lookup throws.
     */
    public boolean checkSurveyCreated(Long woID){
        try{
            Long surID = (Long)dbUtils.getResultObject("SurveyPerRequest",new Criteria(Column.getColumn("SurveyPerRequest","WORKORDERID"),woID,0),"SURVEYID");
            if(surID == null){
                return false;
            }else{
                sdUtil.populateErrorLog("Helpdesk","Survey for this request has already been created. Hence could not create survey for this request again.","");
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE," Exception while trying check whether the surver for the request has already be created.");//No I18N
        }
        return false;
    }

	/**
	 * Counts WORKORDERIDs over WorkOrderStates joined to StatusDefinition and WorkOrder. A null
	 * criteria counts without a filter. A null table model or any exception gives 0.
	 */
	private long getCountForCriteria(Criteria criteria)
		{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable( "WorkOrderStates" ));
			String [] joinCol11 = {"STATUSID"};
			String [] joinCol12 = {"STATUSID"};
			Join join1 = new Join( "WorkOrderStates","StatusDefinition",joinCol11 ,joinCol12 ,1);
			sqi.addJoin(join1);
			String [] joinCol21 = {"WORKORDERID"};
			String [] joinCol22 = {"WORKORDERID"};
			Join join2 = new Join( "WorkOrderStates","WorkOrder",joinCol21 ,joinCol22 ,2);
			sqi.addJoin(join2);
			if(criteria != null)
			{
			sqi.setCriteria(criteria);
			}
			Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
			sqi.addSelectColumn(col);
			int size = 0;
			try
			{
					CVTableModelImpl model = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sqi);
					logger.log(Level.FINE, " model : {0} ",model);
					if(model != null)
					{
					size =((Integer)	model.getValueAt(0,0)).intValue();
					}
			 }catch(Exception e)
				{
					e.printStackTrace();
				}
				return size;

		}

    /**
     * Same check as the three-argument overload, with the third argument fixed to false.
     */
    public boolean checkOperationalTime(long givenTime, Long siteId) throws Exception 
    {
        return checkOperationalTime(givenTime, siteId, false);
    }


}
