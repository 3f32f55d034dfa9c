/*
 * Reads and saves the network proxy settings kept as a row in the NetworkProxyDetails table,
 * moving values between that row and a ProxySettingsForm. getProxyDetails loads the first row and
 * decodes the password. addUpdateProxyDetails seeds a form from the stored values, applies request
 * parameters through a field map and encodes the password into the row. It then adds or updates
 * the row, passes the form to ZRDataUploadUtil and puts the form and a success message on the
 * request. isProxyConfigured checks whether the table has data and is used by HttpClientUtil
 * before it builds proxy settings.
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.zreports.utils.ZRDataUploadUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ProxySettingsUtil {

    private static Logger logger = Logger.getLogger(ProxySettingsUtil.class.getName());
    private static ProxySettingsUtil proxyUtil = null;
    /**
     * Assigned only inside getInstance, so addUpdateProxyDetails depends on the instance having
     * been obtained through getInstance.
     */
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized, so concurrent first calls create a single instance and assign messageUtil
     * exactly once.
     */
    public static synchronized ProxySettingsUtil getInstance() {
        if (proxyUtil == null) {
            proxyUtil = new ProxySettingsUtil();
            messageUtil = MessageUtil.getInstance();
        }
        return proxyUtil;
    }

    /**
     * Keys are request parameter names and values are form property names, as used by
     * loadEntityhtmlTOJForm. LinkedHashMap keeps them in insertion order.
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
     * Returns an empty form when the table has no rows. Otherwise host, port, user name and
     * password come from the first row, with the password decoded by Encoder.convertFromBase. The
     * proxy id is not set here.
     */
    public ProxySettingsForm getProxyDetails() throws Exception {

        ProxySettingsForm proxyForm = new ProxySettingsForm();
        SelectQuery proxyQuery = new SelectQueryImpl(new Table("NetworkProxyDetails"));
        proxyQuery.addSelectColumn(new Column("NetworkProxyDetails", "*"));
        DataObject proxyDOB = ResourcesUtil.getInstance().getPersistenceRemote().get(proxyQuery);
        if (!proxyDOB.isEmpty()) {
            Row proxyRow = proxyDOB.getRow("NetworkProxyDetails");
            proxyForm.setProxyHost((String) proxyRow.get("HOST"));
            proxyForm.setProxyPort((String) proxyRow.get("PORT"));
            proxyForm.setProxyUserName((String) proxyRow.get("USERNAME"));
            proxyForm.setProxyPassword(Encoder.convertFromBase((String) proxyRow.get("PASSWORD")));
        }
        return proxyForm;
    }
    
    public void addUpdateProxyDetails(SDRequestWrapper sdRequest) throws Exception {
        SelectQuery proxyQuery = new SelectQueryImpl(new Table("NetworkProxyDetails"));
        // Stored values seed the new form before the request parameters are loaded onto it.
        ProxySettingsForm cachedForm = getProxyDetails();
        ProxySettingsForm proxyForm = new ProxySettingsForm();
        proxyForm.setProxyId(cachedForm.getProxyId());
        proxyForm.setProxyHost(cachedForm.getProxyHost());
        proxyForm.setProxyPort(cachedForm.getProxyPort());
        proxyForm.setProxyUserName(cachedForm.getProxyUserName());
        proxyForm.setProxyPassword(cachedForm.getProxyPassword());
        // isUpdate decides whether the existing first row is modified in place or a new row is
        // built and added.
        boolean isUpdate = !proxyForm.isEmpty();
        DataObject proxyDOB = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
        Row proxyRow = isUpdate ? proxyDOB.getRow("NetworkProxyDetails") : new Row("NetworkProxyDetails");
        //Populate the form from the request parameters
        SDFormUtil.getInstance().loadEntityhtmlTOJForm(proxyForm, sdRequest, getProxyHtmlToJFormMap());
        // This runs after the request load, so the row receives the submitted values rather than
        // the stored ones.
        populateProxyValuesInRow(proxyRow, proxyForm);
        if (isUpdate) {
            proxyDOB.updateRow(proxyRow);
            DataAccessUtil.getInstance().update(proxyDOB);
        } else {
            proxyDOB.addRow(proxyRow);
            DataAccessUtil.getInstance().add(proxyDOB);
        }
        // The upload tool receives the form, whose password is still the plain value. Encoding
        // happens only on the row.
        ZRDataUploadUtil.getInstance().updateProxyInUploadTool(proxyForm);
        sdRequest.setAttribute("proxyDetails", proxyForm);
        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "sdp.admin.proxy.save.success"));
    }
    
    private void populateProxyValuesInRow(Row proxyRow,  ProxySettingsForm proxyForm) throws Exception {
        proxyRow.set("HOST", proxyForm.getProxyHost());
        proxyRow.set("PORT", proxyForm.getProxyPort());
        proxyRow.set("USERNAME", proxyForm.getProxyUserName());
        // The password is encoded on write with Encoder.convertToNewBase, and getProxyDetails
        // decodes it with convertFromBase.
        proxyRow.set("PASSWORD", Encoder.convertToNewBase(proxyForm.getProxyPassword()));
    }
    
    /**
     * Fetches all rows (null criteria) and reports whether the result contains the
     * NetworkProxyDetails table.
     */
    public boolean isProxyConfigured() throws Exception {
        DataObject proxyDOB = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
        return proxyDOB.containsTable("NetworkProxyDetails");
    }
}
