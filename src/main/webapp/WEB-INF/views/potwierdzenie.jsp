<%@ include file="naglowek.jspf" %>
<h1>Potwierdzenie</h1>
<p>Czy na pewno odinstalować aplikację <c:out value="${param.sciezka}"/>?</p>
<p>
    <a href="${s}/odinstaluj?sciezka=${fn:escapeXml(param.sciezka)}">Odinstaluj</a> |
    <a href="${s}/aplikacje">Anuluj</a>
</p>
</body>
</html>
