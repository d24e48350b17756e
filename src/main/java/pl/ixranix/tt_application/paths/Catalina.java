package pl.ixranix.tt_application.paths;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;

/**
 * Folders of the Tomcat that the application runs in (its catalina.base).
 */
public class Catalina {

    public static Path conf(ServletContext context) {
        return baza().resolve("conf");
    }

    public static Path logs(ServletContext context) {
        return baza().resolve("logs");
    }

    private static Path baza() {
        return Paths.get(System.getProperty("catalina.base"));
    }
}
