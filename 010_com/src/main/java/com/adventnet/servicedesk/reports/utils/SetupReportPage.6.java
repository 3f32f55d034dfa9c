package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;

import java.awt.Color;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;
import net.sf.jasperreports.engine.util.JRStringUtil;

/**
 * <p>
 * The <code>SetupReportPage</code> class is responsible for setting up the appropriate JasperDesign objects
 * and attributes of the objects that are helpful to generate the regular and customized excel format for Report Export.
 * </p>
 * 
 */
public class SetupReportPage 
{
	
/**
 * jd always receives the page header. excelJasperDesign is touched only when customizedExcel is
 * true, so it may stay null otherwise.
 */
private JasperDesign jd = null, excelJasperDesign = null;
    
//flag to indicate that the bands are also copied to the customized excel design
private boolean customizedExcel = false;

//boldStyle is used for field header
private JRDesignStyle boldStyle = null;
//mapping between the column id and the column meta-data
private HashMap col_details=null;

/**
 * Holds 1-based JDBC column indexes as Integer values. It is consulted only for column classes
 * that no named branch matches, giving them the date width instead of the number width.
 */
private Vector dateColIndex=null;

//the default width of fields which are of type String,Text,Clob,Date,Time,Timestamp,Integer and all other types
private int stextfield_size = 130;
private int textfield_size = 190;
private int datefield_size = 100;
private int timefield_size = 100;
private int numberfield_size = 60;  

//we want to summary field to be the first field in the detail band
//boolean flag to show or hide summary field
private boolean summaryDisabled = true;

//width of the right border of the header fields
float right_border = 3;

//Customize report
private DefaultReportCustomizer customizeObj = null;

/**
 * Method that creates the page header with one column header for each column of the result set.
 * 
 * @param rsm The ResultSetMetaData is used to obtain comprehensive information about the objects in the ResultSet
 * @param groupColumn The column used for grouping; it gets no header field.
 * @param needPageHeader The boolean flag to indicate the need for the page header.
 * @throws Exception General Exception.
 */
public void addPageHeader(ResultSetMetaData rsm ,ColumnData groupColumn,boolean needPageHeader) throws Exception
{
    float border = 1;
    
    int startX= 0, startY = 1, width=0,height=0;

    //set the width of the field
    startX = startX + width;
    // The first header starts after the summary cell. It is 0 wide when the summary is disabled,
    // so column one starts at x=0. It is 40 wide when enabled, so column one starts at x=40, and a
    // following String column of width 130 starts at x=170.
    width = (summaryDisabled)?0:40;
    
    //create the Band object
    JRDesignBand band1 = new JRDesignBand();
    // Header fields are created with height 0 in a band only 5 high. They depend on stretching to
    // show their text, so keep the stretch and text-adjust settings if the heights change.
    band1.setHeight(5);
    
    JRDesignTextField textField= null;
    JRDesignExpression expression = null;
    
    if(!summaryDisabled) {
    //create the TextField object for summary
        textField = new JRDesignTextField();
	//set the stretch overflow property
        textField.setStretchWithOverflow(true);
	//set the position type property
        textField.setPositionType(PositionTypeEnum.FLOAT);
	
	// Whether the header is reprinted when a detail row overflows onto a new page follows the
	// report-wide setting.
	textField.setPrintWhenDetailOverflows (ReportUtil.getInstance().isPrintOverFlowEnabled()); 
        //set the top,bottom paddings
        textField.getLineBox().setTopPadding(2);
        textField.getLineBox().setBottomPadding(2);
        
        //Border settings
        textField.getLineBox().getBottomPen().setLineWidth(border);
        // A 3-wide white right pen on a coloured, opaque cell draws a visible gap between
        // neighbouring headers.
        textField.getLineBox().getRightPen().setLineWidth(right_border);
        
        //set the stretch type property
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        
        //set the blank when null property
        textField.setBlankWhenNull(true);
        
        //set the x,y coordinates
        textField.setX(startX);    
        textField.setY(startY);
        
        //set the width
        textField.setWidth(width);
        
        //set the height
        textField.setHeight(height);
        
        //set the style
        textField.setStyle(boldStyle);
        
        //set the mode
        textField.setMode(ModeEnum.OPAQUE);
        
        //set the horizontal allignment property
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
	
	java.awt.Color textBGcolor = new java.awt.Color(213,222,238);
        textField.setBackcolor(textBGcolor);
        java.awt.Color textForecolor = new java.awt.Color(0,0,0);
        textField.setForecolor(textForecolor);
        java.awt.Color linecolor = new java.awt.Color(255,255,255);
        textField.getLineBox().getRightPen().setLineColor(linecolor);
      
        //create the JRDesignExpression object
        expression = new JRDesignExpression();
        
	//Sets the name of the class for this expression's value
        expression.setValueClassName("java.lang.String");
        
        //Sets the text for this JRDesignExpression
        expression.setText("\" \"");
        
        //set the expression
        textField.setExpression(expression);
        
        //add the element to the first band
        band1.addElement(textField);
    }
    
    String type = null;
    int count = rsm.getColumnCount();
	
	for(int i = 1 ; i <= count ;i++)
        {
            // The group column gets no header. Because startX is not advanced for it, the next
            // header closes up with no gap.
            if(groupColumn!=null && i == groupColumn.COLUMN_INDEX){
                    continue;
            }
	
	//set the alignment of the field
	HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.LEFT;
				
	//get the class name of the column
	type = rsm.getColumnClassName(i);
	

	//set the width of the field
        startX = startX + width;
	// startX has just taken the previous column's width, so width must be reassigned only after
	// that addition. Swapping the two steps would overlap or misplace the headers.
	if("java.lang.String".equals(type))
        width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
	
        else if("java.math.BigDecimal".equals(type))
            width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);

	else if("java.sql.Clob".equals(type)||"BLOB".equals(rsm.getColumnTypeName(i))||"java.lang.Object".equals(type))
	{
        // Large-object columns get the widest default. BLOB is matched by database type name, not
        // by class name.
        width = customizeObj.getWidth(rsm.getColumnName(i), textfield_size);
		
	}
	else if("java.sql.Timestamp".equals(type)||"java.sql.Date".equals(type))
	{
        width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
	}
	
	else if("java.util.Date".equals(type))
	{
            alignment = HorizontalTextAlignEnum.LEFT;
            width = customizeObj.getWidth(rsm.getColumnName(i), datefield_size);
	}

        else if("java.lang.Boolean".equals(type))
        {
            // Unlike the other branches, the Boolean width does not go through the customizer, so
            // a customized width never applies to Boolean columns.
            width = numberfield_size;
            alignment = HorizontalTextAlignEnum.LEFT;
        }

	else if("java.sql.Time".equals(type))
	{
        width = customizeObj.getWidth(rsm.getColumnName(i), timefield_size);
        // Time columns and unmatched types are right aligned. BigDecimal keeps the default left
        // alignment in this variant.
        alignment = HorizontalTextAlignEnum.RIGHT;
	}
        else if("[B".equals(type))
        {
        width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
        }
	else
	{
	//other types are right aligned; known date columns get the date width
        if(dateColIndex!=null && dateColIndex.contains(new Integer(i)))
        {
        // contains() compares Integer values, so a freshly boxed index matches the stored one. The
        // width here is also not customized.
        width = datefield_size;
        }
        else
        {
        width = numberfield_size;
        }
        alignment = HorizontalTextAlignEnum.RIGHT;
	}
                     	
        //create the TextField object
        textField = new JRDesignTextField();
	//set the key
	//key(columnName) is used to identify the detail fields.
	textField.setKey(ReportExporterConstants.getKey("ReportColumnHeader",rsm.getColumnLabel(i)));
        //set the stretch overflow property
	
	textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		
	//set the position type property
	textField.setPositionType(PositionTypeEnum.FLOAT);

		//breaks the text and displays it with continuation to new page
		textField.setPrintWhenDetailOverflows (ReportUtil.getInstance().isPrintOverFlowEnabled());
	
	
        //set the left,right,top,bottom paddings
	textField.getLineBox().setTopPadding(customizeObj.getTopPadding());
	textField.getLineBox().setBottomPadding(customizeObj.getBottomPadding());
	
        //Border settings
        textField.getLineBox().getBottomPen().setLineWidth(border);
        textField.getLineBox().getRightPen().setLineWidth(right_border);
	textField.getLineBox().setLeftPadding(customizeObj.getLeftPadding());
	textField.getLineBox().setRightPadding(customizeObj.getRightPadding());
		
        //set the stretch type property
	textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        
        //set the blank when null property
        textField.setBlankWhenNull(true);

	//set the x,y coordinates
	textField.setX(startX);    
	textField.setY(startY);

	//set the width
	textField.setWidth(width);

        //set the height
	textField.setHeight(height);

	//set the style
	textField.setStyle(boldStyle);
        
	//set the mode
	textField.setMode(ModeEnum.OPAQUE);
	
	//set the horizontal allignment property
	textField.setHorizontalTextAlign(alignment);
             
        // Header colour comes from the customizer in this variant. The list variant below uses a
        // fixed colour.
        java.awt.Color textBGcolor = customizeObj.getColumnBackgroundColor();
	textField.setBackcolor(textBGcolor);
    	java.awt.Color textForecolor = new java.awt.Color(0,0,0);
    	textField.setForecolor(textForecolor);
        java.awt.Color lineColorF = new java.awt.Color(255,255,255);
        textField.getLineBox().getRightPen().setLineColor(lineColorF);

	//create the JRDesignExpression object
	expression = new JRDesignExpression();
	//Sets the name of the class for this expression's value
	expression.setValueClassName("java.lang.String");
	//Sets the text for this JRDesignExpression
        String safeColumnLabel = rsm.getColumnLabel(i);
        // The label is turned into a safe alias, then escaped as a Java string literal. A quote or
        // backslash in a column label therefore cannot end the literal inside the generated
        // expression, which calls getSafeAlias again when the report is filled.
        safeColumnLabel = ReportUtil.getInstance().getSafeColumnAlias(safeColumnLabel);
	expression.setText("com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().getSafeAlias(\""+JRStringUtil.escapeJavaStringLiteral(safeColumnLabel)+"\")");
	
	//set the expression
	textField.setExpression(expression);
		
	//add the element to the first band
	band1.addElement(textField);
        
    }
    
    //set the band to be the Page Header object
    jd.setPageHeader(band1);
	
	if(customizedExcel)
	{
	// The excel design gets its own clone of the band, so later changes to one design's header do
	// not alter the other.
	excelJasperDesign.setPageHeader((JRBand)band1.clone());
	}
	
}

/**
 * Method that creates the page header with the size of the texfield taken from the data type of each column in the given list.
 * @param ch The list of column ids whose details are looked up in the column details map.
 * @param needPageHeader The boolean flag to indicate the need for the page header.
 * @throws java.lang.Exception
 */
public void addPageHeader(ArrayList ch,boolean needPageHeader) throws Exception
{
    float border = 1;
    
    int startX= 0, startY = 1, width=0,height=0;

    //set the width of the field
    startX = startX + width;
    width = (summaryDisabled)?0:40;
    
    //create the Band object
    JRDesignBand band1 = new JRDesignBand();
    band1.setHeight(5);
    
    JRDesignTextField textField= null;
    JRDesignExpression expression = null;
    
    if(!summaryDisabled)
	{//create the TextField object for summary
        textField = new JRDesignTextField();
	//set the position type property
        textField.setPositionType(PositionTypeEnum.FLOAT);
        // Only this variant keys the summary cell, as "HeaderSummary".
        textField.setKey("HeaderSummary");
		
		textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		
		textField.setPrintWhenDetailOverflows (ReportUtil.getInstance().isPrintOverFlowEnabled());
		
        //set the top,bottom paddings
        textField.getLineBox().setTopPadding(2);
        textField.getLineBox().setBottomPadding(2);
        
        //Border settings
        textField.getLineBox().getBottomPen().setLineWidth(border);
        textField.getLineBox().getRightPen().setLineWidth(right_border);
        
        //set the stretch type property
        textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
        
        //set the blank when null property
        textField.setBlankWhenNull(true);
        
        //set the x,y coordinates
        textField.setX(startX);    
        textField.setY(startY);
        
        //set the width
        textField.setWidth(width);
        
        //set the height
        textField.setHeight(height);
        
        //set the style
        textField.setStyle(boldStyle);
	
        
        //set the mode
        textField.setMode(ModeEnum.OPAQUE);
        java.awt.Color textBGcolor = new java.awt.Color(255,255,255);
        textField.setBackcolor(textBGcolor);
        
        //set the horizontal allignment property
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		java.awt.Color textHeaderBGcolor = new java.awt.Color(213,222,238);
        textField.setBackcolor(textHeaderBGcolor);
        java.awt.Color textForecolor = new java.awt.Color(0,0,0);
        textField.setForecolor(textForecolor);
        java.awt.Color lineColor = new java.awt.Color(255,255,255);
        textField.getLineBox().getRightPen().setLineColor(lineColor);
        //create the JRDesignExpression object
        expression = new JRDesignExpression();
        
	//Sets the name of the class for this expression's value
        expression.setValueClassName("java.lang.String");
        
        //Sets the text for this JRDesignExpression
        expression.setText("\" \"");
        
        //set the expression
        textField.setExpression(expression);
        
        //add the element to the first band
        band1.addElement(textField);
    }
    
    
    ColumnData c = null;
    // Entries of ch are keys into col_details, and their order gives the left-to-right header
    // order. col_details must be set before this runs whenever ch is non-empty.
    for(int i =0 ; i < ch.size() ; i++)
	{
	//set the alignment of the field
	HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.LEFT;
	c =(ColumnData) col_details.get(ch.get(i));
        // A key with no entry in col_details is skipped without advancing startX, so it leaves no
        // gap.
        if(c!=null)
	{//set the width of the field
		
        //escape the special characters of the display name
        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
        // DISPLAY_NAME was overwritten in the shared ColumnData just above, so everything that
        // later reads col_details sees the escaped name.
        startX = startX + width;
	// This variant uses only the fixed default widths. The customizer is never consulted.
	if("java.lang.String".equals(c.DATA_TYPE) || "java.sql.Timestamp".equals(c.DATA_TYPE))
        width = stextfield_size;
	
	else if("javax.lang.Text".equals(c.DATA_TYPE)||"java.sql.Clob".equals(c.DATA_TYPE)||"java.lang.Object".equals(c.DATA_TYPE))
	{
        width = textfield_size;
		
	}
	
	else if("java.util.Date".equals(c.DATA_TYPE))
	{
            width = datefield_size;
            alignment = HorizontalTextAlignEnum.LEFT;
	}
	
	else if("java.sql.Time".equals(c.DATA_TYPE))
	{
            width = timefield_size;
            alignment = HorizontalTextAlignEnum.RIGHT;
	}
	else if("java.lang.Boolean".equals(c.DATA_TYPE))
	{
            width = numberfield_size;
            alignment = HorizontalTextAlignEnum.LEFT;
	}
	else
	{
        alignment = HorizontalTextAlignEnum.RIGHT;
        width = numberfield_size;
	}
                     	
        //create the TextField object
        textField = new JRDesignTextField();
	//set the key
        textField.setKey(ReportExporterConstants.getKey("ReportColumnHeader",c.DISPLAY_NAME));
	
        //set the stretch overflow property
		textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		
	//set the position type property
        textField.setPositionType(PositionTypeEnum.FLOAT);

		textField.setPrintWhenDetailOverflows (ReportUtil.getInstance().isPrintOverFlowEnabled());
	
        //set the left,right,top,bottom paddings
        textField.getLineBox().setTopPadding(2);
        textField.getLineBox().setBottomPadding(2);
		
        //Border settings
        textField.getLineBox().getBottomPen().setLineWidth(border);
        textField.getLineBox().getRightPen().setLineWidth(right_border);
        textField.getLineBox().setLeftPadding(2);
        textField.getLineBox().setRightPadding(2);
		
        //set the stretch type property
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
		
        //set the blank when null property
        textField.setBlankWhenNull(true);
		
        //set the x,y coordinates
        textField.setX(startX);    
        textField.setY(startY);
		
        //set the width
        textField.setWidth(width);
		
        //set the height
        textField.setHeight(height);
		
        //set the style
        textField.setStyle(boldStyle);
		
        //set the mode
        textField.setMode(ModeEnum.OPAQUE);
        
        java.awt.Color textBGcolor = new java.awt.Color(255,255,255);
        textField.setBackcolor(textBGcolor);
		
        //set the horizontal allignment property
        textField.setHorizontalTextAlign(alignment);
        java.awt.Color textFieldBGcolor = new java.awt.Color(213,222,238);
        textField.setBackcolor(textFieldBGcolor);
        java.awt.Color textForecolor = new java.awt.Color(0,0,0);
        textField.setForecolor(textForecolor);
        java.awt.Color lineColor = new java.awt.Color(255,255,255);
        textField.getLineBox().getRightPen().setLineColor(lineColor);
		
        //create the JRDesignExpression object
        expression = new JRDesignExpression();
        //Sets the name of the class for this expression's value
        expression.setValueClassName("java.lang.String");
        //Sets the text for this JRDesignExpression

        //turn the escaped '<' and '>' back before replacing the vulnerable characters
        String columnDisplayName = c.DISPLAY_NAME;
        // Only the escaped angle brackets are restored before replaceVulnarableChar runs. The
        // header key above was built from the escaped name, so the key and the displayed text can
        // differ for names containing them.
        columnDisplayName=columnDisplayName.replaceAll("&lt;", "<");
        columnDisplayName=columnDisplayName.replaceAll("&gt;", ">");

        columnDisplayName =  StringUtil.getInstance().replaceVulnarableChar(columnDisplayName);
        // The sanitized name is placed between double quotes as a literal in the expression text,
        // so whatever getSafeFieldName returns must not contain an unescaped double quote.
        expression.setText("\""+ReportUtil.getInstance().getSafeFieldName(columnDisplayName)+"\"");

        //set the expression
    
        textField.setExpression(expression);
        //add the element to the first band
        band1.addElement(textField);
	}
    }
	
    //set the band to be the Page Header object
    jd.setPageHeader(band1);
	
	if(customizedExcel)
	{
	// The excel design receives its own clone of the header band, as in the result-set variant.
	excelJasperDesign.setPageHeader((JRBand)band1.clone());
	}
}

}
