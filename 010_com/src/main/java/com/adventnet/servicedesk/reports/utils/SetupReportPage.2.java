package com.adventnet.servicedesk.reports.utils;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;

/**
 * Builds a JasperReports design, and, when customizedExcel is true, a second design for Excel.
 * Members added to jd are mirrored there as clones.
 */
public class SetupReportPage
{
 
	/**
	 * This must be set before any method runs, since every method writes to it.
	 */
	private JasperDesign jd = null;
	private JasperDesign excelJasperDesign = null;
	private boolean customizedExcel=false;
	private JRDesignStyle normalStyle = null;
	private JRDesignStyle boldStyle = null; 
	private JRDesignStyle italicStyle =null; 
	private JRDesignStyle titleBoldStyle =null;
	private JRDesignGroup group = null;
	/**
	 * Holds Integer column indices of columns to format as dates even when their declared type is
	 * not a date type.
	 */
	private Vector dateColIndex = null;
	private int details_column_width = 0;
	/**
	 * Text shown in place of a null group value, written with a leading space.
	 */
	private String defaultNullValue = "NA";
	private String groupDateFormat = "MM-dd-yyyy";

	private void addStyle(String locale) throws Exception 
	 {
		normalStyle = new JRDesignStyle();
	    boldStyle = new JRDesignStyle(); 
		italicStyle = new JRDesignStyle(); 
		titleBoldStyle = new JRDesignStyle();
		
		// Locales are matched exactly, so "ja_JP" does not match "ja" and falls through to the
		// ReportUtil lookup.
		if("ja".equals(locale))
		{
			normalStyle.setPdfFontName("HeiseiKakuGo-W5");
			normalStyle.setPdfEncoding("UniJIS-UCS2-H");
			normalStyle.setPdfEmbedded(true);
			
			boldStyle.setPdfFontName("HeiseiKakuGo-W5");
			boldStyle.setPdfEncoding("UniJIS-UCS2-H");
			boldStyle.setPdfEmbedded(true);
			
			italicStyle.setPdfFontName("HeiseiKakuGo-W5");
			italicStyle.setPdfEncoding("UniJIS-UCS2-H");
			italicStyle.setPdfEmbedded(true);
			
			titleBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
			titleBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
			titleBoldStyle.setPdfEmbedded(true);
		}
		else if("zh".equals(locale))
		{
			normalStyle.setPdfFontName("STSong-Light");
			normalStyle.setPdfEncoding("UniGB-UCS2-H");
			normalStyle.setPdfEmbedded(true);
			
			boldStyle.setPdfFontName("STSong-Light");
			boldStyle.setPdfEncoding("UniGB-UCS2-H");
			boldStyle.setPdfEmbedded(true);
			
			italicStyle.setPdfFontName("STSong-Light");
			italicStyle.setPdfEncoding("UniGB-UCS2-H");
			italicStyle.setPdfEmbedded(true);
			
			titleBoldStyle.setPdfFontName("STSong-Light");
			titleBoldStyle.setPdfEncoding("UniGB-UCS2-H");
			titleBoldStyle.setPdfEmbedded(true);
		}
		else if("pl".equals(locale))
		{
			normalStyle.setPdfFontName("Helvetica-Oblique");
			normalStyle.setPdfEncoding("Cp1250");
			normalStyle.setPdfEmbedded(false);
			
			boldStyle.setPdfFontName("Helvetica-Oblique");
			boldStyle.setPdfEncoding("Cp1250");
			boldStyle.setPdfEmbedded(false);
			
			italicStyle.setPdfFontName("Helvetica-Oblique");
			italicStyle.setPdfEncoding("Cp1250");
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("Helvetica-Oblique");
			titleBoldStyle.setPdfEncoding("Cp1250");
			titleBoldStyle.setPdfEmbedded(false);
		}
		else if("ko".equals(locale))
		{
			normalStyle.setPdfFontName("HYGoThic-Medium");
			normalStyle.setPdfEncoding("UniKS-UCS2-H");
			normalStyle.setPdfEmbedded(false);
			
			boldStyle.setPdfFontName("HYGoThic-Medium");
			boldStyle.setPdfEncoding("UniKS-UCS2-H");
			boldStyle.setPdfEmbedded(false);
			
			italicStyle.setPdfFontName("HYGoThic-Medium");
			italicStyle.setPdfEncoding("UniKS-UCS2-H");
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("HYGoThic-Medium");
			titleBoldStyle.setPdfEncoding("UniKS-UCS2-H");
			titleBoldStyle.setPdfEmbedded(false);
		}
		else if("tr".equals(locale))
		{
			normalStyle.setPdfFontName("Helvetica-Oblique");
			normalStyle.setPdfEncoding("Cp1254");
			normalStyle.setPdfEmbedded(false);
			
			boldStyle.setPdfFontName("Helvetica-Oblique");
			boldStyle.setPdfEncoding("Cp1254");
			boldStyle.setPdfEmbedded(false);
			
			italicStyle.setPdfFontName("Helvetica-Oblique");
			italicStyle.setPdfEncoding("Cp1254");
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("Helvetica-Oblique");
			titleBoldStyle.setPdfEncoding("Cp1254");
			titleBoldStyle.setPdfEmbedded(false);
		}
		else
		{
			// The map must supply the "FontName", "Encoding" and "Embedded" keys, with the last
			// one as a Boolean, or the casts fail.
			HashMap fontStyle = ReportUtil.getInstance().applyOtherLanguageStyle(locale);
			normalStyle.setPdfFontName((String) fontStyle.get("FontName"));
			normalStyle.setPdfEncoding((String) fontStyle.get("Encoding"));
			normalStyle.setPdfEmbedded((Boolean) fontStyle.get("Embedded"));
			
			boldStyle.setPdfFontName((String) fontStyle.get("FontName"));
			boldStyle.setPdfEncoding((String) fontStyle.get("Encoding"));
			boldStyle.setPdfEmbedded((Boolean) fontStyle.get("Embedded"));
			
			italicStyle.setPdfFontName((String) fontStyle.get("FontName"));
			italicStyle.setPdfEncoding((String) fontStyle.get("Encoding"));
			italicStyle.setPdfEmbedded((Boolean) fontStyle.get("Embedded"));
			
			titleBoldStyle.setPdfFontName((String) fontStyle.get("FontName"));
			titleBoldStyle.setPdfEncoding((String) fontStyle.get("Encoding"));
			titleBoldStyle.setPdfEmbedded((Boolean) fontStyle.get("Embedded"));
		}
		// All four styles share one screen font family and the locale's PDF font, and they differ
		// only in size and weight: 10 normal, 11 bold, 10 italic, 14 bold title.
		String fontFamily=CSSUtil.getInstance().getFontFamily();
		normalStyle.setName("Arial_Normal");
		// normalStyle is the default style for elements that set none.
		normalStyle.setDefault(true);
		normalStyle.setFontName(fontFamily);
		normalStyle.setFontSize((float)10.0);
		// JasperDesign rejects duplicate style names, so addStyle may run only once per design.
		jd.addStyle(normalStyle);
		if(customizedExcel){
		 // The Excel design gets a clone so the two designs do not hold the same style object.
		 excelJasperDesign.addStyle((JRStyle)normalStyle.clone());
		}
		 
		 
		boldStyle.setName("Arial_Bold");
		boldStyle.setFontName(fontFamily);
		boldStyle.setFontSize((float)11.0);
		boldStyle.setBold(true);
		jd.addStyle(boldStyle);
		if(customizedExcel){
		 excelJasperDesign.addStyle((JRStyle)boldStyle.clone());
		}
		
		italicStyle.setName("Arial_Italic");
		italicStyle.setFontName(fontFamily);
		italicStyle.setFontSize((float)10.0);
		italicStyle.setItalic(true);
		jd.addStyle(italicStyle);
		if(customizedExcel){
		 excelJasperDesign.addStyle((JRStyle)italicStyle.clone());
		}
		
		titleBoldStyle.setName("Arial_Bold_title");
		titleBoldStyle.setFontName(fontFamily);
		titleBoldStyle.setFontSize((float)14.0);
		titleBoldStyle.setBold(true);
		jd.addStyle(titleBoldStyle);
		if(customizedExcel){
		 excelJasperDesign.addStyle((JRStyle)titleBoldStyle.clone());
		}
		
		
	} 
	

	/**
	 * Parameter names must match the $P{...} references in the query and expressions, and
	 * JasperDesign rejects duplicates, so this runs once per design.
	 */
	private void addParameter() throws Exception 
	{
		JRDesignParameter parameter = new JRDesignParameter(); 
		parameter.setName("graph");
		parameter.setValueClass(String.class ); 
		jd.addParameter(parameter);
		if(customizedExcel){
		 excelJasperDesign.addParameter((JRParameter)parameter.clone());
		}
		
		parameter = new JRDesignParameter(); 
		parameter.setName("title");
		parameter.setValueClass(String.class ); 
		jd.addParameter(parameter);
		if(customizedExcel){
		 excelJasperDesign.addParameter((JRParameter)parameter.clone());
		}
		
		parameter = new JRDesignParameter(); 
		parameter.setName("REMOVE_PAGE_FOOTER");
		parameter.setValueClass(String.class ); 
		jd.addParameter(parameter);
		excelJasperDesign.addParameter((JRParameter)parameter.clone());
		
		parameter = new JRDesignParameter(); 
		parameter.setName("CUSTOM_REPORT_COUNT");
		parameter.setValueClass(Integer.class ); 
		jd.addParameter(parameter);
		if(customizedExcel){
		 excelJasperDesign.addParameter((JRParameter)parameter.clone());
		}
		  
		// Each range has a from_ and a to_ name, and every one is declared as Long, so values
		// passed in must be Long.
		String[] qry_report_param = new String[]{"fromdate","todate","from_today","to_today","from_thisweek","to_thisweek",
				"from_lastweek","to_lastweek","from_thismonth","to_thismonth","from_lastmonth", "to_lastmonth", "from_thisquarter", "to_thisquarter",
				"from_lastquarter", "to_lastquarter","from_yesterday", "to_yesterday"};
			
		for(int i=0,len=qry_report_param.length ; i< len ; i++)
		{
		parameter = new JRDesignParameter(); 
		parameter.setName(qry_report_param[i]);
		parameter.setValueClass(Long.class ); 
		jd.addParameter(parameter);
		if(customizedExcel){
		 excelJasperDesign.addParameter((JRParameter)parameter.clone());
		}
		
		}
	} 
	
	/**
	 * This replaces any query already set on the design.
	 */
	public void addQuery(String qry) throws Exception //No I18N
	{
		JRDesignQuery query = new JRDesignQuery();
		query.setText(qry);
		jd.setQuery(query);
		if(customizedExcel){
		 excelJasperDesign.setQuery((JRDesignQuery)query.clone());
		}
	}
	
	public void addGroupColumn(ColumnData cd, ArrayList sqlCols, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max ) throws Exception
	{
		group = new JRDesignGroup(); 
		// DISPLAY_NAME is overwritten on the caller's ColumnData, so the caller sees the escaped
		// name, and a second call on the same object escapes it again.
		cd.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(cd.DISPLAY_NAME);
		// Group names come from the display name; JasperDesign rejects a second group with the
		// same name, so two grouped columns with equal display names cannot both be added.
		group.setName("By"+cd.DISPLAY_NAME); //No I18N
		group.setMinHeightToStartNewPage(-1);
		// The group reads the report field named after the column index, e.g. COLUMN_INDEX 3 gives
		// "$F{SDFIELD_3}", so the field must be declared under that name.
		String safeFieldName = "SDFIELD_"+cd.COLUMN_INDEX;
		String element = "$F{"+safeFieldName+"}"; //No I18N
		JRDesignExpression expression = new JRDesignExpression(); 
		// The group breaks whenever this expression's value changes, so formatting dates with
		// groupDateFormat makes rows that format to the same text share one group.
		if("java.util.Date".equals(cd.DATA_TYPE)) //No I18N
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));//No I18N
			expression.setValueClassName("java.lang.String"); //No I18N
		}
		else if("java.sql.Timestamp".equals(cd.DATA_TYPE))//No I18N
		{
			// Timestamps use toString(), so any difference in the full value starts a new group.
			expression.setValueClassName("java.lang.String");//No I18N 	
			expression.setText("$F{"+safeFieldName+"} == null ? \" "+defaultNullValue+"\" : \" \" + $F{"+safeFieldName+"}.toString()");   //No I18N
		}
		else if(dateColIndex!=null && dateColIndex.contains(new Integer(cd.COLUMN_INDEX)))
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));//No I18N
			expression.setValueClassName("java.lang.String"); //No I18N
		}
		else
		{
			expression.setValueClassName(cd.DATA_TYPE); //No I18N
			expression.setText("$F{"+safeFieldName+"}"); //No I18N
		}
		
		group.setExpression(expression);
		
		JRDesignBand band = new JRDesignBand(); 
		band.setHeight(21);
		
		JRDesignTextField textField = new JRDesignTextField(); 		
		textField.setKey(ReportExporterConstants.getKey("GroupHeader", cd.DISPLAY_NAME));
		textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		textField.setBlankWhenNull(true);
		textField.setX(0);
		// Y 2 plus height 17 gives 19, leaving 2 units free in the 21-high band.
		textField.setY(2);	
		// The header spans details_column_width, which stays 0 unless set before this call.
		textField.setWidth(details_column_width);
		textField.setHeight(17);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setBackcolor(new Color(90, 129, 172));
		textField.setForecolor(new Color(255, 255, 255));
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		// boldStyle is null until addStyle has run, so addStyle must come before any group is
		// added.
		textField.setStyle (boldStyle);
		
		expression = new JRDesignExpression(); 
		if("java.util.Date".equals(cd.DATA_TYPE)) //No I18N
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));//No I18N
			expression.setValueClassName("java.lang.String"); //No I18N
		}
		else if("java.lang.String".equals(cd.DATA_TYPE))//No I18N
		{
			expression.setValueClassName(cd.DATA_TYPE); 
			// Null shows as " NA" and other values get a leading space, e.g. "abc" shows as "
			// abc"; "&lt;" and "&gt;" are turned back into "<" and ">" only in the header text,
			// not in the group expression.
			expression.setText("$F{"+safeFieldName+"} == null ? \" "+defaultNullValue+"\" : \" \" + $F{"+safeFieldName+"}.toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");    //No I18N
		}
		else if("javax.lang.Text".equals(cd.DATA_TYPE) || "java.sql.Clob".equals(cd.DATA_TYPE) || "java.lang.Object".equals(cd.DATA_TYPE))//No I18N
		{
			expression.setValueClassName("java.lang.String");//No I18N 	
			expression.setText("$F{"+safeFieldName+"} == null ? \" "+defaultNullValue+"\" : \" \" + $F{"+safeFieldName+"}.toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");    //No I18N
		}
		else if("java.sql.Timestamp".equals(cd.DATA_TYPE))//No I18N
		{
			expression.setValueClassName("java.lang.String");//No I18N 	
			expression.setText("$F{"+safeFieldName+"} == null ? \" "+defaultNullValue+"\" : \" \" + $F{"+safeFieldName+"}.toString()");   //No I18N
		}
		else if(dateColIndex!=null && dateColIndex.contains(new Integer(cd.COLUMN_INDEX)))
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));//No I18N
			expression.setValueClassName("java.lang.String"); //No I18N
		}
		else
		{
			expression.setValueClassName(cd.DATA_TYPE); 
			expression.setText(element); 
		}
		textField.setExpression(expression);
		
		band.addElement(textField);
		((JRDesignSection) group.getGroupHeaderSection()).addBand(band);
		
		// A footer is built only when at least one aggregate list is given, and the band and its
		// variables are added only if setGroupFooterData reports content.
		if(cnt !=null || sum!=null || avg!=null || min!=null || max!=null)
		{
			band = new JRDesignBand(); 
			if(setGroupFooterData(band, sqlCols, cnt, sum, avg, min, max, false))
			{
				((JRDesignSection) group.getGroupFooterSection()).addBand(band);
				setGroupVariables(cnt, sum, avg, min, max, false);
			}
		}
		// The "groupPerPage" setting must be present, since its value is read with toString();
		// only the exact text "true" starts each group on a new page.
		if(ReportUtil.getInstance().getReportSettingVariables().get("groupPerPage").toString().equals("true"))
		{
			group.setStartNewPage(true);
		}
		// The Excel clone is taken only after header, footer and page settings are done, so the
		// copy carries all of them.
		jd.addGroup(group);	
		if(customizedExcel){
		 excelJasperDesign.addGroup((JRDesignGroup) group.clone());
		}
	}
	
public void addGroupDetails(ColumnData cd, ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean needFooter ) throws Exception
	{
		group = new JRDesignGroup(); 
		cd.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(cd.DISPLAY_NAME);
		group.setName("By"+cd.DISPLAY_NAME); //No I18N
		group.setMinHeightToStartNewPage(-1);
		// Unlike addGroupColumn, the field name here comes from the display name, so fields for
		// this path must be declared under getSafeFieldName(DISPLAY_NAME).
		String safeFieldName = ReportUtil.getInstance().getSafeFieldName(cd.DISPLAY_NAME);
		String element = "$F{"+safeFieldName+"}"; //No I18N
		JRDesignExpression expression = new JRDesignExpression(); 
		if("java.util.Date".equals(cd.DATA_TYPE)) //No I18N
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));//No I18N
			expression.setValueClassName("java.lang.String"); //No I18N
		}
		else
		{
			expression.setValueClassName(cd.DATA_TYPE); //No I18N
			expression.setText("$F{"+safeFieldName+"}"); //No I18N
		}
		
		group.setExpression(expression);
		
		JRDesignBand band = new JRDesignBand(); 
		band.setHeight(21);
		
		JRDesignTextField textField = new JRDesignTextField(); 		
		textField.setKey(ReportExporterConstants.getKey("GroupHeader", cd.DISPLAY_NAME));
		textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(2);	
		textField.setWidth(details_column_width);
		textField.setHeight(17);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setBackcolor(new Color(90, 129, 172));
		textField.setForecolor(new Color(255, 255, 255));
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle (boldStyle);
		
		expression = new JRDesignExpression(); 
		if("java.util.Date".equals(cd.DATA_TYPE)) //No I18N
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));//No I18N
			expression.setValueClassName("java.lang.String"); //No I18N
		}
		else if("java.lang.Boolean".equals(cd.DATA_TYPE))//No I18N
		{
			expression.setValueClassName(cd.DATA_TYPE); //No I18N
			// A null Boolean is shown as false rather than blank.
			expression.setText("$F{"+safeFieldName+"} == null ? new Boolean(false) : $F{"+safeFieldName+"}");//No I18N
		}
		else if("java.lang.String".equals(cd.DATA_TYPE))//No I18N
		{
			expression.setValueClassName(cd.DATA_TYPE); //No I18N
			expression.setText("$F{"+safeFieldName+"} == null ? \" "+defaultNullValue+"\" : \" \" + $F{"+safeFieldName+"}.toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");    //No I18N
		}
		else if("javax.lang.Text".equals(cd.DATA_TYPE) || "java.sql.Clob".equals(cd.DATA_TYPE) || "java.lang.Object".equals(cd.DATA_TYPE))//No I18N
		{
			expression.setValueClassName("java.lang.String");//No I18N 
			expression.setText("$F{"+safeFieldName+"} == null ? \" "+defaultNullValue+"\" : \" \" + $F{"+safeFieldName+"}");   //No I18N
		}
		else if("java.sql.Timestamp".equals(cd.DATA_TYPE))//No I18N
		{
			expression.setValueClassName("java.lang.String");//No I18N 	
			expression.setText("$F{"+safeFieldName+"} == null ? \" "+defaultNullValue+"\" : \" \" + $F{"+safeFieldName+"}.toString()");   //No I18N
		}
		else
		{
			expression.setValueClassName(cd.DATA_TYPE); 
			expression.setText("$F{"+safeFieldName+"} == null ? \" "+defaultNullValue+"\" : \" \" + $F{"+safeFieldName+"}"); 
		}
		textField.setExpression(expression);
		
		band.addElement(textField);
		((JRDesignSection) group.getGroupHeaderSection()).addBand(band);
		
		if(needFooter && (cnt !=null || sum!=null || avg!=null || min!=null || max!=null))
		{
			band = new JRDesignBand(); 
			if(setGroupFooterData(band, ch, cnt, sum, avg, min, max, true))
			{
				((JRDesignSection) group.getGroupFooterSection()).addBand(band);
				setGroupVariables(cnt, sum, avg, min, max, true);
			}
		}
		if(ReportUtil.getInstance().getReportSettingVariables().get("groupPerPage").toString().equals("true"))
		{
			group.setStartNewPage(true);
		}
		jd.addGroup(group);		
		if(customizedExcel){
		 excelJasperDesign.addGroup((JRDesignGroup) group.clone());
		}
	}}
