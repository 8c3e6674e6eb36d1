/*
 * Sets the defaults version back to 1 and gives two settings their old defaults and one a user
 * value. It then checks that Config.migrate replaces only the old defaults and raises the version
 * to 6 in a single call.
 */
package fun.zalvelio.continents.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void migrateReplacesOldDefaultsAndKeepsUserValues() {
        Config.DEFAULTS_VERSION.set(1);
        Config.STORM_LIGHTNING_DAMAGE.set(10.0); // the default before version 2
        Config.QUAKE_EVERY_MINUTES.set(50.0);    // the default before version 6
        Config.QUAKE_JITTER_MINUTES.set(12.0);   // changed by the user
        Config.migrate();
        assertEquals(14.0, Config.STORM_LIGHTNING_DAMAGE.get());
        assertEquals(120.0, Config.QUAKE_EVERY_MINUTES.get());
        assertEquals(12.0, Config.QUAKE_JITTER_MINUTES.get());
        // Going from 1 straight to 6 shows migrate applies every later step in one run, not just
        // the next one.
        assertEquals(6, Config.DEFAULTS_VERSION.get());
    }
}
