/*
 * Handles uploading an application archive. A GET shows the upload form. A POST copies the
 * multipart file to a temporary .war file, passes its path and the target sciezka to
 * Menadzer.zainstaluj, reports the outcome on Console and then deletes the temporary file. The
 * installation runs on the request thread, so the redirect to /spring/aplikacje is sent only once
 * it has finished or failed.
 */
package pl.ixranix.tt_manager.web;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import pl.ixranix.tt_manager.model.Console;
import pl.ixranix.tt_manager.model.menadzer.Menadzer;

@Controller
public class UploadKontroler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private Menadzer menadzer;
    @Autowired
    private Console console;

    @RequestMapping(value = "/upload", method = RequestMethod.GET)
    public String wyswietlFormularz() {
        return "upload";
    }

    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    public String wgrajArchiwum(@RequestParam("plik") MultipartFile plik, @RequestParam("sciezka") String sciezka) {
        // The variable starts as null so the finally block skips deletion when the temporary file
        // was never created.
        Path _plik = null;
        try {
            // The random UUID prefix keeps concurrent uploads from sharing a name, and the .war
            // suffix is kept on the path passed to the manager.
            _plik = Files.createTempFile(UUID.randomUUID().toString(), ".war");
            plik.transferTo(_plik);
            menadzer.zainstaluj(sciezka, _plik.toString());
            console.add("Pomyślnie zainstalowano aplikację.");
        } catch (Exception e) {
            console.add("Nie udało się zainstalować aplikacji!");
            logger.error("Nie udało się zainstalować aplikacji!", e);
        } finally {
            // The temporary archive is deleted whether or not the installation succeeded.
            if (_plik != null) {
                _plik.toFile().delete();
            }
        }
        return "redirect:/spring/aplikacje";
    }
}
