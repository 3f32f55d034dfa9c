// Stand-in for the framework's delete helper (com.adventnet.persistence.DeleteUtil): deletes by criteria or
// query, and reads beforehand the rows that a delete would remove.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;

import java.util.Collections;

public class DeleteUtil {
    public DeleteUtil() {
    }

    public static int executeDelete(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.delete(tableName, criteria);
    }

    public static int executeDelete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }

    /** The rows of the table that the criteria would delete. */
    public static OperationInfo getDeleteInfo(String tableName, Criteria criteria) throws DataAccessException {
        return new OperationInfo(ActionInfo.DELETE, Collections.singletonList(tableName), DataAccess.get(tableName, criteria));
    }
}
