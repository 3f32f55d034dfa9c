/*
 * Wraps a servlet request so that API handlers can read parameters and uploaded files through one
 * object. initFileUpload chooses a path by content type. For multipart requests, each pre-parsed
 * uploaded item is copied into an attachment or inline-image folder, and the request parameters
 * are copied into dataMap. For URL-encoded bodies, the INPUT_DATA field is found and its decoded
 * value becomes the payload string. Names and sizes of stored files build up in comma-joined
 * strings that are then written into dataMap, and the parameter getters fall back to that map.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.FileUtils;

public class SDHttpRequestWrapper extends HttpServletRequestWrapper
{
	HttpServletRequest httpRequest = null;
	/**
	 * Holds caller-supplied values plus upload results, and serves as the fallback source for
	 * getParameter and getParameterValues.
	 */
	HashMap dataMap =  new HashMap();
	/**
	 * attach and attSize grow by one entry per stored file and always end with a comma, e.g.
	 * "a.txt,b.pdf," and "120,4096,".
	 */
	String attach="";
			String attPath="";
					String attSize="";
					String inlineImages="";
					String inlineImgFolder="";
					    
	Long technicianId= null;
	String entity="";
	String entityid=null;
		SDPAPIForm apiForm=null;
		
		private String payloadString="";
		
	/**
	 * apiForm must be non-null before initFileUpload or uploadAttachment runs, since both
	 * dereference it.
	 */
	public SDHttpRequestWrapper(HttpServletRequest request,SDPAPIForm apiForm) {
		super(request);
		this.httpRequest = request;
		this.apiForm=apiForm;
	}
	/**
	 * Copies the map so later puts do not reach the caller's map; apiForm stays null, so
	 * initFileUpload cannot be used on such an instance.
	 */
	public SDHttpRequestWrapper(HttpServletRequest request,Map dataMap) {
		super(request);
		this.httpRequest = request;
		this.dataMap=new HashMap(dataMap);
	}
	public void initFileUpload(String entity){
		
		// For attachment entities, an empty entity argument means no upload handling at all and
		// dataMap is left untouched.
		if(("attachment".equals(apiForm.getEntity()) || "attachments".equals(apiForm.getEntity())) && "".equals(entity)){
			return;
		}
		
		this.entity=entity;
		try
	    {
			String contentType = httpRequest.getContentType();
			if(contentType != null && contentType.contains("multipart/form-data"))
			{
				getValuesFromMultiPart();
			}
			else if(contentType != null && contentType.contains("application/x-www-form-urlencoded"))
			{
				getPayloadParameters();
			}
			// Runs for every content type, so requests of other types still get the (possibly
			// empty) upload keys.
			dataMap.put("attach", attach);
			dataMap.put("attSize", attSize);
			dataMap.put("attPath", attPath);
			dataMap.put("INLINEIMAGES", inlineImages);
			dataMap.put("MOD_IND", inlineImgFolder);
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * entityid must be set before delegating because uploadAttachment reads it to decide whether
	 * to rename the file per record.
	 */
	public void initFileUpload(String entity,String entityid){
		this.entityid=entityid;
		initFileUpload(entity);
	}
	private void getValuesFromMultiPart() throws Exception
	{
		try {
		// When the attribute is absent, no files are stored and only the parameters are copied.
		if(httpRequest.getAttribute("MULTIPART_FORM_REQUEST") != null)
		{
			ArrayList<UploadedFileItem> fileList = (ArrayList)httpRequest.getAttribute("MULTIPART_FORM_REQUEST");
			for(UploadedFileItem uploadedFileItem : fileList)
			{
				if(uploadedFileItem.getException() == null)
				{
					try
					{
						this.uploadAttachment(uploadedFileItem);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// A failing item is recorded by its original name and the loop continues
						// with the next item.
						failedUploads.add(uploadedFileItem.getFileName());
					}
				}
				else
				{
					failedUploads.add(uploadedFileItem.getFileName());
				}
			}
		}
		// Only the first value of each parameter is kept, and it replaces any same-named key
		// already in dataMap.
		Enumeration<String> params = httpRequest.getParameterNames();
		while(params.hasMoreElements()) 
		{
			String param = params.nextElement();
			dataMap.put(param, httpRequest.getParameter(param));
		}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	private void getPayloadParameters() throws Exception
	{
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferReader =  httpRequest.getReader();
		
		//From an HttpServletRequest   
		String line;
		while ((line = bufferReader.readLine()) != null) {
			stringBuilder.append(line);
		}
		
		// Body lines are joined without separators before splitting on ampersands.
		String stringBuilderArr[] = stringBuilder.toString().split("&");
		for(int i=0;i<stringBuilderArr.length;i++)
		{
			String inputString=stringBuilderArr[i];
			// The first field starting with either prefix wins; the prefix is matched before URL
			// decoding.
			if(inputString.startsWith("INPUT_DATA") || inputString.startsWith("input_data"))
			{
				this.payloadString=inputString;
				break;
			}
		}
		if("".equals(this.payloadString))
		{
			return;
		}
		this.payloadString = URLDecoder.decode(this.payloadString,"UTF-8");
		if(this.payloadString.indexOf("INPUT_DATA=") != -1)
		{
			// 11 is the length of "INPUT_DATA=", so "INPUT_DATA={"a":1}" yields {"a":1}; a field
			// like "INPUT_DATAX=..." matches neither branch and stays whole.
			this.payloadString=this.payloadString.substring(this.payloadString.indexOf("INPUT_DATA=")+11, this.payloadString.length());	
		}
		else if(this.payloadString.indexOf("input_data=") != -1)
		{
			this.payloadString=this.payloadString.substring(this.payloadString.indexOf("input_data=")+11, this.payloadString.length());
		}
		
		return;
	}
	
	public String getPayloadString() throws Exception{
		return payloadString;
	}
	@Override
	public String getParameter(String key) {
		// The request value wins; the map is consulted only for null or empty values, and an empty
		// map value turns into null.
		String value = "";
		value = httpRequest.getParameter(key);
		if(dataMap.containsKey(key)) {
			if(value == null || value.equals(""))
			{
				value = dataMap.get(key).toString();
				if(value.equals("")) {
					return null;
				}
			}
		}
		return value;
	}
	
	public void uploadAttachment(UploadedFileItem attachmentItem) throws Exception {
		
			    // 3145728 is 3 * 1024 * 1024 bytes, used when the global config has no
			    // AttachmentSize value.
			    long maxSize = 3145728;
			    
			    String  moduleName = "".equals(entity)?apiForm.getEntity():entity;
							  moduleName = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
					   String moduleID = entityid;
							  
				// Other modules keep whatever inlineImgFolder already held, initially "".
				if(moduleName.equals("request")){
							    	inlineImgFolder="WorkOrder";
				}
						inlineImgFolder =SecurityUtil.getInstance().removeDirectoryTraversalChars(inlineImgFolder);
						
				// The comma is replaced first, so for a Windows client "C:\docs\a,b.txt" becomes
				// "C:\docs\a_b.txt" and then "a_b.txt".
				String dummyFileName = attachmentItem.getFileName().replace(",", "_");
				String userAgent = httpRequest.getHeader("User-Agent");
				if(userAgent!=null && userAgent.contains("Windows") && dummyFileName.indexOf("\\")>=0 ){
					   int idx = dummyFileName.lastIndexOf("\\");
					   dummyFileName = dummyFileName.substring(idx+1, dummyFileName.length());
				 }   
			    
			    String fileName =new File(dummyFileName).getName();
			    
			    fileName = StringUtil.getInstance().replaceSpecialCharactersInFileName(fileName);
			    
			    String targetPath=null;
			    // Without a credential user, the USERID parameter is parsed, and a missing or
			    // non-numeric value throws, which the multipart loop records as a failed upload.
			    Long userIDFromCred = ServiceDeskUtil.getInstance().getUserId();
                if(userIDFromCred!=null) {
                        technicianId = userIDFromCred;
                }else {
                        technicianId = Long.valueOf(apiForm.getHttpRequest().getParameter("USERID"));
                }
					if(moduleID != null && !"".equals(moduleID))
					{
			    	fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(fileName,moduleName,technicianId.toString(),moduleID);
					}
			    fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
			    DataObject globaConfigDO= ServiceDeskUtil.getInstance().getGlobalConfigCache();
			    Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"AttachmentSize",0);
			    Object globalObj=globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", cri);
			    if(globalObj!=null){
			    	  // The config value is in megabytes, e.g. "10" gives 10485760 bytes; the
			    	  // check below is strict, so a file of exactly that size is rejected.
			    	  maxSize = Long.parseLong(globalObj.toString());
			    	  maxSize = maxSize*1024*1024;
			    }
			    long sizeInBytes = attachmentItem.getFileSize();
			    if(sizeInBytes < maxSize)
			    {
			        // Regular attachments go to a path relative to the working directory, grouped
			        // by module and technician.
			        targetPath = "Attachments" + File.separator + moduleName +File.separator+technicianId;

					if(attachmentItem.getFieldName().equals("INLINEIMAGES")){     		
						// Inline images are accepted only with an image extension on the sanitized
						// name.
						if(!isInlineImageName(fileName)){
							failedUploads.add(attachmentItem.getFileName());
							return;
						}
			            targetPath = System.getProperty("server.dir")+ File.separator + "webapps"+File.separator+"ROOT"+File.separator+"inline"+File.separator+inlineImgFolder+File.separator+technicianId;
			    	}
			       
			    try
			    {          
			    	File mkdir = new File(targetPath);
			        mkdir.mkdirs();
			        File uploadedFile = new File(targetPath+File.separator+fileName);
			        
					// Commons IO copyFile overwrites an existing file of the same name in the
					// target folder.
					FileUtils.copyFile(attachmentItem.getUploadedFile(), uploadedFile);
					apiForm.addFileUpload(uploadedFile);
			        
			      	if(attachmentItem.getFieldName().equals("INLINEIMAGES"))
			      	{     		
			        	inlineImages=inlineImages+fileName+",";
			      	}
			      	else
			      	{
					  	attach=attach+fileName+",";
				        attSize=attSize+sizeInBytes+","; 
				        // attPath keeps only the module folder, without the technician ID.
				        attPath="Attachments"+File.separator+moduleName;
			      	}
			    }
			    catch (Exception e)
			    {
			        e.printStackTrace();
			        failedUploads.add(attachmentItem.getFileName());
			    }
			}
			else{
			    failedUploads.add(attachmentItem.getFileName());
			}
	}
	@Override
	public String[] getParameterValues(String key) {
		String[] requestValues = httpRequest.getParameterValues(key);
		// Request values take precedence; the map is used only when the request has no such
		// parameter.
		if(requestValues != null) return requestValues;
		Object mapValue = dataMap.get(key);
		if(mapValue != null && !"".equals(mapValue)){
			// Splitting "a.txt,b.txt," gives two elements because split drops trailing empty
			// strings.
			String[] parameterValues = mapValue.toString().split(",");
			return parameterValues;
		}
		return null;
	}
	private List failedUploads=new ArrayList();
	
	public List getFailedUploads(){
		return failedUploads;
	}
	public HashMap getUploadDetailsMap(){
		return dataMap;
	}
	/**
	 * Matches by lowercase suffix only.
	 */
	private static boolean isInlineImageName(String fileName){
		String lower = fileName.toLowerCase(Locale.ENGLISH);
		return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".bmp");
	}
	
}
