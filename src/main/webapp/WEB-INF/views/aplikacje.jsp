<%@ include file="naglowek.jspf" %>
<h1>Aplikacje</h1>
<p>
    <a href="${s}/odswiez">Odśwież</a> |
    <c:choose>
        <c:when test="${sessionScope.operacje}"><a href="${s}/ukryjOperacje">Ukryj operacje</a></c:when>
        <c:otherwise><a href="${s}/pokazOperacje">Pokaż operacje</a></c:otherwise>
    </c:choose>
</p>
<c:if test="${sessionScope.operacje}">
<fieldset>
    <legend>Operacje</legend>
    <a href="${s}/weryfikacja">Weryfikacja konfiguracji</a> |
    <a href="${s}/naprawa">Naprawa repozytorium</a> |
    <a href="${s}/odchudzanie">Oczyszczanie repozytorium</a> |
    <a href="${s}/usuwanie">Usuwanie repozytorium</a> |
    <a href="${s}/wyczyscKonsole">Wyczyść konsolę</a> |
    <a href="${s}/wyczyscTransfery">Wyczyść transfery</a>
</fieldset>
</c:if>

<table border="1">
    <tr><th>Ścieżka</th><th>Stan</th><th>Sesje</th><th>Manifest</th><th>Zależności</th><th>Aktualizacja</th><th>Transfer</th><th>Akcje</th></tr>
    <c:forEach items="${aplikacje}" var="a">
    <c:set var="p" value="${fn:escapeXml(a.key)}"/>
    <c:set var="aplikacja" value="${a.value}"/>
    <tr>
        <td><c:out value="${a.key}"/><c:if test="${blokady[a.key]}"> (zablokowana)</c:if>
            <c:if test="${aplikacja.manifest != null and aplikacja.manifest.mainAttributes[BARRIER_TAG] != null}"><br>Barrier-Tag: <c:out value="${aplikacja.manifest.mainAttributes[BARRIER_TAG]}"/></c:if></td>
        <td>${aplikacja.stan}</td>
        <td>${aplikacja.sesje}</td>
        <td><c:if test="${aplikacja.manifest != null}"><pre><c:out value="${drukarzManifestu.drukuj(aplikacja.manifest)}"/></pre></c:if></td>
        <td><c:if test="${aplikacja.tytul != null}">
            <c:if test="${not empty poprzedniki[aplikacja.tytul]}">wymagana przez: <c:forEach items="${poprzedniki[aplikacja.tytul]}" var="t"><c:out value="${t} "/></c:forEach><br></c:if>
            <c:if test="${not empty nastepniki[aplikacja.tytul]}">wymaga: <c:forEach items="${nastepniki[aplikacja.tytul]}" var="t"><c:out value="${t} "/></c:forEach></c:if>
        </c:if></td>
        <td><c:if test="${aktualizacje[a.key] != null}"><c:out value="${aktualizacje[a.key].wersja}"/> (<c:out value="${aktualizacje[a.key].kanal}"/>)</c:if>
            <c:if test="${zmiany[a.key] != null}"><br><a href="${fn:escapeXml(zmiany[a.key])}">lista zmian</a></c:if></td>
        <td><c:set var="transfer" value="${transfery[a.key]}"/><%@ include file="transfer.jspf" %></td>
        <td>
            <a href="${s}/uruchomAplikacje?sciezka=${p}">Uruchom</a>
            <a href="${s}/zatrzymajAplikacje?sciezka=${p}">Zatrzymaj</a>
            <a href="${s}/zrestartujAplikacje?sciezka=${p}">Zrestartuj</a>
            <a href="${s}/potwierdzenie?sciezka=${p}">Odinstaluj</a>
            <a href="${s}/konfiguracja?sciezka=${p}">Konfiguracja</a>
            <a href="${s}/aktualizacja?sciezka=${p}">Czy jest aktualizacja?</a>
            <c:if test="${aktualizacje[a.key] != null}"><a href="${s}/rozpocznijTransfer?sciezka=${p}">Pobierz aktualizację</a></c:if>
            <c:if test="${wyjatki[a.key] != null}"><br>Błąd: <c:out value="${wyjatki[a.key].message}"/> <a href="${s}/potwierdzWyjatek?sciezka=${p}">Potwierdź</a></c:if>
        </td>
    </tr>
    </c:forEach>
</table>

<h2>Instalacje</h2>
<table border="1">
    <tr><th>Ścieżka</th><th>Aplikacja</th><th>Kanał</th><th>Wersja</th><th>Transfer</th><th>Akcje</th></tr>
    <c:forEach items="${instalacje}" var="i">
    <c:set var="p" value="${fn:escapeXml(i.key)}"/>
    <tr>
        <td><c:out value="${i.key}"/><c:if test="${blokady[i.key]}"> (zablokowana)</c:if></td>
        <td><c:out value="${i.value.tytul}"/></td>
        <td><c:out value="${i.value.kanal}"/></td>
        <td><c:out value="${i.value.wersja}"/></td>
        <td><c:set var="transfer" value="${transfery[i.key]}"/><%@ include file="transfer.jspf" %></td>
        <td>
            <c:choose>
                <c:when test="${empty i.value.kanal}"><a href="${s}/instalacja?sciezka=${p}&amp;tytul=${fn:escapeXml(i.value.tytul)}">Wybierz kanał</a></c:when>
                <c:otherwise><a href="${s}/rozpocznijTransfer?sciezka=${p}">Pobierz</a></c:otherwise>
            </c:choose>
            <a href="${s}/anulujInstalacje?sciezka=${p}">Anuluj instalację</a>
            <c:if test="${wyjatki[i.key] != null}"><br>Błąd: <c:out value="${wyjatki[i.key].message}"/> <a href="${s}/potwierdzWyjatek?sciezka=${p}">Potwierdź</a></c:if>
        </td>
    </tr>
    </c:forEach>
</table>

<h2>Tytuły</h2>
<c:set var="tytuly" value="${kolekcjonerTytulow.kolekcjonujAplikacje(aplikacje.values())}"/>
<p><c:forEach items="${f:sortedSet(kolekcjonerZaleznosci.kolekcjonuj(aplikacje.values()).nodes())}" var="t"><c:out value="${t}"/> (${tytuly.count(t)}) </c:forEach></p>

<h2>Pobierane pliki</h2>
<ul><c:forEach items="${resources}" var="r"><li><c:out value="${r.key.repositoryUrl}${r.key.resourceName} ${r.value}"/></li></c:forEach></ul>

<h2>Konsola</h2>
<pre><c:forEach items="${messages}" var="m"><c:out value="${m}"/>
</c:forEach></pre>
</body>
</html>
