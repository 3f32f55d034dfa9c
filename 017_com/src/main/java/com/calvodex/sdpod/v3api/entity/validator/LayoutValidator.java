/*
 * Checks the field names used in a layout against the field aliases of its module, and writes each
 * field's stored id and API name back into the layout. preProcess first finds the module's entity
 * id from the navigation path and loads its module details. It then queries ColumnAliases with
 * EntityFieldMapping for the layout's names within that module's category and entity, and rejects
 * the layout with error 4001 on fields if any name finds no alias row.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutValidator extends DefaultEntityValidator {

  public LayoutValidator(Entity entity) {
    super(entity);
  }

  public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    NavigationInfo navInfo = APIContext.getNavigationInfo();
    Long entityId = null;
    // The entity id comes from the parent when the parent is a module, or from the grandparent
    // when that is a module; otherwise the parent id is taken as a template id and mapped to its
    // entity id.
    NavigationInfo grandParentInfo = navInfo.getGrandParentInfo();
    if(navInfo.getParentEntity().getName().equals("module")) {
      entityId = navInfo.getParentId();
    }
    else if(grandParentInfo != null && grandParentInfo.getParentEntity().getName().equals("module")){
      entityId = grandParentInfo.getParentId();
    }
    else {
      entityId = CustomModuleUtil.getEntityIdForTemplate(navInfo.getParentId());
    }
    SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityId);

    Layout layout = Layout.getLayout(currentBean);
    List<String> fieldNames = layout.getFieldNames();
    // A null or empty field list skips every check, so the sections are left untouched.
    if(fieldNames != null && !fieldNames.isEmpty()) {
      List<String> tableNames = Arrays.asList("ColumnAliases", "EntityFieldMapping");
      Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(), QueryConstants.IN, false);
      crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), moduleDetail.getCategoryId(), QueryConstants.EQUAL));
      crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
      DataObject dob = DataAccessUtil.getInstance().get(tableNames, crit);
      if (dob.isEmpty() || !dob.containsTable("ColumnAliases")) {
        throw new SDPAPIException("Some fields mentioned in the layout are not valid", 4001, "fields");
      }
      int size = fieldNames.size();
      // One alias row per name is expected; with names a, b and c but only two matching rows, this
      // size check fails.
      if (dob.size("ColumnAliases") < size) {
        throw new SDPAPIException("Some fields mentioned in the layout are not valid", 4001, "fields");
      }

      JSONArray sectionArr = currentBean.optJSONArray("sections");
      for (int i = 0; i < sectionArr.length(); i++) {
        JSONArray fieldArr = sectionArr.getJSONObject(i).getJSONArray("fields");
        for (int j = 0; j < fieldArr.length(); j++) {
          JSONObject fieldJSON = fieldArr.getJSONObject(j);
          String fieldName = fieldJSON.getString("name");
          Criteria condition = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldName, QueryConstants.EQUAL, false);
          // The lookup reuses the rows already loaded instead of querying again, and the stored
          // API_NAME replaces the name the client sent.
          Row row = dob.getRow("ColumnAliases", condition);
          fieldJSON.put("id",row.get("COLUMNALIASESID"));
          fieldJSON.put("name",row.get("API_NAME"));
        }
      }
    }
  }
}
