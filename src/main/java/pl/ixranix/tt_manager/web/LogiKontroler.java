/*
 * Lists, shows, deletes and zips the files in the Catalina logs directory. The list page takes a
 * sort code "o" and a day window "p", falling back to the values stored in the session and then to
 * defaults. The chosen values are saved in the session again. Single-file delete and download
 * requests redirect to the bulk endpoints, which pick files by file name only.
 */
package pl.ixranix.tt_manager.web;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Verify;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.io.MoreFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

import pl.ixranix.tt_application.paths.Catalina;

@Controller
public class LogiKontroler {
    
    @Autowired
    private ServletContext context;
    
    @RequestMapping(value = "/logi")
    public String pokazListe(
        @RequestParam(value = "o", required = false) Integer o,
        @RequestParam(value = "p", required = false) Integer p,
        HttpSession session,
        Model model
    ) throws IOException {
        // Precedence is the request parameter, then the session value, then the default. The
        // default 1 means sort by name, ascending.
        o = firstNonNull(o, (Integer) session.getAttribute("o"), 1);
        p = firstNonNull(p, (Integer) session.getAttribute("p"), 7);
        List<Path> logi = MoreFiles.listFiles(Catalina.logs(context));
        // A value of -1 turns off the age filter and lists every file.
        if (p != -1) {
            // The range is open at its lower end. With p=7 and today the 10th, files last modified
            // from the 4th to the 10th are kept, which is seven calendar days including today.
            Range<LocalDate> zakres = Range.greaterThan(LocalDate.now().minusDays(p));
            logi = logi.stream().filter(log -> zakres.contains(dzien(log))).collect(ImmutableList.toImmutableList());
        }
        // Names, sizes and dates are read once per file, so the comparator does not touch the
        // disk. A file that vanishes meanwhile makes rozmiar or data throw UncheckedIOException.
        ImmutableMap<Path, Path> nazwy = Maps.toMap(logi, this::nazwa);
        ImmutableMap<Path, Long> rozmiary = Maps.toMap(logi, this::rozmiar);
        ImmutableMap<Path, FileTime> daty = Maps.toMap(logi, this::data);
        Comparator<Path> comparator = null;
        // The absolute value picks the key: 1 is name, 2 is size and 3 is date. Any other value, 0
        // included, sorts by name.
        switch (Math.abs(o)) {
            case 1:
                comparator = Comparator.comparing(nazwy::get);
                break;
            case 2:
                comparator = Comparator.comparing(rozmiary::get);
                break;
            case 3:
                comparator = Comparator.comparing(daty::get);
                break;
            default:
                comparator = Comparator.comparing(nazwy::get);
        }
        if (o < 0) {
            // A negative code reverses the order. For example, -3 lists the newest first.
            comparator = comparator.reversed();
        }
        logi = ImmutableList.sortedCopyOf(comparator, logi);
        model.addAttribute("logi", logi);
        model.addAttribute("nazwy", nazwy);
        model.addAttribute("rozmiary", rozmiary);
        model.addAttribute("daty", daty);
        // The normalized values are saved so that later visits without parameters keep the same
        // sort and window.
        session.setAttribute("o", o);
        session.setAttribute("p", p);
        return "logi";
    }
    
    @RequestMapping(value = "/log")
    public String wyswietl(
        @RequestParam(name = "nazwa", required = true) Path nazwa,
        @RequestParam(name = "kodowanie", required = false) Charset kodowanie,
        Model model
    )
        throws IOException {
        Path sciezka = log(nazwa);
        // tylko pliki z katalogu logów
        boolean wKatalogu = sciezka.normalize().startsWith(Catalina.logs(context).normalize());
        // The resolved path must stay inside the logs directory after normalize and must exist.
        // Otherwise the request goes back to the list.
        if (wKatalogu && Files.exists(sciezka)) {
            // When no charset is given, the platform's default charset is used to read the file.
            Charset _kodowanie = MoreObjects.firstNonNull(kodowanie, Charset.defaultCharset());
            model.addAttribute("kodowanie", kodowanie);
            try {
                List<String> log = Files.readAllLines(sciezka, _kodowanie);
                model.addAttribute("log", log);
            } catch (IOException e) {
                // Bytes that are not valid in the chosen charset make readAllLines throw. The view
                // is then shown with a null log instead of failing.
                model.addAttribute("log", null);
            }
            return "log";
        }
        return "redirect:/spring/logi";
    }
    
    @RequestMapping(value = "/log", params = "usun")
    public String usun(@RequestParam("nazwa") Path nazwa, RedirectAttributes atrybuty) {
        atrybuty.addAttribute("nazwa", nazwa.toString());
        // The {nazwa} placeholder is filled from the redirect attribute, so the single name goes
        // to usunWszystkie as a one-element set.
        return "redirect:/spring/logi?usun&nazwy={nazwa}";
    }
    
    @RequestMapping(value = "/log", params = "pobierz")
    public String pobierz(@RequestParam("nazwa") Path nazwa, RedirectAttributes atrybuty) {
        atrybuty.addAttribute("nazwa", nazwa.toString());
        return "redirect:/spring/logi?pobierz&nazwy={nazwa}";
    }
    
    @RequestMapping(value = "/logi", params = "usun")
    public String usunWszystkie(@RequestParam(value = "nazwy", required = false) Set<Path> nazwy) throws IOException {
        // A null set matches every file, so a bare usun request deletes the whole logs directory
        // content.
        for (Path log : logi(nazwy)) {
            Files.deleteIfExists(log);
        }
        return "redirect:/spring/logi";
    }
    
    @RequestMapping(value = "/logi", params = "pobierz")
    public void pobierzWszystkie(@RequestParam(value = "nazwy", required = false) Set<Path> nazwy, HttpServletResponse response) throws IOException {
        response.setHeader("Content-Type", "application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"logi.zip\"");
        // Closing the stream in try-with-resources writes the zip's central directory. Without it,
        // the archive would be cut short.
        try (ZipOutputStream output = new ZipOutputStream(response.getOutputStream())) {
            for (Path log : logi(nazwy)) {
                // Files come from listFiles on a directory, so each one has a file name. The entry
                // name is that bare name.
                Path fileName = Verify.verifyNotNull(log.getFileName());
                output.putNextEntry(new ZipEntry(fileName.toString()));
                Files.copy(log, output);
                output.closeEntry();
            }
        }
    }
    
    private Path log(Path nazwa) {
        return Catalina.logs(context).resolve(nazwa);
    }
    
    private List<Path> logi(Set<Path> nazwy) throws IOException {
        // Only the last path element is compared. A name sent with directory parts matches no
        // file.
        Predicate<Path> predykat = log -> nazwy == null || nazwy.contains(log.getFileName());
        return MoreFiles.listFiles(Catalina.logs(context)).stream().filter(predykat).collect(ImmutableList.toImmutableList());
    }
    
    private Path nazwa(Path path) {
        return path.getFileName();
    }
    
    private long rozmiar(Path sciezka) {
        try {
            return Files.size(sciezka);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
    private FileTime data(Path sciezka) {
        try {
            return Files.getLastModifiedTime(sciezka);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
    private LocalDate dzien(Path sciezka) {
        return data(sciezka).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
    
    private static <T> T firstNonNull(T first, T second, T third) {
        // The third value must not be null, so the result is never null.
        return first != null ? first : second != null ? second : Preconditions.checkNotNull(third);
    }
    
}
