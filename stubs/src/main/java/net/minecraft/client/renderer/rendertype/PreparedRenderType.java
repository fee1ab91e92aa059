// Stand-in for Minecraft's PreparedRenderType: draws a render type's staged vertices through a recorded render pass.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.Optional;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.texture.TextureManager;

public class PreparedRenderType {
	private final String name;
	private final RenderPipeline pipeline;
	private final Map<String, RenderSetup.TextureBinding> textures;
	private final OutputTarget outputTarget;

	PreparedRenderType(String name, RenderPipeline pipeline, Map<String, RenderSetup.TextureBinding> textures, OutputTarget outputTarget) {
		this.name = name;
		this.pipeline = pipeline;
		this.textures = textures;
		this.outputTarget = outputTarget;
	}

	public RenderPipeline pipeline() {
		return pipeline;
	}

	public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info) {
		RenderTarget target = outputTarget.getRenderTarget();
		if (target == null || target.getColorTextureView() == null) {
			GpuDevice.record("skip " + name + ": " + outputTarget + " has no render target");
			return;
		}
		TextureManager textureManager = Minecraft.getInstance().getTextureManager();
		// No depth attachment is passed here, unlike the game, which also binds the target's depth
		// texture.
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> name, target.getColorTextureView(), Optional.empty())) {
			pass.setPipeline(pipeline);
			RenderSystem.bindDefaultUniforms(pass);
			textures.forEach((sampler, binding) -> pass.bindTexture(sampler, textureManager.getTexture(binding.location()).getTextureView(), binding.sampler().get()));
			pass.draw(info.vertexCount(), 1, info.firstVertex(), 0);
		}
	}
}
