// Stand-in for Minecraft's Material (the game is not available here): only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A model's texture: its sprite in the block atlas. */
public record Material(TextureAtlasSprite sprite) {
}
