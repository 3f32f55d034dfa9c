/*
 * Declares the getter and setter pairs that a schedule form exposes: a name, type and interval,
 * per-frequency date, hour and minute fields, selected weekdays and months, an enable flag, a time
 * zone and a schedule time. The contract does not say which fields apply to which type, and the
 * implementation shown keeps every field except time zone and schedule time, which it ignores and
 * reports as null.
 */
package com.calvodex.servicedesk.sdpai.form;

public interface ScheduleForm {
    public String getScheduleName();
    public void setScheduleName(String scheduleName);
    public String getScheduleType();
    public void setScheduleType(String scheduleType);
    public Integer getScheduleInterval();
    public void setScheduleInterval(Integer scheduleInterval);
    public String getOnceDate();
    public void setOnceDate(String onceDate);
    public Integer getOnceHours();
    public void setOnceHours(Integer onceHour);
    public Integer getOnceMinutes();
    public void setOnceMinutes(Integer onceMinutes);
    public String getDailyDate();
    public void setDailyDate(String dailyDate);
    public Integer getDailyHours();
    public void setDailyHours(Integer dailyHour);
    public Integer getDailyMinutes();
    public void setDailyMinutes(Integer dailyMinutes);
    public Integer getWeeklyHours();
    public void setWeeklyHours(Integer weeklyHours);
    public Integer getWeeklyMinutes();
    public void setWeeklyMinutes(Integer weeklyMinutes);
    public String[] getSelectedDays();
    public void setSelectedDays(String[] selectedDays);
    public Integer getMonthlyHours();
    public void setMonthlyHours(Integer monthlyHours);
    public Integer getMonthlyMinutes();
    public void setMonthlyMinutes(Integer monthlyMinutes);
    public Integer getDayOfMonth();
    public void setDayOfMonth(Integer dayOfMonth);
    public String[] getSelectedMonths();
    public void setSelectedMonths(String[] selectedMonths);
    /**
     * Boxed Boolean, so an implementation may return null and callers that unbox it should allow
     * for that.
     */
    public Boolean getEnableSchedule();
    public void setEnableSchedule(Boolean enableSchedule);
    public String getTimeZone();
    public void setTimeZone(String timeZone);
    public Long getScheduleTime();
    public void setScheduleTime(Long scheduleTime);
}
