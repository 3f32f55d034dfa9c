<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Remove Request Link</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
