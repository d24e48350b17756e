package pl.ixranix.tt_manager.model.menadzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;

import pl.ixranix.tt_manager.SerwerTestowy;
import pl.ixranix.tt_manager.beans.MenadzerBean;

class MenadzerTest {

    @TempDir
    Path katalog;

    @Test
    void listaPodajeAplikacjeZManifestemABladMenadzeraTrafiaDoWyjatkow() throws Exception {
        System.setProperty("catalina.base", katalog.toString());
        try (SerwerTestowy serwer = new SerwerTestowy(katalog)) {
            final Menadzer menadzer = new Menadzer();
            ReflectionTestUtils.setField(menadzer, "host", serwer.getHost());
            ReflectionTestUtils.setField(menadzer, "login", "skrypt");
            ReflectionTestUtils.setField(menadzer, "haslo", "haslo");
            final Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, "sklep");
            menadzer.zainstaluj("/sklep", SerwerTestowy.war(katalog.resolve("sklep.war"), manifest).toString());
            serwer.aplikacje.put("/pusta", "stopped");

            final Map<String, Aplikacja> aplikacje = menadzer.getAplikacje();
            assertEquals("running", aplikacje.get("/sklep").getStan());
            assertEquals(0, aplikacje.get("/sklep").getSesje());
            assertEquals("sklep", aplikacje.get("/sklep").getTytul());
            assertNull(aplikacje.get("/pusta").getManifest());

            final MenadzerBean menadzerBean = new MenadzerBean();
            ReflectionTestUtils.setField(menadzerBean, "menadzer", menadzer);
            ReflectionTestUtils.setField(menadzerBean, "servletContext", new MockServletContext());
            menadzerBean.uruchomAplikacje("/brak");
            assertEquals("FAIL - No context exists named [/brak]", menadzerBean.getWyjatki().get("/brak").getMessage());
        }
    }
}
