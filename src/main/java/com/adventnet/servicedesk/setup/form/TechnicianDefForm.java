package com.adventnet.servicedesk.setup.form;

import com.adventnet.persistence.DataObject;

public class TechnicianDefForm extends RequesterDefForm
{
	private String provideLogin = null;
	private String techAPIKey = null;
	private String apiKeyValidity = null;
	private String isAdmin = null;
	private String[] assignedRoles = null;
	private String[] availableRoles = null;
	private String smsID = null;
	private String cost = null;
	private boolean isFromAPI;
	private String updateButton = null;
	private String updateAndAddNew = null;
	private String cancel = null;
	private String addButton = null;
	private String addAndAddNew = null;
	private String toMove = null;
	private DataObject ciHisDetailsDO = null;
	private String divToShow = null;
	private String firstName = null;
	private String middleName = null;
	private String lastName = null;
	private String reportingToid = null;
	private String reportingTo = null;
	private Boolean allowedToViewCost = null;
	private Boolean enableTelephony = null;
	private String sipUser = null;
	private String extension = null;
	private String isEnableDCLogin = null;
	private String dcRole = null;

	public String getProvideLogin()
	{
		return provideLogin;
	}

	public void setProvideLogin(String provideLoginArg)
	{
		this.provideLogin = provideLoginArg;
	}

	public String getIsAdmin()
	{
		return isAdmin;
	}

	public void setIsAdmin(String isAdminArg)
	{
		this.isAdmin = isAdminArg;
	}

	public String[] getAssignedRoles()
	{
		return assignedRoles;
	}

	public void setAssignedRoles(String[] assignedRolesArg)
	{
		this.assignedRoles = assignedRolesArg;
	}

	public String[] getAvailableRoles()
	{
		return availableRoles;
	}

	public void setAvailableRoles(String[] availableRolesArg)
	{
		this.availableRoles = availableRolesArg;
	}

	public String getSmsID()
	{
		return smsID;
	}

	public void setSmsID(String smsIDArg)
	{
		this.smsID = smsIDArg;
	}

	public String getCost()
	{
		return cost;
	}

	public void setCost(String costArg)
	{
		this.cost = costArg;
	}

	public boolean getIsFromAPI()
	{
		return isFromAPI;
	}

	public void setIsFromAPI(boolean isFromAPIArg)
	{
		this.isFromAPI = isFromAPIArg;
	}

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

	public String getToMove()
	{
		return toMove;
	}

	public void setToMove(String toMoveArg)
	{
		this.toMove = toMoveArg;
	}

	public DataObject getCiHisDetailsDO()
	{
		return ciHisDetailsDO;
	}

	public void setCiHisDetailsDO(DataObject ciHisDetailsDOArg)
	{
		this.ciHisDetailsDO = ciHisDetailsDOArg;
	}

	public String getDivToShow()
	{
		return divToShow;
	}

	public void setDivToShow(String divToShowArg)
	{
		this.divToShow = divToShowArg;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstNameArg)
	{
		this.firstName = firstNameArg;
	}

	public String getMiddleName()
	{
		return middleName;
	}

	public void setMiddleName(String middleNameArg)
	{
		this.middleName = middleNameArg;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastNameArg)
	{
		this.lastName = lastNameArg;
	}

	public String getReportingToid()
	{
		return reportingToid;
	}

	public void setReportingToid(String reportingToidArg)
	{
		this.reportingToid = reportingToidArg;
	}

	public String getReportingTo()
	{
		return reportingTo;
	}

	public void setReportingTo(String reportingToArg)
	{
		this.reportingTo = reportingToArg;
	}

	public Boolean getAllowedToViewCost()
	{
		return allowedToViewCost;
	}

	public void setAllowedToViewCost(Boolean allowedToViewCostArg)
	{
		this.allowedToViewCost = allowedToViewCostArg;
	}

	public Boolean getEnableTelephony()
	{
		return enableTelephony;
	}

	public void setEnableTelephony(Boolean enableTelephonyArg)
	{
		this.enableTelephony = enableTelephonyArg;
	}

	public String getSipUser()
	{
		return sipUser;
	}

	public void setSipUser(String sipUserArg)
	{
		this.sipUser = sipUserArg;
	}

	public String getExtension()
	{
		return extension;
	}

	public void setExtension(String extensionArg)
	{
		this.extension = extensionArg;
	}

	public String getIsEnableDCLogin()
	{
		return isEnableDCLogin;
	}

	public void setIsEnableDCLogin(String isEnableDCLoginArg)
	{
		this.isEnableDCLogin = isEnableDCLoginArg;
	}

	public String getDcRole()
	{
		return dcRole;
	}

	public void setDcRole(String dcRoleArg)
	{
		this.dcRole = dcRoleArg;
	}

	/** The API key given to the technician on the page (see APIKeyGenerateAction); null for none. */
	public String getTechAPIKey()
	{
		return techAPIKey;
	}

	public void setTechAPIKey(String techAPIKeyArg)
	{
		this.techAPIKey = techAPIKeyArg;
	}

	/** Until when the key holds (milliseconds); empty for ever. */
	public String getApiKeyValidity()
	{
		return apiKeyValidity;
	}

	public void setApiKeyValidity(String apiKeyValidityArg)
	{
		this.apiKeyValidity = apiKeyValidityArg;
	}
}
