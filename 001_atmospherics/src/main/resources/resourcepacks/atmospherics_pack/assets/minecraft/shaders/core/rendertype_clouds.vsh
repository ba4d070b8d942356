#version 150

#moj_import <minecraft:mcsm.glsl>

in vec3 Position;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec4 vertexColor;
out float horizonHaze;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = vec4(Color.rgb, mcsm_opacity(Color.a));
    horizonHaze = mcsm_horizonHaze(Color.a);
}
