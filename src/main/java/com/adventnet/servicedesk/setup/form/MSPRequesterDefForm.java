package com.adventnet.servicedesk.setup.form;


public class MSPRequesterDefForm extends RequesterDefForm
{
	private String firstName = null;
	private String middleName = null;
	private String lastName = null;
	private boolean isVipUser;
	private String cost = null;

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

	public boolean getIsVipUser()
	{
		return isVipUser;
	}

	public void setIsVipUser(boolean isVipUserArg)
	{
		this.isVipUser = isVipUserArg;
	}

	public String getCost()
	{
		return cost;
	}

	public void setCost(String costArg)
	{
		this.cost = costArg;
	}
}
