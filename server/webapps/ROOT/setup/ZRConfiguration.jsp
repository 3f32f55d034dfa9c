<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Analytics Configuration</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
