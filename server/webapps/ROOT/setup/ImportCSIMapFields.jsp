<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The columns of the uploaded CSV file (ImportCSIAction), to map to the category, sub-category and item. --%>
<html><body>
<h1>Map the columns of <span id="fileName"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("fileName"))) %></span></h1>
<ul id="headers">
<% for (Object header : (java.util.List<?>) request.getAttribute("headers")) { %>
<li><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(header)) %></li>
<% } %>
</ul>
</body></html>
