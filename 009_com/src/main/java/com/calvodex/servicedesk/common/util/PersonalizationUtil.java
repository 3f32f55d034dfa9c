/*
 * Saves and reads personalization records in UserPersonalize, matched by PERSONALIZEKEY, for
 * handlers that pass an SDRequestWrapper. commonExecute dispatches on the "submitaction" parameter
 * to add or view. Both move data between request parameters, PersonalizationForm and DataObject
 * through SDFormUtil, using the two mapping tables at the end of the file. getUserPersonalization
 * reads one field of the stored JSON data and does not throw. messageUtil is set only by
 * getInstance, so the methods here rely on the instance coming from it.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.form.PersonalizationForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PersonalizationUtil {

    private static Logger logger = Logger.getLogger(PersonalizationUtil.class.getName());

    private static PersonalizationUtil filterUtil = null;

    private static MessageUtil messageUtil = null;


    public static synchronized PersonalizationUtil getInstance() {
        if (filterUtil == null) {
            filterUtil = new PersonalizationUtil();
            messageUtil = MessageUtil.getInstance();
        }
        return filterUtil;
    }


    /**
     * Any other value of submitaction does nothing.
     */
    public void commonExecute(SDRequestWrapper request) throws Exception {
        String submitAction = request.getParameter("submitaction");
        if (submitAction.equals("addPersonalization")) {
            addPersonalization(request);
        }
        else if (submitAction.equals("viewPersonalization")) {
            viewPersonalization(request);
        }
    }


    /**
     * Inserts a new row when the key has no record. Otherwise only the record's creator or a user
     * holding the SDAdmin role may overwrite it, and anyone else gets an authorization error.
     */
    private void addPersonalization(SDRequestWrapper request) throws Exception {
        PersonalizationForm form = new PersonalizationForm();
        SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getFilterhtmlTOJForm());
        DataObject dob = getPersonalizeDo(form.getPersonalizeKey());
        if(dob.isEmpty()){
            DataObject addedDob = SDFormUtil.getInstance().loadFormToDO(form,getFilterDBToJform());
            ResourcesUtil.getInstance().add(addedDob);
        }
        else{
            if(!ServiceDeskUtil.getInstance().getUserId().equals(dob.getFirstValue("UserPersonalize", "CREATEDBY")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            // Stored values are copied into the form first and the request values are loaded on
            // top. Fields sent in the request therefore replace stored ones, while the other
            // fields keep their stored values in the update.
            SDFormUtil.getInstance().updateDOTOForm(dob, form, getFilterDBToJform());
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getFilterhtmlTOJForm());
            DataObject updatedDob = SDFormUtil.getInstance().updateFormToDO(dob, form, getFilterDBToJform());
            ResourcesUtil.getInstance().update(updatedDob);
        }
        request.setAttribute("PersonalizationForm", form);
        messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.personalize.add.success"));
    }

    /**
     * Looks first for the user-specific key "<key>_<userId>" (key "listview" for user 7 becomes
     * "listview_7"), then for the plain key, and raises the not-found error if neither exists.
     * Errors are logged and passed to messageUtil.handleServiceDeskException instead of being
     * rethrown.
     */
    private void viewPersonalization(SDRequestWrapper request) throws Exception {
        try{
        String personalize_key = request.getParameter("key");
        String userPersonalizeKey = personalize_key+"_"+ServiceDeskUtil.getInstance().getUserId().toString();
        PersonalizationForm form = new PersonalizationForm();
        DataObject dob = getPersonalizeDo(userPersonalizeKey);
        if(dob.isEmpty()){
            dob = getPersonalizeDo(personalize_key);
            if(dob.isEmpty()){
                    handleKeyException(personalize_key);
            }
        }
        SDFormUtil.getInstance().updateDOTOForm(dob, form, getFilterDBToJform());
        messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.personalize.view"));
        request.setAttribute("PersonalizationForm", form);
    }
    catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While loading view personalization" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
    }
    }


    /**
     * Returns one top-level field of the stored JSON data as a string, for the exact key with no
     * user suffix. A missing record, data that is not JSON or a missing field gives null and is
     * only logged at INFO.
     */
    public String getUserPersonalization(String personalize_key,String parameter) {
        String value = null;
        try {
        DataObject dob = getPersonalizeDo(personalize_key);
        if(dob.isEmpty()){
            handleKeyException(personalize_key);
        }
        PersonalizationForm form = new PersonalizationForm();
        SDFormUtil.getInstance().updateDOTOForm(dob, form, getFilterDBToJform());
        JSONObject data = new JSONObject(form.getPersonalizeData());
        value = data.get(parameter).toString();
        }
        catch(Exception e) {
            logger.log(Level.INFO, "The personalize data with key : {0} does not exist in the application.  ## {1} " , new Object[] {personalize_key,e.getMessage()});
        }
        return value;
    }

    /**
     * The returned DataObject may be empty, and callers test isEmpty.
     */
    private DataObject getPersonalizeDo(String personalize_key) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserPersonalize"));
        sql.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEID"));
        sql.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
        Criteria crit = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"),personalize_key,QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }

    /**
     * Always throws, with the key passed as the parameter of the error message form.
     */
    private void handleKeyException(String key) throws Exception {
         logger.log(Level.INFO, "The personalize data with key : {0} does not exist in the application.", key);
         List paramsList = new LinkedList();
         paramsList.add(key);
         ServiceDeskException sde = new ServiceDeskException("Key not found");
         sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.projectfilter.id.notfound", paramsList));
         throw sde;
    }

    /**
     * Maps request parameter names to PersonalizationForm properties.
     */
    private Map getFilterhtmlTOJForm() {
        Map htmlToJform = new HashMap();
        htmlToJform.put("key", "PersonalizeKey");
        htmlToJform.put("data", "PersonalizeData");
        htmlToJform.put("is_userbased", "IsUserBased");
        return htmlToJform;
    }


    /**
     * Maps "Table:COLUMN" names to form properties, and the uvhPKColumn entry names the record's
     * primary key column rather than a property.
     */
    private Hashtable getFilterDBToJform() {
        Hashtable filterDetailsTable = new Hashtable();
        filterDetailsTable.put("UserPersonalize:PERSONALIZEID", "PersonalizeId");
        filterDetailsTable.put("UserPersonalize:PERSONALIZEKEY", "PersonalizeKey");
        filterDetailsTable.put("UserPersonalize:PERSONALIZEDDATA", "PersonalizeData");
        filterDetailsTable.put("UserPersonalize:CREATEDBY", "CreatedBy");
        filterDetailsTable.put("uvhPKColumn", "UserPersonalize:PERSONALIZEID");
        return filterDetailsTable;
    }


}
