/*
 * Prepares a custom operation definition on a custom module before it is saved. The name is
 * checked unique per module, the inherited preprocessing runs, and the published flag is set.
 * Default operations stop there. Other operations need the module in draft status, a free slot
 * under the add limit, and exactly one of custom_function or field_attributes. The HTTP method
 * sets the without_id and bulk flags. Field attributes are checked against the module's default
 * layout for unsupported and missing mandatory fields. An operation with a custom function ends
 * unpublished.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationValidator extends DefaultEntityValidator {

    public OperationValidator(Entity entity) {
        super(entity);
    }
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        // Uniqueness is checked on the bean as received, before the inherited preprocessing, with
        // a null diff and false flag.
        List<Field> uniqueFields = new ArrayList<>();
        uniqueFields.add(EntityFields.getFieldByName(this.entity, "name"));
        uniqueFields.add(EntityFields.getFieldByName(this.entity, "module"));
        EntityBeanUtil.checkCombinedUniqueFields(this.entity, currentBean, null, uniqueFields, false);

        super.preProcess(diff, currentBean);

        // The operation is published unless its name is in the excluded list. Having a custom
        // function clears the flag again at the end.
        if(!CustomFunctionUtil.getOperationsExcludedForIntegTask().contains(currentBean.getString("name")))
        {
            currentBean.put("is_published",true);
        }
        // Default operations skip every later step, including the draft-status and limit checks.
        if(currentBean.getBoolean("is_default"))
        {
            return;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long moduleId = apiRequest.navigationInfo.getParentId();
        SDModule module = SDModuleUtil.getModuleDetails(moduleId);
        // Anything other than GET requires the module's status name to be "draft", otherwise 4002
        // is thrown.
        if(!apiRequest.operation.equals(EntityOperation.GET) && !"draft".equals(CustomModuleUtil.getStatusName(module.getStatusId()))){
            throw new SDPAPIException(4002);
        }
        if(apiRequest.operation.equals(EntityOperation.ADD))
        {
            // Counts this module's non-default operations. With 4 existing the add passes, making
            // 5; with 5 existing the count is 5, which meets the limit and throws 4018.
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable("OperationDefinition"));
            selQuery.addSelectColumn(new Column("OperationDefinition", "OPERATION_ID").count());
            Criteria criteria = new Criteria(new Column("OperationDefinition", "ENTITY_ID"), moduleId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("OperationDefinition", "IS_DEFAULT"), false, QueryConstants.EQUAL));
            selQuery.setCriteria(criteria);
            long count = DButilities.getInstance().executeAndGetCountFromDB(selQuery, 1);
            if (count >= 5) {
                throw new SDPAPIException("custom.operation.limit",4018);
            }
        }
        // On an update, a custom_function or field_attributes diff whose old or new value is null
        // means the value is being set from nothing or cleared. Either case is rejected, so an
        // operation cannot switch between the two kinds.
        if (diff != null && ((diff.containsKey("custom_function") && (diff.get("custom_function").getOldValue() == null || diff.get("custom_function").getNewValue() == null)) || (diff.containsKey("field_attributes") && (diff.get("field_attributes").getOldValue() == null || diff.get("field_attributes").getNewValue() == null)))) {
            throw new SDPAPIException(4001);
        }
        // post creates without an id and not in bulk, and cannot carry a custom function. put
        // works with an id in bulk. Any other method leaves both flags untouched.
        if (!currentBean.isNull("method") && currentBean.getString("method").equals("post")) {
            if(!currentBean.isNull("custom_function"))
            {
                throw new SDPAPIException(4001);
            }
            currentBean.put("without_id",true);
            currentBean.put("bulk",false);
        }
        else if(!currentBean.isNull("method") && currentBean.getString("method").equals("put"))
        {
            currentBean.put("without_id",false);
            currentBean.put("bulk",true);
        }
        if(!currentBean.isNull("field_attributes") && !currentBean.getJSONArray("field_attributes").isEmpty()){
            JSONArray fieldAttributes=currentBean.getJSONArray("field_attributes");
            // The module's default layout. When it is empty, every field-attribute check below is
            // skipped.
            JSONObject layoutObj = SDModuleUtil.getDefaultLayout(Entity.getByName("custom_module"), moduleId);
            List<String> mandatoryFields =new ArrayList<>();
            if (!layoutObj.isEmpty()) {
                Layout layout = Layout.parse(layoutObj);
                List<LayoutField> layoutfields = layout.getFields();
                // Collects the layout's mandatory field names. Each field attribute then removes
                // its own name, so whatever remains is a mandatory field that was not supplied.
                for(LayoutField layoutField : layoutfields){
                    if(layoutField.isMandatory())
                    {
                        mandatoryFields.add(layoutField.getName());
                    }
                }
                List<String> unsupportedFields =new ArrayList<>();
                for(int i=0;i<fieldAttributes.length();i++)
                {
                    JSONObject fieldObj=fieldAttributes.getJSONObject(i);
                    String fieldName=fieldObj.getString("field_name");
                    Field entityField=SDPAPIUtil.getFieldForXPath(SDModule.getById(moduleId), fieldName);
                    // Collection, Attachment, Html and MultiSelect fields have their default value
                    // forced to JSON null.
                    if(entityField.isCollection() || entityField.getDisplayType().equals("Attachment") || entityField.getDisplayType().equals("Html") || entityField.getDisplayType().equals("MultiSelect"))
                    {
                        fieldObj.put("default_value",JSONObject.NULL);
                    }
                    // Attachment and Html fields are gathered across the whole loop and reported
                    // together in one error.
                    if(entityField.getDisplayType()!=null && (entityField.getDisplayType().equals("Attachment") || entityField.getDisplayType().equals("Html")))
                    {
                        unsupportedFields.add(fieldName);
                    }
                    if(mandatoryFields.contains(fieldName))
                    {
                        mandatoryFields.remove(fieldName);
                    }
                }
                if(!unsupportedFields.isEmpty()){
                    throw new SDPAPIException("unsupported.field", 4001, unsupportedFields);
                }
                // Missing mandatory fields matter only for post, since a put updates existing
                // records.
                if(!currentBean.isNull("method") && currentBean.getString("method").equals("post") && !mandatoryFields.isEmpty())
                {
                    throw new SDPAPIException("apicodes.4012", 4001, mandatoryFields);

                }
            }
        }
        // Rejects both kinds present, or neither. Both null fails, and a non-empty custom_function
        // with non-empty field_attributes fails. An empty custom_function object with non-empty
        // field attributes passes.
        if ((!currentBean.isNull("custom_function") && !currentBean.getJSONObject("custom_function").isEmpty() && (!currentBean.isNull("field_attributes") && !currentBean.getJSONArray("field_attributes").isEmpty())) || (currentBean.isNull("custom_function") && currentBean.isNull("field_attributes"))) {
            throw new SDPAPIException(4001);
        }
        // A null custom_function is removed from the bean. A present one leaves the operation
        // unpublished.
        if(currentBean.isNull("custom_function")) {
            currentBean.remove("custom_function");
        }
        else
        {
            currentBean.put("is_published", false);
        }
    }
    
}
