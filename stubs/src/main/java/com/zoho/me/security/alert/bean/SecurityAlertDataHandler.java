// Stand-in for the security alert library's product hook (com.zoho.me.security.alert.bean.SecurityAlertDataHandler).
package com.zoho.me.security.alert.bean;

import com.zoho.me.security.alert.common.AlertCommonData;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface SecurityAlertDataHandler {
    AlertCommonData getCommanData();

    boolean allowUserToUpdate(HttpServletRequest request);

    Properties getProxy();

    String uploadContactDetails(HttpServletRequest request);

    String populateContactDetails();
}
