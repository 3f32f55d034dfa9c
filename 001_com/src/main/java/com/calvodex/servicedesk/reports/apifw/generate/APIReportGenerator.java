/*
 * Builds JasperReports output for reports defined through the API configuration. getReportData
 * turns the configured date filter into a pair of "and" criteria (greater-or-equal start,
 * less-or-equal end) kept in dateCriteriaList. The concrete generateReport fills a compiled report
 * from an APIReportCustomDataSource, can stretch the first page's layout, exports it into a byte
 * stream, and in client-thread mode saves preview state under per-user keys. The static entry
 * points pick the tabular or matrix generator from the report id, or render a further page through
 * the designer object, and publish the results as request attributes.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportCustomDataSource;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.CustomReportContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class APIReportGenerator {

	private final Logger logger = Logger.getLogger(APIReportGenerator.class.getName());

	protected final APIReportUtil apiReportUtil = APIReportUtil.getInstance();
	
	/**
	 * Static, so every generator instance and the static generateNextPage read the same config
	 * object.
	 */
	protected static APIReportConfig apiReportConfig = APIReportConfig.getInstance();
	
	/**
	 * Null until getReportData first sees a valid date column; a later call without one empties
	 * the list but leaves it non-null.
	 */
	protected ArrayList dateCriteriaList = null;
	
	/**
	 * Always returns null; its only effects are the thrown exception when no module id is set, and
	 * the rebuilt dateCriteriaList.
	 */
	protected Hashtable getReportData(APIReportConfig rc) throws Exception {
		ReportUtil reportUtil = ReportUtil.getInstance();
		Long module_id = rc.getModuleId();
		if (module_id == null) {
			throw new Exception("No module selected !!!");
		}
		String preDateFilterType = rc.getPreDateFilterType();
		String dateFilterColumn = rc.getDateFilterColumn();
		/*------ To get and set selected date filter column -------*/
		if (apiReportUtil.isValidColumnId(dateFilterColumn)) {
			dateCriteriaList = new ArrayList();
			// Predefined ranges are resolved by name: the filter type name is lower-cased with
			// spaces turned to underscores, e.g. "Last Month" becomes "last_month", and
			// getFromToDate returns the start at index 0 and the end at index 1 as Long values.
			if ("predefined".equals(preDateFilterType)) {
				CriteriaDetails cds1 = new CriteriaDetails();
				cds1.columnName = dateFilterColumn;
				// Criterion 25 ("gte") and criterion 24 ("lte") on the same column, both joined
				// with "and", bound the date on both sides.
				cds1.criteriaID = 25;
				cds1.criteriaName = "gte";
				String filter_type = reportUtil.getDateFilterTypeName(rc.getDateFilterType());
				filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
				ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
				cds1.value = ((Long) ht.get(0)).toString();
				cds1.matchType = "and";
				dateCriteriaList.add(cds1);
				CriteriaDetails cds2 = new CriteriaDetails();
				cds2.columnName = dateFilterColumn;
				cds2.criteriaID = 24;
				cds2.criteriaName = "lte";
				cds2.value = ((Long) ht.get(1)).toString();
				cds2.matchType = "and";
				dateCriteriaList.add(cds2);

			} else {
				// Custom range: the lower bound comes from the from-date as given, while the upper
				// bound is converted with the "DayEnd" option.
				CriteriaDetails cds1   = new CriteriaDetails();
				cds1.columnName    = dateFilterColumn;
				cds1.criteriaID    = 25;
				cds1.criteriaName  = "gte";
				cds1.value         = (reportUtil.getDateLongValue(rc.getPreFromDate()));
				cds1.matchType     = "and";
				dateCriteriaList.add(cds1);
				CriteriaDetails cds2 = new CriteriaDetails();
				cds2.columnName    = dateFilterColumn;
				cds2.criteriaID    = 24;
				cds2.criteriaName  = "lte";
				cds2.value         = (reportUtil.getDateLongValue(rc.getPreToDate(), "DayEnd"));
				cds2.matchType     = "and";
				dateCriteriaList.add(cds2);
			}
		} else {
			// Clearing instead of assigning a new list keeps any holder of the existing list in
			// step with the current call.
			if (dateCriteriaList != null) {
				dateCriteriaList.clear();
			}
		}
		return null;
	}

	
	public abstract void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm sdForm) throws Exception;

	public abstract void generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long userId) throws Exception ;

	/**
	 * Returns the byte stream holding the exported report, or the filled JasperPrint itself for a
	 * tabular report with isNavigation set. Also changes the caller's repConfig: "title" is added
	 * and "graph_data" is removed.
	 */
	public Object generateReport(APIReportConfig rc, String jasper_file_path, String report_type, HashMap repConfig,
			boolean clientThread, boolean adjustPageWidth, JSONArray getList_Arr, boolean hasMoreRows, boolean isWidget,boolean isNavigation) throws Exception {
		
		// A scheduled export with no rows fails at once with error code 70006, before any fill or
		// export work.
		if ("scheduled_export".equals(repConfig.get("module")) && (getList_Arr == null || getList_Arr.isEmpty())) {
			throw new ReportException("No data available to generate the report for the given criteria ...", 70006L);
		}
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ReportUtil reportUtil = ReportUtil.getInstance();
		long startTime = System.currentTimeMillis();
		repConfig.put("title", rc.getReportTitle());
		JRVirtualizer virtualizer = null;
		Map<String, Long> times = new LinkedHashMap();
		JSONObject graph_data = null;
		// graph_data is taken out before the map is cloned, so it never becomes a fill parameter;
		// in client-thread mode it is put back on the print as a property.
		if (repConfig.containsKey("graph_data")) {
			graph_data = (JSONObject) repConfig.get("graph_data");
			repConfig.remove("graph_data");
		}
		times.put("start", startTime);
		try {
			virtualizer = CoreReportDesigner.getVirtualizer();
			// Fill-only keys (matrixreport, CUSTOM_REPORT_COUNT, CUSTOM_DATA_SOURCE) go into this
			// clone, not into the caller's repConfig.
			HashMap tempMap = (HashMap) repConfig.clone();
			// The thread virtualizer is set for the fill and is always cleared in the finally
			// block, even on failure.
			JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
			times.put("before jPrint", System.currentTimeMillis() - startTime);
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			APIReportCustomDataSource dataSource = new APIReportCustomDataSource(getList_Arr,hasMoreRows, rc,userId);
			if(rc.isMatrixReport()) {
				tempMap.put("matrixreport", true);
			}
			// Saves a copy of the parameters taken before CUSTOM_REPORT_COUNT is added, and a
			// separate data source instance, under per-user keys; the fill itself reads the other
			// data source.
			ReportUtil.getInstance().setUserReportProperties(userId+"_previewmap", tempMap.clone());
			ReportUtil.getInstance().setUserReportProperties(userId+"_APIDataSource", new APIReportCustomDataSource(getList_Arr,hasMoreRows, rc,userId));
			logger.log(Level.INFO, "API Report :: Jasper Fill Report Begins");
			JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file_path);
			JasperPrint print;
			tempMap.put("CUSTOM_REPORT_COUNT", rc.getTotalRowCount());
			// Tabular reports take their rows straight from the data source; any other kind fills
			// against an empty data source and receives the real one as the CUSTOM_DATA_SOURCE
			// parameter.
			if(rc.isTabularReport()) {
				print = JasperFillManager.fillReport(jasperReport, tempMap, dataSource);
				if(isNavigation) {
					// Nulling the virtualizer keeps the finally block from calling cleanup on it
					// while the returned print still uses it; the thread virtualizer is still
					// cleared.
					virtualizer = null;
					return print;
				}
			}
			else {
				tempMap.put("CUSTOM_DATA_SOURCE", new APIReportCustomDataSource(getList_Arr,hasMoreRows, rc,userId));
				print = JasperFillManager.fillReport(jasperReport, tempMap, new JREmptyDataSource());
			}
			times.put("after jPrint", System.currentTimeMillis() - startTime);
			if (print != null && print.getPages().size() > 0) {
				// Only the first page is measured: max is the largest X of its top-level elements
				// and of the elements nested one level inside frames.
				if (adjustPageWidth) {
					List<JRPrintPage> pages = print.getPages();
					JRPrintPage page = pages.get(0);
					List<JRPrintElement> elements;
					elements = page.getElements();
					int max = 0;
					for (Object object : elements) {
						JRPrintElement element = (JRPrintElement) object;
						if (element instanceof JRTemplatePrintFrame) {
							JRTemplatePrintFrame frame = (JRTemplatePrintFrame) element;
							List<JRPrintElement> frameElements = frame.getElements();
							for (Object frameElementObject : frameElements) {
								JRPrintElement innerElement = (JRPrintElement) frameElementObject;
								if ((innerElement.getX()) > max) {
									max = innerElement.getX();
								}
							}
						}
						if ((element.getX()) > max) {
							max = element.getX();
						}
					}
					// Top-level elements with widths 100000 to 100004 are resized from max.
					// Example, max = 800: 100000 and 100001 become 900 wide; 100002 becomes 265
					// wide at x 635; 100003 becomes 400 wide at x 5; 100004 becomes 490 wide at x
					// 410; the page becomes 920 wide.
					int elementCount = elements.size();
					for (int j = 0; j < elementCount; j++) {
						JRPrintElement element = (JRPrintElement) elements.get(j);
						if (element.getWidth() == 100000) {
							element.setWidth(max + 100);
							elements.set(j, element);
						} else if (element.getWidth() == 100001) {
							element.setWidth(max + 100);
							elements.set(j, element);
						} else if (element.getWidth() == 100002) {
							element.setWidth(265);
							element.setX(max - 165);
							elements.set(j, element);
						} else if (element.getWidth() == 100003) {
							element.setWidth(max / 2);
							element.setX(5);
							elements.set(j, element);
						} else if (element.getWidth() == 100004) {
							element.setWidth(max / 2 + 90);
							element.setX(max / 2 + 10);
							elements.set(j, element);
						}
					}
					print.setPageWidth(max + 120);
				}
				int noOfPages = print.getPages().size();
				Exporter exporter = reportUtil.getReportExporter(report_type, byteArrayOutputStream, print,isWidget);
				// The HTML page configuration for page 0 and a report context flagged
				// "isReportGeneration" apply only to client-thread runs outside "export" and
				// "emailthisreport".
				if (clientThread && noOfPages > 0 && !"export".equals(repConfig.get("module")) && !"emailthisreport".equals(repConfig.get("module"))) {
					exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
					ReportContext reportContext = new CustomReportContext();
					reportContext.setParameterValue("isReportGeneration", true);
					exporter.setReportContext(reportContext);
				}
				// Titles are dropped when the lower-cased export type plus a comma, e.g. "pdf,",
				// appears in the removeTitle setting, so every entry in that setting must be
				// followed by a comma to match.
				if ( ("export".equals(repConfig.get("module")) || "scheduled_export".equals(repConfig.get("module"))) && repConfig.get("exportFileType")!=null && ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(repConfig.get("exportFileType").toString().toLowerCase()+",")) {
					exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(repConfig.get("exportFileType").toString()));
				}
				logger.log(Level.INFO, "API Report :: Export Report Begins");
				exporter.exportReport();
				times.put("after export", System.currentTimeMillis() - startTime);
			}
			// The per-user preview map is overwritten with the full fill parameters, and graph
			// data is stored per user and on the print, or removed from the print when there is
			// none.
			if (clientThread) {
				reportUtil.setUserReportProperties(userId+"_previewmap", tempMap);
				if (graph_data != null) {
					ReportUtil.getInstance().setUserReportProperties(userId+"_graph_data", graph_data);
					print.setProperty("graph_data", graph_data.toString());
				} else {
					print.removeProperty("graph_data");
				}
				reportUtil.writeJasperPrintIntoFile(print, userId);
			}
		} finally {
			if (virtualizer != null) {
				virtualizer.cleanup();
			}
			JRVirtualizationHelper.clearThreadVirtualizer();
			// Closing a ByteArrayOutputStream has no effect, so the caller can still read the
			// stream returned below.
			IOUtils.closeQuietly(byteArrayOutputStream);
			logger.log(Level.INFO, "API Report :: Time taken for generating jPrint and report file for '{0}' is {1} ms. {2}",
                    new Object[]{rc.getReportTitle(), String.valueOf(System.currentTimeMillis() - startTime), times});
		}
		return byteArrayOutputStream;
	}
	
	/**
	 * Copies TOTAL_PAGES and PAGE_INDEX from the request parameters into both the request
	 * attributes and the designer properties, marks the call with IS_API, and stores the rendered
	 * page as the "report" attribute.
	 */
	public static void generateNextPage(Long userId, HttpServletRequest req) throws Exception {
		CoreReportDesigner crd = ReportUtil.getObject().getDesignerObject(userId, req);
		Properties prop = ReportUtil.getInstance().getProperties(req);
		req.setAttribute("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
		req.setAttribute("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
		prop.setProperty("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
		prop.setProperty("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
		prop.setProperty("IS_API", "true");
		req.setAttribute("report", crd.getPage(req, prop));
		APIReportConfig rc = apiReportConfig.getAPIReportConfig(req, null,-1);
		req.setAttribute("reportTypeId", ReportUtil.getInstance().getReportTypeId(rc.getReportType(), null));
		// Evaluates to true only for a tabular config with a chart; the cast runs only after
		// isTabularReport passes.
		req.setAttribute("graph_view_status", (rc.isTabularReport() && ((APITabularReportConfig)rc).isChartAvailable()));
		String report_id = req.getParameter("report_id");
		// Folder names are looked up only for a saved report, that is when report_id is present
		// and not "-1", empty or "null".
		if ((report_id != null && !"-1".equals(report_id) && !"".equals(report_id) && !"null".equals(report_id))) {
			String[] folderIds = {String.valueOf(rc.getFolderId())};
			req.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderIds));
		}
	}
	
	/**
	 * report_id must parse as a Long, or Long.valueOf throws. A config that is neither tabular nor
	 * matrix generates nothing, yet the attributes below are still set.
	 */
	public static void generateReport(Long userId, HttpServletRequest req) throws Exception {
		APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(Long.valueOf(req.getParameter("report_id")));
		Properties prop = ReportUtil.getInstance().getProperties(req);
		if(rc.isTabularReport()) {
			APITabularReportGenerator.getInstance().generateReport(rc, req, prop,userId);
		}
		else if(rc.isMatrixReport()) {
			APIMatrixReportGenerator.getInstance().generateReport(rc, req, prop,userId);
		}
		// A fresh run always starts at page 0.
		req.setAttribute("PAGE_INDEX", "0");
		req.setAttribute("reportTypeId", rc.getReportTypeId());
		req.setAttribute("entity_name", rc.getEntityName());
        String folderid = "" + rc.getFolderId();
        String[] folderids = { folderid };
        req.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));
	}
}
