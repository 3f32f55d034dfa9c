package com.calvodex.servicedesk.actionplugin.servlet;

import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDPActionExecutorServlet extends ActionExecutorServlet {
    private static Logger logger = Logger.getLogger(SDPActionExecutorServlet.class.getName());

         protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
       processRequest(request,response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request,response);
    }
    private void processRequest(HttpServletRequest request,HttpServletResponse response) throws IOException {
        JSONObject resultJson =new JSONObject();
      if(request.getParameter("data")!=null){
          String data=request.getParameter("data");
           try{
             JSONObject dataJson=new JSONObject(data);
             JSONObject entityJson = new JSONObject();
              String invokeClass="";
             if (dataJson.has("props")) {
                  entityJson = new JSONObject(dataJson.getString("props"));
                  dataJson.remove("props");
              }
             if(dataJson.has("MENUID")){                   
                 String menuId= dataJson.getString("MENUID");
                 if(menuId !=null)
                 {
                       JSONObject requestMenuJson=RequestActionExecutionUtil.getInstance().getMenuDetails(new Long(menuId));
                       String executor=requestMenuJson.getString("EXECUTOR");
                       String executortype=requestMenuJson.getString("EXECUTORTYPE");
                       invokeClass=executor;
                    HashMap additionalProps=new HashMap();
                    additionalProps.put("MENUID",dataJson.get("MENUID"));
                    // script menus run through the generic script executor, with the script name passed along
                    if ("script".equals(executortype)) {
                        invokeClass="com.calvodex.servicedesk.actionplugin.SDPScriptExecutor";
                        additionalProps.put("scriptName", executor);
                    }
                    additionalProps.put("executorClass",requestMenuJson.get("EXECUTOR"));
                    additionalProps.put("EXECUTORTYPE",requestMenuJson.get("EXECUTORTYPE"));
                    if(requestMenuJson.has("NAME"))
                    {
                   String menuName=requestMenuJson.getString("NAME");
                    additionalProps.put("MENUNAME", menuName);
                   if(requestMenuJson.has("HTML_LOAD")){
                   String htmlLoad=requestMenuJson.getString("HTML_LOAD");
                    additionalProps.put("HTML_LOAD", htmlLoad); 
                   }
                  additionalProps.put("HANDSHAKE_KEY", HSKeyGenerator.getInstance().getKey());
                    additionalProps.put("ENTITY_JSON",entityJson);
                    
                    }                 
                 
                 ExecutorData executordata= new ExecutorData(additionalProps,entityJson,new JSONObject(),dataJson,null);
                 ActionInterface actionInfClass=ActionExecutionUtil.getInstance().getActionInterface(invokeClass);
                 resultJson= actionInfClass.execute(executordata);     
                 }
             }
               
             
          }catch(Exception e){
              e.printStackTrace();
          }
      } else if(request.getParameter("requestData")!=null && request.isUserInRole("SDAdmin")){
          String requestDataString = request.getParameter("requestData");
          try{
              HashMap connectionDetails = new HashMap();
              JSONObject requestData = new JSONObject(requestDataString);
              String url = requestData.getString("url");
              boolean isHttps = false;
              if(url.toLowerCase().startsWith("https:")){
                  isHttps = true;
              }
              String methodType = requestData.getString("method_type");
              if(methodType.equalsIgnoreCase("post")){
                  if(requestData.has("post_content")){
                      String postData = requestData.getString("post_content");
                      connectionDetails.put("content", postData);
                      if(requestData.has("post_content_type")){
                          String postDataType = requestData.getString("post_content_type");
                          connectionDetails.put("Content-Type", postDataType);
                      }
                  }
              }
              if(requestData.has("url_parameters")){
                  JSONObject urlParameters = requestData.getJSONObject("url_parameters");
                  Iterator urlParamItr = urlParameters.keys();
                  int i = 0;
                  while(urlParamItr.hasNext()){
                    String key = (String)urlParamItr.next();
                    String value = urlParameters.getString(key);
                    if(i==0){
                        url = url+"?"+key+"="+value;
                    }else{
                        url = url+"&"+key+"="+value;
                    }
                    i++;
                  }
              }
              connectionDetails.put("url", url);
              connectionDetails.put("requestType", methodType);
              if(requestData.has("headers")){
                  connectionDetails.put("headers", requestData.getJSONObject("headers"));
              }
              HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails,isHttps);
              String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
              String responseMessage = connection.getResponseMessage();
              int responseCode = connection.getResponseCode();
              resultJson.put("response_data",responseData);
              resultJson.put("response_message",responseMessage);
              resultJson.put("response_code",responseCode);
          }catch (Exception e){
              e.printStackTrace();
          }
      }
          response.setContentType("plain/html");
          response.setCharacterEncoding("UTF-8");
          response.getWriter().print(resultJson.toString());  
          response.getWriter().close();
        
    }
    
}
