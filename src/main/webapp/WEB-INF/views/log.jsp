<%@ include file="naglowek.jspf" %>
<h1>Log <c:out value="${param.nazwa}"/></h1>
<form method="get" action="${s}/log">
    <input type="hidden" name="nazwa" value="${fn:escapeXml(param.nazwa)}">
    Kodowanie: <select name="kodowanie">
        <c:forEach items="UTF-8,ISO-8859-2,windows-1250,ISO-8859-1" var="k"><option ${k == kodowanie.name() ? 'selected' : ''}>${k}</option></c:forEach>
    </select>
    <button type="submit">Pokaż</button>
    <button name="pobierz">Pobierz</button>
    <button name="usun">Usuń</button>
</form>
<c:if test="${log == null}"><p>Nie udało się odczytać logu w wybranym kodowaniu.</p></c:if>
<pre><c:forEach items="${log}" var="linia"><c:out value="${linia}"/>
</c:forEach></pre>
</body>
</html>
