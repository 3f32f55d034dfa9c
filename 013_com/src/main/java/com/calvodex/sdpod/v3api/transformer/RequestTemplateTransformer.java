/*
 * Finishes request template JSON for the API. It hides the sort index when catalog reordering is
 * off and supplies a default icon chosen by template kind. It derives has_mandatory_fields from
 * the template's form customizer rows, and for technicians on a facility portal with the Space
 * module it adds has_space_field. putInJSONObject sets the icon's content URL as each field is
 * written. transformEntityJSON fills in an icon only when no "icon" key exists after that step.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Map;

public class RequestTemplateTransformer extends EntityTransformer {
  
  public RequestTemplateTransformer(Entity entity) {
    super(entity);
  }

  @Override
  public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {//NO I18N
	super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
	// sort_index is sent only when reordering is enabled in the service catalog settings.
	if(!ServiceCatalogUtil.getInstance().isReorderEnabled()) {
		entityJson.remove("sort_index"); //No I18N
	}
    if (!entityJson.has("icon")) {//No I18N
      // A missing flag reads as false, so such templates get the incident icon.
      boolean isServiceTemplate = entityJson.optBoolean("is_service_template");
      EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
      
      // add the default icon's content-url in an icon object
      if(isServiceTemplate) {//No I18N
    	  entityBeanObject.putOpt("content-url", "/custom/templateicons/service-default.svg");//No I18N
      }
      else {
    	  entityBeanObject.putOpt("content-url", "/custom/templateicons/incident-default.svg");//No I18N
      }
      entityJson.putOpt("icon", entityBeanObject);
    }
    // The template name is the key for loading its form customizer data.
    String tempName = entityJson.getString("name");
    Boolean has_mandatory_fields = false;
    
    DataObject fcDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(tempName);
    // Requester name and title are left out, so a template with only these two marked mandatory
    // still reports false.
    String[] fieldsToBeExcludedinMandatoryList = new String[]{"requester_name","title"};
    
    // 9: NOT IN
    Criteria excludeCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldsToBeExcludedinMandatoryList, 9);
    
    // 0: EQUAL
    excludeCrit = excludeCrit.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), true, 0));//NO I18N;
    DataObject fcDOExcluded = fcDO.getDataObject("Form_Customizer", excludeCrit);//NO I18N
    // has_mandatory_fields becomes true only if at least one Form_Customizer row matches both
    // conditions. An empty filtered result keeps it false.
    if(fcDOExcluded != null && fcDOExcluded.containsTable("Form_Customizer") && fcDOExcluded.size("Form_Customizer") > 0) {
    	has_mandatory_fields = true;

    }
	
    entityJson.put("has_mandatory_fields", has_mandatory_fields);//NO I18N
    // All three conditions must hold, or has_space_field is left off the JSON entirely instead of
    // being set to false.
    if (HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isTechnician()) {
	    // A Form_Customizer row whose field name equals "space" sets the flag to true; with no
	    // such row it is false.
	    Row spaceRow = fcDO.getRow("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "space", 0));
	    if(spaceRow != null) {
	    	entityJson.put("has_space_field", true);//NO I18N
	    }else {
	    	entityJson.put("has_space_field", false);//NO I18N
	    }
    }
    
  }
  
  @Override
  public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
    super.putInJSONObject(entityJSON, field, value, listInfo);
    // Runs after the parent has written the icon field, so the icon object can be rewritten in
    // place.
    if ("icon".equals(field.getName())) {
      // An icon with an id is a stored image. Example: template 5 with icon 12 gets content-url
      // "/api/v3/requests/template/5/images/12".
      if(!entityJSON.isNull("icon") && entityJSON.optJSONObject("icon").has("id") ) {
    	EntityBeanObject icon = entityJSON.getEntityBeanObject("icon");
        icon.put("content-url", "/api/v3/requests/template/"+entityJSON.getId()+"/images/"+icon.getId());
        entityJSON.putOpt("icon", icon);
      } else {
       boolean isServiceTemplate = entityJSON.optBoolean("is_service_template");
        EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));

        if(isServiceTemplate) {//No I18N
      	  entityBeanObject.putOpt("content-url", "/custom/templateicons/service-default.svg");//No I18N
        }
        else {
      	  entityBeanObject.putOpt("content-url", "/custom/templateicons/incident-default.svg");//No I18N
        }
        
        entityJSON.putOpt("icon",entityBeanObject);//NO I18N
      }
    }
  }
}
