/*
 * Command-line tool that rebuilds Lucene search indexes for one module or for every SearchModule
 * row, while the server is stopped. main refuses to run on a non-primary load-balanced instance
 * and otherwise hands the argument to reIndexData. reIndexData reads the web port from server.xml
 * through fetchConnectionDetails, tests that port with isServerAlreadyRunning, initializes
 * persistence, reindexes, and then flips the matching GlobalConfig LUCENE flags through
 * updateGlobalConfigLuceneEntry. Every path through reIndexData ends by shutting down the database
 * and calling System.exit(0).
 */
package com.calvodex.servicedesk.lucene.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.net.ServerSocket;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReIndexData {

	private BufferedWriter logout = null;
	private static final int MAX_COUNT = 3;
	
	/**
	 * Any argument count other than exactly one is treated as a request for the usage listing.
	 */
	public static void main(String[] args) throws Exception {
	        
		
		ReIndexData rsdp = new ReIndexData();
		if(AELoadbalancerUtil.getInstance().isEnabledFromFile() &&  ! AELoadbalancerUtil.getInstance().isPrimaryFromFile()){
			System.out.println("********************************************************");
            System.out.println("*     reIndexData only perform in Primary Instance     *");
            System.out.println("********************************************************");
		}
		else{
			if(args.length==1) {
	        	rsdp.reIndexData(args[0]);
	        }
	        else {
	        	rsdp.reIndexData("show_warning_message");
				System.out.println("*  For PurchaseOrder Module, use this => Purchase_Order *");
	        }
		}
        
		
	}
	
	/**
	 * Returns {scheme, port} for the local web connector. The first Connector whose scheme
	 * attribute is https wins; otherwise the first Connector is taken as http. Example: Connectors
	 * on 8080 (no scheme) and 8443 (scheme https) give {"https","8443"}, while a file with only
	 * 8080 gives {"http","8080"}.
	 */
	public String[] fetchConnectionDetails()
    {
        // fetching server home dir.
        String serverHome=System.getProperty("server.dir");
        // fetching the file that is to be parsed.
        String filePath = serverHome + File.separator + "conf" + File.separator + "server.xml";
        // Defaults used when server.xml cannot be read or parsed.
        String[] connectionDetails = new String[2];
        connectionDetails[0] = "https";
        connectionDetails[1] = "443";
        try{
        	File f = new File(filePath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(factory);
            // reading the server.xml file.
            Document document = null;
            document = docBuilder.parse(f);
            // getting the xml document element.
            Element rootElement = document.getDocumentElement();
            // looking up for the connector tags.
            NodeList conlist = rootElement.getElementsByTagName("Connector");
            Element conElem = null;
            for(int i=0;i<conlist.getLength();i++)
            {
            	conElem = (Element)conlist.item(i);
            	if("https".equals(conElem.getAttribute("scheme")))
                {
            		connectionDetails[0] = "https";
            		connectionDetails[1] = conElem.getAttribute("port");
                	return connectionDetails;
                }
            }
            // Reached only when no Connector declares the https scheme.
            conElem = (Element)conlist.item(0);
            connectionDetails[0] = "http";
            connectionDetails[1] = conElem.getAttribute("port");
            return connectionDetails;
        }
        catch (ParserConfigurationException p) {
            System.out.println("A serious exception while configuring the parser to read the server.xml file in the method fetchConnectionDetails: {0}"+p.getMessage());
        }
        catch (SAXException s) {
            System.out.println("A SAXException while trying to read the server.xml file in the method fetchConnectionDetails: {0}"+s.getMessage());
        }
        catch (Exception e) {
            System.out.println("Exception while trying to read the server.xml file in the method fetchConnectionDetails: {0}"+e.getMessage());
        }
        return connectionDetails;
    }
	/**
	 * The module name is matched case-insensitively against AllModule; any other value is
	 * reindexed as a single module. The literal show_warning_message prints the list of available
	 * module names instead. A missing port attribute yields an empty string, so parseInt throws
	 * and the outer catch reports it.
	 */
	private void reIndexData(String moduleName) throws Exception
	{
		String sep = File.separator;
		try{
			// Standalone mode is set before any SDDataManager lookup, because the server is
			// expected to be down while this runs.
			SDDataManager.setStandAlone(true);
			SDDataManager.setIsStandaloneLicense(true);
			String connectionDetails [] = fetchConnectionDetails();
            String requestScheme = connectionDetails[0];
            int webPort = Integer.parseInt(connectionDetails[1]);
            String confDir = SDDataManager.getInstance().getRootDir()+sep+"conf";
            String urlStr = requestScheme+"://localhost:";
            urlStr+= webPort;
            String msg= "success";
            // The port test doubles as the check for a running server: reindexing and persistence
            // initialization happen only when the port can be bound.
            if( ! isServerAlreadyRunning(webPort))
            {
            	PersistenceInitializer.initialize(confDir);
            	
            	// In this branch msg stays "success" even if individual modules fail, since
            	// per-module results are not checked.
            	if(moduleName.equalsIgnoreCase("AllModule"))
            	{
            		String input = moduleName;
            		SchemaBrowserUtil.loadAllDDs();
            		DataObject dObj = LuceneIndexUtil.getInstance().getSearchModules();
            		if(dObj!=null && dObj.containsTable("SearchModule"))
            		{
            			Iterator it = dObj.getRows("SearchModule");
            			while(it.hasNext())
            			{
            				Row row = (Row) it.next();
            				// The name read from each row is overwritten in moduleName, so the
            				// original argument is kept in input for the GlobalConfig update
            				// below.
            				moduleName = (String)row.get("NAME");
            				//added this to sanitize the string
                            moduleName = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
            				// asset_asset and cmdb are queued by module ID through insertModuleIDs
            				// instead of being reindexed directly.
            				if("asset_asset".equals(moduleName) || "cmdb".equals(moduleName))
                			{
                				Long moduleId=(Long)row.get("MODULEID");                        				
                				LuceneIndexUtil.getInstance().insertModuleIDs(new Long[]{moduleId});
                			}
                			else
                			{
                				LuceneIndexUtil.getInstance().reIndexData(moduleName);
                			}
            				
            			}
            		}
            		// input still holds AllModule in the caller's original casing, which
            		// updateGlobalConfigLuceneEntry compares case-insensitively.
            		updateGlobalConfigLuceneEntry(input);
            	}
            	else
            	{
            		 //Initialize all DD's
                    SchemaBrowserUtil.loadAllDDs();
                    if(!"show_warning_message".equals(moduleName))
                    {
                    	// Failures are printed here rather than propagated, so the GlobalConfig
                    	// flags below are still updated after a failed reindex.
                    	try{
                		 
                    		if("asset_asset".equals(moduleName) || "cmdb".equals(moduleName))
                			{
                				LuceneIndexUtil.getInstance().insertModuleIDs(new Long[]{LuceneIndexUtil.getInstance().getSearchModuleID(moduleName)});
                				msg = "success";
                			}
                			else
                			{
                				// Only a return value of exactly "success" produces the success
                				// banner; any other string prints neither banner.
                				msg = LuceneIndexUtil.getInstance().reIndexData(moduleName);
                			}
                    	}
                    	catch(Exception e)
                    	{
                    		System.out.println("Exception while reindexing data "+e);
                    	}
                    	updateGlobalConfigLuceneEntry(moduleName);
                    }
                    else
                    {
                    	msg = "show_warning_message";
                    }
            	}
            	
            	
            	
            	
            	if("success".equals(msg))
        	   {
            		System.out.println("********************************************************");
	           		System.out.println("***** Successfully reindexed the data given module *****");
		           	System.out.println("********************************************************");
        	    }
           	   // Lists every SearchModule NAME, which doubles as the accepted argument value.
           	   if("show_warning_message".equals(msg))
           	  {
           		DataObject dObj = LuceneIndexUtil.getInstance().getSearchModules();
           		System.out.println("********************************************************");
           		System.out.println("*  Please Use the correct Syntax. Available modules:   *");
               	if(dObj!=null && dObj.containsTable("SearchModule"))
        		{
        			Iterator it = dObj.getRows("SearchModule");
        			while(it.hasNext())
        			{
        				Row row = (Row) it.next();
        				moduleName = (String)row.get("NAME");
        				msg="For " +moduleName+" use this  Module, use this      ====> "+moduleName;
        				System.out.println(msg);
        			}
        		}
            	System.out.println("********************************************************");
            	
       	      }
            }
            else {
                	System.out.println("*******************************************************");
                	System.out.println("* SEVERE : Server is running...please stop the server *");
                	System.out.println("*******************************************************");
            	}
		}		
		catch(Exception e)
		{
			// Any failure, including a bad port or persistence error, lands here and still falls
			// through to the finally block's shutdown and exit.
			e.printStackTrace();
			System.out.println("Unable to Index the data: "+e.getMessage());
			System.out.println(e.getMessage()+"\n");
		}
        finally 
        {
	        try 
	        {
	            if (logout != null) 
	            {
	                logout.close();
	            }
	        }
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
	        }
	        ConnectionUtil.shutDownDB();
	        // The exit code is 0 on every path, including failures and the server-running case.
	        System.exit(0);
        }
	}
	
	/**
	 * A negative port is reported and treated as occupied, so reindexing is refused. Otherwise the
	 * port counts as free only if a ServerSocket can bind it; for example, if the server already
	 * holds 8080, the bind throws and true is returned.
	 */
	private boolean isServerAlreadyRunning(int portNum) {
        if (portNum < 0) {
            System.out.println("invalid server port number : "+portNum);
            return true;
        } else {
            try {
                ServerSocket sock = new ServerSocket(portNum);
                sock.close();
            } catch (Exception ex) {
                System.out.println("Port: " + portNum + " is occupied");
                return true;
            }
            return false;
        }
    }
	/**
	 * Sets PARAMVALUE to "true" on the GlobalConfig LUCENE flags matching the module: all five for
	 * AllModule, or one for Request, Solution, Announcement, Asset or Requester (compared
	 * case-insensitively). Any other module name changes no row, but the fetched object is still
	 * written back.
	 */
	private void updateGlobalConfigLuceneEntry(String modulename) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LUCENE", QueryConstants.EQUAL, true);
		Criteria reqCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"isRequestIndexChangedAsMDHCompatible", QueryConstants.EQUAL, true);
		Criteria solutionCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"isSolutionIndexChangedAsMDHCompatible", QueryConstants.EQUAL, true);
		Criteria announcementCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"isAnouncementIndexChangedAsMDHCompatible", QueryConstants.EQUAL, true);
		Criteria assetCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"isAssetIndexChangedAsMDHCompatible", QueryConstants.EQUAL, true);
		Criteria userCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"isUserIndexChangedAsMDHCompatible", QueryConstants.EQUAL, true);
		// The combined criteria select CATEGORY LUCENE rows whose PARAMETER is any of the five
		// flag names, so every row updated below is already in gcDO.
		criteria = criteria.and(reqCriteria.or(solutionCriteria).or(announcementCriteria).or(assetCriteria).or(userCriteria));
		// Rows are read through the read-only persistence and written back through the
		// no-notification persistence.
		DataObject gcDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("GlobalConfig", criteria);
		String paramvalue = "true";
		// When none of the flag rows exist, nothing is written.
		if(gcDO.containsTable("GlobalConfig")){
			if("AllModule".equalsIgnoreCase(modulename)){
				updateParamValueColumn(gcDO,reqCriteria,paramvalue);
				updateParamValueColumn(gcDO,solutionCriteria,paramvalue);
				updateParamValueColumn(gcDO,announcementCriteria,paramvalue);
				updateParamValueColumn(gcDO,assetCriteria,paramvalue);
				updateParamValueColumn(gcDO,userCriteria,paramvalue);
			}else if("Request".equalsIgnoreCase(modulename)){
				updateParamValueColumn(gcDO,reqCriteria,paramvalue);
			}else if("Solution".equalsIgnoreCase(modulename)){
				updateParamValueColumn(gcDO,solutionCriteria,paramvalue);
			}else if("Announcement".equalsIgnoreCase(modulename)){
				updateParamValueColumn(gcDO,announcementCriteria,paramvalue);
			}else if("Asset".equalsIgnoreCase(modulename)){
				updateParamValueColumn(gcDO,assetCriteria,paramvalue);
			}else if("Requester".equalsIgnoreCase(modulename)){
				updateParamValueColumn(gcDO,userCriteria,paramvalue);
			}			
			SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(gcDO);
		}
	}
	/**
	 * Picks the row matching cri out of the already fetched DataObject and marks it updated in
	 * memory; nothing reaches the database until the caller's update(gcDO).
	 */
	private void updateParamValueColumn(DataObject dataObject, Criteria cri,String value) throws DataAccessException{
		Row gcRow = dataObject.getRow("GlobalConfig", cri);
		gcRow.set("PARAMVALUE",value);
		dataObject.updateRow(gcRow);
	}
}
