// Stand-in for Minecraft's RenderPipeline (the game is not available here): only what the mod calls.
// Keeps what it was built with; nothing is compiled.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
                             VertexFormat vertexFormat, List<BindGroupLayout> bindGroupLayouts, boolean cull,
                             ColorTargetState colorTargetState, DepthStencilState depthStencilState) {

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        // Each snippet overwrites the shaders and vertex format, so the last one wins; the game's
        // builder also carries over a snippet's uniforms, samplers and render state.
        for (Snippet s : snippets) {
            b.vertexShader = s.vertexShader();
            b.fragmentShader = s.fragmentShader();
            b.vertexFormat = s.vertexFormat();
        }
        return b;
    }

    public Identifier getLocation() {
        return location;
    }

    /** Shared defaults a pipeline builder starts from. */
    public record Snippet(Identifier vertexShader, Identifier fragmentShader, VertexFormat vertexFormat) {
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private VertexFormat vertexFormat;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private boolean cull = true;
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier id) {
            this.vertexShader = id;
            return this;
        }

        public Builder withFragmentShader(Identifier id) {
            this.fragmentShader = id;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        /**
         * Only the location is checked here, so missing shaders or vertex format pass through as
         * null; the game's builder also requires them.
         */
        public RenderPipeline build() {
            if (location == null) {
                throw new IllegalStateException("RenderPipeline needs a location");
            }
            return new RenderPipeline(location, vertexShader, fragmentShader, vertexFormat,
                    List.copyOf(bindGroupLayouts), cull, colorTargetState, depthStencilState);
        }
    }
}
