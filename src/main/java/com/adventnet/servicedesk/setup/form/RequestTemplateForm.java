package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class RequestTemplateForm extends ActionForm
{
	private String createdByID = null;
	private String tempName = null;
	private String category = null;
	private String subCategory = null;
	private String item = null;
	private String priority = null;
	private String level = null;
	private String status = null;
	private String modeID = null;
	private String technician = null;
	private String group = null;
	private String impact = null;
	private String urgency = null;
	private String requestType = null;
	private String impactDetails = null;
	private String title = null;
	private String description = null;
	private String resolution = null;
	private String tempComments = null;
	private String tempStr = null;
	private String templateName = null;
	private Boolean showToRequester = null;
	private String[] imageList = null;
	private String filePath = null;
	private String[] selectedUserGroupsId = null;
	private String[] selectedGroupsId = null;
	private String tempId = null;
	private Boolean forRequester = null;
	private Boolean isDeleted = null;

	public String getCreatedByID()
	{
		return createdByID;
	}

	public void setCreatedByID(String createdByIDArg)
	{
		this.createdByID = createdByIDArg;
	}

	public String getTempName()
	{
		return tempName;
	}

	public void setTempName(String tempNameArg)
	{
		this.tempName = tempNameArg;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String categoryArg)
	{
		this.category = categoryArg;
	}

	public String getSubCategory()
	{
		return subCategory;
	}

	public void setSubCategory(String subCategoryArg)
	{
		this.subCategory = subCategoryArg;
	}

	public String getItem()
	{
		return item;
	}

	public void setItem(String itemArg)
	{
		this.item = itemArg;
	}

	public String getPriority()
	{
		return priority;
	}

	public void setPriority(String priorityArg)
	{
		this.priority = priorityArg;
	}

	public String getLevel()
	{
		return level;
	}

	public void setLevel(String levelArg)
	{
		this.level = levelArg;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String statusArg)
	{
		this.status = statusArg;
	}

	public String getModeID()
	{
		return modeID;
	}

	public void setModeID(String modeIDArg)
	{
		this.modeID = modeIDArg;
	}

	public String getTechnician()
	{
		return technician;
	}

	public void setTechnician(String technicianArg)
	{
		this.technician = technicianArg;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String groupArg)
	{
		this.group = groupArg;
	}

	public String getImpact()
	{
		return impact;
	}

	public void setImpact(String impactArg)
	{
		this.impact = impactArg;
	}

	public String getUrgency()
	{
		return urgency;
	}

	public void setUrgency(String urgencyArg)
	{
		this.urgency = urgencyArg;
	}

	public String getRequestType()
	{
		return requestType;
	}

	public void setRequestType(String requestTypeArg)
	{
		this.requestType = requestTypeArg;
	}

	public String getImpactDetails()
	{
		return impactDetails;
	}

	public void setImpactDetails(String impactDetailsArg)
	{
		this.impactDetails = impactDetailsArg;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String titleArg)
	{
		this.title = titleArg;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String descriptionArg)
	{
		this.description = descriptionArg;
	}

	public String getResolution()
	{
		return resolution;
	}

	public void setResolution(String resolutionArg)
	{
		this.resolution = resolutionArg;
	}

	public String getTempComments()
	{
		return tempComments;
	}

	public void setTempComments(String tempCommentsArg)
	{
		this.tempComments = tempCommentsArg;
	}

	public String getTempStr()
	{
		return tempStr;
	}

	public void setTempStr(String tempStrArg)
	{
		this.tempStr = tempStrArg;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateNameArg)
	{
		this.templateName = templateNameArg;
	}

	public Boolean getShowToRequester()
	{
		return showToRequester;
	}

	public void setShowToRequester(Boolean showToRequesterArg)
	{
		this.showToRequester = showToRequesterArg;
	}

	public String[] getImageList()
	{
		return imageList;
	}

	public void setImageList(String[] imageListArg)
	{
		this.imageList = imageListArg;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePathArg)
	{
		this.filePath = filePathArg;
	}

	public String[] getSelectedUserGroupsId()
	{
		return selectedUserGroupsId;
	}

	public void setSelectedUserGroupsId(String[] selectedUserGroupsIdArg)
	{
		this.selectedUserGroupsId = selectedUserGroupsIdArg;
	}

	public String[] getSelectedGroupsId()
	{
		return selectedGroupsId;
	}

	public void setSelectedGroupsId(String[] selectedGroupsIdArg)
	{
		this.selectedGroupsId = selectedGroupsIdArg;
	}

	public String getTempId()
	{
		return tempId;
	}

	public void setTempId(String tempIdArg)
	{
		this.tempId = tempIdArg;
	}

	public Boolean getForRequester()
	{
		return forRequester;
	}

	public void setForRequester(Boolean forRequesterArg)
	{
		this.forRequester = forRequesterArg;
	}

	public Boolean getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeletedArg)
	{
		this.isDeleted = isDeletedArg;
	}
}
