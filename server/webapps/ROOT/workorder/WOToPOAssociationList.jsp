<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>WO To PO Association List</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
<jsp:include page="/POAssociatedWOListView.cc"/>
</body></html>
