/*
 * Builds a JasperReports JasperDesign in code, plus an optional parallel design for Excel export,
 * from either JDBC result-set metadata or a map of column descriptions keyed by column id. A
 * caller first sets options such as sizes, formats, labels, links and the Excel flag. It then
 * calls addFields, which declares the fields, computes column and page widths, and creates the
 * styles and parameters every later builder relies on. After that come addQuery, addOrganization
 * for the title, addPageHeader, the group builders, addDetails and addReportFooter, and finally
 * getDesign or getExcelJasperDesignDesign. The result-set path names fields SDFIELD_<index>, while
 * the column-map path names them from escaped display names. The builders share the width fields,
 * the four styles and the most recently built group.
 */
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
import com.calvodex.servicedesk.setup.util.CSSUtil;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import java.util.logging.Level;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.design.JRDesignLine;
import org.json.JSONObject;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.util.JRStringUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalImageAlignEnum;
import net.sf.jasperreports.engine.type.OnErrorTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ResourceBundle;
import org.apache.commons.lang3.StringUtils;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

/**
 * One instance builds one report: every add method appends to the same designs, so a fresh
 * instance is needed for each report layout.
 */
public class SetupReportPage {

	/**
	 * Main design that receives every element; getDesign returns it, and
	 * getExcelJasperDesignDesign returns it too when customizedExcel is false.
	 */
	private JasperDesign jd = null;
	/**
	 * Parallel design that is kept in step by cloning each element into it, but only while
	 * customizedExcel is true; its detail band can differ from jd's for date columns in
	 * addDetails(ArrayList).
	 */
	private JasperDesign excelJasperDesign = null;// for excel the variable is used
	/**
	 * Checked by every builder at the moment it runs, so setCustomizedExcel must be called before
	 * addFields; elements added while it was false are never copied into excelJasperDesign later.
	 */
	private boolean customizedExcel = false;

	/**
	 * Created by addStyle, which only addFields calls; until then the styles are null, so title,
	 * header, group, detail and summary builders must run after addFields.
	 */
	private JRDesignStyle normalStyle = null;
	private JRDesignStyle boldStyle = null;
	private JRDesignStyle italicStyle = null;
	private JRDesignStyle titleBoldStyle=null;

	/**
	 * Holds the group most recently built by addGroupColumn or addGroupDetails; setGroupVariables
	 * uses it as the reset group, so group variables are created within the same call that created
	 * the group.
	 */
	private JRDesignGroup group = null;
	/**
	 * Maps column ids to ColumnData; lists passed to the column-map methods hold these ids, and
	 * many methods escape each entry's DISPLAY_NAME in place through ReportUtil.
	 */
	private HashMap col_details=null;

	/**
	 * One-based result-set column numbers whose values are formatted as dates even though their
	 * JDBC class is not a date type; lookups use new Integer(i), so the vector holds Integer
	 * values.
	 */
	private Vector dateColIndex = null;
	/**
	 * Per-column date formats keyed by the same Integer column numbers; only
	 * addDetails(ResultSetMetaData, ...) reads it, and a column without an entry uses dformat.
	 */
	private Hashtable dateColformats = null;

	/**
	 * English defaults for the creation stamp and record-total labels; both go through
	 * getSafeFieldName before being placed inside a quoted expression in addOrganization.
	 */
	private String createdOni18n="Created on";
	private String totalRecordi18n="Total records";

	/**
	 * max_width is the page width and never falls below 615; column_width is the printable width;
	 * details_column_width is the summed width of the data columns, used for the group header bar.
	 */
	private int max_width = 0;
	private int column_width = 0;
	private int details_column_width = 0;
	/**
	 * Default column widths in points, chosen by column type in every width and layout method;
	 * setFieldSize replaces all five together and must run before addFields to affect the layout.
	 */
	private int stextfield_size = 130;
	private int textfield_size = 190;
	private int datefield_size = 100;
	private int timefield_size = 100;
	private int numberfield_size = 60;
	/**
	 * Text shown for null or blank cells; it is spliced into generated expression strings, which
	 * is why replaceNullValueAs escapes it before storing.
	 */
	private String defaultNullValue = "NA";
	/**
	 * Path of the logo image; addOrganization draws it only if a file exists at this path when the
	 * title is built.
	 */
	private String logo = "CompanyLogo.gif";

	/**
	 * Labels for the summary rows; unlike the title labels they are set as static text directly
	 * rather than inside an expression.
	 */
	private String counti18n="Count";
	private String sumi18n="Sum";
	private String avgi18n="Avg";
	private String mini18n="Min";
	private String maxi18n="Max";
	private String reportSummaryi18n="Report Summary";

	/**
	 * Prefix placed in front of hyperlink targets by getURLString and by the portal branch of
	 * addDetails; getURLString treats null as an empty prefix.
	 */
	private String serverUrl = null;
	/**
	 * Key into col_details choosing the column whose name heads the date-range line in the title;
	 * when no entry matches, no such line is drawn.
	 */
	private Object dateColumn=null;
	/**
	 * dformat formats detail dates and the creation stamp; groupDateFormat formats date group
	 * keys, so its granularity decides which rows share a group.
	 */
	private String dformat = "MM-dd-yyyy HH:mm";
	private String groupDateFormat="MM-dd-yyyy";
	/**
	 * Stays null until addNoDataMessage sets it or addNoDataBand fills it from ReportUtil's
	 * default; after that the value is kept for later builds.
	 */
	private String noDataMessage=null;

	private static final String CLASS_NAME = SetupReportPage.class.getName();
	private static Logger logger = Logger.getLogger( CLASS_NAME ); 

	private boolean isGroupEnebled=false;

	/**
	 * True by default; when false, every header, detail and width routine reserves a blank
	 * 40-point leading column, and summary and footer values start at x 41, next to it.
	 */
	private boolean summaryDisabled=true;
	/**
	 * When true, addDetails attaches no hyperlinks even to columns that have a URL.
	 */
	private boolean disableLink=false;

	/**
	 * logox is reset to 0 by setMaxWidth(ArrayList, ...); logo_width is grown there to at least
	 * 120 and is used both as the logo width and as the x position of the organisation name.
	 */
	private int logox=0;
	private int logo_width=0;
	/**
	 * Extra column ids needed only as link targets; mergeWithHrefColumns adds them to the field
	 * list so URL expressions can reference their fields.
	 */
	private ArrayList hrefids=null;
	/**
	 * Right pen width of 3 points on header and detail cells; most builders colour it white, so it
	 * shows as a gap between adjacent columns.
	 */
	float right_border=3;

	/**
	 * Supplies per-column widths, paddings, colours and cell expression text for the result-set
	 * path; it is never null after construction.
	 */
	private DefaultReportCustomizer customizeObj=null;

	/**
	 * Constructor for the column-map path: the caller's map supplies the ColumnData looked up by
	 * id in the ArrayList-based methods.
	 */
	public SetupReportPage(HashMap col_details){
		jd = new JasperDesign();
		excelJasperDesign=new JasperDesign();//for excel

		this.col_details=col_details;

		// The field still holds its initial null here, so this branch always installs a
		// DefaultReportCustomizer.
		if (customizeObj == null) {
			customizeObj = new DefaultReportCustomizer();
		}
	}

	/**
	 * Constructor for the result-set path; col_details stays null, so the id-based methods
	 * (addFields(ArrayList, ...), addDetails(ArrayList), setReportVariables) need the other
	 * constructor, while addOrganization guards its lookup.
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
	 * Blank input leaves the current group format unchanged; other input goes through
	 * ReportUtil.sanitizeDateFormat with "MM-dd-yyyy" passed as the fallback before it replaces
	 * groupDateFormat.
	 */
	public void setGroupDateFormat(String format){
		if(format == null || format.trim().equals(""))
			return;
		format = ReportUtil.sanitizeDateFormat(format, "MM-dd-yyyy");
		this.groupDateFormat=format;
	}

	/**
	 * Stores the flag as summaryDisabled: true, the default, omits the leading 40-point summary
	 * column and false adds it; it must be set before addFields because the widths are computed
	 * there.
	 */
	public void removeEmptyColumn(boolean flag){
		this.summaryDisabled=flag;
	}

	/**
	 * Stores the flag as disableLink, so passing true turns hyperlinks off and false leaves them
	 * on.
	 */
	public void displayHyperLink(boolean flag){
		this.disableLink=flag;
	}

	/**
	 * The list is kept by reference and merged into the caller's column list during
	 * addFields(ArrayList, ...), so it must be set before that call to take effect.
	 */
	public void setHREFColumns(ArrayList hrefids){
		this.hrefids=hrefids;
	}

	/**
	 * Must be set before addDetails, where it is copied into generated hyperlink expressions.
	 */
	public void setServerURL(String url){
		this.serverUrl = url;
	}

	/**
	 * This setter and the label setters after it keep the current English default when given null;
	 * they must be called before the builders that read the label.
	 */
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

	/**
	 * Stored without escaping; addNoDataBand later runs it through getSafeFieldName, and a null
	 * value makes that method fall back to ReportUtil's default message.
	 */
	public void addNoDataMessage(String message)
	{
		this.noDataMessage=message;
	}

	/**
	 * Builds the no-data band from the title band, so it does nothing unless addOrganization has
	 * already set a title.
	 */
	private void addNoDataBand() {
		/**
		 * If no data available show no data message in title section
		 */
		if(jd.getTitle()!=null)
		{
			// Cloning keeps the logo, title and header lines on the page shown when there are no
			// rows, and leaves the original title band itself unchanged.
			JRDesignBand band=(JRDesignBand) jd.getTitle().clone();

			JRDesignTextField textField=new JRDesignTextField();
			textField.setX(1);
			// The message sits at y 145, within the header area laid out by addOrganization, and
			// spans the printable column.
			textField.setY(145);
			// Inset by one point on each side; for the minimum 591-point column this gives a
			// 589-point-wide message starting at x 1.
			textField.setWidth(column_width-2);
			textField.setHeight(20);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
			textField.setStyle(boldStyle);
			textField.setForecolor(new Color(102, 102, 102));
			textField.setFontSize(14.0F);

			JRDesignExpression expression=new JRDesignExpression();
			expression.setValueClass(String.class);
			// When no message was set through addNoDataMessage, the value from ReportUtil is
			// used.
			if(noDataMessage == null) {
				noDataMessage = ReportUtil.getInstance().getNoDataMessage();
			}
			// The message goes through getSafeFieldName and is wrapped in double quotes, making
			// the expression a Java string literal that JasperReports evaluates as constant text.
			String message = ReportUtil.getInstance().getSafeFieldName(noDataMessage);
			expression.setText("\""+message+"\"");
			textField.setExpression(expression);
			band.addElement(textField);

			JRDesignExpression exp = new JRDesignExpression();
			exp.setValueClass(Boolean.class);
			// The band prints only when the fill counted no rows; REPORT_COUNT is JasperReports'
			// built-in row counter.
			exp.setText("$V{REPORT_COUNT}.intValue() == 0 ? Boolean.TRUE : Boolean.FALSE");
			band.setPrintWhenExpression(exp);

			// setNoData replaces any earlier no-data band, so repeated calls from getDesign and
			// getExcelJasperDesignDesign rebuild it rather than stacking copies.
			jd.setNoData(band);
			if(customizedExcel){
				// The Excel design gets its own clone so changes to one band never affect the
				// other.
				excelJasperDesign.setNoData((JRBand) band.clone());//For excel
			}
		} 
	}

	/**
	 * Call only after every builder has run: it adds the no-data band from the current title and
	 * switches empty results to the no-data section instead of a blank page.
	 */
	public JasperDesign getDesign() throws Exception {

		addNoDataBand();
		/**
		 * Display No Data Section
		 */
		jd.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);

		return jd;
	}

	/**
	 * Also rebuilds jd's no-data band through addNoDataBand; only the customized Excel design gets
	 * NO_DATA_SECTION here, otherwise jd is returned as already configured by getDesign.
	 */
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

	/**
	 * The value is escaped before storing because every builder splices it into generated
	 * expression text; it must be set before those builders run.
	 */
	public void replaceNullValueAs(String value){
		this.defaultNullValue=ReportUtil.getInstance().escapeSpecialCharacters(value);
	}

	/**
	 * Same rules as setGroupDateFormat, but with "MM-dd-yyyy HH:mm" as the fallback passed to
	 * sanitizeDateFormat.
	 */
	public void setDateFormat(String format){
		if(format == null || format.trim().equals(""))
			return;
		format = ReportUtil.sanitizeDateFormat(format, "MM-dd-yyyy HH:mm");
		this.dformat=format;
	}

	/**
	 * Arguments are, in order, short text, long text, date, time and number widths in points.
	 */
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
	 * Result-set path: declares one field per JDBC column, then derives widths and page size and
	 * creates the styles and parameters; it must run once, before any band builder.
	 */
	public void addFields(ResultSetMetaData rsm,ColumnData groupColumn,String locale) throws Exception{

		customizeObj.setResultSetMetaData(rsm);
		// JDBC columns are numbered from 1, and that number becomes both the field suffix and the
		// index compared with COLUMN_INDEX and dateColIndex elsewhere.
		int count = rsm.getColumnCount();
		JRDesignField field=null;
		for(int i=1;i<=count;i++){
			field = new JRDesignField();
			// Large objects, BLOB columns and untyped Object columns are declared as String,
			// matching the text-cell formatting addDetails applies to them.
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
			// A position-based name keeps labels with spaces or symbols out of $F{} references;
			// the group, header, variable and detail builders rebuild the same SDFIELD_<n> name
			// from the column number.
			String safeFieldName = "SDFIELD_"+i;
			field.setName(safeFieldName);
			// The original column label is kept as the field description.
			field.setDescription(rsm.getColumnLabel(i));
			jd.addField(field);
			if(customizedExcel){
				// The Excel copy is a clone so that each design owns its own field object.
				excelJasperDesign.addField((JRField) field.clone());//for excel
			}
		}

		// Widths must be computed before pageSetup, which reads max_width and column_width; a
		// second call to addFields would re-declare the same field and parameter names, and
		// JasperDesign rejects duplicates with a JRException.
		setMaxWidth(rsm, groupColumn);

		pageSetup();
		addStyle(locale);
		addParameter();

	}

	/**
	 * Appends each href id that is not already present and returns the same list object, so the
	 * caller's list is changed; for example, cd [1, 2] with hrefids [2, 5] becomes [1, 2, 5].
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
	 * Column-map path: each id in cd is resolved through col_details and declared as a field named
	 * after its display name, and then the same width, page, style and parameter setup as the
	 * result-set path runs.
	 */
	public void addFields(ArrayList cd,Object groupColumnId,String locale) throws Exception{
		ArrayList mcolids = mergeWithHrefColumns(cd);

		// Used to look up the current report module in the user's report properties for the
		// estimated-effort case below.
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		// An empty or null list declares nothing and also skips page setup, styles and parameters,
		// leaving the later builders without styles.
		if(mcolids != null && mcolids.size() > 0){
			JRDesignField field=null,excelField=null;
			ColumnData c=null;
			String type=null;

			for(int i=0 ; i < mcolids.size() ; i++){
				field = new JRDesignField();
				// Ids missing from col_details are skipped without error and get no field.
				c = (ColumnData)col_details.get(mcolids.get(i));
				if(c != null){
					type = c.DATA_TYPE;
					// The "memory" client type wins over DATA_TYPE and makes the field a String.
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
					
					// The module name is looked up again for each column; it is compared only when
					// the column is ESTIMATEDEFFORT, thanks to the short-circuit condition below.
					String moduleName = ReportUtil.getInstance().getModuleName((Long)ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID"));					
					// In the tasks module the ESTIMATEDEFFORT column also gets a String field
					// named "Estimated Effort Str", which the Time branch of addDetails(ArrayList)
					// shows instead of formatting the Long.
					if(c.COLUMN_NAME.equals("ESTIMATEDEFFORT") && moduleName.equals("sdp.reports.tasks")) {						
						JRDesignField estimatedEffortStr = new JRDesignField();
						estimatedEffortStr.setValueClassName("java.lang.String");
						estimatedEffortStr.setName("Estimated Effort Str");
						jd.addField(estimatedEffortStr);
						if(customizedExcel){
							excelJasperDesign.addField((JRField) estimatedEffortStr.clone());
						}
						
					}
					// The field takes the display name as it stands here; the group and summary
					// variables refer to columns through getSafeFieldName of the same display
					// name.
					field.setName(c.DISPLAY_NAME);
					try {
						jd.addField(field);
						if( customizedExcel ){
							// For the Excel design a Date column becomes a java.util.Date field,
							// so the Excel detail expression built in addDetails(ArrayList) can
							// produce a real date; its description records the original Long type.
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
			// cd is the same list object as mcolids, so the href ids count toward the widths, and
			// setMaxWidth removes the group column ids from the caller's list.
			setMaxWidth(cd, groupColumnId);

			pageSetup();
			addStyle(locale);
			addParameter();
		} 
	}

	/**
	 * Sums the per-type widths of the columns that will be shown, excluding group columns, to set
	 * max_width, column_width, details_column_width and logo_width.
	 */
	private void setMaxWidth(ArrayList cd, Object groupColumnId) throws Exception {
		int startX=0;
		int startY=20;
		int width=0;
		int height=15;

		// Only logox is reset here; logo_width keeps growing from whatever value an earlier call
		// left.
		logox=0;
		// When the summary column is enabled its 40 points become the first width added to startX
		// in the loop.
		if(!summaryDisabled){
			width=40;
		}else{
			width=0;
		}

		String type=null;
		ColumnData c = null;
		// The group argument may be a list of ids or a single id; ArrayList.remove(Object) removes
		// the first equal entry, and an id not in cd is ignored.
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
		// startX first absorbs the previous column's width and only then is the current width
		// chosen, so after the loop startX + width is the total width, including the leading 40
		// when summaries are enabled.
		for(int i=0;i<noof_columns;i++){
			c = (ColumnData)col_details.get(cd.get(i));
			if(c != null){
				type=c.DATA_TYPE;
				startX=startX + width;

				// Plain strings and timestamps share the short-text width, long text types get the
				// text width, dates and times get their own widths, and every other type gets the
				// number width.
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

				// logo_width takes whole column widths until it reaches 120; starting from 0, two
				// 60-point columns give exactly 120, while a single 130-point column gives 130.
				if(logo_width < 120){
					logo_width = logo_width + width ;	
				}
			}
		}

		// A floor of 120 keeps the logo area usable when there are few or narrow columns.
		if(logo_width < 120){
			logo_width = 120 ;
		}

		// The page is the content plus 25 points; for example, summaries enabled with two
		// 130-point text columns give 40 + 130 + 130 = 300, so max_width would be 325.
		max_width = startX + width +25;
		int orginal_width=startX + width;
		// Narrow reports are padded to a 615-point page with a 591-point column, which is 615
		// minus the two 12-point side margins set in pageSetup; the 300-point example ends up
		// here.
		if(max_width < 615){
			max_width = 615;
			column_width = 591;
		}else{
			// A wide report keeps its exact content width; for six 190-point text columns the
			// column is 1140 on a 1165-point page.
			column_width = startX + width;
		}

		// The group header bar spans only the real columns, even when the page has been padded to
		// 615.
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
	 * Result-set version of the width calculation: the group column is skipped by number, and the
	 * customizer may replace each default width by column name.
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
			// The group column's value appears in the group header bar instead of a column, so it
			// takes no width.
			if(groupColumn != null && i == groupColumn.COLUMN_INDEX){
				continue;
			}
			type=rsm.getColumnClassName(i);
			startX=startX + width;

			if("java.lang.String".equals(type)){
				// customizeObj.getWidth receives the column name and the type's default width and
				// returns the width actually used.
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

			// logo_width grows here exactly as in the list-based version, by whole column widths
			// until it reaches 120.
			if(logo_width < 120){
				logo_width = logo_width + width ;	
			}

		}

		if(logo_width < 120){
			logo_width = 120 ;
		}

		// Same page and column rules as the list-based version: content plus 25, padded to 615 and
		// 591 when narrower.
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
	 * Applies the computed sizes to the design: the page height is the configured chart height
	 * plus 442 (a 300-point chart gives 742), with 12-point side margins and 2-point top and
	 * bottom margins.
	 */
	private void pageSetup() throws Exception{
		jd.setName("Acme Report Layout");
		// The chartHeight report setting must be an Integer; the cast fails with a
		// ClassCastException otherwise.
		jd.setPageHeight(((Integer)ReportUtil.getInstance().getReportSettingVariables().get("chartHeight")).intValue() + 442);
		jd.setColumnSpacing(0);
		jd.setLeftMargin(12);
		jd.setRightMargin(12);
		jd.setOrientation(OrientationEnum.PORTRAIT);
		jd.setTopMargin(2);
		jd.setBottomMargin(2);
		jd.setPageWidth(max_width);
		jd.setColumnWidth(column_width);

		// The Excel design receives the same name, sizes and margins only when customized Excel
		// output is on.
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

	/**
	 * Creates the normal, bold, italic and title styles; the locale string is a language code such
	 * as "ja", and it chooses only the fonts and encodings used for PDF export.
	 */
	private void addStyle(String locale) throws Exception 
	 {
		normalStyle = new JRDesignStyle();
	    boldStyle = new JRDesignStyle(); 
		italicStyle = new JRDesignStyle(); 
		titleBoldStyle = new JRDesignStyle();
		
		// Japanese, Chinese and Korean use named CJK PDF fonts with their matching UCS-2
		// encodings; the embedding flag differs between languages.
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
			// Any other language takes the font name, encoding and embedding flag from the map
			// returned by ReportUtil.applyOtherLanguageStyle, under the keys FontName, Encoding
			// and Embedded.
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
		// The screen font family comes from CSSUtil for every language; sizes are 10 for normal
		// and italic, 11 for bold and 14 for the title.
		String fontFamily=CSSUtil.getInstance().getFontFamily();
		normalStyle.setName("Arial_Normal");
		// Marking normalStyle as the default makes elements without an explicit style use it.
		normalStyle.setDefault(true);
		normalStyle.setFontName(fontFamily);
		normalStyle.setFontSize((float)10.0);
		jd.addStyle(normalStyle);
		if(customizedExcel){
		 // Each style is cloned into the Excel design so both designs carry the same named styles.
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
	 * Declares the parameters that the generated expressions and the caller's query may reference;
	 * like fields, each name can be added only once per design.
	 */
	private void addParameter() throws Exception 
	{
		JRDesignParameter parameter = new JRDesignParameter(); 
		// "graph" carries the chart as a base64 string; the title band decodes it into an image.
		parameter.setName("graph");
		parameter.setValueClass(String.class ); 
		jd.addParameter(parameter);
		if(customizedExcel){
		 excelJasperDesign.addParameter((JRParameter)parameter.clone());
		}
		
		parameter = new JRDesignParameter(); 
		// "title" supplies the text of the report title field in addOrganization.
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
		// CUSTOM_REPORT_COUNT is an Integer shown as the record total in place of REPORT_COUNT
		// when addOrganization is called with isAPI true.
		parameter.setName("CUSTOM_REPORT_COUNT");
		parameter.setValueClass(Integer.class ); 
		jd.addParameter(parameter);
		if(customizedExcel){
		 excelJasperDesign.addParameter((JRParameter)parameter.clone());
		}
		  
		// Date-range bounds declared as Long; fromdate and todate are read by the date-filter line
		// in the title, and all of them are available for the caller's query text to reference.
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
	 * The query text is stored exactly as given; the Excel design gets a cloned query object.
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
	
	/**
	 * Result-set path: builds a group on the column's SDFIELD field, adds a coloured header bar
	 * showing its value, optionally adds a footer of aggregates, and registers the group on the
	 * design.
	 */
	public void addGroupColumn(ColumnData cd, ArrayList sqlCols, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max ) throws Exception
	{
		group = new JRDesignGroup(); 
		// The escaped display name is written back into the caller's ColumnData.
		cd.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(cd.DISPLAY_NAME);
		// Group names are "By" plus the display name; JasperDesign rejects a second group with the
		// same name with a JRException.
		group.setName("By"+cd.DISPLAY_NAME); //No I18N
		// A negative minimum height means the group never starts a new page merely because little
		// space is left.
		group.setMinHeightToStartNewPage(-1);
		// Rebuilds the field name used by addFields(ResultSetMetaData, ...) from the column
		// number.
		String safeFieldName = "SDFIELD_"+cd.COLUMN_INDEX;
		String element = "$F{"+safeFieldName+"}"; //No I18N
		JRDesignExpression expression = new JRDesignExpression(); 
		// Date groups use the formatted date as the key, so with the default "MM-dd-yyyy" rows at
		// 10:00 and at 15:30 on the same day fall into one group.
		if("java.util.Date".equals(cd.DATA_TYPE)) //No I18N
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));//No I18N
			expression.setValueClassName("java.lang.String"); //No I18N
		}
		else if("java.sql.Timestamp".equals(cd.DATA_TYPE))//No I18N
		{
			expression.setValueClassName("java.lang.String");//No I18N 	
			// Timestamp keys become text with a leading space, and null keys become a space
			// followed by the null text.
			expression.setText("$F{"+safeFieldName+"} == null ? \" "+defaultNullValue+"\" : \" \" + $F{"+safeFieldName+"}.toString()");   //No I18N
		}
		else if(dateColIndex!=null && dateColIndex.contains(new Integer(cd.COLUMN_INDEX)))
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));//No I18N
			expression.setValueClassName("java.lang.String"); //No I18N
		}
		else
		{
			// All other columns group on the raw value, so a new group starts whenever the value
			// changes between consecutive rows.
			expression.setValueClassName(cd.DATA_TYPE); //No I18N
			expression.setText("$F{"+safeFieldName+"}"); //No I18N
		}
		
		group.setExpression(expression);
		
		JRDesignBand band = new JRDesignBand(); 
		// A 21-point band holds a 17-point bar placed at y 2.
		band.setHeight(21);
		
		JRDesignTextField textField = new JRDesignTextField(); 		
		textField.setKey(ReportExporterConstants.getKey("GroupHeader", cd.DISPLAY_NAME));
		textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(2);	
		// The bar spans details_column_width and is drawn white on blue.
		textField.setWidth(details_column_width);
		textField.setHeight(17);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setBackcolor(new Color(90, 129, 172));
		textField.setForecolor(new Color(255, 255, 255));
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle (boldStyle);
		
		expression = new JRDesignExpression(); 
		// The header text is built separately from the group key because strings and text also
		// turn "&lt;" and "&gt;" back into "<" and ">" for display.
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
			// Text, CLOB and Object columns are shown as String with the same null text and
			// leading space as plain strings.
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
		
		// A footer is attempted only when at least one aggregate list was passed; if all the lists
		// are empty, setGroupFooterData returns false and neither a band nor variables are added.
		if(cnt !=null || sum!=null || avg!=null || min!=null || max!=null)
		{
			band = new JRDesignBand(); 
			// sqlCols holds ColumnData objects here, so the footer matches the aggregate lists by
			// column number rather than by id.
			if(setGroupFooterData(band, sqlCols, cnt, sum, avg, min, max, false))
			{
				((JRDesignSection) group.getGroupFooterSection()).addBand(band);
				// The variables are created after the group field points at this group, so they
				// reset at each new value of this group.
				setGroupVariables(cnt, sum, avg, min, max, false);
			}
		}
		// When the groupPerPage report setting reads "true", each new group value starts on a
		// fresh page.
		if(ReportUtil.getInstance().getReportSettingVariables().get("groupPerPage").toString().equals("true"))
		{
			group.setStartNewPage(true);
		}
		// Groups nest in the order they are added, so the first group built is the outermost.
		jd.addGroup(group);	
		if(customizedExcel){
		 excelJasperDesign.addGroup((JRDesignGroup) group.clone());
		}
	}
	
/**
 * Column-map version of addGroupColumn: the field name comes from getSafeFieldName of the display
 * name, and needFooter can suppress the aggregate footer.
 */
public void addGroupDetails(ColumnData cd, ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean needFooter ) throws Exception
	{
		group = new JRDesignGroup(); 
		cd.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(cd.DISPLAY_NAME);
		group.setName("By"+cd.DISPLAY_NAME); //No I18N
		group.setMinHeightToStartNewPage(-1);
		// This must produce the same name that the detail and variable expressions use for this
		// column.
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
			// A null Boolean is shown as false instead of the null text.
			expression.setText("$F{"+safeFieldName+"} == null ? new Boolean(false) : $F{"+safeFieldName+"}");//No I18N
		}
		else if("java.lang.String".equals(cd.DATA_TYPE))//No I18N
		{
			expression.setValueClassName(cd.DATA_TYPE); //No I18N
			// Strings get a leading space and, only in this header, "&lt;" and "&gt;" are turned
			// back into "<" and ">".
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
			// Other types show the value with a leading space, and null shows the null text.
			expression.setText("$F{"+safeFieldName+"} == null ? \" "+defaultNullValue+"\" : \" \" + $F{"+safeFieldName+"}"); 
		}
		textField.setExpression(expression);
		
		band.addElement(textField);
		((JRDesignSection) group.getGroupHeaderSection()).addBand(band);
		
		// The footer requires both needFooter and at least one aggregate list.
		if(needFooter && (cnt !=null || sum!=null || avg!=null || min!=null || max!=null))
		{
			band = new JRDesignBand(); 
			// With fromTabularReport true the column list holds ids, which are resolved through
			// col_details.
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
	}

   /**
    * Fills a group footer band with one row for each non-empty aggregate list and returns whether
    * any row was laid out; each row has a 40-point label and value cells lined up under the data
    * columns.
    */
   private boolean setGroupFooterData(JRDesignBand band,ArrayList columns,ArrayList countCols,ArrayList sumCols,ArrayList avgCols,ArrayList minCols,
                                      ArrayList maxCols, boolean fromTabularReport)throws Exception
   {
      // The number of non-empty lists decides the band height, even before any value cell is
      // placed.
      int summary_count = 0;

      if(countCols != null && countCols.size() > 0)
      {
         summary_count++;
      }
      if(sumCols != null && sumCols.size() > 0)
      {
         summary_count++;
      }
      if(minCols != null && minCols.size() > 0)
      {
         summary_count++;
      }
      if(maxCols != null && maxCols.size() > 0)
      {
         summary_count++;
      }
      if(avgCols != null && avgCols.size() > 0)
      {
         summary_count++;
      }
      if(summary_count>0)
      {
         // Value cells start at x 41, just right of the 40-point row label.
         int startX = 41;
         int startY = 8;
         int width = 0;
         int height = 15;

         // Each row takes 20 points plus 25 of padding; count and sum together give a 65-point
         // band.
         band.setHeight((summary_count*20)+25);

         JRDesignStaticText staticText = new JRDesignStaticText();

         if(countCols != null && countCols.size() > 0)
         {
            staticText = new JRDesignStaticText();
            //Element
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);

            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            //Content
            staticText.setText(counti18n);
            band.addElement(staticText);

				JRDesignTextField textField = null; //Element
				ColumnData c = null;
				String type = null; //Content
				boolean isColumnAdded = false;
            // Columns are walked in header order, and startX advances by each column's width
            // whether or not that column gets a value, keeping every value under its own column.
            for(int j=0;j<columns.size();j++)
            {
					// Tabular callers pass column ids, while result-set callers pass ColumnData
					// objects directly.
					if(fromTabularReport)
					{
						c = (ColumnData)col_details.get(columns.get(j));
					}
					else
					{
						c = (ColumnData)columns.get(j);
					}
                if(c != null)
					{
                    // The display name is escaped in place because it is used to build the
                    // variable name.
                    c.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                    type = c.DATA_TYPE;

                    // Width rules match setMaxWidth: text types also switch the value class to
                    // String, and Memory uses the number width.
                    if("java.lang.String".equals(type)||"java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))
                    { //No I18N
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if("javax.lang.Memory".equals(type))
                    { //No I18N
                        width = numberfield_size;
                    }
                    else if("java.util.Date".equals(type) || "java.util.Date".equals(type))
                    { //No I18N
                        width = datefield_size;
                    }
                    else if("java.sql.Time".equals(type))
                    { //No I18N
                        width = timefield_size;
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    // If the first list entry is a Long, the ids in the list are Longs and
                    // COLUMN_ID is parsed to match; otherwise COLUMN_ID is compared as is. For
                    // result-set callers the column-number check also matches ColumnData entries.
                    if(countCols.contains(countCols.get(0) instanceof Long?(Long.parseLong(c.COLUMN_ID)):(c.COLUMN_ID)) || (!fromTabularReport && isColumnExists(countCols, c.COLUMN_INDEX)))
						  {
							  textField = new JRDesignTextField(); //Element
							  textField.setBlankWhenNull(true);
							  textField.setX(startX);
							  textField.setY(startY);

							  textField.setWidth(width);
							  textField.setHeight(height);

							  textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
							  textField.setStyle(normalStyle);

							  JRDesignExpression expression = new JRDesignExpression();//Content
						     // A count on a Time or Memory column is declared as Long, the same
						     // class that setGroupVariables gives the variable.
						     if(("java.sql.Time".equals(type)) || ("javax.lang.Memory".equals(type))) { //No I18N
							     expression.setValueClassName("java.lang.Long"); //No I18N
							  }
							  else {
								  expression.setValueClassName(type);
							  }
							  // The name must match the group_<safe name>_cnt variable that
							  // setGroupVariables creates.
							  expression.setText("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_cnt}");
							  textField.setExpression(expression);
						    band.addElement(textField);

							  startX = startX+width;
							  isColumnAdded = true;
						  }
                    else {
                        startX = startX+width;
                    }
					}
            }
            // The row advances 20 points and returns to x 41 only when at least one value was
            // placed in it.
            if(isColumnAdded) {
                startY = startY+20;
                startX = 41;
                isColumnAdded = false;
            }
		}
      if(sumCols != null && sumCols.size() > 0)
      {
         staticText = new JRDesignStaticText();
         staticText.setX(0);
         staticText.setY(startY);
         staticText.setWidth(40);
         staticText.setHeight(15);
         staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
         staticText.setStyle(boldStyle);
         staticText.setText(sumi18n);
         band.addElement(staticText);

			JRDesignTextField textField = null;
			ColumnData c = null;
			String type = null;
			boolean isColumnAdded = false;
         for(int j=0;j<columns.size();j++)
         {
				if(fromTabularReport)
				{
					c = (ColumnData)col_details.get(columns.get(j));
				}
				else
				{
					c = (ColumnData)columns.get(j);
				}
            if(c != null)
				{
               c.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
               type = c.DATA_TYPE;

               if("java.lang.String".equals(type)||"java.lang.String".equals(type))
               {
                  width = stextfield_size;
               }
               else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) //No I18N
               {
                  width = textfield_size;
                  type = "java.lang.String"; //No I18N
               }
               else if("javax.lang.Memory".equals(type))  //No I18N
               {
                  width = numberfield_size;
               }
               else if("java.util.Date".equals(type) || "java.util.Date".equals(type))  //No I18N
               {
                  width = datefield_size;
               }
               else if("java.sql.Time".equals(type)) //No I18N
               {
                  width = timefield_size;
               }
               else
               {
                  width = numberfield_size;
               }
               // Same matching rule as the count row, applied to the sum list.
               if(sumCols.contains(sumCols.get(0) instanceof Long?(Long.parseLong(c.COLUMN_ID)):(c.COLUMN_ID)) || (!fromTabularReport && isColumnExists(sumCols, c.COLUMN_INDEX)))
					{
						textField = new JRDesignTextField();
						textField.setBlankWhenNull(true);
						textField.setX(startX);
						textField.setY(startY);
						textField.setWidth(width);
						textField.setHeight(height);
						textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
						textField.setStyle(boldStyle);
						JRDesignExpression expression = new JRDesignExpression();
						// Time sums are turned into text by TimeFormat.format at fill time.
						if("java.sql.Time".equals(type)) { //No I18N
							String findText = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}"; //No I18N
							String replaceText = "com.adventnet.servicedesk.reports.utils.TimeFormat.format("+findText+")"; //No I18N
							expression.setText(replaceText);
							expression.setValueClassName("java.lang.String"); //No I18N
						}
						else if("javax.lang.Memory".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							// A null Memory sum shows as "0 b"; otherwise the byte total is
							// converted by ReportUtil.convert.
							String exp = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}.longValue())"; //No I18N
							expression.setText(exp);
						}
						else if("java.lang.Double".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							// Double sums are formatted as text by
							// DefaultReportCustomizer.formatDoubleCell.
							String expText = DefaultReportCustomizer.formatDoubleCell("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}",0); //No I18N
							expression.setText(expText);
						}
						else {
							expression.setText("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}"); //No I18N
							expression.setValueClassName(type);
						}
						textField.setExpression(expression);
						band.addElement(textField);

						startX = startX+width;
						isColumnAdded = true;
					}
					else {
						startX = startX+width;
					}
            }
         }
         if(isColumnAdded) {
            startY = startY+20;
            startX = 41;
            isColumnAdded = false;
         }
      }
      if(avgCols != null && avgCols.size() > 0)
      {
         staticText = new JRDesignStaticText();
         staticText.setX(0);
         staticText.setY(startY);
         staticText.setWidth(40);
         staticText.setHeight(15);
         staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
         staticText.setStyle(boldStyle);
         staticText.setText(avgi18n);
         band.addElement(staticText);

			JRDesignTextField textField = null;
			ColumnData c = null;
         String type = null;
         boolean isColumnAdded = false;
			for(int j=0;j<columns.size();j++)
         {
				if(fromTabularReport)
				{
					c = (ColumnData)col_details.get(columns.get(j));
				}
				else
				{
					c = (ColumnData)columns.get(j);
				}
            if(c != null)
				{
               c.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
               type = c.DATA_TYPE;

               if("java.lang.String".equals(type)||"java.lang.String".equals(type))
               {
                  width = stextfield_size;
               }
               else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))
               { //No I18N
                  width = textfield_size;
                  type = "java.lang.String"; //No I18N
               }
               else if("javax.lang.Memory".equals(type))
               { //No I18N
                  width = numberfield_size;
               }
               else if("java.util.Date".equals(type) || "java.util.Date".equals(type))
               { //No I18N
                  width = datefield_size;
               }
               else if("java.sql.Time".equals(type))
               { //No I18N
                  width = timefield_size;
               }
               else
               {
                  width = numberfield_size;
               }
               // Same matching rule, applied to the average list.
               if(avgCols.contains(avgCols.get(0) instanceof Long?(Long.parseLong(c.COLUMN_ID)):(c.COLUMN_ID)) || (!fromTabularReport && isColumnExists(avgCols, c.COLUMN_INDEX)))
               {
						textField = new JRDesignTextField();
						textField.setBlankWhenNull(true);
						textField.setX(startX);
						textField.setY(startY);
						textField.setWidth(width);
						textField.setHeight(height);
						textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
						textField.setStyle(boldStyle);

						JRDesignExpression expression = new JRDesignExpression();
						if("java.sql.Time".equals(type)) { //No I18N
							String findText = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}"; //No I18N
							String replaceText = "com.adventnet.servicedesk.reports.utils.TimeFormat.format("+findText+")"; //No I18N
							expression.setText(replaceText);
							expression.setValueClassName("java.lang.String"); //No I18N
						}
						else if("javax.lang.Memory".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String exp = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}.longValue())"; //No I18N
							expression.setText(exp);
						}
						else if("java.lang.Double".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String expText = DefaultReportCustomizer.formatDoubleCell("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}",0); //No I18N
							expression.setText(expText);
						}
						else if(!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.Double"); //No I18N
							String expText = DefaultReportCustomizer.formatDoubleCell("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}"); //No I18N
							expression.setText(expText);
						}
						else {
							expression.setValueClassName(type);
							expression.setText("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}"); //No I18N
						}
						textField.setExpression(expression);
						band.addElement(textField);

						startX = startX+width;
						isColumnAdded = true;
               }
               else
               {
                  startX = startX+width;
               }
            }
         }
         if(isColumnAdded) {
            startY = startY+20;
            startX = 41;
            isColumnAdded = false;
         }
      }
      if(minCols != null && minCols.size() > 0)
      {
         staticText = new JRDesignStaticText();
         staticText.setX(0);
         staticText.setY(startY);
         staticText.setWidth(40);
         staticText.setHeight(15);
         staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
         staticText.setStyle(boldStyle);
         staticText.setText(mini18n);
         band.addElement(staticText);

			JRDesignTextField textField = null;
			ColumnData c = null;
         String type = null;
         boolean isColumnAdded = false;
			for(int j=0;j<columns.size();j++)
         {
				if(fromTabularReport)
				{
					c = (ColumnData)col_details.get(columns.get(j));
				}
				else
				{
					c = (ColumnData)columns.get(j);
				}
            if(c != null)
				{
               type = c.DATA_TYPE;
               c.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
               if("java.lang.String".equals(type)||"java.lang.String".equals(type))
               {
                  width = stextfield_size;
               }
               else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))
               { //No I18N
                  width = textfield_size;
                  type = "java.lang.String"; //No I18N
               }
               else if("javax.lang.Memory".equals(type))
               { //No I18N
                  width = numberfield_size;
               }
               else if("java.util.Date".equals(type) || "java.util.Date".equals(type))
               { //No I18N
                  width = datefield_size;
               }
               else if("java.sql.Time".equals(type))
               { //No I18N
                  width = timefield_size;
               }
               else
               {
                  width = numberfield_size;
               }
               // Same matching rule, applied to the minimum list.
               if(minCols.contains(minCols.get(0) instanceof Long?(Long.parseLong(c.COLUMN_ID)):(c.COLUMN_ID)) || (!fromTabularReport && isColumnExists(minCols, c.COLUMN_INDEX)))
               {
						textField = new JRDesignTextField();
						textField.setBlankWhenNull(true);
						textField.setX(startX);
						textField.setY(startY);
						textField.setWidth(width);
						textField.setHeight(height);
						textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
						textField.setStyle(boldStyle);

						JRDesignExpression expression = new JRDesignExpression();
						if("java.sql.Time".equals(type)) { //No I18N
							String findText = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}"; //No I18N
							String replaceText = "com.adventnet.servicedesk.reports.utils.TimeFormat.format("+findText+")"; //No I18N
							expression.setText(replaceText);
							expression.setValueClassName("java.lang.String"); //No I18N
						}
						else if("javax.lang.Memory".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String exp = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}.longValue())"; //No I18N
							expression.setText(exp);
						}
						else if("java.lang.Double".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String expText = DefaultReportCustomizer.formatDoubleCell("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}",0); //No I18N
							expression.setText(expText);
						}
						else {
							expression.setText("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}"); //No I18N
							expression.setValueClassName(type);
						}
						textField.setExpression(expression);
						band.addElement(textField);

						startX = startX+width;
						isColumnAdded = true;
					}
               else
               {
                  startX = startX+width;
               }
            }
         }
         if(isColumnAdded) {
            startY = startY+20;
            startX = 41;
            isColumnAdded = false;
         }
      }
      if(maxCols != null && maxCols.size() > 0)
      {
         staticText = new JRDesignStaticText();
         staticText.setX(0);
         staticText.setY(startY);
         staticText.setWidth(40);
         staticText.setHeight(15);
         staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
         staticText.setStyle(boldStyle);
         staticText.setText(maxi18n);
         band.addElement(staticText);

			JRDesignTextField textField = null;
			ColumnData c = null;
         String type = null;
         boolean isColumnAdded = false;
			for(int j=0;j<columns.size();j++)
			{
				if(fromTabularReport)
				{
					c = (ColumnData)col_details.get(columns.get(j));
				}
				else
				{
					c = (ColumnData)columns.get(j);
				}
            if(c != null)
				{
               type = c.DATA_TYPE;
               c.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
               if("java.lang.String".equals(type)||"java.lang.String".equals(type))
               {
                  width = stextfield_size;
               }
               else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))
               { //No I18N
                  width = textfield_size;
                  type = "java.lang.String"; //No I18N
               }
               else if("javax.lang.Memory".equals(type))
               { //No I18N
                  width = numberfield_size;
               }
               else if("java.util.Date".equals(type) || "java.util.Date".equals(type))
               { //No I18N
                  width = datefield_size;
               }
               else if("java.sql.Time".equals(type))
               { //No I18N
                  width = timefield_size;
               }
               else
               {
                  width = numberfield_size;
               }
               // Same matching rule, applied to the maximum list.
               if(maxCols.contains(maxCols.get(0) instanceof Long?(Long.parseLong(c.COLUMN_ID)):(c.COLUMN_ID)) || (!fromTabularReport && isColumnExists(maxCols, c.COLUMN_INDEX)))
					{
						textField = new JRDesignTextField();
						textField.setBlankWhenNull(true);
						textField.setX(startX);
						textField.setY(startY);
						textField.setWidth(width);
						textField.setHeight(height);
						textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
						textField.setStyle(boldStyle);

						JRDesignExpression expression = new JRDesignExpression();
						if("java.sql.Time".equals(type)) { //No I18N
							String findText = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}"; //No I18N
							String replaceText = "com.adventnet.servicedesk.reports.utils.TimeFormat.format("+findText+")"; //No I18N
							expression.setText(replaceText);
							expression.setValueClassName("java.lang.String"); //No I18N
						}
						else if("javax.lang.Memory".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String exp = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}.longValue())"; //No I18N
							expression.setText(exp);
						}
						else if("java.lang.Double".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String expText = DefaultReportCustomizer.formatDoubleCell("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}",0); //No I18N
							expression.setText(expText);
						}
						else {
							expression.setValueClassName(type);
							expression.setText("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}"); //No I18N
						}
						textField.setExpression(expression);
						band.addElement(textField);

						startX = startX+width;
						isColumnAdded = true;
					}
               else
               {
                  startX = startX+width;
               }
            }
         }
         if(isColumnAdded) {
            startY = startY+20;
            startX = 41;
         }
      }

      // True tells the caller that the band was filled and should be added together with its
      // variables.
      return true;
      }

      return false;
   }

	/**
	 * Linear scan of a list of ColumnData for a matching column number; null lists and null
	 * entries produce false rather than an error.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean isColumnExists(ArrayList cols, int index) throws Exception {
		if (cols != null) {
			ColumnData c = null;
			int size = cols.size();
			for (int i = 0; i < size; i++) {
				c = (ColumnData) cols.get(i);
				if ((c != null) && (c.COLUMN_INDEX == index)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * For result-set reports, rewrites references from the display-name field to the
	 * position-based field; for a column numbered 3, $F{<safe name>} becomes $F{SDFIELD_3}.
	 * Tabular reports keep the display-name field.
	 */
	private void useIndexedField(JRDesignExpression expression, ColumnData c, boolean fromTabularReport) throws Exception {
		if (!fromTabularReport && expression.getText() != null) {
			expression.setText(expression.getText().replace("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}", "$F{SDFIELD_" + c.COLUMN_INDEX + "}"));
		}
	}

	/**
	 * Creates the group_<safe name>_<cnt|sum|avg|min|max> variables that the group footer shows,
	 * each reset at the current group and computed from the column's field.
	 */
	@SuppressWarnings({ "rawtypes" })
	private void setGroupVariables(ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean fromTabularReport) throws Exception {

		ColumnData c = null;
		JRDesignVariable variable = null;
		String data_type = null;

		if (cnt != null) {
			for (int i = 0; i < cnt.size(); i++) {
				JRDesignExpression expression = new JRDesignExpression();

				if (fromTabularReport) {
					c = (ColumnData) col_details.get(cnt.get(i));
				} else {
					c = (ColumnData) cnt.get(i);
				}

				if (c != null) {

					// escape special characters like $ present in column names
					c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

					data_type = c.DATA_TYPE;
					if ("java.sql.Time".equals(data_type)) {
						data_type = "java.lang.Long";
						// Time values are cut to whole seconds before aggregating; 1,234,567
						// milliseconds becomes 1234 after the long division and 1,234,000 after
						// multiplying back.
						expression.setText("new Long(Math.round($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.longValue()/1000l) * 1000l)");
					} else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.String";
					}else if("javax.lang.Memory".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.Long";
					}else {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
					}

					// Must run after the text is built, so that result-set reports point at
					// SDFIELD_<n> rather than at a display-name field that does not exist in that
					// design.
					useIndexedField(expression, c, fromTabularReport);
					variable = new JRDesignVariable();
					variable.setName("group_" + (ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "_cnt"));
					variable.setValueClassName(data_type);
					// GROUP reset with the current group restarts the calculation each time the
					// group value changes.
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.COUNT);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					// A name already declared, such as the same column aggregated for a second
					// group, raises JRException; it is logged, the existing variable is kept, and
					// nothing is added to the Excel design.
					try {
						jd.addVariable(variable);
						if (customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
						}
					} catch (JRException e1) {
						logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
					}
				}
			}
		}

		if (sum != null) {
			for (int i = 0; i < sum.size(); i++) {

				if (fromTabularReport) {
					c = (ColumnData) col_details.get(sum.get(i));
				} else {
					c = (ColumnData) sum.get(i);
				}

				if (c != null) {

					// escape special characters like $ present in column names
					c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();
					if ("java.sql.Time".equals(data_type)) {
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.longValue()/1000l) * 1000l)");
					} else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.String";
					}else if("javax.lang.Memory".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.Long";
					}else {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
					}

					useIndexedField(expression, c, fromTabularReport);
					variable = new JRDesignVariable();
					variable.setName("group_" + (ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "_sum"));
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.SUM);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try {
						jd.addVariable(variable);
						if (customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
						}
					} catch (JRException e1) {
						logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
					}
				}
			}
		}

		if (avg != null) {
			for (int i = 0; i < avg.size(); i++) {

				if (fromTabularReport) {
					c = (ColumnData) col_details.get(avg.get(i));
				} else {
					c = (ColumnData) avg.get(i);
				}

				if (c != null) {

					// escape special characters like $ present in column names
					c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();
					if ("java.sql.Time".equals(data_type)) {
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.longValue()/1000l) * 1000l)");
					} else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.String";
					}else if("javax.lang.Memory".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.Long";
					}else if(!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(data_type)){
						expression.setText("new Double($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.doubleValue())");
						data_type = "java.lang.Double";
					}else{
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
					}
					
					useIndexedField(expression, c, fromTabularReport);
					variable = new JRDesignVariable();
					variable.setName("group_" + (ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "_avg"));
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.AVERAGE);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try {
						jd.addVariable(variable);
						if (customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
						}
					} catch (JRException e1) {
						logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
					}
				}
			}
		}

		if (min != null) {
			for (int i = 0; i < min.size(); i++) {

				if (fromTabularReport) {
					c = (ColumnData) col_details.get(min.get(i));
				} else {
					c = (ColumnData) min.get(i);
				}

				if (c != null) {

					// escape special characters like $ present in column names
					c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();
					if ("java.sql.Time".equals(data_type)) {
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.longValue()/1000l) * 1000l)");
					} else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.String";
					}else if("javax.lang.Memory".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.Long";
					}else {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
					}

					useIndexedField(expression, c, fromTabularReport);
					variable = new JRDesignVariable();
					variable.setName("group_" + (ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "_min"));
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.LOWEST);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try {
						jd.addVariable(variable);
						if (customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
						}
					} catch (JRException e1) {
						logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
					}
				}
			}
		}

		if (max != null) {
			for (int i = 0; i < max.size(); i++) {

				if (fromTabularReport) {
					c = (ColumnData) col_details.get(max.get(i));
				} else {
					c = (ColumnData) max.get(i);
				}

				if (c != null) {

					// escape special characters like $ present in column names
					c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();
					if ("java.sql.Time".equals(data_type)) {
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.longValue()/1000l) * 1000l)");
					} else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.String";
					}else if("javax.lang.Memory".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.Long";
					}else {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
					}

					useIndexedField(expression, c, fromTabularReport);
					variable = new JRDesignVariable();
					variable.setName("group_" + (ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "_max"));
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.HIGHEST);

					expression.setValueClassName(data_type);
					variable.setExpression(expression);

					try {
						jd.addVariable(variable);
						if (customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
						}
					} catch (JRException e1) {
						logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
					}
				}
			}
		}
	}
	
	/**
	 * Builds the report summary band with one row each for count, sum, average, min and max,
	 * placing a value field under every column listed for that row.
	 */
	public void addReportFooter(ArrayList ch,ArrayList cnt,ArrayList sum,ArrayList avg,ArrayList min,ArrayList max, JSONObject metricsJSON) throws Exception
	{
		// Rows are laid out as in the group footer, with labels at x 0 and values from x 41 in
		// header-column order, but under a "Report Summary" heading and with values taken from
		// report-wide variables or from a precomputed JSON object.
		int summary_count = 0;
		
		if(cnt != null && cnt.size() > 0)
		{
			summary_count++;
		}
		if(sum != null && sum.size() > 0)
		{
			summary_count++;
		}
		if(min != null && min.size() > 0)
		{
			summary_count++;
		}
		if(max != null && max.size() > 0)
		{
			summary_count++;
		}
		if(avg != null && avg.size() > 0)
		{
			summary_count++;
		}
		// With no non-empty list there is no summary band and no report variables.
		if(summary_count <= 0)
		{
			return;	// nothing to summarize
		}
		
		// Rows begin at y 28, below the 15-point heading bar at y 3 and the rule at y 19.
		int startX = 41;
		int startY = 28;
		int width = 0;
		int height = 15;
		
		boolean reset = false;
		
		ColumnData c = null;
		JRDesignBand band = new JRDesignBand(); 
		// Each row takes 20 points plus 45 for the heading; three aggregate rows give a 105-point
		// band.
		band.setHeight(summary_count*20+45);
		
		JRDesignLine line = new JRDesignLine();
		line.setX(1);
		line.setY(19);
		line.setWidth(column_width);
		line.setHeight(1);
		band.addElement(line);
		
		JRDesignStaticText staticText = new JRDesignStaticText();
		staticText.setX(1);
		staticText.setY(3);
		staticText.setWidth(column_width);
		staticText.setHeight(15);
		staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		staticText.setStyle(boldStyle);
		staticText.setMode(ModeEnum.OPAQUE);
		staticText.setText(reportSummaryi18n);
		// The heading bar is opaque with a light blue background, so it reads as a banner across
		// the printable width.
		staticText.setBackcolor(new Color(222,226,246));
		staticText.setForecolor(new Color(0,0,0));
		band.addElement(staticText);
		
		
		if(cnt != null && cnt.size() > 0)
		{
			
			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(startY);
			staticText.setWidth(40);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			staticText.setStyle(boldStyle);
			staticText.setText(counti18n);
			band.addElement(staticText);
				
			String data_type 		= null;
			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			// ch holds column ids in header order; ids without ColumnData are skipped and do not
			// advance startX.
			for(int colIdx=0;colIdx< ch.size();colIdx++)
			{
				c = (ColumnData)col_details.get(ch.get(colIdx));
				if (c == null)
				{
					continue;
				}
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				
				if("java.lang.String".equals(data_type))
				{
					width = stextfield_size;
				}	
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type)|| "java.lang.Object".equals(data_type))
				{
					width = textfield_size;
					data_type = "java.lang.String";
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					width = numberfield_size;
				}
				else if("java.util.Date".equals(data_type))
				{
					width = datefield_size;
				}
				else if("java.sql.Time".equals(data_type))
				{
					width = timefield_size;
				}
				else
				{
					width = numberfield_size;
				}
				
				// As in the footer, a Long first entry means the list holds Long ids, so COLUMN_ID
				// is parsed before the lookup.
				if(cnt.contains(cnt.get(0) instanceof Long ? Long.parseLong(c.COLUMN_ID) : c.COLUMN_ID))
				{
					textField = new JRDesignTextField();
					textField.setBlankWhenNull(true);
					textField.setX(startX);
					textField.setY(startY);
					textField.setWidth(width);
					textField.setHeight(height);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
					textField.setStyle(boldStyle);
					
					expression = new JRDesignExpression();
					if ("java.sql.Time".equals(data_type))
					{
						expression.setValueClassName("java.lang.Long");
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						expression.setValueClassName("java.lang.Long");
					}
					else
					{
						expression.setValueClassName(data_type);
					}
					// With metrics supplied, the JSON string under "<COLUMN_ID>:count" becomes the
					// expression text itself, so it must be a valid expression such as a number;
					// getString throws a JSONException when the key is absent.
					if(metricsJSON != null){
						expression.setText(metricsJSON.getString(c.COLUMN_ID+":count"));
					}
					else{
						// Without metrics, the cell shows the report_<safe name>_cnt variable
						// created by setReportVariables.
						expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_cnt}");
					}
					
					textField.setExpression(expression);
					band.addElement(textField);
					reset = true;
				}
				// startX advances for every resolved column, keeping later values aligned even
				// when this column has no value.
				startX = startX + width ;
			}
			if(reset)
			{
				startY = startY + 20;
				startX = 41;
				reset = false;
			}
		}	
		
		if(sum != null && sum.size() > 0)
		{
			
			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(startY);
			staticText.setWidth(40);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			staticText.setStyle(boldStyle);
			staticText.setText(sumi18n);
			band.addElement(staticText);
				
			String data_type 		= null;
			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			for(int colIdx=0;colIdx< ch.size();colIdx++)
			{
				c = (ColumnData)col_details.get(ch.get(colIdx));
				if (c == null)
				{
					continue;
				}
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				
				if("java.lang.String".equals(data_type))
				{
					width = stextfield_size;
				}	
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type)|| "java.lang.Object".equals(data_type))
				{
					width = textfield_size;
					data_type = "java.lang.String";
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					width = numberfield_size;
				}
				else if("java.util.Date".equals(data_type))
				{
					width = datefield_size;
				}
				else if("java.sql.Time".equals(data_type))
				{
					width = timefield_size;
				}
				else
				{
					width = numberfield_size;
				}
				
				if(sum.contains(sum.get(0) instanceof Long ? Long.parseLong(c.COLUMN_ID) : c.COLUMN_ID))
				{
					textField = new JRDesignTextField();
					textField.setBlankWhenNull(true);
					textField.setX(startX);
					textField.setY(startY);
					textField.setWidth(width);
					textField.setHeight(height);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
					textField.setStyle(boldStyle);
					
					
					expression = new JRDesignExpression();
					if(metricsJSON != null){
						String key = c.COLUMN_ID + ":sum";
						// A missing or null sum entry shows "0"; for the Memory display type the
						// value is read from the nested object's "value" key, and all JSON-backed
						// cells are declared as String.
						if(metricsJSON.has(key) && !metricsJSON.isNull(key)){
							if("Memory".equals(c.display_type)){
								expression.setText(String.valueOf(metricsJSON.getJSONObject(key).getString("value")));
							}
							else{
								expression.setText(String.valueOf(metricsJSON.getString(key)));
							}
						}
						else{
							expression.setText("0");
						}
						expression.setValueClassName("java.lang.String");
					}
					else{
						if ("java.sql.Time".equals(data_type))
						{
							// Without metrics, Time, Memory and Double sums get the same
							// conversions as in the group footer, applied to the report-wide
							// variables.
							expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum})");
							expression.setValueClassName("java.lang.String");
						}
						else if("javax.lang.Memory".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}" +
									" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}.longValue())");
						}
						else if("java.lang.Double".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}", 0));
						}
						else
						{
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}");
							expression.setValueClassName(data_type);
						}
					}
					textField.setExpression(expression);
					band.addElement(textField);
					reset = true;
				}
				startX = startX + width ;
			}
			if(reset)
			{
				startY = startY + 20;
				startX = 41;
				reset = false;
			}
		}	
		
		if(avg != null && avg.size() > 0)
		{
			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(startY);
			staticText.setWidth(40);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			staticText.setStyle(boldStyle);
			staticText.setText(avgi18n);
			band.addElement(staticText);
				
			String data_type 		= null;
			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			for(int colIdx=0;colIdx< ch.size();colIdx++)
			{
				c = (ColumnData)col_details.get(ch.get(colIdx));
				if (c == null)
				{
					continue;
				}
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				
				if("java.lang.String".equals(data_type))
				{
					width = stextfield_size;
				}	
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type)|| "java.lang.Object".equals(data_type))
				{
					width = textfield_size;
					data_type = "java.lang.String";
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					width = numberfield_size;
				}
				else if("java.util.Date".equals(data_type))
				{
					width = datefield_size;
				}
				else if("java.sql.Time".equals(data_type))
				{
					width = timefield_size;
				}
				else
				{
					width = numberfield_size;
				}
				
				if(avg.contains(avg.get(0) instanceof Long ? Long.parseLong(c.COLUMN_ID) : c.COLUMN_ID))
				{
					textField = new JRDesignTextField();
					textField.setBlankWhenNull(true);
					textField.setX(startX);
					textField.setY(startY);
					textField.setWidth(width);
					textField.setHeight(height);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
					textField.setStyle(boldStyle);
					
					expression = new JRDesignExpression();
					if(metricsJSON != null){
						String key = c.COLUMN_ID + ":avg";
						if(metricsJSON.has(key) && !metricsJSON.isNull(key)){
							if("Memory".equals(c.display_type)){
								expression.setText(String.valueOf(metricsJSON.getJSONObject(key).getString("value")));
							}
							else{
								expression.setText(String.valueOf(metricsJSON.getString(key)));
							}
						}
						else{
							// A missing or null average entry shows "0.0"; the other rules are the
							// same as for the sum row.
							expression.setText("0.0");
						}
						expression.setValueClassName("java.lang.String");
					}
					else{
						if ("java.sql.Time".equals(data_type))
						{
							expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg})");
							expression.setValueClassName("java.lang.String");
						}
						else if("javax.lang.Memory".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}" +
									" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}.longValue())");
						}
						else if("java.lang.Double".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}", 0));
						}
						else if (!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(data_type))
						{
							expression.setValueClassName("java.lang.Double");
							expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}"));
						}
						else
						{
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}");
							expression.setValueClassName(data_type);
						}
					}
					textField.setExpression(expression);
					band.addElement(textField);
					reset = true;
				}
				startX = startX + width ;
			}
			if(reset)
			{
				startY = startY + 20;
				startX = 41;
				reset = false;
			}
		}	
		
		if(min != null && min.size() > 0)
		{
			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(startY);
			staticText.setWidth(40);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			staticText.setStyle(boldStyle);
			staticText.setText(mini18n);
			band.addElement(staticText);
				
			String data_type 		= null;
			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			for(int colIdx=0;colIdx< ch.size();colIdx++)
			{
				c = (ColumnData)col_details.get(ch.get(colIdx));
				if (c == null)
				{
					continue;
				}
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				
				if("java.lang.String".equals(data_type))
				{
					width = stextfield_size;
				}	
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type)|| "java.lang.Object".equals(data_type))
				{
					width = textfield_size;
					data_type = "java.lang.String";
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					width = numberfield_size;
				}
				else if("java.util.Date".equals(data_type))
				{
					width = datefield_size;
				}
				else if("java.sql.Time".equals(data_type))
				{
					width = timefield_size;
				}
				else
				{
					width = numberfield_size;
				}
				
				if(min.contains(min.get(0) instanceof Long ? Long.parseLong(c.COLUMN_ID) : c.COLUMN_ID))
				{
					textField = new JRDesignTextField();
					textField.setBlankWhenNull(true);
					textField.setX(startX);
					textField.setY(startY);
					textField.setWidth(width);
					textField.setHeight(height);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
					textField.setStyle(boldStyle);
					
					expression = new JRDesignExpression();
					if(metricsJSON != null){
						String key = c.COLUMN_ID + ":min";
						if(metricsJSON.has(key) && !metricsJSON.isNull(key)){
							if("Memory".equals(c.display_type)){
								expression.setText(String.valueOf(metricsJSON.getJSONObject(key).getString("value")));
							}
							else{
								expression.setText(String.valueOf(metricsJSON.getString(key)));
							}
						}
						else{
							// A missing minimum entry shows "0".
							expression.setText("0");
						}
						expression.setValueClassName("java.lang.String");
					}
					else{
						if ("java.sql.Time".equals(data_type))
						{
							expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min})");
							expression.setValueClassName("java.lang.String");
						}
						else if("javax.lang.Memory".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}" +
									" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}.longValue())");
						}
						else if("java.lang.Double".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}", 0));
						}
						else
						{
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}");
							expression.setValueClassName(data_type);
						}
					}
					textField.setExpression(expression);
					
					band.addElement(textField);
					reset = true;
				}
				startX = startX + width ;
			}
			if(reset)
			{
				startY = startY + 20;
				startX = 41;
				reset = false;
			}
		}	
		
		if(max != null && max.size() > 0)
		{
			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(startY);
			staticText.setWidth(40);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			staticText.setStyle(boldStyle);
			staticText.setText(maxi18n);
			band.addElement(staticText);
				
			String data_type 		= null;
			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			for(int colIdx=0;colIdx< ch.size();colIdx++)
			{
				c = (ColumnData)col_details.get(ch.get(colIdx));
				if (c == null)
				{
					continue;
				}
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				if("java.lang.String".equals(data_type))
				{
					width = stextfield_size;
				}	
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type)|| "java.lang.Object".equals(data_type))
				{
					width = textfield_size;
					data_type = "java.lang.String";
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					width = numberfield_size;
				}
				else if("java.util.Date".equals(data_type))
				{
					width = datefield_size;
				}
				else if("java.sql.Time".equals(data_type))
				{
					width = timefield_size;
				}
				else
				{
					width = numberfield_size;
				}
				
				if(max.contains(max.get(0) instanceof Long ? Long.parseLong(c.COLUMN_ID) : c.COLUMN_ID))
				{
					textField = new JRDesignTextField();
					textField.setBlankWhenNull(true);
					textField.setX(startX);
					textField.setY(startY);
					textField.setWidth(width);
					textField.setHeight(height);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
					textField.setStyle(boldStyle);
					
					expression = new JRDesignExpression();
					if(metricsJSON != null){
						String key = c.COLUMN_ID + ":max";
						if(metricsJSON.has(key) && !metricsJSON.isNull(key)){
							if("Memory".equals(c.display_type)){
								expression.setText(String.valueOf(metricsJSON.getJSONObject(key).getString("value")));
							}
							else{
								expression.setText(String.valueOf(metricsJSON.getString(key)));
							}
						}
						else{
							// A missing maximum entry shows "0".
							expression.setText("0");
						}
						expression.setValueClassName("java.lang.String");
					}
					else{
						if ("java.sql.Time".equals(data_type))
						{
							expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max})");
							expression.setValueClassName("java.lang.String");
						}
						else if("javax.lang.Memory".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}" +
									" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}.longValue())");
						}
						else if("java.lang.Double".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}", 0));
						}
						else
						{
							expression.setValueClassName(data_type);
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}");
						}
					}
					textField.setExpression(expression);
					band.addElement(textField);
					reset = true;
				}
				startX = startX + width ;
			}
			if(reset)
			{
				startY = startY + 20;
				startX = 41;
				reset = false;
			}
		}	
		
		// The summary replaces any earlier summary band; the Excel design gets a clone when
		// customized.
		jd.setSummary(band);
		if(this.customizedExcel) {
			this.excelJasperDesign.setSummary((JRBand) band.clone());
		}
		// The report variables are created even when metricsJSON is given, so expressions that
		// still refer to them can always resolve.
		setReportVariables(cnt,sum,avg,min,max);
	}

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
    // Result-set header: one bold header cell for each shown column, with widths chosen by the
    // same type rules as setMaxWidth, so headers line up over the detail cells.
    float border = 1;
    
    int startX= 0, startY = 1, width=0,height=0;

    //set the width of the field
    startX = startX + width;
    // With summaries enabled, the first header cell is a blank 40-point placeholder above the
    // summary column.
    width = (summaryDisabled)?0:40;
    
    //create the Band object
    JRDesignBand band1 = new JRDesignBand();
    // The band is only 5 points and the cells have zero height; cells stretch to fit their text
    // when the report is filled.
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
	
	// ReportUtil's overflow setting decides whether the cell is printed again when a stretching
	// band continues on a new page.
	textField.setPrintWhenDetailOverflows (ReportUtil.getInstance().isPrintOverFlowEnabled()); 
        //set the top,bottom paddings
        textField.getLineBox().setTopPadding(2);
        textField.getLineBox().setBottomPadding(2);
        
        //Border settings
        textField.getLineBox().getBottomPen().setLineWidth(border);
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
	
	// The group column gets no header cell, matching setMaxWidth and addDetails, which also skip
	// it.
	for(int i = 1 ; i <= count ;i++)
        {
            if(groupColumn!=null && i == groupColumn.COLUMN_INDEX){
                    continue;
            }
	
	//set the alignment of the field
	HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.LEFT;
				
	//get the class name of the column
	type = rsm.getColumnClassName(i);
	

	//set the width of the field
        startX = startX + width;
	// dateColIndex is checked first here, so such columns get the date width and right alignment
	// whatever their class.
	if(dateColIndex!=null && dateColIndex.contains(new Integer(i)))
	{
        width = datefield_size;
        alignment = HorizontalTextAlignEnum.RIGHT;
	}
	else if("java.lang.String".equals(type))
        width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
	
        else if("java.math.BigDecimal".equals(type))
            width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);

	else if("java.sql.Clob".equals(type)||"BLOB".equals(rsm.getColumnTypeName(i))||"java.lang.Object".equals(type))
	{
        width = customizeObj.getWidth(rsm.getColumnName(i), textfield_size);
		
	}
	else if("java.sql.Timestamp".equals(type)||"java.sql.Date".equals(type))
	{
        width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
	}
	
	else if("java.util.Date".equals(type))
	{
            // Real date columns stay left-aligned, while times and unlisted types are
            // right-aligned like numbers.
            alignment = HorizontalTextAlignEnum.LEFT;
            width = customizeObj.getWidth(rsm.getColumnName(i), datefield_size);
	}

        else if("java.lang.Boolean".equals(type))
        {
            width = numberfield_size;
            alignment = HorizontalTextAlignEnum.LEFT;
        }

	else if("java.sql.Time".equals(type))
	{
        width = customizeObj.getWidth(rsm.getColumnName(i), timefield_size);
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
        // For types not matched above, a listed date column takes the date width and any other
        // column takes the number width; both are right-aligned.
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
	// Paddings come from the customizer, so header and detail cells can share the same insets.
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
             
        // The header background comes from the customizer, while the text is black and the right
        // border white.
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
        // The label is made safe and escaped as a Java string literal; ReportUtil.getSafeAlias
        // then runs on it when the report is filled.
        safeColumnLabel = ReportUtil.getInstance().getSafeColumnAlias(safeColumnLabel);
	expression.setText("com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().getSafeAlias(\""+JRStringUtil.escapeJavaStringLiteral(safeColumnLabel)+"\")");
	
	//set the expression
	textField.setExpression(expression);
		
	//add the element to the first band
	band1.addElement(textField);
        
    }
    
    //set the band to be the Page Header object
    jd.setPageHeader(band1);
	
	// The Excel design receives a clone of the header band.
	if(customizedExcel)
	{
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
    // Column-map header: cells are sized from each column's DATA_TYPE and labelled with its
    // display name.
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
        // A fixed key marks the blank summary placeholder cell in the header.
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
        // The setBackcolor call further down replaces this white, so the cell ends up light blue.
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
    for(int i =0 ; i < ch.size() ; i++)
	{
	//set the alignment of the field
	HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.LEFT;
	// Ids without ColumnData are skipped and leave startX unchanged, so the remaining headers move
	// left together with their detail cells.
	c =(ColumnData) col_details.get(ch.get(i));
        if(c!=null)
	{//set the width of the field
		
        //escape the special characters of the display name
        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
        startX = startX + width;
	// Timestamps share the short-text width with strings, as in setMaxWidth.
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
            // Boolean columns take the number width but stay left-aligned.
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
        
        // As in the placeholder cell, the later setBackcolor replaces this white with light blue.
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
        columnDisplayName=columnDisplayName.replaceAll("&lt;", "<");
        columnDisplayName=columnDisplayName.replaceAll("&gt;", ">");

        // After the escaped angle brackets are restored, replaceVulnarableChar and
        // getSafeFieldName run before the name is wrapped in quotes as constant text.
        columnDisplayName =  StringUtil.getInstance().replaceVulnarableChar(columnDisplayName);
        expression.setText("\""+ReportUtil.getInstance().getSafeFieldName(columnDisplayName)+"\"");

        //set the expression
    
        textField.setExpression(expression);
        //add the element to the first band
        band1.addElement(textField);
	}
    }
	
    //set the band to be the Page Header object
    jd.setPageHeader(band1);
	
	// The Excel design receives a clone of this header band.
	if(customizedExcel)
	{
	excelJasperDesign.setPageHeader((JRBand)band1.clone());
	}
}
    
    // Builds the count, sum, average, minimum and maximum report variables for the
    // given columns and adds them to the design (and to the Excel design if customized).
    private void setReportVariables(ArrayList cnt, ArrayList sum, ArrayList avg, 
    										ArrayList min, ArrayList max) throws Exception
    {
        // Each variable is named report_<safe name>_<kind> so that the summary cells in
        // addReportFooter can refer to it.
        JRDesignVariable variable = null;
        ColumnData c = null;
        String data_type = null;
        
        if(cnt!=null)
        {
        	 for(int i=0; i<cnt.size(); i++)
        	 {
        	 	 c = (ColumnData)col_details.get(cnt.get(i));
        	 	 if(c!=null)
        	 	 {
	        	 	 c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();

					// Time values are cut to whole seconds, exactly as in setGroupVariables.
					if("java.sql.Time".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)
											+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
					else
					{
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
					
					// With no reset type set, the variable keeps counting across the whole report.
					variable = new JRDesignVariable();
					variable.setName("report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_cnt");
					variable.setValueClassName(data_type);
					variable.setCalculation(CalculationEnum.COUNT);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					// A duplicate name, for example the same column listed twice, is logged and
					// skipped.
					try
					{
						jd.addVariable(variable);
						if(customizedExcel)
						{
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e)
					{
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
        	    }
        	}
        }
        
        if(sum!=null)
        {
        	 for(int i=0; i<sum.size(); i++)
        	 {
        	 	 c = (ColumnData)col_details.get(sum.get(i));
        	 	 if(c!=null)
        	 	 {
        	 	 		c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
        	 	 		data_type = c.DATA_TYPE;
				JRDesignExpression expression = new JRDesignExpression();
                                // For sums, averages, minimums and maximums, the "memory" client
                                // type is checked first and forces the variable to String; the
                                // count branch has no such check.
                                if("memory".equals(c.client_meta_info_type))
				{
					data_type = "java.lang.String";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				else if("java.sql.Time".equals(data_type))
				{
					data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)
											+"}.longValue()/1000l) * 1000l)");
				}
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
				{
					data_type = "java.lang.String";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					data_type = "java.lang.Long";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				else
				{
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}

				variable = new JRDesignVariable();
				variable.setName("report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum");
				variable.setValueClassName(data_type);
				variable.setCalculation(CalculationEnum.SUM);
				expression.setValueClassName(data_type);
				variable.setExpression(expression);
				try
				{
					jd.addVariable(variable);
					if(customizedExcel)
					{
						excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
					}
				}
				catch(JRException e)
				{
					logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
				}
        	    }
        	}
        }
        
        if(avg!=null)
        {
        	 for(int i=0; i<avg.size(); i++)
        	 {
        	 	 c = (ColumnData)col_details.get(avg.get(i));
        	 	 if(c!=null)
				    {
        	 	 		c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
        	 	 		data_type = c.DATA_TYPE;
        	 	 		JRDesignExpression expression = new JRDesignExpression();
                        if("memory".equals(c.client_meta_info_type))
				        {
					        data_type = "java.lang.String";
					        expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				        }
                        else if("java.sql.Time".equals(data_type))
				        {
					        data_type = "java.lang.Long";
						    expression.setText("new Long(Math.round($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)
											+"}.longValue()/1000l) * 1000l)");
				        }
						else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
						{
							data_type = "java.lang.String";
							expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
						}
						else if("javax.lang.Memory".equals(data_type))
						{
							data_type = "java.lang.Long";
							expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
						}
						else
						{
							// Average-as-double can be turned off in ReportUtil; when it is on,
							// Long inputs are converted to Double as in the group variables.
							if(ReportUtil.getInstance().isReportAverageAsDoubleDisabled()){
								expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
							}else {
								if("java.lang.Long".equals(data_type)){
									expression.setText("new Double($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}.doubleValue())");
									data_type = "java.lang.Double";
								}
								else{
									expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
								}
							}
						}
						
						variable = new JRDesignVariable();
						variable.setName("report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg");
						variable.setValueClassName(data_type);
						variable.setCalculation(CalculationEnum.AVERAGE);
						expression.setValueClassName(data_type);
						variable.setExpression(expression);
						try
						{
							jd.addVariable(variable);
							if(customizedExcel)
							{
								excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
							}
						}
						catch(JRException e)
						{
							logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
						}
        	     }
        	 }
        }
        
        if(min!=null)        
        {
        	 for(int i=0; i<min.size(); i++)
        	 {
        	 	 c = (ColumnData)col_details.get(min.get(i));
        	 	 if(c!=null)
        	 	 {
        	 		 c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
			        	data_type = c.DATA_TYPE;
			        	JRDesignExpression expression = new JRDesignExpression();
                                        if("memory".equals(c.client_meta_info_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
                                        else if("java.sql.Time".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)
											+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
					else
					{
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
					
					variable = new JRDesignVariable();
					variable.setName("report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min");
					variable.setValueClassName(data_type);
					variable.setCalculation(CalculationEnum.LOWEST);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel)
						{
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e)
					{
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
        	    }
        	}
        }
        
        if(max!=null)
        {
        	
        	for(int i=0; i<max.size(); i++)
        	{
        		c = (ColumnData)col_details.get(max.get(i));
        	 	 if(c!=null)
        	 	 {
        	 	 	c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				JRDesignExpression expression = new JRDesignExpression();
                                if("memory".equals(c.client_meta_info_type))
				{
					data_type = "java.lang.String";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
                                else if("java.sql.Time".equals(data_type))
				{
					data_type = "java.lang.Long";
					expression.setText("new Long(Math.round($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)
						+"}.longValue()/1000l) * 1000l)");
				}
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
				{
					data_type = "java.lang.String";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					data_type = "java.lang.Long";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				else
				{
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				
				variable = new JRDesignVariable();
				variable.setName("report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max");
				variable.setValueClassName(data_type);
				// HIGHEST keeps the largest value seen over the whole report.
				variable.setCalculation(CalculationEnum.HIGHEST);
				expression.setValueClassName(data_type);
				variable.setExpression(expression);
				try
				{
					jd.addVariable(variable);
					if(customizedExcel)
					{
						excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
					}
				}
				catch(JRException e)
				{
					logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
				}
        	    }
        	}
        }
    		
    }
    
    /**
     * Only a path is stored; addOrganization checks that the file exists when it builds the title.
     */
    public void setLogo(String filename)
    {
    		this.logo = filename;
    }
    
    /**
     * The key must match an entry of col_details for the date-range line to appear.
     */
    public void setDateFilterColumn(Object column)
    {
    		this.dateColumn = column;
    }

	/**
	 * Builds the title band of the report: optional chart, logo, organization name,
	 * title, generation info, record total, optional date range and migration notice.
	 */
	public void addOrganization(String orgname,String generationInfo, boolean attachGraph,Locale locale,Boolean isAPI)throws Exception
    {
		// Builds the title band; its vertical layout is logo and organisation name at 11, a rule
		// at 66, the title at 68, generation info at 90, the record total at 107, optional lines
		// from 124, and the chart below them.
		ReportUtil reportUtil = ReportUtil.getInstance();
        // Both chart sizes must be Integer report settings.
        int chartWidth = ((Integer) reportUtil.getReportSettingVariables().get("chartWidth")).intValue();
    	int chartHeight = ((Integer) reportUtil.getReportSettingVariables().get("chartHeight")).intValue();
        
    	// The bundle for the given locale supplies the from and to words and the migration notice.
    	SDResourceBundle bnd=new SDResourceBundle(locale);

        JRDesignBand band = new JRDesignBand();

        if(attachGraph)
        {
            // A chart wider than the page widens the page to the chart plus 25, while the column
            // width stays unchanged.
            if(chartWidth > max_width)
            {
            jd.setPageWidth(chartWidth+25);
            if(customizedExcel)
            {
                 excelJasperDesign.setPageWidth(chartWidth+25);
            }
            }


            // The band grows to the chart height plus 170, with the chart at y 153, below the text
            // block.
            band.setHeight(chartHeight + 140 + 30);
            JRDesignImage chartImage = new JRDesignImage(new JasperDesign());
            if(column_width>chartWidth)
            {
                // A chart narrower than the column is centred; with a 591-point column and a
                // 400-point chart, x = 295 - 200 = 95.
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
            // The graph parameter is base64-decoded at fill time into an input stream for the
            // image.
            expression.setText("new java.io.ByteArrayInputStream(org.apache.commons.codec.binary.Base64.decodeBase64($P{graph}.getBytes()))");
            chartImage.setExpression(expression);
            JRDesignExpression expression1 = new JRDesignExpression();
            expression1.setValueClass(Boolean.class);
            // With no graph passed, the image is not printed and the reserved space stays blank.
            expression1.setText("$P{graph} != null ? Boolean.TRUE : Boolean.FALSE");
            chartImage.setPrintWhenExpression(expression1);
            band.addElement(chartImage);
        }
        else
        {
            // Without a chart the band has a fixed height of 175 points.
            band.setHeight(175);
        }


        JRDesignExpression expression = new JRDesignExpression();
        // The logo is drawn only when a file exists at the path; any failure while building it is
        // printed and the title is built without the logo.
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
            // Backslashes are escaped so that a Windows path survives inside the quoted literal.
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
        
        // The organisation name starts where the logo area ends and is right-aligned across the
        // rest of the width.
        textField.setX(logo_width);

        textField.setY(11);
        if((attachGraph)&&(chartWidth > column_width))
        {
            // When a wider chart was attached the name fills the chart width instead; for example,
            // a 700-point chart and a 130-point logo area give 570.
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
        // The name is escaped and made safe before being quoted as constant text.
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
        int centerx = column_width/2;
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
        // Falls back to the user id held in MDHThreadLocal when ServiceDeskUtil has none.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        if(userID == null)
        {
           userID = MDHThreadLocal.getUserId();
        }
        
		// The stamp is formatted at fill time by TimeZoneUtil with dformat and the user id, which
		// is written into the expression as a literal.
		expression.setText("\""+ReportUtil.getInstance().getSafeFieldName(ReportUtil.getInstance().escapeSpecialCharacters(generationInfo))+"  \" + \""+ReportUtil.getInstance().getSafeFieldName(createdOni18n)+" : \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized(new java.util.Date().getTime(), \""+ReportUtil.getInstance().getSafeFieldName(dformat)+"\",Long.valueOf("+userID+") )");//NO I18N
        textField.setExpression(expression);
        band.addElement(textField);
        
        textField = new JRDesignTextField();
        textField.setKey("ReportTotalRecords");
        textField.setBlankWhenNull(true);
        // Evaluating at report end makes REPORT_COUNT show the final total; at title time it would
        // still be zero.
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
        	// API callers pass the total through CUSTOM_REPORT_COUNT instead.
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
            // No map or no matching column means no date-range line.
            date_col = (ColumnData)col_details.get(dateColumn);
        }    
        
        if(date_col!=null)//No I18N
        {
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
            // The line reads "<column> : <from> <date> <to> <date>"; fromdate and todate must be
            // passed as non-null Longs, because the expression calls longValue on them.
            expression.setText("\""+ReportUtil.getInstance().getSafeFieldName(date_col.DISPLAY_NAME)+ " : "+ReportUtil.getInstance().getSafeFieldName(bnd.getString("sdp.common.date.from"))+" "+"\" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{fromdate}.longValue() ,\""+ReportUtil.getInstance().getSafeFieldName(dformat)+"\",Long.valueOf("+userID+")) + \" "+ReportUtil.getInstance().getSafeFieldName(bnd.getString("sdp.common.date.to"))+" "+"\" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{todate}.longValue() ,\""+ReportUtil.getInstance().getSafeFieldName(dformat)+"\",Long.valueOf("+userID+"))");//NO I18N
            textField.setExpression(expression);
            band.addElement(textField);
        }

        String requestUDFMigrationInProgressMsg = null;
        // The value defaults to "true", in which case no migration notice is shown.
        String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId+""+"_moduleID"); //No I18N
        // The notice appears only when migration is unfinished and the current module is unknown
        // or is one of the request report modules.
        if("false".equals(isRequestUDFMigrationCompleted) && (moduleId == null || ReportUtil.getInstance().getRequestReportModuleIds().contains(moduleId)) ) {
            requestUDFMigrationInProgressMsg = bnd.getString("report.requestudfmigration.notcompleted.msg");
            
            JRDesignTextField udfMigrationMsgTxtField = new JRDesignTextField();
            udfMigrationMsgTxtField.setX(0);
            // The notice goes below the date line when one exists, otherwise in its place.
            if(date_col==null){                
                udfMigrationMsgTxtField.setY(124);
            }else {
                udfMigrationMsgTxtField.setY(144);
            }
            
            // The notice spans the full page width rather than the column width.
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
        
        // The closing rule sits under the last line shown: 124 with neither optional line, 164
        // with both, and 144 with one of them.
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
       // addNoDataBand later clones this band, so it must be set before getDesign is called.
       jd.setTitle(band);
       if(customizedExcel)
       {
            excelJasperDesign.setTitle((JRBand)band.clone());
       }
    }

    /**
     * Column-map detail band: one cell per id in cd, formatted by DATA_TYPE and column-specific
     * rules, with a parallel Excel band that can carry different date expressions.
     */
    public void addDetails(ArrayList cd) throws Exception
    {
        byte border = 1;

        // A null list adds no detail band at all.
        if(cd == null)return;

        JRDesignBand band = new JRDesignBand();
        // A separate Excel band is needed because Excel date cells get a different expression than
        // PDF cells.
        JRDesignBand excelBand = new JRDesignBand();

        band.setHeight(3);
        excelBand.setHeight(3);

        int startX = 0; //Increment with width
        int startY = 1; //Height
        int width = 0; //Differ for each column
        int height = 0; //For all columns

        // first column width when summary is to be shown.
        startX+=width;
        // With summaries enabled, a blank 40-point cell leads each row; its clone goes into the
        // Excel band.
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
        // alignment is reset to left for each column, and each branch below right-aligns numbers
        // and times.
        for(int i=0; i < cd.size(); i++)
        {
            alignment = HorizontalTextAlignEnum.LEFT;

            // Long entries are looked up with an equal Long key, so the result matches a direct
            // lookup.
            if(cd.get(i) instanceof Long)
            {
                c = (ColumnData)col_details.get(Long.parseLong(cd.get(i).toString()));
            }
            else
            {
                c = (ColumnData)col_details.get(cd.get(i));
            }

            String columnName = c != null ? c.COLUMN_NAME : null;
            String submoduleID = c != null ? c.SMID : null;

            if(c != null)
            {
                c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

                expression = new JRDesignExpression();
                excelExpression = new JRDesignExpression();

		    // startX absorbs the previous width before this column's width is chosen, following
		    // the same pattern as setMaxWidth.
		    startX+=width;
                element = "$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}";
                type = c.DATA_TYPE;

                ReportUtil rUtil = ReportUtil.getInstance();

                boolean isExpressionSet = false;

                // Integer and ordinary Long cells use the customizer's Long formatting with the
                // null text.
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
                    // For these license-count columns, -1 shows as "Unlimited" and the cell
                    // becomes String.
                    if("PURCHASED".equals(c.COLUMN_NAME) || "TOTALSITELICENSES".equals(c.COLUMN_NAME) || "CALCOUNT".equals(c.COLUMN_NAME))
                    {
                        type = "java.lang.String";//No I18N
                        expression.setText(element+".longValue() != -1 ? "+element+".toString() : "+"\"Unlimited\"");
                    }
                    else if("ALLOWEDVMS".equals(c.COLUMN_NAME))
                    {
                        // A null value shows "Not Assigned".
                        type = "java.lang.String";//No I18N
                        expression.setText(element+" != null ? "+element+".toString() : "+"\"Not Assigned\"");
                    }
                    else
                    {
                        expression.setText(customizeObj.formatLongCell(element, defaultNullValue));
                    }
                }
                else if("javax.lang.Memory".equals(type))//No I18N
                {
                    // Memory values are formatted by the customizer as String text.
                    type = "java.lang.String";//No I18N
                    width = numberfield_size;
                    alignment = HorizontalTextAlignEnum.RIGHT;
                    expression.setText(customizeObj.formatMemoryCell(element, defaultNullValue));
                }
                else if("java.lang.String".equals(type))//No I18N
                {
                    width = stextfield_size;

                    Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName, submoduleID);

                    // The task MODULE column is translated through getTaskAssociationI18N; null or
                    // blank shows the null text.
                    if ("301".equals(c.SMID) && "MODULE".equals(c.COLUMN_NAME)) {
                    	expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+defaultNullValue+"\" : com.adventnet.servicedesk.reports.utils.SetupReportPage.getTaskAssociationI18N(com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString()))");
                    }
                    else if(isTextAreaColumn)
                    {
                        // Text-area columns have HTML stripped; when the limit is non-zero, the
                        // text is cut to that many characters.
                        int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();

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
                        // Other strings pass through replaceVulnarableChar; null or blank shows
                        // the null text.
                        expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+defaultNullValue+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString())");

                    }
                }
                else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))//No I18N
                {
                    width = textfield_size;
                    type = "java.lang.String";//No I18N

                    Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName, submoduleID);

                    // Columns with the "html" client type are treated like text-area columns.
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

                    // These cost columns get the default currency in front; a null or zero value
                    // shows "-".
                    Boolean isAPIBasedAssetCostColumn=(c.COLUMN_NAME.equalsIgnoreCase("total_cost") || c.COLUMN_NAME.equals("operational_cost") || c.COLUMN_NAME.equals("purchase_cost") || c.COLUMN_NAME.equals("current_cost"));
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
                    // Time values are formatted by TimeFormat.format as String text.
                    width = timefield_size;
                    expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+element+")");
                    type = "java.lang.String";//No I18N
                    alignment = HorizontalTextAlignEnum.RIGHT;
                    
                    Long userId =  ServiceDeskUtil.getInstance().getUserId();
                    String moduleName=ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID"));
                    // For task estimated effort the String field declared in addFields is shown
                    // instead.
                    if(c.COLUMN_NAME.equals("ESTIMATEDEFFORT")&& moduleName.equals("sdp.reports.tasks")){
                    	 expression.setText("$F{Estimated Effort Str}");
                    }

                }
                else if("java.util.Date".equals(type))//No I18N
                {
                    width = datefield_size;
                    // The PDF cell shows the date as text in the user's time zone using dformat.
                    expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, dformat));
                    type = "java.lang.String";//No I18N

					if(customizedExcel)
                    {
                        // The Excel cell instead gets a java.util.Date from TimeFormat.getTime, so
                        // the spreadsheet stores a real date.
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
                    // The regex removes every tag-like span from "<" to ">", so "<b>x</b>" becomes
                    // "x".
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

                // The value class uses the type after the branches above, which turn most types
                // into String.
                expression.setValueClassName(type);
		
		// The clone is taken before any expression is set, so the Excel cell can get its own date
		// expression or share the PDF expression.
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

                // A link is added only when the column has a URL and links are not turned off.
                if(c.URL != null && disableLink == false)
                {
                    textField.setForecolor(new java.awt.Color(0,0,255));
                    textField.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
                    textField.setHyperlinkTarget(HyperlinkTargetEnum.BLANK);
                    JRDesignExpression exp = new JRDesignExpression();
                    exp.setValueClassName("java.lang.String");

                    if(cd.get(i) instanceof Long)
                    {
                        // Long ids mean the URL template holds $F{<column id>} placeholders, which
                        // getURLString resolves through col_details.
                        exp.setText(getURLString(c.URL,null));
                    }
                    else
                    {
                        Long portalId = MDHThreadLocal.getHelpdesk();
                        if (portalId != null && portalId > 0) {
                            // Otherwise the URL already refers to fields: "a?x=$F{N}" with portal
                            // 5 becomes "a?PORTALID=5&x=" followed by
                            // ReportUtil.replaceNullValue($F{N}), after serverUrl; c.URL is
                            // overwritten with this result.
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
		if (customizedExcel) {
			((JRDesignSection) excelJasperDesign.getDetailSection()).addBand(excelBand);
		}
    }	
    /*Localises the task association module name used in task report grouping fields*/
    public static String getTaskAssociationI18N(Object element) throws Exception{
    	// Looks up the current user's locale bundle and maps the module name to a message key.
    	ResourcesUtil rsUtil=ResourcesUtil.getInstance();
		Long userId =  ServiceDeskUtil.getInstance().getUserId();
		ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));
    	HashMap keys = new HashMap();
        keys.put("request", "sdp.report.task.module.request");
        keys.put("problem", "sdp.report.task.module.problem");
        keys.put("change", "sdp.report.task.module.change");
        keys.put("project", "sdp.report.task.module.project");
        keys.put("milestone", "sdp.report.task.module.milestone");
        keys.put("general", "sdp.report.task.module.general");
        keys.put("release", "sdp.report.task.module.release");
          // Matching is case-sensitive, and a name not in the map looks up the key "null".
          String returnTo = bnd.getString(""+keys.get(element));
          return returnTo;
    }
    /**
     * Turns an href template into a Java string expression; "view?id=$F{12}" with prefix S gives
     * "S" + "view?id=" + replaceNullValue($F{<name of column 12>}) + "".
     */
    private String getURLString(String href,String displayName) throws Exception
    {
        StringBuilder url = new StringBuilder(serverUrl == null ? "":serverUrl);

        int indexs = href.indexOf("$F{");//No I18N

        // A template without placeholders becomes a single quoted literal of the prefix plus the
        // href.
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
                    // Without a display name, the text between "$F{" and "}" must parse as a Long
                    // column id; ids missing from the map contribute nothing.
                    Long id = new Long(href.substring(indexs+3, indexe));
                    ColumnData c = (ColumnData)col_details.get(id);

                    if(c != null)
                    {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        url.append(" + com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F{").append(ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)).append("})");
                    }
                }
                else
                {
                    // With a display name, every placeholder refers to that one field, whatever id
                    // it names.
                    displayName = ReportUtil.getInstance().escapeSpecialCharacters(displayName);
                    url.append(" + com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F{").append(ReportUtil.getInstance().getSafeFieldName(displayName)).append("})");
                }
                // Scanning continues after the closing brace, and the literal text between
                // placeholders is kept.
                indexs = href.indexOf("$F{",indexe);
                sindex = indexe + 1;
            }
            url.append(" + \"").append(href.substring(sindex)).append("\""); //No I18N
        }
        Long portalId = MDHThreadLocal.getHelpdesk();
        if (portalId != null && portalId > 0) {
            // The portal id is added after every "?" only in the id-based form.
            return displayName == null ? StringUtils.replace(url.toString(),"?", "?PORTALID="+portalId+"&") : url.toString();
        }else{
            return  url.toString();
        }
    }
    

    /*
     * Builds the detail band: one text field per result column (the group column is skipped),
     * formatted by column type and linked when an href is configured for the column.
     */
    public void addDetails(ResultSetMetaData rsm, ColumnData groupColumn, HashMap<Integer,ArrayList<String>> selectColumns) throws Exception {
    	
        // Both href maps are keyed by lower-case table name, then by lower-case column name, and
        // give an href id.
        HashMap<String, HashMap<String,Long>> hrefTableColumnMap = ReportUtil.getInstance().getHREFMap();
        HashMap<String, HashMap<String,Long>> apiModulehrefTableColumnMap = ReportDataUtil.getInstance().getApiFieldsHREFMap();
    	
        JRDesignBand band = new JRDesignBand();
        // Cells have zero height and stretch relative to the 2-point band.
        band.setHeight(2);
        int startX=0;
        int startY=1;
        int width=0;
        int height=0;
        byte border=(byte)1;

        startX = startX+width;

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
        // Date columns with no entry in dateColformats fall back to dformat.
        String custom_date_format = dformat;
        for(int i=1;i<=count;i++) {
            // The group column is skipped here as well, so cells line up with the header.
            if(groupColumn != null && (i == groupColumn.COLUMN_INDEX)){
                continue;
            }

            alignment = HorizontalTextAlignEnum.LEFT;
            expression = new JRDesignExpression();
			boolean isHyperLinkSet = false;

            startX = startX+width;
            element = "$F{SDFIELD_"+i+"}";
            type = rsm.getColumnClassName(i);
            textField = new JRDesignTextField();
            
            
            // selectColumns maps a 1-based column number to its [table, column] pair, which is
            // used only to find a link.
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
            	// The API href map is checked second, so its link replaces one found in the first
            	// map.
            	if(apiModulehrefTableColumnMap != null && fieldTableName != null && fieldColumnName != null && apiModulehrefTableColumnMap.get(fieldTableName.toLowerCase()) != null ){
            		Long hrefID = apiModulehrefTableColumnMap.get(fieldTableName.toLowerCase()).get(fieldColumnName.toLowerCase());
            		if( hrefID != null) {
            			fieldURL = ReportDataUtil.getInstance().getApiColumnLinkURL(hrefID);
            		}
            	}
    			
    			// Only Long columns get links, and only when links are on.
    			if( (fieldURL != null) && (!disableLink) && Long.class.getName().equals(type)){
   				textField.setForecolor(new java.awt.Color(0,0,255));
   				textField.setHyperlinkType( HyperlinkTypeEnum.REFERENCE );
  				textField.setHyperlinkTarget( HyperlinkTargetEnum.BLANK );
  					JRDesignExpression exp = new JRDesignExpression();
  					exp.setValueClassName( String.class.getName() );
  					String safeFieldName = "SDFIELD_"+i;
  					// Every placeholder in the link resolves to this column's own field.
  					exp.setText(getURLString(fieldURL, safeFieldName));
  				textField.setHyperlinkReferenceExpression(exp);
        isHyperLinkSet = true;
    }

            }

            // Listed date columns take priority over their class, use their own format when
            // dateColformats has one, and are right-aligned.
            if(dateColIndex != null && dateColIndex.contains(new Integer(i))) {
                if(dateColformats != null) {
                    custom_date_format = (dateColformats.get(new Integer(i))==null)?dformat:(String)dateColformats.get(new Integer(i));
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

                // Linked Long cells show the null text for null or 0, and the plain number
                // otherwise.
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


                    expression.setText(customizeObj.formatBooleanCell(element, defaultNullValue));             }else if("java.sql.Clob".equals(type) || "BLOB".equals(rsm.getColumnTypeName(i)) || "java.lang.Object".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), textfield_size);


                    expression.setText(customizeObj.formatTextCell(element, defaultNullValue, i));
                    type = "java.lang.String";             }else if("java.sql.Timestamp".equals(type) || "java.sql.Date".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);

                    expression.setText(customizeObj.formatOtherCell(element, defaultNullValue, i));
                    type = "java.lang.String";             }else if("[B".equals(type)){
                width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);

            }

        // All remaining layout and colours come from the customizer, so its settings apply to
        // every cell of the band.
        textField.setBlankWhenNull(true);
		
		
			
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
		// The cell border width, and each side's colour, also come from the customizer.
		textField.getLineBox().getPen().setLineWidth((float)customizeObj.getCellBorder());
		textField.getLineBox().getRightPen().setLineColor(customizeObj.getCellRightBorderColor());
		textField.getLineBox().getLeftPen().setLineColor(customizeObj.getCellLeftBorderColor());
		textField.getLineBox().getTopPen().setLineColor(customizeObj.getCellTopBorderColor());
		textField.getLineBox().getBottomPen().setLineColor(customizeObj.getCellBottomBorderColor());
        expression.setValueClassName(type);
        textField.setExpression(expression);

        band.addElement(textField);
    }
        ((JRDesignSection)jd.getDetailSection()).addBand(band);
        // The Excel design receives a clone of the whole detail band.
        if(customizedExcel){
			((JRDesignSection)excelJasperDesign.getDetailSection()).addBand((JRBand)band.clone());
		}
    }

	/**
	 * Must be called before addFields, since each builder copies into the Excel design only if the
	 * flag is already set when it runs.
	 */
	public void setCustomizedExcel(boolean customizedExcel) {
		this.customizedExcel = customizedExcel;
	}
}
