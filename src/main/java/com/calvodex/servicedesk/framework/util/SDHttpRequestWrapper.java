/*
 * Wraps an HTTP request so API handlers can read input the same way whether it came as ordinary
 * parameters, a raw body or a multipart upload. initFileUpload parses a multipart body: form
 * fields go into the shared map, and each file goes through uploadAttachment, which writes it to
 * disk and adds its name and size to comma-ended lists. Those lists are then stored in the map
 * under fixed keys. getParameter and getParameterValues check the container first and fall back to
 * the map, so upload details appear only after initFileUpload has run.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.io.BufferedReader;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SDHttpRequestWrapper extends HttpServletRequestWrapper {

	HttpServletRequest httpRequest = null;
	/**
	 * Holds multipart form fields and, after initFileUpload, the attach, attSize, attPath,
	 * INLINEIMAGES and MOD_IND entries.
	 */
	HashMap map=new HashMap();
	/**
	 * Upload lists grow as comma-ended text, e.g. files a.txt and b.txt give "a.txt,b.txt,".
	 */
	String attach="";
	String attPath="";
	String attSize="";
	String inlineImages="";
	String inlineImgFolder="";
	String technicianId="";
	String entity = "";
	SDPAPIForm apiForm = null;
	
	public SDHttpRequestWrapper(HttpServletRequest request,SDPAPIForm apiForm) {
		
		super(request);
	
		httpRequest = request;
		this.apiForm = apiForm;
	}

	public void initFileUpload(String entity)
	{
		// A non-empty entity replaces the API form's module as the folder name used by
		// uploadAttachment.
		this.entity = entity;
		try 
		{
			String contentType = httpRequest.getContentType();
			if ((contentType != null)&&(contentType.indexOf("multipart/form-data") != -1))
			{
				getValuesFromMultiPart();
			}
			// Written even without a multipart body; the empty strings then read as null through
			// getParameter.
			map.put("attach", attach);
			map.put("attSize", attSize);
			map.put("attPath", attPath);
			map.put("INLINEIMAGES", inlineImages);
			map.put("MOD_IND",inlineImgFolder);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private String payloadString = null;

	/**
	 * The request's body as text (the input of a call that sends it as the body); empty for a form
	 * post or an upload, whose input is in the parameters; of a form that the container does not
	 * read (a PUT's, a DELETE's), its input_data. Read once.
	 */
	public String getPayloadString() throws Exception
	{
		if (payloadString == null)
		{
			// Set before reading, so later calls return the cached text and never read the
			// consumed body stream again.
			payloadString = "";
			String contentType = httpRequest.getContentType();
			boolean form = contentType != null && contentType.indexOf("application/x-www-form-urlencoded") != -1;
			// A POST form body has already been turned into parameters by the container, and a
			// multipart body is parsed by initFileUpload, so only other bodies are read here.
			if (contentType == null || (contentType.indexOf("multipart/form-data") == -1 && (!form || !"POST".equals(httpRequest.getMethod()))))
			{
				StringBuilder body = new StringBuilder();
				BufferedReader reader = httpRequest.getReader();
				char[] buffer = new char[8192];
				int read;
				while ((read = reader.read(buffer)) != -1)
				{
					body.append(buffer, 0, read);
				}
				payloadString = body.toString();
				if (form)
				{
					payloadString = "";
					for (String pair : body.toString().split("&"))
					{
						if (pair.startsWith("input_data=") || pair.startsWith("INPUT_DATA="))
						{
							// Eleven is the length of "input_data="; if several pairs match, the
							// last one wins.
							payloadString = URLDecoder.decode(pair.substring(11), "UTF-8");
						}
					}
				}
			}
		}
		return payloadString;
	}

	public String getParameter(String key)
	{
		String value = "";
		value = httpRequest.getParameter(key);
		// An empty container value counts as missing, and an empty map value is also reported as
		// null.
		if(value == null || value.equals(""))
		{
			if(map.get(key) == null) return null;
			value = map.get(key).toString();
			if(value.equals("")) return null;
		}
		return value;
	}
	
	public void getValuesFromMultiPart() throws Exception
	{
		FileItemFactory factory  = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		// Parsing consumes the body, which is why getPayloadString skips multipart requests.
		List<FileItem> items     = upload.parseRequest(httpRequest);
		Iterator itr             = items.iterator();
		FileItem attachmentItem  = null;
		while (itr.hasNext()) 
		{
			FileItem item = (FileItem) itr.next();
			// check if the current item is a form field or an uploaded file
			if (item.isFormField()) 
			{
				// get the name of the field
				map.put( item.getFieldName(),  item.getString("UTF-8"));
				
			} 
			else if (item.getName() != null && item.getName().length() > 0)
			{
				// the item must be an uploaded file
				try
				{
					uploadAttachment(item);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					failedUploads.add(item.getName());
				}
			}
		}
	}
	
	
	/**
	 * 
	 * @throws Exception
	 * This method is used to upload attachment to physical area.
	 */
	public void uploadAttachment(FileItem attachmentItem) throws Exception
	{
		// Default of 3 MB (3 × 1024 × 1024), used when GlobalConfig has no AttachmentSize.
		long maxSize = 3145728L;
		httpRequest.getPathInfo();
	
		String moduleName = "".equals(entity) ? apiForm.getApiModule() : entity;
		if(moduleName.equals("request"))
		{
			inlineImgFolder="WorkOrder";
		}
		// Keeps only the last path segment of the client-supplied name.
		String fileName = new File(attachmentItem.getName()).getName();
		String targetPath=null;
		//Getting technician id to create a unique attach folder.
		technicianId = ServiceDeskUtil.getInstance().getUserId().toString();
		
		// Reading the value from GlobalConfig for Attachment Size.
		DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();	
		Criteria cri = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"AttachmentSize",QueryConstants.EQUAL);
		Object globalObj = globaConfigDO.getValue("GlobalConfig","PARAMVALUE",cri);
		
		if(globalObj != null )
		{
		// The configured value is in megabytes, e.g. "5" becomes 5242880 bytes.
		maxSize = Long.parseLong(globalObj.toString());
		//converting to bytes from mb
		maxSize = maxSize * 1024 * 1024;
		}
		long sizeInBytes = attachmentItem.getSize();
		
		File uploadedFile = null;
		// The comparison is strict, so a file of exactly maxSize bytes is rejected.
		if(sizeInBytes < maxSize)
		{
			targetPath="Attachments"+File.separator+moduleName+File.separator+technicianId;
			if((attachmentItem.getFieldName()).equals("INLINEIMAGES"))
			{
				// Files sent under INLINEIMAGES need an image extension.
				if(!isInlineImageName(fileName))
				{
					failedUploads.add(attachmentItem.getName());
					return;
				}
				// Inline images go under the web application's real path; inlineImgFolder stays
				// empty unless the module is request.
				targetPath=httpRequest.getRealPath("/")+"inline"+File.separator+inlineImgFolder+File.separator+technicianId;
				inlineImages=inlineImages+fileName+",";
			}
			else
			{
				attach=attach+fileName+",";
				attSize=attSize+sizeInBytes+",";
				// Unlike targetPath, attPath leaves out the technician id.
				attPath=("Attachments"+File.separator+moduleName);
				
			}
			File mkdir = new File(targetPath);
			mkdir.mkdirs();
			uploadedFile = new File( targetPath + File.separator + fileName );
			attachmentItem.write(uploadedFile);
		}    
		else
		{
			failedUploads.add(attachmentItem.getName()); 				
		}
	}

	
	public String getInlineImgAry(String key)
	{
		return (map.get(key).toString());
	}
	
	public String getPathInfo()
	{
		return httpRequest.getPathInfo();
	}
	
	public String getHeader(String key)
	{
		return httpRequest.getHeader(key);
	}
	
	public Enumeration getParameterNames()
	{
		return httpRequest.getParameterNames();
	}
	
	public String getRealPath(String key)
	{
		return httpRequest.getRealPath(key);
	}
	
	public String[] getParameterValues(String key)
	{
		String[] requestValues = httpRequest.getParameterValues(key);
		// Falling back to the map splits on commas, so "a.png,b.png," gives two values because
		// split drops trailing empty strings.
		if(requestValues != null) return requestValues;
		if(map.get(key) != null && !"".equals(map.get(key)))
		{
			String[] parameterValues = map.get(key).toString().split(",");
			return parameterValues;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Client file names of uploads that were too large, lacked an image extension for the inline
	 * field, or threw while being written.
	 */
	private List failedUploads = new ArrayList();

	public List getFailedUploads()
	{
		return failedUploads;
	}
	
	public HashMap getUploadDetailsMap()
	{
		return map;
	}

	private static boolean isInlineImageName(String fileName)
	{
		// Locale.ENGLISH keeps lowercasing independent of the server's default locale.
		String lower = fileName.toLowerCase(Locale.ENGLISH);
		return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".bmp");
	}
}
