<%-- The page that a sign-in lands on. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<body><p>Signed in as: ${sessionScope.principal.name}</p></body>
</html>
