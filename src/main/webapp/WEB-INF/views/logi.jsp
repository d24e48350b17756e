<%@ include file="naglowek.jspf" %>
<h1>Logi</h1>
<p>Okres:
    <c:forEach items="1,7,30,-1" var="p"><a href="${s}/logi?p=${p}">${p == -1 ? 'wszystkie' : p.concat(' dni')}</a>${sessionScope.p == p ? '*' : ''} </c:forEach>
</p>
<form method="get" action="${s}/logi">
<table>
    <tr>
        <th></th>
        <th><a href="${s}/logi?o=${sessionScope.o == 1 ? -1 : 1}">Nazwa</a></th>
        <th><a href="${s}/logi?o=${sessionScope.o == 2 ? -2 : 2}">Rozmiar</a></th>
        <th><a href="${s}/logi?o=${sessionScope.o == 3 ? -3 : 3}">Data</a></th>
    </tr>
    <c:forEach items="${logi}" var="log">
    <tr>
        <td><input type="checkbox" name="nazwy" value="${fn:escapeXml(nazwy[log])}"></td>
        <td><a href="${s}/log?nazwa=${fn:escapeXml(nazwy[log])}"><c:out value="${nazwy[log]}"/></a></td>
        <td>${rozmiary[log]}</td>
        <td>${daty[log]}</td>
    </tr>
    </c:forEach>
</table>
<p>Zaznaczone: <button name="pobierz">Pobierz</button> <button name="usun">Usuń</button></p>
</form>
</body>
</html>
