<%@ taglib uri="urn:com.bribeno.esec:tags" prefix="esec" %>
<html>
<body>
<form method="post" action="submit.jsp">
  Comment: <input type="text" name="comment"/>
  <esec:TokenInput/>
  <input type="submit" name="submit" value="Send"/>
</form>
</body>
</html>
