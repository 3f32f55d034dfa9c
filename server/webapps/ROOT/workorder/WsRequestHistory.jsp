<%@ page contentType="text/html; charset=UTF-8" %>
<%-- An asset's requests (WsRequestHistoryAction): the asset and what it is, its requests in the list view WsRequestListView; or why it cannot be shown. --%>
<html><body>
<h1>Request history</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
<% if (request.getAttribute("wsId") != null) { %>
<p><a href="WsRequestListView.cc?wsId=<%= java.net.URLEncoder.encode(String.valueOf(request.getAttribute("wsId")), "UTF-8") %>">Requests</a></p>
<% } %>
</body></html>
