/*
 * Servlet filter that, in MSP or SCP mode, passes requests down the chain wrapped so that a
 * leading account login segment is removed from the URI and servlet path seen by later components.
 * Requests whose servlet path is /ntlmv2 pass through unwrapped, and outside MSP or SCP mode the
 * request passes through untouched.
 */
package com.adventnet.servicedesk.filter;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AccountUrlFilter implements Filter {

    private static final String CLASS_NAME = AccountUrlFilter.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }


    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    if (ServiceDeskUtil.isMSPOrSCP()) {
        HttpServletRequest request = (HttpServletRequest) req;
        String servletName = request.getServletPath();
        logger.log(Level.FINE, "servletName:::{0}", servletName);
        if((servletName != null && servletName.equals("/ntlmv2"))){
            chain.doFilter(request, res);
        }
        else{
            // The wrapper changes only what getRequestURI and getServletPath return; all other
            // request data is delegated to the wrapped request.
            MSPHttpRequestWrapper wrappedRequest = new MSPHttpRequestWrapper(request);
            chain.doFilter(wrappedRequest, res);
        }
    }
    else {
        chain.doFilter(req, res);
    }
    }

    @Override
    public void destroy() {

    }

    private FilterConfig filterConfig = null;    
    static class MSPHttpRequestWrapper extends HttpServletRequestWrapper {

        private String uri = null;

        public MSPHttpRequestWrapper(HttpServletRequest request) {
            super(request);          
        }

        @Override
        public String getRequestURI() {          
            String servletName = super.getRequestURI();
            return trimmedURI(servletName);
        }

        @Override
        public String getServletPath(){
            String servletName = super.getServletPath();
            return trimmedURI(servletName);
        }

        // Strips a leading account login segment from the path, unless it points into WEB-INF
        private String trimmedURI(String servletName){

             try{
                logger.log(Level.FINE, "URL 123123:"+servletName);
                // Splitting a path that starts with a slash yields an empty first element, so
                // servletn[1] is the first path segment: "/acme/WorkOrder.do" gives ["", "acme",
                // "WorkOrder.do"].
                String[] servletn = servletName.split("/");
                if(servletn.length > 1){
                    if(AccountUtil.getInstance().getAccountForLoginUrl(servletn[1]) != null){
                        if(servletn.length > 2 && servletn[2].equalsIgnoreCase("web-inf")){
                            return servletName;
                        }
                        // If "acme" is an account login URL, "/acme/WorkOrder.do" becomes
                        // "/WorkOrder.do" and "/acme" alone becomes the empty string, while
                        // "/acme/WEB-INF/x" was already returned unchanged by the check above.
                        if(servletName.indexOf("/", 1) != -1){
                            servletName = servletName.substring(servletName.indexOf("/", 1));
                        }
                        else{
                            servletName = "";
                        }
                        
                        logger.log(Level.FINE, "Trimmed servletname:"+servletName);
                    }
                }
            }
            catch(Exception e){
                // Any exception, including one from a null path or from the account lookup, is
                // printed and the path is returned as it stood, so the caller gets the untrimmed
                // value.
                e.printStackTrace();
            }

            return servletName;

        }
    }
}
