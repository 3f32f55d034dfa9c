<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Recent Updates</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
