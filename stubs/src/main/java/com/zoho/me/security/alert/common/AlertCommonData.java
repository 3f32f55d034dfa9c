// Stand-in for the security alert library's contact data (com.zoho.me.security.alert.common.AlertCommonData).
package com.zoho.me.security.alert.common;

public class AlertCommonData {
    private final String productName;
    private String orgName;
    private String primaryContact;
    private String ccs;
    private String telephone;
    private String country;
    private String state;

    public AlertCommonData(String productName) {
        this.productName = productName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setPrimaryContact(String primaryContact) {
        this.primaryContact = primaryContact;
    }

    public void setCcs(String ccs) {
        this.ccs = ccs;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return productName + ": " + orgName + ", " + primaryContact + " (cc " + ccs + "), " + telephone + ", " + state
                + ", " + country;
    }
}
