/*
 * Builds the item list for an archived checklist when it is rendered with list info. For each
 * checklist JSON it queries the Arc_ModuleChecklistItem rows whose checklist id matches, sorted by
 * item order ascending. Each row becomes a JSON object holding the value column chosen by the
 * item's field type, options for radio items, comments, the last updater's name, a formatted
 * update time, the completion flag and the order. The base transform is not called, so the JSON
 * keeps only what it arrived with plus archive_checklist_items.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchivedChecklistTransformer extends EntityTransformer {

    public ArchivedChecklistTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // Items are loaded only when listInfo is given; a null listInfo leaves the JSON untouched.
        if (listInfo != null) {
            // The checklist's own id is the value matched against CHECKLISTID in the criteria
            // below.
            Long checklistid = entityJSON.optLong("id");
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Arc_ModuleChecklistItem"));
            sql.addSelectColumn(Column.getColumn("Arc_ModuleChecklistItem", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("Arc_ModuleChecklistItem", "CHECKLISTITEMORDER"), true));

            Criteria crit = new Criteria(Column.getColumn("Arc_ModuleChecklistItem", "CHECKLISTID"), checklistid, QueryConstants.EQUAL);
            sql.setCriteria(crit);

            DataObject dataObject = ResourcesUtil.getInstance().get(sql);

            Iterator iter = dataObject.getRows("Arc_ModuleChecklistItem");
            ArrayList<JSONObject> al = new ArrayList<JSONObject>();
            while (iter.hasNext()) {
                JSONObject itemJson = new JSONObject();
                Row row = (Row) iter.next();
                Long id = (Long) row.get("CHECKLISTITEMID");
                String name = (String) row.get("FIELDNAME");
                String field_type = (String) row.get("FIELD_TYPE");
                String help_text = (String) row.get("HELP_TEXT");
                // Boolean items expose bool_value and Numeric items expose long_value. Every other
                // type, Radio included, falls to text_value from CL_CHAR. A missing numeric or
                // text value becomes an empty string rather than null.
                if (field_type.equals("Boolean")) {
                    itemJson.put("bool_value", (boolean) row.get("CL_BOOL"));
                } else if (field_type.equals("Numeric")) {
                    Long value = (Long) row.get("CL_LONG");
                    if (value != null) {
                        itemJson.put("long_value", value);
                    } else {
                        itemJson.put("long_value", "");
                    }
                } else {
                    String value = (String) row.get("CL_CHAR");
                    if (value != null) {
                        itemJson.put("text_value", value);
                    } else {
                        itemJson.put("text_value", "");
                    }
                }
                // Radio items also carry their OPTIONS column, parsed as JSON array text,
                // alongside the text_value set above.
                if (field_type.equals("Radio")) {
                    String options = (String) row.get("OPTIONS");
                    JSONArray jsonArray = new JSONArray(options);
                    itemJson.put("options", jsonArray);
                }
                String comments = (String) row.get("COMMENTS");
                // The updater id is resolved to a display name, and a null name is shown as "-"
                // further down. The update time is formatted for the logged-in user.
                String last_updated_by = ServiceDeskUtil.getInstance().getUserName((Long) row.get("LASTUPDATEDBY"));
                String last_updated_time = ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), (Long) row.get("LASTUPDATEDTIME"), "-");
                boolean is_completed = (boolean) row.get("ISCOMPLETED");
                Long order = (Long) row.get("CHECKLISTITEMORDER");

                itemJson.put("id", id);
                itemJson.put("fieldname", name);
                itemJson.put("field_type",field_type);
                itemJson.put("comments", comments);
                itemJson.put("last_updated_by", last_updated_by == null ? "-" : last_updated_by);
                itemJson.put("help_text", help_text);
                itemJson.put("last_updated_time", last_updated_time);
                itemJson.put("is_completed", is_completed);
                itemJson.put("order", order);
                al.add(itemJson);
            }
            // The list keeps the query's row order, so items appear by ascending
            // CHECKLISTITEMORDER.
            entityJSON.put("archive_checklist_items", al);
        }
    }
}
