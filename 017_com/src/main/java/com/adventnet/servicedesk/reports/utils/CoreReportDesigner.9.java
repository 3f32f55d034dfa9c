package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.type.BandTypeEnum;

import org.apache.commons.io.IOUtils;

public class CoreReportDesigner {

	private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());

	private Long userId=null;

	private int noOfPages = 0;

	private boolean retainDateFormat = false;

	public ByteArrayOutputStream generateTabularReportPreview(Properties prop) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try { 
			// Every exit, including a failure here, passes through the finally block that calls
			// endReportOperation for this user.
			ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
			String reportId = prop.getProperty("reportId");

			if (!new File(jasper_file + File.separator + userId).isDirectory()) {
				new File(jasper_file + File.separator + userId).mkdirs();
			}
			// The literal string "null" counts as no reportId, so the shared temp.jasper in the
			// user's directory is filled instead.
			if (reportId != null && !"null".equals(reportId)) {
				String userDir = new File(jasper_file + File.separator + userId).getCanonicalPath();
				jasper_file = jasper_file + File.separator + userId + File.separator + reportId + 
						".jasper";
				// The resolved .jasper file must sit inside the user's own directory, or the call
				// fails with "Invalid report id". A reportId containing ".." segments that
				// resolves elsewhere is rejected. The trailing separator stops user 12 from
				// matching a sibling directory "123".
				if (!new File(jasper_file).getCanonicalPath().startsWith(userDir + File.separator)) {
					throw new Exception("Invalid report id");
				}
			}
			else {
				jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
			}
			HashMap map = (HashMap) ReportUtil.getInstance().getUserReportProperties(userId + 
					"_previewmap");
			if (map == null) {
				throw new Exception("Unable to generate preview");
			}
			map.put("REMOVE_PAGE_FOOTER", "true");
			// added for removing the pagination
			map.put("IS_IGNORE_PAGINATION",new Boolean(true));

			JRVirtualizer virtualizer = null;

			try {
				virtualizer = getVirtualizer();
				map.put("REPORT_VIRTUALIZER", virtualizer);
				JasperPrint print = null;
				Connection conn = null;
				try {
					conn = DBUtilities.getInstance().getConnection("Tabular report preview");
					print = JasperFillManager.fillReport(jasper_file, map, conn);
					// Under an MSP licence the report is filled again, and that fill replaces the
					// first print. It uses the custom data source when one exists, otherwise the
					// connection.
					if (ServiceDeskUtil.getInstance().isMSPLicense()) {
						Long reportIdL = null;
						if (reportId != null) {
							try {
								// A non-numeric reportId is only logged, and reportIdL stays null
								// when it is passed to getReportId.
								reportIdL = Long.parseLong(reportId);
							}
							catch (Exception ex) {
								logger.log(Level.INFO, "Report Id is non numeric", reportId);
							}
						}
						reportIdL = getReportId(reportIdL, getModuleID());
						JRDataSource dsource = ReportUtil.getInstance().getCustomDataSource(reportIdL, 0L, map);
						setDataSources(map, getSubReportIds(), getModuleID());
						if (dsource == null) {
							print = JasperFillManager.fillReport(jasper_file, map, conn);
						}
						else {
							print = JasperFillManager.fillReport(jasper_file, map, dsource);
						}
					}
				} 
				finally {
					// The connection is closed as soon as filling ends, so everything after this
					// point works only on the filled print.
					DBUtilities.closeQuietly(conn);
				}
				// A null print or one with no pages exports nothing, and the caller receives an
				// empty stream.
				if (print != null && print.getPages().size() > 0) {
					String report_type = (String) prop.getProperty("report_type");
					JRExporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
					// Titles are dropped only when the removeTitle setting is "true" and the
					// request carries no "module" property. The setting must be present, since
					// toString is called on it.
					if(ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().equals("true") && prop.getProperty("module") == null) { 
						JROriginExporterFilter ex = new JROriginExporterFilter();        				
						ex.addOrigin(new JROrigin(BandTypeEnum.TITLE));
						exporter.setParameter(JRExporterParameter.FILTER, ex);
					}
					ReportStabilityUtil.getInstance().exportReport(userId, exporter);
				}
			} 
			catch (Exception e) {
				throw e;
			}
			finally {
				if (virtualizer != null) {
					virtualizer.cleanup();
					// The virtualizer is taken out of the map again, so the map holds no
					// cleaned-up virtualizer after this call.
					map.remove("REPORT_VIRTUALIZER");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			// Closing a ByteArrayOutputStream has no effect, so the returned bytes remain
			// readable.
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
		return byteArrayOutputStream;
	}

	/**
	 * Every '{', '}' and '$' becomes '_', so "$P{fromdate}" turns into "_P_fromdate_" before
	 * substitution. ht must hold at least two entries: from-date first, to-date second.
	 */
	private String replaceDate(String chartQuery,ArrayList ht)
	{
		chartQuery = chartQuery.replace('{', '_');
		chartQuery = chartQuery.replace('}', '_');
		chartQuery = chartQuery.replace('$', '_');
		chartQuery=chartQuery.replaceAll("_P_fromdate_",ht.get(0).toString());
		chartQuery=chartQuery.replaceAll("_P_todate_",ht.get(1).toString());
		return chartQuery;
	}



	public ByteArrayOutputStream getPage(HttpServletRequest req, Properties prop) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		JRVirtualizer virtualizer = null;
		try {
			ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			virtualizer = getVirtualizer();
			// The thread virtualizer is set before the print is restored, so the restored pages
			// use it. It is cleared again in finally.
			JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
			JasperPrint print = (JasperPrint) ReportUtil.getInstance().restoreJasperPrintObjectFromFile(userId);

			if (print == null) {
				throw new Exception("Unable to generate html file!!!");
			}
			// The page count stays in this instance after the call.
			noOfPages = print.getPages().size();
			JRExporter exporter = ReportUtil.getInstance().getReportExporter("HTML", byteArrayOutputStream, print);
			int page_index = 1;
			// When EXPORT_ALL_PAGES is present every page is exported. Otherwise PAGE_INDEX is
			// parsed with Integer.parseInt and defaults to 1, and a non-numeric value throws.
			if (prop.getProperty("EXPORT_ALL_PAGES") == null) {
				if (prop.getProperty("PAGE_INDEX") != null) {
					page_index = Integer.parseInt(prop.getProperty("PAGE_INDEX"));
				}
				if (noOfPages > 0) {
					exporter.setParameter(JRExporterParameter.PAGE_INDEX, page_index);
				}
			}
			ReportStabilityUtil.getInstance().exportReport(userId, exporter);
		}
		finally {
			if (virtualizer != null) {
				virtualizer.cleanup();
				JRVirtualizationHelper.clearThreadVirtualizer();
			}
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
		return byteArrayOutputStream;
	}

	public ByteArrayOutputStream export(String exportFileType) throws Exception {
		JRVirtualizer virtualizer = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			virtualizer = getVirtualizer();
			JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
			JasperPrint print = (JasperPrint) ReportUtil.getInstance().restoreJasperPrintObjectFromFile(userId);
			if (print == null) {
				throw new Exception("Unable to generate html file!!!");
			}
			JRExporter exporter = ReportUtil.getInstance().getReportExporter(exportFileType, byteArrayOutputStream, print);
			// Here the title is removed whenever removeTitle is "true", without the "module" check
			// used by the preview.
			if(ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().equals("true")) {
				JROriginExporterFilter ex = new JROriginExporterFilter();        				
				ex.addOrigin(new JROrigin(BandTypeEnum.TITLE));
				exporter.setParameter(JRExporterParameter.FILTER, ex);
			}
			ReportStabilityUtil.getInstance().exportReport(userId, exporter);
		}
		finally {
			if (virtualizer != null) {
				virtualizer.cleanup();
				JRVirtualizationHelper.clearThreadVirtualizer();
			}
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
		return byteArrayOutputStream;
	}

	/**
	 * Gets the chart query from the custom report query table
	 * @param reportId
	 * @return String
	 * @throws Exception
	 */
	private String getChartQuery(Long reportId) throws Exception {
		String query = null;
		SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomReportQuery"));
		sql.addSelectColumn(new Column("CustomReportQuery", "REPORTID"));
		sql.addSelectColumn(new Column("CustomReportQuery", "CHART_QUERY"));
		Column column1 = new Column("CustomReportQuery", "REPORTID");
		Criteria cri = new Criteria(column1, reportId, 0);
		sql.setCriteria(cri);
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		// If the table is absent from the result the method returns null. If it is present with no
		// rows it throws. Only the first row is read.
		if (dObject.containsTable("CustomReportQuery")) {
			Row userRow = null;
			Iterator it = dObject.getRows("CustomReportQuery");
			if (it.hasNext()) {
				userRow = (Row) it.next();
				query = (String) userRow.get("CHART_QUERY");
			}
			else {
				throw new Exception("Query not found !!!");
			}
		}
		return query;
	}

	private String getSummaryMainQuery(Locale locale, boolean useAlias) throws Exception {
		String query = null;
		Long module_id = getModuleID();
		if (module_id == null) {
			throw new Exception("No module selected !!!");
		}
		ArrayList criteriaDetails = getCriteriaDetails();
		Long dateFilterColumn = getDateFilterColumn();
		String preDateFilterType = getPreDateFilterType();
		ArrayList columnIds = ReportUtil.getInstance().getMainReportColumnIds(module_id, false);
		ArrayList cri_ids = getCriteriaColumnIds();
		columnIds = append(columnIds, cri_ids);

		if(dateFilterColumn!=null)
		{
			if("predefined".equals(preDateFilterType))
			{
				String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
				// The filter name is lower-cased with spaces turned into underscores, e.g. "Last
				// Week" becomes "last_week".
				filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
				ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);

				CriteriaDetails cds1 = new CriteriaDetails();
				cds1.columnID = dateFilterColumn;
				cds1.criteriaID = "25";
				cds1.criteriaName = "greater or equal";
				// ht holds epoch-millisecond strings, which are formatted as yyyy-MM-dd for the
				// lower and upper bounds.
				cds1.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(ht.get(0).toString()).longValue()));
				cds1.matchType = "and";

				criteriaDetails.add(cds1);

				CriteriaDetails cds2 = new CriteriaDetails();
				cds2.columnID = dateFilterColumn;
				cds2.criteriaID = "24";
				cds2.criteriaName = "less or equal";
				cds2.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(ht.get(1).toString()).longValue()));
				cds2.matchType = "and";

				criteriaDetails.add(cds2);
			}
			else
			{
				CriteriaDetails cds1 = new CriteriaDetails();
				cds1.columnID = dateFilterColumn;
				cds1.criteriaID = "25";
				cds1.criteriaName = "greater or equal";
				cds1.value = ReportUtil.getInstance().getDateLongValue(getPreFromDate());
				cds1.matchType = "and";

				criteriaDetails.add(cds1);

				CriteriaDetails cds2 = new CriteriaDetails();
				cds2.columnID = dateFilterColumn;
				cds2.criteriaID = "24";
				cds2.criteriaName = "less or equal";
				// The custom to-date is resolved with "DayEnd", so the upper bound covers the
				// whole last day.
				cds2.value = ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd");
				cds2.matchType = "and";

				criteriaDetails.add(cds2);
			}			
		}		
		// The date column is selected as well, so its table is part of the join set.
		if (dateFilterColumn != null && !columnIds.contains(dateFilterColumn)) {
			columnIds.add(dateFilterColumn);
		}

		CustomReportDBParser parser = new CustomReportDBParser();
		Vector joinTables = parser.getJoinTables(module_id, columnIds);
		// The first join table is the base table, and joins are built only from index 1 onward.
		Row td = (Row) joinTables.get(0);
		Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
		SelectQueryImpl sql = new SelectQueryImpl(base_table);
		int len = joinTables.size();
		Join join = null;
		for (int j = 1; j < len; j++) {
			join = getJoin(joinTables, j);
			if (join != null) {
				sql.addJoin(join);
			}
		}
		if (criteriaDetails != null && criteriaDetails.size() > 0) {
			Criteria cri = null;
			// Criteria are built only when criteria columns exist, even if criteriaDetails is
			// non-empty.
			if (cri_ids.size() > 0) {
				cri = setCriteria1(module_id, locale, cri_ids);
			}
			if (cri != null) {
				sql.setCriteria(cri);
			}
		}
		HashMap ct = ReportUtil.getInstance().getSummaryColumnTableDetails(columnIds, module_id, locale);
		TableColumn tc = null;
		len = columnIds.size();
		HashMap hpid = getParamHeaderColumnID();
		String param_id = (String)hpid.get("PARAM_COLUMN");
		ReportUtil.getInstance().getActiveDBServer();
		for (int j = 0; j < len; j++) {
			tc = (TableColumn) ct.get(new Long(columnIds.get(j).toString()));
			if (tc != null) {
				if (useAlias) {
					sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));
				}
				else {
					// Without aliases each column is wrapped in MAX. Name and alias are set again
					// on the returned column, so the output keeps the display name next to the
					// GROUP BY below.
					Column cc = new Column(tc.tableAlias, tc.columnName, tc.displayName);
					cc = cc.maximum();
					cc.setColumnName(tc.columnName);
					cc.setColumnAlias(tc.displayName);
					sql.addSelectColumn(cc);
				}
			}
		}
		// Grouping is by the parameter column alone, and only when it has table details.
		if (param_id != null) {
			tc = (TableColumn) ct.get(new Long(param_id));
			if (tc != null) {
				List list = new ArrayList(1);
				list.add(new Column(tc.tableAlias, tc.columnName));
				GroupByClause gbc = new GroupByClause(list);
				sql.setGroupByClause(gbc);
			}
		}

		// The query is altered for the user before the SQL text is produced.
		alterCustomReportSQL(sql,userId);
		query = RelationalAPI.getInstance().getSelectSQL(sql);
		String customCriteria = null;
		len = joinTables.size();
		// Custom criteria from all join tables are joined in join order with no separator between
		// them.
		for (int i = 0; i < len; i++) {
			td = (Row) joinTables.get(i);
			if (td.get("CUSTOM_CRITERIA") != null) {
				if(customCriteria == null)
				{
					customCriteria = (String)td.get("CUSTOM_CRITERIA");	
				}
				else
				{
					customCriteria = customCriteria + (String)td.get("CUSTOM_CRITERIA");
				}
			}
		}

		if (customCriteria != null) {
			query = appendQuery(query, customCriteria);
		}

		// Every "BINARY " in the generated SQL is removed, wherever it appears.
		query=query.replaceAll("BINARY ", "");

		return query;
	}


	/**
	 * Returns one SQL string per subreport id. Subreports without columns are skipped and have no
	 * entry. A null id array throws.
	 */
	private Hashtable getSummarySubQuery(Locale locale, boolean useAlias) throws Exception {
		Hashtable qry = new Hashtable();
		Long module_id = getModuleID();
		if (module_id == null) {
			throw new Exception("No module selected !!!");
		}

		Long[] subreportIds = getSubReportIds();
		if(subreportIds != null)
		{
			int size = subreportIds.length;
			ArrayList columnIds = null;
			Join join = null;
			for(int i=0;i<size;i++)
			{
				columnIds = ReportUtil.getInstance().getSubReportColumnIds(subreportIds[i]);
				if(columnIds == null || columnIds.size() == 0)
				{
					continue;
				}

				CustomReportDBParser parser = new CustomReportDBParser();
				Vector joinTables = parser.getJoinTables(module_id, columnIds);

				Row td = (Row) joinTables.get(0);
				Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
				SelectQueryImpl sql = new SelectQueryImpl(base_table);
				int len = joinTables.size();
				for (int j = 1; j < len; j++) {
					join = getJoin(joinTables, j);
					if (join != null) {
						sql.addJoin(join);
					}
				}
				ArrayList criteriaDetails = getCriteriaDetails();
				if (criteriaDetails != null && criteriaDetails.size() > 0) {
					ArrayList crid = getCriteriaIds(columnIds);
					if (crid.size() > 0) {
						sql.setCriteria(setCriteria1(module_id, locale, crid));
					}
				}

				HashMap ct = ReportUtil.getInstance().getColumnTableDetails(module_id, columnIds, locale);
				TableColumn tc = null;
				len = columnIds.size();
				for (int j = 0; j < len; j++) {
					tc = (TableColumn) ct.get(new Long(columnIds.get(j).toString()));
					if (tc != null) {
						if (useAlias) {
							sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));
						}
						else {
							sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
						}
					}
				}
				qry.put(subreportIds[i], RelationalAPI.getInstance().getSelectSQL(sql));
			}
		}
		else
		{
			throw new Exception("No sub module selected !!!");
		}

		return qry;
	}

	public void setRetainDateFormat(boolean retainDateFormat) {
		this.retainDateFormat = retainDateFormat;
	}

	/**
	 * Returns the column ids of criteria whose column is in columnIds. Null entries are skipped,
	 * and a column with several criteria appears more than once.
	 */
	private ArrayList getCriteriaIds(ArrayList columnIds) throws Exception {
		ArrayList v = new ArrayList();
		ArrayList criteriaDetails = getCriteriaDetails();
		int size = criteriaDetails.size();
		CriteriaDetails crid = null;
		for (int i = 0 ; i < size ; i++) {
			crid = (CriteriaDetails) criteriaDetails.get(i);
			if(crid != null)
			{
				if (columnIds.contains(crid.columnID)) {
					v.add(crid.columnID);
				}
			}
		}
		return v;
	}

	/**
	 * The shorter overloads pass false for every flag they omit.
	 */
	public Hashtable getQuery(Locale locale, boolean isCustomView) throws Exception
	{
		return getQuery(locale, isCustomView, false, false, false, false);
	}
	public Hashtable getQuery(Locale locale, boolean isCustomView, boolean isFromAPI) throws Exception
	{
		return getQuery(locale, isCustomView, isFromAPI, false, false, false);
	}
	public Hashtable getQuery(Locale locale, boolean isCustomView, boolean isFromAPI, boolean isOldCustomView, boolean openWithQueryEditor) throws Exception
	{
		return getQuery(locale, isCustomView, isFromAPI, isOldCustomView, openWithQueryEditor, false);
	}

}
