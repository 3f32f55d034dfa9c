package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class BusinessRuleDefForm extends ActionForm
{
	private String updateButton = null;
	private String updateAndAddNew = null;
	private String cancel = null;
	private String addButton = null;
	private String addAndAddNew = null;
	private String saveOrder = null;
	private String ruleID = null;
	private String siteId = null;
	private String colList = null;
	private String ruleName = null;
	private String description = null;
	private Boolean isDeactive = null;
	private Boolean continueToNextBR = null;
	private Boolean overrideWOValues = null;
	private String whenToExec = null;
	private String timeToExec = null;
	private Boolean notifyByEmail = null;
	private Boolean notifyBySMS = null;
	private String emailSubj = null;
	private String emailDesc = null;
	private String emailToTechListIds = null;
	private String smsSubj = null;
	private String smsDesc = null;
	private String smsToTechListIds = null;
	private String divToShow = null;
	private String emailToTechListNames = null;
	private String smsToTechListNames = null;
	private String rowActionVal1 = null;
	private String rowActionVal2 = null;
	private String rowActionVal3 = null;
	private String rowActionVal4 = null;
	private String rowActionVal5 = null;
	private String rowActionVal6 = null;
	private String rowActionVal7 = null;
	private String rowActionVal8 = null;
	private String rowActionVal9 = null;
	private String rowActionVal10 = null;
	private String rowActionVal11 = null;
	private String rowActionVal12 = null;
	private String rowActionVal13 = null;
	private String rowActionVal14 = null;
	private String rowActionVal15 = null;
	private String rowActionVal16 = null;
	private String rowActionVal17 = null;
	private String rowActionVal18 = null;
	private String rowActionVal19 = null;
	private String rowActionVal20 = null;
	private String ruleType = null;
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
	private String rowActionName1 = null;
	private String rowActionName2 = null;
	private String rowActionName3 = null;
	private String rowActionName4 = null;
	private String rowActionName5 = null;
	private String rowActionName6 = null;
	private String rowActionName7 = null;
	private String rowActionName8 = null;
	private String rowActionName9 = null;
	private String rowActionName10 = null;
	private String rowActionName11 = null;
	private String rowActionName12 = null;
	private String rowActionName13 = null;
	private String rowActionName14 = null;
	private String rowActionName15 = null;
	private String rowActionName16 = null;
	private String rowActionName17 = null;
	private String rowActionName18 = null;
	private String rowActionName19 = null;
	private String rowActionName20 = null;
	private String andor = null;
	private String rowCondVal1 = null;
	private String rowCondVal2 = null;
	private String rowCondVal3 = null;
	private String rowCondVal4 = null;
	private String rowCondVal5 = null;
	private String rowCondVal6 = null;
	private String rowCondVal7 = null;
	private String rowCondVal8 = null;
	private String rowCondVal9 = null;
	private String rowCondVal10 = null;
	private String rowCondVal11 = null;
	private String rowCondVal12 = null;
	private String rowCondVal13 = null;
	private String rowCondVal14 = null;
	private String rowCondVal15 = null;
	private String rowCondVal16 = null;
	private String rowCondVal17 = null;
	private String rowCondVal18 = null;
	private String rowCondVal19 = null;
	private String rowCondVal20 = null;
	private String rowCond1 = null;
	private String rowCond2 = null;
	private String rowCond3 = null;
	private String rowCond4 = null;
	private String rowCond5 = null;
	private String rowCond6 = null;
	private String rowCond7 = null;
	private String rowCond8 = null;
	private String rowCond9 = null;
	private String rowCond10 = null;
	private String rowCond11 = null;
	private String rowCond12 = null;
	private String rowCond13 = null;
	private String rowCond14 = null;
	private String rowCond15 = null;
	private String rowCond16 = null;
	private String rowCond17 = null;
	private String rowCond18 = null;
	private String rowCond19 = null;
	private String rowCond20 = null;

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

	public String getSaveOrder()
	{
		return saveOrder;
	}

	public void setSaveOrder(String saveOrderArg)
	{
		this.saveOrder = saveOrderArg;
	}

	public String getRuleID()
	{
		return ruleID;
	}

	public void setRuleID(String ruleIDArg)
	{
		this.ruleID = ruleIDArg;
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

	public String getRuleName()
	{
		return ruleName;
	}

	public void setRuleName(String ruleNameArg)
	{
		this.ruleName = ruleNameArg;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String descriptionArg)
	{
		this.description = descriptionArg;
	}

	public Boolean getIsDeactive()
	{
		return isDeactive;
	}

	public void setIsDeactive(Boolean isDeactiveArg)
	{
		this.isDeactive = isDeactiveArg;
	}

	public Boolean getContinueToNextBR()
	{
		return continueToNextBR;
	}

	public void setContinueToNextBR(Boolean continueToNextBRArg)
	{
		this.continueToNextBR = continueToNextBRArg;
	}

	public Boolean getOverrideWOValues()
	{
		return overrideWOValues;
	}

	public void setOverrideWOValues(Boolean overrideWOValuesArg)
	{
		this.overrideWOValues = overrideWOValuesArg;
	}

	public String getWhenToExec()
	{
		return whenToExec;
	}

	public void setWhenToExec(String whenToExecArg)
	{
		this.whenToExec = whenToExecArg;
	}

	public String getTimeToExec()
	{
		return timeToExec;
	}

	public void setTimeToExec(String timeToExecArg)
	{
		this.timeToExec = timeToExecArg;
	}

	public Boolean getNotifyByEmail()
	{
		return notifyByEmail;
	}

	public void setNotifyByEmail(Boolean notifyByEmailArg)
	{
		this.notifyByEmail = notifyByEmailArg;
	}

	public Boolean getNotifyBySMS()
	{
		return notifyBySMS;
	}

	public void setNotifyBySMS(Boolean notifyBySMSArg)
	{
		this.notifyBySMS = notifyBySMSArg;
	}

	public String getEmailSubj()
	{
		return emailSubj;
	}

	public void setEmailSubj(String emailSubjArg)
	{
		this.emailSubj = emailSubjArg;
	}

	public String getEmailDesc()
	{
		return emailDesc;
	}

	public void setEmailDesc(String emailDescArg)
	{
		this.emailDesc = emailDescArg;
	}

	public String getEmailToTechListIds()
	{
		return emailToTechListIds;
	}

	public void setEmailToTechListIds(String emailToTechListIdsArg)
	{
		this.emailToTechListIds = emailToTechListIdsArg;
	}

	public String getSmsSubj()
	{
		return smsSubj;
	}

	public void setSmsSubj(String smsSubjArg)
	{
		this.smsSubj = smsSubjArg;
	}

	public String getSmsDesc()
	{
		return smsDesc;
	}

	public void setSmsDesc(String smsDescArg)
	{
		this.smsDesc = smsDescArg;
	}

	public String getSmsToTechListIds()
	{
		return smsToTechListIds;
	}

	public void setSmsToTechListIds(String smsToTechListIdsArg)
	{
		this.smsToTechListIds = smsToTechListIdsArg;
	}

	public String getDivToShow()
	{
		return divToShow;
	}

	public void setDivToShow(String divToShowArg)
	{
		this.divToShow = divToShowArg;
	}

	public String getEmailToTechListNames()
	{
		return emailToTechListNames;
	}

	public void setEmailToTechListNames(String emailToTechListNamesArg)
	{
		this.emailToTechListNames = emailToTechListNamesArg;
	}

	public String getSmsToTechListNames()
	{
		return smsToTechListNames;
	}

	public void setSmsToTechListNames(String smsToTechListNamesArg)
	{
		this.smsToTechListNames = smsToTechListNamesArg;
	}

	public String getRowActionVal1()
	{
		return rowActionVal1;
	}

	public void setRowActionVal1(String rowActionVal1Arg)
	{
		this.rowActionVal1 = rowActionVal1Arg;
	}

	public String getRowActionVal2()
	{
		return rowActionVal2;
	}

	public void setRowActionVal2(String rowActionVal2Arg)
	{
		this.rowActionVal2 = rowActionVal2Arg;
	}

	public String getRowActionVal3()
	{
		return rowActionVal3;
	}

	public void setRowActionVal3(String rowActionVal3Arg)
	{
		this.rowActionVal3 = rowActionVal3Arg;
	}

	public String getRowActionVal4()
	{
		return rowActionVal4;
	}

	public void setRowActionVal4(String rowActionVal4Arg)
	{
		this.rowActionVal4 = rowActionVal4Arg;
	}

	public String getRowActionVal5()
	{
		return rowActionVal5;
	}

	public void setRowActionVal5(String rowActionVal5Arg)
	{
		this.rowActionVal5 = rowActionVal5Arg;
	}

	public String getRowActionVal6()
	{
		return rowActionVal6;
	}

	public void setRowActionVal6(String rowActionVal6Arg)
	{
		this.rowActionVal6 = rowActionVal6Arg;
	}

	public String getRowActionVal7()
	{
		return rowActionVal7;
	}

	public void setRowActionVal7(String rowActionVal7Arg)
	{
		this.rowActionVal7 = rowActionVal7Arg;
	}

	public String getRowActionVal8()
	{
		return rowActionVal8;
	}

	public void setRowActionVal8(String rowActionVal8Arg)
	{
		this.rowActionVal8 = rowActionVal8Arg;
	}

	public String getRowActionVal9()
	{
		return rowActionVal9;
	}

	public void setRowActionVal9(String rowActionVal9Arg)
	{
		this.rowActionVal9 = rowActionVal9Arg;
	}

	public String getRowActionVal10()
	{
		return rowActionVal10;
	}

	public void setRowActionVal10(String rowActionVal10Arg)
	{
		this.rowActionVal10 = rowActionVal10Arg;
	}

	public String getRowActionVal11()
	{
		return rowActionVal11;
	}

	public void setRowActionVal11(String rowActionVal11Arg)
	{
		this.rowActionVal11 = rowActionVal11Arg;
	}

	public String getRowActionVal12()
	{
		return rowActionVal12;
	}

	public void setRowActionVal12(String rowActionVal12Arg)
	{
		this.rowActionVal12 = rowActionVal12Arg;
	}

	public String getRowActionVal13()
	{
		return rowActionVal13;
	}

	public void setRowActionVal13(String rowActionVal13Arg)
	{
		this.rowActionVal13 = rowActionVal13Arg;
	}

	public String getRowActionVal14()
	{
		return rowActionVal14;
	}

	public void setRowActionVal14(String rowActionVal14Arg)
	{
		this.rowActionVal14 = rowActionVal14Arg;
	}

	public String getRowActionVal15()
	{
		return rowActionVal15;
	}

	public void setRowActionVal15(String rowActionVal15Arg)
	{
		this.rowActionVal15 = rowActionVal15Arg;
	}

	public String getRowActionVal16()
	{
		return rowActionVal16;
	}

	public void setRowActionVal16(String rowActionVal16Arg)
	{
		this.rowActionVal16 = rowActionVal16Arg;
	}

	public String getRowActionVal17()
	{
		return rowActionVal17;
	}

	public void setRowActionVal17(String rowActionVal17Arg)
	{
		this.rowActionVal17 = rowActionVal17Arg;
	}

	public String getRowActionVal18()
	{
		return rowActionVal18;
	}

	public void setRowActionVal18(String rowActionVal18Arg)
	{
		this.rowActionVal18 = rowActionVal18Arg;
	}

	public String getRowActionVal19()
	{
		return rowActionVal19;
	}

	public void setRowActionVal19(String rowActionVal19Arg)
	{
		this.rowActionVal19 = rowActionVal19Arg;
	}

	public String getRowActionVal20()
	{
		return rowActionVal20;
	}

	public void setRowActionVal20(String rowActionVal20Arg)
	{
		this.rowActionVal20 = rowActionVal20Arg;
	}

	public String getRuleType()
	{
		return ruleType;
	}

	public void setRuleType(String ruleTypeArg)
	{
		this.ruleType = ruleTypeArg;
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

	public String getRowActionName1()
	{
		return rowActionName1;
	}

	public void setRowActionName1(String rowActionName1Arg)
	{
		this.rowActionName1 = rowActionName1Arg;
	}

	public String getRowActionName2()
	{
		return rowActionName2;
	}

	public void setRowActionName2(String rowActionName2Arg)
	{
		this.rowActionName2 = rowActionName2Arg;
	}

	public String getRowActionName3()
	{
		return rowActionName3;
	}

	public void setRowActionName3(String rowActionName3Arg)
	{
		this.rowActionName3 = rowActionName3Arg;
	}

	public String getRowActionName4()
	{
		return rowActionName4;
	}

	public void setRowActionName4(String rowActionName4Arg)
	{
		this.rowActionName4 = rowActionName4Arg;
	}

	public String getRowActionName5()
	{
		return rowActionName5;
	}

	public void setRowActionName5(String rowActionName5Arg)
	{
		this.rowActionName5 = rowActionName5Arg;
	}

	public String getRowActionName6()
	{
		return rowActionName6;
	}

	public void setRowActionName6(String rowActionName6Arg)
	{
		this.rowActionName6 = rowActionName6Arg;
	}

	public String getRowActionName7()
	{
		return rowActionName7;
	}

	public void setRowActionName7(String rowActionName7Arg)
	{
		this.rowActionName7 = rowActionName7Arg;
	}

	public String getRowActionName8()
	{
		return rowActionName8;
	}

	public void setRowActionName8(String rowActionName8Arg)
	{
		this.rowActionName8 = rowActionName8Arg;
	}

	public String getRowActionName9()
	{
		return rowActionName9;
	}

	public void setRowActionName9(String rowActionName9Arg)
	{
		this.rowActionName9 = rowActionName9Arg;
	}

	public String getRowActionName10()
	{
		return rowActionName10;
	}

	public void setRowActionName10(String rowActionName10Arg)
	{
		this.rowActionName10 = rowActionName10Arg;
	}

	public String getRowActionName11()
	{
		return rowActionName11;
	}

	public void setRowActionName11(String rowActionName11Arg)
	{
		this.rowActionName11 = rowActionName11Arg;
	}

	public String getRowActionName12()
	{
		return rowActionName12;
	}

	public void setRowActionName12(String rowActionName12Arg)
	{
		this.rowActionName12 = rowActionName12Arg;
	}

	public String getRowActionName13()
	{
		return rowActionName13;
	}

	public void setRowActionName13(String rowActionName13Arg)
	{
		this.rowActionName13 = rowActionName13Arg;
	}

	public String getRowActionName14()
	{
		return rowActionName14;
	}

	public void setRowActionName14(String rowActionName14Arg)
	{
		this.rowActionName14 = rowActionName14Arg;
	}

	public String getRowActionName15()
	{
		return rowActionName15;
	}

	public void setRowActionName15(String rowActionName15Arg)
	{
		this.rowActionName15 = rowActionName15Arg;
	}

	public String getRowActionName16()
	{
		return rowActionName16;
	}

	public void setRowActionName16(String rowActionName16Arg)
	{
		this.rowActionName16 = rowActionName16Arg;
	}

	public String getRowActionName17()
	{
		return rowActionName17;
	}

	public void setRowActionName17(String rowActionName17Arg)
	{
		this.rowActionName17 = rowActionName17Arg;
	}

	public String getRowActionName18()
	{
		return rowActionName18;
	}

	public void setRowActionName18(String rowActionName18Arg)
	{
		this.rowActionName18 = rowActionName18Arg;
	}

	public String getRowActionName19()
	{
		return rowActionName19;
	}

	public void setRowActionName19(String rowActionName19Arg)
	{
		this.rowActionName19 = rowActionName19Arg;
	}

	public String getRowActionName20()
	{
		return rowActionName20;
	}

	public void setRowActionName20(String rowActionName20Arg)
	{
		this.rowActionName20 = rowActionName20Arg;
	}

	public String getAndor()
	{
		return andor;
	}

	public void setAndor(String andorArg)
	{
		this.andor = andorArg;
	}

	public String getRowCondVal1()
	{
		return rowCondVal1;
	}

	public void setRowCondVal1(String rowCondVal1Arg)
	{
		this.rowCondVal1 = rowCondVal1Arg;
	}

	public String getRowCondVal2()
	{
		return rowCondVal2;
	}

	public void setRowCondVal2(String rowCondVal2Arg)
	{
		this.rowCondVal2 = rowCondVal2Arg;
	}

	public String getRowCondVal3()
	{
		return rowCondVal3;
	}

	public void setRowCondVal3(String rowCondVal3Arg)
	{
		this.rowCondVal3 = rowCondVal3Arg;
	}

	public String getRowCondVal4()
	{
		return rowCondVal4;
	}

	public void setRowCondVal4(String rowCondVal4Arg)
	{
		this.rowCondVal4 = rowCondVal4Arg;
	}

	public String getRowCondVal5()
	{
		return rowCondVal5;
	}

	public void setRowCondVal5(String rowCondVal5Arg)
	{
		this.rowCondVal5 = rowCondVal5Arg;
	}

	public String getRowCondVal6()
	{
		return rowCondVal6;
	}

	public void setRowCondVal6(String rowCondVal6Arg)
	{
		this.rowCondVal6 = rowCondVal6Arg;
	}

	public String getRowCondVal7()
	{
		return rowCondVal7;
	}

	public void setRowCondVal7(String rowCondVal7Arg)
	{
		this.rowCondVal7 = rowCondVal7Arg;
	}

	public String getRowCondVal8()
	{
		return rowCondVal8;
	}

	public void setRowCondVal8(String rowCondVal8Arg)
	{
		this.rowCondVal8 = rowCondVal8Arg;
	}

	public String getRowCondVal9()
	{
		return rowCondVal9;
	}

	public void setRowCondVal9(String rowCondVal9Arg)
	{
		this.rowCondVal9 = rowCondVal9Arg;
	}

	public String getRowCondVal10()
	{
		return rowCondVal10;
	}

	public void setRowCondVal10(String rowCondVal10Arg)
	{
		this.rowCondVal10 = rowCondVal10Arg;
	}

	public String getRowCondVal11()
	{
		return rowCondVal11;
	}

	public void setRowCondVal11(String rowCondVal11Arg)
	{
		this.rowCondVal11 = rowCondVal11Arg;
	}

	public String getRowCondVal12()
	{
		return rowCondVal12;
	}

	public void setRowCondVal12(String rowCondVal12Arg)
	{
		this.rowCondVal12 = rowCondVal12Arg;
	}

	public String getRowCondVal13()
	{
		return rowCondVal13;
	}

	public void setRowCondVal13(String rowCondVal13Arg)
	{
		this.rowCondVal13 = rowCondVal13Arg;
	}

	public String getRowCondVal14()
	{
		return rowCondVal14;
	}

	public void setRowCondVal14(String rowCondVal14Arg)
	{
		this.rowCondVal14 = rowCondVal14Arg;
	}

	public String getRowCondVal15()
	{
		return rowCondVal15;
	}

	public void setRowCondVal15(String rowCondVal15Arg)
	{
		this.rowCondVal15 = rowCondVal15Arg;
	}

	public String getRowCondVal16()
	{
		return rowCondVal16;
	}

	public void setRowCondVal16(String rowCondVal16Arg)
	{
		this.rowCondVal16 = rowCondVal16Arg;
	}

	public String getRowCondVal17()
	{
		return rowCondVal17;
	}

	public void setRowCondVal17(String rowCondVal17Arg)
	{
		this.rowCondVal17 = rowCondVal17Arg;
	}

	public String getRowCondVal18()
	{
		return rowCondVal18;
	}

	public void setRowCondVal18(String rowCondVal18Arg)
	{
		this.rowCondVal18 = rowCondVal18Arg;
	}

	public String getRowCondVal19()
	{
		return rowCondVal19;
	}

	public void setRowCondVal19(String rowCondVal19Arg)
	{
		this.rowCondVal19 = rowCondVal19Arg;
	}

	public String getRowCondVal20()
	{
		return rowCondVal20;
	}

	public void setRowCondVal20(String rowCondVal20Arg)
	{
		this.rowCondVal20 = rowCondVal20Arg;
	}

	public String getRowCond1()
	{
		return rowCond1;
	}

	public void setRowCond1(String rowCond1Arg)
	{
		this.rowCond1 = rowCond1Arg;
	}

	public String getRowCond2()
	{
		return rowCond2;
	}

	public void setRowCond2(String rowCond2Arg)
	{
		this.rowCond2 = rowCond2Arg;
	}

	public String getRowCond3()
	{
		return rowCond3;
	}

	public void setRowCond3(String rowCond3Arg)
	{
		this.rowCond3 = rowCond3Arg;
	}

	public String getRowCond4()
	{
		return rowCond4;
	}

	public void setRowCond4(String rowCond4Arg)
	{
		this.rowCond4 = rowCond4Arg;
	}

	public String getRowCond5()
	{
		return rowCond5;
	}

	public void setRowCond5(String rowCond5Arg)
	{
		this.rowCond5 = rowCond5Arg;
	}

	public String getRowCond6()
	{
		return rowCond6;
	}

	public void setRowCond6(String rowCond6Arg)
	{
		this.rowCond6 = rowCond6Arg;
	}

	public String getRowCond7()
	{
		return rowCond7;
	}

	public void setRowCond7(String rowCond7Arg)
	{
		this.rowCond7 = rowCond7Arg;
	}

	public String getRowCond8()
	{
		return rowCond8;
	}

	public void setRowCond8(String rowCond8Arg)
	{
		this.rowCond8 = rowCond8Arg;
	}

	public String getRowCond9()
	{
		return rowCond9;
	}

	public void setRowCond9(String rowCond9Arg)
	{
		this.rowCond9 = rowCond9Arg;
	}

	public String getRowCond10()
	{
		return rowCond10;
	}

	public void setRowCond10(String rowCond10Arg)
	{
		this.rowCond10 = rowCond10Arg;
	}

	public String getRowCond11()
	{
		return rowCond11;
	}

	public void setRowCond11(String rowCond11Arg)
	{
		this.rowCond11 = rowCond11Arg;
	}

	public String getRowCond12()
	{
		return rowCond12;
	}

	public void setRowCond12(String rowCond12Arg)
	{
		this.rowCond12 = rowCond12Arg;
	}

	public String getRowCond13()
	{
		return rowCond13;
	}

	public void setRowCond13(String rowCond13Arg)
	{
		this.rowCond13 = rowCond13Arg;
	}

	public String getRowCond14()
	{
		return rowCond14;
	}

	public void setRowCond14(String rowCond14Arg)
	{
		this.rowCond14 = rowCond14Arg;
	}

	public String getRowCond15()
	{
		return rowCond15;
	}

	public void setRowCond15(String rowCond15Arg)
	{
		this.rowCond15 = rowCond15Arg;
	}

	public String getRowCond16()
	{
		return rowCond16;
	}

	public void setRowCond16(String rowCond16Arg)
	{
		this.rowCond16 = rowCond16Arg;
	}

	public String getRowCond17()
	{
		return rowCond17;
	}

	public void setRowCond17(String rowCond17Arg)
	{
		this.rowCond17 = rowCond17Arg;
	}

	public String getRowCond18()
	{
		return rowCond18;
	}

	public void setRowCond18(String rowCond18Arg)
	{
		this.rowCond18 = rowCond18Arg;
	}

	public String getRowCond19()
	{
		return rowCond19;
	}

	public void setRowCond19(String rowCond19Arg)
	{
		this.rowCond19 = rowCond19Arg;
	}

	public String getRowCond20()
	{
		return rowCond20;
	}

	public void setRowCond20(String rowCond20Arg)
	{
		this.rowCond20 = rowCond20Arg;
	}
}
