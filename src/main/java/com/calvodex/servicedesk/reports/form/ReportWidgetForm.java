package com.calvodex.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a report widget on the dashboard: the report it draws (report_id as submitted).
 */
public class ReportWidgetForm extends ActionForm {
    private String reportId = null;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
}
