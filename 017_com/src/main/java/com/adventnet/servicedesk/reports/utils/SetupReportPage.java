/*
 * Builds a JasperReports JasperDesign in code, one section at a time, from either a JDBC
 * ResultSetMetaData (with a DefaultReportCustomizer supplying widths, paddings, colours and cell
 * expressions) or a list of column ids looked up in the col_details map. Callers first set sizes,
 * formats and flags, then call addFields, which declares fields, computes page and column widths,
 * creates the styles and declares the parameters that every later band builder reads. Title, page
 * header, groups with footer aggregates, detail band and summary are added next, and getDesign
 * attaches a no-data section cloned from the title. Aggregate text fields and the variables they
 * name are built by separate methods that must agree on names and value classes.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRSimpleTemplate;
import net.sf.jasperreports.engine.base.JRBaseReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

/**
 * Holds the design under construction and the layout state shared by the band builders; nothing
 * resets jd or the computed widths, so one instance builds one design.
 */
public class SetupReportPage
{
  /**
   * Created in the constructor and mutated by every add method; getDesign hands back this same
   * object, not a copy.
   */
  private JasperDesign jd = null;
  /**
   * The four styles are created and registered by addStyle during addFields; until then they are
   * null, so any band built before addFields gets elements with no style.
   */
  private JRDesignStyle normalStyle = null;
  private JRDesignStyle boldStyle = null;
  private JRDesignStyle italicStyle = null;
  private JRDesignStyle titleBoldStyle = null;
  /**
   * The group created most recently by addGroupColumn or addGroupDetails; setGroupVariables uses
   * it as the reset group, so variables must be declared inside the same call that created the
   * group.
   */
  private JRDesignGroup group = null;
  /**
   * Maps a column id to its ColumnData; the id-list methods look every column up here and silently
   * skip ids that have no entry. getURLString looks ids up as Long, so keys are expected to be
   * Long values.
   */
  private HashMap col_details = null;
  /**
   * 1-based JDBC column positions held as Integer objects; lookups use contains(new Integer(i)),
   * so positions stored as another number type would never match.
   */
  private Vector dateColIndex = null;
  /**
   * Keyed by the same Integer positions as dateColIndex, each value a date pattern; a position
   * with no entry falls back to dformat in addDetails(ResultSetMetaData, ColumnData).
   */
  private Hashtable dateColformats = null;

  /**
   * English defaults; each setter below replaces one only when given a non-null message, so
   * passing null keeps the current label.
   */
  private String createdOni18n = "Created on";
  private String totalRecordi18n = "Total records";
  /**
   * max_width becomes the page width and column_width the printable column width, both derived in
   * setMaxWidth; details_column_width is the raw sum of column widths and sizes the group header
   * bars.
   */
  private int max_width = 0;
  private int column_width = 0;
  private int details_column_width = 0;
  /**
   * Default widths in report units for short text, long text, date, time and numeric columns;
   * setFieldSize replaces all five and must be called before addFields, because widths are summed
   * there.
   */
  private int stextfield_size = 130, textfield_size = 190, datefield_size = 100,
    timefield_size = 100, numberfield_size = 60;
  /**
   * Text shown for null or blank cells; it is pasted inside a string literal in generated
   * expressions, which is why replaceNullValueAs escapes it before storing.
   */
  private String defaultNullValue = "NA";
  /**
   * File path of the logo image; addOrganization checks that the file exists and simply omits the
   * image otherwise.
   */
  private String logo = "CompanyLogo.gif";

  private String counti18n = "Count";
  private String sumi18n = "Sum";
  private String avgi18n = "Avg";
  private String mini18n = "Min";
  private String maxi18n = "Max";
  private String reportSummaryi18n = "Report Summary";

  /**
   * Prefix put in front of every hyperlink built by getURLString; null is treated as an empty
   * prefix.
   */
  private String serverUrl = null;
  /**
   * Id of the column whose date range is printed in the title; it is looked up in col_details, and
   * the default -1 produces the range line only if the map happens to hold that key.
   */
  private Long dateColumn = new Long(-1);
  /**
   * dformat formats the created-on stamp, the date-range line and detail dates; groupDateFormat
   * formats group keys and holds only the day, so all rows of one calendar day fall into one
   * group.
   */
  private String dformat = "MM-dd-yyyy HH:mm";
  private String groupDateFormat = "MM-dd-yyyy";
  /**
   * When still null at getDesign time, addNoDataBand fills it from ReportUtil's default message.
   */
  private String noDataMessage = null;

  private static final String CLASS_NAME = SetupReportPage.class.getName();
  private static Logger logger = Logger.getLogger(CLASS_NAME);

  private boolean isGroupEnebled = false;
  /**
   * True by default; when false, every band reserves a blank 40-unit leading column and all column
   * positions shift right by 40.
   */
  private boolean summaryDisabled = true;
  /**
   * When true, addDetails(ArrayList) leaves columns with a URL as plain text instead of
   * hyperlinks.
   */
  private boolean disableLink = false;
  /**
   * logox is the logo's x position and logo_width both the logo width and the x where the
   * organisation name starts; setMaxWidth derives logo_width from the first columns.
   */
  private int logox = 0;
  private int logo_width = 0; 
  /**
   * Extra column ids merged into the field list so that URL placeholders can refer to columns that
   * are not displayed.
   */
  private ArrayList hrefids = null;
  /**
   * Never null after construction; supplies per-column widths, paddings, colours and cell
   * expressions on the ResultSetMetaData path.
   */
  private DefaultReportCustomizer customizeObj = null;

  /**
   * Uses the supplied customizer or a default one; col_details stays null, so this form serves the
   * ResultSetMetaData methods, while the id-list methods, hyperlinks and the date-range line need
   * that map.
   */
  public SetupReportPage(DefaultReportCustomizer customizeObj)
  {
    this.jd = new JasperDesign();
    if(customizeObj == null){
      this.customizeObj = new DefaultReportCustomizer();
    }else{
      this.customizeObj = customizeObj;
    }
  }

  /**
   * The customizer field is still null when checked here, so this form always installs a default
   * DefaultReportCustomizer alongside the supplied column map.
   */
  public SetupReportPage(HashMap col_details)
  {
    this.jd = new JasperDesign();
    this.col_details = col_details;
    if(customizeObj == null){
      customizeObj = new DefaultReportCustomizer();
    }
  }
  
  /**
   * Null or blank patterns are ignored; only group expressions built after this call use the new
   * pattern.
   */
  public void setGroupDateFormat(String groupDateFormat){
    if (groupDateFormat != null && !groupDateFormat.trim().equals("")) {
      this.groupDateFormat = groupDateFormat;
    }
  }
  
  /**
   * Passing false turns on the 40-unit leading column; it must precede addFields, because widths
   * and positions are computed from this flag there.
   */
  public void removeEmptyColumn(boolean summaryDisabled){
    this.summaryDisabled = summaryDisabled;
  }
  
  /**
   * Despite the method name, passing true suppresses hyperlinks; the default is false, so links
   * are shown.
   */
  public void displayHyperLink(boolean disableLink){
    this.disableLink = disableLink;
  }
  
  /**
   * The list is kept by reference and merged into the caller's id list by addFields(ArrayList);
   * entries must be col_details keys to take effect.
   */
  public void setHREFColumns(ArrayList hrefids){
    this.hrefids = hrefids;
  }
 
  public void setServerURL(String url){
    this.serverUrl = url;
  }

  /**
   * A null message is ignored so the English default stays; the same rule holds for every label
   * setter below.
   */
  public void setCreatedOni18nMessage(String msg)
  {
    if (msg != null) {
      this.createdOni18n = msg;
    }
  }

  public void setCounti18nMessage(String msg)
  {
    if (msg != null) {
      this.counti18n = msg;
    }
  }

  public void setSumi18nMessage(String msg)
  {
    if (msg != null) {
      this.sumi18n = msg;
    }
  }

  public void setAvgi18nMessage(String msg)
  {
    if (msg != null) {
      this.avgi18n = msg;
    }
  }

  public void setMini18nMessage(String msg)
  {
    if (msg != null) {
      this.mini18n = msg;
    }
  }

  public void setMaxi18nMessage(String msg)
  {
    if (msg != null) {
      this.maxi18n = msg;
    }
  }

  public void setReportSummaryi18nMessage(String msg)
  {
    if (msg != null) {
      this.reportSummaryi18n = msg;
    }
  }

  public void setTotalRecordsi18nMessage(String msg)
  {
    if (msg != null) {
      this.totalRecordi18n = msg;
    }
  }

  /**
   * Stored as given; addNoDataBand places it between double quotes inside a report expression.
   */
  public void addNoDataMessage(String noDataMessage){
    this.noDataMessage = noDataMessage;
  }

  /**
   * Builds the no-data section as a copy of the title band plus a centred message, so an empty
   * report still shows the heading; it does nothing when no title has been added yet.
   */
  private void addNoDataBand(){
    // The title exists only after addOrganization, so that call must come before getDesign for a
    // no-data section to appear.
    if(jd.getTitle() != null){
      // Cloning keeps the real title band untouched while the copy gains the extra message
      // element.
      JRDesignBand band = (JRDesignBand)jd.getTitle().clone();
      JRDesignTextField textField = new JRDesignTextField();
      textField.setX(1);
      // y 145 places the message just below the title's closing rule, which sits at y 124 or y 144
      // depending on the date-range line.
      textField.setY(145);
      // x 1 with width column_width minus 2 keeps the message one unit inside each edge of the
      // column.
      textField.setWidth(column_width-2);
      textField.setHeight(20);
      textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
      textField.setStyle(boldStyle);
      textField.setForecolor(new Color(102, 102, 102));
      textField.setFontSize(14);

      JRDesignExpression expression = new JRDesignExpression();
      expression.setValueClass(String.class);
      // Filled lazily so a message given through addNoDataMessage always wins over the default.
      if (noDataMessage == null) {
        noDataMessage = ReportUtil.getInstance().getNoDataMessage();
      }

      expression.setText("\""+ noDataMessage +"\"");
      textField.setExpression(expression);
      band.addElement(textField);

      JRDesignExpression exp = new JRDesignExpression();
      exp.setValueClass(Boolean.class);
      // The band prints only when the engine's built-in row counter is zero, i.e. the data source
      // returned no rows.
      exp.setText("$V{REPORT_COUNT}.intValue() == 0 ? Boolean.TRUE : Boolean.FALSE");
      band.setPrintWhenExpression(exp);

      jd.setNoData(band);
    }
  }

  /**
   * Each call rebuilds the no-data band from the current title and replaces any earlier one, then
   * returns the live design object.
   */
  public JasperDesign getDesign()
    throws Exception
  {
    addNoDataBand();
    // With NO_DATA_SECTION the engine prints the noData band instead of an empty document when the
    // data source is empty.
    jd.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);
    return this.jd;
  }

  public void replaceNullValueAs(String defaultNullValue)
  {
    // Escaped once here because the value is later pasted verbatim into expression string
    // literals.
    this.defaultNullValue = ReportUtil.getInstance().escapeSpecialCharacters(defaultNullValue);
  }

  public void setDateFormat(String dformat)
  {
    // Null or blank patterns are ignored so the default pattern survives.
    if ((dformat != null) && (!dformat.trim().equals(""))) {
      this.dformat = dformat;
    }
  }

  /**
   * Arguments are positional: short text, long text, date, time, number; all five are overwritten,
   * including any left at defaults.
   */
  public void setFieldSize(int stextfield_size, int textfield_size, int datefield_size, int timefield_size, int numberfield_size)
  {
    this.stextfield_size = stextfield_size;
    this.textfield_size = textfield_size;
    this.datefield_size = datefield_size;
    this.timefield_size = timefield_size;
    this.numberfield_size = numberfield_size;
  }

  public void setDateColumnIndexes(Vector dateColIndex) {
    this.dateColIndex = dateColIndex;
  }

  public void setDateColumnFormat(Hashtable dateColformats){
    this.dateColformats = dateColformats;
  }
  
  /**
   * JDBC path: declares one field per distinct column name, then computes widths, page size,
   * styles and parameters in that order; pageSetup reads max_width and column_width set by
   * setMaxWidth.
   */
  public void addFields(ResultSetMetaData rsm, ColumnData groupColumn, String locale)
    throws Exception
  {
    // Handed to the customizer first so its later width and formatting lookups can consult the
    // metadata.
    customizeObj.setResultSetMetaData(rsm);
    int count = rsm.getColumnCount();
    Vector v = new Vector(count);
    JRDesignField field = null;
    for (int i = 1; i <= count; ++i) {
      // A result set may repeat a column label; JasperDesign.addField rejects duplicate names, so
      // only the first occurrence becomes a field.
      if (v.contains(rsm.getColumnName(i)))
        continue;
      field = new JRDesignField();

      // LOB, BLOB and Object columns are declared as String, matching the String-typed cell
      // expressions addDetails builds for them.
      if (("java.sql.Clob".equals(rsm.getColumnClassName(i))) || ("BLOB".equals(rsm.getColumnTypeName(i)))|| ("java.lang.Object".equals(rsm.getColumnClassName(i))))
		{
        field.setValueClassName("java.lang.String");
      }else if (("java.sql.Timestamp".equals(rsm.getColumnClassName(i))) || ("java.sql.Date".equals(rsm.getColumnClassName(i)))) {
        field.setValueClassName("java.lang.String");
      }else if ("[B".equals(rsm.getColumnClassName(i))) {
        field.setValueClassName("java.lang.String");
      }else {
        field.setValueClassName(rsm.getColumnClassName(i));
      }
      field.setName(rsm.getColumnName(i));

      jd.addField(field);
      v.add(rsm.getColumnName(i));
    } //End forloop
    // setMaxWidth must run before pageSetup, and addStyle before any band builder, since later
    // methods read the widths and styles set here.
    setMaxWidth(rsm, groupColumn);

    pageSetup();
    addStyle(locale);
    addParameter();
  }

  /**
   * Appends each href id not already present to the given list, in order, and returns that same
   * list; for example [1, 2] with hrefids [2, 7] becomes [1, 2, 7]. The caller's list is changed
   * in place.
   */
  private ArrayList mergeWithHrefColumns(ArrayList cd){
    if(hrefids != null ){
      int size = hrefids.size();
      for(int i=0; i < size; i++){
        if(!cd.contains(hrefids.get(i))){
          cd.add(hrefids.get(i));
        }
      }
    }
    return cd;
  }

  /**
   * Id-list path: maps each column's DATA_TYPE to a field class, declares the fields by display
   * name, then computes widths, page, styles and parameters.
   */
  public void addFields(ArrayList cd, Long groupColumnId, String locale)
    throws Exception
  {
    // From here the caller's list also contains the href ids, and setMaxWidth later removes the
    // group column id from it.
    ArrayList mcolids = mergeWithHrefColumns(cd);
    // An empty or null result skips everything, including styles and widths, so later band
    // builders would run with null styles and zero widths.
    if(mcolids != null && mcolids.size() > 0){
      JRDesignField field = null;
      ColumnData c = null;
      String type = null;
      for(int i=0; i < mcolids.size(); i++){
        field = new JRDesignField();
        // Ids with no col_details entry are skipped without a field.
        c =  (ColumnData) col_details.get(mcolids.get(i));
        if(c != null){
          type = c.DATA_TYPE;
          // Date and the custom Memory type are declared as Long; Text, Clob and Object as String;
          // Time as Long; Timestamp as String; any other DATA_TYPE is used as the field class
          // unchanged.
          if(("java.util.Date".equals(type)) || ("javax.lang.Memory".equals(type))) {
            field.setValueClassName("java.lang.Long");
          }else if (("javax.lang.Text".equals(type)) || ("java.sql.Clob".equals(type)) || ("java.lang.Object".equals(type))) {
            field.setValueClassName("java.lang.String");
          }else if ("java.sql.Time".equals(type)) {
            field.setValueClassName("java.lang.Long");
          } else if ("java.sql.Timestamp".equals(type)) {
            field.setValueClassName("java.lang.String");
          }else{
            field.setValueClassName(type);
          }

          // Task reports carry an extra string field for the estimated effort
          Long userId = ServiceDeskUtil.getInstance().getUserId();
          // The module of the current report comes from the user's report properties under the key
          // "<userId>_moduleID" and is resolved for every column in the loop.
          String moduleName = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID"));

          // For the estimated-effort column of task reports an extra String field named "Estimated
          // Effort Str" is declared; addDetails(ArrayList) reads it in place of the formatted
          // time.
          if(c.COLUMN_NAME.equals("ESTIMATEDEFFORT") && moduleName.equals("sdp.reports.tasks"))
          {
            JRDesignField estimatedEffortStr= new JRDesignField();
            estimatedEffortStr.setValueClassName("java.lang.String");
            estimatedEffortStr.setName("Estimated Effort Str");
            jd.addField(estimatedEffortStr); 
          }

          // Fields are named by display name as it stands at this point, so every $F{...}
          // reference built elsewhere must use the same text.
          field.setName(c.DISPLAY_NAME);
          // addField throws when the name already exists; the exception is printed and the loop
          // continues, so the first column with a given display name owns the field.
          try{
            jd.addField(field);
          }catch(Exception e){
             e.printStackTrace();
          }

        }//end if
      }//end for
      // Widths are computed from the merged list, so href-only columns count toward the page width
      // as well.
      setMaxWidth(mcolids, groupColumnId);
      pageSetup();
      addStyle(locale);
      addParameter();
    }
  }

  /**
   * Sums the widths of the listed columns (minus the group column) to derive page, column and
   * group-bar widths, and grows logo_width from the first columns.
   */
  private void setMaxWidth(ArrayList cd, Long groupColumnId)
    throws Exception
  {
    int startX = 0;
     int startY = 20;
     int width = 0;
     int height = 15;

	 // The logo always starts at the left edge.
	 logox = 0;

     // The starting width stands for the 40-unit summary column; the loop adds it to startX before
     // the first real column.
     if(!summaryDisabled){
       width = 40;
     }else{
       width = 0;
     }

     String type = null;
     ColumnData c = null;
     // groupColumnId is a Long, so this is remove(Object): the first equal id is removed from the
     // caller's list and that column gets no width. A null id removes nothing unless the list
     // holds a null.
     cd.remove(groupColumnId);
     int noof_columns = cd.size();
     for(int i=0; i < noof_columns; i++){
       c = (ColumnData)col_details.get(cd.get(i));
       if(c != null){
          type = c.DATA_TYPE;
          // startX collects the widths of all earlier columns; after the loop it is the left edge
          // of the last column and width is that column's width.
          startX += width;
          if("java.lang.String".equals(type)){
            width = this.stextfield_size;
          } else if (("javax.lang.Text".equals(type)) || ("java.sql.Clob".equals(type)) || ("java.lang.Object".equals(type))) {
            width = this.textfield_size;
          }	else if ("java.util.Date".equals(type)) {
            width = this.datefield_size;
          } else if ("java.sql.Time".equals(type)) {
            width = this.timefield_size;
          } else if ("java.sql.Timestamp".equals(type)) {
            width = this.stextfield_size;
          }else {
            width = this.numberfield_size;
          }
		  // logo_width is not reset here, so it keeps any earlier value; additions stop once it
		  // reaches 120. With columns of 60 then 130 it goes 60, then 190.
		  if(logo_width < 120){
			logo_width += width;
		  }
        } else{
          continue;
        }
      }

	  // A floor of 120 keeps room for the logo even with one narrow column.
	  if(logo_width < 120){
			logo_width = 120;
	  }

     // Example with the 40-unit column and widths 130, 100, 60: startX ends at 270, so max_width
     // is 270+60+25 = 355, which is below 735 and is raised to 735 with a column width of 710,
     // while details_column_width stays 330.
     this.max_width = startX + width + 25;
     int orginal_width = startX + width;
     // 735 is the minimum page width; with 12-unit side margins it leaves 711, enough for the 710
     // column. Wider content gets page = content + 25, leaving content + 1 printable.
     if(this.max_width < 735){
      this.max_width = 735;
      this.column_width = 710;
     }else{
       this.column_width = startX + width;
     }
     // The unclamped total, so group header bars span exactly the columns rather than the padded
     // page.
     this.details_column_width = startX + width;
      for(int i=0; i < noof_columns; i++){
       c = (ColumnData)col_details.get(cd.get(i));
       if(c != null){
          type = c.DATA_TYPE;
          if("java.lang.String".equals(type)){
            width = this.stextfield_size;
          } else if (("javax.lang.Text".equals(type)) || ("java.sql.Clob".equals(type)) || ("java.lang.Object".equals(type))) {
            width = this.textfield_size;
          }	else if ("java.util.Date".equals(type)) {
            width = this.datefield_size;
          } else if ("java.sql.Time".equals(type)) {
            width = this.timefield_size;
          } else if ("java.sql.Timestamp".equals(type)) {
            width = this.stextfield_size;
          }else {
            width = this.numberfield_size;
          }
        }
      }
  }

  /**
   * JDBC counterpart of the width calculation: skips the group column by position and asks the
   * customizer for each column's width, passing the type default.
   */
  private void setMaxWidth(ResultSetMetaData rsm, ColumnData groupColumn)
    throws Exception
  {
    int startX = 0;
    int startY = 20;
    int width = 0;
    int height = 15;

    if(!summaryDisabled){
       width = 40;
     }else{
       width = 0;
     }

    String type = null;
    int count = rsm.getColumnCount();
    for (int i = 1; i <= count; ++i) {
      // COLUMN_INDEX is compared with the 1-based JDBC position, so the group column contributes
      // no width.
      if ((groupColumn != null) && (i == groupColumn.COLUMN_INDEX)) {
        continue;
      }
      type = rsm.getColumnClassName(i);
      startX += width;
      if ("java.lang.String".equals(type)) {
        // The customizer may override the width by column name; otherwise it gets the default for
        // the class.
        width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
      } else if ("java.math.BigDecimal".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.numberfield_size);
      } else if (("java.sql.Clob".equals(rsm.getColumnClassName(i))) || ("BLOB".equals(rsm.getColumnTypeName(i)))|| ("java.lang.Object".equals(rsm.getColumnClassName(i))))
		{
        width = customizeObj.getWidth(rsm.getColumnName(i), this.textfield_size);
      } else if ("java.util.Date".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.datefield_size);
      } else if ("java.sql.Time".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.timefield_size);
      } else if ("java.sql.Timestamp".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
      } else if ("[B".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
      } else if ((this.dateColIndex != null) && (this.dateColIndex.contains(new Integer(i)))) {
        width = this.datefield_size;
      } else {
        width = this.numberfield_size;
      }
	  if(logo_width < 120){
			logo_width += width;
	  }
    }

	// Same 120 floor for the logo as in the id-list variant.
	if(logo_width < 120){
			logo_width = 120;
	}

    // Same arithmetic as the id-list variant: page = content + 25, clamped to at least 735 with a
    // 710 column.
    this.max_width = startX + width + 25;
    int orginal_width = startX + width;
    if (this.max_width < 735) {
      this.max_width = 735;
      this.column_width = 710;
    }
    else {
      this.column_width = startX + width;
    }
    this.details_column_width = startX + width;
    int graphx = 0;
    boolean graphx_value = false;
    for (int i = 1; i <= count; ++i) {
      type = rsm.getColumnClassName(i);
      if ("java.lang.String".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
      } else if ("java.math.BigDecimal".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.numberfield_size);
      } else if (("java.sql.Clob".equals(rsm.getColumnClassName(i))) || ("BLOB".equals(rsm.getColumnTypeName(i)))|| ("java.lang.Object".equals(rsm.getColumnClassName(i))))
		{
        width = customizeObj.getWidth(rsm.getColumnName(i), this.textfield_size);
      } else if ("java.util.Date".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.datefield_size);
      } else if ("java.sql.Time".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.timefield_size);
      } else if ("java.sql.Timestamp".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
      } else if ("[B".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
      } else if ((this.dateColIndex != null) && (this.dateColIndex.contains(new Integer(i)))) {
        width = this.datefield_size;
      } else {
        width = this.numberfield_size;
      }
      graphx += width;
    }
  }

  /**
   * Sizes the page from the computed widths and the configured chart height.
   */
  private void pageSetup()
    throws Exception
  {
    this.jd.setName("CalvoDex Report Framework");
    // Page height is the chartHeight setting plus 442; the setting must be an Integer, or the cast
    // throws.
    this.jd.setPageHeight(((Integer)ReportUtil.getInstance().getReportSettingVariables().get("chartHeight")).intValue() + 442);
    this.jd.setColumnSpacing(0);
    // The 12-unit side margins total 24, which is what the widths in setMaxWidth leave room for.
    this.jd.setLeftMargin(12);
    this.jd.setRightMargin(12);
    this.jd.setTopMargin(2);
    this.jd.setBottomMargin(2);
    // addOrganization may widen the page again when an attached chart is wider than the computed
    // page.
    this.jd.setPageWidth(this.max_width);
    this.jd.setColumnWidth(this.column_width);
  }

  /**
   * Creates the four styles, picks PDF font, encoding and embedding per language, then registers
   * them; addStyle on the design rejects duplicate names, so this may run only once per design.
   */
  private void addStyle(String locale)
    throws Exception
  {
    this.normalStyle = new JRDesignStyle();
    this.boldStyle = new JRDesignStyle();
    this.italicStyle = new JRDesignStyle();
    this.titleBoldStyle = new JRDesignStyle();
    // locale is compared as a bare language code, so a value like "ja_JP" takes the final branch
    // instead.
    if ("ja".equals(locale)) {
      // Japanese, Chinese and Korean use named Asian PDF fonts with their UCS-2 horizontal
      // encodings; Polish and Turkish keep Helvetica-Oblique with the Windows code pages 1250 and
      // 1254.
      this.normalStyle.setPdfFontName("HeiseiKakuGo-W5");
      this.normalStyle.setPdfEncoding("UniJIS-UCS2-H");
      this.normalStyle.setPdfEmbedded(true);

      this.boldStyle.setPdfFontName("HeiseiKakuGo-W5");
      this.boldStyle.setPdfEncoding("UniJIS-UCS2-H");
      this.boldStyle.setPdfEmbedded(true);

      this.italicStyle.setPdfFontName("HeiseiKakuGo-W5");
      this.italicStyle.setPdfEncoding("UniJIS-UCS2-H");
      this.italicStyle.setPdfEmbedded(true);

      this.titleBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
      this.titleBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
      this.titleBoldStyle.setPdfEmbedded(true);
    } else if ("zh".equals(locale)) {
      this.normalStyle.setPdfFontName("STSong-Light");
      this.normalStyle.setPdfEncoding("UniGB-UCS2-H");
      this.normalStyle.setPdfEmbedded(true);

      this.boldStyle.setPdfFontName("STSong-Light");
      this.boldStyle.setPdfEncoding("UniGB-UCS2-H");
      this.boldStyle.setPdfEmbedded(true);

      this.italicStyle.setPdfFontName("STSong-Light");
      this.italicStyle.setPdfEncoding("UniGB-UCS2-H");
      this.italicStyle.setPdfEmbedded(true);

      this.titleBoldStyle.setPdfFontName("STSong-Light");
      this.titleBoldStyle.setPdfEncoding("UniGB-UCS2-H");
      this.titleBoldStyle.setPdfEmbedded(true);
    } else if ("pl".equals(locale)) {
      this.normalStyle.setPdfFontName("Helvetica-Oblique");
      this.normalStyle.setPdfEncoding("Cp1250");
      this.normalStyle.setPdfEmbedded(false);

      this.boldStyle.setPdfFontName("Helvetica-Oblique");
      this.boldStyle.setPdfEncoding("Cp1250");
      this.boldStyle.setPdfEmbedded(false);

      this.italicStyle.setPdfFontName("Helvetica-Oblique");
      this.italicStyle.setPdfEncoding("Cp1250");
      this.italicStyle.setPdfEmbedded(false);

      this.titleBoldStyle.setPdfFontName("Helvetica-Oblique");
      this.titleBoldStyle.setPdfEncoding("Cp1250");
      this.titleBoldStyle.setPdfEmbedded(false);
    } else if ("ko".equals(locale)) {
      this.normalStyle.setPdfFontName("HYGoThic-Medium");
      this.normalStyle.setPdfEncoding("UniKS-UCS2-H");
      this.normalStyle.setPdfEmbedded(false);

      this.boldStyle.setPdfFontName("HYGoThic-Medium");
      this.boldStyle.setPdfEncoding("UniKS-UCS2-H");
      this.boldStyle.setPdfEmbedded(false);

      this.italicStyle.setPdfFontName("HYGoThic-Medium");
      this.italicStyle.setPdfEncoding("UniKS-UCS2-H");
      this.italicStyle.setPdfEmbedded(false);

      this.titleBoldStyle.setPdfFontName("HYGoThic-Medium");
      this.titleBoldStyle.setPdfEncoding("UniKS-UCS2-H");
      this.titleBoldStyle.setPdfEmbedded(false);
    } else if ("tr".equals(locale)) {
      this.normalStyle.setPdfFontName("Helvetica-Oblique");
      this.normalStyle.setPdfEncoding("Cp1254");
      this.normalStyle.setPdfEmbedded(false);

      this.boldStyle.setPdfFontName("Helvetica-Oblique");
      this.boldStyle.setPdfEncoding("Cp1254");
      this.boldStyle.setPdfEmbedded(false);

      this.italicStyle.setPdfFontName("Helvetica-Oblique");
      this.italicStyle.setPdfEncoding("Cp1254");
      this.italicStyle.setPdfEmbedded(false);

      this.titleBoldStyle.setPdfFontName("Helvetica-Oblique");
      this.titleBoldStyle.setPdfEncoding("Cp1254");
      this.titleBoldStyle.setPdfEmbedded(false);
    }
    else {
      // Any other language gets font name, encoding and embedding from ReportUtil; the embedding
      // value is unboxed, so the map must hold a non-null Boolean under that key.
      HashMap fontStyle = ReportUtil.getInstance().applyOtherLanguageStyle(locale);

      this.normalStyle.setPdfFontName((String)fontStyle.get(ReportUtil.pdf_FontName));
      this.normalStyle.setPdfEncoding((String)fontStyle.get(ReportUtil.pdf_FontEncoding));
      this.normalStyle.setPdfEmbedded((Boolean)fontStyle.get(ReportUtil.pdf_FontEmbedded));

      this.boldStyle.setPdfFontName((String)fontStyle.get(ReportUtil.pdf_FontName));
      this.boldStyle.setPdfEncoding((String)fontStyle.get(ReportUtil.pdf_FontEncoding));
      this.boldStyle.setPdfEmbedded((Boolean)fontStyle.get(ReportUtil.pdf_FontEmbedded));

      this.italicStyle.setPdfFontName((String)fontStyle.get(ReportUtil.pdf_FontName));
      this.italicStyle.setPdfEncoding((String)fontStyle.get(ReportUtil.pdf_FontEncoding));
      this.italicStyle.setPdfEmbedded((Boolean)fontStyle.get(ReportUtil.pdf_FontEmbedded));

      this.titleBoldStyle.setPdfFontName((String)fontStyle.get(ReportUtil.pdf_FontName));
      this.titleBoldStyle.setPdfEncoding((String)fontStyle.get(ReportUtil.pdf_FontEncoding));
      this.titleBoldStyle.setPdfEmbedded((Boolean)fontStyle.get(ReportUtil.pdf_FontEmbedded));
    }

    // The font family comes from the shared CSS settings, while the PDF font set above is what PDF
    // export uses.
    String fontFamily = CSSUtil.getInstance().getFontFamily();

    this.normalStyle.setName("Arial_Normal");
    // As the default style it applies to any element that sets no style of its own.
    this.normalStyle.setDefault(true);
    this.normalStyle.setFontName(fontFamily);
    this.normalStyle.setFontSize(10);
    this.jd.addStyle(this.normalStyle);

    this.boldStyle.setName("Arial_Bold");
    this.boldStyle.setFontName(fontFamily);
    this.boldStyle.setFontSize(11);
    this.boldStyle.setBold(true);
    this.jd.addStyle(this.boldStyle);

    this.italicStyle.setName("Arial_Italic");
    this.italicStyle.setFontName(fontFamily);
    this.italicStyle.setFontSize(10);
    this.italicStyle.setItalic(true);
    this.jd.addStyle(this.italicStyle);

    this.titleBoldStyle.setName("Arial_Bold_title");
    this.titleBoldStyle.setFontName(fontFamily);
    this.titleBoldStyle.setFontSize(14);
    this.titleBoldStyle.setBold(true);
    this.jd.addStyle(this.titleBoldStyle);
  }

  /**
   * Declares the String parameters graph (Base64 chart), title and REMOVE_PAGE_FOOTER, then Long
   * parameters for the date-range bounds.
   */
  private void addParameter()
    throws Exception
  {
    JRDesignParameter parameter = new JRDesignParameter();
    parameter.setName("graph");
    parameter.setValueClass(String.class);
    this.jd.addParameter(parameter);

    parameter = new JRDesignParameter();
    parameter.setName("title");
    parameter.setValueClass(String.class);
    this.jd.addParameter(parameter);

     parameter = new JRDesignParameter();
    parameter.setName("REMOVE_PAGE_FOOTER");
    parameter.setValueClass(String.class);
    this.jd.addParameter(parameter);

    // Eighteen names: fromdate/todate plus from/to pairs for today, this and last week, month and
    // quarter, and yesterday; the title reads fromdate and todate, so they need values whenever a
    // date filter column is set.
    String[] qry_report_param = { "fromdate", "todate", "from_today", "to_today", "from_thisweek", "to_thisweek", "from_lastweek", "to_lastweek", "from_thismonth", "to_thismonth", "from_lastmonth", "to_lastmonth", "from_thisquarter", "to_thisquarter", "from_lastquarter", "to_lastquarter", "from_yesterday", "to_yesterday" };

    int len = qry_report_param.length;
    for (int i = 0; i < len; ++i) {
      parameter = new JRDesignParameter();
      parameter.setName(qry_report_param[i]);
      parameter.setValueClass(Long.class);
      this.jd.addParameter(parameter);
    }
  }

  /**
   * Stores the SQL text as given; the engine runs it when the report is filled with a connection.
   */
  public void addQuery(String qry)
    throws Exception
  {
    JRDesignQuery query = new JRDesignQuery();
    query.setText(qry);
    this.jd.setQuery(query);
  }

  /**
   * Adds a group driven by a ColumnData whose cells are ColumnData too (sqlCols); builds the group
   * key, a coloured header bar and, if aggregates are requested, a footer with its variables.
   */
  public void addGroupColumn(ColumnData cd, ArrayList sqlCols, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max)
    throws Exception
  {
    this.group = new JRDesignGroup();
    // Escapes DISPLAY_NAME in place on the caller's object, so later uses of the same ColumnData
    // see the escaped name.
    cd.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(cd.DISPLAY_NAME);
    this.group.setName("By" + cd.DISPLAY_NAME);
    // A negative threshold never forces a new page for lack of space before a group starts.
    this.group.setMinHeightToStartNewPage(-1);

    String element = "$F{" + cd.DISPLAY_NAME + "}";
    JRDesignExpression expression = new JRDesignExpression();
    // A group breaks whenever its expression changes, so rows must arrive ordered by this column.
    // Dates are keyed by their day text in groupDateFormat, so two rows of the same day at
    // different times stay in one group.
    if ("java.util.Date".equals(cd.DATA_TYPE)) {
        expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
      expression.setValueClassName("java.lang.String");
    } else if ("java.sql.Timestamp".equals(cd.DATA_TYPE)) {
      expression.setValueClassName("java.lang.String");
      // Timestamps become text: null gives a leading space plus the null text, otherwise a space
      // plus toString().
      expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + this.defaultNullValue + "\" : \" \" + " + "$F{" + cd.DISPLAY_NAME + "}.toString()");
    }
    else if ((this.dateColIndex != null) && (this.dateColIndex.contains(new Integer(cd.COLUMN_INDEX)))) {
            expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
      expression.setValueClassName("java.lang.String");
    } else {
      // Any other type groups on the raw field value with its own class.
      expression.setValueClassName(cd.DATA_TYPE);
      expression.setText("$F{" + cd.DISPLAY_NAME + "}");
    }
    this.group.setExpression(expression);

    JRDesignBand band = new JRDesignBand();
    // A 21-unit band holding a 17-unit bar at y 2, leaving 2 units above and below.
    band.setHeight(21);

    JRDesignTextField textField = new JRDesignTextField();
    textField.setStretchWithOverflow(true);
    textField.setBlankWhenNull(true);
    textField.setX(0);
    textField.setY(2);
    // The bar spans the summed column widths, not the padded page width.
    textField.setWidth(this.details_column_width);
    textField.setHeight(17);
    textField.setMode(ModeEnum.OPAQUE);
    textField.setBackcolor(new Color(90, 129, 172));
    textField.setForecolor(new Color(255, 255, 255));
    textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
    textField.setStyle(this.boldStyle);

    expression = new JRDesignExpression();
    if ("java.util.Date".equals(cd.DATA_TYPE)) {
    expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
      expression.setValueClassName("java.lang.String");
    } else if ("java.lang.String".equals(cd.DATA_TYPE)) {
      expression.setValueClassName(cd.DATA_TYPE);
      // Text keys restore &lt; and &gt; to angle brackets for display and show the null text when
      // the value is missing.
      expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + this.defaultNullValue + "\" : \" \" + " + "$F{" + cd.DISPLAY_NAME + "}" + ".toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");
    }
    else if (("javax.lang.Text".equals(cd.DATA_TYPE)) || ("java.sql.Clob".equals(cd.DATA_TYPE)) || ("java.lang.Object".equals(cd.DATA_TYPE))) {
      expression.setValueClassName("java.lang.String");
      expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + this.defaultNullValue + "\" : \" \" + " + "$F{" + cd.DISPLAY_NAME + "}" + ".toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");
    }
    else if ("java.sql.Timestamp".equals(cd.DATA_TYPE)) {
      expression.setValueClassName("java.lang.String");
      expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + this.defaultNullValue + "\" : \" \" + " + "$F{" + cd.DISPLAY_NAME + "}.toString()");
    }
    else if ((this.dateColIndex != null) && (this.dateColIndex.contains(new Integer(cd.COLUMN_INDEX)))) {
     expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
      expression.setValueClassName("java.lang.String");
    } else {
      expression.setValueClassName(cd.DATA_TYPE);
      expression.setText(element);
    }
    textField.setExpression(expression);
    band.addElement(textField);
    ((JRDesignSection)this.group.getGroupHeaderSection()).addBand(band);
    // The footer is attempted when any list is non-null; setGroupFooterData then also requires at
    // least one non-empty list before anything is added.
    if ((cnt != null) || (sum != null) || (avg != null) || (min != null) || (max != null)) {
      band = new JRDesignBand();
      // false tells the footer builder that sqlCols and the aggregate lists hold ColumnData
      // objects rather than ids.
      if (setGroupFooterData(band, sqlCols, cnt, sum, avg, min, max, false)) {
        ((JRDesignSection)this.group.getGroupFooterSection()).addBand(band);
        // Runs after the group exists, so the new variables reset on this group.
        setGroupVariables(cnt, sum, avg, min, max, false);
      }
    }

    // The groupPerPage setting is compared as the string "true"; a missing setting makes toString
    // throw.
    if(ReportUtil.getInstance().getReportSettingVariables().get("groupPerPage").toString().equals("true")){
     	this.group.setStartNewPage(true);
    }

    // Groups nest in the order they are added, so the first call gives the outermost group.
    this.jd.addGroup(this.group);
  }

  /**
   * Id-list counterpart of addGroupColumn: ch and the aggregate lists hold col_details ids, and
   * needFooter can switch the footer off.
   */
  public void addGroupDetails(ColumnData cd, ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean needFooter)
    throws Exception
  {
    this.group = new JRDesignGroup();
    cd.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(cd.DISPLAY_NAME);
    this.group.setName("By" + cd.DISPLAY_NAME);
   this.group.setMinHeightToStartNewPage(-1);
    String element = "$F{" + cd.DISPLAY_NAME + "}";
    JRDesignExpression expression = new JRDesignExpression();
    // Only Date keys are formatted here; Timestamp and other types group on the raw field.
    if ("java.util.Date".equals(cd.DATA_TYPE)) {
      expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
      expression.setValueClassName("java.lang.String");
    } else {
      expression.setValueClassName(cd.DATA_TYPE);
      expression.setText("$F{" + cd.DISPLAY_NAME + "}");
    }

    this.group.setExpression(expression);

    JRDesignBand band = new JRDesignBand();
    band.setHeight(21);

    JRDesignTextField textField = new JRDesignTextField();
    textField.setStretchWithOverflow(true);
    textField.setBlankWhenNull(true);
    textField.setX(0);
    textField.setY(2);
    textField.setWidth(this.details_column_width);
    textField.setHeight(17);
    textField.setMode(ModeEnum.OPAQUE);
    textField.setBackcolor(new Color(90, 129, 172));
    textField.setForecolor(new Color(255, 255, 255));
    textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
    textField.setStyle(this.boldStyle);

    expression = new JRDesignExpression();
    if ("java.util.Date".equals(cd.DATA_TYPE)) {
      expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
      expression.setValueClassName("java.lang.String");
    }else if("java.lang.Boolean".equals(cd.DATA_TYPE)){
      expression.setValueClassName(cd.DATA_TYPE);
      // A null Boolean is shown as false.
      expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? new Boolean(false) : " + "$F{" + cd.DISPLAY_NAME + "}");
    } else if ("java.lang.String".equals(cd.DATA_TYPE)) {
      expression.setValueClassName(cd.DATA_TYPE);
      expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + this.defaultNullValue + "\" : \" \" + " + "$F{" + cd.DISPLAY_NAME + "}" + ".toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");
    }
    else if (("javax.lang.Text".equals(cd.DATA_TYPE)) || ("java.sql.Clob".equals(cd.DATA_TYPE)) || ("java.lang.Object".equals(cd.DATA_TYPE))) {
      expression.setValueClassName("java.lang.String");
      // Long text shows null text for null values but, unlike short text, keeps any &lt; and &gt;
      // as they are.
      expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + this.defaultNullValue + "\" : \" \" + " + "$F{" + cd.DISPLAY_NAME + "}");
    }
    else if ("java.sql.Timestamp".equals(cd.DATA_TYPE)) {
      expression.setValueClassName("java.lang.String");
      expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + this.defaultNullValue + "\" : \" \" + " + "$F{" + cd.DISPLAY_NAME + "}.toString()");
    } else {
      expression.setValueClassName(cd.DATA_TYPE);
      expression.setText("$F{" + cd.DISPLAY_NAME + "}");
    }
    textField.setExpression(expression);
    band.addElement(textField);
    ((JRDesignSection)this.group.getGroupHeaderSection()).addBand(band);
    // With needFooter false neither the footer band nor the group variables are created.
    if(needFooter){
      if ((cnt != null) || (sum != null) || (avg != null) || (min != null) || (max != null)){
        band = new JRDesignBand();
        if (setGroupFooterData(band, ch, cnt, sum, avg, min, max, true)) {
          ((JRDesignSection)this.group.getGroupFooterSection()).addBand(band);
          setGroupVariables(cnt, sum, avg, min, max, true);
        }
      }
    }

    if(ReportUtil.getInstance().getReportSettingVariables().get("groupPerPage").toString().equals("true")){
     	this.group.setStartNewPage(true);
    }

    this.jd.addGroup(this.group);
  }

  /**
   * Lays out one row per non-empty aggregate kind (count, sum, avg, min, max), each with a label
   * and a value under every aggregated column; returns false and adds nothing when all lists are
   * empty.
   */
  private boolean setGroupFooterData(JRDesignBand band, ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean fromTabularReport)
    throws Exception
  {
    // Counts the non-empty kinds; this decides the band height.
    int summary_count = 0;
    if ((cnt != null) && (cnt.size() > 0)) {
      summary_count++;
    }
    if ((sum != null) && (sum.size() > 0)) {
      summary_count++;
    }
    if ((min != null) && (min.size() > 0)) {
      summary_count++;
    }
    if ((max != null) && (max.size() > 0)) {
      summary_count++;
    }
    if ((avg != null) && (avg.size() > 0)) {
      summary_count++;
    }
    if (summary_count > 0) {
      int startX = 41;
      int startY = 8;
      int width = 0;
      int height = 15;
      boolean reset = false;
      // Height is 20 per row plus 25; for example count and sum give 2*20+25 = 65.
      band.setHeight(summary_count * 20 + 25);

      JRDesignStaticText staticText = new JRDesignStaticText();
      JRDesignTextField textField = null;
      // Each label sits at x 0, 40 wide; values start at x 41, right after it.
      if ((cnt != null) && (cnt.size() > 0)) {
        staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(startY);
        staticText.setWidth(40);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        staticText.setStyle(this.boldStyle);
        staticText.setText(this.counti18n);
        band.addElement(staticText);

        ColumnData c = null;
        String type = null;
        // Walks every column, not only aggregated ones, so startX moves past each column's width
        // and a value lands in its own column slot.
        for (int i = 0; i < ch.size(); ++i) {
          if (fromTabularReport){
            c = (ColumnData)col_details.get(ch.get(i));
          }else{
            c = (ColumnData)ch.get(i);
          }
          if (c != null) {
            c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
            type = c.DATA_TYPE;
            if ("java.lang.String".equals(type)) {
              width = this.stextfield_size;
            } else if (("javax.lang.Text".equals(type)) || ("java.sql.Clob".equals(type)) || ("java.lang.Object".equals(type))) {
              width = this.textfield_size;
              // Long text columns switch the expression class to String.
              type = "java.lang.String";
            } else if ("javax.lang.Memory".equals(type)) {
              width = this.numberfield_size;
            } else if ("java.util.Date".equals(type)) {
              width = this.datefield_size;
            } else if ("java.sql.Time".equals(type)) {
              width = this.timefield_size;
            } else {
              width = this.numberfield_size;
            }

            // Matches by column id, and for ColumnData lists also by JDBC position through
            // isColumnExists.
            if ((cnt.contains(new Long(c.COLUMN_ID))) || ((!fromTabularReport) && (isColumnExists(cnt, c.COLUMN_INDEX)))) {
              textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
              textField.setX(startX);
              textField.setY(startY);
              textField.setWidth(width);
              textField.setHeight(height);
              textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
              textField.setStyle(this.normalStyle);

              JRDesignExpression expression = new JRDesignExpression();
              // Time and Memory counts use Long, the same class setGroupVariables gives those
              // variables.
              if (("java.sql.Time".equals(type)) || ("javax.lang.Memory".equals(type))) {
                expression.setValueClassName("java.lang.Long");
              } else {
                expression.setValueClassName(type);
              }
              // The name must equal the one setGroupVariables builds, group_<display name>_cnt, or
              // the design fails to compile.
              expression.setText("$V{group_" + c.DISPLAY_NAME + "_cnt}");
              textField.setExpression(expression);
              band.addElement(textField);

              reset = true;
            }
            // Advances even when this column has no value, keeping later values aligned.
            startX += width;
          }
        }
        // Moves to the next row and back to x 41 only when this row placed at least one value.
        if (reset) {
          startY += 20;
          startX = 41;
          reset = false;
        }
      }
      if ((sum != null) && (sum.size() > 0)) {
        staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(startY);
        staticText.setWidth(40);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        staticText.setStyle(this.boldStyle);
        staticText.setText(this.sumi18n);
        band.addElement(staticText);

        ColumnData c = null;
        String type = null;
        for (int i = 0; i < ch.size(); ++i) {
          if (fromTabularReport){
            c = (ColumnData)col_details.get(ch.get(i));
          }else{
            c = (ColumnData)ch.get(i);
          }
          if (c != null) {
            c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
            type = c.DATA_TYPE;
            if ("java.lang.String".equals(type)) {
              width = this.stextfield_size;
            } else if (("javax.lang.Text".equals(type)) || ("java.sql.Clob".equals(type)) || ("java.lang.Object".equals(type))) {
              width = this.textfield_size;
              type = "java.lang.String";
            } else if ("javax.lang.Memory".equals(type)) {
              width = this.numberfield_size;
            } else if ("java.util.Date".equals(type)) {
              width = this.datefield_size;
            } else if ("java.sql.Time".equals(type)) {
              width = this.timefield_size;
            } else {
              width = this.numberfield_size;
            }

            if ((sum.contains(new Long(c.COLUMN_ID))) || ((!fromTabularReport) && (isColumnExists(sum, c.COLUMN_INDEX)))) {
              textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
              textField.setX(startX);
              textField.setY(startY);
              textField.setWidth(width);
              textField.setHeight(height);
              textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
              textField.setStyle(this.boldStyle);

              JRDesignExpression expression = new JRDesignExpression();
              if ("java.sql.Time".equals(type)) {
                // Time sums are rendered through TimeFormat.format as text.
                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_" + c.DISPLAY_NAME + "_sum})");
                expression.setValueClassName("java.lang.String");
              } else if ("javax.lang.Memory".equals(type)) {
                expression.setValueClassName("java.lang.String");
                // Memory sums show "0 b" when null, otherwise the text from ReportUtil.convert on
                // the long value.
                expression.setText("$V{group_" + c.DISPLAY_NAME + "_sum} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_" + c.DISPLAY_NAME + "_sum}" + ".longValue())");
              }else if ("java.lang.Double".equals(type)) {
                expression.setValueClassName("java.lang.String");
                // Double sums are rendered as text by DefaultReportCustomizer.formatDoubleCell
                // with 0 as its second argument.
                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_" + c.DISPLAY_NAME + "_sum}",0));
              }else {
                expression.setText("$V{group_" + c.DISPLAY_NAME + "_sum}");
                expression.setValueClassName(type);
              }
              textField.setExpression(expression);
              band.addElement(textField);

              reset = true;
            }
            startX += width;
          }
        }
        if (reset) {
          startY += 20;
          startX = 41;
          reset = false;
        }
      }
      if ((avg != null) && (avg.size() > 0)) {
        staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(startY);
        staticText.setWidth(40);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        staticText.setStyle(this.boldStyle);
        staticText.setText(this.avgi18n);
        band.addElement(staticText);

        ColumnData c = null;
        String type = null;
        for (int i = 0; i < ch.size(); ++i) {
          if (fromTabularReport){
            c = (ColumnData)col_details.get(ch.get(i));
          }else{
            c = (ColumnData)ch.get(i);
          }
          if (c != null) {
            c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
            type = c.DATA_TYPE;
            if ("java.lang.String".equals(type)) {
              width = this.stextfield_size;
            } else if (("javax.lang.Text".equals(type)) || ("java.sql.Clob".equals(type)) || ("java.lang.Object".equals(type))) {
              width = this.textfield_size;
              type = "java.lang.String";
            } else if ("javax.lang.Memory".equals(type)) {
              width = this.numberfield_size;
            } else if ("java.util.Date".equals(type)) {
              width = this.datefield_size;
            } else if ("java.sql.Time".equals(type)) {
              width = this.timefield_size;
            } else {
              width = this.numberfield_size;
            }

            if ((avg.contains(new Long(c.COLUMN_ID))) || ((!fromTabularReport) && (isColumnExists(avg, c.COLUMN_INDEX)))) {
              textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
              textField.setX(startX);
              textField.setY(startY);
              textField.setWidth(width);
              textField.setHeight(height);
              textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
              textField.setStyle(this.boldStyle);

              JRDesignExpression expression = new JRDesignExpression();
              if ("java.sql.Time".equals(type)) {
                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_" + c.DISPLAY_NAME + "_avg})");
                expression.setValueClassName("java.lang.String");
              } else if ("javax.lang.Memory".equals(type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText("$V{group_" + c.DISPLAY_NAME + "_avg} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_" + c.DISPLAY_NAME + "_avg}" + ".longValue())");
              }else if ("java.lang.Double".equals(type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_" + c.DISPLAY_NAME + "_avg}",0));
              }else if ((!ReportUtil.getInstance().isReportAverageAsDoubleDisabled()) && ("java.lang.Long".equals(type))) {
                expression.setValueClassName("java.lang.Double");
                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_" + c.DISPLAY_NAME + "_avg}"));
              } else {
                expression.setValueClassName(type);
                expression.setText("$V{group_" + c.DISPLAY_NAME + "_avg}");
              }
              textField.setExpression(expression);
              band.addElement(textField);

              reset = true;
            }
            startX += width;
          }
        }
        if (reset) {
          startY += 20;
          startX = 41;
          reset = false;
        }
      }
      if ((min != null) && (min.size() > 0)) {
        staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(startY);
        staticText.setWidth(40);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        staticText.setStyle(this.boldStyle);
        staticText.setText(this.mini18n);
        band.addElement(staticText);

        ColumnData c = null;
        String type = null;
        for (int i = 0; i < ch.size(); ++i) {
         if (fromTabularReport){
            c = (ColumnData)col_details.get(ch.get(i));
          }else{
            c = (ColumnData)ch.get(i);
          }
          if (c != null) {
            type = c.DATA_TYPE;
            c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
            if ("java.lang.String".equals(type)) {
              width = this.stextfield_size;
            } else if (("javax.lang.Text".equals(type)) || ("java.sql.Clob".equals(type)) || ("java.lang.Object".equals(type))) {
              width = this.textfield_size;
              type = "java.lang.String";
            } else if ("javax.lang.Memory".equals(type)) {
              width = this.numberfield_size;
            } else if ("java.util.Date".equals(type)) {
              width = this.datefield_size;
            } else if ("java.sql.Time".equals(type)) {
              width = this.timefield_size;
            } else {
              width = this.numberfield_size;
            }

            if ((min.contains(new Long(c.COLUMN_ID))) || ((!fromTabularReport) && (isColumnExists(min, c.COLUMN_INDEX)))) {
              textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
              textField.setX(startX);
              textField.setY(startY);
              textField.setWidth(width);
              textField.setHeight(height);
              textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
              textField.setStyle(this.boldStyle);

              JRDesignExpression expression = new JRDesignExpression();
              if ("java.sql.Time".equals(type)) {
                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_" + c.DISPLAY_NAME + "_min})");
                expression.setValueClassName("java.lang.String");
              } else if ("javax.lang.Memory".equals(type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText("$V{group_" + c.DISPLAY_NAME + "_min} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_" + c.DISPLAY_NAME + "_min}" + ".longValue())");
              }else if ("java.lang.Double".equals(type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_" + c.DISPLAY_NAME + "_min}",0));
              }else {
                expression.setText("$V{group_" + c.DISPLAY_NAME + "_min}");
                expression.setValueClassName(type);
              }
              textField.setExpression(expression);
              band.addElement(textField);
              reset = true;
            }
            startX += width;
          }
        }
        if (reset) {
          startY += 20;
          startX = 41;
          reset = false;
        }
      }
      if ((max != null) && (max.size() > 0)) {
        staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(startY);
        staticText.setWidth(40);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        staticText.setStyle(this.boldStyle);
        staticText.setText(this.maxi18n);
        band.addElement(staticText);

        ColumnData c = null;
        String type = null;
        for (int i = 0; i < ch.size(); ++i) {
          if (fromTabularReport){
             c = (ColumnData)col_details.get(ch.get(i));
          }else{
            c = (ColumnData)ch.get(i);
          }
          if (c != null) {
           type = c.DATA_TYPE;
           c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
            if ("java.lang.String".equals(type)) {
              width = this.stextfield_size;
            } else if (("javax.lang.Text".equals(type)) || ("java.sql.Clob".equals(type)) || ("java.lang.Object".equals(type))) {
              width = this.textfield_size;
              type = "java.lang.String";
            } else if ("javax.lang.Memory".equals(type)) {
              width = this.numberfield_size;
            } else if ("java.util.Date".equals(type)) {
              width = this.datefield_size;
            } else if ("java.sql.Time".equals(type)) {
              width = this.timefield_size;
            } else {
              width = this.numberfield_size;
            }

            if ((max.contains(new Long(c.COLUMN_ID))) || ((!fromTabularReport) && (isColumnExists(max, c.COLUMN_INDEX)))) {
              textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
              textField.setX(startX);
              textField.setY(startY);
              textField.setWidth(width);
              textField.setHeight(height);
              textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
              textField.setStyle(this.boldStyle);

              JRDesignExpression expression = new JRDesignExpression();
              if ("java.sql.Time".equals(type)) {
                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_" + c.DISPLAY_NAME + "_max})");
                expression.setValueClassName("java.lang.String");
              } else if ("javax.lang.Memory".equals(type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText("$V{group_" + c.DISPLAY_NAME + "_max} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_" + c.DISPLAY_NAME + "_max}" + ".longValue())");
              }else if ("java.lang.Double".equals(type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_" + c.DISPLAY_NAME + "_max}",0));
              }else {
                expression.setValueClassName(type);
                expression.setText("$V{group_" + c.DISPLAY_NAME + "_max}");
              }
              textField.setExpression(expression);
              band.addElement(textField);

              reset = true;
            }
            startX += width;
          }
        }
        if (reset) {
          startY += 20;
          startX = 41;
          reset = false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Linear scan of a ColumnData list for an entry with the given JDBC position; null entries are
   * skipped and a null list yields false.
   */
  private boolean isColumnExists(ArrayList cols, int columnIndex)
    throws Exception
  {
    if (cols != null) {
      int size = cols.size();
      for (int i = 0; i < size; ++i) {
        ColumnData c = (ColumnData)cols.get(i);
        if ((c == null) || (c.COLUMN_INDEX != columnIndex))
          continue;
        return true;
      }
    }

    return false;
  }

  /**
   * Declares the group variables the footer fields reference, one per kind and column, reset on
   * the current group; Time, Memory and long-text types get their class changed to match the
   * footer expressions.
   */
  private void setGroupVariables(ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean fromTabularReport)
    throws Exception
  {
    ColumnData c = null;
    JRDesignVariable variable = null;
    String data_type = null;
    if (cnt != null) {
      for (int i = 0; i < cnt.size(); ++i) {
        JRDesignExpression expression = new JRDesignExpression();
        // true means the lists hold ids resolved through col_details; false means they hold
        // ColumnData directly.
        if (fromTabularReport){
          c = (ColumnData)col_details.get(cnt.get(i));
        }else{
           c = (ColumnData)cnt.get(i);
        }
        if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
          data_type = c.DATA_TYPE;
          if ("java.sql.Time".equals(data_type)) {
            data_type = "java.lang.Long";
            // Time values are cut to whole seconds before aggregating, e.g. 12345 becomes 12000,
            // and the variable is Long.
            expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
          }else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
            data_type = "java.lang.String";
          }else if ("javax.lang.Memory".equals(data_type)) {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
            data_type = "java.lang.Long";
          }else {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }

          variable = new JRDesignVariable();
          variable.setName("group_" + c.DISPLAY_NAME + "_cnt");
          variable.setValueClassName(data_type);
          // GROUP reset restarts the calculation at each new value of this.group.
          variable.setResetType(ResetTypeEnum.GROUP);
          variable.setResetGroup(this.group);
          // COUNT counts the rows where the expression is not null.
          variable.setCalculation(CalculationEnum.COUNT);
          expression.setValueClassName(data_type);
          variable.setExpression(expression);
          // addVariable throws on a duplicate name; names depend only on column and kind, so with
          // two groups aggregating the same column the first variable stays and the second is only
          // logged.
          try {
            this.jd.addVariable(variable);
          } catch (JRException e) {
            logger.log(Level.INFO, "Caught duplicate variable exception");
          }
        }
      }
    }

    if (sum != null) {
      for (int i = 0; i < sum.size(); ++i) {
        if (fromTabularReport){
           c = (ColumnData)col_details.get(sum.get(i));
        }else{
          c = (ColumnData)sum.get(i);
        }
       if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
          data_type = c.DATA_TYPE;
          JRDesignExpression expression = new JRDesignExpression();
         if ("java.sql.Time".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");

          }else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
            data_type = "java.lang.String";
          }else if ("javax.lang.Memory".equals(data_type)) {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
            data_type = "java.lang.Long";
          }else{
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }

          variable = new JRDesignVariable();
          variable.setName("group_" + c.DISPLAY_NAME + "_sum");
          variable.setValueClassName(data_type);
          variable.setResetType(ResetTypeEnum.GROUP);
          variable.setResetGroup(this.group);
          variable.setCalculation(CalculationEnum.SUM);
          expression.setValueClassName(data_type);
          variable.setExpression(expression);
          try {
            this.jd.addVariable(variable);
          } catch (JRException e) {
            logger.log(Level.INFO, "Caught duplicate variable exception");
          }
        }
      }
    }

    if (avg != null) {
      for (int i = 0; i < avg.size(); ++i) {
        if (fromTabularReport){
          c = (ColumnData)col_details.get(avg.get(i));
        }else{
          c = (ColumnData)avg.get(i);
        }
        if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
          data_type = c.DATA_TYPE;
          JRDesignExpression expression = new JRDesignExpression();
          if ("java.sql.Time".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
          }else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
            data_type = "java.lang.String";
          }else if ("javax.lang.Memory".equals(data_type)) {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
            data_type = "java.lang.Long";
          }else if ((!ReportUtil.getInstance().isReportAverageAsDoubleDisabled()) && ("java.lang.Long".equals(data_type))) {
            expression.setText("new Double($F{" + c.DISPLAY_NAME + "}.doubleValue())");
            data_type = "java.lang.Double";
          }
          else {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }

          variable = new JRDesignVariable();
          variable.setName("group_" + c.DISPLAY_NAME + "_avg");
          variable.setValueClassName(data_type);
          variable.setResetType(ResetTypeEnum.GROUP);
          variable.setResetGroup(this.group);
          // AVERAGE, LOWEST and HIGHEST below give the avg, min and max rows of the footer.
          variable.setCalculation(CalculationEnum.AVERAGE);
          expression.setValueClassName(data_type);
          variable.setExpression(expression);
          try {
            this.jd.addVariable(variable);
          } catch (JRException e) {
            logger.log(Level.INFO, "Caught duplicate variable exception");
          }
        }
      }
    }

    if (min != null) {
      for (int i = 0; i < min.size(); ++i) {
        if (fromTabularReport){
         c = (ColumnData)col_details.get(min.get(i));
        }else{
          c = (ColumnData)min.get(i);
        }
        if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
          data_type = c.DATA_TYPE;
          JRDesignExpression expression = new JRDesignExpression();
          if ("java.sql.Time".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
          }else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
            data_type = "java.lang.String";
          } else if ("javax.lang.Memory".equals(data_type)) {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
            data_type = "java.lang.Long";
          }else {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }

          variable = new JRDesignVariable();
          variable.setName("group_" + c.DISPLAY_NAME + "_min");
          variable.setValueClassName(data_type);
          variable.setResetType(ResetTypeEnum.GROUP);
          variable.setResetGroup(this.group);
          variable.setCalculation(CalculationEnum.LOWEST);
          expression.setValueClassName(data_type);
          variable.setExpression(expression);
          try {
            this.jd.addVariable(variable);
          } catch (JRException e) {
            logger.log(Level.INFO, "Caught duplicate variable exception");
          }
        }
      }
    }

    if (max != null) {
      for (int i = 0; i < max.size(); ++i) {
        if (fromTabularReport){
          c = (ColumnData)col_details.get(max.get(i));
        }else{
          c = (ColumnData)max.get(i);
        }
        if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
         data_type = c.DATA_TYPE;
          JRDesignExpression expression = new JRDesignExpression();
          if ("java.sql.Time".equals(data_type)) {
            data_type = "java.lang.Long";
           expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
          }else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
            data_type = "java.lang.String";
           } else if ("javax.lang.Memory".equals(data_type)) {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
            data_type = "java.lang.Long";
          }else {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }

          variable = new JRDesignVariable();
          variable.setName("group_" + c.DISPLAY_NAME + "_max");
          variable.setValueClassName(data_type);
          variable.setResetType(ResetTypeEnum.GROUP);
          variable.setResetGroup(this.group);
          variable.setCalculation(CalculationEnum.HIGHEST);
          expression.setValueClassName(data_type);
          variable.setExpression(expression);
          try {
            this.jd.addVariable(variable);
          } catch (JRException e) {
            logger.log(Level.INFO, "Caught duplicate variable exception");
          }
        }
      }
    }
  }

  /**
   * Builds the report summary band: a shaded "Report Summary" heading, a rule, then one row per
   * non-empty aggregate kind, and declares the matching report-wide variables. All lists hold
   * col_details ids.
   */
  public void addReportFooter(ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max)
    throws Exception
  {
    int summary_count = 0;
    if ((cnt != null) && (cnt.size() > 0)) {
      summary_count++;
    }
    if ((sum != null) && (sum.size() > 0)) {
      summary_count++;
    }
    if ((min != null) && (min.size() > 0)) {
      summary_count++;
    }
    if ((max != null) && (max.size() > 0)) {
      summary_count++;
    }
    if ((avg != null) && (avg.size() > 0)) {
      summary_count++;
    }
    if (summary_count > 0) {
      int startX = 41;
      // Rows start at y 28, below the heading at y 3 and the rule at y 19.
      int startY = 28;
      int width = 0;
      int height = 15;
      boolean reset = false;

      ColumnData c = null;
      JRDesignBand band = new JRDesignBand();
      // Height is 20 per row plus 45; for example count, sum and avg give 105, with rows at y 28,
      // 48 and 68.
      band.setHeight(summary_count * 20 + 45);

      JRDesignLine line = new JRDesignLine();
      line.setX(1);
      line.setY(19);
      line.setWidth(this.column_width);
      line.setHeight(1);
      band.addElement(line);

      JRDesignStaticText staticText = new JRDesignStaticText();
      staticText.setX(1);
      staticText.setY(3);
      staticText.setWidth(column_width);
      staticText.setHeight(15);
      staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
      staticText.setStyle(this.boldStyle);
      staticText.setMode(ModeEnum.OPAQUE);
      staticText.setText(this.reportSummaryi18n);
      staticText.setBackcolor(new Color(222, 226, 246));
      staticText.setForecolor(new Color(0, 0, 0));
      band.addElement(staticText);

      JRDesignTextField textField = null;
      if ((cnt != null) && (cnt.size() > 0)) {
        staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(startY);
        staticText.setWidth(40);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        staticText.setStyle(this.boldStyle);
        staticText.setText(this.counti18n);
        band.addElement(staticText);

        String data_type = null;
        for (int i = 0; i < ch.size(); ++i) {
          // Ids missing from col_details are skipped without moving startX.
          c = (ColumnData)col_details.get(ch.get(i));
          if (c != null) {
            c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
            data_type = c.DATA_TYPE;
            if ("java.lang.String".equals(data_type)) {
              width = this.stextfield_size;
            } else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
              width = this.textfield_size;
              data_type = "java.lang.String";
            } else if ("javax.lang.Memory".equals(data_type)) {
              width = this.numberfield_size;
            } else if ("java.util.Date".equals(data_type)) {
              width = this.datefield_size;
            } else if ("java.sql.Time".equals(data_type)) {
              width = this.timefield_size;
            } else {
              width = this.numberfield_size;
            }

            // Matches by column id only, because every list here holds ids.
            if (cnt.contains(new Long(c.COLUMN_ID))) {
              textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
              textField.setX(startX);
              textField.setY(startY);
              textField.setWidth(width);
              textField.setHeight(height);
              textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
              textField.setStyle(this.boldStyle);

              JRDesignExpression expression = new JRDesignExpression();
              if ("java.sql.Time".equals(data_type)) {
                expression.setValueClassName("java.lang.Long");
              } else if ("javax.lang.Memory".equals(data_type)) {
                expression.setValueClassName("java.lang.Long");
              } else {
                expression.setValueClassName(data_type);
              }
              // Must match the report_<display name>_cnt name created in setReportVariables.
              expression.setText("$V{report_" + c.DISPLAY_NAME + "_cnt}");
              textField.setExpression(expression);
              band.addElement(textField);

              reset = true;
            }
            startX += width;
          }
        }
        if (reset) {
          startY += 20;
          startX = 41;
          reset = false;
        }
      }
      if ((sum != null) && (sum.size() > 0)) {
        staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(startY);
        staticText.setWidth(40);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        staticText.setStyle(this.boldStyle);
        staticText.setText(this.sumi18n);
        band.addElement(staticText);

        String data_type = null;
        for (int i = 0; i < ch.size(); ++i) {
          c = (ColumnData)col_details.get(ch.get(i));
          if (c != null) {
            c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
            data_type = c.DATA_TYPE;
            if ("java.lang.String".equals(data_type)) {
              width = this.stextfield_size;
            } else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
              width = this.textfield_size;
              data_type = "java.lang.String";
            } else if ("javax.lang.Memory".equals(data_type)) {
              width = this.numberfield_size;
            } else if ("java.util.Date".equals(data_type)) {
              width = this.datefield_size;
            } else if ("java.sql.Time".equals(data_type)) {
              width = this.timefield_size;
            } else {
              width = this.numberfield_size;
            }

            if (sum.contains(new Long(c.COLUMN_ID))) {
              textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
              textField.setX(startX);
              textField.setY(startY);
              textField.setWidth(width);
              textField.setHeight(height);
              textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
              textField.setStyle(this.boldStyle);

              JRDesignExpression expression = new JRDesignExpression();
              if ("java.sql.Time".equals(data_type)) {
                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + c.DISPLAY_NAME + "_sum})");
                expression.setValueClassName("java.lang.String");
              } else if ("javax.lang.Memory".equals(data_type)) {
                expression.setValueClassName("java.lang.String");
                // Memory totals show "0 b" when null, otherwise ReportUtil.convert on the long
                // value.
                expression.setText("$V{report_" + c.DISPLAY_NAME + "_sum} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + c.DISPLAY_NAME + "_sum}" + ".longValue())");
              }else if ("java.lang.Double".equals(data_type)) {
                expression.setValueClassName("java.lang.String");
                 expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + c.DISPLAY_NAME + "_sum}",0));
                }else {
                expression.setText("$V{report_" + c.DISPLAY_NAME + "_sum}");
                expression.setValueClassName(data_type);
              }
              textField.setExpression(expression);
              band.addElement(textField);

              reset = true;
            }
            startX += width;
          }
        }
        if (reset) {
          startY += 20;
          startX = 41;
          reset = false;
        }
      }
      if ((avg != null) && (avg.size() > 0)) {
        staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(startY);
        staticText.setWidth(40);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        staticText.setStyle(this.boldStyle);
        staticText.setText(this.avgi18n);
        band.addElement(staticText);

        String data_type = null;
        for (int i = 0; i < ch.size(); ++i) {
          c = (ColumnData)col_details.get(ch.get(i));
          if (c != null) {
            c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
            data_type = c.DATA_TYPE;
            if ("java.lang.String".equals(data_type)) {
              width = this.stextfield_size;
            } else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
              width = this.textfield_size;
              data_type = "java.lang.String";
            } else if ("javax.lang.Memory".equals(data_type)) {
              width = this.numberfield_size;
            } else if ("java.util.Date".equals(data_type)) {
              width = this.datefield_size;
            } else if ("java.sql.Time".equals(data_type)) {
              width = this.timefield_size;
            } else {
              width = this.numberfield_size;
            }

            if (avg.contains(new Long(c.COLUMN_ID))) {
              textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
              textField.setX(startX);
              textField.setY(startY);
              textField.setWidth(width);
              textField.setHeight(height);
              textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
              textField.setStyle(this.boldStyle);

              JRDesignExpression expression = new JRDesignExpression();
              if ("java.sql.Time".equals(data_type)) {
                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + c.DISPLAY_NAME + "_avg})");
                expression.setValueClassName("java.lang.String");
              } else if ("javax.lang.Memory".equals(data_type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText("$V{report_" + c.DISPLAY_NAME + "_avg} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + c.DISPLAY_NAME + "_avg}" + ".longValue())");
              }else if ("java.lang.Double".equals(data_type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + c.DISPLAY_NAME + "_avg}",0));
              }else if ((!ReportUtil.getInstance().isReportAverageAsDoubleDisabled()) && ("java.lang.Long".equals(data_type))) {
                expression.setValueClassName("java.lang.Double");
                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + c.DISPLAY_NAME + "_avg}"));
              } else {
                expression.setText("$V{report_" + c.DISPLAY_NAME + "_avg}");
                expression.setValueClassName(data_type);
              }

              textField.setExpression(expression);
              band.addElement(textField);

              reset = true;
            }
            startX += width;
          }
        }
        if (reset) {
          startY += 20;
          startX = 41;
          reset = false;
        }
      }
      if ((min != null) && (min.size() > 0)) {
        staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(startY);
        staticText.setWidth(40);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        staticText.setStyle(this.boldStyle);
        staticText.setText(this.mini18n);
        band.addElement(staticText);

        String data_type = null;
        for (int i = 0; i < ch.size(); ++i) {
          c = (ColumnData)col_details.get(ch.get(i));
          if (c != null) {
            c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
            data_type = c.DATA_TYPE;
            if ("java.lang.String".equals(data_type)) {
              width = this.stextfield_size;
            } else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
              width = this.textfield_size;
              data_type = "java.lang.String";
            } else if ("javax.lang.Memory".equals(data_type)) {
              width = this.numberfield_size;
            } else if ("java.util.Date".equals(data_type)) {
              width = this.datefield_size;
            } else if ("java.sql.Time".equals(data_type)) {
              width = this.timefield_size;
            } else {
              width = this.numberfield_size;
            }

            if (min.contains(new Long(c.COLUMN_ID))) {
              textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
              textField.setX(startX);
              textField.setY(startY);
              textField.setWidth(width);
              textField.setHeight(height);
              textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
              textField.setStyle(this.boldStyle);

              JRDesignExpression expression = new JRDesignExpression();
              if ("java.sql.Time".equals(data_type)) {
                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + c.DISPLAY_NAME + "_min})");
                expression.setValueClassName("java.lang.String");
              } else if ("javax.lang.Memory".equals(data_type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText("$V{report_" + c.DISPLAY_NAME + "_min} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + c.DISPLAY_NAME + "_min}" + ".longValue())");
              }else if ("java.lang.Double".equals(data_type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + c.DISPLAY_NAME + "_min}",0));
              }else {
                expression.setText("$V{report_" + c.DISPLAY_NAME + "_min}");
                expression.setValueClassName(data_type);
              }

              textField.setExpression(expression);
              band.addElement(textField);

              reset = true;
            }
            startX += width;
          }
        }
        if (reset) {
          startY += 20;
          startX = 41;
          reset = false;
        }
      }
      if ((max != null) && (max.size() > 0)) {
        staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(startY);
        staticText.setWidth(40);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        staticText.setStyle(this.boldStyle);
        staticText.setText(this.maxi18n);
        band.addElement(staticText);

        String data_type = null;
        for (int i = 0; i < ch.size(); ++i) {
          c = (ColumnData)col_details.get(ch.get(i));
          if (c != null) {
            c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
           data_type = c.DATA_TYPE;
            if ("java.lang.String".equals(data_type)) {
              width = this.stextfield_size;
            } else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
              width = this.textfield_size;
              data_type = "java.lang.String";
            } else if ("javax.lang.Memory".equals(data_type)) {
              width = this.numberfield_size;
            } else if ("java.util.Date".equals(data_type)) {
              width = this.datefield_size;
            } else if ("java.sql.Time".equals(data_type)) {
              width = this.timefield_size;
            } else {
              width = this.numberfield_size;
            }

            if (max.contains(new Long(c.COLUMN_ID))) {
              textField = new JRDesignTextField();
              textField.setBlankWhenNull(true);
              textField.setX(startX);
              textField.setY(startY);
              textField.setWidth(width);
              textField.setHeight(height);
              textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
              textField.setStyle(this.boldStyle);

              JRDesignExpression expression = new JRDesignExpression();
              if ("java.sql.Time".equals(data_type)) {
                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + c.DISPLAY_NAME + "_max})");
               expression.setValueClassName("java.lang.String");
              } else if ("javax.lang.Memory".equals(data_type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText("$V{report_" + c.DISPLAY_NAME + "_max} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + c.DISPLAY_NAME + "_max}" + ".longValue())");
            } else if ("java.lang.Double".equals(data_type)) {
                expression.setValueClassName("java.lang.String");
                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + c.DISPLAY_NAME + "_max}",0));
              }else {
                expression.setValueClassName(data_type);
                expression.setText("$V{report_" + c.DISPLAY_NAME + "_max}");
              }

              textField.setExpression(expression);
              band.addElement(textField);

              reset = true;
            }
            startX += width;
          }
        }
        if (reset) {
          startY += 20;
          startX = 41;
          reset = false;
        }
      }
      // The summary band is set before its variables are declared; both must exist by compile
      // time.
      this.jd.setSummary(band);
     setReportVariables(cnt, sum, avg, min, max);
    }
  }

  /**
   * JDBC page header: one bold heading per column, labelled with the JDBC column name, positioned
   * with the same running startX arithmetic as the detail band.
   */
  public void addPageHeader(ResultSetMetaData rsm, ColumnData groupColumn, boolean needPageHeader)
    throws Exception
  {
    // One-unit pens draw the right and bottom cell borders.
    byte border = 1;
    int startX = 0;
    int startY = 1;
    int width = 0;
    int height = 0;

    startX += width;
    if (!summaryDisabled) {
      width = 40;
    }
    else {
      width = 0;
    }
    JRDesignBand band = new JRDesignBand();
    // The band and elements have near-zero height; stretch-with-overflow and relative stretch let
    // each row grow to its tallest heading.
    band.setHeight(2);

    JRDesignExpression expression = null;
    JRDesignTextField textField = null;
    // Blank heading over the 40-unit leading column when it is enabled.
    if (!summaryDisabled) {
      textField = new JRDesignTextField();
      textField.setStretchWithOverflow(true);
      textField.setPositionType(PositionTypeEnum.FLOAT);
      textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
      textField.getLineBox().setTopPadding(2);
      textField.getLineBox().setBottomPadding(2);
      textField.getLineBox().getBottomPen().setLineWidth(border);
      textField.getLineBox().getRightPen().setLineWidth(border);
      textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
      textField.setBlankWhenNull(true);

      textField.setX(startX);
      textField.setY(startY);
      textField.setWidth(width);
      textField.setHeight(height);
      textField.setStyle(this.boldStyle);
      textField.setMode(ModeEnum.OPAQUE);
      textField.setBackcolor(new Color(255, 255, 255));
      textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
      textField.setBackcolor(new Color(213, 222, 238));
      textField.setForecolor(new Color(0, 0, 0));
      textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

      expression = new JRDesignExpression();
      expression.setValueClassName("java.lang.String");
      expression.setText("\" \"");
      textField.setExpression(expression);
      band.addElement(textField);
    }

    int count = rsm.getColumnCount();
    HorizontalAlignEnum alignment = null;
    String type = null;
    for (int i = 1; i <= count; ++i) {
      // The grouped column is shown in the group bar, so it gets no heading.
      if ((groupColumn != null) && (i == groupColumn.COLUMN_INDEX)) {
        continue;
      }
      alignment = HorizontalAlignEnum.LEFT;
      type = rsm.getColumnClassName(i);
      // The first heading starts after the 40-unit leading column when it is enabled, otherwise at
      // 0.
      startX += width;
      if ("java.lang.String".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
      }else if ("java.math.BigDecimal".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.numberfield_size);
      }else if (("java.sql.Clob".equals(type)) || ("BLOB".equals(rsm.getColumnTypeName(i))) || ("java.lang.Object".equals(type))) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.textfield_size);
      }else if ("java.sql.Timestamp".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
      } else if ("java.util.Date".equals(type)) {
        alignment = HorizontalAlignEnum.LEFT;
        width = customizeObj.getWidth(rsm.getColumnName(i), this.datefield_size);
      } else if ("java.lang.Boolean".equals(type)) {
        width = this.numberfield_size;
        alignment = HorizontalAlignEnum.LEFT;
      } else if ("java.sql.Time".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.timefield_size);
        alignment = HorizontalAlignEnum.RIGHT;
      } else if ("[B".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
      } else {
        // Classes not matched above take the date width when listed in dateColIndex and are
        // right-aligned as numbers.
        if ((this.dateColIndex != null) && (this.dateColIndex.contains(new Integer(i)))) {
          width = this.datefield_size;
        } else {
          width = this.numberfield_size;
        }
        alignment = HorizontalAlignEnum.RIGHT;
      }

      textField = new JRDesignTextField();
      textField.setStretchWithOverflow(true);
      textField.setPositionType(PositionTypeEnum.FLOAT);
      textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
      textField.getLineBox().setTopPadding(customizeObj.getTopPadding());
      textField.getLineBox().setBottomPadding(customizeObj.getBottomPadding());
      textField.getLineBox().getBottomPen().setLineWidth(border);
      textField.getLineBox().getRightPen().setLineWidth(border);
      textField.getLineBox().setLeftPadding(customizeObj.getLeftPadding());
      textField.getLineBox().setRightPadding(customizeObj.getRightPadding());

      textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
      textField.setBlankWhenNull(true);
      textField.setX(startX);
      textField.setY(startY);
      textField.setWidth(width);
      textField.setHeight(height);
      textField.setStyle(this.boldStyle);
      textField.setMode(ModeEnum.OPAQUE);
      textField.setHorizontalAlignment(alignment);
      textField.setBackcolor(customizeObj.getColumnBackgroundColor());
      textField.setForecolor(new Color(0, 0, 0));
      textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

      expression = new JRDesignExpression();
      expression.setValueClassName("java.lang.String");
      // Widths are chosen much as setMaxWidth chose them, and the page size comes from there, so
      // rule changes belong in both places; the heading text is the escaped column name inside a
      // string literal.
      expression.setText("\"" + ReportUtil.getInstance().escapeSpecialCharacters(rsm.getColumnName(i)) + "\"");
      textField.setExpression(expression);
      band.addElement(textField);
    }
    this.jd.setPageHeader(band);
  }

  /**
   * Id-list page header: headings from each column's display name with fixed paddings and colours.
   */
  public void addPageHeader(ArrayList ch, boolean needPageHeader)
    throws Exception
  {
       byte border = 1;
    int startX = 0;
    int startY = 1;
    int width = 0;
    int height = 0;

    startX += width;
     if(!summaryDisabled){
       width = 40;
     }else{
       width = 0;
     }
    JRDesignBand band = new JRDesignBand();
    band.setHeight(5);

    JRDesignExpression expression = null;
    JRDesignTextField textField = null;
    if(!summaryDisabled){
      textField = new JRDesignTextField();
      textField.setStretchWithOverflow(true);
      textField.setPositionType(PositionTypeEnum.FLOAT);
      textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
      textField.getLineBox().setTopPadding(2);
      textField.getLineBox().setBottomPadding(2);
      textField.getLineBox().getBottomPen().setLineWidth(border);
      textField.getLineBox().getRightPen().setLineWidth(border);
      textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
      textField.setBlankWhenNull(true);

      textField.setX(startX);
      textField.setY(startY);
      textField.setWidth(width);
      textField.setHeight(height);
      textField.setStyle(this.boldStyle);
      textField.setMode(ModeEnum.OPAQUE);
      textField.setBackcolor(new Color(255, 255, 255));
      textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
      textField.setBackcolor(new Color(213, 222, 238));
      textField.setForecolor(new Color(0, 0, 0));
      textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));


      expression = new JRDesignExpression();
      expression.setValueClassName("java.lang.String");
      expression.setText("\" \"");
      textField.setExpression(expression);
      band.addElement(textField);
    }
    HorizontalAlignEnum alignment = null;
    ColumnData c = null;
    // Ids without a col_details entry get no heading and do not move startX.
    for (int i = 0; i < ch.size(); ++i) {
      alignment = HorizontalAlignEnum.LEFT;
      c = (ColumnData)col_details.get(ch.get(i));
      if (c != null) {
        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
        startX += width;
        if (("java.lang.String".equals(c.DATA_TYPE)) || ("java.sql.Timestamp".equals(c.DATA_TYPE)))
		{
          width = this.stextfield_size;
        }
        else if (("javax.lang.Text".equals(c.DATA_TYPE)) || ("java.sql.Clob".equals(c.DATA_TYPE)) || ("java.lang.Object".equals(c.DATA_TYPE)))
		{
          width = this.textfield_size;
        } else if ("java.util.Date".equals(c.DATA_TYPE)) {
          width = this.datefield_size;
          alignment = HorizontalAlignEnum.LEFT;
        } else if ("java.sql.Time".equals(c.DATA_TYPE)) {
          width = this.timefield_size;
          alignment = HorizontalAlignEnum.RIGHT;
        } else if ("java.lang.Boolean".equals(c.DATA_TYPE)) {
          width = this.numberfield_size;
          alignment = HorizontalAlignEnum.LEFT;
        } else {
          alignment = HorizontalAlignEnum.RIGHT;
          width = this.numberfield_size;
        }

        textField = new JRDesignTextField();
        textField.setStretchWithOverflow(true);
        textField.setPositionType(PositionTypeEnum.FLOAT);
        textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
        textField.getLineBox().setTopPadding(2);
        textField.getLineBox().setBottomPadding(2);
        textField.getLineBox().getBottomPen().setLineWidth(border);
        textField.getLineBox().getRightPen().setLineWidth(border);
        textField.getLineBox().setLeftPadding(2);
        textField.getLineBox().setRightPadding(2);

        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        textField.setBlankWhenNull(true);
        textField.setX(startX);
        textField.setY(startY);
        textField.setWidth(width);
        textField.setHeight(height);
        textField.setStyle(this.boldStyle);
        textField.setMode(ModeEnum.OPAQUE);
        textField.setBackcolor(new Color(255, 255, 255));
        textField.setHorizontalAlignment(alignment);
        textField.setBackcolor(new Color(213, 222, 238));
        textField.setForecolor(new Color(0, 0, 0));
        textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

        expression = new JRDesignExpression();
        expression.setValueClassName("java.lang.String");
        // The display name is unescaped for &lt; and &gt;, then passed through
        // replaceVulnarableChar before going into the string literal.
        String displayName = c.DISPLAY_NAME.replaceAll("&lt;","<").replaceAll("&gt;",">");
        displayName = StringUtil.getInstance().replaceVulnarableChar(displayName);
        expression.setText("\"" + displayName + "\"");
        textField.setExpression(expression);
        band.addElement(textField);
      }
    }
    // Replaces any page header set earlier.
    this.jd.setPageHeader(band);
  }

  /**
   * Declares the report-wide variables read by the summary band, using the same type conversions
   * as setGroupVariables.
   */
  private void setReportVariables(ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max)
    throws Exception
  {
    JRDesignVariable variable = null;
    ColumnData c = null;
    String data_type = null;
    if (cnt != null) {
      for (int i = 0; i < cnt.size(); ++i) {
        c = (ColumnData)col_details.get(cnt.get(i));
        if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
          data_type = c.DATA_TYPE;
          JRDesignExpression expression = new JRDesignExpression();
          if ("java.sql.Time".equals(data_type)) {
           data_type = "java.lang.Long";
           expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
          }else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
            data_type = "java.lang.String";
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }else if ("javax.lang.Memory".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }else {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }

          variable = new JRDesignVariable();
          variable.setName("report_" + c.DISPLAY_NAME + "_cnt");
          variable.setValueClassName(data_type);
          // No reset type is set, so the engine's default applies and the value spans the whole
          // report.
          variable.setCalculation(CalculationEnum.COUNT);
          expression.setValueClassName(data_type);
          variable.setExpression(expression);
          try {
            this.jd.addVariable(variable);
          } catch (JRException e) {
            logger.log(Level.INFO, "Caught duplicate variable exception");
          }
        }
      }
    }
    if (sum != null) {
      for (int i = 0; i < sum.size(); ++i) {
        c = (ColumnData)col_details.get(sum.get(i));
        if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
          data_type = c.DATA_TYPE;
          JRDesignExpression expression = new JRDesignExpression();
         if ("java.sql.Time".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
          }else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
            data_type = "java.lang.String";
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
         }else if ("javax.lang.Memory".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }else {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }

         variable = new JRDesignVariable();
          variable.setName("report_" + c.DISPLAY_NAME + "_sum");
          variable.setValueClassName(data_type);
          variable.setCalculation(CalculationEnum.SUM);
          expression.setValueClassName(data_type);
          variable.setExpression(expression);
          try {
            this.jd.addVariable(variable);
          } catch (JRException e) {
            logger.log(Level.INFO, "Caught duplicate variable exception");
          }
        }
      }
    }

    if (avg != null) {
      for (int i = 0; i < avg.size(); ++i) {
        c = (ColumnData)col_details.get(avg.get(i));
        if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
         data_type = c.DATA_TYPE;
          JRDesignExpression expression = new JRDesignExpression();
          if ("java.sql.Time".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
          }else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
            data_type = "java.lang.String";
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }else if ("javax.lang.Memory".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }else if ((!ReportUtil.getInstance().isReportAverageAsDoubleDisabled()) && ("java.lang.Long".equals(data_type))) {
            expression.setText("new Double($F{" + c.DISPLAY_NAME + "}.doubleValue())");
            data_type = "java.lang.Double";
          }
          else {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }

          variable = new JRDesignVariable();
          variable.setName("report_" + c.DISPLAY_NAME + "_avg");
         variable.setValueClassName(data_type);
          variable.setCalculation(CalculationEnum.AVERAGE);
          expression.setValueClassName(data_type);
          variable.setExpression(expression);
          try {
            this.jd.addVariable(variable);
          } catch (JRException e) {
            logger.log(Level.INFO, "Caught duplicate variable exception");
          }
        }
      }
    }
     if (min != null) {
      for (int i = 0; i < min.size(); ++i) {
        c = (ColumnData)col_details.get(min.get(i));
          if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
          data_type = c.DATA_TYPE;
          JRDesignExpression expression = new JRDesignExpression();
          if ("java.sql.Time".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
          }else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
            data_type = "java.lang.String";
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }else if ("javax.lang.Memory".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }else {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }

         variable = new JRDesignVariable();
          variable.setName("report_" + c.DISPLAY_NAME + "_min");
         variable.setValueClassName(data_type);
          variable.setCalculation(CalculationEnum.LOWEST);
          expression.setValueClassName(data_type);
          variable.setExpression(expression);
          try {
            this.jd.addVariable(variable);
          } catch (JRException e) {
            logger.log(Level.INFO, "Caught duplicate variable exception");
          }
        }
      }
    }
    if (max != null) {
      for (int i = 0; i < max.size(); ++i) {
          c = (ColumnData)col_details.get(max.get(i));
        if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
          data_type = c.DATA_TYPE;
          JRDesignExpression expression = new JRDesignExpression();
          if ("java.sql.Time".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
          } else if (("javax.lang.Text".equals(data_type)) || ("java.sql.Clob".equals(data_type)) || ("java.lang.Object".equals(data_type))) {
            data_type = "java.lang.String";
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          } else if ("javax.lang.Memory".equals(data_type)) {
            data_type = "java.lang.Long";
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }else {
            expression.setText("$F{" + c.DISPLAY_NAME + "}");
          }

          variable = new JRDesignVariable();
          variable.setName("report_" + c.DISPLAY_NAME + "_max");
          variable.setValueClassName(data_type);
	      variable.setCalculation(CalculationEnum.HIGHEST);
          expression.setValueClassName(data_type);
          variable.setExpression(expression);
          try {
            this.jd.addVariable(variable);
          } catch (JRException e) {
            logger.log(Level.INFO, "Caught duplicate variable exception");
          }
        }
      }
    }
  }

  /**
   * Existence of the file is checked only when the title is built.
   */
  public void setLogo(String logo)
  {
    this.logo = logo;
  }

  /**
   * The id must be a col_details key, in the same number type, for the date-range line to appear.
   */
  public void setDateFilterColumn(Long dateColumn)
  {
    this.dateColumn = dateColumn;
  }

  /**
   * Builds the title band: optional chart image, logo, right-aligned organisation name, a rule,
   * the title parameter, generation info with the created-on stamp, the total record count, an
   * optional date-range line and a closing rule.
   */
  public void addOrganization(String orgname, String generationInfo, boolean attachGraph, Locale locale)
    throws Exception
  {
    ReportUtil reportUtil = ReportUtil.getInstance();
    // Both chart settings must be Integers; the cast throws otherwise.
    int chartWidth = ((Integer)reportUtil.getReportSettingVariables().get("chartWidth")).intValue();
    int chartHeight = ((Integer)reportUtil.getReportSettingVariables().get("chartHeight")).intValue();

    JRDesignBand band = new JRDesignBand();

    if (attachGraph) {
      // A chart wider than the computed page widens the page to chartWidth + 25.
      if (chartWidth > this.max_width) {
        this.jd.setPageWidth(chartWidth + 25);
      }
      band.setHeight(chartHeight + 170);

      // chart image, passed in the "graph" parameter as Base64
      JRDesignImage chartImage = new JRDesignImage(new JRBaseReport());
      // Centres a narrower chart: with column width 710 and chart width 500, x = 355 - 250 = 105.
      if (this.column_width > chartWidth) {
        chartImage.setX(this.column_width / 2 - chartWidth / 2);
      } else {
        chartImage.setX(0);
      }
      chartImage.setY(153);
      chartImage.setWidth(chartWidth);
      chartImage.setHeight(chartHeight);
      chartImage.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
      JRDesignExpression imageExpression = new JRDesignExpression();
      imageExpression.setValueClass(InputStream.class);
      // The image stream is decoded from the Base64 text passed in the graph parameter.
      imageExpression.setText("new java.io.ByteArrayInputStream(org.apache.commons.codec.binary.Base64.decodeBase64($P{graph}.getBytes()))");
      chartImage.setExpression(imageExpression);
      JRDesignExpression printWhenExpression = new JRDesignExpression();
      printWhenExpression.setValueClass(Boolean.class);
      // The image prints only when a graph value was supplied.
      printWhenExpression.setText("$P{graph} != null ? Boolean.TRUE : Boolean.FALSE");
      chartImage.setPrintWhenExpression(printWhenExpression);
      band.addElement(chartImage);
    } else {
      band.setHeight(175);
    }

    JRDesignExpression expression = new JRDesignExpression();
    // A logo is added only when the path names an existing file; errors while adding it are
    // printed and the title is built without it.
    if ((logo != null) && (new File(logo).exists())) {
      try {
        JRDesignImage jimage = new JRDesignImage(new JRBaseReport());
        jimage.setX(logox);
        jimage.setY(11);
        jimage.setWidth(logo_width);
        jimage.setHeight(40);
        jimage.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
        expression.setValueClass(String.class);
        // Backslashes are escaped because the path goes inside a string literal, as with Windows
        // paths.
        expression.setText("\"" + ReportUtil.escapeBackslash(logo) + "\"");
        jimage.setExpression(expression);
        band.addElement(jimage);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    JRDesignTextField textField = new JRDesignTextField();
    textField.setBlankWhenNull(true);
    // The name starts right after the logo's width and is right-aligned in the remaining space.
    textField.setX(logo_width);
    textField.setY(11);

    // With a wider chart attached, the remaining width is measured against the chart instead of
    // the column.
    if (attachGraph && chartWidth > this.column_width) {
      textField.setWidth(chartWidth - logo_width);
    } else {
      textField.setWidth(column_width - logo_width);
    }

    textField.setHeight(50);
    textField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
    textField.setStyle(this.titleBoldStyle);

    expression = new JRDesignExpression();
    expression.setValueClass(String.class);
    expression.setText("\"" + ReportUtil.getInstance().escapeSpecialCharacters(orgname) + "\"");
    textField.setExpression(expression);
    band.addElement(textField);

    JRDesignLine line = new JRDesignLine();
    line.setX(0);
    line.setY(66);

    if (attachGraph && chartWidth > this.column_width)
      line.setWidth(chartWidth);
    else {
      line.setWidth(this.column_width);
    }
    line.setHeight(1);
    line.setMode(ModeEnum.OPAQUE);
    line.setForecolor(new Color(115, 157, 213));
    band.addElement(line);

    int centerx = this.column_width / 2;

    textField = new JRDesignTextField();
    textField.setBlankWhenNull(true);
    textField.setX(0);
    textField.setY(68);

    if (attachGraph && chartWidth > this.column_width) {
      textField.setWidth(chartWidth);
    } else {
      textField.setWidth(this.column_width);
    }

    textField.setHeight(20);
    textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
    textField.setMode(ModeEnum.OPAQUE);
    textField.setForecolor(new Color(41, 89, 148));
    textField.setStyle(this.titleBoldStyle);
    expression = new JRDesignExpression();
    expression.setValueClass(String.class);
    expression.setText("$P{title}");
    textField.setExpression(expression);
    band.addElement(textField);

    textField = new JRDesignTextField();
    textField.setBlankWhenNull(true);
    textField.setX(0);
    textField.setY(90);

    if (attachGraph)
    {
      if (chartWidth > this.column_width)
        textField.setWidth(chartWidth);
      else {
        textField.setWidth(this.column_width);
      }

    }
    else
    {
      textField.setWidth(this.column_width);
    }
    textField.setHeight(15);
    textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
    textField.setStyle(this.normalStyle);

    expression = new JRDesignExpression();
    expression.setValueClass(String.class);
    Long userID = ServiceDeskUtil.getInstance().getUserId();
    // The stamp is computed at fill time in dformat for the current user, whose id is written into
    // the expression when the design is built.
    expression.setText("\"" + ReportUtil.getInstance().escapeSpecialCharacters(generationInfo) + "  \" + \"" + this.createdOni18n + " : \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized(new java.util.Date().getTime(), \"" + this.dformat + "\",Long.valueOf("+userID+") )");

    textField.setExpression(expression);
    band.addElement(textField);

    textField = new JRDesignTextField();
    textField.setBlankWhenNull(true);
    // REPORT evaluation time delays this field until all rows are read, so REPORT_COUNT holds the
    // final total.
    textField.setEvaluationTime(EvaluationTimeEnum.REPORT);

    textField.setX(0);
    textField.setY(107);
    if (attachGraph)
    {
      if (chartWidth > this.column_width)
        textField.setWidth(chartWidth);
      else {
        textField.setWidth(this.column_width);
      }

    }
    else
    {
      textField.setWidth(this.column_width);
    }
    textField.setHeight(15);
    textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
    textField.setStyle(this.normalStyle);
    textField.setForecolor(new Color(0, 0, 0));
    expression = new JRDesignExpression();
    expression.setValueClass(String.class);
    expression.setText("\"" + this.totalRecordi18n + " : \" + $V{REPORT_COUNT}");
    textField.setExpression(expression);

    band.addElement(textField);
    ColumnData date_col = null;
    // col_details is null when the customizer constructor was used, so no range line is printed
    // then.
    if (col_details != null)
      date_col = (ColumnData)col_details.get(this.dateColumn);
    if (date_col != null)
    {
      date_col.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(date_col.DISPLAY_NAME);
      textField = new JRDesignTextField();
      textField.setBlankWhenNull(true);
      textField.setEvaluationTime(EvaluationTimeEnum.REPORT);

      textField.setX(0);
      textField.setY(124);
      if (attachGraph)
      {
        if (chartWidth > this.column_width)
          textField.setWidth(chartWidth);
        else {
          textField.setWidth(this.column_width);
        }
      }
      else
      {
        textField.setWidth(this.column_width);
      }
      textField.setHeight(15);
      textField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
      textField.setStyle(this.normalStyle);
      textField.setForecolor(new Color(0, 0, 0));
      expression = new JRDesignExpression();
      expression.setValueClass(String.class);
      SDResourceBundle bnd = new SDResourceBundle(locale);
      // The from and to labels come from the locale's resource bundle; fromdate and todate are
      // unboxed, so both parameters must be non-null at fill time.
      expression.setText("\"" + date_col.DISPLAY_NAME + " : " + bnd.getString("sdp.common.date.from") + " \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{fromdate}.longValue() ,\"" + this.dformat + "\",Long.valueOf("+userID+")) + \" " +  bnd.getString("sdp.common.date.to") +" \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{todate}.longValue() ,\"" + this.dformat + "\",Long.valueOf("+userID+"))");
      textField.setExpression(expression);

      band.addElement(textField);
    }

    line = new JRDesignLine(new JRSimpleTemplate());
    line.setX(0);
    // The closing rule sits below the last line: y 124 without the range line, 144 with it.
    if (date_col == null)
      line.setY(124);
    else {
      line.setY(144);
    }
    if (attachGraph)
    {
      if (chartWidth > this.column_width)
        line.setWidth(chartWidth);
      else
        line.setWidth(this.column_width);
    }
    else {
      line.setWidth(this.column_width);
    }
    line.setHeight(1);
    line.setMode(ModeEnum.OPAQUE);
    line.setForecolor(new Color(115, 157, 213));
    band.addElement(line);

    this.jd.setTitle(band);
  }

  /**
   * Id-list detail band: one stretching cell per column, each with an expression chosen from
   * DATA_TYPE and column name, plus an optional hyperlink.
   */
  public void addDetails(ArrayList cd)
    throws Exception
  {
    byte border = 1;
    // A null list adds no detail band at all.
    if (cd == null)
    {
      return;
    }

    JRDesignBand band = new JRDesignBand();
    // Cells have zero height and stretch, so each row takes the height of its tallest cell.
    band.setHeight(3);

    int startX = 0;
    int startY = 1;
    int width = 0;
    int height = 0;

    startX += width;
    if (!summaryDisabled)
    {
      width = 40;
    }
    else {
      width = 0;
    }

    JRDesignTextField textField = null;
    JRDesignExpression expression = null;
    if (!summaryDisabled) {
      textField = new JRDesignTextField();
      textField.setBlankWhenNull(true);
      textField.setStretchWithOverflow(true);
      textField.setPositionType(PositionTypeEnum.FLOAT);
      textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
      textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
      textField.getLineBox().setTopPadding(2);
      textField.getLineBox().setBottomPadding(2);

      textField.getLineBox().getRightPen().setLineWidth(border);
      textField.setX(startX);
      textField.setY(startY);
      textField.setWidth(width);
      textField.setHeight(height);
      textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
      textField.setStyle(this.normalStyle);
      textField.setMode(ModeEnum.OPAQUE);
      textField.setBackcolor(new Color(238, 238, 238));
      textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));
      expression = new JRDesignExpression();
      expression.setValueClass(String.class);
      expression.setText("\" \"");
      textField.setExpression(expression);
      band.addElement(textField);
    }

    String element = null;
    String type = null;
    ColumnData c = null;
    HorizontalAlignEnum alignment = HorizontalAlignEnum.RIGHT;
    // Ids missing from col_details add no cell and do not move startX.
    for (int i = 0; i < cd.size(); ++i) {
      alignment = HorizontalAlignEnum.LEFT;
      c = (ColumnData)col_details.get(cd.get(i));
      if (c != null) {
        String columnName = c.COLUMN_NAME;
        String submoduleID = c.SMID;
        // Escapes DISPLAY_NAME in place before building $F{...}, so the reference uses the escaped
        // name.
        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
        expression = new JRDesignExpression();
        startX += width;
        element = "$F{" + c.DISPLAY_NAME + "}";
        type = c.DATA_TYPE;
        ReportUtil rUtil = ReportUtil.getInstance();
        // Integer cells use the customizer's long formatting with the null text.
        if ("java.lang.Integer".equals(type)) {
          width = this.numberfield_size;
          expression.setText(customizeObj.formatLongCell(element, this.defaultNullValue));
          alignment = HorizontalAlignEnum.RIGHT;
        } else if ("java.lang.Long".equals(type)) {
            width = this.numberfield_size;
            alignment = HorizontalAlignEnum.RIGHT;
            // For these license-count columns -1 is shown as "Unlimited"; other values print as
            // text.
            if (("PURCHASED".equals(c.COLUMN_NAME)) || ("TOTALSITELICENSES".equals(c.COLUMN_NAME)) || ("CALCOUNT".equals(c.COLUMN_NAME)))
			{
              type = "java.lang.String";
              expression.setText(element + ".longValue() != -1 ? " + element + ".toString() : \"Unlimited\"");
            }else if ("ALLOWEDVMS".equals(c.COLUMN_NAME)) {
            type = "java.lang.String";
            expression.setText(element + " != null ? " + element + ".toString() : \"Not Assigned\"");
            }else{
            expression.setText(customizeObj.formatLongCell(element, this.defaultNullValue));
          }
	 }else if ("javax.lang.Memory".equals(type)) {
          // Memory cells become text through the customizer's memory formatting.
          type = "java.lang.String";
          width = this.numberfield_size;
          alignment = HorizontalAlignEnum.RIGHT;
          expression.setText(customizeObj.formatMemoryCell(element, this.defaultNullValue));
        } else if ("java.lang.String".equals(type)) {
			// the task "module" column shows the i18n name of the task association
			width = this.stextfield_size;
			// Text-area columns are recognised by column name and sub-module id and are rendered
			// with HTML removed.
			Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName,submoduleID);
			// For sub-module "301" the MODULE column is translated through getTaskAssociationI18N
			// at fill time; null or blank shows the null text.
			if(("301".equals(c.SMID)) && ("MODULE".equals(c.COLUMN_NAME))){
				expression.setText(element + " == null || " + element +
				".trim().equals(\"\") ? \"" + defaultNullValue +
				"\" : com.adventnet.servicedesk.reports.utils.SetupReportPage.getTaskAssociationI18N(" + 
				"com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar(" + element +
				".toString()))");
			}else if(isTextAreaColumn){
				// HTML is stripped by getUnHTMLTrimmedString with -1 and "Reports", then special
				// characters are reverted for display.
				expression.setText(element + " == null || " + element + 
				".trim().equals(\"\") ? \"" + defaultNullValue + "\" : " +
				"com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(" +
				"com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString(" + element + 
				".toString()," + -1 + ",\"Reports\"))");
			}else{
				expression.setText(element + " == null || " + element + 
				".trim().equals(\"\") ? \"" + defaultNullValue + "\" : " +
				"com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar(" + element +
				".toString())");
			}
        } else if (("javax.lang.Text".equals(type)) || ("java.sql.Clob".equals(type)) || ("java.lang.Object".equals(type))) {
			// Long-text columns follow the same HTML-stripping rule, with the expression class
			// switched to String.
			width = this.textfield_size;
			type = "java.lang.String";
			Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName,submoduleID);
			if(isTextAreaColumn){
					expression.setText(element + " == null || " + element + 
					".trim().equals(\"\") ? \"" + defaultNullValue + "\" : " +
					"com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(" +
					"com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString(" + element + 
					".toString()," + -1 + ", \"Reports\"))");
			}else{
				expression.setText(element + " == null || " + element + 
				".trim().equals(\"\") ? \"" + defaultNullValue + "\" : " +
				"com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar(" + element +
				".toString())");
			}
        } else if ("java.lang.Double".equals(type)) {
          type = "java.lang.String";
          // Doubles are rendered as text by formatDoubleCell with 0 as its second argument.
          String df = DefaultReportCustomizer.formatDoubleCell(element, 0);
          width = this.numberfield_size;

          expression.setText(df);

          // Cost columns get the default currency in front and show "-" when the value is null or
          // zero.
          if((c.COLUMN_NAME.equalsIgnoreCase("TOTALCOST"))||(c.COLUMN_NAME.equals("TOTAL_COST"))
            ||(c.COLUMN_NAME.equals("OPERATIONALCOST"))||(c.COLUMN_NAME.equals("PURCHASECOST"))
            ||(c.COLUMN_NAME.equals("CURRENTCOST")))
		  {
            String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
            df = "\" "+ ReportUtil.getInstance().escapeSpecialCharacters(currency) + "\" + "+ df;
            expression.setText(element+" != null && " +element+ 
			" != 0 ? ( " + df +") : \"-\"");
          }

          alignment = HorizontalAlignEnum.RIGHT;
        } else if ("java.sql.Time".equals(type)) {
          width = this.timefield_size;
          // Time cells are rendered by TimeFormat.format.
          expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format(" + element + ")");
          type = "java.lang.String";
          alignment = HorizontalAlignEnum.RIGHT;

		  // task reports show the estimated effort from its string field
		  Long userId = ServiceDeskUtil.getInstance().getUserId();
		  // For the estimated-effort column in task reports the cell shows the extra string field
		  // declared in addFields(ArrayList).
		  String moduleName = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID"));
		  if(c.COLUMN_NAME.equals("ESTIMATEDEFFORT") && moduleName.equals("sdp.reports.tasks"))
		  {
				expression.setText("$F{Estimated Effort Str}");   
		  }


        } else if ("java.util.Date".equals(type)) {
          width = this.datefield_size;
          // Dates are rendered in dformat using the timezone-aware expression from ReportUtil,
          // with the null text for missing values.
          expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,this.dformat));
          type = "java.lang.String";
          alignment = HorizontalAlignEnum.LEFT;
        } else if ("java.lang.Boolean".equals(type)) {
          width = this.numberfield_size;
          expression.setText(element);
          alignment = HorizontalAlignEnum.LEFT;
        } else if ("java.sql.Timestamp".equals(type)) {
          width = this.stextfield_size;
          // Timestamps show the null text when blank and otherwise have every tag removed by a
          // non-greedy regex, e.g. "<b>x</b>" becomes "x".
          expression.setText(element + " == null || " + element + 
		  ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : " +
		  element + ".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
          type = "java.lang.String";
        }
        textField = new JRDesignTextField();
        textField.setStretchWithOverflow(true);
        textField.setPositionType(PositionTypeEnum.FLOAT);
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
        textField.getLineBox().setTopPadding(2);
        textField.getLineBox().setBottomPadding(2);
        textField.getLineBox().setLeftPadding(2);
        textField.getLineBox().setRightPadding(2);

        textField.setBlankWhenNull(true);
        textField.getLineBox().getRightPen().setLineWidth(border);
        textField.setX(startX);
        textField.setY(startY);
        textField.setWidth(width);
        textField.setHeight(height);
        textField.setHorizontalAlignment(alignment);
        textField.setStyle(this.normalStyle);
        textField.setMode(ModeEnum.OPAQUE);
        textField.setBackcolor(new Color(238, 238, 238));
        textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

        expression.setValueClassName(type);
        textField.setExpression(expression);

        // Only columns with a URL get a hyperlink, and only while disableLink is false.
        if ((c.URL != null) && (!this.disableLink))
        {
          textField.setForecolor(new Color(0, 0, 255));
          // A reference hyperlink opening in a blank target, i.e. a new window.
          textField.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
          textField.setHyperlinkTarget(HyperlinkTargetEnum.BLANK);


          JRDesignExpression exp = new JRDesignExpression();
          exp.setValueClassName("java.lang.String");
          // The link text is an expression built by getURLString, so column values are filled in
          // per row.
          exp.setText(getURLString(c.URL));
          textField.setHyperlinkReferenceExpression(exp);
        }

        band.addElement(textField);
      }
    }
    ((JRDesignSection)this.jd.getDetailSection()).addBand(band);
  }

  /**
   * Static so generated report expressions can call it by class name at fill time; it reads the
   * current user's locale on every call.
   */
  public static String getTaskAssociationI18N(Object element) throws Exception
	{
		ResourcesUtil rsUtil = ResourcesUtil.getInstance();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId)); 
		HashMap keys = new HashMap();
		keys.put("request","sdp.report.task.module.request");
		keys.put("problem","sdp.report.task.module.problem");
		keys.put("change","sdp.report.task.module.change");
		keys.put("project","sdp.report.task.module.project");
		keys.put("milestone","sdp.report.task.module.milestone");
		keys.put("general","sdp.report.task.module.general");
		// A value outside the six keys looks up the key "null", which ResourceBundle.getString
		// reports with MissingResourceException unless the bundle has that key.
		String returnTo = bnd.getString(keys.get(element)+"");
		return returnTo;
	}

  /**
   * Turns a URL template into expression text: literal parts become string literals, and each
   * $F{id} becomes ReportUtil.replaceNullValue of that column's field.
   */
  private String getURLString(String URL)
    throws Exception
  {
    // Null serverUrl contributes an empty prefix.
    String url = this.serverUrl == null ? "" : this.serverUrl;
    // Without placeholders the whole URL becomes one literal: prefix S and "/a?x=1" give
    // "S/a?x=1".
    int indexs = URL.indexOf("$F{");
    if (indexs < 0) {
      url = "\"" + url + URL + "\"";
    } else {
      url = "\"" + url + "\"";
      int sindex = 0;
      // Example with prefix S and "/a?id=$F{5}&x=1": the result is "S" + "/a?id=" +
      // replaceNullValue($F{Name}) + "&x=1", where Name is column 5's display name.
      while (indexs >= 0) {
        int indexe = URL.indexOf("}", indexs);
        url = url + " + \"" + URL.substring(sindex, indexs) + "\"";
        // The text between "$F{" and the next "}" must be a numeric id; otherwise the Long
        // constructor throws.
        Long id = new Long(URL.substring(indexs + 3, indexe));
        // An id with no col_details entry drops the placeholder and keeps only the literal text
        // around it.
        ColumnData c = (ColumnData)col_details.get(id);
        if (c != null) {
          c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
          url = url + " + com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F{" + c.DISPLAY_NAME + "})";
        }

        // The search resumes after the closing brace, and the next literal starts right after it.
        indexs = URL.indexOf("$F{", indexe);
        sindex = indexe + 1;
      }
      url = url + " + \"" + URL.substring(sindex, URL.length()) + "\"";
    }

		// A positive helpdesk id from the thread-local context adds a PORTALID parameter to the
		// link.
		Long portalId = MDHThreadLocal.getHelpdesk();	//To get portal id if exists
		if(portalId != null && portalId > 0) {
			// String.replace changes every "?" in the built text, so a query string "?a=1" becomes
			// "?PORTALID=n&a=1".
			return url.replace("?","?PORTALID="+portalId+"&");
		} else {
			return url;
		}
  }

  /**
   * JDBC detail band: one stretching cell per column except the group column, with cell
   * expressions, widths, paddings, colours and borders from the customizer.
   */
  public void addDetails(ResultSetMetaData rsm, ColumnData groupColumn)
    throws Exception
  {
    JRDesignBand band = new JRDesignBand();
    // A small band with zero-height cells that stretch to their content.
    band.setHeight(2);

    int startX = 0;
    int startY = 1;
    int width = 0;
    int height = 0;
    byte border = 1;

    startX += width;
    if(!summaryDisabled){
      width = 40;
    }else{
      width = 0;
    }
    JRDesignTextField textField = null;
    JRDesignExpression expression = null;
    if(!summaryDisabled){
      textField = new JRDesignTextField();
      textField.setBlankWhenNull(true);
      textField.setStretchWithOverflow(true);
      textField.setPositionType(PositionTypeEnum.FLOAT);
      textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
      textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
      textField.getLineBox().setTopPadding(2);
      textField.getLineBox().setBottomPadding(2);
      textField.setX(startX);
      textField.setY(startY);
      textField.setWidth(width);
      textField.setHeight(height);
      textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
      textField.setStyle(this.normalStyle);
      textField.setMode(ModeEnum.OPAQUE);
      textField.setBackcolor(new Color(238, 238, 238));
      expression = new JRDesignExpression();
      expression.setValueClass(String.class);
      expression.setText("\" \"");
      textField.setExpression(expression);
      band.addElement(textField);
    }

    HorizontalAlignEnum alignment = null;
    String element = null;
    String type = null;
    int count = rsm.getColumnCount();
    alignment = HorizontalAlignEnum.RIGHT;
    // Starts as dformat and is updated only for columns listed in dateColIndex.
    String custom_date_format = this.dformat;
    for (int i = 1; i <= count; ++i) {
      // The grouped column is shown in the group bar, not in the row.
      if ((groupColumn != null) && (i == groupColumn.COLUMN_INDEX)) {
        continue;
      }
      alignment = HorizontalAlignEnum.LEFT;
      expression = new JRDesignExpression();
      startX += width;
      element = "$F{" + rsm.getColumnName(i) + "}";
      type = rsm.getColumnClassName(i);

      // Listing in dateColIndex takes priority over the JDBC class, so a numeric column listed
      // there is rendered as a date.
      if ((this.dateColIndex != null) && (this.dateColIndex.contains(new Integer(i)))) {
        if(this.dateColformats != null){
          // A pattern from dateColformats for this position wins; otherwise dformat is used.
          custom_date_format = this.dateColformats.get(new Integer(i)) == null ? this.dformat : (String)this.dateColformats.get(new Integer(i));
        }
        width = this.datefield_size;
        expression.setText(customizeObj.formatDateCell(element, this.defaultNullValue,custom_date_format,i));
        type = "java.lang.String";
        alignment = HorizontalAlignEnum.RIGHT;
      }
      else if ("java.lang.Integer".equals(type)) {
        // Integer cells keep Integer as the expression class, unlike Long, which is converted to
        // String.
        width = customizeObj.getWidth(rsm.getColumnName(i), this.numberfield_size);
        expression.setText(customizeObj.formatIntegerCell(element,i));
	   alignment = HorizontalAlignEnum.RIGHT;
      }

	  else if ("java.lang.Long".equals(type)) {
          // Long cells are rendered as text by the customizer.
          type = "java.lang.String";
          width = customizeObj.getWidth(rsm.getColumnName(i), this.numberfield_size);
          expression.setText(customizeObj.formatLongCell(element,i));

          alignment = HorizontalAlignEnum.RIGHT;
      }

	  else if ("java.lang.String".equals(type)) {
          // String cells show the null text through the customizer's string formatting.
          width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
          expression.setText(customizeObj.formatStringCell(element,this.defaultNullValue,i));
      } 

	  else if ("java.lang.Double".equals(type)) {
          type = "java.lang.String";
          String df = "com.adventnet.servicedesk.reports.utils.DoubleFormat.format";
          width = customizeObj.getWidth(rsm.getColumnName(i), this.numberfield_size);
        // Double cells are rendered as text by formatDoubleCell with the column position.
        expression.setText(DefaultReportCustomizer.formatDoubleCell(element,i));          
	 alignment = HorizontalAlignEnum.RIGHT;
        }
      else if ("java.sql.Time".equals(type)) {
          width = customizeObj.getWidth(rsm.getColumnName(i), this.timefield_size);
        expression.setText(customizeObj.formatTimeCell(element,i));
          type = "java.lang.String";
        alignment = HorizontalAlignEnum.RIGHT;
 }
      else if ("java.math.BigDecimal".equals(type)) {
        // BigDecimal cells become text through the customizer.
        width = customizeObj.getWidth(rsm.getColumnName(i), this.numberfield_size);
        expression.setText(customizeObj.formatBigDecimalCell(element,i));
        type = "java.lang.String";
        alignment = HorizontalAlignEnum.RIGHT;
      }
      else if ("java.util.Date".equals(type)) {
        width = customizeObj.getWidth(rsm.getColumnName(i), this.datefield_size);
        expression.setText(customizeObj.formatDateCell(element,this.defaultNullValue,this.dformat,i));
       
        type = "java.lang.String";
        alignment = HorizontalAlignEnum.LEFT;
      }
      else if ("java.lang.Boolean".equals(type)) {
	  width = customizeObj.getWidth(rsm.getColumnName(i), this.numberfield_size);
        expression.setText(customizeObj.formatBooleanCell(element,i));
      
        alignment = HorizontalAlignEnum.LEFT;
      }
      else if (("java.sql.Clob".equals(type)) || ("BLOB".equals(rsm.getColumnTypeName(i))) || ("java.lang.Object".equals(type))) {
       // LOB, BLOB and Object columns use the long-text width and the customizer's text formatting
       // with the null text.
       width = customizeObj.getWidth(rsm.getColumnName(i), this.textfield_size);
	expression.setText(customizeObj.formatTextCell(element,this.defaultNullValue,i));
       type = "java.lang.String";
      }
      else if (("java.sql.Timestamp".equals(type)) || ("java.sql.Date".equals(type))) {
       // Timestamp and SQL Date columns, declared as String in addFields, use formatOtherCell.
       width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
	expression.setText(customizeObj.formatOtherCell(element,i));	
       type = "java.lang.String";
      }
      else if ("[B".equals(type)) {
        // byte[] columns only get a width here; no expression text is set.
        width = customizeObj.getWidth(rsm.getColumnName(i), this.stextfield_size);
       }

      textField = new JRDesignTextField();
      textField.setBlankWhenNull(true);
      textField.setStretchWithOverflow(true);
      textField.setPositionType(PositionTypeEnum.FLOAT);
      textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
      textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
      // Paddings come from the customizer, so they match the page-header cells built on the same
      // path.
      textField.getLineBox().setTopPadding(customizeObj.getTopPadding());
      textField.getLineBox().setBottomPadding(customizeObj.getBottomPadding());
      textField.getLineBox().setLeftPadding(customizeObj.getLeftPadding());
      textField.getLineBox().setRightPadding(customizeObj.getRightPadding());
      textField.getLineBox().getRightPen().setLineWidth(border);
      textField.setX(startX);
      textField.setY(startY);
      textField.setWidth(width);
      textField.setHeight(height);
     textField.setHorizontalAlignment(alignment);
      textField.setStyle(this.normalStyle);
      textField.setMode(ModeEnum.OPAQUE);
      // Background and border colours come from the customizer, applied per side after the overall
      // pen width.
      textField.setBackcolor(customizeObj.getCellBackgroundColor());
      textField.getLineBox().getPen().setLineWidth(customizeObj.getCellBorder());
      textField.getLineBox().getRightPen().setLineColor(customizeObj.getCellRightBorderColor());
      textField.getLineBox().getLeftPen().setLineColor(customizeObj.getCellLeftBorderColor());
      textField.getLineBox().getTopPen().setLineColor(customizeObj.getCellTopBorderColor());
      textField.getLineBox().getBottomPen().setLineColor(customizeObj.getCellBottomBorderColor());
      // The value class is the converted type, which is String for every branch that formats text.
      expression.setValueClassName(type);
      textField.setExpression(expression);
      band.addElement(textField);
    }
    ((JRDesignSection)this.jd.getDetailSection()).addBand(band);
  }
}
