/*
 * Lists service categories, narrows them by named filters over their templates, and adds a
 * built-in "Others" category for incident templates that have no category. getFilterCriteria and
 * getCriteriaForAllowedValues both pass the filter name to getCriteriaForFilterName, which adds a
 * not-deleted condition and, for request lookups, limits ids to categories with active templates.
 * converToJSONArray post-processes the fetched rows, handleSortField supplies a default ordering,
 * and getCriteriaForNonField turns a request_templates search into a list of category ids. Several
 * methods read the current APIRequest from APIContext and expect it to be present.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCategoryHandler extends DefaultEntityHandler
{

	
	public ServiceCategoryHandler(Entity entity) 
	{
		super(entity);
	}

	
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq,ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException 
	{	
		Criteria cri = super.getFilterCriteria(sq, input, navigationInfo); 
		try
		{
			// No referring entity name is passed here, so plain listing gets only the not-deleted
			// condition and never the active-template id restriction. If building it fails, the
			// error is printed and the inherited criteria are kept.
			cri  = getCriteriaForFilterName(cri , input.getFilterName(),null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return cri ;
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest,SelectQuery query, ListInfo listInfo) throws Exception 
	{
		JSONArray list = super.converToJSONArray(apiRequest,query, listInfo);
		// The filter name comes from the list info or, if that is null, from the "name" key of the
		// raw filter_by JSON in the request's list info.
		String fileterName = listInfo.getFilterName();
		if(fileterName==null) {
			ListInfo input = apiRequest.inputData.getListInfo();
			if(input!=null && input.getFilterBy()!=null) {
				fileterName = new JSONObject(input.getFilterBy()).optString("name",null);
			}
		}
		boolean hasSearchFields = false;
		if(fileterName!=null && !"".equals(fileterName)) {
			// Only these two filters get the "Others" entry; hasServiceTemplates does not.
			if("hasIncidentTemplates".equals(fileterName) || "hasMergedTemplates".equals(fileterName)) {
				EntityBeanObject entityJson = entity.getNewBeanObject();
				String templateName = null;
				if(listInfo != null) {
				List<ListInfo.SearchInput> searchInputs = listInfo.getSearchInput();
				// Any non-null search list marks the listing as searched. So a search on other
				// fields without request_templates leaves templateName null, and "Others" is left
				// out.
				if(searchInputs != null) {
		           hasSearchFields = true;
				for (ListInfo.SearchInput searchInput : searchInputs) {
		            if(searchInput.getFieldName().equals("request_templates")) {
		               templateName=searchInput.getFieldValue(); 
		            }
		        }
				}
				}
				// Without a search, null is passed as the template name. With a request_templates
				// search, the searched name is passed along.
				if((!hasSearchFields || templateName != null) && ServiceCatalogUtil.getInstance().hasIncidentTemplateWithoutServiceCategory(templateName))
				{
					Long sortIndex = null;
					entityJson.put("id", "-1");
					entityJson.put("name", "Others");
					entityJson.put("description", "Others");
					entityJson.put("is_deleted", false);
					entityJson.put("image", "../custom/serviceicons/scat-ico-file.gif");
					DataObject serviceSortOrderDO = RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
					// The position of Others in a reordered catalog is read from the
					// ServiceDefinitionSort row whose SERVICEID is null.
					Criteria cri = new Criteria(Column.getColumn("ServiceDefinitionSort", "SERVICEID"), null, QueryConstants.EQUAL);
					Row serviceSortRow=serviceSortOrderDO.getRow("ServiceDefinitionSort",cri);
					if(serviceSortRow != null) {
						sortIndex = (Long)serviceSortRow.get("SORTINDEX");
						entityJson.put("sort_index", sortIndex);
					}
					List<String> neededFields = listInfo.getRequiredFields();
					if(neededFields!=null && neededFields.contains("templates")) {
						NavigationInfo navInfo = apiRequest.navigationInfo;
						// Template lists are limited to active templates only when the call
						// navigates from a request.
						boolean includeActiveOnly=(navInfo != null && navInfo.getParentEntity() != null && "request".equalsIgnoreCase(navInfo.getParentEntity().getName()));
						entityJson.put("templates", ServiceCatalogUtil.getInstance().getTemplatesForCategory(null, false, includeActiveOnly, templateName));
					}
					// With a stored sort index, Others goes before the first category with a
					// larger sort_index. For example, with indexes 1, 3, 5 and Others at 4, index
					// stops at 2, the 5 moves to slot 3, and the list becomes 1, 3, 4, 5. An index
					// larger than all others leaves index at the length, so Others lands at the
					// end.
					if(sortIndex != null)
					{
						int index = 0;
						for(;index<list.length();index++)
						{
							EntityBeanObject entityJSON = (EntityBeanObject)list.get(index);
							Long catgorySortIndex = entityJSON.getLong("sort_index");
							if(sortIndex<catgorySortIndex)
							{
								break;
							}
						}
						// Shifting from the end backwards moves each entry up one slot without
						// overwriting one that has not moved yet; the put at i equal to the length
						// grows the array.
						for(int i=list.length();i>index;i--)
						{
							list.put(i, list.get(i-1));
						}
						list.put(index, entityJson);
						return list;
					}
					// Without a sort index, Others is simply appended after the fetched
					// categories.
					list.put(entityJson);	
				}	
			}
		}
		return list;
	}
	
	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
	{
		try
		{
			String sortField = input.getSortField();
			JSONArray sortFields = input.getSortFields();
			// When reordering is enabled and the caller gave neither a sort field nor sort fields,
			// sort_index becomes the default. It is set before the inherited call so that the
			// ordering built from input uses it.
			if(ServiceCatalogUtil.getInstance().isReorderEnabled() && sortField == null && (sortFields == null || sortFields.length()==0))
			{
				input.setSortField("sort_index");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.handleSortField(input, query);
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		APIRequest request=APIContext.getAPIRequest();
		// Under a request, the allowed values carry exactly the fields the caller asked for, or a
		// fixed five-field set if none were asked for; other contexts use the inherited fields.
		if(request.navigationInfo != null && request.navigationInfo.getParentEntity() != null && ("request".equalsIgnoreCase(request.navigationInfo.getParentEntity().getName()))) {
			ListInfo input =request.inputData.getListInfo();
			if(input.getRequiredFields() != null) {
				 List<String> fieldsRequired = input.getRequiredFields();
				 String[] fields = new String[fieldsRequired.size()];
				 for(int i=0;i<fieldsRequired.size();i++) {
					 fields[i] = fieldsRequired.get(i);
				 }
				 return fields;
			}
			return new String[]{"id","name","description","image","sort_index"};
		}
		return super.getFieldsForAllowedValues();
	}
	@Override
	public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception 
	{
		Criteria baseCriteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		try
		{
			ListInfo input =apiRequest.inputData.getListInfo();
			if(input!=null && input.getFilterBy()!=null) {
				String filterName = new JSONObject(input.getFilterBy()).optString("name");
				// Passing the referring entity name lets a request lookup also restrict ids to
				// categories with active templates of the filter's kind.
				baseCriteria = getCriteriaForFilterName(baseCriteria, filterName , referringEntity.getName());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		
		return baseCriteria;
	}
	
	protected Criteria getCriteriaForNonField(ListInfo.SearchInput searchInput) throws Exception {

		Criteria criteria = null;
		// Only the request_templates field is handled here; any other field, or a null search
		// value, gives null criteria.
		if(searchInput.getFieldName().equals("request_templates"))
		{
			String searchValue = searchInput.getFieldValue();
			if(searchValue!=null) {
				APIRequest request=APIContext.getAPIRequest();
				Boolean templateType = null;
				ListInfo input =request.inputData.getListInfo();
				String referringEntityName = null;
				if(input.getAllowedValuesInfo()!=null && input.getAllowedValuesInfo().getReferringEntity()!=null) {
					referringEntityName = input.getAllowedValuesInfo().getReferringEntity().getName();
				}
				if(input!=null && input.getFilterBy()!=null) {
					String filterName = new JSONObject(input.getFilterBy()).optString("name");
					if("hasIncidentTemplates".equals(filterName) || "hasServiceTemplates".equals(filterName)) {
						// templateType is true for hasServiceTemplates, false for
						// hasIncidentTemplates, and null for any other filter, which leaves the
						// template kind open.
						templateType = "hasServiceTemplates".equals(filterName);
					}
				}
				ArrayList<Long> categoryIds = ServiceCatalogUtil.getInstance().getMatchedServiceCategoryIds(searchValue, templateType,"request".equalsIgnoreCase(referringEntityName));
				if (!categoryIds.isEmpty()) {
					criteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), categoryIds.toArray(),
							QueryConstants.IN);
				}else if(input.getSearchInput().size()==1){
					criteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), null, QueryConstants.EQUAL);
				}
			}
		}
		return criteria;
	}
	
	private Criteria getCriteriaForFilterName(Criteria baseCriteria, String filterName,String referEntityName) throws Exception
	{
		if(filterName!=null && !"".equals(filterName.trim())) {
			if("hasIncidentTemplates".equals(filterName) || "hasServiceTemplates".equals(filterName) || "hasMergedTemplates".equals(filterName))
			{
				// All three template filters drop deleted categories. Only a request referring
				// entity adds the id list from getServiceCategoryIdsWithActiveTemplate.
				Criteria criteria = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
				if("request".equalsIgnoreCase(referEntityName))
				{
					ArrayList<Long> categoryIds = ServiceCatalogUtil.getInstance().getServiceCategoryIdsWithActiveTemplate (filterName);
					criteria = criteria.and(new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), categoryIds.toArray(),QueryConstants.IN));
				}
				// A null base means this criteria stands alone; otherwise it is ANDed so the
				// inherited conditions are kept.
				if(baseCriteria == null)
				{
					baseCriteria = criteria;
				}
				else
				{
					baseCriteria = baseCriteria.and(criteria);
				}
			}
		}
		return baseCriteria;
	}
	
	
}
