/*
 * Serves AJAX calls from the help desk UI. init maps each command name to a number, and doGet and
 * doPost look up the request's command parameter and switch on that number to one handler. Each
 * handler reads request parameters, calls a singleton utility and writes a small XML, JSON-like or
 * plain-text body. GET and POST accept different command sets, and a GET with no known command
 * falls back to technician, asset or product lookups chosen by which parameter is present.
 * Additional-field handlers for modules other than Incident are built by reflection and called by
 * method name. Handler failures are mostly caught and logged, so clients often see a failure
 * object or an empty body rather than an error status.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.client.components.table.web.TablePersonalizationUtil;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.reports.action.ReportRequestHandler;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldDetails;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldHandler;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.servicecatalog.ServiceOffering;
import com.calvodex.servicedesk.setup.form.SCatalogTemplateForm;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.zrmeinteg.modeler.DataModeler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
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
 * Servlet that handles most of the AJAX Request and Commands.
 *
 */

public class HdClientUtilServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(HdClientUtilServlet.class.getName());
    /**
     * Lock shared by addUdf and deleteUDF, so that a name check plus column creation, or a column
     * deletion, runs one at a time across requests. Because it is a static, interned literal, the
     * same monitor is used by every servlet instance and by any other code that synchronizes on an
     * equal literal.
     */
    private static String syncUDFActions = "Sync";/*Synchronizing variable*/

     /**
      * Maps a command name to a numeric case code. It is filled once in init and only read
      * afterwards. A name absent from the map makes the lookup return null, so doPost does nothing
      * and doGet uses its parameter fallback. The codes must match the case labels in doGet and
      * doPost.
      */
     private Map queries;

     /**
      * The container calls this once before any request, so queries is ready when doGet or doPost
      * run. The numbers are only switch labels: 23 and 32 are registered out of numeric order,
      * which does not matter because lookup is by name.
      */
     public void init() throws ServletException {
        super.init();
        queries = new HashMap();
        queries.put("getWOAssets",new Integer(1));
        queries.put("deleteWOTemplateTasks",new Integer(2));
        queries.put("saveTemplate",new Integer(3));
        queries.put("updateTemplate",new Integer(4));
        queries.put("addUdf",new Integer(5));
        queries.put("addQuestion",new Integer(6));
        queries.put("addResource",new Integer(7));
        queries.put("getQuestionDetails",new Integer(8));
        queries.put("deleteResource",new Integer(9));
        queries.put("getProductInfo",new Integer(10));
        queries.put("checkServiceUDFName",new Integer(11));
        queries.put("copyTemplate",new Integer(12));
        queries.put("getSCTemplateDetails",new Integer(13));
        queries.put("toggleResourceView",new Integer(14));
        queries.put("editUDF",new Integer(15));
        queries.put("getUDFCount",new Integer(16));
        queries.put("updateUDF",new Integer(17));
        queries.put("deleteUDF",new Integer(18));
        queries.put("ExportAsPDF",new Integer(19));
        queries.put("getTechTimerDetails", new Integer(20));
        queries.put("stopTechTimer", new Integer(21));
        queries.put("fetchWorkingTechnicians",new Integer(22));
        queries.put("getTemplateRoles",new Integer(24));
        queries.put("updateTemplateRoles",new Integer(25));
        queries.put("getWorklogDetails",new Integer(23));
        queries.put("getTemplateDCMenus",new Integer(26));
        queries.put("updateTemplateDcMenus",new Integer(27));
        queries.put("getReportJson",new Integer(28));
        queries.put("getShareDetails",new Integer(29));
        queries.put("getFilteredViews",new Integer(32));
        queries.put("updateColumnWidth",new Integer(30));
        queries.put("getListColumns",new Integer(31));
        queries.put("uploadContentToFile",new Integer(33));



    }

    /**
     * Processes HTTP <code>GET</code> requests.
     * @param request servlet request
     * @param response servlet response
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Everything runs inside one try. A non-numeric siteID, a handler exception or a
        // reflection failure is printed to standard error, and the client gets whatever was
        // written before the failure, often nothing.
        try{
            String commandStr = request.getParameter("command");
            String group = request.getParameter("group"); //get the group ID
            String colList = request.getParameter("colList");
            Long siteID = null;
            // siteID is parsed only when it is present and is not the text null in any case. For
            // example, siteID=7 gives 7L, siteID=NULL leaves it null, and siteID=abc throws
            // NumberFormatException into the outer catch.
            if(request.getParameter("siteID")!=null && !"null".equalsIgnoreCase(request.getParameter("siteID"))){
                siteID= new Long(request.getParameter("siteID"));  //get the site ID
            }
            String componentTypeId = request.getParameter("componentTypeId"); //get the component type ID
            String productTypeId = request.getParameter("productTypeId"); //get the product type ID
            logger.log(Level.FINE,"HdClientUtilServlet >>> {Group:"+group+"  componentTypeId:"+componentTypeId+"}    productTypeId:"+productTypeId);
            // The lookup is by exact, case-sensitive command name: command=getWOAssets yields 1,
            // while command=getwoassets yields null and goes to the fallback.
            Object test = queries.get(commandStr); //get the command parameter from the request

            if( test != null ){
                int testCase = Integer.parseInt(test.toString());

                logger.log(Level.FINE,"testCase is "+testCase);
                // GET wires only codes 1, 2, 8, 10, 11, 20 to 23, 26 to 29, 31 and 32. A
                // registered code without a case here, such as 3 for saveTemplate, falls through
                // the switch and writes nothing.
                switch(testCase){
                    case 1:
                        getWOAssets(request, response);
                        break;
                    case 2:
                        deleteWOTemplateTasks(request, response);
                        break;
                    case 8: getQuestionDetails(request, response); break;
                    case 10: getProductInfo(request, response); break;
                    case 11: checkServiceUDFName(request, response); break;
                    case 20: getTechTimerDetails(request, response); break;
                    case 21: stopTechTimer(request, response); break;
                    case 22: fetchWorkingTechnicians(request, response); break;
                    case 23: getWorklogDetails(request, response); break;
                    case 26: getTemplateDCMenus(request, response);break;
                    case 27: updateTemplateDcMenus(request, response);break;
                    case 28: getReportAsJson(request, response);break;
                    case 29: getShareDetails(request, response);break;
                    case 31: getListColumns(request, response);break;
                    case 32: getFilteredViews(request, response);break;

                }
            }
            else
            {
                //other commands not part of the switch case are handled here
                if( (colList == null) || (colList.trim().equals("")) ){
                    if( (group != null) && (!(group.trim().equals(""))) ){
                        getGroupTechs(group, siteID, request, response);
                    }
                    else if((componentTypeId != null) && (!(componentTypeId.trim().equals("")))){
                        getComponentTypes(componentTypeId, request, response);
                    }
                    else if((productTypeId != null) && (!(productTypeId.trim().equals("")))){
                        getProductTypes(productTypeId, request, response); //multi-level combo box with component type and product name
                    }
                }
            }
        }catch(Exception e){

                e.printStackTrace();
        }
    }

    /**
     * Processes HTTP <code>POST</code> requests.
     * @param request servlet request
     * @param response servlet response
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        try{
            String commandStr = request.getParameter("command");
            // Every POST is logged at INFO, unlike doGet, which logs its parameters only at FINE.
            logger.log(Level.INFO, "in HdClientUtilServlet doPost command: " + commandStr);
            Object test = queries.get(commandStr);
            if( test != null ){
                int testCase = Integer.parseInt(test.toString());
                logger.log(Level.FINE,"testCase is "+testCase);
                // POST accepts the write commands 3 to 7, 9, 12 to 19, 24, 25, 30 and 33, plus the
                // shared codes 1, 2, 20 to 23, 26 and 27. Codes 8, 10, 11, 28, 29, 31 and 32 are
                // GET-only and fall through here without output.
                switch(testCase){
                    case 1:
                        getWOAssets(request, response);
                        break;
                    case 2:
                        deleteWOTemplateTasks(request, response);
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
                    case 9: deleteResource(request,response); break;
                    case 12: copyTemplate(request,response); break;
                    case 13: getSCTemplateDetails(request,response); break;
                    case 14: toggleResourceView(request,response); break;
                    case 15: editUDF(request,response) ; break;
                    case 16: getUDFCount(request,response) ; break;
                    case 17: updateUDF(request,response) ; break;
                    case 18: deleteUDF(request,response) ; break;
                    case 19: ExportAsPDF(request,response) ; break;
                    case 20: getTechTimerDetails(request, response); break;
                    case 21: stopTechTimer(request, response); break;
                    case 22: fetchWorkingTechnicians(request, response); break;
                    case 23: getWorklogDetails(request, response); break;
                    case 24: getTemplateRoles(request, response); break;
                    case 25: updateTemplateRoles(request, response); break;
                    case 26: getTemplateDCMenus(request, response);break;
                    case 27:updateTemplateDcMenus(request, response);break;
                    case 30: updateColumnWidth(request, response);break;
                    case 33:uploadContentToFile(request,response); break;
                }
            }
        }catch(Exception e){
            // Handler exceptions end up here and are logged at SEVERE, including those rethrown by
            // getTemplateRoles, updateTemplateRoles and updateTemplate's default-template guard.
            // No status code or body is added.
            logger.log(Level.SEVERE,"Exception occurred.",e);
        }
    }


    /**
     * Saves one column width for the current account. widthJson must be a JSON object such as
     * {"viewName":"v1","width":120,"name":"SUBJECT"}. width is read with getLong, so 120 or "120"
     * both give 120, and it is passed on as the text 120.
     */
    public void updateColumnWidth(HttpServletRequest request, HttpServletResponse response){
        String value=null;
        try{
            logger.log(Level.INFO," Action : updateColumnWidth ");
            String items = request.getParameter("widthJson");
            JSONObject widthJson = new JSONObject(items);
            String uniqueId = widthJson.getString("viewName");
            Long width = widthJson.getLong("width");
            String columnName = widthJson.getString("name");
            TablePersonalizationUtil.updateColumnWidthForUser(uniqueId, WebClientUtil.getAccountId(), columnName, width.toString());
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out=response.getWriter();
            // On success the body is empty, and the catch below writes nothing either.
            out.print(""); //not sending any message as of now
            out.close();
        }
        catch(Exception e){}
    }
    /**
     * Only users holding the SDAdmin role get any output; others receive an empty body. The saved
     * file is named after the module parameter with .html appended, so module=catalog gives
     * catalog.html. The text returned by SaveContent is sent back unchanged.
     */
    public void uploadContentToFile(HttpServletRequest request,HttpServletResponse response){
          String result = "";

          try {

           if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            String module = request.getParameter("module");
            String content = request.getParameter("content");
            String filename = module + ".html";
            result = SelfServiceUtil.getInstance().SaveContent(content, module, filename);
            PrintWriter out = response.getWriter();
            out.print(result);
            out.close();
           }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error Occured While Saving the Content of catalog Message By Admin "+e.getMessage() );
       }
     }
    /**
     * Returns a string from an XML document.
     * @param root Root element.
     * @return String
     * @throws Exception
     */
    public static String getString(Element root) throws Exception{        

        // Serializes only the subtree under root, with indentation, the xml output method and
        // ISO-8859-1 named as the encoding. Because the result goes to a Writer, the encoding
        // setting shapes the XML declaration while the characters stay in a Java string. The 32000
        // is only the writer's starting capacity; it grows past that.
        StringWriter strWriter = new StringWriter(32000);
        BufferedWriter writer = new BufferedWriter(strWriter);
        String encoding = "ISO-8859-1";
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(root);
        StreamResult result = new StreamResult(writer);
        Properties prop = new Properties();
        prop.put(OutputKeys.INDENT,"yes");
        prop.put(OutputKeys.ENCODING,encoding);
        prop.put(OutputKeys.METHOD,"xml");
        transformer.setOutputProperties(prop);
        transformer.transform(source, result);
        return strWriter.toString();
    }
    
    /**
     * Will return a string which can be easily entered in a JSON syntax
     * @param str
     */
    private String checkJSONString(String str) {
    	// Reverses the client's placeholder encoding by turning each @@name@@ token into its
    	// character; for example a@@ampersand@@b@@hash@@1 becomes a&b#1. replaceAll takes a regex,
    	// but @ and letters carry no regex meaning and the replacements contain no $ or backslash.
    	// A null argument throws NullPointerException, so every caller must pass a non-null
    	// string.
    	str = str.replaceAll("@@hash@@","#");
        str = str.replaceAll("@@ampersand@@","&");
        str = str.replaceAll("@@percentage@@","%");
        str = str.replaceAll("@@question@@","?");
        str = str.replaceAll("@@rightarrow@@",">");
        str = str.replaceAll("@@leftarrow@@","<");
				return str;
    }

    /**
     * Gets the workorder assets
     * @param request
     * @param response
     */
    private void getWOAssets(HttpServletRequest request, HttpServletResponse response) throws Exception{
            // The user or department lookups run only when deptasset or userasset is exactly the
            // text true; any other value counts as false.
            String deptasset = request.getParameter("deptasset"); //get the deptasset parameter from request
            String userasset = request.getParameter("userasset"); //get the userasset parameter from request
            String assetType = ((request.getParameter("assetType")));
            Long userID = null;
            Long deptID = null;

            Hashtable resourceHash = new Hashtable();

            if ("true".equals(deptasset) || "true".equals(userasset)) {
                    String userid = (request.getParameter("userid"));
                // A missing or non-numeric userid is logged and leaves userID null, so deptID also
                // stays null and the later department or user query receives null.
                try{
                    userID = new Long(userid);
                }catch(NumberFormatException nfe){
                    logger.log(Level.WARNING, nfe.getMessage());
                }
                logger.log(Level.FINE, "userid passed to servlet : " + userid);

                if (userID != null) {
                    deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
                }
                logger.log(Level.FINE, "user's ID:{0}  DeptID:{1}",new Object[]{userID,deptID});
            }


            // The reply document is AssetsForWorkOrder with a Description child first, followed by
            // one details node per asset added by buildXMLDoc.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document xmlDoc = builder.newDocument();
        Element rootNode = xmlDoc.createElement("AssetsForWorkOrder");
        Element descNode = xmlDoc.createElement("Description");
        rootNode.appendChild(descNode);

            //sending only the assets for the selected dept or user
            if("true".equals(deptasset)){
                resourceHash = AssetUtil.getInstance().getAssetsByDept(deptID);

                descNode.appendChild(xmlDoc.createTextNode("Assets Owned By Department"));
            }
            else if("true".equals(userasset)){
                String userName = request.getParameter("username");
                // User assets are returned only when the username parameter matches the name
                // stored for userID, ignoring case. On a mismatch the description is still set,
                // but the list is empty.
                if(userName!=null && userName.equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserName(userID))){
                    resourceHash = AssetUtil.getInstance().getAssetsByUser(userID);
                }
                descNode.appendChild(xmlDoc.createTextNode("Assets Owned By User"));
            }
            //if a certain componentType is selected sending only assets for that type
            else if((assetType!=null)&&(!(assetType.equals("")))){
                // assetType 0 means every asset. Any other value must be a numeric component type
                // id such as 12; a non-numeric one throws NumberFormatException up to doGet or
                // doPost.
                if(assetType.equals("0")){
                    resourceHash = AssetUtil.getInstance().getAllAssets();
                }
                else{
                    resourceHash = AssetUtil.getInstance().getAllAssetsByComponentType(new Long(assetType));
                }
                descNode.appendChild(xmlDoc.createTextNode("Assets By Type"));
            }

            logger.log(Level.INFO,"---->>>>> no of resources : {0} ",resourceHash.size());

            // The map returned by getSortedHash, not resourceHash itself, fixes the order of the
            // details nodes in the reply.
            Map hm = HdServiceDeskUtil.getInstance().getSortedHash(resourceHash); //sorting the hashtable by resource name
            rootNode = buildXMLDoc(hm, xmlDoc, rootNode);
            sendXMLResponse(response, rootNode);
    }

    /**
     * Creates a request, service or change template from the posted fields. It answers with a
     * single-quoted object literal such as {status: 'success', id: '301', showToReq: 'true' }. The
     * session must hold userID as a Long; otherwise the toString call throws before the try, and
     * the exception reaches doPost's catch with no body written.
     */
    protected void saveTemplate(HttpServletRequest request,HttpServletResponse response) throws Exception{

        PrintWriter out = response.getWriter();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);

        String templateName = request.getParameter("templateName");
        String tempComment = request.getParameter("templateComment");
        String showToReqStr = request.getParameter("showToReq");
        String resolution = request.getParameter("resolution");
        String jsonString = request.getParameter("allFields");
        String templateType = request.getParameter("templateType");
        if ("ChangeTemplate".equals(templateType) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            String message=bnd.getString("sdp.change.license.error");
              out.print("{status :'failure',msg:'"+ message+"'}");
        }

        String emergency = request.getParameter("isEmergency");
		String defaulttemp =request.getParameter("isDefault");
		String wfid  = request.getParameter("wfid");
		Boolean isEmergency = false;
		// Boolean.valueOf treats only a case-insensitive true as true, so a missing isEmergency or
		// isDefault gives false. isRetrospective is never read from the request and stays false
		// for change templates.
		isEmergency = Boolean.valueOf(emergency);
		Boolean isDefault =false;
		isDefault = Boolean.valueOf(defaulttemp);
		Boolean isRetrospective =false;

        String[] selectedUserGroups = request.getParameterValues("selectedUserGroups");
        String[] selectedGroups = request.getParameterValues("selectedGroups");
        
        // Placeholder tokens are decoded before use. A null templateName or templateComment throws
        // here, outside the try.
        templateName = checkJSONString(templateName);
        tempComment = checkJSONString(tempComment);

        // The literal text null sent by the client is kept and not decoded, and the RESOLUTION
        // field later receives that same value.
        if(resolution != null && !resolution.equals("null")){
	        resolution = checkJSONString(resolution);
        }

        Boolean showToReq = false;
        // new Boolean parses like Boolean.valueOf: True or TRUE give true, and a missing showToReq
        // gives false.
        showToReq = new Boolean(showToReqStr);

        Long userID = (Long)request.getSession().getAttribute("userID");

        // fromService selects the service catalog path and also the form class. The later cast to
        // SCatalogTemplateForm depends on the two staying in step.
        boolean fromService = "true".equalsIgnoreCase(request.getParameter("fromService"));//reusing Template Code Here for Service Request

        RequestTemplateForm form = fromService ? new SCatalogTemplateForm() : new RequestTemplateForm();

        form.setTemplateName(templateName) ;
		form.setTempComments(tempComment);
		form.setShowToRequester(showToReq);
		form.setCreatedByID(userID.toString());

        jsonString = checkJSONString(jsonString);

        logger.log(Level.INFO,"jsonString for template: {0} is \n {1}",new Object[]{templateName, jsonString});

        ArrayList fieldList = new ArrayList();
        JSONObject jsonObject = null;

        try{
            jsonObject = new JSONObject(jsonString);
            // Each top-level key of allFields names one field, and its value is the JSON object
            // wrapped by FieldDetail. Keys containing Dumm, such as Dummy1, are skipped, so
            // {"SUBJECT":{...},"Dummy1":{...}} yields one FieldDetail. Fields are added in the
            // order JSONObject.keys returns them.
            Iterator fields = jsonObject.keys();

            while(fields.hasNext()){
                String fldName = fields.next().toString();
                if(fldName.indexOf("Dumm") < 0) { // valid field
                    FieldDetail fd = new FieldDetail(jsonObject.getJSONObject(fldName));
                    // The RESOLUTION field's value is replaced by the separately posted resolution
                    // text, which may be null.
                    if("RESOLUTION".equals(fd.getName())){
                        fd.setValue(resolution);
                    }
                    fieldList.add(fd);
                }
            }

            Long tid = null;
            if(fromService){
                SCatalogTemplateForm sform = (SCatalogTemplateForm)form;
                String[] selApproversForStageOne = request.getParameterValues("selectedApproversForStageOne");
                String[] selApproversForStageTwo = request.getParameterValues("selectedApproversForStageTwo");
                String[] selApproversForStageThree=request.getParameterValues("selectedApproversForStageThree");
                String[] selApproversForStageFour=request.getParameterValues("selectedApproversForStageFour");
                String[] selApproversForStageFive=request.getParameterValues("selectedApproversForStageFive");
                String[] selImageList = request.getParameterValues("INLINEIMAGES");
                // getRealPath("/") gives the web application's directory on disk; the form
                // receives it together with the posted inline image names.
                String selFilePath = request.getRealPath("/");
                String serviceIdStr = request.getParameter("serviceId");
                String slaIdStr = request.getParameter("slaID");
                String cost = request.getParameter("cost");
                String costDescription = request.getParameter("costDesc"); //No I18n
                String autoApproval = request.getParameter("autoApproval");
                String allShouldApprove = request.getParameter("allShouldApprove");
                String firstResponse = request.getParameter("firstResponse");
                String assignTechIfApproved = request.getParameter("assignTechIfApproved");


                sform.setShowToRequester(showToReq);
                sform.setImageList(selImageList);
                sform.setFilePath(selFilePath);
                // Each of these flags is true only for the exact lowercase text true. This differs
                // from the Boolean.valueOf parsing above, so True counts as false here.
                if("true".equals(allShouldApprove)){
                    sform.setAllShouldApprove(true);
                }else{
                    sform.setAllShouldApprove(false);
                }

                if("true".equals(firstResponse)){
                    sform.setFirstResponse(true);
                }else{
                    sform.setFirstResponse(false);
                }
                if("true".equals(autoApproval)){
                    sform.setAutoApproval(true);
                }else{
                    sform.setAutoApproval(false);
                }
                if("true".equals(assignTechIfApproved)){
                    sform.setAssignTechIfApproved(true);
                }else{
                    sform.setAssignTechIfApproved(false);
                }
                Long serviceId = null;
                // A missing serviceId, or the text null in any case, leaves the form without a
                // service and is only logged. A non-numeric value throws NumberFormatException
                // into the generic catch, and the reply carries its message.
                if((serviceIdStr!=null) && (!(serviceIdStr.equalsIgnoreCase("null")))){
                    sform.setServiceID(serviceIdStr);
                    serviceId = new Long(serviceIdStr);
                }else{
                    logger.log(Level.SEVERE,"WARNING: service template without parent service");
                }

                Long slaID = null;
                // slaID must also be non-empty before it is stored and parsed; for example, slaID=
                // with no value leaves no SLA on the form.
                if((slaIdStr!=null) && !("".equals(slaIdStr)) && (!(slaIdStr.equalsIgnoreCase("null")))){
                    sform.setServiceSlaID(slaIdStr);
                    slaID = new Long(slaIdStr);
                }
                // An approver stage is set only when its parameter exists, so an absent stage is
                // left as the form holds it.
                if(selApproversForStageOne!=null){
                    sform.setSelectedApproversForStageOne(selApproversForStageOne);
                }
                if(selApproversForStageTwo!=null){
                    sform.setSelectedApproversForStageTwo(selApproversForStageTwo);
                }
                if(selApproversForStageThree!=null){
                    sform.setSelectedApproversForStageThree(selApproversForStageThree);
                }
                if(selApproversForStageFour!=null){
                    sform.setSelectedApproversForStageFour(selApproversForStageFour);
                }
                if(selApproversForStageFive!=null){
                    sform.setSelectedApproversForStageFive(selApproversForStageFive);
                }

                sform.setCostDescription(costDescription); //No I18n
                // Double.parseDouble only checks the value. 12.50 passes and is stored as the text
                // 12.50, while abc, or a missing cost that makes parseDouble throw
                // NullPointerException, is replaced by 0.
                try{
                    Double.parseDouble(cost);
                }catch(Exception e){
                    cost = "0";//No I18n
                }
                sform.setTotalServiceCost(cost);


                if(selectedUserGroups!=null){ form.setSelectedUserGroupsId(selectedUserGroups); }
                if(selectedGroups!=null){ form.setSelectedGroupsId(selectedGroups); }
                // addRequestTemplate returns the new template id or null; null becomes a failure
                // reply below.
                tid = ServiceTemplateUtil.getInstance().addRequestTemplate(sform,fieldList);
            }
            else if(templateType!=null && templateType.equals("ChangeTemplate")){
				// Change templates take the inline image names and the disk path directly from the
				// request rather than from a form.
				tid = AccessTheChange.getInstance().addChangeTemplate(templateName, tempComment,isEmergency,isDefault,isRetrospective,userID,fieldList,wfid, request.getParameterValues("INLINEIMAGES"), request.getRealPath("/"));
                // When duplicate is true, the rules of originalTid are copied onto the newly
                // created tid under the CHANGE module. A missing or non-numeric originalTid throws
                // NumberFormatException into the generic catch.
                Boolean duplicate =   Boolean.valueOf(request.getParameter("duplicate"));
                if(duplicate){
                   Long originalTid = Long.valueOf(request.getParameter("originalTid"));
                   WOTemplateUtil.getInstance().CopyAllRulesToTemplates(originalTid, tid , "CHANGE");
                }
            }else{
                tid = WOTemplateUtil.getInstance().addRequestTemplate(templateName,tempComment,showToReq,selectedUserGroups,selectedGroups,userID,fieldList, request.getParameterValues("INLINEIMAGES"), request.getRealPath("/"));
            }
			// createdTemplateId and, on success, tempid are request attributes, visible only to
			// code that runs later on this same request.
			request.setAttribute("createdTemplateId", tid);

            // An id of exactly 1001 is read as a duplicate-name signal rather than a real id and
            // gives the Dup Name reply. 1001 is also the DataAccessException error code handled
            // below for the same case.
            if((tid != null) && (tid.longValue() == 1001L)){
                //duplicate template name
                out.print("{status :'failure', message: 'Dup Name'}");
            }
            else {
                if(tid != null){
                    out.print("{status: 'success', id: '"+tid+"', showToReq: '"+showToReq+"' }");//No I18N
                    request.setAttribute("tempid",tid);
                }else{
                    out.print("{status :'failure'}");
                }
            }
            out.close();
        }
        catch(DataAccessException dae){
            logger.log(Level.SEVERE,"Exception occured while addeing the template ",dae.getCause());
            if(dae.getErrorCode() == 1001) {//unique constraint violation
                //duplicate template name
                out.print("{status :'failure', message: 'Dup Name'}");
                out.close();
            }
            else{
                out.print("{status :'failure'}");
                out.close();
            }
        }
        catch(JSONException pe){
            logger.log(Level.SEVERE,"Exception orrured while parsing JSON string",pe);
            out.print("{status :'failure', message: '"+pe.getMessage()+"'}");
            out.close();
        }
        catch(Exception ge){
            logger.log(Level.SEVERE,"Exception",ge);
            out.print("{status :'failure', message: '"+ge.getMessage()+"'}");
            out.close();
        }
    }


    /**
     * Updates the existing template named by templateID and answers like saveTemplate, adding
     * forRequester to the success object. The form comes from getFormObject, so an override there
     * changes which form class is filled. With fromService=true it must return an
     * SCatalogTemplateForm, because the service branch casts to it.
     */
    protected void updateTemplate(HttpServletRequest request,HttpServletResponse response) throws Exception{

        PrintWriter out = response.getWriter();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);

        String templateID = request.getParameter("templateID");
        String templateName = request.getParameter("templateName");
        String tempComment = request.getParameter("templateComment");
        String showToReqStr = request.getParameter("showToReq");
        String resolution = request.getParameter("resolution");
        String jsonString = request.getParameter("allFields");
        String forRequesterStr = request.getParameter("forRequester");
        String isDeletedStr = request.getParameter("isDeleted");
        String templateType = request.getParameter("templateType");
        if ("ChangeTemplate".equals(templateType) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            String message=bnd.getString("sdp.change.license.error");
              out.print("{status :'failure',msg:'"+ message+"'}");
        }

        String isEmergency = request.getParameter("isEmergency");
		String defaulttemp =request.getParameter("isDefault");
		String wfid  = request.getParameter("wfid");
		Boolean emergency = false;
		emergency = Boolean.valueOf(isEmergency);
		Boolean isDefault =false;
		isDefault = Boolean.valueOf(defaulttemp);
		Boolean isRetrospective =false;
		
		// forRequester and isDeleted accept only the exact lowercase true, so True gives false.
		Boolean forRequester = "true".equals(forRequesterStr);
		Boolean isDeleted = "true".equals(isDeletedStr);

        Boolean showToReq = false;

        templateName = checkJSONString(templateName);
        tempComment = checkJSONString(tempComment);

        logger.log(Level.FINE,"resolution is :" + resolution + " length:" + (resolution == null ? 0 : resolution.length()));
        if(resolution != null && !resolution.equals("null")){
        	resolution = checkJSONString(resolution);
        }

        // Unlike forRequester, showToReq accepts true in any case.
        showToReq = Boolean.valueOf(showToReqStr);

        Long userID = (Long)request.getSession().getAttribute("userID");

        boolean fromService = "true".equalsIgnoreCase(request.getParameter("fromService"));

        String resOrder = request.getParameter("resOrder");//some extra attributes put seperately for services
        String resourceViewType = request.getParameter("resourceViewType");

        RequestTemplateForm form = getFormObject(request);

        String[] selectedUserGroups = request.getParameterValues("selectedUserGroups");
        String[] selectedGroups = request.getParameterValues("selectedGroups");

        form.setTemplateName(templateName) ;
		form.setTempComments(tempComment);
		form.setShowToRequester(showToReq);
		// As in saveTemplate, a session without userID throws here, before the try, and leaves the
		// client without a reply.
		form.setCreatedByID(userID.toString());
        form.setIsDeleted(isDeleted);
        form.setShowToRequester(showToReq);
        form.setForRequester(forRequester);
        form.setTempId(templateID);
        if(selectedUserGroups!=null){ form.setSelectedUserGroupsId(selectedUserGroups); }
        if(selectedGroups!=null){ form.setSelectedGroupsId(selectedGroups); }

        jsonString = checkJSONString(jsonString);

        String defTemplateName = WOTemplateUtil.getInstance().getDefaultTemplateName();
        // This guard applies only when templateType is present and is not ChangeTemplate, and the
        // posted id equals the default template's id as text. In that case the name must stay
        // equal to the default name and showToReq must stay true. Otherwise a failure object is
        // written and an exception is thrown, which doPost logs. A request without templateType
        // skips the guard.
        if(((templateType != null) && !(templateType.equals("ChangeTemplate"))) && (WOTemplateUtil.getInstance().getTemplateId(defTemplateName).toString().equals(templateID)) ){
			if(!templateName.equals(defTemplateName)){
		       	String msg = "Default template name [" + defTemplateName + "] cannot be changed.";
			    out.print("{status :'failure', message: '"+msg+"'}");
			    out.close();
			    throw new Exception(msg);
        	}
			if(!showToReq){
			   	String msg = "Default template [" + defTemplateName + "] cannot hidden for the requesters.";
			 	out.print("{status :'failure', message: '"+msg+"'}");
			   	out.close();
			   	throw new Exception(msg);
			}
        }

        ArrayList fieldList = new ArrayList();
        ArrayList removedFields = new ArrayList();
        JSONObject jsonObject = null;

        try{
        	String module = null;
        	// module picks the name translation table from getFieldMapForModule and is later
        	// passed to the rule cleanup. A change template takes precedence over fromService.
        	if(("ChangeTemplate").equals(templateType)) {
				module = "CHANGE";
        	}else if(fromService){
        		module = "SERVICE";
        	}else{
        		module="INCIDENT";
        	}
        	Map<String, String> fieldMap = WOTemplateUtil.getInstance().getFieldMapForModule(module);
            jsonObject = new JSONObject(jsonString);
            Iterator fields = jsonObject.keys();

            while(fields.hasNext()){
                String fldName = fields.next().toString();
                if(fldName.indexOf("Dumm") < 0) { // valid field
                    FieldDetail fd = new FieldDetail(jsonObject.getJSONObject(fldName));
                    // Position -1 marks a field taken off the form. Its name is translated through
                    // fieldMap when an entry exists and is collected, so that the template's rule
                    // details for it can be deleted. The field itself is still added to fieldList.
                    if(fd.getPosition()==-1)	{
                        String field = fd.getName();
                        if(fieldMap.containsKey(field)){
                            field = fieldMap.get(field);
                        }
                    	removedFields.add(field);
                    }
                    // updateImageURLInData rewrites inline images in the description for the
                    // ServiceTemplate or RequestTemplate owner type. If that fails, the error is
                    // logged and the description keeps its posted value, so the update still
                    // proceeds.
                    if("DESCRIPTION".equals(fd.getName()) && (fd.getValue() != null)){
                        try{
                            logger.log(Level.FINE,"description is "+fd.getValue());
                            String desc = null;
                            if(fromService){
                                desc = HdServiceDeskUtil.getInstance().updateImageURLInData((String)fd.getValue(), templateID, request.getParameterValues("INLINEIMAGES"),"ServiceTemplate",(String)null, request.getRealPath("/"));
                            }
                            else{
                                desc = HdServiceDeskUtil.getInstance().updateImageURLInData((String)fd.getValue(), templateID, request.getParameterValues("INLINEIMAGES"),"RequestTemplate", (String)null, request.getRealPath("/"));
                            }
                            fd.setValue(desc);
                        }
                        catch(Exception desE){
                            logger.log(Level.SEVERE,"Exception occured while saving image in description ",desE);
                        }
                    }
                    else if("RESOLUTION".equals(fd.getName())){
                        logger.log(Level.FINE,"setting resolution to " + resolution);
	                    fd.setValue(resolution);
                    }
                    fieldList.add(fd);
                }
            }

            // Rule cleanup for removed fields runs first, and only when at least one field had
            // position -1.
            if(removedFields.size()!=0){
            	WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(templateID,module,removedFields, forRequester);
            }

            // success stays false unless one of the update branches below assigns it.
            Boolean success = false;
            if(fromService){
                SCatalogTemplateForm sform = (SCatalogTemplateForm)form;

                String[] selApproversForStageOne = request.getParameterValues("selectedApproversForStageOne");
                String[] selApproversForStageTwo = request.getParameterValues("selectedApproversForStageTwo");
                String[] selApproversForStageThree=request.getParameterValues("selectedApproversForStageThree");
                String[] selApproversForStageFour=request.getParameterValues("selectedApproversForStageFour");
                String[] selApproversForStageFive=request.getParameterValues("selectedApproversForStageFive");
                String serviceIdStr = request.getParameter("serviceId");
                String slaIdStr = request.getParameter("slaID");
                String autoApproval = request.getParameter("autoApproval");
                String allShouldApprove = request.getParameter("allShouldApprove");
                String firstResponse = request.getParameter("firstResponse");
                String assignTechIfApproved = request.getParameter("assignTechIfApproved");
                String cost = request.getParameter("cost");
                String costDescription = request.getParameter("costDesc"); //No I18n
                if("true".equals(allShouldApprove)){
                    sform.setAllShouldApprove(true);
                }else{
                    sform.setAllShouldApprove(false);
                }
                if("true".equals(firstResponse)){
                    sform.setFirstResponse(true);
                }else{
                    sform.setFirstResponse(false);
                }
                if("true".equals(autoApproval)){
                    sform.setAutoApproval(true);
                }else{
                    sform.setAutoApproval(false);
                }
                if("true".equals(assignTechIfApproved)){
                    sform.setAssignTechIfApproved(true);
                }else{
                    sform.setAssignTechIfApproved(false);
                }
                sform.setCostDescription(costDescription); //No I18n
                sform.setShowToRequester(showToReq);
                try{
                    Double.parseDouble(cost);
                }catch(Exception e){
                    cost = "0";//No I18n
                }
                sform.setTotalServiceCost(cost);

                Long serviceId = null;
                if((serviceIdStr!=null) && (!(serviceIdStr.equalsIgnoreCase("null")))){
                    sform.setServiceID(serviceIdStr);
                    serviceId = new Long(serviceIdStr);
                }else{
                    logger.log(Level.SEVERE,"WARNING: service template without parent service");
                }

                Long slaID = null;
                if((slaIdStr!=null) && !("".equals(slaIdStr)) && (!(slaIdStr.equalsIgnoreCase("null")))){
                    sform.setServiceSlaID(slaIdStr);
                    slaID = new Long(slaIdStr);
                }
                if(selApproversForStageOne!=null){
                    sform.setSelectedApproversForStageOne(selApproversForStageOne);
                }
                if(selApproversForStageTwo!=null){
                    sform.setSelectedApproversForStageTwo(selApproversForStageTwo);
                }
                if(selApproversForStageThree!=null){
                    sform.setSelectedApproversForStageThree(selApproversForStageThree);
                }
                if(selApproversForStageFour!=null){
                    sform.setSelectedApproversForStageFour(selApproversForStageFour);
                }
                if(selApproversForStageFive!=null){
                    sform.setSelectedApproversForStageFive(selApproversForStageFive);
                }

                logger.log(Level.FINE,"saving service template with :"+serviceId+" "+slaID+" " + selApproversForStageOne);

               if(selectedUserGroups!=null){ form.setSelectedUserGroupsId(selectedUserGroups); }
               if(selectedGroups!=null){ form.setSelectedGroupsId(selectedGroups); }
               // resOrder and resourceViewType are applied only to service templates, and only
               // when they are posted.
               if(resOrder!=null){sform.setResourceOrder(resOrder);}
               if(resourceViewType!=null){sform.setResourceViewType(resourceViewType);}

                success = ServiceTemplateUtil.getInstance().updateRequestTemplate(sform,fieldList);
            }
			// The plain request update runs only when the template is neither a change template
			// nor a service template.
			if(templateType!=null && templateType.equals("ChangeTemplate")){
				success = AccessTheChange.getInstance().updateChangeTemplate(templateID, templateName, tempComment,emergency,isDefault,isRetrospective,fieldList,forRequester,isDeleted, wfid);
			}else if(!fromService) {
                success = WOTemplateUtil.getInstance().updateRequestTemplate(form,fieldList);
            }

            if(success) {
                out.print("{status: 'success', id: '"+templateID+"', showToReq: '"+showToReq+"', forRequester: '"+forRequester+"' }");//No I18N
            }
            else{
               out.print("{status :'failure'}");
            }
            out.close();
        }
        catch(DataAccessException dae){
            logger.log(Level.SEVERE,"Exception occured while updating the template id:"+templateID+".",dae.getCause());
            // Error code 1001 from the data layer again means a duplicate name; any other code
            // gives a bare failure.
            out.print(dae.getErrorCode() == 1001 ? "{status :'failure', message: 'Dup Name'}" : "{status :'failure'}");
            out.close();
        }
        catch(JSONException pe){
            logger.log(Level.SEVERE,"Exception orrured while parsing JSON string",pe);
            out.print("{status :'failure'}");
            out.close();
        }
        catch(Exception ge){
            logger.log(Level.SEVERE,"Exception",ge);
            // A CHANGE_ROLE_CAN_NOT_ASSIGN error becomes a localized message filled with the
            // roleVsUsers attribute and HTML-encoded before it goes into the reply. An exception
            // whose message is exactly AuthError is passed to the client by that name. Any other
            // exception gives a bare failure object.
            if(ge instanceof ServiceDeskException && ((ServiceDeskException)ge).getErrorCode()==ServiceDeskErrorCode.CHANGE_ROLE_CAN_NOT_ASSIGN){
                ResultObject rObj=((ServiceDeskException)ge).getResultObj();
                String[] params={(String)rObj.getAttribute("roleVsUsers")};
                SDResourceBundle sBnd=new SDResourceBundle(request);
                String ErrorMessage =sBnd.getString("sdp.change.role.cannot.assign",params);
                out.print("{status :'failure', message:'"+XSSEncoder.getInstance().encodeHTML(ErrorMessage)+"'}");
            }
            else if ("AuthError".equals(ge.getMessage())){
                out.print("{status :'failure', message: 'AuthError'}");
            }
            else {
                out.print("{status :'failure'}");
            }
            out.close();
        }
    }

    /**
     * Adds an additional field. Modules that have a JSON entity definition go through a handler
     * built by reflection. All others use the built-in path, which splits into incident fields (no
     * from parameter and not fromService), fields posted with a from value such as changetemplate,
     * and service catalog fields (fromService=true).
     */
    private void addUdf(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	response.setHeader("Content-Type","application/json; utf-8");
		response.setContentType("application/json");
		response.setCharacterEncoding("utf-8");
        PrintWriter out = response.getWriter();

    	// Field_module is lower-cased before every lookup, so Asset and asset select the same
    	// handler.
    	String field_module = request.getParameter("Field_module");

    	if(field_module!=null)
		field_module = field_module.toLowerCase();

		/**
		 * Handle an UDF type only if there is an entry in additionalfieldhandlers and if there is a corresponding json available,otherwise
		 * handle existing way
		 */
		if(AdditionalFieldHandler.getUdfEntityJson(field_module)!=null) {

	    	/*
	    	 * Setup additionaldetailsobj with the posted details
	    	 * from UI
	    	 * call handler and perform the specified add process.
	    	 * Get response json.
	    	 * Set response for UI based on the returned json
	    	 *
	    	 */

	    	AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(request);

		// The module's handler class must have a public constructor taking exactly
		// (AdditionalFieldDetails, String), because getHandlerObject matches on the arguments'
		// runtime classes. The handler is then driven by name: addUDF does the work and
		// constructResponseJSON reports it.
		Object handlerObject = getHandlerObject(AdditionalFieldHandler.getModuleHandler(field_module),udfDetailsobj,field_module);

		if(handlerObject!=null){
			Method addMethod = handlerObject.getClass().getMethod("addUDF");//No I18N
			addMethod.invoke(handlerObject);

			Method responseMethod = handlerObject.getClass().getMethod("constructResponseJSON");//No I18N
			JSONObject responseJson = (JSONObject)responseMethod.invoke(handlerObject);

			// setResponseForUI copies a failure or warning status into the request's messages; the
			// same JSON is also written to the client.
			setResponseForUI(responseJson,request);
			out.println(responseJson);
		}
		else{
			// Without a handler, the failure is recorded only as a request message and the
			// response body stays empty.
			ServiceDeskUtil.addFailureMessage(request, "Error : Could not initialize the respective module", true);
		}
		return;
		}
		else {
	    	String aliasName = request.getParameter("aliasName");
	        String from = request.getParameter("from");
	        // aliasName is required: a missing parameter throws NullPointerException in
	        // checkJSONString, as do missing pickUpList or description parameters on the next
	        // lines.
	        aliasName = checkJSONString(aliasName);
	        aliasName = aliasName.trim();
	        String data_type = request.getParameter("type");
	        String pickListStr = checkJSONString(request.getParameter("pickUpList"));
	        String desc= checkJSONString(request.getParameter("description"));
	        if(pickListStr != null && pickListStr != "") {
	        	pickListStr = checkJSONString(pickListStr);
	        }

	        String type = request.getParameter("dataType");
	        boolean fromService = "true".equalsIgnoreCase(request.getParameter("fromService"));
	        String colName = request.getParameter("columnName");
	        String module = request.getParameter("module");
	        String mode = null;
	        // The incident path is restricted to the SDAdmin role; other users receive the
	        // noprivilege message.
	        if(from==null && !fromService) {
	            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
	            {
	                HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
	                String default_value = request.getParameter("defaultValue");
	                String only_numbers = request.getParameter("only_numbers");
	                if(only_numbers==null)
	                {
	                    only_numbers = "false" ;
	                }
	                String isCommon = request.getParameter("isCommon");
	                if(isCommon == null)
	                {
	                    isCommon = "false" ;
	                }
	                String isPII = request.getParameter("isPII");
	                if(isPII == null)
	                {
	                    isPII = "false" ;
	                }
	                String encryptField = request.getParameter("encryptField");
	                if(encryptField == null)
	                {
	                    encryptField = "false";
	                }else if(encryptField.equals("true")){
	                	type = "SCHAR";
	                }
	                if(default_value != null) {
	                    default_value = checkJSONString(default_value);
	                }
	                String lengthStr = request.getParameter("length");
	                mode = request.getParameter("mode");

	                HashMap fieldDetails = new HashMap();
	                fieldDetails.put("aliasName", aliasName);
	                fieldDetails.put("fieldType", data_type);
	                fieldDetails.put("dataType", type);
	                fieldDetails.put("only_numbers", only_numbers);
	                fieldDetails.put("isCommon", isCommon);
	                fieldDetails.put("isPII", isPII);
	                fieldDetails.put("encryptField", encryptField);

	                if(default_value != null) {
	                    fieldDetails.put("defaultValue", default_value);
	                }
	                // A missing or non-numeric length is logged and left out of fieldDetails.
	                try {
	                    fieldDetails.put("length", Integer.parseInt(lengthStr));
	                }
	                catch(NumberFormatException nfe){
	                    logger.log(Level.WARNING,"Error while converting {0} to integer",lengthStr);
	                }

	                // Picklist options are the keys of the posted JSON object, not its values. For
	                // example, {"Low":"","High":""} yields Low and High, in the order JSONObject
	                // returns its keys.
	                if(pickListStr != null && !pickListStr.equals("") && !pickListStr.equals("{}")) {
	                     JSONObject pickList = new JSONObject(pickListStr);
	                     Vector listValues = new Vector();

	                    if(pickList.length() > 0){
	                        Iterator values = pickList.keys();
	                        while(values.hasNext()){
	                            listValues.add((String)values.next());
	                        }
	                    }
	                    fieldDetails.put("listValues", listValues);
	                }
	                fieldDetails.put("desc", desc);
	                // The name checks and addUDFColumn run under the shared lock, so two adds
	                // through this method cannot both pass the availability check for the same
	                // name. Either failed check returns early with an HTML-encoded message, and no
	                // column is created.
	                synchronized (syncUDFActions) {
	                    boolean nameAvailable = WOTemplateUtil.getInstance().checkIncidentUDFNameAvailability(aliasName, Boolean.parseBoolean(isCommon), true);
	                    if(!nameAvailable) {
				    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
	                        errMsg = XSSEncoder.getInstance().encodeHTML(errMsg);
	                        out.println("{'status': 'failure', 'message': '"+errMsg+"'}");// No I18N
	                        return;
	                    }
	                    boolean isDefaultName = ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(aliasName);
	                    if(isDefaultName) {
				    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.udf.default.name.invalid.msg");
	                        errMsg = XSSEncoder.getInstance().encodeHTML(errMsg);
	                        out.println("{'status': 'failure', 'message': '"+errMsg+"'}");// No I18N
	                        return;
	                    }
	                    DynamicColumnUtil.getInstance().addUDFColumn(module, fieldDetails, request, errMsgMap);
	                }

	                // addUDFColumn reports the new column name through the colName request
	                // attribute. The value CanNotBeAdded means the field limit was reached.
	                colName = (String)request.getAttribute("colName");
	                // For the reporting update, MultiSelect fields belong to
	                // WorkOrder_Multi_Fields and every other type to WorkOrder_Fields.
	                String tableName = "WorkOrder_Multi_Fields";
	                if(!"MultiSelect".equalsIgnoreCase(data_type)){
	                    tableName = "WorkOrder_Fields";
	                }
	                // type comes from the dataType parameter and is dereferenced here, so it must
	                // be present on this path.
	                if(!type.equals("SCHAR")){
	                	WorkOrderUtil.getInstance().updateZRAdditionalFields(tableName, colName, aliasName, Boolean.parseBoolean(isCommon), data_type,"Add");
	                }
	                // At the limit, the reply still has status success, with view name
	                // CanNotBeAdded and a message formatted with the configured maximum.
	                // Additional_Fields_Count supplies that maximum, or
	                // Multi_Select_Additional_Field_Count for MultiSelect; for example, a stored
	                // 50 yields a message showing 50.
	                if(colName.equals("CanNotBeAdded")){
                                String errMsg="";
                                if(data_type.equals("MultiSelect")){
				     errMsg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.additionalfield.add.countrestrict.msg"), (Integer.parseInt((GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Multi_Select_Additional_Field_Count")))));
                                }
				else{
				     errMsg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.additionalfield.add.countrestrict.msg"), (Integer.parseInt((GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Additional_Fields_Count")))));
			        }
	                     out.println("{'status': 'success',viewName : '"+colName+"', 'message': '"+errMsg+"'}");// No I18N
                             return;
                             }
	            }
	            else {
	                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.noprivilege");
	                out.print("{'status': 'failure' , 'message' : '" +errMsg+ "' }");
	                out.close();
	            }
	        }
	        else if("changetemplate".equalsIgnoreCase(from)) {
	        	// For change template fields, the add stops when checkChangeDefaultFieldNames
	        	// returns true or isChangeUDFNameExists returns false. The default-name message
	        	// wins when both apply.
	        	boolean isDefaultName = ChangeTemplateUtil.getInstance().checkChangeDefaultFieldNames(aliasName);
	            boolean nameAvailable = ChangeTemplateUtil.getInstance().isChangeUDFNameExists(aliasName, "Change_Fields");
	            if (isDefaultName || !nameAvailable) {
		    String errMsg = null;
	                if (isDefaultName) {
				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.udf.default.name.invalid.msg");
				}
	                else {
				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
	                }
	                errMsg = XSSEncoder.getInstance().encodeHTML(errMsg);
	                // No I18N
	                out.println("{'status': 'failure', 'message': '"+errMsg+"'}");
	                return;
	                }
	        }

	        String udfTable = null;
	        // Service fields go to a per-service table when fieldScope is service, and otherwise
	        // to the shared ServiceCatalog_Fields table. fieldScope must be present, and for the
	        // per-service case serviceId must be numeric.
	        if(fromService){
	            String serviceId = request.getParameter("serviceId");
	            String fieldScope = request.getParameter("fieldScope"); //request level or service level UDF
	            if(fieldScope.equals("service")){
	                udfTable = ServiceCatalogUtil.getInstance().getServiceTable(new Long(serviceId));
	            }
	            else{
	                udfTable = "ServiceCatalog_Fields";
	            }
	            // Here the duplicate check comes before the default-name check, the reverse of the
	            // incident path. Both return early, before any row is written.
	            boolean nameAvailable = ServiceCatalogUtil.getInstance().checkUDFNameAvalability(aliasName, serviceId);
	            if(!nameAvailable){
				String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
	                errMsg = XSSEncoder.getInstance().encodeHTML(errMsg);
	                out.print("{'status': 'failure', 'message': '" +errMsg+"'}");// No I18N
	                out.close();
	                return;
	            }
	            boolean isDefaultName = ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(aliasName);
	            if(isDefaultName) {
				String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.udf.default.name.invalid.msg");
	                errMsg = XSSEncoder.getInstance().encodeHTML(errMsg);
	                out.print("{'status': 'failure', 'message': '" +errMsg+"'}");// No I18N
	                return;
	            }
	            // Service catalog fields are never marked common.
	            boolean isCommon = Boolean.FALSE;
	            if(!type.equals("SCHAR")){
	            	WorkOrderUtil.getInstance().updateZRAdditionalFields(udfTable, colName, aliasName, isCommon, data_type,"Add");
	            }
	        }
	        logger.log(Level.FINE,"adding UDF field "+aliasName+":"+colName+":"+data_type+":"+pickListStr);
	        try{
	            // From here on, only requests with a from value or fromService write rows. The
	            // incident path has already created its column and only reaches the success reply.
	            if(from!=null)//No I18N
		    {
	            if(from.equals("changetemplate") ){//No I18N
	                udfTable = "Change_Fields";//No I18N
	            }
	        }
	        if(from!=null || fromService) {
	            // The ColumnAliases row, the report rows and the picklist values are written
	            // inside one user transaction, committed only after all picklist inserts. Any
	            // exception goes to the catch, which rolls back.
	            ResourcesUtil.getInstance().getUserTransaction().begin();
	    		DataObject udfDO = ResourcesUtil.getInstance().constructDataObject();
	    		Row  caRow = new Row("ColumnAliases"); //No I18N
	    		caRow.set("COLUMNNAME", colName);//No I18N
	    		caRow.set("ALIASNAME", aliasName);
	    		caRow.set("TABLENAME", udfTable);
	    		caRow.set("FIELD_TYPE", data_type);//No I18N
	    		caRow.set("COLUMNDESC",desc); //No I18N

	    		String label=null;
	    		// The admin label prefix comes from the first match of Num, Date or Dec in
	    		// data_type, else Text Field. The digits are taken from the first digit in colName
	    		// onward, so colName UDF_LONG3 with a Numeric type gives Numeric Field 3. A
	    		// colName without digits makes mm.start throw IllegalStateException, which is
	    		// logged, and ADMINLABEL stays unset.
	    		if(data_type.indexOf("Num")>= 0){
	    		    label = "Numeric Field ";
	    		}
	    		else if(data_type.indexOf("Date")>=0){
	    		    label = "Date/Time Field ";
	    		}
	    		else if(data_type.indexOf("Dec")>=0){
	    		    label = "Decimal Field ";
	    		}
	    		else{
	    		    label = "Text Field ";
	    		}
	    		Matcher mm = Pattern.compile("\\d").matcher(colName);
	    		mm.find();

	    		try{
	    		    int idx = mm.start();
	    		    if(idx >= 0){
	    		        caRow.set("ADMINLABEL",label.concat(colName.substring(idx)));
	    		    }
	    		} catch(IllegalStateException il) {
	    		    logger.log(Level.WARNING, "no numeric entry found in column name?", il);
	    		} catch (Exception er){
	    		    logger.log(Level.WARNING, "no numeric entry found in column name " + er.getMessage());
	    		}
	            
    		//Adding udf info to ReportColumnDetails table
    		if(!fromService){                                                              
                                Row rcdRow1 = new Row("ReportColumnDetails");   //No I18N              
                                rcdRow1.set("COLUMN_NAME", colName);   //No I18N                        
                                rcdRow1.set("DISPLAY_NAME", aliasName);  //No I18N                       
                                rcdRow1.set("DISPLAY_STATUS", Boolean.valueOf(true)); //No I18N    
                                rcdRow1.set("MAP2SUBMODULE", new Long(-1L));  //No I18N                            
                                rcdRow1.set("SUBMODULE_ID", new Long(23L));              
                                Row rcdRow2 = new Row("ReportColumnDetails");   //No I18N       
                                rcdRow2.set("COLUMN_NAME", colName);     //No I18N 
                                rcdRow2.set("DISPLAY_NAME", aliasName);    //No I18N   
                                rcdRow2.set("DISPLAY_STATUS", Boolean.valueOf(true));  //No I18N  
                                rcdRow2.set("MAP2SUBMODULE", new Long(-1L)); //No I18N   
                                rcdRow2.set("SUBMODULE_ID", new Long(124L));
                                 if(data_type.indexOf("Numeric")>= 0){   
                                     rcdRow1.set("DATA_TYPE", new Long(2L));   //No I18N               
                                     rcdRow2.set("DATA_TYPE", new Long(2L));            
                                 } else if(data_type.indexOf("Date")>=0){         
                                     rcdRow1.set("DATA_TYPE", new Long(6L)); //No I18N                       
                                     rcdRow2.set("DATA_TYPE", new Long(6L));            
                                 } else if(data_type.indexOf("Dec")>=0){          
                                     rcdRow1.set("DATA_TYPE", new Long(3L));  //No I18N                      
                                     rcdRow2.set("DATA_TYPE", new Long(3L));           
                                } else {
                                    rcdRow1.set("DATA_TYPE", new Long(4L));   //No I18N
                                    rcdRow2.set("DATA_TYPE", new Long(4L));  
                                }      
                                
                                           
                                udfDO.addRow(rcdRow1);
                                udfDO.addRow(rcdRow2);
                            }

                            udfDO.addRow(caRow);
                            DataObject addedDO = ResourcesUtil.getInstance().add(udfDO);
                            logger.log(Level.FINE,"DO added : "+addedDO);

                // Each picklist key becomes one UDF_PickListValues row keyed by table and column.
                // A failed insert is only logged and does not roll back the transaction.
                if(pickListStr != null && !pickListStr.equals("") && !pickListStr.equals("{}")){
                	    try{
	                    JSONObject pickList = new JSONObject(pickListStr);

			    if(pickList.length() > 0){
	                        Iterator values = pickList.keys();
	                        while(values.hasNext()) {
					String value = (String)values.next();
					Hashtable ht = new Hashtable();
	                                if(from!=null && from.equals("changetemplate")){//No I18N
					    ht.put("TABLENAME", "Change_Fields");//No I18N
					}
	                                else{
	                                    ht.put("TABLENAME",udfTable);//No I18N
	                                }
	                                ht.put("COLUMNNAME",colName);//No I18N
	                                ht.put("VALUE", value);//No I18N
	                                if( !DBUtilities.getInstance().insertRecord("UDF_PickListValues",ht)) {//No I18N
	                                    logger.log(Level.WARNING,"Error inserting values in UDF_PickListValues: {0}",ht);
	                                }
	                            }
	                        }
	                    } catch(JSONException jse){
	                        logger.log(Level.SEVERE,"Exception parsing JSON string for PickList values :"+pickListStr, jse);
	                        throw jse;
	                    } catch(Exception ue) {
	                        logger.log(Level.SEVERE,"unknown exception while setting picklist values "+pickListStr, ue);
	                        throw ue;
	                    }
    			}
    			// The reporting update for Change_Fields runs only after the commit, so the new
    			// rows stay stored even if that call fails.
    			ResourcesUtil.getInstance().getUserTransaction().commit();
				boolean isCommon = Boolean.FALSE;
				if("Change_Fields".equalsIgnoreCase(udfTable)){
					WorkOrderUtil.getInstance().updateZRAdditionalFields(udfTable, colName, aliasName, isCommon, data_type,"Add");
				}
	        }
            // mode is set only on the incident path; other paths reply with mode :'null'.
            out.print("{status: 'success' , viewName : '"+colName+"' , mode :'"+mode+"' }");//No I18N
            out.close();
            }
            catch(Exception aue) {
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, adding UDF Field.");
                logger.log(Level.SEVERE,"Exception occured while adding UDF field",aue);
                out.print("{status: 'failure'}");//No I18N
                out.close();
            }
		}
    }

    /**
     * deleteWOTemplateTasks deleted task and child task from workorder and tasktemplate
     * @param request
     * @param response
     * @throws Exception
     */
    private void deleteWOTemplateTasks(HttpServletRequest request, HttpServletResponse response) throws Exception{
            // The reply is the bare word success or failed, sent with a text/xml content type. A
            // failure is logged and does not propagate.
            String result = null;
            String templateID = request.getParameter("templateID");
            String woID = request.getParameter("woID");
            logger.log(Level.FINE,"command:deleteWOTemplateTasks  woID:"+woID+"  templateID:"+templateID);
            try{
                TemplateTaskReqUtils.getInstance().deleteWOTemplateTasks(woID,templateID);
                result="success";
            }
            catch(Exception dwtte){
                result ="failed";
                logger.log(Level.SEVERE,"Exception While deleting workorder tasks",dwtte);
            }
            response.setContentType("text/xml");
            PrintWriter out = response.getWriter();
            out.print(result);
            out.close();

    }

    /**
     * Method to return the technicians in a group in the form of a XML document
     * @param group
     * @param response
     */

    private void getGroupTechs(String group, Long siteID, HttpServletRequest request, HttpServletResponse response) throws Exception{

        logger.log(Level.INFO,"---->>>>> groupID is {0}",group);

        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document xmlDoc = builder.newDocument();

        Element rootNode = xmlDoc.createElement("technicians");
        Element objectNode = xmlDoc.createElement("object");
        rootNode.appendChild(objectNode);

        Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);

		TreeMap treeMap = new TreeMap();

		// Group 0 lists every technician, looked up with siteID, which may be null. Any other
		// value is passed as a group id together with the logged-in user's id.
		if(group.equals("0")){
			treeMap.putAll(HdServiceDeskUtil.getInstance().getAllTechnician(siteID));


		}
		else{
			treeMap = HdServiceDeskUtil.getInstance().getQueueTechniciansAsTree(group,userID);
		}
                // Technicians appear in the order of getSortedHash's result, inside a technicians
                // root whose object child reads Technician.
                Map techMap = HdServiceDeskUtil.getInstance().getSortedHash(treeMap);
		Text objText = xmlDoc.createTextNode("Technician");
        objectNode.appendChild(objText);

        logger.log(Level.INFO,"---->>>>> no of technicians : {0} ",techMap.size());
        rootNode = buildXMLDoc(techMap, xmlDoc, rootNode);
        sendXMLResponse(response, rootNode);
    }

    private void getComponentTypes(String componentTypeId, HttpServletRequest request, HttpServletResponse response) throws Exception{

        logger.log(Level.INFO,"---->>>>> componentTypeId is {0}",componentTypeId);
	String tabName= request.getParameter("TABNAME");
	Long siteID = null;
        // Unlike doGet, site 0 is also treated as no site here, as is the exact lowercase text
        // null.
        if(request.getParameter("siteID")!=null && !"null".equals(request.getParameter("siteID")) && !"0".equals(request.getParameter("siteID"))){
           	 siteID= new Long(request.getParameter("siteID"));
        }
	Criteria siteCrit=null;

        Long uid = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);

        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document xmlDoc = builder.newDocument();

        Element rootNode = xmlDoc.createElement("ResourcesByType");
        Element objectNode = xmlDoc.createElement("object");
        rootNode.appendChild(objectNode);

        Hashtable resourceHash = new Hashtable();
	// Site-aware lookup applies only on tabs whose TABNAME contains Changes or Problem, and only
	// when sites are enabled. Every other case lists all assets or the assets of one component
	// type.
	if(tabName != null && (tabName.contains("Changes") || tabName.contains("Problem"))){
		if(ServiceDeskUtil.getInstance().isSiteEnabled()){
			 Long accountId= null;
			 // An account id is derived only under an MSP license with a site given; without one,
			 // the account-based branches below are skipped.
			 if(ServiceDeskUtil.isMSPLicense() && siteID!=null){
                 accountId = MSPFactory.getAccountUtil().getAccountForSite(siteID);
			}

			// componentTypeId 0 lists the assets of every site of the account, or, without an
			// account, of the sites allowed by getSiteRestrictionCriteria for the logged-in user.
			// An id containing SITE lists only the assets at siteID. Any other value must be a
			// numeric component type.
			if(componentTypeId.equals("0")) {
                 if(accountId!= null){
					Object[] siteIDL = MSPFactory.getAccountUtil().getSitesForAccount(accountId,uid).keySet().toArray();
					siteCrit = new Criteria(Column.getColumn("ResourceLocation","SITEID"),siteIDL, QueryConstants.IN);
				 }
				else{
					siteCrit = ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(uid,"ResourceLocation");
				}
				resourceHash = AssetUtil.getInstance().getSiteAssets(siteCrit);
			}
			else if(componentTypeId.contains("SITE")){
			    siteCrit = new Criteria(Column.getColumn("ResourceLocation","SITEID"),siteID,QueryConstants.EQUAL);
				resourceHash = AssetUtil.getInstance().getSiteAssets(siteCrit);
			}
			else {
                resourceHash = AssetUtil.getInstance().getAllSiteAssetsByComponentType(new Long(componentTypeId),accountId);
			}

		}else{

			if(componentTypeId.equals("0")) {
                resourceHash = AssetUtil.getInstance().getAllAssets();
			}
			else {
			    logger.log(Level.FINE,"getAllAssetsByComponentType  2222");
                resourceHash = AssetUtil.getInstance().getAllAssetsByComponentType(new Long(componentTypeId));
			}
		}
	}
	else{
        if(componentTypeId.equals("0")) {
            resourceHash = AssetUtil.getInstance().getAllAssets();
        }
        else {
            logger.log(Level.FINE,"getAllAssetsByComponentType  2222");
            resourceHash = AssetUtil.getInstance().getAllAssetsByComponentType(new Long(componentTypeId));
        }
    }

        Text objText = xmlDoc.createTextNode("Resources");
        objectNode.appendChild(objText);

        logger.log(Level.INFO,"---->>>>> no of resources : {0} ",resourceHash.size());
        Map hm = HdServiceDeskUtil.getInstance().getSortedHash(resourceHash); //sorting resources by name
        rootNode = buildXMLDoc(hm, xmlDoc, rootNode);
        sendXMLResponse(response, rootNode);
    }

    private void getProductTypes(String id, HttpServletRequest request, HttpServletResponse response)  throws Exception {
        logger.log(Level.FINE,"in getProductTypes for id "+id);
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document xmlDoc = builder.newDocument();

        Element rootNode = xmlDoc.createElement("Products");
        Element objectNode = xmlDoc.createElement("object");
        rootNode.appendChild(objectNode);

        // id must be numeric; a non-numeric productTypeId throws here, and doGet prints the trace.
        Long prId = new Long(id);

        Map prods = new HashMap();

        // A positive id whose component type name equals, ignoring case, the current name of the
        // Software type lists software entries instead of products. Ids of 0 or below skip the
        // name check and list products for that id.
        if((prId>0) && (AssetUtil.getInstance().getEditedProductType("Software").equalsIgnoreCase(AssetUtil.getInstance().getAllComponentType().get(prId).toString()))){
            prods = AssetUtil.getInstance().getSoftwareMap();
		logger.log(Level.FINE,"software list is "+prods);
        }
        else{
            prods = AssetUtil.getInstance().getProductsMap(new Long(id));
		logger.log(Level.FINE,"products are "+prods);
        }
        rootNode = buildXMLDoc(prods, xmlDoc, rootNode);

        sendXMLResponse(response, rootNode);
    }

    /**
     * Appends one details element per map entry, in the map's iteration order. Each has a key
     * child holding the Long key as text and a value child holding the String value; for example,
     * 5 mapped to Laptop gives key 5 and value Laptop. A key that is not a Long, or a value that
     * is not a String, throws ClassCastException. An empty map leaves root unchanged.
     */
    private Element buildXMLDoc(Map dataMap, Document xmlDoc, Element rootNode) throws Exception    {
        if(dataMap.size() > 0){
            Set set = dataMap.entrySet();
            Iterator it = set.iterator();
            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Object key1 = entry.getKey();
                String val = (String) entry.getValue();
                Element node = xmlDoc.createElement("details");
                rootNode.appendChild(node);
                Element keyNode = xmlDoc.createElement("key");
                node.appendChild(keyNode);
                Text keyText = xmlDoc.createTextNode(((Long)key1).toString());
                keyNode.appendChild(keyText);

                Element valueNode = xmlDoc.createElement("value");
                node.appendChild(valueNode);
                Text valueText = xmlDoc.createTextNode(val);
                valueNode.appendChild(valueText);
            }
        }
        return rootNode;
    }

    /**
     * The content type is set before getWriter, as the servlet API requires for it to affect the
     * writer. The document is serialized with getString, and closing the writer ends the response.
     */
    private void sendXMLResponse(HttpServletResponse response, Element rootNode) throws Exception{
        response.setContentType("text/xml");
        String value = getString(rootNode);
        logger.log(Level.FINE,"sendXMLResponse >>  \n"+value);
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
    }

	/**
	 * A questionid parameter selects an update of that question; otherwise a new question is saved
	 * and its id is returned. Each option is decoded separately, and isPII counts as true only for
	 * true in any case.
	 */
	private void addQuestion(HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.log(Level.FINE,"in addQuestion");
		PrintWriter out = response.getWriter();
		String question = checkJSONString(request.getParameter("question"));
		String questionid = request.getParameter("questionid");
		String answerType = request.getParameter("answerType");
		String referenceBy = request.getParameter("referenceBy");
		String isPII = request.getParameter("isPII");
		String[] options = request.getParameterValues("options");

		logger.log(Level.FINE,"\n question : "+question+" answerType : "+answerType+" referenceBy : "+referenceBy);

		ArrayList optList = new ArrayList();

		if(options !=null) {
			for(int i=0;i< options.length;i++){
			     String optVal = checkJSONString(options[i]);
				optList.add(optVal);
			}
			logger.log(Level.FINE,"options are "+optList);
		}

		try {
			Long qid=null;

			if(questionid !=null){
				qid = new Long(questionid);
				ServiceCatalogUtil.getInstance().updateQuestion(qid,question,answerType,referenceBy, optList,"true".equalsIgnoreCase(isPII));
			}
			else{
				qid = ServiceCatalogUtil.getInstance().saveQuestion(question,answerType,referenceBy, optList,"true".equalsIgnoreCase(isPII));
			}

			logger.log(Level.FINE,"saved question id is "+qid);
			if(qid != null) {
			    out.print("{status: 'success', id: '"+qid+"'}");
			}
			else {
			    out.print("{status :'failure'}");//No I18N
			}
		}catch(DataAccessException dae){
			logger.log(Level.SEVERE,"Exception occurred while adding  question: "+question , dae);
			if(dae.getErrorCode() == 1001) { //unique constraint Violaton
				out.print("{status :'failure', message: 'Dup Name'}");
				out.close();
				return;
			}
			else {
			    out.print("{status :'failure'}");//No I18N
			    out.close();
			    return;
			}
		}
		catch(Exception exp){
			logger.log(Level.SEVERE,"Exception occurred while adding  question: "+question , exp);
			out.print("{status :'failure'}");//No I18N
			// The early returns still run the finally block, so the writer is closed on every
			// path.
			return;
		}
		finally {
			out.close();
		}
	}

	/**
	 * questionId must be numeric, otherwise NumberFormatException reaches doGet. The JSON is sent
	 * with a text/html content type and UTF-8 charset.
	 */
	private void getQuestionDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
		logger.log(Level.FINE,"in getQuestionDetails");
		String questionId = request.getParameter("questionId");
		JSONObject questionJSON = ServiceCatalogUtil.getInstance().getQuestionDetails(new Long(questionId));
		logger.log(Level.FINE,"questionJSON \n "+questionJSON);
		response.setHeader("Content-Type","text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
		out.println(questionJSON.toString());
		out.close();
	}


	/**
	 * Adds a resource to serviceid, or, when resourceid is present, passes that id on to
	 * addServiceResource. serviceid and every questions value must be numeric; a bad value throws
	 * before the try and reaches doPost without any reply.
	 */
	private void addResource(HttpServletRequest request, HttpServletResponse response) throws Exception{

		logger.log(Level.FINE,"in addQuestion");
		PrintWriter out = response.getWriter();

		String serviceid = request.getParameter("serviceid");
		String resourceid = request.getParameter("resourceid");
		String title = checkJSONString(request.getParameter("title"));
		String description = checkJSONString(request.getParameter("description"));
		String fixed = request.getParameter("fixedresource");
		String optional = request.getParameter("optional");
		String[] questions = request.getParameterValues("questions");

		logger.log(Level.FINE,"serviceid: "+serviceid+"  resourceid: "+resourceid+" title: "+title);

		Long serviceID = new Long(serviceid);
		// fixedresource and optional count as true only for true in any case.
		boolean isFixed = "true".equalsIgnoreCase(fixed);  //No I18N
		boolean isOptional = "true".equalsIgnoreCase(optional); //No I18N

		ArrayList quesList = new ArrayList();
		if(questions !=null) {
			for(int i=0;i< questions.length;i++){
				quesList.add(new Long(questions[i]));
			}
		}

		try {
			Long resourceID = null;
			if(resourceid==null){
				resourceID = ServiceCatalogUtil.getInstance().addServiceResource(serviceID,title,description,isFixed,isOptional,quesList,null);
			}
			else{
				resourceID = ServiceCatalogUtil.getInstance().addServiceResource(serviceID,title,description,isFixed,isOptional,quesList,new Long(resourceid));
			}

			logger.log(Level.FINE,"saved resource id is "+resourceID);
			if(resourceID != null) {
			    out.print("{status: 'success', id: '"+resourceID+"'}");
			}
			else {
			    out.print("{status :'failure'}");//No I18N
			}
		}catch(DataAccessException dae){
			logger.log(Level.SEVERE,"Exception occurred while adding  resource: "+title , dae);
			if(dae.getErrorCode() == 1001) { //unique constraint Violaton
				out.print("{status :'failure', message: 'Dup Name'}");
				out.close();
				return;
			}
			else {
			    out.print("{status :'failure'}");//No I18N
			    out.close();
			    return;
			}
		}
		catch(Exception exp){
			logger.log(Level.SEVERE,"Exception occurred while adding  resurce: "+title , exp);
			out.print("{status :'failure'}");//No I18N
			return;
		}
		finally {
			out.close();
		}
	}

	/**
	 * Any DataAccessException is reported with the localized resource-in-use message. Other
	 * exceptions send their HTML-encoded message, or the text null when there is none.
	 */
	public void deleteResource(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String resourceId = request.getParameter("resourceId");
		logger.log(Level.FINE," in deleteResource for resID : "+resourceId);
		PrintWriter out = response.getWriter();
		try {
			ServiceCatalogUtil.getInstance().deleteServiceResource(new Long(resourceId));
			out.print("{status: 'success'}");
		}
		catch(DataAccessException dae){
			logger.log(Level.SEVERE,"DataAccessException occurred while deleting resource ",dae);
			String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.servicecatalog.resource.deletion.inuse.msg");// No I18N
                        msg = XSSEncoder.getInstance().encodeHTML(msg);
			out.print("{status: 'failure', message: '"+msg+"'}");
			return;
		}
		catch(Exception exp){
			logger.log(Level.SEVERE,"Exception deleting resource " ,exp);
			String errMsg = exp.getMessage();
			if(errMsg != null) {
				errMsg = XSSEncoder.getInstance().encodeHTML(errMsg);
			}
			out.print("{status: 'failure', message: '"+errMsg+"'}");
			return;
		}
		finally {
			out.close();
		}

	}

	/**
	 * On failure the catch returns, but the finally block still prints productInfo. At that point
	 * it holds its empty initial value, so the client receives an empty body.
	 */
	public void getProductInfo(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String productId = request.getParameter("productId");
        String productInfo = "";

		logger.log(Level.FINE," in getProductInfo for productId : "+productId);
		response.setHeader("Content-Type","text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
		try {
		  productInfo = AssetUtil.getInstance().getProductInfo(new Long(productId));
		}
		catch(Exception exp){
				logger.log(Level.SEVERE,"Exception fetching product info. Sending none " , exp);
				return;
		}
		finally {
				out.print(productInfo);
				out.close();
		}
	}

	/**
	 * The availability check sets the first result, and the default-name check runs after it and
	 * overrides it, so a free alias that matches a system field name still fails. Even after the
	 * catch returns, the finally block writes the failure status with the exception's message.
	 * Every message is escaped with getEscapedString before it goes into the JSON.
	 */
	public void checkServiceUDFName(HttpServletRequest request, HttpServletResponse response)  throws Exception{
		response.setContentType("application/json");//No I18N
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		String message = "";
		String result = "";
		String aliasName = checkJSONString(request.getParameter("udfname"));
		String serviceId = request.getParameter("serviceid");
		logger.log(Level.FINE,"checkServiceUDFName >> aliasName:"+aliasName+"  serviceId:"+serviceId);
		try {
			boolean nameAvailable = ServiceCatalogUtil.getInstance().checkUDFNameAvalability(aliasName, serviceId);
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
			if(nameAvailable){ //No I18N
				result = "success"; //No I18N
				message = bundle.getString("sdp.admin.servicecatalog.additionalfield.add.check.avialble.msg");
			}
			else {
				result = "failure";//No I18N
				message = bundle.getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
			}
			boolean isDefaultName = ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(aliasName);
			if(isDefaultName){
				result = "failure";
				message = bundle.getString("sdp.admin.udf.default.name.invalid.msg");
			}
          }
          catch(Exception exp){
            result = "failure";//No I18N
            message = exp.getMessage();
            logger.log(Level.SEVERE,"Exception checking UDF alias name " , exp);
            return;
          }
          finally {
            message = XSSEncoder.getInstance().getEscapedString(message);
            JSONObject outJSON = new JSONObject();
            outJSON.put("status", result);//No I18N
            outJSON.put("message", message);//No I18N
            out.print(outJSON);
            out.close();
          }
	}

	/**
	 * Makes count copies of templateID under serviceId, and succeeds only when TemplateCounts
	 * equals the requested count; asking for 3 and getting 2 yields failure. A non-numeric
	 * templateID or count throws and is recorded in the system log. The failure reply then embeds
	 * resultObject, which is still the empty {} when the copy call never returned.
	 */
	protected void copyTemplate(HttpServletRequest request,HttpServletResponse response)throws Exception{
		response.setContentType("text/plain" );
		JSONObject resultObject = new JSONObject();
		PrintWriter out = response.getWriter();
		try {
			String templateID = request.getParameter("templateID");
			String count  = request.getParameter("count");
			String serviceId = request.getParameter("serviceId");
			resultObject = ServiceTemplateUtil.getInstance().copyTemplate(new Long(templateID),Integer.parseInt(count),serviceId);
			int resultCount = resultObject.getInt("TemplateCounts");
			String rulesCopyResult = resultObject.getString("RulesCopyResult");
			if(resultCount == Integer.parseInt(count)){
			    out.print("{status :'success', message:'OK',rulesCopyResult:'"+rulesCopyResult+"'}");
			}
			else {
			    out.print("{status :'failure', message:'Refer System Log'}");
			}
		}
		catch(Exception e){
				logger.log(Level.SEVERE,"Exception @ copyTemplate");
		e.printStackTrace();
				String msg="Exception when copying Service Template";
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, e.getMessage(), 1, 1 );
				out.print("{status :'failure', message:'Refer System Log',rulesCopyResult:'"+resultObject.toString()+"'}");
				return;
		}
		finally {
				out.close();
		}
	}


	private void getSCTemplateDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// serviceId must be numeric. The value -1 skips the lookup and returns only the
		// placeholder entry.
		Long selectedServiceId = Long.parseLong(request.getParameter("serviceId"));
		logger.log(Level.FINE,"getSCTemplateDetails selectedServiceId::"+selectedServiceId);
		ArrayList templateList = null;
		if(selectedServiceId!=null && !selectedServiceId.equals(-1L)){
			templateList= ServiceCatalogUtil.getInstance().getTemplateItemsList(selectedServiceId,"SERVICEREQUEST",null);
		}
		logger.log(Level.FINE,"getSCTemplateDetails templateList::"+templateList);
		JSONObject templateJSON = new JSONObject();
		JSONArray templateKeyJSONArray = new JSONArray();
		JSONArray templateValueJSONArray = new JSONArray();
		// tempKeys and tempValues are parallel arrays. Index 0 holds the -1 placeholder, paired
		// with the localized select-template label between dashes. Each following index pairs a
		// template id with its name; for example, a service with template 12 gives tempKeys [-1,
		// 12].
		templateKeyJSONArray.put("-1");
		templateValueJSONArray.put(" --"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesttemplate.selecttemplate")+"-- ");

		if(templateList != null) {
		Iterator iter = templateList.iterator();
		while(iter.hasNext()) {
			ServiceOffering soItem = (ServiceOffering)iter.next();
		        String tName = soItem.getName();
			String tId = soItem.getId().toString();
			templateKeyJSONArray.put(tId);
			templateValueJSONArray.put(tName);
		}
		}
		templateJSON.put("tempKeys", templateKeyJSONArray);
		templateJSON.put("tempValues", templateValueJSONArray);
		logger.log(Level.FINE,"templateJSON :: "+ templateJSON);
		response.setHeader("Content-Type","text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		out.println(templateJSON.toString());
		out.close();
	}

	/**
	 * Reorders the service's resources for the chosen viewType and forwards to
	 * ServiceResourceView.jsp, with newViewType and SERVICE_RESOURCES as request attributes, so
	 * the JSP renders the reply. serviceId must be numeric.
	 */
	private void toggleResourceView(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String viewType = request.getParameter("viewType");
		String resOrder = request.getParameter("resOrder");
		String serviceId = request.getParameter("serviceId"); //No I18N
		logger.log(Level.FINE,"toggleResourceView viewType::{0} serviceId:: {1} resOrder:: {2}",
			new Object[]{viewType,serviceId,resOrder});
		JSONArray outputResource= ServiceCatalogUtil.getInstance().handleResourceViewToggling(viewType,resOrder);
		JSONObject serviceResources = ServiceCatalogUtil.getInstance().getServiceResources(Long.parseLong(serviceId));
		JSONObject serviceResourcesNew= ServiceCatalogUtil.getInstance().reorderServiceResourcesJSON(serviceResources, outputResource, viewType);

		request.setAttribute("newViewType", viewType);
		request.setAttribute("SERVICE_RESOURCES",serviceResourcesNew);
		request.getRequestDispatcher("/setup/ServiceResourceView.jsp").forward(request,response);//No I18N
		return;
	}

	/**
	 * Updates the timer of work order woID with the posted currenttechStatus and the fixed
	 * argument false. A missing or non-numeric woID sends the failure object.
	 */
	public void stopTechTimer(HttpServletRequest request, HttpServletResponse response)
   	throws java.lang.Exception{
     		response.setContentType("application/json;charset=UTF-8");
     		response.setCharacterEncoding("UTF-8");
     		PrintWriter out = response.getWriter();
     		try{
    			TechnicianTimerUtil.getInstance().updateTechTimer(Long.valueOf(request.getParameter("woID")),request.getParameter("currenttechStatus"), "false"); //No I18N
    			out.print("{status :'success', message:'OK'}");
     		}
     		catch(Exception e){
     			out.print("{status :'failure', message:'Refer System Log'}");
                        e.printStackTrace();
     			return;
     		}
     		finally {
     			out.close();
     		}
  	}

  	/**
  	 * Returns the working-technicians JSON for woID as getWorkingTechnicians builds it. Any
  	 * failure, including a missing or non-numeric woID, yields the fixed failure object and a
  	 * printed trace.
  	 */
  	public void getTechTimerDetails(HttpServletRequest request, HttpServletResponse response)
  		throws java.lang.Exception{
     		response.setContentType("application/json;charset=UTF-8");
     		response.setCharacterEncoding("UTF-8");
     		PrintWriter out = response.getWriter();
     		try{
     			JSONObject techniciansJson = TechnicianTimerUtil.getInstance().getWorkingTechnicians(Long.valueOf(request.getParameter("woID")));
     			out.print(techniciansJson);
     		}
     		catch(Exception e){
     			out.print("{status :'failure', message:'Refer System Log'}");
                        e.printStackTrace();
     			return;
     		}
     		finally {
     			out.close();
     		}
  	}

	/**
	 * requestIdList is split on commas without trimming: 12,15 gives 12 and 15, while 12, 15
	 * passes the second id with a leading space. A missing list throws and gives the failure
	 * object.
	 */
	public void fetchWorkingTechnicians (HttpServletRequest request, HttpServletResponse response)
    		throws java.lang.Exception{
     		response.setContentType("application/json;charset=UTF-8");
     		response.setCharacterEncoding("UTF-8");
    		PrintWriter out = response.getWriter();
       		try{
     			JSONObject technicianDetailList = TechnicianTimerUtil.getInstance().fetchTechnicianCount(request.getParameter("requestIdList").split(","));
    			out.print(technicianDetailList.toString());
          	}
     		catch(Exception e){
     			out.print("{status :'failure', message:'Refer System Log'}");
                        e.printStackTrace();
     			return;
     		}
     		finally {
     			out.close();
     		}
  	}
  	/**
  	 * Passes null as the second argument of getWorklogDetails and sends the worklog JSON for woID
  	 * unchanged.
  	 */
  	public void getWorklogDetails(HttpServletRequest request, HttpServletResponse response)
  		throws java.lang.Exception{
  			response.setContentType("application/json;charset=UTF-8");
     			response.setCharacterEncoding("UTF-8");
     			PrintWriter out = response.getWriter();
     		try{
     			JSONObject worklogDetails = TechnicianTimerUtil.getInstance().getWorklogDetails(Long.valueOf(request.getParameter("woID")), null);
     			out.print(worklogDetails.toString());
     		}
     		catch(Exception e){
     			out.print("{status :'failure', message:'Refer System Log'}");
                        e.printStackTrace();
     			return;
     		}
     		finally {
     			out.close();
     		}
  	}


  /**
   * Field_module must be present, since it is lower-cased before any check. Incident fields are
   * read directly from ColumnAliases by columnAliasID; other modules are answered by their
   * reflective handler.
   */
  private void editUDF(HttpServletRequest request, HttpServletResponse response) throws Exception{
  	response.setHeader("Content-Type","text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    String field_module = request.getParameter("Field_module");
    field_module = field_module.toLowerCase();
    if ("Incident".equalsIgnoreCase(field_module)) {
		     if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		         {
		             String columnAliasIDStr = request.getParameter("columnAliasID");
		             Vector pickListData = new Vector();
		             String module = request.getParameter("module"); //No I18N
		             DataObject columnAliasDO =  DynamicColumnUtil.getInstance().getColumnAliasesDO(columnAliasIDStr);
		             Row columnAliasRow = columnAliasDO.getRow("ColumnAliases");
		             if (columnAliasRow != null){
		                 Long columnAliasID = (Long)columnAliasRow.get("COLUMNALIASESID");
		                 String fieldType = (String)columnAliasRow.get("FIELD_TYPE");
		                 String columnName = (String)columnAliasRow.get("COLUMNNAME");
		                 String tableName = (String)columnAliasRow.get("TABLENAME");
		                 String desc = (String)columnAliasRow.get("COLUMNDESC");
		                 String default_value = (String)columnAliasRow.get("DEFAULT_VALUE");
		                 String aliasName = (String)columnAliasRow.get("ALIASNAME");
		                 // FIXED_LENGTH and IS_ENCRYPTED are unboxed, so a row with null in either
		                 // throws NullPointerException up to doPost.
		                 int length = (Integer)columnAliasRow.get("FIXED_LENGTH");
		                 Boolean only_numbers = (Boolean)columnAliasRow.get("ONLY_NUMERIC");
		                 Boolean isCommon = (Boolean)columnAliasRow.get("IS_COMMON");
		                 Boolean isPII = (Boolean)columnAliasRow.get("IS_PII");
		                 Boolean isEncrypted = (Boolean)columnAliasRow.get("IS_ENCRYPTED");
		                 // The data type is derived from FIELD_TYPE: Numeric Field gives LONG,
		                 // Date/Time Field gives DATE, Decimal Field gives DOUBLE, and anything
		                 // else gives CHAR. An encrypted field reports SCHAR regardless, matching
		                 // addUdf's handling of encryptField.
		                 String dataType = "CHAR"; //No I18N
		                 if(fieldType.equals("Numeric Field")) //No I18N
		                    dataType = "LONG"; //No I18N
		                 else if(fieldType.equals("Date/Time Field")) //No I18N
		                     dataType = "DATE"; //No I18N
		                 else if(fieldType.equals("Decimal Field")) //No I18N
		                     dataType = "DOUBLE"; //No I18N
		                 if(isEncrypted) {
		                 	dataType = "SCHAR"; //No I18N
		                 }
		                 // Pick List and MultiSelect fields also return their options, read from
		                 // UDF_PickListValues for this table and column and sorted by PickListID
		                 // ascending.
		                 if(fieldType.equals("Pick List") || fieldType.equals("MultiSelect")){
		                            SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		                             pickSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
		                             Criteria UDFPickListCriteria = new Criteria(new Column("UDF_PickListValues", "TABLENAME"), tableName,QueryConstants.EQUAL); //No I18N
		                             UDFPickListCriteria = UDFPickListCriteria.and(new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnName,QueryConstants.EQUAL)); //No I18N
		                             pickSQL.setCriteria(UDFPickListCriteria);
		                             pickSQL.addSortColumn(new SortColumn("UDF_PickListValues","PickListID", true));
		                             DataObject pickDO = DataAccessUtil.getInstance().get(pickSQL);
		                             Iterator pickIter = pickDO.getRows("UDF_PickListValues");
		                             while(pickIter.hasNext() ){
		                                 Row pickRow = (Row)pickIter.next();
		                                 String value = (String)pickRow.get("VALUE");
		                                 pickListData.add(value);
		                             }
		                            default_value = (String)columnAliasRow.get("DEFAULT_VALUE");
		                 }
		                 JSONObject json = new JSONObject();
		                 json.put("aliasName", aliasName);
		                 json.put("desc", desc);
		                 json.put("default_value", default_value);
		                 json.put("fieldType", fieldType);
		                 json.put("columnAliasID", columnAliasID);
		                 json.put("dataType", dataType);
		                 json.put("pickListData",pickListData);
		                 json.put("length", length);
		                 json.put("only_numbers", only_numbers);
		                 json.put("isCommon", isCommon);
		                 json.put("isPII", isPII);
		                 json.put("isEncrypted", isEncrypted);
		                 logger.log(Level.FINE,"UDF details : {0}",json.toString());
		                 out.print(json.toString());
		            }else{
		                 // A columnAliasID with no ColumnAliases row gives a bare failure object.
		                 out.print("{status: 'failure'}");
		            }
		        }
		        else {
		            String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.noprivilege");
		            out.print("{'status': 'failure' , 'message' : '" +errMsg+ "' }");
		            out.close();
		        }

		return;
    }
    boolean ifTableDetailsNeeded = false;
    AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(request);
    Object handlerObject = getHandlerObject(AdditionalFieldHandler.getModuleHandler(field_module),udfDetailsobj,field_module);

    if(handlerObject!=null){
   		// Handlers are asked for getUDF(false). If that returns null, constructResponseJSON
   		// supplies the reply instead.
   		Method getUdfMethod = handlerObject.getClass().getMethod("getUDF", boolean.class);//No I18N

   		JSONObject responseJson = (JSONObject)getUdfMethod.invoke(handlerObject,ifTableDetailsNeeded);

   		if(responseJson==null) {
       		Method responseMethod = handlerObject.getClass().getMethod("constructResponseJSON");//No I18N
       		responseJson = (JSONObject)responseMethod.invoke(handlerObject);
   		}

		out.println(responseJson);
	} else {
    		ServiceDeskUtil.addFailureMessage(request, "Error : Could not initialize the respective module", true);
	}
  }

  /**
   * Incident counts come from getReqAdditionalFieldCount. Other modules call the handler's
   * getUDFCount and fall back to constructResponseJSON when it returns null. Field_module must be
   * present.
   */
  private void getUDFCount(HttpServletRequest request, HttpServletResponse response) throws Exception{

  	PrintWriter out = response.getWriter();
    String field_module = request.getParameter("Field_module");
    field_module = field_module.toLowerCase();

    if ("Incident".equalsIgnoreCase(field_module)) {
		 JSONObject fieldCount = DynamicColumnUtil.getInstance().getReqAdditionalFieldCount();
		 out.println(fieldCount.toString());
		return;
    }

    AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(request);
    Object handlerObject = getHandlerObject(AdditionalFieldHandler.getModuleHandler(field_module),udfDetailsobj,field_module);

    if(handlerObject!=null){
   		Method getUdfCountMethod = handlerObject.getClass().getMethod("getUDFCount");//No I18N

   		JSONObject responseJson = (JSONObject)getUdfCountMethod.invoke(handlerObject);

   		if(responseJson==null) {
       		Method responseMethod = handlerObject.getClass().getMethod("constructResponseJSON");//No I18N
       		responseJson = (JSONObject)responseMethod.invoke(handlerObject);
   		}

		out.println(responseJson);
	} else {
    		ServiceDeskUtil.addFailureMessage(request, "Error : Could not initialize the respective module", true);
	}
  }

  /**
   * Incident fields are updated here directly, for SDAdmin users only. Other modules go to the
   * handler's updateUDF followed by constructResponseJSON.
   */
  private void updateUDF(HttpServletRequest request, HttpServletResponse response) throws Exception{

  	response.setHeader("Content-Type","application/json; utf-8");
	response.setContentType("application/json");
	response.setCharacterEncoding("utf-8");
    	PrintWriter out = response.getWriter();
  	String field_module = request.getParameter("Field_module");
    field_module = field_module.toLowerCase();

    if ("Incident".equalsIgnoreCase(field_module)) {
		    if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		       {
		           String cause = "Not Defined";//no I18N variable assgn msg.
                           // errMsg holds a summary of the change for the system log written at
                           // the end, not an error text. cause stays Not Defined unless an
                           // exception occurs.
                           StringBuffer errMsg = new StringBuffer();
		           String module = request.getParameter("module"); //No I18N
		           try {
		           		String columnAliasIDStr = request.getParameter("columnAliasID");
		           		String tableName = "WorkOrder_Fields" ;
		           		if (columnAliasIDStr != null && module != null){
		           			request.setAttribute("module", module); //No I18N
		           			DataObject columnAliasDO =  DynamicColumnUtil.getInstance().getColumnAliasesDO(columnAliasIDStr);
		           			Row columnAliasRow = columnAliasDO.getRow("ColumnAliases");
		           			if (columnAliasRow != null){

		           				String columnName = (String)columnAliasRow.get("COLUMNNAME");
		           				String oldAliasName =(String) columnAliasRow.get("ALIASNAME");
		           				String oldFieldType = (String)columnAliasRow.get("FIELD_TYPE");
		           				Boolean oldCommon = (Boolean)columnAliasRow.get("IS_COMMON");
		           				Boolean isEncrypted = (Boolean)columnAliasRow.get("IS_ENCRYPTED");
		           				tableName = (String)columnAliasRow.get("TABLENAME");
		           				if(oldFieldType == null){
		           					oldFieldType = "";
		           				}
		           				String oldDefaultVal= (String)columnAliasRow.get("DEFAULT_VALUE");
		           				if(oldDefaultVal == null){
		           					oldDefaultVal = "";
		           				}
		           				String oldDesc = (String)columnAliasRow.get("COLUMNDESC");
		           				if(oldDesc == null){
		           					oldDesc = "";
		           				}

		           				// The picklist delete criteria are built from the old row's column
		           				// and table before anything changes. They are used only if the
		           				// options are replaced.
		           				Criteria udfPickListDeleteCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
		                        udfPickListDeleteCriteria =  udfPickListDeleteCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName,QueryConstants.EQUAL));
		                        
		           				String aliasName = checkJSONString(request.getParameter("aliasName"));
		           				aliasName = aliasName.trim();
		           				String fieldType = request.getParameter("type");
		           				String defaultValue = checkJSONString(request.getParameter("defaultValue"));
		           				String desc = checkJSONString(request.getParameter("description"));
		           				String lengthStr = request.getParameter("length");
		           				String only_numbers = request.getParameter("only_numbers");
		           				String isCommon = request.getParameter("isCommon");
		           				String isPII = request.getParameter("isPII");
		           				// length stays 0 when missing or non-numeric, which later stores
		           				// -1 as FIXED_LENGTH.
		           				int length = 0;
		           				try{
		           					length = Integer.parseInt(lengthStr);
		           				} catch(NumberFormatException nfe){
		           					logger.log(Level.WARNING, "Error while converting {0} to integer", lengthStr);
		           				}
		           				errMsg.append("field name - "+aliasName);
		           				errMsg.append("\n field type - "+fieldType);
		           				errMsg.append("\n description - "+desc);
		           				// The summary mentions PII for Multi Line, Single Line, Pick List,
		           				// Date/Time and Numeric, and encryption only for the first three
		           				// of these. The default value appears only when it changed and is
		           				// not empty.
		           				if(fieldType.equals("Multi Line") || fieldType.equals("Single Line") || fieldType.equals("Pick List") || fieldType.equals("Date/Time") || fieldType.equals("Numeric")) {
		           					errMsg.append("\n PII - "+(Boolean.valueOf(isPII)? "Enabled" : "Disabled"));
		           					if(fieldType.equals("Multi Line") || fieldType.equals("Single Line") || fieldType.equals("Pick List")) {
		           						errMsg.append("\n Encrption - "+(isEncrypted ? "Enabled" : "Disabled"));
		           					}
		           				}
		           				if(!(oldDefaultVal.equals(defaultValue) || ("".equals(defaultValue))) ){
		           					errMsg.append("\n default value - "+defaultValue);
		           				}errMsg.append("\n updated.");
		           				boolean nameAvailable = true;
		           				boolean isDefaultName = ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(aliasName);

		           				// Default-name and duplicate failures return before the
		           				// transaction begins and before the system log entry, so nothing
		           				// is written or logged for them.
		           				if(isDefaultName){
						    String errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.udf.default.name.invalid.msg");
		           					errorMsg = XSSEncoder.getInstance().encodeHTML(errorMsg);
		           					out.println("{'status': 'failure', 'message': '"+errorMsg+"'}");// No I18N
		           					return;
		           				}
		           				boolean aliasRenamed = false;
		           				// An unchanged alias is checked with false as the third argument
		           				// and a renamed one with true. aliasRenamed then drives rule
		           				// cleanup and the template rename after commit.
		           				if(oldAliasName.equals(aliasName)){
		           					nameAvailable = WOTemplateUtil.getInstance().checkIncidentUDFNameAvailability(aliasName, Boolean.parseBoolean(isCommon), false);
		           				}
		           				else{
		           					nameAvailable = WOTemplateUtil.getInstance().checkIncidentUDFNameAvailability(aliasName, Boolean.parseBoolean(isCommon), true);
		           					aliasRenamed = true;
		           				}

		           				if(!nameAvailable) {
						    String errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
		           					errorMsg = XSSEncoder.getInstance().encodeHTML(errorMsg);
		           					out.println("{'status': 'failure', 'message': '"+errorMsg+"'}");// No I18N
		           					return;
		           				}
		           				columnAliasRow.set("ALIASNAME", aliasName);
		           				columnAliasRow.set("FIELD_TYPE", fieldType);
		           				if(desc != null){
		           					columnAliasRow.set("COLUMNDESC", desc.trim());
		           				}
		           				else{
		           					columnAliasRow.set("COLUMNDESC", "");
		           				}

		           				if(defaultValue != null){
		           					columnAliasRow.set("DEFAULT_VALUE", defaultValue.trim());
		           				}
		           				else{
		           					columnAliasRow.set("DEFAULT_VALUE", null);
		           				}
		           				// For example, length=40 stores 40, and an empty length stores -1.
		           				if(length != 0){
		           					columnAliasRow.set("FIXED_LENGTH", length);
		           				}
		           				else{
		           					columnAliasRow.set("FIXED_LENGTH", new Integer(-1));
		           				}
		           				columnAliasRow.set("ONLY_NUMERIC", Boolean.valueOf(only_numbers));
		           				columnAliasRow.set("IS_COMMON", Boolean.valueOf(isCommon));
		           				columnAliasRow.set("IS_PII", Boolean.valueOf(isPII));
		           				// Turning PII off also clears TO_DELETE.
		           				if(!Boolean.valueOf(isPII)) {
		           					columnAliasRow.set("TO_DELETE", Boolean.valueOf(false));
		           				}
		           					// The transaction covers rule cleanup, the ColumnAliases
		           					// update and the picklist replacement; the catch blocks roll
		           					// it back.
		           					ResourcesUtil.getInstance().getUserTransaction().begin();
		           					ArrayList fieldList = new ArrayList();
		           					fieldList.add(columnName);
		           					// Renaming removes the field's rules from all INCIDENT
		           					// templates, and from SERVICE templates as well when the field
		           					// is now common. Changing a common field to non-common removes
		           					// its SERVICE template rules.
		           					if(aliasRenamed){
		           						//Scope of deleting only the rules of the changed field.
		           						WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("INCIDENT", null, fieldList,tableName);
			           					if(isCommon.equals("true")){
			           						//In case of a common UDF, deleting its rule details in the end user templates.
			           						WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("SERVICE", null, fieldList,tableName);
			           					}
			           				}
			           				if(oldCommon && isCommon.equals("false")){
			           					//Handling changes in case a common field is changed to non common field.
			           					WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("SERVICE", null, fieldList,tableName);
			           				}
			           				columnAliasDO.updateRow(columnAliasRow);
			           				String zrtableName="WorkOrder_Multi_Fields";
			           				if(!"MultiSelect".equalsIgnoreCase(fieldType)){
			           					zrtableName="WorkOrder_Fields";
			           				}
			           				ResourcesUtil.getInstance().update(columnAliasDO);
			           				if(fieldType.equals("Pick List") || fieldType.equals("MultiSelect")) { //No I18N
							            // Options are the keys of pickUpList. Pick List options
							            // are always replaced. MultiSelect options are replaced
							            // only when their count is within MAX_OPTIONS_ALLOWED for
							            // Multi_Select_Additional_Field; otherwise the stored
							            // options stay unchanged. For example, with a limit of 10,
							            // posting 12 MultiSelect options keeps the old ones.
							            int maxAllowedOptions4MultiSelect = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_ALLOWED","Multi_Select_Additional_Field"));
							            String picklistStr = checkJSONString(request.getParameter("pickUpList"));
							            JSONObject pickList = new JSONObject(picklistStr);
							            Vector pickValues = new Vector();
							            if(pickList.length() > 0) {
							                Iterator values = pickList.keys();
							                while(values.hasNext()) {
							                    pickValues.add((String)values.next());
							                }
							            }
							            if(fieldType.equals("Pick List") || pickValues.size() <= maxAllowedOptions4MultiSelect)        // No I18N
							            {
								    logger.log(Level.FINE,"udfPickListDeleteCriteria :::::: "+udfPickListDeleteCriteria);
							                ResourcesUtil.getInstance().delete(udfPickListDeleteCriteria); //picklists values of the UDF is deleted
							                DynamicColumnUtil.getInstance().insertPickListRecord(pickValues, tableName, columnName);
							            }
			        	
			           				}
								ResourcesUtil.getInstance().getUserTransaction().commit();
								ServiceDeskUtil sdUtil=ServiceDeskUtil.getInstance();
								String moduleName =null;
								// These reporting updates run after commit. The module name is
								// Request whenever the field was common before and isCommon is
								// true or false; otherwise it is looked up for
								// WorkOrder_Multi_Fields or WorkOrder_Fields according to the new
								// field type. The old alias column is removed, then re-added under
								// the new alias unless the field is encrypted, and an emptied
								// reporting table is checked for removal.
								if((oldCommon && isCommon.equals("true")) || (oldCommon && isCommon.equals("false"))){
									moduleName="Request";
								}
								else if("MultiSelect".equalsIgnoreCase(fieldType)){
									moduleName=sdUtil.getZRModuleName("WorkOrder_Multi_Fields");
								}
				        		else{
									moduleName=ServiceDeskUtil.getInstance().getZRModuleName("WorkOrder_Fields");
								}
								DataModeler.getInstance().removeColumn(moduleName, tableName, oldAliasName);
								if(!isEncrypted){
									WorkOrderUtil.getInstance().updateZRAdditionalFields(zrtableName, columnName, aliasName, Boolean.parseBoolean(isCommon), fieldType,"Add");
								}
								moduleName=sdUtil.getZRModuleName(zrtableName);
    		    				WorkOrderUtil.getInstance().checkAndRemoveEmptyTableAtZRMEModules(zrtableName, moduleName,Boolean.FALSE);
			           				// Templates that show the old alias are renamed only after the
			           				// database update has been committed.
			           				if(aliasRenamed){
			           					WOTemplateUtil.getInstance().updateTemplateUDFName(oldAliasName, aliasName, true, isCommon.equals("true"),null);
			           				}
		           			}

		           		ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield"))));
		           		out.print("{status: 'success' , mode :'update' }");//No I18N
		           		out.close();
		           	}
		           }catch (ServiceDeskException sde) {
		           		ServiceDeskUtil.rollback("Exception while rolling back transaction, update Additional Field.");
		           		logger.log(Level.INFO,"ServiceDeskException while updating the Incident Additionsl Field",sde);
		           		out.print("{status: 'failure'}");//No I18N
		           		cause=sde.toString();
		           } catch (Exception e) {
		               ServiceDeskUtil.rollback("Exception while rolling back transaction, update Additional Field.");
		               logger.log(Level.SEVERE," Exception while setting the Request Additional Fields Value."+e);
		               e.printStackTrace();
		               ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield"))), true);
		               out.print("{status: 'failure'}");//No I18N
		               cause=e.toString();
		           }
		        // The summary is logged after both success and caught failures, with cause holding
		        // the exception text on failure.
		        ServiceDeskUtil.getInstance().populateSystemLog("Admin", " Incident - Additional Fileds", errMsg.toString(),cause,2,2);
		        }
		        else {
		            String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.noprivilege");
		            out.print("{'status': 'failure' , 'message' : '" +errMsg+ "' }");
		            out.close();
		        }
		    return;
    }
    AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(request);
    Object handlerObject = getHandlerObject(AdditionalFieldHandler.getModuleHandler(field_module),udfDetailsobj,field_module);
    if(handlerObject!=null){
   		Method updateMethod = handlerObject.getClass().getMethod("updateUDF");//no I18N
   		updateMethod.invoke(handlerObject);

   		Method responseMethod = handlerObject.getClass().getMethod("constructResponseJSON");//no I18N
   		JSONObject responseJson = (JSONObject)responseMethod.invoke(handlerObject);

   		setResponseForUI(responseJson,request);
   		out.println(responseJson);
	}
	else{
    	ServiceDeskUtil.addFailureMessage(request, "Error : Could not initialize the respective module", true);
	}
  }

  /**
   * The incident path writes no response body. It reports through the errorType and module request
   * attributes, a success or failure message, and a system log entry whose type is 1 on failure
   * and 2 on success.
   */
  private void deleteUDF(HttpServletRequest request, HttpServletResponse response) throws Exception{

  	PrintWriter out = response.getWriter();
    String field_module = request.getParameter("Field_module");
    field_module = field_module.toLowerCase();

    if ("Incident".equalsIgnoreCase(field_module)) {
		  if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		       {
		           int typeInfo = 1 ;// by default error (failed). but in success case will be changed to 2.
		           String cause = "Not Defined";//no 18N variable assgn msg.
		           String columnAliasIDStr =null;
		           String module = null;
		           String errorType = "Success";
		           String aliasName = null;
		           String columnName = null;
		           String tableName = null;
                   boolean isCommon = Boolean.FALSE;
		               	try{
		               		columnAliasIDStr = request.getParameter("columnAliasID") ;
		               		DataObject columnAliasDo =  DynamicColumnUtil.getInstance().getColumnAliasesDO(columnAliasIDStr);
		               		// When no ColumnAliases row exists, alias, table and column stay null,
		               		// and deleteUDFColumn is still called with the posted id.
		               		if(!columnAliasDo.isEmpty()){
			               		Row columnAliasRow  = columnAliasDo.getRow("ColumnAliases")	;
			               		aliasName = (String)columnAliasRow.get("ALIASNAME");
			               		tableName = (String)columnAliasRow.get("TABLENAME");
			               		columnName = (String)columnAliasRow.get("COLUMNNAME");
                isCommon = (Boolean)columnAliasRow.get("IS_COMMON");
		               		} 
		               		module = request.getParameter("module");//No I18N
			      			// Deletion holds the same lock as addUdf's name check and column
			      			// creation, so an add and a delete through this servlet do not
			      			// interleave. typeInfo becomes 2 as soon as deleteUDFColumn returns. A
			      			// later reporting failure therefore still logs the field as deleted,
			      			// but with cause set and errorType Exception.
			      			synchronized(syncUDFActions) {
								DynamicColumnUtil.getInstance().deleteUDFColumn(module,new Long(columnAliasIDStr));
								typeInfo = 2 ;
		               		}
		               		// The reporting layer is told to drop the column, and its table is
		               		// then checked for removal once empty.
		               		WorkOrderUtil.getInstance().updateZRAdditionalFields(tableName, columnName, aliasName, isCommon, null, "delete");
		               		String moduleName=ServiceDeskUtil.getInstance().getZRModuleName(tableName);
    		    			WorkOrderUtil.getInstance().checkAndRemoveEmptyTableAtZRMEModules(tableName, moduleName, Boolean.FALSE);
		               		logger.log(Level.INFO,"Column deleted successfully ");
		               		ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield"))));
		               	}
		               	catch (Exception e){
		               		cause=e.toString();
		               		errorType = "Exception";
		               		logger.log(Level.SEVERE,"Column cannot be deleted "+e);//no i18n tag
		               		ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield"))), true);

		               	}

		           request.setAttribute("errorType", errorType);
		           request.setAttribute("module", module);
		           String logMsg ;
		           if(typeInfo == 1)
		           {
		               logMsg = "Error while deleting Incident - Additional Field";
		           }
		           else
		           {
		               logMsg = "Incident Request - Additional Field "+ aliasName +" deleted";
		           }

		           ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incident Request - Additional Fields", logMsg, cause,typeInfo,3); //No I18N
		       }
		       else {
		            String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.noprivilege");
		            out.print("{'status': 'failure' , 'message' : '" +errMsg+ "' }");
		            out.close();
		       }
		     return;
    }
    // Other modules go through the handler's deleteUDF and then constructResponseJSON, whose
    // status also feeds the request messages.
    AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(request);
    Object handlerObject = getHandlerObject(AdditionalFieldHandler.getModuleHandler(field_module),udfDetailsobj,field_module);

    if(handlerObject!=null){
   		Method delMethod = handlerObject.getClass().getMethod("deleteUDF");//no I18N
   		delMethod.invoke(handlerObject);

   		Method responseMethod = handlerObject.getClass().getMethod("constructResponseJSON");//no I18N
   		JSONObject responseJson = (JSONObject)responseMethod.invoke(handlerObject);

   		setResponseForUI(responseJson,request);
   		out.println(responseJson);
	}
	else{
    	ServiceDeskUtil.addFailureMessage(request, "Error : Could not initialize the respective module", true);
	}

  }

  /**
   * Renders a page to PDF by running the bundled phantomjs binary with the ExportAsPDF.js script,
   * then returns the file. The binary lives under lib/phantomjs of the root directory, in
   * winphantomjs when os.name contains win and in linphantomjs otherwise. The PDF is written into
   * that same folder.
   */
  private  void  ExportAsPDF (HttpServletRequest request, HttpServletResponse response) throws Exception{
   	try {
         	String phantomLocation = (SDDataManager.getInstance().getRootDir() + "lib" + File.separator + "phantomjs" + File.separator);//No I18N
        	File directory = new File(phantomLocation);
        	directory.listFiles();
        	// For example, on Linux with root directory R, the binary path becomes R followed by
        	// lib/phantomjs/linphantomjs/phantomjs.
        	phantomLocation += (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0 ? "winphantomjs" : "linphantomjs") + File.separator;//No I18N
        	String jsFileLocation = SDDataManager.getInstance().getRootDir() + "webapps" + File.separator + "ROOT" + File.separator + "scripts" + File.separator ;//No I18N
        	File dir = new File(phantomLocation);
					String timeLapse = request.getParameter("timeLapse");//No I18N
        	File phantomFile = new File(phantomLocation+"phantomjs");//No I18N
        	// The executable bit is set on every export, so the binary can start even if it was
        	// unpacked without that permission.
        	phantomFile.setExecutable(true);

        	// Missing page sizes are passed to the script as 0.
        	String pagewidth = request.getParameter("pagewidth")!=null?request.getParameter("pagewidth"):"0";//No I18N
        	String pageheight = request.getParameter("pageheight")!=null?request.getParameter("pageheight"):"0";//No I18N

	       		 String configFilePath = SDDataManager.getInstance().getRootDir() + "conf"+File.separator+"phantomConfig.json";//No I18N
	        	 String fileName = getExportPDFName(request.getParameter("exportPDFFrom"));//No I18N
   		 // The script receives, in this order, the session id, the page URL from getURLForView,
   		 // the output file name, localhost, timeLapse, page width, page height and the
   		 // JSESSIONIDSSO session attribute. That attribute must exist; otherwise toString throws
   		 // and the export is only logged. The config file is conf/phantomConfig.json under the
   		 // root directory.
   		 String[] command = new String[]{phantomLocation+"phantomjs","--config="+configFilePath,jsFileLocation+"ExportAsPDF.js",request.getSession().getId(),getURLForView(request),fileName,"localhost",timeLapse,pagewidth,pageheight,request.getSession().getAttribute("JSESSIONIDSSO").toString()};//No I18N
   		 // The process runs in the platform folder, so the relative file name it receives lands
   		 // where outputFilePath expects it. Standard error is merged into standard output.
   		 Process pr = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
   		 BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
   		 String line=null;
   		 // Output is read to the end before waitFor, which keeps the child process from blocking
   		 // on a full pipe. Each line is logged at INFO.
   		 while((line=input.readLine()) != null) {
  			logger.log(Level.INFO,"In ExportAsPDF Module: "+line);//No I18N
   		 }
   		 input.close();
   		 pr.waitFor();
   		 ReportRequestHandler rrHandler = new ReportRequestHandler();
   		 String outputFilePath = phantomLocation+fileName;
		    File outputFile = new File(outputFilePath);
             // The pdfExport cookie, success when the file exists and failure otherwise, is added
             // before any body is written, because cookies cannot be added once the response is
             // committed. Its max age of 999999 seconds is about 11.6 days, and its path covers
             // the whole site.
             Cookie pdfExportCookie = new Cookie("pdfExport", outputFile.exists() ? "success" : "failure");//No I18N //No I18N
             pdfExportCookie.setMaxAge(999999);
             pdfExportCookie.setPath("/");
             response.addCookie(pdfExportCookie);
		    if(outputFile.exists()) {
		    	  // Job sheets are handed to copyThePdf, and other views are sent as an attachment
		    	  // by ReportRequestHandler. The file is deleted after sending, so each export
		    	  // produces a fresh file.
		    	  if("jobSheet".equals(request.getParameter("exportPDFFrom"))){//No I18N
                                   this.copyThePdf(outputFile,response);        
		    	  }else{
		      	  rrHandler.sendAttachement(outputFilePath, request , response ,fileName);
		    	  }
		    	  outputFile.delete();
		    }
		 }catch(Exception e){
	 		logger.log(Level.SEVERE, "Exception while exporting PDF.",e.getMessage());//No I18N
	 		e.printStackTrace();
	 	}
   }

   protected void copyThePdf(File outputFile,HttpServletResponse response) throws Exception{		
	// The job sheet is the MSP edition's: its PDF generator (PDFGEN_UTIL) keeps the copy.
	HdClientUtilServlet pdfGen = (HdClientUtilServlet) ServiceDeskUtil.getUtilClassInstance("PDFGEN_UTIL", null);
	// When no instance is registered under PDFGEN_UTIL, nothing is written here.
	if (pdfGen != null) {
		pdfGen.copyThePdf(outputFile, response);
	}
	}

   /**
    * Maps the exportPDFFrom value to a file name. TaskDependencies gives TaskDependenciesMap,
    * ProjectOverView gives ProjectOverviewMap, and an unknown or null value falls back to
    * ProjectGanttView. Every name except jobSheet's then gets the current user id and .pdf
    * appended, so user 7 exporting TaskDependencies gets TaskDependenciesMap7.pdf; jobSheet is
    * always JobSheet.pdf.
    */
   private String getExportPDFName (String exportFrom) throws Exception{

   	Map exportFrom_ExportName = new HashMap();
   	String defaltViewName = "ProjectGanttView";//No I18N
   	exportFrom_ExportName.put("TaskDependencies", "TaskDependenciesMap"); //No I18N
   	exportFrom_ExportName.put("ProjectOverView", "ProjectOverviewMap"); //No I18N
   	exportFrom_ExportName.put("ProjectGanttView", "ProjectGanttView"); //No I18N
   	exportFrom_ExportName.put("jobSheet","JobSheet.pdf"); //No I18N
   	String viewName = (String)exportFrom_ExportName.get(exportFrom);
   	if(viewName == null) {
   	   	viewName = defaltViewName;
   	}
   	String fileName = viewName ;
   	if(!"jobSheet".equals(exportFrom)){//No I18N
	   	fileName += HdServiceDeskUtil.getInstance().getUserId().toString()+".pdf";
	}
	return fileName ;
   }

   /**
    * Builds the localhost URL that phantomjs loads, using this server's scheme and port.
    * ProjectOverView and TaskDependencies share the TaskDependencies.do page, with module and
    * entityid URL-encoded; a missing one is sent as the text null. ProjectGanttView loads
    * GanttAction.do, and both URLs carry requestFrom=exportPDF.
    */
   protected String getURLForView(HttpServletRequest request) throws Exception{

    	Hashtable viewURLMapping = new Hashtable();
    	String exportFrom = request.getParameter("exportPDFFrom");//No I18N
    	if("ProjectOverView".equals(exportFrom) || "TaskDependencies".equals(exportFrom))//No I18N
    		exportFrom = "DependencyMap";//No I18N

	viewURLMapping.put("ProjectGanttView",ServiceDeskUtil.getInstance().getScheme()+"://localhost:"+ServiceDeskUtil.getInstance().getPort()+ "/GanttAction.do?requestFrom=exportPDF");
	viewURLMapping.put("DependencyMap",ServiceDeskUtil.getInstance().getScheme()+"://localhost:"+ServiceDeskUtil.getInstance().getPort()+"/TaskDependencies.do?module="+URLEncoder.encode(String.valueOf(request.getParameter("module")), "UTF-8")+"&entityid="+URLEncoder.encode(String.valueOf(request.getParameter("entityid")), "UTF-8")+"&requestFrom=exportPDF");
	return viewURLMapping.get(exportFrom).toString();
  }

    /**
     * A missing or non-numeric templateID falls back to the default change template, because
     * Long.valueOf throws NumberFormatException in both cases. On failure, the exception message
     * is written and the exception is rethrown to doPost, which logs it.
     */
    private void getTemplateRoles(HttpServletRequest request, HttpServletResponse response) throws Exception {
	response.setCharacterEncoding("UTF-8");
	PrintWriter out = response.getWriter();

	try{
	    Long tempId=null;
	    try{
	    tempId=Long.valueOf(request.getParameter("templateID"));
	    }
	    catch(NumberFormatException ex){
		tempId=ChangeTemplateUtil.getInstance().getDefaultTemplateID();
	    }
	    JSONObject changeTemplateRoles = AccessTheChange.getInstance().getChangeTemplateRolesJSON(tempId);

	    logger.log(Level.INFO, "Sending change template-" + tempId + " roles to client: " + changeTemplateRoles);
	    out.print(changeTemplateRoles.toString());
	}
	catch(Exception ex){
	    out.print("{status :'failure', message: '"+ex.getMessage()+"'}");
	    out.close();
	    throw ex;
	}
	finally{
	    out.close();
	}
    }

    /**
     * Requires the change module; otherwise the license exception text becomes the failure
     * message. The template's current roles object is read first and passed along with the new
     * one, so updateTemplateRoles receives both the old and the new mapping. Every failure is
     * written to the client and then rethrown to doPost.
     */
    private void updateTemplateRoles(HttpServletRequest request, HttpServletResponse response) throws Exception {
	response.setCharacterEncoding("UTF-8");
	PrintWriter out = response.getWriter();

	try{
	    if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
		throw new Exception("License error : change module is not enabled");
	    }
	    Long tempId= Long.valueOf( request.getParameter("templateID"));
	    JSONObject roles = new JSONObject(request.getParameter("changeTemplateRoles"));

	    JSONObject roles_old = ChangeTemplateUtil.getInstance().getChangeTemplateRolesJSON(tempId).getJSONObject("roles");

	    logger.log(Level.INFO, "updating change roles in template-"+tempId+" from "+roles_old+" to "+ roles);
	    AccessTheChange.getInstance().updateTemplateRoles(tempId, roles, roles_old);
	    out.print("{status: 'success'}");
	}
	catch(Exception ex){
	    if(ex instanceof ServiceDeskException){
	       // A role-assignment conflict is reported as a localized, HTML-encoded message listing
	       // roleVsUsers, as in updateTemplate.
	       if(((ServiceDeskException)ex).getErrorCode()==ServiceDeskErrorCode.CHANGE_ROLE_CAN_NOT_ASSIGN){
	         ResultObject rObj=((ServiceDeskException)ex).getResultObj();
	         String[] params={(String)rObj.getAttribute("roleVsUsers")};
	         SDResourceBundle sBnd=new SDResourceBundle(request);
	         String ErrorMessage =sBnd.getString("sdp.change.role.cannot.assign",params);
	         out.print("{status :'failure', message:'"+XSSEncoder.getInstance().encodeHTML(ErrorMessage)+"'}");
	       }
	       else {
		  out.print("{status :'failure', message: '"+ex.getMessage()+"'}");
	          out.close();
	       }
            }
	    else{
	     out.print("{status :'failure', message: '"+ex.getMessage()+"'}");
	     out.close();
	    }
	    throw ex;
	}
	finally{
	    out.close();
	}
    }
    /*
     * Returns the Desktop Central menus of a template along with their enabled state
     */
    private void getTemplateDCMenus(HttpServletRequest request, HttpServletResponse response) throws Exception {
 	 // For SDAdmin users, lists the template action menus with their enabled state; other users
 	 // get an empty body. A menu counts as enabled when a TemplateActions row with its ACTIONNAME
 	 // exists for the template.
 	 response.setCharacterEncoding("UTF-8");
 	 response.setContentType("text/plain");
	 PrintWriter out = response.getWriter();
 	 try{
	     if(request.isUserInRole("SDAdmin")) {

	        Long templateId = Long.valueOf(request.getParameter("templateId"));
	        Criteria actionCrit = new Criteria(Column.getColumn("TemplateActions", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
	        DataObject appDO = DataAccessUtil.getInstance().get("TemplateActions", actionCrit);
	        Boolean isRunScriptEnabled = false;
	        Boolean isSoftwareInstallEnabled = false;
	        if(!appDO.isEmpty()) {
	          Iterator itr = appDO.getRows("TemplateActions");
	          while(itr.hasNext()) {
	            Row menuRow = (Row)itr.next();
	            String menuName = (String)menuRow.get("ACTIONNAME");
	            if(menuName.equals("Run Script")) {
	              isRunScriptEnabled = true;
	            } else if(menuName.equals("Software Install")) {
	              isSoftwareInstallEnabled = true;
	            }
	          }
	        }
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		String appName = bnd.getString("sdp.dc.dcmenu.desktop_management");
		JSONObject appObject = new JSONObject();
		appObject.put("name", appName);

		// Run Script is offered only without an MSP license, so under one the array holds just
		// Software Install.
		JSONArray menus = new JSONArray();
		if(!ServiceDeskUtil.getInstance().isMSPLicense()){
            JSONObject runScriptMenu = new JSONObject();
            runScriptMenu.put("id", "Run Script");
            runScriptMenu.put("is_enabled", isRunScriptEnabled);
            runScriptMenu.put("name", bnd.getString("sdp.requests.runscript.title"));
            runScriptMenu.put("description", bnd.getString("sdp.admin.servicecatalog.template.actions.runscript"));
            runScriptMenu.put("app", appObject);
            menus.put(runScriptMenu);
        }
        JSONObject softwareInstallMenu = new JSONObject();
		softwareInstallMenu.put("id", "Software Install");
		softwareInstallMenu.put("is_enabled", isSoftwareInstallEnabled);
		softwareInstallMenu.put("name", bnd.getString("sdp.requests.config.InstallUnInstall"));
		softwareInstallMenu.put("description", bnd.getString("sdp.admin.servicecatalog.template.actions.install"));
		softwareInstallMenu.put("app", appObject);
		menus.put(softwareInstallMenu);
		out.print(menus.toString());
	     }
	}
	catch(Exception e){
		e.printStackTrace();
		return;
	}
	finally {
		out.close();
	}
    }

    /**
     * Enabling adds a TemplateActions row only when none exists for that template and menu, so
     * repeating the call adds nothing. Disabling removes the first matching row, if any. A missing
     * menuId becomes the text null, and a missing or non-numeric templateId is caught and gives
     * failure.
     */
    private void updateTemplateDcMenus(HttpServletRequest request, HttpServletResponse response) throws Exception {
	response.setCharacterEncoding("UTF-8");
	PrintWriter out = response.getWriter();
    try
    {
	    if(request.isUserInRole("SDAdmin")) {
	        String menuName = String.valueOf(request.getParameter("menuId"));
	        Long templateId = Long.valueOf(request.getParameter("templateId"));
	        Boolean isEnable = Boolean.valueOf(request.getParameter("isEnable"));

	        if(isEnable){

	          Criteria actionCrit = new Criteria(Column.getColumn("TemplateActions", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
	          DataObject appDO = DataAccessUtil.getInstance().get("TemplateActions", actionCrit);

	          Criteria menuCrit = new Criteria(Column.getColumn("TemplateActions", "ACTIONNAME"), menuName, QueryConstants.EQUAL);
	          Row menuRow = appDO.getRow("TemplateActions", menuCrit);
	          if(menuRow ==null) {
	            Row actionRow = new Row("TemplateActions");
	            actionRow.set("TEMPLATEID", templateId);
	            actionRow.set("ACTIONNAME", menuName);
	            appDO.addRow(actionRow);
	            ResourcesUtil.getInstance().update(appDO);
	          }
	        } else {

	          Criteria actionCrit = new Criteria(Column.getColumn("TemplateActions", "TEMPLATEID"), templateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("TemplateActions", "ACTIONNAME"), menuName, QueryConstants.EQUAL));
	          DataObject appDO = DataAccessUtil.getInstance().get("TemplateActions", actionCrit);
	          if(!appDO.isEmpty()) {
	            Row menuRow = appDO.getRow("TemplateActions");
	            appDO.deleteRow(menuRow);
	            ResourcesUtil.getInstance().update(appDO);
	          }
	        }
	        out.print("success");
	    } else
	    {
	        out.print("failure");
	    }
    }
    catch(Exception e)
    {
        e.printStackTrace();
        out.print("failure");
        return;
    }
    finally
    {
        out.close();
    }
	}


    /**
     * Only SDAdmin or SDSiteAdmin users get the report; others receive the plain localized
     * noprivilege text, not a JSON object. reportId must be numeric, otherwise the failure object
     * is sent.
     */
    public void getReportAsJson(HttpServletRequest request, HttpServletResponse response)throws Exception{
		 PrintWriter out = response.getWriter();
		 if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
			String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.noprivilege");
			out.print(errMsg);
			out.close();
		}else{
	    try{
	    	Long reportId =Long.valueOf(request.getParameter("reportId"));
	    	JSONArray reportJsonArr = ReportUtil.getInstance().getReportAsJson(reportId);

	    	out.print(reportJsonArr);
	    }
	    catch(Exception ex){
	    	ex.printStackTrace();
	    	out.print("{status :'failure'}");//No I18N
	    }
		 }
    }

    /**
     * Utility method to set UDF details to the formbean
     * @param request
     * @return the UDF object with the setup details
     */
    private AdditionalFieldDetails setUDFDetailsToForm(HttpServletRequest request){
    	// Copies only the parameters that are present into a new AdditionalFieldDetails, so absent
    	// ones keep the object's defaults. Any exception, such as a non-numeric columnAliasID or
    	// length, is printed, and the partly filled object is still returned.
    	AdditionalFieldDetails udfObj = new AdditionalFieldDetails();

		try {
			String columnAliasesId = request.getParameter("columnAliasID");
			if(columnAliasesId!=null && !columnAliasesId.isEmpty()) {
				udfObj.setColumnAliasesId(new Long(columnAliasesId));
			}
			String aliasName = request.getParameter("aliasName");
			if(aliasName!=null && !aliasName.isEmpty()) {
				aliasName = checkJSONString(aliasName);
				// Inner runs of spaces collapse to one, so '  My   Field ' becomes 'My Field'.
				aliasName = aliasName.trim().replaceAll("( )+"," ");
				udfObj.setAliasname(aliasName.trim());
			}
			String field_type = request.getParameter("type");
			if(field_type!=null && !field_type.isEmpty())  {
				udfObj.setFieldtype(field_type);
			}
			String pickListStr = request.getParameter("pickUpList");
			// Picklist keys are decoded, trimmed and stripped of angle brackets, and empty results
			// are dropped. For example, the key '<High>' yields High and the key ' ' is dropped; a
			// decoded @@leftarrow@@ is removed the same way.
			if( pickListStr != null && pickListStr != "" && !pickListStr.equals("{}")) {
				pickListStr = checkJSONString(pickListStr);
	            JSONObject pickList = new JSONObject(pickListStr);
	            ArrayList listValues = new ArrayList();
	            if(pickList.length() > 0){
	                Iterator values = pickList.keys();
	                while(values.hasNext()){
	                	String val =((String)values.next()).trim();
	                	val=val.replaceAll("<", "");
	                	val=val.replaceAll(">","");
	                	if( !"".equals(val)) {
	                		listValues.add(val);
	                	}
	                }
	            }
	            udfObj.setPickListValues(listValues);
			}
			String desc = request.getParameter("description");
			if(desc!=null){
				desc = checkJSONString(desc);
				udfObj.setDescription(desc);
			}
			String dataType = request.getParameter("dataType");
			if(dataType!=null && !dataType.isEmpty()) {
				udfObj.setDatatype(dataType);
			}
			String default_value = request.getParameter("defaultValue");
			if(default_value!=null) {
				default_value = checkJSONString(default_value);
				udfObj.setDefaultValue(default_value);
			}
			String only_numbers = request.getParameter("only_numbers");
		    if(only_numbers!=null) {
		    	udfObj.setOnly_numbers(Boolean.valueOf(only_numbers));
		    }
		    String isCommon = request.getParameter("isCommon");
		    if(isCommon!=null) {
		    	udfObj.setIscommon(Boolean.valueOf(isCommon));
		    }
		    String isPII = request.getParameter("isPII");
		    if(isPII!=null) {
		    	udfObj.setIsPII(Boolean.valueOf(isPII));
		    }
		    String isEncrypted = request.getParameter("encryptField");
		    if(isEncrypted!=null) {
		    	udfObj.setIsEncrypted(Boolean.valueOf(isEncrypted));
		    }
		    String lengthStr = request.getParameter("length");
		    if(lengthStr!=null && !lengthStr.isEmpty()) { 
		       	udfObj.setLength(Integer.parseInt(lengthStr));
		    }
		    udfObj.setMaxSize(); // Max permitted size in db
		    String field_module = request.getParameter("Field_module");
		    // The entity id comes from a parameter named after the raw Field_module value plus Id,
		    // so Field_module=Asset reads AssetId. Field_module is not lower-cased here, unlike in
		    // the callers.
		    String entityId = request.getParameter(field_module+"Id");
		    if(entityId!=null && !entityId.isEmpty()) { 
		    	udfObj.setEntityId(new Long(entityId));
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		    return udfObj;
    }

    /**
     * Only failure and warning statuses add a message, taken from the message key; success adds
     * nothing. A missing status or message key throws JSONException, which is printed and ignored.
     */
    private void setResponseForUI(JSONObject obj,HttpServletRequest request){
		try{
			if("failure".equals(obj.getString("status"))){
				ServiceDeskUtil.addFailureMessage(request, obj.getString("message"), true);
			}
			else if("warning".equals(obj.getString("status"))){
				ServiceDeskUtil.addWarningMessage(request, obj.getString("message"));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
    }

    /**
     * Loads handlerName and calls the public constructor whose parameter types are exactly the
     * runtime classes of the arguments, so a constructor declared with a supertype parameter does
     * not match. A null handler name, an unknown class, a null argument (its getClass throws) or a
     * failing constructor all make the method return null.
     */
    private Object getHandlerObject(String handlerName, Object...constructorObjects ) {

		try{
			if(handlerName!=null){
				Class handlerClass = Class.forName(handlerName);

				Object[] constructorArgs = new Object[constructorObjects.length];
				for(int i=0;i<constructorObjects.length;i++) {
					constructorArgs[i] = constructorObjects[i];
				}

				Class[] constructorArgsType = new Class[constructorArgs.length];
				for(int i=0;i<constructorArgs.length;i++) {
					constructorArgsType[i] = constructorArgs[i].getClass();
				}

       			Constructor udfHandlerConstructor = handlerClass.getConstructor(constructorArgsType);
       			return udfHandlerConstructor.newInstance(constructorArgs);
       		}
       		else{
       			logger.log(Level.INFO,"Invalid Json File/File details");
       		}
		}
		catch(java.lang.ClassNotFoundException ce) {
			logger.log(Level.INFO,"Invalid handler name specified");
			ce.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
    }
    /**
     * Three checks run in order: the user must have access to the work order, the work order's
     * ISPARENT must be true, and the user must hold the ShareRequest role. The first two failures
     * send the same localized message. A non-empty share JSON is post-processed by
     * handleOutputConstruction before it is written.
     */
    private void getShareDetails(HttpServletRequest request, HttpServletResponse response)throws Exception{
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try{
            Long woID = Long.valueOf(request.getParameter("woID"));

            DataObject personalityDO = ConversationUtil.getInstance().getWorkOrderPersonality(woID);
            if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, personalityDO)) {
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.solution.association.request.trashrequest.cannnotupdate");
                out.print("{'status': 'failure' , 'message' : '" +errMsg+ "' }");
                return;
            }

            Boolean isParent = (Boolean) personalityDO.getFirstValue("WorkOrder", "ISPARENT");
            if(!isParent) {
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.solution.association.request.trashrequest.cannnotupdate");
                out.print("{'status': 'failure' , 'message' : '" +errMsg+ "' }");
                return;               
            }

            if(ServiceDeskUtil.getInstance().isUserContainsRole("ShareRequest")){
                JSONObject shareJSON = WorkOrderUtil.getInstance().getShareDetailsJSON(woID);
                if(shareJSON.length()>0){
                    ShareAPIUtil.getInstance().handleOutputConstruction(shareJSON,true);
                }
                out.print(shareJSON);
            }
            else{
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.noprivilege");
                out.print("{'status': 'failure' , 'message' : '" +errMsg+ "' }");
            }
        }
        catch(Exception ex){
            // A message containing NO WORKORDER WITH ID is reported as an invalid request id.
            // Anything else, including a non-numeric woID, gives the generic operation error.
            if(ex.getMessage()!=null && ex.getMessage().contains("NO WORKORDER WITH ID")){
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error");
                out.print("{'status': 'failure' , 'message' : '" +errMsg+ "' }");
                return;
            }
            else{
            ex.printStackTrace();
            String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.operation.error");
            out.print("{'status': 'failure' , 'message' : '" +errMsg+ "' }");
            return;
            }
        }
        finally{
            out.close();
        }
    }
    /**
     * Flattens the items arrays of every group into one array; for example
     * [{items:[a,b]},{items:[c]}] gives [a,b,c]. A group without items stops the loop with an
     * exception that is ignored, and what was collected so far is returned.
     */
    public JSONArray getFilteredViews(JSONArray views){
        JSONArray filteredViews = new JSONArray();
        try{
            for(int i=0; i< views.length();i++) {
                JSONObject viewsObj = views.getJSONObject(i);
                JSONArray viewsArr = (JSONArray)viewsObj.get("items");
                for(int j=0;j<viewsArr.length(); j++) {
                    filteredViews.put(viewsArr.getJSONObject(j));
                }
            }
        }catch(Exception e){}
        return filteredViews;
    }
    /**
     * Only module=requests is populated; any other module returns {"show_all_filters":[]}, and a
     * missing module throws NullPointerException.
     */
    public void getFilteredViews(HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO,"--- Inside  getFilteredViews -- ");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        String module = request.getParameter("module");
        PrintWriter out = response.getWriter();
        JSONArray allViews = new JSONArray();
        if(module.equals("requests")){
            allViews = getUserRequestViews(request, response);
        }
        JSONObject all_filters = new JSONObject();
        all_filters.put("show_all_filters", getFilteredViews(allViews));
        logger.log(Level.INFO,"Inside  getFilteredViews  all_filters --->  {0}",all_filters);
        try{
            out.print(all_filters.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
                    finally {
            out.close();
        }
    }
    /**
     * Builds groups from the ordered default views. A key containing GROUPOPT starts a group named
     * by its display value, and the entries after it, up to the next GROUPOPT key, become its
     * items as id and name pairs, with TRASH left out. For example, GROUPOPT1=Mine, A=Open,
     * TRASH=Trash, GROUPOPT2=All, B=Closed gives a group Mine holding A and a group All holding B.
     */
    public JSONArray getUserRequestViews (HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray allViews = new JSONArray();
        try{
            new SDResourceBundle(request);
            HdServiceDeskUtil.getInstance().getUserType();
            TreeMap defaultViews = WorkOrderUtil.getInstance().getDefaultViews(request);
            Set optionsSet = defaultViews.entrySet();
            Iterator iterator = optionsSet.iterator();
            Map.Entry entry = null;
            if(iterator.hasNext()){
                entry = (Map.Entry) iterator.next();
            }
            while(iterator.hasNext()) {
                Object viewN = entry.getKey();
                String viewDisp = (String) entry.getValue();
                JSONObject view = new JSONObject();
                    if(viewN.toString().contains("GROUPOPT")) {
			JSONArray views = new JSONArray();
                        Map.Entry entry1 = null;
                        if(iterator.hasNext()){
                           entry1 = (Map.Entry) iterator.next();
                        }
                        while(true){
                            Object key = entry1.getKey();
                        if(!key.toString().equals("TRASH")){
                                String title = (String) entry1.getValue();
				JSONObject viewObj = new JSONObject();
				viewObj.put("id",  key.toString());
				viewObj.put("name",  title);
			            views.put(viewObj);
			}
                            if(iterator.hasNext()){
				entry1 = (Map.Entry) iterator.next();
				if(entry1.getKey().toString().contains("GROUPOPT")) {
                                    entry = entry1;
                                    break; 
				}
			   }
			   else{ break; }
			}
			view.put("items",  views);
                    }
		view.put("name",  viewDisp);
		allViews.put(view);
	}
}catch(Exception e){
		    e.printStackTrace();
	}
	return allViews;
    }
/*
     * function to fetch the Column details corresponding to the view id passed
     */
    public void getListColumns(HttpServletRequest request,HttpServletResponse response) throws Exception{
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        ArrayList showList = new ArrayList();
        ArrayList hideList = new ArrayList();
        String uniqueFormId = request.getParameter("uniqueFormId");
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        ServiceDeskUtil.getInstance().getUserType(userId);
        ServiceDeskUtil.getInstance().setColumnsListForView(uniqueFormId, WebClientUtil.getAccountId(), showList, hideList,request);
        JSONArray columns = new JSONArray();
        int count=0;
        for (int i = 0; i < showList.size(); i++) {
            String[] values = (String[])showList.get(i);
            String id = values[0];
            String title = values[1];
            JSONObject column = new JSONObject();
            column.put("id",  id);
            column.put("name",  title);
            column.put("selected",true);
            columns.put(column);
        }
        for (int i = 0; i < hideList.size(); i++) {
            String[] values = (String[])hideList.get(i);
            String id = values[0];
            String title = values[1];
            JSONObject column = new JSONObject();
            column.put("id",  id);
            column.put("name",  title);
            column.put("selected",false);
            columns.put(column);
        }
        try{
            out.print(columns.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            out.close();
        }
    }

	/**
		 * This method can be modified to get the corresponding Form Objects
		 * for Service Request Template,for now its returning for request & service,can be customized to others
		 *
		 */
		protected RequestTemplateForm getFormObject(HttpServletRequest request){
				// Chooses the same form classes as saveTemplate, keyed on fromService. Being
				// protected, it is the point where a subclass can change the form type that
				// updateTemplate fills.
				boolean fromService = "true".equalsIgnoreCase(request.getParameter("fromService"));
        RequestTemplateForm form = fromService ? new SCatalogTemplateForm() : new RequestTemplateForm();
				return form;
	}
	
}
