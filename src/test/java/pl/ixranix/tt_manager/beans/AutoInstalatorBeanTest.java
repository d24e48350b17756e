package pl.ixranix.tt_manager.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import pl.ixranix.tt_manager.web.Ustawienia;

/**
 * Checks the install window across midnight with godzinaOd 22 and godzinaDo 6, both set by
 * reflection without Spring. For a clock fixed at each listed UTC hour, the bean must be active at
 * 22, 23, 0 and 5 and inactive at 21 and 6. So the start hour counts and the end hour does not.
 */
class AutoInstalatorBeanTest {

    @Test
    void oknoGodzinPrzechodziPrzezPolnoc() {
        final Ustawienia ustawienia = new Ustawienia();
        ReflectionTestUtils.setField(ustawienia, "godzinaOd", 22);
        ReflectionTestUtils.setField(ustawienia, "godzinaDo", 6);
        final AutoInstalatorBean autoInstalator = new AutoInstalatorBean();
        ReflectionTestUtils.setField(autoInstalator, "ustawienia", ustawienia);
        final int[][] godziny = {{21, 0}, {22, 1}, {23, 1}, {0, 1}, {5, 1}, {6, 0}};
        for (int[] godzina : godziny) {
            final Instant chwila = Instant.parse("2026-12-17T00:00:00Z").plusSeconds(3600L * godzina[0]);
            ReflectionTestUtils.setField(autoInstalator, "zegar", Clock.fixed(chwila, ZoneOffset.UTC));
            assertEquals(godzina[1] == 1, autoInstalator.isAktywny(), "godzina " + godzina[0]);
        }
    }
}
