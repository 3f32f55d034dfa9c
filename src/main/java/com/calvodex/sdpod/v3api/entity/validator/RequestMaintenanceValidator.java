/*
 * Validates and prepares request maintenance beans by copying them into request (WorkOrder) beans,
 * running the work-order validation utilities on the copies, and merging the results back.
 * validateAndPreProcess sets the request module on add and stores a WorkOrder copy of the old bean
 * as the transient value oldWorkOrderBean. It then normalises site and requester and tags user
 * schedulers. After base preprocessing, it sets the service flag, a default Open status and
 * removes resources for non-service requests. checkAndFillRefEntityIDs and validate read that
 * transient value to compare old and new work orders.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestMaintenanceValidator extends DefaultEntityValidator {

    public RequestMaintenanceValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The bean must be a RequestMaintenance or the cast throws ClassCastException.
        RequestMaintenance pmtBean = (RequestMaintenance)eob;
        boolean valid = super.validate(diff, eob, apiRequest);
        if (!valid) {
            return false;
        }
        // Validation works on a separate WorkOrder copy; its changes reach pmtBean only through
        // the merge below.
        WorkOrder newWorkOrderBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"), pmtBean);
        WorkOrder oldWorkOrderBean = (WorkOrder)apiRequest.getTransientValue("oldWorkOrderBean");
        WorkOrderValidationUtil.getInstance().invokePreDBMaintenanceInputValidations(apiRequest, oldWorkOrderBean, newWorkOrderBean, diff);
        pmtBean.merge(newWorkOrderBean);
        // The approvers-modified flag is set only when an update targets a service request and the
        // user supplied service_approvers.
        if (apiRequest.operation.equals(EntityOperation.UPDATE) && newWorkOrderBean.getIsServiceRequest() && newWorkOrderBean.isUserGivenField("service_approvers")) {
            RequestMaintenanceUtil.getInstance().setIsApproversModified(apiRequest, oldWorkOrderBean);
        }
        // A missing description becomes an empty string before saving.
        if (!pmtBean.has("description")) {
            pmtBean.setDescription("");
        }
        // The site, group and technician combination must pass the SGT check, or the request fails
        // with 4001.
        if (valid && !TechSiteMappingUtil.getInstance().validateSGT(pmtBean.getSiteID(), pmtBean.getGroupID(), pmtBean.getTechnicianID())) {
            throw new SDPAPIException("sdp.api.request.validation.sgt.failed", 4001);
        }
        return valid;
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        RequestMaintenance oldPmtBean = (RequestMaintenance)oldBean;
        RequestMaintenance newPmtBean = (RequestMaintenance)newBean;

        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            EntityBeanObject module = EntityBeanObject.getNewBeanObject(Entity.getByName("module"));
            // On add, the module is always the request module, looked up by name.
            module.setId(SDModuleUtil.getModuleDetails("request").getId());
            newPmtBean.putOpt("module", module);
        }
        // The snapshot of the old bean is taken before any of the changes below and kept for
        // validate and checkAndFillRefEntityIDs.
        WorkOrder oldWorkOrderBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"), oldPmtBean);
        apiRequest.setTransientValue("oldWorkOrderBean", oldWorkOrderBean);
        Long siteId = newPmtBean.getSiteID();
        // A site id of -1 means no site and is stored as JSON null.
        if (siteId != null && siteId.equals(-1L)) {
            newBean.put("site", JSONObject.NULL);
        }
        Long userId = newPmtBean.getRequesterID();
        // With no requester, a requester is created from the input; the id passed is therefore
        // null.
        if (userId == null) {
            WorkOrderValidationUtil.getInstance().createRequesterWhenNotPresent(newBean, userId, WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest));
        }
        // A non-empty scheduler supplied by the user is tagged as ScheduledRequest, before
        // the base check makes its schedule (SchedulerHandler).
        if (newPmtBean.has("scheduler") && !newPmtBean.isNull("scheduler") && !newPmtBean.optJSONObject("scheduler").isEmpty() && newPmtBean.isUserGivenField("scheduler")) {
            newPmtBean.optJSONObject("scheduler").putOpt("schedule_name", "ScheduledRequest");
        }
        // Runs after the scheduler tag so the base step builds the schedule with that name.
        super.validateAndPreProcess(oldBean, newBean);

        newPmtBean.getTemplate();
        if (apiRequest.operation == EntityOperation.ADD) {
            // On add, a request counts as a service request when its template is a catalog
            // template; a deleted service category rejects the template with 4001.
            newPmtBean.setIsService(ServiceCatalogUtil.getInstance().isCatalogTemplate(newPmtBean.getTemplateID()));
            if (newPmtBean.getIsService()) {
                EntityBeanObject obj = newPmtBean.getTemplate().getEntityBeanObject("service_category");
                obj.setPartialObject(true);
                if (obj.optBoolean("deleted")) {
                    throw new SDPAPIException(4001, "template");
                }
            }
        }
        // When no status is given on add or update, the status whose internal name is Open is
        // used.
        if ((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && newPmtBean.getStatusID() == null) {
            DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), (Object)"Open", QueryConstants.EQUAL);
            Row statusRow = statusDO.getRow("StatusDefinition", statusCr);
            newPmtBean.setStatusID(statusRow.getLong("STATUSID"));
        }
        // resources are kept only for service requests.
        if (newPmtBean.has("resources") && !newPmtBean.getIsService()) {
            newPmtBean.remove("resources");
        }
    }

    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // The base step fills reference IDs first, so the WorkOrder copy made next includes them.
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);

        RequestMaintenance pmtBean = (RequestMaintenance) newBean;
        WorkOrder newWorkOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), pmtBean);
        WorkOrder oldWorkOrderBean = (WorkOrder)apiRequest.getTransientValue("oldWorkOrderBean");

        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            boolean isFromMobile = apiRequest != null ? apiRequest.isFromMobileClient() : false;
            WorkOrderAddAPIUtil.getInstance().setAddRequestPreDefaultValues(newWorkOrderBean);
        }
        // EventType.valueOf needs an EventType constant named like the operation, or it throws
        // IllegalArgumentException.
        WorkOrderValidationUtil.getInstance().validateAndSetCSI(EventType.valueOf(apiRequest.operation.name()), oldWorkOrderBean, newWorkOrderBean);
        WorkOrderValidationUtil.getInstance().validateAndSetSGT(EventType.valueOf(apiRequest.operation.name()), oldWorkOrderBean, newWorkOrderBean);
        // The extra hook runs only in MSP or SCP setups.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            performOtherValidations(apiRequest, oldWorkOrderBean, newWorkOrderBean);
        }

        // Copies the CSI, SGT and default values set on the WorkOrder back onto the maintenance
        // bean.
        pmtBean.merge(newWorkOrderBean);
    }

    /**
     * Empty hook for MSP or SCP setups that a subclass can override.
     */
    protected void performOtherValidations(APIRequest apiRequest, WorkOrder oldWorkOrderBean, WorkOrder newWorkOrderBean) throws Exception {
    }
}
