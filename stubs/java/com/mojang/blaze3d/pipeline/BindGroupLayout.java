// Stand-in for Minecraft's BindGroupLayout (the game is not available here): only what the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named uniforms a pipeline's shaders declare beyond the game's defaults. */
public record BindGroupLayout(Map<String, UniformType> uniforms) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(Map.copyOf(uniforms));
        }
    }
}
