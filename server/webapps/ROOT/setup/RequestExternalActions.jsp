<%@ page contentType="text/html; charset=UTF-8" %>
<%-- A request's custom triggers and custom menus (RequestExternalAutoAction, RequestExternalMenuAction): what the action
     handed the page. --%>
<html><body>
<h1>Custom Triggers and Menus</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
