<%@ include file="naglowek.jspf" %>
<h1>Indeks</h1>
<ul>
    <li>Aktualizacja menadżera: ${UPDATE_MANAGER ? 'dostępna' : 'brak'}</li>
    <li>Aktualizacja Tomcata: ${UPDATE_TOMCAT ? 'wymagana' : 'niepotrzebna'}</li>
    <li>Aktualizacja Javy: ${UPDATE_JAVA ? 'wymagana' : 'niepotrzebna'}</li>
</ul>
<p><a href="${s}/start">Start</a></p>
</body>
</html>
