// Stand-in for Mojang's ColorTargetState: only what the mods call.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
