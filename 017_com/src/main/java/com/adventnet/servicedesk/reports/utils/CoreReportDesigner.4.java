package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds one user's report design, kept in ReportUtil's user report properties under keys made of
 * userId plus a suffix such as "_reportTitle". Instances with the same userId therefore read and
 * write the same values.
 */
public class CoreReportDesigner
{
    private Long userId=null;
    private boolean pageSummary=false;
    private boolean summaryOnly = false;
    private Properties prop=null;
    
    //Reporting Tool Related Methods Start

    /**
     * Returns the Group By column for tabular reports
     */
   public Long getTabularGroupColumn()
	{
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_tabular_group_column");
	}
   public void setSubReportIds(Long[] sub_report_id)throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId +"_subreportIds", sub_report_id);
   }
   public Long[] getSubReportIds()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_subreportIds");
   } 
   public void setTabularOrder(ArrayList orderBy) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_orderBy", orderBy);
   }
   /**
    * Returns the tabular sort order, padded to three entries with unset columns.
    * @return ArrayList
    */
   public ArrayList getTabularOrder()
   {
	// Placeholders are OrderDetails with column -1 and flag true. For example, one stored entry
	// gets two placeholders appended, giving three. A list of three or more comes back unchanged.
	ArrayList order = (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_orderBy");
	int size = order == null ? 0 : order.size();
	if(order == null || size < 3)
	{
		if(order == null)
		order = new ArrayList(size);
		// Counting from size+1 to 3 appends exactly 3 - size entries.
		for(int i=size+1; i<=3; i++)
		order.add(new OrderDetails(new Long(-1), new Boolean(true)));
	}
	return order;
   }
   public void setReportTitle(String report_title) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_reportTitle", report_title);
   } 
   public String getReportTitle()
   {
	String title = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportTitle");
	// Callers always get a title; an unset one reads as "Untitled".
	if(title==null) { title="Untitled"; } 
	return title;
   }
   public void setGroupSummary(boolean group_summary) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_group_summary", new Boolean(group_summary));
   }
   public boolean getGroupSummary()
   {
      // An unset flag reads as false.
      Boolean group_summary = (Boolean)ReportUtil.getInstance().getUserReportProperties(userId+"_group_summary");
      if(group_summary!=null) { return group_summary.booleanValue();}
      return false;
   }
   public void setPageSummary(boolean page_summary)
   {
      this.pageSummary = page_summary;
   }
   
   public void setReportSummary(boolean report_summary) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_report_summary", new Boolean(report_summary));
   }
   public boolean getReportSummary()
   {
      Boolean report_summary = (Boolean)ReportUtil.getInstance().getUserReportProperties(userId+"_report_summary");
      if(report_summary!=null) { return report_summary.booleanValue();}
      return false;
   }
   
   public void setCountColumns(Long[] cntCols) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_countCols", cntCols);
   } 
   public Long[] getCountColumns()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_countCols");
   } 
   
   public void setSumColumns(Long[] sumCols) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_sumCols", sumCols);
   } 
   public Long[] getSumColumns()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_sumCols");
   }
   
   public void setAvgColumns(Long[] avgCols) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_avgCols", avgCols);
   } 
   public Long[] getAvgColumns()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_avgCols");
   }
   
   public void setMaxColumns(Long[] maxCols) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_maxCols", maxCols);
   } 
   public Long[] getMaxColumns()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_maxCols");
   }
   
   public void setMinColumns(Long[] minCols) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_minCols", minCols);
   } 
   public Long[] getMinColumns()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_minCols");
   }
   
   public boolean isChartAvailable()
   {
	// A missing map and an empty map both mean there is no chart.
	HashMap chartProperties = (HashMap) getChartProperties();
	if(chartProperties == null || chartProperties.size() == 0)
	return false;
	return true;
   }
   public void setChartProperties(HashMap chartProperties)throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_chartDetails", chartProperties);	   
   } 
   public HashMap getChartProperties()
   {
	return (HashMap) ReportUtil.getInstance().getUserReportProperties(userId+"_chartDetails");
   }
   public void setReportVisibility(String visibility)throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_reportVisibility", visibility);
   }
   public String getReportVisibility()
   {
	String visibility = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportVisibility");
	// An unset visibility reads as "public".
	if(visibility == null) { visibility = "public"; }
	return visibility;
   } 
   public void setFolderId(Long folderId) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_folderId", folderId);
   }
   public Long getFolderId()
   {
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_folderId");
   } 
   public void setReportDesc(String report_desc)throws Exception
   {
        // Null is stored as "", so getReportDesc never returns null.
        report_desc = report_desc == null ? "" : report_desc;
	ReportUtil.getInstance().setUserReportProperties(userId+"_reportDesc", report_desc);
   }
   public String getReportDesc()
   {
           String desc = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportDesc");
           if(desc == null) { desc=""; }
	return desc;
   }
   public void setReportName(String report_name)throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_reportName", report_name);
   } 
   public String getReportName()
   {
	String reportName = (String) ReportUtil.getInstance().getUserReportProperties(userId+"_reportName");
	// An unset name reads as "Untitled", the same default as the title.
	if(reportName==null) { reportName="Untitled"; } 
	return reportName;
   }
   public void setMatrixGroupColumn1(Long matrixGroupColumn1) throws Exception{
	
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn1", matrixGroupColumn1);
    }
    public Long getMatrixGroupColumn1(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn1");
    }
    
    public void setMatrixGroupColumn2(Long matrixGroupColumn2) throws Exception{
	
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn2", matrixGroupColumn2);
    }
    public Long getMatrixGroupColumn2(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn2");
    }
    
    
    public void setMatrixGroupColumn3(Long matrixGroupColumn3) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn3", matrixGroupColumn3);
    }
    public Long getMatrixGroupColumn3(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn3");
    }
    
    public void setMatrixGroupColumn4(Long matrixGroupColumn4) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn4", matrixGroupColumn4);
    }
    public Long getMatrixGroupColumn4(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn4");
    }
    
    public void setMatrixGroupColumn5(Long matrixGroupColumn5) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn5", matrixGroupColumn5);
    }
    public Long getMatrixGroupColumn5(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn5");	
    } 
    
    public void setMatrixGroup1(Long matrixGroup1) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup1", matrixGroup1);
    }
    public Long getMatrixGroup1(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup1");	
    }
    
    public void setMatrixGroup2(Long matrixGroup2) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup2", matrixGroup2);
    }
    public Long getMatrixGroup2(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup2");
    }
    
    public void setMatrixGroup3(Long matrixGroup3) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup3", matrixGroup3);
    }
    public Long getMatrixGroup3(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup3");
    }
    
    public void setMatrixGroup4(Long matrixGroup4) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup4", matrixGroup4);
    }
    public Long getMatrixGroup4(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup4");
    }
    
    public void setMatrixGroup5(Long matrixGroup5) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup5", matrixGroup5);
    }
    public Long getMatrixGroup5(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup5");
    }
    
    public void setMatrixCountColumn(Long matrixCountColumn) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixCountColumn", matrixCountColumn);
    }
    public Long getMatrixCountColumn(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixCountColumn");
    }
    
    public void showSummaryDetails(boolean bool)
    {
	this.summaryOnly = bool;
    }
    
    public void setMatrixReportType(String matrixReportType) throws Exception{		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixReportType", matrixReportType);	
    }
    public String getMatrixReportType(){
        String matrixReportType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixReportType");
        // An unset matrix type reads as "simple".
        if(matrixReportType == null) { matrixReportType = "simple"; }
	return matrixReportType;
    }
    public void setSimpleTopColumn(Long simpleTopColumn) throws Exception{		
	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleTopColumn", simpleTopColumn);	
    }
    public Long getSimpleTopColumn(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_simpleTopColumn");	
    }    
    
    public void setSimpleLeftColumn(Long simpleLeftColumn)throws Exception{		
	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleLeftColumn", simpleLeftColumn);	
    }
    public Long getSimpleLeftColumn(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_simpleLeftColumn");	
    }     
   
    public void setSimpleMatrixCountColumn(Long simpleMatrixCountColumn)throws Exception{		
	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleMatrixCountColumn", simpleMatrixCountColumn);	
    }
    public Long getSimpleMatrixCountColumn(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_simpleMatrixCountColumn");
    }
    
    public void setSimpleMatrixSummaryType(String simpleMatrixSummaryType)throws Exception{		
	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleMatrixSummaryType", simpleMatrixSummaryType);	
    }
    public String getSimpleMatrixSummaryType(){
        String simpleMatrixSummaryType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleMatrixSummaryType");
        // An unset summary type reads as "Count", matching getMatrixSummaryType.
        if(simpleMatrixSummaryType == null) { simpleMatrixSummaryType = "Count"; }
        return simpleMatrixSummaryType;
    }   
    
    public void setDateFilterColumn(Long dateFilterColumn)throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterColumn", dateFilterColumn);
    }
    public Long getDateFilterColumn(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterColumn");
    }
    
    public void setDateFilterType(String dateFilterType)throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterType", dateFilterType);
    }
    public String getDateFilterType(){
	return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterType");
    }
    
    public void setPreDateFilterType(String preDateFilterType)throws Exception{
    ReportUtil.getInstance().setUserReportProperties(userId+"_preDateFilterType", preDateFilterType);    
    }
    public String getPreDateFilterType(){
	return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preDateFilterType");
    }
    
    public void setPreFromDate(String preFromDate)throws Exception{
    ReportUtil.getInstance().setUserReportProperties(userId+"_preFromDate", preFromDate);
    }
    public String getPreFromDate(){
	return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preFromDate");
    }
    
    public void setPreToDate(String preToDate)throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_preToDate", preToDate);
    }
    public String getPreToDate(){
	return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preToDate");
    }
    public void setMatrixSummaryType(String matrixSummaryType) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixSummaryType", matrixSummaryType);
    }
    public String getMatrixSummaryType(){
        String matrixSummaryType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixSummaryType");
        if(matrixSummaryType == null) { matrixSummaryType = "Count"; }
	return matrixSummaryType;
    }
    
    public void setMatrixColumnGroupBy1(String matrixColumnGroupBy1) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy1", matrixColumnGroupBy1);
    }
    public String getMatrixColumnGroupBy1(){
        String matrixColumnGroupBy1 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy1");
        // Only group 1 also treats the stored string "-1" as unset. Groups 2 to 5 default to
        // "Year,Month" only when null.
        if(matrixColumnGroupBy1 == null || matrixColumnGroupBy1.equals("-1")) { matrixColumnGroupBy1 = "Year,Month"; }
	return matrixColumnGroupBy1;
    }
    
    public void setMatrixColumnGroupBy2(String matrixColumnGroupBy2) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy2", matrixColumnGroupBy2);
    }
    public String getMatrixColumnGroupBy2(){
        String matrixColumnGroupBy2 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy2");
        if(matrixColumnGroupBy2 == null) { matrixColumnGroupBy2 = "Year,Month"; }
	return matrixColumnGroupBy2;
    }
    
    public void setMatrixColumnGroupBy3(String matrixColumnGroupBy3) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy3", matrixColumnGroupBy3);
    }
    public String getMatrixColumnGroupBy3(){
        String matrixColumnGroupBy3 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy3");
        if(matrixColumnGroupBy3 == null) { matrixColumnGroupBy3 = "Year,Month"; }
	return matrixColumnGroupBy3;
    }
    
    public void setMatrixColumnGroupBy4(String matrixColumnGroupBy4) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy4", matrixColumnGroupBy4);
    }
    public String getMatrixColumnGroupBy4(){
        String matrixColumnGroupBy4 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy4");
        if(matrixColumnGroupBy4 == null) { matrixColumnGroupBy4 = "Year,Month"; }
	return matrixColumnGroupBy4;
    }
    
    public void setMatrixColumnGroupBy5(String matrixColumnGroupBy5) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy5", matrixColumnGroupBy5);
    }
    public String getMatrixColumnGroupBy5(){
        String matrixColumnGroupBy5 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy5");
        if(matrixColumnGroupBy5 == null) { matrixColumnGroupBy5 = "Year,Month"; }
	return matrixColumnGroupBy5;
    }
    
    public void setMetricsGroupColumns(ArrayList groupColumns) throws Exception
    {
	ReportUtil.getInstance().setUserReportProperties(userId+"_metricsGroupColumns", groupColumns);
    }
    public ArrayList getMetricsGroupColumns()
    {
        // Placeholders are Long -1. For example, two stored columns get three placeholders
        // appended, giving five. A list of five or more comes back unchanged.
        ArrayList groupColumns = (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_metricsGroupColumns");
        int size = groupColumns == null ? 0 : groupColumns.size();
	if(groupColumns == null || size < 5)
	{
		if(groupColumns == null)
		groupColumns = new ArrayList(size);
		for(int i=size+1; i<=5; i++)
		groupColumns.add(new Long(-1));
	}
	return groupColumns;
    }
    
    /**
     * Generate the chart images with the execution of the query
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return boolean 
     */
    public boolean getChart(HttpServletRequest req,HttpServletResponse res)throws Exception{
		// The stored chart query is the fallback. A reportId request parameter replaces it with
		// the query built for that report, and a non-numeric reportId throws
		// NumberFormatException.
		String chart_query=(String)ReportUtil.getInstance().getUserReportProperties(userId+"_chart_query");
		if(req.getParameter("reportId")!=null){ 
			Long reportId = new Long( req.getParameter("reportId") );
			chart_query=getChartQuery(reportId);
		}
		Long date_filter_col=getDateFilterColumn();
		String pre_Date_Filter = getPreDateFilterType();	  
		// Date bounds are rewritten only when a date filter column is set and the filter kind is
		// "predefined". Other filter kinds leave the query as it is.
		if(date_filter_col!=null)
	  	{
	    	if("predefined".equals(pre_Date_Filter))
	    	{
			// The stored date filter type must be a numeric string here, or new Long throws.
			String filter_type=ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
			// The type name becomes a lookup key by lowercasing and swapping spaces for
			// underscores. For example, "Last Week" becomes "last_week".
			filter_type = filter_type.toLowerCase().replaceAll(" ","_");
			ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
			// replaceDate is skipped when there is no query, so a null query still reaches the
			// fallback page below.
			if(chart_query!=null){ chart_query=replaceDate(chart_query,ht); }
	    	}
	  	}
		Connection conn=null;
		ResultSet rs=null;
		try{
			// Without a query, a minimal HTML page replaces the chart and the writer is closed.
			// Callers must not write to the response after a false return.
			if(chart_query==null){
				PrintWriter writer=res.getWriter();
				writer.println("<HTML>");
				// The report title comes from user-entered data, so it is HTML-encoded before
				// going into the page.
				writer.println("<HEAD><TITLE>"+XSSEncoder.getInstance().encodeHTML(getReportTitle())+"</TITLE></HEAD>");
				writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">");
				writer.println("Unable to generate graph view");
				writer.println("</TD></TR></TABLE></BODY>");
				writer.println("</HTML>");
				writer.close();
				return false;
			}
			RelationalAPI.getInstance();
			// The connection and result set are closed in the finally block on every path,
			// including the early returns.
			conn=DBUtilities.getInstance().getConnection("Get Charts For Report");
			rs=ReportUtil.executeReportQuery(chart_query,conn);
			// module_id is a required request parameter. If it is missing or non-numeric,
			// Integer.parseInt throws before any chart is built.
			int tmp_mid = Integer.parseInt( req.getParameter("module_id"));
			Locale locale = ResourcesUtil.getInstance().getLocale( req );
			HashMap colDetails=ReportUtil.getInstance().getColumnDetails(new Long( tmp_mid ),locale);
			Properties prop=new Properties();
			// userId must be set before this call, because toString on it fills the chart's
			// user_id property.
			prop.setProperty("user_id",userId.toString());
			// This local prop is separate from the prop field. The chart code sees only user_id.
			Hashtable graph_dt=generateChart(rs,colDetails,prop,true,locale);
			if(graph_dt!=null){
				// On success nothing is written to the response. The encoded image is passed on
				// through the "report_image" request attribute, and the caller renders it.
				req.setAttribute("report_image",(String)graph_dt.get("encodedImg"));
				return true;
			}else{
				// A null result from generateChart gets the same fallback page as a missing query.
				PrintWriter writer=res.getWriter();
				writer.println("<HTML>");
				writer.println("<HEAD><TITLE>"+XSSEncoder.getInstance().encodeHTML(getReportTitle())+"</TITLE></HEAD>");
				writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">");
				writer.println("Unable to generate graph view");
				writer.println("</TD></TR></TABLE></BODY>");
				writer.println("</HTML>");
				writer.close();
				return false;
			}
		}catch(Exception e){
			throw e;
		}finally{
			// closeQuietly is used so that a failure while closing cannot hide an exception thrown
			// by the query or the chart.
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(conn);			
		}
    }
    
    /**
     * Shortens labels only for chart ids 6 and 7. A null label or null id returns the label
     * unchanged.
     */
    public String trimChartLabel(Long chartId,String labelName)throws Exception{
    	String trimmedLabel = "";
    	if(labelName==null || chartId==null){ return labelName; }
    	if(chartId.longValue()== 6 || chartId.longValue()== 7){
    		// The labelLengthSBC setting must be present and be an Integer. A value of 0 turns
    		// trimming off.
    		int labelLength = ((Integer)ReportUtil.getInstance().getReportSettingVariables().get("labelLengthSBC")).intValue();
    		// The test is >=, so a label exactly labelLength long still gets ".." added. With
    		// labelLength 10, "Open requests" becomes "Open reque.." and "Open tasks" becomes
    		// "Open tasks..".
    		if( labelLength != 0 && labelName.length() >= labelLength){
    			trimmedLabel = labelName.substring(0,labelLength);		    		
    		}else{
    			// Shorter labels are returned as they are, without "..".
    			return labelName;
    		}
}
return trimmedLabel + "..";
}
}
