/*
 * Holds the values of a Struts form for an audit report: the report type, a history report id, the
 * date filter settings with their earlier values, and the report's name, title, description,
 * visibility, folder and module. Struts fills the fields through the setters by matching request
 * parameters to bean property names, and later code reads them back through the getters. Each
 * setter only stores its argument and each getter only returns its field. Any field not set by the
 * request keeps the starting value given in its declaration.
 */
package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

public class AuditReportHandlerForm extends ActionForm {

    private String reportType = "Audit Reports"; //No I18N
    /**
     * The accessors are named setHistoryReport and getHistoryReport, so this field is exposed as
     * the bean property historyReport, not historyReportId, and a request parameter must use that
     * name to reach it.
     */
    private Long historyReportId = new Long(1);
    /**
     * Starts as null, while the date strings below start empty, so code reading the earlier filter
     * type must allow for null when no value was bound.
     */
    private String preDateFilterType = null;
    /**
     * The filter type is kept as text, so "2" is a string here and any numeric use needs a parse
     * by the reader.
     */
    private String dateFilterType = "2"; //No I18N
    private String preFromDate = "";
    private String preToDate = "";
    /**
     * The date filter column starts at -1 until a request supplies another value.
     */
    private Long dateFilterColumn = new Long(-1);
    private String reportTitle = "Untitled";
    private String reportName = "Untitled";
    private String ispublic = "public";
    /**
     * folderId and moduleID both start as null, so getFolderId and getModuleID return null unless
     * the request set them.
     */
    private Long folderId = null;
    private String reportDesc = "";
    private Long moduleID = null;
    

    public void setReportType(String reportType) {
    	this.reportType = reportType;
    }

    public String getReportType(){
    	return reportType;
    }

    public void setHistoryReport(Long historyReportId) {
    	this.historyReportId = historyReportId;
    }

    public Long getHistoryReport(){
    	return historyReportId;
    }

    public void setPreDateFilterType(String preDateFilterType) {
    	this.preDateFilterType = preDateFilterType;
    }

    public String getPreDateFilterType(){
    	return preDateFilterType;
    }

    public void setDateFilterType(String dateFilterType) {
    	this.dateFilterType = dateFilterType;
    }

    public String getDateFilterType(){
    	return dateFilterType;
    }

    public void setPreFromDate(String preFromDate) {
    	this.preFromDate = preFromDate;
    }

    public String getPreFromDate(){
    	return preFromDate;
    }

    public void setPreToDate(String preToDate) {
    	this.preToDate = preToDate;
    }

    public String getPreToDate(){
    	return preToDate;
    }

    public void setDateFilterColumn(Long dateFilterColumn) {
    	this.dateFilterColumn = dateFilterColumn;
    }

    public Long getDateFilterColumn(){
    	return dateFilterColumn;
    }

    public void setReportTitle(String reportTitle) {
    	this.reportTitle = reportTitle;
    }

    public String getReportTitle(){
    	return reportTitle;
    }

    public void setReportName(String reportName) {
    	this.reportName = reportName;
    }

    public String getReportName(){
    	return reportName;
    }

    public void setIspublic(String ispublic) {
    	this.ispublic = ispublic;
    }

    public String getIspublic(){
    	return ispublic;
    }

    public void setFolderId(Long folderId) {
    	this.folderId = folderId;
    }

    public Long getFolderId(){
    	return folderId;
    }

    public void setReportDesc(String reportDesc) {
    	this.reportDesc = reportDesc;
    }

    public String getReportDesc(){
    	return reportDesc;
    }

    public void setModuleID(Long moduleID) {
    	this.moduleID = moduleID;
    }

    public Long getModuleID(){
    	return moduleID;
    }
    
}
