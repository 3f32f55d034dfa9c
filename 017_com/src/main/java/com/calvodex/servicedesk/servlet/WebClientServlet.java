/*
 * Forwards each GET to a page chosen by the second path segment of the request URI, looked up in a
 * JSON routes file that is read once and then kept in the cache. When no route matches or the file
 * is absent, the request goes to the default home view.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * WebclientServlet的设计目的是为了通过URL直接访问前端模块.
 * 例如 : /app/itsm/add 访问可见用户直接去的服务请求模块
 * 
 */
public class WebClientServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response){
        try{
            String returnJsp = "/HomePage.do?view_type=my_view"; 
            String url = request.getRequestURI();
            // For example, /app/itsm/add splits into "", app, itsm and add, so the module is itsm.
            // A URI with a single segment leaves module as home.
            String[] modules = url.split("/");
            String module = "home";
            if(modules.length > 2) {
                module = modules[2];
            }
            JSONObject configObj = getWebclientJSPConfigJSON();
            if(configObj != null && configObj.has(module)) {
                returnJsp = configObj.getString(module);
            }
            request.getRequestDispatcher(returnJsp).forward(request, response);
        }
        catch (Exception e)
        {
            // Any exception from the lookup or the forward is printed and answered with a 500
            // status.
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * read the ui_routes.json file and prepare a JSONObject.
     * Cache the json object, if it is not available in cache.
     * @return ui_routes.json
     * @throws Exception
     */
    private JSONObject getWebclientJSPConfigJSON() throws Exception {
        // The cache is tried first, and the file under conf in the parent of the working directory
        // is read only on a miss. A missing file caches nothing and returns null, so later
        // requests check the disk again. A read failure is printed and whatever configObj holds is
        // returned.
        JSONObject configObj = (JSONObject)CacheUtil.getFromCache("UI_ROUTES");
        try {
            if(configObj == null) {
                String config_filepath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "ui_routes.json";
                File file = new File(config_filepath);
                if(file.exists()) {
                    configObj = CommonUtil.getInstance().readJSONFile(config_filepath);
                    ArrayList list = new ArrayList();
                    CacheUtil.addToCache("UI_ROUTES",configObj,list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configObj;
    }
}
