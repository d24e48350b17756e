/*
 * Shows and saves an application's XML properties file from the Catalina conf directory. The path
 * is built from the application's context path. When the file does not exist yet, the form is
 * given an empty properties document. Saving overwrites the file with the submitted text
 * unchanged.
 */
package pl.ixranix.tt_manager.web;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import pl.ixranix.tt_application.paths.Catalina;

@Controller
public class KonfiguracjaKontroler {
    
    @Autowired
    private ServletContext context;
    
    @RequestMapping(value = "/konfiguracja", method = RequestMethod.GET)
    public String wyswietlKonfiguracje(
        @RequestParam("sciezka") String sciezka,
        Model model
    ) throws Exception {
        Path propertiesPath = plikKonfiguracji(sciezka);
        if (Files.exists(propertiesPath)) {
            String konfiguracja = new String(Files.readAllBytes(propertiesPath), StandardCharsets.UTF_8);
            model.addAttribute("konfiguracja", konfiguracja);
        } else {
            Properties properties = new Properties();
            ByteArrayOutputStream propertiesStream = new ByteArrayOutputStream();
            // An empty Properties object is serialized, so the form starts from a valid, empty XML
            // properties document in UTF-8.
            properties.storeToXML(propertiesStream, "", StandardCharsets.UTF_8.name());
            String konfiguracja = propertiesStream.toString(StandardCharsets.UTF_8.name());
            model.addAttribute("konfiguracja", konfiguracja);
        }
        return "konfiguracja";
    }
    
    @RequestMapping(value = "/konfiguracja", method = RequestMethod.POST)
    public String zapiszKonfiguracje(
        @RequestParam("sciezka") String sciezka,
        @RequestParam("konfiguracja") String konfiguracja
    ) throws Exception {
        Path propertiesPath = plikKonfiguracji(sciezka);
        // The text is written as given, with no XML check, and replaces any existing file.
        Files.write(propertiesPath, konfiguracja.getBytes(StandardCharsets.UTF_8));
        // The r=true parameter travels with the redirect back to the form.
        return "redirect:/spring/konfiguracja?sciezka=" + sciezka + "&r=true";
    }
    
    private Path plikKonfiguracji(String sciezka) {
        Path katalog = Catalina.conf(context).toAbsolutePath().normalize();
        // The first character is dropped, so "/app" becomes conf/app.xml. An empty sciezka makes
        // substring(1) throw.
        Path plik = katalog.resolve(sciezka.substring(1) + ".xml").normalize();
        // tylko pliki z katalogu konfiguracji
        if (!plik.startsWith(katalog)) {
            // After normalize, a value like "/../x" resolves to a path outside conf, fails
            // startsWith and is rejected here.
            throw new IllegalArgumentException("Niepoprawna ścieżka: " + sciezka);
        }
        return plik;
    }
    
}
