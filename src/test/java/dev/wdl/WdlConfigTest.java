/*
 * Checks WdlConfig's clamping, its schematic block limit, and loading config/wdl.json when the
 * file is broken. sanitized edits the instance in place and returns it. The load test clears the
 * private static instance by reflection so get() reads the file again, and afterwards it restores
 * both the instance and the file.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WdlConfigTest extends PlayTest {
    @Test
    void sanitizedClampsEveryRange() {
        WdlConfig low = new WdlConfig();
        low.detailRadius = 1; low.fov3d = 0; low.lookSensitivity = 0; low.lightStrength = 0;
        low.cloudMode = -1; low.schematicVersion = 1; low.maxSchematicBlocks = -5;
        assertSame(low, low.sanitized());
        // Lower bounds are detail radius 48, FOV 30, sensitivity 0.25 and light 0.1. Cloud mode
        // stops at 0 and a negative block limit becomes 0.
        assertArrayEquals(new double[] {48, 30, 0.25, 0.1},
                new double[] {low.detailRadius, low.fov3d, low.lookSensitivity, low.lightStrength});
        assertEquals(0, low.cloudMode);
        // Version 1 becomes 2, and version 4 below also becomes 2 rather than 3, so a value
        // outside 2..3 is replaced instead of clamped.
        assertEquals(2, low.schematicVersion);
        assertEquals(0, low.maxSchematicBlocks);

        WdlConfig high = new WdlConfig();
        high.detailRadius = 5000; high.fov3d = 170; high.lookSensitivity = 9; high.lightStrength = 4;
        high.cloudMode = 7; high.schematicVersion = 4;
        high.sanitized();
        // Upper bounds are 1024, 110, 3 and 1, and cloud mode stops at 2.
        assertArrayEquals(new double[] {1024, 110, 3, 1},
                new double[] {high.detailRadius, high.fov3d, high.lookSensitivity, high.lightStrength});
        assertEquals(2, high.cloudMode);
        assertEquals(2, high.schematicVersion);

        WdlConfig inside = new WdlConfig();
        inside.detailRadius = 300; inside.fov3d = 95; inside.lookSensitivity = 2.5; inside.lightStrength = 0.3;
        inside.cloudMode = 1; inside.schematicVersion = 3; inside.maxSchematicBlocks = 77;
        inside.sanitized();
        // Values inside every range stay unchanged, including schematic version 3.
        assertArrayEquals(new double[] {300, 95, 2.5, 0.3},
                new double[] {inside.detailRadius, inside.fov3d, inside.lookSensitivity, inside.lightStrength});
        assertEquals(1, inside.cloudMode);
        assertEquals(3, inside.schematicVersion);
        assertEquals(77, inside.maxSchematicBlocks);
    }

    @Test
    void schematicBlockLimitHonoursSettingElseHeapWithinBounds() {
        WdlConfig c = new WdlConfig();
        long auto = c.schematicBlockLimit();
        // With the default setting the limit lies between 8 and 192 million blocks, while an
        // explicit value is returned as is.
        assertTrue(auto >= 8_000_000L && auto <= 192_000_000L, "auto limit " + auto);
        c.maxSchematicBlocks = 1234;
        assertEquals(1234, c.schematicBlockLimit());
    }

    @Test
    void unreadableConfigFallsBackToDefaultsAndStaysUntouched() throws Exception {
        Path file = GAME.resolve("config/wdl.json");
        Field inst = WdlConfig.class.getDeclaredField("instance");
        inst.setAccessible(true);
        Object original = inst.get(null);
        String saved = Files.readString(file);
        try {
            // Both malformed JSON and an empty file must give a fresh instance whose public
            // non-static fields all equal the defaults.
            for (String text : new String[] {"{\"fov3d\": 75, oops ]]", ""}) {
                Files.writeString(file, text);
                inst.set(null, null);
                WdlConfig loaded = WdlConfig.get();
                assertNotSame(original, loaded);
                for (Field f : WdlConfig.class.getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        assertEquals(f.get(new WdlConfig()), f.get(loaded), f.getName() + " for '" + text + "'");
                    }
                }
                // Loading must leave a file it could not read unchanged.
                assertEquals(text, Files.readString(file));
            }
            // A readable hand-edited file is clamped on load.
            Files.writeString(file, "{\"fov3d\": 500, \"cloudMode\": -3}");
            inst.set(null, null);
            // 500 clamps to the FOV maximum of 110, and -3 clamps to cloud mode 0.
            assertEquals(110, WdlConfig.get().fov3d);
            assertEquals(0, WdlConfig.get().cloudMode);
        } finally {
            // Restores the instance other tests use and the original file text.
            inst.set(null, original);
            Files.writeString(file, saved);
        }
    }
}
