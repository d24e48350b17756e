<%@ include file="naglowek.jspf" %>
<h1>Błąd</h1>
<p><c:out value="${exception}"/></p>
</body>
</html>
