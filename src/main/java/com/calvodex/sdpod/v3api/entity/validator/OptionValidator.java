package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;

public class OptionValidator extends DefaultEntityValidator {

  public OptionValidator(Entity entity) {
    super(entity);
  }

  /**
   * All checks before the parent call use the owning field: pictures only if it allows images,
   * additional attributes only if it has a config, and on an add the option count must be under the
   * field-type limit.
   */
  public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    APIRequest apiRequest = APIContext.getAPIRequest();
    EntityBeanObject fieldObject = apiRequest.authInfo.parentInfo.getParentBean();
    String category = fieldObject.getEntityBeanObject("category").getString("name"); // to get module category
    if (!fieldObject.getBoolean("options_has_image") && newBean.optJSONArray("pictures")!=null) {
      throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_IMAGE_NOT_ALLOWED.getCode());
    }
    if (fieldObject.optJSONObject("options_additional_attribute_config") == null && !newBean.isNull("additional_attributes")) {
      throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTES_NOT_ALLOWED.getCode());
    }
    AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
    int optionsLimit = udfAgent.getMaxOptionsAllowedLimit(fieldObject.getString("field_type"));
    int existingOptionsCount = AdditionalFieldUtil.getOptionsCountForAField(fieldObject.getId());
    // Runs on adds only (no old bean). For example, with a limit of 100 and 100 existing
    // options, an add is rejected while an edit goes on.
    if (oldBean == null && existingOptionsCount >= optionsLimit) {
      throw new SDPAPIException(APICodes.CodeEnum.UDF_OPTIONS_LIMIT_EXCEEDED.getCode());
    }
    super.validateAndPreProcess(oldBean, newBean);
    // all options has same additional attribute config so checking for one option
    if (fieldObject.optJSONObject("options_additional_attribute_config") != null) {
      // Runs after parent validation, and only when the field defines an attribute config.
      udfAgent.validateAdditionalAttributes(fieldObject.optJSONObject("options_additional_attribute_config"), newBean);
    }
  }

  /**
   * Combined uniqueness is delegated to EntityBeanUtil with this entity's combined unique fields.
   */
  protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    return EntityBeanUtil.checkCombinedUniqueFields(entity,currentBean,diff,entity.getCombinedUniqueFields(),true);
  }
}
