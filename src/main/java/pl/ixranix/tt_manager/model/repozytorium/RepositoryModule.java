/*
 * Wires the Guice graph from which a RepositorySystem is built. AetherModule supplies the resolver
 * core, and configure adds the Maven-specific descriptor, version and metadata services. The
 * provider methods then gather the named bindings into the sets the core injects, and a
 * ModelBuilder is supplied for reading descriptors.
 */
package pl.ixranix.tt_manager.model.repozytorium;

import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.util.Set;

import org.apache.maven.model.building.DefaultModelBuilderFactory;
import org.apache.maven.model.building.ModelBuilder;
import org.apache.maven.repository.internal.DefaultArtifactDescriptorReader;
import org.apache.maven.repository.internal.DefaultVersionRangeResolver;
import org.apache.maven.repository.internal.DefaultVersionResolver;
import org.apache.maven.repository.internal.SnapshotMetadataGeneratorFactory;
import org.apache.maven.repository.internal.VersionsMetadataGeneratorFactory;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.impl.ArtifactDescriptorReader;
import org.eclipse.aether.impl.MetadataGeneratorFactory;
import org.eclipse.aether.impl.VersionRangeResolver;
import org.eclipse.aether.impl.VersionResolver;
import org.eclipse.aether.impl.guice.AetherModule;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.http.HttpTransporterFactory;

/**
 * Guice module of the RepositorySystem: the resolver, Maven's descriptor and version handling, the
 * basic connector and the HTTP transporter.
 */
public class RepositoryModule extends AbstractModule {

    @Override
    protected void configure() {
        install(new AetherModule());
        bind(ArtifactDescriptorReader.class).to(DefaultArtifactDescriptorReader.class).in(Singleton.class);
        bind(VersionResolver.class).to(DefaultVersionResolver.class).in(Singleton.class);
        bind(VersionRangeResolver.class).to(DefaultVersionRangeResolver.class).in(Singleton.class);
        // The two metadata generator factories share one interface, so names keep the bindings
        // apart until metadataGeneratorFactories joins them.
        bind(MetadataGeneratorFactory.class).annotatedWith(Names.named("snapshot")).to(SnapshotMetadataGeneratorFactory.class).in(Singleton.class);
        bind(MetadataGeneratorFactory.class).annotatedWith(Names.named("versions")).to(VersionsMetadataGeneratorFactory.class).in(Singleton.class);
        // These two bindings are unscoped, but the singleton set providers request each one once,
        // so each set holds a single instance.
        bind(RepositoryConnectorFactory.class).annotatedWith(Names.named("basic")).to(BasicRepositoryConnectorFactory.class);
        bind(TransporterFactory.class).annotatedWith(Names.named("http")).to(HttpTransporterFactory.class);
    }

    @Provides
    @Singleton
    Set<MetadataGeneratorFactory> metadataGeneratorFactories(@Named("snapshot") MetadataGeneratorFactory snapshot, @Named("versions") MetadataGeneratorFactory versions) {
        return ImmutableSet.of(snapshot, versions);
    }

    @Provides
    @Singleton
    Set<RepositoryConnectorFactory> repositoryConnectorFactories(@Named("basic") RepositoryConnectorFactory basic) {
        // Only the basic connector is offered, so every remote repository is reached through it.
        return ImmutableSet.of(basic);
    }

    @Provides
    @Singleton
    Set<TransporterFactory> transporterFactories(@Named("http") TransporterFactory http) {
        // With only the HTTP transporter, remote repositories must use http or https URLs.
        return ImmutableSet.of(http);
    }

    @Provides
    @Singleton
    ModelBuilder modelBuilder() {
        // Built by DefaultModelBuilderFactory rather than bound through Guice, and shared as a
        // singleton. DefaultArtifactDescriptorReader uses it to build POM models.
        return new DefaultModelBuilderFactory().newInstance();
    }
}
