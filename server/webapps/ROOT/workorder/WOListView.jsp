<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>WOList View</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
<jsp:include page="/RequestsView.cc"/>
</body></html>
