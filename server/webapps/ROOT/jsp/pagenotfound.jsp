<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Page not found</h1>
<p id="uri"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("javax.servlet.forward.request_uri"))) %></p>
</body></html>
