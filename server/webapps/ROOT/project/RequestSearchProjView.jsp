<%@ page contentType="text/html; charset=UTF-8" %>
<%! private static String show(Object value) { return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(value)); } %>
<html><body>
<h1>Requests to add to the project</h1>
<p>Project: <span id="projectId"><%= show(request.getParameter("PROJECTID")) %></span></p>
<p>Request type: <span id="reqType"><%= show(request.getAttribute("reqType")) %></span></p>
<p>Search: <span id="searchText"><%= show(request.getAttribute("searchText")) %></span></p>
</body></html>
