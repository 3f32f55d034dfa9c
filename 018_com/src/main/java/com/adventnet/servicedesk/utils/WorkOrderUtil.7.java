package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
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
	private HdServiceDeskUtil sdUtil = null;
	private StringUtil strUtil = new StringUtil();
	private static Logger logger =
		Logger.getLogger(WorkOrderUtil.class.getName());

	// Tells whether the given notification is enabled for the given mode (E-Mail / SMS).
	private boolean checkNotifyEnabled(String notify, String mode, Long woID) throws Exception {
		logger.log(Level.FINE, "in checkNotifyEnabled >>> notify=" + notify + "  mode=" + mode);
		DataObject defaultConfigDO = (DataObject) CacheUtil.getFromCache("DEFAULT_CONFIG");
		if (defaultConfigDO == null) {
			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("DefaultConfigValue"));
			sqlImpl.addSelectColumn(Column.getColumn("DefaultConfigValue", "*"));
			defaultConfigDO = DataAccessUtil.getInstance().get(sqlImpl);
			ArrayList tableNames = new ArrayList();
			tableNames.add("DefaultConfigValue");
			// The table name is registered with the entry so the cache is tied to
			// DefaultConfigValue.
			CacheUtil.addToCache("DEFAULT_CONFIG", defaultConfigDO, tableNames);
		}
		// Only the first DefaultConfigValue row is read.
		Row defaultConfigRow = defaultConfigDO.getRow("DefaultConfigValue");
		boolean value = false;
		try {
			if (notify.equals("RequestCloseTechNotify")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestCloseTechNotify_E-Mail");
				}
			} else if (notify.equals("RequestResolved")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestResolved_E-Mail");
				}
			} else if (notify.equals("RequestReOpened")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestReOpened_E-Mail");
				}
			} else if (notify.equals("RequesterInfo")) {
				if (mode.equals("E-Mail")) {
					value = (Boolean) defaultConfigRow.get("EMAILREQONCLOSE");
				} else if (mode.equals("SMS")) {
					value = (Boolean) defaultConfigRow.get("SMSREQONCLOSE");
				}
			} else if (notify.equals("RequesterAck")) {
				if (mode.equals("E-Mail")) {
					value = (Boolean) defaultConfigRow.get("EMAILREQONCREATE");
				} else if (mode.equals("SMS")) {
					value = (Boolean) defaultConfigRow.get("SMSREQONCREATE");
				}
			} else if (notify.equals("RequesterAck_Thread")) {
				Criteria criteria = null;
				if (mode.equals("E-Mail")) {
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterAck_Thread_E-Mail", 0);
				} else if (mode.equals("SMS")) {
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterAck_Thread_SMS", 0);
				}
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 0));
				DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Row row1 = globalConfigDO.getRow("GlobalConfig", criteria);
				String strValue = null;
				if (row1 != null) {
					strValue = (String) row1.get("PARAMVALUE");
				}
				// Only the exact string "true" enables this; a missing row or any other value
				// gives false.
				if (strValue != null && strValue.equals("true")) {
					value = true;
				} else {
					value = false;
				}
			} else if (notify.equals("RequesterUpdate")) {
				if (mode.equals("E-Mail")) {
					value = (Boolean) defaultConfigRow.get("EMAILREQONUPDATE");
				} else if (mode.equals("SMS")) {
					value = false;
				}
			} else if (notify.equals("Technician")) {
				if (mode.equals("E-Mail")) {
					value = (Boolean) defaultConfigRow.get("EMAILTECHONASSIGN");
				} else if (mode.equals("SMS")) {
					value = (Boolean) defaultConfigRow.get("SMSTECHONASSIGN");
				}
			} else if (notify.equals("Technician_Thread")) {
				Criteria criteria = null;
				if (mode.equals("E-Mail")) {
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Technician_Thread_E-Mail", 0);
				} else if (mode.equals("SMS")) {
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Technician_Thread_SMS", 0);
				}
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 0));
				DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Row row1 = globalConfigDO.getRow("GlobalConfig", criteria);
				String strValue = null;
				if (row1 != null) {
					strValue = (String) row1.get("PARAMVALUE");
				}
				if (strValue != null && strValue.equals("true")) {
					value = true;
				} else {
					value = false;
				}
			} else if (notify.equals("TechIntimation")) {
				if (mode.equals("E-Mail")) {
					value = (Boolean) defaultConfigRow.get("EMAILADMINFORNEWREQ");
				} else if (mode.equals("SMS")) {
					value = (Boolean) defaultConfigRow.get("SMSADMINFORNEWREQ");
				}
			} else if (notify.equals("EmailCCUsers_NewRequest")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_NewRequest_E-Mail");
				}
			} else if (notify.equals("EmailCCUsers_ReqResolved")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqResolved_E-Mail");
				}
			} else if (notify.equals("EmailCCUsers_ReqClosed")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqClosed_E-Mail");
				}
			} else if (notify.equals("RequestAssignReqrNotify")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestAssignReqrNotify_E-Mail");
				} else if (mode.equals("SMS")) {
					value = false;
				}
			} else if (notify.equals("Notify_Req_On_Tech_Thread") && mode.equals("E-Mail")) {
				value = NotificationUtil.getInstance().isNotificationEnabled("Notify_Req_On_Tech_Thread_E-Mail");
			}
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Exception while trying to check whether to send notification for request closure to the requester.";
			logger.log(Level.SEVERE, msg, e);
		}
		return value;
	}

	public TreeMap getWONotes(Long woID, boolean getAll) throws Exception {

		// Entries are ordered by CompareImpl on the NOTESID keys, so the query's NOTESDATE sort
		// does not set the map order.
		TreeMap treeMap = new TreeMap(new CompareImpl());

		SelectQueryImpl sq =
			new SelectQueryImpl(Table.getTable("Notes"));

		Criteria criteria =
			new Criteria(
				Column.getColumn("Notes", "WORKORDERID"),
				woID,
				0);

		// Without getAll, only notes with ISPUBLIC true are returned.
		if (!getAll) {
			Criteria publicCriteria =
				new Criteria(
					Column.getColumn("Notes", "ISPUBLIC"),
					Boolean.TRUE,
					0);

			criteria = criteria.and(publicCriteria);
		}

		sq.setCriteria(criteria);

		SortColumn sc =
			new SortColumn(
				Column.getColumn("Notes", "NOTESDATE"),
				false);

		sq.addSelectColumn(
			Column.getColumn("Notes", "USERID"));

		sq.addSelectColumn(
			Column.getColumn("Notes", "NOTESID"));

		sq.addSelectColumn(
			Column.getColumn("Notes", "NOTESDATE"));

		sq.addSelectColumn(
			Column.getColumn("Notes", "NOTESTEXT"));

		sq.addSelectColumn(
			Column.getColumn("Notes", "ISPUBLIC"));

		sq.addSortColumn(sc);

		DataObject noteDO =
			DataAccessUtil.getInstance().get(sq);

		Iterator it = noteDO.getRows("Notes");

		while (it.hasNext()) {

			Row row = (Row) it.next();

			logger.log(Level.FINE, " row " + row);

			Properties prop = new Properties();

			Long userID = (Long) row.get("USERID");
			Long time = (Long) row.get("NOTESDATE");
			String notesText = (String) row.get("NOTESTEXT");

			String isPublic = (row.get("ISPUBLIC")).toString();

			String userName =
				sdUtil.getUserName(
					userID);

			prop.put("NOTESUSERID", userID.toString());
			prop.put("USERNAME", userName);
			// Stored as the raw millisecond value in string form.
			prop.put("NOTESDATE", time.longValue() + "");
			// Newlines become <br> so the text can be shown as HTML.
			prop.put("NOTESTEXT",strUtil.replaceSomeString(notesText,"\n" , "<br>"));
			prop.put("ISPUBLIC", isPublic);

			treeMap.put(row.get("NOTESID"), prop);
		}

		logger.log(Level.FINE, " treeMap " + treeMap);

		return treeMap;
	}

	/**
	 * month is 1-based (1 = January) and is shifted to 0-based for the calendar calls.
	 */
	public boolean checkForWorkingDay(
				int year,
				int month,
				int day,
				Long siteId)
			throws Exception {

			String monthStr = null;

			switch (month) {
				case 1 : monthStr = "Jan";
					 break;

				case 2 : monthStr = "Feb";
					 break;

				case 3 : monthStr = "Mar";
					 break;

				case 4 : monthStr = "Apr";
					 break;

				case 5 : monthStr = "May";
					 break;

				case 6 : monthStr = "Jun";
					 break;

				case 7 : monthStr = "Jul";
					 break;

				case 8 : monthStr = "Aug";
					 break;

				case 9 : monthStr = "Sep";
					 break;

				case 10 : monthStr = "Oct";
					 break;

				case 11 : monthStr = "Nov";
					 break;

				case 12 : monthStr = "Dec";
					 break;
			
			}

			String nextDay = null;

			// Zero-pads the day for the log text; day 5, month 3, year 2000 gives "05 Mar 2000".
			if(day < 10){
				nextDay = "0"+day+" "+monthStr+" "+year;
			}
			else{
				 nextDay = day+" "+monthStr+" "+year;
			}

		GregorianCalendar gCalender =
			new GregorianCalendar(
				year,
				month - 1,
				day);

		long inLong = gCalender.getTimeInMillis();
		// Matches HOLIDAYDATE against midnight of the date in the default time zone.
		Criteria c3 = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"),new java.sql.Date(inLong),0);
		DataObject holidayDO = HdServiceDeskUtil.getInstance().getHolidayDO(siteId);
		String desc = (String)holidayDO.getValue("HolidayDefinition","DESCRIPTION" ,c3);
		
		String dayOfWeek = null;

		Calendar c = Calendar.getInstance(Locale.US);

		c.set(
			year,
			month - 1,
			day);

		int dayOfWeekInt = c.get(Calendar.DAY_OF_WEEK);

		// Calendar numbers weekdays from 1 = Sunday to 7 = Saturday.
		switch (dayOfWeekInt) {

			case 1 :
				dayOfWeek = "SUNDAY";
				break;

			case 2 :
				dayOfWeek = "MONDAY";
				break;

			case 3 :
				dayOfWeek = "TUESDAY";
				break;

			case 4 :
				dayOfWeek = "WEDNESDAY";
				break;

			case 5 :
				dayOfWeek = "THURSDAY";
				break;

			case 6 :
				dayOfWeek = "FRIDAY";
				break;

			case 7 :
				dayOfWeek = "SATURDAY";
				break;
		}
		
		
		Hashtable daysOfOperation = getDaysOfOperation(siteId);
		// An empty days-of-operation table makes every date a working day, and this return comes
		// before the holiday check, so holidays are not excluded then.
		if(daysOfOperation.size()<=0) {
			return true;
		}

		logger.log(
			Level.FINE,
			" nextDay "
				+ nextDay
				+ " dayOfWeekInt "
				+ dayOfWeekInt
				+ " dayOfWeek "
				+ dayOfWeek
				+ " daysOfOperation "
				+ daysOfOperation);
		boolean temp=false;
		// A weekday with no entry counts as non-working.
		if(daysOfOperation.get(dayOfWeek)!=null) {
		   temp =(Boolean)daysOfOperation.get(dayOfWeek);
		}

		logger.log(
        	Level.FINE,
        	 "Holiday desc: "+desc+"\n working day: "+temp);
        
		// A date is working only when it has no holiday description and its weekday is flagged as
		// working.
		if (desc == null && temp) {
			return true;
		}

		return false;
	}

	    /**
	     * Pads to two characters: "" gives "00", "7" gives "07", and longer strings are returned
	     * unchanged.
	     */
	    private String checkForSize(String str) {
		    if (str.length() == 0) {
			    str = "00";
		    } else if (str.length() == 1) {
			    str = "0" + str;
		    }
		    return str;
	    }

		/**
		 * The request is not read; the user comes from HdServiceDeskUtil.
		 */
		public DataObject addWOHistory(HttpServletRequest request,Long woID, String operation)  throws Exception {
			Long userID = HdServiceDeskUtil.getInstance().getUserId();
			return addWOHistory(userID,woID,operation);
		}
					
	    public DataObject addWOHistory(Long loggedUserID,Long woID, String operation)  throws Exception {
			return addWOHistory(loggedUserID, woID,operation,null);
		}

		/**
		 * The row is persisted immediately with the current time; a null desc leaves DESCRIPTION
		 * unset.
		 */
		public DataObject addWOHistory(Long loggedUserID,Long woID, String operation,String desc)  throws Exception {
			Long createdTime = new Long(System.currentTimeMillis());
			Long userID=loggedUserID;
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID",woID);
			historyRow.set("OPERATIONOWNERID",userID);
			historyRow.set("OPERATION",operation);
			historyRow.set("OPERATIONTIME",createdTime);
			if(desc != null){
				historyRow.set("DESCRIPTION",desc);
			}
			historyDO.addRow(historyRow);
			DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
			return addedHistory;
	    }

	public DataObject addWOHistoryWithDiff(HttpServletRequest request,DataObject toBeUpdatedDO,Long requestID,String operation)  throws Exception {
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		return addWOHistoryWithDiff(userID,toBeUpdatedDO,requestID,operation);
	}
	

	/**
	 * Builds the history row and its diff rows but does not persist them; the caller must add the
	 * returned DataObject.
	 */
	public DataObject addWOHistoryWithDiff(Long userID,DataObject toBeUpdatedDO,Long requestID,String operation)  throws Exception {
		Long createdTime = new Long(System.currentTimeMillis());
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID",requestID);
		historyRow.set("OPERATIONOWNERID",userID);
		historyRow.set("OPERATIONTIME",createdTime);
		historyRow.set("OPERATION",operation);
		historyDO.addRow(historyRow);
		getUpdatedData(toBeUpdatedDO,historyDO);
		// This must follow getUpdatedData, because the WorkOrderHistoryDiff rows it adds only
		// exist after that call and need the history row's HISTORYID.
		historyDO.set("WorkOrderHistoryDiff","HISTORYID", historyRow.get("HISTORYID"));
		logger.log(Level.FINE,"History of Request is going to be logged : {0}", historyDO);
		return historyDO;
	}

	    /**
	     * Persists one diff row for an existing history ID at once.
	     */
	    public DataObject addWOHistoryDiff(Long historyID,String columnName,String currentValue)  throws Exception {
			
			DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
			Row historyDiffRow = new Row("WorkOrderHistoryDiff");
			historyDiffRow.set("HISTORYID",historyID);
			historyDiffRow.set("COLUMNNAME",columnName);
			historyDiffRow.set("CURRENT_VALUE",currentValue);
			historyDiffDO.addRow(historyDiffRow);
			DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);
			return addedHistory;
	    }

	    public void addWOHistoryAndDiffForAttachment(Long userID,Long workorderID,String operation,String attachmentName) throws Exception{
	    	// With no previous name, an empty string is recorded as the old value.
	    	addWOHistoryAndDiffForAttachment(userID,workorderID,operation,"",attachmentName);
	    }	    

	    public void addWOHistoryAndDiffForAttachment(Long userID,Long workorderID,String operation,String prevName,String attachmentName) throws Exception{
		Long createdTime = new Long(System.currentTimeMillis());
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = createHistoryRow(workorderID,userID,operation);
		historyDO.addRow(historyRow);
		// The history row and its diff row are added in one call so the diff can refer to the new
		// HISTORYID.
		historyDO.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"ATTACHMENT",prevName,attachmentName));
		DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
	    }
	
	/**
	 * Returns true only when day is exactly one past the end of the month, e.g. April 31, February
	 * 29 in a non-leap year or February 30 in a leap year; every other input, including days
	 * further out, gives false.
	 */
	public static boolean checkDay (int day, int month, int year) {

	    GregorianCalendar grC= new GregorianCalendar(day,(month-1),year);

	    if( (month==1) && (day ==32) ) {
			return true;
	    }
		    
	    // isLeapYear depends only on the year argument, not on the calendar's own date.
	    if( (month==2) && (day ==29) && !grC.isLeapYear(year) ) {
			return true;
	    }
	    
	    if( (month==2) && (day ==30) && grC.isLeapYear(year) ) {
			return true;
	    }

	    if( (month==3) && (day ==32) ) {
			return true;
	    }

	    if( (month==4) && (day ==31) ) {
			return true;
	    }

	    if( (month==5) && (day ==32)) {
			return true;
	    }

	    if( (month==6) && (day ==31) )  { 
			return true;
	    }

	    if( (month==7) && (day ==32) ) {   
			return true;
	    }

	    if( (month==8) && (day ==32) ) {   
			return true;
	    }

	    if( (month==9) && (day ==31) )     {
			return true;
	    }

	    if( (month==10) && (day ==32) )    {
			return true;
	    }

	    if( (month==11) && (day ==31) )    {
			return true;
	    }

	    if( (month==12) && (day ==32) )    {
			return true;
	    }
	    
		return false;
    	
	}
	

	public  void sendUserSurvey(Long woID, Long userID,HttpServletRequest request)
	{
		// Passes the request's scheme, such as "http" or "https", as the protocol.
		sendUserSurvey( woID, userID,request.getScheme() );
	}
	
	public  void sendUserSurvey(Long woID, Long userID,String protocol)
	{
		sendUserSurvey( woID, userID,protocol,false );
	}

}
