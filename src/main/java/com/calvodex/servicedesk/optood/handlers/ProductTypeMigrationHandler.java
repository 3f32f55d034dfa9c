/*
 * Limits product type migration to types outside a fixed list of built-in names by adding a join
 * and a filter to the select query passed in.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;

public class ProductTypeMigrationHandler extends DefaultEntityMigrationHandler {

    /**
     * Internal type names whose product types are left out of the migration.
     */
    String[] product_types = {"Workstation", "Server", "Printer", "Router", "Switch", "Software", "Access Point", "Smart Phone", "Tablet"};

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception{
        ArrayList<String> list = new ArrayList<String>();
        list.add("name");
        list.add("description");
        return list;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception{
        // The LEFT JOIN keeps product types with no internal type row; their name column is then
        // null.
        sql.addJoin(new Join(entityTableName, "InternalComponentType",new String[] { "COMPONENTTYPEID" },new String[] { "COMPONENTTYPEID" },Join.LEFT_JOIN));

        Criteria cri=new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), product_types,QueryConstants.NOT_IN );
        // In SQL, NOT IN is not true for a null name, so this OR is what keeps those unmatched
        // types.
        cri=cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), null, QueryConstants.EQUAL ));

        sql.setCriteria(cri);

        return sql;
    }
}
