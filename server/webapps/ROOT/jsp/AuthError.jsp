<%@ page contentType="text/html; charset=UTF-8" %>
<% com.adventnet.iam.security.IAMSecurityException ex = (com.adventnet.iam.security.IAMSecurityException) request.getAttribute(com.adventnet.iam.security.IAMSecurityException.class.getName()); %>
<html><body>
<h1>Authorization error</h1>
<p id="ErrorMsg"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(ex != null ? ex.getErrorCode() : String.valueOf(request.getParameter("ErrorMsg"))) %></p>
</body></html>
