/*
 * Keeps a per-helpdesk cache of module definitions parsed from relationship XML files, and edits
 * those files and the cache together. getInstance creates the instance, whose constructor has
 * processRelationshipConfig parse every .xml file in app_relationships and in each helpdesk's
 * zreports sync/conf folder. loadConfigurationData turns each module element into a ModuleDetails,
 * and getTableDetails builds its tables, columns, base table and subsets from the DOM plus key
 * metadata from MetaDataUtil. Editing methods reparse the module's file, change the DOM, write it
 * back with convertDocument2XML and update the cached objects; addNewModule does this by reloading
 * the whole file. Cache lookups go through getModuleDetailsMap, so the thread's helpdesk in
 * MDHThreadLocal decides which modules are visible, while a second group of methods reads separate
 * module mapping files through getAsXMLDoc.
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AQBManager {

	/**
	 * Resolved against the process working directory, so it names a sibling of that directory.
	 * Besides being the folder scanned at startup, it is prefixed to bare file names by
	 * removeModule and addNewModule, and used by getDocumentObject when it creates a missing file.
	 */
	private String relationship_path = ".." + File.separator + "app_relationships";
	/**
	 * Singleton instance; getInstance replaces it together with the cache below whenever either of
	 * them is null.
	 */
	private static AQBManager thisObj = null;
	/**
	 * Cache of parsed modules: helpdesk ID to an insertion-ordered map from module name to
	 * ModuleDetails. It is static and shared by every caller; most lookups reach it through
	 * getModuleDetailsMap, which picks the entry for the thread's current helpdesk.
	 */
	private static Map<Long, Map<String, ModuleDetails>> moduleDetails = null;
	private final Logger logger = Logger.getLogger(AQBManager.class.getName());
	/**
	 * Appended after the helpdesk ID to build each helpdesk's second config folder; for helpdesk 7
	 * on a system whose separator is '/' the result is ../zreports/7/sync/conf.
	 */
	private String zreportsintg_path = File.separator+"sync"+File.separator+"conf";
	/**
	 * Filled by loadModules: helpdesk ID to table name to column name to a type label such as
	 * NUMBER or DATE. Only the two check methods read it, each time for the thread's current
	 * helpdesk.
	 */
	private Map<Long, Map<String, Map<String, String>>> zrMetaData = new HashMap<Long, Map<String, Map<String, String>>>();
	
	/**
	 * Parsing every config file needs moduleDetails to exist already, which getInstance guarantees
	 * by assigning it before calling this constructor.
	 */
	private AQBManager() {
		processRelationshipConfig();
	}

	public static AQBManager getInstance() {
		// A fresh cache map must be in place before the constructor runs, because
		// processRelationshipConfig stores each helpdesk's module map into it; any modules cached
		// before are discarded.
		if (thisObj == null || moduleDetails == null) {
			moduleDetails = new HashMap<Long, Map<String,ModuleDetails>>();
			thisObj = new AQBManager();
		}
		return thisObj;
	}

	/**
	 * Loads both config sources for every helpdesk known to MDHSettings. The two passes sit in
	 * separate try blocks, so an exception while scanning the first folder is printed and the
	 * zreports pass still runs. Parse errors of a single file are caught inside
	 * loadConfigurationData and do not stop later files.
	 */
	public void processRelationshipConfig() {
		try {
			File relationshipFolder = new File(relationship_path);
			if(relationshipFolder.exists()) {
				// Only names ending in .xml, case-sensitive, are read. listFiles gives no
				// guaranteed order, and a module name that appears in two files keeps whichever
				// file was loaded last.
				File[] xmls = relationshipFolder.listFiles(new FileFilter() {
					public boolean accept(File file) {
						return file.getName().endsWith(".xml");
					}
				});
				Map<String,ModuleDetails> portalDetails =  null;
				Long helpDeskID=null;
				Iterator<Long> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails().keySet().iterator();
				while (helpDeskDetails.hasNext()) {
					helpDeskID = helpDeskDetails.next();
					// Each helpdesk gets a new empty map before its files are parsed, so a rerun
					// discards modules cached earlier for that helpdesk. The same file list is
					// parsed again for each helpdesk, each time with that helpdesk set on the
					// thread.
					portalDetails = new LinkedHashMap<String, ModuleDetails>();
					moduleDetails.put(helpDeskID, portalDetails);
					for (File configFiles : xmls) {
						loadConfigurationData(configFiles, helpDeskID);
					}
				}
			} else {
				// When the folder is absent no per-helpdesk maps are created at all, and
				// getModuleDetailsMap later returns null for those helpdesks.
				logger.log(Level.INFO, "Folder '"+relationship_path+"' is not available.");
			}
		}
		catch (Exception e) {
			e.printStackTrace(); }

			// This pass creates no maps; its files are merged into the per-helpdesk maps made by
			// the first pass, so modules found here can replace same-named ones from
			// app_relationships.
			try {
				Iterator<Long> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails().keySet().iterator();
				String zreportsConfPath =null;
				while (helpDeskDetails.hasNext()) {
					Long helpDeskID = helpDeskDetails.next();
					zreportsConfPath = ".." + File.separator + "zreports"+File.separator+helpDeskID+zreportsintg_path;
					File relationshipFolder = new File(zreportsConfPath);
					// A helpdesk without this folder is only logged; the remaining helpdesks are
					// still processed.
					if(relationshipFolder.exists()) {
						File[] xmls = relationshipFolder.listFiles(new FileFilter() {
							public boolean accept(File file) {
								return file.getName().endsWith(".xml");
							}
						});
						for (File configFiles : xmls) {
							loadConfigurationData(configFiles,helpDeskID);
						}
					} else {
						logger.log(Level.INFO, "Folder '"+zreportsConfPath+"'is not available.");
					}
				}
			}
			catch (Exception e) {
			e.printStackTrace(); }
	}

	/**
	 * Parses one file under the given helpdesk and stores each named module in that helpdesk's
	 * map, returning the map. Any exception, such as a malformed file, no modules element, a
	 * duplicate table or a bad notification class, is printed and logged and the method returns
	 * null; modules stored before the failure stay in the cache.
	 */
	private Map<String, ModuleDetails> loadConfigurationData(File configFile, Long helpDeskId) throws Exception {
		// The caller's helpdesk is remembered and reinstated in finally, so the thread context is
		// unchanged on both success and failure; addNewModule relies on this when it reloads a
		// file.
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.loadHelpdeskDetails(helpDeskId);
			String fileName = configFile.getAbsolutePath();
			Document doc = getDocumentObject(fileName);

			// Only the first modules element is used, and getElementsByTagName collects module
			// elements at any depth under it, not just direct children.
			NodeList moduleList = ((Element)doc.getElementsByTagName("modules").item(0)).getElementsByTagName("module"); 
			// All update_rules elements in the document; getUpdateRules reads only the first of
			// them.
			NodeList ruleList   = doc.getElementsByTagName("update_rules");
			int totalModules    = moduleList.getLength();
			String baseTable    = "BASE_TABLE";
			ModuleDetails obj   = null;
			Node moduleNode     = null;
			NamedNodeMap attributes = null;
			FrameworkNotification notifyObj = null;
			String moduleName   = null;
			String jsonName     = null;
			Map tableColumnDetails = null;
			Map<String,TableDetails> tableDetails = null;
			// Must already exist for this helpdesk; processRelationshipConfig creates it before
			// any file is loaded.
			Map<String, ModuleDetails> portalModuleDetails = moduleDetails.get(helpDeskId);
			for (int i=0; i<totalModules; i++) {
				moduleNode = moduleList.item(i);
				if (moduleNode.getNodeType() == Node.ELEMENT_NODE) {
					attributes = moduleNode.getAttributes();
					// Module elements without a name attribute are skipped without a log entry.
					if (attributes.getNamedItem("name") != null) {
						moduleName = attributes.getNamedItem("name").getNodeValue();
						jsonName = null;
						if (attributes.getNamedItem("jsonname") != null) {
							jsonName = attributes.getNamedItem("jsonname").getNodeValue();
						}
						notifyObj = null;
						if (attributes.getNamedItem("class") != null) {
							// The class attribute is loaded reflectively and built with its
							// no-argument constructor; a class that cannot be found or
							// instantiated, or is not a FrameworkNotification, raises an exception
							// that abandons the rest of the file.
							notifyObj = (FrameworkNotification)Class.forName(attributes.getNamedItem("class").getNodeValue()).newInstance();
						}

						// Every table element at any depth inside this module is passed, along
						// with the document-wide update rules.
						tableColumnDetails = getTableDetails(((Element)moduleNode).getElementsByTagName("table"), ruleList);
						tableDetails = (Map<String, TableDetails>)tableColumnDetails.get("TABLE_DETAILS");
						obj = new ModuleDetails();
						obj.name       = moduleName;
						obj.jsonname   = jsonName;
						obj.fileName   = configFile.getAbsolutePath();
						// BASE_TABLE holds the first table of the module; its name becomes the
						// module's base table and the marker key is removed, leaving tableDetails
						// keyed only by table alias. A module without any named table has no
						// BASE_TABLE entry, so this line throws and the file load stops.
						obj.baseTable  = tableDetails.get(baseTable).name;
						tableDetails.remove(baseTable);
						obj.tableDetails = tableDetails;
						obj.subsets    = (Map)tableColumnDetails.get("SUBSET_DETAILS");
						// Permissions, the notification hook and the base table's primary-key
						// column are attached; PK_COLUMN_OBJ is null when the base table lists no
						// column matching its first primary-key column.
						obj.permissions= getPermissions(((Element)moduleNode).getElementsByTagName("permissions"));
						obj.notifyObj  = notifyObj;
						obj.pkcolumnObj  = (ColumnDetails)tableColumnDetails.get("PK_COLUMN_OBJ");
						// put replaces any earlier module with the same name in this helpdesk,
						// including one read from a different file.
						portalModuleDetails.put(moduleName, obj);
					}
				}
			}
			return portalModuleDetails;
		}
		catch (Exception exp) {
			exp.printStackTrace();
			logger.log(Level.INFO, "Error when processing "+configFile.getName());
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);  
		}
		return null;
	}
	
	/**
	 * Records column type labels for the thread's current helpdesk. Each node in moduleList needs
	 * a TABLE_NAME attribute, and each ZCOLUMN descendant needs COLUMN_NAME and a numeric
	 * DATA_TYPE; an absent attribute or non-numeric type ends the method through the catch below.
	 */
	public void loadModules(NodeList moduleList){

		try {
			HashMap<String,String> columnsMap = null;
			// Maps integer DATA_TYPE codes to labels; any code not listed here stores a null
			// label, which checkColumnZRMetaData then treats the same as an unknown column.
			HashMap<Integer,String> zrDatatypes = new HashMap<Integer, String>();
			zrDatatypes.put(12,"MULTI_LINE");
			zrDatatypes.put(-5,"NUMBER");
			zrDatatypes.put(93,"DATE");
			zrDatatypes.put(8,"DECIMAL_NUMBER");
			zrDatatypes.put(-7,"BOOLEAN");

			Map<String,Map<String,String>> currentZRMetaData = new HashMap<String,Map<String,String>>();
			String moduleName = null;

			for (int i=0; i<moduleList.getLength(); i++) {
				moduleName = moduleList.item(i).getAttributes().getNamedItem("TABLE_NAME").getNodeValue();
				NodeList columns = ((Element)moduleList.item(i)).getElementsByTagName("ZCOLUMN");
				columnsMap = new HashMap<String, String>();
				for (int j=0; j<columns.getLength(); j++) {
					NamedNodeMap columnAttributes = columns.item(j).getAttributes();
					// The __ZDBID column is never recorded.
					if(!columnAttributes.getNamedItem("COLUMN_NAME").getNodeValue().equals("__ZDBID")){
						columnsMap.put(columnAttributes.getNamedItem("COLUMN_NAME").getNodeValue(), zrDatatypes.get(Integer.parseInt(columnAttributes.getNamedItem("DATA_TYPE").getNodeValue())));
					}
				}
				// A repeated TABLE_NAME replaces the earlier column map.
				currentZRMetaData.put(moduleName, columnsMap);
			}
			// Written only after every node is parsed, so a failure partway leaves the helpdesk's
			// previous metadata untouched; success replaces it whole.
			zrMetaData.put(MDHThreadLocal.getHelpdesk(), currentZRMetaData);
		}
		catch (Exception exp) {
			exp.printStackTrace();
			logger.log(Level.INFO, "Error when processing Document metadata");
		}
	}

	/**
	 * True only when loadModules has recorded moduleName for the current helpdesk; names match
	 * exactly, and a helpdesk never loaded is logged and gives false.
	 */
	public boolean checkTableZRMetaData(String moduleName){
		
		Map<String,Map<String,String>> currentZRMetaData = zrMetaData.get(MDHThreadLocal.getHelpdesk());

		if(currentZRMetaData!=null){
			if(currentZRMetaData.get(moduleName) == null){
				return false;
			}
			else {
				return true;
			}
		}
		logger.log(Level.INFO, "Helpdesk's zrmetadata is empty Helpdesk ID : "+MDHThreadLocal.getHelpdesk().toString());
		return false;
	}

	/**
	 * True only when the table is recorded and the column maps to a non-null type label; a column
	 * whose DATA_TYPE code had no label gives false.
	 */
	public boolean checkColumnZRMetaData(String moduleName, String columnName){
		
		Map<String,Map<String,String>> currentZRMetaData = zrMetaData.get(MDHThreadLocal.getHelpdesk());

		if(currentZRMetaData!=null){
			if(currentZRMetaData.get(moduleName) == null){
				return false;
			}
			else if(currentZRMetaData.get(moduleName).get(columnName) == null){
				return false;
			}
			else {
				return true;
			}
		}
		logger.log(Level.INFO, "Helpdesk's zrmetadata is empty Helpdesk ID : "+MDHThreadLocal.getHelpdesk().toString());
		return false;
	}
	
	/**
	 * Removes a column from the module's file and from the cache. The file is parsed fresh, column
	 * elements under the table tag are matched by alias if they have one, else by name, ignoring
	 * case, and the file is rewritten even when no table tag or column matched.
	 */
	public void removeColumn(String moduleName, String tableName, String columnName) throws Exception {
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if (moduleObj == null) {
			throw new Exception ("Module '"+moduleName+"' is not found.");
		}
		Document doc = getDocumentObject(moduleObj.fileName);

		Element moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
		if (moduleTableTag != null) {
			NodeList modulesTag = moduleTableTag.getChildNodes();
			if (modulesTag.getLength() > 0) {
				int length          = modulesTag.getLength();
				Node nodeObj        = null;
				NamedNodeMap moduleAttrs = null;
				String tempColumnName = null;
				TableDetails tableObj = null;
				for (int i=0; i<length; i++) {
					nodeObj = modulesTag.item(i);
					if (nodeObj != null && nodeObj.getNodeType() == Node.ELEMENT_NODE) {
						moduleAttrs = nodeObj.getAttributes();
						tempColumnName = null;
						if (moduleAttrs.getNamedItem("alias") != null) {
							tempColumnName = moduleAttrs.getNamedItem("alias").getNodeValue();
						} else {
							tempColumnName = moduleAttrs.getNamedItem("name").getNodeValue();
						}
						// On a match the cached table must exist; otherwise an exception is thrown
						// before the DOM node is removed and before the file is written, so file
						// and cache still agree.
						if (columnName.equalsIgnoreCase(tempColumnName)) { /** Column found. */
							if (moduleObj == null) throw new Exception("Module '"+moduleName+"' not found.");
							tableObj = moduleObj.tableDetails.get(tableName);
							if (tableObj == null) throw new Exception("Table '"+tableName+"' not found.");
							nodeObj.getParentNode().removeChild(nodeObj);
							// The cache key is the spelling found in the file, the same
							// alias-or-name key getTableDetails used when it built the column map.
							tableObj.columns.remove(tempColumnName);
						}
					}
				}
			}
		}
		convertDocument2XML(doc, moduleObj.fileName);
	}

	/**
	 * Scans only direct children of the table tag and returns the first element whose name, or
	 * failing that whose alias, equals columnName ignoring case; null when the module, the table
	 * or the column is absent.
	 */
	private Element getTableColumnTag(Document doc, String moduleName, String tableName, String columnName) throws Exception {
		Element moduleTag = getModuleTableTag(doc, moduleName, tableName);
		if (moduleTag != null) {
			NodeList modulesTag = moduleTag.getChildNodes();
			if (modulesTag.getLength() > 0) {
				int length          = modulesTag.getLength();
				Node nodeObj        = null;
				NamedNodeMap moduleAttrs = null;
				for (int i=0; i<length; i++) {
					nodeObj = modulesTag.item(i);
					if (nodeObj != null && nodeObj.getNodeType() == Node.ELEMENT_NODE) {
						moduleAttrs = nodeObj.getAttributes();
						if (moduleAttrs.getNamedItem("name") != null && columnName.equalsIgnoreCase(moduleAttrs.getNamedItem("name").getNodeValue())) {
							return (Element)nodeObj;
						} else if (moduleAttrs.getNamedItem("alias") != null && columnName.equalsIgnoreCase(moduleAttrs.getNamedItem("alias").getNodeValue())) {
							return (Element)nodeObj;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Scans the module tag's direct children. The name attribute is passed through
	 * getDynamicTableName before comparing, matching the mapped names getTableDetails stores,
	 * while the alias is compared as written; both comparisons ignore case.
	 */
	private Element getModuleTableTag(Document doc, String moduleName, String tableName) throws Exception {
		Element moduleTag = getModuleTag(doc, moduleName);
		if (moduleTag != null) {
			NodeList modulesTag = moduleTag.getChildNodes();
			if (modulesTag.getLength() > 0) {
				int length          = modulesTag.getLength();
				Node nodeObj        = null;
				NamedNodeMap moduleAttrs = null;
				for (int i=0; i<length; i++) {
					nodeObj = modulesTag.item(i);
					if (nodeObj != null && nodeObj.getNodeType() == Node.ELEMENT_NODE) {
						moduleAttrs = nodeObj.getAttributes();
						if (moduleAttrs.getNamedItem("name") != null && tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName(moduleAttrs.getNamedItem("name").getNodeValue()))) {
							return (Element)nodeObj;
						} else if (moduleAttrs.getNamedItem("alias") != null && tableName.equalsIgnoreCase(moduleAttrs.getNamedItem("alias").getNodeValue())) {
							return (Element)nodeObj;
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Adds one table, using its name as alias, to an existing or new module, then declares every
	 * database column of that table in both the file and the cache.
	 */
	public void addNewTable(String moduleName, String tableName, String parentTable) throws Exception {
		TableDetails tableObj = new TableDetails();
		tableObj.name = tableName;
		tableObj.alias = tableName;
		tableObj.parenttable = parentTable;
		List<TableDetails> tableDetails = new ArrayList<TableDetails>(1);
		tableDetails.add(tableObj);
		// addNewTable goes through addNewModule, which rewrites the file and reloads it, so the
		// cache that addAllColumns queries next already holds the new table.
		addNewTable(moduleName, tableDetails);
		addAllColumns(moduleName, tableName);
	}


	/**
	 * Column names come from MetaDataUtil for the table element's raw name attribute. For each one
	 * a column tag is created if none matches by name or alias, and the cache gets a ColumnDetails
	 * whose name and alias are both the column name, replacing any entry under that key. The table
	 * must already be cached, else an exception is thrown before the file is written.
	 */
	public void addAllColumns(String moduleName, String tableName) throws Exception {
		ModuleDetails moduleObj = getModuleDetails(moduleName); 
		if (moduleObj == null) throw new Exception("Module '"+moduleName+"' is not found.");
		Document doc = getDocumentObject(moduleObj.fileName);
		Element moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
		if (moduleTableTag == null) {
			moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
		}
		if (moduleTableTag != null) {
			TableDetails tableObj = moduleObj.tableDetails.get(tableName);
			if (tableObj == null) throw new Exception("Table '"+tableName+"' is not found.");
			List<String> allColumns =  MetaDataUtil.getTableDefinitionByName(moduleTableTag.getAttributes().getNamedItem("name").getNodeValue()).getColumnNames();
			ColumnDetails columnObj = null;
			Element columnTag = null;
			for (String tmpColumn : allColumns) {
				columnTag = getTableColumnTag(doc, moduleName, tableName, tmpColumn);
				if (columnTag == null) {
					columnTag = createColumnTag(doc, moduleTableTag, tmpColumn, null);
				}
				updateColumnDetailCache(moduleName, tableName, new ColumnDetails(tmpColumn, tmpColumn));
			}
		}
		convertDocument2XML(doc, moduleObj.fileName);
	}

	/**
	 * Adds or updates column tags for one table and puts each ColumnDetails into the cache under
	 * its alias, or its name when there is no alias. Existing tags only gain attributes: isStatic
	 * true, replace and with as a pair, metaInfo, defaultVal or lookup false, ignoreError true and
	 * formulaColumn; nothing already in the file is removed. Throws when the module is unknown; an
	 * unknown table rewrites the file unchanged.
	 */
	public void addNewColumn(String moduleName, String tableName, List<ColumnDetails> columnDetails) throws Exception {
		ModuleDetails moduleObj = getModuleDetails(moduleName); 
		if (moduleObj != null) {
			Document doc = getDocumentObject(moduleObj.fileName);
			Element moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
			if (moduleTableTag != null) {
				Element columnTag = null;
				for (ColumnDetails colObj : columnDetails) {
					columnTag = getTableColumnTag(doc, moduleName, tableName, colObj.alias == null ? colObj.name : colObj.alias);
					if (columnTag == null) {
						columnTag = createColumnTag(doc, moduleTableTag, colObj);
					} else {
						if (colObj.isStatic) {
							columnTag.setAttribute("isStatic", "true");
						}
						if(colObj.replace != null && colObj.replaceWith != null) {
							columnTag.setAttribute("replace", colObj.replace);
							columnTag.setAttribute("with", colObj.replaceWith);
						}
						if(colObj.metaInfo == false) {
							columnTag.setAttribute("metaInfo", "false");
						}
						if(colObj.defaultVal == false){
							columnTag.setAttribute("defaultVal","false");
						}
						if(colObj.lookup == false){
							columnTag.setAttribute("lookup","false");
						}
						if(colObj.ignoreError == true){
							columnTag.setAttribute("ignoreError", "true");
						}
						if(colObj.formulaColumn != null){
							columnTag.setAttribute("formulaColumn", colObj.formulaColumn);
						}
					}
					updateColumnDetailCache(moduleName, tableName, colObj);
				}
			}
			convertDocument2XML(doc, moduleObj.fileName);
		} else {
			throw new Exception ("Module '"+moduleName+"' is not found.");
		}
	}

	/**
	 * Puts colObj into the cached table under its alias or name. A table absent from the cache is
	 * created empty, with no name, under tableName, and a null column map is replaced by an
	 * insertion-ordered one.
	 */
	private void updateColumnDetailCache(String moduleName, String tableName, ColumnDetails colObj) throws Exception {
		ModuleDetails moduleObj = getModuleDetails(moduleName); 
		if (moduleObj != null) {
			TableDetails tableObj = moduleObj.tableDetails.get(tableName);
			if (tableObj == null) {
				tableObj = new TableDetails();
				moduleObj.tableDetails.put(tableName, tableObj);
			}
			if (tableObj.columns == null) tableObj.columns = new LinkedHashMap<String, ColumnDetails>();
			tableObj.columns.put(colObj.alias == null ? colObj.name : colObj.alias, colObj);
		} else {
			throw new Exception ("Module '"+moduleName+"' is not found.");
		}
	}

	/**
	 * Does nothing, and leaves the file untouched, when the cached module has no table under
	 * tableName; otherwise the table tag is removed from the file if present and the cache entry
	 * is dropped after the file is written.
	 */
	public void removeTable(String moduleName, String tableName) throws Exception {
		ModuleDetails moduleObj = getModuleDetails(moduleName); 
		if (moduleObj == null) {
			throw new Exception ("Module '"+moduleName+"' is not found.");
		}
		TableDetails tableObj = moduleObj.tableDetails.get(tableName);
		if (tableObj != null) {
			Document doc = getDocumentObject(moduleObj.fileName);
			Element moduleTag = getModuleTableTag(doc, moduleName, tableName);
			if (moduleTag != null) {
				moduleTag.getParentNode().removeChild(moduleTag);
			}
			convertDocument2XML(doc, moduleObj.fileName);
			moduleObj.tableDetails.remove(tableName);
		}
	}

	public void addNewTable(String moduleName, List<TableDetails> tableDetails) throws Exception {
		addNewModule(null, moduleName, tableDetails, true);
	}

	/**
	 * Resolves fileName under the relationship folder.
	 */
	public void removeModule(String fileName, String moduleName) throws Exception {
		removeModule(fileName, moduleName, null);
	}
	/**
	 * With dir null, fileName is taken relative to the relationship folder; with any dir value
	 * fileName is used as given and dir itself is not read further.
	 */
	public void removeModule(String fileName, String moduleName, String dir) throws Exception {
		if (dir == null) {
			fileName = relationship_path + File.separator + fileName;
		}
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if (moduleObj != null) {
			// getModuleDetails may have matched on jsonname, so the real module name is used for
			// the DOM lookup and for the cache key removed below.
			moduleName = moduleObj.name;
			Document doc = getDocumentObject(fileName);
			Element moduleTag = getModuleTag(doc, moduleName);
			if (moduleTag != null) {
				moduleTag.getParentNode().removeChild(moduleTag);
			}
			convertDocument2XML(doc, fileName);
			getModuleDetailsMap().remove(moduleName);
		} else {
			throw new Exception ("Module name '"+moduleName+"' is not found.");
		}
	}

	public void addNewModule(String fileName, String moduleName, List<TableDetails> tableDetails) throws Exception {
		addNewModule(fileName, moduleName, tableDetails, true);
	}

	/**
	* @param moduleName Name of the module
	* @param tableDetails Details of the tables to be added
	* @param useExistingModuleName use existing module name and add the table to it
	*/
	public void addNewModule(String fileName, String moduleName, List<TableDetails> tableDetails, Boolean useExistingModuleName) throws Exception {
		addNewModule(fileName, moduleName, tableDetails, useExistingModuleName, null);
	}

	/**
	 * Creates a module, or adds tables to an existing one, in both the XML file and the cache. For
	 * a new module the first entry of tableDetails is the base table, and its primary-key column
	 * is looked up among that entry's columns. Absent module, table and column tags are appended
	 * while existing ones are left as they are, then the file is written and reparsed so the cache
	 * reflects the whole file.
	 */
	public void addNewModule(String fileName, String moduleName, List<TableDetails> tableDetails, Boolean useExistingModuleName, String dir) throws Exception {
		// A dir value means fileName is already a full path; otherwise a given name is resolved
		// under the relationship folder.
		if (dir == null && fileName != null) {
			fileName = relationship_path + File.separator + fileName;
		}
		ModuleDetails moduleObj = getModuleDetails(moduleName); 
		// useExistingModuleName is unboxed here, so it must be non-null; with false, an existing
		// module is an error.
		if (moduleObj != null && !useExistingModuleName) {
			throw new Exception ("Module '"+moduleName+"' is already exists.");
		} else if (moduleObj == null) {
			moduleObj = new ModuleDetails();
			moduleObj.name = moduleName;
			moduleObj.fileName = fileName;
			TableDetails baseTableObj = tableDetails.get(0);
			moduleObj.baseTable = baseTableObj.name;
			// The base table's first primary-key column is matched against the column names listed
			// for it; when the table is unknown to MetaDataUtil or lists no columns, pkcolumnObj
			// stays null.
			TableDefinition tdObj = MetaDataUtil.getTableDefinitionByName(moduleObj.baseTable);
			if (tdObj != null && baseTableObj.columns != null) {
				String basePKColumn = (String)tdObj.getPrimaryKey().getColumnList().get(0);
				ColumnDetails colObj = null;
				Iterator itr = baseTableObj.columns.keySet().iterator();
				while (itr.hasNext()) {
					colObj = baseTableObj.columns.get((String)itr.next());
					if (colObj.name.equals(basePKColumn)) {
						moduleObj.pkcolumnObj = colObj;
						break;
					}
				}
			}
			// Marking it false makes the new module get registered in the cache below.
			useExistingModuleName = false;
		}
		// fileName is null here when no file name was given.
		if (fileName == null) {
			fileName = moduleObj.fileName;
		}
		// The cached module briefly holds only the tables passed in; the reload at the end
		// replaces the module with everything the file declares.
		Map<String, TableDetails> allTableObjs = new LinkedHashMap<String, TableDetails>((int)tableDetails.size());
		moduleObj.tableDetails = allTableObjs;
		if (!useExistingModuleName) {
			getModuleDetailsMap().put(moduleName, moduleObj);
		}
		// The document is read from the module's stored path, which for a new module is the
		// resolved fileName.
		Document doc = getDocumentObject(moduleObj.fileName);
		Element moduleTag = getModuleTag(doc, moduleName);
		if (moduleTag == null) {
			Element modulesTag = (Element)doc.getElementsByTagName("modules").item(0);
			moduleTag = createModuleTag(doc, modulesTag, moduleName);
		}
		TableDetails tableObj = null;
		Element tableTag = null;
		Iterator it;
		for (Iterator<TableDetails> itr = tableDetails.iterator(); itr.hasNext(); ) {
			tableObj = itr.next();
			// Tables are found by alias when set, else by name; an existing table tag is reused
			// and its attributes are not changed.
			tableTag = getModuleTableTag(doc, moduleName, tableObj.alias == null ? tableObj.name : tableObj.alias);
			if (tableTag == null) {
				tableTag = createTableTag(doc, moduleTag, tableObj);
			}
			allTableObjs.put(tableObj.alias == null ? tableObj.name : tableObj.alias, tableObj);
			Map<String, ColumnDetails> columnDetails = tableObj.columns;
			if (columnDetails != null) {
				String columnName = null;
				Element columnTag = null;
				ColumnDetails columnObj = null;
				for (it = columnDetails.keySet().iterator(); it.hasNext(); ) {
					columnObj = columnDetails.get((String)it.next());
					columnTag = getTableColumnTag(doc, moduleName, tableObj.alias == null ? tableObj.name : tableObj.alias, columnObj.alias == null ? columnObj.name : columnObj.alias);
					if (columnTag == null) {
						columnTag = createColumnTag(doc, tableTag, columnObj);
					}
				}
			}
		}

		convertDocument2XML(doc, fileName);
		// Reparsing under the thread's current helpdesk replaces the cached entry of every module
		// in the file; a null result means the parse failed and is turned into an exception.
		if (loadConfigurationData(new File(fileName), MDHThreadLocal.getHelpdesk()) == null) {
			throw new Exception("Error when reloading "+fileName);
		}
	}

	/**
	 * Overwrites xml_file with the whole document, serialized as indented UTF-8 XML.
	 */
	private void convertDocument2XML(Document doc, String xml_file) throws Exception {
		Source source = new DOMSource(doc);
		Result result = new StreamResult(xml_file);
		
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		
		transformer.transform(source, result);
	}

	/**
	 * Builds a table element appended as the last child of element. The join attributes (alias,
	 * join, joinwith, subset, isdynamictable, allowedvalues, one2many) are written only for a
	 * table with a parent, and one2many is then always explicit as yes or no. Other attributes are
	 * written only when set, with timeBound written only when false.
	 */
	private Element createTableTag(Document doc, Element element, TableDetails tableObj) throws Exception {
		Element child = doc.createElement("table");
		child.setAttribute("name", tableObj.name);
		child.setAttribute("isbundled", "no");
		if (tableObj.parenttable != null) {
			if (tableObj.parenttable != null) {
				child.setAttribute("parenttable", tableObj.parenttable);
			}
			if (tableObj.alias != null) {
				child.setAttribute("alias", tableObj.alias);
			}
			if (tableObj.join != null) {
				child.setAttribute("join", tableObj.join);
			}
			if (tableObj.joinwith != null) {
				child.setAttribute("joinwith", tableObj.joinwith);
			}
			if (tableObj.createsubset) {
				child.setAttribute("subset", "yes");
			}
			if (tableObj.isDynamicTable) {
				child.setAttribute("isdynamictable", "yes");
			}
			if (!tableObj.hasAllowedValues) {
				child.setAttribute("allowedvalues", "no");
			}
			if (tableObj.one2many) {
				child.setAttribute("one2many", "yes");
			} else {
				child.setAttribute("one2many", "no");
			}
		}

		if(tableObj.jsonname != null){
			child.setAttribute("jsonname", tableObj.jsonname);
		}

		if (tableObj.pkColumn != null) {
			child.setAttribute("pkColumn", tableObj.pkColumn);
		}
		
		if (tableObj.matchingCols != null) {
			child.setAttribute("matchingcols", tableObj.matchingCols);
		}

		if (tableObj.parentIDExists != null) {
			child.setAttribute("parentIDExists", tableObj.parentIDExists);
		}
		
		if(tableObj.regularSyncCriteria != null){
			child.setAttribute("regularSyncCriteria", tableObj.regularSyncCriteria);
		}
		if(tableObj.fullSyncCriteria != null){
			child.setAttribute("fullSyncCriteria", tableObj.fullSyncCriteria);
		}

		if(tableObj.isRecording != null){
			child.setAttribute("isRecording", tableObj.isRecording);
		}
		
		if(tableObj.description != null){
			child.setAttribute("description", tableObj.description);
		}
		if(tableObj.parentModule != null){
			child.setAttribute("parentModule", tableObj.parentModule);
		}
		
		if(tableObj.createdTime != null){
			child.setAttribute("createdTime", tableObj.createdTime);
		}
		
		if(tableObj.dependency != null){
			child.setAttribute("dependency", tableObj.dependency);
		}
		
		if(tableObj.nonAppTables != null){
			child.setAttribute("nonAppTables", tableObj.nonAppTables);
		}
		
		if(tableObj.timeBound != true ){
			child.setAttribute("timeBound", ""+tableObj.timeBound);
		}
					
		if(tableObj.isTemplateTable != null ){
			child.setAttribute("isTemplateTable", ""+tableObj.isTemplateTable);
		}

		if(tableObj.uniqueColumns != null ){
			child.setAttribute("uniqueColumns", ""+tableObj.uniqueColumns);
		}
		
		if(tableObj.query != null ){
			child.setAttribute("query", ""+tableObj.query);
		}

		if(tableObj.hugeDataDump != null ){
			child.setAttribute("hugeDataDump", ""+tableObj.hugeDataDump);
		}
		
		element.appendChild(child);
		return child;
	}

	/**
	 * Minimal column element with isbundled=no; the alias attribute is added only when given, and
	 * addAllColumns calls it with a null alias.
	 */
	private Element createColumnTag(Document doc, Element element, String columnName, String columnAlias) throws Exception {
		Element child = doc.createElement("column");
		child.setAttribute("name", columnName);
		child.setAttribute("isbundled", "no");
		if (columnAlias != null) {
			child.setAttribute("alias", columnAlias);
		}
		element.appendChild(child);
		return child;
	}

	/**
	 * Writes a column element from colObj, adding each flag attribute only in the case
	 * getTableDetails reacts to, for example lookup only when false and isStatic only when true.
	 */
	private Element createColumnTag(Document doc, Element element, ColumnDetails colObj) throws Exception {
		String columnName   = colObj.name;              
		String columnAlias  = colObj.alias;
		String inputField   = colObj.inputField;
		String inputType    = colObj.type;
		String displayName =  colObj.displayname;
		String hide 		=	colObj.hide;
		String replace 		=	colObj.replace;
		String replaceWith	=	colObj.replaceWith;
		String tempName = colObj.tempName;

		Element child = doc.createElement("column");
		child.setAttribute("name", columnName);
		child.setAttribute("isbundled", "no");
		if (columnAlias != null) {
			child.setAttribute("alias", columnAlias);
			// The alias doubles as display name unless displayname is set, which overrides it; for
			// alias Owner and no displayname the tag gets displayname=Owner.
			child.setAttribute("displayname", columnAlias);
		}
		if (displayName != null) {
			child.setAttribute("displayname", displayName);
		}
		if (inputField != null) {
			// Only the presence is recorded as yes; getTableDetails then sets inputField to the
			// column's alias or name, not to the value held here.
			child.setAttribute("isinputfield", "yes");
		}        
		if (inputType != null) {
			child.setAttribute("type", inputType);
		}
		if(colObj.jsonname != null){
			child.setAttribute("jsonname", colObj.jsonname);
		}
		if(colObj.hide != null){
			child.setAttribute("hide", colObj.hide);
		}
		if(replace != null && replaceWith != null) {
			child.setAttribute("replace", replace);
			child.setAttribute("with", replaceWith);
		}
		if(colObj.isStatic) {
			child.setAttribute("isStatic", "true");
		}

		if(colObj.defaultVal == false){
			child.setAttribute("defaultVal","false");
		}
		if(colObj.lookup == false){
			child.setAttribute("lookup","false");
		}
		if(colObj.ignoreError == true){
			child.setAttribute("ignoreError", "true");
		}
		if(colObj.formulaColumn != null){
			child.setAttribute("formulaColumn", colObj.formulaColumn);
		}
		if(colObj.metaInfo == false) {
			child.setAttribute("metaInfo", "false");
		}
		
		if(tempName != null) {
			child.setAttribute("tempName", tempName);
		}
		
		element.appendChild(child);
		return child;
	}

	/**
	 * Creates an empty module element with isbundled=no and appends it to the modules element.
	 */
	private Element createModuleTag(Document doc, Element element, String moduleName) throws Exception {
		Element child = doc.createElement("module");
		child.setAttribute("name", moduleName);
		child.setAttribute("isbundled", "no");
		element.appendChild(child);
		return child;
	}

	/**
	 * Looks at direct children of the first modules element and returns the first whose name
	 * equals moduleName ignoring case; aliases and jsonname are not considered. A document without
	 * a modules element throws here.
	 */
	private Element getModuleTag(Document doc, String moduleName) throws Exception {
		NodeList modulesTag = doc.getElementsByTagName("modules").item(0).getChildNodes();
		if (modulesTag.getLength() > 0) {
			int length          = modulesTag.getLength();
			Node nodeObj        = null;
			NamedNodeMap moduleAttrs      = null;
			for (int i=0; i<length; i++) {
				nodeObj = modulesTag.item(i);
				if (nodeObj != null && nodeObj.getNodeType() == Node.ELEMENT_NODE) {
					moduleAttrs = nodeObj.getAttributes();
					if (moduleAttrs.getNamedItem("name") != null && moduleName.equalsIgnoreCase(moduleAttrs.getNamedItem("name").getNodeValue())) {
						return (Element)nodeObj;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Parses an XML file with a resolver that answers every external entity with the contents of
	 * localhost.dtd in the working directory, creating that file empty when it does not exist, so
	 * DOCTYPE references are read from that local file.
	 */
	private Document getDocumentObject(String fileName) throws Exception {
		DocumentBuilderFactory docFactory = null;
		DocumentBuilder docBuilder = null;
		docFactory = DocumentBuilderFactory.newInstance();
		docBuilder = docFactory.newDocumentBuilder();
		docBuilder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				try {
					new File("localhost.dtd").createNewFile();
					return new InputSource(new FileInputStream("localhost.dtd")); 
				} catch(Exception e) { e.printStackTrace(); }
				return null;
			}
		});
		// When fileName does not exist, a skeleton with an empty modules element is written at
		// relationship_path joined with fileName, and fileName is then parsed; for a name already
		// prefixed with relationship_path, as addNewModule passes, both paths resolve to the same
		// file.
		if (!new File(fileName).exists()) {
			new File(relationship_path + File.separator + fileName).createNewFile();
			PrintWriter writer = new PrintWriter(relationship_path + File.separator + fileName, "UTF-8");
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			writer.println("<modules>");
			writer.println("</modules>");
			writer.close();
		}
		return docBuilder.parse(fileName);
	}

	/**
	 * Registers or replaces a module for the thread's helpdesk, falling back to the default
	 * helpdesk.
	 */
	protected void setModuleDetails(String moduleName, ModuleDetails moduleObj) throws Exception {
		getModuleDetailsMap().put(moduleName, moduleObj);
	}

	/**
	 * Removes a module of the thread's helpdesk by name, or by jsonname when no module has that
	 * name; no default-helpdesk fallback is applied, and an unmatched name removes nothing.
	 */
	protected void removeModuleDetails(String moduleName) throws Exception {
		Map<String, ModuleDetails> portalModuleDetails = moduleDetails.get(MDHThreadLocal.getHelpdesk());
		ModuleDetails moduleObj = portalModuleDetails.get(moduleName);
		if (moduleObj == null) {
			String tempModuleName = null;
			for (Iterator<String> itr = portalModuleDetails.keySet().iterator(); itr.hasNext(); ) {
				tempModuleName = itr.next();
				moduleObj = portalModuleDetails.get(tempModuleName);
				if (moduleName.equals(moduleObj.jsonname)) {
					moduleName = tempModuleName;
					break;
				}
			}
		}
		portalModuleDetails.remove(moduleName);
	}

	/**
	 * Finds a module of the current helpdesk by exact name, else the first module whose jsonname
	 * equals moduleName; null when neither matches.
	 */
	public ModuleDetails getModuleDetails(String moduleName) throws Exception {
		Map<String, ModuleDetails> portalModuleDetails = getModuleDetailsMap();
		ModuleDetails moduleObj = portalModuleDetails.get(moduleName);
		if (moduleObj == null) {
			for (Iterator<String> itr = portalModuleDetails.keySet().iterator(); itr.hasNext(); ) {
				moduleObj = portalModuleDetails.get((String)itr.next());
				if (moduleName.equals(moduleObj.jsonname)) {
					return moduleObj;
				}
			}
			return null;
		}
		return moduleObj;
	}

	public List<String> getAllDisplayColumns(String moduleName) throws Exception {
		return getAllDisplayColumns(moduleName, null, false);
	}

	public List<String> getAllDisplayColumns(String moduleName, String tableAlias) throws Exception {
		return getAllDisplayColumns(moduleName, tableAlias, false);
	}

	/**
	 * Collects keys of columns that have a display name. Without tableAlias every cached table is
	 * scanned in file order; with one, that table and all its descendants via
	 * updateChildTableColumns. fetchOneToOneColumns drops one-to-many tables and, in the full
	 * scan, any table whose parent was already dropped.
	 */
	public List<String> getAllDisplayColumns(String moduleName, String tableAlias, boolean fetchOneToOneColumns) throws Exception {
		List<String> displayColumnDetails = new ArrayList<String>();
		ModuleDetails moduleObj = getModuleDetails(moduleName); 
		if (moduleObj == null) throw new Exception("Module not found : "+moduleName);

		Map<String, TableDetails>  tableDetails = moduleObj.tableDetails;
		TableDetails   tableObj  = null;
		ColumnDetails  colObj	= new ColumnDetails();
		String  columnName = null;

		if (tableAlias == null) {
			List one2manyTables = new ArrayList();
			for (Iterator it = tableDetails.keySet().iterator(); it.hasNext(); ) {
				tableObj = tableDetails.get((String)it.next());
				// Descendants are dropped only when the parent was seen first, which holds when
				// parents precede children in the file; for example A marked one2many, then B
				// whose parenttable equals A's alias, skips both.
				if (fetchOneToOneColumns && (tableObj.one2many || one2manyTables.contains(tableObj.parenttable))) {
					one2manyTables.add(tableObj.alias);
					continue;
				}
				Map<String, ColumnDetails> columnDetails = tableObj.columns;
				if (columnDetails != null) {
					for (Iterator itr = columnDetails.keySet().iterator(); itr.hasNext(); ) {
						columnName = (String)itr.next();
						colObj = columnDetails.get(columnName);
						if (colObj.displayname != null) {
							displayColumnDetails.add(columnName); 
						} 
					}
				}
			}
			one2manyTables = null;
		} else {
			tableObj = tableDetails.get(tableAlias);
			if (tableObj != null) {
				Map<String, ColumnDetails> columnDetails = tableObj.columns; 
				if (columnDetails != null) {
					Iterator itr;
					for (itr = columnDetails.keySet().iterator(); itr.hasNext(); ) {
						columnName = (String)itr.next();
						colObj = columnDetails.get(columnName);
						if (colObj.displayname != null) {
							displayColumnDetails.add(columnName); 
						} 
					}
				}
				updateChildTableColumns(tableAlias, tableDetails, displayColumnDetails, fetchOneToOneColumns); 
			}
		}
		return displayColumnDetails;
	}


	/**
	 * Depth-first walk: each table whose parenttable equals baseTable exactly contributes its
	 * displayed columns, then its own children. With fetchOneToOneColumns a one-to-many child is
	 * skipped along with its whole subtree.
	 */
	private void updateChildTableColumns(String baseTable, Map<String, TableDetails> tableDetails, List displayColumnDetails, boolean fetchOneToOneColumns) throws Exception{
		TableDetails   tableObj  = null;
		ColumnDetails  colObj	= null;
		String columnName = null;
		for (Iterator it = tableDetails.keySet().iterator(); it.hasNext(); ) {
			tableObj = tableDetails.get((String)it.next());
			if (tableObj.parenttable == null || !tableObj.parenttable.equals(baseTable) || (fetchOneToOneColumns && tableObj.one2many)) {
				continue;
			}
			Map<String, ColumnDetails> columnDetails = tableObj.columns; 
			String childTableName = tableObj.alias == null ? tableObj.name : tableObj.alias;
			if (columnDetails != null) {
				for (Iterator itr = columnDetails.keySet().iterator(); itr.hasNext(); ) {
					columnName = (String)itr.next();
					colObj = columnDetails.get(columnName);
					if (colObj.displayname != null) {
						displayColumnDetails.add(columnName); 
					} 
				}
			}
			updateChildTableColumns(childTableName, tableDetails, displayColumnDetails, fetchOneToOneColumns);
		}
	}

	/**
	 * Reads name/role pairs from the child elements of the first permissions element that has any
	 * child nodes and returns at once, so later permissions elements are ignored. Children lacking
	 * either attribute are skipped, and a repeated name keeps the last role.
	 */
	private Map getPermissions(NodeList permissions) throws Exception{
		Map<String, String> permissionDetails = new LinkedHashMap<String, String>();
		int totalPermissions = permissions.getLength(); 
		if (totalPermissions > 0) {
			Node permissionNode = null;
			NodeList columnObj = null;
			String columnName = null;  
			String name = null;
			String role = null;
			NamedNodeMap attrs = null;
			for (int i=0; i<totalPermissions; i++) {
				permissionNode = permissions.item(i);
				if (permissionNode.getNodeType() == Node.ELEMENT_NODE) {
					columnObj = permissionNode.getChildNodes();
					if (columnObj == null) continue;
					int totalPermission = columnObj.getLength(); 
					if (totalPermission > 0) {
						name = "name";
						role = "role";
						Node nodeObj = null;
						for (int j=0; j<totalPermission; j++) {
							nodeObj = columnObj.item(j);
							if (nodeObj.getNodeType() == Node.ELEMENT_NODE) {
								attrs = nodeObj.getAttributes();
								if (attrs.getNamedItem(name) != null && attrs.getNamedItem(role) != null) {
									permissionDetails.put(attrs.getNamedItem(name).getNodeValue(), attrs.getNamedItem(role).getNodeValue()); 
								}
							}
						}
						return permissionDetails;
					}
				}
			}
		}
		return permissionDetails;
	}


	/**
	 * Parses one module's table elements into a map with three entries: TABLE_DETAILS (alias to
	 * TableDetails plus a BASE_TABLE entry for the first table), SUBSET_DETAILS from
	 * getSubSetDetails, and PK_COLUMN_OBJ, the base table column matching its first primary-key
	 * column. Tables are read in document order, which matters because a child's relationship can
	 * only be inferred once its parent is in the map.
	 */
	private Map getTableDetails(NodeList tableList, NodeList updateRuleList) throws Exception {
		int totalTable = tableList.getLength(); 
		Map<String,TableDetails> tableDetails = new LinkedHashMap<String,TableDetails>(); 
		ColumnDetails baseTablePKColumn = null;
		if (totalTable > 0) {
			Node tableNode       = null;
			NamedNodeMap attributes    = null;
			TableDetails tableObj      = null;
			String tableName      = null;
			String attributeName  = null;
			String baseTable      = null;
			// Attribute names read from table and column elements.
			String name    = "name";
			String alias   = "alias";
			String parenttable = "parenttable";
			String updaterules = "updaterules";
			String join = "join";
			String joinwith = "joinwith";
			String type = "type";
			String one2many = "one2many";
			String subset   = "subset";
			String dvhpattern  = "dvhpattern";
			String inputField  = "isinputfield";
			String isdynamictable = "isdynamictable";
			String ismandatoryjoin = "ismandatoryjoin";
			String displayname = "displayname";
			String jsonname    = "jsonname";
			String inverse_jsonname    = "inverse_jsonname";
			String dbvalidation = "dbvalidation";
			String regex = "regex";
			String allowedvalues = "allowedvalues";
			String isenddate = "isenddate";
			String hide = "hide";
			String hugeDataDump = "hugeDataDump";
			String replace = "replace";
			String replaceWith = "with";
			String pgquery = "pgquery";
			String msquery = "msquery";
			String isStatic = "isStatic";
			String nonAppTables = "nonAppTables";
			String timeBound = "timeBound";
			String metaInfo = "metaInfo";
			String isTemplateTable = "isTemplateTable";
			String defaultVal = "defaultVal";
			String tempName = "tempName";
			for (int i=0; i<totalTable; i++) {
				tableNode = tableList.item(i);
				if (tableNode.getNodeType() == Node.ELEMENT_NODE) {
					attributes = tableNode.getAttributes();
					if (attributes.getNamedItem(name) != null) {
						tableObj = new TableDetails();
						// The name is mapped through getDynamicTableName and the alias falls back
						// to that mapped name, so the alias is never null and becomes the map key
						// below.
						tableObj.name   = MDHSettings.getInstance().getDynamicTableName(attributes.getNamedItem(name).getNodeValue());
						tableObj.alias  = attributes.getNamedItem(alias) == null ? tableObj.name : attributes.getNamedItem(alias).getNodeValue();
						tableObj.jsonname = attributes.getNamedItem(jsonname) == null ? null : attributes.getNamedItem(jsonname).getNodeValue();
						tableObj.inverse_jsonname = attributes.getNamedItem(inverse_jsonname) == null ? null : attributes.getNamedItem(inverse_jsonname).getNodeValue();
						tableObj.parenttable = attributes.getNamedItem(parenttable) == null ? null : MDHSettings.getInstance().getDynamicTableName(attributes.getNamedItem(parenttable).getNodeValue());

						// Any value other than no, ignoring case, counts as true;
						// isdynamictable="false" therefore sets isDynamicTable to true.
						tableObj.isDynamicTable = attributes.getNamedItem(isdynamictable) == null || attributes.getNamedItem(isdynamictable).getNodeValue().equalsIgnoreCase("no") ? false : true;
						tableObj.isMandatoryJoin = attributes.getNamedItem(ismandatoryjoin) == null || attributes.getNamedItem(ismandatoryjoin).getNodeValue().equalsIgnoreCase("no") ? false : true;

						if (attributes.getNamedItem(updaterules) != null) {
							tableObj.updaterules = getUpdateRules(updateRuleList, attributes.getNamedItem(updaterules).getNodeValue());
						}

						tableObj.join = attributes.getNamedItem(join) == null ? null : attributes.getNamedItem(join).getNodeValue();
						tableObj.joinwith = attributes.getNamedItem(joinwith) == null ? null : attributes.getNamedItem(joinwith).getNodeValue();
						tableName = tableObj.alias == null ? tableObj.name : tableObj.alias;
						tableObj.nonAppTables = attributes.getNamedItem(nonAppTables) == null ? null : attributes.getNamedItem(nonAppTables).getNodeValue();
						// A second table with the same key aborts the whole module, and
						// loadConfigurationData then drops the rest of the file.
						if (tableDetails.containsKey(tableName)) {
							throw new Exception ("Duplicate table name ["+tableName+"] found.");
						}

						// Runs before the table is put, so on the first table baseTable becomes
						// that table's key.
						if (tableDetails.get(baseTable) == null) {
							baseTable = tableName;
						}

						// Applied in order: subset=yes turns allowed values on, then an explicit
						// allowedvalues wins; subset=yes with allowedvalues=no leaves createsubset
						// true and hasAllowedValues false.
						if(attributes.getNamedItem(subset) != null && "yes".equalsIgnoreCase(attributes.getNamedItem(subset).getNodeValue())){
							tableObj.createsubset = true;
							tableObj.hasAllowedValues = true;
						}
						if(attributes.getNamedItem(allowedvalues) != null && "no".equalsIgnoreCase(attributes.getNamedItem(allowedvalues).getNodeValue())){
							tableObj.hasAllowedValues = false;
						}
						if(attributes.getNamedItem(allowedvalues) != null && "yes".equalsIgnoreCase(attributes.getNamedItem(allowedvalues).getNodeValue())){
							tableObj.hasAllowedValues = true;
						}
						if(attributes.getNamedItem(hugeDataDump) != null) {
							// Boolean.valueOf gives true only for the text true in any case; any
							// other text stores false.
							tableObj.hugeDataDump = Boolean.valueOf(attributes.getNamedItem(hugeDataDump).getNodeValue());
						}
						if(attributes.getNamedItem(timeBound) != null && "false".equalsIgnoreCase(attributes.getNamedItem(timeBound).getNodeValue())){
							tableObj.timeBound = false;
						}
						if(attributes.getNamedItem(isTemplateTable) != null && "true".equalsIgnoreCase(attributes.getNamedItem(isTemplateTable).getNodeValue())){
							tableObj.isTemplateTable = "true";
						}


						// A query is taken only when both variants are present; the active DB
						// server picks the mssql or postgres text, and a text containing '*' is
						// ignored, leaving query unset.
						if(attributes.getNamedItem(pgquery) != null && attributes.getNamedItem(msquery) != null){
							String dbserver = ReportUtil.getInstance().getActiveDBServer();
							if(dbserver != null) {
								if(dbserver.equals("mssql") && attributes.getNamedItem(msquery).getNodeValue().toString().indexOf('*') == -1){
									tableObj.query = attributes.getNamedItem(msquery).getNodeValue().toString();
								}else if(dbserver.equals("postgres") && attributes.getNamedItem(pgquery).getNodeValue().toString().indexOf('*') == -1){
									tableObj.query = attributes.getNamedItem(pgquery).getNodeValue().toString();
								}
							}
						}
						
						// An explicit one2many attribute decides; otherwise, for a child table,
						// the relationship is inferred from foreign and unique keys by
						// hasManyRelationship.
						if(attributes.getNamedItem(one2many) != null) {
							if("yes".equalsIgnoreCase(attributes.getNamedItem(one2many).getNodeValue())){
								tableObj.one2many = true;
							}
							else {
								tableObj.one2many = false;
							}
						} else if(tableObj.parenttable != null) {
							try{
								// The parent is looked up by its mapped name, so it must already
								// be in the map under an alias equal to that name; otherwise, or
								// when inference throws, continue skips this table entirely,
								// including its columns.
								if(tableDetails.get(tableObj.parenttable) == null) {
									continue;
								}
								tableObj.one2many = hasManyRelationship(tableDetails, tableObj);
							} catch(Exception e) {
								logger.log(Level.SEVERE, "Error ignored : "+e.getMessage());
								e.printStackTrace();
								continue;
							}

						} 
						// Stored before its columns are read, so a later child table can find it
						// as parent.
						tableDetails.put(tableName, tableObj);
						NodeList columnNodes    = tableNode.getChildNodes();
						int totalColumn         = columnNodes.getLength(); 
						Node nodeObj        = null;
						ColumnDetails column     = null;
						String columnName     = null;
						if (totalColumn > 0) {
							Map<String,ColumnDetails> columns = new LinkedHashMap<String,ColumnDetails>();
							NamedNodeMap colObjAttrs = null;
							for (int j=0; j<totalColumn; j++) {
								nodeObj = columnNodes.item(j);
								if (nodeObj.getNodeType() == Node.ELEMENT_NODE) {
									colObjAttrs = nodeObj.getAttributes();
									// A column element with name * or with no name expands to
									// every column MetaDataUtil lists for the table, keyed by
									// plain column name with no alias; these replace earlier
									// entries with the same key, while a later explicit column
									// with such a key fails the duplicate check.
									if (colObjAttrs.getNamedItem(name) != null && !"*".equals(colObjAttrs.getNamedItem(name).getNodeValue())) {
										column = new ColumnDetails();
										column.name = colObjAttrs.getNamedItem(name).getNodeValue();
										column.jsonname = colObjAttrs.getNamedItem(jsonname) == null ? null : colObjAttrs.getNamedItem(jsonname).getNodeValue();
										column.alias= colObjAttrs.getNamedItem(alias) == null ? null : colObjAttrs.getNamedItem("alias").getNodeValue(); 
										// The key is the alias when given, else the name;
										// inputField stores this key, not the attribute's value.
										columnName = column.alias == null ? column.name : column.alias;
										if(colObjAttrs.getNamedItem(inputField) != null && colObjAttrs.getNamedItem(inputField).getNodeValue().equalsIgnoreCase("yes")) {
											column.inputField = columnName;
										} 
										if(colObjAttrs.getNamedItem(dbvalidation) != null && colObjAttrs.getNamedItem(dbvalidation).getNodeValue().equalsIgnoreCase("yes")) {
											column.dbvalidation = Boolean.TRUE;
										}
										if(colObjAttrs.getNamedItem(regex) != null) {
											column.regex = colObjAttrs.getNamedItem(regex).getNodeValue();
										}
										if(colObjAttrs.getNamedItem(displayname) != null) {
											column.displayname = colObjAttrs.getNamedItem(displayname).getNodeValue();
										}
										if (colObjAttrs.getNamedItem(dvhpattern) != null) {
											column.dvhpattern = colObjAttrs.getNamedItem(dvhpattern).getNodeValue();
										}
										if (colObjAttrs.getNamedItem(type) != null) {
											column.type = colObjAttrs.getNamedItem(type).getNodeValue();
										}
										if (colObjAttrs.getNamedItem(hide) != null && "yes".equalsIgnoreCase(colObjAttrs.getNamedItem(hide).getNodeValue())) {
											column.hide = "yes";
										}
										if (colObjAttrs.getNamedItem(isenddate) != null && "yes".equalsIgnoreCase(colObjAttrs.getNamedItem(isenddate).getNodeValue())) {
											column.isenddate = Boolean.TRUE;
										}
										if (colObjAttrs.getNamedItem(replace) != null && colObjAttrs.getNamedItem(replaceWith)!= null) {
											column.replace = colObjAttrs.getNamedItem(replace).getNodeValue();
											column.replaceWith = colObjAttrs.getNamedItem(replaceWith).getNodeValue();
										}
										if(colObjAttrs.getNamedItem(isStatic) != null && "true".equalsIgnoreCase(colObjAttrs.getNamedItem(isStatic).getNodeValue())){
											column.isStatic = true;
										}
										if(colObjAttrs.getNamedItem(metaInfo) != null && "false".equalsIgnoreCase(colObjAttrs.getNamedItem(metaInfo).getNodeValue())){
											column.metaInfo = false;
										}
										if(colObjAttrs.getNamedItem(defaultVal) != null && "false".equalsIgnoreCase(colObjAttrs.getNamedItem(defaultVal).getNodeValue())){
											column.defaultVal = false;
										}
										if(colObjAttrs.getNamedItem("lookup") != null && "false".equalsIgnoreCase(colObjAttrs.getNamedItem("lookup").getNodeValue())){
											column.lookup = false;
										}
										if(colObjAttrs.getNamedItem("ignoreError") != null && "true".equalsIgnoreCase(colObjAttrs.getNamedItem("ignoreError").getNodeValue())){
											column.ignoreError = true;
										}
										if(colObjAttrs.getNamedItem("formulaColumn") != null){
											column.formulaColumn = colObjAttrs.getNamedItem("formulaColumn").getNodeValue();
										}
										
										if(colObjAttrs.getNamedItem(tempName) != null){
											column.tempName = colObjAttrs.getNamedItem(tempName).getNodeValue();
										}

										// A repeated column key aborts the module load.
										if (columns.containsKey(columnName)) {
											throw new Exception ("Duplicate column name/alias found : ["+columnName+"]");
										}
										columns.put(columnName, column);
									} else {
										List<String> allColumns =  MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnNames();
										for (String tmpColumn : allColumns) {
											column = new ColumnDetails();
											column.name = tmpColumn;
											columns.put(tmpColumn, column);
										}
									}
								}
							}
							// A table element with no child nodes keeps columns null.
							tableObj.columns = columns;
						}
						Map otherDetails = null;
						// Every attribute except the nine structural ones (name, alias,
						// parenttable, ismandatoryjoin, isdynamictable, updaterules, join,
						// joinwith, one2many) is copied as raw text into otherDetails, which stays
						// null when there are none; getValueOfAttribute and getParentModuleName
						// read pkColumn and parentModule from here.
						for (int j=0; j<attributes.getLength(); j++){
							attributeName = attributes.item(j).getNodeName();
							if (!name.equalsIgnoreCase(attributeName) && !alias.equalsIgnoreCase(attributeName) && !parenttable.equalsIgnoreCase(attributeName) && !ismandatoryjoin.equalsIgnoreCase(attributeName) && !isdynamictable.equalsIgnoreCase(attributeName) && !updaterules.equalsIgnoreCase(attributeName) && !join.equalsIgnoreCase(attributeName) && !joinwith.equalsIgnoreCase(attributeName) && !one2many.equalsIgnoreCase(attributeName)) {
								if (otherDetails == null) {
									otherDetails = new LinkedHashMap();
								}
								otherDetails.put(attributeName, attributes.item(j).getNodeValue());
							}
						}
						tableObj.otherDetails = otherDetails;
					}
				}
			}
			// BASE_TABLE points at the same object as the first table's alias entry, so
			// updateLeastTable and getSubSetDetails see the base table twice;
			// loadConfigurationData removes the marker afterwards.
			if (baseTable != null) {
				TableDetails baseTableDetails = tableDetails.get(baseTable);
				tableDetails.put("BASE_TABLE", baseTableDetails);
				if (baseTableDetails.columns != null) {
					ColumnDetails colObj = null;
					// Only the first primary-key column is matched, by column name rather than
					// alias.
					String basePKColumn = (String)MetaDataUtil.getTableDefinitionByName(baseTableDetails.name).getPrimaryKey().getColumnList().get(0);
					Iterator itr = baseTableDetails.columns.keySet().iterator();
					while (itr.hasNext()) {
						colObj = baseTableDetails.columns.get((String)itr.next());
						if (colObj.name.equals(basePKColumn)) {
							baseTablePKColumn = colObj;
							break;
						}
					}
				}
			}
		}
		updateLeastTable(tableDetails);
		Map<String, TableDetails> subsetDetails = getSubSetDetails(tableDetails);
		Map tableColumnDetails = new LinkedHashMap();
		tableColumnDetails.put("TABLE_DETAILS", tableDetails);
		tableColumnDetails.put("SUBSET_DETAILS", subsetDetails);
		tableColumnDetails.put("PK_COLUMN_OBJ", baseTablePKColumn);
		return tableColumnDetails;
	}

	/**
	 * Flags as least table each table that no other table names as its parent.
	 */
	private void updateLeastTable(Map<String, TableDetails> tableDetails) throws Exception {
		TableDetails tempObj = null;
		for (Iterator it = tableDetails.keySet().iterator(); it.hasNext(); ) {
			tempObj = tableDetails.get((String)it.next());
			if (isLeastTable(tableDetails, tempObj)) {
				tempObj.isLeastTable = true;
			}
		}
	}

	/**
	 * Compares the table's alias with every parenttable ignoring case; a table with no children
	 * returns true.
	 */
	private boolean isLeastTable(Map<String, TableDetails> tableDetails, TableDetails tableObj) throws Exception {
		TableDetails tempObj = null;
		String baseTableAlias = tableObj.alias == null ? tableObj.name : tableObj.alias;
		for (Iterator it = tableDetails.keySet().iterator(); it.hasNext(); ) {
			tempObj = tableDetails.get((String)it.next());
			if (baseTableAlias.equalsIgnoreCase(tempObj.parenttable)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects tables marked subset that have a parent, keyed by the parent's input field name
	 * from getInputFieldName or, failing that, the table's alias; the key is also stored on the
	 * table, and a repeated key keeps the last table.
	 */
	private Map getSubSetDetails(Map<String, TableDetails> tableDetails) throws Exception {
		Map subsetDetails = new LinkedHashMap();
		TableDetails tableObj = null;
		for (Iterator it = tableDetails.keySet().iterator(); it.hasNext(); ) {
			tableObj = tableDetails.get((String)it.next());
			if (tableObj.createsubset && tableObj.parenttable != null) {
				tableObj.subsetname = getInputFieldName(tableDetails, tableObj);
				if (tableObj.subsetname == null) {
					tableObj.subsetname = tableObj.alias;
				}
				subsetDetails.put(tableObj.subsetname, tableObj);
			}
		}
		return subsetDetails;
	}

	/**
	 * Finds the parent column carrying the relationship: one whose name equals the parent-side
	 * relationship column and that has an input field, which is then marked hasSubset. When none
	 * exists and the relationship column is the parent's first primary-key column, the search
	 * moves up one level. Example: C under P joined on P's key, with P under G where G's joining
	 * column has input field X, gives X. Throws when the parent is not in the map.
	 */
	private String getInputFieldName(Map<String, TableDetails> tableDetails, TableDetails tableObj) throws Exception{
		String inputFieldName = null;
		if (tableObj.parenttable != null) {
			TableDetails parentTableObj = tableDetails.get(tableObj.parenttable);
			if (parentTableObj == null) {
				throw new Exception ("Parent table mapping '"+tableObj.parenttable+"' is not found.");
			}
			Map<String, ColumnDetails> columnDetails = parentTableObj.columns;
			String[] relationshipCols = getRelationshipColumns(tableDetails, tableObj);
			if (columnDetails != null) {
				ColumnDetails colObj = null;
				Iterator itr  = columnDetails.keySet().iterator();
				while (itr.hasNext()) {
					colObj = columnDetails.get((String)itr.next());
					if (colObj.inputField != null && colObj.name.equals(relationshipCols[0])) {
						if (colObj.inputField != null) {
							inputFieldName = colObj.inputField;
							colObj.hasSubset = Boolean.TRUE;
						}
					}
				}
			} 
			if (inputFieldName == null) {
				TableDefinition tdObj = MetaDataUtil.getTableDefinitionByName(parentTableObj.name);
				if (tdObj != null) {
					String pkColumn = (String)tdObj.getPrimaryKey().getColumnList().get(0);
					if (relationshipCols != null && pkColumn.equals(relationshipCols[0])) {
						inputFieldName = getInputFieldName(tableDetails, parentTableObj);
					}  
				} 
			}
		}
		return inputFieldName;
	}

	/**
	 * Looks in the first update_rules element for the first descendant named ruleName and maps its
	 * action attribute to its when_changes_in attribute; null when any of these is absent.
	 */
	private Map getUpdateRules(NodeList updateRuleList, String ruleName) throws Exception{
		Map rules = null;
		if (updateRuleList != null && updateRuleList.getLength() > 0) {
			NodeList ruleDetails = ((Element)updateRuleList.item(0)).getElementsByTagName(ruleName);
			if (ruleDetails != null && ruleDetails.getLength() > 0) {
				NamedNodeMap attributes = ruleDetails.item(0).getAttributes();
				if(attributes.getNamedItem("action") != null && attributes.getNamedItem("when_changes_in") != null){
					rules = new LinkedHashMap();
					rules.put(attributes.getNamedItem("action").getNodeValue(), attributes.getNamedItem("when_changes_in").getNodeValue());
				}
			}
		}
		return rules;
	}

	/**
	 * Builds a JSON template of input fields for the tables below baseTable, each field mapped to
	 * <optional> or <mandatory> from the column's nullability in MetaDataUtil. One-to-one children
	 * add fields to the same object and recurse into it; a one-to-many child is added under its
	 * alias as a one-element list holding a nested object, which its own children then fill.
	 */
	private void updateChildInputFields(String baseTable, Map<String, TableDetails> tableDetails, JSONObject baseTableDetails) throws Exception{
		TableDetails tableObj = null;
		for (Iterator it = tableDetails.keySet().iterator(); it.hasNext(); ) {
			tableObj = tableDetails.get((String)it.next());
			if (tableObj.parenttable == null || !tableObj.parenttable.equals(baseTable)) {
				continue;
			}
			Map<String, ColumnDetails> columnDetails = tableObj.columns; 
			String childTableName = tableObj.alias == null ? tableObj.name : tableObj.alias;
			String optionString   = "<optional>";
			String mandatoryString= "<mandatory>";
			if (!tableObj.one2many) {
				ColumnDetails colDetails = null;
				if (columnDetails != null) {
					for (Iterator itr = columnDetails.keySet().iterator(); itr.hasNext(); ) {
						colDetails = columnDetails.get(itr.next());
						if (colDetails.inputField != null) {
							if (MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnDefinitionByName(colDetails.name).isNullable()) {
								baseTableDetails.put(colDetails.inputField, optionString);
							} else {
								baseTableDetails.put(colDetails.inputField, mandatoryString);
							}
						}
					}
				} 
				updateChildInputFields(childTableName, tableDetails, baseTableDetails);
			} else {
				JSONObject childDetails = new JSONObject();
				ColumnDetails colDetails = null;
				if (columnDetails != null) {
					for (Iterator itr = columnDetails.keySet().iterator(); itr.hasNext(); ) {
						colDetails = columnDetails.get(itr.next());
						if (colDetails.inputField != null) {
							if (MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnDefinitionByName(colDetails.name).isNullable()) {
								childDetails.put(colDetails.inputField, optionString);
							} else {
								childDetails.put(colDetails.inputField, mandatoryString);
							}
						}
					}
				} 
				List multiValues = new ArrayList(1);
				multiValues.add(childDetails);
				baseTableDetails.put(childTableName, multiValues);
				updateChildInputFields(childTableName, tableDetails, childDetails);
			}
		}
	}

	/**
	 * Returns true when referencedColumn can repeat in referencedTable. The column starts as
	 * unique, becomes non-unique unless it is the first primary-key column, and is then reset by
	 * each unique key containing it: unique for a single-column key, non-unique for a composite
	 * one, with the last such key deciding. Example: a non-key column with a single-column unique
	 * key gives false.
	 */
	protected boolean hasManyRelationship(String baseTable,String referencedTable,String baseColumn,String referencedColumn) throws Exception{
		boolean isChildUnique = true;
		String childPKColumn = (String)MetaDataUtil.getTableDefinitionByName(referencedTable).getPrimaryKey().getColumnList().get(0);
		if (!referencedColumn.equals(childPKColumn)){
			isChildUnique = false;
		}
		List<UniqueKeyDefinition> childTableUKs = MetaDataUtil.getTableDefinitionByName(referencedTable).getUniqueKeys();
		if (childTableUKs != null && childTableUKs.size() > 0) {
			for (UniqueKeyDefinition ukColObj : childTableUKs) {
				List<String> ukColumns   = ukColObj.getColumns();
				if (ukColumns.contains(referencedColumn) && ukColumns.size() > 1) {  // more than one column is referenced by child table in UK.
					isChildUnique = false;
				} else if (ukColumns.contains(referencedColumn) && ukColumns.size() == 1) {
					isChildUnique = true;
				}
			}
		}
		return !isChildUnique;
	}

	/**
	 * False when the module is unknown, subEntityName is null or the module has no table under
	 * that key.
	 */
	public boolean hasManyRelationship(String moduleName, String subEntityName) throws Exception {
		ModuleDetails moduleObj = getModuleDetails(moduleName); 
		if (moduleObj != null && subEntityName != null) {
			TableDetails tableObj = moduleObj.tableDetails.get(subEntityName);
			if (tableObj != null) {
				return hasManyRelationship(moduleObj.tableDetails, tableObj);
			}
		}
		return false;
	}

	/**
	 * Same rule as the four-argument form, with the child-side column found through
	 * getRelationshipColumns between the parent's table name and this table, preferring a foreign
	 * key whose parent column equals joinwith. Returns false when the parent is not in the map,
	 * and throws when the table is unknown or no foreign key links the two.
	 */
	private boolean hasManyRelationship(Map<String, TableDetails> tableDetails, TableDetails tableObj) throws Exception {
		boolean isChildUnique = true;
		String parentTable = null;
		if (tableDetails.get(tableObj.parenttable) != null) {
			parentTable = tableDetails.get(tableObj.parenttable).name;
			Map referredColumns = getRelationshipColumns(tableDetails, parentTable, tableObj.name, tableObj.joinwith);
			if (MetaDataUtil.getTableDefinitionByName(tableObj.name) == null) throw new Exception("Table not found "+tableObj.name); 
			String childPKColumn = (String)MetaDataUtil.getTableDefinitionByName(tableObj.name).getPrimaryKey().getColumnList().get(0);
			if (referredColumns.get(tableObj.name) == null) {
				throw new Exception("No relationship is defined between "+tableObj.name+" and "+tableObj.parenttable);
			}
			if (!referredColumns.get(tableObj.name).toString().equals(childPKColumn)){
				isChildUnique = false;
			}
			if (MetaDataUtil.getTableDefinitionByName(tableObj.name) == null) throw new Exception("Table not found "+tableObj.name); 
			List<UniqueKeyDefinition> childTableUKs = MetaDataUtil.getTableDefinitionByName(tableObj.name).getUniqueKeys();
			if (childTableUKs != null && childTableUKs.size() > 0) {
				List<String> ukColumns;
				String referredColumn = (String)referredColumns.get(tableObj.name);
				for (UniqueKeyDefinition ukColObj : childTableUKs) {
					ukColumns   = ukColObj.getColumns();
					if (ukColumns.contains(referredColumn) && ukColumns.size() > 1) {  // more than one column is referenced by child table in UK.
						isChildUnique = false;
					} else if (ukColumns.contains(referredColumn) && ukColumns.size() == 1) {
						isChildUnique = true;
					}
				}
			}
		}
		return !isChildUnique;
	}

	/**
	 * Converts each element with toString; a null element throws.
	 */
	public String[] getStringArray(Object[] columnNames) {
		String[] tmp = new String[columnNames.length];
		int i=0;
		for (Object tmpColumnName : columnNames) {
			tmp[i++] = tmpColumnName.toString(); 
		}
		return tmp;
	}

	/**
	 * Returns the parent-side column in slot 0 and the child-side column in slot 1, using only the
	 * first column of each key. When getDefinedColumnName returns a value for the parent table and
	 * the key's first column, the key columns are the parent side; when it returns null or throws,
	 * the referenced columns are. The last foreign key wins unless one has joinwith as its parent
	 * column.
	 */
	public String[] getRelationshipColumns(Map<String, TableDetails> tableDetails, TableDetails tableObj) throws Exception {
		// The parent must be in tableDetails under the child's parenttable, or this throws.
		String parentTable = tableDetails.get(tableObj.parenttable).name;
		List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, tableObj.name);
		String[] relationshipColumns = new String[2];
		if (fkdList != null) {
			String definedColumn = null;
			for (ForeignKeyDefinition fkd : fkdList) {
				definedColumn = null;
				try {
					definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String)fkd.getFkColumns().get(0));
				} catch (Exception e) {}
				if (definedColumn != null) {
					relationshipColumns[0] = getStringArray(fkd.getFkColumns().toArray())[0];
					relationshipColumns[1] = getStringArray(fkd.getFkRefColumns().toArray())[0];
				} else {
					relationshipColumns[0] = getStringArray(fkd.getFkRefColumns().toArray())[0];
					relationshipColumns[1] = getStringArray(fkd.getFkColumns().toArray())[0];
				}
				if (tableObj.joinwith != null && tableObj.joinwith.equals(relationshipColumns[0])) {  // joinwith column exists
					break;
				}
			}
		} else if (tableObj.joinObj != null) {
			// Without any foreign keys the table's join object supplies the pair; with neither,
			// both slots stay null.
			relationshipColumns[0] = tableObj.joinObj.getBaseTableColumn(0);
			relationshipColumns[1] = tableObj.joinObj.getReferencedTableColumn(0);
		}
		return relationshipColumns;
	}

	/**
	 * Map form of the array variant, keyed by the parent and child table names; it stays empty
	 * when MetaDataUtil returns no foreign keys, which hasManyRelationship reports as an undefined
	 * relationship.
	 */
	public Map<String, String> getRelationshipColumns(Map<String, TableDetails> tableDetails, String parentTable, String childTable, String joinwith) throws Exception  {
		List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
		Map<String, String> relationshipColumns = new LinkedHashMap<String, String>(2);
		if (fkdList != null) {
			String definedColumn = null;
			for (ForeignKeyDefinition fkd : fkdList) {
				definedColumn = null;
				try {
					definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String)fkd.getFkColumns().get(0));
				} catch (Exception e) {}
				if (definedColumn != null) {
					relationshipColumns.put(parentTable, getStringArray(fkd.getFkColumns().toArray())[0]);
					relationshipColumns.put(childTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
				} else {
					relationshipColumns.put(parentTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
					relationshipColumns.put(childTable, getStringArray(fkd.getFkColumns().toArray())[0]);
				}
				if (joinwith != null && joinwith.equals(relationshipColumns.get(parentTable))) {  // joinwith column exists
					break;
				}
			}
		}
		return relationshipColumns;
	}


	/**
	 * Lists cached columns of every table in the module whose type is exactly date. Errors,
	 * including an unknown module, are printed and swallowed, returning what was gathered so far.
	 */
	public List getDateColumns(String moduleName) throws Exception {
		List<ColumnDetails> dateColumns = new ArrayList<ColumnDetails>();
		try {
			ModuleDetails moduleObj = getModuleDetails(moduleName); 
			if (moduleObj == null) throw new Exception ("Module '"+moduleName+"' is not found.");
			Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
			TableDetails   tableObj  = null;
			ColumnDetails  columnObj = null;
			String  columnName = null;
			String dateType = "date"; 
			for (Iterator it = tableDetails.keySet().iterator(); it.hasNext(); ) {
				tableObj = tableDetails.get((String)it.next());
				if (tableObj.columns != null) {
					for (Iterator itr = tableObj.columns.keySet().iterator(); itr.hasNext(); ) {
						columnName = (String)itr.next();
						columnObj = tableObj.columns.get(columnName);
						if (columnObj.type != null && dateType.equals(columnObj.type)) {
							dateColumns.add(columnObj);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateColumns;
	}

	/**
	 * Module names of the current helpdesk in cache insertion order.
	 */
	public List getModuleList() throws Exception {
		List moduleList = new ArrayList();
		for (Map.Entry<String, ModuleDetails> module : getModuleDetailsMap().entrySet()) {
			String moduleName = module.getKey();
			moduleList.add(moduleName);
		}
		return moduleList;
	}

	/**
	 * Builds a TableDetails AuditHistory under SystemInfo with columns COLUMN_1 to COLUMN_3 and
	 * adds it as module workstation1 in app_relationship.xml; getInstance first loads every config
	 * file.
	 */
	public static void main (String[] args) throws Exception {
		TableDetails tableObj = new TableDetails();
		tableObj.name = "AuditHistory";
		tableObj.parenttable = "SystemInfo";
		ColumnDetails colObj = null;
		Map columns = new LinkedHashMap();
		for (int i=1; i<4; i++) {
			colObj = new ColumnDetails();
			colObj.name = "COLUMN_"+i;
			columns.put(colObj.name, colObj);
		}
		tableObj.columns = columns;
		List tableDetails = new ArrayList();
		tableDetails.add(tableObj);
		getInstance().addNewModule("app_relationship.xml", "workstation1", tableDetails);
	}

	/**
	 * Same as the two-argument form with static columns included.
	 */
	public HashMap loadModulesMappings(NodeList workList){
		return loadModulesMappings(workList, Boolean.TRUE);
	}

	/**
	 * Maps module name to table key (alias, else mapped name) to column name to alias. Nodes
	 * without attributes, such as text, are skipped, every column element must carry both name and
	 * alias, and with includeAll false columns whose isStatic is exactly true are left out. The
	 * outer map is a HashMap, so callers iterate modules in no fixed order.
	 */
	public HashMap loadModulesMappings(NodeList workList, Boolean includeAll){
		logger.log(Level.INFO, "inside loading modules , tables and coumns with alias in hashMap");
		HashMap modules = new HashMap();
		for (int i=0; i<workList.getLength(); i++) {
			if(workList.item(i).getAttributes().getNamedItem("name")!=null)
			{
				String moduleName = workList.item(i).getAttributes().getNamedItem("name").getNodeValue();
				NodeList tables = workList.item(i).getChildNodes();
				LinkedHashMap tableMap = new LinkedHashMap();

				if(tables != null)
				{
					for(int j=0; j<tables.getLength(); j++){
						if(tables.item(j).getAttributes()!=null && tables.item(j).getAttributes().getNamedItem("name") != null)
						{
							String tableName =  MDHSettings.getInstance().getDynamicTableName(tables.item(j).getAttributes().getNamedItem("name").getNodeValue());
							if(tables.item(j).getAttributes().getNamedItem("alias") != null) {
								tableName = tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
							}
							NodeList columns = tables.item(j).getChildNodes();
							LinkedHashMap columnMap = new LinkedHashMap();
							for(int k=0; k<columns.getLength(); k++){
								if(columns.item(k).getAttributes()!=null)
								{
									boolean isStatic = false;
									if(columns.item(k).getAttributes().getNamedItem("isStatic")!=null && "true".equals(columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue())){
										isStatic = true;
									}
									if((includeAll != null && includeAll) || !isStatic){
										String key = columns.item(k).getAttributes().getNamedItem("name").getNodeValue();//column name
										String value = columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();//column alias
										columnMap.put(key, value);
									}
								}
							} 
							tableMap.put(tableName, columnMap);
						}
					}
					modules.put(moduleName, tableMap);
				}

			}

		}

		return modules;
	}

	/**
	 * Takes module names from the mapping file and their details from the cache, returning a
	 * module other than moduleName whose base table has pkColumn equal to pkID and no parentModule
	 * attribute. Each module named in the file must also be cached; modules are tried in HashMap
	 * order and the first match wins.
	 */
	public String getParentModuleName(String  zrMEModuleXMLPath, String moduleName, String pkID) throws Exception {
		logger.log(Level.INFO, "Inside getting parent modulename for module Name : "+moduleName);
		List allModules = new ArrayList();
		Document doc = getAsXMLDoc(zrMEModuleXMLPath);
		NodeList mList = doc.getElementsByTagName("module");
		HashMap moduleMap = loadModulesMappings(mList);

		for(Iterator m =moduleMap.entrySet().iterator(); m.hasNext();) {
			Map.Entry mod = (Map.Entry) m.next();
			String xmlModuleName = (String) mod.getKey();
			if(!xmlModuleName.equalsIgnoreCase(moduleName)){
				HashMap tableList = (HashMap)moduleMap.get(xmlModuleName);
				ModuleDetails moduleObj = getModuleDetails(xmlModuleName); 
				Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
				// The base table is looked up by its table name in the alias-keyed map, so it is
				// found only when its alias equals that name.
				if(tableDetails != null && tableDetails.get(moduleObj.baseTable)!=null)
				{
					Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
					if(mapPKColumn != null )
					{
						if(mapPKColumn.get("pkColumn") != null && mapPKColumn.get("pkColumn").equals(pkID))
						{
							if(mapPKColumn.get("parentModule") == null)
								return xmlModuleName;
						}
					}
				}

			}
		}
		return null;
	}
	/**
	 * Decides from the first module in the file whose name equals moduleName ignoring case: TRUE
	 * when its base table's pkColumn attribute equals pkID, else FALSE; FALSE too when no such
	 * module or base table is found.
	 */
	public Boolean isModuleExistsForGivenPkColumn(String  zrMEModuleXMLPath, String moduleName, String pkID) throws Exception {
		logger.log(Level.INFO, "Inside getting parent modulename for module Name : "+moduleName);
		List allModules = new ArrayList();
		Document doc = getAsXMLDoc(zrMEModuleXMLPath);
		NodeList mlist = doc.getElementsByTagName("module");

		HashMap moduleMap = loadModulesMappings(mlist);

		for(Iterator m =moduleMap.entrySet().iterator(); m.hasNext();) {
			Map.Entry mod = (Map.Entry) m.next();
			String xmlModuleName = (String) mod.getKey();
			if(xmlModuleName.equalsIgnoreCase(moduleName)){
				HashMap tableList = (HashMap)moduleMap.get(xmlModuleName);
				ModuleDetails moduleObj = getModuleDetails(xmlModuleName); 
				Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
				if(tableDetails != null && tableDetails.get(moduleObj.baseTable)!=null)
				{
					Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
					if(mapPKColumn.get("pkColumn").equals(pkID))
					{
						return Boolean.TRUE;
					}
					else
					{
						return Boolean.FALSE;
					}
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Parses a mapping file with external general and parameter entities switched off; any entity
	 * with a public ID resolves to a bare XML declaration, and one with only a system ID is left
	 * to the parser's default handling.
	 */
	public Document getAsXMLDoc(String fileName) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// External entities are not expanded from the parsed file
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		docFactory.setIgnoringElementContentWhitespace(true);
		docBuilder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
				try {
					if(publicId == null)
						return null;
					else
						return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		});
		Document doc = docBuilder.parse(new FileInputStream(fileName));
		return doc;
	}

	/**
	 * Like loadModulesMappings but keys tables by mapped name, ignoring alias and isStatic; tables
	 * with no column elements are left out, and two tables with the same name collide, the later
	 * replacing the earlier.
	 */
	HashMap loadModulesNotBasedTableAliasMappings(NodeList workList){
		logger.log(Level.INFO, "Inside loading the xml table and coumns with based on table name");
		HashMap modules = new HashMap();
		for (int i=0; i<workList.getLength(); i++) {
			if(workList.item(i).getAttributes().getNamedItem("name")!=null)
			{
				String moduleName = workList.item(i).getAttributes().getNamedItem("name").getNodeValue();
				NodeList tables = workList.item(i).getChildNodes();
				HashMap tableMap = new HashMap();
				if(tables != null)
				{
					for(int j=0; j<tables.getLength(); j++){
						if(tables.item(j).getAttributes()!=null && tables.item(j).getAttributes().getNamedItem("name") != null)
						{
							String tableName = MDHSettings.getInstance().getDynamicTableName(tables.item(j).getAttributes().getNamedItem("name").getNodeValue());
							NodeList columns = tables.item(j).getChildNodes();
							HashMap columnMap = new HashMap();


							for(int k=0; k<columns.getLength(); k++){
								if(columns.item(k).getAttributes()!=null)
								{
									String key = columns.item(k).getAttributes().getNamedItem("name").getNodeValue();//column name
									String value = columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();//column alias
									columnMap.put(key, value);
								}
							}
							if(columnMap.size()!=0)
							tableMap.put(tableName, columnMap);
						}
					}	
					modules.put(moduleName, tableMap);
				}

			}

		}
		return modules;
	}
    /**   This method return the acutal table name for the given column name and modulename
	* @param String moduleName
	* @param String columnName.
	* @return String tableName.
	*/ 
	public String getAcutalTableName(String zrMEModuleXMLPath, String moduleName, String columnName) throws Exception {
		// Returns the first table, in HashMap order, whose column map has columnName as a column
		// name; the module must exist in the file, and null comes back when no table holds the
		// column.
		logger.log(Level.INFO, "inside getting acutal table for the given modulename :"+moduleName+" and columnName :"+columnName);
		Document working = getAsXMLDoc(zrMEModuleXMLPath);
		NodeList workList = working.getElementsByTagName("module");
		HashMap workTableNameBased = loadModulesNotBasedTableAliasMappings(workList);
		HashMap tableMap = (HashMap) workTableNameBased.get(moduleName);
		Iterator it = tableMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			String tableName = (String) pair.getKey();
			HashMap columnMap =(HashMap)pair.getValue();
			if(columnMap.get(columnName)!=null){
				return tableName;
			}
		}
		return null;
	}
	/**   This method returns the other modules having a column aliased as the given pk column
	* @param String zrMEModuleXMLPath
	* @param String moduleName
	* @param String pkID.
	* @return List subModules.
	*/ 
	public List getZRMEModuleAndSubModules(String  zrMEModuleXMLPath, String moduleName, String pkID) throws Exception {
		// Lists other modules in the file with any column aliased pkID, ignoring case. A module is
		// added once per matching column, so a module with two such columns appears twice.
		logger.log(Level.INFO, "inside getting sub module list for module name :"+moduleName);
		List mapModuleSubModules = new ArrayList();
		Document copy = getAsXMLDoc(zrMEModuleXMLPath);
		NodeList copyList = copy.getElementsByTagName("module");
		HashMap workModules = loadModulesMappings(copyList);
		for(Iterator m =workModules.entrySet().iterator(); m.hasNext();) {
			Map.Entry mod = (Map.Entry) m.next();
			String xmlModuleName = (String) mod.getKey();
			if(!xmlModuleName.equalsIgnoreCase(moduleName)) {
				HashMap tableList = (HashMap)workModules.get(xmlModuleName);
				for(Iterator t = tableList.entrySet().iterator(); t.hasNext();) {
					Map.Entry tab = (Map.Entry) t.next();
					String tableName = (String) tab.getKey();
					HashMap columMap = (HashMap) tab.getValue();
					for(Iterator c = columMap.entrySet().iterator(); c.hasNext();) {
						Map.Entry col = (Map.Entry) c.next();
						String colName = (String) col.getKey();
						String colValue = (String) col.getValue();
						if(colValue.equalsIgnoreCase(pkID)){
							mapModuleSubModules.add(xmlModuleName);
						}
					}
				}
			}
		}
		return mapModuleSubModules;	
	}
    
	 
	 /**
	  * Scans the table's cached columns that have a type and keeps the type of the last one whose
	  * name equals columnName ignoring case; tableName must be a key of the module's table map.
	  */
	 public String getSDPDataType(String moduleName,String tableName,String columnName)  throws Exception{
			String type = null;
			ModuleDetails module =  AQBManager.getInstance().getModuleDetails(moduleName);
			if(module != null){
			   Map<String, TableDetails> tableDetails = module.tableDetails;
			   if(tableDetails.get(tableName).columns != null){	
			      for(Iterator itr = tableDetails.get(tableName).columns.values().iterator(); itr.hasNext(); ) {					
			         ColumnDetails colObj = (ColumnDetails)itr.next();
			         String pkColumnName = colObj.name;
			         
			         if(colObj.type != null){
			            if(columnName.equalsIgnoreCase(pkColumnName))
			              {
			                if(colObj.type == ""){
				             return null;	
			                 } else {
				             type = colObj.type;
			                }
			            }
	          	  }
		       }
	        }
		}
		return type;
	 }
	
	 /**
	  * Returns yes when the first column whose name equals columnName ignoring case is hidden,
	  * null when it is not or when no column matches.
	  */
	 public String isColumnTypeHide(String moduleName, String tableName, String columnName) throws Exception {	 
			String type = null;
			ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
			if(module != null){
				Map<String,TableDetails> tableDetails = module.tableDetails;
				if(tableDetails.get(tableName).columns != null){	
					for(Iterator itr = tableDetails.get(tableName).columns.values().iterator(); itr.hasNext(); ) {					
						ColumnDetails colObj = (ColumnDetails)itr.next();
						String hide = colObj.hide;
						if(colObj.name.equalsIgnoreCase(columnName)){	
							if(hide != null && "yes".equalsIgnoreCase(hide)){
								return colObj.hide;
							} else {
								return null;
							}
						}
					}
				}
			}
			return type;
		}
	 
	 /**
	  * Returns the tempName of the first column whose name matches ignoring case, or null.
	  */
	 public String getColumnTemplateName(String moduleName, String tableName, String columnName) throws Exception {	 
			String type = null;
			ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
			if(module != null){
				Map<String,TableDetails> tableDetails = module.tableDetails;
				if(tableDetails.get(tableName).columns != null){	
					for(Iterator itr = tableDetails.get(tableName).columns.values().iterator(); itr.hasNext(); ) {					
						ColumnDetails colObj = (ColumnDetails)itr.next();
						String tempName = colObj.tempName;
						if(colObj.name.equalsIgnoreCase(columnName)){	
							if(tempName != null){
								return tempName;
							} else {
								return null;
							}
						}
					}
				}
			}
			return type;
		}
	 
	 /**   This method return boolean based on the table list
		* @param ModuleDetails moduleObj 
		* @param String tableName.
		* @return boolean.
		*/ 
		public boolean isValidTableList(ModuleDetails moduleObj,String tableName) throws Exception {
			// Compares against each table's mapped name ignoring case, not its alias.
			Iterator it = moduleObj.tableDetails.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String tableDetails = (String) pairs.getKey();
				TableDetails tableObj = (TableDetails) pairs.getValue();
				if(tableObj.name.equalsIgnoreCase(tableName)) {
					return true;
				}
			}
			return false;
		}
		
		/**   This method return the List of table name and aliasName
		* @param ModuleDetails moduleObj 
		* @param String tableName.
		* @return List.
		*/ 
		public List getTableNameAliasName(ModuleDetails moduleObj,String tableName) throws Exception {
			// Lists the alias of every table whose mapped name equals tableName ignoring case;
			// when none match the list holds tableName itself, so it is never empty.
			List matchTableAlias = new ArrayList();
			Iterator it = moduleObj.tableDetails.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String tableDetails = (String) pairs.getKey();
				TableDetails tableObj = (TableDetails) pairs.getValue();
				if(tableObj.name.equalsIgnoreCase(tableName)) {
					if(tableObj.alias != null){
						matchTableAlias.add(tableObj.alias);
					} else {
						matchTableAlias.add(tableObj.name);
					}
				}
			}
			if(matchTableAlias.size() == 0){
				matchTableAlias.add(tableName);
			}
			return matchTableAlias;	
		}
		
		/**   This method return boolean based on the column 
			* @param ModuleDetails moduleObj 
			* @param String tableName.
			* @param DataObject addedObj.
			* @return boolean.
			*/
			public boolean isValidColumn(ModuleDetails moduleObj,String tableName,DataObject addedObj) throws Exception {
				// True when any row of tableName in addedObj differs from its original value in a
				// configured column of a matching table. A * column compares every column
				// MetaDataUtil defines for the table with !=; other columns compare with equals
				// and skip rows whose original value is null. The break ends only the row loop,
				// but the result stays true once set.
				boolean isValidColumn = false;
				Iterator it = moduleObj.tableDetails.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					TableDetails tableObj = (TableDetails) pairs.getValue();
					if(tableObj.name.equalsIgnoreCase(tableName)) {
						if(tableObj.columns != null){	
							for(Iterator itr = tableObj.columns.values().iterator(); itr.hasNext(); ) {					
								ColumnDetails colObj = (ColumnDetails)itr.next();
								String columnName = colObj.name;
								for (Iterator rowItr = addedObj.getRows(tableName); rowItr.hasNext(); ) {
									Row daobRow =(Row)rowItr.next();
									if(columnName.equalsIgnoreCase("*")){
										List<ColumnDefinition> columnList =  MetaDataUtil.getTableDefinitionByName(tableName).getColumnList();
										if(columnList != null) {
											for (ColumnDefinition cd : columnList) {
											if (daobRow.getOriginalValue(cd.getColumnName()) != daobRow.get(cd.getColumnName())) {
													isValidColumn = true;
													break;
													}
												}
										}
										
									} else {
										if(daobRow.getOriginalValue(columnName)!=null) {
											if (!daobRow.getOriginalValue(columnName).equals(daobRow.get(columnName)) ) {
												isValidColumn = true;
												break;
											}
										}
									}
								}
							}
						}
					}    
				}
				return isValidColumn;	
			}
			
		/**   This method return the map of column name and alias of the given table's columns
		* @param ModuleDetails moduleObj 
		* @param String tableName.
		* @return HashMap.
		*/ 
		public HashMap getColumnList(ModuleDetails moduleObj,String tableName) throws Exception {
			// Maps each column name to its alias, possibly null, for tables whose alias equals
			// tableName ignoring case; columns of several matching tables share one map.
			HashMap map = new HashMap();
			Iterator it = moduleObj.tableDetails.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				TableDetails tableObj = (TableDetails) pairs.getValue();
				if(tableObj.alias.equalsIgnoreCase(tableName)) {
					if(tableObj.columns != null){	
						for(Iterator itr = tableObj.columns.values().iterator(); itr.hasNext();) {					
							ColumnDetails colObj = (ColumnDetails)itr.next();
							String columnName = colObj.name;
							map.put(columnName, colObj.alias);
						}
					}
				}
			}
		    return map;
		}
		/**   This method return the boolean for lookUp column
			* @param ModuleDetails moduleObj 
			* @param String columnName
			* @param String columnAlias
			* @return boolean.
			*/ 
			public Boolean isLookUpColumn(ModuleDetails moduleObj,String columnName,String columnAlias) throws Exception {
				// Looks up columnAlias as a column key in each table and returns the lookup flag
				// of the first entry whose name also matches columnName ignoring case; defaults to
				// true when none match.
				Iterator it = moduleObj.tableDetails.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					TableDetails tableObj = (TableDetails) pairs.getValue();
					if(tableObj.columns != null){
						ColumnDetails colObj = (ColumnDetails)tableObj.columns.get(columnAlias);
							if(colObj != null)
							{
								if(columnName.equalsIgnoreCase(colObj.name)) {
									return colObj.lookup;
								}
							}
					}
				}
				return true;
			}
	/*
		 This method is used get the base table's attribute value based on attribute name 
		
		 @param moduleName
		 @param attribute
		 returns String
		 
	*/
	public String getValueOfAttribute(String moduleName,String attribute) throws Exception{
		// Reads an attribute that getTableDetails copied into the base table's otherDetails; null
		// when the module, the base table entry or the attribute is absent. The base table is
		// found by its table name in the alias-keyed map.
		ModuleDetails moduleObj = getModuleDetails(moduleName);
			if(moduleObj != null )
			{
			   Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
				if(tableDetails != null && tableDetails.get(moduleObj.baseTable)!=null)
				{
				   Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
					if(mapPKColumn.get(attribute) != null)
					{
					   return (String)mapPKColumn.get(attribute);
					}
				}
			}
		return null;
	}
	
	/**
	 * Returns the template modules and the non-app tables listed in the given file
	 * @param fileName
	 * @returns HashMap
	 */
	public HashMap<String, List> getModuleList(String fileName) throws Exception{
			
			/**
			* Collecting the module , table information from xml
			**/ 
			Document doc = getAsXMLDoc(fileName);
			// For every table carrying an isTemplateTable attribute of any value, collects the
			// comma-separated dependency modules and nonAppTables entries, each added once,
			// followed by the module's own name, which is added again for every template table.
			// Example: one template table with dependency=A,B in module M gives AppTables [A, B,
			// M].
			NodeList nodeList = doc.getElementsByTagName("module");
			List templateModuleList = new ArrayList();
			List nonAppTableList = new ArrayList();
			logger.log(Level.INFO, "inside loading modules , tables and coumns with alias in hashMap");
			HashMap modules = new HashMap();
			String moduleNames = null;
						
			for(int m = 0; m<nodeList.getLength(); m++){
				NodeList tableList = nodeList.item(m).getChildNodes();
				String name = nodeList.item(m).getAttributes().getNamedItem("name").getNodeValue();
				if(name!=null){
					for(int t = 0; t<tableList.getLength(); t++){
						if(tableList.item(t).getAttributes()!=null){
							if(tableList.item(t).getAttributes().getNamedItem("isTemplateTable") != null){
								if(tableList.item(t).getAttributes().getNamedItem("dependency") != null){
									String[] dependeeModules = tableList.item(t).getAttributes().getNamedItem("dependency").getNodeValue().split(",");
									for(String dependeeModule : dependeeModules) {
										if(!templateModuleList.contains(dependeeModule)) {
											templateModuleList.add(dependeeModule);
										}
									}
								}
								if(tableList.item(t).getAttributes().getNamedItem("nonAppTables") != null){
									String[] nonAppTables = tableList.item(t).getAttributes().getNamedItem("nonAppTables").getNodeValue().split(",");
									for(String nonAppTable : nonAppTables) {
										if(!nonAppTableList.contains(nonAppTable)) {
											nonAppTableList.add(nonAppTable);
										}
									}
								}
								templateModuleList.add(name);
							}
						}
					}	
				}
				
			}
			// AppTables holds module names, NonAppTables the table names.
			HashMap<String, List> toBeCopied = new HashMap<String, List>(2);
			toBeCopied.put("AppTables", templateModuleList);
			toBeCopied.put("NonAppTables", nonAppTableList);
			return toBeCopied;
				
	}
	
		/**
		 * Returns the base table and its first primary-key column joined with a dot, so base table
		 * T with key column ID gives T.ID; null when the module or its base table is unknown.
		 */
		public String getBaseTabeAndPkColumn(String moduleName) throws Exception{
			String returnValue = null;
			ModuleDetails module =  getModuleDetails(moduleName);
			if(module != null && module.baseTable != null){
				TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(module.baseTable);
				String pkColumnName = (String)basetTableObj.getPrimaryKey().getColumnList().get(0);
				returnValue = module.baseTable+"."+pkColumnName;
		}
		return returnValue;
	}
	
	/**
	 * The thread's helpdesk selects the cache entry, with the default helpdesk used when none is
	 * set; null when no map was created for that helpdesk.
	 */
	private Map<String, ModuleDetails> getModuleDetailsMap() {
		Long helpDeskID = MDHThreadLocal.getHelpdesk();
		if(helpDeskID == null) { // Default Portal ID
			helpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
		}
		return moduleDetails.get(helpDeskID);
	}
}
