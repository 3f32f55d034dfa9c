package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class SLADefForm extends ActionForm
{
	private String updateButton = null;
	private String updateAndAddNew = null;
	private String cancel = null;
	private String addButton = null;
	private String addAndAddNew = null;
	private String slaID = null;
	private String divToShow = null;
	private String slaName = null;
	private String isDeleted = null;
	private String dueByDays = null;
	private String dueByHours = null;
	private String dueByMinutes = null;
	private String frDueByDays = null;
	private String frDueByHours = null;
	private String frDueByMinutes = null;
	private String frEnabled = null;
	private String overrideOperatingHours = null;
	private Boolean overrideHolidays = Boolean.FALSE; // a check box left unchecked is not posted
	private Boolean overrideWeekends = Boolean.FALSE;
	private String comments = null;
	private String checkbox0 = null;
	private String selected0 = null;
	private String notifyList0 = null;
	private String escalateBefore0 = null;
	private String escalateAfterDays0 = null;
	private String escalateAfterHours0 = null;
	private String escalateAfterMinutes0 = null;
	private String checkbox1 = null;
	private String selected1 = null;
	private String notifyList1 = null;
	private String escalateBefore1 = null;
	private String escalateAfterDays1 = null;
	private String escalateAfterHours1 = null;
	private String escalateAfterMinutes1 = null;
	private String checkbox2 = null;
	private String selected2 = null;
	private String notifyList2 = null;
	private String escalateBefore2 = null;
	private String escalateAfterDays2 = null;
	private String escalateAfterHours2 = null;
	private String escalateAfterMinutes2 = null;
	private String checkbox3 = null;
	private String selected3 = null;
	private String notifyList3 = null;
	private String escalateBefore3 = null;
	private String escalateAfterDays3 = null;
	private String escalateAfterHours3 = null;
	private String escalateAfterMinutes3 = null;
	private String checkbox4 = null;
	private String selected4 = null;
	private String notifyList4 = null;
	private String escalateBefore4 = null;
	private String escalateAfterDays4 = null;
	private String escalateAfterHours4 = null;
	private String escalateAfterMinutes4 = null;
	private String fromDate = null;
	private String toDate = null;
	private String userID = null;
	private String departmentID = null;
	private String ciID = null;
	private String priorityID = null;
	private String categoryID = null;
	private String levelID = null;
	private String supportPlanID = null;
	private String accountID = null;
	private String saveOrder = null;
	private String siteId = null;
	private String colList = null;
	private String rowVal1 = null;
	private String rowVal2 = null;
	private String rowVal3 = null;
	private String rowVal4 = null;
	private String rowVal5 = null;
	private String rowVal6 = null;
	private String rowVal7 = null;
	private String rowVal8 = null;
	private String rowVal9 = null;
	private String rowVal10 = null;
	private String rowVal11 = null;
	private String rowVal12 = null;
	private String rowVal13 = null;
	private String rowVal14 = null;
	private String rowVal15 = null;
	private String rowVal16 = null;
	private String rowVal17 = null;
	private String rowVal18 = null;
	private String rowVal19 = null;
	private String rowVal20 = null;
	private String andor = null;
	private String rowName1 = null;
	private String rowName2 = null;
	private String rowName3 = null;
	private String rowName4 = null;
	private String rowName5 = null;
	private String rowName6 = null;
	private String rowName7 = null;
	private String rowName8 = null;
	private String rowName9 = null;
	private String rowName10 = null;
	private String rowName11 = null;
	private String rowName12 = null;
	private String rowName13 = null;
	private String rowName14 = null;
	private String rowName15 = null;
	private String rowName16 = null;
	private String rowName17 = null;
	private String rowName18 = null;
	private String rowName19 = null;
	private String rowName20 = null;

	public String getUpdateButton()
	{
		return updateButton;
	}

	public void setUpdateButton(String updateButtonArg)
	{
		this.updateButton = updateButtonArg;
	}

	public String getUpdateAndAddNew()
	{
		return updateAndAddNew;
	}

	public void setUpdateAndAddNew(String updateAndAddNewArg)
	{
		this.updateAndAddNew = updateAndAddNewArg;
	}

	public String getCancel()
	{
		return cancel;
	}

	public void setCancel(String cancelArg)
	{
		this.cancel = cancelArg;
	}

	public String getAddButton()
	{
		return addButton;
	}

	public void setAddButton(String addButtonArg)
	{
		this.addButton = addButtonArg;
	}

	public String getAddAndAddNew()
	{
		return addAndAddNew;
	}

	public void setAddAndAddNew(String addAndAddNewArg)
	{
		this.addAndAddNew = addAndAddNewArg;
	}

	public String getSlaID()
	{
		return slaID;
	}

	public void setSlaID(String slaIDArg)
	{
		this.slaID = slaIDArg;
	}

	public String getDivToShow()
	{
		return divToShow;
	}

	public void setDivToShow(String divToShowArg)
	{
		this.divToShow = divToShowArg;
	}

	public String getSlaName()
	{
		return slaName;
	}

	public void setSlaName(String slaNameArg)
	{
		this.slaName = slaNameArg;
	}

	public String getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(String isDeletedArg)
	{
		this.isDeleted = isDeletedArg;
	}

	public String getDueByDays()
	{
		return dueByDays;
	}

	public void setDueByDays(String dueByDaysArg)
	{
		this.dueByDays = dueByDaysArg;
	}

	public String getDueByHours()
	{
		return dueByHours;
	}

	public void setDueByHours(String dueByHoursArg)
	{
		this.dueByHours = dueByHoursArg;
	}

	public String getDueByMinutes()
	{
		return dueByMinutes;
	}

	public void setDueByMinutes(String dueByMinutesArg)
	{
		this.dueByMinutes = dueByMinutesArg;
	}

	public String getFrDueByDays()
	{
		return frDueByDays;
	}

	public void setFrDueByDays(String frDueByDaysArg)
	{
		this.frDueByDays = frDueByDaysArg;
	}

	public String getFrDueByHours()
	{
		return frDueByHours;
	}

	public void setFrDueByHours(String frDueByHoursArg)
	{
		this.frDueByHours = frDueByHoursArg;
	}

	public String getFrDueByMinutes()
	{
		return frDueByMinutes;
	}

	public void setFrDueByMinutes(String frDueByMinutesArg)
	{
		this.frDueByMinutes = frDueByMinutesArg;
	}

	public String getFrEnabled()
	{
		return frEnabled;
	}

	public void setFrEnabled(String frEnabledArg)
	{
		this.frEnabled = frEnabledArg;
	}

	public String getOverrideOperatingHours()
	{
		return overrideOperatingHours;
	}

	public void setOverrideOperatingHours(String overrideOperatingHoursArg)
	{
		this.overrideOperatingHours = overrideOperatingHoursArg;
	}

	public Boolean getOverrideHolidays()
	{
		return overrideHolidays;
	}

	public void setOverrideHolidays(Boolean overrideHolidaysArg)
	{
		this.overrideHolidays = overrideHolidaysArg;
	}

	public Boolean getOverrideWeekends()
	{
		return overrideWeekends;
	}

	public void setOverrideWeekends(Boolean overrideWeekendsArg)
	{
		this.overrideWeekends = overrideWeekendsArg;
	}

	public String getComments()
	{
		return comments;
	}

	public void setComments(String commentsArg)
	{
		this.comments = commentsArg;
	}

	public String getCheckbox0()
	{
		return checkbox0;
	}

	public void setCheckbox0(String checkbox0Arg)
	{
		this.checkbox0 = checkbox0Arg;
	}

	public String getSelected0()
	{
		return selected0;
	}

	public void setSelected0(String selected0Arg)
	{
		this.selected0 = selected0Arg;
	}

	public String getNotifyList0()
	{
		return notifyList0;
	}

	public void setNotifyList0(String notifyList0Arg)
	{
		this.notifyList0 = notifyList0Arg;
	}

	public String getEscalateBefore0()
	{
		return escalateBefore0;
	}

	public void setEscalateBefore0(String escalateBefore0Arg)
	{
		this.escalateBefore0 = escalateBefore0Arg;
	}

	public String getEscalateAfterDays0()
	{
		return escalateAfterDays0;
	}

	public void setEscalateAfterDays0(String escalateAfterDays0Arg)
	{
		this.escalateAfterDays0 = escalateAfterDays0Arg;
	}

	public String getEscalateAfterHours0()
	{
		return escalateAfterHours0;
	}

	public void setEscalateAfterHours0(String escalateAfterHours0Arg)
	{
		this.escalateAfterHours0 = escalateAfterHours0Arg;
	}

	public String getEscalateAfterMinutes0()
	{
		return escalateAfterMinutes0;
	}

	public void setEscalateAfterMinutes0(String escalateAfterMinutes0Arg)
	{
		this.escalateAfterMinutes0 = escalateAfterMinutes0Arg;
	}

	public String getCheckbox1()
	{
		return checkbox1;
	}

	public void setCheckbox1(String checkbox1Arg)
	{
		this.checkbox1 = checkbox1Arg;
	}

	public String getSelected1()
	{
		return selected1;
	}

	public void setSelected1(String selected1Arg)
	{
		this.selected1 = selected1Arg;
	}

	public String getNotifyList1()
	{
		return notifyList1;
	}

	public void setNotifyList1(String notifyList1Arg)
	{
		this.notifyList1 = notifyList1Arg;
	}

	public String getEscalateBefore1()
	{
		return escalateBefore1;
	}

	public void setEscalateBefore1(String escalateBefore1Arg)
	{
		this.escalateBefore1 = escalateBefore1Arg;
	}

	public String getEscalateAfterDays1()
	{
		return escalateAfterDays1;
	}

	public void setEscalateAfterDays1(String escalateAfterDays1Arg)
	{
		this.escalateAfterDays1 = escalateAfterDays1Arg;
	}

	public String getEscalateAfterHours1()
	{
		return escalateAfterHours1;
	}

	public void setEscalateAfterHours1(String escalateAfterHours1Arg)
	{
		this.escalateAfterHours1 = escalateAfterHours1Arg;
	}

	public String getEscalateAfterMinutes1()
	{
		return escalateAfterMinutes1;
	}

	public void setEscalateAfterMinutes1(String escalateAfterMinutes1Arg)
	{
		this.escalateAfterMinutes1 = escalateAfterMinutes1Arg;
	}

	public String getCheckbox2()
	{
		return checkbox2;
	}

	public void setCheckbox2(String checkbox2Arg)
	{
		this.checkbox2 = checkbox2Arg;
	}

	public String getSelected2()
	{
		return selected2;
	}

	public void setSelected2(String selected2Arg)
	{
		this.selected2 = selected2Arg;
	}

	public String getNotifyList2()
	{
		return notifyList2;
	}

	public void setNotifyList2(String notifyList2Arg)
	{
		this.notifyList2 = notifyList2Arg;
	}

	public String getEscalateBefore2()
	{
		return escalateBefore2;
	}

	public void setEscalateBefore2(String escalateBefore2Arg)
	{
		this.escalateBefore2 = escalateBefore2Arg;
	}

	public String getEscalateAfterDays2()
	{
		return escalateAfterDays2;
	}

	public void setEscalateAfterDays2(String escalateAfterDays2Arg)
	{
		this.escalateAfterDays2 = escalateAfterDays2Arg;
	}

	public String getEscalateAfterHours2()
	{
		return escalateAfterHours2;
	}

	public void setEscalateAfterHours2(String escalateAfterHours2Arg)
	{
		this.escalateAfterHours2 = escalateAfterHours2Arg;
	}

	public String getEscalateAfterMinutes2()
	{
		return escalateAfterMinutes2;
	}

	public void setEscalateAfterMinutes2(String escalateAfterMinutes2Arg)
	{
		this.escalateAfterMinutes2 = escalateAfterMinutes2Arg;
	}

	public String getCheckbox3()
	{
		return checkbox3;
	}

	public void setCheckbox3(String checkbox3Arg)
	{
		this.checkbox3 = checkbox3Arg;
	}

	public String getSelected3()
	{
		return selected3;
	}

	public void setSelected3(String selected3Arg)
	{
		this.selected3 = selected3Arg;
	}

	public String getNotifyList3()
	{
		return notifyList3;
	}

	public void setNotifyList3(String notifyList3Arg)
	{
		this.notifyList3 = notifyList3Arg;
	}

	public String getEscalateBefore3()
	{
		return escalateBefore3;
	}

	public void setEscalateBefore3(String escalateBefore3Arg)
	{
		this.escalateBefore3 = escalateBefore3Arg;
	}

	public String getEscalateAfterDays3()
	{
		return escalateAfterDays3;
	}

	public void setEscalateAfterDays3(String escalateAfterDays3Arg)
	{
		this.escalateAfterDays3 = escalateAfterDays3Arg;
	}

	public String getEscalateAfterHours3()
	{
		return escalateAfterHours3;
	}

	public void setEscalateAfterHours3(String escalateAfterHours3Arg)
	{
		this.escalateAfterHours3 = escalateAfterHours3Arg;
	}

	public String getEscalateAfterMinutes3()
	{
		return escalateAfterMinutes3;
	}

	public void setEscalateAfterMinutes3(String escalateAfterMinutes3Arg)
	{
		this.escalateAfterMinutes3 = escalateAfterMinutes3Arg;
	}

	public String getCheckbox4()
	{
		return checkbox4;
	}

	public void setCheckbox4(String checkbox4Arg)
	{
		this.checkbox4 = checkbox4Arg;
	}

	public String getSelected4()
	{
		return selected4;
	}

	public void setSelected4(String selected4Arg)
	{
		this.selected4 = selected4Arg;
	}

	public String getNotifyList4()
	{
		return notifyList4;
	}

	public void setNotifyList4(String notifyList4Arg)
	{
		this.notifyList4 = notifyList4Arg;
	}

	public String getEscalateBefore4()
	{
		return escalateBefore4;
	}

	public void setEscalateBefore4(String escalateBefore4Arg)
	{
		this.escalateBefore4 = escalateBefore4Arg;
	}

	public String getEscalateAfterDays4()
	{
		return escalateAfterDays4;
	}

	public void setEscalateAfterDays4(String escalateAfterDays4Arg)
	{
		this.escalateAfterDays4 = escalateAfterDays4Arg;
	}

	public String getEscalateAfterHours4()
	{
		return escalateAfterHours4;
	}

	public void setEscalateAfterHours4(String escalateAfterHours4Arg)
	{
		this.escalateAfterHours4 = escalateAfterHours4Arg;
	}

	public String getEscalateAfterMinutes4()
	{
		return escalateAfterMinutes4;
	}

	public void setEscalateAfterMinutes4(String escalateAfterMinutes4Arg)
	{
		this.escalateAfterMinutes4 = escalateAfterMinutes4Arg;
	}

	public String getFromDate()
	{
		return fromDate;
	}

	public void setFromDate(String fromDateArg)
	{
		this.fromDate = fromDateArg;
	}

	public String getToDate()
	{
		return toDate;
	}

	public void setToDate(String toDateArg)
	{
		this.toDate = toDateArg;
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userIDArg)
	{
		this.userID = userIDArg;
	}

	public String getDepartmentID()
	{
		return departmentID;
	}

	public void setDepartmentID(String departmentIDArg)
	{
		this.departmentID = departmentIDArg;
	}

	public String getCiID()
	{
		return ciID;
	}

	public void setCiID(String ciIDArg)
	{
		this.ciID = ciIDArg;
	}

	public String getPriorityID()
	{
		return priorityID;
	}

	public void setPriorityID(String priorityIDArg)
	{
		this.priorityID = priorityIDArg;
	}

	public String getCategoryID()
	{
		return categoryID;
	}

	public void setCategoryID(String categoryIDArg)
	{
		this.categoryID = categoryIDArg;
	}

	public String getLevelID()
	{
		return levelID;
	}

	public void setLevelID(String levelIDArg)
	{
		this.levelID = levelIDArg;
	}

	public String getSupportPlanID()
	{
		return supportPlanID;
	}

	public void setSupportPlanID(String supportPlanIDArg)
	{
		this.supportPlanID = supportPlanIDArg;
	}

	public String getAccountID()
	{
		return accountID;
	}

	public void setAccountID(String accountIDArg)
	{
		this.accountID = accountIDArg;
	}

	public String getSaveOrder()
	{
		return saveOrder;
	}

	public void setSaveOrder(String saveOrderArg)
	{
		this.saveOrder = saveOrderArg;
	}

	public String getSiteId()
	{
		return siteId;
	}

	public void setSiteId(String siteIdArg)
	{
		this.siteId = siteIdArg;
	}

	public String getColList()
	{
		return colList;
	}

	public void setColList(String colListArg)
	{
		this.colList = colListArg;
	}

	public String getRowVal1()
	{
		return rowVal1;
	}

	public void setRowVal1(String rowVal1Arg)
	{
		this.rowVal1 = rowVal1Arg;
	}

	public String getRowVal2()
	{
		return rowVal2;
	}

	public void setRowVal2(String rowVal2Arg)
	{
		this.rowVal2 = rowVal2Arg;
	}

	public String getRowVal3()
	{
		return rowVal3;
	}

	public void setRowVal3(String rowVal3Arg)
	{
		this.rowVal3 = rowVal3Arg;
	}

	public String getRowVal4()
	{
		return rowVal4;
	}

	public void setRowVal4(String rowVal4Arg)
	{
		this.rowVal4 = rowVal4Arg;
	}

	public String getRowVal5()
	{
		return rowVal5;
	}

	public void setRowVal5(String rowVal5Arg)
	{
		this.rowVal5 = rowVal5Arg;
	}

	public String getRowVal6()
	{
		return rowVal6;
	}

	public void setRowVal6(String rowVal6Arg)
	{
		this.rowVal6 = rowVal6Arg;
	}

	public String getRowVal7()
	{
		return rowVal7;
	}

	public void setRowVal7(String rowVal7Arg)
	{
		this.rowVal7 = rowVal7Arg;
	}

	public String getRowVal8()
	{
		return rowVal8;
	}

	public void setRowVal8(String rowVal8Arg)
	{
		this.rowVal8 = rowVal8Arg;
	}

	public String getRowVal9()
	{
		return rowVal9;
	}

	public void setRowVal9(String rowVal9Arg)
	{
		this.rowVal9 = rowVal9Arg;
	}

	public String getRowVal10()
	{
		return rowVal10;
	}

	public void setRowVal10(String rowVal10Arg)
	{
		this.rowVal10 = rowVal10Arg;
	}

	public String getRowVal11()
	{
		return rowVal11;
	}

	public void setRowVal11(String rowVal11Arg)
	{
		this.rowVal11 = rowVal11Arg;
	}

	public String getRowVal12()
	{
		return rowVal12;
	}

	public void setRowVal12(String rowVal12Arg)
	{
		this.rowVal12 = rowVal12Arg;
	}

	public String getRowVal13()
	{
		return rowVal13;
	}

	public void setRowVal13(String rowVal13Arg)
	{
		this.rowVal13 = rowVal13Arg;
	}

	public String getRowVal14()
	{
		return rowVal14;
	}

	public void setRowVal14(String rowVal14Arg)
	{
		this.rowVal14 = rowVal14Arg;
	}

	public String getRowVal15()
	{
		return rowVal15;
	}

	public void setRowVal15(String rowVal15Arg)
	{
		this.rowVal15 = rowVal15Arg;
	}

	public String getRowVal16()
	{
		return rowVal16;
	}

	public void setRowVal16(String rowVal16Arg)
	{
		this.rowVal16 = rowVal16Arg;
	}

	public String getRowVal17()
	{
		return rowVal17;
	}

	public void setRowVal17(String rowVal17Arg)
	{
		this.rowVal17 = rowVal17Arg;
	}

	public String getRowVal18()
	{
		return rowVal18;
	}

	public void setRowVal18(String rowVal18Arg)
	{
		this.rowVal18 = rowVal18Arg;
	}

	public String getRowVal19()
	{
		return rowVal19;
	}

	public void setRowVal19(String rowVal19Arg)
	{
		this.rowVal19 = rowVal19Arg;
	}

	public String getRowVal20()
	{
		return rowVal20;
	}

	public void setRowVal20(String rowVal20Arg)
	{
		this.rowVal20 = rowVal20Arg;
	}

	public String getAndor()
	{
		return andor;
	}

	public void setAndor(String andorArg)
	{
		this.andor = andorArg;
	}

	public String getRowName1()
	{
		return rowName1;
	}

	public void setRowName1(String rowName1Arg)
	{
		this.rowName1 = rowName1Arg;
	}

	public String getRowName2()
	{
		return rowName2;
	}

	public void setRowName2(String rowName2Arg)
	{
		this.rowName2 = rowName2Arg;
	}

	public String getRowName3()
	{
		return rowName3;
	}

	public void setRowName3(String rowName3Arg)
	{
		this.rowName3 = rowName3Arg;
	}

	public String getRowName4()
	{
		return rowName4;
	}

	public void setRowName4(String rowName4Arg)
	{
		this.rowName4 = rowName4Arg;
	}

	public String getRowName5()
	{
		return rowName5;
	}

	public void setRowName5(String rowName5Arg)
	{
		this.rowName5 = rowName5Arg;
	}

	public String getRowName6()
	{
		return rowName6;
	}

	public void setRowName6(String rowName6Arg)
	{
		this.rowName6 = rowName6Arg;
	}

	public String getRowName7()
	{
		return rowName7;
	}

	public void setRowName7(String rowName7Arg)
	{
		this.rowName7 = rowName7Arg;
	}

	public String getRowName8()
	{
		return rowName8;
	}

	public void setRowName8(String rowName8Arg)
	{
		this.rowName8 = rowName8Arg;
	}

	public String getRowName9()
	{
		return rowName9;
	}

	public void setRowName9(String rowName9Arg)
	{
		this.rowName9 = rowName9Arg;
	}

	public String getRowName10()
	{
		return rowName10;
	}

	public void setRowName10(String rowName10Arg)
	{
		this.rowName10 = rowName10Arg;
	}

	public String getRowName11()
	{
		return rowName11;
	}

	public void setRowName11(String rowName11Arg)
	{
		this.rowName11 = rowName11Arg;
	}

	public String getRowName12()
	{
		return rowName12;
	}

	public void setRowName12(String rowName12Arg)
	{
		this.rowName12 = rowName12Arg;
	}

	public String getRowName13()
	{
		return rowName13;
	}

	public void setRowName13(String rowName13Arg)
	{
		this.rowName13 = rowName13Arg;
	}

	public String getRowName14()
	{
		return rowName14;
	}

	public void setRowName14(String rowName14Arg)
	{
		this.rowName14 = rowName14Arg;
	}

	public String getRowName15()
	{
		return rowName15;
	}

	public void setRowName15(String rowName15Arg)
	{
		this.rowName15 = rowName15Arg;
	}

	public String getRowName16()
	{
		return rowName16;
	}

	public void setRowName16(String rowName16Arg)
	{
		this.rowName16 = rowName16Arg;
	}

	public String getRowName17()
	{
		return rowName17;
	}

	public void setRowName17(String rowName17Arg)
	{
		this.rowName17 = rowName17Arg;
	}

	public String getRowName18()
	{
		return rowName18;
	}

	public void setRowName18(String rowName18Arg)
	{
		this.rowName18 = rowName18Arg;
	}

	public String getRowName19()
	{
		return rowName19;
	}

	public void setRowName19(String rowName19Arg)
	{
		this.rowName19 = rowName19Arg;
	}

	public String getRowName20()
	{
		return rowName20;
	}

	public void setRowName20(String rowName20Arg)
	{
		this.rowName20 = rowName20Arg;
	}
}
