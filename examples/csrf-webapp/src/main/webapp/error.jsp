<%@ taglib uri="urn:com.bribeno.esec:tags" prefix="esec" %>
<html>
<body>
Request refused: <esec:ErrorMessage/>
</body>
</html>
