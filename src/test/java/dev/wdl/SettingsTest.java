package dev.wdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The settings screen, opened by command and from the map: every change lands in config/wdl.json. */
class SettingsTest extends PlayTest {

    @Test
    void everyControlSavesItsSettingAtOnce() throws Exception {
        play("/wdl settings");
        assertInstanceOf(WdlSettingsScreen.class, mc().screen);
        click("Auto-download");
        // The config file already holds the change; no Done or close is needed.
        assertTrue(config().contains("\"autoSave\": false"));
        assertEquals("Auto-download: OFF", label("Auto-download"));
        click("Clouds");
        click("Schematic");
        assertEquals(1, WdlConfig.get().cloudMode);
        assertTrue(config().contains("\"schematicVersion\": 3"));
        assertEquals("Schematic: Sponge v3", label("Schematic"));
        // The FOV slider pressed at its left end, then dragged to the middle: 70 degrees.
        int[] fov = bounds(widget("FOV"));
        // Pressing at the left end gives the slider's minimum, 30.
        play("press " + (fov[0] + 1) + " " + (fov[1] + 5));
        assertEquals(30.0, WdlConfig.get().fov3d);
        // The middle of the 30..110 range is 30 + 80 / 2 = 70.
        play("drag " + (fov[0] + fov[2] / 2) + " " + (fov[1] + 5), "release " + (fov[0] + fov[2] / 2) + " " + (fov[1] + 5));
        assertEquals(70.0, WdlConfig.get().fov3d);
        assertTrue(config().contains("\"fov3d\": 70.0"));
        assertEquals("FOV 70°", label("FOV"));

        // The finally block puts the map key back on M, because other tests open the map with "key
        // M".
        try {
            click("Map key");
            play("key K");
            assertEquals("Map key: K", label("Map key"));
            // A rebinding is stored in options.txt under the mapping's name, not in wdl.json.
            assertTrue(Files.readString(GAME.resolve("options.txt")).contains("key_key.wdl.open_map:key.keyboard.k"));
            click("Save folder");
            // Escape closes the screen opened by command and leaves no screen, but the typed
            // folder is still saved.
            play("type /tmp/my worlds", "key ESCAPE");
            assertNull(mc().screen);
            assertTrue(config().contains("\"saveDirectory\": \"/tmp/my worlds\""));
            // The map now opens on K, the key just bound.
            play("key K", "tick");
            ChunkMapScreen map = assertInstanceOf(ChunkMapScreen.class, mc().screen);
            // The map's Settings button opens the same screen over the map, and Done returns to it.
            play("click 60 30");
            assertInstanceOf(WdlSettingsScreen.class, mc().screen);
            click("Done");
            assertEquals(map, mc().screen);
        } finally {
            // resetMapping is needed after setKey so the key lookup sees M again.
            WorldDownloaderClient.openMapKey().setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_M));
            KeyMapping.resetMapping();
        }
    }

    /** Clicks a control of the open screen by its label (or, for the save folder field, its name). */
    private static void click(String label) {
        int[] b = bounds(widget(label));
        // Two pixels inside the top-left corner, so the click lands on the widget.
        play("click " + (b[0] + 2) + " " + (b[1] + 2));
    }

    private static String label(String prefix) {
        return widget(prefix).getMessage().getString();
    }

    private static AbstractWidget widget(String prefix) {
        for (GuiEventListener child : mc().screen.children()) {
            // The first label starting with the prefix wins, so each prefix used must be unique on
            // the screen.
            if (child instanceof AbstractWidget w && w.getMessage().getString().startsWith(prefix)) return w;
        }
        throw new AssertionError("no control " + prefix);
    }

    /** x, y, width of a widget, found the way a player finds it: where the pointer is over it. */
    private static int[] bounds(AbstractWidget w) {
        int x0 = -1, y0 = -1, x1 = -1;
        // Scans the 640×480 GUI and stops after the first row that touches the widget; the width
        // is measured on that row.
        for (int y = 0; y < 480 && x0 < 0; y++) {
            for (int x = 0; x < 640; x++) {
                if (w.isMouseOver(x, y)) {
                    if (x0 < 0) { x0 = x; y0 = y; }
                    x1 = x;
                }
            }
        }
        // If no point is over the widget, x and y stay -1.
        return new int[] {x0, y0, x1 - x0 + 1};
    }
}
