/*
 * Puts NTLM single sign-on in front of the web application. When SSO is switched on and configured
 * in the GlobalConfig and SSOConfiguration tables, a jespa HttpSecurityService is built from those
 * rows, and requests without the session flag SkipNV2Filter are handed to it. Settings reload
 * inside doFilter when the shared ServiceDeskUtil.isPropModified flag is set. On failure,
 * SkipNV2Filter is set when sso_Login_Status is "false", and the response is a 401 page that
 * refreshes either to the same path or to AuthError.jsp. generateNTLMV2Script stores the return
 * path in session keys that NTLMV2Servlet reads back, and emits a script that sends the browser to
 * /ntlmv2.
 */
package com.adventnet.servicedesk.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jespa.http.HttpSecurityService;
import jespa.http.HttpSecurityServletRequest;

import org.apache.catalina.connector.ClientAbortException;

public class NTLMV2Filter implements Filter{
    /**
     * Null while SSO is off or not yet configured, in which case doFilter passes requests straight
     * down the chain. doFilter reads it under the lock on this filter.
     */
    HttpSecurityService service=null;
    /**
     * Configuration given to service.init. It is kept across reloads, so a key changes only when
     * an SSOConfiguration row supplies it again. excludes is rewritten on every load.
     */
    Map properties = new HashMap();
    private static Logger logger = Logger.getLogger(NTLMV2Filter.class.getName());
    @Override
    public void init(FilterConfig fconfig) throws ServletException {
        try{
            logger.log(Level.INFO,"inside init() of NTLMV2Filter ");
            // Matches on all three GlobalConfig columns: CATEGORY SSO, PARAMETER STATUS and
            // PARAMVALUE true.
            Criteria sso_Enabled = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSO", QueryConstants.EQUAL);
            sso_Enabled = sso_Enabled.and(Column.getColumn("GlobalConfig", "PARAMETER"), "STATUS", QueryConstants.EQUAL);
            sso_Enabled = sso_Enabled.and(Column.getColumn("GlobalConfig", "PARAMVALUE"), "true", QueryConstants.EQUAL);
            String isEnabled = (String) ServiceDeskUtil.getInstance().getGlobalConfigCache().getValue("GlobalConfig", "PARAMVALUE", sso_Enabled);
            if("true".equals(isEnabled)){
                logger.log(Level.INFO,"SSO is enabled @ init(...)");
                DataObject obj = DataAccessUtil.getInstance().get("SSOConfiguration", (Criteria)null);
                // The service starts only when at least one SSOConfiguration row exists. Otherwise
                // service stays null until a property change makes doFilter call initService.
                if(obj.size("SSOConfiguration") > 0){
                    initService();
                }
            }
        }catch(Exception spe){
            // Any lookup or startup failure aborts filter initialisation, including an IOException
            // from creating the log file.
            throw new ServletException(spe);
        }
    }
    /**
     * Builds the property map from the SSOConfiguration rows and starts the service. Returns null
     * and clears the field when no enabled SSO row is found, and returns null leaving the field as
     * it was when that lookup throws.
     */
    private HttpSecurityService initService() throws Exception{
        logger.log(Level.FINE,"inside initService");
        try {
            Criteria ssoCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSO", QueryConstants.EQUAL);
            ssoCrit = ssoCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"),"true", QueryConstants.EQUAL));
            // Looser than the check in init: any SSO-category row whose PARAMVALUE is "true"
            // counts, whatever its PARAMETER.
            Object isEnabled  = ServiceDeskUtil.getInstance().getGlobalConfigCache().getValue("GlobalConfig", "GLOBALCONFIGID", ssoCrit);
            if(isEnabled == null) {
                service = null;
                return null;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
        // Each row is a PROP/VALUE pair. A null PROP would throw at key.equals.
        DataObject obj = DataAccessUtil.getInstance().get("SSOConfiguration", (Criteria)null);
        Iterator iter = obj.getRows("SSOConfiguration");
        // Default log path, for example <root>/logs/sso.log. A jespa.log.path row replaces it.
        String logFile = SDDataManager.getInstance().getRootDir()+File.separatorChar+"logs"+File.separatorChar+"sso.log";
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String value = (String) row.get("VALUE");
            String key = (String) row.get("PROP");

            // The password is stored encoded and is decoded before it reaches the service.
            if(key.equals("jespa.service.password"))
                value = Encoder.convertFromBase(value);

            if(key.equals("jespa.log.path")){
                // The configured value is a file name under the logs directory, so "nt.log"
                // becomes <root>/logs/nt.log.
                value = SDDataManager.getInstance().getRootDir()+File.separatorChar+"logs"+File.separatorChar+value;
                logFile = value;
            }             
            properties.put(key,value);
        }
        //check if the sso.log is file is created if not create a new file.
        File file = new File(logFile);
        // createNewFile throws IOException when the logs directory does not exist, and that
        // exception propagates out of initService.
        if (!file.exists()) {
            file.createNewFile();
        }

        //URL to be excluded from NTLMV2Filter checking.
        String excludePaths[] = {"/approval/Approve.jsp","/POApproval","/AgentTaskDetails","/SkipNTLMV2","/servlets/RequestServlet","/servlets/RequesterServlet","/servlets/TechnicianServlet","/servlets/AssetServlet","/servlets/SiteServlet","/servlets/MspLoginImageServlet","/servlets/SDServerStatusServlet","/servlets/HSKeyAuthenticator","/servlet/WorkstationRssFeedServlet","/servlet/RssFeedCreator","/servlet/RequestRssCountServlet",
            "/servlet/ClientUtilServlet","/servlet/HdClientUtilServlet","/servlet/HdFileDownloadServlet","/servlet/RoboCommunicationServlet","/servlet/AJaxServlet","/servlet/DebugServlet","/servlet/RssFeedCreator","/servlet/WorkstationRssFeedServlet","/servlet/RequestRssCountServlet",
            "/domainServlet/AJaxDomainServlet","/discoveryServlet/WsDiscoveryServlet","/discoveryServlet/RemoteDataServlet","/POApproval","/DcServlet","/sdpapi/*","/sdpapiv2/*","/api/v3/*","/api/*","/favicon.ico","/servlets/DCPluginServlet","/agent/CalvoDexAssetExplorerAgent.msi","/discoveryServlet/AgentStatusServlet","*.css","*.js",
            "*.png","*.gif","/servlets/IT360UtilitiesServlet","*.jpg","/PRApproval"};
        // Joins the paths with commas, for example "/approval/Approve.jsp,/POApproval,...", which
        // is the form stored under the excludes key.
        String excludePathStr = excludePaths[0];
        for (int i = 1; i<excludePaths.length; i++) {
            excludePathStr=excludePathStr+","+excludePaths[i];
        }

        logger.log(Level.INFO,"excludePath @ NTLMV2FILTER ::: {0}",excludePathStr);
        properties.put("excludes", excludePathStr);

        // mask the service password before logging the properties
        Map loggedProperties = new HashMap(properties);
        // Masks a copy of the map, so the real password handed to the service is never replaced.
        if (loggedProperties.containsKey("jespa.service.password")) {
            loggedProperties.put("jespa.service.password", "*****");
        }
        logger.log(Level.INFO,"Properties from the file----->"+loggedProperties);

        // An existing service is reused and re-initialised with the updated map instead of being
        // replaced.
        if (service == null) {
            service = new HttpSecurityService();
        }
        service.init(properties);
        return service;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req =(HttpServletRequest)request;
        HttpServletResponse res =(HttpServletResponse)response;
        // The catch blocks below set this flag when sso_Login_Status is "false". Once it is set,
        // later requests in the session bypass NTLM. getSession() creates a session if none
        // exists.
        if("true".equals(req.getSession().getAttribute("SkipNV2Filter"))){

            logger.log(Level.FINE,"First chain---->");

            chain.doFilter(request, response);

            return;
        }

        try{
            // reload the SSO settings once after they were modified
            HttpSecurityService current;
            // The lock makes the reload, the flag reset and the read of service one step. Two
            // requests therefore cannot reload at once, and current keeps one instance even if
            // another thread reloads afterwards.
            synchronized (this) {
                if (ServiceDeskUtil.isPropModified) {
                    logger.log(Level.FINE,"inside isPropModified in doFilter");
                    initService();
                }
                // Reached only when initService did not throw. A reload that throws leaves the
                // flag set, so the next request retries it.
                ServiceDeskUtil.isPropModified = false;
                current = service;
            }

            if (current != null){

                logger.log(Level.FINE,"First service---->");
                current.doFilter(request, response, chain);
                return;
            }

            logger.log(Level.FINE,"second chain---->");
            chain.doFilter(request, response);
        }catch(ClientAbortException e){
            logger.log(Level.SEVERE,"Exception during authentication::"+e.getCause());
            Object sso_Login_Status = req.getSession().getAttribute("sso_Login_Status");
            logger.log(Level.INFO,"sso_login_status in session::{0}::SkipNV2Filter::{1}",new Object[]{sso_Login_Status,req.getSession().getAttribute("SkipNV2Filter")});
            if ("false".equals(sso_Login_Status)) {
                req.getSession().setAttribute("SkipNV2Filter", "true");
            }
            logger.log(Level.INFO,"SkipNV2Filter value in session::{0}",req.getSession().getAttribute("SkipNV2Filter"));
            String lurl = req.getRequestURL().toString().trim();
            if(lurl != null && !lurl.equals("")){
                lurl = lurl.substring(lurl.indexOf("//")+2);
                lurl = lurl.substring(lurl.indexOf("/")+1);
                if(lurl == null || lurl.equals("")){
                    lurl = "HomePage.do";
                }
            }else{
                lurl = "HomePage.do";
            }
            lurl = trimLeadingSlashes(lurl);
            if(lurl.equals("")){
                lurl = "HomePage.do";
            }
            // The original query string is appended again, for example /WorkOrder.do?woID=3.
            sendRedirect(req, res, "/"+lurl+(req.getQueryString() != null ? "?"+req.getQueryString() : ""));
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception during NTLMV2 doFilter trace started::message::{0}::cause::{1}",
                    new Object[]{e.getMessage(),e.getCause()});
            e.printStackTrace();
            logger.log(Level.INFO, "Exception during NTLMV2 doFilter trace ended:::");
            Object sso_Login_Status = req.getSession().getAttribute("sso_Login_Status");
            logger.log(Level.INFO,"sso_login_status in session::{0}::SkipNV2Filter::{1}",new Object[]{sso_Login_Status,req.getSession().getAttribute("SkipNV2Filter")});
            if ("false".equals(sso_Login_Status)) {
                req.getSession().setAttribute("SkipNV2Filter", "true");
            }
            logger.log(Level.INFO,"SkipNV2Filter value in session::{0}",req.getSession().getAttribute("SkipNV2Filter"));
            // Stays empty if the resource bundle cannot be read, which gives
            // /AuthError.jsp?ErrorMsg=.
            String errorMsg = "";
            try {
                SDResourceBundle bnd = new SDResourceBundle(req);
                errorMsg = bnd.getString("sdp.vulnerability.exceptionerror.title");
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            sendRedirect(req, res, "/AuthError.jsp?ErrorMsg="+errorMsg);
        }
    }



    public void destroy() {
    }

    /**
     * Returns the text to embed in a page. It also records the return path in the session keys
     * redirectURL and redirectURLQueryString, which NTLMV2Servlet reads after authentication.
     */
    public static String generateNTLMV2Script(HttpServletRequest request){
        logger.log(Level.INFO, "generateNTLMV2Script HttpServletRequest--->"+request.getRequestURL());
        String lurl = request.getRequestURL().toString().trim();
        logger.log(Level.INFO, "lurl:::{0}",lurl);
        if(lurl != null && !lurl.equals("")){
            lurl = lurl.substring(lurl.indexOf("//")+2); 
            lurl = lurl.substring(lurl.indexOf("/")+1);
            if(lurl == null || lurl.equals("")){
                lurl = "HomePage.do";
            }else if(lurl.equals("/Login.jsp") || lurl.equals("Login.jsp")){
                // On the login page, the return path is the session's baseURL minus its first
                // character, so "/WorkOrder.do" becomes "WorkOrder.do". Without baseURL,
                // HomePage.do is used.
                String baseurl = (String) request.getSession().getAttribute("baseURL");
                logger.log(Level.INFO, "base url from session:::{0}",baseurl);
                if(baseurl != null && !baseurl.trim().equals("")){
                    lurl = baseurl.substring(1);
                    logger.log(Level.INFO, "base url:::{0}",lurl);
                }else{
                    lurl = "HomePage.do";
                }
            }
        }else{
            lurl = "HomePage.do";
        }

        lurl = trimLeadingSlashes(lurl);
        if(lurl.equals("")){
            lurl = "HomePage.do";
        }

        logger.log(Level.INFO, "lurl--->{0}",lurl);

        request.getSession().setAttribute("redirectURL", lurl);
        request.getSession().setAttribute("redirectURLQueryString", request.getQueryString());

        StringBuilder returnString = new StringBuilder();
        // A request of this type has already passed through the security service, so only a
        // waiting message is returned.
        if(request instanceof HttpSecurityServletRequest){
            returnString.append("Please Wait.................. Auhenticating via NTLM");
            logger.log(Level.FINE,"Inside generateNTLMV2Script lurl:::{0}",lurl);
        }else{
            logger.log(Level.FINE,"URL indside----->"+request.getRequestURI()+"---error--->"+request.getParameter("error"));
            logger.log(Level.FINE,"ntlmauthentication--->"+request.getSession().getAttribute("NtlmAuthentication"));
            // No script is emitted when the request carries SkipNV2Filter=true and
            // NtlmAuthentication is set (a Boolean, hence toString), when an error parameter is
            // present, or when the session asks for the login page.
            if(("true".equals(request.getParameter("SkipNV2Filter")) && request.getSession().getAttribute("NtlmAuthentication") != null && "true".equals(request.getSession().getAttribute("NtlmAuthentication").toString())) || request.getParameter("error") != null || "true".equals(request.getSession().getAttribute("showLoginPage"))){
                return "";
            }else if("true".equals(request.getSession().getAttribute("SkipNV2Filter"))){
                return "";
            }            
            logger.log(Level.INFO,"Inside generateNTLMV2Script else part----->{0}",lurl);
            // Otherwise the browser is sent to /ntlmv2 to start negotiation.
            returnString.append("<script>location.href='/ntlmv2';</script>");
        }
        logger.log(Level.INFO,"Inside generateNTLMV2Script generating script:----->{0}",returnString.toString());
        return returnString.toString();
    }

    /**
     * Skips leading '/', '\' and any character up to space, so " //Home.do" becomes "Home.do". A
     * string made only of such characters yields "".
     */
    private static String trimLeadingSlashes(String path) {
        int i = 0;
        while (i < path.length() && (path.charAt(i) == '/' || path.charAt(i) == '\\' || path.charAt(i) <= ' ')) {
            i++;
        }
        return path.substring(i);
    }

    /**
     * Answers with status 401 and an HTML page whose meta refresh sends the browser to url at
     * once, instead of using an HTTP redirect.
     */
    public static void sendRedirect(HttpServletRequest hreq, HttpServletResponse hres,
            String url) throws IOException {
        String URL = "";
        try{
            URL = XSSEncoder.getInstance().encodeHTMLAttribute(url);
        }catch(Exception ex){
            logger.log(Level.INFO,"Error while encoding the sendRedirect URL");
            ex.printStackTrace();

        }
        logger.log(Level.FINE,"sendRedirect--->");
        hres.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        PrintWriter out = hres.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>NTLM Failed Redirecting To Login Page.</title>");
        out.println("<meta http-equiv=\"Refresh\" content=\"0; URL="+URL.toString()+"\">");
        out.println("</head>");
        out.println("<body>");
        out.println( "NTLM Failed Redirecting To Login Page.."); 
        out.println("</body>");
        out.println("</html>");
    }
}
