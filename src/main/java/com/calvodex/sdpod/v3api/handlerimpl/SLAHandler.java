/*
 * Customizes SLA entity handling around the request held in APIContext. Partial lookups read from
 * the cached data object, and the field lists for partial objects and allowed values depend on
 * which entity the request targets or navigates from. When SLAs are offered for service template
 * SLA associations, only service SLAs are listed and those already linked to the grandparent
 * request template are excluded. Single and list JSON output add an associated template count for
 * service SLAs and drop is_ola_configured when OLA is disabled, and delete history rows are tagged
 * with the service module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SLABean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLAHandler extends CachedEntityHandler {


    public SLAHandler(Entity entity) {
        super(entity);
    }
    
    /**
     * Finds one SLA in the cached data object by identifier, throwing error 4001 with the
     * identifier field name when the lookup fails or yields nothing, then copies each partial
     * field's first value into a bean flagged as partial.
     */
    public EntityBeanObject getPartialData(Long id) throws Exception {
    	
    	DataObject dobj = getFromCache();
    	
    	Field identifierField = EntityFields.getIdentifierField(entity);
    	Row row = new Row(identifierField.getTableName());
        // The row with only the identifier set serves as the match key for extracting that SLA's
        // sub data object.
        row.set(identifierField.getColumnName(), id);
        DataObject entityDO = null;
		try {
			entityDO = dobj.getDataObject(Arrays.asList(new String[]{identifierField.getTableName()}), row);
		} catch (DataAccessException ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4001, identifierField.getName());
		}
		if(entityDO == null || entityDO.isEmpty())
        { 
        	throw new SDPAPIException(4001, identifierField.getName());
        }
		
		
		List<Field> partialFields = getPartialFields(this.entity);
		EntityBeanObject beanObj = entity.getNewBeanObject();
		beanObj.setPartialObject(true);
		for(Field field: partialFields)
		{
			// Each value is read from the field's own table and column in the extracted sub data
			// object.
			Object value = entityDO.getFirstValue(field.getTableName(), field.getColumnName());
			putInPartialObject(beanObj,field.getName(), value);
		}
        return beanObj;
   }
    
    
    /**
     * Narrows partial fields for two request entities: service_template_sla_association gets
     * due-by fields plus description and deleted when accessed directly, or
     * ignore_operational_hours when reached through navigation; list_view_filter gets id, name,
     * is_service_sla, site and deleted. No request in context, or any other entity, falls back to
     * the entity's default partial fields.
     */
    protected List<Field> getPartialFields(Entity entity) {
	
    	APIRequest apiRequest = APIContext.getAPIRequest();
    	if(apiRequest != null && (apiRequest.entity.equals(Entity.getByName("service_template_sla_association")) || apiRequest.entity.equals(Entity.getByName("list_view_filter"))))
    	{
    		String[] keys = new String[0];
    		
	    		if(apiRequest.entity.equals(Entity.getByName("service_template_sla_association")))
	    		{
	    			if(apiRequest.navigationInfo == null)
	    			{
	    				keys = new String[]{"id","name","description","resolution_dueby_days","resolution_dueby_hours","resolution_dueby_minutes","deleted"};
	    			}
	    			else
	    			{
	    				keys = new String[]{"id","name","resolution_dueby_days","resolution_dueby_hours","resolution_dueby_minutes","ignore_operational_hours"};
	    			}
	    		}
	    		else if(apiRequest.entity.equals(Entity.getByName("list_view_filter")))
	    		{
	    			keys = new String[]{"id","name","is_service_sla","site","deleted"};
	    		}
    		
    		List<Field> fields = new ArrayList<Field>();
    		for(int i=0;i<keys.length;i++)
    		{
    			fields.add(entity.getFieldByName(keys[i]));
    		}
    		return fields;
    	}
    	return EntityFields.getPartialFields(entity);
    }
    
    /**
     * Extends the parent criteria only when SLAs are referenced from
     * service_template_sla_association: the list is limited to service SLAs and, under a
     * request_template grandparent, SLAs already associated with that template are excluded.
     */
    @Override
	public Criteria getBaseCriteriaForAllowedValues(Criteria crit,Entity referringEntity,Field referringField,Long referringEntityId,JSONObject thisEntityJSON,ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception
    {
    	Criteria criteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
    	
    	if(Entity.getByName("service_template_sla_association").equals(referringEntity))
    	{
    		criteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, QueryConstants.EQUAL).and(criteria);
    		if(apiRequest.navigationInfo != null)
    		{
    			// Navigation here is expected to carry grandparent info; its parent entity decides
    			// whether the exclusion applies.
    			NavigationInfo grandParentInfo= apiRequest.navigationInfo.getGrandParentInfo();
    			if(Entity.getByName("request_template").equals(grandParentInfo.getParentEntity()))
    			{
    				List<Long> slas = ServiceTemplateUtil.getInstance().getAssociatedSlas(grandParentInfo.getParentId());

    				// With no associated SLAs the NOT_IN criterion is skipped, leaving only the
    				// service SLA filter.
    				if(slas.size() > 0){
    					criteria = criteria.and(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slas.toArray(),QueryConstants.NOT_IN));
    				}
    			}
    		}
    	}
    	return criteria;
    }
    
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
    	EntityBeanObject slaObj = super.convertToJSON(apiRequest, dobj);
    	// optBoolean returns false for a missing key, so an SLA without the flag gets no count.
    	boolean isServiceSla = slaObj.optBoolean("is_service_sla");
	   	if(isServiceSla) {
	   		Long slaId = slaObj.getId();
	   		Integer assocTemplatesCnt = ServiceTemplateUtil.getInstance().getAssociatedTemplatesCount(slaId);
	   		// The count is stored as a string, so 3 associated templates becomes "3".
	   		slaObj.put("associated_templates_count", assocTemplatesCnt.toString());
	   	}
	   	if(!FeatureConfigurator.IS_OLA_ENABLED) {
	   		slaObj.remove("is_ola_configured");
	   	}
	   	return slaObj;
    }
    
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
    	JSONArray slaArray = super.converToJSONArray(apiRequest, query, listInfo);
    	List<String> requiredFields = listInfo.getRequiredFields();
    	// Counts are computed when no fields were selected or when associated_templates_count is
    	// requested; each service SLA costs one count lookup.
    	boolean showTemplatesCnt = (requiredFields == null || requiredFields.size() == 0 || listInfo.getRequiredFields().contains("associated_templates_count"));
    	// The loop runs only when there is a count to add or an OLA flag to strip.
    	if(showTemplatesCnt || !FeatureConfigurator.IS_OLA_ENABLED) {
		 	for (int i = 0; i < slaArray.length(); i++) {
			   	// Elements are cast to SLABean, so the parent must fill the array with that bean
			   	// type.
			   	SLABean slaBean = (SLABean) slaArray.opt(i);
			   	if(showTemplatesCnt) {
				   	if(slaBean.isServiceSLA()) {
				   		Long slaId = slaBean.getId();
				   		Integer assocTemplatesCnt = ServiceTemplateUtil.getInstance().getAssociatedTemplatesCount(slaId);
				   		slaBean.setAssociatedTmplCount(assocTemplatesCnt.toString());
				   	}
			   	}
			   	if(!FeatureConfigurator.IS_OLA_ENABLED) {
			   		slaBean.remove("is_ola_configured");
			   	}
			}
    	}
	   
    	return slaArray;
    }
   


	/**
	 * The context request is dereferenced directly, so one must be present. Under a
	 * service_template_sla_association parent it returns due-by fields; under a request parent
	 * whose input JSON has a for value of rlc, request_custom_trigger, list_view_filter or
	 * advanced_search_filter it returns id, name, is_service_sla, site and deleted; otherwise the
	 * parent's list applies.
	 */
	@Override
	protected String[] getFieldsForAllowedValues() {
		APIRequest request = APIContext.getAPIRequest();
		if(request.navigationInfo != null)
		{
			Entity parentEntity = request.navigationInfo.getParentEntity();
			if(Entity.getByName("service_template_sla_association").equals(parentEntity))
			{
				return new String[]{"id","name","resolution_dueby_days","resolution_dueby_hours","resolution_dueby_minutes","deleted"};
			}
			else if(parentEntity != null && Entity.getByName("request") != null &&  Entity.getByName("request").equals(parentEntity) && request != null && request.inputData != null && request.inputData.getInputJSON()!= null && request.inputData.getInputJSON().has("for"))
			{
				String forParam = request.inputData.getInputJSON().optString("for");
				if(forParam != null && !"".equals(forParam) && ("rlc".equals(forParam) || "request_custom_trigger".equals(forParam) || "list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)))
				{
					return new String[]{"id","name","is_service_sla","site","deleted"};
				}
			}
		}	
		return super.getFieldsForAllowedValues();
	}
	
	@Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		
		// Only delete operations override MODULE with service; other operations keep what the
		// parent set.
		if(operation.equals("delete"))
		{
			historyRow.set("MODULE", "service");
		}
	}
}
