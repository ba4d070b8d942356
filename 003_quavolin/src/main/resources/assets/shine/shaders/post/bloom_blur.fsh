#version 330

// One direction of a 9-tap Gaussian blur.

uniform sampler2D InSampler;

layout(std140) uniform BlurConfig {
    vec4 Direction;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = Direction.xy / vec2(textureSize(InSampler, 0));
    const float weights[5] = float[](0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);
    vec3 sum = texture(InSampler, texCoord).rgb * weights[0];
    for (int i = 1; i < 5; i++) {
        sum += texture(InSampler, texCoord + texel * float(i)).rgb * weights[i];
        sum += texture(InSampler, texCoord - texel * float(i)).rgb * weights[i];
    }
    fragColor = vec4(sum, 1.0);
}
