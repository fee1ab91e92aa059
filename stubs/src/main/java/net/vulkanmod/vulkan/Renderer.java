// Stand-in for VulkanMod's Renderer: holds the main pass and recreates the swapchain when the window's framebuffer changes.
package net.vulkanmod.vulkan;

import com.mojang.blaze3d.systems.GpuDevice;

import net.vulkanmod.vulkan.pass.DefaultMainPass;

public class Renderer {
	private static Renderer instance;

	private final DefaultMainPass mainPass;

	public Renderer(DefaultMainPass mainPass) {
		this.mainPass = mainPass;
		instance = this;
	}

	public static Renderer getInstance() {
		return instance;
	}

	public DefaultMainPass getMainPass() {
		return mainPass;
	}

	/** New swapchain images, and with them the main pass's attachments made anew. */
	public void recreateSwapChain() {
		GpuDevice.record("vulkanmod: recreate swapchain");
		mainPass.createAttachmentTextures();
	}
}
