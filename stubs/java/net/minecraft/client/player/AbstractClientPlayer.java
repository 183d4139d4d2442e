// Stand-in for Minecraft's AbstractClientPlayer (the game is not available here): only what the mod calls.
// Players are 1.8 blocks tall and start with the default wide skin.
package net.minecraft.client.player;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Entity {
    private PlayerSkin skin = new PlayerSkin(
            new ClientAsset.Texture(Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")),
            PlayerModelType.WIDE);

    protected AbstractClientPlayer(String name) {
        super(name, 1.8f);
    }

    /**
     * Fixed here; the game takes the skin from player info, or picks a default by UUID.
     */
    public PlayerSkin getSkin() {
        return skin;
    }
}
