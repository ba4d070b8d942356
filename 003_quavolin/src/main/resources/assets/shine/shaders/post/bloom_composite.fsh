#version 330

// The blurred bloom added onto the frame at the set strength.

uniform sampler2D MainSampler;
uniform sampler2D BloomSampler;

layout(std140) uniform BloomComposite {
    vec4 Strength;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 color = texture(MainSampler, texCoord);
    fragColor = vec4(color.rgb + texture(BloomSampler, texCoord).rgb * Strength.x, color.a);
}
