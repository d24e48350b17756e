/*
 * Checks Repozytorium against a repository served over HTTP. It must pick the highest published
 * version and download a WAR whose manifest carries that version.
 */
package pl.ixranix.tt_manager.model.repozytorium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.util.concurrent.MoreExecutors;

import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;
import org.springframework.test.util.ReflectionTestUtils;

import pl.ixranix.tt_manager.SerwerTestowy;

class RepozytoriumTest {

    @TempDir
    Path katalog;

    @Test
    void znajdujeNajwyzszaWersjeIPobieraPrzepakowanyWar() throws Exception {
        // 1.9 and 1.10 sort differently as text and as versions, so the test can tell the two
        // orders apart.
        SerwerTestowy.publikuj(katalog.resolve("repo"), "stabilny", "sklep", "1.9", SerwerTestowy.manifest("sklep", "stabilny", "1.9"));
        SerwerTestowy.publikuj(katalog.resolve("repo"), "stabilny", "sklep", "1.10", SerwerTestowy.manifest("sklep", "stabilny", "1.10"));
        // The server's folder is katalog, so the repository under katalog/repo is served at
        // "/repo".
        try (SerwerTestowy serwer = new SerwerTestowy(katalog)) {
            final Repozytorium repozytorium = new Repozytorium();
            repozytorium.setHost(serwer.getHost());
            repozytorium.setSciezka("/repo");
            repozytorium.setKatalogBazowy(katalog.resolve("lokalne").toString());
            // A direct executor runs submitted work on the calling thread, so that work is done
            // before each call returns.
            ReflectionTestUtils.setField(repozytorium, "executor", new ConcurrentTaskExecutor(MoreExecutors.directExecutor()));
            ReflectionTestUtils.setField(repozytorium, "repositoryListener", new RepositoryListener());
            ReflectionTestUtils.setField(repozytorium, "transferListener", new TransferListener());

            // With an empty version, znajdz must return the highest one, 1.10, even though the
            // metadata lists it first as text.
            final Artefakt artefakt = repozytorium.znajdz(new Artefakt("sklep", "stabilny", ""));
            assertEquals(new Artefakt("sklep", "stabilny", "1.10"), artefakt);
            // A version that was never published gives null.
            assertNull(repozytorium.znajdz(new Artefakt("sklep", "stabilny", "2.0")));

            final Transfer transfer = repozytorium.pobierz(artefakt);
            assertNull(transfer.getWyjatek());
            // Both the transfer's manifest and the downloaded file's own manifest must carry 1.10.
            assertEquals("1.10", transfer.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
            try (JarFile war = new JarFile(transfer.getPlik().toFile())) {
                assertEquals("1.10", war.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
            }
        }
    }
}
