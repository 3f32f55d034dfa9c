/*
 * Builds, edits and saves audit reports for one user, keeping the report's settings in
 * ReportUtil's per-user property store under keys made of the user id plus a suffix. fetchAllData
 * reads a stored report's detail, date-filter and query-mapping rows into those properties.
 * generateReport reads them back and loads the mapped main query and its sub queries. It swaps
 * resource keys in the SQL for localized labels and adds site, audit-token and date criteria. It
 * then builds a JasperReports design through QuerySummaryReport, compiles it to a per-user .jasper
 * file, fills it and exports it to bytes. addNew writes the same properties back as rows, so the
 * properties must be filled by editReport or the setters before either generateReport or addNew
 * runs.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.commons.io.IOUtils;

/**
 * This is a utility class which does all the things related to the Audit reports like generating,
 * editing and updating an Audit report etc.
 */

public class AuditReportUtil
{
    /**
     * Shared by every instance and thread; set to the page count of the latest generation whose
     * filled report had at least one page, and read through getQNumberOfPages.
     */
    private static int noOfPagesForQ = 0;
    private boolean fresh_report = false;
    /**
     * Prefix of every property key and name of the per-user folder for compiled report files, so
     * two instances built with the same id read and write the same settings.
     */
    private Long userId = null;
    private static Logger logger = Logger.getLogger(AuditReportUtil.class.getName());

    public AuditReportUtil(Long userId) {
        this.userId = userId;
    }

    /**
     * Returns the static page count written by generateReport; it is 0 until some generation fills
     * at least one page.
     */
    public static int getQNumberOfPages()
    {
        return noOfPagesForQ;
    }

    /**
     * This method queries for the needed informations of the selected Audit report stored in the Database and fills all the required
     * details like report name, report title, auditReport's child queries etc.
     * @param reportId
     * @param loc
     * @throws java.lang.Exception
     */
    private void fetchAllData( String reportId, Locale loc ) throws Exception
    {
        // Left joins keep the CustomReport_Details row even when the report has no date filter row
        // or no query mapping row; all columns of the three tables are selected into one
        // DataObject.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        String[] bs1 = new String[]{"REPORTID"};
        String[] rf1 = new String[]{"REPORTID"};
        Join join1 = new Join("CustomReport_Details","QueryReport_DateFilter", bs1, rf1 ,Join.LEFT_JOIN);
        sql.addJoin(join1);
        String[] bs2 = new String[]{"REPORTID"};
        String[] rf2 = new String[]{"REPORTID"};
        Join join2 = new Join("CustomReport_Details","QueryReportMapping", bs2, rf2 ,Join.LEFT_JOIN);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
        sql.addSelectColumn(Column.getColumn("QueryReportMapping", "*"));
        sql.addSelectColumn(Column.getColumn("QueryReport_DateFilter", "*"));

        Column column1 = Column.getColumn("CustomReport_Details", "REPORTID");
        // The report id is compared as given, as a string; only the first row of each table is
        // used below.
        Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("CustomReport_Details")){
            Iterator it = dObject.getRows("CustomReport_Details");
            if(it.hasNext()){
                Row userRow = (Row) it.next();
                SDResourceBundle bnd     = new SDResourceBundle( loc );
                String reporttitle = (String) userRow.get("REPORT_TITLE");
                //checks for Vulnerable Char
                reporttitle = StringUtil.getInstance().replaceVulnarableChar(reporttitle);
                
                String reportname = (String) userRow.get("REPORT_NAME");
                //checks for Vulnerable Char
                reportname = StringUtil.getInstance().replaceVulnarableChar(reportname);
                
                // Title and name may be resource keys; when a lookup throws, the sanitized raw
                // text is kept. A failed title lookup also skips the name lookup, so the name then
                // stays unlocalized.
                try{                                
                   reporttitle = bnd.getString( reporttitle );
                   reportname = bnd.getString( reportname );           
                }
                catch( Exception e ){}
                // Passing no request makes setReportTitle look the title up again in the user's
                // stored locale rather than in loc; text that is not a key is stored unchanged.
                setReportTitle( reporttitle, null );
                setReportName( reportname );              
                setFolderId((Long)userRow.get("FOLDER_ID"));
                setModuleID((Long)userRow.get("MODULE_ID"));
            }
        }
        // Properties for tables without rows are not cleared, so values stored earlier for this
        // user remain in place.
        if(dObject.containsTable("QueryReport_DateFilter")){
            Iterator it = dObject.getRows("QueryReport_DateFilter");
            if(it.hasNext()){
                Row userRow = (Row) it.next();
                setDateFilterColumn((Long)userRow.get("COLUMN_ID"));
                setPreDateFilterType((String) userRow.get("DATEFILTERTYPE"));
                // TIME_CHOICE is optional; when present it holds the id of the predefined range,
                // stored as a string and later parsed with new Long.
                if(userRow.get("TIME_CHOICE") != null){
                    setDateFilterType(userRow.get("TIME_CHOICE").toString());
                }
                // Any filter type other than "predefined", including null, reads FROM_DATE and
                // TO_DATE with toString, so both columns must be non-null then or a
                // NullPointerException ends the load.
                if(!"predefined".equals(getPreDateFilterType())){
                    setPreFromDate(userRow.get("FROM_DATE").toString());
                    setPreToDate(userRow.get("TO_DATE").toString());
                }
            }
        }
        if(dObject.containsTable("QueryReportMapping")){
            Iterator it = dObject.getRows("QueryReportMapping");
            if(it.hasNext()){
                // QUERYID becomes the history report id that generateReport and addNew use to find
                // the report's query.
                Row userRow = (Row) it.next();
                setHistoryReport((Long) userRow.get("QUERYID"));
            }
        }
    }


    /**
     * This method prepares the actual report data to be displayed on the UI 
     * @param reportId
     * @param locale
     * @throws java.lang.Exception
     */
    public void editReport(String reportId, Locale locale) throws Exception{
        // Loads the stored settings into the per-user properties so the UI and a later addNew see
        // them; nothing else is done.
        fetchAllData(reportId, locale);
    }

    /**
     * Loads the settings named by the "reportId" property in the request's locale and then
     * generates, so the request supplies both the locale and the generation context.
     */
    public ByteArrayOutputStream generateCompiledReport( HttpServletRequest req, Properties prop ) throws Exception
    {
        fetchAllData(prop.getProperty("reportId"), ResourcesUtil.getInstance().getLocale(req));
        return generateReport( req, prop );
    }
    /**
     * Needs the per-user properties filled first, at least the history report id and the date
     * filter settings. The returned stream holds the exported report. It is closed in the finally
     * block, which has no effect on a ByteArrayOutputStream's contents. When the fill yields no
     * pages, the stream stays empty.
     */
    public ByteArrayOutputStream generateReport( HttpServletRequest req, Properties prop ) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); // BYTE ARRAY OUTPUT STREAM
        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer = new StringBuffer();
        // A present audit token limits the main query and sub queries to that token and replaces
        // the stored date range with one from 1970-01-01 to now.
        String auditToken = prop.getProperty("auditToken");
        Locale locale = null;
        // Without a request the locale comes from the user's stored settings.
        if(req != null){
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else{
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId));
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);
        Long historyReportId = getHistoryReportId();
        QueryReport qr = null;
        ArrayList sub_qry = null;
        ServiceDeskUtil sdp = ServiceDeskUtil.getInstance();
        // With an MSP license, the queries are loaded for a site list. That list is either the
        // single requested site or every site of the account.
        if (sdp.isMSPLicense())
        {
            String siteID=null;
            String accountId = null;
            if(req!=null){
                siteID=req.getParameter("site");
                // The account id comes from the session attribute "persistentAccountId"; toString
                // requires that attribute to be present.
                accountId= req.getSession().getAttribute("persistentAccountId").toString();
            }
            else{
                siteID=(String)prop.get("site_id");
                accountId = (String)prop.get("account_id");
            }
            Long[] sites=null;
            // The text "null" from a request parameter counts as no site; when neither a site nor
            // an account is known, sites stays null and is passed on as null.
            if(siteID!=null && !"null".equals(siteID))
            {
                sites=new Long[1];
                sites[0]=Long.parseLong(siteID);
            }
            else if(accountId!=null)
            {
                Map siteMap =  MSPFactory.getAccountUtil().getSitesForAccount(new Long(accountId),userId);
                // Only the keys of the account's site map are used as site ids, copied into a Long
                // array of the same length.
                Object []oSites = siteMap.keySet().toArray();
                sites= new Long[oSites.length];
                System.arraycopy(oSites, 0, sites, 0, oSites.length);
            }
            qr = ReportUtil.getInstance().getQueryReportDetails(historyReportId,sites);
            sub_qry = ReportUtil.getInstance().getSubQueryReportDetails(historyReportId,sites);
        }
        else
        {
            qr = ReportUtil.getInstance().getQueryReportDetails(historyReportId);
            sub_qry = ReportUtil.getInstance().getSubQueryReportDetails(historyReportId);
            // Adds the token condition to the main query and to every sub query before any other
            // rewriting.
            if(auditToken != null){
                qr.QUERY = appendAuditTokenCriteria(qr.QUERY, auditToken);
                int sub_qry_size = sub_qry.size();
                int i=0;
                for (i=0; i< sub_qry_size; i++)
                {
                    SubQueryReport sqr = (SubQueryReport) sub_qry.get(i);
                    sqr.QUERY = appendAuditTokenCriteria(sqr.QUERY, auditToken);
                }
            }
        }
        // Replaces the two audit-report resource keys embedded in the main query text with
        // localized labels.
        qr.QUERY = changeQueryAsi18nSupport(qr.QUERY,bnd);
        String reportId = prop.getProperty("reportId");
            
        // The compiled report goes under the root directory's reports folder, in a subfolder named
        // after the user id, created here when missing so compiling can write the file.
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";
        
        logBuffer.append( "ReportID : " ).append(reportId);
        logBuffer.append("\n");
        logBuffer.append( "Report started by ").append(sdp.getUserName(userId)).append(" on ").append(getCurrentTimeStamp());
        logBuffer.append("\n");
        if(!new File(jasper_file+File.separator+userId).isDirectory()){
            new File(jasper_file+File.separator+userId).mkdirs();
        }
        // File name choice: a print preview always uses print_preview.jasper, a saved report uses
        // its id and anything else uses temp.jasper. For example, user 5 with report 301 gives
        // reports/5/301.jasper.
        if (req != null && "print_preview".equals(req.getParameter("module")))
        {
            jasper_file = jasper_file+File.separator+userId+File.separator+"print_preview.jasper";
        } 
        else if(reportId != null)
        {
            jasper_file = jasper_file+File.separator+userId+File.separator+reportId+".jasper";
        }
        else
        {
            jasper_file = jasper_file+File.separator+userId+File.separator+"temp.jasper";
        }
        Connection conn = null;
        // Fill parameters, kept in insertion order: title, optional IS_IGNORE_PAGINATION,
        // fromdate, todate and the virtualizer.
        HashMap map = new LinkedHashMap();
        JRVirtualizer virtualizer = null;
        ReportStabilityUtil reportStabilityUtil = ReportStabilityUtil.getInstance();
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            String dbserver = ReportUtil.getInstance().getActiveDBServer();
            // Main query columns, keyed by column id in query order, taken before site criteria
            // are appended; PARAMCOLUMN and HEADERCOLUMN positions are resolved against this map.
            HashMap mcol_details = getQueryColumnDetails(qr.QUERY,null,locale);
            // Filled only when sub queries exist, with sub query columns first and main query
            // columns merged last.
            HashMap col_details = new LinkedHashMap();
            HashMap subreport_coldetails = new LinkedHashMap();        
            int sub_qry_size = sub_qry.size();
            if(sub_qry_size > 0)
            {
                for (int i=0; i< sub_qry_size; i++)
                {
                    SubQueryReport sqr = (SubQueryReport) sub_qry.get(i);
                     // English defaults, used for any label whose resource key lookup throws
                     // below.
                     String installed = "Installed";
                    String unInstalled = "Uninstalled";
                    String removed = "removed";
            	    String added = "added";
            	    String to = "to";
            	    String changedfrom = " changed from ";
            	    String software = " Software ";
            	    String upgraded = " Upgraded";
            	    String network = " Network";
            	    String OS = " OS";
            	    String processor = " Processor";
            	    String phyDrive = " Physical Drive";
            	    String mb = " MB";
                    String drive = " Drive";
                    String hddrive = " Hard Drive";
                    String processorDetails = " Processor Details";
                    String osDetails = " OS Details";
                    String hddDetails = " Hard Drive Details";
                    String mmDetails = " Multimedia Details";
                    String scdDetails = " Sound Card Details";
                    String mouseDetails = " Mouse Details";
                    String wsName = " Workstation";
                    String phyDetails = " Physical Drive Details";
                    String networkDNDdetails = " Network DNS Details";
                    String monitorDetails = " Monitor Details";
                    String ddDetails = " Drive Details";
                    String nwDetails = " Network Details";
                    String printerDetails = "Printer Details";
                
                	try
                    {
                        installed = bnd.getString("sdp.inventory.software.listView.installed");
                    }
                    catch(Exception e){}
                    try
                    {
                        unInstalled = bnd.getString("sdp.inventory.software.listView.uninstalled");
                    }
                    catch(Exception e){}
                    try
                    {
                        removed = bnd.getString("sdp.inventory.resource.history.removed");
                    }
                    catch(Exception e){}
                    try
                    {
                        added = bnd.getString("sdp.itil.propview.added");
                    }
                    catch(Exception e){}
                    try
                    {
                        to = bnd.getString("sdp.purchase.history.to");
                    }
                    catch(Exception e){}
                    try
                    {
                        changedfrom = bnd.getString("sdp.purchase.history.changedfrom");
                    }
                    catch(Exception e){}
                    try
                    {
                        software = bnd.getString("sdp.header.software");
                    }
                    catch(Exception e){}
                    try
                    {
                        upgraded = bnd.getString("sdp.inventory.scanning.swchanges.upgraded");
                    }
                    catch(Exception e){}
                    try
                    {
                        network = bnd.getString("sdp.inventory.detailWS.networkTitle");
                    }
                    catch(Exception e){}
                    try
                    {
                        // The OS label has single quotes doubled because it is placed inside an
                        // SQL string literal in the sub query.
                        OS = bnd.getString("sdp.inventory.workstations.listview.os").replaceAll("'","''");
                    }
                    catch(Exception e){}
                    try
                    {
                        processor = bnd.getString("sdp.inventory.detailWS.processorTitle");
                    }
                    catch(Exception e){}
                    try
                    {
                        phyDrive = bnd.getString("sdp.inventory.wsDetailView.hw.phyDriveTitle");
                    }
                    catch(Exception e){}
                    try
                    {
                        mb = bnd.getString("sdp.reports.units.mb");
                    }
                    catch(Exception e){}
                    try
                    {
                        drive = bnd.getString("sdp.inventory.wsDetailView.ws.drive");
                    }
                    catch(Exception e){}
                    try
                    {
                        hddrive = bnd.getString("sdp.folder.software.harddriveinfo");
                    }
                    catch(Exception e){}
                    try
                    {
                        processorDetails = bnd.getString("sdp.inventory.detailWS.processorDetails");
                    }
                    catch(Exception e){}
                    try
                    {
                        osDetails = bnd.getString("sdp.folder.software.osdetails");
                    }
                    catch(Exception e){}
                    try
                    {
                        hddDetails = bnd.getString("sdp.folder.software.harddriveDetails");
                    }
                    catch(Exception e){}
                    try
                    {
                        mmDetails = bnd.getString("sdp.inventory.wsDetailView.hw.multimediaDetails");
                    }
                    catch(Exception e){}
                    try
                    {
                        scdDetails = bnd.getString("sdp.inventory.wsDetailView.hw.scDetails");
                    }
                    catch(Exception e){}
                    try
                    {
                        mouseDetails = bnd.getString("sdp.inventory.detailWS.mouseDetails");
                    }
                    catch(Exception e){}
                    try
                    {
                        wsName = bnd.getString("sdp.header.newworkstation");
                    }
                    catch(Exception e){}
                    try
                    {
                        phyDetails = bnd.getString("sdp.folder.software.PDinfo");
                    }
                    catch(Exception e){}
                    try
                    {
                        networkDNDdetails = bnd.getString("sdp.inventory.wsDetailView.netdets.dnsdetailstitle");
                    }
                    catch(Exception e){}
                    try
                    {
                        monitorDetails = bnd.getString("sdp.inventory.detailWS.monitorDetails");
                    }
                    catch(Exception e){}
                    try
                    {
                        ddDetails = bnd.getString("sdp.inventory.detailWS.driveDetails");
                    }
                    catch(Exception e){}
                    try
                    {
                        nwDetails = bnd.getString("sdp.inventory.wsDetailView.netdets.title");
                    }
                    catch(Exception e){}
                    try
                    {
                        printerDetails = bnd.getString("sdp.inventory.breadcrumb.printers");
                    }
                    catch(Exception e){}
                    
                    // Each resource key written into the sub query text is replaced by its label,
                    // so the report shows localized text straight from the SQL.
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.software.listView.installed",installed);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.software.listView.uninstalled",unInstalled);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.resource.history.removed",removed);
                    sqr.QUERY = sqr.QUERY.replace("sdp.itil.propview.added",added);
                    sqr.QUERY = sqr.QUERY.replace("sdp.purchase.history.to",to);
                    sqr.QUERY = sqr.QUERY.replace("sdp.purchase.history.changedfrom",changedfrom);
                    sqr.QUERY = sqr.QUERY.replace("sdp.header.software",software);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.scanning.swchanges.upgraded",upgraded);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.detailWS.networkTitle",network);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.workstations.listview.os",OS);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.detailWS.processorTitle",processor);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.wsDetailView.hw.phyDriveTitle",phyDrive);
                    sqr.QUERY = sqr.QUERY.replace("sdp.reports.units.mb",mb);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.wsDetailView.ws.drive",drive);
                    sqr.QUERY = sqr.QUERY.replace("sdp.folder.software.harddriveinfo",hddrive);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.detailWS.processorDetails",processorDetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.folder.software.osdetails",osDetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.folder.software.harddriveDetails",hddDetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.wsDetailView.hw.multimediaDetails",mmDetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.wsDetailView.hw.scDetails",scdDetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.detailWS.mouseDetails",mouseDetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.header.newworkstation",wsName);
                    sqr.QUERY = sqr.QUERY.replace("sdp.folder.software.PDinfo",phyDetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.wsDetailView.netdets.dnsdetailstitle",networkDNDdetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.detailWS.monitorDetails",monitorDetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.detailWS.driveDetails",ddDetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.wsDetailView.netdets.title",nwDetails);
                    sqr.QUERY = sqr.QUERY.replace("sdp.inventory.breadcrumb.printers",printerDetails);
                    
                    // Dialect step: for mssql the query is rewritten by ReportUtil; for postgres
                    // only the helper function check runs and its result is not used; every other
                    // server gets BIGINT replaced with CHAR.
                    if(("mssql").equals(dbserver))
                    {
                       sqr.QUERY = ReportUtil.getInstance().changeMSSQLCompatibleSQLQuery(sqr.QUERY);
                    }
                    else if(("postgres").equals(dbserver))
                    {
                        ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
                    }
                    else
                    {
                        sqr.QUERY = sqr.QUERY.replace("BIGINT","CHAR");
                    }
                    // Adds the user's site restriction after localization and dialect changes, so
                    // the restriction text itself is never rewritten.
                    sqr.QUERY = appendSiteCriteria(sqr.QUERY);
                    System.out.println("SUB QUERY = " +sqr.QUERY);
                    HashMap tmp= null;
                    // GROUP BY is added only for column discovery; sqr.QUERY stays without it.
                    // Passing sqr also lets getQueryColumnDetails turn its MAP2 and ORDERBY
                    // positions into column ids.
                    if ( sqr.GROUPBY==null || sqr.GROUPBY.trim().equals("") )
                    {
                        tmp = getQueryColumnDetails(sqr.QUERY,sqr,locale);
                    }
                    else
                    {
                        tmp = getQueryColumnDetails(sqr.QUERY+" GROUP BY "+sqr.GROUPBY,sqr,locale);
                    }
                    // Each sub report's column ids are stored under its SUBQUERYID and in query
                    // order.
                    subreport_coldetails.put(sqr.SUBQUERYID, getSubReportColumns(tmp));
                    // A later put wins on equal column ids, so after the final merge the main
                    // query's column data replaces any sub query entry with the same id.
                    merge(col_details,tmp);
                }
                merge(col_details,mcol_details);
            }
            // The main query gets its site restriction only now, after its columns were read at
            // the start of the try block.
            qr.QUERY = appendSiteCriteria(qr.QUERY);
                map.put("title",qr.TITLE);
                logBuffer.append("Report Title : ").append(getReportTitle());
                logBuffer.append("\n");
            // Any value for EXPORT_ALL_PAGES, even an empty one, turns pagination off for the
            // fill.
            if(prop.getProperty("EXPORT_ALL_PAGES") != null) {
                map.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
            }
            if(auditToken != null){
                map.put("fromdate", new Long(ReportUtil.getInstance().getDateLongValue("1970-01-01")));
                map.put("todate", System.currentTimeMillis());
                qr.QUERY = appendAuditTokenCriteria(qr.QUERY, auditToken);
            }
            else if("predefined".equals(getPreDateFilterType())){
                // The predefined choice name becomes a key by lowercasing and replacing spaces,
                // for example "This Week" becomes "this_week". new Long needs a numeric
                // dateFilterType, or a NumberFormatException is thrown.
                String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
                filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
                Hashtable ht = DateTime.determine_From_To_Times(filter_type);
                map.put("fromdate",(Long)ht.get("date1"));
                map.put("todate",(Long)ht.get("date2"));
            }
            else{
                // Custom range: the from date is taken as is, and the to date is taken with the
                // "DayEnd" option of getDateLongValue.
                map.put("fromdate",new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
                map.put("todate",new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd")));
            }
            
            boolean fileExists = (new File(jasper_file).exists()); // NO I18N
            ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
            if (sdu.isMSPLicense())
            {
                fileExists = false;
            }  
            // PARAMCOLUMN and HEADERCOLUMN hold 1-based positions in the main query; getColumnName
            // turns them into column ids, for example "2" over columns A, B, C gives B.
            String paramColumnName = null;
            if(qr.PARAMCOLUMN != null){    
                paramColumnName = getColumnName(qr.PARAMCOLUMN, mcol_details);    
            }
            String headerColumnName = null;
            if(qr.HEADERCOLUMN!=null)
            {
                headerColumnName = getColumnName(qr.HEADERCOLUMN, mcol_details);
            }
            // The summary report gets the merged column details, which stay empty when there are
            // no sub queries.
            QuerySummaryReport sr = new QuerySummaryReport(locale,col_details,userId);
            String created_on_msg = "Created on";
            try
            {
                created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
            }
            catch(Exception ex)
            {                
            }
            sr.setCreatedOni18nMessage(created_on_msg);
            sr.setLogo(prop.getProperty("logo"));
            if(qr.ICON_FILE != null){
                // Rewrites ICON_FILE into a full path under the custom images folder before
                // handing it to the summary report.
                qr.ICON_FILE = SDDataManager.getInstance().getRootDir()+"custom" +File.separator+ "customimages" +File.separator+qr.ICON_FILE;
                sr.setSummaryHeaderIcon(qr.ICON_FILE );
            }
            // Unlike the other labels, this lookup has no fallback, so a missing key aborts
            // generation through the catch below.
            String address = bnd.getString("sdp.reports.customreport.generatedby")+" ";
            address = address+ReportUtil.getInstance().getUserName(userId);
            sr.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address);
            // For query id "1" with a workstation limit, the date-filtered main query is stored as
            // the user's "_main_query" property, and the query returned by the stability
            // restriction becomes the main query. Otherwise the restriction still runs but its
            // result is not used. Either way endReportOperation runs in finally.
            if("1".equals(qr.QUERYID) && reportStabilityUtil.getMaxWorkstation() > 0) {
                ReportUtil.getInstance().setUserReportProperties(userId+"_main_query",addReportCriteria(qr.QUERY,qr.PARAMCOLUMN,true));
                sr.addMainQuery(reportStabilityUtil.applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_AUDIT_REPORT, (req == null)));
            }
            else {
                sr.addMainQuery(addReportCriteria(qr.QUERY,qr.PARAMCOLUMN,true));
                reportStabilityUtil.applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_AUDIT_REPORT, (req == null));
            }
            // addFields receives every main query column id; the parameter column is then removed
            // so it is left out of the detail columns passed to addDetails.
            Vector col_ids = getColumnIDs(mcol_details);
            sr.addFields(col_ids);
            if(paramColumnName != null){
                col_ids.remove(paramColumnName);
            }
            String reportTitle = getReportTitle();
            try
            {
               reportTitle = bnd.getString(reportTitle);  
            }
            catch( Exception e ){}
            // An audit-token run uses a fixed English title instead of the stored one.
            if(auditToken != null)
            {
                sr.addTitle("Audit Changes detected during the Scan.");
            }
            else
            {
                 sr.addTitle(reportTitle);
            }            
            
            sr.setSubReportDetails(sub_qry);
            sr.setSubReportColDetails(subreport_coldetails);
            // Sub report queries get the date criteria built with mainColumnOnly false, keyed by
            // SUBQUERYID.
            sr.addSubReportQuery(getSubReportQuery(sub_qry));
            if(paramColumnName != null){
                sr.setParamColumn( paramColumnName);          
            }
            sr.setSubReportIds(getSubReportIds(sub_qry));
            sr.addDetails(col_ids,headerColumnName);
            JasperDesign jd = sr.getDesign();
            // The design is compiled on every run, overwriting any earlier file at the same path.
            JasperCompileManager.compileReportToFile(jd,jasper_file);
            // The virtualizer lets the fill move pages out of memory; it is removed and cleaned up
            // in finally even when the fill fails.
            virtualizer = CoreReportDesigner.getVirtualizer();
            map.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
            JasperPrint print = null;
            int timeout = 0;
            try {
                conn = relapi.getConnection();
                // The connection's network timeout is remembered so it can be restored if the fill
                // changed it, before the connection is closed quietly.
                timeout = conn.getNetworkTimeout();
                print = reportStabilityUtil.fillReport(userId,jasper_file, map, conn, null);
            }
            finally {
                if(conn != null && conn.getNetworkTimeout() != timeout) {
                                conn.setNetworkTimeout(null, timeout);
                }
                DBUtilities.closeQuietly(conn);
            }
            // Export happens only when the filled report has pages; the page count is then stored
            // in the shared static field.
            if(print != null && print.getPages().size() > 0){
                noOfPagesForQ = print.getPages().size();
                String report_type = prop.getProperty("report_type");
                JRExporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);			
				// For requests from the web, the export is limited to the first page by setting
				// the page index to 0; runs without a request export all pages.
				if(req != null && noOfPagesForQ > 0)
				{
					exporter.setParameter(JRExporterParameter.PAGE_INDEX,0);
				}
                exporter.exportReport();
            
            } else {
                // With no pages, the stream stays empty and the user's row count property is set
                // to 0.
                ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_count", 0);
            }
            // Except for print previews, the parameter map and filled print are kept per user so
            // that later page requests can reuse them without a new fill.
            if (req != null && !("print_preview".equals(req.getParameter("module"))))  
            {
                ReportUtil.getInstance().setUserReportProperties(userId+"_previewmap", map);
                ReportUtil.getInstance().writeJasperPrintIntoFile(print, userId);
            }
            
        } catch(Exception e) {
            e.printStackTrace();
            if(req != null){
                req.setAttribute("error", e.getMessage());
            }
            throw e;
        }
        finally {
            if(virtualizer != null) {
                virtualizer.cleanup();
                map.remove(JRParameter.REPORT_VIRTUALIZER);
            }
            // Ends the stability operation started by applyReportStabilityRestriction whether the
            // fill succeeded or not.
            reportStabilityUtil.endReportOperation(userId);
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        long endTime = System.currentTimeMillis(); 
        logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
        logBuffer.append("\n");
        // Duration in whole seconds by integer division, for example 2500 ms is logged as 2.
        logBuffer.append("Time Taken (in secs)  : ").append((endTime-startTime)/1000);
        logBuffer.append("\n");	
        logBuffer.append("No of pages : ").append(noOfPagesForQ);
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append("Audit Report");
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        try
        {
            // The system log entry is cut to 3500 characters by getTrimmedLogMessage; a failure
            // there is only logged and does not affect the returned report.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", getTrimmedLogMessage(logBuffer) , "" , 2, 4);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        }

		return byteArrayOutputStream;
    }
    
      /**
       * Each of the two audit labels falls back to its English text when the key lookup throws,
       * and then replaces every occurrence of its key in the query.
       */
      private String changeQueryAsi18nSupport(String query,SDResourceBundle bnd)
     {
         String auditbyTimeLine = "Audit history by Time line";
         String auditbyChanges = "Audit history by Changes";
         try
         {
             auditbyTimeLine = bnd.getString("sdp.folder.auditreport.bytimeline");
         }
         catch (Exception e){}

         try
         {
             auditbyChanges = bnd.getString("sdp.folder.auditreport.bychanges");
         }
         catch (Exception e){}
         query = query.replace("sdp.folder.auditreport.bytimeline",auditbyTimeLine);
         query = query.replace("sdp.folder.auditreport.bychanges",auditbyChanges);
         return query;
     }
    /**
     * Collects the COLUMN_ID of every entry in map iteration order, which for the LinkedHashMaps
     * built here is the query's column order.
     */
    private Vector getSubReportColumns(
        HashMap col_details
    ) throws Exception
    {
        Vector cols = new Vector(col_details.size());
        Iterator it = col_details.keySet().iterator();
        while ( it.hasNext() )
        {
            Object obj = it.next();
            ColumnData cd = (ColumnData) col_details.get(obj);
            cols.add(cd.COLUMN_ID);
        }            
        return cols;
    }
    
    /**
     * Maps each SUBQUERYID to its query with date criteria added; the non-null param "-1" means
     * only a missing date column can leave a query unchanged.
     */
    private Hashtable getSubReportQuery(
        ArrayList subReports
    ) throws Exception
    {
        Hashtable hash = new Hashtable();
          int size = subReports.size();
        for (int i=0; i< size; i++)
        {
            SubQueryReport srq = (SubQueryReport) subReports.get(i);
             hash.put(srq.SUBQUERYID,addReportCriteria(srq.QUERY,"-1",false));
        }
        return hash;
    }
    
    /**
     * Ids come out in the same order as the sub query list, matching the order used for the
     * details passed to the summary report.
     */
    private String[] getSubReportIds(
        ArrayList subReports
    ) throws Exception
    {
          int size = subReports.size();
        String[] tmp = new String[size];
        for (int i=0; i< size; i++)
        {
            tmp[i]  = ((SubQueryReport) subReports.get(i)).SUBQUERYID;
        }
        return tmp;
    }
    
    /**
     * Copies every entry of src into dest; on an equal key the src value replaces the existing
     * one.
     */
    private void merge(
        HashMap dest, 
        HashMap src
    ) throws Exception
    {
        Iterator it = src.keySet().iterator();
        while ( it.hasNext() )
        {
            Object obj = it.next();
            dest.put(obj, src.get(obj));
        }    
    }
    
    /**
     * col_id is a 1-based position in the map's iteration order. A position past the end gives
     * null, and non-numeric text throws a NumberFormatException.
     */
    private String getColumnName(
        String col_id,
        HashMap col_details
    ) throws Exception
    {
        if(col_id == null) {
            return null;
        }
        int id = Integer.parseInt(col_id);
        int index = 1;
        Iterator it = col_details.keySet().iterator();
        while ( it.hasNext() )
        {
            Object obj = it.next();
            if ( index == id )
            {
                return ((ColumnData) col_details.get(obj)).COLUMN_ID;
            }
            index++;
        }
        return null;
    }
    
    /**
     * Returns the map's keys, which are the column ids here, in iteration order.
     */
    private Vector getColumnIDs(
        HashMap hash
    ) throws Exception
    {
        Vector v = new Vector(hash.size());
        Iterator it = hash.keySet().iterator();
        while( it.hasNext() )
        {
            v.add(it.next());
        }
        return v;
    }
    
    /**
     * MAP2 and ORDERBY arrive as 1-based column positions and are replaced in the sub query by the
     * matching column ids. Text that does not parse, such as an id set by an earlier call, leaves
     * the position at -1 so nothing is replaced.
     */
    private HashMap getQueryColumnDetails(
       String query,
       SubQueryReport srq,
       Locale locale
    ) throws Exception
    {
        int map_column = -1;
        int groupcol = -1;
        try{
            if(srq != null){
                if(srq.MAP2 != null){
                    map_column = Integer.parseInt(srq.MAP2);
                }
                if(srq.ORDERBY != null){
                    groupcol = Integer.parseInt(srq.ORDERBY);
                }
            }
        }catch(Exception ex){
        }
        ArrayList sqlCols = ReportUtil.getInstance().getSQLColumns(query, false, locale);
        HashMap tmp_hash = new LinkedHashMap();
        int i = 1;
        for (ColumnData cd: (ArrayList<ColumnData>) sqlCols ) {
            // Columns without an id are keyed by their index as text, so every column gets a key;
            // on duplicate ids the later column replaces the earlier one while the position
            // counter still advances.
            if ( cd.COLUMN_ID == null ){
                cd.COLUMN_ID = cd.COLUMN_INDEX +"";
            }
            if(map_column == i ) {
                srq.MAP2 = cd.COLUMN_ID;
            }
            if(groupcol == i) {
                srq.ORDERBY = cd.COLUMN_ID;
            }
            tmp_hash.put(cd.COLUMN_ID, cd);
            i++;
        }
        return tmp_hash;
    }


    /**
     * This method is to store/update the generated Audit report's information in the Database.
     * @param req
     * @return
     * @throws java.lang.Exception
     */
    public DataObject addNew(HttpServletRequest req) throws Exception{
        int report_type_id = 6;
        ReportUtil reportUtil  = ReportUtil.getInstance();
        Long reportId = (Long) reportUtil.getUserReportProperties(userId+"_reportId");
        Long reportOwnerId = userId;
        DataObject reportScheduleTaskDO = ResourcesUtil.getInstance().constructDataObject();
        HashMap prevConfig = null;
        if (reportId != null){
            reportScheduleTaskDO = reportUtil.getReportScheduleTaskDO(reportId);
            if("-1".equals(reportUtil.canDeleteReport(reportId,userId)))
              reportOwnerId = new Long(-1);
            prevConfig = reportUtil.getReportInformation(reportId);
            reportUtil.deleteReport(reportOwnerId, reportId, false);
        }
        DataObject DO = ResourcesUtil.getInstance().constructDataObject();
        String reportName = getReportName();
        Row row1 = new Row("CustomReport_Details");
        if (reportId != null) {
            row1.set("REPORTID", reportId);
        }
        row1.set("REPORT_NAME", reportName);
        String reportDesc = getReportDesc();
        if (reportDesc == null) {
            reportDesc = "";
        }
        row1.set("REPORT_DESC", reportDesc);
        row1.set("MODULE_ID", getModuleID());
        row1.set("FOLDER_ID", getFolderId());
        String reportTitle = getReportTitle();
        // The placeholder title "Untitled" is replaced by the report name when a name exists.
        if ("Untitled".equals(reportTitle) && (reportName != null) ) {
            reportTitle = reportName;
        }
        row1.set("REPORT_TITLE", reportTitle);
        row1.set("REPORTTYPE_ID", Integer.valueOf(report_type_id));
        // Only the exact value "public" marks the report public; any other value or a missing
        // parameter stores false.
        if ("public".equals(req.getParameter("ispublic"))) {
            row1.set("IS_PUBLIC", Boolean.TRUE);
        } else {
            row1.set("IS_PUBLIC", Boolean.FALSE);
        }
        if(prevConfig == null){
            row1.set("OWNERID", reportOwnerId);
        }
        else{ // retain the existing owner
            row1.set("OWNERID", prevConfig.get("OWNERID"));
        }
        DO.addRow(row1);
        Long dateFilterColumn = getDateFilterColumn();
        // A date filter row is written only when a filter column is set. Predefined filters store
        // the TIME_CHOICE id, and others store from and to dates as longs, with the to date taken
        // at day end.
        if (dateFilterColumn != null) {
            Row row5a = new Row("QueryReport_DateFilter");
            row5a.set("REPORTID", row1.get("REPORTID"));
            row5a.set("COLUMN_ID", dateFilterColumn);
            row5a.set("DATEFILTERTYPE", getPreDateFilterType());
            if ("predefined".equals(getPreDateFilterType())) {
                row5a.set("TIME_CHOICE", new Long(getDateFilterType()));
            }
            else {
                row5a.set("FROM_DATE", reportUtil.getDateLongValue(getPreFromDate()));
                row5a.set("TO_DATE", reportUtil.getDateLongValue(getPreToDate(),"DayEnd"));
            }
            DO.addRow(row5a);
        }
        Long historyReportId = getHistoryReportId();
        if (historyReportId != null){
        	Row rowa = new Row("QueryReportMapping");
            rowa.set("REPORTID", row1.get("REPORTID"));
            rowa.set("QUERYID", historyReportId);
        	DO.addRow(rowa);
        }
        // The schedule task taken from the deleted report is pointed at the new row's REPORTID and
        // saved in the same add.
        if(!reportScheduleTaskDO.isEmpty()) {
            reportScheduleTaskDO.set("ReportScheduleTask","REPORTID",row1.get("REPORTID")); 
            DO.append(reportScheduleTaskDO);
        }
        DataObject dObj = ResourcesUtil.getInstance().add(DO);       
        if(prevConfig != null) {
            reportUtil.sendMailNotification(prevConfig,Boolean.TRUE.booleanValue(), userId);
        }
        // The folder id must be set, since its toString is used to look up the folder name for the
        // system log.
        Long folder_Id=getFolderId(); 
        HashMap hashFolderNames=CustomReportUtil.getInstance().getFolderNames(folder_Id);
        Object folder_Name=hashFolderNames.get(folder_Id.toString()); 
        Long report_Id= (Long)row1.get("REPORTID");             
        ServiceDeskUtil.getInstance().populateSystemLog("Reports","Audit Report","Report Added \nReport ID: "+report_Id+"\nReport Name: "+reportName+"\nFolderID: "+folder_Id+"\nFolder Name: "+folder_Name, "Add Initiated", 2, 1);        
        ReportUtil.getInstance().renameJasper(dObj,userId);
        return dObj;
    }
    /**
     * The title is tried as a resource key in the request's locale, or in the user's stored locale
     * without a request; text that is not a key is stored as it is.
     */
    public void setReportTitle(
        String reportTitle, HttpServletRequest req
    ) throws Exception{
        Locale locale = null;
        if(req != null){
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else{
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId));
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);
        try
        {
            reportTitle = bnd.getString(reportTitle);
        }
        catch( Exception e ){}
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportTitle", reportTitle);
    }
    /**
     * Stored under "_reportType"; no getter for it appears in this class.
     */
    public void setReportType(
        String reportType
    ) throws Exception{
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportType", reportType);
    }
    /**
     * Every getter reads back the value its setter stored under userId plus a suffix, for example
     * "7_reportTitle" for user 7, and returns null when nothing was stored.
     */
    public String getReportTitle(){
        return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_reportTitle");
    }

    public void setReportName(
        String reportName
    ) throws Exception
    {
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportName", reportName);
    }
    public String getReportName(){
        return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_reportName");
    }
    public void setFolderId(
        Long folderId
    ) throws Exception
    {
        ReportUtil.getInstance().setUserReportProperties(userId+"_folderId", folderId);
    }
    public Long getFolderId(){
        return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_folderId");
    }
    public void setReportDesc(
        String reportDesc
    ) throws Exception
    {
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportDesc", reportDesc);
    }
    public String getReportDesc(){
        return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_reportDesc");
    }
    
    public void setModuleID(
        Long moduleID
    ) throws Exception{
        ReportUtil.getInstance().setUserReportProperties(userId+"_moduleID", moduleID);
    }  
    public Long getModuleID(){
        return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
    }
    /**
     * A column of -1, or none, means addReportCriteria adds no date range.
     */
    public void setDateFilterColumn(
        Long dateFilterColumn
    ) throws Exception{
        ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterColumn", dateFilterColumn);
    } 
    public Long getDateFilterColumn(){
        return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterColumn");
    }
    /**
     * "predefined" selects a named range by id; any other value selects the custom from and to
     * dates.
     */
    public void setPreDateFilterType(
        String preDateFilterType
    ) throws Exception{
        ReportUtil.getInstance().setUserReportProperties(userId+"_preDateFilterType", preDateFilterType);
    }
    public String getPreDateFilterType(){
        return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preDateFilterType");
    } 
    /**
     * Holds the predefined range id as text, parsed with new Long wherever it is used.
     */
    public void setDateFilterType(
        String dateFilterType
    ) throws Exception{
        ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterType", dateFilterType);
    } 
    public String getDateFilterType(){
        return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterType");
    }
    /**
     * Date text later parsed by ReportUtil.getDateLongValue, both for filling the report and for
     * saving it.
     */
    public void setPreFromDate(
        String preFromDate
    ) throws Exception{
        ReportUtil.getInstance().setUserReportProperties(userId+"_preFromDate", preFromDate);
    }
    public String getPreFromDate(){
        return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preFromDate");
    }
    public void setPreToDate(
        String preToDate
    ) throws Exception{
        ReportUtil.getInstance().setUserReportProperties(userId+"_preToDate", preToDate);
    }
    public String getPreToDate(){
        return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preToDate");
    }
    /**
     * Id of the query whose main and sub queries generateReport loads, and the QUERYID saved in
     * QueryReportMapping.
     */
    public void setHistoryReport(
        Long historyReportId
    ) throws Exception{
        ReportUtil.getInstance().setUserReportProperties(userId+"_historyReportId", historyReportId);
    }
    public Long getHistoryReportId(){
        return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_historyReportId");
    }
    public void setFreshReport(
        boolean fresh_report
    )
    {
        this.fresh_report = fresh_report;
    }
    
	/**
	 * Adds a date range on the filter column using the JasperReports parameters $P{fromdate} and
	 * $P{todate}, which the fill takes from the parameter map. For example, with column ah.TIME it
	 * adds " WHERE (ah.TIME >= $P{fromdate} and ah.TIME <= $P{todate})".
	 */
	private String addReportCriteria(
        String query,
        String param,
        boolean mainColumnOnly
    ) throws Exception{
        Long dateFilterColumn = getDateFilterColumn();
        if( (dateFilterColumn != null) && (dateFilterColumn != -1l) ){
            String column = ReportUtil.getInstance().getColumnName(dateFilterColumn, mainColumnOnly);
            // This early return also skips the postgres N' change below, so such queries come back
            // exactly as passed in.
            if((column == null) || (param == null)){
                return query;
            }
            // The test is a substring search on the lowercased text, so any occurrence of where
            // selects the and form.
            if(query.toLowerCase().indexOf("where") >= 0){
                query = query + " and ("+column+" >= $P{fromdate} and "+column+" <= $P{todate})";
            }
            else{
               query = query + " WHERE ("+column+" >= $P{fromdate} and "+column+" <= $P{todate})";
            }
        }
        String dbserver = ConnectionUtil.getActiveDBServer();
        logger.log(Level.INFO, "DEBUG : debug added {0}", dbserver);
        // On postgres every N' becomes a plain quote, so N'abc' turns into 'abc'.
        if(("postgres").equals(dbserver))
	    {
			query = query.replaceAll("N'", "'");
    	}
		return query;
    }
	
    /**
     * Stored under "_reportVisibility"; this class has no getter that reads it back.
     */
    public void setReportVisibility(
       String visibility
    ) throws Exception
    {
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportVisibility", visibility);
    } 
    private String getCurrentTimeStamp ()
    {
        Calendar cal = Calendar.getInstance();
        // Local time as text, for example "2000-01-31 14:05:09".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // NO I18N
        return sdf.format(cal.getTime());
    }
    private String getTrimmedLogMessage(StringBuffer logBuffer)
    {
        String message = null;
        try
        {
            // Log text longer than 3500 characters is cut to its first 3500; a message of 4000
            // characters keeps characters 0 to 3499.
            if(logBuffer.length() > 3500)
            {
              message =  logBuffer.substring(0, 3500);
            }
            else
            {
                message = logBuffer.toString();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.INFO, "Original Message is {0}", logBuffer);
        }
        return message;
    }

	
	

    private String appendSiteCriteria(
        String query
    ) throws Exception
    {
       // Applies only to users with the "Restrict site access" role and to queries containing
       // ResourceLocation after the first character; others, and users with no allowed sites, get
       // the query unchanged.
       if( ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userId) && ( query.indexOf("ResourceLocation")> 0 ) ) 
	   {
		    Vector allowedSites = ServiceDeskUtil.getInstance().getSites(userId);
		    if(allowedSites.size()>0)
		    {	
				// Builds a comma list of the allowed site ids, for example sites 3 and 8 give
				// "3,8".
				StringBuffer buff = new StringBuffer();
				for(int i=0; i<allowedSites.size();i++)
				{
					if(buff.length()>0)
						buff.append(","+allowedSites.get(i));	
					else
					buff.append(allowedSites.get(i));
				}
				if(query.toLowerCase().indexOf("where")>=0)
				{
					// The "Resources not in any site" role also admits rows whose resl.SITEID is
					// null; the condition relies on the query using the alias resl.
					if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId))
					{
						query = query +" and (resl.SITEID IN ("+  buff +" ) OR resl.SITEID IS NULL)";
					}
					else
					{
						query = query +" and (resl.SITEID IN (" +  buff +" ))";
					}
				}
				else
				{
					if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId))
					{				
						query = query +" WHERE (resl.SITEID IN ("+  buff + ") OR resl.SITEID IS NULL)";
					}	
					else
					{	
						query = query +" WHERE (resl.SITEID IN ("+  buff + "))";
					}	
				}	
			}
		}
		return query;
    }
    
    private String appendAuditTokenCriteria(String query,String auditToken) throws Exception
    {
        // quotes are doubled so the token stays inside the SQL string literal
        String safeToken = auditToken.replace("'", "''");
        // Uses and when where appears anywhere in the text, otherwise starts a where clause; the
        // condition relies on the alias ah, for example token abc gives " and
        // (ah.AUDITTOKEN='abc')".
        if(query.toLowerCase().indexOf("where")>=0)
				{
						query = query +" and (ah.AUDITTOKEN='" + safeToken + "')";
				}
				else
				{
						query = query +" where (ah.AUDITTOKEN='" + safeToken + "')";
				}
        return query;
    }


}
