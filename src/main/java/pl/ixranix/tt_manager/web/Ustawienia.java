/*
 * Holds the automatic download and install switches and an hour window. Each is false or 0 when
 * its property is absent.
 */
package pl.ixranix.tt_manager.web;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Automatic download and installation settings, read from the manager's settings file.
 */
@Component
public class Ustawienia {

    @Value("${ustawienia.autopobieranie:false}")
    private boolean autopobieranie;
    @Value("${ustawienia.autoinstalacja:false}")
    private boolean autoinstalacja;
    /**
     * Hours of the day. AutoInstalatorBeanTest shows the window may cross midnight: with 22 to 6
     * it is active from 22 up to, but not including, 6.
     */
    @Value("${ustawienia.godzinaOd:0}")
    private int godzinaOd;
    @Value("${ustawienia.godzinaDo:0}")
    private int godzinaDo;

    public boolean isAutopobieranie() {
        return autopobieranie;
    }

    public boolean isAutoinstalacja() {
        return autoinstalacja;
    }

    public int getGodzinaOd() {
        return godzinaOd;
    }

    public int getGodzinaDo() {
        return godzinaDo;
    }
}
