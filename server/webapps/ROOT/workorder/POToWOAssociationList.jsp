<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>PO To WO Association List</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
<jsp:include page="/WOAssociatedPOListView.cc"/>
</body></html>
