/*
 * Spring MVC controller for maintenance actions on the artifact repository and the Tomcat
 * configuration, plus a session flag named "operacje". The repair, cleanup, deletion and
 * verification handlers hand their work to the injected AsyncTaskExecutor and redirect to
 * /spring/aplikacje at once, so the job runs after the response is sent. Console is the only
 * channel that reports progress and outcome, and failures are also logged with their stack trace.
 * All four jobs read the repository base directory from Repozytorium; the verification also reads
 * the conf directory given by Catalina.conf.
 */
package pl.ixranix.tt_manager.web;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.MoreFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.eclipse.aether.util.ChecksumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import pl.ixranix.tt_application.paths.Catalina;
import pl.ixranix.tt_manager.beans.MenadzerBean;
import pl.ixranix.tt_manager.model.Console;
import pl.ixranix.tt_manager.model.menadzer.Aplikacja;
import pl.ixranix.tt_manager.model.repozytorium.Repozytorium;

@Controller
public class OperacjeKontroler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private Repozytorium repozytorium;
    @Autowired
    private Console console;
    @Autowired
    private AsyncTaskExecutor executor;
    @Autowired
    private MenadzerBean menadzerBean;
    @Autowired
    private ServletContext servletContext;
    /**
     * Spring injects a proxy here that resolves to the session of whichever request is running,
     * even though the controller is a singleton.
     */
    @Autowired
    private HttpSession session;

    @RequestMapping("/pokazOperacje")
    public String pokazOperacje() {
        // The flag stays true in this user's session until /ukryjOperacje sets it back to false.
        session.setAttribute("operacje", true);
        return "redirect:/spring/aplikacje";
    }

    @RequestMapping("/ukryjOperacje")
    public String ukryjOperacje() {
        session.setAttribute("operacje", false);
        return "redirect:/spring/aplikacje";
    }

    @RequestMapping("/naprawa")
    public String naprawRepozytorium() {
        // The lambda runs on an executor thread, so it uses only injected beans and never touches
        // the request.
        executor.submit(() -> {
            Path katalogBazowy = Paths.get(repozytorium.getKatalogBazowy());
            // Only artifacts with these suffixes are verified, so checksum files such as .sha1 are
            // never verified themselves.
            Set<String> extensions = ImmutableSet.of(".jar", ".war", ".pom");
            ImmutableMap<String, String> map = ImmutableMap.of("SHA-1", ".sha1", "MD5", ".md5");
            try {
                console.add("Rozpoczęto naprawę repozytorium.");
                // Deletion is deferred until the traversal ends, so the tree is not changed while
                // it is being walked. The set also makes a directory with several bad artifacts
                // appear and be deleted once.
                Set<Path> directories = new HashSet<>();
                for (Path path : MoreFiles.fileTraverser().depthFirstPreOrder(katalogBazowy)) {
                    if (Files.isRegularFile(path)) {
                        // getFileExtension returns the text after the last dot without the dot.
                        // For example, lib-1.0.jar gives ".jar", and a file with no dot gives ".",
                        // which never matches.
                        String extension = "." + MoreFiles.getFileExtension(path);
                        if (extensions.contains(extension)) {
                            Map<String, Object> actual = calc(path, map.keySet());
                            Map<String, Object> expected = read(path, map.values());
                            // the directory is kept if at least one algorithm's checksum matches its file
                            boolean anyMatch = map.entrySet().stream().anyMatch(entry -> Objects.equals(actual.get(entry.getKey()), expected.get(entry.getValue())));
                            // anyMatch is false when neither the SHA-1 nor the MD5 pair agrees.
                            // This includes an artifact with no checksum files at all, because
                            // read then holds exceptions, which never equal a computed value.
                            // Set.add returns false for a directory already queued, so the message
                            // is printed once.
                            if (!anyMatch && directories.add(path.getParent())) {
                                console.add(path.getParent() + " - katalog zostanie usunięty.");
                            }
                        }
                    }
                }
                for (Path path : directories) {
                    // If one deletion throws, the directories after it are left in place and the
                    // catch reports failure.
                    MoreFiles.deleteRecursively(path);
                    console.add(path + " - usunięto katalog.");
                }
                console.add("Zakończono naprawę repozytorium.");
            } catch (Exception e) {
                console.add("Naprawa repozytorium nie powiodła się!");
                logger.error("Naprawa repozytorium nie powiodła się!", e);
            }
        });
        return "redirect:/spring/aplikacje";
    }

    private static Map<String, Object> calc(Path dataFile, Collection<String> algorithms) throws IOException {
        return ChecksumUtils.calc(dataFile.toFile(), algorithms);
    }

    // an unreadable checksum file maps to the exception instead of the checksum
    private static Map<String, Object> read(Path dataFile, Collection<String> extensions) throws IOException {
        return extensions.stream().collect(ImmutableMap.toImmutableMap(Function.identity(), extension -> {
            // The suffix is appended to the full artifact path. For an absolute path,
            // /repo/a/b.jar with ".sha1" resolves to /repo/a/b.jar.sha1.
            Path checksumFile = dataFile.resolve(dataFile + extension);
            try {
                return ChecksumUtils.read(checksumFile.toFile());
            } catch (Exception e) {
                // Returning the exception as a value turns a missing or unreadable checksum into a
                // mismatch, not an error that would abort the repair.
                return e;
            }
        }));
    }

    /**
     * Removes only the pl/ixranix subtree of the repository base; other groups are left in place.
     */
    @RequestMapping("/odchudzanie")
    public String czyszczenieRepozytorium() {
        executor.submit(() -> {
            String katalogBazowy = repozytorium.getKatalogBazowy();
            Path path = Paths.get(katalogBazowy, "pl", "ixranix");
            try {
                console.add("Rozpoczęto oczyszczanie repozytorium.");
                MoreFiles.deleteRecursively(path);
                console.add("Zakończono oczyszczanie repozytorium.");
            } catch (Exception e) {
                console.add("Oczyszczanie repozytorium nie powiodło się!");
                logger.error("Oczyszczanie repozytorium nie powiodło się!", e);
            }
        });
        return "redirect:/spring/aplikacje";
    }

    @RequestMapping("/usuwanie")
    public String usuwanieRepozytorium() {
        executor.submit(() -> {
            String katalogBazowy = repozytorium.getKatalogBazowy();
            // The base directory itself is removed along with everything under it, not only its
            // contents.
            Path path = Paths.get(katalogBazowy);
            try {
                console.add("Rozpoczęto usuwanie repozytorium.");
                MoreFiles.deleteRecursively(path);
                console.add("Zakończono usuwanie repozytorium.");
            } catch (Exception e) {
                console.add("Usuwanie repozytorium nie powiodło się!");
                logger.error("Usuwanie repozytorium nie powiodło się!", e);
            }
        });
        return "redirect:/spring/aplikacje";
    }

    @RequestMapping("/weryfikacja")
    public String weryfikacjaKonfiguracji() {
        executor.submit(() -> {
            try {
                console.add("Rozpoczęto weryfikację konfiguracji.");

                // All four documents come from the same conf directory, and any parse failure
                // aborts the check through the catch.
                Document contextXml = read(Catalina.conf(servletContext).resolve("context.xml"));
                Document serverXml = read(Catalina.conf(servletContext).resolve("server.xml"));
                Document ttManagerXml = read(Catalina.conf(servletContext).resolve("tt_manager.xml"));
                Document tomcatUsersXml = read(Catalina.conf(servletContext).resolve("tomcat-users.xml"));

                // A NODE evaluation yields null when the document has no Manager element.
                Node manager = (Node) compile("/Context/Manager").evaluate(contextXml, XPathConstants.NODE);
                // A string evaluation of a missing attribute yields "", so an absent pathname and
                // an empty one look the same.
                String pathname = compile("/Context/Manager/@pathname").evaluate(contextXml);
                String port = compile("/Server/Service/Connector/@port").evaluate(serverXml);
                // For the Properties XML format, the string value of an entry is its text content.
                String host = compile("/properties/entry[@key='menadzer.host']").evaluate(ttManagerXml);
                String login = compile("/properties/entry[@key='menadzer.login']").evaluate(ttManagerXml);
                String haslo = compile("/properties/entry[@key='menadzer.haslo']").evaluate(ttManagerXml);
                String name = compile("/tomcat-users/user[@username='" + login + "']/@username").evaluate(tomcatUsersXml);
                String password = compile("/tomcat-users/user[@username='" + login + "']/@password").evaluate(tomcatUsersXml);
                String roles = compile("/tomcat-users/user[@username='" + login + "']/@roles").evaluate(tomcatUsersXml);
                String katalogBazowy = compile("/properties/entry[@key='repozytorium.katalogBazowy']").evaluate(ttManagerXml);

                // Splits a roles attribute into a set. For example, "manager-gui, manager-script"
                // gives {manager-gui, manager-script}.
                Set<String> _roles = roles(roles);
                Collection<Aplikacja> aplikacje = menadzerBean.getAplikacje().values();

                // The else-if chain reports only the first failing check, in the order login,
                // password, role, port and then host. An empty application list is read as a sign
                // that the manager host is wrong.
                if (!name.equals(login)) {
                    console.add("- błędny login? (tt_manager.xml, tomcat-users.xml)");
                } else if (!password.equals(haslo)) {
                    console.add("- błędne hasło? (tt_manager.xml, tomcat-users.xml)");
                } else if (!_roles.contains("manager-script")) {
                    console.add("- błędne role? (tomcat-users.xml)");
                } else if (!host.endsWith(":" + port)) {
                    console.add("- błędny port? (tt_manager.xml)");
                } else if (aplikacje.isEmpty()) {
                    console.add("- błędny host? (tt_manager.xml)");
                }

                // This check and the session one below run whatever the outcome of the chain
                // above.
                if (!Files.isDirectory(Paths.get(katalogBazowy))) {
                    console.add("- katalog bazowy nie istnieje! (tt_manager.xml)");
                }

                // The check passes only when context.xml has a Manager element whose pathname is
                // absent or empty.
                if (manager == null || !pathname.equals("")) {
                    console.add("- nie wyłączono utrwalania sesji? (context.xml)");
                }

                console.add("Zakończono weryfikację konfiguracji.");
            } catch (Exception e) {
                console.add("Weryfikacja konfiguracji nie powiodła się!");
                logger.error("Weryfikacja konfiguracji nie powiodła się!", e);
            }
        });
        return "redirect:/spring/aplikacje";
    }

    /**
     * External general and parameter entities and external DTD loading are turned off before
     * parsing, and a new factory is built on each call.
     */
    private Document read(Path path) throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return documentBuilderFactory.newDocumentBuilder().parse(path.toUri().toString());
    }

    /**
     * Every expression gets a fresh XPathFactory, so compiled expressions are never shared between
     * threads.
     */
    private XPathExpression compile(String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().compile(expression);
    }

    private Set<String> roles(String roles) {
        // Entries are trimmed and empty entries are dropped, so "" or "," gives an empty set.
        Splitter splitter = Splitter.on(",").trimResults().omitEmptyStrings();
        return ImmutableSet.copyOf(splitter.split(roles));
    }

}
