/*
 * Renders the potwierdzenie view; requests without a sciezka parameter are rejected, because
 * @RequestParam makes it required by default.
 */
package pl.ixranix.tt_manager.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PotwierdzenieKontroler {

    @RequestMapping("/potwierdzenie")
    public String wyswietl(@RequestParam("sciezka") String sciezka) throws Exception {
        return "potwierdzenie";
    }
}
