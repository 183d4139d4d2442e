// Stand-in for Minecraft's LocalPlayer (the game is not available here): only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(String name) {
        super(name);
    }

    /** Shows a message to the player; here both chat and overlay messages go to the chat. */
    public void displayClientMessage(Component message, boolean overlay) {
        // The game shows overlay messages above the hotbar instead.
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }
}
