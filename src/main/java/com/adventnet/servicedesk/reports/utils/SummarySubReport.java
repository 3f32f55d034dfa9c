/*
 * Builds a JasperReports design in code for a tabular summary subreport, with one column per entry
 * of a column-metadata map keyed by column id. The constructor sets page geometry and registers
 * five font styles chosen by locale. addDetails then drives the rest in a fixed order: addFields
 * declares typed fields and sets the widths, an optional group on the addGroupColumn column is
 * added and that column dropped from the list, addPageHeader lays out the header band, and a
 * detail band of matching cells follows. Width state is shared: setMaxWidth fills max_width and
 * column_width, addPageHeader derives excess_width from them, and the detail cells reuse it so
 * header and body columns line up. The null text, date format, header text and group column are
 * baked into expression strings as addDetails runs, so they must be set before it.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.base.JRBaseReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalImageAlignEnum;

public class SummarySubReport  {

/**
 * Design under construction; getDesign returns it as is, so callers see whatever steps have run so
 * far.
 */
private JasperDesign jd = null;
private JRDesignStyle normalStyle = null;
private JRDesignStyle boldStyle = null;
private JRDesignStyle italicStyle = null;
private JRDesignStyle titleBoldStyle = null;
private JRDesignStyle bigBoldStyle = null;
/**
 * Shown for missing values; it is spliced inside double quotes into generated expression source,
 * which is why replaceNullValueAs escapes it.
 */
private String default_null_value = "Not Assigned";
/**
 * Starts as a bare file name; addPageHeader overwrites this field with the full path under the
 * custom images folder of the root directory.
 */
private String summaryHeaderIcon = "sample_icon.gif";
/**
 * Maps column ids to ColumnData; an id with no entry yields null, and the first DATA_TYPE read on
 * it throws.
 */
private HashMap col_details = null;
/**
 * Base widths per kind of column: String, Date, Time and every other type use one unit, Text and
 * Object use two, and header and detail cells add excess_width to each.
 */
private int textfield_size = 100;
private int datefield_size =100;
private int timefield_size =100;
private int numberfield_size = 100;
/**
 * Full page width from setMaxWidth; column_width is 40 less, and excess_width is the per-column
 * share of spare space that addPageHeader computes and addDetails reuses.
 */
private int max_width = 0;
private int column_width = 0;
private int excess_width = 0;

// default locale is english
private String locale = "en";

//default header text is blank
private String  header_text = " ";
/**
 * Null means no grouping; when set, addDetails adds the group and removes this column from the
 * table columns.
 */
private ColumnData group_column = null;
/**
 * Copied into a SimpleDateFormat call inside each Date cell expression.
 */
private String dformat = "MM-dd-yyyy HH:mm";

/**
 * Only page height and margins are fixed here; page and column width come later from addFields via
 * setMaxWidth, and the styles must exist before any band refers to them.
 */
public SummarySubReport(String locale,HashMap col_details) throws Exception {
	this.col_details = col_details;
	this.locale = locale;
	jd = new JasperDesign();
	jd.setName("SummarySubReport");
	jd.setPageHeight(842);
	jd.setColumnSpacing(0);
  	jd.setLeftMargin(4);
  	jd.setRightMargin(4);
	jd.setTopMargin(5);
	jd.setBottomMargin(0);
	addStyle();
}

public JasperDesign getDesign() throws Exception {
	return jd;
}

public void replaceNullValueAs(String default_null_value) {
    this.default_null_value = ReportUtil.getInstance().escapeSpecialCharacters(default_null_value);
}

public void setHeaderText(String header_text) {
	 this.header_text = header_text;
}

/**
 * Sums base widths without excess: 100 per String, Date, Time or other column and 200 per Text or
 * Object column, so String, Text and Long columns give 400.
 */
private int getSubReportWidth(ArrayList columnIds)  throws Exception {
	int total_width = 0;
	int width = 0;
	ColumnData column = null;
	for(int i=0;i<columnIds.size();i++) {
	column = (ColumnData)col_details.get(columnIds.get(i));
	//Check for String
	if("java.lang.String".equals(column.DATA_TYPE)) {
		width = textfield_size;
	}
	else if("javax.lang.Text".equals(column.DATA_TYPE) || "java.lang.Object".equals(column.DATA_TYPE)) {
		width = textfield_size;
		width = width * 2;
	}
	else if("java.util.Date".equals(column.DATA_TYPE)) {
		width  = datefield_size;
	}
	else if("java.sql.Time".equals(column.DATA_TYPE)) {
		width  = timefield_size;
	}
	else {
		width  = numberfield_size;
	}
	total_width = total_width + width;
}
	return total_width;
}

public void setDateFormat(String dformat) {
	if(dformat!=null && !dformat.trim().equals("")){
		this.dformat = dformat ;
	}
}

/**
 * Lays out one bold, centered, light blue label per column from left to right, then an optional
 * icon and boxed header text. It needs column_width from an earlier setMaxWidth call, or the
 * excess stays 0, and it leaves excess_width set for the detail cells built by addDetails.
 */
public void addPageHeader(ArrayList columnIds) throws Exception {
    JRDesignBand band = new JRDesignBand();
    // A non-blank header text needs room for its 20-high box above the labels; without it the band
    // shrinks to 2.
    if(!header_text.trim().equals("")) {
	     band.setHeight(25);
    }
    else {
    	band.setHeight(2);
    }
    JRDesignTextField textField = null;
    JRDesignExpression expression = null;
    ColumnData column=null;
    int startX = 0;
    int width = 0;
    int subreport_width = getSubReportWidth(columnIds);
    // Reset so a header with no spare space does not keep an excess from an earlier call.
    excess_width  = 0;
   // spare width is distributed evenly among the columns
   column_width-=10;
   // Example: page width 600 gives column_width 560, then 550 here; three String columns sum to
   // 300, so excess is (550 - 300 + 36) / 3 = 95 by integer division and each column is 195 wide.
   // If the columns already fill the width, nothing is added.
   if(column_width>subreport_width) {
   		excess_width =  ( column_width - subreport_width + 36 ) / (columnIds.size()) ;
   }

   byte border = 1;
   int size = columnIds.size();

   for (int i = 0; i < size; i++) {
	column = (ColumnData)col_details.get(columnIds.get(i));
	// Replacing special chars with XML values
	column.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(column.DISPLAY_NAME);
	//Check for String
	if("java.lang.String".equals(column.DATA_TYPE)) {
		width = textfield_size + excess_width;
	}
	else if("javax.lang.Text".equals(column.DATA_TYPE) || "java.lang.Object".equals(column.DATA_TYPE)) {
		width = textfield_size;
		width = width * 2;
		width = width + excess_width;

	}
	else if("java.util.Date".equals(column.DATA_TYPE)) {
		width  = datefield_size + excess_width;
	}
	else if("java.sql.Time".equals(column.DATA_TYPE)) {
		width  = timefield_size + excess_width;
	}
	else {
		width  = numberfield_size + excess_width ;
	}

	// Height 0 with stretch-with-overflow lets a label grow to fit its text, and FLOAT moves it
	// down when elements above it stretch.
	textField = new JRDesignTextField();
    textField.setStretchWithOverflow(true);
	textField.setPositionType(PositionTypeEnum.FLOAT);
	textField.setStretchType(StretchTypeEnum.NO_STRETCH);
	textField.getLineBox().setTopPadding(2);
	textField.getLineBox().setBottomPadding(2);
	textField.getLineBox().setLeftPadding(2);
	textField.getLineBox().setRightPadding(2);

	// White pens separate adjacent labels: every column after the first gets a white left edge,
	// and the first gets a white right edge only when another column follows.
	if(i!=0) {
		textField.getLineBox().getLeftPen().setLineWidth(new Float(border));
		textField.getLineBox().getLeftPen().setLineColor(new Color(255,255,255));
	}
	else {
		if(i!=size-1) {
			textField.getLineBox().getRightPen().setLineWidth(new Float(border));
			textField.getLineBox().getRightPen().setLineColor(new Color(255,255,255));
		}
	}

	textField.setBlankWhenNull(true);
	textField.setX(startX);
	// Labels sit below the 20-high header text box when one is drawn, otherwise just inside the
	// 2-high band.
	if(!header_text.trim().equals("")) {
		textField.setY(23);
	}else {textField.setY(1);}
    textField.setWidth(width);
    textField.setHeight(0);
    textField.setStyle(boldStyle);
    textField.setMode(ModeEnum.OPAQUE);
    textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
    textField.setBackcolor(new Color(210,229,246));
	textField.setForecolor(new Color(0, 0, 0));
    expression = new JRDesignExpression();
    expression.setValueClassName("java.lang.String");
	expression.setText("\"" + column.DISPLAY_NAME.toString() + "\"");
    textField.setExpression(expression);
   band.addElement(textField);
   startX = startX+ width;
}
   // The name given to setSummaryHeaderIcon is resolved against the custom images folder here, and
   // the field keeps the joined path.
   summaryHeaderIcon = SDDataManager.getInstance().getRootDir() +"custom"+ File.separator + "customimages" + File.separator+summaryHeaderIcon;
	// The icon is drawn only when the path names an existing regular file; that also decides
	// whether the header text starts at x 25, right of the 25-wide icon, or at x 1.
	if(summaryHeaderIcon != null && new File(summaryHeaderIcon).isFile()) {
		try {
			JRDesignImage jimage =  new JRDesignImage(new JRBaseReport());
     	    jimage.setX(0);
     		jimage.setY(0);
	        jimage.setWidth(25);
            jimage.setHeight(20);
            jimage.setMode(ModeEnum.OPAQUE);
            jimage.setPositionType(PositionTypeEnum.FLOAT);
		    jimage.setBackcolor(new Color(255,255,191));
			jimage.getLineBox().getLeftPen().setLineWidth(new Float(border));
			jimage.getLineBox().getTopPen().setLineWidth(new Float(border));
			jimage.getLineBox().getBottomPen().setLineWidth(new Float(border));
			jimage.getLineBox().getLeftPen().setLineColor(new Color(252, 199, 153));
			jimage.getLineBox().getTopPen().setLineColor(new Color(252, 199, 153));
			jimage.getLineBox().getBottomPen().setLineColor(new Color(252, 199, 153));
			jimage.getLineBox().setLeftPadding(5);
			jimage.getLineBox().setRightPadding(5);
            jimage.setVerticalImageAlign(VerticalImageAlignEnum.MIDDLE);
            jimage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
		    expression = new JRDesignExpression();
            expression.setValueClass(java.lang.String.class);
            expression.setText("\"" + ReportUtil.getInstance().escapeSpecialCharacters(summaryHeaderIcon) + "\"");
		    jimage.setExpression(expression);
    		band.addElement(jimage);
		}
		catch(Exception e) {e.printStackTrace();}
		startX = 25;
	}
	else {
	   	startX = 1;
	}
//Adding Table Header
// if header text is not blank display header text
if(!header_text.trim().equals("")) {
// The header text box is 170 wide and 20 high at the top of the band, using the same fill and
// border colors as the icon.
textField = new JRDesignTextField();
textField.setStretchWithOverflow(true);
textField.setPositionType(PositionTypeEnum.FLOAT);
textField.getLineBox().setTopPadding(2);
textField.getLineBox().setBottomPadding(2);
textField.setBlankWhenNull(true);
textField.setX(startX);
textField.setY(0);
textField.setWidth(170);
textField.setHeight(20);
textField.setStyle(boldStyle);
textField.setMode(ModeEnum.OPAQUE);
textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
textField.setBackcolor(new Color(255,255,191));
textField.setForecolor(new Color(49,101,172));
textField.getLineBox().getRightPen().setLineWidth(new Float(border));
textField.getLineBox().getTopPen().setLineWidth(new Float(border));
textField.getLineBox().getBottomPen().setLineWidth(new Float(border));
textField.getLineBox().getLeftPen().setLineWidth(new Float(border));
textField.getLineBox().getRightPen().setLineColor(new Color(252, 199, 153));
textField.getLineBox().getTopPen().setLineColor(new Color(252, 199, 153));
textField.getLineBox().getLeftPen().setLineColor(new Color(252, 199, 153));
textField.getLineBox().getBottomPen().setLineColor(new Color(252, 199, 153));
expression = new JRDesignExpression();
expression.setValueClassName("java.lang.String");
// Two leading spaces are joined in the expression, and the text is escaped because it lands inside
// a string literal.
expression.setText("\"  \" + \"" + ReportUtil.getInstance().escapeSpecialCharacters(header_text) + "\"");
textField.setExpression(expression);
band.addElement(textField);
}//End of Header Text
	// Adds back the 10 taken off above, so column_width again equals the value setMaxWidth stored.
	column_width+=10;
    jd.setPageHeader(band);
}
	/**
	 * The column width handed to the design is 40 less than the page width, and that smaller value
	 * is what addPageHeader spreads among the columns.
	 */
	private void setMaxWidth(int tmpMaxWidth) throws Exception {
		max_width = tmpMaxWidth;
		column_width = tmpMaxWidth - 40;
  jd.setColumnWidth(column_width);
        jd.setPageWidth(max_width);
	}
/**
 * Only records the column; addDetails builds the group later.
 */
public void addGroupColumn(ColumnData cd) throws Exception {
   group_column = cd;
}

/**
 * Adds a group that starts a new section whenever its expression changes, with an 18-high header
 * band showing the value across the page width less 14.
 */
private void addGroup(ColumnData columnData) throws Exception {
    JRDesignGroup group = new JRDesignGroup();
    // Written back into the shared ColumnData, so later steps see the escaped name too.
    columnData.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(columnData.DISPLAY_NAME);
    group.setName("By" + columnData.DISPLAY_NAME);
    group.setMinHeightToStartNewPage(-1);
    JRDesignExpression expression = new JRDesignExpression();
    // Date columns group on TimeFormat.getYearMonthDay applied to the field, declared as
    // java.util.Date; other columns group on the raw field value.
    if("java.util.Date".equals(columnData.DATA_TYPE)) {
	expression.setValueClassName("java.util.Date");
	expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{" + columnData.DISPLAY_NAME + "})");
    }
    else {
	expression.setValueClassName(columnData.DATA_TYPE);
	expression.setText("$F{" + columnData.DISPLAY_NAME + "}");
    }
	group.setExpression(expression);
    JRDesignBand band = new JRDesignBand();
    band.setHeight(18);
    JRDesignTextField textField = new JRDesignTextField();
    textField.setBlankWhenNull(true);
    textField.setX(0);
    textField.setY(0);
	textField.setWidth(max_width-14);
	textField.setHeight(17);
	textField.setMode(ModeEnum.OPAQUE);
    textField.setBackcolor(new Color(218,215,215));
    textField.setForecolor(new Color(45,87,147));
    textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
    textField.setStyle(boldStyle);
	byte border = 1;
	textField.getLineBox().getLeftPen().setLineWidth(new Float(border));
    textField.getLineBox().getLeftPen().setLineColor(new Color(172, 213, 238));
    textField.getLineBox().getRightPen().setLineWidth(new Float(border));
    textField.getLineBox().getRightPen().setLineColor(new Color(172, 213, 238));
    expression = new JRDesignExpression();
    if("java.util.Date".equals(columnData.DATA_TYPE)) {
	expression.setValueClassName("java.util.Date");
	expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{" + columnData.DISPLAY_NAME + "})");
	textField.setPattern("yyyy-MM-dd");
    }
    else {
		// String, Text and Object values show after a leading space, and null shows the null
		// replacement text instead.
		if("java.lang.String".equals(columnData.DATA_TYPE)){
	    expression.setValueClassName(columnData.DATA_TYPE);
	    expression.setText("$F{" + columnData.DISPLAY_NAME + "} == null ? \" " + default_null_value + "\" : \" \" + $F{" + columnData.DISPLAY_NAME + "}");
    	}
    		else
    			if("javax.lang.Text".equals(columnData.DATA_TYPE) || "java.lang.Object".equals(columnData.DATA_TYPE)) {
	    expression.setValueClassName("java.lang.String");
	    expression.setText("$F{" + columnData.DISPLAY_NAME + "} == null ? \" " + default_null_value + "\" : \" \" + $F{" + columnData.DISPLAY_NAME + "}");
    	}
    	else {
			expression.setValueClassName(columnData.DATA_TYPE);
	    expression.setText("$F{" + columnData.DISPLAY_NAME + "}");
		}
    }
    textField.setExpression(expression);
    band.addElement(textField);
    ((JRDesignSection)group.getGroupHeaderSection()).addBand(band);
    jd.addGroup(group);
}

/**
 * Declares one field per column, named by its escaped display name, which every $F{} expression in
 * the bands refers to. Widths are set through setMaxWidth only for a non-empty list, so a null or
 * empty list leaves them at 0.
 */
public void addFields(ArrayList columnIds,int tmpMaxWidth) throws Exception {
    int startX = 0;
	int startY = 20;
	int width = 0;
	int height = 15;
	startX = startX+width;
	width = 35;
	if(columnIds != null && columnIds.size()>0) {
		JRDesignField field = null;
		ColumnData column = null;
    	int size = columnIds.size();
    	max_width = tmpMaxWidth;
    	setMaxWidth(max_width);
    	for (int i = 0; i < size; i++) {
    		field = new JRDesignField();
	    	column = (ColumnData)col_details.get(columnIds.get(i));
	    	// Replacing special characters with XML references
	    	column.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(column.DISPLAY_NAME);
	    	// Date and Memory fields are Long because the detail expressions call longValue() on
	    	// them; Time is Long too, Text and Object become String, and any other type keeps its
	    	// DATA_TYPE.
	    	if("java.util.Date".equals(column.DATA_TYPE) ||
	    	 "javax.lang.Memory".equals(column.DATA_TYPE)) {
	        	field.setValueClassName("java.lang.Long");
		}
		else {
				if("javax.lang.Text".equals(column.DATA_TYPE) || "java.lang.Object".equals(column.DATA_TYPE)) {
	        field.setValueClassName("java.lang.String");
	   	 }
				else if("java.sql.Time".equals(column.DATA_TYPE)) {
						field.setValueClassName("java.lang.Long");
				}
				else if("java.lang.String".equals(column.DATA_TYPE)) {
				field.setValueClassName("java.lang.String");
				}
				else
			field.setValueClassName(column.DATA_TYPE);
		}
	 	field.setName(column.DISPLAY_NAME);
		// A field the design refuses, such as a name already declared, is printed and skipped so
		// the remaining fields still get declared.
		try {
			jd.addField(field);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
   	}
    }
}
   public int getMaxWidth(){
	return max_width;
   }
/**
 * PDF font and encoding depend on locale: fixed CJK fonts for ja and zh, otherwise the values in
 * the map from ReportUtil.applyOtherLanguageStyle. All five styles then share the CSSUtil font
 * family and differ only in size and weight; the Arial names are labels and do not fix the font.
 */
private void addStyle() throws Exception {
	normalStyle = new JRDesignStyle();
	boldStyle = new JRDesignStyle();
	italicStyle = new JRDesignStyle();
	titleBoldStyle = new JRDesignStyle();
	bigBoldStyle = new JRDesignStyle();
	//set pdf settings for Japanese
	if("ja".equals(locale)) {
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
		bigBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
		bigBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
		bigBoldStyle.setPdfEmbedded(true);
	}
	else if("zh".equals(locale)) {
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
		bigBoldStyle.setPdfFontName("STSong-Light");
		bigBoldStyle.setPdfEncoding("UniGB-UCS2-H");
		bigBoldStyle.setPdfEmbedded(true);
	}
	else {
		HashMap fontStyle = ReportUtil.getInstance().applyOtherLanguageStyle(this.locale);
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
		bigBoldStyle.setPdfFontName((String)fontStyle.get(ReportUtil.pdf_FontName));
		bigBoldStyle.setPdfEncoding((String)fontStyle.get(ReportUtil.pdf_FontEncoding));
		bigBoldStyle.setPdfEmbedded((Boolean)fontStyle.get(ReportUtil.pdf_FontEmbedded));
	}

	String fontFamily = CSSUtil.getInstance().getFontFamily();
        normalStyle.setName("Arial_Normal");
	normalStyle.setDefault(true);
	normalStyle.setFontName(fontFamily);
	normalStyle.setFontSize(10f);
	jd.addStyle(normalStyle);

	boldStyle.setName("Arial_Bold");
	boldStyle.setFontName(fontFamily);
	boldStyle.setFontSize(11f);
	boldStyle.setBold(true);
	jd.addStyle(boldStyle);

	italicStyle.setName("Arial_Italic");
	italicStyle.setFontName(fontFamily);
	italicStyle.setFontSize(10f);
	italicStyle.setItalic(true);
	jd.addStyle(italicStyle);

	titleBoldStyle.setName("Arial_Bold_title");
	titleBoldStyle.setFontName(fontFamily);
	titleBoldStyle.setFontSize(14f);
	titleBoldStyle.setBold(true);
	jd.addStyle(titleBoldStyle);

	bigBoldStyle.setName("Arial_bigBold");
	bigBoldStyle.setFontName(fontFamily);
	bigBoldStyle.setFontSize(20f);
	bigBoldStyle.setBold(true);
	jd.addStyle(bigBoldStyle);
}

/**
 * Besides the named parameter, fromdate and todate are declared as Long and title as String on
 * every call. JasperDesign rejects duplicate parameter names with an exception, so a second call,
 * or a param_name equal to one of these three, fails.
 */
public void addParameter(String param_name, String param_type) throws Exception {

    JRDesignParameter parameter = new JRDesignParameter();
    parameter.setName("fromdate");
    parameter.setValueClass(Long.class);
    jd.addParameter(parameter);

    parameter = new JRDesignParameter();
    parameter.setName("todate");
    parameter.setValueClass(Long.class);
    jd.addParameter(parameter);

    parameter = new JRDesignParameter();
    parameter.setName("title");
    parameter.setValueClass(String.class);
    jd.addParameter(parameter);

    parameter = new JRDesignParameter();
    parameter.setName(param_name);
    parameter.setValueClassName(param_type);
    jd.addParameter(parameter);
}

/**
 * Replaces any query already set on the design.
 */
public void addQuery(String qry) throws Exception {
    JRDesignQuery query = new JRDesignQuery();
    query.setText(qry);
    jd.setQuery(query);
}

/**
 * Takes a name relative to the custom images folder, because addPageHeader prefixes that folder's
 * path.
 */
public void setSummaryHeaderIcon(String summaryHeaderIcon) {
this.summaryHeaderIcon = summaryHeaderIcon;
}

/**
 * With a non-null list this declares fields, adds the optional group, builds the page header and
 * then one detail band. The header must come first because it computes the excess_width the cells
 * reuse. When a group column is set, the caller's list is changed in place.
 */
public void addDetails(ArrayList columnIds,int tmpMaxWidth) throws Exception {

   if(columnIds == null) {
	return;
   }

   addFields(columnIds,tmpMaxWidth);

   if(group_column != null) {
	 addGroup(group_column);
	 // The header and detail loops below then skip the grouped column, leaving its value only in
	 // the group header.
	 columnIds.remove(group_column.COLUMN_ID);
   }

   addPageHeader(columnIds);
   JRDesignBand   band = new JRDesignBand();
   // Cells of height 0 stretch with their content and with the band, so each row grows to its
   // tallest cell.
   band.setHeight(3);
   int size = columnIds.size();

   JRDesignTextField textField = null;
   ColumnData   column = null;
   int startX = 0;
       int startY = 0;
   int width  = 0;
   String  type = null;
   String  element = null;
   JRDesignExpression expression = null;
   HorizontalTextAlignEnum alignment = getRightAlignment();
   byte border = 1;


   for (int i = 0; i < size; i++) {
	// Reset on each pass so a left-aligned text column does not leave the next numeric one
	// left-aligned.
	alignment = getRightAlignment();
	column = (ColumnData)col_details.get(columnIds.get(i));
	// Replacing special characters with XML references
	column.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(column.DISPLAY_NAME);
	element = "$F{" +  column.DISPLAY_NAME + "}";
	type = column.DATA_TYPE;
	expression = new JRDesignExpression();

	if("java.lang.Integer".equals(type)) {
		width = numberfield_size  + excess_width;
		 expression.setText(element + " == null ? new Integer(0) : " + element);
	}
	
	else if("java.lang.Long".equals(type)) {
		width = numberfield_size  + excess_width;
		 expression.setText(element + " == null ? new Long(0) : " + element);
	}
	else if("javax.lang.Memory".equals(type)) {
		// Memory fields are declared Long; the cell shows ReportUtil.convert of the value as a
		// String, and null shows 0 followed by b.
		type="java.lang.String";
		width = numberfield_size  + excess_width;
		expression.setText(element + " == null ? new Long(0) + \" b  \": com.adventnet.servicedesk.reports.utils.ReportUtil.convert("+element+".longValue())");
	}
	else  if("java.lang.String".equals(type)) {
		alignment = getLeftAlignment();
		width = textfield_size + excess_width;
		// Null or blank shows two spaces and the null text; otherwise two spaces and the value
		// with each <...> tag removed by a non-greedy regex, so <b>Open</b> shows as Open.
		expression.setText(element + " == null || " +element+ ".trim().equals(\"\") ? \"  \" + \""+default_null_value+"\" : \"  \" + " +element+ ".replaceAll(\"\\\\<.*?\\\\>\",\"\").toString()");
	}
	else if("javax.lang.Text".equals(type) || "java.lang.Object".equals(type)) {
	alignment = getLeftAlignment();
		// Text and Object columns get double width and the same tag stripping as String.
		width   = textfield_size;
		width   = width * 2;
		type = "java.lang.String";
		expression.setText(element + " == null || " +element+ ".trim().equals(\"\") ? \"  \" + \""+default_null_value+"\" : \"  \" + " + element + ".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
		width    = width +  excess_width;
	}
	else if("java.lang.Double".equals(type)) {
		width = numberfield_size + excess_width;
		// The escaped default currency text goes ahead of the formatted number for the cost
		// columns below.
		String currency =  ServiceDeskUtil.getInstance().getDefaultCurrency();
		String df = "\" "+ReportUtil.getInstance().escapeSpecialCharacters(currency) + "\"+"+DefaultReportCustomizer.formatDoubleCell(element);
		// Other Double cells show null as 0.0.
		expression.setText(element + " == null ? new Double(0.0) : " + element);
//to display "-" if cost is null or zero 
		if(column.DISPLAY_NAME.equals("Total Cost") ||column.DISPLAY_NAME.equals("Operational Cost") || column.DISPLAY_NAME.equals("Purchase Cost") || column.DISPLAY_NAME.equals("Current Book Value")){ 
		// Matches on the escaped display name; a non-zero cost becomes the currency text followed
		// by the DefaultReportCustomizer.formatDoubleCell output.
		expression.setText(element + " != null && "+element+" != 0 ? ( " +df+") : \"-\"");
		}
	}
	else if("java.sql.Time".equals(type)) {
			width   = timefield_size + excess_width;
			// Time values go through TimeFormat.format and are declared as String.
			expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+element+")");
			type = "java.lang.String";
	}
	else if("java.util.Date".equals(type)) {
			width   = datefield_size + excess_width;
			// The Long field holds milliseconds for java.util.Date; null and 0 both show the null
			// text, and other values are formatted with dformat in the US locale.
			expression.setText(element + " != null ? ( " + element + ".longValue() == 0 ? \""+default_null_value+"\" : new SimpleDateFormat(\"" + dformat + "\", Locale.US).format(new java.util.Date(" + element + ".longValue())) ) : \""+default_null_value+"\"");
			type = "java.lang.String";
	}
	else if("java.lang.Boolean".equals(type)) {
		width   = numberfield_size + excess_width;
		// Only Boolean.FALSE shows false; true and null both show true.
		expression.setText("Boolean.FALSE.equals(" + element + ") ? new Boolean(false):new Boolean(true)");
	}
	textField = new JRDesignTextField();
	// Cells start at height 0, stretch with content and band height, and print again when a row
	// overflows onto another page.
	textField.setStretchWithOverflow(true);
	textField.setPositionType(PositionTypeEnum.FLOAT);
	textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
    textField.setPrintWhenDetailOverflows(true);

    textField.getLineBox().setTopPadding(2);
	textField.getLineBox().setBottomPadding(2);

	// Only the first cell draws a left border, while every cell draws bottom and right borders, so
	// adjacent cells share one line and the rows form a grid.
	if(i==0) {
		textField.getLineBox().getLeftPen().setLineWidth(new Float(border));
		textField.getLineBox().getLeftPen().setLineColor(new Color(172, 213, 238));
	}
	
	textField.getLineBox().getBottomPen().setLineWidth(new Float(border));
	textField.getLineBox().getBottomPen().setLineColor(new Color(172, 213, 238));
	
	textField.getLineBox().getRightPen().setLineWidth(new Float(border));
	textField.getLineBox().getRightPen().setLineColor(new Color(172, 213, 238));
	textField.setPositionType(PositionTypeEnum.FLOAT);
	textField.setBlankWhenNull(true);
    textField.setMode(ModeEnum.OPAQUE);
	// Widths follow the same per-type rule as the header labels, so each cell sits under its
	// label.
	textField.setX(startX);
	textField.setY(startY);
	textField.setWidth(width);
	textField.setHeight(0);
	textField.setHorizontalTextAlign(alignment);
	textField.setStyle(normalStyle);
    textField.setForecolor(new Color(0, 0, 0));
    textField.setBackcolor(new Color(255, 255, 255));
	// type was switched to java.lang.String above for Memory, Text, Object, Time and Date, whose
	// expressions build text.
	expression.setValueClassName(type);
	textField.setExpression(expression);
	band.addElement(textField);
	startX = startX + width;
   }
   ((JRDesignSection)jd.getDetailSection()).addBand(band);
}

public HorizontalTextAlignEnum getLeftAlignment() {
    return HorizontalTextAlignEnum.LEFT;
}

public HorizontalTextAlignEnum getRightAlignment() {
    return HorizontalTextAlignEnum.RIGHT;
}

}
