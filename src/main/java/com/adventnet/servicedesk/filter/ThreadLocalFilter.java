package com.adventnet.servicedesk.filter;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * In MSP or SCP mode, keeps the request's resources for the thread that serves it (MSPThreadLocal:
 * "1" the account AccountFilter found, "15" the request, "17" its wrapper) and clears them after.
 */
public class ThreadLocalFilter implements Filter
{
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		if (!ServiceDeskUtil.isMSPOrSCP()) {
			chain.doFilter(req, res);
			return;
		}
		HashMap resources = new HashMap();
		Long accountId = AccountThreadLocal.getAccountId();
		resources.put("1", accountId == null ? "0" : accountId.toString());
		resources.put("15", req);
		resources.put("17", new SDRequestWrapper((HttpServletRequest) req));
		MSPThreadLocal.set(resources);
		try {
			chain.doFilter(req, res);
		} finally {
			MSPThreadLocal.set(null);
		}
	}

	@Override
	public void destroy()
	{
	}
}
