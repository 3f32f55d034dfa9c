package com.adventnet.servicedesk.home.form;

import org.apache.struts.action.ActionForm;

public class AnnouncementShowForm extends ActionForm
{
	private String deleteAnnouncement = null;
	private String select = null;
	private String[] selectAnn = null;

	public String getDeleteAnnouncement()
	{
		return deleteAnnouncement;
	}

	public void setDeleteAnnouncement(String deleteAnnouncementArg)
	{
		this.deleteAnnouncement = deleteAnnouncementArg;
	}

	public String getSelect()
	{
		return select;
	}

	public void setSelect(String selectArg)
	{
		this.select = selectArg;
	}

	public String[] getSelectAnn()
	{
		return selectAnn;
	}

	public void setSelectAnn(String[] selectAnnArg)
	{
		this.selectAnn = selectAnnArg;
	}
}
