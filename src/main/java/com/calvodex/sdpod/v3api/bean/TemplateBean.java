/*
 * Typed accessors over a template's bean: its name, module reference, flags and layouts. The
 * layouts may be held either as JSON text or as a JSON array, and getLayouts turns both into an
 * array. Each field or section getter passes that array through Layouts.parse again on every call,
 * so nothing parsed is kept between calls.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.Layouts;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateBean extends EntityBeanObject
{
    public String getName()
    {
        return optString("name");
    }
    
    public EntityBeanObject getModule()
    {
        return (EntityBeanObject) opt("module");
    }
    
    public void setModule(EntityBeanObject module)
    {
    	put("module", module);
    }

    public String getModuleName()
    {
        // getModuleBean uses this name both as the key under which the module's data is held and
        // as the entity to build it as.
        return ((EntityBeanObject) get("module")).optString("name");
    }

    public JSONArray getLayouts()
    {
        // a stored template's layouts are read back as the text they are kept in
        Object layouts = opt("layouts");
        // A value of any other type, or no value, is handed to optJSONArray instead.
        return layouts instanceof String ? new JSONArray((String) layouts) : optJSONArray("layouts");
    }
    
    public boolean isDefaultTemplate()
    {
        return optBoolean("is_default");
    }
    
    public boolean isEnabled()
    {
    	// A missing deleted flag reads as false, so the template counts as enabled.
    	return !optBoolean("deleted");
    }
    
    public EntityBeanObject getModuleBean() throws Exception
    {
        // The module's record is keyed by the module name; for a module named "request", it is
        // read from the "request" key.
        Object beanObj = opt(getModuleName());
        if(beanObj instanceof EntityBeanObject)
        {
            return (EntityBeanObject) beanObj;
        }
        // Any value that is not already a bean is cast to JSONObject and wrapped as a bean of the
        // module's entity; a value of another type fails this cast.
        JSONObject obj = (JSONObject) beanObj;
        return EntityBeanObject.getNewBeanObject(Entity.getByName(getModuleName()), obj);
    }
    
    public boolean isDraft() {
    	return !optBoolean("draft");
    }
    
    public List<LayoutField> getTemplateFields() throws Exception {
    	JSONArray layoutArray = this.getLayouts();
    	Layouts layouts = Layouts.parse(layoutArray);
    	List<LayoutField> templateFields = layouts.getFields();
    	    
    	return templateFields;
    }
    
    public List<String> getTemplateFieldNames() throws Exception {
    	JSONArray layoutArray = this.getLayouts();
    	Layouts layouts = Layouts.parse(layoutArray);
    	List<String> fieldNames = layouts.getFieldNames();
    	    
    	return fieldNames;
    }
    
    public List<Long> getTemplateFieldIds() throws Exception {
    	JSONArray layoutArray = this.getLayouts();
    	Layouts layouts = Layouts.parse(layoutArray);
    	List<Long> fieldIds = layouts.getFieldIds();
    	    
    	return fieldIds;
    }
    
    public List<LayoutSection> getSections() throws Exception {
    	JSONArray layoutArray = this.getLayouts();
    	Layouts layouts = Layouts.parse(layoutArray);
    	List<LayoutSection> sections = layouts.getSections();
    	    
    	return sections;
    }
    
    /**
     * Like the other layout getters, this throws when the stored layout text is not a valid JSON
     * array or when Layouts.parse rejects it.
     */
    public List<Long> getSectionIds() throws Exception {
    	JSONArray layoutArray = this.getLayouts();
    	Layouts layouts = Layouts.parse(layoutArray);
    	List<Long> sectionIds = layouts.getSectionIds();
    	    
    	return sectionIds;
    }

}
