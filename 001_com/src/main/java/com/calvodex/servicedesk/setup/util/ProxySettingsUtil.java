/*
 * Reads, saves and deletes the proxy server record kept in the NetworkProxyDetails table, and
 * builds a java.net.Proxy from it for outbound connections. getProxyDetails returns a cached form,
 * and the save, isProxyConfigured and fetchProxy paths all start from it. Saving copies that form,
 * lays the request values over it, checks host and port, writes the row, records an admin audit
 * entry against a snapshot taken before the change, then passes the new values to the upload tool,
 * the APNs client on ServiceDesk builds, event notifications and the OAuth cache. Deleting runs
 * the same follow-up steps with no proxy details.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.zoho.authentication.oauth.OAuthUtil;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxySettingsUtil {

    private static Logger logger = Logger.getLogger(ProxySettingsUtil.class.getName());
    private static ProxySettingsUtil proxyUtil = null;
    private final static MessageUtil MESSAGE_UTIL = MessageUtil.getInstance();

    /**
     * Lazily creates one shared instance; the method is synchronized so two threads calling it
     * first cannot each build their own.
     */
    public static synchronized ProxySettingsUtil getInstance() {
        if (proxyUtil == null) {
            proxyUtil = new ProxySettingsUtil();
        }
        return proxyUtil;
    }

    /**
     * Keys are request parameter names and values are form property names, as read by
     * loadEntityhtmlTOJForm; the LinkedHashMap fills properties in this listed order.
     */
    private Map getProxyHtmlToJFormMap() throws Exception {
        Map htmlToJForm = new LinkedHashMap();
        htmlToJForm.put("proxyHost", "ProxyHost");
        htmlToJForm.put("proxyPort", "ProxyPort");
        htmlToJForm.put("proxyUserName", "ProxyUserName");
        htmlToJForm.put("proxyPassword", "ProxyPassword");
        return htmlToJForm;

    }

    /**
     * On a cache miss, reads the table and caches the result, even when no row exists. In that
     * case the cached form has a null id, which isProxyConfigured treats as no proxy. Only the row
     * returned by getRow is read, and the stored password is run through Encoder.convertFromBase
     * before being cached.
     */
    public ProxySettingsForm getProxyDetails() throws Exception {
        ProxySettingsForm proxyForm = (ProxySettingsForm) CacheUtil.getFromCache("PROXY_FORM_DETAILS");
        if (proxyForm == null) {
            proxyForm = new ProxySettingsForm();
            SelectQuery proxyQuery = new SelectQueryImpl(new Table("NetworkProxyDetails"));
            proxyQuery.addSelectColumn(new Column("NetworkProxyDetails", "*"));
            DataObject proxyDOB = ResourcesUtil.getInstance().get(proxyQuery);
            if (!proxyDOB.isEmpty()) {
                Row proxyRow = proxyDOB.getRow("NetworkProxyDetails");
                proxyForm.setProxyId((Long) proxyRow.get("ID"));
                proxyForm.setProxyHost((String) proxyRow.get("HOST"));
                proxyForm.setProxyPort((String) proxyRow.get("PORT"));
                proxyForm.setProxyUserName((String) proxyRow.get("USERNAME"));
                proxyForm.setProxyPassword(Encoder.convertFromBase((String) proxyRow.get("PASSWORD")));
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add("NetworkProxyDetails");
            CacheUtil.addToCache("PROXY_FORM_DETAILS", proxyForm, tableNames);
        }
        return proxyForm;

    }

    /**
     * Saves the submitted proxy settings, inserting a row when the table is empty and updating the
     * existing row otherwise. It returns early after queuing an error message if the host or port
     * is blank after trimming.
     */
    public void addUpdateProxyDetails(SDRequestWrapper sdRequest) throws Exception {
        SelectQuery proxyQuery = new SelectQueryImpl(new Table("NetworkProxyDetails"));
        ProxySettingsForm cachedForm = getProxyDetails();
        // The cached values are copied into a fresh form so that filling it from the request does
        // not change the object held in the cache.
        ProxySettingsForm proxyForm = new ProxySettingsForm();
        proxyForm.setProxyId(cachedForm.getProxyId());
        proxyForm.setProxyHost(cachedForm.getProxyHost());
        proxyForm.setProxyPort(cachedForm.getProxyPort());
        proxyForm.setProxyUserName(cachedForm.getProxyUserName());
        proxyForm.setProxyPassword(cachedForm.getProxyPassword());
        DataObject proxyDOB = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
        // The copy is taken before any change so the audit step can compare old and new values.
        DataObject oldProxyDo = (DataObject) proxyDOB.clone();
        Row proxyRow = proxyDOB.isEmpty() ? new Row("NetworkProxyDetails") : proxyDOB.getRow("NetworkProxyDetails");
        SDFormUtil.getInstance().loadEntityhtmlTOJForm(proxyForm, sdRequest, this.getProxyHtmlToJFormMap());
        String proxyPassword = proxyForm.getProxyPassword();
        // The password is passed through decryptDataWithRSA before it is checked or stored.
        proxyForm.setProxyPassword(SecurityUtil.getInstance().decryptDataWithRSA(proxyPassword));
        if ("".equals(proxyForm.getProxyHost().trim())) {
            constructProxyErrorMsg(sdRequest, "host");
            return;

        }
        if ("".equals(proxyForm.getProxyPort().trim())) {
            constructProxyErrorMsg(sdRequest, "port");
            return;
        }

        Boolean isProxyPwdChanged = true;
        String proxyPwdChanged = sdRequest.getParameter("proxyPwdChanged");
        // When the client reports an unchanged password and a row already exists, the stored value
        // is decoded into the form. Consumers further down then get the plain value, and the row's
        // PASSWORD column is left as it is. With an empty table the flag is ignored and the
        // submitted password is written.
        if ((proxyPwdChanged != null) && ("false".equals(proxyPwdChanged)) && (!proxyDOB.isEmpty())) {
            isProxyPwdChanged = false;
            proxyForm.setProxyPassword(Encoder.convertFromBase((String) proxyRow.get("PASSWORD")));
        }

        populateProxyValuesInRow(proxyRow, proxyForm, isProxyPwdChanged);

        String messageKey = "";
        if (!proxyDOB.isEmpty()) {
            proxyDOB.updateRow(proxyRow);
            ResourcesUtil.getInstance().update(proxyDOB);
            messageKey = "admin.proxy.update.success";
        } else {
            proxyDOB.addRow(proxyRow);
            ResourcesUtil.getInstance().add(proxyDOB);
            messageKey = "sdp.admin.proxy.save.success";
        }
        //Log to Admin Audit History
        HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "proxy_setting", 1L, null);
        // The isCommonNotification flag is set only for the audit call and removed in finally, so
        // it does not stay on the thread if the audit throws.
        try {
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(proxyDOB, oldProxyDo, paramMap);
        } finally {
            MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
        }
        HashMap proxyDetails = new HashMap();
        // When the form is empty, an empty map is passed on to the upload tool and the APNs
        // client.
        if (!proxyForm.isEmpty()) {
            proxyDetails.put("HOST", proxyForm.getProxyHost());
            proxyDetails.put("PORT", proxyForm.getProxyPort());
            proxyDetails.put("USERNAME", proxyForm.getProxyUserName());
            proxyDetails.put("PASSWORD", proxyForm.getProxyPassword());
        }
        ConfigurationInterface.getInstance().updateProxyInUploadTool(proxyDetails);
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            // The bridge implementation is loaded by name at runtime, and only on ServiceDesk
            // builds.
            AeSdpBridgeInterface aeSdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            aeSdpBridge.initApnsClient(proxyDetails);
        }
        // The saved form is exposed to the view, and the success message uses the key chosen for
        // either the add or the update path.
        sdRequest.setAttribute("proxyDetails", proxyForm);
        EventNotificationUtil.getInstance().setProxyMsg();
        MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", messageKey));
        OAuthUtil.clearCache();
    }

    /**
     * Removes the proxy row and clears the proxy from the upload tool and, on ServiceDesk builds,
     * the APNs client. Snapshots are read before and after the delete so the audit can record the
     * removal.
     */
    public void deleteProxyDetails(SDRequestWrapper sdRequest) throws Exception {
        DataObject oldProxyDo = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
        Criteria deleteCriteria = new Criteria(Column.getColumn("NetworkProxyDetails", "ID"), null, 1);
        ResourcesUtil.getInstance().delete(deleteCriteria);

        ConfigurationInterface.getInstance().updateProxyInUploadTool(null);
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            AeSdpBridgeInterface aeSdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            aeSdpBridge.initApnsClient(null);
        }
        DataObject newProxyDo = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
        //Log to Admin Audit History
        HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "proxy_setting", 1L, null);
        try {
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newProxyDo, oldProxyDo, paramMap);
        } finally {
            MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
        }
        EventNotificationUtil.getInstance().setProxyMsg();
        MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("success", "admin.proxy.delete.success"));
        OAuthUtil.clearCache();

    }

    /**
     * Host, port and username are stored trimmed. The password is re-encoded with convertToNewBase
     * only when it changed, so an unchanged password keeps its stored encoding.
     */
    private void populateProxyValuesInRow(Row proxyRow, ProxySettingsForm proxyForm, Boolean isProxyPwdChanged) throws Exception {

        proxyRow.set("HOST", proxyForm.getProxyHost().trim());
        proxyRow.set("PORT", proxyForm.getProxyPort().trim());
        proxyRow.set("USERNAME", proxyForm.getProxyUserName().trim());
        if (isProxyPwdChanged) {
            proxyRow.set("PASSWORD", Encoder.convertToNewBase(proxyForm.getProxyPassword()));
        }

    }

    /**
     * True only when a table row was found, because getProxyDetails sets an id only from a row.
     */
    public boolean isProxyConfigured() throws Exception {
        ProxySettingsForm proxySettingsForm = getProxyDetails();
        return proxySettingsForm.getProxyId() != null;
    }

    /**
     * The field name is turned into a resource key, for example "host" becomes
     * sdp.admin.proxy.host, and that key supplies the parameter of the mandatory-field message.
     * Any failure is logged and not thrown, so the caller still returns normally.
     */
    private void constructProxyErrorMsg(SDRequestWrapper sdRequest, String field) {
        try {
            List paramsList = new ArrayList();
            Long userID = ServiceDeskUtil.getInstance().getLoginId();
            SDResourceBundle bnd = new SDResourceBundle(userID);
            paramsList.add(bnd.getString("sdp.admin.proxy." + field));
            MESSAGE_UTIL.appendMessageForm(sdRequest, MESSAGE_UTIL.constructMSGForm("error", "sdp.admin.proxysettings.validation.mandatory", paramsList));
            logger.log(Level.INFO, "Proxy Server's {0} cannot be empty. Hence Proxy Settings cannot be added/updated", field);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while constructing error message for Proxy Configurations");
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no proxy is configured or when any step throws, for example when the port
     * is not numeric and Integer.parseInt fails. Callers must handle null as meaning a direct
     * connection.
     */
    public Proxy fetchProxy() {
        try {
            if (!isProxyConfigured()) {
                return null;
            }
            final ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
            if (!proxyForm.getProxyUserName().isEmpty() && !proxyForm.getProxyPassword().isEmpty()) {
                logger.log(Level.INFO, "Setting username and password for proxy");
                // Authenticator.setDefault replaces the authenticator for the whole JVM. This one
                // answers only proxy challenges and returns null for server challenges. It reads
                // the credentials from the captured form each time it is asked.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                            return null;
                        }
                        return new PasswordAuthentication(proxyForm.getProxyUserName(), proxyForm.getProxyPassword().toCharArray());
                    }
                });
            }
            // Always builds an HTTP-type proxy. InetSocketAddress resolves the host at this point.
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyForm.getProxyHost(), Integer.parseInt(proxyForm.getProxyPort())));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in fetching the proxy settings within the method fetchProxyDetails()", e);
        }
        return null;
    }

}
