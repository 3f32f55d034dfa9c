package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

	// Name of the view for which the last select query was built
	private static String currentView = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	public SelectQuery getSelectQuery(String globalViewName, String viewName, String fromModule, Long userID,
											 HashMap hash, HttpServletRequest request)
			throws Exception {
		// This field is static, so it holds the view of the most recent call from any instance or
		// thread. It is set even when viewName is null.
		currentView = viewName;
		if (viewName == null) {
			return null;
		}
		HashMap values = new HashMap();
		logger.log(Level.FINE, "UserID : {0}", userID);
		if (viewName.equals("Open_User") || viewName.equals("MyOpen_Or_Unassigned")) {
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("Onhold_User")) {
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("Closed_User")) {
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("All_User")) {
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("Open_Requester")) {
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("Waiting_Update")) {
			values.put("USER_ID", userID);
		}
		else if(viewName.equals("Updated_By_Me")){
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("Onhold_Requester")) {
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("Overdue_Requester") ||
			viewName.equals("OverdueOpen_Requester")) {
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("Closed_Requester")) {
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("All_Requester")) {
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("Overdue_System") ||
			viewName.equals("OverdueOpen_System")) {
			// Overdue is judged against the moment the query is built.
			long timeMillis = new Date().getTime();
			values.put("TIMEFACTOR", (new Long(timeMillis)));
		}
		else if (viewName.equals("Overdue_System_Today")) {
			// The locale affects only week rules. The day boundaries come from the JVM's default
			// time zone.
			Calendar cal = new GregorianCalendar(Locale.US);
			int day = cal.get(Calendar.DATE);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			Calendar cal1 = new GregorianCalendar(Locale.US);
			Calendar cal2 = new GregorianCalendar(Locale.US);
			// From the dashboard the window runs from now to now plus "min" minutes, and without
			// "min" both ends are the current moment. Elsewhere it covers the whole of today.
			// Milliseconds are not cleared in either case.
			if (fromModule != null && "Dashboard".equals(fromModule)) {
				int minutes = cal.get(Calendar.MINUTE);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				String minStr = (String)request.getAttribute("min");
				if (minStr != null) {
					int min = Integer.parseInt(minStr);
					minutes = minutes + min;
					cal1.set(year, month, day, hour, minutes);
				}
			}
			else {
				cal1.set(year, month, day, 23, 59, 59);
				cal2.set(year, month, day, 0, 0, 0);
			}
			Date dt1 = cal1.getTime();
			long timeMillis = dt1.getTime();

			values.put("ENDTIME", (new Long(timeMillis)));
			Date dt2 = cal2.getTime();
			long timeMillis1 = dt2.getTime();
			values.put("CURRENTTIME", (new Long(timeMillis1)));
		}
		else if (viewName.equals("Overdue_User")) {
			long timeMillis = new Date().getTime();
			values.put("TIMEFACTOR", (new Long(timeMillis)));
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("Due_Today_User")) {
			// The window is today from 00:00:00 to 23:59:59, and both bounds keep the current
			// milliseconds.
			Calendar cal = new GregorianCalendar(Locale.US);
			int day = cal.get(Calendar.DATE);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			Calendar cal1 = new GregorianCalendar(Locale.US);
			cal1.set(year, month, day, 23, 59, 59);
			Date dt1 = cal1.getTime();
			long timeMillis = dt1.getTime();
			values.put("ENDTIME", (new Long(timeMillis)));

			Calendar cal2 = new GregorianCalendar(Locale.US);
			cal2.set(year, month, day, 0, 0, 0);
			Date dt2 = cal2.getTime();
			long timeMillis1 = dt2.getTime();
			values.put("CURRENTTIME", (new Long(timeMillis1)));
			values.put("USER_ID", userID);
		}
		else if ("All_Requests".equals(viewName) ||
				 "All_Completed".equals(viewName)) {
			if (fromModule != null && "Dashboard".equals(fromModule)) {
				addDateRangeBasedOnDay(request, values);
			}
		}
		else if (viewName.equals("SearchNWorkOrder")) {
			// The caller's map replaces the values wholesale, and none of the later blocks add to
			// it for this view.
			values = hash;
		}
		else if (viewName.equals("All_Pending_User") || viewName.equals("All_Completed_User")) {
			values.put("USER_ID", userID);
		}
		else if (viewName.equals("All_Pending_Requester") ||
				 viewName.equals("All_Completed_Requester")) {
			values.put("USER_ID", userID);
		}
		else if(viewName.equals("All_Pending_Requests_Tasks_User")){
			values.put("USER_ID", userID);
		}
		else if(viewName.endsWith("_QUEUE")){
			// The caller's map is used and changed in place, so QUEUENAME and USER_ID are written
			// into it.
			values = hash;
			if(values == null){
				values = new HashMap();
			}
			// ALL_QUEUE spans every queue, so no queue name is set for it
			if(!(viewName.equals("ALL_QUEUE"))){
				// Strips the suffix, so "HR_QUEUE" gives "HR". Because lastIndexOf is used, any
				// earlier "_QUEUE" in the name is kept.
				values.put("QUEUENAME",viewName.substring(0,viewName.lastIndexOf("_QUEUE")));
			}
			values.put("USER_ID", userID);
		}
		else if(viewName.endsWith("_Department")){
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
			values.put("USER_ID", userID);
			values.put("DEPT_ID", deptID);
		}
		else if(viewName.endsWith("_Site")){
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
			Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
			values.put("USER_ID", userID);
			values.put("SITE_ID", siteID);
		}
		else if(viewName.endsWith("_Account")){
			Long accountID = MSPFactory.getAccountUtil().getRequesterAccount(userID);
			values.put("USER_ID", userID);
			values.put("ACCOUNT_ID", accountID);
		}
		else if(viewName.indexOf("Share_") == 0){
			values.put("USER_ID", userID);
		}

		// This runs after the chain above, so these views keep the values set there, such as
		// USER_ID or DEPT_ID, and also gain the dashboard day range.
		if ((("Requests_All".equals(viewName)) ||
			("All_Site".equals(viewName)) ||
			("All_Department".equals(viewName)) ||
			("All_Requester".equals(viewName)) ||
			("All_Completed_Requester".equals(viewName)) ||
			("Completed_Site".equals(viewName)) ||
			("Completed_Department".equals(viewName)) ||
			("Completed_All".equals(viewName)))) {
			if (fromModule != null && "Dashboard".equals(fromModule)) {
				addDateRangeBasedOnDay(request, values);
			}
		}

		// This only applies when there is a request, because the flag is read from its
		// "overdueToday" attribute, which must be a Boolean.
		if ((("Pending_Site".equals(viewName)) ||
			 ("Pending_Department".equals(viewName)) ||
			 ("Pending_All".equals(viewName)) ||
			 ("All_Pending_Requester".equals(viewName))) &&
			 (request != null)) {
			Object overdueToday = (Object)request.getAttribute("overdueToday");
			if (overdueToday != null && ((Boolean)overdueToday).booleanValue()) {
				addDateRangeBasedOnMin(request, values);
			}
		}

		SelectQuery sq = HdSelectQueryUtil.getInstance().getSelectQuery(globalViewName, viewName, fromModule, values, request);

		// Join for WorkOrder fields
		String[] joinColumnName = {"WORKORDERID"};
		Join jWOF = new Join("WorkOrder", "WorkOrder_Fields", joinColumnName, joinColumnName, "wo", "WorkOrder_Fields", 1);

		ArrayList tableNames = new ArrayList(1);
		tableNames.add("ColumnAliases");
		DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO("WorkOrder_Fields");
		// The join and columns are added only when WorkOrder_Fields has column aliases, so
		// otherwise the query never touches that table.
		if (udfDO.containsTable("ColumnAliases")) {
			sq.addJoin(jWOF);
			sq.addSelectColumn(Column.getColumn("WorkOrder_Fields", "WORKORDERID"));//No i18n
			Iterator iter = udfDO.getRows("ColumnAliases");//No i18n
			while(iter.hasNext()) {
				Row caRow = (Row)iter.next();
				String colName = (String) caRow.get("COLUMNNAME");
				sq.addSelectColumn(Column.getColumn("WorkOrder_Fields",colName));//No i18n
			}
		}

		// Join for the service catalog fields
		String[] joinColumnName2 = {"WORKORDERID"};
		Join jSCAF = new Join("WorkOrder", "ServiceCatalog_Fields", joinColumnName2, joinColumnName2, "wo", "ServiceCatalog_Fields", 1);

		DataObject gudfDO = HdServiceDeskUtil.getInstance().getUDFDO("ServiceCatalog_Fields");
		// Same rule for the service catalog fields: the join is added only when aliases exist.
		if (gudfDO.containsTable("ColumnAliases")) {
			sq.addJoin(jSCAF);
			sq.addSelectColumn(Column.getColumn("ServiceCatalog_Fields", "WORKORDERID"));//No i18n
			Iterator iter = gudfDO.getRows("ColumnAliases");//No i18n
			while(iter.hasNext()) {
				Row caRow = (Row)iter.next();
				String colName = (String) caRow.get("COLUMNNAME");
				sq.addSelectColumn(Column.getColumn("ServiceCatalog_Fields",colName));//No i18n
			}
		}
		logger.log(Level.FINE,"SelectQuery framed for fetching Request view : {0} is {1}",new Object[]{viewName,sq});
		// The modified query is returned, not sq. The SQL text is generated only for the log line
		// below.
		SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
		String sql = RelationalAPI.getInstance().getSelectSQL(qry);
		logger.log(Level.FINE, "SELECT QUERY IS >>> " + sql);
		return qry;
	}

	/*
	 * method name: addDateRangeBasedOnMin
	 * Arguments		: The request object for getting the attribute min
	 *					: The values hash through which begin and end date are passing
	 * Description	: Adding the begin (now) and end (now plus the min attribute of the
	 *					current request obj, in minutes) date values
	 */
	private void addDateRangeBasedOnMin(HttpServletRequest request, HashMap values) {
		Calendar cal = new GregorianCalendar(Locale.US);
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		Calendar cal1 = new GregorianCalendar(Locale.US);
		// cal2 is never set, so CURRENTTIME is the moment of the call. Without a "min" attribute,
		// ENDTIME is that moment too.
		Calendar cal2 = new GregorianCalendar(Locale.US);
		int minutes = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		String minStr = (String)request.getAttribute("min");
		if (minStr != null) {
			int min = Integer.parseInt(minStr);
			// Calendar is lenient here, so minutes past 59 roll into the hour. At 10:50 with min
			// "30", 80 minutes becomes 11:20.
			minutes = minutes + min;
			cal1.set(year, month, day, hour, minutes);
		}
		Date dt1 = cal1.getTime();
		long timeMillis = dt1.getTime();

		values.put("ENDTIME", (new Long(timeMillis)));
		Date dt2 = cal2.getTime();
		long timeMillis1 = dt2.getTime();
		values.put("CURRENTTIME", (new Long(timeMillis1)));
	}

	/*
	 * method name: addDateRangeBasedOnDay
	 * Arguments		: The request object for getting the attribute day
	 *					: The values hash through which begin and end date are passing
	 * Description	: Adding the begin and end date (calendar) value based on the value of the
	 *					day attribute of the current request obj
	 */
	private void addDateRangeBasedOnDay(HttpServletRequest request, HashMap values) {
		Calendar cal = new GregorianCalendar(Locale.US);
		// "day" is how many days back to report: 0 gives today and 1 gives yesterday. A missing or
		// non-numeric attribute makes parseInt throw.
		int i = Integer.parseInt((String)request.getAttribute("day"));
		cal.add(Calendar.DAY_OF_YEAR, -i);
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		Calendar cal1 = new GregorianCalendar(Locale.US);
		Calendar cal2 = new GregorianCalendar(Locale.US);
		cal1.set(year, month, day, 23, 59, 59);
		cal2.set(year, month, day, 0, 0, 0);

		Date dt1 = cal1.getTime();
		long timeMillis = dt1.getTime();
		// set() keeps the milliseconds cal1 had when it was created, so they are dropped here. For
		// example, 23:59:59.437 becomes 23:59:59.000.
		timeMillis = (timeMillis / 1000) * 1000; //Truncate milliseconds
		values.put("ENDTIME", (new Long(timeMillis)));
		Date dt2 = cal2.getTime();
		long timeMillis1 = dt2.getTime();
		timeMillis1 = (timeMillis1 / 1000) * 1000; //Truncate milliseconds
		values.put("CURRENTTIME", (new Long(timeMillis1)));
	}
	/*
	 * This method returns the mapping in the ColumnAlias table between the user
	 * friendly name and the real column name. If the parameter order is true
	 * it returns <userfriendly, columnname>, else it returns <columnname,user friendly>
	 * The <columnname,user friendly> map is cached.
	 */
	public HashMap getUDFAliasesMap(Boolean order) {
		DataObject daob = null;
		HashMap udfAliases = null;

		// A null order gives null rather than an empty map.
		if (order == null)
			return null;
		List tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		// Only the column-to-alias direction is looked up in and stored to the cache. The
		// alias-to-column map is rebuilt on every call.
		if (!order) {
			udfAliases = (HashMap)( CacheManager.getCacheRepository().getFromCache("WorkOrder_ColumnAliases", tableNames, true));
		}
		if (udfAliases == null) {
			logger.log(Level.FINE, "Cache does not have udfAliases MAP");
			try {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
				Criteria c = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Fields",2);
				c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"ServiceCatalog_Fields",2));
				c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Multi_Fields",0));
				sql.setCriteria(c);
				daob = DataAccessUtil.getInstance().get(sql);
			}catch(Exception daobExp){
				logger.log(Level.SEVERE,"---->>>>> exception in initializing daob Data object",daobExp);
			}
			// If the query above failed, daob is null and the resulting exception is caught below,
			// so the method returns an empty map rather than null.
			try {
				udfAliases = new HashMap();
				Iterator additional_fields = daob.getRows("ColumnAliases");/* No Internationalization */
					  while(additional_fields.hasNext()) {
								Row UDFRow = (Row)additional_fields.next();
								// When two rows share a key, the last row read wins.
								if (order == true) {
									udfAliases.put(UDFRow.get("ALIASNAME"),UDFRow.get("COLUMNNAME"));
								}
								else if (order == false) {
									udfAliases.put(UDFRow.get("COLUMNNAME"),UDFRow.get("ALIASNAME"));
								}
				    }
				logger.log(Level.FINE,"Order "+order+" udfAliases is {0} ",udfAliases);

			}catch(Exception initudfexp){
				logger.log(Level.SEVERE,"---->>>>> Exception occurced while creating hashmap {0}",initudfexp);
			}
			if (!order) {
				logger.log(Level.FINE, "Going to add the column aliases cache : {0}", udfAliases);
				// The map is stored under the same key and table list used for the lookup above.
				CacheManager.getCacheRepository().addToCache("WorkOrder_ColumnAliases", udfAliases, tableNames);
			}
		}
		return udfAliases;
	}

	/**
	 * Get the fields of the template which is being edited.
	 * This based on the particular service, whose aliasnames of fields 
	 * need to be retrieved.
	 * @param templateId
	 */
	public HashMap getServiceUDFAliasesMap(Long templateId) throws Exception{
		DataObject daob = null;
		HashMap udfAliases = null;

		List tableNames = new ArrayList();
		tableNames.add("ColumnAliases");

		/** Get the Request Template listing details from template DO **/
		DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();

		Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),
										templateId, 0);

		// The template's parent service decides which service table's aliases are returned.
		Long serviceId = (Long)servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");

		String serviceCattable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);

		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			Criteria c = new Criteria(Column.getColumn("ColumnAliases",
					"TABLENAME"), "ServiceCatalog_Fields",
					2);
			// This matches the service catalog fields and the parent service's own table.
			// WorkOrder fields are added only when IS_COMMON is true.
			c = c.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), serviceCattable,
					2));

			Criteria commonFieldsCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields",
					0);

			commonFieldsCriteria = commonFieldsCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), 
					"WorkOrder_Multi_Fields", 0));

			commonFieldsCriteria = commonFieldsCriteria.and( new Criteria( Column.getColumn( "ColumnAliases","IS_COMMON") , Boolean.TRUE, 0));

			c = c.or(commonFieldsCriteria);

			sql.setCriteria(c);
			daob = DataAccessUtil.getInstance().get(sql);
		} catch (Exception daobExp) {
			logger.log(Level.SEVERE,"---->>>>> exception in initializing daob Data object", daobExp);
		}
		try {
			udfAliases = new HashMap();
			Iterator additional_fields = daob.getRows("ColumnAliases");
			while (additional_fields.hasNext()) {
				Row UDFRow = (Row) additional_fields.next();

				// The map is always column name to alias, and it is not cached.
				udfAliases.put(UDFRow.get("COLUMNNAME"), UDFRow.get("ALIASNAME"));

			}
		} catch (Exception initudfexp) {
			logger.log(Level.SEVERE,"---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
		}

		return udfAliases;
	}

	/**
	 * Fetches one task along with its rows in the request, problem and change link tables. All
	 * three are joined on TASKID and their columns are selected.
	 */
	public DataObject getTaskDetails(Long taskId) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskTable"));
		sq.addSelectColumn(Column.getColumn("TaskTable","*"));
		sq.addSelectColumn(Column.getColumn("WorkOrderToTaskTable","*"));
		sq.addSelectColumn(Column.getColumn("ProblemToTaskTable","*"));
		sq.addSelectColumn(Column.getColumn("ChangeDetailsToTaskTable","*"));

		String[] base = {"TASKID"};
		String[] derived = {"TASKID"};
		Join j1 = new Join("TaskTable","WorkOrderToTaskTable",base,derived,1);
		Join j2 = new Join("TaskTable","ProblemToTaskTable",base,derived,1);
		Join j3 = new Join("TaskTable","ChangeDetailsToTaskTable",base,derived,1);
		sq.addJoin(j1);
		sq.addJoin(j2);
		sq.addJoin(j3);
		sq.setCriteria(new Criteria(Column.getColumn("TaskTable","TASKID"), taskId,0));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		return dObj;
	}
        /**
         * Defaults to no work order DataObject.
         */
        public Boolean checkClosability(String requestID, ArrayList fields){
		return checkClosability( requestID,  fields , null );
	}
	/**
	 * Defaults the business rules script flag to false.
	 */
	public Boolean checkClosability(String requestID, ArrayList fields,DataObject woDO){
		return checkClosability( requestID,  fields ,woDO , false);
	}
		/**
		 * Defaults to a new WorkOrderForm and false for the last flag.
		 */
		public Boolean checkClosability(String requestID, ArrayList fields,DataObject woDO,Boolean forBusinessRulesScript){
	 	 return checkClosability(requestID,fields,woDO,forBusinessRulesScript,new WorkOrderForm(),false); 
	}
}
