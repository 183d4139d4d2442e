#version 330

uniform sampler2D Sampler0;

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

layout(std140) uniform WdlSel {
    vec4 SelMin;   // xyz min corner, w enabled
    vec4 SelMax;   // xyz exclusive max corner, w strength
    vec4 SelColor; // rgb
};

layout(std140) uniform WdlLight {
    vec4 SunDir;      // xyz unit direction to the sun, w enabled
    vec4 LightParams; // x strength, y ambient
    vec4 ViewPos;     // xyz eye position
};

in vec2 texCoord0;
in vec4 vertexColor;
in vec3 worldPos;

out vec4 fragColor;

vec3 shade(vec3 rgb) {
    // Vertices carry no normal: take the face normal from the screen-space derivatives, turned toward the eye.
    vec3 n = normalize(cross(dFdx(worldPos), dFdy(worldPos)));
    if (dot(n, ViewPos.xyz - worldPos) < 0.0) {
        n = -n;
    }
    if (SunDir.w > 0.5) {
        float lit = LightParams.y + (1.0 - LightParams.y) * max(dot(n, SunDir.xyz), 0.0);
        rgb *= mix(1.0, lit, LightParams.x);
    }
    // Step slightly into the block the face belongs to, so faces on the box max side count as inside.
    vec3 p = worldPos - n * 0.001;
    if (SelMin.w > 0.5 && all(greaterThanEqual(p, SelMin.xyz)) && all(lessThan(p, SelMax.xyz))) {
        rgb = mix(rgb, SelColor.rgb, SelMax.w);
    }
    return rgb;
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    fragColor = vec4(shade(color.rgb), color.a);
}
