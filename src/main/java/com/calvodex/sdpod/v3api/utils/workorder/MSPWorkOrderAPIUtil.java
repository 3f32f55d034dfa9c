/*
 * Adds MSP billing and contract behaviour on top of the base work order API utility. A single
 * shared instance is built on first use. Each override calls the superclass first and then adjusts
 * its result or bean. The adjustments are: billing when a request reaches Closed, per-account
 * approval configurations for service templates, trimmed workflow-rule and lifecycle metadata, and
 * contract and billable-flag normalisation before a save. Other classes reach this logic through
 * getInstance.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWorkOrderAPIUtil extends com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil {
	
	private static Logger logger = Logger.getLogger(MSPWorkOrderAPIUtil.class.getName());
	
	public MSPWorkOrderAPIUtil() throws Exception {
	}

	/**
	 * The holder's static block runs on the first getInstance call. If the lookup and the
	 * constructor both throw, the exception is only logged and getInstance returns null from then
	 * on.
	 */
	private static class ObjectHolder
	{
		public static MSPWorkOrderAPIUtil instance;
		
		static
		{
			try {
				// Whatever class is registered under "WORKORDERAPI_UTIL" is cast to this type. An
				// incompatible class throws ClassCastException, which the catch below logs,
				// leaving instance null.
				instance = (MSPWorkOrderAPIUtil) HdServiceDeskUtil.getUtilClassInstance("WORKORDERAPI_UTIL", null);
				if (instance == null) {
					instance = new MSPWorkOrderAPIUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderAPIUtil:", e);
			}
		} 
	}

	public static MSPWorkOrderAPIUtil getInstance() {
		return ObjectHolder.instance;
	}

	/**
	 * SIGNOFF is the only internal event here; its string form and JSON form both use the enum
	 * constant's name.
	 */
	public static enum INTERNAL_OPERATIONS implements EntityInternalEvent {
		SIGNOFF("sdp.request.closed.signoff.info");
		private String i18NKeyForOperationDescription = null;

		INTERNAL_OPERATIONS(String i18NKeyForOperationDescription) {
			this.i18NKeyForOperationDescription = i18NKeyForOperationDescription;
		}

		public String getI18NKeyForOperationDescription() {
			return i18NKeyForOperationDescription;
		}

		@Override
		public String getEntityInternalEventAsString() {
			return this.toString();
		}

		@Override
		public String getParamsForOperationDescription() {
			return null;
		}

		@Override
		public JSONObject toJSONObject() {
			return new JSONObject().put("entityInternalEventString", this.toString());
		}
	}
	
	/**
	 * Billing runs only when the new status is set and the request is being added or its status
	 * actually changed. The new status must also be Closed. Example: an UPDATE from Open to Closed
	 * writes a cost-table entry and consumed units. Closed to Closed, or an update whose old
	 * status is null, does nothing.
	 */
	public void invokeStatusChangeRelatedOperation(WorkOrder woNewBean, EntityEvent event) throws Exception {
		Long newStatusID = woNewBean.getStatusID();
		Long oldStatusID = null;

		WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
		EntityOperation currentOperationType = event.request.operation;
		if (currentOperationType == EntityOperation.UPDATE) {
			// The old bean comes from the event's transient object and is read only for UPDATE; on
			// ADD oldStatusID stays null.
			oldStatusID = woTransObj.getOldWOBean().getStatusID();
		}

		if ((newStatusID != null) && (currentOperationType == EntityOperation.ADD || oldStatusID != null && oldStatusID.equals(newStatusID) == false)) {
			if( HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID)) {
			// The cost-table entry is recorded against the current user before consumed units are
			// added for the same request.
			CriteriaBasedBillingUtil.getInstance().addToWorkOrderToCostTable(woNewBean.getId(), HdServiceDeskUtil.getInstance().getUserId());
			MSPBillingUtil.getInstance().addConsumedUnitsForRequest(woNewBean.getId());
			}
		}
	}
	
	@Override
	public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woId, DataObject woDO, SDPAPIForm form) throws Exception {
		JSONObject responseObj = super.getRequestDetailsJSON(request, woId, woDO, form);
		try {
			if(responseObj.has("request_template")) {
				JSONObject reqTempObj = responseObj.getJSONObject("request_template");
				if(reqTempObj.has("is_service_template") && reqTempObj.getBoolean("is_service_template") && reqTempObj.has("approval_configurations")) {
					Row tempRow = woDO.getFirstRow("WorkOrder");
					Long templateId = (Long) tempRow.get("TEMPLATEID");
					Row accountRow = woDO.getFirstRow("WorkOrderAccountMapping");
					Long accountId = (Long) accountRow.get("ACCOUNTID");

					// For templates in the default-workflow set, the configuration is looked up
					// with account 0L instead of the request's own account.
					if (MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow().contains(templateId)) {
						accountId = 0L;
					}

					JSONObject mspApprovalConfig = MSPServiceCatalogUtil.getInstance().getApprovalConfigurations(templateId, accountId);
					reqTempObj.put("approval_configurations", mspApprovalConfig);
					responseObj.put("request_template", reqTempObj);
				}
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Unable to load MSP approval configurations for request " + woId, e);
			responseObj.put("response_status", new JSONObject().put("status", "failed"));
		}
		return responseObj;
	}
	
	@Override
	public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		metaInfo = super.getModifiedWFRuleActionMetaInfo(forStr, metaInfo);
		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
		if (metaInfoObj == null || forStr == null || "".equals(forStr)) {
			return metaInfo;
		}
		
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		
		if("incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.field_update".equals(forStr)) {
			
			// optJSONObject yields null for a missing or non-object value, and
			// JSONObject.NULL.equals(null) is true. So this test passes only when accountcontract
			// is a real JSON object.
			if (metaInfoObj.has("accountcontract") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("accountcontract"))) {
				
				JSONObject contractObj = metaInfoObj.optJSONObject("accountcontract");
				
				contractObj.put("display_name", bnd.getString("msp.contract.associate.contract"));
				
				// names() returns a separate array, so keys can be removed from contractObj while
				// the loop indexes this snapshot.
				JSONArray keys = contractObj.names();
				for ( int i = 0; i < keys.length(); i++) {
					if ( !"display_name".equals(keys.get(i)) && !"type".equals(keys.get(i)) && !"fields".equals(keys.get(i))) {
						contractObj.remove(String.valueOf(keys.get(i)));
					}
				}
				
			}
			return metaInfo;
		}
		return metaInfo;
	}
	
	@Override
	public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
		super.invokePreDBHandlingsInBean(event);
		MSPWorkOrder woNewBean = (MSPWorkOrder) event.new_beanobj;
		MSPWorkOrder woOldBean = (MSPWorkOrder) event.old_ro_beanobj;
		MSPBillingUtil mspBillingUtil = MSPBillingUtil.getInstance();
		
		Long accountId = woNewBean.getAccountID();
		if(EventType.ADD.equals(event.getType())) {
			if(woNewBean.getAccountcontractID() == null) {
				mspBillingUtil.addDefaultContractIdToWOBean(woNewBean);
			}else if(!mspBillingUtil.isValidContract(accountId, woNewBean.getAccountcontractID())) {
				woNewBean.remove("accountcontract");
			}
			
			// A request left with no contract, or on a "Fixed Charge" plan, is always marked
			// billable.
			if(woNewBean.getAccountcontractID() == null || "Fixed Charge".equals(MSPBillingUtil.getInstance().getPlanType(woNewBean.getAccountcontractID()))) {
				woNewBean.setIsBillableRequest(true);
			}
			
		}else if(EventType.UPDATE.equals(event.getType())) {
			if(!mspBillingUtil.isWorkOrderApplicableForBilling(woNewBean.getWorkOrderID(),accountId)) {
				woNewBean.remove("accountcontract");
			}else if(!mspBillingUtil.isValidContract(accountId, woNewBean.getAccountcontractID())) {
				// Comparing through String.valueOf lets a null new ID compare as "null". Example:
				// old 5, new invalid 7 restores 5; an old value that is null or equal to the new
				// one falls back to the default contract.
				if(woOldBean.getAccountcontractID() != null && !String.valueOf(woOldBean.getAccountcontractID()).equals(String.valueOf(woNewBean.getAccountcontractID()))) {
					woNewBean.setAccountcontractID(woOldBean.getAccountcontractID());
				}else {
					 mspBillingUtil.addDefaultContractIdToWOBean(woNewBean);
				}
			}
			
			// The plan type checked here is the old contract's. A per-incident request already
			// billed, or with a confirmed job sheet, keeps its previous billable flag.
			if(	"Charge Per Incident".equals(MSPBillingUtil.getInstance().getPlanType(woOldBean.getAccountcontractID())) && (MSPBillingUtil.getInstance().isWorkOrderBilled(woNewBean.getWorkOrderID()) || JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(woNewBean.getWorkOrderID()) )) {
				woNewBean.setIsBillableRequest(woOldBean.getIsBillableRequest());
			}
			
			if(woNewBean.getAccountcontractID() == null || "Fixed Charge".equals(MSPBillingUtil.getInstance().getPlanType(woNewBean.getAccountcontractID()))) {
				woNewBean.setIsBillableRequest(true);
			}
		}
	}
	
	@Override
	public JSONObject getLCMetaInfo(JSONObject metaInfo , HashSet allowedTemplateFields) throws Exception {
		JSONObject lcMetaInfo = super.getLCMetaInfo(metaInfo, allowedTemplateFields);
		if (!FeatureConfigurator.IS_CANCEL_REQUEST_ENABLED) {
			lcMetaInfo.getJSONObject("before").getJSONObject("rule_criteria").remove("cancel_requested");
			lcMetaInfo.getJSONObject("during").getJSONObject("rule_criteria").remove("cancel_requested");
			lcMetaInfo.getJSONObject("after").getJSONObject("rule_criteria").remove("cancel_requested");
		}
		if (!FeatureConfigurator.IS_CHECKLIST_ENABLED) {
			lcMetaInfo.getJSONObject("during").getJSONObject("mandatory_fields").remove("checklists");
		}
		return lcMetaInfo;
	}
}
