<%-- The sign-in error page (context parameter error.page): the failure that the sign-in left. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Sign-in failed</title></head>
<body>
<h1>Sign-in failed</h1>
<p>${sessionScope.ERROR_MESSAGE}</p>
<p>${requestScope.login_status}</p>
<p>${requestScope.ERROR}</p>
</body>
</html>
