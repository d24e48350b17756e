<%@ include file="naglowek.jspf" %>
<h1>Instalacja aplikacji</h1>
<c:if test="${not empty blad}"><p><c:out value="${blad}"/></p></c:if>
<form method="get" action="${s}/instalacja">
    <p>Aplikacja: <select name="tytul"><option value=""></option>
        <c:forEach items="${tytuly}" var="t"><option value="${fn:escapeXml(t[0])}" title="${fn:escapeXml(t[2])}" ${t[0] == param.tytul ? 'selected' : ''}><c:out value="${empty t[1] ? t[0] : t[1]}"/></option></c:forEach>
    </select></p>
    <p>Kanał: <select name="kanal"><option value=""></option>
        <c:forEach items="${kanaly}" var="k"><option value="${fn:escapeXml(k[0])}" title="${fn:escapeXml(k[2])}" ${k[0] == param.kanal ? 'selected' : ''}><c:out value="${empty k[1] ? k[0] : k[1]}"/></option></c:forEach>
    </select></p>
    <p>Ścieżka: <input name="sciezka" value="${fn:escapeXml(param.sciezka)}"></p>
    <p>Wersja (pusta: najnowsza): <input name="wersja" value="${fn:escapeXml(param.wersja)}"></p>
    <p><button type="submit">Zainstaluj</button></p>
</form>
</body>
</html>
