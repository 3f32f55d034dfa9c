<%@ page contentType="text/html; charset=UTF-8" %>
<%-- A template's field and form rules (FieldFormRulesAction.getRulesList): what the action handed the page. --%>
<html><body>
<h1>Field and Form Rules</h1>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
