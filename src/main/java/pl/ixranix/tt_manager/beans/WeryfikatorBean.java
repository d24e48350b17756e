/*
 * Checks a downloaded application's manifest against the running platform before installation. The
 * required Java version is compared with the JVM's java.version, and the required Servlet API
 * version with the container's major.minor version. A missing or empty requirement always passes.
 * An unmet requirement throws an Exception with a message, and the Java message takes precedence
 * when both fail.
 */
package pl.ixranix.tt_manager.beans;

import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;

import java.util.Comparator;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

import pl.ixranix.tt_manager.model.kompilacja.Atrybuty.Nazwa;

/**
 * Weryfikator instalowanych aplikacji.
 */
@Component
public class WeryfikatorBean {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private ServletContext servletContext;

    /**
     * Both checks are evaluated before either exception is thrown, so a failing Servlet check is
     * also logged when Java fails.
     */
    public void zweryfikuj(final Manifest manifest) throws Exception {
        final Attributes atrybuty = manifest.getMainAttributes();
        final String runtime = atrybuty.getValue(Nazwa.RUNTIME_VERSION);
        final String servlet = atrybuty.getValue(Nazwa.SERVLET_VERSION);

        final boolean unsupportedRuntime = !isRuntimeCompatible(runtime);
        final boolean unsupportedServlet = !isServletCompatible(servlet);

        if (unsupportedRuntime) {
            throw new Exception("Aplikacja wymaga nowszej Javy!");
        } else if (unsupportedServlet) {
            throw new Exception("Aplikacja wymaga nowszego Tomcata!");
        }
    }

    /**
     * Weryfikacja wersji uruchomieniowej
     *
     */
    public boolean isRuntimeCompatible(@Nullable final String expectedVersion) {
        if (Strings.isNullOrEmpty(expectedVersion)) {
            return true;
        } else {
            try {
                final String actualVersion = StandardSystemProperty.JAVA_VERSION.value();
                // Compatible when the required version is not above the actual one; for example, a
                // requirement of 1.8 against an actual 17.0.2 compares below it and passes.
                return VERSION_COMPARATOR.compare(expectedVersion, actualVersion) <= 0;
            } catch (NumberFormatException e) {
                logger.error("Błąd weryfikacji wersji JVM", e);
                return false;
            }
        }
    }


    /**
     * Weryfikacja wersji Servlet API
     *
     */
    public boolean isServletCompatible(
            @Nullable final String expectedVersion) {
        if (Strings.isNullOrEmpty(expectedVersion)) {
            return true;
        } else {
            try {
                final int major = servletContext.getMajorVersion();
                final int minor = servletContext.getMinorVersion();
                // For example, a container reporting major 4 and minor 0 gives "4.0", which a
                // requirement of "3.1" satisfies.
                final String actualVersion = major + "." + minor;
                return VERSION_COMPARATOR.compare(expectedVersion, actualVersion) <= 0;
            } catch (NumberFormatException e) {
                logger.error("Błąd weryfikacji wersji Servlet API", e);
                return false;
            }
        }
    }

    /**
     * Both strings are parsed as Maven ComparableVersion and compared in that order. As an
     * instance field it is initialized at construction, before any method can use it.
     */
    private final Comparator<String> VERSION_COMPARATOR = Comparator.comparing(ComparableVersion::new);
}
