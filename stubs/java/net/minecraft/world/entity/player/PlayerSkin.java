// Stand-in for Minecraft's PlayerSkin (the game is not available here): only what the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

/** The body texture (a 64x64 skin) and the arm model it is made for. */
public record PlayerSkin(ClientAsset.Texture body, PlayerModelType model) {
}
