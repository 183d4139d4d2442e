// Stand-in for Fabric API's FabricClientCommandSource (the game is not available here): only what the mod
// calls, plus the host member of(Minecraft).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Both kinds of message go to the client's chat; errors are shown in red. */
@FunctionalInterface
public interface FabricClientCommandSource {
    Minecraft getClient();

    default void sendFeedback(Component message) {
        getClient().gui.getChat().addMessage(message);
    }

    default void sendError(Component message) {
        getClient().gui.getChat().addMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    /** Host: a source for commands typed by this client. */
    static FabricClientCommandSource of(Minecraft client) {
        return () -> client;
    }
}
