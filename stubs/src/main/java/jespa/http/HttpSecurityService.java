// Stand-in for Jespa's NTLM single sign-on filter (jespa.http.HttpSecurityService). The Windows domain sign-in is
// not rebuilt: the requests go on down the chain unauthenticated, so the product's own login page takes them.
package jespa.http;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class HttpSecurityService {
    private static final Logger LOGGER = Logger.getLogger(HttpSecurityService.class.getName());

    public void init(Map properties) {
        LOGGER.log(Level.INFO, "NTLM single sign-on is not available here; requests pass through to the login page");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }
}
