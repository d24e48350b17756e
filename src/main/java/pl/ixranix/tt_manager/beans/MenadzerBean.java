/*
 * Keeps per-path state of the deployed web applications in concurrent sorted maps keyed by context
 * path: applications, available updates, queued installs, downloads, recorded exceptions,
 * operation locks and change-log addresses. Most public operations first check that the path has
 * no recorded exception and no lock. Those that call the manager claim the lock with putIfAbsent,
 * release it afterwards and then run a full refresh. odswiezStatus runs every second and rebuilds
 * the derived maps in a fixed order, with each step reading maps filled by the steps before it.
 */
package pl.ixranix.tt_manager.beans;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;
import com.google.common.graph.Graph;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pl.ixranix.tt_manager.model.Console;
import pl.ixranix.tt_manager.model.kompilacja.Atrybuty.Nazwa;
import pl.ixranix.tt_manager.model.menadzer.Aplikacja;
import pl.ixranix.tt_manager.model.menadzer.Menadzer;
import pl.ixranix.tt_manager.model.repozytorium.Artefakt;
import pl.ixranix.tt_manager.model.repozytorium.Repozytorium;
import pl.ixranix.tt_manager.model.repozytorium.Transfer;
import pl.ixranix.tt_manager.model.wydawca.Wydawca;
import pl.ixranix.tt_manager.web.collectors.KolekcjonerTytulow;
import pl.ixranix.tt_manager.web.collectors.KolekcjonerZaleznosci;

@Component
public class MenadzerBean {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ConcurrentNavigableMap<String, Aplikacja> aplikacje = new ConcurrentSkipListMap<>();
    /**
     * Paths whose installed application has a newer version in the repository. Each status refresh
     * rebuilds this map from scratch.
     */
    private final ConcurrentNavigableMap<String, Artefakt> aktualizacje = new ConcurrentSkipListMap<>();
    /**
     * Artifacts queued for installation at a path, either requested explicitly or added
     * automatically for a missing dependency.
     */
    private final ConcurrentNavigableMap<String, Artefakt> instalacje = new ConcurrentSkipListMap<>();
    private final ConcurrentNavigableMap<String, Transfer> transfery = new ConcurrentSkipListMap<>();
    /**
     * Failures waiting to be acknowledged through potwierdzWyjatek. While a path has an entry,
     * most operations on it do nothing.
     */
    private final ConcurrentNavigableMap<String, Throwable> wyjatki = new ConcurrentSkipListMap<>();
    /**
     * Per-path lock that is present while a manager call runs. Only the key matters, and the value
     * is always true.
     */
    private final ConcurrentNavigableMap<String, Boolean> blokady = new ConcurrentSkipListMap<>();
    private final ConcurrentNavigableMap<String, URI> zmiany = new ConcurrentSkipListMap<>();
    @Autowired
    private Menadzer menadzer;
    @Autowired
    private Repozytorium repozytorium;
    @Autowired
    private Wydawca wydawca;
    @Autowired
    private WeryfikatorBean weryfikator;
    @Autowired
    private KolekcjonerTytulow kolekcjonerTytulow;
    @Autowired
    private KolekcjonerZaleznosci kolekcjonerZaleznosci;
    @Autowired
    private Console console;
    @Autowired
    private ServletContext servletContext;

    public ConcurrentNavigableMap<String, Aplikacja> getAplikacje() {
        return aplikacje;
    }

    public ConcurrentNavigableMap<String, Artefakt> getInstalacje() {
        return instalacje;
    }

    public ConcurrentNavigableMap<String, Artefakt> getAktualizacje() {
        return aktualizacje;
    }

    public ConcurrentNavigableMap<String, Transfer> getTransfery() {
        return transfery;
    }

    public ConcurrentNavigableMap<String, Throwable> getWyjatki() {
        return wyjatki;
    }

    public ConcurrentNavigableMap<String, Boolean> getBlokady() {
        return blokady;
    }

    public ConcurrentNavigableMap<String, URI> getZmiany() {
        return zmiany;
    }

    public boolean sprawdzAktualizacje(final String sciezka) {
        return aktualizacje.containsKey(sciezka);
    }

    /**
     * Refuses to stop the manager's own context path and records an exception for it instead. The
     * transfer cancel at the end does nothing whenever an exception has just been recorded,
     * because anulujTransfer checks wyjatki first.
     */
    public void zatrzymajAplikacje(final String sciezka) {
        if (!wyjatki.containsKey(sciezka) && !blokady.containsKey(sciezka)) {
            if (!sciezka.equals(servletContext.getContextPath())) {
                // A non-null result means another call took the lock between the check above and
                // this line, so this call backs off.
                if (blokady.putIfAbsent(sciezka, true) != null) {
                    return;
                }
                try {
                    menadzer.zatrzymaj(sciezka);
                } catch (Exception e) {
                    wyjatki.put(sciezka, e);
                    logger.error("Nie udało się zatrzymać aplikacji.", e);
                }
                // The lock is released before the refresh, and refresh failures are ignored so
                // that they are not reported as a failure of the stop itself.
                blokady.remove(sciezka);
                try {
                    odswiez();
                } catch (Exception e) {
                    /* nieistotne */
                }
            } else {
                wyjatki.put(sciezka, new Exception("Menadżer nie może zatrzymywać sam siebie."));
            }
            anulujTransfer(sciezka);
        }
    }

    public void uruchomAplikacje(final String sciezka) {
        // Checking and claiming the lock happen in one putIfAbsent, so two concurrent calls cannot
        // both run the manager operation.
        if (!wyjatki.containsKey(sciezka) && blokady.putIfAbsent(sciezka, true) == null) {
            try {
                menadzer.uruchom(sciezka);
            } catch (Exception e) {
                wyjatki.put(sciezka, e);
                logger.error("Nie udało się uruchomić aplikacji.", e);
            }
            blokady.remove(sciezka);
            try {
                odswiez();
            } catch (Exception e) {
                /* nieistotne */
            }
        }
    }

    public void zrestartujAplikacje(final String sciezka) {
        if (!wyjatki.containsKey(sciezka) && blokady.putIfAbsent(sciezka, true) == null) {
            try {
                menadzer.przeladuj(sciezka);
            } catch (Exception e) {
                wyjatki.put(sciezka, e);
                logger.error("Nie udało się zrestartować aplikacji.", e);
            }
            blokady.remove(sciezka);
            try {
                odswiez();
            } catch (Exception e) {
                /* nieistotne */
            }
        }
    }

    /**
     * Starts a download only when none is running for the path and either an install or an update
     * is waiting for it.
     */
    public void rozpocznijTransfer(final String sciezka) {
        if (!wyjatki.containsKey(sciezka) && !blokady.containsKey(sciezka)) {
            if (!transfery.containsKey(sciezka) && (instalacje.containsKey(sciezka) || aktualizacje.containsKey(sciezka))) {
                // When both an install and an update exist, the explicitly queued install wins.
                final Artefakt artefakt = MoreObjects.firstNonNull(instalacje.get(sciezka), aktualizacje.get(sciezka));
                try {
                    final Transfer transfer = repozytorium.pobierz(artefakt);
                    // A transfer that another request put in the meantime stays; this one is dropped.
                    if (transfery.putIfAbsent(sciezka, transfer) != null) {
                        transfer.anuluj();
                        transfer.usun();
                    }
                } catch (Exception e) {
                    wyjatki.put(sciezka, e);
                    logger.error("Nie udało się rozpocząć transferu.", e);
                }
            }
        }
    }

    /**
     * Cancels the transfer and deletes its file. The map entry is removed even when no transfer
     * existed.
     */
    public void anulujTransfer(final String sciezka) {
        if (!wyjatki.containsKey(sciezka) && !blokady.containsKey(sciezka)) {
            final Transfer transfer = transfery.get(sciezka);
            if (transfer != null) {
                transfer.anuluj();
                transfer.usun();
            }
            transfery.remove(sciezka);
        }
    }

    /**
     * Streams the downloaded file as a .war attachment. The file name is the path with every slash
     * removed, so "/shop" becomes "shop.war" and "/a/b" becomes "ab.war".
     */
    public void skopiujTransfer(final String sciezka, HttpServletResponse odpowiedz) {
        if (!wyjatki.containsKey(sciezka) && !blokady.containsKey(sciezka)) {
            final Transfer transfer = transfery.get(sciezka);
            if (transfer != null) {
                try {
                    final String nazwa = sciezka.replace("/", "");
                    odpowiedz.setHeader("Content-Type", "application/zip");
                    odpowiedz.setHeader("Content-Disposition", "attachment; filename=\"" + nazwa + ".war\"");
                    Files.copy(transfer.getPlik(), odpowiedz.getOutputStream());
                } catch (Exception e) {
                    wyjatki.put(sciezka, e);
                    logger.error("Nie udało się skopiować transferu.", e);
                }
            }
        }
    }

    /**
     * A path queued only as a missing dependency can be queued again by the next status refresh.
     */
    public void anulujInstalacje(final String sciezka) {
        if (!wyjatki.containsKey(sciezka) && !blokady.containsKey(sciezka)) {
            instalacje.remove(sciezka);
            anulujTransfer(sciezka);
        }
    }

    public void potwierdzWyjatek(final String sciezka) {
        wyjatki.remove(sciezka);
    }

    /**
     * Proceeds only when a download exists and has finished. The manifest is verified before the
     * file is handed to the manager.
     */
    public void zainstaluj(final String sciezka) {
        if (!wyjatki.containsKey(sciezka) && !blokady.containsKey(sciezka)) {
            final Transfer transfer = transfery.get(sciezka);
            // The lock, taken at once with its check, makes every other operation on this path a
            // no-op until installation ends.
            if (transfer != null && transfer.isZakonczony() && blokady.putIfAbsent(sciezka, true) == null) {
                try {
                    final Manifest manifest = transfer.getManifest();
                    weryfikator.zweryfikuj(manifest);
                    final Path plik = transfer.getPlik();
                    menadzer.zainstaluj(sciezka, plik.toString());
                } catch (Exception e) {
                    wyjatki.put(sciezka, e);
                    console.add("Nie udało się zainstalować aplikacji.");
                    console.add(e);
                    logger.error("Nie udało się zainstalować aplikacji", e);
                } finally {
                    // The file and the pending update and install entries are dropped whether or
                    // not installation succeeded, so a failed install is not retried on its own.
                    transfer.usun();
                    aktualizacje.remove(sciezka);
                    instalacje.remove(sciezka);
                }
                transfery.remove(sciezka);
                blokady.remove(sciezka);
                try {
                    odswiez();
                } catch (Exception e) {
                    /* nieistotne */
                }
            }
        }
    }

    /**
     * Clears any earlier exception first, so the check below fails only while the path is locked.
     * It then queues the artifact and restarts its download from scratch.
     */
    public void zainstaluj(final String sciezka, Artefakt artefakt) {
        wyjatki.remove(sciezka);
        if (!wyjatki.containsKey(sciezka) && !blokady.containsKey(sciezka)) {
            instalacje.put(sciezka, artefakt);
            anulujTransfer(sciezka);
            rozpocznijTransfer(sciezka);
        }
    }

    /**
     * Acts only on applications the bean knows about, and refuses to uninstall its own context
     * path.
     */
    public void odinstaluj(final String sciezka) {
        if (!wyjatki.containsKey(sciezka) && !blokady.containsKey(sciezka)) {
            if (aplikacje.containsKey(sciezka)) {
                if (!sciezka.equals(servletContext.getContextPath())) {
                    if (blokady.putIfAbsent(sciezka, true) != null) {
                        return;
                    }
                    try {
                        menadzer.odinstaluj(sciezka);
                    } catch (Exception e) {
                        wyjatki.put(sciezka, e);
                        console.add("Nie udało się odinstalować aplikacji.");
                        console.add(e);
                        logger.error("Nie udało się odinstalować aplikacji.", e);
                    }
                    blokady.remove(sciezka);
                    try {
                        odswiez();
                    } catch (Exception e) {
                        /* nieistotne */
                    }
                } else {
                    wyjatki.put(sciezka, new Exception("Menadżer nie może odinstalowywać sam siebie."));
                }
            }
        }
    }

    /**
     * Refreshes the manager, then the repository, then the publisher, and finally rebuilds the
     * status maps from their fresh data. Each step is synchronized on this bean, but this method
     * is not, so other calls may run between the steps.
     */
    public void odswiez() throws Exception {
        odswiezMenadzera();
        odswiezRepozytorium();
        odswiezWydawce();
        odswiezStatus();
    }

    public synchronized void odswiezMenadzera() {
        menadzer.odswiez();
    }

    public synchronized void odswiezRepozytorium() {
        repozytorium.odswiez();
    }

    public synchronized void odswiezWydawce() {
        wydawca.odswiez();
    }

    /**
     * fixedDelay starts each run one second after the previous run ends. Being synchronized, a run
     * never overlaps the other refresh steps of this bean.
     */
    @Scheduled(fixedDelayString = "PT1S")
    public synchronized void odswiezStatus() throws Exception {
        odswiezAplikacje();
        odswiezAktualizacje();
        odswiezInstalacje();
        odswiezZmiany();
        odswiezTransfery();
    }

    private void odswiezAplikacje() throws Exception {
        // Only entries whose path has a recorded exception survive the reload. Those applications
        // stay listed even if the manager no longer reports them.
        // The list is read first, so that the applications it still reports never vanish from the
        // map while the manager answers; when it fails, the map is cut as before.
        Map<String, Aplikacja> odczytane = ImmutableMap.of();
        try {
            odczytane = menadzer.getAplikacje();
        } finally {
            // For example, with /a holding an exception, /b listed, and the manager reporting /b
            // and /c: /a and /b stay, /b is replaced and /c is added. If the read throws, the map
            // is empty, only paths with exceptions remain, and the exception propagates.
            aplikacje.keySet().retainAll(Sets.union(wyjatki.keySet(), odczytane.keySet()));
            aplikacje.putAll(odczytane);
        }
    }

    /**
     * For each application whose manifest has a title, this looks up the repository's artifact by
     * title and channel. It records that artifact when its version orders above the installed one
     * under Maven version rules, where for example 1.10 is newer than 1.9.
     */
    private void odswiezAktualizacje() {
        aktualizacje.clear();
        for (String sciezka : aplikacje.keySet()) {
            final Aplikacja aplikacja = aplikacje.get(sciezka);
            final Manifest manifest = aplikacja.getManifest();
            // An application without Implementation-Title is not looked up in the repository.
            if (manifest != null && manifest.getMainAttributes().getValue(Nazwa.IMPLEMENTATION_TITLE) != null) {
                final Attributes atrybuty = manifest.getMainAttributes();

                final String tytul = atrybuty.getValue(Nazwa.IMPLEMENTATION_TITLE);
                final String kanal = atrybuty.getValue(Nazwa.IMPLEMENTATION_CHANNEL);
                final String wersja = atrybuty.getValue(Nazwa.IMPLEMENTATION_VERSION);
                // The lookup key carries only title and channel, and the version is left empty.
                final Artefakt aktualizacja = repozytorium.znajdz(new Artefakt(tytul, kanal, ""));
                if (aktualizacja != null) {
                    final ComparableVersion _aktualizacja = new ComparableVersion(aktualizacja.getWersja());
                    final ComparableVersion _aplikacja = new ComparableVersion(wersja);
                    if (_aktualizacja.compareTo(_aplikacja) > 0) {
                        aktualizacje.put(sciezka, aktualizacja);
                    }
                }
            }
        }
    }

    /**
     * Every node of the dependency graph whose title is neither installed nor queued gets queued
     * at "/" plus the title, with an empty channel and version. For example, if nothing named
     * "auth" is installed, "/auth" is queued. The local multisets shadow the fields, which is why
     * the fields are reached through this.
     */
    private void odswiezInstalacje() {
        final Graph<String> zaleznosci = kolekcjonerZaleznosci.kolekcjonuj(this.aplikacje.values());
        final Multiset<String> aplikacje = kolekcjonerTytulow.kolekcjonujAplikacje(this.aplikacje.values());
        final Multiset<String> instalacje = kolekcjonerTytulow.kolekcjonujArtefakty(this.instalacje.values());

        for (String tytul : zaleznosci.nodes()) {
            if (!aplikacje.contains(tytul) && !instalacje.contains(tytul)) {
                this.instalacje.put("/" + tytul, new Artefakt(tytul, "", ""));
            }
        }
    }

    private void odswiezTransfery() {
        // Keys of a ConcurrentSkipListMap iterate weakly consistently, so cancelling entries
        // inside the loop does not break it.
        for (String sciezka : transfery.keySet()) {
            Transfer transfer = transfery.get(sciezka);
            // A transfer cancelled by a request meanwhile is gone from the map, or about to be.
            Throwable wyjatek = transfer != null && !transfer.isPrzerwany() ? transfer.getWyjatek() : null;
            if (wyjatek != null) {
                // The transfer must be cancelled before the exception is recorded, because
                // anulujTransfer does nothing once the path has an exception.
                anulujTransfer(sciezka);
                wyjatki.put(sciezka, wyjatek.getCause());
                logger.error("Błąd pobierania", wyjatek.getCause());
            }
            // A download whose path has neither a pending install nor a pending update has lost
            // its purpose and is dropped.
            if (!aktualizacje.containsKey(sciezka) && !instalacje.containsKey(sciezka)) {
                anulujTransfer(sciezka);
            }
        }
        // Second pass: for paths that only have an update, a download started for an older update
        // artifact is restarted for the current one.
        for (String sciezka : transfery.keySet()) {
            Transfer transfer = transfery.get(sciezka);
            final Throwable wyjatek = wyjatki.get(sciezka);
            if (wyjatek == null) {
                final Artefakt instalacja = instalacje.get(sciezka);
                if (instalacja == null) {
                    final Artefakt aktualizacja = aktualizacje.get(sciezka);
                    if (aktualizacja != null && transfer != null && !aktualizacja.equals(transfer.getArtefakt())) {
                        anulujTransfer(sciezka);
                        rozpocznijTransfer(sciezka);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the change-log addresses. The pending update is used when there is one; otherwise
     * an artifact is built from the installed manifest. Applications without a manifest get no
     * entry.
     */
    private void odswiezZmiany() {
        zmiany.clear();
        for (String sciezka : aplikacje.keySet()) {
            final Aplikacja aplikacja = aplikacje.get(sciezka);
            final Manifest manifest = aplikacja.getManifest();
            final Artefakt aktualizacja = aktualizacje.get(sciezka);
            final Artefakt artefakt = aktualizacja != null ? aktualizacja : manifest != null ? artefakt(manifest) : null;
            if (artefakt != null) {
                final URI adres = wydawca.zmiany(artefakt);
                if (adres != null) {
                    zmiany.put(sciezka, adres);
                } else {
                    zmiany.remove(sciezka);
                }
            }
        }
    }

    /**
     * Any attribute missing from the manifest becomes null in the artifact.
     */
    private Artefakt artefakt(Manifest manifest) {
        final Attributes atrybuty = manifest.getMainAttributes();
        final String tytul = atrybuty.getValue(Nazwa.IMPLEMENTATION_TITLE);
        final String kanal = atrybuty.getValue(Nazwa.IMPLEMENTATION_CHANNEL);
        final String wersja = atrybuty.getValue(Nazwa.IMPLEMENTATION_VERSION);
        return new Artefakt(tytul, kanal, wersja);
    }

}
