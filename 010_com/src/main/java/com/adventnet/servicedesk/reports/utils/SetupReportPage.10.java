package com.adventnet.servicedesk.reports.utils;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;

import java.awt.Color;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

public class SetupReportPage
{
    private JasperDesign jd=null;
    private JasperDesign excelJasperDesign = null;
    private boolean customizedExcel = false;
    private JRDesignStyle normalStyle=null;
    private Vector dateColIndex = null;
    private Hashtable dateColformats = null;
    private int stextfield_size=130, textfield_size=190, datefield_size=100, timefield_size=100, numberfield_size=60;
    private String defaultNullValue = "NA";
    private String dformat = "MM-dd-yyyy HH:mm";
	private boolean summaryDisabled=true;

    private boolean disableLink = false;

    float right_border = 3;

    private DefaultReportCustomizer customizeObj = null;
    

    /*
     * Builds the detail band: one text field per result column (the group column is skipped),
     * formatted by column type and linked when an href is configured for the column.
     */
    public void addDetails(ResultSetMetaData rsm, ColumnData groupColumn, HashMap<Integer,ArrayList<String>> selectColumns) throws Exception {
    	
        // Both maps go from a lower-cased table name to a lower-cased column name to an href id.
        // That is why lookups below lower-case both names.
        HashMap<String, HashMap<String,Long>> hrefTableColumnMap = ReportUtil.getInstance().getHREFMap();
        HashMap<String, HashMap<String,Long>> apiModulehrefTableColumnMap = ReportDataUtil.getInstance().getApiFieldsHREFMap();
    	
        JRDesignBand band = new JRDesignBand();
        // Fields are created with height 0 and stretch relative to the band, so rows grow with
        // their content.
        band.setHeight(2);
        int startX=0;
        int startY=1;
        int width=0;
        int height=0;
        byte border=(byte)1;

        startX = startX+width;

        // The 40-pixel summary column exists only when summary is enabled. Otherwise width 0 makes
        // the first data column start at x=0.
        if(!summaryDisabled) width = 40;
		else width = 0;

        JRDesignTextField textField = null;
        JRDesignExpression expression = null;
        if(!summaryDisabled){
        textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
          textField.setStretchWithOverflow(true);
          textField.setPositionType( PositionTypeEnum.FLOAT );
          textField.setStretchType( StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT );
          textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
          textField.getLineBox().setTopPadding(2);
          textField.getLineBox().setBottomPadding(2);
          textField.setX(startX);
          textField.setY(startY);
          textField.setWidth(width);
          textField.setHeight(height);
          textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
          textField.setStyle(normalStyle);
          textField.setMode(ModeEnum.OPAQUE);
          // The summary cell is an opaque grey blank that holds a single space.
          textField.setBackcolor(new java.awt.Color(238,238,238));

          expression = new JRDesignExpression();
          expression.setValueClass(String.class);
          expression.setText("\" \"");
          textField.setExpression(expression);

        band.addElement(textField);
		}
        String element = null;
        String type = null;

        int count = rsm.getColumnCount();
        HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.RIGHT;
        // Declared outside the loop, so a custom format picked for one date column carries over to
        // later date columns that have no entry in dateColformats.
        String custom_date_format = dformat;
        for(int i=1;i<=count;i++) {
            // The group column gets no field and does not advance startX, so the remaining columns
            // close up with no gap.
            if(groupColumn != null && (i == groupColumn.COLUMN_INDEX)){
                continue;
            }

            alignment = HorizontalTextAlignEnum.LEFT;
            expression = new JRDesignExpression();
			boolean isHyperLinkSet = false;

            // Advance by the previous column's width before this column's width is chosen, so each
            // field starts where the last one ended. With the summary column on, the first data
            // column sits at x=40. If the next column is a Long of width 60, the column after it
            // starts at 100. If no type branch below matches, width keeps the previous column's
            // value.
            startX = startX+width;
            element = "$F{SDFIELD_"+i+"}";
            type = rsm.getColumnClassName(i);
            textField = new JRDesignTextField();
            
            
            // selectColumns is keyed by the 1-based result column index. Each list holds the table
            // name at position 0 and the column name at position 1.
            if((selectColumns!=null) && (selectColumns.get(i)!=null)){
            	String fieldTableName = selectColumns.get(i).get(0);
            	String fieldColumnName = selectColumns.get(i).get(1);
            	String fieldURL = null;
            	if(hrefTableColumnMap != null && fieldTableName != null && fieldColumnName != null && hrefTableColumnMap.get(fieldTableName.toLowerCase()) != null ){
            		Long hrefID = hrefTableColumnMap.get(fieldTableName.toLowerCase()).get(fieldColumnName.toLowerCase());
            		if( hrefID != null) {
            			fieldURL = ReportUtil.getInstance().getLinkURL(hrefID);
            		}
            	}
            	// The API-module map is checked second, so its URL replaces one found in the
            	// general href map when both match.
            	if(apiModulehrefTableColumnMap != null && fieldTableName != null && fieldColumnName != null && apiModulehrefTableColumnMap.get(fieldTableName.toLowerCase()) != null ){
            		Long hrefID = apiModulehrefTableColumnMap.get(fieldTableName.toLowerCase()).get(fieldColumnName.toLowerCase());
            		if( hrefID != null) {
            			fieldURL = ReportDataUtil.getInstance().getApiColumnLinkURL(hrefID);
            		}
            	}
    			
    			// Links are attached only to Long columns, and only when a URL was found and links
    			// are not disabled.
    			if( (fieldURL != null) && (!disableLink) && Long.class.getName().equals(type)){
   				textField.setForecolor(new java.awt.Color(0,0,255));
   				textField.setHyperlinkType( HyperlinkTypeEnum.REFERENCE );
  				textField.setHyperlinkTarget( HyperlinkTargetEnum.BLANK );
  					JRDesignExpression exp = new JRDesignExpression();
  					exp.setValueClassName( String.class.getName() );
  					String safeFieldName = "SDFIELD_"+i;
  					exp.setText(getURLString(fieldURL, safeFieldName));
  				textField.setHyperlinkReferenceExpression(exp);
        isHyperLinkSet = true;
    }

            }

            // Columns listed in dateColIndex are formatted as dates before any class-name check,
            // whatever their JDBC type.
            if(dateColIndex != null && dateColIndex.contains(new Integer(i))) {
                if(dateColformats != null) {
                    custom_date_format = (dateColformats.get(new Integer(i))==null)?custom_date_format:(String)dateColformats.get(new Integer(i));
                }
                width = datefield_size;


                    expression.setText(customizeObj.formatDateCell(element, defaultNullValue, custom_date_format, i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;             }else if("java.lang.Integer".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);


                    expression.setText(customizeObj.formatIntegerCell(element, i));
                    alignment = HorizontalTextAlignEnum.RIGHT;             }else if("java.lang.Long".equals(type)){
                type = "java.lang.String";
                width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);

                // A linked Long cell shows defaultNullValue for null or 0. Otherwise it shows the
                // value as a String, which matches the String value class set just above.
                if(isHyperLinkSet){
                    expression.setText(element+" == null || "+element+" == 0 ? \""+defaultNullValue+"\" : "+element+".toString()");
                }else{

                    expression.setText(customizeObj.formatLongCell(element, i));
                }

                    alignment = HorizontalTextAlignEnum.RIGHT;             }else if("java.lang.String".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);


                    expression.setText(customizeObj.formatStringCell(element, defaultNullValue, i));             }else if("java.lang.Double".equals(type)){
                type = "java.lang.String";
                String df="com.adventnet.servicedesk.reports.utils.DoubleFormat.format";
                width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);


                    expression.setText(DefaultReportCustomizer.formatDoubleCell(element, i));
                    alignment = HorizontalTextAlignEnum.RIGHT;             }else if("java.sql.Time".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), timefield_size);


                    expression.setText(customizeObj.formatTimeCell(element, i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;             }else if("java.math.BigDecimal".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);


                    expression.setText(customizeObj.formatBigDecimalCell(element, i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;             }else if("java.util.Date".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), datefield_size);


                    expression.setText(customizeObj.formatDateCell(element, defaultNullValue, dformat, i));
                    type = "java.lang.String";             }else if("java.lang.Boolean".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);


                    // BLOB is detected by the database type name rather than by the Java class
                    // name.
                    expression.setText(customizeObj.formatBooleanCell(element, defaultNullValue));             }else if("java.sql.Clob".equals(type) || "BLOB".equals(rsm.getColumnTypeName(i)) || "java.lang.Object".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), textfield_size);


                    expression.setText(customizeObj.formatTextCell(element, defaultNullValue, i));
                    type = "java.lang.String";             }else if("java.sql.Timestamp".equals(type) || "java.sql.Date".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);

                    expression.setText(customizeObj.formatOtherCell(element, defaultNullValue, i));
                    type = "java.lang.String";             }else if("[B".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);

            }

        textField.setBlankWhenNull(true);
		
		
			
		// The key is derived from the column label so exporters can find the field for each
		// column.
		textField.setKey(ReportExporterConstants.getKey("ReportColumnDetails", rsm.getColumnLabel(i)));

        textField.setStretchWithOverflow(true);
        textField.setPositionType( PositionTypeEnum.FLOAT );
        textField.setStretchType( StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT );
        textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
        textField.getLineBox().setTopPadding(customizeObj.getTopPadding());
        textField.getLineBox().setBottomPadding(customizeObj.getBottomPadding());
        textField.getLineBox().setLeftPadding(customizeObj.getLeftPadding());
        textField.getLineBox().setRightPadding(customizeObj.getRightPadding());
        textField.getLineBox().getRightPen().setLineWidth(right_border);
        textField.setX(startX);
        textField.setY(startY);
        textField.setWidth(width);
        textField.setHeight(height);
        textField.setHorizontalTextAlign(alignment);
        textField.setStyle(normalStyle);
        textField.setMode(ModeEnum.OPAQUE);
		textField.setBackcolor(customizeObj.getCellBackgroundColor());
		textField.getLineBox().getPen().setLineWidth((float)customizeObj.getCellBorder());
		textField.getLineBox().getRightPen().setLineColor(customizeObj.getCellRightBorderColor());
		textField.getLineBox().getLeftPen().setLineColor(customizeObj.getCellLeftBorderColor());
		textField.getLineBox().getTopPen().setLineColor(customizeObj.getCellTopBorderColor());
		textField.getLineBox().getBottomPen().setLineColor(customizeObj.getCellBottomBorderColor());
        // The value class comes from type, so every branch that returns formatted text must first
        // reset type to java.lang.String.
        expression.setValueClassName(type);
        textField.setExpression(expression);

        band.addElement(textField);
    }
        ((JRDesignSection)jd.getDetailSection()).addBand(band);
        // The Excel design gets a clone so the two designs do not share one band object.
        if(customizedExcel){
			((JRDesignSection)excelJasperDesign.getDetailSection()).addBand((JRBand)band.clone());
		}
    }

	/**
	 * Set this before addDetails. When it is true, excelJasperDesign must already hold a design to
	 * receive the band.
	 */
	public void setCustomizedExcel(boolean customizedExcel) {
		this.customizedExcel = customizedExcel;
	}
}
