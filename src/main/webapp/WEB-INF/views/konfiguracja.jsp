<%@ include file="naglowek.jspf" %>
<h1>Konfiguracja <c:out value="${param.sciezka}"/></h1>
<c:if test="${param.r}"><p>Zapisano.</p></c:if>
<form method="post" action="${s}/konfiguracja">
    <input type="hidden" name="sciezka" value="${fn:escapeXml(param.sciezka)}">
    <p><textarea name="konfiguracja" rows="30" cols="120"><c:out value="${konfiguracja}"/></textarea></p>
    <p><button type="submit">Zapisz</button></p>
</form>
</body>
</html>
