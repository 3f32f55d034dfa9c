package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * A service of the service catalog as its setup page sends it: its name (the configuration item's
 * name), its logo, whether the item's changes are to be saved, and the button pressed.
 */
public class ServiceDefForm extends ActionForm
{
	private String serviceName = null;
	private String ciName = null;
	private String addButton = null;
	private String saveButton = null;
	private String saveAndAddAnother = null;
	private boolean updateCiChanges = false;
	private FormFile serviceCatLogo = null;

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceNameArg)
	{
		this.serviceName = serviceNameArg;
	}

	public String getCiName()
	{
		return ciName;
	}

	public void setCiName(String ciNameArg)
	{
		this.ciName = ciNameArg;
	}

	public String getAddButton()
	{
		return addButton;
	}

	public void setAddButton(String addButtonArg)
	{
		this.addButton = addButtonArg;
	}

	public String getSaveButton()
	{
		return saveButton;
	}

	public void setSaveButton(String saveButtonArg)
	{
		this.saveButton = saveButtonArg;
	}

	public String getSaveAndAddAnother()
	{
		return saveAndAddAnother;
	}

	public void setSaveAndAddAnother(String saveAndAddAnotherArg)
	{
		this.saveAndAddAnother = saveAndAddAnotherArg;
	}

	public boolean getUpdateCiChanges()
	{
		return updateCiChanges;
	}

	public void setUpdateCiChanges(boolean updateCiChangesArg)
	{
		this.updateCiChanges = updateCiChangesArg;
	}

	public FormFile getServiceCatLogo()
	{
		return serviceCatLogo;
	}

	public void setServiceCatLogo(FormFile serviceCatLogoArg)
	{
		this.serviceCatLogo = serviceCatLogoArg;
	}
}
