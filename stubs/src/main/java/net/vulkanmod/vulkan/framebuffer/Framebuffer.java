// Stand-in for VulkanMod's Framebuffer: a colour attachment and a depth attachment, either of which may be missing.
package net.vulkanmod.vulkan.framebuffer;

import net.vulkanmod.vulkan.texture.VulkanImage;

public class Framebuffer {
	private final VulkanImage colorAttachment;
	private final VulkanImage depthAttachment;

	public Framebuffer(VulkanImage colorAttachment, VulkanImage depthAttachment) {
		this.colorAttachment = colorAttachment;
		this.depthAttachment = depthAttachment;
	}

	public VulkanImage getColorAttachment() {
		return colorAttachment;
	}

	public VulkanImage getDepthAttachment() {
		return depthAttachment;
	}
}
