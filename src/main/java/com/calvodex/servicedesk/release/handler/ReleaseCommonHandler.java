/*
 * Builds release-specific additions to the metadata JSON returned by the API and serves several
 * convenience operations on a release. addAdditionalDataInMetaInfo reads the request's context
 * parameter to decide which of three builders run: role lookup fields, per-stage attachment lookup
 * fields, and a rewrite of descriptive fields down to a single description sub-field.
 * handleconvenienceOperation first checks authorization through the entity's release handler, then
 * dispatches on the operation name to permission, notification template or conversation lookups.
 * The handler is kept as a lazily created shared instance, and its constructor fills the static
 * helper references that the convenience operations read.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.sdpod.release.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseCommonHandler extends ReleaseBaseHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseCommonHandler.class.getName());

    /**
     * Shared instance, created on the first getInstance call and returned on every later one.
     */
    private static ReleaseCommonHandler relCommonHandler = null;

    public static ReleaseCommonHandler getInstance() throws Exception
    {
      if(relCommonHandler == null)
      {
          relCommonHandler = new ReleaseCommonHandler();
      }

      return relCommonHandler;
    }

    /**
     * These static helpers are assigned by the constructor, not at class load, so they stay null
     * until an instance has been built; getInstance must run before any method that reads them.
     */
    private static ReleaseUtil releaseUtil = null;
    private static ReleaseAuthUtil releaseAuthUtil = null;

    /**
     * Each construction reassigns the two static helpers, which are shared by all instances.
     */
    ReleaseCommonHandler()
    {
        releaseUtil = ReleaseUtil.getInstance();
        releaseAuthUtil = ReleaseAuthUtil.getInstance();
    }

    @Override
    public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest) throws Exception
    {
        InputData inputData = apiRequest.inputData;
        NavigationInfo parentInfo = apiRequest.navigationInfo;
        String contextParam = apiRequest.inputData.getContextParam();
        // Base path that prefixes the href of every role and attachment lookup field added below.
        String fieldPath = APIFrameworkUtil.getPath(parentInfo, apiRequest.entity, inputData.getEntityId(), apiRequest.firstTokenInPath);
        // Role fields are skipped only for the workflow and history_filter contexts; for example,
        // context "template" still gets roles but, by the next check, no attachment fields.
        if (!Arrays.asList("workflow", "history_filter").contains(contextParam))
        {
            addRoleDetailsInMetaInfo(metainfoFields, apiRequest, fieldPath);
        }
        if (!Arrays.asList("template", "workflow", "history_filter").contains(contextParam))
        {
            addAttachmentFieldsInMetaInfo(metainfoFields, apiRequest, fieldPath);
        }
        // Only the workflow and fieldupdate contexts rewrite descriptive fields; a null context
        // runs the role and attachment builders and skips this one, because contains(null) finds
        // no match in any of the three lists.
        if (Arrays.asList("workflow", "fieldupdate").contains(contextParam))
        {
            modifyDescriptiveFieldsInMetainfo(metainfoFields, contextParam);
        }
    }

    /**
     * Gives each descriptive field listed in ReleaseConstants a single sub-field, the description
     * field of the release_descriptive_field entity; under fieldupdate that sub-field is shown as
     * a single-line string. Every listed name must already be a key in fields, since getJSONObject
     * throws on a missing key.
     */
    private void modifyDescriptiveFieldsInMetainfo(JSONObject fields, String contextParam)
    {
        Field descField = Entity.getByName("release_descriptive_field").getFieldByName("description");
        JSONObject descFieldAttrs = getFieldAttrs(descField);
        if("fieldupdate".equals(contextParam))
        {
            descFieldAttrs.put("display_type", "Single Line");
            descFieldAttrs.put("type", "String");
        }
        // The fields key is replaced, not merged, so any sub-fields these entries held before are
        // dropped.
        ReleaseConstants.DESCRIPTIVE_FIELDS_IN_BASE_RELEASE.forEach(fieldName -> fields.getJSONObject(fieldName).put("fields", new JSONObject().put(descField.getName(), descFieldAttrs)));
    }

    /**
     * Returns a new JSON object holding the field's display name, display type and type, the
     * attribute set used for metadata sub-fields.
     */
    private JSONObject getFieldAttrs(Field field)
    {
        JSONObject fieldInfo = new JSONObject();
        fieldInfo.put("display_name", field.getDisplayValue());
        fieldInfo.put("display_type", field.getDisplayType());
        fieldInfo.put("type", field.getType());
        return fieldInfo;
    }

    

	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
        // Stays null, and is returned as null, when the operation name matches none of the
        // branches below.
        APIResult apiResult = null;
        EntityBeanObject releaseBean = null;
        // Without an entity id, the authorization check and the permission lookups receive a null
        // bean.
        if (apiRequest.entityId != null) {
            releaseBean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
        }
        // The convenience operation name is set on the auth info before the check, and a refusal
        // raises error 4002 before any branch runs.
        AuthInfo authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation, false);
        authInfo.operationName = convenienceOperatiton;
        // The entity's handler must be a ReleaseHandler; any other type fails this cast with a
        // ClassCastException.
        ReleaseHandler relHandler = (ReleaseHandler) apiRequest.entity.getHandlerInstance();
        if (!relHandler.isAuthorized(authInfo, null, releaseBean, apiRequest)) {
            throw new SDPAPIException(4002);
        }
        Long userId = apiRequest.userId;
        Long releaseId = apiRequest.entityId;

        if (convenienceOperatiton.equals("get_permissions")) {
            EntityMessages em = new EntityMessages();
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_permissions");
            // Returns the calling user's permissions for all stages of the release.
            JSONObject permissionObj = releaseAuthUtil.getReleasePermissionsForAllStages(releaseBean, userId);
            er.setData(permissionObj);
            er.addMessages(em);
            return new APIResult(er);
        } else if (convenienceOperatiton.equals("get_properties")) {
            EntityMessages em = new EntityMessages();
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("release");
            JSONObject permissionObj = new JSONObject();
            // Reports only whether the user may edit the submission stage, under the key
            // "<submission internal name>_edit". The MAIN section and its edit entry must both be
            // present, or the cast or the unboxing fails.
            Long stageId = ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName());
            Hashtable permissionMainSection = (Hashtable) releaseAuthUtil.getPermissionsForRelease(releaseBean, userId, stageId).get("MAIN");
            permissionObj.put(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName() + "_edit", ((Boolean) permissionMainSection.get("edit")).booleanValue());
            er.setData(permissionObj);
            er.addMessages(em);
            return new APIResult(er);
        }
        else if(convenienceOperatiton.equals("notification_templates"))
    	{
        	EntityMessages em = new EntityMessages();
        	Long notifyTempID = null;
			// The optional operation parameter is a template id; a non-numeric value makes
			// parseLong throw NumberFormatException.
			if(apiRequest.convenienceOperationParam != null)
			{
				notifyTempID = Long.parseLong(apiRequest.convenienceOperationParam);
			}

        	EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse("notification_templates");
		
        	// With an id, the content of that one template for this release is returned; without
        	// one, the request body must name a module and a type, and the templates for that pair
        	// are returned as an array.
        	if(notifyTempID != null)
        	{
			JSONObject notifyTemplateJson = new JSONObject();
			notifyTemplateJson = releaseUtil.getReleaseNotificationContent(releaseId,notifyTempID);
			entityResponse.setData(notifyTemplateJson);
        	}
        	else
        	{
		    JSONObject input_data = null;
                    if(apiRequest.inputData.getInputJSON() != null)
                    {
                        input_data = apiRequest.inputData.getInputJSON().getJSONObject("notification_template");
                    }
                    // A missing body, or a body lacking module or type, gives error 4012 naming
                    // both keys; a body without a notification_template object fails earlier,
                    // inside getJSONObject.
                    if(input_data == null || !input_data.has("module") || !input_data.has("type")){
                        throw new SDPAPIException(4012, Arrays.asList("module","type"));
                    }

			JSONObject[] notifyTemplateArr = NotificationV3APIUtil.getInstance().getNotificationJSON(input_data.optString("module"), input_data.optString("type"));
			
			entityResponse.setData(notifyTemplateArr);
        	}

        	entityResponse.addMessages(em);
        	
        	return new APIResult(entityResponse);
    	}
        else if ("conversations".equals(convenienceOperatiton))
        {
            // ReleaseUtil builds the whole result for conversations, and it is returned unchanged.
            return ReleaseUtil.getInstance().getConversationDetails(apiRequest);
        }
		return apiResult;
	}

    /**
     * Adds role lookup metadata. The requester, engineer and manager fields take their display
     * names from the role cache and get a user-picker URL, and each release_role record becomes an
     * entry under roles.fields, keyed by role id. A role's user_type picks its picker entity: ST
     * and SGT both use release_engineer, with SGT also depending on group; SDRM uses
     * release_manager; any other type uses release_requester.
     */
    private void addRoleDetailsInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest, String fieldPath) throws Exception
    {
        SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);

        JSONObject roles = new JSONObject();
        // Caps the role query at 100 rows, so roles beyond that are not listed.
        JSONObject listInfo  = new JSONObject().put("row_count", 100);

        String entityname = apiRequest.entity.getName();
        Long entityid = apiRequest.entityId;

        // For example, entity release with id 5 gives
        // /servlet/Select2Servlet?module=release_user&fromModule=release&fromModuleId=5; without
        // an id, the fromModuleId pair is left out.
        String alternativeUrl = entityid != null ? "fromModule="+entityname+"&fromModuleId="+entityid : "fromModule="+entityname;

        alternativeUrl = "/servlet/Select2Servlet?module=release_user&" + alternativeUrl;

        String contextParam = apiRequest.inputData.getContextParam();
        boolean isTemplateContext = "template".equals(contextParam);
        if (isTemplateContext)
        {
            // Templates only list active roles
            JSONObject search = RuleParser.getCriteriaObject("inactive", Boolean.FALSE, 0);
            listInfo.put("search_criteria", search);
        }

        String[] promientRoles = {ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName()};

        for (String role : promientRoles) {
            // Only role fields already present in the metadata are updated; absent ones are not
            // added.
            if (metainfoFields.has(role)) {
                metainfoFields.optJSONObject(role).put("display_name", ReleaseAdminUtil.getInstance().getReleaseRoleBeanFromCache(role, true).get("name"));
                metainfoFields.optJSONObject(role).put("alternative_href", alternativeUrl + "&user_type=" + role);
            }
        }

        JSONArray releaseRoles = SDPAPIUtil.getJSONArrayForEntity("release_role", listInfo, null, false, false);

        for (int i = 0; i < releaseRoles.length(); i++) {
            EntityBeanObject role = (EntityBeanObject) releaseRoles.get(i);

            role.optString("internal_name");

            // A missing prominent flag reads as false, so such a role becomes a multi-select with
            // multiple set to true.
            boolean isProminent = role.optBoolean("prominent");
            role.put("prominent", isProminent);

            role.put("multiple", !isProminent);

            role.put("display_name", role.getString("name"));
            role.put("type", "lookup");
            role.put("listview_default", Boolean.FALSE);
            role.put("lookup_field", "name");

            role.put("display_type", isProminent ? "pick_list" : "multi_select");

            if (role.getString("user_type").equals("ST")) {
                role.put("placeholder", bnd.getString("sdp.change.bulkoperation.selecttechnician"));
                role.put("href", fieldPath + "release_engineer");
                role.put("alternative_href", alternativeUrl + "&user_type=release_engineer");
                role.put("lookup_entity", "release_engineer");
                role.put("depends_on", new JSONArray().put("site"));
            } else if (role.getString("user_type").equals("SGT")) {
                role.put("placeholder", bnd.getString("sdp.change.bulkoperation.selecttechnician"));
                role.put("href", fieldPath + "release_engineer");
                role.put("alternative_href", alternativeUrl + "&user_type=release_engineer");
                role.put("lookup_entity", "release_engineer");
                role.put("depends_on", new JSONArray().put("site").put("group"));
            } else if (role.getString("user_type").equals("SDRM")) {
                role.put("placeholder", bnd.getString("release.select.manager"));
                role.put("href", fieldPath + "release_manager");
                role.put("alternative_href", alternativeUrl + "&user_type=release_manager");
                role.put("lookup_entity", "release_manager");
                role.put("associated_roles", new JSONArray().put("SDReleaseManager"));
            } else {
                role.put("placeholder", bnd.getString("release.select.user"));
                role.put("href", fieldPath + "release_requester");
                role.put("alternative_href", alternativeUrl + "&user_type=release_requester");
                role.put("lookup_entity", "release_requester");
            }
            // Entries are keyed by role id, so a repeated id keeps only the last role read.
            roles.put(role.getId().toString(), role);
        }

        metainfoFields.put("roles", new JSONObject().put("fields", roles).put("standalone_crud", Boolean.TRUE));
    }
    
    /**
     * Adds one lookup field for each attachment field name of each release stage, all pointing at
     * the attachment_fields path. The display name comes from DEFAULT_PLANS_I18N_MAP and falls
     * back to the generic attachments resource key when a name has no mapping. A name shared by
     * two stages is written twice, and the later write wins.
     */
    private void addAttachmentFieldsInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest, String fieldPath) throws Exception
    {
        SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);

        for (ReleaseAdminUtil.ReleaseStages releasestage : ReleaseAdminUtil.ReleaseStages.values()){
            List<String> attachFields = releasestage.getAttachmentFields();

            for(String attachField : attachFields)
            {
                JSONObject attachfields = new JSONObject();

                attachfields.put("form_field", false);
                attachfields.put("lookup_entity", "release_attachment_field");
                attachfields.put("lookup_field", "name");
                attachfields.put("type", "lookup");
                attachfields.put("partial_field", false);
                attachfields.put("href", fieldPath + "attachment_fields");
                attachfields.put("placeholder", attachField);
                attachfields.put("display_name", bnd.getString(ReleaseConstants.DEFAULT_PLANS_I18N_MAP.getOrDefault(attachField, "sdp.common.attachments")));
                metainfoFields.put(attachField, attachfields);
            }
        }
    }
}
