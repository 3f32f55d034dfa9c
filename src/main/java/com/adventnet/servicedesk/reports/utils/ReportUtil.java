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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import com.adventnet.persistence.cache.CacheManager;
import java.util.List;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.db.api.RelationalAPI;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.common.StringUtil;
import java.text.ParseException;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import java.sql.ResultSetMetaData;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import java.util.Calendar;
import com.adventnet.ds.query.QueryConstants;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Arrays;
import java.util.Enumeration;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.Map;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletResponse;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import net.sf.jasperreports.engine.JasperPrint;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Set;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.ds.query.GroupByClause;
import java.lang.reflect.Method;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import java.util.zip.ZipEntry;
import net.lingala.zip4j.io.ZipOutputStream;
import org.apache.commons.io.IOUtils;
import java.sql.SQLException;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.util.stream.Collectors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.adventnet.servicedesk.util.CSVReader;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.util.Objects;
import java.awt.image.BufferedImage;
import java.util.Base64;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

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
					"REPORT_ID"), reportId, QueryConstants.EQUAL);
			c = c.and(new Criteria(new Column("Report_CustomDS",
					"SUB_REPORT_ID"), subReportId, QueryConstants.EQUAL));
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
				Object[] constructorArgs = { paramsMap };
				return (JRDataSource) constructor.newInstance(constructorArgs);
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
	           CacheUtil.addToCache("ReportModuleConfiguration", propertyMap, table);
        }
        return propertyMap;
    }

    public DecimalFormat roundOffForPieChartLabel() {
        try {
            ReadOnlyMap<String, String> m = getReportChartProperties();
            // A missing key gives a null pattern, which DecimalFormat rejects. The catch then
            // falls back to "0%", which multiplies by 100 and rounds, so 0.256 prints as "26%".
            return new DecimalFormat(m.get("PieChart+RoundingOff"));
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

		RowMap<String, Object> folder = CustomReportUtil.getInstance().getReportFolders().get(folderId);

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
            Criteria cri = new Criteria(column1,folderName.trim(),QueryConstants.EQUAL,false);
            // On update the folder's own id is left out, so keeping its current name does not
            // count as a clash.
            if (folderId != null){
                    Column column2 = Column.getColumn("CustomReport_Folder","FOLDER_ID", ID);
                    cri = cri.and(column2, folderId,QueryConstants.NOT_EQUAL);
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
            Criteria cri  = new Criteria(column1, folderId , QueryConstants.EQUAL);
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
            Criteria cri = new Criteria(column1, folderId , QueryConstants.EQUAL);
            if (ownerid != null){
                    Column column2 = Column.getColumn("CustomReport_Folder","OWNERID");
                    cri = cri.and(column2, ownerid , QueryConstants.EQUAL);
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
                cri = new Criteria(column1, folderId , QueryConstants.EQUAL);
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
            cri = new Criteria(column1, folderId , QueryConstants.EQUAL);
            if (ownerid != null){
                    Column column2 = Column.getColumn("CustomReport_Folder","OWNERID");
                    cri = cri.and(column2, ownerid , QueryConstants.EQUAL);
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
		RowMap<String, Object> folder = CustomReportUtil.getInstance().getReportFolders().get(Long.valueOf(folderId));

		return folder == null?"NA":folder.getString("FOLDER_DESC");
	}


    /**
     * Returns FIRST_NAME of the first AaaUser row matching userId, or an empty string when no row
     * matches.
     */
    public String getUserName(Long userId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        Column column1 = Column.getColumn("AaaUser", "USER_ID");
        Criteria cri = new Criteria(column1, userId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject =  DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("AaaUser")) {
            Iterator it = dObject.getRows("AaaUser");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                return (String)userRow.get("FIRST_NAME");
            }
        }
        return "";
    }
    
    public String getOrganizationAddress() throws Exception {
        return "ACME";
    }
    
    /**
     * Returns the report id as a string when a row passes the filter below, otherwise "-1". For a
     * user without the SDAdmin role the filter is the report id AND (owner is ownerId OR (the
     * owner test against -1 AND IS_PUBLIC is true)). For SDAdmin it is the report id AND only the
     * owner test against -1.
     */
    public String canDeleteReport(Long reportId, Long ownerId) throws Exception {
        Criteria crit2 = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        Column column1  = Column.getColumn("CustomReport_Details", "REPORTID");
        Criteria crit1 = new Criteria(column1, reportId, QueryConstants.EQUAL);
        Column column3  = Column.getColumn("CustomReport_Details", "OWNERID");
        Criteria crit3 = new Criteria(column3,  new Long(-1), QueryConstants.NOT_EQUAL);
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
        	Column column2  = Column.getColumn("CustomReport_Details", "OWNERID");
            crit2 = new Criteria(column2, ownerId, QueryConstants.EQUAL);
            Column column4  = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
        	crit3 = crit3.and(column4, Boolean.TRUE, QueryConstants.EQUAL);
        }
        // crit2 is set only in the non-admin branch, so admins are filtered by crit3 alone.
        Criteria crit4 = crit2==null ? crit3 : crit2.or(crit3);
        Criteria crit5 = crit1.and(crit4);
        sql.setCriteria(crit5);
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
        DataObject dObject =  DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Details")) {
            Iterator it = dObject.getRows("CustomReport_Details");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                return userRow.get("REPORTID")+"";
            }
        }
        return "-1";
    }
    
    /**
     * Returns false without deleting when reportId is null or the report's OWNERID is "-1".
     * Calendar schedules and the compiled .jasper file are removed only when deleteAll is true.
     */
    public boolean deleteReport(Long userId, Long reportId, boolean deleteAll) throws Exception{
    	String log = "";
		if(reportId==null) {
			return false;
		}
    	HashMap hashReport = ReportUtil.getInstance().getReportInformation(reportId);
    	// FOLDER_ID stays a Long in getReportInformation, so this cast holds. OWNERID is stored
    	// there as a string, which is why it is compared with "-1" below.
    	Long folder_Id = (Long)hashReport.get("FOLDER_ID");
    	String report_Name = hashReport.get("REPORT_NAME").toString();
    	HashMap hashFolderNames = CustomReportUtil.getInstance().getFolderNames(folder_Id);
    	Object folder_Name = hashFolderNames.get(folder_Id.toString());

		if("-1".equals(hashReport.get("OWNERID"))){
			return false;
		}
		if(deleteAll){
			// Schedules are deleted before the report row. Their instance ids come from
			// ReportScheduleTask rows that reference this report.
			Vector instanceIds = getInstanceIds(reportId);
			if(!instanceIds.isEmpty()){
				// The log suffix is filled only when instances exist, so the system log entry
				// carries no schedule text otherwise.
				log = log.concat("\nAlso the following schedule instanceIds are deleted: "+instanceIds);
			}
			int size = instanceIds.size();

			for(int i=0;i<size;i++){
				deleteExistingCalendarSchedules(getScheduleID((Long)instanceIds.get(i)));	
			}
		}
		
		Column column1 = Column.getColumn("CustomReport_Details","REPORTID");
		Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);


		if(deleteAll ){
            // Path is <root>/reports/<userId>/<reportId>.jasper, for example
            // root/reports/5/1201.jasper. File.delete returns false rather than throwing when the
            // file is absent.
            String jasper_file = SDDataManager.getInstance().getRootDir();
            jasper_file += (File.separator + "reports" + File.separator + userId);
            jasper_file += (File.separator + reportId + ".jasper");
            (new File (jasper_file)).delete();
			
		}
        // Read before the row delete below, so the mail notification is built from details fetched
        // while the report still exists.
        HashMap reportConfig = getReportInformation(reportId);

		ResourcesUtil.getInstance().delete(cri);
		if(deleteAll){
			sendMailNotification(reportConfig, Boolean.FALSE, userId);
		}
		
		
		ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", 
	            "Report Deleted \n" +
	            "ReportID: " +reportId + "\n" +
	            "ReportName: "+report_Name +"\n" + 
	            "Folder ID: "+folder_Id +"\n"+ 
	            "Folder Name: "+folder_Name + log,
	            "Report Deleted", 
		            2, 3);
		
		return true;
	}
	  
    /**
     * Returns SCHEDULE_ID of the first Task_Input row for the instance, or null when there is
     * none.
     */
    private Long getScheduleID(Long instanceId) throws Exception {
        Long scheduleId = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Input"));
        Column column = Column.getColumn("Task_Input", "INSTANCE_ID");
        Criteria cri = new Criteria(column, instanceId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
        DataObject dObject = DataAccessUtil.getInstance().get("Task_Input", cri);
        if (dObject.containsTable("Task_Input")) {
            Iterator it = dObject.getRows("Task_Input");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                scheduleId = (Long) userRow.get("SCHEDULE_ID");
            }
        }
        return scheduleId;
    }

    
    /**
     * Returns the two sub-schedule ids of the first Composite row for scheduleId, or null when the
     * schedule is not composite. The caller's loop stops on that null.
     */
    private Long[] getScheduleIDs(Long scheduleId) throws Exception {
        Long subScheduleIds[] = new Long[2];
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Composite"));
        Column column = Column.getColumn("Composite", "SCHEDULE_ID");
        Criteria cri = new Criteria(column, scheduleId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Composite", "*"));
        DataObject dObject =  DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("Composite")) {
            Iterator it = dObject.getRows("Composite");
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                subScheduleIds[0] = (Long) userRow.get("SUB_SCHEDULE_ID1");
                subScheduleIds[1] = (Long) userRow.get("SUB_SCHEDULE_ID2");
                return subScheduleIds;
            }
        }
        return null;
    }
    
    /**
     * Collects the schedule and its composite chain, following only SUB_SCHEDULE_ID1 at each
     * level, then deletes them all in one call. For example, 10 -> (11,12) and 11 -> (13,14) with
     * 13 not composite deletes {10,11,12,13,14}.
     */
    private void deleteExistingCalendarSchedules(Long scheduleId) throws Exception {
        Vector v = new Vector();
        v.add(scheduleId);
        Long[] tmp = null;
        while ((tmp = getScheduleIDs(scheduleId)) != null) {
            v.add(tmp[0]);
            v.add(tmp[1]);
            scheduleId = tmp[0];
            
        }
         ResourcesUtil persistenceAPI = ResourcesUtil.getInstance();
         Criteria c =  new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), v.toArray(), QueryConstants.IN);
         persistenceAPI.delete(c);
    }


    
    /**
     * Every INSTANCE_ID scheduled for the report. The result is empty when none exist.
     */
    private Vector getInstanceIds(Long reportId) throws Exception{
        Vector v = new Vector();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
        Column column1 = Column.getColumn("ReportScheduleTask", "REPORTID");
        Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("ReportScheduleTask", "*"));
        DataObject dObject =  DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ReportScheduleTask")) {
            Iterator it = dObject.getRows("ReportScheduleTask");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                v.add((Long)userRow.get("INSTANCE_ID"));
            } 
        }
        return v;
    }
 
/**
 * Flattens the cached report entry. Returns an empty map when the report is not in
 * CustomReportUtil's reports. MODULE_ID, FOLDER_ID and CHART_ID keep their original types, and the
 * other values become strings.
 */
public HashMap getReportInformation(Long reportId) throws Exception {

	HashMap<String,Object> report = (HashMap) CustomReportUtil.getInstance().getReports().get(reportId);
	HashMap hash = new HashMap();
	if(report !=null) {
		hash.put("REPORTID",reportId.toString());
		hash.put("REPORT_NAME",report.get("REPORT_NAME").toString());
		if(report.get("REPORT_DESC") !=null) {
			hash.put("REPORT_DESC",report.get("REPORT_DESC").toString());
		}
		hash.put("MODULE_ID",report.get("MODULE_ID"));	
		hash.put("FOLDER_ID",report.get("FOLDER_ID"));	
		hash.put("REPORTTYPE_ID",report.get("REPORTTYPE_ID").toString());
		hash.put("IS_PUBLIC",report.get("IS_PUBLIC").toString());	
		// OWNERID and REPORT_DESC are put only when present, so callers may get null for these
		// keys.
		if(report.get("OWNERID") !=null) {
			hash.put("OWNERID",report.get("OWNERID").toString());	
		}
		hash.put("REPORT_TITLE",report.get("REPORT_TITLE").toString());	
		if(report.get("CHART_ID") !=null) {
			hash.put("CHART_ID",report.get("CHART_ID"));	
		}

	}
	return hash;
}

    /**
     * Settings come from the first CustomReportSettings row and are cached under "reportsettings",
     * tied to that table.
     */
    public Hashtable getReportSettingVariables() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("CustomReportSettings");
        // When the table is absent from the result, an empty table is returned and nothing is
        // cached, so the next call queries again.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("reportsettings", tableName, true);
        if(hash == null) {
            hash = new Hashtable(5);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            if (dObject.containsTable("CustomReportSettings")) {
                Iterator it = dObject.getRows("CustomReportSettings");
                Row userRow = null;
                if (it.hasNext()) {
                    userRow = (Row) it.next();
                    hash.put("stext_field_size", userRow.get("FSTEXTSIZE").toString());
                    hash.put("text_field_size", userRow.get("FTEXTSIZE").toString());
                    hash.put("date_field_size", userRow.get("FDATESIZE").toString());
                    hash.put("group_date_format", userRow.get("GROUPDATEFORMAT").toString());
                    hash.put("time_field_size", userRow.get("FTIMESIZE").toString());
                    hash.put("number_field_size", userRow.get("FNUMBERSIZE").toString());
                    hash.put("cell_width", userRow.get("CELLWIDTH").toString());
                    hash.put("cell_height", userRow.get("CELLHEIGHT").toString());
                    hash.put("replace_null_as", userRow.get("REPLACENULLAS").toString());
                    hash.put("date_format", userRow.get("DATEFORMAT").toString());
                    hash.put("removeTitle", userRow.get("REMOVETITLE").toString());
                    hash.put("disableLink", userRow.get("DISABLELINK").toString());
                    hash.put("groupPerPage", userRow.get("GROUPPERPAGE").toString());
                    hash.put("includeShare", userRow.get("INCLUDE_SHARE").toString());
                    // maxColsBC, labelLengthSBC, chartHeight and chartWidth hold Integer values
                    // from getInt. columnAliasLength keeps the raw column value, and every other
                    // entry is a string.
                    hash.put("maxColsBC", userRow.getInt("MAXCOLSBC"));
                    hash.put("labelLengthSBC", userRow.getInt("LABELLENGTHSBC"));
                    hash.put("fontpath", userRow.get("FONTPATH").toString());
                    hash.put("columnAliasLength", userRow.get("COLUMNALIASLENGTH"));
                    hash.put("chartHeight", userRow.getInt("CHARTHEIGHT"));
                    hash.put("chartWidth", userRow.getInt("CHARTWIDTH"));
                }
                // This is cached even when the table has no rows, which leaves an empty settings
                // table cached.
                CacheManager.getCacheRepository().addToCache("reportsettings", hash, tableName);
            }
        }
        return hash;
    }
    
    
    /**
     * Maps SUBREPORT_ID to title for summary reports of the module or of its parent module. The
     * LinkedHashMap keeps the order produced by sorting on the sub-report title.
     */
    public HashMap getSummarySubReports(Long moduleId) throws Exception {
        HashMap hash = new LinkedHashMap();
        try{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
        Column column = Column.getColumn("Report_Modules", "MODULE_ID");
        Criteria cri = new Criteria(column, moduleId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String parentId = null;
        if (dObject.containsTable("Report_Modules")) {
            Iterator it = dObject.getRows("Report_Modules");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                Long tmp_id = (Long) userRow.get("PARENT_ID");
                if (tmp_id != null) parentId = tmp_id.toString();
            }
        }
        sql = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
        String[] bs1 = {"REPORTID"};
        String[] rf1 = {"REPORT_ID"};
        Join join1 = new Join("SummaryMainReportDetails", "SubReportMapping", bs1, rf1, Join.INNER_JOIN);
        sql.addJoin(join1);
        sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "REPORTID"));
        sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "REPORT_TITLE"));
        sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_ID"));
        sql.addSelectColumn(Column.getColumn("SubReportMapping", "SUBREPORT_ID"));
        sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_TITLE"));
        cri = new Criteria(Column.getColumn("SummaryMainReportDetails", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
        // The parent id is passed as a string while moduleId is a Long. Both are matched against
        // the same MODULE_ID column.
        if (parentId != null) cri = cri.or(Column.getColumn("SummaryMainReportDetails", "MODULE_ID"), parentId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        dObject = DataAccessUtil.getInstance().get(sql);
        dObject.sortRows("SubReportMapping", new SortColumn[] {new SortColumn(new Column("SubReportMapping", "REPORT_TITLE"), Boolean.TRUE)});
        if (dObject.containsTable("SubReportMapping")) {
            Iterator it = dObject.getRows("SubReportMapping");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                // If a SUBREPORT_ID repeats, the later title replaces the earlier one but keeps
                // the first one's place in the order.
                hash.put(userRow.get("SUBREPORT_ID").toString(), userRow.get("REPORT_TITLE").toString());
            }
        }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        return hash;
    }

  
    /**
     * A null userId falls back to the JVM default locale instead of a per-user one.
     */
    public Locale getLocale(Long userId) throws Exception{
        Locale locale = null;
        if(userId != null) {
            locale = ResourcesUtil.getInstance().getLocale(userId);
        }else{
            locale = Locale.getDefault();
        }
        return locale;
    }
    
    /**
     * Doubles every backslash. For example, a\b becomes a\\b and \\ becomes \\\\. index trails the
     * inserted characters so each original backslash is found once, and the loop ends through the
     * break once no backslash remains at or after index.
     */
    public static String escapeBackslash(String input) {
      StringBuffer s = new StringBuffer(input);
      int index = 0;
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c == '\\') {
          index = s.indexOf("\\", index);
          if (index < 0) break;
          s.insert(index, '\\');
          index = index + 2;
        }
      }
      return s.toString();
    }
    
    public String escapeSpecialCharacters(String string) {
        if ( string != null ) {
          // Backslashes are doubled before quotes are escaped so the backslash added for each
          // quote is not doubled again. For example, a"b\c becomes a\"b\\c. A null string is
          // returned unchanged.
          string = escapeBackslash( string ); 
          string = string.replaceAll("\"","\\\\\"");
        }
       return string;
    }
    
    /**
     * Reads DISPLAYLOGOINPO from the first SDOrgDetail row and caches the result under
     * "LOGOENABLED".
     */
    public boolean isOrgLogoEnabled() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("SDOrgDetail");
        Boolean logoEnabled = (Boolean) CacheManager.getCacheRepository().getFromCache("LOGOENABLED", tableName, true);
        if (logoEnabled == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrgDetail"));
            sql.addSelectColumn(Column.getColumn("SDOrgDetail", "*"));
            DataObject dObject =  DataAccessUtil.getInstance().get(sql);
            if (dObject.containsTable("SDOrgDetail")) {
                Iterator it = dObject.getRows("SDOrgDetail");
                Row userRow = null;
                if (it.hasNext()) {
                    userRow = (Row) it.next();
                    // A false setting is cached, but the local value stays null, so the method
                    // returns false through the null check below.
                    if ("true".equals(userRow.get("DISPLAYLOGOINPO").toString())) {
                        logoEnabled = true;
                        CacheManager.getCacheRepository().addToCache("LOGOENABLED", Boolean.TRUE, tableName);
                    }
                    else {
                        CacheManager.getCacheRepository().addToCache("LOGOENABLED", Boolean.FALSE, tableName);
                    }
                }
            }
        }
            // This is also reached with no SDOrgDetail row. In that case nothing is cached and
            // later calls query again.
            if (logoEnabled == null) {
                return false;
            }
            else {
                return logoEnabled;
            }
        }
    
    /**
     * A null reportTypeId adds no criteria, so module ids of every mapping are returned. Ids are
     * strings and may repeat.
     */
    public Vector getAvailableModules(String reportTypeId) throws Exception {
    	
    	Vector v = new Vector();
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportModuleMapping"));
        sql.addSelectColumn(Column.getColumn("ReportModuleMapping", "*"));
        Column column1 = Column.getColumn("ReportModuleMapping", "TYPE_ID");
        if (reportTypeId != null) {
         Criteria cri = new Criteria(column1, reportTypeId, QueryConstants.EQUAL);
         sql.setCriteria(cri);
        }
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ReportModuleMapping")) {
            Iterator it = dObject.getRows("ReportModuleMapping");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                v.add(userRow.get("MODULE_ID").toString());
            }
        }
        return v;
    	
    }

    /**
     * Returns null for a null id or an uncached report. A non-numeric reportId makes new Long
     * throw NumberFormatException.
     */
    public String getFolderID(String reportId) throws Exception{
        if(reportId != null){
    	HashMap<String,Object> report = (HashMap) CustomReportUtil.getInstance().getReports().get(new Long(reportId));
    	if(report !=null) {
            return report.get("FOLDER_ID").toString();
        }
        }
        return null;
    }    
    
    
    /**
     * Column ids from SubReportColumns whose SUBREPORT_ID is among subreportIds. Duplicates across
     * sub-reports are kept.
     */
    public ArrayList getSubReportColumnIds(Long[] subreportIds) throws Exception{
    	ArrayList v = new ArrayList();
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubReportColumns"));
        sql.addSelectColumn(Column.getColumn("SubReportColumns", "*"));
        Column column1 = Column.getColumn("SubReportColumns", "SUBREPORT_ID");
        Criteria cri = new Criteria(column1, subreportIds, QueryConstants.IN);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SubReportColumns")) {
            Iterator it = dObject.getRows("SubReportColumns");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                v.add((Long)userRow.get("COLUMN_ID"));
            }
        }
        return v;
    }      
    
    
    /**
     * Column ids of summary main reports for the module or its parent. With filterDisplayCols set,
     * the extra join keeps only columns whose DISPLAY_STATUS is true.
     */
    public ArrayList getMainReportColumnIds(Long moduleId, boolean filterDisplayCols) throws Exception{
    	ArrayList v = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
        Column column = Column.getColumn("Report_Modules", "MODULE_ID");
        Criteria cri = new Criteria(column, moduleId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String parentId = null;
        if (dObject.containsTable("Report_Modules")) {
            Iterator it = dObject.getRows("Report_Modules");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                Long tmp_id = (Long) userRow.get("PARENT_ID");
                if (tmp_id != null) parentId = tmp_id.toString();
            }
        }    
        sql = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
        sql.addSelectColumn(Column.getColumn("SummaryMainReportColumns", "*"));
        String[] bs = {"REPORTID"};
        String[] rf = {"REPORTID"};
        Join join1 = new Join("SummaryMainReportDetails", "SummaryMainReportColumns", bs, rf, Join.INNER_JOIN);
        sql.addJoin(join1);
        Column column1 = Column.getColumn("SummaryMainReportDetails", "MODULE_ID");
        cri = new Criteria(column1, moduleId, QueryConstants.EQUAL);
        if (parentId != null) cri = cri.or(column1, parentId, QueryConstants.EQUAL);
        if(filterDisplayCols) {
            String[] bs1 = {"COLUMN_ID"};
            String[] rf1 = {"COLUMN_ID"};
            Join join2 = new Join("SummaryMainReportColumns", "ReportColumnDetails", bs1, rf1, Join.INNER_JOIN);
            sql.addJoin(join2);
            Column column2 = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
            cri = cri.and(column2, Boolean.TRUE, QueryConstants.EQUAL);
        }
        sql.setCriteria(cri);
        RelationalAPI.getInstance().getSelectSQL(sql);
        dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SummaryMainReportColumns")) {
            Iterator it = dObject.getRows("SummaryMainReportColumns");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                v.add((Long)userRow.get("COLUMN_ID"));
            }
        }
        return v;
    }
	/**
	 * A null value becomes the string "-1".
	 */
	public static String replaceNullValue(Object str){
		if(str == null)
			return "-1";
		else
			return str.toString();
	}
	
	public HashMap getSummaryColumnTableDetails(ArrayList colIds,Long moduleId,Locale locale) throws Exception{
		DataObject dObject = this.getModuleNames();
		Long parentId = null;
		if(dObject.containsTable("Report_Modules")){
			Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"),moduleId,QueryConstants.EQUAL);
			Iterator it = dObject.getRows("Report_Modules", cri);
			if(it.hasNext()){
			  	Row userRow = (Row)it.next();
			  	parentId = (Long)userRow.get("PARENT_ID");
			  	// A submodule's columns are looked up under its parent, so moduleId is replaced
			  	// before the column details and submodule rows are read.
			  	if(parentId!=null){
			  		moduleId = parentId;
			  	}
			}
		}
		dObject = this.getAllReportColumnDetails(moduleId);
		Criteria cri = null;
		Iterator ids = colIds.iterator();
		while(ids.hasNext()){
			Object id = ids.next();
			if(cri != null) {
				cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),id,QueryConstants.EQUAL);
			} else {
				cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),id,QueryConstants.EQUAL);
			}
		}
		
		Iterator it = dObject.getRows("ReportColumnDetails",cri);
		// A LinkedHashMap keeps columns in the order the rows are returned, keyed by COLUMN_ID.
		HashMap data = new LinkedHashMap();
		com.adventnet.persistence.Row row = null;
		com.adventnet.persistence.Row srow = null;
		com.adventnet.persistence.Row dataType = null;
		Long colId=null;
		TableColumn tc = null;
		DataObject rDataType = this.getReportDataTypes();
		SDResourceBundle bnd = new SDResourceBundle(locale);
		int bytesize = this.getColumnDisplayNameSize();
		while(it.hasNext()){
			row = (com.adventnet.persistence.Row)it.next();
			srow = this.getSubModule(moduleId, (Long)row.get("SUBMODULE_ID"));
			colId = (Long)row.get("COLUMN_ID");
			tc = new TableColumn();
			tc.tableName = (String)srow.get("TABLE_NAME");
			tc.tableAlias = (String)srow.get("TABLE_ALIAS");
			tc.columnName = row.get("COLUMN_NAME").toString();
			tc.displayName = row.get("DISPLAY_NAME").toString();
			tc.apiDisplayName = (row.get("APIDISPLAY_NAME") == null ) ? null : row.get("APIDISPLAY_NAME").toString();
			if(row.get("COLUMN_ALIAS") != null){
				tc.columnAlias = row.get("COLUMN_ALIAS").toString();
			}
			else
				tc.columnAlias = tc.columnName;
			// The stored display name is first tried as a resource key. If the lookup throws, the
			// raw name is used with quotes and '$' removed.
			try{
				tc.displayName = bnd.getString(tc.displayName);
			}catch(Exception e){
				tc.displayName = tc.displayName.replaceAll("\"","");
				tc.displayName = tc.displayName.replaceAll("\\$","");
			}
			// The length check counts bytes in the platform charset, not characters. With bytesize
			// 20, a 25-byte name keeps its first 17 bytes plus "...", which is 20 in all.
			if(tc.displayName.getBytes().length > bytesize){
				tc.displayName = new String(tc.displayName.getBytes(),0,bytesize-3);
				tc.displayName = tc.displayName.concat(ellipsis);
			}
			// Every column's DATA_TYPE must have an RDTDefinition row, or get() on the null row
			// throws.
			dataType = rDataType.getRow("RDTDefinition",new Criteria(Column.getColumn("RDTDefinition","TYPE_ID"),(Long)row.get("DATA_TYPE"),QueryConstants.EQUAL));
			tc.dataType = dataType.get("TYPE_NAME").toString();
			data.put(colId,tc);
		}
		return data;
	}

	public HashMap getSubReportMappingDetails(Long subreportIds) throws Exception {
		HashMap hash = new LinkedHashMap(2);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubReportMapping"));
		sql.addSelectColumn(Column.getColumn("SubReportMapping","*"));
		Column column1=Column.getColumn("SubReportMapping", "SUBREPORT_ID");
		Criteria cri=new Criteria(column1,subreportIds,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		
		  // Only the first matching row is used. If nothing matches, the map is empty.
		  // REPORT_TITLE, ICON_FILE and MAP2 must all be non-null, or toString() throws.
		  if(dObject.containsTable("SubReportMapping")) {
			  Iterator it = dObject.getRows("SubReportMapping");
			  if(it.hasNext()){
			  	Row userRow = (Row)it.next();
				  
				  hash.put("REPORT_TITLE",userRow.get("REPORT_TITLE").toString());
				  hash.put("ICON_FILE",userRow.get("ICON_FILE").toString());
				  hash.put("MAP2",userRow.get("MAP2").toString());
			  }
		  }
		return hash;
    }

	public ArrayList getSubReportColumnIds(Long subreportIds) throws Exception {
		return getSubReportColumnIds(new Long[]{subreportIds});
	}

	/**
	 * Returns null for an empty vector. Blank entries leave null slots, so the array length always
	 * equals the input size.
	 */
	public Long[] toLongArray(Vector v){
		Long[] tmp = null;
		int len = v.size();
		if(len > 0){
			tmp = new Long[len];
			String tmp_str = null;
			for(int i = 0; i < len; i++){
				 tmp_str = v.get(i).toString();
				 if(!"".equals(tmp_str.trim()))
					 tmp[i] = new Long(v.get(i).toString());
			}
		}
		return tmp;
	}

	/**
	 * Same rule as the Vector overload: null when empty, and null slots for blank entries.
	 */
	public Long[] toLongArray(ArrayList v){
		Long[] tmp = null;
		int len = v.size();
		if(len > 0){
			tmp = new Long[len];
			String tmp_str = null;
			for(int i = 0; i < len; i++){
				 tmp_str = v.get(i).toString();
				 if(!"".equals(tmp_str.trim()))
					 tmp[i] = new Long(v.get(i).toString());
			}
		}
		return tmp;
	}

	public HashMap getColumnTableDetails(Long moduleId,ArrayList colIds,Locale locale) throws Exception{
		return getColumnTableDetails(moduleId,colIds.toArray(), locale);
	}

	public ArrayList<Long> getHrefColumnIDs(ArrayList scolids,Long moduleId) throws Exception {
		ArrayList<Long> colids=new ArrayList<Long>();
		try {
			// Columns of the "request.metrics.report" module never get hyperlink columns.
			if(moduleId != null && moduleId.equals(getModuleIdByName("request.metrics.report"))){
				return colids;
			}
			DataObject dObject = this.getAllReportColumnDetails(moduleId);
			Column column = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
			Criteria cri = null;
			for(Object tid : scolids){
				if(cri != null) cri = cri.or(column, (Long) tid, QueryConstants.EQUAL);
				else cri = new Criteria(column, (Long) tid, QueryConstants.EQUAL);
			}

			// An empty scolids leaves cri null, so the and() call throws. The catch below then
			// returns an empty list.
			column = Column.getColumn("ReportColumnDetails", "HREFID");
			// not equal to null, i.e. columns that have a hyperlink
			cri = cri.and(new Criteria(column, null, QueryConstants.NOT_EQUAL));
			Iterator<Row> it = dObject.getRows("ReportColumnDetails", cri);
			Vector hrefids = new Vector();
			while(it.hasNext()) {
			  	Row userRow = it.next();
			  	hrefids.add(userRow.get("HREFID"));
			}

			String url = null;
			if(hrefids.size()>0) {
				dObject = this.getHyperLinkConfiguration();
				if(dObject.containsTable("HyperlinkConfiguration")) {
					Criteria cri1 = null;
					Iterator hrefIds = hrefids.iterator();
					while(hrefIds.hasNext()){
						Object id = hrefIds.next();
						if(cri1 != null) {
							cri1 = cri1.or(Column.getColumn("HyperlinkConfiguration", "HREFID"), id ,QueryConstants.EQUAL);
						} else {
							cri1 = new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"), id,QueryConstants.EQUAL);
						}
					}
					
					it = dObject.getRows("HyperlinkConfiguration",cri1);
					while(it.hasNext()) {
					  	Row userRow = it.next();
					  	url = (String)userRow.get("URL");
					  	this.addColumn(url, colids);
				    }
				}
			}
		}
		catch (Exception e) {
			// Any failure is only printed, and the ids collected so far are returned.
			e.printStackTrace();
		}
		return colids;
	}

	public String getLinkURL(Long hrefId)throws Exception {
		DataObject dObject = this.getHyperLinkConfiguration();
		com.adventnet.persistence.Row row = dObject.getRow("HyperlinkConfiguration",new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"),hrefId,QueryConstants.EQUAL));
		String url = null;
		// Returns null when no link is configured for hrefId.
		if(row!=null) url = (String)row.get("URL");
		return url;
	}

	private DataObject getHyperLinkConfiguration() throws Exception {
		// The cached DataObject is shared by every caller. Its rows hold rewritten URLs, not the
		// stored ones.
		DataObject dObj = (DataObject) (CacheManager.getCacheRepository().getFromCache("REPORT_LINK_CONFIG", new ArrayList(), true));
		if(dObj==null) {
			dObj = DataAccessUtil.getInstance().get("HyperlinkConfiguration", (Criteria)null);
			logger.log(Level.FINE, "dObj---->"+dObj);
			Criteria c = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), Integer.valueOf(100000000), QueryConstants.LESS_THAN);
			c = c.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), "ReportColumnDetails:column_id:*", QueryConstants.LIKE));
			DataObject dobj1 = DataAccessUtil.getInstance().get("UVHValues", c);
			Iterator itr = dObj.getRows("HyperlinkConfiguration");
			while(itr.hasNext()) {
				com.adventnet.persistence.Row row = (com.adventnet.persistence.Row)itr.next();
				String url = (String)row.get("URL");
				String newURL = "", colId = "";
				int indexs = url.indexOf("$F{"), indexe = -1;
				// replace pattern references inside $F{...} with their generated column ids
				while(indexs>=0) {
					newURL+=url.substring(0,indexs+3);
					url = url.substring(indexs+3);
					indexe = url.indexOf("}");
					colId = url.substring(0,indexe);
					logger.log(Level.INFO, "colId-111--->"+colId);
					// Only tokens with this prefix are rewritten, and only when UVHValues has a
					// row for the exact pattern. Any other token is kept as written.
					if(colId.startsWith("ReportColumnDetails:column_id:")) {
						Row genValue = dobj1.getRow("UVHValues", new Criteria(Column.getColumn("UVHValues", "PATTERN"), colId, QueryConstants.EQUAL));
						if(genValue!=null) colId = String.valueOf(genValue.get("GENVALUES"));
					}
					newURL+=colId;
					url = url.substring(indexe);
					indexs = url.indexOf("$F{");
				}
				newURL+=url;
				row.set("URL", newURL);
				dObj.updateRow(row);
			}
			logger.log(Level.FINE, "dObj-111--->"+dObj);
			// The rewritten URLs are cached, so the token rewrite runs only on a cache miss. Later
			// callers, including getLinkURL and getHrefColumnIDs, see the already substituted
			// URLs.
			CacheManager.getCacheRepository().addToCache("REPORT_LINK_CONFIG", dObj, new ArrayList());
		}
		return dObj;
	}

	/**
	 * Collects the ids found between "$F{" and "}" in order of first appearance, skipping ids
	 * already in colids. Each token must parse as a Long, or a NumberFormatException reaches the
	 * caller.
	 */
	private void addColumn(String url,ArrayList colids) throws Exception{
		int indexs = url.indexOf("$F{");
		int indexe;
		String colId;
		while(indexs>=0) {
			indexe = url.indexOf("}",indexs);
			colId = url.substring(indexs+3,indexe);
			if(!colids.contains(new Long(colId.trim())))
				colids.add(new Long(colId));
			indexs = url.indexOf("$F{",indexe);
		}
	}

	public String parseReportQuery(String query){
		return query;
	}

	public HashMap getColumnTableDetails(Long moduleId,Object[] colIds,Locale locale) throws Exception{
		DataObject dObj = this.getAllReportColumnDetails(moduleId);
		Criteria cri = null;
		for(Object id : colIds){
			if(cri != null) {
				cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),id,QueryConstants.EQUAL);
			} else {
				cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),id,QueryConstants.EQUAL);
			}
		}
		Iterator it = dObj.getRows("ReportColumnDetails",cri);
		HashMap data = new LinkedHashMap();
		com.adventnet.persistence.Row row = null;
		com.adventnet.persistence.Row srow = null;
		com.adventnet.persistence.Row dataType = null;
		Long colId=null;
		TableColumn tc = null;
		DataObject rDataType = this.getReportDataTypes();
		SDResourceBundle bnd = new SDResourceBundle(locale);
		int bytesize = this.getColumnDisplayNameSize();
		while(it.hasNext()){
			row = (com.adventnet.persistence.Row)it.next();
			srow = this.getSubModule(moduleId, (Long)row.get("SUBMODULE_ID"));
			colId = (Long)row.get("COLUMN_ID");
			tc = new TableColumn();
			tc.tableName = (String)srow.get("TABLE_NAME");
			tc.tableAlias = (String)srow.get("TABLE_ALIAS");
			tc.columnName = row.get("COLUMN_NAME").toString();
			tc.displayName = row.get("DISPLAY_NAME").toString();
			tc.apiDisplayName = (row.get("APIDISPLAY_NAME") == null ) ? null : row.get("APIDISPLAY_NAME").toString();
			if(row.get("COLUMN_ALIAS") != null){
				tc.columnAlias = row.get("COLUMN_ALIAS").toString();
			}
			else
				tc.columnAlias = tc.columnName;
			try{
				tc.displayName = bnd.getString(tc.displayName);
			}catch(Exception e){
				// Unlike the summary variant, the fallback name passes through
				// modifyAdditionalField before quotes and '$' are stripped.
				tc.displayName = this.modifyAdditionalField(tc.displayName);
				tc.displayName = tc.displayName.replaceAll("\"","");
				tc.displayName = tc.displayName.replaceAll("\\$","");
			}
			if(tc.displayName.getBytes().length > bytesize){
				tc.displayName = new String(tc.displayName.getBytes(),0,bytesize-3);
				tc.displayName = tc.displayName.concat(ellipsis);
			}
			dataType = rDataType.getRow("RDTDefinition",new Criteria(Column.getColumn("RDTDefinition","TYPE_ID"),(Long)row.get("DATA_TYPE"),QueryConstants.EQUAL));
			tc.dataType = dataType.get("TYPE_NAME").toString();
			data.put(colId,tc);
		}
		return data;
	}

	public ArrayList getCriteriaFrom(Long ownerId,Long reportId,Locale loc) throws Exception{
		ArrayList v = new ArrayList();
		SelectQueryImpl sql = this.getBaseTableAsJoininSQ("CustomReportFilterColumns","REPORTID");
		String[] bs2 = {"COLUMN_ID"};
		String[] rf2 = {"COLUMN_ID"};
		Join join2 = new Join("CustomReportFilterColumns","ReportColumnDetails",bs2,rf2,Join.INNER_JOIN);
		sql.addJoin(join2);
		String[] bs3 = {"CRITERIA_ID"};
		String[] rf3 = {"CRITERIA_ID"};
		Join join3 = new Join("CustomReportFilterColumns","ReportCriteria",bs3,rf3,Join.INNER_JOIN);
		sql.addJoin(join3);
		Column column1=Column.getColumn("CustomReportFilterColumns", "REPORTID");
		Criteria cri=new Criteria(column1,reportId,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","FILTERID"));
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","REPORTID"));
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","MATCH_TYPE"));
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","VALUE"));
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","CRITERIA_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails","COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails","DATA_TYPE"));
		sql.addSelectColumn(Column.getColumn("ReportCriteria","CRITERIA_ID"));
		sql.addSelectColumn(Column.getColumn("ReportCriteria","CRITERIA_NAME"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("CustomReportFilterColumns")){
			SDResourceBundle bnd = new SDResourceBundle(loc);
			Iterator it = dObject.getRows("CustomReportFilterColumns");
			CriteriaDetails cd = null;
			Long colId = null;
			Long criId = null;
			Column col = null;
			Criteria c = null;
			String columnName = null;
			while(it.hasNext()){
				Row userRow = (Row)it.next();
				cd = new CriteriaDetails();
				colId = (Long)userRow.get("COLUMN_ID");
				criId = (Long)userRow.get("CRITERIA_ID");
				cd.matchType = userRow.get("MATCH_TYPE").toString();
				// criteria 20 to 25 hold dates stored as milliseconds
				if(criId >= 20L && criId <= 25L){
					cd.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(userRow.get("VALUE").toString()).longValue()));
				}
				else{
					cd.value = userRow.get("VALUE").toString();
					col = new Column("ReportColumnDetails","COLUMN_ID");
					c = new Criteria(col,colId,QueryConstants.EQUAL);
					Iterator it1 = dObject.getRows("ReportColumnDetails",c);
					if(it1.hasNext()){
						Row userRow1 = (Row)it1.next();
						Long dataType = (Long)userRow1.get("DATA_TYPE");
						if(dataType.longValue() == 7L){
							cd.value = this.convertToTimeFormat(cd.value);
						}
						else if(dataType.longValue() == 9L){
							cd.value = this.convertBytesToMB(cd.value);
						}
					}
				}
				cd.columnID = (Long)userRow.get("COLUMN_ID");
				cd.criteriaID = userRow.get("CRITERIA_ID").toString();
				col = Column.getColumn("ReportColumnDetails","COLUMN_ID");
				c = new Criteria(col,colId,QueryConstants.EQUAL);
				Iterator it1 = dObject.getRows("ReportColumnDetails",c);
				if(it1.hasNext()){
					Row userRow1 = (Row)it1.next();
					columnName = userRow1.get("DISPLAY_NAME").toString();
					try{
						// If the display name has no resource entry, it is shown as stored.
						cd.columnName = bnd.getString(columnName);
					}catch(Exception e){
						cd.columnName = columnName;
					}
				}
				col = Column.getColumn("ReportCriteria","CRITERIA_ID");
				c = new Criteria(col,criId,QueryConstants.EQUAL);
				Iterator it2 = dObject.getRows("ReportCriteria",c);
				if(it2.hasNext()){
					Row userRow1 = (Row)it2.next();
					cd.criteriaName = userRow1.get("CRITERIA_NAME").toString();
					try{
						// A "sdp.criteria.<id>" resource entry, when present, replaces the stored
						// criteria name. Otherwise the stored name stays.
						cd.criteriaName = bnd.getString("sdp.criteria." + userRow1.get("CRITERIA_ID"));
					}catch(Exception e){
						logger.log(Level.FINE, "Ignore Error---->"+e.getMessage());
					}
				}
				v.add(cd);
			}
		}
		return v;
	}
	
	/**
	 * Sizes use 1024-based steps with integer division below a GB, so 1536 gives "1 KB" and
	 * 3145728 gives "3 MB". Zero and negative input give "0 b". From 1 GB up, the value is
	 * formatted with the configured decimal places.
	 */
	public static String convert(long data) throws Exception {
		String cdata = "0 b";

		// The threshold 1024*1024*1024 is 1073741824, which still fits in an int.
		if (data > 0) {
			if (data < 1024) {
				cdata = data + " b";
			} else if (data >= 1024 && data < (1024 * 1024)) {
				cdata = (data / 1024) + " KB";
			} else if (data >= (1024 * 1024) && data < (1024 * 1024 * 1024)) {
				cdata = (data / (1024 * 1024)) + " MB";
			} else {
				cdata = DoubleFormat.format(new Double(data
						/ (1024d * 1024d * 1024d)), ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed(),DefaultReportCustomizer.getMinPrecision())
						+ " GB";
			}
		}
		return cdata;
	}

	public DataObject getSettingsColumnSize() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
		sql.addSelectColumn(Column.getColumn("CustomReportSettings","*"));
		return DataAccessUtil.getInstance().get(sql);
	}

	public static void addSuccessMessage(HttpServletRequest request,String message){
		try{
			// If the bundle lookup fails, the message is stored without the success prefix.
			message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + message;	
		}catch(Exception e){
			e.printStackTrace();
		}
		request.setAttribute("operation_success",message);
	}
	
	public boolean clearReportCache(File dir) {
		try {
			String logStr="Going to clear report cache directory.  Directory to be deleted : "+dir.toString();
			logger.log(Level.INFO, logStr);
			// The clear request is written to the system log before the directory is cleared.
			ServiceDeskUtil.getInstance().populateSystemLog("Reports","",
					logStr,"",
					2,2
				);
			return ServiceDeskUtil.getInstance().clearReportCache(dir);
		} catch (Exception e) {
			// Any exception is logged, and the method reports false instead of throwing.
			logger.log(Level.SEVERE, "Exception while clearing report cache directory : ", e);
		}
		return false;
	}

	public CVTableModel getTableModel(SelectQuery sqImpl) throws Exception{
		CVTableModel model = null;
		CustomViewManager cvMgr=ResourcesUtil.getInstance().getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
		model = (CVTableModel)viewData.getModel();
		return model;
	}

    /**
     * Builds the query listing custom reports with their folder and owner.
     * @param reportType - report type id
     * @param folderID - folder to restrict to, -1 or null for all folders
     * @param userId - owner whose reports, public reports and shared reports are listed
     */
    public SelectQueryImpl getReportItemsQuery(String reportType, Long folderID, Long userId) throws Exception {

        SelectQueryImpl sqi = null;
        try {
            Table tbl = new Table("CustomReport_Details");
            sqi = new SelectQueryImpl(tbl);

            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTID", "Report ID"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTTYPE_ID", "ReportType ID"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_NAME", "Name"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_DESC", "Description"));
            sqi.addSelectColumn(new Column("CustomReport_Folder", "FOLDER_NAME", "Folder"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "IS_PUBLIC", "Public report"));
            sqi.addSelectColumn(new Column("SDUser", "USERID", "OwnerID"));
            sqi.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "Owner"));

            SortColumn sc = null;
            sc = new SortColumn(new Column("CustomReport_Folder", "FOLDER_ID"), false);
            sqi.addSortColumn(sc);
            sc = new SortColumn(new Column("CustomReport_Details", "REPORTID", "Report ID"), true);
            sqi.addSortColumn(sc);

            String baseTblCol1[] = {"FOLDER_ID"};
            String refTblCol1[] = {"FOLDER_ID"};
            Join join1 = new Join("CustomReport_Details", "CustomReport_Folder", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            sqi.addJoin(join1);

            String baseTblCol4[] = {"OWNERID"};
            String refTblCol4[] = {"USERID"};
            Join join4 = new Join("CustomReport_Details", "SDUser", baseTblCol4, refTblCol4, Join.LEFT_JOIN);
            sqi.addJoin(join4);

            String baseTblCol5[] = {"USERID"};
            String refTblCol5[] = {"USER_ID"};
            Join join5 = new Join("SDUser", "AaaUser", baseTblCol5, refTblCol5, Join.LEFT_JOIN);
            sqi.addJoin(join5);

            Criteria criteria1 = null;
            if (folderID != null && !(new Long(-1).equals(folderID))) {
                Column col2 = Column.getColumn("CustomReport_Details", "FOLDER_ID");
                criteria1 = new Criteria(col2, folderID, QueryConstants.EQUAL);
            }
            if (userId != null) {
                Column col3 = new Column("CustomReport_Details", "OWNERID");
                Criteria criteria3 = new Criteria(col3, userId, QueryConstants.EQUAL);

                Column col4 = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
                Criteria criteria4 = new Criteria(col4, Boolean.TRUE, QueryConstants.EQUAL);
                Column col5 = new Column("CustomReport_Details", "OWNERID");
                Criteria criteria5 = new Criteria(col5, "-1", QueryConstants.EQUAL);

                if (criteria1 != null) {
                    criteria3 = criteria3.or(criteria4);
                    criteria3 = criteria3.or(criteria5);
                    criteria1 = criteria1.and(criteria3);
                } else {
                    criteria3 = criteria3.or(criteria5);
                    criteria1 = criteria3.or(criteria4);
                }
            }
            if (reportType != null) {
                Column col6 = new Column("CustomReport_Details", "REPORTTYPE_ID");
                Criteria criteria6 = new Criteria(col6, reportType, QueryConstants.EQUAL);
                criteria1 = (criteria1 == null) ? criteria6 : criteria1.and(criteria6);
            }
            logger.log(Level.FINE, "Criteria to be excluded for modules : {0}", criteria1);
            sqi.setCriteria(criteria1);

            MDHSettings.getInstance().updateHelpdeskCriteria(sqi);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return sqi;
    }

    /**
     * Builds the query listing report schedules; non-admin users see only their own.
     * @param ownerId - owner of the schedules
     */
    public SelectQueryImpl getScheduleSelectQuery(Long ownerId) throws Exception {
        Table tbl = Table.getTable("ReportScheduleTask");
        SelectQueryImpl sqi = new SelectQueryImpl(tbl);
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ownerId, QueryConstants.EQUAL);
            sqi.setCriteria(cri);
        }
        Range range = new Range(1, -1);
        sqi.setRange(range);

        String baseTblCol1[] = {"REPORTID"};
        String refTblCol1[] = {"REPORTID"};
        Join join1 = new Join("ReportScheduleTask", "CustomReport_Details", baseTblCol1, refTblCol1, Join.LEFT_JOIN);

        String baseTblCol2[] = {"OWNERID"};
        String refTblCol2[] = {"USERID"};
        Join join2 = new Join("ReportScheduleTask", "SDUser", baseTblCol2, refTblCol2, Join.LEFT_JOIN);

        String baseTblCol3[] = {"USERID"};
        String refTblCol3[] = {"USER_ID"};
        Join join3 = new Join("SDUser", "AaaUser", baseTblCol3, refTblCol3, Join.LEFT_JOIN);

        String tblCol4[] = {"INSTANCE_ID"};
        Join join4 = new Join("ReportScheduleTask", "Task_Input", tblCol4, tblCol4, Join.LEFT_JOIN);

        sqi.addJoin(join1);
        sqi.addJoin(join2);
        sqi.addJoin(join3);
        sqi.addJoin(join4);
        //*********************** used for display in schedules list **************************************
        sqi.addSelectColumn(new Column("ReportScheduleTask", "SCHEDULENAME", "Name"));
        sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_NAME", "Report Name"));
        sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTTYPE_ID", "Report Type ID"));
        sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTID"));
        sqi.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "Owner"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "REPORT_TYPE", "Report Type"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "REPORTID"));
        sqi.addSelectColumn(new Column("Task_Input", "INSTANCE_ID", "Ins ID"));
        sqi.addSelectColumn(new Column("Task_Input", "SCHEDULE_TIME", "Start Time"));
        sqi.addSelectColumn(new Column("Task_Input", "EXECUTION_FINISH_TIME", "End Time"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "MAILID", "Send To"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "INSTANCE_ID", ReportUtil.ID));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "INSTANCE_ID", "Instance ID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "TASKID", "Task ID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "OWNERID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "SUBJECT"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "MESSAGE"));

        return sqi;
    }

    /**
     * This method will parse all the date criteria columns used in the WHERE condition into long date values.
     * @param sqlQuery
     * @param dbVendor
     * @return sqlQuery
     * @throws java.lang.Exception - syntax error : function datetolong not closed properly
     * @throws java.lang.Exception - Not supported Date format.
     */
    public static String parseDateCriteriaColumns(String sqlQuery, String dbVendor) throws Exception {
        StringUtil stUtil = StringUtil.getInstance();
        int index = stUtil.getIndex(sqlQuery, "where", "first", "start");
        if (index < 0) {
            return sqlQuery;
        }
        String beforeWhile = sqlQuery.substring(0, index);
        String afterWhile = sqlQuery.substring(index, sqlQuery.length());

        StringBuffer sql = new StringBuffer(afterWhile);

        index = stUtil.getIndex(sql.toString(), "datetolong", "first", "start");
        while (index > 0) {
            int sindex = sql.indexOf("(", index);
            int eindex = sql.indexOf(")", index);
            if (sindex < 0 && eindex < 0) {
                break;
            } else if (sindex <= index || index >= eindex) {
                throw new Exception("Syntax error : function LONGTODATE not closed properly!");
            }
            StringBuffer dateString = new StringBuffer(sql.substring(sindex, eindex + 1));
            String date = null;
            try {
                date = dateString.substring(dateString.indexOf("'") + 1, dateString.lastIndexOf("'")).trim();
            } catch (Exception e) {
                throw new Exception("Syntax error : near " + dateString);
            }
            if (date != null) {
                String[] formats = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH", "yyyy-MM-dd"};
                for (int i = 0; i < 4; i++) {
                    try {
                        SimpleDateFormat dObj = new SimpleDateFormat(formats[i]);
                        long longDate = dObj.parse(date).getTime();
                        if (longDate < 0) {
                            throw new Exception("Invalid Date Format : date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
                        }
                        sql.replace(index, eindex + 1, new Long(longDate).toString());
                        break;
                    } catch (ParseException pe) {
                        if (i == 3) {
                            throw new Exception(pe.getMessage() + " and date criteria format should be \n'yyyy-MM-dd HH:mm:ss'"
                                    + " [OR] \n'yyyy-MM-dd HH:mm'"
                                    + " [OR] \n'yyyy-MM-dd HH'"
                                    + " [OR] \n'yyyy-MM-dd'");
                        }
                    } catch (Exception e) {
                        throw new Exception("Date format error : " + e.getMessage() + " and date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
                    }
                }
            }
            index = stUtil.getIndex(sql.toString(), "datetolong", "first", "start");
        }

        return beforeWhile + sql.toString();
    }

    /**
     * This method is used to merge the date columns that are split wrongly while splitting the string by comma for given query.
     * @param columns
     * @return the merged columns
     */
    private static String[] mergeDateColumns(String[] columns) throws Exception {
        Vector cols = new Vector();
        int size = columns.length;
        for (int i = 0; i < size; i++) {
            if (columns[i].trim().indexOf("LONGTODATE") >= 0) {
                if (columns[i].trim().lastIndexOf(")") == -1) {
                    i++;
                    if (i < size) {
                        cols.add(columns[i - 1] + "," + columns[i]);
                    }
                    continue;
                }
            }
            cols.add(columns[i]);
        }
        size = cols.size();
        String[] tmpCols = new String[size];
        for (int i = 0; i < size; i++) {
            tmpCols[i] = (String) cols.get(i);
        }
        return tmpCols;
    }

    /**
     * This method return the SQL by replacing the date function LONGTODATE. 
     * @param sql
     * @return Properties
     */
    public static Properties parseDateColumns(String sql) throws Exception {
        Vector date_columns = new Vector();
        Hashtable date_formats = null;
        StringUtil stUtil = StringUtil.getInstance();
        if (!(sql.toLowerCase().startsWith("desc") || sql.toLowerCase().startsWith("show"))) {
            String tmp_sql = sql.substring(0, stUtil.getIndex(sql, "[\\n\\s]+from[\\n\\s]+", "first", "start"));
            String dbserver = ConnectionUtil.getActiveDBServer();
            if("mssql".equalsIgnoreCase(dbserver)){
                int beginIndex = stUtil.getIndex(sql, "(?i)(select\\s+(top|distinct\\s+top)+\\s+(.*?)\\s+)", "first", "end");
                if (beginIndex < 0) {
                    beginIndex = stUtil.getIndex(sql, "(?i)select ", "first", "end");
                }
                tmp_sql = sql.substring(beginIndex, tmp_sql.length());
            }
            else{
                tmp_sql = sql.substring(stUtil.getIndex(sql, "select ", "first", "end"), tmp_sql.length());
            }
            String[] columns = mergeDateColumns(tmp_sql.split(",(?![^(\\[]*[])])"));
            if (columns != null) {
                int size = columns.length;
                int date_column_index = -1;
                for (int i = 0; i < size; i++) {
                    date_column_index = stUtil.getIndex(columns[i].trim(), "longtodate", "first", "start");
                    if (date_column_index >= 0) {
                        if (columns[i].indexOf("(", 0) > 0 && columns[i].lastIndexOf(")") > 0) {
                            String columnName = columns[i].substring(columns[i].indexOf("(", 0) + 1, columns[i].lastIndexOf(")"));
                            if (columnName.indexOf(",") > 0) {
                                String pattern = columnName.split(",")[1].trim();
                                String format = null;
                                if (columnName.indexOf("'") > 0) {
                                    if (pattern.startsWith("'") && pattern.endsWith("'")) {
                                        format = pattern.replaceAll("'", "");
                                    } else {
                                        throw new Exception("Syntax error near " + columns[i]);
                                    }
                                } else if (columnName.indexOf("\"") > 0) {
                                    if (pattern.startsWith("\"") && pattern.endsWith("\"")) {
                                        format = pattern.replaceAll("\"", "");
                                    } else {
                                        throw new Exception("Syntax error near " + columns[i]);
                                    }
                                } else {
                                    throw new Exception("Syntax error near " + columns[i]);
                                }

                                if (format != null) {
                                    if (date_formats == null) {
                                        date_formats = new Hashtable();
                                    }
                                    date_formats.put(new Integer(i + 1), format.replaceAll("##", ","));
                                }

                                String rep = columns[i].substring(columns[i].indexOf(columnName), columns[i].indexOf(")"));
                                sql = sql.replaceAll(rep, columnName.split(",")[0]);
                            }
                            String rep = columns[i].trim().substring(date_column_index, 10);
                            date_columns.add(new Integer(i + 1));
                            sql = sql.replaceAll(rep, "");

                        } else {
                            throw new Exception("Syntax error : function LONGTODATE not closed properly!");
                        }
                    }
                }
            }
        }
        Properties prop = new Properties();
        prop.put("SQL", sql);
        prop.put("DATE_FUNCTION_CI", date_columns);
        if (date_formats != null) {
            prop.put("DATE_FORMAT", date_formats);
        }
        return prop;
    }

    /**
     * Get group column from the sql.
     * @param query
     * @param rsm
     * @return ColumnData
     */
    public static ColumnData getGroupColumn(String query, ResultSetMetaData rsm) throws Exception {
        ColumnData cd = null;
        if (query == null) {
            return null;
        }
        try {
            String columnName = query.toLowerCase().split(" order ")[1].trim().split("by")[1].trim().split(",")[0].trim();
            int group_column = -1;
            try {
                group_column = Integer.parseInt(columnName.split(" ")[0].trim());
            } catch (Exception e) {
                if (columnName.startsWith("'")) {
                    columnName = columnName.substring(1, columnName.length() - 1);
                    if (columnName.indexOf("'") > 0) {
                        columnName = getExactColumnName(columnName);
                    }
                }
                int cnt = rsm.getColumnCount();

                String columnNameWithOutKeyWords = columnName.split(" ")[0].trim();
                int columnNameIndex = query.toLowerCase().indexOf(columnNameWithOutKeyWords);
                String columnNames = query.substring(columnNameIndex + columnNameWithOutKeyWords.length());
                columnNames = columnNames.trim().length() > 0 ? columnNames : null;

                String columnToBeCompared = columnNameWithOutKeyWords;
                if (columnNameWithOutKeyWords.contains(".")) {
                    columnToBeCompared = columnNameWithOutKeyWords.substring(columnNameWithOutKeyWords.indexOf(".") + 1);
                }
                if (columnNames != null && (!columnNames.startsWith(" limit ") && (!columnNames.startsWith("\"") || columnNames.startsWith("'")))) {
                    String quote = columnNames.contains("\"") ? "\"" : "'";
                    String aliasName = columnNames;
                    if (columnNames.contains(",")) {
                        aliasName = columnNames.substring(0, columnNames.indexOf(","));
                    }

                    columnToBeCompared = aliasName.substring(aliasName.indexOf(quote) + 1, StringUtil.getInstance().getIndex(aliasName, quote, "last", "start"));
                }
                for (int i = 1; i <= cnt; i++) {
                    if (rsm.getColumnName(i).equals(columnToBeCompared) || rsm.getColumnName(i).toLowerCase().equals(columnToBeCompared)) {
                        group_column = i;
                        break;
                    }
                }
            }
            if (group_column != -1) {
                cd = new ColumnData();
                cd.COLUMN_INDEX = group_column;
                cd.COLUMN_NAME = rsm.getColumnName(group_column);
                cd.DISPLAY_NAME = rsm.getColumnLabel(group_column);
                cd.DATA_TYPE = rsm.getColumnClassName(group_column);
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "NO Group Column Found");
        }

        return cd;
    }

    /**
     * This method will be used to get the SQL Columns except the ignoreColumn ResultSetMetaData and the ColumnData fetched from getGroupColumn method.
     * @param rsm - Object of ResultSetMetaData
     * @param ignoreColumn - Object of ColumnData
     * @return ArrayList
     * @throws java.lang.Exception
     */
    public ArrayList getSQLColumnDetails(ResultSetMetaData rsm, ColumnData ignoreColumn) throws Exception {
        ArrayList cols = null;
        ColumnData cd = null;
        try {
            int cnt = rsm.getColumnCount();
            cols = new ArrayList(cnt);
            for (int i = 1; i <= cnt; i++) {
                if (ignoreColumn.COLUMN_INDEX != i) {
                    cd = new ColumnData();
                    cd.COLUMN_INDEX = i;
                    cd.COLUMN_ID = new Integer(i).toString();
                    cd.COLUMN_NAME = rsm.getColumnName(i);
                    cd.DISPLAY_NAME = rsm.getColumnLabel(i);
                    cd.DATA_TYPE = rsm.getColumnClassName(i);
                    cols.add(cd);
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "NO Group Column Found");
        }
        return cols;
    }

    /**
     * This method will return the column Name.
     * @param columnName
     * @return String
     * @throws java.lang.Exception
     */
    private static String getExactColumnName(String columnName) throws Exception {
        int length = columnName.length();
        for (int i = 0; i < length; i++) {
            if (columnName.charAt(i) == '\'') {
                columnName = columnName.substring(0, i);
                break;
            }
        }
        return columnName;
    }

    /**
     * This method will be used to remove unwanted empty spaces present in the query
     * @param query SQL query
     * @return String after trimming it
     */
    public static String removeUnwantedEmptySpaces(String query) {
        String splitby = " ";
        String[] sqlWords = query.split(splitby);
        StringBuffer trimmedSQLQuery = new StringBuffer();
        int size = sqlWords.length;
        for (int i = 0; i < size; i++) {
            if (!sqlWords[i].trim().equals("")) {
                trimmedSQLQuery.append(splitby + sqlWords[i].trim());
            }
        }
        return trimmedSQLQuery.toString(); //after removing all unwanted empty spaces
    }

    /**
     * This method will be used to get the details about the columns.
     * @param query
     * @return a List of ColumnData
     * @throws java.lang.Exception if any.
     */
    public static ArrayList getSQLColumns(String query) throws Exception {
        return getSQLColumns(query, true, Locale.US);
    }

    public static ArrayList getSQLColumns(String query, boolean parseDateFunction, Locale locale) throws Exception {
        query = removeUnwantedEmptySpaces(query);

        Vector date_columns = null;
        if (parseDateFunction) {
            Properties sprop = parseDateColumns(query);
            query = (String) sprop.get("SQL");
            date_columns = (Vector) sprop.get("DATE_FUNCTION_CI");
        }
        ArrayList sqlCols = null;
        StringUtil strUtil = StringUtil.getInstance();
        int whereLastIndex = strUtil.getIndex(query, "where", "last", "start");
        int groupByIndex = strUtil.getIndex(query, "group by", "last", "start");
        int orderByIndex = strUtil.getIndex(query, "order by", "last", "start");
        // add a false condition so that only the column metadata is fetched
        if (whereLastIndex == -1 && (orderByIndex > 0 || groupByIndex > 0)) {
            orderByIndex = (groupByIndex == -1) ? orderByIndex : groupByIndex;
            StringBuffer buff = new StringBuffer(query);
            buff.insert(orderByIndex, ' ');
            buff.insert(orderByIndex + 1, "where (1=0) ");
            query = buff.toString();
        } else if (whereLastIndex == -1 && query.toLowerCase().indexOf("from") > 0) {
            query = query + " where 1 = 0";
        }
        if (whereLastIndex > 0) {
            StringBuffer buff = new StringBuffer(query);
            buff.insert(whereLastIndex + 6, ' ');
            buff.insert(whereLastIndex + 7, '(');
            orderByIndex = (groupByIndex == -1) ? orderByIndex : groupByIndex;
            if (orderByIndex == -1) {
                buff.append(") and (1 = 0) ");
            } else {
                buff.insert(orderByIndex, ") and (1 = 0) ");
            }
            query = buff.toString();
        }
        Connection conn = null;
        Statement stmt = null;
        ResultSet dst = null;
        try {
            RelationalAPI.getInstance();
            conn = DBUtilities.getInstance().getConnection("Get SQL columns");
            stmt = conn.createStatement();
            String dbserver =ConnectionUtil.getActiveDBServer();
            logger.log(Level.INFO,"DEBUG : debug added {0}",dbserver);
            if("postgres".equalsIgnoreCase(dbserver)){
                query =  query.replaceAll("N'", "'");
            }
            dst = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
            ResultSetMetaData rsm = dst.getMetaData();
            int numberOfColumns = rsm.getColumnCount();
            sqlCols = new ArrayList(numberOfColumns);
            ColumnData cd = null;
            for (int i = 1; i <= numberOfColumns; i++) {
                cd = new ColumnData();
                cd.COLUMN_ID = rsm.getTableName(i) + "." + rsm.getColumnName(i);
                cd.COLUMN_INDEX = i;
                cd.COLUMN_NAME = rsm.getColumnName(i);
                cd.DISPLAY_NAME = rsm.getColumnLabel(i);
                if (date_columns != null && date_columns.contains(new Integer(i))) {
                    cd.DATA_TYPE = "java.util.Date";
                } else {
                    cd.DATA_TYPE = rsm.getColumnClassName(i);
                }
                sqlCols.add(cd);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtilities.closeQuietly(dst);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return sqlCols;
    }
	/**
	 * Chart types are cached as one set under a fixed key. One criteria term is added per id in
	 * removeChartIds, joined with AND; a null or empty array leaves the criteria null.
	 */
	public Iterator getChartTypes(Long[] removeChartIds) throws Exception {
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CHART_TYPES", new ArrayList(), true);
		if (dObj == null) {
			dObj = DataAccessUtil.getInstance().get("ReportChartTypes", (Criteria) null);
			CacheManager.getCacheRepository().addToCache("REPORT_CHART_TYPES", dObj, new ArrayList<Object>());
		}
		Criteria cri = null;
		if (removeChartIds != null) {
			for (Long chartId : removeChartIds) {
				if (cri != null) {
					cri = cri.and(Column.getColumn("ReportChartTypes", "CHART_ID"), chartId, QueryConstants.NOT_EQUAL);
				} else {
					cri = new Criteria(Column.getColumn("ReportChartTypes", "CHART_ID"), chartId, QueryConstants.NOT_EQUAL);
				}
			}
		}
		return dObj.getRows("ReportChartTypes", cri);
	}

	/**
	 * The result is cached per moduleID and tied to ReportColumnDetails and ColumnAliases. On a
	 * miss it collects the module's ancestors, then returns column details of their sub-modules
	 * and the module's own, sorted by ORDERID.
	 */
	public DataObject getAllReportColumnDetails(Long moduleID) throws Exception {
		List tableName = new ArrayList(2);
		tableName.add("ReportColumnDetails");
		tableName.add("ColumnAliases");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("ADV_REPORT_COLUMNS_" + moduleID, tableName, true);
		if (dObj == null) {
			// This runs only on a cache miss, before the column query.
			updateAdditionalFields();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
			sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
			sql.addSortColumn(new SortColumn("ReportColumnDetails", "ORDERID", true));
			DataObject dObject = getModuleNames();
			ArrayList parentIds = new ArrayList();
			if (dObject.containsTable("Report_Modules")) {
				// walk up the module hierarchy collecting every ancestor id
				Long tempModuleId = moduleID;
				Long parentId;
				// The walk stops when a module has no row in the cached module set or its
				// PARENT_ID is null. parentIds lists the nearest ancestor first and never holds
				// moduleID.
				while (tempModuleId != null) {
					Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), tempModuleId, QueryConstants.EQUAL);
					Iterator it = dObject.getRows("Report_Modules", cri);
					parentId = null;
					if (it.hasNext()) {
						Row userRow = (Row) it.next();
						parentId = (Long) userRow.get("PARENT_ID");
						if (parentId != null) {
							parentIds.add(parentId);
						}
					}
					tempModuleId = parentId == null ? null : parentId;
				}
			}
			// This goes through getSubModules' per-module cache, so if that entry was filled
			// without parents, ancestor sub-modules are missing here too.
			DataObject tmpObj = getSubModules(moduleID, parentIds);
			ArrayList subids = new ArrayList(tmpObj.size("ReportSubModules"));
			Iterator it = tmpObj.getRows("ReportSubModules");
			while (it.hasNext()) {
				subids.add(((Row) it.next()).get("SUBMODULE_ID"));
			}
			Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subids.toArray(), QueryConstants.IN);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ADV_REPORT_COLUMNS_" + moduleID, dObj, tableName);
		}
		return dObj;
	}

	public Row getSubModule(Long moduleId, Long subModuleId) throws Exception {
		// No parent ids are passed, so on a cache miss only sub-modules of moduleId itself are
		// loaded, and they are cached under the key getSubModules shares.
		return getSubModules(moduleId, null).getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL));
	}

	public DataObject getSubModules(Long moduleId, ArrayList<Long> parentModuleIds) throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("ReportSubModules");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_SUB_MODULES_" + moduleId, tableName, true);

		// The cache key holds only moduleId, so whichever call fills it first decides the set. A
		// call with null parentModuleIds caches only the module's own sub-modules, and a later
		// call with parents gets that same narrower result until the entry is dropped.
		if (dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
			sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
			sql.addSortColumn(new SortColumn("ReportSubModules", "SUBMODULE_ID", true));
			Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);

			if (parentModuleIds != null && parentModuleIds.size() > 0) {
				Criteria parentCrit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), parentModuleIds.toArray(), QueryConstants.IN);
				// For the request metrics module, sub-modules inherited from parents are limited
				// to the listed table aliases; the module's own sub-modules are never filtered by
				// alias.
				if(moduleId.equals(getInstance().getModuleIdByName("request.metrics.report"))) {
					ArrayList<String> allowedAliases = getAllowedParentAliasesForRequestMetrics();
					parentCrit = parentCrit.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_ALIAS"), allowedAliases.toArray(), QueryConstants.IN));
				}
				cri = cri.or(parentCrit);
			}
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("REPORT_SUB_MODULES_" + moduleId, dObj, tableName);
		}

		return dObj;
	}
	/**
	 * A new list is built on each call. Entries must match ReportSubModules.TABLE_ALIAS values
	 * exactly.
	 */
	private ArrayList<String> getAllowedParentAliasesForRequestMetrics() {
        ArrayList<String> allowedAliases = new ArrayList<String>();
	    allowedAliases.add("wo");
	    allowedAliases.add("wos");
	    allowedAliases.add("cd");
	    allowedAliases.add("scd");
	    allowedAliases.add("std");
	    allowedAliases.add("lvd");
	    allowedAliases.add("sdu");
	    allowedAliases.add("mdd");
	    allowedAliases.add("dpt");
	    allowedAliases.add("td");
	    allowedAliases.add("ti");
	    allowedAliases.add("slad");
	    allowedAliases.add("slade");
	    allowedAliases.add("woq");
	    allowedAliases.add("qd");
	    allowedAliases.add("siteDef");
	    allowedAliases.add("pd");
	    allowedAliases.add("aau");
	    allowedAliases.add("ci");
	    allowedAliases.add("urgdef");
	    allowedAliases.add("impdef");
	    allowedAliases.add("icd");
        return allowedAliases;
    }
	/**
	 * The module set is cached under one fixed key tied to three tables, and each module row is
	 * joined with its ReportSubModule_Mapping rows. getModuleName, getReportModuleIdByName and the
	 * parent walk only see modules that pass the MODULE_NAME filter.
	 */
	public DataObject getModuleNames() throws Exception {
		List tableName = new ArrayList(2);
		tableName.add("Report_Modules");
		tableName.add("CIType");
		tableName.add("ReportSubModule_Mapping");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("ADV_REPORT_MODULES", tableName, true);
		if (dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
			sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
			sql.addSortColumn(new SortColumn("Report_Modules", "MODULE_ID", true));
			sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, Join.LEFT_JOIN));
			// The hidden CI type names are read only on a cache miss, so later changes to them
			// show up only after the entry is dropped.
			List hiddenCITypeNames = getHiddenCITypeNames();
			Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), hiddenCITypeNames.toArray(), QueryConstants.NOT_IN);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ADV_REPORT_MODULES", dObj, tableName);
		}
		return dObj;
	}

	public String getModuleName(Long moduleId) throws Exception {
		DataObject dObj = getModuleNames();
		return (String) dObj.getValue("Report_Modules", "MODULE_NAME", new Criteria(new Column("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
	}
	
	public Long getReportModuleIdByName(String moduleName) throws Exception {
		DataObject dObj = getModuleNames();
		return (Long) dObj.getValue("Report_Modules", "MODULE_ID", new Criteria(new Column("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
	}
	
	/**
	 * Returns [start, end] as epoch milliseconds in the current user's time zone, both inclusive,
	 * with the end at .999. A null period returns null, and an unrecognized period returns [0, 0].
	 * Period strings must match exactly, including "current_quater" and "last_quater".
	 */
	public ArrayList getFromToDate(String period) throws Exception {
		if (period == null) {
			return null;
		}
		ArrayList htab = new ArrayList(2);
		long date1_inLong = 0;
		long date2_inLong = 0;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (period.equals("today")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			// Calendar.set(y, m, d, h, min, s) leaves MILLISECOND unchanged, so it is cleared
			// first; otherwise the start would carry the current time's milliseconds.
			cal1.set(Calendar.MILLISECOND, 0);
			
			cal1.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
			date1_inLong = cal1.getTime().getTime();
			cal1.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),23,59,59);
			cal1.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal1.getTime().getTime();
		}
		else if (period.equals("yesterday")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			// On the 1st this gives day 0. Lenient Calendar normalization turns that into the last
			// day of the previous month, e.g. March 1 gives February 28 or 29.
			int date = cal1.get(Calendar.DATE) - 1;
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal2.get(Calendar.YEAR),cal2.get(Calendar.MONTH),cal2.get(Calendar.DATE),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("this_week")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			// The value is parsed as an int and shifted by one to a Calendar day constant (SUNDAY
			// is 1), so 0 means Sunday. A non-numeric value throws NumberFormatException.
			int x = new Integer(weekStartDay);
			// The first day of the week is set before DAY_OF_WEEK so the start resolves inside the
			// current week as this user counts it. With x = 1 on Wednesday the 10th, start is
			// Monday the 8th 00:00 and end is Sunday the 14th 23:59:59.999.
			cal.setFirstDayOfWeek(x + 1);
			cal.set(Calendar.DAY_OF_WEEK, (x + 1));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			date1_inLong = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_WEEK, 6);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if (period.equals("last_week")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			int x = new Integer(weekStartDay);
			cal.setFirstDayOfWeek(x + 1);
			cal.set(Calendar.DAY_OF_WEEK, (x + 1));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// This moves the computed week start back exactly seven days; the end is then six days
			// after that.
			cal.add(Calendar.WEEK_OF_MONTH, -1);
			date1_inLong = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_WEEK, 6);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if (period.equals("next_week")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			int x = new Integer(weekStartDay);
			cal.setFirstDayOfWeek(x + 1);
			cal.set(Calendar.DAY_OF_WEEK, (x + 1));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Same as last_week, but seven days forward.
			cal.add(Calendar.WEEK_OF_MONTH, 1);
			date1_inLong = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_WEEK, 6);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if ((period.equals("this_month")) || (period.equals("current_month"))) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong = cal_firstDay.getTime().getTime();
			// The month length is read after moving to the month's first day, e.g. 29 for February
			// 2024.
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DATE),23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("last_month")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,month,1,0,0,0);
			// Stepping back from day 1 cannot overflow a shorter month, so the start stays on the
			// 1st.
			cal_firstDay.add(Calendar.MONTH, -1);
			date1_inLong = cal_firstDay.getTime().getTime();
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DATE),23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("next_month")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,month,1,0,0,0);
			cal_firstDay.add(Calendar.MONTH, 1);
			date1_inLong = cal_firstDay.getTime().getTime();
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DATE),23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("current_quater")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			// Zero-based months map to quarters 0..3. Month 7 (August) gives quarter 2, start
			// month 6 (July) and end month 8 (September), ending on the 30th.
			int quater = month / 3;
			int start_month = quater * 3;
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,start_month,1,0,0,0);
			date1_inLong = cal_firstDay.getTime().getTime();
			// Day 1 keeps the month from rolling over before getActualMaximum reads its length.
			cal_firstDay.set(year,(start_month+2),1,0,0,0);
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DATE),23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("last_quater")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			int quater = month / 3;
			// In the first quarter, the previous quarter is October to December of last year:
			// quarter 3, start month 9.
			if (quater == 0) {
				year--;
				quater = 3;
			}
			else {
				quater--;
			}
			int start_month = quater * 3;
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,start_month,1,0,0,0);
			date1_inLong = cal_firstDay.getTime().getTime();
			cal_firstDay.set(year,(start_month+2),1,0,0,0);
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DATE),23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("this_year")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = 0;
			int year = cal.get(Calendar.YEAR);
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong = cal_firstDay.getTime().getTime();
			month = 11;
			cal_firstDay.set(year,month,31,23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("last_year")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = 0;
			int year = cal.get(Calendar.YEAR);
			year--;
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong = cal_firstDay.getTime().getTime();
			month = 11;
			cal_firstDay.set(year,month,31,23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("last_7_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			// This covers seven whole days ending yesterday, with today excluded. On the 10th it
			// runs from the 3rd 00:00 to the 9th 23:59:59.999. Days below 1 roll into the previous
			// month.
			int date = (cal1.get(Calendar.DATE) - 7);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) - 1),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("last_15_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			int date = (cal1.get(Calendar.DATE) - 15);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) - 1),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("last_30_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			int date = (cal1.get(Calendar.DATE) - 30);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) - 1),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("next_7_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			// The range starts tomorrow and spans seven days. On the 10th it runs from the 11th
			// 00:00 to the 17th 23:59:59.999, rolling into the next month past its end.
			int date = (cal1.get(Calendar.DATE) + 1);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) + 7),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("next_15_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			int date = (cal1.get(Calendar.DATE) + 1);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) + 15),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("next_30_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			int date = (cal1.get(Calendar.DATE) + 1);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) + 30),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		// Index 0 holds the start, index 1 the end.
		htab.add(0, new Long(date1_inLong));
		htab.add(1, new Long(date2_inLong));
		return htab;
	}
    
    public DataObject getCriterias(Long moduleId, Long columnId,Locale locale) throws Exception
    {
        String dt = null;
        boolean text = false;
        // A null columnId leaves dt and cri null, so every ReportCriteria row is returned and no
        // ReportCriteriaType row is added.
        if(columnId != null)
        {
            dt = getColumnType(columnId, moduleId,locale);
            if("java.lang.String".equals(dt))
            {
                dt = "String";
            }
            else if("javax.lang.Text".equals(dt))
            {
                dt = "String";
                text = true;
            }
            else if("java.lang.Boolean".equals(dt))
            {
                dt = "Boolean";
            }
            else if("java.util.Date".equals(dt))
            {
                dt = "Date";
            }
            else
            {
                dt = "Number";
            }
        }
        DataObject dObj = getReportCriterias();
        Criteria cri = null;
        DataObject tmpdObj = DataAccessUtil.getInstance().constructDataObject();
        if(dt != null)
        {
            DataObject rct = getReportCriteriaTypes();
            Row row = rct.getRow("ReportCriteriaType", new Criteria(Column.getColumn("ReportCriteriaType","CRITERIA_TYPE"),dt,QueryConstants.EQUAL));
            tmpdObj.addRow(row);
            Column column1 = Column.getColumn("ReportCriteria", "CRITERIA_TYPEID");
            cri = new Criteria(column1,(Long)row.get("CRITERIA_TYPEID"),QueryConstants.EQUAL);
            // The text flag only narrows the String criteria. It never changes the type row that
            // is looked up.
            if(text)
            {
                // text columns leave out the "is" and "is not" criteria
                Column column2 = Column.getColumn("ReportCriteria", "CRITERIA_NAME");
                cri = cri.and(new Criteria(column2,"is",QueryConstants.NOT_EQUAL));
                cri = cri.and(new Criteria(column2,"is not",QueryConstants.NOT_EQUAL));
            }
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);
        Iterator it = dObj.getRows("ReportCriteria", cri);
        Row row = null;
        while(it.hasNext())
        {
            row = (Row)it.next();
            // If the bundle has no entry for the name, the stored name is kept and the row is
            // still added.
            try
            {
                row.set("CRITERIA_NAME",bnd.getString(row.get("CRITERIA_NAME").toString()));
            }
            catch(Exception e)
            {
                logger.log(Level.FINE, "Ignore Error---->"+e.getMessage());
            }
            tmpdObj.addRow(row);
        }
        return tmpdObj;
    }
    public DataObject getReportCriteriaTypes() throws Exception
    {
        // Cache-aside: on a miss the whole ReportCriteriaType table is loaded and stored under
        // this key. Later calls see no table changes until that entry is dropped.
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CRITERIA_TYPES", new ArrayList(), true);
        if (dObj == null)
        {
            dObj = DataAccessUtil.getInstance().get("ReportCriteriaType",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("REPORT_CRITERIA_TYPES", dObj, new ArrayList<String>());
        }
        return dObj;
    }

    public DataObject getReportCriterias() throws Exception
    {
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CRITERIAS", new ArrayList(), true);
        if (dObj == null)
        {
            dObj = DataAccessUtil.getInstance().get("ReportCriteria",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("REPORT_CRITERIAS", dObj, new ArrayList<String>());
        }
        return dObj;
    }

    public DataObject getReportDataTypes() throws Exception
    {
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPES", new ArrayList(), true);
        if (dObj == null)
        {
            dObj = DataAccessUtil.getInstance().get("RDTDefinition",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPES", dObj, new ArrayList<String>());
        }
        return dObj;
    }

    public String getColumnType(Long columnId, Long moduleId,Locale locale) throws Exception
    {
        // The module's display columns are tried first. The table is queried by COLUMN_ID only
        // when the column is not among them.
        DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);
        Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
        Long dataTypeId = null;
        if(row != null)
        {
            dataTypeId = (Long)row.get("DATA_TYPE");
        }
        else
        {
            DataObject tmp = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
            row = tmp.getFirstRow("ReportColumnDetails");
            if(row != null)
            {
                dataTypeId = (Long)row.get("DATA_TYPE");
            }
        }
        dObj = getReportDataTypes();
        row = dObj.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"),dataTypeId,QueryConstants.EQUAL));
        return (String)row.get("TYPE_NAME");
    }

    /**
     * The name is trimmed before storing, and a null description is stored as "". Errors are
     * printed and rethrown to the caller.
     */
    public static String createNewFolder(String folderName, String folderDesc, Long ownerId) throws Exception  {
        if(folderName != null){
            folderName = folderName.trim();
        }
        try {
            folderDesc = (folderDesc == null) ? "" : folderDesc;
            ResourcesUtil pr = ResourcesUtil.getInstance();
            DataObject DO = pr.constructDataObject();
            Row row1 = null;
            row1 = new Row("CustomReport_Folder");
            row1.set("FOLDER_NAME", folderName);
            row1.set("FOLDER_DESC", folderDesc);
            if(ownerId!=null){
            	row1.set("OWNERID", ownerId);
            }
            DO.addRow(row1);
            ResourcesUtil.getInstance().add(DO);
            // FOLDER_ID is read only after add(), the step that fills in the row's key.
            return row1.get("FOLDER_ID").toString();
        }
        catch(Exception e) {e.printStackTrace();throw e;}
    }
    
    public String getPickStatus(Long columnId, Long moduleId,Locale locale) throws Exception
    {
        DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);
        // This is the same two-step lookup as getColumnType: module display columns first, then
        // the table itself.
        Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
        if(row == null)
        {
            DataObject tmp = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
            row = tmp.getFirstRow("ReportColumnDetails");
        }
        return row.get("PICKSTATUS").toString();
    }
    
    /**
     * Returns the distinct, ascending, non-null values of one report column, read straight from
     * its submodule table.
     */
    public ArrayList getColumnData(Long moduleId, Long columnId, Locale locale) throws Exception
    {
        java.util.ArrayList list = new java.util.ArrayList();
        DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);
        Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
        if(row == null)
        {
            row = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL)).getFirstRow("ReportColumnDetails");
        }
        DataObject dObject = getSubModules(moduleId,(ArrayList)null);
        
        String table = dObject.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),row.get("SUBMODULE_ID"),QueryConstants.EQUAL)).get("TABLE_NAME").toString();
        String columnName = row.get("COLUMN_NAME").toString();
      
        if(table!=null && columnName != null)
        {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try
            {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table));
                sql.addSelectColumn(Column.getColumn(table,columnName, columnName).distinct());
                sql.addSortColumn(new SortColumn(table,columnName, true));
                // The helpdesk criteria must be applied before getSelectSQL, because the SQL text
                // is produced from the query as it stands then.
                MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                
        		String query = RelationalAPI.getInstance().getSelectSQL(sql);

                RelationalAPI.getInstance();
				conn = DBUtilities.getInstance().getConnection("Get SQL columns");
                stmt = conn.createStatement();
                rs =  stmt.executeQuery(query);
                String tmp = null;
                while(rs.next())
                {
                    tmp = rs.getString(1);
                    if(tmp != null)
                    {
                        list.add(tmp);
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
            	// The result set, statement and connection are closed in reverse order of opening,
            	// each quietly, so one failure does not block the rest.
            	DBUtilities.closeQuietly(rs);
            	DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
        }
        return list;
    }
    
    public HashMap getColumnDetails(Long moduleId,Locale locale) throws Exception
    {
        // A LinkedHashMap keeps the columns in the order the rows come back. The keys are
        // COLUMN_ID as Long.
        HashMap hash = new LinkedHashMap();
        DataObject dObject = getAllReportColumnDetails(moduleId);
        Iterator it = dObject.getRows("ReportColumnDetails",(Criteria)null);
        ColumnData cd = null;
        Row userRow = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
       
        
        int bytesize = getColumnDisplayNameSize();
       
       
        
        while(it.hasNext())
        {
            userRow = (Row)it.next();
            cd = new ColumnData();
            cd.COLUMN_ID = userRow.get("COLUMN_ID").toString();
            cd.SMID = userRow.get("SUBMODULE_ID").toString();
            cd.COLUMN_NAME = userRow.get("COLUMN_NAME").toString();
            cd.DISPLAY_NAME = userRow.get("DISPLAY_NAME").toString();
            try 
            {
            	
                cd.DISPLAY_NAME = bnd.getString(cd.DISPLAY_NAME);
                
            }
            catch(Exception e) { 
           		cd.DISPLAY_NAME = modifyAdditionalField(cd.DISPLAY_NAME);
           		cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\"","");
	        	cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\\$","");
           }
         
           // The limit is in bytes of the default charset, not characters. With a 20-byte limit, a
           // 25-byte name keeps its first 17 bytes plus "...", which makes 20.
           if(cd.DISPLAY_NAME.getBytes().length > bytesize) 
           {
   	      	cd.DISPLAY_NAME = new String(cd.DISPLAY_NAME.getBytes(),0,bytesize-3);
   	      	cd.DISPLAY_NAME = cd.DISPLAY_NAME.concat(ellipsis);
           }
	       
            cd.DISPLAY_STATUS = userRow.get("DISPLAY_STATUS").toString();
            cd.MAP2SUBMODULE = userRow.get("MAP2SUBMODULE").toString();
            cd.DATA_TYPE = getDataType((Long)userRow.get("DATA_TYPE"));
            cd.URL = getLinkURL((Long)userRow.get("HREFID"));
            hash.put(new Long(cd.COLUMN_ID),cd);
        }
        return hash;
    }
    
    /**
     * Translates DISPLAY_NAME in place on freshly fetched rows, then sorts them ascending by the
     * translated name.
     */
    public DataObject getColumnDetails(Object[] columnIds,Locale locale) throws Exception
    {
        DataObject dObject = DataAccessUtil.getInstance().get("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"),columnIds,QueryConstants.IN));
        Iterator it = dObject.getRows("ReportColumnDetails");
        String colId = null;
        Row userRow = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        while(it.hasNext())
        {
            userRow = (Row)it.next();
            colId = userRow.get("COLUMN_ID").toString();
            
            disp_name = userRow.get("DISPLAY_NAME").toString();
            
            try 
            {
                disp_name = bnd.getString(disp_name);
            }
           catch(Exception e) 
	   	{ 
	   		disp_name = modifyAdditionalField(disp_name);   
	   	}
       	   
            userRow.set("DISPLAY_NAME", disp_name);
            dObject.updateRow(userRow);
        }
        dObject.sortRows("ReportColumnDetails",new SortColumn[]{new SortColumn(new Column("ReportColumnDetails", "DISPLAY_NAME"), true)});
        return dObject;
    }

    public DataObject getColumnDetails(Long mid,String[] filters,Locale locale,String forPage) throws Exception
    {
        DataObject dObject = getAllReportColumnDetails(mid);
        Column column = Column.getColumn("ReportColumnDetails","SUBMODULE_ID");
        
        DataObject dObj = getSubModules(mid, (ArrayList)null);
        Criteria cri = null;
        
        // Only submodules with ONE2MANYRELATION false go into the OR of SUBMODULE_IDs, so columns
        // from one-to-many submodules are left out.
        if(dObj.containsTable("ReportSubModules"))
        {
            ArrayList<Long> list = new ArrayList(dObj.size("ReportSubModules"));
            Criteria submc = new Criteria(Column.getColumn("ReportSubModules", "ONE2MANYRELATION"), Boolean.FALSE, QueryConstants.EQUAL);
            Iterator it = dObj.getRows("ReportSubModules",submc);
            while(it.hasNext())
            {
                list.add((Long)((Row)it.next()).get("SUBMODULE_ID"));
            }
            for(Long tsmid : list)
            {
                if(cri != null)
                {
                    cri = cri.or(column,tsmid,QueryConstants.EQUAL);
                }
                else
                {
                    cri = new Criteria(column,tsmid,QueryConstants.EQUAL);
                }
            }
        }
        // filters holds RDTDefinition TYPE_NAMEs. They become TYPE_IDs here.
        if (filters  !=  null) {
                Column column2 = Column.getColumn("ReportColumnDetails","DATA_TYPE");
                cri = cri.and(column2, getDataTypeIds(filters).toArray(), QueryConstants.IN);	
        }
        // Only displayed columns that are not mapped to another submodule (MAP2SUBMODULE = -1)
        // pass.
        column = Column.getColumn("ReportColumnDetails","DISPLAY_STATUS");
        cri = cri.and(column,Boolean.TRUE,QueryConstants.EQUAL);
        column = Column.getColumn("ReportColumnDetails","MAP2SUBMODULE");
        cri = cri.and(column,new Long(-1),QueryConstants.EQUAL);
        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
        Iterator it = dObject.getRows("ReportColumnDetails",cri);
        String colId = null;
        Row userRow = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        while(it.hasNext())
        {
            // The row is cloned before DISPLAY_NAME is replaced, so the rows in dObject keep their
            // stored names.
            userRow = (Row) ((Row)it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            try 
            {
                disp_name = bnd.getString(disp_name);
            }
           catch(Exception e) 
	   	{       
	   		disp_name = modifyAdditionalField(disp_name);
	   	}
            userRow.set("DISPLAY_NAME", disp_name);
            filteredCols.addRow(userRow);
        }
        return filteredCols;
    }
    
    /**
     * Returns COLUMN_ID as String mapped to the translated name. A plain HashMap keeps no order.
     * The same display and MAP2SUBMODULE rules apply as above.
     */
    public HashMap getColumnDetails(Long moduleId,List columnIds,String[] filters,Locale locale) throws Exception
    {
        DataObject dObject = getAllReportColumnDetails(moduleId);
        
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"),columnIds.toArray(),QueryConstants.IN);
        if(filters != null)
        {
            Column column = Column.getColumn("ReportColumnDetails","DATA_TYPE");
            cri = cri.and(column,getDataTypeIds(filters).toArray(),QueryConstants.IN);
        }
        Column column = Column.getColumn("ReportColumnDetails","DISPLAY_STATUS");
        cri = cri.and(column, Boolean.TRUE, QueryConstants.EQUAL);
        column = Column.getColumn("ReportColumnDetails","MAP2SUBMODULE");
        cri = cri.and(column,new Long(-1),QueryConstants.EQUAL);
        HashMap filteredCols = new HashMap();
        Iterator it = dObject.getRows("ReportColumnDetails",cri);
        String colId = null;
        Row userRow = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        while(it.hasNext())
        {
            userRow = (Row) ((Row)it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            try 
            {
                disp_name = bnd.getString(disp_name);
            }
           catch(Exception e) { 
	   	   disp_name = modifyAdditionalField(disp_name);   
           }
           filteredCols.put(colId,disp_name);
        }
        return filteredCols;
    }

    public DataObject getAllDataTypes() throws Exception
    {
        // This key is separate from REPORT_DATA_TYPES, although both entries load the whole
        // RDTDefinition table.
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPE", new ArrayList(), true);
        if (dObject == null)
        {
            dObject = DataAccessUtil.getInstance().get("RDTDefinition",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPE", dObject, new ArrayList<String>());
        }
        return dObject;
    }
    
    public ArrayList getDataTypeIds(String[] filters) throws Exception
    {
        DataObject dObject = getAllDataTypes();
        Criteria cri = null;
        // Null filters leave cri null, so every TYPE_ID is returned.
        if(filters != null)
        {
            cri = new Criteria(Column.getColumn("RDTDefinition","TYPE_NAME"),filters,QueryConstants.IN);
        }
        Iterator it = dObject.getRows("RDTDefinition",cri);
        ArrayList list = new ArrayList();
        while(it.hasNext())
        {
            list.add((Long)((Row)it.next()).get("TYPE_ID"));
        }
        return list;
    }
    
    public String getDataType(Long dataTypeId) throws Exception
    {
        DataObject dObject = getAllDataTypes();
        Row row = dObject.getRow("RDTDefinition",new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), dataTypeId,QueryConstants.EQUAL));
        return (String)row.get("TYPE_NAME");
    }

    public Integer getCustomSQLColumnWidth(String displayName) throws Exception
    {
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("CUSTOM_SQL_COLUMN_WIDTH", new ArrayList(), true);
        Row row;
        if (dObject == null)
        {
            dObject = DataAccessUtil.getInstance().get("SRColumnSettings",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("CUSTOM_SQL_COLUMN_WIDTH", dObject, new ArrayList<String>());
        }
        // Returns null when no SRColumnSettings row matches the display name.
        row = dObject.getRow("SRColumnSettings",new Criteria(Column.getColumn("SRColumnSettings", "DISPLAY_NAME"), displayName,QueryConstants.EQUAL,false));
        if(row != null)
        {
            return (Integer) row.get("WIDTH");
        }
        return null;
    }
    
    public String getDateFilterTypeName(Long dateFilterTypeID) throws Exception{
    	DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATE_FILTER_TYPE", new ArrayList(), true);
        if (dObject == null)
        {
            dObject = DataAccessUtil.getInstance().get("CustomReportTimeChoice",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATE_FILTER_TYPE", dObject, new ArrayList<String>());
        }
        Row row = dObject.getRow("CustomReportTimeChoice",new Criteria(Column.getColumn("CustomReportTimeChoice", "TIME_CHOICEID"), dateFilterTypeID ,QueryConstants.EQUAL));
        return (String) row.get("TIME_CHOICE");
    }
    
    
    /**
     * date is "year-month-day" with a 1-based month. With convertToServerTimeZone the time is read
     * as the user's zone and returned in the JVM default zone; otherwise the reverse. Example:
     * 10:00 in a UTC+05:30 user zone becomes 04:30 on a UTC server, and times before 05:30 move to
     * the previous day, which "modifieddate" reflects.
     */
    public HashMap convertTimeForZone(String date, int hourOfDay, int minute,Long userId, boolean convertToServerTimeZone){
    	HashMap modifiedDate = new HashMap();
    	
    	try
    	{
    		String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
      
        	TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
        	GregorianCalendar gC1 = null;
        	GregorianCalendar gC2 = null;
        	
        	if(convertToServerTimeZone) {
         		gC1 = new GregorianCalendar(stm);
         		gC2 = new GregorianCalendar();
         	}else {
         		gC1 = new GregorianCalendar();
             	gC2 = new GregorianCalendar(stm);
         	}
        	
        	String[] temp = date.split("-");
        	
        	int year = Integer.parseInt(temp[0]);
        	// Calendar months are 0-based.
        	int month = Integer.parseInt(temp[1])-1;
        	int day = Integer.parseInt(temp[2]);
        	
        	// Seconds and milliseconds are not set here, so they keep the current time's values.
        	gC1.set(year, month, day, hourOfDay, minute);
        	gC2.setTimeInMillis(gC1.getTimeInMillis());
        	
        	
        	modifiedDate.put("modifiedtime", gC2);
        	
        	date = gC2.get(Calendar.YEAR)+"-"+(gC2.get(Calendar.MONTH)+1)+"-"+gC2.get(Calendar.DAY_OF_MONTH);
        	modifiedDate.put("modifieddate",date );
        }catch (Exception e) {
        	logger.log(Level.INFO, "Exception while converting time for weekly schedule");
        	e.printStackTrace();
        }
		return modifiedDate;
        	
    }
    
    /**
     * The calendars are swapped relative to convertTimeForZone. gC2 holds the given time, so with
     * convertToServerTimeZone the hours and minutes are in the user's zone and are read back in
     * the JVM default zone. Both calendars start from the current instant.
     */
    public HashMap convertTimeForWeeklySchedule(int weeklyHours, int weeklyMinutes, String[] daysOfWeek,Long userId, boolean convertToServerTimeZone) throws Exception{
    	HashMap convertedWeeklyTime = new HashMap();
    	try {
    		String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
    		
    		TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
    		
        	GregorianCalendar gC1 = null;
        	GregorianCalendar gC2 = null;
        	
        	if(convertToServerTimeZone) {
        		gC1 = new GregorianCalendar();
        		gC2 = new GregorianCalendar(stm);
        	}else {
        		gC1 = new GregorianCalendar(stm);
            	gC2 = new GregorianCalendar();
        	}
        	
        	gC2.set(Calendar.HOUR_OF_DAY, weeklyHours);
        	gC2.set(Calendar.MINUTE, weeklyMinutes);
        	gC1.setTimeInMillis(gC2.getTimeInMillis());
            // The stored value is gC1 itself, and the day loop below keeps moving it. After the
            // loop it reflects the last converted day.
            convertedWeeklyTime.put("modifiedtime", gC1);
           
            // daysOfWeek is rewritten in place and also returned. Entries are Calendar.DAY_OF_WEEK
            // numbers (1 = Sunday to 7 = Saturday). Null entries are skipped, and a day shifts by
            // one when the zone offset crosses midnight.
            for(int i=0;i<daysOfWeek.length;i++) {
            	if(daysOfWeek[i]!=null) {
            		gC2.set(Calendar.DAY_OF_WEEK, Integer.parseInt(daysOfWeek[i]));
                	gC1.setTimeInMillis(gC2.getTimeInMillis());
                	daysOfWeek[i] = String.valueOf(gC1.get(Calendar.DAY_OF_WEEK));
            	}
            	
            }
            convertedWeeklyTime.put("modifieddays", daysOfWeek);
        }catch (Exception e) {
        	logger.log(Level.INFO, "Exception while converting time for weekly schedule");
        	e.printStackTrace();
        }
        return convertedWeeklyTime;
    }
	
	/**
	 * Returns COLUMN_ID to display label for filterable columns, ordered by the translated label.
	 * filterDateColumn keeps only Date-typed columns. Null colids means no restriction by column
	 * id.
	 */
	public HashMap getFilterColumns(boolean filterDateColumn, String[] colids,Locale locale) throws Exception{
		HashMap hash= new LinkedHashMap();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("QueryFilterColumn"));
		String [] joinColumns = {"TYPE_ID"};
		Join join = new Join("QueryFilterColumn","RDTDefinition",joinColumns,joinColumns,Join.LEFT_JOIN);
		sql.addJoin(join);
		Criteria cri =null;
		if(filterDateColumn){
			Column column = Column.getColumn("RDTDefinition", "TYPE_NAME");
		 	cri = new Criteria(column,"java.util.Date",QueryConstants.EQUAL);
		}
		if(colids !=null){
			Column column = Column.getColumn("QueryFilterColumn", "COLUMN_ID");
			if(cri ==null){
				cri = new Criteria(column,colids,QueryConstants.IN);
			}else{
				cri = cri.and(column, colids, QueryConstants.IN);
			}
		}
		if(cri !=null){
			sql.setCriteria(cri);
		}
		sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "ALIAS"));
		RelationalAPI.getInstance().getSelectSQL(sql);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		
		String displayColumn=null;
		DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("QueryFilterColumn")){
			Iterator it = dObject.getRows("QueryFilterColumn");
			while(it.hasNext()) {
				Row userRow = (Row)it.next();	
				// ALIAS must be non-null. It is used as a resource key, and a missing key keeps
				// the raw alias.
				displayColumn =userRow.get("ALIAS").toString();
				try{
					displayColumn=bnd.getString(displayColumn);
				}
				catch(Exception ex){
					logger.log(Level.FINE, "Ignore Error---->"+ex.getMessage());
				}
				userRow.set("ALIAS",displayColumn);				
				filteredCols.addRow(userRow);			 	       
			} 
		}	
		
		// The sort runs after translation, so order follows the text shown in the user's locale.
		// The LinkedHashMap keeps that order.
		filteredCols.sortRows("QueryFilterColumn", new SortColumn[] {new SortColumn(new Column("QueryFilterColumn","ALIAS"),Boolean.TRUE)});
		
		Iterator it = filteredCols.getRows("QueryFilterColumn");
		while(it.hasNext()) {
			Row userRow = (Row)it.next();
			hash.put(userRow.get("COLUMN_ID"),userRow.get("ALIAS"));			 	       
		} 
		return hash;
	}
	
	/**
	 * Same as getFilterColumns, but reads the CI filter column table.
	 */
	public HashMap getCIHistoryFilterColumns(boolean filterDateColumn, String[] colids,Locale locale) throws Exception{
		HashMap hash= new LinkedHashMap();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CIQueryFilterColumn"));
		String [] joinColumns = {"TYPE_ID"};
		Join join = new Join("CIQueryFilterColumn","RDTDefinition",joinColumns,joinColumns,Join.LEFT_JOIN);
		sql.addJoin(join);
		Criteria cri =null;
		if(filterDateColumn){
			Column column = Column.getColumn("RDTDefinition", "TYPE_NAME");
		 	cri = new Criteria(column,"java.util.Date",QueryConstants.EQUAL);
		}
		if(colids !=null){
			Column column = Column.getColumn("CIQueryFilterColumn", "COLUMN_ID");
			if(cri ==null){
				cri = new Criteria(column,colids,QueryConstants.IN);
			}else{
				cri = cri.and(column, colids, QueryConstants.IN);
			}
		}
		if(cri !=null){
			sql.setCriteria(cri);
		}
		sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "ALIAS"));
		RelationalAPI.getInstance().getSelectSQL(sql);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String displayColumn=null;
		DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("CIQueryFilterColumn")){
			Iterator it = dObject.getRows("CIQueryFilterColumn");
			while(it.hasNext()) {
				Row userRow = (Row)it.next();	
				displayColumn =userRow.get("ALIAS").toString();
				try{
					displayColumn=bnd.getString(displayColumn);
				}
				catch(Exception ex){
					logger.log(Level.FINE, "Ignore Error---->"+ex.getMessage());
				}
				userRow.set("ALIAS",displayColumn);				
				filteredCols.addRow(userRow);			 	       
			} 
		}	
		
		// The sort runs after translation, so the order follows the localized labels.
		filteredCols.sortRows("CIQueryFilterColumn", new SortColumn[] {new SortColumn(new Column("CIQueryFilterColumn","ALIAS"),Boolean.TRUE)});
		
		Iterator it = filteredCols.getRows("CIQueryFilterColumn");
		while(it.hasNext()) {
			Row userRow = (Row)it.next();
			hash.put(userRow.get("COLUMN_ID"),userRow.get("ALIAS"));			 	       
		} 
		return hash;
	}
	
	/**
	 * Maps QUERYID to TITLE. The LinkedHashMap keeps the order of the returned rows.
	 */
	public HashMap getQuerySummaryReports() throws Exception{
		HashMap hash= new LinkedHashMap();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("QueryReport"));
		sql.addSelectColumn(Column.getColumn("QueryReport", "QUERYID"));
		sql.addSelectColumn(Column.getColumn("QueryReport", "TITLE"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("QueryReport")){
			Iterator it = dObject.getRows("QueryReport");
			while(it.hasNext()) {
				Row userRow = (Row)it.next();	
				hash.put(userRow.get("QUERYID"),userRow.get("TITLE"));			 	       
			} 
		}
		return hash;
	}
	
	
	public HashMap getCIQueryReportTitle() throws Exception{
		// A plain HashMap, so callers get no ordering of titles.
		HashMap hash=new HashMap();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CIQueryReport"));
		sql.addSelectColumn(Column.getColumn("CIQueryReport", "QUERYID"));
		sql.addSelectColumn(Column.getColumn("CIQueryReport", "TITLE"));
		DataObject dObj=DataAccessUtil.getInstance().get(sql);
		if(dObj.containsTable("CIQueryReport")){
			for(Iterator itr=dObj.getRows("CIQueryReport");itr.hasNext();){
				Row row=(Row)itr.next();
				hash.put(row.get("QUERYID"),row.get("TITLE"));
			}
		}
		return hash;
	}
	
	
	/**
	 * Collects filter rows from parameters named "<index>_filterColumn_<id>", ordered by numeric
	 * index. Each name must split into at least three parts and start with a number, or this
	 * throws. Rows with a blank criteriaValue_<id> are skipped.
	 */
	public ArrayList getCriteriaColumns(HttpServletRequest req) throws Exception {
		String param = null;
		CriteriaDetails cds = null;
		HashMap<String,String> criIds = new LinkedHashMap<String,String>();
		ArrayList<CriteriaDetails> criterias = new ArrayList<CriteriaDetails>();
		ArrayList<String> tmp = new ArrayList<String>();
		for(Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			param =(String) e.nextElement();
			if( (param!=null) && (param.indexOf("filterColumn_")>=0) ) {
				String[] tmpparams = param.split("_");
				// For "3_filterColumn_7" this maps "3" to "7", so the row then reads
				// criteriaValue_7, selectCriteria_7 and matchType_7.
				criIds.put(tmpparams[0], tmpparams[2]);
				tmp.add(tmpparams[0]);
			}
		}
		
		int colSize = criIds.size();
		if(colSize>0) {
			Long[] indexs = new Long[colSize];
			for(int i=0; i<colSize; i++) {
				indexs[i] = new Long(tmp.get(i));
			}
			// Sorting as Long puts index 10 after 2, which a string sort would not.
			Arrays.sort(indexs);
			String filterColumn = null;
			for(int i=0; i<colSize; i++) {
				String criteriaValue = req.getParameter("criteriaValue_"+criIds.get(indexs[i].toString()));
				if(criteriaValue!=null && !"".equals(criteriaValue.trim())) {
					String theStr = indexs[i] + "_filterColumn_"+criIds.get(indexs[i].toString());
					filterColumn = req.getParameter(theStr);
					cds = new CriteriaDetails();
					// A missing column parameter becomes -1 rather than null.
					cds.columnID = (filterColumn==null?new Long(-1):new Long(filterColumn));
					cds.criteriaID = req.getParameter("selectCriteria_"+criIds.get(indexs[i].toString()));
					cds.value = criteriaValue;
					// The last index always gets "and", whatever matchType it sent. When the last
					// row is skipped for a blank value, the row before keeps its submitted match
					// type.
					if(i!=(colSize-1)) {
						cds.matchType = req.getParameter("matchType_"+criIds.get(indexs[i].toString()));
					} else {
						cds.matchType = "and";
					}
					criterias.add(cds);
				}
			}
		}
		return criterias;
	}
	
	/**
	 * The query may be null, which returns an empty string. Braces and dollar signs become
	 * underscores, so the date placeholders are matched below as _P_fromdate_ and _P_todate_.
	 */
	public String replaceDate(String query,ReportUtil rutil,Long userId) throws Exception {
		if(query==null) {
			return "";
		}
		query=query.replace('{','_');
		query=query.replace('}','_');
		query=query.replace('$','_');
		
		String preDateFilterType = (String)rutil.getUserReportProperties(userId+"_preDateFilterType");
		if(preDateFilterType!=null) {
			if("predefined".equals(preDateFilterType)) {
				String filterId = (String)rutil.getUserReportProperties(userId+"_dateFilterType");
				// Filter ids "1" to "8" map to named ranges. Any other id leaves both placeholders
				// in the query.
				if("1".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_today>");
					query= query.replaceAll("_P_todate_","<to_today>");
				} else if("2".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_thisweek>");
					query= query.replaceAll("_P_todate_","<to_thisweek>");
				} else if("3".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_lastweek>");
					query= query.replaceAll("_P_todate_","<to_lastweek>");
				} else if("4".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_thismonth>");
					query= query.replaceAll("_P_todate_","<to_thismonth>");
				} else if("5".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_lastmonth>");
					query= query.replaceAll("_P_todate_","<to_lastmonth>");
				} else if("6".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_thisquarter>");
					query= query.replaceAll("_P_todate_","<to_thisquarter>");
				} else if("7".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_lastquarter>");
					query= query.replaceAll("_P_todate_","<to_lastquarter>");
				} else if("8".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_yesterday>");
					query= query.replaceAll("_P_todate_","<to_yesterday>");
				}
				
			} else {
				if(rutil.getUserReportProperties(userId+"_preFromDate")!=null && !rutil.getUserReportProperties(userId+"_preFromDate").toString().trim().equals("")) {
					query= query.replaceAll(" " + getDateLongValue(rutil.getUserReportProperties(userId+"_preFromDate").toString()),
                                   " datetolong('" +rutil.getUserReportProperties(userId+"_preFromDate") +"')");
				}
				if(rutil.getUserReportProperties(userId+"_preToDate")!=null && !rutil.getUserReportProperties(userId+"_preToDate").toString().trim().equals("")) {
					query= query.replaceAll(" " + getDateLongValue(rutil.getUserReportProperties(userId+"_preToDate").toString()),
                                   " datetolong('" +rutil.getUserReportProperties(userId+"_preToDate") +"')");
				}
			}
		}
		return query;
            
	}
	
	public String getDateLongValue(String textDate) throws Exception { 
		return getDateLongValue(textDate, "DayStart");
	}
    /**
     * Parses yyyy-MM-dd in the current user's time zone. "DayEnd" gives 23:59:59.999; any other
     * type gives midnight. For the same date, DayEnd is 86,399,999 ms after DayStart.
     */
    public String getDateLongValue(String textDate, String type) throws Exception {
        String longValue = textDate;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			GregorianCalendar cal = new GregorianCalendar();
            TimeZone tz = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
            cal.setTimeZone(tz);
            dateFormat.setTimeZone(tz);
            Date d = dateFormat.parse(textDate);
            d.getTime();
            cal.setTime(d);
            if(type.equals("DayEnd")) {
                cal.set(Calendar.HOUR_OF_DAY,23);
                cal.set(Calendar.MINUTE,59);
                cal.set(Calendar.SECOND,59);
                cal.set(Calendar.MILLISECOND,999);
            } else {
		// Milliseconds are not reset here; the parsed date already carries none.
		cal.set(Calendar.HOUR_OF_DAY,0);
	        cal.set(Calendar.MINUTE,0);
       		cal.set(Calendar.SECOND,0);
            }
            longValue = (new Long(cal.getTime().getTime())).toString();
        }catch(Exception e) {
        	logger.log(Level.FINE, "Ignore Error---->"+e.getMessage());
        }
        return longValue;
    }
	
	/**
	 * Returns column ids ordered by COLUMN_ORDER, or null, not an empty array, when the report has
	 * no display columns.
	 */
	public Long[] getDisplayColumnsFrom(Long reportId) throws Exception {

		Long[] dispColumns = null;
		SelectQueryImpl sql;
		sql=getBaseTableAsJoininSQ("CustomReport_DisplayCols","REPORTID");
		Column column = Column.getColumn("CustomReport_DisplayCols", "REPORTID");
		Criteria cri = new Criteria(column,reportId,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "*"));
		sql.addSortColumn(new SortColumn("CustomReport_DisplayCols","COLUMN_ORDER",true));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		if(dObject.containsTable("CustomReport_DisplayCols")){
			dispColumns = new Long[dObject.size("CustomReport_DisplayCols")];
			int i = 0;
			Iterator it = dObject.getRows("CustomReport_DisplayCols");
			while(it.hasNext()) {
				Row userRow = (Row)it.next();	
				dispColumns[i++] = (Long)userRow.get("COLUMN_ID");
			} 
		}
		return dispColumns;
	}

	/**
	 * Only the first grouping row is used. Returns null when none exists.
	 */
	public Long getGroupColumnFrom(Long reportId) throws Exception {

		Long columnId = null;
		SelectQueryImpl sql;
		sql=getBaseTableAsJoininSQ("CustomReport_Grouping","REPORTID");
		Column column = Column.getColumn("CustomReport_Grouping", "REPORTID");
		Criteria cri = new Criteria(column,reportId,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CustomReport_Grouping", "*"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("CustomReport_Grouping")){
			Iterator it = dObject.getRows("CustomReport_Grouping");
			if(it.hasNext()) {
				Row userRow = (Row)it.next();	
				columnId = (Long)userRow.get("COLUMN_ID");
			} 
		}
		return columnId;
	}


	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception{
		return getAvailableModuleDisplayColumns(moduleId,locale,null);
	}
	
	/**
	 * A null forPage is what the two-argument overload passes.
	 */
	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale, String forPage) throws Exception{
		
		DataObject responseDO = getColumnDetails(moduleId,null,locale,forPage);
		return responseDO;
		}

	
	
	//updating additional fields

	public void updateAdditionalFields() throws Exception{
		

		// Maps the id column keys to their entity ids for addORUpdate.
		HashMap hMap = new HashMap();
		hMap.put("orguserid",CustomModuleUtil.getEntityID("orguser"));
		hMap.put("userid",CustomModuleUtil.getEntityID("user"));
		hMap.put("technicianid",CustomModuleUtil.getEntityID("technician"));
		SelectQueryImpl selectQuery=new SelectQueryImpl(Table.getTable("ColumnAliases"));
		// Selected under the alias held in ID.
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID", ID));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases",
				"IS_ENCRYPTED"), Boolean.valueOf(false), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases",
				"IS_UDF"), Boolean.valueOf(true), QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases",
				"INACTIVE"), Boolean.valueOf(false), QueryConstants.EQUAL));
	    criteria = criteria.and(Column.getColumn("ColumnAliases", "FIELD_TYPE"),
				new String[]{"Attachment", "Html"}, QueryConstants.NOT_IN);
		selectQuery.setCriteria(criteria);
		//adding helpdesk criteria
		MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
		LinkedHashMap<Long, RowMap<String, Object>> dynamicColumnDetails = SDQueryExecutor.execQuery(selectQuery,
				HashDSTransformer.getTransformer(), true);
		ArrayList<String> allServiceTables=new ArrayList<>();
		// Service category tables are loaded reflectively only outside asset builds. In asset
		// builds the list stays empty.
		if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            allServiceTables.addAll(sdpBridge.getAllServiceCategoryTables());
		}
		if (dynamicColumnDetails != null && !dynamicColumnDetails.isEmpty()) {
			Iterator<Map.Entry<Long, RowMap<String, Object>>> it = dynamicColumnDetails.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<Long, RowMap<String, Object>> entry = it.next();
				HashMap<String, Object> userRow = entry.getValue();
				addORUpdate(userRow,hMap,allServiceTables);
			}
		}
		// Runs even when no field matched, so removed columns are still cleaned up.
		updateRemovedAdditionalFields(allServiceTables);

	}
	
	
	/**
	 * Builds the list of field tables: the fixed tables, service tables, then any new TABLENAME
	 * found in the cached ColumnAliases rows. Each cached row must have a TABLENAME.
	 */
	private void updateRemovedAdditionalFields(ArrayList<String> allServiceTables) throws Exception{
		LinkedHashMap<Long, RowMap<String, Object>> hashMap = getHashFromCache("ColumnAliases");
		ArrayList tables = new ArrayList();
		tables.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
		tables.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
		tables.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
		tables.addAll(allServiceTables);
		tables.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"));
		tables.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"));
		if (hashMap != null) {
			Iterator<Map.Entry<Long, RowMap<String, Object>>> it = hashMap.entrySet().iterator();
			String tableName = null;
			while (it.hasNext()) {
				Map.Entry<Long, RowMap<String, Object>> entry = it.next();
				tableName = entry.getValue().get("TABLENAME").toString();
				// Only cached table names are checked for duplicates, so a table is queried once.
				if (!tables.contains(tableName)) {
					tables.add(tableName);
				}
			}
		}
		int size = tables.size();
		if (size > 0)
		{
			String tableName =null;
			for (int i = 0; i < size; i++) {
				tableName= (String)tables.get(i);
				SelectQueryImpl sql;
				sql=new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
				sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
				sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
				String [] joinColumns = {"SUBMODULE_ID"};
				Join join = new Join("ReportColumnDetails","ReportSubModules",joinColumns,joinColumns,Join.INNER_JOIN);
				sql.addJoin(join);
				Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
				sql.setCriteria(cri);
				DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if(dObject.containsTable("ReportColumnDetails"))
				{
					Iterator it = dObject.getRows("ReportColumnDetails");
					Row userRow = null;
					while(it.hasNext()) 
					{
						userRow = (Row)it.next();
						// Deletes the report column rows of that table's submodules when
						// isColumnRemoved reports the column as gone.
						if(isColumnRemoved(tableName,(String)userRow.get("COLUMN_NAME"))) 
						{
							ResourcesUtil.getInstance().delete(userRow);
						} 
					} 
				}
			}
		}
	}



    /**
     * Returns true when no active ColumnAliases row exists for the table and column, so missing
     * rows and rows marked INACTIVE both count as removed.
     */
    private boolean isColumnRemoved(String tableName, String columnName) throws Exception {
        // Archive tables are looked up through the aliases of their live tables
        if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"))){
            tableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
        }else if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"))){
            tableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields");
        }
        Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("ColumnAliases", "INACTIVE"), false, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("ColumnAliases", cri);
        if (dObj.size("ColumnAliases") > 0) {
            return false;
        }
        return true;
    }
        
    /**
     * Adds or renames the report column for one custom field in every matching report submodule.
     * hMap must hold non-null "orguserid", "userid" and "technicianid" values, or the equals calls
     * below throw.
     */
    private void addORUpdate(HashMap<String, Object> columnAliasRow, HashMap hMap, ArrayList<String> allServiceTables) throws Exception {
        Long entityID = CustomModuleUtil.getEntityIDForField((Long) columnAliasRow.get(ID));
        String tableName = (String) columnAliasRow.get("TABLENAME");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID", ID));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_ALIAS"));
        Criteria criteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        // Work order fields are also registered under the archive submodule, so the same column is
        // added to live and archived reports.
        if (tableName.startsWith(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))) {
            criteria = criteria.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), QueryConstants.EQUAL));
        } else if (tableName.startsWith(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) {
            criteria = criteria.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"), QueryConstants.EQUAL));
        }
        Criteria moduleCriteria = getSubModuleCriteriaForField((Long) columnAliasRow.get(ID));
        // Without a module restriction, a field that has a CATEGORY_ID gets no report column at
        // all.
        if (moduleCriteria != null) {
            criteria = criteria.and(moduleCriteria);
        } else if (columnAliasRow.get("CATEGORY_ID") != null) {
            return;
        }
        selectQuery.setCriteria(criteria);
        MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
        LinkedHashMap<Long, RowMap<String, Object>> reportSubModules = SDQueryExecutor.execQuery(selectQuery, HashDSTransformer.getTransformer(), true);
        if (reportSubModules != null && !reportSubModules.isEmpty()) {
            String columnName = (String) columnAliasRow.get("COLUMNNAME");
            String displayName = (String) columnAliasRow.get("ALIASNAME");

            // Duplicate display names are resolved only for non-asset builds and service tables.
            // The bridge is loaded by reflection, so a missing class fails here at runtime.
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && (allServiceTables.contains(tableName) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")))) {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                displayName = sdpBridge.getModfiedUDFDisplayNameIfHasDuplicate(tableName, columnName, displayName);
            }
            final Iterator<Map.Entry<Long, RowMap<String, Object>>> it = reportSubModules.entrySet().iterator();
            // Keeps the unprefixed name so each prefix is applied to the base name and never
            // stacks, as in "Tech_Tech_".
            String dispName = displayName;
            final String dType = (String) columnAliasRow.get("ADMINLABEL");
            String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
            CustomModuleConstants.CustomFieldType cusFieldType = null;
            // An unknown FIELD_TYPE leaves cusFieldType null, and the data type is then chosen
            // from ADMINLABEL alone.
            try {
                cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
            } catch (final IllegalArgumentException e) {
            }
            Long reportId = null;
            Long orderId = null;
            while (it.hasNext()) {
                final Map.Entry<Long, RowMap<String, Object>> entry = it.next();
                final RowMap<String, Object> row = entry.getValue();
                if ("techAddFds".equals(row.get("TABLE_ALIAS")) && (hMap.get("orguserid").equals(entityID) || (hMap.get("userid").equals(entityID)))) {
                    //Technician additional fields of an org user or user entity get the "Tech_" prefix
                    displayName = "Tech_" + dispName;
                } else if (hMap.get("technicianid").equals(entityID) && "techAddFds".equals(row.get("TABLE_ALIAS"))) {
                    //If this additional field is for technician then append "Tech_" prefix
                    displayName = "Tech_" + dispName;
                } else if (hMap.get("technicianid").equals(entityID) && !"techAddFds".equals(row.get("TABLE_ALIAS"))) {
                    //Technician fields are added only to the technician additional fields submodule
                    continue;
                }
                if ("userAddFds".equals(row.get("TABLE_ALIAS"))) {
                    displayName = "User_" + dispName;
                }
                // Re-read on every pass so rows inserted for earlier submodules are seen when
                // matching.
                final LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails = SDQueryExecutor.execQuery(ReportUtil.getQuery("ReportColumnDetails"), HashDSTransformer.getTransformer(), true);
                HashMap<String, Object> filterMap = new HashMap<>(2);
                filterMap.put("COLUMN_NAME", columnName);
                filterMap.put("SUBMODULE_ID", row.get(ID));
                // An existing row for this column and submodule is only renamed, which keeps its
                // order and data type.
                final LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails1 = ReportUtil.filterHashMap(reportColumnDetails, filterMap);
                final Long tempReportId = (Long) row.get("MODULE_ID");
                // orderId is reused while consecutive submodules share a MODULE_ID. For example,
                // with a maximum of 12, two inserts get 13 and 14. It is advanced only when a row
                // is inserted.
                if (reportId == null || !reportId.equals(tempReportId)) {//If the next column is added to a different report then re-query the order id
                    reportId = tempReportId;
                    orderId = ReportAPI.getInstance().getMaximumOrderIdForModule(reportId) + 1L;
                }
                if (reportColumnDetails1 == null || reportColumnDetails1.size() <= 0) {
                    // Cleared for every other entity so a flag from an earlier pass cannot reach
                    // this insert.
                    if (hMap.get("orguserid").equals(entityID)) {
                        MDHThreadLocal.setAdditionalInfo("is_user_submodule", "true");
                    } else {
                        MDHThreadLocal.removeAdditionalInfo("is_user_submodule");
                    }
                    final DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                    final Row row1 = new Row("ReportColumnDetails");
                    row1.set("SUBMODULE_ID", row.get(ID));
                    row1.set("COLUMN_NAME", columnName);
                    row1.set("DISPLAY_NAME", displayName);
                    row1.set("DISPLAY_STATUS", Boolean.TRUE);
                    // -1 means the column maps to no lookup submodule; the pick-list branch may
                    // replace it.
                    row1.set("MAP2SUBMODULE", new Long(-1L));
                    row1.set("ORDERID", orderId++);
                    // Selectable fields, except UDF_CHAR columns, store a Long id. They are hidden
                    // from display and linked to the "*_<column>" lookup submodule, or -1 when
                    // none exists.
                    if (cusFieldType != null && cusFieldType.isSelectable() && !columnName.contains("UDF_CHAR")) {
                        row1.set("DISPLAY_STATUS", Boolean.FALSE);
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")));
                        row1.set("PICKSTATUS", Boolean.TRUE);
                        Long map2submodule = ReportAPI.getInstance().getSubModuleID(reportId, "*_" + columnName);
                        map2submodule = (map2submodule != null) ? map2submodule : -1;
                        row1.set("MAP2SUBMODULE", map2submodule);
                    } else if (dType.indexOf("Text Field") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.String")));
                        if (fieldType.indexOf("Single Line") >= 0 || fieldType.indexOf("Pick List") >= 0 || fieldType.indexOf("Radio") >= 0) {
                            row1.set("PICKSTATUS", Boolean.TRUE);
                        }
                    } else if (dType.indexOf("Numeric Field") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")));
                    } else if (dType.indexOf("Date") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.util.Date")));
                    } else if (dType.indexOf("Cost Field") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Double")));
                    } else if (dType.indexOf("Decimal") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Double")));
                    } else if (dType.indexOf("Boolean") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Boolean")));
                    }
                    DO.addRow(row1);
                    ResourcesUtil.getInstance().add(DO);
                } else {
                    // When several rows match, only the first one's display name is updated.
                    final Map.Entry<Long, RowMap<String, Object>> row1 = reportColumnDetails1.entrySet().iterator().next();
                    final UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportColumnDetails");
                    updateQuery.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), row1.getKey(), QueryConstants.EQUAL));
                    updateQuery.setUpdateColumn("DISPLAY_NAME", displayName);
                    ResourcesUtil.getInstance().update(updateQuery);
                }
            }
        }
    }

    /**
     * Returns null when the field belongs to no report module. The caller then searches every
     * submodule for the table.
     */
    private Criteria getSubModuleCriteriaForField(Long columnAliasId) throws Exception {
        Criteria moduleCrit = null;
        ArrayList<Long> reportIds = CustomModuleUtil.getReportModulesForField(columnAliasId);
        if (!reportIds.isEmpty()) {
            moduleCrit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reportIds.toArray(), QueryConstants.IN);
        }
        return moduleCrit;
    }

    /**
     * Maps COLUMN_ID to DISPLAY_NAME for columns with DATA_TYPE 2. The LinkedHashMap keeps the
     * DataObject's row order.
     */
    public HashMap getLongColumns(Long moduleId, Locale locale)
            throws Exception {

        DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale);
        HashMap cols = new LinkedHashMap();
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(2), QueryConstants.EQUAL);

        Iterator it = dObj.getRows("ReportColumnDetails", cri);
        Row row = null;
        while (it.hasNext()) {
            row = (Row) it.next();
            cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
        }
        return cols;
    }

    /**
     * Same as getLongColumns, but selects DATA_TYPE 6.
     */
    public HashMap getDateColumns(Long moduleId, Locale locale)
            throws Exception {

        DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale);
        HashMap cols = new LinkedHashMap();
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(6), QueryConstants.EQUAL);

        Iterator it = dObj.getRows("ReportColumnDetails", cri);
        Row row = null;
        while (it.hasNext()) {
            row = (Row) it.next();
            cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME")) ;
        }
        return cols;
    }

    /**
     * Keys are comma-joined date parts and values are resource keys. "-1" means no date grouping,
     * and the insertion order is the display order.
     */
    public HashMap getColumnDateFormats()
            throws Exception {

        HashMap formats = new LinkedHashMap();
        formats.put("-1", "common.none");
        formats.put("Year", "sdp.reports.customReport.year");
        formats.put("Month", "sdp.reports.customReport.month");
        formats.put("Day", "sdp.reports.customReport.day");
        formats.put("Week", "sdp.reports.customReport.week");
        formats.put("Time", "sdp.reports.customReport.time");
        formats.put("Year,Month", "sdp.reports.customReport.yearmonth");
        formats.put("Year,Month,Week", "reports.dateformat.yearmonthweek");
        formats.put("Year,Month,Day", "sdp.reports.customReport.yearmonthday");
        return formats;
    }

    /**
     * Defaults to 30 days. A missing or empty value keeps 30, and so does an unparsable one,
     * because the parse exception is caught. A value of "45" gives 45.
     */
    public Long getMaximumAllowedDateFilterDays() throws Exception {
        Long maxDays = 30l;
        try {
            String value = this.getReportConfigParamValue("Advanced_Matrix_Date_Filter", "Maximum_Allowed_Days");
            if(value != null && !"".equals(value)) {
                maxDays = Long.parseLong(value);
            }
        }catch(Exception e) {
            logger.log(Level.INFO, "Exception occurred while getting Maximim allowed days for date filter criteria");
            e.printStackTrace();
        }

        return maxDays;
    }

    /**
     * Groupable columns of the listed data types, excluding every multi-value work order field
     * submodule.
     */
    public HashMap getGroupingColumns(Long moduleId, Locale locale)
            throws Exception {

        DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale, "group");
        HashMap cols = new LinkedHashMap();
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(4), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(5), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(6), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(10), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), ((Object) 3L), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(2), QueryConstants.EQUAL);

        ArrayList subModuleIDs = getSubModulesIdArr(moduleId, "WorkOrder_Multi_Fields");
        Criteria excludeMultiUDFCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleIDs.toArray(), QueryConstants.NOT_IN);
        cri = cri.and(excludeMultiUDFCriteria);

        Iterator it = dObj.getRows("ReportColumnDetails", cri);
        Row row = null;
        while (it.hasNext()) {
            row = (Row) it.next();
            cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
        }
        return cols;
    }

    /**
     * A null moduleId searches all report submodules instead of one module's.
     */
    public ArrayList getSubModulesIdArr(Long moduleId, String tableName) throws Exception {
        DataObject subModuleDO = null;
        if (moduleId == null) {
            subModuleDO = getReportSubModules();
        } else {
            subModuleDO = getSubModules(moduleId, null);
        }
        return getSubModulesIdArr(subModuleDO, tableName);
    }    

    public ArrayList getSubModulesIdArr(DataObject subModuleDO, String tableName) throws Exception {
        ArrayList subModuleIdArr = new ArrayList();
        // LIKE with a trailing "*" matches every table name that starts with tableName. The
        // archive multi-field table does not match that prefix, so it is added by its exact name.
        Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName+"*", QueryConstants.LIKE);
        if(tableName.equals("WorkOrder_Multi_Fields")){
            cri = cri.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"), QueryConstants.EQUAL));
        }
        Iterator subModuleItr = subModuleDO.getRows("ReportSubModules", cri);
        while (subModuleItr.hasNext()) {
            Row subModuleRow = (Row) subModuleItr.next();
            subModuleIdArr.add(((Long) subModuleRow.get("SUBMODULE_ID")));
        }
        return subModuleIdArr;
    }

    /**
     * Summary-eligible columns, restricted to dispCols when given. A null array returns all of
     * them. An empty array throws on dispCols[0], and non-numeric ids throw NumberFormatException.
     */
    public Iterator getSummaryColumns(String[] dispCols, Long moduleId, Locale locale)
            throws Exception {

        DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale);
        Criteria cri1 = null;
        if (dispCols != null) {
            cri1 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[0]), QueryConstants.EQUAL);
            int size;
            if (dispCols != null && (size = dispCols.length) > 1) {
                for (int i = 1; i < size; ++i) {
                    cri1 = cri1.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[i]), QueryConstants.EQUAL);
                }
            }
        }
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(1), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(2), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), ((Object) 3L), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(7), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(9), QueryConstants.EQUAL);

        // Restricting by the selected ids is ANDed with the data type filter, so selected columns
        // of other types are dropped.
        if (cri1 != null) {
            cri1 = cri1.and(cri);
        } else {
            cri1 = cri;
        }
        return dObj.getRows("ReportColumnDetails", cri1);
    }

    /**
     * True when any of the given column ids is among the module's available display columns. A
     * null array returns false without querying.
     */
    public boolean isDateColumnPresent(String[] dispCols, Long moduleId, Locale locale)
            throws Exception {

        if (dispCols != null) {
            Criteria cri = null;
            int size = dispCols.length;
            for (int i = 0; i < size; ++i) {
                if (cri == null) {
                    cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[i]), QueryConstants.EQUAL);
                } else {
                    cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[i]), QueryConstants.EQUAL);
                }
            }
            DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale);
            Iterator it = dObj.getRows("ReportColumnDetails", cri);
            if (it.hasNext()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored query without site criteria.
     */
    public QueryReport getQueryReportDetails(Long queryId) throws Exception {
        return getQueryReportDetails(queryId, null);
    }

    /**
     * Returns null when the QueryReport table is absent from the result, and an empty QueryReport
     * when no row matches queryId.
     */
    public QueryReport getQueryReportDetails(Long queryId, Long[] siteIds) throws Exception {
        QueryReport qr = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryReport"));
        sql.addSelectColumn(Column.getColumn("QueryReport", "*"));
        Criteria cri = new Criteria(Column.getColumn("QueryReport", "QUERYID"), queryId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("QueryReport")) {
            Iterator it = dObject.getRows("QueryReport");
            qr = new QueryReport();
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                qr.QUERYID = userRow.get("QUERYID").toString();
                // With siteIds, the stored query text is rewritten with site criteria before it is
                // returned.
                if (siteIds != null) {
                    qr.QUERY = addSiteCriteria(userRow.get("QUERY").toString(), siteIds);
                } else {
                    qr.QUERY = userRow.get("QUERY").toString();
                }

                if (userRow.get("PARAMCOLUMN") != null) {
                    qr.PARAMCOLUMN = userRow.get("PARAMCOLUMN").toString();
                }
                if (userRow.get("ICON_FILE") != null) {
                    qr.ICON_FILE = userRow.get("ICON_FILE").toString();
                }
                // TITLE is read without a null check, unlike the other columns.
                if (userRow.get("HEADERCOLUMN") != null) {
                    qr.HEADERCOLUMN = userRow.get("HEADERCOLUMN").toString();
                }
                qr.TITLE = userRow.get("TITLE").toString();
            }
        }
        return qr;
    }

    public ArrayList getSubQueryReportDetails(Long queryId) throws Exception {

        return getSubQueryReportDetails(queryId, null);
    }

    /**
     * Returns one SubQueryReport per matching row, or an empty list when there are none.
     */
    public ArrayList getSubQueryReportDetails(Long queryId, Long[] siteIds) throws Exception {

        ArrayList data = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubQueryReport"));
        sql.addSelectColumn(Column.getColumn("SubQueryReport", "*"));
        Criteria cri = new Criteria(Column.getColumn("SubQueryReport", "QUERYID"), queryId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SubQueryReport")) {
            SubQueryReport qr = null;
            Iterator it = dObject.getRows("SubQueryReport");
            while (it.hasNext()) {
                qr = new SubQueryReport();
                Row userRow = (Row) it.next();
                qr.SUBQUERYID = userRow.get("SUBQUERYID").toString();
                qr.QUERYID = userRow.get("QUERYID").toString();
                if (siteIds != null) {
                    qr.QUERY = addSiteCriteria(userRow.get("QUERY").toString(), siteIds);
                } else {
                    qr.QUERY = userRow.get("QUERY").toString();
                }
                if (userRow.get("MAP2") != null) {
                    qr.MAP2 = userRow.get("MAP2").toString();
                }
                // TITLE, like SUBQUERYID, QUERYID and QUERY, is read without a null check. MAP2,
                // GROUPBY and ORDERBY stay unset when null.
                qr.TITLE = userRow.get("TITLE").toString();
                if (userRow.get("GROUPBY") != null) {
                    qr.GROUPBY = userRow.get("GROUPBY").toString();
                }
                if (userRow.get("ORDERBY") != null) {
                    qr.ORDERBY = userRow.get("ORDERBY").toString();
                }
                data.add(qr);
            }
        }
        return data;
    }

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
		Criteria cri = new Criteria(column1, columnId, QueryConstants.EQUAL);
		
		if (mainReportColumnOnly) {
		    cri = cri.and(Column.getColumn("QueryFilterColumn", "QUERYID"), null, QueryConstants.NOT_EQUAL);
		}
		else {
		    cri = cri.and(Column.getColumn("QueryFilterColumn", "SUBQUERYID"), null, QueryConstants.NOT_EQUAL);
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
		Criteria cri = new Criteria(column1, columnId, QueryConstants.EQUAL);
		
		if (mainReportColumnOnly) {
		    cri = cri.and(Column.getColumn("CIQueryFilterColumn", "QUERYID"), null, QueryConstants.NOT_EQUAL);
		}
		else {
		    cri = cri.and(Column.getColumn("CIQueryFilterColumn", "SUBQUERYID"), null, QueryConstants.NOT_EQUAL);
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
		Criteria cri = new Criteria(column, moduleId, QueryConstants.EQUAL);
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
	
		Join join1 = new Join( "ReportSubModules" , "ReportColumnDetails",bs1,rf1,Join.INNER_JOIN);
		sql.addJoin( join1 );
		
		//joining R_D_T_DEFINITION table. To get the column-type details (String,long,timestamp)
		String bs2[] = { "DATA_TYPE" };
		String rf2[] = { "TYPE_ID" };
		Join join2 = new Join("ReportColumnDetails", "RDTDefinition", bs2, rf2, Join.INNER_JOIN);
		sql.addJoin(join2);
		
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		sql.addSelectColumn(Column.getColumn("RDTDefinition", "*"));
		
		column = Column.getColumn("ReportSubModules", "MODULE_ID");
		SortColumn sc = new SortColumn( Column.getColumn( "ReportColumnDetails", "ORDERID" ), true );

		sql.addSortColumn( sc );
		cri = new Criteria(column, moduleId, QueryConstants.EQUAL);
		
		// Columns of the parent module are included along with the module's own.
		if( parent_id != null )
			cri = cri.or( new Criteria ( column , parent_id , QueryConstants.EQUAL ) );
		
		// A null columnIds list means no COLUMN_ID filter is applied.
		if( tmp != null )	
		{
			Column column111 = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
			cri = cri.and(column111, tmp, QueryConstants.IN);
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
				c = new Criteria(col, dt, QueryConstants.EQUAL);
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
    
    /**
     * The chart of the report form (chart type and the columns it draws), as the designer takes
     * it; null when the form names no chart.
     */
    public HashMap getChartProperties(com.adventnet.servicedesk.reports.form.CustomReportHandlerForm crf) throws Exception {
        HashMap hash = null;
        if ((crf.getChartType() != null) && !crf.getChartType().trim().equals("")) {
            int chart_type = -1;
            try {
                chart_type = Integer.parseInt(crf.getChartType());
            } catch (Exception e) {
            }
            if (chart_type == -1) {
                return null;
            }
            hash = new LinkedHashMap();
            if (((chart_type >= 1) && (chart_type <= 3)) || (chart_type == 14)) {
                hash.put("chartType", crf.getChartType());
                hash.put("group_column", crf.getPieChartGroupColumn());
                if (crf.getPieChartDataColumn() != null && !new Long(-1).equals(crf.getPieChartDataColumn())) {
                    hash.put("data_column", crf.getPieChartDataColumn());
                } else {
                    hash.put("data_column", crf.getPieChartGroupColumn());
                }
                if (crf.getPieChartDataColumnSummary() == null) {
                    hash.put("summary_by", "count");
                } else {
                    hash.put("summary_by", crf.getPieChartDataColumnSummary());
                }
                hash.put("display_format", crf.getPieChartDisplayFormat());
            } else if ((chart_type >= 4) && (chart_type <= 9)) {
                hash.put("chartType", crf.getChartType());
                hash.put("barXGroup1", crf.getBarXGroup1());
                hash.put("barXGroup2", crf.getBarXGroup2());
                hash.put("barChartBy", crf.getBarChartBy());
                if (crf.getBarYCountColumn() != null && !new Long(-1).equals(crf.getBarYCountColumn())) {
                    hash.put("barYCountColumn", crf.getBarYCountColumn());
                } else if (crf.getBarXGroup2() != null && !new Long(-1).equals(crf.getBarXGroup2())) {
                    hash.put("barYCountColumn", crf.getBarXGroup2());
                } else {
                    hash.put("barYCountColumn", crf.getBarXGroup1());
                }
            } else if (chart_type == 10) {
                hash.put("chartType", crf.getChartType());
                hash.put("lineXDate", crf.getLineXDate());
                hash.put("lineXGroup", crf.getLineXGroup());
                hash.put("lineYCountColumn", crf.getLineYCountColumn());
                hash.put("lineDateFormat", crf.getLineXDateFormat());
            } else if (chart_type == 11) {
                hash.put("chartType", crf.getChartType());
                hash.put("timeXDate", crf.getTimeXDate());
                hash.put("timeXGroup", crf.getTimeXGroup());
                hash.put("timeYCountColumn", crf.getTimeYCountColumn());
                hash.put("timeDateFormat", crf.getTimeXDateFormat());

            } else if (chart_type == 12) {
                hash.put("chartType", crf.getChartType());
                hash.put("areaXDate", crf.getAreaXDate());
                hash.put("areaXGroup", crf.getAreaXGroup());
                hash.put("areaYCountColumn", crf.getAreaYCountColumn());
                hash.put("areaDateFormat", crf.getAreaXDateFormat());

            } else if (chart_type == 13) {
                hash.put("chartType", crf.getChartType());
                hash.put("stepXGroup1", crf.getStepXGroup1());
                hash.put("stepXGroup2", crf.getStepXGroup2());
                hash.put("stepYCountColumn", crf.getStepYCountColumn());
            }
        }
        return hash;
    }

    /** The report's properties for a fresh run: the user's earlier temporary files go. */
    public Properties getProperties(HttpServletRequest req) throws Exception
	{
		return getProperties(req, false);
	}

    /** The ids as Longs (each as its text gives it); null stays null. */
    public Long[] convertToLongArray(Object[] values)
	{
		if (values == null) {
			return null;
		}
		Long[] ids = new Long[values.length];
		for (int i = 0; i < values.length; i++) {
			ids[i] = values[i] == null ? null : Long.valueOf(values[i].toString());
		}
		return ids;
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
		
		res.setStatus(HttpServletResponse.SC_CREATED);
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
		Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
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
			Criteria c = new Criteria(Column.getColumn("ReportScheduleTask","REPORTID"),reportId,QueryConstants.EQUAL);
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
	
	/**
	 * Makes sure the report SQL functions exist for MSSQL and returns true. It never returns
	 * false: it either returns TRUE or throws. The cache is checked first, then the
	 * ReportModuleConfiguration row for MSSQLDB/FUNCTIONS.
	 */
	public boolean isSQLFunctionsAlreadyCreated() throws Exception{
		// A null result means nothing is cached under this key yet, so the configuration table
		// decides.
		Boolean isCreated = (Boolean)CacheManager.getCacheRepository().getFromCache("MSFUNCTIONCREATED", new ArrayList(), true);
		if(isCreated == null){
			Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), "MSSQLDB", QueryConstants.EQUAL);
			cri=cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS", QueryConstants.EQUAL);
			DataObject dObj = (DataAccessUtil.getInstance()).get("ReportModuleConfiguration",cri);
			Row reportConfigRow = dObj.getRow("ReportModuleConfiguration");
			// A missing row counts as false. Boolean.valueOf gives true only for "true" in any
			// letter case; any other text counts as false. A row that exists must carry a non-null
			// PARAMVALUE, or toString throws.
			Boolean paramValue = reportConfigRow != null ? Boolean.valueOf(reportConfigRow.get("PARAMVALUE").toString()) : false;
			if (paramValue) {
				isCreated = Boolean.TRUE;
				CacheManager.getCacheRepository().addToCache("MSFUNCTIONCREATED", isCreated, new ArrayList());
			} else {
				// The functions are created before the flag row is written. If creation throws,
				// the flag stays unset and the next call tries again.
				createMSSQLFunctions();
				Boolean isAdd = false;
				// isAdd decides whether the row and the MDHSettings call use the add path or the
				// update path. The two must stay paired.
				if (reportConfigRow == null) {
					reportConfigRow = new Row("ReportModuleConfiguration");
					isAdd = true;
				}
				// CATEGORY and PARAMETER only change a new row; an existing row already matched
				// these values in the criteria.
				reportConfigRow.set("CATEGORY", "MSSQLDB");
				reportConfigRow.set("PARAMETER", "FUNCTIONS");
				reportConfigRow.set("PARAMVALUE", "TRUE");
				if(isAdd){
					dObj.addRow(reportConfigRow);
					MDHSettings.getInstance().addAllHelpdeskData(dObj);
				}
				else {
					dObj.updateRow(reportConfigRow);
					MDHSettings.getInstance().updateAllHelpdeskData(dObj);
				}
				// TRUE is returned but not cached on this path. The next call reads the row just
				// written and caches it then.
				isCreated = Boolean.TRUE;
			}
		}
		return isCreated;
	}

	/**
	 * Same flow as the MSSQL check, under the POSTGRESQLDB category and its own cache key.
	 */
	public boolean isPOSTGRESQLFunctionsAlreadyCreated() throws Exception{
		Boolean isCreated = (Boolean)CacheManager.getCacheRepository().getFromCache("POSTGRESFUNCTIONCREATED", new ArrayList(), true);
		if (isCreated == null) {
			Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), "POSTGRESQLDB", QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS", QueryConstants.EQUAL);
			DataObject dObj = (DataAccessUtil.getInstance()).get("ReportModuleConfiguration", cri);
			Row globalConfigRow = dObj.getRow("ReportModuleConfiguration");
			Boolean paramValue = globalConfigRow != null ? Boolean.valueOf(globalConfigRow.get("PARAMVALUE").toString()) : false;
			if (paramValue) {
				isCreated = Boolean.TRUE;
				CacheManager.getCacheRepository().addToCache("POSTGRESFUNCTIONCREATED", isCreated, new ArrayList());
			} else {
				// A failure on a single function is only printed, so the flag is still written as
				// TRUE. Only a failure to get the connection or statement throws out of here.
				createPOSTGRESQLFunctions();
				Boolean isAdd = false;
				if (globalConfigRow == null) {
					globalConfigRow = new Row("ReportModuleConfiguration");
					isAdd = true;
				}

				globalConfigRow.set("CATEGORY", "POSTGRESQLDB");
				globalConfigRow.set("PARAMETER", "FUNCTIONS");
				globalConfigRow.set("PARAMVALUE", "TRUE");
				if (isAdd) {
					dObj.addRow(globalConfigRow);
					MDHSettings.getInstance().addAllHelpdeskData(dObj);
				} else {
					dObj.updateRow(globalConfigRow);
					MDHSettings.getInstance().updateAllHelpdeskData(dObj);
				}
				isCreated = Boolean.TRUE;
			}
		}
		return isCreated;
	}
	
	// Drops and recreates each report helper function; a failure on one function does not stop the others.
	private void createPOSTGRESQLFunctions() throws Exception{
		// to_timestamp returns a timestamp with time zone, and the cast drops the zone in the
		// session time zone. In a UTC session, from_unixtime(0) gives 1970-01-01 00:00:00.
		String fromUnixTime = "CREATE FUNCTION from_unixtime(bigint) RETURNS TIMESTAMP AS 'SELECT to_timestamp($1)::timestamp' LANGUAGE SQL";
		// EXTRACT(EPOCH) reads the zoneless timestamp as UTC, and ::bigint rounds to whole
		// seconds. For example, 1970-01-02 00:00:00 gives 86400.
		String unixTimeStamp = "CREATE FUNCTION unix_timestamp(TIMESTAMP) RETURNS BIGINT AS 'SELECT EXTRACT(EPOCH FROM $1)::bigint' LANGUAGE SQL";
		// HOUR and MINUTE return only that field as double precision; a time of 14:30 gives 14 and
		// 30.
		String hour = "CREATE FUNCTION HOUR (TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(HOUR FROM $1)' LANGUAGE SQL";
		String minute = "CREATE FUNCTION MINUTE(TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(MINUTE FROM $1)' LANGUAGE SQL";
		// The text argument is never used; the format is always 'Mon DD, YYYY'. The doubled single
		// quotes escape the pattern inside the single-quoted body.
		String dateformat = "CREATE FUNCTION DATE_FORMAT (TIMESTAMP, text) RETURNS text AS 'SELECT to_char($1,text ''Mon DD, YYYY'')' LANGUAGE SQL";
		// Every GC function reads the helpdesk id from the session setting sdp.helpdeskid.
		// current_setting raises an error if that setting is not defined, so callers must set it
		// first. The WHERE test on the joined table drops rows with no matching RESOURCES row,
		// even though the join is LEFT. Any null field makes the whole || string null, and
		// array_to_string skips nulls, so such a row is left out. With no matching rows, the
		// function returns null. Java turns \n into a real newline before the SQL sees it, so the
		// output has one distinct line per row. The $$ quoting lets the bodies hold single quotes
		// without doubling them. A capacity of 2147483648 shows as "2 GB".
		String driveDetails = "CREATE FUNCTION GCDriveDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT( CEIL(hd.CAPACITY/(1024*1024*1024)) || ' GB' || ';' || hd.MODELNUMBER || ';' || hd.SERIALNUMBER || ';' || hd.MANUFACTURER)),E'\n')  from HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.workstationid where hd.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String monitorDetails = "CREATE FUNCTION GCMonitorDetails (bigint) returns varchar as $$ select array_to_string( array_agg(\tDISTINCT('Type : ' || moni.MONITORTYPE || E'\nResolution : ' || moni.MAXRESOLUTION || E'\nManufacturer : ' || moni.MANUFACTURER || E'\nSerial No : ' || moni.SERIALNUMBER )),E'\n') from MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.workstationid where moni.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String keyboardDetails = "CREATE FUNCTION GCKeyboardDetails (bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT( kinf.KEYBOARDTYPE || ';' || kinf.MANUFACTURER || ';' || kinf.KEYBOARDSERIALNUMBER )),E'\n') FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.workstationid where kinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String processorDetails = "CREATE FUNCTION GCProcessorDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT(pinf.CPUNAME ||';'||  pinf.SPEED || ';' || pinf.VENDOR || ';' || pinf.CPUMODEL || ';' || pinf.NUMBEROFCORES)),E'\n')  from processorinfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.workstationid where pinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		// This function filters on SoftwareList.helpdeskid, not RESOURCES. Software rows with no
		// list entry are therefore dropped.
		String softwareDetails = "CREATE FUNCTION  GCSoftwareDetails(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(slist.SOFTWARENAME)),E'\n') FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID WHERE sinf.WORKSTATIONID = $1 and slist.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String newtowkinfo="CREATE FUNCTION  GCNETWORKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(  netinf.MACADDRESS || ';' ||  netinf.IPADDRESS || ';' || netinf.NICNAME  ||  ';' || netinf.ISDHCP  ||  ';' || netinf.DHCPSERVER || ';' || netinf.NETWORK  )),E'\n') FROM NETWORKINFO netinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = netinf.workstationid WHERE netinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String processorinfo= "CREATE FUNCTION  GCPROCESSORINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(prinf.CPUNAME || ';'|| prinf.CPUSTEPPING||';'|| prinf.VENDOR||';'||prinf.CPUSERIALNUMBER||';'||prinf.SPEED||';'||prinf.NUMBEROFCORES)),E'\n') FROM PROCESSORINFO prinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = prinf.workstationid WHERE prinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String memorymoduleinfo="CREATE FUNCTION  GCMEMORYMODULEINFO(bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT(mminfo.SOCKETLABEL ||';'||mminfo.CAPACITY||';'|| mminfo.NAME ||';'||mminfo.BANKLABEL||';'||mminfo.MEMORYTYPE)),E'\n') FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.workstationid  WHERE mminfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;"; 
	    String harddiskinfo="CREATE FUNCTION  GCHARDDISKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(HARDDISKINFO.MODELNUMBER ||';'||HARDDISKINFO.SERIALNUMBER||';'||HARDDISKINFO.CAPACITY )),E'\n') FROM HARDDISKINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID =  HARDDISKINFO.WORKSTATIONID WHERE HARDDISKINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String driveinfo="CREATE FUNCTION  GCDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(DRIVEINFO.DRIVENAME ||';'||DRIVEINFO.DRIVETYPE||';'||DRIVEINFO.FILESYSTEM||';'||DRIVEINFO.SERIALNUMBER||';'||DRIVEINFO.CAPACITY||';'||DRIVEINFO.FREESPACE)),E'\n') FROM DRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = DRIVEINFO.WORKSTATIONID WHERE DRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String physicaldriveinfo="CREATE FUNCTION  GCPHYSICALDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PHYSICALDRIVEINFO.DRIVENAME ||';'||PHYSICALDRIVEINFO.DESCRIPTION||';'||PHYSICALDRIVEINFO.MANUFACTURER||';'||PHYSICALDRIVEINFO.DRIVERVERSION||';'||PHYSICALDRIVEINFO.DRIVERPROVIDER)),E'\n') FROM PHYSICALDRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = PHYSICALDRIVEINFO.workstationid  WHERE PHYSICALDRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
	    String printerinfo="CREATE FUNCTION  GCPRINTERINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PRINTERINFO.PRINTERNAME ||';'||PRINTERINFO.SERVERNAME||';'||PRINTERINFO.PRINTERMODEL||';'||PRINTERINFO.PRINTERTYPE||';'||PRINTERINFO.ISDEFAULTPRINTER||';'||PRINTERINFO.PRINTERLOCATION)),E'\n') FROM PRINTERINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printerinfo.workstationid WHERE PRINTERINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
	    String portinfo="CREATE FUNCTION  GCPORTINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(portinfo.PORTNAME ||';'||portinfo.PORTSTATUS)),E'\n') FROM PORTINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.workstationid WHERE portinfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String usbinfo="CREATE FUNCTION  GCUSBINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(USBNAME)),E'\n') FROM USBINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = USBINFO.WORKSTATIONID WHERE USBINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    // This function is keyed by CONTRACTDETAILS.RESOURCEID and filtered on the contract's
	    // helpdesk, not the resource's.
	    String contractdetails="CREATE FUNCTION  GCCONTRACTDETAILS(bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT(MAINTENANCECONTRACT.CONTRACTNAME||';'||SDORGANIZATION.NAME||';'|| MAINTENANCECONTRACT.FROMDATE ||';'||MAINTENANCECONTRACT.TODATE)),E'\n')  FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID LEFT JOIN SDORGANIZATION ON SDORGANIZATION.ORG_ID=VENDORDEFINITION.VENDORID WHERE CONTRACTDETAILS.RESOURCEID = $1 and MAINTENANCECONTRACT.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String resourcecost="CREATE FUNCTION  GCRESOURCECOST(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(RESOURCECOST.COST ||';'||RESOURCECOST.DATE ||';'||RESOURCECOST.DESCRIPTION||';'||RESOURCECOSTFACTOR.COSTFACTORDESC)),E'\n') FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = resourcecost.resourceid WHERE RESOURCECOST.RESOURCEID = $1 and resources.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String softwareinfo="CREATE FUNCTION  GCSOFTWAREINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(SOFTWARELIST.SOFTWARENAME||';'||SOFTWAREINFO.FILEVERSION||';'||SOFTWARETYPE.SOFTWARETYPE||';'||SOFTWARECATEGORY.SOFTWARECATEGORY )),E'\n') FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = $1 and softwarelist.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		Connection conn = null;
		Statement stmt = null;
		try {
			RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get SQL columns");
			stmt = conn.createStatement();
			// CREATE FUNCTION has no OR REPLACE, so each drop must come first. The drop's argument
			// types must match the create exactly, or the old function stays and the create fails.
			// Each pair has its own try so that one failure does not skip the rest.
			try{
				stmt.executeUpdate("drop function if exists from_unixtime(bigint)");
				stmt.executeUpdate(fromUnixTime);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists unix_timestamp(timestamp)");
				stmt.executeUpdate(unixTimeStamp);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists hour(timestamp)");
				stmt.executeUpdate(hour);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists minute(timestamp)");
				stmt.executeUpdate(minute);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists date_format(timestamp,text)");
				stmt.executeUpdate(dateformat);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCDriveDetails(bigint)");
				stmt.executeUpdate(driveDetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCMonitorDetails(bigint)");
				stmt.executeUpdate(monitorDetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCKeyboardDetails(bigint)");
				stmt.executeUpdate(keyboardDetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCProcessorDetails(bigint)");	
				stmt.executeUpdate(processorDetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCSoftwareDetails(bigint)");
				stmt.executeUpdate(softwareDetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCNETWORKINFO(bigint)");
				stmt.executeUpdate(newtowkinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCPROCESSORINFO(bigint)");
				stmt.executeUpdate(processorinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCMEMORYMODULEINFO(bigint)");
				stmt.executeUpdate(memorymoduleinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCHARDDISKINFO(bigint)");
				stmt.executeUpdate(harddiskinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCDRIVEINFO(bigint)");
				stmt.executeUpdate(driveinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCPHYSICALDRIVEINFO(bigint)");
				stmt.executeUpdate(physicaldriveinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCPRINTERINFO(bigint)");
				stmt.executeUpdate(printerinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCPORTINFO(bigint)");
				stmt.executeUpdate(portinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCUSBINFO(bigint)");
				stmt.executeUpdate(usbinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCCONTRACTDETAILS(bigint)");
				stmt.executeUpdate(contractdetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCRESOURCECOST(bigint)");
				stmt.executeUpdate(resourcecost);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCSOFTWAREINFO(bigint)");
				stmt.executeUpdate(softwareinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The statement is closed before the connection it came from.
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
	
	}

	/**
	 * Builds the SQL Server helper views and functions used by the reports,
	 * picks the right script for the database version, and runs each one
	 * after dropping any older copy.
	 */
	public void createMSSQLFunctions() throws Exception {
		// The view holds the server's current local-minus-UTC offset in seconds, so at UTC+05:30
		// dd is 19800. from_unixtime adds it and unix_timestamp subtracts it, so the two stay
		// inverse: from_unixtime(0) gives 05:30 on the epoch day, and unix_timestamp of that
		// string gives 19800 - 19800 = 0. The offset is read at call time, so every value is
		// shifted by today's offset, whatever date it holds.
		String dateDiff = "CREATE VIEW sdp_DateDiff as select datediff(s,GETUTCDATE() ,getdate()) as dd"; //No I18N
		String fromUnixTime = "CREATE FUNCTION from_unixtime (@dateValue bigint) RETURNS DATETIME AS BEGIN RETURN dateadd(s,(select dd from sdp_DateDiff) + (@dateValue),'1970-01-01 00:00:00') END"; //No I18N
		// The argument must be a string the server can cast to DATETIME under its date settings;
		// otherwise the call fails with a conversion error. It is limited to 25 characters.
		String unixTimeStamp = "CREATE FUNCTION unix_timestamp (@dateString varchar(25)) RETURNS bigint AS BEGIN RETURN datediff(s, CAST('1970-01-01' AS DATETIME),CAST(@dateString AS DATETIME)) - (select dd from sdp_DateDiff) END"; //No I18N
		// In SQL Server a scalar user function must be called with its schema, as dbo.HOUR, so it
		// does not clash with the built-in name.
		String hour = "CREATE FUNCTION HOUR (@dateValue datetime) RETURNS INTEGER AS BEGIN RETURN datepart(hh,@dateValue) END"; //No I18N
		String minute = "CREATE FUNCTION MINUTE (@dateValue datetime) RETURNS INTEGER AS BEGIN RETURN datepart(mi,@dateValue) END"; //No I18N
		// The result is always CONVERT style 107, a month-name date in at most 12 characters. The
		// @format argument does not change the output.
		String dateformat = "CREATE FUNCTION DATE_FORMAT (@date DATETIME, @format varchar(25)) RETURNS NVARCHAR(12) AS BEGIN RETURN CONVERT(NVARCHAR(12),@date,107) END"; //No I18N

		// Each detail function only returns rows whose helpdesk id matches the HELPDESKID key in
		// SESSION_CONTEXT. That key must be set on the calling connection before the report query
		// runs; without it nothing matches and the result is NULL.
		String driveDetails = "CREATE FUNCTION GCDriveDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Capacity : ' + CAST(CEILING(hd.CAPACITY/(1024*1024*1024)) AS CHAR(6)) + 'GB' + CHAR(13) + CHAR(10) + 'Model : ' + hd.MODELNUMBER + CHAR(13) + CHAR(10) + 'Serial No : ' + hd.SERIALNUMBER + CHAR(13) + CHAR(10) + 'Manufacturer : ' + hd.MANUFACTURER FROM HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.WORKSTATIONID WHERE WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String monitorDetails = "CREATE FUNCTION GCMonitorDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + moni.MONITORTYPE + CHAR(13) + CHAR(10) + 'Resolution : ' + moni.MAXRESOLUTION + CHAR(13) + CHAR(10) + 'Manufacturer : ' + moni.MANUFACTURER + CHAR(13) + CHAR(10) + 'Serial No : ' + moni.SERIALNUMBER FROM MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.WORKSTATIONID  WHERE moni.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String keyboardDetails = "CREATE FUNCTION GCKeyboardDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + kinf.KEYBOARDTYPE + CHAR(13) + CHAR(10) +  'Manufacturer : ' + kinf.MANUFACTURER + CHAR(13) + CHAR(10) + 'Serial No : ' + kinf.KEYBOARDSERIALNUMBER FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.WORKSTATIONID WHERE kinf.WORKSTATIONID = @ID  and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String processorDetails = "CREATE FUNCTION GCProcessorDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Name : ' + pinf.CPUNAME + CHAR(13) + CHAR(10) +  'Speed : ' + CAST(pinf.SPEED AS CHAR(50)) + CHAR(13) + CHAR(10) + 'Vendor : ' + pinf.VENDOR +  CHAR(13) + CHAR(10) + 'Model : ' + pinf.CPUMODEL + CHAR(13) + CHAR(10) + 'No Of Cores : ' + CAST(pinf.NUMBEROFCORES AS CHAR) FROM ProcessorInfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.WORKSTATIONID  WHERE pinf.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		// The GC...Details functions put labelled fields on separate CRLF lines. The upper-case
		// GC...INFO functions below emit one LF-separated line per row, with ';' between fields,
		// so anything that splits them relies on that order of fields.
		String softwareDetails = "CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000)       SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + slist.SOFTWARENAME  FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";

		// The network, processor, memory, disk, drive, physical drive, printer, port and USB
		// scripts all key on WORKSTATIONID = @ID and return VARCHAR(2000). The Details scripts
		// above return NVARCHAR(2000).
		String newtowkinfo = "CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ ninfo.NICNAME+';'+ninfo.ISDHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) WHERE ninfo.WORKSTATIONID = @ID RETURN @result END";
		String processorinfo = "CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String memorymoduleinfo = "CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String harddiskinfo = "CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String driveinfo = "CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String physicaldriveinfo = "CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String printerinfo = "CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String portinfo = "CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String usbinfo = "CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))RETURN @result END";

		// Contract rows are keyed on CONTRACTDETAILS.RESOURCEID and filtered by the helpdesk id of
		// MAINTENANCECONTRACT. The vendor name comes from SDORGANIZATION through VENDORDEFINITION.
		String contractdetails = "CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+SDORGANIZATION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID LEFT JOIN SDORGANIZATION ON SDORGANIZATION.ORG_ID=VENDORDEFINITION.VENDORID WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		// Cost rows are keyed on RESOURCECOST.RESOURCEID. Cost and date are cast to VARCHAR(200)
		// before they are joined with ';'.
		String resourcecost = "CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		// Software rows are filtered by SOFTWARELIST.helpdeskid, not by RESOURCES. Type and
		// category come through SOFTWARELIST.
		String softwareinfo = "CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";

		// The script set is chosen from the server's major version, because SESSION_CONTEXT only
		// exists from major version 13.
		String dbVersion = DBUtilities.getInstance().getDbVersion();
		// With no version string the major version stays 10, which takes the context_info branch
		// below.
		Long sqlVersion = 10L;
		if (dbVersion != null) {
			// The first two characters of the version string are read as the major version, so
			// "15.0.2000" gives 15 and "13.0.5026" gives 13. Those two characters must be digits
			// for parseLong to succeed.
			sqlVersion = Long.parseLong(dbVersion.substring(0, 2));
		}
		//Below major version 13 SESSION_CONTEXT is not available, so the helpdesk id is read from context_info
		if (sqlVersion < 13) {
			// In this branch the helpdesk id is read from context_info of the current session
			// (@@SPID). The caller must have set CONTEXT_INFO to that id on the same connection,
			// or no row matches.
			driveDetails = "CREATE FUNCTION GCDriveDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Capacity : ' + CAST(CEILING(hd.CAPACITY/(1024*1024*1024)) AS CHAR(6)) + 'GB' + CHAR(13) + CHAR(10) + 'Model : ' + hd.MODELNUMBER + CHAR(13) + CHAR(10) + 'Serial No : ' + hd.SERIALNUMBER + CHAR(13) + CHAR(10) + 'Manufacturer : ' + hd.MANUFACTURER FROM HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.WORKSTATIONID WHERE WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			monitorDetails = "CREATE FUNCTION GCMonitorDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + moni.MONITORTYPE + CHAR(13) + CHAR(10) + 'Resolution : ' + moni.MAXRESOLUTION + CHAR(13) + CHAR(10) + 'Manufacturer : ' + moni.MANUFACTURER + CHAR(13) + CHAR(10) + 'Serial No : ' + moni.SERIALNUMBER FROM MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.WORKSTATIONID  WHERE moni.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			keyboardDetails = "CREATE FUNCTION GCKeyboardDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + kinf.KEYBOARDTYPE + CHAR(13) + CHAR(10) +  'Manufacturer : ' + kinf.MANUFACTURER + CHAR(13) + CHAR(10) + 'Serial No : ' + kinf.KEYBOARDSERIALNUMBER FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.WORKSTATIONID WHERE kinf.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			processorDetails = "CREATE FUNCTION GCProcessorDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Name : ' + pinf.CPUNAME + CHAR(13) + CHAR(10) +  'Speed : ' + CAST(pinf.SPEED AS CHAR(50)) + CHAR(13) + CHAR(10) + 'Vendor : ' + pinf.VENDOR +  CHAR(13) + CHAR(10) + 'Model : ' + pinf.CPUMODEL + CHAR(13) + CHAR(10) + 'No Of Cores : ' + CAST(pinf.NUMBEROFCORES AS CHAR) FROM ProcessorInfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.WORKSTATIONID  WHERE pinf.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			softwareDetails = "CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000)       SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + slist.SOFTWARENAME  FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";	  //No I18N
			newtowkinfo = "CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ ninfo.NICNAME+';'+ninfo.ISDHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) WHERE ninfo.WORKSTATIONID = @ID RETURN @result END";
			processorinfo = "CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			memorymoduleinfo = "CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";	//No I18N
			harddiskinfo = "CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			driveinfo = "CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			physicaldriveinfo = "CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			printerinfo = "CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";//No I18N
			portinfo = "CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";//No I18N
			usbinfo = "CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)RETURN @result END";//No I18N
			contractdetails = "CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+SDORGANIZATION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID LEFT JOIN SDORGANIZATION ON SDORGANIZATION.ORG_ID=VENDORDEFINITION.VENDORID WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";	//No I18N
			resourcecost = "CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";							//No I18N
			softwareinfo = "CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
		}

		Connection conn = null;
		Statement stmt = null;
		try {
			RelationalAPI.getInstance();
			// A single connection and statement are used for every drop and create, in the order
			// below.
			conn = DBUtilities.getInstance().getConnection("Get SQL columns"); //No I18N
			stmt = conn.createStatement();

			// Every object gets its own try, so a failed drop or create is printed and the loop
			// goes on with the next one. If the create fails after the drop succeeded, that
			// function stays absent until the next run.
			try {
				// The IF EXISTS guard lets this run repeatedly, since CREATE FUNCTION fails when
				// the name is already taken. The check matches on the name in sysobjects only.
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSoftwareDetails') DROP FUNCTION GCSoftwareDetails"); //No I18N
				stmt.executeUpdate(softwareDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCProcessorDetails') DROP FUNCTION GCProcessorDetails"); //No I18N
				stmt.executeUpdate(processorDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCKeyboardDetails') DROP FUNCTION GCKeyboardDetails"); //No I18N
				stmt.executeUpdate(keyboardDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMonitorDetails') DROP FUNCTION GCMonitorDetails"); //No I18N
				stmt.executeUpdate(monitorDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDriveDetails') DROP FUNCTION GCDriveDetails"); //No I18N
				stmt.executeUpdate(driveDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The view is recreated ahead of from_unixtime and unix_timestamp, which read dd from
			// it on every call.
			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'sdp_DateDiff') DROP VIEW sdp_DateDiff"); //No I18N
				stmt.executeUpdate(dateDiff);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'from_unixtime') DROP FUNCTION from_unixtime"); //No I18N
				stmt.executeUpdate(fromUnixTime);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'unix_timestamp') DROP FUNCTION unix_timestamp"); //No I18N
				stmt.executeUpdate(unixTimeStamp);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'HOUR') DROP FUNCTION HOUR"); //No I18N
				stmt.executeUpdate(hour);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'MINUTE') DROP FUNCTION MINUTE"); //No I18N
				stmt.executeUpdate(minute);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'DATE_FORMAT') DROP FUNCTION DATE_FORMAT"); //No I18N
				stmt.executeUpdate(dateformat);

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCNETWORKINFO') DROP FUNCTION GCNETWORKINFO"); //No I18N
				stmt.executeUpdate(newtowkinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPROCESSORINFO') DROP FUNCTION GCPROCESSORINFO"); //No I18N
				stmt.executeUpdate(processorinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}

			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMEMORYMODULEINFO') DROP FUNCTION GCMEMORYMODULEINFO"); //No I18N
				stmt.executeUpdate(memorymoduleinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}

			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCHARDDISKINFO') DROP FUNCTION GCHARDDISKINFO"); //No I18N
				stmt.executeUpdate(harddiskinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDRIVEINFO') DROP FUNCTION GCDRIVEINFO"); //No I18N
				stmt.executeUpdate(driveinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPHYSICALDRIVEINFO') DROP FUNCTION GCPHYSICALDRIVEINFO"); //No I18N
				stmt.executeUpdate(physicaldriveinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPRINTERINFO') DROP FUNCTION GCPRINTERINFO"); //No I18N
				stmt.executeUpdate(printerinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPORTINFO') DROP FUNCTION GCPORTINFO"); //No I18N
				stmt.executeUpdate(portinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCUSBINFO') DROP FUNCTION GCUSBINFO"); //No I18N
				stmt.executeUpdate(usbinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCCONTRACTDETAILS') DROP FUNCTION GCCONTRACTDETAILS"); //No I18N
				stmt.executeUpdate(contractdetails);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCRESOURCECOST') DROP FUNCTION GCRESOURCECOST"); //No I18N
				stmt.executeUpdate(resourcecost);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSOFTWAREINFO') DROP FUNCTION GCSOFTWAREINFO"); //No I18N
				stmt.executeUpdate(softwareinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The statement is closed before the connection on every path, including after a
			// rethrow.
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
	}

public String getActiveDBServer() throws Exception {
	// The name is looked up once and then served from the cache. The empty table list ties the
	// entry to no table.
	String dbserver =   (String)CacheManager.getCacheRepository().getFromCache("ACTIVEDBSERVER",new ArrayList(),true);
	if (dbserver == null) {
		dbserver = getActiveDBName();
		CacheManager.getCacheRepository().addToCache("ACTIVEDBSERVER",dbserver,new ArrayList());
	}
	return dbserver;
}


public  String getActiveDBName() throws Exception {
	return ConnectionUtil.getActiveDBServer();
}

public String getRequestHandlerClass() throws Exception {
    List tableName = new ArrayList(1);
    tableName.add("CustomReportSettings");
    // The cache entry is tied to CustomReportSettings, so changes to that table can invalidate it.
    String handleClass =   (String)CacheManager.getCacheRepository().getFromCache("REQUESTHANDLER",tableName,true);
    if ( handleClass == null) {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
        sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("CustomReportSettings")){
            // Only the first settings row is read. Any further rows are ignored.
            Row row = dObject.getFirstRow("CustomReportSettings");
            handleClass=(String)row.get("REQUESTHANDLERCLASS");
            
        }
        // "NA" is cached when no class is configured, so a missing value does not trigger a query
        // on every call. Callers must treat "NA" as "none".
        if (handleClass == null) {
            handleClass="NA";
        }
        CacheManager.getCacheRepository().addToCache("REQUESTHANDLER",handleClass,tableName);
    }
    return handleClass;
}

/***
* Returns the Module Names for the Given parent Id 
***/
public Iterator getModuleNamesBasedOnParentId(String parentid)  throws Exception{
    
    // Returns modules under the given parent whose mapping row has a BASE_SMID meeting criteria1.
    // Rows are sorted by MODULE_ID.
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));           
    sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String [] {"MODULE_ID"}, new String [] {"MODULE_ID"}, Join.LEFT_JOIN));    
    Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), parentid, QueryConstants.EQUAL);
    Criteria criteria1 = new Criteria(Column.getColumn("ReportSubModule_Mapping", "BASE_SMID"), null, QueryConstants.NOT_EQUAL);
    Criteria crr = criteria.and(criteria1);
    sql.setCriteria(crr);
    sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
    sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
    sql.addSortColumn(new SortColumn("Report_Modules", "MODULE_ID", true));
    return DataAccessUtil.getInstance().get(sql).getRows("Report_Modules");    
}

/**
 * Uses the same caching pattern as getRequestHandlerClass, with its own cache key "REPORTUTIL" and
 * column REPORTUTILCLASS.
 */
private static String getReportUtilClass() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("CustomReportSettings");
        String handleClass =   (String)CacheManager.getCacheRepository().getFromCache("REPORTUTIL",tableName,true);
        if ( handleClass == null) {
                
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
                sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
                DataObject dObject = DataAccessUtil.getInstance().get(sql);
                if(dObject.containsTable("CustomReportSettings")){
                    Row row = dObject.getFirstRow("CustomReportSettings");
                    handleClass=(String)row.get("REPORTUTILCLASS");
                
                }
                
                if (handleClass == null) {
                        handleClass="NA";
                        
                }
                CacheManager.getCacheRepository().addToCache("REPORTUTIL",handleClass,tableName);
        }
        
        return handleClass;
        
}

/**
 * Each date token pair is resolved by one getFromToDate call, so the from and to values always
 * come from the same computed range. Index 0 is the start and index 1 is the end.
 */
public String fillDate(String query) throws Exception{

    ArrayList ht = null;
    if((query.indexOf("<from_today>") >0) || (query.contains("<to_today>"))){
        ht = getFromToDate("today");
        // replaceAll treats the token as a regex and the date text as a replacement pattern. '$'
        // or '\' in the date text would therefore be interpreted rather than copied.
        query = query.replaceAll("<from_today>",ht.get(0).toString());
        query = query.replaceAll("<to_today>",ht.get(1).toString());
       
    }
    if((query.indexOf("<from_thisweek>") >0) || (query.contains("<to_thisweek>"))){
        ht = getFromToDate("this_week");
        query = query.replaceAll("<from_thisweek>",ht.get(0).toString());
        query = query.replaceAll("<to_thisweek>",ht.get(1).toString());
    }

    if((query.indexOf("<from_lastweek>" )>0)|| (query.contains("<to_lastweek>"))){
        ht =getFromToDate("last_week");
        query = query.replaceAll("<from_lastweek>",ht.get(0).toString());
        query = query.replaceAll("<to_lastweek>",ht.get(1).toString());
    }
    if((query.indexOf("<from_thismonth>") > 0) || (query.contains("<to_thismonth>"))){
        ht = getFromToDate("this_month");
        query = query.replaceAll("<from_thismonth>",ht.get(0).toString());
        query = query.replaceAll("<to_thismonth>",ht.get(1).toString());
    }
    if((query.indexOf("<from_lastmonth>") > 0) || (query.contains("<to_lastmonth>"))){
        ht = getFromToDate("last_month");
        query = query.replaceAll("<from_lastmonth>",ht.get(0).toString());
        query = query.replaceAll("<to_lastmonth>",ht.get(1).toString());
    }
    if((query.indexOf("<from_thisquarter>")>0)|| (query.contains("<to_thisquarter>"))){
    	     ht = getFromToDate("current_quater");
             query = query.replaceAll("<from_thisquarter>",ht.get(0).toString());
             query = query.replaceAll("<to_thisquarter>",ht.get(1).toString());
    }
    if((query.indexOf("<from_lastquarter>")>0)|| (query.contains("<to_lastquarter>"))){
    	     ht = getFromToDate("last_quater");
             query = query.replaceAll("<from_lastquarter>",ht.get(0).toString());
             query = query.replaceAll("<to_lastquarter>",ht.get(1).toString());
    }
    if((query.indexOf("<from_yesterday>") > 0) || (query.contains("<to_yesterday>"))){
        ht = getFromToDate("yesterday");
        query = query.replaceAll("<from_yesterday>",ht.get(0).toString());
        query = query.replaceAll("<to_yesterday>",ht.get(1).toString());
    }
    if((query.indexOf("<from_thisyear>") > 0) || (query.contains("<to_thisyear>"))){
        ht = getFromToDate("this_year");
        query = query.replaceAll("<from_thisyear>",ht.get(0).toString());
        query = query.replaceAll("<to_thisyear>",ht.get(1).toString());
    }
    if((query.indexOf("<from_lastyear>") > 0) || (query.contains("<to_lastyear>"))){
        ht = getFromToDate("last_year");
        query = query.replaceAll("<from_lastyear>",ht.get(0).toString());
        query = query.replaceAll("<to_lastyear>",ht.get(1).toString());
    }
    
    return query;

}


/**
 * A report with no owner, or with owner -1, counts as a default report. An ID absent from the
 * report map gives false.
 */
public boolean isDefaultReport(Long reportId) throws Exception{
    RowMap<String, Object> report = (RowMap) CustomReportUtil.getInstance().getReports().get(reportId);
    if(report != null){
        Long ownerId = report.getLong("OWNERID");
        return ownerId==null || ownerId.equals(-1L);
    }
    return false;
}


    /**
     * Each flag is stored under the user ID followed by a suffix, for example "42_canview". A null
     * userId yields keys starting with "null_".
     */
    public void setUserRole(Long userId,Boolean canView,Boolean canCreate,Boolean canModify,Boolean canDelete,Boolean showCustomSettings,Boolean showQueryReport, Boolean showManageFolder) throws Exception{
        getInstance().setUserReportProperties(userId+"_canview",canView);
        getInstance().setUserReportProperties(userId+"_cancreate",canCreate);
        getInstance().setUserReportProperties(userId+"_canmodify",canModify);
        getInstance().setUserReportProperties(userId+"_candelete",canDelete);
        getInstance().setUserReportProperties(userId+"_showcustomsettings",showCustomSettings);
        getInstance().setUserReportProperties(userId+"_showqueryreport",showQueryReport);
        getInstance().setUserReportProperties(userId+"_showmanagefolder",showManageFolder);
    }
    /**
     * Uses the same caching pattern, with key "REPORTSCHEDULER", but reads through ResourcesUtil
     * instead of DataAccessUtil.
     */
    public String getRequestSchedulerClass() throws Exception {
    List tableName = new ArrayList(1);
    tableName.add("CustomReportSettings");
      String handleClass =   (String)CacheManager.getCacheRepository().getFromCache("REPORTSCHEDULER",tableName,true);
    if ( handleClass == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomReportSettings"));
             sql.addSelectColumn(new Column("CustomReportSettings", "*"));
             DataObject dObject = ResourcesUtil.getInstance().get(sql);
             if(dObject.containsTable("CustomReportSettings")){
                Row row = dObject.getFirstRow("CustomReportSettings");
                handleClass=(String)row.get("REPORTSCHEDULERCLASS");
                
             }
             if (handleClass == null) {
             handleClass="NA";
             }
        CacheManager.getCacheRepository().addToCache("REPORTSCHEDULER",handleClass,tableName);
    }
    
    return handleClass;
}


    /**
     * Exceptions are only printed, so on any failure the caller gets an empty map rather than an
     * error. Criteria are set before the joins are added, which is fine because nothing runs until
     * getModifiedData.
     */
    public LinkedHashMap getData4DrillDownRpt(String identifier,String filter)
    {
    	LinkedHashMap mapToBeReturned = new LinkedHashMap();
    	try
    	{
    	    SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
    	    
    	    Criteria crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);
    	    
    	    sqlImpl=this.getCriteriaforSelectQuery(sqlImpl, crit, filter);
    	    
    	    sqlImpl=this.getSelectQueryJoin(sqlImpl);
    	    
    	    sqlImpl = this.getSelectandSortColumn(sqlImpl);
    	    
    	    sqlImpl = this.getGroupByClause(sqlImpl,identifier);
    	    mapToBeReturned=this.getModifiedData(sqlImpl,identifier);
    	    
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return mapToBeReturned;
    }
    
    /**
     * Keys are stored as their toString() form. Two keys with the same string keep only the value
     * met later. The order follows the HashMap's iteration order, not insertion order.
     */
    private LinkedHashMap convertMap(HashMap map)
    {
    	Set set = map.keySet();
		Iterator itr = set.iterator();
		LinkedHashMap mapToReturn = new LinkedHashMap(); 
		while(itr.hasNext())
		{
			Object obj=itr.next();
			String key=obj.toString();
			mapToReturn.put(key,map.get(obj));
		}
		return mapToReturn;
    }
    
    /**
     * Filter format is KEY=VALUE pairs joined by '&', for example "TECH=5&PRIO=null". A pair
     * without '=' is split on '@' instead. Every matching condition is ANDed onto crit, and
     * unknown keys are ignored.
     */
    private SelectQueryImpl getCriteriaforSelectQuery(SelectQueryImpl sqlImpl, Criteria crit, String filter) throws Exception {
        String[] crit1 = null;
        String[] crit2 = null;
        String[] crit3 = null;
        Object nullObj = null;
        Column dtCol=null;
        Criteria criter=null;
        
    	if(filter != null){
  	crit1 = filter.split("&");
		for(int k =0 ; k < crit1.length ; k++){
			crit2 = crit1[k].split("=");
			if(crit2.length <= 1){
				crit2=crit1[k].split("@");
			}
			if(crit2[0].equals("dateCrit")){
			
			    	// Holds the parsed day bounds for this one dateCrit pair, so a second dateCrit
			    	// pair starts from an empty map.
			    	Map map = new LinkedHashMap();
			    // dateCrit value is "type;from;to", with from and to in yyyy/MM/dd form. A type of
			    // "-1" adds no date condition at all.
			    crit3=crit2[1].split(";");
                          if( ! crit3[0].equals("-1")){
                          	    try{
                          		// Bounds are filled only when all three parts are present. A parse
                          		// failure is printed and leaves the map without bounds.
                          		if(crit3.length ==3){
                          		    // The from day starts at 00:00:00 and the to day ends at
                          		    // 23:59:59, so both end days are fully inside the range.
                          		    String dateStr_1 = crit3[1] + " 00:00:00";
                          		    String dateStr_2 = crit3[2] + " 23:59:59";
                          		    	Long fromTime = new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss"));
                          		    	Long toTime = new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss"));
                          		    map.put("fromdate", new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss")));
                          		    map.put("todate", new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss")));
                          		}
                          	    }catch(Exception e){
                             
                          		e.printStackTrace();
                          	    }
                          	    
			// Type codes map to columns: 1 created, 2 responded, 3 due by, 4 completed, 5
			// resolved.
			if(crit3[0].equals("2")){
			    dtCol = Column.getColumn("WorkOrder","RESPONDEDTIME");
			}
			else if(crit3[0].equals("1")){
			    dtCol = Column.getColumn("WorkOrder","CREATEDTIME");
			}
			else if(crit3[0].equals("3")){
			    dtCol=Column.getColumn("WorkOrder","DUEBYTIME");
			}
			else if(crit3[0].equals("4")){
			    dtCol=Column.getColumn("WorkOrder","COMPLETEDTIME");
			}
			else if(crit3[0].equals("5")){
			    dtCol=Column.getColumn("WorkOrder","RESOLVEDTIME");
			}

			    criter =  new Criteria(dtCol,  (Long)map.get("fromdate"), QueryConstants.GREATER_EQUAL);
                                criter = criter.and(new Criteria(dtCol,  (Long)map.get("todate"), QueryConstants.LESS_EQUAL));
                                crit =crit.and(criter) ;
                          }
			}
			if(crit2[0].equals("TECH")){
			    // The literal value "null" selects rows whose column is null rather than parsing a
			    // number. The same rule holds for every ID key below.
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),nullObj, QueryConstants.EQUAL);
                                    }
			    else {
				criter=new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(crit2[1]), QueryConstants.EQUAL);
                                   
                                    }
			    
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("LVL")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),nullObj, QueryConstants.EQUAL);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),new Long(crit2[1]), QueryConstants.EQUAL);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("CAT")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),nullObj, QueryConstants.EQUAL);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),new Long(crit2[1]), QueryConstants.EQUAL);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("PRIO")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),nullObj, QueryConstants.EQUAL);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),new Long(crit2[1]), QueryConstants.EQUAL);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("STAT")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),nullObj, QueryConstants.EQUAL);
                                    }
			    else{
			    	// Status is the only ID parsed as Integer. The others are parsed as Long.
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),new Integer(crit2[1]), QueryConstants.EQUAL);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("MODE")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrder","MODEID"),nullObj, QueryConstants.EQUAL);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrder","MODEID"),new Long(crit2[1]), QueryConstants.EQUAL);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("IMP")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),nullObj, QueryConstants.EQUAL);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),new Long(crit2[1]), QueryConstants.EQUAL);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("URG")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),nullObj, QueryConstants.EQUAL);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),new Long(crit2[1]), QueryConstants.EQUAL);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("TYPE")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),nullObj, QueryConstants.EQUAL);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),new Long(crit2[1]), QueryConstants.EQUAL);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("SLA")){
			    // Boolean.valueOf gives true only for "true", ignoring case. Any other value
			    // filters for ISOVERDUE false.
			    criter=new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),Boolean.valueOf(crit2[1]), QueryConstants.EQUAL);
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("SITE")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrder","SITEID"),nullObj, QueryConstants.EQUAL);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrder","SITEID"),new Long(crit2[1]), QueryConstants.EQUAL);
			    }
			    crit=crit.and(criter);
			}
		}
        }
        // Runs after every filter condition is ANDed in, so the query carries the ISPARENT
        // condition plus the whole filter.
        sqlImpl.setCriteria(crit);
        // Site restriction is added only for restricted access. It runs after setCriteria, so it
        // applies to a query that already holds the filter criteria.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            CustomReportDesigner reportDesigner = new CustomReportDesigner();
            reportDesigner.addSiteCriteria(sqlImpl,null,ServiceDeskUtil.getInstance().getUserId(),"WorkOrder",false);
        }
        
        return sqlImpl;
    }


    /**
     * Every join goes from a table already in the query, so the order matters. SDUser must precede
     * AaaUser, and SiteDefinition must precede SDOrganization. The filter columns on
     * WorkOrderStates depend on join1.
     */
    private SelectQueryImpl getSelectQueryJoin(SelectQueryImpl sqlImpl)
    {
    	//adding join for tables
    	   Join join1 = new Join("WorkOrder", "WorkOrderStates",new String [] {"WORKORDERID"},new String [] {"WORKORDERID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join1);
           Join join2 = new Join("WorkOrderStates", "SDUser",new String [] {"OWNERID"},new String [] {"USERID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join2);
           Join join3 = new Join("SDUser", "AaaUser",new String [] {"USERID"},new String [] {"USER_ID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join3);
           Join join4 = new Join("WorkOrderStates", "CategoryDefinition",new String [] {"CATEGORYID"},new String [] {"CATEGORYID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join4);
           Join join5 = new Join("WorkOrderStates", "PriorityDefinition",new String [] {"PRIORITYID"},new String [] {"PRIORITYID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join5);
           Join join6 = new Join("WorkOrderStates", "LevelDefinition",new String [] {"LEVELID"},new String [] {"LEVELID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join6);
           Join join7 = new Join("WorkOrderStates", "StatusDefinition",new String [] {"STATUSID"},new String [] {"STATUSID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join7);
           Join join8 = new Join("WorkOrder", "ModeDefinition",new String [] {"MODEID"},new String [] {"MODEID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join8);
           Join join9 = new Join("WorkOrderStates", "ImpactDefinition",new String [] {"IMPACTID"},new String [] {"IMPACTID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join9);
           Join join10 = new Join("WorkOrderStates", "UrgencyDefinition",new String [] {"URGENCYID"},new String [] {"URGENCYID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join10);
           Join join11 = new Join("WorkOrderStates", "RequestTypeDefinition",new String [] {"REQUESTTYPEID"},new String [] {"REQUESTTYPEID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join11);
           Join join12 = new Join("WorkOrder", "SiteDefinition",new String [] {"SITEID"},new String [] {"SITEID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join12);
           // Links the site to its organization by matching SITEID against ORG_ID.
           Join join13 = new Join("SiteDefinition", "SDOrganization",new String [] {"SITEID"},new String [] {"ORG_ID"}, Join.LEFT_JOIN);
           sqlImpl.addJoin(join13);
    	return sqlImpl;
    }

    /**
     * Adds three counts of WORKORDERID. The third carries the alias "TEMP" and is the one used for
     * sorting.
     */
    private SelectQueryImpl getSelectandSortColumn(SelectQueryImpl sqlImpl)
    {
    	//Add select Column
    	 sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID").count());
    	 sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID").count());
    	 
    	 Column woCnt = Column.getColumn("WorkOrder","WORKORDERID").count();
    	 woCnt.setTableAlias("TEMP");
    	 sqlImpl.addSelectColumn(woCnt);
    	
    	 //add Sort Column
           SortColumn sc = new SortColumn(woCnt, false);
           sqlImpl.addSortColumn(sc);

    	return sqlImpl;
    
    }

    /**
     * Adds the ID and name columns for identifier to the select list and groups on the same
     * columns.
     */
    private SelectQueryImpl getGroupByClause(SelectQueryImpl sqlImpl, String  identifier) throws Exception
	{
		List list = new ArrayList(3); 
		
		if (identifier.equals("Technician"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			
			
			// Every selected column is also grouped on; the name comes before the ID in the
			// group-by list.
			list.add(Column.getColumn("AaaUser", "FIRST_NAME"));
			list.add(Column.getColumn("AaaUser", "USER_ID"));
		}
		else if (identifier.equals("Category"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
			sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
			
			
			list.add(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
			list.add(Column.getColumn("CategoryDefinition", "CATEGORYID"));
		}
		else if (identifier.equals("Priority"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
			sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
			
			
			list.add(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
			list.add(Column.getColumn("PriorityDefinition", "PRIORITYID"));
		}
		else if (identifier.equals("Level"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
			sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
			
			
			list.add(Column.getColumn("LevelDefinition", "LEVELNAME"));
			list.add(Column.getColumn("LevelDefinition", "LEVELID"));
		}
		else if (identifier.equals("Status"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
			
			list.add(Column.getColumn("StatusDefinition", "STATUSNAME"));
			list.add(Column.getColumn("StatusDefinition", "STATUSID"));
		}
		else if (identifier.equals("Mode"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
			sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
			
			
			list.add(Column.getColumn("ModeDefinition", "MODENAME"));
			list.add(Column.getColumn("ModeDefinition", "MODEID"));
		}
		else if (identifier.equals("Impact"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));
			sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));
			
			
			list.add(Column.getColumn("ImpactDefinition", "NAME"));
			list.add(Column.getColumn("ImpactDefinition", "IMPACTID"));
		}
		else if (identifier.equals("Urgency"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition", "URGENCYID"));
			sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition", "NAME"));
			
			list.add(Column.getColumn("UrgencyDefinition", "NAME"));
			list.add(Column.getColumn("UrgencyDefinition", "URGENCYID"));
		}
		else if (identifier.equals("Type"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
			sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition", "NAME"));
			
			list.add(Column.getColumn("RequestTypeDefinition", "NAME"));
			list.add(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
		}
		else if (identifier.equals("SLA"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
			
			list.add(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
		}
		else if (identifier.equals("Site"))
		{
			// Site groups on both site IDs as well as the organization name and ID.
			sqlImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			sqlImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
			sqlImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
			
			list.add(Column.getColumn("WorkOrder", "SITEID"));
			list.add(Column.getColumn("SiteDefinition", "SITEID"));
			list.add(Column.getColumn("SDOrganization", "NAME"));
			list.add(Column.getColumn("SDOrganization", "ORG_ID"));
		}
		else if (identifier.equals("Stat"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
			
			list.add(Column.getColumn("StatusDefinition", "ISPENDING"));
		}
		
		
		// An unknown identifier leaves the list empty, so no grouping column is added.
		GroupByClause gbc = new GroupByClause(list);
		sqlImpl.setGroupByClause(gbc);
		
		
		Range range = new Range(1,0);
		sqlImpl.setRange(range);
		
		return sqlImpl;
	}
    /**
     * Runs a grouped query and maps "name;id" to its ticket count; identifier must use the same
     * names as getGroupByClause, whose select columns are read here.
     */
    private LinkedHashMap getModifiedData(SelectQueryImpl sqlImpl, String identifier) 
	{
			
			CVTableModel cvTableModel = null;
			try
			{
							   
				cvTableModel = getTableModel(sqlImpl);
							
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			LinkedHashMap result = new LinkedHashMap();
			
			for ( int i = 0; i < cvTableModel.getRowCount(); i++)
			{
				// Row values are looked up by the column's string form.
				LinkedHashMap hm = convertMap((HashMap)cvTableModel.getRow(i));
									
				String val = null;
				String val1 = null;
				Long val2 = new Long(0);
				Integer cnt= new Integer(0);
				
				if (identifier.equals("Technician"))
				{
					val1 = (String)hm.get(Column.getColumn("AaaUser", "FIRST_NAME").toString());
					// A missing name becomes "Not Assigned" and a missing ID prints as "null",
					// e.g. "Not Assigned;null"; getTicketDetails takes the same "null" text as a
					// filter on a null column.
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("AaaUser", "USER_ID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Level"))
				{
					val1 = (String)hm.get(Column.getColumn("LevelDefinition", "LEVELNAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("LevelDefinition", "LEVELID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Category"))
				{
					val1 = (String)hm.get(Column.getColumn("CategoryDefinition", "CATEGORYNAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("CategoryDefinition", "CATEGORYID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Priority"))
				{
					val1 = (String)hm.get(Column.getColumn("PriorityDefinition", "PRIORITYNAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("PriorityDefinition", "PRIORITYID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Status"))
				{
					val1 = (String)hm.get(Column.getColumn("StatusDefinition", "STATUSNAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("StatusDefinition", "STATUSID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Mode"))
				{
					val1 = (String)hm.get(Column.getColumn("ModeDefinition", "MODENAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("ModeDefinition", "MODEID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Site"))
				{
					val1 = (String)hm.get(Column.getColumn("SDOrganization", "NAME").toString());
					if (val1 == null)
					{
						// Site rows use their own fallback text.
						val1 = "Not in any site";
					}
					val2 = (Long)hm.get(Column.getColumn("SDOrganization", "ORG_ID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Impact"))
				{
					val1 = (String)hm.get(Column.getColumn("ImpactDefinition", "NAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("ImpactDefinition", "IMPACTID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Urgency"))
				{
					val1 = (String)hm.get(Column.getColumn("UrgencyDefinition", "NAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("UrgencyDefinition", "URGENCYID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Type"))
				{
					val1 = (String)hm.get(Column.getColumn("RequestTypeDefinition", "NAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("SLA"))
				{
					// Keys here are "Violated;true" or "Not Violated;false".
					Boolean  val4 = (Boolean)hm.get(Column.getColumn("WorkOrderStates", "ISOVERDUE").toString());
					
					if (!val4)
					{
						val1 = "Not Violated";
					}
					else
					{
						val1 = "Violated";
					}
					val = val1+";"+ val4;
				}
				else if (identifier.equals("Stat"))
				{
					// Keys here are "Pending;true" or "Completed;false".
					Boolean  val4 = (Boolean)hm.get(Column.getColumn("StatusDefinition", "ISPENDING").toString());
					if (!val4)
					{
						val1 = "Completed";
					}
					else
					{
						val1 = "Pending";
					}
					val = val1+";"+ val4;
				}
                                
				
				// The count is read under this literal key, so the query passed in must already
				// select that aggregate.
				cnt = (Integer)hm.get("COUNT(WorkOrder.WORKORDERID)");
				// A later row with the same key replaces the earlier count but keeps the key's
				// first position.
				result.put(val, cnt);
			}
			return result;
	}
    /**
     * Lists tickets that match the filters in lhm, within the current role restriction.
     */
    public ArrayList getTicketDetails(LinkedHashMap lhm) throws Exception 
   	{
   	  
	   	SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
	   	
	   	// Every filter below is ANDed onto this ISPARENT criterion.
	   	Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);		
	   	
   		// Keys are matched by their string form and unknown keys are ignored; each value is turned
   		// into a string before it is parsed.
   		Set keyVal = lhm.keySet();
   		
   		Iterator iter = keyVal.iterator();
   		
   		String key = null;
   		String value = null;
   		Object obj = null;
   		Object nullObj = null;
   		
		ArrayList resultList = new ArrayList(); 
   		
		Criteria criter = null;
		 
		Criteria siteCrit = null; 
		
		String[] crit3 = null;
		Column dtCol = null;
		while(iter.hasNext())
   		{
   			obj = iter.next();
   			key = obj.toString();
   			value = (lhm.get(obj)).toString();
   			
   			
   			// A "dateCrit" value is "code;filterId" or "code;yyyy/MM/dd;yyyy/MM/dd"; the code
   			// picks the date column.
   			if (key.equals("dateCrit"))
   			{
   				Map map = new LinkedHashMap();
			   	crit3	= value.split(";");
				// A code of "-1" turns the date filter off, and no date criteria are added.
				if(!crit3[0].equals("-1"))
				{
				try {
					if(crit3.length == 2 )
					{
						 // The two-part form maps a filter ID to its name, lowercases it and turns
						 // spaces into underscores before asking DateTime for the from and to
						 // times.
						 String filter_type = getDateFilterTypeName(new Long(crit3[1]));
						 filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
						 Hashtable ht = DateTime.determine_From_To_Times(filter_type);
						 
						 map.put("fromdate",ht.get("date1"));
						 map.put("todate",ht.get("date2"));
					}
					else if(crit3.length == 3 )
					{
					 // The three-part form covers whole days: from 00:00:00 on the first date to
					 // 23:59:59 on the second.
					 String dateStr_1 = crit3[1]+" 00:00:00";
					 String dateStr_2 =crit3[2]+" 23:59:59";
					 Long from = new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss"));
					 Long to = new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss"));
					 map.put("fromdate",new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss")));
					 map.put("todate",new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss")));
					}
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				
			    // Codes: 1 created, 2 responded, 3 due by, 4 completed, 5 resolved.
			    if (crit3[0].equals("2") )
					 {
				       dtCol = Column.getColumn("WorkOrder", "RESPONDEDTIME");
					} 
			    else if (crit3[0].equals("1") )
					 {
				       dtCol = Column.getColumn("WorkOrder", "CREATEDTIME");
					}
			    else if (crit3[0].equals("3") )
				 {
			       dtCol = Column.getColumn("WorkOrder", "DUEBYTIME");
				 }
			    else if (crit3[0].equals("4") )
				 {
			       dtCol = Column.getColumn("WorkOrder", "COMPLETEDTIME");
				 }
			    else if (crit3[0].equals("5") )
					 {
				       dtCol = Column.getColumn("WorkOrder", "RESOLVEDTIME");
					 }
				// The from and to bounds are ANDed together, then onto the running criteria.
				criter = new Criteria(dtCol, (Long)map.get("fromdate"), QueryConstants.GREATER_EQUAL);
				criter = criter.and(new Criteria(dtCol, (Long)map.get("todate"), QueryConstants.LESS_EQUAL));
				crit = crit.and(criter);
			   
				}
   			} 
   			
   			if (key.equals("TECH"))
   			{
   				// The text "null" builds a criterion against a null value, so tickets with no
   				// value in that column can be listed; any other value must parse as a Long.
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), nullObj, QueryConstants.EQUAL);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), new Long(value), QueryConstants.EQUAL);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("LVL"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "LEVELID"), nullObj, QueryConstants.EQUAL);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "LEVELID"), new Long(value), QueryConstants.EQUAL);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("CAT"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), nullObj, QueryConstants.EQUAL);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), new Long(value), QueryConstants.EQUAL);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("PRIO"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "PRIORITYID"), nullObj, QueryConstants.EQUAL);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "PRIORITYID"), new Long(value), QueryConstants.EQUAL);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("STAT"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), nullObj, QueryConstants.EQUAL);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), new Long(value), QueryConstants.EQUAL);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("MODE"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrder", "MODEID"), nullObj, QueryConstants.EQUAL);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrder", "MODEID"), new Long(value), QueryConstants.EQUAL);
   				}
			   crit = crit.and(criter);
   			}
			if (key.equals("IMP"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "IMPACTID"), nullObj, QueryConstants.EQUAL);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "IMPACTID"), new Long(value), QueryConstants.EQUAL);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("URG"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "URGENCYID"), nullObj, QueryConstants.EQUAL);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "URGENCYID"), new Long(value), QueryConstants.EQUAL);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("TYPE"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "REQUESTTYPEID"), nullObj, QueryConstants.EQUAL);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "REQUESTTYPEID"), new Long(value), QueryConstants.EQUAL);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("SLA"))
   			{
				// Boolean.valueOf gives TRUE only for "true", ignoring case; every other value
				// filters on FALSE.
				criter = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.valueOf(value), QueryConstants.EQUAL);
			   		
			   crit = crit.and(criter);
   			}  
			if (key.equals("SITE"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrder", "SITEID"), nullObj, QueryConstants.EQUAL);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrder", "SITEID"), new Long(value), QueryConstants.EQUAL);
   				}
			   crit = crit.and(criter);
   			}  
			
      	}
   		
		sqlImpl.setCriteria(crit);
		// WorkOrderStates is joined because most filters and the selected columns read from it.
		Join join1 = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
		sqlImpl.addJoin(join1);
   		Join join2 = new Join("WorkOrderStates","PriorityDefinition",new String[]{"PRIORITYID"},new String[]{"PRIORITYID"},Join.LEFT_JOIN);
		sqlImpl.addJoin(join2);
   		Join join3 = new Join("WorkOrderStates","StatusDefinition",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN);
		sqlImpl.addJoin(join3);
		Join join4 = new Join("WorkOrderStates","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
		sqlImpl.addJoin(join4);
		
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
   		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
   		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
   		sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
  		sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
  		sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
  		sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));

		
        // The role restriction comes from a bridge class loaded by name at runtime and names
        // WorkOrder_Queue, so join4 above must stay; it is ANDed last and the criteria set again
        // so the final query carries both the filters and the restriction.
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
		siteCrit = sdpBridge.getRestrictionRoleCriteria("WorkOrder","WorkOrderStates","WorkOrder_Queue");
		crit = crit.and(siteCrit);
		sqlImpl.setCriteria(crit);
		
		sqlImpl.setRange(new Range(1,0));
		CVTableModel cvTableModel = null;
		
		Long woID = null;
		String title = null;
		String priority = null;
		String status = null;
		Boolean isServiceReq = null;
		try
		{
			cvTableModel = getTableModel(sqlImpl);
			
			// Each row becomes a map with the keys WORKORDERID, TITLE, PRIORITY, STATUS and
			// ISSERVICEREQ.
			for ( int j = 0; j < cvTableModel.getRowCount(); j++)
			{
				LinkedHashMap hm = convertMap((HashMap)cvTableModel.getRow(j));	
				LinkedHashMap tktDtls = new LinkedHashMap();
				woID = (Long)hm.get("WorkOrder.WORKORDERID");
				title = (String)hm.get(Column.getColumn("WorkOrder", "TITLE").toString());
				priority = (String)hm.get(Column.getColumn("PriorityDefinition", "PRIORITYNAME").toString());
				status = (String)hm.get(Column.getColumn("StatusDefinition", "STATUSNAME").toString());
				isServiceReq = (Boolean)hm.get("WorkOrder.IS_CATALOG_TEMPLATE");
				
				tktDtls.put("WORKORDERID",woID);
				tktDtls.put("TITLE",title);
				tktDtls.put("PRIORITY",priority);
				tktDtls.put("STATUS",status);
				tktDtls.put("ISSERVICEREQ",isServiceReq);
				
				resultList.add(tktDtls);
			}			}
		catch (Exception e)
		{
			// On failure the rows collected so far are returned.
			e.printStackTrace();
		}
		
   		return resultList;
   	}
    public String convertToTimeFormat(String longValue) throws Exception 
	{
		long millies = new Long(longValue).longValue();
		
		// Seconds are dropped and minutes are not padded: 5,400,000 ms gives "1 : 30", 3,900,000
		// ms gives "1 : 5".
		long minutes = (millies / 60000);
		
		long hour = minutes / 60;
		minutes = minutes % 60;
		return new String(hour + " : " + minutes  );
	}
	public String convertBytesToMB(String byteValues) throws Exception
	{
		Long bytes = new Long(byteValues);
		// Integer division truncates: 5,242,880 gives "5 MB", 1,048,575 gives "0 MB".
		return new String(bytes.longValue() / (1024*1024)+" MB");
	}
	public Long convertMBToBytes(String memoryValue) throws Exception
	{
		// Only the exact text "MB" is removed; e.g. "5 MB" gives 5,242,880 bytes.
		String tmp = memoryValue.replaceAll("MB","").trim();
		Long mb = new Long(tmp);
		long megabyte = mb.longValue();
		return new Long(megabyte*1024*1024);
	}

	public Long convertToMS(String hourminutes) throws Exception
	{
		// The input needs a colon; only the first two parts are read, and trimming lets "1 : 30"
		// from convertToTimeFormat be read back.
		String[] hhmm = hourminutes.split(":");
		
		long hours = new Long(hhmm[0].trim()).longValue();
		long minutes = new Long(hhmm[1].trim()).longValue();
		
		// "1:30" gives 90 minutes, which is 5,400,000 ms.
		minutes = minutes + hours*60;
		
		return new Long(minutes*60000);
	}

    /**
     * Reads the cached GlobalConfig rather than the database. This is true only when
     * REPORTS/PRINT_OVERFLOW_HEADER is "true" in any letter case. A missing row gives false.
     */
    public boolean isPrintOverFlowEnabled() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "REPORTS", QueryConstants.EQUAL);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PRINT_OVERFLOW_HEADER", QueryConstants.EQUAL);
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String print_enabled = null;
        Object obj =  globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", criteria.and(criteria1));
        if(obj != null) {
            print_enabled = obj.toString();
            if(print_enabled.equalsIgnoreCase("true")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Clears the shared static list first, so repeated calls do not pile up entries. The returned
     * list is that shared instance, not a copy.
     */
    public ArrayList<String> initReservedTableList() throws Exception {
    	reservedTableList.clear();
    	reservedTableList.add("AaaAccHttpSession");
    	reservedTableList.add("AaaPassword");
    	reservedTableList.add("RememberMeDetails");
    	reservedTableList.add("CustomFunctionDetails");
    	reservedTableList.add("AdminAuditHistoryJson");
    	reservedTableList.add("MobileAuthKey");
    	reservedTableList.add("COMMONPASSWORD");
    	reservedTableList.add("PasswordInfo");
    	reservedTableList.add("BackupSchedule");
    	reservedTableList.add("ChatJson");
    	// These tables are reserved only in an MDH setup.
    	if(MDHSettings.getInstance().isMDHSetup()) {
    		reservedTableList.add("UserAdditionalFields_multiselect");
    		reservedTableList.add("UserAdditionalFields_history");
    		reservedTableList.add("UserAdditionalFields_historydiff");
    		reservedTableList.add("CustomPickListValues");
    	}
    	return reservedTableList;
    }

    private void initReservedKeywordsList() throws Exception {
        String dbType = getActiveDBServer();
        
        reservedKeywordsList.add("update");
        reservedKeywordsList.add("insert");
        reservedKeywordsList.add("delete");
        reservedKeywordsList.add("alter");
        reservedKeywordsList.add("drop");
        reservedKeywordsList.add("truncate");
        reservedKeywordsList.add("into");
        reservedKeywordsList.add("create");

        // Only mssql, mysql and postgres are accepted. Any other type throws after the eight
        // common keywords have already been added.
        if ("mssql".equals(dbType)) {
            reservedKeywordsList.add("exec");
            reservedKeywordsList.add("xp_cmdshell");
            reservedKeywordsList.add("sp_rename");
        } else if ("mysql".equals(dbType)) {
            reservedKeywordsList.add("load_file");
            reservedKeywordsList.add("infile");
        }  else if ("postgres".equals(dbType)) {
            reservedKeywordsList.add("exec");
            reservedKeywordsList.add("copy");
        } else  {
            logger.log(Level.SEVERE, "Unsupported DB Type: {0}", dbType);
            throw new Exception("Unsupported DB Type: "+dbType);
        }
    }

    /**
     * The class is loaded by reflection at run time. Returns null when it cannot be loaded or any
     * call fails.
     */
    public String isFileProtectionRequired() {
        String isFileProtectionRequired= null;
        try {
            Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
            Method getInstance = PIIUtil.getMethod("getInstance");
            Object userObj = getInstance.invoke(PIIUtil);
            Method method = userObj.getClass().getMethod("isFileProtectionRequired");
            isFileProtectionRequired = (String)method.invoke(userObj);
        }catch(Exception e) {
            logger.log(Level.INFO, "Exception while obtaining file protection required status");
            e.printStackTrace();
        }
        return isFileProtectionRequired;
    }

    /**
     * A non-null userId gets that user's file-protection password, with true passed as the Boolean
     * argument. A null userId gets the common password. Returns null on any failure.
     */
    public String getPasswordForUserId(Long userId) {
        String password= null;
        try {

            if(userId != null) {
                Class UserAdminUtil = Class.forName("com.adventnet.servicedesk.setup.util.UserAdminUtil");
                Method getInstance = UserAdminUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(UserAdminUtil);
                Method method = userObj.getClass().getMethod("getFileProtectPassword", Long.class, Boolean.class);
                password =(String)method.invoke(userObj, userId, true);
            }else {
                Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
                Method getInstance = PIIUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(PIIUtil);
                Method method = userObj.getClass().getMethod("getCommonFileProtectPassword");
                password = (String)method.invoke(userObj);
            }

        }catch(Exception e) {
            logger.log(Level.INFO, "Exception while obtaining password for userId "+userId);
            e.printStackTrace();
        }
        return password;
    }

    public void zipTheFile(String inputFile, String destination, String password) throws Exception{
        try {
            ZipFile zipFile = new ZipFile(destination);
            File sourceFile = new File(inputFile);
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(0);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(8);
            parameters.setCompressionLevel(5);
            parameters.setPassword(password);
            zipFile.addFile(sourceFile, parameters);
        }catch(Exception e) {
            throw new Exception("Exception while zipping the input file "+inputFile);
        }
    }

    public ByteArrayOutputStream zipTheStream(ByteArrayOutputStream byteArrayOutputStream, String password,String fileType){
        ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
        ZipOutputStream zipOS = new ZipOutputStream(zippedData);
        try {
           
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(0);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(8);
            parameters.setCompressionLevel(5);
            parameters.setSourceExternalStream(true);
            // The entry name is the current time in milliseconds plus the lower-cased type, so a
            // null fileType throws here and is caught below.
            parameters.setFileNameInZip(System.currentTimeMillis()+"."+fileType.toLowerCase());
            parameters.setPassword(password);
            long length = byteArrayOutputStream.size();
             int offset = 0;
             int chunkSize ;
             // write the data in chunks of at most 1 MB
             if(length > (1024 * 1024)){
                chunkSize= (1024 * 1024);
             }else{
                 chunkSize = byteArrayOutputStream.size();
             }
             ZipEntry entry = new ZipEntry(System.currentTimeMillis()+"."+fileType.toLowerCase());
             zipOS.putNextEntry(new File(System.currentTimeMillis()+"."+fileType.toLowerCase()), parameters);
            // For an empty stream the length and chunk size are both 0, so nothing is written and
            // the archive holds an empty entry.
            while(offset<length){
                zipOS.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                offset += chunkSize;
                // The chunk stays at 1 MB while more than 1 MB remains. Otherwise it shrinks to
                // exactly the remaining bytes, so the last write ends at the buffer's end.
                if((length - offset) > chunkSize){
                    chunkSize = chunkSize;
                }else{
                    chunkSize = byteArrayOutputStream.size() - offset;
                }
            }
            zipOS.closeEntry();
            zipOS.finish();
            
        }catch(Exception e) {
            logger.log(Level.INFO, "Exception while trying to zip report file");
            e.printStackTrace();
        }finally{
            // Closing a ByteArrayOutputStream has no effect, so the returned buffer can still be
            // read after this.
            IOUtils.closeQuietly(zipOS);
            IOUtils.closeQuietly(zippedData);
        }
        return zippedData;
    }

    /**
     * Exports every page, writes nulls as empty text, and uses the designer of the user from
     * ServiceDeskUtil.
     */
    public ByteArrayOutputStream export(String sqlQuery, String exportFormat, String reportTitle, DefaultReportCustomizer rendererClass) throws Exception{
        Properties prop = new Properties();
        prop.setProperty("EXPORT_ALL_PAGES", "true");
        prop.setProperty("report_type", exportFormat);
        prop.setProperty("SQL_QUERY", sqlQuery);
        prop.setProperty("replace_null_as", "");
        prop.put("is_from_flexi_export",Boolean.TRUE);
        CoreReportDesigner crd = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId());
        return crd.generateSQLReport(null, reportTitle, true, prop, rendererClass, false);
    }

    /**
     * Types are matched exactly in upper case. Any other value gives the bare millisecond
     * timestamp with no extension.
     */
    public String getReportFileName(String fileType){
        String fileName = System.currentTimeMillis()+"";

        if("PDF".equals(fileType)){
            fileName = fileName+".pdf";
        }else if("XLS".equals(fileType)){
            fileName = fileName+".xls";
        }else if("CSV".equals(fileType)){
            fileName = fileName+".csv";
        }else if("HTML".equals(fileType)){
            fileName = fileName+".html";
        }
        return fileName;
    }

    public CoreReportDesigner getDesignerObject(Long userId,HttpServletRequest req) throws Exception{
        return DesignerObject.getDesignerObject(userId);
    }

    public DataObject getWidgetDetailsDO(Long reportId) throws Exception {
        DataObject widgetDO = null;
        try {
            // A null reportId returns null, and so does any query failure, which is only printed.
            if(reportId != null){
                SelectQueryImpl widgetSql = new SelectQueryImpl(new Table("Widgets"));
                String cols1[] = {"WIDGETID"};
                String cols2[] = {"WIDGETID"};
                Join reportWidgetJoin = new Join("Widgets", "ReportWidget", cols1,cols2,Join.LEFT_JOIN);
                widgetSql.addJoin(reportWidgetJoin);
                widgetSql.addSelectColumn(Column.getColumn("Widgets", "*"));
                widgetSql.addSelectColumn(Column.getColumn("ReportWidget", "*"));
                Column reportCol = Column.getColumn("ReportWidget", "REPORTID");
                Criteria widgetCriteria = new Criteria(reportCol,reportId,QueryConstants.EQUAL);
                widgetSql.setCriteria(widgetCriteria);
                widgetDO=DataAccessUtil.getInstance().get(widgetSql);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return widgetDO;
    }

    public void addWidgetDetailsToSavedReport(DataObject widgetDO,boolean isPrivate,Long userId) throws Exception {
        Row reportWidgetRow = null;
        // For a private copy, widget links created by other users are removed and the remaining
        // links are marked not public before anything is copied.
        if(isPrivate){
            Criteria othersCriteria = new Criteria(Column.getColumn("ReportWidget","CREATEDBY"),userId,QueryConstants.NOT_EQUAL);
            widgetDO.deleteRows("ReportWidget", othersCriteria);
            if(!widgetDO.isEmpty()&&(widgetDO.containsTable("ReportWidget"))){
                Iterator itr = widgetDO.getRows("ReportWidget");
                while(itr.hasNext()){
                    reportWidgetRow = (Row)itr.next();
                    reportWidgetRow.set("ISPUBLIC",false);
                }
            }
        }
        try{
            // Widget rows and their ReportWidget links are copied into a new data object and added
            // together. Failures while adding are only logged.
            if(!widgetDO.isEmpty()&&(widgetDO.containsTable("ReportWidget"))){
                DataObject newWidgetDO = ResourcesUtil.getInstance().constructDataObject();
                Iterator widgetItr = widgetDO.getRows("Widgets");
                while(widgetItr.hasNext()){
                    newWidgetDO.addRow((Row)widgetItr.next());
                }
                widgetItr = widgetDO.getRows("ReportWidget");
                while(widgetItr.hasNext()){
                    newWidgetDO.addRow((Row)widgetItr.next());
                }
                ResourcesUtil.getInstance().add(newWidgetDO);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public ArrayList getAllowedReportForUser(Long userId) throws Exception {
		SelectQueryImpl sql = getReportItemsQuery(null, null, userId);
		Connection conn = null;
		Statement stmt = null;
		ArrayList reportList = new ArrayList();
		ResultSet dst = null;
		try {
			RelationalAPI api = RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get report list for user");
			stmt = conn.createStatement();
			// The helpdesk criteria must be applied before the SQL text is generated on the next
			// line, or they are not part of the query.
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			dst = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
			while (dst.next()) {
				reportList.add(new Long(dst.getLong("ID")));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closed in reverse order of opening, each quietly, so one failing close does not skip
			// the rest.
			DBUtilities.closeQuietly(dst);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);

		}
		return reportList;
    }

    public Long getStatusId_Report() throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"), "sdp.admin.change.status",QueryConstants.EQUAL);
        crit= crit.and(new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"),"STATUSDISPLAYNAME",QueryConstants.EQUAL));
        DataObject do1=DataAccessUtil.getInstance().get("ReportColumnDetails", crit);
        Row row= do1.getRow("ReportColumnDetails");
        return (Long) row.get("COLUMN_ID");
    }

    public DataObject getStageStatusModel() throws Exception {
        try {
             // The cached model is used when present. Otherwise only stages and statuses whose
             // ISDELETED is false are loaded.
             DataObject stageStatDO = (DataObject) CacheUtil.getFromCache("STAGE_STATUS_MODEL", null,true);
            if (stageStatDO == null) {
                SelectQuery stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
                Join join1 = new Join("Change_StageDefinition","Change_StatusDefinition", new String[] {"WFSTAGEID"}, new String[]{"WFSTAGEID"},Join.INNER_JOIN);
                stageSQL.addJoin(join1);

                stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition","*"));
                stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition","*"));
                Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition","ISDELETED"), false, QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"), false, QueryConstants.EQUAL));
                stageSQL.setCriteria(cri);
                stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
            }
            return stageStatDO;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The values of the column that a report's filter offers for the submodule: those of constructSQL, as an
     * edition narrows them.
     */
    public SelectQueryImpl constructSQL(String table_name, String column_name, String subModId) throws Exception {
        return constructSQL(table_name, column_name);
    }

    /**
     * Returns distinct values of one column, aliased by its own name and sorted ascending.
     */
    public SelectQueryImpl constructSQL(String table_name, String column_name) {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table_name));
        sql.addSelectColumn(Column.getColumn(table_name, column_name, column_name).distinct());
        sql.addSortColumn(new SortColumn(table_name, column_name, true));
        return sql;
    }

    public HashMap getStageStatusDetailsForChange() throws Exception {
        try {
            DataObject dobj = getStageStatusModel();
            // A LinkedHashMap keeps insertion order. Each "stage_<id>" entry therefore comes
            // before that stage's statuses, keyed "<stageId>,<statusId>". For stage 3 with status
            // 7: "stage_3" maps to the stage name and "3,7" to the status name.
            HashMap map = new LinkedHashMap<String, String>();
            HashMap<String, String> stagemap = new HashMap<String, String>();
            String statusid = "";
            String stageid = "";
            String statusname = "";
            String stagename = "";
            String id = "";
            String name = "";
            Criteria crit;
            String stageId ="";
            Row stageRow,statusRow;
            Iterator stageItr,statusItr;

            stageItr = dobj.getRows("Change_StageDefinition");
            while (stageItr.hasNext()) {
                stageRow = (Row)stageItr.next();
                stageid = stageRow.get("WFSTAGEID").toString();
                stagename = stageRow.get("DISPLAYNAME").toString();
                crit = new Criteria(Column.getColumn("Change_StageDefinition","WFSTAGEID"), stageid, QueryConstants.EQUAL);
                stageId = "stage_"+stageid;
                // A stage key is written only once, while status keys are always put.
                if(map.get(stageId)==null){
                    map.put(stageId, stagename);
                }
                statusItr = dobj.getRows("Change_StatusDefinition",crit);

                while (statusItr.hasNext()) {
                    statusRow = (Row)statusItr.next();
                    statusid = statusRow.get("WFSTATUSID").toString();
                    statusname = statusRow.get("STATUSDISPLAYNAME").toString();
                    id = stageid + ","+ statusid;
                    name = statusname;
                    map.put(id, name);
                }
            }
            logger.log(Level.FINE, "map in stagestatus details buffer: " +map);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Defaults to false when the setting cannot be read.
     */
    public boolean isReportAverageAsDoubleDisabled(){
        boolean isReportAverageAsDoubleDisabled = false;
        try{
			isReportAverageAsDoubleDisabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("REPORTS", "DISABLE_REPORT_AVG_DOUBLE");
		}catch(Exception e){
			e.printStackTrace();
		}
        return isReportAverageAsDoubleDisabled;
    }
    public HashMap applyOtherLanguageStyle(String locale)throws Exception
	{
        HashMap fontStyle = new HashMap<String,Object>();
        boolean defaultFont = Boolean.TRUE;
        // English uses the configured font path, embedded with Identity-H, but only if that file
        // exists.
        if("en".equals(locale)){
            String custom_font_path = getReportSettingVariables().get("fontpath").toString();
            logger.log(Level.FINE,"Custom Font");
            File f = new File(custom_font_path);
            if(f.exists()){
                fontStyle.put(pdf_FontName, custom_font_path);
                fontStyle.put(pdf_FontEncoding,"Identity-H");
                fontStyle.put(pdf_FontEmbedded,true);

                defaultFont = Boolean.FALSE;
            }
            
        }else if ("ru".equals(locale)){
            logger.log(Level.FINE,"RussianFont ");
            // These fixed Windows font paths exist only on Windows hosts. Elsewhere the default
            // font below is used.
            File f =new File("C:\\Windows\\fonts\\tahoma.ttf");
            if(f.exists()){
                fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\tahoma.ttf");
                fontStyle.put(pdf_FontEncoding,"Cp1251");
                fontStyle.put(pdf_FontEmbedded,true);
                defaultFont = Boolean.FALSE;
            }
        }else if("ar".equals(locale) || "cs".equals(locale) || "hr".equals(locale)||"vi".equals(locale)){
            logger.log(Level.FINE,"ArabicFont / czechFont / Croatian");
            File f = new File("C:\\Windows\\fonts\\arial.ttf");
            if(f.exists()){   
                fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\arial.ttf");
                fontStyle.put(pdf_FontEncoding,"Identity-H");
                fontStyle.put(pdf_FontEmbedded,true);
                defaultFont = Boolean.FALSE;
            }
        }else if ("th".equals(locale)) {
                logger.log(Level.INFO, "Thai Font :::"+locale);
                File f = new File("C:\\Windows\\fonts\\tahoma.ttf");
                if (f.exists()) {
                    fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\tahoma.ttf");
                    fontStyle.put(pdf_FontEncoding,"Identity-H");
                    fontStyle.put(pdf_FontEmbedded,true);
                    defaultFont = Boolean.FALSE;
                }
            }
                
        // Reached for unmatched locales, or when the locale's font file is absent: a non-embedded
        // Helvetica-Oblique with Cp1252.
        if(defaultFont){
            logger.log(Level.INFO, "Normal Font :::"+locale);
            fontStyle.put(pdf_FontName, "Helvetica-Oblique");
            fontStyle.put(pdf_FontEncoding,"Cp1252");
            fontStyle.put(pdf_FontEmbedded,false);
        }
                
        return fontStyle;	
    }
    
    public ByteArrayOutputStream exportToCSV(Long reportId) throws Exception {
        RowMap<String,Object> report = (RowMap)CustomReportUtil.getInstance().getReports().get(reportId);
        // The report is generated as its owner, not as the current user.
        Long userId =report.getLong("OWNERID");
        String reportFormat="CSV";
        return generateReport(reportId,userId,reportFormat,null,null);
    }


	private ByteArrayOutputStream generateReport(Long reportId, Long userId, String reportFormat, Long accountId, Long siteId) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = null;

		java.util.Locale locale = ResourcesUtil.getInstance().getLocale(
				userId);
		java.util.Properties prop = new java.util.Properties();
		// The locale above comes from the caller, but the report itself is built as the system
		// user.
		userId = ServiceDeskUtil.getInstance().getSystemUser();
		prop.setProperty("user_id", userId + "");

		prop.setProperty("reportId", reportId + "");

		prop.setProperty("report_type", reportFormat);

		String icon = SDDataManager.getInstance().getRootDir() + "custom";
		icon += File.separator + "customimages" + File.separator
				+ "CompanyLogo.gif";

		if (getInstance().isOrgLogoEnabled()) {
			prop.setProperty("logo", icon);
		}

		String fpath = SDDataManager.getInstance().getRootDir() + "integration"
		+ File.separator + "custom_schedule_reports";
		if (!new File(fpath).isDirectory()) {
			new File(fpath).mkdir();
		}
		String reportFile = null;
		HashMap<String, Object> report = (HashMap) CustomReportUtil.getInstance().getReports().get(reportId);
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if (report != null) {
			String reportTitle = (String) report.get("REPORT_TITLE");
			// Commas, quotes and ampersands become underscores before the title is used as a
			// bundle key. If there is no such key, the sanitized title is kept.
			reportTitle = reportTitle.replace(',', '_');
			reportTitle = reportTitle.replace('\'', '_');
			reportTitle = reportTitle.replace('\"', '_');
			reportTitle = reportTitle.replace('&', '_');
			// The chart file name is per report and helpdesk, e.g. report 12 in helpdesk 3 gives
			// "12_3_csh.png".
			prop.setProperty("graph_path", fpath + File.separator + reportId
					+ "_" + helpdeskId + "_csh.png");
			SDResourceBundle bnd = new SDResourceBundle(locale);
			try {
				reportTitle = bnd.getString(reportTitle);
			} catch (Exception e) {
				;
			}
			Long reportType = (Long) report.get("REPORTTYPE_ID");
			logger.log(Level.INFO, "REPORT_TYPE = " + reportType);
			// Designer properties for the system user are cleared before and after generation so
			// values from an earlier run do not leak into this one.
			getInstance().clearUserProperties(userId);
			CoreReportDesigner crd = DesignerObject
			.getDesignerObject(userId);

			// for MSP customers only
			if(ServiceDeskUtil.getInstance().isMSPLicense())
			{
				java.util.Properties crdProp = crd.getProperties();
				
				if(crdProp==null){
					
					crdProp = new java.util.Properties();
					crd.setProperties(crdProp);
				}
				if(accountId==null)
				{
					// A missing account is sent to the designer as 0.
					accountId = new Long(0);

				}
				
				crdProp.setProperty("account_id", accountId + "");
				crdProp.setProperty("site_id", siteId + "");
				prop.setProperty("account_id", accountId + "");
				prop.setProperty("site_id", siteId + "");
				
				
			}


			// The report type selects the generator: 3 or 4 matrix, 1 tabular, 5 summary, 6 audit.
			// Any other type runs as an SQL report exporting all pages.
			if (reportType.equals(new Long(3))
					|| reportType.equals(new Long(4))) {
				byteArrayOutputStream = crd
				.generateMatrixReportCompiledJasper(null, prop);
			} else if (reportType.equals(new Long(1))) {
				byteArrayOutputStream = crd
				.generateReportCompiledJasper(null, prop);
			} else if (reportType.equals(new Long(5))) {
				byteArrayOutputStream = crd.generateCompiledSummaryReport(
						null, prop);
			} else if (reportType.equals(new Long(6))) {
				AuditReportUtil autil = new AuditReportUtil(userId);
				byteArrayOutputStream = autil.generateCompiledReport(null, prop);
			} else {
				prop.setProperty("EXPORT_ALL_PAGES",
				"true");
				byteArrayOutputStream = DesignerObject
				.getDesignerObject(userId).generateSQLReport(
						null, reportTitle, false, prop,
						new DefaultReportCustomizer(), true);
			}

		}
		getInstance().clearUserProperties(userId);
		// Null when the report ID is not among the known reports.
		return byteArrayOutputStream;
	}

	
	public List getHiddenCITypeNames() throws Exception{
		List hiddenCITypes = new ArrayList();
		Criteria cri = new Criteria(Column.getColumn("CIType", "ISVISIBLE"),Boolean.FALSE,QueryConstants.EQUAL);
		DataObject daOb = DataAccessUtil.getInstance().get("CIType",cri);
		String hiddenCIType = null;
		if(!(daOb==null)){
			Iterator itr = daOb.getRows("CIType");
			while (itr.hasNext()){
				Row row = (Row) itr.next();
				hiddenCIType = (String) row.get("TYPENAME");
				hiddenCITypes.add(hiddenCIType);
			}
		}
		// Empty when no CI type is hidden.
		return hiddenCITypes;		
	}



	public DataObject getReportSubModules() throws Exception {	
		ArrayList<String> table = new ArrayList<String>();
		table.add(new String("ReportSubModules"));
		// The cached DataObject is tied to the ReportSubModules table and is reloaded and
		// re-cached only on a miss.
		DataObject subModuleDO = (DataObject) CacheUtil.getFromCache("ReportSubModules", table, false);
		if (subModuleDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
			sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
			subModuleDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("ReportSubModules", subModuleDO, table);
		}
		return subModuleDO;
	}
	
	public Boolean isTextAreaColumn(String columnName, String submoduleID) throws Exception {
		
		DataObject subModulesDO = getReportSubModules();
		// The submodule ID must exist. The row found is used without a null check.
		Row submoduleRow = subModulesDO.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),submoduleID,QueryConstants.EQUAL)) ;
		String tableName= (String)submoduleRow.get("TABLE_NAME");

		ArrayList escapeColumns = ResourcesUtil.getInstance().getEscapeColumns();
		// Escape columns are listed as "TABLE.column", so the key is built the same way.
		Boolean isTextAreaColumn =(escapeColumns.contains(tableName+"."+columnName));

		return isTextAreaColumn;
	}

	public String replaceEncryptionMethods(String reportQuery) throws Exception{
		Long userID=ServiceDeskUtil.getInstance().getUserId();
		java.util.Locale loc = getLocale(userID);	
		SDResourceBundle bnd = new SDResourceBundle(loc);
		try{
			int columnPosition=0;
			String endChar=")";
			String encryptionMethod="pgp_sym_decrypt(";
			String dbserver = ReportUtil.getInstance().getActiveDBServer();
			// On MSSQL the column is the third argument (index 2) and the call must end with ") ".
			// Otherwise it is the first argument and the call ends at the first ")".
			if("mssql".equalsIgnoreCase(dbserver)){
				encryptionMethod="decryptbykeyautocert(";
				columnPosition=2;
				endChar=") ";
			}

			while(reportQuery.contains(encryptionMethod))
			{
				// escaped for the regex used by split
				encryptionMethod=encryptionMethod.replace("(","\\(");
				String[] splitQuery = reportQuery.split(encryptionMethod);
				String functionContent= splitQuery[1];
				// The call ends at the first end marker, so nested parentheses inside the call cut
				// it short. A missing marker throws and the query is replaced by the error text.
				int endIndex=functionContent.indexOf(endChar);
				String functionAppendedName=functionContent.substring(0, endIndex);
				String[] params = functionAppendedName.split(",");
				String columnName=params[columnPosition];
				logger.log(Level.FINE,"Decrypted columns "+columnName);
				encryptionMethod=encryptionMethod.replace("\\(","(");		
				// String.replace matches literally, so the escaped parenthesis is put back before
				// rebuilding the call text. Every identical call is swapped for its bare column,
				// e.g. "pgp_sym_decrypt(col,key)" becomes "col".
				reportQuery=reportQuery.replace(encryptionMethod+functionAppendedName+endChar,columnName);
			}
			if(reportQuery.contains(encryptionMethod) ){
				reportQuery= bnd.getString("sdp.reports.query.replacementerror");	
			}
		}catch(Exception e){
			reportQuery= bnd.getString("sdp.reports.query.replacementerror");
			e.printStackTrace();
		}
		return reportQuery;
	}
	
	public String getNoDataMessage() {
		 return getNoDataMessage(Boolean.FALSE.booleanValue());
	 }
	
	public String getNoDataMessage(boolean isWidget) {
		String noDataMessage = "No data to display";	
		try {
			ResourcesUtil rsUtil = ResourcesUtil.getInstance();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil
						.getLocale(userId));
			if(isWidget){
				noDataMessage = bnd.getString("sdp.common.nodata");
			}
		else {
				noDataMessage = bnd.getString("sdp.report.nodatamessage");
			}
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception in getting no data message key"
							+ e.getMessage());
			// Any failure falls back to the English text.
			noDataMessage = "No data to display";			
		}
		return noDataMessage;
	}
	
	public SelectQueryImpl getBaseTableAsJoininSQ(String childTableName, String childPKColumnName) throws Exception {
		SelectQueryImpl sql = null;		
		sql = new SelectQueryImpl(Table.getTable(reportsBaseTable));
		String[] bs1 = { reportsBaseTablePKColumn };
		String[] rf1 = { childPKColumnName };
		// Joins the report table's REPORTID to the given child key column.
		com.adventnet.ds.query.Join join1 = new com.adventnet.ds.query.Join(reportsBaseTable, childTableName, bs1, rf1, com.adventnet.ds.query.Join.INNER_JOIN);
		sql.addJoin(join1);
		return sql;	
	}

	public static Long getReportModuleId(String internalCiType) {
		// Returns 0 when no module matches or the lookup fails.
		Long moduleId = 0L;
		try {
			String moduleName = getReportModuleNameFromInternalCiType(internalCiType);
			DataObject reportDataObject = DataAccessUtil.getInstance().get("Report_Modules",
					new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),
							moduleName, QueryConstants.EQUAL));
			if (reportDataObject != null && !reportDataObject.isEmpty()) {
				Row reportRow = reportDataObject.getFirstRow("Report_Modules");
				moduleId = (Long) reportRow.get("MODULE_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return moduleId;
	}

	public ArrayList<Long> getUserSubModuleIds() throws Exception {
		ArrayList<Long> subModuleIDs = new ArrayList<Long>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		Criteria subModuleCriteria = new Criteria(
				Column.getColumn("ReportSubModules", "TABLE_NAME"), "UserAdditionalFields",
				QueryConstants.EQUAL);
		sql.setCriteria(subModuleCriteria);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if (dObject.containsTable("ReportSubModules")) {
			Iterator it = dObject.getRows("ReportSubModules");
			Row subModuleRow = null;
			while (it.hasNext()) {
				subModuleRow = (Row) it.next();
				subModuleIDs.add((Long) subModuleRow.get("SUBMODULE_ID"));
			}
		}
		// Empty when no submodule uses UserAdditionalFields.
		return subModuleIDs;
	}

	public void updateUserRelatedRCDetails(String oldcolumnName, String newColumnName, ArrayList<Long> subModuleids)
			throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addJoin(new Join("ReportSubModules", "ReportColumnDetails",
				new String[] { "SUBMODULE_ID" }, new String[] { "SUBMODULE_ID" }, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));

		Criteria encryptedCriteria = new Criteria(
				Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),
				subModuleids.toArray(), QueryConstants.IN);

		Criteria displayCriteria = new Criteria(
				Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),
				oldcolumnName, QueryConstants.LIKE);
		displayCriteria = displayCriteria.or(new Criteria(
				Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),
				"User_" + oldcolumnName, QueryConstants.LIKE));
		displayCriteria = displayCriteria.or(new Criteria(
				Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),
				"Tech_" + oldcolumnName, QueryConstants.LIKE));
		encryptedCriteria = encryptedCriteria.and(displayCriteria);
		sql.setCriteria(encryptedCriteria);
		Long userReportModuleId = getReportModuleId("User");
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if (dObject.containsTable("ReportSubModules")) {
			// submodules of other modules keep their User_/Tech_ prefix
			Iterator submoduleit = dObject.getRows("ReportSubModules",
					new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), userReportModuleId,
							QueryConstants.NOT_EQUAL));
			while (submoduleit.hasNext()) {
				Row subModuleRow = (Row) submoduleit.next();
				Long subModuleId = (Long) subModuleRow.get("SUBMODULE_ID");
				Iterator colIterator = dObject.getRows("ReportColumnDetails",
						new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId,
								QueryConstants.EQUAL));
				while (colIterator.hasNext()) {
					String newColumnNameTemp = "";
					Row reportColRow = null;
					reportColRow = (Row) colIterator.next();
					String reportColumnName = (String) reportColRow.get("DISPLAY_NAME");
					// A matched name with neither prefix is set to an empty string.
					if (reportColumnName.startsWith("User_")) {
						newColumnNameTemp = "User_" + newColumnName;
					} else if (reportColumnName.startsWith("Tech_")) {
						newColumnNameTemp = "Tech_" + newColumnName;
					}
					reportColRow.set("DISPLAY_NAME", newColumnNameTemp);
					dObject.updateRow(reportColRow);
				}
			}

			Iterator usersubmoduleit = dObject.getRows("ReportSubModules",
					new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), userReportModuleId,
							QueryConstants.EQUAL));
			while (usersubmoduleit.hasNext()) {
				Row subModuleRow = (Row) usersubmoduleit.next();
				Long subModuleId = (Long) subModuleRow.get("SUBMODULE_ID");
				Iterator colIterator = dObject.getRows("ReportColumnDetails",
						new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId,
								QueryConstants.EQUAL));
				while (colIterator.hasNext()) {
					Row reportColRow = null;
					reportColRow = (Row) colIterator.next();
					// Columns of the User module take the new name with no prefix.
					reportColRow.set("DISPLAY_NAME", newColumnName);
					dObject.updateRow(reportColRow);
				}
			}
			// All renamed rows are written in one update at the end.
			DataAccessUtil.getInstance().update(dObject);
		}
	}
	
	public static String getReportModuleNameFromInternalCiType(String ciTypeName) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("InternalCIType"));
		sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPEID"));
		sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPENAME"));
		sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
		sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
		sql.addJoin(new Join("InternalCIType","CIType", new String[] {"TYPEID"}, new String[] {"TYPEID"},
				Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), ciTypeName, QueryConstants.EQUAL));

		DataObject dObj = ResourcesUtil.getInstance().get(sql);
		// Returns the CIType name linked by TYPEID, or null when there is no linked CIType row.
		if (dObj.containsTable("CIType")) {
			Row CITypeRow = dObj.getFirstRow("CIType");
			return (String) CITypeRow.get("TYPENAME");
		}
		return null;
	}
	
	public String revertSpecialCharacters(String text){
		if (text != null) {
			text = text.replace("&lt;", "<");
			text = text.replace("&gt;", ">");
			text = text.replace("&quot;", "\"");
			// "&amp;" is decoded after the other entities so "&amp;lt;" becomes "&lt;" rather than
			// "<".
			text = text.replace("&amp;", "&");
			// Non-breaking space entities are removed, not turned into spaces.
			text = text.replace("&nbsp;", "");
			text = text.replace("&#39;", "'");
		}
		return text;
	}	

	static ResultSet executeReportQuery(String query, Connection connection) throws SQLException {
		int timeout = 0;
		ResultSet resultSet = null;
		try {
			timeout = connection.getNetworkTimeout();
			// report timeout is in minutes
			connection.setNetworkTimeout(null, ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * 60000);
			resultSet = connection.createStatement().executeQuery(query);
		} finally {
			// restore the previous network timeout
			connection.setNetworkTimeout(null, timeout);
		}
		return resultSet;
	}

	static ResultSet executeReportQuery(String query, Statement statement) throws SQLException {
		// The query timeout is in seconds, e.g. 5 minutes gives 300.
		statement.setQueryTimeout(ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * 60);
		return statement.executeQuery(query);
	}

	String removeNonPrintableCharacters(String string) {		
		return string;

	}
	



	/** 
	 * Builds an expression text that formats a Long time value in the user's time zone.
	 * @param element
	 * @param nullValue
	 * @param dateFormat
	 * @throws Exception
	 */
	String getExpressionTextTimeZoneBased(String element, String nullValue, String dateFormat) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Without a current user, dates are formatted for the system user.
		if(userId==null) {
			userId=ServiceDeskUtil.getInstance().getSystemUser();			
		}
		// This produces expression text, not a value. Null or non-positive times show nullValue,
		// and the user ID is written in as a literal.
		return element + " != null ? ( " +
				element+".longValue() <= 0 ? \""+nullValue+"\" : "+
				"com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long("+element+") ," +
				"\""+dateFormat+"\",Long.valueOf("+userId+"))) : \""+nullValue+"\"";
	}

	/**
	 * Builds an expression text that formats a Date value in the user's time zone.
	 * @param element
	 * @param nullValue
	 * @param dateFormat
	 * @param isDate
	 * @throws Exception
	 */
	String getExpressionTextTimeZoneBased(String element, String nullValue, String dateFormat, boolean isDate) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Same expression for Date values, using getTime(). There is no system-user fallback here.
		return element + " != null ? ( " +
				"new Long("+element+".getTime())"+" <= 0 ? \""+nullValue+"\" : "+
				"com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long("+element+".getTime()) ," +
				"\""+dateFormat+"\",Long.valueOf("+userId+"))) : \""+nullValue+"\"";
	}


	public JSONObject getReportDetailsJSON() throws Exception
	{

		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));

		JSONObject jsonObject = new JSONObject();
		JSONObject reorderJSON = PersonalizationUtil.getInstance().getPersonalization(report_Reorder+userId,ReportUtil.reorderJSON);
		LinkedHashMap<Long,RowMap<String,Object>> folders = CustomReportUtil.getInstance().getReportFolders();
		LinkedHashMap<Long,RowMap<String,Object>> reports = CustomReportUtil.getInstance().getReports();
		JSONObject folderDetails = new JSONObject();
		JSONArray folderArray = new JSONArray();

		if(reorderJSON != null)
		{
			for(int jsonIter = 0; jsonIter < reorderJSON.length(); jsonIter++)
			{
				JSONObject folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
				JSONObject reportJSON = folder.getJSONObject(ReportUtil.reportJSON);
				Long folderId = folder.getLong(folderID);
				HashMap<String,Object> folderMap = folders.get(folderId);
				if(folderMap != null)
				{
					String folderTitle = (String)folderMap.get("FOLDER_NAME");
					String folderDesc = (String)folderMap.get("FOLDER_DESC");
					try{
						folderDesc = bnd.getString( folderDesc);
					}catch(Exception e){
					}
					Long folderOwnerId = (Long)folderMap.get("OWNERID");
					JSONObject folderJSON = new JSONObject();
					folderJSON.put(FOLDER_ID, folderId);
					try{
						folderTitle = bnd.getString( folderTitle);
					}catch(Exception e){
						logger.log(Level.INFO, "Key not found for folder: {0}.", folderTitle);
					}
					String folderOwner = folderOwnerId == -1 ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(folderOwnerId);

					folderJSON.put(FOLDER_TITLE, folderTitle);
					folderJSON.put(FOLDER_DESC, folderDesc);
					folderJSON.put(FOLDER_OWNER, folderOwner);
					folderArray.put(folderJSON);
					JSONArray reportArray = new JSONArray();
					for(int reportIter = 0;reportIter < reportJSON.length(); reportIter++)
					{
						Long reportId = reportJSON.getLong(Integer.toString(reportIter));
						RowMap<String,Object> reportMap = reports.get(reportId);
						if(reportMap != null)
						{
							Long ownerId = reportMap.getLong("OWNERID");
							boolean isPublic = reportMap.getBoolean("IS_PUBLIC");
							if( (ownerId.equals(userId)) || (ownerId.equals(-1L)) || isPublic ){
								JSONObject report = new JSONObject();
								report.put(REPORT_ID, reportId);
								report.put(FOLDER_ID, folderId);
								String reportTitle = reportMap.getString("REPORT_NAME");
								try{
									reportTitle = bnd.getString( reportTitle);
								}catch(Exception e){
								}
								report.put(REPORT_TITLE, reportTitle);
								String reportDesc = reportMap.getString("REPORT_DESC");
								try{
									reportDesc = bnd.getString( reportDesc);
								}catch(Exception e){
								}
								report.put(REPORT_DESC, reportDesc);
								Long reportOwnerId = reportMap.getLong("OWNERID");
								String reportOwner = reportOwnerId == -1 ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(reportOwnerId);
								report.put(REPORT_OWNER, reportOwner);
								report.put(REPORT_TYPE, getReportType(reportMap.get("REPORTTYPE_ID")));
								reportArray.put(report);
							}
						}
					}
					folderDetails.put(folderId.toString(), reportArray);
				}
			}
			jsonObject.put(FOLDER, folderArray);
			jsonObject.put(REPORT, folderDetails);
		}
		return jsonObject;
	}

	HashMap applyReorder(HashMap hash,boolean isHomePage,boolean needUpdate) throws Exception{

		LinkedHashMap<Long,RowMap<String,Object>> folders = CustomReportUtil.getInstance().getReportFolders();
		LinkedHashMap<Long,RowMap<String,Object>> emptyFolders = CustomReportUtil.getInstance().getEmptyReportFolders();
		for(Object key : emptyFolders.keySet()){
			HashMap<String,Object> emptyFolder = emptyFolders.get(key);
			String emptyFolderTitle = (String)emptyFolder.get("FOLDER_NAME");
			if(! hash.containsKey(emptyFolderTitle) )
				hash.put(emptyFolderTitle, new Vector(0));
		}
		boolean isChanged = false;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		LinkedHashMap newHash = null;
		JSONObject json =  PersonalizationUtil.getInstance().getPersonalization(report_Reorder+userId,reorderJSON);
		if(json != null){
			newHash = new LinkedHashMap(hash.size());

			for(int jsonIter = 0; jsonIter < json.length(); jsonIter++)
			{
				JSONObject jsonObject = json.getJSONObject(Integer.toString(jsonIter));
				Long reportFolderId = jsonObject.getLong(folderID);

				JSONObject reportJSON = jsonObject.getJSONObject(ReportUtil.reportJSON);

				RowMap<String,Object> folderMap = folders.get(reportFolderId);
				if(folderMap != null){
					String folderName = folderMap.getString("FOLDER_NAME");

					Object value = hash.get(folderName);
					if(null != value)
					{
						Vector<ReportHomeView> reportVector = ((Vector)value);

						Vector<ReportHomeView> newVector = new Vector<ReportHomeView>(reportVector.size());
						if(reportVector.size() < reportJSON.length())
							isChanged = true;

						for(int reportJSONIter =0; reportJSONIter < reportJSON.length(); reportJSONIter++)
						{
							long reportId = reportJSON.getLong(Integer.toString(reportJSONIter));
							reportVector.stream().filter(e -> e.report_id.equals(reportId)).reduce((a,b) -> a).ifPresent(e -> { newVector.add(e); reportVector.remove(e);}); 
						}

						if(reportVector.size() !=0)
						{
							reportVector.addAll(newVector);
							isChanged = true;
							logger.log(Level.FINE, "Added Reports count: {0}", reportVector.size());
							newHash.put(folderName, reportVector);
						}
						else
						{
							newHash.put(folderName, newVector);
						}
						hash.remove(folderName);
					}
					else
					{
						isChanged = true;
						logger.log(Level.FINE, "Some folders are deleted");
					}
				}
			}
			if(hash.size() != 0)
			{
				hash.putAll(newHash);
				newHash = (LinkedHashMap)hash;
				isChanged = true;
				logger.log(Level.INFO, "Some folders are added. Added Folder's count: {0}", hash.size());
			}
		}
		hash = (newHash == null)? hash : newHash;
		if(json == null || (isChanged && isHomePage && needUpdate)) {
			updateJSON(hash, userId);
		}
		hash.entrySet().removeIf(entry -> ((Vector)((Map.Entry) entry).getValue()).size() == 0);
		return hash;
	}
	
	private void updateJSON(HashMap hash, Long userId) throws Exception {
		LinkedHashMap<Long,RowMap<String,Object>> foldersMap = CustomReportUtil.getInstance().getReportFolders();
		JSONObject json = new JSONObject();
		Iterator<String> iterator = hash.keySet().iterator();
		JSONObject reports = new JSONObject();
		int index = 0;
		while(iterator.hasNext()){
			JSONObject folders = new JSONObject();
			String folderName = iterator.next();
			if(folderName == null) {
				continue;
			}
			Vector reportsVector = ((Vector)hash.get(folderName));
			Long folderId = null;
			for(Map.Entry<Long,RowMap<String,Object>> entry : foldersMap.entrySet()) {
				
				if(folderName.equals(entry.getValue().get("FOLDER_NAME")))
					folderId =entry.getKey();
			}
			
			JSONObject reportJSON = new JSONObject();
			for(int iter=0; iter < reportsVector.size(); iter++) {
				
				ReportHomeView view = (ReportHomeView)reportsVector.get(iter);
				reportJSON.put(Integer.toString(iter), view.report_id);
			}
			folders.put(ReportUtil.reportJSON,reportJSON);
			folders.put(folderID, folderId);
			reports.put(Integer.toString(index), folders);
			index = index+1;
		}
		json.put(reorderJSON, reports);
		logger.log(Level.FINE, "The new Report Reorder JSON is {0}", json);
		addReorderPersonalization(json.toString());
	}
	
	public String getReportType(Object reporttype_id) throws Exception{

		String reportIdStr =reporttype_id.toString();
		String i18N = null;
		switch(reportIdStr) {
			case "1":
				i18N = "sdp.reports.customReport.tabulareport";
				break;
			case "2":
				i18N = "sdp.reports.customReport.queryreport";
				break;
			case "3":
				i18N = "sdp.reports.customReport.matrixreport";
				break;
			case "4":
				i18N = "sdp.reports.customReport.advancedmatrixreport";
				break;
			case "5":
				i18N = "sdp.reports.default.summary_rs";
				break;
			case "6":
				i18N = "sdp.folder.auditreport";
				break;
			case "7":
				i18N = "sdp.inventory.ci.history";
				break;
		}
		try{
			return new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString(i18N);
		}catch(Exception e){
			e.printStackTrace();
			return reportIdStr;
		}
	}

	void addReorderPersonalization(String value) throws Exception{

		String key = report_Reorder+ServiceDeskUtil.getInstance().getUserId();
		PersonalizationUtil.getInstance().addPersonalization(key,value);
	}

	public static LinkedHashMap<Long, RowMap<String, Object>> getHashFromCache(String tableName)	throws Exception{
		return SDQueryExecutor.execQuery(getQuery(tableName), HashDSTransformer.getTransformer(), true);
	}

	static SelectQueryImpl getQuery(String tableName) throws Exception {

		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
		List<String> columnList = definition.getColumnNames();
		List<String> pKeyColumns = definition.getPrimaryKey().getColumnList();

		if(pKeyColumns.size() > 1) {
			throw new Exception();
		}
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		String pKeyColumn = pKeyColumns.get(0);
		for(String columnName : columnList) {
			if(columnName.equals(pKeyColumn)) {
				selectQuery.addSelectColumn((Column.getColumn(tableName, columnName,ID)));
			} else {
				selectQuery.addSelectColumn((Column.getColumn(tableName, columnName)));
			}
		}
		MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);

		return selectQuery;
	}

	public static LinkedHashMap<Long, RowMap<String, Object>> filterHashMap(LinkedHashMap<Long, RowMap<String, Object>> dataMap, HashMap<String, Object> filterMap) {
		 
		return dataMap.entrySet().stream().filter(dataMapEntry ->  
		{
			RowMap<String, Object> rowMap = dataMapEntry.getValue();
			return isMatched(rowMap, filterMap);
			
		}).collect(Collectors.toMap(Map.Entry::getKey, e-> e.getValue(), (a,b)-> a , LinkedHashMap::new));
	}
	
	private static boolean isMatched(RowMap<String, Object> rowMap, HashMap<String, Object> filterMap) {
		
		AtomicBoolean matched = new AtomicBoolean(true);
		
		filterMap.forEach((column, value) -> {
			
			if(!rowMap.get(column).equals(value)) {
				matched.set(false);
			}
		});

		return matched.get();
	}

	public static LinkedHashMap<Long, RowMap<String, Object>> filterHashMap(LinkedHashMap<Long, RowMap<String, Object>> hashMap, String column, Object value) {
		
		HashMap<String, Object> filterMap = new HashMap<String, Object>(4);
		filterMap.put(column, value);
		
		return filterHashMap(hashMap, filterMap);
	}
	
	public String getReportConfigParamValue (String category, String parameter) throws Exception
	{
		String paramValue = null;

		LinkedHashMap<Long,RowMap<String,Object>> dataMap = getHashFromCache("ReportModuleConfiguration");
		
		HashMap<String,Object> filterMap = new HashMap<String,Object>();

		filterMap.put("CATEGORY", category);
		filterMap.put("PARAMETER", parameter);
		
		dataMap = filterHashMap(dataMap, filterMap);
		
		Iterator<Map.Entry<Long, RowMap<String, Object>>> iter = dataMap.entrySet().iterator();
		
		if (iter.hasNext()) {
			
			paramValue = (String) iter.next().getValue().get("PARAMVALUE");	
		}	
		return paramValue;
	}

	public boolean updateReportConfigParamValue (String category, String parameter, String value) throws Exception
	{
		if (value == null ) return false;
		
		String existingValue = getReportConfigParamValue (category, parameter);
		
		if (existingValue != null)
		{
			if (!existingValue.equals(value))
		    {
		    	UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportModuleConfiguration");
		    	
		    	Criteria criteria = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), category, QueryConstants.EQUAL);
		        criteria = criteria.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), parameter, QueryConstants.EQUAL);
		        updateQuery.setCriteria(criteria);
		        updateQuery.setUpdateColumn("PARAMVALUE", value);
		        ResourcesUtil.getInstance().update(updateQuery);
		        return Boolean.TRUE;
		    }
			else
			{
				logger.log(Level.INFO, "New value is same as existing value hence skipping db update");
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	int getMaxCharactersLength() throws Exception
	{
		int defaultMaxChars = 100000;
		try
		{
			int maxChars = Integer.parseInt(getReportConfigParamValue ("GenerateReport_MaxSize", "STRING_TYPE"));
			
			if (maxChars > 0)
			{
				return maxChars;
			}
		}

		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception occurred while getting ParamValue for GenerateReport_MaxSize. Exception: {0}", e.getMessage());
		}
		return defaultMaxChars;
	}
	
	public boolean isModuleAllowed(Long moduleId) throws Exception{
		return true;
	}

	public boolean isReportAllowed(Long reportId) throws Exception{
		return true;
	}
	
	public boolean isInstanceAllowed(Long instanceId, Long userId) throws Exception{
		return true;
	}

	public ActionForward throwReportException(ActionMapping map, String message){
 		logger.log(Level.INFO, "*** Not authorised report action performed ***. {0}", message);
 		return map.findForward("AuthError");
	}

	public ArrayList getMetricGroupColumns(HttpServletRequest req) throws Exception
	{
		ArrayList metricGroupColumns = new ArrayList();
		for(int i=1; i <=5; i++)
		{
			String groupBy = req.getParameter("metricGroupBy_"+i);
			if(groupBy==null || "-1".equals(groupBy)) break;
			metricGroupColumns.add(new Long(groupBy));
		}
		return metricGroupColumns;
	}
	
	public Long getModuleIdByName(String moduleName) throws Exception {
		
		DataObject moduleNames = getModuleNames();
		
		Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);

		Long moduleId = (Long) moduleNames.getValue("Report_Modules", 1, cri);
		
		return moduleId;
	}
	
	public JSONObject getCustomFunctionEntityObj( String executor) throws Exception{

    	JSONObject customFunctionObj = new JSONObject();
    	try {
    		String reportParamName = "$REPORTID:";
    		executor = executor.trim();
    		String[] buildExecutorString = executor.split("\\s+");
    		int aruguments_len = buildExecutorString.length;
    		for(int i =0; i< aruguments_len  ;i++) {
	  	    	if( buildExecutorString[i].contains(reportParamName)) {
	  	    		try {
		    	    	String reportIdStr = buildExecutorString[i].substring(buildExecutorString[i].indexOf(":")+1, buildExecutorString[i].length());
		    	    	Long reportId = Long.parseLong(reportIdStr);
		    	    	HashMap hashReport = getReportInformation(reportId);
		    	    	String report_Name = hashReport.get("REPORT_NAME").toString();
	    	    	    JSONArray reportArray = getReportAsJson(reportId);
	    	    	    customFunctionObj.put(report_Name, reportArray);
	  	    		}
	  	    		catch(Exception e) {
	  	    			e.printStackTrace();
	  	    		}
	  	    	}
	    	}	
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
    	return customFunctionObj;
    } 

    public JSONArray getReportAsJson( Long reportId ){

    	JSONArray inputArr = new JSONArray();
    	ByteArrayOutputStream byteArrayOutputStream = null;
    	String csvFilePath = null;
    	try {
		    byteArrayOutputStream = exportToCSV(reportId);
		    csvFilePath = SDDataManager.getInstance().getRootDir() + File.separator+"reports"+ File.separator+ reportId+".csv";
	        writeStreamToFile(byteArrayOutputStream , csvFilePath);
	        String json_file_path = csvToJSONConverter( csvFilePath , reportId);
	        if(json_file_path ==null) {
	        	return inputArr;
	        }
	        String inputData = CommonUtil.getInstance().readFile(json_file_path);
	        inputArr = new JSONArray(inputData);
	        
    	}catch(Exception e) {
    		e.printStackTrace();
    		return inputArr;
    	}
    	finally{
    		if(csvFilePath != null) {
    			File csvFile = new File(csvFilePath);
    			if(csvFile.exists()) {
	    			csvFile.delete();
    			}
    		}
    		
    	}
	    return inputArr;
	}

	public String csvToJSONConverter(String csvFilePath, Long reportId){
		String output_file_path = null;
		JSONArray inputArray = new JSONArray();
		File file=new File(csvFilePath);
		FileInputStream fr=null;
		// The helpdesk id comes from the thread-local, so this must run on a thread where the
		// helpdesk has been set.
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			fr=new FileInputStream(file);
			CSVReader reader;
			reader=new CSVReader(new InputStreamReader(fr),',', '"', true, true);
			Vector hdr = new Vector();
			String output_dir=SDDataManager.getInstance().getRootDir()+"integration"+File.separator+"custom_schedule_reports";
			if(!new File(output_dir).isDirectory()){
				new File(output_dir).mkdir();
			}
			try{
				// The first line is taken as the header row. Every later line becomes one JSON
				// object in the array.
				hdr.addAll(reader.getAllFieldsInLine());
			while(true){
				// EOFException extends IOException, so this catch must stay ahead of the
				// IOException one or the code will not compile; it is the only way out of the
				// loop.
				try {
					Vector data=reader.getAllFieldsInLine();
					//form here JSON Object for each Column
					JSONObject jsonObject = new JSONObject();
					for(int i=0;i<data.size();i++){
						String strData = (String) data.get(i);
						String head = (String)hdr.get(i);
						// Each cell is keyed by the header in the same column. If two headers
						// repeat, the later column's value replaces the earlier one in that row's
						// object.
						jsonObject.put(head,strData);
					}
					inputArray.put(jsonObject);
				} catch (EOFException e) {
					break;
				}
				catch (IOException ex) {
					logger.log(Level.SEVERE, "Some problem reading the report, possibly malformed data. Continuing...");
					ex.printStackTrace();
					// A line that fails to read is skipped and the loop moves to the next line, so
					// the JSON can hold fewer rows than the CSV.
					continue;
				}
			}
			}catch(Exception e){
				e.printStackTrace();
				reader.close();
			}
			// The file is named by report and helpdesk, so each helpdesk gets its own file for a
			// report. For example, report 42 in helpdesk 3 gives "42_3_csh.json" in
			// custom_schedule_reports.
			output_file_path = output_dir+File.separator+reportId.toString()+"_"+helpdeskId+"_csh.json";
			File output = new File(output_file_path);
			 FileWriter file1 = null;
			 file1 = new FileWriter(output);
			 file1.write(inputArray.toString());
			 file1.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
			fr.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		// This is null when the CSV could not be opened or the output directory could not be
		// resolved.
		return output_file_path;
	}

	public void sendMailNotification(HashMap reportConfig ,boolean isEdited, Long userId) throws Exception {
			HashMap reportDetails = new HashMap();
			// The keys OWNERID, REPORT_NAME and IS_PUBLIC must be present, or toString() throws
			// before any mail is considered.
			reportDetails.put("ownerid", Long.parseLong(reportConfig.get("OWNERID").toString()));
			reportDetails.put("report_name", reportConfig.get("REPORT_NAME").toString()) ;
			boolean isPublicReport=Boolean.parseBoolean(reportConfig.get("IS_PUBLIC").toString());
			// Only non-public reports go on to notify, and only when the edit/delete notification
			// is enabled. They are always sent as private-report mail.
			if(!isPublicReport){
				boolean isEnabled = NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification")
						.getFirstRow("NotificationContent").getBoolean("ISENABLED");
				if(isEnabled){
					sendMailNotification(reportDetails,isEdited,Boolean.TRUE,userId);
				}
				else{
					logger.log(Level.INFO,"SDAdmin has configured as not to send mail. Hence Technician is not notified");
				}

			}
			else{
				logger.log(Level.INFO,"SDAdmin has configured as not to send mail. Hence Technician is not notified");
			}
	}

	public void sendMailNotification(HashMap reportdetails,boolean isEdited,boolean isPrivateReport,Long userId) {
		try{
			final Object message[] = {ServiceDeskUtil.getInstance().getUserName(userId)};
			Long ownerId = (Long)reportdetails.get("ownerid");
			// The owner is not mailed when the owner made the change. Objects.equals also covers a
			// null userId.
			if(!Objects.equals(userId, ownerId)) {
				String mailId = ServiceDeskUtil.getInstance().getUserEMailID(ownerId);
				if(mailId != null && mailId.length() != 0){
					SDResourceBundle bnd = new SDResourceBundle(ownerId);
					String mailSubject = null, mailMessage = null;
					String reportname = (String)reportdetails.get("report_name"); 
					String reportName = null;
					try{
						// Report names may be bundle keys. If the key has no translation, the raw
						// name is used.
						reportName = bnd.getString(reportname);
					}catch(Exception e){
						reportName = reportname;
						logger.log(Level.FINE,e.getMessage());
					}
					if(!isPrivateReport){
						String subject = (String)reportdetails.get("subject");
						String msg = (String)reportdetails.get("message");
						// The order of these values must match the placeholders in the schedule
						// message: owner, report name, subject, message, acting user.
						Object[] mesgCont = { ServiceDeskUtil.getInstance().getUserName(ownerId),
								reportName,
								subject,
								msg,
								ServiceDeskUtil.getInstance().getUserName(userId)
						};
						try{
							mailSubject = isEdited ? bnd.getString("reports.schedule.editbyadmin.subject",message) :
								bnd.getString("reports.schedule.deletebyadmin.subject",message);
							mailMessage = isEdited ? bnd.getString("reports.schedule.editbyadmin.message",mesgCont) :
								bnd.getString("reports.schedule.deletebyadmin.message",mesgCont);
							mailMessage = mailMessage+"\n\n"+bnd.getString("reports.schedule.automatedmail");
						}
						catch(Exception exp){
							// If any bundle key fails to resolve, a fixed English text is sent so
							// that the mail still goes out.
							StringBuilder messageBuilder = new StringBuilder();
							mailSubject=isEdited ? "Scheduled Report updated by "+message[0] : "Scheduled Report deleted by "+message[0];
							messageBuilder.append("Hi ").append(mesgCont[0]);
							messageBuilder=isEdited ? messageBuilder.append(",\n\nThe scheduled report with the following details was updated by your administrator ").append(mesgCont[4]) : messageBuilder.append(",\n\nThe scheduled report with the following details was deleted by your administrator ").append(mesgCont[4]);
							messageBuilder.append(".");
							messageBuilder.append("\n\nScheduled Report Name: ").append(mesgCont[1]).append("\nSubject: ").append(mesgCont[2]).append("\nMessage: ").append(mesgCont[3]).append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.");
							mailMessage = messageBuilder.toString();
						}
					}
					else{

						// The private message placeholders are owner, report name and acting user.
						// This branch uses the stored report name, not the translated one.
						Object[] mesgCont = { ServiceDeskUtil.getInstance().getUserName(ownerId),
								reportdetails.get("report_name"),
								ServiceDeskUtil.getInstance().getUserName(userId)
						};
						try{
							mailSubject = isEdited ? bnd.getString("reports.privateReport.editbyadmin.subject",message) :
								bnd.getString("reports.privateReport.deletebyadmin.subject",message);
							mailMessage = isEdited ? bnd.getString("reports.privateReport.editbyadmin.message",mesgCont) :
								bnd.getString("reports.privateReport.deletebyadmin.message",mesgCont);
							mailMessage = mailMessage+"\n\n"+bnd.getString("reports.schedule.automatedmail");
						}
						catch(Exception exp){
							StringBuilder messageBuilder = new StringBuilder();
							mailSubject=isEdited ? "Private Report updated by "+message[0] : "Private Report deleted by "+message[0];

							messageBuilder.append("Hi ").append(mesgCont[0]).append(",\n\nYour private report :").append(mesgCont[1]);

							mailMessage = isEdited ?messageBuilder.append("is updated by your administrator ").append(mesgCont[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString():
								messageBuilder.append("is deleted by your administrator ").append(mesgCont[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString();
						}

					}
					NotificationFactory.getInstance().sendMailNotification(mailId, mailSubject, mailMessage, null, "text/plain",
							null, null, null, null);
				}
				else{
					logger.log(Level.INFO, "User ( id : "+ownerId+" ) of  doesn't have any mailId hence technician is not notified");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public ActionForward checkAuthorisation(ActionMapping map, Long reportId, Long moduleId, String module) throws Exception {
		// A null id skips that check. A null return means access is granted; otherwise the error
		// forward is returned.
		if((reportId != null && !isReportAllowed(reportId)) || (moduleId != null && !isModuleAllowed(moduleId))){
			return throwReportException(map, module);
		}
		return null;
	}

	public String getEncodedImage(JFreeChart chart, int width, int height, ChartRenderingInfo info) throws IOException {
		if (chart == null) throw new IllegalArgumentException("Null 'chart' argument.");
		BufferedImage image = chart.createBufferedImage(width, height, info);
		byte[] bytes = ChartUtilities.encodeAsPNG(image);
		// This returns only the Base64 text of the PNG, without any data-URI prefix.
		String imageAsBase64 = Base64.getEncoder().encodeToString(bytes);
		return imageAsBase64;
	}

	public JRExporter getReportExporter(String type,ByteArrayOutputStream byteArrayOutputStream, JasperPrint print){

		JRExporter exporter=null;
		// Type names are matched case-sensitively here, unlike in getAttachmentType.
		if("PDF".equals(type)){
			exporter=new JRPdfExporter();
		}
		else if("XLS".equals(type)){
			exporter = new JRXlsExporter();
			exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
			// This keeps each sheet within the 65,536-row limit of the binary XLS format.
			exporter.setParameter(JRXlsExporterParameter.MAXIMUM_ROWS_PER_SHEET, 65535);
		}
		else if("CSV".equals(type)){
			exporter = new JRCsvExporter();
			exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "utf8");
		}
		else if("INLINEHTML".equals(type)||"HTML".equals(type)){
			exporter=new HtmlExporter();
			exporter.setParameter(JRHtmlExporterParameter.IS_WRAP_BREAK_WORD, Boolean.TRUE);
		}
		else if("XML".equals(type)){
			try {
				exporter = new com.calvodex.servicedesk.reports.utils.XMLExporter();
			} catch (javax.xml.parsers.ParserConfigurationException e) {
				throw new IllegalStateException(e);
			}
		}

		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, byteArrayOutputStream);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		return exporter;
	}
	public void writeStreamToFile(ByteArrayOutputStream data, String filePath){
		OutputStream outputStream = null;
		try{
			outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
			data.writeTo(outputStream);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The stream is closed even when the write fails. Errors are printed, not thrown.
			IOUtils.closeQuietly(outputStream);
		}
	}

	public String getAttachmentType(String fileType) throws Exception{

		String attachmentType = null;
		if("zip".equalsIgnoreCase(fileType)){
			attachmentType = "application/zip";
		}
		else if("PDF".equalsIgnoreCase(fileType)){
			attachmentType = "application/pdf"; 
		}
		else if("XLS".equalsIgnoreCase(fileType)){
			attachmentType = "application/excel";
		} 
		else if("CSV".equalsIgnoreCase(fileType)){
			attachmentType = "text/csv";
		}
		else if("HTML".equalsIgnoreCase(fileType)){
			attachmentType = "text/html";
		} else {
			// "INLINEHTML" and any other type not listed above end up here.
			throw new Exception("Content Type for given file type is not handled");
		}
		return attachmentType;
	}

	public String sendMailNotification(String toAddress, String title, String description, String contentType, 
			String reportTitle,ByteArrayOutputStream attachmentDataSource, String attachmentType) throws Exception{
		OutgoingMailBuilder builder = new OutgoingMailBuilder();
		OutgoingMail outgoingMail = builder.setToAddress(toAddress).setTitle(title).setDescription(description)
										.setContentType(contentType).setReportTitle(reportTitle).setAttachmentDataSource(attachmentDataSource)
										.setAttachmentDataSourceType(attachmentType).build();
		
		String responseMessage=NotificationFactory.getInstance().sendMail(outgoingMail);
		return responseMessage;
	}
	
	public int getColumnDisplayNameSize() throws Exception{
		// The setting must be stored as an Integer for this cast to unbox.
		int bytesize = (int)getReportSettingVariables().get("columnAliasLength");
			if(bytesize == 0) {
				// A stored length of 0 means unset. PostgreSQL limits identifiers to 63 bytes, and
				// other servers get 128.
				bytesize = "postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())? 63: 128;
			}
		return bytesize;
	}

	/**
	 * A text that goes into a report expression, either as a field name inside $F{...} or inside a
	 * quoted literal: a quote or backslash that is not yet escaped gets its backslash, so the text
	 * can end neither the literal nor the expression. Plain names come back unchanged.
	 */
	public String getSafeFieldName(String name) {
		if (name == null) {
			return "";
		}
		StringBuilder safe = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '\\' && i + 1 < name.length() && (name.charAt(i + 1) == '"' || name.charAt(i + 1) == '\\')) {
				safe.append(c).append(name.charAt(++i));
			} else if (c == '"' || c == '\\') {
				safe.append('\\').append(c);
			} else if (c != '\n' && c != '\r') {
				safe.append(c);
			}
		}
		return safe.toString();
	}

	/**
	 * A column label as the report shows it: no more than the identifier length the database
	 * allows (getColumnDisplayNameSize, in bytes), and without line breaks.
	 */
	/**
	 * A column's header as a report shows it: its alias made safe as getSafeColumnAlias makes it
	 * (the query report pages' header expressions call it when the report is filled).
	 */
	public String getSafeAlias(String alias) throws Exception {
		return getSafeColumnAlias(alias);
	}

	public String getSafeColumnAlias(String alias) throws Exception {
		if (alias == null) {
			return "";
		}
		alias = alias.replace('\n', ' ').replace('\r', ' ');
		int maxBytes = getColumnDisplayNameSize();
		while (alias.getBytes("UTF-8").length > maxBytes) {
			alias = alias.substring(0, alias.length() - 1);
		}
		return alias;
	}

	/**
	 * The date format when SimpleDateFormat takes it and it holds no quote or backslash that
	 * could end the report expression it is written into; else the fallback.
	 */
	public static String sanitizeDateFormat(String format, String fallback) {
		if (format == null || format.indexOf('"') >= 0 || format.indexOf('\\') >= 0) {
			return fallback;
		}
		try {
			new SimpleDateFormat(format);
			return format;
		} catch (IllegalArgumentException e) {
			logger.log(Level.INFO, "Invalid report date format {0}, {1} used", new Object[]{format, fallback});
			return fallback;
		}
	}

	/**
	 * The report columns that have a hyperlink, for the modules that are not API modules: lower
	 * cased table name to lower cased column name to HREFID.
	 */
	public HashMap<String, HashMap<String, Long>> getHREFMap() throws Exception {
		return getHREFMap(false);
	}

	/**
	 * Lower cased table name to lower cased column name to HREFID, for the report columns with a
	 * hyperlink of the API modules (Report_Modules.IS_API) or of the others.
	 */
	public HashMap<String, HashMap<String, Long>> getHREFMap(boolean apiModules) throws Exception {
		HashMap<String, HashMap<String, Long>> hrefMap = new HashMap<String, HashMap<String, Long>>();
		DataObject modules = DataAccessUtil.getInstance().get("Report_Modules", (Criteria) null);
		ArrayList<Object> moduleIds = new ArrayList<Object>();
		Iterator<Row> mit = modules.getRows("Report_Modules");
		while (mit.hasNext()) {
			Row module = mit.next();
			if (apiModules == Boolean.TRUE.equals(module.get("IS_API"))) {
				moduleIds.add(module.get("MODULE_ID"));
			}
		}
		if (moduleIds.isEmpty()) {
			return hrefMap;
		}
		DataObject subModules = DataAccessUtil.getInstance().get("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleIds.toArray(), QueryConstants.IN));
		HashMap<Object, String> subModuleTables = new HashMap<Object, String>();
		Iterator<Row> sit = subModules.getRows("ReportSubModules");
		while (sit.hasNext()) {
			Row subModule = sit.next();
			subModuleTables.put(subModule.get("SUBMODULE_ID"), (String) subModule.get("TABLE_NAME"));
		}
		if (subModuleTables.isEmpty()) {
			return hrefMap;
		}
		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleTables.keySet().toArray(), QueryConstants.IN);
		cri = cri.and(new Criteria(Column.getColumn("ReportColumnDetails", "HREFID"), null, QueryConstants.NOT_EQUAL));
		Iterator<Row> cit = DataAccessUtil.getInstance().get("ReportColumnDetails", cri).getRows("ReportColumnDetails");
		while (cit.hasNext()) {
			Row column = cit.next();
			String table = subModuleTables.get(column.get("SUBMODULE_ID"));
			if (table == null || column.get("COLUMN_NAME") == null) {
				continue;
			}
			HashMap<String, Long> columns = hrefMap.get(table.toLowerCase());
			if (columns == null) {
				columns = new HashMap<String, Long>();
				hrefMap.put(table.toLowerCase(), columns);
			}
			columns.put(((String) column.get("COLUMN_NAME")).toLowerCase(), (Long) column.get("HREFID"));
		}
		return hrefMap;
	}

	/**
	 * The ids of the report modules over requests (all, incident and service requests, their
	 * metrics and time analyses); those that are not defined are left out.
	 */
	public ArrayList<Long> getRequestReportModuleIds() throws Exception {
		String[] names = {"sdp.home.summary.allRequestsTitle", "sdp.report.title.incidentrequest", "sdp.requests.viewrequest.servicerequests", "request.metrics.report", "sdp.folder.timeAnalysis.status", "sdp.folder.timeAnalysis.group", "sdp.folder.timeAnalysis.technician"}; //No I18N
		ArrayList<Long> moduleIds = new ArrayList<Long>();
		for (String name : names) {
			Long moduleId = getModuleIdByName(name);
			if (moduleId != null) {
				moduleIds.add(moduleId);
			}
		}
		return moduleIds;
	}
}
