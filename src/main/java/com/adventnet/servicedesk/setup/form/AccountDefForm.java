package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;
import java.util.HashMap;

public class AccountDefForm extends ActionForm
{
	private String ciName = null;
	private String accountName = null;
	private String description = null;
	private String doorNumber = null;
	private String street = null;
	private String city = null;
	private String landmark = null;
	private String postalCode = null;
	private String state = null;
	private String country = null;
	private String organizationEmail = null;
	private String organizationPhone = null;
	private String organizationFax = null;
	private String siteName = null;
	private String organizationUrl = null;
	private String loginURL = null;
	private String loginWebURL = null;
	private String supportMailAddress = null;
	private String defaultSiteName = null;
	private String ciTypeId = null;
	private HashMap allCIDataHash = null;

	public String getAccountName()
	{
		return accountName;
	}

	public void setAccountName(String accountNameArg)
	{
		this.accountName = accountNameArg;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String descriptionArg)
	{
		this.description = descriptionArg;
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

	public String getCity()
	{
		return city;
	}

	public void setCity(String cityArg)
	{
		this.city = cityArg;
	}

	public String getLandmark()
	{
		return landmark;
	}

	public void setLandmark(String landmarkArg)
	{
		this.landmark = landmarkArg;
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

	public String getSiteName()
	{
		return siteName;
	}

	public void setSiteName(String siteNameArg)
	{
		this.siteName = siteNameArg;
	}

	public String getOrganizationUrl()
	{
		return organizationUrl;
	}

	public void setOrganizationUrl(String organizationUrlArg)
	{
		this.organizationUrl = organizationUrlArg;
	}

	public String getLoginURL()
	{
		return loginURL;
	}

	public void setLoginURL(String loginURLArg)
	{
		this.loginURL = loginURLArg;
	}

	public String getLoginWebURL()
	{
		return loginWebURL;
	}

	public void setLoginWebURL(String loginWebURLArg)
	{
		this.loginWebURL = loginWebURLArg;
	}

	public String getSupportMailAddress()
	{
		return supportMailAddress;
	}

	public void setSupportMailAddress(String supportMailAddressArg)
	{
		this.supportMailAddress = supportMailAddressArg;
	}

	public String getDefaultSiteName()
	{
		return defaultSiteName;
	}

	public void setDefaultSiteName(String defaultSiteNameArg)
	{
		this.defaultSiteName = defaultSiteNameArg;
	}

	public String getCiTypeId()
	{
		return ciTypeId;
	}

	public void setCiTypeId(String ciTypeIdArg)
	{
		this.ciTypeId = ciTypeIdArg;
	}

	public HashMap getAllCIDataHash()
	{
		return allCIDataHash;
	}

	public void setAllCIDataHash(HashMap allCIDataHashArg)
	{
		this.allCIDataHash = allCIDataHashArg;
	}

	public String getCiName()
	{
		return ciName;
	}

	public void setCiName(String ciNameArg)
	{
		this.ciName = ciNameArg;
	}
}
