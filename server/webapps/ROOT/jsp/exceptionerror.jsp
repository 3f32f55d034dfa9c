<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>An error occurred</h1>
</body></html>
