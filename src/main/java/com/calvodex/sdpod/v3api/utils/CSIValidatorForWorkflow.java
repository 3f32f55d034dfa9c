/*
 * Checks whether a category, subcategory and item id combination is consistent by querying the
 * definition tables. validateCSI chooses which pairs to test, then validateCS and validateSI pass
 * fixed table and column names to a shared validate method.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;

public class CSIValidatorForWorkflow {

    /**
     * All three ids set tests both pairs, and category plus subcategory tests only that pair. A
     * subcategory or item without a category, or an item without a subcategory, fails. All nulls,
     * or a category alone such as (5, null, null), pass with no query.
     */
    public static boolean validateCSI(Long categoryID, Long subCategoryID,Long itemID) throws DataAccessException,Exception{

        if(categoryID!=null && subCategoryID!=null && itemID!=null) {
            return (validateCS(categoryID, subCategoryID) && validateSI(subCategoryID,itemID));
        }
        else if(categoryID!=null && subCategoryID!=null){
            return (validateCS(categoryID, subCategoryID));
        }
        else if((categoryID==null && (subCategoryID!=null || itemID!=null)) || (subCategoryID==null && itemID!=null)) {
            return false;
        }
        return true;
    }

    public static boolean validateCS(Long categoryID,Long subCategoryID) throws DataAccessException,Exception{
        return validate(categoryID,subCategoryID,"SubCategoryDefinition","CATEGORYID","SUBCATEGORYID");
    }

    public static boolean validateSI(Long subCategoryID,Long itemID) throws DataAccessException,Exception{
        return validate(subCategoryID,itemID,"ItemDefinition","SUBCATEGORYID","ITEMID");
    }

    /**
     * A null first id passes only when the second is also null, and a null second id always
     * passes. Otherwise the method passes only when a row holds both ids together.
     */
    private static boolean validate(Long id1,Long id2,String tableName,String column1,String column2) throws DataAccessException,Exception{

        if(id1==null) {
            return (id2==null);
        }
        else if(id2==null){
            return true;
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName,column1));
        sq.addSelectColumn(Column.getColumn(tableName,column2));
        Criteria crit1 = new Criteria(Column.getColumn(tableName,column1),id1,QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn(tableName,column2),id2,QueryConstants.EQUAL);
        sq.setCriteria(crit1.and(crit2));
        DataObject dobj = ResourcesUtil.getInstance().getPersistenceLite().get(sq);
        // The containsTable check comes before getRows, so an empty result returns false.
        if(dobj.containsTable(tableName) && dobj.getRows(tableName).hasNext()) {
            return true;
        }
        return false;
    }
}
