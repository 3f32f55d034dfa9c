/*
 * Keeps an in-memory cache, per helpdesk ID, of modules read from relationship XML files, and
 * edits those files on request. A module is a base table plus related tables, their columns,
 * permissions and an optional notification object. The first getInstance call runs the
 * constructor, which first applies the pending edit scripts to other XML files and then parses
 * each relationship file for each helpdesk into the static moduleDetails map. Lookups and edits go
 * through getModuleDetailsMap, which picks the map of the helpdesk bound to the current thread, or
 * the default helpdesk when none is bound. Edit methods parse a module's file into a DOM, change
 * it, write it back with convertDocument2XML and update or reload the cached objects. A separate
 * group of methods reads another module XML through getAsXMLDoc into nested maps of module, table
 * and column alias, without touching the cache.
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
import com.calvodex.zrmeinteg.common.IntegCommonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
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

/**
 * Singleton. getInstance holds the only instance, and the module cache it loads is static, so
 * every caller shares one set of parsed modules per helpdesk.
 */
public class AQBManager{
		
	/**
	 * All paths are relative to the process working directory, but for the relationship folder,
	 * which is the program's home's (server.home, the working directory's parent as it starts).
	 */
	private String relationship_path = System.getProperty("server.home", "..")+File.separator+"app_relationships";
	/**
	 * The single instance. getInstance builds it again whenever this or moduleDetails is null.
	 */
	private static AQBManager thisObj = null;
	/**
	 * Outer key is the helpdesk ID and inner key is the module name. Inner maps are
	 * LinkedHashMaps, so modules keep file order. Each helpdesk's inner map is filled by
	 * loadConfigurationData and read through getModuleDetailsMap.
	 */
	private static Map<Long, Map<String, ModuleDetails>> moduleDetails = null;
	private final Logger logger = Logger.getLogger(AQBManager.class.getName());
	/**
	 * Appended after a helpdesk ID to build that helpdesk's own config folder, for example
	 * ../zreports/5/sync/conf for helpdesk 5.
	 */
	private String zreportsintg_path = File.separator+"sync"+File.separator+"conf";
	/**
	 * Helpdesk ID to table name to column name to a type label such as "NUMBER". Filled by
	 * loadModules and read by checkTableZRMetaData and checkColumnZRMetaData.
	 */
	private Map<Long, Map<String, Map<String, String>>> zrMetaData = new HashMap<Long, Map<String, Map<String, String>>>();
	/**
	 * Folder of edit scripts read by processModuleUpdateConfig. After a script is applied it is
	 * moved to the processed subfolder below.
	 */
	private String updateConfXMLPath = ".."+File.separator+"zreports"+File.separator+"scp";
	private String updateConfXMLProcessedPath = ".."+File.separator+"zreports"+File.separator+"scp"+File.separator+"processed";
	
	/**
	 * Order matters: the edit scripts run before any relationship file is parsed. Any relationship
	 * file a script changes is therefore loaded with its new content.
	 */
	private AQBManager() throws Exception{
		processModuleUpdateConfig();
		processRelationshipConfig();	
	}
	
	/**
	 * Synchronized, so only one thread builds the instance. moduleDetails is created before the
	 * constructor runs because processRelationshipConfig puts each helpdesk's map into it. If the
	 * constructor throws, thisObj stays unset and the next call tries again.
	 */
	public static synchronized AQBManager getInstance() throws Exception{

		if( thisObj == null || moduleDetails == null){
			moduleDetails = new HashMap<Long, Map<String, ModuleDetails>>();
			thisObj = new AQBManager();
		}
		return thisObj;
	}

	/**
	 * Applies each edit script in the update folder. A script lists Folder elements, each with a
	 * comma-separated path attribute, a processed flag and Param elements describing edits. For
	 * each folder still marked "false", every .xml file in each listed path is edited by
	 * modifyConfigurationData. The script is then saved with its updated flags and moved to the
	 * processed folder. The first failure ends the whole run with an exception, so scripts not yet
	 * reached stay in the update folder for the next start.
	 */
	public void processModuleUpdateConfig() throws Exception {
		File moduleUpdateConfFolder = new File(updateConfXMLPath);
		try{
			if(moduleUpdateConfFolder.exists()){
				// Only names ending in ".xml", compared case-sensitively, are taken as scripts.
				File[] xml_list = moduleUpdateConfFolder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File fileName) {
						return fileName.getName().endsWith(".xml");
					}}
				);
				for(File configFile : xml_list){
					String configFilePath = configFile.getAbsolutePath();
					Document doc = getAsXMLDoc(configFilePath);
					doc.getDocumentElement().normalize();
					Element rootElement = doc.getDocumentElement();
					// Uses the first Folders element anywhere in the script. A script without one
					// throws here, and that error ends the run.
					NodeList folderList = ((Element)rootElement.getElementsByTagName("Folders").item(0)).getElementsByTagName("Folder");
					if(folderList != null) {
						for(int i=0; i<folderList.getLength(); i++) {
							Node folder = folderList.item(i);
							String path = folder.getAttributes().getNamedItem("path").getNodeValue();
							String processed = folder.getAttributes().getNamedItem("processed").getNodeValue(); 
							// Only the exact value "false" is processed. A folder marked "true" by
							// an earlier run is skipped, so rerunning a script does not apply its
							// edits twice.
							if("false".equals(processed)) {
								// Paths are split on commas and not trimmed, so "a, b" yields a
								// second path that begins with a space.
								String[] folderPaths = path.split(","); 
								for (String folderPath:folderPaths) {
									File xmlFolder = new File(folderPath);
									// A listed path that does not exist is passed over and leaves
									// the folder's flag untouched.
									if(xmlFolder.exists()) {
										File[] xmls = xmlFolder.listFiles(new FileFilter() {
										@Override
										public boolean accept(File fileName) {
											return fileName.getName().endsWith(".xml");
										}});
										Boolean folderProcessed  = true;
										for(File xmlFile : xmls) {
											// modifyConfigurationData either returns TRUE or
											// throws. Once any listed path exists and its files
											// are edited, the flag therefore becomes "true".
											Boolean fileProcessed = modifyConfigurationData(xmlFile,(Element)folder);
											// The non-short-circuit & on unboxed Booleans keeps
											// the AND across all files in the folder.
											folderProcessed = folderProcessed & fileProcessed;
										}
										((Element)folder).setAttribute("processed",folderProcessed.toString());
									}
								} 
							}
						} 
					}
					// The script is written back before it is moved, so the copy in the processed
					// folder records which folders were done.
					convertDocument2XML(doc,configFilePath);
					// IntegCommonUtil moves the script file into the processed folder.
					IntegCommonUtil.getInstance().moveConfigFiles(configFilePath, this.updateConfXMLProcessedPath);
				} 
			}
			else{
				logger.log(Level.INFO, "Folder '"+this.updateConfXMLPath+"' is not available.");
			} 
		}catch(Exception e){ 
			e.printStackTrace();
			throw new Exception("Error when processing XML update config.",e);
		}
	}
	
	/**
	 * Applies one Folder's edits to one XML file. Each Param's name is a tag name in the target
	 * file. Each Operation is "remove" or "replace". Each Target names an attribute of those
	 * elements, and its Attribute children give the values. The file is rewritten even when
	 * nothing matched. The same Param list is reapplied to every file of the folder.
	 */
	private Boolean modifyConfigurationData(File configFile, Element folderNode) throws Exception {
		Boolean processed = Boolean.TRUE;
        try { 
        	String xmlFile = configFile.getAbsolutePath();
        	// Param elements are searched among all descendants of the Folder element, not just
        	// its direct children.
        	NodeList paramList = folderNode.getElementsByTagName("Param");
        	Document xmlDoc = getDocumentObject(xmlFile);
        	xmlDoc.getDocumentElement().normalize();
        	Element xmlRootElement = xmlDoc.getDocumentElement();
            if(paramList != null){ 
            	int paramListLen = paramList.getLength();
            	if(paramListLen > 0){
            		// The remove list and replace map are created afresh for each Target, so
            		// values collected for one Target never affect another.
            		List<String> removeList = null;
            		HashMap<String, String> replaceMap = null;
    				for(int i = 0; i < paramListLen; i++){ 
    					Node paramNode = paramList.item(i);
    					String paramName = paramNode.getAttributes().getNamedItem("name").getNodeValue(); 					
    					NodeList operationList = ((Element)paramNode).getElementsByTagName("Operation");
    					if(operationList != null){
    						int operListLen = operationList.getLength();
    						for(int j = 0; j<operListLen; j++){ 
    							Node operNode = operationList.item(j);
    							String operation = operNode.getAttributes().getNamedItem("name").getNodeValue();
    							NodeList targetList = ((Element)operNode).getElementsByTagName("Target");
    							if(targetList != null){
    								int targetListLen = targetList.getLength();
    								for(int k = 0; k<targetListLen; k++){
    									Node targetNode = targetList.item(k);
    									String targetName = targetNode.getAttributes().getNamedItem("name").getNodeValue();    	   
    									NodeList attributeList = ((Element)targetNode).getElementsByTagName("Attribute");
    									if(attributeList != null){
    										int attributeListLen = attributeList.getLength();
    										// Any operation name other than "remove" gets a
    										// replace map. A name that is neither value therefore
    										// collects nothing, and neither branch below runs.
    										if("remove".equals(operation)){
    											removeList = new ArrayList<String>(1);
    										}else{
    											replaceMap = new HashMap<String, String>(1);
    										}
    										for(int m = 0; m < attributeListLen; m++){ 
    											Node attributeNode = attributeList.item(m);
        										// For remove, the value to remove is the Attribute
        										// element's text content.
        										if(attributeNode != null && "remove".equals(operation)){ 
        											String removeValue = attributeNode.getTextContent();
        											removeList.add(removeValue);
        										}else if(attributeNode != null && "replace".equals(operation)){
        											// For replace, each Attribute carries oldValue and
        											// newValue attributes, and a repeated oldValue keeps
        											// the last newValue.
        											String oldValue = attributeNode.getAttributes().getNamedItem("oldValue").getNodeValue();
        											String newValue = attributeNode.getAttributes().getNamedItem("newValue").getNodeValue();
        											replaceMap.put(oldValue, newValue);
        										}
        									}  
    										if("replace".equals(operation)){
    											// Elements of the Param's tag are searched
    											// throughout the whole target file, at any depth.
    											// Elements without the target attribute are left
    											// alone.
    											NodeList replaceList = xmlRootElement.getElementsByTagName(paramName);
    											if(replaceList != null){
    												int replaceListLen = replaceList.getLength();  
													Set oldValueSet = replaceMap.keySet();
    												for(int n = 0; n < replaceListLen; n++){
    													if(replaceList.item(n).getAttributes().getNamedItem(targetName) != null){
        													String oldReplaceValue = replaceList.item(n).getAttributes().getNamedItem(targetName).getNodeValue();
        													if(oldReplaceValue != null){
        														// A description is changed by substring, with each
        														// key applied as plain text. For example, "Open
        														// tickets list" with key "tickets" mapped to
        														// "requests" becomes "Open requests list".
        														if("description".equals(targetName)) {
        															Iterator iter = oldValueSet.iterator();
        															while(iter.hasNext()) {
        																String descStringRegex = (String)iter.next();
        																if(oldReplaceValue.contains(descStringRegex)) {
        																	String newReplaceValue = replaceMap.get(descStringRegex);
        																	// Each matching key is applied in turn to the value
        																	// left by the previous one, and the key is matched
        																	// as plain text.
        																	newReplaceValue = oldReplaceValue.replace(descStringRegex, newReplaceValue);
        																	((Element)replaceList.item(n)).setAttribute(targetName, newReplaceValue);
        																	oldReplaceValue = newReplaceValue;
        																}
        															}
        														}else if(oldValueSet != null && oldValueSet.contains(oldReplaceValue)){
            														String newReplaceValue = replaceMap.get(oldReplaceValue);
            														((Element)replaceList.item(n)).setAttribute(targetName, newReplaceValue);
            													}	
        													}								
    													}
    												}	
    											}
    										}else if("remove".equals(operation)){
    											// Matching is on the whole attribute value. An
    											// element is removed together with all of its
    											// children.
    											NodeList listToRemove = xmlRootElement.getElementsByTagName(paramName);
    											if(listToRemove != null){
    												int listToRemoveLen = listToRemove.getLength();
    												// The NodeList is live and shrinks as elements are
    												// removed. Walking from the end keeps the indexes of
    												// the elements still to be checked valid.
    												for(int n = listToRemoveLen-1; n >= 0; n--){
    													Node removeNode = listToRemove.item(n);
    													if(removeNode.getAttributes().getNamedItem(targetName) != null){
    														String valueToRemove = removeNode.getAttributes().getNamedItem(targetName).getNodeValue();
    														if( removeList != null && removeList.contains(valueToRemove)){
    															((Element)removeNode).getParentNode().removeChild(removeNode);
    														}								
    													}
    												}	
    											}	
    										}
    									}
    								}
    							}
    						}
    					}
    				}
    			} 
            }			
            // The whole document is written back, reformatted with indentation, even if no edit
            // applied.
            convertDocument2XML(xmlDoc,xmlFile);
        }catch(Exception e){ 
        	// The error is logged and rethrown wrapped, so the caller's loop stops at this file.
        	processed = Boolean.FALSE;
        	logger.log(Level.SEVERE, "Error when processing XML update config:{0}", new Object[]{e.getMessage()});
        	e.printStackTrace();
        	throw new Exception("Error when processing XML update config", e);
        }
		return processed;
	}	

	/**
	 * Loads the app relationship XML configs of every helpdesk from the relationship folder
	 * and from each helpdesk's zreports sync conf folder.
	 */
	public void processRelationshipConfig() {
		try{
			File relationshipFolder = new File(relationship_path);
			if(relationshipFolder.exists()){
				// Files in the shared relationship folder are parsed once per helpdesk, not once
				// overall. Each helpdesk therefore gets its own ModuleDetails and TableDetails
				// objects.
				File[] xmls = relationshipFolder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File fileName) {
						return fileName.getName().endsWith(".xml");
					}}
				);
				// Helpdesk IDs come from MDHSettings. A helpdesk unknown there gets no modules
				// from this pass.
				Iterator<Long> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails().keySet().iterator();
				while(helpDeskDetails.hasNext()){
					Long helpDeskID = helpDeskDetails.next();
					// Each helpdesk's map is created here, before any file is parsed.
					// loadConfigurationData adds to this map, so it must already exist.
					moduleDetails.put(helpDeskID, new LinkedHashMap<String, ModuleDetails>());
					for(File configFiles : xmls){
						// A file that fails to parse is logged and skipped inside
						// loadConfigurationData, and the remaining files still load.
						loadConfigurationData(configFiles,helpDeskID);
					}
				}
			}		
			else{
				logger.log(Level.INFO, "Folder '"+this.relationship_path+"' is not available.");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// The second pass is in its own try block, so a failure in the shared folder pass does not
		// stop the per-helpdesk files from being read.
		try{	
			Iterator<Long> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails().keySet().iterator();
			while(helpDeskDetails.hasNext()){
				Long helpDeskID = helpDeskDetails.next();
				// The helpdesk ID is placed between "zreports" and "sync", for example
				// ../zreports/7/sync/conf. The folder is read after the shared files, so a module
				// name repeated here replaces the shared entry in that helpdesk's map.
				String zreportsConfPath = ".."+File.separator+"zreports" + File.separator + helpDeskID + zreportsintg_path;
				File relationshipFolder = new File(zreportsConfPath);
				if(relationshipFolder.exists()){
					File[] xmls = relationshipFolder.listFiles(new FileFilter() {
						@Override
						public boolean accept(File fileName) {
							return fileName.getName().endsWith(".xml");
						}}
					);
					for(File configFiles : xmls){
						loadConfigurationData(configFiles,helpDeskID);
					}
				}
				else{
					logger.log(Level.INFO, "Folder '"+zreportsConfPath+"'is not available.");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Parses one relationship file into ModuleDetails objects and adds them to the given
	 * helpdesk's map. It binds that helpdesk to the thread for the duration and restores the
	 * previous binding in finally. It returns the helpdesk's map, or null when anything in the
	 * file fails. Modules put into the map before the failure stay there.
	 */
	private Map<String,ModuleDetails> loadConfigurationData(File configFile, Long helpDeskId) throws Exception{
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try{	
			MDHThreadLocal.loadHelpdeskDetails(helpDeskId);
			String fileName = configFile.getAbsolutePath();
			Document doc = getDocumentObject(fileName);
			// Module elements are taken from every depth below the first modules element. A file
			// without a modules element fails here and returns null.
			NodeList moduleList = ((Element) doc.getElementsByTagName("modules").item(0)).getElementsByTagName("module");
			// The update_rules elements are collected from the whole document, and getUpdateRules
			// reads only the first one.
			NodeList ruleList = doc.getElementsByTagName("update_rules");

			int totalModules = moduleList.getLength();
			String baseTable = "BASE_TABLE";
			Map<String,ModuleDetails> portalModuleDetails = moduleDetails.get(helpDeskId);
			for(int i=0; i<totalModules; i++){
				Node moduleNode = moduleList.item(i);
				if (moduleNode.getNodeType() == Node.ELEMENT_NODE) {
					NamedNodeMap attributes = moduleNode.getAttributes();
					// A module element without a name attribute is passed over.
					if(attributes.getNamedItem("name") != null){
						String moduleName = attributes.getNamedItem("name").getNodeValue();
						String jsonName = null;
						if(attributes.getNamedItem("jsonname") != null){
							jsonName = attributes.getNamedItem("jsonname").getNodeValue();
						}
						FrameworkNotification notifyObj = null;
						if(attributes.getNamedItem("class") != null){
							// The class attribute names a FrameworkNotification type, created
							// through its no-argument constructor. A class that cannot be loaded
							// or created fails the rest of the file.
							notifyObj = (FrameworkNotification)Class.forName(attributes.getNamedItem("class").getNodeValue()).newInstance();
						}
						// Table elements are gathered from all depths below the module element, in
						// document order. The first one becomes the base table.
						Map tableColumnDetails = getTableDetails(((Element) moduleNode).getElementsByTagName("table"), ruleList);
						Map<String,TableDetails> tableDetails = (Map<String, TableDetails>) tableColumnDetails.get("TABLE_DETAILS");
						ModuleDetails obj = new ModuleDetails();
						obj.name = moduleName;
						obj.jsonname = jsonName;
						obj.fileName = configFile.getAbsolutePath();
						// getTableDetails also stores the first table under the key "BASE_TABLE".
						// Its name is copied and the extra key removed, so tableDetails keeps only
						// alias keys. A module with no named table has no such entry and fails the
						// file here.
						obj.baseTable = tableDetails.get(baseTable).name;
						tableDetails.remove(baseTable);
						obj.tableDetails = tableDetails;
						obj.subsets = (Map<String, TableDetails>) tableColumnDetails.get("SUBSET_DETAILS");
						obj.permissions = getPermissions(((Element) moduleNode).getElementsByTagName("permissions"));
						obj.notifyObj = notifyObj;
						obj.pkcolumnObj = (ColumnDetails) tableColumnDetails.get("PK_COLUMN_OBJ");
						// A module name already in the map is replaced but keeps its original
						// position in the LinkedHashMap.
						portalModuleDetails.put(moduleName, obj);
					}
				}
			}
		return portalModuleDetails;
	    } catch (Exception exp) {
			exp.printStackTrace();
			logger.log(Level.INFO, "Error when processing "+configFile.getName());
			return null;
		}finally{
			// Restores the earlier binding even when it was null, so a load run for a helpdesk
			// never changes which helpdesk the calling thread sees.
			MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);
		}
	}
	//load zr me module items in map for fast retrieval
	public void loadModules(NodeList moduleList) {

		try{
			String moduleName = null;	    	
			NodeList columns = null;
			NamedNodeMap columnAttributes = null;
			HashMap<String, String> columnsMap = null;
			HashMap<Integer, String> zrDatatypes = new HashMap<Integer, String>();
			zrDatatypes.put(Types.VARCHAR, "MULTI_LINE");
			zrDatatypes.put(Types.BIGINT, "NUMBER");
			zrDatatypes.put(Types.TIMESTAMP, "DATE");
			zrDatatypes.put(Types.DOUBLE, "DECIMAL_NUMBER");
			zrDatatypes.put(Types.BIT, "BOOLEAN");
			Map<String, Map<String, String>> currentZRMetaData = new HashMap<String, Map<String,String>>();
			for (int i = 0; i < moduleList.getLength(); i++) {
				moduleName = moduleList.item(i).getAttributes().getNamedItem("TABLE_NAME").getNodeValue();
				columns = ((Element) moduleList.item(i)).getElementsByTagName("ZCOLUMN");
				columnsMap = new HashMap<String, String>();
				for(int j = 0; j < columns.getLength(); j++){
					columnAttributes = columns.item(j).getAttributes();
					if(!columnAttributes.getNamedItem("COLUMN_NAME").getNodeValue().equals("__ZDBID")) {
						// The __ZDBID column is left out. A type code not in the table stores a
						// null label, which checkColumnZRMetaData treats the same as a column that
						// is not there.
						columnsMap.put(columnAttributes.getNamedItem("COLUMN_NAME").getNodeValue(), zrDatatypes.get(Integer.parseInt(columnAttributes.getNamedItem("DATA_TYPE").getNodeValue())));
					}
				}
				currentZRMetaData.put(moduleName, columnsMap);
			}
			// The entry is stored under the thread's helpdesk at call time, so loadModules must
			// run with the intended helpdesk bound.
			zrMetaData.put(MDHThreadLocal.getHelpdesk(), currentZRMetaData);
		}catch(Exception exp) {
			// On any error nothing is stored, and the helpdesk's earlier metadata, if any, stays
			// in place.
			exp.printStackTrace();
			logger.log(Level.INFO, "Error when processing Document metadata");
		} 
	}
	
	/**
	 * Returns true only when loadModules has stored this table for the thread's helpdesk. A
	 * helpdesk never loaded is logged and reported as false.
	 */
	public boolean checkTableZRMetaData(String moduleName) {
		Map<String, Map<String, String>> currentZRMetaData = zrMetaData.get(MDHThreadLocal.getHelpdesk());
		if(currentZRMetaData != null) {
			if(currentZRMetaData.get(moduleName) == null) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			logger.log(Level.INFO, "Helpdesk's zrmetadata is empty Helpdesk ID : "+MDHThreadLocal.getHelpdesk());
		}
		return false;
	}
	
	/**
	 * Returns true only when the table is stored and the column has a non-null type label. A
	 * column with an unmapped type code reports false.
	 */
	public boolean checkColumnZRMetaData(String moduleName, String columnName) {
		Map<String, Map<String, String>> currentZRMetaData = zrMetaData.get(MDHThreadLocal.getHelpdesk());
		if(currentZRMetaData != null) {
			if(currentZRMetaData.get(moduleName) == null) {
				return false;
			}
			if(currentZRMetaData.get(moduleName).get(columnName) == null) {
				return false;
			}
			else{
				return true;
			}
		}
		else {
			logger.log(Level.INFO, "Helpdesk's zrmetadata is empty Helpdesk ID : "+MDHThreadLocal.getHelpdesk());
		}
		return false;
	}
	
	/**
	 * Removes a column element from the module's file and its entry from the cached table. Each
	 * direct child of the table element whose alias, or name when it has no alias, equals
	 * columnName ignoring case is removed. The file is written even when no column matched.
	 */
	public void removeColumn(String moduleName, String tableName, String columnName) throws Exception {
		// getModuleDetails matches the module name first and then its jsonname.
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj == null){
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
		Document doc = getDocumentObject(moduleObj.fileName);
		Element moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
		if(moduleTableTag != null){
			NodeList modulesTag = moduleTableTag.getChildNodes();
			if(modulesTag.getLength()>0){
				int length=modulesTag.getLength();
				for(int i = 0; i < length; i++){
					Node nodeObj = modulesTag.item(i);
					if(nodeObj != null && nodeObj.getNodeType()==Node.ELEMENT_NODE){
						NamedNodeMap moduleAttrs = nodeObj.getAttributes();
						String tempColumnName = null;
						// When a column has an alias, only the alias is compared, so such a column
						// must be addressed by its alias.
						if(moduleAttrs.getNamedItem("alias") != null){
							tempColumnName = moduleAttrs.getNamedItem("alias").getNodeValue();
						}else{
							tempColumnName = moduleAttrs.getNamedItem("name").getNodeValue();
						}
						if(columnName.equalsIgnoreCase(tempColumnName)){
							if(moduleObj == null){
								throw new Exception("Module '"+moduleName+"' not found.");
							}
							// The table must also be in the cache, keyed by alias. Otherwise this
							// throws before the element is removed and before the file is written.
							TableDetails tableObj = moduleObj.tableDetails.get(tableName);
							if(tableObj == null){
								throw new Exception("Table '"+tableName+"' not found.");
							}
							nodeObj.getParentNode().removeChild(nodeObj);
							// The cache entry is removed by the spelling found in the file. The
							// match above ignores case, so a caller's spelling may differ.
							tableObj.columns.remove(tempColumnName);
						}
					}
				}
			}
		}
		convertDocument2XML(doc, moduleObj.fileName);
	}

	/**
	 * Returns the first direct child element of the table element whose name or alias equals
	 * columnName ignoring case. It returns null when the module, the table or the column is not
	 * found.
	 */
	private Element getTableColumnTag(Document doc, String moduleName, String tableName, String columnName) throws Exception {
		Element moduleTag = getModuleTableTag(doc, moduleName, tableName);
		if(moduleTag != null){
			NodeList modulesTag = moduleTag.getChildNodes();
			if(modulesTag.getLength()>0){
				int length=modulesTag.getLength();
				for(int i = 0; i < length; i++){
					Node nodeObj = modulesTag.item(i);
					if(nodeObj != null && nodeObj.getNodeType()==Node.ELEMENT_NODE){
						NamedNodeMap moduleAttrs = nodeObj.getAttributes();
						if((moduleAttrs.getNamedItem("name") != null && columnName.equalsIgnoreCase(moduleAttrs.getNamedItem("name").getNodeValue()))
								|| (moduleAttrs.getNamedItem("alias") != null && columnName.equalsIgnoreCase(moduleAttrs.getNamedItem("alias").getNodeValue()))){
							return (Element)nodeObj;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Searches only direct children of the module element. A table's name is compared after
	 * MDHSettings maps it through getDynamicTableName, while an alias is compared as written. Both
	 * comparisons ignore case.
	 */
	private Element getModuleTableTag(Document doc, String moduleName, String tableName) throws Exception{
		Element moduleTag = getModuleTag(doc, moduleName);
		if(moduleTag != null){
			NodeList modulesTag = moduleTag.getChildNodes();
			if(modulesTag.getLength()>0){
				int length=modulesTag.getLength();
				for(int i = 0; i < length; i++){
					Node nodeObj = modulesTag.item(i);
					if(nodeObj != null && nodeObj.getNodeType()==Node.ELEMENT_NODE){
						NamedNodeMap moduleAttrs = nodeObj.getAttributes();
						if((moduleAttrs.getNamedItem("name") != null && tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName(moduleAttrs.getNamedItem("name").getNodeValue())))
								|| (moduleAttrs.getNamedItem("alias") != null && tableName.equalsIgnoreCase(moduleAttrs.getNamedItem("alias").getNodeValue()))){
							return (Element)nodeObj;
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * The new table's alias equals its name, so the cache key and the XML lookup both use
	 * tableName.
	 */
	public void addNewTable(String moduleName, String tableName, String parentTable) throws Exception{
		TableDetails tableObj = new TableDetails();
		tableObj.name = tableName;
		tableObj.alias = tableName;
		tableObj.parenttable = parentTable;
		List<TableDetails> tableDetails = new ArrayList<TableDetails>(1);
		tableDetails.add(tableObj);
		// With useExistingModuleName true this edits the module's own file. It ends by reloading
		// the file into the cache.
		addNewTable(moduleName, tableDetails);
		// Runs after the reload, so getModuleDetails returns the fresh ModuleDetails object that
		// now contains the new table.
		addAllColumns(moduleName, tableName);
	}
	
	/**
	 * Adds a column element for each database column of the table that the file does not list yet.
	 * A cache entry is stored for every column, listed or new. The module and the table element
	 * must exist, and the table must be cached under tableName, or this throws.
	 */
	public void addAllColumns(String moduleName, String tableName) throws Exception{
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj == null){
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
		Document doc = getDocumentObject(moduleObj.fileName);
		Element moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
		if(moduleTableTag == null){
			moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
		}
		if(moduleTableTag != null){
			TableDetails tableObj = moduleObj.tableDetails.get(tableName);
			if(tableObj == null){
				throw new Exception("Table '"+tableName+"' is not found.");
			}
			// Column names come from the table definition found under the file's name attribute,
			// not under tableName, which may be an alias.
			List<String> allColumns = MetaDataUtil.getTableDefinitionByName(moduleTableTag.getAttributes().getNamedItem("name").getNodeValue()).getColumnNames();
			ColumnDetails columnObj = null;
			for(String tmpColumn : allColumns){
				Element columnTag = getTableColumnTag(doc, moduleName, tableName, tmpColumn);
				if(columnTag == null){
					createColumnTag(doc, moduleTableTag, tmpColumn, null);
				}
				// Each column is cached as a fresh ColumnDetails with both constructor arguments
				// set to the column name. This replaces any entry under the same key.
				updateColumnDetailCache(moduleName, tableName, new ColumnDetails(tmpColumn,tmpColumn));
			}
		}
		convertDocument2XML(doc, moduleObj.fileName);
	}
	
	/**
	 * For each ColumnDetails, a column element not yet in the table is created with all its
	 * settings. For an existing element only the attributes for non-default values are set.
	 * Attributes are never removed, so isStatic false on a column already marked isStatic="true"
	 * leaves it marked. The file is written even when the table element was not found.
	 */
	public void addNewColumn(String moduleName, String tableName, List<ColumnDetails> columnDetails) throws Exception{
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj != null){
			Document doc = getDocumentObject(moduleObj.fileName);
			Element moduleTableTag = getModuleTableTag(doc, moduleName, tableName);
			if(moduleTableTag != null){
				for(ColumnDetails colObj : columnDetails){
					// A column is matched by its alias when it has one, otherwise by its name.
					Element columnTag = getTableColumnTag(doc, moduleName, tableName, colObj.alias==null?colObj.name:colObj.alias);
					if(columnTag == null){
						createColumnTag(doc, moduleTableTag, colObj);
					}else{
						if(colObj.isStatic){
							columnTag.setAttribute("isStatic", "true");
						}
						if(colObj.replace != null && colObj.replaceWith != null){
							columnTag.setAttribute("replace", colObj.replace);
							columnTag.setAttribute("with", colObj.replaceWith);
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
					}
					// The cache is updated even for columns whose element already existed, so the
					// cache holds the caller's object rather than the one parsed from the file.
					updateColumnDetailCache(moduleName, tableName, colObj);
				}
			}
			convertDocument2XML(doc, moduleObj.fileName);
		}else{
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
	}

	/**
	 * Stores colObj under its alias, or its name when there is no alias. A table not yet cached
	 * gets a new TableDetails with no name or alias set, and its columns map is created on first
	 * use.
	 */
	private void updateColumnDetailCache(String moduleName, String tableName, ColumnDetails colObj) throws Exception{
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj != null){
			TableDetails tableObj= moduleObj.tableDetails.get(tableName);
			if(tableObj == null){
				tableObj = new TableDetails();
				moduleObj.tableDetails.put(tableName, tableObj);
			}
			if(tableObj.columns == null){
				tableObj.columns = new LinkedHashMap<String, ColumnDetails>();
			}
			tableObj.columns.put(colObj.alias==null?colObj.name:colObj.alias, colObj);
		}else{
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
	}

	/**
	 * Returns without any change when the table is not cached under this key. Otherwise it removes
	 * the table element, with its columns, from the file and the entry from the cache. The file is
	 * written before the cache entry is removed.
	 */
	public void removeTable(String moduleName, String tableName) throws Exception{
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj == null){
			throw new Exception("Module '"+moduleName+"' is not found.");
		}
		if(moduleObj.tableDetails.get(tableName) == null){
			return;
		}
		Document doc = getDocumentObject(moduleObj.fileName);
		Element moduleTag = getModuleTableTag(doc, moduleName, tableName);
		if(moduleTag != null){
			moduleTag.getParentNode().removeChild(moduleTag);
		}
		convertDocument2XML(doc, moduleObj.fileName);
		moduleObj.tableDetails.remove(tableName);
	}

	/**
	 * The file name passed on is null, so the module must already exist and its cached fileName is
	 * the file edited.
	 */
	public void addNewTable(String moduleName, List<TableDetails> tableDetails) throws Exception{
		addNewModule(null, moduleName, tableDetails, true);
	}

	public void removeModule(String fileName, String moduleName) throws Exception{
		removeModule(fileName, moduleName, null);
	}

	/**
	 * With dir null, fileName is taken as relative to the relationship folder. With any other dir,
	 * fileName is used exactly as given. The module is looked up by name or jsonname, and its real
	 * name is used for the XML element and the cache key. Only the current helpdesk's cache loses
	 * the module.
	 */
	public void removeModule(String fileName, String moduleName, String dir) throws Exception{		
		if(dir == null) {
		fileName = this.relationship_path+File.separator+fileName;
		}
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj == null){
			throw new Exception("Module name '"+moduleName+"' is not found.");
		}
		moduleName = moduleObj.name;
		Document doc = getDocumentObject(fileName);
		Element moduleTag = getModuleTag(doc,moduleName);
		if(moduleTag != null){
			moduleTag.getParentNode().removeChild(moduleTag);
		}
		convertDocument2XML(doc, fileName);
		getModuleDetailsMap().remove(moduleName);
	}

	public void addNewModule(String fileName, String moduleName, List<TableDetails> tableDetails) throws Exception{
		addNewModule(fileName, moduleName, tableDetails, true);
	}

	public void addNewModule(String fileName, String moduleName, List<TableDetails> tableDetails, Boolean useExistingModuleName) throws Exception{
		addNewModule(fileName, moduleName, tableDetails, useExistingModuleName, null);
	}
	
	/**
	 * Adds a module, or more tables to an existing one, in XML and in the cache, then reloads the
	 * file. An existing module with useExistingModuleName false is rejected. For a new module the
	 * first TableDetails is the base table, and its primary-key column is picked among its listed
	 * columns. Elements that already exist are kept as they are and only missing tables and
	 * columns are appended.
	 */
	public void addNewModule(String fileName, String moduleName, List<TableDetails> tableDetails, Boolean useExistingModuleName, String dir) throws Exception{
		// A relative file name is joined to the relationship folder only when dir is null.
		if(dir == null && fileName != null){
		fileName = this.relationship_path+File.separator+fileName;
		}
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj != null && !useExistingModuleName){
			throw new Exception("Module '"+moduleName+"' is already exists.");
		}
		if(moduleObj == null){
			moduleObj = new ModuleDetails();
			moduleObj.name = moduleName;
			moduleObj.fileName = fileName;
			TableDetails baseTableObj = tableDetails.get(0);
			moduleObj.baseTable = baseTableObj.name;   
			TableDefinition tdObj = MetaDataUtil.getTableDefinitionByName(moduleObj.baseTable);
			if(tdObj != null && baseTableObj.columns != null){     
				// The first primary-key column of the base table's definition is matched against
				// the listed column names. If it is not listed, pkcolumnObj stays null.
				String basePKColumn = (String)tdObj.getPrimaryKey().getColumnList().get(0);
				ColumnDetails colObj = null;
				for(Iterator itr = baseTableObj.columns.keySet().iterator(); itr.hasNext();){
					colObj = baseTableObj.columns.get((String)itr.next());
					if(colObj.name.equals(basePKColumn)){
						moduleObj.pkcolumnObj = colObj;
						break;
					}
				}
			}
			// Setting this false for a new module makes the step below register it in the current
			// helpdesk's map.
			useExistingModuleName = false;
		}
		if(fileName == null){
			fileName = moduleObj.fileName;
		}
		// The cached module's tables are replaced by only the tables passed in. The reload at the
		// end rebuilds the full set from the file.
		Map<String,TableDetails> allTableObjs = new LinkedHashMap<String, TableDetails>(tableDetails.size());
		moduleObj.tableDetails = allTableObjs;
		if(!useExistingModuleName){
			getModuleDetailsMap().put(moduleName, moduleObj);
		}
		// The document is read from the module's cached file but written to fileName. For an
		// existing module these differ when another file name is passed. A path that does not
		// exist yet becomes a file holding only an empty modules element.
		Document doc = getDocumentObject(moduleObj.fileName);
		Element moduleTag = getModuleTag(doc,moduleName);
		if(moduleTag == null){
			// The module element is appended to the first modules element in the file.
			Element modulesTag = (Element) doc.getElementsByTagName("modules").item(0);
			moduleTag = createModuleTag(doc, modulesTag, moduleName);
		}	
		for(TableDetails tableObj : tableDetails){
			// A table is matched by alias, or by name when it has no alias. An existing table
			// element keeps its attributes, and only missing column elements are appended to it.
			Element tableTag = getModuleTableTag(doc, moduleName, tableObj.alias==null?tableObj.name:tableObj.alias);
			if(tableTag == null){
				tableTag = createTableTag(doc, moduleTag, tableObj);
			}
			allTableObjs.put(tableObj.alias==null?tableObj.name:tableObj.alias, tableObj);
			Map<String, ColumnDetails> columnDetails = tableObj.columns;
			if(columnDetails != null){
				String columnName = null;
				ColumnDetails columnObj = null;
				for(Iterator it = columnDetails.keySet().iterator(); it.hasNext();){
					columnObj = columnDetails.get((String)it.next());
					Element columnTag = getTableColumnTag(doc, moduleName, tableObj.alias==null?tableObj.name:tableObj.alias, columnObj.alias==null?columnObj.name:columnObj.alias);
					if(columnTag == null){
						createColumnTag(doc, tableTag, columnObj);
					}
				}
			}
		}
		convertDocument2XML(doc, fileName);
		// The reload targets the thread's helpdesk, or the default helpdesk when the thread has
		// none.
		Long helpDeskID = MDHThreadLocal.getHelpdesk();
		if(helpDeskID == null){
			helpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
		}
		// The file has already been written at this point. An exception here means the file is on
		// disk but the cache is not reloaded from it.
		if(loadConfigurationData(new File(fileName),helpDeskID) == null){
			throw new Exception("Error when reloading "+fileName);
		}
	}

	/**
	 * Overwrites the whole file with the document as UTF-8 and indented XML.
	 */
	private void convertDocument2XML(Document doc, String xml_file) throws Exception{
		Source source = new DOMSource(doc);
		Result result = new StreamResult(xml_file);
		// Write the DOM document to the file
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD,"xml");
		transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT,"yes");
		transformer.transform(source, result);
	}

	/**
	 * Every table element gets name and isbundled="no". Alias, join, joinwith, subset,
	 * isdynamictable, allowedvalues and one2many are written only for a table with a parent table,
	 * so a base table element never carries them. The remaining attributes are written when set,
	 * mostly as their string form.
	 */
	private Element createTableTag(Document doc, Element element, TableDetails tableObj) throws Exception{
		Element child = doc.createElement("table");
		child.setAttribute("name", tableObj.name);
		child.setAttribute("isbundled", "no");
		if(tableObj.parenttable != null){
			if(tableObj.parenttable != null){
				child.setAttribute("parenttable", tableObj.parenttable);
			}
			if(tableObj.alias != null){
				child.setAttribute("alias", tableObj.alias);
			}
			if(tableObj.join != null){
				child.setAttribute("join", tableObj.join);
			}
			if(tableObj.joinwith != null){
				child.setAttribute("joinwith", tableObj.joinwith);
			}
			if(tableObj.createsubset){
				child.setAttribute("subset", "yes");
			}
			if(tableObj.isDynamicTable){
				child.setAttribute("isdynamictable", "yes");
			}
			if(!tableObj.hasAllowedValues){
				child.setAttribute("allowedvalues", "no");
			}
			// For a child table one2many is always written as "yes" or "no". On reload
			// getTableDetails then reads it directly instead of deriving it from the keys.
			if(tableObj.one2many){
				child.setAttribute("one2many", "yes");
			}else{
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
		if(tableObj.parentIDExists != null){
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
		// Only a false timeBound is written. getTableDetails changes the flag only when it reads
		// "false".
		if(!tableObj.timeBound){
			child.setAttribute("timeBound",""+tableObj.timeBound);
		}
		if(tableObj.isTemplateTable != null){
			child.setAttribute("isTemplateTable", ""+tableObj.isTemplateTable);
		}
		if(tableObj.uniqueColumns != null){
			child.setAttribute("uniqueColumns", ""+tableObj.uniqueColumns);
		}
		if(tableObj.query != null) {
			child.setAttribute("query", ""+tableObj.query);
		}
		if(tableObj.hugeDataDump != null) {
			child.setAttribute("hugeDataDump", ""+tableObj.hugeDataDump);
		}
		element.appendChild(child);
		return child;
	}

	/**
	 * Writes only name, isbundled="no" and an optional alias. The element is appended at the end
	 * of the table element.
	 */
	private Element createColumnTag(Document doc, Element element, String columnName, String columnAlias) throws Exception{
		Element child = doc.createElement("column");
		child.setAttribute("name", columnName);
		child.setAttribute("isbundled", "no");
		if(columnAlias != null){
			child.setAttribute("alias", columnAlias);
		}
		element.appendChild(child);
		return child;
	}

	/**
	 * Writes a column element from a ColumnDetails. Boolean settings are written only in their
	 * non-default direction, the same direction getTableDetails reads back.
	 */
	private Element createColumnTag(Document doc, Element element, ColumnDetails colObj) throws Exception{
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
		if(columnAlias != null){
			child.setAttribute("alias", columnAlias);
			// The alias doubles as the display name unless an explicit display name follows. With
			// alias "Owner" and no display name the element gets displayname "Owner". With display
			// name "Technician" as well, it gets "Technician".
			child.setAttribute("displayname", columnAlias);
		}
		if(displayName != null){
			child.setAttribute("displayname", displayName);
		}
		if(inputField != null){
			// Only "yes" is written, not the inputField value. On reload getTableDetails sets
			// inputField to the column's alias or name.
			child.setAttribute("isinputfield", "yes");
		}
		if(inputType != null){
			child.setAttribute("type", inputType);
		}
		if(colObj.jsonname != null){
			child.setAttribute("jsonname", colObj.jsonname);
		}
		if(colObj.hide != null){
			// The stored value is written as it is, but on reload only "yes", in any case, is
			// kept.
			child.setAttribute("hide", colObj.hide);
		}
		if(replace != null && replaceWith != null){
			child.setAttribute("replace", replace);
			child.setAttribute("with", replaceWith);
		}
		if(colObj.isStatic){
			child.setAttribute("isStatic", "true");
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
	 * Appends a module element with only name and isbundled="no". Tables are added under it
	 * afterwards.
	 */
	private Element createModuleTag(Document doc, Element element, String moduleName) throws Exception{
		Element child = doc.createElement("module");
		child.setAttribute("name", moduleName);
		child.setAttribute("isbundled", "no");
		element.appendChild(child);
		return child;
	}

	/**
	 * Looks only at direct children of the first modules element and compares the name attribute
	 * ignoring case. A jsonname is not considered here. The file must contain a modules element.
	 */
	private Element getModuleTag(Document doc, String moduleName) throws Exception{
		NodeList modulesTag = doc.getElementsByTagName("modules").item(0).getChildNodes();
		if(modulesTag.getLength()>0){
			int length=modulesTag.getLength();
			for(int i = 0; i < length; i++){
				Node nodeObj = modulesTag.item(i);
				if(nodeObj != null && nodeObj.getNodeType()==Node.ELEMENT_NODE){
					NamedNodeMap moduleAttrs = nodeObj.getAttributes();
					if(moduleAttrs.getNamedItem("name") != null && moduleName.equalsIgnoreCase(moduleAttrs.getNamedItem("name").getNodeValue())){
						return (Element)nodeObj;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Parses a module file for editing. Any external entity the file references is read from
	 * localhost.dtd in the working directory, and that file is created empty when absent.
	 */
	private Document getDocumentObject(String fileName) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		docBuilder.setEntityResolver( new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				try{
					new File("localhost.dtd").createNewFile();
					return new InputSource(new FileInputStream("localhost.dtd"));}
				catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		});
		// A path that does not exist yet becomes a new file holding an XML declaration and an
		// empty modules element, so addNewModule can append to it.
		if(!new File(fileName).exists()){
			new File(fileName).createNewFile();
			PrintWriter writer = new PrintWriter(fileName, "UTF-8");
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			writer.println("<modules>");
			writer.println("</modules>");
			writer.close();
		}
		return docBuilder.parse(fileName);
	}
	
	/**
	 * Stores the module under the given name in the map of the thread's helpdesk, or of the
	 * default helpdesk.
	 */
	protected void setModuleDetails(String moduleName,ModuleDetails moduleObj) throws Exception{
		getModuleDetailsMap().put(moduleName, moduleObj);
	}
	
	/**
	 * Removes a module from the thread's helpdesk map, found by its key or else by its jsonname.
	 * This reads moduleDetails directly, so there is no default-helpdesk fallback, and the
	 * thread's helpdesk must already have a map. Nothing is removed when neither the key nor a
	 * jsonname matches.
	 */
	protected void removeModuleDetails(String moduleName) throws Exception{
		Map<String, ModuleDetails> portalModuleDetails = moduleDetails.get(MDHThreadLocal.getHelpdesk());
		ModuleDetails moduleObj = portalModuleDetails.get(moduleName);
		if (moduleObj==null) {
			String tempModuleName = null;
			for (Iterator it = portalModuleDetails.keySet().iterator(); it.hasNext(); ) {
				tempModuleName = (String) it.next();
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
	 * Looks up the exact, case-sensitive key first. Failing that it returns the first module, in
	 * load order, whose jsonname equals moduleName. For example, with module "Requests" whose
	 * jsonname is "requests", both "Requests" and "requests" find it. Returns null when neither
	 * matches.
	 */
	public ModuleDetails getModuleDetails(String moduleName) throws Exception{
		Map<String, ModuleDetails> portalModuleDetails = getModuleDetailsMap();
		ModuleDetails moduleObj = portalModuleDetails.get( moduleName );
		if (moduleObj==null) {
			for (Iterator it = portalModuleDetails.keySet().iterator(); it.hasNext(); ) {
				moduleObj = portalModuleDetails.get((String) it.next());
				if (moduleName.equals(moduleObj.jsonname)) {
					return moduleObj;
				}
			}
			return null;
		}
		return moduleObj;
	}	
	
	public List<String> getAllDisplayColumns(String moduleName) throws Exception{
		return getAllDisplayColumns(moduleName, null, false);
	}
	
	public List<String> getAllDisplayColumns(String moduleName, String tableAlias) throws Exception{
		return getAllDisplayColumns(moduleName, tableAlias, false);
	}
	
	/**
	 * Returns the column keys, alias or name, of columns that have a display name. A key present
	 * in several tables appears once per table. An unknown tableAlias yields an empty list, while
	 * an unknown module throws.
	 */
	public List<String> getAllDisplayColumns(String moduleName, String tableAlias, boolean fetchOneToOneColumns) throws Exception{
		List displayColumnDetails = new ArrayList();
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj == null){
			throw new Exception("Module not found : "+moduleName);
		}
		Map<String,TableDetails> tableDetails = moduleObj.tableDetails;
		String columnName = null;
		ColumnDetails colObj = new ColumnDetails();
		TableDetails tableObj = null;
		// With no tableAlias every table is scanned in map order. With fetchOneToOneColumns, a
		// one2many table is skipped and so is any table whose parent was skipped. This relies on
		// parents coming before children: with A, then B one2many under A, then C under B, both B
		// and C are left out.
		if(tableAlias == null){
			List one2manyTables = new ArrayList();
			for(Iterator it = tableDetails.keySet().iterator(); it.hasNext();){
				tableObj = tableDetails.get((String) it.next());
				if (fetchOneToOneColumns && (tableObj.one2many || one2manyTables.contains(tableObj.parenttable))) {
					one2manyTables.add(tableObj.alias);
					continue;
				}
				Map<String, ColumnDetails> columnDetails = tableObj.columns;
				if (columnDetails != null) {
					for(Iterator itr = columnDetails.keySet().iterator(); itr.hasNext();){
						columnName = (String)itr.next();
						colObj = columnDetails.get(columnName);
						if(colObj.displayname != null){
							displayColumnDetails.add(columnName);
						}				
					}
				}
			}
			one2manyTables = null;
		}
		else{
			// With a tableAlias, that table's own columns come first, then its descendants
			// depth-first.
			tableObj = tableDetails.get(tableAlias);
			if(tableObj != null){
				Map<String, ColumnDetails> columnDetails = tableObj.columns;
				if(columnDetails != null){
					for(Iterator itr = columnDetails.keySet().iterator(); itr.hasNext();){
						columnName = (String)itr.next();
						colObj = columnDetails.get(columnName);
						if(colObj.displayname != null){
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
	 * Walks tables whose parenttable equals baseTable exactly, case included. It adds their
	 * displayed columns and then recurses with the child's alias. With fetchOneToOneColumns, a
	 * one2many child and its whole subtree are left out.
	 */
	private void updateChildTableColumns(String baseTable, Map<String, TableDetails> tableDetails, List displayColumnDetails, boolean fetchOneToOneColumns) throws Exception{
		TableDetails tableObj = null;
		ColumnDetails colObj = null;
		String columnName = null;
		for(Iterator it = tableDetails.keySet().iterator(); it.hasNext();){
			tableObj = tableDetails.get((String) it.next());
			if(tableObj.parenttable != null && tableObj.parenttable.equals(baseTable)){
				if (!fetchOneToOneColumns || !tableObj.one2many) {
					Map<String, ColumnDetails> columnDetails = tableObj.columns;
					String childTableName = tableObj.alias == null ? tableObj.name : tableObj.alias;
					if (columnDetails != null) {
						for (Iterator itr = columnDetails.keySet().iterator(); itr.hasNext();) {
							columnName = (String) itr.next();
							colObj = columnDetails.get(columnName);
							if (colObj.displayname != null) {
								displayColumnDetails.add(columnName);
							}
						}
					}
					updateChildTableColumns(childTableName, tableDetails, displayColumnDetails, fetchOneToOneColumns);
				}
			}
		}
	}
	
	/**
	 * Uses only the first permissions element that has any child nodes, even whitespace. It maps
	 * each child element's name to its role. A repeated name keeps the last role, and children
	 * lacking either attribute are ignored.
	 */
	private Map getPermissions(NodeList permissions) throws Exception{
		Map<String, String> permissionDetails = new LinkedHashMap<String, String>();
		int totalPermissions = permissions.getLength();
		if(totalPermissions>0){
			for(int i=0; i<totalPermissions; i++){
				Node permissionNode = permissions.item(i);
				if (permissionNode.getNodeType() == Node.ELEMENT_NODE) {
					NodeList childNodes = permissionNode.getChildNodes();	
					if(childNodes != null){	
						int totalPermission = childNodes.getLength();
						String columnName = null;
						if(totalPermission>0){
							String name = "name", role = "role";
							for(int j=0;j<totalPermission;j++){
								Node nodeObj = childNodes.item(j);
								if (nodeObj.getNodeType() == Node.ELEMENT_NODE) {
									NamedNodeMap attrs = nodeObj.getAttributes();
									if(attrs.getNamedItem(name) != null && attrs.getNamedItem(role) != null){
										permissionDetails.put(attrs.getNamedItem(name).getNodeValue(), attrs.getNamedItem(role).getNodeValue());
									}
								}
							}
							break;
						}
					}
				}
			}
		}
		return permissionDetails;
	}

	/**
	 * Builds a module's tables from its table elements. It returns "TABLE_DETAILS" (alias to
	 * TableDetails, plus "BASE_TABLE" for the first table kept), "SUBSET_DETAILS" and
	 * "PK_COLUMN_OBJ". A duplicate table alias or column key throws and fails the whole file.
	 * Tables are stored in document order.
	 */
	private Map getTableDetails(NodeList tableList, NodeList updateRuleList) throws Exception{
		int totalTable = tableList.getLength();
		Map<String,TableDetails> tableDetails = new LinkedHashMap<String, TableDetails>();
		ColumnDetails baseTablePKColumn = null;
		if(totalTable>0){
			String baseTable = null;
			String name = "name", alias="alias", parenttable="parenttable", updaterules="updaterules", join="join", joinwith="joinwith", type = "type";
			String tableName = null, one2many = "one2many", subset = "subset", dvhpattern = "dvhpattern", inputField = "isinputfield", isdynamictable = "isdynamictable";
			String ismandatoryjoin = "ismandatoryjoin", displayname = "displayname", jsonname="jsonname", inverse_jsonname = "inverse_jsonname", dbvalidation="dbvalidation", regex = "regex", allowedvalues = "allowedvalues";
			String isenddate = "isenddate", hide = "hide", hugeDataDump= "hugeDataDump", replace="replace", replaceWith="with", pgquery="pgquery", msquery="msquery", isStatic = "isStatic", nonAppTables="nonAppTables",timeBound="timeBound";
			String metaInfo = "metaInfo", isTemplateTable = "isTemplateTable", defaultVal="defaultVal", tempName="tempName";
			for(int i=0; i<totalTable; i++){
				Node tableNode = tableList.item(i);
				if (tableNode.getNodeType() == Node.ELEMENT_NODE) {
					NamedNodeMap attributes = tableNode.getAttributes();
					if(attributes.getNamedItem(name) != null){
						TableDetails tableObj = new TableDetails();
						// The name is mapped through getDynamicTableName before use. The parent
						// table name below is mapped the same way, so parenttable values hold
						// mapped names.
						tableObj.name = MDHSettings.getInstance().getDynamicTableName(attributes.getNamedItem(name).getNodeValue());
						// The alias defaults to the mapped name, so the map key tableName is never
						// null.
						tableObj.alias = attributes.getNamedItem(alias) == null ? tableObj.name : attributes.getNamedItem(alias).getNodeValue();
						tableObj.jsonname = attributes.getNamedItem(jsonname) == null ? null : attributes.getNamedItem(jsonname).getNodeValue();
						tableObj.inverse_jsonname = attributes.getNamedItem(inverse_jsonname) == null ? null : attributes.getNamedItem(inverse_jsonname).getNodeValue();
						tableObj.parenttable = attributes.getNamedItem(parenttable) == null ? null : MDHSettings.getInstance().getDynamicTableName(attributes.getNamedItem(parenttable).getNodeValue());
						tableObj.isDynamicTable = attributes.getNamedItem(isdynamictable) == null ? false : !attributes.getNamedItem(isdynamictable).getNodeValue().equalsIgnoreCase("no");
						tableObj.isMandatoryJoin = attributes.getNamedItem(ismandatoryjoin) == null ? false : !attributes.getNamedItem(ismandatoryjoin).getNodeValue().equalsIgnoreCase("no");
						if(attributes.getNamedItem(updaterules) != null){
							// The rule is looked up in the module file's first update_rules
							// element.
							tableObj.updaterules = getUpdateRules(updateRuleList,attributes.getNamedItem(updaterules).getNodeValue());
						}
						tableObj.join = attributes.getNamedItem(join) == null ? null : attributes.getNamedItem(join).getNodeValue() ;
						tableObj.joinwith = attributes.getNamedItem(joinwith) == null ? null : attributes.getNamedItem(joinwith).getNodeValue();
						tableName = tableObj.alias == null ? tableObj.name : tableObj.alias;
						tableObj.nonAppTables = attributes.getNamedItem(nonAppTables) == null ? null : attributes.getNamedItem(nonAppTables).getNodeValue();
						if(tableDetails.containsKey(tableName)){
							throw new Exception("Duplicate table name ["+tableName+"] found.");
						}
						// On the first table baseTable is null, so the lookup fails and baseTable
						// becomes that table's key, its alias.
						if (tableDetails.get(baseTable) == null) {
							baseTable = tableName;
						}
						// subset="yes" also turns allowed values on. An explicit allowedvalues
						// attribute checked after it wins, so subset="yes" with allowedvalues="no"
						// ends with hasAllowedValues false.
						if (attributes.getNamedItem(subset) != null && "yes".equalsIgnoreCase(attributes.getNamedItem(subset).getNodeValue())) {
							tableObj.createsubset = true;
							tableObj.hasAllowedValues = true;
						}
						if (attributes.getNamedItem(allowedvalues) != null && "no".equalsIgnoreCase(attributes.getNamedItem(allowedvalues).getNodeValue())) {
							tableObj.hasAllowedValues = false;
						}
						if (attributes.getNamedItem(allowedvalues) != null && "yes".equalsIgnoreCase(attributes.getNamedItem(allowedvalues).getNodeValue())) {
							tableObj.hasAllowedValues = true;
						}
						if (attributes.getNamedItem(hugeDataDump) != null) {
							// Boolean.valueOf gives TRUE only for "true" in any case. Any other
							// value gives FALSE.
							tableObj.hugeDataDump = Boolean.valueOf(attributes.getNamedItem(hugeDataDump).getNodeValue());
						}
						if(attributes.getNamedItem(timeBound) != null && "false".equalsIgnoreCase(attributes.getNamedItem(timeBound).getNodeValue())){
							tableObj.timeBound = false;
						}
						if(attributes.getNamedItem(isTemplateTable)!= null && "true".equalsIgnoreCase(attributes.getNamedItem(isTemplateTable).getNodeValue())){
							tableObj.isTemplateTable = "true";
						}
						// A query is kept only when both pgquery and msquery are present. The one
						// for the active database server, "mssql" or "postgres", is taken unless
						// it contains '*', and any other server gets no query.
						if(attributes.getNamedItem(pgquery) !=null && attributes.getNamedItem(msquery) !=null){
							String dbserver = ReportUtil.getInstance().getActiveDBServer();
							if(dbserver != null) {
								if(dbserver.equals("mssql") && attributes.getNamedItem(msquery).getNodeValue().toString().indexOf('*') == -1){
										tableObj.query = attributes.getNamedItem(msquery).getNodeValue().toString();
									}
								else if(dbserver.equals("postgres") && attributes.getNamedItem(pgquery).getNodeValue().toString().indexOf('*') == -1) {
									tableObj.query = attributes.getNamedItem(pgquery).getNodeValue().toString();
								}
							}
						}
							// An explicit one2many attribute decides directly. Otherwise, for a
							// child table, hasManyRelationship derives the value from the keys,
							// and a table with no parent and no attribute keeps its default.
							if (attributes.getNamedItem(one2many) != null) {
								if ("yes".equalsIgnoreCase(attributes.getNamedItem(one2many).getNodeValue())) {
									tableObj.one2many = true;
								} else {
									tableObj.one2many = false;
								}
							} else if (tableObj.parenttable != null) {
								try{
								// A child whose parent is not already in the map, because it comes
								// later in the file or was itself dropped, is skipped entirely. It
								// gets no entry, no columns and no other details. The same happens
								// when hasManyRelationship throws.
								if (tableDetails.get(tableObj.parenttable) == null) {
									continue;
								}
								tableObj.one2many = hasManyRelationship(tableDetails, tableObj);
								}catch(Exception e){
								  logger.log(Level.SEVERE, "Error ignored : "+e.getMessage());
								  e.printStackTrace();
								  continue;
								} 
							}
							// Stored before its columns are read, so later tables can already find
							// it as a parent.
							tableDetails.put(tableName, tableObj);

							NodeList columnNodes = tableNode.getChildNodes();
							int totalColumn = columnNodes.getLength();
							String columnName = null;
							if (totalColumn > 0) {
								Map<String, ColumnDetails> columns = new LinkedHashMap<String, ColumnDetails>();
								for (int j = 0; j < totalColumn; j++) {
									Node nodeObj = columnNodes.item(j);
									if (nodeObj.getNodeType() == Node.ELEMENT_NODE) {
										NamedNodeMap colObjAttrs = nodeObj.getAttributes();
										// An element whose name is "*", or which has no name,
										// expands to all columns of the table's definition as bare
										// entries keyed by column name. The expansion overwrites
										// without a duplicate check. So "*" followed by an
										// explicit OWNER throws a duplicate, while OWNER followed
										// by "*" leaves OWNER as a bare entry.
										if (colObjAttrs.getNamedItem(name) != null && !"*".equals(colObjAttrs.getNamedItem(name).getNodeValue())) {
											ColumnDetails column = new ColumnDetails();
											column.name = colObjAttrs.getNamedItem(name).getNodeValue();
											column.jsonname = colObjAttrs.getNamedItem(jsonname) == null ? null : colObjAttrs.getNamedItem(jsonname).getNodeValue();
											column.alias = colObjAttrs.getNamedItem(alias) == null ? null : colObjAttrs.getNamedItem("alias").getNodeValue();
											columnName = column.alias == null ? column.name : column.alias;
											if (colObjAttrs.getNamedItem(inputField) != null && colObjAttrs.getNamedItem(inputField).getNodeValue().equalsIgnoreCase("yes")) {
												// inputField holds the column's key, its alias or
												// name, not the attribute's "yes".
												column.inputField = columnName;
											}
											if (colObjAttrs.getNamedItem(dbvalidation) != null && colObjAttrs.getNamedItem(dbvalidation).getNodeValue().equalsIgnoreCase("yes")) {
												column.dbvalidation = Boolean.TRUE;
											}
											if (colObjAttrs.getNamedItem(regex) != null) {
												column.regex = colObjAttrs.getNamedItem(regex).getNodeValue();
											}
											if (colObjAttrs.getNamedItem(displayname) != null) {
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
											if(colObjAttrs.getNamedItem(replace) != null && colObjAttrs.getNamedItem(replaceWith) != null){
												column.replace = colObjAttrs.getNamedItem(replace).getNodeValue();
												column.replaceWith = colObjAttrs.getNamedItem(replaceWith).getNodeValue();
											}
											if (colObjAttrs.getNamedItem(isStatic) != null && "true".equalsIgnoreCase(colObjAttrs.getNamedItem(isStatic).getNodeValue())) {
												column.isStatic = true;
											}
											if (colObjAttrs.getNamedItem(metaInfo) != null && "false".equalsIgnoreCase(colObjAttrs.getNamedItem(metaInfo).getNodeValue())) {
												column.metaInfo = false;
											}
											if (colObjAttrs.getNamedItem(defaultVal) != null && "false".equalsIgnoreCase(colObjAttrs.getNamedItem(defaultVal).getNodeValue())) {
												column.defaultVal = false;
											}
											if (colObjAttrs.getNamedItem("lookup") != null && "false".equalsIgnoreCase(colObjAttrs.getNamedItem("lookup").getNodeValue())) {
												column.lookup = false;
											}
											if(colObjAttrs.getNamedItem("ignoreError") != null && "true".equalsIgnoreCase(colObjAttrs.getNamedItem("ignoreError").getNodeValue())){
												column.ignoreError = true;
											}
											if (colObjAttrs.getNamedItem("formulaColumn") != null) {
												column.formulaColumn = colObjAttrs.getNamedItem("formulaColumn").getNodeValue();
											}
											if(colObjAttrs.getNamedItem(tempName) != null) {
												column.tempName = colObjAttrs.getNamedItem(tempName).getNodeValue();
											}
											// The key is the alias when present, so two columns
											// with the same name but different aliases are both
											// kept.
											if(columns.containsKey(columnName)){
												throw new Exception("Duplicate column name/alias found : ["+columnName+"]");
											}
											columns.put(columnName, column);
										} else {
											List<String> allColumns = MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnNames();
											for (String tmpColumn : allColumns) {
												ColumnDetails column = new ColumnDetails();
												column.name = tmpColumn;
												columns.put(tmpColumn, column);
											}
										}
									}
								}
								tableObj.columns = columns;
							}

							// otherDetails keeps every table attribute except the nine structural
							// ones, as raw strings. This includes pkColumn and parentModule, which
							// getParentModuleName and getValueOfAttribute read. It stays null when
							// there are none.
							Map otherDetails = null;
							String attributeName = null;
							for (int j = 0; j < attributes.getLength(); j++) {
								attributeName = attributes.item(j).getNodeName();
								if (!name.equalsIgnoreCase(attributeName) && !alias.equalsIgnoreCase(attributeName) 
										&& !parenttable.equalsIgnoreCase(attributeName) && !ismandatoryjoin.equalsIgnoreCase(attributeName)
										&& !isdynamictable.equalsIgnoreCase(attributeName) && !updaterules.equalsIgnoreCase(attributeName) 
										&& !join.equalsIgnoreCase(attributeName) && !joinwith.equalsIgnoreCase(attributeName)
										&& !one2many.equalsIgnoreCase(attributeName)) {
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
			// The PK column object is the base table's listed column whose name equals the first
			// primary-key column of its definition. It stays null when that column is not listed.
			if (baseTable != null) {
				TableDetails baseTableDetails = tableDetails.get(baseTable);
				tableDetails.put("BASE_TABLE", baseTableDetails);
				if (baseTableDetails.columns != null) {
					ColumnDetails colObj = null;
					String basePKColumn = (String) MetaDataUtil.getTableDefinitionByName(baseTableDetails.name).getPrimaryKey().getColumnList().get(0);
					for (Iterator itr = baseTableDetails.columns.keySet().iterator(); itr.hasNext();) {
						colObj = baseTableDetails.columns.get((String) itr.next());
						if (colObj.name.equals(basePKColumn)) {
							baseTablePKColumn = colObj;
							break;
						}
					}
				}
			}
		}
		// Runs over the map including the "BASE_TABLE" key, so the base table's object is checked
		// twice with the same result.
		updateLeastTable(tableDetails);
		Map<String, TableDetails> subsetDetails = getSubSetDetails(tableDetails);
		Map tableColumnDetails = new LinkedHashMap();
		tableColumnDetails.put("TABLE_DETAILS", tableDetails);
		tableColumnDetails.put("SUBSET_DETAILS", subsetDetails);
		tableColumnDetails.put("PK_COLUMN_OBJ", baseTablePKColumn);
		return tableColumnDetails;
	}

	/**
	 * Sets isLeastTable on every table that no other table names as its parent. The flag is only
	 * ever set, never cleared.
	 */
	private void updateLeastTable(Map<String, TableDetails> tableDetails) throws Exception{
		TableDetails tempObj = null;
		for(Iterator it = tableDetails.keySet().iterator(); it.hasNext();){
			tempObj = tableDetails.get( (String) it.next() );
			if(isLeastTable(tableDetails, tempObj)){
				tempObj.isLeastTable = true;
			}
		}
	}

	/**
	 * Compares this table's alias, or name, with each table's parenttable, ignoring case. A match
	 * means the table has a child and is not a leaf.
	 */
	private boolean isLeastTable(Map<String, TableDetails> tableDetails, TableDetails tableObj) throws Exception{
		TableDetails tempObj = null;
		String baseTableAlias = tableObj.alias == null ? tableObj.name : tableObj.alias;
		for(Iterator it = tableDetails.keySet().iterator(); it.hasNext();){
			tempObj = tableDetails.get( (String) it.next() );
			if(baseTableAlias.equalsIgnoreCase(tempObj.parenttable)){
				return false;
			}
		}
		return true;
	}

	// method to add the subset details
	private Map getSubSetDetails(Map<String, TableDetails> tableDetails) throws Exception{
		Map subsetDetails = new LinkedHashMap();
		TableDetails tableObj = null;
		for(Iterator it = tableDetails.keySet().iterator(); it.hasNext();){
			tableObj = tableDetails.get( (String) it.next() );
			if(tableObj.createsubset && tableObj.parenttable != null){
				tableObj.subsetname = getInputFieldName(tableDetails, tableObj);
				if(tableObj.subsetname == null){
					tableObj.subsetname = tableObj.alias;
				}
				subsetDetails.put(tableObj.subsetname, tableObj);
			}
		}
		return subsetDetails;
	}

	/**
	 * Finds the input field that feeds a child table. It looks in the parent's columns for the one
	 * named like the parent-side relationship column that has an input field, and marks that
	 * column hasSubset. If none is found and that relationship column is the parent's primary key,
	 * it repeats the search one level up from the parent. A parent not in the map throws, failing
	 * the file's load.
	 */
	private String getInputFieldName(Map<String, TableDetails> tableDetails, TableDetails tableObj) throws Exception{
		String inputFieldName = null;
		ColumnDetails colObj = null;
		if(tableObj.parenttable != null){
			TableDetails parentTableObj = tableDetails.get(tableObj.parenttable);
			if(parentTableObj == null){
				throw new Exception("Parent table mapping '"+tableObj.parenttable+"' is not found.");
			}
			Map<String, ColumnDetails> columnDetails = parentTableObj.columns;
			String[] relationshipCols = getRelationshipColumns(tableDetails, tableObj);
			if(columnDetails != null){
				for(Iterator itr = columnDetails.keySet().iterator(); itr.hasNext();){
					colObj = columnDetails.get((String)itr.next());
					// With several matching columns the last one in column order wins, and each of
					// them is marked hasSubset.
					if(colObj.inputField != null && colObj.name.equals(relationshipCols[0]) && colObj.inputField != null){
						inputFieldName = colObj.inputField;
						colObj.hasSubset = Boolean.TRUE;
					}
				}
			}
			if(inputFieldName == null){
				TableDefinition tdObj = MetaDataUtil.getTableDefinitionByName(parentTableObj.name);
				if(tdObj != null){
					String pkColumn = (String)tdObj.getPrimaryKey().getColumnList().get(0);
					if(relationshipCols != null && pkColumn.equals(relationshipCols[0])){
						inputFieldName = getInputFieldName(tableDetails, parentTableObj);
					}
				}
			}
		}
		return inputFieldName;
	}

	/**
	 * Reads the first element named ruleName under the first update_rules element. It returns a
	 * one-entry map from action to when_changes_in, or null when the rule or either attribute is
	 * absent.
	 */
	private Map getUpdateRules(NodeList updateRuleList, String ruleName) throws Exception{
		Map rules = null;
		if(updateRuleList != null && updateRuleList.getLength() > 0){
			NodeList ruleDetails = ((Element)updateRuleList.item(0)).getElementsByTagName(ruleName);
			if(ruleDetails != null && ruleDetails.getLength() > 0){
				NamedNodeMap attributes =  ruleDetails.item(0).getAttributes();
				if(attributes.getNamedItem("action") != null && attributes.getNamedItem("when_changes_in") != null){
					rules = new LinkedHashMap();
					rules.put(attributes.getNamedItem("action").getNodeValue(), attributes.getNamedItem("when_changes_in").getNodeValue());
				}
			}
		}
		return rules;
	}

	/**
	 * Builds a JSON template of input fields below baseTable. A one-to-one child's fields go into
	 * the same object as "<mandatory>" or "<optional>", depending on the column's nullability in
	 * the table definition. A one2many child becomes an array with one object keyed by the child's
	 * alias. For example, a one2many child Notes with a non-nullable input field text gives
	 * {"Notes":[{"text":"<mandatory>"}]}.
	 */
	private void updateChildInputFields(String baseTable, Map<String, TableDetails> tableDetails, JSONObject baseTableDetails) throws Exception{
		TableDetails tableObj = null;
		for(Iterator it = tableDetails.keySet().iterator(); it.hasNext();){
			tableObj = tableDetails.get((String) it.next());
			if(tableObj.parenttable != null && tableObj.parenttable.equals(baseTable)){
				Map<String, ColumnDetails> columnDetails = tableObj.columns;
				String childTableName = tableObj.alias == null ? tableObj.name : tableObj.alias;
				String optionString = "<optional>", mandatoryString = "<mandatory>";
				if(!tableObj.one2many){
					ColumnDetails colDetails = null;
					if(columnDetails != null){
						for(Iterator itr = columnDetails.keySet().iterator(); itr.hasNext();){
							colDetails = columnDetails.get(itr.next());
							if(colDetails.inputField != null){
								if(MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnDefinitionByName(colDetails.name).isNullable()){
									baseTableDetails.put(colDetails.inputField, optionString);
								}else{
									baseTableDetails.put(colDetails.inputField, mandatoryString);
								}
							}
						}
					}
					updateChildInputFields(childTableName, tableDetails, baseTableDetails);
				}else{
					JSONObject childDetails = new JSONObject();
					ColumnDetails colDetails = null;
					if(columnDetails != null){
						for(Iterator itr = columnDetails.keySet().iterator(); itr.hasNext();){
							colDetails = columnDetails.get(itr.next());
							if(colDetails.inputField != null){
								if(MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnDefinitionByName(colDetails.name).isNullable()){
									childDetails.put(colDetails.inputField, optionString);
								}else{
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
	}

	/**
	 * Decides uniqueness from the referenced table's keys. The column starts as unique only if it
	 * is the first primary-key column. Then every unique key containing it overrides that: a
	 * single-column key means unique and a multi-column key means not unique, with the last such
	 * key deciding. For example, with unique keys (ORDERID) and then (ORDERID, SEQ), the result is
	 * not unique and the method returns true.
	 */
	protected boolean hasManyRelationship(String baseTable, String referencedTable, String baseColumn, String referencedColumn) throws Exception{
		boolean isChildUnique = true;
		String childPKColumn = (String)MetaDataUtil.getTableDefinitionByName(referencedTable).getPrimaryKey().getColumnList().get(0);
		if(! referencedColumn.equals(childPKColumn)){
			isChildUnique = false;
		}
		List<UniqueKeyDefinition> childTableUKs = MetaDataUtil.getTableDefinitionByName(referencedTable).getUniqueKeys();
		if(childTableUKs != null && childTableUKs.size() > 0 ){
			for(UniqueKeyDefinition ukColObj : childTableUKs){
				List<String> ukColumns = ukColObj.getColumns();
				if(ukColumns.contains(referencedColumn) && (ukColumns.size() > 1)){
					isChildUnique = false;
				}
				else if(ukColumns.contains(referencedColumn) && (ukColumns.size() == 1)){
					isChildUnique = true;
				}
			}
		}
		// if the child column is not the pk column of that table then it should be one-to-many relationship
		return !isChildUnique;
	}

	/**
	 * Looks up the table by its alias key in the module. Returns false when the module, the table
	 * or subEntityName is absent.
	 */
	public boolean hasManyRelationship(String moduleName, String subEntityName) throws Exception{
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj != null && subEntityName != null){
			TableDetails tableObj = moduleObj.tableDetails.get(subEntityName);
			if(tableObj != null){
				return hasManyRelationship(moduleObj.tableDetails, tableObj);
			}
		}
		return false;
	}
    
    /**
     * Gets the parent and child columns of the relationship through the map form of
     * getRelationshipColumns, then applies the same primary-key and unique-key rule to the child's
     * column. A parent not in the map gives false. A child table with no definition, or with no
     * relationship to the parent, throws, and getTableDetails then drops that table.
     */
    private boolean hasManyRelationship(Map<String, TableDetails> tableDetails, TableDetails tableObj) throws Exception{
		boolean isChildUnique = true;
		String parentTable = null;
		if(tableDetails.get(tableObj.parenttable) != null){
		  parentTable = tableDetails.get(tableObj.parenttable).name;
		  Map referredColumns = getRelationshipColumns(tableDetails, parentTable, tableObj.name, tableObj.joinwith);
		  if(MetaDataUtil.getTableDefinitionByName(tableObj.name) == null) {
		      throw new Exception("Table not found " + tableObj.name);
		  }
		  String childPKColumn = (String)MetaDataUtil.getTableDefinitionByName(tableObj.name).getPrimaryKey().getColumnList().get(0);
		  if(referredColumns.get(tableObj.name) == null) {
		      throw new Exception("No relationship is defined between " + tableObj.name + " and " + tableObj.parenttable);
		  }
		  if(! referredColumns.get(tableObj.name).toString().equals(childPKColumn)){
			  isChildUnique = false;
		  }
		  if(MetaDataUtil.getTableDefinitionByName(tableObj.name) == null) {
		      throw new Exception("Table not found " + tableObj.name);
		  }
		  List<UniqueKeyDefinition> childTableUKs = MetaDataUtil.getTableDefinitionByName(tableObj.name).getUniqueKeys();
		  if(childTableUKs != null && childTableUKs.size() > 0 ){
			  String referredColumn = (String)referredColumns.get(tableObj.name);
			  for(UniqueKeyDefinition ukColObj : childTableUKs){
				  List<String> ukColumns = ukColObj.getColumns();
				  if(ukColumns.contains(referredColumn) && (ukColumns.size() > 1)){
					  isChildUnique = false;
				  }else if(ukColumns.contains(referredColumn) && (ukColumns.size() == 1)){
					  isChildUnique = true;
				  }
			  }
		  }
		}
		// if the child column is not the pk column of that table then it should be one-to-many relationship
		return !isChildUnique;
	}

	/**
	 * Converts each element with toString and keeps the order.
	 */
	public String[] getStringArray(Object[] columnNames){
		String tmp[] = new String[columnNames.length];
		int i =0;
		for(Object tmpColumnName : columnNames){
			tmp[i++] = tmpColumnName.toString();
		}
		return tmp;
	}

	/**
	 * Returns {parent-side column, child-side column} using only the first column of each foreign
	 * key. If the key's first column is a defined column of the parent, the key's own columns are
	 * the parent side; otherwise its referenced columns are. The loop stops at the first key whose
	 * parent-side column equals joinwith, else the last key's columns remain. With keys on OWNERID
	 * and TECHID and joinwith "TECHID", the second is picked. With no key list, joinObj's columns
	 * are used, and with neither both entries stay null.
	 */
	public String[] getRelationshipColumns(Map<String, TableDetails>tableDetails, TableDetails tableObj) throws Exception{ 
       String parentTable = tableDetails.get(tableObj.parenttable).name;
       List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, tableObj.name);
       String[] relationshipColumns = new String[2];
       if(fkdList != null){
           for(Iterator iterator = fkdList.iterator(); iterator.hasNext();) {
             ForeignKeyDefinition fkd = (ForeignKeyDefinition)iterator.next();
             String definedColumn = null;
             try{
           	 // A lookup that throws leaves definedColumn null and so picks the referenced columns
           	 // as the parent side.
           	 definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String)fkd.getFkColumns().get(0));
             }catch(Exception e){
           	  // not a defined column of the parent table; the referenced columns are used instead
             }
             if(definedColumn != null){
               relationshipColumns[0]  =getStringArray(fkd.getFkColumns().toArray())[0];
               relationshipColumns[1]  =getStringArray(fkd.getFkRefColumns().toArray())[0];
             }else{
                relationshipColumns[0]  = getStringArray(fkd.getFkRefColumns().toArray())[0];
                relationshipColumns[1]  =getStringArray(fkd.getFkColumns().toArray())[0];
             }
             if(tableObj.joinwith == null || !tableObj.joinwith.equals(relationshipColumns[0])){
             continue;
             }else{
               break;
             }
           }
       }else if(tableObj.joinObj != null){
    	   relationshipColumns[0] = tableObj.joinObj.getBaseTableColumn(0); 
		   relationshipColumns[1] = tableObj.joinObj.getReferencedTableColumn(0);
       }
       return relationshipColumns;
	}
    
    /**
     * Same selection rule as the array form, but the result maps the parent table name to its
     * column and the child table name to its column. An empty map means no foreign keys were
     * found.
     */
    public Map<String, String> getRelationshipColumns(Map<String, TableDetails>tableDetails, String parentTable, String childTable, String joinwith) throws Exception{ 
       List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
       Map<String, String> relationshipColumns = new LinkedHashMap<String, String>(2);
       if(fkdList != null){
           for(Iterator iterator = fkdList.iterator(); iterator.hasNext();) {
             ForeignKeyDefinition fkd = (ForeignKeyDefinition)iterator.next();
             String definedColumn = null;
             try{
           	 definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String)fkd.getFkColumns().get(0));
             }catch(Exception e){
           	  // not a defined column of the parent table; the referenced columns are used instead
             }
             if(definedColumn != null){
               relationshipColumns.put(parentTable, getStringArray(fkd.getFkColumns().toArray())[0]);
               relationshipColumns.put(childTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
             }else{
                relationshipColumns.put(parentTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
                relationshipColumns.put(childTable, getStringArray(fkd.getFkColumns().toArray())[0]);
             }
             if(joinwith == null || !joinwith.equals(relationshipColumns.get(parentTable))){
                 continue;
             }else{
                 break;
             }
           }
       }
       return relationshipColumns;
	}

	/**
	 * Collects columns whose type is exactly "date", across all the module's tables in map order.
	 * An unknown module throws inside the try and is caught, so the caller gets an empty list.
	 */
	public List getDateColumns(String moduleName) throws Exception {
		List<ColumnDetails> dateColumns = new ArrayList<ColumnDetails>();
		try{
			ModuleDetails moduleObj = getModuleDetails(moduleName);
			if(moduleObj != null){
				Map<String,TableDetails> tableDetails = moduleObj.tableDetails;
				TableDetails tableObj = null;
				Map<String, ColumnDetails> columnDetails = null;
				String columnName = null, dateType = "date";
				ColumnDetails columnObj = null;
				for(Iterator it = tableDetails.keySet().iterator(); it.hasNext();){
					tableObj = tableDetails.get((String) it.next());
					columnDetails = tableObj.columns;
					if (columnDetails != null) {
						for(Iterator itr = columnDetails.keySet().iterator(); itr.hasNext();){
							columnName = (String)itr.next();
							columnObj = columnDetails.get(columnName);
							if(columnObj.type != null && dateType.equals(columnObj.type)){
								dateColumns.add(columnObj);
							}				
						}
					}
				}
			}else{
				throw new Exception("Module '"+moduleName+"' is not found.");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return dateColumns;
	}
	

	/**
	 * Module names of the current or default helpdesk, in the cache's insertion order.
	 */
	public List getModuleList() throws Exception{
		String moduleName = null;
		List moduleList = new ArrayList();
		for (Map.Entry<String, ModuleDetails> module : getModuleDetailsMap().entrySet()) {
		    moduleName = module.getKey();			
			moduleList.add(moduleName);
		}
		return moduleList;
    }

	/**
	 * Builds a one-table module with three columns and adds it to app_relationship.xml in the
	 * relationship folder. getInstance first runs all the start-up processing.
	 */
	public static void main(String[] args) throws Exception{
		TableDetails tableObj = new TableDetails();
		tableObj.name = "AuditHistory";
		tableObj.parenttable = "SystemInfo";
		ColumnDetails colObj = null;
		Map columns = new LinkedHashMap();
		for(int i = 1; i<4; i++){
			colObj = new ColumnDetails();
			colObj.name = "COLUMN_"+i;
			columns.put(colObj.name, colObj);
		}
		tableObj.columns = columns;
		List tableDetails = new ArrayList();
		tableDetails.add(tableObj);
		getInstance().addNewModule("app_relationship.xml", "workstation1", tableDetails);
	}
	

	public HashMap loadModulesMappings(NodeList workList){
		return loadModulesMappings(workList, Boolean.TRUE);
	}
    
    /**
     * Maps module name to table key to column name to column alias, in file order. The table key
     * is the alias, or the mapped name when there is no alias. A repeated module name or table key
     * replaces the earlier entry. Every column element must have name and alias attributes.
     */
    public HashMap loadModulesMappings(NodeList workList, Boolean includeAll){
    	
    	Logger.getLogger(AQBManager.class.getName()).log(Level.INFO,"inside loading modules , tables and coumns with alias in hashMap");
		
		HashMap workTableFieldAlias = new HashMap(); 
		for (int i = 0; i < workList.getLength(); i++) {

			if(workList.item(i).getAttributes().getNamedItem("name")!=null){
			String moduleName = workList.item(i).getAttributes().getNamedItem("name").getNodeValue();

			NodeList tables = workList.item(i).getChildNodes();
			LinkedHashMap tableMap=new LinkedHashMap();
			if (tables != null) {
				for (int j = 0; j < tables.getLength(); j++) {
					if(tables.item(j).getAttributes()!=null && 
							tables.item(j).getAttributes().getNamedItem("name")!=null){
					String tableName=MDHSettings.getInstance().getDynamicTableName(tables.item(j).getAttributes().getNamedItem("name").getNodeValue());
					if(tables.item(j).getAttributes().getNamedItem("alias")!=null){
						tableName=tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
					}
					NodeList columns = tables.item(j).getChildNodes();
					LinkedHashMap columnMap=new LinkedHashMap();
					for (int k = 0; k < columns.getLength(); k++) {
						// Only element nodes have attributes, so this skips text and whitespace
						// between columns.
						if(columns.item(k).getAttributes()!=null){
						boolean isStatic = false;
						if(columns.item(k).getAttributes().getNamedItem("isStatic")!=null 
				    			&& "true".equals(columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue())){
				    		isStatic = true;
				    	}
						// A null includeAll counts as false. Then a column with isStatic="true" is
						// left out, while every other column is kept.
						if(includeAll != null && includeAll || !isStatic){
						 String key = columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
						 String value = columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
						 columnMap.put(key, value);
					        }
						}
					}
					tableMap.put(tableName, columnMap);
					}
				}
				workTableFieldAlias.put(moduleName, tableMap);
			     }
		        }
		       }
		 return workTableFieldAlias;
		}
		
	
	/*to get the parent module name  for the given module name 
	 * param: It takes ZRME base table primary key id, module name
	 * return: parent module name  
	 */
	public String getParentModuleName(String zrMEModuleXMLPath , String moduleName , String pkID) throws Exception {
		// Searches the other modules of the given file for a root module. Such a module is cached
		// for the current helpdesk, its base table's pkColumn attribute equals pkID, and it has no
		// parentModule attribute. moduleMap is a HashMap, so when several modules qualify, which
		// one is returned is not fixed.
		Logger.getLogger(AQBManager.class.getName()).log(Level.INFO, "Inside getting parent modulename for module Name : "+moduleName);
		List listTableColumNames = new ArrayList();    
		Document doc = getAsXMLDoc(zrMEModuleXMLPath);		
		NodeList mList = doc.getElementsByTagName("module");
		// The parsed map supplies only the module names. The tables and columns are read from the
		// cache.
		HashMap moduleMap = loadModulesMappings(mList);		
		for(Iterator m = moduleMap.entrySet().iterator(); m.hasNext(); ){
			Map.Entry mod = (Entry) m.next();
			String xmlModuleName =(String)mod.getKey();
			if(!xmlModuleName.equalsIgnoreCase(moduleName)){
				HashMap tableList = (HashMap) moduleMap.get(xmlModuleName);
				ModuleDetails moduleObj = getModuleDetails(xmlModuleName);
				Map<String,TableDetails> tableDetails = (moduleObj == null) ? null : moduleObj.tableDetails;
				// The base table is found only when its key equals its name; a module of the file
				// that is not cached is passed over.
				if(tableDetails != null && tableDetails.get(moduleObj.baseTable) != null){
					Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
					if(mapPKColumn != null && mapPKColumn.get("pkColumn") != null && mapPKColumn.get("pkColumn").equals(pkID) && mapPKColumn.get("parentModule") == null) {
							return xmlModuleName;
						}
					}								
				}
			}  
		return null;
	}
	
	/**
	 * Checks whether the given module's base table has the given pk column.
	 */
	public Boolean isModuleExistsForGivenPkColumn(String zrMEModuleXMLPath , String moduleName , String pkID) throws Exception {
		// Checks the one module whose name matches moduleName, ignoring case. It returns TRUE when
		// its cached base table's pkColumn attribute equals pkID. It returns FALSE when the
		// attribute differs, or when the base table is not cached under its own name.
		Logger.getLogger(AQBManager.class.getName()).log(Level.INFO, "Inside getting parent modulename for module Name : "+moduleName);
		List listTableColumNames = new ArrayList();    
		Document doc = getAsXMLDoc(zrMEModuleXMLPath);		
		NodeList mlist = doc.getElementsByTagName("module");
		HashMap moduleMap = loadModulesMappings(mlist);		
		for(Iterator m = moduleMap.entrySet().iterator(); m.hasNext(); ){
			Map.Entry mod = (Entry) m.next();
			String xmlModuleName =(String)mod.getKey();
			if(xmlModuleName.equalsIgnoreCase(moduleName)){
				HashMap tableList = (HashMap) moduleMap.get(xmlModuleName);
				ModuleDetails moduleObj = getModuleDetails(xmlModuleName);
				Map<String,TableDetails> tableDetails = moduleObj.tableDetails;
				if(tableDetails != null && tableDetails.get(moduleObj.baseTable) != null){
					Map  mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
					if(mapPKColumn != null && mapPKColumn.get("pkColumn") != null && mapPKColumn.get("pkColumn").equals(pkID)) {
						return Boolean.TRUE;
					}else{
						return Boolean.FALSE;
					}
					
				}								
			}
		}  		
		return Boolean.FALSE;
	}
	
	/**
	 * Parses a module file for reading only. When a document supplies a public ID, the entity
	 * resolver returns a stub holding just an XML declaration. When the public ID is null, it
	 * returns null and the parser's own handling applies.
	 */
	public Document getAsXMLDoc(String fileName) throws Exception{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// external entities are never resolved
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		docFactory.setIgnoringElementContentWhitespace(true); 
		docBuilder.setEntityResolver( new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException{
				try{
				if(null == publicId){
					return null;
				}
				else
				{
					return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
				}}
				catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		});
			Document doc = docBuilder.parse(new FileInputStream(fileName));
		return doc;
		
	}
	
	
	/**
	 * Same shape as loadModulesMappings, but each table is keyed by its mapped name instead of its
	 * alias, and isStatic columns are kept. Tables with no column elements are left out. Two
	 * tables with the same name but different aliases collapse into one entry, the later one
	 * winning.
	 */
	HashMap loadModulesNotBasedTableAliasMappings(NodeList workList){
    	Logger.getLogger(AQBManager.class.getName()).log(Level.INFO,"Inside loading the xml table and coumns with based on table name");
		
		HashMap workTableFieldAlias = new HashMap(); 
		for (int i = 0; i < workList.getLength(); i++) {

			if(workList.item(i).getAttributes().getNamedItem("name")!=null){
			String moduleName = workList.item(i).getAttributes().getNamedItem("name").getNodeValue();

			NodeList tables = workList.item(i).getChildNodes();
			HashMap tableMap=new HashMap();
			if (tables != null) {
				for (int j = 0; j < tables.getLength(); j++) {
					if(tables.item(j).getAttributes()!=null && 
							tables.item(j).getAttributes().getNamedItem("name")!=null){
					String tableName=MDHSettings.getInstance().getDynamicTableName(tables.item(j).getAttributes().getNamedItem("name").getNodeValue());
					NodeList columns = tables.item(j).getChildNodes();
					HashMap columnMap=new HashMap();
					for (int k = 0; k < columns.getLength(); k++) {
						if(columns.item(k).getAttributes()!=null){
						 String key = columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
						 String value = columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
						 columnMap.put(key, value);
					    }
					}
					if(columnMap.size() != 0 )
					{
					tableMap.put(tableName, columnMap);						
				    }
					
					}
					
				}
				workTableFieldAlias.put(moduleName, tableMap);
			     }
		        }
		       }
		 return workTableFieldAlias;
		}

	/**
	 * Returns the name of the module's table that lists columnName as a column name, compared
	 * case-sensitively, not as an alias. The tables are held in a HashMap, so with several
	 * matching tables which one is returned is not fixed. The module must be in the file.
	 */
	public String getAcutalTableName(String zrMEModuleXMLPath, String moduleName, String columnName) throws Exception {
		Logger.getLogger(AQBManager.class.getName()).log(Level.INFO, "inside getting acutal table for the given modulename :"+moduleName+" and columnName :"+columnName);
		String tableName=null;
		Document working = getAsXMLDoc(zrMEModuleXMLPath);			
		NodeList workList = working.getElementsByTagName("module");
		HashMap workTableNameBased = loadModulesNotBasedTableAliasMappings(workList);		
		  	HashMap tableMap  = (HashMap)workTableNameBased.get(moduleName);
		    for (Iterator it = tableMap.entrySet().iterator(); it.hasNext();) {
		    	Map.Entry pair = (Map.Entry) it.next();
				tableName = (String)pair.getKey();
				HashMap columnMap = (HashMap)pair.getValue();
				 if(columnMap.get(columnName) != null){
					 return tableName;
				 }
		    } 
		return null; 
	}
	
	/* to list the other modules that have a column aliased to the given pk id
	 * returns: list of module names
	 */
	public List getZRMEModuleAndSubModules(String zrMEModuleXMLPath, String moduleName , String pkID) throws Exception {
		// Collects every other module of the file that has a column whose alias equals pkID,
		// ignoring case. A module is added once per matching column, so it can appear more than
		// once.
		Logger.getLogger(AQBManager.class.getName()).log(Level.INFO, "inside getting sub module list for module name :"+moduleName);
		List mapModuleSubModules = new ArrayList();
		Document copy = getAsXMLDoc(zrMEModuleXMLPath);
		NodeList copyList = copy.getElementsByTagName("module");
		HashMap workModules = loadModulesMappings(copyList);		
			for(Iterator m = workModules.entrySet().iterator(); m.hasNext();){
				Map.Entry mod = (Entry) m.next();
				String xmlModuleName =(String)mod.getKey(); 
			
			if(!xmlModuleName.equalsIgnoreCase(moduleName)){
				HashMap tableList = (HashMap) workModules.get(xmlModuleName);
				for(Iterator t = tableList.entrySet().iterator(); t.hasNext();){
					Map.Entry tab = (Entry) t.next();
					String tableName =(String)	tab.getKey();
					HashMap columMap = (HashMap) tab.getValue();
					for(Iterator c = columMap.entrySet().iterator(); c.hasNext();){
						Map.Entry col = (Entry) c.next();
						String colName =(String)col.getKey();
						String colValue =(String)col.getValue();
				    	if(colValue.equalsIgnoreCase(pkID)) {
				    	 mapModuleSubModules.add(xmlModuleName);
				    	}
				    }
				}
			}
		}			
		return mapModuleSubModules;
	}
	
	
	/* method to get the configured type of the given column
	 * Returns: String
	 */
	public String getSDPDataType(String moduleName , String tableName, String columnName) throws Exception{
		// Scans the cached table's columns for a name equal to columnName, ignoring case. The last
		// match with a type wins, while an empty type returns null at once. The table must be
		// cached under tableName.
		ModuleDetails module;
		String type = null;
		module = AQBManager.getInstance().getModuleDetails(moduleName);
		if (module  != null) {
			Map<String,TableDetails> tableDetails = module.tableDetails;
			if(tableDetails.get(tableName).columns != null){				
				for(Iterator itr = tableDetails.get(tableName).columns.values().iterator(); itr.hasNext();){
					ColumnDetails  colObj = (ColumnDetails)itr.next();					
					String pkColumnName = colObj.name;

					if((colObj.type != null) && columnName.equalsIgnoreCase(pkColumnName)){
						if (colObj.type.isEmpty())
					     return null;
						type = colObj.type;
					}
				}
			}
		}
		return type;
	}
	
	/**
	 * Returns "yes" for the first column whose name matches ignoring case when it is marked
	 * hidden, and null otherwise or when no column matches.
	 */
	public String isColumnTypeHide(String moduleName , String tableName, String columnName) throws Exception{
		ModuleDetails module;
		String type = null;
		module = AQBManager.getInstance().getModuleDetails(moduleName);
		if (module  != null) {
			Map<String,TableDetails> tableDetails = module.tableDetails;
			if(tableDetails.get(tableName).columns != null){				
				for(Iterator itr = tableDetails.get(tableName).columns.values().iterator(); itr.hasNext();){
					ColumnDetails  colObj = (ColumnDetails)itr.next();					
					String hide = colObj.hide;
					if(colObj.name.equalsIgnoreCase(columnName)){
						if (hide != null && "yes".equalsIgnoreCase(hide))
					     return colObj.hide;
						return null;
					}
				}
			}
		}
		return type;
	}
	
	/**
	 * Returns the tempName of the first column whose name matches ignoring case, or null when it
	 * has none or no column matches.
	 */
	public String getColumnTemplateName(String moduleName , String tableName, String columnName) throws Exception{
		ModuleDetails module;
		String type = null;
		module = AQBManager.getInstance().getModuleDetails(moduleName);
		if (module  != null) {
			Map<String,TableDetails> tableDetails = module.tableDetails;
			if(tableDetails.get(tableName).columns != null){				
				for(Iterator itr = tableDetails.get(tableName).columns.values().iterator(); itr.hasNext();){
					ColumnDetails  colObj = (ColumnDetails)itr.next();					
					String tempName = colObj.tempName;
					if(colObj.name.equalsIgnoreCase(columnName)){
						if (tempName != null)
					     return tempName;
						return null;
					}
				}
			}
		}
		return type;
	}
	
	//Checks whether the module has a table with the given name
	public boolean isValidTableList(ModuleDetails moduleObj,String tableName) throws Exception{
		// Compares table names, not aliases, ignoring case.
		for (Iterator it = moduleObj.tableDetails.entrySet().iterator(); it.hasNext();) {
			Map.Entry pairs = (Map.Entry) it.next();
			String tableDetails = (String) pairs.getKey();
			TableDetails tableObj = (TableDetails) pairs.getValue();
			if(tableObj.name.equalsIgnoreCase(tableName)) {
				return true;				
			}
		}
		return false;
	}
	
	//Gets the aliases of the module's tables with the given name, or the given name itself when none match
	public List getTableNameAliasName(ModuleDetails moduleObj, String tableName) throws Exception {
		// For example, two tables named WorkOrder with aliases WO1 and WO2 give [WO1, WO2]. A name
		// with no match gives [tableName].
		List matchTableAlias = new ArrayList();
		for (Iterator it = moduleObj.tableDetails.entrySet().iterator(); it.hasNext();) {
			Map.Entry pairs = (Map.Entry) it.next();
			String tableDetails = (String) pairs.getKey();
			TableDetails tableObj = (TableDetails) pairs.getValue();
			if (tableObj.name.equalsIgnoreCase(tableName)) {
				if(tableObj.alias != null) {
					matchTableAlias.add(tableObj.alias);
				}else {
					matchTableAlias.add(tableObj.name);
				}
			}
		}
		if(matchTableAlias.size() == 0) {
			matchTableAlias.add(tableName);
		}
		return matchTableAlias;
	}
	
	/**
	 * Returns true when any row of tableName in addedObj has a changed value in a column listed
	 * for that table. Tables are matched by name, ignoring case. For a named column a null
	 * original value never counts, so an original "Open" now "Closed" counts but an original null
	 * now "x" does not. A "*" entry checks every column of the table definition.
	 */
	public boolean isValidColumn(ModuleDetails moduleObj,String tableName,DataObject addedObj) throws Exception{		
		boolean isValidColumn = false;
			for (Iterator it = moduleObj.tableDetails.entrySet().iterator(); it.hasNext();){
				Map.Entry pairs = (Map.Entry) it.next();
				TableDetails tableObj = (TableDetails) pairs.getValue();
				if(tableObj.name.equalsIgnoreCase(tableName)) {
					if(tableObj.columns != null){				
						for(Iterator itr = tableObj.columns.values().iterator(); itr.hasNext();){
							ColumnDetails  colObj = (ColumnDetails)itr.next();					
							String columnName = colObj.name;
							for (Iterator rowItr = addedObj.getRows(tableName); rowItr.hasNext();) {
								Row daobRow = (Row) rowItr.next();
							    
							    if(columnName.equalsIgnoreCase("*")) {
								   List<ColumnDefinition> columnList = MetaDataUtil.getTableDefinitionByName(tableName).getColumnList(); 
								   	if(columnList != null){
								   		for (ColumnDefinition cd : columnList) {
											// This compares the values with Objects.equals.
											if(!Objects.equals(daobRow.getOriginalValue(cd.getColumnName()), daobRow.get(cd.getColumnName()))) {
												isValidColumn = true;
												break;
											}
										}
								   	}
							    }
							    else {
								    if (daobRow.getOriginalValue(columnName) != null && !daobRow.getOriginalValue(columnName).equals(daobRow.get(columnName))){
										isValidColumn = true;
										// This break leaves only the row loop, so the remaining
										// columns and tables are still scanned, with no change to
										// the result.
										break;
								    }
							    }
							}
						}
					}
				}
			}
		return isValidColumn;
	}
	
	/**
	 * Maps column name to alias, null when it has none, for tables whose alias equals tableName
	 * ignoring case. Columns of several matching tables are merged, a later name replacing an
	 * earlier one.
	 */
	public HashMap getColumnList(ModuleDetails moduleObj,String tableName) throws Exception {
		HashMap map = new HashMap();
		for (Iterator it = moduleObj.tableDetails.entrySet().iterator(); it.hasNext();) {
			Map.Entry pairs = (Map.Entry) it.next();
			TableDetails tableObj = (TableDetails) pairs.getValue();
			if(tableObj.alias.equalsIgnoreCase(tableName)) {
				if(tableObj.columns != null){				
					for(Iterator itr = tableObj.columns.values().iterator(); itr.hasNext();){
						ColumnDetails  colObj = (ColumnDetails)itr.next();					
						String columnName = colObj.name;
						map.put(columnName, colObj.alias);
					}
				}
			}
		}
		return map;
	}
	/**
	 * Looks up columnAlias as a column key, exact case, in each table. It returns that column's
	 * lookup flag when its name matches columnName. A column with no alias is keyed by its name,
	 * so passing the name finds it. When nothing matches it returns true.
	 */
	public Boolean isLookUpColumn(ModuleDetails moduleObj,String columnName,String columnAlias) throws Exception {
		for (Iterator it = moduleObj.tableDetails.entrySet().iterator(); it.hasNext();) {
			Map.Entry pairs = (Map.Entry) it.next();
			TableDetails tableObj = (TableDetails) pairs.getValue();
				if(tableObj.columns != null){
					ColumnDetails colObj = tableObj.columns.get(columnAlias);
					if(colObj != null && columnName.equalsIgnoreCase(colObj.name)){
							return colObj.lookup;
					}
				}
		}
		return true;
	}
	
	/**
	 * Returns the raw value of an extra attribute of the module's base table, such as pkColumn. It
	 * returns null when the module, the base table entry or the attribute is absent.
	 */
	public String getValueOfAttribute(String moduleName,String attribute) throws Exception {
		ModuleDetails moduleObj = getModuleDetails(moduleName);
		if(moduleObj != null){
			Map<String,TableDetails> tableDetails = moduleObj.tableDetails;
			if(tableDetails != null && tableDetails.get(moduleObj.baseTable) != null){
				Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
				if(mapPKColumn != null && mapPKColumn.get(attribute)!= null){
					return (String)mapPKColumn.get(attribute);
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads a module file and returns "AppTables" and "NonAppTables". For each table with an
	 * isTemplateTable attribute, of any value, the comma-separated dependency modules and then the
	 * table's own module are added. The module name is added once per such table, so a module with
	 * two template tables appears twice. Dependency and non-app names are deduplicated but not
	 * trimmed.
	 */
	public HashMap<String,List> getModuleList(String fileName) throws Exception{
		Document doc = getAsXMLDoc(fileName);			
		NodeList nodeList = doc.getElementsByTagName("module");
		List templateModuleList = new ArrayList();
		List nonAppTableList = new ArrayList();
		Logger.getLogger(AQBManager.class.getName()).log(Level.INFO,"inside loading modules , tables and coumns with alias in hashMap");
		HashMap workTableFieldAlias = new HashMap(); 
		String moduleNames = null;
		String dependeeModules[] = null;
		for(int m=0;m < nodeList.getLength(); m++) {
			NodeList tableList = nodeList.item(m).getChildNodes();
			String name = nodeList.item(m).getAttributes().getNamedItem("name").getNodeValue();
				if(name != null) {	
					for(int t=0; t<tableList.getLength(); t++){
						if(tableList.item(t).getAttributes() != null && tableList.item(t).getAttributes().getNamedItem("isTemplateTable") != null){
							if(tableList.item(t).getAttributes().getNamedItem("dependency") !=null){
								moduleNames = tableList.item(t).getAttributes().getNamedItem("dependency").getNodeValue();
								dependeeModules = moduleNames.split(",");
								for(String dependeeModule :dependeeModules){
									if(!templateModuleList.contains(dependeeModule))
										templateModuleList.add(dependeeModule);
								}
							}if(tableList.item(t).getAttributes().getNamedItem("nonAppTables") !=null){
								String[] nonAppTables = tableList.item(t).getAttributes().getNamedItem("nonAppTables").getNodeValue().split(",");
								for(String nonAppTable :nonAppTables){
									if(!nonAppTableList.contains(nonAppTable))
										nonAppTableList.add(nonAppTable);
								}
							}
							templateModuleList.add(name);
						}
					}
				}
		}
		HashMap<String,List> toBeCopied = new HashMap<String,List>(2);
		toBeCopied.put("AppTables", templateModuleList);
		toBeCopied.put("NonAppTables", nonAppTableList);
		return toBeCopied;
	}
	
	/**
	 * Returns the base table and its first primary-key column joined by a dot. For example, base
	 * table WorkOrder with key WORKORDERID gives "WorkOrder.WORKORDERID". Returns null when the
	 * module or its base table is unknown.
	 */
	public String getBaseTabeAndPkColumn(String moduleName) throws Exception{
		ModuleDetails module = getModuleDetails(moduleName);
		if (module != null && module.baseTable != null) {
			TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(module.baseTable);
			String pkColumnName = (String)basetTableObj.getPrimaryKey().getColumnList().get(0);
			String returnValue = module.baseTable+"."+pkColumnName;
			return returnValue;
		}
		return null;
	}
	
	/**
	 * Returns the live module map of the thread's helpdesk, so changes made through it go straight
	 * into the shared static cache.
	 */
	private Map<String, ModuleDetails> getModuleDetailsMap() {
		Long helpDeskID = MDHThreadLocal.getHelpdesk();
		// A thread with no helpdesk falls back to the default helpdesk. A helpdesk with no module
		// files (no relationship folder) has no modules.
		if (helpDeskID == null) {
			helpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
		}
		// computeIfAbsent stores the new empty map, so modules later put into it are kept for that
		// helpdesk.
		return moduleDetails.computeIfAbsent(helpDeskID, id -> new LinkedHashMap<String, ModuleDetails>());
	}
}
