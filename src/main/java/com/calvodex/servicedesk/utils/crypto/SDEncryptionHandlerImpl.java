/*
 * Re-encrypts secrets stored in server configuration files when the encryption tag changes.
 * handleData rewrites three files in order: the keystorePass of SSL-enabled Connector elements in
 * conf/server.xml and in conf/server_https.xml, then the masterkey.password property value in
 * conf/customer-config.xml_mssql. Each rewrite finds the conf directory through the server.dir
 * system property and parses the file with external entities and external DTD loading turned off.
 * It then replaces the matching values through CryptoUtil.getReEncryptedValue and writes the
 * document back to the same path. Failures in one file are logged and swallowed, so the later
 * files are still processed.
 */
package com.calvodex.servicedesk.utils.crypto;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.framework.utils.crypto.EncryptionHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SDEncryptionHandlerImpl implements EncryptionHandler {
    private static Logger logger = Logger.getLogger(SDEncryptionHandlerImpl.class.getName());

    public void handleData(String oldCryptTag, String newCryptTag) throws Exception {
        updateKeyStorePwd("server.xml",oldCryptTag, newCryptTag);
        updateKeyStorePwd("server_https.xml",oldCryptTag, newCryptTag);
        saveMasterKeyPassword(oldCryptTag, newCryptTag);
    }

    /**
     * The filename is resolved under <server.dir>/conf. The whole file is parsed, changed in
     * memory, and written back only if every step before the write succeeds.
     */
    public void updateKeyStorePwd(String filename, String oldCryptTag, String newCryptTag){
        logger.log(Level.INFO,"This method encrypts keystore pass in server.xml file");
        try{
            String serverHome = System.getProperty("server.dir");
            String fileName = serverHome + File.separator + "conf"+ File.separator+ filename;
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
            // An entity with a public identifier resolves to an in-memory stream holding only an
            // XML declaration, so no external resource is read for it. An entity without one
            // returns null, which leaves resolution to the parser.
            docBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                    try {
                        if(publicId == null){
                            return null;
                        }
                        else {
                            return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                        }
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
            Document doc;
            try (FileInputStream fis = new FileInputStream(fileName)) {
                doc = docBuilder.parse(fis);
            }
            doc.setXmlStandalone(true);
            Element rootElement = doc.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("Connector");
            String keystorepass = "";
            // Installs the AES-256 implementation in CryptoUtil before re-encrypting.
            // saveMasterKeyPassword does not set it itself; in handleData it runs after these
            // calls.
            CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
            for (int i = 0; i < nodeList.getLength(); ++i) {
                if(nodeList.item(i) != null) {
                    Element elem = (Element) nodeList.item(i);
                    // getAttribute returns an empty string for a missing attribute, so connectors
                    // without SSLEnabled are skipped. The "true" check ignores case.
                    if(elem.getAttribute("SSLEnabled").equalsIgnoreCase("true")){
                        String reEncryptData = elem.getAttribute("keystorePass").trim();
                        // Each connector's attribute is rewritten with its own result;
                        // keystorepass only holds the value from the most recent connector.
                        keystorepass = CryptoUtil.getReEncryptedValue(reEncryptData,oldCryptTag,newCryptTag);
                        elem.setAttribute("keystorePass",keystorepass);
                    }
                }
            }
            // Overwrites the source file with the modified DOM, indented. If parsing or
            // re-encryption threw earlier, this step is not reached and the file is left as it
            // was.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(new File(fileName));
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);

        }catch(Exception e){
            logger.log(Level.SEVERE," Exception while encrypting keystorepass in server.xml "+e);
            e.printStackTrace();
        }

    }

    /**
     * Rewrites the value attribute of every property element whose name attribute, in its string
     * form, contains masterkey.password. A property element without a name attribute makes
     * getNamedItem return null; the resulting exception is caught below, and the file is not
     * written.
     */
    public void saveMasterKeyPassword(String oldCryptTag,String newCryptTag) throws Exception {
        try {
            String sep = File.separator;
            String serverDir = System.getProperty("server.dir");
            String fileName = serverDir + sep + "conf" + sep + "customer-config.xml_mssql";

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
            docBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                    try {
                        if (publicId == null) {
                            return null;
                        } else {
                            return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                        }
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
            Document doc;
            try (FileInputStream fis = new FileInputStream(fileName)) {
                doc = docBuilder.parse(fis);
            }
            doc.setXmlStandalone(true);
            NodeList nodeList = doc.getElementsByTagName("property");
            for (int i = 0; i < nodeList.getLength(); i++) {
                if(nodeList.item(i) != null ){
                    if(nodeList.item(i).getAttributes().getNamedItem("name").toString().contains("masterkey.password")) {
                        String reEncryptData = nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue();
                        String masKey = CryptoUtil.getReEncryptedValue(reEncryptData, oldCryptTag, newCryptTag);
                        nodeList.item(i).getAttributes().getNamedItem("value").setNodeValue(masKey);
                    }
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(new File(fileName));
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);

        }catch(Exception e){
            logger.log(Level.INFO," Exception while saving MaskerKey Password to customer-config.xml_mssql "+e);
            e.printStackTrace();
        }
    }



}
