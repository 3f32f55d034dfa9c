/*
 * Sets up and tears down the per-service storage behind service catalog entries.
 * createTableForService builds three dynamic tables for a service and records them in
 * ServiceMetaTable. It then clones a template archiveTable entry into conf/SDPArchive_Dynamic.xml,
 * so the service's request table is archived into its archive table. deleteServiceCategories
 * resolves ids to ServiceDefinition rows and calls deleteService for each one. deleteService
 * removes the definition, drops the tables through removeServiceTables (which also strips the
 * matching XML entry) and clears alias, pick-list and data-modeler data. Two lookups read the
 * service-name hashtable that SDUtil supplies.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.DynaTableUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.zrmeinteg.modeler.DataModeler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;

/**
 * Shared through getInstance; the class holds no instance fields, so the single instance only
 * serves to call its methods.
 */
public class ServiceDefUtil {
    
    /**
     * Created lazily by getInstance and guarded by that method's class-level lock.
     */
    private static ServiceDefUtil servDefUtil = null;
    private static Logger logger = Logger.getLogger(ServiceDefUtil.class.getName());
    
    /**
     * Status codes returned by deleteService and matched in deleteServiceCategories; DELETE_MARKED
     * tells the caller to flag the row ISDELETED instead of removing it.
     */
    private static final int DELETE_SUCCESS = 0;
    private static final int DELETE_FAIL = 1;
    private static final int DELETE_MARKED = 2;
    
    /**
     * This is a singleton class, get instance of the class
     * @return the shared instance
     */
    public static synchronized ServiceDefUtil getInstance() {
        // Because the method is synchronized, two threads cannot each construct an instance on
        // first use.
        if (servDefUtil == null) {
            servDefUtil = new ServiceDefUtil();
        }
        return servDefUtil;
    }
    
    /**
     * Creates 3 tables for the service being created. A dynamic table named ServiceReq_servid (where servid is the id of the service)
     * to store workorders created for the service. An Archive table named ARC_ServiceReq_servid, where the archived workorders will be moved.
     * An SServiceReq_servid to store software install task.
     * A ServiceMetaTable entry is added for each created table.
     * @param serviceID
     * @throws Exception 
     */
    public void createTableForService(Long serviceID) throws ServiceDeskException, Exception {
        logger.log(Level.FINE, "in createTableForService for service " + serviceID);
        
        Long srTblId = null, ssrTblId=null, arTblId = null;
        // For service 12 the names are ServiceReq_12, SServiceReq_12 and ARC_ServiceReq_12.
        String servTableName = "ServiceReq_" + serviceID.toString();
        String sservTableName = "SServiceReq_" + serviceID.toString();
        String arcvTableName = "ARC_ServiceReq_" + serviceID.toString();
        
        try {
            // Each createTable call names WORKORDERID as the key column along with a base table;
            // the returned id is stored in ServiceMetaTable below.
            srTblId = DynaTableUtil.getInstance().createTable(servTableName, "WORKORDERID", "WorkOrder", 0, 0, 0, 0);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception creating Service_Request table for the service " + serviceID, exp);
            throw new ServiceDeskException("Exception while creating Service_Request table for the service. " + exp.getMessage(), exp);
        }
        
        try {
            ssrTblId = DynaTableUtil.getInstance().createTable(sservTableName, "WORKORDERID", "SWorkOrder", 0, 0, 0, 0);
        } catch (Exception exp) {
           
            // Undoes the first table so a failed creation leaves no partial set; a failing drop is
            // only logged, so the original creation error is still the one thrown.
            try {
                logger.log(Level.INFO, "Dropping table " + servTableName);
                DynaTableUtil.getInstance().dropTable(servTableName);
            } catch (Exception dexp) {
                logger.log(Level.SEVERE, "ERROR dropping table " + servTableName, dexp);
            }
            logger.log(Level.SEVERE, "Exception creating SService_Request table for the service " + serviceID, exp);
            throw new ServiceDeskException("Exception while creating SService_Request table for the service. " + exp.getMessage(), exp);
        }
        
        try {
            arTblId = DynaTableUtil.getInstance().createTable(arcvTableName,"WORKORDERID","Arc_WorkOrder",0,0,0,0);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception creating Service_Archive table for the service " + serviceID, exp);
            // Rolls back both earlier tables in the order they were created.
            try {
                logger.log(Level.INFO, "Dropping table " + servTableName);
                DynaTableUtil.getInstance().dropTable(servTableName);
            } catch (Exception dexp) {
                logger.log(Level.SEVERE, "ERROR dropping table " + servTableName, dexp);
            }
            try {
                logger.log(Level.INFO, "Dropping table " + sservTableName);
                DynaTableUtil.getInstance().dropTable(sservTableName);
            } catch (Exception dexp) {
                logger.log(Level.SEVERE, "ERROR dropping table " + sservTableName, dexp);
            }
            throw new ServiceDeskException("Exception while creating Service_Archive table for the service. " + exp.getMessage(), exp);
        }
        
        // All three ServiceMetaTable rows go into one DataObject and are written by a single add
        // call.
        try {
            DataObject ado = ResourcesUtil.getInstance().constructDataObject();
            Row smtRow1 = new Row("ServiceMetaTable");
            smtRow1.set("SERVICEID", serviceID);
            smtRow1.set("TABLE_ID", srTblId);
            // Each row marks its table as the first table of its kind for the service, with
            // FIRST_TABLE true and no NEXT_TABLE.
            smtRow1.set("FIRST_TABLE", true);
            smtRow1.set("NEXT_TABLE", null);
            smtRow1.set("IS_ARCHIVE_TABLE", false);
            
            Row smtRow2 = new Row("ServiceMetaTable");
            smtRow2.set("SERVICEID", serviceID);
            // Sets the archive table id by column index 3 rather than by name; the third row does
            // the same for its id.
            smtRow2.set(3, arTblId);
            smtRow2.set("FIRST_TABLE", true);
            smtRow2.set("NEXT_TABLE", null);
            smtRow2.set("IS_ARCHIVE_TABLE", true);
            
            Row smtRow3 = new Row("ServiceMetaTable");
            smtRow3.set("SERVICEID", serviceID);
            smtRow3.set(3, ssrTblId);
            smtRow3.set("FIRST_TABLE", true);
            smtRow3.set("NEXT_TABLE", null);
            smtRow3.set("IS_ARCHIVE_TABLE", false);
            // Only this row sets IS_PMTASK_TABLE, which is what sets it apart from the first row,
            // since that row also has IS_ARCHIVE_TABLE false.
            smtRow3.set("IS_PMTASK_TABLE", true);
            
            ado.addRow(smtRow1);
            ado.addRow(smtRow2);
            ado.addRow(smtRow3);
            ResourcesUtil.getInstance().add(ado);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception adding entries in ServiceMetaTable for service " + serviceID, exp);
            
            // If the metadata insert fails, all three tables are dropped; drop failures are logged
            // for manual cleanup and the insert error is rethrown.
            try {
                logger.log(Level.INFO, "Dropping table " + servTableName);
                DynaTableUtil.getInstance().dropTable(servTableName);
            } catch (Exception dexp) {
                logger.log(Level.SEVERE, "ERROR dropping table " + servTableName + ". *** NEED TO DROP IT MANUALLY ***\n", dexp);
            }
            try {
                logger.log(Level.INFO, "Dropping table " + sservTableName);
                DynaTableUtil.getInstance().dropTable(sservTableName);
            } catch (Exception dexp) {
                logger.log(Level.SEVERE, "ERROR dropping table " + sservTableName + ". *** NEED TO DROP IT MANUALLY ***\n", dexp);
            }
            try {
                logger.log(Level.INFO, "Dropping table " + arcvTableName);
                DynaTableUtil.getInstance().dropTable(arcvTableName);
            } catch (Exception dexp) {
                logger.log(Level.SEVERE, "ERROR dropping table " + arcvTableName + ". *** NEED TO DROP IT MANUALLY *** \n", dexp);
            }
            throw new ServiceDeskException("Exception adding entries in ServiceMetaTable for the service. " + exp.getMessage(), exp);
        }
        
        logger.log(Level.INFO,"dynamic tables for service " + serviceID + " created successfully " +servTableName+ " & " +arcvTableName);
        // Runs only after every table and metadata row exists. Because it catches its own errors,
        // a failure here does not undo the tables. Only the request and archive tables take part;
        // the SServiceReq table gets no archive entry.
        addEntryInSDPArchive_Dynamic(servTableName, arcvTableName);
    }
    
    /**
     * Adds entry in the SDPArchive_Dynamic.xml, which will be used to archive the workorders of the service.
     * @param sourceTable
     * @param targetTable 
     */
    public void addEntryInSDPArchive_Dynamic(String sourceTable, String targetTable) {
        try {
            // The template is taken from the document that SDArchiveUtil supplies, not from the
            // file that is later rewritten; with no document, nothing is added.
            org.w3c.dom.Document doc = SDArchiveUtil.getInstance().getDocument();
            if(doc == null) return;
            org.w3c.dom.NodeList nl = doc.getElementsByTagName("archiveTable");
            org.w3c.dom.Node sNode = null;
            // Keeps the last archiveTable whose targetArchiveTable equals
            // Arc_ServiceCatalog_Fields, ignoring case; if none matches, sNode stays null and is
            // passed on as it is.
            for (int i = 0; i < nl.getLength(); i++) {
                org.w3c.dom.Node n = nl.item(i);
                org.w3c.dom.NamedNodeMap nm = n.getAttributes();
                // An element without an attribute map ends the search, and the method returns
                // without writing anything.
                if(nm==null) return;
                org.w3c.dom.Node ni = nm.getNamedItem("targetArchiveTable");
                if(ni.getNodeValue().equalsIgnoreCase("Arc_ServiceCatalog_Fields")) {
                    sNode = n;
                }
            }
            // Errors from the copy are logged inside updateDynamicXmlDocument; only errors from
            // the search reach the catch below.
            updateDynamicXmlDocument(sNode, sourceTable, targetTable);
            return;
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
    
    /**
     * copies an archiveTable element (grouped under SDPArchive, with its SelectTable, BaseArchiveCriteria, JoinTable and CriteriaMainSelectColumn elements) to this XML
     * @param sourceNode -> the source node to be copied for populating it in the target Xml doc
     * @param sourceTable ->  the dynamic table name from which we want to archive
     * @param targetTable -> the dynamic table name to which we want to archive to
     */
    private void updateDynamicXmlDocument(org.w3c.dom.Node sourceNode, String sourceTable, String targetTable) {
        
         FileInputStream xmlFileStream = null;
         String rootDir = SDDataManager.getInstance().getRootDir();
         // The target file lives under the server root at conf/SDPArchive_Dynamic.xml; it is read,
         // changed in memory, then written back over itself.
         String fileName = rootDir + File.separator + "conf" + File.separator + "SDPArchive_Dynamic.xml";
         org.w3c.dom.Document doc = null;
         File file = new File(fileName);
        try {
            xmlFileStream = new FileInputStream(file);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            docBuilderFactory.setIgnoringComments(true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(xmlFileStream);
            // The copy is appended to the first SDPArchive element.
            org.w3c.dom.Node tNode = doc.getElementsByTagName("SDPArchive").item(0);
            // importNode deep-copies the template and all its descendants into this document,
            // because a node owned by the SDArchiveUtil document cannot be appended here directly.
            org.w3c.dom.Node n = doc.importNode(sourceNode, true);   //making copy of source

            org.w3c.dom.NamedNodeMap nm = n.getAttributes();        //updating targetArchivename
             org.w3c.dom.Node cn = nm.getNamedItem("targetArchiveTable");
             // The copy's targetArchiveTable becomes the new archive table, for example
             // ARC_ServiceReq_12.
             cn.setNodeValue(targetTable);
            tNode.appendChild(n);                                   //appending n

            org.w3c.dom.NodeList selectNodes = doc.getElementsByTagName("SelectTable");  //updating SelectTable name and alias
            // Taking the last SelectTable in document order picks the one inside the appended
            // copy, provided the copy's elements are the last of their tag in the file; the next
            // three tags rely on the same choice.
            org.w3c.dom.Node sN = selectNodes.item(selectNodes.getLength()-1);
            sN.getAttributes().getNamedItem("tableAlias").setNodeValue(sourceTable);
            // Alias and name are both set to the source table, for example ServiceReq_12.
            sN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);

            org.w3c.dom.NodeList bacNodes = doc.getElementsByTagName("BaseArchiveCriteria");  //updating tablename
            org.w3c.dom.Node bN  = bacNodes.item(bacNodes.getLength()-1);
            bN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);

            org.w3c.dom.NodeList joinNodes=doc.getElementsByTagName("JoinTable");  // updating basetable alias and name
            org.w3c.dom.Node jN = joinNodes.item(joinNodes.getLength()-1);
            jN.getAttributes().getNamedItem("baseTableAlias").setNodeValue(sourceTable);
            jN.getAttributes().getNamedItem("baseTableName").setNodeValue(sourceTable);

            org.w3c.dom.NodeList cmsNodes = doc.getElementsByTagName("CriteriaMainSelectColumn");  // updating table name and alias
            org.w3c.dom.Node cN= cmsNodes.item(cmsNodes.getLength()-1);
            cN.getAttributes().getNamedItem("tableAlias").setNodeValue(sourceTable);
            cN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);

            // This pass covers every SelectColumn in the whole document, not just the copy. A
            // columnName starting with GUDF loses its first letter, so GUDF_CHAR1 becomes
            // UDF_CHAR1, and columnAlias is overwritten with that same value. The result no longer
            // starts with GUDF, so entries changed on earlier calls are left alone.
            org.w3c.dom.NodeList selectColumnNodes = doc.getElementsByTagName("SelectColumn");   //removing G from GUDFs
            for( int i=0; i<selectColumnNodes.getLength(); i++) {
                 org.w3c.dom.Node childNode = selectColumnNodes.item(i);
                 String name = childNode.getAttributes().getNamedItem("columnName").getNodeValue();
                 if(name.startsWith("GUDF")) {
                     name = name.substring(1);
                     childNode.getAttributes().getNamedItem("columnName").setNodeValue(name);
                     childNode.getAttributes().getNamedItem("columnAlias").setNodeValue(name);
                 }
            }
             
            // Serializes the whole document with a default Transformer back to the same file it
            // was parsed from.
            javax.xml.transform.Source s = new javax.xml.transform.dom.DOMSource(doc);
             javax.xml.transform.Result result = new javax.xml.transform.stream.StreamResult(file);
             javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
             t.transform(s, result);
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers cannot tell whether the file changed.
            logger.log(Level.SEVERE, "Exception in updateDynamicXmlDocument ", e);
            
        } finally {
                try {
                    // The input stream is closed only here, after the rewrite has run.
                    if(xmlFileStream != null) {
                        xmlFileStream.close();
                    }
                } catch (Exception ee) {
                    logger.log(Level.SEVERE, "Exception in updateDynamicXmlDocument while closing xmlFileStream", ee);
                }
            }
    }
    
    /**
     * Get the id of the service with the given name
     * @param name
     * @param currentServiceId
     * @return
     * @throws Exception
     */
    public Long getServicesId( String name, Long currentServiceId ) throws Exception {
    	// Reverse lookup that finds the key whose value in the serviceDefinition hashtable equals
    	// name; the table is built with currentServiceId and false, and the key is cast to Long.
    	return (Long) SDUtil.getInstance().getKeyForValue( SDUtil.serviceDefinition( currentServiceId, false), name);
    }
    
    /**
     * Get the service with the given id as JSONObject (id and name).
     * If serviceCategoryId is null or not found then null is returned
     * @param serviceCategoryid
     * @param selectAll
     * @return
     * @throws Exception
     */
    public JSONObject getServicesAsJSON( Long serviceCategoryid , Boolean selectAll ) throws Exception {
    	JSONObject serviceCategory = null;
    	// A null id returns null without building the hashtable.
    	if( serviceCategoryid != null ) {
    		Hashtable serviceCategoryHash = SDUtil.getInstance().serviceDefinition( null, selectAll );
    		if(serviceCategoryHash.containsKey( serviceCategoryid )) {
    			// For id 7 this yields id "7" as a string, and name is whatever the hashtable
    			// holds under that key.
    			serviceCategory = new JSONObject().put("id", serviceCategoryid.toString()).put("name", serviceCategoryHash.get(serviceCategoryid));
    		}
    	}
        return serviceCategory;
    }
    
    /**
     * Deletes the service categories found by their CIID or SERVICEID. If the service cannot be deleted then it'll be only marked as deleted otherwise it'll be deleted permanently
     * @param ids
     * @param basedOnCiid
     * @return
     */
    public JSONObject deleteServiceCategories(String[] ids, boolean basedOnCiid) {
    	JSONObject responseObject = new JSONObject();
        List deletedServiceList = new ArrayList();
        List deleteFailedServiceList = new ArrayList();
        List markedAsDeletedServiceList = new ArrayList();
        // Parsing happens outside the try, so a non-numeric id throws NumberFormatException to the
        // caller instead of producing a FAILURE response.
        Long[] serviceIds = new Long[ids.length];
        for(int i=0; i<ids.length; i++) {
        	serviceIds[i] = Long.parseLong(ids[i]);
        }
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
            sq.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
            sq.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
            sq.addSelectColumn(Column.getColumn("ServiceDefinition", "ISDELETED"));
            // With basedOnCiid the parsed ids are matched against CIID, so one id may yield zero
            // or several ServiceDefinition rows.
            if(basedOnCiid) {
            	sq.setCriteria( new Criteria( Column.getColumn("ServiceDefinition", "CIID"), serviceIds, QueryConstants.IN ));
            } else {
            	sq.setCriteria( new Criteria( Column.getColumn("ServiceDefinition", "SERVICEID"), serviceIds, QueryConstants.IN ));
            }
            DataObject dob = DataAccessUtil.getInstance().get(sq);
            Iterator iter = dob.getRows("ServiceDefinition");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long serviceId = (Long) row.get("SERVICEID");
                // deleteService returns DELETE_SUCCESS, or DELETE_MARKED on any exception; each
                // row's name goes into the list for its status.
                int status = deleteService(serviceId);
                if (status == DELETE_SUCCESS) {
                    deletedServiceList.add((String) row.get("NAME"));
                } else if( status == DELETE_FAIL ) {
                	deleteFailedServiceList.add((String) row.get("NAME"));
                } else if (status == DELETE_MARKED) {
                    //Mark the service as deleted instead of deleting it.
                    markedAsDeletedServiceList.add((String) row.get("NAME"));
                    // The flag is set on the row held in dob; nothing is written until the single
                    // update after the loop.
                    row.set("ISDELETED", true);
                    dob.updateRow(row);
                }
            }
            // Skips the update call when no row was marked.
            if(markedAsDeletedServiceList.size() >0) {
                DataAccessUtil.getInstance().update(dob);
            }
            // Outcomes compare list sizes with the number of ids passed in, not with the rows
            // found. With 3 ids, 3 deletions give the success key. Two deleted plus one marked
            // give nofurtherusage and list only the marked name. Any shortfall, such as an id that
            // matched no row, falls to FAILURE.
            if(serviceIds.length == deletedServiceList.size()) {
            	responseObject.put("result", "SUCCESS");
            	responseObject.put("i18n_key", "sdp.admin.servicecatalog.category.delete.success");
            	responseObject.put("services", deletedServiceList.toString());
            } else if( serviceIds.length == (deletedServiceList.size() + markedAsDeletedServiceList.size())) {
            	responseObject.put("result", "SUCCESS");
            	responseObject.put("i18n_key", "sdp.admin.servicecatalog.category.nofurtherusage");
            	responseObject.put("services", markedAsDeletedServiceList.toString());
            } else {
            	responseObject.put("result", "FAILURE");
            	responseObject.put("i18n_key", "sdp.admin.servicecatalog.category.delete.failure");
            	responseObject.put("services", deleteFailedServiceList.toString());
            }
        } catch (Exception ex) {
            // Any query or update error yields a FAILURE response with the save-error key instead
            // of throwing.
            ex.printStackTrace();
            responseObject.put("result", "FAILURE");
        	responseObject.put("i18n_key", "sdp.archive.adminSetup.saveErrorMsg");
        }
        return responseObject;
    }

    /**
     * Proper cleanup
     *    1. Remove service entry in ServiceDefinition.
     *    2. Remove Service tables
     *    3. Remove module from the data modeler
     * @param serviceID
     * @return
     * @throws Exception
     */
    protected int deleteService(Long serviceID) throws Exception {
        try {
            // The table names and the module name are looked up before the definition row is
            // deleted.
            String udfTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);    //table storing request
            String udfArhvTbl = ServiceCatalogUtil.getInstance().getServiceArchiveTable(serviceID); //table for reqs archived for the service
            String udfPMTaskTbl = ServiceCatalogUtil.getInstance().getServicePMTaskTable(serviceID);   //table for software installation requests
            // When reordering is enabled, the service is first moved to the last position.
            if(ServiceCatalogUtil.getInstance().isReorderEnabled())
                    ServiceCatalogUtil.getInstance().moveServiceToLastIndex(serviceID);
            String moduleName = ServiceDeskUtil.getInstance().getZRModuleName(udfTable);
            //delete from service definition
            Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"),serviceID,QueryConstants.EQUAL);
            // Removes the ServiceDefinition row for this id.
            ResourcesUtil.getInstance().delete(serviceCrit);
            //remove the tables
            removeServiceTables(serviceID, udfTable,udfArhvTbl, udfPMTaskTbl);
            //remove from the metadata table
            Criteria deleteCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),udfTable,QueryConstants.EQUAL);
            // Clears the column-alias entries keyed by the request table name, then that table's
            // pick-list values.
            DataAccessUtil.getInstance().delete(deleteCriteria);
            Criteria deletePickListValuesCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"),udfTable,QueryConstants.EQUAL);
            DataAccessUtil.getInstance().delete(deletePickListValuesCriteria);
            //delete from module definition
            if(moduleName!=null){
                DataModeler.getInstance().removeModule(moduleName);
            }
            logger.log(Level.INFO, "Service " + serviceID + " deleted successfully");
            return DELETE_SUCCESS;
        } catch (Exception delExp) {
            logger.log(Level.SEVERE, "exception deleting service " + serviceID + " " + delExp.getMessage());
            // Any exception in the steps above makes the caller mark the service deleted instead
            // of reporting failure; steps that already ran are not undone.
            return DELETE_MARKED;
        }
    }

    /**
     * Drops the request, PM-task and archive tables in that order, then removes the archive's XML
     * entry. An error at any step skips the rest and is logged and written to the system log. The
     * catch does not rethrow, so deleteService goes on with its metadata cleanup.
     */
    protected void removeServiceTables(Long serviceID, String serviceUDFTable, String serviceArcTable, String servicePMTaskTable) throws Exception {
        logger.log(Level.INFO, "in removeServiceTables for service " + serviceID);
        logger.log(Level.FINE, "going to remove serivce tables "
                        +serviceUDFTable+", "+servicePMTaskTable+ " and " +serviceArcTable);
        try {
            //delete the service tables, dynamic tables
            DynaTableUtil.getInstance().dropTable(serviceUDFTable);
            logger.log(Level.INFO, "Dropped table " + serviceUDFTable);
            DynaTableUtil.getInstance().dropTable(servicePMTaskTable);
            logger.log(Level.INFO, "Dropped table " + servicePMTaskTable);
            DynaTableUtil.getInstance().dropTable(serviceArcTable);
            logger.log(Level.INFO, "Dropped table " + serviceArcTable);
            //remove from SDPArchive_Dynamic.xml
            removeEntryFromSDPArchive_Dynamic(serviceArcTable);
        } catch (Exception drpExp) {
            String errMsg = "Exception dropping service tables. Need to remove the tables \n"
                                +serviceUDFTable+", "+servicePMTaskTable+ " and " +serviceArcTable+" manually.";
            logger.log(Level.SEVERE, errMsg+"\n", drpExp);
            // The system log entry repeats the message that names the tables left for manual
            // removal.
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Service Catalog", errMsg, "", 1, 3);
        }
    }
    
    /**
     * removes the entry from SDPArchive_Dynamic.xml
     * @param tableName 
     */
    protected void removeEntryFromSDPArchive_Dynamic(String tableName) {
        FileInputStream xmlFileStream = null;
        // Reads, edits and rewrites the same conf/SDPArchive_Dynamic.xml that
        // updateDynamicXmlDocument extends.
        String fileName = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "SDPArchive_Dynamic.xml";
        org.w3c.dom.Document doc = null;
        File file = new File(fileName);
        try {
            xmlFileStream = new FileInputStream(file);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            docBuilderFactory.setIgnoringComments(true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(xmlFileStream);
            org.w3c.dom.Node root = doc.getElementsByTagName("SDPArchive").item(0);
            org.w3c.dom.NodeList nl = doc.getElementsByTagName("archiveTable");
            // Removes only the first archiveTable whose targetArchiveTable matches tableName,
            // ignoring case, and rewrites the file only when one matched; with no match the file
            // is untouched.
            for (int i = 0; i < nl.getLength(); i++) {
                org.w3c.dom.Node n = nl.item(i);
                org.w3c.dom.NamedNodeMap nm = n.getAttributes();
                // An element without attributes stops the search with no change.
                if(nm==null) break;
                org.w3c.dom.Node ni = nm.getNamedItem("targetArchiveTable");
                if(ni.getNodeValue().equalsIgnoreCase(tableName)) {
                    // removeChild needs n to be a direct child of the first SDPArchive element;
                    // otherwise DOM throws and the error is logged below.
                    root.removeChild(n);
                    javax.xml.transform.Source s = new javax.xml.transform.dom.DOMSource(doc);
                    javax.xml.transform.Result result = new javax.xml.transform.stream.StreamResult(file);

                    javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
                    t.transform(s, result);
                    // Breaking right after the removal matters because nl is a live list that
                    // shrinks once n leaves the document.
                    break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in removeEntryFromSDPArchive_Dynamic ", e);
        } finally {
                try {
                    if(xmlFileStream != null) {
                        xmlFileStream.close();
                    }
                } catch (Exception ee) {
                    logger.log(Level.SEVERE, "Exception in removeEntryFromSDPArchive_Dynamic while closing xmlFileStream", ee);
                }
            }
    }
}
