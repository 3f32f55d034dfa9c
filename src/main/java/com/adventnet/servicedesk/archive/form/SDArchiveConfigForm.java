package com.adventnet.servicedesk.archive.form;

import org.apache.struts.action.ActionForm;

public class SDArchiveConfigForm extends ActionForm
{
	private String save = null;
	private String enableArchiveSchedule = null;
	private String enableDeletionSchedule = null;
	private String startDateChanged = null;
	private String interval = null;
	private String startDate = null;
	private String hrs = null;
	private String mins = null;
	private String allowException = null;
	private String[] archiveStatus = null;
	private String archiveDuration = null;
	private String deletionDuration = null;

	public String getSave()
	{
		return save;
	}

	public void setSave(String saveArg)
	{
		this.save = saveArg;
	}

	public String getEnableArchiveSchedule()
	{
		return enableArchiveSchedule;
	}

	public void setEnableArchiveSchedule(String enableArchiveScheduleArg)
	{
		this.enableArchiveSchedule = enableArchiveScheduleArg;
	}

	public String getEnableDeletionSchedule()
	{
		return enableDeletionSchedule;
	}

	public void setEnableDeletionSchedule(String enableDeletionScheduleArg)
	{
		this.enableDeletionSchedule = enableDeletionScheduleArg;
	}

	public String getStartDateChanged()
	{
		return startDateChanged;
	}

	public void setStartDateChanged(String startDateChangedArg)
	{
		this.startDateChanged = startDateChangedArg;
	}

	public String getInterval()
	{
		return interval;
	}

	public void setInterval(String intervalArg)
	{
		this.interval = intervalArg;
	}

	public String getStartDate()
	{
		return startDate;
	}

	public void setStartDate(String startDateArg)
	{
		this.startDate = startDateArg;
	}

	public String getHrs()
	{
		return hrs;
	}

	public void setHrs(String hrsArg)
	{
		this.hrs = hrsArg;
	}

	public String getMins()
	{
		return mins;
	}

	public void setMins(String minsArg)
	{
		this.mins = minsArg;
	}

	public String getAllowException()
	{
		return allowException;
	}

	public void setAllowException(String allowExceptionArg)
	{
		this.allowException = allowExceptionArg;
	}

	public String[] getArchiveStatus()
	{
		return archiveStatus;
	}

	public void setArchiveStatus(String[] archiveStatusArg)
	{
		this.archiveStatus = archiveStatusArg;
	}

	public String getArchiveDuration()
	{
		return archiveDuration;
	}

	public void setArchiveDuration(String archiveDurationArg)
	{
		this.archiveDuration = archiveDurationArg;
	}

	public String getDeletionDuration()
	{
		return deletionDuration;
	}

	public void setDeletionDuration(String deletionDurationArg)
	{
		this.deletionDuration = deletionDurationArg;
	}
}
