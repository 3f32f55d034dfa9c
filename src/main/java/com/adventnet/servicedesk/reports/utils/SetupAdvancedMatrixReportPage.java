/*
 * Builds a JasperReports design for a matrix (crosstab) report from a Hashtable that describes up
 * to five row groups, up to five column groups and one measure column. Callers set labels,
 * formats, cell size, logo, organisation text and an optional date filter column through setters,
 * then call getJasperDesign once. That call adds margins, four named styles, master parameters, a
 * sub-dataset that runs the report query, a one-row main query, an optional title band and a
 * detail band holding the crosstab. The crosstab's dataset run feeds the sub-dataset with the
 * Details map and the fromdate1/todate1 range. Building writes escaped display names, and in one
 * case a changed data type, back into the caller's ColumnData objects.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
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
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.util.JRStringUtil;

/**
 * Builds a JasperDesign for a matrix report. It has a title band and a detail band holding one
 * crosstab. The crosstab has up to five row groups (group-1 to group-5), up to five column groups
 * (column-group-1 to column-group-5) and one measure (count_column), all read from the hash passed
 * in.
 */
public class SetupAdvancedMatrixReportPage {

    /**
     * The four style fields are null until addStyle runs. After that, the title, group headers,
     * data cell and no-data message all point at these same objects.
     */
    private JRDesignStyle normalStyle = null;
    private JRDesignStyle boldStyle = null;
    private JRDesignStyle italicStyle = null;
    private JRDesignStyle titleBoldStyle = null;
    /**
     * The one design every step adds to. The constructor creates it and getJasperDesign returns
     * it, so an instance holds exactly one report design for its whole life.
     */
    private JasperDesign jd = null;
    /**
     * Path of the logo image. addTitle draws it only when the path names an existing file, so the
     * relative default appears only if such a file exists relative to the working directory.
     */
    private String logo = "report.gif";
    /**
     * Width used for every row header, column header and data cell, and the step by which the logo
     * is widened. Text fields inside a cell start at x 1 and are one unit narrower, so they sit
     * inside the cell's left border.
     */
    private int matrix_cell_width=90;
    private int matrix_cell_height=30;
    /**
     * Text shown in place of null or empty group values and null date headers. It is pasted inside
     * quoted literals of generated expressions.
     */
    private String default_null_value="NA";
    /**
     * Label written before the creation time in the title line. It is read when addTitle runs, so
     * it must be set before getJasperDesign.
     */
    private String created_oni18n="Created on";
    /**
     * Label of every total header when the summary type is Sum. Any other summary type shows its
     * own name instead.
     */
    private String totali18n = "Total";
    /**
     * Organisation text for the right-aligned title field. addOrganization fills address and
     * creator_info, and both are escaped only when the title is built.
     */
    private String address="";
    private String creator_info="";
    /**
     * When set, the title gets an extra line with the filter range and the lower rule moves down.
     * When it stays null, the fromdate1 and todate1 parameters are not read by the title.
     */
    private ColumnData date_column=null;
    /**
     * Pattern passed to the time-zone formatter for the created-on time, the filter range and date
     * row headers.
     */
    private String dformat="MM-dd-yyyy HH:mm";
    /**
     * Pattern for date row headers and for one-part Day and Time column headers.
     */
    private String groupDateFormat = "MM-dd-yyyy";

    public void setCreatedOni18nMessage(String msg){
        // A null message keeps the current label.
        if(msg!=null){
            // The label is read when the title is built, so a change after getJasperDesign has no
            // effect on that design.
            created_oni18n=msg;
        }
    }
    public void setTotali18nMessage(String msg){
        if(msg!=null){
            totali18n=msg;
        }
    }
    public void setGroupDateFormat(String groupDateFormat){
    // A null or blank pattern is ignored and the current one is kept.
    if(groupDateFormat!=null && !groupDateFormat.trim().equals("")){
        // The pattern is placed on text fields, not in expressions, so it is applied by the report
        // engine when dates print.
        this.groupDateFormat = groupDateFormat;
    }
}
    public void replaceNullValueAs(String  default_null_value){
        // Escaped because the value is placed inside quoted string literals in report expressions.
        this.default_null_value=ReportUtil.getInstance().escapeSpecialCharacters(default_null_value);
    }

    /**
     * Sets the width of every header and data cell. It also drives the logo-width loop in addTitle
     * and the one-unit-narrower text fields, so it must be positive and larger than 1.
     */
    public void setCellWidth(int matrix_cell_width){
        this.matrix_cell_width=matrix_cell_width;
    }

     public void setCellHeight(int matrix_cell_height){
        this.matrix_cell_height=matrix_cell_height;
    }

    /**
     * The design is made once here and is never replaced, so a second report needs a new instance.
     */
    public SetupAdvancedMatrixReportPage() {
        this.jd = new JasperDesign();
    }

    /**
     * Only the name, column spacing and the 10-unit margin on each side are set here. Page size
     * and orientation are left as JasperDesign has them.
     */
    private void pageSetup() throws Exception {
        this.jd.setName("CalvoDex Report Framework");
        this.jd.setColumnSpacing(0);
        this.jd.setLeftMargin(10);
        this.jd.setRightMargin(10);
        this.jd.setTopMargin(10);
        this.jd.setBottomMargin(10);

    }
    public void setDateFormat(String dformat)
    {
        // A null or blank format is ignored and the current one is kept.
        if(dformat!=null && (!dformat.trim().equals("")))
        {
            // The pattern is written as a string literal into the generated formatter calls, so
            // the formatter reads it when the report fills.
            this.dformat=dformat;
        }
    }
    public void setLogo(String logo) {
        // No check happens here. A null path or one that is not an existing file simply leaves the
        // title without a logo.
        this.logo = logo;
    }

    /**
     * The steps run in this order for a reason. Styles must exist before the title and crosstab
     * use them. The master parameters must exist before the crosstab reads fromdate1, todate1 and
     * Details. Each call adds to the same JasperDesign, so use a new instance per report; named
     * styles and parameters cannot be added to one design twice.
     */
    public JasperDesign getJasperDesign(Hashtable hash, String report_query,Locale locale, boolean isWidget) throws Exception {
        pageSetup();
        // Only the language code picks the PDF font settings, so for example every Chinese country
        // variant takes the same branch.
        addStyle(locale.getLanguage());
        addParameter();
        // Registers subDatasetName, which the crosstab's dataset run refers to by name. It is
        // registered only when hash has entries.
        addDatasetFields(hash,report_query);
        // The main query does not depend on report_query. report_query runs only inside the
        // crosstab's own dataset.
        addDatasetQuery();
        // Widgets get no title band, so the title parameter is read only by full reports.
        if(!isWidget){
            addTitle(locale);
        }
        // addDetails reads count_column without a guard. A null or empty hash passes
        // addDatasetFields but fails here.
        addDetails(hash, isWidget);
        return this.jd;
    }

    private void addDatasetFields(Hashtable hash,String report_query) throws Exception {

        // The false argument makes this a sub-dataset rather than the main dataset, so the
        // crosstab can run it by name.
        JRDesignDataset dsr = new JRDesignDataset(false);
        dsr.setName("subDatasetName");
        // ParamName, fromdate and todate must match the names the crosstab's dataset run passes in
        // addDetails.
        JRDesignCrosstabParameter jdctp= new  JRDesignCrosstabParameter();
        // ParamName is declared as a String. The crosstab's run lists it with no value expression
        // of its own.
        jdctp.setName("ParamName");
        jdctp.setValueClassName("java.lang.String");
        dsr.addParameter(jdctp);
        jdctp= new  JRDesignCrosstabParameter();
        jdctp.setName("fromdate");
        jdctp.setValueClassName("java.lang.Long");
        dsr.addParameter(jdctp);
        jdctp= new  JRDesignCrosstabParameter();
        jdctp.setName("todate");
        jdctp.setValueClassName("java.lang.Long");
        dsr.addParameter(jdctp);

        // The crosstab, not the main report, runs this query. Its parameters can use fromdate,
        // todate and ParamName, alongside whatever the Details map passes in.
        JRDesignQuery jrdq= new JRDesignQuery();
        jrdq.setText(report_query);
        dsr.setQuery(jrdq);

        if (hash != null && hash.size()>0) {

            // A fresh field is made before each lookup and is simply left unused when that key is
            // absent, so only present groups become fields.
            JRDesignField field = null;

            field = new JRDesignField();
            // The field name is DISPLAY_NAME, so it must match a column label returned by
            // report_query. DATA_TYPE becomes the field class, except that Date becomes Long. For
            // example, group-1 with type java.util.Date named Created becomes a Long field named
            // Created.
            ColumnData grp = (ColumnData) hash.get("group-1");
            if(grp!=null){
                // Date columns are declared as Long fields. The bucket expressions in addDetails
                // turn them into dates.
                if ("java.util.Date".equals(grp.DATA_TYPE)) {
                    field.setValueClassName("java.lang.Long");
                } else {
                    field.setValueClassName(grp.DATA_TYPE);
                }

                field.setName(grp.DISPLAY_NAME);
                dsr.addField(field);
            }

            field = new JRDesignField();
            // group-2 to group-5 repeat the group-1 steps. A gap, such as group-3 missing while
            // group-4 is present, only skips that one field.
            grp = (ColumnData) hash.get("group-2");
            if(grp!=null){
                if ("java.util.Date".equals(grp.DATA_TYPE)) {
                    field.setValueClassName("java.lang.Long");
                } else {
                    field.setValueClassName(grp.DATA_TYPE);
                }
                field.setName(grp.DISPLAY_NAME);
                dsr.addField(field);
            }

            field = new JRDesignField();
            grp = (ColumnData) hash.get("group-3");
            if(grp!=null){
                if ("java.util.Date".equals(grp.DATA_TYPE)) {
                    field.setValueClassName("java.lang.Long");
                } else {
                    field.setValueClassName(grp.DATA_TYPE);
                }
                field.setName(grp.DISPLAY_NAME);
                dsr.addField(field);
            }

            field = new JRDesignField();
            grp = (ColumnData) hash.get("group-4");
            if(grp!=null){
                if ("java.util.Date".equals(grp.DATA_TYPE)) {
                    field.setValueClassName("java.lang.Long");
                } else {
                    field.setValueClassName(grp.DATA_TYPE);
                }
                field.setName(grp.DISPLAY_NAME);
                dsr.addField(field);

            }

            field = new JRDesignField();
            grp = (ColumnData) hash.get("group-5");
            if(grp!=null){
                if ("java.util.Date".equals(grp.DATA_TYPE)) {
                    field.setValueClassName("java.lang.Long");
                } else {
                    field.setValueClassName(grp.DATA_TYPE);
                }
                field.setName(grp.DISPLAY_NAME);
                dsr.addField(field);

            }

      //column groups

            field = new JRDesignField();
            // Column groups follow the same Date-to-Long rule. For a date column group this single
            // Long field feeds every date part that addDetails derives from it.
            ColumnData date_col = (ColumnData) hash.get("column-group-1");
            if(date_col!=null){
                if ("java.util.Date".equals(date_col.DATA_TYPE)) {
                    field.setValueClassName("java.lang.Long");
                } else {
                    field.setValueClassName(date_col.DATA_TYPE);
                }
                field.setName(date_col.DISPLAY_NAME);
                dsr.addField(field);
            }

            field = new JRDesignField();
            ColumnData columnGroup2 = (ColumnData) hash.get("column-group-2");
            if (columnGroup2 != null) {
                if ("java.util.Date".equals(columnGroup2.DATA_TYPE)) {
                    field.setValueClassName("java.lang.Long");
                } else {
                    field.setValueClassName(columnGroup2.DATA_TYPE);
                }
                field.setName(columnGroup2.DISPLAY_NAME);
                dsr.addField(field);
            }

            field = new JRDesignField();
            ColumnData columnGroup3 = (ColumnData) hash.get("column-group-3");
            if (columnGroup3 != null) {
                if ("java.util.Date".equals(columnGroup3.DATA_TYPE)) {
                    field.setValueClassName("java.lang.Long");
                } else {
                    field.setValueClassName(columnGroup3.DATA_TYPE);
                }
                field.setName(columnGroup3.DISPLAY_NAME);
                dsr.addField(field);
            }

            field = new JRDesignField();
            ColumnData columnGroup4 = (ColumnData) hash.get("column-group-4");
            if (columnGroup4 != null) {
                if ("java.util.Date".equals(columnGroup4.DATA_TYPE)) {
                    field.setValueClassName("java.lang.Long");
                } else {
                    field.setValueClassName(columnGroup4.DATA_TYPE);
                }
                field.setName(columnGroup4.DISPLAY_NAME);
                dsr.addField(field);
            }

            field = new JRDesignField();
            ColumnData columnGroup5 = (ColumnData) hash.get("column-group-5");
            if (columnGroup5 != null) {
                if ("java.util.Date".equals(columnGroup5.DATA_TYPE)) {
                    field.setValueClassName("java.lang.Long");
                } else {
                    field.setValueClassName(columnGroup5.DATA_TYPE);
                }
                field.setName(columnGroup5.DISPLAY_NAME);
                dsr.addField(field);
            }

            // single summary column
           if(!isDuplicate(hash)){
                field = new JRDesignField();
                ColumnData measure_col = (ColumnData) hash.get("count_column");
                if (measure_col != null) {
                    // Unlike the groups, a Time measure is also declared Long here, matching the
                    // Long class addDetails gives a Time measure.
                    if ("java.util.Date".equals(measure_col.DATA_TYPE) || "java.sql.Time".equals(measure_col.DATA_TYPE)) {
                        field.setValueClassName("java.lang.Long");
                    } else {
                        field.setValueClassName(measure_col.DATA_TYPE);
                    }
                    field.setName(measure_col.DISPLAY_NAME);
                    dsr.addField(field);
                }
            }

            this.jd.addDataset(dsr);
        }
    }
    // true when the count column is also one of the row group fields
    private boolean isDuplicate(Hashtable hash){
        // Only the five row groups are compared, not the column groups. count_column must be
        // present whenever a row group is, since its DISPLAY_NAME is read without a null check.
        boolean b = false;
        ColumnData measure_col = (ColumnData) hash.get("count_column");
        // Names are compared exactly and case-sensitively, and the checks stop at the first row
        // group that matches.
        if(((ColumnData) hash.get("group-1")!= null) && (((ColumnData) hash.get("group-1")).DISPLAY_NAME.equals(measure_col.DISPLAY_NAME))){
            return true;
        }
        else if(((ColumnData) hash.get("group-2") != null) && (((ColumnData) hash.get("group-2")).DISPLAY_NAME.equals(measure_col.DISPLAY_NAME))){
            return true;
        }
        else if(((ColumnData) hash.get("group-3")!=null) && (((ColumnData) hash.get("group-3")).DISPLAY_NAME.equals(measure_col.DISPLAY_NAME))){
            return true;
        }
        else if(((ColumnData) hash.get("group-4")!=null) && (((ColumnData) hash.get("group-4")).DISPLAY_NAME.equals(measure_col.DISPLAY_NAME))){
            return true;
        }
        else if(((ColumnData) hash.get("group-5")!=null) && (((ColumnData) hash.get("group-5")).DISPLAY_NAME.equals(measure_col.DISPLAY_NAME))){
            return true;
        }
        // Reaching this point means no row group shares the measure's name, so the result is
        // false.
        return b;
    }

    private void addStyle(String locale) throws Exception {
        this.normalStyle = new JRDesignStyle();
        this.boldStyle = new JRDesignStyle();
        this.italicStyle = new JRDesignStyle();
        this.titleBoldStyle = new JRDesignStyle();

        // Sizes are in points and are the same for every language. Only the PDF font name,
        // encoding and embedding change by language.
        float titleFontSize = 14;
        float fontSize = 10;


        // Japanese, Chinese and Korean use CJK PDF fonts with Unicode encodings. Polish and
        // Turkish use code-page encodings. All other languages take their font settings from
        // ReportUtil.
        if ("ja".equals(locale)) {
            // Each language branch sets the same three PDF properties on all four styles, so the
            // styles in one design never disagree on PDF font.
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
        } else if ("ko".equals(locale)) {
            // Korean sets embedding off, unlike the Japanese and Chinese branches.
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
        } else // other languages
        {
            // ReportUtil returns a map keyed by its pdf_FontName, pdf_FontEncoding and
            // pdf_FontEmbedded constants. Its three values are cast and copied onto each of the
            // four styles.
            HashMap fontStyle = ReportUtil.getInstance().applyOtherLanguageStyle(locale);

            this.normalStyle.setPdfFontName((String) fontStyle.get(ReportUtil.pdf_FontName));
            this.normalStyle.setPdfEncoding((String) fontStyle.get(ReportUtil.pdf_FontEncoding));
            this.normalStyle.setPdfEmbedded((Boolean) fontStyle.get(ReportUtil.pdf_FontEmbedded));

            this.boldStyle.setPdfFontName((String) fontStyle.get(ReportUtil.pdf_FontName));
            this.boldStyle.setPdfEncoding((String) fontStyle.get(ReportUtil.pdf_FontEncoding));
            this.boldStyle.setPdfEmbedded((Boolean) fontStyle.get(ReportUtil.pdf_FontEmbedded));


            this.italicStyle.setPdfFontName((String) fontStyle.get(ReportUtil.pdf_FontName));
            this.italicStyle.setPdfEncoding((String) fontStyle.get(ReportUtil.pdf_FontEncoding));
            this.italicStyle.setPdfEmbedded((Boolean) fontStyle.get(ReportUtil.pdf_FontEmbedded));

            this.titleBoldStyle.setPdfFontName((String) fontStyle.get(ReportUtil.pdf_FontName));
            this.titleBoldStyle.setPdfEncoding((String) fontStyle.get(ReportUtil.pdf_FontEncoding));
            this.titleBoldStyle.setPdfEmbedded((Boolean) fontStyle.get(ReportUtil.pdf_FontEmbedded));

        }


        // The display font family comes from CSSUtil for every language, separately from the PDF
        // font chosen above.
        String fontFamily=CSSUtil.getInstance().getFontFamily();

        this.normalStyle.setName("Arial_Normal");
        // Default style, applied to any element that sets no style of its own.
        this.normalStyle.setDefault(true);
        this.normalStyle.setFontName(fontFamily);
        this.normalStyle.setFontSize(fontSize);
        // Registering adds the style to the design. The field keeps the same object, which
        // elements then reference through setStyle.
        this.jd.addStyle(normalStyle);

        this.boldStyle.setName("Arial_Bold");
        this.boldStyle.setFontName(fontFamily);
        // Bold text is one point larger than normal text.
        this.boldStyle.setFontSize(fontSize+1);
        this.boldStyle.setBold(true);
        this.jd.addStyle(boldStyle);


        this.italicStyle.setName("Arial_Italic");
        this.italicStyle.setFontName(fontFamily);
        this.italicStyle.setFontSize(fontSize);
        this.italicStyle.setItalic(true);
        this.jd.addStyle(italicStyle);

        this.titleBoldStyle.setName("Arial_Title_Bold");
        this.titleBoldStyle.setFontName(fontFamily);
        this.titleBoldStyle.setFontSize(titleFontSize);
        this.titleBoldStyle.setBold(true);
        this.jd.addStyle(titleBoldStyle);
    }

    private void addParameter() throws Exception {
        JRDesignParameter parameter = new JRDesignParameter();
        // Details holds a Map that the crosstab passes whole as its dataset's parameter map.
        parameter.setName("Details");
        parameter.setValueClass(Map.class);
        this.jd.addParameter(parameter);

        parameter = new JRDesignParameter();
        // fromdate1 and todate1 are copied into the sub-dataset as fromdate and todate. When
        // date_column is set, the title also calls longValue on them, so they must be supplied at
        // fill time.
        parameter.setName("fromdate1");
        parameter.setValueClass(Long.class);
        this.jd.addParameter(parameter);

        parameter = new JRDesignParameter();
        parameter.setName("todate1");
        parameter.setValueClass(Long.class);
        this.jd.addParameter(parameter);

        //used in non-widget reports
        parameter = new JRDesignParameter();
        // The title parameter is declared for every design, but only the title band reads it.
        parameter.setName("title");
        parameter.setValueClass(String.class);
        this.jd.addParameter(parameter);
    }

    private void addDatasetQuery() throws Exception {
        JRDesignQuery query = new JRDesignQuery();
        // A one-row placeholder query, so the detail band, and with it the crosstab, prints once.
        // The crosstab runs report_query through its own dataset.
        query.setText("select 'temp' as time");
        this.jd.setQuery(query);
    }


   public void addOrganization(String address,String creator_info) throws Exception {
      // A null address becomes empty so the title expression receives an empty literal;
      // creator_info is stored as given.
      if(address==null){
          // The null check applies only to address. A null creator_info is escaped as is when the
          // title is built.
          address="";
        }
        this.address=address;
        this.creator_info=creator_info;
    }
    public void setDateFilterColumn(ColumnData date_column){
        // The object is kept, not copied. Its DISPLAY_NAME is escaped in place when the title is
        // built, so the caller's object changes.
        this.date_column=date_column;
    }
    // header of report
    private void addTitle(Locale locale) throws Exception {

        JRDesignBand band = new JRDesignBand();
        // The band is 121 high, which holds the date-filter line (y 98 to 118) and the lower rule
        // at y 120.
        band.setHeight(121);

        JRDesignLine line = new JRDesignLine();
        line.setX(0);
        // The upper rule sits at y 52, just below the 50-high address field and logo and above the
        // subject line at y 54.
        line.setY(52);
        line.setWidth(100001);
        line.setHeight(1);
        line.setMode(ModeEnum.OPAQUE);
        line.setForecolor(new Color(115, 157, 213));
        band.addElement(line);

        line = new JRDesignLine();
        line.setX(0);
        // The lower rule sits under the last header line. It is at 98 below the created-on line,
        // or at 120 below the date-filter line, which starts at 98 and is 20 high.
        if(this.date_column==null){
            line.setY(98);
        }else{
            line.setY(120);
        }
        line.setWidth(100001);
        line.setHeight(1);
        line.setMode(ModeEnum.OPAQUE);
        line.setForecolor(new Color(115, 157, 213));
        band.addElement(line);

//this is for custom address
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setX(645);
        textField.setY(0);
        textField.setWidth(100002);
        textField.setHeight(50);
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
        textField.setStyle(titleBoldStyle);

        JRDesignExpression expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        // The address is escaped and written into the design as a fixed string literal, so
        // changing it after building has no effect on this design.
        expression.setText("\""+ReportUtil.getInstance().escapeSpecialCharacters(this.address)+"\"");
        textField.setExpression(expression);
        band.addElement(textField);

//this is for subject
        textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setX(0);
        textField.setY(54);
        textField.setWidth(600);
        textField.setHeight(20);
        textField.setForecolor(new Color(41, 89, 148));
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
        textField.setStyle(titleBoldStyle);
        textField.setMode(ModeEnum.OPAQUE);

        expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        // The subject comes from the title parameter when the report fills. Blank-when-null prints
        // nothing if the parameter is not supplied.
        expression.setText("$P{title}");
        textField.setExpression(expression);
        band.addElement(textField);

  //this is for created on date and name
        jd.setTitle(band);

        textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setX(0);
        textField.setY(76);
        textField.setWidth(600);
        textField.setForecolor(new Color(41, 89, 148));
        textField.setHeight(20);
        textField.setMode(ModeEnum.OPAQUE);
        textField.setMode(ModeEnum.OPAQUE);
        textField.setStyle(normalStyle);

        expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        // The user id is read once, while the design is built, and written into the expressions
        // below as a numeric literal.
        Long userID=ServiceDeskUtil.getInstance().getUserId();
        // The creator text and the label are built into a Java expression as literals. The current
        // time is read when the report is filled, but the userID used to format it is fixed when
        // the design is built.
        expression.setText("\""+ReportUtil.getInstance().escapeSpecialCharacters(this.creator_info)+" "+ "\" + \""+created_oni18n+" :\" " +
        "+ com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new java.util.Date().getTime(),\""+dformat+"\",Long.valueOf("+userID+"))");
        // Example: with creator_info Admin, the default label and default format, the generated
        // text is "Admin " + "Created on :" + getDatePersonalized(now, "MM-dd-yyyy HH:mm",
        // Long.valueOf(id)), so the time is always the fill time.
        textField.setExpression(expression);
        band.addElement(textField);

//this is for date filter
        if (this.date_column!=null) {
            // The from and to words come from the resource bundle for the given locale, under
            // sdp.common.date.from and sdp.common.date.to.
            SDResourceBundle bnd = new SDResourceBundle(locale);
            textField = new JRDesignTextField();
            textField.setBlankWhenNull(true);
            textField.setX(0);
            textField.setY(98);
            textField.setWidth(600);
            textField.setForecolor(new Color(41, 89, 148));
            textField.setHeight(20);
            textField.setMode(ModeEnum.OPAQUE);
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            textField.setStyle(normalStyle);

            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            // The escaped name is stored back into date_column itself.
            date_column.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(date_column.DISPLAY_NAME);

            // Shows the filter range from fromdate1 and todate1 in the user's format, with the
            // localised from and to words.
            expression.setText("\""+date_column.DISPLAY_NAME+" : "+bnd.getString("sdp.common.date.from")+" \" +com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( $P{fromdate1}.longValue() ,\""+dformat+"\",Long.valueOf("+userID+")) + \" "+bnd.getString("sdp.common.date.to")+" \"" +
                " + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( $P{todate1}.longValue() ,\""+dformat+"\",Long.valueOf("+userID+"))");
            // Example: for a filter column named Due, the line reads "Due : <from word> <fromdate1
            // formatted> <to word> <todate1 formatted>", with both dates formatted by dformat for
            // the fixed user id.
            textField.setExpression(expression);
            band.addElement(textField);
        }

        // The logo is added only when the path names an existing file. Failures while adding it
        // are printed, and the title is built without it.
        if (this.logo != null && new File(this.logo).isFile()) {
            try {
            // The image is built against an empty JRBaseReport and sits at 1,1, 50 high like the
            // address field it shares the top strip with.
            JRDesignImage jimage = new JRDesignImage(new JRBaseReport());
            jimage.setX(1);
            jimage.setY(1);
            int image_width=matrix_cell_width;
            // Widens the logo to the smallest whole number of cells that reaches 160. With the
            // default width of 90 it becomes 180, with 40 it is 160, and with 200 it stays 200.
            // The cell width must be positive or this loop never ends.
            for(;image_width<160;image_width+=matrix_cell_width){  }
            jimage.setWidth(image_width);
            jimage.setHeight(50);

            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            // The path goes through ReportUtil.escapeBackslash and is then quoted as a literal, so
            // the image is loaded from that path when the report fills.
            expression.setText("\""+ReportUtil.escapeBackslash(this.logo)+"\"");
            jimage.setExpression(expression);
            band.addElement(jimage);
            } catch (Exception e) {
                // The exception is printed only and never reaches getJasperDesign, so a broken
                // logo does not stop the build.
                e.printStackTrace();
            }
        }
        // Elements added after the first setTitle call still appear, since the same band object is
        // set again.
        jd.setTitle(band);

    }

    private void addDetails(Hashtable hash, boolean isWidget) throws Exception {

        // summary_type selects the measure's calculation (Sum, Avg, Min, Max, otherwise a count)
        // and the label of the total headers.
        String summary_type = (String) hash.get("summary_type");
        // The measure type is checked before any summary is set. For example, summary_type Sum
        // with a String measure becomes Count, so every total header reads Count instead of the
        // total label.
        String measure_type = ((ColumnData) hash.get("count_column")).DATA_TYPE;
        if ("java.lang.String".equals(measure_type) || "java.util.Date".equals(measure_type)) {
            summary_type = "Count";
        }

        JRDesignBand band = new JRDesignBand();
        // The crosstab sits at y 1, 710 wide and 180 high, inside a band 200 high.
        band.setHeight(200);

        JRDesignCrosstab jdct = new JRDesignCrosstab();
        jdct.setX(0);
        jdct.setY(1);
        jdct.setWidth(710);
        jdct.setHeight(180);
        jdct.setMode(ModeEnum.OPAQUE);
        JRDesignCrosstabDataset dst = new JRDesignCrosstabDataset();
        JRDesignDatasetRun jrun = new JRDesignDatasetRun();
        jrun.setDatasetName("subDatasetName");
        JRDesignCrosstabParameter jdctp=new JRDesignCrosstabParameter();
        jdctp.setName("ParamName");
        jdctp.setValueClassName("java.lang.String");
        jrun.addParameter(jdctp);
        jdctp=new JRDesignCrosstabParameter();
        jdctp.setName("fromdate");
        jdctp.setValueClassName("java.lang.Long");
        JRDesignExpression ex = new JRDesignExpression();
        ex.setValueClass(Long.class);
        // fromdate is filled from the master fromdate1, and todate (below) from todate1, so
        // report_query sees the same range the title prints.
        ex.setText("$P{fromdate1}");
        jdctp.setExpression(ex);
        jrun.addParameter(jdctp);

        jdctp=new JRDesignCrosstabParameter();
        jdctp.setName("todate");
        jdctp.setValueClassName("java.lang.Long");
         ex = new JRDesignExpression();
        ex.setValueClass(Long.class);
        ex.setText("$P{todate1}");
        jdctp.setExpression(ex);
        jrun.addParameter(jdctp);


     JRDesignExpression expression = new JRDesignExpression();
        expression.setValueClass(Map.class);
        expression.setText("$P{Details}");
        // Passes the caller's Details map as the sub-dataset's parameters, alongside the date
        // range copied from fromdate1 and todate1.
        jrun.setParametersMapExpression(expression);

        dst.setDatasetRun(jrun);
        jdct.setDataset(dst);

//color codes
        Color[] bk_color = {new Color(227, 250, 255), new Color(237, 244, 255), new Color(212, 250,242),new Color(255, 251, 234),new Color(255, 232, 240)};
        // Each colour array has five entries, matching the at most five row groups and five column
        // groups the loops look up by index.
        Color[] fr_color = {new Color(0,0,0), new Color(0, 0, 0), new Color(0, 0, 0),new Color(0, 0, 0),new Color(0, 0, 0)};
        Color[] border_color = {new Color(192, 224, 230), new Color(199, 213, 235), new Color(170,229, 216),new Color(232, 221, 176),new Color(239, 205, 212)};

        // Keys are read in order group-1 to group-5, and that order sets nesting, with group-1
        // outermost. Missing keys are skipped, but names and colours keep their i. For example,
        // group-2 alone is named Group2 and uses colour entry 1.
        for (int i = 1; i <= 5; i++) {
            ColumnData grp = (ColumnData) hash.get("group-" + i);
            if(grp!=null){
                JRDesignCrosstabRowGroup group = new JRDesignCrosstabRowGroup();
                // Each row level's total row is placed after that level's rows.
                group.setTotalPosition(CrosstabTotalPositionEnum.END);
                // The header expressions below read the bucket value through $V{Group<i>}, so this
                // name and those references must change together.
                group.setName("Group" + i);
                group.setWidth(matrix_cell_width);
                JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
                expression = new JRDesignExpression();
                // The escaped name is written back into the shared ColumnData and is the name used
                // in the $F{} references below.
                grp.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(grp.DISPLAY_NAME);

                // The bucket class is DATA_TYPE, which for dates is java.util.Date, the type the
                // bucket expression returns from the Long field.
                bucket.setValueClassName(grp.DATA_TYPE);

                if ("java.util.Date".equals(grp.DATA_TYPE)) {
                    expression.setValueClassName("java.util.Date");
                    // A stored 0 or -1 becomes a null bucket, so such rows fall into one
                    // empty-date group instead of being passed to TimeFormat.
                    expression.setText("$F{"+grp.DISPLAY_NAME+"} == 0 || $F{"+grp.DISPLAY_NAME+"} == -1 ? null : com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{"+grp.DISPLAY_NAME+"})");
                } else {
                    expression.setValueClassName(grp.DATA_TYPE);
                    if ("java.lang.String".equals(grp.DATA_TYPE)) {
                        // A null string becomes the null placeholder, so all such rows share one
                        // group. With the default placeholder its header reads NA.
                        expression.setText("$F{"+grp.DISPLAY_NAME+"} == null ? \""+default_null_value+"\" : $F{"+grp.DISPLAY_NAME+"}");
                    }
                    else{
                        // Other types use the field value directly as the bucket value.
                        expression.setText("$F{" + grp.DISPLAY_NAME + "}");
                    }
                }

                bucket.setExpression(expression);
                group.setBucket(bucket);

                JRDesignCellContents cellhd = new JRDesignCellContents();
                cellhd.setMode(ModeEnum.OPAQUE);
                // Level i takes entry i-1 of the background, text and border colour arrays, so
                // each level has its own colour band.
                cellhd.setBackcolor(bk_color[i-1]);
                float b = 1;
                // Each header cell gets a 1-unit border on all four sides in its level's border
                // colour.
                cellhd.getLineBox().getLeftPen().setLineWidth(b);
                cellhd.getLineBox().getTopPen().setLineWidth(b);
                cellhd.getLineBox().getRightPen().setLineWidth(b);
                cellhd.getLineBox().getBottomPen().setLineWidth(b);
                cellhd.getLineBox().getLeftPen().setLineColor(border_color[i-1]);
                cellhd.getLineBox().getTopPen().setLineColor(border_color[i-1]);
                cellhd.getLineBox().getRightPen().setLineColor(border_color[i-1]);
                cellhd.getLineBox().getBottomPen().setLineColor(border_color[i-1]);

                JRDesignTextField textField = new JRDesignTextField();
                textField.setBlankWhenNull(true);
                    textField.setStretchWithOverflow(true);
                    textField.setPositionType(PositionTypeEnum.FLOAT);
                    // Stretching, floating and print-when-overflows let a long header wrap onto
                    // more lines and print again when the crosstab continues on a new page.
                    textField.setPrintWhenDetailOverflows(true);
                    textField.getLineBox().setTopPadding(2);
                    textField.getLineBox().setBottomPadding(2);
                textField.setX(1);
                textField.setY(1);
                textField.setWidth(matrix_cell_width-1);
                // A height of 0 with stretch-with-overflow lets the cell grow to fit its text
                // instead of clipping it.
                textField.setHeight(0);
                textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
                textField.setStyle(normalStyle);
                textField.setForecolor(fr_color[i-1]);

                expression = new JRDesignExpression();

                if ("java.util.Date".equals(grp.DATA_TYPE)) {
                    expression.setValueClassName("java.util.Date");
                    // The pattern is set on the field, while dformat goes to ReportUtil for the
                    // expression, so the two patterns can differ.
                    textField.setPattern(groupDateFormat);
                    // Date row headers are built by ReportUtil with time-zone handling, using the
                    // null placeholder and dformat.
                    expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased("new Long($V{Group" + i + "}.getTime())",default_null_value,dformat));
                } else {
                    expression.setValueClassName(grp.DATA_TYPE);
                    // COLUMN_NAME and SMID are used only for the text-area lookup below.
                    String columnName = grp.COLUMN_NAME;
                    String submoduleID = grp.SMID;
                    String type = grp.DATA_TYPE;
                    Boolean isTextAreaColumn=false;
                    // Only text-like types are looked up as text-area columns. If the lookup
                    // fails, the value is shown through the plain branch.
                    if("javax.lang.Text".equals(type)|| "java.sql.Clob".equals(type) || "java.lang.Object".equals(type) || "java.lang.String".equals(type)){
                        try {
                            isTextAreaColumn=ReportUtil.getInstance().isTextAreaColumn(columnName,submoduleID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(isTextAreaColumn){
                        // For text-area values, HTML is stripped, special characters are restored
                        // and replaceVulnarableChar is applied. A null or blank value shows the
                        // null placeholder.
                        expression.setText("$V{Group" + i + "}==null || $V{Group" + i + "}.toString().trim().equals(\"\") ? \""+default_null_value+"\" :  com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar(com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString($V{Group" + i + "}, -1)))");
                    }else{
                        // Other values are converted with toString and passed through
                        // replaceVulnarableChar before display.
                        expression.setText("com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar($V{Group" + i + "}.toString())");
                    }
                }

                textField.setExpression(expression);
                cellhd.addElement(textField);
                group.setHeader(cellhd);



                // total part
                JRDesignCellContents cellhdt = new JRDesignCellContents();
                cellhdt.setMode(ModeEnum.OPAQUE);
                // The total header uses the same background and border colour as its level's
                // headers, so each total row matches its level.
                cellhdt.setBackcolor(bk_color[i-1]);

                b = 1;
                cellhdt.getLineBox().getLeftPen().setLineWidth(b);
                cellhdt.getLineBox().getTopPen().setLineWidth(b);
                cellhdt.getLineBox().getRightPen().setLineWidth(b);
                cellhdt.getLineBox().getBottomPen().setLineWidth(b);
                cellhdt.getLineBox().getLeftPen().setLineColor(border_color[i-1]);
                cellhdt.getLineBox().getTopPen().setLineColor(border_color[i-1]);
                cellhdt.getLineBox().getRightPen().setLineColor(border_color[i-1]);
                cellhdt.getLineBox().getBottomPen().setLineColor(border_color[i-1]);

                JRDesignTextField textField1 = new JRDesignTextField();
                textField1.setBlankWhenNull(true);
                    textField1.setStretchWithOverflow(true);
                    textField1.setPositionType(PositionTypeEnum.FLOAT);
                    textField1.setPrintWhenDetailOverflows(true);
                    textField1.getLineBox().setTopPadding(2);
                    textField1.getLineBox().setBottomPadding(2);
                textField1.setX(1);
                textField1.setY(1);
                textField1.setWidth(matrix_cell_width-1);
                textField1.setHeight(0);
                textField1.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
                // Total labels use the bold style, while group value headers use the normal style.
                textField1.setStyle(boldStyle);


                expression = new JRDesignExpression();
                expression.setValueClassName("java.lang.String");
                // "Sum" shows the localised total label; any other summary type is shown under its
                // raw name.
                if ("Sum".equals(summary_type)) {
                    expression.setText("\"" + this.totali18n + "\"");
                } else {
                    expression.setText("\"" + summary_type + "\"");
                }

                textField1.setExpression(expression);
                cellhdt.addElement(textField1);
                group.setTotalHeader(cellhdt);

                // The group is added to the crosstab only after its bucket, header and total
                // header are complete.
                jdct.addRowGroup(group);
            }
        }
        // Column groups are read in order column-group-1 to column-group-5, with column-group-1
        // outermost. Each adds one group, or several for a multi-part date.
        for (int i = 1; i <= 5; i++) {
            ColumnData top = (ColumnData) hash.get("column-group-" + i);
            if (top != null) {
                String tf = "com.adventnet.servicedesk.reports.utils.TimeFormat.";
                JRDesignCrosstabColumnGroup cgroup = new JRDesignCrosstabColumnGroup();
                String[] date_fields;
                    // Non-date columns keep this one-slot array. Its slot is read only on the date
                    // paths.
                    date_fields = new String[1];
                if("java.util.Date".equals(top.DATA_TYPE)){
                    // column_groupby-i is a comma list of date parts, for example "Year,Month".
                    // One part gives a single column group; several give one nested column group
                    // each, in list order.
                    date_fields = hash.get("column_groupby-"+i).toString().split(",");
                }
                cgroup.setName("topColumnGroup_" + i);
                // This path handles a non-date column or a date with one part. The group is named
                // topColumnGroup_i or topColumnGroup_i_<part>, and the header's $V{} reference
                // must use exactly that name.
                if(!"java.util.Date".equals(top.DATA_TYPE) || date_fields.length==1){
                cgroup = new JRDesignCrosstabColumnGroup();
                cgroup.setTotalPosition(CrosstabTotalPositionEnum.END);
                JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
                if("java.util.Date".equals(top.DATA_TYPE)){
                    // Example: column-group-2 with the single part Week gives the group name
                    // topColumnGroup_2_Week.
                    cgroup.setName("topColumnGroup_" + i+"_"+date_fields[0]);
                    bucket.setValueClassName("java.util.Date");
                }else{
                    cgroup.setName("topColumnGroup_" + i);
                    bucket.setValueClassName(top.DATA_TYPE);
                }
                // A height of 2 keeps the header row minimal; its text field stretches it to fit.
                cgroup.setHeight(2);
                // Escaping writes back into the caller's ColumnData, so later steps and later
                // calls see the escaped name.
                top.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(top.DISPLAY_NAME);
                JRDesignTextField textField = new JRDesignTextField();
                if ("java.util.Date".equals(top.DATA_TYPE)) {

                        expression = new JRDesignExpression();
                        expression.setValueClass(java.util.Date.class);
                        // Each part uses its own TimeFormat reducer and pattern. Year shows yyyy,
                        // Time shows the group pattern plus a clock, Day shows the group pattern,
                        // Week shows a week-and-month label, and anything else, including Month,
                        // is bucketed by month and shown as MMM yyyy. Stored 0 or -1 gives a null
                        // bucket.
                        if("Year".equals(date_fields[0])){
                            expression.setText("$F{"+top.DISPLAY_NAME+"} == 0 || $F{"+top.DISPLAY_NAME+"} == -1 ? null : "+tf+"getYear($F{"+top.DISPLAY_NAME+"})");
                            textField.setPattern("yyyy");
                        }
                        else if("Time".equals(date_fields[0])){
                            expression.setText("$F{"+top.DISPLAY_NAME+"} == 0 || $F{"+top.DISPLAY_NAME+"} == -1 ? null : "+tf+"getYearMonthDayTime($F{"+top.DISPLAY_NAME+"})");
                            // Appends a 12-hour clock with AM/PM to the group date pattern.
                            textField.setPattern(groupDateFormat+" hh:mm a");
                        }
                        else if("Day".equals(date_fields[0])){
                            expression.setText("$F{"+top.DISPLAY_NAME+"} == 0 || $F{"+top.DISPLAY_NAME+"} == -1 ? null : "+tf+"getYearMonthDay($F{"+top.DISPLAY_NAME+"})");
                            textField.setPattern(groupDateFormat);
                        }else if("Week".equals(date_fields[0])){
                            expression.setText("$F{"+top.DISPLAY_NAME+"} == 0 || $F{"+top.DISPLAY_NAME+"} == -1 ? null : "+tf+"getWeek($F{"+top.DISPLAY_NAME+"})");
                            // In this pattern W is the week of the month, and the quoted text is
                            // printed literally.
                            textField.setPattern("'Week- 'W', 'MMM yyyy");
                        }
                        else{
                            expression.setText("$F{"+top.DISPLAY_NAME+"} == 0 || $F{"+top.DISPLAY_NAME+"} == -1 ? null : "+tf+"getYearMonth($F{"+top.DISPLAY_NAME+"})");
                            textField.setPattern("MMM yyyy");
                        }


                    bucket.setExpression(expression);
                } else {
                    // Non-date column buckets follow the row-group rule, where a null String
                    // becomes the null placeholder.
                    expression = new JRDesignExpression();
                    expression.setValueClass(String.class);
                    if ("java.lang.String".equals(top.DATA_TYPE)) {
                        expression.setText("$F{"+top.DISPLAY_NAME+"} == null ? \""+default_null_value+"\" : $F{"+top.DISPLAY_NAME+"}");
                    }
                    else{
                        expression.setText("$F{" + top.DISPLAY_NAME + "}");
                    }

                    bucket.setExpression(expression);

                }
                cgroup.setBucket(bucket);
                // This first cell is the column group's total header, coloured by column group
                // number like the row levels.
                JRDesignCellContents cellhd = new JRDesignCellContents();
                cellhd.setMode(ModeEnum.OPAQUE);
                cellhd.setBackcolor(bk_color[i - 1]);
                float b = 1;
                cellhd.getLineBox().getLeftPen().setLineWidth(b);
                cellhd.getLineBox().getTopPen().setLineWidth(b);
                cellhd.getLineBox().getRightPen().setLineWidth(b);
                cellhd.getLineBox().getBottomPen().setLineWidth(b);
                cellhd.getLineBox().getLeftPen().setLineColor(border_color[i - 1]);
                cellhd.getLineBox().getTopPen().setLineColor(border_color[i - 1]);
                cellhd.getLineBox().getRightPen().setLineColor(border_color[i - 1]);
                cellhd.getLineBox().getBottomPen().setLineColor(border_color[i - 1]);


                JRDesignTextField textField1 = new JRDesignTextField();
                textField1.setBlankWhenNull(true);
                    textField1.setStretchWithOverflow(true);
                    textField1.setPositionType(PositionTypeEnum.FLOAT);
                    textField1.setPrintWhenDetailOverflows(true);
                    textField1.getLineBox().setTopPadding(2);
                    textField1.getLineBox().setBottomPadding(2);
                textField1.setX(1);
                textField1.setY(1);
                textField1.setWidth(matrix_cell_width-1);
                textField1.setHeight(0);
                textField1.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
                textField1.setStyle(boldStyle);
                textField1.setForecolor(fr_color[i-1]);

                expression = new JRDesignExpression();
                expression.setValueClassName("java.lang.String");
                if ("Sum".equals(summary_type)) {
                    expression.setText("\"" + this.totali18n + "\"");
                } else {
                    expression.setText("\"" + summary_type + "\"");
                }

                textField1.setExpression(expression);
                cellhd.addElement(textField1);
                cgroup.setTotalHeader(cellhd);

                // This second cell is the header for each bucket value. It reuses the text field
                // created above, whose pattern was set on the date path.
                cellhd = new JRDesignCellContents();
                cellhd.setMode(ModeEnum.OPAQUE);
                cellhd.setBackcolor(bk_color[i - 1]);
                b = 1;
                cellhd.getLineBox().getLeftPen().setLineWidth(b);
                cellhd.getLineBox().getTopPen().setLineWidth(b);
                cellhd.getLineBox().getRightPen().setLineWidth(b);
                cellhd.getLineBox().getBottomPen().setLineWidth(b);
                cellhd.getLineBox().getLeftPen().setLineColor(border_color[i - 1]);
                cellhd.getLineBox().getTopPen().setLineColor(border_color[i - 1]);
                cellhd.getLineBox().getRightPen().setLineColor(border_color[i - 1]);
                cellhd.getLineBox().getBottomPen().setLineColor(border_color[i - 1]);

                textField.setBlankWhenNull(true);
                    textField.setStretchWithOverflow(true);
                    textField.setPositionType(PositionTypeEnum.FLOAT);
                    textField.setPrintWhenDetailOverflows(true);
                    textField.getLineBox().setTopPadding(2);
                    textField.getLineBox().setBottomPadding(2);
                textField.setX(1);
                textField.setY(1);
                textField.setWidth(matrix_cell_width-1);
                textField.setHeight(0);
                textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
                textField.setStyle(normalStyle);
                textField.setForecolor(fr_color[i-1]);

                expression = new JRDesignExpression();

                // Object is used because the result is either the placeholder string or the Date.
                // Example: one part Year on column-group-1 gives $V{topColumnGroup_1_Year} ==
                // null? "NA" : $V{topColumnGroup_1_Year}.
                if ("java.util.Date".equals(top.DATA_TYPE)) {
                    expression.setValueClass(Object.class);
                    // A null date header shows the null placeholder text.
                    expression.setText("$V{topColumnGroup_"+i+"_"+date_fields[0]+"} == null? \""+default_null_value+"\" : $V{topColumnGroup_"+i+"_"+date_fields[0]+"} ");
                } else {
                    expression.setValueClass(String.class);
                    // Non-date headers call toString on the group value and pass it through
                    // replaceVulnarableChar.
                    expression.setText("com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar($V{topColumnGroup_" + i + "}.toString())");
                }

                textField.setExpression(expression);
                cellhd.addElement(textField);
                cgroup.setHeader(cellhd);

                jdct.addColumnGroup(cgroup);
                }
                if("java.util.Date".equals(top.DATA_TYPE) && date_fields.length>1){
                    // j indexes the five-entry colour arrays, so at most five date parts can be
                    // listed.
                    for (int j=0;j<date_fields.length;j++){
                        // Parts nest in list order. "Year,Month" puts Year outermost and Month
                        // within each year, and each level adds its own total column.
                        cgroup = new JRDesignCrosstabColumnGroup();

                        cgroup.setTotalPosition(CrosstabTotalPositionEnum.END);
                        // Each part gets its own group name, which the header expression below
                        // refers to through $V{}.
                        cgroup.setName("topColumnGroup_" + i+"_"+date_fields[j]);
                        cgroup.setHeight(2);
                        JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
                        bucket.setValueClassName("java.util.Date");
                        expression = new JRDesignExpression();
                        expression.setValueClass(Date.class);
                        JRDesignTextField textField = new JRDesignTextField();
                            textField.setStretchWithOverflow(true);
                            textField.setPositionType(PositionTypeEnum.FLOAT);
                            textField.setPrintWhenDetailOverflows(true);
                            textField.getLineBox().setTopPadding(2);
                            textField.getLineBox().setBottomPadding(2);
                        top.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(top.DISPLAY_NAME);
                        if("Year".equals(date_fields[j])){
                            expression.setText("$F{"+top.DISPLAY_NAME+"} == 0 || $F{"+top.DISPLAY_NAME+"} == -1 ? null : "+tf+"getYear($F{"+top.DISPLAY_NAME+"})");
                            textField.setPattern("yyyy");
                        }
                        else if("Time".equals(date_fields[j])){
                            expression.setText("$F{"+top.DISPLAY_NAME+"} == 0 || $F{"+top.DISPLAY_NAME+"} == -1 ? null : "+tf+"getYearMonthDayTime($F{"+top.DISPLAY_NAME+"})");
                            // In the nested form each part shows only its own piece, such as hh:mm
                            // a for Time or dd for Day. Day here uses getDay, while the one-part
                            // form uses getYearMonthDay.
                            textField.setPattern("hh:mm a");
                        }
                        else if("Day".equals(date_fields[j])){
                            expression.setText("$F{"+top.DISPLAY_NAME+"} == 0 || $F{"+top.DISPLAY_NAME+"} == -1 ? null : "+tf+"getDay($F{"+top.DISPLAY_NAME+"})");
                            textField.setPattern("dd");
                        }else if("Week".equals(date_fields[j])){
                            expression.setText("$F{"+top.DISPLAY_NAME+"} == 0 || $F{"+top.DISPLAY_NAME+"} == -1 ? null : "+tf+"getWeek($F{"+top.DISPLAY_NAME+"})");
                            textField.setPattern("'Week-'W");
                        }
                        else{
                            expression.setText("$F{"+top.DISPLAY_NAME+"} == 0 || $F{"+top.DISPLAY_NAME+"} == -1 ? null : "+tf+"getMonth($F{"+top.DISPLAY_NAME+"})");
                            textField.setPattern("MMM");
                        }
                        bucket.setExpression(expression);
                        cgroup.setBucket(bucket);
                        JRDesignCellContents cellhd = new JRDesignCellContents();
                        cellhd.setMode(ModeEnum.OPAQUE);
                        // Colour follows the part's position j, not the column group number i, so
                        // two multi-part column groups share colours by position.
                        cellhd.setBackcolor(bk_color[j]);
                        float b = 1;
                        cellhd.getLineBox().getLeftPen().setLineWidth(b);
                        cellhd.getLineBox().getTopPen().setLineWidth(b);
                        cellhd.getLineBox().getRightPen().setLineWidth(b);
                        cellhd.getLineBox().getBottomPen().setLineWidth(b);
                        cellhd.getLineBox().getLeftPen().setLineColor(border_color[j]);
                        cellhd.getLineBox().getTopPen().setLineColor(border_color[j]);
                        cellhd.getLineBox().getRightPen().setLineColor(border_color[j]);
                        cellhd.getLineBox().getBottomPen().setLineColor(border_color[j]);
                        JRDesignTextField textField1 = new JRDesignTextField();
                        textField1.setBlankWhenNull(true);
                            textField1.setStretchWithOverflow(true);
                            textField1.setPositionType(PositionTypeEnum.FLOAT);
                            textField1.setPrintWhenDetailOverflows(true);
                            textField1.getLineBox().setTopPadding(2);
                            textField1.getLineBox().setBottomPadding(2);
                        textField1.setX(1);
                        textField1.setY(1);
                        textField1.setWidth(matrix_cell_width-1);
                        textField1.setHeight(0);
                        textField1.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
                        textField1.setStyle(boldStyle);
                        textField1.setForecolor(fr_color[j]);
                        expression = new JRDesignExpression();
                        expression.setValueClassName("java.lang.String");
                        if ("Sum".equals(summary_type)) {
                            expression.setText("\"" + this.totali18n + "\"");
                        } else {
                            expression.setText("\"" + summary_type + "\"");
                        }

                        textField1.setExpression(expression);
                        cellhd.addElement(textField1);
                        cgroup.setTotalHeader(cellhd);
                        cellhd = new JRDesignCellContents();
                        cellhd.setMode(ModeEnum.OPAQUE);
                        cellhd.setBackcolor(bk_color[j]);
                        b = 1;
                        cellhd.getLineBox().getLeftPen().setLineWidth(b);
                        cellhd.getLineBox().getTopPen().setLineWidth(b);
                        cellhd.getLineBox().getRightPen().setLineWidth(b);
                        cellhd.getLineBox().getBottomPen().setLineWidth(b);
                        cellhd.getLineBox().getLeftPen().setLineColor(border_color[j]);
                        cellhd.getLineBox().getTopPen().setLineColor(border_color[j]);
                        cellhd.getLineBox().getRightPen().setLineColor(border_color[j]);
                        cellhd.getLineBox().getBottomPen().setLineColor(border_color[j]);
                        textField.setBlankWhenNull(true);
                        textField.setX(1);
                        textField.setY(1);
                        textField.setWidth(matrix_cell_width-1);
                        textField.setHeight(0);
                        // Headers of multi-part groups are left-aligned, unlike the centred
                        // one-part headers.
                        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                        textField.setStyle(normalStyle);

                        expression = new JRDesignExpression();
                        expression.setValueClass(java.util.Date.class);
                        expression.setText("$V{topColumnGroup_"+i+"_"+date_fields[j]+"} == null ? \""+default_null_value+"\" : $V{topColumnGroup_"+i+"_"+date_fields[j]+"} ");
                        textField.setExpression(expression);
                        textField.setForecolor(fr_color[j]);
                        cellhd.addElement(textField);
                        cgroup.setHeader(cellhd);
                        jdct.addColumnGroup(cgroup);
                    }
               }
            }
        }
       // single summary column
       JRDesignCrosstabMeasure mes = new JRDesignCrosstabMeasure();
        // The measure name is what $V{summary_column} in the data cell reads, so the two must
        // change together.
        mes.setName("summary_column");
        // count_column must be present, since its fields are read without a null check.
        ColumnData measure_col = (ColumnData) hash.get("count_column");
        // Time and memory measures are totalled as Long.
        if ("java.sql.Time".equals(measure_col.DATA_TYPE)) {
            mes.setValueClassName("java.lang.Long");
        } else if("javax.lang.Memory".equals(measure_col.DATA_TYPE)) {
            mes.setValueClassName("java.lang.Long");
        }else if(!("java.lang.String".equals(measure_col.DATA_TYPE) || "java.util.Date".equals(measure_col.DATA_TYPE))) {
            // Other types keep DATA_TYPE as the measure class, for example java.lang.Integer or
            // java.lang.Double.
            mes.setValueClassName(measure_col.DATA_TYPE);
        } else {
            // String and Date measures cannot be summed or averaged, so they are counted as Long
            // and summary_type is forced to Count. This also makes the display step show the plain
            // count.
            mes.setValueClassName("java.lang.Long");
            summary_type = "Count";
        }

        // Examples: Avg on a Double measure gives AVERAGE, and an unknown value such as Total
        // gives COUNT.
        if ("Sum".equals(summary_type)) {
            mes.setCalculation(CalculationEnum.SUM);
        } else if ("Avg".equals(summary_type)) {
            mes.setCalculation(CalculationEnum.AVERAGE);
        } else if ("Min".equals(summary_type)) {
            mes.setCalculation(CalculationEnum.LOWEST);
        } else if ("Max".equals(summary_type)) {
            mes.setCalculation(CalculationEnum.HIGHEST);
        } else {
            // Any summary type other than Sum, Avg, Min or Max falls back to a count.
            mes.setCalculation(CalculationEnum.COUNT);
        }

        // The name is escaped in place, like the group names, and is the name used in the $F{}
        // references below.
        measure_col.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(measure_col.DISPLAY_NAME);
        expression = new JRDesignExpression();

        // Time and Date measure fields are Long in the dataset, so their value expression is the
        // raw field.
        if ("java.sql.Time".equals(measure_col.DATA_TYPE)) {
            expression.setValueClassName("java.lang.Long");
            expression.setText("$F{"+measure_col.DISPLAY_NAME+"}");
        }
        else if ("java.util.Date".equals(measure_col.DATA_TYPE)) {
            expression.setValueClassName("java.lang.Long");
            expression.setText("$F{"+measure_col.DISPLAY_NAME+"}");
        }
        else if("javax.lang.Memory".equals(measure_col.DATA_TYPE)) {
            expression.setValueClassName("java.lang.Long");
            // A null memory value becomes 0, so sums and the other totals stay defined.
            expression.setText("$F{"+measure_col.DISPLAY_NAME+"} == null ? new Long(0) : $F{"+measure_col.DISPLAY_NAME+"}");
        }else {
            expression.setValueClassName(measure_col.DATA_TYPE);
            if("java.lang.Integer".equals(measure_col.DATA_TYPE)){
                // Nulls are replaced by zero, so those rows still take part in the calculation:
                // they are counted, and they pull an average towards zero.
                expression.setText("$F{"+measure_col.DISPLAY_NAME+"} == null ? new Integer(0) : $F{"+measure_col.DISPLAY_NAME+"}");
            }
            else if("java.lang.Long".equals(measure_col.DATA_TYPE)){
                // A Long average is switched to Double so fractions are kept, unless the report
                // setting turns this off. DATA_TYPE is changed on the caller's ColumnData, which
                // is what makes the display step below format the cell as a Double.
                if((CalculationEnum.AVERAGE == mes.getCalculationValue()) && (!ReportUtil.getInstance().isReportAverageAsDoubleDisabled())){
                    // Example: a Long measure with Avg becomes Double for the field expression,
                    // the measure and, through DATA_TYPE, the Double branch of the display below.
                    measure_col.DATA_TYPE="java.lang.Double";
                    expression.setValueClassName(measure_col.DATA_TYPE);
                    mes.setValueClassName("java.lang.Double");
                    expression.setText("$F{"+measure_col.DISPLAY_NAME+"} == null ? new Double(0.0) : " + DefaultReportCustomizer.formatDoubleCell("new Double($F{"+measure_col.DISPLAY_NAME+"}.doubleValue())"));
                }
               else{
                    expression.setText("$F{"+measure_col.DISPLAY_NAME+"} == null ? new Long(0) : $F{"+measure_col.DISPLAY_NAME+"}");
                }
            }
            else if("java.lang.Double".equals(measure_col.DATA_TYPE)){
                // Double values go through DefaultReportCustomizer.formatDoubleCell, and nulls
                // become 0.0.
                expression.setText("$F{"+measure_col.DISPLAY_NAME+"} == null ? new Double(0.0) : " + DefaultReportCustomizer.formatDoubleCell("new Double($F{"+measure_col.DISPLAY_NAME+"}.doubleValue())"));
            }
            else if("java.lang.Boolean".equals(measure_col.DATA_TYPE)){
                // A null Boolean counts as false.
                expression.setText("$F{"+measure_col.DISPLAY_NAME+"} == null ? Boolean.FALSE : $F{"+measure_col.DISPLAY_NAME+"}");
            }
            else{
                // Other types get the string "0" in place of null.
                expression.setText("$F{"+measure_col.DISPLAY_NAME+"} == null ? \"0\" : $F{"+measure_col.DISPLAY_NAME+"}");
            }
        }
        mes.setValueExpression(expression);
        jdct.addMeasure(mes);

        JRDesignCrosstabCell cell = new JRDesignCrosstabCell();
        // The data cell has the same width as the headers, so the columns line up.
        cell.setWidth(matrix_cell_width);
        // Minimal height; the text field stretches the cell to fit.
        cell.setHeight(2);
        JRDesignCellContents cellcont = new JRDesignCellContents();
        cellcont.setMode(ModeEnum.OPAQUE);
        cellcont.setBackcolor(new Color(255, 255, 255));
        final float b = 1;
        // Only the bottom and right borders are drawn, so adjacent cells share single lines
        // between them.
        cellcont.getLineBox().getBottomPen().setLineWidth(b);
        cellcont.getLineBox().getRightPen().setLineWidth(b);
        cellcont.getLineBox().getRightPen().setLineColor(new Color(206, 206, 206));
        cellcont.getLineBox().getBottomPen().setLineColor(new Color(206, 206, 206));
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
            textField.setStretchWithOverflow(true);
            textField.setPositionType(PositionTypeEnum.FLOAT);
            textField.setPrintWhenDetailOverflows(true);
            textField.getLineBox().setTopPadding(2);
            textField.getLineBox().setBottomPadding(2);
        // Stretches to the band height so the cells in a row keep one height when a neighbour
        // grows.
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        textField.setX(1);
        textField.setY(1);
        textField.setWidth(matrix_cell_width-1);
        textField.setHeight(0);
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
        textField.setStyle(normalStyle);

        expression = new JRDesignExpression();

        // Time measures are shown through TimeFormat, except when counted, where the plain count
        // is shown.
        if("java.sql.Time".equals(measure_col.DATA_TYPE) && !"Count".equals(summary_type)){
                // For Sum, Avg, Min or Max of a Time measure, TimeFormat.format turns the Long
                // total into the displayed text.
                expression.setValueClassName("java.lang.String");
                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{summary_column})");
            }else if("java.sql.Time".equals(measure_col.DATA_TYPE) || "java.lang.String".equals(measure_col.DATA_TYPE) || "java.util.Date".equals(measure_col.DATA_TYPE)){
                // Counts of Time measures, and every String or Date measure (always counted), show
                // the Long count directly.
                expression.setValueClass(java.lang.Long.class);
                expression.setText("$V{summary_column}");
            } else if("javax.lang.Memory".equals(measure_col.DATA_TYPE)){
            expression.setValueClass(String.class);
            // A null memory total prints as "0 b"; other totals go through ReportUtil.convert.
            expression.setText("$V{summary_column} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{summary_column}.longValue())");
            }else{
            if("java.lang.Double".equals(measure_col.DATA_TYPE)){
                expression.setValueClassName(measure_col.DATA_TYPE);
                // Double totals are formatted by the same helper used for the Double cell values.
                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{summary_column}"));
            }
            else{
                expression.setValueClassName(measure_col.DATA_TYPE);
                // Other types show the measure value as is. For example, an Integer sum prints as
                // an integer, and a Long average with the Double switch disabled prints as a Long.
                expression.setText("$V{summary_column}");
            }
        }

        textField.setExpression(expression);
        cellcont.addElement(textField);
        cell.setContents(cellcont);
        jdct.addCell(cell);

        JRDesignCellContents noDataMessageCell = new JRDesignCellContents();
        JRDesignTextField noMessageText = new JRDesignTextField();
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
        JRDesignExpression noDataExpression = new JRDesignExpression();
        // The message text comes from ReportUtil and depends on whether a widget is being built.
        String noDataMessage = ReportUtil.getInstance().getNoDataMessage(isWidget);
        // The message is escaped because it is placed in a Java string literal inside the
        // expression.
        noDataExpression.setText("\"" + JRStringUtil.escapeJavaStringLiteral(noDataMessage) + "\"");
        noMessageText.setExpression(noDataExpression);
        noMessageText.setX(0);
        // The message sits 50 below the crosstab's top, centred across 700 units in grey at 14
        // points.
        noMessageText.setY(50);
        noMessageText.setWidth(700);
        noMessageText.setHeight(25);
        noMessageText.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
        // Widgets show the message in the default style, and full reports in bold.
        if(!isWidget){
            noMessageText.setStyle(boldStyle);
        }
        noMessageText.setForecolor(new Color(102, 102, 102));
        noMessageText.setFontSize(14f);
        noDataMessageCell.addElement(noMessageText);
        // This cell replaces the crosstab output when the sub-dataset returns no rows.
        jdct.setWhenNoDataCell(noDataMessageCell);


        // The crosstab is the band's only element. The band goes into the detail section, which
        // the one-row main query prints once.
        band.addElement(jdct);
        ((JRDesignSection) jd.getDetailSection()).addBand(band);
    }
}
