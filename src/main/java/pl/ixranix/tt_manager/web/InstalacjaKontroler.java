/*
 * Handles the install form. The title and channel lists from the repository are added to every
 * model this controller builds. A GET with no parameters just shows the form. A partly filled form
 * gets an error that names the missing fields. A full form looks up the artifact in a freshly
 * refreshed repository, starts the install and redirects to the application list.
 */
package pl.ixranix.tt_manager.web;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import pl.ixranix.tt_manager.beans.MenadzerBean;
import pl.ixranix.tt_manager.model.repozytorium.Artefakt;
import pl.ixranix.tt_manager.model.repozytorium.Repozytorium;

@Controller
public class InstalacjaKontroler {
    
    @Autowired
    private Repozytorium repozytorium;
    
    @Autowired
    private MenadzerBean menadzerBean;
    
    @ModelAttribute(value = "tytuly")
    public List<String[]> przygotujTytuly() {
        return repozytorium.getTytuly();
    }
    
    @ModelAttribute(value = "kanaly")
    public List<String[]> przygotujKanaly() {
        return repozytorium.getKanaly();
    }
    
    @RequestMapping(value = "/instalacja", method = RequestMethod.GET)
    public String wyswietlFormularz(
        @RequestParam(value = "sciezka", required = false) String sciezka,
        @RequestParam(value = "kanal", required = false) String kanal,
        @RequestParam(value = "tytul", required = false) String tytul,
        @RequestParam(value = "wersja", required = false) String wersja,
        Model model
    ) {
        // The version is not part of the completeness check, so a form with only a version given
        // still counts as incomplete.
        if (Stream.of(sciezka, kanal, tytul, wersja).allMatch(Strings::isNullOrEmpty)) {
            // formularz został otwarty
        } else if (Stream.of(sciezka, kanal, tytul).anyMatch(Strings::isNullOrEmpty)) {
            // formularz nie został w pełni uzupełniony
            List<String> elementy = new ArrayList<>();
            // Missing fields are added in the order title, channel, path. With the title and path
            // missing, the message reads "Wskaż aplikację oraz ścieżkę."
            if (Strings.isNullOrEmpty(tytul)) {
                elementy.add("aplikację");
            }
            if (Strings.isNullOrEmpty(kanal)) {
                elementy.add("kanał");
            }
            if (Strings.isNullOrEmpty(sciezka)) {
                elementy.add("ścieżkę");
            }
            model.addAttribute("blad", "Wskaż " + Joiner.on(" oraz ").join(elementy) + ".");
        } else {
            // formularz został w pełni uzupełniony
            repozytorium.odswiez();
            // The repository is refreshed just before this lookup. A missing version becomes "",
            // and the lookup then receives an empty version string.
            Artefakt artefakt = repozytorium.znajdz(new Artefakt(tytul, kanal, Strings.nullToEmpty(wersja)));
            if (artefakt != null) {
                // Unlike the list page's install action, this install runs inside the request,
                // before the redirect.
                menadzerBean.zainstaluj(sciezka, artefakt);
                return "redirect:/spring/aplikacje";
            }
            model.addAttribute("blad", "Aplikacja nie jest dostępna na wybranym kanale / w wybranej wersji.");
        }
        return "instalacja";
    }
    
}
