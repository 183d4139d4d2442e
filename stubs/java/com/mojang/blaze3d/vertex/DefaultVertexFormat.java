// Stand-in for Minecraft's DefaultVertexFormat (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** 16 bytes: position (3 floats), colour (4 bytes). */
    public static final VertexFormat POSITION_COLOR = new VertexFormat(false);
    /** 24 bytes: position (3 floats), UV (2 floats), colour (4 bytes). */
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(true);

    private DefaultVertexFormat() {
    }
}
