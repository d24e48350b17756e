/*
 * Serves the "/indeks" page by filling its model with three true/false flags and returning the
 * "indeks" view. Exceptions from this controller instead render the "exception" view with status
 * 500.
 */
package pl.ixranix.tt_manager.web;

import com.google.common.base.StandardSystemProperty;

import java.util.concurrent.ConcurrentNavigableMap;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

import pl.ixranix.tt_manager.beans.MenadzerBean;
import pl.ixranix.tt_manager.model.repozytorium.Artefakt;

@Controller
public class IndeksKontroler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MenadzerBean menadzerBean;

    @Autowired
    private ServletContext servletContext;

    /**
     * Catches exceptions thrown by this controller's handler methods and exposes the exception to
     * the view under the key "exception".
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ModelAndView handleException(Exception exception) {
        return new ModelAndView("exception", "exception", exception);
    }

    @RequestMapping("/indeks")
    public String wyswietlIndeks(Model model) {
        final ConcurrentNavigableMap<String, Artefakt> aktualizacje = menadzerBean.getAktualizacje();
        final String contextPath = servletContext.getContextPath();
        // The update map is keyed by context path, so an application deployed at "/abc" looks up
        // the key "/abc".
        model.addAttribute("UPDATE_MANAGER", aktualizacje.containsKey(contextPath));
        // This is a plain prefix test, so "1.7.0_80" gives true while "1.8.0_202" gives false.
        model.addAttribute("UPDATE_JAVA", StandardSystemProperty.JAVA_VERSION.value().startsWith("1.7."));
        // A server reporting "Apache Tomcat/7.0.109" gives true, while other containers or Tomcat
        // versions give false.
        model.addAttribute("UPDATE_TOMCAT", servletContext.getServerInfo().startsWith("Apache Tomcat/7."));
        return "indeks";
    }
}
