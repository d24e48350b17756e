/*
 * Builds the link to an artifact's change list on the publisher's site and checks with an HTTP
 * HEAD request that the page exists. Results are kept in the "zmiany" cache, keyed by artifact. A
 * call to odswiez empties that cache, so the next zmiany call asks the server again.
 */
package pl.ixranix.tt_manager.model.wydawca;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;

import pl.ixranix.tt_manager.model.repozytorium.Artefakt;

public class Wydawca {
    
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    private final CloseableHttpClient httpClient = HttpClients.createDefault();
    
    private static final String HOST = "https://wydawca.example";
    
    private static final String SCIEZKA = "/pub/channels";
    
    private static final String PLIK = "changes.html";
    
    /**
     * The publisher's address, HOST unless conf/tt_manager.xml sets wydawca.host.
     */
    private String host = HOST;
    
    @CacheEvict(cacheNames = "zmiany", allEntries = true)
    public void odswiez() {
    }
    
    @Cacheable(value = "zmiany")
    public URI zmiany(Artefakt artefakt) {
        URI uri = uri(artefakt);
        // uri gives null when the title or channel is empty, and then no request is sent at all.
        if (uri == null) {
            return null;
        }
        HttpHead request = new HttpHead(uri);
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // Only status 200 returns the link. A 404, for example, gives null, and so does an I/O
            // failure caught below.
            return HttpStatus.valueOf(response.getStatusLine().getStatusCode()) == HttpStatus.OK ? uri : null;
        } catch (IOException e) {
            logger.error("Błąd przy sprawdzaniu dostępności listy zmian.", e);
        }
        return null;
    }
    
    private URI uri(Artefakt artefakt) {
        String tytul = artefakt.getTytul();
        String kanal = artefakt.getKanal();
        String wersja = artefakt.getWersja();
        if (tytul.isEmpty() || kanal.isEmpty()) {
            return null;
        }
        return URI.create(host + SCIEZKA + "/" + kanal + "/pl/ixranix/" + tytul + "/" + PLIK + "#a" + wersja);
    }
    
    /**
     * This only affects URIs built after the call. Links already cached keep the old host until
     * odswiez clears them.
     */
    public void setHost(String host) {
        this.host = host;
    }
    
}
