package com.adventnet.servicedesk.reports.form;

/**
 * The summary report's form: the custom report's settings and the sub reports chosen for display.
 */
public class SummaryReportHandlerForm extends CustomReportHandlerForm
{
	private Long[] displaySubReportList = null;

	public Long[] getDisplaySubReportList()
	{
		return displaySubReportList;
	}

	public void setDisplaySubReportList(Long[] displaySubReportListArg)
	{
		this.displaySubReportList = displaySubReportListArg;
	}
}
