/*
 * Holds every input of a custom report definition form as JavaBean properties, so Struts can fill
 * it from request parameters through the public setters and pages can read it back through the
 * getters. The state covers the report's identity (title, name, folder, visibility), fifteen
 * filter criteria slots of seven strings each, tabular columns and aggregate selections, matrix
 * grouping, per-chart axis columns, date filtering and three sort keys. Almost every setter just
 * stores its argument. setReportTitle and setReportName first pass the text through StringUtil,
 * and setGroupTabularColumn also fills in five chart grouping fields that are still null. Because
 * of that filling, the order in which the chart setters and setGroupTabularColumn are called
 * decides which value each chart field ends with.
 */
package com.adventnet.servicedesk.reports.form;

import com.adventnet.servicedesk.common.StringUtil;

import org.apache.struts.action.ActionForm;

/**
 * The bean property names come from the getter and setter names, not from the field names. So
 * setQcount exposes a property named qcount backed by the field qcnt, and setCount exposes count
 * backed by countCols; request parameters must use the property names.
 */
public class CustomReportHandlerForm extends ActionForm{
	
	/**
	 * A new form starts as a tabular report. The setter replaces this with whatever string is
	 * submitted and does not check it against any list of known types.
	 */
	private String reportType 		= "Tabular Reports";
	/**
	 * This starting value does not go through the StringUtil helper; only values set through
	 * setReportTitle are passed through it.
	 */
	private String reportTitle 		= "Untitled";
	/**
	 * Stays null until a caller sets it, so code reading the getter must null-check it before
	 * unboxing.
	 */
	private Long moduleID			= null;

	//criteria
	private String matchType1		= null;
	/**
	 * With matchType1 above and the five fields below, this forms criteria slot 1. Slots 1 to 15
	 * repeat the same seven string fields, all null until submitted. The numeric suffix is the
	 * only thing that ties a slot's fields together, so a new per-slot field has to be added to
	 * all fifteen slots to keep the pattern.
	 */
	private String matchTypeID1		= null;
	private String criteriaName1	= null;
	private String criteriaID1		= null;
	/**
	 * The name and the ID of the same column are stored separately and nothing here keeps them in
	 * step. setColumnIDSNull clears only the ID half.
	 */
	private String columnName1		= null;
	private String columnID1		= null;
	/**
	 * Held as one string exactly as submitted; this class does not split, trim or parse it.
	 */
	private String values1		    = null;

	/**
	 * Slot 2 is independent of slot 1, so a later slot can be filled while an earlier one is left
	 * null.
	 */
	private String matchType2		= null;
	private String matchTypeID2		= null;
	private String criteriaName2	= null;
	private String criteriaID2		= null;
	private String columnName2		= null;
	private String columnID2		= null;
	private String values2			= null;

	private String matchType3		= null;
	private String matchTypeID3		= null;
	private String criteriaName3	= null;
	private String criteriaID3		= null;
	private String columnName3		= null;
	private String columnID3		= null;
	private String values3			= null;

	private String matchType4		= null;
	private String matchTypeID4		= null;
	private String criteriaName4	= null;
	private String criteriaID4		= null;
	private String columnName4		= null;
	private String columnID4		= null;
	private String values4			= null;

	private String matchType5		= null;
	private String matchTypeID5		= null;
	private String criteriaName5	= null;
	private String criteriaID5		= null;
	private String columnName5		= null;
	private String columnID5		= null;
	private String values5			= null;

	private String matchType6		= null;
	private String matchTypeID6		= null;
	private String criteriaName6  	= null;
	private String criteriaID6    	= null;
	private String columnName6    	= null;
	private String columnID6      	= null;
	private String values6        	= null;

	private String matchType7		= null;
	private String matchTypeID7		= null;
	private String criteriaName7	= null;
	private String criteriaID7		= null;
	private String columnName7		= null;
	private String columnID7		= null;
	private String values7			= null;

	private String matchType8		= null;
	private String matchTypeID8		= null;
	private String criteriaName8  	= null;
	private String criteriaID8    	= null;
	private String columnName8    	= null;
	private String columnID8      	= null;
	private String values8        	= null;

	private String matchType9		= null;
	private String matchTypeID9		= null;
	private String criteriaName9	= null;
	private String criteriaID9		= null;
	private String columnName9		= null;
	private String columnID9		= null;
	private String values9			= null;

	private String matchType10		= null;
	private String matchTypeID10	= null;
	private String criteriaName10  	= null;
	private String criteriaID10    	= null;
	private String columnName10    	= null;
	private String columnID10      	= null;
	private String values10        	= null;

	private String matchType11		= null;
	private String matchTypeID11	= null;
	private String criteriaName11	= null;
	private String criteriaID11		= null;
	private String columnName11		= null;
	private String columnID11		= null;
	private String values11			= null;

	private String matchType12		= null;
	private String matchTypeID12	= null;
	private String criteriaName12  	= null;
	private String criteriaID12    	= null;
	private String columnName12    	= null;
	private String columnID12      	= null;
	private String values12        	= null;

	private String matchType13		= null;
	private String matchTypeID13	= null;
	private String criteriaName13	= null;
	private String criteriaID13		= null;
	private String columnName13		= null;
	private String columnID13		= null;
	private String values13			= null;

	private String matchType14		= null;
	private String matchTypeID14	= null;
	private String criteriaName14   = null;
	private String criteriaID14     = null;
	private String columnName14     = null;
	private String columnID14       = null;
	private String values14         = null;
	
	/**
	 * Slot 15 is the last one. The form has no setter for a sixteenth criterion, so a parameter
	 * such as matchType16 has no property to land in.
	 */
	private String matchType15 		= null;
	private String matchTypeID15   	= null;
	private String criteriaName15   = null;
	private String criteriaID15     = null;
	private String columnName15     = null;
	private String columnID15       = null;
	private String values15         = null;
	
	//tabular
	private Long[] displayColumnList = null;
	/**
	 * Besides its own use, setting this fills in the pie, time, area and line grouping columns and
	 * the first bar grouping column when those are still null; see setGroupTabularColumn.
	 */
	private Long groupTabularColumn	 = null;
	// Other display properties
	private  String matrixColumnGroupBy1 ="Year,Month";
	/**
	 * All five column group-by fields start with the same comma-separated default and are set
	 * independently of one another.
	 */
	private  String matrixColumnGroupBy2 ="Year,Month";
	private  String matrixColumnGroupBy3 ="Year,Month";
	private  String matrixColumnGroupBy4 ="Year,Month";
	private  String matrixColumnGroupBy5 ="Year,Month";
	/**
	 * Starts as Count and, like the other summary strings, is stored without any check.
	 */
	private  String matrixSummaryType ="Count";
	/**
	 * Backs the property sortTabularColumnBy rather than sortTabular, because its accessors are
	 * named setSortTabularColumnBy and getSortTabularColumnBy.
	 */
	private  String sortTabular="Asc";

	// Count Filed List
	private Long[] countCols = null;
	/**
	 * Each of these five arrays holds the column IDs for one aggregate and backs a short property
	 * name: count, sum, average, max and min. Null means no column was chosen for that aggregate.
	 */
	private Long[] sumCols = null;
	private Long[] averageCols = null;
	private Long[] maxCols = null;
	private Long[] minCols = null;

	// Group Summary ,Page Summary, Report Summary
	private String pageSummary =null;
	/**
	 * The three summary settings are plain strings that stay null until submitted; this class only
	 * stores them and gives them no meaning.
	 */
	private String groupSummary =null;
	private String reportSummary =null;

	// pie chart Properties
	private Long pieChartGroupColumn =null;
	/**
	 * setGroupTabularColumn may fill in pieChartGroupColumn, but the data column, its summary and
	 * the display format change only through their own setters.
	 */
	private Long pieChartDataColumn = null;
	private String pieChartDataColumnSummary = null;
	private Long pieChartDisplayFormat = null;
	
	// Bar Chart Properties
	private Long barXGroup1 =null;
	/**
	 * Only barXGroup1 is filled in from the tabular group column; barXGroup2 and barYCountColumn
	 * stay null unless set directly.
	 */
	private Long barXGroup2 =null;
	private Long barYCountColumn =null;
	
	//line chart properties
	private Long lineXDate 			= null;
	/**
	 * The line, time and area charts each keep their own date column, date format, group column
	 * and count column. Changing one chart's settings leaves the other charts untouched.
	 */
	private String lineXDateFormat 	= null;
	private Long lineXGroup 		= null;
	private Long lineYCountColumn 	= null;
	
	//step chart properties
	private Long stepXGroup1 		= null;
	/**
	 * setGroupTabularColumn fills in none of the step chart fields.
	 */
	private Long stepXGroup2 		= null;
	private Long stepYCountColumn 	= null;
	
	//time chart properties
	private Long timeXDate 			   	= null;
	private String timeXDateFormat 		= null;
	private Long timeXGroup 		   	= null;
	private Long timeYCountColumn 	   	= null;
	
	//area chart properties
	private Long areaXDate 			  = null;
	private String areaXDateFormat 	  = null;
	private Long areaXGroup 		  = null;
	private Long areaYCountColumn 	  = null;
	
	/**
	 * Stored as submitted; this class does not check that the chosen chart's axis fields have been
	 * set.
	 */
	private String chartType =null;
	
	/**
	 * Starts as Untitled like reportTitle. It is passed through StringUtil only when set through
	 * its setter.
	 */
	private String reportName ="Untitled";
	/**
	 * Kept apart from folderName, which starts as the string -1; neither setter updates the other
	 * field.
	 */
	private Long folderId =null;
	private String reportDesc =null;
	
	private String summaryOnly =null;
	/**
	 * The date filter column, the filter type and the predefined range dates are separate fields.
	 * preFromDate and preToDate are kept as raw strings with no parsing or ordering check, so a
	 * from date later than the to date is stored as is.
	 */
	private Long dateFilterColumn =null;
	private String dateFilterType = null;
	//date range of the predefined filter
	private String preFromDate =null;
	private String preToDate =null;
	
	//for restricting predefined filter.
	private String preDateFilterType = "predefined";
	
	/**
	 * Starts as the string public. Because of the accessor names setIspublic and getIspublic, the
	 * bean property is ispublic, written in lower case.
	 */
	private String ispublic = "public" ;
	/**
	 * matrixGroup1 to 5 and matrixGroupColumn1 to 5 are two separate sets of five Longs with
	 * separate accessors. Setting one set never changes the other.
	 */
	private Long matrixGroup1 = null;
	private Long matrixGroup2 = null;
	private Long matrixGroup3 = null;
	private Long matrixGroup4 = null;
	private Long matrixGroup5 = null;
	/**
	 * Separate from simpleMatrixCountColumn; the two count columns are never synchronized.
	 */
	private Long matrixCountColumn = null;
	/**
	 * matrixGroupColumn1 to 4 have no initializer. For a field that still means null, the same
	 * starting value that matrixGroupColumn5 gets explicitly.
	 */
	private Long matrixGroupColumn1;
	private Long matrixGroupColumn2;
	private Long matrixGroupColumn3;
	private Long matrixGroupColumn4;
	private Long matrixGroupColumn5 = null;
	
	/**
	 * Backs the property qcount with the field qcnt. The q-prefixed strings start empty rather
	 * than null, so their getters return a non-null value until a caller stores null.
	 */
	public void setQcount(String qcnt) {
		this.qcnt = qcnt;
	}

	public String getQcount() {
		return this.qcnt;
	}

	public void setQsum(String qsum) {
		this.qsum = qsum;
	}

	public String getQsum() {
		return this.qsum;
	}

	public void setQmax(String qmax) {
		this.qmax = qmax;
	}

	public String getQmax() {
		return this.qmax;
	}

	public void setQmin(String qmin) {
		this.qmin = qmin;
	}

	public String getQmin() {
		return this.qmin;
	}

	public void setQavg(String qavg) {
		this.qavg = qavg;
	}

	public String getQavg() {
		return this.qavg;
	}

	/**
	 * The lower-case q after set still yields the bean property queryGroupBy. JavaBeans
	 * introspection decapitalizes the text after set, and that text already starts in lower case.
	 */
	public void setqueryGroupBy(String queryGroupBy) {
		this.queryGroupBy = queryGroupBy;
	}

	public String getqueryGroupBy() {
		return this.queryGroupBy;
	}

	/**
	 * Starts as V; any string is accepted.
	 */
	public void setBarChartBy(String barChartBy) {
		this.barChartBy = barChartBy;
	}

	public String getBarChartBy() {
		return this.barChartBy;
	}
	
	
	/**
	 * The backing fields for the simple matrix accessors are declared near the end of the class.
	 * Java runs all field initializers before any setter can be called, so where they are declared
	 * does not change their defaults.
	 */
	public void setSimpleMatrixCountColumn(Long simpleMatrixCountColumn){
		this.simpleMatrixCountColumn = simpleMatrixCountColumn;
	}
	public Long getSimpleMatrixCountColumn(){
		return this.simpleMatrixCountColumn;
	}
	
	public void setSimpleMatrixSummaryType(String simpleMatrixSummaryType){
		this.simpleMatrixSummaryType = simpleMatrixSummaryType;
	}
	public String getSimpleMatrixSummaryType(){
		return this.simpleMatrixSummaryType;
	}

	/**
	 * simpleLeftColumn and simpleTopColumn start at -1, the value setGroupTabularColumn skips. A
	 * null argument here replaces that default with null.
	 */
	public void setSimpleLeftColumn(Long simpleLeftColumn){
		this.simpleLeftColumn = simpleLeftColumn;
	}
	public Long getSimpleLeftColumn(){
		return this.simpleLeftColumn;
	}
	public void setSimpleTopColumn(Long simpleTopColumn){
		this.simpleTopColumn = simpleTopColumn;
	}
	public Long getSimpleTopColumn(){
		return this.simpleTopColumn;
	}

	/**
	 * Starts as simple; the value is not checked against the other matrix fields.
	 */
	public void setMatrixReportType(String matrixReportType){
		this.matrixReportType = matrixReportType;
	}
	public String getMatrixReportType(){
		return this.matrixReportType;
	}

	public void setReportType(String reportType){
		this.reportType = reportType;
	}
	public String getReportType(){
		return this.reportType; 
	}
	
	/**
	 * Runs the submitted title through StringUtil.replaceVulnarableChar before storing it. The
	 * field is assigned only after that call returns, so if the call throws, the exception
	 * propagates and the previous title stays in place.
	 */
	public void setReportTitle(String reportTitle) throws Exception{
		reportTitle = StringUtil.getInstance().replaceVulnarableChar(reportTitle);
		this.reportTitle = reportTitle;
	}
	public String getReportTitle(){
		return this.reportTitle ;
	}

	/**
	 * A null argument is stored as is, which clears any module chosen earlier.
	 */
	public void setModuleID(Long moduleID){
		this.moduleID = moduleID;
	}
	public Long getModuleID(){
		return this.moduleID ;
	}

	/**
	 * The criteria accessors from here through slot 15 store and return their argument unchanged,
	 * with no trimming and no null handling.
	 */
	public void setMatchType1(String matchType1){
		this.matchType1 = matchType1;
	}
	public String getMatchType1(){
		return this.matchType1 ;
	}

	public void setMatchTypeID1(String matchTypeID1){
		this.matchTypeID1 = matchTypeID1;
	}
	public String getMatchTypeID1(){
		return this.matchTypeID1 ;
	}
	
	public void setCriteriaName1(String criteriaName1){
		this.criteriaName1 = criteriaName1;
	}
	public String getCriteriaName1(){
		return this.criteriaName1 ;
	}
	public void setCriteriaID1(String criteriaID1){
		this.criteriaID1 = criteriaID1;
	}
	public String getCriteriaID1(){
		return this.criteriaID1 ;
	}
	public void setColumnName1(String columnName1){
		this.columnName1 = columnName1;
	}
	public String getColumnName1(){
		return this.columnName1 ;
	}
	/**
	 * Column IDs are strings here, while most other column fields in this form are Longs. A
	 * non-numeric ID is therefore stored as given.
	 */
	public void setColumnID1(String columnID1){
		this.columnID1 = columnID1;
	}
	public String getColumnID1(){
		return this.columnID1 ;
	}
	/**
	 * Storing null or an empty string here leaves the other six fields of slot 1 as they are.
	 */
	public void setValues1(String values1){
		this.values1 = values1;
	}
	public String getValues1(){
		return this.values1 ;
	}
	public void setMatchType2(String matchType2){
		this.matchType2 = matchType2;
	}
	public String getMatchType2(){
		return this.matchType2 ;
	}
	public void setMatchTypeID2(String matchTypeID2){
		this.matchTypeID2 = matchTypeID2;
	}
	public String getMatchTypeID2(){
		return this.matchTypeID2 ;
	}
	public void setCriteriaName2(String criteriaName2){
		this.criteriaName2 = criteriaName2;
	}
	public String getCriteriaName2(){
		return this.criteriaName2 ;
	}
	public void setCriteriaID2(String criteriaID2){
		this.criteriaID2 = criteriaID2;
	}
	public String getCriteriaID2(){
		return this.criteriaID2 ;
	}
	public void setColumnName2(String columnName2){
		this.columnName2 = columnName2;
	}
	public String getColumnName2(){
		return this.columnName2 ;
	}
	public void setColumnID2(String columnID2){
		this.columnID2 = columnID2;
	}
	public String getColumnID2(){
		return this.columnID2 ;
	}
	public void setValues2(String values2){
		this.values2 = values2;
	}
	public String getValues2(){
		return this.values2 ;
	}
	public void setMatchType3(String matchType3){
		this.matchType3 = matchType3;
	}
	public String getMatchType3(){
		return this.matchType3 ;
	}
	public void setMatchTypeID3(String matchTypeID3){
		this.matchTypeID3 = matchTypeID3;
	}
	public String getMatchTypeID3(){
		return this.matchTypeID3 ;
	}
	public void setCriteriaName3(String criteriaName3){
		this.criteriaName3 = criteriaName3;
	}
	public String getCriteriaName3(){
		return this.criteriaName3 ;
	}
	public void setCriteriaID3(String criteriaID3){
		this.criteriaID3 = criteriaID3;
	}
	public String getCriteriaID3(){
		return this.criteriaID3 ;
	}
	public void setColumnName3(String columnName3){
		this.columnName3 = columnName3;
	}
	public String getColumnName3(){
		return this.columnName3 ;
	}
	public void setColumnID3(String columnID3){
		this.columnID3 = columnID3;
	}
	public String getColumnID3(){
		return this.columnID3 ;
	}
	public void setValues3(String values3){
		this.values3 = values3;
	}
	public String getValues3(){
		return this.values3 ;
	}
	public void setMatchType4(String matchType4){
		this.matchType4 = matchType4;
	}
	public String getMatchType4(){
		return this.matchType4 ;
	}
	public void setMatchTypeID4(String matchTypeID4){
		this.matchTypeID4 = matchTypeID4;
	}
	public String getMatchTypeID4(){
		return this.matchTypeID4 ;
	}
	public void setCriteriaName4(String criteriaName4){
		this.criteriaName4 = criteriaName4;
	}
	public String getCriteriaName4(){
		return this.criteriaName4 ;
	}
	public void setCriteriaID4(String criteriaID4){
		this.criteriaID4 = criteriaID4;
	}
	public String getCriteriaID4(){
		return this.criteriaID4 ;
	}
	public void setColumnName4(String columnName4){
		this.columnName4 = columnName4;
	}
	public String getColumnName4(){
		return this.columnName4 ;
	}
	public void setColumnID4(String columnID4){
		this.columnID4 = columnID4;
	}
	public String getColumnID4(){
		return this.columnID4 ;
	}
	public void setValues4(String values4){
		this.values4 = values4;
	}
	public String getValues4(){
		return this.values4 ;
	}
	public void setMatchType5(String matchType5){
		this.matchType5 = matchType5;
	}
	public String getMatchType5(){
		return this.matchType5 ;
	}
	public void setMatchTypeID5(String matchTypeID5){
		this.matchTypeID5 = matchTypeID5;
	}
	public String getMatchTypeID5(){
		return this.matchTypeID5 ;
	}
	public void setCriteriaName5(String criteriaName5){
		this.criteriaName5 = criteriaName5;
	}
	public String getCriteriaName5(){
		return this.criteriaName5 ;
	}
	public void setCriteriaID5(String criteriaID5){
		this.criteriaID5 = criteriaID5;
	}
	public String getCriteriaID5(){
		return this.criteriaID5 ;
	}
	public void setColumnName5(String columnName5){
		this.columnName5 = columnName5;
	}
	public String getColumnName5(){
		return this.columnName5 ;
	}
	public void setColumnID5(String columnID5){
		this.columnID5 = columnID5;
	}
	public String getColumnID5(){
		return this.columnID5 ;
	}
	public void setValues5(String values5){
		this.values5 = values5;
	}
	public String getValues5(){
		return this.values5 ;
	}
	/**
	 * Slot 6 accessors; like every slot, they touch only their own numbered field.
	 */
	public void setMatchType6(String matchType6){
		this.matchType6 = matchType6;
	}
	public String getMatchType6(){
		return this.matchType6 ;
	}
	public void setMatchTypeID6(String matchTypeID6){
		this.matchTypeID6 = matchTypeID6;
	}
	public String getMatchTypeID6(){
		return this.matchTypeID6 ;
	}
	public void setCriteriaName6(String criteriaName6){
		this.criteriaName6 = criteriaName6;
	}
	public String getCriteriaName6(){
		return this.criteriaName6 ;
	}
	public void setCriteriaID6(String criteriaID6){
		this.criteriaID6 = criteriaID6;
	}
	public String getCriteriaID6(){
		return this.criteriaID6 ;
	}
	public void setColumnName6(String columnName6){
		this.columnName6 = columnName6;
	}
	public String getColumnName6(){
		return this.columnName6 ;
	}
	public void setColumnID6(String columnID6){
		this.columnID6 = columnID6;
	}
	public String getColumnID6(){
		return this.columnID6 ;
	}
	public void setValues6(String values6){
		this.values6 = values6;
	}
	public String getValues6(){
		return this.values6 ;
	}
	public void setMatchType7(String matchType7){
		this.matchType7 = matchType7;
	}
	public String getMatchType7(){
		return this.matchType7 ;
	}
	public void setMatchTypeID7(String matchTypeID7){
		this.matchTypeID7 = matchTypeID7;
	}
	public String getMatchTypeID7(){
		return this.matchTypeID7 ;
	}
	public void setCriteriaName7(String criteriaName7){
		this.criteriaName7 = criteriaName7;
	}
	public String getCriteriaName7(){
		return this.criteriaName7 ;
	}
	public void setCriteriaID7(String criteriaID7){
		this.criteriaID7 = criteriaID7;
	}
	public String getCriteriaID7(){
		return this.criteriaID7 ;
	}
	public void setColumnName7(String columnName7){
		this.columnName7 = columnName7;
	}
	public String getColumnName7(){
		return this.columnName7 ;
	}
	public void setColumnID7(String columnID7){
		this.columnID7 = columnID7;
	}
	public String getColumnID7(){
		return this.columnID7 ;
	}
	public void setValues7(String values7){
		this.values7 = values7;
	}
	public String getValues7(){
		return this.values7 ;
	}
	public void setMatchType8(String matchType8){
		this.matchType8 = matchType8;
	}
	public String getMatchType8(){
		return this.matchType8 ;
	}
	public void setMatchTypeID8(String matchTypeID8){
		this.matchTypeID8 = matchTypeID8;
	}
	public String getMatchTypeID8(){
		return this.matchTypeID8 ;
	}
	public void setCriteriaName8(String criteriaName8){
		this.criteriaName8 = criteriaName8;
	}
	public String getCriteriaName8(){
		return this.criteriaName8 ;
	}
	public void setCriteriaID8(String criteriaID8){
		this.criteriaID8 = criteriaID8;
	}
	public String getCriteriaID8(){
		return this.criteriaID8 ;
	}
	public void setColumnName8(String columnName8){
		this.columnName8 = columnName8;
	}
	public String getColumnName8(){
		return this.columnName8 ;
	}
	public void setColumnID8(String columnID8){
		this.columnID8 = columnID8;
	}
	public String getColumnID8(){
		return this.columnID8 ;
	}
	public void setValues8(String values8){
		this.values8 = values8;
	}
	public String getValues8(){
		return this.values8 ;
	}
	public void setMatchType9(String matchType9){
		this.matchType9 = matchType9;
	}
	public String getMatchType9(){
		return this.matchType9 ;
	}
	public void setMatchTypeID9(String matchTypeID9){
		this.matchTypeID9 = matchTypeID9;
	}
	public String getMatchTypeID9(){
		return this.matchTypeID9 ;
	}
	public void setCriteriaName9(String criteriaName9){
		this.criteriaName9 = criteriaName9;
	}
	public String getCriteriaName9(){
		return this.criteriaName9 ;
	}
	public void setCriteriaID9(String criteriaID9){
		this.criteriaID9 = criteriaID9;
	}
	public String getCriteriaID9(){
		return this.criteriaID9 ;
	}
	public void setColumnName9(String columnName9){
		this.columnName9 = columnName9;
	}
	public String getColumnName9(){
		return this.columnName9 ;
	}
	public void setColumnID9(String columnID9){
		this.columnID9 = columnID9;
	}
	public String getColumnID9(){
		return this.columnID9 ;
	}
	public void setValues9(String values9){
		this.values9 = values9;
	}
	public String getValues9(){
		return this.values9 ;
	}
	public void setMatchType10(String matchType10){
		this.matchType10 = matchType10;
	}
	public String getMatchType10(){
		return this.matchType10 ;
	}
	public void setMatchTypeID10(String matchTypeID10){
		this.matchTypeID10 = matchTypeID10;
	}
	public String getMatchTypeID10(){
		return this.matchTypeID10 ;
	}
	public void setCriteriaName10(String criteriaName10){
		this.criteriaName10 = criteriaName10;
	}
	public String getCriteriaName10(){
		return this.criteriaName10 ;
	}
	public void setCriteriaID10(String criteriaID10){
		this.criteriaID10 = criteriaID10;
	}
	public String getCriteriaID10(){
		return this.criteriaID10 ;
	}
	public void setColumnName10(String columnName10){
		this.columnName10 = columnName10;
	}
	public String getColumnName10(){
		return this.columnName10 ;
	}
	public void setColumnID10(String columnID10){
		this.columnID10 = columnID10;
	}
	public String getColumnID10(){
		return this.columnID10 ;
	}
	public void setValues10(String values10){
		this.values10 = values10;
	}
	public String getValues10(){
		return this.values10 ;
	}
	public void setMatchType11(String matchType11){
		this.matchType11 = matchType11;
	}
	public String getMatchType11(){
		return this.matchType11 ;
	}
	public void setMatchTypeID11(String matchTypeID11){
		this.matchTypeID11 = matchTypeID11;
	}
	public String getMatchTypeID11(){
		return this.matchTypeID11 ;
	}
	public void setCriteriaName11(String criteriaName11){
		this.criteriaName11 = criteriaName11;
	}
	public String getCriteriaName11(){
		return this.criteriaName11 ;
	}
	public void setCriteriaID11(String criteriaID11){
		this.criteriaID11 = criteriaID11;
	}
	public String getCriteriaID11(){
		return this.criteriaID11 ;
	}
	public void setColumnName11(String columnName11){
		this.columnName11 = columnName11;
	}
	public String getColumnName11(){
		return this.columnName11 ;
	}
	public void setColumnID11(String columnID11){
		this.columnID11 = columnID11;
	}
	public String getColumnID11(){
		return this.columnID11 ;
	}
	public void setValues11(String values11){
		this.values11 = values11;
	}
	public String getValues11(){
		return this.values11 ;
	}
	public void setMatchType12(String matchType12){
		this.matchType12 = matchType12;
	}
	public String getMatchType12(){
		return this.matchType12 ;
	}
	public void setMatchTypeID12(String matchTypeID12){
		this.matchTypeID12 = matchTypeID12;
	}
	public String getMatchTypeID12(){
		return this.matchTypeID12 ;
	}
	public void setCriteriaName12(String criteriaName12){
		this.criteriaName12 = criteriaName12;
	}
	public String getCriteriaName12(){
		return this.criteriaName12 ;
	}
	public void setCriteriaID12(String criteriaID12){
		this.criteriaID12 = criteriaID12;
	}
	public String getCriteriaID12(){
		return this.criteriaID12 ;
	}
	public void setColumnName12(String columnName12){
		this.columnName12 = columnName12;
	}
	public String getColumnName12(){
		return this.columnName12 ;
	}
	public void setColumnID12(String columnID12){
		this.columnID12 = columnID12;
	}
	public String getColumnID12(){
		return this.columnID12 ;
	}
	public void setValues12(String values12){
		this.values12 = values12;
	}
	public String getValues12(){
		return this.values12 ;
	}
	public void setMatchType13(String matchType13){
		this.matchType13 = matchType13;
	}
	public String getMatchType13(){
		return this.matchType13 ;
	}
	public void setMatchTypeID13(String matchTypeID13){
		this.matchTypeID13 = matchTypeID13;
	}
	public String getMatchTypeID13(){
		return this.matchTypeID13 ;
	}
	public void setCriteriaName13(String criteriaName13){
		this.criteriaName13 = criteriaName13;
	}
	public String getCriteriaName13(){
		return this.criteriaName13 ;
	}
	public void setCriteriaID13(String criteriaID13){
		this.criteriaID13 = criteriaID13;
	}
	public String getCriteriaID13(){
		return this.criteriaID13 ;
	}
	public void setColumnName13(String columnName13){
		this.columnName13 = columnName13;
	}
	public String getColumnName13(){
		return this.columnName13 ;
	}
	public void setColumnID13(String columnID13){
		this.columnID13 = columnID13;
	}
	public String getColumnID13(){
		return this.columnID13 ;
	}
	public void setValues13(String values13){
		this.values13 = values13;
	}
	public String getValues13(){
		return this.values13 ;
	}
	public void setMatchType14(String matchType14){
		this.matchType14 = matchType14;
	}
	public String getMatchType14(){
		return this.matchType14 ;
	}
	public void setMatchTypeID14(String matchTypeID14){
		this.matchTypeID14 = matchTypeID14;
	}
	public String getMatchTypeID14(){
		return this.matchTypeID14 ;
	}
	public void setCriteriaName14(String criteriaName14){
		this.criteriaName14 = criteriaName14;
	}
	public String getCriteriaName14(){
		return this.criteriaName14 ;
	}
	public void setCriteriaID14(String criteriaID14){
		this.criteriaID14 = criteriaID14;
	}
	public String getCriteriaID14(){
		return this.criteriaID14 ;
	}
	public void setColumnName14(String columnName14){
		this.columnName14 = columnName14;
	}
	public String getColumnName14(){
		return this.columnName14 ;
	}
	public void setColumnID14(String columnID14){
		this.columnID14 = columnID14;
	}
	public String getColumnID14(){
		return this.columnID14 ;
	}
	public void setValues14(String values14){
		this.values14 = values14;
	}
	public String getValues14(){
		return this.values14 ;
	}
	/**
	 * These are the accessors for the last criteria slot; there are no further numbered accessors
	 * after slot 15.
	 */
	public void setMatchType15(String matchType15){
		this.matchType15 = matchType15;
	}
	public String getMatchType15(){
		return this.matchType15 ;
	}
	public void setMatchTypeID15(String matchTypeID15){
		this.matchTypeID15 = matchTypeID15;
	}
	public String getMatchTypeID15(){
		return this.matchTypeID15 ;
	}
	public void setCriteriaName15(String criteriaName15){
		this.criteriaName15 = criteriaName15;
	}
	public String getCriteriaName15(){
		return this.criteriaName15 ;
	}
	public void setCriteriaID15(String criteriaID15){
		this.criteriaID15 = criteriaID15;
	}
	public String getCriteriaID15(){
		return this.criteriaID15 ;
	}
	public void setColumnName15(String columnName15){
		this.columnName15 = columnName15;
	}
	public String getColumnName15(){
		return this.columnName15 ;
	}
	public void setColumnID15(String columnID15){
		this.columnID15 = columnID15;
	}
	public String getColumnID15(){
		return this.columnID15 ;
	}
	public void setValues15(String values15){
		this.values15 = values15;
	}
	public String getValues15(){
		return this.values15 ;
	}
	// Tabular Display
	public void setDisplayColumnList(Long[] displayColumnList){
		// Stores the caller's array itself, not a copy, so later changes to that array show
		// through getDisplayColumnList.
		this.displayColumnList = displayColumnList;
	}
	public Long[] getDisplayColumnList(){
		return this.displayColumnList ;
	}
	/**
	 * Stores the tabular group column. When the value is non-null and not -1, it also copies it
	 * into each of pieChartGroupColumn, timeXGroup, areaXGroup, lineXGroup and barXGroup1 that is
	 * still null. For example, if pie is already 3 and the others are null, calling this with 7
	 * leaves pie at 3 and sets the other four to 7. Calling it with -1 or null updates only
	 * groupTabularColumn. A chart setter called afterwards overwrites the filled-in value, while
	 * one called beforehand keeps its own.
	 */
	public void setGroupTabularColumn(Long groupTabularColumn){
		this.groupTabularColumn = groupTabularColumn;
		
		
		// default the chart group columns to the tabular group column when unset
		if(groupTabularColumn != null && groupTabularColumn.longValue() != -1){
			
			// Each check is separate, so a chart field that is already set keeps its value while
			// the others are still filled in. Nothing is cleared when the tabular column later
			// changes or becomes null.
			if (this.pieChartGroupColumn == null) {
            	this.pieChartGroupColumn = groupTabularColumn;
            }
            if (this.timeXGroup == null) {
            	this.timeXGroup = groupTabularColumn;
            }
            if (this.areaXGroup == null) {
            	this.areaXGroup = groupTabularColumn;
            }
            if (this.lineXGroup == null) {
            	this.lineXGroup = groupTabularColumn;
            }
            if (this.barXGroup1 == null) {
            	this.barXGroup1 = groupTabularColumn;
            }
		}
	}
	public Long getGroupTabularColumn(){
		return this.groupTabularColumn;
	}
	/**
	 * A null argument replaces the Year,Month default with null; nothing falls back to the default
	 * afterwards.
	 */
	public void setMatrixColumnGroupBy1(String matrixColumnGroupBy1){
		this.matrixColumnGroupBy1 = matrixColumnGroupBy1;
	}
	public String getMatrixColumnGroupBy1(){
		return this.matrixColumnGroupBy1 ;
	}

	public void setMatrixColumnGroupBy2(String matrixColumnGroupBy2){
		this.matrixColumnGroupBy2 = matrixColumnGroupBy2;
	}
	public String getMatrixColumnGroupBy2(){
		return this.matrixColumnGroupBy2 ;
	}

	public void setMatrixColumnGroupBy3(String matrixColumnGroupBy3){
		this.matrixColumnGroupBy3 = matrixColumnGroupBy3;
	}
	public String getMatrixColumnGroupBy3(){
		return this.matrixColumnGroupBy3 ;
	}

	public void setMatrixColumnGroupBy4(String matrixColumnGroupBy4){
		this.matrixColumnGroupBy4 = matrixColumnGroupBy4;
	}
	public String getMatrixColumnGroupBy4(){
		return this.matrixColumnGroupBy4 ;
	}

	public void setMatrixColumnGroupBy5(String matrixColumnGroupBy5){
		this.matrixColumnGroupBy5 = matrixColumnGroupBy5;
	}
	public String getMatrixColumnGroupBy5(){
		return this.matrixColumnGroupBy5 ;
	}

	/**
	 * Replaces the Count default with any string, including null.
	 */
	public void setMatrixSummaryType(String matrixSummaryType){
		this.matrixSummaryType = matrixSummaryType;
	}
	public String getMatrixSummaryType(){
		return this.matrixSummaryType ;
	}

	/**
	 * Any string is accepted; the only value visible here is the Asc default.
	 */
	public void setSortTabularColumnBy(String sortTabular){
		this.sortTabular = sortTabular;
	}
	public String getSortTabularColumnBy(){
		return this.sortTabular ;
	}

	// Count filed list
	public void setCount(Long[] countCols){
		// Works like displayColumnList: the stored array is the caller's own, so an edit to it
		// after this call changes this form's selection too.
		this.countCols = countCols;
	}
	public Long[] getCount(){
		return this.countCols ;
	}
	public void setSum(Long[] sumCols){
		this.sumCols = sumCols;
	}
	public Long[] getSum(){
		return this.sumCols ;
	}
	public void setAverage(Long[] averageCols){
		this.averageCols = averageCols;
	}
	public Long[] getAverage(){
		return this.averageCols ;
	}
	public void setMax(Long[] maxCols){
		this.maxCols = maxCols;
	}
	public Long[] getMax(){
		return this.maxCols ;
	}
	public void setMin(Long[] minCols){
		this.minCols = minCols;
	}
	public Long[] getMin(){
		return this.minCols ;
	}
	/**
	 * The three summary setters are independent; setting one does not change the other two.
	 */
	public void setGroupSummary(String groupSummary){
		this.groupSummary = groupSummary;
	}
	public String getGroupSummary(){
		return this.groupSummary ;
	}
	public void setPageSummary(String pageSummary){
		this.pageSummary = pageSummary;
	}
	public String getPageSummary(){
		return this.pageSummary ;
	}
	public void setReportSummary(String reportSummary){
		this.reportSummary = reportSummary;
	}
	public String getReportSummary(){
		return this.reportSummary ;
	}
	// pie chart Properties
	public void setPieChartGroupColumn(Long pieChartGroupColumn){
		// Overwrites any value filled in by setGroupTabularColumn. Passing null makes the field
		// null again, so a later setGroupTabularColumn call can fill it in once more.
		this.pieChartGroupColumn = pieChartGroupColumn;
	}
	public Long getPieChartGroupColumn(){
		return this.pieChartGroupColumn;
	}
	public void setPieChartDataColumn(Long pieChartDataColumn){
		this.pieChartDataColumn = pieChartDataColumn;
	}
	public Long getPieChartDataColumn(){
		return this.pieChartDataColumn;
	}
	public void setPieChartDataColumnSummary(String pieChartDataColumnSummary){
		this.pieChartDataColumnSummary = pieChartDataColumnSummary;
	}
	public String getPieChartDataColumnSummary(){
		return this.pieChartDataColumnSummary ;
	}
	public void setPieChartDisplayFormat(Long pieChartDisplayFormat){
		this.pieChartDisplayFormat = pieChartDisplayFormat;
	}
	public Long getPieChartDisplayFormat(){
		return this.pieChartDisplayFormat;
	}
	
	public void setTimeYCountColumn(Long timeYCountColumn){
		this.timeYCountColumn = timeYCountColumn;
	}
	public Long getTimeYCountColumn(){
		return this.timeYCountColumn;
	}
	
	/**
	 * Same interplay as the pie group column: whichever of this setter and setGroupTabularColumn
	 * runs last decides the value, unless this field was already non-null.
	 */
	public void setTimeXGroup(Long timeXGroup){
		this.timeXGroup = timeXGroup;
	}
	public Long getTimeXGroup(){
		return this.timeXGroup;
	}
	
	public void setTimeXDate(Long timeXDate){
		this.timeXDate = timeXDate;
	}
	public Long getTimeXDate(){
		return this.timeXDate;
	}
	
	/**
	 * The format string is stored as submitted and is not checked against any pattern here.
	 */
	public void setTimeXDateFormat(String timeXDateFormat){
		this.timeXDateFormat = timeXDateFormat;
	}
	public String getTimeXDateFormat(){
		return this.timeXDateFormat;
	}
	
	public void setLineYCountColumn(Long lineYCountColumn){
		this.lineYCountColumn = lineYCountColumn;
	}
	public Long getLineYCountColumn(){
		return this.lineYCountColumn;
	}
	
	/**
	 * Also one of the five fields that setGroupTabularColumn fills in while it is null.
	 */
	public void setLineXGroup(Long lineXGroup){
		this.lineXGroup = lineXGroup;
	}
	public Long getLineXGroup(){
		return this.lineXGroup;
	}
	
	public void setLineXDate(Long lineXDate){
		this.lineXDate = lineXDate;
	}
	public Long getLineXDate(){
		return this.lineXDate;
	}
	
	public void setLineXDateFormat(String lineXDateFormat){
		this.lineXDateFormat = lineXDateFormat;
	}
	public String getLineXDateFormat(){
		return this.lineXDateFormat;
	}
	

	public void setAreaYCountColumn(Long areaYCountColumn){
		this.areaYCountColumn = areaYCountColumn;
	}
	public Long getAreaYCountColumn(){
		return this.areaYCountColumn;
	}
	
	/**
	 * Also one of the five fields that setGroupTabularColumn fills in while it is null.
	 */
	public void setAreaXGroup(Long areaXGroup){
		this.areaXGroup = areaXGroup;
	}
	public Long getAreaXGroup(){
		return this.areaXGroup;
	}
	
	public void setAreaXDate(Long areaXDate){
		this.areaXDate = areaXDate;
	}
	public Long getAreaXDate(){
		return this.areaXDate;
	}
	
	public void setAreaXDateFormat(String areaXDateFormat){
		this.areaXDateFormat = areaXDateFormat;
	}
	public String getAreaXDateFormat(){
		return this.areaXDateFormat;
	}
	
	/**
	 * Unlike the first group column of the pie, time, line, area and bar charts, this one is never
	 * filled in by setGroupTabularColumn.
	 */
	public void setStepXGroup1(Long stepXGroup1){
		this.stepXGroup1 = stepXGroup1;
	}
	public Long getStepXGroup1(){
		return this.stepXGroup1;
	}
	public void setStepXGroup2(Long stepXGroup2){
		this.stepXGroup2 = stepXGroup2;
	}
	public Long getStepXGroup2(){
		return this.stepXGroup2;
	}
	public void setStepYCountColumn(Long stepYCountColumn){
		this.stepYCountColumn = stepYCountColumn;
	}
	public Long getStepYCountColumn(){
		return this.stepYCountColumn;
	}
	// Bar Chart Properties
	public void setBarXGroup1(Long barXGroup1){
		// Overrides any value that setGroupTabularColumn filled in; barXGroup2 has no such link.
		this.barXGroup1 = barXGroup1;
	}
	public Long getBarXGroup1(){
		return this.barXGroup1;
	}
	public void setBarXGroup2(Long barXGroup2){
		this.barXGroup2 = barXGroup2;
	}
	public Long getBarXGroup2(){
		return this.barXGroup2;
	}
	public void setBarYCountColumn(Long barYCountColumn){
		this.barYCountColumn = barYCountColumn;
	}
	public Long getBarYCountColumn(){
		return this.barYCountColumn;
	}
	/**
	 * Choosing a chart type does not reset or fill in any chart axis field.
	 */
	public void setChartType(String chartType){
		this.chartType = chartType;
	}
	public String getChartType(){
		return this.chartType ;
	}
	
	/**
	 * Follows the same path as setReportTitle: the helper runs first, and the field changes only
	 * if the helper returns normally. reportName and reportTitle are separate, so setting one does
	 * not update the other.
	 */
	public void setReportName(String reportName) throws Exception{
		reportName = StringUtil.getInstance().replaceVulnarableChar(reportName);
		this.reportName = reportName;
	}
	public String getReportName(){
		return this.reportName ;
	}
	
	/**
	 * Stored as is; it does not update folderName.
	 */
	public void setFolderId(Long folderId){
		this.folderId = folderId;
	}
	public Long getFolderId(){
		return this.folderId ;
	}
	
	
	/**
	 * Changes only matrixGroupColumn1; the matching matrixGroup1 is left alone.
	 */
	public void setMatrixGroupColumn1(Long matrixGroupColumn1){
		this.matrixGroupColumn1 = matrixGroupColumn1;
	}
	public Long getMatrixGroupColumn1(){
		return this.matrixGroupColumn1 ;
	}
	public void setMatrixGroupColumn2(Long matrixGroupColumn2){
		this.matrixGroupColumn2 = matrixGroupColumn2;
	}
	public Long getMatrixGroupColumn2(){
		return this.matrixGroupColumn2 ;
	}
	public void setMatrixGroupColumn3(Long matrixGroupColumn3){
		this.matrixGroupColumn3 = matrixGroupColumn3;
	}
	public Long getMatrixGroupColumn3(){
		return this.matrixGroupColumn3 ;
	}
	public void setMatrixGroupColumn4(Long matrixGroupColumn4){
		this.matrixGroupColumn4 = matrixGroupColumn4;
	}
	public Long getMatrixGroupColumn4(){
		return this.matrixGroupColumn4 ;
	}
	public void setMatrixGroupColumn5(Long matrixGroupColumn5){
		this.matrixGroupColumn5 = matrixGroupColumn5;
	}
	public Long getMatrixGroupColumn5(){
		return this.matrixGroupColumn5 ;
	}
	public void setReportDesc(String reportDesc){
		this.reportDesc = reportDesc;
	}
	public String getReportDesc(){
		return this.reportDesc ;
	}
	
	/**
	 * Stored as a string with no conversion to a boolean.
	 */
	public void setSummaryOnly(String summaryOnly){
		this.summaryOnly = summaryOnly;
	}
	public String getSummaryOnly(){
		return this.summaryOnly ;
	}
	
	public void setDateFilterColumn(Long dateFilterColumn){
		this.dateFilterColumn = dateFilterColumn;
	}
	public Long getDateFilterColumn(){
		return this.dateFilterColumn ;
	}
	
	
	public void setDateFilterType(String dateFilterType){
		this.dateFilterType = dateFilterType;
	}
	public String getDateFilterType(){
		return this.dateFilterType ;
	}
	
	
	/**
	 * Starts as predefined; the string is stored unchecked.
	 */
	public void setPreDateFilterType(String preDateFilterType){
		this.preDateFilterType = preDateFilterType;
	}
	public String getPreDateFilterType(){
		return this.preDateFilterType ;
	}
	
	/**
	 * Stored as raw text; no date parsing happens here, so a badly formed date is kept unchanged.
	 */
	public void setPreFromDate(String preFromDate){
		this.preFromDate = preFromDate;
	}
	public String getPreFromDate(){
		return this.preFromDate ;
	}
	public void setPreToDate(String preToDate){
		this.preToDate = preToDate;
	}
	public String getPreToDate(){
		return this.preToDate ;
	}
	
	/**
	 * Any string replaces the public default, including null.
	 */
	public void setIspublic(String ispublic){
		this.ispublic = ispublic;
	}
	public String getIspublic(){
		return this.ispublic ;
	}
	
	
	/**
	 * Changes only matrixGroup1, not matrixGroupColumn1.
	 */
	public void setMatrixGroup1(Long matrixGroup1){
		this.matrixGroup1 = matrixGroup1;
	}
	public Long getMatrixGroup1(){
		return this.matrixGroup1 ;
	}
	public void setMatrixGroup2(Long matrixGroup2){
		this.matrixGroup2 = matrixGroup2;
	}
	public Long getMatrixGroup2(){
		return this.matrixGroup2 ;
	}
	public void setMatrixGroup3(Long matrixGroup3){
		this.matrixGroup3 = matrixGroup3;
	}
	public Long getMatrixGroup3(){
		return this.matrixGroup3 ;
	}
	public void setMatrixGroup4(Long matrixGroup4){
		this.matrixGroup4 = matrixGroup4;
	}
	public Long getMatrixGroup4(){
		return this.matrixGroup4 ;
	}
	public void setMatrixGroup5(Long matrixGroup5){
		this.matrixGroup5 = matrixGroup5;
	}
	public Long getMatrixGroup5(){
		return this.matrixGroup5 ;
	}
	
	/**
	 * Does not touch simpleMatrixCountColumn.
	 */
	public void setMatrixCountColumn(Long matrixCountColumn){
		this.matrixCountColumn = matrixCountColumn;
	}
	public Long getMatrixCountColumn(){
		return this.matrixCountColumn ;
	}
	
	
	
	
	

	/**
	 * Starts as simple. The simple matrix fields below are read and written only through their own
	 * accessors.
	 */
	private String matrixReportType = "simple";
	/**
	 * new Long(-1) creates a separate boxed object for each form. Comparing it with == against
	 * another -1 Long can be false, so compare with longValue, as setGroupTabularColumn does.
	 */
	private Long simpleLeftColumn = new Long(-1);
	private Long simpleTopColumn = new Long(-1);
	private Long simpleMatrixCountColumn = null;
	private String simpleMatrixSummaryType = null;



	/**
	 * Starts as V. Like the q-prefixed strings below, it begins non-null.
	 */
	private String barChartBy = "V";
	/**
	 * These strings start empty rather than null; a caller that stores null through a setter
	 * removes that guarantee.
	 */
	private String queryGroupBy = "";
	private String qcnt = "";
	private String qsum = "";
	private String qavg = "";
	private String qmin = "";
	private String qmax = "";
	/**
	 * A string, unlike folderId, which is a Long starting as null.
	 */
	private String folderName="-1";
	
	

	/**
	 * Stored as is; it does not update folderId.
	 */
	public void setFolderName(String folderName){
		this.folderName = folderName;
	}
	public String getFolderName(){
		return this.folderName ;
	}
	
	
	
	/**
	 * The orderBy fields have no access modifier, so classes in this package can read or change
	 * them directly, bypassing the accessors.
	 */
	Long orderBy1 = null;
	public void setOrderBy1(Long orderBy1){
		this.orderBy1 = orderBy1;
	}
	public Long getOrderBy1(){
		return this.orderBy1;
	}
	/**
	 * Starts as TRUE. The setter accepts null, and unboxing a null Boolean throws
	 * NullPointerException.
	 */
	Boolean orderBy1_ascOrder = Boolean.TRUE;   
	public void setOrderBy1_ascOrder(Boolean orderBy1_ascOrder){
		this.orderBy1_ascOrder = orderBy1_ascOrder;
	}
	public Boolean getOrderBy1_ascOrder(){
		return this.orderBy1_ascOrder;
	}
	

    /**
     * There are three sort keys. Each key's column and direction are separate fields, so a
     * direction can be set for a key whose column is still null.
     */
    Long orderBy2 = null;
	public void setOrderBy2(Long orderBy2){
		this.orderBy2 = orderBy2;
	}
	public Long getOrderBy2(){
		return this.orderBy2;
	}
	Boolean orderBy2_ascOrder = Boolean.TRUE;   
	public void setOrderBy2_ascOrder(Boolean orderBy2_ascOrder){
		this.orderBy2_ascOrder = orderBy2_ascOrder;
	}
	public Boolean getOrderBy2_ascOrder(){
		return this.orderBy2_ascOrder;
	}

	/**
	 * The third and last sort key; the form has no fourth.
	 */
	Long orderBy3 = null;
	public void setOrderBy3(Long orderBy3){
		this.orderBy3 = orderBy3;
	}
	public Long getOrderBy3(){
		return this.orderBy3;
	}
	Boolean orderBy3_ascOrder = Boolean.TRUE;   
	public void setOrderBy3_ascOrder(Boolean orderBy3_ascOrder){
		this.orderBy3_ascOrder = orderBy3_ascOrder;
	}
	public Boolean getOrderBy3_ascOrder(){
		return this.orderBy3_ascOrder;
	}
	
	/**
	 * Clears the column ID of all fifteen criteria slots and nothing else; match types, criteria
	 * names and IDs, column names and values all keep their values. For example, if slot 2 holds
	 * column name Status and column ID 12, after this call getColumnName2 still returns Status
	 * while getColumnID2 returns null.
	 */
	public void setColumnIDSNull() {
  
		this.columnID1 = null;
		this.columnID2 = null;
		this.columnID3 = null;
		this.columnID4 = null;
		this.columnID5 = null;
		this.columnID6 = null;
		this.columnID7 = null;
		this.columnID8 = null;
		this.columnID9 = null;
		this.columnID10 = null;
		this.columnID11 = null;
		this.columnID12 = null;
		this.columnID13 = null;
		this.columnID14 = null;
		this.columnID15 = null;

	}
	

}
