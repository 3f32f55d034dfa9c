/*
 * Carries the values of a Struts form for a CI history report: report type and module, report name
 * and title, a history report id, and the date filter column, type and earlier from and to dates.
 * Each setter only stores its argument and each getter only returns its field. The values seen are
 * therefore whatever the request bound, or otherwise the starting values given in the
 * declarations.
 */
package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

public  class CIHistoryReportHandlerForm extends ActionForm{
   
	private String reportType = "CIHistory Reports"; //No I18N
	/**
	 * The module id starts at zero rather than null, so getModuleID returns 0 when no value was
	 * bound.
	 */
	private Long moduleID = Long.valueOf(0);
	private String reportTitle = "Untitled";
	/**
	 * The accessor names make this the bean property historyReport, so the request parameter must
	 * use that name rather than the field name.
	 */
	private Long historyReportId =  new Long (1);
	private Long dateFilterColumn = new Long (0);
	/**
	 * Unlike the audit form, the earlier filter type here starts as an empty string, so
	 * getPreDateFilterType never returns null unless null is set explicitly.
	 */
	private String preDateFilterType = "";
	private String dateFilterType = "2";
	private String preFromDate = "";
	private String preToDate = "";
	private String reportName = "Untitled";

    //for setting reportType
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportType() {
		return reportType;
	}

    //for setting module id
	public void setModuleID(Long moduleID) {
		this.moduleID = moduleID;
	}

	public Long getModuleID() {
		return moduleID;
	}
    
    // for setting report name
    public void setReportName( String reportName) {
    	this.reportName = reportName;
    }
    
    public String getReportName() {
    	return reportName;
    }

    //for setting report title
	public void setReportTitle( String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	//for setting history report id
	public void setHistoryReport(Long historyReportId) {
		this.historyReportId = historyReportId;
	}

	public Long getHistoryReport() {
		return historyReportId;
	}

	//for setting dateFilterColumn
	public void setDateFilterColumn(Long dateFilterColumn){
		this.dateFilterColumn = dateFilterColumn;
	}

	public Long getDateFilterColumn(){
		return dateFilterColumn;
	}
	
	public void setPreDateFilterType(String preDateFilterType){
		this.preDateFilterType = preDateFilterType;
	}

	public String getPreDateFilterType(){
		return preDateFilterType;
	}
	
	public void setDateFilterType(String dateFilterType){
		this.dateFilterType = dateFilterType;
	}

	public String getDateFilterType(){
		return dateFilterType;
	}
	
	public void setPreFromDate(String preFromDate){
		this.preFromDate = preFromDate;
	}

	public String getPreFromDate(){
		return preFromDate;
	}
	
	public void setPreToDate(String preToDate){
		this.preToDate = preToDate;
	}

	public String getPreToDate(){
		return preToDate;
	}
    
}
