/*
 * Integration tests that drive the installer's web endpoints with MockMvc against a test server,
 * publishing WAR artifacts with their manifests under BAZA/pub and checking the outcome in the
 * manager beans, the deployed WARs under BAZA/webapps and the local repository. A typical path
 * publishes a version, writes the channel and title index files and calls /odswiez, then submits
 * /instalacja. Because downloading and installing run asynchronously, each step is followed by
 * czekaj polling a condition before the next call. All tests share the autowired beans and files
 * under BAZA, so tests that change settings, server version files or the repository put them back
 * before finishing.
 */
package pl.ixranix.tt_manager.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferResource;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import pl.ixranix.tt_manager.KontekstTestowy;
import pl.ixranix.tt_manager.SerwerTestowy;
import pl.ixranix.tt_manager.beans.AutoInstalatorBean;
import pl.ixranix.tt_manager.beans.MenadzerBean;
import pl.ixranix.tt_manager.model.Console;
import pl.ixranix.tt_manager.model.menadzer.Menadzer;
import pl.ixranix.tt_manager.model.repozytorium.Artefakt;
import pl.ixranix.tt_manager.model.repozytorium.TransferListener;

/**
 * Gets mvc, BAZA, SERWER, zapisz and czekaj from KontekstTestowy.
 */
class InstalacjaTest extends KontekstTestowy {

    @Autowired
    private MenadzerBean menadzerBean;
    @Autowired
    private Menadzer menadzer;
    @Autowired
    private Console console;
    @Autowired
    private TransferListener transferListener;
    @Autowired
    private AutoInstalatorBean autoInstalator;
    @Autowired
    private Ustawienia ustawienia;

    /**
     * Publishes tytul at wersja on channel "stabilny", with a manifest built for the same title,
     * channel and version. It returns the published file's path, which menadzer.zainstaluj accepts
     * as an install source.
     */
    private static Path publikuj(String tytul, String wersja) throws Exception {
        return SerwerTestowy.publikuj(BAZA.resolve("pub"), "stabilny", tytul, wersja, SerwerTestowy.manifest(tytul, "stabilny", wersja));
    }

    /**
     * Reads Implementation-Version from the deployed WAR, so "/kasa" opens webapps/kasa.war. It
     * throws while that file is missing, which is why the polling callers wrap it in sprobuj.
     */
    private static String wersja(String sciezka) throws Exception {
        try (JarFile war = new JarFile(BAZA.resolve("webapps" + sciezka + ".war").toFile())) {
            return war.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        }
    }

    /**
     * Submits the form for path "/" + tytul on "stabilny" and expects a redirect to the
     * application list. It then waits for the download, checking containsKey first so that get
     * never returns null before the transfer is registered.
     */
    private void zainstalujZFormularza(String tytul) throws Exception {
        mvc.perform(get("/instalacja").param("tytul", tytul).param("kanal", "stabilny").param("sciezka", "/" + tytul)).andExpect(redirectedUrl("/spring/aplikacje"));
        czekaj(() -> menadzerBean.getTransfery().containsKey("/" + tytul) && menadzerBean.getTransfery().get("/" + tytul).isZakonczony());
    }

    @Test
    void formularzKolejkujePobieraZapisujeIInstaluje() throws Exception {
        publikuj("kasa", "1.0");
        // Index lines are semicolon-separated: id;name for channels and id;name;description for
        // titles. The model exposes each line as an array.
        zapisz("pub/channels/channels.index", "stabilny;Stabilny\n");
        zapisz("pub/channels/titles.index", "kasa;Kasa;sprzedaż\n");
        // The refresh makes the form's model show the index files written just above.
        mvc.perform(get("/odswiez"));
        mvc.perform(get("/instalacja")).andExpect(model().attribute("kanaly", Matchers.contains(Matchers.arrayContaining("stabilny", "Stabilny"))))
                .andExpect(model().attribute("tytuly", Matchers.contains(Matchers.arrayContaining("kasa", "Kasa", "sprzedaż"))));
        // Without kanal the form reports an error instead of queueing anything.
        mvc.perform(get("/instalacja").param("tytul", "kasa").param("sciezka", "/kasa")).andExpect(model().attribute("blad", "Wskaż kanał."));
        // Only version 1.0 is published, so asking for 2.0 fails the availability check.
        mvc.perform(get("/instalacja").param("tytul", "kasa").param("kanal", "stabilny").param("sciezka", "/kasa").param("wersja", "2.0"))
                .andExpect(model().attribute("blad", "Aplikacja nie jest dostępna na wybranym kanale / w wybranej wersji."));

        zainstalujZFormularza("kasa");
        // After the download the artifact waits as a pending installation under its path.
        assertEquals(new Artefakt("kasa", "stabilny", "1.0"), menadzerBean.getInstalacje().get("/kasa"));
        // /zapiszTransfer returns the downloaded WAR bytes, so the version can be checked from the
        // manifest inside them.
        final byte[] war = mvc.perform(get("/zapiszTransfer").param("sciezka", "/kasa")).andReturn().getResponse().getContentAsByteArray();
        try (JarInputStream strumien = new JarInputStream(new ByteArrayInputStream(war))) {
            assertEquals("1.0", strumien.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
        }
        mvc.perform(get("/zainstaluj").param("sciezka", "/kasa"));
        // Installing is done once the server hosts the path and the pending entry is gone.
        czekaj(() -> SERWER.aplikacje.containsKey("/kasa") && !menadzerBean.getInstalacje().containsKey("/kasa"));
        assertEquals("1.0", wersja("/kasa"));
    }

    @Test
    void transferIInstalacjaSaAnulowane() throws Exception {
        publikuj("kosz", "1.0");
        zainstalujZFormularza("kosz");
        // Each cancel removes only its own map entry: first the transfer, then the pending
        // installation.
        mvc.perform(get("/anulujTransfer").param("sciezka", "/kosz"));
        assertFalse(menadzerBean.getTransfery().containsKey("/kosz"));
        mvc.perform(get("/anulujInstalacje").param("sciezka", "/kosz"));
        assertFalse(menadzerBean.getInstalacje().containsKey("/kosz"));
        // A download of unknown length (-1) shows no percentage.
        final TransferEvent.Builder zdarzenie = new TransferEvent.Builder(new DefaultRepositorySystemSession(), new TransferResource("stabilny", "http://h/", "kosz.war", (File) null, null));
        // 512 bytes are reported with no known total, so the listener stores an empty string
        // rather than a percentage.
        transferListener.transferInitiated(zdarzenie.build());
        transferListener.transferProgressed(zdarzenie.setTransferredBytes(512).build());
        assertEquals(List.of(""), List.copyOf(transferListener.getResources().values()));
        mvc.perform(get("/wyczyscTransfery"));
        assertTrue(transferListener.getResources().isEmpty());
    }

    @Test
    void aplikacjaWymagajacaNowszejJavyJestOdrzucona() throws Exception {
        final Manifest manifest = SerwerTestowy.manifest("nowa", "stabilny", "1.0");
        // A required runtime of 99 exceeds the running Java. The failure is stored per path in
        // getWyjatki and nothing is deployed.
        manifest.getMainAttributes().putValue("Runtime-Version", "99");
        SerwerTestowy.publikuj(BAZA.resolve("pub"), "stabilny", "nowa", "1.0", manifest);
        zainstalujZFormularza("nowa");
        mvc.perform(get("/zainstaluj").param("sciezka", "/nowa"));
        czekaj(() -> menadzerBean.getWyjatki().containsKey("/nowa"));
        assertEquals("Aplikacja wymaga nowszej Javy!", menadzerBean.getWyjatki().get("/nowa").getMessage());
        assertFalse(SERWER.aplikacje.containsKey("/nowa"));
    }

    @Test
    void aktualizacjaZListaZmianIBrakujacaZaleznosc() throws Exception {
        final Manifest manifest = SerwerTestowy.manifest("sklepik", "stabilny", "1.0");
        // A "dependencies" section names magazyn, which is not installed anywhere.
        manifest.getEntries().put("dependencies", new Attributes());
        manifest.getAttributes("dependencies").putValue("magazyn", "true");
        // Version 1.0 is installed directly, so that publishing 1.1 afterwards makes an update
        // available.
        menadzer.zainstaluj("/sklepik", SerwerTestowy.publikuj(BAZA.resolve("pub"), "stabilny", "sklepik", "1.0", manifest).toString());
        publikuj("sklepik", "1.1");
        // The changes page carries an anchor a1.1, and the update link points at it as #a followed
        // by the new version.
        zapisz("pub/channels/stabilny/pl/ixranix/sklepik/changes.html", "<h1 id='a1.1'>1.1</h1>");
        mvc.perform(get("/odswiez"));
        mvc.perform(get("/aktualizacja").param("sciezka", "/sklepik")).andExpect(content().string("true"));
        assertEquals(URI.create(SERWER.getHost() + "/pub/channels/stabilny/pl/ixranix/sklepik/changes.html#a1.1"), menadzerBean.getZmiany().get("/sklepik"));
        // The missing dependency is queued as a pending installation with an empty channel and
        // version.
        assertEquals(new Artefakt("magazyn", "", ""), menadzerBean.getInstalacje().get("/magazyn"));

        mvc.perform(get("/rozpocznijTransfer").param("sciezka", "/sklepik"));
        czekaj(() -> menadzerBean.getTransfery().get("/sklepik").isZakonczony());
        mvc.perform(get("/zainstaluj").param("sciezka", "/sklepik"));
        // sprobuj turns a missing or half-written WAR into null, so the poll keeps waiting instead
        // of failing.
        czekaj(() -> "1.1".equals(sprobuj(() -> wersja("/sklepik"))));
        // The status refresh that ends the installation catches up with the new manifest.
        czekaj(() -> "false".equals(sprobuj(() -> mvc.perform(get("/aktualizacja").param("sciezka", "/sklepik")).andReturn().getResponse().getContentAsString())));
    }

    @Test
    void autoinstalacjaPobieraIInstalujeWOknieGodzin() throws Exception {
        menadzer.zainstaluj("/auto", publikuj("auto", "1.0").toString());
        publikuj("auto", "1.1");
        mvc.perform(get("/odswiez"));
        // An end hour of 24 places the current hour inside the auto-install window.
        ReflectionTestUtils.setField(ustawienia, "godzinaDo", 24);
        ReflectionTestUtils.setField(ustawienia, "autopobieranie", true);
        ReflectionTestUtils.setField(ustawienia, "autoinstalacja", true);
        try {
            // The first run only starts the download. The second, after it has finished, installs
            // the downloaded 1.1.
            autoInstalator.instaluj();
            czekaj(() -> menadzerBean.getTransfery().containsKey("/auto") && menadzerBean.getTransfery().get("/auto").isZakonczony());
            autoInstalator.instaluj();
            czekaj(() -> "1.1".equals(sprobuj(() -> wersja("/auto"))));
        } finally {
            // The flags are reset even on failure, so later tests using this bean do not download
            // or install on their own.
            ReflectionTestUtils.setField(ustawienia, "autopobieranie", false);
            ReflectionTestUtils.setField(ustawienia, "autoinstalacja", false);
        }
    }

    @Test
    void startFlagujeTomcataIJaveZWersjiSerwera() throws Exception {
        // Both version files advertise more than the running server offers, so /start sets both
        // update flags.
        final Path kontener = zapisz("pub/channels/servlet.version", "5.0\n");
        final Path srodowisko = zapisz("pub/channels/runtime.version", "99\n");
        mvc.perform(get("/odswiez"));
        mvc.perform(get("/start")).andExpect(model().attribute("UPDATE_TOMCAT", true)).andExpect(model().attribute("UPDATE_JAVA", true));
        // Deleting the files and refreshing again keeps the flags from reaching other tests.
        Files.delete(kontener);
        Files.delete(srodowisko);
        mvc.perform(get("/odswiez"));
    }

    @Test
    void naprawaOdchudzanieIUsuwanieRepozytorium() throws Exception {
        publikuj("cala", "1.0");
        publikuj("zepsuta", "1.0");
        zainstalujZFormularza("cala");
        zainstalujZFormularza("zepsuta");
        // One refresh after the form emptied the caches, so that the scheduled ones look nothing up
        // and write no metadata into the repository while it is cleaned.
        menadzerBean.odswiezStatus();
        final Path repozytorium = BAZA.resolve("repozytorium");
        // A one-byte file replaces the WAR, corrupting that version only.
        Files.write(repozytorium.resolve("pl/ixranix/zepsuta/1.0/zepsuta-1.0.war"), new byte[] {1});
        // Clearing the console ensures that the waits below match only messages from these runs.
        console.clear();
        mvc.perform(get("/naprawa"));
        czekaj(() -> console.getMessages().contains("Zakończono naprawę repozytorium."));
        // Repair deletes the broken version directory and keeps the intact one.
        assertFalse(Files.exists(repozytorium.resolve("pl/ixranix/zepsuta/1.0")));
        assertTrue(Files.exists(repozytorium.resolve("pl/ixranix/cala/1.0")));
        mvc.perform(get("/odchudzanie"));
        czekaj(() -> console.getMessages().contains("Zakończono oczyszczanie repozytorium."));
        assertFalse(Files.exists(repozytorium.resolve("pl/ixranix/cala/1.0")));
        // The marker file shows that /usuwanie removes the repository directory's contents as a
        // whole.
        final Path znacznik = Files.createFile(repozytorium.resolve("znacznik"));
        mvc.perform(get("/usuwanie"));
        czekaj(() -> console.getMessages().contains("Zakończono usuwanie repozytorium."));
        assertFalse(Files.exists(znacznik));
        // The directory is recreated for the tests that follow.
        Files.createDirectories(repozytorium);
    }

    /**
     * Works like Callable, so checked exceptions can be thrown from inside lambdas.
     */
    private interface Proba<T> {
        T wykonaj() throws Exception;
    }

    /**
     * Maps any exception to null, which lets throwing reads sit inside czekaj conditions that
     * compare with equals.
     */
    private static <T> T sprobuj(Proba<T> proba) {
        try {
            return proba.wykonaj();
        } catch (Exception e) {
            return null;
        }
    }
}
