/*
 * Migrates the problem module's pick-list UDFs for each help desk. It numbers the used pick-list
 * columns as new names UDF_PICK1, UDF_PICK2 and so on. For one field, handlePickList updates or
 * deactivates its options and, when asked, converts stored text values into option ids. It then
 * moves the column name to the new one in the field row, the pick-list values and the
 * CloseProblem_Man form customizer. The old-to-new mapping is built when the single instance is
 * created, and built again by handlePickList if that first build failed.
 */
package com.calvodex.udfmigration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ProblemUDFMigrationUtil extends UDFMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(ProblemUDFMigrationUtil.class.getName());
    private static ProblemUDFMigrationUtil udfMigrationUtil = null;
    /**
     * Maps a help desk id to a map from old pick-list column name to its new UDF_PICK name.
     */
    public Map<Long, Map<String, String>> pickListColMap;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static ProblemUDFMigrationUtil getInstance() {
        if (udfMigrationUtil == null) {
            udfMigrationUtil = new ProblemUDFMigrationUtil();
        }
        return udfMigrationUtil;
    }

    /**
     * If building the mapping fails, the exception is only logged, and pickListColMap stays null
     * until handlePickList builds it again.
     */
    private ProblemUDFMigrationUtil() {
        try {
            this.pickListColMap = getOldToNewPickListColsForHelpDesk();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "Exception in initializing oldToNewPickListColsForHelpDesk");
        }
    }

    public void handlePickList(Row udfRow, String udfTableName, DataObject udfField, boolean saveAsId) throws Exception {

        LOGGER.log(Level.SEVERE, "Updating UDF PickList");
        if (pickListColMap == null) {
            pickListColMap = getOldToNewPickListColsForHelpDesk();
        }
        Long curHelpDeskId = MDHThreadLocal.getHelpdesk();
        String columnName = udfRow.getString("COLUMNNAME");
        // A help desk missing from the mapping gets an empty map, so newColName is then null.
        String newColName = pickListColMap.getOrDefault(curHelpDeskId, new HashMap<>()).get(columnName);
        Long udfId = udfRow.getLong("COLUMNALIASESID");
        DataObject options = getOptions(udfTableName, columnName);
        
        // A field with no options is marked inactive. Otherwise the updated options are merged
        // into the field's DataObject.
        if(isOptionsEmpty(options))
        	udfRow.set("INACTIVE", true);
        
        else
    	{
    		options = updateOptions(udfId, options);
            udfField.merge(options);
    	}

        LOGGER.log(Level.INFO, udfTableName + "," + columnName);

        // Values are converted only when saveAsId is set and options exist. Each non-empty stored
        // value is written into a TEMP column as an option id. Then the old column is dropped and
        // renameColumn is called with the new name.
        if (saveAsId && !options.isEmpty()) {
            addDynamicRow(udfTableName, "TEMP");
            DataObject UDFValues = getUdfValues(udfTableName);
            Iterator rowIterator = UDFValues.getRows(udfTableName);
            Map<String, Long> newOptionIds = new HashMap<>();
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                String value = (String) row.getString(columnName);
                if (value != null && !value.isEmpty()) {
                    // A value with no option gets one new option, cached in newOptionIds, so
                    // repeated values share that option instead of creating duplicates.
                    Long optionId = getOptionId(value, options);
                    if (optionId == null) {
                        optionId = newOptionIds.get(value);
                    }
                    if (optionId == null) {
                        optionId = addNewOption(udfTableName, columnName, value, udfId);
                        newOptionIds.put(value, optionId);
                    }
                    row.set("TEMP", optionId);
                    UDFValues.updateRow(row);
                }
            }
            DataAccessUtil.getInstance().update(UDFValues);
            CustomModuleUtil.removeColumn(udfTableName, columnName);
            renameColumn(udfTableName, newColName);
        }
        // The field row takes the new column name even when no conversion ran.
        udfRow.set("COLUMNNAME", newColName);
        udfField.updateRow(updateDefaultOption(udfRow, options));

        // The options are read again by the old column name, because their COLUMNNAME still holds
        // it until this update.
        DataObject optionDO = getOptions(udfTableName, columnName);
        optionDO.set("UDF_PickListValues","COLUMNNAME", newColName);
        DataAccessUtil.getInstance().update(optionDO);
        
        // Only the CloseProblem_Man form's customizer entries for this field are renamed.
        DataObject formDO = getFormCustomizerDO(columnName);
        formDO.set("Form_Customizer", "FIELD_NAME", newColName);
        DataAccessUtil.getInstance().update(formDO);
        
    }


    private Map<Long, Map<String, String>> getOldToNewPickListColsForHelpDesk() throws Exception {
        HashMap<Long, Map<String, String>> portalToPickListMap = new HashMap<>();
        // Numbering restarts at 1 for each help desk and counts only pick-list rows, in list
        // order. Pick-list columns A and B of one help desk become UDF_PICK1 and UDF_PICK2.
        HashMap<Long, ArrayList<Row>> usedColsForEachPortal = getUsedColsForEachPortal("Problem_Fields", getHelpDeskIds());
        for (Long helpDeskId : usedColsForEachPortal.keySet()) {
            ArrayList<Row> colsUsedRowList = usedColsForEachPortal.get(helpDeskId);
            AtomicInteger counter = new AtomicInteger(1);
            // Collectors.toMap throws IllegalStateException if two pick-list rows of one help desk
            // share a COLUMNNAME.
            Map<String, String> pickListCols = colsUsedRowList.stream()
                    .filter(row -> "Pick List".equals(row.getString("FIELD_TYPE")))
                    .collect(Collectors.toMap(
                            row -> row.getString("COLUMNNAME"),
                            row -> "UDF_PICK" + counter.getAndIncrement()
                    ));
            portalToPickListMap.put(helpDeskId, pickListCols);
        }
        LOGGER.log(Level.INFO, "getOldToNewPickListColsForHelpDesk :: " + portalToPickListMap);
        return portalToPickListMap;
    }
    
    private DataObject getFormCustomizerDO(String columnName) throws Exception
	{
		 // Both criteria are joined with AND, so only rows of that form with that field name are
		 // read.
		 Criteria fieldCriteria = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),columnName,QueryConstants.EQUAL );
		 Criteria formCriteria = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"), "CloseProblem_Man", QueryConstants.EQUAL);
		 SelectQuery formQuery = new SelectQueryImpl(Table.getTable("Form_Customizer"));
		 formQuery.addSelectColumn(Column.getColumn("Form_Customizer","CUSTOMIZER_ID"));
		 formQuery.addSelectColumn(Column.getColumn("Form_Customizer","FIELD_NAME"));
		 formQuery.setCriteria(fieldCriteria.and(formCriteria));
		 return DataAccessUtil.getInstance().get(formQuery);
			
		}


}
