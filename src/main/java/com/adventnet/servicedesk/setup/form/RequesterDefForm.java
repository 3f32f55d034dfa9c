package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.UDFForm;
import java.util.HashMap;

public class RequesterDefForm extends UDFForm
{
	private String fullName = null;
	private String ciName = null;
	private String ciTypeId = null;
	private String email = null;
	private String userName = null;
	private String userPwd = null;
	private String userDomain = null;
	private boolean canApprovePO;
	private String approveLimit = null;
	private String approveLimitValue = null;
	private String description = null;
	private Integer managerRole = null;
	private String[] associatedSites = null;
	private String[] associatedQueues = null;
	private Boolean canApproveSR = Boolean.FALSE;
	private String userID = null;
	private String ciId = null;
	private Long projectrole = null;
	private Boolean importFromAD = null;
	private String site = null;
	private String deptName = null;
	private HashMap allCIDataHash = null;
	private String employeeID = null;
	private String phone = null;
	private String mobile = null;
	private String jobTitle = null;

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullNameArg)
	{
		this.fullName = fullNameArg;
	}

	public String getCiName()
	{
		return ciName;
	}

	public void setCiName(String ciNameArg)
	{
		this.ciName = ciNameArg;
	}

	public String getCiTypeId()
	{
		return ciTypeId;
	}

	public void setCiTypeId(String ciTypeIdArg)
	{
		this.ciTypeId = ciTypeIdArg;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String emailArg)
	{
		this.email = emailArg;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userNameArg)
	{
		this.userName = userNameArg;
	}

	public String getUserPwd()
	{
		return userPwd;
	}

	public void setUserPwd(String userPwdArg)
	{
		this.userPwd = userPwdArg;
	}

	public String getUserDomain()
	{
		return userDomain;
	}

	public void setUserDomain(String userDomainArg)
	{
		this.userDomain = userDomainArg;
	}

	public boolean getCanApprovePO()
	{
		return canApprovePO;
	}

	public void setCanApprovePO(boolean canApprovePOArg)
	{
		this.canApprovePO = canApprovePOArg;
	}

	public String getApproveLimit()
	{
		return approveLimit;
	}

	public void setApproveLimit(String approveLimitArg)
	{
		this.approveLimit = approveLimitArg;
	}

	public String getApproveLimitValue()
	{
		return approveLimitValue;
	}

	public void setApproveLimitValue(String approveLimitValueArg)
	{
		this.approveLimitValue = approveLimitValueArg;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String descriptionArg)
	{
		this.description = descriptionArg;
	}

	public Integer getManagerRole()
	{
		return managerRole;
	}

	public void setManagerRole(Integer managerRoleArg)
	{
		this.managerRole = managerRoleArg;
	}

	public String[] getAssociatedSites()
	{
		return associatedSites;
	}

	public void setAssociatedSites(String[] associatedSitesArg)
	{
		this.associatedSites = associatedSitesArg;
	}

	public String[] getAssociatedQueues()
	{
		return associatedQueues;
	}

	public void setAssociatedQueues(String[] associatedQueuesArg)
	{
		this.associatedQueues = associatedQueuesArg;
	}

	public Boolean getCanApproveSR()
	{
		return canApproveSR;
	}

	public void setCanApproveSR(Boolean canApproveSRArg)
	{
		this.canApproveSR = canApproveSRArg;
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userIDArg)
	{
		this.userID = userIDArg;
	}

	public String getCiId()
	{
		return ciId;
	}

	public void setCiId(String ciIdArg)
	{
		this.ciId = ciIdArg;
	}

	public Long getProjectrole()
	{
		return projectrole;
	}

	public void setProjectrole(Long projectroleArg)
	{
		this.projectrole = projectroleArg;
	}

	public Boolean getImportFromAD()
	{
		return importFromAD;
	}

	public void setImportFromAD(Boolean importFromADArg)
	{
		this.importFromAD = importFromADArg;
	}

	public String getSite()
	{
		return site;
	}

	public void setSite(String siteArg)
	{
		this.site = siteArg;
	}

	public String getDeptName()
	{
		return deptName;
	}

	public void setDeptName(String deptNameArg)
	{
		this.deptName = deptNameArg;
	}

	public HashMap getAllCIDataHash()
	{
		return allCIDataHash;
	}

	public void setAllCIDataHash(HashMap allCIDataHashArg)
	{
		this.allCIDataHash = allCIDataHashArg;
	}

	public String getEmployeeID()
	{
		return employeeID;
	}

	public void setEmployeeID(String employeeIDArg)
	{
		this.employeeID = employeeIDArg;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phoneArg)
	{
		this.phone = phoneArg;
	}

	public String getMobile()
	{
		return mobile;
	}

	public void setMobile(String mobileArg)
	{
		this.mobile = mobileArg;
	}

	public String getJobTitle()
	{
		return jobTitle;
	}

	public void setJobTitle(String jobTitleArg)
	{
		this.jobTitle = jobTitleArg;
	}
}
