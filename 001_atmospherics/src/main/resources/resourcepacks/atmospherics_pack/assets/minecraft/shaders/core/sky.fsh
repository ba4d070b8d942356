#version 150

// ColorModulator.w: horizon radius; ModelOffset.x: horizon gradient, ModelOffset.y: horizon shift (SkyRenderingMixin).
uniform vec4 ColorModulator;
uniform vec3 ModelOffset;
uniform vec4 FogColor;

in float skyHeight;

out vec4 fragColor;

void main() {
    float radius = max(ColorModulator.w, 0.25);
    float toHorizon = clamp((skyHeight + ModelOffset.y) / (16.0 * radius), 0.0, 1.0);
    float blend = clamp((1.0 - toHorizon) * ModelOffset.x, 0.0, 1.0);
    fragColor = vec4(mix(ColorModulator.rgb, FogColor.rgb, blend), 1.0);
}
