package com.calvodex.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * The full-text search of the modules listed in SearchModule: each module's index lies in
 * index/&lt;module id&gt; under the server's home; its documents hold the record's id ("id") and
 * its text ("content").
 */
public class LuceneIndexUtil
{
	private static final int MAX_HITS = 1000;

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
		DataObject modules = DataAccess.get("SearchModule", new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, 0, false));
		return modules.containsTable("SearchModule") ? modules.getFirstRow("SearchModule").getLong("MODULEID") : null;
	}

	/**
	 * The ids of the module's records whose indexed text matches the search string, best first;
	 * empty when the module has no index yet.
	 */
	public List<Long> search(Long moduleID, String searchString) throws Exception
	{
		List<Long> ids = new ArrayList<>();
		File indexDir = new File(System.getProperty("server.home", "server"), "index" + File.separator + moduleID);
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
				ids.add(Long.valueOf(document.get("id")));
			}
			searcher.close();
		}
		finally
		{
			reader.close();
		}
		return ids;
	}
}
