/*
 * Sends commands to Tomcat's manager over HTTP with Basic authentication and parses its line-based
 * replies. Every call goes through wykonaj, which checks the status line and returns the remaining
 * lines. getAplikacje and getInformacje parse those lines; start, stop, reload and undeploy need
 * only the check. getAplikacje also reads each application's manifest from webapps under
 * catalina.base and caches it per path. Only zainstaluj and odswiez clear that cache.
 */
package pl.ixranix.tt_manager.model.menadzer;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.common.net.UrlEscapers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Client of Tomcat's manager text interface (/manager/text/...), for a user with the manager-script
 * role.
 */
@Component
public class Menadzer {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Manifests read from the applications' folders, kept until odswiez.
     */
    private final ConcurrentMap<Path, Optional<Manifest>> manifesty = new ConcurrentHashMap<>();

    @Value("${menadzer.host}")
    private String host;
    @Value("${menadzer.login}")
    private String login;
    @Value("${menadzer.haslo}")
    private String haslo;

    /**
     * Deployed applications keyed by context path.
     */
    public Map<String, Aplikacja> getAplikacje() throws Exception {
        final ImmutableMap.Builder<String, Aplikacja> aplikacje = ImmutableMap.builder();
        for (String linia : wykonaj(Request.Get(adres("list")))) {
            // ścieżka:stan:sesje:katalog, e.g. "/manager:running:0:manager"
            final List<String> pola = Splitter.on(':').limit(4).splitToList(linia);
            // limit(4) leaves any further colons in the last field, so the folder name is kept
            // whole.
            final String nazwa = pola.get(3);
            // A non-numeric session count throws NumberFormatException, and build throws on a
            // repeated path, so one bad line fails the whole list. The manifest comes from
            // webapps/<nazwa>, e.g. "manager" gives webapps/manager.
            aplikacje.put(pola.get(0), new Aplikacja(pola.get(0), pola.get(1), Integer.valueOf(pola.get(2)), nazwa, manifest(katalog().resolve(nazwa))));
        }
        return aplikacje.build();
    }

    public Map<String, String> getInformacje() throws Exception {
        final Map<String, String> informacje = new LinkedHashMap<>();
        for (String linia : wykonaj(Request.Get(adres("serverinfo")))) {
            // Splitting at the first colon only keeps later colons in the value, e.g. "OS Name:
            // [Linux]" gives key "OS Name" and value "[Linux]". A line without a colon maps to "",
            // and a repeated key keeps the later value.
            final List<String> pola = Splitter.on(':').limit(2).trimResults().splitToList(linia);
            informacje.put(pola.get(0), pola.size() > 1 ? pola.get(1) : "");
        }
        return informacje;
    }

    public void uruchom(String sciezka) throws Exception {
        wykonaj(Request.Get(adres("start", sciezka)));
    }

    public void zatrzymaj(String sciezka) throws Exception {
        wykonaj(Request.Get(adres("stop", sciezka)));
    }

    public void przeladuj(String sciezka) throws Exception {
        wykonaj(Request.Get(adres("reload", sciezka)));
    }

    public void odinstaluj(String sciezka) throws Exception {
        wykonaj(Request.Get(adres("undeploy", sciezka)));
    }

    /**
     * Deploys the WAR at the local path plik, replacing the application at sciezka.
     */
    public void zainstaluj(String sciezka, String plik) throws Exception {
        // The URL already holds "?path=...", so update=true is joined with "&". The WAR goes as
        // the raw PUT body.
        wykonaj(Request.Put(adres("deploy", sciezka) + "&update=true").bodyFile(new File(plik), ContentType.APPLICATION_OCTET_STREAM));
        // Clearing the cache makes the next getAplikacje read the new WAR's manifest instead of
        // the one stored for the old file.
        odswiez();
    }

    public void odswiez() {
        manifesty.clear();
    }

    private String adres(String polecenie) {
        return host + "/manager/text/" + polecenie;
    }

    private String adres(String polecenie, String sciezka) {
        // The form escaper percent-encodes "/" and turns spaces into "+", so "/sklep" becomes
        // "%2Fsklep".
        return adres(polecenie) + "?path=" + UrlEscapers.urlFormParameterEscaper().escape(sciezka);
    }

    /**
     * Returns the lines after the status line; a status other than OK is thrown with the manager's
     * message.
     */
    private List<String> wykonaj(Request request) throws Exception {
        final String uwierzytelnienie = BaseEncoding.base64().encode((login + ":" + haslo).getBytes(StandardCharsets.UTF_8));
        // returnContent throws HttpResponseException for an HTTP status of 300 or more, e.g. 401
        // on wrong credentials, before the status line is read.
        final String odpowiedz = request.addHeader("Authorization", "Basic " + uwierzytelnienie).execute().returnContent().asString(StandardCharsets.UTF_8);
        // Trimming and dropping empty lines removes "\r" and blank lines, so the first remaining
        // line is the status line.
        final List<String> linie = Splitter.on('\n').trimResults().omitEmptyStrings().splitToList(odpowiedz);
        if (linie.isEmpty() || !linie.get(0).startsWith("OK")) {
            throw new Exception(linie.isEmpty() ? "Brak odpowiedzi menadżera." : linie.get(0));
        }
        return linie.subList(1, linie.size());
    }

    /**
     * Folder of the applications (appBase) of the Tomcat that the manager runs in.
     */
    private Path katalog() {
        // Reads catalina.base on every call, so the property must be set before the first
        // getAplikacje.
        return Paths.get(System.getProperty("catalina.base"), "webapps");
    }

    private Manifest manifest(Path plik) {
        return manifesty.computeIfAbsent(plik, this::czytajManifest).orElse(null);
    }

    private Optional<Manifest> czytajManifest(Path plik) {
        try {
            // A regular file is opened as a WAR. getManifest gives null for an archive without
            // one, which becomes empty.
            if (Files.isRegularFile(plik)) {
                try (JarFile jar = new JarFile(plik.toFile())) {
                    return Optional.ofNullable(jar.getManifest());
                }
            }
            // Otherwise the path is treated as an expanded folder. A path that is neither a WAR
            // nor such a folder yields empty.
            final Path manifest = plik.resolve(JarFile.MANIFEST_NAME);
            if (Files.isRegularFile(manifest)) {
                try (InputStream strumien = Files.newInputStream(manifest)) {
                    return Optional.of(new Manifest(strumien));
                }
            }
        } catch (IOException e) {
            // The failure is logged and the empty result is cached, so the read is not retried
            // until odswiez.
            logger.warn("Nie udało się odczytać manifestu " + plik, e);
        }
        return Optional.empty();
    }
}
