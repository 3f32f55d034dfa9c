package com.adventnet.servicedesk.reports.utils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.awt.Color;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

/**
 * Builds the JasperDesign for a tabular report. A second design for Excel is filled in step with
 * the first only while customizedExcel is true. Otherwise getExcelJasperDesignDesign hands back
 * the main design.
 */
public class SetupReportPage {

	private JasperDesign jd = null;
	private JasperDesign excelJasperDesign = null;// for excel the variable is used
	private boolean customizedExcel = false;

	private JRDesignStyle normalStyle = null;
	private JRDesignStyle boldStyle = null;
	private JRDesignStyle italicStyle = null;
	private JRDesignStyle titleBoldStyle=null;

	private JRDesignGroup group = null;
	private HashMap col_details=null;

	private Vector dateColIndex = null;
	private Hashtable dateColformats = null;

	private String createdOni18n="Created on";
	private String totalRecordi18n="Total records";

	private int max_width = 0;
	private int column_width = 0;
	private int details_column_width = 0;
	private int stextfield_size = 130;
	private int textfield_size = 190;
	private int datefield_size = 100;
	private int timefield_size = 100;
	private int numberfield_size = 60;
	private String defaultNullValue = "NA";
	private String logo = "CompanyLogo.gif";

	private String counti18n="Count";
	private String sumi18n="Sum";
	private String avgi18n="Avg";
	private String mini18n="Min";
	private String maxi18n="Max";
	private String reportSummaryi18n="Report Summary";

	private String serverUrl = null;
	private Object dateColumn=null;
	private String dformat = "MM-dd-yyyy HH:mm";
	private String groupDateFormat="MM-dd-yyyy";
	private String noDataMessage=null;

	private static final String CLASS_NAME = SetupReportPage.class.getName();
	private static Logger logger = Logger.getLogger( CLASS_NAME ); 

	private boolean isGroupEnebled=false;

	private boolean summaryDisabled=true;
	private boolean disableLink=false;

	private int logox=0;
	private int logo_width=0;
	private ArrayList hrefids=null;
	float right_border=3;

	private DefaultReportCustomizer customizeObj=null;

	public SetupReportPage(HashMap col_details){
		jd = new JasperDesign();
		excelJasperDesign=new JasperDesign();//for excel

		this.col_details=col_details;

		// The field is still null at this point, so this constructor always installs the default
		// customizer.
		if (customizeObj == null) {
			customizeObj = new DefaultReportCustomizer();
		}
	}

	/**
	 * This constructor leaves col_details null, so only the ResultSetMetaData form of addFields
	 * can be used with it.
	 */
	public SetupReportPage(DefaultReportCustomizer customizeObj){
		jd = new JasperDesign();
		excelJasperDesign=new JasperDesign();//for excel

		if (customizeObj == null) {
			this.customizeObj = new DefaultReportCustomizer();
		}
		else{
			this.customizeObj = customizeObj;
		}
	}

	/**
	 * A null or blank format keeps the previous one. Any other value is passed through
	 * ReportUtil.sanitizeDateFormat with "MM-dd-yyyy" as the fallback.
	 */
	public void setGroupDateFormat(String format){
		if(format == null || format.trim().equals(""))
			return;
		format = ReportUtil.sanitizeDateFormat(format, "MM-dd-yyyy");
		this.groupDateFormat=format;
	}

	public void removeEmptyColumn(boolean flag){
		this.summaryDisabled=flag;
	}

	public void displayHyperLink(boolean flag){
		this.disableLink=flag;
	}

	public void setHREFColumns(ArrayList hrefids){
		this.hrefids=hrefids;
	}

	public void setServerURL(String url){
		this.serverUrl = url;
	}

	public void setCreatedOni18nMessage(String msg){
		if(msg!=null){
			this.createdOni18n = msg;
		}
	}

	public void setCounti18nMessage(String msg){
		if(msg!=null){
			this.counti18n = msg;
		}
	}

	public void setSumi18nMessage(String msg){
		if(msg!=null){
			this.sumi18n = msg;
		}
	}

	public void setAvgi18nMessage(String msg){
		if(msg!=null){
			this.avgi18n = msg;
		}
	}

	public void setMini18nMessage(String msg){
		if(msg!=null){
			this.mini18n = msg;
		}
	}

	public void setMaxi18nMessage(String msg){
		if(msg!=null){
			this.maxi18n = msg;
		}
	}

	public void setReportSummaryi18nMessage(String msg){
		if(msg!=null){
			this.reportSummaryi18n = msg;
		}
	}

	public void setTotalRecordsi18nMessage(String msg){
		if(msg!=null){
			this.totalRecordi18n = msg;
		}
	}

	public void addNoDataMessage(String message)
	{
		this.noDataMessage=message;
	}

	/**
	 * Builds the no-data band only when a title band exists. The band is a clone of the title, so
	 * the empty report still shows the header, with the message placed below it at y=145.
	 */
	private void addNoDataBand() {
		/**
		 * If no data available show no data message in title section
		 */
		if(jd.getTitle()!=null)
		{
			JRDesignBand band=(JRDesignBand) jd.getTitle().clone();

			JRDesignTextField textField=new JRDesignTextField();
			textField.setX(1);
			textField.setY(145);
			// Leaves a one-point gap on each side. With the minimum column_width of 591, the field
			// is 589 wide.
			textField.setWidth(column_width-2);
			textField.setHeight(20);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
			textField.setStyle(boldStyle);
			textField.setForecolor(new Color(102, 102, 102));
			textField.setFontSize(14.0F);

			JRDesignExpression expression=new JRDesignExpression();
			expression.setValueClass(String.class);
			// The message set through addNoDataMessage is replaced here by the value from
			// ReportUtil.
			noDataMessage = ReportUtil.getInstance().getNoDataMessage();
			// The text is placed inside a quoted expression literal, so it goes through
			// getSafeFieldName first.
			String message = ReportUtil.getInstance().getSafeFieldName(noDataMessage);
			expression.setText("\""+message+"\"");
			textField.setExpression(expression);
			band.addElement(textField);

			JRDesignExpression exp = new JRDesignExpression();
			exp.setValueClass(Boolean.class);
			exp.setText("$V{REPORT_COUNT}.intValue() == 0 ? Boolean.TRUE : Boolean.FALSE");
			band.setPrintWhenExpression(exp);

			jd.setNoData(band);
			if(customizedExcel){
				excelJasperDesign.setNoData((JRBand) band.clone());//For excel
			}
		} 
	}

	/**
	 * Call this only after addFields, because the no-data band takes its width from column_width.
	 * Each call builds a fresh band, and setNoData replaces the earlier one.
	 */
	public JasperDesign getDesign() throws Exception {

		addNoDataBand();
		/**
		 * Display No Data Section
		 */
		jd.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);

		return jd;
	}

	public JasperDesign getExcelJasperDesignDesign() throws Exception {
		addNoDataBand();
		if(customizedExcel){
			/**
			 * Display No Data Section
			 */
			excelJasperDesign.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);
		}
		return customizedExcel ? excelJasperDesign : jd;
	}

	public void replaceNullValueAs(String value){
		this.defaultNullValue=ReportUtil.getInstance().escapeSpecialCharacters(value);
	}

	public void setDateFormat(String format){
		if(format == null || format.trim().equals(""))
			return;
		format = ReportUtil.sanitizeDateFormat(format, "MM-dd-yyyy HH:mm");
		this.dformat=format;
	}

	public void setFieldSize(int smalltextfield_size,int texttfield_size,int datefield_size,int timefield_size,int numberfield_size){
		this.stextfield_size = smalltextfield_size;
		this.textfield_size = texttfield_size;
		this.datefield_size = datefield_size;
		this.timefield_size = timefield_size;
		this.numberfield_size = numberfield_size;
	}

	public void setDateColumnIndexes(Vector vect){
		this.dateColIndex=vect;
	}

	public void setDateColumnFormat(Hashtable formats){
		this.dateColformats=formats;
	}

	/**
	 * Field names are SDFIELD_1, SDFIELD_2 and so on, following the 1-based JDBC index. The real
	 * column label goes into the description, so any characters in a label never reach a field
	 * name. Clob, BLOB, Object, Timestamp, Date and byte[] columns are declared as String, so the
	 * data source must supply those values as strings.
	 */
	public void addFields(ResultSetMetaData rsm,ColumnData groupColumn,String locale) throws Exception{

		customizeObj.setResultSetMetaData(rsm);
		int count = rsm.getColumnCount();
		JRDesignField field=null;
		for(int i=1;i<=count;i++){
			field = new JRDesignField();
			if("java.sql.Clob".equals(rsm.getColumnClassName(i))||
					"BLOB".equals(rsm.getColumnTypeName(i))||
					"java.lang.Object".equals(rsm.getColumnClassName(i))){
				field.setValueClassName("java.lang.String");
			}
			else if("java.sql.Timestamp".equals(rsm.getColumnClassName(i)) ||
					"java.sql.Date".equals(rsm.getColumnClassName(i))){
				field.setValueClassName("java.lang.String");
			}
			else if("[B".equals(rsm.getColumnClassName(i))){// byte[] columns

				field.setValueClassName("java.lang.String");
			}
			else{
				field.setValueClassName(rsm.getColumnClassName(i));

			}
			String safeFieldName = "SDFIELD_"+i;
			field.setName(safeFieldName);
			field.setDescription(rsm.getColumnLabel(i));
			jd.addField(field);
			if(customizedExcel){
				excelJasperDesign.addField((JRField) field.clone());//for excel
			}
		}

		// This must run before pageSetup, which reads max_width and column_width.
		setMaxWidth(rsm, groupColumn);

		pageSetup();
		addStyle(locale);
		addParameter();

	}

	/**
	 * Appends the hyperlink column ids to the caller's list in place and skips ids already
	 * present. It returns the same list object.
	 */
	private ArrayList mergeWithHrefColumns(ArrayList cd){
		if(hrefids!=null){
			int size=hrefids.size();
			for(int i=0;i<size;i++){
				if(!cd.contains(hrefids.get(i))){
					cd.add(hrefids.get(i));
				}
			}
		}
		return cd;
	}

	/**
	 * Field names come from DISPLAY_NAME. When two columns share a display name,
	 * JasperDesign.addField rejects the second one. The exception is caught below, so the report
	 * goes on without that field.
	 */
	public void addFields(ArrayList cd,Object groupColumnId,String locale) throws Exception{
		ArrayList mcolids = mergeWithHrefColumns(cd);

		Long userId = ServiceDeskUtil.getInstance().getUserId();

		if(mcolids != null && mcolids.size() > 0){
			JRDesignField field=null,excelField=null;
			ColumnData c=null;
			String type=null;

			for(int i=0 ; i < mcolids.size() ; i++){
				field = new JRDesignField();
				c = (ColumnData)col_details.get(mcolids.get(i));
				if(c != null){
					type = c.DATA_TYPE;
					if("memory".equals(c.client_meta_info_type)){
						field.setValueClassName("java.lang.String");
					} else if("java.util.Date".equals(type)||
							"javax.lang.Memory".equals(type)){
						field.setValueClassName("java.lang.Long");
					}
					else if("javax.lang.Text".equals(type)||
							"java.sql.Clob".equals(type)||
							"java.lang.Object".equals(type)){
						field.setValueClassName("java.lang.String");
					} else if("java.sql.Time".equals(type)) {
						field.setValueClassName("java.lang.Long");
					} else if("java.sql.Timestamp".equals(type)){
						field.setValueClassName("java.lang.String");
					} else{
						field.setValueClassName(type);
					}				
					
					// This lookup runs again for every column.
					String moduleName = ReportUtil.getInstance().getModuleName((Long)ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID"));					
					// For the tasks module, an extra String field "Estimated Effort Str" is added
					// ahead of the ESTIMATEDEFFORT field.
					if(c.COLUMN_NAME.equals("ESTIMATEDEFFORT") && moduleName.equals("sdp.reports.tasks")) {						
						JRDesignField estimatedEffortStr = new JRDesignField();
						estimatedEffortStr.setValueClassName("java.lang.String");
						estimatedEffortStr.setName("Estimated Effort Str");
						jd.addField(estimatedEffortStr);
						if(customizedExcel){
							excelJasperDesign.addField((JRField) estimatedEffortStr.clone());
						}
						
					}
					field.setName(c.DISPLAY_NAME);
					try {
						jd.addField(field);
						if( customizedExcel ){
							// In the Excel copy, a java.util.Date column is declared as Date, and
							// the description records that the source value is a Long.
							if(Date.class.getName().equals(type)){
								excelField = (JRDesignField)field.clone();
								excelField.setValueClassName(java.util.Date.class.getName());
								excelField.setValueClass(java.util.Date.class);
								excelField.setDescription(java.lang.Long.class.getName());
								excelJasperDesign.addField(excelField);
							}else
								excelJasperDesign.addField((JRField) field.clone());//for excel
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// cd is the same list as mcolids, so the group columns removed inside setMaxWidth also
			// disappear from the caller's list.
			setMaxWidth(cd, groupColumnId);

			pageSetup();
			addStyle(locale);
			addParameter();
		} 
	}

	/**
	 * Removes the group column ids from cd, then lays the remaining columns side by side to size
	 * the page. When the summary is enabled, the first column starts at x=40.
	 */
	private void setMaxWidth(ArrayList cd, Object groupColumnId) throws Exception {
		int startX=0;
		int startY=20;
		int width=0;
		int height=15;

		logox=0;
		if(!summaryDisabled){
			width=40;
		}else{
			width=0;
		}

		String type=null;
		ColumnData c = null;
		if(groupColumnId instanceof ArrayList){
			int groupColumnIds = ((ArrayList)groupColumnId).size();
			for(int i=0 ; i<groupColumnIds ; i++){
				cd.remove(((ArrayList)groupColumnId).get(i));
			}
		}
		else{
			cd.remove(groupColumnId);
		}
		int noof_columns = cd.size();
		for(int i=0;i<noof_columns;i++){
			c = (ColumnData)col_details.get(cd.get(i));
			if(c != null){
				type=c.DATA_TYPE;
				// startX is the end of the previous column. After the loop, startX + width is the
				// total content width.
				startX=startX + width;

				if("java.lang.String".equals(type)){
					width = stextfield_size;
				} else if("javax.lang.Text".equals(type)||
						"java.sql.Clob".equals(type)||
						"java.lang.Object".equals(type)){
					width = textfield_size;
				} else if("java.util.Date".equals(type)){
					width = datefield_size;
				} else if("java.sql.Time".equals(type)){
					width = timefield_size;
				} else if("java.sql.Timestamp".equals(type)){
					width = stextfield_size;
				} else{
					width = numberfield_size;
				}

				// logo_width only grows until it reaches 120. It is then floored at 120, and it is
				// not reset between calls.
				if(logo_width < 120){
					logo_width = logo_width + width ;	
				}
			}
		}

		if(logo_width < 120){
			logo_width = 120 ;
		}

		// Example with the summary disabled and columns of String(130), Date(100) and number(60):
		// the total is 290 and max_width is 315. That is below 615, so the page becomes 615 wide
		// with a 591 column, which is 615 minus the two 12-point margins. For wider content, the
		// page is the total plus 25 and the column is the total.
		max_width = startX + width +25;
		int orginal_width=startX + width;
		if(max_width < 615){
			max_width = 615;
			column_width = 591;
		}else{
			column_width = startX + width;
		}

		details_column_width = startX + width;

		for(int i=0 ; i<noof_columns ; i++){
			c = (ColumnData)col_details.get(cd.get(i));
			if(c != null){
				type=c.DATA_TYPE;
				if("java.lang.String".equals(type)){
					width = stextfield_size;
				} else if("javax.lang.Text".equals(type)||
						"java.sql.Clob".equals(type)||
						"java.lang.Object".equals(type)){
					width = textfield_size;
				} else if("java.util.Date".equals(type)){
					width = datefield_size;
				} else if("java.sql.Time".equals(type)){
					width = timefield_size;
				} else if("java.sql.Timestamp".equals(type)){
					width = stextfield_size;
				} else{
					width = numberfield_size;
				}
			}
		}
	}

	/**
	 * Same layout as the list version, but the widths come from the customizer, with the type size
	 * as the default. The group column is skipped by its 1-based JDBC index.
	 */
	private void setMaxWidth(ResultSetMetaData rsm, ColumnData groupColumn) throws Exception {
		int startX=0;
		int startY=20;
		int width=0;
		int height=15;

		if(!summaryDisabled){
			width=40;
		}else{
			width=0;
		}

		String type=null;
		int count=rsm.getColumnCount();
		for(int i=1;i<=count;i++){
			if(groupColumn != null && i == groupColumn.COLUMN_INDEX){
				continue;
			}
			type=rsm.getColumnClassName(i);
			startX=startX + width;

			if("java.lang.String".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
			}else if ("java.math.BigDecimal".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);
			}else if("BLOB".equals(rsm.getColumnTypeName(i))||
					"java.sql.Clob".equals(type)||
					"java.lang.Object".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), textfield_size);
			}else if("java.util.Date".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), datefield_size);
			}else if("java.sql.Time".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), timefield_size);
			}else if("java.sql.Timestamp".equals(type)||
					"java.sql.Date".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
			}else if("[B".equals(type)){// byte[] columns
				width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
			}else if(dateColIndex != null && dateColIndex.contains(new Integer(i))){
				width = datefield_size;
			}
			else
				width = numberfield_size;

			if(logo_width < 120){
				logo_width = logo_width + width ;	
			}

		}

		if(logo_width < 120){
			logo_width = 120 ;
		}

		max_width = startX + width +25;
		int orginal_width=startX + width;
		if(max_width < 615){
			max_width = 615;
			column_width = 591;
		}else{
			column_width = startX + width;
		}

		details_column_width = startX + width;

		int graphx=0;
		boolean graphx_value=false;

		for(int i=1;i<=count;i++){
			type=rsm.getColumnClassName(i);

			if("java.lang.String".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
			}else if ("java.math.BigDecimal".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);
			}else if("BLOB".equals(rsm.getColumnTypeName(i))||
					"java.sql.Clob".equals(type)||
					"java.lang.Object".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), textfield_size);
			}else if("java.util.Date".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), datefield_size);
			}else if("java.sql.Time".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), timefield_size);
			}else if("java.sql.Timestamp".equals(type)){
				width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
			}else if("[B".equals(type)){// byte[] columns
				width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
			}else if(dateColIndex != null && dateColIndex.contains(new Integer(i))){
				width = datefield_size;
			}
			else
				width = numberfield_size;

			graphx=graphx + width;
		}
	}

	/**
	 * The page height is the "chartHeight" setting plus 442. That setting must be present and must
	 * be an Integer, or this cast fails. The left and right margins of 12 match the 591 column
	 * width used on a 615-wide page.
	 */
	private void pageSetup() throws Exception{
		jd.setName("Acme Report Layout");
		jd.setPageHeight(((Integer)ReportUtil.getInstance().getReportSettingVariables().get("chartHeight")).intValue() + 442);
		jd.setColumnSpacing(0);
		jd.setLeftMargin(12);
		jd.setRightMargin(12);
		// Orientation is set only on the main design, not on the Excel design.
		jd.setOrientation(OrientationEnum.PORTRAIT);
		jd.setTopMargin(2);
		jd.setBottomMargin(2);
		jd.setPageWidth(max_width);
		jd.setColumnWidth(column_width);

		if(customizedExcel){
			excelJasperDesign.setName("Acme Report Layout");//for excel
			excelJasperDesign.setPageHeight(((Integer)ReportUtil.getInstance().getReportSettingVariables().get("chartHeight")).intValue() + 442);//for excel
			excelJasperDesign.setColumnSpacing(0);//for excel
			excelJasperDesign.setLeftMargin(12);//for excel
			excelJasperDesign.setRightMargin(12);//for excel
			excelJasperDesign.setTopMargin(2);//for excel
			excelJasperDesign.setBottomMargin(2);//for excel
			excelJasperDesign.setPageWidth(max_width);//for excel
			excelJasperDesign.setColumnWidth(column_width);//for excel
		}
	}
}
