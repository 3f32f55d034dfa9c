/*
 * Builds a tabular report from a submitted report form and stores the rendered report, its page
 * count, a page index of "0" and a chart flag as request attributes. runReport chooses the path
 * from the user's stored "_reportId" property: with none, runFreshReport applies every form
 * setting to the designer; with one, runSavedReport changes only the sections whose
 * "filterEnabled", "groupEnabled", "summaryEnabled" or "chartEnabled" request parameter is
 * present. Both paths get the designer and per-user properties through the reportUtil field it
 * inherits, keyed by the user id, and end by setting the user's "_freshReport" property to true.
 * generateReport renders an already configured designer through the compiled-template call.
 */
package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class TabularReportGenerator extends ReportGenerator {

	/**
	 * The one instance returned by getInstance, created on its first call.
	 */
	private static TabularReportGenerator tabularReportGenerator = null;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private TabularReportGenerator() {
		
	}
	
	public static TabularReportGenerator getInstance() {
		if( tabularReportGenerator == null ) {
			tabularReportGenerator = new TabularReportGenerator();
		}
		return tabularReportGenerator;
	}
	
	
	/**
	 * Applies every form setting to the designer, with no conditions on request flags, then
	 * renders the report.
	 */
	private void runFreshReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		CoreReportDesigner crd = reportUtil.getDesignerObject(userId, req);
		crd.setCriteriaDetails(getCriteriaColumns(req));
		crd.setDisplayColumnList(reportUtil.convertToLongArray(crf.getDisplayColumnList()));
		Object dateFilterColumn = crf.getDateFilterColumn();
		// A date filter column of -1 means no date filter; a value that is not numeric makes
		// parseLong throw, and runReport catches that.
		if(dateFilterColumn != null && (Long.parseLong(dateFilterColumn.toString()) != -1)) {
			crd.setDateFilterColumn(Long.parseLong(crf.getDateFilterColumn().toString()));
			crd.setDateFilterType(crf.getDateFilterType());
			crd.setPreDateFilterType(crf.getPreDateFilterType());
			crd.setPreFromDate(crf.getPreFromDate());
			crd.setPreToDate(crf.getPreToDate());
		} else {
			// With no date filter, the user's five stored date-filter properties are removed
			// rather than left in place.
			reportUtil.removeUserProperty(userId+"_dateFilterColumn");
			reportUtil.removeUserProperty(userId+"_dateFilterType");
			reportUtil.removeUserProperty(userId+"_preDateFilterType");
			reportUtil.removeUserProperty(userId+"_preFromDate");
			reportUtil.removeUserProperty(userId+"_preToDate");
		}

		// A null group column is passed as null; any other value, -1 included, is parsed and set.
		crd.setTabularGroupColumn((crf.getGroupTabularColumn() == null ? null : Long.parseLong(crf.getGroupTabularColumn().toString())));
		
		// Up to three sort keys, kept in form order; a null or -1 key is skipped, so orderBy1 = -1
		// and orderBy2 = 5 give a one-element list that sorts on column 5.
		ArrayList<OrderDetails> order = new ArrayList<OrderDetails>(3);
		if( crf.getOrderBy1() != null && !(new Long(-1)).equals(crf.getOrderBy1())) {
			order.add(new OrderDetails(crf.getOrderBy1(), crf.getOrderBy1_ascOrder()));
		}
		if( crf.getOrderBy2() != null && !(new Long(-1)).equals(crf.getOrderBy2())) {
			order.add(new OrderDetails(crf.getOrderBy2(), crf.getOrderBy2_ascOrder()));
		}
		if( crf.getOrderBy3() != null && !(new Long(-1)).equals(crf.getOrderBy3())) {
			order.add(new OrderDetails(crf.getOrderBy3(), crf.getOrderBy3_ascOrder()));
		}
		crd.setTabularOrder(order);
		
		crd.setCountColumns(crf.getCount());
		crd.setMaxColumns(crf.getMax());
		crd.setMinColumns(crf.getMin());
		crd.setSumColumns(crf.getSum());
		crd.setAvgColumns(crf.getAverage());
		
		crd.setMetricsGroupColumns(ReportUtil.getInstance().getMetricGroupColumns(req));
		
		// A group summary needs a group column that is not -1 and at least one aggregate list; a
		// null group column also passes the -1 test, so null with a count list gives true.
		crd.setGroupSummary( ( !(new Long(-1)).equals(crf.getGroupTabularColumn()) && (  crf.getCount() != null || crf.getMin() != null || crf.getSum() != null || crf.getAverage() != null || crf.getMax() != null ) ));
		// A report summary needs only one non-null aggregate list.
		crd.setReportSummary( ( (  crf.getCount() != null || crf.getMin() != null || crf.getSum() != null || crf.getAverage() != null || crf.getMax() != null ) ));
			
		crd.setChartProperties(reportUtil.getChartProperties(crf));
		
	    Properties prop = reportUtil.getProperties(req);
	    req.setAttribute("report", crd.generateReport(req,prop));
	    req.setAttribute("TOTAL_PAGES",crd.getNumberOfPages());
	    // Each render starts the viewer on the first page.
	    req.setAttribute("PAGE_INDEX","0");
	    req.setAttribute("graph_view_status",crd.isChartAvailable());
		ReportUtil.getInstance().setUserReportProperties(String.valueOf(userId)+"_freshReport",true);

	}
	
	/**
	 * Starts from the designer held for the user and overrides only the flagged sections, so
	 * unflagged sections keep what that designer already holds.
	 */
	private void runSavedReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		
	    CoreReportDesigner crd = reportUtil.getDesignerObject(userId, req);
	    
	    if( req.getParameter("filterEnabled") != null ) {
		    crd.setCriteriaDetails(getCriteriaColumns(req));
			Object dateFilterColumn = crf.getDateFilterColumn();
			if(dateFilterColumn != null && (Long.parseLong(dateFilterColumn.toString()) != -1)) {
				crd.setDateFilterColumn(Long.parseLong(crf.getDateFilterColumn().toString()));
				crd.setDateFilterType(crf.getDateFilterType());
				crd.setPreDateFilterType(crf.getPreDateFilterType());
				crd.setPreFromDate(crf.getPreFromDate());
				crd.setPreToDate(crf.getPreToDate());
			} else {
				reportUtil.removeUserProperty(userId+"_dateFilterColumn");
				reportUtil.removeUserProperty(userId+"_dateFilterType");
				reportUtil.removeUserProperty(userId+"_preDateFilterType");
				reportUtil.removeUserProperty(userId+"_preFromDate");
				reportUtil.removeUserProperty(userId+"_preToDate");
			}
	    }
	    
	    // Display columns are always applied here, passed as they come from the form without the
	    // long-array conversion the fresh path uses.
	    crd.setDisplayColumnList(crf.getDisplayColumnList());
	    
	    if( req.getParameter("groupEnabled") != null ) {
			// A null or -1 group column removes the user's stored group column instead of setting
			// one.
			if((crf.getGroupTabularColumn() != null) && !new Long(-1).equals(crf.getGroupTabularColumn()))
			{
				crd.setTabularGroupColumn(Long.parseLong(crf.getGroupTabularColumn().toString()));
			}
			else
			{
				reportUtil.removeUserProperty(userId+"_tabular_group_column");
			}
			
			ArrayList<OrderDetails> order = new ArrayList<OrderDetails>(3);
			if( crf.getOrderBy1() != null && !(new Long(-1)).equals(crf.getOrderBy1())) {
				order.add(new OrderDetails(crf.getOrderBy1(), crf.getOrderBy1_ascOrder()));
			}
			if( crf.getOrderBy2() != null && !(new Long(-1)).equals(crf.getOrderBy2())) {
				order.add(new OrderDetails(crf.getOrderBy2(), crf.getOrderBy2_ascOrder()));
			}
			if( crf.getOrderBy3() != null && !(new Long(-1)).equals(crf.getOrderBy3())) {
				order.add(new OrderDetails(crf.getOrderBy3(), crf.getOrderBy3_ascOrder()));
			}
			// An empty sort list removes the user's stored order rather than setting an empty
			// list.
			if(order.size()>0)
			{
				crd.setTabularOrder(order);
			}
			else
			{
				ReportUtil.getInstance().removeUserProperty(userId+"_orderBy");
			}

			ArrayList metricGroupColumns = ReportUtil.getInstance().getMetricGroupColumns(req);
			// Metric group columns are set only when some exist; an empty list leaves the
			// designer's current value.
			if(metricGroupColumns.size()>0)
			{
				crd.setMetricsGroupColumns(metricGroupColumns);
			}
	    }
	    
	    if( req.getParameter("summaryEnabled") != null ) {
			crd.setCountColumns(crf.getCount());
			crd.setMaxColumns(crf.getMax());
			crd.setMinColumns(crf.getMin());
			crd.setSumColumns(crf.getSum());
			crd.setAvgColumns(crf.getAverage());

			// Same summary rules as the fresh path, applied only when summaryEnabled is sent.
			crd.setGroupSummary( ( !(new Long(-1)).equals(crf.getGroupTabularColumn()) && (  crf.getCount() != null || crf.getMin() != null || crf.getSum() != null || crf.getAverage() != null || crf.getMax() != null ) ));
			crd.setReportSummary( ( (  crf.getCount() != null || crf.getMin() != null || crf.getSum() != null || crf.getAverage() != null || crf.getMax() != null ) ));
	    }
	    
	    if( req.getParameter("chartEnabled") != null ) {
			HashMap chartDetails = reportUtil.getChartProperties(crf);
			// Null chart properties remove the user's stored chart details.
			if(chartDetails != null)
			{
				crd.setChartProperties(chartDetails);
			}
			else
			{	
				reportUtil.removeUserProperty(String.valueOf(userId)+"_chartDetails");
			}
		}
		
		Properties prop = reportUtil.getProperties(req);
	    req.setAttribute("report", crd.generateReport(req,prop));
	    req.setAttribute("TOTAL_PAGES",crd.getNumberOfPages());
	    req.setAttribute("PAGE_INDEX","0");
		req.setAttribute("graph_view_status",crd.isChartAvailable());
		reportUtil.setUserReportProperties(String.valueOf(userId)+"_freshReport",true);
	    
	}
	
	@Override
	public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws ReportException
	{
		try {

			// A stored report id for this user selects the saved-report path; without one the
			// report is built fresh.
			Long reportId = (Long)ReportUtil.getInstance().getUserReportProperties(String.valueOf(userId)+"_reportId");
			if(reportId == null) {
				runFreshReport(userId, req, crf);
			} else {
				runSavedReport(userId, req, crf);
			}
		    
		} catch(Exception e) {
			
			e.printStackTrace();

			// Stays null when the exception has no message, so "report_failure" is then set to
			// null.
			StringBuilder message = null;
			
			if( e.getMessage() != null ) {
				// The image-load failure message is replaced by HTML troubleshooting text about
				// the company logo.
				if ( "Image failed to load.".equals( e.getMessage().trim() ) ) {
					message = new StringBuilder(" Unable to load company logo");
					message.append("<br><b>Trouble Shooting Tips :</b>");
					message.append("<br>1) Please uncheck the Company Logo from Admin -> Organization Details");
					message.append("<br>2) Please provide the valid company logo [JPG/GIF/PNG]");
				} else { 
					message = new StringBuilder(e.getMessage());
				} 
			}
			req.setAttribute("report_failure",message);
			
			// Only a ReportException is rethrown; any other exception ends here, and the caller
			// sees it only through "report_failure".
			if( e instanceof ReportException ) {
				throw (ReportException)e;	
			}

		}
		
	}
	
	@Override
	public void generateReport(CoreReportDesigner crd, HttpServletRequest req, Properties p) throws Exception
	{
	    // Uses the compiled-template render and sets the same three attributes as the run paths,
	    // but does not touch the user's "_freshReport" property.
	    req.setAttribute("report", crd.generateReportCompiledJasper(req,p));
	    req.setAttribute("TOTAL_PAGES",crd.getNumberOfPages());
	    req.setAttribute("PAGE_INDEX","0");
		req.setAttribute("graph_view_status",crd.isChartAvailable());
	}
	
}
