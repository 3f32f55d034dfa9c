package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;

import org.apache.commons.io.IOUtils;

/**
 * Builds matrix reports with JasperReports for the user held in userId. Compiled files go under
 * the root's reports/<userId> folder.
 */
public class CoreReportDesigner {

    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());

    private Long userId = null;

    /**
     * Compiles a simple or advanced matrix layout, fills it from the database, and fits the page
     * width to the content. It exports in the format named by report_type and returns the exported
     * bytes.
     */
    public ByteArrayOutputStream generateMatrixReport(HttpServletRequest req, Properties prop, boolean isWidget) throws Exception
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer=new StringBuffer();
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";

        //create the directory to have reports specific to the user
        if(!new File(jasper_file+File.separator+userId).isDirectory())
          new File(jasper_file+File.separator+userId).mkdirs();

        String reportId = prop.getProperty("reportId");
        if(reportId != null) {
            // Without a reportId every run for the user compiles into the same temp.jasper,
            // overwriting the previous one.
            jasper_file+=(File.separator+userId+File.separator+reportId+".jasper");
        }
        else {
            jasper_file+=(File.separator+userId+File.separator+"temp.jasper");
        }

        logBuffer.append("ReportID : ").append(reportId);
        logBuffer.append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(getCurrentTimeStamp());
        logBuffer.append("\n");

        long module_id = getModuleID();

        // pick up the locale from request
        Locale locale = null;
        if(req != null) {
        	locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
        	locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);

        // get the report_query
        String report_query = (String)getQuery(locale, false, false, false, false, true).get("report_query");
        String showQuerySQL = (String)getQuery(locale, false, false, false, false, true).get("showQuerySQL_query");
        ReportUtil.getInstance().setUserReportProperties(userId+"showQuerySQL_query", showQuerySQL);
        ReportUtil.getInstance().setUserReportProperties(userId+"_query", report_query);

        Map map =  new LinkedHashMap();
        // Keeps the filled output on a single page, which the resize pass after filling depends
        // on.
        map.put("IS_IGNORE_PAGINATION" , new java.lang.Boolean(true));

        map.put("title", getReportTitle());
        logBuffer.append("Report Title : ").append(getReportTitle());
        logBuffer.append("\n");

        //Get the dates if its set for the report
        Long dateFilterColumn = getDateFilterColumn();
        String preDateFilterType = getPreDateFilterType();
        if(dateFilterColumn!=null)
        {
            if("predefined".equals(preDateFilterType))
            {
                String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
                // The display name becomes the key getFromToDate expects, for example "This Month"
                // to "this_month". Index 0 of the result is the from date, index 1 the to date.
                filter_type = filter_type.toLowerCase().replaceAll(" ","_");
                ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
                map.put("fromdate1", ht.get(0));
                map.put("todate1", ht.get(1));
            }
            else
            {
                // For custom ranges each bound is set only when the conversion gives a non-empty
                // value. The end date is taken at day end.
                if(!(ReportUtil.getInstance().getDateLongValue(getPreFromDate())).equals(""))
                {
                    map.put("fromdate1" ,  new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
                }
                if(!ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd").equals(""))
                {
                    map.put("todate1" ,  new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd")));
                }
            }
        }

        JRVirtualizer virtualizer = null;
        try
        {
            // The query used from here on is the one returned by the stability check, not the one
            // read earlier. Every call here is matched by endReportOperation in the finally block,
            // even when generation fails.
            report_query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_MATRIX_REPORT, (req == null ? true : false));
            // get the details of the columns that is seleted
            HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id), locale);
            JasperDesign jd;
            if("simple".equals(getMatrixReportType()))
            {
                SetupMatrixReportPage smrp = new SetupMatrixReportPage();
                Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                fld.get("date_format").toString();
                try
                {
                    int width = Integer.parseInt(fld.get("cell_width").toString());
                    int height = Integer.parseInt(fld.get("cell_height").toString());
                    if(!isWidget) {
                        String created_on_msg = "Created on";
                        String total_msg = "Total";
                        try {
                            created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                            total_msg = bnd.getString("sdp.common.total");
                        } catch(Exception ex) {}
                        smrp.setCreatedOni18nMessage(created_on_msg);
                        smrp.setTotali18nMessage(total_msg);
                    }
                    String replace_null_as = fld.get("replace_null_as").toString();
                    try {
                        // The setting is tried as a bundle key first; if that fails, the raw value
                        // is shown.
                        replace_null_as = bnd.getString(replace_null_as);
                    } catch(Exception ex) {}
                    smrp.replaceNullValueAs(replace_null_as);
                    smrp.setCellWidth(width);
                    smrp.setCellHeight(height);
                    smrp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
                    smrp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                if(!isWidget) {
                    smrp.setLogo(prop.getProperty("logo"));
                    smrp.setDateFilterColumn((ColumnData)colDetails.get(dateFilterColumn));
                    String address = bnd.getString("sdp.reports.customreport.generatedby")+" ";
                    address+=ReportUtil.getInstance().getUserName(userId);
                    smrp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address);
                }
                ColumnData top = (ColumnData)colDetails.get(getSimpleTopColumn());
                ColumnData left = (ColumnData)colDetails.get(getSimpleLeftColumn());
                ColumnData summary_col = (ColumnData)colDetails.get(getSimpleMatrixCountColumn());
                // With no summary column chosen, the left column is summarized instead.
                if(summary_col == null)
                {
                    summary_col = left;
                }

                // create the advanced report jrxml file depending upon the column ids
                jd = smrp.getJasperDesign(top, left, summary_col, getSimpleMatrixSummaryType(), report_query, locale, isWidget);

                //compile the jrxml
                JasperCompileManager.compileReportToFile(jd, jasper_file);
            }
            else
            {
                SetupAdvancedMatrixReportPage smrp =  new SetupAdvancedMatrixReportPage();
                Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                fld.get("date_format").toString();
                try
                {
                    int width = Integer.parseInt(fld.get("cell_width").toString());
                    int height = Integer.parseInt(fld.get("cell_height").toString());
                    if(!isWidget) {
                        String created_on_msg = "Created on";
                        String total_msg = "Total";
                        try {
                            created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                            total_msg = bnd.getString("sdp.common.total");
                        } catch(Exception ex) {}
                        smrp.setCreatedOni18nMessage(created_on_msg);
                        smrp.setTotali18nMessage(total_msg);
                    }
                    String replace_null_as = fld.get("replace_null_as").toString();
                    try {
                        replace_null_as = bnd.getString(replace_null_as);
                    } catch(Exception ex) {}
                    smrp.replaceNullValueAs(replace_null_as);
                    smrp.setCellWidth(width);
                    smrp.setCellHeight(height);
                    smrp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
                    smrp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }

                if(!isWidget) {
                    smrp.setLogo(prop.getProperty("logo"));
                    smrp.setDateFilterColumn((ColumnData)colDetails.get(dateFilterColumn));
                    String address_org = bnd.getString("sdp.reports.customreport.generatedby")+" ";
                    address_org+=ReportUtil.getInstance().getUserName(userId);
                    smrp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address_org);
                }

                Hashtable hash = new Hashtable();
                // Row group 1 and column group 1 are put without a null check. Hashtable rejects
                // null values, so both must resolve to a known column.
                hash.put("group-1", colDetails.get(getMatrixGroup1()));

                if(colDetails.get(getMatrixGroup2()) != null)
                    hash.put("group-2", colDetails.get(getMatrixGroup2()));
                if(colDetails.get(getMatrixGroup3()) != null)
                    hash.put("group-3", colDetails.get(getMatrixGroup3()));
                if(colDetails.get(getMatrixGroup4()) != null)
                    hash.put("group-4", colDetails.get(getMatrixGroup4()));
                if(colDetails.get(getMatrixGroup5()) != null)
                    hash.put("group-5", colDetails.get(getMatrixGroup5()));

                // With no count column chosen, the deepest row group that resolves is counted,
                // falling back to group 1.
                if(colDetails.get(getMatrixCountColumn()) == null)
                {
                    if(colDetails.get(getMatrixGroup5())!=null)
                        hash.put("count_column", colDetails.get(getMatrixGroup5()));
                    else if(colDetails.get(getMatrixGroup4())!=null)
                        hash.put("count_column", colDetails.get(getMatrixGroup4()));
                    else if(colDetails.get(getMatrixGroup3())!=null)
                        hash.put("count_column", colDetails.get(getMatrixGroup3()));
                    else if(colDetails.get(getMatrixGroup2())!=null)
                        hash.put("count_column", colDetails.get(getMatrixGroup2()));
                    else
                        hash.put("count_column", colDetails.get(getMatrixGroup1()));
                }
                else
                    hash.put("count_column", colDetails.get(getMatrixCountColumn()));

                hash.put("column-group-1", colDetails.get(getMatrixGroupColumn1()));
                HashMap advancedMatrixDateColumns = ReportUtil.getInstance().getDateColumns(module_id, locale);
                // A group-by setting is passed only when the column group is a date column for
                // this module.
                if(advancedMatrixDateColumns !=null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn1())) {
                    hash.put("column_groupby-1", getMatrixColumnGroupBy1());
                }

                if(colDetails.get(getMatrixGroupColumn2()) != null)
                {
                    hash.put("column-group-2", colDetails.get(getMatrixGroupColumn2()));
                    if(advancedMatrixDateColumns !=null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn2())) {
                        hash.put("column_groupby-2", getMatrixColumnGroupBy2());
                    }
                }
                if(colDetails.get(getMatrixGroupColumn3()) != null)
                {
                    hash.put("column-group-3", colDetails.get(getMatrixGroupColumn3()));
                    if(advancedMatrixDateColumns !=null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn3())) {
                        hash.put("column_groupby-3", getMatrixColumnGroupBy3());
                    }
                }
                if(colDetails.get(getMatrixGroupColumn4()) != null)
                {
                    hash.put("column-group-4", colDetails.get(getMatrixGroupColumn4()));
                    if(advancedMatrixDateColumns !=null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn4())) {
                        hash.put("column_groupby-4", getMatrixColumnGroupBy4());
                    }
                }
                if(colDetails.get(getMatrixGroupColumn5()) != null)
                {
                    hash.put("column-group-5", colDetails.get(getMatrixGroupColumn5()));
                    if(advancedMatrixDateColumns !=null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn5())) {
                        hash.put("column_groupby-5", getMatrixColumnGroupBy5());
                    }
                }
                hash.put("summary_type",getMatrixSummaryType());

                jd = smrp.getJasperDesign(hash, report_query, locale, isWidget);
                //compile the jrxml
                JasperCompileManager.compileReportToFile(jd, jasper_file);
            }
            // Details starts empty for every run.
            map.put("Details", new LinkedHashMap());
            map.put("query", report_query);
            RelationalAPI.getInstance();
            // The fill receives the virtualizer through the REPORT_VIRTUALIZER parameter.
            virtualizer = getVirtualizer();
            map.put("REPORT_VIRTUALIZER", virtualizer);
            JasperPrint print = null;
            Connection conn = null;
            // The connection is held only for the fill and is closed whether or not the fill
            // succeeds.
            try {
                conn = DBUtilities.getInstance().getConnection("Generate Matrix Report");
                //To fill the report from the reportdata resulted from the user given query
	        print = JasperFillManager.fillReport(jasper_file,map,conn);
	    }
            finally {
	        DBUtilities.closeQuietly(conn);
	    }
    	    if(print == null) {
    		throw new Exception("Unable to generate html file!!!");
    	    }

        //To resize all the elements to fit the page
        List list1 = (List)print.getPages();
        // Only the first page is read. That works because IS_IGNORE_PAGINATION is set, so the
        // whole output is on one page; turning pagination on would make the resize and the empty
        // check see only part of the report.
        JRPrintPage jpp = (JRPrintPage)list1.get(0);
        List list2 = (List)jpp.getElements();
        JRPrintElement jpe=null,jpe1=null;
        int max = 0;
        int index = 0;

        //checks for no data found
        boolean isEmptyReport = Boolean.TRUE;
        for(int j=0; j<list2.size();j++)
        {
            jpe = (JRPrintElement)list2.get(j);
            if(jpe instanceof JRTemplatePrintFrame)
            {
                JRTemplatePrintFrame jpf = (JRTemplatePrintFrame)jpe;
                List list3 = (List)jpf.getElements();
                for(int k=0; k<list3.size();k++)
                {
                    jpe1 = (JRPrintElement)list3.get(k);
                    if(isEmptyReport && (jpe1 instanceof JRTemplatePrintFrame)) {
                        if(((JRTemplatePrintFrame)jpe1).getElements().get(0) instanceof JRTemplatePrintText) {
                            if(bnd.getString("sdp.report.nodatamessage").equals(((JRTemplatePrintText)((JRTemplatePrintFrame)jpe1).getElements().get(0)).getText())) {
                                ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_count", 0);
                            }
                            else {
                                isEmptyReport = Boolean.FALSE;
                            }
                        }
                    }
                    // max ends as the largest x of any top-level element or of any element nested
                    // one frame deep. It drives every width and position below.
                    if(jpe1.getX()>max)
                        max = jpe1.getX();
                }
            }
            if(jpe.getX()>max)
                max = jpe.getX();
        }
        for(int j=0; j<list2.size();j++)
        {
            jpe= (JRPrintElement)list2.get(j);
            // Elements filled at one of these marker widths are stretched or moved to fit the
            // widest content. With max 800: 100000 and 100001 become 900 wide, 100002 becomes 265
            // wide at x 635, 100003 becomes 400 wide at x 5, and 100004 becomes 490 wide at x 410.
            if(jpe.getWidth()==100000)
            {
                jpe.setWidth(max + 100);
                list2.set(j, jpe);
            }
            else if(jpe.getWidth()==100001)
            {
                jpe.setWidth(max + 100);
                list2.set(j, jpe);
            }
            else if(jpe.getWidth()==100002)
            {
                jpe.setWidth(265);
                jpe.setX(max-165);
                list2.set(j, jpe);
            }
            else if(jpe.getWidth()==100003)
            {
                jpe.setWidth(max/2);
                jpe.setX(5);
                list2.set(j, jpe);
            }
            else if(jpe.getWidth()==100004)
            {
                jpe.setWidth((max/2)+90);
                jpe.setX((max/2)+10);
                list2.set(j, jpe);
            }
        }
        // The page is 120 wider than the rightmost x, so with max 800 the page is 920 wide.
        print.setPageWidth(max+120);
        String report_type = prop.getProperty("report_type");
        JRExporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
        exporter.exportReport();
        // Widget callers get the bytes as the "report" request attribute as well as the return
        // value.
        if(isWidget)
        {
            req.setAttribute("report", byteArrayOutputStream);
        }
        // Only request-driven runs store the preview parameters and write the filled print for
        // preview; runs without a request skip both.
        if(req != null) {
            ReportUtil.getInstance().setUserReportProperties(userId+"_previewmap", map);
            ReportUtil.getInstance().writeJasperPrintIntoFile(print, userId);//To preview the report

        }
    }
    catch (Exception exception)
    {
        throw exception;
    }
    finally
        {
            // Runs on success and on failure, so the operation started by the stability check is
            // always ended and the virtualizer's swapped pages are released.
            ReportStabilityUtil.getInstance().endReportOperation(userId);
            if (virtualizer != null)
            {
               virtualizer.cleanup();
               map.remove("REPORT_VIRTUALIZER");
            }
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be returned below.
        IOUtils.closeQuietly(byteArrayOutputStream);
        }
        long endTime = System.currentTimeMillis();

        logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
        logBuffer.append("\n");
        // Integer division truncates, so 2999 ms logs as 2.
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime)/1000);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(getNumberOfPages());
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append(getReportType());
        logBuffer.append("\n");
        logBuffer.append("Matrix Report Type: ").append(getMatrixReportType());
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO,"Report Details are {0}",logBuffer);
        // The query is logged only at FINE, after passing through replaceEncryptionMethods.
        String log_query = ReportUtil.getInstance().replaceEncryptionMethods(report_query);
        logger.log(Level.FINE,"Report Query: {0}",log_query);

        //Write the info into system log
        try
        {
            ServiceDeskUtil.getInstance().populateSystemLog("Reports","",getTrimmedLogMessage(logBuffer),"",2, 4);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.INFO,"Report Details are {0}",logBuffer);
        }
        return byteArrayOutputStream;
    }

    /**
     * Returns null when the tabular group column is not among the given column details.
     */
    private ColumnData getGroupColumn(HashMap colDetails) throws Exception {
        ColumnData cd = (ColumnData) colDetails.get(getTabularGroupColumn());
        return cd;
    }


    /**
     * Loads the saved report named by reportId, then generates it. The reportId property must hold
     * a number, or the Long constructor throws.
     */
    public ByteArrayOutputStream generateMatrixReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception
    {
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";

        Locale locale = null;
        if(req != null) {
        	locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
        	locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

    	Long reportId =  new Long(prop.getProperty("reportId"));

        //create the directory to have reports specific to the user
        if(!new File(jasper_file+File.separator+userId).isDirectory()) {
            new File(jasper_file+File.separator+userId).mkdirs();
        }
        fetchAllData(reportId, locale, req);
        return generateMatrixReport(req, prop);
    }

    /**
     * Loads the saved summary report named by reportId, then generates it. reportId must parse as
     * a number.
     */
    public ByteArrayOutputStream generateCompiledSummaryReport(HttpServletRequest req, Properties prop) throws Exception
    {
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";

        Locale locale = null;
        if(req != null) {
        	locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
        	locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

    	Long reportId =  new Long(prop.getProperty("reportId"));

        //create the directory to have reports specific to the user
        if(!new File(jasper_file+File.separator+userId).isDirectory()) {
            new File(jasper_file+File.separator+userId).mkdirs();
        }
        fetchAllSummaryData(reportId, locale);
        return generateSummaryReport(req,prop);
    }

    /**
     * Loads the saved report named by reportId, then generates the tabular report.
     */
    public ByteArrayOutputStream generateReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception
    {
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";

        Locale locale = null;
        if(req != null) {
        	locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
        	locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

    	Long reportId =  new Long(prop.getProperty("reportId"));

        //create the directory to have reports specific to the user
        if(!new File(jasper_file+File.separator+userId).isDirectory()) {
            new File(jasper_file+File.separator+userId).mkdirs();
        }
        fetchAllData(reportId, locale, req);
        return generateReport(req, prop);
    }


    /**
     * A given reportId is returned unchanged. Otherwise the summary report of the module is looked
     * up, then that of each parent module in turn, and 0 is returned when none is found.
     */
    public Long getReportId(Long reportId, Long moduleId) throws Exception
    {
      if(reportId==null)
      {
    	  Criteria crit1 = new Criteria(new Column("SummaryMainReportDetails","module_id"),moduleId,0);
    	  Row reportRow  = DataAccessUtil.getInstance().get("SummaryMainReportDetails",crit1).getRow("SummaryMainReportDetails");
		  Long rId = null;
    	  if(reportRow != null)
    	  {
    		  rId = (Long)reportRow.get("REPORTID");
    	  }
    	  else
    	  {
    		  // fall back to the report of the parent module
    		  Long parentModuleId = getParentModuleId(moduleId);
    		  if(parentModuleId!=null)
    		  {
    			  rId = getReportId(reportId, parentModuleId);
    		  }
    	  }
    	  if(rId!=null)
    	  {
    		  return rId;
    	  }
    	  else
    	  {
    		  return new Long(0);
    	  }
      }
      else
      {
    	  return reportId;
      }

    }


}
