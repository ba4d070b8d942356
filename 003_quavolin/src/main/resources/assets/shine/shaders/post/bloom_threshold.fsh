#version 330

// Bloom: what is brighter than the threshold (with a soft knee), clamped, faded out past the bloom distance;
// the terrain's bloom source adds its own glow.

uniform sampler2D MainSampler;
uniform sampler2D MainDepthSampler;
uniform sampler2D BloomSourceSampler;

layout(std140) uniform BloomThreshold {
    vec4 ThresholdKneeClamp;
};

layout(std140) uniform BloomDepth {
    vec4 NearFarDistance;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 color = texture(MainSampler, texCoord).rgb;
    float threshold = ThresholdKneeClamp.x;
    float knee = max(ThresholdKneeClamp.y * threshold, 1.0e-4);
    float brightness = max(color.r, max(color.g, color.b));
    float soft = clamp(brightness - threshold + knee, 0.0, 2.0 * knee);
    float weight = max(soft * soft / (4.0 * knee), brightness - threshold) / max(brightness, 1.0e-4);

    float near = NearFarDistance.x;
    float far = NearFarDistance.y;
    float z = texture(MainDepthSampler, texCoord).r * 2.0 - 1.0;
    float distance = (2.0 * near * far) / (far + near - z * (far - near));
    float fade = 1.0 - smoothstep(NearFarDistance.z * 0.8, NearFarDistance.z, distance);

    vec3 bloom = color * weight + texture(BloomSourceSampler, texCoord).rgb;
    fragColor = vec4(min(bloom * fade, vec3(ThresholdKneeClamp.z)), 1.0);
}
