/*
 * Renders a manifest attribute map as text, one key=value line per entry, sorted by key name in
 * natural string order.
 */
package pl.ixranix.tt_manager.web.printers;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSortedMap;

import java.util.NavigableMap;

import org.springframework.stereotype.Component;

import pl.ixranix.tt_manager.model.kompilacja.Atrybuty;

@Component
public class DrukarzAtrybutow {

    public String drukuj(Atrybuty atrybuty) {
        return Joiner.on("\n").withKeyValueSeparator("=").join(mapa(atrybuty));
    }

    /**
     * Converts names and values to strings and sorts them by name; with no entries the map is
     * empty and drukuj returns an empty string.
     */
    private NavigableMap<String, String> mapa(Atrybuty atrybuty) {
        ImmutableSortedMap.Builder<String, String> mapa = ImmutableSortedMap.naturalOrder();
        atrybuty.forEach((klucz, wartosc) -> mapa.put(klucz.toString(), wartosc.toString()));
        return mapa.build();
    }
}
