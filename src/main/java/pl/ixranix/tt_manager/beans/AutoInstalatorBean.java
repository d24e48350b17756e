/*
 * Once a minute, and only inside the configured hour window, goes through the applications the
 * manager bean holds and, for each path without a recorded exception, asks that bean to start a
 * download and, when no sessions are open, to install. Each of the two steps has its own settings
 * flag. The manager bean decides for itself whether there is anything to download or a finished
 * transfer to install, so repeated calls on later runs do nothing when there is no work.
 */
package pl.ixranix.tt_manager.beans;

import com.google.common.collect.Sets;

import java.time.Clock;
import java.time.LocalTime;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pl.ixranix.tt_manager.model.menadzer.Aplikacja;
import pl.ixranix.tt_manager.web.Ustawienia;

@Component
public class AutoInstalatorBean {

    @Autowired
    private Clock zegar;
    @Autowired
    private Ustawienia ustawienia;
    @Autowired
    private MenadzerBean menadzerBean;

    @Scheduled(fixedDelayString = "PT1M")
    public void instaluj() {
        if (isAktywny()) {
            final Map<String, Aplikacja> aplikacje = menadzerBean.getAplikacje();
            final Map<String, Throwable> wyjatki = menadzerBean.getWyjatki();
            // Sets.difference is a live view over both key sets, so paths that fail during this
            // loop can drop out of it before they are reached.
            for (String sciezka : Sets.difference(aplikacje.keySet(), wyjatki.keySet())) {
                final Aplikacja aplikacja = aplikacje.get(sciezka);
                if (ustawienia.isAutopobieranie()) {
                    menadzerBean.rozpocznijTransfer(sciezka);
                }
                // An install is started only when the application reports zero sessions, so users
                // with open sessions are not interrupted.
                if (ustawienia.isAutoinstalacja() && aplikacja.getSesje().intValue() == 0) {
                    menadzerBean.zainstaluj(sciezka);
                }
            }

        }
    }

    public boolean isAktywny() {
        final int godzina = LocalTime.now(zegar).getHour();
        final int godzinaOd = ustawienia.getGodzinaOd();
        final int godzinaDo = ustawienia.getGodzinaDo();
        // When the window wraps past midnight, for example from 22 to 6, hour 23 and hour 5 are
        // active and hour 6 is not. When from equals to, the first branch needs from <= h < from,
        // so the window is never active.
        return godzinaOd <= godzinaDo ? godzinaOd <= godzina && godzina < godzinaDo : godzina < godzinaDo || godzina >= godzinaOd;
    }

}
