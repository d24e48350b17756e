/*
 * Immutable value with one application's context path, state, session count and folder name from
 * the manager's list, plus its manifest.
 */
package pl.ixranix.tt_manager.model.menadzer;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.springframework.lang.Nullable;

/**
 * One line of the list from Tomcat's manager, with the manifest of the application (null where it
 * has none).
 */
public class Aplikacja {

    private final String sciezka;
    private final String stan;
    private final Integer sesje;
    private final String nazwa;
    private final @Nullable Manifest manifest;

    public Aplikacja(String sciezka, String stan, Integer sesje, String nazwa, @Nullable Manifest manifest) {
        this.sciezka = sciezka;
        this.stan = stan;
        this.sesje = sesje;
        this.nazwa = nazwa;
        this.manifest = manifest;
    }

    public String getSciezka() {
        return sciezka;
    }

    public String getStan() {
        return stan;
    }

    public Integer getSesje() {
        return sesje;
    }

    public String getNazwa() {
        return nazwa;
    }

    public @Nullable Manifest getManifest() {
        return manifest;
    }

    /**
     * Reads Implementation-Title from the manifest's main attributes. It is null when there is no
     * manifest and also when the attribute is absent, e.g. for an application listed without a WAR
     * in webapps.
     */
    public @Nullable String getTytul() {
        return manifest != null ? manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE) : null;
    }
}
