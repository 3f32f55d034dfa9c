/*
 * Validates and normalizes support group input in two phases. preProcess runs first: for a
 * single-record edit that changes technicians, it prunes escalation users and role associations to
 * the chosen technicians; for a bulk edit, it merges the stored collections into the input so
 * entries are added rather than replaced. It then carries the three notify-settings ids over from
 * the stored record and passes role associations and translations to their utilities. validate
 * checks the site, the technician list and its site mapping, group email uniqueness in
 * Queue_Email, and that sender name and sender email come as a pair.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class SupportGroupEntityValidator extends DefaultEntityValidator
{
    public SupportGroupEntityValidator(Entity entity)
    {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject newBean) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // A request counts as bulk when it names entity ids and their count is anything other than
        // exactly one; a request with no id list counts as single.
        boolean isBulkOperation = apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length != 1;
        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;

        if(!isBulkOperation) {
            //remove new technicians in any of the fields which is not selected in the technicians field
            if(diff != null && diff.containsKey("technicians")) {
                // Pruning runs only when technicians is in the diff, so escalation and role
                // entries are filtered against the newly submitted technician list.
                removeTechnicianFromOtherFields(newBean);
            }
        }
        else{
            // In bulk mode each collection is merged: every stored entry whose id is missing from
            // the input is appended, so a bulk update adds members without dropping existing ones.
            prePopulateCollectionField(newBean.getJSONArray("technicians"), oldBean.getJSONArray("technicians"));

            prePopulateCollectionField(newBean.getJSONObject("request_add_notify").getJSONArray("escalation_users"), oldBean.getJSONObject("request_add_notify").getJSONArray("escalation_users"));
            prePopulateCollectionField(newBean.getJSONObject("request_add_notify").getJSONArray("escalation_roles"), oldBean.getJSONObject("request_add_notify").getJSONArray("escalation_roles"));

            prePopulateCollectionField(newBean.getJSONObject("request_edit_notify").getJSONArray("escalation_users"), oldBean.getJSONObject("request_edit_notify").getJSONArray("escalation_users"));
            prePopulateCollectionField(newBean.getJSONObject("request_edit_notify").getJSONArray("escalation_roles"), oldBean.getJSONObject("request_edit_notify").getJSONArray("escalation_roles"));

            prePopulateCollectionField(newBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users"), oldBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users"));
            prePopulateCollectionField(newBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_roles"), oldBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_roles"));
        }

        // Copies the ids of the existing notify-settings sub-records onto the input so they are
        // updated in place rather than treated as new; this is skipped when there is no old bean.
        if(oldBean != null) {
            newBean.getJSONObject("request_add_notify").put("id", oldBean.getJSONObject("request_add_notify").get("id"));
            newBean.getJSONObject("request_edit_notify").put("id", oldBean.getJSONObject("request_edit_notify").get("id"));
            newBean.getJSONObject("request_unpick_notify").put("id", oldBean.getJSONObject("request_unpick_notify").get("id"));
        }

        if(diff != null && diff.containsKey("role_associations"))
        {
            JSONArray oldRoleAssociations =  oldBean.getJSONArray("role_associations");
            JSONArray inputRoleAssociations = newBean.getJSONArray("role_associations");
            // The bulk flag and the "group_role" key tell the utility how to combine the stored
            // and input associations.
            RoleAssociationUtil.getInstance().handleRoleAssociationInput(oldRoleAssociations, inputRoleAssociations, isBulkOperation, "group_role");
        }

        // Translation preprocessing runs last, after all collection merging and pruning are done.
        TranslationUtil.getInstance().preProcessInputData(newBean, newBean.getEntityOrRelationName());
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject newBean, APIRequest apiRequest) throws Exception
    {
        super.validate(diff, newBean, apiRequest);
        boolean isBulkOperation = apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length != 1;
        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;

        // siteID stays null when no site object is supplied; this skips both site checks and
        // passes null on to the technician mapping check.
        Long siteID = null;
        if(newBean.optJSONObject("site") != null) {
            siteID = newBean.getJSONObject("site").getLong("id");
        }
        if(siteID != null){
            if(!SiteUtil.getInstance().isActiveSite(siteID))
            {
                String fieldErrorMsg = SDResourceBundle.getI18nMsg("ae.cmdb.admin.leftnav.supportGroup");
                throw new SDPAPIException("sdp.admin.helpdesk.inactive.refer.queue.errormesg",fieldErrorMsg,4001,"site");
            }
            // The referred-site lookup for this site must return the site itself; any other result
            // is rejected with the same message as an inactive site.
            Long parentSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 4);
            if(!siteID.equals(parentSiteID))
            {
                String fieldErrorMsg = SDResourceBundle.getI18nMsg("ae.cmdb.admin.leftnav.supportGroup");
                throw new SDPAPIException("sdp.admin.helpdesk.inactive.refer.queue.errormesg",fieldErrorMsg,4001,"site");
            }
        }

        // A null diff always runs the technician checks, while an edit runs them only when
        // technicians changed. An empty list is an error except in bulk mode, where preProcess has
        // already merged in the stored members.
        if(diff == null || diff.containsKey("technicians")) {
            if((!newBean.has("technicians") || newBean.getJSONArray("technicians").length() == 0) && !isBulkOperation) {
                throw new SDPAPIException(4012, "technicians");
            }
            validateSiteTech(siteID, newBean.optJSONArray("technicians"));
        }

        //group_mail duplicate checking
        if((diff == null || diff.containsKey("group_email_id")) && newBean.has("group_email_id") && newBean.getJSONArray("group_email_id").length() != 0)
        {
            JSONArray groupEmailID = newBean.getJSONArray("group_email_id");
            int length = groupEmailID.length();
            String[] groupEmailIDArray = new String[length];
            for (int i = 0; i < length; i++) {
                groupEmailIDArray[i] = groupEmailID.getString(i);
            }
            Criteria duplicateCheckCriteria = new Criteria(Column.getColumn("Queue_Email","EMAIL"),groupEmailIDArray, QueryConstants.IN,false);
            // When the bean has an id, that group's own rows are excluded, so re-saving its
            // existing addresses is not reported as a duplicate.
            if (newBean.has("id")) {
                duplicateCheckCriteria = duplicateCheckCriteria.and(new Criteria(Column.getColumn("Queue_Email", "QUEUEID"), newBean.getLong("id"), QueryConstants.NOT_EQUAL));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get("Queue_Email", duplicateCheckCriteria);
            // Any returned row means a clash. All clashing addresses are joined with commas into
            // the error, so rows a@x and b@x give "a@x,b@x".
            if(dataObject.containsTable("Queue_Email")){
                Iterator iterator = dataObject.getRows("Queue_Email");
                StringBuilder duplicateContent = new StringBuilder();
                if(iterator.hasNext()) {
                    duplicateContent.append(((Row) iterator.next()).getString("EMAIL"));
                }
                while (iterator.hasNext()){
                    duplicateContent.append(",");
                    duplicateContent.append(((Row) iterator.next()).getString("EMAIL"));
                }
                throw new SDPAPIException("sdp.admin.queue.queuegroupemailexists" ,duplicateContent.toString(), 4008 , "group_email_id");
            }

        }

        String senderName = newBean.optString("sender_name");
        String senderEmailID = newBean.optString("sender_email_id");
        // Sender name and sender email must be given together: if exactly one of them is empty,
        // the error names the empty one.
        if(senderName.equals("") && !senderEmailID.equals("")) {
            throw new SDPAPIException(4012, "sender_name");
        }
        if(!senderName.equals("") && senderEmailID.equals("")) {
            throw new SDPAPIException(4012, "sender_email_id");
        }
        return true;
    }

    /**
     * Checks each technician against the site mapping, and the first technician not mapped to the
     * site raises a 4001 error on technicians. The AI-agent flag in the thread-local is switched
     * on for the lookups, and the finally block writes the old value back only when that value was
     * false.
     */
    private void validateSiteTech(Long siteID, JSONArray technicians) throws Exception
    {
        Boolean isAIAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
        try {
            MDHThreadLocal.setAIAgentEnabled(true);
            if (technicians != null) {
                Long[] technicianIDs = new Long[technicians.length()];
                for (int i = 0, size=technicians.length(); i < size; i++) {
                    if (!TechSiteMappingUtil.getInstance().validateSiteTech(siteID ,technicians.getJSONObject(i).getLong("id"))) {
                        throw new SDPAPIException(4001,"technicians");
                    }
                }
            }
        }
        finally {
            if(!isAIAgentEnabled){
                MDHThreadLocal.setAIAgentEnabled(isAIAgentEnabled);
            }
        }
    }

    /**
     * Collects the ids of the input technicians, then removes every entry whose user is not among
     * them from the edit, add and unpick escalation user lists and from role associations.
     */
    private void removeTechnicianFromOtherFields(EntityBeanObject newBean) throws Exception
    {
        JSONArray technicians = newBean.getJSONArray("technicians");
        ArrayList<Long> inputTechnicianIDs = new ArrayList<>();
        for(int i=0, size=technicians.length();i<size;i++)
        {
            inputTechnicianIDs.add(technicians.getJSONObject(i).getLong("id"));
        }

        removeTechnicianFromQueueEscalation(newBean.getJSONObject("request_edit_notify").getJSONArray("escalation_users"), inputTechnicianIDs);

        removeTechnicianFromQueueEscalation(newBean.getJSONObject("request_add_notify").getJSONArray("escalation_users"), inputTechnicianIDs);

        removeTechnicianFromQueueEscalation(newBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users"), inputTechnicianIDs);

        JSONArray inputRoleAssociation = newBean.getJSONArray("role_associations");
        int i = 0;
        // The index advances only when nothing is removed, because a removal shifts the next
        // element into the current slot.
        while(i < inputRoleAssociation.length())
        {
            if(!inputTechnicianIDs.contains(inputRoleAssociation.getJSONObject(i).getJSONObject("user").getLong("id"))) {
                inputRoleAssociation.remove(i);
            }
            else {
                i++;
            }
        }
    }

    /**
     * Applies the same in-place filter to one escalation list: entries whose id is not in the
     * technician list are removed, and the rest keep their order.
     */
    private void removeTechnicianFromQueueEscalation(JSONArray inputEscalationUsers, ArrayList<Long> inputTechnicianIDs) throws Exception
    {
        int i = 0;
        while(i < inputEscalationUsers.length())
        {
            if(!inputTechnicianIDs.contains(inputEscalationUsers.getJSONObject(i).getLong("id"))) {
                inputEscalationUsers.remove(i);
            }
            else {
                i++;
            }
        }
    }

    /**
     * The default overload treats the collection as JSON objects matched by id.
     */
    private void prePopulateCollectionField(JSONArray input, JSONArray oldData) throws Exception
    {
        prePopulateCollectionField(input, oldData, "JSONObject");
    }

    /**
     * Appends to input each old entry not already present. The type argument selects matching by
     * the id of JSON objects or by plain string value, and any other type leaves input unchanged.
     * For example, input ids [2] with old ids [1,2] give input ids [2,1].
     */
    private void prePopulateCollectionField(JSONArray input, JSONArray oldData, String type) throws Exception
    {
        if (type.equals("JSONObject"))
        {
            ArrayList<Long> inputIDs = new ArrayList<>();
            for (int i = 0, length = input.length(); i < length; i++) {
                inputIDs.add(input.getJSONObject(i).getLong("id"));
            }

            for (int i = 0, oldDataSize = oldData.length(); i < oldDataSize; i++) {
                if (!inputIDs.contains(oldData.getJSONObject(i).get("id"))) {
                    input.put(oldData.getJSONObject(i));
                }
            }
        } else if (type.equals("String"))
        {
            ArrayList<String> inputStrings = new ArrayList<>();
            for (int i = 0, length = input.length(); i < length; i++) {
                inputStrings.add(input.getString(i));
            }

            for (int i = 0, oldDataSize = oldData.length(); i < oldDataSize; i++) {
                if (!inputStrings.contains(oldData.getString(i))) {
                    input.put(oldData.getString(i));
                }
            }
        }
    }

}
