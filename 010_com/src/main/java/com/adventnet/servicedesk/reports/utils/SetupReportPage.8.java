package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalImageAlignEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OnErrorTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

public class SetupReportPage{

    private JasperDesign jd=null;
    private JasperDesign excelJasperDesign=null;
    private boolean customizedExcel = false;
    private JRDesignStyle normalStyle=null,titleBoldStyle=null;
    private HashMap col_details=null;
    private String createdOni18n="Created on";
    private String totalRecordi18n = "Total records";
    private int max_width=0,column_width=0;
    private String logo = "CompanyLogo.gif";
    private Object dateColumn = null;
    private String dformat ="MM-dd-yyyy HH:mm"; // No I18N
    private int logox=0,logo_width=0;

	/**
	 * Builds the title band of the report: optional chart, logo, organization name,
	 * title, generation info, record total, optional date range and migration notice.
	 */
	public void addOrganization(String orgname,String generationInfo, boolean attachGraph,Locale locale,Boolean isAPI)throws Exception
    {
		ReportUtil reportUtil = ReportUtil.getInstance();
        int chartWidth = ((Integer) reportUtil.getReportSettingVariables().get("chartWidth")).intValue();
    	int chartHeight = ((Integer) reportUtil.getReportSettingVariables().get("chartHeight")).intValue();
        
    	SDResourceBundle bnd=new SDResourceBundle(locale);

        JRDesignBand band = new JRDesignBand();

        if(attachGraph)
        {
            if(chartWidth > max_width)
            {
            jd.setPageWidth(chartWidth+25);
            if(customizedExcel)
            {
                 excelJasperDesign.setPageHeight(chartWidth+25);
            }
            }


            // The header rows take up the top 140 px, and the chart starts at 153. For example, a
            // chartHeight of 300 gives a band of 470, so the chart ends at 453 with 17 px below
            // it.
            band.setHeight(chartHeight + 140 + 30);
            JRDesignImage chartImage = new JRDesignImage(new JasperDesign());
            if(column_width>chartWidth)
            {
                // Centres the chart under the columns when the columns are wider. For example, a
                // column_width of 800 and a chartWidth of 500 give x = 400 - 250 = 150.
                chartImage.setX(column_width/2-chartWidth/2);
            }
            else
            {
                 chartImage.setX(0);
            }

            chartImage.setY(140 + 13);

            chartImage.setWidth(chartWidth);
            chartImage.setHeight(chartHeight);

            chartImage.setLazy(false);
            chartImage.setHorizontalImageAlign(HorizontalImageAlignEnum.CENTER);
            chartImage.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
            chartImage.setOnErrorType(OnErrorTypeEnum.BLANK);
            chartImage.setScaleImage(ScaleImageEnum.CLIP);
            chartImage.setKey("chart");
            JRDesignExpression expression = new JRDesignExpression();
            expression.setValueClass(InputStream.class);
            // The chart arrives as a Base64 text parameter named graph and is decoded into an
            // InputStream only when the report is filled.
            expression.setText("new java.io.ByteArrayInputStream(org.apache.commons.codec.binary.Base64.decodeBase64($P{graph}.getBytes()))");
            chartImage.setExpression(expression);
            JRDesignExpression expression1 = new JRDesignExpression();
            expression1.setValueClass(Boolean.class);
            // Suppresses the chart when the graph parameter is null. With OnErrorType BLANK, an
            // image that fails to load also leaves an empty area instead of failing the fill.
            expression1.setText("$P{graph} != null ? Boolean.TRUE : Boolean.FALSE");
            chartImage.setPrintWhenExpression(expression1);
            band.addElement(chartImage);
        }
        else
        {
            // The fixed height leaves room for the lowest possible closing line at y 164.
            band.setHeight(175);
        }


        JRDesignExpression expression = new JRDesignExpression();
        // The logo is drawn only if its file exists. Its path is embedded as a quoted string
        // literal, so backslashes are escaped first.
        if(logo !=null && new File(logo).exists()){//No i18 No I18N
        try{
            JRDesignImage logoImage = new JRDesignImage(new JasperDesign());
            logoImage.setX(logox);
            logoImage.setY(11);
            logoImage.setWidth(logo_width);
            logoImage.setHeight(40);
            logoImage.setHorizontalImageAlign(HorizontalImageAlignEnum.LEFT);
            logoImage.setLazy(false);
            logoImage.setOnErrorType(OnErrorTypeEnum.BLANK);
            logoImage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
            logoImage.setKey("OrgLogo");
            expression.setText("\""+ReportUtil.escapeBackslash(logo)+"\"");//No I18N
            logoImage.setExpression(expression);
            band.addElement(logoImage);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        }

        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setKey("OrgName");
        
        // The organization name starts where the logo ends. Its width is reduced by logo_width so
        // its right edge lines up with the other rows.
        textField.setX(logo_width);

        textField.setY(11);
        // Every full-width row uses chartWidth when a chart is attached and wider than the
        // columns, and column_width otherwise. Keep this rule the same for all rows so their edges
        // match.
        if((attachGraph)&&(chartWidth > column_width))
        {
            textField.setWidth(chartWidth-logo_width);
        }
        else
        {
            textField.setWidth(column_width-logo_width);
        }
        textField.setHeight(50);
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
        textField.setStyle(titleBoldStyle);
        expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        expression.setText("\""+ReportUtil.getInstance().getSafeFieldName(ReportUtil.getInstance().escapeSpecialCharacters(orgname))+"\"");//No I18N
        textField.setExpression(expression);
        band.addElement(textField);

        JRDesignLine line = new JRDesignLine();
        line.setX(0);
        line.setY(66);
        
        if((attachGraph)&&(chartWidth > column_width))
        {
            line.setWidth(chartWidth);
        }
        else
        {
           line.setWidth(column_width);
        }
        line.setHeight(1);
        line.setMode(ModeEnum.OPAQUE);
        line.setForecolor(new Color(115,157,213));
        band.addElement(line);
        int centerx = (int)column_width/2;
        textField = new JRDesignTextField();
        textField.setKey("ReportTitle");
        textField.setBlankWhenNull(true);
        textField.setX(0);
        textField.setY(68);
        if((attachGraph)&&(chartWidth > column_width))
        {
            textField.setWidth(chartWidth);
        }
        else
        {
            textField.setWidth(column_width);
        }
        textField.setHeight(20);
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
        textField.setForecolor(new Color(41,89,148));
        textField.setStyle(titleBoldStyle);
        expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        expression.setText("$P{title}");
        textField.setExpression(expression);
        band.addElement(textField);
        
        textField = new JRDesignTextField();
        textField.setKey("ReportGeneratedBy");
        textField.setBlankWhenNull(true);
        textField.setX(0);
        textField.setY(90);
        if((attachGraph)&&(chartWidth > column_width))
        {
            textField.setWidth(chartWidth);
        }
        else
        {
            textField.setWidth(column_width);
        }
        textField.setHeight(15);
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
        textField.setStyle(normalStyle);
        expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        // Falls back to the thread-local user when no service desk user is set. The id is written
        // into the expression text as a literal.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        if(userID == null)
        {
           userID = MDHThreadLocal.getUserId();
        }
        
		// Each text value is spliced into a Java string literal inside the expression, so it is
		// escaped first. The creation time is computed when the report is filled, not at design
		// time.
		expression.setText("\""+ReportUtil.getInstance().getSafeFieldName(ReportUtil.getInstance().escapeSpecialCharacters(generationInfo))+"  \" + \""+ReportUtil.getInstance().getSafeFieldName(createdOni18n)+" : \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized(new java.util.Date().getTime(), \""+ReportUtil.getInstance().getSafeFieldName(dformat)+"\",Long.valueOf("+userID+") )");//NO I18N
        textField.setExpression(expression);
        band.addElement(textField);
        
        textField = new JRDesignTextField();
        textField.setKey("ReportTotalRecords");
        textField.setBlankWhenNull(true);
        // REPORT evaluation delays this field until all rows are counted, so REPORT_COUNT holds
        // the final total.
        textField.setEvaluationTime(EvaluationTimeEnum.REPORT);
        textField.setX(0);
        textField.setY(107);
        if((attachGraph)&&(chartWidth > column_width))
        {
            textField.setWidth(chartWidth);
        }
        else
        {
            textField.setWidth(column_width);
        }
        textField.setHeight(15);
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
        textField.setStyle(normalStyle);
        textField.setForecolor(new Color(0,0,0));		//No I18N
        expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        // API reports take the record count from a parameter instead of REPORT_COUNT
      if(isAPI){//No i18 No i18n
        	expression.setText("\""+ReportUtil.getInstance().getSafeFieldName(totalRecordi18n)+" : \" + $P{CUSTOM_REPORT_COUNT}");//No I18N    
        }
        else{
        	expression.setText("\""+ReportUtil.getInstance().getSafeFieldName(totalRecordi18n)+" : \" + $V{REPORT_COUNT}");//No I18N
        }
        textField.setExpression(expression);
        band.addElement(textField);

        //filter data showing in report header
        ColumnData date_col=null;//No I18N
        if(col_details!=null)
        {
            // The date range row appears only when dateColumn maps to a ColumnData in col_details.
            date_col = (ColumnData)col_details.get(dateColumn);
        }    
        
        if(date_col!=null)//No I18N
        {
            // This escapes the display name in place, so the ColumnData kept in col_details holds
            // the escaped name afterwards.
            date_col.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(date_col.DISPLAY_NAME);
            textField = new JRDesignTextField();
            textField.setBlankWhenNull(true);
            textField.setEvaluationTime(EvaluationTimeEnum.REPORT);
            textField.setX(0);
            textField.setY(124);
            if((attachGraph)&&(chartWidth > column_width))
            {
                textField.setWidth(chartWidth);
            }
            else
            {
                textField.setWidth(column_width);
            }
            textField.setHeight(15);
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            textField.setStyle(normalStyle);
            textField.setForecolor(new Color(0,0,0));		//No I18N
            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            // The fromdate and todate parameters must be supplied, because longValue() is called
            // on both of them.
            expression.setText("\""+ReportUtil.getInstance().getSafeFieldName(date_col.DISPLAY_NAME)+ " : "+ReportUtil.getInstance().getSafeFieldName(bnd.getString("sdp.common.date.from"))+" "+"\" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{fromdate}.longValue() ,\""+ReportUtil.getInstance().getSafeFieldName(dformat)+"\",Long.valueOf("+userID+")) + \" "+ReportUtil.getInstance().getSafeFieldName(bnd.getString("sdp.common.date.to"))+" "+"\" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{todate}.longValue() ,\""+ReportUtil.getInstance().getSafeFieldName(dformat)+"\",Long.valueOf("+userID+"))");//NO I18N
            textField.setExpression(expression);
            band.addElement(textField);
        }

        String requestUDFMigrationInProgressMsg = null;
        // The config value defaults to "true" when absent, so the notice shows only when the flag
        // is explicitly "false".
        String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId+""+"_moduleID"); //No I18N
        // The notice applies when the report module is unknown or is one of the request report
        // modules.
        if("false".equals(isRequestUDFMigrationCompleted) && (moduleId == null || ReportUtil.getInstance().getRequestReportModuleIds().contains(moduleId)) ) {
            requestUDFMigrationInProgressMsg = bnd.getString("report.requestudfmigration.notcompleted.msg");
            
            JRDesignTextField udfMigrationMsgTxtField = new JRDesignTextField();
            udfMigrationMsgTxtField.setX(0);
            // The notice takes the slot at 124 when there is no date row, and otherwise moves 20
            // px down to 144.
            if(date_col==null){                
                udfMigrationMsgTxtField.setY(124);
            }else {
                udfMigrationMsgTxtField.setY(144);
            }
            
            // This row spans max_width, unlike the other rows, which use the chart or column
            // width.
            udfMigrationMsgTxtField.setWidth(max_width);
            udfMigrationMsgTxtField.setHeight(20);
            udfMigrationMsgTxtField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            
            JRDesignExpression udfMigrationMsgExpression = new JRDesignExpression();
            udfMigrationMsgExpression.setValueClass(String.class);
            udfMigrationMsgExpression.setText("\""+ReportUtil.getInstance().getSafeFieldName(requestUDFMigrationInProgressMsg)+"\"");//No I18N
            udfMigrationMsgTxtField.setExpression(udfMigrationMsgExpression);            
            band.addElement(udfMigrationMsgTxtField);
        }
        

        line = new JRDesignLine();
        line.setX(0);
        
        // The closing line sits below whichever optional rows were added: 124 with neither, 144
        // with one, and 164 with both.
        if( (date_col==null) && (requestUDFMigrationInProgressMsg == null) ){
            line.setY(124);
        }else if( (date_col!=null) && (requestUDFMigrationInProgressMsg != null) ){
            line.setY(164);
        }else{
            line.setY(144);
        }
         
        if((attachGraph)&&(chartWidth > column_width))
        {
            line.setWidth(chartWidth);
        }
        else
        {
            line.setWidth(column_width);
        }
        line.setHeight(1);
        line.setMode(ModeEnum.OPAQUE);
        line.setForecolor(new Color(115,157,213));
        band.addElement(line);
       jd.setTitle(band);
       if(customizedExcel)
       {
            // The Excel design gets its own copy of the band, so the two designs do not share one
            // band object.
            excelJasperDesign.setTitle((JRBand)band.clone());
       }
    }
}
