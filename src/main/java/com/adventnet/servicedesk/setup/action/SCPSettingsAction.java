/*
 * Handles the self-service portal settings page. On save it writes the product, all-BU dashboard,
 * solution topic group and contact search options to global config, and on view it reads them back
 * into the form. The values written by saveContactTopicGroupsSettings and setContactSearchDetails
 * are read back by setTopicGroupDetailsInForm and by the view branch, so the codes must match in
 * both directions: "-1"/"-2" with ALL_SOLUTIONS/NO_SOLUTIONS, and "true"/"false" with
 * All/ContactOnly. Every path ends in the parent action's execute.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.SCPTopicUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.SCPSettingsForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class SCPSettingsAction extends MSPSettingsAction {

    private static Logger logger = Logger.getLogger(MSPSettingsAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
        SCPSettingsForm f = (SCPSettingsForm)form;
        String save = f.getSave();
        String headSubmit = f.getHeadSubmit();
        String mode = request.getParameter("mode");
        // Product and dashboard options are written in two cases: an updateESM request that has no
        // head submit, or a save when MDH is not set up. A save under MDH setup skips them. A null
        // form value leaves the stored value unchanged.
        if(("updateESM".equals(mode) && headSubmit == null) || (save != null && !MDHSettings.getInstance().isMDHSetup())) {
            String productset = f.getProductSettings();
            if(productset!=null){

                ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("PRODUCT", "ACCOUNTBASED", productset);

            }
            String showDashboard = f.getAllBuViewSettings();
            if(showDashboard!=null) {

                ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("ENABLEDDASHBOARD","ALLBU",showDashboard);
            }
        }
        if(save != null){
            // Saving before reloading lets the form and the request attributes show the value just
            // stored. A failure in the contact search save below is reported as a failure message
            // instead of being thrown, and the topic groups stay saved.
            this.saveContactTopicGroupsSettings(f, request);
            this.setTopicGroupDetailsInForm(f, request);
            String reqOrgUserOption = f.getReqOrgUserOption();
            logger.log(Level.INFO,"ReqSereqOrgUserOptionarch : {0}",reqOrgUserOption);
            try {
                this.setContactSearchDetails(reqOrgUserOption);
            } catch(Exception e) {
                logger.log(Level.INFO,"Exception while saving the settings of Requester List ",e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
        } else {
            this.setTopicGroupDetailsInForm(f, request);
        }
        if("view".equals(mode) || "viewESM".equals(mode)) {
            String showProduct = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("PRODUCT","ACCOUNTBASED");
            f.setProductSettings(showProduct);
            String showDashboard = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ENABLEDDASHBOARD","ALLBU");
            f.setAllBuViewSettings(showDashboard);
            String contactSearch = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures","ContactSearch");
            // Only a stored ContactOnly maps to "false". A missing row or any other value shows
            // "true", which reverses the mapping setContactSearchDetails writes.
            if(contactSearch!=null && contactSearch.equals("ContactOnly")){
                f.setReqOrgUserOption("false");
            }else{
                f.setReqOrgUserOption("true");
            }
        }
        // The parent action runs for every mode, after the settings here have been saved or
        // loaded.
        return super.execute(mapping, form, request, response);
    }

    /**
     * "-1" is stored as ALL_SOLUTIONS and "-2" as NO_SOLUTIONS. Any other value stores the
     * topicGroupsForContact parameters comma-joined, e.g. ["4","7"] gives "4,7". If the request
     * does not carry that parameter, nothing is stored.
     */
    public void saveContactTopicGroupsSettings(SCPSettingsForm f, HttpServletRequest request) throws Exception {
        String contactTopicGroups = f.getContactTopicGroups();
        if ("-1".equals(contactTopicGroups)) {
            contactTopicGroups = "ALL_SOLUTIONS";
        }
        else if ("-2".equals(contactTopicGroups)) {
            contactTopicGroups = "NO_SOLUTIONS";
        }
        else {
            String[] topicGroupsForContact = request.getParameterValues("topicGroupsForContact");
            if (topicGroupsForContact == null) {
                return;
            }
            // A request that carries the parameter with no values stores an empty string rather
            // than skipping the write.
            contactTopicGroups = "";
            for (int i = 0; i < topicGroupsForContact.length; i++) {
                if(!contactTopicGroups.equals("")) {
                    contactTopicGroups = contactTopicGroups + ",";
                }
                contactTopicGroups = contactTopicGroups + topicGroupsForContact[i];
            }
        }
        ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION", "DEFAULT_TOPICGROUP", contactTopicGroups);
    }

    /**
     * Turns the stored topic group setting back into a form code. ALL_SOLUTIONS gives "-1", and a
     * missing value or NO_SOLUTIONS gives "-2". An id list gives "-3" plus a selectedTopicGroups
     * JSON array of id and name pairs. Example: a stored "4,7" where only group 4 has a name
     * yields a one-element array for 4 and the code "-3"; ids without a name are dropped. Each id
     * must parse as a long, or new Long throws.
     */
    public void setTopicGroupDetailsInForm(SCPSettingsForm f, HttpServletRequest request) throws Exception {
        String selectedTopicGroups = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SOLUTION", "DEFAULT_TOPICGROUP");
        JSONArray jArray = new JSONArray();
        if (selectedTopicGroups != null && !"ALL_SOLUTIONS".equals(selectedTopicGroups) && !"NO_SOLUTIONS".equals(selectedTopicGroups)) {
            String[] selTgs = selectedTopicGroups.split(",");
            for (int i = 0; i < selTgs.length; i++) {
                String tgName = SCPTopicUtil.getInstance().getTopicGroupNameForId(new Long(selTgs[i]));
                if (tgName != null) {
                    JSONObject tgJSON = new JSONObject();
                    tgJSON.put("id", selTgs[i]);
                    tgJSON.put("name", tgName);
                    jArray.put(tgJSON);
                }
            }
            f.setContactTopicGroups("-3");
        } else {
            if ("ALL_SOLUTIONS".equals(selectedTopicGroups)) {
                f.setContactTopicGroups("-1");
            } else {
                f.setContactTopicGroups("-2");
            }
        }
        request.setAttribute("selectedTopicGroups", jArray);
        // All topic groups for account 0 are exposed as allTopicGroups, minus the entry keyed -1.
        HashMap allTopicGroups = SCPTopicUtil.getInstance().getTopicGroupsForAccount(0L);
        allTopicGroups.remove(new Long(-1));
        request.setAttribute("allTopicGroups", allTopicGroups);
    }

      /**
       * Writes the RequesterFeatures/ContactSearch row. "true" stores All, and any other non-null
       * value stores ContactOnly. A null option still runs the lookup but writes nothing. When no
       * row is found, one is added; otherwise PARAMVALUE of the fetched row is updated.
       */
      private void setContactSearchDetails(String reqSearch) throws Exception{
        
        Criteria crit1 =null;
        Criteria crit2 =null;
        Criteria criteria =null;
        
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        // 0: equality comparison
        crit1 = new Criteria(column1,"RequesterFeatures",QueryConstants.EQUAL);
        crit2 = new Criteria(column2,"ContactSearch",QueryConstants.EQUAL);
        // Both CATEGORY and PARAMETER must match, so only the ContactSearch row of the
        // RequesterFeatures category is fetched.
        criteria = crit1.and(crit2);

        DataObject  serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        logger.log(Level.INFO,"serverDO  of task details : {0}",serverDO);
        if(reqSearch!=null)
        {
            if(reqSearch.equals("true"))
            {
                reqSearch = "All";
            }
            else{
                reqSearch = "ContactOnly";
            }
            if(serverDO.isEmpty())
            {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","RequesterFeatures");
                nameRow.set("PARAMETER","ContactSearch");
                nameRow.set("PARAMVALUE",reqSearch);

                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);

            }else{
                serverDO.set("GlobalConfig","PARAMVALUE",reqSearch);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }    

}
