// Stand-in for Minecraft's RemotePlayer (the game is not available here): another player the client
// sees. The mod only meets it as an AbstractClientPlayer; the host creates these for level.players().
package net.minecraft.client.player;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(String name) {
        super(name);
    }
}
