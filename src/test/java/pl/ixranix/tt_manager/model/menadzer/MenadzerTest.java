/*
 * Runs Menadzer against the test server. It installs a WAR and reads the list with state, sessions
 * and title, then checks that a failed command reaches MenadzerBean's exceptions with the
 * manager's message.
 */
package pl.ixranix.tt_manager.model.menadzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.ixranix.tt_manager.KontekstTestowy;
import pl.ixranix.tt_manager.SerwerTestowy;
import pl.ixranix.tt_manager.beans.MenadzerBean;

class MenadzerTest extends KontekstTestowy {

    @Autowired
    private Menadzer menadzer;
    @Autowired
    private MenadzerBean menadzerBean;

    @Test
    void listaPodajeAplikacjeZManifestemABladMenadzeraTrafiaDoWyjatkow() throws Exception {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, "sklep");
        // zainstaluj clears the manifest cache, so the title comes from the WAR just copied into
        // webapps.
        menadzer.zainstaluj("/sklep", SerwerTestowy.war(BAZA.resolve("sklep.war"), manifest).toString());
        // No WAR is written for /pusta, so its manifest is null.
        SERWER.aplikacje.put("/pusta", "stopped");

        final Map<String, Aplikacja> aplikacje = menadzer.getAplikacje();
        assertEquals("running", aplikacje.get("/sklep").getStan());
        assertEquals(0, aplikacje.get("/sklep").getSesje());
        assertEquals("sklep", aplikacje.get("/sklep").getTytul());
        assertNull(aplikacje.get("/pusta").getManifest());

        menadzerBean.uruchomAplikacje("/brak");
        assertEquals("FAIL - No context exists named [/brak]", menadzerBean.getWyjatki().get("/brak").getMessage());
        // The exception and /pusta are removed because the server and the context are shared with
        // other test classes.
        menadzerBean.potwierdzWyjatek("/brak");
        SERWER.aplikacje.remove("/pusta");
    }
}
