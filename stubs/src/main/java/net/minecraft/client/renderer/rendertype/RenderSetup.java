// Stand-in for Minecraft's RenderSetup: a pipeline with its textures, output target and transforms.
package net.minecraft.client.renderer.rendertype;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import net.minecraft.resources.Identifier;

public record RenderSetup(RenderPipeline pipeline, Map<String, TextureBinding> textures, boolean useOverlay, boolean affectsCrumbling,
		boolean sortOnUpload, LayeringTransform layeringTransform, OutlineProperty outline, OutputTarget outputTarget, TextureTransform textureTransform) {
	public static RenderSetupBuilder builder(RenderPipeline pipeline) {
		return new RenderSetupBuilder(pipeline);
	}

	/**
	 * Only NONE exists in this stub, while the game's OutlineProperty has further values.
	 */
	public enum OutlineProperty {
		NONE
	}

	public record TextureBinding(Identifier location, Supplier<GpuSampler> sampler) {
	}

	public static final class RenderSetupBuilder {
		private final RenderPipeline pipeline;
		private final Map<String, TextureBinding> textures = new LinkedHashMap<>();
		private boolean useOverlay;
		private boolean affectsCrumbling;
		private boolean sortOnUpload;
		private LayeringTransform layeringTransform;
		private OutlineProperty outline;
		private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;
		private TextureTransform textureTransform;

		private RenderSetupBuilder(RenderPipeline pipeline) {
			this.pipeline = pipeline;
		}

		public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
			return withTexture(sampler, texture, () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
		}

		public RenderSetupBuilder withTexture(String sampler, Identifier texture, Supplier<GpuSampler> samplerSupplier) {
			textures.put(sampler, new TextureBinding(texture, samplerSupplier));
			return this;
		}

		public RenderSetupBuilder useOverlay() {
			useOverlay = true;
			return this;
		}

		public RenderSetupBuilder affectsCrumbling() {
			affectsCrumbling = true;
			return this;
		}

		public RenderSetupBuilder sortOnUpload() {
			sortOnUpload = true;
			return this;
		}

		public RenderSetupBuilder setLayeringTransform(LayeringTransform layeringTransform) {
			this.layeringTransform = layeringTransform;
			return this;
		}

		public RenderSetupBuilder setOutline(OutlineProperty outline) {
			this.outline = outline;
			return this;
		}

		public RenderSetupBuilder setOutputTarget(OutputTarget outputTarget) {
			this.outputTarget = outputTarget;
			return this;
		}

		public RenderSetupBuilder setTextureTransform(TextureTransform textureTransform) {
			this.textureTransform = textureTransform;
			return this;
		}

		public RenderSetup createRenderSetup() {
			return new RenderSetup(pipeline, Collections.unmodifiableMap(new LinkedHashMap<>(textures)), useOverlay, affectsCrumbling, sortOnUpload, layeringTransform, outline, outputTarget, textureTransform);
		}
	}
}
