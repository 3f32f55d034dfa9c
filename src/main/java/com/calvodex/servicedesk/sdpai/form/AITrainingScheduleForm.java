/*
 * Holds the settings entered for an AI training schedule as a mutable bean behind the ScheduleForm
 * contract, with separate hour and minute fields for each frequency (once, daily, weekly, monthly)
 * plus weekday and month selections. Each getter returns exactly what its setter stored, with no
 * validation or conversion. Time zone and schedule time are not kept at all: their setters discard
 * the value and their getters return null.
 */
package com.calvodex.servicedesk.sdpai.form;

public class AITrainingScheduleForm implements ScheduleForm {
    private String scheduleName;
    private String scheduleType;
    /**
     * Stored as given; nothing here checks it against the schedule type or rejects zero or
     * negative values.
     */
    private Integer scheduleInterval;
    private String onceDate;
    private Integer onceHours;
    private Integer onceMinutes;
    private String dailyDate;
    private Integer dailyHours;
    private Integer dailyMinutes;
    private Integer weeklyHours;
    private Integer weeklyMinutes;
    /**
     * The array reference passed in is kept and returned as is, so a caller that later edits that
     * array also changes this form's selection.
     */
    private String[] selectedDays;
    private Integer monthlyHours;
    private Integer monthlyMinutes;
    private Integer dayOfMonth;
    private String[] selectedMonths;
    /**
     * Primitive and package-private, so a form whose flag was never set reports false rather than
     * null.
     */
    boolean enable = false;

    @Override
    public String getScheduleName() {
        return scheduleName;
    }

    @Override
    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    @Override
    public String getScheduleType() {
        return scheduleType;
    }

    @Override
    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    @Override
    public Integer getScheduleInterval() {
        return scheduleInterval;
    }

    @Override
    public void setScheduleInterval(Integer scheduleInterval) {
        this.scheduleInterval = scheduleInterval;
    }

    @Override
    public String getOnceDate() {
        return onceDate;
    }

    @Override
    public void setOnceDate(String onceDate) {
        this.onceDate = onceDate;
    }

    @Override
    public Integer getOnceHours() {
        return onceHours;
    }

    @Override
    public void setOnceHours(Integer onceHour) {
        this.onceHours = onceHour;
    }

    @Override
    public Integer getOnceMinutes() {
        return onceMinutes;
    }

    @Override
    public void setOnceMinutes(Integer onceMinutes) {
        this.onceMinutes = onceMinutes;
    }

    @Override
    public String getDailyDate() {
        return dailyDate;
    }

    @Override
    public void setDailyDate(String dailyDate) {
        this.dailyDate = dailyDate;
    }

    @Override
    public Integer getDailyHours() {
        return dailyHours;
    }

    @Override
    public void setDailyHours(Integer dailyHour) {
        this.dailyHours = dailyHour;
    }

    @Override
    public Integer getDailyMinutes() {
        return dailyMinutes;
    }

    @Override
    public void setDailyMinutes(Integer dailyMinutes) {
        this.dailyMinutes = dailyMinutes;
    }

    @Override
    public Integer getWeeklyHours() {
        return weeklyHours;
    }

    @Override
    public void setWeeklyHours(Integer weeklyHours) {
        this.weeklyHours = weeklyHours;
    }

    @Override
    public Integer getWeeklyMinutes() {
        return weeklyMinutes;
    }

    @Override
    public void setWeeklyMinutes(Integer weeklyMinutes) {
        this.weeklyMinutes = weeklyMinutes;
    }

    @Override
    public String[] getSelectedDays() {
        return selectedDays;
    }

    @Override
    public void setSelectedDays(String[] selectedDays) {
        this.selectedDays = selectedDays;
    }

    @Override
    public Integer getMonthlyHours() {
        return monthlyHours;
    }

    @Override
    public void setMonthlyHours(Integer monthlyHours) {
        this.monthlyHours = monthlyHours;
    }

    @Override
    public Integer getMonthlyMinutes() {
        return monthlyMinutes;
    }

    @Override
    public void setMonthlyMinutes(Integer monthlyMinutes) {
        this.monthlyMinutes = monthlyMinutes;
    }

    @Override
    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    @Override
    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public String[] getSelectedMonths() {
        return selectedMonths;
    }

    @Override
    public void setSelectedMonths(String[] selectedMonths) {
        this.selectedMonths = selectedMonths;
    }

    /**
     * Autoboxes the primitive flag, so this never returns null.
     */
    @Override
    public Boolean getEnableSchedule() {
        return enable;
    }

    /**
     * Unboxes the argument into the primitive field, so passing null throws a
     * NullPointerException.
     */
    @Override
    public void setEnableSchedule(Boolean enable) {
        this.enable = enable;
    }

    /**
     * No time zone is stored, so callers get null whatever was passed to setTimeZone.
     */
    @Override
    public String getTimeZone() {
        return null;
    }

    /**
     * The value is dropped and nothing is stored.
     */
    @Override
    public void setTimeZone(String timeZone) {

    }

    /**
     * Always null, whatever was passed to setScheduleTime.
     */
    @Override
    public Long getScheduleTime() {
        return null;
    }

    @Override
    public void setScheduleTime(Long scheduleTime) {

    }
}
