<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The end of an integration's sign-in (ExternalIntegrationAction at /ExternalIntegration.do): whether the
     account was mapped to the signed-in user. --%>
<% boolean success = "success".equals(request.getParameter("result")); %>
<html><body>
<h1 id="AuthResult"><%= success ? "Your account is now linked to ServiceDesk Plus" : "Your account could not be linked" %></h1>
<p>You may close this window.</p>
</body></html>
