/*
 * Parses one SQL SELECT and runs five schema transformers over the same statement in a fixed
 * order, so each sees the changes made by those before it. It then keeps the regenerated SQL and
 * whether any transformer reported a replacement.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

public class OldSchemaReplacer {

    public final String oldQuery;
    public String newQuery;
    public boolean isReplaced;

    public OldSchemaReplacer(String sql) {
        oldQuery = sql;
    }

    /**
     * Each result is held in its own variable, so all five transformers always run before the
     * flags are combined; input that does not parse to a SelectQueryStatement fails the cast.
     */
    public OldSchemaReplacer replace() throws ConvertException, ParseException {

        SelectQueryStatement statement = (SelectQueryStatement) new SwisSQLAPI(oldQuery).parse();

        boolean isDeletedTablesPresent = TableAndColumnNameChanger.replaceDeletedTables(statement);

        boolean isMovedColumnsPresent = ColumnMover.moveColumns(statement);

        boolean isSplitDeletedTablesPresent = SplitDeletedTablesTransformer.transformSplitTables(statement);

        boolean isSplitTablesPresent = SplitTableWithJoinsTransformer.transformSplitTable(statement);

        boolean isTableModified = TableReplacer.replaceDeletedTablesWithSubQuery(statement);
        
        newQuery = statement.toString();

        isReplaced = isDeletedTablesPresent || isMovedColumnsPresent || isSplitDeletedTablesPresent || isSplitTablesPresent || isTableModified;

        return this;
    }
}
