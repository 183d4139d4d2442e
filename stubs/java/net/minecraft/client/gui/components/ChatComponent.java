// Stand-in for Minecraft's ChatComponent (the game is not available here): only what the mod calls.
// Messages are kept in order and printed to stdout as "[CHAT] <text>"; messages() (stand-in) reads them.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        synchronized (messages) {
            // Unbounded here; the game's chat keeps only 100.
            messages.add(message);
        }
        System.out.println("[CHAT] " + message.getString());
    }

    /** Stand-in: a copy of every message added so far, oldest first. */
    public List<Component> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }
}
