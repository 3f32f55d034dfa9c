/*
 * Parses one SQL string, runs four rewrite steps on the same parsed tree, and keeps the printed
 * tree plus whether any step reported a change. Call replace before reading newQuery and
 * isReplaced, which stay null and false until then.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

public class OldSchemaReplacer 
{
   public final String oldQuery;
   public String newQuery;
   public boolean isReplaced;
   
   public OldSchemaReplacer(String oldQuery)
   {
       this.oldQuery = oldQuery;
   }
   
   public OldSchemaReplacer replace() throws ConvertException, ParseException
   {
       // Only a SELECT is handled; any other parsed statement type makes this cast throw
       // ClassCastException.
       SelectQueryStatement query = (SelectQueryStatement) new SwisSQLAPI(oldQuery).parse();
       boolean isDeletedTablesPresent = TableAndColumnNameChanger.replaceDeletedTables(query);
       boolean isMovedColumnsPresent = ColumnMover.moveColumns(query);
       boolean isSplitDeletedTablesPresent = SplitDeletedTablesTransformer.transformSplitTables(query);
       boolean isSplitTablesPresent = SplitTableWithJoinsTransformer.transformSplitTable(query);
       
       newQuery = query.toString();
       // Every step runs even after an earlier one reports a change, because each result is stored
       // first and combined here.
       isReplaced = isDeletedTablesPresent || isMovedColumnsPresent || isSplitDeletedTablesPresent || isSplitTablesPresent;
       return this;
   }

}
