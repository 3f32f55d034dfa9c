/*
 * Holds one workflow module's identity, names, category and icon. It is filled either from a
 * persistence Row with upper-case column names or from an EntityBeanObject with snake_case keys.
 * The category string drives the is* predicates, and the PII check builds on them. Two converters
 * rebuild a workflow_module bean from the fields: a partial one with id, names and icon, and a
 * full one that adds plural display name, category and description.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorkflowSDModuleDetail {
    
    private static final Logger LOGGER = Logger.getLogger(WorkflowSDModuleDetail.class.getName());
    
    private Long id = null;
    private String name = null;
    private String displaySingularName = null;
    private String displayPluralName = null;
    private String apiSingularName = null;
    private String apiPluralName = null;
    private String descrition = null;
    /**
     * Both constructors overwrite this default with the source's category, so it holds only until
     * one runs. If the source value is null, the field is null, and every category predicate below
     * then throws on equalsIgnoreCase.
     */
    private String category = SDPConstantsForWf.SDPModuleCategory.SYSTEM.getName();
    private String iconName = null;
    
    /**
     * Reads database column names. apiSingularName is taken from NAME, the same column as name, so
     * right after construction the two are always equal.
     */
    public WorkflowSDModuleDetail(Row entityRow) {
        this.id = (Long) entityRow.get("ID");
        this.name = (String) entityRow.get("NAME");
        this.displaySingularName = (String) entityRow.get("DISPLAY_NAME");
        this.displayPluralName = (String) entityRow.get("DISPLAY_NAME_PLURAL");
        this.apiSingularName = (String) entityRow.get("NAME");
        this.apiPluralName = (String) entityRow.get("API_PLURAL_NAME");
        this.descrition = (String) entityRow.get("DESCRIPTION");
        this.category = (String) entityRow.get("CATEGORY");
        this.iconName = (String) entityRow.get("ICON_NAME");
    }

    /**
     * Same mapping as the Row constructor, using the bean's lower-case keys. Here too, name and
     * apiSingularName both come from the "name" key.
     */
    public WorkflowSDModuleDetail(EntityBeanObject eobj){
        this.id = eobj.getLong("id");
        this.name = eobj.getString("name");
        this.displaySingularName = eobj.getString("display_name");
        this.displayPluralName = eobj.getString("display_name_plural");
        this.apiSingularName = eobj.getString("name");
        this.apiPluralName = eobj.getString("api_plural_name");
        this.descrition = eobj.getString("description");
        this.category = eobj.getString("category");
        this.iconName = eobj.getString("icon_name");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplaySingularName() {
        return displaySingularName;
    }

    public void setDisplaySingularName(String displaySingularName) {
        this.displaySingularName = displaySingularName;
    }

    public String getDisplayPluralName() {
        return displayPluralName;
    }

    public void setDisplayPluralName(String displayPluralName) {
        this.displayPluralName = displayPluralName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApiSingularName() {
        return apiSingularName;
    }

    public void setApiSingularName(String apiSingularName) {
        this.apiSingularName = apiSingularName;
    }
    
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getApiPluralName() {
        return apiPluralName;
    }

    public void setApiPluralName(String apiPluralName) {
        this.apiPluralName = apiPluralName;
    }

    public String getDescrition() {
        return descrition;
    }

    public void setDescrition(String descrition) {
        this.descrition = descrition;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
    
    /**
     * Category comparisons ignore case, so "system" and "SYSTEM" both match. category must be
     * non-null.
     */
    public boolean isSystemModule(){
        return this.category.equalsIgnoreCase(
            SDPConstantsForWf.SDPModuleCategory.SYSTEM.getName());
    }
    
    public boolean isCustomModule(){
        return this.category.equalsIgnoreCase(
            SDPConstantsForWf.SDPModuleCategory.CUSTOM.getName());
    }
    
    public boolean isCmdb(){
        return this.category.equalsIgnoreCase(
            SDPConstantsForWf.SDPModuleCategory.CMDB.getName());
    }
    
    /**
     * A CI type is any CMDB-category module except the one named exactly "cmdb", and that name
     * check is case-sensitive. For example, a CMDB module named "workstation" is a CI type, but
     * "cmdb" itself is not. name must be non-null.
     */
    public boolean isCIType(){
        return isCmdb() && !this.name.equals("cmdb");
    }
    
    public boolean isCmdbOrCustomModule(){
        return isCmdb() || isCustomModule();
    }
    
    /**
     * Builds a fresh workflow_module bean with only id (as a string), name, api_plural_name,
     * display_name and icon_name. id must be non-null because toString is called on it.
     */
    public JSONObject getSDModuleDetailAsPartialDataBean(){
        EntityBeanObject moduleBean = null;
        try {
            moduleBean = Entity.getByName("workflow_module").getNewBeanObject();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "cannot get module bean.", ex);
        }
        moduleBean.put("id",getId().toString());
        moduleBean.put("name",getName());
        moduleBean.put("api_plural_name",getApiPluralName());
        moduleBean.put("display_name",getDisplaySingularName());
        // JSONObject.NULL keeps icon_name present as an explicit JSON null; with org.json, putting
        // a Java null removes the key instead.
        moduleBean.put("icon_name",getIconName()!=null ? getIconName() : JSONObject.NULL);
        return moduleBean;
    }
    
    /**
     * Same as the partial bean, plus display_name_plural, category and description. Those three
     * are put as they are, nulls included.
     */
    public EntityBeanObject getSDModuleDetailsAsBean(){
         EntityBeanObject moduleBean = null;
        try {
            moduleBean = Entity.getByName("workflow_module").getNewBeanObject();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "cannot get module bean.", ex);
        }
        moduleBean.put("id",getId().toString());
        moduleBean.put("name",getName());
        moduleBean.put("api_plural_name",getApiPluralName());
        moduleBean.put("display_name",getDisplaySingularName());
        moduleBean.put("display_name_plural",getDisplayPluralName());
        moduleBean.put("icon_name",getIconName()!=null ? getIconName() : JSONObject.NULL);
        moduleBean.put("category",getCategory());
        moduleBean.put("description",getDescrition());
        return moduleBean;
    }
    
    /**
     * True only for system modules whose name resolves to the request, requester or technician UDF
     * module. Custom and CMDB modules always return false, as does a system module whose name maps
     * to none of those three.
     */
    public boolean isPiiEnabledModule () {
        if (isSystemModule()) {
            SDPConstantsForWf.SDUDFModule udfModule = SDPConstantsForWf.SDUDFModule.getUDFModuleOfEntity(this.getName());
            
            if (
                udfModule == SDPConstantsForWf.SDUDFModule.REQUEST || 
                udfModule == SDPConstantsForWf.SDUDFModule.REQUESTER || 
                udfModule == SDPConstantsForWf.SDUDFModule.TECHNICIAN
            ) {
                return true;
            }
        }
        return false;
    }
}
