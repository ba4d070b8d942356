// Stand-in for Minecraft's PostChain: only what the mods call. Builds its passes and internal targets from the config and runs them in order.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public class PostChain implements AutoCloseable {
	private final List<PostPass> passes;
	private final Map<Identifier, PostChainConfig.InternalTarget> internalTargets;
	private final Set<Identifier> externalTargets;
	private boolean closed;

	/**
	 * The texture manager is dropped here; the game uses it to look up the textures that texture
	 * inputs name.
	 */
	private PostChain(List<PostPass> passes, Map<Identifier, PostChainConfig.InternalTarget> internalTargets, Set<Identifier> externalTargets, TextureManager textureManager) {
		this.passes = passes;
		this.internalTargets = internalTargets;
		this.externalTargets = externalTargets;
	}

	/**
	 * Fails where a pass reads or writes a target that is neither internal nor external, or where a pass's shader has no
	 * source in the resources. The game's own shaders (namespace minecraft) are not to be had here and count as found.
	 */
	public static PostChain load(PostChainConfig config, TextureManager textureManager, Set<Identifier> externalTargets, Identifier id, Projection projection, ProjectionMatrixBuffer projectionBuffer) throws ShaderManager.CompilationException {
		// Projection and projection buffer go unused in this stub, whereas the game uses them to
		// give every pass its projection matrix.
		List<PostPass> passes = new ArrayList<>();
		for (int i = 0; i < config.passes().size(); i++) {
			PostChainConfig.Pass pass = config.passes().get(i);
			for (PostChainConfig.Input input : pass.inputs()) {
				if (input instanceof PostChainConfig.TargetInput target && !known(config, externalTargets, target.targetId())) {
					throw new ShaderManager.CompilationException("Unknown target " + target.targetId() + " in " + id);
				}
			}
			if (!known(config, externalTargets, pass.outputTarget())) {
				throw new ShaderManager.CompilationException("Unknown target " + pass.outputTarget() + " in " + id);
			}
			requireShader(pass.vertexShaderId(), ".vsh");
			requireShader(pass.fragmentShaderId(), ".fsh");
			RenderPipeline pipeline = RenderPipeline.builder().withLocation(pass.fragmentShaderId())
					.withVertexShader(pass.vertexShaderId()).withFragmentShader(pass.fragmentShaderId()).build();
			passes.add(new PostPass(id + "/" + i + "/" + pass.fragmentShaderId(), pipeline, pass));
		}
		return new PostChain(passes, Map.copyOf(config.internalTargets()), Set.copyOf(externalTargets), textureManager);
	}

	private static void requireShader(Identifier id, String extension) throws ShaderManager.CompilationException {
		if (!id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && Minecraft.getInstance().getResourceManager()
				.getResource(id.withPath(path -> "shaders/" + path + extension)).isEmpty()) {
			throw new ShaderManager.CompilationException("Couldn't find source for shader " + id + extension);
		}
	}

	private static boolean known(PostChainConfig config, Set<Identifier> externalTargets, Identifier target) {
		return config.internalTargets().containsKey(target) || externalTargets.contains(target);
	}

	/** Adds the passes to the frame: internal targets are made at that size, external ones come from the bundle. */
	public void addToFrame(FrameGraphBuilder builder, int width, int height, TargetBundle bundle) {
		builder.addPass(() -> {
			Map<Identifier, RenderTarget> targets = new LinkedHashMap<>();
			internalTargets.forEach((id, target) -> {
				RenderTarget internal = new RenderTarget(id.toString(), false);
				internal.createBuffers(target.width().orElse(width), target.height().orElse(height));
				targets.put(id, internal);
			});
			for (Identifier id : externalTargets) {
				ResourceHandle<RenderTarget> handle = bundle.get(id);
				if (handle != null) {
					targets.put(id, handle.get());
				}
			}
			for (PostPass pass : passes) {
				Map<String, com.mojang.blaze3d.textures.GpuTextureView> inputs = new LinkedHashMap<>();
				// Only target inputs get bound here; texture inputs in the config are skipped,
				// though the game binds them as well.
				for (PostChainConfig.Input input : pass.config().inputs()) {
					if (input instanceof PostChainConfig.TargetInput target) {
						RenderTarget source = targets.get(target.targetId());
						inputs.put(target.samplerName(), target.useDepthBuffer() ? source.getDepthTextureView() : source.getColorTextureView());
					}
				}
				pass.run(targets.get(pass.config().outputTarget()), inputs);
			}
			internalTargets.keySet().forEach(id -> targets.get(id).destroyBuffers());
		});
	}

	@Override
	public void close() {
		closed = true;
	}

	public interface TargetBundle {
		void replace(Identifier id, ResourceHandle<RenderTarget> handle);

		ResourceHandle<RenderTarget> get(Identifier id);
	}
}
