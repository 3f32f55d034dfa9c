package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;

import org.json.JSONObject;

/**
 * The CMDB's links of a record to configuration item instances (EntityInstanceAssociation: the
 * entity's name and record id, the CI type ENTITY_ID and the instance INSTANCE_ID), as the list
 * and get queries of the linking entities read them.
 */
public class CMDBApiUtil {

    private static CMDBApiUtil instance = null;

    public static synchronized CMDBApiUtil getInstance() {
        if (instance == null) {
            instance = new CMDBApiUtil();
        }
        return instance;
    }

    /** Whether the list input asks for, or searches on, the linked instance or entity. */
    public boolean isLinkedEntityInInput(ListInfo input) {
        if (input == null) {
            return false;
        }
        JSONObject listInfo = input.getListInfo();
        String asked = String.valueOf(input.getRequiredFields()) + (listInfo == null ? "" : listInfo.opt("search_criteria"));
        return asked.contains("linked_instance") || asked.contains("linked_entity");
    }

    /** Left-joins the entity's instance links to the query, on its table's identifier column. */
    public void addEntityIntsanceAssociationJoinToBaseQuery(SelectQuery query, String entityName, String tableName, String columnName) {
        Criteria joinCriteria = new Criteria(Column.getColumn(tableName, columnName), Column.getColumn("EntityInstanceAssociation", "RECORD_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ENTITY_NAME"), entityName, QueryConstants.EQUAL));
        query.addJoin(new Join(tableName, "EntityInstanceAssociation", joinCriteria, Join.LEFT_JOIN));
    }
}
