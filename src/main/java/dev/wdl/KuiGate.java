package dev.wdl;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Whether the optional KUI library is installed, and the one-time notice shown when it is not. */
final class KuiGate {
    private KuiGate() {
    }

    static boolean satisfied() {
        return FabricLoader.getInstance().isModLoaded("kui");
    }

    /** Tells the player once, the first time they are in a world, that KUI is missing and what that costs. */
    static void armNotice(String modName, String what) {
        // A one-element array so the tick lambda can set the flag; the listener stays registered
        // but returns at once after the first message.
        boolean[] shown = {false};
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Waits until a player and a level exist, so the notice is not spent before a world is
            // joined.
            if (shown[0] || client.player == null || client.level == null) return;
            shown[0] = true;
            client.player.displayClientMessage(Component.literal("[" + modName + "] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("KUI is not installed: " + what + ".").withStyle(ChatFormatting.YELLOW)), false);
        });
    }
}
