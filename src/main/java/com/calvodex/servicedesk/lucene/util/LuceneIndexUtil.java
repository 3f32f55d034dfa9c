package com.calvodex.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The full-text search of the modules listed in SearchModule: each module's index lies in
 * index/&lt;module id&gt; under the server's home; its documents hold the record's id ("id") and
 * its text ("content"). Records to index wait in PendingIndexRecords (MODULEID, PKCOLUMNVALUE,
 * OPERATIONID: 1 added, 2 changed, 3 deleted) until the indexer task runs executeIndexing.
 * The settings lie in GlobalConfig under the category LUCENE.
 */
public class LuceneIndexUtil
{
	private static final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());

	private static final int MAX_HITS = 1000;

	public static final Long OPERATION_ADD = 1L;

	public static final Long OPERATION_UPDATE = 2L;

	public static final Long OPERATION_DELETE = 3L;

	private static final String CATEGORY = "LUCENE";

	private static LuceneIndexUtil instance = null;

	public static synchronized LuceneIndexUtil getInstance()
	{
		if (instance == null)
		{
			instance = new LuceneIndexUtil();
		}
		return instance;
	}

	/**
	 * Whether the searches go through the index (GlobalConfig LUCENE isLuceneSearchEnabled); else
	 * the callers search the tables themselves.
	 */
	public boolean isLuceneSearchEnabled() throws Exception
	{
		return "true".equalsIgnoreCase(getLuceneSettingValue("isLuceneSearchEnabled"));
	}

	/**
	 * Whether the module's records have been indexed ("true"/"false"); null before its first run.
	 */
	public String getLuceneSettingValue(String module) throws Exception
	{
		DataObject setting = DataAccess.get("GlobalConfig", getSettingCriteria(module));
		return setting.containsTable("GlobalConfig") ? setting.getFirstRow("GlobalConfig").getString("PARAMVALUE") : null;
	}

	public void updateLuceneSettings(String module, String value) throws Exception
	{
		DataObject setting = DataAccess.get("GlobalConfig", getSettingCriteria(module));
		if (setting.containsTable("GlobalConfig"))
		{
			Row row = setting.getFirstRow("GlobalConfig");
			row.set("PARAMVALUE", value);
			setting.updateRow(row);
			DataAccess.update(setting);
		}
		else
		{
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY", CATEGORY);
			row.set("PARAMETER", module);
			row.set("PARAMVALUE", value);
			setting.addRow(row);
			DataAccess.add(setting);
		}
	}

	private Criteria getSettingCriteria(String parameter)
	{
		return new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), CATEGORY, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
	}

	/**
	 * The searchable modules (SearchModule: MODULEID, NAME, BASETABLE).
	 */
	public DataObject getSearchModules() throws Exception
	{
		return DataAccess.get("SearchModule", (Criteria) null);
	}

	/**
	 * The id of the search module of that name; null when it is not searchable.
	 */
	public Long getSearchModuleID(String moduleName) throws Exception
	{
		DataObject modules = DataAccess.get("SearchModule", new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, QueryConstants.EQUAL, false));
		return modules.containsTable("SearchModule") ? modules.getFirstRow("SearchModule").getLong("MODULEID") : null;
	}

	public Long getModuleId(String moduleName) throws Exception
	{
		return getSearchModuleID(moduleName);
	}

	/**
	 * The id of the search module of that name, which is added over the base table when it is
	 * not searchable yet (a custom module's table).
	 */
	public Long getModuleId(String moduleName, String baseTable) throws Exception
	{
		Long moduleId = getSearchModuleID(moduleName);
		if (moduleId == null)
		{
			DataObject dataObject = DataAccess.constructDataObject();
			Row row = new Row("SearchModule");
			row.set("NAME", moduleName);
			row.set("BASETABLE", baseTable);
			dataObject.addRow(row);
			moduleId = DataAccess.add(dataObject).getFirstRow("SearchModule").getLong("MODULEID");
		}
		return moduleId;
	}

	private Long getModuleIdForTable(String baseTable) throws Exception
	{
		DataObject modules = DataAccess.get("SearchModule", new Criteria(Column.getColumn("SearchModule", "BASETABLE"), baseTable, QueryConstants.EQUAL, false));
		return modules.containsTable("SearchModule") ? modules.getFirstRow("SearchModule").getLong("MODULEID") : null;
	}

	/**
	 * Puts the record in the queue of the indexer with the operation (1 added, 2 changed, 3
	 * deleted); an earlier wait of the same record gives way to it.
	 */
	public void handleIndexRecord(Long moduleId, Long pkValue, Long operation) throws Exception
	{
		if (moduleId == null || pkValue == null)
		{
			return;
		}
		Criteria crit = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkValue, QueryConstants.EQUAL));
		DataAccess.delete(crit);
		DataObject dataObject = DataAccess.constructDataObject();
		Row row = new Row("PendingIndexRecords");
		row.set("MODULEID", moduleId);
		row.set("PKCOLUMNVALUE", pkValue);
		row.set("OPERATIONID", operation);
		dataObject.addRow(row);
		DataAccess.add(dataObject);
	}

	/**
	 * Queues the records of the data object whose tables are searchable, to be indexed.
	 */
	public void addToIndexRecord(DataObject dataObject) throws Exception
	{
		for (String tableName : dataObject.getTableNames())
		{
			Long moduleId = getModuleIdForTable(tableName);
			if (moduleId == null)
			{
				continue;
			}
			Iterator rows = dataObject.getRows(tableName);
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				handleIndexRecord(moduleId, (Long) row.getPKValues().get(0), OPERATION_ADD);
			}
		}
	}

	/**
	 * Queues the record to leave the index of its table's module.
	 */
	public void deleteFromIndexRecord(Row row) throws Exception
	{
		Long moduleId = getModuleIdForTable(row.getTableName());
		if (moduleId != null)
		{
			handleIndexRecord(moduleId, (Long) row.getPKValues().get(0), OPERATION_DELETE);
		}
	}

	/**
	 * Takes the records out of the index of the module over the table at once.
	 */
	public void deleteIndexRow(Long[] ids, String tableName, String columnName) throws Exception
	{
		Long moduleId = getModuleIdForTable(tableName);
		if (moduleId == null || ids == null)
		{
			return;
		}
		List<Long> idList = new ArrayList<>();
		for (Long id : ids)
		{
			idList.add(id);
		}
		deleteDocuments(moduleId, idList);
		Criteria crit = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), ids, QueryConstants.IN));
		DataAccess.delete(crit);
	}

	/**
	 * Queues the requests whose tags changed, to be indexed again.
	 */
	public void updateTagIndexRecords(List<Long> workOrderIds) throws Exception
	{
		Long moduleId = getModuleIdForTable("WorkOrder");
		for (Long workOrderId : workOrderIds)
		{
			handleIndexRecord(moduleId, workOrderId, OPERATION_UPDATE);
		}
	}

	/**
	 * Queues every record of the modules to be indexed (the asset and CMDB modules, which the
	 * indexer reads through the API).
	 */
	public void insertModuleIDs(Long[] moduleIds) throws Exception
	{
		for (Long moduleId : moduleIds)
		{
			DataObject module = DataAccess.get("SearchModule", new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, QueryConstants.EQUAL));
			if (!module.containsTable("SearchModule"))
			{
				continue;
			}
			String baseTable = module.getFirstRow("SearchModule").getString("BASETABLE");
			DataObject records = DataAccess.get(baseTable, (Criteria) null);
			if (!records.containsTable(baseTable))
			{
				continue;
			}
			Iterator rows = records.getRows(baseTable);
			while (rows.hasNext())
			{
				handleIndexRecord(moduleId, (Long) ((Row) rows.next()).getPKValues().get(0), OPERATION_ADD);
			}
			updateLuceneSettings(module.getFirstRow("SearchModule").getString("NAME"), "false");
		}
	}

	/**
	 * Builds the module's index anew from every record of its base table; "success", or the
	 * warning for a module that is not searchable.
	 */
	public String reIndexData(String moduleName) throws Exception
	{
		DataObject module = DataAccess.get("SearchModule", new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, QueryConstants.EQUAL, false));
		if (!module.containsTable("SearchModule"))
		{
			return "show_warning_message";
		}
		Row moduleRow = module.getFirstRow("SearchModule");
		Long moduleId = moduleRow.getLong("MODULEID");
		String baseTable = moduleRow.getString("BASETABLE");
		File indexDir = getIndexDir(moduleId);
		IndexWriter writer = openWriter(indexDir);
		try
		{
			writer.deleteAll();
			DataObject records = DataAccess.get(baseTable, (Criteria) null);
			if (records.containsTable(baseTable))
			{
				Iterator rows = records.getRows(baseTable);
				while (rows.hasNext())
				{
					Row row = (Row) rows.next();
					writer.addDocument(toDocument(row.getPKValues().get(0), getRowText(row)));
				}
			}
		}
		finally
		{
			writer.close();
		}
		Criteria crit = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, QueryConstants.EQUAL);
		DataAccess.delete(crit);
		updateLuceneSettings(moduleName, "true");
		return "success";
	}

	/**
	 * Indexes what waits in PendingIndexRecords, module by module: the asset and CMDB modules
	 * through AssetDataIndexUtil (their records come from the API), the others from their base
	 * tables; the records handled leave the queue.
	 */
	public void executeIndexing() throws Exception
	{
		DataObject modules = getSearchModules();
		if (!modules.containsTable("SearchModule"))
		{
			return;
		}
		Iterator it = modules.getRows("SearchModule");
		while (it.hasNext())
		{
			Row moduleRow = (Row) it.next();
			String name = moduleRow.getString("NAME");
			if ("asset_asset".equals(name) || "cmdb".equals(name))
			{
				AssetDataIndexUtil.getInstance().indexData(name);
				continue;
			}
			Long moduleId = moduleRow.getLong("MODULEID");
			Criteria moduleCrit = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, QueryConstants.EQUAL);
			DataObject pending = DataAccess.get("PendingIndexRecords", moduleCrit);
			if (!pending.containsTable("PendingIndexRecords"))
			{
				continue;
			}
			List<Long> changed = new ArrayList<>();
			List<Long> deleted = new ArrayList<>();
			Iterator rows = pending.getRows("PendingIndexRecords");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				(OPERATION_DELETE.equals(row.getLong("OPERATIONID")) ? deleted : changed).add(row.getLong("PKCOLUMNVALUE"));
			}
			String baseTable = moduleRow.getString("BASETABLE");
			IndexWriter writer = openWriter(getIndexDir(moduleId));
			try
			{
				for (Long id : deleted)
				{
					writer.deleteDocuments(new Term("id", String.valueOf(id)));
				}
				if (!changed.isEmpty())
				{
					String pkColumn = new Row(baseTable).getPKColumns().get(0);
					DataObject records = DataAccess.get(baseTable, new Criteria(Column.getColumn(baseTable, pkColumn), changed.toArray(), QueryConstants.IN));
					Iterator recordRows = records.containsTable(baseTable) ? records.getRows(baseTable) : new ArrayList<Row>().iterator();
					while (recordRows.hasNext())
					{
						Row record = (Row) recordRows.next();
						Object id = record.get(pkColumn);
						writer.updateDocument(new Term("id", String.valueOf(id)), toDocument(id, getRowText(record)));
					}
				}
			}
			finally
			{
				writer.close();
			}
			List<Long> handled = new ArrayList<>(changed);
			handled.addAll(deleted);
			DataAccess.delete(moduleCrit.and(new Criteria(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), handled.toArray(), QueryConstants.IN)));
			logger.log(Level.FINE, "Indexed {0} and removed {1} records of the module {2}", new Object[]{changed.size(), deleted.size(), name});
		}
	}

	/**
	 * Indexes the asset or CMDB records read through the API (each with its "id"; the text of
	 * every other value), and takes them out of the queue.
	 */
	public void addDocumentsForAssetData(JSONArray records, String module) throws Exception
	{
		Long moduleId = getModuleId(module);
		if (moduleId == null || records.length() == 0)
		{
			return;
		}
		List<Long> ids = new ArrayList<>();
		IndexWriter writer = openWriter(getIndexDir(moduleId));
		try
		{
			for (int i = 0; i < records.length(); i++)
			{
				JSONObject record = records.getJSONObject(i);
				Long id = record.getLong("id");
				StringBuilder text = new StringBuilder();
				for (String key : record.keySet())
				{
					Object value = record.get(key);
					if (!"id".equals(key) && value != JSONObject.NULL)
					{
						text.append(value).append(' ');
					}
				}
				writer.updateDocument(new Term("id", String.valueOf(id)), toDocument(id, text.toString()));
				ids.add(id);
			}
		}
		finally
		{
			writer.close();
		}
		DataAccess.delete(new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), ids.toArray(), QueryConstants.IN)));
	}

	/**
	 * The ids of the module's records whose indexed text matches the search string, best first;
	 * empty when the module has no index yet.
	 */
	public ArrayList<Long> search(Long moduleID, String searchString) throws Exception
	{
		return search(moduleID, searchString, null);
	}

	/**
	 * The same, leaving out the records of the ids given (those already associated).
	 */
	public ArrayList<Long> search(Long moduleID, String searchString, List<String> excludedIds) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<>();
		File indexDir = getIndexDir(moduleID);
		if (moduleID == null || !indexDir.isDirectory() || searchString == null || searchString.trim().isEmpty())
		{
			return ids;
		}
		IndexReader reader = IndexReader.open(FSDirectory.open(indexDir));
		try
		{
			IndexSearcher searcher = new IndexSearcher(reader);
			QueryParser parser = new QueryParser(Version.LUCENE_36, "content", new StandardAnalyzer(Version.LUCENE_36));
			for (ScoreDoc hit : searcher.search(parser.parse(QueryParser.escape(searchString)), MAX_HITS).scoreDocs)
			{
				Document document = searcher.doc(hit.doc);
				if (excludedIds == null || !excludedIds.contains(document.get("id")))
				{
					ids.add(Long.valueOf(document.get("id")));
				}
			}
			searcher.close();
		}
		finally
		{
			reader.close();
		}
		return ids;
	}

	private void deleteDocuments(Long moduleId, List<Long> ids) throws Exception
	{
		if (!getIndexDir(moduleId).isDirectory())
		{
			return;
		}
		IndexWriter writer = openWriter(getIndexDir(moduleId));
		try
		{
			for (Long id : ids)
			{
				writer.deleteDocuments(new Term("id", String.valueOf(id)));
			}
		}
		finally
		{
			writer.close();
		}
	}

	private File getIndexDir(Long moduleId)
	{
		return new File(System.getProperty("server.home", "server"), "index" + File.separator + moduleId);
	}

	private IndexWriter openWriter(File indexDir) throws Exception
	{
		indexDir.mkdirs();
		return new IndexWriter(FSDirectory.open(indexDir), new IndexWriterConfig(Version.LUCENE_36, new StandardAnalyzer(Version.LUCENE_36)));
	}

	private Document toDocument(Object id, String text)
	{
		Document document = new Document();
		document.add(new Field("id", String.valueOf(id), Field.Store.YES, Field.Index.NOT_ANALYZED));
		document.add(new Field("content", text, Field.Store.NO, Field.Index.ANALYZED));
		return document;
	}

	/**
	 * The texts of the record's columns, one after the other.
	 */
	private String getRowText(Row row)
	{
		StringBuilder text = new StringBuilder();
		for (String column : row.getColumns())
		{
			if (row.get(column) instanceof String)
			{
				text.append(row.get(column)).append(' ');
			}
		}
		return text.toString();
	}
}
