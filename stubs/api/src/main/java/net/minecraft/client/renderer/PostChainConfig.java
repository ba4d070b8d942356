// Stand-in for Minecraft's PostChainConfig: only what the mods call. A post effect's targets and passes.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public record PostChainConfig(Map<Identifier, InternalTarget> internalTargets, List<Pass> passes) {
	public record InternalTarget(Optional<Integer> width, Optional<Integer> height, boolean persistent, int clearColor) {
	}

	public record Pass(Identifier vertexShaderId, Identifier fragmentShaderId, List<Input> inputs, Identifier outputTarget, Map<String, List<UniformValue>> uniforms) {
	}

	public sealed interface Input permits TargetInput, TextureInput {
		String samplerName();
	}

	public record TargetInput(String samplerName, Identifier targetId, boolean useDepthBuffer, boolean bilinear) implements Input {
	}

	public record TextureInput(String samplerName, Identifier location, int width, int height, boolean bilinear) implements Input {
	}
}
