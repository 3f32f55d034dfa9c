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

public class ImportInstance extends RestoreSDBackup {

	private String oldHelpDeskId = null;
	private Long startRange = null;
	private ExportInstanceUtil exportInstanceUtil = null;
	private HashMap<Long,Long> oldVsNewUserids;
	private HashMap<Long,Long> oldVsNewDeptids;
	private HashMap<Long,Long> oldVsNewSiteids;
	private List<Long> allocatedStartSequences = null;
	private ArrayList<String> importModuleNames = null;
	private List<Long> oldHelpdeskallocatedEndSequences=  new ArrayList<>();
	
	private Map<String, Object> oldVsNewCommonData = new HashMap<String, Object>();
	private Map<String, String> tablesVsautoGenValues =  new HashMap<String, String>(0);
	private HashMap<String,String> newVsOldDynamicTables=new HashMap<String,String>();
	private ArrayList<String> dynamicTableModules=new ArrayList<String>(4);
	private ArrayList<String> existingRoleIds=new ArrayList<String>();
	private ArrayList<String> allowedFieldIdsToChangeValue = new ArrayList<String>();
	private ArrayList<String> allowedRuleCriteriaIdsToChangeValue = new ArrayList<String>();
	private Map<String,ArrayList<String>> childVsParentRefNullableMDH = new HashMap<String,ArrayList<String>>();
	private LinkedList<String> nullbleMDHTables = new LinkedList<String>();
	private boolean isITInstance = false;
	private Long maxWorkorderId = 0l;
	private LinkedHashMap<String, String> tableNameVsModuleName = new LinkedHashMap<String, String>(0);

	private static Logger log = Logger.getLogger(ImportInstance.class.getName());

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

	private Map<String, String> inlineImagesEntityMappings = new HashMap<String, String>() {
		{
			put("WorkOrder", "task&&worklog&&Notes");
			put("ServiceTemplate", null);
			put("RequestTemplate", null);
			put("task_template", null);
			put("WorkOrder->task", "worklog&&comment");
		}
	};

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
	
	public ImportInstance() throws Exception {
		super(new ImportInstanceUtil());

		// The IT flag is read once at construction and governs all table renaming below.
		isITInstance = MDHSettings.getInstance().isITHelpdesk();
		exportInstanceUtil = new ExportInstanceUtil();
	}

	private ArrayList<String> getImportModuleNames() throws Exception {

		// The list is read once and then reused. A missing exportmodulelist.json is an error, not
		// an empty list.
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

	private void loadAllocatedStartSequenceRange() throws Exception {

		// This is cached only when rows exist. A helpdesk with no ESMSequenceConfig rows leaves
		// the list null, so every call queries again.
		if (allocatedStartSequences != null) return;

		Map<Long, Long> allocatedSequenceDetails = new HashMap<Long, Long>();
		DataObject dObject = DataAccess.get("ESMSequenceConfig", new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"),
				MDHThreadLocal.getHelpdesk(), 0));

		if (dObject.containsTable("ESMSequenceConfig")) {
			Row rowObj = null;
			Iterator it = dObject.getRows("ESMSequenceConfig");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				allocatedSequenceDetails.put((Long) rowObj.get("START_SEQUENCE"), (Long) rowObj.get("END_SEQUENCE"));
			}
		}

		if (allocatedSequenceDetails.size() > 0) {
			allocatedStartSequences = new ArrayList<Long>();

			Long end = null;
			Long diff = null;
			for (Long start : allocatedSequenceDetails.keySet()) {

				end = allocatedSequenceDetails.get(start);
				// number of per-helpdesk blocks covered by this allocated range
				diff = (end - (start - 1)) / MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK;

				if (diff == 1l) {
					allocatedStartSequences.add(start);
				} else {
					allocatedStartSequences.add(start);

					// The loop starts at 1 because the block at offset 0 was added just above.
					for (Long i = 1l; i < diff; i++) {
						allocatedStartSequences.add(((i * MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK) + start));
					}
				}
			}
			// The keys come from a HashMap in no fixed order, so the starts are sorted to be
			// ascending.
			Collections.sort(allocatedStartSequences);
		}
	}

	private ArrayList<String> getExportedModules(){
		// This is cached by size, so an empty or missing file is read again on each call. Read
		// errors are printed and whatever lines were read are returned.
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



	private void getRuleFormFieldObj() throws Exception {
		// The cache is reused only when both lists are non-empty. Otherwise both are cleared and
		// rebuilt together so they stay in step.
		if((allowedFieldIdsToChangeValue.size() != 0) && (allowedRuleCriteriaIdsToChangeValue.size() != 0)) {
			return;
		}
		allowedRuleCriteriaIdsToChangeValue.clear();
		allowedFieldIdsToChangeValue.clear();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RuleFormField"));
		sql.addSelectColumn(Column.getColumn("RuleFormField", "*"));
		sql.addSelectColumn(Column.getColumn("RuleCriteriaMap", "*"));
		sql.addJoin(new Join("RuleFormField", "RuleCriteriaMap", new String[] {"FIELDID"}, new String[] {"FIELDID"}, 1));
		sql.setCriteria(new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), (new ArrayList(Arrays.asList("MODE", "CATEGORY", "IMPACT", "ITEM", "LEVEL", "PRIORITY", "REQUESTTYPE", "STATUS", "SUBCATEGORY", "URGENCY", "SERVICECATEGORY"))).toArray(), 8));
		DataObject ruleFormObj = DataAccessUtil.getInstance().get(sql);
		if (ruleFormObj.containsTable("RuleFormField")) {
			Row rowObj = null;

			Iterator it = ruleFormObj.getRows("RuleFormField");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				Long fieldId = (Long)rowObj.get("FIELDID");
				if(fieldId != null) {
					allowedFieldIdsToChangeValue.add(fieldId.toString());
					Criteria cri = new Criteria(Column.getColumn("RuleCriteriaMap", "FIELDID"), fieldId, 0);
					// Criteria ids are taken only from map rows joined to a field that passed the
					// name filter.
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

	private LinkedHashMap<String, String> getExportedDynamicTableNames() throws Exception {

		// The first call renames tables and rewrites the files. Later calls return the cached map
		// without touching the files again.
		if (tableNameVsModuleName.size() > 0) return tableNameVsModuleName;

		ArrayList<String> exportedModuleNames = getExportedModules();
		ArrayList<String> dynamicTableNames = new ArrayList<String>(0);
		ArrayList<Element> removableElements=new ArrayList<Element>();
		for (String moduleName : exportedModuleNames) {
			// The resolver below creates this file in the working directory and hands it to the
			// parser for every DTD reference.
			File dummyFile = new File("localhost.dtd");
			String extn = "";
			// Non-IT instances suffix table names with "_<helpdesk>", and IT instances keep bare
			// names. With helpdesk 5, "Foo_12" becomes "Foo_5" and "Foo" becomes "Foo_5".
			if (!isITInstance) {
				extn = "_"+MDHThreadLocal.getHelpdesk();
			}
			Document doc = getDocumentForXML(SDDataManager.getInstance().getRootDir() + File.separator + moduleName + "_backup.xml", dummyFile);
			Element rootElement = doc.getDocumentElement();
			NodeList tableList = doc.getElementsByTagName("table");

			for (int i = 0; i < tableList.getLength(); i++) {
				Element element = (Element) tableList.item(i);
				String tableName = element.getAttribute("name");
				// Non-IT instances drop BusinessService. The elements are only collected here,
				// because the NodeList is live and removing nodes during the loop would shift the
				// indices.
				if(!isITInstance && "BusinessService".equalsIgnoreCase(tableName)) {
					removableElements.add(element);
				}else {
					// Service request tables carry a sequence range as their trailing number. That
					// number is passed to getCurrentHelpdeskSequenceId to form the new suffix.
					if (tableName != null && (tableName.matches("ServiceReq_(\\d+$)") || tableName.matches("ARC_ServiceReq_(\\d+$)") || tableName.matches("SServiceReq_(\\d+$)")) && (tableName.startsWith("ServiceReq_") || tableName.startsWith("ARC_ServiceReq_") || tableName.startsWith("SServiceReq_"))) {
							String range = tableName.substring(tableName.lastIndexOf("_") + 1, tableName.length());
							tableName = tableName.replaceFirst("_\\d+$", "_" + getCurrentHelpdeskSequenceId(Long.valueOf(range)).toString());
					
					} else if (tableName != null && ("ITService".equalsIgnoreCase(tableName) || tableName.startsWith("ServicesCI"))) {
						if ("1".equalsIgnoreCase(oldHelpDeskId)) {
							//Creating new ITService table with the help of ServicesCI table from non mdh
							if (!isITInstance) {
								tableName = "ServicesCI" + extn;
							}
						} else {
							//Restoring Old ITService table to another mdh
							if (isITInstance) {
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

					// The original name is read from the attribute here, before it is overwritten
					// below.
					newVsOldDynamicTables.put(tableName, element.getAttribute("name"));
					tableNameVsModuleName.put(tableName, moduleName);
					dynamicTableNames.add(tableName);
					element.setAttribute("name", tableName);

					NodeList pkList = element.getElementsByTagName("primary-key");
					((Element) pkList.item(0)).setAttribute("name", tableName + "_PK");

					// The generator text must contain a dot. The second dot-separated part is kept
					// under the new table name, so "Old_3.ID" becomes "<newTable>.ID".
					NodeList pkautogenerator = element.getElementsByTagName("generator-name");
					if ((Element) pkautogenerator.item(0) != null) {
						String autoGeneratorName = ((Element) pkautogenerator.item(0)).getTextContent();
						if (autoGeneratorName != null) {
							((Element) pkautogenerator.item(0)).setTextContent(tableName + "." + autoGeneratorName.split("[.]")[1]);
						}
					}
					// Foreign keys are renamed by position, starting at _FK1 in document order.
					NodeList fkList = element.getElementsByTagName("foreign-key");		
					for (int k = 0; k < fkList.getLength(); k++) {
						Element fkElement = (Element) fkList.item(k);
						fkElement.setAttribute("name", tableName + "_FK" + (k + 1));

						String masterTableName = fkElement.getAttribute("reference-table-name");
						if (dynamicTableNames.contains(masterTableName)) {
							fkElement.setAttribute("reference-table-name", masterTableName + extn);
						}

					}


					// Columns flagged unique=true are counted first so that unique-key constraints
					// number after them. Two unique columns and one unique-key gives
					// "<table>_UK3".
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
				// Removal happens after each module's loop. The modified document then overwrites
				// that module's backup file.
				for(Element e : removableElements) {
					e.getParentNode().removeChild(e);
				}
				removableElements.clear();
			
				writeToFile(rootElement, SDDataManager.getInstance().getRootDir() + File.separator + moduleName + "_backup.xml", doc.getDoctype());
		}
		return tableNameVsModuleName;
	} 


	/**
	 * This overwrites the whole file and keeps the original doctype system id. Any failure is
	 * printed and not thrown, so the caller continues with the old file.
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
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * External general entities are disabled, and any entity request is answered with the local
	 * placeholder file. If creating or opening that file fails, the resolver returns null.
	 */
	private Document getDocumentForXML(String wfXmlPath, final File resolveEntity) throws Exception {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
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
		Document wfdoc = docBuilder.parse(new File(wfXmlPath));

		return wfdoc;
	}

	/**
	 * Dynamic tables are renamed in the backup XML files before the other steps run. The MDH walk
	 * receives the live key set of childVsParentRefNullableMDH, so tables recorded during the walk
	 * are visible to later recursion.
	 */
	@Override
	protected void preProcess(List<String> tables) throws Exception {
		getExportedDynamicTableNames();
		processSelectQueryCommonData();
		loadRefNullableMDHChildVsParent("HelpDeskDetails",childVsParentRefNullableMDH.keySet());
	}

	/**
	 * This walks foreign-key children depth first. A direct MDH table is recorded and descended
	 * into only when its HELPDESKID is nullable and it is not listed yet, which stops cycles.
	 */
	private void loadRefNullableMDHChildVsParent(String tableName, Set<String> referredMDH) throws MetaDataException, Exception {
		
		List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		
		if (referringTables != null && referringTables.size() > 0) {

			for (ForeignKeyDefinition referTable : referringTables) {

				String slaveTableName = referTable.getSlaveTableName();
								
				if (MDHSettings.getInstance().isDirectMDHTable(slaveTableName)) {
					if(MetaDataUtil.getTableDefinitionByName(slaveTableName).getColumnDefinitionByName("HELPDESKID").isNullable() && !nullbleMDHTables.contains(slaveTableName)){
						nullbleMDHTables.add(slaveTableName);
						loadRefNullableMDHChildVsParent(slaveTableName, referredMDH);
					}
				} else {
					// A non-MDH child is mapped to the parent that referred to it.
					exportInstanceUtil.addValueIntoMap(childVsParentRefNullableMDH, slaveTableName, tableName);
					
					// Recursion is skipped when the child is already a key in the passed set.
					if (!referredMDH.contains(slaveTableName)) {
						loadRefNullableMDHChildVsParent(slaveTableName, referredMDH);
					}
				}
			}
			
		}
	}
	
}
