package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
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
import net.sf.jasperreports.engine.type.TextAdjustEnum;

import org.apache.commons.lang3.StringUtils;

// Adds detail bands to the report design, picks expressions for each
// column by its data type, and builds the URL strings for hyperlinked cells.
public class SetupReportPage
{

    private JasperDesign jd = null;
    private JasperDesign excelJasperDesign = null;
    private boolean customizedExcel = false;
    private JRDesignStyle normalStyle = null;
    private HashMap col_details = null;

    private int stextfield_size = 130;
    private int textfield_size = 190;
    private int datefield_size = 100;
    private int timefield_size = 100;
    private int numberfield_size = 60;

    private String defaultNullValue = "NA";
    private String serverUrl = null;
    private String dformat = "MM-dd-yyyy HH:mm";
    private boolean summaryDisabled = true;
    private boolean disableLink = false;

    float right_border = 3;

    private DefaultReportCustomizer customizeObj = null;

    public void addDetails(ArrayList cd) throws Exception
    {
        byte border = 1;

        // A null list adds no band at all. An empty list still adds a band holding only the
        // summary cell, if summary is enabled.
        if(cd == null)return;

        JRDesignBand band = new JRDesignBand();
        JRDesignBand excelBand = new JRDesignBand();

        band.setHeight(3);
        excelBand.setHeight(3);

        int startX = 0; //Increment with width
        int startY = 1; //Height
        int width = 0; //Differ for each column
        // All cells start at height 0 and rely on STRETCH_HEIGHT and CONTAINER_HEIGHT to grow to
        // their content.
        int height = 0; //For all columns

        // first column width when summary is to be shown.
        startX+=width;
        // Summary cell width. When summary is disabled it stays 0, so data columns start at x=0.
        if (summaryDisabled == false) {
        	width = 40;
        } else {
        	width = 0;
        }
        JRDesignTextField textField = null;
        JRDesignTextField excelTextField = null;
        JRDesignExpression expression = null;
        JRDesignExpression excelExpression = null;

        // Adding summary column for zoom feature
        if (summaryDisabled == false) {
            textField = new JRDesignTextField();
            textField.setKey("SummaryTextField");
			textField.setBlankWhenNull(true);
            textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
            textField.setPositionType(PositionTypeEnum.FLOAT); //Sets Position of the element in relative position during report generation;
            textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
            textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
            
            textField.getLineBox().setTopPadding(2);
            textField.getLineBox().setBottomPadding(2);
            
	    textField.getLineBox().getRightPen().setLineWidth(right_border);
            textField.setX(startX);
            textField.setY(startY);
            textField.setWidth(width);
            textField.setHeight(height);
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);//No I18N
            textField.setStyle(normalStyle);
            textField.setMode(ModeEnum.OPAQUE);
            textField.setBackcolor(new java.awt.Color(238,238,238));

            textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

		
		excelTextField = textField;
            expression = new JRDesignExpression();
            expression.setValueClass(String.class);//No I18N
            //Display field letter to expand and collapse.
            expression.setText("\" \"");

            // The Excel band gets its own copies of the element and expression, so changes to one
            // design never reach the other.
            excelExpression = (JRDesignExpression) expression.clone();

			excelTextField = (JRDesignTextField) textField.clone();

            textField.setExpression(expression);
			excelTextField.setExpression(excelExpression);

            band.addElement(textField);
			excelBand.addElement(excelTextField);
        }

        //For each column data add in the fields etc..
        String element = null;
        String type = null;
		String excelType = null;
        ColumnData c = null;
        HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.RIGHT;
        for(int i=0; i < cd.size(); i++)
        {
            // Alignment is reset for each column, and only numeric, time and double branches
            // switch it to right.
            alignment = HorizontalTextAlignEnum.LEFT;

            if(cd.get(i) instanceof Long)
            {
                // col_details is keyed by Long. Long entries are looked up by their numeric value,
                // and any other entry is used as the key directly.
                c = (ColumnData)col_details.get(Long.parseLong(cd.get(i).toString()));
            }
            else
            {
                c = (ColumnData)col_details.get(cd.get(i));
            }

            String columnName = c != null ? c.COLUMN_NAME : null;
            String submoduleID = c != null ? c.SMID : null;

            // Entries with no ColumnData are skipped without adding a cell or advancing startX.
            if(c != null)
            {
                c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

                expression = new JRDesignExpression();
                excelExpression = new JRDesignExpression();

		    // startX grows by the previous column's width before this column's width is chosen, so
		    // the first data column starts just after the summary column (40, or 0 when summary is
		    // off). For example, with summary shown and two Integer columns, they sit at x=40 and
		    // x=100.
		    startX+=width;
                element = "$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}";
                type = c.DATA_TYPE;

                ReportUtil rUtil = ReportUtil.getInstance();

                boolean isExpressionSet = false;

                if("java.lang.Integer".equals(type))//No I18N
                {
                    width = numberfield_size;
                    expression.setText(customizeObj.formatLongCell(element, defaultNullValue));
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }
                else if("java.lang.Long".equals(type))//No I18N
                {
                    width = numberfield_size;
                    alignment = HorizontalTextAlignEnum.RIGHT;
                    // For these columns -1 means no limit and is shown as "Unlimited". The
                    // expression yields text, hence the String type.
                    if("PURCHASED".equals(c.COLUMN_NAME) || "TOTALSITELICENSES".equals(c.COLUMN_NAME) || "CALCOUNT".equals(c.COLUMN_NAME))
                    {
                        type = "java.lang.String";//No I18N
                        expression.setText(element+".longValue() != -1 ? "+element+".toString() : "+"\"Unlimited\"");
                    }
                    else if("ALLOWEDVMS".equals(c.COLUMN_NAME))
                    {
                        type = "java.lang.String";//No I18N
                        // A null value is shown as "Not Assigned" instead of the default null
                        // text.
                        expression.setText(element+" != null ? "+element+".toString() : "+"\"Not Assigned\"");
                    }
                    else
                    {
                        expression.setText(customizeObj.formatLongCell(element, defaultNullValue));
                    }
                }
                else if("javax.lang.Memory".equals(type))//No I18N
                {
                    type = "java.lang.String";//No I18N
                    width = numberfield_size;
                    alignment = HorizontalTextAlignEnum.RIGHT;
                    expression.setText(customizeObj.formatMemoryCell(element, defaultNullValue));
                }
                else if("java.lang.String".equals(type))//No I18N
                {
                    width = stextfield_size;

                    Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName, submoduleID);

                    // The task association module name is localized at fill time through
                    // getTaskAssociationI18N.
                    if ("301".equals(c.SMID) && "MODULE".equals(c.COLUMN_NAME)) {
                    	expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+element+"\" : com.adventnet.servicedesk.reports.utils.SetupReportPage.getTaskAssociationI18N(com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString()))");
                    }
                    else if(isTextAreaColumn)
                    {
                        int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();

                        // A limit of 0 means text-area content is unHTMLed but not cut to a
                        // length.
                        if(maxChars != 0)
                        {
                            expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+defaultNullValue+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString((com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1,\"Reports\")))," + maxChars + ")");
                            
                        }
                        else
                        {
                          expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+defaultNullValue+"\" : com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1,\"Reports\"))");
                           
                        }
                    }
                    else
                    {
                        expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+defaultNullValue+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString())");

                    }
                }
                else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))//No I18N
                {
                    width = textfield_size;
                    type = "java.lang.String";//No I18N

                    Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName, submoduleID);

                    // Large-text columns are also cleaned of HTML when their client meta type is
                    // "html", even if they are not text-area columns.
                    if(isTextAreaColumn || "html".equals(c.client_meta_info_type))
                    {
                        int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();

                        if(maxChars != 0)
                        {
                            expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+defaultNullValue+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString((com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1,\"Reports\")))," + maxChars + ")");
                            
                        }
                        else
                        {
                            expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+defaultNullValue+"\" : com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1, \"Reports\"))");
                            
                        }
                    }
                    else
                    {
                        expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+defaultNullValue+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString())");
                    }
                }
                else if("java.lang.Double".equals(type))//No I18N
                {
                    type = "java.lang.String";//No I18N
                    String df = DefaultReportCustomizer.formatDoubleCell(element, 0);
                    width = numberfield_size;

                    Boolean isAPIBasedAssetCostColumn=(c.COLUMN_NAME.equalsIgnoreCase("total_cost") || c.COLUMN_NAME.equals("operational_cost") || c.COLUMN_NAME.equals("purchase_cost") || c.COLUMN_NAME.equals("current_cost"));
                    // Cost columns are prefixed with the default currency, and null or zero shows
                    // as "-". Other doubles use the plain format.
                    if(isAPIBasedAssetCostColumn || c.COLUMN_NAME.equalsIgnoreCase("TOTALCOST") || c.COLUMN_NAME.equals("TOTAL_COST") || c.COLUMN_NAME.equals("OPERATIONALCOST") || c.COLUMN_NAME.equals("PURCHASECOST") || c.COLUMN_NAME.equals("CURRENTCOST"))
                    {
                        String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
                        df = "\" "+ReportUtil.getInstance().escapeSpecialCharacters(currency)+"\" + "+df;
                        expression.setText(element+" != null && "+element+" != 0 ? ( "+df+") : \"-\"");
                    }
                    else
                    {
                        expression.setText(df);
                    }
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }
                else if("java.sql.Time".equals(type))//No I18N
                {
                    width = timefield_size;
                    expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+element+")");
                    type = "java.lang.String";//No I18N
                    alignment = HorizontalTextAlignEnum.RIGHT;
                    
                    Long userId =  ServiceDeskUtil.getInstance().getUserId();
                    String moduleName=ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID"));
                    // In the tasks module, estimated effort comes from a ready-made string field
                    // instead of TimeFormat.
                    if(c.COLUMN_NAME.equals("ESTIMATEDEFFORT")&& moduleName.equals("sdp.reports.tasks")){
                    	 expression.setText("$F{Estimated Effort Str}");
                    }

                }
                else if("java.util.Date".equals(type))//No I18N
                {
                    width = datefield_size;
                    expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, dformat));
                    type = "java.lang.String";//No I18N

					// For a customized Excel export the cell keeps a java.util.Date value instead
					// of the formatted string, so the spreadsheet gets a real date.
					// isExpressionSet tells the code below to give the Excel copy this separate
					// expression.
					if(customizedExcel)
                    {
                        excelExpression = (JRDesignExpression) expression.clone();
                        excelExpression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getTime("+element+".getTime())");

                        excelType = Date.class.getName();
                        isExpressionSet = true;
                    }

                }
                else if("java.lang.Boolean".equals(type))//No I18N
                {
                    width = numberfield_size;
                    expression.setText(customizeObj.formatBooleanCell(element, defaultNullValue));
                }else if("java.sql.Timestamp".equals(type)){  //No I18N
                    width = stextfield_size;
                    // The doubled escaping yields the regex \<.*?\> in the compiled expression,
                    // which strips every tag-like span lazily from the text.
                    expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+defaultNullValue+"\" : "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");  //No I18N
                    type = "java.lang.String";  //No I18N
                }

                textField = new JRDesignTextField();
                textField.setKey(ReportExporterConstants.getKey("ReportColumnDetails",c.DISPLAY_NAME));//No I18N

                textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
                textField.setPositionType(PositionTypeEnum.FLOAT); //Sets Position of the element in relative position during report generation;
                textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
                textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());

                textField.getLineBox().setTopPadding(2);
                textField.getLineBox().setBottomPadding(2);
                textField.getLineBox().setLeftPadding(2);
                textField.getLineBox().setRightPadding(2);


                textField.setBlankWhenNull(true);
                textField.getLineBox().getRightPen().setLineWidth(right_border);

                textField.setX(startX);
                textField.setY(startY);
                textField.setWidth(width);
                textField.setHeight(height);
                textField.setHorizontalTextAlign(alignment);
                textField.setStyle(normalStyle);
                textField.setMode(ModeEnum.OPAQUE);
                textField.setBackcolor(new java.awt.Color(238,238,238));

                textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

                // The value class must match what the generated expression returns. Every branch
                // that produces text switches type to java.lang.String for that reason.
                expression.setValueClassName(type);
		
		// Cloned after all layout is set but before any expression or hyperlink is attached, so
		// the Excel copy has the same geometry and style but never carries the hyperlink added
		// below.
		excelTextField = (JRDesignTextField) textField.clone();

                if(isExpressionSet)
                {
                    excelExpression.setValueClassName(excelType);
                    excelTextField.setExpression(excelExpression);

                }
                else
                {
                    excelTextField.setExpression(expression);
                }

                textField.setExpression(expression);

                // Links are added only to the main design's cell, and only when the column defines
                // a URL and links are enabled.
                if(c.URL != null && disableLink == false)
                {
                    textField.setForecolor(new java.awt.Color(0,0,255));
                    textField.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
                    textField.setHyperlinkTarget(HyperlinkTargetEnum.BLANK);
                    JRDesignExpression exp = new JRDesignExpression();
                    exp.setValueClassName("java.lang.String");

                    // Long keys mean c.URL is a template with $F{id} placeholders that
                    // getURLString resolves. Otherwise c.URL is already expression text and is
                    // used as it stands.
                    if(cd.get(i) instanceof Long)
                    {
                        exp.setText(getURLString(c.URL,null));
                    }
                    else
                    {
                        Long portalId = MDHThreadLocal.getHelpdesk();
                        if (portalId != null && portalId > 0) {
                            // This overwrites c.URL on the shared ColumnData. It prefixes
                            // serverUrl, inserts PORTALID after every "?" and wraps each $F
                            // reference in replaceNullValue.
                            c.URL = "\""+serverUrl+"\"+"+ "\""+c.URL.replace("?","?PORTALID="+portalId+"&").replace("$F" , "\"+com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F")+")"+ "+\"\""; //No I18N
                            exp.setText(c.URL);
                        }else{
                            exp.setText(c.URL);
                        }
                    }
                    textField.setHyperlinkReferenceExpression(exp);
                }

                band.addElement(textField);
				excelBand.addElement(excelTextField);
            }
        }
        ((JRDesignSection)jd.getDetailSection()).addBand(band);
		// The Excel band is always built but is attached only when a separate Excel design is in
		// use.
		if (customizedExcel) {
			((JRDesignSection) excelJasperDesign.getDetailSection()).addBand(excelBand);
		}
    }	
    /*Localises the task association module name used in task report grouping fields*/
    public static String getTaskAssociationI18N(Object element) throws Exception{
    	ResourcesUtil rsUtil=ResourcesUtil.getInstance();
		Long userId =  ServiceDeskUtil.getInstance().getUserId();
		// Uses the current user's locale, so the same report can render different labels per user.
		ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));
    	HashMap keys = new HashMap();
        keys.put("request", "sdp.report.task.module.request");
        keys.put("problem", "sdp.report.task.module.problem");
        keys.put("change", "sdp.report.task.module.change");
        keys.put("project", "sdp.report.task.module.project");
        keys.put("milestone", "sdp.report.task.module.milestone");
        keys.put("general", "sdp.report.task.module.general");
        keys.put("release", "sdp.report.task.module.release");
          // Lookup matches the element exactly against the lowercase keys. Any other value makes
          // the key the text "null", and ResourceBundle.getString throws MissingResourceException
          // when that key is absent.
          String returnTo = bnd.getString(""+keys.get(element));
          return returnTo;
    }
    /**
     * Turns an href template into JasperReports expression text that concatenates quoted literals
     * with field values. For example, href "a?id=$F{12}&x" with serverUrl S and column 12
     * displayed as Name gives "S" + "a?id=" + replaceNullValue($F{Name}) + "&x". Every "$F{" must
     * have a closing "}". With displayName null, the text between them must parse as a Long.
     */
    private String getURLString(String href,String displayName) throws Exception
    {
        // A null serverUrl leaves the links relative.
        StringBuilder url = new StringBuilder(serverUrl == null ? "":serverUrl);

        // With no placeholder, the whole href becomes a single quoted literal.
        int indexs = href.indexOf("$F{");//No I18N

        if(indexs < 0)
        {
            url = new StringBuilder("\""+url+href+"\"");
        }
        else
        {
            url = new StringBuilder("\""+url+"\""); //No I18N

            int sindex = 0;

            while(indexs >=0)
            {
                int indexe = href.indexOf("}",indexs); //No I18N
                url.append(" + \"").append(href.substring(sindex, indexs)).append("\""); //No I18N
                if(displayName == null)
                {
                    Long id = new Long(href.substring(indexs+3, indexe));
                    ColumnData c = (ColumnData)col_details.get(id);

                    // If no column is found for the id, its placeholder is dropped and only the
                    // literal text around it is kept.
                    if(c != null)
                    {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        url.append(" + com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F{").append(ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)).append("})");
                    }
                }
                else
                {
                    displayName = ReportUtil.getInstance().escapeSpecialCharacters(displayName);
                    url.append(" + com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F{").append(ReportUtil.getInstance().getSafeFieldName(displayName)).append("})");
                }
                indexs = href.indexOf("$F{",indexe);
                sindex = indexe + 1;
            }
            url.append(" + \"").append(href.substring(sindex)).append("\""); //No I18N
        }
        Long portalId = MDHThreadLocal.getHelpdesk();
        if (portalId != null && portalId > 0) {
            // PORTALID is inserted after every "?" in the built text, but only for id-based
            // templates where displayName is null.
            return displayName == null ? StringUtils.replace(url.toString(),"?", "?PORTALID="+portalId+"&") : url.toString();
        }else{
            return  url.toString();
        }
    }
}
