// Stand-in for Minecraft's PlayerFaceExtractor (the game is not available here): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    /**
     * Draws the face (the 8x8 region at 8,8 of the 64x64 skin) as a size x size square, then, with
     * {@code hat}, the hat layer (at 40,8) over it. The mod draws it upright and untinted.
     */
    public static void extractRenderState(GuiGraphicsExtractor graphics, Identifier skin, int x, int y, int size,
                                          boolean hat, boolean upsideDown, int color) {
        // Ignores upsideDown and color, which the game's version applies.
        graphics.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 8, 8, size, size, 8, 8, 64, 64);
        if (hat) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 40, 8, size, size, 8, 8, 64, 64);
        }
    }
}
