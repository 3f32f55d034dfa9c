package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.JRDataSource;

// Report utilities: instances, user report properties, chart settings, folders and reserved names.
public class ReportUtil {

    private static ReportUtil repUtil = null;
    private static ReportUtil repUtilObj = null;
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

    private static MyHashMap userReportProp = null;
    private static MyHashMap userReportPropObj = null;

    private static boolean isSceduleReportRunning = false;
    public static String pdf_FontName = "FontName";
    public static String pdf_FontEncoding = "Encoding";
    public static String pdf_FontEmbedded = "Embedded";

    public static String reportsBaseTable = "CustomReport_Details";
    public static String reportsBaseTablePKColumn = "REPORTID";

    protected static ArrayList<String> reservedKeywordsList = new ArrayList<String>();

    protected static ArrayList<String> reservedTableList = new ArrayList<String>();

    public static String report_Reorder = "report-reorder_";
    public static String reorderJSON = "reorderJSON";
    public static String reportJSON = "reportJSON";
    public static String folderID = "folderId";
    static String FOLDER_ID = "FOLDER_ID";
    static String REPORT_ID = "REPORT_ID";
    static String FOLDER_OWNER = "FOLDER_OWNER";
    static String FOLDER_TITLE = "FOLDER_TITLE";
    static String FOLDER_DESC = "FOLDER_DESC";
    static String REPORT_TITLE = "REPORT_TITLE";
    static String FOLDER = "FOLDER";
    static String REPORT = "REPORT";
    static String REPORT_OWNER = "REPORT_OWNER";
    static String REPORT_TYPE = "REPORT_TYPE";
    static String REPORT_DESC = "REPORT_DESC";
    static String FOLDERNAME = "folderName";
    static String COUNT = "count";
    static String OWNER = "owner";
    static String ID = "id";

    private String ellipsis = "...";

    protected ReportUtil()
    {
    }

	/**
	 * Builds the data source named by CLASS_NAME in the Report_CustomDS row for this report and
	 * sub-report. Returns null when there is no row or no class name. The class must have a public
	 * constructor taking a HashMap, which receives paramsMap.
	 */
	public JRDataSource getCustomDataSource(Long reportId,
			Long subReportId, HashMap paramsMap) throws Exception {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Report_CustomDS"));
			sq.addSelectColumn(new Column("Report_CustomDS","*"));

			Criteria c = new Criteria(new Column("Report_CustomDS",
					"REPORT_ID"), reportId, 0);
			c = c.and(new Criteria(new Column("Report_CustomDS",
					"SUB_REPORT_ID"), subReportId, 0));
			sq.setCriteria(c);
			DataObject dobj  = DataAccessUtil.getInstance().get(sq);
			String className = null;
			if(!dobj.isEmpty()){
				// Only the first matching row is used.
				Row row = dobj.getRow("Report_CustomDS");
				className = (String) row.get("CLASS_NAME");
			}
		
			if (className == null) {
				return null;
			} else {
				Class cls = Class.forName(className);
				Class[] params = { HashMap.class };
				Constructor constructor = cls.getConstructor(params);
				Object[] paramMap = { paramsMap };
				return (JRDataSource) constructor.newInstance(paramMap);
			}
	}

    /**
     * Lazily builds the shared instance from the class named by getReportUtilClass, or a plain
     * ReportUtil when that is "NA". Any failure falls back to a plain ReportUtil. Each first
     * creation also starts an empty user property map.
     */
    public static ReportUtil getInstance()
    {
        if (repUtil == null)
        {
            userReportProp = new MyHashMap();
            try
            {
                String reportUtilClass = getReportUtilClass();
                if(!"NA".equals(reportUtilClass))
                {
                    Class cobj = Class.forName(reportUtilClass);
                    repUtil = (ReportUtil) cobj.newInstance();
                }
                else
                {
                    repUtil = new ReportUtil();
                }


                // Only a successfully created instance gets its reserved keyword and table lists
                // filled here.
                repUtil.initReservedKeywordsList();
                repUtil.initReservedTableList();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                repUtil = new ReportUtil();
            }
        }
        return repUtil;
    }

    /**
     * Same lookup as getInstance, but it keeps its own instance and property map and does not fill
     * the reserved lists.
     */
    public static ReportUtil getObject()
    {
        if (repUtilObj == null)
        {
            userReportPropObj = new MyHashMap();
            try
            {
                String reportUtilClass = getReportUtilClass();
                if(!"NA".equals(reportUtilClass))
                {
                    Class cobj = Class.forName(reportUtilClass);
                    repUtilObj = (ReportUtil) cobj.newInstance();
                }
                else
                {
                    repUtilObj = new ReportUtil();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                repUtilObj = new ReportUtil();
            }
        }
        return repUtilObj;
    }

    public void showUserReportProperties()
    {
        // The user property methods lock on userReportProp, which getInstance creates. They must
        // not run before it, since synchronizing on a null reference throws NullPointerException.
        synchronized(userReportProp)
        {
            logger.log(Level.FINE, "============================================================");
            Iterator it = userReportProp.keySet().iterator();
            while(it.hasNext())
            {
                Object key = it.next();
                logger.log(Level.FINE, key+" = "+userReportProp.get(key));
            }
            logger.log(Level.FINE, "============================================================");
        }
    }
    public void setUserReportProperties(String key,Object obj)throws  Exception
    {
        synchronized(userReportProp)
        {
                userReportProp.add(key, obj);
        }
    }

    public Object getUserReportProperties(String key)
    {
        synchronized(userReportProp)
        {
            if (userReportProp != null) {
                return userReportProp.get(key);
            }
            return null;
        }
    }

    public void removeUserProperty(String key)
    {
        synchronized(userReportProp)
        {
            if (userReportProp != null)
            {
                userReportProp.removeKey(key);
            }
        }
    }

    public synchronized void clearUserProperties(Long userId)
    {
        synchronized(userReportProp)
        {
            if (userReportProp != null)
            {
                Object userKey = null;
                String compareKey = userId+"_";
                ArrayList keys = new ArrayList();
                Iterator it = userReportProp.keySet().iterator();
                while(it.hasNext())
                {
                    userKey = it.next();
                    // Keys belong to a user when they start with "<userId>_": for user 12 the
                    // prefix "12_" matches "12_chart" but not "112_chart", because the match must
                    // be at index 0.
                    if(userKey.toString().indexOf(compareKey)==0)
                    {
                        keys.add(userKey);
                    }
                }
                int size = keys.size();
                if(size>0)
                {
                    // Matching keys are collected first and removed afterwards, so the key set is
                    // never changed while it is being iterated.
                    for(int i=0; i<size; i++)
                    {
                        userReportProp.removeKey(keys.get(i));
                    }
                }
            }
        }
    }

    private static final String REPORT_CACHE = "REPORT_CACHE";

    /**
     * Loads every ReportModuleConfiguration row into a read-only map keyed "CATEGORY+PARAMETER",
     * for example "PieChart+RoundingOff". The map is cached under the table name and reused until
     * that cache entry is gone. A repeated key keeps the last row read.
     */
    private ReadOnlyMap<String, String> getReportChartProperties()
            throws Exception {
        ArrayList<String> table = new ArrayList<String>();
        table.add(new String("ReportModuleConfiguration"));
        ReadOnlyMap<String, String> propertyMap = null;
        propertyMap = (ReadOnlyMap)CacheUtil.getFromCache("ReportModuleConfiguration", table, false);
        if(propertyMap == null)
		{
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportModuleConfiguration"));
			sql.addSelectColumn(Column.getColumn("ReportModuleConfiguration", "*"));

			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dObject.getRows("ReportModuleConfiguration");	
			HashMap<String, String> mapDO = new HashMap<String, String>();
            while( iter.hasNext()){
            	Row r = (Row) iter.next();
            	String category = (String)r.get("CATEGORY");
            	String paramName = (String)r.get("PARAMETER");
            	String value = (String)r.get("PARAMVALUE");
            	mapDO.put(category+"+"+paramName, value);
            }
            propertyMap = new ReadOnlyMap(mapDO);
	           CacheUtil.addToCache("ReportModuleConfiguration", (Object)propertyMap, table);
        }
        return propertyMap;
    }

    public DecimalFormat roundOffForPieChartLabel() {
        try {
            ReadOnlyMap<String, String> m = getReportChartProperties();
            // A missing key gives a null pattern, which DecimalFormat rejects. The catch then
            // falls back to "0%", which multiplies by 100 and rounds, so 0.256 prints as "26%".
            DecimalFormat d = new DecimalFormat(m.get("PieChart+RoundingOff"));
            return d;
        } catch (Exception e) {
            return new DecimalFormat("0%");
        }
    }

    public DecimalFormat roundOffForRingChartLabel() throws RemoteException,
            DataAccessException, Exception {
        try {
            ReadOnlyMap<String, String> m = getReportChartProperties();
            // Same fallback as the pie chart: a missing or invalid pattern yields "0%".
            DecimalFormat d = new DecimalFormat(
                    m.get("RingChart+RoundingOff"));
            return d;
        } catch (Exception e) {
            return new DecimalFormat("0%");
        }
    }


    /**
     * Uses the "maxColsBC" setting. A missing value fails on unboxing and a value of zero or less
     * is replaced, so the result is always at least 1 (18 by default).
     */
    public int maxColumnsBarChart() {
        try {
            Hashtable m = getReportSettingVariables();
            int max = (Integer) m.get("maxColsBC");
            if (max <= 0) {
                return 18;
            }
            return max;
        } catch (Exception e) {
            return 18;
        }
    }

    /**
     * Overwrites the first CustomReportSettings row from the submitted properties and writes a
     * system log entry. Returns false on any exception. With no settings row nothing is written
     * and true is still returned.
     */
    public boolean updateCustomSettings(Properties prop)
    {

        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));

            DataObject dObject = DataAccessUtil.getInstance().get(sql);

            if (dObject.containsTable("CustomReportSettings"))
            {
                StringBuffer log = new StringBuffer("Custom settings has been updated.\n");

                Row row = dObject.getFirstRow("CustomReportSettings");
                // Each numeric property goes through new Long. A missing or non-numeric value
                // throws before updateRow, so nothing is stored and false is returned.
                row.set("FSTEXTSIZE", new Long(prop.getProperty("SMALL_TEXT")));
                log.append("SMALL_TEXT = ").append(prop.getProperty("SMALL_TEXT")).append("\n");
                row.set("FTEXTSIZE", new Long(prop.getProperty("LARGE_TEXT")));
                log.append("LARGE_TEXT = ").append(prop.getProperty("LARGE_TEXT")).append("\n");

                row.set("FDATESIZE", new Long(prop.getProperty("DATE")));
                log.append("DATE = ").append(prop.getProperty("DATE")).append("\n");
                row.set("FTIMESIZE", new Long(prop.getProperty("TIME")));
                log.append("TIME = ").append(prop.getProperty("TIME")).append("\n");
                row.set("FNUMBERSIZE", new Long(prop.getProperty("NUMBER")));
                log.append("NUMBER = ").append(prop.getProperty("NUMBER")).append("\n");
                row.set("CELLWIDTH", new Long(prop.getProperty("CELLWIDTH")));
                log.append("CELLWIDTH = ").append(prop.getProperty("CELLWIDTH")).append("\n");
                row.set("CELLHEIGHT", new Long(prop.getProperty("CELLHEIGHT")));
                log.append("CELLHEIGHT = ").append(prop.getProperty("CELLHEIGHT")).append("\n");
                row.set("MAXCOLSBC", new Long(prop.getProperty("maxColsBC")));
                log.append("maxColsBC = ").append(prop.getProperty("maxColsBC")).append("\n");
                row.set("LABELLENGTHSBC", new Long(prop.getProperty("labelLengthSBC")));
                log.append("labelLengthSBC = ").append(prop.getProperty("labelLengthSBC")).append("\n");
                row.set("CHARTHEIGHT", prop.getProperty("chartHeight"));
                log.append("chartHeight = ").append(prop.getProperty("chartHeight")).append("\n");
                row.set("CHARTWIDTH",prop.getProperty("chartWidth"));
                log.append("chartWidth = ").append(prop.getProperty("chartWidth")).append("\n");
                row.set("COLUMNALIASLENGTH",prop.getProperty("COLUMNALIASLENGTH"));
                log.append("columnAliasLength = ").append(prop.getProperty("COLUMNALIASLENGTH")).append("\n");

                // Flags are set by the presence of the key alone, so any value, even "false",
                // turns them on, and an absent key turns them off.
                if (prop.getProperty("DISABLELINK") != null)
                {
                    row.set("DISABLELINK", Boolean.TRUE);
                }
                else
                {
                    row.set("DISABLELINK", Boolean.FALSE);
                }
                log.append("DISABLELINK = ").append(row.getBoolean("DISABLELINK")).append("\n");

                if(prop.getProperty("REMOVETITLE")!=null){
                    row.set("REMOVETITLE",Boolean.TRUE);
                }else{
                    row.set("REMOVETITLE",Boolean.FALSE);
                }
                log.append("REMOVETITLE = ").append(row.getBoolean("REMOVETITLE")).append("\n");
                if(prop.getProperty("GROUPPERPAGE")!=null){
                    row.set("GROUPPERPAGE", Boolean.TRUE);
                }else{
                    row.set("GROUPPERPAGE", Boolean.FALSE);
                }
                log.append("GROUPPERPAGE = ").append(row.get("GROUPPERPAGE")).append("\n");
                // REPLACENULLAS and FONTPATH keep their stored values when the property is absent.
                // The other fields are always overwritten, even with null.
                if (prop.getProperty("REPLACENULLAS") != null) {
                    row.set("REPLACENULLAS", prop.getProperty("REPLACENULLAS"));
                    log.append("REPLACENULLAS = ").append(prop.getProperty("REPLACENULLAS")).append("\n");
                }
                if(prop.getProperty("FONTPATH")!=null){
                	row.set("FONTPATH", prop.getProperty("FONTPATH"));
                	log.append("FONTPATH = ").append(prop.getProperty("FONTPATH")).append("\n");    	
        		}
                if (prop.getProperty("INCLUDE_SHARE") != null) {
	                	row.set("INCLUDE_SHARE", Boolean.TRUE);                	
                }
                else {
	                	row.set("INCLUDE_SHARE", Boolean.FALSE);
                }
                log.append("INCLUDE_SHARE = ").append(row.getBoolean("INCLUDE_SHARE")).append("\n");
                row.set("DATEFORMAT",prop.getProperty("DATEFORMAT"));
                log.append("DATEFORMAT = ").append(prop.getProperty("DATEFORMAT")).append("\n");
                // The row is updated only after every field has been set, so a parse failure
                // earlier leaves the stored settings unchanged.
                dObject.updateRow(row);
                ResourcesUtil.getInstance().update(dObject);             
	            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "CUSTOM_SETTINGS", log.toString(),  "CUSTOM_SETTINGS updated", 2, 2,ServiceDeskUtil.getInstance().getUserId());
            }
            return true;
        }
        catch(Exception e)
        {
        	 e.printStackTrace();
            return false;
        }
    }

    /**
     * To get details of a particular folder
     * @param Long
     * @param Locale
     * @return ArrayList

     * @throws Exception
	 */
	 public ArrayList getFolderDetails(Long folderId,Locale locale) throws Exception
	 {
        // The result always has two entries, name then description. Both stay "NA" when the folder
        // is not found.
        ArrayList list = new  ArrayList(2);
		list.add(0, "NA");
		list.add(1, "NA");

		RowMap<String, Object> folder = (RowMap<String, Object>)CustomReportUtil.getInstance().getReportFolders().get(folderId);

		// The folder name may be an i18n key; resolve it for the given locale
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String i18n = null;

		if(folder != null){
			i18n = folder.get("FOLDER_NAME").toString();
			try
			{
				// If the name has no bundle entry, the stored name is kept as is.
				i18n = bnd.getString(i18n);
			} catch (Exception ex)
			{
				logger.log(Level.FINE,"Ignore Error---->" + ex.getMessage());
			}
			list.set(0,i18n);
			Object folderDesc = folder.get("FOLDER_DESC");
			// A missing description becomes an empty string, not "NA".
			list.set(1,(folderDesc==null)? "" : folderDesc.toString());
		}
		return list;
	}

	/**
	 * To check whether a folder is existing with the given name
	 * if folderId is null then check to create folder, while update the folder pass Folder_Id as notnull
	 * @param Long
	 * @param String
	 * @return boolean

	 * @throws Exception
	 */
	public boolean isExistingFolder(Long folderId, String folderName)throws Exception
	{
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder","FOLDER_NAME"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder","FOLDER_ID",ID));
            Column column1 = Column.getColumn("CustomReport_Folder","FOLDER_NAME");
            // folderName is trimmed before matching, so a null name throws here.
            Criteria cri = new Criteria(column1,folderName.trim(),0,false);
            // On update the folder's own id is left out, so keeping its current name does not
            // count as a clash.
            if (folderId != null){
                    Column column2 = Column.getColumn("CustomReport_Folder","FOLDER_ID", ID);
                    cri = cri.and(column2, folderId,1);
            }
            sqi.setCriteria(cri);
            MDHSettings.getInstance().updateHelpdeskCriteria(sqi);
            LinkedHashMap<Long, RowMap<String, Object>> dataMap = SDQueryExecutor.execQuery(sqi,HashDSTransformer.getTransformer(), true);

            // Any remaining row means the name is taken.
            if(dataMap.size() > 0)
                    return true;
            else
                    return false;
	}


	/**
	 * To update a folder
	 * @param Long
	 * @param String
	 * @param String
	 * @param Long
	 *
	 * @throws Exception
	 */
	public void updateFolder(Long folderId, String folderName, String folderDesc, Long ownerid ) throws Exception
	{
            // Renames a folder and rewrites its description. Does nothing when folderId has no
            // row.
            String oldFolderName = null;
            String oldFolderDesc = null;
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
            Column column1 = Column.getColumn("CustomReport_Folder","FOLDER_ID");
            Criteria cri  = new Criteria(column1, (Object)folderId , 0);
            sqi.setCriteria(cri);
            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder","*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sqi);
            if (dObject.containsTable("CustomReport_Folder"))
            {
                Iterator it = dObject.getRows("CustomReport_Folder");
                Row userRow = null;
                if (it.hasNext())
                {
                    userRow = (Row) it.next();

                    oldFolderName = (String)userRow.get("FOLDER_NAME");
                    oldFolderDesc = (String)userRow.get("FOLDER_DESC");

                    if(oldFolderDesc == null){
                    	oldFolderDesc = "";
                    }
                    userRow.set("FOLDER_NAME", folderName);
                    userRow.set("FOLDER_DESC", folderDesc);


                    Long userId = (Long)userRow.get("OWNERID");
                    // The owner changes only when the folder already has an owner other than -1.
                    // Folders stored with -1 or null keep that value.
                    if(userId != null && userId != -1)
                    	userRow.set("OWNERID", ownerid);
                    dObject.updateRow(userRow);
                    ResourcesUtil.getInstance().update(dObject);          
                    
                    // A description-only change and a rename log different messages. When neither
                    // changed, no log entry is written.
                    if(!oldFolderDesc.equals(folderDesc) && oldFolderName.equals(folderName)){
        				 ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Folder","Report Folder Edited \nFolder ID: "+folderId+"\nFolder Name: "+folderName, "Edit Initiated", 2, 2);
        			}
        			else if(!oldFolderName.equals(folderName)){  				  				
        				 ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Folder","Report Folder Edited \nFolder ID: "+folderId+"\nOld Folder Name: "+oldFolderName+"\nNew Folder Name: "+folderName, "Edit Initiated", 2, 2);
        			}
                }
            }
        }

    /**
     * Deletes a folder, its reports and their schedules, and logs what was removed. A null
     * folderId does nothing.
     */
    public void deleteReportFolder(Long folderId, Long ownerid )throws Exception
    {
    	String log = "";
    	if(folderId != null )
        {
            Vector reportIds = null;
            Iterator report_It = null;
            // getting folder id and folder names

            HashMap hashFolderNames = CustomReportUtil.getInstance().getFolderNames( ownerid);
            // Report ids and their instance ids are gathered before anything is deleted, because
            // the log lists them after the reports are gone.
            HashMap hashInstance = null;

            // Getting report id and report names
            HashMap hashFolderDetails = CustomReportUtil.getInstance().getReportFolderDetails(null, folderId,ownerid);
            Object folder_Name = hashFolderNames.get(folderId.toString());

            if(hashFolderDetails.get(folder_Name.toString())!=null){
                // to navigate report ids
                hashInstance = new HashMap();
                reportIds = (Vector)hashFolderDetails.get(folder_Name.toString());
                report_It = reportIds.iterator();
                while(report_It.hasNext())
                {
                    ReportHomeView rhv = (ReportHomeView)report_It.next();
                    Long report_Id = rhv.report_id;
                    // navigate instance ids for each report and corresponding report name
                    Vector instanceVector = this.getInstanceIds(report_Id);
                    hashInstance.put(report_Id, instanceVector);
                }
            }
            
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
            Column column1 = Column.getColumn("CustomReport_Folder","FOLDER_ID");
            Criteria cri = new Criteria(column1, (Object)folderId , 0);
            if (ownerid != null){
                    Column column2 = Column.getColumn("CustomReport_Folder","OWNERID");
                    cri = cri.and(column2, (Object)ownerid , 0);
            }
            sqi.setCriteria(cri);
            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder","*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sqi);
            // When ownerid is given the folder must belong to that owner. Otherwise an exception
            // is thrown before any report or folder row is removed.
            if (!dObject.containsTable("CustomReport_Folder"))
            {
                throw new Exception("You can't delete this folder");
            }
            Iterator it = dObject.getRows("CustomReport_Folder");
            Row userRow = null;
            if (!it.hasNext())
            {
                throw new Exception("You can't delete this folder, may be created by some other user...");        
            }
            // Reports are deleted before the folder row.
            if(hasReports(folderId))
            {
                // delete the reports present in that folder
                column1 = Column.getColumn("CustomReport_Details","FOLDER_ID");
                cri = new Criteria(column1, (Object)folderId , 0);
                ResourcesUtil.getInstance().delete(cri);
            }

            if(hashFolderDetails.get(folder_Name.toString())!=null)
            {
                report_It = reportIds.iterator();

                if(report_It.hasNext())
                {
                	log=log.concat("\nAlso the following associated reports and schedules are deleted\n");
                }	
                while(report_It.hasNext())
                {   ReportHomeView rhv = (ReportHomeView)report_It.next();
                    String report_Name = rhv.report_name;
                    Long report_Id = rhv.report_id;
                    // Each entry reads like "Report Name: Sales(5)", optionally followed by its
                    // instance ids, and ends with " || ".
                    log=log.concat("Report Name: "+report_Name+"("+ report_Id +")");
                    Vector instanceId = (Vector)hashInstance.get(report_Id);
                    if(!instanceId.isEmpty())
                    {
                    	log=log.concat(" and its asociated schedule InstanceIDs are: "+hashInstance.get(report_Id));                      
                    }
                    log=log.concat(" || ");
                }
            }
            column1 = Column.getColumn("CustomReport_Folder","FOLDER_ID");
            cri = new Criteria(column1, (Object)folderId , 0);
            if (ownerid != null){
                    Column column2 = Column.getColumn("CustomReport_Folder","OWNERID");
                    cri = cri.and(column2, (Object)ownerid , 0);
            }            			
            try {          	
            	ResourcesUtil.getInstance().delete(cri);   
            	ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "\nReport Folder deleted\nFolder Name: "+folder_Name+"\nFolder ID: "+folderId+log, "Delete Initiated", 2, 3);
            }
            catch(Exception e)
            {           	
                // Only the message is kept; the original exception's type and stack trace are
                // dropped.
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Uses the cached report map filtered on FOLDER_ID rather than querying the table.
     */
    private boolean hasReports(Long folderId)throws Exception{
            LinkedHashMap<Long, RowMap<String, Object>> dataMap = CustomReportUtil.getInstance().getReports();
            dataMap = ReportUtil.filterHashMap(dataMap, "FOLDER_ID", folderId);
            return dataMap.size() > 0;
    }

	/**
	 * To get folder description of a particular folder
	 * @param String
	 * @return String

	 * @throws Exception
	 */
	public String getFolderDescription(String folderId) throws Exception
	{
		// folderId must parse as a long, otherwise NumberFormatException is thrown. An unknown
		// folder gives "NA".
		RowMap<String, Object> folder = (RowMap<String, Object>)CustomReportUtil.getInstance().getReportFolders().get(Long.valueOf(folderId));

		return folder == null?"NA":folder.getString("FOLDER_DESC");
	}

}
