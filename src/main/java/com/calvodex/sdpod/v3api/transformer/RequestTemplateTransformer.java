/*
 * Fills request template JSON with display fields the base transform does not provide.
 * transformEntityJSON removes sort_index when reordering is off and supplies a default icon. It
 * then reads the template's form customizer data to set has_mandatory_fields and, under module and
 * technician checks, has_space_field and has_ci_field. putInJSONObject handles the icon as it is
 * written: a stored icon gets a content url under this template's images path, and any other icon
 * value is replaced by the default for service or incident templates.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Map;

public class RequestTemplateTransformer extends DefaultEntityTransformer
{
	public RequestTemplateTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo,Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo,additionalInfo, navInfo);
		
		
		if(!ServiceCatalogUtil.getInstance().isReorderEnabled()){
			entityJson.remove("sort_index");
		}
		
		// A missing icon gets the service default when is_service_template is true, and the
		// incident default otherwise, including when that flag is absent.
		if (!entityJson.has("icon")) {
			boolean isServiceTemplate = entityJson.optBoolean("is_service_template");
    		EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
    		if (isServiceTemplate) {
    			entityBeanObject.putOpt("content-url", "/custom/templateicons/service-default.svg");
    		}
    		else{
    			entityBeanObject.putOpt("content-url", "/custom/templateicons/incident-default.svg");
    		}
    		entityJson.putOpt("icon", entityBeanObject);
    	}
		
		String tempName = entityJson.getString("name");
		Boolean has_mandatory_fields = false;
		// Customizer data is fetched once by template name, then filtered in memory for each check
		// below.
		DataObject fcDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(tempName);
		
		//should check if mandatory fields are there other than requester_name and title.
		String fieldsToBeExcludedinMandatoryList[] = new String[]{"requester_name","title"};
		// Only mandatory rows other than requester_name and title make the flag true; a template
		// whose only mandatory fields are those two reports false.
		Criteria excludeCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldsToBeExcludedinMandatoryList, QueryConstants.NOT_IN);
		excludeCrit = excludeCrit.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"),true,QueryConstants.EQUAL));
		
		DataObject fcDOExcluded = fcDO.getDataObject("Form_Customizer",excludeCrit);
		if(fcDOExcluded != null && fcDOExcluded.containsTable("Form_Customizer")){
			if(fcDOExcluded.size("Form_Customizer") > 0){
				has_mandatory_fields = true;
			}
		}
		entityJson.put("has_mandatory_fields", has_mandatory_fields);
		
		// has_space_field is set only for technicians on the facility portal with the Space module
		// on; otherwise the key is left out entirely.
		if (HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isTechnician()) {
			Row spaceRow = fcDO.getRow("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "space", QueryConstants.EQUAL));
			if (spaceRow != null) {
				entityJson.put("has_space_field", true);
			} else {
				entityJson.put("has_space_field", false);
			}
		}
		
		// has_ci_field follows the same pattern for the CMDB module and is true when the form has
		// a configuration_items field.
		if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && ServiceDeskUtil.getInstance().isTechnician()) {			
			Row ciRow = fcDO.getRow("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "configuration_items", QueryConstants.EQUAL));
			if (ciRow != null) {
				entityJson.put("has_ci_field", true);
			} else {
				entityJson.put("has_ci_field", false);
			}

		}
	}
	
	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception
	{
		super.putInJSONObject(entityJSON, field, value, listInfo);		
		if("icon".equals(field.getName())) { 
    		if (!entityJSON.isNull("icon") && entityJSON.optJSONObject("icon").has("id")) { // Stored icon: point the content url at its image id.
    			EntityBeanObject icon = entityJSON.getEntityBeanObject("icon");
    			// Example: template 4 with stored icon id 9 gets
    			// "/api/v3/requests/template/4/images/9".
    			icon.put("content-url", "/api/v3/requests/template/"+entityJSON.getId()+"/images/"+icon.getId()+"");
    			entityJSON.putOpt("icon", icon);
    		}
    		else {
    			boolean isServiceTemplate = entityJSON.optBoolean("is_service_template");
        		EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
        		if (isServiceTemplate) {
        			entityBeanObject.putOpt("content-url", "/custom/templateicons/service-default.svg");
        		}
        		else{
        			entityBeanObject.putOpt("content-url", "/custom/templateicons/incident-default.svg");
        		}
        		entityJSON.putOpt("icon", entityBeanObject);
        		
    		}
    	}		
	}	
}
