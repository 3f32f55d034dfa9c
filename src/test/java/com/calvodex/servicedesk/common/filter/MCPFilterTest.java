package com.calvodex.servicedesk.common.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/** The MCP filter: a call of the MCP client needs its SDP-MCP-TOKEN; other requests go on down the chain. */
class MCPFilterTest {

    @Test
    void aBrowsersRequestGoesOnDownTheChain() throws Exception {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getHeader".equals(method.getName()) && "user-agent".equals(args[0]) ? "Mozilla/5.0" : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> null);
        AtomicBoolean served = new AtomicBoolean();
        new MCPFilter().doFilter(request, response, (req, res) -> served.set(true));
        assertTrue(served.get());
    }
}
