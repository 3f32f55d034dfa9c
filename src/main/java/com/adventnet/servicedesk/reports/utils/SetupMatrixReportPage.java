/*
 * Builds a JasperReports design for a matrix (crosstab) report: one column's values become the
 * rows, another column's values become the columns, and a third column is summarised in each cell.
 * Setters store labels, formats, sizes, the logo and the organisation text in fields first, then
 * getJasperDesign fills the single JasperDesign held in jd. It sets up the page, styles,
 * parameters, a subdataset carrying the real query, the title band, the detail band holding the
 * crosstab and the no-data band, in that order. Later steps rely on the styles and the title band
 * made by earlier ones. Each call adds its named styles, parameters and dataset again to the same
 * jd.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.crosstabs.design.JRDesignCellContents;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstab;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabBucket;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabCell;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabColumnGroup;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabDataset;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabMeasure;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabParameter;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabRowGroup;
import net.sf.jasperreports.crosstabs.type.CrosstabTotalPositionEnum;
import net.sf.jasperreports.engine.base.JRBaseReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignDatasetRun;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.util.JRStringUtil;

public class SetupMatrixReportPage {
	/**
	 * The four styles stay null until addStyle runs; the title band, the no-data band and every
	 * crosstab cell take their fonts from these fields.
	 */
	private JRDesignStyle normalStyle = null;
	private JRDesignStyle boldStyle = null;
	private JRDesignStyle italicStyle = null;
	private JRDesignStyle titleBoldStyle = null;
	/**
	 * The one design that every builder method adds to; the constructor creates it and
	 * getJasperDesign returns it.
	 */
	private JasperDesign jd = null;
	/**
	 * Path of the logo image; addTitle draws it only when this names an existing file.
	 */
	private String logo = "report.gif";
	/**
	 * Sets the row-header width, the detail-cell width, the width of every header and cell text
	 * field (one less, for the border) and the step used to size the logo.
	 */
	private int matrix_cell_width = 90;
	private int matrix_cell_height = 30;
	/**
	 * Shown for null String bucket values and for blank text-area headers; it is pasted inside
	 * quoted expression literals, which is why replaceNullValueAs escapes it.
	 */
	private String default_null_value = "NA";
	/**
	 * Pasted into the title expression as it stands, so it must not contain characters that would
	 * break a Java string literal.
	 */
	private String created_oni18n = "Created on";// NO I18N
	/**
	 * Used as the total-header label only when the summary is Sum; any other summary shows its own
	 * name.
	 */
	private String totali18n = "Total"; // NO I18N
	/**
	 * Null until addNoDataMessage is called; addNoDataBand then stores a default English message
	 * here.
	 */
	private String noDataMessage = null;
	/**
	 * Printed right-aligned at the top of the title band; addOrganization turns null into an empty
	 * string.
	 */
	private String address = "";
	/**
	 * When set, the title band gets a from/to date row and its lower line moves down from y 98 to
	 * y 120.
	 */
	private ColumnData date_column = null;
	private String creator_info = "";
	/**
	 * groupDateFormat becomes the pattern of date header fields; dformat is pasted into the date
	 * expressions of the title and the headers.
	 */
	private String groupDateFormat = "MM-dd-yyyy"; // NO I18N
	private String dformat = "MM-dd-yyyy HH:mm"; // NO I18N
	/**
	 * Each instance owns a single design, so a new instance is needed for each report built.
	 */
	public SetupMatrixReportPage() {
		jd = new JasperDesign();
	}
	
	/**
	 * A null message is ignored and the previous label is kept.
	 */
	public void setCreatedOni18nMessage(String msg) {
		if (msg != null) {
			created_oni18n = msg;
		}
	}
	
	/**
	 * Null or blank formats are ignored and the default pattern is kept.
	 */
	public void setGroupDateFormat(String groupDateFormat) {
		if (groupDateFormat != null && !groupDateFormat.trim().equals("")) {
			this.groupDateFormat = groupDateFormat;
		}
	}
	
	/**
	 * A null message is ignored and the previous label is kept.
	 */
	public void setTotali18nMessage(String msg) {
		if (msg != null) {
			totali18n = msg;
		}
	}
	
	/**
	 * The value is escaped once here because every use pastes it into a generated string literal.
	 */
	public void replaceNullValueAs(String default_null_value) {
		this.default_null_value = ReportUtil.getInstance().escapeSpecialCharacters(default_null_value);
	}
	
	/**
	 * Must be positive when a logo file exists, since addTitle grows the logo width in steps of
	 * this value until it reaches 160.
	 */
	public void setCellWidth(int matrix_cell_width) {
		this.matrix_cell_width = matrix_cell_width;
	}
	
	public void setCellHeight(int matrix_cell_height) {
		this.matrix_cell_height = matrix_cell_height;
	}
	
	/**
	 * Sets a fixed name, no column spacing, 10-unit margins on all four sides and landscape
	 * orientation; the page size is left unchanged.
	 */
	private void pageSetup() throws Exception {
		
		jd.setName("CalvoDex Report Framework");
		
		jd.setColumnSpacing(0);	
		jd.setLeftMargin(10);
		jd.setRightMargin(10);
		jd.setTopMargin(10);
		jd.setBottomMargin(10);
		jd.setOrientation(OrientationEnum.LANDSCAPE);
	}
	
	public void setLogo(String logo) {
		this.logo = logo;
	}
	
	/**
	 * top and left must be non-null, because addDetails dereferences both even though
	 * addDatasetFields skips them when null. The styles must exist before the title and crosstab
	 * use them, and the title band must exist before addNoDataBand clones it, so widgets skip both
	 * the title and the no-data band. The call escapes the DISPLAY_NAME of the ColumnData objects
	 * passed in, changing them in place, and may change measure_col.DATA_TYPE to Double.
	 */
	public JasperDesign getJasperDesign(ColumnData top, ColumnData left, ColumnData measure_col, String summary_type,String report_query,Locale locale,boolean isWidget) throws Exception{
		
		pageSetup();
		addStyle(locale.getLanguage());
		addParameter();
        addDatasetFields(top,left,measure_col,report_query);
        addDatasetQuery();
        if(!isWidget) {
        	addTitle(locale);
		}
		addDetails(top,left,measure_col,summary_type,isWidget);
		if(!isWidget) {
			addNoDataBand();
		}
		// With this mode an empty main dataset prints the noData band; widgets set no such band,
		// so nothing is printed for them in that case.
		jd.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);
		
		return jd;
	}
	
	/**
	 * Clones the title band so the no-data page keeps the same header, then adds the message at y
	 * 121, just under the title content, in a band raised to 145. It calls jd.getTitle(), so it
	 * has to run after addTitle.
	 */
	private void addNoDataBand() {
		JRDesignBand band = (JRDesignBand) jd.getTitle().clone();
		band.setHeight(145);
		JRDesignTextField textField = new JRDesignTextField();

		textField.setX(1);
		textField.setY(121);
		textField.setWidth(100001);
		textField.setHeight(20);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setStyle(boldStyle);
		textField.setForecolor(new Color(0, 0, 0));
		JRDesignExpression expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// The default is written back into the field, so it stays in place for later builds on
		// this instance.
		if (noDataMessage == null) {
			noDataMessage = "No data available to generate the report..."; // NO I18N
		}
		// The message is escaped as a Java string literal before it goes into the quoted expression literal.
		expression.setText("\"" + JRStringUtil.escapeJavaStringLiteral(noDataMessage) + "\"");
		textField.setExpression(expression);
		band.addElement(textField);
		
		// The band prints only when the main dataset produced zero records.
		JRDesignExpression exp = new JRDesignExpression();
		exp.setValueClass(Boolean.class);
		exp.setText("$V{REPORT_COUNT}.intValue() == 0 ? Boolean.TRUE : Boolean.FALSE");// NO I18N
		band.setPrintWhenExpression(exp);
		
		jd.setNoData(band);
	}
	
	public void addNoDataMessage(String noDataMessage){
		this.noDataMessage = noDataMessage;
	}

	/**
	 * Declares the subdataset "subDatasetName" that the crosstab reads. It gets the ParamName,
	 * fromdate and todate parameters, the caller's query, and one field for each of left, top and
	 * measure_col, each named after its DISPLAY_NAME. Date and Memory axis columns are declared as
	 * Long, which the bucket expressions in addDetails compare with 0 and -1. When top or left is
	 * null no field is declared and the dataset is never added to jd.
	 */
	private void addDatasetFields(ColumnData top, ColumnData left, ColumnData measure_col, String report_query) throws Exception{
		JRDesignDataset dsr = new JRDesignDataset(false);
		dsr.setName("subDatasetName");// NO I18N
		
		JRDesignCrosstabParameter jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("ParamName");// NO I18N
		jdctp.setValueClassName("java.lang.String");// NO I18N
		dsr.addParameter(jdctp);
		
		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("fromdate");// NO I18N
		jdctp.setValueClassName("java.lang.Long");// NO I18N
		dsr.addParameter(jdctp);
		
		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("todate");// NO I18N
		jdctp.setValueClassName("java.lang.Long");// NO I18N
		dsr.addParameter(jdctp);
		
		JRDesignQuery jrdq = new JRDesignQuery();
		jrdq.setText(report_query);
		dsr.setQuery(jrdq);
		
		JRDesignField field = null;
		if(top !=null && left !=null){

			field = new JRDesignField();
			if("java.util.Date".equals(left.DATA_TYPE) || "javax.lang.Memory".equals(left.DATA_TYPE)) {// NO I18N
				field.setValueClassName("java.lang.Long");// NO I18N
			}
			else {
				field.setValueClassName(left.DATA_TYPE);
			}
			field.setName(left.DISPLAY_NAME);
			dsr.addField(field);
			field = new JRDesignField();
			if("java.util.Date".equals(top.DATA_TYPE) || "javax.lang.Memory".equals(top.DATA_TYPE)) {// NO I18N
				field.setValueClassName("java.lang.Long");// NO I18N
			}
			else {
				field.setValueClassName(top.DATA_TYPE);
			}
			field.setName(top.DISPLAY_NAME);
			dsr.addField(field);

			// When the measure column has the same display name as an axis column it is not
			// declared twice; the measure expression then reads the axis field. For example,
			// counting tickets per status against status uses the single status field.
			if(!(top.DISPLAY_NAME.equals(measure_col.DISPLAY_NAME)) && !(left.DISPLAY_NAME.equals(measure_col.DISPLAY_NAME))){
				field = new JRDesignField();
				// Time values are also read as Long here, unlike the axis fields, and addDetails
				// then rounds them to whole seconds.
				if("java.util.Date".equals(measure_col.DATA_TYPE) || "java.sql.Time".equals(measure_col.DATA_TYPE) || "javax.lang.Memory".equals(measure_col.DATA_TYPE)) {// NO I18N
					field.setValueClassName("java.lang.Long");// NO I18N
				}
				else {
					field.setValueClassName(measure_col.DATA_TYPE);
				}
				field.setName(measure_col.DISPLAY_NAME);
				dsr.addField(field);
			}
			jd.addDataset(dsr);
		}
	}
	
	/**
	 * Gives the four styles a PDF font and encoding chosen by the language code. Japanese,
	 * Chinese, Polish, Turkish and Korean use fixed fonts. Every other language takes name,
	 * encoding and embedding from the map returned by ReportUtil. All four then get the same font
	 * family, with sizes 10 normal, 11 bold, 10 italic and 14 bold for titles.
	 */
	private void addStyle(String locale) throws Exception{
		
		normalStyle = new JRDesignStyle();
		boldStyle = new JRDesignStyle();
		italicStyle = new JRDesignStyle();
		titleBoldStyle = new JRDesignStyle();
		
		// The locale argument is a language code such as "ja", not a full locale tag, so regional
		// variants fall into the same branch.
		if(locale.equals("ja")){// NO I18N
			normalStyle.setPdfFontName("HeiseiKakuGo-W5");// NO I18N
			normalStyle.setPdfEncoding("UniJIS-UCS2-H");// NO I18N
			normalStyle.setPdfEmbedded(true);
			
			boldStyle.setPdfFontName("HeiseiKakuGo-W5");// NO I18N
			boldStyle.setPdfEncoding("UniJIS-UCS2-H");// NO I18N
			boldStyle.setPdfEmbedded(true);
			
			italicStyle.setPdfFontName("HeiseiKakuGo-W5");// NO I18N
			italicStyle.setPdfEncoding("UniJIS-UCS2-H");// NO I18N
			italicStyle.setPdfEmbedded(true);
			
			titleBoldStyle.setPdfFontName("HeiseiKakuGo-W5");// NO I18N
			titleBoldStyle.setPdfEncoding("UniJIS-UCS2-H");// NO I18N
			titleBoldStyle.setPdfEmbedded(true);
		}else if(locale.equals("zh")){// NO I18N
			normalStyle.setPdfFontName("STSong-Light");// NO I18N
			normalStyle.setPdfEncoding("UniGB-UCS2-H");// NO I18N
			normalStyle.setPdfEmbedded(true);			
			
			boldStyle.setPdfFontName("STSong-Light");// NO I18N
			boldStyle.setPdfEncoding("UniGB-UCS2-H");// NO I18N
			boldStyle.setPdfEmbedded(true);
			
			italicStyle.setPdfFontName("STSong-Light");// NO I18N
			italicStyle.setPdfEncoding("UniGB-UCS2-H");// NO I18N
			italicStyle.setPdfEmbedded(true);
			
			titleBoldStyle.setPdfFontName("STSong-Light");// NO I18N
			titleBoldStyle.setPdfEncoding("UniGB-UCS2-H");// NO I18N
			titleBoldStyle.setPdfEmbedded(true);
		}else if(locale.equals("pl")){// NO I18N
			
			normalStyle.setPdfFontName("Helvetica-Oblique");// NO I18N
			normalStyle.setPdfEncoding("Cp1250");// NO I18N
			normalStyle.setPdfEmbedded(false);			
			
			boldStyle.setPdfFontName("Helvetica-Oblique");// NO I18N
			boldStyle.setPdfEncoding("Cp1250");// NO I18N
			boldStyle.setPdfEmbedded(false);
			
			italicStyle.setPdfFontName("Helvetica-Oblique");// NO I18N
			italicStyle.setPdfEncoding("Cp1250");// NO I18N
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("Helvetica-Oblique");// NO I18N
			titleBoldStyle.setPdfEncoding("Cp1250");// NO I18N
			titleBoldStyle.setPdfEmbedded(false);
			
		}else if(locale.equals("tr")){// NO I18N
			
			normalStyle.setPdfFontName("Helvetica-Oblique");// NO I18N
			normalStyle.setPdfEncoding("Cp1254");// NO I18N
			normalStyle.setPdfEmbedded(false);			
			
			boldStyle.setPdfFontName("Helvetica-Oblique");// NO I18N
			boldStyle.setPdfEncoding("Cp1254");// NO I18N
			boldStyle.setPdfEmbedded(false);
			
			italicStyle.setPdfFontName("Helvetica-Oblique");// NO I18N
			italicStyle.setPdfEncoding("Cp1254");// NO I18N
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("Helvetica-Oblique");// NO I18N
			titleBoldStyle.setPdfEncoding("Cp1254");// NO I18N
			titleBoldStyle.setPdfEmbedded(false);
			
		}else if(locale.equals("ko")){// NO I18N
			normalStyle.setPdfFontName("HYGoThic-Medium");// NO I18N
			normalStyle.setPdfEncoding("UniKS-UCS2-H");// NO I18N
			normalStyle.setPdfEmbedded(false);			
			
			boldStyle.setPdfFontName("HYGoThic-Medium");// NO I18N
			boldStyle.setPdfEncoding("UniKS-UCS2-H");// NO I18N
			boldStyle.setPdfEmbedded(false);
			
			italicStyle.setPdfFontName("HYGoThic-Medium");// NO I18N
			italicStyle.setPdfEncoding("UniKS-UCS2-H");// NO I18N
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("HYGoThic-Medium");// NO I18N
			titleBoldStyle.setPdfEncoding("UniKS-UCS2-H");// NO I18N
			titleBoldStyle.setPdfEmbedded(false);
		}else{
			
			HashMap fontStyle = ReportUtil.getInstance().applyOtherLanguageStyle(locale);
			normalStyle.setPdfFontName((String)fontStyle.get(ReportUtil.pdf_FontName));
			normalStyle.setPdfEncoding((String)fontStyle.get(ReportUtil.pdf_FontEncoding));
			normalStyle.setPdfEmbedded((Boolean)fontStyle.get(ReportUtil.pdf_FontEmbedded));
			
			boldStyle.setPdfFontName((String)fontStyle.get(ReportUtil.pdf_FontName));
			boldStyle.setPdfEncoding((String)fontStyle.get(ReportUtil.pdf_FontEncoding));
			boldStyle.setPdfEmbedded((Boolean)fontStyle.get(ReportUtil.pdf_FontEmbedded));
			
			italicStyle.setPdfFontName((String)fontStyle.get(ReportUtil.pdf_FontName));
			italicStyle.setPdfEncoding((String)fontStyle.get(ReportUtil.pdf_FontEncoding));
			italicStyle.setPdfEmbedded((Boolean)fontStyle.get(ReportUtil.pdf_FontEmbedded));
			
			titleBoldStyle.setPdfFontName((String)fontStyle.get(ReportUtil.pdf_FontName));
			titleBoldStyle.setPdfEncoding((String)fontStyle.get(ReportUtil.pdf_FontEncoding));
			titleBoldStyle.setPdfEmbedded((Boolean)fontStyle.get(ReportUtil.pdf_FontEmbedded));
		}
		
		// One font family is shared by all four styles; only size, bold and italic tell them
		// apart.
		String fontFamily = CSSUtil.getInstance().getFontFamily();
		normalStyle.setName("Arial_Normal");// NO I18N
		// Marked as the default, so elements with no style of their own render in this one.
		normalStyle.setDefault(true);
		normalStyle.setFontName(fontFamily);
		normalStyle.setFontSize(10f);
		jd.addStyle(normalStyle);
		boldStyle.setName("Arial_Bold");// NO I18N
		boldStyle.setFontName(fontFamily);
		boldStyle.setFontSize(11f);
		boldStyle.setBold(true);
		jd.addStyle(boldStyle);
		italicStyle.setName("Arial_Italic");// NO I18N
		italicStyle.setFontName(fontFamily);
		italicStyle.setFontSize(10f);
		italicStyle.setItalic(true);
		jd.addStyle(italicStyle);
		
		titleBoldStyle.setName("Arial_Bold_title");// NO I18N
		titleBoldStyle.setFontName(fontFamily);
		titleBoldStyle.setFontSize(14f);
		titleBoldStyle.setBold(true);
		jd.addStyle(titleBoldStyle);
	}
	
	/**
	 * Declares the main report's parameters. Details is passed as the parameter map of the
	 * crosstab's dataset run. fromdate1 and todate1 feed the subdataset's fromdate and todate and
	 * the title's date range. title is printed in the title band.
	 */
	private void addParameter() throws Exception{
		
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName("Details");// NO I18N
		parameter.setValueClass(Map.class);
		jd.addParameter(parameter);
		parameter = new JRDesignParameter();
		parameter.setName("query");// NO I18N
		parameter.setValueClass(String.class);
		jd.addParameter(parameter);
		parameter = new JRDesignParameter();
		parameter.setName("fromdate1");// NO I18N
		parameter.setValueClass(Long.class);
		jd.addParameter(parameter);
		parameter = new JRDesignParameter();
		parameter.setName("todate1");// NO I18N
		parameter.setValueClass(Long.class);
		jd.addParameter(parameter);
		parameter = new JRDesignParameter();
		parameter.setName("title");// NO I18N
		parameter.setValueClass(String.class);
		jd.addParameter(parameter);
	}

	/**
	 * The main query only yields a placeholder row so that the detail band holding the crosstab is
	 * printed; the real data comes from the subdataset's query.
	 */
	private void addDatasetQuery() throws Exception{
		JRDesignQuery query = new JRDesignQuery();
		query.setText("select 'temp' as time");// NO I18N
		jd.setQuery(query);
	}
	
	/**
	 * Null or blank formats are ignored and the default pattern is kept.
	 */
	public void setDateFormat(String dformat) {
		if (dformat != null && !dformat.trim().equals("")) {
			this.dformat = dformat;
		}
	}
	
	/**
	 * The DISPLAY_NAME of this object is escaped in place by addTitle.
	 */
	public void setDateFilterColumn(ColumnData date_column) {
		this.date_column = date_column;
	}

	/**
	 * Only the address gets a null check; creator_info is stored as given and escaped later in
	 * addTitle.
	 */
	public void addOrganization(String address, String creator_info) throws Exception {
		if (address == null) {
			address = "";
		}
		this.address = address;
		this.creator_info = creator_info; 
	}

	/**
	 * Lays out a band 122 high: a blue line at y 52, the address right-aligned from x 645 above
	 * it, then the title at y 54, the creator and creation time at y 76, an optional date range at
	 * y 98 and a second line under the last row. The logo sits at the top left. Each text is
	 * pasted into a Java expression, so free text is escaped first to keep the quoted literals
	 * valid.
	 */
	private void addTitle(Locale locale) throws Exception{
		JRDesignBand band = new JRDesignBand();
		band.setHeight(122);
		JRDesignLine line = new JRDesignLine();
		line.setX(0);
		line.setY(52);
		line.setWidth(100001);
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);
		line.setForecolor(new Color(115, 157, 213));
		band.addElement(line);

		JRDesignExpression expression = new JRDesignExpression();
		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setX(645);
		textField.setY(0);
		textField.setWidth(100002);
		textField.setHeight(50);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		textField.setStyle(titleBoldStyle);

		expression.setValueClass(String.class);
		expression.setText("\"" + ReportUtil.getInstance().escapeSpecialCharacters(address) + "\"");
		textField.setExpression(expression);
		band.addElement(textField);

		JRDesignTextField textField1 = new JRDesignTextField();
		textField1.setBlankWhenNull(true);
		textField1.setX(0);
		textField1.setY(54);
		textField1.setWidth(600);
		textField1.setHeight(20);
		textField1.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField1.setStyle(titleBoldStyle);
		textField1.setMode(ModeEnum.OPAQUE);
		textField1.setForecolor(new Color(41, 89, 148));

		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// The title text comes from the title parameter at fill time, not from a field of this
		// class.
		expression.setText("$P{title}"); // NO I18N
		textField1.setExpression(expression);
		band.addElement(textField1);

		textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(76);
		textField.setWidth(600);
		textField.setHeight(20);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(normalStyle);
		textField.setForecolor(new Color(41, 89, 148));

		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
        // The user id is written into the expression as a literal, so dates in this title are
        // formatted for the user who built the design.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
		// Produces "<creator> <Created on> : <now>", where now is taken when the report is filled
		// and formatted with dformat by the time-zone helper.
		expression.setText("\"" + ReportUtil.getInstance().escapeSpecialCharacters(creator_info) + " \" + \"" + created_oni18n + " : \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new java.util.Date().getTime(),\"" + dformat + "\",Long.valueOf(" + userID + ") )");
		textField.setExpression(expression);
		band.addElement(textField);


		if (date_column != null) {
			SDResourceBundle bnd=new SDResourceBundle(locale);
			textField = new JRDesignTextField();
			textField.setBlankWhenNull(true);
			textField.setX(0);
			textField.setY(98);
			textField.setWidth(600);
			textField.setHeight(20);
			textField.setMode(ModeEnum.OPAQUE);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			textField.setStyle(normalStyle);
			textField.setForecolor(new Color(41, 89, 148));
			expression = new JRDesignExpression();
			expression.setValueClass(String.class);
			// Escapes the caller's DISPLAY_NAME in place; a later build on the same object runs
			// the escape again on the already escaped value.
			date_column.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(date_column.DISPLAY_NAME);
			// Produces "<name> : <from> <date> <to> <date>" with labels from the resource bundle;
			// fromdate1 and todate1 must be non-null at fill time because longValue() is called on
			// them.
			expression.setText("\"" + date_column.DISPLAY_NAME + " : "+bnd.getString("sdp.common.date.from")+" \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( $P{fromdate1}.longValue() ,\"" + dformat + "\",Long.valueOf(" + userID + ")) + \" "+bnd.getString("sdp.common.date.to")+ " \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( $P{todate1}.longValue() ,\"" + dformat + "\",Long.valueOf(" + userID + "))");
			textField.setExpression(expression);
			band.addElement(textField);
		}		

		line = new JRDesignLine();
		line.setX(0);
		// Without a date filter column there is no date range row, so the line moves up
		if (date_column == null) {
			line.setY(98);
		} else {
			line.setY(120);
		}

		line.setWidth(100001);
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);
		line.setForecolor(new Color(115, 157, 213));
		band.addElement(line);

		// A missing or unreadable logo path draws no image, and any exception while building the
		// image is printed so the rest of the title is still produced.
		if (logo != null && (new File(logo)).isFile()) {
			try {
				JRDesignImage jimage = new JRDesignImage(new JRBaseReport());
				jimage.setX(1);
				jimage.setY(1);
				// The logo width is the smallest multiple of the cell width that is at least 160:
				// with the default 90 it goes 90, then 180; with 40 it goes 40, 80, 120, 160.
				int image_width = matrix_cell_width;
				while (image_width < 160) {
					image_width += matrix_cell_width;
				}				
				jimage.setWidth(image_width);
				jimage.setHeight(50);
				expression = new JRDesignExpression();
				expression.setValueClass(String.class);
				// Backslashes are escaped because the path is pasted inside a Java string literal,
				// as Windows paths would otherwise break it.
				expression.setText("\"" + ReportUtil.escapeBackslash(logo) + "\"");
				jimage.setExpression(expression);
				band.addElement(jimage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		jd.setTitle(band);
	}	

	/**
	 * Builds a 710 by 180 crosstab in a 200-high detail band. Its dataset run reads
	 * "subDatasetName", with the left column as the row group, the top column as the column group
	 * and measure_col summarised into summary_column. One detail cell is added, plus a cell shown
	 * when the crosstab has no rows. summary_type is forced to Count for String and Date measures,
	 * and that value carries through the headers and the measure.
	 */
	private void addDetails(ColumnData top, ColumnData left, ColumnData measure_col, String summary_type, boolean isWidget) throws Exception{

		JRDesignBand band = new JRDesignBand();
		band.setHeight(200);

		JRDesignCrosstab jdct = new JRDesignCrosstab();
		jdct.setX(0);
		jdct.setY(1);
		jdct.setWidth(710);
		jdct.setHeight(180);
		jdct.setMode(ModeEnum.OPAQUE);
		
		JRDesignCrosstabDataset dst = new JRDesignCrosstabDataset();
		JRDesignDatasetRun jrun = new JRDesignDatasetRun();
		jrun.setDatasetName("subDatasetName");// NO I18N
		
		// ParamName is passed without an expression, so its value has to come from the Details map
		// set below.
		JRDesignCrosstabParameter jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("ParamName");// NO I18N
		jdctp.setValueClassName("java.lang.String");// NO I18N
		jrun.addParameter(jdctp);
		
		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("fromdate");// NO I18N
		jdctp.setValueClassName("java.lang.Long");// NO I18N
		// The subdataset's fromdate and todate take the main report's fromdate1 and todate1
		// values.
		JRDesignExpression ex = new JRDesignExpression();
		ex.setValueClass(Long.class);
		ex.setText("$P{fromdate1}");// NO I18N
		jdctp.setExpression(ex);
		jrun.addParameter(jdctp);
	
		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("todate");// NO I18N
		jdctp.setValueClassName("java.lang.Long");// NO I18N
		ex = new JRDesignExpression();
		ex.setValueClass(Long.class);
		ex.setText("$P{todate1}");// NO I18N
		jdctp.setExpression(ex);
		jrun.addParameter(jdctp);
		
		JRDesignExpression expression = new JRDesignExpression();
		expression.setValueClass(Map.class);
		// The Details map supplies the remaining subdataset parameter values at fill time.
		expression.setText("$P{Details}");
		jrun.setParametersMapExpression(expression);
		dst.setDatasetRun(jrun);
		jdct.setDataset(dst);

		// row group
		JRDesignCrosstabRowGroup group = new JRDesignCrosstabRowGroup();
		// Totals placed at the end give a total row at the bottom of the matrix.
		group.setTotalPosition(CrosstabTotalPositionEnum.END);
		group.setName("leftColumnGroup");
		group.setWidth(matrix_cell_width);

		JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
		// Escapes the caller's DISPLAY_NAME in place; every $F{} reference built below uses this
		// escaped name.
		left.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(left.DISPLAY_NAME);
		bucket.setValueClassName(left.DATA_TYPE);
		expression = new JRDesignExpression();
		// Date fields hold Long values; 0 and -1 put the row in a null bucket, and any other value
		// is passed to TimeFormat.getYearMonthDay to get the bucket date.
		if ("java.util.Date".equals(left.DATA_TYPE)) {
			expression.setValueClassName("java.util.Date");// NO I18N
			bucket.setValueClassName("java.util.Date");// NO I18N
			expression.setText("$F{" +left.DISPLAY_NAME+ "} == 0 || $F{" +left.DISPLAY_NAME+ "} == -1 ? null: com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{" +left.DISPLAY_NAME+ "})");// NO I18N
		} else {
			expression.setValueClassName(left.DATA_TYPE);
			if ("java.lang.String".equals(left.DATA_TYPE)) {// NO I18N
				// Null strings are replaced by default_null_value, so they gather into one named
				// bucket such as "NA".
				expression.setText("$F{" +left.DISPLAY_NAME+ "} == null ? \"" +default_null_value+ "\" : $F{" +left.DISPLAY_NAME+ "}");// NO I18N
			} else {
				expression.setText("$F{" +left.DISPLAY_NAME+ "}");// NO I18N
			}
		}
		bucket.setExpression(expression);
		group.setBucket(bucket);
		
		// generate row header
		JRDesignCellContents cellhd = new JRDesignCellContents();
		cellhd.setMode(ModeEnum.OPAQUE);
		cellhd.setBackcolor(new Color(180, 202, 230));
		byte b = 1;
		cellhd.getLineBox().getLeftPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getTopPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getRightPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getBottomPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getLeftPen().setLineColor(new Color(230, 230, 230));
		cellhd.getLineBox().getTopPen().setLineColor(new Color(230, 230, 230));
		cellhd.getLineBox().getRightPen().setLineColor(new Color(84, 101, 100));
		cellhd.getLineBox().getBottomPen().setLineColor(new Color(84, 101, 100));

		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);

		textField.setStretchWithOverflow(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setTopPadding(2);
		textField.getLineBox().setBottomPadding(2);

		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width - 1);// one space adjusted from border
		// A height of 0 with stretch-with-overflow makes the field grow to fit its text, with 2
		// units of padding above and below.
		textField.setHeight(0);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setStyle(normalStyle);

		expression = new JRDesignExpression();
		if ("java.util.Date".equals(left.DATA_TYPE)) {// NO I18N
			expression.setValueClassName("java.util.Date");// NO I18N
			textField.setPattern(groupDateFormat);
			// The Date group value is turned into epoch milliseconds, and ReportUtil builds the
			// time-zone-based display text with the null fallback and dformat.
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased("new Long($V{leftColumnGroup}.getTime())",default_null_value,dformat));// NO I18N
		} else {
			expression.setValueClassName(left.DATA_TYPE);
			/*
			 * Rich text editor data is stored in text format, so for a text area column
			 * the value is shown in un-HTML format.
			 */
			String columnName = left.COLUMN_NAME;
			String submoduleID= left.SMID;
			String type = left.DATA_TYPE;
		    Boolean isTextAreaColumn=false;
		    // Only text-like types are checked against ReportUtil; if that lookup throws, the
		    // error is printed and the column is handled as plain text.
		    if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type) || "java.lang.String".equals(type)) {// NO I18N
		    	try
			    {
		    		isTextAreaColumn = ReportUtil.getInstance().isTextAreaColumn(columnName, submoduleID);// NO I18N
			    }
			    catch (Exception e) {
					e.printStackTrace();
				}
		    }
			if(isTextAreaColumn) {// NO I18N
				// For text-area columns a null or blank value shows default_null_value; otherwise
				// the HTML is stripped, special characters are reverted, and replaceVulnarableChar
				// runs last.
				expression.setText(
						"$V{leftColumnGroup}==null || $V{leftColumnGroup}.trim().equals(\"\")"
		    			+ " ? \""+default_null_value+"\" : "
						+ " com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("
				    	+ "com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("
				    	+ "$V{leftColumnGroup}.toString(), -1)))");// NO I18N
			}else {
				// Other types show the group value's toString() after replaceVulnarableChar.
				expression.setText("com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar($V{leftColumnGroup}.toString())");// NO I18N
			}
		}
		textField.setForecolor(new Color(0, 0, 0));
		textField.setExpression(expression);
		cellhd.addElement(textField);		
		group.setHeader(cellhd);

		// generate row total header
		JRDesignCellContents cellhdt = new JRDesignCellContents();
		cellhdt.setMode(ModeEnum.OPAQUE);
		cellhdt.setBackcolor(new Color(180, 202, 230));
		b = 1;
		cellhdt.getLineBox().getLeftPen().setLineWidth(new Float(b));
		cellhdt.getLineBox().getTopPen().setLineWidth(new Float(b));
		cellhdt.getLineBox().getRightPen().setLineWidth(new Float(b));
		cellhdt.getLineBox().getBottomPen().setLineWidth(new Float(b));
		cellhdt.getLineBox().getLeftPen().setLineColor(new Color(230, 230, 230));
		cellhdt.getLineBox().getTopPen().setLineColor(new Color(230, 230, 230));
		cellhdt.getLineBox().getRightPen().setLineColor(new Color(84, 101, 100));
		cellhdt.getLineBox().getBottomPen().setLineColor(new Color(84, 101, 100));

		textField = new JRDesignTextField();

		textField.setStretchWithOverflow(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setTopPadding(2);
		textField.getLineBox().setBottomPadding(2);

		textField.setBlankWhenNull(true);
		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width - 1);// one space adjusted from border
		textField.setHeight(0);

		textField.setStyle(boldStyle);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setBackcolor(new Color(180, 202, 230));
		textField.setForecolor(new Color(0, 0, 0));

		expression = new JRDesignExpression();
		expression.setValueClassName("java.lang.String");// NO I18N
		// String and Date measures cannot be summed or averaged, so the summary becomes Count;
		// this assignment also drives the column total header and the measure below.
		if ("java.lang.String".equals(measure_col.DATA_TYPE) || "java.util.Date".equals(measure_col.DATA_TYPE)) {// NO I18N
			summary_type = "Count";// NO I18N
		}
		// Sum shows the localised total label; any other summary shows its own name, such as "Avg
		// " or "Count ".
		if ("Sum".equals(summary_type)) {// NO I18N
			expression.setText("\"" + totali18n + " \"");// NO I18N
		} else {
			expression.setText("\"" +summary_type+ " \"");// NO I18N
		}
		textField.setExpression(expression);
		cellhdt.addElement(textField);		
		group.setTotalHeader(cellhdt);
		jdct.addRowGroup(group);

		// column group
		JRDesignCrosstabColumnGroup cgroup = new JRDesignCrosstabColumnGroup();
		// Totals placed at the end give a total column at the right of the matrix.
		cgroup.setTotalPosition(CrosstabTotalPositionEnum.END);
		cgroup.setName("topColumnGroup");
		// The small header height grows through the stretching text fields, just as the row
		// headers do.
		cgroup.setHeight(2);
		
		bucket = new JRDesignCrosstabBucket();
		bucket.setValueClassName(top.DATA_TYPE);
		expression = new JRDesignExpression();
		top.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(top.DISPLAY_NAME);
		if ("java.util.Date".equals(top.DATA_TYPE)) {// NO I18N
			expression.setValueClassName("java.util.Date");// NO I18N
			bucket.setValueClassName("java.util.Date");// NO I18N
			// Same bucket rule as the rows: 0 and -1 make a null bucket, and any other value goes
			// through TimeFormat.getYearMonthDay.
			expression.setText("$F{" +top.DISPLAY_NAME+ "} == 0 || $F{" +top.DISPLAY_NAME+ "} == -1 ? null: com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{" +top.DISPLAY_NAME+ "})");// NO I18N
		} else {
			expression.setValueClassName(top.DATA_TYPE);
			if ("java.lang.String".equals(top.DATA_TYPE)) {// NO I18N
				expression.setText("$F{" +top.DISPLAY_NAME+ "} == null ? \"" +default_null_value+ "\" : $F{" +top.DISPLAY_NAME+ "}");// NO I18N
			} else {
				expression.setText("$F{" +top.DISPLAY_NAME+ "}");// NO I18N
			}
		}
		bucket.setExpression(expression);
		cgroup.setBucket(bucket);

		// generate column total header
		cellhd = new JRDesignCellContents();
		cellhd.setMode(ModeEnum.OPAQUE);
		cellhd.setBackcolor(new Color(180, 202, 230));
		b = 1;
		cellhd.getLineBox().getLeftPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getTopPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getRightPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getBottomPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getLeftPen().setLineColor(new Color(230, 230, 230));
		cellhd.getLineBox().getTopPen().setLineColor(new Color(230, 230, 230));
		cellhd.getLineBox().getRightPen().setLineColor(new Color(84, 101, 100));
		cellhd.getLineBox().getBottomPen().setLineColor(new Color(84, 101, 100));

		textField = new JRDesignTextField();

		textField.setStretchWithOverflow(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setTopPadding(2);
		textField.getLineBox().setBottomPadding(2);

		textField.setBlankWhenNull(true);
		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width - 1);// one pixel adjusted from border
		textField.setHeight(0);

		textField.setStyle(boldStyle);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setBackcolor(new Color(180, 202, 230));
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setForecolor(new Color(0, 0, 0));

		expression = new JRDesignExpression();
		expression.setValueClassName("java.lang.String");// NO I18N
		// Reuses the summary_type already forced to Count above, so the row and column total
		// labels always match.
		if ("Sum".equals(summary_type)) {// NO I18N
			expression.setText("\"" + totali18n + " \"");// NO I18N
		} else {
			expression.setText("\"" +summary_type+ " \"");// NO I18N
		}
		textField.setExpression(expression);
		cellhd.addElement(textField);		
		cgroup.setTotalHeader(cellhd);

		// generate column header
		cellhd = new JRDesignCellContents();
		cellhd.setMode(ModeEnum.OPAQUE);
		cellhd.setBackcolor(new Color(180, 202, 230));
		b = 1;
		cellhd.getLineBox().getLeftPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getTopPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getRightPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getBottomPen().setLineWidth(new Float(b));
		cellhd.getLineBox().getLeftPen().setLineColor(new Color(230, 230, 230));
		cellhd.getLineBox().getTopPen().setLineColor(new Color(230, 230, 230));
		cellhd.getLineBox().getRightPen().setLineColor(new Color(84, 101, 100));
		cellhd.getLineBox().getBottomPen().setLineColor(new Color(84, 101, 100));

		textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);

		textField.setStretchWithOverflow(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setTopPadding(2);
		textField.getLineBox().setBottomPadding(2);

		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width - 1);// one pixel adjusted from border
		textField.setHeight(0);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setStyle(normalStyle);

		expression = new JRDesignExpression();
		if ("java.util.Date".equals(top.DATA_TYPE)) {// NO I18N
			expression.setValueClassName("java.util.Date");// NO I18N
			textField.setPattern(groupDateFormat);
			// Unlike the row header, the Date group value is passed as it is, with an extra true
			// flag to the expression builder.
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased("$V{topColumnGroup}",default_null_value,dformat,true));// NO I18N
		} else {
			expression.setValueClassName(top.DATA_TYPE);
			Boolean isTextAreaColumn=false;
			String columnName = top.COLUMN_NAME;
			String submoduleID= top.SMID;
			String type = top.DATA_TYPE;
		    if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type) || "java.lang.String".equals(type)) {// NO I18N
		    	try
			    {
		    		isTextAreaColumn = ReportUtil.getInstance().isTextAreaColumn(columnName, submoduleID);// NO I18N
			    }
			    catch (Exception e) {
					e.printStackTrace();
				}
		    }
		    // Same text-area handling as the row header: a blank value becomes default_null_value,
		    // else the value has its HTML stripped and its special characters reverted.
		    if(isTextAreaColumn) {// NO I18N
		    	expression.setText(
			    		"$V{topColumnGroup}==null || $V{topColumnGroup}.trim().equals(\"\")"
						+ " ? \""+default_null_value+"\" : "
			    		+ " com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("
			    	    + "com.adventnet.servicedesk.common.StringUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().getUnHTMLTrimmedString("
						+ "$V{topColumnGroup}.toString(), -1)))");// NO I18N
		    }else {
				expression.setText("com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar($V{topColumnGroup}.toString())");// NO I18N
			}
		}
		textField.setForecolor(new Color(0, 0, 0));
		textField.setExpression(expression);
		cellhd.addElement(textField);		

		cgroup.setHeader(cellhd);
		jdct.addColumnGroup(cgroup);

		// measure
		JRDesignCrosstabMeasure mes = new JRDesignCrosstabMeasure();
		mes.setName("summary_column");// NO I18N
		measure_col.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(measure_col.DISPLAY_NAME);
		if("java.sql.Time".equals(measure_col.DATA_TYPE)) {// NO I18N
			mes.setValueClassName("java.lang.Long");// NO I18N
		}else if("javax.lang.Memory".equals(measure_col.DATA_TYPE)) {// NO I18N
			mes.setValueClassName("java.lang.Long");// NO I18N
		}else if ("java.lang.String".equals(measure_col.DATA_TYPE) || "java.util.Date".equals(measure_col.DATA_TYPE)) {// NO I18N
			mes.setValueClassName("java.lang.Long");// NO I18N
			summary_type = "Count";// NO I18N
		} else {
			mes.setValueClassName(measure_col.DATA_TYPE);
		}
		if ("Sum".equals(summary_type)) {// NO I18N
			mes.setCalculation(CalculationEnum.SUM);
		} else if ("Avg".equals(summary_type)) {// NO I18N
			mes.setCalculation(CalculationEnum.AVERAGE);
		} else if ("Min".equals(summary_type)) {// NO I18N
			mes.setCalculation(CalculationEnum.LOWEST);
		} else if ("Max".equals(summary_type)) {// NO I18N
			mes.setCalculation(CalculationEnum.HIGHEST);
		} else {
			mes.setCalculation(CalculationEnum.COUNT);
		}
		expression = new JRDesignExpression();
		if("java.sql.Time".equals(measure_col.DATA_TYPE) || "java.util.Date".equals(measure_col.DATA_TYPE)) {// NO I18N
			expression.setValueClassName("java.lang.Long");// NO I18N
			// Divides by 1000 with integer division before Math.round, so the value is cut to
			// whole seconds: 12999 ms gives 12, which becomes 12000.
			expression.setText("new Long(Math.round($F{" +measure_col.DISPLAY_NAME+ "}.longValue()/1000l) * 1000l)");// NO I18N
		}else if("javax.lang.Memory".equals(measure_col.DATA_TYPE)) {// NO I18N
			expression.setValueClassName("java.lang.Long");// NO I18N
			// Null Memory values become 0, so sums and averages see zero instead of null.
			expression.setText("$F{" +measure_col.DISPLAY_NAME+ "} == null ? new Long(0) : $F{" +measure_col.DISPLAY_NAME+ "}");// NO I18N
		}
		else {
			expression.setValueClassName(measure_col.DATA_TYPE);
			if ("java.lang.Integer".equals(measure_col.DATA_TYPE)) {// NO I18N
				// Null Integer values become 0 for the same reason.
				expression.setText("$F{" +measure_col.DISPLAY_NAME+ "} == null ? new Integer(0) : $F{" +measure_col.DISPLAY_NAME+ "}");// NO I18N
			} else if ("java.lang.Long".equals(measure_col.DATA_TYPE)) {// NO I18N
				// An average of Long values is switched to Double unless ReportUtil disables it,
				// so the average can keep a fraction. This also changes measure_col.DATA_TYPE on
				// the caller's object, which sends the detail cell below into its Double branch.
				if(CalculationEnum.AVERAGE == mes.getCalculationValue() && !ReportUtil.getInstance().isReportAverageAsDoubleDisabled()) {
					measure_col.DATA_TYPE = "java.lang.Double"; // NO I18N
					expression.setValueClassName(measure_col.DATA_TYPE);
					mes.setValueClassName("java.lang.Double"); // NO I18N
					expression.setText("$F{" +measure_col.DISPLAY_NAME+ "} == null ? new Double(0.0) : "+DefaultReportCustomizer.formatDoubleCell("new Double($F{" +measure_col.DISPLAY_NAME+ "})"));// NO I18N
				} else {
					expression.setText("$F{" +measure_col.DISPLAY_NAME+ "} == null ? new Long(0) : $F{" +measure_col.DISPLAY_NAME+ "}");// NO I18N
				}
			} else if ("java.lang.Double".equals(measure_col.DATA_TYPE)) {// NO I18N
				// Null Double values become 0.0, and the value is wrapped by
				// DefaultReportCustomizer.formatDoubleCell.
				expression.setText("$F{" +measure_col.DISPLAY_NAME+ "} == null ? new Double(0.0) : "+DefaultReportCustomizer.formatDoubleCell("$F{" +measure_col.DISPLAY_NAME+ "}")); // No i18n
			} else {
				expression.setText("$F{" +measure_col.DISPLAY_NAME+ "}");// NO I18N
			}
		}
		mes.setValueExpression(expression);
		jdct.addMeasure(mes);

		// generate detail cell
		JRDesignCrosstabCell cell = new JRDesignCrosstabCell();
		// b is still 1 from the headers, so the detail cell gets 1-unit right and bottom borders
		// only.
		cell.setWidth(matrix_cell_width);
		cell.setHeight(2);

		JRDesignCellContents cellcont = new JRDesignCellContents();
		cellcont.setMode(ModeEnum.OPAQUE);
		cellcont.setBackcolor(new Color(255, 255, 255));
		cellcont.getLineBox().getBottomPen().setLineWidth(new Float(b));
		cellcont.getLineBox().getRightPen().setLineWidth(new Float(b));
		cellcont.getLineBox().getRightPen().setLineColor(new Color(74, 117, 164));
		cellcont.getLineBox().getBottomPen().setLineColor(new Color(74, 117, 164));

		textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);

		textField.setStretchWithOverflow(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setTopPadding(2);
		textField.getLineBox().setBottomPadding(2);

		// Stretching with the band height keeps every cell in a row as tall as the tallest one.
		textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width -1);// one pixel adjusted from border
		textField.setHeight(0);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setStyle(normalStyle);

		expression = new JRDesignExpression();
		// Time measures that are not counted are shown as text by TimeFormat.format, after the
		// same cut to whole seconds. A counted Time measure falls to the last branch and shows the
		// count as a Long.
		if("java.sql.Time".equals(measure_col.DATA_TYPE) && !"Count".equals(summary_type)) {// NO I18N
			expression.setValueClassName("java.lang.String");// NO I18N
			expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format(new Long(Math.round($V{summary_column}.longValue()/1000L) * 1000L))");// NO I18N 
		}else if(!"java.sql.Time".equals(measure_col.DATA_TYPE) && !"java.lang.String".equals(measure_col.DATA_TYPE) && !"java.util.Date".equals(measure_col.DATA_TYPE)) {// NO I18N
			// Memory totals are turned into text by ReportUtil.convert, and a null total shows "0
			// b".
			if("javax.lang.Memory".equals(measure_col.DATA_TYPE)) {// NO I18N
				expression.setValueClass(String.class);
				expression.setText("$V{summary_column} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{summary_column}.longValue())");// NO I18N
			}else if("java.lang.Double".equals(measure_col.DATA_TYPE))
			{
				expression.setValueClassName(measure_col.DATA_TYPE);
				expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{summary_column}")); // NO I18N
			} 
			else {
				expression.setValueClassName(measure_col.DATA_TYPE);
				expression.setText("$V{summary_column}");// NO I18N
			}
		} else {
			// String and Date measures reach here as Long counts.
			expression.setValueClass(Long.class);
			expression.setText("$V{summary_column}");// NO I18N
		}
		textField.setExpression(expression);
		cellcont.addElement(textField);
		cell.setContents(cellcont);		
		jdct.addCell(cell);
		
		// generate no data message cell
		JRDesignCellContents noDataMessageCell = new JRDesignCellContents();
		JRDesignTextField noMessageText = new JRDesignTextField();
		
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		JRDesignExpression noDataExpression = new JRDesignExpression();
		String noDataMessage = ReportUtil.getInstance().getNoDataMessage(isWidget);
		// The message is escaped as a Java string literal because it is placed inside a quoted
		// expression.
		noDataExpression.setText("\"" + JRStringUtil.escapeJavaStringLiteral(noDataMessage) + "\"");// NO I18N
		noMessageText.setExpression(noDataExpression);
		noMessageText.setX(0);
		noMessageText.setY(50);
		noMessageText.setWidth(700);
		noMessageText.setHeight(25);
		noMessageText.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		// Widgets keep the default style; full reports use the bold style, and in both cases the
		// text is grey and 14 point.
		if(!isWidget) {
			noMessageText.setStyle(boldStyle);
		}
		noMessageText.setForecolor(new Color(102,102,102));
		noMessageText.setFontSize(14f);
		noDataMessageCell.addElement(noMessageText);
		
		jdct.setWhenNoDataCell(noDataMessageCell);
		 
		// The crosstab is the detail band's only element, and the band is appended to the design's
		// detail section.
		band.addElement(jdct);
		((JRDesignSection)jd.getDetailSection()).addBand(band);
	}
}
