package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JasperPrint;

/*
 * This file is one section of a larger class. It covers report helpers:
 * column lookups, summary column loading, error output, serialized report
 * print handling and query conversion for MSSQL. Members declared in other
 * sections that this section relies on:
 *
 *   public static ReportUtil getInstance()
 *   public boolean isSQLFunctionsAlreadyCreated() throws Exception
 *   public String getActiveDBServer() throws Exception
 *   public SelectQueryImpl getBaseTableAsJoininSQ(String childTableName, String childPKColumnName) throws Exception
 *   public int getColumnDisplayNameSize() throws Exception
 */
public class ReportUtil
{
	private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

	/**
	 * This is static, so setting it through any instance changes it for all.
	 */
	private static boolean isSceduleReportRunning = false;//set if a scheduler is running
	private String ellipsis = "...";

    private String addSiteCriteria( String query , Long[] siteIds )throws Exception
    {
		// Only the last "##" is replaced; a query without one comes back unchanged. For example,
		// site IDs {3, 7} become "3,7".
		int ixHash = query.lastIndexOf("##");
		
		if(ixHash==-1){
			return query;
		}
		
		StringBuffer tmpQuery = new StringBuffer(query);
		StringBuffer sitesBuffer = new StringBuffer();
		
		for( int i=0 ; i < siteIds.length ; i++ )
		{
			sitesBuffer.append( siteIds[i]+"" );
			sitesBuffer.append( "," );
		}
		
		try
		{
			// With an empty siteIds there is no trailing comma to remove, and deleteCharAt(-1)
			// throws. The catch then inserts "-1" in place of the list.
			sitesBuffer = sitesBuffer.deleteCharAt( sitesBuffer.length() - 1 ); 
		}
		catch( StringIndexOutOfBoundsException si )
		{
			sitesBuffer.append( "-1" );
		}
		
		tmpQuery.replace( ixHash , ixHash+2 , sitesBuffer.toString() );
		return tmpQuery.toString();
	}

	/**
	 * Method to modify Reports Additional Fields Displayname
	 */
	public String modifyAdditionalField(String column) {
		// Braces turn into spaces after trimming, so a trailing '}' survives as a space. Every '?'
		// except the final character becomes '-', so "a?b?" gives "a-b?". An empty or blank input
		// throws StringIndexOutOfBoundsException.
		column = column.trim();
		column = column.replace( '}' , ' ');
		column = column.substring(0,column.length()-1).replace('?','-') + column.substring(column.length()-1);
		
		return column;
	}
  
	/**
	 * Returns the NAME of the first matching row, or null if none. The flag decides whether the
	 * extra condition is on QUERYID or SUBQUERYID.
	 */
	public String getColumnName(Long columnId, boolean mainReportColumnOnly) throws Exception
    {
		String columnName = null;
		SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("QueryFilterColumn") );
		Column column1 = Column.getColumn("QueryFilterColumn", "COLUMN_ID");
		Criteria cri = new Criteria(column1, columnId, 0);
		
		if (mainReportColumnOnly) {
		    cri = cri.and(Column.getColumn("QueryFilterColumn", "QUERYID"), null, 1);
		}
		else {
		    cri = cri.and(Column.getColumn("QueryFilterColumn", "SUBQUERYID"), null, 1);
		}

		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "NAME"));
		DataObject dObject= DataAccessUtil.getInstance().get(sql);
    	
    	if( dObject.containsTable("QueryFilterColumn") )
    	{
    		Iterator it = dObject.getRows("QueryFilterColumn");
    		if( it.hasNext() )
			{
				Row userRow = (Row) it.next();
				columnName = (String)userRow.get("NAME");
			}
		}
		
		return columnName;
		
    }

	public String getCIHistoryColumnName(Long columnId, boolean mainReportColumnOnly) throws Exception
    {
		String columnName = null;
		SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("CIQueryFilterColumn") );
		Column column1 = Column.getColumn("CIQueryFilterColumn", "COLUMN_ID");
		Criteria cri = new Criteria(column1, columnId, 0);
		
		if (mainReportColumnOnly) {
		    cri = cri.and(Column.getColumn("CIQueryFilterColumn", "QUERYID"), null, 1);
		}
		else {
		    cri = cri.and(Column.getColumn("CIQueryFilterColumn", "SUBQUERYID"), null, 1);
		}

		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "NAME"));
		DataObject dObject= DataAccessUtil.getInstance().get(sql);
    	
    	if( dObject.containsTable("CIQueryFilterColumn") )
    	{
    		Iterator it = dObject.getRows("CIQueryFilterColumn");
    		if( it.hasNext() )
			{
				Row userRow = (Row) it.next();
				columnName = (String)userRow.get("NAME");
			}
		}
		
		return columnName;
		
    }
	
	public void setScheduleReportRunningStatus(boolean isSceduleReportRunning)
	{
		ReportUtil.isSceduleReportRunning = isSceduleReportRunning;
	}
	
	public boolean getScheduleReportRunningStatus()
	{
		return isSceduleReportRunning;
	}
	
    public HashMap getSummaryColumnDetails(Long moduleId,ArrayList columnIds, Locale locale ) throws Exception {
    	Object[] tmp = (columnIds==null)?null:columnIds.toArray();
    	HashMap hash = new LinkedHashMap();
    	
		SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("Report_Modules") );
		sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
		
		Column column = Column.getColumn("Report_Modules", "MODULE_ID");
		Criteria cri = new Criteria(column, moduleId, 0);
		sql.setCriteria(cri);
		
        DataObject dObject= DataAccessUtil.getInstance().get(sql);
        
        String parent_id = null;
                
        if( dObject.containsTable("Report_Modules"))
        {
        	Iterator it = dObject.getRows("Report_Modules");
        	if( it.hasNext() )
			{
				Row userRow = (Row) it.next();
				Long tmp_id = (Long)userRow.get("PARENT_ID");
				if( tmp_id != null )
					parent_id = tmp_id.toString();
			}
        }
        
		sql = new SelectQueryImpl( Table.getTable("ReportSubModules") );
		String bs1[] = { "SUBMODULE_ID" };
		String rf1[] = { "SUBMODULE_ID" };
	
		Join join1 = new Join( "ReportSubModules" , "ReportColumnDetails",bs1,rf1,2);
		sql.addJoin( join1 );
		
		//joining R_D_T_DEFINITION table. To get the column-type details (String,long,timestamp)
		String bs2[] = { "DATA_TYPE" };
		String rf2[] = { "TYPE_ID" };
		Join join2 = new Join("ReportColumnDetails", "RDTDefinition", bs2, rf2, 2);
		sql.addJoin(join2);
		
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		sql.addSelectColumn(Column.getColumn("RDTDefinition", "*"));
		
		column = Column.getColumn("ReportSubModules", "MODULE_ID");
		SortColumn sc = new SortColumn( Column.getColumn( "ReportColumnDetails", "ORDERID" ), true );

		sql.addSortColumn( sc );
		cri = new Criteria(column, moduleId, 0);
		
		// Columns of the parent module are included along with the module's own.
		if( parent_id != null )
			cri = cri.or( new Criteria ( column , parent_id , 0 ) );
		
		// A null columnIds list means no COLUMN_ID filter is applied.
		if( tmp != null )	
		{
			Column column111 = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
			cri = cri.and(column111, tmp, 8);
		}
		
		sql.setCriteria(cri);
		dObject= DataAccessUtil.getInstance().get(sql);
		
    	if( dObject.containsTable("ReportColumnDetails") )
    	{
    		Iterator it = dObject.getRows("ReportColumnDetails");
    		ColumnData cd = null;
    		Column col = null;
    		String dt = null;
    		Criteria c = null;
    		
    		SDResourceBundle bnd = new SDResourceBundle(locale);
    		
    		int bytesize = getColumnDisplayNameSize();
				
    		while( it.hasNext() )
			{
				Row userRow = (Row) it.next();
				
				cd = new ColumnData();
				cd.COLUMN_ID = userRow.get("COLUMN_ID").toString();
				cd.SMID = userRow.get("SUBMODULE_ID").toString();
				cd.COLUMN_NAME = userRow.get("COLUMN_NAME").toString();
				cd.DISPLAY_NAME = userRow.get("DISPLAY_NAME").toString();
				try{
					// Names that are not resource keys fall back to the additional-field cleanup.
					cd.DISPLAY_NAME = bnd.getString(cd.DISPLAY_NAME);
				}
				catch(Exception e){
					cd.DISPLAY_NAME = modifyAdditionalField(cd.DISPLAY_NAME);
					logger.log(Level.FINE,"Ignore Error---->"+ e.getMessage() );
				}
				
				/**
				 * Truncating the Column Display Name if it exceeds the specified ColumnDisplayNameSize
				 */
				if(cd.DISPLAY_NAME.getBytes().length > bytesize){
					cd.DISPLAY_NAME = new String(cd.DISPLAY_NAME.getBytes(),0,bytesize-3);
					cd.DISPLAY_NAME = cd.DISPLAY_NAME.concat(ellipsis);
				}
				
				cd.DISPLAY_STATUS = userRow.get("DISPLAY_STATUS").toString();
				cd.MAP2SUBMODULE = userRow.get("MAP2SUBMODULE").toString();
				dt = userRow.get("DATA_TYPE").toString();
				
//				to get the data type (Strin,Long,TimeStamp)
				col = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
				c = new Criteria(col, dt, 0);
				Iterator it1 = dObject.getRows("RDTDefinition", c);
				if (it1.hasNext()) {
					Row userRow1 = (Row) it1.next();
					cd.DATA_TYPE = userRow1.get("TYPE_NAME").toString();
					// A column with no matching RDTDefinition row is left out of the map. The
					// LinkedHashMap keeps the ORDERID order.
					hash.put(new Long(cd.COLUMN_ID), cd);
				}
			}
    	}
		
		return hash;
	}
    
    public Properties getProperties(HttpServletRequest req, boolean dontdelete ) throws Exception
	{
		Properties prop = new Properties();
		String userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString();
		prop.setProperty( "user_id" , userId );

		// The literal string "null" is treated the same as an absent parameter.
		if( req.getParameter("report_id") != null && ! "null".equals(req.getParameter("report_id")))
		{
			prop.setProperty("reportId", req.getParameter("report_id"));
		}
		
		if( ! dontdelete )
			deleteTempFiles( new File(req.getRealPath("")) , userId );
		
		prop.setProperty( "report_type" , "HTML" );
		//send org logo if the logo is enabled.
		if(ReportUtil.getInstance().isOrgLogoEnabled()) {
			prop.setProperty("logo", SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customimages"+File.separator+"CompanyLogo.gif");
		}
		return prop;
	}
    
	/**
	 * Deletes every entry under the web root whose name contains "_" plus the user ID. Only one
	 * level of children is removed before a directory itself is deleted.
	 */
	private void deleteTempFiles(File file,String userId)    
	{
		File [] tmp = file.listFiles();
		
		if( tmp != null )
		{
			int len = tmp.length;
			for( int i=0;i<len;i++ )
			{
				  if( tmp[i].getName().indexOf( "_"+userId )>=0 )
				  {
				  	if( tmp[i].isFile() )
				  	{
				  		tmp[i].delete();
				  	}
				  	else
				  	{
				  		File [] childs = tmp[i].listFiles();
				  		if( childs != null && childs.length>0 )
				  		{
				  			for( int j=0 ; j<childs.length ; j++ )
				  				childs[j].delete();
				  		}
				  		tmp[i].delete();
				  	}
				  }
			}
		}
	}
	
	//get the reportTypeID 
	public Integer getReportTypeId(String reportType, String matrixReportType) {
		int reportTypeId = -1;
		
		if ("Tabular Reports".equals(reportType)) {
			reportTypeId = 1;
		} else if ("Summary Reports".equals(reportType)) {
			reportTypeId = 5;
		} else if ("QTabular Reports".equals(reportType)) {
			reportTypeId = 2;
		}else {
			// Any reportType not named above is a matrix report: 3 for "simple", 4 otherwise,
			// including null.
			if ("simple".equals(matrixReportType)) {
				reportTypeId = 3;
			} else {
				reportTypeId = 4;
			}
		}
		
		return new Integer(reportTypeId);
	}
	
	public void showErrorMessage(HttpServletResponse res, Exception e, boolean showErrorWindow ) throws Exception
	{
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		String msg = "";
		List<Long> errorCodes = Arrays.asList(70001L, 70002L, 70003L, 70004L, 70005L);
		// Only codes 70001-70005 are sent as a plain "AlertUser: " message. Everything else sends
		// a stack trace, which is HTML-encoded in a table only when showErrorWindow is set.
		if(e instanceof ReportException && errorCodes.contains(((ReportException)e).getErrorCode())) {
			msg = "AlertUser: "+e.getMessage();
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream print = new PrintStream(bytes);
			e.printStackTrace(print);

			msg = bytes.toString();
	
			if(showErrorWindow)
			{
				msg = "<html><body><table style=\"border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px;\" width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">" + bnd.getString("sdp.feedback.message") + "</td><td>" + bnd.getString("sdp.reports.exceptionMessage") + "</td></tr> <tr width=\"100%\"><td>" + bnd.getString("sdp.reports.errorTrace")  + "</td><td><ol>"+XSSEncoder.getInstance().encodeHTML(bytes.toString()) +"</ol></td></tr> </table></body></html>";
			}
		}
		
		res.setStatus(201);
		res.setContentType("text/html;charset=UTF-8");
		PrintWriter pout = res.getWriter();
		pout.print(msg);
		pout.close();
	}
	
	public void showErrorMessage(HttpServletResponse res, Exception e) throws Exception
	{
		showErrorMessage(res, e, true);
	}
	
	/**
	 * Writes the Jasperprint object to a file
	 * @throws Exception 
	 */
	public void writeJasperPrintIntoFile( JasperPrint print, Long userId ) throws Exception
	{
		String jprint_file_path = null;
		String jmap_file_path = null;
		
		FileOutputStream jprint_file = null;
        ObjectOutputStream jprint_os = null;
        
        try
        {
        	// Each user has a single print file, overwritten on each write. Its path must match
        	// the one in restoreJasperPrintObjectFromFile.
        	jprint_file_path = SDDataManager.getInstance().getRootDir() + "reports" + File.separator +  userId + File.separator + userId + ".jrprint";
        	jprint_file = new FileOutputStream( jprint_file_path );
        	jprint_os = new ObjectOutputStream( jprint_file );        	
        	jprint_os.writeObject(print);

        	jprint_os.close();
	    }
        catch( Exception e )
        {
        	logger.log(Level.FINE,"[ SDP Report ]  Error writing jprint into file ");
        	e.printStackTrace();
        	return;
	    }
        finally
        {
            if ( jprint_file != null ) jprint_file.close();
            if ( jprint_os != null ) jprint_os.close();
        }
	}
	
	public JasperPrint restoreJasperPrintObjectFromFile( Long userId ) throws Exception
	{		
		String fileName = SDDataManager.getInstance().getRootDir() + "reports" + File.separator +  userId + File.separator + userId +".jrprint"; 
		System.err.println("[ SDP Report ] gootta file " + fileName );
		JasperPrint print = null;
		
		// Returns null when the file is missing or cannot be read.
		if( new File(fileName).exists() )
		{
			FileInputStream fis = null;
			ObjectInputStream ois = null;
		
			try
			{
				fis = new FileInputStream(fileName);
				ois = new ObjectInputStream(fis);
				print = (JasperPrint) ois.readObject();
			}
			catch( Exception e )
			{
				logger.log(Level.FINE,"Error reading file ");
				e.printStackTrace();
				return print;
			}		
			finally
			{
			 	if( fis != null ) fis.close();
				if( ois != null ) ois.close();			
			}
		}
		
		return print;
	}
	
	public void renameJasper( DataObject dObj , Long userId) throws Exception
	{
		String jasper_home = SDDataManager.getInstance().getRootDir() + "reports";
		String jasper_file_old = jasper_home + File.separator + userId + File.separator + "temp.jasper";		
		String jasper_file_new = jasper_home + File.separator +  userId + File.separator; 
		
		if( new File(jasper_file_old).exists() && dObj.containsTable("CustomReport_Details"))
		{
			Iterator it = dObj.getRows( "CustomReport_Details" );
			Long reportId = null;
			if( it.hasNext() )
			{
				Row userRow = (Row) it.next();
				reportId = (Long)userRow.get("REPORTID");
				// The old target is deleted first, because File.renameTo may fail when the
				// destination exists. Only the first CustomReport_Details row is used.
				new File(jasper_file_new + reportId + ".jasper").delete();
				new File(jasper_file_old).renameTo( new File(jasper_file_new + reportId + ".jasper") );
			}
		}
	}
	
	public String getReportQuery(Long reportId) throws Exception
	{
		String query = null;
		
		SelectQueryImpl sql = getBaseTableAsJoininSQ("CustomReportQuery", "REPORTID");
		sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORTID"));
		sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY"));
		sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY_MSSQL"));
		sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY_POSTGRESQL"));
		
		Column column1 = Column.getColumn("CustomReportQuery", "REPORTID");
		Criteria cri = new Criteria(column1, reportId, 0);
		sql.setCriteria(cri);
		
		DataObject dObject= DataAccessUtil.getInstance().get(sql);
		
		if( dObject.containsTable("CustomReportQuery") )
		{
			Iterator it = dObject.getRows("CustomReportQuery");
			if( it.hasNext() )
			{
				String dbserver = getActiveDBServer();
				
				Row userRow = (Row) it.next();
				
				// The database-specific query is preferred, with REPORT_QUERY as the fallback.
				// This returns null when the table is absent, and throws when the table has no
				// rows.
				if( "mssql".equals(dbserver) ){
					if(userRow.get("REPORT_QUERY_MSSQL") != null){
						query = userRow.get("REPORT_QUERY_MSSQL").toString();
					}else{
						query = userRow.get("REPORT_QUERY").toString();
					}
				}else if("postgres".equals(dbserver)){
					if(userRow.get("REPORT_QUERY_POSTGRESQL") != null){
						query = userRow.get("REPORT_QUERY_POSTGRESQL").toString();
					}else{
						query = userRow.get("REPORT_QUERY").toString();
					}	
				}else{
					query = userRow.get("REPORT_QUERY").toString();
				}
			}
			else
			{
				throw new Exception( "Query not found !!!" );
			}
		}
		
		return query;
	}
	
	public DataObject getReportScheduleTaskDO(Long reportId) throws Exception {
		DataObject reportScheduleTaskDO = ResourcesUtil.getInstance().constructDataObject();
		
		// A null reportId yields an empty DataObject rather than null.
		if(reportId != null){
			Criteria c = new Criteria(Column.getColumn("ReportScheduleTask","REPORTID"),reportId,0);
			reportScheduleTaskDO = DataAccessUtil.getInstance().get("ReportScheduleTask",c);
		}
		
		return reportScheduleTaskDO;
	}
	
	//Making SQL Query Compatible with MSSQL Database.
	public String changeMSSQLCompatibleSQLQuery(String query) throws Exception
	{
		try
		{
			// The dbo. prefix is added only once the MSSQL functions exist. \b keeps names such as
			// XHOUR from matching. The matching is case-sensitive.
			if(isSQLFunctionsAlreadyCreated()){//Check whether the MSSQL creation scripts done.
				query = query.replaceAll("\\bFROM_UNIXTIME", "dbo.FROM_UNIXTIME");
				query = query.replaceAll("\\bHOUR", "dbo.HOUR");
				query = query.replaceAll("\\bMINUTE", "dbo.MINUTE");
				query = query.replaceAll("\\bDATE_FORMAT", "dbo.DATE_FORMAT");
			}
			
			query = convertToMSSQLConcat(query, "concat");
			
			// Each pass converts one call. A concat pass always shortens the query, so an
			// unchanged length means nothing matched, and the loop stops instead of spinning
			// forever.
			while(query.toLowerCase().indexOf("concat") >= 0)
			{
				int size_1 = query.length();
				query = convertToMSSQLConcat(query, "concat");
				int size_2 = query.length();
				if(size_1 == size_2){
					logger.log(Level.INFO, "Infinitive looping problem @ changeMSSQLCompatibleSQLQuery (..) : {0}", query);
					break;
				}
			}
			query = convertToMSSQLConcat(query, "coalesce");
			
			// Converted calls carry the ISNULL_TMP placeholder and are no longer found. A
			// lower-case "coalesce" is never renamed, so an unchanged query ends the loop.
			while(query.toLowerCase().indexOf("coalesce") >= 0)
			{
				String previous = query;
				query = convertToMSSQLConcat(query, "coalesce");
				// stop when nothing more can be converted
				if(previous.equals(query)){
					break;
				}
			}
			
			// The placeholder is put back only after both loops, so the loops never re-find calls
			// they already converted.
			query = query.replaceAll("ISNULL_TMP", "COALESCE");
			
			// The concat conversion can turn the comma before this format literal into '+'; this
			// restores the comma.
			if(query.indexOf("+ '%a %b %d %Y'") > 0){
				query = query.replaceAll("\\+ '%a %b %d %Y'", ", '%a %b %d %Y'");
			}
		
				return query;
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			}
	}	
	
	private String convertToMSSQLConcat(String sql, String replaceStr) throws Exception
	{
		int concatStartIndex = StringUtil.getInstance().getIndex(sql, replaceStr, "first", "start");
		if(concatStartIndex < 0){
			return sql;
		}
		
		 
		// Scanning starts just past the keyword: 6 is the length of "concat" and 8 of "coalesce".
		// The first non-space character ends the scan at once unless it is '('. Otherwise open
		// counts nesting, and the call ends where it drops back to 0.
		int startIndex = 6;
		String tmp = sql.substring(concatStartIndex, sql.length());
		
		if("coalesce".equals(replaceStr)){
			startIndex = 8;
		}
		
		int size = tmp.length();
		int open = 0;
		
		for(int i = startIndex; i < size; i++)
		{
			if(tmp.charAt(i) != ' '){
				if(tmp.charAt(i) == '(' ){
					open++;
				}else if(tmp.charAt(i) == ')' ){
					open--;
				}
				
				if(open == 0){
					// The span runs from the keyword to its matching ')'. For example,
					// "concat(a,b)" ends at i = 10, giving 11 characters.
					String concatStr = sql.substring(concatStartIndex, concatStartIndex+i+1);
					
					concatStr = concatStr.replace('(', '`');
					concatStr = concatStr.replace(')', '~');
					concatStr = concatStr.replace('*', '!');
					concatStr = concatStr.replace('+', '#');
					
					String modifiedStr = concatStr.replace('(', '`');
					modifiedStr = modifiedStr.replace(')', '~');
					modifiedStr = modifiedStr.replace('*', '!');
					modifiedStr = modifiedStr.replace('+', '#');
					// For concat, the keyword is dropped in any case and commas become '+', so
					// "concat(a,b)" ends up as "(a+b)". For coalesce, only an upper-case
					// "COALESCE" is renamed to the ISNULL_TMP placeholder, and masked '+' signs
					// inside it become ','.
					if("concat".equals(replaceStr)){
						modifiedStr = concatStr.replaceAll("(?i)concat", "").replaceAll(",", "+");
					}else{
						modifiedStr = concatStr.replaceAll(replaceStr.toUpperCase(), "ISNULL_TMP");
						modifiedStr = modifiedStr.replace('#', ',');
					}
					
					sql = sql.replace('(', '`');
					sql = sql.replace(')', '~');
					sql = sql.replace('*', '!');
					sql = sql.replace('+', '#');
					
					// replaceAll rewrites every identical occurrence of this call in the query,
					// not only the first.
					sql = sql.replaceAll(concatStr, modifiedStr);
					
					sql = sql.replace('`', '(');
					sql = sql.replace('~', ')');
					sql = sql.replace('!', '*');
					sql = sql.replace('#', '+');
					return sql;
				}
			}
		}
		return sql;
	}
}
