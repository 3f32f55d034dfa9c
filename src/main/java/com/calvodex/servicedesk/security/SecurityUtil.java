package com.calvodex.servicedesk.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.zoho.security.util.TikaUtil;

import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SecurityUtil
{
	private static SecurityUtil secUtil = null;

	private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
	
	private static final String PATH              = "path";
	private static final String USER_TYPE         = "usertype";
	private static final String OPERATION_NAME    = "operation-name";
	private static final String OPERATION_VALUE   = "operation-value";
	private static final String ROLES             = "roles";
	private static final String URL               = "url";
	private static final String METHOD            = "method";
	private static final String MODULE            = "module";
	private static final String OPERATION         = "operation";
	private static final String PARAM             = "param";
	private static final String NAME              = "name";
	private static final String TYPE              = "type";
	private static final String REGEX             = "regex";
	
	public static final int ALLOW                  = 1;
	public static final int REJECT                 = 2;
	public static final int INVALID_PARAM          = 3;
	
	public static final  String  CSRF_PARAM_NAME      = "sdpcsrfparam";
	public static final   String    CSRF_COOKIE_NAME    = "sdpcsrfcookie";
	private Map<String,List<String>> extVsMimeTypes    = new HashMap<>();
	private List<String> specialExtns = new ArrayList<>();

	public static final String LOGIN_CSRF_PARAM_NAME  = "sdplogincsrfparam";
	public static final String LOGIN_CSRF_COOKIE_NAME = "sdplogincsrfcookie";

	private HashMap accessConf = new HashMap();

	public SecurityUtil()
	{
		loadFileExtensionAndMimeTypes();
	}
	
	/**
	 * The text as the logs may show it: its first and last characters, the rest hidden ("m****m"
	 * for "mailer"); null stays null.
	 */
	public String getMaskedContent(String content){
		if(content == null){
			return null;
		}
		if(content.length() <= 2){
			return "**";
		}
		StringBuilder masked = new StringBuilder().append(content.charAt(0));
		for(int i = 1; i < content.length() - 1; i++){
			masked.append('*');
		}
		return masked.append(content.charAt(content.length() - 1)).toString();
	}

	public static synchronized SecurityUtil getInstance(){
		if(secUtil == null){
			secUtil = new SecurityUtil();
		}
		return secUtil;
	}

	/** The nonce of the request's content security policy (the security filter's). */
	public static String getCSPNonce(HttpServletRequest request) {
		return com.adventnet.iam.security.SecurityUtil.getCSPNonce(request);
	}

	/** Records a command the product runs on the server (the security filter's log). */
	public static void logRemoteCommand(String module, String command) {
		com.adventnet.iam.security.SecurityUtil.logRemoteCommand(module, command);
	}

	public String encryptParamValues(Map paramsMap, Integer validityNoOfDays, Long userID) {
		try {
			if (userID == null) {
				userID = ServiceDeskUtil.getInstance().getUserId();
			}
			if ((userID == null) && paramsMap.containsKey("apprId")) {
				userID = Long.parseLong(paramsMap.get("apprId").toString().trim());
			} else if (userID == null) {
				userID = ServiceDeskUtil.getInstance().getSystemUser();
			}
			String urlStr = null;
			String encryptKey = null;
			if (paramsMap.size() > 0) {
				for (Object paramName : paramsMap.keySet()) {
					if (urlStr == null) {
						urlStr = paramName.toString() + ":::" + paramsMap.get(paramName).toString();
					} else {
						urlStr = urlStr + "###" + paramName.toString() + ":::" + paramsMap.get(paramName).toString();
					}
				}
			}
			String data = TechnicianKeyUtil.getInstance().generateTechAPIKey(null, null);
			if (urlStr == null) {
				return null;
			}
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data.getBytes());
			byte[] bytes = md.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			encryptKey = sb.toString();
			addEncryptParamValues(encryptKey, urlStr, validityNoOfDays, userID);

			return encryptKey;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String encryptParamValues(Map paramsMap, Integer validityNoOfDays) {
		return encryptParamValues(paramsMap, validityNoOfDays, null);
	}
	
	private void addEncryptParamValues(String key, String urlStr, Integer validityNoOfDays, Long userID) throws Exception
	{
		if (userID == null) {
			userID = ServiceDeskUtil.getInstance().getUserId();
		}
		DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
		Row rowObj = new Row("URLEncryptionDetails");
		rowObj.set("ENCRYPTEDURL", urlStr);
		rowObj.set("ENCRYPTEDKEY", key);
		rowObj.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
		rowObj.set("CREATEDBY", userID);

		if (validityNoOfDays != null) {
			rowObj.set("VALIDITY", validityNoOfDays);
		}
		dObject.addRow(rowObj);
		ResourcesUtil.getInstance().getPersistenceLite().add(dObject);
	}
	
	public Map decryptParamValues(String urlString) {
		try {
			if (urlString == null) {
				return null;
			}
			String encryptKey = getEncryptURL(urlString);
			if (encryptKey == null)
			{
				return null;
			}
			Map<String, String> paramsMap = new HashMap();
			String[] paramArray = encryptKey.split("###");
			String[] tempParams = null;
			for (String param : paramArray) {
				tempParams = param.split(":::");
				if (tempParams.length > 1) {
					paramsMap.put(tempParams[0].toString(), tempParams[1].toString());
				}
				}
			return paramsMap;
			} catch (Exception e) {
				e.printStackTrace();
			}

		return null;
	}
	
	private String getEncryptURL(String encryptKey) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("URLEncryptionDetails", "ENCRYPTEDKEY"), encryptKey, QueryConstants.EQUAL);

		DataObject dObj = DataAccessUtil.getInstance().get("URLEncryptionDetails", cri);
		if (dObj.containsTable("URLEncryptionDetails")) {
			return (String) dObj.getFirstRow("URLEncryptionDetails").get("ENCRYPTEDURL");
		}
		return null;
	}


	public String removeDirectoryTraversalChars(String fileName) throws Exception 
	{
		if(fileName != null)
		{
			fileName = fileName.replace("\\","_");
			fileName = fileName.replace("/","_");
			fileName = fileName.replace("..","_");
			fileName = fileName.replaceAll("\\u0000","");
		}
		return fileName;
	}
	
	public String getCSRFParamName(HttpServletRequest request)
	{
		return com.adventnet.iam.security.SecurityUtil.getCSRFParamName(request);
	}
	public String getCSRFParamValue(HttpServletRequest request)
	{
		return com.adventnet.iam.security.SecurityUtil.getCSRFCookie(request);
	}
	
	
	public Long getUrlId(String encodeKey)
	{
		Criteria keyCriteria = new Criteria(Column.getColumn("URLEncryptionDetails", "ENCRYPTEDKEY"),encodeKey,QueryConstants.LIKE);
		DataObject encryptedDObj = null;
		try
		{
			encryptedDObj = DataAccessUtil.getInstance().get("URLEncryptionDetails",keyCriteria);
			if(!encryptedDObj.containsTable("URLEncryptionDetails"))
			{
				return null;
			}
			return (Long)encryptedDObj.getFirstRow("URLEncryptionDetails").get("URLID");
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public String getEncodeKey(Long urlId)
	{
		Criteria keyCriteria   =  new Criteria(Column.getColumn("URLEncryptionDetails","URLID"),urlId,QueryConstants.EQUAL);
		DataObject encryptedDObj = null;
		try
		{
			encryptedDObj = DataAccessUtil.getInstance().get("URLEncryptionDetails",keyCriteria);
			if(!encryptedDObj.containsTable("URLEncryptionDetails"))
			{
				return null;
			}
			return (String)encryptedDObj.getFirstRow("URLEncryptionDetails").get("ENCRYPTEDKEY");
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public String decryptAES(String encodedData, String encryptedSecretKey, String encryptedIV) {
	   try {
		   byte[] encrypted = Base64.getDecoder().decode(encodedData);
		   Cipher cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
		   encryptedSecretKey = RSAUtil.decrypt(encryptedSecretKey);
		   encryptedIV = RSAUtil.decrypt(encryptedIV);
		   SecretKeySpec keyspec = new SecretKeySpec(Base64.getDecoder().decode(encryptedSecretKey), "AES");

		   IvParameterSpec ivspec = new IvParameterSpec(Base64.getDecoder().decode(encryptedIV));

		   cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
		   byte[] original = cipher.doFinal(encrypted);

		   return new String(original);
	   } catch (Exception e) {
		   e.printStackTrace();
	   }

	   return encodedData;
	}
	
	public String decryptDataWithRSA(String data) throws Exception {
		if(data==null || "".equals(data)) {
			return data;
		}
		return SDAuthUtil.getSDAuthHandler().decryptPassword(data);
	}	

	public String getPublicKey(){
		return RSAUtil.getPublicKey();
	}
	/**
	 * Get file extensions and compatible mime types as map
	 * @return map containing file extension as key and compatible mime types as list values.
	 */
	public Map<String,List<String>> getExtnVsMimeTypeList()
	{
		return extVsMimeTypes;
	}
	private void loadFileExtensionAndMimeTypes()
	{
		List<MimeType> supportedMimeTypes = TikaUtil.getSupportedContentTypes();
		MimeTypes detector =  TikaUtil.getMimeTypeDetector();
		MediaTypeRegistry registry = detector.getMediaTypeRegistry();
		for(MimeType mimeType: supportedMimeTypes)
		{
			if(mimeType.getExtensions().isEmpty())
			{
				continue;
			}
			List<String> contentTypes = new ArrayList<>();
			contentTypes.add(Pattern.quote(mimeType.toString()));
			for(MediaType mediaType: registry.getChildTypes(mimeType.getType()))
			{
				try
				{
					MimeType childType = detector.getRegisteredMimeType(mediaType.toString());
					if(childType.getExtensions().isEmpty())
					{
						contentTypes.add(Pattern.quote(childType.toString()));
					}
				}
				catch(MimeTypeException e)
				{
					e.printStackTrace();
				}
			}
			MediaType mt = registry.getSupertype(mimeType.getType());
			if(mt != null)
			{
				contentTypes.add(Pattern.quote(mt.toString()));
			}
			String exts = mimeType.getExtensions().toString();
			exts = exts.substring(1, exts.length()-1);
			String[] list = exts.split(",");
			List<String> alreadyExisitng = null;
			for(int i=0; i<list.length; i++)
			{
				String extn = list[i].trim().substring(1).toLowerCase();
				alreadyExisitng = extVsMimeTypes.get(extn);
				if(alreadyExisitng != null)
				{
					for(String existingMime:alreadyExisitng)
					{
						if(!contentTypes.contains(existingMime))
						{
							contentTypes.add(existingMime);
						}
					}
				}
				extVsMimeTypes.put(extn, contentTypes);
			}
		}
		
		LinkedHashMap<String, List<String>> map = new LinkedHashMap<>();	
		LinkedList<String> list = new LinkedList<String>(extVsMimeTypes.keySet());
	    Collections.sort(list);
	    for(String extn : list)
	    {
	        map.put(extn, extVsMimeTypes.get(extn));
	    }
		this.extVsMimeTypes = map;
		specialExtns.add("ade");
		specialExtns.add("appx");
		specialExtns.add("appxbundle");
		specialExtns.add("cpl");
		specialExtns.add("isp");
		specialExtns.add("jse");
		specialExtns.add("lnk");
		specialExtns.add("mde");
		specialExtns.add("msix");
		specialExtns.add("msixbundle");
		specialExtns.add("nsh");
		specialExtns.add("pif");
		specialExtns.add("ps1");
		specialExtns.add("sct");
		specialExtns.add("shb");
		specialExtns.add("sys");
		specialExtns.add("vbe");
		specialExtns.add("vxd");
		specialExtns.add("wsf");
		specialExtns.add("wsh");
		specialExtns.add("hta");
		specialExtns.add("ins");
		specialExtns.add("lib");
		specialExtns.add("msc");
		specialExtns.add("scr");
		specialExtns.add("wsc");
		
		// loading extension and mimetypes from conf
		try
		{
			File f = new File(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "extensions_and_mimes.json");
			
			if(f.exists())
			{
				JSONParser parser = new JSONParser();
				JSONObject jObj;
				try(FileReader reader = new FileReader(f))
				{
					jObj = (JSONObject)parser.parse(reader);
				}
				for(Object key : jObj.keySet())
				{
					List<String> mimes = extVsMimeTypes.get(key.toString().toLowerCase());
					if(mimes == null)
					{
						mimes = new ArrayList<>();
						for(Object mime : (JSONArray)jObj.get(key.toString()))
						{
							mimes.add(Pattern.quote(mime.toString()));
						}
						extVsMimeTypes.put(key.toString().toLowerCase(), mimes);
					}
					else
					{
						for(Object mime : (JSONArray)jObj.get(key.toString()))
						{
							mime = Pattern.quote(mime.toString());
							if(!mimes.contains(mime))
							{
								mimes.add(mime.toString());
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
}

public List<String> getSpecialExtnsList()
{
	return specialExtns;
}

public String removeURLCharacters(String hostName) {

	if (hostName != null) {

		hostName = hostName.replace("#", "");

		hostName = hostName.replace("&", "");

		hostName = hostName.replace("/", "");

		hostName = hostName.replace("?", "");

	}

	return hostName;

}

public String removeOSCommandInjectionChars(String actualValue) {

	if (actualValue != null) {

		actualValue = actualValue.replaceAll("[&|;$><`!]", "");

		actualValue = actualValue.replace("\\", "");

	}

	return actualValue;

}

	/**
	 * The rate limits of the URL patterns, read together: the patterns (URLPatterns), the limits set
	 * on them (ThrottleURLConfig, with the integration keys each applies to, IntegKeysThrottles) and
	 * the URLs that went past a pattern's limit (ThrottleExceededURLS).
	 */
	public DataObject getThrottleURLConfigs() throws Exception
	{
		DataObject configs = DataAccessUtil.getInstance().constructDataObject();
		for (String table : new String[] {"URLPatterns", "ThrottleURLConfig", "IntegKeysThrottles", "ThrottleExceededURLS"}) //No I18N
		{
			configs.merge(DataAccessUtil.getInstance().get(table, (Criteria) null));
		}
		return configs;
	}

	/**
	 * The web context that serves a URL, as the security filter names it: the first segment of
	 * the path for the server's other contexts (/sd, /custom), ROOT otherwise.
	 */
	public String getURLContext(String url)
	{
		String[] segments = url.split("/");
		return segments.length > 1 && ("sd".equals(segments[1]) || "custom".equals(segments[1])) ? segments[1] : "ROOT"; //No I18N
	}
}
