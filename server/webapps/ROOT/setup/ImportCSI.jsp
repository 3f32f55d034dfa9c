<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The categories' import from a CSV file (ImportCSIAction): the file to upload, or why it was refused. --%>
<html><body>
<h1>Import categories, sub-categories and items</h1>
<% if (request.getAttribute("operation_failed") != null) { %>
<p id="operationFailed"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("operation_failed"))) %></p>
<% } %>
<form method="post" action="ImportCSI.do" enctype="multipart/form-data">
<input type="hidden" name="step" value="mapfields"/>
<input type="file" name="csvFile"/> <input type="submit" value="Next"/>
</form>
</body></html>
