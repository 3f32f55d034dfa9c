<%@ page contentType="text/html; charset=UTF-8" %>
<% com.adventnet.iam.security.IAMSecurityException ex = (com.adventnet.iam.security.IAMSecurityException) request.getAttribute(com.adventnet.iam.security.IAMSecurityException.class.getName()); %>
<html><body>
<h1>You are not authorised to view this page</h1>
<% if (ex != null) { %><p id="SecurityError"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(ex.getErrorCode()) %></p><% } %>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
