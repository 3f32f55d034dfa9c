<%@ page contentType="text/html; charset=UTF-8" %>
<%! private static String show(Object value) { return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(value)); } %>
<% java.util.Map set = (java.util.Map) request.getAttribute("set"); %>
<html><body>
<h1>Announcement</h1>
<% if (set != null) { %>
<h2 id="title"><%= show(set.get("title")) %></h2>
<div id="message"><%= show(set.get("message")) %></div>
<p>By <span id="name"><%= show(set.get("name")) %></span>, shown from <span id="datefrom"><%= show(set.get("datefrom")) %></span> to <span id="dateto"><%= show(set.get("dateto")) %></span></p>
<p>User groups: <span id="usergroups"><%= show(set.get("usergroups")) %></span></p>
<% } %>
<% if (request.getAttribute("hasprevious") != null) { %><a id="previous" href="AnnounceView.do?id=<%= show(request.getParameter("id")) %>&amp;previous=true">Previous</a><% } %>
<% if (request.getAttribute("hasnext") != null) { %><a id="next" href="AnnounceView.do?id=<%= show(request.getParameter("id")) %>&amp;next=true">Next</a><% } %>
<%@ include file="/common/RequestAttributes.jspf" %>
</body></html>
