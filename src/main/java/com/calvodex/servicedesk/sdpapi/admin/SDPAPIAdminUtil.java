/*
 * Provides the admin operations of a service desk API: installing an uploaded license file,
 * reporting license usage, and rebranding the web interface with uploaded images and a product
 * name. All callers share one instance from getInstance, and the methods keep no instance state,
 * so calls need no set order. applyLicense saves the upload under a local "license" directory and
 * resolves the license path through getLicenseLocation, which may split a combined license XML
 * into per-product files under getServerHome. It then validates the license and, on success,
 * installs it and reloads the license properties. rebranding writes image uploads into the
 * extracted web archive folders and hands the product name field to updateRebrandInfoXml, which
 * rewrites rebrandInfo.xml in place.
 */
package com.calvodex.servicedesk.sdpapi.admin;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Vendee;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SDPAPIAdminUtil {
    
    private static final Logger LOGGER = Logger.getLogger(SDPAPIAdminUtil.class.getName());
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static SDPAPIAdminUtil sdpApiAdminUtil = null;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private SDPAPIAdminUtil() {
    }

    /**
     * Synchronized so two threads making the first call cannot both see null and build separate
     * instances.
     */
    public static synchronized SDPAPIAdminUtil getInstance() {
        if (sdpApiAdminUtil == null) {
            sdpApiAdminUtil = new SDPAPIAdminUtil();
        }
        return sdpApiAdminUtil;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    
     /**
      * Returns true only when license validation succeeds; failures in the user lookup or
      * validation are caught and give false, while a failure opening the saved upload is thrown to
      * the caller. Each non-form item is written to license/<name>, but filestring keeps only the
      * last item's name, so with several uploads only the last one is read and validated.
      */
     public boolean applyLicense(List<FileItem> items) throws Exception {
        String fileName = null;
        String filestring = null;
        // A relative path, so the directory is created under the process working directory.
        File attach = new File("license");
        if (!attach.isDirectory()) {
            attach.mkdir();
        }
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            FileItem item = (FileItem) iter.next();
            if (!item.isFormField()) {
                try {
                    fileName = new File(item.getName()).getName();
                    // File.getName strips only the host's own separator, so a client path sent
                    // with backslashes is cut here as well, e.g. "C:\\keys\\lic.xml" becomes
                    // "lic.xml".
                    if (fileName.indexOf("\\") >= 0) {
                        int idx = fileName.lastIndexOf("\\");
                        fileName = fileName.substring(idx + 1, fileName.length());
                    }
                    filestring = fileName.trim();
                    // A write failure is printed and the loop moves on to the next item.
                    item.write(new File(attach.getName() + File.separator + filestring));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        FileInputStream fis = new FileInputStream(attach.getName() + File.separator + filestring);
        // available() is used as the file size to size the buffer.
        byte[] inbyte = new byte[fis.available()];
        try {
            fis.read(inbyte);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fis.close();
        }
        String webapps_dir = System.getProperty("jboss.home.dir");
        LOGGER.log(Level.WARNING, "webapps_dir :" + webapps_dir);
        // Builds <jboss.home.dir>/bin/license/<uploaded name>, the path handed to validation.
        String registered_license_dir = System.getProperty("jboss.home.dir") + File.separator + "bin" + File.separator + "license" + File.separator + filestring;
        LOGGER.log(Level.WARNING, "registered_license_dir  ::" + registered_license_dir);
        // The path comes back unchanged unless the file is a combined license that holds a service
        // desk entry.
        registered_license_dir = getLicenseLocation(registered_license_dir);
        LOGGER.log(Level.WARNING, "registered_license_dir ....After....." + registered_license_dir);
        CMDClass cmd = new CMDClass();
        boolean success = false;
        Validation valid = Validation.getInstance();
        LOGGER.log(Level.WARNING, "valid :" + valid);
        try {
            // The first user listed in the license is the one validated; an empty list throws here
            // and ends as false.
            String user = (String) (cmd.getUserList(registered_license_dir).elementAt(0));
            LOGGER.log(Level.WARNING, "#####user  :" + user);
            // The flag is set before doValidation runs.
            LUtil.setISMP(true);
            LOGGER.log(Level.WARNING, "setISMP :");
            success = valid.doValidation(webapps_dir, user, registered_license_dir, false);
            LOGGER.log(Level.WARNING, "success :" + success);
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }
        // Copying and reloading happen only after validation passes, so a rejected file leaves the
        // current license properties in place.
        if (success) {
            valid.copyLicenseFile(webapps_dir, registered_license_dir);
            ServiceDeskUtil.getInstance().initLicenseProps();
        }
        return success;
    }
      // For a combined MELicense file, splits out the per-product licenses and returns the ServiceDesk Plus one
      public static String getLicenseLocation(String licensePath) {
        // Starts empty but is set to the input path at once, so any failure or non-combined file
        // returns the input path.
        String registered_license_dir = "";
        try {
            registered_license_dir = licensePath;
            String serverHome = getServerHome();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are turned off, and entity references are
            // left unexpanded, so parsing the license does not pull in outside content.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(licensePath);
            Element rootNode = doc.getDocumentElement();
            String rootElement = rootNode.getTagName();
            // Root tag match ignores case; any other root skips the split and returns the input
            // path.
            if ((rootElement != null) && (rootElement.equalsIgnoreCase("MELicense"))) {
                NodeList productTag = doc.getElementsByTagName("AdventNetLicense");
                LOGGER.log(Level.WARNING, "Product Name Tag : " + productTag.toString());
                // A default transformer is reused for every entry and writes each node as it is.
                Transformer tf = TransformerFactory.newInstance().newTransformer();
                String dcLicenseDir = serverHome + File.separator + "temp_license";
                File dcLicenseDirFile = new File(dcLicenseDir);
                if (!dcLicenseDirFile.isDirectory()) {
                    dcLicenseDirFile.mkdir();
                }
                // Holds the properties built for the desktop product entry under the key
                // "DesktopCentral".
                HashMap map = new HashMap();
                for (int j = 0; j < productTag.getLength(); j++) {
                    try {
                        // A fresh document per entry, since a DOM document may hold only one root
                        // element.
                        Document doc1 = db.newDocument();
                        Element productN = (Element) productTag.item(j);
                        String productName1 = productN.getAttribute("name");
                        LOGGER.log(Level.WARNING, "product name is:" + productName1);
                        if (productName1.equalsIgnoreCase("CalvoDex Desktop Central")) {
                            String dcLicensePath = serverHome + File.separator + "temp_license" + File.separator + "desktopcentral.xml";
                            File licFile = new File(dcLicensePath);
                            licFile.createNewFile();
                            // importNode makes a deep copy owned by doc1, because a node from
                            // another document cannot be appended directly.
                            Element componentTag = (Element) doc1.importNode(productN, true);
                            doc1.appendChild(componentTag);
                            StreamResult stResult = new StreamResult(licFile);
                            tf.transform(new DOMSource(doc1), stResult);
                            Properties prop = new Properties();
                            prop.setProperty("fileName", dcLicensePath);
                            prop.setProperty("service-name", "DesktopCentral");
                            prop.setProperty("product-name", productName1);
                            prop.setProperty("productCode", "DCEE");
                            map.put("DesktopCentral", prop);
                        }                      
                        // The service desk entry goes to temp_license/servicedeskplus.xml; if
                        // several entries match, each overwrites the same file and the returned
                        // path stays the same.
                        if (productName1.equalsIgnoreCase("AdventNet CalvoDex ServiceDesk Plus")) {
                            File licFile = new File(serverHome + File.separator + "temp_license" + File.separator + "servicedeskplus.xml");
                            licFile.createNewFile();
                            Element componentTag = (Element) doc1.importNode(productN, true);
                            doc1.appendChild(componentTag);
                            StreamResult stResult = new StreamResult(licFile);
                            tf.transform(new DOMSource(doc1), stResult);
                            registered_license_dir = licFile.toString();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return registered_license_dir;
    }

    /**
     * Uses the server.home property when it is set, otherwise the parent of the working directory
     * written with a literal "..", e.g. user.dir "/opt/sd/bin" gives "/opt/sd/bin/..".
     */
    public static String getServerHome() {
        String serverHome = System.getProperty("server.home");
        if (serverHome == null) {
            serverHome = System.getProperty("user.dir") + File.separator + ".." ;
        }
        return serverHome;
    }
    
      /**
       * Returns a status and message plus one row map stored under the Long key 0, holding the
       * product, version, licensee, counts and expiry details. The license properties must hold
       * NoOfUsers and NoOfDevices, since equals is called on both.
       */
      public LinkedHashMap getLicenseUsage() throws Exception {

      
        LinkedHashMap hashOutput = new LinkedHashMap();
        hashOutput.put("OPERATIONSTATUS", "Success");
        hashOutput.put("MESSAGE", "The License details fetched successfully.");
        LinkedHashMap hashRow = new LinkedHashMap();
        Wield w = Wield.getInstance();

        String message = "";
        String licenseType = w.getUserType();

        // User type codes T, F and R map to trial, free and registered; null or any other code
        // leaves the message empty.
        if (licenseType != null && licenseType.equals("T")) {
            message = "Trial Version";
        } else if (licenseType != null && licenseType.equals("F")) {
            message = "Free Version";
        } else if (licenseType != null && licenseType.equals("R")) {
            message = "Registered Version";
        }

        String productName = "";
        
        productName = w.getProductName();
        hashRow.put("productName", productName);
        String productVersion = "";
        productVersion = SDDataManager.getInstance().getReleaseNumber();
         hashRow.put("productversion", productVersion);
        String licenseType1 = message;
        // Licensee name and company are added only for a registered license.
        if (licenseType != null && licenseType.equals("R")) {
             String licenseTo = w.getUserName();
            String companyName = w.getCompanyName();
            hashRow.put("licenseTo", licenseTo);
            hashRow.put("companyName", companyName);
        }
        Properties prop = new Properties(); prop.putAll(ServiceDeskUtil.getInstance().getLicenseProperties());
        String noOfUsers = (String) prop.get("NoOfUsers");
        // Only the exact lowercase "unlimited" is rewritten; other values pass through as they
        // are.
        if (noOfUsers.equals("unlimited")) {
            noOfUsers = "Unlimited";
        }
        String noOfWS = (String) prop.get("NoOfDevices");
        if (noOfWS.equals("unlimited")) {
            noOfWS = "Unlimited";
        }
        hashRow.put("numberofTechnician", noOfUsers);
        hashRow.put("numberofAssets", noOfWS);
        
        long assetCount = 0;
        assetCount = AssetUtil.getInstance().getWorkstationCount();
        // A negative workstation count is reported as 0.
        if (assetCount < 0) {
            assetCount = 0;
        }
         hashRow.put("numberofAssetsUsed", String.valueOf(assetCount));
       
        Date d = Vendee.getInstance().getEvaluationExpiryDate();
        d = Vendee.getInstance().getEvaluationExpiryDate();
        // Expiry date and remaining days are added only when an expiry date exists and the
        // evaluation expiry is not "never"; the date is formatted for the current user, with "N/A"
        // passed as the fallback.
        if (d != null && !w.getEvaluationExpiryDate().equals("never")) {
            long ldate = d.getTime();
            String expireformatedDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(ldate), "N/A");
            String licenseRemainingDays = w.getEvaluationDays() + " days";
            hashRow.put("expiryDate", expireformatedDate);
            hashRow.put("licenseRemainingDays",licenseRemainingDays);
            }
        int techCount = 0;
        techCount = UserAdminUtil.getInstance().getTechnicianCount();
        hashRow.put("techniciansUsed", String.valueOf(techCount));
        Long id=0L;
        // The key is a Long, not a String, so readers must look the row up with 0L.
        hashOutput.put(id, hashRow);
        return hashOutput;
    }
      
    /**
     * Always returns true; any exception is printed, and items handled before the failure stay
     * written. A "productname" form field updates the rebrand XML, file fields headerlogo, favicon
     * and loginimage are written under fixed names, and other field names are ignored.
     */
    public boolean rebranding(List<FileItem> items) throws Exception{
        
       
        Properties prop = new Properties();
        InputStream input = null ;
        OutputStream output = null;
        try{  
            Iterator itr = items.iterator();
            // All image paths are built from this server home directory.
            String sdpRootDir = ServiceDeskUtil.getInstance().getServerHomeDir(); 
            while(itr.hasNext()){
                FileItem item = (FileItem) itr.next();  
                if(item.isFormField()){
                    String fieldName = item.getFieldName();
                    if(fieldName.equals("productname")){
                    String fieldValue = item.getString();
                    updateRebrandInfoXml(fieldValue);
                    }
                }
                else{
                    String fileName = item.getFieldName();
                    if(fileName.equals("headerlogo")){
                       String header_logo = "ssheader_logo.png";                   
                       // Under an MSP license the header logo is written as a .gif instead of a
                       // .png.
                       if(ServiceDeskUtil.getInstance().isMSPLicense()){
                           header_logo ="ssheader_logo.gif";
                       }
                       item.write(new File(sdpRootDir+File.separator+"applications"+File.separator+"extracted"+File.separator+"AdventNetServiceDesk.eear"+File.separator+"AdventNetServiceDeskWC.ear"+File.separator+"AdventNetServiceDesk.war"+File.separator+"images"+File.separator+header_logo));
                    }
                    else if (fileName.equals("favicon")) {

                        // The favicon is written into the AdventNetSD.war images folder first,
                        // then copied over any existing favicon in the AdventNetServiceDesk.war
                        // images folder.
                        File faviconFile = new File(sdpRootDir + File.separator + "applications" + File.separator + "extracted" + File.separator + "AdventNetServiceDesk.eear" + File.separator + "AdventNetServiceDeskWC.ear" + File.separator + "AdventNetSD.war" + File.separator + "images" + File.separator + "favicon.ico");
                        item.write(faviconFile);
                        Files.copy(faviconFile.toPath(), new File(sdpRootDir + File.separator + "applications" + File.separator + "extracted" + File.separator + "AdventNetServiceDesk.eear" + File.separator + "AdventNetServiceDeskWC.ear" + File.separator + "AdventNetServiceDesk.war" + File.separator + "images" + File.separator + "favicon.ico").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    else if(fileName.equals("loginimage")){
                       item.write(new File(sdpRootDir+File.separator+"applications"+File.separator+"extracted"+File.separator+"AdventNetServiceDesk.eear"+File.separator+"AdventNetServiceDeskWC.ear"+File.separator+"AdventNetServiceDesk.war"+File.separator+"images"+File.separator+"log_logo.gif"));
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return true;

    }
    /**
     * Sets the name attribute of every PRODUCT element directly under the document's first node,
     * then writes the whole document back to the same file, indented and UTF-8 encoded. A PRODUCT
     * element with no name attribute throws; the exception is printed, and since this happens
     * before the transform runs, the file is left as it was.
     */
    public void updateRebrandInfoXml(String prodName){
        try
        {
            String rebrandFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() +File.separator+"server"+File.separator+"default"+File.separator+"conf"+File.separator+"rebrandInfo.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new File(rebrandFilePath));
            Node rebrandData = doc.getFirstChild();
            NodeList nodeList = rebrandData.getChildNodes();
            for(int i=0;i<nodeList.getLength();i++){  
                Node node = nodeList.item(i);
                if(node.getNodeType()==Node.ELEMENT_NODE&&node.getNodeName().equals("PRODUCT")){
                    NamedNodeMap attributeMap = node.getAttributes();
                    Node attribute = attributeMap.getNamedItem("name");
                    attribute.setNodeValue(prodName);
                }

            }
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            doc.getDoctype();
            trans.setOutputProperty(OutputKeys.INDENT,  "yes");
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            DOMSource domSource = new DOMSource(doc);
            StreamResult result = new StreamResult(rebrandFilePath);
            trans.transform(domSource, result);
        }
        catch(Exception e){
            e.printStackTrace();
        }
      
    }
    
}
