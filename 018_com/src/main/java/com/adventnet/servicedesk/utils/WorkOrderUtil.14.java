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
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil
{
	private static String currentView = null;
    private static int buf_len = 1024;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Writes each stream in fileHash to disk under its key and closes every stream. Returns
     * SRC_PATH every time. ATTACHMENT_NAMES is present only if at least one file was stored.
     * ATTACHMENT_SIZES may hold null. Names and sizes are parallel comma-joined lists in fileHash
     * order, e.g. "a.png,b.png" with "2048,512".
     */
    public Hashtable storeInlineImages(LinkedHashMap fileHash, Long modID, String module) throws Exception
    {
    	if(module == null || module.equals("")){
    		module = "Request";
    	}
		String appHome = null;
		if(module.equals("Conversation")){
			// The path is relative, so it resolves against the process working directory. Any
			// module other than Conversation is stored under WorkOrder.
			appHome = ".."+File.separator+"inlineimages"+File.separator+module+File.separator+AttachmentUtil.getInstance().getFolderNameForID(modID)+File.separator+modID.toString();
		}else{
			appHome = ".."+File.separator+"inlineimages"+File.separator+"WorkOrder"+File.separator+modID.toString();
		}
    	File f1= new File(appHome);
        // The result is ignored, so an existing folder is fine. A folder that can't be created
        // shows up later as a per-file write failure.
        f1.mkdirs();

        Iterator iter = fileHash.keySet().iterator();
		String attachments = null;
		String attSize = null;

		while(iter.hasNext())
		{
			BufferedInputStream bis = null;
			FileOutputStream fos = null;

			String fileName = (String)iter.next();
			try {
				bis = (BufferedInputStream) fileHash.get(fileName);
				// A rejected name is left out of both returned lists. The finally block still
				// closes its stream.
				if(!isInsideFolder(f1, new File(appHome+File.separator+fileName))) {
					logger.log(Level.WARNING, "storeInlineImages() skipping inline image {0} as it resolves outside {1}", new Object[]{fileName, appHome});
					continue;
				}
				fos = new FileOutputStream(appHome+File.separator+fileName);

				int c =0;
				int br =0;

				byte bufr[] = new byte[buf_len];
				while((c = bis.read(bufr, 0, buf_len))!=-1) {
					fos.write(bufr, 0, c);
					br = br+c;
				}
				// Logged only after the whole file is written, so a copy that fails partway is
				// never replicated.
				ReplMasterModule.logCreateEvent(2, ReplicationUtil.pathFromInlineImagesDir(appHome)+File.separator+fileName);

				if (attachments != null)
					attachments = attachments + "," + fileName;
				else
					attachments = fileName;

				if (attSize != null)
					attSize = attSize + "," + new Integer(br).toString();
				else
					attSize = new Integer(br).toString();

			} catch(Exception e) {
				// One failing file is printed and skipped, and the loop goes on. A file that fails
				// here is not added to the names or sizes.
				e.printStackTrace();
			} finally {
				if(fos != null){
					// An IOException thrown by close() leaves this method, and the remaining files
					// are not processed.
					fos.close();
				}
				if(bis != null){
					bis.close();
				}
			}
		}
		logger.log(Level.FINE, "storeInlineImages() attachmentName {0}, attachmentPath {1}, attachmentSize {2}", new Object[]{attachments,appHome,attSize});
		Hashtable ht = new Hashtable();
		ht.put("SRC_PATH",appHome);

		if(attachments != null) {
			ht.put("ATTACHMENT_NAMES",attachments);
		}

		ht.put("ATTACHMENT_SIZES", attSize );

		return ht;
    }

    /**
     * Canonicalizing both paths resolves ".." segments and links before comparing, so a name like
     * "../x.png" is judged by where it really lands. The appended separator stops a sibling with a
     * longer name from matching. For example, "/a/WorkOrder/123/i.png" does not start with
     * "/a/WorkOrder/12/". It also rejects the folder itself.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
    	String basePath = folder.getCanonicalPath();
    	String filePath = file.getCanonicalPath();
    	return filePath.startsWith(basePath + File.separator);
    }

    /**
     * Custom notification for WO module
     * <br>Sends a system error notification mail to the configured escalation users
     */
	public void notifySystemError(String _title, String _content){


		logger.log(Level.FINE, "notifySystemError called");
		String toAddress = null;
		String messageID = null;
 		String title = "SDP Notification: "+_title;
		String header = "Product Name : " + SDDataManager.getInstance().getProductName();
		header += "<br>Build No. : " + SDDataManager.getInstance().getBuildNumber();
		header += "<br><p>            System Error Notification\t\t\t\t\t</p><hr><br>";

		String footer = "<br><br><hr><br>";		
		footer += "Mail your Queries at support@helpdesk.example<br>";				
		
		String content = header + _content + footer;
		
		try {
			// One fetch reads every SystemErrorNotification row. crEscID and crEmail then pick
			// single rows from that fetched object without another query.
			Criteria cr  = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SystemErrorNotification",0);
			Criteria crEscID = cr.and(Column.getColumn("GlobalConfig","PARAMETER"),"ESCALATETOID",0);
			Criteria crEmail = cr.and(Column.getColumn("GlobalConfig","PARAMETER"),"EmailSystemError",0);

			DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig",cr);

			if (globalconfDO.isEmpty())
				logger.log(Level.FINE, "System is not configured to notify anyone on system errors.");
			else{
				Row emailRow = globalconfDO.getRow("GlobalConfig",crEmail);
				String toNotify = (String)emailRow.get("PARAMVALUE");

				if(toNotify != null && toNotify.equalsIgnoreCase("on")){
					Row gcrow = globalconfDO.getRow("GlobalConfig",crEscID);
                    // The escalation ID is stored as text. A non-numeric value throws here and is
                    // caught below.
                    Long escToID = new Long((String) gcrow.get("PARAMVALUE"));

					logger.log(Level.FINE, "calling escalation ID {0}", escToID);
					Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(escToID,"E-Mail");
					Enumeration en = hash.keys();
					logger.log(Level.FINE, " hash "+hash);
					// Hashtable order is not fixed, so the address order can vary. With no users,
					// toAddress stays null.
					while(en.hasMoreElements())
					{
						Long temp = (Long)en.nextElement();
						if(toAddress != null)
						{
							toAddress = toAddress + ","+(String)hash.get(temp);
						}
						else
						{
							toAddress = (String)hash.get(temp);
						}
					}
					messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress,title,content,null);

					NotificationFactory.getInstance().populateNotificationTable(Long.valueOf(1),null,title,content,"",messageID,toAddress,null,null,null,"Request");
				}
				else{
					logger.log(Level.FINE, "toNotify is off. No Notification send");
				}
			}
		} catch (Exception nsee) {
			logger.log(Level.FINE, "Exception while notifuing system error {0}", nsee );
		}
	}

	public SelectQuery  getSelectQuery(String viewName, Long userID, HashMap hash)throws Exception{
		return getSelectQuery(null,viewName,userID,hash);
	}

	public SelectQuery  getSelectQuery(String globalViewName,String viewName, Long userID, HashMap hash)throws Exception{
		return getSelectQuery(globalViewName, viewName, null, userID, hash, null);
	}

	/*
	 * Builds the request view query, filling the view parameters and adding the
	 * user defined field columns of WorkOrder and Service Catalog.
	 */
	public SelectQuery  getSelectQuery(String globalViewName,String viewName, String fromModule, Long userID, HashMap hash, HttpServletRequest request)throws Exception{
		// This is a static field shared by all callers, set before the null check. It holds the
		// view of the most recent call.
		WorkOrderUtil.currentView=viewName;
		if(viewName == null) {
			return(null);
		}
		HashMap values = new HashMap();
		logger.log(Level.FINE, "UserID : {0}",userID);

		if(viewName.equals("Open_User") || viewName.equals("MyOpen_Or_Unassigned")) {
			values.put("USER_ID",userID);
		} else if(viewName.equals("Onhold_User")) {
			values.put("USER_ID",userID);
		} else if(viewName.equals("Closed_User")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("All_User")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("Open_Requester")) {


			values.put("USER_ID",userID);
		}  else if(viewName.equals("Waiting_Update")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("Updated_By_Me")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("Onhold_Requester")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("Overdue_Requester")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("Closed_Requester")) {
			values.put("USER_ID",userID);
		} else if(viewName.equals("All_Requester")) {
			values.put("USER_ID",userID);
		}else if(viewName.equals("Overdue_System")) {
			long timeMillis = new Date().getTime();
			values.put("TIMEFACTOR",new Long(timeMillis));
		}else if(viewName.equals("Overdue_System")) {
			long timeMillis = new Date().getTime();
			values.put("TIMEFACTOR",new Long(timeMillis));
		} else if(viewName.equals("Overdue_System_Today")) {
			Calendar cal = new GregorianCalendar(Locale.US);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			Calendar cal1 = new GregorianCalendar(Locale.US);
			Calendar cal2 = new GregorianCalendar(Locale.US);
			// For Dashboard, cal2 stays at the current time. cal1 moves only when a "min"
			// attribute exists. The lenient calendar carries overflow, e.g. 14:50 plus 30 gives
			// minute 80, which becomes 15:20.
			if(fromModule!=null && "Dashboard".equals(fromModule))
			{				
				int minutes = cal.get(Calendar.MINUTE);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				String minStr = (String)request.getAttribute("min");
				if(minStr!=null)
				{
					minutes = minutes + Integer.parseInt(minStr);
					cal1.set(year,month,day,hour,minutes);
				}
			}
			else
			{
			// set() leaves the milliseconds from creation in place, so these bounds keep them. The
			// All_Requests branch below trims them.
			cal1.set(year,month,day,23,59,59);
			cal2.set(year,month,day,0,0,0);
			}
			Date dt1 = cal1.getTime();
			long timeMillis = dt1.getTime();
			values.put("ENDTIME",new Long(timeMillis));
			Date dt2 = cal2.getTime();
			long timeMillis1 = dt2.getTime();
			values.put("CURRENTTIME",new Long(timeMillis1));
		} else if(viewName.equals("Overdue_User")) {
			long timeMillis = new Date().getTime();
			values.put("TIMEFACTOR",new Long(timeMillis));
			values.put("USER_ID",userID);
		} else if(viewName.equals("Due_Today_User")) {
			Calendar cal = new GregorianCalendar(Locale.US);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			Calendar cal1 = new GregorianCalendar(Locale.US);
			cal1.set(year,month,day,23,59,59);
			Date dt1 = cal1.getTime();
			long timeMillis = dt1.getTime();
			values.put("ENDTIME",new Long(timeMillis));

			Calendar cal2 = new GregorianCalendar(Locale.US);
			cal2.set(year,month,day,0,0,0);
			Date dt2 = cal2.getTime();
			long timeMillis1 = dt2.getTime();
			values.put("CURRENTTIME",new Long(timeMillis1));
			values.put("USER_ID",userID);

		} else if("All_Requests".equals(viewName) || "All_Completed".equals(viewName))
		{
			if(fromModule!=null && "Dashboard".equals(fromModule))
			{				
				Calendar cal = new GregorianCalendar(Locale.US);
				// The "day" attribute is required here, since a missing value fails in parseInt.
				// Adding to DAY_OF_YEAR crosses year ends, e.g. day=1 on the first of January
				// gives the 31st of December of the prior year.
				int i = Integer.parseInt((String)request.getAttribute("day"));	
				cal.add(Calendar.DAY_OF_YEAR, -i);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);
				Calendar cal1 = new GregorianCalendar(Locale.US);
				Calendar cal2 = new GregorianCalendar(Locale.US);
				cal1.set(year,month,day,23,59,59);
				cal2.set(year,month,day,0,0,0);	
				Date dt1 = cal1.getTime();
				long timeMillis = dt1.getTime();
				// For example, 86399999 becomes 86399000.
				timeMillis = (timeMillis/1000)*1000;//To not have miliseconds in the time
				values.put("ENDTIME",new Long(timeMillis));
				Date dt2 = cal2.getTime();
				long timeMillis1 = dt2.getTime();
				timeMillis1 = (timeMillis1/1000)*1000;//To not have miliseconds in the time
				values.put("CURRENTTIME",new Long(timeMillis1));
			}
		}
		else if(viewName.equals("SearchNWorkOrder")) {
			// The caller's map is used as is and may be null.
			values = hash;
		}else if(viewName.equals("All_Pending_User") || viewName.equals("All_Completed_User") || viewName.equals("All_Pending_Requester")|| viewName.equals("All_Completed_Requester") || viewName.equals("All_Pending_Requests_Tasks_User")) {
			values.put("USER_ID",userID);
		} 
		else if(viewName.endsWith("_QUEUE")){
			
			// The caller's map is filled in place and gets QUEUENAME and USER_ID added. For
			// example, "Hardware_QUEUE" gives QUEUENAME "Hardware". ALL_QUEUE gets no QUEUENAME.
			values = hash;
			if(values == null){
				values = new HashMap();
			}
			//Need to have QUEUENAME in the hashmap only for queue section
			if(!viewName.equals("ALL_QUEUE")){
				values.put("QUEUENAME", viewName.substring(0,viewName.lastIndexOf("_QUEUE")));
			}
			values.put("USER_ID",userID);
		} else if(viewName.endsWith("_Department")){
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
			values.put("USER_ID",userID);
			values.put("DEPT_ID", deptID);
		} else if(viewName.endsWith("_Site")){
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);			
			Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
			values.put("USER_ID",userID);
			values.put("SITE_ID", siteID);
		}
		SelectQuery sq = HdSelectQueryUtil.getInstance().getSelectQuery(globalViewName,viewName,fromModule,values,request);

		String [] joinColumnName = {"WORKORDERID"};	
        Join jWOF= new Join("WorkOrder", "WorkOrder_Fields", joinColumnName, joinColumnName,"wo","WorkOrder_Fields", 1 );
        ArrayList tableNames = new ArrayList(1);
 		tableNames.add("ColumnAliases");
 		DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO("WorkOrder_Fields");
        // The join and the WorkOrder_Fields columns are added only when user defined fields exist,
        // so the query has no extra table otherwise.
        if(udfDO.containsTable("ColumnAliases"))
        {
            sq.addJoin(jWOF);
            sq.addSelectColumn(Column.getColumn("WorkOrder_Fields", "WORKORDERID"));
            Iterator iter = udfDO.getRows("ColumnAliases");
            while(iter.hasNext())
            {
                Row caRow = (Row) iter.next(); 
                String colName = (String)caRow.get("COLUMNNAME");
                sq.addSelectColumn(Column.getColumn("WorkOrder_Fields", colName)); 
            }
        }
        
        String [] joinColumnName2 = {"WORKORDERID"};	
        Join jSCAF= new Join("WorkOrder", "ServiceCatalog_Fields", joinColumnName2, joinColumnName2,"wo","ServiceCatalog_Fields", 1 );
 		DataObject gudfDO = HdServiceDeskUtil.getInstance().getUDFDO("ServiceCatalog_Fields");
        
        
        if(gudfDO.containsTable("ColumnAliases"))
        {
            sq.addJoin(jSCAF);
            sq.addSelectColumn(Column.getColumn("ServiceCatalog_Fields", "WORKORDERID"));
            Iterator iter = gudfDO.getRows("ColumnAliases");
            while(iter.hasNext())
            {
                Row caRow = (Row) iter.next(); 
                String colName = (String)caRow.get("COLUMNNAME");
                sq.addSelectColumn(Column.getColumn("ServiceCatalog_Fields", colName)); 
            }
        }
		
		logger.log(Level.FINE, "SelectQuery framed for fetching Request view : {0} is {1}",new Object[]{viewName, sq});

		// The modified query is returned, not sq. The SQL text is built only for the log line
		// below, but it is built at every log level.
		SelectQuery qry = (SelectQuery) com.adventnet.db.api.RelationalAPI.getInstance().getModifiedQuery(sq);
		String sql = RelationalAPI.getInstance().getSelectSQL(qry);
		logger.log(Level.FINE, "SELECT QUERY IS >>> "+sql);
		return qry;
	}
     /***
     * Method returns the map of the list of udf fields
     * @param Boolean order
     * @return HashMap
     */
    public HashMap getUDFAliasesMap(Boolean order){
        // With order null, returns null. With order false, the map is COLUMNNAME to ALIASNAME and
        // is cached, tied to the ColumnAliases table. With order true, it is ALIASNAME to
        // COLUMNNAME and is rebuilt on every call.
        DataObject daob = null;
        HashMap udfAliases = null;
        if(order == null){
            return null;
        }
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        if(order == false){
            udfAliases = (HashMap)CacheManager.getCacheRepository().getFromCache("WorkOrder_ColumnAliases",tableNames,true);
        }

        if(udfAliases == null){
            logger.log(Level.FINE, "Cache does not have udfAliases MAP");
            try{
                SelectQueryImpl  sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                Criteria c = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Fields",2);
                c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"ServiceCatalog_Fields",2));
                sql.setCriteria(c);
                daob = DataAccessUtil.getInstance().get(sql);
            }catch(Exception daobExp){
                logger.log(Level.SEVERE, "---->>>>> exception in initializing daob Data object",daobExp);
            }

            // If the fetch above failed, daob is null. The exception is logged and an empty map is
            // returned, and for order false that empty map is also cached.
            try {
                udfAliases = new HashMap();
                Iterator additional_fields = (Iterator) daob.getRows("ColumnAliases");
                while(additional_fields.hasNext()) {
                    Row UDFRow = (Row) additional_fields.next();
                    if(order == true){
                        udfAliases.put(UDFRow.get("ALIASNAME"),UDFRow.get("COLUMNNAME"));
                    }else if(order == false){
                        udfAliases.put(UDFRow.get("COLUMNNAME"),UDFRow.get("ALIASNAME"));
                    }
                }
                logger.log(Level.FINE, "Order "+order+" udfAliases is {0} ", udfAliases);
            }    catch (Exception initudfexp) {
                logger.log(Level.SEVERE, "---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
            }
            if(order == false){
				logger.log(Level.FINE, "Going to add the column aliases cache : {0}",udfAliases);
                CacheManager.getCacheRepository().addToCache("WorkOrder_ColumnAliases",udfAliases,tableNames);

            }
        }
        return udfAliases;
    }


	/**
	 * Resolves the template to its parent service through the cached templates object, then maps
	 * COLUMNNAME to ALIASNAME for the WorkOrder, ServiceCatalog and service-specific field tables.
	 * The result is not cached.
	 */
	public HashMap getServiceUDFAliasesMap(Long templateId) throws Exception{
		
        DataObject daob = null;
        HashMap udfAliases = null;
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");

		DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
		Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
		// A templateId with no template row throws here, before any query runs.
		Long serviceId = (Long)servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");
		
        String serviceCattable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
		
        try{
            SelectQueryImpl  sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			Criteria c = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"ServiceCatalog_Fields",2);
			c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),serviceCattable,2));
            c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Fields",0));
			sql.setCriteria(c);
            daob = DataAccessUtil.getInstance().get(sql);
        }catch(Exception daobExp){
            logger.log(Level.SEVERE, "---->>>>> exception in initializing daob Data object",daobExp);
        }

        try {
            udfAliases = new HashMap();
            Iterator additional_fields = (Iterator) daob.getRows("ColumnAliases");
            while(additional_fields.hasNext()) {
                Row UDFRow = (Row) additional_fields.next();
                // If a column name appears in more than one table, the later row overwrites the
                // earlier one.
                udfAliases.put(UDFRow.get("COLUMNNAME"),UDFRow.get("ALIASNAME"));
            }
        }    catch (Exception initudfexp) {
            logger.log(Level.SEVERE, "---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
        }
        return udfAliases;
	}

	/**
	 * Fetches the task together with its link rows to a work order, a problem or a change. All
	 * three joins hang off TaskTable on TASKID.
	 */
	public DataObject getTaskDetails(Long taskId)  throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskTable"));
		sq.addSelectColumn(Column.getColumn("TaskTable","*"));
		sq.addSelectColumn(Column.getColumn("WorkOrderToTaskTable","*"));
		sq.addSelectColumn(Column.getColumn("ProblemToTaskTable","*"));
		sq.addSelectColumn(Column.getColumn("ChangeDetailsToTaskTable","*"));

		String [] base = {"TASKID"};
		String [] derived = {"TASKID"};
		Join j1 = new Join("TaskTable","WorkOrderToTaskTable",base,derived,1);
		Join j2 = new Join("TaskTable","ProblemToTaskTable",base,derived,1);
		Join j3 = new Join("TaskTable","ChangeDetailsToTaskTable",base,derived,1);

		sq.addJoin(j1);
		sq.addJoin(j2);
		sq.addJoin(j3);
		sq.setCriteria(new Criteria(Column.getColumn("TaskTable", "TASKID"),taskId,0));

		DataObject dObj = DataAccessUtil.getInstance().get(sq);	

		return dObj;

	}

	public Boolean checkClosability(String requestID, ArrayList fields){
		// Delegates with a null third argument.
		return checkClosability(requestID, fields, null);
	}

}
