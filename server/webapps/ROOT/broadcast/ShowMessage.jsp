<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Broadcast message</h1>
<p>Message: <span id="broadcastMsgId"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("broadcastMsgId"))) %></span></p>
</body></html>
