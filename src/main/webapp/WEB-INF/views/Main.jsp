<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>License Key Server Administration Agent</title></head>
<body>
<p>User: ${sessionScope.Username} | License server: ${sessionScope.ServerStatus} | <a href="${pageContext.request.contextPath}/logout">Log out</a></p>

<h2>License server</h2>
<ul>
<li><a href="${pageContext.request.contextPath}/communication/CheckServerStatus">Status</a></li>
<li><a href="${pageContext.request.contextPath}/communication/GetStaticInformation">Static information</a></li>
<li><a href="${pageContext.request.contextPath}/communication/GetRedundantServerInformation">Redundant server information</a></li>
<li><a href="${pageContext.request.contextPath}/communication/GetLicenseDetails">Licenses</a></li>
<li><a href="${pageContext.request.contextPath}/communication/GetOptionKeywords">Options file keywords</a></li>
<li><a href="${pageContext.request.contextPath}/communication/GetOptionsFileDetails">Options file</a></li>
</ul>
<form method="post" action="${pageContext.request.contextPath}/communication/StartStopServer">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<select name="Operation"><option>Start</option><option>Stop</option></select>
<button type="submit">Start or stop</button>
</form>

<h2>Import a license file</h2>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/communication/ImportLicenseFile">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<input type="file" name="file">
<select name="Operation"><option>overwrite</option><option>add</option></select>
<button type="submit">Import</button>
</form>

<h2>Save the options file</h2>
<form method="post" action="${pageContext.request.contextPath}/communication/SaveOptionsDetails">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<textarea name="Payload" rows="12" cols="100">{"GroupSensitivity":{"Content":""},"Group":{"Content":"GROUP "},"Include":{"Content":"INCLUDE "},"IncludeAll":{"Content":"INCLUDEALL "},"Exclude":{"Content":"EXCLUDE "},"ExcludeAll":{"Content":"EXCLUDEALL "},"Reserve":{"Content":"RESERVE "},"Timeout":{"Content":"TIMEOUT "},"TimeoutAll":{"Content":"TIMEOUTALL "}}</textarea>
<button type="submit">Save</button>
</form>

<h2>Change the password</h2>
<form method="post" action="${pageContext.request.contextPath}/user/ChangePassword">
<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
<label>New password (URL-encoded) <input type="password" name="Payload"></label>
<button type="submit">Change</button>
</form>
</body>
</html>
