package com.adventnet.servicedesk.reports.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignSubreportParameter;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * Builds the JasperReports design of a summary report. The main query gives one row a value of
 * the parameter column; each row is shown as a block: the header column's value (with the
 * summary icon), the main columns as label and value, then each sub-report's rows for that value.
 * A sub-report is laid out by SummarySubReport; its query reads the row's value as the parameter
 * named after the parameter column, and the reporting period as fromdate and todate.
 */
public class SummaryReport {

	private static final Logger logger = Logger.getLogger(SummaryReport.class.getName());

	private static final int PAGE_WIDTH = 595;
	private static final int MARGIN = 20;
	private static final int WIDTH = PAGE_WIDTH - 2 * MARGIN;

	protected final JasperDesign jd;
	protected final HashMap col_details;
	protected final Locale locale;
	protected final Long moduleId;
	protected final Long userId;

	private String dformat = "MM-dd-yyyy HH:mm";
	private String createdOnMessage = "Created on";
	private String logo = null;
	private String summaryHeaderIcon = null;
	private String default_null_value = "Not Assigned";
	private String paramColumn = null;
	private Hashtable subReportQueries = new Hashtable();
	private Object[] subReportIds = null;

	public SummaryReport(Long moduleId, Locale locale, HashMap colDetails, Long userId) throws Exception {
		this.moduleId = moduleId;
		this.locale = locale == null ? Locale.getDefault() : locale;
		this.col_details = colDetails;
		this.userId = userId;
		jd = new JasperDesign();
		jd.setName("SummaryReport");
		jd.setPageWidth(PAGE_WIDTH);
		jd.setPageHeight(842);
		jd.setColumnWidth(WIDTH);
		jd.setLeftMargin(MARGIN);
		jd.setRightMargin(MARGIN);
		jd.setTopMargin(MARGIN);
		jd.setBottomMargin(MARGIN);
		addParameter("fromdate", Long.class);
		addParameter("todate", Long.class);
		addParameter("title", String.class);
	}

	public JasperDesign getDesign() {
		return jd;
	}

	public void setDateFormat(String dformat) {
		if (dformat != null && !dformat.trim().equals("")) {
			this.dformat = dformat;
		}
	}

	public void setCreatedOni18nMessage(String createdOnMessage) {
		this.createdOnMessage = createdOnMessage;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setSummaryHeaderIcon(String summaryHeaderIcon) {
		this.summaryHeaderIcon = summaryHeaderIcon;
	}

	public void replaceNullValueAs(String default_null_value) {
		this.default_null_value = default_null_value;
	}

	/** The column whose value each block stands for: its id in the column details. */
	public void setParamColumn(String paramColumn) {
		this.paramColumn = paramColumn;
	}

	public void setSubReportIds(Object[] subReportIds) {
		this.subReportIds = subReportIds;
	}

	/** Each sub-report's query, by sub-report id. */
	public void addSubReportQuery(Hashtable queries) {
		this.subReportQueries = queries == null ? new Hashtable() : queries;
	}

	public void addMainQuery(String query) {
		JRDesignQuery designQuery = new JRDesignQuery();
		designQuery.setText(query);
		jd.setQuery(designQuery);
	}

	/** The main query's columns, as fields named by their display names. */
	public void addFields(List columnIds) throws Exception {
		for (Object id : columnIds) {
			ColumnData column = getColumn(id);
			if (column == null || jd.getFieldsMap().containsKey(column.DISPLAY_NAME)) {
				continue;
			}
			JRDesignField field = new JRDesignField();
			field.setName(column.DISPLAY_NAME);
			field.setValueClass(Object.class);
			jd.addField(field);
		}
	}

	public void addTitle(String title) {
		JRDesignBand band = new JRDesignBand();
		band.setHeight(30);
		JRDesignStaticText text = staticText(title, 0, 0, WIDTH, 30, true);
		text.setFontSize(16f);
		band.addElement(text);
		jd.setTitle(band);
	}

	/** The page header: the logo, the organization, who generated the report and when. */
	public void addOrganization(String organization, String generatedBy) {
		JRDesignBand band = new JRDesignBand();
		int x = 0;
		if (logo != null && new File(logo).isFile()) {
			band.addElement(image(logo, 0, 0, 60, 45));
			x = 70;
		}
		band.addElement(staticText(organization, x, 0, WIDTH - x, 15, true));
		band.addElement(staticText(generatedBy, x, 15, WIDTH - x, 15, false));
		band.addElement(staticText(createdOnMessage + " " + new SimpleDateFormat(dformat, locale).format(new java.util.Date()), x, 30, WIDTH - x, 15, false));
		band.setHeight(50);
		jd.setPageHeader(band);
	}

	/**
	 * The block each main row gets: the header column's value, the given columns, then the
	 * sub-reports.
	 */
	public void addDetails(List columnIds, String headerColumn) throws Exception {
		JRDesignBand band = new JRDesignBand();
		int y = 0;
		ColumnData header = headerColumn == null ? null : getColumn(headerColumn);
		if (header != null) {
			int x = 0;
			if (summaryHeaderIcon != null && new File(summaryHeaderIcon).isFile()) {
				band.addElement(image(summaryHeaderIcon, 0, y, 20, 20));
				x = 25;
			}
			JRDesignTextField value = valueField(header, x, y, WIDTH - x, 20);
			value.setBold(true);
			band.addElement(value);
			y += 24;
		}
		for (Object id : columnIds) {
			ColumnData column = getColumn(id);
			if (column == null) {
				continue;
			}
			band.addElement(staticText(column.DISPLAY_NAME, 0, y, 180, 16, true));
			band.addElement(valueField(column, 190, y, WIDTH - 190, 16));
			y += 16;
		}
		if (subReportIds != null) {
			for (int i = 0; i < subReportIds.length; i++) {
				String query = (String) subReportQueries.get(subReportIds[i]);
				if (query == null) {
					continue;
				}
				band.addElement(subReport(subReportIds[i], query, i, y + 4));
				y += 28;
			}
		}
		band.setHeight(y + 10);
		((JRDesignSection) jd.getDetailSection()).addBand(band);
	}

	/** The columns a sub-report shows: its columns in the report's settings. */
	protected List getSubReportColumnIds(Object subReportId) throws Exception {
		return ReportUtil.getInstance().getSubReportColumnIds((Long) subReportId);
	}

	/** The text over a sub-report's rows; none by default. */
	protected String getSubReportTitle(Object subReportId) {
		return " ";
	}

	/** A column's details by its id, whether the details are keyed by number or by text. */
	protected ColumnData getColumn(Object id) {
		if (id == null || col_details == null) {
			return null;
		}
		Object column = col_details.get(id);
		if (column == null) {
			column = col_details.get(String.valueOf(id));
		}
		if (column == null && String.valueOf(id).matches("-?\\d+")) {
			column = col_details.get(Long.valueOf(String.valueOf(id)));
		}
		return (ColumnData) column;
	}

	private JRDesignSubreport subReport(Object subReportId, String query, int index, int y) throws Exception {
		ColumnData param = getColumn(paramColumn);
		String paramName = param == null ? "PARAM" : param.DISPLAY_NAME;
		SummarySubReport sub = new SummarySubReport(locale.getLanguage(), col_details);
		sub.setDateFormat(dformat);
		sub.replaceNullValueAs(default_null_value);
		if (summaryHeaderIcon != null) {
			sub.setSummaryHeaderIcon(summaryHeaderIcon);
		}
		sub.setHeaderText(getSubReportTitle(subReportId));
		sub.addParameter(paramName, "java.lang.Object");
		sub.addQuery(query);
		sub.addDetails(new ArrayList(getSubReportColumnIds(subReportId)), WIDTH);
		JasperReport compiled = JasperCompileManager.compileReport(sub.getDesign());
		File file = File.createTempFile("summary_" + userId + "_" + index + "_", ".jasper", new File(System.getProperty("java.io.tmpdir")));
		file.deleteOnExit();
		JRSaver.saveObject(compiled, file);
		logger.log(Level.FINE, "Sub-report {0} compiled into {1}", new Object[] {subReportId, file});

		JRDesignSubreport subreport = new JRDesignSubreport(jd);
		subreport.setX(0);
		subreport.setY(y);
		subreport.setWidth(WIDTH);
		subreport.setHeight(20);
		subreport.setExpression(new JRDesignExpression("\"" + file.getAbsolutePath().replace("\\", "\\\\") + "\""));
		subreport.setConnectionExpression(new JRDesignExpression("$P{REPORT_CONNECTION}"));
		subreport.addParameter(subReportParameter("fromdate", "$P{fromdate}"));
		subreport.addParameter(subReportParameter("todate", "$P{todate}"));
		subreport.addParameter(subReportParameter("title", "$P{title}"));
		if (param != null && jd.getFieldsMap().containsKey(paramName)) {
			subreport.addParameter(subReportParameter(paramName, "$F{" + paramName + "}"));
		}
		return subreport;
	}

	private JRDesignSubreportParameter subReportParameter(String name, String expression) {
		JRDesignSubreportParameter parameter = new JRDesignSubreportParameter();
		parameter.setName(name);
		parameter.setExpression(new JRDesignExpression(expression));
		return parameter;
	}

	private JRDesignTextField valueField(ColumnData column, int x, int y, int width, int height) {
		String field = "$F{" + column.DISPLAY_NAME + "}";
		String nullText = "\"" + default_null_value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		JRDesignTextField text = new JRDesignTextField();
		text.setX(x);
		text.setY(y);
		text.setWidth(width);
		text.setHeight(height);
		text.setStretchWithOverflow(true);
		text.setBlankWhenNull(true);
		text.setExpression(new JRDesignExpression(field + " == null ? " + nullText + " : String.valueOf(" + field + ")"));
		return text;
	}

	private JRDesignStaticText staticText(String value, int x, int y, int width, int height, boolean bold) {
		JRDesignStaticText text = new JRDesignStaticText();
		text.setX(x);
		text.setY(y);
		text.setWidth(width);
		text.setHeight(height);
		text.setText(value == null ? "" : value);
		text.setBold(bold);
		return text;
	}

	private JRDesignImage image(String path, int x, int y, int width, int height) {
		JRDesignImage image = new JRDesignImage(jd);
		image.setX(x);
		image.setY(y);
		image.setWidth(width);
		image.setHeight(height);
		image.setExpression(new JRDesignExpression("\"" + path.replace("\\", "\\\\") + "\""));
		return image;
	}

	private void addParameter(String name, Class valueClass) throws Exception {
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName(name);
		parameter.setValueClass(valueClass);
		jd.addParameter(parameter);
	}
}
