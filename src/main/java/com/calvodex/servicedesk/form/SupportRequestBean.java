package com.calvodex.servicedesk.form;

/**
 * What a support request sends along about the user and the installation: the user's name, mail
 * and mobile, the users logged in, the database, the build and its architecture, and the licence.
 */
public class SupportRequestBean {

	private String userName;
	private String email;
	private String mobileNo;
	private int logInUser;
	private String dbName;
	private String dbVersion;
	private String buildNo;
	private String bitNo;
	private String licenseType;
	private String productType;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public int getLogInUser() {
		return logInUser;
	}

	public void setLogInUser(int logInUser) {
		this.logInUser = logInUser;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbVersion() {
		return dbVersion;
	}

	public void setDbVersion(String dbVersion) {
		this.dbVersion = dbVersion;
	}

	public String getBuildNo() {
		return buildNo;
	}

	public void setBuildNo(String buildNo) {
		this.buildNo = buildNo;
	}

	public String getBitNo() {
		return bitNo;
	}

	public void setBitNo(String bitNo) {
		this.bitNo = bitNo;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}
}
