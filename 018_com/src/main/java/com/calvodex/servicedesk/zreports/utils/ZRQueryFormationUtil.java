/*
 * Rewrites the SQL queries in the upload tool's database_sql_queries.xml so the next report upload
 * pulls the right rows. Both public methods load the file into a DOM, point the logfile attribute
 * of the first Queries element at the upload status file, rewrite every Query element's text and
 * import type, and save the DOM back over the same file. getInstance must run first, because it
 * fills the static serverDir and resource bundle that the path and error-message helpers read.
 */
package com.calvodex.servicedesk.zreports.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZRQueryFormationUtil {
	private Logger logger = Logger.getLogger(ZRQueryFormationUtil.class.getName());
	private static ZRQueryFormationUtil zrUtil = null;
	private static String serverDir = null;
	private static SDResourceBundle bnd = null;

	/**
	 * Builds the shared instance and the static server root and bundle on the first call only;
	 * later calls return the same object.
	 */
	public static ZRQueryFormationUtil getInstance() throws Exception {
		if (zrUtil == null) {
			zrUtil = new ZRQueryFormationUtil();
			serverDir = SDDataManager.getInstance().getRootDir();
			bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		}
		return zrUtil;
	}

	/**
	 * records maps a Query's tablename to a Vector of keys; a table missing from the map gets the
	 * key list (0).
	 */
	public void updateModifiedDataPopulationQuery(HashMap records) throws Exception {
		logger.log(Level.FINE,"Inside updateModifiedDataPopulationQuery......");
		logger.log(Level.FINE,"Inside updateModifiedDataPopulationQuery......");
		Document doc = getSQLFileDocument(Boolean.TRUE);
		String fileDir = serverDir + "zreports"+File.separator+"uploadtool"+File.separator+"uploadstatus"+File.separator+"uploadstatus.xml";
		NodeList logFileList = doc.getElementsByTagName("Queries");
		logFileList.item(0).getAttributes().getNamedItem("logfile").setNodeValue(fileDir);		
		NodeList nodeList = doc.getElementsByTagName("Query");
		doc.getElementsByTagName("Query");
		String dbType = ServiceDeskUtil.getInstance().getActiveDBServer();
		String pk = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			String moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
			// UPDATEADD marks each query's import type, where modifyInitialDataPopulationQuery
			// sets TRUNCATEADD instead.
			nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("UPDATEADD");
			String query = nodeList.item(i).getTextContent();
			if (records.get(moduleName) != null) {
				Vector pkList = (Vector) records.get(moduleName);
				// Vector.toString gives a form like [12, 15], which replaceParentheses turns into
				// (12, 15) for the SQL in clause; an empty Vector becomes ().
				pk = pkList.toString();
				pk = replaceParentheses(pk);
			} else {
				pk = "(0)";
			}
			// The match is case-sensitive, so only a lowercase where is cut. The character before
			// it goes too, e.g. "select ... from workorder wo where x=1" becomes "select ... from
			// workorder wo", and the new where clause then replaces the old one.
			if (query.contains("where")) {
				query = query.substring(0, query.indexOf("where") - 1);				
			}
			// Postgres stores isparent as a boolean, so it is compared with 't'; other databases
			// compare it with 1.
			if("postgres".equalsIgnoreCase(dbType)){
				query=query+" where wo.isparent='t' ";
			}else{
				query=query+" where wo.isparent=1 ";
			}			
			// Each listed module filters on its own key column; any other tablename keeps only the
			// isparent condition.
			if ("Request".equalsIgnoreCase(moduleName)) {
				query = query + "and wo.workorderid is not null and wo.workorderid in " + pk;
			}else if ("Tasks".equalsIgnoreCase(moduleName)) {
				query = query + "and wo.workorderid is not null and taskdet.taskid in " + pk;
			}else if ("WorkLog".equalsIgnoreCase(moduleName)) {
				query = query + "and wo.workorderid is not null and ct.chargeid in " + pk;
			}
			nodeList.item(i).setTextContent(query);						
			logger.log(Level.FINE,"the Initial data population Modified Query is=======>>>>" + query);
		}
		writeSQLFileDocment(doc, Boolean.TRUE);		
	}

	/**
	 * fromDate is appended as a bare number, so it must use the same units as wo.createdtime.
	 */
	public void modifyInitialDataPopulationQuery(long fromDate) throws Exception { 
		logger.log(Level.FINE,"Inside modifyInitialDataPopulationQuery......");
		Document doc = getSQLFileDocument(Boolean.FALSE);
		String fileDir = serverDir + "zreports"+File.separator+"uploadtool"+File.separator+"uploadstatus"+File.separator+"uploadstatus.xml";
		NodeList logFileList = doc.getElementsByTagName("Queries");
		String dbType = ServiceDeskUtil.getInstance().getActiveDBServer();
		logFileList.item(0).getAttributes().getNamedItem("logfile").setNodeValue(fileDir);
		NodeList nodeList = doc.getElementsByTagName("Query");		
		for (int i = 0; i < nodeList.getLength(); i++) {
			String query = nodeList.item(i).getTextContent();
			nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("TRUNCATEADD");
			nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
			if (query.contains("where")) {
				query = query.substring(0, query.indexOf("where") - 1);				
			}
			if("postgres".equalsIgnoreCase(dbType)){
				query=query+" where wo.isparent='t' ";
			}else{
				query=query+" where wo.isparent=1 ";
			}			
			// Unlike the key-based rewrite, every query gets the same workorderid and createdtime
			// filter.
			query = query + "and wo.workorderid is not null and wo.createdtime>=" + fromDate;
			nodeList.item(i).setTextContent(query);			
		}
		writeSQLFileDocment(doc, Boolean.FALSE);
	}

	/**
	 * When the file is missing, the upload is stopped with a localized and a plain message, and
	 * the path is still returned to the caller.
	 */
	private String getDataBaseSQLQueryXMLFileLocation(boolean isInitialUplaod) throws Exception {
		String fileDir = serverDir + File.separator + "zreports" + File.separator + "uploadtool" + File.separator
				+ "conf" + File.separator + "database_sql_queries.xml";
		File f = new File(fileDir);
		if (!f.exists()) {
			String keyMessage = bnd.getString("sdp.admin.zreports.dbsql.file.notfound");
			String message = "database_sql_queries.xml file is not found [" + f.getAbsolutePath() + "]";
			ZRDataUploadUtil.getInstance().stopUploadActivities(isInitialUplaod, keyMessage, message);
		}
		return fileDir;
	}

	private Document getSQLFileDocument(boolean isInitialUpload) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// These two features stop the parser from loading external general and parameter entities.
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		docFactory.setIgnoringElementContentWhitespace(true);
		// Entities with a public id resolve to an empty document instead of being fetched
		docBuilder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
				try {
					// A null public id returns null, which leaves resolution to the parser's
					// default behaviour.
					if (publicId == null) {
						return null;
					}
					return new InputSource(
							new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
				} catch (Exception e) {
					return null;
				}
			}
		});
		String fileName = getDataBaseSQLQueryXMLFileLocation(isInitialUpload);
		FileInputStream fis = new FileInputStream(fileName);
		try {
			Document doc = docBuilder.parse(fis);
			return doc;
		} finally {
			fis.close();
		}
	}

	/**
	 * Overwrites the same file the document was read from, with indentation turned on, so the
	 * rewritten queries are used by the next upload.
	 */
	private void writeSQLFileDocment(Document doc, boolean isInitialUpload) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result = new StreamResult(new File(getDataBaseSQLQueryXMLFileLocation(isInitialUpload)));
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, result);
	}
	
	/**
	 * Removes every square bracket, including any inside the key values, and then wraps the result
	 * in parentheses.
	 */
	private String replaceParentheses(String pks) throws Exception {
		pks=pks.replace("[", "");
		pks=pks.replace("]", "");
		pks="("+pks+")";
		return pks;
	}
		
}
