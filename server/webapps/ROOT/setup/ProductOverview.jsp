<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The product overview (OverviewAction): the product's data that OverviewServlet put in the session; the licence
     and the queries sent come from /servlet/OverviewServlet?action=getLicenseInformation|getRecentQueries. --%>
<html><body>
<h1><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("tabName"))) %></h1>
<pre id="productOverview"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(session.getAttribute("productOverviewJSON"))) %></pre>
</body></html>
