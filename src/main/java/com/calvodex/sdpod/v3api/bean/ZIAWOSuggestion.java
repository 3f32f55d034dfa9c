/*
 * Workorder suggestion record holding the suggested category, technician and template. Category
 * and technician are written as nested {"id": ...} objects, and getWrappedId reads them back from
 * either that nested object or a bare number. Workorder and template ids are flat numbers read
 * through getLongValue. getReferEntityID maps an id of 0 to null. setReferEntityID writes JSON
 * null for a null id and otherwise a temporary object built by EntityBeanUtil.getTempObject.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZIAWOSuggestion extends EntityBeanObject {

	private static final Logger LOGGER = java.util.logging.Logger.getLogger(ZIAWOSuggestion.class.getName());
	
	public Long getId() {
		return getLongValue("id");
	}

	public void setId(Long id) {
		put("id", id);
	}
	
	public Long getWorkorder(){
		return getLongValue("workorder");
	}
	
	public void setWorkorder(Long workorderId){
		put("workorder", workorderId);
	}
	
	public Long getCategory(){
		return getWrappedId("category");
	}
	
	public void setCategory(Long categoryId){
		JSONObject obj = new JSONObject();
		obj.put("id", categoryId);
        put("category", obj);
	}
	
	public Long getTechnician(){
		return getWrappedId("technician");
	}
	
	public void setTechnician(Long technicianId){
		JSONObject obj = new JSONObject();
		obj.put("id", technicianId);
        put("technician", obj);
	}
	
	public Long getTemplate(){
		return getLongValue("template");
	}
	
	public void setTemplate(Long templateId){
		put("template", templateId);
	}
	
	/**
	 * Parses through toString, so 12 and "12" both give 12L, and non-numeric text throws
	 * NumberFormatException.
	 */
	private Long getLongValue(String attributeName) {

		Object value = getValue(attributeName);

		if (value == null) {
			return null;
		} else {
			return new Long(value.toString());
		}
	}

	/**
	 * Uses the nested object's getId when getEntityBeanObject returns one; when it returns null,
	 * the value is parsed as a plain number, e.g. category: 12 gives 12L.
	 */
	private Long getWrappedId(String attributeName) {
		EntityBeanObject value = getEntityBeanObject(attributeName);
		return value == null ? getLongValue(attributeName) : value.getId();
	}

	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		} else {
			return null;
		}

	}
	/**
	 * If building the temporary object throws, only the message is logged at SEVERE and nothing is
	 * put, so the key keeps its earlier value.
	 */
	private void setReferEntityID(String entity, Long id){
		if(id == null){
			put(entity, JSONObject.NULL);
		}else{
			try{
				put(entity, EntityBeanUtil.getTempObject(entity, id));
			}catch(Exception ex){
				LOGGER.log(Level.SEVERE, ex.getMessage());
			}
		}
	}

	/**
	 * An id of 0 is mapped to null, so a placeholder reference reads the same as no reference.
	 */
	public Long getReferEntityID(String entity) {
		EntityBeanObject beanObject = this.getEntityBeanObject(entity);
		if(beanObject == null){
			return null;
		}
		Long returnLong =  beanObject.optLong("id");
		if(returnLong != null && new Long(0).equals(returnLong)){
			returnLong = null;
		}
		
		return returnLong;
	}
	
}
