// Stand-in for VulkanMod's DefaultMainPass: the pass the game draws its frame into, with textures made from its framebuffer's attachments.
package net.vulkanmod.vulkan.pass;

import java.util.function.IntSupplier;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.vulkanmod.render.VulkanGpuDevice;
import net.vulkanmod.vulkan.framebuffer.Framebuffer;

public class DefaultMainPass {
	private final Framebuffer mainRenderTarget;
	private IntSupplier imageIdxSupplier;
	private GpuTexture[] colorAttachmentTextures;
	private GpuTextureView[] colorAttachmentTextureViews;
	private GpuTexture depthAttachmentTexture;

	public DefaultMainPass(Framebuffer mainRenderTarget) {
		this.mainRenderTarget = mainRenderTarget;
		createAttachmentTextures();
	}

	/** The colour texture and its view from the colour attachment, the depth texture from the depth attachment. */
	public void createAttachmentTextures() {
		VulkanGpuDevice device = (VulkanGpuDevice) RenderSystem.getDevice();
		GpuTexture colorTexture = device.gpuTextureFromVulkanImage(mainRenderTarget.getColorAttachment());
		imageIdxSupplier = () -> 0;
		colorAttachmentTextures = new GpuTexture[] {colorTexture};
		colorAttachmentTextureViews = new GpuTextureView[] {device.createTextureView(colorTexture)};
		depthAttachmentTexture = device.gpuTextureFromVulkanImage(mainRenderTarget.getDepthAttachment());
	}

	public int getImageIdx() {
		return imageIdxSupplier.getAsInt();
	}

	public GpuTexture[] getColorAttachmentTextures() {
		return colorAttachmentTextures;
	}

	public GpuTextureView[] getColorAttachmentTextureViews() {
		return colorAttachmentTextureViews;
	}

	public GpuTexture getDepthAttachmentTexture() {
		return depthAttachmentTexture;
	}
}
