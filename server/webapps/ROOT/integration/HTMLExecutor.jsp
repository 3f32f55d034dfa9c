<%@ page contentType="text/html; charset=UTF-8" %>
<%-- A custom menu's page (SDPHTMLExecutor at /Integration.do): the integration's HTML as its resource file holds it,
     after the menu's id and the request it runs for (the request as the API gives it) for the page's scripts. --%>
<% Object sdpJson = request.getAttribute("SDPJson");
   Object menuId = request.getAttribute("menuID");
   Object htmlData = request.getAttribute("htmldata"); %>
<html><head><script>
var menuID = "<%= org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(String.valueOf(menuId)) %>";
var SDPJson = <%= sdpJson == null ? "{}" : String.valueOf(sdpJson).replace("</", "<\\/") %>;
</script></head><body>
<%= htmlData == null ? "" : htmlData %>
</body></html>
