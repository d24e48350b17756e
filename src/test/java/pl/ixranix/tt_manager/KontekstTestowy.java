/*
 * Base class for tests that load the WAR's real Spring configuration. A static block runs once,
 * before any subclass's context loads. It builds a temporary catalina.base with settings, users,
 * server and context files, and starts the test server that all subclasses share. Each test gets a
 * fresh MockMvc with the context path set. czekaj polls for work that finishes on other threads.
 */
package pl.ixranix.tt_manager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The Spring context that the WAR uses, in a Tomcat folder (catalina.base) whose settings point at
 * the test stand-in of the manager, which also serves the channel repositories under /pub.
 */
@SpringJUnitWebConfig(locations = "file:src/main/webapp/WEB-INF/tt_manager-servlet.xml")
public abstract class KontekstTestowy {

    protected static final Path BAZA;
    protected static final SerwerTestowy SERWER;

    static {
        try {
            BAZA = Files.createTempDirectory("tomcat");
            SERWER = new SerwerTestowy(BAZA);
            // The manager itself is listed as running, so the check against stopping itself can be
            // exercised.
            SERWER.aplikacje.put("/tt_manager", "running");
            Files.createDirectories(BAZA.resolve("conf"));
            Files.createDirectories(BAZA.resolve("logs"));
            Files.createDirectories(BAZA.resolve("repozytorium"));
            final Properties ustawienia = new Properties();
            ustawienia.setProperty("menadzer.host", SERWER.getHost());
            ustawienia.setProperty("menadzer.login", "skrypt");
            ustawienia.setProperty("menadzer.haslo", "haslo");
            ustawienia.setProperty("repozytorium.host", SERWER.getHost());
            ustawienia.setProperty("repozytorium.sciezka", "/pub");
            ustawienia.setProperty("wydawca.host", SERWER.getHost());
            ustawienia.setProperty("repozytorium.katalogBazowy", BAZA.resolve("repozytorium").toString());
            // These properties become conf/tt_manager.xml, the settings file the context reads.
            try (OutputStream strumien = Files.newOutputStream(BAZA.resolve("conf/tt_manager.xml"))) {
                ustawienia.storeToXML(strumien, null);
            }
            zapisz("conf/tomcat-users.xml", "<tomcat-users><user username='skrypt' password='haslo' roles='manager-script'/></tomcat-users>");
            zapisz("conf/server.xml", "<Server><Service><Connector port='" + SERWER.getHost().replaceAll(".*:", "") + "'/></Service></Server>");
            zapisz("conf/context.xml", "<Context/>");
            // Set last in the block, yet still before the context is created and reads
            // catalina.base for its folders.
            System.setProperty("catalina.base", BAZA.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    protected WebApplicationContext kontekst;
    @Autowired
    protected ServletContext servletContext;
    protected MockMvc mvc;

    @BeforeEach
    void przygotujMvc() {
        ((MockServletContext) servletContext).setContextPath("/tt_manager");
        mvc = MockMvcBuilders.webAppContextSetup(kontekst).build();
    }

    protected static Path zapisz(String plik, String tresc) throws IOException {
        // Files.write creates or overwrites the file under BAZA and returns its path.
        return Files.write(BAZA.resolve(plik), tresc.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits up to ten seconds for what the executor does. */
    protected static void czekaj(BooleanSupplier warunek) throws InterruptedException {
        // At most 100 polls of 100 ms each. The final check after the loop lets a condition that
        // became true during the last sleep pass.
        for (int i = 0; i < 100 && !warunek.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!warunek.getAsBoolean()) {
            throw new AssertionError("Nie doczekano się.");
        }
    }
}
