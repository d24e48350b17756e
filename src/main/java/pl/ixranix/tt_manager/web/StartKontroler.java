/*
 * Fills the start page model with three boolean update flags and renders the start view. The
 * manager flag comes from MenadzerBean.sprawdzAktualizacje, given this web application's context
 * path. The Tomcat and Java flags are set when WeryfikatorBean finds the repository's container or
 * runtime incompatible.
 */
package pl.ixranix.tt_manager.web;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.ixranix.tt_manager.beans.MenadzerBean;
import pl.ixranix.tt_manager.beans.WeryfikatorBean;
import pl.ixranix.tt_manager.model.repozytorium.Repozytorium;

@Controller
public class StartKontroler {

    @Autowired
    private MenadzerBean menadzerBean;
    @Autowired
    private WeryfikatorBean weryfikatorBean;
    @Autowired
    private Repozytorium repozytorium;
    @Autowired
    private ServletContext servletContext;

    @RequestMapping("/start")
    public String wyswietlStart(Model model) {
        model.addAttribute("UPDATE_MANAGER", updateManager());
        model.addAttribute("UPDATE_TOMCAT", updateTomcat());
        model.addAttribute("UPDATE_JAVA", updateJava());
        return "start";
    }

    private boolean updateManager() {
        // The check is driven by the context path under which this application is deployed.
        return menadzerBean.sprawdzAktualizacje(servletContext.getContextPath());
    }

    private boolean updateTomcat() {
        // The result is inverted, so true means the container is not servlet compatible and an
        // update is suggested.
        return !weryfikatorBean.isServletCompatible(repozytorium.getKontener());
    }

    private boolean updateJava() {
        // As with Tomcat, true means the runtime failed the compatibility check.
        return !weryfikatorBean.isRuntimeCompatible(repozytorium.getSrodowisko());
    }
}
