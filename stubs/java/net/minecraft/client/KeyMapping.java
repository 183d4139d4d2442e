// Stand-in for Minecraft's KeyMapping (the game is not available here): only what the mod calls.
// The host presses a key with the stand-in click(int); Options.save() writes every mapping's key.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    static final List<KeyMapping> ALL = new ArrayList<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();

    final String name;
    InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        synchronized (KeyMapping.class) {
            // Duplicate names both stay listed here; Minecraft's name table keeps only the last
            // one.
            ALL.add(this);
            resetMapping();
        }
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    /** True once per queued press. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** Rebuilds the key-to-mapping lookup; call after setKey. */
    public static synchronized void resetMapping() {
        BY_KEY.clear();
        for (KeyMapping mapping : ALL) {
            BY_KEY.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    /**
     * Stand-in for the host: one press of a keyboard key. While no screen is open, each mapping
     * bound to it (as of the last resetMapping) gets one more click.
     */
    public static synchronized void click(int keyCode) {
        if (Minecraft.getInstance().screen != null) return;
        for (KeyMapping mapping : BY_KEY.getOrDefault(InputConstants.Type.KEYSYM.getOrCreate(keyCode), List.of())) {
            synchronized (mapping) {
                mapping.clickCount++;
            }
        }
    }
}
