/*
 * Drives the web screens through MockMvc against the test server and the temporary catalina.base.
 * It covers the start and status pages, application actions, upload, configuration files, logs and
 * configuration verification. Actions that run on the executor are awaited with czekaj. Results
 * are read from the server's map, MenadzerBean and the Console. The context and server are shared,
 * so tests clean up what they add.
 */
package pl.ixranix.tt_manager.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.google.common.io.MoreFiles;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import pl.ixranix.tt_manager.KontekstTestowy;
import pl.ixranix.tt_manager.SerwerTestowy;
import pl.ixranix.tt_manager.beans.MenadzerBean;
import pl.ixranix.tt_manager.model.Console;
import pl.ixranix.tt_manager.model.menadzer.Aplikacja;

class EkranyTest extends KontekstTestowy {

    @Autowired
    private MenadzerBean menadzerBean;
    @Autowired
    private Console console;

    @Test
    void startIndeksStatusITest() throws Exception {
        // The three update flags must be exactly false on /start, but on /indeks they need only
        // exist.
        mvc.perform(get("/start")).andExpect(view().name("start")).andExpect(model().attribute("UPDATE_MANAGER", false)).andExpect(model().attribute("UPDATE_TOMCAT", false)).andExpect(model().attribute("UPDATE_JAVA", false));
        mvc.perform(get("/indeks")).andExpect(view().name("indeks")).andExpect(model().attributeExists("UPDATE_MANAGER", "UPDATE_TOMCAT", "UPDATE_JAVA"));
        // serverInfo is the test server's serverinfo reply, split at the first colon.
        mvc.perform(get("/status")).andExpect(view().name("status")).andExpect(model().attribute("serverInfo", Matchers.hasEntry("Tomcat Version", "[Apache Tomcat/9.0.98]"))).andExpect(model().attributeExists("runtimeMXBean", "networkInterfaces", "zoneId"));
        mvc.perform(get("/test")).andExpect(status().isOk());
    }

    @Test
    void aplikacjeZatrzymujeUruchamiaIOdinstalowujeAleNieSiebie() throws Exception {
        SERWER.aplikacje.put("/sklep", "running");
        // After /odswiez redirects, /aplikacje lists the path just added to the server.
        mvc.perform(get("/odswiez")).andExpect(redirectedUrl("/spring/aplikacje"));
        @SuppressWarnings("unchecked")
        final Map<String, Aplikacja> aplikacje = (Map<String, Aplikacja>) mvc.perform(get("/aplikacje")).andReturn().getModelAndView().getModel().get("aplikacje");
        assertEquals("running", aplikacje.get("/sklep").getStan());

        mvc.perform(get("/zatrzymajAplikacje").param("sciezka", "/sklep"));
        // Stop and start finish on another thread. The test waits until the server's state changes
        // and getBlokady is empty.
        czekaj(() -> "stopped".equals(SERWER.aplikacje.get("/sklep")) && menadzerBean.getBlokady().isEmpty());
        mvc.perform(get("/uruchomAplikacje").param("sciezka", "/sklep"));
        czekaj(() -> "running".equals(SERWER.aplikacje.get("/sklep")) && menadzerBean.getBlokady().isEmpty());
        mvc.perform(get("/potwierdzenie").param("sciezka", "/sklep")).andExpect(view().name("potwierdzenie"));
        mvc.perform(get("/odinstaluj").param("sciezka", "/sklep"));
        // Undeploy is awaited only through the server's map.
        czekaj(() -> !SERWER.aplikacje.containsKey("/sklep"));

        mvc.perform(get("/zatrzymajAplikacje").param("sciezka", "/tt_manager"));
        // /tt_manager is the context path set before each test, so stopping it must leave an
        // exception recorded under that path.
        czekaj(() -> menadzerBean.getWyjatki().containsKey("/tt_manager"));
        assertEquals("Menadżer nie może zatrzymywać sam siebie.", menadzerBean.getWyjatki().get("/tt_manager").getMessage());
        mvc.perform(get("/potwierdzWyjatek").param("sciezka", "/tt_manager"));
        // There is no wait here, so confirming must remove the exception before the request
        // returns.
        assertFalse(menadzerBean.getWyjatki().containsKey("/tt_manager"));
    }

    @Test
    void uploadInstalujeABladPiszeNaKonsole() throws Exception {
        console.clear();
        // A WAR holding only an empty manifest is enough for the server.
        final Path war = SerwerTestowy.war(Files.createTempDirectory("war").resolve("a.war"), new Manifest());
        final MockMultipartFile plik = new MockMultipartFile("plik", Files.readAllBytes(war));
        // Temporary archives present before the uploads, for comparison afterwards.
        final Set<Path> archiwa = archiwaTymczasowe();
        mvc.perform(multipart("/upload").file(plik).param("sciezka", "/wgrana")).andExpect(redirectedUrl("/spring/aplikacje"));
        // Checked without waiting, so the upload must install before it redirects.
        assertEquals("running", SERWER.aplikacje.get("/wgrana"));
        // "zla" lacks a leading slash, so the server answers FAIL and the console gets the failure
        // message.
        mvc.perform(multipart("/upload").file(plik).param("sciezka", "zla"));
        // Neither upload, the failed one included, leaves its temporary archive behind.
        assertEquals(archiwa, archiwaTymczasowe());
        assertEquals(List.of("Pomyślnie zainstalowano aplikację.", "Nie udało się zainstalować aplikacji!"), console.getMessages());
        mvc.perform(get("/wyczyscKonsole"));
        assertTrue(console.getMessages().isEmpty());
    }

    private static Set<Path> archiwaTymczasowe() throws Exception {
        // Matches names made of 36 hex digits or hyphens, the shape of a UUID, followed by digits
        // and ".war".
        return MoreFiles.listFiles(Path.of(System.getProperty("java.io.tmpdir"))).stream().filter(p -> p.getFileName().toString().matches("[0-9a-f-]{36}\\d+\\.war")).collect(Collectors.toSet());
    }

    @Test
    void konfiguracjaPustaZapisanaIPozaKatalogiem() throws Exception {
        // With no file yet, the page shows content containing "<properties>".
        mvc.perform(get("/konfiguracja").param("sciezka", "/app")).andExpect(model().attribute("konfiguracja", Matchers.containsString("<properties>")));
        final String konfiguracja = "<properties><entry key=\"klucz\">wartość</entry></properties>";
        mvc.perform(post("/konfiguracja").param("sciezka", "/app").param("konfiguracja", konfiguracja)).andExpect(redirectedUrl("/spring/konfiguracja?sciezka=/app&r=true"));
        // Path "/app" maps to conf/app.xml, which must hold exactly the posted text.
        assertEquals(konfiguracja, Files.readString(BAZA.resolve("conf/app.xml")));
        mvc.perform(get("/konfiguracja").param("sciezka", "/app")).andExpect(model().attribute("konfiguracja", konfiguracja));
        // A path climbing out of conf gives status 500 and the exception view.
        mvc.perform(get("/konfiguracja").param("sciezka", "/../app")).andExpect(status().isInternalServerError()).andExpect(view().name("exception"));
    }

    @Test
    void logiSortowaneOgraniczoneCzytanePobieraneIUsuwane() throws Exception {
        final Path stary = zapisz("logs/stary.log", "x");
        // Ten days old, so p=7 below leaves it out while p=-1 keeps it.
        Files.setLastModifiedTime(stary, FileTime.from(Instant.now().minus(10, ChronoUnit.DAYS)));
        // Ten lines of Polish text encoded as ISO-8859-2, read back below with that charset.
        final Path duzy = Files.write(BAZA.resolve("logs/duzy.log"), "zażółć\n".repeat(10).getBytes("ISO-8859-2"));
        final MockHttpSession sesja = new MockHttpSession();
        // Both requests share one session. With p=-1 both files are listed, in the order duzy,
        // stary.
        mvc.perform(get("/logi").session(sesja).param("o", "-2").param("p", "-1")).andExpect(model().attribute("logi", List.of(duzy, stary)));
        mvc.perform(get("/logi").session(sesja).param("p", "7")).andExpect(model().attribute("logi", List.of(duzy)));
        // Every line decoded with ISO-8859-2 must equal "zażółć", so the charset parameter must be
        // applied.
        mvc.perform(get("/log").param("nazwa", "duzy.log").param("kodowanie", "ISO-8859-2")).andExpect(model().attribute("log", Matchers.everyItem(Matchers.is("zażółć"))));

        // pobierz with nazwy returns a zip whose first entry is the named log.
        final byte[] zip = mvc.perform(get("/logi").param("pobierz", "").param("nazwy", "duzy.log")).andReturn().getResponse().getContentAsByteArray();
        try (ZipInputStream strumien = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertEquals("duzy.log", strumien.getNextEntry().getName());
        }
        // Deleting from /log only redirects to /logi, which removes the file on the following
        // request.
        mvc.perform(get("/log").param("nazwa", "stary.log").param("usun", "")).andExpect(redirectedUrl("/spring/logi?usun&nazwy=stary.log"));
        mvc.perform(get("/logi").param("usun", "").param("nazwy", "stary.log"));
        assertFalse(Files.exists(stary));
    }

    @Test
    void weryfikacjaPiszeUstaleniaNaKonsole() throws Exception {
        mvc.perform(get("/odswiez"));
        // Cleared after /odswiez so that mostly verification messages remain.
        console.clear();
        mvc.perform(get("/weryfikacja"));
        czekaj(() -> console.getMessages().contains("Zakończono weryfikację konfiguracji."));
        // Messages are taken from the start message onward. The single finding refers to
        // context.xml, which KontekstTestowy writes as a bare Context element.
        assertEquals(List.of("Rozpoczęto weryfikację konfiguracji.", "- nie wyłączono utrwalania sesji? (context.xml)", "Zakończono weryfikację konfiguracji."),
                console.getMessages().subList(console.getMessages().indexOf("Rozpoczęto weryfikację konfiguracji."), console.getMessages().size()));
    }
}
