// Stand-in for Minecraft's ClickEvent (the game is not available here): only the open-URL action.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
