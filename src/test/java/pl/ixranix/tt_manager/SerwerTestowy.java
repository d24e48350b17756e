/*
 * Serves an HTTP imitation of the manager's text interface on a free local port, plus plain files
 * from its folder. Tests can therefore reach both the manager client and Maven repositories. The
 * aplikacje map holds the state: menadzer reads and changes it per command, and tests edit it
 * directly. The static helpers build manifests and WARs and lay out a channel's repository, with
 * metadata and checksums, for the file handler to serve.
 */
package pl.ixranix.tt_manager;

import com.google.common.base.Joiner;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.MoreFiles;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/**
 * Test stand-in of Tomcat's manager text interface (/manager/text/...) for user "skrypt", password
 * "haslo", with the applications in webapps/ of the folder, which it also serves as static files.
 */
public class SerwerTestowy implements AutoCloseable {

    public final Path katalog;
    /** Path of each application and its state. */
    public final Map<String, String> aplikacje = new ConcurrentSkipListMap<>();
    private final HttpServer serwer;

    public SerwerTestowy(Path katalog) throws IOException {
        this.katalog = katalog;
        Files.createDirectories(katalog.resolve("webapps"));
        // Port 0 lets the system choose a free port, which getHost reads back.
        serwer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serwer.createContext("/manager/text/", this::menadzer);
        // HttpServer picks the context with the longest matching prefix, so manager commands never
        // reach the file handler.
        serwer.createContext("/", this::plik);
        serwer.start();
    }

    public String getHost() {
        return "http://127.0.0.1:" + serwer.getAddress().getPort();
    }

    private void menadzer(HttpExchange wymiana) throws IOException {
        final String polecenie = wymiana.getRequestURI().getPath().substring("/manager/text/".length());
        final String zapytanie = wymiana.getRequestURI().getQuery();
        // getQuery returns the decoded query. The regex keeps the path value when path is the
        // first parameter, so "path=/sklep&update=true" gives "/sklep".
        final String sciezka = zapytanie == null ? null : zapytanie.replaceAll("^path=([^&]*).*$", "$1");
        // The name drops the leading slash, and "/" maps to ROOT.
        final String nazwa = sciezka == null ? null : "/".equals(sciezka) ? "ROOT" : sciezka.substring(1);
        final String uwierzytelnienie = wymiana.getRequestHeaders().getFirst("Authorization");
        String odpowiedz = "OK - " + polecenie;
        // Credentials are checked before any command; a mismatch gets 401 with no body.
        if (!("Basic " + Base64.getEncoder().encodeToString("skrypt:haslo".getBytes(StandardCharsets.UTF_8))).equals(uwierzytelnienie)) {
            wyslij(wymiana, 401, new byte[0]);
            return;
        } else if (polecenie.equals("list")) {
            // Each line reads path:state:0:file, e.g. "/sklep:running:0:sklep.war", so the client
            // resolves the WAR file itself in webapps.
            odpowiedz += "\n" + aplikacje.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue() + ":0:" + nazwaZ(e.getKey())).collect(Collectors.joining("\n"));
        } else if (polecenie.equals("serverinfo")) {
            odpowiedz += "\nTomcat Version: [Apache Tomcat/9.0.98]\nOS Name: [Linux]";
        } else if (polecenie.equals("deploy") && !sciezka.startsWith("/")) {
            odpowiedz = "FAIL - Invalid context path [" + sciezka + "] was specified";
        } else if (polecenie.equals("deploy")) {
            // The body replaces any existing WAR, and the application is marked running.
            Files.copy(wymiana.getRequestBody(), katalog.resolve("webapps/" + nazwa + ".war"), StandardCopyOption.REPLACE_EXISTING);
            aplikacje.put(sciezka, "running");
        } else if (!aplikacje.containsKey(sciezka)) {
            odpowiedz = "FAIL - No context exists named [" + sciezka + "]";
        } else if (polecenie.equals("undeploy")) {
            aplikacje.remove(sciezka);
            Files.deleteIfExists(katalog.resolve("webapps/" + nazwa + ".war"));
        } else {
            // stop marks the application stopped; start, reload and any other command mark it
            // running.
            aplikacje.put(sciezka, polecenie.equals("stop") ? "stopped" : "running");
        }
        wyslij(wymiana, 200, (odpowiedz + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String nazwaZ(String sciezka) {
        return ("/".equals(sciezka) ? "ROOT" : sciezka.substring(1)) + ".war";
    }

    private void plik(HttpExchange wymiana) throws IOException {
        // The request path, minus its leading slash, resolves against katalog, so "/repo/a.war"
        // maps to katalog/repo/a.war.
        final Path plik = katalog.resolve(wymiana.getRequestURI().getPath().substring(1));
        if (Files.isRegularFile(plik)) {
            // A HEAD request gets the status without a body.
            wyslij(wymiana, 200, wymiana.getRequestMethod().equals("HEAD") ? null : Files.readAllBytes(plik));
        } else {
            wyslij(wymiana, 404, new byte[0]);
        }
    }

    private static void wyslij(HttpExchange wymiana, int status, byte[] tresc) throws IOException {
        // In HttpServer, -1 announces no body while 0 would start a chunked one, so empty replies
        // use -1.
        wymiana.sendResponseHeaders(status, tresc == null || tresc.length == 0 ? -1 : tresc.length);
        if (tresc != null && tresc.length > 0) {
            try (OutputStream strumien = wymiana.getResponseBody()) {
                strumien.write(tresc);
            }
        }
        wymiana.close();
    }

    public static Manifest manifest(String tytul, String kanal, String wersja) {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, tytul);
        // The channel has no constant in Attributes.Name, so it is added by its string name.
        manifest.getMainAttributes().putValue("Implementation-Channel", kanal);
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, wersja);
        return manifest;
    }

    /** Writes a WAR that holds only the manifest. */
    public static Path war(Path plik, Manifest manifest) throws IOException {
        Files.createDirectories(plik.getParent());
        // The constructor writes the manifest as the first entry. Closing at once leaves it as the
        // only entry.
        new JarOutputStream(Files.newOutputStream(plik), manifest).close();
        return plik;
    }

    /**
     * Publishes the WAR in the channel's Maven repository under repozytorium, with the versions
     * metadata and the .sha1 and .md5 files, and returns the WAR's path.
     */
    public static Path publikuj(Path repozytorium, String kanal, String tytul, String wersja, Manifest manifest) throws IOException {
        // Maven layout with group pl.ixranix under a per-channel root, e.g.
        // channels/stabilny/pl/ixranix/sklep/1.10/sklep-1.10.war.
        final Path artefakt = repozytorium.resolve("channels/" + kanal + "/pl/ixranix/" + tytul);
        final Path plik = war(artefakt.resolve(wersja + "/" + tytul + "-" + wersja + ".war"), manifest);
        sumy(plik);
        // The version list is rebuilt from the folders on disk, so each call lists every version
        // published so far. It is sorted as text, so "1.10" comes before "1.9".
        final String wersje = MoreFiles.listFiles(artefakt).stream().filter(Files::isDirectory).map(w -> "<version>" + w.getFileName() + "</version>").sorted().collect(Collectors.joining());
        final Path metadane = artefakt.resolve("maven-metadata.xml");
        Files.write(metadane, Joiner.on("").join("<metadata><groupId>pl.ixranix</groupId><artifactId>", tytul, "</artifactId><versioning><versions>", wersje, "</versions></versioning></metadata>").getBytes(StandardCharsets.UTF_8));
        sumy(metadane);
        return plik;
    }

    @SuppressWarnings("deprecation")
    private static void sumy(Path plik) throws IOException {
        // Each checksum is written as lowercase hex beside the file, e.g. sklep-1.10.war.sha1. The
        // suppressed warning comes from Guava's deprecated sha1 and md5.
        final Map<String, HashFunction> funkcje = Map.of(".sha1", Hashing.sha1(), ".md5", Hashing.md5());
        for (Map.Entry<String, HashFunction> funkcja : funkcje.entrySet()) {
            final String suma = MoreFiles.asByteSource(plik).hash(funkcja.getValue()).toString();
            Files.write(plik.resolveSibling(plik.getFileName() + funkcja.getKey()), suma.getBytes(StandardCharsets.US_ASCII));
        }
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        serwer.stop(0);
    }
}
