// Stand-in for Minecraft's ServerData (the game is not available here): only what the mod calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;

    /**
     * The game's constructor also takes a name and a server type.
     */
    public ServerData(String ip) {
        this.ip = ip;
    }
}
