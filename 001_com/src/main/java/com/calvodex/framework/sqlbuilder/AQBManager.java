/*
 * Keeps an in-memory and externally cached description of query-builder modules, built from XML
 * relationship files, and edits those files when modules, tables or columns are added or removed.
 * Startup parses every XML file in the shared relationship folder and in each helpdesk's own
 * folder into ModuleDetails objects, which hold TableDetails and ColumnDetails, and files them per
 * helpdesk id. Nearly every read first replaces the static map with the copy in the external cache
 * under AQB_MODULE_DETAILS, and nearly every change writes the whole map back there. Edits parse
 * the module's XML file, change the DOM, rewrite the file and then update the cached objects.
 * Lookups resolve the helpdesk from MDHThreadLocal, or from the default helpdesk when it is unset.
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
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
	 * Relative to the process working directory; also prefixed to bare file names in removeModule
	 * and addNewModule when no directory is given.
	 */
	private String relationship_path = ".." + File.separator + "app_relationships";
	/**
	 * Singleton instance; built under the class lock in getInstance.
	 */
	private static AQBManager thisObj = null;
	/**
	 * Module definitions keyed first by helpdesk id and then by module name. The field is
	 * reassigned whenever the external cache holds a copy, so it and the cache entry under
	 * aqb_module_details are meant to describe the same map.
	 */
	private static Map<Long, Map<String, ModuleDetails>> moduleDetails = null;
	private final Logger logger = Logger.getLogger(AQBManager.class.getName());
	private final String zreportsintg_path = File.separator + "sync" + File.separator + "conf";
	/**
	 * Column metadata keyed by helpdesk id, then module name, then column name to a type label. It
	 * lives only in this process and is never written to the external cache.
	 */
	private static Map<Long, Map<String,Map<String,String>>> zrMetaData = new HashMap<Long, Map<String,Map<String,String>>>();
	/**
	 * Cache key for the whole helpdesk-to-modules map; each addToCache call with it replaces the
	 * stored map as a whole.
	 */
	private final String aqb_module_details = "AQB_MODULE_DETAILS";
		
	/**
	 * Building the instance parses all relationship files at once, so the constructor fails or
	 * succeeds together with the first getInstance call.
	 */
	private AQBManager() throws Exception
	{
		processRelationshipConfig();
	}
	/**
	 * Rebuilds the singleton when either it or the module map is null. The module map is reset
	 * first, so the constructor fills a fresh map that the cache may then replace.
	 */
	public static synchronized AQBManager getInstance() throws Exception
	{
		if(thisObj == null || moduleDetails == null)
		{
			moduleDetails=new HashMap<Long, Map<String, ModuleDetails>>();
			thisObj=new AQBManager();
		}
		return thisObj;
	}
	
	/**
	 * Runs two passes. The first pass walks the shared relationship folder for each known
	 * helpdesk, gives that helpdesk an empty module map and loads every .xml file into it. The
	 * second pass loads each helpdesk's own folder under ../zreports/<id>/sync/conf into the same
	 * map without clearing it, so a module name defined in both places ends with the second pass's
	 * definition. Any exception is printed, ends the current pass and is not rethrown.
	 */
	public void processRelationshipConfig()
	{
		try
		{
			File relationshipFolder = new File(relationship_path);
			if(relationshipFolder.exists())
			{
				// Only names ending in ".xml" pass; a null result from listFiles makes the later
				// loop throw, which the surrounding catch absorbs.
				File[] xmls = relationshipFolder.listFiles(new FileFilter()
				{
					public boolean accept(File fileName) {
						return fileName.getName().endsWith(".xml");
					}
					});
				Iterator<Long> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails().keySet().iterator();
				while(helpDeskDetails.hasNext()){
					Long helpDeskID = (Long)helpDeskDetails.next();
					// The cached map, when present, replaces the static one before this helpdesk's
					// entry is reset, so entries that other helpdesks already loaded are kept.
					Map<Long, Map<String, ModuleDetails>> module = (Map<Long, Map<String, ModuleDetails>>) ExternalCacheRepositoryImpl.getInstance().getFromCache(aqb_module_details);
					if(module != null){
						moduleDetails = module;
					}
					// A new LinkedHashMap keeps modules in file order and drops whatever this
					// helpdesk held before the reload.
					moduleDetails.put(helpDeskID, new LinkedHashMap<String, ModuleDetails>());
					// Written back before parsing so that loadConfigurationData, which reads the
					// cache again, sees the empty entry for this helpdesk.
					ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
					
				for(File configFiles : xmls)
				{
					loadConfigurationData(configFiles, helpDeskID);
				}
				}
			}
			else
			{
				logger.log(Level.INFO,"Folder '"+relationship_path+"' is not available.");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try{
			Iterator<Long> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails().keySet().iterator();
			while(helpDeskDetails.hasNext()){
				Long helpDeskID = (Long)helpDeskDetails.next();
					// Builds a per-helpdesk path, e.g. helpdesk 7 gives ../zreports/7/sync/conf
					// with the platform separator.
					String zreportsConfPath = ".." + File.separator + "zreports" + File.separator + helpDeskID + zreportsintg_path;
				File relationshipFolder = new File(zreportsConfPath);
				if(relationshipFolder.exists())
				{
					File[] xmls = relationshipFolder.listFiles(new FileFilter()
					{
						public boolean accept(File fileName) {
							return fileName.getName().endsWith(".xml");
						}
						});
						for(File configFiles : xmls)
						{
							loadConfigurationData(configFiles, helpDeskID);
						}
				}
				else
				{
					logger.log(Level.INFO,"Folder '"+zreportsConfPath+"'is not available.");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Parses one XML file for one helpdesk and stores a ModuleDetails for every <module> element
	 * that has a name. The thread-local helpdesk is switched to helpDeskId so that dynamic table
	 * names resolve for that helpdesk, and it is put back in finally, even when parsing fails. On
	 * any exception it logs the file name and returns null, so one bad file does not stop the
	 * caller's loop. On success it returns the helpdesk's whole module map, not just the modules
	 * from this file.
	 */
	private Map<String, ModuleDetails> loadConfigurationData(File configFile, Long helpDeskId) throws Exception
	{
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.loadHelpdeskDetails(helpDeskId);
			String fileName = configFile.getAbsolutePath();
			Document doc = getDocumentObject(fileName);
			
			// Expects a <modules> element; modules are its descendant <module> elements. The
			// <update_rules> list is shared across all modules of the file.
			NodeList moduleList = ((Element)doc.getElementsByTagName("modules").item(0)).getElementsByTagName("module");
			NodeList ruleList = doc.getElementsByTagName("update_rules");
			int totalModules = moduleList.getLength();
			String baseTable = "BASE_TABLE";
			Map<Long, Map<String, ModuleDetails>> module = (Map<Long, Map<String, ModuleDetails>>) ExternalCacheRepositoryImpl.getInstance().getFromCache(aqb_module_details);
			if(module != null){
				moduleDetails = module;
			}
			// The helpdesk must already have an entry, as processRelationshipConfig creates;
			// otherwise the put below throws and the method returns null.
			Map<String, ModuleDetails> portalModuleDetails = moduleDetails.get(helpDeskId);
			for(int i = 0; i < totalModules; i++)
			{
				Node moduleNode = moduleList.item(i);
				if(moduleNode.getNodeType() == Node.ELEMENT_NODE)
				{
					NamedNodeMap attributes = moduleNode.getAttributes();
					if(attributes.getNamedItem("name") != null)
					{
						String moduleName = attributes.getNamedItem("name").getNodeValue();
						String jsonName = null;
						if(attributes.getNamedItem("jsonname") != null){
							jsonName = attributes.getNamedItem("jsonname").getNodeValue();
						}
						FrameworkNotification notifyObj = null;
						if(attributes.getNamedItem("class") != null)
						{
							// When a class attribute is present, the class is loaded by name and
							// created through its no-argument constructor, then cast to
							// FrameworkNotification; a failure here abandons the rest of the file.
							notifyObj = (FrameworkNotification)Class.forName(attributes.getNamedItem("class").getNodeValue()).newInstance();
						}
						// getTableDetails returns a map with the keys TABLE_DETAILS,
						// SUBSET_DETAILS and PK_COLUMN_OBJ; the table map also holds a BASE_TABLE
						// entry that points at the base table's object.
						Map tableColumnDetails = (Map) getTableDetails(((Element)moduleNode).getElementsByTagName("table"), ruleList);
						Map<String,TableDetails> tableDetails = (Map<String, TableDetails>) tableColumnDetails.get("TABLE_DETAILS");
						ModuleDetails obj = new ModuleDetails();
						obj.name = moduleName;
						obj.jsonname = jsonName;
						obj.fileName = configFile.getAbsolutePath();
						// Takes the base table's real name from the BASE_TABLE entry and then
						// removes that entry, so tableDetails is left keyed only by table alias. A
						// module with no named tables has no BASE_TABLE entry and fails here.
						obj.baseTable = (tableDetails.get(baseTable)).name;
						tableDetails.remove(baseTable);
						obj.tableDetails = tableDetails;
						obj.subsets = (Map)tableColumnDetails.get("SUBSET_DETAILS");
						obj.permissions = getPermissions(((Element)moduleNode).getElementsByTagName("permissions"));
						obj.notifyObj = notifyObj;
						obj.pkcolumnObj = (ColumnDetails) tableColumnDetails.get("PK_COLUMN_OBJ");
						// A later module with the same name, from this file or another, replaces
						// the earlier one. The cache is rewritten after each module.
						portalModuleDetails.put(moduleName, obj);
						ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
					}
				}
			}
			return portalModuleDetails;
		}
		catch(Exception exp) {
			exp.printStackTrace();
            logger.log(Level.INFO,"Error when processing "+ configFile.getName());
			return null;
		}  finally {
			MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);
		}
	}
	
	/**
	 * Builds the column metadata for the current thread-local helpdesk from <ZCOLUMN> children of
	 * each node, keyed by the node's TABLE_NAME attribute. The helpdesk's previous metadata is
	 * replaced whole, not merged. Errors are logged and rethrown.
	 */
	public void loadModules(NodeList moduleList){
		try{
			HashMap<String, String> columnsMap = null;
			// Maps the integer in each column's DATA_TYPE attribute to a label; a code not in this
			// table stores null for that column.
			HashMap<Integer, String> zrDatatypes = new HashMap<Integer, String>();
			zrDatatypes.put(12,"MULTI_LINE");
			zrDatatypes.put(-5,"NUMBER");
			zrDatatypes.put(93,"DATE");
			zrDatatypes.put(8,"DECIMAL_NUMBER");
			zrDatatypes.put(-7,"BOOLEAN");
			
			Map<String,Map<String, String>> currentZRMetaData = new HashMap<String, Map<String, String>>();
			
			NodeList columns;
			String moduleName = null;
			for(int i=0;i<moduleList.getLength();i++){
				moduleName = moduleList.item(i).getAttributes().getNamedItem("TABLE_NAME").getNodeValue();
				columns = ((Element)moduleList.item(i)).getElementsByTagName("ZCOLUMN");
				columnsMap = new HashMap<String, String>();
				
				for(int j=0;j<columns.getLength();j++){
					NamedNodeMap columnAttributes = columns.item(j).getAttributes();
					// Skips the __ZDBID column and any column whose COLUMN_FORMULA attribute is
					// present with a value other than the two characters backslash and N. A column
					// without COLUMN_NAME or DATA_TYPE throws here.
					if(!columnAttributes.getNamedItem("COLUMN_NAME").getNodeValue().equals("__ZDBID") && (columnAttributes.getNamedItem("COLUMN_FORMULA") == null  || columnAttributes.getNamedItem("COLUMN_FORMULA").getNodeValue().equals("\\N"))){
						columnsMap.put(columnAttributes.getNamedItem("COLUMN_NAME").getNodeValue(), zrDatatypes.get(Integer.parseInt(columnAttributes.getNamedItem("DATA_TYPE").getNodeValue())));
					}
				}
				currentZRMetaData.put(moduleName, columnsMap);
			}
			zrMetaData.put(MDHThreadLocal.getHelpdesk(), currentZRMetaData);
		}
		catch(Exception exp){
			ZRLogger.log(Level.INFO,"Error when processing Document metadata",exp);
			throw exp;
		}
	}
	
	/**
	 * True only when the current helpdesk has metadata and that metadata has an entry for
	 * moduleName; a module stored with an empty column map still counts as present.
	 */
	public boolean checkTableZRMetaData(String moduleName){
		Map<String,Map<String,String>> currentZRMetaData = zrMetaData.get(MDHThreadLocal.getHelpdesk()); 
		
		if(currentZRMetaData != null){
			if(currentZRMetaData.get(moduleName) == null){
				return false;
			}
			else{
				return true;
			}
		}
		else{
			logger.log(Level.FINE, "Helpdesk's zrmetadata is empty Helpdesk ID : "+MDHThreadLocal.getHelpdesk());
			return false;
		}
	}
	
	/**
	 * Returns the column-to-label map for the module in the current helpdesk, or null when the
	 * helpdesk has no metadata or the module is absent. The null checks only log; they do not
	 * change the result.
	 */
	public HashMap getTableZRMetaData(String moduleName){
		if(MDHThreadLocal.getHelpdesk() == null){
			ZRLogger.log(Level.INFO, "** DEBUG PATCH **Helpdesk ID : is null** ");
		}
		if(moduleName == null){
			ZRLogger.log(Level.INFO, "** DEBUG PATCH **Module Name : is null** ");
		}
		Map<String,Map<String,String>> currentZRMetaData = zrMetaData.get(MDHThreadLocal.getHelpdesk());
		if(currentZRMetaData == null){
			ZRLogger.log(Level.INFO," ** DEBUG PATCH ** Current ZRMetaData is Null");
			return null;
		}
		HashMap tableMeta = (HashMap) currentZRMetaData.get(moduleName);
		return tableMeta;
	}
	
	/**
	 * True only when the helpdesk, the module and the column all have entries and the column's
	 * label is not null, so a column whose DATA_TYPE had no label reports false.
	 */
	public boolean checkColumnZRMetaData(String moduleName, String columnName){
		Map<String,Map<String,String>> currentZRMetaData = zrMetaData.get(MDHThreadLocal.getHelpdesk());
		if(currentZRMetaData != null){
			if(currentZRMetaData.get(moduleName)==null){
				return false;
			}
			else{
				if(currentZRMetaData.get(moduleName).get(columnName)==null){
					return false;
				}
				else{
					return true;
				}
			}
		}
		else{
			logger.log(Level.FINE, "Helpdesk's zrmetadata is empty Helpdesk ID : "+MDHThreadLocal.getHelpdesk());
			return false;
		}
	}
	
	
	/**
	 * Removes a column from both the module's XML file and the cached table. A child of the table
	 * element matches when its alias, or its name if there is no alias, equals columnName ignoring
	 * case. The file is rewritten even when no column or table tag was found.
	 */
	public void removeColumn(String moduleName, String tableName, String columnName) throws Exception
	{
		ModuleDetails moduleObj  = getModuleDetails(moduleName);
		if(moduleObj == null)
		{
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
		
		Document doc = getDocumentObject(moduleObj.fileName);
		Element moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
		
		
		if(moduleTableTag != null)
		{
			NodeList modulesTag = moduleTableTag.getChildNodes();
			if(modulesTag.getLength() > 0)
			{
				int length = modulesTag.getLength();
				Node nodeObj = null;
				NamedNodeMap moduleAttrs = null;
				String tempColumnName = null;
				for(int i = 0; i < length; i++) 
				{
					nodeObj = (Node) modulesTag.item(i);
					if(nodeObj != null && nodeObj.getNodeType() == Node.ELEMENT_NODE)
					{
						moduleAttrs = nodeObj.getAttributes();
						tempColumnName = null; 
						
						if(moduleAttrs.getNamedItem("alias") != null)
						{
							tempColumnName = moduleAttrs.getNamedItem("alias").getNodeValue();
						}
						else
						{
							// A column tag with neither alias nor name throws here.
							tempColumnName  = moduleAttrs.getNamedItem("name").getNodeValue();
						}
						if(columnName.equalsIgnoreCase(tempColumnName))
						{
							if(moduleObj == null)
							{
								throw new Exception("Module '"+moduleName+"' not found.");
							}
							
							// The cached table is looked up by the tableName argument as given,
							// while the XML tag was matched through dynamic name or alias, so the
							// two keys must agree for the cached copy to be found.
							TableDetails tableObj = (TableDetails) moduleObj.tableDetails.get(tableName);
							if(tableObj == null)
							{
								throw new Exception("Table '"+tableName+"' not found.");
							}
							
							nodeObj.getParentNode().removeChild(nodeObj);
							// The cached column is removed under the tag's own spelling; a
							// different case than the cache key leaves the cached entry in place.
							tableObj.columns.remove(tempColumnName);
							ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
						}
					}
				}
			}
		}
		// The file is written from the parsed DOM, so changes from other writers since the parse
		// are overwritten.
		convertDocument2XML(doc, moduleObj.fileName);
	}
	
	
	/**
	 * Returns the first element child of the matched table tag whose name or alias equals
	 * columnName ignoring case, or null when the table or column is not found.
	 */
	private Element getTableColumnTag(Document doc,String moduleName,String tableName, String columnName) throws Exception
	{
		Element moduleTag = getModuleTableTag(doc, moduleName, tableName); 
		if(moduleTag != null)
		{
			NodeList modulesTag = moduleTag.getChildNodes();
			if(modulesTag.getLength() > 0)
			{
				int length = modulesTag.getLength();
				Node nodeObj = null;
				NamedNodeMap moduleAttrs = null;
				for(int i = 0; i < length; i++) 
				{
					nodeObj = (Node) modulesTag.item(i);
					if(nodeObj != null && nodeObj.getNodeType() == Node.ELEMENT_NODE)
					{
						moduleAttrs = nodeObj.getAttributes();
						if((moduleAttrs.getNamedItem("name") != null && columnName.equalsIgnoreCase(moduleAttrs.getNamedItem("name").getNodeValue())) || (moduleAttrs.getNamedItem("alias") != null && columnName.equalsIgnoreCase(moduleAttrs.getNamedItem("alias").getNodeValue())))
						{
							return (Element) nodeObj;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Finds the module's table element whose name, after MDHSettings maps it to a dynamic table
	 * name, or whose raw alias equals tableName ignoring case; the first match in document order
	 * wins.
	 */
	private Element getModuleTableTag(Document doc,String moduleName,String tableName) throws Exception
	{
		Element moduleTag = getModuleTag(doc, moduleName); 
		if(moduleTag != null)
		{
			NodeList modulesTag = moduleTag.getChildNodes();
			if(modulesTag.getLength() > 0)
			{
				int length = modulesTag.getLength();
				Node nodeObj = null;
				NamedNodeMap moduleAttrs = null;
				for(int i = 0; i < length; i++) 
				{
					nodeObj = (Node) modulesTag.item(i);
					if(nodeObj != null && nodeObj.getNodeType() == Node.ELEMENT_NODE)
					{
						moduleAttrs = nodeObj.getAttributes();
						if((moduleAttrs.getNamedItem("name") != null && tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName(moduleAttrs.getNamedItem("name").getNodeValue()))) || (moduleAttrs.getNamedItem("alias") != null && tableName.equalsIgnoreCase(moduleAttrs.getNamedItem("alias").getNodeValue())))
						{
							return (Element) nodeObj;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Adds a table whose alias equals its name under parentTable, then fills it with every column
	 * the database metadata lists for it. The table is added through addNewModule, which reloads
	 * the file, and only after that reload does addAllColumns find the new table in the cache.
	 */
	public void addNewTable(String moduleName, String tableName,String parentTable) throws Exception
	{
		TableDetails tableObj = new TableDetails();
		tableObj.name = tableName;
		tableObj.alias = tableName;
		tableObj.parenttable = parentTable;
		List<TableDetails> tableDetails = new ArrayList<TableDetails>(1);
		tableDetails.add(tableObj);
		addNewTable(moduleName, tableDetails);
		addAllColumns(moduleName, tableName);
	}
	
	/**
	 * For each column of the table's database definition, adds a <column> tag with just a name
	 * when neither name nor alias already matches, and records a ColumnDetails built from the
	 * column name in the cache. The file is rewritten even when the table tag is not found; a
	 * table present in the file but missing from the cache throws.
	 */
	public void addAllColumns(String moduleName, String tableName) throws Exception
	{
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj == null)
		{
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
		Document doc = getDocumentObject(moduleObj.fileName);
		Element moduleTableTag = getModuleTableTag(doc, moduleName, tableName); 
		if(moduleTableTag == null)
		{
			moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
		}
		if(moduleTableTag != null)
		{
			TableDetails tableObj = (TableDetails) moduleObj.tableDetails.get(tableName);
			if(tableObj == null)
			{
				throw new Exception("Table '"+tableName+"' is not found.");
			}
			// The database definition is looked up by the tag's name attribute as written in the
			// file, not by the dynamic name used for matching.
			List<String> allColumns = (List<String>) MetaDataUtil.getTableDefinitionByName(moduleTableTag.getAttributes().getNamedItem("name").getNodeValue()).getColumnNames();
			ColumnDetails columnObj = null;
			Element columnTag = null;
			for(String tmpColumn : allColumns)
			{
				columnTag = getTableColumnTag(doc, moduleName, tableName, tmpColumn);
				if(columnTag == null)
				{
					columnTag = createColumnTag(doc, moduleTableTag, tmpColumn, null);
				}
				updateColumnDetailCache(moduleName, tableName, new ColumnDetails(tmpColumn, tmpColumn));
			}
		}
		convertDocument2XML(doc, moduleObj.fileName);
	}
	
	
	/**
	 * For each given column, creates a tag when none matches its alias (or name when alias is
	 * null). An existing tag only gains attributes: each flag is written when it differs from its
	 * default, e.g. isStatic=true writes isStatic="true", but isStatic=false leaves an existing
	 * isStatic="true" as it was. Every column is then put in the cache, replacing any entry with
	 * the same key. A missing module throws; a missing table tag skips the loop but still rewrites
	 * the file.
	 */
	public void addNewColumn(String moduleName,String tableName,List<ColumnDetails> columnDetails) throws Exception
	{
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj != null)
		{
			Document doc = getDocumentObject(moduleObj.fileName);
			Element moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
			if(moduleTableTag != null)
			{
				Element columnTag = null;
				for(ColumnDetails colObj : columnDetails)
				{
					columnTag = getTableColumnTag(doc, moduleName, tableName, (colObj.alias == null)?colObj.name:colObj.alias);
					if(columnTag == null)
					{
						columnTag = createColumnTag(doc, moduleTableTag, colObj);
					}
					else
					{
						if(colObj.isStatic){
							columnTag.setAttribute("isStatic", "true");
						}
						if((colObj.replace != null) && (colObj.replaceWith != null )){
							columnTag.setAttribute("replace", colObj.replace);
							columnTag.setAttribute("with", colObj.replaceWith);
						}
						if(colObj.isHtmlField){
							columnTag.setAttribute("isHtmlField", "true");
						}
						if(colObj.isSkipColumn){
							columnTag.setAttribute("isSkipColumn", "true");
						}
						if(colObj.isI18NKey){
							columnTag.setAttribute("isI18NKey", "true");
						}
						if(!colObj.metaInfo){
							columnTag.setAttribute("metaInfo", "false");
						}
						if(!colObj.defaultVal){
							columnTag.setAttribute("defaultVal", "false");
						}
						if(!colObj.lookup){
							columnTag.setAttribute("lookup", "false");
						}
						if(colObj.ignoreError){
							columnTag.setAttribute("ignoreError", "true");
						}
						if(colObj.formulaColumn != null){
							columnTag.setAttribute("formulaColumn", colObj.formulaColumn);
						}
						if(colObj.lookupTable != null){
							columnTag.setAttribute("lookupTable", colObj.lookupTable);
						}
					}
					updateColumnDetailCache(moduleName, tableName, colObj);
				}
			}
			convertDocument2XML(doc, moduleObj.fileName);
		}
		else
		{
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
	}
	
	/**
	 * Stores colObj under its alias, or its name when alias is null. A table missing from the
	 * cache gets a bare TableDetails with no name or alias, and a table with no column map gets an
	 * insertion-ordered one. Throws when the module is unknown for the current helpdesk.
	 */
	private void updateColumnDetailCache(String moduleName, String tableName,ColumnDetails colObj)  throws Exception
	{
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj != null)
		{
			TableDetails tableObj = (TableDetails)moduleObj.tableDetails.get(tableName);
			if(tableObj == null)
			{
				tableObj = new TableDetails();
				moduleObj.tableDetails.put(tableName,tableObj);
			}
			if(tableObj.columns == null)
			{
				tableObj.columns = new LinkedHashMap<String,ColumnDetails>();
			}
			tableObj.columns.put((colObj.alias == null)?colObj.name:colObj.alias,colObj);
			ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
		}
		else
		{
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
	}
	
	/**
	 * Does nothing when the cache has no entry for tableName. Otherwise it removes the matching
	 * tag if one exists, rewrites the file and drops the cached table.
	 */
	public void removeTable(String moduleName,String tableName) throws Exception
	{
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj == null)
		{
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
		if(moduleObj.tableDetails.get(tableName) != null)
		{
			Document doc = getDocumentObject(moduleObj.fileName);
			Element moduleTag = null; 
			moduleTag = getModuleTableTag(doc, moduleName, tableName);
			if(moduleTag != null)
			{
				moduleTag.getParentNode().removeChild(moduleTag);
			}
			convertDocument2XML(doc, moduleObj.fileName);
			moduleObj.tableDetails.remove(tableName);
			ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
		}
	}
	
	
	
	public void addNewTable(String moduleName,List<TableDetails> tableDetails) throws Exception
	{
		addNewModule(null, moduleName, tableDetails, true);
	}
	
	/**
	 * Delegates with a null directory, so fileName is taken as relative to the relationship
	 * folder.
	 */
	public void removeModule(String fileName,String moduleName) throws Exception
	{
		removeModule(fileName, moduleName, null);
	}
	
	/**
	 * A null dir means fileName is joined to relationship_path; any non-null dir, whatever its
	 * value, means fileName is used exactly as given. The module must be known in the current
	 * helpdesk, or this throws before the file is touched.
	 */
	public void removeModule(String fileName,String moduleName,String dir) throws Exception
	{
		if(dir == null)
		{
			fileName = this.relationship_path+File.separator+fileName;
		}
		if(getModuleDetails(moduleName) != null)
		{
			Document doc = getDocumentObject(fileName);
			Element moduleTag = getModuleTag(doc, moduleName); 
			if(moduleTag != null)
			{
				moduleTag.getParentNode().removeChild(moduleTag);
			}
			convertDocument2XML(doc, fileName);
			// Removal uses the exact key, so a module found only through its jsonname stays in the
			// map.
			this.getModuleDetailsMap().remove(moduleName);
			ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
		}
		else
		{
			throw new Exception("Module name '"+moduleName+"' is not found.");
		}
	}
	
	public void addNewModule(String fileName,String moduleName,List<TableDetails> tableDetails) throws Exception
	{
		addNewModule(fileName, moduleName, tableDetails, true);
	}
	
	public void addNewModule(String fileName,String moduleName,List<TableDetails> tableDetails, Boolean useExistingModuleName) throws Exception
	{
		addNewModule(fileName, moduleName, tableDetails, useExistingModuleName, null);
	}
	
	/**
	 * Adds a module, or adds tables to an existing one, in both the XML file and the cache, then
	 * reparses the whole file. For a new module the first list entry is the base table, and its
	 * primary-key column is looked for among its columns. With useExistingModuleName false an
	 * existing module makes this throw; with true it is reused. Tags that already exist are left
	 * alone and only missing table and column tags are created.
	 */
	public void addNewModule(String fileName,String moduleName,List<TableDetails> tableDetails, Boolean useExistingModuleName, String dir) throws Exception
	{
		if(dir == null && fileName != null)
		{
			fileName = this.relationship_path+File.separator+fileName;
		}
		
		ModuleDetails moduleObj = this.getModuleDetails(moduleName);
		if((moduleObj != null) && (useExistingModuleName == false))
		{
			throw new Exception("Module '"+moduleName+"' is already exists.");
		}
		if(moduleObj == null) 
		{
			moduleObj = new ModuleDetails();
			moduleObj.name = moduleName;
			moduleObj.fileName = fileName;
			// An empty tableDetails list throws here for a new module.
			TableDetails baseTableObj = tableDetails.get(0);
			moduleObj.baseTable = baseTableObj.name;
			TableDefinition tdObj = MetaDataUtil.getTableDefinitionByName(moduleObj.baseTable);
			if((tdObj != null) && (baseTableObj.columns != null))
			{
				// Only the first primary-key column is compared, so a composite key resolves to
				// its first column.
				String basePKColumn = (String) tdObj.getPrimaryKey().getColumnList().get(0);
				ColumnDetails colObj = null;
				for(Iterator itr=baseTableObj.columns.keySet().iterator(); itr.hasNext(); )
				{
					colObj = (ColumnDetails) baseTableObj.columns.get(itr.next());
					if(colObj.name.equals(basePKColumn))
					{
						moduleObj.pkcolumnObj = colObj;
						break;
					}
				}
			}
			// Setting the flag to false after creating the module makes the put below register it.
			useExistingModuleName = false;
		}
		// When no file was given, as with addNewTable, the existing module's file is used.
		if(fileName == null)
		{
			fileName = moduleObj.fileName;  
		}
		// The cached module's table map is replaced by one holding only the passed tables; the
		// reload at the end restores the full set from the file.
		Map<String, TableDetails> allTableObjs = new LinkedHashMap(tableDetails.size());
		moduleObj.tableDetails = allTableObjs;
		if(useExistingModuleName == false)
		{
			this.getModuleDetailsMap().put(moduleName, moduleObj);
		}
		Document doc = getDocumentObject(moduleObj.fileName);
		Element moduleTag = getModuleTag(doc, moduleName);
		if(moduleTag == null)
		{
			Element modulesTag =(Element) doc.getElementsByTagName("modules").item(0);
			moduleTag = createModuleTag(doc, modulesTag, moduleName);
		}
		
		Element tableTag = null;
		
		for(TableDetails tableObj : tableDetails)
		{
			// Existing table tags are found by alias, or name when alias is null, which
			// getModuleTableTag compares against the tag's dynamic name or alias.
			tableTag = getModuleTableTag(doc, moduleName, (tableObj.alias == null)?tableObj.name:tableObj.alias);
			if(tableTag == null)
			{
				tableTag = createTableTag(doc, moduleTag, tableObj);
			}
			allTableObjs.put((tableObj.alias == null) ? tableObj.name : tableObj.alias, tableObj);
			Map<String,ColumnDetails> columnDetails = tableObj.columns;
			if(columnDetails != null)
			{
				String columnName = null;
				ColumnDetails columnObj = null;
				for(Iterator it=columnDetails.keySet().iterator();it.hasNext();)
				{
					columnObj = (ColumnDetails) columnDetails.get((String) it.next());
					Element columnTag = getTableColumnTag(doc, moduleName,(tableObj.alias == null)?tableObj.name:tableObj.alias,(columnObj.alias == null)?(columnObj.name):(columnObj.alias));
					if(columnTag == null)
					{
						createColumnTag(doc, tableTag, columnObj);						
					}
				}
			}
		}
		convertDocument2XML(doc, fileName);
		ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
		Long helpDeskID = MDHThreadLocal.getHelpdesk();
		if(helpDeskID == null){
			helpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
		}
		// Reloading under the thread's helpdesk, or the default one, rebuilds the module from the
		// file, so derived fields such as subsets, least tables and one-to-many flags are
		// recomputed rather than taken from the passed objects.
		loadConfigurationData(new File(fileName), helpDeskID);
	}
	
	private void convertDocument2XML(Document doc,String xml_file) throws Exception  
	{
		convertDocument2XML(doc, xml_file, 0);
	}

	/**
	 * Writes the DOM to the file as indented UTF-8 XML with a two-space indent. Opening the stream
	 * truncates the file before the transform runs, so a failed transform leaves it short or
	 * empty. When the file cannot be opened, the method waits three seconds and tries once more; a
	 * second FileNotFoundException is logged and rethrown.
	 */
	private void convertDocument2XML(Document doc,String xml_file, int retryCount) throws Exception
	{
		OutputStream out = null;
		try {
			out = new FileOutputStream(xml_file);
			Source source = new DOMSource(doc);
			Result result = new StreamResult(out);
			// Whitespace-only text nodes are removed before serializing, so the indenting
			// transformer does not pile new indentation on top of the old.
			removeWhitespaceAndEmptyElements(doc);
			TransformerFactory factory = TransformerFactory.newInstance();
			// Empty strings for both attributes block the transformer from loading external DTDs
			// and stylesheets.
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET,
					"");
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(source, result);
		} catch (FileNotFoundException e) {
			if (retryCount == 0) {
				Thread.sleep(3000);
				ZRLogger.log(Level.INFO, "Trying to write to file again, so retrying after 1 sec", e);
				convertDocument2XML(doc, xml_file, 1);
			} else {
				ZRLogger.log(Level.INFO, "Failed to write to file", e);
				throw e;
			}
		}
		finally{
			if(out!=null){
				out.close();
			}
		}
	}

	/**
	 * Recursively removes whitespace-only text nodes from the whole subtree; elements without
	 * children are kept, despite the name. Children are visited from last to first so that a
	 * removal does not shift the indexes still to be visited.
	 */
	private void removeWhitespaceAndEmptyElements(Node node) {
		if (node == null) {
			return;
		}
		NodeList children = node.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);
			removeWhitespaceAndEmptyElements(child);
			if (child.getNodeType() == Node.TEXT_NODE
					&& child.getTextContent().trim().isEmpty()) {
				node.removeChild(child);
			}
		}
	}

	/**
	 * Creates a <table> element under element and copies the table's settings into attributes. The
	 * attributes inside the parenttable block, such as alias, join, subset and one2many, are
	 * written only for child tables, so a base table's alias is not saved. Some booleans are
	 * written only when they differ from a default: allowedvalues="no" when hasAllowedValues is
	 * false, timeBound="false" when false, isUniquePK only when true.
	 */
	private Element createTableTag(Document doc,Element element,TableDetails tableObj) throws Exception
	{
		Element child = doc.createElement("table");
		child.setAttribute("name", tableObj.name);
		child.setAttribute("isbundled", "no");
		if(tableObj.parenttable != null){
			if(tableObj.parenttable != null)
			{
				child.setAttribute("parenttable", tableObj.parenttable);
			}
			if(tableObj.alias != null)
			{
				child.setAttribute("alias", tableObj.alias);
			}
			if(tableObj.join != null)
			{
				child.setAttribute("join", tableObj.join);
			}
			if(tableObj.joinwith != null)
			{
				child.setAttribute("joinwith", tableObj.joinwith);
			}
			if(tableObj.createsubset == true)
			{
				child.setAttribute("subset", "yes");
			}
			if(tableObj.isDynamicTable == true)
			{
				child.setAttribute("isdynamictable", "yes");
			}
			if(tableObj.hasAllowedValues == false){
				child.setAttribute("allowedvalues", "no");
			}
			if(tableObj.one2many == true)
			{
				child.setAttribute("one2many", "yes");
			}
			else
			{
				child.setAttribute("one2many", "no");
			}
		}
		if(tableObj.jsonname != null)
		{
			child.setAttribute("jsonname", tableObj.jsonname);
		}
		if(tableObj.pkColumn != null)
		{
			child.setAttribute("pkColumn", tableObj.pkColumn);
		}
		if(tableObj.matchingCols != null)
		{
			child.setAttribute("matchingcols", tableObj.matchingCols);
		}
		if(tableObj.parentIDExists != null)
		{
			child.setAttribute("parentIDExists", tableObj.parentIDExists);
		}
		if(tableObj.regularSyncCriteria != null)
		{
			child.setAttribute("regularSyncCriteria", tableObj.regularSyncCriteria);
		}
		if(tableObj.concatQuery != null)
		{
			child.setAttribute("concatQuery", tableObj.concatQuery);
		}
		if(tableObj.isMultiSelectTable){
			child.setAttribute("isMultiSelectTable", String.valueOf(tableObj.isMultiSelectTable));
		}
		if(tableObj.esmCriteriaAllTables){
			child.setAttribute("esmCriteriaAllTables", String.valueOf(tableObj.esmCriteriaAllTables));
		}
		if(tableObj.regularSyncCriteria != null)
		{
			child.setAttribute("regularSyncCriteria", tableObj.regularSyncCriteria);
		}
		if(tableObj.fullSyncCriteria != null)
		{
			child.setAttribute("fullSyncCriteria", tableObj.fullSyncCriteria);
		}
		if(tableObj.isRecording != null)
		{
			child.setAttribute("isRecording", tableObj.isRecording);
		}
		if(tableObj.description != null)
		{
			child.setAttribute("description", tableObj.description);
		}
		if(tableObj.parentModule != null)
		{
			child.setAttribute("parentModule", tableObj.parentModule);
		}
		if(tableObj.createdTime != null)
		{
			child.setAttribute("createdTime", tableObj.createdTime);
		}
		if(tableObj.dependency != null)
		{
			child.setAttribute("dependency", tableObj.dependency);
		}
		if(tableObj.nonAppTables != null){
			child.setAttribute("nonAppTables", tableObj.nonAppTables);
		}
		if(tableObj.timeBound == false){
			child.setAttribute("timeBound", ""+tableObj.timeBound);
		}
		if(tableObj.isTemplateTable != null){
			child.setAttribute("isTemplateTable", ""+tableObj.isTemplateTable);
		}
		if(tableObj.isUniquePK){
			child.setAttribute("isUniquePK", ""+tableObj.isUniquePK);
		}		
		if(tableObj.uniqueColumns != null)
		{
			child.setAttribute("uniqueColumns", ""+tableObj.uniqueColumns);
		}
		if(tableObj.query != null)
		{
			child.setAttribute("query", ""+tableObj.query);
		}
		if(tableObj.hugeDataDump != null){
			child.setAttribute("hugeDataDump", ""+tableObj.hugeDataDump);
		}
		element.appendChild(child);
		return child;
	}

	/**
	 * Creates a <column> element with a name, isbundled="no" and, when given, an alias.
	 */
	private Element createColumnTag(Document doc,Element element,String columnName,String columnAlias) throws Exception
	{
		Element child = doc.createElement("column");
		child.setAttribute("name", columnName);
		child.setAttribute("isbundled", "no");
		if(columnAlias != null)
		{
			child.setAttribute("alias", columnAlias);
		}
		element.appendChild(child);
		return child;
	}
	
	/**
	 * Creates a <column> element from a ColumnDetails. An alias is also written as the displayname
	 * unless an explicit displayname overrides it; isinputfield is written as "yes" whenever
	 * inputField is non-null, whatever its value. replace and with are written only as a pair.
	 * Flags that default to true (defaultVal, lookup, metaInfo) are written only when false; the
	 * others are written only when true.
	 */
	private Element createColumnTag(Document doc,Element element,ColumnDetails colObj) throws Exception
	{
		String columnName = colObj.name;
		String columnAlias = colObj.alias;
		String inputField = colObj.inputField;
		String inputType = colObj.type;
		String displayName = colObj.displayname;
		String hide = colObj.hide;
		String replace = colObj.replace;
		String replaceWith = colObj.replaceWith;
		String tempName = colObj.tempName;
		
		Element child = doc.createElement("column");
		child.setAttribute("name", columnName);
		child.setAttribute("isbundled", "no");
		if(columnAlias != null)
		{
			child.setAttribute("alias", columnAlias);
			child.setAttribute("displayname", columnAlias);
		}
		if(displayName != null){
			child.setAttribute("displayname", displayName);
		}
		if(inputField != null)
		{
			child.setAttribute("isinputfield", "yes");
		}
		if(inputType != null)
		{
			child.setAttribute("type", inputType);
		}
		if(colObj.jsonname != null)
		{
			child.setAttribute("jsonname", colObj.jsonname);
		}
		if(colObj.hide!=null){
			child.setAttribute("hide",colObj.hide);
		}
		if((replace != null) && (replaceWith != null )){
			child.setAttribute("replace", replace);
			child.setAttribute("with", replaceWith);
		}
		if(colObj.isStatic){
			child.setAttribute("isStatic", "true");
		}
		if(colObj.isHtmlField){
			child.setAttribute("isHtmlField", "true");
		}
		if(colObj.isSkipColumn){
			child.setAttribute("isSkipColumn", "true");
		}
		if(colObj.isI18NKey){
			child.setAttribute("isI18NKey", "true");
		}
		if(!colObj.defaultVal){
			child.setAttribute("defaultVal", "false");
		}
		if(!colObj.lookup){
			child.setAttribute("lookup", "false");
		}
		if(colObj.ignoreError){
			child.setAttribute("ignoreError", "true");
		}
		if(colObj.formulaColumn != null){
			child.setAttribute("formulaColumn", colObj.formulaColumn);
		}
		if(colObj.lookupTable != null){
			child.setAttribute("lookupTable", colObj.lookupTable);
		}
		if(!colObj.metaInfo){
			child.setAttribute("metaInfo", "false");
		}
		if(tempName != null){
			child.setAttribute("tempName", tempName);
		}
		element.appendChild(child);
		return child;
	}
	
	

	/**
	 * Appends a new <module> element with the given name and isbundled="no".
	 */
	private Element createModuleTag(Document doc,Element element,String moduleName) throws Exception
	{
		Element child = doc.createElement("module");
		child.setAttribute("name", moduleName);
		child.setAttribute("isbundled", "no");
		element.appendChild(child);
		return child;
	}
	
	/**
	 * Searches only the direct children of the first <modules> element for a name equal to
	 * moduleName ignoring case; a document with no <modules> element throws.
	 */
	private Element getModuleTag(Document doc,String moduleName) throws Exception
	{
		NodeList modulesTag = doc.getElementsByTagName("modules").item(0).getChildNodes();
		if(modulesTag.getLength() > 0)
		{
			int length = modulesTag.getLength();
			Node nodeObj = null;
			NamedNodeMap moduleAttrs = null;
			for(int i = 0; i < length; i++) 
			{
				nodeObj = (Node) modulesTag.item(i);
				if(nodeObj != null && nodeObj.getNodeType() == Node.ELEMENT_NODE)
				{
					moduleAttrs = nodeObj.getAttributes();
					if((moduleAttrs.getNamedItem("name") != null) && moduleName.equalsIgnoreCase(moduleAttrs.getNamedItem("name").getNodeValue()))
					{
						return (Element) nodeObj;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Parses an XML file, first creating it with an empty <modules> root when it does not exist.
	 * The entity resolver creates an empty localhost.dtd in the working directory if needed and
	 * feeds that file for every external entity, so DTD references resolve to its contents and not
	 * to their own location.
	 */
	private Document getDocumentObject(String fileName) throws Exception
	{
		DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
		docBuilder.setEntityResolver(new EntityResolver()
        {
              public InputSource resolveEntity(String publicId, String systemId) 
              {
                 	try
                 	{
	                 	File localhostFile = new File("localhost.dtd");
	                 	localhostFile.createNewFile();
	            	 	InputSource source = new InputSource(new FileInputStream("localhost.dtd"));
	            	 	return source;
                 	}
                 	catch(Exception e)
                 	{
                 		e.printStackTrace();
                 	}
                 	return null;
             }
        });
		
		
		File xml_file = new File(fileName);
		if(!(xml_file.exists()))
		{
			File xml_file1 = new File(fileName);
			xml_file1.createNewFile();
			// The skeleton includes the root element so that later getElementsByTagName("modules")
			// finds it.
			PrintWriter writer = new PrintWriter(fileName, "UTF-8");
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			writer.println("<modules>");
			writer.println("</modules>");
			writer.close();
		}
		Document doc = docBuilder.parse (fileName);
		return doc;
	}
	
	/**
	 * Stores the module under the current helpdesk, replacing any module of the same name, and
	 * rewrites the cache.
	 */
	protected void setModuleDetails(String moduleName,ModuleDetails moduleObj)  throws Exception
	{
		this.getModuleDetailsMap().put(moduleName, moduleObj);
		ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
	}
	
	/**
	 * Removes a module from the current helpdesk by exact name or, failing that, by jsonname. When
	 * neither matches, the remove is a no-op; the cache is rewritten either way. The helpdesk must
	 * have an entry in the map.
	 */
	protected void removeModuleDetails(String moduleName) throws Exception
	{
		Map<Long, Map<String, ModuleDetails>> module = (Map<Long, Map<String, ModuleDetails>>) ExternalCacheRepositoryImpl.getInstance().getFromCache(aqb_module_details);
		if(module != null){
			moduleDetails = module;
		}
		Map<String, ModuleDetails> portalModuleDetails = moduleDetails.get(MDHThreadLocal.getHelpdesk());
		ModuleDetails moduleObj = portalModuleDetails.get(moduleName);
		if(moduleObj == null)
		{
			String tempModuleName = null;
			for(Iterator it = portalModuleDetails.keySet().iterator(); it.hasNext(); )
			{
				tempModuleName = (String)it.next(); 
				moduleObj = portalModuleDetails.get(tempModuleName);
				if(moduleName.equals(moduleObj.jsonname)){
					moduleName = tempModuleName;
					break;
				}
			}
		}
		portalModuleDetails.remove(moduleName);
		ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
	}
	
	/**
	 * Looks a module up by key in the current helpdesk's map and, if absent, by jsonname,
	 * returning the first module in map order whose jsonname equals moduleName exactly. Returns
	 * null when neither matches.
	 */
	public ModuleDetails getModuleDetails(String moduleName) throws Exception
	{
		Map<String, ModuleDetails> portalModuleDetails = this.getModuleDetailsMap();
		ModuleDetails moduleObj = (ModuleDetails)portalModuleDetails.get(moduleName);
		if(moduleObj == null)
		{
			String tempModuleName = null;
			for(Iterator it = portalModuleDetails.keySet().iterator(); it.hasNext(); )
			{
				tempModuleName = (String)it.next(); 
				moduleObj = portalModuleDetails.get(tempModuleName);
				if(moduleName.equals(moduleObj.jsonname)){
					return moduleObj;
				}
			}
			return null;
		}
		return moduleObj;
	}
	
	public List<String> getAllDisplayColumns(String moduleName) throws Exception
	{
		return getAllDisplayColumns(moduleName, null, false);
	}
	
	public List<String> getAllDisplayColumns(String moduleName, String tableAlias) throws Exception
	{
		return getAllDisplayColumns(moduleName, tableAlias, false);
	}
	
	/**
	 * Returns the keys (alias, or name when there is no alias) of columns that have a displayname.
	 * With a null tableAlias it covers all tables; otherwise it covers the named table and,
	 * through updateChildTableColumns, its descendants. fetchOneToOneColumns leaves out
	 * one-to-many tables and their descendants.
	 */
	public List<String> getAllDisplayColumns(String moduleName, String tableAlias, boolean fetchOneToOneColumns) throws Exception
	{
		List displayColumnDetails = new ArrayList();
		ModuleDetails moduleObj = this.getModuleDetails(moduleName);
		if(moduleObj == null)
		{
			throw new Exception("Module not found : "+moduleName);
		}
		Map<String,TableDetails> tableDetails = moduleObj.tableDetails;
		
		Iterator itr;
		TableDetails tableObj = null;
		String columnName = null;
		ColumnDetails colObj = new ColumnDetails();
		if(tableAlias == null)
		{
			Map<String,ColumnDetails> columnDetails = null;
			List multiValueTable = null;
			Iterator it = tableDetails.keySet().iterator();
			if(fetchOneToOneColumns == true)
			{
				multiValueTable = new ArrayList();
			}
			while(it.hasNext())
			{
				tableObj = (TableDetails) tableDetails.get((String) it.next());
				// A table is skipped when it is one-to-many or when its parent was skipped
				// earlier, so a parent must come before its child in map order. For example, with
				// A one-to-many under the base and B under A, A's alias is recorded and B is
				// skipped because its parenttable is in the list. The check compares parenttable
				// with recorded aliases, so it matches only when the parent's alias equals the
				// name children use.
				if((fetchOneToOneColumns == false) || ((tableObj.one2many == false) && (multiValueTable.contains(tableObj.parenttable) == false)))
				{
					columnDetails = tableObj.columns;
					if(columnDetails != null)
					{
						for(itr=columnDetails.keySet().iterator();itr.hasNext();)
						{
							columnName = (String) itr.next();
							colObj = (ColumnDetails) columnDetails.get(columnName);
							if(colObj.displayname != null)
							{
								displayColumnDetails.add(columnName);
							}
						}
					}
				}
				else
				{
					multiValueTable.add(tableObj.alias);
				}
			}
			multiValueTable = null;
 		}
		else
		{
			// An unknown alias returns an empty list rather than throwing.
			tableObj  = (TableDetails) tableDetails.get(tableAlias);
			if(tableObj != null)
			{
				Map<String,ColumnDetails> columnDetails = tableObj.columns;
				if(columnDetails != null)
				{
					for(itr=columnDetails.keySet().iterator();itr.hasNext();)
					{
						columnName = (String) itr.next();
						colObj = (ColumnDetails) columnDetails.get(columnName);
						if(colObj.displayname != null)
						{
							displayColumnDetails.add(columnName);
						}
					}
				}
				updateChildTableColumns(tableAlias, tableDetails, displayColumnDetails,fetchOneToOneColumns);
			}
		}
		return displayColumnDetails;
	}
	
	/**
	 * Reads isUniquePK from the base table's entry, which is looked up by the base table's real
	 * name, while table entries are keyed by alias. A base table stored under a different alias
	 * gives no entry and throws.
	 */
	public boolean isUniquePKModule(String moduleName) throws Exception {
		ModuleDetails moduleDetails = getModuleDetails(moduleName);
		if(moduleDetails != null) {
			TableDetails tableDetails = moduleDetails.tableDetails.get(moduleDetails.baseTable);
			return tableDetails.isUniquePK;
		}
		return false;
	}
	
	
	/**
	 * Appends display columns of every table whose parenttable equals baseTable, then recurses
	 * with that child's alias, so the whole subtree is covered depth-first in map order. With
	 * fetchOneToOneColumns a one-to-many child is skipped together with its subtree. The cache is
	 * rewritten after each call, including each recursive one.
	 */
	private void updateChildTableColumns(String baseTable,Map<String,TableDetails> tableDetails,List displayColumnDetails,boolean fetchOneToOneColumns) throws Exception
	{
		ColumnDetails colObj = null;
		TableDetails tableObj = null;
		String columnName = null;
		Iterator itr;
		
		for(Iterator it = tableDetails.keySet().iterator(); it.hasNext(); )
		{
			tableObj = (TableDetails) tableDetails.get((String) it.next());
			if((tableObj.parenttable != null) && (tableObj.parenttable.equals(baseTable)))
			{
				if((fetchOneToOneColumns == false) || (tableObj.one2many == false))
				{
					Map<String,ColumnDetails> columnDetails = tableObj.columns;
					String childTableName = (tableObj.alias == null)?tableObj.name:tableObj.alias;
					if(columnDetails != null)
					{
						for(itr=columnDetails.keySet().iterator();itr.hasNext();)
						{
							columnName = (String) itr.next();
							colObj = (ColumnDetails) columnDetails.get(columnName);
							if(colObj.displayname != null)
							{
								displayColumnDetails.add(columnName);
							}
						}
					}
					updateChildTableColumns(childTableName, tableDetails, displayColumnDetails,fetchOneToOneColumns);
				}
			}
		}
		ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
	}
	
	
	/**
	 * Reads name-to-role pairs from the children of the first <permissions> element that has child
	 * nodes, and returns as soon as that element is processed. Children missing either attribute
	 * are skipped; a repeated name keeps the last role. With no usable element the result is an
	 * empty map.
	 */
	private Map getPermissions(NodeList permissions) throws Exception
	{
		Map permissionDetails =new LinkedHashMap();
		
		int totalPermissions =  permissions.getLength();
		if(totalPermissions > 0)
		{
			Node permissionNode = null;
			NodeList columnObj = null;
			int totalPermission = 0;
			NamedNodeMap attrs;
			Node node;
			String columnName = null;
			for(int i = 0; i< totalPermissions; i++)
			{
				permissionNode = permissions.item(i);
				if(permissionNode.getNodeType() == Node.ELEMENT_NODE)
				{
					columnObj = permissionNode.getChildNodes();
					if(columnObj != null)
					{
						totalPermission = columnObj.getLength();
						if(totalPermission > 0)
						{
							String name = "name";
							String role = "role";
							for(int j =0; j< totalPermission; j++)
							{
								node =  columnObj.item(j);
								if(node.getNodeType() == Node.ELEMENT_NODE)
								{
									attrs = node.getAttributes();
									if(attrs.getNamedItem(name) != null && attrs.getNamedItem(role) != null)
									{
										permissionDetails.put(attrs.getNamedItem(name).getNodeValue(), attrs.getNamedItem(role).getNodeValue());
									}
								}
							}
							return permissionDetails;
						}
					}
				}
			}
		}
		return permissionDetails;
	}
	
	
	/**
	 * Turns the <table> elements of one module into TableDetails keyed by alias, which defaults to
	 * the dynamic table name. Parents must come before children: a child with no one2many
	 * attribute whose parent is not yet in the map is left out, and so is one whose relationship
	 * check fails. A repeated alias, or a repeated column name or alias within a table, throws and
	 * aborts the file. The result also carries the subset tables and the base table's primary-key
	 * column.
	 */
	private Map getTableDetails(NodeList tableList, NodeList updateRuleList) throws Exception 
	{
		int totalTable = tableList.getLength();
		Map<String,TableDetails> tableDetails = new LinkedHashMap<String, TableDetails>();
		ColumnDetails baseTablePKColumn = null;
		if(totalTable > 0)
		{
			String baseTable = null;
			NodeList columnObj;
			int totalColumn;
			ColumnDetails column;
			String columnName;
			Map otherDetails = null;
			String attributeName = null;
			TableDetails baseTableDetails = null;
			
			String name = "name";
			String alias = "alias";
			String parenttable = "parenttable";
			String updaterules = "updaterules";
			String join = "join";
			String joinwith = "joinwith";
			String type = "type";
			String tableName = null;
			String one2many = "one2many";
			String subset = "subset";
			String dvhpattern = "dvhpattern";
			String inputField = "isinputfield";
			String isdynamictable = "isdynamictable";
			String ismandatoryjoin = "ismandatoryjoin";
			String displayname = "displayname";
			String jsonname = "jsonname";
			String inverse_jsonname = "inverse_jsonname";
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
			
			for(int i = 0; i < totalTable; i++)
			{
				Node tableNode = tableList.item(i);
				if(tableNode.getNodeType() == Node.ELEMENT_NODE)
				{
					NamedNodeMap tableAttrs = tableNode.getAttributes();
					if(tableAttrs.getNamedItem(name) != null)
					{
						TableDetails tableObj = new TableDetails();
						// Table names pass through MDHSettings.getDynamicTableName, as do
						// parenttable values, so both are stored in the resolved form the rest of
						// the class compares against.
						tableObj.name = MDHSettings.getInstance().getDynamicTableName(tableAttrs.getNamedItem(name).getNodeValue());
						tableObj.alias = (tableAttrs.getNamedItem(alias) == null) ? tableObj.name : tableAttrs.getNamedItem(alias).getNodeValue();
						tableObj.jsonname = (tableAttrs.getNamedItem(jsonname) == null) ? null : tableAttrs.getNamedItem(jsonname).getNodeValue();
						tableObj.inverse_jsonname = (tableAttrs.getNamedItem(inverse_jsonname) == null) ? null : tableAttrs.getNamedItem(inverse_jsonname).getNodeValue();
						tableObj.parenttable = (tableAttrs.getNamedItem(parenttable) == null) ? null : MDHSettings.getInstance().getDynamicTableName(tableAttrs.getNamedItem(parenttable).getNodeValue());
						// Any value other than "no", in any case, turns isdynamictable or
						// ismandatoryjoin on, e.g. "yes", "true" or an empty string.
						tableObj.isDynamicTable = (((tableAttrs.getNamedItem(isdynamictable) != null) && (!(tableAttrs.getNamedItem(isdynamictable).getNodeValue().equalsIgnoreCase("no")))) ? true : false);
						tableObj.isMandatoryJoin = (((tableAttrs.getNamedItem(ismandatoryjoin) != null) && (!(tableAttrs.getNamedItem(ismandatoryjoin).getNodeValue().equalsIgnoreCase("no")))) ? true : false);
						if(tableAttrs.getNamedItem(updaterules) != null)
						{
							tableObj.updaterules = (Map) getUpdateRules(updateRuleList, tableAttrs.getNamedItem(updaterules).getNodeValue());
						}
						tableObj.createdTime = (tableAttrs.getNamedItem("createdTime") == null) ? null : tableAttrs.getNamedItem("createdTime").getNodeValue();
						tableObj.join = (tableAttrs.getNamedItem(join) == null) ? null : tableAttrs.getNamedItem(join).getNodeValue();
						tableObj.joinwith = (tableAttrs.getNamedItem(joinwith) == null) ? null : tableAttrs.getNamedItem(joinwith).getNodeValue();
						tableName = (tableObj.alias == null) ? tableObj.name : tableObj.alias;
						tableObj.nonAppTables = (tableAttrs.getNamedItem(nonAppTables)==null)? null : tableAttrs.getNamedItem(nonAppTables).getNodeValue();
						tableObj.concatQuery = (tableAttrs.getNamedItem("concatQuery") == null) ? null : tableAttrs.getNamedItem("concatQuery").getNodeValue();
						// This sets isUniquePK from Boolean.getBoolean, which reads a system
						// property named by the value; the explicit "true" check further down is
						// what sets it from the attribute text.
						tableObj.isUniquePK = (tableAttrs.getNamedItem("isUniquePK") == null) ? false : Boolean.getBoolean(tableAttrs.getNamedItem("isUniquePK").getNodeValue());
						if(tableDetails.containsKey(tableName))
						{
							throw new Exception("Duplicate table name ["+tableName+"] found.");
						}
						// baseTable starts null and a LinkedHashMap returns null for a null key,
						// so the first table becomes the base. The check then looks the base up by
						// its name, while tables are stored by alias, so the base stays fixed only
						// when the first table's alias equals its name; otherwise a later table
						// takes over the role.
						if(tableDetails.get(baseTable) == null)
						{
							baseTable = tableObj.name;
						}
						// subset="yes" marks the table as a subset source and turns allowed values
						// on; an explicit allowedvalues attribute, checked next, then overrides
						// that.
						if((tableAttrs.getNamedItem(subset) != null) &&  "yes".equalsIgnoreCase(tableAttrs.getNamedItem(subset).getNodeValue())) 
						{
							tableObj.createsubset = true;
							tableObj.hasAllowedValues=true;
						}
						if((tableAttrs.getNamedItem(allowedvalues) != null) && "no".equalsIgnoreCase(tableAttrs.getNamedItem(allowedvalues).getNodeValue())){
							tableObj.hasAllowedValues=false;
						}
						if((tableAttrs.getNamedItem(allowedvalues) != null) && "yes".equalsIgnoreCase(tableAttrs.getNamedItem(allowedvalues).getNodeValue())){
							tableObj.hasAllowedValues=true;
						}
						if((tableAttrs.getNamedItem(hugeDataDump) != null)) {
							tableObj.hugeDataDump = Boolean.valueOf(tableAttrs.getNamedItem(hugeDataDump).getNodeValue());
						} 
						if((tableAttrs.getNamedItem(timeBound) != null) && "false".equalsIgnoreCase(tableAttrs.getNamedItem(timeBound).getNodeValue())){
							tableObj.timeBound=false;
						}
						if((tableAttrs.getNamedItem(isTemplateTable) != null) && "true".equalsIgnoreCase(tableAttrs.getNamedItem(isTemplateTable).getNodeValue())){
							tableObj.isTemplateTable="true";
						}
						if((tableAttrs.getNamedItem("isUniquePK")!= null) && "true".equalsIgnoreCase(tableAttrs.getNamedItem("isUniquePK").getNodeValue())) {
							tableObj.isUniquePK = true;
						}
						if((tableAttrs.getNamedItem("isMultiSelectTable")!= null) && "true".equalsIgnoreCase(tableAttrs.getNamedItem("isMultiSelectTable").getNodeValue())) {
							tableObj.isMultiSelectTable = true;
						}
						if((tableAttrs.getNamedItem("esmCriteriaAllTables")!= null) && "true".equalsIgnoreCase(tableAttrs.getNamedItem("esmCriteriaAllTables").getNodeValue())) {
							tableObj.esmCriteriaAllTables = true;
						}
						// A query is taken only when both pgquery and msquery are present: msquery
						// on an "mssql" server, pgquery on a "postgres" server, and neither if the
						// chosen text contains '*'. Any other server name leaves query null.
						if((tableAttrs.getNamedItem(pgquery) != null) && tableAttrs.getNamedItem(msquery) != null){
							String dbserver =ReportUtil.getInstance().getActiveDBServer();
							if(dbserver != null){
								if(dbserver.equals("mssql") && tableAttrs.getNamedItem(msquery).getNodeValue().toString().indexOf('*') == -1){
									tableObj.query = tableAttrs.getNamedItem(msquery).getNodeValue().toString();
								}
								else if(dbserver.equals("postgres") && tableAttrs.getNamedItem(pgquery).getNodeValue().toString().indexOf('*') == -1){
									tableObj.query = tableAttrs.getNamedItem(pgquery).getNodeValue().toString();
								}
							}							
						}
						// An explicit one2many attribute wins, with "yes" meaning true and any
						// other value false. Without one, a child table's one2many is derived from
						// database keys by hasManyRelationship, and a base table stays at the
						// default.
						if(tableAttrs.getNamedItem(one2many) != null)
						{
							if("yes".equalsIgnoreCase(tableAttrs.getNamedItem(one2many).getNodeValue()))
							{
								tableObj.one2many = true;
							}
							else
							{
								tableObj.one2many = false;
							}
						}
						else if(tableObj.parenttable != null){
							try {
								if(tableDetails.get(tableObj.parenttable) == null){
									// continue skips the put below, so this table, its columns and
									// its attributes are left out of the module.
									continue;
								}
								tableObj.one2many = hasManyRelationship(tableDetails, tableObj);
							} catch (Exception e) {
								logger.log(Level.SEVERE,"Error ignored : "+e.getMessage());
								e.printStackTrace();
								continue;
							}
						}
						tableDetails.put(tableName,tableObj);
	
						columnObj = tableNode.getChildNodes();
						columnName = null;
						totalColumn = columnObj.getLength();
						if(totalColumn > 0)
						{
							Map<String,ColumnDetails> columns = new LinkedHashMap();
							for(int j = 0; j< totalColumn; j++)
							{
								Node nodeObj = columnObj.item(j);
								if(nodeObj.getNodeType() == Node.ELEMENT_NODE)
								{
									NamedNodeMap colObjAttrs = nodeObj.getAttributes();
									// A column named "*" is replaced by every column of the
									// table's database definition, keyed by plain name with no
									// other settings; these keys are not checked for duplicates
									// and overwrite same-named entries read earlier. A child
									// element with no name attribute is handled the same way.
									if((colObjAttrs.getNamedItem(name) != null) && !("*".equals(colObjAttrs.getNamedItem(name).getNodeValue())))
									{
										column = new ColumnDetails();
										column.name = colObjAttrs.getNamedItem(name).getNodeValue();
										column.jsonname = (colObjAttrs.getNamedItem(jsonname) == null) ? null : colObjAttrs.getNamedItem(jsonname).getNodeValue();//NO I18N
										column.alias = (colObjAttrs.getNamedItem(alias) == null) ? null : colObjAttrs.getNamedItem("alias").getNodeValue();//NO I18N
										columnName = (column.alias == null) ? column.name : column.alias; 
										if((colObjAttrs.getNamedItem(inputField) != null) && (colObjAttrs.getNamedItem(inputField).getNodeValue().equalsIgnoreCase("yes")))
										{
											// inputField holds the column's key, alias or name,
											// not the literal attribute value.
											column.inputField = columnName;
										}
										if((colObjAttrs.getNamedItem(dbvalidation) != null) && (colObjAttrs.getNamedItem(dbvalidation).getNodeValue().equalsIgnoreCase("yes"))){
											column.dbvalidation = true;
										}
										if((colObjAttrs.getNamedItem(regex)!= null)) {
											column.regex = colObjAttrs.getNamedItem(regex).getNodeValue();
										}
										if((colObjAttrs.getNamedItem(displayname) != null))
										{
											column.displayname = colObjAttrs.getNamedItem(displayname).getNodeValue();
										}
										if((colObjAttrs.getNamedItem(dvhpattern) != null))
										{
											column.dvhpattern = colObjAttrs.getNamedItem(dvhpattern).getNodeValue();
										}
										if((colObjAttrs.getNamedItem(type) != null))
										{
											column.type = colObjAttrs.getNamedItem(type).getNodeValue();
										}
										if((colObjAttrs.getNamedItem(hide) != null) && ("yes".equalsIgnoreCase(colObjAttrs.getNamedItem(hide).getNodeValue())))
										{
											column.hide = "yes";
										}
										if((colObjAttrs.getNamedItem(isenddate) != null) && ("yes".equalsIgnoreCase(colObjAttrs.getNamedItem(isenddate).getNodeValue())))
										{
											column.isenddate = true;
										}
										// replace and with are read only as a pair; one without
										// the other is ignored.
										if((colObjAttrs.getNamedItem(replace)!=null) && (colObjAttrs.getNamedItem(replaceWith)!=null)){
											column.replace = colObjAttrs.getNamedItem(replace).getNodeValue();
											column.replaceWith = colObjAttrs.getNamedItem(replaceWith).getNodeValue();
										}
										if((colObjAttrs.getNamedItem(isStatic)!=null) && "true".equalsIgnoreCase(colObjAttrs.getNamedItem(isStatic).getNodeValue())){
											column.isStatic = true;
										}
										if((colObjAttrs.getNamedItem("isHtmlField")!=null) && "true".equalsIgnoreCase(colObjAttrs.getNamedItem("isHtmlField").getNodeValue())){
											column.isHtmlField = true;
										}
										if((colObjAttrs.getNamedItem("isSkipColumn")!=null) && "true".equalsIgnoreCase(colObjAttrs.getNamedItem("isSkipColumn").getNodeValue())){
											column.isSkipColumn = true;
										}
										if((colObjAttrs.getNamedItem("isI18NKey")!=null) && "true".equalsIgnoreCase(colObjAttrs.getNamedItem("isI18NKey").getNodeValue())){
											column.isI18NKey = true;
										}
										if((colObjAttrs.getNamedItem(metaInfo)!=null) && "false".equalsIgnoreCase(colObjAttrs.getNamedItem(metaInfo).getNodeValue())){
											column.metaInfo = false;
										}
										if((colObjAttrs.getNamedItem(defaultVal)!=null) && "false".equalsIgnoreCase(colObjAttrs.getNamedItem(defaultVal).getNodeValue())){
											column.defaultVal = false;
										}
										if((colObjAttrs.getNamedItem("lookup")!=null) && "false".equalsIgnoreCase(colObjAttrs.getNamedItem("lookup").getNodeValue())){
											column.lookup = false;
										}
										if((colObjAttrs.getNamedItem("ignoreError")!=null) && "true".equalsIgnoreCase(colObjAttrs.getNamedItem("ignoreError").getNodeValue())){
											column.ignoreError = true;
										}
										if((colObjAttrs.getNamedItem("formulaColumn")!=null)){
											column.formulaColumn = colObjAttrs.getNamedItem("formulaColumn").getNodeValue();
										}
										if((colObjAttrs.getNamedItem("lookupTable")!=null)){
											column.lookupTable = colObjAttrs.getNamedItem("lookupTable").getNodeValue();
										}
										if((colObjAttrs.getNamedItem(tempName)!=null)){
											column.tempName= colObjAttrs.getNamedItem(tempName).getNodeValue();
										}
										if(columns.containsKey(columnName))
										{
											throw new Exception("Duplicate column name/alias found : ["+columnName+"]");
										}
										columns.put(columnName, column);
									}
									else
									{
										List<String> allColumns = (List<String>) MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnNames();
										for(String tmpColumn : allColumns)
										{
											column = new ColumnDetails();
											column.name = tmpColumn;
											columns.put(tmpColumn, column);
										}
									}
								}
							}
							// A table tag with no child nodes keeps columns null, and later loops
							// test for that null.
							tableObj.columns = columns;
						}
						attributeName = null;
						otherDetails = null; 
						// Collects every table attribute other than the nine structural ones into
						// otherDetails, in document order. Lookups such as getValueOfAttribute and
						// getParentModuleName read settings like pkColumn and parentModule from
						// here. A table with only structural attributes keeps otherDetails null.
						for(int j=0; j<tableAttrs.getLength(); j++)
						{
							attributeName = tableAttrs.item(j).getNodeName();
							if(!name.equalsIgnoreCase(attributeName) && !alias.equalsIgnoreCase(attributeName) && !parenttable.equalsIgnoreCase(attributeName) && !ismandatoryjoin.equalsIgnoreCase(attributeName) && !isdynamictable.equalsIgnoreCase(attributeName) && !updaterules.equalsIgnoreCase(attributeName) && !join.equalsIgnoreCase(attributeName) && !joinwith.equalsIgnoreCase(attributeName) && !one2many.equalsIgnoreCase(attributeName))
							{
								if(otherDetails == null)
								{
									otherDetails = new LinkedHashMap();
								}
								otherDetails.put(attributeName, tableAttrs.item(j).getNodeValue());
							}
						}
						tableObj.otherDetails = otherDetails; 
					}
				}
			}
	
			if(baseTable != null)
			{
				baseTableDetails = (TableDetails) tableDetails.get(baseTable);
				// The BASE_TABLE entry points at the same object as the base table's own entry;
				// loadConfigurationData reads its name and then removes this entry.
				tableDetails.put("BASE_TABLE", baseTableDetails); 
				
				if(baseTableDetails.columns != null)
				{
					ColumnDetails colObj = null;
					// Only the first primary-key column is matched, and only against column names,
					// not aliases. If no column matches, PK_COLUMN_OBJ stays null.
					String basePKColumn = (String) MetaDataUtil.getTableDefinitionByName(baseTableDetails.name).getPrimaryKey().getColumnList().get(0);
					for(Iterator itr=baseTableDetails.columns.keySet().iterator(); itr.hasNext(); )
					{
						colObj = (ColumnDetails) baseTableDetails.columns.get((String) itr.next());
						if(colObj.name.equals(basePKColumn))
						{
							baseTablePKColumn = colObj;
							break;
						}
					}
				}
			}
		}
	
		// These two steps run after the BASE_TABLE entry is added, so it is scanned along with the
		// other entries.
		updateLeastTable(tableDetails);
		Map<String,TableDetails> subsetDetails = getSubSetDetails(tableDetails);
		ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
		Map tableColumnDetails = new LinkedHashMap();
		tableColumnDetails.put("TABLE_DETAILS", tableDetails);
		tableColumnDetails.put("SUBSET_DETAILS", subsetDetails);
		tableColumnDetails.put("PK_COLUMN_OBJ", baseTablePKColumn);
		return tableColumnDetails;
	}
	
	/**
	 * Sets isLeastTable on every table that no other table names as its parent, i.e. the leaves of
	 * the tree. The flag is only set and never cleared here.
	 */
	private void updateLeastTable(Map<String,TableDetails> tableDetails) throws Exception
	{
		TableDetails tempObj = null;
		for(Iterator it=tableDetails.keySet().iterator(); it.hasNext(); )
		{
			tempObj = tableDetails.get((String) it.next());
			if(this.isLeastTable(tableDetails, tempObj))
			{
				tempObj.isLeastTable = true;
			}
		}
	}
	
	/**
	 * Compares the table's alias, or name when alias is null, with every table's parenttable,
	 * ignoring case; a table with no children returns true.
	 */
	private boolean isLeastTable(Map<String,TableDetails> tableDetails,TableDetails tableObj) throws Exception
	{
		TableDetails tempObj = null;
		String baseTableAlias = (tableObj.alias == null)?tableObj.name:tableObj.alias;
		for(Iterator it=tableDetails.keySet().iterator(); it.hasNext(); )
		{
			tempObj = tableDetails.get((String) it.next());
			if(baseTableAlias.equalsIgnoreCase(tempObj.parenttable))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Collects child tables marked createsubset, keyed by a subset name taken from the matching
	 * input field on the parent side, or by the table's alias when there is none. Two tables that
	 * get the same subset name leave only the last one in the map.
	 */
	private Map getSubSetDetails(Map<String,TableDetails> tableDetails) throws Exception
	{
		Map subsetDetails = new LinkedHashMap();
		TableDetails tableObj = null;
		for(Iterator it=tableDetails.keySet().iterator(); it.hasNext(); )
		{
			tableObj = tableDetails.get((String) it.next());
			if(tableObj.createsubset && (tableObj.parenttable != null))
			{
				tableObj.subsetname = getInputFieldName(tableDetails, tableObj);
				if(tableObj.subsetname == null)
				{
					tableObj.subsetname = tableObj.alias;
				}
				subsetDetails.put(tableObj.subsetname, tableObj);
			}
		}
		return subsetDetails;
	}
	
	/**
	 * Finds the input field on the parent table whose column name equals the first relationship
	 * column, and marks that parent column as having a subset. When none is found and the
	 * relationship column is the parent's primary key, the search moves one level up through the
	 * parent, so a chain of key-to-key joins ends at the first ancestor with a matching input
	 * field. It returns null at a table with no parenttable. A parent missing from the map throws.
	 */
	private String getInputFieldName(Map<String,TableDetails>tableDetails,TableDetails tableObj) throws Exception
	{
		String inputFieldName = null;
		if(tableObj.parenttable != null)
		{
			TableDetails parentTableObj = (TableDetails) tableDetails.get(tableObj.parenttable);
			if(parentTableObj == null)
			{
				throw new Exception("Parent table mapping '"+tableObj.parenttable+"' is not found.");
			}
			Map<String,ColumnDetails> columnDetails = parentTableObj.columns;
			String[] relationshipCols = getRelationshipColumns(tableDetails, tableObj);
			if(columnDetails != null)
			{
				ColumnDetails colObj = null;
				for(Iterator itr=columnDetails.keySet().iterator(); itr.hasNext(); )
				{
					colObj = (ColumnDetails) columnDetails.get((String) itr.next());
					if((colObj.inputField != null) && colObj.name.equals(relationshipCols[0]))
					{
						if(colObj.inputField != null)
						{
							inputFieldName = colObj.inputField;
							colObj.hasSubset=true;
							ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
						}
					}
				}
			}
			if(inputFieldName == null)
			{
				TableDefinition tdObj = MetaDataUtil.getTableDefinitionByName(parentTableObj.name);
				if(tdObj != null)
				{
					String pkColumn = (String) tdObj.getPrimaryKey().getColumnList().get(0);
					if((relationshipCols != null) && relationshipCols[0].equals(pkColumn))
					{
						inputFieldName = getInputFieldName(tableDetails, parentTableObj);
					}
				}
			}
		}
		return inputFieldName;
	}
	
	/**
	 * Looks up the element named ruleName inside the first <update_rules> element and returns a
	 * one-entry map from its action to its when_changes_in value. It returns null when there is no
	 * rules list, no such element, or either attribute is missing.
	 */
	private Map getUpdateRules(NodeList updateRuleList,String ruleName) throws Exception
	{
		Map rules = null;
		Element elementObj=null;
		NodeList ruleDetails = null;
		if(updateRuleList != null && updateRuleList.getLength()>0)
		{
			elementObj = (Element) updateRuleList.item(0);
			ruleDetails = elementObj.getElementsByTagName(ruleName);
			if(ruleDetails != null && ruleDetails.getLength() > 0)
			{
				NamedNodeMap attributes = ruleDetails.item(0).getAttributes();
				if((attributes.getNamedItem("action") != null) && (attributes.getNamedItem("when_changes_in") != null))
				{
					rules = new LinkedHashMap();
					rules.put(attributes.getNamedItem("action").getNodeValue(), attributes.getNamedItem("when_changes_in").getNodeValue());
				}
			}
		}
		return rules;
	}
	
	/**
	 * Builds an input template into a JSONObject for the subtree under baseTable. Input fields of
	 * one-to-one children are added to the same object, while a one-to-many child adds an array
	 * holding one object under its alias and its own subtree fills that object. Values are
	 * "<optional>" when the database column is nullable and "<mandatory>" otherwise. For example,
	 * a one-to-many child Notes with a non-nullable input field text gives
	 * {"Notes":[{"text":"<mandatory>"}]}.
	 */
	private void updateChildInputFields(String baseTable,Map<String,TableDetails> tableDetails, JSONObject baseTableDetails) throws Exception
	{
		TableDetails tableObj = null;
		ColumnDetails colDetails = null;
		for(Iterator it=tableDetails.keySet().iterator(); it.hasNext(); )
		{
			tableObj = tableDetails.get((String) it.next());
			if((tableObj.parenttable != null) && tableObj.parenttable.equals(baseTable))
			{
				Map<String, ColumnDetails> columnDetails = tableObj.columns;
				String childTableName = (tableObj.alias == null)?tableObj.name:tableObj.alias;
				String optionString = "<optional>";
				String mandatoryString = "<mandatory>";
				
				if(tableObj.one2many == false)
				{
					if(columnDetails != null)
					{
						for(Iterator itr=columnDetails.keySet().iterator();itr.hasNext();)
						{
							colDetails = (ColumnDetails)columnDetails.get(itr.next());
							if(colDetails.inputField != null)
							{
								if(MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnDefinitionByName(colDetails.name).isNullable())
								{
									baseTableDetails.put(colDetails.inputField, optionString);
								}
								else
								{
									baseTableDetails.put(colDetails.inputField, mandatoryString);
								}
							}
						}
					}
					updateChildInputFields(childTableName, tableDetails, baseTableDetails);
				}
				else
				{
					JSONObject childDetails = new JSONObject();
					if(columnDetails != null)
					{
						for(Iterator itr=columnDetails.keySet().iterator();itr.hasNext();)
						{
							colDetails = (ColumnDetails)columnDetails.get(itr.next());
							if(colDetails.inputField != null)
							{
								if(MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnDefinitionByName(colDetails.name).isNullable())
								{
									childDetails.put(colDetails.inputField, optionString);
								}
								else
								{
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
		ExternalCacheRepositoryImpl.getInstance().addToCache(aqb_module_details, moduleDetails);
	}
	
	/**
	 * Decides one-to-many from database keys for referencedColumn in referencedTable; baseTable
	 * and baseColumn are not used. The column counts as unique when it is the first primary-key
	 * column. Each unique key that contains it then resets the answer: a multi-column key makes it
	 * non-unique, a single-column key makes it unique, and the last such key wins. The result is
	 * the opposite of uniqueness.
	 */
	protected boolean hasManyRelationship(String baseTable,String referencedTable,String baseColumn,String referencedColumn) throws Exception
	{
		boolean isChildUnique = true;
		String childPKColumn = (String) MetaDataUtil.getTableDefinitionByName(referencedTable).getPrimaryKey().getColumnList().get(0);
		if(!(referencedColumn.equals(childPKColumn)))
		{
			isChildUnique = false;
		}
		List<UniqueKeyDefinition> childTableUKs = MetaDataUtil.getTableDefinitionByName(referencedTable).getUniqueKeys();
		List ukColumns;
		if((childTableUKs != null) && (childTableUKs.size() > 0))
		{
			for(UniqueKeyDefinition ukColObj : childTableUKs )
			{
				ukColumns = ukColObj.getColumns();
				if(ukColumns.contains(referencedColumn) && ukColumns.size() > 1)
				{
					isChildUnique = false;
				}
				else if(ukColumns.contains(referencedColumn) && ukColumns.size() == 1)
				{
					isChildUnique = true;
				}
			}
		}
		return !isChildUnique;
	}
	
	/**
	 * Returns false when the module, the name or the table entry is missing; otherwise it applies
	 * the key check to the table keyed by subEntityName.
	 */
	public boolean hasManyRelationship(String moduleName,String subEntityName) throws Exception
	{
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if((moduleObj != null) && (subEntityName != null))
		{
			TableDetails tableObj = (TableDetails) moduleObj.tableDetails.get(subEntityName);
			if(tableObj != null)
			{
				return hasManyRelationship(moduleObj.tableDetails, tableObj);
			}
		}
		return false;
	}
	
	/**
	 * Finds the foreign-key column on the child's side between the parent's real name and this
	 * table, preferring the key whose parent column equals joinwith. For example, a child whose
	 * referring column is its own first primary-key column and not in a multi-column unique key is
	 * one-to-one, so this returns false. It throws when the child has no definition or no foreign
	 * key links the two tables, and returns false when the parent is not in the map.
	 */
	private boolean hasManyRelationship(Map<String,TableDetails> tableDetails,TableDetails tableObj) throws Exception
	{
		
		boolean isChildUnique = true;
		Map referredColumns;
		String parentTable = null;
		
		if(tableDetails.get(tableObj.parenttable)!=null)
		{
			parentTable = ((TableDetails)tableDetails.get(tableObj.parenttable)).name;
			referredColumns = getRelationshipColumns(tableDetails, parentTable, tableObj.name, tableObj.joinwith);
			if(MetaDataUtil.getTableDefinitionByName(tableObj.name) == null){
				throw new Exception("Table not found "+tableObj.name);
			}
			String childPKColumn = (String) MetaDataUtil.getTableDefinitionByName(tableObj.name).getPrimaryKey().getColumnList().get(0);
			if(referredColumns.get(tableObj.name)==null){
				throw new Exception("No relationship is defined between "+tableObj.name+" and "+tableObj.parenttable);
			}else {
			if(!(referredColumns.get(tableObj.name).toString().equals(childPKColumn)))
			{
				isChildUnique = false;
			}
			}
			// Match for unique key constraints
			if(MetaDataUtil.getTableDefinitionByName(tableObj.name) == null){
				throw new Exception("Table not found "+tableObj.name);
			}
			List<UniqueKeyDefinition> childTableUKs = MetaDataUtil.getTableDefinitionByName(tableObj.name).getUniqueKeys();
			List ukColumns;
			if((childTableUKs != null) && (childTableUKs.size() > 0))
			{
				String referredColumn = (String)referredColumns.get(tableObj.name);
				for(UniqueKeyDefinition ukColObj : childTableUKs )
				{
					ukColumns = ukColObj.getColumns();
					if(ukColumns.contains(referredColumn) && ukColumns.size() > 1)
					{
						isChildUnique = false;
					}
					else if(ukColumns.contains(referredColumn) && ukColumns.size() == 1)
					{
						isChildUnique = true;
					}
				}
			}
		}
		return (!isChildUnique);
	}
	
	/**
	 * Converts each element with toString into an array of the same length; a null element throws.
	 */
	public String[] getStringArray(Object[] columnNames)
	{
		String[] tmp = new String[columnNames.length];
		int i=0;
		for(Object tmpColumnName : columnNames)
		{
			tmp[i++] = tmpColumnName.toString();
		}
		return tmp;
	}
	
	/**
	 * Joins the aliases of columns flagged isHtmlField with the separator '','' , e.g. aliases a
	 * and b give a'',''b. It returns null when there are none, and a flagged column without an
	 * alias adds the text "null".
	 */
	public String getHtmlFields(String moduleName) throws Exception
	{
		String htmlFields = null;
		ModuleDetails moduleObj = this.getModuleDetails(moduleName);
		if(moduleObj == null)
		{
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
		Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
		
		
		TableDetails tableObj = null;
		ColumnDetails columnObj = null;
		for(Iterator it = tableDetails.keySet().iterator(); it.hasNext(); )
		{
			tableObj = (TableDetails) tableDetails.get((String) it.next());
			if(tableObj.columns != null)
			{
				for(Iterator itr = tableObj.columns.keySet().iterator(); itr.hasNext(); )
				{
					columnObj = (ColumnDetails) tableObj.columns.get((String)itr.next());
					if(columnObj.isHtmlField)
					{
						if(htmlFields == null)
						{
							htmlFields = columnObj.alias;
						}
						else
						{
							htmlFields = htmlFields+"'',''"+columnObj.alias;
						}
					}
				}
			}
		}
		return htmlFields;
	}
	
	/**
	 * Returns [parent-side column, child-side column] for the first foreign key between the two
	 * tables. When MetaDataUtil can resolve the key's first fk column as a defined column of the
	 * parent table, the fk column is the parent side and the ref column the child side; otherwise
	 * the two are swapped. With several keys, the loop stops at the key whose parent column equals
	 * joinwith, and otherwise the last key wins. A null key list falls back to joinObj, and with
	 * neither both slots are null.
	 */
	public String[] getRelationshipColumns(Map<String,TableDetails> tableDetails,TableDetails tableObj) throws Exception
	{
		String parentTable = tableDetails.get(tableObj.parenttable).name;
		List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, tableObj.name);
		String[] relationshipColumns = new String[2];
		if(fkdList != null)
		{
			String definedColumn = null;
			for(ForeignKeyDefinition fkd:fkdList)
			{
				definedColumn = null;
				try
				{
					// An exception means the column is not defined on the parent, and leaves
					// definedColumn null to select the swapped order.
					definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
				}
				catch(Exception e)
				{
					// Not defined in the Colummn definition
				}
				if(definedColumn != null)
				{
					relationshipColumns[0] = getStringArray(fkd.getFkColumns().toArray())[0];
					relationshipColumns[1] = getStringArray(fkd.getFkRefColumns().toArray())[0];
				}
				else
				{
					relationshipColumns[0] = getStringArray(fkd.getFkRefColumns().toArray())[0];
					relationshipColumns[1] = getStringArray(fkd.getFkColumns().toArray())[0];
				}
				
				if((tableObj.joinwith != null) && (tableObj.joinwith.equals(relationshipColumns[0])))
				{
					break;
				}
			}
		}
		else if(tableObj.joinObj != null){
			relationshipColumns[0] = tableObj.joinObj.getBaseTableColumn(0);
			relationshipColumns[1] = tableObj.joinObj.getReferencedTableColumn(0);
		}
		return relationshipColumns;
	}
	
	/**
	 * Lists aliases of columns flagged isI18NKey, returning null rather than an empty list when
	 * there are none. A flagged column without an alias adds null.
	 */
	public List getI18NKeyFields(String moduleName) throws Exception
	{
		List i18nKeyFields = null;
		ModuleDetails moduleObj = this.getModuleDetails(moduleName);
		if(moduleObj == null)
		{
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
		Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
		
		
		TableDetails tableObj = null;
		ColumnDetails columnObj = null;
		for(Iterator it = tableDetails.keySet().iterator(); it.hasNext(); )
		{
			tableObj = (TableDetails) tableDetails.get((String) it.next());
			if(tableObj.columns != null)
			{
				for(Iterator itr = tableObj.columns.keySet().iterator(); itr.hasNext(); )
				{
					columnObj = (ColumnDetails) tableObj.columns.get((String)itr.next());
					if(columnObj.isI18NKey)
					{
						if(i18nKeyFields == null)
						{
							i18nKeyFields = new ArrayList();
						}
						i18nKeyFields.add(columnObj.alias);
					}
				}
			}
		}
		return i18nKeyFields;
	}
	
	/**
	 * Works like the array form but returns a map from the parent table name and from the child
	 * table name to their columns. When both tables have the same name the second put overwrites
	 * the first, leaving the child column under that single key. A null key list gives an empty
	 * map.
	 */
	public Map<String,String> getRelationshipColumns(Map<String,TableDetails> tableDetails,String parentTable,String childTable,String joinwith) throws Exception
	{
		List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
		Map relationshipColumns = new LinkedHashMap(2);
		
		if(fkdList != null)
		{
			String definedColumn = null;
			for(ForeignKeyDefinition fkd:fkdList)
			{
				definedColumn = null;
				try
				{
					definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, ((List<String>) fkd.getFkColumns()).get(0));
				}
				catch(Exception e)
				{
					// Not defined in the Colummn definition
				}
				if(definedColumn != null)
				{
					relationshipColumns.put(parentTable, getStringArray(((List<String>) fkd.getFkColumns()).toArray())[0]);
					relationshipColumns.put(childTable, getStringArray(((List<String>) fkd.getFkRefColumns()).toArray())[0]);
				}
				else
				{
					relationshipColumns.put(parentTable, getStringArray(((List<String>) fkd.getFkRefColumns()).toArray())[0]);
					relationshipColumns.put(childTable, getStringArray(((List<String>) fkd.getFkColumns()).toArray())[0]);
				}
				
				if((joinwith != null) && (joinwith.equals(relationshipColumns.get(parentTable))))
				{
					break;
				}
			}
		}
		return relationshipColumns;
	}
	
	/**
	 * Lists aliases of columns flagged isSkipColumn and returns an empty list when there are none.
	 */
	public List getSkipColumns(String moduleName) throws Exception
	{
		List skipColumns = new ArrayList();
		ModuleDetails moduleObj = this.getModuleDetails(moduleName);
		if(moduleObj == null)
		{
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
		Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
		
		
		TableDetails tableObj = null;
		ColumnDetails columnObj = null;
		for(Iterator it = tableDetails.keySet().iterator(); it.hasNext(); )
		{
			tableObj = (TableDetails) tableDetails.get((String) it.next());
			if(tableObj.columns != null)
			{
				for(Iterator itr = tableObj.columns.keySet().iterator(); itr.hasNext(); )
				{
					columnObj = (ColumnDetails) tableObj.columns.get((String)itr.next());
					if(columnObj.isSkipColumn)
					{
						skipColumns.add(columnObj.alias);
					}
				}
			}
		}
		return skipColumns;
	}
	
	/**
	 * Returns columns whose type is exactly "date". Exceptions, including the one thrown for an
	 * unknown module, are caught and printed, so the caller gets an empty or partial list instead
	 * of an error.
	 */
	public List getDateColumns(String moduleName) throws Exception
	{
		List<ColumnDetails> dateColumns =  new ArrayList<ColumnDetails>();
		try{
			ModuleDetails moduleObj = this.getModuleDetails(moduleName);
			if(moduleObj == null)
			{
				throw new Exception("Module '"+moduleName+"' is not found.");
			}
			Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
			
			TableDetails tableObj = null;
			Iterator itr;
			String columnName = null;
			String dateType = "date";
			ColumnDetails columnObj = null;
			for(Iterator it = tableDetails.keySet().iterator(); it.hasNext(); )
			{
				tableObj = (TableDetails) tableDetails.get((String) it.next());
				if(tableObj.columns != null)
				{
					for(itr=tableObj.columns.keySet().iterator();itr.hasNext();)
					{
						columnName = (String) itr.next();
						columnObj  = (ColumnDetails) tableObj.columns.get(columnName);
						if(columnObj.type != null && dateType.equals(columnObj.type))
							dateColumns.add(columnObj);
					}
				}
			}
			
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		
		return dateColumns;
	}
	
	/**
	 * Returns the module names of the current helpdesk in map order.
	 */
	public List getModuleList() throws Exception
	{
		List moduleList = new ArrayList();
		for(Map.Entry<String, ModuleDetails> module : this.getModuleDetailsMap().entrySet())
		{
			String moduleName = module.getKey();
			moduleList.add(moduleName);
		}
		return moduleList;
	}
	
	/**
	 * Adds a sample module with a single child table and three columns to app_relationship.xml in
	 * the relationship folder; it needs helpdesk settings and the external cache to be available.
	 */
	public static void main(String[] args) throws Exception {
		TableDetails tableObj = new TableDetails();
		tableObj.name = "AuditHistory";
		tableObj.parenttable = "SystemInfo";
		
		ColumnDetails colObj = null;
		Map columns = new LinkedHashMap();
		for(int i=1;i<4;i++) {
			colObj = new ColumnDetails();
			colObj.name = "COLUMN_"+i;
			columns.put(colObj.name, colObj);
		}
		tableObj.columns = columns;
		List tableDetails = new ArrayList();
		tableDetails.add(tableObj);
		
		
		AQBManager.getInstance().addNewModule("app_relationship.xml", "workstation1", tableDetails);
	}
	
	public HashMap loadModulesMappings(NodeList workList) {
		return loadModulesMappings(workList, Boolean.TRUE);
	}
	
	/**
	 * Builds module name → table key → column name → column alias from <module> nodes, where the
	 * table key is the alias or, failing that, the dynamic table name. Every child with attributes
	 * must have alias and name attributes. With includeAll true, all columns are kept. Otherwise a
	 * column is kept when it is not static, or when it is static and the module has ZR metadata
	 * that lacks the column's alias. A second module with the same name replaces the first in the
	 * result.
	 */
	public HashMap loadModulesMappings(NodeList workList, Boolean includeAll){ 
		HashMap modules = new HashMap();

		for (int i = 0; i < workList.getLength(); i++) {
			if(workList.item(i).getAttributes().getNamedItem("name") != null){
				String moduleName = workList.item(i).getAttributes().getNamedItem("name").getNodeValue();
				NodeList tables = workList.item(i).getChildNodes();
				LinkedHashMap tableMap = new LinkedHashMap();
				if (tables != null) {
					for (int j = 0; j < tables.getLength(); j++) {
						if (tables.item(j).getAttributes() != null
								&& tables.item(j).getAttributes()
										.getNamedItem("name") != null) {
							String tableName = MDHSettings.getInstance().getDynamicTableName(tables.item(j)
									.getAttributes().getNamedItem("name").getNodeValue());
							if (tables.item(j).getAttributes().getNamedItem("alias") != null) {
								tableName = tables
										.item(j).getAttributes()
										.getNamedItem("alias").getNodeValue();
							}
							NodeList columns = tables.item(j).getChildNodes();
							LinkedHashMap columnMap = new LinkedHashMap();
							for (int k = 0; k < columns.getLength(); k++) {
								if (columns.item(k).getAttributes() != null){
									boolean isStatic = false;
									if(columns.item(k).getAttributes().getNamedItem("isStatic") != null && "true".equals(columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue())){
										isStatic = true;
									}
									String value = columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
									if((includeAll != null && includeAll) || !isStatic || (checkTableZRMetaData(moduleName) && !checkColumnZRMetaData(moduleName,value))){ //No I18N					
										String key = columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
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
	 * Parses the XML file and, for each module other than moduleName, checks the cached base
	 * table's otherDetails. It returns the first module whose pkColumn equals pkID and that has no
	 * parentModule, or null. The modules are scanned in HashMap order, so with several matches
	 * which one returns is not fixed, and the base table entry is looked up by its real name in
	 * the alias-keyed map.
	 */
	public String getParentModuleName(String zrMEModuleXMLPath, String moduleName, String pkID) throws Exception 
	{ 
		logger.log(Level.FINE,"Inside getting parent modulename for module Name : "+moduleName); 
		List mapModuleSubModules = new ArrayList();
		Document doc =  getAsXMLDoc(zrMEModuleXMLPath);
		 NodeList mList = doc.getElementsByTagName("module");
		 HashMap moduleMap = loadModulesMappings(mList);
		 Iterator m = moduleMap.entrySet().iterator();
		 while (m.hasNext()) {
		       Map.Entry mod = (Map.Entry)m.next();
		       String xmlModuleName = (String)mod.getKey();
		       if(!xmlModuleName.equalsIgnoreCase(moduleName))
		       { 
		    	   HashMap tableList = (HashMap)moduleMap.get(xmlModuleName);
		    	   ModuleDetails moduleObj = this.getModuleDetails(xmlModuleName);
		    	   Map<String,TableDetails> tableDetails = (moduleObj == null) ? null : moduleObj.tableDetails;
		    	   if(tableDetails!=null && tableDetails.get(moduleObj.baseTable)!=null){
		    		   Map mapPKColumn =  tableDetails.get(moduleObj.baseTable).otherDetails;
		    		   if(mapPKColumn!=null && mapPKColumn.get("pkColumn")!=null && mapPKColumn.get("pkColumn").equals(pkID) && mapPKColumn.get("parentModule")==null){
		    			   return xmlModuleName;
		    		   }
		    	   }
		       }
		   } 
		return null; 
	}
	
	/**
	 * Returns TRUE only when the module named moduleName, compared ignoring case, has a cached
	 * base table whose pkColumn equals pkID. The first such module decides, and a module missing
	 * from the cache throws on its table map.
	 */
	public Boolean isModuleExistsForGivenPkColumn(String zrMEModuleXMLPath, String moduleName, String pkID) throws Exception 
	{ 
		logger.log(Level.FINE,"Inside getting parent modulename for module Name : "+moduleName); 
		List mapModuleSubModules = new ArrayList();
		Document doc =  getAsXMLDoc(zrMEModuleXMLPath);
		 NodeList mlist = doc.getElementsByTagName("module");
		 HashMap moduleMap = loadModulesMappings(mlist);
		 Iterator m = moduleMap.entrySet().iterator();
		 while (m.hasNext()) {
		       Map.Entry mod = (Map.Entry)m.next();
		       String xmlModuleName = (String)mod.getKey();
		       if(xmlModuleName.equalsIgnoreCase(moduleName))
		       { 
		    	   HashMap tableList = (HashMap)moduleMap.get(xmlModuleName);
		    	   ModuleDetails moduleObj = this.getModuleDetails(xmlModuleName);
		    	   Map<String,TableDetails> tableDetails = moduleObj.tableDetails;
		    	   if(tableDetails!=null && tableDetails.get(moduleObj.baseTable)!=null){
		    		   Map mapPKColumn =  tableDetails.get(moduleObj.baseTable).otherDetails;
		    		   if(mapPKColumn!=null && mapPKColumn.get("pkColumn")!=null && mapPKColumn.get("pkColumn").equals(pkID)){
		    			   return Boolean.TRUE;
		    		   }
		    		   return Boolean.FALSE;
		    	   }
		       }
		   } 
		return Boolean.FALSE; 
	}
	
	/**
	 * Parses a file through the shared DocumentBuilder. An entity with a public id resolves to an
	 * input holding only an XML declaration, so it contributes no content; an entity without one
	 * returns null and is resolved by the parser's default.
	 */
	public Document getAsXMLDoc(String fileName) throws Exception {
		DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();	
        docBuilder.setEntityResolver(new EntityResolver(){
          public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
             try { 
            	 	if(publicId == null) {
            	 		return null;
            	 	}
            	 	else {
	            	 	String s = "<?xml version='1.0' encoding='UTF-8'?>";
	            	 	InputSource source = new InputSource(new ByteArrayInputStream(s.getBytes()));
	            	 	return source;
            	 	}
            } catch(Exception e) {
            	 e.printStackTrace();
            }
            return null;  
         }
        });
        Document doc = docBuilder.parse (new FileInputStream(fileName));
        return doc;
	}
	
	 /**
	  * Like loadModulesMappings, but tables are keyed by dynamic table name and columns are never
	  * filtered. Tables without column entries are left out, and a later table with the same name
	  * replaces an earlier one.
	  */
	 HashMap loadModulesNotBasedTableAliasMappings(NodeList workList) {
		HashMap modules = new HashMap();

		for (int i = 0; i < workList.getLength(); i++) {
			if (workList.item(i).getAttributes()
					.getNamedItem("name") != null) {
				String moduleName = workList.item(i).getAttributes()
						.getNamedItem("name").getNodeValue();
				NodeList tables = workList.item(i).getChildNodes();
				HashMap tableMap = new HashMap();
				if (tables != null) {
					for (int j = 0; j < tables.getLength(); j++) {
						if (tables.item(j).getAttributes() != null
								&& tables.item(j).getAttributes()
										.getNamedItem("name") != null) {
							String tableName = MDHSettings.getInstance().getDynamicTableName(tables.item(j)
									.getAttributes().getNamedItem("name").getNodeValue());
							NodeList columns = tables.item(j).getChildNodes();
							HashMap columnMap = new HashMap();
							for (int k = 0; k < columns.getLength(); k++) {
								if (columns.item(k).getAttributes() != null) {
									String key = columns.item(k)
											.getAttributes()
											.getNamedItem("name").getNodeValue();
									String value = columns.item(k)
											.getAttributes()
											.getNamedItem("alias")
											.getNodeValue();
									columnMap.put(key, value);
								}
							}
							if(columnMap.size() != 0){
								tableMap.put(tableName, columnMap);
							}
						}
					}
					modules.put(moduleName, tableMap);
				}
			}
		}
		return modules;
	}
	
	/** This method is to get Actual tablename based on the specified module name and displayed columnname
	 * @throws Exception 
	 */
	public String getAcutalTableName(String zrMEModuleXMLPath,String moduleName,String columnName) throws Exception 
	{  
		logger.log(Level.FINE,"inside getting acutal table for the given modulename :"+moduleName+" and columnName :"+columnName);
		Document working =  getAsXMLDoc(zrMEModuleXMLPath);
		NodeList workList = working.getElementsByTagName("module");
		HashMap workTableNameBased = loadModulesNotBasedTableAliasMappings(workList);
		HashMap tableMap = (HashMap)workTableNameBased.get(moduleName);
		Iterator it = tableMap.entrySet().iterator();
		while (it.hasNext()) {
		        Map.Entry pair = (Map.Entry)it.next();
		        String tableName = (String)pair.getKey();
		        HashMap columnMap = (HashMap)pair.getValue();
		        if(columnMap.get(columnName) != null){
		        	return tableName;
		        }
		    }
		return null;
	}
	
	/**
	 * Collects modules other than moduleName that have a column whose alias equals pkID ignoring
	 * case. A module is added once per matching column, so it can appear more than once.
	 */
	public List getZRMEModuleAndSubModules(String zrMEModuleXMLPath, String moduleName, String pkID) throws Exception 
	{ 
		logger.log(Level.FINE,"inside getting sub module list for module name :"+moduleName);
		List mapModuleSubModules = new ArrayList();
		Document copy =  getAsXMLDoc(zrMEModuleXMLPath);
		NodeList copyList = copy.getElementsByTagName("module");
		HashMap workModules = loadModulesMappings(copyList);
		Iterator m = workModules.entrySet().iterator();
		while (m.hasNext()) {
		       Map.Entry mod = (Map.Entry)m.next();
		       String xmlModuleName = (String)mod.getKey();
		       if(!xmlModuleName.equalsIgnoreCase(moduleName))
		       { 
		    	   HashMap tableList = (HashMap)workModules.get(xmlModuleName);
		    	   Iterator t = tableList.entrySet().iterator();
		    	   while (t.hasNext()) {
		    		   Map.Entry tab = (Map.Entry)t.next();
		    		   String tableName = (String)tab.getKey();
				       HashMap columMap = (HashMap)tab.getValue();
				       Iterator c = columMap.entrySet().iterator();
				       while (c.hasNext()) {
						  Map.Entry col = (Map.Entry)c.next();
						  String colName = (String)col.getKey();
						  String colValue = (String)col.getValue();
							if(colValue.equalsIgnoreCase(pkID)) 
							{
							  mapModuleSubModules.add(xmlModuleName);
							}
				       }
		    	  }
		        }
		   } 
		return mapModuleSubModules;
	}
	

	/**
	 * Scans the cached table for columns whose name equals columnName ignoring case and that have
	 * a non-null type. An empty type returns null at once; otherwise the last match's type is
	 * returned. A table missing from the module throws.
	 */
	public String getSDPDataType(String moduleName, String tableName,String columnName) throws Exception
	{
		String type = null;
		ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
		if(module !=null){
			Map<String,TableDetails> tableDetails = module.tableDetails;
			if(tableDetails.get(tableName).columns!=null){
				Iterator itr=	tableDetails.get(tableName).columns.values().iterator();
					while(itr.hasNext()){
						ColumnDetails colObj = (ColumnDetails)itr.next();
						String pkColumnName = colObj.name;
						if(colObj.type !=null){
							if(columnName.equalsIgnoreCase(pkColumnName)){
								if("".equals(colObj.type)){
									return null;
								}
								else{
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
	 * Returns "yes" as stored in hide for the first column named columnName ignoring case, or null
	 * when that column is not hidden or nothing matches.
	 */
	public String isColumnTypeHide(String moduleName, String tableName,String columnName) throws Exception
	{
		String type = null;
		ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
		if(module !=null){
			Map<String,TableDetails> tableDetails = module.tableDetails;
			if(tableDetails.get(tableName).columns!=null){
				Iterator itr=	tableDetails.get(tableName).columns.values().iterator();
					while(itr.hasNext()){
						ColumnDetails colObj = (ColumnDetails)itr.next();
						String hide = colObj.hide;
						if(colObj.name.equalsIgnoreCase(columnName)){
							if(hide != null && "yes".equalsIgnoreCase(hide)){
								return colObj.hide;
							}
							else{
								return null;
							}
					  }
					}
					
				}
			}
			return type;
	  }
	
	/**
	 * Returns the tempName of the first column named columnName ignoring case, or null when it has
	 * none or nothing matches.
	 */
	public String getColumnTemplateName(String moduleName, String tableName,String columnName) throws Exception
	{
		String type = null;
		ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
		if(module !=null){
			Map<String,TableDetails> tableDetails = module.tableDetails;
			if(tableDetails.get(tableName).columns!=null){
				Iterator itr=	tableDetails.get(tableName).columns.values().iterator();
					while(itr.hasNext()){
						ColumnDetails colObj = (ColumnDetails)itr.next();
						String tempName = colObj.tempName;
						if(colObj.name.equalsIgnoreCase(columnName)){
							if(tempName != null){
								return tempName;
						}
						else{
								return null;
						}
				  }
				}
					
			}
		}
		return type;
	}
	
	
	/**
	 * Matches on the table's real name, ignoring case, not on the alias used as the map key.
	 */
	public boolean isValidTableList(ModuleDetails moduleObj,String tableName) throws Exception{
		Iterator it = moduleObj.tableDetails.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        String tableDetails = (String)pairs.getKey();
	        TableDetails tableObj = (TableDetails)pairs.getValue();
	        if(tableObj.name.equalsIgnoreCase(tableName)){
	        	return true;
	        }
	    }
	   return false;  
	}
	
	
	/**
	 * Returns the alias of every table whose real name matches, ignoring case; when none match,
	 * the result is a one-item list holding tableName itself.
	 */
	public List getTableNameAliasName(ModuleDetails moduleObj,String tableName) throws Exception{
		
		List matchTableAlias = new ArrayList();
		Iterator it = moduleObj.tableDetails.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        String tableDetails = (String)pairs.getKey();
	        TableDetails tableObj = (TableDetails)pairs.getValue();
	        if(tableObj.name.equalsIgnoreCase(tableName)){
	        	if(tableObj.alias != null){
	        		matchTableAlias.add(tableObj.alias);
	        	}
	        	else{
	        		matchTableAlias.add(tableObj.name);
	        	}
	        }
	    }
		if(matchTableAlias.size() == 0){
			matchTableAlias.add(tableName);
		}
	   return matchTableAlias;  
	}
	
	/**
	 * Returns true when a row of tableName in addedObj shows a change in a column configured for
	 * that table. An ordinary column counts as changed when its original and current values differ
	 * by equals, e.g. original null and current "x". A "*" column compares every database column's
	 * original and current values with != , that is by reference. break leaves only the row loop,
	 * so the remaining columns are still checked but cannot reset the result.
	 */
	public boolean isValidColumn(ModuleDetails moduleObj,String tableName,DataObject addedObj) throws Exception{
		boolean isValidColumn = false;
		Iterator it = moduleObj.tableDetails.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        TableDetails tableObj = (TableDetails)pairs.getValue();
	        if(tableObj.name.equalsIgnoreCase(tableName) && tableObj.columns != null ){
	        	Iterator itr=tableObj.columns.values().iterator();
				while(itr.hasNext()){
					ColumnDetails colObj = (ColumnDetails)itr.next();
					String columnName = colObj.name;
			    	Iterator rowItr = addedObj.getRows(tableName);
			    	while(rowItr.hasNext()){
			    		Row daobRow = (Row)rowItr.next();
			    		if(columnName.equalsIgnoreCase("*")){
			    			List<ColumnDefinition> columnList=MetaDataUtil.getTableDefinitionByName(tableName).getColumnList();
			    				if(columnList != null){
			    					for(ColumnDefinition cd:columnList)
			    					{
			    						if(daobRow.getOriginalValue(cd.getColumnName())!= daobRow.get(cd.getColumnName())){
			    							isValidColumn = true;
			    							break;
		    							  }
			    					}
			    				}
			    			}
			    		else if(daobRow.getOriginalValue(columnName)!= null && !(daobRow.getOriginalValue(columnName).equals(daobRow.get(columnName))) || (daobRow.get(columnName)!= null && !(daobRow.get(columnName).equals(daobRow.getOriginalValue(columnName))))){
			    			isValidColumn = true;
			    			break;
			    		}
			    	}
		 		}
	        }
	    }
		return isValidColumn;
	}
	
	
	/**
	 * Maps column name to alias for the tables whose alias matches, ignoring case; a later table
	 * with the same alias overwrites entries, and a table with a null alias throws here.
	 */
	public HashMap getColumnList(ModuleDetails moduleObj,String tableName) throws Exception{
		
		HashMap map = new HashMap();
		Iterator it = moduleObj.tableDetails.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        TableDetails tableObj = (TableDetails)pairs.getValue();
	        if(tableObj.alias.equalsIgnoreCase(tableName) && tableObj.columns != null){
	        	Iterator itr=tableObj.columns.values().iterator();
				while(itr.hasNext()){
					ColumnDetails colObj = (ColumnDetails)itr.next();
					String columnName = colObj.name;
					map.put(columnName,colObj.alias);
				}
	        }
	    }
	   return map;  
	}
	
	/**
	 * Returns the lookup flag of the first column found under the key columnAlias whose name
	 * equals columnName ignoring case, and true when no table holds such a column.
	 */
	public Boolean isLookUpColumn(ModuleDetails moduleObj,String columnName, String columnAlias) throws Exception{
		Iterator it = moduleObj.tableDetails.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        TableDetails tableObj = (TableDetails)pairs.getValue();
	        if(tableObj.columns != null){
		        	ColumnDetails colObj = (ColumnDetails)tableObj.columns.get(columnAlias);
		        	if(colObj != null){
			        	if(columnName.equalsIgnoreCase(colObj.name)){
			        		return colObj.lookup;
			        	}
		        	}
	        }
	    }
		return true;
	}
	
	/**
	 * Returns a raw attribute value saved in the base table's otherDetails, or null. The base
	 * table is looked up by its real name in the alias-keyed map.
	 */
	public String getValueOfAttribute(String moduleName, String attribute) throws Exception
	{
		ModuleDetails moduleObj  = getModuleDetails(moduleName);
		if(moduleObj!=null){
		   Map<String,TableDetails> tableDetails = moduleObj.tableDetails;
	    	   if(tableDetails!=null && tableDetails.get(moduleObj.baseTable)!=null){
	    		   Map mapPKColumn =  tableDetails.get(moduleObj.baseTable).otherDetails;
	    		   if(mapPKColumn!=null && mapPKColumn.get(attribute)!= null){
	    			   return (String) mapPKColumn.get(attribute);
	    		   }
					
	    	   }
	        }
		return null;
	}
	
	/**
	 * This method is to parse the xml and get the list of template module and nonApp tables
	 * 
	 */
	public HashMap<String,List> getModuleList(String fileName) throws Exception
	{
		Document doc =  getAsXMLDoc(fileName);
		NodeList nodeList = doc.getElementsByTagName("module");
		List templateModuleList = new ArrayList();
		List nonAppTableList = new ArrayList();
		HashMap<String,List> toBeCopied = new HashMap<String,List>();
		String moduleNames = null;
		for(int m =0; m<nodeList.getLength();m++) {
			NodeList tableList =  nodeList.item(m).getChildNodes();
			String name = nodeList.item(m).getAttributes().getNamedItem("name").getNodeValue();
			if(name!=null){
				for(int t =0; t<tableList.getLength();t++) {
					if(tableList.item(t).getAttributes() !=null && tableList.item(t).getAttributes().getNamedItem("isTemplateTable")!=null){
						if(tableList.item(t).getAttributes().getNamedItem("dependency")!=null){
							String[] dependeeModules = tableList.item(t).getAttributes().getNamedItem("dependency").getNodeValue().split(",");
							for(String dependeeModule: dependeeModules){
								if(!templateModuleList.contains(dependeeModule)){
									templateModuleList.add(dependeeModule);
								}
							}
						}
						if(tableList.item(t).getAttributes().getNamedItem("nonAppTables")!=null){
							String nonAppTables[] = tableList.item(t).getAttributes().getNamedItem("nonAppTables").getNodeValue().split(",");
							for(String nonAppTable: nonAppTables){
								if(!nonAppTableList.contains(nonAppTable)){
									nonAppTableList.add(nonAppTable);
								}
							}
						}
						templateModuleList.add(name);
					}
				}
			}
		}  
		
		toBeCopied.put("AppTables", templateModuleList);
		toBeCopied.put("NonAppTables", nonAppTableList);
		return toBeCopied;
	}
	
	/**
	 * Returns the base table and its first primary-key column joined by a dot, e.g. base table A
	 * with key ID gives A.ID. It returns null for an unknown module or a null base table, and
	 * throws when the database has no definition for the base table.
	 */
	public String getBaseTabeAndPkColumn(String moduleName) throws Exception
	{
		ModuleDetails module = getModuleDetails(moduleName);
		if(module != null){
			if(module.baseTable!=null){
				TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(module.baseTable);
				String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
				String returnValue = module.baseTable+"."+pkColumnName;
				return returnValue;
			}
		}
		return null;
	}
	
	/**
	 * Returns the current helpdesk's module map, using the default helpdesk when the thread has
	 * none. It first replaces the static map with the cached copy when one exists, and returns
	 * null when the helpdesk has no entry.
	 */
	private Map<String, ModuleDetails> getModuleDetailsMap()
	{
		Long helpDeskID = MDHThreadLocal.getHelpdesk();
		if(helpDeskID == null){
			helpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
		}
		Map<Long, Map<String, ModuleDetails>> module = (Map<Long, Map<String, ModuleDetails>>) ExternalCacheRepositoryImpl.getInstance().getFromCache(aqb_module_details);
		if(module != null){
			moduleDetails = module;
		}
		return moduleDetails.get(helpDeskID);
	}
}
