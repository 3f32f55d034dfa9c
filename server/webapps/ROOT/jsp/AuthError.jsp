<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>You are not authorised to view this page</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
