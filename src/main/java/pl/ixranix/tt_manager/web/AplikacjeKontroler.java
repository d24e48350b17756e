/*
 * Web controller for the application management page. The view handler gathers the manager's
 * current state (applications, installs, updates, transfers, exceptions, locks, changes), the
 * transfer listener's resources and the console messages into one model. Each action endpoint
 * takes the application's path in "sciezka", calls the matching MenadzerBean method and redirects
 * back to the list. Start, stop, restart, install and uninstall are handed to the
 * AsyncTaskExecutor. The other actions run inside the request.
 */
package pl.ixranix.tt_manager.web;

import com.google.common.graph.EndpointPair;
import com.google.common.graph.Graph;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import pl.ixranix.tt_manager.beans.MenadzerBean;
import pl.ixranix.tt_manager.model.Console;
import pl.ixranix.tt_manager.model.kompilacja.Atrybuty.Nazwa;
import pl.ixranix.tt_manager.model.menadzer.Aplikacja;
import pl.ixranix.tt_manager.model.repozytorium.TransferListener;
import pl.ixranix.tt_manager.web.collectors.KolekcjonerTytulow;
import pl.ixranix.tt_manager.web.collectors.KolekcjonerZaleznosci;
import pl.ixranix.tt_manager.web.printers.DrukarzManifestu;

@Controller
public class AplikacjeKontroler {
    
    @Autowired
    private TransferListener listener;
    
    @Autowired
    private Console console;
    
    @Autowired
    private MenadzerBean menadzer;
    
    @Autowired
    private DrukarzManifestu drukarzManifestu;
    
    @Autowired
    private KolekcjonerTytulow kolekcjonerTytulow;
    
    @Autowired
    private KolekcjonerZaleznosci kolekcjonerZaleznosci;
    
    /**
     * This executor runs the long operations, so the request can redirect before they finish. The
     * page shown next may still show the state from before the operation.
     */
    @Autowired
    private AsyncTaskExecutor executor;
    
    @RequestMapping(value = "/aplikacje")
    public String wyswietlAplikacje(Model model) {
        model.addAttribute("aplikacje", menadzer.getAplikacje());
        model.addAttribute("instalacje", menadzer.getInstalacje());
        model.addAttribute("aktualizacje", menadzer.getAktualizacje());
        model.addAttribute("transfery", menadzer.getTransfery());
        model.addAttribute("wyjatki", menadzer.getWyjatki());
        model.addAttribute("blokady", menadzer.getBlokady());
        model.addAttribute("zmiany", menadzer.getZmiany());
        model.addAttribute("resources", listener.getResources());
        model.addAttribute("messages", console.getMessages());
        model.addAttribute("BARRIER_TAG", Nazwa.BARRIER_TAG);
        model.addAttribute("drukarzManifestu", drukarzManifestu);
        model.addAttribute("kolekcjonerTytulow", kolekcjonerTytulow);
        model.addAttribute("kolekcjonerZaleznosci", kolekcjonerZaleznosci);
        // Each of these two calls rebuilds the dependency graph from the current applications. The
        // two maps may therefore come from slightly different snapshots if the manager changes
        // between the calls.
        model.addAttribute("poprzedniki", poprzednikiZaleznosci());
        model.addAttribute("nastepniki", nastepnikiZaleznosci());
        return "aplikacje";
    }
    
    @RequestMapping(value = "/wyczyscKonsole")
    public String wyczyscKonsole() {
        console.clear();
        // Every action redirects to the list page under the "/spring" prefix, so a browser refresh
        // does not repeat the action.
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/wyczyscTransfery")
    public String wyczyscTransfery() {
        listener.clear();
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/aktualizacja")
    @ResponseBody
    public String sprawdzAktualizacje(@RequestParam("sciezka") String sciezka) {
        // Because of @ResponseBody, the check's result is written to the response as plain text
        // and no view is rendered.
        return String.valueOf(menadzer.sprawdzAktualizacje(sciezka));
    }
    
    @RequestMapping(value = "/zatrzymajAplikacje")
    public String zatrzymajAplikacje(@RequestParam("sciezka") String sciezka) {
        // The stop runs on the executor thread. Any failure there is not reported back to this
        // request.
        executor.execute(() -> menadzer.zatrzymajAplikacje(sciezka));
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/uruchomAplikacje")
    public String uruchomAplikacje(@RequestParam("sciezka") String sciezka) {
        executor.execute(() -> menadzer.uruchomAplikacje(sciezka));
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/zrestartujAplikacje")
    public String zrestartujAplikacje(@RequestParam("sciezka") String sciezka) {
        executor.execute(() -> menadzer.zrestartujAplikacje(sciezka));
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/rozpocznijTransfer")
    public String rozpocznijTransfer(@RequestParam("sciezka") String sciezka) {
        // Unlike install and start, starting, cancelling and acknowledging run inside the request,
        // so the redirect shows their outcome.
        menadzer.rozpocznijTransfer(sciezka);
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/anulujTransfer")
    public String anulujTransfer(@RequestParam("sciezka") String sciezka) {
        menadzer.anulujTransfer(sciezka);
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/zapiszTransfer")
    public void zapiszTransfer(@RequestParam("sciezka") String sciezka, HttpServletResponse response) {
        // The method returns void, and MenadzerBean writes the transfer straight into the servlet
        // response.
        menadzer.skopiujTransfer(sciezka, response);
    }
    
    @RequestMapping(value = "/potwierdzWyjatek")
    public String potwierdzWyjatek(@RequestParam("sciezka") String sciezka) {
        menadzer.potwierdzWyjatek(sciezka);
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/zainstaluj")
    public String zainstaluj(@RequestParam("sciezka") String sciezka) {
        executor.execute(() -> menadzer.zainstaluj(sciezka));
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/odinstaluj")
    public String odinstaluj(@RequestParam("sciezka") String sciezka) {
        executor.execute(() -> menadzer.odinstaluj(sciezka));
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/anulujInstalacje")
    public String anulujInstalacje(@RequestParam("sciezka") String sciezka) {
        menadzer.anulujInstalacje(sciezka);
        return "redirect:/spring/aplikacje";
    }
    
    @RequestMapping(value = "/odswiez")
    public String odswiez() throws Exception {
        menadzer.odswiez();
        return "redirect:/spring/aplikacje";
    }
    
    /**
     * The graph is built anew from the manager's application collection on every call. Nothing is
     * cached.
     */
    private Graph<String> zaleznosci() {
        Collection<Aplikacja> aplikacje = menadzer.getAplikacje().values();
        return kolekcjonerZaleznosci.kolekcjonuj(aplikacje);
    }
    
    private Map<String, Set<String>> poprzednikiZaleznosci() {
        // Maps each dependency target to the sorted set of its sources. For example, edges a→b and
        // c→b give {b=[a, c]}. Applications without incoming edges get no key. EndpointPair's
        // source and target exist only for directed graphs.
        return zaleznosci().edges().stream().collect(Collectors.groupingBy(EndpointPair::target, TreeMap::new, Collectors.mapping(EndpointPair::source, Collectors.toCollection(TreeSet::new))));
    }
    
    private Map<String, Set<String>> nastepnikiZaleznosci() {
        // This is the mirror of the map above: each source maps to its sorted targets. Edges a→b
        // and c→b give {a=[b], c=[b]}.
        return zaleznosci().edges().stream().collect(Collectors.groupingBy(EndpointPair::source, TreeMap::new, Collectors.mapping(EndpointPair::target, Collectors.toCollection(TreeSet::new))));
    }
    
}
