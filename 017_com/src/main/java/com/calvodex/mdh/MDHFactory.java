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

public class MDHFactory {

	private static Logger out = Logger.getLogger(MDHFactory.class.getName());
	private String separator = File.separator;
	private String serverHome = System.getProperty("server.dir");
	/**
	 * Resolved from the server.dir system property when the object is built.
	 */
	private String confFilePath = serverHome + separator + "conf";
	private LinkedHashMap<String,String> dynamicTableList = null;
	private ArrayList<String> modules = new ArrayList<String>();
	private List<String> mickeyTables = new ArrayList<>();
	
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
	public static final String DYNAMIC_CONFIG_FILES = "dynamic_config_files";
	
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

	public DTObject addNewHelpDesk(JSONObject portal_details) {
		DTObject dto = new DTObject();
		TransactionManager txnMgr = null;
		Long helpdeskID = null;
		Long startSequenceNumber = null;
		Long statusId = null ;
		JSONArray ownersArray = null;
		String shortName = null;
		Long backgroundPortalId = null;
		// The setup flag is captured before it is changed, so a failed first creation can set it
		// back to false.
		Boolean isOldSetupMDH = MDHSettings.getInstance().isMDHSetup();
		JSONObject portal = null;
		try {
			
				portal = portal_details.getJSONObject("portal");
				String portalName = portal.getString("name");
				String description = portal.getString("description");
				JSONObject portal_type = portal.getJSONObject("type");
				// Only the first owner is used.
				ownersArray = new JSONArray().put(portal.getJSONArray("owners").getJSONObject(0));
				JSONObject license_details = portal.optJSONObject("license_details");
				statusId = MDHSettings.getInstance().getPortalStatusId("New");
				Long typeId = portal_type.getLong("id");
				shortName = MDHSettings.getInstance().getPortalShortName(typeId);
				// Helpdesks of the "it" type cannot be created here. The attempt fails with code
				// 11000 before anything is written.
				if ("it".equals(shortName)) {
					throw new MDHException("mdh.it.instance.create",11000);
				}
				loadConfigurationXMLs(shortName);
				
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
				
				// Generated values are filled before the row is saved so the ID is known early.
				// The license name and the dynamic tables both depend on it.
				dObject = PersistenceUtil.getPurePersistenceLite().fillGeneratedValues(dObject);
				
				if(!isOldSetupMDH){
					MDHSettings.getInstance().setMDHSetup(true);
				}
				
				helpdeskID = (Long) dObject.getFirstRow("HelpDeskDetails").get("ID");				
				MDHSettings.getInstance().addNewlyCreatedHelpdeskIdIntoCache(helpdeskID);
				
				// Without license details the name is built from the ID, for example ID 5 gives
				// "NO_LICENSE_ALLOCATED_5".
				String licenseName = license_details == null ? "NO_LICENSE_ALLOCATED_" + helpdeskID : license_details.getString("name");
				rowObj = dObject.getFirstRow("HelpDeskDetails");
				rowObj.set("LICENSE_COMPONENT_NAME", licenseName);
				dObject.updateRow(rowObj);

				dObject = PersistenceUtil.getPersistence().add(dObject);
				portal.put("id", helpdeskID);
				// The caller's helpdesk is saved here and put back in the finally block, so the
				// thread leaves with the context it came in with.
				backgroundPortalId = MDHThreadLocal.getHelpdesk();
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				// Dynamic tables are created after the helpdesk row is saved.
				createDynamicTables(helpdeskID,shortName);
				createDynamicTables(helpdeskID,"common");
				MDHSettings.getInstance().enableHelpDeskCreationMode(helpdeskID);
				startSequenceNumber = MDHSettings.getInstance().getNewStartSequence(helpdeskID, null,null);
				// When the saved object has no HelpDeskDetails table, none of the steps below run
				// and the status code is not set.
				if (dObject.containsTable("HelpDeskDetails")) {
					updateSDSeqGenState(helpdeskID,startSequenceNumber);
					for(String module : modules){
						// Config directories left from an earlier attempt with this ID are cleared
						// before the configurations are generated again.
						deleteDirectory(confFilePath + separator+ module + separator + DYNAMIC_CONFIG_FILES +separator +helpdeskID);
					}
					
					// All steps from here to the commit run in one transaction with a 900 second
					// timeout. The finally block sets the timeout back to 300.
					txnMgr = DataAccess.getTransactionManager();
					txnMgr.setTransactionTimeout(900);
					txnMgr.begin();
					updateLuceneIndexTableList(helpdeskID);
					createMickeyClientListviews(helpdeskID);
					addDynamicTableEntries();
					createHelpDeskConfigurations(helpdeskID,shortName,startSequenceNumber);
					associateProjectRoleForUser(ownerList);
					addPortalDepartmentEntries(helpdeskID);
					associateSiteConfigurationsToHelpdesk(helpdeskID);
					JSONObject jObj = new JSONObject();
					jObj.put("helpdeskid", helpdeskID);

					jObj.put("owners", ownersArray);
					// Marks the owners as associated while the helpdesk is being created.
					jObj.put("is_new_helpdesk", true);
					jObj.put("status", "New");
					APIRequest apiReq = CommonAPIUtil.invokeAPICall("orguser", null, EntityOperation.UPDATE,
							new JSONObject("{associate_owners:" + jObj + "}"), null, "associate_owners", null, false,
							true, false, MDHThreadLocal.getUserId(), true, null, false);
					// A failed owner association throws 11020, which rolls back the transaction
					// and removes the helpdesk row.
					if (apiReq.er.getFinalStatus().equals(MessageType.FAILED)) {
						out.log(Level.INFO, "Error while associating helpdesk owner :"
								+ ((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
						throw new MDHException("sdp.api.user.associate.helpdesk.owner", 11020);
					}
					addSupportGroupsEntries(ownerList);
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
				// helpdeskID is still null when the failure comes before the ID is generated. The
				// revert then skips the row deletes.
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
			// This always runs, so the cache entry and creation mode added above never outlive the
			// call, whether it succeeded or failed.
			try {
				MDHSettings.getInstance().removeNewlyCreatedHelpdeskIdFromCache();
				MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
				MDHSettings.getInstance().removeHelpDeskCreationMode();
				MDHThreadLocal.setHelpdeskId(backgroundPortalId);
				// User roles are cleared from the LRU only when this call turned MDH setup on for
				// the first time.
				if(!isOldSetupMDH && MDHSettings.getInstance().isMDHSetup() ) {					
					Map<Long, Long> orgAdmins = getSDAdminList(Math.abs(backgroundPortalId));					
					for(Long userId :orgAdmins.values()){
						MDHUsers.getInstance().removeUserRolesFromLRU(userId,Math.abs(backgroundPortalId));
					}	
				}
				AQBManager.getInstance().processRelationshipConfig();
				if(dto.statusCode == 200){
					out.log(Level.INFO,"Helpdesk created successfully");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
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
	 * Removes what a failed creation left behind. The rows are deleted inside creation mode, and
	 * then the dynamic tables, the archive file and each module's dynamic config directory are
	 * removed. With a null ID the archive path ends in "_null.xml".
	 */
	private void revertNewlyCreatedHelpdeskEntries(Long helpdeskID) throws Exception {
		MDHSettings.getInstance().enableHelpDeskCreationMode(helpdeskID);
		if(helpdeskID != null){
			PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL));
			PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("SDSeqGenState", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
		}
		MDHSettings.getInstance().removeHelpDeskCreationMode();
		removeDynamicTables();
		String filePath = confFilePath + separator+ "SDPArchive_Dynamic_" + helpdeskID + ".xml";
		File archiveXML = new File(filePath);
		if(archiveXML.exists()){
			archiveXML.delete();
		} else {
			out.log(Level.INFO, archiveXML.getName() + " file doesn't exists ---> "+filePath);
		}
		for(String module : modules){
			deleteDirectory(confFilePath + separator+ module + separator + DYNAMIC_CONFIG_FILES +separator +helpdeskID);
			// Besides the helpdesk's own folder, the whole dynamic config directory of each module
			// is removed.
			deleteDirectory(confFilePath + separator+ module + separator + DYNAMIC_CONFIG_FILES);
		}
	}
	
	/**
	 * An existing file is left untouched and is not refilled. A new file gets an empty SDPArchive
	 * root, which is then filled from the sample entries.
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
				// The root gets a newline text child, so it is written with separate open and
				// close tags.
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
	 * Does nothing when conf/Helpdesk/mdh-<shortName>-sample-entries.xml is missing. Only
	 * ServiceMetaTable rows flagged as archive tables are used.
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
					for (Iterator it = dObject.getRows("ServiceMetaTable", cri); it.hasNext();) {
						rowObj = (Row) it.next();
						cri = new Criteria(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"),
								rowObj.get("TABLE_ID"), QueryConstants.EQUAL);
						// A table ID with no DynamicTables row is skipped.
						rowObj = PersistenceUtil.getPurePersistenceLite().get("DynamicTables", cri).getFirstRow("DynamicTables");
						if (rowObj != null) {
							targetTable = (String) rowObj.get(TABLENAME);
							// The source table is the part after the first underscore, so
							// "Arc_ServiceCatalog_Fields" gives "ServiceCatalog_Fields". A name
							// with no underscore is kept whole, because indexOf returns -1 and the
							// substring starts at 0.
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
	 * The archiveTable entry for Arc_ServiceCatalog_Fields in SDPArchive.xml serves as a template.
	 * A deep copy of it is appended to the helpdesk's own file, with its target and source tables
	 * renamed.
	 */
	private void addArchiceTableToXML(String targetTable, String sourceTable,Long helpdeskID) throws Exception {
		try {
			String fileName = confFilePath+separator+"SDPArchive"+".xml";
			File file = new File(fileName);
			Node sNode = null;
			// Nothing is written when either name is null or the template entry is not found.
			if (sourceTable != null && targetTable != null) {
				if (!file.exists()) {
					throw new Exception("File not found : " + fileName);
				}
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// Whitespace and comments are dropped while parsing, so only elements are compared
				// and copied.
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
							if (ni.getNodeValue().equalsIgnoreCase("Arc_ServiceCatalog_Fields")) {
								sNode = n;
								break;
							}
						}
					}
					if (sNode != null) {
						fileName = confFilePath + separator + "SDPArchive_Dynamic_" + helpdeskID + ".xml";
						file = new File(fileName);
						if (!file.exists()) {
							throw new Exception("File not found : " + fileName);
						}
						doc = docBuilder.parse(file);
						if (doc != null) {
							Node tNode = doc.getElementsByTagName("SDPArchive").item(0);
							Node n = doc.importNode(sNode, true);
							NamedNodeMap nm = n.getAttributes();
							Node cn = nm.getNamedItem("targetArchiveTable");
							cn.setNodeValue(targetTable);
							tNode.appendChild(n);
							NodeList selectNodes = doc.getElementsByTagName("SelectTable");
							// Each lookup takes the last match because the template node was just
							// appended as the last child of the root, so in document order its
							// descendants come last. Earlier archive tables in this file keep
							// their values.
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
}
