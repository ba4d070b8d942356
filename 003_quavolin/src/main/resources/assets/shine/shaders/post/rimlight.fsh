#version 330

// Rim light: bright edges where the depth drops away behind terrain that the mask lets through.
// RimSettings holds one setting per pixel, each packed to 0..1 by RimLightRenderer.uploadSettings.

uniform sampler2D MainSampler;
uniform sampler2D MainDepthSampler;
uniform sampler2D RimMaskSampler;
uniform sampler2D RimSettingsSampler;

in vec2 texCoord;

out vec4 fragColor;

float setting(int index) {
    return texelFetch(RimSettingsSampler, ivec2(index, 0), 0).r;
}

float linearDepth(float depth, float near, float far) {
    float z = depth * 2.0 - 1.0;
    return (2.0 * near * far) / (far + near - z * (far - near));
}

void main() {
    vec4 color = texture(MainSampler, texCoord);
    float mode = setting(0) * 2.0;
    float colorInfluence = setting(1) * 2.0;
    float thickness = 1.0 + setting(2) * 11.0;
    float strength = 0.1 + setting(3) * 0.9;
    float depthThreshold = 0.1 + setting(4) * 0.9;
    float maxDistance = 16.0 + setting(5) * 112.0;
    float near = 0.01 + setting(6) * 0.49;
    float far = 32.0 + setting(7) * 480.0;
    float dayFactor = setting(8);
    float rainFactor = setting(9);
    vec3 sunColor = vec3(setting(10), setting(11), setting(12));

    float center = linearDepth(texture(MainDepthSampler, texCoord).r, near, far);
    if (mode < 0.5 || center > maxDistance || texture(RimMaskSampler, texCoord).r < 0.5) {
        fragColor = color;
        return;
    }

    vec2 step = thickness / vec2(textureSize(MainDepthSampler, 0));
    float edge = 0.0;
    for (int i = 0; i < 4; i++) {
        vec2 offset = vec2(i == 0 ? step.x : (i == 1 ? -step.x : 0.0), i == 2 ? step.y : (i == 3 ? -step.y : 0.0));
        float neighbour = linearDepth(texture(MainDepthSampler, texCoord + offset).r, near, far);
        edge = max(edge, clamp((neighbour - center) / (depthThreshold * center), 0.0, 1.0));
    }
    float fade = 1.0 - smoothstep(maxDistance * 0.75, maxDistance, center);
    vec3 rimColor = mix(vec3(1.0), sunColor, clamp(colorInfluence, 0.0, 1.0));
    float light = edge * fade * strength * mix(0.45, 1.0, dayFactor) * (1.0 - 0.5 * rainFactor);
    fragColor = vec4(color.rgb + rimColor * light, color.a);
}
