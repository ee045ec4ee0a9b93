<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Certificate check failed</title></head>
<body>
<h1>Certificate check failed</h1>
<p>The certificate of user <%= session.getAttribute("CAS_FILTER_USER") %> (<%= session.getAttribute("CAS_FILTER_DN") %>) is not the one on record.</p>
<p><a href="logout">Logout</a></p>
</body>
</html>
