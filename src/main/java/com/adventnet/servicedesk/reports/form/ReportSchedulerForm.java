/*
 * Gathers the settings for scheduling a report as a Struts form. These include the schedule type
 * and name, the output format, the mail recipient, subject and message, the report and site, and
 * separate hour, minute, date and day or month selections for once, daily, weekly and monthly
 * runs. Each private field sits next to its setter and getter, which store and return it with no
 * checks. Any range checks, and any match between the schedule type and its time fields, must come
 * from whatever reads the form. Only getWeekOrDay adds a default, and toString builds a one-line
 * text of the schedule fields.
 */
package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

public class ReportSchedulerForm
  extends ActionForm
{
  /**
   * getScheduleType returns "Once" until a request binds another value.
   */
  private String scheduleType = "Once";
  
  public void setScheduleType(String scheduleTypeArg) {
    this.scheduleType = scheduleTypeArg;
  }
  
  public String getScheduleType() { return this.scheduleType; }
  
  private String scheduleName = null;
  
  public void setScheduleName(String scheduleName) {
    this.scheduleName = scheduleName;
  }
  
  public String getScheduleName() {
    return this.scheduleName;
  }
  
  private String format = "PDF";
  
  public void setFormat(String format) {
    this.format = format;
  }
  
  public String getFormat() {
    return this.format;
  }
  
  /**
   * everyDay and everyMonth are primitive booleans, so they read as false rather than null when
   * the request carries no value.
   */
  private boolean everyDay = false;
  
  public void setEveryDay(boolean isEveryDay) {
    this.everyDay = isEveryDay;
  }
  
  public boolean getEveryDay() {
    return this.everyDay;
  }
  
  private boolean everyMonth = false;
  
  public void setEveryMonth(boolean isEveryMonth) {
    this.everyMonth = isEveryMonth;
  }
  
  public boolean getEveryMonth() {
    return this.everyMonth;
  }
  
  /**
   * The accessors are setTo and getTo, so this field is exposed as the bean property to and is
   * bound from a parameter of that name.
   */
  private String mailID = "";
  
  public void setTo(String mailID) {
    this.mailID = mailID;
  }
  
  public String getTo() {
    return this.mailID;
  }
  
  private String subject = "";
  
  public void setSubject(String subject) {
    this.subject = subject;
  }
  
  public String getSubject() {
    return this.subject;
  }
  
  private String message = "";
  
  public void setMessage(String message) {
    this.message = message;
  }
  
  public String getMessage() { return this.message; }
  
  /**
   * Starts as the text "-1" rather than null, so getReportName returns that string until a name is
   * bound.
   */
  private String reportName = "-1";
  
  /**
   * None of these schedule fields has a starting value, so their getters return null until set.
   * The Integer ones are wrapper types, so any caller that unboxes them must check for null first.
   */
  private Integer onceMinutes;
  private Integer onceHours;
  private String onceDate;
  private Integer dailyHours;
  private Integer dailyMinutes;
  private String dailyDate;
  private Integer weeklyHours;
  private Integer weeklyMinutes;
  /**
   * The array fields are stored and returned by reference, so changing an array passed in or
   * handed out changes the form's state too.
   */
  private String[] selectedDays;
  private Integer monthlyHours;
  private Integer monthlyMinutes;
  private String[] selectedMonths;
  private String weekOrDay;
  private String[] monthlyDayLists;
  private String[] monthlyDayListValues;
  private String dayOfWeek;
  private String dayOfMonth;
  private String[] monthlyDateList;
  private String scheduleInterval;
  
  public void setReportName(String reportName) {
    this.reportName = reportName;
  }
  
  public String getReportName() {
    return this.reportName;
  }
  
  public void setOnceMinutes(Integer onceMinutesArg) {
    this.onceMinutes = onceMinutesArg;
  }
  
  public Integer getOnceMinutes() { return this.onceMinutes; }
  

  public void setOnceHours(Integer onceHoursArg) {
    this.onceHours = onceHoursArg;
  }
  
  public Integer getOnceHours() { return this.onceHours; }
  

  public void setOnceDate(String onceDateArg) {
    this.onceDate = onceDateArg;
  }
  
  public String getOnceDate() { return this.onceDate; }
  

  public void setDailyHours(Integer dailyHoursArg) {
    this.dailyHours = dailyHoursArg;
  }
  
  public Integer getDailyHours() { return this.dailyHours; }
  

  public void setDailyMinutes(Integer dailyMinutesArg) {
    this.dailyMinutes = dailyMinutesArg;
  }
  
  public Integer getDailyMinutes() { return this.dailyMinutes; }
  

  public void setDailyDate(String dailyDateArg) {
    this.dailyDate = dailyDateArg;
  }
  
  public String getDailyDate() { return this.dailyDate; }
  

  public void setWeeklyHours(Integer weeklyHoursArg) {
    this.weeklyHours = weeklyHoursArg;
  }
  
  public Integer getWeeklyHours() { return this.weeklyHours; }
  

  public void setWeeklyMinutes(Integer weeklyMinutesArg) {
    this.weeklyMinutes = weeklyMinutesArg;
  }
  
  public Integer getWeeklyMinutes() { return this.weeklyMinutes; }
  

  public void setSelectedDays(String[] selectedDaysArg) {
    this.selectedDays = selectedDaysArg;
  }
  
  public String[] getSelectedDays() { return this.selectedDays; }
  

  public void setMonthlyHours(Integer monthlyHoursArg) {
    this.monthlyHours = monthlyHoursArg;
  }
  
  public Integer getMonthlyHours() { return this.monthlyHours; }
  

  public void setMonthlyMinutes(Integer monthlyMinutesArg) {
    this.monthlyMinutes = monthlyMinutesArg;
  }
  
  public Integer getMonthlyMinutes() { return this.monthlyMinutes; }
  

  public void setSelectedMonths(String[] selectedMonthsArg) {
    this.selectedMonths = selectedMonthsArg;
  }
  
  public String[] getSelectedMonths() { return this.selectedMonths; }
  

  public void setWeekOrDay(String weekOrDayArg) {
    this.weekOrDay = weekOrDayArg;
  }
  
  /**
   * Returns the value stored by setWeekOrDay, or "Day" if none was set.
   */
  public String getWeekOrDay() {
    return this.weekOrDay != null ? this.weekOrDay : "Day";
  }
  

  public void setMonthlyDayLists(String[] monthlyDayListsArg)
  {
    this.monthlyDayLists = monthlyDayListsArg;
  }
  
  public String[] getMonthlyDayLists() {
    return this.monthlyDayLists;
  }
  

  public void setMonthlyDayListValues(String[] monthlyDayListValuesArg) {
    this.monthlyDayListValues = monthlyDayListValuesArg;
  }
  
  public String[] getMonthlyDayListValues() {
    return this.monthlyDayListValues;
  }
  

  public void setDayOfWeek(String dayOfWeekArg) {
    this.dayOfWeek = dayOfWeekArg;
  }
  
  public String getDayOfWeek() {
    return this.dayOfWeek;
  }
  

  public void setDayOfMonth(String dayOfMonthArg) {
    this.dayOfMonth = dayOfMonthArg;
  }
  
  public String getDayOfMonth() {
    return this.dayOfMonth;
  }
  

  public void setMonthlyDateList(String[] monthlyDateListArg) {
    this.monthlyDateList = monthlyDateListArg;
  }
  
  public String[] getMonthlyDateList() {
    return this.monthlyDateList;
  }
  

  public void setScheduleInterval(String scheduleIntervalArg) {
    this.scheduleInterval = scheduleIntervalArg;
  }
  
  public String getScheduleInterval() { return this.scheduleInterval;
  }
  
  /**
   * site starts as null explicitly, and account has no initializer, so both read as null until
   * set.
   */
  private String site = null;
  private String account;
  
  public void setSite(String site) {
    this.site = site;
  }
  
  public String getSite() {
    return this.site;
  }
  

  public void setAccount(String account)
  {
    this.account = account;
  }
  
  public String getAccount() {
    return this.account;
  }
  
  /**
   * Appends the schedule fields and then site, each preceded by a comma and a space, so the result
   * itself begins with ", ". scheduleName, format, the two boolean flags, the mail fields,
   * reportName and account are not included.
   */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(", scheduleType : " + this.scheduleType);
    sb.append(", onceMinutes : " + this.onceMinutes);
    sb.append(", onceHours : " + this.onceHours);
    sb.append(", onceDate : " + this.onceDate);
    sb.append(", dailyHours : " + this.dailyHours);
    sb.append(", dailyMinutes : " + this.dailyMinutes);
    sb.append(", dailyDate : " + this.dailyDate);
    sb.append(", weeklyHours : " + this.weeklyHours);
    sb.append(", weeklyMinutes : " + this.weeklyMinutes);
    // Arrays are joined with the string directly, so they appear as Java's default identity text,
    // a type code and hash, not as their elements.
    sb.append(", selectedDays : " + this.selectedDays);
    sb.append(", monthlyHours : " + this.monthlyHours);
    sb.append(", monthlyMinutes : " + this.monthlyMinutes);
    sb.append(", selectedMonths : " + this.selectedMonths);
    // Reads the field rather than calling getWeekOrDay, so this shows null where the getter would
    // return "Day".
    sb.append(", weekOrDay : " + this.weekOrDay);
    sb.append(", monthlyDayLists : " + this.monthlyDayLists);
    sb.append(", monthlyDayListValues : " + this.monthlyDayListValues);
    sb.append(", dayOfWeek : " + this.dayOfWeek);
    sb.append(", dayOfMonth : " + this.dayOfMonth);
    sb.append(", monthlyDateList : " + this.monthlyDateList);
    sb.append(", scheduleInterval : " + this.scheduleInterval);
    sb.append(", For Site : " + this.site);
    return sb.toString();
  }
  
}
