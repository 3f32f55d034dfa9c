/*
 * Enriches a release template's JSON for API responses. The static addAdditionalDataInResponse
 * acts only when both layouts and release default values are present. It fills role assignments
 * from stored template field values, fills a missing status, and adds per-stage descriptive and
 * attachment field lists. It then orders layouts as general, submission, role, and may add a site
 * section and layouts for every stage. Each helper edits the passed JSON in place. Separately, an
 * emergency template whose workflow is of type General has its workflow cleared.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.sdpod.release.ReleaseConstants;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseTemplateTransformer extends EntityTransformer
{
  protected static final Logger LOGGER = Logger.getLogger(ReleaseTemplateTransformer.class.getName());

  public ReleaseTemplateTransformer(Entity entity) {
    super(entity);
  }

  /**
   * Layouts are reordered before the site and all-stage additions run. rearrangeLayouts indexes
   * its name list by position, and those steps append extra layouts after the ordered ones.
   */
  public static void addAdditionalDataInResponse(EntityBeanObject entityJson) throws Exception {
    APIRequest apiRequest = APIContext.getAPIRequest();
    if ((entityJson.has("layouts")) && (entityJson.has("release"))) {
      EntityBeanObject defaultValuesJSON = entityJson.getEntityBeanObject("release");

      transformRoleDefaultValuesFromDO(apiRequest, entityJson.getId(), defaultValuesJSON);

      // Needs the stage object on the default values, because its id builds the statuses URL.
      handleEmptyStatus(defaultValuesJSON);

      addDescriptiveFieldsInTemplateJSON(defaultValuesJSON);
      addAttachmentFieldsInTemplateJSON(defaultValuesJSON);

      JSONArray layoutArray = TemplateUtil.getLayouts(entityJson);

      String[] layoutOrder = { "general", "submission", "role" };
      rearrangeLayouts(layoutArray, layoutOrder);
      if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
        addSiteInSubmissionLayout(layoutArray);
      }
      if (apiRequest.inputData.isKeyInInclude("all_stages")) {
        addAllStageLayoutsInTemplateJSON(layoutArray);
      }
    }
    // Applies even without layouts: an emergency template keeps a non-General workflow, while a
    // General one is replaced with JSON null.
    if ((entityJson.has("is_emergency")) && 
      (entityJson.getBoolean("is_emergency")) && (
      (!entityJson.isNull("workflow")) && 
      (entityJson.getJSONObject("workflow").getString("type").equals("General"))))
      entityJson.put("workflow", JSONObject.NULL);
  }

  /**
   * Orders by selection. For each position i whose name differs from layoutOrder[i], later layouts
   * are scanned and a match is swapped into i. Example: role, general, submission becomes general,
   * role, submission at i=0, then general, submission, role at i=1. The array must hold no more
   * layouts than layoutOrder has names, or layoutOrder[i] goes out of range.
   */
  private static void rearrangeLayouts(JSONArray layoutArray, String[] layoutOrder)
  {
    for (int i = 0; i < layoutArray.length(); i++) {
      String layoutName = layoutArray.getJSONObject(i).getString("name");
      String desiredLayoutName = layoutOrder[i];
      if (!desiredLayoutName.equals(layoutName)) {
        for (int j = i + 1; j < layoutArray.length(); j++) {
          String nextLayoutName = layoutArray.getJSONObject(j).getString("name");
          if (desiredLayoutName.equals(nextLayoutName)) {
            JSONObject tempLayout = layoutArray.getJSONObject(j);
            layoutArray.put(j, layoutArray.getJSONObject(i));
            layoutArray.put(i, tempLayout);
          }
        }
      }
    }
  }

  /**
   * When status is null, lists prominent statuses of the template's stage with row_count 1. It
   * sets status only if exactly one comes back; a failed call or an empty list leaves it null.
   */
  private static void handleEmptyStatus(EntityBeanObject entityJSON) throws Exception {
    if (entityJSON.isNull("status")) {
      JSONObject listInfo = new JSONObject();
      listInfo.put("row_count", 1);
      JSONObject searchCriteria = RuleParser.getCriteriaObject("prominent", Boolean.TRUE, 0);
      listInfo.put("search_criteria", searchCriteria);
      listInfo.put("fields_required", new JSONArray(Arrays.asList(new String[] { "id", "name", "internal_name", "stage", "status_type" })));

      APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_status", listInfo, "/release_stages/" + entityJSON.getEntityBeanObject("stage").getId() + "/statuses", null, Boolean.valueOf(true), Boolean.valueOf(true));

      if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
        JSONArray statusList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("statuses");
        if (statusList.length() == 1)
          entityJSON.put("status", (EntityBeanObject)statusList.getJSONObject(0));
      }
    }
  }

  /**
   * Rebuilds the roles default value from the template's TemplateFieldValues rows. A field counts
   * as a role field when its name in the release_template field map starts with roles.; its role
   * id is the text after the dot, e.g. roles.12 gives 12. Its DEFAULT_VALUE is a JSON array of
   * user ids. Each valid user becomes a release_to_release_role mapping holding the role and
   * partial user data.
   */
  protected static void transformRoleDefaultValuesFromDO(APIRequest apiRequest, Long templateId, EntityBeanObject defaultValuesJSON)
    throws Exception
  {
    Long moduleId = TemplateUtil.getTemplatingEntityId("release_template");
    BidiMap<Long, String> entityFieldMap = CustomModuleUtil.getFieldIdNameMap(moduleId);

    List<EntityBeanObject> mappings = new ArrayList<>();
    SelectQuery sq = new SelectQueryImpl(Table.getTable("TemplateFieldValues"));
    Criteria crit = new Criteria(new Column("TemplateFieldValues", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
    sq.setCriteria(crit);
    sq.addSelectColumn(Column.getColumn("TemplateFieldValues", "*"));
    DataObject dataObject = DataAccessUtil.getInstance().get(sq);

    if (dataObject.containsTable("TemplateFieldValues")) {
      Iterator it = dataObject.getRows("TemplateFieldValues");
      while (it.hasNext()) {
        Row r = (Row)it.next();
        Long fieldId = (Long)r.get("FIELD_ID");
        if ((entityFieldMap.containsKey(fieldId)) && (entityFieldMap.get(fieldId).startsWith("roles."))) {
          JSONArray userArray = new JSONArray((String)r.get("DEFAULT_VALUE"));
          for (int i = 0; i < userArray.length(); i++) {
            EntityBeanObject role = ReleaseAPIUtil.getInstance().getEntityBeanObjectFor("release_role", new Long(entityFieldMap.get(fieldId).split(Pattern.quote("."))[1]), true);
            // A user is skipped when the role is missing or inactive, or when the user lookup
            // returns null or throws SDPAPIException. It is also skipped when the user status is
            // RESIGNED.
            if ((role != null) && (!((JSONObject)role.clone()).optBoolean("inactive"))) {
              JSONObject user = null;
              try {
                user = SDPAPIUtil.getEntityBeanObject("user", Long.valueOf(userArray.getLong(i)));
                if ((user == null) || (user.optString("status").equals("RESIGNED"))) {
                  continue;
                }
              } catch (SDPAPIException e) {
                continue;
              }
              EntityBeanObject mapping = EntityBeanObject.getNewBeanObject(Entity.getByName("release_to_release_role"));
              mapping.put("role", role);
              mapping.put("user", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), Long.valueOf(userArray.getLong(i))));
              mappings.add(mapping);
            }
          }
        }
      }
    }
    // Written even when no rows matched, so roles becomes an empty list and any earlier value is
    // replaced.
    defaultValuesJSON.put("roles", mappings);
  }

  /**
   * Looks for a layout whose stage is the submission stage. The first one without a site field
   * gets an extra section holding site, numbered one past the current section count (two sections
   * give 3), and the method stops there.
   */
  private static void addSiteInSubmissionLayout(JSONArray layoutArray) throws Exception {
    for (int i = 0; i < layoutArray.length(); i++) {
      JSONObject layoutJSON = layoutArray.getJSONObject(i);
      if ((layoutJSON.optJSONObject("stage") != null) && 
        (layoutJSON.optJSONObject("stage").getString("internal_name").equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()))) {
        Layout layout = Layout.parse(layoutJSON);
        if (layout.getField("site") == null) {
          JSONArray sections = layoutJSON.getJSONArray("sections");
          JSONObject siteSection = ReleaseAdminUtil.getInstance().constructSectionJSON(Collections.singletonList("site"), sections.length() + 1);
          sections.put(siteSection);
          return;
        }
      }
    }
  }

  /**
   * Takes each release stage's field list from STAGE_WISE_STATIC_FIELDS, empty when the stage has
   * none. Submission fields become a new section on the first submission layout, if one exists.
   * Every other stage gets a new layout appended to the end of the array: named after its internal
   * name, with one section at position 1 and the stage object.
   */
  private static void addAllStageLayoutsInTemplateJSON(JSONArray layoutArray) throws Exception {
    JSONArray releaseStages = ReleaseAdminUtil.getInstance().getAllReleaseStages();
    for (int i = 0; i < releaseStages.length(); i++) {
      JSONObject stage = releaseStages.getJSONObject(i);
      String stageName = stage.getString("internal_name");
      List<String> stageFields = (List)ReleaseConstants.STAGE_WISE_STATIC_FIELDS.getOrDefault(stageName, Collections.emptyList());
      if (stageName.equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())) {
        for (int j = 0; j < layoutArray.length(); j++) {
          JSONObject layoutJSON = layoutArray.getJSONObject(j);
          if ((layoutJSON.optJSONObject("stage") != null) && 
            (layoutJSON.optJSONObject("stage").getString("internal_name").equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()))) {
            JSONArray sections = layoutJSON.getJSONArray("sections");
            JSONObject layoutSectionJSON = ReleaseAdminUtil.getInstance().constructSectionJSON(stageFields, sections.length() + 1);
            sections.put(layoutSectionJSON);
            break;
          }
        }
      } else {
        JSONArray layoutSections = new JSONArray();
        JSONObject layoutSectionJSON = ReleaseAdminUtil.getInstance().constructSectionJSON(stageFields, 1);
        layoutSections.put(layoutSectionJSON);
        JSONObject layoutJSON = new JSONObject();
        layoutJSON.put("name", stageName);
        layoutJSON.put("sections", layoutSections);
        layoutJSON.put("stage", stage);
        layoutArray.put(layoutJSON);
      }
    }
  }

  /**
   * Builds descriptive_fields with one entry per descriptive field of each ReleaseStages value. An
   * entry holds a name localized through DEFAULT_PLANS_I18N_MAP, or through the field name itself
   * when unmapped, plus the internal name and the stage id as a string. The array is attached
   * before it is filled, so entries added later still appear in the JSON.
   */
  private static void addDescriptiveFieldsInTemplateJSON(EntityBeanObject templateDefJSON) throws Exception {
    JSONArray plans = new JSONArray();
    templateDefJSON.put("descriptive_fields", plans);
    // Caches stage ids by internal name, so getStageId runs at most once per stage that has
    // fields.
    HashMap stageinfo = new HashMap();

    for (ReleaseAdminUtil.ReleaseStages releaseStage : ReleaseAdminUtil.ReleaseStages.values()) {
      String stageIntName = releaseStage.getInternalName();
      List<String> descFields = releaseStage.getDescriptiveFields();
      for (int i = 0; i < descFields.size(); i++) {
        String planName = descFields.get(i);
        Long stageID = null;
        if (stageinfo.containsKey(stageIntName))
          stageID = (Long)stageinfo.get(stageIntName);
        else {
          stageID = ReleaseAdminUtil.getInstance().getStageId(stageIntName);
          stageinfo.put(stageIntName, stageID);
        }
        JSONObject planDetails = new JSONObject();
        planDetails.put("name", SDPAPIUtil.getI18NString(ReleaseConstants.DEFAULT_PLANS_I18N_MAP.getOrDefault(planName, planName)));
        planDetails.put("internal_name", planName);
        planDetails.put("stage", new JSONObject().put("id", stageID.toString()));
        plans.put(planDetails);
      }
    }
  }

  /**
   * Same shape as the descriptive list, but built from each stage's attachment fields into
   * attachment_fields, with its own stage id cache.
   */
  private static void addAttachmentFieldsInTemplateJSON(EntityBeanObject templateDefJSON) throws Exception {
    JSONArray docFields = new JSONArray();
    templateDefJSON.put("attachment_fields", docFields);
    HashMap stageinfo = new HashMap();

    for (ReleaseAdminUtil.ReleaseStages releaseStage : ReleaseAdminUtil.ReleaseStages.values()) {
      String stageIntName = releaseStage.getInternalName();
      List<String> descFields = releaseStage.getAttachmentFields();
      for (int i = 0; i < descFields.size(); i++) {
        String planName = descFields.get(i);
        Long stageID = null;
        if (stageinfo.containsKey(stageIntName))
          stageID = (Long)stageinfo.get(stageIntName);
        else {
          stageID = ReleaseAdminUtil.getInstance().getStageId(stageIntName);
          stageinfo.put(stageIntName, stageID);
        }
        JSONObject docFieldDetails = new JSONObject();
        docFieldDetails.put("name", SDPAPIUtil.getI18NString(ReleaseConstants.DEFAULT_PLANS_I18N_MAP.getOrDefault(planName, planName)));
        docFieldDetails.put("internal_name", planName);
        docFieldDetails.put("stage", new JSONObject().put("id", stageID.toString()));
        docFields.put(docFieldDetails);
      }
    }
  }
}
