<%@ page contentType="text/html; charset=UTF-8" %>
<%-- An asset's requests (WsRequestHistoryAction): the asset and what it is, its requests in the list view WsRequestListView; or why it cannot be shown. --%>
<html><body>
<h1>Request history</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
<% if (request.getAttribute("wsId") != null) { %>
<%-- The asset's id is its CI's (the action's own list reads WorkOrderToCI.CIID by it): the list's controller reads it as ciid. --%>
<% String wsId = java.net.URLEncoder.encode(String.valueOf(request.getAttribute("wsId")), "UTF-8"); %>
<p><a href="WsRequestListView.cc?wsId=<%= wsId %>&amp;ciid=<%= wsId %>">Requests</a></p>
<% } %>
</body></html>
