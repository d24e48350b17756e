/*
 * Looks up, downloads and repacks war artifacts held in a Maven-layout repository served over
 * HTTP. Small text files under the channels directory (runtime version, servlet version, channel
 * and title indexes) are read through readLines, and the getters that return them are marked
 * cacheable until odswiez clears them. znajdz picks the highest version of a title in a channel's
 * remote repository. pobierz starts a background task that resolves the war and its compile-scope
 * dependencies, copies the war's manifest into a shared Manifest, and writes one combined war to a
 * temporary file. host, sciezka and katalogBazowy must be set before any of these calls, because
 * every URL and the local repository are built from them.
 */
package pl.ixranix.tt_manager.model.repozytorium;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.google.common.io.MoreFiles;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.Deflater;

import org.apache.http.client.fluent.Request;
import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyFilter;
import org.eclipse.aether.metadata.Metadata;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.resolution.ArtifactDescriptorPolicy;
import org.eclipse.aether.resolution.ArtifactDescriptorPolicyRequest;
import org.eclipse.aether.resolution.ArtifactDescriptorRequest;
import org.eclipse.aether.resolution.ArtifactDescriptorResult;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.resolution.ResolutionErrorPolicy;
import org.eclipse.aether.resolution.ResolutionErrorPolicyRequest;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.util.filter.ScopeDependencyFilter;
import org.eclipse.aether.version.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.task.AsyncTaskExecutor;

public class Repozytorium {
    
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Group id put into every artifact coordinate built by znajdz and pobierz.
     */
    private static final String grupa = "pl.ixranix";
    
    /**
     * Extension part of every coordinate, so only war artifacts are ever resolved as the root.
     */
    private static final String typ = "war";
    
    /**
     * host and sciezka are joined with no separator added, so any slash between them must already
     * be in one of the values.
     */
    private @MonotonicNonNull String host;
    
    private @MonotonicNonNull String sciezka;
    
    /**
     * Directory of the local Maven repository; it is read once, when getLocalRepository first
     * builds the LocalRepository.
     */
    private @MonotonicNonNull String katalogBazowy;
    
    @Autowired
    private AsyncTaskExecutor executor;
    
    @Autowired
    private RepositoryListener repositoryListener;
    
    @Autowired
    private TransferListener transferListener;
    
    // pamięć operacyjna
    private RepositorySystem repositorySystem = null;
    private LocalRepository localRepository = null;
    /**
     * One RemoteRepository per channel name, built on first request by getRemoteRepository.
     */
    private Map<String, RemoteRepository> remoteRepositories = new ConcurrentHashMap<>();
    
    @CacheEvict(
            cacheNames = {
                "srodowisko",
                "kontener",
                "kanaly",
                "tytuly",
                "artefakty"
            },
            allEntries = true
    )
    public void odswiez() {}
    
    @Cacheable(value = "srodowisko")
    public String getSrodowisko() {
        // Returns the first non-empty line, or "" when the file is empty or the request failed,
        // since readLines returns an empty list on IOException.
        return readLines(getHost() + getSciezka() + "/channels/runtime.version").stream().findFirst().orElse("");
    }
    
    @Cacheable(value = "kontener")
    public String getKontener() {
        return readLines(getHost() + getSciezka() + "/channels/servlet.version").stream().findFirst().orElse("");
    }
    
    @Cacheable(value = "kanaly")
    public List<String[]> getKanaly() {
        // Each line is split into at most three fields, e.g. "a;b;c;d" gives ["a", "b", "c;d"]; a
        // line with fewer semicolons gives a shorter array.
        return split(readLines(getHost() + getSciezka() + "/channels/channels.index"), 3);
    }
    
    @Cacheable(value = "tytuly")
    public List<String[]> getTytuly() {
        return split(readLines(getHost() + getSciezka() + "/channels/titles.index"), 3);
    }
    
    @Cacheable(value = "artefakty")
    public Artefakt znajdz(Artefakt artefakt) {
        final String kanal = artefakt.getKanal();
        final String tytul = artefakt.getTytul();
        final String wersja = artefakt.getWersja();
        // An empty version means any version from 0 upward; otherwise the range holds exactly that
        // version, e.g. "1.2" becomes "[1.2]".
        final String zakres = wersja.isEmpty() ? "[0,)" : "[" + wersja + "]";
        // Coordinates are group:artifact:extension:version, e.g. "pl.ixranix:app:war:[0,)".
        final Artifact artifact = new DefaultArtifact(grupa + ":" + tytul + ":" + typ + ":" + zakres);
        final RepositorySystemSession session = getSession();
        final RepositorySystem repositorySystem = getRepositorySystem();
        final RemoteRepository remoteRepository = getRemoteRepository(kanal);
        
        final VersionRangeRequest rangeRequest = new VersionRangeRequest();
        rangeRequest.setArtifact(artifact);
        rangeRequest.addRepository(remoteRepository);
        
        try {
            final VersionRangeResult rangeResult = repositorySystem.resolveVersionRange(session, rangeRequest);
            // The highest version among those the channel repository lists in the range; null when
            // none match, and then null is returned.
            final Version version = rangeResult.getHighestVersion();
            if (version == null) {
                return null;
            }
            return new Artefakt(tytul, kanal, version.toString());
        } catch(Exception e) {
            logger.warn("Wyszukiwanie nie powiodło się!", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns at once: the Manifest and temp file handed to Transfer are empty until the submitted
     * task completes, so readers must wait on its future first.
     */
    public Transfer pobierz(Artefakt artefakt) {
        try {
            final Manifest manifest = new Manifest();
            // The temp file is created here, on the caller's thread; a failure here is caught
            // below, while failures inside the task surface only through the future.
            final Path plik = Files.createTempFile("tmp", ".war");
            final Callable<Void> zadanie = () -> {
                final String tytul = artefakt.getTytul();
                final String kanal = artefakt.getKanal();
                final String wersja = artefakt.getWersja();
                // The version is used as written, not as a range, so it should be a concrete
                // version such as one returned by znajdz.
                final Artifact artifact = new DefaultArtifact(String.format("%s:%s:%s:%s", grupa, tytul, typ, wersja));
                final RepositorySystemSession session = getSession();
                final RepositorySystem repositorySystem = getRepositorySystem();
                final RemoteRepository remoteRepository = getRemoteRepository(kanal);

                final ArtifactRequest artifactRequest = new ArtifactRequest();
                artifactRequest.setArtifact(artifact);
                artifactRequest.addRepository(remoteRepository);

                final ArtifactResult resolveResult = repositorySystem.resolveArtifact(session, artifactRequest);
                final Artifact resolvedArtifact = resolveResult.getArtifact();

                final ArtifactDescriptorRequest descriptorRequest = new ArtifactDescriptorRequest();
                descriptorRequest.setArtifact(resolvedArtifact);
                descriptorRequest.addRepository(remoteRepository);

                // With the session's IGNORE_MISSING descriptor policy, a missing descriptor gives
                // an empty dependency list instead of an error.
                final ArtifactDescriptorResult resolvedDescriptor = repositorySystem.readArtifactDescriptor(session, descriptorRequest);

                final List<Dependency> dependencies = resolvedDescriptor.getDependencies();
                final List<RemoteRepository> repositories = resolvedDescriptor.getRepositories();

                final CollectRequest collectRequest = new CollectRequest();
                // Only the direct dependencies whose scope is exactly "compile" become roots of
                // the collection.
                collectRequest.setDependencies(dependencies.stream().filter(d -> d.getScope().equals("compile")).collect(ImmutableList.toImmutableList()));
                collectRequest.setRepositories(repositories);

                // zachowaj tylko zależności o zasięgu "compile"
                final Set<String> includedDependencies = ImmutableSet.of("compile");

                // This filter applies to the whole resolved graph, so transitive dependencies of
                // other scopes are dropped as well; no scopes are explicitly excluded.
                final DependencyFilter dependencyFilter = new ScopeDependencyFilter(includedDependencies, null);
                final DependencyRequest dependencyRequest = new DependencyRequest(collectRequest, dependencyFilter);
                
                // Collection uses the repositories taken from the descriptor result.
                final DependencyResult resolvedDependencies = repositorySystem.resolveDependencies(session, dependencyRequest);

                final List<ArtifactResult> resolvedArtifacts = resolvedDependencies.getArtifactResults();

                final Path rootFile = resolvedArtifact.getFile().toPath();
                // Local file of each resolved dependency, in the order returned by the resolver.
                final List<Path> dependenciesFiles = resolvedArtifacts.stream().map(input -> input.getArtifact().getFile().toPath()).collect(ImmutableList.toImmutableList());
                
                // Fills the shared Manifest from the downloaded war before the combined war is
                // written.
                refill(rootFile, manifest);
                
                // The war goes first because repack treats the first path as the archive to copy
                // and the rest as libraries.
                repack(FluentIterable.of(rootFile).append(dependenciesFiles), plik);
                
                return null;
            };
            // The future from the executor is what signals completion of the manifest and file
            // contents.
            return new Transfer(artefakt, manifest, plik, executor.submit(zadanie));
        } catch (Exception e) {
            logger.warn("Rozpoczęcie pobierania nie powiodło się!", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Copies main attributes and every named section from the jar's manifest into the given one,
     * creating missing sections and overwriting keys that already exist.
     */
    private void refill(Path plik, Manifest manifest) throws IOException {
        try (final JarFile _jar = new JarFile(plik.toFile())) {
            final Manifest _manifest = _jar.getManifest();
            manifest.getMainAttributes().putAll(_manifest.getMainAttributes());
            for (final String section : _manifest.getEntries().keySet()) {
                manifest.getEntries().computeIfAbsent(section, name -> new Attributes());
                manifest.getEntries().get(section).putAll(_manifest.getEntries().get(section));
            }
        }
    }
    
    /**
     * First path is the base archive, the remaining ones are jars added under WEB-INF/lib; returns
     * the output path it was given.
     */
    private Path repack(Iterable<Path> artifactFiles, Path plik) throws IOException {
        final Path rootFile = FluentIterable.from(artifactFiles).get(0);
        final Iterable<Path> dependencies = FluentIterable.from(artifactFiles).skip(1);
        try (final JarOutputStream outputStream = new JarOutputStream(Files.newOutputStream(plik))) {
            final Set<String> jarEntries = new HashSet<>();
            // Entries copied from the base war are compressed at the default level.
            outputStream.setLevel(Deflater.DEFAULT_COMPRESSION);
            try (JarFile rootJarFile = new JarFile(rootFile.toFile())) {
                for (final JarEntry jarEntry : Collections.list(rootJarFile.entries())) {
                    // A fresh entry is made from the name alone, so only names and contents are
                    // carried over; each name is recorded to prevent duplicates later.
                    outputStream.putNextEntry(new JarEntry(jarEntry.getName()));
                    try (final InputStream entryStream = rootJarFile.getInputStream(jarEntry)) {
                        ByteStreams.copy(entryStream, outputStream);
                    }
                    outputStream.closeEntry();
                    jarEntries.add(jarEntry.getName());
                }
            }
            // The level change applies only to entries written after this point, so dependency
            // jars are stored uncompressed.
            outputStream.setLevel(Deflater.NO_COMPRESSION);
            for (final Path dependency : dependencies) {
                // Dependencies whose file extension is not jar are skipped.
                if (MoreFiles.getFileExtension(dependency).equals("jar")) {
                    // add returns false for a name already present, either from the base war or an
                    // earlier dependency, so the first copy wins, e.g. a WEB-INF/lib/x.jar inside
                    // the war keeps a resolved x.jar out.
                    if (jarEntries.add("WEB-INF/lib/" + dependency.getFileName())) {
                        outputStream.putNextEntry(new JarEntry("WEB-INF/lib/" + dependency.getFileName()));
                        Files.copy(dependency, outputStream);
                        outputStream.closeEntry();
                    }
                }
            }
        }
        return plik;
    }
    
    private List<String> readLines(String url) {
        try {
            // Reads the whole body as UTF-8; with this fluent API a status of 300 or above makes
            // returnContent throw, which ends in the empty-list branch.
            final String response = Request.Get(url).execute().returnContent().asString(StandardCharsets.UTF_8);
            // Splits on "\n" only, dropping empty lines; with CRLF endings a trailing "\r" stays
            // on each line.
            return Splitter.on("\n").omitEmptyStrings().splitToList(response);
        } catch (IOException e) {
            logger.error("Pobieranie nie powiodło się!", e);
            return ImmutableList.of();
        }
    }
    
    private List<String[]> split(List<String> lines, int limit) {
        // limit is passed to String.split, so the last field keeps any remaining semicolons.
        return lines.stream().map(input -> input.split(";", limit)).collect(ImmutableList.toImmutableList());
    }
    
    private RepositorySystem getRepositorySystem() {
        if (repositorySystem == null) {
            // The Guice injector is built from RepositoryModule only once, on the first call.
            final Injector injector = Guice.createInjector(new RepositoryModule());
            repositorySystem = injector.getInstance(RepositorySystem.class);
        }
        return repositorySystem;
    }
    
    private LocalRepository getLocalRepository() {
        if (localRepository == null) {
            localRepository = new LocalRepository(getKatalogBazowy());
        }
        return localRepository;
    }
    
    private Map<String, RemoteRepository> getRemoteRepositories() {
        return remoteRepositories;
    }
    
    private RemoteRepository getRemoteRepository(String kanal) {
        if (!getRemoteRepositories().containsKey(kanal)) {
            // Repository id is the channel name and its URL is the channel's subdirectory under
            // host and sciezka.
            RemoteRepository.Builder builder = new RemoteRepository.Builder(kanal, "default", getHost() + getSciezka() + "/channels/" + kanal);
            // Releases are enabled, checked for updates on every request, and a checksum mismatch
            // fails the download.
            builder.setReleasePolicy(new RepositoryPolicy(true, "always", RepositoryPolicy.CHECKSUM_POLICY_FAIL));
            getRemoteRepositories().put(kanal, builder.build());
        }
        return getRemoteRepositories().get(kanal);
    }
    
    private RepositorySystemSession getSession() {
        // Each call builds a new session; only the repository system and the local repository are
        // reused between calls.
        final DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
        session.setLocalRepositoryManager(getRepositorySystem().newLocalRepositoryManager(session, getLocalRepository()));
        session.setRepositoryListener(repositoryListener);
        session.setTransferListener(transferListener);
        session.setArtifactDescriptorPolicy(new ArtifactDescriptorPolicy() {
            @Override
            public int getPolicy(RepositorySystemSession session, ArtifactDescriptorPolicyRequest request) {
                // Missing artifact descriptors are ignored for every request.
                return ArtifactDescriptorPolicy.IGNORE_MISSING;
            }
        });
        // CACHE_DISABLED means failed metadata and artifact lookups are not recorded in the local
        // repository, so a version or file missing now is looked up again on the next request.
        session.setResolutionErrorPolicy(new ResolutionErrorPolicy() {
            @Override
            public int getMetadataPolicy(RepositorySystemSession session, ResolutionErrorPolicyRequest<Metadata> request) {
                return ResolutionErrorPolicy.CACHE_DISABLED;
            }
            @Override
            public int getArtifactPolicy(RepositorySystemSession session, ResolutionErrorPolicyRequest<Artifact> request) {
                return ResolutionErrorPolicy.CACHE_DISABLED;
            }
        });
        return session;
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(@NonNull String host) {
        // checkNotNull throws NullPointerException on null, so the field is never set to null.
        this.host = Preconditions.checkNotNull(host);
    }
    
    public String getSciezka() {
        return sciezka;
    }
    
    public void setSciezka(@NonNull String sciezka) {
        this.sciezka = Preconditions.checkNotNull(sciezka);
    }
    
    public String getKatalogBazowy() {
        return katalogBazowy;
    }
    
    public void setKatalogBazowy(@NonNull String katalogBazowy) {
        this.katalogBazowy = Preconditions.checkNotNull(katalogBazowy);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("host", host)
                .add("sciezka", sciezka)
                .toString();
    }
    
}
