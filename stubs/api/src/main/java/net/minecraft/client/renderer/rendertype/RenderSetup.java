// Stand-in for Minecraft's RenderSetup: only what the mods call. What a render type draws with, kept in plain fields.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public final class RenderSetup {
	public final RenderPipeline pipeline;
	public final Map<String, Identifier> textures;
	public final boolean useOverlay;
	public final boolean affectsCrumbling;
	public final boolean sortOnUpload;
	public final LayeringTransform layeringTransform;

	private RenderSetup(Builder builder) {
		this.pipeline = builder.pipeline;
		this.textures = Map.copyOf(builder.textures);
		this.useOverlay = builder.useOverlay;
		this.affectsCrumbling = builder.affectsCrumbling;
		this.sortOnUpload = builder.sortOnUpload;
		this.layeringTransform = builder.layeringTransform;
	}

	public static Builder builder(RenderPipeline pipeline) {
		return new Builder(pipeline);
	}

	public static final class Builder {
		private final RenderPipeline pipeline;
		private final Map<String, Identifier> textures = new LinkedHashMap<>();
		private boolean useOverlay;
		private boolean affectsCrumbling;
		private boolean sortOnUpload;
		private LayeringTransform layeringTransform = LayeringTransform.NO_LAYERING;

		private Builder(RenderPipeline pipeline) {
			this.pipeline = pipeline;
		}

		public Builder withTexture(String sampler, Identifier texture) {
			if (texture != null) {
				textures.put(sampler, texture);
			}
			return this;
		}

		public Builder withTexture(String sampler, Identifier texture, Supplier<GpuSampler> samplerSupplier) {
			// The sampler supplier is ignored in this stub; Minecraft keeps it with the texture.
			return withTexture(sampler, texture);
		}

		public Builder useOverlay() {
			useOverlay = true;
			return this;
		}

		public Builder affectsCrumbling() {
			affectsCrumbling = true;
			return this;
		}

		public Builder sortOnUpload() {
			sortOnUpload = true;
			return this;
		}

		public Builder setLayeringTransform(LayeringTransform transform) {
			layeringTransform = transform;
			return this;
		}

		public RenderSetup createRenderSetup() {
			return new RenderSetup(this);
		}
	}
}
