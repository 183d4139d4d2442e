// Stand-in for Minecraft's ClientPacketListener (the game is not available here): the mod only passes it around.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
