/*
 * Treats facility service templates as templates of the facility_service module and narrows their
 * history. History records are limited to TemplateDefinition rows whose ENTITY_ID is that module's
 * ID, and only when the request's input entity is facility_service_template. The history scope
 * also excludes layout add and delete operations.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class FacilityServiceTemplateHandler extends TemplateHandler {

	public FacilityServiceTemplateHandler(Entity entity) {
        super(entity);
    }
	    public String getEntityNameForTemplate() {
		    return "facility_service";
	       
	}
	 /**
	  * Returns null, so no filter is added, when the input entity is anything other than
	  * facility_service_template.
	  */
	 protected Criteria getCriteriaForHistoryRecords() {
			APIRequest apiRequest = APIContext.getAPIRequest();
			String entityName = null;
			String entity = apiRequest.inputData.getEntity().getName();
			if(entity.equals("facility_service_template")){
				entityName = getEntityNameForTemplate();
			}
			Criteria crit = null;
			if(entityName != null){
				Long entityId= SDModuleUtil.getModuleDetails(entityName).getId();
				crit =  new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
			}
			return crit;
		}
	 
	 // Leaves layout add/delete entries out of the history
	 @Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		 // The superclass scope is merged with the operation filter, and when the superclass gives
		 // null the operation filter is used alone.
		 Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
			Criteria validOperationOnlyCric = null;
			validOperationOnlyCric = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"),"layout_add",QueryConstants.NOT_EQUAL);
			validOperationOnlyCric = validOperationOnlyCric.and( new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"),"layout_delete",QueryConstants.NOT_EQUAL));
			if(crit == null){
				return validOperationOnlyCric;
			}
			return SDPAPIUtil.mergeCriteria(crit, validOperationOnlyCric);
		}
	 
	 
}
