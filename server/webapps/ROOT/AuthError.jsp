<%-- The error page that the filters and servlets send the browser to (NTLMV2Filter, OauthServlet, EventNotificationServlet ...): the one under jsp/. --%>
<%@ include file="/jsp/AuthError.jsp" %>
