package com.zoho.me.security.alert.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.zoho.me.security.alert.bean.SecurityAlertDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * This class implements the SecurityAlertDataHandler interface as per the
 * application requirement.
 */
public class AlertImpl implements SecurityAlertDataHandler {

    /**
     * Logger code to log the messages at runtime
     */
    private static final Logger LOGGER = Logger.getLogger(AlertImpl.class.getName());

    /**
     * This method returns the required common details of all products that
     * uses the common files.
     *
     * @return this will return the AlertCommonData object
     */
    @Override
    public AlertCommonData getCommanData() {
        // Starts from the stored product name. The license and build checks then override it in
        // order MSP, SCP, ServiceDesk build, Asset build, and the first match wins. If a check
        // throws, the name set so far is kept.
        String productName = SDDataManager.getInstance().getProductName();
        try {
            if (ServiceDeskUtil.isMSPLicense()) {
                productName = "ServiceDesk Plus MSP";
            } else if (ServiceDeskUtil.isSCPLicense()) {
                productName = "SupportCenter Plus";
            } else if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                productName = "ServiceDesk Plus";
            } else if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                productName = "Asset Explorer";
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception", ex);
        }
        return new AlertCommonData(productName);
    }

    /**
     * This method will check whether the users are allowed to update or not
     *
     * @param request holds the HttpServletRequest information
     * @return this method will return true if an update is required
     */
    @Override
    public boolean allowUserToUpdate(HttpServletRequest request) {
        boolean isupdate = false;
        Properties secalertprop = new Properties();
        secalertprop = Config.getInstance().getConfig();
        String isupdateRequired = secalertprop.getProperty("update_required");
        // Only the exact lowercase value "true" enables the upload; a missing property means no
        // update.
        if (isupdateRequired != null && "true".equals(isupdateRequired)) {
            isupdate = true;
        }
        return isupdate;
    }


    /**
     * This method will provide the proxy details of all the SecurityAlert
     * products to forward the http request through proxy
     *
     * @return this will return the Properties object
     */
    @Override
    public Properties getProxy() {
        // Properties rejects null values, so a null proxy field throws and stops filling. The
        // caller then gets only the entries set before it, or an empty object.
        Properties proxyDetails = new Properties();
        try {
            ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
            proxyDetails.setProperty("host", proxyForm.getProxyHost());
            proxyDetails.setProperty("port", proxyForm.getProxyPort());
            proxyDetails.setProperty("username", proxyForm.getProxyUserName());
            proxyDetails.setProperty("password", proxyForm.getProxyPassword());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting proxy details", ex);
        }
        return proxyDetails;
    }

    /**
     * this method will upload the organization contact details
     *
     * @param request this will hold the HttpServletRequest information from
     * the products
     * @return this method will return the response from the server after
     * sending the http request
     */
    @Override
    public String uploadContactDetails(HttpServletRequest request) {
        // Stays "error" if anything throws. "success" is also returned when no update is needed or
        // no contact data exists, so the caller clears the flag.
        String msg = "error";//No I18N
        Long state = null;
        Long country = null;
        String email_id ="";
        String phone_number= "";
        String organization="";
        try {
            if (allowUserToUpdate(request)) {
                AlertCommonData acd = getCommanData();
                HashMap contactMap = ServiceDeskUtil.getInstance().getContactCollectionDetailsDO();
                if(contactMap != null && !contactMap.isEmpty()) {
                    organization = (String)contactMap.get("organization");
                    email_id = (String)contactMap.get("email_id");
                    phone_number = (String)contactMap.get("phone_number");
                    country = (Long)contactMap.get("country");
                    state = (Long)contactMap.get("state");
                    if (organization != null) {
                        acd.setOrgName(organization);
                    }
                    if (email_id != null) {
                        // The first comma-separated address is the primary contact and the rest
                        // become CCs. For example, "a@x,b@x,c@x" gives primary "a@x" and CCs "b@x,
                        // c@x": the list brackets are stripped, and the parts are not trimmed.
                        List<String> emailListTemp = Arrays.asList(email_id.split(",")); //No I18N
                        ArrayList<String> emailList = new ArrayList<String>(emailListTemp);
                        acd.setPrimaryContact(emailList.get(0));
                        if (emailList.size() > 1) {
                            emailList.remove(0);
                            acd.setCcs(emailList.toString().substring(1, emailList.toString().length() - 1));//No I18N
                        }
                    }

                    if (phone_number != null) {
                        acd.setTelephone(phone_number);
                    }

                    if (country != null) {
                        acd.setCountry(ServiceDeskUtil.getInstance().getCountryName(country));
                    }

                    if (state != null) {
                        acd.setState(ServiceDeskUtil.getInstance().getStateName(state));
                    }
                    SecurityAlertContact scu = new SecurityAlertContact();
                    JSONObject res = scu.uploadContactInfo(acd);
                    msg = res.getString("msg");//No I18N
                    LOGGER.log(Level.FINE, "message from creator is -> {0}", msg);
                } else {
                    msg = "success";//No I18N
                }
            } else {
                msg = "success";//No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred", e);
        }
        LOGGER.log(Level.INFO, "value returned by uploadContactDetails() is {0}", msg);
        return msg;
    }

    /**
     * This method will populate the organization details to the SecurityAlert
     *
     * @return this will return the response message from the server
     */
    @Override
    public String populateContactDetails() {
        HttpServletRequest request = null;
        try {
            Properties secalertprop = new Properties();
            secalertprop = Config.getInstance().getConfig();
            LOGGER.log(Level.INFO, "uploading contact info to creator form begins");
            // The flag is stored as true before uploading so that allowUserToUpdate lets the
            // upload through. A failed upload leaves it set.
            secalertprop.setProperty("update_required", "true");//No I18N
            Config.getInstance().storeProperties(secalertprop);
           
            // The request is null here; allowUserToUpdate does not read it.
            String response = uploadContactDetails(request);
            if ("success".equals(response)) {
                secalertprop.setProperty("update_required", "false");//No I18N
                Config.getInstance().storeProperties(secalertprop);
            }
            return response;
        } catch (Exception ex) {
            // Returns the exception message, which may be null, and the flag stays true.
            LOGGER.log(Level.SEVERE, "Exception", ex.getMessage());
            return ex.getMessage();
        }
    }
}
