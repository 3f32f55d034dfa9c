<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Configure Email</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
