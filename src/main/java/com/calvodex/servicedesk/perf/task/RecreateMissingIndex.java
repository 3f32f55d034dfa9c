/*
 * Finds indexes that the persistence metadata defines but the live database reports as missing,
 * and recreates them as a scheduled task. executeTask calls createMissingIndexes, which asks
 * compareSchema for a metadata-versus-database diff and walks its JSON entries. For each missing
 * index key it builds an IndexDefinition and issues one ALTER TABLE through RelationalAPI. The
 * index columns come from the named foreign key's local columns when fkName is set, otherwise from
 * the metadata index of the same name. Errors are logged per diff entry, so one bad entry does not
 * stop the others.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.schema.analyze.SchemaAnalyzerUtil;
import com.adventnet.db.schema.analyze.SchemaComparator;
import com.adventnet.db.schema.analyze.SchemaComparatorBuilder;
import com.adventnet.db.schema.analyze.SchemaComparatorConfiguration;
import com.adventnet.db.schema.analyze.SchemaComparatorHandler;
import com.adventnet.db.schema.analyze.SchemaComparatorObject;
import com.adventnet.ds.DataSourceManager;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.perf.difftool.SchemaAnalyzer;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecreateMissingIndex implements Task {

    /**
     * Shared by both paths: compareSchema hands it to SchemaAnalyzer, so analysis output and
     * recreation errors land in the same log.
     */
    private static Logger logger = Logger.getLogger(RecreateMissingIndex.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        try {
            // Exceptions from the comparison itself are logged and swallowed here, so the task
            // engine sees a normal finish even when nothing was recreated.
            createMissingIndexes();
        }
        catch (Exception e) {
            logger.info("Exception while Missing Index Recreation Schedule : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, so a run already inside createMissingIndexes is not interrupted.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }

    public void createMissingIndexes() throws Exception {

        Map<String, JSONArray> diff = compareSchema();

        // The try sits inside the entry loop: an exception skips the rest of that entry's array,
        // but later map entries are still processed.
        for (Map.Entry<String, JSONArray> diffMap : diff.entrySet()) {
            try {

                JSONArray jsonArray = diffMap.getValue();

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    // getString throws when a key is absent, so every item must carry all four
                    // keys even when fkName is not used; such an item ends its entry through the
                    // catch below.
                    String diffType = jsonObj.getString("difftype");
                    String tableName = jsonObj.getString("tablename");
                    String indexName = jsonObj.getString("indexName");
                    String fkName =  jsonObj.getString("fkName");

                    // Any other difftype is ignored by this task.
                    if ("is_index_exists(missing_indexkey)".equals(diffType)) {
                        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                        IndexDefinition indexDefinition = new IndexDefinition();
                        indexDefinition.setName(indexName);
                        // fkName holds the text "null" when the index is not tied to a foreign
                        // key; any other value takes the columns from that key.
                        if(!"null".equals(fkName)){
                            List<ForeignKeyDefinition> foreignKeyList = td.getForeignKeyList();
                            ForeignKeyDefinition foreignKeyDefinition = null;
                            for(int j=0;j<foreignKeyList.size();j++){
                                // Foreign key names are compared case-insensitively and the first
                                // match is used.
                                if(foreignKeyList.get(j).getName().toLowerCase().equals(fkName.toLowerCase())){
                                    foreignKeyDefinition = foreignKeyList.get(j);
                                    break;
                                }
                            }
                            // Adds one index column per foreign key column, in the key's order,
                            // built from the column on this table.
                            for(ForeignKeyColumnDefinition foreignKeyColumnDefinition : foreignKeyDefinition.getForeignKeyColumns()){
                                ColumnDefinition columnDefinition = foreignKeyColumnDefinition.getLocalColumnDefinition();
                                IndexColumnDefinition indexColumnDefinition = new IndexColumnDefinition(columnDefinition);
                                indexDefinition.addIndexColumnDefinition(indexColumnDefinition);
                            }
                        }
                        else{
                            // Reuses the column definitions of the same-named index from the
                            // table's metadata definition.
                            for(IndexColumnDefinition indexColumnDefinition : td.getIndexDefinitionByName(indexName).getColumnDefnitions()){
                                indexDefinition.addIndexColumnDefinition(indexColumnDefinition);
                            }
                        }
                        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                        atq.addIndex(indexDefinition);
                        // Each missing index gets its own ALTER TABLE, so indexes created earlier
                        // in the run remain when a later one fails.
                        RelationalAPI.getInstance().alterTable(atq);
                    }

                }
            }
            catch (Exception e){
                logger.info("\nException while Processing following Index : "+diffMap + "\n"+e.getMessage() + "\n");
                e.printStackTrace();
            }
        }
        logger.info("Missing Index Schedule completed Successfully");
    }



    /**
     * Compares the metadata definitions against the actual database schema and returns the
     * analyzer's diff, keyed by entry with a JSON array of differences per key.
     */
    public static Map<String, JSONArray> compareSchema () throws Exception {
        SchemaAnalyzerUtil.DBType srcDB = SchemaAnalyzerUtil.DBType.OTHERS;
        SchemaComparatorConfiguration config = null;
        SchemaComparatorObject comparatorObj = null;
        config = SchemaAnalyzerUtil.getConfiguration();

        DataSource dataSource = DataSourceManager.getDataSource("default");
        DBAdapter dbAdapter = (DBAdapter) DataSourceManager.getDSAdapter("default");
        // Falls back to the "RelationalAPI" data source and adapter when no "default" data source
        // is registered.
        if (dataSource == null) {
            dataSource = DataSourceManager.getDataSource("RelationalAPI");
            dbAdapter = (DBAdapter) DataSourceManager.getDSAdapter("RelationalAPI");
        }

        SchemaAnalyzerUtil.DBType srcDBType = initSrcDBType(srcDB);

        SchemaComparatorHandler handler = config.getSchemaComparatorHandler();
        Map<String, JSONArray> diff = null;

        comparatorObj = SchemaComparatorBuilder.config()
                .setSrcDataSource(dataSource)
                .setSrcDBAdapter(dbAdapter)
                .withSrcDBType(srcDBType)
                .usingSchemaComparatorHandler(handler)
                .withComparatorType(SchemaComparator.ComparatorType.METADATA_VS_DATABASE)
                .build();

        diff =  new SchemaAnalyzer().analyzeSchema(comparatorObj, logger);

        return diff;

    }


    /**
     * The result depends only on configuration: "DBName" names the database type, except that
     * "mds" defers to the DefaultDSAdapter property of the DataSourcePlugIn configuration.
     */
    private static SchemaAnalyzerUtil.DBType initSrcDBType(SchemaAnalyzerUtil.DBType srcDBType) {
        String sourceDB = PersistenceInitializer.getConfigurationValue("DBName");
        if (sourceDB != null && sourceDB.equalsIgnoreCase("mds")) {
            sourceDB = PersistenceInitializer.getConfigurationProps("DataSourcePlugIn").getProperty("DefaultDSAdapter");
        }
        srcDBType = SchemaAnalyzerUtil.getDBType(sourceDB);
        return srcDBType;
    }


}
