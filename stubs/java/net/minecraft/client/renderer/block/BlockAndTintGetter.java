// Stand-in for Minecraft's BlockAndTintGetter (the game is not available here): only what the mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter {
}
