/*
 * Gives the inherited template handling the module name "facility_service" and narrows its history
 * queries. When the request targets facility_service_template, template-definition history is
 * filtered by that module's id. Admin audit history gets two conditions on OPERATION, for
 * "layout_add" and "layout_delete", added to whatever scope the parent class returns.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class FacilityServiceTemplateHandler extends TemplateHandler
  {

    /**
     * Creates a new FacilityServiceTemplateHandler to handle the
     * templates of the given entity.
     * 
     * @param targetEntity
     *            the entity object
     */
    public FacilityServiceTemplateHandler(Entity targetEntity)
      {
        super(targetEntity);
      }

    public String getEntityNameForTemplate()
      {
        return "facility_service";
      }

    protected Criteria getCriteriaForHistoryRecords()
      {
        APIRequest apiRequest = APIContext.getAPIRequest();
        String entityName = null;
        // The entity name comes from the current request's input, so the result depends on which
        // entity the request addresses.
        String entity = apiRequest.inputData.getEntity().getName();
        if(entity.equals("facility_service_template"))
          {
            entityName = getEntityNameForTemplate();
          }
        // Stays null for any entity other than facility_service_template, so no filter is added
        // for it.
        Criteria crit = null;
        if(entityName != null)
          {
            // The module id is looked up by name and used as ENTITY_ID, tying template rows to the
            // facility_service module.
            Long entityId = CustomModuleUtil.getModuleDetails(entityName).getId();
            crit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), entityId, 0);
          }
        return crit;
      }
    
    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception
      {
        Criteria crit= super.getHistoryScopeCriteria(navigationInfo);
        Criteria validOperationOnlyCric=null;

        // Both OPERATION conditions use comparator 1 and are joined with AND, so each must hold.
        validOperationOnlyCric = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "layout_add", 1);
        validOperationOnlyCric= validOperationOnlyCric.and(new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "layout_delete", 1));

    // The parent may return no scope; then the operation conditions alone are the whole scope.
    if(crit == null){
    	return validOperationOnlyCric;
    }else{
    	return SDPAPIUtil.mergeCriteria(crit, validOperationOnlyCric);
    	}

  }
  }
