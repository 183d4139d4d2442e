// Stand-in for Fabric API's PacketSender (the game is not available here): the mod calls none of its members.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
