package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

/**
 * The scheduled request's page: the request's fields (WorkOrderForm) and its schedule: once, daily,
 * weekly (days of the week), monthly (months, and a day of the month or of the week) or every few
 * hours (Periodic).
 */
public class ScheduleRequestForm extends WorkOrderForm
{
	private String save = null;
	private String sreqID = null;
	private String enableSchedule = null;
	private String scheduleType = null;
	private String scheduleInterval = null;
	private String onceDate = null;
	private Integer onceHours = null;
	private Integer onceMinutes = null;
	private String dailyDate = null;
	private Integer dailyHours = null;
	private Integer dailyMinutes = null;
	private Integer weeklyHours = null;
	private Integer weeklyMinutes = null;
	private String[] selectedDays = null;
	private String weekOrDay = null;
	private String dayOfWeek = null;
	private String dayOfMonth = null;
	private Integer monthlyHours = null;
	private Integer monthlyMinutes = null;
	private String[] selectedMonths = null;

	public String getSave()
	{
		return save;
	}

	public void setSave(String saveArg)
	{
		this.save = saveArg;
	}

	public String getSreqID()
	{
		return sreqID;
	}

	public void setSreqID(String sreqIDArg)
	{
		this.sreqID = sreqIDArg;
	}

	public String getEnableSchedule()
	{
		return enableSchedule;
	}

	public void setEnableSchedule(String enableScheduleArg)
	{
		this.enableSchedule = enableScheduleArg;
	}

	public String getScheduleType()
	{
		return scheduleType;
	}

	public void setScheduleType(String scheduleTypeArg)
	{
		this.scheduleType = scheduleTypeArg;
	}

	public String getScheduleInterval()
	{
		return scheduleInterval;
	}

	public void setScheduleInterval(String scheduleIntervalArg)
	{
		this.scheduleInterval = scheduleIntervalArg;
	}

	public String getOnceDate()
	{
		return onceDate;
	}

	public void setOnceDate(String onceDateArg)
	{
		this.onceDate = onceDateArg;
	}

	public Integer getOnceHours()
	{
		return onceHours;
	}

	public void setOnceHours(Integer onceHoursArg)
	{
		this.onceHours = onceHoursArg;
	}

	public Integer getOnceMinutes()
	{
		return onceMinutes;
	}

	public void setOnceMinutes(Integer onceMinutesArg)
	{
		this.onceMinutes = onceMinutesArg;
	}

	public String getDailyDate()
	{
		return dailyDate;
	}

	public void setDailyDate(String dailyDateArg)
	{
		this.dailyDate = dailyDateArg;
	}

	public Integer getDailyHours()
	{
		return dailyHours;
	}

	public void setDailyHours(Integer dailyHoursArg)
	{
		this.dailyHours = dailyHoursArg;
	}

	public Integer getDailyMinutes()
	{
		return dailyMinutes;
	}

	public void setDailyMinutes(Integer dailyMinutesArg)
	{
		this.dailyMinutes = dailyMinutesArg;
	}

	public Integer getWeeklyHours()
	{
		return weeklyHours;
	}

	public void setWeeklyHours(Integer weeklyHoursArg)
	{
		this.weeklyHours = weeklyHoursArg;
	}

	public Integer getWeeklyMinutes()
	{
		return weeklyMinutes;
	}

	public void setWeeklyMinutes(Integer weeklyMinutesArg)
	{
		this.weeklyMinutes = weeklyMinutesArg;
	}

	public String[] getSelectedDays()
	{
		return selectedDays;
	}

	public void setSelectedDays(String[] selectedDaysArg)
	{
		this.selectedDays = selectedDaysArg;
	}

	public String getWeekOrDay()
	{
		return weekOrDay;
	}

	public void setWeekOrDay(String weekOrDayArg)
	{
		this.weekOrDay = weekOrDayArg;
	}

	public String getDayOfWeek()
	{
		return dayOfWeek;
	}

	public void setDayOfWeek(String dayOfWeekArg)
	{
		this.dayOfWeek = dayOfWeekArg;
	}

	public String getDayOfMonth()
	{
		return dayOfMonth;
	}

	public void setDayOfMonth(String dayOfMonthArg)
	{
		this.dayOfMonth = dayOfMonthArg;
	}

	public Integer getMonthlyHours()
	{
		return monthlyHours;
	}

	public void setMonthlyHours(Integer monthlyHoursArg)
	{
		this.monthlyHours = monthlyHoursArg;
	}

	public Integer getMonthlyMinutes()
	{
		return monthlyMinutes;
	}

	public void setMonthlyMinutes(Integer monthlyMinutesArg)
	{
		this.monthlyMinutes = monthlyMinutesArg;
	}

	public String[] getSelectedMonths()
	{
		return selectedMonths;
	}

	public void setSelectedMonths(String[] selectedMonthsArg)
	{
		this.selectedMonths = selectedMonthsArg;
	}
}
