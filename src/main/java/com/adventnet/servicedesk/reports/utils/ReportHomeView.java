package com.adventnet.servicedesk.reports.utils;

/**
 * A report as the reports home lists it in its folder: id, type, name, description, folder,
 * whether it is public, its owner and what the user may do with it.
 */
public class ReportHomeView
{
	public Long report_id = null;
	public int report_type_id = 0;
	public String report_name = null;
	public String report_desc = null;
	public String report_folder = null;
	public Boolean report_priviledge = null;
	public String owner = null;
	public boolean candelete = false;
	public boolean canEdit = true;
}
