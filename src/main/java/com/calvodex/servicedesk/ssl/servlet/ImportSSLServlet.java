/*
 * Serves the admin pages that import, inspect and download the server's SSL certificate. Every
 * action requires an organization admin, and all actions except the download also require the
 * "importssl" global config flag. A POST with action fileUpload picks a certificate chain builder
 * from the uploaded file's extension and bundles the result into a keystore. It then writes that
 * keystore either into server.xml or, on a primary load-balancer node, into PEM files and
 * load-balancer properties. Progress and failures go into the cache keys IMPORT_SSL_CURRENT_STEP,
 * IMPORT_SSL_CURRENT_STATUS and IMPORT_SSL_ERROR_INFO, which the GET action pollForProgress reads
 * back. Both handlers store the request's resource bundle in a thread-local first, because
 * getResponseMessageFromException reads it from there to localise error codes.
 */
package com.calvodex.servicedesk.ssl.servlet;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerConstants;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CERorCRTCertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainObject;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.PFXorJKSCertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request instance fields; the only shared state is the static thread-local bundle
 * and the application cache reached through CacheUtil.
 */
public class ImportSSLServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(ImportSSLServlet.class.getName());
	/**
	 * Serves as the map key returned by getResponseMessageFromException and as a JSON key in
	 * summary errors. Uppercased to "ERROR", it is also the cache status that pollForProgress
	 * compares case-insensitively.
	 */
	private static final String ERROR = "error";
	/**
	 * Set from the current request at the start of doGet and doPost, per thread; the error mapper
	 * reads it to localise messages.
	 */
	private static final ThreadLocal<SDResourceBundle> BUNDLE = new ThreadLocal<>();
	
    /**
     * Empty, and neither doGet nor doPost calls it; requests are handled directly by those two
     * methods.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    }
    
    /** 
     * Handles the HTTP
     * <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Anything that escapes the handler below is only logged, so the client keeps whatever
        // response had already been produced, possibly an empty one.
        try {
        		// The bundle is stored before any action runs so that the summary error path can
        		// localise messages through getResponseMessageFromException.
        		SDResourceBundle bnd = new SDResourceBundle(request);
        		BUNDLE.set(bnd);
            // Non-admins get a redirect to the auth error page whatever action they ask for.
            if(MDHSettings.getInstance().isOrganizationAdmin()){
                String action = request.getParameter("action");
                // The download is handled before the importssl flag is read, so it works even when
                // import is disabled. Execution then continues to the flag check, whose disabled
                // branch skips the redirect for this action.
                if("downloadSSLCert".equals(action)){
                    LOGGER.log(Level.INFO, "inside downloadSSLCert");
                    ServletOutputStream servletOutputStream=null;
                    FileInputStream inputFileStream=null;
                    try {
                        String keystorefilename = getKeystoreFileName();
                        LOGGER.log(Level.INFO, "THE KEYSTOREFILE NAME IS {0}", keystorefilename);
                        String confDir = SDDataManager.getInstance().getConfDir();
                        // Under a load balancer the keystore is read from the temporary keystore
                        // folder's conf directory. The stored name keeps its relative prefix, and
                        // substring(5) drops five characters, turning "conf/sdp.keystore" into
                        // "sdp.keystore". A null name from getKeystoreFileName throws here, and
                        // the catch below turns that into a 500.
                        if (AELoadbalancerUtil.getInstance().isEnabled()) {
                            confDir = LoadbalancerConstants.LOAD_BALANCER_KEYSTORE_TEMP + File.separator + "conf" + File.separator;
                            keystorefilename = keystorefilename.substring(5);
                        }
                        File certKey = new File(confDir+keystorefilename);
                        response.setContentType("application/*");
                        // The file length is narrowed to int for the Content-Length header.
                        response.setContentLength((int) certKey.length());
                        response.setHeader("Content-Disposition",
                                "attachment; filename=\"" + keystorefilename + "\"");
                        servletOutputStream = response.getOutputStream();
                        inputFileStream = new FileInputStream(certKey);
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1 KB chunks until read returns -1 at end of file.
                        while ((len = inputFileStream.read(buf)) > 0) {
                            servletOutputStream.write(buf, 0, len);
                        }
                        // The file-access audit entry is written only after the whole file was
                        // streamed, so a failed copy leaves no read record.
                        SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), certKey.getName(), certKey.length(), SDDataManager.getInstance().getConfDir(), ServiceDeskUtil.getInstance().getUserId(), "SSLCertificate", SDPAPIUtil.getClientIP(request), false);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE,"Exception in downloadSSLCert",e);
                        // Once bytes have been flushed the status and headers can no longer
                        // change, so the reset and the 500 are only tried on an uncommitted
                        // response.
                        if (!response.isCommitted()) {
                            response.reset();
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        }
                    }
                    finally {
                        try {
                            inputFileStream.close();
                            servletOutputStream.close();
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE,"EXCEPTION when closing the keycert file to download ", e);
                        }
                    }
                }
                // Only the exact string "true" enables import; any other value, including a
                // missing one, takes the disabled branch at the end.
                String importSSLEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl");
                if ("true".equals(importSSLEnabled)) {
                    // In demo builds every remaining action except the read-only summary is
                    // refused with a redirect.
                    if(SDDataManager.getInstance().isDemoBuild() && !"getSummaryInformation".equals(action)){
                        LOGGER.log(Level.INFO, "###--This feature is disabled for the Online Demo.--###");
                        response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.setup.orgdef.demoonline.jserror");
                        return;
                    }
                    // An action that matches none of the branches below gets no body and no
                    // redirect.
                    if ("createSupportZip".equals(action)) {
                        ServletOutputStream servletOutputStream=null;
                        FileInputStream inputZipFileStream=null;
                        try{
                            // Clears the step, so a poll made after this reports the text "null"
                            // as the current step.
                            CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP", null, null);
                            // Each user gets a separate folder under the log directory; user 5,
                            // for example, writes under <logDir>support/5, so concurrent users do
                            // not overwrite each other's zip.
                            String supportDirForCurrentUser = SDDataManager.getInstance().getLogDir() + "support" + File.separator + ServiceDeskUtil.getInstance().getUserId();
                            CertificateUtil.getInstance().createDirectory(supportDirForCurrentUser);
                            String fileName = SupportZipUtil.getFileName() + "_import_ssl";
                            String filePath = supportDirForCurrentUser + File.separator + fileName;
                            // createSupportZip receives the path without an extension, and the
                            // next line reads filePath plus ".zip.gz", so the zip is expected
                            // under that suffix.
                            ImportSSLUtil.getInstance().createSupportZip(filePath);
                            File zipFileToWrite = new File(filePath+".zip.gz");
                            response.setContentType("application/gzip");
                            response.setContentLength((int) zipFileToWrite.length());
                            response.setHeader("Content-Disposition",
                                    "attachment; filename=\"" + fileName+".zip.gz" + "\"");
                            servletOutputStream = response.getOutputStream();
                            inputZipFileStream = new FileInputStream(zipFileToWrite);
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = inputZipFileStream.read(buf)) > 0) {
                                servletOutputStream.write(buf, 0, len);
                            }	
                        }
                        catch(Exception ex){
                            // Failures are only logged; no error status is sent to the client.
                            LOGGER.log(Level.SEVERE, "Exception occurred when creating support zip for failure of import SSL certificate! ", ex);
                        }
                        finally{
                            try{
                                inputZipFileStream.close();
                                servletOutputStream.close();
                            }
                            catch(Exception e){
                                LOGGER.log(Level.SEVERE, "Exception occurred when creating support zip for failure of import SSL certificate! : {0}"
                                        , e.getMessage());
                            }
                        }
                    } else if("getSummaryInformation".equals(action)) {
                        // Starts as an empty map rather than null. If the read throws, the map
                        // stays empty and the catch block builds its message without a certificate
                        // file name.
                        HashMap<String,String> serverXMLProperties = new HashMap<>();
                        try {
                            if(AELoadbalancerUtil.getInstance().isEnabled()) {
                                serverXMLProperties = AELoadbalancerUtil.getInstance().readServerXMLFileForLB();
                            } else {
                                serverXMLProperties = ImportSSLUtil.getInstance().readServerXMLFile();
                            }
                            // A null result from the server.xml reader is reported as a tampered
                            // file under the error/errorMsg keys. This is separate from the
                            // errorGetSummary keys used when an exception is thrown.
                            if( serverXMLProperties != null) {
                                JSONObject summaryInformationJSON = ImportSSLUtil.getInstance().getSummaryInformation(serverXMLProperties);
                                response.setContentType("text/plain;charset=UTF-8");
                                PrintWriter out = response.getWriter();
                                out.print(summaryInformationJSON);
                            } else {
                                JSONObject summaryInformationJSON = new JSONObject();
                                summaryInformationJSON.put(ERROR,true);
                                summaryInformationJSON.put("errorMsg",bnd.getString("sslimport.serverxml.tampered"));
                                response.setContentType("text/plain;charset=UTF-8");
                                PrintWriter out = response.getWriter();
                                out.print(summaryInformationJSON);
                            }
                        } catch (Exception e) {
                            // Exceptions that are not SyMException are wrapped with code 81008. No
                            // case in getResponseMessageFromException handles that code, so it
                            // falls to the unknownError message.
                            SyMException exp;
                            if (e instanceof SyMException) {
                                exp = (SyMException) e;
                            } else {
                                exp = new SyMException(81008, e);
                            }
                            Properties certProps = new Properties();
                            if(serverXMLProperties != null && serverXMLProperties.get("keystoreFile") != null) {
                                LOGGER.log(Level.SEVERE, "inside set file name in props");
                                String keystoreFileName = serverXMLProperties.get("keystoreFile");
                                LOGGER.log(Level.SEVERE, "keystore file name is {0} ", new Object[]{keystoreFileName});
                                // Keeps only the part after the last platform separator; on
                                // Windows "C:\conf\sdp.keystore" gives "sdp.keystore". A name with
                                // no separator gives index -1 + 1 = 0, which keeps the whole
                                // string.
                                certProps.setProperty("certificateFileName", keystoreFileName.substring(keystoreFileName.lastIndexOf(File.separator)+1));
                                LOGGER.log(Level.SEVERE, "test " +certProps.getProperty("certificateFileName"));
                            }
                            // An empty Properties is passed as the user config. Code 80021
                            // therefore always suggests auto-download here, because
                            // isAutoDownloadIntermediateCerts is absent and parses as false.
                            HashMap mapMessage = getResponseMessageFromException(exp,certProps,new Properties());
                            JSONObject summaryInformationJSON = new JSONObject();
                            // The response still says isHTTPS true on this error path, alongside
                            // the error flag and message.
                            summaryInformationJSON.put("isHTTPS",true);
                            summaryInformationJSON.put("errorGetSummary",true);
                            summaryInformationJSON.put("errorMsgGetSummary",mapMessage.get(ERROR));
                            response.setContentType("text/plain;charset=UTF-8");
                            PrintWriter out = response.getWriter();
                            out.print(summaryInformationJSON);
                            LOGGER.log(Level.SEVERE, "Exception occurred when fetching certificate summary details imported SSL certificate! : {0}\nCause: {1}", new Object[]{e.getMessage(),mapMessage.get(ERROR)});
                        }
                    } else if("pollForProgress".equals(action)) {
                        JSONObject importProgressJSON = new JSONObject();
                        // String.valueOf turns a missing or cleared entry into the text "null", so
                        // the client receives "null" rather than an absent key.
                        String currentStep = String.valueOf(CacheUtil.getFromCache("IMPORT_SSL_CURRENT_STEP"));
                        String currentStatus = String.valueOf(CacheUtil.getFromCache("IMPORT_SSL_CURRENT_STATUS"));
                        // This servlet never writes this key. The list is only sent back when the
                        // status is ERROR and the list is non-empty.
                        List<String> intermediateCertDownloadUrls = (List<String>) CacheUtil.getFromCache("INTERMEDIATE_CERT_DOWNLOAD_URLS");
                        importProgressJSON.put("currentStep",currentStep);
                        importProgressJSON.put("currentStatus",currentStatus);
                        // Matches the "ERROR" status that doPost's catch block stores under
                        // IMPORT_SSL_CURRENT_STATUS.
                        if("ERROR".equalsIgnoreCase(currentStatus)){
                            String errorInfo = String.valueOf(CacheUtil.getFromCache("IMPORT_SSL_ERROR_INFO"));
                            importProgressJSON.put("errorInfo",errorInfo);
                            if(intermediateCertDownloadUrls != null && !intermediateCertDownloadUrls.isEmpty()) {
                                JSONArray jsonArrayOfUrls = new JSONArray(intermediateCertDownloadUrls);
                                importProgressJSON.put("autoDownloadURLS",jsonArrayOfUrls);
                            }
                        }
                        response.setContentType("text/plain;charset=UTF-8");
                        PrintWriter out = response.getWriter();
                        out.print(importProgressJSON);
                    } else if("resetCache".equalsIgnoreCase(action)) {
                        try{
                            CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP", null, null);
                            CacheUtil.addToCache("IMPORT_SSL_CURRENT_STATUS", null, null);
                            CacheUtil.addToCache("IMPORT_SSL_ERROR_INFO", null, null);
                        }
                        catch(Exception e){
                            LOGGER.log(Level.SEVERE, "Exception occurred when resetting cache values during import SSL certificate process! ", e);
                        }
                    }  else if("hideServerRestartNotification".equalsIgnoreCase(action)) {
                        // Read-modify-write of a cached map keyed by user id. The current user is
                        // marked as having seen the restart notice, and the map is written back so
                        // the mark persists. doPost clears the whole map after each successful
                        // import, which unmarks every user again.
                        HashMap <Long, String> readServerRestartMap = null;
                        try{
                            readServerRestartMap = (HashMap)CacheUtil.getFromCache("SERVER_RESTART_READ_MAP");
                            if (readServerRestartMap == null) {
                                readServerRestartMap = new HashMap<>();
                            }
                            readServerRestartMap.put(ServiceDeskUtil.getInstance().getUserId(),"true");
                            CacheUtil.addToCache("SERVER_RESTART_READ_MAP", readServerRestartMap, null);
                        }
                        catch(Exception e){
                            LOGGER.log(Level.SEVERE, "Exception occurred when hiding server restart notification!", e);
                        }
                    }  else if("hideSSLRenewalNotification".equalsIgnoreCase(action)) {
                        // Works the same way as the restart map above, for the SSL renewal notice.
                        // doPost also clears this map after a successful import.
                        HashMap <Long, String> readSSLRenewalMap = null;
                        try{
                            readSSLRenewalMap = (HashMap)CacheUtil.getFromCache("SSL_RENEWAL_READ_MAP");
                            if (readSSLRenewalMap == null) {
                                readSSLRenewalMap = new HashMap<>();
                            }
                            readSSLRenewalMap.put(ServiceDeskUtil.getInstance().getUserId(),"true");
                            CacheUtil.addToCache("SSL_RENEWAL_READ_MAP", readSSLRenewalMap, null);
                        }
                        catch(Exception e){
                            LOGGER.log(Level.SEVERE, "Exception occurred when hiding SSL certificate renewal notification!", e);
                        }
                    } else if("cleanUpDirectories".equalsIgnoreCase(action)){
                        // Removes the current user's workspace, the same folder doPost wipes
                        // before each upload and again after a successful one, and then clears the
                        // step.
                        FileAccessAPI.getInstance().deleteDirectory(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser());
                        CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP", null, null);
                    } 
                } else {
                    // The download was already served above, so when import is disabled only the
                    // other actions are redirected.
                    if(!"downloadSSLCert".equals(action)){
                        response.sendRedirect("/AuthError.jsp");

                    } 
                }
            } else {
                response.sendRedirect("/AuthError.jsp");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception thrown in the method doGet", e);
        }
    } 

    /** 
     * Handles the HTTP
     * <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // The demo check comes before the admin check, so in demo builds every caller, admin or
        // not, is redirected.
        if(SDDataManager.getInstance().isDemoBuild()){
            LOGGER.log(Level.INFO, "###--This feature is disabled for the Online Demo.--###");
            response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.setup.orgdef.demoonline.jserror");
            return;
        }
        try {
            if(MDHSettings.getInstance().isOrganizationAdmin()){
                LOGGER.log(Level.INFO, "---###--- Import SSL Process Started ---###---");
                SDResourceBundle bnd = new SDResourceBundle(request);
                BUNDLE.set(bnd);
                String importSSLEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl");
                // Import needs both the flag and action=fileUpload; any other combination is
                // redirected.
                if ("true".equals(importSSLEnabled) && "fileUpload".equals(request.getParameter("action"))) {
                    // These three are declared outside the try so the catch block can use the
                    // uploaded path and the options when mapping the error. They stay null if the
                    // failure happens first.
                    CertificateChainBuilder certificateImportHandler = null;
                    String certificateEndReply = null;
                    Properties importConfigurationProperties = null;
                    try {
                        Long uploadStartTime = System.currentTimeMillis(); 
                        // Wipes leftovers from this user's earlier attempt, then recreates the
                        // workspace with a downloaded_files subfolder.
                        FileAccessAPI.getInstance().deleteDirectory(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser());
                        CertificateUtil.getInstance().createDirectory(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser() + File.separator + "downloaded_files");
                        JSONObject inputData = ImportSSLUtil.getInstance().inputPreProcessing(request);
                        String certificateEndReplyFileExtension = inputData.optString("certificateEndReplyFileExtension");
                        // optString yields "" for an absent key, so from here certificateEndReply
                        // is never null. An unknown or missing extension falls to the final else
                        // branch.
                        certificateEndReply = inputData.optString("certificateEndReply");
                        String originalKeystoreOrPrivateKey = inputData.optString("originalKeystoreOrPrivateKey");
                        String keystorePassword = inputData.optString("keystorePassword");
                        // Boolean.valueOf is true only for "true", ignoring case, so a missing
                        // option means no auto-download.
                        Boolean intermediateCertificateOption = Boolean.valueOf(inputData.optString("intermediateCertificateOption"));
                        importConfigurationProperties = new Properties();
                        importConfigurationProperties.setProperty("uploadedCertificateFilePath", certificateEndReply.toString());    
                        // For .cer and .crt with auto-download on, the builder gets no
                        // intermediate list. Otherwise every input key containing
                        // "intermediateCertificateFile" adds its value, in the order the JSON
                        // object's key set yields them.
                        if(".cer".equalsIgnoreCase(certificateEndReplyFileExtension) || ".crt".equalsIgnoreCase(certificateEndReplyFileExtension)) {
                            importConfigurationProperties.setProperty("isAutoDownloadIntermediateCerts",intermediateCertificateOption.toString());
                            if(intermediateCertificateOption) {
                                certificateImportHandler = new CERorCRTCertificateChainBuilder(certificateEndReply.toString(), originalKeystoreOrPrivateKey, keystorePassword, importConfigurationProperties);
                            } else {
                                ArrayList<String> intermediateCertificateFileList = new ArrayList<>();
                                inputData.keySet().stream().filter((String key) -> key.contains("intermediateCertificateFile")).collect(Collectors.toList()).forEach((String key) -> {intermediateCertificateFileList.add(inputData.getString(key));});
                                certificateImportHandler = new CERorCRTCertificateChainBuilder(certificateEndReply, originalKeystoreOrPrivateKey, keystorePassword, importConfigurationProperties, intermediateCertificateFileList);
                            }
                        } else if(".p7b".equalsIgnoreCase(certificateEndReplyFileExtension)) {
                            importConfigurationProperties.setProperty("isAutoDownloadIntermediateCerts","false");
                            // The p7b is split into separate certificate files. Element 0 becomes
                            // the end certificate and the rest become intermediates, so three
                            // extracted files give one end certificate and two intermediates.
                            // Auto-download is turned off because the chain comes from the bundle
                            // itself.
                            String[] p7bExtractedCertificatesFilePaths = CertificateUtils.p7BToCrtConvertor(certificateEndReply);
                            List<String> intermediateCertificatesFilePath = Arrays.asList(Arrays.copyOfRange(p7bExtractedCertificatesFilePaths, 1, p7bExtractedCertificatesFilePaths.length));
                            certificateImportHandler = new CERorCRTCertificateChainBuilder(p7bExtractedCertificatesFilePaths[0], originalKeystoreOrPrivateKey, keystorePassword, importConfigurationProperties, intermediateCertificatesFilePath);
                        } else {
                            // In FIPS mode a .pfx upload is rejected. The catch block uses the
                            // IAMSecurityException's error code directly as the message and does
                            // not map it.
                            if(".pfx".equalsIgnoreCase(certificateEndReplyFileExtension) && FIPSUtil.isFIPSModeEnabled()) {
                                throw new IAMSecurityException(bnd.getString("sslimport.invalidfileextension_fips"));
                            }
                            ArrayList<String> intermediateCertificateFileList = new ArrayList<>();
                            // .jks and .keystore uploads are only flagged by type and never
                            // collect intermediates. .pfx and any other extension follow the same
                            // intermediate choice as .cer/.crt.
                            if (".jks".equalsIgnoreCase(certificateEndReplyFileExtension)) {
                                importConfigurationProperties.setProperty("jksUpload",Boolean.toString(Boolean.TRUE));
                            } else if (".keystore".equalsIgnoreCase(certificateEndReplyFileExtension)) {
                                importConfigurationProperties.setProperty("keystoreUpload",Boolean.toString(Boolean.TRUE));
                            } else {
                                importConfigurationProperties.setProperty("isAutoDownloadIntermediateCerts",intermediateCertificateOption.toString());
                                if (!intermediateCertificateOption) {
                                    inputData.keySet().stream().filter((String key) -> key.contains("intermediateCertificateFile")).collect(Collectors.toList()).forEach((String key) -> {intermediateCertificateFileList.add(inputData.getString(key));});
                                }
                            }
                            // An empty list selects the constructor without intermediates. That
                            // covers keystores, auto-download, and uploads with no intermediate
                            // fields.
                            if(intermediateCertificateFileList.isEmpty()) {
                                certificateImportHandler = new PFXorJKSCertificateChainBuilder(certificateEndReply, keystorePassword, importConfigurationProperties);
                            } else {
                                certificateImportHandler = new PFXorJKSCertificateChainBuilder(certificateEndReply, keystorePassword, importConfigurationProperties, intermediateCertificateFileList);
                            }
                        }
                        // Hands the step name and the time upload handling began to ImportSSLUtil
                        // before chain processing starts.
                        ImportSSLUtil.getInstance().waitAndUpdateStatus("UPLOADING", uploadStartTime);
                        CertificateChainObject certificateResponseObject = null;
                        if (certificateImportHandler != null) {
                            certificateResponseObject = certificateImportHandler.processRequest();
                        }
                        Long savingStartTime = System.currentTimeMillis();  
                        // A null chain result throws 81008, which maps to unknownError. A failed
                        // bundling throws 81002.
                        if(certificateResponseObject != null && certificateImportHandler != null) {
                            Boolean keystoreCreationAndMovement = false;
                            Boolean isKeystoreContainer = false;
                            String storePassword = certificateImportHandler.getStorePassword();
                            // Only .pfx builds a non-container keystore; every other format,
                            // including .p7b, .cer and .jks, sets isKeystoreContainer to true.
                            // That flag later picks sdp.keystore over sdp.pfx and an empty
                            // keystoreType over "pkcs12".
                            if(".pfx".equalsIgnoreCase(certificateEndReplyFileExtension)){
                                keystoreCreationAndMovement = ImportSSLUtil.getInstance().bundleCertificatesIntoKeystore(certificateResponseObject, storePassword, isKeystoreContainer);
                            } else {
                                isKeystoreContainer = true;
                                keystoreCreationAndMovement = ImportSSLUtil.getInstance().bundleCertificatesIntoKeystore(certificateResponseObject, storePassword, isKeystoreContainer);
                            }
                            if(keystoreCreationAndMovement){
                                // Only the primary load-balancer node writes PEM files and
                                // load-balancer properties; non-primary nodes and standalone
                                // servers update server.xml instead.
                                if (AELoadbalancerUtil.getInstance().isEnabled() && AELoadbalancerUtil.getInstance().isPrimary()) {
                                    String keystorePath;
                                    if (isKeystoreContainer) {
                                        keystorePath = "conf" + File.separator + "sdp.keystore";
                                    } else {
                                        keystorePath = "conf" + File.separator + "sdp.pfx";
                                    }
                                    // The temp folder is created on first use; if it already
                                    // exists, the older SSL files in it are deleted before new PEM
                                    // files are generated.
                                    File pemFile = new File(LoadbalancerConstants.LOAD_BALANCER_KEYSTORE_TEMP);
                                    if(!pemFile.exists()){
                                        pemFile.mkdir();
                                    }else{
                                        AELoadbalancerUtil.getInstance().deleteOlderSSLFiles();
                                    }
                                    // Points at the keystore under the temp folder's conf
                                    // directory, the same place the download action reads from in
                                    // load-balancer mode.
                                    String CertKeyPath = LoadbalancerConstants.LOAD_BALANCER_KEYSTORE_TEMP + File.separator + keystorePath;
                                    JSONObject crtObj = CertificateUtils.generatePEMFiles(CertKeyPath, storePassword, pemFile, null);
                                    if (crtObj.getJSONObject("domain_crt") != null) {
                                        Properties props = new Properties();
                                        File crtFile = new File(crtObj.getJSONObject("domain_crt").getString("crtFile"));
                                        File keyFile = new File(crtObj.getJSONObject("domain_crt").getString("keyFile"));
                                        // Both files are recorded by name only, relative to an
                                        // "ssl/" folder.
                                        props.setProperty("certificate_file", "ssl/" + crtFile.getName());
                                        props.setProperty("keystore_file", "ssl/" + keyFile.getName());
                                        // Stored with forward slashes, so "conf\sdp.keystore"
                                        // becomes "conf/sdp.keystore". getKeystoreFileName returns
                                        // this value, and the download action trims it with
                                        // substring(5).
                                        props.setProperty("backup_sdp_keystore", StringUtils.replace(keystorePath, "\\", "/"));
                                        // The password is written into the properties only in
                                        // encrypted form.
                                        props.setProperty("keystore_password", CryptoUtil.encrypt(storePassword));
                                        // Empty for a keystore container and "pkcs12" for a .pfx
                                        // upload, matching the file chosen for keystorePath.
                                        props.setProperty("keystoreType", isKeystoreContainer ? "" : "pkcs12");
                                        AELoadbalancerUtil.getInstance().updateLoadbalancerProps(props);
                                        String to = LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH;
                                        AELoadbalancerUtil.getInstance().findAndReplaceStrings(to, "%", true, "https");
                                    }
                                } else {
                                    ImportSSLUtil.getInstance().updateServerXMLFile(storePassword, isKeystoreContainer);
                                }
                            } else {
                                throw new SyMException(81002, new Exception("Keystore bundling did not complete"));
                            }
                        } else {
                            throw new SyMException(81008, new Exception("Certificate chain could not be processed"));
                        }
                        // The workspace is removed again once the keystore is in place. After a
                        // failure it stays until cleanUpDirectories or the next upload.
                        FileAccessAPI.getInstance().deleteDirectory(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser());
                        ImportSSLUtil.getInstance().addImporterDetails(true,"SUCCESS");
                        // certificateImportHandler cannot be null here: a null handler leaves the
                        // chain result null, and that throws before this point.
                        JSONObject adminAuditHistoryData = certificateImportHandler.getDataForAdminAuditHistory();
                        adminAuditHistoryData.put("file_names", inputData.getJSONArray("file_names"));
                        ImportSSLUtil.getInstance().addAdminAuditHistory(adminAuditHistoryData);
                        // SAVING is timed from before bundling, then SUCCESS is recorded, and
                        // finally the status key that pollForProgress reads is set.
                        ImportSSLUtil.getInstance().waitAndUpdateStatus("SAVING", savingStartTime);
                        Long successStartTime = System.currentTimeMillis();
                        ImportSSLUtil.getInstance().waitAndUpdateStatus("SUCCESS", successStartTime);
                        CacheUtil.addToCache("IMPORT_SSL_CURRENT_STATUS", "SUCCESS", null);
                        // Marks a restart as pending and clears both notification read-maps, so
                        // the hide actions in doGet start over for every user. The cached
                        // days-to-expiry value is dropped as well.
                        CacheUtil.addToCache("IS_SERVER_TO_BE_RESTARTED", "true", null);
                        CacheUtil.addToCache("SERVER_RESTART_READ_MAP", null, null);
                        CacheUtil.addToCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY", null, null);
                        CacheUtil.addToCache("SSL_RENEWAL_READ_MAP", null, null);
                        // The load balancer is reloaded only after the new files and all cache
                        // updates are in place.
                        if(AELoadbalancerUtil.getInstance().isEnabled())
                        	AELoadbalancerUtil.getInstance().reloadLoadbalancerServer();
                        try {
                            // A failure to write the system log is logged and does not turn the
                            // import into a failure.
                            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Import SSL Certificates", "Successfully imported the SSL certificate!", "SSL Certificate successfully imported by user : " + ServiceDeskUtil.getInstance().getUserName(), 2, 1);
                        } catch(Exception ex){
                            LOGGER.log(Level.SEVERE, "Exception in trying to populate System Log when the SSL certificate Import process completed successfully!", ex);
                        }
                        LOGGER.log(Level.INFO, "---###--- Import SSL Process Completed ---###---");
                    } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred when importing the SSL certificate!", e);
                        HashMap mapMessage = new HashMap();
                        SyMException exp = null;
                        // Error precedence: a SyMException keeps its code, and an
                        // IAMSecurityException's error code becomes the message directly. Anything
                        // else is wrapped as 81008, which maps to unknownError.
                        if (e instanceof SyMException) {
                            exp = (SyMException) e;
                        }else if(e instanceof IAMSecurityException) {
                            IAMSecurityException ise = (IAMSecurityException)e;
                            mapMessage.put(ERROR, ise.getErrorCode());
                        }else {
                            exp = new SyMException(81008, e);
                        }
                        Properties messageParams = new Properties();
                        // The code is mapped only when an IAMSecurityException has not already
                        // supplied the message. The file name is the part of the upload path after
                        // the last separator.
                        if(mapMessage.get(ERROR) == null) {
                            // the failure may occur before the uploaded file path is known
                            if (certificateEndReply != null) {
                                messageParams.setProperty("certificateFileName", certificateEndReply.substring(certificateEndReply.lastIndexOf(File.separator)+1));
                            }
                            // Passes the options built for this upload, so code 80021 can tell
                            // whether auto-download was already tried.
                            mapMessage = getResponseMessageFromException(exp,messageParams, importConfigurationProperties);
                        }
                        // Publishes the failure for pollForProgress: the step is cleared, the
                        // status becomes "ERROR", and the localised text is stored as error info.
                        CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP", null, null);
                        CacheUtil.addToCache("IMPORT_SSL_CURRENT_STATUS", ERROR.toUpperCase(), null);
                        CacheUtil.addToCache("IMPORT_SSL_ERROR_INFO", mapMessage.get(ERROR), null);
                        // The importer details record the failure with the same message that is
                        // cached for the client.
                        ImportSSLUtil.getInstance().addImporterDetails(false,String.valueOf(mapMessage.get(ERROR)));
                        try {
                            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Import SSL Certificates", "Error occurred while importing the SSL certificate by the user : " + ServiceDeskUtil.getInstance().getUserName(), String.valueOf(mapMessage.get(ERROR)), 1, 1);
                        }
                        catch(Exception ex){
                            LOGGER.log(Level.SEVERE, "Exception in trying to populate System Log when the SSL certificate Import process failed! ", ex);
                        }
                    }		
                }else{
                    response.sendRedirect("/AuthError.jsp");
                }
            } else {
                response.sendRedirect("/AuthError.jsp");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception thrown in the method doPost", e);
        }

    }
    /** 
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Servlet for Importing SSL Certificates";
    }
	
	/**
	 * get the user knowable message from exception
	 * @param exp the SyMException object
	 * @return the message to be displayed to user
	 */
	private HashMap getResponseMessageFromException(SyMException exp,Properties messageParams,Properties userConfigProperties){
		HashMap mapMessage = new HashMap();
		// The bundle comes from the thread-local that doGet or doPost set earlier in this same
		// thread.
		SDResourceBundle bnd = BUNDLE.get();
		int errorCode = exp.getErrorCode();
		try{
			// Each handled code maps to one message key. Codes with no case, such as 81008, which
			// both handlers use for wrapped exceptions, get unknownError.
			switch(errorCode){
				case 80000:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.pfx.certificate.failed"));
					break;
				case 80001:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.certificate.failed_certificate_expired"));
					break;
				case 80002:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.certificate.failed_certificate_algorithm_notsupported"));
					break;
				case 80003:
					// Several messages take the uploaded file name as their argument; when no name
					// was recorded, the argument is null.
					mapMessage.put(ERROR,bnd.getString("sslimport.error.pfx.certificate.validate.error", new Object[]{messageParams.getProperty("certificateFileName")}));
					break;
				case 80004:
					// This text is a fixed literal and is not looked up in the bundle.
					mapMessage.put(ERROR,"Generic Error Message");
					break;
				case 80008:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.could_not_extract_server_crt"));
					break;
				case 80009:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.could_not_extract_server_key"));
					break;
				case 80010:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.intermediate_chain_missing"));
					break;
				case 80011:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.root_ca_mandatory_for_enterprise_ca"));
					break;
				case 80012:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.invalid", new Object[]{messageParams.getProperty("certificateFileName")}));
					break;
				case 80013:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.key.match.status", new Object[]{messageParams.getProperty("certificateFileName")}));
					break;
				case 80014:
					// In FIPS mode the same code reports the FIPS-specific invalid-extension
					// message instead of the generic validation one.
					String msgKey = FIPSUtil.isFIPSModeEnabled() ? "sslimport.invalidfileextension_fips" : "sslimport.error.validate.error";
					mapMessage.put(ERROR,bnd.getString(msgKey));
					break;
				case 80015:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.key.validate.error"));
					break;
				case 80021:
					String subMessage = "sslimport.error.chain.tryAutoDownload";
					// The advice flips with the user's choice: after a failed auto-download it
					// suggests manual upload, otherwise it suggests auto-download.
					if(Boolean.valueOf(userConfigProperties.getProperty("isAutoDownloadIntermediateCerts"))) {
						subMessage = "sslimport.error.chain.tryManualUpload";
					}
					subMessage = bnd.getString(subMessage);
					mapMessage.put(ERROR,bnd.getString("sslimport.error.chain_could_not_be_built", new Object[]{subMessage}));
					break;
				case 80022:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.pfx.certificate.password.error", new Object[]{messageParams.getProperty("certificateFileName")}));
					break;
				case 80023:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.pfx.certificate.validate.error", new Object[]{messageParams.getProperty("certificateFileName")}));
					break;
				case 80024:
					// The exception's own message is used as the bundle key.
					mapMessage.put(ERROR,bnd.getString(exp.getMessage()));
					break;
				case 80027:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.key.encrypted.error"));
					break;
				case 80029:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.keystore_password_mismatch"));
					break;
				case 80030:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.pfx.certificate.password.algorithm.not.supported",new Object[]{messageParams.getProperty("certificateFileName")}));
					break;
				case 81001:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.input_form_parse_failed"));
					break;
				case 81002:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.keystore_bundling_failed"));
					break;
				case 81003:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.extracting_p7b_failed"));
					break;
				case 81004:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.writing_p7b_certs_failed"));
					break;
				case 81005:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.updating_server_xml_failed"));
					break;
				case 81006:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.updating_import_status_failed"));
					break;
				case 81007:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.updating_importer_details_failed"));
					break;
				case 81009:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.intermediate_link_not_reachable"));
					break;
				case 81010:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.proxy_config_required"));
					break;
				case 81011:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.no_internet"));
					break;
				case 81012:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.intermediate_download_failed"));
					break;
				default:
					mapMessage.put(ERROR,bnd.getString("sslimport.error.unknownError"));
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred when determining the error that occurred during the import of SSL certificate! ", ex);
			// Any failure while building the message, such as a missing bundle key or a null
			// bundle or config, replaces it with this fixed English text.
			mapMessage.put(ERROR, "Unknown error occurred while processing certificates. Contact support with the certificate and server logs.");
		} finally {
			// Returning from finally means the map is always returned, and any throwable escaping
			// the block above is discarded.
			return mapMessage;
		}    
	}
        /**
         * In load-balancer mode, returns the stored backup_sdp_keystore value with forward
         * slashes, such as "conf/sdp.keystore". Otherwise returns the keystoreFile attribute of
         * the first Connector in server.xml, cut to its last path segment. Returns null when the
         * Connector or attribute is missing or any step fails, since exceptions are only logged.
         */
        private String getKeystoreFileName() throws Exception {
        String value = null;
        try {
            if (AELoadbalancerUtil.getInstance().isEnabled()) {
                value = StringUtils.replace(AELoadbalancerUtil.getInstance().getLoadbalancerPropertyValue("backup_sdp_keystore"), "\\", "/");
            } else {
                File serverFile = new File(SDDataManager.getInstance().getConfDir() + "server.xml");
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = VulnerabilityUtil.getInstance().applyXXEFix(dbFactory);
                org.w3c.dom.Document doc = dBuilder.parse(serverFile);
                // Only the first Connector element is read, even if server.xml defines several.
                org.w3c.dom.NodeList nList = (doc.getElementsByTagName("Connector"));
                if (nList.getLength() > 0) {
                    org.w3c.dom.Node node = nList.item(0);
                    org.w3c.dom.Element eElement = (org.w3c.dom.Element) node;
                    if (eElement.hasAttribute("keystoreFile")) {
                        value = eElement.getAttribute("keystoreFile");
                        // A forward slash takes priority; "C:\conf\sdp.keystore" has none, so it
                        // splits on the backslash to give "sdp.keystore". A bare name gives
                        // lastIndexOf -1, and substring(0) keeps it whole.
                        if (value.contains("/")) {
                            value = value.substring(value.lastIndexOf("/") + 1);
                        } else {
                            value = value.substring(value.lastIndexOf("\\") + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "\nException while fetching the file name of keystore", e);
        }
        return value;
    }
}
