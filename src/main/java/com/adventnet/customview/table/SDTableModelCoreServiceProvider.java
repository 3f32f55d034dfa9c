/*
 * Serves one page of a custom view. It reads paging flags and any known total from the request,
 * fits the query range to a row count, and runs the query. Each result row becomes a model row
 * carrying its primary-key values; when the base table's dominant table is indexed, each row also
 * gets the TABLE_NAME values found for its keys in a "_PIDX" table. process puts the request in a
 * thread-local for the length of the call, so checkRangeBasedOnTotal and getModelData can read it.
 * Each query's dataset and connection are released through cleanup once the query is done.
 */
package com.adventnet.customview.table;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewManagerContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.SDCustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.ServiceProvider;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.model.table.TableModelData;
import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDTableModelCoreServiceProvider extends TableModelCoreServiceProvider {

	private static final String CLASS_NAME = SDTableModelCoreServiceProvider.class.getName();

	private static Logger logger = Logger.getLogger(CLASS_NAME);

	private ServiceProvider nextServiceProvider = null;
	private CustomViewManagerContext customViewManagerContext = null;

	/**
	 * Key under which the request's TableModelServiceConfiguration is looked up.
	 */
	private String tableModelServiceConfigName = "TABLEMODEL_SERVICE";

	/**
	 * When false, constructTableModelData skips fillTableList, so rows get no table list even if a
	 * _PIDX table exists.
	 */
	protected boolean queryPIDX = true;
	private boolean processTotalCount = true;

	/**
	 * Holds the request being served by this thread, only while process runs. When it is empty,
	 * checkRangeBasedOnTotal treats the request as counted and getModelData passes no base PK
	 * column.
	 */
	protected ThreadLocal cvRequestThLocal = new ThreadLocal();

	private boolean setOldRange = true;

	/**
	 * Returns null when the request has no table-model configuration, which later disables table
	 * lists. If the configuration names no base table, the first table of the select query is used
	 * instead.
	 */
	private String readServiceConfiguration(CustomViewRequest customViewRequest) throws CustomViewException {
		logger.finer("TEST SOP1 , readServiceConfiguration called");
		TableModelServiceConfiguration serviceConfigurationForTable = (TableModelServiceConfiguration) customViewRequest.getServiceConfiguration(tableModelServiceConfigName);
		String baseTableName = null;
		if(serviceConfigurationForTable != null) {
			baseTableName = serviceConfigurationForTable.getBaseTableName();
			logger.log(Level.FINER, "The baseTable has been set as : {0} in the TableModelServicConfiguration", baseTableName);
			if(baseTableName == null) {
				SelectQuery sq = customViewRequest.getSelectQuery();
				List tables = sq.getTableList();
				Table table = (Table)tables.get(0);
				baseTableName = table.getTableName();
				logger.log(Level.FINEST, "Since baseTableName is null in TableModelServicConfiguration, Taking default.{0}", baseTableName);
			}
		}
		return baseTableName;
	}

	/**
	 * A TOTAL of -1 marks a request that asked not to be counted, and 0 means the total is
	 * unknown. Any other value is passed on as the known total, so no count query runs. With
	 * fetchCountOnly the result carries only a total and no rows.
	 */
	public ViewData process(CustomViewRequest customViewRequest) throws CustomViewException {
		try {
			logger.log(Level.FINER, "THE COMPLETE REQUEST --- {0}", customViewRequest);
			cvRequestThLocal.set(customViewRequest);
			DataObject cvConfigDO = customViewRequest.getCustomViewConfiguration();
			if (cvConfigDO == null) {
				try {
					cvConfigDO = DataAccessUtil.getInstance().constructDataObject();
				}
				catch (Exception e) {
					throw new CustomViewException("Cannot construct DataObject", e);
				}
			}

			SelectQuery selectQuery = customViewRequest.getSelectQuery();
			logger.log(Level.FINER, " Inside process , selectQuery : {0}", selectQuery);

			String baseTableName = readServiceConfiguration(customViewRequest);
			String pidxTableName = null;
			if (baseTableName != null) {
				pidxTableName = getPIDXTableName(baseTableName);
			}
			// getWithDefault supplies 0 when TOTAL is absent, which forces a count in
			// checkRangeBasedOnTotal.
			long oldTotal = (long) customViewRequest.getWithDefault("TOTAL", 0L);
			boolean isNoCount = oldTotal == -1L;
			boolean fetchCountOnly = (boolean) customViewRequest.getWithDefault("fetchCountOnly", false);
			boolean fetchPrevPage = (boolean) customViewRequest.getWithDefault("fetchPrevPage", false);
			TableModelData tableModelData = null;
			int no_of_times_to_fetch_prevPage = (int) customViewRequest.getWithDefault("no_of_times_to_fetch_prevPage", 1);
			// A count-only request is refused when a positive total is already known. The model
			// data then holds a null row list and just the total.
			if(fetchCountOnly){
				if (oldTotal > 0) {
					throw new CustomViewException("CustomView request already has total. So fetchCount request will not be processed");
				}

				tableModelData = new TableModelData(null);
				tableModelData.setTotal(getTotalCount(selectQuery));
			}
			else {
				tableModelData = getModelData(selectQuery, baseTableName, pidxTableName, oldTotal);

				int startIndex = (int)tableModelData.getStartIndex();

				// In no-count mode a page past the end comes back empty, so step back viewLength-1
				// rows per try, matching the page length checkRangeBasedOnTotal uses in that mode.
				// There are at most no_of_times_to_fetch_prevPage+1 tries, and the last one sends
				// oldTotal 0 so a real count clamps the start. Example: view length 26, start 51,
				// default of 1 gives start 26, then start 1 with a count.
				if (fetchPrevPage) {
					if (isNoCount && startIndex > 1) {
						int iteration_count = 0;
						while(tableModelData.getTableData().size() == 0 && iteration_count <= no_of_times_to_fetch_prevPage){
							int viewLength = selectQuery.getRange().getNumberOfObjects();
							startIndex = Math.max(startIndex - (viewLength-1), 1);
							selectQuery.setRange(new Range(startIndex, viewLength));
							if(iteration_count == no_of_times_to_fetch_prevPage) {
								oldTotal = 0;
							}

							tableModelData = getModelData(selectQuery, baseTableName, pidxTableName, oldTotal);
							iteration_count++;
						}
					}
				}
			}
			logger.log(Level.FINER, " tableModelData : {0}", tableModelData);
			logger.log(Level.FINER, " the getModelData method returned ----> : {0}", tableModelData);
			// The query passed here carries whatever range getModelData settled on. cvMgr lets the
			// model ask for further data through process.
			CVTableModelImpl tableModel = new CVTableModelImpl(tableModelData, cvConfigDO, selectQuery);
			tableModel.setCustomViewRequest(customViewRequest);
			tableModel.setCustomViewManager(cvMgr);
			logger.log(Level.FINER, " tableModel : {0}", tableModel);
			ViewData viewData = new ViewData(cvConfigDO, tableModel);
			logger.log(Level.FINER, "Dbg msg from process method, viewData to return == {0}", viewData);
			return viewData;
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.FINER, "THEEXCPMSG : {0}", e.getMessage());
			throw new CustomViewException("Exception : " + e.getMessage() + " while processing request", e);
		} finally {
			// Cleared even on failure, so a pooled thread does not carry this request into later
			// calls.
			cvRequestThLocal.set(null);
		}
	}
	
	/**
	 * Returns the dominant table's name with "_PIDX" appended only when that table is indexed, and
	 * null otherwise. Null turns off table-list lookup for the whole request.
	 */
	private String getPIDXTableName(String baseTableName)throws CustomViewException{
		try{
			String pidxTableName = null;
			String dominantTable = PersonalityConfigurationUtil.getDominantTable(baseTableName);
			if(PersonalityConfigurationUtil.isIndexed(dominantTable)){
				pidxTableName = dominantTable + "_PIDX";
				logger.log(Level.FINER, "pidxTableName -> {0}", pidxTableName);
			}
			return pidxTableName;
		}
		catch(DataAccessException dae){
			throw new CustomViewException(dae);
		}
	}
	
	/**
	 * Selects TABLE_NAME from the _PIDX table. fillTableList adds the key criteria and the key
	 * columns to it.
	 */
	private SelectQuery getSelectQueryToFindTablesList(String pidxTableName){
		SelectQuery selectQueryForFetchingTablesList = new SelectQueryImpl(Table.getTable(pidxTableName));
		selectQueryForFetchingTablesList.addSelectColumn(Column.getColumn(pidxTableName, "TABLE_NAME"));
		return selectQueryForFetchingTablesList;
	}
	
	/**
	 * Sets a usable range in place. No range gives (1, 10), and a (0, 0) range gives (1, 10).
	 * Otherwise the view length is kept and the start is raised to at least 1, so (0, 25) becomes
	 * (1, 25).
	 */
	private void initializeRange(SelectQuery selectQuery) {
		Range range = selectQuery.getRange();
		int startIndex = 0;
		int viewLength = 0;
		if (range == null) {
			startIndex = 1;
			viewLength = 10;
		}
		else {
			startIndex = selectQuery.getRange().getStartIndex();
			viewLength = selectQuery.getRange().getNumberOfObjects();
			if (startIndex == 0 && viewLength == 0) {
				viewLength = 10;
			}
			startIndex = Math.max(range.getStartIndex(), 1);
		}
		selectQuery.setRange(new Range(startIndex, viewLength));
	}
	
	/**
	 * Counts rows only when the given total is 0; any other total, such as -1 or a cached count,
	 * leaves the range as initializeRange set it. A count of 0 sets the start to 0. A start past
	 * the count moves to the first row of the last page. Example: total 45, length 20, start 61
	 * gives page 2 and start 41. Total 40 divides evenly, so the page becomes 1 and the start 21.
	 */
	private long checkRangeBasedOnTotal(SelectQuery selectQuery, long total) throws CustomViewException {
		initializeRange(selectQuery);
		Range range = selectQuery.getRange();
		int startIndex = range.getStartIndex();
		int viewLength = selectQuery.getRange().getNumberOfObjects();
		CustomViewRequest cvReq = (CustomViewRequest) cvRequestThLocal.get();
		boolean isNoCount = cvReq != null && (long) cvReq.getWithDefault("TOTAL", 0L) == -1L;
		if (total == 0) {
			total = getTotalCount(selectQuery);
			if (total == 0) {
				startIndex = 0;
			}
			else if (total != -1) {
				if (startIndex > total) {
					// In no-count mode a page is treated as one row shorter than the view length,
					// matching the step used in process.
					int pageLength = isNoCount ? viewLength - 1 : viewLength;
					int pageNum = (int)total/pageLength;
					if ((int)total%pageLength == 0) {
						pageNum = pageNum-1;
					}
					startIndex = pageNum*pageLength + 1;
				}
			}
		}
		// Returns the total, which may have just been fetched, so the caller can store it in the
		// model data.
		selectQuery.setRange(new Range(startIndex, viewLength));
		logger.log(Level.FINE, "startIndex : {0} , viewLength : {1} ", new Object[] { new Integer(startIndex), new Integer(viewLength) });
		return total;
	}
	
	/**
	 * Sorts the select columns into key and non-key columns, using the PK column names per table
	 * alias. A column whose alias has no PK list is treated as a non-key, for example a function
	 * column. The key positions in the select list go into keyColumnIndicesList. The
	 * dominantTableKeyIndices are positions within the per-row key vector, counted by
	 * indexLocator, and cover only key columns of the base table. Example: [A.NAME, B.ID, A.ID],
	 * base A gives key indices [1, 2] and dominant index [1].
	 */
	private Map getData(List selectColumns, Map tableAliasToPKCols, String baseTableName, boolean formTableList) {
		Map data = new HashMap();
		int selectColumnsSize = selectColumns.size();
		int columnTypes[] = new int[selectColumnsSize];
		String[] colTypes = new String[selectColumnsSize];
		Class columnClasses[] = new Class[selectColumnsSize];
		List keyColumnsList = new ArrayList();
		List keyColumnIndicesList = new ArrayList();
		List dominantTableKeyIndices = new ArrayList();
		List dominantKeyColumnNames = new ArrayList();
		
		int indexLocator = 0;
		
		for (int i = 0; i < selectColumnsSize; i++) {
			Column selectColumn = (Column) selectColumns.get(i);
			logger.log(Level.FINER, " selectColumn : {0}", selectColumn);
			String tableAlias = selectColumn.getTableAlias();
			logger.log(Level.FINER, " tableAlias : {0}", tableAlias);
			String columnName = selectColumn.getColumnName();
			logger.log(Level.FINER, " columnName : {0}", columnName);
			columnTypes[i] = selectColumn.getType();
			colTypes[i] = selectColumn.getDataType();
			logger.log(Level.FINER, " columnType : {0}", new Integer(columnTypes[i]));
			columnClasses[i] = getClassForType(columnTypes[i]);
			logger.log(Level.FINER, " columnClass : {0}", columnClasses[i]);
			List keyColumnNamesList = (List) tableAliasToPKCols.get(tableAlias);
			if (keyColumnNamesList == null) {
				logger.log(Level.FINER, " keyColumns not found for column : {0}. Ignoring to be functional column.", selectColumn);
			}
			else {
				if (keyColumnNamesList.contains(columnName)) {
					logger.finer(" keyColumnNamesList.contains(columnName)");
					keyColumnsList.add(selectColumn);
					keyColumnIndicesList.add(new Integer(i));
					
					if(formTableList){
						//Just considering those columns present in the dominant table
						if(tableAlias.equals(baseTableName)){
							dominantTableKeyIndices.add(new Integer(indexLocator));
							dominantKeyColumnNames.add(columnName);
						}
					}
					indexLocator++;
				}
			}
		}
		logger.log(Level.FINER, " keyColumnsList : {0}", keyColumnsList);
		logger.log(Level.FINER, " keyColumnIndicesList : {0}", keyColumnIndicesList);
		// The string keys stored here are the ones constructTableModelData reads back.
		data.put("keyColumnsList", keyColumnsList);
		data.put("keyColumnIndicesList", keyColumnIndicesList);
		data.put("dominantTableKeyIndices", dominantTableKeyIndices);
		logger.log(Level.FINER, "DTKI obtained from the list of keys --- > {0}", dominantTableKeyIndices);
		data.put("dominantKeyColumnNames", dominantKeyColumnNames);
		data.put("columnClassesList", Arrays.asList(columnClasses));
		data.put("columnSQLTypes", columnTypes);
		data.put("colSQLTypes", colTypes);
		logger.log(Level.FINER, "Displaying DTKI before adding it to the keysList --->{0}", dominantTableKeyIndices);
		return data;
	}
	
	/**
	 * Reads every row of the dataset and returns a three-item list: the key vectors, the model
	 * rows and keyColVsValues. DataSet columns are 1-based, hence the +1. Each list in
	 * keyColVsValues holds one value per row in row order, so entry r lines up with tableContents
	 * entry r, and fillTableList relies on that.
	 */
	private List getKeysValueList(int[] keyColumnIndices, List dominantTableKeyIndices, DataSet ds, int numberOfKeyColumns, int selectColumnsSize, boolean formTableList)throws CustomViewException{
		logger.log(Level.FINER, "Displaying the DTKI obtained as input to the getKeysValueList method -> {0}", dominantTableKeyIndices);
		Vector keys = new Vector();
		Vector tableContents = new Vector();
		// Maps each dominant table key index to the list of that key's values, one entry per row.
		Hashtable keyColVsValues = new Hashtable();
		List keysValueList = new ArrayList();
		
		try {
			int columnCount = selectColumnsSize;

			// The lists are created before any row is read, so keyColVsValues.get never returns
			// null inside the row loop.
			for(int i=0; formTableList && i<dominantTableKeyIndices.size(); i++) {
				keyColVsValues.put((Integer)dominantTableKeyIndices.get(i), new ArrayList());
			}

			for (int i = 0; ds.next(); i++) {
				Vector row = new Vector();
				for (int j = 0; j < columnCount; j++) {
					row.addElement(ds.getValue(j + 1));
				}
				logger.log(Level.FINER, "adding row[{0}] : {1}", new Object[] { new Integer(i), row });
				Vector keyForRow = new Vector();
				for (int j = 0; j < numberOfKeyColumns; j++) {
					keyForRow.add(ds.getValue(keyColumnIndices[j] + 1));
				}
					
				if(formTableList){
					int dSize = dominantTableKeyIndices.size();

					for(int d=0; d<dSize; d++){
						int elementID = ( (Integer)dominantTableKeyIndices.get(d) ).intValue();
						List keyList = (List) keyColVsValues.get( new Integer(elementID) );
						keyList.add(keyForRow.elementAt(elementID));
					}
				}
				
				logger.log(Level.FINER, "adding keyForRow[{0}] : {1}", new Object[] { new Integer(i), keyForRow });
				tableContents.addElement(new CVTableModelRow(row, keyForRow));
				keys.addElement(keyForRow);
			}
		}
		catch (SQLException sqle) {
			throw new CustomViewException("SQLException occured when working on the DataSet", sqle);
		}
		
		keysValueList.add(keys);
		keysValueList.add(tableContents);
		logger.log(Level.FINER, "DISPLAYING keyColVsValues before adding to keysList list : {0}", keyColVsValues);
		keysValueList.add(keyColVsValues);
		
		return keysValueList;
	}

	/**
	 * Copies the list into an array, casting each element to Class.
	 */
	private Class[] getColumnClassesFromList (List columnClassesList) {
		int columnClassesSize =  columnClassesList.size();
		Class columnClasses[] = new Class[columnClassesSize];
		for(int i=0; i<columnClassesSize; i++) {
			columnClasses[i] = (Class)columnClassesList.get(i);
		}
		return columnClasses;
	}

	/**
	 * Builds one criteria per row that ANDs the equality tests on its dominant key columns, and
	 * fetches the _PIDX rows for all rows in a single query that ORs them. The fetched DataObject
	 * is then filtered in memory with each row's own criteria to set that row's table list, in row
	 * order. Example: rows with ID 5 and 7 query (ID=5) OR (ID=7), and row 0 gets the TABLE_NAMEs
	 * of the ID=5 rows. It needs at least one dominant key column.
	 */
	private void fillTableList(List tableContents, List dominantTableKeyIndices, List dominantKeyColumnNames, Hashtable keyColVsValues, int keyListSize, String pidxTableName) throws CustomViewException{
		try{
			SelectQuery selectQueryForFetchingTablesList = getSelectQueryToFindTablesList(pidxTableName);
			logger.log(Level.FINER, "keyColsVsValues list obtained as input to the getTableListDO method -> {0}", keyColVsValues);

			// One criteria per row, ANDing the row's values of the dominant table key columns;
			// the criteria of all rows are ORed together for the query.
			Criteria tableListCriteria = null;
			int indicesListSize = dominantTableKeyIndices.size();
			List criteriaList = new ArrayList();

			String dominantKeyColumnName = null;
			// The first row's criteria is built before the loops because and() and or() need a
			// criteria to start from.
			tableListCriteria = new Criteria(Column.getColumn(pidxTableName, (String)dominantKeyColumnNames.get(0)), ((List)keyColVsValues.get((Integer)dominantTableKeyIndices.get(0))).get(0), QueryConstants.EQUAL);
			for(int y=1; y<indicesListSize; y++){
				dominantKeyColumnName = (String)dominantKeyColumnNames.get(y);
				logger.log(Level.FINER, "aaa DomTableKeyColName -> {0}", (String)dominantKeyColumnNames.get(y));
				List keyValuesList = (List)keyColVsValues.get((Integer)dominantTableKeyIndices.get(y));
				logger.log(Level.FINER, "bbb keyValuesList -> {0}", keyValuesList);
				Object keyValue = (keyValuesList).get(0);
				logger.log(Level.FINER, "ccc keyValue -> {0}", keyValue);
				tableListCriteria = tableListCriteria.and(new Criteria(Column.getColumn(pidxTableName, (String)dominantKeyColumnNames.get(y)), ((List)keyColVsValues.get((Integer)dominantTableKeyIndices.get(y))).get(0),  QueryConstants.EQUAL));
			}
			logger.log(Level.FINEST, "criteria[0] : {0}", tableListCriteria);
			criteriaList.add(tableListCriteria);
			// Rows from index 1 on each add their own criteria to criteriaList and are ORed into
			// the query's criteria.
			for (int r=1; r<keyListSize; r++) {
				Criteria c = new Criteria(Column.getColumn(pidxTableName, (String)dominantKeyColumnNames.get(0)), ((List)keyColVsValues.get((Integer)dominantTableKeyIndices.get(0))).get(r), QueryConstants.EQUAL);
				for(int z=1; z<dominantTableKeyIndices.size(); z++){
					String keyColumnName = (String)dominantKeyColumnNames.get(z);
					Object keyValue = ((List)keyColVsValues.get((Integer)dominantTableKeyIndices.get(z))).get(r);
					c = c.and(new Criteria(Column.getColumn(pidxTableName, keyColumnName), keyValue, QueryConstants.EQUAL));
				}
				logger.log(Level.FINEST, "criteria[{0}] : {1}", new Object[] { new Integer(r), c });
				criteriaList.add(c);
				tableListCriteria = tableListCriteria.or(c);
			}

			selectQueryForFetchingTablesList.setCriteria(tableListCriteria);

			//Select the dominant key columns so the rows can be matched against each criteria
			for(int z=0; z<dominantTableKeyIndices.size(); z++) {
				Column groupByCol = Column.getColumn(pidxTableName, (String)dominantKeyColumnNames.get(z));
				selectQueryForFetchingTablesList.addSelectColumn(groupByCol);
			}
			
			DataObject tableListDataObject = null;
			// One round trip fetches the _PIDX rows for every row on the page.
			tableListDataObject = DataAccessUtil.getInstance().get(selectQueryForFetchingTablesList);
			logger.log(Level.FINEST, "tableListDataObject : {0}", tableListDataObject);
			
			int criteriaListSize = criteriaList.size();
			for(int i=0; i<criteriaListSize; i++){
				// getRows filters the already fetched DataObject, so no further query runs per
				// row.
				Iterator iter = tableListDataObject.getRows(pidxTableName, (Criteria)criteriaList.get(i));
				List tableList = new ArrayList();
				while (iter.hasNext()) {
					Row row=(Row)iter.next();
					String tableName = (String) row.get("TABLE_NAME");
					tableList.add(tableName);
				}
				logger.log(Level.FINEST, "tableList["+i+"] : {0}", tableList);
				CVTableModelRow row = (CVTableModelRow) tableContents.get(i);
				row.setTableList(tableList);
			}
		}
		catch(DataAccessException dae){
			throw new CustomViewException(dae);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Opens a new connection through RelationalAPI, typed as Object. Callers pass it to execute
	 * and release it with cleanup.
	 */
	Object getContext() throws CustomViewException {
		try {
			return RelationalAPI.getInstance().getConnection();
		}
		catch (SQLException sqlExp) {
			throw new CustomViewException(sqlExp.getMessage(), sqlExp);
		}
	}

	/**
	 * A select column whose getFunction() is neither 0 nor 1 counts as an aggregate, and the first
	 * match returns true.
	 */
	private boolean hasAggregateFunction(SelectQuery selectQuery) {
		List selectColumnList = selectQuery.getSelectColumns();
		int size = selectColumnList.size();
		for (int i = 0; i < size; i++) {
			Column sc = (Column) selectColumnList.get(i);
			int function = sc.getFunction();
			if (function != 0 && function != 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Grouped or DISTINCT queries are counted over a derived table. An aggregate query without
	 * grouping counts as 1. Otherwise the count query from getSelectQueryForTotal runs, and the
	 * BIGINT first column of every returned row is added up.
	 */
	private long getTotalCount(SelectQuery selectQuery) throws CustomViewException {
		List groupByColumns = selectQuery.getGroupByColumns();
		// Since && binds tighter than ||, this reads as: a non-empty group-by list, or a group-by
		// clause, or DISTINCT.
		if ((groupByColumns != null) && (groupByColumns.size() > 0) || selectQuery.getGroupByClause() != null || selectQuery.isDistinct()) {
			logger.log(Level.FINEST, "group by columns found, invoking getTotalIneffiently");
			return getTotalIneffiently(selectQuery);
		}

		if (hasAggregateFunction(selectQuery)) {
			return 1;
		}

		long total = 0;
		SelectQuery selectQueryForTotal = getSelectQueryForTotal(selectQuery);

		Object conn = null;
		DataSet ds = null;
		try {
			conn = getContext();
			ds = execute(selectQueryForTotal, conn);
			while (ds.next()) {
				total += ((Long) ds.getValue(1, Types.BIGINT)).longValue();
			}
		}
		catch (QueryConstructionException qce) {
			throw new CustomViewException("Exception occured during QueryConstruction, Query is \"" + selectQueryForTotal + "\"", qce);
		}
		catch (SQLException sqle) {
			throw new CustomViewException("Exception occured when executing query, Query is \"" + selectQueryForTotal + "\"", sqle);
		}
		finally {
			cleanup(ds, conn);
		}
		return total;
	}

	/**
	 * Counts the rows of a grouped or distinct query by wrapping a copy of it as SELECT count(*)
	 * AS count FROM (...) INNER_QUERY. The range is removed so every row is counted, and sort
	 * columns are removed. If no row comes back the result is 0.
	 */
	private int getTotalIneffiently(SelectQuery orgSq) throws CustomViewException {
		SelectQuery sq = (SelectQuery) ((SelectQueryImpl) orgSq).clone();
		// clear the range
		sq.setRange(null);
		// remove the sort columns one by one
		List<SortColumn> sortColumns = sq.getSortColumns();
		if (sortColumns != null) {
			if (!sortColumns.isEmpty()) {
				for (SortColumn sortColumn : sortColumns) {
					sq.removeSortColumn(sortColumn);
				}
			}
		}

		// If RelationalAPI cannot modify the query, the error is printed and the unmodified copy
		// is used.
		try {
			sq = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
		} catch (QueryConstructionException e1) {
			e1.printStackTrace();
		}

		// append alias names to all the select columns
		String aliasName = "column";
		// go through all select columns and append alias name to each column
		List<Column> selectColumnList = sq.getSelectColumns();
		int columnIndex = 1;
		// Each select column is swapped for a copy aliased column1, column2 and so on, giving the
		// derived table distinct column names.
		for (Column selectColumn : selectColumnList) {
			final Column columnToBeReplaced = (Column) (selectColumn.clone());
			columnToBeReplaced.setColumnAlias(aliasName + columnIndex);
			sq.removeSelectColumn(selectColumn);
			sq.addSelectColumn(columnToBeReplaced);
			columnIndex++;
		}

		// now create a column count(*) AS count
		final Column count = Column.getColumn(null, "*").count();
		count.setColumnAlias("count");
		// now build the following query
		// SELECT count(*) FROM (SELECT ... FROM Table1, Table2, Table3 ...) INNER_QUERY

		try {
			// MDHSettings shouldn't be updated while running from Asset module
			if(!ServiceDeskUtil.getInstance().isAssetBuild()) 
				MDHSettings.getInstance().updateHelpdeskCriteria(sq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The inner query becomes a derived table, and the outer query selects only the count from
		// it.
		SelectQuery outerQuery = new SelectQueryImpl(new DerivedTable("INNER_QUERY", sq));
		outerQuery.addSelectColumn(count);

		DataSet ds = null;
		int total = 0;
		Object conn = null;
		try {
			conn = getContext();
			logger.fine("count query for the customView ::" + RelationalAPI.getInstance().getSelectSQL(outerQuery));
			ds = execute(outerQuery, conn);
			if (ds.next()) {
				total = ((Integer) ds.getValue(1, Types.INTEGER)).intValue();
			}
		}
		catch (QueryConstructionException qce) {
			throw new CustomViewException("Exception occured during QueryConstruction, Query is \"" + sq + "\"", qce);
		}
		catch (SQLException sqle) {
			throw new CustomViewException("Exception occured when executing query, Query is \"" + sq + "\"", sqle);
		}
		finally {
			cleanup(ds, conn);
		}
		logger.log(Level.FINEST, "returning total as {0}", total);
		return total;
	}

	/**
	 * Passes the query to MDHSettings.updateHelpdeskCriteria unless this is an asset build, then
	 * runs it on the given connection. Every exception, whatever its type, is rethrown as a
	 * CustomViewException.
	 */
	DataSet execute(SelectQuery sql, Object conn) throws CustomViewException, QueryConstructionException {
		try {
			// MDHSettings shouldn't be updated while running from Asset module
			if(!ServiceDeskUtil.getInstance().isAssetBuild()) 
				MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			return RelationalAPI.getInstance().executeQuery(sql, (Connection) conn);
		}
		catch (SQLException sqlExp) {
			CustomViewException cusExp = new CustomViewException(sqlExp.getMessage(), sqlExp);
			throw cusExp;
		}
		catch (Exception e) {
			CustomViewException cusExp = new CustomViewException(e.getMessage(), e);
			throw cusExp;
		}
	}

	/**
	 * With a base PK column and a range of at most 250 rows, the page is fetched in two steps.
	 * First a copy selecting only the PK column, with the same criteria and range, collects the
	 * page's ids as longs. Then the full query is rerun with its criteria replaced by PK IN those
	 * ids and no range. In any other case the query is run directly.
	 */
	DataSet execute(SelectQuery selectQuery, Object conn, Column basePKCol) throws CustomViewException, QueryConstructionException {
		try {
			if (basePKCol == null || selectQuery.getRange() == null || selectQuery.getRange().getNumberOfObjects() > 250)
				return execute(selectQuery, (Connection) conn);
			// Cloned before the subquery is changed, so the second step starts from the full
			// select list.
			SelectQuery modifiedQuery = (SelectQuery) selectQuery.clone();
			// select only the base pks
			SelectQuery subQuery = (SelectQuery) selectQuery.clone();
			int size = subQuery.getSelectColumns().size();
			for (int i = 0; i < size; i++) {
				subQuery.removeSelectColumn(0);
			}
			subQuery.addSelectColumn(basePKCol);

			ArrayList<Long> ids = new ArrayList<Long>();
			DataSet ds = null;
			try {
				ds = execute(subQuery, conn);
				while (ds.next()) {
					ids.add(ds.getAsLong(1));
				}
			}
			finally {
				// Only the dataset is released here, because the connection is still needed for
				// the second query.
				cleanup(ds, null);
			}
			modifiedQuery.setCriteria(new Criteria(basePKCol, ids.toArray(), QueryConstants.IN));
			modifiedQuery.setRange(null);
			// This second query goes straight to RelationalAPI, so updateHelpdeskCriteria is not
			// applied to it.
			return RelationalAPI.getInstance().executeQuery(modifiedQuery, (Connection) conn);
		}
		catch (SQLException sqlExp) {
			CustomViewException cusExp = new CustomViewException(sqlExp.getMessage(), sqlExp);
			throw cusExp;
		}
	}
	
	/**
	 * The range is fixed first, because checkRangeBasedOnTotal may change the start and fetch the
	 * total. Then the query runs on a single connection, using the base PK column when the request
	 * is an SDCustomViewRequest, and the rows are turned into model data. The dataset and the
	 * connection are released in finally, even on failure.
	 */
	private TableModelData getModelData(SelectQuery selectQuery, String baseTableName, String pidxTableName, long oldTotal) throws CustomViewException {
		logger.entering("SDTableModelCoreServiceProvider", "getModel", new Object[] { selectQuery });
		logger.log(Level.FINER, " Inside getModelData {0}", selectQuery);
		TableModelData modelData = null;

		long total = checkRangeBasedOnTotal(selectQuery, oldTotal);
		HashMap tableAliasToPKCols = getTableAliasToPKColsMapping(selectQuery);
		Object conn = null;
		DataSet ds = null;
		try {
			conn = getContext();
			logger.log(Level.FINER, "conn : {0}", conn);

			Column basePKCol = null;
			CustomViewRequest cvReq = (CustomViewRequest)cvRequestThLocal.get();
			if(cvReq instanceof SDCustomViewRequest)
				basePKCol = ((SDCustomViewRequest)cvReq).getBaseTablePKColumn();
			ds = execute(selectQuery, (Connection) conn, basePKCol);
			logger.log(Level.FINER, "DataSet : {0}", ds);
			modelData = constructTableModelData(ds, selectQuery, tableAliasToPKCols, baseTableName, pidxTableName, total);
			logger.finer("Returning modelData....");
		}
		catch (QueryConstructionException qce) {
			throw new CustomViewException("Exception occured during QueryConstruction, Query is \"" + selectQuery + "\"", qce);
		}
		finally {
			cleanup(ds, conn);
		}
		return modelData;
	}
	
	
	/**
	 * Combines the column sorting from getData with the rows from getKeysValueList. Table lists
	 * are filled only when a _PIDX table exists, rows came back and queryPIDX is set. An empty
	 * first page reports start 0. The end index is start plus row count minus 1, never below 0.
	 * Example: start 21 with 20 rows gives end 40, and start 1 with no rows gives start 0 and end
	 * 0.
	 */
	private TableModelData constructTableModelData(DataSet ds, SelectQuery selectQuery, Map tableAliasToPKCols, String baseTableName, String pidxTableName, long total) throws CustomViewException {
		List selectColumns = selectQuery.getSelectColumns();
		boolean formTableList = pidxTableName!=null;
		Map data = getData(selectColumns, tableAliasToPKCols, baseTableName, formTableList);
		List keyColumnsList = (List) data.get("keyColumnsList");
		List keyColumnIndicesList = (List) data.get("keyColumnIndicesList");
		List columnClassesList = (List) data.get("columnClassesList");
		Class columnClasses[] = getColumnClassesFromList(columnClassesList);
		int columnTypes[] = (int[]) data.get("columnSQLTypes");
		String colTypes[] = (String[]) data.get("colSQLTypes");
		int  numberOfKeyColumns = keyColumnsList.size();
		int[] keyColumnIndices = new int[numberOfKeyColumns];
		for (int i = 0; i < numberOfKeyColumns; i++) {
			keyColumnIndices[i] = ((Integer) keyColumnIndicesList.get(i)).intValue();
		}
		List dominantTableKeyIndices = null;
		List dominantKeyColumnNames = null;
		if(formTableList){
			dominantTableKeyIndices = (List)data.get("dominantTableKeyIndices");
			logger.log(Level.FINER, "DTKI obtained from the list of keys --- > {0}", dominantTableKeyIndices);
			dominantKeyColumnNames = (List)data.get("dominantKeyColumnNames");
		}
		List keysValueList = getKeysValueList(keyColumnIndices, dominantTableKeyIndices, ds, numberOfKeyColumns, selectColumns.size(), formTableList);
		Vector keys = (Vector)keysValueList.get(0);
		Vector tableContents = (Vector)keysValueList.get(1);
		int tableContentsSize = tableContents.size();
		if(formTableList && tableContentsSize > 0 && queryPIDX){
			Hashtable keyColVsValues = (Hashtable) keysValueList.get(2);
			logger.log(Level.FINER, "Got the hashTable keyValuesVsValues as follows : {0}", keyColVsValues);
			int keyListSize = keys.size();
			fillTableList(tableContents, dominantTableKeyIndices, dominantKeyColumnNames, keyColVsValues, keyListSize, pidxTableName);
		}
		TableModelData modelData = new TableModelData(tableContents);
		modelData.setKeys(keys);
		modelData.setKeyColumns(keyColumnsList);
		modelData.setKeyColumnIndices(keyColumnIndices);
		modelData.setColumnClasses(columnClasses);
		modelData.setColumnSQLTypes(columnTypes);
		modelData.setColSQLTypes(colTypes);
		int startIndex = selectQuery.getRange().getStartIndex();
		if (startIndex == 1 && tableContentsSize == 0) {
			startIndex = 0;
		}
		logger.log(Level.FINER, "startIndex : {0}", new Integer(startIndex));
		logger.log(Level.FINER, "total      : {0}", new Long(total));
		modelData.setStartIndex(startIndex);
		modelData.setTotal(total);
		int endIndex = startIndex + tableContentsSize - 1;
		endIndex = Math.max(endIndex, 0);
		modelData.setEndIndex(endIndex);
		return modelData;
	}

	/**
	 * Maps a java.sql.Types code to the Java class reported for a column. Any type not listed maps
	 * to String.
	 */
	private Class getClassForType(int type) {
		switch (type) {
			case Types.VARCHAR:
				return String.class;
			case Types.INTEGER:
				return Integer.class;
			case Types.BIGINT:
				return Long.class;
			case Types.DECIMAL:
				return BigDecimal.class;
			case Types.FLOAT:
				return Float.class;
			case Types.DOUBLE:
				return Double.class;
			case Types.BOOLEAN:
				return Boolean.class;
			default:
				return String.class;
		}
	}
	
	/**
	 * Passed to every table model this provider builds. getData routes back into process, so
	 * further requests from the model take the same path.
	 */
	private CustomViewManager cvMgr = new CustomViewManager() {
		public ViewData getData(CustomViewRequest customViewRequest) throws CustomViewException {
			return process(customViewRequest);
		}
		
		public CustomViewManagerContext getCustomViewManagerContext() {
			return customViewManagerContext;
		}
	};
}
