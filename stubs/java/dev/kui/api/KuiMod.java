// Stand-in for KUI's KuiMod (the library is not available here): only what the mod calls, plus the
// stand-in members registered(), id(), accent(), elements(), settingsScreen(Screen) and reset().
package dev.kui.api;

import dev.kui.hud.HudElement;
import net.minecraft.client.gui.screens.Screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** A mod's entry in KUI: built with the chained calls, then register()ed. */
public final class KuiMod {
    private static final List<KuiMod> REGISTERED = new ArrayList<>();

    private final String id;
    private final List<HudElement> elements = new ArrayList<>();
    private int accent = 0xFFFFFF;
    private Function<Screen, Screen> settings;

    private KuiMod(String id) {
        this.id = id;
    }

    /** @param name the display name (not shown by the stand-in) */
    public static KuiMod of(String id, String name) {
        return new KuiMod(id);
    }

    /** @param rgb the accent colour as 0xRRGGBB */
    public KuiMod accent(int rgb) {
        this.accent = rgb;
        return this;
    }

    /** @param factory makes the mod's settings screen from the screen to return to */
    public KuiMod settings(Function<Screen, Screen> factory) {
        this.settings = factory;
        return this;
    }

    public KuiMod element(HudElement element) {
        elements.add(element);
        return this;
    }

    public void register() {
        synchronized (REGISTERED) {
            REGISTERED.removeIf(mod -> mod.id.equals(id));
            REGISTERED.add(this);
        }
    }

    /** Stand-in: the registered mods, in registration order. */
    public static List<KuiMod> registered() {
        synchronized (REGISTERED) {
            return List.copyOf(REGISTERED);
        }
    }

    /** Stand-in: forgets every registration. */
    public static void reset() {
        synchronized (REGISTERED) {
            REGISTERED.clear();
        }
    }

    /** Stand-in. */
    public String id() {
        return id;
    }

    /** Stand-in: the accent as given to accent(int). */
    public int accent() {
        return accent;
    }

    /** Stand-in. */
    public List<HudElement> elements() {
        return Collections.unmodifiableList(elements);
    }

    /** Stand-in: the settings screen opened from KUI, or null when the mod gave none. */
    public Screen settingsScreen(Screen parent) {
        return settings != null ? settings.apply(parent) : null;
    }
}
