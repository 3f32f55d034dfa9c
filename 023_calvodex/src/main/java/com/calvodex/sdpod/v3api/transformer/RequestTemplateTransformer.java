/*
 * Adjusts a request template's JSON after the base transformation. It drops sort_index when
 * reordering is off, turns the image value into a path under /custom/templateicons/, and adds a
 * has_mandatory_fields flag read from the template's form customizer rows.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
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
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        if(!ServiceCatalogUtil.getInstance().isReorderEnabled()){
            entityJson.remove("sort_index"); // NO I18N
        }
        String image = entityJson.optString("image"); // NO I18N
        boolean isServiceTemplate = entityJson.optBoolean("is_service_template"); // NO I18N
        // A stored image such as "printer.png" becomes "/custom/templateicons/printer.png". An
        // empty image falls back to service-default.png for service templates and to
        // incident-default.png for all others.
        if(!"".equals(image)){ // NO I18N
            entityJson.put("image", "/custom/templateicons/"+entityJson.get("image")); // NO I18N
        }
        else if(isServiceTemplate){
            entityJson.put("image", "/custom/templateicons/service-default.png"); // No i18n
        }
        else{
            entityJson.put("image", "/custom/templateicons/incident-default.png"); // NO I18N
        }
        // The template name is the key used to fetch the template's customizer data, so getString
        // here requires the name to be present.
        String tempName = entityJson.getString("name");
        Boolean has_mandatory_fields = false;

        DataObject fcDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(tempName);
        String[] fieldsToBeExcludedinMandatoryList = {"requester_name","title"};
        // 9: not in, 0: equal
        Criteria excludeCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldsToBeExcludedinMandatoryList, 9);
        // Only mandatory rows whose FIELD_NAME is neither requester_name nor title count. A
        // template whose only required fields are those two still reports false.
        excludeCrit = excludeCrit.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), Boolean.valueOf(true), 0));
        DataObject fcDOExcluded = fcDO.getDataObject("Form_Customizer",excludeCrit);
        // The flag turns true as soon as one such row remains after filtering the template's
        // customizer data.
        if(fcDOExcluded != null && fcDOExcluded.containsTable("Form_Customizer") && fcDOExcluded.size("Form_Customizer")>0){
            has_mandatory_fields = true;
        }
        entityJson.put("has_mandatory_fields", has_mandatory_fields);

	}
}
