<%@ page contentType="text/html; charset=UTF-8" %>
<%! private static String show(Object value) { return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(value)); } %>
<% java.util.Map diff = (java.util.Map) request.getAttribute("resolutionDiffDetails"); %>
<html><body>
<h1>Resolution changes</h1>
<% if (diff != null) { %>
<p>By: <span id="OPERATIONOWNER"><%= show(diff.get("OPERATIONOWNER")) %></span> at <span id="OPERATIONTIME"><%= show(diff.get("OPERATIONTIME")) %></span></p>
<p>Added: <span id="isAdded"><%= show(request.getAttribute("isAdded")) %></span></p>
<% if (diff.get("PREV_VALUE") != null) { %><p>Before: <span id="PREV_VALUE"><%= show(diff.get("PREV_VALUE")) %></span></p><% } %>
<p>After: <span id="CURRENT_VALUE"><%= show(diff.get("CURRENT_VALUE")) %></span></p>
<% } %>
</body></html>
