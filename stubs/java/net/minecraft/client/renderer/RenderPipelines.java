// Stand-in for Minecraft's RenderPipelines (the game is not available here): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.resources.Identifier;

/**
 * Only these three constants exist here, while Minecraft's RenderPipelines defines many more
 * pipelines and snippets.
 */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = new RenderPipeline.Snippet(
            Identifier.fromNamespaceAndPath("minecraft", "core/position_color"),
            Identifier.fromNamespaceAndPath("minecraft", "core/position_color"),
            DefaultVertexFormat.POSITION_COLOR);
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = new RenderPipeline.Snippet(
            Identifier.fromNamespaceAndPath("minecraft", "core/position_tex_color"),
            Identifier.fromNamespaceAndPath("minecraft", "core/position_tex_color"),
            DefaultVertexFormat.POSITION_TEX_COLOR);
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/gui_textured"))
            .build();

    private RenderPipelines() {
    }
}
