/*
 * Customizes the generic module handler for custom modules. It answers a get_configurations GET
 * with the JSON details of every custom configuration instead of running the normal operation. It
 * narrows the role choices offered for an associated_roles field and takes the display name of a
 * custom_permission record from its allowed_users column. It adds access checks: an inactive
 * module cannot be updated, and non-admins can read only active modules they are permitted to see.
 * A private helper builds the add, edit, delete and view role rows for a custom module, along with
 * the implications between them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.custom_module.util.CustomModuleRoleUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleHandler extends ModuleHandler {


    public CustomModuleHandler(Entity entity) {
        super(entity);
    }


    /**
     * Category key under which this handler's records are grouped; it is returned unchanged for
     * every entity.
     */
    protected String getCategoryName() {
        return "custom_module";
    }


    @Override
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception{
        // A custom_permission record has no ordinary name field, so its allowed_users value is
        // used as the name. This reads the first row of that field's table, so the data object
        // must already hold that row.
        if(entityObj.getName().equals("custom_permission")){
            Field field = EntityFields.getFieldByName(entityObj, "allowed_users");
            Row newRow = dataObject.getRow(field.getTableName());
            return (String)newRow.get(field.getColumnName());
        }
        return super.getNameFieldValueForEntity(entityObj, dataObject,historyDiffValues);
    }


    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
                                                                 Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);

        // Only the associated_roles field is narrowed; every other referring field keeps the
        // parent's criteria unchanged.
        if(referringField.getName().equals("associated_roles")) {

            String[] nameList;
            // MSP or SCP setups also have an account-admin role, so the name list grows from four
            // entries to five there.
            if(ServiceDeskUtil.isMSPOrSCP()){
                nameList = new String[]{"SDAdmin","SDSiteAdmin","HelpdeskConfig", "SDSpaceAdmin", "SDAccountAdmin"};
            }
            else{
                nameList = new String[]{"SDAdmin","SDSiteAdmin","HelpdeskConfig", "SDSpaceAdmin"};
            }

            // The role-name filter is combined with the parent's criteria rather than replacing
            // it, so both sets of conditions apply.
            Criteria crit1 = new Criteria(Column.getColumn("AaaRole", "NAME"),nameList,8);
            crit = SDPAPIUtil.mergeCriteria(crit,crit1);
        }

        return crit;
    }


    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        // Only a GET carrying the get_configurations convenience operation is answered here; any
        // other request goes to the parent handler.
        if ("get_configurations".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configurations", false);
            List<SDModuleDetail> modules = CustomModuleUtil.getCustomConfigurations();
            // The array has one slot per configuration and keeps the order returned by
            // CustomModuleUtil; with no configurations the response data is an empty array.
            JSONObject configArray[] = new JSONObject[modules.size()];
            for (int i = 0; i < modules.size(); i++) {
                configArray[i] = modules.get(i).getModuleDetailAsJSON();
            }
            er.setData(configArray);
            EntityMessages em = new EntityMessages();
            er.addMessages(em);
            return new APIResult(er);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        // Requests that come from outside the web client are refused unless they name a
        // convenience operation.
        if (!apiRequest.isFromWebClient() && apiRequest.convenienceOperationName == null) {
            return false;
        }
        boolean isAuthorized = super.isAuthorized(info, definedRoles, bean, apiRequest);
        // An update is allowed only if the record was active before the change, which is read from
        // the old bean and not from the incoming data.
        if (isAuthorized && info.originalEntityOperation == EntityOperation.UPDATE) {
            return !info.oldBean.getBoolean("inactive");
        }
        else if(isAuthorized && info.originalEntityOperation == EntityOperation.GET && bean!=null){
            // SDAdmin users skip the extra check for active modules. Example: a non-admin reading
            // an inactive module they did not create gets activeModule false and is refused. The
            // same user reading an active module passes only if CustomPermissionUtil allows GET on
            // that module's name.
            if(!apiRequest.isUserInRole("SDAdmin") || (apiRequest.isUserInRole("SDAdmin") && bean.getBoolean("inactive"))) {
                boolean activeModule = !bean.getBoolean("inactive") || bean.getEntityBeanObject("created_by").getId().equals(apiRequest.userId);
                isAuthorized &= activeModule && CustomPermissionUtil.isUserAllowed(bean.getString("name"), EntityOperation.GET, null, apiRequest.userId);
            }
        }
        return isAuthorized;
    }


    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);

        return dobj;
    }

    /**
     * Builds one role per operation in the array below. Each role gets a matching role category
     * with the same name and a link row that joins the role to its category by their ids.
     */
    private void addRoleOfDynamicEntityToDO(String customModuleName, DataObject dataObject) throws Exception {
        EntityOperation[] entityOperations = new EntityOperation[4];
        entityOperations[0] = EntityOperation.ADD;
        entityOperations[1] = EntityOperation.DELETE;
        entityOperations[2] = EntityOperation.GET;
        entityOperations[3] = EntityOperation.UPDATE;

        Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
        Object addRole = null;
        Object editRole = null;
        Object deleteRole = null;
        Object viewRole = null;
        // Each role's ROLE_ID is captured here so that the implied-role rows after the loop can
        // point at the right role.
        for (EntityOperation entityOperation : entityOperations) {
            String roleName = CustomModuleRoleUtil.getCMRole(entityOperation, customModuleName);
            Row aaaRoleRow = new Row("AaaRole");
            aaaRoleRow.set("NAME", roleName);
            aaaRoleRow.set("SERVICE_ID", serviceID);

            if (entityOperation == EntityOperation.ADD) {
                addRole = aaaRoleRow.get("ROLE_ID");
            } else if (entityOperation == EntityOperation.UPDATE) {
                editRole = aaaRoleRow.get("ROLE_ID");
            } else if (entityOperation == EntityOperation.DELETE) {
                deleteRole = aaaRoleRow.get("ROLE_ID");
            } else if (entityOperation == EntityOperation.GET) {
                viewRole = aaaRoleRow.get("ROLE_ID");
            }

            Row aaaRoleCategoryRow = new Row("AaaRoleCategory");
            aaaRoleCategoryRow.set("NAME", roleName);

            Row aaaRoleToCategoryRow = new Row("AaaRoleToCategory");
            aaaRoleToCategoryRow.set("ROLE_ID", aaaRoleRow.get("ROLE_ID"));
            aaaRoleToCategoryRow.set("CATEGORY_ID", aaaRoleCategoryRow.get("CATEGORY_ID"));
            dataObject.addRow(aaaRoleRow);
            dataObject.addRow(aaaRoleCategoryRow);
            dataObject.addRow(aaaRoleToCategoryRow);
        }

        // Five implication rows follow: edit implies add and view, delete implies add and view,
        // and add implies view.
        Row impliedRow = new Row("AaaImpliedRole");
        impliedRow.set("ROLE_ID", editRole);
        impliedRow.set("IMPLIEDROLE_ID", addRole);
        dataObject.addRow(impliedRow);

        impliedRow = new Row("AaaImpliedRole");
        impliedRow.set("ROLE_ID", editRole);
        impliedRow.set("IMPLIEDROLE_ID", viewRole);
        dataObject.addRow(impliedRow);

        impliedRow = new Row("AaaImpliedRole");
        impliedRow.set("ROLE_ID", deleteRole);
        impliedRow.set("IMPLIEDROLE_ID", addRole);
        dataObject.addRow(impliedRow);

        impliedRow = new Row("AaaImpliedRole");
        impliedRow.set("ROLE_ID", deleteRole);
        impliedRow.set("IMPLIEDROLE_ID", viewRole);
        dataObject.addRow(impliedRow);

        impliedRow = new Row("AaaImpliedRole");
        impliedRow.set("ROLE_ID", addRole);
        impliedRow.set("IMPLIEDROLE_ID", viewRole);
        dataObject.addRow(impliedRow);

    }




}
