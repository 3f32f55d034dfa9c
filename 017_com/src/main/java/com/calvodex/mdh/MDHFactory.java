/*
 * Creates, updates and deletes helpdesk instances by copying shared configuration into
 * per-helpdesk tables, rows and XML files, and by removing them again. addNewHelpDesk saves a
 * HelpDeskDetails row and creates suffixed dynamic tables from the mdh-<short>-data-dictionary.xml
 * files. Inside one transaction it then copies index, list-view, configuration-XML, role,
 * department, site, owner and attachment data for the new id; on failure it rolls back, and
 * revertNewlyCreatedHelpdeskEntries undoes the work done outside the transaction. deleteHelpdesk
 * deletes the helpdesk's rows table by table in a transaction and, only after a successful commit,
 * drops its dynamic tables and columns and removes its files. The fields dynamicTableList and
 * configurationXMLs carry state between these steps, while MDHThreadLocal and the MDHSettings
 * creation, deletion and update modes are switched on for each operation and reset in finally
 * blocks.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import java.lang.reflect.Method;
import org.apache.commons.io.FileUtils;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Do2XmlConverter;
import java.net.URL;
import java.io.StringReader;
import java.io.StringWriter;
import org.xml.sax.InputSource;
import java.util.Arrays;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import java.util.Collections;
import java.util.HashMap;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.util.Vector;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.common.util.CustomModuleConstants;
import java.util.UUID;

public class MDHFactory {

	private static Logger out = Logger.getLogger(MDHFactory.class.getName());
	private String separator = File.separator;
	/**
	 * Root of every path built in this class: the conf directory, the dataset CSV files, custom
	 * styles and scripts, i18n resources and webapp scripts all hang off it.
	 */
	private String serverHome = System.getProperty("server.dir");
	/**
	 * Configuration files live one level below this, in a subdirectory per module name, with the
	 * copied per-helpdesk files further down in dynamic_config_files.
	 */
	private String confFilePath = serverHome + separator + "conf";
	/**
	 * Maps each suffixed dynamic table name, such as Orders_12 for helpdesk 12, to the module
	 * whose data dictionary defined it, in insertion order. It stays null until
	 * createDynamicTables or loadAllDynamicTables fills it. parseHelpdeskData,
	 * getModifiedInputSource and createMickeyClientListviews read it without a null check, so one
	 * of the two fillers must run first.
	 */
	private LinkedHashMap<String,String> dynamicTableList = null;
	/**
	 * Every per-module loop in this class walks the modules in this order: dynamic table creation,
	 * configuration copying, dictionary lookup and directory clean-up.
	 */
	private ArrayList<String> modules = new ArrayList<String>();
	/**
	 * Names that isMickeyTable matches; parseHelpdeskData and isColumnHasCommonData treat rows of
	 * these tables apart from other MDH tables.
	 */
	private List<String> mickeyTables = new ArrayList<>();
	
	/**
	 * Module name to JSONArray of configuration file names to copy for the new helpdesk;
	 * loadConfigurationXMLs replaces it, and createMickeyClientListviews and
	 * createHelpDeskConfigurations read it afterwards on the same instance.
	 */
	private JSONObject configurationXMLs = null;
	private static final String VIEWCONFIGURATION = "ViewConfiguration";
	private static final String VIEWNAME_NO = "VIEWNAME_NO";
	private static final String ACCOLUMNCONFIGURATION = "ACColumnConfiguration";
	private static final String HELPDESKID = "HELPDESKID";
	private static final String CONFIGNAME = "CONFIGNAME";
	private static final String ACCOLUMNCONFIGURATIONLIST = "ACColumnConfigurationList";
	
	private static final String NAME_NO = "NAME_NO";
	private static final String NAME = "NAME";
	private static final String WEBVIEWCONFIG = "WebViewConfig";
	private static final String FEATUREPARAMS = "FeatureParams";
	private static final String TEMPLATEVIEWPARAMS = "TemplateViewParams";
	private static final String SERVICEDESKTABLEVIEW = "ServiceDeskTableView";	
	private static final String ACTABLEVIEWCONFIG = "ACTableViewConfig";
	private static final String VIEWNAME = "VIEWNAME";
	private static final String ACRENDERERCONFIGURATION = "ACRendererConfiguration";
	private static final String PARAMNAME = "PARAMNAME";
	private static final String FEATURENAME = "FEATURENAME";
	private static final String COLUMNALIAS = "COLUMNALIAS";
	private static final String COLUMNCONFIGLIST = "COLUMNCONFIGLIST";
	private static final String FEATUREVALUE = "FEATUREVALUE";
	private static final String TABLENAME = "TABLENAME";
	/**
	 * Name of the per-module subdirectory holding each helpdesk's copied configuration, with one
	 * subfolder per helpdesk id, e.g. conf/Asset/dynamic_config_files/12.
	 */
	public static final String DYNAMIC_CONFIG_FILES = "dynamic_config_files";
	
	/**
	 * Only fills the fixed module and table lists; dynamicTableList and configurationXMLs stay
	 * null until an operation fills them.
	 */
	public MDHFactory() throws Exception{
		modules.add("Asset");
		modules.add("CMDB");
		modules.add("Helpdesk");
		modules.add("ServiceDesk_Client");
		
		mickeyTables.add("SelectQuery");
		mickeyTables.add("SelectTable");
		mickeyTables.add("JoinTable");
		mickeyTables.add("Criteria");
		mickeyTables.add("SelectColumn");
		mickeyTables.add("JoinColumns");
		mickeyTables.add("RelationalCriteria");
	}

	/**
	 * Creates a helpdesk from the "portal" object of the request JSON and reports the outcome in
	 * the returned DTObject: 200 with sdp.common.success, an MDHException's own code and message,
	 * or 11001 with a generic key for any other exception. The saved id is also written back into
	 * the same "portal" object.
	 */
	public DTObject addNewHelpDesk(JSONObject portal_details) {
		DTObject dto = new DTObject();
		TransactionManager txnMgr = null;
		Long helpdeskID = null;
		Long startSequenceNumber = null;
		Long statusId = null ;
		JSONArray ownersArray = null;
		String shortName = null;
		Long backgroundPortalId = null;
		// Captured before any change so the catch blocks and the finally block can tell whether
		// this call is the one that turned MDH setup on, and only then turn it back off.
		Boolean isOldSetupMDH = MDHSettings.getInstance().isMDHSetup();
		JSONObject portal = null;
		try {
			
				// A missing portal, name, description, type or owners entry makes these JSON
				// getters throw before anything is written; the generic catch then reports 11001
				// and calls revertNewlyCreatedHelpdeskEntries with a null id, which skips its row
				// deletes.
				portal = portal_details.getJSONObject("portal");
				String portalName = portal.getString("name");
				String description = portal.getString("description");
				JSONObject portal_type = portal.getJSONObject("type");
				// Only the first owner is used.
				ownersArray = new JSONArray().put(portal.getJSONArray("owners").getJSONObject(0));
				JSONObject license_details = portal.optJSONObject("license_details");
				// The new helpdesk starts in the status named New; the same name is sent as status
				// in the owner association further down.
				statusId = MDHSettings.getInstance().getPortalStatusId("New");
				Long typeId = portal_type.getLong("id");
				shortName = MDHSettings.getInstance().getPortalShortName(typeId);
				// A type whose short name is it is refused with code 11000 before any row is saved
				// or any table is created.
				if ("it".equals(shortName)) {
					throw new MDHException("mdh.it.instance.create",11000);
				}
				// Must run before the tables and configurations are created, because it fills
				// configurationXMLs, which createMickeyClientListviews and
				// createHelpDeskConfigurations read later in this method.
				loadConfigurationXMLs(shortName);
				
				// Holds only the first owner's id; associateProjectRoleForUser and
				// addSupportGroupsEntries each add rows for the entries of this list.
				ArrayList<Long> ownerList = new ArrayList<Long>();
				ownerList.add(ownersArray.getJSONObject(0).getLong("id"));
				
				DataObject dObject = PersistenceUtil.getPersistence().constructDataObject();
				Row rowObj = new Row("HelpDeskDetails");
				rowObj.set("NAME",portalName);
				rowObj.set("DISPLAYNAME", portalName);
				rowObj.set("STATUSID",statusId );
				rowObj.set("TYPEID", typeId);
				rowObj.set("IS_ALLUSER_AS_REQUESTER", null);
				rowObj.set("DESCRIPTION", description);
				dObject.addRow(rowObj);
				
				// Filling generated values assigns the row's ID before the row is persisted, so
				// the id is known for the cache entry and the license name below.
				dObject = PersistenceUtil.getPurePersistenceLite().fillGeneratedValues(dObject);
				
				// The MDH setup flag is switched on before the row is persisted; both catch blocks
				// switch it off again when this call was the one that set it.
				if(!isOldSetupMDH){
					MDHSettings.getInstance().setMDHSetup(true);
				}
				
				helpdeskID = (Long) dObject.getFirstRow("HelpDeskDetails").get("ID");				
				// The id stays in this cache only while creation runs; the finally block removes
				// it whatever the outcome.
				MDHSettings.getInstance().addNewlyCreatedHelpdeskIdIntoCache(helpdeskID);
				
				// Without license_details the name falls back to NO_LICENSE_ALLOCATED_<id>, so a
				// helpdesk with ID 12 gets NO_LICENSE_ALLOCATED_12; otherwise the license object
				// must carry a name.
				String licenseName = license_details == null ? "NO_LICENSE_ALLOCATED_" + helpdeskID : license_details.getString("name");
				rowObj = dObject.getFirstRow("HelpDeskDetails");
				rowObj.set("LICENSE_COMPONENT_NAME", licenseName);
				dObject.updateRow(rowObj);

				// This add, the dynamic tables and updateSDSeqGenState all run before
				// txnMgr.begin() below, so the rollback in the catch blocks, which covers the
				// transaction begun there, does not undo them; revertNewlyCreatedHelpdeskEntries
				// deletes them instead.
				dObject = PersistenceUtil.getPersistence().add(dObject);
				portal.put("id", helpdeskID);
				// The thread's current helpdesk is saved and replaced by the new id because later
				// steps, such as copyDefaultTheme and addSecureAttachmentConfigEnries, read the
				// helpdesk from MDHThreadLocal; the finally block restores the saved value.
				backgroundPortalId = MDHThreadLocal.getHelpdesk();
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				// Dynamic tables are created after the helpdesk row is saved.
				createDynamicTables(helpdeskID,shortName);
				// Tables from the common dictionary go into the same dynamicTableList; since the
				// short-name tables are already in it, a common table's foreign key to one of them
				// is pointed at the suffixed master table.
				createDynamicTables(helpdeskID,"common");
				// Creation mode stays on until the finally block calls removeHelpDeskCreationMode,
				// on success and on failure alike.
				MDHSettings.getInstance().enableHelpDeskCreationMode(helpdeskID);
				startSequenceNumber = MDHSettings.getInstance().getNewStartSequence(helpdeskID, null,null);
				// Holds after a successful add; every step that needs the new helpdesk row sits
				// inside this check.
				if (dObject.containsTable("HelpDeskDetails")) {
					// Sequence state is written before the transaction begins, from the generated
					// keys already present in the helpdesk's number block that starts at
					// startSequenceNumber.
					updateSDSeqGenState(helpdeskID,startSequenceNumber);
					// Clears any leftover copied configuration for this id in every module before
					// createHelpDeskConfigurations writes fresh files into those directories.
					for(String module : modules){
						deleteDirectory(confFilePath + separator+ module + separator + DYNAMIC_CONFIG_FILES +separator +helpdeskID);
					}
					
					txnMgr = DataAccess.getTransactionManager();
					// The timeout must be set before begin() to apply to this transaction: 900
					// seconds here, set back to 300 in the finally block.
					txnMgr.setTransactionTimeout(900);
					txnMgr.begin();
					// The steps below share one transaction and their order matters:
					// addDynamicTableEntries inserts the DynamicTables rows that
					// createArchiveConfigFile later looks up, and createMickeyClientListviews and
					// createHelpDeskConfigurations rely on dynamicTableList already holding this
					// helpdesk's tables.
					updateLuceneIndexTableList(helpdeskID);
					createMickeyClientListviews(helpdeskID);
					addDynamicTableEntries();
					createHelpDeskConfigurations(helpdeskID,shortName,startSequenceNumber);
					// One SDUserProjectRoles row is added per id in ownerList, which here holds
					// the single first owner.
					associateProjectRoleForUser(ownerList);
					addPortalDepartmentEntries(helpdeskID);
					associateSiteConfigurationsToHelpdesk(helpdeskID);
					JSONObject jObj = new JSONObject();
					jObj.put("helpdeskid", helpdeskID);

					// The owners array holds only the first owner from the request, the same one
					// put into ownerList.
					jObj.put("owners", ownersArray);
					// Marks the owners as associated while the helpdesk is being created.
					jObj.put("is_new_helpdesk", true);
					jObj.put("status", "New");
					// The association goes through the orguser API with a payload like
					// {associate_owners:{helpdeskid:12, owners:[...], is_new_helpdesk:true,
					// status:"New"}}, on behalf of the thread's current user.
					APIRequest apiReq = CommonAPIUtil.invokeAPICall("orguser", null, EntityOperation.UPDATE,
							new JSONObject("{associate_owners:" + jObj + "}"), null, "associate_owners", null, false,
							true, false, MDHThreadLocal.getUserId(), true, null, false);
					// A failed association aborts creation with code 11020, which the MDHException
					// branch rolls back and reverts; the first API error message is only logged.
					if (apiReq.er.getFinalStatus().equals(MessageType.FAILED)) {
						out.log(Level.INFO, "Error while associating helpdesk owner :"
								+ ((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
						throw new MDHException("sdp.api.user.associate.helpdesk.owner", 11020);
					}
					// Support group rows are added only after the owner association has succeeded.
					addSupportGroupsEntries(ownerList);
					// Failures inside the archive file steps are rethrown as plain exceptions, so
					// they end in the generic 11001 branch rather than the MDHException branch.
					createArchiveConfigFile(helpdeskID, shortName);
					copyDefaultTheme();
					addSecureAttachmentConfigEnries();
					txnMgr.commit();
					dto.statusCode = 200;
					dto.i18nKey = "sdp.common.success";
				}
				
			}
		 catch(MDHException ve){
			ve.printStackTrace();
			dto.statusCode = ve.getErrorCode();
			dto.i18nKey = ve.getMessage();
			try {
				if(txnMgr != null) {
					txnMgr.rollback();
				}
				revertNewlyCreatedHelpdeskEntries(helpdeskID);
				if (!isOldSetupMDH) {
					MDHSettings.getInstance().setMDHSetup(false);
				}								
			}catch(Exception ex){
				out.log(Level.INFO, "Error while creating new servicedesk instance : "+ex.getMessage());
			}
		}
		 catch(Exception e){
			e.printStackTrace();
			dto.statusCode = 11001;
			dto.i18nKey = "mdh.instance.create.operation.error";
			try {
				if(txnMgr != null) {
					txnMgr.rollback();
				}
				revertNewlyCreatedHelpdeskEntries(helpdeskID);
				if (!isOldSetupMDH) {
					MDHSettings.getInstance().setMDHSetup(false);
				}								
			}catch(Exception ex){
				ex.printStackTrace();
				out.log(Level.INFO, "Error while creating new servicedesk instance.");
			}
		}finally {
			// Runs on success and on failure: drops the creation-time cache entry and mode,
			// reloads the table caches and restores the thread's previous helpdesk.
			try {
				MDHSettings.getInstance().removeNewlyCreatedHelpdeskIdFromCache();
				MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
				MDHSettings.getInstance().removeHelpDeskCreationMode();
				MDHThreadLocal.setHelpdeskId(backgroundPortalId);
				// When this call turned MDH setup on and it is still on, the cached roles of every
				// SD admin of the previous helpdesk are removed from the LRU cache; both the admin
				// lookup and the cache call use the absolute value of that helpdesk id.
				if(!isOldSetupMDH && MDHSettings.getInstance().isMDHSetup() ) {					
					Map<Long, Long> orgAdmins = getSDAdminList(Math.abs(backgroundPortalId));					
					for(Long userId :orgAdmins.values()){
						MDHUsers.getInstance().removeUserRolesFromLRU(userId,Math.abs(backgroundPortalId));
					}	
				}
				// Relationship configuration is reprocessed after the caches are reloaded, on both
				// success and failure.
				AQBManager.getInstance().processRelationshipConfig();
				if(dto.statusCode == 200){
					out.log(Level.INFO,"Helpdesk created successfully");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sets the timeout back to 300 seconds whenever a transaction manager was obtained, in
			// its own try so the reset is attempted even if the block above failed.
			try {
			if(txnMgr != null) {
				txnMgr.setTransactionTimeout(300);
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return dto;
	}
	
	/**
	 * Undoes what addNewHelpDesk did outside its transaction: under creation mode it deletes the
	 * HelpDeskDetails and SDSeqGenState rows, then drops every table in dynamicTableList, deletes
	 * the archive XML file and removes the copied configuration directories. A null id skips only
	 * the two row deletes.
	 */
	private void revertNewlyCreatedHelpdeskEntries(Long helpdeskID) throws Exception {
		MDHSettings.getInstance().enableHelpDeskCreationMode(helpdeskID);
		if(helpdeskID != null){
			PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL));
			PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("SDSeqGenState", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
		}
		MDHSettings.getInstance().removeHelpDeskCreationMode();
		// Drops every table recorded in dynamicTableList; a null list drops nothing.
		removeDynamicTables();
		String filePath = confFilePath + separator+ "SDPArchive_Dynamic_" + helpdeskID + ".xml";
		File archiveXML = new File(filePath);
		// A missing archive file is only logged, since creation may fail before
		// createArchiveConfigFile wrote it.
		if(archiveXML.exists()){
			archiveXML.delete();
		} else {
			out.log(Level.INFO, archiveXML.getName() + " file doesn't exists ---> "+filePath);
		}
		// The per-id directory goes first; the module's dynamic_config_files directory then
		// disappears only if deleteDirectory can empty it, which fails while another helpdesk's
		// folder in it still has files.
		for(String module : modules){
			deleteDirectory(confFilePath + separator+ module + separator + DYNAMIC_CONFIG_FILES +separator +helpdeskID);
			deleteDirectory(confFilePath + separator+ module + separator + DYNAMIC_CONFIG_FILES);
		}
	}
	
	/**
	 * Writes a skeleton holding only an empty SDPArchive root to conf/SDPArchive_Dynamic_<id>.xml
	 * and then fills it through updateArchiveConfiguration. An existing file is left untouched and
	 * is not refilled. Any failure is printed and rethrown as a plain Exception naming the path.
	 */
	private void createArchiveConfigFile(Long helpdeskID, String shortName) throws Exception {
		String filePath = confFilePath + separator+ "SDPArchive_Dynamic_" + helpdeskID + ".xml";
		try{
			File file = new File(filePath);
			if(!file.exists()){
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				Document doc = docBuilder.newDocument();
				Text lineBreak = doc.createTextNode("\n");
				Element rootElement = doc.createElement("SDPArchive");
				rootElement.appendChild(lineBreak);
				doc.appendChild(rootElement);	
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult result =  new StreamResult(file);
				transformer.transform(source, result);
				updateArchiveConfiguration(helpdeskID,shortName);
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new Exception("Error while creating "+filePath+"file.");
		}
	}

	/**
	 * Reads the Helpdesk module's mdh-<short>-sample-entries.xml, e.g.
	 * conf/Helpdesk/mdh-hr-sample-entries.xml for short name hr, and for each ServiceMetaTable row
	 * flagged IS_ARCHIVE_TABLE looks up the DynamicTables row whose DYNAMIC_TABLE_ID equals its
	 * TABLE_ID. Nothing happens when the file is missing. Failures are rethrown as a plain
	 * Exception.
	 */
	private void updateArchiveConfiguration(Long helpdeskID, String shortName) throws Exception {
		try{
			String configFilePath = confFilePath+separator+"Helpdesk"+separator+"mdh-"+shortName+"-sample-entries.xml";
			if(new File(configFilePath).exists()){
				DataObject dObject = Xml2DoConverter.transform(configFilePath);
				if (dObject.containsTable("ServiceMetaTable")) {
					Row rowObj = null;
					Criteria cri = new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"),
							true, QueryConstants.EQUAL);
					String sourceTable = null; 
					String targetTable = null;
					// cri is reassigned inside the loop, but the iterator was built from the
					// archive-flag criteria beforehand, so the loop still walks only the flagged
					// rows.
					for (Iterator it = dObject.getRows("ServiceMetaTable", cri); it.hasNext();) {
						rowObj = (Row) it.next();
						cri = new Criteria(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"),
								rowObj.get("TABLE_ID"), QueryConstants.EQUAL);
						// This lookup reads DynamicTables through persistence, which finds the new
						// rows because addDynamicTableEntries inserted them earlier in the same
						// creation transaction.
						rowObj = PersistenceUtil.getPurePersistenceLite().get("DynamicTables", cri).getFirstRow("DynamicTables");
						if (rowObj != null) {
							targetTable = (String) rowObj.get(TABLENAME);
							// The source table is everything after the first underscore:
							// Arc_Orders_12 gives Orders_12. A name without an underscore is kept
							// whole, because indexOf returns -1 and substring then starts at 0.
							sourceTable = targetTable.substring(targetTable.indexOf("_") + 1, targetTable.length());
							addArchiceTableToXML(targetTable, sourceTable,helpdeskID);
						}
					} 
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new Exception("Error while updating Archive configuration to file.");
		}
	}

	/**
	 * Copies the archiveTable element of SDPArchive.xml whose targetArchiveTable is
	 * Arc_ServiceCatalog_Fields, compared ignoring case, into the per-helpdesk dynamic archive
	 * file, renames its target to targetTable and points its select table, base archive criteria,
	 * join and main select column at sourceTable. Both files must exist. When no template element
	 * matches, the dynamic file is left as it was. Every failure is rethrown as MDHException.
	 */
	private void addArchiceTableToXML(String targetTable, String sourceTable,Long helpdeskID) throws Exception {
		try {
			String fileName = confFilePath+separator+"SDPArchive"+".xml";
			File file = new File(fileName);
			Node sNode = null;
			if (sourceTable != null && targetTable != null) {
				if (!file.exists()) {
					throw new Exception("File not found : " + fileName);
				}
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				docBuilderFactory.setIgnoringElementContentWhitespace(true);
				docBuilderFactory.setIgnoringComments(true);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(file);
				if (doc != null) {
					NodeList nl = doc.getElementsByTagName("archiveTable");
					for (int i = 0; i < nl.getLength(); i++) {
						Node n = nl.item(i);
						NamedNodeMap nm = n.getAttributes();
						if(nm != null){
							Node ni = nm.getNamedItem("targetArchiveTable");
							// The first matching archiveTable element is taken and the search
							// stops there.
							if (ni.getNodeValue().equalsIgnoreCase("Arc_ServiceCatalog_Fields")) {
								sNode = n;
								break;
							}
						}
					}
					if (sNode != null) {
						// The dynamic file must already exist; createArchiveConfigFile writes it
						// before updateArchiveConfiguration calls down here.
						fileName = confFilePath + separator + "SDPArchive_Dynamic_" + helpdeskID + ".xml";
						file = new File(fileName);
						if (!file.exists()) {
							throw new Exception("File not found : " + fileName);
						}
						doc = docBuilder.parse(file);
						if (doc != null) {
							Node tNode = doc.getElementsByTagName("SDPArchive").item(0);
							// importNode with deep set copies the whole subtree into the dynamic
							// document, because a DOM node owned by one document cannot be
							// appended to another.
							Node n = doc.importNode(sNode, true);
							NamedNodeMap nm = n.getAttributes();
							Node cn = nm.getNamedItem("targetArchiveTable");
							cn.setNodeValue(targetTable);
							tNode.appendChild(n);
							// The copy was appended as the root's last child, so the last match of
							// each tag in document order lies inside it, provided the copy
							// contains that tag; these last matches are the ones rewritten to
							// sourceTable.
							NodeList selectNodes = doc.getElementsByTagName("SelectTable");
							Node sN = selectNodes.item(selectNodes.getLength() - 1);
							sN.getAttributes().getNamedItem("tableAlias").setNodeValue(sourceTable);
							sN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);
							NodeList bacNodes = doc.getElementsByTagName("BaseArchiveCriteria");
							Node bN = bacNodes.item(bacNodes.getLength() - 1);
							bN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);
							NodeList joinNodes = doc.getElementsByTagName("JoinTable");
							Node jN = joinNodes.item(joinNodes.getLength() - 1);
							jN.getAttributes().getNamedItem("baseTableAlias").setNodeValue(sourceTable);
							jN.getAttributes().getNamedItem("baseTableName").setNodeValue(sourceTable);
							NodeList cmsNodes = doc.getElementsByTagName("CriteriaMainSelectColumn");
							Node cN = cmsNodes.item(cmsNodes.getLength() - 1);
							cN.getAttributes().getNamedItem("tableAlias").setNodeValue(sourceTable);
							cN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);
							Source s = new DOMSource(doc);
							// The transformed document overwrites the dynamic archive file, so
							// each call appends one more archiveTable element to it.
							Result result = new StreamResult(file);
							Transformer t = TransformerFactory.newInstance().newTransformer();
							t.transform(s, result);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new MDHException("Error while adding archive tables to XML file.");
		}
	}

    /**
     * Rebuilds configurationXMLs: for each module row it lists the module's conf files registered
     * in ConfFile, minus mdh-it files and the names from getIgnoredConfigurationXMLs, plus every
     * file in conf/<module> whose name starts with mdh-<short>, except that type's data
     * dictionary. For short name hr, mdh-hr-sample-entries.xml is added while
     * mdh-hr-data-dictionary.xml is left to createDynamicTables.
     */
    private void loadConfigurationXMLs(String shortName) throws Exception
    {
        this.configurationXMLs = new JSONObject();
        Map ignoredXML = getIgnoredConfigurationXMLs();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Module"));
        query.addSelectColumn(Column.getColumn("Module", "MODULE_ID"));
        query.addSelectColumn(Column.getColumn("Module", "MODULENAME"));
        query.addSelectColumn(Column.getColumn("Module", "MODULEORDER"));

        query.addSelectColumn(Column.getColumn("ConfFileToModule", "MODULE_ID"));
        query.addSelectColumn(Column.getColumn("ConfFileToModule", "FILEID"));

        query.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
        query.addSelectColumn(Column.getColumn("ConfFile", "URL"));

        Join joinObj = new Join("Module", "ConfFileToModule", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1);
        query.addJoin(joinObj);

        joinObj = new Join("ConfFileToModule", "ConfFile", new String[] { "FILEID" }, new String[] { "FILEID" }, 1);
        query.addJoin(joinObj);

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ConfFileToHelpdesk"));
        subQuery.addSelectColumn(Column.getColumn("ConfFileToHelpdesk", "CONFFILEID"));

        DerivedColumn derivedColumn = new DerivedColumn("CONFFILEID", subQuery);

        // MODULENAME is compared against the names in modules, and FILEID is tested against the
        // CONFFILEID values of ConfFileToHelpdesk through the derived column; those are the rows
        // parseHelpdeskConfigurations writes for every copied file.
        Criteria cri = new Criteria(Column.getColumn("Module", "MODULENAME"), this.modules.toArray(), 8);

        cri = cri.and(Column.getColumn("ConfFile", "FILEID"), derivedColumn, 9);

        query.setCriteria(cri);

        // Sorting on MODULEORDER, then FILEID, fixes the order of file names within each module's
        // list, which is the order createHelpDeskConfigurations copies them in.
        query.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("ConfFile", "FILEID"), true));

        DataObject confDO = PersistenceUtil.getPurePersistenceLite().get(query);

        // When any of the three tables is absent from the result, configurationXMLs stays empty,
        // and createHelpDeskConfigurations then fails on its first getJSONArray lookup.
        if ((confDO.containsTable("Module")) && (confDO.containsTable("ConfFileToModule")) && (confDO.containsTable("ConfFile")))
        {
            Row rowObj = null;
            Long moduleID = null;
            String moduleName = null;
            Long fileID = null;
            String url = null;
            File file = null;
            String fileName = null;
            JSONArray xmlArray = null;
            Iterator it = confDO.getRows("Module");
            while (it.hasNext()) {
                xmlArray = new JSONArray();
                rowObj = (Row)it.next();
                moduleID = (Long)rowObj.get("MODULE_ID");
                moduleName = (String)rowObj.get("MODULENAME");

                // Files of a module are matched inside the already fetched data object rather than
                // by a new query.
                cri = new Criteria(Column.getColumn("ConfFileToModule", "MODULE_ID"), moduleID, 0);

                Iterator it1 = confDO.getRows("ConfFileToModule", cri);
                while (it1.hasNext()) {
                    rowObj = (Row)it1.next();
                    fileID = (Long)rowObj.get("FILEID");

                    cri = new Criteria(Column.getColumn("ConfFile", "FILEID"), fileID, 0);

                    Iterator it2 = confDO.getRows("ConfFile", cri);
                    while (it2.hasNext()) {
                        rowObj = (Row)it2.next();
                        url = (String)rowObj.get("URL");

                        // Only the file name of the stored URL is used, and the file must also
                        // exist directly under conf/<module>/ to be listed.
                        file = new File(url);
                        fileName = file.getName();

                        // skip "mdh-it" files and files ignored for this module
                        if ((fileName.startsWith("mdh-it")) || ((ignoredXML.containsKey(moduleName)) && (((List)ignoredXML.get(moduleName)).contains(fileName))))
                        {
                            continue;
                        }
                        file = new File(this.confFilePath + this.separator + moduleName + this.separator + fileName);
                        if (file.exists()) {
                            xmlArray.put(fileName);
                        }
                    }
                }
                // Adds the helpdesk-type files found on disk, which need not be registered in
                // ConfFile; a missing module directory adds nothing.
                File dir = new File(this.confFilePath + this.separator + moduleName);
                if (dir.exists()) {
                    if (dir.isDirectory()) {
                        File[] listFiles = dir.listFiles();

                        for (File f : listFiles) {
                            fileName = f.getName();
                            if ((!fileName.equals(new StringBuilder().append("mdh-").append(shortName).append("-data-dictionary.xml").toString())) && (fileName.startsWith(new StringBuilder().append("mdh-").append(shortName).toString()))) {
                                xmlArray.put(fileName);
                            }
                        }

                    }

                }

                // Every module row gets an entry, even an empty array, so the module lookups later
                // in creation find a key for it.
                this.configurationXMLs.put(moduleName, xmlArray);
            }
        }
    }

    /**
     * Deletes the per-helpdesk customized-emailapproval-<id>.csv and customized-reopen-<id>.csv
     * files from the dataset directory under serverHome; missing files are skipped. For id 12 the
     * second file is customized-reopen-12.csv, the name copyZiaDataFiles creates.
     */
    public void deleteZiaCustomizedData(Long helpdeskID) throws Exception {
        ArrayList ziaActions = new ArrayList();
        ziaActions.add("emailapproval");
        ziaActions.add("reopen");
        String customFilePath = "";
        for (Iterator localIterator = ziaActions.iterator(); localIterator.hasNext(); ) { String subFileName = (String)localIterator.next();
            customFilePath = this.serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "customized-" + subFileName + "-" + helpdeskID + ".csv";

            File customFile = new File(customFilePath);
            if (customFile.exists()) {
                customFile.delete();
            }
        }
    }

    /**
     * Looks CalendarScheduler up by name and invokes its static deleteSchedule(String) with
     * MailFetchingSchedule_<id>, e.g. MailFetchingSchedule_12; a missing class or method, or an
     * error inside the call, is only printed, so helpdesk deletion goes on.
     */
    private void deleteMailFetchingSchedule(Long helpdeskId) {
        try {
            Class CalendarScheduler = Class.forName("com.adventnet.servicedesk.setup.util.CalendarScheduler");
            Method deleteSchedule = CalendarScheduler.getMethod("deleteSchedule", new Class[] { String.class });
            deleteSchedule.invoke(null, new Object[] { "MailFetchingSchedule_" + helpdeskId });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For every module, in modules order, copies each listed file to
     * conf/<module>/dynamic_config_files/<id>/ through parseHelpdeskConfigurations, then seeds the
     * helpdesk's reopen dataset file. Without loadConfigurationXMLs only the dataset copy happens.
     * Each module in modules needs an entry in configurationXMLs, or getJSONArray throws.
     */
    private void createHelpDeskConfigurations(Long helpdeskID, String shortName, Long startSequenceNumber) throws Exception
    {
        if (this.configurationXMLs != null) {
            JSONArray xmlArray = null;
            String fileName = null;
            File newFile = null;

            Iterator localIterator = this.modules.iterator(); while (localIterator.hasNext()) { String moduleName = (String)localIterator.next();
                xmlArray = this.configurationXMLs.getJSONArray(moduleName);
                for (int i = 0; i < xmlArray.length(); i++) {
                    fileName = xmlArray.getString(i);
                    // The copy's location is derived from the base file's directory, e.g.
                    // conf/Asset/dynamic_config_files/12/<name> for module Asset and helpdesk 12.
                    newFile = getDynamicConfigFile(helpdeskID, new File(this.confFilePath + this.separator + moduleName + this.separator + fileName));
                    parseHelpdeskConfigurations(helpdeskID, moduleName, fileName, newFile, startSequenceNumber, false);
                }
            }
        }
        copyZiaDataFiles(helpdeskID);
        out.log(Level.INFO, "Thread name ---> " + Thread.currentThread().getName());
    }

    /**
     * Copies default-reopen.csv to customized-reopen-<id>.csv in the dataset directory; failures,
     * such as a missing default file, are printed and ignored.
     */
    private void copyZiaDataFiles(Long helpdeskID)
            throws Exception
        {
            try
            {
              String defaultFilePath = this.serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "default-reopen.csv";
              String customFilePath = this.serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "customized-reopen-" + helpdeskID + ".csv";

              FileUtils.copyFile(new File(defaultFilePath), new File(customFilePath));
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

    /**
     * Public entry that runs the private variant with isCalledFromPPM true: an already registered
     * copy keeps its ConfFile row and is not persisted again, and conf-files.xml is left alone.
     */
    public void parseHelpdeskConfigurations(Long newHelpdeskId, String module, String fileName, File newFile, Long startSequenceNumber) throws Exception
    {
        parseHelpdeskConfigurations(newHelpdeskId, module, fileName, newFile, startSequenceNumber, true);
    }

    /**
     * Turns one base configuration file into the helpdesk's copy. It reads
     * conf/<module>/<fileName>, keeps and rewrites the rows belonging to the new helpdesk through
     * parseHelpdeskData, links them to a ConfFile row for newFile, persists them when the copy is
     * new, and writes the kept data rows back out as XML at newFile. Nothing is written when
     * parseHelpdeskData returns an empty data object.
     */
    private void parseHelpdeskConfigurations(Long newHelpdeskId, String module, String fileName, File newFile, Long startSequenceNumber, boolean isCalledFromPPM) throws Exception
    {
        File file = new File(this.confFilePath + this.separator + module + this.separator + fileName);
        URL url = file.toURI().toURL();
        DataObject dObject = null;
        Long confFileID = null;
        boolean isAddNewFileOperationFromPPM = false;
        if (!isCalledFromPPM) {
            // When the file has elements for tables that now have suffixed copies, the XML is
            // rewritten in memory first so those rows load into the helpdesk's own tables.
            if (isDynamicTableExists(file, newHelpdeskId))
                dObject = Xml2DoConverter.transform(getModifiedInputSource(file, newHelpdeskId), url, true, null);
            else
                dObject = Xml2DoConverter.transform(url, true);
        }
        else {
            String criteriaString = "*/" + module + "/" + "dynamic_config_files" + "/" + newHelpdeskId + "/" + fileName;

            DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), criteriaString, 2));

            if (dObj.containsTable("ConfFile")) {
                confFileID = (Long)dObj.getFirstRow("ConfFile").get("FILEID");
                Map patterns = Xml2DoConverter.getPatternVsValue(confFileID);
                if (isDynamicTableExists(file, newHelpdeskId))
                    dObject = Xml2DoConverter.transform(getModifiedInputSource(file, newHelpdeskId), url, true, patterns);
                else
                    dObject = Xml2DoConverter.transform(url, true, patterns);
            }
            else {
                // No registered copy yet, so the file is handled like a fresh one and is persisted
                // below.
                isAddNewFileOperationFromPPM = true;
                if (isDynamicTableExists(file, newHelpdeskId))
                    dObject = Xml2DoConverter.transform(getModifiedInputSource(file, newHelpdeskId), url, true, null);
                else {
                    dObject = Xml2DoConverter.transform(url, true);
                }
            }
        }
        // Files named mdh-... are specific to a helpdesk type; parseHelpdeskData and the XML
        // writing below keep more of their rows.
        boolean isHelpdeskSpecificConfigFile = Boolean.FALSE.booleanValue();
        if (fileName.startsWith("mdh-")) {
            isHelpdeskSpecificConfigFile = Boolean.TRUE.booleanValue();
        }
        DataObject helpdeskDO = parseHelpdeskData(dObject, newHelpdeskId, module, fileName, startSequenceNumber, isHelpdeskSpecificConfigFile);

        if (!helpdeskDO.isEmpty()) {
            Row confFileRow = null;
            if (helpdeskDO.containsTable("ConfFile")) {
                confFileRow = helpdeskDO.getFirstRow("ConfFile");
                // The ConfFile row, from the source or new, gets the relative path that
                // ConfUrlInfo computes from the copy's canonical path.
                confFileRow.set("URL", ConfUrlInfo.getRelativePath(newFile.getCanonicalPath()));
                helpdeskDO.updateRow(confFileRow);
            }
            else {
                confFileRow = new Row("ConfFile");
                confFileRow.set("URL", ConfUrlInfo.getRelativePath(newFile.getCanonicalPath()));
                helpdeskDO.addRow(confFileRow);
            }

            // The FILEID is read from the unsaved row so the ConfFileToHelpdesk, UVHValues and
            // ConfFileToModule rows carry the same value as the ConfFile row in this data object.
            Object tempConfFileID = confFileRow.get("FILEID");

            Row confFileToHelpdeskRow = new Row("ConfFileToHelpdesk");
            confFileToHelpdeskRow.set("CONFFILEID", tempConfFileID);
            confFileToHelpdeskRow.set("HELPDESKID", newHelpdeskId);
            helpdeskDO.addRow(confFileToHelpdeskRow);

            // Unique value generation entries from the source are kept only for tables present in
            // helpdeskDO, and are repointed at the new file.
            if (dObject.containsTable("UVHValues")) {
                Row uvhRow = null;
                String uvhTableName = null;
                Iterator it = dObject.getRows("UVHValues");
                while (it.hasNext()) {
                    uvhRow = (Row)it.next();
                    uvhTableName = (String)uvhRow.get("TABLE_NAME");
                    if (helpdeskDO.containsTable(uvhTableName)) {
                        uvhRow.set("FILEID", tempConfFileID);
                        helpdeskDO.addRow(uvhRow);
                    }
                }
            }

            // When the source has no ConfFileToModule row, one is added for the module's id; a
            // module without an id adds none.
            if (!dObject.containsTable("ConfFileToModule")) {
                Long moduleId = PersistenceInitializer.getModuleId(module);
                if (moduleId != null) {
                    Row rowObj = new Row("ConfFileToModule");
                    rowObj.set("FILEID", tempConfFileID);
                    rowObj.set("MODULE_ID", moduleId);
                    helpdeskDO.addRow(rowObj);
                }
            }

            // Rows are persisted on the creation path and for a copy that is new on the
            // isCalledFromPPM path; an already registered copy keeps the FILEID found above.
            if ((!isCalledFromPPM) || (isAddNewFileOperationFromPPM)) {
                helpdeskDO = PersistenceUtil.getPersistence().add(helpdeskDO);
                confFileID = (Long)helpdeskDO.getFirstRow("ConfFile").get("FILEID");
            }

            // Starts from the file's stored patterns and adds one entry per UVHValues row, keyed
            // TABLE_NAME:COLUMN_NAME:GENVALUES, e.g. Foo:ID:1001 mapped to that row's PATTERN; the
            // XML writer below receives this map.
            Map uvhMap = Do2XmlConverter.getUVHMap(confFileID);

            DataObject dummyDO = PersistenceUtil.getPersistence().constructDataObject();
            Row rowObj = null;

            Iterator it = helpdeskDO.getRows("UVHValues");
            while (it.hasNext()) {
                rowObj = (Row)it.next();
                uvhMap.put(rowObj.get("TABLE_NAME") + ":" + rowObj.get("COLUMN_NAME") + ":" + rowObj.get("GENVALUES"), rowObj.get("PATTERN"));
            }

            List<String> tables = helpdeskDO.getTableNames();

            Row tempRow = null;
            TableDefinition tableDef = null;
            List<String> columnList = null;

            // Bookkeeping tables are left out, so only data rows go into the written XML.
            for (String tableName : tables) {
                if ((!"UVHValues".equals(tableName)) && (!"ConfFile".equals(tableName)) && (!"ConfFileToModule".equals(tableName)) && (!"ConfFileToHelpdesk".equals(tableName))) {
                    it = helpdeskDO.getRows(tableName);
                    while (it.hasNext()) {
                        rowObj = (Row)it.next();

                        // For mdh- files, rows of tables with a HELPDESKID column are written
                        // without it, and tables lacking it are written only when they are
                        // referred MDH tables; others are dropped. Rows from other files are
                        // written as they are.
                        if (isHelpdeskSpecificConfigFile) {
                            tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                            if (tableDef.hasColumn("HELPDESKID")) {
                                columnList = tableDef.getColumnNames();

                                // copy the row without its HELPDESKID column
                                tempRow = new Row(tableName);
                                for (String columnName : columnList) {
                                    if (!"HELPDESKID".equals(columnName)) {
                                        tempRow.set(columnName, rowObj.get(columnName));
                                    }
                                }
                                dummyDO.addRow(tempRow);
                            }
                            else if (MDHSettings.getInstance().getReferredMDHTables().contains(tableName)) {
                                dummyDO.addRow(rowObj);
                            }
                        }
                        else {
                            dummyDO.addRow(rowObj);
                        }
                    }
                }
            }

            Do2XmlConverter.transform(dummyDO, newFile.getAbsolutePath(), false, uvhMap, false);

            // The copy is listed in conf-files.xml of its directory only on the creation path.
            if (!isCalledFromPPM)
                addToConfFileXmlEntry(newFile);
        }
    }

    /**
     * Builds a new data object holding the source rows that belong to the new helpdesk. Rows of
     * MDH tables are filtered and stamped with the new HELPDESKID, table-name columns are switched
     * to suffixed dynamic table names, and, for shared files, rows chaining to data without a
     * HELPDESKID are skipped. A null source gives an empty result.
     */
    private DataObject parseHelpdeskData(DataObject dObject, Long newHelpdeskId, String module, String fileName, Long startSequenceNumber, boolean isHelpdeskSpecificConfigFile)
            throws Exception
    {
        out.log(Level.INFO, "Inside of parseHelpdeskData --> newHelpdeskId : " + newHelpdeskId + "; module : " + module + "; fileName : " + fileName + "; startSequenceNumber : " + startSequenceNumber + "; isHelpdeskSpecificConfigFile : " + isHelpdeskSpecificConfigFile);

        DataObject helpdeskDO = PersistenceUtil.getPersistence().constructDataObject();

        if (dObject != null) {
            // Generated key columns get values before any row is copied, so keys read below, such
            // as RULEID, and the FILEID links made by the caller hold values.
            dObject = DataAccess.fillGeneratedValues(dObject);
            Row rowObj = null;

            Map<String, String> autoPopulateDateColumnDetails = MDHSettings.getInstance().getAutoPopulateDateColumnDetails();

            boolean isNullable = Boolean.FALSE.booleanValue();

            for (Object tempTableName : dObject.getTableNames()) {
                String tableName = tempTableName.toString();
                // Tables that are neither MDH nor mickey tables keep rows in only two cases,
                // ACColumnConfiguration in the Helpdesk module and BaseElement in mdh- files; all
                // other such rows are dropped.
                if ((!MDHSettings.getInstance().isMDHTable(tableName)) && (!isMickeyTable(tableName))) {
                    if (("Helpdesk".equals(module)) && ("ACColumnConfiguration".equals(tableName))) {
                        Iterator it = dObject.getRows(tableName);
                        while (it.hasNext()) {
                            rowObj = (Row)it.next();
                            if ("ACColumnConfiguration".equals(tableName)) {
                                // CONFIGNAME is replaced by the NAME_NO of the list row named
                                // <CONFIGNAME>_<id>: with CONFIGNAME Views and helpdesk 12 the
                                // lookup name is Views_12, and getIDFromParentTable gives 0 when
                                // no row matches.
                                String viewName = rowObj.get("CONFIGNAME") + "_" + newHelpdeskId;

                                rowObj.set("CONFIGNAME", getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName));
                                helpdeskDO.addRow(rowObj);
                            }
                        }
                    }
                    else if ((isHelpdeskSpecificConfigFile) && ("BaseElement".equals(tableName))) {
                        Iterator it = dObject.getRows(tableName);
                        while (it.hasNext()) {
                            rowObj = (Row)it.next();
                            helpdeskDO.addRow(rowObj);
                        }
                    }
                }
                else {
                    // Direct MDH tables carry HELPDESKID themselves. With a nullable column a row
                    // is copied only if it already has a helpdesk id or the file is an mdh- file,
                    // so rows with a null id in shared files stay shared; with a non-nullable
                    // column every row is copied. Copied rows get the new id.
                    if (MDHSettings.getInstance().isDirectMDHTable(tableName)) {
                        isNullable = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName("HELPDESKID").isNullable();
                        Iterator it = dObject.getRows(tableName);
                        while (it.hasNext()) {
                            rowObj = (Row)it.next();
                            if (isNullable) {
                                if ((rowObj.get("HELPDESKID") != null) || (isHelpdeskSpecificConfigFile)) {
                                    rowObj.set("HELPDESKID", newHelpdeskId);
                                    helpdeskDO.addRow(rowObj);
                                }
                            }
                            else {
                                rowObj.set("HELPDESKID", newHelpdeskId);
                                helpdeskDO.addRow(rowObj);
                            }

                            // The module-specific rewrites below change rowObj after it was added,
                            // and apply whether or not the row was added.
                            if ("Asset".equals(module)) {
                                if ("PurchaseConfigValue".equals(tableName)) {
                                    // Purchase order numbering of the new helpdesk starts at its
                                    // start sequence number.
                                    rowObj.set("CUSTOMPOID", startSequenceNumber);
                                }
                                else if ("ReportSubModules".equals(tableName)) {
                                    // TABLE_NAME switches to the suffixed name only when that
                                    // dynamic table exists: Asset_Fields with id 12 becomes
                                    // Asset_Fields_12 if that key is in dynamicTableList.
                                    String temp_table_name = rowObj.get("TABLE_NAME") + "_" + newHelpdeskId;

                                    if (this.dynamicTableList.containsKey(temp_table_name)) {
                                        rowObj.set("TABLE_NAME", temp_table_name);
                                    }
                                }

                            }
                            else if ("CMDB".equals(module)) {
                                // For mdh- files the CIType and DynamicTables rows name tables
                                // that createDynamicTables suffixed, so TABLENAME gets the same
                                // _<id> suffix.
                                if ((isHelpdeskSpecificConfigFile) && (("CIType".equals(tableName)) || ("DynamicTables".equals(tableName))))
                                    rowObj.set("TABLENAME", rowObj.get("TABLENAME") + "_" + newHelpdeskId);
                            }
                            else if ("Helpdesk".equals(module)) {
                                // ColumnAliases and DynamicTables rows are suffixed without
                                // checking dynamicTableList.
                                if (("ColumnAliases".equals(tableName)) || ("DynamicTables".equals(tableName))) {
                                    rowObj.set("TABLENAME", rowObj.get("TABLENAME") + "_" + newHelpdeskId);
                                } else if ("ReportSubModules".equals(tableName)) {
                                    String temp_table_name = rowObj.get("TABLE_NAME") + "_" + newHelpdeskId;

                                    if (this.dynamicTableList.containsKey(temp_table_name)) {
                                        rowObj.set("TABLE_NAME", temp_table_name);
                                    }

                                }
                                else if ("EntityCategoryConfig".equals(tableName)) {
                                    // Both table columns of a category config are switched
                                    // independently, each only when its own suffixed table exists.
                                    String temp_table_name = rowObj.get("CURRENT_TABLE") + "_" + newHelpdeskId;

                                    if (this.dynamicTableList.containsKey(temp_table_name)) {
                                        rowObj.set("CURRENT_TABLE", temp_table_name);
                                    }

                                    temp_table_name = rowObj.get("CURRENT_MULTISELECT_TABLE") + "_" + newHelpdeskId;

                                    if (this.dynamicTableList.containsKey(temp_table_name)) {
                                        rowObj.set("CURRENT_MULTISELECT_TABLE", temp_table_name);
                                    }

                                }
                                else if (("NotificationContent".equals(tableName)) && (dObject.containsTable("RuleDefinition"))) {
                                    // Business rule notification types end in the rule's ORDERID:
                                    // BusinessRule_SMS_3, where the RuleDefinition row with
                                    // ORDERID 3 has RULEID 901, becomes BusinessRule_SMS_901.
                                    // Other notification types are left as they are.
                                    String notificationtype = (String)rowObj.get("NOTIFICATIONTYPE");
                                    if ((notificationtype.startsWith("BusinessRule_EMail_")) || (notificationtype.startsWith("BusinessRule_SMS_"))) {
                                        // replace the trailing order id with the matching rule id
                                        String orderID = notificationtype.substring(notificationtype.lastIndexOf("_") + 1, notificationtype.length());

                                        Criteria cri = new Criteria(Column.getColumn("RuleDefinition", "ORDERID"), orderID, 0);

                                        Long ruleId = (Long)dObject.getRow("RuleDefinition", cri).get("RULEID");
                                        rowObj.set("NOTIFICATIONTYPE", notificationtype.substring(0, notificationtype.lastIndexOf("_") + 1) + ruleId);
                                    }

                                }
                                else if (autoPopulateDateColumnDetails.containsKey(tableName))
                                    rowObj.set((String)autoPopulateDateColumnDetails.get(tableName), Long.valueOf(System.currentTimeMillis()));
                                else if ("Form_Customizer".equals(tableName)) {
                                    // Runs over the whole source object once for each
                                    // Form_Customizer row, rewriting udf field names and the
                                    // matching template JSON.
                                    replaceUdfValuesForForm(dObject);
                                }

                            }

                        }

                    }
                    else if (isMickeyTable(tableName)) {
                        // Mickey-table rows are skipped entirely for ServiceDesk_Client's
                        // CommonViews.xml and Helpdesk's sample-entries.xml; elsewhere, for shared
                        // files, rows chaining to data without a HELPDESKID are dropped.
                        if ((!"ServiceDesk_Client".equals(module)) || (!"CommonViews.xml".equals(fileName)))
                        {
                            if ((!"Helpdesk".equals(module)) || (!"sample-entries.xml".equals(fileName)))
                            {
                                Iterator it = dObject.getRows(tableName);
                                while (it.hasNext()) {
                                    rowObj = (Row)it.next();
                                    if ((!isHelpdeskSpecificConfigFile) && (isColumnHasCommonData(rowObj, dObject)))
                                        continue;
                                    helpdeskDO.addRow(rowObj);
                                }

                            }

                        }

                    }
                    else if (this.dynamicTableList.containsKey(tableName)) {
                        // Rows of the helpdesk's suffixed dynamic tables are all kept, without
                        // filtering.
                        Iterator it = dObject.getRows(tableName);
                        while (it.hasNext()) {
                            rowObj = (Row)it.next();
                            helpdeskDO.addRow(rowObj);
                        }
                    }
                    else {
                        // Remaining MDH tables without their own HELPDESKID keep a row unless, for
                        // a shared file, it references a parent row that has no HELPDESKID.
                        Iterator it = dObject.getRows(tableName);
                        while (it.hasNext()) {
                            rowObj = (Row)it.next();
                            if ((!isHelpdeskSpecificConfigFile) && (isColumnHasCommonData(rowObj, dObject)))
                                continue;
                            helpdeskDO.addRow(rowObj);
                        }
                    }
                }
            }
        }

        return helpdeskDO;
    }

    /**
     * Tells whether the file has any element named after a dynamic table's base name, found by
     * cutting _<id> off the key: Orders_Fields_12 with id 12 is searched as Orders_Fields. The
     * file is parsed only when dynamicTableList has entries.
     */
    private boolean isDynamicTableExists(File file, Long helpdeskID) throws Exception {
        if(dynamicTableList != null && dynamicTableList.size() > 0) {
            Document doc = getDocument(file);
            NodeList nodes = null;
            String originalTableName = null;
            for(String tableName : dynamicTableList.keySet()) {
                originalTableName = tableName.split("_"+helpdeskID)[0]; //No i18n
                nodes = doc.getElementsByTagName(originalTableName);
                if(nodes.getLength() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * isDynamicTableExists and getModifiedInputSource both parse through here, so both read files
     * with external entities switched off.
     */
    private Document getDocument(File file) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // External entities are not resolved while parsing
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //No i18n
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //No i18n
        DocumentBuilder builder = docFactory.newDocumentBuilder();
        Document doc = builder.parse(file);
        return doc;
    }

    /**
     * Renames every element named after a dynamic table's base name to the suffixed name and
     * returns the result as an in-memory InputSource: <Orders_Fields .../> becomes
     * <Orders_Fields_12 .../> for id 12, so the converter loads those rows into the helpdesk's
     * tables. The file on disk is unchanged. Callers check isDynamicTableExists first, which also
     * ensures dynamicTableList is not null.
     */
    private InputSource getModifiedInputSource(File file, Long helpdeskID) throws Exception {
        Document doc = getDocument(file);
        NodeList nodes = null;
        Element element = null;
        String originalTableName = null;
        for(String tableName : dynamicTableList.keySet()) {
            originalTableName = tableName.split("_"+helpdeskID)[0]; //No i18n
            nodes = doc.getElementsByTagName(originalTableName);
            if(nodes.getLength() > 0) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    element = (Element)nodes.item(i);
                    doc.renameNode(element, element.getNamespaceURI(), tableName);
                }
            }
        }
        DOMSource dom = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        StreamResult result = new StreamResult(stringWriter);
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.transform(dom, result);
        return new InputSource(new StringReader(stringWriter.toString()));
    }

    /**
     * Returns true for a null name as well as for any name in mickeyTables.
     */
    private boolean isMickeyTable(String tableName) {
        if(tableName != null) {
            if(mickeyTables.contains(tableName)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Copies the list-view configuration of each ServiceDesk_Client file that has
     * ViewConfiguration rows into new rows for this helpdesk. Each view gets a copy named
     * <VIEWNAME>_HD_<id> with a new generated key, and rows of the related view tables are copied
     * and repointed at the copy's ids. All copies from one file are saved with one update.
     */
    private void createMickeyClientListviews(Long helpdeskId) throws Exception {
        if(configurationXMLs != null && configurationXMLs.has("ServiceDesk_Client")) {
            JSONArray xmlArray = configurationXMLs.getJSONArray("ServiceDesk_Client");
            String file = null;
            for(int j=0;j<xmlArray.length();j++){
                file = xmlArray.getString(j);
                DataObject mickeyClientConfigDO = Xml2DoConverter.transform(confFilePath+separator+"ServiceDesk_Client"+separator+file); //No i18n
                if(mickeyClientConfigDO.containsTable("ViewConfiguration")) {
                    // Source keys are filled first so old view ids can be matched against the
                    // related tables.
                    mickeyClientConfigDO = DataAccess.fillGeneratedValues(mickeyClientConfigDO);
                    // This local array shadows the field of the same name. Its order matters:
                    // ACColumnConfigurationList rows must already be in helpdeskDO when
                    // ACTableViewConfig and ACColumnConfiguration look up the new list ids.
                    String[] mickeyTables = {"WebViewConfig", "FeatureParams", "TemplateViewParams", "ServiceDeskTableView", "ACColumnConfigurationList", "ACTableViewConfig", "ACColumnConfiguration"};
                    DataObject helpdeskDO = PersistenceUtil.getPersistence().constructDataObject();
                    TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName("ViewConfiguration");
                    List<String> columnNames = tableObj.getColumnNames();
                    List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
                    Iterator it = mickeyClientConfigDO.getRows("ViewConfiguration"); //No i18n
                    while(it.hasNext()) {
                        Row rowObj = new Row("ViewConfiguration");
                        Row scannedRow = (Row)it.next();
                        String viewName = null;
                        Long oldViewId = null;
                        String oldViewName = null;
                        for(String columnName : columnNames) {
                            // The first primary-key column is left unset so the copy gets a new
                            // generated key; its old value is kept as oldViewId for matching the
                            // related rows.
                            if(!columnName.equals(pkColumns.get(0))) {
                                if("VIEWNAME".equals(columnName)) { //No i18n
                                    viewName = (String)scannedRow.get(columnName);
                                    oldViewName = (String)scannedRow.get(columnName);
                                    // View OpenRequests of helpdesk 12 is copied as
                                    // OpenRequests_HD_12; deleteHelpdesk later removes views by
                                    // this _HD_<id> part.
                                    viewName = viewName+"_HD_"+helpdeskId;
                                    rowObj.set(columnName, viewName);
                                }
                                else {
                                    rowObj.set(columnName, scannedRow.get(columnName));
                                }
                            }
                            else {
                                oldViewId = (Long)scannedRow.get(columnName);
                            }
                        }
                        helpdeskDO.addRow(rowObj);
                        // Filling generated values assigns the copy's VIEWNAME_NO, which is read
                        // back by the new name on the next line.
                        helpdeskDO = DataAccess.fillGeneratedValues(helpdeskDO);
                        Long newViewId = (Long) helpdeskDO.getRow("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, 0)).get("VIEWNAME_NO");
                        for(String mickeyTable : mickeyTables) {
                            if(mickeyClientConfigDO.containsTable(mickeyTable)) {
                                if("ACColumnConfiguration".equals(mickeyTable)) { //No i18n
                                    // ACColumnConfiguration is handled only when the file has a
                                    // list row named after the old view. oldViewId and newViewId
                                    // are then switched to the old and new list NAME_NO, and the
                                    // old list's renderer rows are copied with CONFIGNAME set to
                                    // the new one. Because this table comes last in the array, the
                                    // switch leaves the earlier tables unaffected.
                                    if(mickeyClientConfigDO.getRow("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), oldViewName, 0)) != null) {
                                        helpdeskDO = DataAccess.fillGeneratedValues(helpdeskDO);
                                        oldViewId = (Long)mickeyClientConfigDO.getRow("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), oldViewName, 0)).get("NAME_NO");
                                        newViewId = (Long)helpdeskDO.getRow("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), viewName, 0)).get("NAME_NO");
                                        Iterator itr = mickeyClientConfigDO.getRows("ACRendererConfiguration", new Criteria(Column.getColumn("ACRendererConfiguration", "CONFIGNAME"), oldViewId, 0)); //No i18n
                                        while(itr.hasNext()) {
                                            Row rendererConfigurationRow = (Row)itr.next();
                                            rendererConfigurationRow.set("CONFIGNAME", newViewId); //No i18n
                                            helpdeskDO.addRow(rendererConfigurationRow);
                                        }
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                String columnName = null;
                                Criteria cri = null;
                                Object acColumnViewId = null;
                                // Each related table is tied to the old view through a different
                                // column; ACColumnConfigurationList is matched by the old view
                                // name rather than by an id.
                                if("WebViewConfig".equals(mickeyTable) || "FeatureParams".equals(mickeyTable) || "TemplateViewParams".equals(mickeyTable)) { //No i18n
                                    columnName = "VIEWNAME"; //No i18n
                                }
                                else if("ACTableViewConfig".equals(mickeyTable)) { //No i18n
                                    columnName = "NAME";
                                    // For a table view, COLUMNCONFIGLIST is remapped to the copied
                                    // column configuration list: the old list's NAME plus _HD_<id>
                                    // finds the new row already added to helpdeskDO. When none is
                                    // found, the old value is copied.
                                    Row acTableRowObj = mickeyClientConfigDO.getRow("ACTableViewConfig", new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), oldViewId, 0));
                                    if(acTableRowObj != null) {
                                        Long oldColumnConfigId = (Long)mickeyClientConfigDO.getRow("ACTableViewConfig", new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), oldViewId, 0)).get("COLUMNCONFIGLIST"); //No i18n
                                        String columnConfigName = (String)mickeyClientConfigDO.getRow("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME_NO"), oldColumnConfigId, 0)).get("NAME");
                                        Row columnconfigurationRowObj = helpdeskDO.getRow("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), (columnConfigName+"_HD_"+helpdeskId), 0));
                                        acColumnViewId = columnconfigurationRowObj != null ? columnconfigurationRowObj.get("NAME_NO") : null;
                                    }
                                }
                                else if("ACColumnConfiguration".equals(mickeyTable)) { //No i18n
                                    columnName = "CONFIGNAME"; //No i18n
                                }
                                else if("ACColumnConfigurationList".equals(mickeyTable)) { //No i18n
                                    columnName = "NAME"; //No i18n
                                    cri = new Criteria(Column.getColumn(mickeyTable, columnName), oldViewName, 0);
                                }
                                else if("ServiceDeskTableView".equals(mickeyTable)) { //No i18n
                                    columnName = "VIEWNAME_NO"; //No i18n
                                }
                                if(cri == null) {
                                    cri = new Criteria(Column.getColumn(mickeyTable, columnName), oldViewId, 0);
                                }
                                Iterator iter = mickeyClientConfigDO.getRows(mickeyTable, cri);
                                while(iter.hasNext()) {
                                    Row scannedRowObj = (Row)iter.next();
                                    Row rowObject = new Row(mickeyTable);
                                    List<String> pkColumnList = scannedRowObj.getPKColumns(); //No i18n
                                    List<String> columns = scannedRowObj.getColumns(); //No i18n
                                    // Primary-key columns are skipped so the copies get new keys,
                                    // except these named columns, which are copied.
                                    List<String> ignorePKColumns = Arrays.asList("PARAMNAME", "FEATURENAME", "COLUMNALIAS", "VIEWNAME_NO"); //No i18n
                                    for(int i = 0; i < columns.size(); i++) {
                                        if(!(pkColumnList.contains(columns.get(i)))  || ignorePKColumns.contains(columns.get(i))) {
                                            if("ACColumnConfigurationList".equals(mickeyTable)) { //No i18n
                                                // For the list table, every copied column receives
                                                // the new view name.
                                                rowObject.set(columns.get(i), viewName);
                                            }
                                            else {
                                                if("ACTableViewConfig".equals(mickeyTable) && "COLUMNCONFIGLIST".equals(columns.get(i)) && acColumnViewId != null) { //NO i18n
                                                    rowObject.set("COLUMNCONFIGLIST", acColumnViewId); //No i18n
                                                }
                                                else {
                                                    rowObject.set(columns.get(i), scannedRowObj.get(columns.get(i)));
                                                }
                                                // The link column is overwritten with the new view
                                                // or list id after each column copy, so it ends up
                                                // pointing at the copy whatever the source held.
                                                rowObject.set(columnName, newViewId);
                                            }
                                        }
                                    }
                                    // A FEATUREVALUE naming a dynamic table's base name is
                                    // switched to the suffixed name: Orders_Fields becomes
                                    // Orders_Fields_12 for id 12 when that table exists.
                                    if("FeatureParams".equals(rowObject.getOriginalTableName())) { //No i18n
                                        String featureValue = (String)rowObject.get("FEATUREVALUE");
                                        if(dynamicTableList.containsKey(featureValue+"_"+helpdeskId)) { //No i18n
                                            rowObject.set("FEATUREVALUE", featureValue+"_"+helpdeskId); //No i18n
                                        }
                                    }
                                    helpdeskDO.addRow(rowObject);
                                }
                            }
                        }
                    }
                    try{
                        helpdeskDO = PersistenceUtil.getPersistence().update(helpdeskDO);
                    }
                    catch(Exception e) {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Copies the default helpdesk's SiteConfigSettings rows as new rows with REFER_TO_SITE_ID
     * cleared; rows whose CONFIGID equals deptConfigID get SETTINGDETAIL custom and all others get
     * refer. The rows are read through the all-portal read-only persistence and added through the
     * normal one. Errors are printed and rethrown, which aborts helpdesk creation.
     */
    private void associateSiteConfigurationsToHelpdesk(Long helpdeskId) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SiteConfigSettings")); //No i18n
            query.addSelectColumn(Column.getColumn("SiteConfigSettings", "*")); //No i18n
            Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), 0); //No i18n
            query.setCriteria(cri);
            DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
            int deptConfigID  = 3;
            Row row = null;
            DataObject dObjectNew = PersistenceUtil.getPersistence().constructDataObject();
            Iterator it = dObject.getRows("SiteConfigSettings"); //No i18n
            while(it.hasNext()){
                row = (Row)it.next();
                Row rowObj = new Row("SiteConfigSettings");
                rowObj.set("SITEID", (Long)row.get("SITEID"));
                rowObj.set("CONFIGID", row.get("CONFIGID")); //No i18n
                rowObj.set("REFER_TO_SITE_ID", (Long)null);
                if( row.get("CONFIGID").equals( deptConfigID) ){
                    rowObj.set("SETTINGDETAIL", "custom"); //No i18n
                }else{
                    rowObj.set("SETTINGDETAIL", "refer"); //No i18n
                }
                dObjectNew.addRow(rowObj);
            }
            PersistenceUtil.getPersistence().add(dObjectNew);
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Creates the helpdesk's own copies of the tables defined in mdh-<short>-data-dictionary.xml
     * of each module that has one, recording each in dynamicTableList with its module. Every name
     * tied to a table gets the helpdesk suffix: table Orders for id 12 becomes Orders_12, with
     * primary key Orders_12_PK, unique keys Orders_12_UK1, Orders_12_UK2 and so on, foreign keys
     * Orders_12_FK1 and so on, and generator names like Orders_12.ID.
     */
    private void createDynamicTables(Long helpdeskID, String shortName) throws Exception {
        if(dynamicTableList == null) {
            dynamicTableList = new LinkedHashMap<String, String>();
        }
        String fileName = "mdh"+"-"+shortName+"-data-dictionary.xml"; //No i18n
        File file = null;
        URL fileURL = null;
        DataDictionary dd = null;
        TableDefinition tableDefObj = null;
        ColumnDefinition columnDefObj = null;
        PrimaryKeyDefinition pkDefObj = null;
        ForeignKeyDefinition fkDefObj = null;
        UniqueValueGeneration uniqueValGenObj = null;
        List<ColumnDefinition> columnDefObjList = null;
        List<UniqueKeyDefinition> ukDefObjList = null;
        List<ForeignKeyDefinition> fkDefObjList = null;
        String tableName = null;

        for(String module : modules) {
            // The same file name is tried in every module, e.g.
            // conf/CMDB/mdh-hr-data-dictionary.xml for short name hr; modules without it are
            // skipped.
            file = new File(confFilePath+separator+module+separator+fileName);
            if(file.exists()) {
                fileURL = file.toURI().toURL();
                dd = com.adventnet.persistence.PersistenceUtil.getDataDictionary(fileURL);
                for(Object obj : dd.getTableDefinitions()) {
                    tableDefObj = (TableDefinition)obj;
                    tableName = tableDefObj.getTableName()+"_"+helpdeskID;
                    tableDefObj.setTableName(tableName);
                    pkDefObj = tableDefObj.getPrimaryKey();
                    pkDefObj.setName(tableName+"_PK");
                    pkDefObj.setTableName(tableName);
                    columnDefObjList = tableDefObj.getColumnList();
                    for(int i = 0; i < columnDefObjList.size(); i++) {
                        columnDefObj = columnDefObjList.get(i);
                        columnDefObj.setTableName(tableName);
                        // Key columns with unique value generation get a generator named after the
                        // suffixed table, so each copy numbers its rows with its own generator.
                        if(columnDefObj.isKey()) {
                            uniqueValGenObj = columnDefObj.getUniqueValueGeneration();
                            if(uniqueValGenObj != null) {
                                uniqueValGenObj.setGeneratorName(tableName+"."+columnDefObj.getColumnName());
                            }
                        }
                    }
                    ukDefObjList = tableDefObj.getUniqueKeys();
                    if(ukDefObjList != null && ukDefObjList.size() > 0) {
                        for(int j = 0; j < ukDefObjList.size(); j++) {
                            ukDefObjList.get(j).setName(tableName+"_UK"+(j+1));
                        }
                    }
                    fkDefObjList = tableDefObj.getForeignKeyList();
                    if(fkDefObjList != null && fkDefObjList.size() > 0) {
                        for(int k = 0; k < fkDefObjList.size(); k++) {
                            fkDefObj = fkDefObjList.get(k);
                            fkDefObj.setSlaveTableName(tableName);
                            fkDefObj.setName(tableName+"_FK"+(k+1));
                            // A foreign key's master is renamed only when the suffixed master is
                            // already in dynamicTableList, so it must have been defined earlier in
                            // this file or in an earlier call; otherwise the key keeps pointing at
                            // the shared table.
                            if(dynamicTableList.containsKey(fkDefObj.getMasterTableName()+"_"+helpdeskID)) {
                                fkDefObj.setMasterTableName(fkDefObj.getMasterTableName()+"_"+helpdeskID);
                            }
                        }
                    }
                    // The table is recorded before createTable runs, under the module whose
                    // dictionary defined it; tables are created one by one in dictionary order.
                    dynamicTableList.put(tableName, module);
                    PersistenceUtil.getPurePersistenceLite().createTable(module, tableDefObj);
                }
            }
        }
    }

    /**
     * Drops the tables in dynamicTableList that have a table definition, highest table id first;
     * names without a definition are skipped and a null map does nothing. Errors are printed and
     * rethrown.
     */
    private void removeDynamicTables() throws Exception {
        try {
            if(dynamicTableList != null) {
                TableDefinition tableDefObj = null;
                Map<Long, String> dynamicTableDetails = new HashMap<Long, String>();
                for (String tableName : dynamicTableList.keySet()) {
                    tableDefObj = MetaDataUtil.getTableDefinitionByName(tableName);
                    if(tableDefObj != null) {
                        dynamicTableDetails.put(tableDefObj.getTableID(), tableName);
                    }
                }
                ArrayList<Long> tableIDs = new ArrayList<Long>(dynamicTableDetails.keySet());
                Collections.sort(tableIDs);
                for(int i = tableIDs.size()-1; i>=0; i--) {
                    PersistenceUtil.getPurePersistenceLite().dropTable(dynamicTableDetails.get(tableIDs.get(i)));
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies the IndexTable rows named WorkOrder_Fields, WorkOrder_Multi_Fields and Project_Fields
     * as new rows whose NAME carries the helpdesk suffix, e.g. WorkOrder_Fields_12, each with one
     * IndexColumn row named *. Failures are logged and ignored, so helpdesk creation continues
     * without them.
     */
    private void updateLuceneIndexTableList(Long helpdeskID) throws Exception {
        try {
            String[] additionalFieldTables = {"WorkOrder_Fields", "WorkOrder_Multi_Fields", "Project_Fields"};
            Criteria cri = new Criteria(new Column("IndexTable", "NAME"), (Object[])additionalFieldTables, 8); //No i18n
            DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("IndexTable", cri); //No i18n
            Row rowObj = null;
            DataObject dObj = PersistenceUtil.getPersistence().constructDataObject();
            Iterator it = dObject.getRows("IndexTable"); //No i18n
            while(it.hasNext()) {
                rowObj = (Row)it.next();
                List<String> columnNames = rowObj.getColumns();
                Map<String, Object> values = new HashMap<String, Object>();
                for(int i=0 ; i<columnNames.size() ; i++) {
                    // isPKColumn takes a 1-based column index, hence i+1; primary-key values are
                    // left out so the new row gets its own key.
                    if(!rowObj.isPKColumn(i+1)) {
                        if("NAME".equals(columnNames.get(i))) { //No i18n
                            values.put(columnNames.get(i), rowObj.get(columnNames.get(i))+"_"+helpdeskID);
                        }
                        else {
                            values.put(columnNames.get(i), rowObj.get(columnNames.get(i)));
                        }
                    }
                }
                Row indexTableRowObj = new Row(rowObj.getTableName());
                indexTableRowObj.setAll(values);
                dObj.addRow(indexTableRowObj);
                Row indexColumnRowObj = new Row("IndexColumn"); //No i18n
                // INDEXTABLEID is read from the unsaved new row so the IndexColumn row carries the
                // same value within this data object.
                indexColumnRowObj.set("INDEXTABLEID", indexTableRowObj.get("INDEXTABLEID"));
                indexColumnRowObj.set("NAME", "*");
                dObj.addRow(indexColumnRowObj);
            }
            PersistenceUtil.getPersistence().add(dObj);
        }
        catch (Exception e) {
            out.log(Level.SEVERE, "Error while updating the lucene configuration table list (Error Ignored)");
            e.printStackTrace();
        }
    }

    /**
     * Tells whether a row of an MDH table references, through its foreign keys, a parent row in
     * the same data object that has no HELPDESKID. Self references are skipped, and only keys
     * pointing at a parent primary-key column count. A non-direct MDH parent row found in the data
     * object decides the result by recursing on it; a direct parent with a nullable HELPDESKID
     * counts when its row has null there. A child whose key holds 55, pointing at parent row 55
     * with null HELPDESKID, gives true.
     */
    private boolean isColumnHasCommonData(Row rowObj, DataObject dObj) throws Exception {
        String tableName = rowObj.getTableName();
        if(MDHSettings.getInstance().isMDHTable(tableName)) {
            TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
            TableDefinition parenttableObj = null;
            List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
            if(tables != null) {
                Row row = null;
                Criteria cri = null;
                for(ForeignKeyDefinition fkd : tables) {
                    String parentTableName = fkd.parentTableName();
                    if(parentTableName.equals(tableName)) {
                        continue;
                    }
                    parenttableObj = MetaDataUtil.getTableDefinitionByName(parentTableName);
                    List<String> pkColumns = parenttableObj.getPrimaryKey().getColumnList();
                    Map relationshipColumns = MDHSettings.getInstance().getRelationshipColumns(parentTableName, tableName, true);
                    String referredColumnName = (String)relationshipColumns.get(parentTableName);
                    ArrayList<String> referencedColumnNames = (ArrayList<String>)relationshipColumns.get(tableName);
                    if(pkColumns.contains(referredColumnName)) {
                        // Only the first referencing column of each relationship is compared.
                        Object value = rowObj.get(referencedColumnNames.get(0));
                        if(!MDHSettings.getInstance().isDirectMDHTable(parentTableName)) {
                            if(MDHSettings.getInstance().isMDHTable(parentTableName)) {
                                cri = new Criteria(Column.getColumn(parentTableName, (String)relationshipColumns.get(parentTableName)), value, 0);
                                row = dObj.getRow(parentTableName, cri);
                                if(row != null) {
                                    // The first non-direct parent row found ends the loop with its
                                    // own result, so later foreign keys of this row are not
                                    // checked.
                                    return isColumnHasCommonData(row, dObj);
                                }
                            }
                        }
                        if(MDHSettings.getInstance().isDirectMDHTable(parentTableName)) {
                            if(parenttableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) { //No i18n
                                cri = new Criteria(Column.getColumn(parentTableName, (String)relationshipColumns.get(parentTableName)), value, 0);
                                row = dObj.getRow(parentTableName, cri);
                                if(row != null && row.get("HELPDESKID") == null) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    // Deletes all data, configuration and files of the given helpdesk instance; the default instance cannot be deleted.
    public DTObject deleteHelpdesk(JSONObject portalDetails){
        DTObject dto = new DTObject();
        TransactionManager txnMgr = DataAccess.getTransactionManager();
        Long helpdeskID = null;
        // The thread's helpdesk before the call; restored at the end, unless it is replaced below
        // by the portal the calling user falls back to.
        Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
        String helpdeskName = null;
        ArrayList<Long> sessionTobeInvalidatedForUsers = null;
        Map<String, List<String>> deleteColumnDetails = null;
        HashMap zrConfig = new HashMap();
        try{
            List<String> excludeCommonTablesFromDelete = new ArrayList<String>();
            // Children of these tables are kept out of the per-table deletes; deleteTableData
            // cleans their child rows separately.
            excludeCommonTablesFromDelete.add("UserDeptHistory");
            
            Long loggedInUserID = MDHUsers.getInstance().getUserId();
            // The transaction begins before validation, so a rejected request still reaches the
            // commit below with nothing changed.
            txnMgr.begin();
            
            if(portalDetails.get("id") != null && loggedInUserID != null){
                Criteria cri = null;
                helpdeskID = Long.valueOf(portalDetails.get("id").toString());
                
                if(MDHSettings.getInstance().getDefaultHelpdeskId() != helpdeskID){
                	// An id unknown both as a helpdesk and as a restricted helpdesk is rejected
                	// with 11001 and nothing is deleted.
                	if(MDHSettings.getInstance().getHelpdeskDetails().get(helpdeskID) == null && MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID) == null) {
                		dto.statusCode = 11001;
                        dto.i18nKey = "mdh.invalid.instance.id.provided";
                	}
                	else {	
	                	// Deletion mode and the helpdesk's thread context are set before any data
	                	// is read and stay for the whole delete; the finally block removes the
	                	// mode only on success.
	                	MDHSettings.getInstance().enableHelpDeskDeletionMode(helpdeskID);	
	                	MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
                		
	                	// The configured values are read now, while this helpdesk is loaded, and
	                	// used after commit to remove its configuration from the configurator.
	                	zrConfig =  ConfigurationInterface.getInstance().getConfiguredValues();	
		                cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "HELPDESKID"), helpdeskID, 0);
		                cri = cri.and(Column.getColumn("UserDefaultHelpDesk", "USERID"), loggedInUserID, 1);
		                // Users found in UserDefaultHelpDesk for this helpdesk, under the USERID
		                // condition on the logged-in user, later have their remember-me rows
		                // deleted and, unless they are the caller, their sessions ended.
		                DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("UserDefaultHelpDesk", cri);
		                if(dObject.containsTable("UserDefaultHelpDesk")){
		                    sessionTobeInvalidatedForUsers = new ArrayList<Long>();
		                    Row rowObj = null;
		                    for (Iterator it = dObject.getRows("UserDefaultHelpDesk"); it.hasNext();) {
		                        rowObj = (Row)it.next();
		                        sessionTobeInvalidatedForUsers.add(((Long)rowObj.get("USERID")));
		                    }
		                }
		                
		                helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskID);
		                if(helpdeskName == null) {
		                	helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID);
		                }
		                
		                // Dynamic table names are needed for the IndexTable delete here and for
		                // dropping tables after commit.
		                if(dynamicTableList == null) {
		                	loadAllDynamicTables();
		                }
		                
		                // Columns to drop are worked out now, before the rows describing them are
		                // deleted, and dropped only after commit.
		                deleteColumnDetails = getDeleteAttributeColumnDetails(helpdeskID);
		                // Starts from every referred MDH table, minus ESMSequenceConfig and minus
		                // the direct children of the excluded common tables.
		                List<String> mdhTables = new ArrayList<String>(MDHSettings.getInstance().getReferredMDHTables());
		                mdhTables.remove("ESMSequenceConfig");
		                
		                for(String excludeCommonTable : excludeCommonTablesFromDelete) {
		                    mdhTables.removeAll(getDirectChildTables(excludeCommonTable));
		                }
		                
		                // SelectQuery ids are gathered before the referring rows are deleted, and
		                // the queries are removed afterwards.
		                ArrayList<Long> queryIDs = getSelectQueryIDs(mdhTables, helpdeskID);
		                
		                ArrayList<Long> fileIDs = new ArrayList<Long>();
		                cri = new Criteria(Column.getColumn("ConfFileToHelpdesk", "HELPDESKID"), helpdeskID, 0);
		                dObject = PersistenceUtil.getPurePersistenceLite().get("ConfFileToHelpdesk", cri);
		                if(dObject.containsTable("ConfFileToHelpdesk")){
		                    Row rowObj = null;
		                    for (Iterator it = dObject.getRows("ConfFileToHelpdesk"); it.hasNext();) {
		                        rowObj = (Row)it.next();
		                        fileIDs.add(((Long)rowObj.get("CONFFILEID")));
		                    }
		                }
			            // Tables with a non-bidirectional ON-DELETE-RESTRICT foreign key are
			            // deleted in a first pass and all other non-dynamic MDH tables in a
			            // second; dynamic tables are dropped whole after commit. A referred table
			            // without a definition aborts the delete.
			            Map<Long, TableDefinition> onDeleteRestrictTables  = getOnDeleteRestrictTables(mdhTables);                
			            Map<Long, TableDefinition> mdhTableDetails = new HashMap<Long, TableDefinition>();
			            TableDefinition tableObj = null;
			            Long tableID = null;
			            for (String table_name : mdhTables) {                                
			            	// Dynamic tables are skipped here
			                if(!MDHSettings.getInstance().isDynamicTable(table_name)){
			                    tableObj = MetaDataUtil.getTableDefinitionByName(table_name);
			                    if(tableObj != null){
				                	tableID = tableObj.getTableID();
				                    if(!onDeleteRestrictTables.containsKey(tableID)){
				                        mdhTableDetails.put(tableID,tableObj);
				                    }
			                    }
			                    else{
			                    	out.log(Level.INFO, "TABLENAME : "+table_name+"; tableObj : "+tableObj);
			                        throw new Exception("Table definition object is NULL for "+table_name+" table.");
			                    }
			                }
			            }
			            // Custom roles are worked out while SDRoles still holds this helpdesk's
			            // rows; toArray allocates a larger array when more than one role is found.
			            Long customRoles[] = new Long[1];
			            customRoles = (Long[]) getCustomRoles().toArray(customRoles);
			            
			            deleteTableData(onDeleteRestrictTables, excludeCommonTablesFromDelete, helpdeskID);
		                deleteTableData(mdhTableDetails, excludeCommonTablesFromDelete, helpdeskID);
		
		                // Deletes the DynamicNotifications rows matched by the MODULEID range
		                // criteria that MDHSettings builds.
		                cri = MDHSettings.getInstance().getRangeCriteria("DynamicNotifications", "MODULEID");
		                PersistenceUtil.getPersistence().delete(cri);
		                                
		                if(dynamicTableList != null && dynamicTableList.size() >0) {
		                	// IndexTable rows named after dynamic tables, such as those added by
		                	// updateLuceneIndexTableList, are deleted by name.
		                	cri = new Criteria(Column.getColumn("IndexTable", "NAME"), dynamicTableList.keySet().toArray(), 8);
		                	PersistenceUtil.getPersistence().delete(cri);
		                }
		                
		                // Each of these deletes is skipped when no ids were found.
		                if(queryIDs.size()>0){
		                    cri = new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryIDs.toArray(), 8);
		                    PersistenceUtil.getPersistence().delete(cri);
		                }
		                
		                if(fileIDs.size()>0){
		                    cri = new Criteria(Column.getColumn("ConfFile", "FILEID"), fileIDs.toArray(), 8);
		                    PersistenceUtil.getPersistence().delete(cri);
		                }
		                
		                // Removes the views and column configuration lists copied by
		                // createMickeyClientListviews, matched on the _HD_<id> part appended to
		                // their names.
		                cri = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), "_HD_"+helpdeskID, 11);
		                PersistenceUtil.getPersistence().delete(cri);

		                cri = new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), "_HD_"+helpdeskID, 11);
		                PersistenceUtil.getPersistence().delete(cri);
		                
		                cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0);
		                PersistenceUtil.getPersistence().delete(cri);
		                
		                cri = new Criteria(Column.getColumn("SDSeqGenState", "HELPDESKID"), helpdeskID, 0);
		                PersistenceUtil.getPersistence().delete(cri);

		                // Only roles that no other portal uses are deleted, as getCustomRoles
		                // computed.
		                cri = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), customRoles, 8);
		                PersistenceUtil.getPersistence().delete(cri);
		                
		                // When the deleted helpdesk was the caller's default, the first accessible
		                // portal becomes the new default and the thread context restored at the
		                // end; with none accessible the caller joins the list of sessions to end.
		                if(helpdeskID.equals(MDHSettings.getInstance().getAllUsersDefaultPortal().get(loggedInUserID))) {
		                	Map accessiablePortals = MDHSettings.getInstance().getAccessiblePortals();
		                	
		                	if(accessiablePortals.size() > 0) {
		                		oldHelpdeskID = (Long) accessiablePortals.keySet().iterator().next();
		                		MDHSettings.getInstance().updateUserDefaultHelpdesk(null, loggedInUserID, oldHelpdeskID);
		                		MDHSettings.getInstance().updateUserDefaultCache(loggedInUserID, oldHelpdeskID);
		                	}
		                	else {
		                		if(sessionTobeInvalidatedForUsers != null) {
		                			sessionTobeInvalidatedForUsers.add(loggedInUserID);		                			
		                		}
		                	}
		                }
		                                
                	}
                }else{
                	dto.statusCode = 11001;
                	dto.i18nKey = "mdh.it.instance.delete";
                }
                
            }
                
            // Remember-me rows are deleted for every listed user; active sessions and the cached
            // default portal are cleared only for users other than the caller.
            if(sessionTobeInvalidatedForUsers != null){
                PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERID"), sessionTobeInvalidatedForUsers.toArray(), 8));
                for(Long userId : sessionTobeInvalidatedForUsers){
                	if(!userId.equals(MDHUsers.getInstance().getUserId())) {
                		MDHUsers.getInstance().removeAllActiveSessions(userId);
                		MDHSettings.getInstance().removeUserDefaultPortalFromCache(userId, helpdeskID);
                	}
                }
            }
            
            // Also commits for a rejected request, since nothing was changed.
            txnMgr.commit();
            
            // An error code set above means the request was rejected and nothing was deleted
            if(!Integer.valueOf(11001).equals(dto.statusCode)) {
                // These clean-ups run after commit, outside the transaction: dataset files, the
                // mail fetching schedule and the helpdesk's entry in the configurator.
                deleteZiaCustomizedData(helpdeskID);
                deleteMailFetchingSchedule(helpdeskID);
                ZRConfigurator.getInstance().removeConfiguration((String)zrConfig.get("ZRDatabaseName"), zrConfig, helpdeskID, true);
                
                dto.statusCode = 200;
                dto.i18nKey = "sdp.common.success";
            }

        } catch (MDHException ve){
        	// Reports the exception's code and message and rolls back; tables, columns and files
        	// stay, because the finally block removes them only on success.
        	ve.printStackTrace();
        	dto.statusCode = ve.getErrorCode(); 
            dto.i18nKey = ve.getMessage();
            try {
                txnMgr.rollback();
            } catch (Exception ex) {
                out.log(Level.INFO, "Error while deleting the servicedesk instance : "+ex.getMessage());
            }
        }
        catch(Exception e){
            e.printStackTrace();
            dto.statusCode = 11001;
            dto.i18nKey = "mdh.instance.delete.operation.error";
            try {
                txnMgr.rollback();
            } catch (Exception ex) {
                out.log(Level.INFO, "Error while deleting the servicedesk instance.");
            }
        } finally {
        	try {	
        		// Schema and file clean-up happens only after a successful commit, outside the
        		// transaction.
        		if(dto.statusCode == 200) {
        			removeDynamicTables();
        			// A failure in either drop is caught below and skips the rest of this block,
        			// including the file clean-up and removing deletion mode.
        			deleteAttributeColumns(deleteColumnDetails);
        			if(helpdeskID != null){
        				String filePath = serverHome + separator + "custom"+ separator + "style" + separator + "user_styles_"+ helpdeskID + ".css";
            			File themePropFile = new File(filePath);
            			if(themePropFile.exists()){
            				themePropFile.delete();
            			}else{
            				out.log(Level.INFO, "Theme properties file doesn't exists ---> "+filePath);
            			}
            			
            			ArrayList mapFileName = new ArrayList();
            			mapFileName.add("ps_request_details");
            			mapFileName.add("ps_request_listview");
            			mapFileName.add("CustomScripts");
            			for(int i=0; i < mapFileName.size();i++) {
            				// Per-helpdesk scripts are named <name>_PORTALID_<id>.js, e.g.
            				// CustomScripts_PORTALID_12.js.
            				String filename = serverHome + separator + "custom"+ separator + "scripts" + separator+ mapFileName.get(i)+"_PORTALID_"+helpdeskID +".js" ;
            				File file = new File(filename);
            				if(file.exists()){
            					file.delete();
            				}
            			}
            			
            			filePath = confFilePath+separator+"SDPArchive_Dynamic_"+helpdeskID+".xml";
            			File archiveXML = new File(filePath);
            			if(archiveXML.exists()){
            				archiveXML.delete();
            			}
            			else{
            				out.log(Level.INFO, archiveXML.getName()+" file doesn't exists ---> "+filePath);
            			}
						for (String module : modules) {
							deleteDirectory(confFilePath+separator+module+separator+"dynamic_config_files"+separator+helpdeskID);
						}
            			
            			File propsDir = new File(serverHome+separator+"lib"+separator+"resources"+separator);
            			File plainJsDir = new File(serverHome+separator+"webapps"+separator+"ROOT"+separator+"scripts"+separator+"i18n"+separator);
            			File emberJsDir = new File(serverHome+separator+"webapps"+separator+"ROOT"+separator+"ember"+separator+"i18n"+separator);
            			
            			// Files ending in _<id>.properties or _<id>.js are deleted: for id 12,
            			// labels_12.js matches but labels_112.js does not, since the underscore
            			// belongs to the suffix. A missing directory makes listFiles return null
            			// and the loop throw, which ends this block.
            			for(File file : propsDir.listFiles()){
            				if(file.getName().endsWith("_" + helpdeskID +".properties")){
            					file.delete();
            				}
            			}
            			for(File file : plainJsDir.listFiles()){
            				if(file.getName().endsWith("_" + helpdeskID +".js")){
            					file.delete();
            				}
            			}
            			for(File file : emberJsDir.listFiles()){
            				if(file.getName().endsWith("_" + helpdeskID +".js")){
            					file.delete();
            				}
            			}
            			
        			}	
        			
        			MDHSettings.getInstance().removeHelpDeskDeletionMode();
        			
        			DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData("HelpDeskDetails", (Criteria)null);
        			// When only one helpdesk row remains, MDH setup is turned off.
        			if(dObject.containsTable("HelpDeskDetails") && dObject.size("HelpDeskDetails") == 1){
        				MDHSettings.getInstance().setMDHSetup(false);
        			}
        			
        			// Without MDH setup the default helpdesk is restored: all SDOrgAdmin
        			// authorizations are deleted, then every SD admin of the default helpdesk gets
        			// the SDOrgAdmin role back and is added as owner unless already one.
        			if(!MDHSettings.getInstance().isMDHSetup()){
						for (String module : modules) {
							deleteDirectory(confFilePath+separator+module+separator+"dynamic_config_files");
						}
        				Long defaultHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
        				MDHThreadLocal.loadHelpdeskDetails(defaultHelpdeskId);
        				
        				Map<Long, Long> sdAdminUsersList = getSDAdminList(defaultHelpdeskId);
        				PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), AuthUtil.getRoleId("SDOrgAdmin"), 0));
        				
        				ArrayList<Long> existingOwnerList = MDHSettings.getInstance().getHelpdeskOwnerIds(defaultHelpdeskId);
        				DataObject dObj = PersistenceUtil.getPersistence().constructDataObject();
        				Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", 0);
        				// The SDOrgAdmin role id is looked up by name for the new authorization
        				// rows.
        				Long orgAdminRoleId = (Long)(PersistenceUtil.getPurePersistenceLite().get("AaaRole", roleCrit).getFirstValue("AaaRole", "ROLE_ID"));
        				for(Map.Entry<Long,Long> entry : sdAdminUsersList.entrySet()) {
        					Row row = new Row("AaaAuthorizedRole");
        					row.set("ACCOUNT_ID", entry.getValue());
        					row.set("ROLE_ID", orgAdminRoleId);
        					dObj.addRow(row);
        					if(!existingOwnerList.contains(entry.getKey())) {
        						Row rowObj = new Row("HelpDeskOwners");
        						rowObj.set("HELPDESKID", defaultHelpdeskId);
        						rowObj.set("OWNEDBY", entry.getKey());
        						dObj.addRow(rowObj);
        					}
        				}
        				PersistenceUtil.getPersistence().add(dObj);
        				// The deleted helpdesk's attachment directory is removed recursively only
        				// in this branch.
        				deleteAttachments(new File(ServiceDeskUtil.getInstance().getAttachmentPath()+File.separator+ "fileAttachments" + File.separator + helpdeskID));
        				MDHUsers.getInstance().dropUserRolesLRUCache();
        				MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
                    }
        		}
        		// The thread context always returns to the helpdesk active before the call, or to
        		// the fallback portal chosen above.
        		MDHThreadLocal.removeHelpdesk();
            	MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Table caches are reloaded whatever happened above.
                    MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        return dto;
        
    }

    /**
     * Reads the table metadata for tables owning a foreign key whose constraint is
     * ON-DELETE-RESTRICT and not bidirectional, and returns those that are in mdhTables and not
     * dynamic, keyed by table id; a table with several such keys appears once.
     */
    private Map<Long, TableDefinition> getOnDeleteRestrictTables(List<String> mdhTables) throws Exception {
        Map<Long, TableDefinition> tableDetails = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
        query.addSelectColumn(Column.getColumn("TableDetails","TABLE_ID"));
        query.addSelectColumn(Column.getColumn("TableDetails","TABLE_NAME"));
        query.addSelectColumn(Column.getColumn("ConstraintDefinition","CONSTRAINT_ID"));
        query.addSelectColumn(Column.getColumn("ConstraintDefinition","TABLE_ID"));
        query.addSelectColumn(Column.getColumn("FKDefinition","FK_CONSTRAINT_ID"));
        query.addSelectColumn(Column.getColumn("FKDefinition","FK_CONSTRAINT"));
        query.addSelectColumn(Column.getColumn("FKDefinition","IS_BIDIRECTIONAL"));
        Join joinObj = new Join("TableDetails", "ConstraintDefinition", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"},1);
        query.addJoin(joinObj);
        joinObj = new Join("ConstraintDefinition", "FKDefinition", new String[]{"CONSTRAINT_ID"}, new String[]{"FK_CONSTRAINT_ID"},1);
        query.addJoin(joinObj);
        Criteria cri = new Criteria(Column.getColumn("FKDefinition","FK_CONSTRAINT"), "ON-DELETE-RESTRICT", 0);
        cri = cri.and(Column.getColumn("FKDefinition","IS_BIDIRECTIONAL"), Boolean.FALSE, 0);
        query.setCriteria(cri);
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(query);
        if(dObj.containsTable("TableDetails")){
            Row rowObj = null;
            String tableName = null;
            TableDefinition tableObj = null;
            Iterator it = dObj.getRows("TableDetails");
            while(it.hasNext()){
                rowObj = (Row)it.next();
                tableName = (String) rowObj.get("TABLE_NAME");
                if(mdhTables.contains(tableName) && !MDHSettings.getInstance().isDynamicTable(tableName)){
                    tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                    tableDetails.put(tableObj.getTableID(), tableObj);
                }
            }
        }
        return tableDetails;
    }

    /**
     * Deletes the rows of each given table, highest table id first. The delete criteria names only
     * the first primary-key column and null and adds no HELPDESKID condition of its own. For
     * tables in the exclude list, each direct child table is then cleaned per foreign key as the
     * inline comments show.
     */
    private void deleteTableData(Map<Long, TableDefinition> tableDetails, List<String> excludeCommonTablesFromDelete, Long helpdeskID) throws Exception {
        if(tableDetails.size() > 0){
            String tableName = null;
            String columnName = null;
            Long tableID = null;
            TableDefinition tableObj = null;
            Criteria cri = null;
            List<String> childTables = null;
            List<ForeignKeyDefinition> fkObjList = null;
            SelectQuery subQuery = null;
            DerivedColumn derivedColumn = null;
            ArrayList<Long> tableIDs = new ArrayList<>(tableDetails.keySet());
            Collections.sort(tableIDs);
            for(int i=tableIDs.size()-1;i>=0;i--){ //Should delete based on TABLE_ID desc
                tableID = tableIDs.get(i);
                tableObj = tableDetails.get(tableID);
                tableName = tableObj.getTableName();
                columnName = (String)tableObj.getPrimaryKey().getColumnList().get(0);
                cri = new Criteria(Column.getColumn(tableName,columnName), null, 1);
                PersistenceUtil.getPersistence().delete(cri);
                if(excludeCommonTablesFromDelete.contains(tableName)){ // if common table is not present in mdh table list, skip deletion check
                    childTables = getDirectChildTables(tableName);
                    for(String childTableName : childTables){
                        fkObjList = MetaDataUtil.getForeignKeys(tableName, childTableName);
                        if(fkObjList != null && fkObjList.size() > 0){
                            for(ForeignKeyDefinition fkObj : fkObjList){
                                subQuery = new SelectQueryImpl(Table.getTable(tableName)); // select id from <tableName> where helpdesk is null;
                                subQuery.addSelectColumn(Column.getColumn(tableName, (String)fkObj.parentColumnNames().get(0)));
                                subQuery.setCriteria(new Criteria(Column.getColumn(tableName,"HELPDESKID"), null, 0));
                                derivedColumn = new DerivedColumn((String)fkObj.parentColumnNames().get(0), subQuery);
                                cri = new Criteria(Column.getColumn(childTableName, (String)fkObj.childColumnNames().get(0)), derivedColumn, 9); // delete from <childTableName> where <fkCol> not in(select id from <tableName>  where helpdesk is null);
                                PersistenceUtil.getPersistence().delete(cri);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the distinct SelectQuery ids held by the referring tables that are in mdhTables,
     * reading every row of each, plus the id stored as PARAMVALUE of the Helpdesk_Filter
     * NotifyFilter GlobalConfig entry. That entry is read only when some table refers to
     * SelectQuery, and its value must parse as a long.
     */
    private ArrayList<Long> getSelectQueryIDs(List<String> mdhTables, Long helpdeskID) throws Exception {
        ArrayList<Long> queryIDs = new ArrayList<>();
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions("SelectQuery");
        if(referringTables != null && referringTables.size() >0 ){
            String tableName = null;
            String fkColumnName = null;
            DataObject dObject = null;
            Row rowObj = null;
            Long queryID = null;
            for(ForeignKeyDefinition referTable : referringTables){
                tableName = referTable.getSlaveTableName();
                if(mdhTables.contains(tableName)){
                    fkColumnName = (String) referTable.getFkColumns().get(0);
                    dObject = PersistenceUtil.getPurePersistenceLite().get(tableName, (Criteria)null);
                    if(dObject.containsTable(tableName)){
                        Iterator it = dObject.getRows(tableName);
                        while(it.hasNext()){
                            rowObj = (Row)it.next();
                            queryID = (Long) rowObj.get(fkColumnName);
                            if(!queryIDs.contains(queryID)){
                                queryIDs.add(queryID);
                            }
                        }
                    }
                }
            }
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Helpdesk_Filter", 0);
            cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), "NotifyFilter", 0);
            dObject = PersistenceUtil.getPurePersistenceLite().get("GlobalConfig", cri);
            if(dObject.containsTable("GlobalConfig")){
                queryID = Long.valueOf((String)dObject.getFirstRow("GlobalConfig").get("PARAMVALUE"));
                if(!queryIDs.contains(queryID)){
                    queryIDs.add(queryID);
                }
            }
        }
        return queryIDs;
    }

    /**
     * Maps table names to the columns to drop for a helpdesk: attribute columns of the CI types
     * under the Department, User and Base Element internal types, then the ColumnAliases columns
     * this helpdesk defined on the current and multi-select tables of every entity category whose
     * HELPDESKID is null. CI table X with attribute columns A1 and A2 and an alias column C on X
     * gives X -> [A1, A2, C].
     */
    private Map<String, List<String>> getDeleteAttributeColumnDetails(Long helpdeskID) throws Exception {
        String[] parents = {"Department","User","Base Element"};
        Row rowObj = null;
        String tableName = null;
        String columnName = null;
        Map<String, List<String>> attributesDetails = new HashMap<>();
        List<String> columnList = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("InternalCIType"));
        query.addSelectColumn(Column.getColumn("InternalCIType", "*"));
        query.addSelectColumn(Column.getColumn("CIType", "*"));
        query.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
        query.addSelectColumn(Column.getColumn("Attributes", "*"));
        query.addJoin(new Join("InternalCIType", "CIType", new String[]{"TYPEID"}, new String[]{"TYPEID"}, 1));
        query.addJoin(new Join("CIType", "CITypeAttribute", new String[]{"TYPEID"}, new String[]{"CITYPEID"}, 1));
        query.addJoin(new Join("CITypeAttribute", "Attributes", new String[]{"ATTRIBUTEID"}, new String[]{"ATTRIBUTEID"}, 1));
        Criteria cri = new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), parents, 8);
        cri = cri.and(Column.getColumn("Attributes","COLUMNNAME"), null, 1);
        cri = cri.and(Column.getColumn("Attributes","COLUMNNAME"), "ATTRIBUTE_", 10);
        query.setCriteria(cri);
        DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(query);
        if(dObject.containsTable("CIType") && dObject.containsTable("CITypeAttribute") && dObject.containsTable("Attributes")){
            Iterator it = dObject.getRows("CIType");
            while(it.hasNext()){
                columnList = new ArrayList<>();
                rowObj = (Row)it.next();
                tableName = (String) rowObj.get("TABLENAME");
                cri = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), rowObj.get("TYPEID"), 0);
                Iterator it1 = dObject.getRows("CITypeAttribute", cri);
                while(it1.hasNext()){
                    rowObj = (Row)it1.next();
                    cri = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), rowObj.get("ATTRIBUTEID"), 0);
                    rowObj = dObject.getRow("Attributes", cri);
                    columnName = (String) rowObj.get("COLUMNNAME");
                    columnList.add(columnName);
                }
                attributesDetails.put(tableName, columnList);
            }
        }
        /**
         * Get column alias details of the entity category tables
         */
        SelectQuery categoryConfigQuery = new SelectQueryImpl(new Table("EntityCategoryConfig"));
        categoryConfigQuery.addSelectColumn(Column.getColumn("EntityCategoryConfig","*"));
        categoryConfigQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig","HELPDESKID"), null, 0));
        DataObject configDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(categoryConfigQuery);
        Iterator<Row> configIterator = configDO.getRows("EntityCategoryConfig");

        while(configIterator.hasNext()){
            Row row = configIterator.next();
            // Alias columns are appended to the table's existing list or start a new one.
            String currentTable = row.getString("CURRENT_TABLE");
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), currentTable, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","HELPDESKID"), helpdeskID, 0));
            DataObject columnaliasesDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ColumnAliases",criteria);
            Iterator<Row> itr = columnaliasesDO.getRows("ColumnAliases");
            while(itr.hasNext()){
                rowObj = itr.next();
                columnName = rowObj.getString("COLUMNNAME");
                if(attributesDetails.containsKey(currentTable)){
                    attributesDetails.get(currentTable).add(columnName);
                } else {
                    columnList=new ArrayList<>();
                    columnList.add(columnName);
                    attributesDetails.put(currentTable, columnList);
                }
            }
            String currentMultiSelectTable = row.getString("CURRENT_MULTISELECT_TABLE");
            criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), currentMultiSelectTable, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","HELPDESKID"), helpdeskID, 0));
            columnaliasesDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ColumnAliases",criteria);
            Iterator<Row> itr1 = columnaliasesDO.getRows("ColumnAliases");
            while(itr1.hasNext()){
                rowObj = itr1.next();
                columnName = rowObj.getString("COLUMNNAME");
                if(attributesDetails.containsKey(currentMultiSelectTable)){
                    attributesDetails.get(currentMultiSelectTable).add(columnName);
                } else {
                    columnList=new ArrayList<>();
                    columnList.add(columnName);
                    attributesDetails.put(currentMultiSelectTable, columnList);
                }
            }
        }
        return attributesDetails;
    }

    /**
     * Drops the listed columns, first removing every foreign key whose first column is among them,
     * so no constraint still names a column when it is dropped. Any failure stops the remaining
     * drops.
     */
    private void deleteAttributeColumns(Map<String, List<String>> deleteColumnDetails) throws Exception {
        if(deleteColumnDetails != null && deleteColumnDetails.size()>0){
            Map<String, List<String>> fkDetails = new HashMap<>();
            List<String> columnList = null, fkNameList = null;
            TableDefinition tableDefObj = null;
            List fkObjList = null;
            ForeignKeyDefinition fkDefObj = null;
            String fkColumnName = null, fkName = null;
            for(String tableName1 : deleteColumnDetails.keySet()){
                columnList = deleteColumnDetails.get(tableName1);
                tableDefObj = MetaDataUtil.getTableDefinitionByName(tableName1);
                if(tableDefObj != null){
                    fkObjList = tableDefObj.getForeignKeyList();
                    if(fkObjList != null){
                        for(Object obj : fkObjList){
                            fkDefObj = (ForeignKeyDefinition)obj;
                            fkName = fkDefObj.getName();
                            fkColumnName = (String) fkDefObj.getFkColumns().get(0);
                            // Only the first column of each foreign key is checked against the
                            // columns to drop.
                            if(columnList.contains(fkColumnName)) {
                                if(fkDetails.containsKey(tableName1)){
                                    fkDetails.get(tableName1).add(fkName);
                                } else {
                                    fkNameList = new ArrayList<>();
                                    fkNameList.add(fkName);
                                    fkDetails.put(tableName1, fkNameList);
                                }
                            }
                        }
                    }
                }
            }

            /** fk should delete first **/
            if(fkDetails.size() > 0){
                for(String tableName1 : fkDetails.keySet()){
                    fkNameList = fkDetails.get(tableName1);
                    for(String fkName1 : fkNameList){
                        deleteFKDefinition(tableName1, fkName1);
                    }
                }
            }

            /** delete column **/
            for(String tableName1 : deleteColumnDetails.keySet()){
                columnList = deleteColumnDetails.get(tableName1);
                for(String columnName1 : columnList){
                    deleteColumn(tableName1, columnName1);
                }
            }
        }
    }

    /**
     * Drops the named constraint only when the table's metadata still has it; otherwise nothing is
     * done. Errors are logged and rethrown.
     */
    private void deleteFKDefinition(String tableName, String fkName) throws Exception {
        try {
            ForeignKeyDefinition fkDefObj = MetaDataUtil.getTableDefinitionByName(tableName).getForeignKeyDefinitionByName(fkName);
            if(fkDefObj != null){
                AlterTableQueryImpl altForFK = new AlterTableQueryImpl(tableName, 7);
                altForFK.setConstraintName(fkName);
                PersistenceUtil.getPersistence().alterTable(altForFK);
            }
        } catch (Exception e) {
            out.log(Level.INFO,"Error occured while deleting fk definition = "+e);
            throw e;
        }
    }

    /**
     * Drops one column through an alter query; errors are logged and rethrown, which stops
     * deleteAttributeColumns at that column.
     */
    private void deleteColumn(String tableName, String columnName) throws Exception {
        try {
            AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName, columnName, 3);
            PersistenceUtil.getPersistence().alterTable(alt);
        } catch (Exception e) {
            out.log(Level.INFO,"Error occured while deleting column = "+e);
            throw e;
        }
    }

    /**
     * Replaces dynamicTableList with the DynamicTables rows that have a HELPDESKID, mapping
     * TABLENAME to MODULE in the order the DYNAMIC_TABLE_ID sort returns.
     */
    public void loadAllDynamicTables() throws Exception {
        dynamicTableList = new LinkedHashMap<>();
        Row rowObj = null;
        Iterator it = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DynamicTables"));
        sql.addSelectColumn(Column.getColumn("DynamicTables" , "DYNAMIC_TABLE_ID"));
        sql.addSelectColumn(Column.getColumn("DynamicTables" , "TABLENAME"));
        sql.addSelectColumn(Column.getColumn("DynamicTables" , "MODULE"));
        sql.addSelectColumn(Column.getColumn("DynamicTables" , "HELPDESKID"));
        sql.addSortColumn(new SortColumn(Column.getColumn("DynamicTables" , "DYNAMIC_TABLE_ID"),false));
        DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(sql);
        if(dObject.containsTable("DynamicTables")){
            it = dObject.getRows("DynamicTables");
            while(it.hasNext()){
                rowObj = (Row)it.next();
                if(rowObj.get("HELPDESKID") != null){ // only tables with a HELPDESKID are taken
                    dynamicTableList.put((String) rowObj.get("TABLENAME"),(String) rowObj.get("MODULE"));
                }
            }
        }
    }

    /**
     * Lists the tables holding a foreign key to the given table, leaving out direct MDH tables; a
     * table with several such keys appears once per key.
     */
    private List<String> getDirectChildTables(String tableName) throws Exception{
        List<String> childTables = new ArrayList<>();
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
        String slaveTableName = null;
        if(referringTables != null && referringTables.size() >0 ){
            for(ForeignKeyDefinition fkObj : referringTables){
                slaveTableName = fkObj.getSlaveTableName();
                if(!MDHSettings.getInstance().isDirectMDHTable(slaveTableName)){
                    childTables.add(slaveTableName);
                }
            }
        }
        return childTables;
    }

    /**
     * Updates an existing helpdesk's owners and license in one transaction, with update mode on
     * and the helpdesk loaded in the thread. Both isOwnersAssigned and isLicenseAllocated must be
     * present; a missing one throws and is reported as 11001. Success commits with 200, while any
     * failure rolls back and reloads the table caches.
     */
    public DTObject updateHelpDesk(JSONObject portalDetails) {
        DTObject dto = new DTObject();
        TransactionManager txnMgr = DataAccess.getTransactionManager();
        Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            Long helpdeskID = portalDetails.getLong("id");
            MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
            txnMgr.begin();
            MDHSettings.getInstance().enableHelpDeskUpdateMode(helpdeskID);
            boolean isOwnerAssigned = portalDetails.getBoolean("isOwnersAssigned"); //NO I18N 
            if (isOwnerAssigned) {
                // Removing the flag changes the caller's JSON object.
                portalDetails.remove("isOwnersAssigned");
                JSONObject jObj = new JSONObject();
                jObj.put("helpdeskid", helpdeskID);
                jObj.put("owners", portalDetails.getJSONArray("owners"));
                jObj.put("status", portalDetails.getJSONObject("status"));
                // is_new_helpdesk false marks the association as one for an existing helpdesk,
                // unlike the true sent during creation; license details travel with it.
                jObj.put("is_new_helpdesk", false);
                jObj.put("license_details",portalDetails.optJSONObject("license_details"));

                APIRequest apiReq = CommonAPIUtil.invokeAPICall("orguser", null, 
                        EntityOperation.UPDATE, new JSONObject("{associate_owners:" + jObj + "}"), 
                        null, "associate_owners", null, false, true, false, //No I18N 
                        MDHThreadLocal.getUserId(), true, null, false);

                if (apiReq.er.getFinalStatus().equals(MessageType.FAILED)) {
                    out.log(Level.INFO, "Error while associating helpdesk owner :" + ((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages")); //No I18N
                    // A failed association aborts with code 11020 and the first message text
                    // returned by the API as the i18n key.
                    throw new MDHException(((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message"), 11020); 
                }
            }

            boolean isLicenseDetaisAllocted = portalDetails.getBoolean("isLicenseAllocated"); //NO I18N
            if(isLicenseDetaisAllocted){
            	portalDetails.remove("isLicenseAllocated");
                UpdateQueryImpl uQueryImpl = new UpdateQueryImpl("HelpDeskDetails");
                Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0);
                uQueryImpl.setCriteria(cri);
                JSONObject licenseObject = portalDetails.optJSONObject("license_details");
                // Without license_details the name falls back to NO_LICENSE_ALLOCATED_<id>, e.g.
                // NO_LICENSE_ALLOCATED_12, as at creation.
                String licenseName = licenseObject == null ? "NO_LICENSE_ALLOCATED"+ "_" +helpdeskID : licenseObject.getString("name");
                uQueryImpl.setUpdateColumn("LICENSE_COMPONENT_NAME", licenseName);
                if(portalDetails.has("isLicenseUpdateByOrgAdmin") && portalDetails.optBoolean("isLicenseUpdateByOrgAdmin")) {
                    // An update by the org admin goes through the all-portal persistence and reloads the helpdesk details cache
                	SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(uQueryImpl);
                	portalDetails.remove("isLicenseUpdateByOrgAdmin");
                    MDHSettings.getInstance().reloadHelpDeskDetailsDOCache();
                }else {
                	PersistenceUtil.getPersistence().update(uQueryImpl);
                }
            } 

            dto.statusCode = 200;
        } catch (MDHException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.i18nKey = ve.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            dto.statusCode = 11001;
            dto.i18nKey = "mdh.instance.update.operation.error"; //No I18N
        } finally {
            try {
                // Commit or rollback is chosen here from the status, so every exception path ends
                // in a rollback.
                if (dto.statusCode != 200) {
                    txnMgr.rollback();
                    MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
                } else {
                    txnMgr.commit();
                    dto.statusCode = 200;
                    dto.i18nKey = "sdp.common.success";
                }
                MDHSettings.getInstance().removeHelpDeskUpdateMode();
                MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dto;
    }

    /**
     * For each MDH table with a nullable HELPDESKID, finds the highest generated key already used
     * inside the helpdesk's block and stores it as CURRENTBATCHEND of the helpdesk's SDSeqGenState
     * row for Table.COLUMN. Existing rows are updated at once, and new rows are added together at
     * the end. Errors are printed and ignored.
     */
    private void updateSDSeqGenState(Long helpdeskId, Long startSequenceNumber) {
        try {
            List<String> mdhtables = MDHSettings.getInstance().getMDHTables();
            DataObject dObj = PersistenceUtil.getPurePersistenceLite().constructDataObject();
            if (mdhtables.size() > 0) {
                SelectQuery query = null;
                for (String tableName : mdhtables) {

                    TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                    if (!tableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) {  //only tables with a nullable HELPDESKID column
                        continue;
                    }

                    query = new SelectQueryImpl(Table.getTable(tableName));
                    for (String pkcolumnName : tableObj.getPrimaryKey().getColumnList()) {
                        if (tableObj.getColumnDefinitionByName(pkcolumnName).getUniqueValueGeneration() == null) {  //only generated key columns
                            continue;
                        }
                        Column columnObj = Column.getColumn(tableName, pkcolumnName);
                        // The select column becomes the maximum of the key, aliased back to the
                        // key's name, and is read from the result at index 1 below.
                        columnObj = columnObj.maximum();
                        columnObj.setTableAlias(tableName);
                        columnObj.setColumnName(pkcolumnName);
                        columnObj.setColumnAlias(pkcolumnName);
                        query.addSelectColumn(columnObj);

                        // Only keys inside the helpdesk's block count: with a start of 5000 and a
                        // block size constant of 1000 the bounds are 5000 and 5999.
                        Criteria criteria = new Criteria(Column.getColumn(tableName, pkcolumnName), startSequenceNumber, 4);
                        criteria = criteria.and(Column.getColumn(tableName, pkcolumnName), (startSequenceNumber + MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1), 6);
                        query.setCriteria(criteria);
                        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);

                        if (dObject.containsTable(tableName)) {
                            criteria = new Criteria(Column.getColumn("SDSeqGenState", "SEQNAME"), tableName + "." + pkcolumnName, 0, false);
                            criteria = criteria.and(new Criteria(Column.getColumn("SDSeqGenState", "HELPDESKID"), helpdeskId, 0));
                            DataObject seqDObj = PersistenceUtil.getPurePersistenceLite().get("SDSeqGenState", criteria);
                            if (seqDObj.containsTable("SDSeqGenState")) {
                                UpdateQueryImpl uQueryImpl = new UpdateQueryImpl("SDSeqGenState");
                                uQueryImpl.setCriteria(criteria);
                                uQueryImpl.setUpdateColumn("CURRENTBATCHEND", (Long) dObject.getFirstRow(tableName).get(1));
                                PersistenceUtil.getPersistence().update(uQueryImpl);
                            } else {
                                Row rowObj = new Row("SDSeqGenState");
                                rowObj.set("SEQNAME", tableName + "." + pkcolumnName);
                                rowObj.set("CURRENTBATCHEND", (Long) dObject.getFirstRow(tableName).get(1));
                                rowObj.set("HELPDESKID", helpdeskId);
                                dObj.addRow(rowObj);
                            }
                        }
                        // Only the first generated key column of each table is handled.
                        break;
                    }
                }
                PersistenceUtil.getPurePersistenceLite().add(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives every listed owner the Project Admin project role; nothing happens when no such role
     * exists.
     */
    private void associateProjectRoleForUser(ArrayList<Long> ownerList) throws Exception {
        DataObject roleDO = PersistenceUtil.getPurePersistenceLite().get("ProjectRoles", new Criteria(Column.getColumn("ProjectRoles", "ROLENAME"), "Project Admin", 0));
        if (roleDO.containsTable("ProjectRoles")) {
            Long roleId = (Long) roleDO.getFirstRow("ProjectRoles").get("ROLEID");
            DataObject dObject = PersistenceUtil.getPersistence().constructDataObject();
            Row rowObj = null;
            for (Long ownedBy : ownerList) {
                rowObj = new Row("SDUserProjectRoles");
                rowObj.set("USERID", ownedBy);
                rowObj.set("PROJECTROLEID", roleId);
                dObject.addRow(rowObj);
            }
            PersistenceUtil.getPersistence().add(dObject);
        }
    }

    /**
     * For every department definition, builds a CI of the type the Department internal type maps
     * to, with the department's name, description and site, plus a PortalDepartments row linking
     * that CI and the department to the helpdesk; each department is saved separately. Errors are
     * printed and logged without stopping helpdesk creation, and the departments after a failing
     * one are skipped.
     */
    private void addPortalDepartmentEntries(Long helpdeskID) throws Exception {
        try {
            Long deptId = null;
            String deptName = null, deptDesc = null;
            Long siteId = null;
            DataObject portalDO = null;
            HashMap ciDetails = new HashMap();

            SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTDESC"));
            DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(query);
            if (dObj.containsTable("DepartmentDefinition")) {
                Row rowObj = null;
                for (Iterator it = dObj.getRows("DepartmentDefinition"); it.hasNext();) {
                    rowObj = (Row) it.next();
                    deptId = (Long) rowObj.get("DEPTID");
                    deptName = (String) rowObj.get("DEPTNAME");
                    siteId = (Long) rowObj.get("SITEID");
                    deptDesc = (String) rowObj.get("DEPTDESC");
                    portalDO = PersistenceUtil.getPurePersistenceLite().constructDataObject();
                    final DataObject ciDO = addCIDetails(deptName, deptDesc, getCITypeId(getEditedCIType("Department")), siteId);
                    Row row = new Row("PortalDepartments");
                    // CIID is read from the unsaved CI row so the link row carries the same value;
                    // both rows are added together after merging.
                    row.set("CIID", ciDO.getFirstRow("CI").get("CIID"));
                    row.set("DEPTID", deptId);
                    row.set("HELPDESKID", helpdeskID);
                    portalDO.addRow(row);
                    portalDO.merge(ciDO);
                    if (portalDO.containsTable("PortalDepartments")) {
                        PersistenceUtil.getPurePersistenceLite().add(portalDO);
                    }
                }  
            }
        } catch (Exception e) {
            e.printStackTrace();
            out.log(Level.INFO, "Exception while population departments for the portalid + " + helpdeskID);
        }
    }
    /**
     * Returns the CIType name joined to the given internal type name, or null for a null input or
     * no match.
     */
    private String getEditedCIType(String ciTypeName) throws Exception {
        if (ciTypeName != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("InternalCIType"));
            sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPEID"));
            sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPENAME"));
            sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
            sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
            sql.addJoin(new Join("InternalCIType", "CIType", new String[]{"TYPEID"}, new String[]{"TYPEID"}, 1));
            sql.setCriteria(new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), ciTypeName, 0));
            DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
            if (dObj.containsTable("CIType")) {
                return (String) dObj.getFirstRow("CIType").get("TYPENAME");
            }
        }
        return null;
    }
    /**
     * Returns the TYPEID of the first CIType with the given name, or null for a null input or no
     * match.
     */
    private Long getCITypeId(String ciTypeName) throws Exception {
        if (ciTypeName != null) {
            DataObject ciTypesDO = PersistenceUtil.getPurePersistenceLite().get("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), ciTypeName, 0, false));
            if (ciTypesDO.containsTable("CIType")) {
                return (Long) ciTypesDO.getFirstRow("CIType").get("TYPEID");
            }
        }
        return null;
    }
    /**
     * Builds, without saving, a CI row and one row per type in the type's parent chain, each in
     * that type's table and carrying the CI's CIID. Returns null when the type id is null.
     */
    private DataObject addCIDetails(String ciName, String description, Long ciTypeID, Long siteId) throws Exception {
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().constructDataObject();
        if (ciTypeID != null) {
            Row rowObj = new Row("CI");
            rowObj.set("CINAME", ciName);
            rowObj.set("CITYPEID", ciTypeID);
            rowObj.set("SITEID", siteId);
            rowObj.set("DESCRIPTION", description);
            dObj.addRow(rowObj);
            Object ciID = rowObj.get("CIID");
            Vector<Long> ciTypeIDs = getParentCITypeIds(ciTypeID, null);
            for (int i = 0; i < ciTypeIDs.size(); i++) {
                String tableName = getCITypeTableName(ciTypeIDs.get(i));
                rowObj = new Row(tableName);
                rowObj.set("CIID", ciID);
                dObj.addRow(rowObj);
            }
            return dObj;
        }
        return null;
    }
    private String getCITypeTableName(Long ciTypeId) throws Exception {
        if (ciTypeId != null) {
            DataObject ciTypesDO = PersistenceUtil.getPurePersistenceLite().get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0, false));
            if (ciTypesDO.containsTable("CIType")) {
                return (String) ciTypesDO.getFirstRow("CIType").get("TABLENAME");
            }
        }
        return null;
    }
    /**
     * Collects the type and its ancestors by following CITypeHierarchy upward until a type has no
     * hierarchy row: type 30 with parent 20, whose parent 10 has none, gives [30, 20, 10].
     */
    private Vector<Long> getParentCITypeIds(Long ciTypeID, Vector<Long> returnVec) throws Exception {
        if (returnVec == null) {
            returnVec = new Vector<>();
        }
        DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("CITypeHierarchy", new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeID, 0));
        if (dObject.containsTable("CITypeHierarchy")) {
            Row ciTypeHierarchyRow = dObject.getFirstRow("CITypeHierarchy");
            Long parentTypeId = (Long) ciTypeHierarchyRow.get("PARENTTYPEID");
            returnVec.add(ciTypeID);
            return getParentCITypeIds(parentTypeId, returnVec);
        } else {
            returnVec.add(ciTypeID);
            return returnVec;
        }
    }
    
    /**
     * Rewrites udf field names in the source data. Each Form_Customizer row picked by the udf_ and
     * WorkOrder_ criteria gets its FIELD_NAME replaced by <api name>_<COLUMNALIASESID> from the
     * ColumnAliases row whose ALIASNAME is the part after udf_, and the CUSTOM_JSON of
     * Template_Customization rows for the templates named by those forms is rewritten the same
     * way. The same object is returned.
     */
    private DataObject replaceUdfValuesForForm(DataObject dObject) throws Exception, DataAccessException {
        Criteria cri = null;
        cri = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_", 10);
        cri = cri.and(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_", 10);

        ArrayList<String> formNameList = new ArrayList<>();
        Row rowObj = null;
        String field_name = null;
        String form_name = null;

        for (Iterator it = dObject.getRows("Form_Customizer", cri); it.hasNext();) {
            rowObj = (Row) it.next();
            field_name = (String) rowObj.get("FIELD_NAME");
            // substring(4) removes the udf_ prefix before the alias lookup; a name with no alias
            // gives null and the row is left as it is.
            field_name = getUDFIDAsString(dObject, field_name.substring(4));
            if (field_name != null && field_name.indexOf("udf_") >= 0) {
                rowObj.set("FIELD_NAME", field_name);
                dObject.updateRow(rowObj);
                form_name = (String) rowObj.get("FORM_NAME");
                // substring(10) removes the WorkOrder_ prefix, leaving the template name:
                // WorkOrder_Default gives Default.
                form_name = form_name.substring(10);
                if (!formNameList.contains(form_name)) {
                    formNameList.add(form_name);
                }
            }
        }

        if (formNameList.size() > 0) {
            Join jObj = new Join("RequestTemplate_List", "Template_Customization", 
                    new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
            String arr[] = new String[formNameList.size()];
            arr = formNameList.toArray(arr);
            cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), arr, 8);
            rowObj = null;
            String json = null;
            for (Iterator it = dObject.getRows("Template_Customization", cri, jObj); it.hasNext();) {
                rowObj = (Row) it.next();
                json = (String) rowObj.get("CUSTOM_JSON");
                rowObj.set("CUSTOM_JSON", replaceUDF(json, dObject));
                dObject.updateRow(rowObj);
            }
        }

        return dObject;
    }

    /**
     * Returns the field type's api name joined by an underscore to COLUMNALIASESID of the
     * ColumnAliases row whose ALIASNAME matches, or null when none matches.
     */
    private String getUDFIDAsString(DataObject udfDO, String field_name) throws Exception {
        String fname = null;
        Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), field_name, 0, false);
        Row rowObj = udfDO.getRow("ColumnAliases", cri);
        if (rowObj != null) {
            CustomModuleConstants.CustomFieldType cus_fieldType = CustomModuleConstants.CustomFieldType.getFieldType((String) rowObj.get("FIELD_TYPE"));
            fname = cus_fieldType.getApiName() + "_" + (Long) rowObj.get("COLUMNALIASESID");
        }
        return fname;
    }

    /**
     * Replaces each udf_ token in the JSON, read from udf_ up to the next double quote, with its
     * new name: in {"f":"udf_sline_1"} the token udf_sline_1 is looked up as alias sline_1.
     * Positions are found in the unchanged copy while replacements go to json, so the scan is not
     * shifted by them.
     */
    private String replaceUDF(String json, DataObject udfDO) throws Exception {
        String udfName = null;
        String jsonCopy = json;
        for (int i = jsonCopy.indexOf("udf_"); i >= 0; i = jsonCopy.indexOf("udf_", i + 4)) {
            udfName = jsonCopy.substring(i, jsonCopy.indexOf("\"", i));
            json = json.replace(udfName, getUDFIDAsString(udfDO, udfName.substring(4)));
        }
        return json;
    }

	/**
	 * Returns user id to account id for every account holding the SDAdmin role in the given
	 * helpdesk, read across all helpdesks. An account whose login row is missing is skipped, and
	 * when one user has several such accounts the last one read wins.
	 */
	public Map<Long,Long> getSDAdminList( Long helpdeskId) throws Exception {
		Map<Long,Long> sdAdminDetails=new HashMap<Long,Long>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole","ROLE_ID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole","HELPDESKID"));
		sql.addJoin(new Join("AaaUser","AaaLogin",new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
		sql.addJoin(new Join("AaaLogin","AaaAccount",new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		sql.addJoin(new Join("AaaAccount","SDAuthorizedRole",new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
		sql.addJoin(new Join("SDAuthorizedRole","AaaRole",new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
	
		Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"),"SDAdmin",0,false);
		criteria =criteria.and(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"),helpdeskId,0,false));
		sql.setCriteria(criteria);
		DataObject rolesDO = MDHSettings.getInstance().getAllHelpdeskData(sql);

		if(rolesDO.containsTable("SDAuthorizedRole")){
			Row rowObj = null;
			Criteria cri =null;
			Long accountID=null;
			Long loginID=null;
			Iterator<?> iter = rolesDO.getRows("AaaAccount");
			while(iter.hasNext()){
				rowObj = (Row)iter.next();
				accountID= (Long)rowObj.get("ACCOUNT_ID");
				loginID= (Long)rowObj.get("LOGIN_ID");
				cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginID,0);
				rowObj = rolesDO.getRow("AaaLogin", cri);
				if(rowObj!=null){
					sdAdminDetails.put((Long)rowObj.get("USER_ID"),accountID);
				}

			}
		}
		return sdAdminDetails;
	}

	

	/**
	 * Returns parentBigIntColumn of the first parentTable row whose parentStringColumn matches
	 * criteriaString, or 0 after logging when none matches.
	 */
	private Long getIDFromParentTable(String parentTable,String parentStringColumn, String parentBigIntColumn,String criteriaString)throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table(parentTable));
		query.addSelectColumn(new Column(parentTable, parentBigIntColumn));
		Criteria cri = new Criteria(Column.getColumn(parentTable, parentStringColumn), criteriaString, 2);
		query.setCriteria(cri);
		DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(query);
		Long nameNo = 0L;
		if(dObj.containsTable(parentTable)){
			Row r = dObj.getFirstRow(parentTable);
			nameNo = (Long) r.get(parentBigIntColumn);
		}else{
			out.log(Level.SEVERE,"Data not found for : " + parentTable +"."+ parentStringColumn +" for value "+criteriaString);
		}
		return nameNo;
	}

	/**
	 * Makes each owner a technician of every queue: 3 queues and 1 owner give 3 Queue_Technician
	 * rows, all added at once. Nothing is added when there are no queues; errors are printed and
	 * rethrown.
	 */
	private void addSupportGroupsEntries(ArrayList<Long> ownerList) throws Exception {
		try {
			DataObject dObj = PersistenceUtil.getPurePersistenceLite().get("QueueDefinition", (Criteria) null);
			if(dObj.containsTable("QueueDefinition")){
				Row row = null;
				DataObject queueTechDO = PersistenceUtil.getPurePersistenceLite().constructDataObject();
				Iterator it = dObj.getRows("QueueDefinition");
				while (it.hasNext()) {
					// every owner becomes a technician of each queue
					Object queueId = ((Row) it.next()).get("QUEUEID");
					for (Long ownedBy : ownerList) {
						row = new Row("Queue_Technician");
						row.set("QUEUEID",queueId);
						row.set("TECHNICIANID",ownedBy);
						queueTechDO.addRow(row);
					}
				}
				PersistenceUtil.getPurePersistenceLite().add(queueTechDO);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Registers every entry of dynamicTableList as a DynamicTables row with its name and module.
	 * This runs inside the creation transaction, so the rows go away on rollback, while
	 * revertNewlyCreatedHelpdeskEntries drops the tables themselves.
	 */
	private void addDynamicTableEntries() throws Exception {
		if (dynamicTableList != null && dynamicTableList.size() > 0) {
			DataObject dObject = PersistenceUtil.getPurePersistenceLite().constructDataObject();
			Row rowObj = null;
			for (String tableName : dynamicTableList.keySet()) {
				rowObj = new Row("DynamicTables");
				rowObj.set("TABLENAME", tableName);
				rowObj.set("MODULE", dynamicTableList.get(tableName));
				dObject.addRow(rowObj);
			}
			PersistenceUtil.getPersistence().add(dObject);
		}
	}

	// Roles that belong only to the current helpdesk and to no other portal
	private ArrayList<Long> getCustomRoles() throws DataAccessException {
		ArrayList<Long> otherPortalRoles = new ArrayList<>();
		ArrayList<Long> currentPortalRoles = new ArrayList<>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDRoles"));
		sql.addSelectColumn(Column.getColumn("SDRoles", "*"));
		DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		if(dobj.containsTable("SDRoles")){
			Iterator it = dobj.getRows("SDRoles");
			int i = 0;
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// The thread's helpdesk must be the one being deleted, which deleteHelpdesk
				// ensures by loading it first; rows with a null HELPDESKID count as other portals.
				if (MDHThreadLocal.getHelpdesk().equals(row.get("HELPDESKID"))) {
					currentPortalRoles.add((Long) row.get("ROLE_ID"));
				} else {
					otherPortalRoles.add((Long) row.get("ROLE_ID"));
				}
				i++;
			}
			// Roles also seen in another portal are dropped: current {7, 8} and other {8, 9} leave
			// {7}.
			currentPortalRoles.removeAll(otherPortalRoles);
		}
		return currentPortalRoles;
	}

	/**
	 * Deletes the directory's direct entries and then the directory itself, logging each result;
	 * subdirectories are not emptied first, so a non-empty one fails and keeps its parent in
	 * place. A missing path does nothing.
	 */
	private void deleteDirectory(String dirPath) throws Exception{
		boolean isDeleted = false;
		File dir = new File(dirPath);
		if(dir.exists() && dir.isDirectory()){
			File[] listFiles = dir.listFiles();
			for(File file : listFiles){
				isDeleted = file.delete();
				if(isDeleted){
					out.log(Level.INFO, "File : "+file.getAbsolutePath() + " ---> successfully deleted.");
				}
				else{
					out.log(Level.INFO, "File : "+file.getAbsolutePath() + " ---> unable to delete.");
				}
			}
			isDeleted = dir.delete();
			if(isDeleted){
				out.log(Level.INFO, "File : "+dir.getAbsolutePath() + " ---> successfully deleted.");
			}
			else{
				out.log(Level.INFO, "File : "+dir.getAbsolutePath() + " ---> unable to delete.");
			}
		}
	}

	/**
	 * Returns the copy location <parent>/dynamic_config_files/<id>/<name> for a base file,
	 * creating both directories when missing. The name is rebuilt from its base and extension, so
	 * sample.xml stays sample.xml; the name must contain a dot.
	 */
	public File getDynamicConfigFile(Long newHelpdeskId, File filePath) throws Exception {
		String fileName = filePath.getName();
		File configDir=new File(filePath.getParent()+separator+"dynamic_config_files");
		if(!configDir.exists())
		{
			 configDir.mkdir();
		}
		File portalDir=new File(filePath.getParent()+separator+"dynamic_config_files"+separator+newHelpdeskId);
		if(!portalDir.exists())
		{
			portalDir.mkdir();
		}
		
		
		String extn = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
		String newFileName = fileName.substring(0, fileName.lastIndexOf(".")) + "." + extn;
		return new File(filePath.getParent()+separator+"dynamic_config_files"+separator+newHelpdeskId+separator+newFileName);
	}
	
	/**
	 * Appends the copy's file name as a ConfFile entry to conf-files.xml in the same directory,
	 * creating the list when it is absent; every entry, old and new, is written with a null
	 * FILEID.
	 */
	private void addToConfFileXmlEntry(File newConfigFile) throws Exception{

		File confFile  = new File(newConfigFile.getParent()+File.separator+"conf-files.xml");
		DataObject dObject = null;
		Row rowObj = null;

		if(confFile.exists()){
			dObject = Xml2DoConverter.transform(confFile.getAbsolutePath());
			Iterator it = dObject.getRows("ConfFile");
			while(it.hasNext()){
				rowObj = (Row)it.next();
				rowObj.set("FILEID", null);
			}
		}
		else{
			dObject = PersistenceUtil.getPersistence().constructDataObject();
		}
		
		rowObj = new Row("ConfFile");
		rowObj.set("URL", newConfigFile.getName());
		rowObj.set("FILEID", null);
		dObject.addRow(rowObj);

		Do2XmlConverter.transform(dObject,confFile.getAbsolutePath(),true);
	}
	/**
	 * Copies user_styles_Blue.css to user_styles_<id>.css for the helpdesk in the thread context,
	 * which addNewHelpDesk has set to the new id; failures are printed and creation continues.
	 * deleteHelpdesk removes the same file.
	 */
	private void copyDefaultTheme(){
		try{
			String sep=File.separator;
			Long helpdeskID = MDHThreadLocal.getHelpdesk();
			String custom_path=serverHome+sep+"custom"+sep+"style"+sep;
			String defaultTheme=custom_path+"user_styles_Blue.css";
			String portalTheme=custom_path+"user_styles_"+helpdeskID+".css";
			FileUtils.copyFile(new File(defaultTheme), new File(portalTheme));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Reads the IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT setting; when it is absent it
	 * is stored as true and true is returned. Boolean.valueOf gives true only for "true", ignoring
	 * case.
	 */
	protected boolean isAllowedToCreatePasswordProtectedAttachment() throws Exception {
		
		DataObject dObject=PersistenceUtil.getPurePersistenceLite().get("AttachmentConfig",new Criteria(Column.getColumn("AttachmentConfig","PARAMETER"),"IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT",0));
		if(dObject.containsTable("AttachmentConfig")){
			return Boolean.valueOf(dObject.getFirstRow("AttachmentConfig").getString("PARAMVALUE"));
		}
		dObject = PersistenceUtil.getPersistence().constructDataObject();
		Row rowObj = new Row("AttachmentConfig");
		rowObj.set("PARAMETER", "IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT");
		rowObj.set("PARAMVALUE", "true");
		rowObj.set("DESCRIPTION", "This boolean value is used to newly create helpdesk is password proctected or not.");
		dObject.addRow(rowObj);
		PersistenceUtil.getPersistence().add(dObject);
		return true;
	}
	/**
	 * Stores the secure attachment settings of the thread's helpdesk: password protection on with
	 * a new AttachmentAuthConfig key linked through its ID, or protection off without a key.
	 */
	private void addSecureAttachmentConfigEnries()throws Exception {
		
		DataObject dObject=PersistenceUtil.getPersistence().constructDataObject();
		if(isAllowedToCreatePasswordProtectedAttachment()){
			Row rowObj = new Row("AttachmentAuthConfig");
			// The key is the first 20 characters of a random UUID with its hyphens removed, out of
			// the 32 hex digits left.
			rowObj.set("AUTHENTICATIONKEY", UUID.randomUUID().toString().replaceAll("-", "").substring(0, 20));
			dObject.addRow(rowObj);
			Object authID=rowObj.get("ID");
			rowObj = new Row("ESMSecureAttachmentConfig");
			rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			rowObj.set("ISPASSWORDPROTECTED", Boolean.TRUE);
			rowObj.set("AUTHENTICATIONID", authID);
			dObject.addRow(rowObj);
		}else{
			Row rowObj = new Row("ESMSecureAttachmentConfig");
			rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			rowObj.set("ISPASSWORDPROTECTED", Boolean.FALSE);
			dObject.addRow(rowObj);
		}
		PersistenceUtil.getPersistence().add(dObject);
	
	}
	/**
	 * Deletes a directory tree bottom-up, logging each file or directory it cannot delete; a path
	 * that is not an existing directory is ignored.
	 */
	private void deleteAttachments(File filePath) throws Exception{
		if( filePath.exists() && filePath.isDirectory() ) {
			File[] fileList = filePath.listFiles();
			for(File file : fileList){
				if (file.isDirectory()) {
					deleteAttachments(file);
				}
				else {
					boolean isDeleted = file.delete();
					if(!isDeleted){
						out.log(Level.INFO, "MDHFactory ::: deleteAttachments ::: File : "+file.getAbsolutePath() + " ---> unable to delete.");
					}
				}
			}
			boolean isDeleted = filePath.delete();
			if(!isDeleted){
				out.log(Level.INFO, "MDHFactory ::: deleteAttachments ::: File : "+filePath.getAbsolutePath() + " ---> unable to delete.");
			}
		}
		
	}

	/**
	 * Returns the configuration xmls that needs to be ignored. Xml file name changing based on product and type.<br>
	 * returns data as map, where Key as the "product name" and Value as the "list of file names". 
	 * @return Map<String, List<String>> 
	 */
	public Map<String, List<String>> getIgnoredConfigurationXMLs(){
		// Rebuilt on every call; loadConfigurationXMLs skips these names for the modules given as
		// keys.
		Map<String, List<String>> ignoredXML = new HashMap<String, List<String>>();
		// Helpdesk related ignored xml has listed below
		List<String> helpdeskIgnoredXMLs = new ArrayList<String>();
		helpdeskIgnoredXMLs.add("auth-conf.xml");
		helpdeskIgnoredXMLs.add("auth-policy.xml");
		// ServiceDesk related ignored xml has listed below
		List<String> sdClientIgnoredXMLs = new ArrayList<String>();
		sdClientIgnoredXMLs.add("menu.xml");
		sdClientIgnoredXMLs.add("CMDBMenus.xml");
		// Put all data to "ignoredXML" object
		ignoredXML.put("Helpdesk", helpdeskIgnoredXMLs);
		ignoredXML.put("ServiceDesk_Client", sdClientIgnoredXMLs);
		return ignoredXML;
	}
}
