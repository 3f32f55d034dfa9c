/*
 * Adjusts a request template's JSON after the base transform. It drops sort_index unless service
 * catalog reordering is enabled, and turns the image value into a path under
 * /custom/templateicons, with a service or incident default. It sets has_mandatory_fields from the
 * template's Form_Customizer rows. When the Space module is on, the helpdesk portal short name is
 * facility and the user is a technician, it also sets has_space_field.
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
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Map;

public class RequestTemplateTransformer extends EntityTransformer{
	
    public RequestTemplateTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		if(!ServiceCatalogUtil.getInstance().isReorderEnabled()) {
			entityJson.remove("sort_index");
		}
		// optString gives an empty string when image is absent, so the default branches cover both
		// missing and empty values; e.g. abc.png becomes /custom/templateicons/abc.png.
		String image = entityJson.optString("image");
		boolean isServiceTemplate = entityJson.optBoolean("is_service_template");		
			if(!"".equals(image)) {
				image = "/custom/templateicons/" + entityJson.get("image");
				entityJson.put("image", image);
			}			
			else if(isServiceTemplate) {
				entityJson.put("image", "/custom/templateicons/service-default.png");
			}
			else {
				entityJson.put("image", "/custom/templateicons/incident-default.png");
			}
		
		
		String tempName = entityJson.getString("name");
		Boolean has_mandatory_fields = false;		
		DataObject fcDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(tempName);
		//fields left out of the mandatory check
		String[] fieldsToBeExcludedinMandatoryList = {"requester_name","title"};	
		
		// Keeps rows whose FIELD_NAME is matched against the excluded names with operator 9 and
		// whose MANDATORY matches true. Any row left makes has_mandatory_fields true; otherwise it
		// stays false.
		Criteria excludeCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldsToBeExcludedinMandatoryList, 9);
		excludeCrit = excludeCrit.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), true, 0));
		DataObject fcDOExcluded = fcDO.getDataObject("Form_Customizer", excludeCrit);
		if(fcDOExcluded !=null && fcDOExcluded.containsTable("Form_Customizer") && fcDOExcluded.size("Form_Customizer")>0) {
			has_mandatory_fields = true;
		}
		entityJson.put("has_mandatory_fields" , has_mandatory_fields);	
		// Outside these three conditions has_space_field is never written, so the key appears only
		// here. It is true when the customizer data has a row for the field space.
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isTechnician()) {
			Row spaceRow = fcDO.getRow("Form_Customizer",new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "space", 0));
			if(spaceRow !=null) {
				entityJson.put("has_space_field" , true);  
			}
			else {
				entityJson.put("has_space_field" , false);
			}
		}
    }
}
