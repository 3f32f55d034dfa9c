<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The CIs to associate with a request, problem or change (AssociateCIListAction): its filters. --%>
<html><body>
<h1>Associate CIs</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
