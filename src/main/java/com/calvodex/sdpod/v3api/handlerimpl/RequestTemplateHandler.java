/*
 * Serves request templates through the v3 API by extending the default entity handler, limiting
 * access to templates the current user may use and narrowing allowed-value lookups made from
 * requests. It defaults list sorting to a reorder index and builds each entity's JSON.
 * convertToJSON reads only the template ID from the DataObject, then reissues an internal v3 GET
 * and trims the response by user type. For requesters, removeInvalidFieldAndGetFieldNames collects
 * field names from the matching layout and getUnwantedFieldsForReq finds request keys outside that
 * set, which are stripped before the template is copied into the bean.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityNameConstants;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateHandler extends DefaultEntityHandler {
    
    private static Logger logger = Logger.getLogger(RequestTemplateHandler.class.getName());
    /**
     * JSON keys read from, or removed from, the template object returned by the internal call in
     * convertToJSON.
     */
    private static final String SECTIONS = "sections";
    private static final String REQUESTER_LAYOUT = "requester_layout";
    private static final String USER_GROUPS = "user_groups";
    private static final String SUPPORT_GROUPS = "support_groups";
    private static final String APPROVAL_CONFIGURATIONS = "approval_configurations";
    private static final String TASK_CONFIGURATIONS = "task_configurations";
    private static final String LAYOUTS = "layouts";
    public RequestTemplateHandler(Entity entity) {
        super(entity);
    }

    /**
     * The base authorization runs first, but when an entity ID is present its result is replaced
     * by the template availability check. The one exception is a call nested under a request that
     * carries a parent ID, where the base result stands.
     */
    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray roles, EntityBeanObject info, APIRequest apiRequest) throws Exception {
        
        Boolean authorized = super.isAuthorized(authInfo, roles, info, apiRequest);
        Long parentID = apiRequest.navigationInfo.getParentId();
        Long templateID=apiRequest.entityId;
        // Both a "request" parent entity and a non-null parent ID are needed to skip the
        // availability check; a request parent without an ID still goes through it.
        if (templateID!=null && (!(apiRequest.navigationInfo.getParentEntity().getName().equals("request") && parentID!=null))) 
        {
            authorized = isTemplateAvailableForUser(templateID);
        }
       return authorized;
    }

    /**
     * The availability check receives only the template ID; the user it applies to is resolved
     * inside ServiceCatalogUtil.
     */
    public boolean isTemplateAvailableForUser(Long templateID) throws Exception
    {
        return ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateID);
    }
    
    /**
     * Extra filtering applies only when the lookup comes from a request; for every other referring
     * entity the base criteria are returned unchanged, possibly null.
     */
    @Override
    public Criteria getCriteriaForAllowedValues(Entity referringEntity,Field referingField, Long referringEntityId, JSONObject input,Long currentValInDB, APIRequest apiRequest) throws Exception
    {
        Criteria baseCriteria=super.getCriteriaForAllowedValues(referringEntity, referingField, referringEntityId, input, currentValInDB, apiRequest);
        if("request".equalsIgnoreCase(referringEntity.getName()))
        {
             // Builds an AND chain: not deleted, status not INACTIVE, visible to the current user
             // ID, catalog templates excluded while the service catalog module is off, and the
             // template named "Default Service Item" excluded.
             Criteria cri=new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"),false,QueryConstants.EQUAL);
             cri=cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"),"INACTIVE", QueryConstants.NOT_EQUAL));
             cri=cri.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId()));
             if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())
             {
                 cri=cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false,QueryConstants.EQUAL));
             }
             cri=cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),"Default Service Item",QueryConstants.NOT_EQUAL));
             // A null base criteria means the request-specific chain becomes the whole filter
             // rather than being ANDed onto nothing.
             if(baseCriteria!=null)
             {
                 baseCriteria=baseCriteria.and(cri);
             }
             else
             {
                 baseCriteria=cri;
             }
        }
        return baseCriteria;
    }
    
    @Override
    protected String[] getFieldsForAllowedValues()
    {
        APIRequest request = APIContext.getAPIRequest();
        // Each link of the navigation chain is null-checked because allowed-value lookups may
        // arrive without a parent entity; only a request parent gets the short field list.
        if(request.navigationInfo != null && request.navigationInfo.getParentEntity() != null && "request".equalsIgnoreCase(request.navigationInfo.getParentEntity().getName()))
        {
            return new String[]{"id","name","description","is_service_template","image"};
        }
    return super.getFieldsForAllowedValues();
    }   
    
    /**
     * Defaults sorting to sort_index only when catalog reordering is enabled and the caller gave
     * neither a single sort field nor a non-empty sort field list.
     */
    @Override
    protected void handleSortField(ListInfo input,SelectQuery query) throws Exception
    {
    	String sortField=input.getSortField();
        JSONArray sortFields=input.getSortFields();
    	try {
			
			if(ServiceCatalogUtil.getInstance().isReorderEnabled() && sortField==null && (sortFields==null ||sortFields.length()==0))
			{
				input.setSortField("sort_index");
			}
		} catch (Exception e) {
			// A failure in the reorder check is printed and swallowed, so the base sort handling
			// below still runs with the caller's original settings.
			e.printStackTrace();
		}
		// Runs after the possible override so the base handler sees sort_index as if the caller
		// had sent it.
		super.handleSortField(input, query);
    }
    
    /**
     * Produces the bean from a fresh internal GET rather than from the DataObject's columns.
     * Failures reported by that call, or a DataObject without the template table, end in
     * SDPAPIException 4001.
     */
    @Override
   public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        logger.log(Level.INFO, "Inside convertToJSON - RequestTemplateHandler");
        EntityBeanObject entityBean = new EntityBeanObject();
        Long parentID = apiRequest.navigationInfo.getParentId();
        if(dobj.containsTable("RequestTemplate_List"))
        {
            Long id=(Long)dobj.getFirstValue("RequestTemplate_List","TEMPLATEID");
            HashMap entityMap = new HashMap();
            String templateStr = null;
            // Picks the internal endpoint. Under request 42 the call targets
            // request_template_request with ID 42 and the answer sits under "request_templates" as
            // an array. Otherwise it targets request_templates with the template ID and the answer
            // sits under "request_template" as an object.
            if (apiRequest.navigationInfo.getParentEntity().getName().equals("request") && parentID!=null) {
                entityMap.put("entity",  "request_template_request");
                entityMap.put("id", parentID);
                templateStr = "request_templates";
            } else {
                entityMap.put("entity", "request_templates");
                entityMap.put("id", id);
                templateStr = "request_template";
            }
            LinkedList inputLinkedList = new LinkedList();
            inputLinkedList.add(entityMap);
            JSONObject templateInfo = null;
            JSONObject templateDetails = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", inputLinkedList, null);
            JSONObject response = templateDetails != null ? templateDetails.optJSONObject("response_status") : null;
            JSONArray responseMsg = response != null ? response.optJSONArray("messages") : null;
            JSONObject msg = null;
            if (responseMsg != null)
            {
                msg = responseMsg.optJSONObject(0);
            }
            // Success requires the first response message to carry status_code "200". A 200
            // response lacking the expected key falls through and returns an empty bean.
            if (msg != null && msg.optString("status_code").equals("200")) 
            {
                if(templateDetails.has(templateStr))
                {
                    if (templateStr.equals("request_template")) 
                    {
                        templateInfo =  templateDetails.optJSONObject(templateStr);
                    } else  {
                        JSONArray templateInfoArr = templateDetails.optJSONArray(templateStr);
                        if (templateInfoArr != null)
                        {
                            templateInfo = templateInfoArr.optJSONObject(0);
                        }               
                    }
                    // Falls back to the system user when no user is bound to the current context,
                    // so userType below is resolved for some user.
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    if (userId == null) {
                        userId = HdServiceDeskUtil.getInstance().getSystemUser();
                    }
                    String userType = ServiceDeskUtil.getInstance().getUserType(userId);
                    JSONArray all_layouts = templateInfo != null ? templateInfo.optJSONArray(LAYOUTS) : null;
                    JSONObject requestInfo = templateInfo != null ? templateInfo.optJSONObject("request") : null;
                    JSONArray sections = null;
                    Set fieldArray= null;
                    Boolean isRequester =false;
                    // Technicians lose the requester layout and the keys for user groups, support
                    // groups, approval and task configurations, and creation metadata. Requesters
                    // keep them but are flagged for request-field filtering below.
                    if("Technician".equals(userType) && templateInfo!=null)
                    {
                        if(all_layouts!=null)
                        {
                            int req_index = RequestTemplateAPIHandler.getInstance().getLayoutIndex(all_layouts, REQUESTER_LAYOUT);
                            all_layouts.remove(req_index);
                            
                        }
                        templateInfo.remove(USER_GROUPS);
                        templateInfo.remove(SUPPORT_GROUPS);
                        templateInfo.remove(APPROVAL_CONFIGURATIONS);
                        templateInfo.remove("created_by");
                        templateInfo.remove("created_time");
                        templateInfo.remove(TASK_CONFIGURATIONS);
                    }
                    else if("Requester".equals(userType))
                    {
                        isRequester = true;
                    }
                    if(all_layouts!=null)
                    {
                        for (int i = 0; i < all_layouts.length(); i++)
                        {
                            JSONObject layout = all_layouts.optJSONObject(i);
                            String layout_name = layout != null ? layout.optString("name") : null;
                            // The first layout whose name contains the lower-cased user type wins.
                            // For example "requester" matches a layout named "requester_layout";
                            // later matches are ignored because of the break.
                            if(layout_name !=null && layout_name.contains(userType.toLowerCase()))
                            {
                                sections = layout.optJSONArray(SECTIONS);
                                if(sections !=null)
                                {
                                    fieldArray = removeInvalidFieldAndGetFieldNames(sections);
                                }                       
                                break;
                            }
                        }   
                    }   
                    // Filtering happens only for requesters and only when a matching layout with
                    // sections produced a field set. Without one, the request object is returned
                    // untouched.
                    if(fieldArray!=null  && isRequester && requestInfo!=null)
                    {
                        Set<String> unwantedFields = new HashSet<>();
                        getUnwantedFieldsForReq(requestInfo, fieldArray, unwantedFields);
                        Iterator itr = unwantedFields.iterator();
                        JSONObject udfRequestObj =  requestInfo.optJSONObject("udf_fields");
                        while(itr.hasNext())
                        {
                            String field = (String)itr.next();
                            // Names with the udf_ prefix were gathered from the nested udf_fields
                            // object, so they are removed there. All other names are removed from
                            // the request's top level.
                            if(field.startsWith("udf_"))
                            {
                                if(udfRequestObj!=null)
                                {
                                    udfRequestObj.remove(field);
                                }
                            }
                            else
                            {
                                requestInfo.remove(field);
                            }
                        }
                        // Drops udf_fields once filtering has emptied it, so requesters do not
                        // receive an empty object.
                        if(udfRequestObj!=null && udfRequestObj.length()==0)
                        {
                            requestInfo.remove("udf_fields");
                        }
                    }
                    if(templateInfo!=null)
                    {
                        // Copies every remaining top-level key of the trimmed template into the
                        // bean, so everything removed above is absent from the result.
                        Iterator itr = templateInfo.keySet().iterator();
                        while (itr.hasNext()) {
                            String key = (String) itr.next();
                            entityBean.put(key, templateInfo.get(key));
                        }
                    }
                }
            }   
            else 
            {
                logger.log(Level.INFO, "Error occurred while fetching template details using internal API call");
                // Without any response message there is no text to report, so only the error code
                // is thrown; otherwise the message text is passed along with the same code.
                if (msg == null)
                {
                    throw new SDPAPIException(4001);
                }
                String errorMsg = msg.getString("message");
                throw new SDPAPIException(errorMsg, 4001);
            }
        }
        else{
            logger.log(Level.INFO, "Invalid DataObject - Request template details cannot be found");
            throw new SDPAPIException(4001);
        }     
        return entityBean;
    }
    /**
     * Walks every section's fields array and returns the distinct field names found. While sites
     * are disabled, a field named "site" (any case) is removed in place from that array, or its
     * whole section is removed when it is the array's only field.
     */
    public Set removeInvalidFieldAndGetFieldNames( JSONArray sections) throws Exception
    {
        Set<String> fieldArray = new HashSet<>();
        for(int j=0;j<sections.length();j++)
        {
            JSONObject section = sections.optJSONObject(j);
            JSONArray fields= section != null ?section.optJSONArray("fields") : null;
            if(fields != null)
            {
                for (int i = 0; i < fields.length(); i++)
                { 
                    JSONObject field = fields.optJSONObject(i);
                    String fieldName = field != null ? field.optString("name") : null;
                    if(fieldName != null && fieldName.equalsIgnoreCase("site"))
                    {
                        Boolean siteCheck = ServiceDeskUtil.getInstance().isSiteEnabled();
                        if(!siteCheck)
                        {
                            // step back so the element shifted into the removed slot is not skipped
                            if(fields.length() == 1)
                            {
                                sections.remove(j);
                                j--;
                            }
                            else
                            {
                                fields.remove(i);
                                i--;
                            }
                        }
                    }
                    // The name is recorded after the site handling, so a removed site field's name
                    // still enters the returned set.
                    if(fieldName!=null && !fieldArray.contains(fieldName))
                    {
                        fieldArray.add(fieldName);
                    }
                }
            }

        }
        logger.log(Level.FINE,"valid fields in entity GET for request template : {0}", new Object[]{fieldArray});
        return fieldArray;
    }
    /**
     * Collects keys of requestObj that are absent from fieldArray into unwantedFields, recursing
     * into udf_fields with the same set; the udf_fields key itself is never added. For example,
     * request keys subject, priority and udf_fields {udf_sline_1}, checked against {subject,
     * udf_sline_1}, yield {priority}.
     */
    public void getUnwantedFieldsForReq(JSONObject requestObj, Set fieldArray, Set unwantedFields) throws Exception
    {
        Iterator fieldItr = requestObj.keySet().iterator();
        while(fieldItr.hasNext())
        {
            String field = (String)fieldItr.next();
            if(field!=null && field.equals("udf_fields"))
            {
                JSONObject udfFieldObj = requestObj.optJSONObject("udf_fields");
                if(udfFieldObj!=null)
                {
                    getUnwantedFieldsForReq(udfFieldObj, fieldArray, unwantedFields);
                }
            }
            else if(field!=null && !fieldArray.contains(field))
            {
                unwantedFields.add(field);
            }
        }

    }
}
