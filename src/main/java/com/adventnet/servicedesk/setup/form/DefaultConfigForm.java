package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class DefaultConfigForm extends ActionForm
{
	private String submit = null;
	private String defModule = null;
	private String property1 = null;
	private String property2 = null;
	private String property3 = null;
	private String property4 = null;
	private String property5 = null;
	private String property6 = null;
	private String property7 = null;
	private String property8 = null;
	private String property9 = null;
	private String property12 = null;
	private String property15 = null;
	private String property16 = null;
	private String property19 = null;
	private String property20 = null;
	private String property22 = null;
	private String emailTechNewReq = null;
	private String smsTechNewReq = null;
	private String selected = null;
	private String selectedError = null;
	private String emailReqOnUpdate = null;
	private String emailReqOnLoginInfo = null;
	private String emailReqOnThread = null;
	private String emailTechOnThread = null;
	private boolean emailTechOnRequesterEdit;
	private String emailTechOnUnpickedQReq = null;
	private String emailTechOnQAdd = null;
	private String emailTechOnQEdit = null;
	private String emailCCUserRecReceived = null;
	private String emailCCUserRecResolved = null;
	private String emailCCUserRecClosed = null;
	private String enableSurvey = null;
	private String surveyMode = null;
	private String surFrequency1 = null;
	private String surFrequency2 = null;
	private String message = null;
	private String sender = null;
	private String succMessage = null;
	private String failMessage = null;
	private String thankMessage = null;
	private String terms = null;
	private String signingAuthority = null;
	private String groupProperty = null;
	private String surveyDescription = null;
	private String excludeTechnician = null;
	private String defaultImpact = null;
	private String defaultRequestType = null;
	private String defaultUrgency = null;
	private String leaveApplyGroupNotify = null;
	private String leaveCancelGroupNotify = null;
	private String emailShareTech = null;
	private String emailShareUser = null;
	private String notifyList = null;
	private String selectedCloseNotify = null;
	private String requestCloseNotifyList = null;
	private String emailSystemError = null;
	private String errorNotifyList = null;
	private String leaveCancelAdminNotify = null;
	private String leaveApplyAdminNotify = null;
	private String leaveList = null;
	private String selectedLeave = null;
	// the notifications that DefaultConfigAction sets enabled by their setters' names
	private String emailRequesterOnResolved = null;
	private String emailTechOnReqReopen = null;
	private String taskAssign = null;
	private String taskClose = null;
	private String emailTechOnReqClose = null;
	private String emaildeptaskclose = null;
	private String updateDCTask = null;
	private String waitingRequester = null;
	private String waitingEditor = null;
	private String emailReqOnAssignTech = null;
	private String updatedRequester = null;
	private String updatedTechnician = null;
	private String cancelledEditor = null;
	private String modifiedEditor = null;
	private String modifiedRequester = null;
	private String notifyReqOnTechMail = null;
	private String emailCCReqReply = null;

	public String getSubmit()
	{
		return submit;
	}

	public void setSubmit(String submitArg)
	{
		this.submit = submitArg;
	}

	public String getDefModule()
	{
		return defModule;
	}

	public void setDefModule(String defModuleArg)
	{
		this.defModule = defModuleArg;
	}

	public String getProperty1()
	{
		return property1;
	}

	public void setProperty1(String property1Arg)
	{
		this.property1 = property1Arg;
	}

	public String getProperty2()
	{
		return property2;
	}

	public void setProperty2(String property2Arg)
	{
		this.property2 = property2Arg;
	}

	public String getProperty3()
	{
		return property3;
	}

	public void setProperty3(String property3Arg)
	{
		this.property3 = property3Arg;
	}

	public String getProperty4()
	{
		return property4;
	}

	public void setProperty4(String property4Arg)
	{
		this.property4 = property4Arg;
	}

	public String getProperty5()
	{
		return property5;
	}

	public void setProperty5(String property5Arg)
	{
		this.property5 = property5Arg;
	}

	public String getProperty6()
	{
		return property6;
	}

	public void setProperty6(String property6Arg)
	{
		this.property6 = property6Arg;
	}

	public String getProperty7()
	{
		return property7;
	}

	public void setProperty7(String property7Arg)
	{
		this.property7 = property7Arg;
	}

	public String getProperty8()
	{
		return property8;
	}

	public void setProperty8(String property8Arg)
	{
		this.property8 = property8Arg;
	}

	public String getProperty9()
	{
		return property9;
	}

	public void setProperty9(String property9Arg)
	{
		this.property9 = property9Arg;
	}

	public String getProperty12()
	{
		return property12;
	}

	public void setProperty12(String property12Arg)
	{
		this.property12 = property12Arg;
	}

	public String getProperty15()
	{
		return property15;
	}

	public void setProperty15(String property15Arg)
	{
		this.property15 = property15Arg;
	}

	public String getProperty16()
	{
		return property16;
	}

	public void setProperty16(String property16Arg)
	{
		this.property16 = property16Arg;
	}

	public String getProperty19()
	{
		return property19;
	}

	public void setProperty19(String property19Arg)
	{
		this.property19 = property19Arg;
	}

	public String getProperty20()
	{
		return property20;
	}

	public void setProperty20(String property20Arg)
	{
		this.property20 = property20Arg;
	}

	public String getProperty22()
	{
		return property22;
	}

	public void setProperty22(String property22Arg)
	{
		this.property22 = property22Arg;
	}

	public String getEmailTechNewReq()
	{
		return emailTechNewReq;
	}

	public void setEmailTechNewReq(String emailTechNewReqArg)
	{
		this.emailTechNewReq = emailTechNewReqArg;
	}

	public String getSmsTechNewReq()
	{
		return smsTechNewReq;
	}

	public void setSmsTechNewReq(String smsTechNewReqArg)
	{
		this.smsTechNewReq = smsTechNewReqArg;
	}

	public String getSelected()
	{
		return selected;
	}

	public void setSelected(String selectedArg)
	{
		this.selected = selectedArg;
	}

	public String getSelectedError()
	{
		return selectedError;
	}

	public void setSelectedError(String selectedErrorArg)
	{
		this.selectedError = selectedErrorArg;
	}

	public String getEmailReqOnUpdate()
	{
		return emailReqOnUpdate;
	}

	public void setEmailReqOnUpdate(String emailReqOnUpdateArg)
	{
		this.emailReqOnUpdate = emailReqOnUpdateArg;
	}

	public String getEmailReqOnLoginInfo()
	{
		return emailReqOnLoginInfo;
	}

	public void setEmailReqOnLoginInfo(String emailReqOnLoginInfoArg)
	{
		this.emailReqOnLoginInfo = emailReqOnLoginInfoArg;
	}

	public String getEmailReqOnThread()
	{
		return emailReqOnThread;
	}

	public void setEmailReqOnThread(String emailReqOnThreadArg)
	{
		this.emailReqOnThread = emailReqOnThreadArg;
	}

	public String getEmailTechOnThread()
	{
		return emailTechOnThread;
	}

	public void setEmailTechOnThread(String emailTechOnThreadArg)
	{
		this.emailTechOnThread = emailTechOnThreadArg;
	}

	public boolean getEmailTechOnRequesterEdit()
	{
		return emailTechOnRequesterEdit;
	}

	public void setEmailTechOnRequesterEdit(boolean emailTechOnRequesterEditArg)
	{
		this.emailTechOnRequesterEdit = emailTechOnRequesterEditArg;
	}

	public String getEmailTechOnUnpickedQReq()
	{
		return emailTechOnUnpickedQReq;
	}

	public void setEmailTechOnUnpickedQReq(String emailTechOnUnpickedQReqArg)
	{
		this.emailTechOnUnpickedQReq = emailTechOnUnpickedQReqArg;
	}

	public String getEmailTechOnQAdd()
	{
		return emailTechOnQAdd;
	}

	public void setEmailTechOnQAdd(String emailTechOnQAddArg)
	{
		this.emailTechOnQAdd = emailTechOnQAddArg;
	}

	public String getEmailTechOnQEdit()
	{
		return emailTechOnQEdit;
	}

	public void setEmailTechOnQEdit(String emailTechOnQEditArg)
	{
		this.emailTechOnQEdit = emailTechOnQEditArg;
	}

	public String getEmailCCUserRecReceived()
	{
		return emailCCUserRecReceived;
	}

	public void setEmailCCUserRecReceived(String emailCCUserRecReceivedArg)
	{
		this.emailCCUserRecReceived = emailCCUserRecReceivedArg;
	}

	public String getEmailCCUserRecResolved()
	{
		return emailCCUserRecResolved;
	}

	public void setEmailCCUserRecResolved(String emailCCUserRecResolvedArg)
	{
		this.emailCCUserRecResolved = emailCCUserRecResolvedArg;
	}

	public String getEmailCCUserRecClosed()
	{
		return emailCCUserRecClosed;
	}

	public void setEmailCCUserRecClosed(String emailCCUserRecClosedArg)
	{
		this.emailCCUserRecClosed = emailCCUserRecClosedArg;
	}

	public String getEnableSurvey()
	{
		return enableSurvey;
	}

	public void setEnableSurvey(String enableSurveyArg)
	{
		this.enableSurvey = enableSurveyArg;
	}

	public String getSurveyMode()
	{
		return surveyMode;
	}

	public void setSurveyMode(String surveyModeArg)
	{
		this.surveyMode = surveyModeArg;
	}

	public String getSurFrequency1()
	{
		return surFrequency1;
	}

	public void setSurFrequency1(String surFrequency1Arg)
	{
		this.surFrequency1 = surFrequency1Arg;
	}

	public String getSurFrequency2()
	{
		return surFrequency2;
	}

	public void setSurFrequency2(String surFrequency2Arg)
	{
		this.surFrequency2 = surFrequency2Arg;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String messageArg)
	{
		this.message = messageArg;
	}

	public String getSender()
	{
		return sender;
	}

	public void setSender(String senderArg)
	{
		this.sender = senderArg;
	}

	public String getSuccMessage()
	{
		return succMessage;
	}

	public void setSuccMessage(String succMessageArg)
	{
		this.succMessage = succMessageArg;
	}

	public String getFailMessage()
	{
		return failMessage;
	}

	public void setFailMessage(String failMessageArg)
	{
		this.failMessage = failMessageArg;
	}

	public String getThankMessage()
	{
		return thankMessage;
	}

	public void setThankMessage(String thankMessageArg)
	{
		this.thankMessage = thankMessageArg;
	}

	public String getTerms()
	{
		return terms;
	}

	public void setTerms(String termsArg)
	{
		this.terms = termsArg;
	}

	public String getSigningAuthority()
	{
		return signingAuthority;
	}

	public void setSigningAuthority(String signingAuthorityArg)
	{
		this.signingAuthority = signingAuthorityArg;
	}

	public String getGroupProperty()
	{
		return groupProperty;
	}

	public void setGroupProperty(String groupPropertyArg)
	{
		this.groupProperty = groupPropertyArg;
	}

	public String getSurveyDescription()
	{
		return surveyDescription;
	}

	public void setSurveyDescription(String surveyDescriptionArg)
	{
		this.surveyDescription = surveyDescriptionArg;
	}

	public String getExcludeTechnician()
	{
		return excludeTechnician;
	}

	public void setExcludeTechnician(String excludeTechnicianArg)
	{
		this.excludeTechnician = excludeTechnicianArg;
	}

	public String getDefaultImpact()
	{
		return defaultImpact;
	}

	public void setDefaultImpact(String defaultImpactArg)
	{
		this.defaultImpact = defaultImpactArg;
	}

	public String getDefaultRequestType()
	{
		return defaultRequestType;
	}

	public void setDefaultRequestType(String defaultRequestTypeArg)
	{
		this.defaultRequestType = defaultRequestTypeArg;
	}

	public String getDefaultUrgency()
	{
		return defaultUrgency;
	}

	public void setDefaultUrgency(String defaultUrgencyArg)
	{
		this.defaultUrgency = defaultUrgencyArg;
	}

	public String getLeaveApplyGroupNotify()
	{
		return leaveApplyGroupNotify;
	}

	public void setLeaveApplyGroupNotify(String leaveApplyGroupNotifyArg)
	{
		this.leaveApplyGroupNotify = leaveApplyGroupNotifyArg;
	}

	public String getLeaveCancelGroupNotify()
	{
		return leaveCancelGroupNotify;
	}

	public void setLeaveCancelGroupNotify(String leaveCancelGroupNotifyArg)
	{
		this.leaveCancelGroupNotify = leaveCancelGroupNotifyArg;
	}

	public String getEmailShareTech()
	{
		return emailShareTech;
	}

	public void setEmailShareTech(String emailShareTechArg)
	{
		this.emailShareTech = emailShareTechArg;
	}

	public String getEmailShareUser()
	{
		return emailShareUser;
	}

	public void setEmailShareUser(String emailShareUserArg)
	{
		this.emailShareUser = emailShareUserArg;
	}

	public String getNotifyList()
	{
		return notifyList;
	}

	public void setNotifyList(String notifyListArg)
	{
		this.notifyList = notifyListArg;
	}

	public String getSelectedCloseNotify()
	{
		return selectedCloseNotify;
	}

	public void setSelectedCloseNotify(String selectedCloseNotifyArg)
	{
		this.selectedCloseNotify = selectedCloseNotifyArg;
	}

	public String getRequestCloseNotifyList()
	{
		return requestCloseNotifyList;
	}

	public void setRequestCloseNotifyList(String requestCloseNotifyListArg)
	{
		this.requestCloseNotifyList = requestCloseNotifyListArg;
	}

	public String getEmailSystemError()
	{
		return emailSystemError;
	}

	public void setEmailSystemError(String emailSystemErrorArg)
	{
		this.emailSystemError = emailSystemErrorArg;
	}

	public String getErrorNotifyList()
	{
		return errorNotifyList;
	}

	public void setErrorNotifyList(String errorNotifyListArg)
	{
		this.errorNotifyList = errorNotifyListArg;
	}

	public String getLeaveCancelAdminNotify()
	{
		return leaveCancelAdminNotify;
	}

	public void setLeaveCancelAdminNotify(String leaveCancelAdminNotifyArg)
	{
		this.leaveCancelAdminNotify = leaveCancelAdminNotifyArg;
	}

	public String getLeaveApplyAdminNotify()
	{
		return leaveApplyAdminNotify;
	}

	public void setLeaveApplyAdminNotify(String leaveApplyAdminNotifyArg)
	{
		this.leaveApplyAdminNotify = leaveApplyAdminNotifyArg;
	}

	public String getLeaveList()
	{
		return leaveList;
	}

	public void setLeaveList(String leaveListArg)
	{
		this.leaveList = leaveListArg;
	}

	public String getSelectedLeave()
	{
		return selectedLeave;
	}

	public void setSelectedLeave(String selectedLeaveArg)
	{
		this.selectedLeave = selectedLeaveArg;
	}

	public String getEmailRequesterOnResolved()
	{
		return emailRequesterOnResolved;
	}

	public void setEmailRequesterOnResolved(String emailRequesterOnResolvedArg)
	{
		this.emailRequesterOnResolved = emailRequesterOnResolvedArg;
	}

	public String getEmailTechOnReqReopen()
	{
		return emailTechOnReqReopen;
	}

	public void setEmailTechOnReqReopen(String emailTechOnReqReopenArg)
	{
		this.emailTechOnReqReopen = emailTechOnReqReopenArg;
	}

	public String getTaskAssign()
	{
		return taskAssign;
	}

	public void setTaskAssign(String taskAssignArg)
	{
		this.taskAssign = taskAssignArg;
	}

	public String getTaskClose()
	{
		return taskClose;
	}

	public void setTaskClose(String taskCloseArg)
	{
		this.taskClose = taskCloseArg;
	}

	public String getEmailTechOnReqClose()
	{
		return emailTechOnReqClose;
	}

	public void setEmailTechOnReqClose(String emailTechOnReqCloseArg)
	{
		this.emailTechOnReqClose = emailTechOnReqCloseArg;
	}

	public String getEmaildeptaskclose()
	{
		return emaildeptaskclose;
	}

	public void setEmaildeptaskclose(String emaildeptaskcloseArg)
	{
		this.emaildeptaskclose = emaildeptaskcloseArg;
	}

	public String getUpdateDCTask()
	{
		return updateDCTask;
	}

	public void setUpdateDCTask(String updateDCTaskArg)
	{
		this.updateDCTask = updateDCTaskArg;
	}

	public String getWaitingRequester()
	{
		return waitingRequester;
	}

	public void setWaitingRequester(String waitingRequesterArg)
	{
		this.waitingRequester = waitingRequesterArg;
	}

	public String getWaitingEditor()
	{
		return waitingEditor;
	}

	public void setWaitingEditor(String waitingEditorArg)
	{
		this.waitingEditor = waitingEditorArg;
	}

	public String getEmailReqOnAssignTech()
	{
		return emailReqOnAssignTech;
	}

	public void setEmailReqOnAssignTech(String emailReqOnAssignTechArg)
	{
		this.emailReqOnAssignTech = emailReqOnAssignTechArg;
	}

	public String getUpdatedRequester()
	{
		return updatedRequester;
	}

	public void setUpdatedRequester(String updatedRequesterArg)
	{
		this.updatedRequester = updatedRequesterArg;
	}

	public String getUpdatedTechnician()
	{
		return updatedTechnician;
	}

	public void setUpdatedTechnician(String updatedTechnicianArg)
	{
		this.updatedTechnician = updatedTechnicianArg;
	}

	public String getCancelledEditor()
	{
		return cancelledEditor;
	}

	public void setCancelledEditor(String cancelledEditorArg)
	{
		this.cancelledEditor = cancelledEditorArg;
	}

	public String getModifiedEditor()
	{
		return modifiedEditor;
	}

	public void setModifiedEditor(String modifiedEditorArg)
	{
		this.modifiedEditor = modifiedEditorArg;
	}

	public String getModifiedRequester()
	{
		return modifiedRequester;
	}

	public void setModifiedRequester(String modifiedRequesterArg)
	{
		this.modifiedRequester = modifiedRequesterArg;
	}

	public String getNotifyReqOnTechMail()
	{
		return notifyReqOnTechMail;
	}

	public void setNotifyReqOnTechMail(String notifyReqOnTechMailArg)
	{
		this.notifyReqOnTechMail = notifyReqOnTechMailArg;
	}

	public String getEmailCCReqReply()
	{
		return emailCCReqReply;
	}

	public void setEmailCCReqReply(String emailCCReqReplyArg)
	{
		this.emailCCReqReply = emailCCReqReplyArg;
	}
}
