<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Requests edited together (BulkEditRequestAction): the requests chosen, or the outcome of their update. --%>
<html><body>
<h1>Edit requests</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
