/*
 * Builds the attachment list for one department during migration. It reads the link table and
 * column from the inherited key definitions, joins that table to SDeskAttachment, and filters by
 * the department's CI id and a per-file size cap. It then walks the rows, keeping a running size
 * total, and turns each kept attachment into a JSON entry with its local path and a target path.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.Iterator;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentAttachmentMigrationHandler extends AttachmentMigrationHandler {
    private static Logger logger = Logger.getLogger(DepartmentAttachmentMigrationHandler.class.getName());

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject returnJSON = new JSONObject();
        Long parentEntityId = parentEntityDetails.getPrimaryKeyValue();
        String parentEntity = parentEntityDetails.getEntityName();
        JSONArray attachmentArray = new JSONArray();

        // The primary key definition is read as TABLE:COLUMN, and the shared entityTableName and
        // entityColumnName fields are overwritten on every call.
        String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
        int index = primaryKeyDefinition.indexOf(":");
        entityTableName = primaryKeyDefinition.substring(0, index);
        entityColumnName = primaryKeyDefinition.substring(index + 1);

        String foreignKeyDefinition = entityDetails.getForeignKeyDefinition();
        int fIndex = foreignKeyDefinition.indexOf(":");
        // Only the column after the colon is used, and the criteria below applies it to the entity
        // table.
        String foreignColumnName = foreignKeyDefinition.substring(fIndex + 1);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
        sql.addSelectColumn(Column.getColumn(entityTableName, "*"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));

        // The entity column holds the attachment id, so the inner join keeps only links that have
        // a matching SDeskAttachment row.
        sql.addJoin(new Join(entityTableName, "SDeskAttachment", new String[] {entityColumnName}, new String[]  {"ATTACHMENTID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn(entityTableName, foreignColumnName), CMDBUtil.getInstance().getCIIDForDepartment(parentEntityId), QueryConstants.EQUAL);
        // The query already excludes any single attachment of 48,000,000 or more, while the loop
        // below caps the running total separately.
        criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"), 48_000_000L, QueryConstants.LESS_THAN));

        sql.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // When no rows match, an empty attachment array is returned.
        if (dob.containsTable(entityTableName)) {
            Iterator attachmentsItr = dob.getRows("SDeskAttachment");
            Long size = 0L;
            while (attachmentsItr.hasNext()) {
                Row row = (Row) attachmentsItr.next();
                Long attachmentSize = (Long) row.get("ATTACHMENTSIZE");
                size =  size + attachmentSize;
                // The total is checked after adding, so the attachment that reaches the limit is
                // dropped as well. For example, sizes of 30,000,000 then 20,000,000 give
                // 50,000,000, so only the first is kept. The query sets no ordering, so which
                // files fit depends on row order.
                if(size >= 48_000_000L)
                {
                //Stop once the accumulated attachment size reaches the limit
                    break;
                }
                JSONObject attachmentJSON = new JSONObject();

                String attachmentName = (String) row.get("ATTACHMENTNAME");
                attachmentJSON.put("name", attachmentName);
                // The first dot and the character after it are replaced with the local attachment
                // root, and quoteReplacement keeps any backslashes or dollar signs in that root
                // literal.
                attachmentJSON.put("file_path_op", ((String) row.get("ATTACHMENTPATH")).replaceFirst("\\..", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath())));
                // The target path is laid out as entity/parentId/attachmentId/name.
                attachmentJSON.put("file_path", parentEntity + "/" + parentEntityId + "/" + row.get("ATTACHMENTID") + "/" + attachmentName);
                attachmentJSON.put("entity", parentEntity);
                attachmentArray.put(attachmentJSON);
            }
        }
        returnJSON.put("attachment", attachmentArray);
        return returnJSON;
    }
}
