/*
 * Gathers the non-null titles of applications or artefacts into immutable multisets, so a title
 * shared by several items is kept once with its count.
 */
package pl.ixranix.tt_manager.web.collectors;

import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.Objects;

import org.springframework.stereotype.Component;

import pl.ixranix.tt_manager.model.menadzer.Aplikacja;
import pl.ixranix.tt_manager.model.repozytorium.Artefakt;

@Component
public class KolekcjonerTytulow {
    public Multiset<String> kolekcjonujAplikacje(Collection<Aplikacja> aplikacje) {
        // Nulls are dropped first because Guava immutable collections reject null elements; titles
        // "a", "a", null give "a" with count 2.
        return aplikacje.stream().map(Aplikacja::getTytul).filter(Objects::nonNull).collect(ImmutableMultiset.toImmutableMultiset());
    }

    public Multiset<String> kolekcjonujArtefakty(Collection<Artefakt> artefakty) {
        return artefakty.stream().map(Artefakt::getTytul).filter(Objects::nonNull).collect(ImmutableMultiset.toImmutableMultiset());
    }
}
