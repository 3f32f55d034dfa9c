/*
 * Starts the server in three steps. Unless the database is bundled, it first checks that the
 * PostgreSQL pg_trgm extension exists. It then hands the arguments to Starter.main, and after that
 * returns it validates each security XML against an XSD. Both checks read files under the
 * server.home system property, and either one can stop the JVM with System.exit(0). isBundledPG
 * decides whether the extension check runs, and getAllSecurityXMLPath supplies the file list for
 * validation.
 */
package com.adventnet.me.servicedesk.start;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AEStarter {
	/**
	 * Logs under the Starter class name, so these messages share that logger's configuration.
	 */
	private static Logger logger = Logger.getLogger(Starter.class.getName());
	public static void main(String[] args) throws Exception {
		// The extension check runs before Starter.main, so a missing extension stops the process
		// before the framework starts; a bundled database skips the check.
		if(!isBundledPG()){
			checkPgTrgmExtensionPresent();
		}
		
		Starter.main(args);
		// Runs only if Starter.main returns normally; if it throws, main propagates the exception
		// and validation is skipped.
		schemaValidateSecurityXmls();
	}
	
	public static void checkPgTrgmExtensionPresent() throws Exception {
		String homeDir = System.getProperty("server.home");
		Properties dbProps = new Properties();
        FileInputStream fileIS = new FileInputStream(new
        		File(homeDir + File.separator + "conf" + File.separator + "database_params.conf"));
        try {
        	dbProps.load(fileIS);
        } finally {
        	fileIS.close();
        }
		String url = dbProps.getProperty("url");
		// Only a URL containing "postgres" is checked; with any other URL the method returns
		// without querying.
		if(url.contains("postgres")){
			String driver = dbProps.getProperty("drivername");
			String username = dbProps.getProperty("username");
			String password = dbProps.getProperty("password");
			//To init crypto instance.
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
			// decrypt relies on the AES-256 instance set just above, so these two lines must stay
			// in this order.
			password = CryptoUtil.decrypt(password);
			Connection conn = null;
		 	Statement stmt  = null;
		 	ResultSet rs = null;
		 	// Starts true, so an exception from loading the driver or running the query leaves it
		 	// true; that exception then propagates instead of reaching the exit below.
		 	Boolean isPresent = true;
		 	try {
				Class.forName(driver);
				conn = DriverManager.getConnection(url,username,password);
				stmt = conn.createStatement();
				String query = "select * from pg_extension where extname = 'pg_trgm';";
				rs = stmt.executeQuery(query);
				// Any returned row counts as present; no columns are read.
				if(!rs.next()){
					String error = "Application startup halted. Please create postgres extension pg_trgm and try again.";
					ConsoleOut.println("\n" + error + "\n");
					isPresent = false;
				}
			} finally {
				if (fileIS != null) {
					try {
						fileIS.close();
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception while closing FileInputStream in checkPgTrgmExtensionPresent"+e);
					}
				}
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception while closing ResultSet in checkPgTrgmExtensionPresent"+e);
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception while closing statement in checkPgTrgmExtensionPresent"+e);
					}
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception while closing connection in checkPgTrgmExtensionPresent"+e);
					}
				}
				// The exit happens after the result set, statement and connection are closed, so
				// the process stops with status 0 and those resources released.
				if(!isPresent) {
					System.exit(0);
				}
			}
		}
	}

	/**
	 * Returns true only when the first configuration element named StartDBServer has the value
	 * exactly "true"; for example, value="TRUE" or a missing attribute gives false. A missing or
	 * unparsable file is logged and also yields false, which makes main run the extension check.
	 */
	public static Boolean isBundledPG(){
		Boolean isBundled = false;
		try {
			String dbConfigFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// No external entities or DTDs are resolved while reading the config
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(dbConfigFile);    
			NodeList connector = doc.getElementsByTagName("configuration");
			for(int i=0; i<connector.getLength(); i++) {
                Element element = (Element)connector.item(i);
                if(element.getAttribute("name").equals("StartDBServer")){   
						if("true".equals(element.getAttribute("value"))){
                        	isBundled = true;
						}
                        // Returns at the first StartDBServer match, so later elements with the
                        // same name are ignored.
                        return isBundled;
                }
        	}
		}catch(Exception e) {
			logger.log(Level.INFO,"Exception in isBundledPG"+e);
		}
		return isBundled;
	}

	/**
	 * Collects .xml files from the ROOT and custom security folders, then validates each one
	 * against conf/security-sdp.xsd in list order, stopping at the first failure.
	 */
	private static void schemaValidateSecurityXmls() {
		 File secXMl = null;
		 try{
			// These initial capacities are only sizing hints; both lists grow as needed.
			ArrayList<String> contextPaths = new ArrayList<>(8);
			String homePath = System.getProperty("server.home") + File.separator;
			String securityFolder = "WEB-INF"+File.separator+"security"+File.separator;
			contextPaths.add(homePath + "webapps" + File.separator + "ROOT" + File.separator+securityFolder);
			contextPaths.add(homePath + "custom"+ File.separator+securityFolder);
			ArrayList<String> securityXMLpaths = new ArrayList<>(30);
			for(String path : contextPaths) {
				getAllSecurityXMLPath(new File(path), securityXMLpaths);
			}
			SchemaFactory factory  = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			Schema schema          = factory.newSchema(new File(homePath + "conf" + File.separator + "security-sdp.xsd"));
			Validator validator    = schema.newValidator();
			for(int i =0 ;i<securityXMLpaths.size(); i++){
				// secXMl is set before validation so the catch can name the failing file; it stays
				// null if the schema or the file listing fails first.
				secXMl = new File(securityXMLpaths.get(i));
				validator.validate(new StreamSource(secXMl));
	}
		}catch(Exception e){
			 logger.log(Level.SEVERE,"===================\t\tSECURITY XML SCHEMA ERROR\t\t====================");
			 String error = "";
			 if(secXMl != null){
				 error = error + "when processing " + secXMl.getName() + " following error happened:\n";
			 }
			 logger.log(Level.SEVERE,error+e.getMessage());
			 logger.log(Level.SEVERE,"===================\t\tSECURITY XML SCHEMA ERROR\t\t====================");
			 // Prints a short banner to the console as well, since the detailed message goes only
			 // to the log.
			 ConsoleOut.println("========== SECURITY XML SCHEMA ERROR ==========");
			 /** Exit the process, if there is a error in security xml*/
			 System.exit(0);
		}
		 logger.log(Level.INFO,"Security xml schema validation completed");
	}

	/**
	 * Walks the folder depth first, recursing into subdirectories and appending the absolute path
	 * of each file whose name ends in ".xml". The match is case-sensitive, so "A.XML" is skipped.
	 * Results accumulate in the list the caller passes in.
	 */
	private static void getAllSecurityXMLPath(File folder, ArrayList<String> securityXmls){
		String [] files = folder.list();
		for (int i = 0; i < files.length; i++)
		{
			File f = new File(folder+ File.separator+files[i]);
			if (f.isDirectory())
			{
				getAllSecurityXMLPath(f, securityXmls);
			}
			else if(f.getName().endsWith(".xml"))
			{
				securityXmls.add(f.getAbsolutePath());
			}
		}
	}
}
