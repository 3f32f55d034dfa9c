/*
 * Provides the shared base for API module executors. It holds the call context (operation name,
 * technician ID, request URL, resource bundle and HTTP request), which the constructor and setters
 * fill in, and it leaves performOperation to subclasses. Helpers check the number of URL tokens,
 * parse XML text into a DOM Document and build a details response from an ordered result map. That
 * response is either JSON or a parsed XML Document. getDetailsResponse reads requestURL for the
 * item and subcategory sections, so setRequestURL must run first for those sections.
 */
package com.calvodex.servicedesk.sdpapi.executor;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public abstract class SDPAPIModuleExecutor{

    protected String operationName = null;
    protected Long technicianID; 
    /**
     * Stays null until setRequestURL is called; getDetailsResponse passes it into the response as
     * the URL, trimmed for some sections.
     */
    protected String requestURL =null; 
    protected ResourceBundle bnd = null;
    private static final Logger LOGGER = Logger.getLogger(SDPAPIModuleExecutor.class.getName());
    protected HttpServletRequest httpRequest = null;
	
	
    public SDPAPIModuleExecutor(String operationName, Long technicianID){
        this.operationName = operationName;
        this.technicianID = technicianID;
    }
	
	
    /**
     * Each concrete module implements this entry point. The format can be passed on to
     * getDetailsResponse, where "json" in any letter case selects JSON and any other value selects
     * XML.
     */
    public abstract Object performOperation( Object inputData, ArrayList<String> urlTokenList,String format) throws SDPAPIException,  Exception ; 
	
    public void setOperationName(String operationName){
        this.operationName = operationName;
    }
	
    public void setTechnicianID(Long technicianID){
        this.technicianID = technicianID;
    }
	
    public void setRequestURL( String requestURL){
        this.requestURL = requestURL;
    }
    /**
     * Returns true only on an exact size match. A mismatch or a null list ends as SDPAPIException
     * code 3010, because the handler below also catches the mismatch exception, logs it and
     * rethrows it with a prefixed message.
     */
    protected boolean isURLTokenCountValid(ArrayList<String> urlTokenList, int requiredCount) throws SDPAPIException{
        try{
            if( urlTokenList.size() != requiredCount){
                throw new SDPAPIException("Invalid URL for the requested operation.",3010);
            }else{
                return true;
            }
        }catch( Exception e){
            LOGGER.log(Level.SEVERE,"Error when validating URL",e);
            throw new SDPAPIException("Error when validating URL - " + e.getMessage(),3010);
        }
    }
	
    protected Document convertToDocument( String xmlString){
        Document doc = null;
        try{
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations are disallowed, so input that carries one fails to parse. Like
            // any other parse failure, this returns null rather than throwing.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(new StringReader(xmlString)));
            return doc;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error when converting return xml string to xml document",e);
            return null;
        }
    }
    protected Object getDetailsResponse(String format, LinkedHashMap outputDataHash, String sectionName) throws SDPAPIException, Exception{
        Object detailsResponse = null;
        // A null or empty map counts as a failed fetch and throws. Otherwise the result is JSON
        // when format is "json"; any other format, null included, gives an XML string that is then
        // parsed, so the result is null if that string does not parse.
        if( outputDataHash != null && outputDataHash.size() > 0 ){
            String url = getRequestURL(sectionName,requestURL);
            if (format != null && format.equalsIgnoreCase("json")) {
                detailsResponse = SDPAPIJSONUtil.getInstance().getDetailsJSONResponse(outputDataHash, sectionName, operationName,url,technicianID);
            }else{
                detailsResponse = convertToDocument(SDPAPIXMLUtil.getInstance().getDetailsXMLResponse( outputDataHash, sectionName, operationName,url,technicianID));
            }
            return detailsResponse;
        }else{
            LOGGER.log(Level.SEVERE,"Error while fetching the details.");
            throw new SDPAPIException("Error while fetching the details");
        }
    }	
    /**
     * Other sections keep the URL unchanged. For item, the URL is cut before the last
     * "subcategory", but only when it is found after position 0, e.g.
     * "/sdpapi/admin/subcategory/5/item" becomes "/sdpapi/admin/". For subcategory, it is cut
     * before the last "/category" path segment, keeping the slash, when there is one.
     */
    private String getRequestURL(String sectionName,String requestURL ){
        // For the item and subcategory sections requestURL must be non-null; sectionName must be
        // non-null in every case.
        String uri=requestURL;
        if(sectionName.equalsIgnoreCase("subcategory")){
            // Adding 1 turns a not-found result of -1 into 0, which fails the check below. When
            // the segment is found, the cut keeps its slash. For example,
            // "/sdpapi/admin/category/3/subcategory" gives 13 + 1 = 14, and the URL becomes
            // "/sdpapi/admin/".
            int index = requestURL.lastIndexOf("/category") + 1;
            if(index>0){
                uri = requestURL.substring(0, index);
            }
        }else if(sectionName.equalsIgnoreCase("item")){
            int index = requestURL.lastIndexOf("subcategory");
            if(index>0){
                uri = requestURL.substring(0, index);
            }
        }
        return uri;
    }
    /**
     * Parses the multipart body into FileItems using a DiskFileItemFactory with default settings.
     * A FileUploadException is logged and rethrown as SDPAPIException with the cause's message
     * appended directly.
     */
    public List addAttachment(HttpServletRequest request) throws SDPAPIException{
        List<FileItem> items=null;
        try{
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            
            items = upload.parseRequest(request);
        }catch(FileUploadException e){
            LOGGER.log(Level.SEVERE,"Error when adding attachment",e);
            throw new SDPAPIException("Error when adding attachment"+e.getMessage());
        }
        return items;
    }
    public void setHttpRequest(HttpServletRequest  httpRequest) throws Exception{
        this.httpRequest = httpRequest;
    }
    public void setResourceBundle(ResourceBundle  bnd){
        this.bnd = bnd;
    }
}
