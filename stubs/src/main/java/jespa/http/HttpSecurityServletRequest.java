// Stand-in for Jespa's authenticated request wrapper (jespa.http.HttpSecurityServletRequest); the sign-on
// stand-in never authenticates, so it never wraps a request.
package jespa.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpSecurityServletRequest extends HttpServletRequestWrapper {
    public HttpSecurityServletRequest(HttpServletRequest request) {
        super(request);
    }
}
