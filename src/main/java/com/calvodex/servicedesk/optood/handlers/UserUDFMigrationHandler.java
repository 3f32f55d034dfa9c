/*
 * Supplies the user-field specifics for the shared custom-field migration: which alias table
 * pattern and module it covers, how to narrow an entity query to user fields, and a pre-check for
 * duplicate field names. getEntitySelectQuery first reads the field ids mapped to the "orguser"
 * and "user" entity definitions, then limits the given query to alias rows of the
 * UserAdditionalFields* tables whose id is one of them. getPreValidationResults runs on its own
 * and reports every alias in UserAdditionalFields whose name is shared with another alias of that
 * table.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserUDFMigrationHandler extends UDFMigrationHandler {

    private static Logger logger = Logger.getLogger(UserUDFMigrationHandler.class.getName());

    public UserUDFMigrationHandler() {
        logger.log(Level.INFO, "UserUDFMigrationHandler instantiated");
    }

    /**
     * The "tablename" value ends in "*" because getEntitySelectQuery compares it with LIKE, so it
     * is a pattern rather than a single table name.
     */
    @Override
    public Map getUdfModuleMap() throws Exception{
        Map udfModuleMap = new HashMap();
        udfModuleMap.put("tablename", "UserAdditionalFields*");
        udfModuleMap.put("module", "REQUESTER");
        return udfModuleMap;
    }



    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception{
    	//for checking if this custom field is addded for user module.
		SelectQuery subSql = new SelectQueryImpl(Table.getTable("EntityDefinition")); 
		// The left join keeps an entity definition even when it has no mapped fields; such rows
		// add nothing to the id list below.
		subSql.addJoin(new Join("EntityDefinition", "EntityFieldMapping", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.LEFT_JOIN));
		subSql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		subSql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
		subSql.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
		// Both the "orguser" and "user" definitions are read, so fields mapped to either one are
		// included.
		Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "orguser", QueryConstants.EQUAL);
		cri = cri.or(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "user", QueryConstants.EQUAL));
		subSql.setCriteria(cri);

        DataObject dObj = DataAccessUtil.getInstance().get(subSql);

        // Reads the pattern back from getUdfModuleMap so both methods agree on which tables count.
        String tableName = (String) getUdfModuleMap().get("tablename");
        Criteria criteria = new Criteria(Column.getColumn(entityTableName, "TABLENAME"), tableName, QueryConstants.LIKE);

        ArrayList<Long> fieldIDArr = new ArrayList<Long>();
        // When neither definition has mapped fields, the table is absent and the id list stays
        // empty.
        if(dObj.containsTable("EntityFieldMapping")){
	        Iterator itr = dObj.getRows("EntityFieldMapping");
	        Row row;
	        while(itr.hasNext()){
	            row = (Row)itr.next();
	            fieldIDArr.add(row.getLong("FIELD_ID"));
	        }
	    }
        // A row must match both the table pattern and one of the collected field ids.
        criteria = criteria.and(new Criteria(Column.getColumn(entityTableName, "COLUMNALIASESID"), fieldIDArr.toArray(), QueryConstants.IN));

        // setCriteria replaces whatever criteria the caller's query already had rather than adding
        // to it.
        sql.setCriteria(criteria);
        return sql;
    }


    @Override
    public JSONArray getPreValidationResults() throws Exception{
        JSONArray toReturnArray = new JSONArray();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));

        SelectQuery subSql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        subSql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "UserAdditionalFields", QueryConstants.EQUAL));

        subSql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
        // Counts alias ids per alias name for the group-by filter below.
        Column col = new Column("ColumnAliases", "COLUMNALIASESID").count();
        GroupByColumn gbc1 = new GroupByColumn(new Column("ColumnAliases", "ALIASNAME"), false);
        List<GroupByColumn> list = new ArrayList<GroupByColumn>();
        list.add(gbc1);
        // Keeps only names whose count is above 1; for aliases "Dept", "Dept", "Site" the subquery
        // yields only "Dept".
        GroupByClause gbcl = new GroupByClause(list, new Criteria(col, Integer.valueOf(1), QueryConstants.GREATER_THAN));
        subSql.setGroupByClause(gbcl);

        DerivedColumn column = new DerivedColumn("ColumnAliases", subSql);
        // The outer query returns every row whose name is in that duplicate list, limited to the
        // same table; in the example both "Dept" rows are reported, each with its own id.
        sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), column, QueryConstants.IN, false).and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "UserAdditionalFields", QueryConstants.EQUAL)));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        // A null result, or one without ColumnAliases rows, yields an empty array, meaning no
        // duplicates.
        if(dObj!=null && dObj.containsTable("ColumnAliases")){
            Iterator itr = dObj.getRows("ColumnAliases");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                JSONObject jObj = new JSONObject();
                jObj.put("entity_id", row.getLong("COLUMNALIASESID"));
                jObj.put("field_name", "Field Name");//No I18N
                jObj.put("entity_title", row.get("ALIASNAME"));
                jObj.put("message", "Field Name has duplicate value which are not allowed in OD");//No I18N
                toReturnArray.put(jObj);
            }
        }
        return toReturnArray;
    }

}
