/*
 * Base Struts form that carries state shared by service desk forms. It holds status messages,
 * module markers, attachment metadata, the lists of required fields, a list-info JSON object for
 * paging and sorting, and values of user-defined fields. getFormAsJson takes
 * attribute-to-getter-name pairs from getAttributeGettersMap, calls each named getter by
 * reflection, and passes each result through SDPAPIV2Util. That map is empty here, so the JSON is
 * empty unless an override supplies entries. UDF values are converted and checked against metadata
 * that ServiceDeskUtil looks up by getUDFTableName.
 */
package com.calvodex.servicedesk.framework.form;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

public class SDPBaseForm extends ActionForm{

	private ArrayList statusMSG_List=null;

	public void setStatusMSG(StatusMessageForm statusForm){
		// Replaces any earlier messages with a new list holding only this one, even when it is
		// null.
		statusMSG_List = new ArrayList();
		statusMSG_List.add(statusForm);
	}

	/**
	 * Unlike setStatusMSG, this keeps earlier messages, ignores null, and creates the list on
	 * first use.
	 */
	public void appendStatusMSG(StatusMessageForm statusForm){
		if(statusForm != null){
			if(statusMSG_List == null){
				statusMSG_List = new ArrayList();
			}
			statusMSG_List.add(statusForm);
		}
	}

	public ArrayList getStatusMSG(){
		return statusMSG_List;
	}

	private String mod_ind="";
	public void setMOD_IND(Object mod_ind){
		// Only a non-empty String replaces the stored value. Null, "" and non-String arguments
		// leave the previous value, which starts as "".
		if(mod_ind!=null && (mod_ind instanceof String) && !"".equals(mod_ind)){
			this.mod_ind=mod_ind.toString();
		}
	}
	
	public String getMOD_IND(){
		return mod_ind;
	}

	private String submodule="";
	public void setSubModule(Object submodule){
		// Only a non-empty String is stored, as for MOD_IND.
		if(submodule!=null && (submodule instanceof String) && !"".equals(submodule)){
			this.submodule=submodule.toString();
		}
	}

	public String getSubModule(){
		return submodule;
	}

	private String [] inlineImages=null;
	public void setInlineImages(Object [] inlineImages){
		// The cast needs an actual String[]; any other Object[] throws ClassCastException. Null
		// leaves the previous array.
		if(inlineImages !=null ){
			this.inlineImages=(String[]) inlineImages;
		}
	}
	public String [] getInlineImages(){
		return inlineImages;
	}

	private String realPath="";
	public void setRealPath(Object realPath){
		if(realPath!=null && (realPath instanceof String) && !"".equals(realPath)){
			this.realPath=realPath.toString();
		}
	}
	
	public String getRealPath(){
		return realPath;
	}

	public Boolean isAllowedToAddAttachment() throws Exception{
		return true;
	}
	public Boolean isAllowedToDeleteAttachment() throws Exception{
		return true;
	}
	
	private String [] attachmentsSizes=null;

	public void setAttachmentsSizes(Object attachmentsSizes){
		// Accepts either a String[], stored as given, or a single String wrapped into a
		// one-element array. The empty-string test only ever excludes "", so an empty array is
		// still stored. The names and descriptions setters below follow the same rules.
		if(attachmentsSizes!=null && (attachmentsSizes instanceof String[]) && !"".equals(attachmentsSizes)){
			this.attachmentsSizes=(String[]) attachmentsSizes;
		}
		if(attachmentsSizes!=null && (attachmentsSizes instanceof String) && !"".equals(attachmentsSizes)){
			this.attachmentsSizes=new String[1];
			this.attachmentsSizes[0]=(String) attachmentsSizes;
		}
	}
	public String [] getAttachmentsSizes(){
		return attachmentsSizes;
	}

	private String [] attachmentsNames=null;

	public void setAttachmentsNames(Object attachmentsNames){
		if(attachmentsNames!=null && (attachmentsNames instanceof String[]) && !"".equals(attachmentsNames)){
			this.attachmentsNames=(String[]) attachmentsNames;
		}
		if(attachmentsNames!=null && (attachmentsNames instanceof String) && !"".equals(attachmentsNames)){
			this.attachmentsNames=new String[1];
			this.attachmentsNames[0]=(String) attachmentsNames;
		}
	}
	public String [] getAttachmentsNames(){
		return attachmentsNames;
	}

	private String [] attachmentsDescription=null;
	private String entity;

	public void setAttachmentsDescription(Object attachmentsDescription){
		if(attachmentsDescription!=null && (attachmentsDescription instanceof String[]) && !"".equals(attachmentsDescription)){
			this.attachmentsDescription=(String[]) attachmentsDescription;
		}
		if(attachmentsDescription!=null && (attachmentsDescription instanceof String) && !"".equals(attachmentsDescription)){
			this.attachmentsDescription=new String[1];
			this.attachmentsDescription[0]=(String) attachmentsDescription;
		}
	}
	public String [] getAttachmentsDescription(){
		return attachmentsDescription;
	}

	public void setEntity(String entity){
		this.entity=entity;
	}
	public String getEntity(){
		return entity;
	}

	private List responseIncludes = new LinkedList();
	public void addResponseInclude(String responseInclude){
		this.responseIncludes.add(responseInclude);
	} 
	public List getResponseIncludes(){
		return responseIncludes;
	}

	private Boolean isFromTemplate = false;
	public void setIsFromTemplate(Boolean isFromTemplate){
		this.isFromTemplate = isFromTemplate;
	}
	public Boolean getIsFromTemplate(){
		return isFromTemplate;
	}

	private List suppliedFieldsRequired = new LinkedList();
	private List fieldsRequired = new LinkedList();

	/**
	 * Each added field goes into both lists. setFieldsRequired replaces only fieldsRequired, so
	 * the supplied list keeps just the fields added here.
	 */
	public void addFieldsRequired(String field){
		this.fieldsRequired.add(field);
		this.suppliedFieldsRequired.add(field);
	}
	
	public void setFieldsRequired(List fields){
		fieldsRequired = fields;
	}

	public List getFieldsRequired(){
		return fieldsRequired;
	}

	public List getSuppliedFieldsRequired(){
		return suppliedFieldsRequired;
	}

	public Object validateJsonAttributeValue(Object value) throws Exception {
		return SDPAPIV2Util.getInstance().validateJsonAttributeValue(value);
	}

	protected JSONObject listInfoJson=null;
	
	public void setListInfoJson(JSONObject listInfoJson){
		this.listInfoJson = listInfoJson;
	}
	public JSONObject getListInfoJson() throws Exception{
		// An empty object is reported as null, so callers see no list info until at least one key
		// is present.
		if(listInfoJson!=null && listInfoJson.length()==0){
			return null;
		}
		return listInfoJson;
	}
	
	/**
	 * Each argument writes its key when non-null and removes it when null, so these eight keys
	 * always match the latest call while other keys stay. E.g. sortAsc true gives sort_order "A",
	 * false gives "D", null drops it.
	 */
	public void updateListInfo(Long startIndex, Long endIndex, Long rowCount, Long totalCount,  Boolean hasMore, String sortField, Boolean sortAsc, JSONObject searchFields) throws Exception {
		if(listInfoJson ==null){
			listInfoJson = new JSONObject();
		}
		if(startIndex != null){
			listInfoJson.put("start_index", startIndex);
		}else{
			listInfoJson.remove("start_index");
		}
		if(endIndex != null){
			listInfoJson.put("end_index", endIndex);
		}else{
			listInfoJson.remove("end_index");
		}
		if(rowCount != null){
			listInfoJson.put("row_count", rowCount);
		}else{
			listInfoJson.remove("row_count");
		}
		if(totalCount != null){
			listInfoJson.put("total_count", totalCount);
		}else{
			listInfoJson.remove("total_count");
		}
		if(hasMore != null){
			listInfoJson.put("has_more_rows", hasMore);
		}else{
			listInfoJson.remove("has_more_rows");
		}
		if(sortField != null){
			listInfoJson.put("sort_field", sortField);
		}else{
			listInfoJson.remove("sort_field");
		}
		if(sortAsc != null){
			listInfoJson.put("sort_order", (sortAsc?"A":"D"));
		}else{
			listInfoJson.remove("sort_order");
		}
		if(searchFields != null){
			listInfoJson.put("search_fields", searchFields);
		}else{
			listInfoJson.remove("search_fields");
		}
		
	}
	
	public Map getAttributeGettersMap() throws Exception{
		return new HashMap();
	}
	
	/**
	 * fieldsRequired must not be null. Only attributes it contains are written, each valued by
	 * calling its getter by name.
	 */
	public JSONObject getFormAsJson(List fieldsRequired) throws Exception {
		JSONObject jsonForm = new JSONObject();
		Map attributesMap = getAttributeGettersMap();
		Iterator it = attributesMap.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry pair = (Map.Entry)it.next();
	        String attribute = (String)pair.getKey();
	        String attributeGetterMethodName = (String)pair.getValue();
	        if(fieldsRequired.contains(attribute)) {
	        	jsonForm.put(attribute, getAttributeValue(attributeGetterMethodName));
	        }
	        // Each entry is removed from the map that getAttributeGettersMap returned, so that map
	        // is empty once the loop ends.
	        it.remove(); // avoids a ConcurrentModificationException
	    }
	    return jsonForm;
	}
	
	public Object getAttributeValue (String methodName) throws Exception {
		Class[] noparams = new Class[0];
		// getMethod finds only public no-argument methods, inherited ones included. A wrong name
		// throws NoSuchMethodException to the caller.
		Method method = this.getClass().getMethod(methodName, noparams);
	    return validateJsonAttributeValue(method.invoke(this, (Object[]) null));
	}

	public String getUDFTableName(){
		return "";
	}
	protected Map udfMap = new HashMap();
	/**
	 * The name must exist in the field metadata for this form's UDF table; otherwise udfValueMap
	 * is null and the type lookup throws NullPointerException.
	 */
	public void setUDFValue(Object udfName, Object udfValue) throws Exception{
		Map udfAsMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUDFTableName());
		Map udfValueMap = (Map)udfAsMap.get(udfName);
		
		String fieldType = (String)udfValueMap.get( "field_type");
		
		if( "Numeric".equals(fieldType) || "Date/Time".equals(fieldType) ){
			// Numeric and Date/Time strings become Long, and a non-numeric string throws
			// NumberFormatException. E.g. "007" becomes 7.
			if(udfValue instanceof String && !"null".equals(udfValue) && !"".equals(udfValue)  ){
				udfValue = Long.parseLong((String)udfValue);
			}
		}else if("Decimal".equals(fieldType)){
			if(udfValue instanceof String && !"null".equals(udfValue) && !"".equals(udfValue) ){
				udfValue = Double.parseDouble((String)udfValue);
			}
		}
		
		// The text "null" and the empty string both clear the field.
		if(udfValue instanceof String && ("null".equals(udfValue) || "".equals(udfValue))){
			udfValue = null;
		}
		
		// The length is measured on the converted value: for a Numeric field with fixed_length 3,
		// "007" has become 7 of length 1 and is rejected with
		// "sdp.common.field.fixedlength:<name>:3".
		if(udfValue != null && ( "Numeric".equals(fieldType) || "Single Line".equals(fieldType) ) ){
			String udfStr = udfValue.toString();
			int length = (Integer)udfValueMap.get("fixed_length");
			Boolean onlyNum = (Boolean)udfValueMap.get("only_numeric");
			if(length > 0 && udfStr.length() != length){
				throw new Exception("sdp.common.field.fixedlength:"+udfName+":"+length );
			}
			// A Single Line field marked only_numeric must parse as a long, e.g. "12a" fails with
			// "sdp.common.error.nonnumeric:<name>".
			if("Single Line".equals(fieldType) && onlyNum){
				try{
					Long.parseLong(udfStr);
				}catch(NumberFormatException ex){
					throw new Exception("sdp.common.error.nonnumeric:"+udfName );
				}
			}
		}
		udfMap.put(udfName, udfValue);
	}
	public Object getUDFValue(Object udfName){
		return udfMap.get(udfName);
	}
	public Object getDisp_UDFValue(Object udfName) throws Exception{
		Map udfAsMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUDFTableName());
		Map udfValueMap = (Map)udfAsMap.get(udfName);
		String fieldType = (String)udfValueMap.get( "field_type");
		Object dispValue = udfMap.get(udfName);
		// Date/Time values are stored as Long by setUDFValue and formatted for the current user
		// here. Every other type is returned as stored.
		if("Date/Time".equals(fieldType) ){
			return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)dispValue, "-");
		}
		return dispValue;
	}
	public JSONObject getUDFFieldsAsJson(){
		return new JSONObject(udfMap);
	}
	
	public Map getUdfMap() {
		return udfMap;
	}
	public void setUdfMap(Map udfMap) {
		this.udfMap = udfMap;
	}

	private String module;
	public void setApiModule(String module) {
		this.module = module;
	}
}
