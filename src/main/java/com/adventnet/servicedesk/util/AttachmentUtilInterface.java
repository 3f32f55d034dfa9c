/*
 * Declares per-module hooks for attachments: one adds a module's joins to a query for an
 * attachment ID, and the others add a module row, built from a result row, to a DataObject.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public interface AttachmentUtilInterface {
    public SelectQuery addModuleJoins(SelectQuery selectQuery, String moduleName, Long attachmentID);

    public DataObject addModuleRow(DataObject dO, String moduleName, Long moduleID, Row resultRow, Long workorderState, Long attachmentId, String title) throws Exception;

    /**
     * Same as the method above, with an isLink flag added.
     */
    public DataObject addModuleRow(DataObject dO, String moduleName, Long moduleID, Row resultRow, Long workorderState, Long attachmentId, String title, boolean isLink) throws Exception;
}
