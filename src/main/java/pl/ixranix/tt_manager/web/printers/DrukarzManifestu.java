/*
 * Renders a manifest as text: main attributes as "key: value" lines, a blank line, then each
 * listed section present, headed by "Name:" and closed by a blank line.
 */
package pl.ixranix.tt_manager.web.printers;

import com.google.common.collect.ImmutableSet;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.springframework.stereotype.Component;

@Component
public class DrukarzManifestu {
    private final ImmutableSet<String> SEKCJE = ImmutableSet.of("dependencies");

    public String drukuj(Manifest manifest) {
        StringBuilder wydruk = new StringBuilder();
        manifest.getMainAttributes().forEach((klucz, wartosc) -> wydruk.append(klucz + ": " + wartosc + "\n"));
        wydruk.append("\n");
        for (String sekcja: SEKCJE) {
            Attributes atrybuty = manifest.getAttributes(sekcja);
            // Without a "dependencies" section the output is just the main attributes and one
            // blank line.
            if (atrybuty != null) {
                wydruk.append("Name: " + sekcja + "\n");
                atrybuty.forEach((klucz, wartosc) -> wydruk.append(klucz + ": " + wartosc + "\n"));
                wydruk.append("\n");
            }
        }
        return wydruk.toString();
    }
}
