/*
 * Acts as an error-page target: every HTTP method it overrides goes to one handler, which picks a
 * response from the forwarded request URI and the status already set on the response. Requests
 * under the v3 API path, or an MIB-file upload on the SNMP configuration action, get a
 * security-error response built from an IAMSecurityException stored on the request. All other
 * requests are forwarded to a JSP chosen by status code.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorServlet extends HttpServlet
{

    Logger log = Logger.getLogger(com.calvodex.servicedesk.servlet.ErrorServlet.class.getName());
    
    public void doGet(HttpServletRequest request,HttpServletResponse response)
    {
    	handleError(request, response);
    }

	public void doPut(HttpServletRequest request, HttpServletResponse response) {
		handleError(request, response);
	}
	public void doDelete(HttpServletRequest request, HttpServletResponse response) {
		handleError(request, response);
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		handleError(request, response);
	}
    
	
    public void handleError(HttpServletRequest request,HttpServletResponse response)
    {
        // The original URI comes from the forward attribute; when it is absent the value is null
        // and the request takes the JSP branch.
        String reqURI = (String)request.getAttribute("javax.servlet.forward.request_uri");
        if(reqURI != null && (reqURI.contains("api/v3")|| ( (reqURI.contains("/SNMPConfiguration.do")) && request.getParameter("method")!=null &&  "uploadMIBFile".equals(request.getParameter("method"))))){ 
            // The exception is stored under its own class name as the attribute key; when it is
            // absent nothing is written and only a log line is kept.
            IAMSecurityException exp = (IAMSecurityException) request.getAttribute(IAMSecurityException.class.getName());
            if(exp != null)
            {
                SDPAPIUtil.sendSecurityErrorResponse(exp,request, response);
            }
            else
            {
                log.info("Came to ErrorServlet - Error Not handled ");
            }           
        }
        else
        {
            // The status is the code already on the response when this servlet runs, so 400 or 403
            // leads to AuthError.jsp and 404 leads to pagenotfound.jsp.
            int errorCode = response.getStatus();
            try
            {
                if(errorCode == 400 || errorCode == 403 )
                {
                    request.getRequestDispatcher("/jsp/AuthError.jsp").forward(request,response);
                }
                else if(errorCode == 404)
                {
                    request.getRequestDispatcher("/jsp/pagenotfound.jsp").forward(request,response);
                }
                else{
                     // Only direct requests are sent to the not-found page
                     if( DispatcherType.REQUEST.equals( request.getDispatcherType() ) ){
                        // Any other status, such as 500, is replaced by 404 before the not-found
                        // page is shown; other dispatch types leave the response unwritten.
                        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        request.getRequestDispatcher("/jsp/pagenotfound.jsp").forward(request,response);
                     }
                }
            }
            catch(Exception e)
            {
                // Failures raised by forward, such as a response that is already committed, are
                // only logged.
                log.info("Came to ErrorServlet - Error Not handled ");
            }
        }
    }
}
