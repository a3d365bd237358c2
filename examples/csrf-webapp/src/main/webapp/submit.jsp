<%@ taglib uri="urn:com.bribeno.esec:tags" prefix="esec" %><esec:TokenValidator/>
<%@ page import="com.bribeno.esec.util.SafeHTMLFilter" %>
<% String comment = request.getParameter("comment"); %>
<html>
<body>
Posted comment: <%= comment == null ? "" : new SafeHTMLFilter(null).filter(comment) %>
</body>
</html>
