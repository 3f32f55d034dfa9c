<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The surveys' administration (SurveyListViewAction, SurveyViewAction): what the action handed the page. --%>
<html><body>
<h1>Survey</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
