/*
 * Reads a license XML file and, when its root element is the expected combined-license tag, writes
 * recognised product sections out as separate files under a temp_license folder beneath the server
 * home. getLicenseLocation reads the file, parses it through parseXMLContent, extracts the
 * products, and passes the collected product properties to DCUtil. It returns the static
 * registered_license_dir, which starts as the given path and is replaced by the extracted file of
 * the second recognised product when present. The field keeps its value between calls.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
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
import org.xml.sax.SAXException;

public class SDPLicenseUtil
{
    private static String registered_license_dir;
    private static Logger logger = Logger.getLogger(SDPLicenseUtil.class.getName());

    /**
     * Uses the server.home system property when set, otherwise ResourcesUtil's user directory
     * followed by "..".
     */
    private static String getServerHome() {
        String serverHome = System.getProperty("server.home");
        if (serverHome == null) {
            serverHome = ResourcesUtil.getUserDir() + File.separator + ".." ;
        }
        return serverHome;
    }

    /**
     * The text is encoded as UTF-8 bytes and parsed by the DocumentBuilder from SecurityUtil, not
     * the local factory; parse errors reach the caller.
     */
    public static Document parseXMLContent(String xmlContent) throws SAXException, IOException {
        Document document = null;
        InputStream stream = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
        document = SecurityUtil.getDocumentBuilder().parse(stream);
        return document;
    }

    public static String getLicenseLocation(HttpServletRequest request, String licensePath) {
        try {
            registered_license_dir = licensePath;

            String serverHome = getServerHome();


            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            String line = null;
            StringBuilder builder = new StringBuilder();
            // Lines are joined without their separators, so text content that spanned lines is run
            // together.
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(licensePath)))) {
                while((line = bufferedReader.readLine()) != null){
                    builder.append(line);
                }
            }
            Document doc = parseXMLContent(builder.toString());
            Element rootNode = doc.getDocumentElement();
            String rootElement = rootNode.getTagName();
            // With any other root element, or on a read or parse failure, nothing is extracted and
            // the input path is returned unchanged.
            if (rootElement != null && rootElement.equalsIgnoreCase("MELicense")) {
                NodeList productTag=doc.getElementsByTagName("AdventNetLicense");

                logger.log(Level.WARNING, "Product Name Tag : " + productTag.toString());
                Transformer tf = TransformerFactory.newInstance().newTransformer();

                rootNode.getElementsByTagName("Product");
                // mkdir creates only the last directory, so serverHome must already exist.
                String dcLicenseDir = serverHome + File.separator + "temp_license";
                File dcLicenseDirFile = new File(dcLicenseDir);
                if(!dcLicenseDirFile.isDirectory()){
                    dcLicenseDirFile.mkdir();
                }
                HashMap map = new HashMap();
                // Each product has its own try, so a failure writing one is printed and the loop
                // continues. The element is deep-copied into a fresh document with importNode,
                // since a node cannot be appended to a document that does not own it.
                for (int j=0; j< productTag.getLength() ;j++){
                    try {
                        Document doc1 = db.newDocument();
                        Element productN = (Element) productTag.item(j);
                        String productName1 = productN.getAttribute("name");
                        logger.log(Level.WARNING, "product name is:"+ productName1);
                        if (productName1.equalsIgnoreCase("CalvoDex Desktop Central")){
                            String dcLicensePath = serverHome + File.separator + "temp_license" + File.separator + "desktopcentral.xml";
                            File licFile = new File(dcLicensePath);
                            licFile.createNewFile();

                            Element componentTag = (Element) doc1.importNode(productN , true);
                            doc1.appendChild(componentTag);
                            StreamResult stResult = new StreamResult(licFile);
                            tf.transform(new DOMSource(doc1) , stResult);

                            // These properties describe the extracted file for DCUtil, keyed in
                            // the map by service name.
                            Properties prop = new Properties();
                            prop.setProperty("fileName", dcLicensePath);
                            prop.setProperty("service-name", "DesktopCentral");
                            prop.setProperty("product-name", productName1);
                            prop.setProperty("productCode", "DCEE");
                            map.put("DesktopCentral", prop);
                        }
                        if (productName1.equalsIgnoreCase("AdventNet CalvoDex ServiceDesk Plus")){
                            File licFile = new File(serverHome + File.separator+ "temp_license" + File.separator +"servicedeskplus.xml");
                            licFile.createNewFile();

                            Element componentTag = (Element) doc1.importNode(productN , true);
                            doc1.appendChild(componentTag);
                            StreamResult stResult = new StreamResult(licFile);
                            tf.transform(new DOMSource(doc1) , stResult);

                            // Only this product changes the return value.
                            registered_license_dir = licFile.toString();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Runs after the loop even when no product matched, with an empty map.
                DCUtil.getInstance().applyLicenseDependentPluginServers(request , map);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return registered_license_dir;
    }
}
