/*
 * Routes calls for the "changeSLA" resource to ChangeAdminAPI after checking input with
 * ChangeAPIValidator. Each validate method first asks findAndInitializeResource for a nested
 * resource. That override always returns null after running the parent's version, so the SLA
 * branch always runs and the null-return branches are not reached. Ids come from
 * getIdForOperation, and each request is repacked into a fresh HashMap keyed "id", "changeSLA" or
 * "changeSLA_order" before the admin call. The only named operation is "reorder", handled under
 * update.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.servicedesk.ServiceDeskException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SLAExecutor extends APIResourceExecutor {
	
	/**
	 * Operation names handed to the parent constructor together with the resource name
	 * "changeSLA"; update compares the inherited operation field against "reorder".
	 */
	private static String[] operations = {"reorder"};
	private ChangeAdminAPI changeAdminApi = null;
	private ChangeAPIValidator validator = null;
	
	public SLAExecutor(ArrayList<String> tokens) throws Exception {
		super("changeSLA", tokens, operations);
		changeAdminApi = new ChangeAdminAPI();
		validator = new ChangeAPIValidator();
	}

	@Override
	public JSONObject validateAndGet(ArrayList<Long> idParams) throws ServiceDeskException, Exception {
		JSONObject returnJson = new JSONObject();
		APIResourceExecutor subResource = findAndInitializeResource();
		if(subResource == null) {
			ArrayList ids = getIdForOperation(idParams);
			validator.validateSLAIds(ids, false);
			HashMap inp = new HashMap();
			inp.put("id", ids);
			returnJson = changeAdminApi.getSLA(inp);
		}
		else {
			return null;
		}
		return returnJson;
	}

	@Override
	public JSONObject validateAndAdd(HashMap<String, Object> inputData)
			throws ServiceDeskException, Exception {
		JSONObject returnJson = new JSONObject();
		APIResourceExecutor subResource = findAndInitializeResource();
		if(subResource == null) {
			// A null inputData is treated like a missing "changeSLA" entry, so both end in the
			// same DATA_ERROR.
			Object slaMap = inputData == null ? null : inputData.get("changeSLA");
			// Add targets the collection itself, so an inherited id or operation on the request is
			// refused as "Bad URL".
			if(this.id == null && this.operation == null) {
				if(slaMap == null){
					throw new ServiceDeskException("DATA_ERROR. Bad input : INPUT_DATA");
				}
				// Only a HashMap body is accepted; a list or any other shape falls through to the
				// same DATA_ERROR as a missing body.
				if(slaMap instanceof HashMap){
					validator.validateInputSLA((HashMap)slaMap, "addSLA");
					HashMap inp = new HashMap();
					inp.put("changeSLA", slaMap);
					returnJson = changeAdminApi.addSLA(inp);
				}
				else{
					throw new ServiceDeskException("DATA_ERROR. Bad input : INPUT_DATA");
				}
			}
			else{
				throw new ServiceDeskException("Bad URL");
			}
		}
		else {
			return null;
		}	
		return returnJson;
	}

	@Override
	public JSONObject validateAndDelete(ArrayList<Long> idParams) throws ServiceDeskException, Exception {
		APIResourceExecutor subResource = findAndInitializeResource();
		JSONObject returnJson = new JSONObject();
		if(subResource == null) {
			// Any operation, including "reorder", makes DELETE fail before ids are read.
			if(operation != null) {
				throw new ServiceDeskException("Cannot DELETE");
			}
			ArrayList ids = getIdForOperation(idParams);
			// A null list and an empty list both raise ID_ERROR before any validator call.
			if(ids != null && ids.size() != 0) {
				validator.validateSLAIds(ids, false);
				HashMap inp = new HashMap();
				inp.put("id", ids);
				returnJson = changeAdminApi.deleteSLA(inp);
			}
			else {
				throw new ServiceDeskException("ID_ERROR. id not defined"); // For update and delete, ID is compulsory
			}
		}
		else {
			return null;
		}
		return returnJson;
	}
	
	@Override
	protected APIResourceExecutor findAndInitializeResource() throws ServiceDeskException {
		// The parent lookup still runs but its result is discarded; returning null sends every
		// caller down its own SLA branch.
		super.findAndInitializeResource();
		return null;
	}

	@Override
	public JSONObject validateAndUpdate(HashMap<String, Object> inputData, ArrayList<Long> idParams)
			throws ServiceDeskException, Exception {
		APIResourceExecutor subResource = findAndInitializeResource();
		JSONObject returnJson = new JSONObject();
		if(subResource == null) {
			// With no operation, this is a plain update of the ids taken from the request.
			if(operation == null) {
				ArrayList ids = getIdForOperation(idParams);
				if(ids != null && ids.size() != 0) {
					// Ids are validated before the body is inspected, so an id failure surfaces
					// ahead of a body error.
					validator.validateSLAIds(ids, false);
					if(inputData == null || inputData.get("changeSLA") == null || !(inputData.get("changeSLA") instanceof HashMap)) {
						throw new ServiceDeskException("DATA_ERROR. Bad input : INPUT_DATA is invalid or not defined.");
					}
					// The same validator call as add, with "updateSLA" as the mode string instead
					// of "addSLA".
					validator.validateInputSLA((HashMap)inputData.get("changeSLA"), "updateSLA");
					HashMap inp = new HashMap();
					inp.put("id", ids);
					inp.put("changeSLA", inputData.get("changeSLA"));
					returnJson = changeAdminApi.updateSLA(inp);
				}
				else {
					throw new ServiceDeskException("ID_ERROR. id is not defined");
				}
			}
			else if("reorder".equals(operation)) {
				// Reorder ignores any ids and reads only "changeSLA_order", which must be an
				// ArrayList; any other List type is rejected as bad input.
				if(inputData != null && inputData.get("changeSLA_order") != null && inputData.get("changeSLA_order") instanceof ArrayList) {
					ArrayList slaOrder = (ArrayList) inputData.get("changeSLA_order");
					validator.validateSLAReorderInp(slaOrder, null);
					HashMap inp = new HashMap();
					inp.put("changeSLA_order", slaOrder);
					// Nothing returned by reorderSLA is used; once the call completes without
					// throwing, the response is a fixed status of "success".
					changeAdminApi.reorderSLA(inp);	
					returnJson.put("status", "success");
				}
				else {
					throw new ServiceDeskException("DATA_ERROR. Bad input");
				}
			}
			else {
				// Any operation other than "reorder" is refused.
				throw new ServiceDeskException("Bad URL");
			}
		}
		else {
			return null;
		}
		return returnJson;
	}

}
