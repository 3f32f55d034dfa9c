package com.calvodex.servicedesk.setup.form;

import com.adventnet.servicedesk.setup.form.RequestTemplateForm;

public class SCatalogTemplateForm extends RequestTemplateForm
{
	private boolean allShouldApprove;
	private boolean firstResponse;
	private boolean autoApproval;
	private boolean assignTechIfApproved;
	private String serviceID = null;
	private String serviceSlaID = null;
	private String[] selectedApproversForStageOne = null;
	private String[] selectedApproversForStageTwo = null;
	private String[] selectedApproversForStageThree = null;
	private String[] selectedApproversForStageFour = null;
	private String[] selectedApproversForStageFive = null;
	private String costDescription = null;
	private String totalServiceCost = null;
	private String resourceOrder = null;
	private String resourceViewType = null;
	private Boolean triggerTaskOnCreate = null;
	private Boolean triggerTaskOnApprove = null;

	public boolean getAllShouldApprove()
	{
		return allShouldApprove;
	}

	public void setAllShouldApprove(boolean allShouldApproveArg)
	{
		this.allShouldApprove = allShouldApproveArg;
	}

	public boolean getFirstResponse()
	{
		return firstResponse;
	}

	public void setFirstResponse(boolean firstResponseArg)
	{
		this.firstResponse = firstResponseArg;
	}

	public boolean getAutoApproval()
	{
		return autoApproval;
	}

	public void setAutoApproval(boolean autoApprovalArg)
	{
		this.autoApproval = autoApprovalArg;
	}

	public boolean getAssignTechIfApproved()
	{
		return assignTechIfApproved;
	}

	public void setAssignTechIfApproved(boolean assignTechIfApprovedArg)
	{
		this.assignTechIfApproved = assignTechIfApprovedArg;
	}

	public String getServiceID()
	{
		return serviceID;
	}

	public void setServiceID(String serviceIDArg)
	{
		this.serviceID = serviceIDArg;
	}

	public String getServiceSlaID()
	{
		return serviceSlaID;
	}

	public void setServiceSlaID(String serviceSlaIDArg)
	{
		this.serviceSlaID = serviceSlaIDArg;
	}

	public String[] getSelectedApproversForStageOne()
	{
		return selectedApproversForStageOne;
	}

	public void setSelectedApproversForStageOne(String[] selectedApproversForStageOneArg)
	{
		this.selectedApproversForStageOne = selectedApproversForStageOneArg;
	}

	public String[] getSelectedApproversForStageTwo()
	{
		return selectedApproversForStageTwo;
	}

	public void setSelectedApproversForStageTwo(String[] selectedApproversForStageTwoArg)
	{
		this.selectedApproversForStageTwo = selectedApproversForStageTwoArg;
	}

	public String[] getSelectedApproversForStageThree()
	{
		return selectedApproversForStageThree;
	}

	public void setSelectedApproversForStageThree(String[] selectedApproversForStageThreeArg)
	{
		this.selectedApproversForStageThree = selectedApproversForStageThreeArg;
	}

	public String[] getSelectedApproversForStageFour()
	{
		return selectedApproversForStageFour;
	}

	public void setSelectedApproversForStageFour(String[] selectedApproversForStageFourArg)
	{
		this.selectedApproversForStageFour = selectedApproversForStageFourArg;
	}

	public String[] getSelectedApproversForStageFive()
	{
		return selectedApproversForStageFive;
	}

	public void setSelectedApproversForStageFive(String[] selectedApproversForStageFiveArg)
	{
		this.selectedApproversForStageFive = selectedApproversForStageFiveArg;
	}

	public String getCostDescription()
	{
		return costDescription;
	}

	public void setCostDescription(String costDescriptionArg)
	{
		this.costDescription = costDescriptionArg;
	}

	public String getTotalServiceCost()
	{
		return totalServiceCost;
	}

	public void setTotalServiceCost(String totalServiceCostArg)
	{
		this.totalServiceCost = totalServiceCostArg;
	}

	public String getResourceOrder()
	{
		return resourceOrder;
	}

	public void setResourceOrder(String resourceOrderArg)
	{
		this.resourceOrder = resourceOrderArg;
	}

	public String getResourceViewType()
	{
		return resourceViewType;
	}

	public void setResourceViewType(String resourceViewTypeArg)
	{
		this.resourceViewType = resourceViewTypeArg;
	}

	public Boolean getTriggerTaskOnCreate()
	{
		return triggerTaskOnCreate;
	}

	public void setTriggerTaskOnCreate(Boolean triggerTaskOnCreateArg)
	{
		this.triggerTaskOnCreate = triggerTaskOnCreateArg;
	}

	public Boolean getTriggerTaskOnApprove()
	{
		return triggerTaskOnApprove;
	}

	public void setTriggerTaskOnApprove(Boolean triggerTaskOnApproveArg)
	{
		this.triggerTaskOnApprove = triggerTaskOnApproveArg;
	}
}
