// Stand-in for Blaze3D's RenderPipeline: location, shader ids, defines, samplers and fixed states, kept not compiled.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
	private final Identifier location;
	private final Identifier vertexShader;
	private final Identifier fragmentShader;
	private final Map<String, Integer> shaderDefines;
	private final List<String> uniformBlocks;
	private final List<BindGroupLayout> bindGroupLayouts;
	private final boolean cull;
	private final DepthStencilState depthStencilState;
	private final ColorTargetState colorTargetState;
	private final VertexFormat vertexFormat;
	private final PrimitiveTopology topology;

	private RenderPipeline(Builder builder) {
		if (builder.location == null || builder.vertexShader == null || builder.fragmentShader == null) {
			throw new IllegalStateException("A pipeline needs a location, a vertex shader and a fragment shader");
		}
		this.location = builder.location;
		this.vertexShader = builder.vertexShader;
		this.fragmentShader = builder.fragmentShader;
		this.shaderDefines = Collections.unmodifiableMap(new LinkedHashMap<>(builder.shaderDefines));
		this.uniformBlocks = List.copyOf(builder.uniformBlocks);
		this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
		this.cull = builder.cull;
		this.depthStencilState = builder.depthStencilState;
		this.colorTargetState = builder.colorTargetState;
		this.vertexFormat = builder.vertexFormat;
		this.topology = builder.topology;
	}

	/**
	 * A snippet in this stub holds only uniform blocks, so only those are copied. The game's
	 * snippets also carry shaders, samplers and fixed states.
	 */
	public static Builder builder(Snippet... snippets) {
		Builder builder = new Builder();
		for (Snippet snippet : snippets) {
			builder.uniformBlocks.addAll(snippet.uniformBlocks());
		}
		return builder;
	}

	public Identifier getLocation() {
		return location;
	}

	public Identifier getVertexShader() {
		return vertexShader;
	}

	public Identifier getFragmentShader() {
		return fragmentShader;
	}

	/** Every sampler name the pipeline's bind group layouts declare. */
	public List<String> getSamplers() {
		List<String> samplers = new ArrayList<>();
		bindGroupLayouts.forEach(layout -> samplers.addAll(layout.samplers()));
		return samplers;
	}

	@Override
	public String toString() {
		return location + " [vertex " + vertexShader + ", fragment " + fragmentShader + ", defines " + shaderDefines
				+ ", uniforms " + uniformBlocks + ", samplers " + getSamplers() + ", cull " + cull + ", depth " + depthStencilState
				+ ", colour " + colorTargetState + ", vertices " + (vertexFormat == null ? "none" : vertexFormat.name()) + ", " + topology + "]";
	}

	/** A shared part of several pipelines: the uniform blocks they all bind. */
	public record Snippet(List<String> uniformBlocks) {
	}

	public static final class Builder {
		private Identifier location;
		private Identifier vertexShader;
		private Identifier fragmentShader;
		private final Map<String, Integer> shaderDefines = new LinkedHashMap<>();
		private final List<String> uniformBlocks = new ArrayList<>();
		private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
		private boolean cull = true;
		private DepthStencilState depthStencilState;
		private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
		private VertexFormat vertexFormat;
		private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;

		private Builder() {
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

		public Builder withBindGroupLayout(BindGroupLayout layout) {
			bindGroupLayouts.add(layout);
			return this;
		}

		public Builder withShaderDefine(String name, int value) {
			shaderDefines.put(name, value);
			return this;
		}

		public Builder withCull(boolean cull) {
			this.cull = cull;
			return this;
		}

		public Builder withDepthStencilState(DepthStencilState state) {
			this.depthStencilState = state;
			return this;
		}

		public Builder withColorTargetState(ColorTargetState state) {
			this.colorTargetState = state;
			return this;
		}

		public Builder withVertexBinding(int slot, VertexFormat format) {
			if (slot != 0) {
				throw new IllegalArgumentException("Only vertex binding 0 is supported, not " + slot);
			}
			this.vertexFormat = format;
			return this;
		}

		public Builder withPrimitiveTopology(PrimitiveTopology topology) {
			this.topology = topology;
			return this;
		}

		public RenderPipeline build() {
			return new RenderPipeline(this);
		}
	}
}
