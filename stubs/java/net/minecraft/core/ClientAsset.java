// Stand-in for Minecraft's ClientAsset (the game is not available here): only what the mod calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    /** A texture asset: the texture manager id it is drawn from. */
    record Texture(Identifier texturePath) {
    }
}
