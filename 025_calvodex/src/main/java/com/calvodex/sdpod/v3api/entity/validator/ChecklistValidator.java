/*
 * Validates the ordering of a checklist's items before save. On top of the base checks, it caps
 * the item count from global config and requires every item to have a distinct order no greater
 * than the number of items. On update, an item that omits order falls back to the order stored for
 * the same id in the old bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistValidator extends DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(ChecklistValidator.class.getName());

    public ChecklistValidator(Entity e) {
        super(e);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);
        ArrayList<Long> orderList = new ArrayList<>();
        // Maps each existing item id to its stored order; it is filled only on UPDATE and stays
        // empty on other operations.
        HashMap<Long,Long> old_orderMap = new HashMap<>();
        if (APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE)) {
            JSONArray oldItems  = oldBean.optJSONArray("checklist_items");
            for(int j = 0; j< oldItems.length(); j++){
                JSONObject itemT1 = oldItems.optJSONObject(j);
                old_orderMap.put(itemT1.optLong("id"), itemT1.optLong("order"));
            }
        }
        JSONArray newItems = newBean.optJSONArray("checklist_items");
        int len = newItems.length();

        // The limit is read from the TUPLE_LIMIT config of checklist.checklist_items, and a longer
        // list fails before any order is checked.
        int checklistItemsCount = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("checklist.checklist_items","TUPLE_LIMIT"));
        if(len > checklistItemsCount){
            throw new SDPAPIException(4018, "checklist_items");
        }
            for (int i = 0; i < newItems.length(); ++i) {
                JSONObject itemT = newItems.getJSONObject(i);
                Long id = itemT.optLong("id");
                // A missing or JSON null order becomes Java null here, and an item with no id gets
                // id 0 from optLong.
                Long order = itemT.isNull("order") ? null : itemT.optLong("order");
                if (order == null) {
                    if (APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE)) {
                        if (old_orderMap.containsKey(id)) {
                            order = old_orderMap.get(id);
                        }
                    }
                }

                if (order == null) {
                    throw new SDPAPIException(4012, "order");
                }
                // Example with three items: orders 2,1,3 pass; 1,1,3 fail here on the second item;
                // 1,2,4 fail below because 4 exceeds the length 3.
                if (orderList.contains(order)) {
                    throw new SDPAPIException("sdp.checklist.duplicate.checklistorder", order, 4001, "order");
                }
                if (order > len) {
                    throw new SDPAPIException("sdp.checklist.checklistorder.inconsistent", order, 4001, "order");
                }

                orderList.add(order);
            }

    }
}
