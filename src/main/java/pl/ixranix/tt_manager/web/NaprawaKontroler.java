/*
 * Checks a local artifact repository in the background and deletes directories whose release
 * artifacts fail checksum verification. A GET request hands the work to an executor and redirects
 * at once, so the scan runs after the response. For each .jar, .war or .pom file whose path lacks
 * "SNAPSHOT", SHA-1 and MD5 digests are computed and compared with the neighbouring .sha1 and .md5
 * files. A file with no matching digest marks its parent directory, and marked directories are
 * deleted only after the walk ends. Progress goes to the shared console.
 */
package pl.ixranix.tt_manager.web;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.codehaus.plexus.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.aether.util.ChecksumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

import pl.ixranix.tt_manager.model.Console;
import pl.ixranix.tt_manager.model.repozytorium.Repozytorium;

@Controller
public class NaprawaKontroler {

	/**
	 * Errors thrown inside the background task never reach this handler, because the task catches
	 * them itself.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public ModelAndView handleException(Exception exception) {
		return new ModelAndView("exception", "exception", exception);
	}

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private Repozytorium repozytorium;

	@Autowired
	private Console console;

	@Autowired
	private AsyncTaskExecutor executor;

	@RequestMapping(method = RequestMethod.GET, value = "/naprawa")
	public String naprawRepozytorium() {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				Path start = Paths.get(repozytorium.getKatalogBazowy());
				final Set<String> extensions = ImmutableSet.of(".jar", ".war", ".pom");
				// Keys are digest names given to ChecksumUtils.calc, and values are sidecar
				// suffixes given to read, so each entry pairs a computed digest with its expected
				// file.
				final Map<String, String> algorithms = ImmutableMap.of("SHA-1", ".sha1", "MD5", ".md5");
				// A set means a directory holding several bad artifacts is deleted only once, and
				// none is deleted while the walk is still running.
				final Set<Path> directories = Sets.newHashSet();
				try {
					console.add("Rozpoczęto naprawę repozytorium.");
					Files.walkFileTree(start, new SimpleFileVisitor<Path>() {

						@Override
						public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
							String extension = "." + FileUtils.getExtension(path.toString());
							if (extensions.contains(extension) && !path.toString().contains("SNAPSHOT")) {
								final Map<String, Object> actual = ChecksumUtils.calc(path.toFile(), algorithms.keySet());
								final Map<String, Object> expected = read(path.toFile(), algorithms.values());
								Collection<Boolean> equals = Collections2.transform(algorithms.entrySet(), new Function<Map.Entry<String, String>, Boolean>() {
									@Override
									public Boolean apply(Map.Entry<String, String> entry) {
										// If a sidecar file is missing or unreadable, expected
										// holds the IOException, which never equals a digest, so
										// that algorithm counts as a mismatch.
										return Objects.equal(actual.get(entry.getKey()), expected.get(entry.getValue()));
									}
								});
								// the artifact counts as intact if at least one checksum matches
								boolean equal = Iterables.contains(equals, Boolean.TRUE);
								if (!equal) {
									console.add(path.getParent() + " - katalog zostanie usunięty.");
									directories.add(path.getParent());
								}
							}
							return FileVisitResult.CONTINUE;
						}
					});
					for (Path directory : directories) {
						FileUtils.deleteDirectory(directory.toString());
						console.add(directory + " - usunięto katalog.");
					}
					console.add("Zakończono naprawę repozytorium.");
				} catch (Exception e) {
					console.add("Naprawa repozytorium nie powiodła się!");
					logger.error("Naprawa repozytorium nie powiodła się!", e);
				}
			}
		});
		return "redirect:/spring/aplikacje";
	}

	/**
	 * Reads the sidecar named by the data file path plus each suffix, for example "a.jar" plus
	 * ".md5", and keys the result by suffix. A failed read stores the IOException instead of
	 * throwing, so the other suffixes are still read.
	 */
	private static Map<String, Object> read(File dataFile, Collection<String> extensions) {
		Map<String, Object> results = Maps.newLinkedHashMap();
		for (String extension : extensions) {
			File checksumFile = new File(dataFile + extension);
			try {
				results.put(extension, ChecksumUtils.read(checksumFile));
			} catch (IOException e) {
				results.put(extension, e);
			}
		}
		return results;
	}
}
