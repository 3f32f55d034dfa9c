/*
 * Routes browser AJAX calls from the help desk's admin and request screens to asset, template,
 * additional-field (UDF), service catalog and PDF-export helpers, returning small JSON-like
 * strings, XML documents or files. Both doGet and doPost look the "command" parameter up in the
 * queries table filled by init and switch on the resulting number. doGet reaches five commands;
 * doPost reaches the rest plus two shared ones. When doGet gets no known command, it falls back to
 * technician, asset or product lookups keyed by other parameters. Most handlers unescape client
 * text through checkJSONString, and the XML handlers share buildXMLDoc and sendXMLResponse; UDF
 * add and delete serialize on the shared syncUDFActions monitor.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.action.ReportRequestHandler;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.servicecatalog.ServiceOffering;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.form.SCatalogTemplateForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The container shares one instance across concurrent requests, so the only instance state, the
 * queries table, is written once in init and only read afterwards.
 */
public class HdClientUtilServlet extends HttpServlet
{
	 private static Logger logger = Logger.getLogger (HdClientUtilServlet.class.getName());
	 /**
	  * Static monitor shared by addUdf and deleteUDF, so that within this JVM a name check plus
	  * column creation and a column deletion never run at the same time.
	  */
	 private static  String syncUDFActions = "Sync";
	 /**
	  * Maps each command name to the case number used by the switch statements; values are
	  * autoboxed Integers, turned back into ints through toString and parseInt.
	  */
	 private Map queries ;
	 
	 /**
	  * Runs once before the first request is served; any command not put here falls through both
	  * dispatchers as unknown.
	  */
	 public void init() throws ServletException
	 {
	         super.init();
	         queries = new HashMap();
		 queries.put("getWOAssets",1);
		 queries.put("deleteWOTemplateTasks",2);
		 queries.put("saveTemplate",3);
		 queries.put("updateTemplate",4);
		 queries.put("addUdf",5);
		 queries.put("addQuestion",6);
		 queries.put("addResource",7);
		 queries.put("getQuestionDetails",8);
		 queries.put("deleteResource",9);
		 queries.put("getProductInfo",10);
		 queries.put("checkServiceUDFName",11);
		 queries.put("copyTemplate",12);
		 queries.put("getSCTemplateDetails",13);
		 queries.put("toggleResourceView",14);
		 queries.put("editUDF",15);
		 queries.put("getUDFCount",16);
		 queries.put("updateUDF",17);
		 queries.put("deleteUDF",18);
		 queries.put("ExportAsPDF",19);
	 }
	
	 /**
	  * Only cases 1, 2, 8, 10 and 11 act on GET; a POST-only command sent by GET matches the table
	  * but hits no case and writes nothing. Exceptions are printed and swallowed, so the client
	  * receives whatever was written before the failure.
	  */
	 public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	 {
		try
		{
			String commandStr = request.getParameter("command");
			String group = request.getParameter("group");
			String colList = request.getParameter("colList");
			// siteID stays null when the parameter is absent or the literal text "null"; any other
			// non-numeric value throws NumberFormatException, which the outer catch absorbs,
			// aborting the request.
			Long siteID = null;
			if ( (request.getParameter("siteID") != null) && (!"null".equalsIgnoreCase(request.getParameter("siteID"))) )
			{
				siteID = new Long(request.getParameter("siteID"));
			}
			String componentTypeId = request.getParameter("componentTypeId");
			String productTypeId = request.getParameter("productTypeId");

			logger.log(Level.FINE, "HdClientUtilServlet >>> {Group:"+group+"  componentTypeId:"+componentTypeId+"}    productTypeId:"+productTypeId );
			
			// An absent command gives a null key, which finds nothing in the HashMap and so takes
			// the fallback path below.
			Object test = queries.get(commandStr);
			if (test != null) 
			{
				// Example: command "getProductInfo" finds Integer 10, so testCase is 10 and
				// getProductInfo runs.
				int testCase = Integer.parseInt(test.toString());
				logger.log(Level.FINE,"testCase is " +testCase);
				switch (testCase) 
				{
					case 1:
								getWOAssets(request,response);
								break;
					case 2:
								deleteWOTemplateTasks(request,response);
								break;
					case 8:
								getQuestionDetails(request,response);
								break;
					case 10:
								getProductInfo(request,response);
								break;
					case 11:
								checkServiceUDFName(request,response);
								break;
				}
			}
			else if(colList == null || colList.trim().equals(""))
			{
				if(group != null && !group.trim().equals(""))
				{
					getGroupTechs(group,siteID,request,response);
				}
				else if(componentTypeId != null && !componentTypeId.trim().equals(""))
				{
					getComponentTypes(componentTypeId, request, response);
				}
				else if(productTypeId != null && !productTypeId.trim().equals(""))
				{
					getProductTypes(productTypeId, request, response);
				}	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
 	
	/**
	 * Handles every command except 8, 10 and 11, which are GET-only; getWOAssets and
	 * deleteWOTemplateTasks are reachable by either method. Failures are logged at SEVERE and not
	 * rethrown.
	 */
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		try
		{
			String commandStr = request.getParameter("command");
			logger.log(Level.INFO,"in HdClientUtilServlet doPost command: "+commandStr);

			Object test = queries.get(commandStr);
			if (test != null) 
			{
				int testCase = Integer.parseInt(test.toString());
				logger.log(Level.FINE,"testCase is " +testCase);
				switch (testCase) 
				{
					case 1:
								getWOAssets(request,response);
								break;
					case 2:
								deleteWOTemplateTasks(request,response);
								break;
					case 3:
								saveTemplate(request,response);
								break;
					case 4:
								updateTemplate(request,response);
								break;
					case 5:
								addUdf(request,response);
								break;
					case 6:
								addQuestion(request,response);
								break;
					case 7:
								addResource(request,response);
								break;
					case 9:
								deleteResource(request,response);
								break;
					case 12:
								copyTemplate(request,response);
								break;
					case 13:
								getSCTemplateDetails(request,response);
								break;
					case 14:
								toggleResourceView(request,response);
								break;
					case 15:
								editUDF(request,response);
								break;
					case 16:
								getUDFCount(request,response);
								break;
					case 17:
								updateUDF(request,response);
								break;
					case 18:
								deleteUDF(request,response);
								break;
					case 19:
								ExportAsPDF(request,response);		
								break;				
					
				}
			}
		 }
		 catch(Exception e)
		 {
			logger.log(Level.SEVERE,"Exception occurred.",e);
		 }
	}

	/**
	 * Serializes the element through an identity Transformer into a string, with indentation on
	 * and ISO-8859-1 named as output encoding; since the result goes to a character writer, the
	 * caller's writer decides the bytes actually sent.
	 */
	public static String getString(Element root)throws Exception
	{
		StringWriter strWriter = new StringWriter(32000);    
		BufferedWriter writer = new BufferedWriter(strWriter);
		String encoding = "ISO-8859-1";
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		DOMSource source = new DOMSource(root);
		StreamResult result = new StreamResult(writer);
		Properties prop = new Properties();
		prop.put("indent", "yes");
		prop.put(OutputKeys.ENCODING, encoding);
		prop.put(OutputKeys.METHOD, "xml");
		transformer.setOutputProperties(prop);
		transformer.transform(source,result);
		return strWriter.toString();
	}

	private String checkJSONString(String str)
	{
		str = str.replaceAll("@@hash@@","#");
		str = str.replaceAll("@@ampersand@@","&");
		str = str.replaceAll("@@percentage@@","%");
		str = str.replaceAll("@@question@@","?");
		str = str.replaceAll("@@rightarrow@@",">");
		str = str.replaceAll("@@leftarrow@@","<");
		return str;
	}	


	/**
	 * Chooses the asset set in priority order: department assets, then user assets, then assets by
	 * type; with none of the three flags set, the reply has an empty Description and no details.
	 * The result is sorted and returned as an AssetsForWorkOrder XML document.
	 */
	private void getWOAssets(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String deptasset = request.getParameter("deptasset");
		String userasset = request.getParameter("userasset");
		String assetType = request.getParameter("assetType");
		Long userID = null;
		Long deptID = null;
		Hashtable resourceHash = new Hashtable();
		// The requester ID is needed only for the department and user modes; a non-numeric userid
		// is logged and leaves userID and deptID null.
		if("true".equals(deptasset) || "true".equals(userasset))
		{
			String userid = request.getParameter("userid");
			try
			{
				userID = new Long(userid);
			}
			catch(NumberFormatException nfe)
			{
				logger.log(Level.WARNING,nfe.getMessage());
			}
			logger.log(Level.FINE,"userid passed to servlet : " + userid);
			if(userID != null)
			{	
				deptID = DBUtilities.getInstance().getDepartmentOfRequester((userID));
			}
			logger.log(Level.FINE, "user's ID:{0}  DeptID:{1}",new Object[]{userID, deptID});
		}
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document xmlDoc = builder.newDocument();
		Element rootNode = xmlDoc.createElement("AssetsForWorkOrder");
		Element descNode = xmlDoc.createElement("Description");
		rootNode.appendChild(descNode);
	
		if("true".equals(deptasset))
		{
			resourceHash=AssetUtil.getInstance().getAssetsByDept(deptID);
			descNode.appendChild(xmlDoc.createTextNode("Assets Owned By Department"));
		}
		else if("true".equals(userasset))
		{
			String userName = request.getParameter("username");
			// User assets are fetched only when the posted username matches, ignoring case, the
			// stored name for userID; otherwise the list stays empty while the description is
			// still set.
			if(userName != null && userName.equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserName(userID)) )
			{
				resourceHash = AssetUtil.getInstance().getAssetsByUser(userID);
			}
			descNode.appendChild(xmlDoc.createTextNode("Assets Owned By User"));
		}
		else if(assetType != null && !assetType.equals(""))
		{
			// Type "0" means every asset; any other value must be a numeric component type ID, or
			// new Long throws.
			if(assetType.equals("0")) 
			{
				resourceHash = AssetUtil.getInstance().getAllAssets();
			}
			else
			{
				resourceHash = AssetUtil.getInstance().getAllAssetsByComponentType(new Long(assetType));
			}
			descNode.appendChild(xmlDoc.createTextNode("Assets By Type"));
		}
		
		logger.log(Level.INFO,"---->>>>> no of resources : {0} ", resourceHash.size());

		// getSortedHash fixes the order in which buildXMLDoc emits the entries.
		Map hm = HdServiceDeskUtil.getInstance().getSortedHash(resourceHash);
		rootNode = buildXMLDoc(hm,xmlDoc,rootNode);
		sendXMLResponse(response,rootNode);
	}
	
	/**
	 * Creates a template from posted fields: names and texts are unescaped, the allFields JSON
	 * becomes a FieldDetail list, and one of three creators runs, for a service catalog template,
	 * a change template or a request template. The reply is a small JSON-like object giving
	 * success with the new id, a duplicate name, or a failure message.
	 */
	private void saveTemplate(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		PrintWriter out = response.getWriter();
		ResourceBundle bnd=ResourcesUtil.getInstance().getResourceBundle(request); 
		String templateName = request.getParameter("templateName");
		String tempComment = request.getParameter("templateComment");
		String showToReqStr = request.getParameter("showToReq");
		String resolution = request.getParameter("resolution");
		String jsonString = request.getParameter("allFields");
		String templateType = request.getParameter("templateType");
		if("ChangeTemplate".equals(templateType) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			String message=bnd.getString("sdp.change.license.error");
			out.print("{status :'failure',msg:'"+message+"'}");
		}
        String emergency = request.getParameter("isEmergency");
        String defaulttemp = request.getParameter("isDefault");
        String wfid = (String) request.getParameter("wfid");
		// Boolean.valueOf yields true only for "true" in any case; a missing parameter gives
		// false.
		Boolean isEmergency = false;
		isEmergency = Boolean.valueOf(emergency);
  
		// For creating DefaultTemplate	 
		Boolean isDefault = false;
		isDefault = Boolean.valueOf(defaulttemp);
  
		// Change templates created from this screen are never retrospective.
		Boolean isRetrospective = false;
		String[] selectedUserGroups = request.getParameterValues("selectedUserGroups");
		String[] selectedGroups = request.getParameterValues("selectedGroups");
		
		templateName = checkJSONString(templateName);
		tempComment = checkJSONString(tempComment);
		// The literal text "null" is left untouched here; it still reaches the RESOLUTION field
		// below.
		if((resolution != null) && (!resolution.equals("null")) )
		{
			resolution = checkJSONString(resolution);
		}
		Boolean showToReq = false;
		showToReq =  new Boolean(showToReqStr);
		// Requires a logged-in session with userID set; otherwise userID.toString() throws before
		// the try block, and the exception goes to doPost's catch with no reply written.
		Long userID = (Long)request.getSession().getAttribute("userID");
		boolean fromService = "true".equalsIgnoreCase(request.getParameter("fromService"));
		// SCatalogTemplateForm is used as a RequestTemplateForm here and cast back at the service
		// branch, so the common setters apply to either kind.
		RequestTemplateForm form = fromService? new SCatalogTemplateForm() : new RequestTemplateForm();
		form.setTemplateName(templateName);
		form.setTempComments(tempComment);
		form.setShowToRequester(showToReq);
		form.setCreatedByID(userID.toString());
		jsonString = checkJSONString(jsonString);
		logger.log(Level.INFO,"jsonString for template: {0} is \n {1}", new Object[]{templateName,jsonString});
		ArrayList fieldList = new ArrayList();
		JSONObject jsonObject = null;
		try 
		{
			jsonObject = new JSONObject(jsonString);
			for(Iterator fields = jsonObject.keys();fields.hasNext();)
			{
				String fldName = fields.next().toString();
				// Keys containing "Dumm" are skipped, so those entries never become template
				// fields.
				if((fldName).indexOf("Dumm") < 0)
				{
					FieldDetail fd = new FieldDetail(jsonObject.getJSONObject(fldName));
					// The RESOLUTION field takes its value from the separately posted resolution
					// parameter, not from the JSON entry.
					if("RESOLUTION".equals(fd.getName()))
					{
						fd.setValue(resolution);
					}
					fieldList.add(fd);
				}
			}
			
			Long tid = null;
			if(fromService)
			{
				SCatalogTemplateForm sform = (SCatalogTemplateForm) form;
				String selApproversForStageOne[] = request.getParameterValues("selectedApproversForStageOne");
				String selApproversForStageTwo[] = request.getParameterValues("selectedApproversForStageTwo");
				String selApproversForStageThree[] = request.getParameterValues("selectedApproversForStageThree");
				String selApproversForStageFour[] = request.getParameterValues("selectedApproversForStageFour");
				String selApproversForStageFive[] = request.getParameterValues("selectedApproversForStageFive");
				String seleImageList[] = request.getParameterValues("INLINEIMAGES");
				// The real filesystem path of the web root is passed on with the inline image
				// names.
				String selFilePath = request.getRealPath("/"); 
				String serviceIdStr = request.getParameter("serviceId");
				String slaIdStr = request.getParameter("slaID");
				String cost = request.getParameter("cost");
				String costDescription = request.getParameter("costDesc");
				String autoApproval = request.getParameter("autoApproval");
				String allShouldApprove = request.getParameter("allShouldApprove");
				String assignTechIfApproved = request.getParameter("assignTechIfApproved");
				String swInstall = request.getParameter("swInstall");
				String runScript = request.getParameter("runScript");
				sform.setShowToRequester(showToReq);
				sform.setImageList(seleImageList);
				sform.setFilePath(selFilePath);
				// These flags use case-sensitive equals, so only lowercase "true" sets them;
				// "True" or a missing value gives false.
				if("true".equals(allShouldApprove))
				{
					sform.setAllShouldApprove(true);
				}
				else
				{
					sform.setAllShouldApprove(false);
				}
				if("true".equals(autoApproval))
				{
					sform.setAutoApproval(true);
				}
				else
				{
					sform.setAutoApproval(false);
				}
				if("true".equals(assignTechIfApproved))
				{
					sform.setAssignTechIfApproved(true);
				}
				else
				{
					sform.setAssignTechIfApproved(false);
				}
				if("true".equals(swInstall))
				{
					sform.setSwInstall(true);
				}
					else
				{
					sform.setSwInstall(false);
				}
				if("true".equals(runScript))
				{
					sform.setRunScript(true);
				}
					else
				{
					sform.setRunScript(false);
				}
				
				Long serviceId = null;
				// The parent service is optional: without it only a log line is written, and the
				// template is saved without a service ID.
				if(serviceIdStr != null && !serviceIdStr.equalsIgnoreCase("null"))
				{
					sform.setServiceID(serviceIdStr);
					serviceId =  new Long(serviceIdStr);
				}
				else
				{
					logger.log(Level.SEVERE,"WARNING: service template without parent service");
				}
				Long slaID = null;
				// The SLA is applied only when the parameter is non-empty and not the text "null".
				if(slaIdStr != null && !"".equals(slaIdStr) && !"null".equalsIgnoreCase(slaIdStr))
				{
					sform.setServiceSlaID(slaIdStr);
					slaID = new Long(slaIdStr);
				}
				// Each approver stage is set only when posted, so unposted stages keep the form's
				// defaults.
				if(selApproversForStageOne != null)
					sform.setSelectedApproversForStageOne(selApproversForStageOne);
				
				if(selApproversForStageTwo != null)
					sform.setSelectedApproversForStageTwo(selApproversForStageTwo);
				
				if(selApproversForStageThree != null)
					sform.setSelectedApproversForStageThree(selApproversForStageThree);
				
				if(selApproversForStageFour != null)
					sform.setSelectedApproversForStageFour(selApproversForStageFour);
				
				if(selApproversForStageFive != null)
					sform.setSelectedApproversForStageFive(selApproversForStageFive);

				sform.setCostDescription(costDescription);
				// Validates cost without converting it: "12.5" is stored as the string "12.5",
				// while "abc" or a missing value (parseDouble(null) throws NullPointerException)
				// becomes "0".
				try
				{
					Double.parseDouble(cost);
		
				}
				catch(Exception e)
				{
					cost = "0";
		
				}
				
				sform.setTotalServiceCost(cost);
				if(selectedUserGroups != null)
					sform.setSelectedUserGroupsId(selectedUserGroups);
				if(selectedGroups != null)
					sform.setSelectedGroupsId(selectedGroups);

				tid = ServiceTemplateUtil.getInstance().addRequestTemplate(sform,fieldList);
			}
			else
			{
				if(templateType!=null && templateType.equals("ChangeTemplate")){
					tid = ChangeTemplateUtil.getInstance().addChangeTemplate(templateName,tempComment,isEmergency,isDefault,isRetrospective,userID,fieldList,wfid,request.getParameterValues("INLINEIMAGES"),request.getRealPath("/"));
				}else{
					tid = WOTemplateUtil.getInstance().addRequestTemplate(templateName,tempComment,showToReq,selectedUserGroups,selectedGroups,userID,fieldList,request.getParameterValues("INLINEIMAGES"),request.getRealPath("/"));
				}
			}

			// tid is tested for null first because comparing it with 1001 unboxes the Long; a
			// returned 1001 is reported as a duplicate name.
			if(tid != null && tid == 1001)
			{
				out.print("{status :'failure', message: 'Dup Name'}");
			}
			else if (tid != null)
			{
				out.print("{status: 'success', id: '"+tid+"', showToReq: '"+showToReq+"' }");
		                // The attribute is set after the reply is written, so only later code
		                // handling this same request can see it.
		                request.setAttribute("tempid",tid);
			}
			else
			{
				out.print("{status :'failure'}");
			}
			
			out.close();
		}
		catch(DataAccessException dae)
		{
			logger.log(Level.SEVERE,"Exception occured while addeing the template ",(Throwable)dae.getCause());
			if(dae.getErrorCode() == 1001)
			{
				out.print("{status :'failure', message: 'Dup Name'}");
				out.close();
			}
			else
			{
				out.print("{status :'failure'}");
				out.close();
			}
			
		}
		catch(JSONException pe)
		{
			logger.log(Level.SEVERE,"Exception orrured while parsing JSON string",pe);
			// The parser's message is embedded in the reply so the client can show why allFields
			// was rejected.
			out.print("{status :'failure', message: '"+pe.getMessage()+"'}");
			out.close();
		
		}
		catch(Exception ge)
		{
			logger.log(Level.SEVERE,"Exception",ge);
			out.print("{status :'failure', message: '"+ge.getMessage()+"'}");
			out.close();	
			
		}
	}

	/**
	 * Updates an existing template by the same steps as saveTemplate, with three additions: the
	 * built-in "Default Request" template is guarded, rules that refer to fields removed from the
	 * layout are deleted, and inline image URLs in the description are rewritten. The reply echoes
	 * the id and the showToReq and forRequester flags on success.
	 */
	private void updateTemplate(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		PrintWriter out = response.getWriter();
		ResourceBundle bnd=ResourcesUtil.getInstance().getResourceBundle(request); 
		String templateID = request.getParameter("templateID");
		String templateName = request.getParameter("templateName");
		String tempComment = request.getParameter("templateComment");
		String showToReqStr = request.getParameter("showToReq");
		String resolution = request.getParameter("resolution");
		String jsonString = request.getParameter("allFields");
		String forRequesterStr = request.getParameter("forRequester");
		String isDeletedStr = request.getParameter("isDeleted");
		String templateType = request.getParameter("templateType");
		if("ChangeTemplate".equals(templateType) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			String message=bnd.getString("sdp.change.license.error");
			out.print("{status :'failure',msg:'"+message+"'}");
		}
		String isEmergency = request.getParameter("isEmergency");
        String defaulttemp = request.getParameter("isDefault");
        String wfid = (String) request.getParameter("wfid");
        Boolean emergency = false;
        emergency = Boolean.valueOf(isEmergency);
  
		// For Creating DefaultTemplate
		Boolean isDefault = false;
		isDefault = Boolean.valueOf(defaulttemp);

		Boolean isRetrospective = false;
		// Unlike Boolean.valueOf, these accept only lowercase "true".
		Boolean forRequester = "true".equals(forRequesterStr);
		Boolean isDeleted = "true".equals(isDeletedStr);
		Boolean showToReq = false;
		
		templateName = checkJSONString(templateName);
		tempComment = checkJSONString(tempComment);
		logger.log(Level.FINE,"resolution is :"+resolution+" length:"+(resolution==null?0:resolution.length()));
		if((resolution != null) && (!resolution.equals("null")) )
		{
			resolution = checkJSONString(resolution);
		}
		showToReq = Boolean.valueOf(showToReqStr);
		Long userID = (Long)request.getSession().getAttribute("userID");

		boolean fromService = "true".equalsIgnoreCase(request.getParameter("fromService"));
		String resOrder = request.getParameter("resOrder");
		String resourceViewType = request.getParameter("resourceViewType");
		RequestTemplateForm form = fromService? new SCatalogTemplateForm() : new RequestTemplateForm();
		String[] selectedUserGroups = request.getParameterValues("selectedUserGroups");
		String[] selectedGroups = request.getParameterValues("selectedGroups");

		form.setTemplateName(templateName);
		form.setTempComments(tempComment);
		form.setShowToRequester(showToReq);
		form.setCreatedByID(userID.toString());
		form.setIsDeleted(isDeleted);
		form.setShowToRequester(showToReq);
		form.setForRequester(forRequester);
		form.setTempId(templateID);
		if(selectedUserGroups != null)
			form.setSelectedUserGroupsId(selectedUserGroups);
		if(selectedGroups != null)
			form.setSelectedGroupsId(selectedGroups);

		jsonString = checkJSONString(jsonString);
		String defTemplateName="Default Request";
		// The guard applies only when templateType is present and is not ChangeTemplate, and only
		// when templateID is the ID of "Default Request". Renaming that template or hiding it from
		// requesters writes a failure reply, closes the writer and throws, and doPost's catch then
		// logs the exception.
		if(templateType!=null && !templateType.equals("ChangeTemplate") &&WOTemplateUtil.getInstance().getTemplateId(defTemplateName).toString().equals(templateID)){
			if(!templateName.equals(defTemplateName)){
				String msg ="Default template name ["+defTemplateName+"] cannot be changed.";
				out.print("{status :'failure', message: '"+msg+"'}");
				out.close();
				throw new Exception(msg);				
			}
			if(!showToReq){
				String msg ="Default template ["+defTemplateName+"] cannot hidden for the requesters.";
				out.print("{status :'failure', message: '"+msg+"'}");
				out.close();
				throw new Exception(msg);
			}
		}				
		ArrayList fieldList = new ArrayList();
		ArrayList removedFields = new ArrayList();
		JSONObject jsonObject = null;	
		try 
		{
			// The module is chosen with change first, then service, then incident; it selects the
			// field-name map and scopes the rule cleanup.
			String module =null;
			if("ChangeTemplate".equals(templateType)){
				module="CHANGE";
			}
			else if (fromService){
				module="SERVICE";
			}
			else
			{
				module="INCIDENT";
			}
			// Translates some FieldDetail names into the names used by template rules, so removed
			// fields are recorded under the names the rule cleanup expects.
			Map<String,String> fieldMap = WOTemplateUtil.getInstance().getFieldMapForModule(module);
			jsonObject = new JSONObject(jsonString);
			for(Iterator fields = jsonObject.keys();fields.hasNext();)
			{
				String fldName = fields.next().toString();
				if((fldName).indexOf("Dumm") < 0)
				{
					FieldDetail fd = new FieldDetail(jsonObject.getJSONObject(fldName));
					 // A position of -1 marks a field removed from the layout; e.g. a field
					 // present as a key of fieldMap is recorded under its mapped name, and any
					 // other under its own name.
					 if(fd.getPosition()==-1){
		                                String field = fd.getName();
		                                if(fieldMap.containsKey(field)){
		                                        field = fieldMap.get(field);
		                                }
						removedFields.add(field);
			    		 }
					// The description's inline image references are rewritten for this template,
					// tagged ServiceTemplate or RequestTemplate; if that fails, the error is
					// logged and the unmodified description is saved.
					if("DESCRIPTION".equals(fd.getName()) &&  ( fd.getValue() != null) )
					{
						 try 
						 {
							logger.log(Level.FINE,"description is "+fd.getValue());
							String desc = null;
							if(fromService)
							{
								desc = HdServiceDeskUtil.getInstance().updateImageURLInData((String)fd.getValue(),templateID,request.getParameterValues("INLINEIMAGES"),"ServiceTemplate",(String)null,request.getRealPath("/"));
							}
							else
							{
								desc = HdServiceDeskUtil.getInstance().updateImageURLInData((String)fd.getValue(),templateID,request.getParameterValues("INLINEIMAGES"),"RequestTemplate",(String)null,request.getRealPath("/"));
							}
							fd.setValue(desc);
						}
						catch(Exception desE)
						{
							logger.log(Level.SEVERE,"Exception occured while saving image in description ",desE);
						}
						
					}
					else if("RESOLUTION".equals(fd.getName()))
					{
						logger.log(Level.FINE,"setting resolution to "+resolution);
						fd.setValue(resolution);
					}
					fieldList.add(fd);
				}
			}

				
			 // Rule cleanup runs before the template update itself and only when at least one
			 // field was removed.
			 if(removedFields.size()!=0){
                		WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(templateID,module,removedFields,forRequester);
        		}
			Boolean success = false;
			if(fromService)
			{
				 SCatalogTemplateForm sform = (SCatalogTemplateForm) form;
				String selApproversForStageOne[] = request.getParameterValues("selectedApproversForStageOne");
				String selApproversForStageTwo[] = request.getParameterValues("selectedApproversForStageTwo");
				String selApproversForStageThree[] = request.getParameterValues("selectedApproversForStageThree");
				String selApproversForStageFour[] = request.getParameterValues("selectedApproversForStageFour");
				String selApproversForStageFive[] = request.getParameterValues("selectedApproversForStageFive");
				String serviceIdStr = request.getParameter("serviceId");
				String slaIdStr = request.getParameter("slaID");
				String autoApproval = request.getParameter("autoApproval");
				String allShouldApprove = request.getParameter("allShouldApprove");
				String assignTechIfApproved = request.getParameter("assignTechIfApproved");
				String cost = request.getParameter("cost");
				String swInstall = request.getParameter("swInstall");
				String runScript = request.getParameter("runScript");
				String costDescription = request.getParameter("costDesc");
				if("true".equals(allShouldApprove))
				{
					sform.setAllShouldApprove(true);
				}
				else
				{
					sform.setAllShouldApprove(false);
				}
				if("true".equals(autoApproval))
				{
					sform.setAutoApproval(true);
				}
				else
				{
					sform.setAutoApproval(false);
				}
				if("true".equals(assignTechIfApproved))
				{
					sform.setAssignTechIfApproved(true);
				}
				else
				{
					sform.setAssignTechIfApproved(false);
				}
				if("true".equals(swInstall))
				{
					sform.setSwInstall(true);
				}
					else
				{
					sform.setSwInstall(false);
				}
				if("true".equals(runScript))
				{
					sform.setRunScript(true);
				}
					else
				{
					sform.setRunScript(false);
				}
				
				sform.setCostDescription(costDescription);
				sform.setShowToRequester(showToReq);
				try
				{
					Double.parseDouble(cost);
					
				}
				catch(Exception e)
				{
					cost = "0";
		
				}
				sform.setTotalServiceCost(cost);


				Long serviceId = null;
				if(serviceIdStr != null  && !serviceIdStr.equalsIgnoreCase("null"))
				{
					sform.setServiceID(serviceIdStr);
					serviceId =  new Long(serviceIdStr);
				}
				else
				{
					logger.log(Level.SEVERE,"WARNING: service template without parent service");
				}
				Long slaID = null;
				if(slaIdStr != null && !"".equals(slaIdStr) && !"null".equalsIgnoreCase(slaIdStr))
				{
					sform.setServiceSlaID(slaIdStr);
					slaID = new Long(slaIdStr);
				}
				if(selApproversForStageOne != null)
					sform.setSelectedApproversForStageOne(selApproversForStageOne);
				
				if(selApproversForStageTwo != null)
					sform.setSelectedApproversForStageTwo(selApproversForStageTwo);
				
				if(selApproversForStageThree != null)
					sform.setSelectedApproversForStageThree(selApproversForStageThree);
				
				if(selApproversForStageFour != null)
					sform.setSelectedApproversForStageFour(selApproversForStageFour);
				
				if(selApproversForStageFive != null)
					sform.setSelectedApproversForStageFive(selApproversForStageFive);

				logger.log(Level.FINE,"saving service template with :"+serviceId+" "+slaID+" "+selApproversForStageOne);
				if(selectedUserGroups != null)
					sform.setSelectedUserGroupsId(selectedUserGroups);
				if(selectedGroups != null)
					sform.setSelectedGroupsId(selectedGroups);
				// The resource order and view type are applied only to service templates, and only
				// when posted.
				if(resOrder != null)
				{
					sform.setResourceOrder(resOrder);
				}
				if(resourceViewType != null)
				{
					sform.setResourceViewType(resourceViewType);
				}

				success = ServiceTemplateUtil.getInstance().updateRequestTemplate(sform,fieldList);
			}
			else if(templateType!=null && templateType.equals("ChangeTemplate")){
				 success = ChangeTemplateUtil.getInstance().updateChangeTemplate(templateID,templateName,tempComment,emergency,isDefault,isRetrospective,fieldList,forRequester,isDeleted,wfid);
			}else{
				success = WOTemplateUtil.getInstance().updateRequestTemplate(form,fieldList);
			}

			// One reply shape covers all three update paths; the service and request helpers take
			// the form, while the change helper takes discrete values.
			if(success )
			{
				out.print("{status: 'success', id: '"+templateID+"', showToReq: '"+showToReq+"', forRequester: '"+forRequester+"' }");
			}
			else
			{
				out.print("{status :'failure'}");
			}
			
			out.close();
		}
		catch(DataAccessException dae)
		{
			// Error code 1001 from the data layer is again reported as a duplicate name; any other
			// code gives a bare failure.
			logger.log(Level.SEVERE,"Exception occured while updating the template id:"+templateID+".",(Throwable)dae.getCause());
			if(dae.getErrorCode() == 1001)
			{
				out.print("{status :'failure', message: 'Dup Name'}");
			}
			else
			{
				out.print("{status :'failure'}");
			}
			out.close();
			
		}
		catch(JSONException pe)
		{
			logger.log(Level.SEVERE,"Exception orrured while parsing JSON string",pe);
			out.print("{status :'failure'}");
			out.close();
		}
		catch(Exception ge)
		{
			
			logger.log(Level.SEVERE,"Exception",ge);
			out.print("{status :'failure'}");
			out.close();
		}
	}


	/**
	 * Adds an additional field on one of three paths. With neither from nor fromService, an
	 * incident field is created through DynamicColumnUtil under the shared lock. With fromService,
	 * the service's own table or the shared ServiceCatalog_Fields table is used after a name
	 * check. With from set to "changetemplate", Change_Fields is used. The last two paths then
	 * write ColumnAliases, report-column and pick-list rows themselves inside one user
	 * transaction.
	 */
	private void addUdf(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		response.setHeader("Content-Type", "application/json; utf-8");
		response.setContentType("application/json");
		response.setCharacterEncoding("utf-8");
		PrintWriter out = response.getWriter();
		String aliasName = request.getParameter("aliasName");
		String from = request.getParameter("from");

		aliasName = checkJSONString(aliasName);
		aliasName = aliasName.trim();
		String data_type = request.getParameter("type");		//Type of field include LOV,List,User Information Fields etc.
		String pickListStr = checkJSONString(request.getParameter("pickUpList"));
		String desc = checkJSONString(request.getParameter("description"));
		pickListStr = (pickListStr != null && pickListStr != "")? checkJSONString(pickListStr): pickListStr ;
		String type = request.getParameter("dataType");	//Data Type which includes long or char
		
		boolean fromService = "true".equalsIgnoreCase(request.getParameter("fromService"));
		String colName = request.getParameter("columnName");
		String module = request.getParameter("module");
		String mode =  null ;
		
		// Incident path: the field description goes into a map for addUDFColumn, and the column
		// name comes back through the request attribute colName rather than the columnName
		// parameter.
		if((from ==null) && !fromService)
		{
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			String default_value = request.getParameter("defaultValue");
			String only_numbers = request.getParameter("only_numbers");
			// Missing checkbox values default to "false" so the map always holds a value.
			if(only_numbers == null)	{
				only_numbers = "false";
			}
			String isCommon = request.getParameter("isCommon");
			
			if(isCommon == null)	{
				isCommon = "false";
			} 
			
			if(default_value !=null)
			{
				default_value = checkJSONString(default_value);
			}
			String lengthStr = request.getParameter("length");
			mode = request.getParameter("mode");
			HashMap fieldDetails = new HashMap();
			fieldDetails.put("aliasName",aliasName);
			fieldDetails.put("fieldType",data_type);
			fieldDetails.put("dataType",type);
			fieldDetails.put("only_numbers",only_numbers);
			fieldDetails.put("isCommon",isCommon);
			if(default_value != null) 
				fieldDetails.put("defaultValue",default_value);
			// The length entry is added only when numeric; Integer.parseInt(null) also throws
			// NumberFormatException, so a missing length is just logged.
			try {
					fieldDetails.put("length",Integer.parseInt(lengthStr));
				}
			catch(NumberFormatException nfe){
					logger.log(Level.WARNING,"Error while converting {0} to integer",lengthStr);
				}
			// Pick-list options arrive as the keys of a JSON object, and the values are ignored;
			// e.g. {"Red":"","Blue":""} yields Red and Blue in the object's key iteration order.
			if(pickListStr != null && (!pickListStr.equals("")) && (!pickListStr.equals("{}")))
			{
				JSONObject pickList = new JSONObject(pickListStr);
				Vector listValues = new Vector();
				
				if(pickList.length() > 0)
				{
					for(Iterator values=pickList.keys(); values.hasNext(); )
					{
						listValues.add((String)values.next());
					}
				}
				fieldDetails.put("listValues",listValues);
			}
			fieldDetails.put("desc",desc);
			// Holding the shared monitor from the availability check through column creation keeps
			// two concurrent adds of the same name from both passing the check.
			synchronized(syncUDFActions)
			{
				boolean nameAvailable = WOTemplateUtil.getInstance().checkIncidentUDFNameAvailability(aliasName,Boolean.parseBoolean(isCommon),true);
				if(!nameAvailable)
				{
					String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
					// The localized text is escaped before being placed inside the single-quoted
					// reply.
					errMsg = DBUtilities.getEscapedString(errMsg);
					out.println("{'status': 'failure', 'message': '"+errMsg+"'}"); 
					return;
				}
				DynamicColumnUtil.getInstance().addUDFColumn(module,fieldDetails,request,errMsgMap);
			}
			colName = (String)request.getAttribute("colName");
		}
		String udfTable = null;

		// fieldScope "service" stores the field in that service's own table; any other value uses
		// the table shared by all services.
		if(fromService)
		{
			String serviceId = request.getParameter("serviceId");
			String fieldScope = request.getParameter("fieldScope");
			if(fieldScope.equals("service"))
			{
				udfTable = ServiceCatalogUtil.getInstance().getServiceTable(new Long(serviceId));
			}
			else
			{
				udfTable = "ServiceCatalog_Fields";
			}
			boolean nameAvailable = ServiceCatalogUtil.getInstance().checkUDFNameAvalability(aliasName,serviceId);
			if(!nameAvailable)
			{
				String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
				errMsg = DBUtilities.getEscapedString(errMsg);
				out.print("{'status': 'failure', 'message': '"+errMsg+"'}"); 
				out.close();
				return;
			}
		}
		logger.log(Level.FINE,"adding UDF field "+aliasName+":"+colName+":"+data_type+":"+pickListStr );
		try
		{
			if((from !=null) && from.equals("changetemplate") )
			{
				udfTable = "Change_Fields";
			}
			// The incident path has already created its column, so it skips straight to the
			// success reply; only the change and service paths insert rows here.
			if((from !=null) || fromService)
			{
				// Everything up to the commit below runs in one user transaction, and the outer
				// catch rolls it back on any failure.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				DataObject udfDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				Row caRow = new Row("ColumnAliases");
				caRow.set("COLUMNNAME",colName);
				caRow.set("ALIASNAME",aliasName);
				caRow.set("TABLENAME",udfTable);
				caRow.set("FIELD_TYPE",data_type);
				caRow.set("COLUMNDESC",desc);
				
				// The admin label prefix is chosen by substring tests in order: "Num", then
				// "Date", then "Dec", otherwise text.
				String label = null;
				if(data_type.indexOf("Num") >= 0)
				{
					label = "Numeric Field ";
				}
				else if(data_type.indexOf("Date") >= 0)
				{
					label = "Date/Time Field ";
				}
				else if(data_type.indexOf("Dec") >= 0)
				{
					label = "Decimal Field ";
				}
				else{
					label = "Text Field ";
				}
				// The admin label is the prefix plus the column name from its first digit on; e.g.
				// a text field in column "UDF_CHAR12" is labelled "Text Field 12". With no digit,
				// start() throws IllegalStateException, which is logged, and ADMINLABEL stays
				// unset.
				Matcher mm = Pattern.compile("\\d").matcher(colName);
				mm.find();
				try
				{
					int idx = mm.start();
					if(idx>=0)
					{
						caRow.set("ADMINLABEL",label.concat(colName.substring(idx)));						
					}	
				}
				catch(IllegalStateException il)
				{
					logger.log(Level.WARNING, "no numeric entry found in column name?",il);
				}
				catch(Exception er)
				{
					logger.log(Level.WARNING, "no numeric entry found in column name "+er.getMessage());					
				}
				// Report metadata is added for change fields only, never for service fields; the
				// two rows differ only in SUBMODULE_ID.
				if(!fromService){
					Row rcdRow1 = new Row("ReportColumnDetails");
					rcdRow1.set("COLUMN_NAME",colName);
					rcdRow1.set("DISPLAY_NAME",aliasName);
					rcdRow1.set("DISPLAY_STATUS",new Boolean(true));
					rcdRow1.set("MAP2SUBMODULE",new Long(-1));
					rcdRow1.set("SUBMODULE_ID",new Long(23));
					
					
					Row rcdRow2 = new Row("ReportColumnDetails");
					rcdRow2.set("COLUMN_NAME",colName);
					rcdRow2.set("DISPLAY_NAME",aliasName);
					rcdRow2.set("DISPLAY_STATUS",new Boolean(true));
					rcdRow2.set("MAP2SUBMODULE",new Long(-1));
					rcdRow2.set("SUBMODULE_ID",new Long(124));
					
					// Request Additional Field Data Types
						
						if(data_type.indexOf("Numeric") >= 0){
							rcdRow1.set("DATA_TYPE", new Long(2));
							rcdRow2.set("DATA_TYPE", new Long(2));
						}
						else if(data_type.indexOf("Date") >= 0){
							rcdRow1.set("DATA_TYPE", new Long(6));
							rcdRow2.set("DATA_TYPE", new Long(6));
						}
						else if(data_type.indexOf("Dec") >= 0){
							rcdRow1.set("DATA_TYPE", new Long(3));
							rcdRow2.set("DATA_TYPE", new Long(3));
						}else{
							rcdRow1.set("DATA_TYPE", new Long(4));
							rcdRow2.set("DATA_TYPE", new Long(4));
						}
					udfDO.addRow(rcdRow1);
					udfDO.addRow(rcdRow2);
				}
				udfDO.addRow(caRow);
				DataObject addedDO = ResourcesUtil.getInstance().add(udfDO);
				logger.log(Level.FINE,"DO added : "+addedDO);
				// Each pick-list key becomes one UDF_PickListValues row for this table and column;
				// a false insertRecord result is only logged, while a parse or other exception is
				// rethrown so the transaction rolls back.
				if(pickListStr != null && (!pickListStr.equals("")) && (!pickListStr.equals("{}")))
				{
					try
					{
						JSONObject pickList = new JSONObject(pickListStr);
						if(pickList.length() > 0)
						{
							for(Iterator values=pickList.keys(); values.hasNext(); )
							{
								String value = (String)values.next();
								Hashtable ht = new Hashtable();
								
								if((from !=null) && from.equals("changetemplate") )
								{
									ht.put("TABLENAME","Change_Fields");
								}
								else
								{
									ht.put("TABLENAME",udfTable);
                                }
                                ht.put("COLUMNNAME",colName);
								ht.put("VALUE",value);
								if(!DBUtilities.getInstance().insertRecord("UDF_PickListValues",ht))
								{
								  logger.log(Level.WARNING, "Error inserting values in UDF_PickListValues: {0}",ht);
								}
							}
						}
					}catch(JSONException jse)
					{
						logger.log(Level.SEVERE,"Exception parsing JSON string for PickList values :"+pickListStr,jse);
						throw jse;
					}
					catch(Exception ue)
					{
					       logger.log(Level.SEVERE,"unknown exception while setting picklist values "+pickListStr,ue);
					       throw ue;
					}
				}
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}

			// viewName carries the column name; mode is set only on the incident path and
			// otherwise prints as null.
			out.print("{status: 'success' , viewName : '" + colName +"' , mode :'" + mode +"' }");
			out.close();
		}
		catch(Exception aue) 
		{
			// Any failure, including a failed commit, rolls back and yields a bare failure reply.
			HdServiceDeskUtil.rollback("Exception while rolling back transaction, adding UDF Field.");
			logger.log(Level.SEVERE,"Exception occured while adding UDF field",aue);
			out.print("{status: 'failure'}");
			out.close();
		}
	}

	/**
	 * Deletes the tasks a template added to a work order and answers with the plain word "success"
	 * or "failed", although the content type is text/xml.
	 */
	private void deleteWOTemplateTasks(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String result = null;
		String templateID = request.getParameter("templateID");
		String woID = request.getParameter("woID");
		logger.log(Level.FINE,"command:deleteWOTemplateTasks  woID:"+woID+ "  templateID:"+templateID );
		try
		{
			TemplateTaskUtils.getInstance().deleteWOTemplateTasks(woID, templateID);
			result = "success";
		}
		catch(Exception dwtte)
		{
			result = "failed";
			logger.log(Level.SEVERE,"Exception While deleting workorder tasks",dwtte);
		}

		response.setContentType("text/xml");
		PrintWriter out = response.getWriter();
		out.print(result);
		out.close();
	}

	/**
	 * Group "0" means every technician for the site (siteID may be null); any other group ID
	 * returns that queue's technicians as seen by the logged-in user. The map is sorted and sent
	 * as a technicians XML document.
	 */
	private void getGroupTechs(String group,Long siteID,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO,"---->>>>> groupID is {0}",group);
		
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document xmlDoc = builder.newDocument();
		Element rootNode = xmlDoc.createElement("technicians");
		Element objectNode = xmlDoc.createElement("object");
		rootNode.appendChild(objectNode);
		Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);	
		TreeMap treeMap = new TreeMap();

		if(group.equals("0")) //No i18n
		{
			treeMap.putAll(HdServiceDeskUtil.getInstance().getAllTechnician(siteID));
		}
		else
		{
			treeMap = HdServiceDeskUtil.getInstance().getQueueTechniciansAsTree(group,userID);
		}
		Map techMap = HdServiceDeskUtil.getInstance().getSortedHash(treeMap);				
		Text objText = xmlDoc.createTextNode("Technician");	//No i18n
		objectNode.appendChild(objText);
		logger.log(Level.INFO,"---->>>>> no of technicians : {0} ", techMap.size());
		rootNode = buildXMLDoc(techMap,xmlDoc,rootNode);
		sendXMLResponse(response,rootNode);
	}

	/**
	 * Builds a ResourcesByType XML list of assets for a component type. Site scoping applies only
	 * on the Changes or Problem tab with sites enabled, and a siteID of "0" is treated as no site
	 * here.
	 */
	private void getComponentTypes(String componentTypeId,HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		logger.log(Level.INFO,"---->>>>> componentTypeId is {0}", componentTypeId );
		String tabName = request.getParameter("TABNAME");
		Long siteID = null;
		if( (request.getParameter("siteID") != null) && (!"null".equals(request.getParameter("siteID"))) && (!"0".equals(request.getParameter("siteID"))) )
		{
			siteID = new Long(request.getParameter("siteID"));
		}
		Criteria siteCrit = null;
		Long uid = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);	
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document xmlDoc = builder.newDocument();
		Element rootNode = xmlDoc.createElement("ResourcesByType");
		Element objectNode = xmlDoc.createElement("object");
		rootNode.appendChild(objectNode);
		Hashtable resourceHash = new Hashtable();

		if((tabName != null) && ((tabName.contains("Changes")) || (tabName.contains("Problem"))))
		{
			// Under sites: type "0" means assets of the allowed sites, a type containing "SITE"
			// means assets of the single given site, and any other value is a numeric type limited
			// to the account.
			if(ServiceDeskUtil.getInstance().isSiteEnabled()){
				Long accountId=null;
				// An account is resolved only under an MSP license with a site chosen; with it,
				// the allowed sites are that account's sites visible to this user, otherwise the
				// user's own site restriction.
				if(ServiceDeskUtil.getInstance().isMSPLicense() && (siteID != null)){
					accountId=MSPFactory.getAccountUtil().getAccountForSite(siteID);
				}
				if(componentTypeId.equals("0")) //No  i18n
				{
					if(accountId!=null){
						// The keys of the returned site map become the value array of the
						// criterion.
						Object[] siteIDL = MSPFactory.getAccountUtil().getSitesForAccount(accountId,uid).keySet().toArray();
						siteCrit= new Criteria(Column.getColumn("ResourceLocation","SITEID"), siteIDL,8);
					}else{
						siteCrit= ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(uid, "ResourceLocation");
					}
					resourceHash = AssetUtil.getInstance().getSiteAssets(siteCrit);
				}
				else if(componentTypeId.contains("SITE"))
				{
					siteCrit= new Criteria(Column.getColumn("ResourceLocation","SITEID"), siteID,0);
					resourceHash = AssetUtil.getInstance().getSiteAssets(siteCrit);
				}
				else
				{
					resourceHash = AssetUtil.getInstance().getAllSiteAssetsByComponentType(new Long(componentTypeId),accountId);
				}
			}
			else	
			{
				if(componentTypeId.equals("0")) //No i18n
				{
					resourceHash = AssetUtil.getInstance().getAllAssets();
				}
				else
				{
					logger.log(Level.FINE, "getAllAssetsByComponentType  2222" );
					resourceHash = AssetUtil.getInstance().getAllAssetsByComponentType(new Long(componentTypeId));
				}
			} 
		}	
		else 
		{
			if(componentTypeId.equals("0")) //No i18n
			{
				resourceHash = AssetUtil.getInstance().getAllAssets();
			}
			else
			{
				logger.log(Level.FINE, "getAllAssetsByComponentType  2222" );
				resourceHash = AssetUtil.getInstance().getAllAssetsByComponentType(new Long(componentTypeId));
			}
		}
		Text objText = xmlDoc.createTextNode("Resources");
		objectNode.appendChild(objText);
		logger.log(Level.INFO,"---->>>>> no of resources : {0} ", resourceHash.size());
		Map hm = HdServiceDeskUtil.getInstance().getSortedHash(resourceHash);
		rootNode = buildXMLDoc(hm,xmlDoc,rootNode);
		sendXMLResponse(response,rootNode);
	}
	
	/**
	 * Returns the product list for a component type as a Products XML document. An ID above zero
	 * whose type name equals, ignoring case, the edited name of the Software type returns the
	 * software map instead of the ordinary product map.
	 */
	private void getProductTypes(String id,HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		logger.log(Level.FINE,"in getProductTypes for id " +id);
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document xmlDoc = builder.newDocument();
		Element rootNode = xmlDoc.createElement("Products");
		Element objectNode = xmlDoc.createElement("object");
		rootNode.appendChild(objectNode);
		Long prId = new Long(id);
		Map prods = new HashMap();
		// The && short-circuit means the type-name lookup runs only for positive IDs.
		if(prId > 0 && AssetUtil.getInstance().getEditedProductType("Software").equalsIgnoreCase((AssetUtil.getInstance().getAllComponentType().get(prId)).toString()))
		{
			prods = AssetUtil.getInstance().getSoftwareMap();
			logger.log(Level.FINE,"software list is "+prods);
		}
		else
		{
			prods = AssetUtil.getInstance().getProductsMap(new Long(id));
			logger.log(Level.FINE,"products are "+prods);
		}
		rootNode = buildXMLDoc(prods,xmlDoc,rootNode);
		sendXMLResponse(response,rootNode);
	}

	/**
	 * Appends one details element per entry and returns the same root it was given; e.g. entry 5
	 * -> "Laptop" becomes a details element holding key 5 and value Laptop. Keys must be Long and
	 * values String, or the casts throw ClassCastException; an empty map leaves the root
	 * unchanged.
	 */
	private Element buildXMLDoc(Map dataMap,Document xmlDoc,Element rootNode) throws Exception	
	{
		if(dataMap.size() > 0)
		{
			Set set = dataMap.entrySet();
			Iterator it = set.iterator();
			while(it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();
				Object key1 = entry.getKey();
				String val = (String)entry.getValue();
				Element node = xmlDoc.createElement("details");	
				rootNode.appendChild(node);
				Element keyNode = xmlDoc.createElement("key");
				node.appendChild(keyNode);
				Text keyText = xmlDoc.createTextNode( ((Long)key1).toString() );
				keyNode.appendChild(keyText);	
				Element valueNode =  xmlDoc.createElement("value");
				node.appendChild(valueNode);
				Text valueText = xmlDoc.createTextNode(val);
				valueNode.appendChild(valueText);	
			}
		}
		return rootNode;
	}
	
	/**
	 * The content type is set before getWriter is called, so the writer is created with the
	 * settings for this response; the writer is closed after one write, so nothing more can
	 * follow.
	 */
	private void sendXMLResponse(HttpServletResponse response,Element rootNode) throws Exception
	{
		response.setContentType("text/xml");
		String value = getString(rootNode);
		logger.log(Level.FINE,"sendXMLResponse >>  \n"+value);
		PrintWriter out = response.getWriter();
		out.print(value);
		out.close();	
	}

	/**
	 * Saves a service catalog question with its answer options, all unescaped first. A posted
	 * questionid updates that question and reuses its ID; otherwise a new question is stored and
	 * its returned ID is used.
	 */
	private void addQuestion(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		logger.log(Level.FINE,"in addQuestion");
		PrintWriter out = response.getWriter();
		String question =  checkJSONString(request.getParameter("question"));
		String questionid = request.getParameter("questionid");
		String answerType = request.getParameter("answerType");
		String referenceBy = request.getParameter("referenceBy");
		String options[] = request.getParameterValues("options");

		logger.log(Level.FINE,"\n question : "+question+" answerType : "+answerType+" referenceBy : "+referenceBy);
		ArrayList optList = new ArrayList();
		if(options != null)
		{
			for(int i=0;i< options.length;i++)
			{
				String optVal = checkJSONString(options[i]);
				optList.add(optVal);
			}
			logger.log(Level.FINE,"options are "+optList);
		}
		try
		{
			Long qid = null;
			if(questionid != null)
			{
				qid =  new Long(questionid);
				ServiceCatalogUtil.getInstance().updateQuestion(qid,question,answerType,referenceBy,optList);
			}
			else
			{
				qid = ServiceCatalogUtil.getInstance().saveQuestion(question,answerType,referenceBy,optList);
			}
			logger.log(Level.FINE,"saved question id is "+qid);
			if (qid != null)
			{
				out.print("{status: 'success', id: '"+qid+"'}");
			}
			else
			{
				out.print("{status :'failure'}");
			}
		}
		catch(DataAccessException dae)
		{
			logger.log(Level.SEVERE,"Exception occurred while adding  question: "+question,dae);
			if(dae.getErrorCode() == 1001)
			{
				out.print("{status :'failure', message: 'Dup Name'}");
				out.close();
			}
			else
			{
				out.print("{status :'failure'}");
				out.close();
			}
		}
		catch(Exception exp)
		{
			logger.log(Level.SEVERE,"Exception occurred while adding  question: "+question,exp);
			out.print("{status :'failure'}");
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * questionId must be numeric, or new Long throws before any output; the question's JSON is
	 * sent as text/html.
	 */
	private void getQuestionDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		 logger.log(Level.FINE,"in getQuestionDetails");
		 String questionId = request.getParameter("questionId");
		 JSONObject questionJSON = ServiceCatalogUtil.getInstance().getQuestionDetails(new Long(questionId));
		 logger.log(Level.FINE,"questionJSON \n "+questionJSON);
		 response.setHeader("Content-Type", "text/html;charset=utf-8");
		 PrintWriter out = response.getWriter();
		 out.println(questionJSON.toString());
		 out.close();
	}
	
	/**
	 * Creates or updates a service resource with its linked question IDs; a null resourceid asks
	 * the helper to create one, while a posted one updates that resource.
	 */
	private void addResource(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		logger.log(Level.FINE,"in addQuestion");
		PrintWriter out = response.getWriter();
		String serviceid = request.getParameter("serviceid");
		String resourceid = request.getParameter("resourceid");
		String title = checkJSONString(request.getParameter("title"));
		String description = checkJSONString(request.getParameter("description"));
		String fixed = request.getParameter("fixedresource");
		String optional = request.getParameter("optional");
		String questions[] = request.getParameterValues("questions");

		logger.log(Level.FINE,"serviceid: "+serviceid+"  resourceid: "+resourceid+" title: "+title);
		Long serviceID = new Long(serviceid);
		boolean isFixed = "true".equalsIgnoreCase(fixed);
		boolean isOptional = "true".equalsIgnoreCase(optional);
		ArrayList quesList = new ArrayList();
		if(questions != null)
		{
			// Each question ID must be numeric; a bad one throws before the try block, so no reply
			// is written.
			for(int i=0;i< questions.length;i++)
			{
				quesList.add(new Long(questions[i]));
			}
		}
		try
		{
			Long resourceID = null;
			if(resourceid == null)
			{
				resourceID = ServiceCatalogUtil.getInstance().addServiceResource(serviceID,title,description,isFixed,isOptional,quesList,null);
			}
			else
			{
				resourceID = ServiceCatalogUtil.getInstance().addServiceResource(serviceID,title,description,isFixed,isOptional,quesList,new Long(resourceid));
			}
			logger.log(Level.FINE,"saved resource id is "+resourceID);
			if (resourceID != null)
			{
				out.print("{status: 'success', id: '"+resourceID+"'}");
			}
			else 
			{
				out.print("{status :'failure'}");
			}
		}
		catch(DataAccessException dae)
		{
			logger.log(Level.SEVERE,"Exception occurred while adding  resource: "+title,dae);
			if(dae.getErrorCode() == 1001)
			{
				out.print("{status :'failure', message: 'Dup Name'}");
				out.close();
			}
			else
			{
				out.print("{status :'failure'}");
				out.close();
			}
		}
		catch(Exception exp)
		{
			logger.log(Level.SEVERE,"Exception occurred while adding  resurce: "+title,exp);
			out.print("{status :'failure'}");
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * Deletes a service resource; a DataAccessException is reported with the localized "in use"
	 * message, and any other error is reported with its raw message.
	 */
	public void deleteResource(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String resourceId = request.getParameter("resourceId");
		logger.log(Level.FINE," in deleteResource for resID : "+resourceId);
		PrintWriter out = response.getWriter();
		try
		{
			ServiceCatalogUtil.getInstance().deleteServiceResource(new Long(resourceId));
			out.print("{status: 'success'}");
		}
		catch(DataAccessException dae)
		{
			logger.log(Level.SEVERE,"DataAccessException occurred while deleting resource ",dae);
			String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.servicecatalog.resource.deletion.inuse.msg");
			msg = StringUtil.getEscapedString(msg);
			out.print("{status: 'failure', message: '"+msg+"'}");
		}
		catch(Exception exp)
		{
			logger.log(Level.SEVERE,"Exception deleting resource ",exp);
			String errMsg = exp.getMessage();
			out.print("{status: 'failure', message: '"+errMsg+"'}");
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Any failure leaves productInfo as the empty string, so the client always gets a body, empty
	 * on error.
	 */
	public void getProductInfo(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String productId = request.getParameter("productId");
		String productInfo = "";
		logger.log(Level.FINE," in getProductInfo for productId : "+productId);
		response.setHeader("Content-Type", "text/html;charset=utf-8");
		PrintWriter out =  response.getWriter();
		try
		{
			productInfo = AssetUtil.getInstance().getProductInfo(new Long(productId));
		}
		catch(Exception exp)
		{
			logger.log(Level.SEVERE,"Exception fetching product info. Sending none ",exp);
		}
		finally
		{
			out.print(productInfo);
			out.close();
		}
	}

	/**
	 * Reports whether a UDF name is free for a service; the reply is built with JSONObject, so
	 * quoting is handled by the library, and the finally block writes it on every path.
	 */
	public void checkServiceUDFName(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		String message = "";
		String result = "";
		String aliasName = checkJSONString(request.getParameter("udfname"));
		String serviceId = request.getParameter("serviceid");
		logger.log(Level.FINE,"checkServiceUDFName >> aliasName:"+aliasName+"  serviceId:"+serviceId);
		try
		{
			boolean nameAvailable =  ServiceCatalogUtil.getInstance().checkUDFNameAvalability(aliasName,serviceId);
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
			if(nameAvailable)
			{
				result = "success";
				message = bundle.getString("sdp.admin.servicecatalog.additionalfield.add.check.avialble.msg");
			}
			else
			{
				result = "failure";
				message = bundle.getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
			}
		}
		catch(Exception exp)
		{
			result = "failure";
			message = exp.getMessage();
			logger.log(Level.SEVERE,"Exception checking UDF alias name ",exp);
		}
		finally
		{
			message = StringUtil.getEscapedString(message);
			JSONObject outJSON = new JSONObject();
			outJSON.put("status",result);
			outJSON.put("message",message);
			out.print(outJSON);
			out.close();
		}
	}

	/**
	 * Makes count copies of a service template. Success requires the helper's TemplateCounts to
	 * equal the requested count; e.g. asking for 3 and getting 2 reports failure. On an exception,
	 * a system log entry is written and the reply carries resultObject, still the empty object if
	 * the copy call itself threw.
	 */
	private void copyTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception{
		response.setContentType("text/plain");
		JSONObject resultObject = new JSONObject();
		PrintWriter out = response.getWriter();
		try{
			String templateID = request.getParameter("templateID");
			String count = request.getParameter("count");
			String serviceId = request.getParameter("serviceId");
			resultObject = ServiceTemplateUtil.getInstance().copyTemplate(new Long (templateID), Integer.parseInt(count),serviceId);
			int resultCount = resultObject.getInt("TemplateCounts");
			String rulesCopyResult = resultObject.getString("RulesCopyResult");
			if(resultCount == Integer.parseInt(count)){
				//resultCount is success count. Sending success only if both matches.
				out.print("{status :'success', message:'OK',rulesCopyResult:'"+rulesCopyResult+"'}");
			}
			else{
				out.print("{status :'failure', message:'Refer System Log'}");
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception @ copyTemplate");
			e.printStackTrace();
			String msg = "Exception when copying Service Template";
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template",msg,e.getMessage(),1,1);
			out.print("{status :'failure', message:'Refer System Log',rulesCopyResult:'"+resultObject.toString()+"'}");
		}finally{
			out.close();	
		}
	}

	/**
	 * Returns two parallel JSON arrays, tempKeys and tempValues, whose first entries are "-1" and
	 * a localized select-a-template label; the entry at index i of one pairs with the entry at
	 * index i of the other. A service ID of -1 yields only that placeholder, and a missing or
	 * non-numeric ID throws from parseLong.
	 */
	private void getSCTemplateDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		//get all serviceTemplateDetails
		Long selectedServiceId = Long.parseLong(request.getParameter("serviceId"));
		logger.log(Level.FINE,"getSCTemplateDetails selectedServiceId::"+selectedServiceId);
		ArrayList templateList = null;
		if(selectedServiceId != null && !selectedServiceId.equals(-1L))
		{
			templateList = ServiceCatalogUtil.getInstance().getTemplateItemsList(selectedServiceId,"SERVICEREQUEST",null);
		}
		logger.log(Level.FINE,"getSCTemplateDetails templateList::"+templateList);
		JSONObject templateJSON = new JSONObject();
		JSONArray templateKeyJSONArray = new JSONArray();
		JSONArray templateValueJSONArray = new JSONArray();
		templateKeyJSONArray.put("-1");
		String tempName = " --" + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesttemplate.selecttemplate") + "-- " ;
		templateValueJSONArray.put(tempName);
		if(templateList != null)
		{
			Iterator iter = templateList.iterator();
			while(iter.hasNext()){
				ServiceOffering soItem = (ServiceOffering)iter.next();
				String tName = soItem.getName();
				String tId=soItem.getId().toString();
				templateKeyJSONArray.put(tId);
				templateValueJSONArray.put(tName);
			}
		}
		templateJSON.put("tempKeys",templateKeyJSONArray);
		templateJSON.put("tempValues",templateValueJSONArray);
		logger.log(Level.FINE,"templateJSON :: "+templateJSON);
		response.setHeader("Content-Type", "text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		out.println(templateJSON.toString());
		out.close();
	
	}

	/**
	 * Recomputes the resource order for the chosen view, reorders the service's resources to
	 * match, and forwards to the JSP with both results as request attributes; forwarding requires
	 * that nothing has been committed to the response yet.
	 */
	private void toggleResourceView(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String viewType = request.getParameter("viewType");
		String resOrder = request.getParameter("resOrder");
		String serviceId = request.getParameter("serviceId");
		logger.log(Level.FINE,"toggleResourceView viewType::{0} serviceId:: {1} resOrder:: {2}",new Object[]{viewType,serviceId,resOrder});
		JSONArray outputResource = ServiceCatalogUtil.getInstance().handleResourceViewToggling(viewType,resOrder);
		JSONObject serviceResources = ServiceCatalogUtil.getInstance().getServiceResources(Long.parseLong(serviceId));
		JSONObject serviceResourcesNew = ServiceCatalogUtil.getInstance().reorderServiceResourcesJSON(serviceResources,outputResource,viewType);
		request.setAttribute("newViewType",viewType);
		request.setAttribute("SERVICE_RESOURCES",serviceResourcesNew);
		request.getRequestDispatcher("/setup/ServiceResourceView.jsp").forward(request, response);
	}

	/**
	 * Sends one additional field's stored definition as JSON for the edit dialog, or a failure
	 * object when no ColumnAliases row is found.
	 */
	private void editUDF(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		response.setHeader("Content-Type", "text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		String columnAliasIDStr = request.getParameter("columnAliasID");
		Vector pickListData = new Vector();
		DataObject columnAliasDO = DynamicColumnUtil.getInstance().getColumnAliasesDO(columnAliasIDStr);
		Row columnAliasRow = columnAliasDO.getRow("ColumnAliases");
		if(columnAliasRow != null)
		{	
			Long columnAliasID = (Long) columnAliasRow.get("COLUMNALIASESID");
			String fieldType = (String)columnAliasRow.get("FIELD_TYPE");
			String columnName = (String)columnAliasRow.get("COLUMNNAME");
			String tableName = (String)columnAliasRow.get("TABLENAME");
			String desc = (String)columnAliasRow.get("COLUMNDESC");
			String default_value = (String)columnAliasRow.get("DEFAULT_VALUE");
			String aliasName = (String)columnAliasRow.get("ALIASNAME");
			int length = (Integer)columnAliasRow.get("FIXED_LENGTH");
			Boolean only_numbers = (Boolean)columnAliasRow.get("ONLY_NUMERIC");
			Boolean isCommon = (Boolean)columnAliasRow.get("IS_COMMON");

			//Java data type of the UDF Field 
			String dataType ="CHAR";
			// Maps the stored field type to a data type label: "Numeric Field" gives LONG,
			// "Date/Time Field" DATE, "Decimal Field" DOUBLE, and anything else, "Pick List"
			// included, CHAR.
			if(fieldType.equals("Numeric Field"))
			{
				dataType = "LONG";
			}
			else if(fieldType.equals("Date/Time Field"))
			{
				dataType = "DATE";
			}
			else if(fieldType.equals("Decimal Field"))
			{
				dataType = "DOUBLE";
			}

			// Pick-list values are loaded by this field's table and column name, the same pair
			// used when they were inserted.
			if(fieldType.equals("Pick List"))
			{
				Criteria UDFPickListCriteria = new Criteria(new Column("UDF_PickListValues","TABLENAME"),tableName,0);
				UDFPickListCriteria = UDFPickListCriteria.and(new Criteria(new Column("UDF_PickListValues","COLUMNNAME"),columnName,0));
				pickListData = DBUtilities.getInstance().getResultVector("UDF_PickListValues",UDFPickListCriteria,"VALUE");
				default_value = (String)columnAliasRow.get("DEFAULT_VALUE");
			}
			JSONObject json = new JSONObject();
			json.put("aliasName",aliasName);
			json.put("desc",desc);
			json.put("default_value",default_value);
			json.put("fieldType",fieldType);
			json.put("columnAliasID",columnAliasID);
			json.put("dataType",dataType);
			json.put("pickListData",pickListData);
			json.put("length",length);
			json.put("only_numbers",only_numbers);
			json.put("isCommon",isCommon);
			
			logger.log(Level.FINE,"UDF details : {0}",json.toString());
			out.print(json.toString());
		}
		else
		{
			out.print("{status: 'failure'}");	
		}
	}

	private void getUDFCount(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		PrintWriter out = response.getWriter();
		JSONObject fieldCount = DynamicColumnUtil.getInstance().getReqAdditionalFieldCount();
		out.println(fieldCount.toString());
	}

	/**
	 * Updates an incident additional field. It rejects a name that is taken; inside a transaction
	 * it clears the field's pick-list values, drops template rules tied to a renamed or no longer
	 * common field, saves the ColumnAliases row and re-inserts pick-list values. A system log
	 * entry records the outcome.
	 */
	private void updateUDF(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		PrintWriter out = response.getWriter();
		String cause = "Not Defined";
		StringBuffer errMsg = new StringBuffer();
		String module = request.getParameter("module");
		try
		{
  
			String columnAliasIDStr = request.getParameter("columnAliasID");
			// The pick-list rows deleted and re-inserted here are always looked up under
			// WorkOrder_Fields.
			String tableName = "WorkOrder_Fields";
			if((columnAliasIDStr != null) && (module!=null))
			{
				request.setAttribute("module",module);
				DataObject columnAliasDO = DynamicColumnUtil.getInstance().getColumnAliasesDO(columnAliasIDStr);
				Row columnAliasRow = columnAliasDO.getRow("ColumnAliases");	
				if(columnAliasRow != null)
				{
					String columnName = (String)columnAliasRow.get("COLUMNNAME");
					String oldAliasName =(String) columnAliasRow.get("ALIASNAME");
					String oldFieldType =  (String)columnAliasRow.get("FIELD_TYPE");
					Boolean oldCommon = (Boolean)columnAliasRow.get("IS_COMMON");
					if(oldFieldType == null) { oldFieldType = "";} 
					String oldDefaultVal = (String)columnAliasRow.get("DEFAULT_VALUE");
					if(oldDefaultVal == null){ oldDefaultVal = "";}
					String oldDesc = (String)columnAliasRow.get("COLUMNDESC");
					if(oldDesc == null){ oldDesc = "";}
					Criteria udfPickListDeleteCriteria = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),columnName,0);
					udfPickListDeleteCriteria = udfPickListDeleteCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues","TABLENAME"),tableName,0));
					String aliasName =  checkJSONString(request.getParameter("aliasName"));
					aliasName = aliasName.trim();
					String fieldType = request.getParameter("type");
					String defaultValue = checkJSONString(request.getParameter("defaultValue"));
					String desc = checkJSONString(request.getParameter("description"));
					String lengthStr = request.getParameter("length");
					String only_numbers = request.getParameter("only_numbers");
					String isCommon= request.getParameter("isCommon");
					int length = 0 ;
					try
					{
						length = Integer.parseInt(lengthStr);
					}
					catch(NumberFormatException nfe)
					{
						logger.log(Level.WARNING,"Error while converting {0} to integer",lengthStr);
					}
					errMsg.append("field name - "+aliasName);
					errMsg.append("\n field type - "+fieldType);
					errMsg.append("\n description - "+desc);
					// The default value is mentioned in the log only when it changed and is
					// non-empty.
					if(!oldDefaultVal.equals(defaultValue) && !"".equals(defaultValue))
					{
						errMsg.append("\n default value - "+defaultValue);
					}
					errMsg.append("\n updated.");
					boolean nameAvailable = true;


					// An unchanged name is checked with false as the third argument and a renamed
					// one with true, so keeping a field's own name can pass the check.
					if(oldAliasName.equals(aliasName))
					{
						nameAvailable = WOTemplateUtil.getInstance().checkIncidentUDFNameAvailability(aliasName,Boolean.parseBoolean(isCommon),false);
					}
					else
					{
						nameAvailable = WOTemplateUtil.getInstance().checkIncidentUDFNameAvailability(aliasName,Boolean.parseBoolean(isCommon),true);
					}
					if(!nameAvailable)
					{
						String errMsgStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
						errMsgStr = DBUtilities.getEscapedString(errMsgStr);
						out.println("{'status': 'failure', 'message': '"+errMsgStr+"'}"); 
						return;
					}
					columnAliasRow.set("ALIASNAME",aliasName);
					columnAliasRow.set("FIELD_TYPE",fieldType);
					if(desc != null)						//COLUMNDESC
					{
						columnAliasRow.set("COLUMNDESC",desc.trim());
					}
					else
					{
						columnAliasRow.set("COLUMNDESC","");
					}
					if(defaultValue != null)						//DEFAULT_VALUE
					{
						columnAliasRow.set("DEFAULT_VALUE",defaultValue.trim());
					}
					else
					{
						columnAliasRow.set("DEFAULT_VALUE",null);
					}
					// A missing or non-numeric length parses to 0 and is stored as -1.
					if(length != 0)
					{
						columnAliasRow.set("FIXED_LENGTH",length);
					}
					else
					{
						columnAliasRow.set("FIXED_LENGTH",new Integer(-1));
					}
					// Boolean.valueOf treats a missing value as false.
					columnAliasRow.set("ONLY_NUMERIC",Boolean.valueOf(only_numbers));
					columnAliasRow.set("IS_COMMON",Boolean.valueOf(isCommon));
					// The transaction spans the pick-list delete, rule cleanup, row update and
					// re-insert; both catch blocks roll it back.
					ResourcesUtil.getInstance().getUserTransaction().begin();

					//DELETING UDF PICKLIST VALUES
					logger.log(Level.INFO,"udfPickListDeleteCriteria :::::: "+udfPickListDeleteCriteria );
					ResourcesUtil.getInstance().getPersistenceRemote().delete(udfPickListDeleteCriteria);
					ArrayList fieldList = new ArrayList();
					fieldList.add(columnName);
					// A rename invalidates rules that refer to the field in incident templates,
					// and in service templates as well when the field is common.
					if(!oldAliasName.equals(aliasName)){
                                		 WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("INCIDENT",null,fieldList);
                                		 if(isCommon.equals("true")){
                          				  WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("SERVICE",null,fieldList);
						 }
                        		}
					// A field that was common and is now not loses its rules in service templates.
					if(oldCommon && (isCommon.equals("false"))){
						  WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("SERVICE",null,fieldList);
					 }
					columnAliasDO.updateRow(columnAliasRow);				
					ResourcesUtil.getInstance().getPersistenceRemote().update(columnAliasDO);
					// New pick-list values are the keys of the posted JSON object, as in addUdf.
					if(fieldType.equals("Pick List"))
					{
						String picklistStr = checkJSONString(request.getParameter("pickUpList"));
						JSONObject pickList = new JSONObject(picklistStr);
						Vector pickValues = new Vector();
						if(pickList.length() > 0)
						{
							for(Iterator values = pickList.keys(); values.hasNext();)
							{
								pickValues.add((String)values.next());
							}
						}   
						//INSERTING PICKLIST VALUES 
						DynamicColumnUtil.getInstance().insertPickListRecord(pickValues,tableName,columnName);						
					}
					ResourcesUtil.getInstance().getUserTransaction().commit();
					ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")));
					out.print("{status: 'success' , mode :'update' }");
					out.close();
				}
			}	 
		}
		catch (ServiceDeskException sde)
		{
			ServiceDeskUtil.rollback("Exception while rolling back transaction, update Additional Field.");
			logger.log(Level.INFO, "ServiceDeskException while updating the Incident Additionsl Field", sde);
			cause = sde.toString();
		}
		catch(Exception e)
		{
			ServiceDeskUtil.rollback("Exception while rolling back transaction, update Additional Field.");
			logger.log(Level.SEVERE, " Exception while setting the Request Additional Fields Value."+e);
			e.printStackTrace();
			ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")),true);
			cause = e.toString();
		}
		// Reached after success, after either catch, and when columnAliasID or module is missing;
		// the duplicate-name return skips it. cause stays "Not Defined" when nothing failed.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin"," Incident - Additional Fileds", errMsg.toString(), cause,2,2);

	}
	/**
	 * Deletes an additional field's column under the shared lock and writes no response body; the
	 * outcome goes into request attributes, success or failure messages and a system log entry.
	 */
	private void deleteUDF(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		int typeInfo = 1;
		String cause = "Not Defined";
		String columnAliasIDStr = null;
		String module = null;
		String errorType = "Success";
		String aliasName = null;
		try
		{
			columnAliasIDStr = request.getParameter("columnAliasID");
			DataObject columnAliasDo = DynamicColumnUtil.getInstance().getColumnAliasesDO(columnAliasIDStr);
			// The alias name is read before deletion so the log entry can still name the field.
			if(!columnAliasDo.isEmpty())
			{
				Row columnAliasRow = columnAliasDo.getRow("ColumnAliases");
				aliasName = (String)columnAliasRow.get("ALIASNAME");
			}
			module = request.getParameter("module");
			synchronized(syncUDFActions)
			{
				DynamicColumnUtil.getInstance().deleteUDFColumn(module,new Long(columnAliasIDStr));
				// typeInfo becomes 2 only after deleteUDFColumn returns, so it selects both the
				// log text and the level passed to populateSystemLog.
				typeInfo = 2;
			}
			logger.log(Level.INFO, "Column deleted successfully ");
			ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")));
		}
		catch(Exception e)
		{
			cause = e.toString();
			errorType = "Exception";
			logger.log(Level.SEVERE, "Column cannot be deleted "+e);
			ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")),true);
		}
		request.setAttribute("errorType",errorType);
		request.setAttribute("module",module);
		String logMsg;
		if(typeInfo == 1)
		{
			logMsg = "Error while deleting Incident - Additional Field";         //No i18n
		}
		else
		{
			logMsg = "Incident Request - Additional Field "+aliasName+" deleted";         //No i18n
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Incident Request - Additional Fields",logMsg,"probCause",typeInfo,3); //No i18n
	}
	/**
	 * Renders a project view to PDF by running the bundled phantomjs executable on ExportAsPDF.js.
	 * The arguments are the session ID, a localhost URL for the view, an output file name, the
	 * page size and proxy options. After the process ends, the PDF is sent as an attachment, and a
	 * pdfExport cookie is set for the client to notice.
	 */
	private void ExportAsPDF(HttpServletRequest request,HttpServletResponse response) throws Exception
	{

		try {


			String userHome = SDDataManager.getInstance().getRootDir();
			String phantomLocation = userHome + "server" + File.separator + "default" + File.separator + "lib" + File.separator + "phantomjs" + File.separator;

			File directory = new File(phantomLocation);
			directory.listFiles();

			// An os.name containing "win" selects the winphantomjs folder; anything else uses
			// linphantomjs.
			phantomLocation += ((System.getProperty("os.name").toLowerCase().indexOf("win") >= 0)?"winphantomjs":"linphantomjs") + File.separator;

			String jsFileLocation = SDDataManager.getInstance().getRootDir() + "applications" + File.separator + "extracted" + File.separator + "AdventNetServiceDesk.eear" + File.separator + "AdventNetServiceDeskWC.ear" + File.separator + "AdventNetServiceDesk.war" + File.separator + "scripts" + File.separator;
			File dir = new File(phantomLocation);
			String timeLapse = request.getParameter("timeLapse");
			File phantomFile = new File(phantomLocation + "phantomjs");
			// Marks the binary executable before launch, since execution permission on the bundled
			// file cannot be assumed.
			phantomFile.setExecutable(true);
			// A missing page width or height is passed as "0".
			String pagewidth = (request.getParameter("pagewidth") != null) ? request.getParameter("pagewidth") : "0";
			String pageheight = (request.getParameter("pageheight") != null) ? request.getParameter("pageheight") : "0";

			//proxy 
			ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
			// Without proxy settings both options are empty strings, but they are still passed as
			// positional arguments.
			String proxyDetails = proxyForm.isEmpty() ? "" : " --proxy=" + proxyForm.getProxyHost() + ":" + proxyForm.getProxyPort();
			String proxyAuth = proxyForm.isEmpty() ? "" : " --proxy-auth=" + proxyForm.getProxyUserName() + ":" + proxyForm.getProxyPassword();

			// The session must hold JSESSIONIDSSO, or toString() throws and the export stops in
			// the catch below.
			String command[] = {phantomLocation + "phantomjs", jsFileLocation + "ExportAsPDF.js", request.getSession().getId(), getURLForView(request), "ProjectGanttView" + HdServiceDeskUtil.getInstance().getUserId().toString() + ".pdf", "localhost", timeLapse, pagewidth, pageheight, request.getSession().getAttribute("JSESSIONIDSSO").toString(), proxyDetails, proxyAuth};
			Process pr = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();

			BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));

			String line = null;
			// Reading until end of stream drains the merged stdout and stderr pipe, so the process
			// cannot block on a full buffer before waitFor.
			while ((line = input.readLine()) != null) {
				logger.log(Level.FINE, "In ExportAsPDF Module: " + line);
			}

			input.close();
			pr.getOutputStream().close();
			pr.waitFor();

			ReportRequestHandler rrHandler = new ReportRequestHandler();

			String fileName = getExportPDFName(request.getParameter("exportPDFFrom"));

			if (fileName == null) {
				fileName = "ProjectGanttView";
			}

			// The file on disk is always named from ProjectGanttView plus the user ID; only the
			// download name follows the view, e.g. TaskDependencies for user 7 reads
			// ProjectGanttView7.pdf and sends it as TaskDependenciesMap7.pdf.
			fileName = fileName + HdServiceDeskUtil.getInstance().getUserId().toString() + ".pdf";
			Cookie pdfExportCookie = new Cookie("pdfExport", "success");
			pdfExportCookie.setMaxAge(999999);
			pdfExportCookie.setPath("/"); 
			response.addCookie(pdfExportCookie);
			rrHandler.sendAttachement(phantomLocation + "ProjectGanttView" + HdServiceDeskUtil.getInstance().getUserId().toString() + ".pdf", request, response, fileName);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while exporting PDF.", e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * A null or unknown source returns null, which the caller replaces with ProjectGanttView.
	 */
	private String getExportPDFName(String exportFrom) throws Exception {
		Map exportFrom_ExportName = new HashMap();
		exportFrom_ExportName.put("TaskDependencies", "TaskDependenciesMap");
		exportFrom_ExportName.put("ProjectOverView", "ProjectOverviewMap");
		exportFrom_ExportName.put("ProjectGanttView", "ProjectGanttView");
		return (String) exportFrom_ExportName.get(exportFrom);
	}
	/**
	 * ProjectOverView and TaskDependencies share the DependencyMap URL. module and entityid are
	 * URL-encoded, and String.valueOf turns a missing one into the text "null". A missing or
	 * unrecognized exportPDFFrom ends in a NullPointerException, since Hashtable rejects null keys
	 * and an unknown key returns null.
	 */
	private String getURLForView(HttpServletRequest request) throws Exception {
		Hashtable viewURLMapping = new Hashtable();
		String exportFrom = request.getParameter("exportPDFFrom");
		if(("ProjectOverView".equals(exportFrom)) || ("TaskDependencies".equals(exportFrom)) ){
			exportFrom = "DependencyMap";
		}
		viewURLMapping.put("ProjectGanttView", ServiceDeskUtil.getInstance().getScheme() + "://localhost:" + ServiceDeskUtil.getInstance().getPort() + "/GanttAction.do?requestFrom=exportPDF");
		viewURLMapping.put("DependencyMap", ServiceDeskUtil.getInstance().getScheme() + "://localhost:" + ServiceDeskUtil.getInstance().getPort() + "/TaskDependencies.do?module=" + URLEncoder.encode(String.valueOf(request.getParameter("module")), "UTF-8") + "&entityid=" + URLEncoder.encode(String.valueOf(request.getParameter("entityid")), "UTF-8") + "&requestFrom=exportPDF");

		return viewURLMapping.get(exportFrom).toString();
	}
}
