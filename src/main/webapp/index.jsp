<%@ page contentType="text/html; charset=UTF-8" import="com.unionpay.common.authorization.user.UserDetail" %>
<% UserDetail userDetail = (UserDetail) session.getAttribute("up.common.userdetail"); %>
<html>
<head><title>Security</title></head>
<body>
<h1>Welcome</h1>
<p>CAS user: <%= request.getRemoteUser() %></p>
<p>user: <%= session.getAttribute("user") %></p>
<pre><%= userDetail %></pre>
<% String function = request.getParameter("function");
   if (function != null && userDetail != null) { %>
<p>function <%= function %>: <%= userDetail.checkFunctionCode(function) ? "allowed" : "not allowed" %></p>
<% } %>
<p><a href="logout">Logout</a></p>
</body>
</html>
