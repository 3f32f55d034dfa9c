<%@ page contentType="text/html; charset=UTF-8" %>
<%-- A report as the report designer generated it (its HTML page, in the attribute "report"), with its page count; a chart
     (the attribute "report_image": the PNG's Base64 text, or a widget's image file under the root). --%>
<html><body>
<h1>Report</h1>
<p>Pages: <span id="TOTAL_PAGES"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("TOTAL_PAGES"))) %></span></p>
<div id="report"><% Object report = request.getAttribute("report");
    if (report instanceof java.io.ByteArrayOutputStream) {
        out.print(((java.io.ByteArrayOutputStream) report).toString("UTF-8"));
    } %></div>
<% Object image = request.getAttribute("report_image");
   if (image != null) { String source = String.valueOf(image); %>
<img id="report_image" src="<%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(source.startsWith("/") ? source : "data:image/png;base64," + source) %>"/>
<% } %>
</body></html>
