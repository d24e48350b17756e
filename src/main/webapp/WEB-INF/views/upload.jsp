<%@ include file="naglowek.jspf" %>
<h1>Wgrywanie aplikacji</h1>
<form method="post" action="${s}/upload" enctype="multipart/form-data">
    <p>Ścieżka: <input name="sciezka" value="/"></p>
    <p>Archiwum WAR: <input type="file" name="plik" accept=".war"></p>
    <p><button type="submit">Zainstaluj</button></p>
</form>
</body>
</html>
