/*
 * Serves the account convenience API calls for technicians, contracts, sites and configuration
 * fields. Each public get method wraps a private worker in an EntityOrRelationshipResponse. Any
 * exception from the worker becomes a failure message and a log entry instead of propagating. The
 * technician and site workers gather IDs from the account and MSP utils, then page through the
 * list API with an "in" search on those IDs. The contract worker is gated by a billing permission
 * and adds default-contract and usage-block flags.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountConvenienceOpUtil {

	private static Logger logger = Logger.getLogger(AccountConvenienceOpUtil.class.getName());
	private static AccountConvenienceOpUtil accConvenienceOpUtil = null;

	/**
	 * The method is synchronized, and every call repeats the lookup and overwrites the static
	 * field, falling back to a plain instance when no class is configured.
	 */
	public static synchronized AccountConvenienceOpUtil getInstance() throws Exception {
		ServiceDeskUtil.getInstance();
		accConvenienceOpUtil = (AccountConvenienceOpUtil) ServiceDeskUtil
				.getUtilClassInstance("ACCOUNT_CONVENIENCE_OPUTIL", null);
		if (accConvenienceOpUtil == null) {
			accConvenienceOpUtil = new AccountConvenienceOpUtil();
		}
		return accConvenienceOpUtil;
	}

	/**
	 * On success the technician wrappers are the data under "associated_techs". On failure no data
	 * is set and only the failure message is returned.
	 */
	public APIResult getAllTechniciansForAccount(APIRequest apiRequest) {

		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("associated_techs");

		try {
			er.setData(getAccountTechnicians(apiRequest));
			er.addMessages(em);
		} catch (Exception ex) {
			em.addFailure(ex);
			er.addMessages(em);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return new APIResult(er);
	}

    private JSONObject[] getAccountTechnicians(APIRequest apiRequest) throws Exception {
        // entityId is the account ID. An optional "site_id" in the input narrows the result to
        // that one site's technicians.
        Long accID = apiRequest.entityId;
        Integer maxCount = 250;
        JSONObject list_info = apiRequest.inputData.getInputJSON();
        Long siteID = null;
        if (list_info != null && list_info.has("site_id")) {
            siteID = (Long) list_info.get("site_id");
        }

        List<Field> partialFields = EntityFields.getPartialFields(Entity.getByName("technician"));
        List<JSONObject> outputList = new ArrayList();
        JSONArray fieldsReq = new JSONArray();
        boolean hasMore = false;
        for (Field field : partialFields) {
            fieldsReq.put(field.getName());
        }

        JSONArray valuesarray = new JSONArray();
        Map techMap = null;
        // Without a site ID, the technicians are taken from every site that getSitesForAccount
        // returns for this account and the current user ID.
        if (siteID != null) {
            techMap = MSPDeskUtil.getInstance().getTechniciansForSite(siteID);
        } else {
            Long[] sites = null;

            Object[] oSites = AccountUtil.getInstance().getSitesForAccount(accID, ServiceDeskUtil.getInstance().getUserId())
                    .keySet().toArray();
            sites = new Long[oSites.length];
            // arraycopy into a Long[] requires every site key to be a Long, otherwise it throws
            // ArrayStoreException.
            System.arraycopy(oSites, 0, sites, 0, oSites.length);
            techMap = MSPDeskUtil.getInstance().getTechniciansForSites(Arrays.asList(sites), true);
        }
        // Only the map keys are used, as technician IDs converted to strings, to build the "in"
        // search values.
        Iterator itr = techMap.keySet().iterator();
        while (itr.hasNext()) {
            JSONObject value = new JSONObject();
            value.put("id", itr.next().toString());
            valuesarray.put(value);
        }

        JSONObject listInfo = new JSONObject();
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "id");
        searchRule.put("values", valuesarray);
        searchRule.put("condition", "in");
        // Pages hold 2 rows. Each response's start_index plus row_count gives the next
        // start_index, so starts run 1, 3, 5 and so on. With 5 technicians, page starts are 1, 3
        // and 5, and the third page reports has_more_rows false, which ends the loop.
        listInfo.put("row_count", 2);
        listInfo.put("search_criteria", searchRule);
        do {
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("technician", null, null, listInfo, null, true, true);
            JSONObject[] result;
            if (newRequest.er.getData() != null) {
                result = ((JSONObject[]) newRequest.er.getData());
            } else {
                result = new JSONObject[0];
            }

            // optBoolean defaults to false, so a response without has_more_rows ends the loop
            // after that page.
            hasMore = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optBoolean("has_more_rows");
            int startindex = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("start_index");
            int rowCount = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("row_count");
            for (int i = 0; i < result.length; ++i) {
                JSONObject output = new JSONObject();
                // Each technician record is wrapped as {"technician": record} in the output array.
                output.put("technician", result[i]);
                outputList.add(output);
            }

            startindex = startindex + rowCount;
            listInfo.put("start_index", startindex);
            // This cap stops the loop once the next start passes 250. The page starting at 249
            // yields next start 251, so at most 250 technicians are gathered.
            if (maxCount != null && startindex > maxCount) {
                hasMore = false;
            }
        } while (hasMore);

        return outputList.toArray(new JSONObject[outputList.size()]);
    }

	public APIResult getAllContractsForAccount(APIRequest apiRequest) {

		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("accountcontracts");

		try {
			er.setData(getAllContractsForAccountArray(apiRequest.entityId));
			er.addMessages(em);
		} catch (Exception ex) {
			em.addFailure(ex);
			er.addMessages(em);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return new APIResult(er);
	}

	private JSONObject getAllContractsForAccountArray(Long accountId) throws Exception {

		JSONObject returnJson = new JSONObject();
		// Without the billing-contract view permission, SDPAPIException 4002 is thrown, which the
		// wrapper turns into a failure message.
		if (MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
			JSONObject searchRule = new JSONObject();
			searchRule.put("field", "account");
			searchRule.put("values", accountId);
			searchRule.put("condition", "eq");

			JSONArray fieldsReq = new JSONArray();
			fieldsReq.put("id");
			fieldsReq.put("contractnumber");
			fieldsReq.put("contractname");
			fieldsReq.put("description");
			fieldsReq.put("isactivecontract");
			fieldsReq.put("serviceplan");
			// Start, expiry and closed dates are requested only for users holding the SDAdmin
			// role.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				fieldsReq.put("startdate");
				fieldsReq.put("expirydate");
				fieldsReq.put("closeddate");
			}
			JSONObject list_info = new JSONObject();
			list_info.put("search_criteria", searchRule);
			list_info.put("fields_required", fieldsReq);

			// Contracts come from a single list call with no start_index loop, unlike the
			// technician and site workers.
			APIRequest newRequest = SDPAPIUtil.invokeListAPICall("accountcontract", null, null, list_info, null, true, true);
			JSONObject[] result;
			if (newRequest.er.getData() != null) {
				result = ((JSONObject[]) newRequest.er.getData());
			} else {
				result = new JSONObject[0];
			}
			// Outside the SCP license the response also carries has_active_default_contract and
			// is_contract_enabled. is_contract_enabled is true exactly when a default contract ID
			// exists.
			if (!ServiceDeskUtil.isSCPLicense()) {// No I18N
				returnJson.put("has_active_default_contract",
						MSPBillingUtil.getInstance().hasActiveDefaultContract(accountId));
				Long defaultContractId = MSPBillingUtil.getInstance().getDefaultContId(accountId);
				if (defaultContractId!=null) {
					returnJson.put("is_contract_enabled", true);
					returnJson.put("default_contract", defaultContractId);
				}else {
					returnJson.put("is_contract_enabled", false);
					returnJson.put("default_contract", JSONObject.NULL);
				}
						
				// Non-admins keep is_contract_enabled but lose the default_contract ID itself.
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					returnJson.remove("default_contract");// No I18N
				}
			}
			List<JSONObject> outputList = new ArrayList();
			int resultLength = result.length;
            for (int i = 0; i < resultLength; i++) {
                JSONObject output = result[i];
                if (output.get("id") != null) {
                	Long contractId = output.optLong("id");
					// Each contract gets block_further_usage from its current bill cycle. optLong
					// gives 0 when the id is not numeric.
					output.put("block_further_usage", MSPBillingUtil.getInstance().isFurtherUsageBlockedForCurrentBillCycle(contractId));
                    outputList.add(output);
                }
            }
            // The result holds contracts_list plus the default-contract keys when they were added
            // above.
            returnJson.put("contracts_list" ,outputList.toArray(new JSONObject[outputList.size()]));
            return returnJson;
		} else {
			logger.log(Level.SEVERE, "User doesn't have permission to view Account Contracts");
			throw new SDPAPIException("api.permission.failure", 4002);// No I18N
		}
	}

	public APIResult getAllSitesForAccount(APIRequest apiRequest) {

		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("associated_sites");

		try {
			// Sites are capped at 250 records, using the same paging rule as the technician list.
			er.setData(getAccountSites(apiRequest.entityId, 250));
			er.addMessages(em);
		} catch (Exception ex) {
			em.addFailure(ex);
			er.addMessages(em);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return new APIResult(er);
	}

	/**
	 * Failures are logged and added as failure messages; the response is returned without data instead of the exception
	 * propagating.
	 */
	public APIResult getAllConfFieldsForAccount(APIRequest apiRequest) throws Exception {

		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");
		try {
			er.setData(getConfFields(apiRequest));
			er.addMessages(em);
		} catch (Exception e) {
			em.addFailure(e);
			er.addMessages(em);
			logger.log(Level.SEVERE, "Exception when getting conf fields for Account", e);
		}
		return new APIResult(er);
	}

	/**
	 * With an account ID, this GETs that account with conf_fields set and returns its data.
	 * Without one, it runs an account list call and returns the whole GET result JSON rather than
	 * only the data.
	 */
	public JSONObject getConfFields(APIRequest apiRequest) throws Exception {
		JSONObject inputData = new JSONObject();
		inputData.put("conf_fields", true);
		Long accID = apiRequest.entityId;
		JSONObject result = null;
		if (accID != null) {
			APIRequest newRequest = SDPAPIUtil.invokeAPICall("account", accID, EntityOperation.GET,
					inputData, null, true, null);
			result = (JSONObject) newRequest.er.getData();
		} else {
			result = SDPAPIUtil.invokeListAPICall("account", inputData,
					"accounts", null, true, false).result.getResultJSON(EntityOperation.GET);
		}
		return result;
	}

	/**
	 * Site IDs are the keys of getSitesForAccount for the current user, fetched in 2-row pages.
	 * maxCount caps the next start index, and a null maxCount means no cap.
	 */
	private JSONObject[] getAccountSites(Long accID, Integer maxCount) throws Exception {
		logger.log(Level.FINE, "Inside get sites for account", accID);
		List<Field> partialFields = EntityFields.getPartialFields(Entity.getByName("site"));
		List<JSONObject> outputList = new ArrayList();
		JSONArray fieldsReq = new JSONArray();
		boolean hasMore = false;
		for (Field field : partialFields) {
			fieldsReq.put(field.getName());
		}

		JSONArray valuesarray = new JSONArray();
		Map siteMap = AccountUtil.getInstance().getSitesForAccount(accID,
				ServiceDeskUtil.getInstance().getUserId());
		Iterator itr = siteMap.keySet().iterator();
		while (itr.hasNext()) {
			JSONObject value = new JSONObject();
			value.put("id", itr.next().toString());
			valuesarray.put(value);
		}

		JSONObject listInfo = new JSONObject();
		JSONObject searchRule = new JSONObject();
		searchRule.put("field", "id");
		searchRule.put("values", valuesarray);
		searchRule.put("condition", "in");
		listInfo.put("row_count", 2);
		listInfo.put("search_criteria", searchRule);
		do {
			APIRequest newRequest = SDPAPIUtil.invokeListAPICall("site", null, null, listInfo, null, true, true);
			JSONObject[] result;
			if (newRequest.er.getData() != null) {
				result = ((JSONObject[]) newRequest.er.getData());
			} else {
				result = new JSONObject[0];
			}
			hasMore = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info")
					.optBoolean("has_more_rows");
			int startindex = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info")
					.optInt("start_index");
			int rowCount = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info")
					.optInt("row_count");
			for (int i = 0; i < result.length; i++) {
				JSONObject output = new JSONObject();
				// Each site record is wrapped as {"site": record}.
				output.put("site", result[i]);//No I18n
				outputList.add(output);
			}
			startindex = startindex + rowCount;
			listInfo.put("start_index", startindex);
			if (maxCount != null && startindex > maxCount.intValue()) {
				hasMore = false;
			}

		} while (hasMore);
		return outputList.toArray(new JSONObject[outputList.size()]);
	}

	public APIResult getAllSoldProductsForAccount(APIRequest apiRequest) throws Exception {

		EntityMessages em = new EntityMessages();
		// The response is built with no data and no messages, so the result holds only the
		// "account" key.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");
		return new APIResult(er);
	}
}
