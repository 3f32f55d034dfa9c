/*
 * Splits a combined license XML file into separate per-product license files and reports which
 * license path the caller should register. getLicenseLocation parses the given file with external
 * entities and external DTD loading turned off. When the root tag is MELicense, it copies each
 * per-product element whose name attribute matches one of two recognised names into its own file
 * under temp_license in the server home, then hands a map of extracted files to DCUtil's
 * plugin-server setup. The static registered_license_dir is set first to the input path and is
 * only replaced by the second recognised product's extracted file, so the input path comes back
 * when nothing matches or parsing fails.
 */
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SDPLicenseUtil {
private static  String registered_license_dir = null;

private static Logger logger = Logger.getLogger(SDPLicenseUtil.class.getName());
 /**
  * Uses the server.home system property, else the parent of the working directory; for example,
  * user.dir /srv/app/bin gives /srv/app/bin/.. as the base for temp_license.
  */
 private static String getServerHome(){
        String serverHome = System.getProperty("server.home");
        if(serverHome == null){
                serverHome = System.getProperty("user.dir")+File.separator+"..";
        }
        return serverHome;
}
public static String getLicenseLocation(HttpServletRequest request,String licensePath){
	try{
	// Set before parsing so that the unchanged input path is returned when the root tag differs,
	// no entry matches or an exception is caught.
	registered_license_dir = licensePath;
	String serverHome = getServerHome();
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the license file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(licensePath);
		    Element rootNode = doc.getDocumentElement(); 
		    String rootElement = rootNode.getTagName();
		    // Any other root tag skips extraction and the plugin-server call entirely.
		    if(rootElement!= null && rootElement.equalsIgnoreCase("MELicense")){
			NodeList productTag = doc.getElementsByTagName("AdventNetLicense");
			logger.log(Level.WARNING,"Product Name Tag : "+productTag.toString());
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer tf = tfFactory.newTransformer();
			rootNode.getElementsByTagName("Product");
			String productName1 = "";
			String dcLicenseDir = serverHome+File.separator+ "temp_license";
			File dcLicenseDirFile = new File(dcLicenseDir);
			// mkdir creates only the last path segment; if that fails, createNewFile below throws,
			// and the per-entry catch moves on to the next product.
			if(!dcLicenseDirFile.isDirectory()){
				dcLicenseDirFile.mkdir();
			}
			HashMap map = new HashMap();
			for(int j=0;j<productTag.getLength();j++){
				try{
				// A fresh document per entry is needed because a DOM document holds only one root
				// element.
				Document doc1 = db.newDocument();
				Element productN = (Element)productTag.item(j);
				productName1 = productN.getAttribute("name"); 
				logger.log(Level.WARNING,"product name is:"+productName1);

				if(productName1.equalsIgnoreCase("CalvoDex Desktop Central")){
					String dcLicensePath = serverHome+File.separator+ "temp_license"+File.separator+"desktopcentral.xml";
					File licFile = new File(dcLicensePath);
					licFile.createNewFile();
					// Deep import copies the element and its children, since a node owned by doc
					// cannot be appended to doc1 directly.
					Element componentTag = (Element) doc1.importNode(productN, true);
					doc1.appendChild(componentTag);
					StreamResult stResult = new StreamResult(licFile);
					tf.transform(new DOMSource(doc1), stResult);
					Properties prop = new Properties();
					prop.setProperty("fileName", dcLicensePath);
					prop.setProperty("service-name","DesktopCentral");
					prop.setProperty("product-name",productName1);
					prop.setProperty("productCode", "DCEE");
					// Keyed by a fixed service name, so a later matching entry replaces an earlier
					// one in the map.
					map.put("DesktopCentral", prop);
				}		
				if(productName1.equalsIgnoreCase("AdventNet CalvoDex ServiceDesk Plus")){
					File licFile = new File(serverHome + File.separator + "temp_license" + File.separator + "servicedeskplus.xml");
					licFile.createNewFile();
					Element componentTag = (Element) doc1.importNode(productN, true);
					doc1.appendChild(componentTag);
					StreamResult stResult = new StreamResult(licFile);
					tf.transform(new DOMSource(doc1), stResult);
					// When several entries match this name, the last one written decides the
					// returned path.
					registered_license_dir = licFile.toString();
				}					
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			// Called whenever the root tag matched, even with an empty map.
			DCUtil.getInstance().applyLicenseDependentPluginServers(request, map);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	return registered_license_dir;
}
}
