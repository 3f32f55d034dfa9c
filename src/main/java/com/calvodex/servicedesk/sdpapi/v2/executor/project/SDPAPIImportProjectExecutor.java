/*
 * Runs the project import API for three entities: sample_project_file, project_import_history and
 * project_import. performOperation turns the first input map into a request wrapper and stamps it
 * with the technician as UserID. It then sets submitaction from the entity and delegates to
 * ImportProjectUtil.commonExecute. The ImportProjectForm and StatusMessage attributes that call
 * leaves on the wrapper become the API output and operation status.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.project;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ImportProjectForm;
import com.calvodex.servicedesk.project.util.ImportProjectUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDPAPIImportProjectExecutor extends SDPAPIV2ModuleExecutor{
	
	public SDPAPIImportProjectExecutor(SDPAPIForm apiForm){
		super(apiForm);
	}
	
	@Override
	public boolean getIsHttpLayerRequired() throws Exception{
		return true;
	}
	
	@Override
	public String getAttachmentModuleName() throws Exception
	{
		return "Project_Import";
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Map getFieldTypeMap() throws Exception{

		Map attributeToType = new HashMap();		
		attributeToType.put("file_name", "String");
		attributeToType.put("filename", "String");
		attributeToType.put("project", "Entity_Project");
		attributeToType.put("imported_by", "ReferEntity_User");
		attributeToType.put("imported_time", "DateTime");
		return attributeToType;
	}
	
	@Override
	public String[] getDefaultFields() {

		String[] defaultFields = new String[] { "file_name", "project", "imported_by", "imported_time" };
		return defaultFields;
	}
	
	@Override
	public List getModuleSpecialOperations() throws Exception {
		
		// These names match entities that getSubmitAction maps to sampleMpp and importHistory.
		List specialOperations = new ArrayList();
		specialOperations.add("sample_project_file");
		specialOperations.add("project_import_history");
		return specialOperations;
	}
	
	public Object performOperation() throws SDPAPIException, Exception {

		SDRequestWrapper request = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(0), this.apiForm);	
		// The technician ID is placed on the request as UserID before the import logic is invoked.
		request.setAttribute("UserID", this.apiForm.getTechnicianID());

		this.invokeImportProjectLogic(request);

		return null;
	}
	
	/**
	 * This method invokes the server logic for various submodules
	 * @param sdRequestWrapper
	 * @throws Exception
	 */
	public void invokeImportProjectLogic(SDRequestWrapper sdRequestWrapper) throws Exception {
		
		// submitaction must be on the wrapper before commonExecute runs; an unrecognised entity
		// gives an empty action.
		sdRequestWrapper.setAttribute("submitaction", getSubmitAction());
		ImportProjectUtil.getInstance().commonExecute(sdRequestWrapper, this.apiForm);

		// The form comes back as a request attribute. If it is absent, no output is added, but the
		// status below is still recorded.
		ImportProjectForm returnForm = (ImportProjectForm)sdRequestWrapper.getAttribute("ImportProjectForm");
		validateAPIResponse(returnForm);
		// StatusMessage is passed through exactly as commonExecute left it.
		this.apiForm.addOperationStatus("0", sdRequestWrapper.getAttribute("StatusMessage"));
	}
	
	@Override
	public String getSubmitAction() throws Exception
	{
		String operationName = "";
		
		if ("sample_project_file".equals(this.apiForm.getEntity())) {
			operationName = "sampleMpp";
		} else if ("project_import_history".equals(this.apiForm.getEntity())) {
			operationName = "importHistory";
		}
		else if("project_import".equals(this.apiForm.getEntity())){
			operationName = "importProject";
		}
			
		return operationName;
	}
	
	private void validateAPIResponse(ImportProjectForm importProjectForm) throws Exception
	{
		if(importProjectForm == null){
			return;
		}
		
		// A downloaded sample is sent as a multipart response.
		if(importProjectForm.getDownloadSample())
		{
			(this.apiForm).setIsMultipartResponse(true);
		}
		
		importProjectForm.setEntity(this.apiForm.getEntity());
		
		JSONObject outPutJson = new JSONObject();
		// Output is keyed by entity name; for example, project_import_history gives
		// {"project_import_history": {...}}, plus list_info when that is non-empty.
		outPutJson.put(this.apiForm.getEntity(), importProjectForm.getFormAsJsonObject());

		if(this.apiForm.getListInfoJson() != null && this.apiForm.getListInfoJson().length() != 0)
		{
			outPutJson.put("list_info", this.apiForm.getListInfoJson());
		}
		(this.apiForm).addOutput(outPutJson);
		
		// The sample file request is relabelled as GET only after its output is in place.
		if ("sample_project_file".equals(this.apiForm.getEntity())) {
			this.apiForm.setOperationName("GET");
		}
	}
	
	@Override
	public String getSingularModuleName() throws Exception{
		// Every other entity, import history included, uses project_import as its singular name.
		if ("sample_project_file".equals(this.apiForm.getEntity())) {
			return "sample_project_file";
		}
		return "project_import";
	}	
}
