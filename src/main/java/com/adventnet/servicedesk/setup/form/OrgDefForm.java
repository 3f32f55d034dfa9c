package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class OrgDefForm extends ActionForm
{
	private String organizationName = null;
	private String organizationDesc = null;
	private String doorNumber = null;
	private String street = null;
	private String landmark = null;
	private String city = null;
	private String postalCode = null;
	private String state = null;
	private String country = null;
	private String organizationEmail = null;
	private String organizationPhone = null;
	private String organizationFax = null;
	private String organizationUrl = null;
	private String organizationLogoSubmit = null;
	private boolean imageSelect;
	private String updateButton = null;

	public String getOrganizationName()
	{
		return organizationName;
	}

	public void setOrganizationName(String organizationNameArg)
	{
		this.organizationName = organizationNameArg;
	}

	public String getOrganizationDesc()
	{
		return organizationDesc;
	}

	public void setOrganizationDesc(String organizationDescArg)
	{
		this.organizationDesc = organizationDescArg;
	}

	public String getDoorNumber()
	{
		return doorNumber;
	}

	public void setDoorNumber(String doorNumberArg)
	{
		this.doorNumber = doorNumberArg;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String streetArg)
	{
		this.street = streetArg;
	}

	public String getLandmark()
	{
		return landmark;
	}

	public void setLandmark(String landmarkArg)
	{
		this.landmark = landmarkArg;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String cityArg)
	{
		this.city = cityArg;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String postalCodeArg)
	{
		this.postalCode = postalCodeArg;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String stateArg)
	{
		this.state = stateArg;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String countryArg)
	{
		this.country = countryArg;
	}

	public String getOrganizationEmail()
	{
		return organizationEmail;
	}

	public void setOrganizationEmail(String organizationEmailArg)
	{
		this.organizationEmail = organizationEmailArg;
	}

	public String getOrganizationPhone()
	{
		return organizationPhone;
	}

	public void setOrganizationPhone(String organizationPhoneArg)
	{
		this.organizationPhone = organizationPhoneArg;
	}

	public String getOrganizationFax()
	{
		return organizationFax;
	}

	public void setOrganizationFax(String organizationFaxArg)
	{
		this.organizationFax = organizationFaxArg;
	}

	public String getOrganizationUrl()
	{
		return organizationUrl;
	}

	public void setOrganizationUrl(String organizationUrlArg)
	{
		this.organizationUrl = organizationUrlArg;
	}

	public String getOrganizationLogoSubmit()
	{
		return organizationLogoSubmit;
	}

	public void setOrganizationLogoSubmit(String organizationLogoSubmitArg)
	{
		this.organizationLogoSubmit = organizationLogoSubmitArg;
	}

	public boolean getImageSelect()
	{
		return imageSelect;
	}

	public void setImageSelect(boolean imageSelectArg)
	{
		this.imageSelect = imageSelectArg;
	}

	public String getUpdateButton()
	{
		return updateButton;
	}

	public void setUpdateButton(String updateButtonArg)
	{
		this.updateButton = updateButtonArg;
	}
}
