// Stand-in for Minecraft's RenderPipeline: only what the mods call. A pipeline keeps the shaders, samplers, uniforms and defines it was built with.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
	private final Identifier location;
	private final Identifier vertexShader;
	private final Identifier fragmentShader;
	private final List<String> samplers;
	private final Map<String, UniformType> uniforms;
	private final Map<String, Float> defines;
	private final DepthStencilState depthStencilState;

	private RenderPipeline(Builder builder) {
		this.location = builder.location;
		this.vertexShader = builder.vertexShader;
		this.fragmentShader = builder.fragmentShader;
		this.samplers = List.copyOf(builder.samplers);
		this.uniforms = Map.copyOf(builder.uniforms);
		this.defines = Map.copyOf(builder.defines);
		this.depthStencilState = builder.depthStencilState;
	}

	public static Builder builder(Snippet... snippets) {
		Builder builder = new Builder();
		for (Snippet snippet : snippets) {
			builder.apply(snippet.builder());
		}
		return builder;
	}

	public Identifier getFragmentShader() {
		return fragmentShader;
	}

	@Override
	public String toString() {
		return String.valueOf(location);
	}

	public record Snippet(Builder builder) {
	}

	public static class Builder {
		private Identifier location;
		private Identifier vertexShader;
		private Identifier fragmentShader;
		private final List<String> samplers = new ArrayList<>();
		private final Map<String, UniformType> uniforms = new LinkedHashMap<>();
		private final Map<String, Float> defines = new LinkedHashMap<>();
		private VertexFormat vertexFormat;
		private VertexFormat.Mode mode;
		private DepthStencilState depthStencilState;

		private void apply(Builder other) {
			location = other.location != null ? other.location : location;
			vertexShader = other.vertexShader != null ? other.vertexShader : vertexShader;
			fragmentShader = other.fragmentShader != null ? other.fragmentShader : fragmentShader;
			samplers.addAll(other.samplers);
			uniforms.putAll(other.uniforms);
			defines.putAll(other.defines);
			vertexFormat = other.vertexFormat != null ? other.vertexFormat : vertexFormat;
			mode = other.mode != null ? other.mode : mode;
			depthStencilState = other.depthStencilState != null ? other.depthStencilState : depthStencilState;
		}

		public Builder withLocation(Identifier location) {
			this.location = location;
			return this;
		}

		public Builder withVertexShader(Identifier shader) {
			this.vertexShader = shader;
			return this;
		}

		public Builder withFragmentShader(Identifier shader) {
			this.fragmentShader = shader;
			return this;
		}

		public Builder withLocation(String location) {
			return withLocation(Identifier.withDefaultNamespace(location));
		}

		public Builder withVertexShader(String shader) {
			return withVertexShader(Identifier.withDefaultNamespace(shader));
		}

		public Builder withFragmentShader(String shader) {
			return withFragmentShader(Identifier.withDefaultNamespace(shader));
		}

		/** A define without a value. */
		public Builder withShaderDefine(String name) {
			// Stored as the value 1.0, so it can't be told apart from withShaderDefine(name,
			// 1.0F); Minecraft keeps such flags separate from valued defines.
			return withShaderDefine(name, 1.0F);
		}

		public Builder withSampler(String name) {
			samplers.add(name);
			return this;
		}

		public Builder withUniform(String name, UniformType type) {
			uniforms.put(name, type);
			return this;
		}

		public Builder withShaderDefine(String name, float value) {
			defines.put(name, value);
			return this;
		}

		public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
			this.vertexFormat = format;
			this.mode = mode;
			return this;
		}

		/** Blending only shows on screen; nothing is kept. */
		public Builder withColorTargetState(ColorTargetState state) {
			return this;
		}

		/** Culling only shows on screen; nothing is kept. */
		public Builder withCull(boolean cull) {
			return this;
		}

		public Builder withDepthStencilState(DepthStencilState state) {
			this.depthStencilState = state;
			return this;
		}

		public Snippet buildSnippet() {
			Builder copy = new Builder();
			copy.apply(this);
			return new Snippet(copy);
		}

		/**
		 * Builds without checks, whereas Minecraft's build throws when the location, a shader or
		 * the vertex format is missing.
		 */
		public RenderPipeline build() {
			return new RenderPipeline(this);
		}
	}
}
