<%@ page contentType="text/html; charset=UTF-8" %>
<%
    // The login page's CSRF token, which the login modules look for in the session.
    String token = (String) session.getAttribute("sdpcsrfparam");
    if (token == null) {
        token = java.util.UUID.randomUUID().toString();
        session.setAttribute("sdpcsrfparam", token);
    }
%>
<html><body>
<% if (request.getParameter("error") != null) { %><p id="LoginError">Invalid Login Name or Password. Access denied !</p><% } %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
<p>User name <input type="text" name="j_username"></p>
<p>Password <input type="password" name="j_password"></p>
<input type="hidden" name="sdpcsrfparam" value="<%= token %>">
<input type="submit" value="Login">
</form>
</body></html>
