/*
 * Restores one helpdesk's instance-level backup into the running server by overriding the restore
 * hooks of RestoreSDBackup. canAllowRestore checks the backup and helpdesk types, reads the source
 * helpdesk's allocated end sequences, and maps old site, department and user ids to ids in this
 * setup. preProcess renames dynamic tables in the module backup XMLs, replays the saved
 * SelectQuery rows and maps child tables to their helpdesk-scoped parents. deleteTableData clears
 * this helpdesk's rows, and restoreTableData reads each table's exported .sql files, rewrites ids
 * and batches INSERTs. oldVsNewCommonData holds each table's old-to-new id map, so parents must be
 * restored before the children that look them up; extractZips then corrects stored values and
 * moves attachment folders.
 */
package com.adventnet.servicedesk.tools;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.mdh.MDHConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.mdh.MDHUsers;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.xml.Xml2DoConverter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.io.IOException;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.persistence.DataAccessException;
import java.util.Random;
import java.time.LocalDate;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.regex.Pattern;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.persistence.SchemaBrowserUtil;
import java.sql.SQLException;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.QueryConstants;
import java.util.regex.Matcher;
import com.adventnet.persistence.PersistenceInitializer;

public class ImportInstance extends RestoreSDBackup {

	/**
	 * Id of the helpdesk the backup came from, read from portal_details.json or set to the default
	 * helpdesk id; the value "1" selects separate paths for ITService naming, BusinessService rows
	 * and attachment paths.
	 */
	private String oldHelpDeskId = null;
	/**
	 * Start of the id block that getCurrentHelpdeskSequenceId maps into. It is filled lazily from
	 * the helpdesk's allowed range and reset to null whenever a new block is allocated.
	 */
	private Long startRange = null;
	/**
	 * Supplies the per-table foreign key details, common-table names and MDH table lists that
	 * restoreTableData and deleteTableData consult.
	 */
	private ExportInstanceUtil exportInstanceUtil = null;
	/**
	 * Old user id to new user id, filled by preValidateUserDetails; user 1 maps to itself, and
	 * restoreTableData, criteria JSON and history rewriting read it.
	 */
	private HashMap<Long,Long> oldVsNewUserids;
	private HashMap<Long,Long> oldVsNewDeptids;
	private HashMap<Long,Long> oldVsNewSiteids;
	/**
	 * Sorted start values of every id block this helpdesk owns in ESMSequenceConfig. It stays null
	 * until loadAllocatedStartSequenceRange runs, and is set to null again to force a reload after
	 * a block is added.
	 */
	private List<Long> allocatedStartSequences = null;
	/**
	 * Module names listed in exportmodulelist.json, cached after the first read.
	 */
	private ArrayList<String> importModuleNames = null;
	/**
	 * End sequence of each block the source helpdesk owned, in file order.
	 * getCurrentHelpdeskSequenceId counts how many of these an old id reaches to choose the target
	 * block.
	 */
	private List<Long> oldHelpdeskallocatedEndSequences=  new ArrayList<>();
	
	/**
	 * Table name to a map of old id string to new id string, built as each table is restored and
	 * read by every later foreign key lookup. "AaaAccount", "ConfFile" and "CIType" entries are
	 * also stored here.
	 */
	private Map<String, Object> oldVsNewCommonData = new HashMap<String, Object>();
	/**
	 * Table name to the next primary key value to hand out, as a string; restoreTableData seeds it
	 * from the generator once per table and stores the advanced counter back after the table.
	 */
	private Map<String, String> tablesVsautoGenValues =  new HashMap<String, String>(0);
	/**
	 * New dynamic table name to the name it had in the backup, used both to find exported files
	 * and to rename references from old to new.
	 */
	private HashMap<String,String> newVsOldDynamicTables=new HashMap<String,String>();
	/**
	 * Module names read from dynamic_modules.txt; an empty list means not yet loaded.
	 */
	private ArrayList<String> dynamicTableModules=new ArrayList<String>(4);
	/**
	 * Primary keys of AaaRole rows that matched existing roles, so AaaImpliedRole rows for those
	 * roles are dropped.
	 */
	private ArrayList<String> existingRoleIds=new ArrayList<String>();
	/**
	 * FIELDID values of the rule form fields whose stored values hold ids. RuleActionFieldsMap
	 * rows rewrite their ids only for these fields; the next list does the same for
	 * RuleCriteriaFieldValues through RULECRITERIAID.
	 */
	private ArrayList<String> allowedFieldIdsToChangeValue = new ArrayList<String>();
	private ArrayList<String> allowedRuleCriteriaIdsToChangeValue = new ArrayList<String>();
	/**
	 * Child table to its parent tables on the path toward a table whose HELPDESKID may be null;
	 * updateNullableMDHCriteria uses the first parent of each entry.
	 */
	private Map<String,ArrayList<String>> childVsParentRefNullableMDH = new HashMap<String,ArrayList<String>>();
	/**
	 * Direct MDH tables whose HELPDESKID column is nullable, in discovery order; these end the
	 * subquery chain in updateNullableMDHCriteria.
	 */
	private LinkedList<String> nullbleMDHTables = new LinkedList<String>();
	/**
	 * True when the current helpdesk is the IT helpdesk. Dynamic table names then carry no
	 * helpdesk suffix, and IT-only attachment and sequence tables are used.
	 */
	private boolean isITInstance = false;
	/**
	 * Largest WorkOrder id after restore, set by updateSeqGenState and stored in GlobalConfig by
	 * addGlobalConfigEntryForInstaceRestore.
	 */
	private Long maxWorkorderId = 0l;
	/**
	 * Renamed dynamic table to the module whose _backup.xml defines it; insertion order follows
	 * the module files, and a non-empty map is reused as a cache.
	 */
	private LinkedHashMap<String, String> tableNameVsModuleName = new LinkedHashMap<String, String>(0);

	private static Logger log = Logger.getLogger(ImportInstance.class.getName());

	/**
	 * Shared tables matched against existing rows by these columns instead of being inserted.
	 * restoreTableData replaces the entry of any common table with a unique key by that key's
	 * first column, so these lists are defaults.
	 */
	private Map<String, ArrayList<String>> commonTableUKColumns = new HashMap<String, ArrayList<String>>() {
		{
			put("OLAStatusDefinition", new ArrayList<String>(Arrays.asList(new String[] {"STATUS_NAME", "DISPLAY_NAME"})));
			put("PlaceHolders", new ArrayList<String>(Arrays.asList(new String[] {"NAME", "DISPLAY_NAME", "MODULE"})));
			put("ReqDefaultProps", new ArrayList<String>(Arrays.asList(new String[] {"FIELD_KEY", "FIELD_NAME"})));
			put("DynamicTables", new ArrayList<String>(Arrays.asList(new String[] {"TABLENAME"})));
			put("InternalCIType", new ArrayList<String>(Arrays.asList(new String[] {"TYPENAME"})));
			put("OrgRoles", new ArrayList<String>(Arrays.asList(new String[] {"ORGROLENAME", "ASSOCIATEDENTITY"})));
			put("RoleDefinition", new ArrayList<String>(Arrays.asList(new String[] {"ROLENAME"})));
			put("SDPModules", new ArrayList<String>(Arrays.asList(new String[] {"NAME", "DISPLAY_NAME"})));
			put("WFEvent", new ArrayList<String>(Arrays.asList(new String[] {"NAME", "DISPLAY_NAME"})));
		}
	};

	/**
	 * Tables whose rich text can hold inline image links, mapped to the entity paths inside those
	 * links. "&&" separates alternative roots, and "->" steps into a child folder whose id is
	 * remapped in turn.
	 */
	private Map<String, String> inlineImagesTable = new HashMap<String, String>() {
		{
			put("WorkOrderToDescription", "WorkOrder&&ServiceTemplate&&RequestTemplate");
			put("RequestResolution", "WorkOrder");
			put("Drafts", "WorkOrder");
			put("TaskDescription", "WorkOrder->task&&task_template");
			put("ChargesTable", "WorkOrder->worklog&&WorkOrder->task->worklog");
			put("Notes", "WorkOrder->Notes");
			put("NotificationToDesc", "WorkOrder");
			put("TaskTemplateDetails", "task_template");
			put("RequestTemplate_Fields", "ServiceTemplate&&RequestTemplate");
			put("Comments", "WorkOrder->task->comment");
		}
	};

	/**
	 * Entity path to the child folder names nested under each id folder of that entity; null means
	 * no children. moveInlineImages also creates one top-level folder per distinct root.
	 */
	private Map<String, String> inlineImagesEntityMappings = new HashMap<String, String>() {
		{
			put("WorkOrder", "task&&worklog&&Notes");
			put("ServiceTemplate", null);
			put("RequestTemplate", null);
			put("task_template", null);
			put("WorkOrder->task", "worklog&&comment");
		}
	};

	/**
	 * Table to the text column that restoreTableData extracts as specialHandlingColumnValue and
	 * rewrites before inserting, for example attachment paths, criteria JSON or names that embed
	 * ids.
	 */
	private Map<String, String> specialHandlingColumns = new HashMap<String, String>() {
		{
			put("SDeskAttachment", "ATTACHMENTPATH");
			put("ColumnAliases", "TABLENAME");
			put("MenuAction", "INTERNAL_NAME");
			put("Queue_Email", "EMAIL");
			put("NotificationContent", "NOTIFICATIONTYPE");
			put("TaskDetails", "MODULE");
			put("UDF_PickListValues", "TABLENAME");
			put("Form_Customizer", "FIELD_NAME");
			put("Template_Customization", "CUSTOM_JSON");
			put("RuleActionFieldsMap", "FIELDVALUE");
			put("RuleCriteriaFieldValues", "FIELDVALUE");
			put("RuleFormField", "FIELDNAME");
			put("Schedule", "SCHEDULE_NAME");
			put("Lifecycle_Drafts", "LIFECYCLEJSON");
			put("WFRule", "CRITERIAJSON");
			put("Transition_Mandatefields", "MANDATORY_FIELDS");
			put("WFFieldUpdateAction", "FIELD_NAME");
			put("RuleDefinition", "CRITERIAJSON");
			put("WorkOrderToDescription", "FULLDESCRIPTION");
			put("RequestResolution", "RESOLUTION");
			put("TaskDescription", "DESCRIPTION");
			put("WorkOrderHistoryDiff", "COLUMNNAME");
			put("ChargesTable", "DESCRIPTION");
			put("Notes", "NOTESTEXT");
			put("NotificationToDesc", "DESCRIPTION");
			put("TaskTemplateDetails", "DESCRIPTION");
			put("RequestTemplate_Fields", "DESCRIPTION");
			put("Comments", "COMMENT");
			put("Drafts", "DESCRIPTION");
		}
	};
	
	/**
	 * The IT flag is read once here and decides table suffixes and sequence tables for the whole
	 * restore.
	 */
	public ImportInstance() throws Exception {
		super(new ImportInstanceUtil());

		isITInstance = MDHSettings.getInstance().isITHelpdesk();
		exportInstanceUtil = new ExportInstanceUtil();
	}

	/**
	 * Reads the whole file as one JSON string and takes each entry of its ModuleList array; a
	 * missing file raises an exception instead of returning an empty list.
	 */
	private ArrayList<String> getImportModuleNames() throws Exception {

		if (importModuleNames != null) return importModuleNames;

		BufferedReader br = getReaderForFile(SDDataManager.getInstance().getRootDir()+File.separator+"exportmodulelist.json");
		if (br != null) {
			String line;
			StringBuffer sb = new StringBuffer();
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			JSONObject jsonObject = new JSONObject(sb.toString());

			JSONArray moduleList = (JSONArray) jsonObject.get("ModuleList");
			importModuleNames = new ArrayList<String>();
			for (int i = 0; i < moduleList.length(); i++) {

				importModuleNames.add(moduleList.optString(i));
			}
			br.close();
			return importModuleNames;
		}

		throw new Exception("IMPORT MODULE NAMES NOT FOUND");
	}

	/**
	 * Builds the sorted list of block starts from this helpdesk's ESMSequenceConfig rows; returns
	 * at once when already loaded.
	 */
	private void loadAllocatedStartSequenceRange() throws Exception {

		if (allocatedStartSequences != null) return;

		Map<Long, Long> allocatedSequenceDetails = new HashMap<Long, Long>();
		DataObject dObject = DataAccess.get("ESMSequenceConfig", new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"),
				MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));

		if (dObject.containsTable("ESMSequenceConfig")) {
			Row rowObj = null;
			Iterator it = dObject.getRows("ESMSequenceConfig");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				allocatedSequenceDetails.put((Long) rowObj.get("START_SEQUENCE"), (Long) rowObj.get("END_SEQUENCE"));
			}
		}

		// A helpdesk with no ESMSequenceConfig rows leaves allocatedStartSequences null, so
		// getCurrentHelpdeskSequenceId falls back to its cached allowed range.
		if (allocatedSequenceDetails.size() > 0) {
			allocatedStartSequences = new ArrayList<Long>();

			Long end = null;
			Long diff = null;
			for (Long start : allocatedSequenceDetails.keySet()) {

				end = allocatedSequenceDetails.get(start);
				// number of per-helpdesk blocks covered by this allocated range
				diff = (end - (start - 1)) / MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK;

				// A row covering one block contributes just its start; a row covering diff blocks
				// contributes diff starts. With block size B, a row from S to S+3B-1 gives diff 3
				// and adds S, S+B and S+2B.
				if (diff == 1l) {
					allocatedStartSequences.add(start);
				} else {
					allocatedStartSequences.add(start);

					for (Long i = 1l; i < diff; i++) {
						allocatedStartSequences.add(((i * MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK) + start));
					}
				}
			}
			// HashMap key order is arbitrary, so sorting is what lets index i name the i-th block
			// in getCurrentHelpdeskSequenceId.
			Collections.sort(allocatedStartSequences);
		}
	}

	/**
	 * Reads one module name per line from dynamic_modules.txt and caches the list; a read error is
	 * printed and the names read so far are returned.
	 */
	private ArrayList<String> getExportedModules(){
		if(dynamicTableModules.size()>0) return dynamicTableModules;
		BufferedReader br=null;
		try {
			br=getReaderForFile(SDDataManager.getInstance().getRootDir()+File.separator+"dynamic_modules.txt");
			if(br!=null){
				String line=null;
				while ((line = br.readLine()) != null) {
					dynamicTableModules.add(line.trim());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeTheGivenObjects(br);
		}
		return dynamicTableModules;
	}



	/**
	 * Loads the FIELDIDs of the listed system rule fields and the RULECRITERIAIDs joined to them,
	 * so rule values for these fields can be remapped.
	 */
	private void getRuleFormFieldObj() throws Exception {
		// The lists are reloaded when either is empty, since a field with no criteria rows leaves
		// the second list empty.
		if((allowedFieldIdsToChangeValue.size() != 0) && (allowedRuleCriteriaIdsToChangeValue.size() != 0)) {
			return;
		}
		allowedRuleCriteriaIdsToChangeValue.clear();
		allowedFieldIdsToChangeValue.clear();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RuleFormField"));
		sql.addSelectColumn(Column.getColumn("RuleFormField", "*"));
		sql.addSelectColumn(Column.getColumn("RuleCriteriaMap", "*"));
		sql.addJoin(new Join("RuleFormField", "RuleCriteriaMap", new String[] {"FIELDID"}, new String[] {"FIELDID"}, Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), (new ArrayList(Arrays.asList("MODE", "CATEGORY", "IMPACT", "ITEM", "LEVEL", "PRIORITY", "REQUESTTYPE", "STATUS", "SUBCATEGORY", "URGENCY", "SERVICECATEGORY"))).toArray(), QueryConstants.IN));
		DataObject ruleFormObj = DataAccessUtil.getInstance().get(sql);
		if (ruleFormObj.containsTable("RuleFormField")) {
			Row rowObj = null;

			Iterator it = ruleFormObj.getRows("RuleFormField");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				Long fieldId = (Long)rowObj.get("FIELDID");
				if(fieldId != null) {
					allowedFieldIdsToChangeValue.add(fieldId.toString());
					Criteria cri = new Criteria(Column.getColumn("RuleCriteriaMap", "FIELDID"), fieldId, QueryConstants.EQUAL);
					// Filters the joined RuleCriteriaMap rows already fetched, so no further query
					// is sent per field.
					Iterator iter = ruleFormObj.getRows("RuleCriteriaMap", cri);
					while (iter.hasNext()) {
						rowObj = (Row) iter.next();
						Long ruleCriteriaId = (Long)rowObj.get("RULECRITERIAID");
						if(ruleCriteriaId != null) {
							allowedRuleCriteriaIdsToChangeValue.add(ruleCriteriaId.toString());
						}
					}
				}
			}
		
		}
	}

	/**
	 * Renames every table defined in the exported module XMLs to its name in this helpdesk and
	 * writes each file back. Table, key, generator, foreign key and unique key names follow the
	 * new name, and the old-new pairs fill newVsOldDynamicTables and tableNameVsModuleName.
	 */
	private LinkedHashMap<String, String> getExportedDynamicTableNames() throws Exception {

		// Cached after the first call; preProcess and dynamicTablesList both call this, and the
		// XML files are rewritten only once.
		if (tableNameVsModuleName.size() > 0) return tableNameVsModuleName;

		ArrayList<String> exportedModuleNames = getExportedModules();
		ArrayList<String> dynamicTableNames = new ArrayList<String>(0);
		ArrayList<Element> removableElements=new ArrayList<Element>();
		for (String moduleName : exportedModuleNames) {
			// Empty DTD file that the entity resolver in getDocumentForXML creates and hands to
			// the parser.
			File dummyFile = new File("localhost.dtd");
			String extn = "";
			// Non-IT helpdesks suffix dynamic tables with their helpdesk id; for IT the suffix is
			// empty, so a trailing "_<digits>" is simply removed.
			if (!isITInstance) {
				extn = "_"+MDHThreadLocal.getHelpdesk();
			}
			Document doc = getDocumentForXML(SDDataManager.getInstance().getRootDir() + File.separator + moduleName + "_backup.xml", dummyFile);
			Element rootElement = doc.getDocumentElement();
			NodeList tableList = doc.getElementsByTagName("table");

			for (int i = 0; i < tableList.getLength(); i++) {
				Element element = (Element) tableList.item(i);
				String tableName = element.getAttribute("name");
				// A non-IT helpdesk has no BusinessService table, so that element is queued for
				// removal after the loop rather than renamed.
				if(!isITInstance && "BusinessService".equalsIgnoreCase(tableName)) {
					removableElements.add(element);
				}else {
					// Service request tables carry a sequence id in their name, which is mapped
					// like any other id. For example ServiceReq_300000007 keeps its prefix, and
					// its suffix becomes getCurrentHelpdeskSequenceId(300000007).
					if (tableName != null && (tableName.matches("ServiceReq_(\\d+$)") || tableName.matches("ARC_ServiceReq_(\\d+$)") || tableName.matches("SServiceReq_(\\d+$)")) && (tableName.startsWith("ServiceReq_") || tableName.startsWith("ARC_ServiceReq_") || tableName.startsWith("SServiceReq_"))) {
							String range = tableName.substring(tableName.lastIndexOf("_") + 1, tableName.length());
							tableName = tableName.replaceFirst("_\\d+$", "_" + getCurrentHelpdeskSequenceId(Long.valueOf(range)).toString());
					
					} else if (tableName != null && ("ITService".equalsIgnoreCase(tableName) || tableName.startsWith("ServicesCI"))) {
						// Backups from helpdesk "1" name the service table ITService; a non-IT
						// target stores it as ServicesCI plus its own suffix.
						if ("1".equalsIgnoreCase(oldHelpDeskId)) {
							//Creating new ITService table with the help of ServicesCI table from non mdh
							if (!isITInstance) {
								tableName = "ServicesCI" + extn;
							}
						} else {
							//Restoring Old ITService table to another mdh
							if (isITInstance) {
								// From any other helpdesk, an IT target takes the plain ITService
								// name, while a non-IT target swaps or adds its own helpdesk
								// suffix.
								tableName = "ITService";
							} else {
								//Restoring new multi tenant ITService to another mdh
								if (tableName.matches(".*(_\\d+$)")) {
									tableName = tableName.replaceFirst("_\\d+$", extn);
								} else {
									tableName = tableName + extn;
								}
							}
						}

					} else if(tableName.matches(".*(_\\d+$)")){
						tableName = tableName.replaceFirst("_\\d+$", extn);
					} else {
						tableName = tableName + extn;
					}

					// Records the new name against the original name attribute, which is still
					// unchanged at this point, so exported files can be found later.
					newVsOldDynamicTables.put(tableName, element.getAttribute("name"));
					tableNameVsModuleName.put(tableName, moduleName);
					dynamicTableNames.add(tableName);
					element.setAttribute("name", tableName);

					// The primary key is renamed as "<table>_PK"; the next step rewrites the
					// generator name to "<table>.<part after the first dot>".
					NodeList pkList = element.getElementsByTagName("primary-key");
					((Element) pkList.item(0)).setAttribute("name", tableName + "_PK");

					NodeList pkautogenerator = element.getElementsByTagName("generator-name");
					if ((Element) pkautogenerator.item(0) != null) {
						String autoGeneratorName = ((Element) pkautogenerator.item(0)).getTextContent();
						if (autoGeneratorName != null) {
							((Element) pkautogenerator.item(0)).setTextContent(tableName + "." + autoGeneratorName.split("[.]")[1]);
						}
					}
					NodeList fkList = element.getElementsByTagName("foreign-key");		
					for (int k = 0; k < fkList.getLength(); k++) {
						Element fkElement = (Element) fkList.item(k);
						fkElement.setAttribute("name", tableName + "_FK" + (k + 1));

						String masterTableName = fkElement.getAttribute("reference-table-name");
						// Only references whose table name is already in dynamicTableNames, that
						// is tables renamed earlier in this loop, get extn appended.
						if (dynamicTableNames.contains(masterTableName)) {
							fkElement.setAttribute("reference-table-name", masterTableName + extn);
						}

					}


					// Columns with <unique>true</unique> get constraints numbered first, so named
					// unique keys continue after them. Two unique columns and one unique-key
					// element yield the name "<table>_UK3".
					NodeList ukList = element.getElementsByTagName("unique");
					int ukLength = 0;
					for (int j = 0; j < ukList.getLength(); j++) {
						Element ukElement = (Element) ukList.item(j);
						if ("true".equalsIgnoreCase(ukElement.getTextContent())) {
							ukLength++;
						}
					}

					ukList = element.getElementsByTagName("unique-key");
					for (int j = 0; j < ukList.getLength(); j++) {
						Element ukElement = (Element) ukList.item(j);
						ukLength++;
						ukElement.setAttribute("name", tableName + "_UK" + ukLength);
					}
				}
				
			}	
				// Elements are removed only after the loop, because getElementsByTagName returns a
				// live list whose indexes would shift while it is being iterated.
				for(Element e : removableElements) {
					e.getParentNode().removeChild(e);
				}
				removableElements.clear();
			
				// Each module file is written back even when nothing changed, keeping its DOCTYPE
				// so later DataDictionaryParser reads see the new names.
				writeToFile(rootElement, SDDataManager.getInstance().getRootDir() + File.separator + moduleName + "_backup.xml", doc.getDoctype());
		}
		return tableNameVsModuleName;
	} 


	/**
	 * Serializes the element to the file with indentation, keeping the document's DTD system id in
	 * the output. Any failure is printed and not rethrown.
	 */
	private static void writeToFile(Element rootElement, String fileName, final DocumentType docType) {
		try {
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty("indent", "yes");
			trans.setOutputProperty("doctype-system", docType.getSystemId());

			File file = new File(fileName);
			if (!file.exists()) {
				file.createNewFile();
			}

			DOMSource domSource = new DOMSource(rootElement);
			FileWriter writer = new FileWriter(file);
			try {
				StreamResult streamResult = new StreamResult(writer);
				trans.transform(domSource, streamResult);
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Document getDocumentForXML(String wfXmlPath, final File resolveEntity) throws Exception {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// External general entities are switched off, and the resolver below serves the DTD.
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// resolve the DTD to an empty local file instead of fetching it
		docBuilder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				try {
					resolveEntity.createNewFile();
					return new InputSource(new FileInputStream("localhost.dtd"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		});
		// Parsing goes through the resolver, so an XML file with a DOCTYPE can be read without the
		// DTD named in it.
		Document wfdoc = docBuilder.parse(new File(wfXmlPath));

		return wfdoc;
	}

	/**
	 * The order is needed: dynamic names must exist before processSelectQueryCommonData renames
	 * table aliases, and the nullable-parent map feeds deleteTableData.
	 */
	@Override
	protected void preProcess(List<String> tables) throws Exception {
		getExportedDynamicTableNames();
		processSelectQueryCommonData();
		// keySet() is a live view of childVsParentRefNullableMDH, so the recursion sees children
		// added earlier in the same walk.
		loadRefNullableMDHChildVsParent("HelpDeskDetails",childVsParentRefNullableMDH.keySet());
	}

	/**
	 * Walks foreign keys that refer to tableName, starting from HelpDeskDetails, and records how
	 * each non-MDH table reaches a helpdesk-scoped parent. Nullable direct MDH tables go into
	 * nullbleMDHTables and are walked once; other tables are mapped child to parent and walked
	 * only the first time they are seen, which stops cycles.
	 */
	private void loadRefNullableMDHChildVsParent(String tableName, Set<String> referredMDH) throws MetaDataException, Exception {
		
		List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		
		if (referringTables != null && referringTables.size() > 0) {

			for (ForeignKeyDefinition referTable : referringTables) {

				String slaveTableName = referTable.getSlaveTableName();
								
				// A direct MDH table with a NOT NULL HELPDESKID is filtered by its own column, so
				// neither it nor its children need a parent chain.
				if (MDHSettings.getInstance().isDirectMDHTable(slaveTableName)) {
					if(MetaDataUtil.getTableDefinitionByName(slaveTableName).getColumnDefinitionByName("HELPDESKID").isNullable() && !nullbleMDHTables.contains(slaveTableName)){
						nullbleMDHTables.add(slaveTableName);
						loadRefNullableMDHChildVsParent(slaveTableName, referredMDH);
					}
				} else {
					boolean alreadyMapped = referredMDH.contains(slaveTableName);
					exportInstanceUtil.addValueIntoMap(childVsParentRefNullableMDH, slaveTableName, tableName);
					
					if (!alreadyMapped) {
						loadRefNullableMDHChildVsParent(slaveTableName, referredMDH);
					}
				}
			}
			
		}
	}
	

	/**
	 * To check whether the given departments exist in this setup only if required.
	 */
	private void preValidateDeptDetails(boolean isDataBackupAndRestoreInSameSetup) throws Exception{
		// Reads department.properties keys of the form "<oldId>_SiteId" and
		// "<oldId>_DepartmentName", then maps each old department to one with the same name and
		// mapped site here. This uses oldVsNewSiteids, so site validation must run first; an
		// unmatched department raises an exception naming it.
		oldVsNewDeptids = new HashMap<Long, Long>();
		HashMap<String, String> deptDetails = getPropertiesKeyVsVal(SDDataManager.getInstance().getRootDir() + File.separator + "department.properties");
		if(deptDetails.size() > 0){
			ArrayList<Long> exportDeptIds = new ArrayList<Long>();
			for (String key : deptDetails.keySet()) {
				// "12_DepartmentName" and "12_SiteId" both yield id 12, which is added once.
				Long deptId = Long.valueOf(key.split("_")[0]);
				if(!exportDeptIds.contains(deptId)){
					exportDeptIds.add(deptId);
				}
			}
			// Restoring into the setup that made the backup keeps every id, so no lookup is done.
			if(isDataBackupAndRestoreInSameSetup){
				for (Long id : exportDeptIds) {
					oldVsNewDeptids.put(id, id);
				}
			}else{
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
				sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
				sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
				sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
				int size = exportDeptIds.size();
				int startIndex = 0;
				int endIndex = 0;
				// Ids go into the OR criteria in batches of 199, which keeps each generated query
				// bounded.
				int batchSize = 199;
				HashMap<String,Long> departmentNameVsoldId = new HashMap<String,Long>();
				while(startIndex < size){
					endIndex = startIndex + batchSize;
					if(endIndex > size){
						endIndex = size;
					}
					List<Long> exportDeptmentIds = exportDeptIds.subList(startIndex, endIndex);
					Criteria criteria = null;
					for(Long id : exportDeptmentIds){
						// A department with a site is keyed "<name>_<oldSiteId>" and matched
						// against the mapped new site; one without a site is keyed by name alone
						// and matched against a null SITEID.
						String siteId = deptDetails.get(id + "_SiteId");
						String departmentName = deptDetails.get(id + "_DepartmentName");
						Criteria departmentCri = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), departmentName, QueryConstants.EQUAL);
						if(siteId != null){
							departmentCri = departmentCri.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), oldVsNewSiteids.get(Long.valueOf(siteId)), QueryConstants.EQUAL));
							departmentNameVsoldId.put(departmentName + "_" + siteId, id);
						}else{
							departmentCri = departmentCri.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
							departmentNameVsoldId.put(departmentName, id);
						}
						if(criteria == null){
							criteria = departmentCri;
						}else{
							criteria = criteria.or(departmentCri);
						}
					}
					sqImpl.setCriteria(criteria);
					DataObject dObj = DataAccess.get(sqImpl);
					if(dObj.containsTable("DepartmentDefinition")){
						Long siteid = null;
						Iterator it = dObj.getRows("DepartmentDefinition");
						while(it.hasNext()){
							Row rowObj = (Row) it.next(); 
							String departmentName = (String) rowObj.get("DEPTNAME");
							siteid = (Long) rowObj.get("SITEID");
							if(siteid != null){
								// Turns a result back into the batch key by finding the old site
								// that maps to its SITEID. "HR" in new site 7, mapped from old
								// site 3, becomes "HR_3".
								for (Long oldSiteId : oldVsNewSiteids.keySet()) {
									if(siteid.equals(oldVsNewSiteids.get(oldSiteId))){
										departmentName = (departmentName + "_" + oldSiteId);
										break;
									}
								}
							}
							oldVsNewDeptids.put(departmentNameVsoldId.get(departmentName), (Long)rowObj.get("DEPTID"));
						}
					}
					startIndex = startIndex + batchSize;
					if(startIndex > size){
						startIndex = size;
					}
				}
				// Ids still unmapped after all batches are reported with their site name, taken
				// from site.properties.
				exportDeptIds.removeAll(oldVsNewDeptids.keySet());
				if(exportDeptIds.size() > 0){
					StringBuffer notFoundDept = new StringBuffer();
					HashMap<String, String> siteIdsVsNames = getPropertiesKeyVsVal(SDDataManager.getInstance().getRootDir() + File.separator + "site.properties");
					for (Long id : exportDeptIds) {
						if(deptDetails.get(id + "_SiteId") != null ){
							notFoundDept.append(" Site - " +siteIdsVsNames.get(deptDetails.get(id + "_SiteId").toString())+ "\n\t");
						}
						notFoundDept.append( deptDetails.get(id + "_DepartmentName") + "\n" );
					}
					throw new Exception(" Department not found : \n "+notFoundDept);
				}
			}
		}
	}

	/**
	 * To validate sites if required.
	 */
	private void preValidateSiteDetails(boolean isDataBackupAndRestoreInSameSetup) throws Exception{
		// Reads site.properties as "<oldSiteId>=<siteName>" and maps each old site to the site
		// with the same organization name here. Same-setup restores keep ids; any name with no
		// match raises an exception listing the missing sites.
		oldVsNewSiteids = new HashMap<Long, Long>();
		HashMap<String, String> siteIdsVsNames = getPropertiesKeyVsVal(SDDataManager.getInstance().getRootDir() + File.separator + "site.properties");
		if(siteIdsVsNames.size() > 0){
			if(isDataBackupAndRestoreInSameSetup){
				for (String id : siteIdsVsNames.keySet()) {
					oldVsNewSiteids.put(Long.valueOf(id), Long.valueOf(id));
				}
			}else{
				ArrayList<Long> exportSiteIds = new ArrayList<Long>();
				for (String id : siteIdsVsNames.keySet()) {
					exportSiteIds.add(Long.valueOf(id));
				}
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SiteDefinition"));
				sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
				sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sqImpl.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, Join.INNER_JOIN));
				// keySet and values of the same unchanged HashMap iterate in the same order, so
				// position i in siteNames names exportSiteIds.get(i).
				List<String> siteNames = new ArrayList<String>(siteIdsVsNames.values());
				int size = siteNames.size();
				int startIndex = 0;
				int endIndex = 0;
				int batchSize = 199;
				while(startIndex < size){
					endIndex = startIndex + batchSize;
					if(endIndex > size){
						endIndex = size;
					}
					// Matches by SDOrganization NAME through the SITEID = ORG_ID join, 199 names
					// per query.
					sqImpl.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"),siteNames.subList(startIndex, endIndex).toArray(),QueryConstants.IN));
					DataObject dObj = DataAccess.get(sqImpl);
					if(dObj.containsTable("SiteDefinition")){
						Long siteId = null;
						Row rowObj;
						Iterator it = dObj.getRows("SiteDefinition");
						while(it.hasNext()){
							rowObj = (Row) it.next();
							siteId = (Long) rowObj.get("SITEID");
							// The organization row of this site gives back its name, and the
							// name's position gives back the old id.
							rowObj = dObj.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),siteId,QueryConstants.EQUAL));
							oldVsNewSiteids.put(exportSiteIds.get(siteNames.indexOf((String)rowObj.get("NAME"))),siteId);
						}
					}
					startIndex = startIndex + batchSize;
					if(startIndex > size){
						startIndex = size;
					}
				}

				exportSiteIds.removeAll(oldVsNewSiteids.keySet());
				if(exportSiteIds.size() > 0){
					StringBuffer notFoundSites = new StringBuffer();
					for (Long id : exportSiteIds) {
						notFoundSites.append(siteIdsVsNames.get(id.toString()) +"\n");
					}
					throw new Exception("Sites not found \n " + notFoundSites);
				}
			}

		}

	}

	/**
	 * To get the keys and values of the input property file.
	 */
	private HashMap<String, String> getPropertiesKeyVsVal(String path) {
		// Splits each line at its first "=", so values may contain "=". A line with no "=" makes
		// substring throw; that is printed, and the lines read before it are returned.
		HashMap<String, String> keyVsValues = new HashMap<String,String>();
		BufferedReader br = null;
		try{
			br = getReaderForFile(path);
			if (br != null) {
				String line = br.readLine();
				int eqIdx = 0;
				while (line != null) {
					eqIdx = line.indexOf("=");
					keyVsValues.put(line.substring(0, eqIdx), line.substring(eqIdx+1));
					line = br.readLine();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeTheGivenObjects(br);
		}
		return keyVsValues;
	}
   // Matches user records from a backup's user.properties file against the users present in the current
   // instance, mapping old user ids to new ones and checking that every user can be found.
   private void preValidateUserDetails(boolean isDataBackupAndRestoreInSameSetup) throws Exception{
        oldVsNewUserids = new HashMap<>();
        // User 1 maps to itself in every case and is never looked up.
        oldVsNewUserids.put(1L, 1L);
        BufferedReader br = getReaderForFile(SDDataManager.getInstance().getRootDir()+File.separator+"user.properties");
        if(br != null) {
            HashMap<String, String> userDetails = new HashMap<String, String>();
            HashMap<String, Long> userLoginDetails = new HashMap<String, Long>();
            ArrayList<Long> userIds = new ArrayList<Long>();
            String line = br.readLine();

            while(line != null) {
                if(line.indexOf("=") != -1) {
                    String key = line.substring(0, line.indexOf("="));
                    String value = line.substring(line.indexOf("=")+1);
                    userDetails.put(key, value);
                    // Keys look like "<oldUserId>_<Field>", with fields such as FirstName,
                    // EmailId, LoginName, DomainName and AccountId; each distinct old id is
                    // collected once.
                    if(!userIds.contains(Long.valueOf(key.split("_")[0]))) {
                        userIds.add(Long.valueOf(key.split("_")[0]));
                    }
                }
                line = br.readLine();
            }
            br.close();

            // Same-setup restore: ids are kept, but each must still have a PortalUsers row unless
            // it is user 1, the $DEPT_HEAD$ user or the built-in user matched by fixed name and
            // creation time.
            if(isDataBackupAndRestoreInSameSetup) {

                for(Long id : userIds) {
                    oldVsNewUserids.put(id, id);
                }

                int size = userIds.size(), startIndex = 0, endIndex = 0, batchSize = 199;
                SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("PortalUsers"));
                List<Long> queryUserIds = new ArrayList<Long>(userIds);
                sqImpl.addSelectColumn(Column.getColumn("PortalUsers","*"));

                while (startIndex < size) {
                    endIndex = startIndex+batchSize;
                    if(endIndex>size) {
                        endIndex = size;
                    }
                    Criteria criteria = new Criteria(Column.getColumn("PortalUsers","USERID"), queryUserIds.subList(startIndex, endIndex).toArray(), QueryConstants.IN);
                    sqImpl.setCriteria(criteria);
                    DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
                    if(dObj.containsTable("PortalUsers")) {
                        Iterator it = dObj.getRows("PortalUsers");
                        while(it.hasNext()) {
                            Row rowObj = (Row)it.next();
                            userIds.remove((Long)rowObj.get("USERID"));
                        }
                    }
                    startIndex += 199;
                    if(startIndex>size) {
                        startIndex = size;
                    }
                }
                // Users that are not portal users here but are exempt are removed before the
                // missing list is reported.
                userIds.remove(Long.valueOf(1L));

                Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", QueryConstants.EQUAL);
                DataObject dObject = DataAccessUtil.getInstance().get("AaaUser", userCrit);
                if(dObject.containsTable("AaaUser")) {
                    Row rowObj = dObject.getFirstRow("AaaUser");
                    if(rowObj != null) {
                        userIds.remove((Long)rowObj.get("USER_ID"));
                    }
                }
                userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "Zia", QueryConstants.EQUAL);
                userCrit = userCrit.and(new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), "1096278446000", QueryConstants.EQUAL));
                dObject = DataAccessUtil.getInstance().get("AaaUser", userCrit);
                if(dObject.containsTable("AaaUser")) {
                    Row rowObj = dObject.getFirstRow("AaaUser");
                    if(rowObj != null) {
                        userIds.remove((Long)rowObj.get("USER_ID"));
                    }
                }

                if(userIds.size()>0) {
                    String infoMessage = "\n\n";
                    for(Long id : userIds) {
                        infoMessage = infoMessage + "OldUserid : "+id+" \t"+" FirstName : "+userDetails.get(id+"_FirstName")+" \t"+ " EMail : "+userDetails.get(id+"_EmailId")+" \t"+" Login Name : " +userDetails.get(id+"_LoginName") + "\n";
                    }
                    throw new Exception("Users are not found in this instance "+infoMessage);
                }

                // Account ids are also kept as they are in a same-setup restore, and each is added
                // to the AaaAccount map used for ACCOUNT_ID foreign keys.
                Map<String,String> values = (Map <String,String>) oldVsNewCommonData.get("AaaAccount");
                if(values == null) {
                    values = new HashMap<String, String>(1);
                }
                for (Long oldUserId : oldVsNewUserids.keySet()) {
                    if(!values.containsKey(userDetails.get(oldUserId+"_AccountId"))) {
                        values.put(userDetails.get(oldUserId+"_AccountId"),userDetails.get(oldUserId+"_AccountId"));
                    }
                }
                oldVsNewCommonData.put("AaaAccount",values);
                return;
            }
            // Different setup: users are matched in three passes of 199 ids each, by login name
            // and domain, then by email, then by first name. Each pass handles only ids still
            // unmapped and skips a new user that is already a mapping target.
            int size = userIds.size(), startIndex = 0, endIndex = 0, batchSize = 199;
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            sqImpl.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            while (startIndex < size) {
                endIndex = startIndex+batchSize;
                if(endIndex>size) {
                    endIndex = size;
                }
                Criteria criteria = null, userCri;
                for (Long userid : userIds.subList(startIndex, endIndex)) {
                    String loginName = userDetails.get(userid+"_LoginName");
                    if(loginName != null) {
                        userCri = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL); //No I18N
                        String domainName = userDetails.get(userid+"_DomainName");
                        if(domainName != null) {
                            userCri = userCri.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
                            // userLoginDetails gets an entry only when the export has a domain
                            // name, and a result row is mapped back to its old id through the
                            // "<name>#<domain>" key.
                            userLoginDetails.put(loginName+"#"+domainName, userid);
                        }
                        if(criteria == null) {
                            criteria = userCri;
                        } else {
                            criteria = criteria.or(userCri);
                        }
                    }
                }
                if(criteria != null) {
                    sqImpl.setCriteria(criteria);
                    DataObject dObj = DataAccess.get(sqImpl);
                    if(dObj.containsTable("AaaUser")) {
                        Long userId = null, oldUserId;
                        Iterator it = dObj.getRows("AaaUser");
                        while(it.hasNext()) {
                            Row rowObj = (Row)it.next();
                            userId = (Long)rowObj.get("USER_ID");
                            rowObj = dObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
                            if(rowObj != null) {
                                oldUserId = userLoginDetails.get((String)rowObj.get("NAME")+"#"+(String)rowObj.get("DOMAINNAME"));
                                // The target check stops two old users from being mapped onto the
                                // same new user.
                                if(!oldVsNewUserids.values().contains(userId)) {
                                    oldVsNewUserids.put(oldUserId, userId);
                                }
                            }
                        }
                    }
                }
                startIndex += 199;
                if(startIndex>size) {
                    startIndex = size;
                }
            }
            userIds.removeAll(oldVsNewUserids.keySet());

            if(userIds.size()>0) {
                size = userIds.size();
                startIndex = 0;
                endIndex = 0;
                batchSize = 199;
                sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
                sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
                sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
                sqImpl.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
                sqImpl.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));

                // Emails are stored lower-cased so that a result's EMAILID, also lower-cased,
                // finds its old id regardless of case.
                HashMap<String, Long> userEmailDetails = new HashMap<String, Long>();
                while (startIndex < size) {
                    endIndex = startIndex+batchSize;
                    if(endIndex>size) {
                        endIndex = size;
                    }
                    ArrayList<String> emailIds = new ArrayList<String>();
                    for (Long userid : userIds.subList(startIndex, endIndex)) {

                        String email = userDetails.get(userid+"_EmailId");
                        if(email != null && !"".equals(email.trim())) {
                            emailIds.add(email);
                            userEmailDetails.put(email.toLowerCase(), userid);
                        }

                    }
                    if(emailIds.size()>0) {
                        sqImpl.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailIds.toArray(), QueryConstants.IN));
                        DataObject dObj = DataAccess.get(sqImpl);
                        if(dObj.containsTable("AaaUser")) {
                            Long userId = null, contactInfoId = null;
                            Iterator it = dObj.getRows("AaaUser");
                            while(it.hasNext()) {
                                Row rowObj = (Row)it.next();
                                userId = (Long)rowObj.get("USER_ID");
                                contactInfoId = (Long)dObj.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL)).get("CONTACTINFO_ID");
                                rowObj = dObj.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL));
                                // An email match is taken only when userDetails has no login name
                                // under the matched id and the new user is not yet a target.
                                if(rowObj != null && userDetails.get(userId+"_LoginName") == null && !oldVsNewUserids.values().contains(userId)) {
                                    oldVsNewUserids.put(userEmailDetails.get(((String)rowObj.get("EMAILID")).toLowerCase()), userId);
                                }
                            }
                        }
                    }

                    startIndex += 199;
                    if(startIndex>size) {
                        startIndex = size;
                    }
                }
            }
            userIds.removeAll(oldVsNewUserids.keySet());
            if(userIds.size()>0) {
                size = userIds.size();
                startIndex = 0;
                endIndex = 0;
                batchSize = 199;
                sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

                HashMap<String, Long> userNameDetails = new HashMap<String, Long>();
                while (startIndex < size) {
                    endIndex = startIndex+batchSize;
                    if(endIndex>size) {
                        endIndex = size;
                    }
                    ArrayList<String> userNames = new ArrayList<String>();
                    for (Long userid : userIds.subList(startIndex, endIndex)) {

                        String userName = userDetails.get(userid+"_FirstName");
                        if(userName != null && !"".equalsIgnoreCase(userName)) {
                            userNames.add(userName);
                            userNameDetails.put(userName.toLowerCase(), userid);
                        }
                    }
                    if(userNames.size()>0) {
                        sqImpl.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userNames.toArray(), QueryConstants.IN));
                        DataObject dObj = DataAccess.get(sqImpl);
                        if(dObj.containsTable("AaaUser")) {
                            Long userId = null;
                            Iterator it = dObj.getRows("AaaUser");
                            while(it.hasNext()) {
                                Row rowObj = (Row)it.next();
                                userId = (Long)rowObj.get("USER_ID");
                                // A first-name match is taken only when userDetails has neither a
                                // login name nor an email under the matched id.
                                if(userDetails.get(userId+"_LoginName") == null && userDetails.get(userId+"_EmailId") == null && !oldVsNewUserids.values().contains(userId)) {
                                    oldVsNewUserids.put(userNameDetails.get(((String)rowObj.get("FIRST_NAME")).toLowerCase()), userId);
                                }
                            }
                        }
                    }

                    startIndex += 199;
                    if(startIndex>size) {
                        startIndex = size;
                    }
                }
            }
            // Any old id still unmapped after the three passes stops the restore with its name,
            // email and login listed.
            userIds.removeAll(oldVsNewUserids.keySet());
            if(userIds.size()>0) {
                String infoMessage = "\n\n";
                for(Long id : userIds) {
                    infoMessage = infoMessage + "OldUserid : "+id+" \t"+" FirstName : "+userDetails.get(id+"_FirstName")+" \t"+ " EMail : "+userDetails.get(id+"_EmailId")+" \t"+" Login Name : " +userDetails.get(id+"_LoginName") + "\n";
                }
                throw new Exception("Users not Found in this setup"+infoMessage);
            }
            // Every mapped user except user 1 and the two exempt users must also be a PortalUsers
            // row here; old ids whose new user is not are reported.
            List<Long> newUserIds = new ArrayList<Long>(oldVsNewUserids.values());
            List<Long> newUserIdsCopy = new ArrayList<Long>(oldVsNewUserids.values());
            newUserIdsCopy.remove(Long.valueOf(1L));
            Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", QueryConstants.EQUAL);
            DataObject dObject = DataAccessUtil.getInstance().get("AaaUser", userCrit);
            if(dObject.containsTable("AaaUser")) {
                Row rowObj = dObject.getFirstRow("AaaUser");
                if(rowObj != null) {
                    newUserIdsCopy.remove((Long)rowObj.get("USER_ID"));
                }
            }
            userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "Zia", QueryConstants.EQUAL);
            userCrit = userCrit.and(new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), "1096278446000", QueryConstants.EQUAL));
            dObject = DataAccessUtil.getInstance().get("AaaUser", userCrit);
            if(dObject.containsTable("AaaUser")) {
                Row rowObj = dObject.getFirstRow("AaaUser");
                if(rowObj != null) {
                    newUserIdsCopy.remove((Long)rowObj.get("USER_ID"));
                }
            }
            size = newUserIds.size();
            startIndex = 0;
            endIndex = 0;
            batchSize = 199;
            sqImpl = new SelectQueryImpl(Table.getTable("PortalUsers"));
            sqImpl.addSelectColumn(Column.getColumn("PortalUsers","*"));

            while (startIndex < size) {
                endIndex = startIndex+batchSize;
                if(endIndex>size) {
                    endIndex = size;
                }
                Criteria criteria = new Criteria(Column.getColumn("PortalUsers","USERID"), newUserIds.subList(startIndex, endIndex).toArray(), QueryConstants.IN);
                sqImpl.setCriteria(criteria);
                DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
                if(dObj.containsTable("PortalUsers")) {
                    Iterator it = dObj.getRows("PortalUsers");
                    while(it.hasNext()) {
                        Row rowObj = (Row)it.next();
                        newUserIdsCopy.remove((Long)rowObj.get("USERID"));
                    }
                }
                startIndex += 199;
                if(startIndex>size) {
                    startIndex = size;
                }
            }
            if(newUserIdsCopy.size()>0) {
                for(Long oldUserId : oldVsNewUserids.keySet()) {
                    if(newUserIdsCopy.contains(oldVsNewUserids.get(oldUserId))) {
                        userIds.add(oldUserId);
                    }
                }
                if(userIds.size()>0) {
                    String infoMessage = "\n\n";
                    for(Long id : userIds) {
                        infoMessage = infoMessage + "OldUserid : "+id+" \t"+" FirstName : "+userDetails.get(id+"_FirstName")+" \t"+ " EMail : "+userDetails.get(id+"_EmailId")+" \t"+" Login Name : " +userDetails.get(id+"_LoginName") + "\n";
                    }
                    throw new Exception("Users are not found in this instance "+infoMessage);
                }
            }

            // Maps each old account id to the account of the mapped new user; an account already
            // in the map is left as it is.
            Map<String,String> values = (Map <String,String>) oldVsNewCommonData.get("AaaAccount");
            if(values == null) {
                values = new HashMap<String, String>(1);
            }
            for (Long oldUserId : oldVsNewUserids.keySet()) {
                if(!values.containsKey(userDetails.get(oldUserId+"_AccountId"))) {
                    Long accountId = MDHUsers.getInstance().getAccountId(oldVsNewUserids.get(oldUserId));
                    if(accountId != null){
                       values.put(userDetails.get(oldUserId+"_AccountId"),String.valueOf(accountId));
                       oldVsNewCommonData.put("AaaAccount",values);
                    }
                }
            }
        }
    }
    /**
     * Returns null for a missing file instead of throwing, which the callers test to treat that
     * export file as absent; content is read as UTF-8.
     */
    protected BufferedReader getReaderForFile(String path) throws UnsupportedEncodingException, FileNotFoundException{
        File file = new File(path);
        if(!file.exists()) {
            return null;
        }
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

    }

	/**
	 * Re-creates the SelectQuery definitions from selectquery_data.xml, one row at a time, so each
	 * new generated primary key can be recorded as the new value of the old key. Columns referring
	 * to already created rows, table aliases and criteria values are rewritten on the way.
	 */
	private void processSelectQueryCommonData() throws Exception {
		Statement statement = null;
		ResultSet rs = null;
		try{
			if(new File(SDDataManager.getInstance().getRootDir() + File.separator + "selectquery_data.xml").exists()) {
				DataObject dObj = Xml2DoConverter.transform(SDDataManager.getInstance().getRootDir() + File.separator + "selectquery_data.xml");
				if(dObj.containsTable("SelectQuery")) {
					statement= con.createStatement();
					String tableNamesText = dObj.getTableNames().toString();
					// Builds a quoted IN list from the table names, for example "[SelectQuery,
					// SelectTable]" becomes 'SelectQuery','SelectTable'. Ordering by TABLE_ORDER
					// creates parents before the rows that refer to them.
					rs = statement.executeQuery("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_NAME IN ('"+tableNamesText.substring(1,tableNamesText.length()-1).replaceAll(",( )*", "','")+"') ORDER BY TABLE_ORDER");
					String key, pkColumn;
					DataObject newDo;
					Row row, newRow;
					Iterator<Row> it;
					Map<String, String> values;
					TableDefinition tDef;
					while (rs.next()) {
						key = rs.getString("TABLE_NAME");
						it = dObj.getRows(key);
						while (it.hasNext()) {
							row = it.next();
							// With no identifier column, rows are copied as they are and nothing
							// is recorded in oldVsNewCommonData.
							pkColumn = getIdentifierColumn(key);
							newRow = new Row(key);
							newDo = DataAccess.constructDataObject();
							values = (Map<String, String>)oldVsNewCommonData.get(key);
							// A map exists only for tables with an identifier column, which is
							// also the only case where values is used after the insert.
							if (pkColumn != null && values == null) {
								values = new HashMap<String, String>();
								oldVsNewCommonData.put(key, values);
							}
							String tableAliasName;
							TableDefinition tableObj;
							ColumnDefinition columnDefinition;
							tDef = MetaDataUtil.getTableDefinitionByName(key);
							for(String col : row.getColumns()) {
								ColumnDefinition cDef = tDef.getColumnDefinitionByName(col).getParentColumn();
								if(cDef != null && cDef.getDataType().matches("BIGINT|INTEGER")){//Since col is FK refering to uuv created table get the pk value in that table and update
									cDef = getOriginalParent(cDef);
									newRow.set(col, ((Map<String, String>)oldVsNewCommonData.get(cDef.getTableName())).get(row.get(col).toString()));//We would have processed it already.
								} else if(("SelectTable".equalsIgnoreCase(key)) && ("TABLEALIAS".equalsIgnoreCase(col) || "TABLENAME".equalsIgnoreCase(col))) {
									newRow.set(col, getDynamicTableName((String) row.get(col)));
								}else if(("JoinTable".equalsIgnoreCase(key)) && ("TABLEALIAS".equalsIgnoreCase(col))) {
									newRow.set(col, getDynamicTableName((String) row.get(col)));
								}else if(("JoinColumns".equalsIgnoreCase(key)) && ("TABLEALIAS".equalsIgnoreCase(col))) {
									newRow.set(col, getDynamicTableName((String) row.get(col)));
								}else if(("RelationalCriteria".equalsIgnoreCase(key) && ("VALUE".equalsIgnoreCase(col) || "TABLEALIAS".equalsIgnoreCase(col)))) {
									if("TABLEALIAS".equalsIgnoreCase(col)){
										String dynamicTableName = getDynamicTableName((String) row.get(col));
										newRow.set(col, dynamicTableName);
									} else {

										//Map id values of the criteria column to the ids of the current helpdesk
										tableAliasName = getDynamicTableName((String) row.get("TABLEALIAS"));
										tableObj = MetaDataUtil.getTableDefinitionByName(tableAliasName);
										columnDefinition = null;
										if(tableObj != null) {
											columnDefinition = tableObj.getColumnDefinitionByName((String) row.get("COLUMNNAME"));
										}
										// Only numeric criteria columns hold ids; the table owning
										// the root of the column's parent chain decides which
										// mapping applies.
										if(tableObj != null && columnDefinition != null && columnDefinition.getDataType().matches("BIGINT|INTEGER")){
											columnDefinition = getOriginalParent(columnDefinition);
											String value = (String) row.get(col);
											String newValue = "";
											if(value != null) {
												try {
													// Multi-valued criteria are "!%%!"-separated:
													// "!%%!11!%%!12" splits into "", "11", "12", and the
													// leading empty piece is dropped before each id is
													// mapped.
													if (value.contains("!%%!")) {
														String[] id = value.split("!%%!");
														id = Arrays.copyOfRange(id, 1, id.length);
														// WorkOrderToCI criteria values are replaced by 0
														// rather than mapped.
														if("WorkOrderToCI".equalsIgnoreCase(columnDefinition.getTableName())){
															newValue="!%%!"+0;
														} else
															for (String i : id) {

																// Users and sites use the validated maps; queue ids
																// are kept for now, since queues are mapped later;
																// any other id goes through the helpdesk sequence
																// mapping.
																if ("AaaUser".equalsIgnoreCase(columnDefinition.getTableName())) {
																	newValue += ("!%%!" + oldVsNewUserids.get(Long.valueOf(i)).toString());
																} else if ("SDOrganization".equalsIgnoreCase(columnDefinition.getTableName())) {
																	newValue += ("!%%!" + oldVsNewSiteids.get(Long.valueOf(i)).toString());
																} else if ("QueueDefinition".equalsIgnoreCase(columnDefinition.getTableName())) {
																	newValue += ("!%%!" + Long.valueOf(i).toString());
																} else {
																	newValue += ("!%%!" + getCurrentHelpdeskSequenceId(Long.valueOf(i)).toString());
																}
															}
													} else {
														if("AaaUser".equalsIgnoreCase(columnDefinition.getTableName())){
															newValue = oldVsNewUserids.get(Long.valueOf(value)).toString();
														} else if("SDOrganization".equalsIgnoreCase(columnDefinition.getTableName())) {
															newValue = oldVsNewSiteids.get(Long.valueOf(value)).toString();
														} else if("QueueDefinition".equalsIgnoreCase(columnDefinition.getTableName())) {
															newValue = Long.valueOf(value).toString();
														} else if("WorkOrderToCI".equalsIgnoreCase(columnDefinition.getTableName())) {
															newValue = 0+"";
														} else {
															newValue = getCurrentHelpdeskSequenceId(Long.valueOf(value)).toString();
														}
													}
												} catch (Exception e1) {
													// Any value that cannot be parsed or mapped is kept
													// unchanged.
													log.log(Level.INFO,"Error while parsing the select query object");
													newValue = value;
												}
											}else {
												newValue = null;
											}
											// Queue criteria get a marker suffix;
											// correctRelationalCriteriaValue later finds rows with
											// it and replaces the old queue ids once the
											// QueueDefinition map exists.
											if("QueueDefinition".equalsIgnoreCase(columnDefinition.getTableName())) {
												newValue = newValue + "ChangeQueueDefinitionValue";
											}
											newRow.set(col, newValue);
										} else {
											newRow.set(col, row.get(col));
										}
									}
								} else  if(!col.equals(pkColumn)) {
									newRow.set(col, row.get(col));
								}
							}
							// Each row is added alone so the returned DataObject carries that
							// row's generated key.
							newDo.addRow(newRow);
							newDo = DataAccess.add(newDo);
							if(pkColumn != null) {
								// Stores old key to new key, both as strings, for the child rows
								// processed after it.
								values.put(row.get(pkColumn).toString(), newDo.getFirstRow(key).get(pkColumn).toString());
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			closeTheGivenObjects(rs,statement);
		}
	}

	/**
	 * Follows getParentColumn links to the column that has no parent; its table names the id space
	 * a foreign key value belongs to.
	 */
	private ColumnDefinition getOriginalParent(ColumnDefinition cDef) {
		if(cDef.getParentColumn() == null) {
			return cDef;
		} else {
			return getOriginalParent(cDef.getParentColumn());
		}
	}

	/**
	 * Picks the column through which rows are renumbered: the first primary key column with a
	 * value generator, or else the only primary key column. It returns null with no primary key,
	 * or with a composite key and no generator.
	 */
	private String getIdentifierColumn(String table) throws MetaDataException {
		TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(table);
		PrimaryKeyDefinition pkdefinition = tdef.getPrimaryKey();
		if(pkdefinition == null){
			return null;
		}
		for(String pkColumn : pkdefinition.getColumnList()) {
			if(tdef.getColumnDefinitionByName(pkColumn).UVGName() != null) {
				return pkColumn;
			}
		}
		if(pkdefinition.getColumnList().size() == 1) {
			for(String pkColumn : pkdefinition.getColumnList()) {
				if(tdef.getColumnDefinitionByName(pkColumn).UVGName() == null) {
					return pkColumn;
				}
			}
		}
		return null;
	}

	/**
	 * Builds a SQL condition that limits a table to this helpdesk through its chain of parents.
	 * The first recorded parent and its first foreign key column are followed until a parent in
	 * nullbleMDHTables is reached, whose select gets the helpdesk filter. C to P gives "FK IN
	 * (filtered SELECT P.ID FROM P)", and G to C to P nests that inside a select from C.
	 */
	private String updateNullableMDHCriteria(String table, String columnName) throws Exception {
		String parentTableName = null;
		// Tables with no recorded parent, and chains that never reach a nullable MDH table, yield
		// null, meaning no extra condition.
		if (childVsParentRefNullableMDH.containsKey(table)) {
			parentTableName = childVsParentRefNullableMDH.get(table).get(0);
		}
		if (parentTableName == null) {
			return null;
		}

		ForeignKeyColumnDefinition fkcd = (ForeignKeyColumnDefinition) ((ForeignKeyDefinition) MetaDataUtil.getForeignKeys(table, parentTableName).get(0)).getForeignKeyColumns().get(0);
		if (columnName == null) {
			columnName = fkcd.getLocalColumnDefinition().getColumnName();
		}

		if (nullbleMDHTables.contains(parentTableName)) {

			return columnName + " IN (" + 
					MDHSettings.getInstance()
					.updateHelpdeskCriteriaForReport("SELECT " + parentTableName + "." + fkcd
							.getReferencedColumnDefinition()
							.getColumnName()
							+ " FROM "
							+ parentTableName) + ")";
		}
		// Recurses up with a null column name so the parent's own foreign key column is used at
		// the next level.
		String parentCriteria = updateNullableMDHCriteria(parentTableName, null);
		if (parentCriteria != null) {
			return columnName + " IN (SELECT " + parentTableName + "." + fkcd.getReferencedColumnDefinition().getColumnName() + " FROM " + parentTableName + " WHERE " + parentCriteria + ")";
		}

		return null;
	}

	/**
	 * Moves an id from the source helpdesk's block into the matching block of this helpdesk,
	 * keeping its offset within the block. Null, zero and negative ids are returned unchanged.
	 */
	private Long getCurrentHelpdeskSequenceId(final Long id) throws Exception {
		if (id == null || id.equals(0) || id == 0 || id < 0) {
			return id;
		}

		// add calculations for finding the diff in exporting and importing
		// help desk and adjust the id with new range.
		int i = 0;
		// Block selection runs only when the source owned more than one block and the id lies at
		// or past the end of the first one.
		if (oldHelpdeskallocatedEndSequences.size() > 1 && id >= oldHelpdeskallocatedEndSequences.get(0)) {
			loadAllocatedStartSequenceRange();
			for (Long endrange : oldHelpdeskallocatedEndSequences) {
				if (id >= endrange) {
					i++;
					// If this helpdesk has fewer blocks than the index needs, one more is
					// allocated and the starts are reloaded; startRange is cleared so it is read
					// again.
					if(allocatedStartSequences.size() < i+1) {
						MDHSettings.getInstance().addNewStartSequenceForInstanceBackup(MDHThreadLocal.getHelpdesk());
						allocatedStartSequences = null;
						loadAllocatedStartSequenceRange();
						startRange = null;
					}
					continue;
				} else if (id < endrange) {
					break;
				}
			}
		}
		// The allowed range is fetched only once; its first key serves when no ESMSequenceConfig
		// starts exist.
		if (startRange == null) {
			Map<Long, Long> ranges = MDHSettings.getInstance().getAllowedRange(MDHThreadLocal.getHelpdesk());
			startRange = ranges.keySet().iterator().next();
		}

		// i counts the source end sequences that the id reached, so it indexes the matching target
		// block; with i 0 the first allocated block is used.
		if(i >0) {
			startRange = allocatedStartSequences.get(i);
		} else {
			if (allocatedStartSequences != null) {
				startRange = allocatedStartSequences.get(0);
			}
		}
		// The offset is the id minus its value rounded down to a multiple of 100000000. Example:
		// id 300000123 with startRange 500000001 gives 500000001 - 1 + 123 = 500000123.
		Long roundUprange = id/100000000; 
		roundUprange = roundUprange*100000000;
		return startRange - 1 + (id - roundUprange);
	}

	/**
	 * Table to the last id handed out by getSequenceForCommonColumn, so later calls just increment
	 * it.
	 */
	private Map<String, Long> commonColumnVsSeqIds = new HashMap<String, Long>();

	/**
	 * Gives the next free identifier of a shared table for a column tagged COMMONCOLUMNID, and
	 * records it for the old id if that id is unmapped. The first call per table reads this
	 * helpdesk's MAX(identifier)+1: with a maximum of 40, calls return 41, then 42. It returns
	 * null when the table has no identifier column or the query fails.
	 */
	private Long getSequenceForCommonColumn(final Long id, String tableName) throws Exception {
		if (id == null || id.equals(0) || id == 0 || id < 0) {
			return id;
		}
		Map<String, String> values = (Map<String, String>) oldVsNewCommonData.get(tableName);
		if(values == null) {
			values = new HashMap<String, String>(1);
		}
		// Later calls skip the database and continue from the cached counter, even for an old id
		// that is already mapped.
		if(commonColumnVsSeqIds.containsKey(tableName)) {
			Long seqId = commonColumnVsSeqIds.get(tableName)+1;
			commonColumnVsSeqIds.put(tableName, seqId);//last key
			if(!values.containsKey(String.valueOf(id))) {
				values.put(String.valueOf(id), String.valueOf(seqId));
				oldVsNewCommonData.put(tableName, values);
			}
			return seqId;
		} else {
			MetaDataUtil.getTableDefinitionByName(tableName);
			String columName = getIdentifierColumn(tableName);
			if (columName != null) {
				ResultSet rs = null;
				Statement stmt = null;
				Connection  con = null;
				try {
					con = RelationalAPI.getInstance().getConnection();
					stmt = con.createStatement();
					// The MAX query is passed through updateHelpdeskCriteriaForReport so it counts
					// only rows visible to this helpdesk.
					String query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport("SELECT MAX("+columName+") AS MAX FROM "+tableName);
					rs = stmt.executeQuery(query);
					Long maxPKColumnValue = null;
					if (rs.next()) {
						maxPKColumnValue = rs.getLong("max")+1;
						commonColumnVsSeqIds.put(tableName, maxPKColumnValue);
						if(!values.containsKey(String.valueOf(id))) {
							values.put(String.valueOf(id), String.valueOf(maxPKColumnValue));
							oldVsNewCommonData.put(tableName, values);
						}		
						return rs.getLong("max")+1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					closeTheGivenObjects(rs, stmt, con);
				}
			}else {
				log.log(Level.INFO,"No UVG found for table "+tableName);

			}
		}
		return null;
	}

	/**
	 * Records, for each tag, the 1-based positions of the header columns carrying that tag.
	 * "WORKORDERID#AUTOID,REQUESTERID#USER,HELPDESKID#HELPDESK" gives SEQIDX [1], USERIDX [2] and
	 * PORTALIDX [3].
	 */
	private void processHeaders(final String header, final Map<String, ArrayList<Long>> columnDetails, final String tableName) {
		// Tag and index-key pairs; both AUTOID and TECH feed SEQIDX, so those columns are mapped
		// through the helpdesk sequence.
		final String[] detailsVskey = { "HELPDESK", "PORTALIDX", "USER", "USERIDX", "DEPT", "DEPTIDX", "SITE", "SITEIDX", "AUTOID", "SEQIDX",
				"NUMBER", "NORMALIDX", "SELECTQUERY", "QUERYIDX", "TECH", "SEQIDX", "COMMONCOLUMNID", "COMMONIDX" };
		for (int i = 1; i < detailsVskey.length; i += 2) {
			columnDetails.put(detailsVskey[i], new ArrayList<Long>(0));
		}
		long idx = 0;
		// Untagged columns still advance idx, so positions match the column order of the data
		// lines.
		for (String colName : header.split(",")) {
			String[] colDetails = colName.split("#");
			idx += 1;
			if (colDetails.length > 1) {
				String columndetail = colDetails[1];
				if (colDetails.length > 2) {
					log.log(Level.INFO,"COLUMN LENGTH IS MORE THAN 2 : " + header);
				}
				// Only the text after the first "#" is compared, and a header with more than one
				// tag is logged.
				for (int i = 0; i < detailsVskey.length; i += 2) {
					if (detailsVskey[i].equals(columndetail)) {
						columnDetails.get(detailsVskey[i + 1]).add(idx);
					}
				}
			}
		}
	}

	/**
	 * Updates UVHValues rows for this table from its exported "<table>_UVH.txt". That JSON maps
	 * each config file URL to entries with GENVALUES and PATTERN, and GENVALUES is translated
	 * through the table's old-to-new id map. The table's sequence state is then brought up to its
	 * new maximum.
	 */
	private void importUVHIfExists(String table, String path) throws Exception {
		BufferedReader br = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			br = getReaderForFile(getExportedFileForTable(table, path, "_UVH.txt"));
			if (br == null) {
				log.log(Level.INFO,"NO UVH file exists for table " + table);
			} else {

				// The URL-to-FILEID map of ConfFile is built once and kept in oldVsNewCommonData
				// for the next tables.
				Map<String, String> oldVsNewConfFileIds = (Map<String, String>) oldVsNewCommonData.get("ConfFile"); //No I18N
				if (oldVsNewConfFileIds == null) {
					stmt = con.createStatement();
					oldVsNewConfFileIds = new HashMap<String, String>(1);
					final String query = "SELECT * FROM ConfFile";
					rs = stmt.executeQuery(query);
					String url;
					while(rs.next()) {
						url = rs.getString("URL");
						// URLs are compared from "conf" onward, so the part in front of it does
						// not affect matching.
						url = url.substring(url.indexOf("conf"), url.length());
						if(!oldVsNewConfFileIds.containsKey(url)) {
							oldVsNewConfFileIds.put(url, rs.getString("FILEID"));
							oldVsNewCommonData.put("ConfFile", oldVsNewConfFileIds);
						}
					}
				}

				String line;
				StringBuffer confFiledata= new StringBuffer();
				while ((line = br.readLine()) != null) {
					confFiledata.append(line);
				}

				JSONObject confFileObj = new JSONObject(confFiledata.toString());

				ps = con.prepareStatement("UPDATE UVHValues SET GENVALUES = ? WHERE FILEID = ? AND PATTERN = ? AND TABLE_NAME = ?");
				// Without an id map for the table nothing can be translated; this return also
				// skips updateSeqGenState.
				Map<String, String> oldIdVsNewAutoId = (Map<String, String>) oldVsNewCommonData.get(table);
				if(oldIdVsNewAutoId == null) {
					return;
				}
				for(Object key : confFileObj.keySet()) {

					// Rewrites the exported URL into this helpdesk's location. For
					// "conf/a/b/f.xml", IT gives "conf/a/f.xml" and non-IT helpdesk 5 gives
					// "conf/a/dynamic_config_files/5/f.xml".
					String fileURL = key.toString();
					int firstIndex = fileURL.indexOf("/");
					int secondIndex  = fileURL.indexOf("/", firstIndex+1);

					if(isITInstance){
						fileURL = fileURL.substring(0,secondIndex)+fileURL.substring(fileURL.lastIndexOf("/"), fileURL.length());
					}
					else{
						fileURL = fileURL.substring(0,secondIndex)+"/dynamic_config_files/"+MDHThreadLocal.getHelpdesk()+fileURL.substring(fileURL.lastIndexOf("/"), fileURL.length());
					}
					JSONArray tempArr =  confFileObj.getJSONArray(key.toString());

					// Entries for config files unknown here, or values with no new id, are left
					// out of the batch.
					if(oldVsNewConfFileIds != null && oldVsNewConfFileIds.get(fileURL) != null){
						JSONObject tempObj;
						for(int i=0; i<tempArr.length(); i++){
							tempObj = tempArr.getJSONObject(i);
							if(oldIdVsNewAutoId.get(tempObj.getString("GENVALUES")) != null){
								//Update UVG values
								ps.setLong(1, Long.valueOf(oldIdVsNewAutoId.get(tempObj.getString("GENVALUES"))));
								ps.setLong(2, Long.valueOf(oldVsNewConfFileIds.get(fileURL)));
								ps.setString(3, tempObj.getString("PATTERN"));
								ps.setString(4, table);
								ps.addBatch();
							}
						}
					}
				}
				ps.executeBatch();
			}
			updateSeqGenState(table);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeTheGivenObjects(br, ps, rs, stmt);
		}
	}

	/**
	 * Sets the sequence generator's current batch end for the table's identifier column
	 * to the maximum value present in the table.
	 */
	private void updateSeqGenState(String table) throws Exception {
		// IT keeps sequence state in SeqGenState, and other helpdesks keep it in SDSeqGenState
		// keyed by HELPDESKID, hence the extra condition.
		TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(table);
		String columName = getIdentifierColumn(table);
		if (columName != null) { 
		String seqName = tDef.getColumnDefinitionByName(columName).UVGName();
		if(seqName == null){
			return;
		}
		String seqTable, criteria = "";

		if (isITInstance) {
			seqTable = "SeqGenState";
		} else {
			seqTable = "SDSeqGenState";
			criteria = " AND HELPDESKID = "+MDHThreadLocal.getHelpdesk();
		}

		ResultSet rs = null;
		Statement stmt = null;
		Connection con = null;
			try {
				con = RelationalAPI.getInstance().getConnection();
				stmt = con.createStatement();
				String query = "SELECT * FROM "+seqTable+" WHERE SEQNAME = '"+seqName+"'"+criteria;
				rs = stmt.executeQuery(query);
				Boolean seqRowExists = false;
				// Only whether a row exists matters, as it decides between update and insert.
				while(rs.next()){
					seqRowExists = true;
				}
				closeTheGivenObjects(rs);
				// The maximum is limited to this helpdesk's rows; getLong yields 0 when the
				// maximum is NULL.
				query = "SELECT MAX("+columName+") AS MAX FROM "+table;
				query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);
				rs = stmt.executeQuery(query);
				Long maxPKColumnValue=null;
				while(rs.next()){
					maxPKColumnValue = rs.getLong("max");
				}
				// Nothing is written when the maximum is 1 or lies outside this helpdesk's allowed
				// range.
				if(maxPKColumnValue==null || maxPKColumnValue == 1 || (!MDHSettings.getInstance().isInAllowedRange(maxPKColumnValue))){
					return;
				}
				// The WorkOrder maximum is kept for the GlobalConfig entry written by
				// addGlobalConfigEntryForInstaceRestore.
				if("WorkOrder".equalsIgnoreCase(table)){
					maxWorkorderId = maxPKColumnValue;
				}
				// The existing row is set with a subquery rather than maxPKColumnValue, so the
				// same filtered MAX is recomputed in SQL.
				if (seqRowExists) {
					PreparedStatement ps = con.prepareStatement("UPDATE "+seqTable+" SET CURRENTBATCHEND = (("+MDHSettings.getInstance().updateHelpdeskCriteriaForReport("SELECT MAX("+columName+") FROM "+table)+")) WHERE SEQNAME = '"+seqName+"'"+criteria);
					try {
						ps.executeUpdate();
					} finally {
						closeTheGivenObjects(ps);
					}
				} else {
					DataObject dObj = DataAccess.constructDataObject();
					Row r = new Row(seqTable);
					r.set("CURRENTBATCHEND", maxPKColumnValue);
					r.set("SEQNAME", seqName);
					if (!"SeqGenState".equals(seqTable)) {
						r.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
					}
					dObj.addRow(r);
					DataAccess.add(dObj);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeTheGivenObjects(rs, stmt, con);
			}
		} else {
			log.log(Level.INFO, "No UVG found for table "+table);
		}
	}

	/**
	 * Exported files are named after the table's name in the backup, lower-cased. A restored
	 * WorkOrder_Fields_5 that was WorkOrder_Fields_3 reads "<path>/workorder_fields_3.sql".
	 */
	private String getExportedFileForTable(String table,  String path, String fileExt){
		if(newVsOldDynamicTables!=null){
			String oldTableName = newVsOldDynamicTables.get(table);
			if(oldTableName!=null){
				return path+File.separator+oldTableName.toLowerCase()+fileExt;
			}
		}
		return path+File.separator+table.toLowerCase()+fileExt;
	}


	/**
	 * Reverse lookup from a backup table name to its renamed table by scanning
	 * newVsOldDynamicTables. Null, empty or unknown names come back unchanged.
	 */
	private String getDynamicTableName(String tableName){

		if(tableName!=null && !"".equalsIgnoreCase(tableName) && newVsOldDynamicTables.size()!=0){
			for(String newTableName:newVsOldDynamicTables.keySet()){
				if(newVsOldDynamicTables.get(newTableName).equals(tableName)){
					tableName = newTableName;
					break;
				}
			}
		}
		return tableName;

	}


	/**
	 * Finds a foreign key value's new id through the parent table and column recorded for
	 * "<table>#<column>". isfortableHierarchy tries the MDH foreign key details first, then the
	 * common-data details. With no parent recorded, the table's own map is used; it returns null
	 * when the parent's map or the old value is missing.
	 */
	protected String getNewDataValueForTable(String table, String oldvalue, String colname, Boolean isfortableHierarchy) throws Exception{

		// Get the parent's details.
		String[] pTblDetails;
		if (isfortableHierarchy) {
			pTblDetails = exportInstanceUtil.getMdhTablesVsFkDetails().get(table + "#" + colname);
			if (pTblDetails == null) {
				pTblDetails = exportInstanceUtil.getTableCommonColumnVsFkDetails().get(table + "#" + colname);
			}
		}else {
			pTblDetails = exportInstanceUtil.getTableCommonColumnVsFkDetails().get(table + "#" + colname);
		}

		Object val = null;

		// No parent details: the old value is looked up in the table's own map instead.
		if (pTblDetails == null) {
			log.log(Level.INFO, "NO parent details found : "+table+"#"+colname);
			return getNewDataValue(table, oldvalue);
		}
		table = pTblDetails[0];
		val = oldVsNewCommonData.get(table);
		if (val == null) {

			String pkCol = pTblDetails[1];
			if (pkCol == null) {
				log.log(Level.INFO, "SEEMS not exported : "+table);
				return null;
			}
			val = oldVsNewCommonData.get(table);
			if (val == null) {
				return null;
			}
		}
		return (String) ((Map) val).get(oldvalue.toString());
	}



	/**
	 * Plain lookup in a table's old-to-new map; returns null if the table has no map or the value
	 * is unmapped.
	 */
	protected String getNewDataValue (String tableName, String oldvalue) throws Exception {
		Object val = null;
		val = oldVsNewCommonData.get(tableName);

		if (val == null) {
			return null;
		}
		return (String) ((Map) val).get(oldvalue.toString());
	}

	/**
	 * Returns the column of a table that refers to SelectQuery or SelectTable QUERYID, so
	 * deleteTableData can delete those queries along with the rows. A column named QUERYID is
	 * checked first, then each common-data column.
	 */
	private String getSelectQueryChildColumn(String table) {
		ArrayList columns = (ArrayList) exportInstanceUtil.getTableVsCommonDataColumns().get(table);
		if (columns == null) {
			return null;
		}

		String[] fkDetails = exportInstanceUtil.getTableCommonColumnVsFkDetails().get(table + "#" + "QUERYID");
		if ((fkDetails != null) && fkDetails[0].matches("SelectQuery|SelectTable") && "QUERYID".equals(fkDetails[1])) {
			return fkDetails[1];
		}

		for (String s : (ArrayList<String>) columns) {
			fkDetails = exportInstanceUtil.getTableCommonColumnVsFkDetails().get(table + "#" + s);

			if (fkDetails[0].matches("SelectQuery|SelectTable") && "QUERYID".equals(fkDetails[1])) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Reads the attachment root from GlobalConfig and falls back to the server root dir when the
	 * value is missing or is "FileAttachments". Query errors are printed, and the value found so
	 * far is returned.
	 */
	private String getAttachmentPath() throws IOException {

		String attachmentPath = null;
		Statement stmt = null;
		ResultSet rs = null;
		try{
			con = ConnectionUtil.getConnection(ConnectionUtil.getActiveDBServer());
			stmt = con.createStatement();
			rs = stmt.executeQuery("select PARAMVALUE from GlobalConfig where CATEGORY='FileAttachment' AND PARAMETER='Attachment_Path'");

			if(rs.next()){
				attachmentPath = rs.getString("PARAMVALUE");
			}

			if (attachmentPath == null || "FileAttachments".equals(attachmentPath)) {
				attachmentPath = SDDataManager.getInstance().getRootDir();

			}

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeTheGivenObjects(stmt, rs, con);
		}
		return attachmentPath;
	}

	/**
	 * Requeues every request of this helpdesk for indexing: pending records for the Request module
	 * are deleted, and one row per base-table key is inserted with OPERATIONID 1. Errors are
	 * printed only.
	 */
	private void updatePendingIndexRecords(){

		ResultSet rs  = null;
		Statement stmt = null;
		Connection con = null;
		try{
			String query = "SELECT MODULEID,BASETABLE FROM SearchModule WHERE NAME = 'Request'";

			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(query);
			Long moduleID =null;
			String baseTable=null;

			while(rs.next()){
				moduleID = rs.getLong("MODULEID");
				baseTable = rs.getString("BASETABLE");
			}


			// Stale entries for this helpdesk and module go first, so the insert below does not
			// duplicate them.
			stmt.executeUpdate("DELETE FROM PENDINGINDEXRECORDS WHERE MODULEID = "+moduleID+" AND HELPDESKID = "+MDHThreadLocal.getHelpdesk());

			String pkColumnName = getIdentifierColumn(baseTable);

			// The identifier column's value is used both as RECORDID and as PKCOLUMNVALUE.
			query = "INSERT INTO PENDINGINDEXRECORDS(RECORDID, MODULEID, PKCOLUMNVALUE, OPERATIONID, HELPDESKID) SELECT "+pkColumnName+","+moduleID+","+pkColumnName+", 1, HELPDESKID FROM "+baseTable +" WHERE HELPDESKID = "+MDHThreadLocal.getHelpdesk();

			stmt.executeUpdate(query);
			updateSeqGenState("PendingIndexRecords");
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeTheGivenObjects(rs, stmt, con);
		}
	}

	/**
	 * Deletes personalized view configurations of the request and worklog list views for this
	 * helpdesk; errors are printed only.
	 */
	private void deleteRequestPersView(){

		ResultSet rs  = null;
		Statement stmt = null;
		Connection con = null;
		try{
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();

			ArrayList<String> tableNames = new ArrayList<String>(Arrays.asList("RequestsView", "RequesterReqView","ArchiveRequestsView", "AssociatedProjectRequests", "AssociatedChangeIncidents", "AssociatedIncidents", "WorkLogListView"));


			for (String persView : tableNames)  {
				if (!isITInstance) {
					persView = persView+"_HD_"+MDHThreadLocal.getHelpdesk();
				}
				// For helpdesk 5, RequestsView matches view names containing
				// "RequestsView_HD_5_PERSVIEW_".
				stmt.executeUpdate("DELETE FROM ViewConfiguration WHERE VIEWNAME LIKE '%"+persView+"_PERSVIEW_%'");
			}


		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeTheGivenObjects(rs, stmt, con);
		}


	}

	/**
	 * Deletes files and subfolders depth-first, because a folder can be removed only when empty.
	 * It returns whether the directory itself was deleted.
	 */
	private boolean deleteDirectory(File directory) {

		if(directory.exists()){
			File[] files = directory.listFiles();
			if(null!=files){
				for(int i=0; i<files.length; i++) {
					if(files[i].isDirectory()) {
						deleteDirectory(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		return(directory.delete());
	}


	/**
	 * Finishes queue ids in RelationalCriteria values that processSelectQueryCommonData marked.
	 * The marker is stripped and each id is mapped through QueueDefinition: "!%%!11!%%!12<marker>"
	 * becomes "!%%!<new 11>!%%!<new 12>".
	 */
	private void correctRelationalCriteriaValue() throws Exception{
		SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("RelationalCriteria"));
		sqlQuery.addSelectColumn(Column.getColumn("RelationalCriteria", "*")); 
		// The persistence LIKE pattern uses "*" as its wildcard, so this selects values ending
		// with the marker.
		sqlQuery.setCriteria(new Criteria(Column.getColumn("RelationalCriteria", "VALUE"), "*ChangeQueueDefinitionValue",QueryConstants.LIKE));
		DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
		if(dObj.containsTable("RelationalCriteria")){
			Iterator it = dObj.getRows("RelationalCriteria");
			while(it.hasNext()){
				Row rowObj = (Row) it.next();

				String value = (String)rowObj.get("VALUE");
				value = value.replaceAll("ChangeQueueDefinitionValue","");
				String newValue = "";

				if(value!=null && !"".equalsIgnoreCase(value)){
					if(value.contains("!%%!")){
						String[] ids = value.split("!%%!");
						ids = Arrays.copyOfRange(ids, 1, ids.length);
						for(String id:ids){
							newValue = newValue+"!%%!"+(String) ((Map)oldVsNewCommonData.get("QueueDefinition")).get(id.toString());
						}
					}else{
						newValue = (String) ((Map)oldVsNewCommonData.get("QueueDefinition")).get(value.toString()); 
					}
				}else{
					newValue = value;
				}
				rowObj.set("VALUE",newValue);
			}
			DataAccessUtil.getInstance().update(dObj);
		}
	}



	/**
	 * Maps the ids stored as PARAMVALUE in the listed GlobalConfig parameters to this helpdesk's
	 * ids. On IT, it also points attachments with no HELPDESKID at the authentication config
	 * restored in ESMSecureAttachmentConfig.
	 */
	private void correctGlobalConfigValues() throws Exception{
		SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		sqlQuery.addSelectColumn(Column.getColumn("GlobalConfig", "*")); 
		Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), new String[]{"SystemErrorNotification","LeaveListNotification","Task","CLOSE_REQUEST_ON_DENIAL","Request_Move"},QueryConstants.IN);
		cri = cri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), new String[]{"ESCALATETOID","CLOSEREQUESTSTATUS","CLOSURE_TASK_STATUS","CLOSURE_CODE","Move_Status","Move_Closure_Code"},QueryConstants.IN));

		sqlQuery.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
		if(dObj.containsTable("GlobalConfig")){
			Iterator it = dObj.getRows("GlobalConfig");
			while(it.hasNext()){
				Row rowObj = (Row) it.next();
				String value = (String)rowObj.get("PARAMVALUE");
				String newValue = value;
				if(value!=null && !"".equalsIgnoreCase(value)){
					// A non-numeric PARAMVALUE makes Long.valueOf throw, which ends the method
					// before update.
					newValue = getCurrentHelpdeskSequenceId(Long.valueOf(value)).toString();
				}
				rowObj.set("PARAMVALUE",newValue);
			}
			DataAccessUtil.getInstance().update(dObj);
		} 


		// This sets again the AUTHENTICATIONID that deleteTableData cleared on IT.
		if (isITInstance) {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ESMSecureAttachmentConfig"));
			query.addSelectColumn(Column.getColumn("ESMSecureAttachmentConfig", "*"));
			dObj = DataAccessUtil.getInstance().get(query);
			if(dObj.containsTable("ESMSecureAttachmentConfig")){
				Row rowObj = dObj.getFirstRow("ESMSecureAttachmentConfig");
				UpdateQuery uquery = new UpdateQueryImpl("SDeskAttachment");
				uquery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), null, QueryConstants.EQUAL));
				uquery.setUpdateColumn("AUTHENTICATIONID", rowObj.get("AUTHENTICATIONID"));
				ResourcesUtil.getInstance().update(uquery);
			}
		}

	}

	/**
	 * Re-adds the columns of restored additional fields to the list views, choosing the views by
	 * the table prefix the field belongs to.
	 */
	private void addAdditionalFieldIntoMickeyClient() throws Exception{
		ArrayList<String> tableNames = new ArrayList<String>(Arrays.asList("WorkOrder_","WorkLog_Fields","ServiceCatalog_Fields"));
		ArrayList<String> listViewNames = new ArrayList<String>();
		for(String tableName:tableNames){
			SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sqlQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*")); 
			Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),  tableName+"*",QueryConstants.LIKE,false);
			sqlQuery.setCriteria(crit);
			DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
			if(dObj.containsTable("ColumnAliases")){
				listViewNames.clear();
				if("WorkOrder_".equalsIgnoreCase(tableName)){
					listViewNames = new ArrayList<String>(Arrays.asList("RequestsView", "RequesterReqView","ArchiveRequestsView","AssociatedProjectRequests","AssociatedChangeIncidents","AssociatedIncidents"));
				}else if("WorkLog_Fields".equalsIgnoreCase(tableName)){
					listViewNames = new ArrayList<String>(Arrays.asList("WorkLogListView"));
				}else if("ServiceCatalog_Fields".equalsIgnoreCase(tableName)){
					listViewNames = new ArrayList<String>(Arrays.asList("RequestsView", "RequesterReqView","ArchiveRequestsView"));
				}
				Iterator it = dObj.getRows("ColumnAliases");
				while(it.hasNext()){
					Row rowObj = (Row) it.next();
					boolean isDateTime = false;
					// Date/Time fields are added as date columns; the column name serves as both
					// id and label.
					if("Date/Time".equalsIgnoreCase((String)rowObj.get("FIELD_TYPE"))){
						isDateTime = true;
					}
					String columnName = (String) rowObj.get("COLUMNNAME");

					for(int i=0;i<listViewNames.size();i++)
						AdditionalFieldUtil.addColumnToViewConfig(MDHSettings.getInstance().getPortalViewName(listViewNames.get(i)), columnName, columnName, true, isDateTime, false);
				}

			}

		}
	}

	/**
	 * Deals with the schedule names that restoreTableData marked with
	 * "DELETE_THIS_SCHEDULE<oldId>". For each old SWorkOrder id the marker is stripped, and any
	 * schedule still marked is then deleted; all errors are ignored.
	 */
	private void deleteUnwantedSchedule() throws Exception{
		
		try{
			// "ScheduledRequest77DELETE_THIS_SCHEDULE12", where 12 is an exported SWorkOrder id,
			// becomes "ScheduledRequest77" and is kept.
			if((Map)oldVsNewCommonData.get("SWorkOrder")!=null){
				for(String id:(Set<String>) ((Map)oldVsNewCommonData.get("SWorkOrder")).keySet()){
					DataObject dObj = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*DELETE_THIS_SCHEDULE"+id,QueryConstants.LIKE));
					if(dObj.containsTable("Schedule")){
						Iterator it = dObj.getRows("Schedule");
						while(it.hasNext()){
							Row rowObj = (Row) it.next();
							UpdateQuery uquery = new UpdateQueryImpl("Schedule");
							uquery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), rowObj.get("SCHEDULE_NAME"), QueryConstants.EQUAL));
							uquery.setUpdateColumn("SCHEDULE_NAME", ((String)rowObj.get("SCHEDULE_NAME")).split("DELETE_THIS_SCHEDULE")[0]);
							ResourcesUtil.getInstance().update(uquery);
						}
					}
				}
			}

			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*DELETE_THIS_SCHEDULE*",QueryConstants.LIKE));
		}
		catch(Exception e){}
	}
	
	/**
	* Deletes task details, charges and notifications that are no longer linked to a request (or, for charges, to a task).
	*/
	private void deleteUnwantedEntries() throws Exception{
		
		// Each delete is driven by a subquery over the link table, so rows with no link are
		// removed.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
		DerivedColumn column = new DerivedColumn("TASKID", sql);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TaskDetails", "TASKID"), column, QueryConstants.NOT_IN));
		
		sql = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToCharge", "CHARGEID"));
		DerivedColumn column1 = new DerivedColumn("CHARGEID", sql);
	
		SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("TaskToCharge"));
		sql1.addSelectColumn(Column.getColumn("TaskToCharge", "CHARGEID"));
		DerivedColumn column2 = new DerivedColumn("CHARGEID", sql1);
		// A charge is deleted only when it is in neither WorkOrderToCharge nor TaskToCharge.
		Criteria cri = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), column1, QueryConstants.NOT_IN);
		cri = cri.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), column2, QueryConstants.NOT_IN));		
		
		
		
		DataAccessUtil.getInstance().delete(cri);
		
		sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
		sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
		DerivedColumn column3 = new DerivedColumn("NOTIFICATIONID", sql);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), column3, QueryConstants.NOT_IN));
		
	}

    /**
     * Deletes shared-table rows linked to this helpdesk through its link tables, such as comments,
     * notes, external tasks, menu action statuses, executors and approval stages. deleteTableData
     * calls it before clearing tables, because once the link rows are gone these rows could not be
     * found.
     */
    private void removeCommonEntries() throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskToComment"));
        sql.addSelectColumn(Column.getColumn("TaskToComment", "COMMENTID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column = new DerivedColumn("COMMENTID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Comments", "COMMENTID"), column, QueryConstants.IN));
        sql = new SelectQueryImpl(Table.getTable("WorkOrderNotes"));
        sql.addSelectColumn(Column.getColumn("WorkOrderNotes", "NOTESID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column1 = new DerivedColumn("NOTESID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Notes", "NOTESID"), column1, QueryConstants.IN));
        sql = new SelectQueryImpl(Table.getTable("WorkOrderToExternalTasks"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToExternalTasks", "TASKID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column2 = new DerivedColumn("TASKID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ExternalTask", "TASKID"), column2, QueryConstants.IN));
        sql = new SelectQueryImpl(Table.getTable("WorkOrderToMenuActionStatusMapper"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToMenuActionStatusMapper", "ACTION_STATUS_ID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column3 = new DerivedColumn("ACTION_STATUS_ID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("MenuActionStatus", "ACTION_STATUS_ID"), column3, QueryConstants.IN));

        sql = new SelectQueryImpl(Table.getTable("MenuToExecutor"));
        sql.addSelectColumn(Column.getColumn("MenuToExecutor", "EXECUTORID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column4 = new DerivedColumn("EXECUTORID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"), column4, QueryConstants.IN));
        sql = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column5 = new DerivedColumn("APPROVAL_STAGEID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"), column5, QueryConstants.IN));
        // ApprovalDetails is matched with the same stage-id subquery, which is read when that
        // delete runs.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"), column5, QueryConstants.IN));
    }


    /**
     * Removes additional-field columns from the list views and every view related to them, before
     * deleteTableData clears ColumnAliases.
     */
    private void removeAdditionFieldFromMickeyClient() throws Exception {

        SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sqlQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkLog_Fields*", QueryConstants.LIKE, false);
        crit = crit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_*", QueryConstants.LIKE, false));
        crit = crit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", QueryConstants.LIKE, false));
        crit = crit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields*", QueryConstants.LIKE, false));
        sqlQuery.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
        if (dObj.containsTable("ColumnAliases")) {
            ArrayList<String> listViewNames = new ArrayList<String>(
                    Arrays.asList(
                            "RequestsView",
                            "RequesterReqView",
                            "ArchiveRequestsView",
                            "AssociatedProjectRequests",
                            "AssociatedChangeIncidents",
                            "AssociatedIncidents",
                            "WorkLogListView"
                    )); // for finding which views for specific alias(column)
            Iterator it = dObj.getRows("ColumnAliases");
            while (it.hasNext()) {
                Row rowObj = (Row) it.next();
                String columnName = (String) rowObj.get("COLUMNNAME");

                for (int i = 0; i < listViewNames.size(); i++) {
                    String view = listViewNames.get(i);
                    // Column removal runs for every alias in every listed view, even where the
                    // view never held that column.
                    List relatedViews = AdditionalFieldUtil.getRelatedViews(MDHSettings.getInstance().getPortalViewName(view));

                    Iterator viewsIterator = relatedViews.iterator();
                    while (viewsIterator.hasNext()) {
                        String viewName = (String) viewsIterator.next();
                        AdditionalFieldUtil.deleteColumnInMCView(viewName, columnName);
                    }

                }

            }

        }
    }


	
	
	/**
	 * Records the restored WorkOrder maximum and today's date under category InstanceLevelRestore,
	 * inserting or updating the single row. A new row takes its key from tablesVsautoGenValues, so
	 * GlobalConfig must have gone through restoreTableData with a generated key.
	 */
	private void addGlobalConfigEntryForInstaceRestore() throws Exception {
		String category = "InstanceLevelRestore"; //NO I18N
		String parameter = "RequestMaxId"; //NO I18N
		DataObject dObj = null;
		Row row = null;
		SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("GlobalConfig")); //NO I18N
		sqlQuery.addSelectColumn(Column.getColumn("GlobalConfig", "*")); //NO I18N
		sqlQuery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)); //NO I18N
		dObj = DataAccessUtil.getInstance().get(sqlQuery);
		if(!dObj.containsTable("GlobalConfig")) { //NO I18N
			dObj = DataAccessUtil.getInstance().constructDataObject();
			row = new Row("GlobalConfig"); //No I18N
			// The cached value is the next key for GlobalConfig; updateSeqGenState afterwards
			// moves the sequence past it.
			row.set("GLOBALCONFIGID", Long.valueOf(tablesVsautoGenValues.get("GlobalConfig"))); //NO I18N
			row.set("CATEGORY", category); //NO I18N
			row.set("PARAMETER", parameter); //NO I18N
			row.set("PARAMVALUE", maxWorkorderId); //NO I18N
			row.set("DESCRIPTION", LocalDate.now().toString()); //NO I18N
			dObj.addRow(row);
			DataAccessUtil.getInstance().add(dObj);
		} else {
			row = dObj.getFirstRow("GlobalConfig"); //NO I18N
			row.set("DESCRIPTION", LocalDate.now().toString()); //NO I18N
			row.set("PARAMVALUE", maxWorkorderId); //NO I18N
			dObj.updateRow(row);
			DataAccessUtil.getInstance().update(dObj);
		}
		//update the global config seqgenstate ..
		updateSeqGenState("GlobalConfig"); //NO I18N
	}
	
	/**
	 * Points each listed properties file at the custom folder, or at the root for integration, and
	 * then extracts that module's zip.
	 */
	private void moveCustomFolder() throws Exception {
		ArrayList<String> moduleNames = new ArrayList<String>(Arrays.asList("serviceicons", "templateicons", "integration")); // No I18N
		for (String moduleName : moduleNames) {
			moduleName = moduleName+".properties"; // No I18N
			File file = new File(SDDataManager.getInstance().getRootDir() + File.separator + moduleName);
			FileInputStream fis = null;
			try {
				// A missing properties file returns from the method, so names after it in the list
				// are not processed.
				if(!file.exists()) {
					return;
				}
				fis = new FileInputStream(file);
				Properties prop = new Properties();
				// load a properties file
				prop.load(fis);
				if (("integration").equalsIgnoreCase(moduleName.split(".properties")[0])) { 
					prop.setProperty("Path", SDDataManager.getInstance().getRootDir());
				} else {
					prop.setProperty("Path", SDDataManager.getInstance().getRootDir() + File.separator + "custom"); // No I18N
				}
				// save the properties to new file
				try (FileOutputStream fos = new FileOutputStream(SDDataManager.getInstance().getRootDir() + File.separator + moduleName)) {
					prop.store(fos, null);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				closeTheGivenObjects(fis);
			}
			extractZips(moduleName);
		}
	}
	
	/**
	 * Attachments go under fileAttachments, in a folder for this helpdesk on non-IT. Depth 2 makes
	 * renameIDFolders rename the folders two levels below each module.
	 */
	private void moveFileAttachments() throws Exception {
		String attachmentPath = null;
		attachmentPath = getAttachmentPath();
		if (!isITInstance) {
			attachmentPath = attachmentPath + File.separator + "fileAttachments" + File.separator + MDHThreadLocal.getHelpdesk();
		} else {
			attachmentPath = attachmentPath + File.separator + "fileAttachments";
		}
		ArrayList<String> moduleNames = new ArrayList<String>(Arrays.asList("Request", "SRequest", "Conversation", "Task", "note", "notification_template", "Notifications")); //No I18N
		moveFiles(attachmentPath, moduleNames, 2);
	}
	
	/**
	 * Extracts inline images into an instanceRestore staging folder. renameIDFolders then moves
	 * each renamed id folder out into inlineimages/<entity>, and the staging folder is deleted.
	 */
	private void moveInlineImages() throws Exception {
		
		String attachmentPath = SDDataManager.getInstance().getRootDir() + separator + "inlineimages"+separator+"instanceRestore"; //No I18N
		ArrayList<String> moduleNames = new ArrayList<String>();
		for (String folder : inlineImagesEntityMappings.keySet()) {
			// "WorkOrder->task" adds only the WorkOrder root, so each top-level folder is created
			// and handled once.
			folder = folder.split("->")[0];
			if (!moduleNames.contains(folder)) {
				File file = new File(SDDataManager.getInstance().getRootDir() + separator + "inlineimages" + separator + folder); //No I18N
				if (!file.exists()) {
					file.mkdirs();
				}
				moduleNames.add(folder);
			}
		}
		
		moveFiles(attachmentPath, moduleNames, 1);
		deleteDirectory(new File(attachmentPath)); //No I18N
	}
	
	/**
	 * For each module, clears the target folder, points "<module>.properties" at the target path,
	 * extracts its zip there and renames the id folders. Modules without a properties file are
	 * skipped.
	 */
	private void moveFiles(String attachmentPath, List<String> moduleNames, int startDepth) throws Exception {
		File file = new File(attachmentPath); //No I18N
		int current=1;
		if(!file.exists()) {
			file.mkdirs();
		}
		for (String moduleName : moduleNames) {
			// The folder is cleared first so ids left from an earlier restore cannot collide with
			// the renamed ones.
			deleteDirectory(new File(attachmentPath + File.separator + moduleName));
			moduleName = moduleName+".properties"; // No I18N
			file = new File(SDDataManager.getInstance().getRootDir() + File.separator + moduleName);
			FileInputStream fis = null;
			try {
				if(!file.exists()) {
					continue; //No I18N
				}
				fis = new FileInputStream(file);
				Properties prop = new Properties();
				// load a properties file
				prop.load(fis);
				prop.setProperty("Path", attachmentPath); //No I18N
				// save the properties to new file
				try (FileOutputStream fos = new FileOutputStream(SDDataManager.getInstance().getRootDir() + File.separator + moduleName)) {
					prop.store(fos, null);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				closeTheGivenObjects(fis);
			}
			extractZips(moduleName);
			String moduleAttachmentPath = attachmentPath + File.separator + moduleName.split(".properties")[0]; // No I18N
			file = new File(moduleAttachmentPath);
			// The current level starts at 1 and nesting at 0; the module name without
			// ".properties" is also the root key into inlineImagesEntityMappings.
			renameIDFolders(startDepth, current, 0, file, moduleName, moduleName.split(".properties")[0]);
		}
	}
	
	/**
	 *
	 * @param startDepth    depth of the folder to be renamed. 1 for renaming immediate folders under attachment module name. 2 for two levels deep folders.
	 * @param current       current level of the depth
	 * @param count         nesting level of the child entity folders
	 * @param file          folder whose sub folders are processed
	 * @param moduleName    Module Name
	 * @param entityStr     key into inlineImagesEntityMappings for this folder
	 * @throws Exception
	 */
	private void renameIDFolders(int startDepth, int current, int count, File file, String moduleName, String entityStr) throws Exception {
		// Renames each numeric folder at the requested depth to its new id, then recurses into
		// that entity's child folders. Folders above that depth are walked down.
		String[] list = file.list();
		String parentPath = file.getAbsolutePath();
		if (list != null && !(list.length <= 0)) {
			// At the target depth only names made of digits are ids, and other entries are
			// skipped.
			if (startDepth == current) {
				for (String id : list) {
					if (id.matches("[0-9]+")) {
						file = new File(parentPath + File.separator + id);
						String newFilePath = null;
						// Request, note and notification_template folders are named after
						// attachment ids, so SDeskAttachment's map applies; otherwise Notes and
						// comment folders use their tables' maps, and everything else uses the
						// sequence mapping.
						if(("Request".equalsIgnoreCase(moduleName.split(".properties")[0]) || "note".equalsIgnoreCase(moduleName.split(".properties")[0]) || "notification_template".equalsIgnoreCase(moduleName.split(".properties")[0])) //No I18N
								&& oldVsNewCommonData.get("SDeskAttachment")!=null && (((Map)oldVsNewCommonData.get("SDeskAttachment")).get(id)!=null)) { //No I18N
							newFilePath = parentPath + File.separator + (String)((Map)oldVsNewCommonData.get("SDeskAttachment")).get(id);
						} else if(("Notes").equalsIgnoreCase(moduleName) ||("comment").equalsIgnoreCase(moduleName) ) {
							try {
								moduleName= ("comment").equalsIgnoreCase(moduleName)?"Comments":moduleName;
								newFilePath = parentPath + File.separator + (String)((Map)oldVsNewCommonData.get(moduleName)).get(id);
							}catch(Exception e ) {
							}
						} else {
							newFilePath = parentPath + File.separator + getCurrentHelpdeskSequenceId(Long.valueOf(id));
						}
						// For staging folders, "instanceRestore/" is dropped from the target, so
						// renameTo moves the folder into the live tree, replacing any folder
						// already there.
						if (parentPath.contains(separator+"instanceRestore"+separator)) {
							newFilePath = newFilePath.replaceFirst(Pattern.quote("instanceRestore"+separator), "");
							if (new File(newFilePath).exists()) {
								deleteDirectory(new File(newFilePath));
							}
						}
						file.renameTo(new File(newFilePath));
						// Children sit directly under the renamed id folder, so depth and level
						// both go up by one. .../WorkOrder/123/task/45 is handled as
						// WorkOrder/<new 123> and then task/<new 45>.
						String children = inlineImagesEntityMappings.get(entityStr);
						if (children != null) {
							for (String child : children.split("&&")) { //no I18N
								File f = new File(newFilePath + File.separator + child);
								if(f.exists()){
									renameIDFolders(startDepth+1, current+1, count+1, new File(newFilePath + File.separator + child), child, entityStr+"->"+child);
								}
							}
						}
					}
				}
			} else {
				// Above the target depth, every subfolder is descended one level with the same
				// target.
				current += 1;
				for (String subDirName : list) {
					renameIDFolders(startDepth, current, count, new File(parentPath + File.separator + subDirName), moduleName, entityStr);
				}
			}
		}
		
	}
	
	/**
	 * Rewrites one rule criterion and its children in place. The field name decides how ids in
	 * "values" are mapped: users, departments, sites, queues and approval statuses use their maps,
	 * and any other id uses the sequence mapping. "udf_fields.udf_<aliasId>" names get the new
	 * ColumnAliases id.
	 */
	private void updateSeqValueAndAdditionalFieldName(JSONObject criteriaObj) {
		String fieldType =null;
		if(criteriaObj !=null && criteriaObj.has("field")) { //NO I18N
			try {
				String fieldName = criteriaObj.getString("field"); //NO I18N
				if(fieldName != null) {
					// Owner-like user fields, such as requester, editor and created_by, all map
					// through oldVsNewUserids.
					if(("technician").equalsIgnoreCase(fieldName) || ("owner").equalsIgnoreCase(fieldName) || ("created_by").equalsIgnoreCase(fieldName) || ("requester").equalsIgnoreCase(fieldName) || ("editor").equalsIgnoreCase(fieldName)) {
						fieldType="technician"; //NO I18N
					} else if(("department").equalsIgnoreCase(fieldName)) {
						fieldType="department"; //NO I18N
					} else if(("group").equalsIgnoreCase(fieldName) || ("marked_group").equalsIgnoreCase(fieldName)) {
						fieldType="group";//NO I18N
					} else if(("site").equalsIgnoreCase(fieldName)) {
						fieldType="site"; //NO I18N
					} else if(("approval_status").equalsIgnoreCase(fieldName)) {
						fieldType="approval_status"; //NO I18N
					} else if(("assets").equalsIgnoreCase(fieldName)) {
						fieldType="assets"; //NO I18N
					} else if(fieldName.startsWith("resources.qstn")) { //No I18N
						// Resource question criteria are turned into a fixed "description is not"
						// criterion with one value.
						criteriaObj.put("field", "description").put("condition", "is not").put("values", (new JSONArray()).put("Resource Question not available")); //No I18N
					}
				}
				// "udf_fields.udf_301" takes the new id of ColumnAliases 301; a non-numeric suffix
				// throws and the field is left as it was.
				if(fieldName != null && fieldName.startsWith("udf_fields.udf_")) { //No I18N
					String columnAliasID = fieldName.substring(fieldName.lastIndexOf("_")+1,fieldName.length());
					Long.valueOf(columnAliasID);
					String newcolumnAliasID = (String) ((Map)oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID); //No I18N
					String newfieldName = fieldName.replaceAll("_"+columnAliasID, "_"+newcolumnAliasID); //No I18N
					criteriaObj.put("field", newfieldName);
					fieldType = "additionalField"; //No I18N
				}
			}catch(Exception e) {
				//it's not a number. May be String. should continue
			}
		}
		if(criteriaObj.has("values")) { //NO I18N
			JSONArray valueArray = criteriaObj.getJSONArray("values"); //NO I18N
			JSONArray newValueArray = new JSONArray();
			boolean hasJsonArrayValue = false;
			// Asset criteria values are reset to a single null.
			if(("assets").equalsIgnoreCase(fieldType)) { //null value is set for assets
				criteriaObj.put("values", (new JSONArray()).put(JSONObject.NULL)); //No I18N
				valueArray = (new JSONArray()).put(JSONObject.NULL);
				
			}
			for(int f=0; f<valueArray.length();f++ ) {
				try {
					// First tries each value as a JSON object string with an "id", which is
					// replaced in place in valueArray.
					String valueObj = valueArray.getString(f); 
					if(valueObj !=null && !"null".equalsIgnoreCase(valueObj)) { //No I18N
						JSONObject jsonObj = new JSONObject(valueObj);
						if(jsonObj.has("id")) { //NO I18N
							if(fieldType == null) {
								jsonObj.put("id",getCurrentHelpdeskSequenceId(Long.valueOf(jsonObj.getString("id"))).toString()); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} else if(("technician").equalsIgnoreCase(fieldType)) {
								jsonObj.put("id",oldVsNewUserids.get(Long.valueOf(jsonObj.getString("id"))).toString()); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} else if(("department").equalsIgnoreCase(fieldType)) {
								jsonObj.put("id",oldVsNewDeptids.get(Long.valueOf(jsonObj.getString("id"))).toString()); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} else if(("site").equalsIgnoreCase(fieldType)) {
								jsonObj.put("id",oldVsNewSiteids.get(Long.valueOf(jsonObj.getString("id"))).toString()); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} else if(("group").equalsIgnoreCase(fieldType)) {
								jsonObj.put("id",((Map)oldVsNewCommonData.get("QueueDefinition")).get(jsonObj.getString("id"))); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} else if(("approval_status").equalsIgnoreCase(fieldType)) {
								jsonObj.put("id",((Map)oldVsNewCommonData.get("ApprovalStatusDefinition")).get(jsonObj.getString("id"))); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} 
						}
					}
				} catch(Exception e) {
					hasJsonArrayValue = true;
				}
				// Once a value fails to parse as a JSON object, values are read as plain longs and
				// collected into newValueArray; a value that is not a long clears the flag again.
				if(hasJsonArrayValue) {
					try { //it's just jsonARray of long values. Not humongous jsoobject strings
						Long valueObj = valueArray.getLong(f);
						if(valueObj != null) {
							if(fieldType == null) {
								newValueArray.put(getCurrentHelpdeskSequenceId(valueObj));
							} else if(("technician").equalsIgnoreCase(fieldType)) {
								newValueArray.put(oldVsNewUserids.get(valueObj));
							} else if(("department").equalsIgnoreCase(fieldType)) {
								newValueArray.put(oldVsNewDeptids.get(valueObj));
							} else if(("site").equalsIgnoreCase(fieldType)) {
								newValueArray.put(oldVsNewSiteids.get(valueObj));
							} else if(("group").equalsIgnoreCase(fieldType)) {
								newValueArray.put(Long.valueOf((String)((Map)oldVsNewCommonData.get("QueueDefinition")).get(valueObj.toString())));
							} else if(("approval_status").equalsIgnoreCase(fieldType)) {
								newValueArray.put(Long.valueOf((String)((Map)oldVsNewCommonData.get("ApprovalStatusDefinition")).get(valueObj.toString())));
							} 
						}
					} catch(Exception e) {
						hasJsonArrayValue = false;
					}
				}
			}
			// The collected array replaces "values" only when the plain-number path stayed in
			// effect and produced entries.
			if(hasJsonArrayValue && (newValueArray.length()>0)) {
				criteriaObj.put("values", newValueArray);
			}
			
		}
		// Children are nested criteria and get the same rewriting.
		if(criteriaObj.has("children")) { //NO I18N
			JSONArray jsonArray = criteriaObj.getJSONArray("children"); //NO I18N
			for(int i=0; i<jsonArray.length(); i++) {
				updateSeqValueAndAdditionalFieldName(jsonArray.getJSONObject(i)); //NO I18N
			}
		}
	}
	
	 /**
	  * Next OrgRoles id among rows shared by all helpdesks or owned by helpdesk 1; a NULL maximum
	  * reads as 0 and gives 1. Any failure returns 300.
	  */
	 private Long getMaxIdForOrgRolesInITHelpdesk() {
	        ResultSet rs = null;
	        Statement stmt = null;
	        Connection con = null;
	    	try {
	    		con = RelationalAPI.getInstance().getConnection();
	    		stmt = con.createStatement();
	    		// Non-IT restores number OrgRoles rows with a NULL HELPDESKID from this value.
	    		String query = "SELECT MAX(ORGROLEID) AS MAX FROM OrgRoles WHERE HELPDESKID IS NULL OR HELPDESKID = 1";
	    		rs = stmt.executeQuery(query);
	    		if(rs.next()) {
	    			return rs.getLong("max")+1;
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} finally {
	    		closeTheGivenObjects(rs, stmt, con);
	    	}
	    	return 300L;
	    }
	    
	    /**
	     * Moves the IT sequence for OrgRoles.ORGROLEID to that next id; errors are ignored.
	     */
	    private void updateOrgRoleSeqgenState() {
	    	try {
				UpdateQuery uquery = new UpdateQueryImpl("SeqGenState"); //No I18N
					uquery.setCriteria(new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), "OrgRoles.ORGROLEID", QueryConstants.EQUAL)); //No I18N
					uquery.setUpdateColumn("CURRENTBATCHEND", getMaxIdForOrgRolesInITHelpdesk()); //No I18N
					DataAccess.update(uquery);
					} catch (Exception e1) {
						//IGNORE
				}
	    }
	    
	/**
	 * Dynamic columns are not handled here, since dynamic tables come from the rewritten module
	 * XMLs.
	 */
	@Override
	protected void addOrRemoveDynColumnsToList(Map dynamicTablesHM, boolean toAdd) {
		//DO NOTHING
	}

	
	/**
	 * No dynamic columns need to be collected for an instance restore.
	 */
	@Override
	protected List getDynamicColumnList() {
		return new ArrayList(0);
	}

    /**
     * The server keeps its own users, so no super user is set up.
     */
    @Override
	public void populateSuperUser()  {
    	log.log(Level.INFO, "Not supported for Instance import.");
    }

	@Override
	protected void addDynamicColumnTables(List dynamicColumnTables, String dbserver)
			throws Exception {
		log.log(Level.INFO, "Not Needed");
		
	}
	/**
	 * The server and database are already running during an instance restore, so the base class's
	 * reset and start steps are skipped.
	 */
	@Override
	protected void resetMickeyAndDB(String confDir) throws Exception {
		log.log(Level.INFO, "No need to reset the mickey");
	}
	@Override
	protected void initializeMickeyAndDB(String confDir) throws Exception {
		log.log(Level.INFO, " No need to intialize, Already running");
	}
   
	/**
	 * Drops dynamic tables that exist but are not in the restore set, except CMDB module tables
	 * and the listed base field tables. Service and SService tables also lose their "Arc_" tables,
	 * and drop failures are ignored.
	 */
	@Override
	protected void dropExistingDynamicTables(String dbserver, LinkedHashMap dynamicTablesHM, LinkedHashMap exitingDynamicTablesHM)
	{
		ArrayList<String> ignoreDynamicTables = new ArrayList<String>(Arrays.asList("ServiceCatalog_Fields", "SServiceCatalog_Fields", "SWorkOrder_Fields", "SWorkOrder_Multi_Fields", "WorkLog_Fields", "WorkOrder_Fields", "WorkOrder_Multi_Fields"));
		for (Object obj : exitingDynamicTablesHM.keySet())
		{
			String tableName = (String) obj;
			String moduleName = (String) exitingDynamicTablesHM.get(obj);
			if (dynamicTablesHM.containsKey(tableName) || "CMDB".equalsIgnoreCase(moduleName) || ignoreDynamicTables.contains(tableName))
			{
				continue;
			}
			try
			{
				DataAccessUtil.getInstance().dropTable(tableName);
				if (tableName.startsWith("Service") || tableName.startsWith("SService"))
				{
					DataAccessUtil.getInstance().dropTable("Arc_" + tableName);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Loads the module table lists, then returns the MDH tables that TableDetails marks as
	 * created, in TABLE_ORDER. The list is empty when TableDetails is absent.
	 */
	@Override
	protected List getTableList() throws Exception
	{
		exportInstanceUtil.loadModuleSpecificTableList(getImportModuleNames());
		String dbserverName = ConnectionUtil.getActiveDBServer();
		LinkedList<String> tableList = new LinkedList<String>();

		// The table list is checked in both cases, since the adapter may report names lower-cased.
		if (ConnectionUtil.dbAdapter.getTables(con).contains("tabledetails") || ConnectionUtil.dbAdapter.getTables(con).contains("TableDetails"))
		{
			Statement s = null;
			ResultSet rs = null;
			try
			{
				String sql = "";
				// The CREATETABLE flag is compared as true on postgres, as 'true' on mssql and as
				// 1 on other databases.
				if ("postgres".equals(dbserverName))
				{
					sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=true and TABLE_NAME in (" + exportInstanceUtil.getMDHTables() + ") order by TABLE_ORDER";
				}
				else if ("mssql".equals(dbserverName))
				{
					sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE='true' and TABLE_NAME in (" + exportInstanceUtil.getMDHTables() + ") order by TABLE_ORDER";
				}
				else
				{
					sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=1 and TABLE_NAME in (" + exportInstanceUtil.getMDHTables() + ") order by TABLE_ORDER";
				}
				s = con.createStatement();
				rs = s.executeQuery(sql);
				while (rs.next())
				{
					tableList.add(rs.getString(2));
				}
			}
			finally
			{
				closeTheGivenObjects(rs, s);
			}
		}
		return tableList;
	}

	/**
	 * Collects the MDH dynamic tables registered in DynamicTables with their modules. Their rows
	 * for this helpdesk are deleted, and those of the "Arc_" companions for Service tables. Errors
	 * after the query are only logged.
	 */
	@Override
	protected LinkedHashMap getDynamicTableList() throws Exception
	{
		LinkedHashMap dynamicTableVsModuleNames = new LinkedHashMap();
		Statement stmt = null;
		stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT * FROM DynamicTables WHERE TABLENAME IN (" + exportInstanceUtil.getMDHTables() + ")");
		try
		{
			while (rs.next())
			{
				// Columns are read by position: 2 is the table name and 3 the module.
				dynamicTableVsModuleNames.put(rs.getString(2), rs.getString(3));
			}
			// Deleting these rows lets the restored DynamicTables rows take their place.
			Criteria criteria = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), dynamicTableVsModuleNames.keySet().toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
			DataAccess.delete(criteria);

			for (Object obj : dynamicTableVsModuleNames.keySet())
			{
				if (((String) obj).startsWith("Service") || ((String) obj).startsWith("SService") )
				{
					criteria = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), "Arc_" + (String) obj, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
					DataAccess.delete(criteria);
				}
			}
			// DynamicTables itself is added under Asset so it is handled with the dynamic tables.
			dynamicTableVsModuleNames.put("DynamicTables",  "Asset");
		}
		catch (Exception e)
		{
	        log.log(Level.INFO, "e===" + e);
		}
		finally
		{
			closeTheGivenObjects(rs, stmt);
		}
		return dynamicTableVsModuleNames;
	}

	/**
	 * Exported modules are described by their rewritten _backup.xml; others by the live schema.
	 */
	@Override
	protected Map<String, DataDictionary> getModuleVsDataDictionary() throws Exception
	{
		Map<String, DataDictionary> moduleVsDataDic = new HashMap<String, DataDictionary>(4);
		ArrayList<String> modules = new ArrayList<String>(4);
		modules.add("CMDB");
		modules.add("Helpdesk");
		modules.add("HelpDeskDynamic");
		modules.add("Asset");
		ArrayList<String> exportedModules = getExportedModules();
		for (String module : modules)
		{
			// These are the same files that getExportedDynamicTableNames rewrites, so the data
			// dictionary shows the renamed tables.
			if (exportedModules.contains(module))
			{
				moduleVsDataDic.put(module, DataDictionaryParser.getDataDictionary((new File(SDDataManager.getInstance().getRootDir() + File.separator + module + "_backup.xml")).toURI().toURL()));
			}
			else
			{
				moduleVsDataDic.put(module, SchemaBrowserUtil.getDataDictionary(module));
			}
		}
		return moduleVsDataDic;
	}

	/**
	 * Registers the renamed dynamic tables in DynamicTables for this helpdesk, replacing earlier
	 * rows, and clears this helpdesk's ColumnAliases for them. IT skips its base field tables,
	 * which already exist.
	 */
	@Override
	protected LinkedHashMap dynamicTablesList(String dbserver) throws Exception
	{
		LinkedHashMap<String,String> dynamicTableNamesVsModuleName = getExportedDynamicTableNames();

		Criteria criteria = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), dynamicTableNamesVsModuleName.keySet().toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		DataAccess.delete(criteria);

		DataObject dObj = DataAccess.constructDataObject();
		ArrayList<String> ignoreDynamicTables = new ArrayList<String>() ;
		// Only IT skips these names; non-IT gets suffixed copies registered.
		if(isITInstance){
			ignoreDynamicTables =new ArrayList<String>(Arrays.asList("ServiceCatalog_Fields", "SServiceCatalog_Fields", "SWorkOrder_Fields", "SWorkOrder_Multi_Fields", "WorkLog_Fields", "WorkOrder_Fields", "WorkOrder_Multi_Fields"));
		}
				
		for(String dynamicTableName: dynamicTableNamesVsModuleName.keySet()){
			if (ignoreDynamicTables.contains(dynamicTableName))
			{
				continue;
			}
			Row row = new Row("DynamicTables");
			row.set("TABLENAME", dynamicTableName);
			row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			row.set("MODULE", dynamicTableNamesVsModuleName.get(dynamicTableName));
			dObj.addRow(row);
		}
		DataAccess.add(dObj);

		// Old aliases of these tables go so restored ColumnAliases rows do not duplicate them.
		criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), dynamicTableNamesVsModuleName.keySet().toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		DataAccess.delete(criteria);
		
		// This put also lands in the cached tableNameVsModuleName map that
		// getExportedDynamicTableNames returns.
		dynamicTableNamesVsModuleName.put("DynamicTables", "Asset");
		return dynamicTableNamesVsModuleName;
	}

	/**
	 * Deletes this helpdesk's rows from each table in reverse list order, skipping shared tables.
	 * The WHERE clause joins the helpdesk criteria, the nullable-parent chain on IT and any
	 * special criteria for the table. SelectQuery rows referenced by deleted rows are removed
	 * after them, and auto-commit is on during the loop and restored at the end.
	 */
	@Override
	protected void deleteTableData(String dbserver,List delTables) throws Exception
	{ 
		Statement stmt = null;
		Boolean oldAutoCommitBoolean = con.getAutoCommit();
		try {
			removeAdditionFieldFromMickeyClient();
			removeCommonEntries();
			// View columns and shared link data are removed first, because they are found through
			// rows this loop deletes.
			con.setAutoCommit(true);
			String deleteQuery = null;
			String deleteTableName = null; 
			int size = delTables.size();   
			// About fifty "=" marks are logged as progress; with fewer than fifty tables the
			// divider is 0, and fifty marks are logged at the end.
			int divider = size / 50;  
			stmt = con.createStatement();
			String deleteStr = "DELETE FROM ";
			Map<String, String> specialHandlingTables=exportInstanceUtil.getSpecialTableVsCriteria(); 
			ArrayList<String> ignoreTableList = new ArrayList<String>(Arrays.asList("InternalCIType","DynamicTables"));
			for (int i = size - 1; i >= 0; i--) {
				deleteTableName = (String)delTables.get(i);
				if(divider != 0 && i % divider == 0){
					log.log(Level.INFO, "=");
				}
				// Shared tables, InternalCIType and DynamicTables keep their rows, except
				// AttachmentAuthConfig, which is cleared.
				if((exportInstanceUtil.getCommonTableNames().contains(deleteTableName) || ignoreTableList.contains(deleteTableName) ) && !("AttachmentAuthConfig".equalsIgnoreCase(deleteTableName)) ){
					continue;
				}
				Criteria mdhCriteria = MDHSettings.getInstance().updateHelpdeskCriteria(deleteTableName,false);
				
				// On IT, attachments without a HELPDESKID lose their authentication link first;
				// correctGlobalConfigValues sets it again later.
				if(isITInstance && "SDeskAttachment".equalsIgnoreCase(deleteTableName)){
					UpdateQuery uquery = new UpdateQueryImpl("SDeskAttachment");
					uquery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), null, QueryConstants.EQUAL));
					uquery.setUpdateColumn("AUTHENTICATIONID",null);
					ResourcesUtil.getInstance().update(uquery);
				}	
				String criteriaStr = "";
				if(mdhCriteria != null){
					criteriaStr = criteriaStr+"("+mdhCriteria.toString()+")";
				}
				// On IT, tables with a recorded nullable parent chain also get the subquery
				// condition from updateNullableMDHCriteria.
				if(isITInstance){
					if(childVsParentRefNullableMDH.keySet().contains(deleteTableName)){
					String nullableMDHCriteria = updateNullableMDHCriteria(deleteTableName,null);
				        if(nullableMDHCriteria!=null){
					    criteriaStr = (criteriaStr!=null && !criteriaStr.isEmpty()) ?criteriaStr+" AND "+nullableMDHCriteria:nullableMDHCriteria;
				        }
					}

				}
				// SDeskAttachment ignores its special criteria here.
				String specialCriteria = specialHandlingTables.get(deleteTableName);
				if(!"SDeskAttachment".equalsIgnoreCase(deleteTableName)&&specialCriteria != null && !"".equalsIgnoreCase(specialCriteria)){
					criteriaStr = (criteriaStr!=null && !criteriaStr.isEmpty()) ? criteriaStr+" AND "+ specialCriteria : specialCriteria;
				}
				
				deleteQuery = deleteStr + deleteTableName + ((criteriaStr != null && !criteriaStr.isEmpty()) ? " WHERE "+criteriaStr: "");
				ArrayList<Long> usedQueryIds = null;
				ResultSet rs	=	null;
				try{
					// Query ids referenced by rows about to be deleted are read first, since they
					// cannot be found afterward.
					String selectQueryChildColumnName = getSelectQueryChildColumn(deleteTableName);
					if(selectQueryChildColumnName != null){
						rs = stmt.executeQuery("SELECT " + selectQueryChildColumnName + " FROM " + deleteTableName + " WHERE "+ selectQueryChildColumnName  + " IS NOT NULL AND " + mdhCriteria);
						usedQueryIds = new ArrayList<Long>(0);
						while(rs.next()){
							usedQueryIds.add(rs.getLong(selectQueryChildColumnName));
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
					throw e;
				}finally{
					closeTheGivenObjects(rs, null);
				}
				
				try {
					// AttachmentAuthConfig rows referenced by this helpdesk's
					// ESMSecureAttachmentConfig are deleted before that table, while the ids can
					// still be read.
					if("ESMSecureAttachmentConfig".equalsIgnoreCase(deleteTableName)){
						stmt.executeUpdate(" DELETE FROM AttachmentAuthConfig WHERE ( ID IN ( SELECT AUTHENTICATIONID FROM ESMSecureAttachmentConfig WHERE HELPDESKID = " + MDHThreadLocal.getHelpdesk() + ") )");
					}
					stmt.executeUpdate(deleteQuery);
                    // The collected ids are joined into an IN list: "[4, 9]" becomes "4,9".
                    if(usedQueryIds != null && usedQueryIds.size() > 0){
                    	String usedSelectQueryIds = usedQueryIds.toString();
                    	stmt.executeUpdate(deleteStr + "SelectQuery WHERE QUERYID in ("+ usedSelectQueryIds.substring(1, usedSelectQueryIds.length() - 1).replaceAll(",( )*", ",") +")" );
                    }
				} catch (SQLException e) {
					e.printStackTrace();
					log.log(Level.INFO, (e.getMessage() + " : " + deleteQuery + "\n"));
					restoreUtil.writeToLog("\n******************Error occurred while deletion of all the table,\n"
							+ " Note: Reinitialize, start and stop the application and perform the restore*************\n");
					throw e;
				}
			}
			// With fewer than fifty tables no marks were logged in the loop, so fifty are logged
			// here.
			if (divider == 0) {
				for(int i = 0; i < 50; i++){
					log.log(Level.INFO, "=");
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			con.setAutoCommit(oldAutoCommitBoolean);
			closeTheGivenObjects(stmt);	
		} 
	}
	
	/**
	 * Reads each table's exported .sql parts and turns every data line into an INSERT with ids
	 * mapped to this helpdesk. Primary keys are renumbered from the table's generator, and tagged
	 * or foreign key columns are mapped through the user, site, department and common-data maps or
	 * the sequence mapping. Rows matching existing shared rows are skipped but mapped, and text
	 * columns get table-specific rewriting. Statements run in batches of about ten kilobytes.
	 */
	@Override
	protected void restoreTableData(List<String> tables, HashMap dynamicTablesHM, String path, List dynamicTableList, String dbserver, long buffer_size, Statement stmt) throws Exception {
		BufferedReader fileReader = null;
		try {
			DataObject dObject = DataAccess.constructDataObject();
			// A non-IT restore of a helpdesk "1" backup also reads BusinessService, whose CIIDs
			// become ServicesCI rows below; this is not done in the dynamic-table pass or for the
			// TableDetails list.
			if (!isITInstance && "1".equalsIgnoreCase(oldHelpDeskId) && dynamicTablesHM == null && !tables.contains("TableDetails")) {
				tables.add("BusinessService");
			}

			// WorkOrderHistoryDiff column names whose PREV_VALUE and CURRENT_VALUE hold ids that
			// must be mapped.
			ArrayList<String> workorderHistoryColumnNames = new ArrayList<String>(Arrays.asList(new String[] {"SERVICEID", "OWNERID", "REQUESTTYPEID", "TaskID", "PRIORITYID", "IMPACTID", "Chargeid", "STATUSID", "MODEID", "LINKEDWORKORDERID", "EDITING_STATUS", "QUEUEID", "SLAID", "TEMPLATEID", "ITEMID", "COPY", "URGENCYID", "Technicianid", "CATEGORYID", "SUBCATEGORYID", "CLOSURECODEID", "LEVELID", "SITEID", "DEPTID"}));
			for (String table : tables) {
				int fileIdx = 0;
				boolean isRecursive = false;
				// A table may be split into "<name>.sql", "<name>_1.sql", "<name>_2.sql" and so
				// on; the do-while reads parts until the next one is missing.
				String fileName = getExportedFileForTable(table, path, ".sql");
				// Index 0 lists the common-data foreign key columns and index 1 the MDH ones;
				// getNewDataValueForTable gets isfortableHierarchy true only for index 1.
				ArrayList<String> fkColumnDetails[] = new ArrayList[] {exportInstanceUtil.getTableVsCommonDataColumns().get(table), exportInstanceUtil.getMdhTableFKColDetails().get(table)};
				Long autogen = null;
				Long orgRoleAutoGen = null;
				// autogen and orgRoleAutoGen are declared per table, outside the part loop, so
				// numbering continues across its parts.
				do {
					fileReader = getReaderForFile(fileName);
					String header = "";
					if (fileReader == null) {
						log.log(Level.INFO,"Can't find any row in this table :: " + table);
						break;
					}
					header += fileReader.readLine();
					// An empty file makes readLine return null, which the concatenation turns into
					// "null", so both cases are checked.
					if (!header.isEmpty() && !("null".equalsIgnoreCase(header))) {

						// When dynamicTablesHM is given, tables listed in dynamicTableList, except
						// DynamicTables, are skipped.
						if (dynamicTablesHM != null && dynamicTableList.contains(table.toLowerCase()) && !("DynamicTables".equalsIgnoreCase(table))) {
							closeTheGivenObjects(fileReader);
							break;
						}
						// The table is logged and the status file updated only for its first part.
						if (!isRecursive) {
							restoreUtil.writeToLog("\n" + table);
							try {
								restoreUtil.updateStatusFile("updatecurrenttable", table);
							} catch (Exception e) {
								restoreUtil.writeToLog("Exception while trying to update status file : "+e.getMessage());
							}
						}
						Map<String, ArrayList<Long>> columnDetails = new HashMap<>();

						//get columns list from this file without #TABLENAME
						header = header.substring(header.indexOf("(") + 1, header.length());
						// Leaves just the column list, for example
						// "ID#AUTOID,NAME,HELPDESKID#HELPDESK".
						header = header.substring(0, header.lastIndexOf(")"));
						// Tag positions must be read before the tags are stripped below.
						processHeaders(header, columnDetails, table.toLowerCase());

						String[] headerColumnNames = null;
						// Stripping the tags leaves plain column names for the INSERT and for name
						// lookups.
						header=header.replaceAll("#HELPDESK|#USER|#DEPT|#SITE|#TECH|#AUTOID|#NUMBER|#SELECTQUERY|#COMMONCOLUMNID","");
						if("postgres".equals(ConnectionUtil.getActiveDBServer())){
							header = header.replaceFirst("OFFSET#OFFSET", "\"OFFSET\"");//OFFSET is a keyword in postgres, so it is quoted
						}
						if (fkColumnDetails[0] != null || fkColumnDetails[1] != null) { //to find some tables where insertion can happen only after changing the foreign key data
							headerColumnNames = header.split(",");
						}

						// pkColIdx is 0-based, while idx in the row loop is 1-based, hence the
						// comparisons with pkColIdx+1.
						int pkColIdx = -1;
						String colNames[] = header.split(",");
						String pkColumn = getIdentifierColumn(table);
						for (int i = 0; i < colNames.length; i++) {
							if (colNames[i].equals(pkColumn)) {
								pkColIdx = i;
								break;
							}
						}
						if (headerColumnNames == null) {
							headerColumnNames = header.split(",");
						}

						// Loads the allowed field and criteria ids before rule value rows are
						// read.
						if ("RuleActionFieldsMap".equalsIgnoreCase(table) || "RuleCriteriaFieldValues".equalsIgnoreCase(table) ) {
							getRuleFormFieldObj();
						}
						// New keys are generated for non-MDH tables with an identifier, tables
						// with special delete criteria, and OrgRoles. The first value comes from
						// the generator once per table and is then counted up per row: from 1001,
						// three rows get 1001, 1002 and 1003, and 1004 is stored back after the
						// table.
						if ( (pkColumn != null && (!(MDHSettings.getInstance().isMDHTableForInstanceBackup(table)) || exportInstanceUtil.getSpecialTableVsCriteria().keySet().contains(table))) || "OrgRoles".equalsIgnoreCase(table)) {
							try {
								if(!tablesVsautoGenValues.containsKey(table)){
									Row row = new Row(table);
									DataObject dObj = DataAccess.constructDataObject();
									dObj.addRow(row);
									DataAccess.fillGeneratedValues(dObj);
									tablesVsautoGenValues.put(table, dObj.getFirstValue(table, pkColumn).toString());
								}
								autogen =  Long.valueOf(tablesVsautoGenValues.get(table));
							} catch (Exception e) {
								log.log(Level.INFO,"Unable to generate new max id for the table : " + table + " pkcolumn :" + pkColumn);
							}
							
							// to find max id for orgroles in ITHD to assign ID to the exported (OrgRoles) rows
							if (!isITInstance && "OrgRoles".equalsIgnoreCase(table)) {
								orgRoleAutoGen = getMaxIdForOrgRolesInITHelpdesk();
							}
						}

						header = "INSERT INTO " + table + " ( " + header + " ) VALUES \n";
						String line = fileReader.readLine();
						long bufferSize = 10240, sizeInBytes = 0, completedCharCount = 0, linesAddedInBatch = 0;

						// To update the unique key columns for common table //
						if (exportInstanceUtil.getCommonTableNames().contains(table)) {
							// Common tables match existing rows by one unique key column: the
							// first single-column key, or else the first column of the last key
							// checked. Keys (A,B) and (C) give C, while (A,B) and (D,E) give D.
							TableDefinition tableObj = (TableDefinition) MetaDataUtil.getTableDefinitionByName(table);
							List<UniqueKeyDefinition> ukdList = tableObj.getUniqueKeys();
							if (ukdList != null && ukdList.size() > 0) {
								UniqueKeyDefinition ukd = ukdList.get(0);
								for (int i=1;i<ukdList.size() && ukd.getColumns().size()!=1;i++) {
									ukd = ukdList.get(i);
								}
								commonTableUKColumns.put (table, new ArrayList<String>(Arrays.asList(new String[] {(String) ukd.getColumns().get(0)})));
							}
						}
						Row newBaseElementRow = null;
						// The loop runs once more after the last line while a batch is pending, so
						// the final statements are flushed.
						while (line != null || sizeInBytes > 0) {
							long idx = 1;//column index
							if (line != null) {
								StringBuffer value = new StringBuffer();
								value.append("(");
								//remove starting getting table name
								line = line.substring(line.indexOf("(") + 1, line.length());
								// A data line holds the numeric columns, then
								// ",#MDHNUMBERENDSHERE#,", then text columns separated by ",
								// ##MDH##". Only the numeric part is split here, and column
								// positions count on into the text part.
								String[] columnValues = line.split(",#MDHNUMBERENDSHERE#,")[0].split(",");
								boolean ignoreThisRow = Boolean.FALSE;
								String pkColumnNewValue = "";

								//Rule Field
								boolean replaceRuleFieldValues = true;
								if ("BaseElement".equalsIgnoreCase(table)) {
									newBaseElementRow = new Row(table);
								}
								// Each numeric column is either given a new key, mapped as a user,
								// site, department or helpdesk id, resolved as a foreign key, or
								// mapped by its sequence or common tag.
								for (String colValue : columnValues) {
									colValue = colValue.trim();
									// The key column takes the next generated value whatever the
									// old value was.
									if (autogen != null && idx == pkColIdx+1) { //if pk column
										/*
										 * Getting the eligible autogen id for orgrole based on the helpdeskid value. If helpdeskid is 
										 * null then using orgrole autogen iterator else iterating on autogen. 
										 * */
										if (!isITInstance && "OrgRoles".equalsIgnoreCase(table)) {
											// OrgRoles rows with a NULL HELPDESKID are numbered
											// from the shared range, and the others from this
											// table's generator.
											String helpdeskValue = columnValues[Arrays.asList(headerColumnNames).indexOf("HELPDESKID")]; // get the HELPDESKID value
											if (helpdeskValue != null && "NULL".equalsIgnoreCase(helpdeskValue.trim())) { // if helpdeskvalue is null then use other helpdesk autogen  
												colValue = String.valueOf(orgRoleAutoGen);
												orgRoleAutoGen++;
											} else {// assign the auto id for other
												colValue = String.valueOf(autogen);
												autogen++;
											}
										} else {
											colValue = String.valueOf(autogen);
											autogen++;
										}
									} else if (!(colValue.equals("NULL"))) { //if not PK column change the foreign key values
										if ("PortalTechnicians".equalsIgnoreCase(table) && "ID".equalsIgnoreCase(headerColumnNames[(int) idx-1])) { // In PT, reuse the PortalUsers id of the mapped user and skip the row if that technician already exists
											String oldId = colValue;
											// Looks at the following column, expected to be
											// USERID, finds this helpdesk's PortalUsers ID for the
											// mapped user and skips the row if that technician
											// already exists.
											if ("USERID".equalsIgnoreCase(headerColumnNames[(int) idx])) {
												String userid = columnValues[(int) idx].trim();
												Object newUserId = oldVsNewUserids.get(Long.valueOf(userid));
												Statement smt = null;
												ResultSet rs = null;
												ResultSet technicianRs = null;
												try {
													smt = con.createStatement();
													String query = "SELECT ID FROM PortalUsers WHERE USERID = " + newUserId + " AND HELPDESKID = " +  MDHThreadLocal.getHelpdesk();
													rs = smt.executeQuery(query);
													while(rs.next()) {
														colValue = rs.getString("ID");
													}
													// colValue keeps the old ID when no PortalUsers row
													// is found.
													if (colValue != null) {
														query = "SELECT ID FROM PortalTechnicians WHERE ID = " + colValue;
														technicianRs = smt.executeQuery(query);
														if (technicianRs.next()) {
															ignoreThisRow = Boolean.TRUE;
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												} finally {
													closeTheGivenObjects(rs, technicianRs, smt);
												}
												// The technician id map is recorded whether or not
												// the row is skipped.
												Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
												if (values == null) {
													values = new HashMap<String, String>(1);
												}
												if (!values.containsKey(oldId)) {
													values.put(oldId, colValue);
													oldVsNewCommonData.put(table, values);
												}
											}
										} else if (columnDetails.get("USERIDX").contains(idx)) { // UserIdx columns
											// Users missing from oldVsNewUserids fall back to the
											// column's foreign key lookup.
											Object newId = oldVsNewUserids.get(Long.valueOf(colValue));
											if(newId == null) {
												newId = getNewDataValueForTable(table, colValue.trim(), headerColumnNames[(int) idx-1], false);// non pk col data       
											}
											colValue = newId.toString();//User table to User table id value change
										} else if (columnDetails.get("SITEIDX").contains(idx)) {
											colValue = oldVsNewSiteids.get(Long.valueOf(colValue)).toString();//Site id value change
										} else if (columnDetails.get("DEPTIDX").contains(idx)) {
											colValue = oldVsNewDeptids.get(Long.valueOf(colValue)).toString();//Department id value change
										} else if (columnDetails.get("PORTALIDX").contains(idx)) {
											colValue = MDHThreadLocal.getHelpdesk().toString();//To change the helpdesk id
										} else {
											// Untagged columns, and tagged ones not handled above,
											// are resolved through the foreign key details of the
											// table.
											Boolean hasDataInParentTable = Boolean.FALSE;
											if (headerColumnNames!=null) {
												String columnName = headerColumnNames[(int) idx-1];
												// WorkOrder CIID and ENCRYPTEDURLID, and
												// NotificationToDesc ATTACHMENTID, are set to NULL;
												// AaaRole SERVICE_ID keeps its value.
												if ("WorkOrder".equalsIgnoreCase(table) && ("CIID".equalsIgnoreCase(columnName) || "ENCRYPTEDURLID".equalsIgnoreCase(columnName))) {
													colValue = "NULL";
													hasDataInParentTable = Boolean.TRUE;
												} else if ("NotificationToDesc".equalsIgnoreCase(table) && "ATTACHMENTID".equalsIgnoreCase(columnName)) {
													colValue = "NULL";
													hasDataInParentTable = Boolean.TRUE;
												} else if ("AaaRole".equalsIgnoreCase(table) && "SERVICE_ID".equalsIgnoreCase(columnName)) {// Service id of users shouldn't be considered.
													hasDataInParentTable = Boolean.TRUE;
												}
												/* If there is no entry in common table then corresponding entry in other table will not be available so ignoring the row */
												else {
													// The first list with this column decides. A mapped
													// value is used, and an unmapped one drops the row
													// and its key mapping unless the column is
													// COMMONCOLUMNID-tagged or the table is
													// InternalCIType.
													for (int i=0;i<fkColumnDetails.length;i++) { // to check whether column is fK column
														ArrayList<String> fkCols = fkColumnDetails[i];
														if (fkCols != null && fkCols.contains(columnName)) {
															// For a SDAuthorizedRole ACCOUNT_ID, a null result
															// drops the row (next step).
															String ret = getNewDataValueForTable(table, colValue.trim(), columnName, (i==1));
															
															// SDAuthorizedRole entries whose account id has no corresponding value in the Account table are ignored.
															if ("SDAuthorizedRole".equalsIgnoreCase(table) && "ACCOUNT_ID".equalsIgnoreCase(columnName) && ret == null) {
																log.log(Level.INFO,"Can't find the Account id " + table + " " + colValue.trim());
																ignoreThisRow = Boolean.TRUE;
																hasDataInParentTable = Boolean.TRUE;
																break;
															}
															else if (ret != null) {
																colValue = ret;
																hasDataInParentTable = Boolean.TRUE;
																break;
															} else if (!(columnDetails.get("COMMONIDX").contains(idx)) && !("InternalCIType".equalsIgnoreCase(table))) {
																ignoreThisRow = Boolean.TRUE;
																hasDataInParentTable = Boolean.TRUE;
																Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
																if (values != null) {
																	values.remove(columnValues[pkColIdx].trim());
																}
																break;
															}
														}
													}
												}
											}

											// Values not resolved as foreign keys fall back to
											// their tag: SEQIDX uses the sequence mapping and
											// COMMONIDX the next shared id.
											if (!hasDataInParentTable) {
												if (columnDetails.get("SEQIDX").contains(idx)) {//SequenceIdx columns
													colValue = getCurrentHelpdeskSequenceId(Long.valueOf(colValue)).toString();//To change the com.adventnet.servicedesk.workorder.SequenceId columns ID
												} else if (columnDetails.get("COMMONIDX").contains(idx)) {//CommonIdx columns
													colValue = getSequenceForCommonColumn(Long.valueOf(colValue), table).toString();//To change the common table columns ID
												} else if (!(columnDetails.get("NORMALIDX").contains(idx)) && Long.valueOf(colValue) <= 100000000L) {
													log.log(Level.INFO,"Can't FIND TYPE but not new ID : " + table +" "+idx);
												}
											}
										}
									}
									
									// BaseElement CIID and IMPACTID go into a Row added through
									// DataAccess after the table; a NULL IMPACTID becomes Java
									// null.
									if ("BaseElement".equalsIgnoreCase(table) && ("CIID".equalsIgnoreCase(headerColumnNames[(int) idx-1]) || "IMPACTID".equalsIgnoreCase(headerColumnNames[(int) idx-1]))) {
										if ("IMPACTID".equalsIgnoreCase(headerColumnNames[(int) idx-1]) && "NULL".equalsIgnoreCase(colValue)) {
											colValue = null;
										}
										newBaseElementRow.set(headerColumnNames[(int) idx-1], colValue);
									} 
									else if("AaaImpliedRole".equalsIgnoreCase(table)) { // Checks whether its ignorable row or not
										// Implied roles of a role that matched an existing AaaRole
										// are dropped, so AaaRole must be restored first.
										String columnName = headerColumnNames[(int) idx-1];
										if("ROLE_ID".equalsIgnoreCase(columnName) && existingRoleIds.contains(colValue)) {
											ignoreThisRow = Boolean.TRUE;
										}
									}
									//Rule Field
									else if ("RuleActionFieldsMap".equalsIgnoreCase(table) && "FIELDID".equalsIgnoreCase(headerColumnNames[(int) idx-1])) {
										// Field ids outside the allowed list keep their rule
										// values unchanged.
										if(!allowedFieldIdsToChangeValue.contains(colValue)) {
											replaceRuleFieldValues = false;
										}
									}
									else if ("RuleCriteriaFieldValues".equalsIgnoreCase(table) && "RULECRITERIAID".equalsIgnoreCase(headerColumnNames[(int) idx-1])) {
										if(!allowedRuleCriteriaIdsToChangeValue.contains(colValue)) {
											replaceRuleFieldValues = false;
										}
									}
									
									// On non-IT, a BusinessService CIID becomes a row of this
									// helpdesk's ServicesCI table, and the row itself is not
									// inserted.
									if (!isITInstance && "BusinessService".equalsIgnoreCase(table) && "CIID".equalsIgnoreCase(headerColumnNames[(int) idx-1])) {
										Row rowObj = new Row(MDHSettings.getInstance().getDynamicTableName("ServicesCI"));
										rowObj.set("CIID" , colValue);
										dObject.addRow(rowObj);
										ignoreThisRow = true;
									}
									// The first mapping recorded for an old key wins, even when
									// the same key appears again.
									if (idx == pkColIdx+1) {
										Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
										if (values == null) {
											values = new HashMap<String, String>(1);
										}
										if (!values.containsKey(columnValues[(int) idx-1].trim())) {
											values.put(columnValues[(int) idx-1].trim(), colValue);
											oldVsNewCommonData.put(table, values);
										}
										pkColumnNewValue = colValue;
									}
									// A dropped row stops reading columns, except for
									// InternalCIType, which is still read in full so it can be
									// matched by name.
									if (ignoreThisRow && !("InternalCIType".equalsIgnoreCase(table))) {
										break;
									}
									value.append(colValue + ",");
									idx++;
								}

								// BaseElement rows are written only through the collected
								// DataObject.
								if ("BaseElement".equalsIgnoreCase(table)) { 
									dObject.addRow(newBaseElementRow);
									ignoreThisRow = true;
								}
								
								// The text part is split into its columns so they can be read by
								// name and rewritten.
								String[] textColumnValues = line.split(",#MDHNUMBERENDSHERE#,")[1].toString().split(", ##MDH##");
								Criteria criteria = null;
								//Special Handling
								String specialHandlingColumnValue = "";
								String StringValue = null;
								String valueType=null;
								String backupValue=null;

								// Scheduler tables are not matched by unique key, even when a key
								// was recorded for them.
								ArrayList<String> ignoretableList = new ArrayList<String>(Arrays.asList(new String[] {"Scheduled_Task", "Task_Input", "Schedule", "Periodic", "Composite", "Calendar"}));
								// Saves the 1-based position of the first text column, because idx
								// keeps counting through the text columns.
								int numberindx = (int) idx;
								for (String columnValue : textColumnValues) {
									// For shared tables, each unique key column adds a
									// case-insensitive equality to criteria, used to find a
									// matching existing row.
									if (commonTableUKColumns.get(table) != null && commonTableUKColumns.get(table).size() > 0
											&& !(ignoretableList.contains(table))) {
										String columnName = headerColumnNames[(int) idx-1];
										if (commonTableUKColumns.get(table).contains(columnName)) {
											// The last column drops two trailing characters; a
											// non-NULL value is then processed and its leading
											// quote and trailing quote are removed.
											columnValue = columnValue.replaceAll(" ##MDH##","");
											if(headerColumnNames.length == idx) {
												columnValue = columnValue.substring(0, columnValue.length()-2);
											}
											if (!"NULL".equalsIgnoreCase(columnValue.trim())) {
												columnValue = preProcessTheQuery(", " + columnValue, table, ConnectionUtil.getActiveDBServer());
												columnValue = columnValue.replaceAll(", N'", ", '");
												columnValue = columnValue.replace(", '", "");
												columnValue = columnValue.trim();
												columnValue = columnValue.substring(0, columnValue.length()-1);//to remove the ending single quote
											}
											columnValue = columnValue.trim();
											// Doubled quotes are unescaped and "NULL" becomes null
											// before matching.
											columnValue = columnValue.replaceAll("''", "'");
											if ("NULL".equalsIgnoreCase(columnValue.trim())) {
												columnValue = null;
											}
											
											//to get dynamic table name if it is in DynamicTables Table
											if ("DynamicTables".equalsIgnoreCase(table)) {
												// DynamicTables names are matched under their new
												// names.
												String oldColumnValue = columnValue;
												columnValue = getDynamicTableName(columnValue);
												if (oldColumnValue != null && oldColumnValue.equalsIgnoreCase(columnValue)) {
												}
											} else if ("InternalCIType".equalsIgnoreCase(table)) {
												// Service CI type names differ between IT and non-IT
												// helpdesks, so they are swapped to match the
												// target's names.
												if ((!(isITInstance) && ("IT Service".equalsIgnoreCase(columnValue) || "Business Service".equalsIgnoreCase(columnValue) ))) {//To map IT CITypes to Services while restoring into a non-IT helpdesk
													columnValue = "Services";
												} else if (isITInstance && "Services".equalsIgnoreCase(columnValue)) {//To handle CIType while restoring into an IT helpdesk
													columnValue = "IT Service";
												}
											}
											criteria = (criteria == null) ? new Criteria(Column.getColumn(table, columnName), columnValue, QueryConstants.EQUAL,Boolean.FALSE): criteria.and(new Criteria(Column.getColumn(table, columnName), columnValue, QueryConstants.EQUAL,Boolean.FALSE));
										}
									} else if (specialHandlingColumns.get(table) != null) {
										// Captures the special column's unquoted value, and
										// Transition_Mandatefields OPTIONAL_FIELDS and
										// WFFieldUpdateAction FIELD_VALUE as well. Later matching
										// columns overwrite earlier ones in
										// specialHandlingColumnValue.
										String columnName = headerColumnNames[(int) idx-1];										
										if(columnName.equalsIgnoreCase(specialHandlingColumns.get(table)) || ("Transition_Mandatefields".equalsIgnoreCase(table) && "OPTIONAL_FIELDS".equalsIgnoreCase(columnName)) || ("WFFieldUpdateAction".equalsIgnoreCase(table) && "FIELD_VALUE".equalsIgnoreCase(columnName))){
											columnValue = columnValue.replaceAll(" ##MDH##","");
											if(headerColumnNames.length == idx) {
												columnValue = columnValue.substring(0, columnValue.length()-2);
											}
											if (!"NULL".equalsIgnoreCase(columnValue.trim())) {
												columnValue = preProcessTheQuery(", " + columnValue, table, ConnectionUtil.getActiveDBServer());
												columnValue = columnValue.replaceAll(", N'", ", '");
												columnValue = columnValue.replace(", '", "");
												columnValue = columnValue.trim();
												columnValue = columnValue.substring(0, columnValue.length()-1);//to remove the ending single quote
											}
											specialHandlingColumnValue = columnValue.trim();

											// Only general and request tasks are restored; other
											// tasks are dropped with their key mapping.
											if ("TaskDetails".equalsIgnoreCase(table)) {
												if (!("general".equalsIgnoreCase(specialHandlingColumnValue)) && !("request".equalsIgnoreCase(specialHandlingColumnValue))) {
													ignoreThisRow = Boolean.TRUE;
													Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
													if (values != null) {
														values.remove(columnValues[pkColIdx].trim());
													}
												}
											}//Lifecycle import 
											else if ("Transition_Mandatefields".equalsIgnoreCase(table) && "OPTIONAL_FIELDS".equalsIgnoreCase(columnName)) {
												// StringValue takes the text part with the udf names
												// in OPTIONAL_FIELDS rewritten; the
												// Transition_Mandatefields branch below applies the
												// second change to it.
												String lifeCycleJsonStr = specialHandlingColumnValue;
												StringValue = line.split(",#MDHNUMBERENDSHERE#,")[1];
												StringValue = StringValue.replaceAll("##MDH##", "");
												if (lifeCycleJsonStr != null && !"".equalsIgnoreCase(lifeCycleJsonStr) && !"NULL".equalsIgnoreCase(lifeCycleJsonStr.trim()) && !"Not Assigned".equalsIgnoreCase(lifeCycleJsonStr.trim())) {
													JSONArray jsonArray = new JSONArray(lifeCycleJsonStr);
													for (int i =0;i<jsonArray.length();i++ ) {
														try{
															String fieldName = jsonArray.getString(i);
															if (fieldName!=null && fieldName.startsWith("udf_fields.udf_")) {
																String columnAliasID = fieldName.substring(fieldName.lastIndexOf("_")+1,fieldName.length());
																Long.valueOf(columnAliasID);
																String newcolumnAliasID = ((Map<String, String>)oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID);
																String newfieldName = fieldName.replaceAll("_" + columnAliasID, "_" + newcolumnAliasID);
																jsonArray.put(i, newfieldName);
															} 
														} catch (Exception e) {
														} 
													}
													StringValue = StringValue.replace(lifeCycleJsonStr, jsonArray.toString());
												}
											}//Special condition to handle value importing in WFFieldUpdateAction 
											else if ("WFFieldUpdateAction".equalsIgnoreCase(table) && "FIELD_NAME".equalsIgnoreCase(columnName)) {
												// FIELD_NAME decides how the following FIELD_VALUE
												// is mapped, and is kept so it can be restored
												// afterward.
												String filedName=specialHandlingColumnValue;
												backupValue=specialHandlingColumnValue;
												if (filedName!=null) {
													if("technician".equalsIgnoreCase(filedName)) {
														valueType="technician";
													} else if ("group".equalsIgnoreCase(filedName)) {
														valueType="group";
													} else if("site".equalsIgnoreCase(filedName)) {
														valueType="site";
													} else if(filedName.startsWith("udf_fields.udf_")) {
														valueType="additionalFiled";
													}
												}
											}//Special condition to handle value importing in WFFieldUpdateAction field
											else if ("WFFieldUpdateAction".equalsIgnoreCase(table) && "FIELD_VALUE".equalsIgnoreCase(columnName)) {
												// Maps FIELD_VALUE by the type from FIELD_NAME, or
												// as a sequence id with no type. Text that is not a
												// number is left as it is.
												String fieldValue=specialHandlingColumnValue;
												String newFieldValue=fieldValue;
												StringValue = line.split(",#MDHNUMBERENDSHERE#,")[1];
												StringValue = StringValue.replaceAll("##MDH##", "");
												try {
													if(fieldValue!=null && !"NULL".equalsIgnoreCase(fieldValue)){												
														if(valueType!=null){
															if("technician".equalsIgnoreCase(valueType)) {
																newFieldValue=oldVsNewUserids.get(Long.valueOf(fieldValue)).toString();
															} else if ("group".equalsIgnoreCase(valueType)) {
																newFieldValue = ((Map<String, String>)oldVsNewCommonData.get("QueueDefinition")).get(fieldValue);
															} else if ("site".equalsIgnoreCase(valueType)) {
																newFieldValue = oldVsNewSiteids.get(Long.valueOf(fieldValue)).toString();
															} 
														} else {
															Long.valueOf(fieldValue);
															newFieldValue=getCurrentHelpdeskSequenceId(Long.valueOf(fieldValue)).toString();
														}
													} else {
														Long.valueOf(fieldValue);
														newFieldValue=getCurrentHelpdeskSequenceId(Long.valueOf(fieldValue)).toString();
													}
												} catch (Exception exp) {
												}
												// specialHandlingColumnValue goes back to the field
												// name for the udf renaming in the
												// WFFieldUpdateAction branch.
												StringValue = StringValue.replace(fieldValue, newFieldValue);
												valueType=null;
												specialHandlingColumnValue=backupValue;
												backupValue=null;
											}
										}
									}
									idx++;
								}

								// Shared-helpdesk OrgRoles and RoleDefinition rows match existing
								// rows only among rows with a NULL HELPDESKID; helpdesk-specific
								// rows are always inserted.
								if ("OrgRoles".equalsIgnoreCase(table) || "RoleDefinition".equalsIgnoreCase(table)) {
									try {
										// When criteria is null, and() throws and the catch clears
										// criteria, so the row is inserted.
										String helpdeskValue = columnValues[Arrays.asList(headerColumnNames).indexOf("HELPDESKID")]; // get the HELPDESKID value
										if (helpdeskValue != null && "NULL".equalsIgnoreCase(helpdeskValue.trim())) { //To ignore  rows from orgrole and roledefinition where helpdeskid is null and name is existing.
											criteria = criteria.and(new Criteria(Column.getColumn(table, "HELPDESKID"), null, QueryConstants.EQUAL));
										}  else {
											criteria = null;
										}
									} catch (Exception e) {
										criteria = null;//should allow to enter the new rows to table with helpdeskid
									}
								}
								// A shared table keyed by its shared parent's id (a template's fields): the matched parent's row is there already.
								if (criteria == null && pkColIdx >= 0 && exportInstanceUtil.getCommonTableNames().contains(table) && fkColumnDetails[0] != null && fkColumnDetails[0].contains(headerColumnNames[pkColIdx])) {
									// Matches by the mapped key value so the row is found under
									// its new id.
									criteria = new Criteria(Column.getColumn(table, headerColumnNames[pkColIdx]), Long.valueOf(pkColumnNewValue), QueryConstants.EQUAL);
								}
								// A match maps the old key to the existing row's key and skips the
								// insert; AaaRole keys are kept for implied roles, and
								// InternalCIType's map is also stored as CIType.
								if (criteria != null) {
									String pkColumnName = headerColumnNames[pkColIdx];
									SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable(table));
									sqlQuery.addSelectColumn(Column.getColumn(table, "*"));
									sqlQuery.setCriteria(criteria);
									DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
									if (dObj.containsTable(table)) {
										Row row = dObj.getFirstRow(table);
										Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
										if (values == null) {
											values = new HashMap<String, String>(1);
										}
										values.put(columnValues[pkColIdx].trim(), row.get(pkColumnName).toString());
										oldVsNewCommonData.put(table, values);
										if("AaaRole".equalsIgnoreCase(table)) {//updating role ids separately for checking role exists or not
											existingRoleIds.add(row.get(pkColumnName).toString());
										} else if ("InternalCIType".equalsIgnoreCase(table)) {
											oldVsNewCommonData.put("CIType", oldVsNewCommonData.get(table));
										}
										ignoreThisRow = Boolean.TRUE;
									}
									else if ("DynamicTables".equalsIgnoreCase(table)) { //ignoring the rows which are based on columns
										// An unmatched DynamicTables row is skipped too;
										// dynamicTablesList registers those tables.
										ignoreThisRow = Boolean.TRUE;
										Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
										if (values != null) {
											values.remove(columnValues[pkColIdx].trim());
										}
									}
								}

								// Skipped rows read the next line here, because the normal read at
								// the end of the loop is bypassed.
								if (ignoreThisRow) {
									if (line != null) {
										line = fileReader.readLine();
									}
									continue;
								}
								// Marker text is removed before the text part is used.
								line = line.replaceAll("##MDH##","");
								// For inline-image tables, the special text column is cut out as a
								// placeholder and its image links are rewritten before it is put
								// back.
								if (inlineImagesTable.containsKey(table)) {
									String specialheaderColumn = specialHandlingColumns.get(table);
									String textColumnValuesStr = "";
									String specialColumnValue = null;
									for (int j=(numberindx-1);j<headerColumnNames.length;j++) {
										if (headerColumnNames[j].equals(specialheaderColumn)) {
											textColumnValuesStr+=",##ENNAREPLACEPANNU##";
											specialColumnValue=textColumnValues[j-(numberindx-1)];
										} else {
											textColumnValuesStr+=","+textColumnValues[j-(numberindx-1)];
										}
									}
									textColumnValuesStr = textColumnValuesStr.replaceFirst(",","");

									if (specialColumnValue != null && !specialColumnValue.equalsIgnoreCase("null")) {
										try {
											// Each entity path is followed in a link src:
											// "/inlineimages/WorkOrder/123/task/45/" gets 123
											// mapped, then 45 under the new WorkOrder id.
											for (String entityDetailStr : inlineImagesTable.get(table).split("&&")) {
												String[] entityDetails = entityDetailStr.split("->");
												String entityName=null, matchStr="src=\"/inlineimages/", modifiedValue=null;
												for (int i=0;i<entityDetails.length;i++) {
													entityName=entityDetails[i];
													matchStr+=entityName+"/";
													int index = specialColumnValue.indexOf(matchStr);
													if (index == -1) { // nested row not avaliable
														break;
													}
													index+=matchStr.length();
													// The id runs from just after the matched prefix to
													// the next "/".
													Long oldEntityId=Long.valueOf(specialColumnValue.substring(index, specialColumnValue.indexOf("/", index+1)));
													Long newEntityId=getCurrentHelpdeskSequenceId(oldEntityId);
													// Notes and comment folders take this row's new key
													// instead of the sequence mapping.
													if ("Notes".equalsIgnoreCase(entityName) || "comment".equalsIgnoreCase(entityName)) {
														newEntityId=Long.valueOf(pkColumnNewValue);
													}
													
													// Each step extends matchStr with the new id, so the
													// next level is searched under the rewritten parent.
													specialColumnValue=specialColumnValue.replaceAll(Pattern.quote(matchStr+oldEntityId), Matcher.quoteReplacement(matchStr+newEntityId));
													matchStr+=newEntityId+"/";	
												}
												
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									if (specialColumnValue == null) {
										specialColumnValue = "";
									}
									// The placeholder is replaced with quoteReplacement so "$" or
									// "\" in the text are kept as they are.
									value.append(textColumnValuesStr.replaceAll(Pattern.quote("##ENNAREPLACEPANNU##"), Matcher.quoteReplacement(specialColumnValue)).replaceAll(Pattern.quote(" ##MDH##"),""));//Literal special char need we should use Pattern.quote
								} else if("SDeskAttachment".equalsIgnoreCase(table)) {
									// Rewrites the id folder in attachment paths under
									// fileAttachments, then the helpdesk folder after
									// fileAttachments. Paths with a backslash are treated as
									// exported on Windows.
									String stringColumnValue = line.split(",#MDHNUMBERENDSHERE#,")[1];

									boolean hasValidAttachmentPath = true;
									String attachmentPath = specialHandlingColumnValue;
									boolean isExportFromWindowsMachine = false;
									if (attachmentPath!=null && attachmentPath.contains("fileAttachments")) {//guard clause for non zuluattachment entries.
										try {
											// For ".../fileAttachments/Request/7/123/a.txt", the
											// file name is dropped, the module is the folder two
											// levels above "123", and "123" is the id folder.
											if (attachmentPath.lastIndexOf("\\") != -1) {
												isExportFromWindowsMachine = true;
												attachmentPath = attachmentPath.substring(0, attachmentPath.lastIndexOf("\\"));
												String moduleName = attachmentPath.substring(0, attachmentPath.lastIndexOf("\\"));
												moduleName = moduleName.substring(0, moduleName.lastIndexOf("\\"));
												moduleName = moduleName.substring(moduleName.lastIndexOf("\\") + 1, moduleName
														.length());
												String workorderId = null;
												// Request, note and notification_template folders
												// take autogen-1, the key just given to this row,
												// since autogen was already advanced.
												if (("Request".equalsIgnoreCase(moduleName) || "note".equalsIgnoreCase(moduleName) || "notification_template".equalsIgnoreCase(moduleName)) && autogen != null) {
													workorderId = String.valueOf(autogen-1);
												}
												if(workorderId == null) {
													workorderId = attachmentPath.substring(attachmentPath.lastIndexOf("\\") + 1, attachmentPath.length());
													workorderId = String.valueOf(getCurrentHelpdeskSequenceId(Long.valueOf(workorderId)));//To change the workorder oldId to the newid
												}
												String tempPath = attachmentPath.substring(0, attachmentPath.lastIndexOf("\\")+1) + workorderId;
												stringColumnValue = stringColumnValue.replace(attachmentPath, tempPath);
											} else if (attachmentPath.lastIndexOf("/") != -1) {
												attachmentPath = attachmentPath.substring(0, attachmentPath.lastIndexOf("/"));
												String moduleName = attachmentPath.substring(0, attachmentPath.lastIndexOf("/"));
												moduleName = moduleName.substring(0, moduleName.lastIndexOf("/"));
												moduleName = moduleName.substring(moduleName.lastIndexOf("/") + 1, moduleName
														.length());
												String workorderId = null;
												if (("Request".equalsIgnoreCase(moduleName) || "note".equalsIgnoreCase(moduleName) || "notification_template".equalsIgnoreCase(moduleName)) && autogen != null) {
													workorderId = String.valueOf(autogen-1);
												}
												if (workorderId == null) {
													workorderId = attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1, attachmentPath.length());
													workorderId = String.valueOf(getCurrentHelpdeskSequenceId(Long.valueOf(workorderId)));//To change the workorder oldId to the newid
												}
												String tempPath = attachmentPath.substring(0, attachmentPath.lastIndexOf("/")+1) + workorderId;
												stringColumnValue = stringColumnValue.replace(attachmentPath, tempPath);
											}
										} catch(Exception e) {										
											hasValidAttachmentPath = false;
										}
									}
									// The separator is written for use in a regex replacement, so
									// the backslash is doubled.
									String fileseparator = isExportFromWindowsMachine?"\\\\":"/";
									if(!hasValidAttachmentPath) {
										value.append(stringColumnValue);
									} else if("1".equalsIgnoreCase(oldHelpDeskId)) {// the separator is used in a regex replacement, hence the escaped backslashes
										// Helpdesk "1" backups have no helpdesk folder, so non-IT
										// inserts "<helpdesk>/" after fileAttachments and IT keeps
										// the path.
										if(!isITInstance) {
											value.append(stringColumnValue.replaceFirst("..(\\\\|/)fileAttachments(\\\\|/)", ".." + fileseparator + "fileAttachments" + fileseparator + MDHThreadLocal.getHelpdesk() + fileseparator) + " "+"\n");
										} else {
											value.append(stringColumnValue);
										}
									} else {
										// Other backups have a numeric helpdesk folder: non-IT
										// replaces it with its own id and IT removes it.
										if(!isITInstance) {
											value.append(stringColumnValue.replaceFirst("..(\\\\|/)fileAttachments(\\\\|/)(\\d+)", ".." + fileseparator +"fileAttachments" + fileseparator + MDHThreadLocal.getHelpdesk()) + " "+"\n");
										} else {
											value.append(stringColumnValue.replaceFirst("..(\\\\|/)fileAttachments(\\\\|/)(\\d+)", ".." + fileseparator+"fileAttachments" + fileseparator) + " "+"\n");
										}
									}
								} else if ("ColumnAliases".equalsIgnoreCase(table) || "UDF_PickListValues".equalsIgnoreCase(table)) {
									// The TABLENAME value is changed to the renamed dynamic table.
									value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replaceFirst(Pattern.quote(specialHandlingColumnValue),Matcher.quoteReplacement(getDynamicTableName(specialHandlingColumnValue))));
								}
								else if ("Form_Customizer".equalsIgnoreCase(table)) {
									// "udf_..._<aliasId>" field names take the new ColumnAliases
									// id; an unmapped or non-numeric suffix prints the error and
									// leaves the name.
									String fieldName = specialHandlingColumnValue;
									String newfieldName = fieldName;
									if (fieldName != null && fieldName.startsWith("udf_")) {
										String columnAliasID = fieldName.substring(fieldName.lastIndexOf("_") + 1, fieldName.length());
										try {
											Long.valueOf(columnAliasID);
											String newcolumnAliasID = ((Map<String, String>) oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID);
											newfieldName = fieldName.replaceAll("_" + columnAliasID, "_" + newcolumnAliasID);
										} catch (Exception e) {
											e.printStackTrace();
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replaceFirst(Pattern.quote(fieldName),Matcher.quoteReplacement(newfieldName)));
									}
									else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
									}
								} 
								else if ("Template_Customization".equalsIgnoreCase(table)) {
									// Walks each element's sections and fields and renames udf
									// field names to the new ColumnAliases ids.
									String customJSON = specialHandlingColumnValue;
									JSONArray jArray = new JSONArray(customJSON);
									for (int i = 0 ; i < jArray.length() ; i++) {
										JSONArray sectionsArray = jArray.getJSONObject(i).getJSONArray("sections");
										for (int j = 0; j < sectionsArray.length(); j++) {
											JSONArray fieldsArray = sectionsArray.getJSONObject(j).getJSONArray("fields");
											for (int k=0 ; k < fieldsArray.length() ; k++) {
												JSONObject fieldObject = fieldsArray.getJSONObject(k);
												String udfName = fieldObject.getString("name");
												if (udfName.startsWith("udf_")) {
													String columnAliasID = udfName.substring(udfName.lastIndexOf("_") + 1, udfName.length());
													try {
														Long.valueOf(columnAliasID);
														String newcolumnAliasID = ((Map<String, String>) oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID);
														String newfieldName = udfName.replaceAll("_" + columnAliasID, "_" + newcolumnAliasID);
														fieldObject.put("name", newfieldName);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										}
									}
									value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(customJSON, jArray.toString()));
								} else if ("WFRule".equalsIgnoreCase(table)) {
									// The criteria JSON is parsed, each criterion rewritten, and
									// the text replaced with the new JSON.
									String lifeCycleJsonStr = specialHandlingColumnValue;
									if (lifeCycleJsonStr != null && !"".equalsIgnoreCase(lifeCycleJsonStr) && !"NULL".equalsIgnoreCase(lifeCycleJsonStr.trim())) {
										JSONArray jsonArray = new JSONArray(lifeCycleJsonStr);
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject criteriaObj = jsonArray.getJSONObject(i);
											updateSeqValueAndAdditionalFieldName(criteriaObj);
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(lifeCycleJsonStr, jsonArray.toString()));
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								}//Update id and additional fields in criteria values for rules table
								else if ("RuleDefinition".equalsIgnoreCase(table)) {
									// Same rewriting as WFRule, applied to the rule's
									// CRITERIAJSON.
									String lifeCycleJsonStr = specialHandlingColumnValue;
									if (lifeCycleJsonStr != null && !"".equalsIgnoreCase(lifeCycleJsonStr) && !"NULL".equalsIgnoreCase(lifeCycleJsonStr.trim())) {
										JSONArray jsonArray = new JSONArray(lifeCycleJsonStr);
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject criteriaObj = jsonArray.getJSONObject(i);
											updateSeqValueAndAdditionalFieldName(criteriaObj);
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(lifeCycleJsonStr, jsonArray.toString()));
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								}//Update field value in WorkOrderHistoryDiff table.
								else if ("WorkOrderHistoryDiff".equalsIgnoreCase(table)) {
									// For id-bearing columns, the digits in PREV_VALUE and
									// CURRENT_VALUE are mapped by the COLUMNNAME type. With
									// OWNERID, the digits 12 in "'12'" become the new user id of
									// 12.
									String columnName = specialHandlingColumnValue;
									if(columnName != null && !"".equalsIgnoreCase(columnName) && !"NULL".equalsIgnoreCase(columnName.trim()) && workorderHistoryColumnNames.contains(columnName)) {//to find special columns
										String textValue = "";
										for (String columnValue : textColumnValues) {
											try {
												String workorderColumnName = headerColumnNames[(numberindx-1)];
												// The loop indexes headerColumnNames from
												// numberindx-1 upward to find which text column it
												// is on.
												if(("PREV_VALUE".equalsIgnoreCase(workorderColumnName) || "CURRENT_VALUE".equalsIgnoreCase(workorderColumnName)) && columnValue !=null && !"".equalsIgnoreCase(columnValue) && !"NULL".equalsIgnoreCase(columnValue.trim())) {//if columnvalue is avaliable for prevvalue and currentvalue column
													Pattern pattern = Pattern.compile("[^0-9]");
													String numberValueOnly =pattern.matcher(columnValue).replaceAll("");
													if("OWNERID".equals(columnName) || "Technicianid".equals(columnName)) {
														textValue += columnValue.replace(numberValueOnly,oldVsNewUserids.get(Long.valueOf(numberValueOnly)).toString());
													} else if ("SITEID".equals(columnName)) {
														textValue += columnValue.replace(numberValueOnly,oldVsNewSiteids.get(Long.valueOf(numberValueOnly)).toString());
													} else if ("DEPTID".equals(columnName)) {
														textValue += columnValue.replace(numberValueOnly,oldVsNewDeptids.get(Long.valueOf(numberValueOnly)).toString());
													} else if ("QUEUEID".equals(columnName)) {
														textValue += columnValue.replace(numberValueOnly,((Map<String, String>) oldVsNewCommonData.get("QueueDefinition")).get(numberValueOnly));
													} else {
														textValue += columnValue.replace(numberValueOnly,getCurrentHelpdeskSequenceId(Long.valueOf(numberValueOnly)).toString());
													}
													textValue += ", ";
												} else {
													textValue += columnValue + ", ";
												}
												textValue = textValue.replace(" ##MDH##", "");
											} catch (Exception e) {
												textValue=null;
											}
											numberindx ++;
										}
										if(textValue!=null){
											// Drops the trailing ", " of the rebuilt list; any
											// failure sets textValue null, and the original text
											// is used.
											textValue = textValue.substring(0, textValue.length()-2);
											textValue = textValue.replaceAll(" ##MDH##", "");
											value.append(textValue + " "+ "\n");
										} else {
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
										}
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
									}
								}//Special handling for Mandate Fields table
								else if ("Transition_Mandatefields".equalsIgnoreCase(table)) {
									// Applies the udf renaming to MANDATORY_FIELDS in StringValue,
									// which already holds the OPTIONAL_FIELDS changes.
									String lifeCycleJsonStr = specialHandlingColumnValue;
									if (lifeCycleJsonStr != null && !"".equalsIgnoreCase(lifeCycleJsonStr) && !"NULL".equalsIgnoreCase(lifeCycleJsonStr.trim()) && !"Not Assigned".equalsIgnoreCase(lifeCycleJsonStr.trim())) {
										JSONArray jsonArray = new JSONArray(lifeCycleJsonStr); 
										for (int i =0;i<jsonArray.length() ;i++ ) {
											try {
												String fieldName= jsonArray.getString(i);
												if (fieldName!=null && fieldName.startsWith("udf_fields.udf_")) {
													String columnAliasID=fieldName.substring(fieldName.lastIndexOf("_")+1,fieldName.length());
													Long.valueOf(columnAliasID);
													String newcolumnAliasID = ((Map<String, String>)oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID);
													String newfieldName = fieldName.replaceAll("_" + columnAliasID, "_" + newcolumnAliasID);
													jsonArray.put(i, newfieldName);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										value.append(StringValue.replace(lifeCycleJsonStr, jsonArray.toString()));
									} else {
										value.append(StringValue + " "+"\n");
									}
									StringValue=null;
								}//Special condition to handle value importing in WFFieldUpdateAction
								else if ("WFFieldUpdateAction".equalsIgnoreCase(table)) {
									// Renames a udf FIELD_NAME in StringValue, which already holds
									// the mapped FIELD_VALUE.
									String fieldValue=specialHandlingColumnValue;
									String newFieldValue=fieldValue;
									if(fieldValue!=null && !"".equalsIgnoreCase(fieldValue) && !"NULL".equalsIgnoreCase(fieldValue.trim())){
										try {
											if (fieldValue!=null && fieldValue.startsWith("udf_fields.udf_")) {
												String columnAliasID=fieldValue.substring(fieldValue.lastIndexOf("_")+1,fieldValue.length());
												Long.valueOf(columnAliasID);
												String newcolumnAliasID = ((Map<String, String>)oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID);
												newFieldValue= fieldValue.replaceAll("_" + columnAliasID, "_" + newcolumnAliasID);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										value.append(StringValue.replace(fieldValue, newFieldValue));
									} else {
										value.append(StringValue+ " "+"\n");
									}
									StringValue=null;
								}//Lifecycle based function import 
								else if ("Lifecycle_Drafts".equalsIgnoreCase(table)) {
									// Rewrites the lifecycle JSON: its own id, each node's
									// entity_id except empty, 0 and -1, the value ids in
									// transition rule criteria, and notification template ids in
									// rule actions.
									String lifeCycleJsonStr = specialHandlingColumnValue;
									if (lifeCycleJsonStr != null && !"".equalsIgnoreCase(lifeCycleJsonStr) && !"NULL".equalsIgnoreCase(lifeCycleJsonStr.trim())) {
										JSONObject jsonObj = new JSONObject(lifeCycleJsonStr);
										jsonObj.put("id", getCurrentHelpdeskSequenceId(Long.valueOf(jsonObj.getString("id"))).toString());

										if (jsonObj.has("nodes")) {
											JSONArray jsonArray = jsonObj.getJSONArray("nodes");
											for (int i =0;i<jsonArray.length() ;i++ ) {
												JSONObject noteJSONObj = jsonArray.getJSONObject(i);
												String entityId=noteJSONObj.optString("entity_id", null);
												if(entityId!=null && !"".equalsIgnoreCase(entityId) && !"0".equalsIgnoreCase(entityId) && !"-1".equalsIgnoreCase(entityId)){
													noteJSONObj.put("entity_id", getCurrentHelpdeskSequenceId(Long.valueOf(entityId)).toString());
												}
											}
										}

										if (jsonObj.has("transitions")) {
											JSONArray jsonArray = jsonObj.getJSONArray("transitions");
											// The before event keeps its rule under "before_rule",
											// while during and after use "during_rules" and
											// "after_rules".
											ArrayList<String> eventNames = new ArrayList<String>(Arrays.asList(new String[] {"before", "during", "after"}));
											for (int i =0;i<jsonArray.length() ;i++ ) {
												JSONObject transitionJSONObj = jsonArray.getJSONObject(i);
												for(String eventName : eventNames) {
													if(transitionJSONObj.has(eventName)) {
														JSONObject eventJSONObj = transitionJSONObj.optJSONObject(eventName);
														String ruleName = eventName +"_rule";
														if (!"before".equalsIgnoreCase(eventName)) {
															ruleName = ruleName + "s";
														}
														if (eventJSONObj != null && eventJSONObj.has(ruleName)) {
															JSONObject eventRuleJSONObj = null;
															JSONArray eventRuleJSONArray = null;
															// A rule entry may be an array or a single object;
															// when getJSONArray fails, the single object is read
															// once.
															int length=1;
															try {
																eventRuleJSONArray = eventJSONObj.getJSONArray(ruleName);
																length=eventRuleJSONArray.length();
															} catch (Exception  e) {
																length=1;
															}
															for (int f=0; f< length; f++) {
																if (eventRuleJSONArray != null) {
																	eventRuleJSONObj = eventRuleJSONArray.optJSONObject(f);
																} else {
																	eventRuleJSONObj = eventJSONObj.optJSONObject(ruleName);
																}
																if (eventRuleJSONObj != null && eventRuleJSONObj.has("criteria")) {
																	JSONArray criteriJSONArray = eventRuleJSONObj.optJSONArray("criteria");
																	if(criteriJSONArray!=null) {
																		for (int k =0;k<criteriJSONArray.length() ;k++ ) { 
																			JSONObject criteriaJSONObj = criteriJSONArray.optJSONObject(k);
																			if(criteriaJSONObj!=null){
																				if (criteriaJSONObj.has("values")) {
																					JSONArray valuesJsonArray = criteriaJSONObj.optJSONArray("values");
																					if(valuesJsonArray!=null){
																						for (int l =0;l<valuesJsonArray.length() ;l++ ) { 
																							JSONObject valueObj = valuesJsonArray.optJSONObject(l);
																							if(valueObj!=null){
																								if(valueObj.has("id")) {
																									String id=valueObj.getString("id");
																									if(id!=null){
																										valueObj.put("id", getCurrentHelpdeskSequenceId(Long.valueOf(id)).toString());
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
																if (eventRuleJSONObj != null && eventRuleJSONObj.has("actions")) {
																	JSONArray actionJSONArray = eventRuleJSONObj.optJSONArray("actions");
																	if(actionJSONArray!=null)  {
																		for (int p =0;p<actionJSONArray.length() ;p++ ) {
																			JSONObject actionJSONObj = actionJSONArray.optJSONObject(p);
																			if(actionJSONObj!=null){
																				if (actionJSONObj.has("action")) {
																					JSONObject actionObj = actionJSONObj.optJSONObject("action");
																					if(actionObj !=null){
																						if(actionObj.has("notification_action")){
																							JSONObject notificationObj = actionObj.optJSONObject("notification_action");
																							if(notificationObj != null) {
																								if(notificationObj.has("notification_template")){
																									JSONObject templateObj = notificationObj.optJSONObject("notification_template");
																									if (templateObj != null && templateObj.has("id")) {
																										// Notification template ids are mapped through
																										// NotificationContent, so that table must be
																										// restored first.
																										templateObj.put("id", ((Map<String, String>) oldVsNewCommonData.get("NotificationContent")).get(templateObj.getString("id")));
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
												}//loop for eventNames
											}
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(lifeCycleJsonStr, jsonObj.toString()));
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								}
								//Rule Fields
								else if ("RuleActionFieldsMap".equalsIgnoreCase(table)) {
									// Allowed field values are a JSON array of id strings; all
									// must be numeric, or the text is kept unchanged.
									String fieldValue=specialHandlingColumnValue;
									if(replaceRuleFieldValues && fieldValue != null && !"".equalsIgnoreCase(fieldValue) && !"NULL".equalsIgnoreCase(fieldValue.trim())){
										JSONArray FieldMapvalues = new JSONArray(fieldValue);
										ArrayList newFieldMapvalues = new ArrayList();
										boolean hasNonumbericValue = false;
										for(Object FieldMapvalue: FieldMapvalues) {
											try {
												// Each id is quoted so the list's toString gives a
												// JSON-like ["1001", "1002"].
												newFieldMapvalues.add('\"'+(getCurrentHelpdeskSequenceId(Long.valueOf((String)FieldMapvalue)).toString())+'\"') ;
											} catch (Exception e) {
												hasNonumbericValue = true;
											}
										}
										if(!hasNonumbericValue) {
											//need to add the new Strings with ""
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(fieldValue, newFieldMapvalues.toString()));
										} else {
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
										}
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								} else if ("RuleCriteriaFieldValues".equalsIgnoreCase(table)) {
									// A single numeric value is mapped; otherwise the value is
									// kept.
									String fieldValue=specialHandlingColumnValue;
									String newFieldValue=fieldValue;
									if (replaceRuleFieldValues && fieldValue != null && !"".equalsIgnoreCase(fieldValue) && !"NULL".equalsIgnoreCase(fieldValue.trim())) {
										try {
											newFieldValue = getCurrentHelpdeskSequenceId(Long.valueOf(fieldValue)).toString();
										} catch (Exception  e) {
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(fieldValue, newFieldValue));
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
									}
								}  
								/*
								 * To handle the Id and other additional parameters inside the scheduleName of the Schedule table 
								 *
								 * */	
								else if ("Schedule".equalsIgnoreCase(table)) { 
									// "ScheduledRequest<id>[_extra]" becomes
									// "ScheduledRequest<newId>[_extra]DELETE_THIS_SCHEDULE<oldId>".
									// ScheduledRequest12_x becomes ScheduledRequest<new 12>_x with
									// DELETE_THIS_SCHEDULE12 appended.
									String scheduleName = specialHandlingColumnValue;
									String newScheduleName = scheduleName;
									if (scheduleName != null && !"".equalsIgnoreCase(scheduleName) && !"NULL".equalsIgnoreCase(scheduleName.trim())) {
										try {
											// Names without "ScheduledRequest" throw here and keep
											// their original value.
											String id = scheduleName.split("ScheduledRequest")[1];
											String additionalValue="";
											if (id.indexOf("_") != -1) {//additional value is available after id along with _
												additionalValue = id.substring(id.indexOf("_"), id.length());
												id = id.split("_")[0];
											}
											// deleteUnwantedSchedule later strips this suffix for
											// old SWorkOrder ids and deletes the rest.
											String notNeededSchedule= "DELETE_THIS_SCHEDULE" + id;
											id = getCurrentHelpdeskSequenceId(Long.valueOf(id)).toString();
											newScheduleName = "ScheduledRequest" + id + additionalValue + notNeededSchedule;
											// Existing schedules with the final or marked name are
											// deleted first, so the insert does not collide.
											DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ScheduledRequest" + id + additionalValue, QueryConstants.EQUAL));										
											DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),newScheduleName, QueryConstants.EQUAL));// deletes the schedule with condition that schedulename contains "DELETE_THIS_SCHEDULE"
										} catch (Exception e) {
											newScheduleName = scheduleName;
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(scheduleName, newScheduleName));
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								} 
								else if ("RuleFormField".equalsIgnoreCase(table)) {
									//lifecycle_21_51_2_consolidated_name_UDF_16215
									String fieldName = specialHandlingColumnValue;
									if (fieldName != null && !"".equalsIgnoreCase(fieldName) && !"NULL".equalsIgnoreCase(fieldName.trim())) {
										// "<table>_UDF_<n>" gets its table part renamed.
										if (fieldName.contains("_UDF_")) {
											String dynamicTable = getDynamicTableName(fieldName.substring(0, fieldName.lastIndexOf("_UDF_")));
											dynamicTable = dynamicTable +  fieldName.substring(fieldName.lastIndexOf("_UDF_"), fieldName.length());
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(fieldName, dynamicTable));
										} else if (fieldName.contains("templateTask")) {
											// "templateTask<id>" gets its id mapped.
											String seqRange = fieldName.split("templateTask")[1];
											seqRange = "templateTask" + getCurrentHelpdeskSequenceId(Long.valueOf(seqRange)).toString();
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(fieldName, seqRange));									
										} else if (fieldName.contains("RES_") && fieldName.contains("_QUS_")) {
											// "RES_<id>_QUS_<id>" gets both ids mapped.
											String newFieldName = "";
											String seqRange = fieldName.split("_QUS_")[0];
											String questingValue = fieldName.split("_QUS_")[1];
											seqRange = seqRange.split("RES_")[1];
											newFieldName = newFieldName + "RES_"+ getCurrentHelpdeskSequenceId(Long.valueOf(seqRange)).toString() + "_QUS_" + getCurrentHelpdeskSequenceId(Long.valueOf(questingValue)).toString();	
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(fieldName, newFieldName));									
										} else {										
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " " + "\n");
										}
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " " + "\n");
									}
								}
								else if ("MenuAction".equalsIgnoreCase(table) || "Queue_Email".equalsIgnoreCase(table)) {//to add extra id for entries to avoid primary key constraints.
									// An existing row with the same name or email, matched
									// case-insensitively, gets "_###<newKey>" appended to the
									// value.
									String interalName = specialHandlingColumnValue;
									interalName = interalName.replaceAll("''", "'");
									if (!"NULL".equalsIgnoreCase(interalName.trim())) {
										SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable(table));
										sqlQuery.addSelectColumn(Column.getColumn(table, "*"));
										sqlQuery.setCriteria(new Criteria(Column.getColumn(table, "MenuAction".equalsIgnoreCase(table) ?"INTERNAL_NAME":"EMAIL"), interalName, QueryConstants.EQUAL,Boolean.FALSE));
										DataObject dObj = DataAccess.get(sqlQuery);
										if (dObj.containsTable(table)) {
											// Quotes are doubled again to match the escaped text
											// in the line.
											interalName = interalName.replaceAll("'","''");
											if(interalName.indexOf("_###") > -1) {//To ignore the appended _###id, already if menu action with internal name and ###id is there then it is replaced with the new id;
												interalName = interalName.split("_###")[0];
											}
											// A previous "_###" suffix is dropped first, and at
											// most 235 characters are kept before the new suffix
											// is added.
											if(interalName.length() > 235) {//To restrict the length less than 255 -15 for _###newid
												interalName = interalName.substring(0, 235);
											}
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replaceFirst(Pattern.quote(interalName), Matcher.quoteReplacement(interalName + "_###" + pkColumnNewValue)));
										} else {
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
										}
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								} 
								else if ("NotificationContent".equalsIgnoreCase(table)) {
									// Rule-specific templates "BusinessRule_<ruleId>" get the rule
									// id mapped; BusinessRule_EMail and BusinessRule_SMS stay.
									String notificationType = specialHandlingColumnValue;
									if (!"NULL".equalsIgnoreCase(notificationType.trim())) {
										if (notificationType.contains("BusinessRule_") && !("BusinessRule_EMail".equalsIgnoreCase(notificationType.trim())) && !( "BusinessRule_SMS".equalsIgnoreCase(notificationType.trim()))) {
											String ruleId = notificationType.substring(notificationType.lastIndexOf("_")+1, notificationType.length());
											String newNotificationType = notificationType.substring(0,notificationType.lastIndexOf("_")+1) + getCurrentHelpdeskSequenceId(Long.valueOf(ruleId));
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replaceFirst(Pattern.quote(notificationType), Matcher.quoteReplacement(newNotificationType)));
										}  else {
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
										}
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								} else {
									value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
								}

								//removing the comma  in ", );" and generating the query.
								if (value.lastIndexOf(", );") != -1) {
									// deleteCharAt removes only the comma of ", );": "(1,2, );"
									// becomes "(1,2 );".
									value = value.deleteCharAt(value.lastIndexOf(", );"));
								}
								// Each row is one INSERT statement added to the JDBC batch after
								// database-specific processing.
								stmt.addBatch(header + preProcessTheQuery(value.toString(), table, ConnectionUtil.getActiveDBServer()));
								// The buffer's capacity, not its length, counts toward the 10240
								// limit.
								sizeInBytes += value.capacity();
							}

							// The batch is sent when the limit is passed or the file is done, and
							// committed.
							if (sizeInBytes > bufferSize || line == null) {
								try {
									stmt.executeBatch();
									con.commit();
								} catch (Exception e) {
									e.printStackTrace();
									// intialising the connection
									closeTheGivenObjects(stmt, con);
									// On failure the statement and connection are closed, and
									// handleBatchException returns a new statement to continue
									// with.
									stmt = handleBatchException(e,table,dbserver,completedCharCount,linesAddedInBatch,"",header);
								}
								completedCharCount += sizeInBytes;
								
								sizeInBytes = 0;
								linesAddedInBatch = 0;
							}
							if (line != null) {
								line = fileReader.readLine();
							}
						}
						// Looks for the next part, "<name>_<n>.sql"; its existence decides whether
						// the loop repeats.
						fileIdx++;
						fileName = getExportedFileForTable(table, path, "_" + fileIdx + ".sql");
						if (new File(fileName).exists()) {
							isRecursive = true;
						}
						else {
							isRecursive = false;
						}
						closeTheGivenObjects(fileReader);
					}
				} while (isRecursive);
				// The advanced counter is stored so later reads of this table continue without
				// reusing keys.
				if (autogen!=null && !(autogen.toString().equals(tablesVsautoGenValues.get(table)))) {
					tablesVsautoGenValues.put(table, autogen.toString());
				}
				// Runs after the whole table so its id map is complete for the UVHValues update
				// and sequence state.
				importUVHIfExists(table, path);
				// Collected BaseElement and ServicesCI rows are written once per table, and the
				// DataObject is then reset.
				if (!dObject.isEmpty()) {
					com.adventnet.persistence.DataAccess.add(dObject);
					dObject = DataAccessUtil.getInstance().constructDataObject();
				}							
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeTheGivenObjects(fileReader, stmt);
		}
	}

	/**
	 * The base class calls this after the table data; the steps below depend on the maps built
	 * during restore.
	 */
	@Override
	protected void extractZips() throws Exception {
		// Queue criteria and GlobalConfig ids need the QueueDefinition map and block ranges from
		// the restore.
		correctRelationalCriteriaValue();
		correctGlobalConfigValues();
		updatePendingIndexRecords();		
		updateOrgRoleSeqgenState();
		deleteRequestPersView();
		moveFileAttachments();
		moveInlineImages();
		moveCustomFolder();
		// Uses maxWorkorderId, which updateSeqGenState set while WorkOrder was restored.
		addGlobalConfigEntryForInstaceRestore();
		addAdditionalFieldIntoMickeyClient();
		deleteUnwantedEntries();
		deleteUnwantedSchedule();
	}
	
	/**
	 * Rejects anything but an instance-level backup, and checks the helpdesk types and maps ids
	 * before any data is touched. Any failure deletes the extracted files and exits the JVM.
	 */
	@Override
	protected void canAllowRestore(String backupType, String backup_file) throws Exception {
		// A full backup deletes the extracted files and exits with status 0.
		if(!"instanceLevelBackup".equalsIgnoreCase(backupType)) {
			restoreUtil.writeToLog("Can't restore full backup on instance level restore : " + backup_file);
			log.log(Level.INFO, "*********************************************************************************");
			log.log(Level.INFO, "Can't restore full backup on instance level restore : " + backup_file);
			log.log(Level.INFO, "*********************************************************************************");
			restoreUtil.deleteDir(new File(SDDataManager.getInstance().getRootDir()));
			restoreUtil.exitRestore();
			System.exit(0);
		}
		try {
			// Without portal_details.json, the default helpdesk id is taken as the source and the
			// setup is treated as different.
			BufferedReader br = getReaderForFile(SDDataManager.getInstance().getRootDir() + File.separator + "portal_details.json");
			boolean isDataBackupAndRestoreInSameSetup = false;
			if(br != null){
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null)
					sb.append(line);
				JSONObject oldHelpdeskDetails = new JSONObject(sb.toString());
				oldHelpDeskId = oldHelpdeskDetails.get("id").toString();
				//Skip helpdesk check for IT instances
				String oldHelpdeskType = oldHelpdeskDetails.get("helpdesktype").toString();
				// Restores are allowed when either side is IT or both have the same helpdesk type.
				String restoreHelpdeskType = MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
				//IT to any other instance should allowed.
				if ("it".equalsIgnoreCase(oldHelpdeskType) || "it".equalsIgnoreCase(restoreHelpdeskType)
						|| restoreHelpdeskType.equalsIgnoreCase(oldHelpdeskType)) {
					//ok
				} else {
					throw new Exception("Can't restore \""+oldHelpdeskType+"\" instance backup into \""+restoreHelpdeskType+"\" instance. Try to restore it in same instance type.");
				}
				// The source block ends are needed by getCurrentHelpdeskSequenceId.
				JSONArray helpdeskEndSequences = oldHelpdeskDetails.optJSONArray("allocatedendsequence");
				if (helpdeskEndSequences != null) {
					for(Object helpdeskEndSequence : helpdeskEndSequences){
						oldHelpdeskallocatedEndSequences.add(Long.valueOf(helpdeskEndSequence.toString()));
					}
				}
				
				// The setup counts as the same one when its GlobalConfig holds the same
				// InstanceLevelBackup RandomValue as the backup.
				String randomValue = oldHelpdeskDetails.getString("backuprandomValue");
				SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
				sqlQuery.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
				Criteria globalConfigCri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "InstanceLevelBackup", QueryConstants.EQUAL);
				globalConfigCri = globalConfigCri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RandomValue", QueryConstants.EQUAL));
				globalConfigCri = globalConfigCri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), randomValue, QueryConstants.EQUAL));
				sqlQuery.setCriteria(globalConfigCri);
				DataObject dObj = DataAccess.get(sqlQuery);
				if (dObj.containsTable("GlobalConfig")) {
					isDataBackupAndRestoreInSameSetup = true;
				}
				br.close();
			} else {
				log.log(Level.WARNING, "Exported setup portal details.json not found. So taking default ID as EXPORT portal id");
				oldHelpDeskId = MDHSettings.getInstance().getDefaultHelpdeskId().toString();
			}
			
			// Pre validate site, department and user details
			preValidateSiteDetails(isDataBackupAndRestoreInSameSetup);
			// Department matching uses the site map, so sites are validated first.
			preValidateDeptDetails(isDataBackupAndRestoreInSameSetup);
			preValidateUserDetails(isDataBackupAndRestoreInSameSetup);
		} catch (Exception e) {
			// Validation failures, such as missing users, end the process here.
			e.printStackTrace();
			restoreUtil.deleteDir(new File(SDDataManager.getInstance().getRootDir()));
			restoreUtil.exitRestore();
			System.exit(0);
		}
	}

	/**
	 * Below mentioned files are not skipped, even where the base class would skip them
	 * 				exportmodulelist.json
	 * 				portal_details.json
	 * 				site.properties
	 * 				department.properties
	 * 				user.properties
	 */
	@Override
	protected boolean canSkipThisFile(String fileName) {
		// Files the base class would keep are kept too, as the false below shows.
		if(super.canSkipThisFile(fileName)) {
			if(fileName.endsWith("exportmodulelist.json") || 
					fileName.endsWith("portal_details.json") || 
					fileName.endsWith("site.properties") ||
					fileName.endsWith("department.properties") ||
					fileName.endsWith("user.properties")) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Expects the .data backup path as args[0] and the target helpdesk name as args[1]. The
	 * database is started, the helpdesk selected by name and checks run before the restore.
	 */
	public static void main(String args[]) throws Exception {
		try {
			// Only with both arguments is the database set up and the helpdesk looked up.
			if (args.length > 1) {
				SDDataManager.setStandAlone(true); // to initialize DB
				System.setProperty("server.home", SDDataManager.getInstance().getRootDir());
				String confDir = System.getProperty("server.dir") + File.separator + "conf";

				PersistenceInitializer.initializeDB(confDir);
				PersistenceInitializer.initializeMickey(false, false);
				String helpdeskName = args[1];
				// These markers, with instanceRestore set once a helpdesk matches, flag an
				// instance restore and are removed in finally.
				MDHThreadLocal.setAdditionalInfo("instanceBackUpAndRestore", "true");
				Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
				// Helpdesk names are compared ignoring case; no match leaves the helpdesk null and
				// stops below.
				for(Long helpdeskId : helpdeskDetails.keySet()) {
					if(helpdeskName.equalsIgnoreCase(helpdeskDetails.get(helpdeskId))) {
						MDHThreadLocal.setHelpdeskId(helpdeskId);
						MDHThreadLocal.setAdditionalInfo("instanceRestore", "true");
						MDHSettings.getInstance().getReferredMDHTablesForInstanceBackup();
						MDHSettings.getInstance().isMDHSetup();
						break;
					}
				}
			}

			if (args.length > 1 && MDHThreadLocal.getHelpdesk() != null) {
				if (!(new File(args[0]).isFile())) {
					log.log(Level.INFO, "*********************************************************");
					log.log(Level.INFO, "File not found : " + args[0]);
					log.log(Level.INFO, "*********************************************************");
					System.exit(0);
				} else if (!args[0].endsWith(".data")) {
					log.log(Level.INFO, "*********************************************************");
					log.log(Level.INFO, "Wrong file chosen for the process please choose a file ending with .data extension");
					log.log(Level.INFO, "*********************************************************");
					System.exit(0);
				} else if("License expired".equals(MDHSettings.getInstance().getHelpdeskStatus()) || "Retired".equals(MDHSettings.getInstance().getHelpdeskStatus())) {
					// Expired or retired helpdesks cannot be restored into.
					log.log(Level.INFO, "*********************************************************");
					log.log(Level.INFO, "Restore can't be perform on the " + MDHSettings.getInstance().getHelpdeskStatus() + " instance.");
					log.log(Level.INFO, "*********************************************************");
					System.exit(0);
				}
			} else {
				log.log(Level.INFO, "*********************************************************");
				log.log(Level.INFO, "Invalid helpdesk name found for the instance level restore.");
				log.log(Level.INFO, "*********************************************************");
				System.exit(0);
			}
		} catch (Exception e) {
			// System.exit does not return, so each failed check or exception ends here, and the
			// restore in finally is not reached.
			e.printStackTrace();
			System.exit(1);
			return;
		} finally {
			// Runs only when none of the checks above exited the process.
			try {
				String path = args[0];
				ImportInstance importInstance = new ImportInstance();
				// restoreDatabase drives the overridden hooks of this class in its own order.
				importInstance.restoreDatabase(path, "C");
			} catch (Exception e) {
				e.printStackTrace();
				log.log(Level.INFO, "*********************************************************");
				log.log(Level.INFO, "Some error occured during restore. Please refer  file from bin directory");
				log.log(Level.INFO, "*********************************************************");
			}
			// The markers and helpdesk set in main are cleared before the process exits.
			MDHThreadLocal.removeAdditionalInfo("instanceRestore");
			MDHThreadLocal.removeAdditionalInfo("instanceBackUpAndRestore");
			MDHThreadLocal.setHelpdeskId(null);
			
			log.log(Level.INFO, "======================================================================");
			log.log(Level.INFO, "Restore completed Successfully");
			log.log(Level.INFO, "======================================================================");
			System.exit(0);
		}
	}
}
