/*
 * Wraps a JAR manifest attribute map so that build attributes can be sorted, compared and used as
 * set or map keys. Identity rests on just three entries: the implementation title, the channel and
 * the implementation version. The version is read as a Maven ComparableVersion, and compareTo,
 * equals and hashCode ignore every other entry.
 */
package pl.ixranix.tt_manager.model.kompilacja;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;

import java.util.Comparator;
import java.util.Objects;
import java.util.jar.Attributes;

import org.apache.maven.artifact.versioning.ComparableVersion;

public class Atrybuty extends Attributes implements Comparable<Atrybuty> {

    /**
     * Extra manifest attribute names used alongside the standard Attributes.Name constants; of
     * these, only IMPLEMENTATION_CHANNEL takes part in ordering and equality here.
     */
    public static class Nazwa extends Attributes.Name {
        public static final Nazwa IMPLEMENTATION_CHANNEL = new Nazwa("Implementation-Channel");
        public static final Nazwa BARRIER_TAG = new Nazwa("Barrier-Tag");
        public static final Nazwa RUNTIME_VERSION = new Nazwa("Runtime-Version");
        public static final Nazwa SERVLET_VERSION = new Nazwa("Servlet-Version");

        public Nazwa(String nazwa) {
            super(nazwa);
        }
    }

    /**
     * In each comparator a missing value sorts before any present one.
     */
    private static final Comparator<String> TITLE_COMPARATOR = Comparator.nullsFirst(Comparator.naturalOrder());
    private static final Comparator<String> CHANNEL_COMPARATOR = Comparator.nullsFirst(Comparator.naturalOrder());
    /**
     * Versions compare by Maven rules, so 1.10 sorts after 1.9, whereas plain string order would
     * put it first.
     */
    private static final Comparator<String> VERSION_COMPARATOR = Comparator.nullsFirst(Comparator.comparing(ComparableVersion::new));

    public Atrybuty() {
    }

    public Atrybuty(Attributes attributes) {
        super(attributes);
    }

    @Override
    public int compareTo(Atrybuty inny) {
        // Orders by title, then channel, then version, consulting each later key only when the
        // earlier ones tie; for equal titles and channels, 2.0 sorts after 2.0-SNAPSHOT.
        return ComparisonChain.start()
                .compare(getValue(Name.IMPLEMENTATION_TITLE), inny.getValue(Name.IMPLEMENTATION_TITLE), TITLE_COMPARATOR)
                .compare(getValue(Nazwa.IMPLEMENTATION_CHANNEL), inny.getValue(Nazwa.IMPLEMENTATION_CHANNEL), CHANNEL_COMPARATOR)
                .compare(getValue(Name.IMPLEMENTATION_VERSION), inny.getValue(Name.IMPLEMENTATION_VERSION), VERSION_COMPARATOR)
                .result();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Atrybuty)) {
            return false;
        }
        Atrybuty inny = ((Atrybuty) o);
        // Versions are wrapped in ComparableVersion before comparing, so strings that Maven treats
        // as the same version, such as 1.0 and 1, make equal objects, matching a compareTo result
        // of zero.
        return Objects.equals(getValue(Name.IMPLEMENTATION_TITLE), inny.getValue(Name.IMPLEMENTATION_TITLE))
                && Objects.equals(getValue(Nazwa.IMPLEMENTATION_CHANNEL), inny.getValue(Nazwa.IMPLEMENTATION_CHANNEL))
                && Objects.equals(getValue(Name.IMPLEMENTATION_VERSION) != null ? new ComparableVersion(getValue(Name.IMPLEMENTATION_VERSION)) : null,
                    inny.getValue(Name.IMPLEMENTATION_VERSION) != null ? new ComparableVersion(inny.getValue(Name.IMPLEMENTATION_VERSION)) : null);
    }

    @Override
    public int hashCode() {
        String title = getValue(Name.IMPLEMENTATION_TITLE);
        String channel = getValue(Nazwa.IMPLEMENTATION_CHANNEL);
        String version = getValue(Name.IMPLEMENTATION_VERSION);
        // Hashes the ComparableVersion rather than the raw string so that objects equal under
        // equals, such as versions 1.0 and 1, also get the same hash.
        return Objects.hash(title, channel, version != null ? new ComparableVersion(version) : null);
    }

    @Override
    public String toString() {
        // Shows the whole underlying map, not only the three entries that define identity.
        return MoreObjects.toStringHelper(this)
                .addValue(map)
                .toString();
    }
}
