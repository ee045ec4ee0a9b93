<%@ page contentType="text/html; charset=UTF-8" import="edu.welvivo.its.tp.java.monitor.GCMonitor" %>
<% GCMonitor gcMon = (GCMonitor) application.getAttribute(GCMonitor.class.getName()); %>
<html>
<head><title>GCMonitor</title></head>
<body>
<h1>GCMonitor</h1>
<p><%= request.getAttribute("gcMon.message") %></p>
<p>pool: <%= gcMon.getPool().getName() %>, happy: <%= gcMon.isHappy() %>
 (threshold <%= gcMon.isThresholdHappy() ? "OK" : "Failed" %>: <%= gcMon.getThreshold() %> Mbs,
 interval <%= gcMon.isIntervalHappy() ? "OK" : "Failed" %>: <%= gcMon.intervalStatus() %>)</p>
</body>
</html>
