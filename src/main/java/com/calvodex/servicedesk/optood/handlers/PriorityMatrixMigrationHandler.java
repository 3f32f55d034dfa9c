/*
 * Migrates priority matrix entries. getData loads one PriorityMatrix row by its PMID, with its
 * impact, urgency and priority definitions joined in. It returns {entityName: {impact, urgency,
 * priority}}, and each value is an id and name pair read by getJSON. getData returns this JSON
 * directly, without calling getTransformedEntityData.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PriorityMatrixMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(PriorityMatrixMigrationHandler.class.getName());

    public PriorityMatrixMigrationHandler(){
        logger.log(Level.INFO,"PriorityMatrixMigrationHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject pm_json = new JSONObject();
        // The key comes from this handler's own entityDetails; the parentEntityDetails argument is
        // not used.
        Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
        SelectQuery sql = new SelectQueryImpl((Table.getTable("PriorityMatrix")));
        sql.addSelectColumn(Column.getColumn("PriorityMatrix", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("PriorityMatrix", "PMID"), primaryKeyValue, QueryConstants.EQUAL));
        // These are inner joins, so a matrix row whose impact, urgency or priority definition row
        // is missing returns no rows.
        Join join1 = new Join("PriorityMatrix", "ImpactDefinition", new String[]{"IMPACTID"}, new String[]{"IMPACTID"}, Join.INNER_JOIN);
        Join join2 = new Join("PriorityMatrix", "UrgencyDefinition", new String[]{"URGENCYID"}, new String[]{"URGENCYID"}, Join.INNER_JOIN);
        Join join3 = new Join("PriorityMatrix", "PriorityDefinition", new String[]{"PRIORITYID"}, new String[]{"PRIORITYID"}, Join.INNER_JOIN);
        sql.addJoin(join1);
        sql.addJoin(join2);
        sql.addJoin(join3);
        sql.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        pm_json.put("impact", getJSON(dobj, "ImpactDefinition", "IMPACTID", "NAME"));
        pm_json.put("urgency", getJSON(dobj, "UrgencyDefinition", "URGENCYID", "NAME"));
        // Priority definitions keep their name in PRIORITYNAME, while impact and urgency use NAME.
        pm_json.put("priority", getJSON(dobj, "PriorityDefinition", "PRIORITYID", "PRIORITYNAME"));
        JSONObject entity_json = new JSONObject();
        entity_json.put(entityName, pm_json);
        return entity_json;
    }

    /**
     * Builds {"id","name"} from the first row of the given table, using the given column names;
     * for example, ("UrgencyDefinition","URGENCYID","NAME") reads that row's URGENCYID and NAME. A
     * null column value leaves that key out, because org.json's put removes a key given null.
     */
    public JSONObject getJSON(DataObject dobj, String tablename, String id, String name) throws Exception {
        JSONObject ref_entity = new JSONObject();
        Row row = dobj.getFirstRow(tablename);
        ref_entity.put("id", row.get(id));
        ref_entity.put("name", row.get(name));
        return ref_entity;
    }
}
