/*
 * Immutable key for an application in the repository. The constructor turns nulls into "", so
 * equals and hashCode always work on three non-null strings.
 */
package pl.ixranix.tt_manager.model.repozytorium;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * Title, channel and version of an application in the repository. A missing value is kept as "".
 */
public class Artefakt {

    private final String tytul;
    private final String kanal;
    private final String wersja;

    public Artefakt(String tytul, String kanal, String wersja) {
        this.tytul = Strings.nullToEmpty(tytul);
        this.kanal = Strings.nullToEmpty(kanal);
        this.wersja = Strings.nullToEmpty(wersja);
    }

    public String getTytul() {
        return tytul;
    }

    public String getKanal() {
        return kanal;
    }

    public String getWersja() {
        return wersja;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Artefakt)) {
            return false;
        }
        final Artefakt inny = (Artefakt) o;
        // All three fields must match, so ("sklep","stabilny","") is not equal to
        // ("sklep","stabilny","1.10"). hashCode uses the same three fields to stay consistent with
        // equals.
        return tytul.equals(inny.tytul) && kanal.equals(inny.kanal) && wersja.equals(inny.wersja);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tytul, kanal, wersja);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tytul", tytul)
                .add("kanal", kanal)
                .add("wersja", wersja)
                .toString();
    }
}
