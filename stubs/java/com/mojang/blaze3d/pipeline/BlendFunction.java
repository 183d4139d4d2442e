// Stand-in for Minecraft's BlendFunction (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.pipeline;

/** Source and destination blend factors, as their GL names. */
public record BlendFunction(String source, String destination) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("SRC_ALPHA", "ONE_MINUS_SRC_ALPHA");
}
