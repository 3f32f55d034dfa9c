package com.calvodex.servicedesk.change.form;

import org.apache.struts.action.ActionForm;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

public class SubmissionForm extends ActionForm
{
	private Long templateId = null;
	private JSONObject changeRolesDetail = null;
	private Long siteId = null;
	private String title = null;
	private String fullDescription = null;
	private Long changeTypeId = null;
	private Long rfcId = null;
	private Long riskId = null;
	private Long priorityId = null;
	private Long impactId = null;
	private Long urgencyId = null;
	private Long groupId = null;
	private Long workflowId = null;
	private HashMap<String,Long> basicRolesDetail = null;
	private String reqName = null;
	private ArrayList<Long> assetId = null;
	private ArrayList<Long> serviceId = null;
	private HashMap additional_fields = null;
	private Long categoryID = null;
	private Long subCategoryId = null;
	private Long itemId = null;
	private ArrayList submissionAttachmentDetails = null;
	private Long categoryId = null;
	private Long createdTime = null;
	private Long completedTime = null;
	private Long scheduledEndTime = null;
	private Long scheduledStartTime = null;

	public Long getTemplateId()
	{
		return templateId;
	}

	public void setTemplateId(Long templateIdArg)
	{
		this.templateId = templateIdArg;
	}

	public JSONObject getChangeRolesDetail()
	{
		return changeRolesDetail;
	}

	public void setChangeRolesDetail(JSONObject changeRolesDetailArg)
	{
		this.changeRolesDetail = changeRolesDetailArg;
	}

	public Long getSiteId()
	{
		return siteId;
	}

	public void setSiteId(Long siteIdArg)
	{
		this.siteId = siteIdArg;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String titleArg)
	{
		this.title = titleArg;
	}

	public String getFullDescription()
	{
		return fullDescription;
	}

	public void setFullDescription(String fullDescriptionArg)
	{
		this.fullDescription = fullDescriptionArg;
	}

	public Long getChangeTypeId()
	{
		return changeTypeId;
	}

	public void setChangeTypeId(Long changeTypeIdArg)
	{
		this.changeTypeId = changeTypeIdArg;
	}

	public Long getRfcId()
	{
		return rfcId;
	}

	public void setRfcId(Long rfcIdArg)
	{
		this.rfcId = rfcIdArg;
	}

	public Long getRiskId()
	{
		return riskId;
	}

	public void setRiskId(Long riskIdArg)
	{
		this.riskId = riskIdArg;
	}

	public Long getPriorityId()
	{
		return priorityId;
	}

	public void setPriorityId(Long priorityIdArg)
	{
		this.priorityId = priorityIdArg;
	}

	public Long getImpactId()
	{
		return impactId;
	}

	public void setImpactId(Long impactIdArg)
	{
		this.impactId = impactIdArg;
	}

	public Long getUrgencyId()
	{
		return urgencyId;
	}

	public void setUrgencyId(Long urgencyIdArg)
	{
		this.urgencyId = urgencyIdArg;
	}

	public Long getGroupId()
	{
		return groupId;
	}

	public void setGroupId(Long groupIdArg)
	{
		this.groupId = groupIdArg;
	}

	public Long getWorkflowId()
	{
		return workflowId;
	}

	public void setWorkflowId(Long workflowIdArg)
	{
		this.workflowId = workflowIdArg;
	}

	public HashMap<String,Long> getBasicRolesDetail()
	{
		return basicRolesDetail;
	}

	public void setBasicRolesDetail(HashMap<String,Long> basicRolesDetailArg)
	{
		this.basicRolesDetail = basicRolesDetailArg;
	}

	public String getReqName()
	{
		return reqName;
	}

	public void setReqName(String reqNameArg)
	{
		this.reqName = reqNameArg;
	}

	public ArrayList<Long> getAssetId()
	{
		return assetId;
	}

	public void setAssetId(ArrayList<Long> assetIdArg)
	{
		this.assetId = assetIdArg;
	}

	public ArrayList<Long> getServiceId()
	{
		return serviceId;
	}

	public void setServiceId(ArrayList<Long> serviceIdArg)
	{
		this.serviceId = serviceIdArg;
	}

	public HashMap getAdditional_fields()
	{
		return additional_fields;
	}

	public void setAdditional_fields(HashMap additional_fieldsArg)
	{
		this.additional_fields = additional_fieldsArg;
	}

	public Long getCategoryID()
	{
		return categoryID;
	}

	public void setCategoryID(Long categoryIDArg)
	{
		this.categoryID = categoryIDArg;
	}

	public Long getSubCategoryId()
	{
		return subCategoryId;
	}

	public void setSubCategoryId(Long subCategoryIdArg)
	{
		this.subCategoryId = subCategoryIdArg;
	}

	public Long getItemId()
	{
		return itemId;
	}

	public void setItemId(Long itemIdArg)
	{
		this.itemId = itemIdArg;
	}

	public ArrayList getSubmissionAttachmentDetails()
	{
		return submissionAttachmentDetails;
	}

	public void setSubmissionAttachmentDetails(ArrayList submissionAttachmentDetailsArg)
	{
		this.submissionAttachmentDetails = submissionAttachmentDetailsArg;
	}

	public Long getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId(Long categoryIdArg)
	{
		this.categoryId = categoryIdArg;
	}

	public Long getCreatedTime()
	{
		return createdTime;
	}

	public void setCreatedTime(Long createdTimeArg)
	{
		this.createdTime = createdTimeArg;
	}

	public Long getCompletedTime()
	{
		return completedTime;
	}

	public void setCompletedTime(Long completedTimeArg)
	{
		this.completedTime = completedTimeArg;
	}

	public Long getScheduledEndTime()
	{
		return scheduledEndTime;
	}

	public void setScheduledEndTime(Long scheduledEndTimeArg)
	{
		this.scheduledEndTime = scheduledEndTimeArg;
	}

	public Long getScheduledStartTime()
	{
		return scheduledStartTime;
	}

	public void setScheduledStartTime(Long scheduledStartTimeArg)
	{
		this.scheduledStartTime = scheduledStartTimeArg;
	}
}
