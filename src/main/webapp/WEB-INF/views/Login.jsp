<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.ibm.icl.utilities.GenericUtilities, org.springframework.web.util.HtmlUtils" %>
<!DOCTYPE html>
<html>
<head><title>License Key Server Administration Agent</title></head>
<body>
<h1>License Key Server Administration Agent</h1>
<% if (null != GenericUtilities.getErrorMessage()) { %>
<p><%= HtmlUtils.htmlEscape(GenericUtilities.getErrorMessage()) %></p>
<% } %>
<form method="post" action="${pageContext.request.contextPath}/login">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<p><label>User <input name="username"></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<p><button type="submit">Log in</button></p>
</form>
</body>
</html>
