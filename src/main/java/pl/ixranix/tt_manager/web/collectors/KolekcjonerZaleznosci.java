/*
 * Builds a directed graph from each application's title to the titles its manifest lists as
 * dependencies. kolekcjonuj walks the applications, adds each title as a node, and adds one edge
 * per name that zaleznosci reads from the manifest's "dependencies" section.
 */
package pl.ixranix.tt_manager.web.collectors;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.ImmutableGraph;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.springframework.stereotype.Component;

import pl.ixranix.tt_manager.model.menadzer.Aplikacja;

@Component
public class KolekcjonerZaleznosci {
    public Graph<String> kolekcjonuj(Collection<Aplikacja> aplikacje) {
        ImmutableGraph.Builder<String> zaleznosci = GraphBuilder.directed().immutable();
        for (Aplikacja aplikacja: aplikacje) {
            Optional<String> nazwa = nazwa(aplikacja);
            // An application without a title is skipped entirely, so its dependencies never reach
            // the graph.
            if (nazwa.isPresent()) {
                zaleznosci.addNode(nazwa.get());
                for (String zaleznosc: zaleznosci(aplikacja)) {
                    // putEdge also adds the target as a node, so a dependency missing from the
                    // input still appears; an application naming itself would fail here, since
                    // Guava graphs reject self-loops by default.
                    zaleznosci.putEdge(nazwa.get(), zaleznosc);
                }
            }
        }
        return zaleznosci.build();
    }

    private Optional<String> nazwa(Aplikacja aplikacja) {
        return Optional.ofNullable(aplikacja.getTytul());
    }

    private Set<String> zaleznosci(Aplikacja aplikacja) {
        ImmutableSortedSet.Builder<String> zaleznosci = ImmutableSortedSet.naturalOrder();
        Manifest manifest = aplikacja.getManifest();
        if (manifest != null) {
            // Entries of the "dependencies" section with value "true" name required applications
            Attributes atrybuty = manifest.getAttributes("dependencies");
            if (atrybuty != null) {
                atrybuty.forEach((klucz, wartosc) -> {
                    // Only the exact value "true" counts, so "TRUE" or "false" are ignored; the
                    // sorted set also drops duplicate names.
                    if (wartosc.toString().equals("true")) {
                        zaleznosci.add(klucz.toString());
                    }
                });
            }
        }
        return zaleznosci.build();
    }
}
